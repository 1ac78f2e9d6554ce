/*
 * Plain holder of the user's login, filled by Gson from the login answer and stored by the app;
 * the annotations give the server's JSON names.
 */
package im.zego.gochat.model;

import com.google.gson.annotations.SerializedName;

/**
 * The logged-in user; a uid of 0 means nobody is logged in.
 */
public class LoginInfo {
    /**
     * Gson leaves it 0 when the answer has no uid.
     */
    @SerializedName("uid")
    private long uid;
    @SerializedName("nick_name")
    private String nickName;
    @SerializedName("avatar")
    private String avatar;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
