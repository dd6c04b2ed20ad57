package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.view.MotionEvent;
import android.view.View;

class CameraShutterPanelFragment$12
  extends BaseFragment.TouchActionListener
{
  final CameraShutterPanelFragment fragment;
  
  CameraShutterPanelFragment$12(CameraShutterPanelFragment fragment)
  {
    fragment.super();
    this.fragment = fragment;
  }
  
  @Override
  public boolean handleTouch(View view, MotionEvent event)
  {
    if ((event.getAction() == 1) && (this.fragment.currentPanel != 0)) {
      this.fragment.setCurrentPanel(0);
    }
    return true;
  }
}
