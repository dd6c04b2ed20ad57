/*
 * Hides a FloatingActionButton while a vertical nested scroll moves content and shows it again
 * when that scroll stops. onStartNestedScroll accepts vertical scrolls, so the two other callbacks
 * receive them.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

public class FabBehavior extends FloatingActionButton.Behavior {

    public FabBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int type) {
        super.onStopNestedScroll(coordinatorLayout, child, target, type);

        // Shows the button on every scroll stop, whichever way the content moved.
        child.show();
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);

        // Any vertical movement hides the button: downward movement always, and upward movement
        // when the button is visible. Example: dyConsumed -12 with the button visible hides it;
        // dyConsumed 0 leaves it unchanged.
        if ((dyConsumed > 0) || ((dyConsumed < 0) && (child.getVisibility() == View.VISIBLE))) {
            child.hide();
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int axes, int type) {
        // Claims scrolls whose axes value is exactly vertical, and defers to the base behavior for
        // any other value.
        return (axes == View.SCROLL_AXIS_VERTICAL) || (super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type));
    }
}
