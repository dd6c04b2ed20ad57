/*
 * Public mutable fields with no methods or checks, so every writer and reader must agree on their
 * use.
 */
package tw.garbetia.reneeciou.bluetooth.remote.camera.camera2;

/**
 * One encoded preview frame queued for streaming to the remote shutter.
 */
public class Frame {
    public byte[] data;
    public int length;
    public boolean ready;
    public boolean failed;
    public long encodeTimeMs;
    public long sentTime;
}
