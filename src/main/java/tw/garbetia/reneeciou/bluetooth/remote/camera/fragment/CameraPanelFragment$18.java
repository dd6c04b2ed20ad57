package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.util.Log;
import android.view.View;

class CameraPanelFragment$18
    extends BaseFragment.ThrottledClickListener
{

    final CameraPanelFragment this$0$;

    @Override
    public void onThrottledClick(View view)
    {
        // The button's tag tells which confirmation is pending
        Object obj = this$0$.confirmOkButton.getTag();
        // A null tag skips every case. A non-null tag must be an Integer, or the cast throws. Tags
        // other than 0, 1 and 4 do nothing. Whatever the tag, access$3100(0) always runs
        // afterwards.
        if(obj != null)
            switch(((Integer)obj).intValue())
            {
            default:
                break;

            case 0: // '\0'
                if(this$0$.dialog != null)
                    this$0$.dialog.finish();
                else
                    Log.e("CamPanelFrag", "setOnClickListener(): Activity is null");
                break;

            case 1: // '\001'
                if(this$0$.baseListener != null)
                {
                    // isSurfaceReady is set only when baseListener exists, and it is set before
                    // setState runs.
                    this$0$.isSurfaceReady = true;
                    this$0$.baseListener.setState(true, false, -1);
                }
                break;

            case 4: // '\004'
                this$0$.panelController.refresh();
                break;
            }
        CameraPanelFragment.access$3100(this$0$, 0);
    }

    CameraPanelFragment$18(CameraPanelFragment fragment)
    {
        fragment.super();
        this$0$ = fragment;
    }
}
