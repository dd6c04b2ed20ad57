package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.view.View;

class CameraShutterPanelFragment$17
  extends BaseFragment.ThrottledClickListener
{
  final CameraShutterPanelFragment fragment;
  
  CameraShutterPanelFragment$17(CameraShutterPanelFragment fragment)
  {
    fragment.super();
    this.fragment = fragment;
  }
  
  @Override
  public void onThrottledClick(View view)
  {
    this.fragment.setCurrentPanel(0);
  }
}
