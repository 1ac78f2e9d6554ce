/*
 * Gets get_raise_hand_list's code and page, null when no data came back.
 */
package im.zego.gochat.protocol;

import im.zego.gochat.model.RaiseHandUserInfoData;

public interface IGetRaiseHandUserListCallback {
    void onGetRaiseHandUserList(int errorCode, RaiseHandUserInfoData data);
}
