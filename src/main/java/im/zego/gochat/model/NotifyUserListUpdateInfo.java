/*
 * Gson model of a user-list change notification, holding a list of per-user entries and an online
 * count. Each entry decodes its role, mic and on-stage codes through boolean checks and can be
 * converted to the shared UserInfo type.
 */
package im.zego.gochat.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Message notification sent by the server when a user online list changes
 */
public class NotifyUserListUpdateInfo {
    @SerializedName("users")
    public ArrayList<UserUpdateInfo> users;
    @SerializedName("online_num")
    public int onlineNum;

    /**
     * One user's entry. Fields missing from the JSON keep Gson's defaults of 0 or null, so every
     * role check reads false for a role of 0.
     */
    public static class UserUpdateInfo {
        @SerializedName("room_id")
        public String roomId; // user room ID
        @SerializedName("uid")
        public long uid; // user ID
        @SerializedName("nick_name")
        public String nickName; // user nickname
        @SerializedName("avatar")
        public String avatar; // user avatar URL
        @SerializedName("delta")
        public int delta;
        @SerializedName("type")
        public int type;
        @SerializedName("role") // 1:Audience  2:Stage Guest 3:Host
        public int role;
        @SerializedName("login_timestamp")
        public long loginTimeStamp;
        @SerializedName("mic") // 1:Mic off 2:Mic on
        public int mic;
        @SerializedName("onstage_state") // 2: Confirm stage
        public int onstageState;
        @SerializedName("onstage_timestamp")
        public long onstageTimeStamp;

        public boolean isHost() {
            return role == 3;
        }

        public boolean isStageGuest() {
            return role == 2;
        }

        public boolean isAudience() {
            return role == 1;
        }

        public boolean isOnstage() {
            // Any value other than 2, including the default 0, reads as not on stage.
            return onstageState == 2;
        }

        /**
         * Convert to UserInfo format
         *
         * @param updateInfo
         * @return
         */
        public UserInfo toUserInfo(UserUpdateInfo updateInfo) {
            // Reads its fields from the argument, not from this entry. A mic of 2 becomes open and
            // any other value closed. Delta, type and roomId are not copied, and the raise-hand
            // state stays at UserInfo's default, which reads as not raised.
            UserInfo userInfo = new UserInfo()
                    .setAvatar(updateInfo.avatar)
                    .setMicOpen(updateInfo.mic == 2)
                    .setLoginTimeStamp(updateInfo.loginTimeStamp)
                    .setNickName(updateInfo.nickName)
                    .setOnstageState(updateInfo.onstageState)
                    .setOnstageTimestamp(updateInfo.onstageTimeStamp)
                    .setUid(updateInfo.uid)
                    .setRole(updateInfo.role);
            return userInfo;
        }
    }
}
