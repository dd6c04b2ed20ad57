package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.view.MotionEvent;
import android.view.View;

class CameraShutterPanelFragment$13
  extends BaseFragment.TouchActionListener
{
  final CameraShutterPanelFragment fragment;
  
  CameraShutterPanelFragment$13(CameraShutterPanelFragment fragment)
  {
    fragment.super();
    this.fragment = fragment;
  }
  
  @Override
  public boolean handleTouch(View view, MotionEvent event)
  {
    if (this.fragment.settingOptionItemsRecycler.getVisibility() == 0) {
      this.fragment.closeSettingOptions();
    }
    return true;
  }
}
