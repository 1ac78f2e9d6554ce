package im.zego.gochat.model;

import com.google.gson.annotations.SerializedName;

/**
 * Message notification sent to a user whom the host invites on stage
 */
public class NotifyInvitedInfo {
    @SerializedName("target_uid")
    private long targetUid;
    /**
     * Sent back to the server through responseInviteOnstage to answer this invitation.
     */
    @SerializedName("invite_token")
    private String inviteToken;

    public long getTargetUid() {
        return targetUid;
    }

    public String getInviteToken() {
        return inviteToken;
    }
}
