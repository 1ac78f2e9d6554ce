// Stand-in for the RTC SDK (see README): written from what RTCSDKManager calls.
package im.zego.zegoexpress.entity;

public class ZegoEngineConfig {
    public LogConfig logConfig = new LogConfig();

    public static class LogConfig {
        public String logPath;
    }
}
