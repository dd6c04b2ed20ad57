/*
 * Holds a name id and a description id in two public mutable fields, set by the constructor.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

/**
 * Mutable pair; zero or negative values are kept as given.
 */
public class ContributorInfo {
    public int nameId;
    public int descriptionId;

    public ContributorInfo(int nameId, int descriptionId) {
        this.nameId = nameId;
        this.descriptionId = descriptionId;
    }
}
