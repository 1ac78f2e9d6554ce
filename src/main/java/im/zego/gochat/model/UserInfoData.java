/*
 * Gson model of a room's attendee list together with its two sequence numbers; the getters and
 * setters are plain field access with no checks.
 */
package im.zego.gochat.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user information list in the room
 */
public class UserInfoData {
    @SerializedName("gb_personal_state_seq")
    private int gbPersonalStateSeq;
    @SerializedName("attendee_list_seq")
    private int attendeeListSeq;
    @SerializedName("room_id")
    private String roomId;
    /**
     * Entries are UserInfo records, whose equality by uid alone means a list lookup matches a user
     * regardless of their other fields; the list is null when the key is missing.
     */
    @SerializedName("attendee_list")
    private List<UserInfo> attendeeList;

    public int getAttendeeListSeq() {
        return attendeeListSeq;
    }

    public void setAttendeeListSeq(int attendeeListSeq) {
        this.attendeeListSeq = attendeeListSeq;
    }

    public int getGbPersonalStateSeq() {
        return gbPersonalStateSeq;
    }

    public void setGbPersonalStateSeq(int gbPersonalStateSeq) {
        this.gbPersonalStateSeq = gbPersonalStateSeq;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public List<UserInfo> getAttendeeList() {
        return attendeeList;
    }

    public void setAttendeeList(List<UserInfo> attendeeList) {
        this.attendeeList = attendeeList;
    }
}
