package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

/**
 * Mutable pair; zero or negative values are kept as given.
 */
public class Size2 {
    public int width;
    public int height;

    public Size2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
