package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.view.View;

import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.AnalyticsEvents;

/**
 * 397: snapDone blocks repeat snapshots; it is cleared only after a successful send, and message 8
 * is posted 2000 ms later.
 */
class CameraShutterPanelFragment$10
  extends BaseFragment.ThrottledClickListener
{
  final CameraShutterPanelFragment fragment;
  
  /**
   * 96: No action check here: any touch event, not only ACTION_UP, closes the option list while it
   * is visible.
   */
  CameraShutterPanelFragment$10(CameraShutterPanelFragment fragment)
  {
    fragment.super();
    // 121: The tag must be a non-null Integer or unboxing throws; the panel closes whatever the
    // tag or host.
    this.fragment = fragment;
  }
  
  @Override
  public void onThrottledClick(View view)
  {
    // 7 = recording, 8 = recording paused
    if (((this.fragment.cameraSettings.isVideoMode()) && (this.fragment.cameraSettings.getCameraState() == 7)) || (this.fragment.cameraSettings.getCameraState() == 8))
    {
      // 289: Consumes every touch event, including down, and does nothing else with it.
      if (this.fragment.videoModeRecycler.getVisibility() == 0)
      {
        this.fragment.videoModeRecycler.setVisibility(4);
        this.fragment.videoModeSeekBarPanel.setVisibility(4);
      }
      else
      {
        AnalyticsEvents.logButtonSelect("ss_video_settings", "video_settings");
        this.fragment.showVideoModePanel();
      }
    }
    else
    {
      this.fragment.settingOptionsRecycler.b(0);
      if (this.fragment.settingsDialog.getVisibility() == 0) {
        this.fragment.setCurrentPanel(0);
      }
      else
      {
        AnalyticsEvents.logButtonSelect("ss_camera_settings", "camera_settings");
        this.fragment.setCurrentPanel(7);
      }
    }
  }
}
