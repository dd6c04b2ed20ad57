package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

/**
 * Mutable record; every field is stored as passed, with no check on the name, sizes or rotation.
 */
public class ImageInfo {
    public String name;
    public int width;
    public int height;
    public int rotation;
    public boolean selected;

    public ImageInfo(String name, int width, int height, int rotation, boolean selected) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.selected = selected;
    }
}
