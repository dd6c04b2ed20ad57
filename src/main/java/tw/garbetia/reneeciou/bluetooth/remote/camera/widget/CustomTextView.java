package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;

import tw.garbetia.reneeciou.bluetooth.remote.camera.R;

/**
 * Custom TextView, which can rotate itself.
 */
public class CustomTextView extends AppCompatTextView {

    private boolean truncated;
    private boolean pendingCollapse;
    private LayoutListener layoutListener;

    private int collapsedLines = 3;
    private int fullWidth;
    private int fullHeight;
    private int collapsedHeight;
    private boolean expanded = false;
    private long animationDuration = 400;

    private boolean measured;

    private int currentAngle = 0;
    private int startAngle = 0;
    private int targetAngle = 0;
    private long animationStart = 0;
    private long animationEnd = 0;
    private boolean clockwise = false;

    /**
     * Constructor.
     *
     * @param context The context.
     */
    public CustomTextView(Context context) {
        this(context, null);
    }

    /**
     * Constructor.
     *
     * @param context The context.
     * @param attrs   The attributes from XML.
     */
    public CustomTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor.
     *
     * @param context      The context.
     * @param attrs        The attributes from XML.
     * @param defStyleAttr The style of this view.
     */
    public CustomTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * Reads attributes, and sets the properties.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CustomTextView);
        this.collapsedLines = a.getInteger(R.styleable.CustomTextView_collapsedLines,
                3);
        // The TypedArray must be recycled once read.
        a.recycle();
    }

    /**
     * Call this method with the target angle you want to rotate to,
     * set animate to true if you want the animation, else false.
     *
     * @param targetAngle The angle that you want to rotate to, in degree.
     * @param animate     Whether if the rotation should be animated or not.
     */
    public void rotateTo(int targetAngle, boolean animate) {
        // Make the targetAngle in range 0 ~ 359.
        targetAngle = targetAngle >= 0 ? targetAngle % 360 : (targetAngle % 360 + 360);

        // If the target angle is already the same as the target angle of the current rotation,
        // we do nothing.
        if (targetAngle == this.targetAngle) {
            // A repeated target is ignored even when animate is false, so a running animation
            // toward it is not cut short.
            return;
        }
        this.targetAngle = targetAngle;

        if (!animate) {
            currentAngle = targetAngle;
        } else {
            // Starting from the angle currently drawn lets a new target taken mid-rotation
            // continue smoothly.
            startAngle = currentAngle;
            // Records when the rotation started.
            animationStart = AnimationUtils.currentAnimationTimeMillis();
            // Diff is the clockwise distance, wrapped into 0..359. From 350 to 10 it is -340 + 360
            // = 20, so the turn is clockwise and takes 20 * 1000 / 270 = 74 ms.
            int diff = targetAngle - currentAngle;
            diff = diff >= 0 ? diff : (360 + diff);
            // Rotate the shorter way round.
            clockwise = diff > 180 ? false : true;
            // Going counterclockwise, the distance is the other way round. From 10 to 300 the
            // clockwise diff is 290, so the turn is 70 degrees counterclockwise.
            if (!clockwise) {
                diff = 360 - diff;
            }
            // 270 degree will be rotated in one second.
            int duration = Math.abs(diff) * 1000 / 270;
            // Records when should the rotation end.
            animationEnd = animationStart + duration;
        }
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // We handle drawing if currentAngle != targetAngle.
        if (currentAngle != targetAngle) {
            // Current animationTime.
            long animationTime = AnimationUtils.currentAnimationTimeMillis();
            // If the animationTime is smaller than animationEnd,
            // we calculate the current angle of rotation from startAngle to targetAngle.
            if (animationTime < animationEnd) {
                // How long this rotation has lasted until now.
                int diff = (int) (animationTime - animationStart);
                if (clockwise) {
                    // 270 degree will be rotated in one second.
                    diff = diff * 270 / 1000;
                    currentAngle = startAngle + diff;
                } else {
                    // 270 degree will be rotated in one second.
                    diff = diff * 270 / 1000;
                    currentAngle = startAngle + (-diff);
                }
                // Start plus elapsed degrees can pass 359 or drop below 0, so the angle is wrapped
                // back into 0..359.
                currentAngle = currentAngle >= 0 ? currentAngle % 360 : (currentAngle % 360 + 360);
                // Each frame requests the next until animationEnd, when the angle snaps to the
                // target.
                invalidate();
            } else {
                // The rotation time is up, so we settle on the targetAngle.
                currentAngle = targetAngle;
            }
        }
        // Save and restore keep the rotation about the centre from affecting later drawing on this
        // canvas.
        canvas.save();
        canvas.rotate(currentAngle, getWidth() / 2, getHeight() / 2);
        super.onDraw(canvas);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (layoutListener != null) {
            // Called after super.onLayout, so the listener sees the final bounds.
            layoutListener.onLaidOut(this);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A width change since the last full measure discards the cached heights and collapses the
        // text.
        if (fullWidth - getMeasuredWidth() != 0) {
            this.expanded = false;
            this.measured = false;
        }
        if (!measured) {
            // The text is measured unlimited first for its full size and line count, then again at
            // collapsedLines.
            setMaxLines(Integer.MAX_VALUE);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            this.fullWidth = getMeasuredWidth();
            this.fullHeight = getMeasuredHeight();
            int lineCount = getLineCount();
            this.setMaxLines(collapsedLines);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            this.collapsedHeight = getMeasuredHeight();
            // Text is truncated only when the collapsed layout has fewer lines than the full one.
            this.truncated = lineCount > getLineCount();
            this.measured = true;
            // The line limit is restored to match expanded so the layout fits the state.
            if (this.expanded) {
                setMaxLines(Integer.MAX_VALUE);
            } else {
                setMaxLines(collapsedLines);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setAnimationDuration(long duration) {
        this.animationDuration = duration;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        pendingCollapse = false;
        setMaxLines(expanded ? Integer.MAX_VALUE : collapsedLines);
    }

    interface LayoutListener {
        void onLaidOut(CustomTextView widget);
    }
}
