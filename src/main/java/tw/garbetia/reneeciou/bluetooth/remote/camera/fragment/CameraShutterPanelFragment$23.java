package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.view.MotionEvent;
import android.view.View;

import com.google.a.a.d;

import tw.garbetia.reneeciou.bluetooth.remote.camera.R;

class CameraShutterPanelFragment$23
  extends BaseFragment.TouchActionListener
{
  final CameraShutterPanelFragment fragment;
  
  CameraShutterPanelFragment$23(CameraShutterPanelFragment fragment)
  {
    fragment.super();
    this.fragment = fragment;
  }
  
  @Override
  public boolean handleTouch(View view, MotionEvent event)
  {
    if (event.getAction() == 1)
    {
      if ((this.fragment.currentPanel == 7) && (this.fragment.settingOptionItemsRecycler.getVisibility() == 0))
      {
        this.fragment.closeSettingOptions();
        return true;
      }
      if (this.fragment.currentPanel != 0)
      {
        this.fragment.setCurrentPanel(0);
        return true;
      }
      if (!this.fragment.touchFocusDisabled)
      {
        String str = this.fragment.cameraSettings.getFocusMode();
        if (!d.a(str))
        {
          int mode = this.fragment.cameraSettings.getFocusModeIndex(str);
          // only these focus modes support a triggered autofocus
          if ((mode == 1) || (mode == 3) || (mode == 6))
          {
            this.fragment.sendCommandString("afcs");
            if (this.fragment.focusToastEnabled) {
              this.fragment.showToast(R.string.toast_focusing);
            }
          }
        }
      }
      if (this.fragment.videoModeSeekBarPanel.getVisibility() == 0) {
        this.fragment.videoModeSeekBarPanel.setVisibility(4);
      }
    }
    return true;
  }
}
