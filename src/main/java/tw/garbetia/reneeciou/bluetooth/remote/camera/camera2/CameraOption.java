/*
 * Describes one camera setting row. Static fields shared by every instance hold a single current
 * id and value: setCurrent records them, reset clears them, and isCurrent compares that shared
 * value with this option's name rather than its value.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

public class CameraOption {
    public String name;
    public String title;
    public String value;
    public int rowType;
    public boolean enabled;

    private static String currentValue = null;
    private static int currentId = -1;


    public CameraOption(String name, String title, String value, int rowType, boolean enabled) {
        this.name = name;
        this.title = title;
        this.value = value;
        this.rowType = rowType;
        this.enabled = enabled;
    }

    public static void reset() {
        currentValue = null;
        currentId = -1;
    }

    public static int getCurrentId() {
        return currentId;
    }

    public void setCurrent(int id, String value) {
        currentId = id;
        currentValue = value;

    }

    public boolean isCurrent() {
        return currentValue != null && currentValue.equals(name);
    }
}
