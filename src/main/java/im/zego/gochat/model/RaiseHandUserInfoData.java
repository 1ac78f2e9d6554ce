/*
 * Gson model of a room's raised-hand list with its sequence number; the setters let code outside
 * Gson fill in or replace the values.
 */
package im.zego.gochat.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The raised-hand user list of a room
 */
public class RaiseHandUserInfoData {
    @SerializedName("raise_hand_seq")
    private int raiseHandSeq;
    @SerializedName("room_id")
    private String roomId;
    /**
     * Entries are UserInfo records, so each one's raise-hand and mic codes are read through
     * UserInfo's boolean checks; if the key is absent from the JSON, the list stays null.
     */
    @SerializedName("raise_hand_list")
    private List<UserInfo> raiseHandList;

    public int getRaiseHandSeq() {
        return raiseHandSeq;
    }

    public void setRaiseHandSeq(int raiseHandSeq) {
        this.raiseHandSeq = raiseHandSeq;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public List<UserInfo> getRaiseHandList() {
        return raiseHandList;
    }

    public void setRaiseHandList(List<UserInfo> raiseHandList) {
        this.raiseHandList = raiseHandList;
    }
}
