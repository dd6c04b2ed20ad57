package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.view.MotionEvent;
import android.view.View;

class CameraShutterPanelFragment$6
  extends BaseFragment.TouchActionListener
{
  final CameraShutterPanelFragment fragment;
  
  CameraShutterPanelFragment$6(CameraShutterPanelFragment fragment)
  {
    fragment.super();
    this.fragment = fragment;
  }
  
  @Override
  public boolean handleTouch(View view, MotionEvent event)
  {
    return true;
  }
}
