package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.view.View;

import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.AnalyticsEvents;

class CameraPanelFragment$11
    extends BaseFragment.ThrottledClickListener
{

    final CameraPanelFragment this$0$;

    @Override
    public void onThrottledClick(View view)
    {
        int i = this$0$.cameraManager.getRecordingState();
        // In states 7 or 8 the button takes a snapshot. canSnapshot stays false until something
        // resets it, so taps are ignored meanwhile. Message 9 is posted 2000 ms later.
        if(i == 7 || i == 8)
        {
            if(this$0$.canSnapshot)
            {
                this$0$.canSnapshot = false;
                AnalyticsEvents.logButtonSelect("cs_video_snapshot", "video_snapshot");
                this$0$.takeVideoSnapshot();
                this$0$.uiHandler.sendEmptyMessageDelayed(9, 2000L);
            }
        } else
        {
            AnalyticsEvents.logButtonSelect("cs_video_switch", "video_switch");
            this$0$.switchVideoMode();
        }
    }

    CameraPanelFragment$11(CameraPanelFragment fragment)
    {
        fragment.super();
        this$0$ = fragment;
    }
}
