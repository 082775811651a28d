/*
 * Immutable pair of a name and an image resource id for one settings row, set once and only read
 * after that.
 */
package cn.edu.galtanex.peric_lock.models;

public class SettingModel {
    private final String name;
    private final int imageId;

    public SettingModel(String name, int imageId) {
        this.name = name;
        this.imageId = imageId;
    }

    public String getName() {
        return name;
    }

    public int getImageId() {
        return imageId;
    }
}
