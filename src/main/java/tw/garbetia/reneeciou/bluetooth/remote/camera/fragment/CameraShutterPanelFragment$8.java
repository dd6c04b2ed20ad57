package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.view.View;

import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.AnalyticsEvents;

class CameraShutterPanelFragment$8
  extends BaseFragment.ThrottledClickListener
{
  final CameraShutterPanelFragment fragment;
  
  CameraShutterPanelFragment$8(CameraShutterPanelFragment fragment)
  {
    fragment.super();
    this.fragment = fragment;
  }
  
  @Override
  public void onThrottledClick(View view)
  {
    int i = this.fragment.cameraSettings.getCameraState();
    if ((i == 7) || (i == 8))
    {
      if (this.fragment.snapDone)
      {
        AnalyticsEvents.logButtonSelect("ss_video_snapshot", "video_snapshot");
        if (this.fragment.sendCommandString("snap"))
        {
          this.fragment.snapDone = false;
          this.fragment.shutterHandler.sendEmptyMessageDelayed(8, 2000L);
        }
      }
    }
    else
    {
      AnalyticsEvents.logButtonSelect("ss_screen_rotation_fix", "screen_rotation_fix");
      int j = (this.fragment.cameraSettings.getRotationFix() + 90) % 360;
      this.fragment.cameraSettings.setRotationFix(j);
    }
  }
}
