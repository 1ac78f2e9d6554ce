/*
 * Checks that the room manager's raised-hand count follows server notifications and resets when
 * the user leaves the room. The test joins another host's room and loads the user list. Two other
 * users then raise hands, one of them twice, and one of them quits. The count listener must record
 * 1, 2, 1, and logging out must bring the count back to zero.
 */
package im.zego.gochat.chatroom;

import static org.junit.Assert.assertEquals;

import im.zego.gochat.AppTestSupport;
import im.zego.gochat.model.LoginInfo;
import im.zego.gochat.model.RoomInfo;
import im.zego.gochat.protocol.RoomAPI;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ChatRoomManagerTest extends AppTestSupport {

    /** Joins a room as the room list does, without its screen. */
    private static void enter(long uid, String roomId) {
        // The one-slot array lets the callback lambda hand the room back, since a lambda can only
        // capture effectively final locals. waitFor polls until the slot is filled.
        RoomInfo[] joined = new RoomInfo[1];
        RoomAPI.loginRoom(uid, roomId, (code, info) -> joined[0] = info);
        waitFor("the room", () -> joined[0] != null);
        ChatRoomManager.getInstance().setRoomInfo(joined[0]);
    }

    @Test
    public void raiseHandCountFollowsNotificationsAndStartsAgainInNextRoom() {
        LoginInfo me = loginAs(newName());
        RelayUser host = roomByOtherHost("Count");
        enter(me.getUid(), host.roomId);
        ChatRoomManager manager = ChatRoomManager.getInstance();
        List<Integer> counts = new ArrayList<>();
        manager.setOnRaiseHandNumChangeNotify(counts::add);
        // result stays 0 until a callback runs, and the wait below needs exactly 1, so a failure
        // shows up as a timed-out wait rather than as an assertion.
        int[] result = new int[1];
        manager.getUserList(me.getUid(), new IExecuteCallback() {
            @Override
            public void onSuccess() {
                result[0] = 1;
            }

            @Override
            public void onFailed(int errorcode) {
                result[0] = errorcode;
            }
        });
        waitFor("the user list", () -> result[0] == 1);
        RelayUser first = joinByOther(host.roomId);
        RelayUser second = joinByOther(host.roomId);

        apiData("raise_hand", "uid", first.uid, "raise_hand", 2);
        // The same uid raising twice must count once: the listener log expects 1, 2, 1, not 1, 2,
        // 3, 2.
        apiData("raise_hand", "uid", first.uid, "raise_hand", 2);
        apiData("raise_hand", "uid", second.uid, "raise_hand", 2);
        waitFor("two hands", () -> manager.getRaiseHandUserNum() == 2);
        apiData("quit_room", "uid", first.uid);
        waitFor("one hand", () -> manager.getRaiseHandUserNum() == 1);
        assertEquals(List.of(1, 2, 1), counts);

        manager.logoutRoom();
        assertEquals(0, manager.getRaiseHandUserNum());
    }
}
