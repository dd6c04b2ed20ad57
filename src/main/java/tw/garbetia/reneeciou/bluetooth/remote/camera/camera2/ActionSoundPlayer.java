/*
 * Wraps one MediaActionSound and maps the indexes 0 to 2 to its three camera sounds through the
 * SOUNDS table; create it once, play as often as needed, then release it.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import android.media.MediaActionSound;

/**
 * Plays the platform camera sounds: 0 shutter click, 1 video recording start, 2 video recording
 * stop. The sound given to the constructor is loaded in advance.
 */
public class ActionSoundPlayer {

    /**
     * Indexed by the action numbers; an index outside 0..2 throws ArrayIndexOutOfBoundsException
     * in the constructor or in play.
     */
    private static final int[] SOUNDS = {
            MediaActionSound.SHUTTER_CLICK,
            MediaActionSound.START_VIDEO_RECORDING,
            MediaActionSound.STOP_VIDEO_RECORDING
    };

    private final MediaActionSound sound;

    public ActionSoundPlayer(int preload) {
        sound = new MediaActionSound();
        sound.load(SOUNDS[preload]);
    }

    public void play(int action) {
        sound.play(SOUNDS[action]);
    }

    /**
     * MediaActionSound sounds are short and can't be cut off, so there is nothing to stop.
     */
    public void stop() {
    }

    public void release() {
        sound.release();
    }
}
