/*
 * Gson model of a user-state notification with operator details, a sequence number, a timestamp
 * and the affected users. Each UserStateInfo keeps its fields private and exposes a few getters
 * and role checks. Its toUserInfo carries every field into a UserInfo and turns the mic and
 * raise-hand codes into booleans.
 */
package im.zego.gochat.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Message notification sent by the server when the user's state changes
 */
public class NotifyUserStateUpdateInfo {
    @SerializedName("type")
    public int type;
    @SerializedName("operator_name")
    public String operatorName; // The nickname of the operator
    @SerializedName("operator_uid")
    public long operatorUid; // Operator User ID
    @SerializedName("gb_personal_state_seq")
    public int globalPersonalStateSeq;
    @SerializedName("timestamp")
    public long timestamp;
    @SerializedName("users")
    public ArrayList<UserStateInfo> users;

    /**
     * Fields are private and have no setters, so only Gson fills them and other code can only read
     * them.
     */
    public static class UserStateInfo {
        @SerializedName("room_id")
        private String roomID; // User room ID
        @SerializedName("uid")
        private long uid; // User ID
        @SerializedName("nick_name")
        private String nickName; // User nickname
        @SerializedName("avatar")
        private String avatar; // User avatar URL
        @SerializedName("role") // 1:Audience  2:Stage Guest 3:Host
        private int role;
        @SerializedName("mic") // 1:Mic off 2:Mic on
        private int mic;
        @SerializedName("raise_hand") // 1: LowerHand 2: Raised hand
        private int raiseHand;
        @SerializedName("login_timestamp")
        private long loginTimestamp;
        @SerializedName("onstage_state") // 2: Confirm stage
        private int onstageState;
        @SerializedName("onstage_timestamp")
        private long onstageTimestamp;

        public long getUserID() {
            return uid;
        }

        public String getNickName() {
            return nickName;
        }

        public int getRole() {
            return role;
        }

        public boolean isHost() {
            return role == 3;
        }

        public boolean isStageGuest() {
            return role == 2;
        }

        public boolean isAudience() {
            return role == 1;
        }

        public boolean isRaisedHand() {
            // Only 2 counts as raised; both 1 and the default 0 read as lowered.
            return raiseHand == 2;
        }

        public UserInfo toUserInfo() {
            UserInfo userInfo = new UserInfo();
            // Unlike the list notification's conversion, this one also copies the room ID and
            // raise-hand state. Mic 2 maps to open and raise hand 2 to raised; any other value
            // maps to false.
            userInfo.setRoomID(roomID)
                    .setUid(uid)
                    .setNickName(nickName)
                    .setAvatar(avatar)
                    .setRole(role)
                    .setLoginTimeStamp(loginTimestamp)
                    .setMicOpen(mic == 2)
                    .setRaiseHandStatus(raiseHand == 2)
                    .setOnstageState(onstageState)
                    .setOnstageTimestamp(onstageTimestamp);
            return userInfo;
        }
    }
}
