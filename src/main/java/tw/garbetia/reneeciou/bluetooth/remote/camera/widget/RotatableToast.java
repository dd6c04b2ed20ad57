/*
 * Shows a short message over an activity's window in a rotatable layout, then fades it out after a
 * set timeout. The constructor inflates the toast layout into the window's decor view. show makes
 * the layout visible and posts a delayed fade on a Handler, and hide cancels that fade and hides
 * the layout at once. Until setTimeout is called the delay is 0, so the fade is posted
 * immediately.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;

public class RotatableToast
{
  /**
   * Runs on the handler's thread once the timeout passes. fadeOut returns early if the layout is
   * no longer visible.
   */
  private final Runnable hideRunnable = new Runnable()
  {
    @Override
    public void run()
    {
      RotatableToast.this.fadeOut(RotatableToast.this.layout);
    }
  };
  private RotatableLayout layout;
  private TextView messageView;
  private Handler hideHandler;
  private int timeoutms;

  public RotatableToast(Activity activity)
  {
    ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
    // Inflating with the decor view as root attaches the toast to the window and returns that
    // root. The toast is then looked up inside it.
    View root = activity.getLayoutInflater().inflate(R.layout.toast_rotatable, decorView);
    this.layout = root.findViewById(R.id.rotate_toast);
    this.messageView = this.layout.findViewById(R.id.message);
    // The dimension is converted to whole pixels and used as top padding, pushing the message down
    // from the top.
    int offset = BtCamApp.getAppResources().getDimensionPixelSize(R.dimen.toast_offset);
    this.layout.findViewById(R.id.message_container).setPadding(0, offset, 0, 0);
    // A Handler built with no arguments binds to the constructing thread's looper, so the fade
    // runs on that thread.
    this.hideHandler = new Handler();
  }

  private void fadeOut(View view)
  {
    if (view.getVisibility() != View.VISIBLE)
      return;
    // The view is disabled, given a 400 ms fade from opaque to transparent, and marked GONE right
    // after the animation starts.
    view.setEnabled(false);
    Animation animation = new AlphaAnimation(1.0F, 0.0F);
    animation.setDuration(400L);
    view.startAnimation(animation);
    view.setVisibility(View.GONE);
  }

  public void hide()
  {
    // Removing the pending fade stops it from running after an explicit hide.
    this.hideHandler.removeCallbacks(this.hideRunnable);
    this.layout.setVisibility(View.GONE);
  }

  public boolean isShowing()
  {
    return this.layout.getVisibility() == View.VISIBLE;
  }

  public void setMessage(String message)
  {
    this.messageView.setText(message);
  }

  public void setOrientation(int orientation)
  {
    this.layout.setOrientation(orientation);
  }

  public void setTimeout(int timeoutms)
  {
    this.timeoutms = timeoutms;
  }

  public void show()
  {
    this.layout.setVisibility(View.VISIBLE);
    // timeoutms is 0 until setTimeout is called, so the fade is then posted with no delay. A fade
    // still pending from an earlier show() is dropped, so each show gets its full timeout.
    this.hideHandler.removeCallbacks(this.hideRunnable);
    this.hideHandler.postDelayed(this.hideRunnable, this.timeoutms);
  }
}
