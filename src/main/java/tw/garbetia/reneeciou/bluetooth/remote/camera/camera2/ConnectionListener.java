package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

/**
 * Shows the focus state; every callback returns void, so implementers cannot refuse a
 * transition.
 */
public interface ConnectionListener
{
	void showFocusStart();
	void clearFocus();
	void showFocusFail(boolean autoHide);
    void showFocusSuccess(boolean autoHide);
}
