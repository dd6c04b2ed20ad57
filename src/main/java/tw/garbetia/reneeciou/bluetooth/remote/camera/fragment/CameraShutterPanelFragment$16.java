package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.view.View;

class CameraShutterPanelFragment$16
  extends BaseFragment.ThrottledClickListener
{
  final CameraShutterPanelFragment fragment;
  
  CameraShutterPanelFragment$16(CameraShutterPanelFragment fragment)
  {
    fragment.super();
    this.fragment = fragment;
  }
  
  @Override
  public void onThrottledClick(View view)
  {
    if ((((Integer)this.fragment.confirmOkButton.getTag()).intValue() == 1) && (this.fragment.host != null)) {
      this.fragment.host.onPanelResult(true, false, -1);
    }
    this.fragment.setCurrentPanel(0);
  }
}
