/*
 * Gathers in one type the calls camera code makes on its preview view: availability and size, both
 * a SurfaceTexture and a SurfaceHolder accessor, a transform matrix and layout parameters. It also
 * declares setters that hand the view a touch listener, a MediaRecorder, CameraParameters and an
 * AutoExposureLock. Several methods share their signatures with TextureView's, so a TextureView
 * subclass satisfies those by inheritance.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.AutoExposureLock;
import tw.garbetia.reneeciou.bluetooth.remote.camera.camera2.CameraParameters;

public interface PreviewSurface {

    boolean isAvailable();

    int getWidth();

    int getHeight();

    SurfaceTexture getSurfaceTexture();

    SurfaceHolder getHolder();

    void setTransform(Matrix matrix);

    void setOnTouchListener(View.OnTouchListener listener);

    void setVideoRecorder(MediaRecorder recorder);

    void setSurfaceTextureListener(TextureView.SurfaceTextureListener listener);

    void setCameraController(CameraParameters controller);

    void setCameraCallback(AutoExposureLock callback);

    void setLayoutParams(ViewGroup.LayoutParams layoutParams);
}
