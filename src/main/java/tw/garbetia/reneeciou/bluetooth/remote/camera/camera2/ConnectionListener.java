package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

/**
 * Listener for connection state; every callback returns void, so implementers cannot refuse a
 * transition.
 */
public interface ConnectionListener
{
	void onConnected();
	void onClosed();
	void onEnabled(boolean success);
    void onPaused(boolean isWaiting);
}
