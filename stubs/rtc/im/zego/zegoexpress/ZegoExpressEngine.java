// Stand-in for the RTC SDK (see README): written from what RTCSDKManager calls. Instead of media
// servers it uses the server replacement's relay (shared/API.md); no audio flows.
package im.zego.zegoexpress;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import im.zego.zegoexpress.callback.IZegoDestroyCompletionCallback;
import im.zego.zegoexpress.callback.IZegoEventHandler;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZegoExpressEngine {
    /** The steady level reported for a microphone that is publishing and for each played stream. */
    private static final float SOUND_LEVEL = 50f;
    private static final long SOUND_LEVEL_PERIOD_MS = 1000;
    private static final long RETRY_MS = 1000;

    private static ZegoExpressEngine sEngine;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Requests other than login and poll go out one after another, in the order they were made. */
    private final ExecutorService mRequests = Executors.newSingleThreadExecutor();
    private String mAddress;
    private IZegoEventHandler mEventHandler;

    private String mRoomID;
    private ZegoUser mUser;
    /** Grows with each room login and logout; a poll loop or event of an older session ends. */
    private volatile int mSession;
    private String mPublishingStreamID;
    private final Set<String> mPlayingStreams = new HashSet<>();
    private boolean mSoundLevelMonitor;

    /** The stand-in writes no log files, so the log path is not used. */
    public static void setEngineConfig(ZegoEngineConfig config) {
    }

    /** There is one engine: creating it again hands back the same one with the new handler. */
    public static ZegoExpressEngine createEngine(long appID, String appSign, boolean isTestEnv, ZegoScenario scenario,
                                                 Application application, IZegoEventHandler eventHandler) {
        if (sEngine == null) {
            sEngine = new ZegoExpressEngine();
        }
        sEngine.mEventHandler = eventHandler;
        // The app's one setting for its server's address.
        sEngine.mAddress = application.getString(application.getResources()
                .getIdentifier("server_address", "string", application.getPackageName()));
        return sEngine;
    }

    public static void destroyEngine(IZegoDestroyCompletionCallback callback) {
        if (sEngine != null) {
            if (sEngine.mRoomID != null) {
                sEngine.logoutRoom(sEngine.mRoomID);
            }
            sEngine.stopSoundLevelMonitor();
            sEngine.mEventHandler = null;
            sEngine = null;
        }
        if (callback != null) {
            callback.onDestroyCompletion();
        }
    }

    /** No audio flows, so the debug, noise and codec settings change nothing. */
    public void setDebugVerbose(boolean enable, ZegoLanguage language) {
    }

    public void enableANS(boolean enable) {
    }

    public void setAudioConfig(ZegoAudioConfig config) {
    }

    public void loginRoom(String roomID, ZegoUser user) {
        mRoomID = roomID;
        mUser = user;
        int session = ++mSession;
        Thread pollThread = new Thread(() -> pollLoop(session, roomID, user), "rtc-relay-poll");
        pollThread.setDaemon(true);
        pollThread.start();
    }

    public void logoutRoom(String roomID) {
        mSession++;
        // the relay ends the user's stream with the logout
        mPublishingStreamID = null;
        mPlayingStreams.clear();
        JSONObject body = params("room_id", roomID, "user_id", mUser.userID);
        mRequests.execute(() -> callQuietly("rtc/logout_room", body));
        mRoomID = null;
    }

    public void startPublishingStream(String streamID) {
        mPublishingStreamID = streamID;
        JSONObject body = params("room_id", mRoomID, "user_id", mUser.userID, "user_name", mUser.userName,
                "stream_id", streamID);
        mRequests.execute(() -> callQuietly("rtc/start_publish", body));
        sendEvent(mSession, () -> mEventHandler.onPublisherStateUpdate(streamID, ZegoPublisherState.PUBLISHING, 0, new JSONObject()));
    }

    public void stopPublishingStream() {
        String streamID = mPublishingStreamID;
        if (streamID == null) {
            return;
        }
        mPublishingStreamID = null;
        JSONObject body = params("room_id", mRoomID, "user_id", mUser.userID);
        mRequests.execute(() -> callQuietly("rtc/stop_publish", body));
        sendEvent(mSession, () -> mEventHandler.onPublisherStateUpdate(streamID, ZegoPublisherState.NO_PUBLISH, 0, new JSONObject()));
    }

    /** The view is not used: there is nothing to show. */
    public void startPlayingStream(String streamID, Object canvas) {
        // Only the ID is recorded, which feeds the steady remote level. Unlike the SDK, nothing is
        // fetched or played.
        mPlayingStreams.add(streamID);
    }

    public void stopPlayingStream(String streamID) {
        mPlayingStreams.remove(streamID);
    }

    public void startSoundLevelMonitor() {
        if (!mSoundLevelMonitor) {
            mSoundLevelMonitor = true;
            mMainHandler.postDelayed(mSoundLevelTask, SOUND_LEVEL_PERIOD_MS);
        }
    }

    public void stopSoundLevelMonitor() {
        mSoundLevelMonitor = false;
        mMainHandler.removeCallbacks(mSoundLevelTask);
    }

    /** Stands in for the microphone and the speakers: a steady level while there is sound. */
    private final Runnable mSoundLevelTask = new Runnable() {
        @Override
        public void run() {
            if (!mSoundLevelMonitor || mEventHandler == null) {
                return;
            }
            mEventHandler.onCapturedSoundLevelUpdate(mPublishingStreamID != null ? SOUND_LEVEL : 0f);
            HashMap<String, Float> remoteLevels = new HashMap<>();
            for (String streamID : mPlayingStreams) {
                remoteLevels.put(streamID, SOUND_LEVEL);
            }
            mEventHandler.onRemoteSoundLevelUpdate(remoteLevels);
            mMainHandler.postDelayed(this, SOUND_LEVEL_PERIOD_MS);
        }
    };

    /**
     * Logs in to the relay room, then polls it for events until the session ends. When a poll
     * fails the room is reported as connecting, and logged in again until that works.
     */
    private void pollLoop(int session, String roomID, ZegoUser user) {
        long seq = -1;
        while (session == mSession) {
            try {
                if (seq < 0) {
                    JSONObject data = call("rtc/login_room", params("room_id", roomID, "user_id", user.userID,
                            "user_name", user.userName));
                    seq = data.getLong("seq");
                    ArrayList<ZegoStream> streams = new ArrayList<>();
                    JSONArray list = data.getJSONArray("streams");
                    for (int i = 0; i < list.length(); i++) {
                        streams.add(stream(list.getJSONObject(i)));
                    }
                    sendEvent(session, () -> {
                        mEventHandler.onRoomStateUpdate(roomID, ZegoRoomState.CONNECTED, 0, new JSONObject());
                        if (!streams.isEmpty()) {
                            mEventHandler.onRoomStreamUpdate(roomID, ZegoUpdateType.ADD, streams, new JSONObject());
                        }
                    });
                    continue;
                }
                JSONObject data = call("rtc/poll", params("room_id", roomID, "user_id", user.userID, "seq", seq));
                seq = data.getLong("seq");
                JSONArray events = data.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) {
                    sendEvent(session, roomEvent(roomID, events.getJSONObject(i)));
                }
            } catch (IOException | JSONException e) {
                if (seq >= 0) {
                    seq = -1;
                    sendEvent(session, () -> mEventHandler.onRoomStateUpdate(roomID, ZegoRoomState.CONNECTING, 0, new JSONObject()));
                }
                try {
                    Thread.sleep(RETRY_MS);
                } catch (InterruptedException interrupted) {
                    return;
                }
            }
        }
    }

    private Runnable roomEvent(String roomID, JSONObject event) throws JSONException {
        switch (event.getString("kind")) {
            case "extra_info":
                ZegoRoomExtraInfo info = new ZegoRoomExtraInfo();
                info.key = event.getString("key");
                info.value = event.getString("value");
                ArrayList<ZegoRoomExtraInfo> infoList = new ArrayList<>();
                infoList.add(info);
                return () -> mEventHandler.onRoomExtraInfoUpdate(roomID, infoList);
            case "command":
                String command = event.getString("command");
                // The sender is passed as null, unlike the SDK, whose callback names the user who
                // sent the command.
                return () -> mEventHandler.onIMRecvCustomCommand(roomID, null, command);
            default:
                ZegoUpdateType type = "stream_add".equals(event.getString("kind")) ? ZegoUpdateType.ADD : ZegoUpdateType.DELETE;
                ArrayList<ZegoStream> streams = new ArrayList<>();
                streams.add(stream(event));
                return () -> mEventHandler.onRoomStreamUpdate(roomID, type, streams, new JSONObject());
        }
    }

    private static ZegoStream stream(JSONObject json) throws JSONException {
        ZegoStream stream = new ZegoStream();
        stream.streamID = json.getString("stream_id");
        stream.user = new ZegoUser(json.getString("user_id"), json.getString("user_name"));
        return stream;
    }

    /** Runs an event on the main thread, unless its room session has ended by then. */
    private void sendEvent(int session, Runnable event) {
        mMainHandler.post(() -> {
            if (session == mSession && mEventHandler != null) {
                event.run();
            }
        });
    }

    private static JSONObject params(Object... namesAndValues) {
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                body.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return body;
    }

    private void callQuietly(String path, JSONObject body) {
        try {
            call(path, body);
        } catch (IOException | JSONException e) {
            // These calls raise no events of their own: a failed one is dropped.
        }
    }

    /** Posts to the relay and gives back the answer's data, or throws when the answer is not ok. */
    private JSONObject call(String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mAddress + "/" + path).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(20000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
        }
        JSONObject envelope = new JSONObject(answer.toString("UTF-8"));
        if (envelope.getInt("code") != 0) {
            throw new IOException(path + " answered " + envelope.getInt("code"));
        }
        JSONObject data = envelope.optJSONObject("data");
        return data != null ? data : new JSONObject();
    }
}
