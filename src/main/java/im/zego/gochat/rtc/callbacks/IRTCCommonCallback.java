/*
 * Callback contract that reports the result of an RTC operation as one integer error code.
 */
package im.zego.gochat.rtc.callbacks;

public interface IRTCCommonCallback {
    void onRTCCallback(int errorCode);
}
