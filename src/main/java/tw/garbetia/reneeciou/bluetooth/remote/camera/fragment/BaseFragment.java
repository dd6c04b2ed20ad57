/*
 * Provides helpers for camera-panel fragments: static factories that build alpha and rotation
 * animations, a helper that cross-fades a view's TransitionDrawable background, and two abstract
 * listener classes for clicks and touches. The nested interface lists what a host offers
 * fragments: permission checks and requests, mode, orientation, navigation, fullscreen, panel
 * visibility and sharing. The factories only configure animations and return them, so callers
 * start them on their views.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

public class BaseFragment extends Fragment {

    public interface CameraPanelController {
        boolean checkCameraPermission();

        boolean checkReadStoragePermission();

        boolean checkFineLocationPermission();

        boolean checkWriteStoragePermission(int requestCode);

        boolean checkRecordAudioPermission();

        void setMode(int mode);

        void navigateBack(boolean isSubCall, boolean isMultipleCall, int errorMessage);

        void setFullscreenMode(boolean isEnabled);

        void shareApk();

        void lockOrientation(boolean landscape);

        void setPanelVisible(boolean isVisible);

        void unlockOrientation();

        void requestCoarseLocationPermission();

        void requestNextCameraPermission();

        int getDeviceOrientation();
    }

    /**
     * Builds an alpha animation that repeats without end, so the caller must cancel or clear it to
     * stop the blinking.
     */
    public static AlphaAnimation createBlinkAnimation(float fromAlpha, float toAlpha, long duration) {
        AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
        anim.setDuration(duration);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(0);
        return anim;
    }

    /**
     * Spins a full turn around the view's centre at constant speed, repeating `repeat` extra
     * times; when a view is given, its end handler clears the view's animation and detaches
     * itself, undoing the kept end state.
     */
    public static RotateAnimation createRotateAnimation(long duration, int repeat, final View view) {
        RotateAnimation rotate = new RotateAnimation(
            0f, 
            360f, 
            Animation.RELATIVE_TO_SELF, 
            0.5f, 
            Animation.RELATIVE_TO_SELF, 
            0.5f);
        rotate.setDuration(duration);
        rotate.setRepeatCount(repeat);
        rotate.setFillAfter(true);
        rotate.setInterpolator(new LinearInterpolator());
        if (view != null) {
            rotate.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    view.clearAnimation();
                    if (animation != null)
                        animation.setAnimationListener(null);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        }
        return rotate;
    }

    // 1 starts the background transition, 2 reverses it
    public static void runTransition(View view, int transitionDirection) {
        // The background must be a TransitionDrawable or the cast throws; any direction other than
        // 1 or 2 leaves it untouched, and both directions run over 200 ms.
        TransitionDrawable drawable = (TransitionDrawable) view.getBackground();
        drawable.setCrossFadeEnabled(true);
        switch (transitionDirection) {
            case 1: {
                drawable.startTransition(200);
                break;
            }
            case 2: {
                drawable.reverseTransition(200);
                break;
            }
        }
    }

    /**
     * Fades from transparent to opaque over 300 ms; `view` must be non-null because the end
     * handler clears its animation and drops the listener.
     */
    public static AlphaAnimation createFadeInAnimation(final View view) {
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(300L);
        fadeIn.setFillAfter(false);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (animation != null)
                    animation.setAnimationListener(null);
                view.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        return fadeIn;
    }

    // Ignores clicks that arrive while a previous click is still being handled
    public abstract class ThrottledClickListener implements View.OnClickListener {

        private boolean enabled = true;

        @Override
        public final void onClick(final View v) {
            if (enabled) {
                enabled = false;
                onThrottledClick(v);
                enable();
            }
        }

        public void enable() {
            enabled = true;
        }
        
        public abstract void onThrottledClick(final View v);
    }

    /**
     * On a finger lift it fires the view's click first, then lets `handleTouch` decide whether the
     * event is consumed.
     */
    public abstract class TouchActionListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            if(event.getAction() == MotionEvent.ACTION_UP)
                v.performClick();
            return handleTouch(v, event);
        }
        
        public abstract boolean handleTouch(View v, MotionEvent event);

    }
}
