/*
 * Gets get_attendee_list's code and users, null when no data came back.
 */
package im.zego.gochat.protocol;

import im.zego.gochat.model.UserInfoData;

public interface IGetUserListCallback {
    void onGetUserList(int errorCode, UserInfoData data);
}
