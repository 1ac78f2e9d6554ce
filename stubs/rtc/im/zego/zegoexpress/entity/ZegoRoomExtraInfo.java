// Stand-in for the RTC SDK (see README): written from what RTCSDKManager calls.
package im.zego.zegoexpress.entity;

public class ZegoRoomExtraInfo {
    public String key;
    public String value;
}
