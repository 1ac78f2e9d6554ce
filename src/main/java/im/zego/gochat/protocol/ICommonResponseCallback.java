/*
 * Gets a call's code alone, on the main thread; -2 means unreachable.
 */
package im.zego.gochat.protocol;

public interface ICommonResponseCallback {
    void onResponse(int errorCode);
}
