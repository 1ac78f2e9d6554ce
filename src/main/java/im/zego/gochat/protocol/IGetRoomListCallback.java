/*
 * Gets get_room_list's code and rooms, null when no data came back.
 */
package im.zego.gochat.protocol;

import im.zego.gochat.model.RoomListInfo;

public interface IGetRoomListCallback {
    void onGetRoomList(int errorCode, RoomListInfo roomListInfo);
}
