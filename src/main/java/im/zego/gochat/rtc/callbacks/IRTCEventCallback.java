/*
 * Listener contract for room-level RTC events: invitations and refusals, user list and user state
 * changes, room closure, reconnection after a drop, and volume updates, each delivered through its
 * own method.
 */
package im.zego.gochat.rtc.callbacks;

import im.zego.gochat.model.NotifyInvitedInfo;
import im.zego.gochat.model.NotifyRefuseInviteInfo;
import im.zego.gochat.model.NotifyUserListUpdateInfo;
import im.zego.gochat.model.NotifyUserStateUpdateInfo;

import java.util.HashMap;

public interface IRTCEventCallback {
    void onInvitedNotify(NotifyInvitedInfo info);

    void onRefusedInviteNotify(NotifyRefuseInviteInfo info);

    void onUserListUpdateNotify(NotifyUserListUpdateInfo info);

    void onUserStateUpdateNotify(NotifyUserStateUpdateInfo info);

    void onRoomCloseNotify();

    /**
     * Receives a whole map of volume levels, keyed by Long identifiers, in one call rather than
     * one call per entry.
     */
    void onUserVolumeUpdate(HashMap<Long, Float> volumeMap);

    void onRoomReconnected();
}
