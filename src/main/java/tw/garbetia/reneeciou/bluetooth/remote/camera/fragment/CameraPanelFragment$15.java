package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.view.MotionEvent;
import android.view.View;

class CameraPanelFragment$15
    extends BaseFragment.TouchActionListener
{

    final CameraPanelFragment this$0$;

    @Override
    public boolean handleTouch(View view, MotionEvent motionevent)
    {
        // Visibility 0 is View.VISIBLE. The option list is closed only when shown, but the touch
        // is always consumed.
        if(this$0$.optionRecycler.getVisibility() == 0)
            this$0$.closeOptionList();
        return true;
    }

    CameraPanelFragment$15(CameraPanelFragment fragment)
    {
        fragment.super();
        this$0$ = fragment;
    }
}
