// Stand-in for the RTC SDK (see README): written from what RTCSDKManager calls.
package im.zego.zegoexpress.entity;

import im.zego.zegoexpress.constants.ZegoAudioCodecID;

public class ZegoAudioConfig {
    public int bitrate;
    public ZegoAudioCodecID codecID;
}
