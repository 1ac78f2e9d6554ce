package im.zego.gochat.model;

import com.google.gson.annotations.SerializedName;

/**
 * Message notification sent to the inviter when the invited user refuses
 */
public class NotifyRefuseInviteInfo {
    /**
     * There are no setters, so only Gson fills these fields.
     */
    @SerializedName("target_uid")
    private long targetUid; // the inviter
    @SerializedName("nick_name")
    private String nickName; // who refused

    public long getTargetUid() {
        return targetUid;
    }

    public String getNickName() {
        return nickName;
    }
}
