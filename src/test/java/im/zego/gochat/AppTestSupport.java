package im.zego.gochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gochat.server.GochatServer;
import im.zego.gochat.chatroom.ChatRoomActivity;
import im.zego.gochat.chatroom.ChatRoomManager;
import im.zego.gochat.login.LoginInfoManager;
import im.zego.gochat.model.LoginInfo;
import im.zego.gochat.model.RoomInfo;
import im.zego.gochat.protocol.RoomAPI;
import im.zego.gochat.rtc.RTCSDKManager;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the server replacement in the tests' JVM, and acts for other users through plain HTTP
 * calls on shared/API.md.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * Seeded from the clock so runs get names of their own; each newName adds one, user123457
     * following user123456.
     */
    private static final AtomicLong NAMES = new AtomicLong(System.nanoTime() % 1_000_000);
    /** Each call of this test that the server answered with code 0, as "path uid". */
    protected static final List<String> SERVER_CALLS = Collections.synchronizedList(new ArrayList<>());
    private static GochatServer server;
    private static boolean serverRunning;

    @BeforeClass
    public static void startServer() throws Exception {
        // Built once; later @BeforeClass calls keep the running server with its users and rooms.
        if (server == null) {
            server = new GochatServer() {
                @Override
                protected JsonElement call(String path, JsonObject body) {
                    JsonElement data = super.call(path, body);
                    // The rtc/ calls name the user as user_id, not uid; a call with neither is
                    // recorded with an empty name.
                    JsonElement who = body.has("uid") ? body.get("uid") : body.get("user_id");
                    SERVER_CALLS.add(path + " " + (who != null ? who.getAsString() : ""));
                    return data;
                }
            };
            resumeServer();
        }
    }

    /** A new server, with no users and no rooms. */
    protected static void restartServer() throws Exception {
        // Only a running server is stopped.
        if (serverRunning) {
            stopServer();
        }
        // A null server makes startServer build a fresh one.
        server = null;
        startServer();
    }

    /** The server stops answering but keeps its state, until resumeServer. */
    protected static void stopServer() {
        server.stop();
        serverRunning = false;
    }

    protected static void resumeServer() throws Exception {
        // Always the fixed port that api() calls.
        server.start(GochatServer.PORT);
        serverRunning = true;
    }

    @Before
    public void forgetServerCalls() {
        // Each test sees only its own server calls.
        SERVER_CALLS.clear();
    }

    /** Waits until the user's RTC engine is in its relay room, so it hears what happens next. */
    protected static void awaitRelayLogin(long uid) {
        // Matches the "path uid" entries that call() records.
        waitFor("the relay login", () -> SERVER_CALLS.contains("rtc/login_room " + uid));
    }

    @After
    public void leaveRoom() {
        // Leaves only when the app is still in a room.
        if (ChatRoomManager.getInstance().getRoomInfo() != null) {
            ChatRoomManager.getInstance().logoutRoom();
        }
        // the screens of this test are never destroyed: they must not hear the next test's events
        RTCSDKManager.getInstance().clearEventCallbackList();
    }

    protected static String newName() {
        return "user" + NAMES.incrementAndGet();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(String what, BooleanSupplier condition) {
        // Each round idles first, so answers already posted to the main looper run before the
        // condition is checked.
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                // fail throws, which ends the loop.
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
            // Every value goes as a JSON string, {"uid":"7"} for 7, unlike APIBase, which keeps
            // numbers as numbers.
            body.addProperty((String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + GochatServer.PORT + "/" + path).openConnection();
            // setDoOutput switches HttpURLConnection from GET to POST.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(in).getAsJsonObject();
            }
        } catch (Exception e) {
            // Also covers a status of 400 or above, which makes getInputStream throw.
            throw new AssertionError(path, e);
        }
    }

    protected static JsonObject apiData(String path, Object... namesAndValues) {
        JsonObject answer = api(path, namesAndValues);
        // The message carries the whole answer, so a failure shows the server's code and data.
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
        // Stores the login without the login screen's UI.
        LoginInfoManager.getInstance().setLoginInfo(info);
        return info;
    }

    protected static void grantMic() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** Whether this test has shown a toast, a plain one or the app's coloured one, that says this. */
    protected static boolean toastShown(int textId) {
        return toastShown(text(textId));
    }

    protected static boolean toastShown(String text) {
        if (ShadowToast.showedToast(text)) {
            return true;
        }
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // A toast with its own view keeps its text in tv_toast_message; plain toasts are
            // matched by showedToast above.
            if (toast.getView() != null
                    && text.contentEquals(((TextView) toast.getView().findViewById(R.id.tv_toast_message)).getText())) {
                return true;
            }
        }
        return false;
    }

    protected static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** Opens the room screen once the app has entered a room, and waits for its user list. */
    protected static ActivityController<ChatRoomActivity> openRoom(Intent intent) {
        // setup() runs create, start and resume.
        ActivityController<ChatRoomActivity> controller = Robolectric.buildActivity(ChatRoomActivity.class, intent).setup();
        waitFor("the room's user list", () -> ChatRoomManager.getInstance().getMyUserInfo() != null);
        // Waits for the relay as well, so events sent right after opening reach this screen.
        awaitRelayLogin(LoginInfoManager.getInstance().getLoginInfo().getUid());
        return controller;
    }

    /** Creates a room as the room list's add-room sheet does, and opens it. */
    protected static ActivityController<ChatRoomActivity> hostRoom(String subject) {
        RoomInfo[] created = new RoomInfo[1];
        // The callback runs on the main thread, so waitFor's idle delivers it. A failed create
        // leaves created[0] null, and the wait times out.
        RoomAPI.createRoom(LoginInfoManager.getInstance().getLoginInfo().getUid(), subject, (code, info) -> created[0] = info);
        waitFor("the new room", () -> created[0] != null);
        ChatRoomManager.getInstance().setRoomInfo(created[0]);
        return openRoom(new Intent(RuntimeEnvironment.getApplication(), ChatRoomActivity.class));
    }

    /** Joins a room as the room list does on a tap, and opens it. */
    protected static ActivityController<ChatRoomActivity> joinRoom(String roomId) {
        return openRoom(roomScreenIntent(roomId));
    }

    /** Joins a room as the room list does on a tap: the intent that it starts the room screen with. */
    protected static Intent roomScreenIntent(String roomId) {
        // Any started activity can serve as the caller; loginRoom starts the room screen from it.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        ChatRoomManager.getInstance().loginRoom(list, LoginInfoManager.getInstance().getLoginInfo().getUid(), roomId);
        waitFor("the room screen", () -> shadowOf(list).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from the queue; peek left it there.
        return shadowOf(list).getNextStartedActivity();
    }

    /** A room made by another user, who is its host. */
    protected static RelayUser roomByOtherHost(String subject) {
        long host = serverLogin(newName());
        return new RelayUser(host, apiData("create_room", "uid", host, "subject", subject).get("room_id").getAsString());
    }

    /** Another user who joins the room. */
    protected static RelayUser joinByOther(String roomId) {
        long uid = serverLogin(newName());
        // Joins on the server only; RelayUser's constructor then logs into the relay.
        apiData("login_room", "uid", uid, "room_id", roomId);
        return new RelayUser(uid, roomId);
    }

    /** The row at a position, after a layout pass. */
    protected static View row(RecyclerView list, int position) {
        // 720 × 1280 exactly. A row outside that has no view holder, so
        // findViewHolderForAdapterPosition gives null and this throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The rows of a list that fits on the screen, in adapter order. */
    protected static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(row(list, i));
        }
        return rows;
    }

    /** The user names that a list of the room shows. */
    protected static List<String> names(Activity activity, int listId) {
        List<String> names = new ArrayList<>();
        for (View row : rows(activity.findViewById(listId))) {
            names.add(((TextView) row.findViewById(R.id.tv_user_name)).getText().toString());
        }
        return names;
    }

    /** Taps the command of the latest popup menu that reads so. */
    protected static void clickPopupCommand(int textId) {
        ViewGroup menu = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getChildCount(); i++) {
            // The first TextView whose text matches exactly wins.
            if (menu.getChildAt(i) instanceof TextView && ((TextView) menu.getChildAt(i)).getText().toString().equals(text(textId))) {
                menu.getChildAt(i).performClick();
                return;
            }
        }
        fail("no command " + text(textId));
    }

    /** Taps a button of the dialog that says this. */
    protected static void clickDialogButton(int messageId, int which) {
        // dialogSaying gives null when no such dialog shows, and then this throws
        // NullPointerException.
        dialogSaying(messageId).getButton(which).performClick();
        idle();
    }

    /** The latest dialog, if it is showing and says this. */
    protected static AlertDialog dialogSaying(int messageId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null && message.getText().toString().equals(text(messageId))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** Another user of the room, who reads what the relay delivers to them. */
    protected static class RelayUser {
        public final long uid;
        public final String roomId;
        /**
         * Poll cursor: each poll answers with the seq to pass next.
         */
        private int seq;
        private final ArrayDeque<JsonObject> pending = new ArrayDeque<>();

        public RelayUser(long uid, String roomId) {
            this.uid = uid;
            this.roomId = roomId;
            // Starts at the seq of the login, so only events after the login are read.
            seq = apiData("rtc/login_room", "room_id", roomId, "user_id", uid, "user_name", "u" + uid).get("seq").getAsInt();
        }

        /** Waits for an event of the relay that passes the test, and gives it. */
        public JsonObject awaitEvent(Predicate<JsonObject> test) {
            long deadline = System.currentTimeMillis() + 15_000;
            while (System.currentTimeMillis() < deadline) {
                // Events that fail the test are dropped here, so a later await can't find them.
                while (!pending.isEmpty()) {
                    JsonObject event = pending.remove();
                    if (test.test(event)) {
                        return event;
                    }
                }
                JsonObject data = apiData("rtc/poll", "room_id", roomId, "user_id", uid, "seq", seq);
                seq = data.get("seq").getAsInt();
                data.getAsJsonArray("events").forEach(event -> pending.add(event.getAsJsonObject()));
            }
            // Gives up after 15 s, like waitFor.
            throw new AssertionError("no such event for " + uid);
        }

        /** Waits for a notification or command with this cmd and gives its data. */
        public JsonObject await(int cmd) {
            return await(cmd, data -> true);
        }

        public JsonObject await(int cmd, Predicate<JsonObject> test) {
            // Events with neither value nor command are skipped.
            JsonObject event = awaitEvent(e -> message(e) != null && message(e).get("cmd").getAsInt() == cmd
                    && test.test(data(e)));
            return data(event);
        }

        private static JsonObject data(JsonObject event) {
            // data is itself a JSON string inside the message and is parsed a second time:
            // {"cmd":3,"data":"{\"uid\":7}"} gives {"uid":7}.
            return JsonParser.parseString(message(event).get("data").getAsString()).getAsJsonObject();
        }

        private static JsonObject message(JsonObject event) {
            // value takes precedence when an event has both keys.
            String text = event.has("value") ? event.get("value").getAsString()
                    : event.has("command") ? event.get("command").getAsString() : null;
            return text == null ? null : JsonParser.parseString(text).getAsJsonObject();
        }
    }
}
