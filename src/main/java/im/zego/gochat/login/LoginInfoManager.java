/*
 * Keeps the logged-in user's LoginInfo in SharedPreferences and runs a periodic heartbeat while
 * logged in. loginUser forwards to LoginAPI.login. On a success with no timer running, it sends
 * one heartbeat, and that reply sets the period of a Timer that keeps sending heartbeats.
 * logoutUser cancels that timer. The timer and task are state shared between these callbacks. The
 * static main-thread Handler, created together with the singleton, lets the timer task move each
 * heartbeat call onto the main thread.
 */
package im.zego.gochat.login;

import android.os.Handler;
import android.os.Looper;

import im.zego.gochat.model.HeartbeatRespInfo;
import im.zego.gochat.model.LoginInfo;
import im.zego.gochat.protocol.ICommonResponseCallback;
import im.zego.gochat.protocol.IHeartBeatCallback;
import im.zego.gochat.protocol.ILoginCallback;
import im.zego.gochat.protocol.LoginAPI;
import im.zego.gochat.utils.SharedPreferencesUtil;

import java.util.Timer;
import java.util.TimerTask;

public class LoginInfoManager {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile LoginInfoManager singleton = null;
    /**
     * Overwritten by the interval from the first heartbeat reply before the timer is scheduled.
     */
    private long heartInterval = 15; // second
    private static Handler sMainHandler;

    private static TimerTask sHeartBeatTimerTask;
    private Timer mHeartTimer;

    public static LoginInfoManager getInstance() {
        if (singleton == null) {
            synchronized (LoginInfoManager.class) {
                if (singleton == null) {
                    singleton = new LoginInfoManager();
                    // Set inside the same guarded block, so it exists whenever the singleton does;
                    // HeartBeatTimerTask relies on it.
                    sMainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return singleton;
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        SharedPreferencesUtil.cacheLoginInfo(loginInfo);
    }

    public LoginInfo getLoginInfo() {
        return SharedPreferencesUtil.getLoginInfo();
    }


    public boolean isLogin() {
        // A stored uid of 0 counts as logged out.
        return SharedPreferencesUtil.getLoginInfo().getUid() != 0;
    }

    public void clearLoginInfo() {
        SharedPreferencesUtil.clearLoginInfo();
    }

    public void loginUser(String nickName, String avatar, final ILoginCallback<LoginInfo> callback) {
        LoginAPI.login(nickName, avatar, new ILoginCallback<LoginInfo>() {
            @Override
            public void onLogin(int errorCode, LoginInfo loginInfo) {
                // The timer is created on a successful login while none is running; later logins
                // reuse the running heartbeat.
                if (errorCode == 0 && mHeartTimer == null) {
                    mHeartTimer = new Timer();

                    sHeartBeatTimerTask = new HeartBeatTimerTask();

                    LoginAPI.heartBeat(loginInfo.getUid(), new IHeartBeatCallback() {
                        @Override
                        public void onHeartBeat(int errorCode, HeartbeatRespInfo heartbeatRespInfo) {
                            if (mHeartTimer == null) {
                                // A logout before this answer has already dropped the timer.
                                return;
                            }
                            if (errorCode == 0) {
                                // The reply is in seconds and the timer takes milliseconds, so an
                                // interval of 15 gives a first run after 15000 ms and then one
                                // every 15000 ms.
                                heartInterval = heartbeatRespInfo.getInterval();

                                mHeartTimer.schedule(sHeartBeatTimerTask,
                                        heartInterval * 1000, heartInterval * 1000);
                            } else {
                                // A failed first heartbeat drops the timer, so the next successful
                                // login starts the heartbeat again.
                                mHeartTimer.cancel();
                                mHeartTimer = null;
                            }
                        }
                    });
                }

                // Called for every result, right after the heartbeat request is sent, so the
                // caller does not wait for the heartbeat reply.
                callback.onLogin(errorCode, loginInfo);
            }
        });
    }

    public void logoutUser(final ICommonResponseCallback callback) {
        LoginAPI.logout(getLoginInfo().getUid(), new ICommonResponseCallback() {
            @Override
            public void onResponse(int errorCode) {
                // The caller is notified before the heartbeat stops, whatever the logout error
                // code.
                callback.onResponse(errorCode);

                if (mHeartTimer != null) {
                    // Both the task and the timer are cancelled, and the field is cleared so the
                    // next successful login creates a new timer.
                    sHeartBeatTimerTask.cancel();
                    mHeartTimer.cancel();
                    mHeartTimer = null;
                }
            }
        });
    }

    static class HeartBeatTimerTask extends TimerTask {

        private HeartBeatTimerTask() {
        }

        @Override
        public void run() {
            // Posted to the main thread from the Timer's background thread. The uid is read from
            // the stored login info on each tick, and the reply is ignored.
            sMainHandler.post(() -> LoginAPI.heartBeat(LoginInfoManager.getInstance().getLoginInfo().getUid(),
                    new IHeartBeatCallback() {
                        @Override
                        public void onHeartBeat(int errorCode, HeartbeatRespInfo heartbeatRespInfo) {

                        }
                    }));
        }
    }
}
