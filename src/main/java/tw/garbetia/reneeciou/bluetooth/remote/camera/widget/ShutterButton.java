package tw.garbetia.reneeciou.bluetooth.remote.camera.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The shutter. Pressing it reports focus, releasing it reports the click and then the end of the
 * press, like a half-pressed and then fully pressed camera key.
 */
public class ShutterButton extends RotatableImageView {

    private ShutterListener listener;

    /**
     * Constructor.
     *
     * @param context The context.
     * @param attrs   The attributes from XML.
     */
    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An image view takes no touches unless it is clickable.
        setClickable(true);
    }

    /**
     * @param listener Receives the press, the release and the click; null stops the reports.
     */
    public void setOnShutterButtonListener(ShutterListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPressed(boolean pressed) {
        // Only a change of the pressed state is reported.
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed && listener != null) {
            listener.onShutterButtonFocus(pressed);
        }
    }

    @Override
    public boolean performClick() {
        boolean result = super.performClick();
        if (listener != null) {
            listener.onShutterButtonClick();
        }
        return result;
    }

    /**
     * ShutterListener interface, implement to receive the shutter's press and click.
     */
    public interface ShutterListener {

        /**
         * Called when the shutter is released over the button.
         */
        void onShutterButtonClick();

        /**
         * Called when the shutter is pressed (true) and when the press ends (false).
         */
        void onShutterButtonFocus(boolean pressed);
    }
}
