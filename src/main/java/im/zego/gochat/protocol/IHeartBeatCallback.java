/*
 * Gets heartbeat's code and reply, null when no data came back.
 */
package im.zego.gochat.protocol;

import im.zego.gochat.model.HeartbeatRespInfo;

public interface IHeartBeatCallback {
    void onHeartBeat(int errorCode, HeartbeatRespInfo info);
}
