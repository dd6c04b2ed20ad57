package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.view.View;

class CameraPanelFragment$19
    extends BaseFragment.ThrottledClickListener
{

    final CameraPanelFragment this$0$;

    @Override
    public void onThrottledClick(View view)
    {
        // Does nothing but call access$3100 with 0, the same final step as the confirm button.
        CameraPanelFragment.access$3100(this$0$, 0);
    }

    CameraPanelFragment$19(CameraPanelFragment fragment)
    {
        fragment.super();
        this$0$ = fragment;
    }
}
