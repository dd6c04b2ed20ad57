package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.view.View;

import com.google.a.a.d;

import java.util.List;

import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.CommonUtils;

class CameraPanelFragment$4
    extends BaseFragment.ThrottledClickListener
{

    final CameraPanelFragment this$0$;

    @Override
    public void onThrottledClick(View view)
    {
        switch(this$0$.activePanel)
        {
        default:
            break;

        // Panel 3 resets ISO to the first listed value, so the seek bar goes to 0. Nothing changes
        // when the list is empty, when d.a accepts the value, or when setIso fails.
        case 3: // '\003'
            List list = this$0$.cameraManager.getIsoValues();
            if(!CommonUtils.CollectionUtils.isEmpty(list))
            {
                String s = (String)list.get(0);
                if(!d.a(s) && this$0$.cameraManager.setIso(s))
                {
                    this$0$.zoomSeekBar2.setProgress(0);
                    this$0$.overlayText.setText(CameraPanelFragment.access$2900(this$0$, s));
                    CameraPanelFragment.access$3900(this$0$, CameraPanelFragment.access$4100(this$0$, "iso".getBytes(), (byte)0));
                }
            }
            break;

        case 4: // '\004'
            int i = this$0$.cameraManager.getMaxExposure();
            int j = this$0$.cameraManager.getMinExposure();
            if(this$0$.cameraManager.setExposure(0))
            {
                this$0$.overlayText.setText("0");
                // Exposure resets to 0 and the seek bar goes to the midpoint of the range. For
                // example, min -12 and max 12 gives progress 12. The (byte) cast keeps only the
                // low 8 bits, so a midpoint above 127 wraps negative.
                int k = (i - j) / 2;
                this$0$.zoomSeekBar2.setProgress(k);
                CameraPanelFragment.access$3900(this$0$, CameraPanelFragment.access$4100(this$0$, "exp".getBytes(), (byte)k));
            }
            break;
        }
    }

    CameraPanelFragment$4(CameraPanelFragment fragment)
    {
        fragment.super();
        this$0$ = fragment;
    }
}
