package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.view.View;

import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.AnalyticsEvents;

class CameraPanelFragment$9
    extends BaseFragment.ThrottledClickListener
{

    final CameraPanelFragment this$0$;

    @Override
    public void onThrottledClick(View view)
    {
        // Because of && before ||, state 8 qualifies in any mode, while state 7 qualifies only in
        // video mode. In those states the button toggles the video settings panel, and hiding it
        // also hides the bottom bar.
        if((this$0$.cameraManager.isVideoMode() && this$0$.cameraManager.getRecordingState() == 7) || this$0$.cameraManager.getRecordingState() == 8)
        {
            if(this$0$.videoSettingsPanel.getVisibility() == 0)
            {
                this$0$.videoSettingsPanel.setVisibility(View.INVISIBLE);
                this$0$.bottomBar.setVisibility(View.INVISIBLE);
            } else
            {
                AnalyticsEvents.logButtonSelect("cs_video_settings", "video_settings");
                this$0$.showVideoSettings();
            }
        } else
        {
            // The first tab is selected whether the panel ends up shown or not. access$3100 gets 0
            // when camera settings are visible and 7 otherwise.
            this$0$.settingsTabs.selectTab(0);
            if(this$0$.cameraSettingsPanel.getVisibility() == 0)
                CameraPanelFragment.access$3100(this$0$, 0);
            else
            {
                AnalyticsEvents.logButtonSelect("cs_camera_settings", "camera_settings");
                CameraPanelFragment.access$3100(this$0$, 7);
            }
        }
    }

    CameraPanelFragment$9(CameraPanelFragment fragment)
    {
        fragment.super();
        this$0$ = fragment;
    }
}
