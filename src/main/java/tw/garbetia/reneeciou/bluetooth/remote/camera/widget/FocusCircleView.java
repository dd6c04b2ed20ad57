/*
 * Draws an animated focus ring around a movable centre: two filled ovals, a circle and four
 * 45-degree arcs that rotate, recoloured by the focus callbacks. showFocusStart spins the arcs
 * from 67 degrees by a random offset over 600 ms. A following fail or success swings them back to
 * 67 over 100 ms. When fromUser is true, the ring hides 200 ms after that swing ends.
 * RotationAnimation writes the angle into currentAngle, which draw reads, and reset cancels any
 * animation and pending hide before each new cycle.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.ConnectionListener;

/**
 * Animated focus ring. state is 0 when idle, 1 while focusing after showFocusStart, and 2 once a
 * result is shown.
 */
public class FocusCircleView extends RenderOverlayItem implements ConnectionListener {

  private Paint paint;
  private RectF outerRect;
  private RectF ringRect;
  private RectF innerRect;
  private Point pointOne;
  private Point pointTwo;
  /**
   * Start radius minus an offset, both read as pixel dimensions.
   */
  private int radius;
  private RotationAnimation animation = new RotationAnimation();
  private int currentAngle;
  private int centerY;
  private int centerX;
  private int defaultX;
  private int defaultY;
  private int strokeWidth;
  private int targetAngle;
  /**
   * Volatile because draw reads it while the focus callbacks write it.
   */
  private volatile int state;
  private Runnable resetRunnable = new ResetFocusRunnable();
  private int fillColor;
  private int startColor;
  private int failColor;
  private int successColor;
  private int innerColor;
  private int ringColor;
  private int dialOffset;
  private int innerOffset;
  private Animation.AnimationListener animationListener = new FocusAnimationListener();
  private boolean hidden;
  private boolean success;
  /**
   * Set only while reset cancels the animation, so an end callback raised during that cancel does
   * not post another hide.
   */
  private volatile boolean resetting;

  public FocusCircleView(Context context) {
    initResources(context);
  }

  @Override
  public void clearFocus() {
    reset();
    // The hide and recentre are posted to overlay, so they run later rather than inside this call.
    overlay.post(resetRunnable);
  }

  @Override
  public void showFocusStart() {
    reset();
    // 67 degrees is the resting angle that the arcs return to on fail or success.
    targetAngle = 45 + 22;
    final int angle = randomAngle();
    // No end listener is attached here, so after the start spin the ring stays visible until a
    // result or clearFocus arrives.
    startAnimation(600L, false,
            targetAngle, targetAngle + angle);
    state = 1;
  }

  @Override
  public void showFocusFail(boolean fromUser) {
    // showFocusFail and showFocusSuccess act only while focusing. Otherwise they are ignored.
    if (state != 1) {
      return;
    }
    // fromUser decides whether the end listener is attached, and so whether the ring hides itself
    // afterwards.
    animateTo(fromUser, targetAngle);
    state = 2;
    success = false;
  }

  @Override
  public void showFocusSuccess(boolean fromUser) {
    if (state != 1) {
      return;
    }
    animateTo(fromUser, targetAngle);
    state = 2;
    success = true;
  }

  private void startAnimation(long duration, boolean withEndDelay, float start, float end) {
    setVisible(true);
    animation.reset();
    animation.setDuration(duration);
    animation.setAngleRange(start, end);
    // Passing null clears any listener left from an earlier run.
    animation.setAnimationListener(withEndDelay ? animationListener : null);
    overlay.startAnimation(animation);
    invalidate();
  }

  private void initResources(Context context) {
    setVisible(false);
    final Resources res = BtCamApp.getAppResources();
    radius = res.getDimensionPixelSize(R.dimen.focus_radius_start)
            - res.getDimensionPixelSize(R.dimen.focus_radius_offset);
    paint = new Paint();
    paint.setAntiAlias(true);
    startColor = ContextCompat.getColor(context, R.color.focus_start);
    successColor = ContextCompat.getColor(context, R.color.focus_success);
    failColor = ContextCompat.getColor(context, R.color.focus_fail);
    fillColor = ContextCompat.getColor(context, R.color.opacity_20_percent_white_color);
    innerColor = ContextCompat.getColor(context, R.color.opacity_20_percent_black_color);
    ringColor = ContextCompat.getColor(context,R.color.opacity_20_percent_black_color);

    outerRect = new RectF();
    ringRect = new RectF();
    innerRect = new RectF();
    pointOne = new Point();
    pointTwo = new Point();

    dialOffset = res.getDimensionPixelSize(R.dimen.focus_dial_oval_offset);
    innerOffset = res.getDimensionPixelSize(R.dimen.focus_inner_oval_offset);
    strokeWidth = res.getDimensionPixelSize(R.dimen.focus_stroke_width);

    state = 0;
    hidden = false;
  }

  public void setCenter(int x, int y) {
    centerX = x;
    centerY = y;
    updateRects(centerX, centerY);
  }

