/*
 * Immutable pair of a display name and one image resource id, fixed at construction and read back
 * through getters.
 */
package cn.edu.galtanex.peric_lock.models;

public class HelpAndFixModel {
    private final String name;
    private final int imageId;

    public HelpAndFixModel(String name, int imageId) {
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
