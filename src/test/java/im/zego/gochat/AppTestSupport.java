package im.zego.gochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gochat.server.GochatServer;
import im.zego.gochat.chatroom.ChatRoomActivity;
import im.zego.gochat.chatroom.ChatRoomManager;
import im.zego.gochat.login.LoginInfoManager;
import im.zego.gochat.model.LoginInfo;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the server replacement in the tests' JVM, and acts for other users through plain HTTP
 * calls on shared/API.md.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    private static final AtomicLong NAMES = new AtomicLong(System.nanoTime() % 1_000_000);
    /** Each call the server answers, as "path uid". */
    protected static final List<String> SERVER_CALLS = Collections.synchronizedList(new ArrayList<>());
    private static GochatServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new GochatServer() {
                @Override
                protected JsonElement call(String path, JsonObject body) {
                    SERVER_CALLS.add(path + " " + body.get("uid"));
                    return super.call(path, body);
                }
            };
            server.start(GochatServer.PORT);
        }
    }

    /** A new server, with no users and no rooms. */
    protected static void restartServer() throws Exception {
        server.stop();
        server = null;
        startServer();
    }

    /** Leaves the server down until restartServer. */
    protected static void stopServer() {
        server.stop();
    }

    @After
    public void leaveRoom() {
        if (ChatRoomManager.getInstance().getRoomInfo() != null) {
            ChatRoomManager.getInstance().logoutRoom();
        }
    }

    protected static String newName() {
        return "user" + NAMES.incrementAndGet();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A plain call on the server: the whole answer, code and data. */
    protected static JsonObject api(String path, Object... namesAndValues) {
        JsonObject body = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            body.addProperty((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + GochatServer.PORT + "/" + path).openConnection();
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(in).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new AssertionError(path, e);
        }
    }

    protected static JsonObject apiData(String path, Object... namesAndValues) {
        JsonObject answer = api(path, namesAndValues);
        assertEquals(path + " " + answer, 0, answer.get("code").getAsInt());
        return answer.getAsJsonObject("data");
    }

    protected static long serverLogin(String nickName) {
        return apiData("login", "nick_name", nickName, "avatar", "avatar_1").get("uid").getAsLong();
    }

    /** Logs in on the server and stores the login as the login screen does. */
    protected static LoginInfo loginAs(String nickName) {
        LoginInfo info = new LoginInfo();
        info.setUid(serverLogin(nickName));
        info.setNickName(nickName);
        info.setAvatar("avatar_1");
        LoginInfoManager.getInstance().setLoginInfo(info);
        return info;
    }

    protected static void grantMic() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Text of the latest toast, a plain one or the app's coloured one. */
    protected static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() != null) {
            return ((TextView) toast.getView().findViewById(R.id.tv_toast_message)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** Opens the room screen once the app has entered a room, and waits for its user list. */
    protected static ChatRoomActivity openRoom(Intent intent) {
        ActivityController<ChatRoomActivity> controller = Robolectric.buildActivity(ChatRoomActivity.class, intent).setup();
        waitFor("the room's user list", () -> ChatRoomManager.getInstance().getMyUserInfo() != null);
        return controller.get();
    }

    /** Another user of the room, who reads what the relay delivers to them. */
    protected static class RelayUser {
        public final long uid;
        public final String roomId;
        private int seq;

        public RelayUser(long uid, String roomId) {
            this.uid = uid;
            this.roomId = roomId;
            seq = apiData("rtc/login_room", "room_id", roomId, "user_id", uid, "user_name", "u" + uid).get("seq").getAsInt();
        }

        /** Waits for a notification or command with this cmd and gives its data. */
        public JsonObject await(int cmd) {
            long deadline = System.currentTimeMillis() + 15_000;
            while (System.currentTimeMillis() < deadline) {
                JsonObject data = apiData("rtc/poll", "room_id", roomId, "user_id", uid, "seq", seq);
                seq = data.get("seq").getAsInt();
                for (JsonElement element : data.getAsJsonArray("events")) {
                    JsonObject event = element.getAsJsonObject();
                    String text = event.has("value") ? event.get("value").getAsString()
                            : event.has("command") ? event.get("command").getAsString() : null;
                    if (text != null) {
                        JsonObject message = JsonParser.parseString(text).getAsJsonObject();
                        if (message.get("cmd").getAsInt() == cmd) {
                            return JsonParser.parseString(message.get("data").getAsString()).getAsJsonObject();
                        }
                    }
                }
            }
            throw new AssertionError("no " + cmd + " for " + uid);
        }
    }
}
