/*
 * Gson target of the room-list answer: a list of rooms, each with its id, subject, creation time
 * and online and speaker counts, read only through getters.
 */
package im.zego.gochat.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of the room list, newest room first
 */
public class RoomListInfo {
    @SerializedName("room_list")
    private List<RoomListDTO> roomList;

    /**
     * Null when the answer carries no room_list field, since Gson then leaves the field unset.
     */
    public List<RoomListDTO> getRoomList() {
        return roomList;
    }

    /**
     * One room row; numbers missing from the answer come through as 0.
     */
    public static class RoomListDTO {
        @SerializedName("room_id")
        private String roomId;
        @SerializedName("subject")
        private String subject;
        @SerializedName("create_time")
        private long createTime;
        @SerializedName("online_count")
        private int onlineCount;
        @SerializedName("speak_count")
        private int speakCount;

        public String getRoomId() {
            return roomId;
        }

        public String getSubject() {
            return subject;
        }

        public long getCreateTime() {
            return createTime;
        }

        public int getOnlineCount() {
            return onlineCount;
        }

        public int getSpeakCount() {
            return speakCount;
        }
    }
}
