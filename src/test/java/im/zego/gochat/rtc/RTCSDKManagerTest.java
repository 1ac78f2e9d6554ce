/*
 * Tests how RTCSDKManager hands room events to its listeners while the RTC engine talks to the
 * test server's relay. Each Recorder writes what it hears into the shared heard list under its own
 * name, so the list's order is the order of delivery across listeners. A test enters the RTC room
 * through enterRtcRoom, drives the room with server API calls and waits for the expected entries.
 * The @After method logs out so the engine's poll loop for that session ends.
 */
package im.zego.gochat.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import im.zego.gochat.AppTestSupport;
import im.zego.gochat.model.LoginInfo;
import im.zego.gochat.model.NotifyInvitedInfo;
import im.zego.gochat.model.NotifyRefuseInviteInfo;
import im.zego.gochat.model.NotifyUserListUpdateInfo;
import im.zego.gochat.model.NotifyUserStateUpdateInfo;
import im.zego.gochat.rtc.callbacks.IRTCEventCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;

public class RTCSDKManagerTest extends AppTestSupport {
    private final List<String> heard = new ArrayList<>();
    /** Held here: the manager holds its listeners weakly. */
    private final Recorder recorder = new Recorder("r");

    /** Writes down each event it hears, with its name. */
    private class Recorder implements IRTCEventCallback {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        @Override
        public void onInvitedNotify(NotifyInvitedInfo info) {
            heard.add(name + " invited " + info.getTargetUid());
        }

        @Override
        public void onRefusedInviteNotify(NotifyRefuseInviteInfo info) {
            heard.add(name + " refused by " + info.getNickName());
        }

        @Override
        public void onUserListUpdateNotify(NotifyUserListUpdateInfo info) {
            heard.add(name + " user list " + info.users.get(0).delta);
        }

        @Override
        public void onUserStateUpdateNotify(NotifyUserStateUpdateInfo info) {
            heard.add(name + " user state " + info.type);
        }

        @Override
        public void onRoomCloseNotify() {
            heard.add(name + " room closed");
        }

        @Override
        public void onUserVolumeUpdate(HashMap<Long, Float> volumeMap) {
            // A TreeMap sorts the uids, so a map with several entries prints in one fixed order.
            heard.add(name + " volume " + new TreeMap<>(volumeMap));
        }

        @Override
        public void onRoomReconnected() {
            heard.add(name + " reconnected");
        }
    }

    private static void enterRtcRoom(LoginInfo me, String roomId) {
        RTCSDKManager.getInstance().setUserID(me.getUid(), me.getNickName());
        // Starts at -1 so the assertion proves the callback ran, with code 0, before loginRoom
        // returned.
        int[] result = {-1};
        RTCSDKManager.getInstance().loginRoom(roomId, code -> result[0] = code);
        assertEquals(0, result[0]);
        // The engine joins the relay on its own poll thread after loginRoom returns, so the test
        // waits for that join before it drives the room.
        awaitRelayLogin(me.getUid());
    }

    @After
    public void leaveRtcRoom() {
        // Logging out raises the engine's session number, which ends this test's poll loop and
        // drops its undelivered events, so none reach the next test's listeners.
        RTCSDKManager.getInstance().logoutRoom();
    }

    @Test
    public void listenersHearEventsInListOrderOnceEach() {
        LoginInfo me = loginAs(newName());
        RelayUser host = roomByOtherHost("Order");
        Recorder a = new Recorder("a");
        Recorder b = new Recorder("b");
        Recorder c = new Recorder("c");
        RTCSDKManager manager = RTCSDKManager.getInstance();
        manager.addListener(a);
        manager.addListener(b);
        // Adding a again changes nothing, and addFirstListener moves a listener already present to
        // the front: [a] → [a, b] → [a, b] → [c, a, b] → [b, c, a], which the assertion expects,
        // one event each.
        manager.addListener(a);
        manager.addFirstListener(c);
        manager.addFirstListener(b);
        enterRtcRoom(me, host.roomId);
        apiData("login_room", "uid", me.getUid(), "room_id", host.roomId);
        waitFor("the join", () -> heard.size() == 3);
        assertEquals(List.of("b user list 1", "c user list 1", "a user list 1"), heard);

        manager.removeListener(c);
        manager.removeListener(b);
        manager.removeListener(a);
        // Once every listener is removed the manager reports null, not an empty list.
        assertNull(manager.getEventCallbackList());
    }

    @Test
    public void roomNotificationsAndCommandsReachTheirCallbacks() {
        LoginInfo me = loginAs(newName());
        String roomId = apiData("create_room", "uid", me.getUid(), "subject", "Notes").get("room_id").getAsString();
        RTCSDKManager.getInstance().addListener(recorder);
        enterRtcRoom(me, roomId);
        String otherName = newName();
        long other = serverLogin(otherName);
        RelayUser relayOther = new RelayUser(other, roomId);
        apiData("login_room", "uid", other, "room_id", roomId);
        waitFor("the join", () -> heard.contains("r user list 1"));
        apiData("raise_hand", "uid", other, "raise_hand", 2);
        // The invite goes to the other user, so nothing is written here for it; its token is read
        // from what the other user's relay session receives.
        apiData("invite", "uid", me.getUid(), "target_uid", other);
        String token = relayOther.await(6004).get("invite_token").getAsString();
        apiData("respond_invite", "uid", other, "invite_token", token, "type", 1);
        apiData("close_room", "uid", me.getUid());
        waitFor("the room's end", () -> heard.contains("r room closed"));
        // Joining, raising a hand, answering the invite and closing the room each give exactly one
        // event, in that order; the answer is heard as a refusal carrying the other user's
        // nickname.
        assertEquals(List.of("r user list 1", "r user state 1", "r refused by " + otherName, "r room closed"), heard);
    }

    @Test
    public void soundLevelsAreOwnWhilePublishingAndOnlyForPlayedStreams() {
        LoginInfo me = loginAs(newName());
        RelayUser host = roomByOtherHost("Levels");
        RTCSDKManager manager = RTCSDKManager.getInstance();
        manager.addListener(recorder);
        enterRtcRoom(me, host.roomId);
        apiData("rtc/start_publish", "room_id", host.roomId, "user_id", host.uid, "user_name", "h", "stream_id", "s" + host.uid);
        manager.startPublishAudio(null);
        waitFor("the host's stream", () -> {
            // Each pass clears the list and moves the clock one second, so the engine's one-second
            // sound-level task fires once and the list holds only that tick's two events: the
            // captured level and the played streams.
            heard.clear();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return heard.contains("r volume {" + host.uid + "=50.0}");
        });
        // While publishing, my own level is 50, and the host's stream, once played, is reported at
        // 50 under the host's uid.
        assertEquals(List.of("r volume {" + me.getUid() + "=50.0}", "r volume {" + host.uid + "=50.0}"), heard);

        manager.stopPublishAudio(null);
        manager.stopPlayingAudio(host.uid);
        heard.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With nothing published the own level is 0, and with the host's stream no longer played
        // the remote map is empty.
        assertEquals(List.of("r volume {" + me.getUid() + "=0.0}", "r volume {}"), heard);
    }
}
