/*
 * Holds how one camera control item is shown: its name, resource id, style, background type, and
 * whether it can rotate or be selected. All of these are set once by the constructor, and toString
 * turns them into text.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

public class CameraItemInfo {
    public String name = null;
    public int resourceId = -1;
    public int style;
    public int backgroundType;
    public boolean rotatable;
    public boolean selectable;

    public CameraItemInfo(String name, int resId, int style, int type, boolean rotatable, boolean selectable) {
        this.name = name;
        this.resourceId = resId;
        this.style = style;
        this.backgroundType = type;
        this.rotatable = rotatable;
        this.selectable = selectable;
    }

    @Override
    public String toString() {
        // A null name prints as an empty string, and the selectable flag is not part of the text.
        return "name = " + (name != null ? name : "") + ", resource id = " + resourceId +
                ", isRotatable = " + rotatable + ", style = " + style + ", background type = " +
                backgroundType;
    }
}
