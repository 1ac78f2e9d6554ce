/*
 * Gets login_room's code and room, null when no data came back.
 */
package im.zego.gochat.protocol;

import im.zego.gochat.model.RoomInfo;

public interface ILoginRoomCallback {
    void onLoginRoom(int errorCode, RoomInfo roomInfo);
}
