package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.view.View;

import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.AnalyticsEvents;

class CameraShutterPanelFragment$7
  extends BaseFragment.ThrottledClickListener
{
  final CameraShutterPanelFragment fragment;
  
  CameraShutterPanelFragment$7(CameraShutterPanelFragment fragment)
  {
    fragment.super();
    this.fragment = fragment;
  }
  
  @Override
  public void onThrottledClick(View view)
  {
    switch (this.fragment.cameraSettings.getCameraState())
    {
    case 7:
      AnalyticsEvents.logButtonSelect("ss_video_pause", "video_pause");
      if (this.fragment.sendCommandString("rdps"))
      {
        this.fragment.handleUiMessage(3, 2, null);
        this.fragment.cameraSettings.setCameraState(8);
      }
      break;
    case 8:
      AnalyticsEvents.logButtonSelect("ss_video_resume", "video_resume");
      if (this.fragment.sendCommandString("rdrs"))
      {
        this.fragment.handleUiMessage(3, 3, null);
        this.fragment.cameraSettings.setCameraState(7);
      }
      break;
    default: 
      AnalyticsEvents.logButtonSelect("ss_screen_rotation", "screen_rotation");
      if (this.fragment.cameraSettings.isOrientationLocked())
      {
        this.fragment.orientationAuto = true;
        this.fragment.cameraSettings.setLockedOrientation(-1);
        this.fragment.screenRotationButton.setImageResource(R.drawable.ic_screen_rotation);
      }
      else
      {
        this.fragment.orientationAuto = false;
        this.fragment.screenRotationButton.setImageResource(R.drawable.ic_screen_lock_rotation);
        this.fragment.cameraSettings.setLockedOrientation(this.fragment.rotation);
      }
      break;
    }
  }
}
