/*
 * Room summary filled by Gson from the JSON keys. It has no setters, so other code can only read
 * it.
 */
package im.zego.gochat.model;

import com.google.gson.annotations.SerializedName;

/**
 * Information of a room
 */
public class RoomInfo {
    @SerializedName("room_id")
    private String mRoomID;
    @SerializedName("creator_id")
    private long mCreatorID;
    @SerializedName("creator_name")
    private String mCreatorName;
    @SerializedName("subject")
    private String mSubject;
    @SerializedName("create_time")
    private long mCreateTime;
    /**
     * If absent from the JSON, the counts and the creator ID stay 0 and the strings stay null.
     */
    @SerializedName("online_count")
    private int mOnlineCount;
    @SerializedName("speak_count")
    private int mSpeakCount;

    public String getRoomID() {
        return mRoomID;
    }

    public String getSubject() {
        return mSubject;
    }

    public long getCreateTime() {
        return mCreateTime;
    }

    public String getCreatorName() {
        return mCreatorName;
    }

    public long getCreatorID() {
        return mCreatorID;
    }

    public int getOnlineCount() {
        return mOnlineCount;
    }

    public int getSpeakCount() {
        return mSpeakCount;
    }
}
