package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.view.View;

import tw.garbetia.reneeciou.bluetooth.remote.camera.R;
import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.AnalyticsEvents;

class CameraShutterPanelFragment$9
  extends BaseFragment.ThrottledClickListener
{
  final CameraShutterPanelFragment fragment;
  
  CameraShutterPanelFragment$9(CameraShutterPanelFragment fragment)
  {
    fragment.super();
    this.fragment = fragment;
  }
  
  @Override
  public void onThrottledClick(View view)
  {
    AnalyticsEvents.logButtonSelect("cs_grid", "video_grid");
    boolean bool = this.fragment.cameraSettings.isGridEnabled();
    this.fragment.cameraSettings.setGridEnabled(!bool);
    int i;
    if (!bool) {
      i = R.drawable.ic_grid_on;
    } else {
      i = R.drawable.ic_grid_off;
    }
    this.fragment.shutterScreenGrip.setImageResource(i);
  }
}
