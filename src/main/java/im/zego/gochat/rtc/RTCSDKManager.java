/*
 * Wraps one ZegoExpressEngine for an audio chat room and keeps the room, user and stream state
 * around it. init creates and configures the engine, setUserID must run before loginRoom, and
 * loginRoom must run before startPublishAudio; logoutRoom and uninit clear that state again.
 * Engine events arrive in a single handler that starts or stops playing remote streams and keeps a
 * user-to-stream map, which stopPlayingAudio and the volume callback also read. The handler parses
 * room extra info and custom commands as JSON with a "cmd" number and a "data" payload. It passes
 * parsed notices, reconnects and volume maps to listeners held through weak references.
 */
package im.zego.gochat.rtc;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import im.zego.gochat.login.LoginInfoManager;
import im.zego.gochat.model.NotifyInvitedInfo;
import im.zego.gochat.model.NotifyRefuseInviteInfo;
import im.zego.gochat.model.NotifyUserListUpdateInfo;
import im.zego.gochat.model.NotifyUserStateUpdateInfo;
import im.zego.gochat.protocol.APIBase;
import im.zego.gochat.rtc.callbacks.IRTCCommonCallback;
import im.zego.gochat.rtc.callbacks.IRTCEventCallback;
import im.zego.zegoexpress.ZegoExpressEngine;
import im.zego.zegoexpress.callback.IZegoDestroyCompletionCallback;
import im.zego.zegoexpress.callback.IZegoEventHandler;
import im.zego.zegoexpress.constants.ZegoAudioCodecID;
import im.zego.zegoexpress.constants.ZegoLanguage;
import im.zego.zegoexpress.constants.ZegoPublisherState;
import im.zego.zegoexpress.constants.ZegoRoomState;
import im.zego.zegoexpress.constants.ZegoScenario;
import im.zego.zegoexpress.constants.ZegoUpdateType;
import im.zego.zegoexpress.entity.ZegoAudioConfig;
import im.zego.zegoexpress.entity.ZegoEngineConfig;
import im.zego.zegoexpress.entity.ZegoRoomExtraInfo;
import im.zego.zegoexpress.entity.ZegoStream;
import im.zego.zegoexpress.entity.ZegoUser;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RTCSDKManager {
    private static final String TAG = "RTCSDKManager";

    // Zego 控制台申请的 AppID 和 AppSign
    private static final long APP_ID = 0L;
    private static final String APP_SIGN = "YOUR_APP_SIGN";

    private ZegoExpressEngine mSDKEngine = null;

    /**
     * Listeners are held weakly, so registering here does not keep a listener alive. List order is
     * dispatch order, and addFirstListener places one at the front.
     */
    private final ArrayList<WeakReference<IRTCEventCallback>> mEventCallbackList = new ArrayList<>();

    private ZegoUser mUserInfo = null;
    private String mRoomID = null;
    /**
     * Maps a numeric user ID to the stream ID this manager is playing for that user. Entries are
     * added on stream ADD and removed on DELETE or by stopPlayingAudio; the whole map is cleared
     * on login, logout and uninit.
     */
    private final HashMap<Long, String> mUserStreamIDMap = new HashMap<>();
    /**
     * One reused scratch map. Each sound-level callback clears and refills it, then hands the same
     * instance to listeners, so a listener that keeps the reference later sees newer contents.
     */
    private final HashMap<Long, Float> mUserVolumeMap = new HashMap<>();

    /**
     * Stays false until the first CONNECTED state after a login, so that first connect is not
     * reported as a reconnect. logoutRoom resets it for the next login.
     */
    private boolean mHasFirstLoginRoom = false;

    /**
     * Holder idiom: INSTANCE is built when getInstance first touches Holder, and the JVM's class
     * initialization makes that creation happen once.
     */
    private static final class Holder {
        private static final RTCSDKManager INSTANCE = new RTCSDKManager();
    }
    private RTCSDKManager() {

    }
    public static RTCSDKManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 添加回调监听
     *
     * @param callback 回调方法
     */
    public void addListener(IRTCEventCallback callback) {
        synchronized (RTCSDKManager.class) {
            // Duplicates are detected by identity, so adding the same listener twice leaves a
            // single entry.
            WeakReference<IRTCEventCallback> callbackRef = findAddedCallback(callback);
            if (callbackRef == null) {
                mEventCallbackList.add(new WeakReference<>(callback));
            }
        }
    }

    /**
     * 添加回调监听到第一个
     *
     * @param callback 回调方法
     */
    public void addFirstListener(IRTCEventCallback callback) {
        synchronized (RTCSDKManager.class) {
            WeakReference<IRTCEventCallback> callbackRef = findAddedCallback(callback);
            // Moves an existing entry to index 0 instead of adding a second copy.
            if (callbackRef != null) {
                mEventCallbackList.remove(callbackRef);
            }
            mEventCallbackList.add(0, new WeakReference<>(callback));
        }
    }

    /**
     * 删除回调监听
     *
     * @param callback 回调方法
     */
    public void removeListener(IRTCEventCallback callback) {
        synchronized (RTCSDKManager.class) {
            WeakReference<IRTCEventCallback> callbackRef = findAddedCallback(callback);
            if (callbackRef != null) {
                mEventCallbackList.remove(callbackRef);
            }
        }
    }

    /**
     * 清除事件回调列表
     */
    public void clearEventCallbackList() {
        synchronized (RTCSDKManager.class) {
            mEventCallbackList.clear();
        }
    }

    /**
     * 获取回调列表
     *
     * @return 回调方法列表
     */
    public Object[] getEventCallbackList() {
        // Returns a new array rather than the live list, so dispatch loops can call listeners that
        // add or remove listeners. Returns null when the list is empty, and every caller checks
        // for that.
        synchronized (RTCSDKManager.class) {
            if (mEventCallbackList.size() > 0) {
                return mEventCallbackList.toArray();
            } else {
                return null;
            }
        }
    }

    /**
     * 查找已添加的回调
     *
     * @param callback 回调方法
     * @return 已添加的回调引用，没有则返回null
     */
    private WeakReference<IRTCEventCallback> findAddedCallback(IRTCEventCallback callback) {
        // Linear scan with == on live referents. An entry whose listener has been collected never
        // matches and stays in the list until clearEventCallbackList. Callers hold the class lock.
        for (WeakReference<IRTCEventCallback> weakRef : mEventCallbackList) {
            if (weakRef.get() != null) {
                if (weakRef.get() == callback) {
                    return weakRef;
                }
            }
        }
        return null;
    }

    /**
     * 创建SDK，设置监听回调
     */
    public void init(Application application) {

        // 外部存储可用时，设置日志路径
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            ZegoEngineConfig engineConfig = new ZegoEngineConfig();
            // Uses the app-specific external files directory, or the internal files directory when
            // that returns null; both get a "zegologs" subfolder.
            if (application.getExternalFilesDir(null) != null) {
                engineConfig.logConfig.logPath = application.getExternalFilesDir(null).getAbsolutePath() + File.separator + "zegologs";
            } else {
                engineConfig.logConfig.logPath = application.getFilesDir().getAbsolutePath() + File.separator + "zegologs";
            }
            // This runs before createEngine. When external storage is not mounted, the engine is
            // created without this log config.
            ZegoExpressEngine.setEngineConfig(engineConfig);
        }

        // mEventHandler is a field initializer, so it is already set when init runs on the
        // singleton.
        mSDKEngine = ZegoExpressEngine.createEngine(APP_ID, APP_SIGN, false, ZegoScenario.GENERAL, application, mEventHandler);

        mSDKEngine.setDebugVerbose(false, ZegoLanguage.CHINESE);
        mSDKEngine.enableANS(true);
        ZegoAudioConfig zegoAudioConfig = new ZegoAudioConfig();
        // Applied once at init: 24000 bps with the LOW3 codec, together with noise suppression
        // enabled above.
        zegoAudioConfig.bitrate = 24000;
        zegoAudioConfig.codecID = ZegoAudioCodecID.LOW3;
        mSDKEngine.setAudioConfig(zegoAudioConfig);
    }

    /**
     * 销毁SDK
     */
    public void uninit() {
        clearEventCallbackList();
        // The completion callback is empty, and the fields below are reset right after the call
        // without waiting for it.
        ZegoExpressEngine.destroyEngine(new IZegoDestroyCompletionCallback() {
            @Override
            public void onDestroyCompletion() {

            }
        });
        mSDKEngine = null;
        // The destroyed engine has left its room and ended its streams.
        mRoomID = null;
        mUserStreamIDMap.clear();
    }

    /**
     * 设置当前用户信息
     *
     * @param userID   - 用户ID
     * @param userName - 用户名
     */
    public void setUserID(long userID, String userName) {
        // The numeric ID is stored as a decimal string, for example 1024 becomes "1024". Later
        // code turns it back into a number with Long.valueOf and Long.parseLong.
        mUserInfo = new ZegoUser(String.valueOf(userID), userName);
    }

    /**
     * 登录RTC房间
     *
     */
    public void loginRoom(String roomID, IRTCCommonCallback callback) {
        // 5000001: SDK未初始化
        if (mSDKEngine == null) {
            // Here callback is called without a null check, unlike in the publish methods.
            callback.onRTCCallback(5000001);
            return;
        }
        // 5000002: 用户信息为空
        if (mUserInfo == null) {
            callback.onRTCCallback(5000002);
            return;
        }

        // 登录房间之前先清空StreamID列表
        mUserStreamIDMap.clear();
        // mRoomID is set before the engine call. It gates startPublishAudio and stream handling,
        // and the handler ignores stream events while it is null.
        mRoomID = roomID;
        mSDKEngine.loginRoom(roomID, mUserInfo);

        // 传给UI层，进行其他操作
        callback.onRTCCallback(0);
        // Starts the sound-level callbacks that drive onCapturedSoundLevelUpdate and
        // onRemoteSoundLevelUpdate; logoutRoom stops them.
        mSDKEngine.startSoundLevelMonitor();
    }

    /**
     * 登出RTC房间
     */
    public void logoutRoom() {
        // 如果房间对象存在，先删除本地的相关房间信息
        if (mRoomID != null) {
            // mRoomID is only non-null after a loginRoom that passed the engine check.
            mSDKEngine.logoutRoom(mRoomID);
            mRoomID = null;
            mUserStreamIDMap.clear();
            mHasFirstLoginRoom = false;
        }
        if (mSDKEngine != null) {
            // The monitor is stopped even when no room was logged in.
            mSDKEngine.stopSoundLevelMonitor();
        }
    }

    /**
     * 开始推音频流
     */
    public void startPublishAudio(IRTCCommonCallback callback) {
        if (mSDKEngine == null) {
            if (callback != null) {
                callback.onRTCCallback(5000001);
            }
            return;
        }

        if (mUserInfo == null) {
            if (callback != null) {
                callback.onRTCCallback(5000002);
            }
            return;
        }

        // 5000003: 未在房间内
        if (mRoomID == null) {
            if (callback != null) {
                callback.onRTCCallback(5000003);
            }
            return;
        }

        // The stream ID joins user and room, for example user "42" in room "r1" gives
        // "a_gochat_main_42_r1", so there is one main stream per user per room.
        String streamID = String.format("a_gochat_main_%s_%s", mUserInfo.userID, mRoomID);
        mSDKEngine.startPublishingStream(streamID);

        // Success means the publish request was made. onPublisherStateUpdate does no extra
        // handling of the outcome.
        if (callback != null) {
            callback.onRTCCallback(0);
        }
    }

    /**
     * 停止推音频流
     */
    public void stopPublishAudio(IRTCCommonCallback callback) {
        if (mSDKEngine == null) {
            if (callback != null) {
                callback.onRTCCallback(5000001);
            }
            return;
        }
        // Needs no stream ID or room check; the engine stops whatever stream it is publishing.
        mSDKEngine.stopPublishingStream();
        if (callback != null) {
            callback.onRTCCallback(0);
        }
    }

    /**
     * 停止拉流音频流
     */
    public void stopPlayingAudio(long userID) {
        // Only streams this manager started playing are in the map, so an unknown user ID does
        // nothing.
        String streamID = mUserStreamIDMap.get(userID);
        if (streamID != null) {
            mSDKEngine.stopPlayingStream(streamID);
            mUserStreamIDMap.remove(userID);
        }
    }

    // zegoEventHandler，接受回调
    private final IZegoEventHandler mEventHandler = new IZegoEventHandler() {
        // 房间状态更新回调
        @Override
        public void onRoomStateUpdate(String roomID, ZegoRoomState state, int errorCode, JSONObject extendedData) {
            super.onRoomStateUpdate(roomID, state, errorCode, extendedData);
            // Only CONNECTED is handled; other room states pass through to the base class.
            if(state == ZegoRoomState.CONNECTED) {
                boolean reconnectFlag = true;
                // 排除第一次进入房间的状态回调
                if(!mHasFirstLoginRoom) {
                    reconnectFlag = false;
                    mHasFirstLoginRoom = true;
                }
                if(reconnectFlag) {
                    Log.d(TAG, "detect RTC Room reconnected");
                    Object[] callbackList = RTCSDKManager.getInstance().getEventCallbackList();
                    if (callbackList != null) {
                        for (Object callbackRef : callbackList) {
                            if (((WeakReference<?>) callbackRef).get() != null) {
                                ((IRTCEventCallback) ((WeakReference<?>) callbackRef).get()).onRoomReconnected();
                            }
                        }
                    }
                }
            }
        }

        // 推流状态更新回调
        @Override
        public void onPublisherStateUpdate(String streamID, ZegoPublisherState state, int errorCode, JSONObject extendedData) {
            super.onPublisherStateUpdate(streamID, state, errorCode, extendedData);
        }

        // 拉流和停止拉流回调
        @Override
        public void onRoomStreamUpdate(String roomID, ZegoUpdateType updateType, ArrayList<ZegoStream> streamList, JSONObject extendedData) {
            super.onRoomStreamUpdate(roomID, updateType, streamList, extendedData);
            // Stream events that come after uninit or logout are ignored, so nothing is played
            // outside a room.
            if (mSDKEngine == null) {
                return;
            }
            if (mRoomID == null) {
                return;
            }
            // In each update every stream has the same type, ADD or DELETE. Other update types
            // change nothing.
            for (ZegoStream zegoStream : streamList) {
                if (updateType == ZegoUpdateType.ADD) {
                    // Played with a null view because only audio is used. The map key comes from
                    // Long.parseLong, so stream owners must have decimal user IDs; a user with
                    // several streams keeps only the last one added.
                    mSDKEngine.startPlayingStream(zegoStream.streamID, null);
                    mUserStreamIDMap.put(Long.parseLong(zegoStream.user.userID), zegoStream.streamID);
                } else if (updateType == ZegoUpdateType.DELETE) {
                    mSDKEngine.stopPlayingStream(zegoStream.streamID);
                    mUserStreamIDMap.remove(Long.parseLong(zegoStream.user.userID));
                }
            }
        }

        // 房间附加信息更新回调，解析房间通知
        @Override
        public void onRoomExtraInfoUpdate(String roomID, ArrayList<ZegoRoomExtraInfo> roomExtraInfoList) {
            super.onRoomExtraInfoUpdate(roomID, roomExtraInfoList);
            if (roomExtraInfoList == null) {
                return;
            }
            for (ZegoRoomExtraInfo info : roomExtraInfoList) {
                try {
                    // Each entry's value is parsed on its own. A malformed entry, or one missing
                    // "cmd" or "data", throws JSONException, which is caught below for that entry
                    // only, so later entries are still handled.
                    JSONObject message = new JSONObject(info.value);
                    int cmd = message.getInt("cmd");
                    Log.d(TAG, String.format("cmd:%d loginUserID:%d", cmd,
                            LoginInfoManager.getInstance().getLoginInfo().getUid()));
                    // The "data" value is read here for logging, so a message without it fails
                    // even when its cmd is not handled.
                    Log.d(TAG, "data:" + message.getString("data"));
                    // 6002: 用户状态更新，6003: 用户列表更新，6006: 房间关闭
                    if (cmd == 6002) {
                        // The "data" value is read as text and turned into a model object with the
                        // shared Gson instance, then the same object is given to every live
                        // listener.
                        NotifyUserStateUpdateInfo notifyUserStateUpdateInfo = APIBase.getGson().fromJson(message.getString("data"), NotifyUserStateUpdateInfo.class);
                        Log.d(TAG, "type:" + notifyUserStateUpdateInfo.type);
                        Object[] callbackList = RTCSDKManager.getInstance().getEventCallbackList();
                        if (callbackList != null) {
                            for (Object callbackRef : callbackList) {
                                if (((WeakReference<?>) callbackRef).get() != null) {
                                    ((IRTCEventCallback) ((WeakReference<?>) callbackRef).get()).onUserStateUpdateNotify(notifyUserStateUpdateInfo);
                                }
                            }
                        }
                    } else if (cmd == 6003) {
                        NotifyUserListUpdateInfo notifyUserListUpdateInfo = APIBase.getGson().fromJson(message.getString("data"), NotifyUserListUpdateInfo.class);
                        Object[] callbackList = RTCSDKManager.getInstance().getEventCallbackList();
                        if (callbackList != null) {
                            for (Object callbackRef : callbackList) {
                                if (((WeakReference<?>) callbackRef).get() != null) {
                                    ((IRTCEventCallback) ((WeakReference<?>) callbackRef).get()).onUserListUpdateNotify(notifyUserListUpdateInfo);
                                }
                            }
                        }
                    } else if (cmd == 6006) {
                        // Room close carries no payload that gets parsed; listeners only get the
                        // signal.
                        Object[] callbackList = RTCSDKManager.getInstance().getEventCallbackList();
                        if (callbackList != null) {
                            for (Object callbackRef : callbackList) {
                                if (((WeakReference<?>) callbackRef).get() != null) {
                                    ((IRTCEventCallback) ((WeakReference<?>) callbackRef).get()).onRoomCloseNotify();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // IMRecv回调
        @Override
        public void onIMRecvCustomCommand(String roomID, ZegoUser fromUser, String command) {
            super.onIMRecvCustomCommand(roomID, fromUser, command);
            // Null or empty commands are dropped before JSON parsing.
            if (command == null || command.length() == 0) {
                return;
            }
            try {
                JSONObject message = new JSONObject(command);
                int cmd = message.getInt("cmd");
                Log.d(TAG, "cmd:" + cmd);
                Log.d(TAG, "data:" + message.getString("data"));
                // 6004: 被邀请，6005: 邀请被拒绝
                if (cmd == 6004) {
                    // Same dispatch as the room notices: the data text becomes a model object
                    // through Gson, and that object goes to every live listener.
                    NotifyInvitedInfo notifyInvitedInfo = APIBase.getGson().fromJson(message.getString("data"), NotifyInvitedInfo.class);
                    Object[] callbackList = RTCSDKManager.getInstance().getEventCallbackList();
                    if (callbackList != null) {
                        for (Object callbackRef : callbackList) {
                            if (((WeakReference<?>) callbackRef).get() != null) {
                                ((IRTCEventCallback) ((WeakReference<?>) callbackRef).get()).onInvitedNotify(notifyInvitedInfo);
                            }
                        }
                    }
                } else if (cmd == 6005) {
                    NotifyRefuseInviteInfo notifyRefuseInviteInfo = APIBase.getGson().fromJson(message.getString("data"), NotifyRefuseInviteInfo.class);
                    Object[] callbackList = RTCSDKManager.getInstance().getEventCallbackList();
                    if (callbackList != null) {
                        for (Object callbackRef : callbackList) {
                            if (((WeakReference<?>) callbackRef).get() != null) {
                                ((IRTCEventCallback) ((WeakReference<?>) callbackRef).get()).onRefusedInviteNotify(notifyRefuseInviteInfo);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // A bad command is logged and dropped without reaching listeners.
                e.printStackTrace();
            }
        }

        // 自身音量大小回调
        @Override
        public void onCapturedSoundLevelUpdate(float capturedSoundLevel) {
            super.onCapturedSoundLevelUpdate(capturedSoundLevel);
            // After this the map holds only the local user, keyed by numeric ID. For example user
            // "42" at level 37.5 gives {42=37.5}.
            mUserVolumeMap.clear();
            mUserVolumeMap.put(Long.valueOf(mUserInfo.userID), capturedSoundLevel);
            Object[] callbackList = RTCSDKManager.getInstance().getEventCallbackList();
            if (callbackList != null) {
                for (int i = 0; i < callbackList.length; ++i) {
                    if (((WeakReference<?>) callbackList[i]).get() != null) {
                        ((IRTCEventCallback) ((WeakReference<?>) callbackList[i]).get()).onUserVolumeUpdate(mUserVolumeMap);
                    }
                }
            }
        }

        // 远端用户音量大小回调
        @Override
        public void onRemoteSoundLevelUpdate(HashMap<String, Float> remoteSoundLevels) {
            super.onRemoteSoundLevelUpdate(remoteSoundLevels);
            mUserVolumeMap.clear();
            // Joins played streams to their levels by stream ID. For example streams {7="s7"} and
            // levels {"s7"=12.0, "s9"=3.0} give {7=12.0}; "s9" is dropped because this manager is
            // not playing it, and a played stream with no level leaves its user out.
            for (Map.Entry<Long, String> userStream : mUserStreamIDMap.entrySet()) {
                long userID = userStream.getKey();
                String streamID = userStream.getValue();
                for (Map.Entry<String, Float> soundLevel : remoteSoundLevels.entrySet()) {
                    if (soundLevel.getKey().equals(streamID)) {
                        mUserVolumeMap.put(userID, soundLevel.getValue());
                    }
                }
            }
            // Listeners get only remote users here, because local and remote updates each clear
            // the shared map before filling it.
            Object[] callbackList = RTCSDKManager.getInstance().getEventCallbackList();
            if (callbackList != null) {
                for (int i = 0; i < callbackList.length; ++i) {
                    if (((WeakReference<?>) callbackList[i]).get() != null) {
                        ((IRTCEventCallback) ((WeakReference<?>) callbackList[i]).get()).onUserVolumeUpdate(mUserVolumeMap);
                    }
                }
            }
        }

        // 调试信息回调
        @Override
        public void onDebugError(int errorCode, String funcName, String info) {
            // Passes straight to the base class, with no extra handling.
            super.onDebugError(errorCode, funcName, info);
        }
    };

}
