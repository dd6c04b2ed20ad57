/*
 * Keeps an ordered list of OverlayRenderer objects and drives them from the view's own callbacks:
 * layout hands each one the overlay's size, drawing calls them after the child views, and touches
 * go to them newest first. While any renderer reports an animation the overlay keeps invalidating
 * itself, so a renderer only needs to report isAnimating to get frames.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer over the preview that draws its renderers (focus ring, faces, flash effect) in the order
 * they were added, and offers them the touches that reach it.
 */
public class RenderOverlay extends FrameLayout {

    /**
     * Something drawn by a RenderOverlay.
     */
    public interface OverlayRenderer {

        void setOverlay(RenderOverlay overlay);

        /**
         * Bounds in the overlay's own coordinates, so left and top are 0.
         */
        void setBounds(int left, int top, int right, int bottom);

        void render(Canvas canvas);

        boolean onTouchEvent(MotionEvent event);

        boolean isAnimating();
    }

    /**
     * List order is draw order: later renderers draw over earlier ones and are offered touches
     * first.
     */
    private final List<OverlayRenderer> renderers = new ArrayList<>();

    /**
     * Constructor.
     *
     * @param context The context.
     * @param attrs   The attributes from XML.
     */
    public RenderOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a renderer on top of the ones already added. A renderer added after layout gets the
     * current bounds at once.
     */
    public void addRenderer(OverlayRenderer renderer) {
        renderers.add(renderer);
        renderer.setOverlay(this);
        // Before the first layout the size is 0x0, and onLayout sets the bounds later.
        if (getWidth() > 0 || getHeight() > 0) {
            renderer.setBounds(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Redraws the renderers.
     */
    public void update() {
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (OverlayRenderer renderer : renderers) {
            // Sizes, not positions: a layout at 0, 100, 1080, 2000 gives bounds (0, 0, 1080,
            // 1900).
            renderer.setBounds(0, 0, right - left, bottom - top);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the renderers paint over them.
        super.dispatchDraw(canvas);
        boolean animating = false;
        for (OverlayRenderer renderer : renderers) {
            renderer.render(canvas);
            animating |= renderer.isAnimating();
        }
        // An animation a renderer started on this view drives its drawing, so frames keep coming
        // until it ends.
        Animation animation = getAnimation();
        if (animating || (animation != null && !animation.hasEnded())) {
            invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The topmost renderer is asked first. A touch nobody takes passes to the views below.
        for (int i = renderers.size() - 1; i >= 0; i--) {
            if (renderers.get(i).onTouchEvent(event)) {
                return true;
            }
        }
        return false;
    }
}
