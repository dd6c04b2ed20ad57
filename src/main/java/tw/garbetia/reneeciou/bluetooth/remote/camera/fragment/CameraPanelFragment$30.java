package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.view.MotionEvent;
import android.view.View;

class CameraPanelFragment$30
    extends BaseFragment.TouchActionListener
{

    final CameraPanelFragment this$0$;

    @Override
    public boolean handleTouch(View view, MotionEvent motionevent)
    {
        // Action 1 is ACTION_UP. The checks run in order: an open option list on panel 7, then any
        // non-zero panel, then the bottom bar. Only the first two consume the event.
        if(motionevent.getAction() == 1)
        {
            if(this$0$.activePanel == 7 && this$0$.optionRecycler.getVisibility() == 0)
            {
                this$0$.closeOptionList();
                return true;
            }
            if(this$0$.activePanel != 0)
            {
                CameraPanelFragment.access$3100(this$0$, 0);
                return true;
            }
            if(this$0$.bottomBar.getVisibility() == 0)
                this$0$.bottomBar.setVisibility(View.INVISIBLE);
        }
        return false;
    }

    CameraPanelFragment$30(CameraPanelFragment fragment)
    {
        fragment.super();
        this$0$ = fragment;
    }
}
