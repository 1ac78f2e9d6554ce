/*
 * Gets create_room's code and room, null when no data came back.
 */
package im.zego.gochat.protocol;

import im.zego.gochat.model.RoomInfo;

public interface ICreateRoomCallback {
    void onCreateRoom(int errorCode, RoomInfo roomInfo);
}
