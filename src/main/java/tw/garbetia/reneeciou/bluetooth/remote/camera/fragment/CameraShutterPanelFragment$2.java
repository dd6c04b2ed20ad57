package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.view.View;

import com.google.a.a.d;

import java.util.List;

import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils;

class CameraShutterPanelFragment$2
  extends BaseFragment.ThrottledClickListener
{
  final CameraShutterPanelFragment fragment;
  
  CameraShutterPanelFragment$2(CameraShutterPanelFragment fragment)
  {
    fragment.super();
    this.fragment = fragment;
  }
  
  @Override
  public void onThrottledClick(View view)
  {
    switch (this.fragment.currentPanel)
    {
    case 3:
      {
        // reset ISO to the first available value
        List<String> list = this.fragment.cameraSettings.getIsoValues();
        if (!CommonUtils.CollectionUtils.isEmpty(list))
        {
          String str = list.get(0);
          if (!d.a(str))
          {
            this.fragment.cameraSettings.setIso(str);
            this.fragment.verticalSeekBar.setProgress(0);
            this.fragment.seekBarValueText.setText(this.fragment.formatSettingValue(str));
            this.fragment.sendRawCommand(this.fragment.appendCommandByte("iso".getBytes(), (byte)0));
          }
        }
        break;
      }
    case 4:
      {
        // reset exposure compensation to zero (middle of the range)
        int i = this.fragment.cameraSettings.getMaxExposure();
        int j = this.fragment.cameraSettings.getMinExposure();
        this.fragment.cameraSettings.setExposure(0);
        this.fragment.seekBarValueText.setText("0");
        j = (i - j) / 2;
        this.fragment.verticalSeekBar.setProgress(j);
        this.fragment.sendRawCommand(this.fragment.appendCommandByte("exp".getBytes(), (byte)j));
        break;
      }
    default:
      break;
    }
  }
}
