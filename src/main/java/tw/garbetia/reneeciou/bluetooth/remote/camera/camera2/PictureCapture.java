/*
 * Only a holder for the nested CaptureData type, which carries a captured picture and its metadata
 * to the saver.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import android.location.Location;

public class PictureCapture {

    /**
     * One captured picture on its way to StorageUtils.addImage. width and height are those of the
     * saved (rotated) picture; mirror flips pictures of camera 1 (front).
     */
    public static class CaptureData {
        public int facing;
        public byte[] jpeg;
        public String title;
        public long dateTaken;
        public Location location;
        public int width;
        public int height;
        public int rotation;
        public boolean mirror;
        /**
         * May be null; TaskHandler.save then skips the callback.
         */
        public TaskHandler.OnSavedListener listener;

        /**
         * Keeps each argument as given; the jpeg array is held by reference, so the caller must
         * not change it until the save is done.
         */
        public CaptureData(int facing, byte[] jpeg, String title, long dateTaken, Location location,
                           int width, int height, int rotation, boolean mirror,
                           TaskHandler.OnSavedListener listener) {
            this.facing = facing;
            this.jpeg = jpeg;
            this.title = title;
            this.dateTaken = dateTaken;
            this.location = location;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.mirror = mirror;
            this.listener = listener;
        }
    }
}
