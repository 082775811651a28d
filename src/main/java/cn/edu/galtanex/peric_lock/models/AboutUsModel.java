/*
 * Holds a display name and the two image resource ids imageFId and imageEId, all fixed at
 * construction and read back through getters.
 */
package cn.edu.galtanex.peric_lock.models;

public class AboutUsModel {
    private final String name;
    private final int imageFId;
    private final int imageEId;

    public AboutUsModel(String name, int imageFId, int imageEId) {
        this.name = name;
        this.imageFId = imageFId;
        this.imageEId = imageEId;
    }

    public String getName() {
        return name;
    }

    public int getImageFId() {
        return imageFId;
    }

    public int getImageEId() {
        return imageEId;
    }
}
