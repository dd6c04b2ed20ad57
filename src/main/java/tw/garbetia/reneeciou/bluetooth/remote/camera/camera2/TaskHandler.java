/*
 * Runs each save on one HandlerThread, so pictures are written in the order save was called.
 * pending counts saves posted but not yet finished; it is guarded by the object's lock because it
 * changes on the caller's thread and on the save thread.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.PictureCapture.CaptureData;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.StorageUtils;

/**
 * Saves captured pictures one at a time on its own thread and tells each capture's listener the
 * MediaStore Uri, or null when nothing was stored.
 */
public class TaskHandler {

    public interface OnSavedListener {
        void onSaved(Uri uri);
    }

    private final HandlerThread thread;
    private final Handler handler;
    private int pending = 0;

    public TaskHandler(String threadName) {
        thread = new HandlerThread(threadName);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * True while a saved picture is still queued or being written.
     */
    public synchronized boolean isBusy() {
        return pending > 0;
    }

    public void save(final CaptureData data) {
        synchronized (this) {
            // Counted before posting, so isBusy is true as soon as save returns.
            pending++;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Uri uri = StorageUtils.addImage(data);
                synchronized (TaskHandler.this) {
                    // Lowered before the callback, so the listener already sees this save as
                    // finished.
                    pending--;
                }
                if (data.listener != null) {
                    // Runs on the save thread, not on the caller's thread.
                    data.listener.onSaved(uri);
                }
            }
        });
    }

    /**
     * Pictures already queued are still saved before the thread ends.
     */
    public void quit() {
        thread.quitSafely();
    }
}
