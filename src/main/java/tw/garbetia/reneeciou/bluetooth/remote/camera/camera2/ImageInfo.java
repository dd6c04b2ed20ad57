package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

/**
 * Mutable record; every field is stored as passed, with no check on the name, resource ids or
 * control type.
 */
public class ImageInfo {
    public String name;
    public int titleResId;
    public int summaryResId;
    public int controlType;
    public boolean rowEnabled;

    public ImageInfo(String name, int titleResId, int summaryResId, int controlType, boolean rowEnabled) {
        this.name = name;
        this.titleResId = titleResId;
        this.summaryResId = summaryResId;
        this.controlType = controlType;
        this.rowEnabled = rowEnabled;
    }
}
