/*
 * A SurfaceView-based camera preview that turns touch input into camera actions. Single taps go to
 * the AutoExposureLock callback as pixel coordinates, and pinch gestures go to the
 * CameraParameters controller as zoom steps. Both collaborators arrive through setters and may be
 * unset, so each gesture path checks for null before acting. Each touch event goes to the scale
 * detector first and then to the tap detector. The video recorder is given this view's holder
 * surface as its preview display.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.TextureView;

import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.AutoExposureLock;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraParameters;

public class PreviewSurfaceView extends SurfaceView
  implements PreviewSurface
{
  private CameraParameters controller;
  private AutoExposureLock listener;
  private GestureDetector tapDetector;
  private ScaleGestureDetector scaleDetector;

  public PreviewSurfaceView(Context context)
  {
    this(context, null);
  }

  public PreviewSurfaceView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public PreviewSurfaceView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    setupGestures(context);
  }

  private void setupGestures(Context context)
  {
    GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener()
    {
      @Override
      public boolean onSingleTapUp(MotionEvent event)
      {
        // The float touch coordinates are cut to whole pixels, so 120.7 becomes 120.
        Point point = new Point((int)event.getX(), (int)event.getY());
        if ((PreviewSurfaceView.this.controller != null) && (PreviewSurfaceView.this.listener != null))
        {
          int state = PreviewSurfaceView.this.controller.getCameraState();
          // Taps are ignored in some camera states
          if ((state != 6) && (state != 1))
          {
            // The trailing false is passed unchanged for every tap from this view.
            PreviewSurfaceView.this.listener.onTap(point.x, point.y, false);
            return true;
          }
        }
        // A tap is not consumed when either collaborator is unset or the camera state is 6 or 1.
        return false;
      }
    };
    this.tapDetector = new GestureDetector(context, tapListener);
    ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener()
    {
      // Holds the factor from the latest onScale call, so onScaleEnd can send it again with the
      // final flag set.
      private float scale;

      @Override
      public boolean onScale(ScaleGestureDetector detector)
      {
        // getScaleFactor is the ratio since the previous scale event, not since the gesture began.
        // For example, fingers spreading five percent further apart give about 1.05.
        this.scale = detector.getScaleFactor();
        if ((PreviewSurfaceView.this.controller != null) && (PreviewSurfaceView.this.controller.isZoomSupported()))
          PreviewSurfaceView.this.controller.smoothZoom(this.scale, false);
        return true;
      }

      @Override
      public void onScaleEnd(ScaleGestureDetector detector)
      {
        // At gesture end the last factor is sent again with true, which marks the zoom as
        // finished.
        if ((PreviewSurfaceView.this.controller != null) && (PreviewSurfaceView.this.controller.isZoomSupported()))
          PreviewSurfaceView.this.controller.smoothZoom(this.scale, true);
      }
    };
    this.scaleDetector = new ScaleGestureDetector(context, scaleListener);
  }

  public Bitmap getBitmap()
  {
    return null;
  }

  @Override
  public SurfaceTexture getSurfaceTexture()
  {
    return null;
  }

  @Override
  public boolean isAvailable()
  {
    return false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Every event reaches both detectors. Returning true keeps this view receiving the rest of
    // each gesture, even when neither detector acts on it.
    this.scaleDetector.onTouchEvent(event);
    this.tapDetector.onTouchEvent(event);
    // performClick runs once per finger-down, so click listeners and accessibility click events
    // fire for each touch.
    if (event.getAction() == MotionEvent.ACTION_DOWN)
      performClick();
    return true;
  }

  @Override
  public boolean performClick()
  {
    super.performClick();
    return true;
  }

  @Override
  public void setCameraCallback(AutoExposureLock callback)
  {
    this.listener = callback;
  }

  @Override
  public void setCameraController(CameraParameters parameters)
  {
    this.controller = parameters;
  }

  @Override
  public void setSurfaceTextureListener(TextureView.SurfaceTextureListener surfaceTextureListener)
  {
  }

  @Override
  public void setTransform(Matrix matrix)
  {
  }

  @Override
  public void setVideoRecorder(MediaRecorder recorder)
  {
    // The recorder draws its preview onto this view's holder surface, so the recorder passed in
    // must be non-null.
    recorder.setPreviewDisplay(getHolder().getSurface());
  }
}
