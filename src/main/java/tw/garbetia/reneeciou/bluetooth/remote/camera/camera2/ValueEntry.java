/*
 * Pairs a display name and key with a CameraParameters.CameraSize and a checked flag.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

public class ValueEntry {
    public String name;
    public String key;
    public CameraParameters.CameraSize type;
    public boolean checked;

    public ValueEntry(String name, String key, CameraParameters.CameraSize type,
                      boolean checked) {
        this.name = name;
        this.key = key;
        this.type = type;
        this.checked = checked;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when key and name match, ignoring type and checked. The other entry's key and name
        // must be non-null, since equals is called on them.
        return o instanceof ValueEntry && ((ValueEntry)o).key.equals(key) &&
                ((ValueEntry)o).name.equals(name);
    }
}
