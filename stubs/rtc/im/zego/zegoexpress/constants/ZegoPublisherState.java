// Stand-in for the RTC SDK (see README): written from what RTCSDKManager calls.
package im.zego.zegoexpress.constants;

/**
 * Unlike the SDK, this stub lacks PUBLISH_REQUESTING.
 */
public enum ZegoPublisherState {
    NO_PUBLISH,
    PUBLISHING
}
