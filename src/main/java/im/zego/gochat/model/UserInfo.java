/*
 * User record shared by the room lists and notifications. It is filled by Gson or built through
 * chained setters that each return this. Mic and raise-hand states are stored as the server's
 * codes but read and written as booleans. Equality uses only the uid, so update can refresh an
 * entry held in a list or set without changing its identity.
 */
package im.zego.gochat.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class UserInfo {

    @SerializedName("room_id")
    private String roomId; // user room ID
    @SerializedName("uid")
    private long uid; // user ID
    @SerializedName("nick_name")
    private String nickName; // user nickname
    @SerializedName("avatar")
    private String avatar; // user avatar URL
    @SerializedName("role") // 1:Audience  2:Stage Guest 3:Host
    private int role;
    @SerializedName("login_timestamp")
    private long loginTimeStamp;
    @SerializedName("mic") // 1:Mic off  2:Mic on
    private int mic;
    @SerializedName("raise_hand") // 1:LowerHand 2:Raised hand
    private int raiseHand;
    @SerializedName("onstage_state") // 2: Confirm stage
    private int onstageState;
    @SerializedName("onstage_timestamp")
    private long onstageTimestamp;

    public UserInfo setRoomID(String roomID) {
        this.roomId = roomID;
        return this;
    }

    /**
     * Reads the same field that setUid writes.
     */
    public long getUserID() {
        return uid;
    }

    public UserInfo setUid(long uid) {
        this.uid = uid;
        return this;
    }

    public String getNickName() {
        return nickName;
    }

    public UserInfo setNickName(String nickName) {
        this.nickName = nickName;
        return this;
    }

    public String getAvatar() {
        return avatar;
    }

    public UserInfo setAvatar(String avatar) {
        this.avatar = avatar;
        return this;
    }

    public int getRole() {
        return role;
    }

    public UserInfo setRole(int role) {
        this.role = role;
        return this;
    }

    public long getLoginTimeStamp() {
        return loginTimeStamp;
    }

    public UserInfo setLoginTimeStamp(long loginTimeStamp) {
        this.loginTimeStamp = loginTimeStamp;
        return this;
    }

    public boolean isMicOpen() {
        return mic == 2;
    }

    /**
     * Encodes true as 2 and false as 1, the codes that isMicOpen and the JSON use; a record whose
     * mic is still 0 reads as closed.
     */
    public UserInfo setMicOpen(boolean isOpen) {
        this.mic = isOpen ? 2 : 1;
        return this;
    }

    public boolean isRaisedHand() {
        return raiseHand == 2;
    }

    /**
     * Uses the same 2/1 encoding as the mic, which isRaisedHand checks.
     */
    public UserInfo setRaiseHandStatus(boolean isRaised) {
        this.raiseHand = isRaised ? 2 : 1;
        return this;
    }

    public int getOnstageState() {
        return onstageState;
    }

    public UserInfo setOnstageState(int onstageState) {
        this.onstageState = onstageState;
        return this;
    }

    public long getOnstageTimestamp() {
        return onstageTimestamp;
    }

    public UserInfo setOnstageTimestamp(long onstageTimestamp) {
        this.onstageTimestamp = onstageTimestamp;
        return this;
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

    public boolean isOnstage() {
        return onstageState == 2;
    }

    /**
     * Copies every field except uid and roomId, so the record keeps its identity for equals and
     * hashCode and stays in its room; other must not be null.
     */
    public void update(UserInfo other) {
        this.nickName = other.nickName;
        this.avatar = other.avatar;
        this.role = other.role;
        this.loginTimeStamp = other.loginTimeStamp;
        this.mic = other.mic;
        this.raiseHand = other.raiseHand;
        this.onstageState = other.onstageState;
        this.onstageTimestamp = other.onstageTimestamp;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        UserInfo userInfo = (UserInfo) object;
        // Two records with the same uid are equal even when nickname, role or mic differ, which
        // lets a list find the entry to update from a fresh copy.
        return uid == userInfo.uid;
    }

    @Override
    public int hashCode() {
        // Hashes only uid so it stays consistent with equals.
        return Objects.hash(uid);
    }
}
