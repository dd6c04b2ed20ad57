package tw.garbetia.reneeciou.bluetooth.remote.camera.fragment;

import android.view.MotionEvent;
import android.view.View;

class CameraPanelFragment$33
    extends BaseFragment.TouchActionListener
{

    final CameraPanelFragment this$0$;

    @Override
    public boolean handleTouch(View view, MotionEvent motionevent)
    {
        // Consumes every touch, so the view's own touch handling never runs. ACTION_UP still
        // triggers performClick through TouchActionListener.
        return true;
    }

    CameraPanelFragment$33(CameraPanelFragment fragment)
    {
        fragment.super();
        this$0$ = fragment;
    }
}
