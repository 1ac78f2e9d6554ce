/*
 * Heartbeat reply filled by Gson; only the interval in seconds is read, and LoginInfoManager uses
 * it to set the heartbeat period.
 */
package im.zego.gochat.model;

import com.google.gson.annotations.SerializedName;

public class HeartbeatRespInfo {
    @SerializedName("attendee_list_seq")
    private int attendeeListSeq;
    @SerializedName("gb_personal_state_seq")
    private int gbPersonalStateSeq;
    @SerializedName("interval") // second
    private int interval;

    public int getInterval() {
        return interval;
    }
}
