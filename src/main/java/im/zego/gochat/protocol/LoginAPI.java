/*
 * Sends the user-session calls through APIBase; answers come back on the main thread, with code -2
 * when the server gives no readable answer.
 */
package im.zego.gochat.protocol;

import im.zego.gochat.model.HeartbeatRespInfo;
import im.zego.gochat.model.LoginInfo;
import im.zego.gochat.model.NoInfo;

public class LoginAPI {

    public static void login(String nickName, String avatar, ILoginCallback<LoginInfo> callback) {
        APIBase.post("login", APIBase.params("nick_name", nickName, "avatar", avatar),
                LoginInfo.class, callback::onLogin);
    }

    /**
     * The callback must not be null; only the code reaches it.
     */
    public static void logout(long uid, ICommonResponseCallback callback) {
        APIBase.post("logout", APIBase.params("uid", uid),
                NoInfo.class, (code, data) -> callback.onResponse(code));
    }

    public static void heartBeat(long uid, IHeartBeatCallback callback) {
        APIBase.post("heartbeat", APIBase.params("uid", uid),
                HeartbeatRespInfo.class, callback::onHeartBeat);
    }
}
