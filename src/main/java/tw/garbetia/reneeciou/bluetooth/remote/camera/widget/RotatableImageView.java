/*
 * Draws its image turned by currentAngle around the view centre. rotateTo sets a target; when
 * animated, onDraw steps currentAngle toward it at 270 degrees per second and invalidates each
 * frame until the computed end time. Angles are kept in 0..359, and the animation takes the
 * shorter way round.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;

/**
 * Custom ImageView, which can rotate its image to the device orientation.
 */
public class RotatableImageView extends AppCompatImageView {

    /**
     * Set by the camera panel while it starts or lays out the preview, switches camera or mode, or
     * starts or stops a recording; CameraMenuAdapter ignores taps until it is cleared.
     */
    public static boolean rotationLocked = false;

    /**
     * The angle drawn now; startAngle and animationStart anchor the running animation, and
     * animationEnd ends it.
     */
    private int currentAngle = 0;
    private int startAngle = 0;
    private int targetAngle = 0;
    private long animationStart = 0;
    private long animationEnd = 0;
    private boolean clockwise = false;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param attrs   The attributes from XML.
     */
    public RotatableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Call this method with the target angle you want to rotate to,
     * set animate to true if you want the animation, else false.
     *
     * @param targetAngle The angle that you want to rotate to, in degree.
     * @param animate     Whether if the rotation should be animated or not.
     */
    public void rotateTo(int targetAngle, boolean animate) {
        // Make the targetAngle in range 0 ~ 359.
        targetAngle = targetAngle >= 0 ? targetAngle % 360 : (targetAngle % 360 + 360);

        // A repeated target is ignored even if animate differs, so a running animation is not
        // restarted.
        if (targetAngle == this.targetAngle) {
            return;
        }
        this.targetAngle = targetAngle;

        if (!animate) {
            // Jumps straight to the target; onDraw then sees no difference and draws at once.
            currentAngle = targetAngle;
        } else {
            startAngle = currentAngle;
            animationStart = AnimationUtils.currentAnimationTimeMillis();
            // Clockwise distance wrapped into 0..359; the shorter way round is taken.
            int diff = targetAngle - currentAngle;
            diff = diff >= 0 ? diff : (360 + diff);
            // Example: from 0 to 270 the clockwise distance is 270, which is over 180, so it turns
            // counterclockwise by 90 in 90 x 1000 / 270 = 333 ms; a distance of exactly 180 goes
            // clockwise.
            clockwise = diff > 180 ? false : true;
            if (!clockwise) {
                diff = 360 - diff;
            }
            // 270 degree will be rotated in one second.
            int duration = Math.abs(diff) * 1000 / 270;
            animationEnd = animationStart + duration;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (currentAngle != targetAngle) {
            long animationTime = AnimationUtils.currentAnimationTimeMillis();
            if (animationTime < animationEnd) {
                // Elapsed milliseconds become degrees: 200 ms gives 200 x 270 / 1000 = 54, which
                // is added to or subtracted from startAngle and wrapped into 0..359.
                int diff = (int) (animationTime - animationStart);
                // 270 degree will be rotated in one second.
                diff = diff * 270 / 1000;
                currentAngle = clockwise ? startAngle + diff : startAngle - diff;
                currentAngle = currentAngle >= 0 ? currentAngle % 360 : (currentAngle % 360 + 360);
                // Keeps frames coming until the end time passes.
                invalidate();
            } else {
                // Past the end time the angle snaps to the target, so integer rounding never
                // leaves it short.
                currentAngle = targetAngle;
            }
        }
        // save and restore limit the turn to this image, not to whatever draws after it.
        canvas.save();
        canvas.rotate(currentAngle, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
        canvas.restore();
    }
}
