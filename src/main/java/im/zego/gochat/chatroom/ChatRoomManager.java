/*
 * Holds the state of the one chat room the user is in, and drives its server and RTC calls.
 * loginRoom asks the server to join. On success, setRoomInfo stores the room, registers
 * mRTCEventCallback with RTCSDKManager and logs into the RTC room before the room screen opens.
 * logoutRoom undoes all of this and clears every cached list. The user map and the user's own
 * record come from paged fetches, while raise-hand notifications keep mRaiseMap and its counter
 * current and report count changes to one listener. The other methods wrap single RoomAPI requests
 * and turn the response code into onSuccess for 0 or onFailed with the code.
 */
package im.zego.gochat.chatroom;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import im.zego.gochat.GochatApplication;
import im.zego.gochat.R;
import im.zego.gochat.login.LoginInfoManager;
import im.zego.gochat.model.LoginInfo;
import im.zego.gochat.model.NotifyInvitedInfo;
import im.zego.gochat.model.NotifyRefuseInviteInfo;
import im.zego.gochat.model.NotifyUserListUpdateInfo;
import im.zego.gochat.model.NotifyUserStateUpdateInfo;
import im.zego.gochat.model.RaiseHandUserInfoData;
import im.zego.gochat.model.RoomInfo;
import im.zego.gochat.model.UserInfo;
import im.zego.gochat.model.UserInfoData;
import im.zego.gochat.protocol.ICommonResponseCallback;
import im.zego.gochat.protocol.IGetRaiseHandUserListCallback;
import im.zego.gochat.protocol.IGetUserListCallback;
import im.zego.gochat.protocol.ILoginRoomCallback;
import im.zego.gochat.protocol.RoomAPI;
import im.zego.gochat.rtc.RTCSDKManager;
import im.zego.gochat.rtc.callbacks.IRTCCommonCallback;
import im.zego.gochat.rtc.callbacks.IRTCEventCallback;
import im.zego.gochat.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatRoomManager {

    private final static String TAG = "ChatRoomManager";

    /**
     * Bound to the main looper, so later user-list pages are requested from the main thread once
     * their delay passes.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * built instance.
     */
    private static volatile ChatRoomManager singleton = null;

    private ChatRoomManager() {
    }

    /**
     * 返回单例.
     */
    public static ChatRoomManager getInstance() {
        // The outer check skips locking once the instance exists. The inner check, made under the
        // lock, stops two threads that both saw null from creating two instances.
        if (singleton == null) {
            synchronized (ChatRoomManager.class) {
                if (singleton == null) {
                    singleton = new ChatRoomManager();
                }
            }

        }
        return singleton;
    }

    /**
     * Set by setRoomInfo after a successful join and set back to null by logoutRoom;
     * getLoopUserList stops paging while it is null.
     */
    private RoomInfo mRoomInfo;

    public RoomInfo getRoomInfo() {
        return mRoomInfo;
    }

    /**
     * 房间内的用户列表
     */
    protected HashMap<Long, UserInfo> mUserModelMap = new HashMap<>();

    /**
     * Returns the live map itself, keyed by user ID, so callers see later page loads and the
     * clears done by getUserList and logoutRoom.
     */
    public HashMap<Long, UserInfo> getUserModelMap() {
        return mUserModelMap;
    }


    //自己的userinfo
    UserInfo myUserInfo;


    /**
     * Filled from the user map when paging ends and replaced by state notifications about this
     * user. It is null before that, after logoutRoom, or when the loaded pages lacked this user.
     */
    public UserInfo getMyUserInfo() {
        return myUserInfo;
    }

    //举手列表
    private final List<UserInfo> raiseHandList=new ArrayList<>();

    /**
     * Holds the last result of getRaiseHandList, which is separate from the mRaiseMap kept by
     * notifications; callers get the live list.
     */
    public List<UserInfo> getRaiseHandList() {
        return raiseHandList;
    }

    //登录房间
    public void loginRoom(Context context, long uid, String roomID) {
        // Only code 0 stores the room and opens the chat room screen. 80003 shows its own
        // join-fail toast, 80012 also restarts login, -2 shows the network toast, and every other
        // code shows the common join-fail toast.
        RoomAPI.loginRoom(uid, roomID, new ILoginRoomCallback() {
            @Override
            public void onLoginRoom(int errorcode, RoomInfo roomInfo) {
                if (errorcode == 0) {
                    setRoomInfo(roomInfo);
                    Intent intent = new Intent(context, ChatRoomActivity.class);
                    context.startActivity(intent);

                } else if (errorcode == 80003) {
                    //加入房间失败
                    ToastUtil.showWarnToast(R.string.room_list_join_fail);

                } else if (errorcode == 80004) {
                    //加入房间失败
                    ToastUtil.showWarnToast(R.string.room_list_join_fail_common);
                } else if (errorcode == 80012) {
                    //加入房间失败，重新登录
                    ToastUtil.showWarnToast(R.string.room_list_join_fail_common);
                    GochatApplication.restartLogin();
                } else if (errorcode == -2) {
                    ToastUtil.showWarnToast(R.string.fail_network);
                } else {
                    ToastUtil.showWarnToast(R.string.room_list_join_fail_common);
                }
            }
        });

    }

    //当前房间的room信息
    public void setRoomInfo(RoomInfo roomInfo) {
        this.mRoomInfo = roomInfo;
        // mRTCEventCallback is added here and removed in logoutRoom, and between the two calls it
        // updates raise-hand and stream state.
        RTCSDKManager.getInstance().addFirstListener(mRTCEventCallback);
        // Entering a room also enters its RTC room as the logged-in user.
        LoginInfo loginInfo = LoginInfoManager.getInstance().getLoginInfo();
        // Needs a stored login: the RTC user ID and name come from it, not from the uid passed to
        // loginRoom.
        RTCSDKManager.getInstance().setUserID(loginInfo.getUid(), loginInfo.getNickName());
        // The RTC login result is only logged, so a failed RTC login does not undo the stored room
        // or the opened screen.
        RTCSDKManager.getInstance().loginRoom(roomInfo.getRoomID(), errorCode -> Log.d(TAG, "rtc loginRoom errorCode:" + errorCode));

    }

    //退出房间
    public void logoutRoom() {

        // Publishing is stopped, with no callback, before the RTC room is left and the listener
        // removed.
        RTCSDKManager.getInstance().stopPublishAudio(null);

        RTCSDKManager.getInstance().logoutRoom();
        RTCSDKManager.getInstance().removeListener(mRTCEventCallback);

        // The server quit is sent only when paging found this user's record; with myUserInfo null
        // it is skipped.
        if (myUserInfo != null) {
            RoomAPI.quitRoom(myUserInfo.getUserID(), null);
        }

        // Every room cache is emptied so the next join starts from nothing.
        this.mUserModelMap.clear();
        this.mRoomInfo=null;
        myUserInfo = null;
        raiseHandList.clear();
        mRaiseMap.clear();
        // The counter drops to 0 here without calling the count listener.
        raiseHandNum = 0;

    }

    //分页获取用户列表
    int page = 1;
    /**
     * Shared paging state: page is the next page to fetch, and hasMoreUser turns false when a
     * short page or an error ends the loop. Each getUserList call resets both.
     */
    boolean hasMoreUser = true;

    /**
     * This restarts paging from page 1 and empties the map first. The callback fires once, when
     * the paging ends: success after the last page, or failure with the failed page's code.
     */
    public void getUserList(long uid, IExecuteCallback callback) {
        // Resetting before the first request makes every call restart from page 1 with an empty
        // map.
        hasMoreUser = true;
        page = 1;
        mUserModelMap.clear();
        RoomAPI.getUserList(uid, page, COUNT_SIZE, new IGetUserListCallback() {
            @Override
            public void onGetUserList(int errorCode, UserInfoData data) {

                if (errorCode == 0 && data != null) {
                    List<UserInfo> infos = data.getAttendeeList();

                    if (infos != null) {
                        for (UserInfo user : infos) {
                            mUserModelMap.put(user.getUserID(), user);
                        }
                    }


                    // A page shorter than COUNT_SIZE, or a missing list, counts as the last one.
                    // With 1200 users, pages 1 and 2 return 500 each and page 3 returns 200, so
                    // success comes after page 3. A full page moves on to the next.
                    if (infos == null || infos.size() != COUNT_SIZE) {
                        hasMoreUser = false;
                        // This user's own record is looked up only once all pages are loaded, so
                        // it is null if no page held uid.
                        myUserInfo = mUserModelMap.get(uid);

                        callback.onSuccess();
                    } else {
                        page++;
                        getLoopUserList(uid, callback);
                    }

                } else {
                    hasMoreUser = false;
                    callback.onFailed(errorCode);
                }

            }
        });
    }

    /**
     * Page size for every user-list request. A page of exactly this size means more may follow, so
     * 1000 users need a third, empty page to finish.
     */
    private static final int COUNT_SIZE = 500;

    final void getLoopUserList(long uid, IExecuteCallback callback) {

        // Stops after page 10, so at most 5000 users load. This guard and the next two return
        // without calling the callback.
        if (page > 10) {
            return;
        }
        // Paging ends once logoutRoom has cleared the room.
        if (mRoomInfo == null) {
            return;
        }
        if (!hasMoreUser) {
            return;
        }
        // Each later page waits one second on the main thread, and page is read when the request
        // runs, not when it is posted.
        handler.postDelayed(() -> RoomAPI.getUserList(uid, page, COUNT_SIZE, new IGetUserListCallback() {
            @Override
            public void onGetUserList(int errorCode, UserInfoData data) {
                if (errorCode == 0 && data != null) {
                    List<UserInfo> infos = data.getAttendeeList();

                    if (infos != null) {
                        for (UserInfo user : infos) {
                            mUserModelMap.put(user.getUserID(), user);
                        }
                    }


                    if (infos == null || infos.size() != COUNT_SIZE) {
                        hasMoreUser = false;
                        myUserInfo = mUserModelMap.get(uid);
                        callback.onSuccess();
                    } else {
                        page++;
                        getLoopUserList(uid, callback);
                    }
                } else {

                    // A failed later page ends the paging. Users already loaded stay in the map.
                    hasMoreUser = false;
                    callback.onFailed(errorCode);

                }

            }
        }), 1000);
    }

    /**
     * On code 0 the cached list is replaced by the returned page, and null data leaves it empty.
     * On failure the old list stays as it was.
     */
    public void getRaiseHandList(long uid, int page, int pagesize, IExecuteCallback callback) {

        RoomAPI.getRaiseHandList(uid, page, pagesize, new IGetRaiseHandUserListCallback() {
            @Override
            public void onGetRaiseHandUserList(int respCode, RaiseHandUserInfoData data) {
                if (respCode == 0) {
                    raiseHandList.clear();
                    if(data!=null) {
                        raiseHandList.addAll(data.getRaiseHandList());
                    }
                    callback.onSuccess();
                } else {
                    callback.onFailed(respCode);
                }
            }
        });

    }

    public void closeRoom(long uid, IExecuteCallback callback) {

        RoomAPI.closeRoom(uid, new ICommonResponseCallback() {
            @Override
            public void onResponse(int respCode) {

                if (respCode == 0) {

                    callback.onSuccess();
                } else {
                    callback.onFailed(respCode);
                }
            }
        });

    }

    public void raiseHand(long uid, boolean raiseHand, IExecuteCallback callback) {

        RoomAPI.raiseHand(uid, raiseHand, new ICommonResponseCallback() {
            @Override
            public void onResponse(int respCode) {

                if (respCode == 0) {

                    callback.onSuccess();
                    // The success toast shows only when raising, after the caller's onSuccess;
                    // lowering a hand shows nothing.
                    if (raiseHand) {
                        ToastUtil.showNormalToast(R.string.raise_hand_tip_success);
                    }

                } else {
                    callback.onFailed(respCode);
                }

            }
        });

    }

    public void inviteOnstage(long uid, long invitedUid, IExecuteCallback callback) {
        RoomAPI.inviteOnstage(uid, invitedUid, new ICommonResponseCallback() {
            @Override
            public void onResponse(int respCode) {

                if (respCode == 0) {

                    callback.onSuccess();
                } else {
                    callback.onFailed(respCode);
                }

            }
        });
    }

    /**
     * type is the reply code sent to the server; the two wrappers below pass 2 to agree and 1 to
     * reject.
     */
    public void responseInviteOnstage(long uid, String invitationID, int type, IExecuteCallback callback) {
        RoomAPI.responseInviteOnstage(uid, invitationID, type, new ICommonResponseCallback() {
            @Override
            public void onResponse(int respCode) {

                if (respCode == 0) {
                    callback.onSuccess();
                } else {
                    callback.onFailed(respCode);
                }
            }
        });
    }


    public void responseAgreeInviteOnstage(long uid, String invitationID, IExecuteCallback callback) {
        responseInviteOnstage(uid, invitationID, 2, callback);
    }

    public void responseRejectInviteOnstage(long uid, String invitationID, IExecuteCallback callback) {
        responseInviteOnstage(uid, invitationID, 1, callback);
    }

    /**
     * Sends the target user's mic, stage and comment settings in one request; no cached user
     * record is changed here.
     */
    public void setUserInfo(long uid, long targetUid, boolean hasMic, int onstageState, int privilegeCommentText, IExecuteCallback callback) {

        RoomAPI.setUserInfo(uid, targetUid, hasMic, onstageState, privilegeCommentText, respCode -> {

            if (respCode == 0) {

                callback.onSuccess();
            } else {
                callback.onFailed(respCode);
            }
        });

    }


    /**
     * Only one listener is kept: a later call replaces it, and null stops count reports.
     */
    private IRaiseHandNumChangeNotify mIRaiseHandNumChangeNotify;

    public void setOnRaiseHandNumChangeNotify(IRaiseHandNumChangeNotify notify) {

        this.mIRaiseHandNumChangeNotify = notify;
    }


    /**
     * Room notifications update cached state and audio streams here; handlers left empty ignore
     * their events.
     */
    private IRTCEventCallback mRTCEventCallback = new IRTCEventCallback() {
        @Override
        public void onRoomReconnected() {

        }

        @Override
        public void onRoomCloseNotify() {

        }

        @Override
        public void onUserVolumeUpdate(HashMap<Long, Float> hashMap) {

        }

        @Override
        public void onUserListUpdateNotify(NotifyUserListUpdateInfo notifyUserListUpdateInfo) {
            List<NotifyUserListUpdateInfo.UserUpdateInfo> list = notifyUserListUpdateInfo.users;

            for (NotifyUserListUpdateInfo.UserUpdateInfo updateInfo : list) {
                // A delta of -1 drops that user from the raise-hand set; other deltas change
                // nothing here.
                if (updateInfo.delta == -1) {
                    removeRaiseHandUser(updateInfo.uid);
                }
            }
        }

        @Override
        public void onUserStateUpdateNotify(NotifyUserStateUpdateInfo notifyUserStateUpdateInfo) {
            //1: 举手状态变更
            if (notifyUserStateUpdateInfo.type == 1) {

                // Type 1: each user with a raised hand is added to the raise-hand set or refreshed
                // in it, and every other listed user is removed from it.
                for (NotifyUserStateUpdateInfo.UserStateInfo userInfo : notifyUserStateUpdateInfo.users) {

                    // myUserInfo is null while paging runs, or when paging missed our own user.
                    if (myUserInfo != null && userInfo.getUserID() == myUserInfo.getUserID()) {
                        myUserInfo = userInfo.toUserInfo();
                    }

                    if (userInfo.isRaisedHand()) {
                        addRaiseHandUser(userInfo.toUserInfo());
                    } else {
                        removeRaiseHandUser(userInfo.getUserID());
                    }
                }

            //2: 角色变更
            } else if (notifyUserStateUpdateInfo.type == 2) {

                for (NotifyUserStateUpdateInfo.UserStateInfo userStateInfo : notifyUserStateUpdateInfo.users) {

                    Log.d(TAG, String.format("user:%d nickName:%s newRole:%d", userStateInfo.getUserID(), userStateInfo.getNickName(), userStateInfo.getRole()));

                    // For this user, a host or stage-guest role starts audio publishing and any
                    // other role stops it. The new record then has its raise-hand flag cleared.
                    if (myUserInfo != null && userStateInfo.getUserID() == myUserInfo.getUserID()) {

                        //如果当前是上麦用户
                        if (userStateInfo.isHost() || userStateInfo.isStageGuest()) {

                            //开启推流
                            RTCSDKManager.getInstance().startPublishAudio(new IRTCCommonCallback() {
                                @Override
                                public void onRTCCallback(int errorcode) {

                                }
                            });
                        } else {
                            //停止推流
                            RTCSDKManager.getInstance().stopPublishAudio(null);
                        }
                        myUserInfo = userStateInfo.toUserInfo();
                        myUserInfo.setRaiseHandStatus(false);
                    } else {
                        //别人
                        if (userStateInfo.isHost()) {
                            //如果是主播，则继续拉流
                        } else if (userStateInfo.isStageGuest()) {
                            // A guest moved onstage leaves the raise-hand set. A host keeps
                            // playing, and any other role has its audio playback stopped.
                            removeRaiseHandUser(userStateInfo.getUserID());
                        } else {
                            //停止拉流
                            RTCSDKManager.getInstance().stopPlayingAudio(userStateInfo.getUserID());
                        }
                    }
                }

            //3: 麦克风状态变更
            } else if (notifyUserStateUpdateInfo.type == 3) {
                Log.d(TAG, "mic变更通知 count:%d" + notifyUserStateUpdateInfo.users.size());
                // Type 3: a mic change for this user starts or stops publishing. For others, an
                // open mic changes nothing here and a closed one stops playing their audio.
                for (NotifyUserStateUpdateInfo.UserStateInfo userStateInfo : notifyUserStateUpdateInfo.users) {

                    UserInfo userInfo = userStateInfo.toUserInfo();

                    Log.d(TAG, String.format("user:%d nickName:%s new micStatus:%s", userInfo.getUserID(), userInfo.getNickName(), userInfo.isMicOpen()));

                    if (myUserInfo != null && userInfo.getUserID() == myUserInfo.getUserID()) {

                        //如果麦克风开启
                        if (userInfo.isMicOpen()) {

                            //开启推流
                            RTCSDKManager.getInstance().startPublishAudio(new IRTCCommonCallback() {
                                @Override
                                public void onRTCCallback(int errorcode) {

                                }
                            });
                        } else {
                            //停止推流
                            RTCSDKManager.getInstance().stopPublishAudio(null);
                        }
                        // Unlike the role case, the new record is stored as received, raise-hand
                        // flag included.
                        myUserInfo = userInfo;
                    } else {
                        //别人
                        if (userInfo.isMicOpen()) {
                            //麦克风开启，则继续拉流
                        } else {
                            //停止拉流
                            RTCSDKManager.getInstance().stopPlayingAudio(userInfo.getUserID());
                        }
                    }

                }


            }

        }

        @Override
        public void onInvitedNotify(NotifyInvitedInfo notifyInvitedInfo) {

        }

        @Override
        public void onRefusedInviteNotify(NotifyRefuseInviteInfo notifyRefuseInviteInfo) {

        }
    };

    /**
     * Counts only new user IDs, so re-adding replaces the stored record without a report. Adding 7
     * gives 1, adding 7 again stays at 1, removing 7 gives 0, and removing 7 again does nothing.
     */
    public synchronized void addRaiseHandUser(UserInfo userInfo) {
        if(mRaiseMap.get(userInfo.getUserID())==null){
            raiseHandNum++;
            if (mIRaiseHandNumChangeNotify != null)
                mIRaiseHandNumChangeNotify.onRaiseHandNumChange(raiseHandNum);
        }
        mRaiseMap.put(userInfo.getUserID(), userInfo);
    }

    /**
     * The count drops, and is reported, only when the ID was present.
     */
    public synchronized void removeRaiseHandUser(long uid) {
        if(mRaiseMap.remove(uid)!=null){
            raiseHandNum--;
            if (mIRaiseHandNumChangeNotify != null)
                mIRaiseHandNumChangeNotify.onRaiseHandNumChange(raiseHandNum);
        }
    }

    /**
     * Raise-hand set fed by notifications, keyed by user ID; raiseHandNum tracks its size under
     * the same lock.
     */
    private HashMap<Long, UserInfo> mRaiseMap = new HashMap<>();
    private int raiseHandNum = 0;

    public int getRaiseHandUserNum(){
        return raiseHandNum;
    }
}
