package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.view.View;

import tw.garbetia.reneeciou.bluetooth.remote.camera.utils.AnalyticsEvents;

class CameraPanelFragment$13
    extends BaseFragment.ThrottledClickListener
{

    final CameraPanelFragment this$0$;

    @Override
    public void onThrottledClick(View view)
    {
        AnalyticsEvents.logButtonSelect("cs_gallery", "video_gallery");
        // Calls access$3100 with 0 first, as the panel buttons do, then opens the gallery with the
        // video type.
        CameraPanelFragment.access$3100(this$0$, 0);
        CameraPanelFragment.access$3400(this$0$, this$0$.galleryTypes.video);
    }

    CameraPanelFragment$13(CameraPanelFragment fragment)
    {
        fragment.super();
        this$0$ = fragment;
    }
}
