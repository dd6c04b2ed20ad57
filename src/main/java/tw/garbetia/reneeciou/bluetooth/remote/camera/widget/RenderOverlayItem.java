/*
 * Base for items drawn on a RenderOverlay. It stores bounds and a visibility flag, and draws
 * through the subclass's draw only while visible. It asks the attached overlay to redraw when
 * visibility changes. By default it reports no touch handling and no animation.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.graphics.Canvas;
import android.view.MotionEvent;

abstract class RenderOverlayItem
  implements RenderOverlay.OverlayRenderer
{
  private int bottom;
  private int left;
  RenderOverlay overlay;
  private int right;
  /**
   * Starts false, so a new item draws nothing until setVisible(true).
   */
  private boolean visible;
  private int top;

  public abstract void draw(Canvas canvas);

  /**
   * Bottom minus top. For example, setBounds(10, 20, 110, 80) gives a height of 60 and a width
   * of 100.
   */
  public int getHeight()
  {
    return this.bottom - this.top;
  }

  public int getWidth()
  {
    return this.right - this.left;
  }

  /**
   * Does nothing until setOverlay has attached an overlay.
   */
  void invalidate()
  {
    if (this.overlay != null)
      this.overlay.update();
  }

  @Override
  public boolean isAnimating()
  {
    return false;
  }

  public boolean isVisible()
  {
    return this.visible;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    return false;
  }

  @Override
  public void render(Canvas canvas)
  {
    if (this.visible)
      draw(canvas);
  }

  @Override
  public void setBounds(int left, int top, int right, int bottom)
  {
    // Bounds are stored as given, with no ordering check and no redraw. A right edge below the
    // left edge yields a negative width.
    this.left = left;
    this.right = right;
    this.top = top;
    this.bottom = bottom;
  }

  @Override
  public void setOverlay(RenderOverlay overlay)
  {
    this.overlay = overlay;
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;
    invalidate();
  }
}
