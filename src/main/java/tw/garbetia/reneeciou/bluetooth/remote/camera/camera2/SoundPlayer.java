/*
 * Wraps one MediaPlayer for the caller's sound: reset, setDataSource, then play, and release at
 * the end; each step logs its failure instead of throwing it.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

/**
 * Plays one sound file (the system UI camera and video sounds) through a MediaPlayer. A sound that
 * can't be loaded is logged and skipped.
 */
public class SoundPlayer {

    private static final String TAG = "SoundPlayer";

    private final Context context;
    private final MediaPlayer player;

    public SoundPlayer(Context context) {
        this.context = context;
        player = new MediaPlayer();
    }

    public void reset() {
        // setDataSource works only on an idle player, so reset comes before loading another sound.
        player.reset();
    }

    public void setDataSource(String uri) {
        try {
            player.setDataSource(context, Uri.parse(uri));
        } catch (Exception e) {
            Log.e(TAG, "setDataSource(): Failed to load " + uri, e);
        }
    }

    public void play() {
        try {
            // prepare() loads the sound synchronously on the calling thread before start.
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.e(TAG, "play(): Failed to play: ", e);
        }
    }

    public void stop() {
        try {
            // An IllegalStateException from a player that is in no state to stop is logged.
            player.stop();
        } catch (IllegalStateException e) {
            Log.e(TAG, "stop(): Failed to stop: ", e);
        }
    }

    public void release() {
        // The player can't be used after this.
        player.release();
    }
}