  @Override
  public void setBounds(int left, int top, int right, int bottom) {
    super.setBounds(left, top, right, bottom);
    // The default centre is half the width and half the height; bounds 0, 0, 1080, 1920 give a
    // centre of 540, 960.
    defaultX = (right - left) / 2;
    defaultY = (bottom - top) / 2;
    centerX = defaultX;
    centerY = defaultY;
    updateRects(centerX, centerY);
  }

  private void updateRects(int centerX, int centerY) {
    outerRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    // ringRect and innerRect are the outer square inset on every side by dialOffset and
    // innerOffset respectively.
    ringRect.set(centerX - radius + dialOffset, centerY - radius + dialOffset,
            centerX + radius - dialOffset, centerY + radius - dialOffset);
    innerRect.set(centerX - radius + innerOffset, centerY - radius + innerOffset,
            centerX + radius - innerOffset, centerY + radius - innerOffset);
  }

  private void animateTo(boolean withEndDelay, float end) {
    startAnimation(100L, withEndDelay,
            currentAngle, end);
  }

  private void drawFocus(Canvas canvas) {
    if (hidden) {
      return;
    }

    paint.setStyle(Paint.Style.FILL);
    paint.setColor(fillColor);
    canvas.drawOval(innerRect, paint);

    paint.setColor(innerColor);
    canvas.drawOval(ringRect, paint);

    paint.setStyle(Paint.Style.STROKE);
    // Each stroke is drawn twice: a double-width pass in ringColor, then a normal-width coloured
    // pass on top, which leaves an outline behind the line.
    paint.setStrokeWidth(strokeWidth * 2);
    paint.setColor(ringColor);
    canvas.drawCircle(centerX, centerY, radius, paint);
    paint.setStrokeWidth(strokeWidth);
    paint.setColor(startColor);
    canvas.drawCircle(centerX, centerY, radius, paint);

    canvas.save();
    // Rotating the canvas about the centre turns all four arcs by currentAngle together.
    canvas.rotate(currentAngle, centerX, centerY);
    paint.setStrokeWidth(strokeWidth * 2);
    paint.setColor(ringColor);
    canvas.drawArc(ringRect, 0, 45, false, paint);
    canvas.drawArc(ringRect, 90, 45, false, paint);
    canvas.drawArc(ringRect, 180, 45, false, paint);
    canvas.drawArc(ringRect, 270, 45, false, paint);
    paint.setStrokeWidth(strokeWidth);
    paint.setColor(startColor);
    // The arcs keep the start colour until a result arrives, then switch to the success or fail
    // colour.
    if (state == 2) {
      paint.setColor(success ? successColor : failColor);
    }
    canvas.drawArc(ringRect, 0, 45, false, paint);
    canvas.drawArc(ringRect, 90, 45, false, paint);
    canvas.drawArc(ringRect, 180, 45, false, paint);
    canvas.drawArc(ringRect, 270, 45, false, paint);
    canvas.restore();
  }

  @Override
  public void draw(Canvas canvas) {
    // restoreToCount returns the canvas to its state from before drawFocus, whatever that method
    // saved.
    final int save = canvas.save();
    drawFocus(canvas);
    canvas.restoreToCount(save);
  }

  private int randomAngle() {
    // Math.random is in [0, 1), so the value lies in [-60, 60) and the cast gives -60 to 59; a
    // negative offset spins the arcs the other way.
    return (int) (Math.random() * 120.0 - 60);
  }

  public int getDiameter() {
    return radius * 2;
  }

  public void recenter() {
    setCenter(defaultX, defaultY);
  }

  /**
   * Clears any pending hide and the running animation before a new focus cycle, so a hide left
   * from an older cycle cannot fire during it.
   */
  private void reset() {
    resetting = true;
    overlay.removeCallbacks(resetRunnable);
    if (animation != null) animation.cancel();
    resetting = false;
    success = false;
    state = 0;
  }

  private class ResetFocusRunnable implements Runnable {
    @Override
    public void run() {
      setVisible(false);
      // Returns the centre to its default, so the next ring appears mid-view unless setCenter
      // moves it.
      centerX = defaultX;
      centerY = defaultY;
      state = 0;
      updateRects(centerX, centerY);
      success = false;
    }
  }

  private class FocusAnimationListener implements Animation.AnimationListener {
    @Override
    public void onAnimationEnd(Animation animation) {
      // Schedules the hide 200 ms after the result swing finishes, unless the end was raised by
      // reset's cancel.
      if (!resetting) overlay.postDelayed(resetRunnable, 200L);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
      // Not necessary
    }

    @Override
    public void onAnimationStart(Animation animation) {
      // Not necessary
    }
  }

  private class RotationAnimation extends Animation {

    private float startAngle = 1.0f;
    private float endAngle = 1.0f;

    RotationAnimation() {
      setFillAfter(true);
    }

    void setAngleRange(float start, float end) {
      startAngle = start;
      endAngle = end;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      // A linear mix across the range: start 67 and end 107 at time 0.5 give 87, truncated to an
      // int. Nothing is written to t, so the animation moves no view and only feeds currentAngle.
      currentAngle = (int) (startAngle + (endAngle - startAngle) * interpolatedTime);
    }
  }
}
