/*
 * Draws detected faces as rectangles over a camera preview. Each face's bounds are mapped from a
 * 2000-unit square centred on zero into view pixels, with mirroring, sensor orientation and
 * display rotation applied. setFaces supplies the face arrays and debounces switches between empty
 * and non-empty results. It also schedules a clear that fires once results stop arriving. Both
 * delayed tasks are posted on overlay, and the focus callbacks only change the stroke colour,
 * except clearFocus, which also drops the faces.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;

import tw.garbetia.reneeciou.bluetooth.remote.camera.BtCamApp;
import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraParameters;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.ConnectionListener;

/**
 * Draws rectangles around detected faces. The colour follows the focus callbacks,
 * and the overlay hides itself once face results stop arriving.
 */
public class FaceOverlay extends RenderOverlayItem implements ConnectionListener {

  private Paint paint;
  private RectF faceRect;
  private Matrix matrix = new Matrix();

  private int orientation;
  /**
   * Re-posted each time non-empty faces arrive, so it fires 200 ms after the last one.
   */
  private Runnable clearFacesRunnable = new ClearFacesRunnable();
  private Runnable applyPendingRunnable = new ApplyPendingFacesRunnable();
  private int displayRotation;
  private boolean mirrored;
  /**
   * True while applyPendingRunnable is posted and pendingFaces is waiting to be applied.
   */
  private boolean updatePending = false;
  private int normalColor;
  private int currentColor;
  private CameraParameters.DetectedFace[] faces;
  private CameraParameters.DetectedFace[] pendingFaces;
  private int failColor;
  private int successColor;
  private int shadowColor;
  private boolean paused;

  /**
   * Faces are drawn only while this is false.
   */
  private volatile boolean ready;

  public FaceOverlay(Context context) {
    faceRect = new RectF();
    loadColors(context);
  }

  private void loadColors(Context context) {
    normalColor = ContextCompat.getColor(context, R.color.focus_face_start);
    successColor = ContextCompat.getColor(context, R.color.focus_success);
    failColor = ContextCompat.getColor(context, R.color.focus_fail);
    shadowColor = ContextCompat.getColor(context, R.color.opacity_40_percent_black_color);
    currentColor = normalColor;
    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(BtCamApp.getAppResources().getDimension(R.dimen.face_circle_stroke));
  }

  private void notifyChanged() {
    setVisible(true);
    invalidate();
  }

  @Override
  public void clearFocus() {
    currentColor = normalColor;
    faces = null;
    notifyChanged();
  }

  @Override
  public void showFocusStart() {
    currentColor = normalColor;
    notifyChanged();
  }

  @Override
  public void showFocusFail(boolean fromUser) {
    currentColor = failColor;
    notifyChanged();
  }

  @Override
  public void showFocusSuccess(boolean fromUser) {
    currentColor = successColor;
    notifyChanged();
  }

  public void setOrientation(int ori) {
    orientation = ori;
  }

  @Override
  public void draw(Canvas canvas) {
    if (!ready && hasFaces()) {
      int w = getWidth();
      int h = getHeight();

      // Swaps width and height when the view's aspect disagrees with the orientation, so w and h
      // describe the frame the face coordinates refer to. For example, a 1080 x 1920 view at
      // orientation 0 uses w = 1920 and h = 1080.
      if (h > w && (orientation == 0 || orientation == 180) ||
          w > h && (orientation == 90 || orientation == 270)) {
        //noinspection SuspiciousNameCombination
        final int tmp = h;
        h = w;
        w = tmp;
      }

      // The order matters: mirror, rotate about the origin, scale the 2000-unit range to w and h,
      // then move the origin to the centre. With no mirror or rotation and w = 1920, x = 500 maps
      // to 500 * 0.96 + 960 = 1440.
      matrix.setScale(mirrored ? -1 : 1, 1);
      matrix.postRotate(orientation);
      matrix.postScale(w / (float) 2000, h / (float) 2000);
      matrix.postTranslate(w / 2f, h / 2f);
      // Recentres the swapped frame inside the real view; in the example above, diffX = (1080 -
      // 1920) / 2 = -420.
      final int diffX = (getWidth() - w) / 2;
      final int diffY = (getHeight() - h) / 2;

      canvas.save();
      // The matrix adds the display rotation while the canvas is turned back by it; restore undoes
      // the canvas turn after the loop.
      matrix.postRotate(displayRotation);
      canvas.rotate(-displayRotation);

      for (CameraParameters.DetectedFace face : faces) {
        // Faces scoring under 50 are not drawn.
        if (face.score < 50) {
          continue;
        }

        faceRect.set(face.bounds);
        matrix.mapRect(faceRect);
        paint.setShadowLayer(2.5f, 0.0f, 2.0f, shadowColor);
        paint.setColor(currentColor);
        faceRect.offset(diffX, diffY);
        canvas.drawRect(faceRect, paint);
      }

      canvas.restore();
    }
  }

  public void setFaces(CameraParameters.DetectedFace[] sourceFaces) {
    if (paused) {
      return;
    }
    // Empty results are ignored while nothing is held, so no redraw or timer starts.
    if (faces == null && sourceFaces.length == 0) {
      return;
    }

    if (sourceFaces.length > 0) {
      overlay.removeCallbacks(clearFacesRunnable);
      overlay.postDelayed(clearFacesRunnable, 200);
    }

    // A switch between empty and non-empty is held in pendingFaces for 70 ms. Further calls during
    // that window only replace the pending array. A call that is not a switch cancels the wait and
    // applies its faces at once.
    if (faces != null && (sourceFaces.length > 0 && faces.length == 0
        || sourceFaces.length == 0 && faces.length > 0)) {
      pendingFaces = sourceFaces;
      if (!updatePending) {
        updatePending = true;
        overlay.postDelayed(applyPendingRunnable, 70);
      }
    } else {
      if (updatePending) {
        updatePending = false;
        overlay.removeCallbacks(applyPendingRunnable);
      }
      faces = sourceFaces;
      notifyChanged();
    }
  }

  public void setDisplayRotation(int displayRot) {
    displayRotation = displayRot;
    notifyChanged();
  }

  public void setMirrored(boolean mir) {
    mirrored = mir;
  }

  public boolean hasFaces() {
    return !(faces == null || faces.length <= 0);
  }

  /**
   * Stops accepting faces and cancels the pending clear; an already posted applyPendingRunnable
   * still runs.
   */
  public void pause() {
    paused = true;
    overlay.removeCallbacks(clearFacesRunnable);
  }

  public void resume() {
    paused = false;
  }

  private class ClearFacesRunnable implements Runnable {
    @Override
    public void run() {
      // Hides without invalidating. Because faces is left null, the next setFaces with an empty
      // array is ignored.
      faces = null;
      setVisible(false);
    }
  }

  private class ApplyPendingFacesRunnable implements Runnable {
    @Override
    public void run() {
      updatePending = false;
      faces = pendingFaces;
      notifyChanged();
    }
  }
}
