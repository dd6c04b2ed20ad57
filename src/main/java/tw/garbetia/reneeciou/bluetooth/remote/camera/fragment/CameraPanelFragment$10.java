package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.view.View;

import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.AnalyticsEvents;

class CameraPanelFragment$10
    extends BaseFragment.ThrottledClickListener
{

    final CameraPanelFragment this$0$;

    @Override
    public void onThrottledClick(View view)
    {
        // The same button does three jobs. In recording state 7 it sends pause message 5, in state
        // 8 it sends resume message 6, and in any other state it switches camera.
        switch(this$0$.cameraManager.getRecordingState())
        {
        default:
            AnalyticsEvents.logButtonSelect("cs_camera_switch", "camera_switch");
            this$0$.switchCamera();
            break;

        case 7: // '\007'
            AnalyticsEvents.logButtonSelect("cs_video_pause", "video_pause");
            this$0$.recordHandler.sendEmptyMessage(5);
            CameraPanelFragment.access$6600(this$0$, "rdps");
            break;

        case 8: // '\b'
            AnalyticsEvents.logButtonSelect("cs_video_resume", "video_resume");
            this$0$.recordHandler.sendEmptyMessage(6);
            CameraPanelFragment.access$6600(this$0$, "rdrs");
            break;
        }
    }

    CameraPanelFragment$10(CameraPanelFragment fragment)
    {
        fragment.super();
        this$0$ = fragment;
    }
}
