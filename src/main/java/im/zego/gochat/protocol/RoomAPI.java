/*
 * Wraps the server's room calls, one method per path, each posting through APIBase and passing its
 * code, and decoded data where there is any, to the given callback on the main thread. Calls with
 * nothing to return decode into NoInfo and report only the code.
 */
package im.zego.gochat.protocol;

import im.zego.gochat.model.NoInfo;
import im.zego.gochat.model.RaiseHandUserInfoData;
import im.zego.gochat.model.RoomInfo;
import im.zego.gochat.model.RoomListInfo;
import im.zego.gochat.model.UserInfoData;

public class RoomAPI {

    /**
     * The callback gets the new room's RoomInfo, or null with code -2 when the server is
     * unreachable.
     */
    public static void createRoom(long uid, String subject, ICreateRoomCallback callback) {
        APIBase.post("create_room", APIBase.params("uid", uid, "subject", subject),
                RoomInfo.class, callback::onCreateRoom);
    }

    /**
     * Gives one page of rooms; the callback's RoomListInfo is null on a network failure.
     */
    public static void getRoomList(long uid, int count, long beginTimestamp, IGetRoomListCallback callback) {
        APIBase.post("get_room_list", APIBase.params("uid", uid, "count", count, "begin_timestamp", beginTimestamp),
                RoomListInfo.class, callback::onGetRoomList);
    }

    public static void loginRoom(long uid, String roomID, ILoginRoomCallback callback) {
        APIBase.post("login_room", APIBase.params("uid", uid, "room_id", roomID),
                RoomInfo.class, callback::onLoginRoom);
    }

    /**
     * The callback may be null.
     */
    public static void quitRoom(long uid, ICommonResponseCallback callback) {
        APIBase.post("quit_room", APIBase.params("uid", uid), NoInfo.class, (code, data) -> {
            if (callback != null) {
                callback.onResponse(code);
            }
        });
    }

    public static void getUserList(long uid, int page, int count, IGetUserListCallback callback) {
        APIBase.post("get_attendee_list", APIBase.params("uid", uid, "page", page, "count", count),
                UserInfoData.class, callback::onGetUserList);
    }

    public static void getRaiseHandList(long uid, int page, int count, IGetRaiseHandUserListCallback callback) {
        APIBase.post("get_raise_hand_list", APIBase.params("uid", uid, "page", page, "count", count),
                RaiseHandUserInfoData.class, callback::onGetRaiseHandUserList);
    }

    public static void raiseHand(long uid, boolean raiseHand, ICommonResponseCallback callback) {
        // The flag goes out as a number: true is 2 and false is 1, as in setUserInfo's mic field.
        APIBase.post("raise_hand", APIBase.params("uid", uid, "raise_hand", raiseHand ? 2 : 1),
                NoInfo.class, (code, data) -> callback.onResponse(code));
    }

    public static void inviteOnstage(long uid, long targetUid, ICommonResponseCallback callback) {
        APIBase.post("invite", APIBase.params("uid", uid, "target_uid", targetUid),
                NoInfo.class, (code, data) -> callback.onResponse(code));
    }

    /**
     * type: 2 agree, 1 reject.
     */
    public static void responseInviteOnstage(long uid, String inviteToken, int type, ICommonResponseCallback callback) {
        // type goes out unchecked, so a value other than 1 or 2 reaches the server as it is.
        APIBase.post("respond_invite", APIBase.params("uid", uid, "invite_token", inviteToken, "type", type),
                NoInfo.class, (code, data) -> callback.onResponse(code));
    }

    public static void setUserInfo(long uid, long targetUid, boolean hasMic, int onstageState, int privilegeCommentText,
                                   ICommonResponseCallback callback) {
        // hasMic becomes 2 or 1 as in raiseHand; onstageState is sent under the name camera, and
        // privilegeCommentText as given. For example hasMic false, onstageState 2 and
        // privilegeCommentText 1 give mic 1, camera 2 and privilege_comment_text 1.
        APIBase.post("set_user_info", APIBase.params("uid", uid, "target_uid", targetUid, "mic", hasMic ? 2 : 1,
                "camera", onstageState, "privilege_comment_text", privilegeCommentText),
                NoInfo.class, (code, data) -> callback.onResponse(code));
    }

    public static void closeRoom(long uid, ICommonResponseCallback callback) {
        APIBase.post("close_room", APIBase.params("uid", uid),
                NoInfo.class, (code, data) -> callback.onResponse(code));
    }
}
