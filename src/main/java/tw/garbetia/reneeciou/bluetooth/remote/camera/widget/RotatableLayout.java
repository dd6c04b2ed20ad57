package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout that turns its children to the device orientation. At 90 and 270 degrees the
 * children are measured with width and height swapped, so once turned they fill the same area.
 */
public class RotatableLayout extends FrameLayout {

    private int orientation = 0;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param attrs   The attributes from XML.
     */
    public RotatableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param orientation The angle to turn the children to, in degree (0, 90, 180 or 270).
     */
    public void setOrientation(int orientation) {
        // Make the orientation in range 0 ~ 359.
        orientation = orientation >= 0 ? orientation % 360 : (orientation % 360 + 360);
        if (this.orientation == orientation) {
            return;
        }
        this.orientation = orientation;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (orientation == 90 || orientation == 270) {
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Each child is centred, then turned about its own centre.
            int childLeft = (width - childWidth) / 2;
            int childTop = (height - childHeight) / 2;
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
            child.setRotation(orientation);
        }
    }
}
