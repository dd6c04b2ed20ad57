/*
 * Drives the two sound players against Robolectric's media shadows. SoundPlayer wraps a
 * MediaPlayer that is used through reset, setDataSource, play, stop and release. ActionSoundPlayer
 * plays MediaActionSound sounds picked by small action codes. A create listener captures each new
 * player's shadow so that the test can read its state directly.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

import static org.junit.Assert.assertEquals;

import android.media.MediaActionSound;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {

    /**
     * Holds the last MediaPlayer shadow the create listener saw; the assertions read its state
     * after each play and stop.
     */
    private ShadowMediaPlayer created;

    @Test
    public void shutterClickPlaysAndStops() {
        String click = "file:///system/media/audio/ui/camera_click.ogg";
        // The shadow player accepts only registered sources, so this gives the click URI a 200 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BtCamApp.getInstance(), Uri.parse(click)),
                new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                created = shadow;
            }
        });
        // as CameraPanelFragment.playShutterSound uses it
        SoundPlayer sound = new SoundPlayer(BtCamApp.getInstance());
        sound.reset();
        sound.setDataSource(click);
        sound.play();
        assertEquals(ShadowMediaPlayer.State.STARTED, created.getState());
        sound.stop();
        assertEquals(ShadowMediaPlayer.State.STOPPED, created.getState());
        // played again after a stop
        sound.reset();
        sound.setDataSource(click);
        sound.play();
        assertEquals(ShadowMediaPlayer.State.STARTED, created.getState());
        sound.release();
    }

    @Test
    public void actionSoundsForShutterAndRecording() {
        // as the panels use it: shutter click (0), recording start (1) and stop (2)
        ActionSoundPlayer sound = new ActionSoundPlayer(1);
        sound.play(1);
        sound.play(2);
        sound.play(0);
        // Each code was played once, so code 1 counts one START_VIDEO_RECORDING, code 2 one
        // STOP_VIDEO_RECORDING and code 0 one SHUTTER_CLICK.
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.START_VIDEO_RECORDING));
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.STOP_VIDEO_RECORDING));
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
        sound.stop();
        sound.release();
    }
}
