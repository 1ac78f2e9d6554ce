/*
 * Exercises the room list screen against the test server: paging in pages of ten with the newest
 * room first, pull-to-refresh, the empty view, paging stopped by a network failure, the k format
 * for large counts, creating a room from the bottom sheet, joining from a row and logging out.
 * Rooms are made on the server through apiData under fresh users, and the screen is handed to a
 * test only after its first page has come back. Rows are read after scrolling to them so the
 * RecyclerView has bound them. Tests that need a known room set restart the server first, leaving
 * it with no rooms.
 */
package im.zego.gochat.roomlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import im.zego.gochat.AppTestSupport;
import im.zego.gochat.R;
import im.zego.gochat.chatroom.ChatRoomActivity;
import im.zego.gochat.chatroom.ChatRoomManager;
import im.zego.gochat.login.LoginActivity;
import im.zego.gochat.login.LoginInfoManager;
import im.zego.gochat.model.LoginInfo;
import im.zego.gochat.model.RoomListInfo;
import im.zego.gochat.protocol.APIBase;
import im.zego.gochat.roomlist.activity.RoomListActivity;
import im.zego.gochat.roomlist.adapter.EmptyAndLoadMoreAdapterWrapper;
import im.zego.gochat.roomlist.adapter.RoomListAdapter;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class RoomListTest extends AppTestSupport {

    private RoomListActivity startRoomList() {
        RoomListActivity activity = Robolectric.buildActivity(RoomListActivity.class).setup().get();
        // The refresh spinner is on while the first page loads, so its end marks the answer; the
        // row counts in the tests rely on this wait.
        waitFor("the first page", () -> !((SwipeRefreshLayout) activity.findViewById(R.id.srl_room_list)).isRefreshing());
        return activity;
    }

    private static RecyclerView list(RoomListActivity activity) {
        return activity.findViewById(R.id.rv_room_list);
    }

    /** The subject that the list shows at a position. */
    private static String subject(RoomListActivity activity, int position) {
        // Scrolling first makes the list lay out the row at that position, so its text can be read
        // even past the first screen.
        list(activity).scrollToPosition(position);
        return ((TextView) row(list(activity), position).findViewById(R.id.tv_room_name)).getText().toString();
    }

    /** Rooms shown: the list's rows but the load-more row. */
    private static int rooms(RoomListActivity activity) {
        // While more pages may follow, the last row is the load-more row, so ten rooms give eleven
        // rows.
        return list(activity).getAdapter().getItemCount() - 1;
    }

    private static void createRooms(int count) {
        for (int i = 0; i < count; i++) {
            // Each room is created by a newly logged-in server user, with subjects room 0, room 1,
            // … in creation order, so the highest number is the newest.
            apiData("create_room", "uid", serverLogin(newName()), "subject", "room " + i);
        }
    }

    /** What a pull on the list does: the layout calls its refresh listener. */
    private static void pullToRefresh(RoomListActivity activity) throws Exception {
        SwipeRefreshLayout layout = activity.findViewById(R.id.srl_room_list);
        // SwipeRefreshLayout keeps its refresh listener in the private field mListener with no
        // getter, so reflection fetches it; setting refreshing first matches the state a real pull
        // leaves the layout in.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static void scrollToEnd(RoomListActivity activity) {
        RecyclerView list = list(activity);
        // Laying out the last row, the load-more row, is what asks the screen for the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        row(list, list.getAdapter().getItemCount() - 1);
    }

    @Test
    public void listPagesByCreationTimeAndRefreshes() throws Exception {
        restartServer();
        createRooms(12);
        loginAs(newName());
        RoomListActivity activity = startRoomList();
        // With 12 rooms the first page holds 10, newest first, so room 11 leads.
        assertEquals(10, rooms(activity));
        assertEquals("room 11", subject(activity, 0));

        scrollToEnd(activity);
        // The second page brings the last 2, so the oldest, room 0, lands at position 11.
        waitFor("the second page", () -> rooms(activity) == 12);
        assertEquals("room 0", subject(activity, 11));
        int calls = SERVER_CALLS.size();
        scrollToEnd(activity);
        idle();
        // The second page had 2 rooms, fewer than 10, so paging counts as done and another scroll
        // to the end makes no server call.
        assertEquals("a short page ends the paging", calls, SERVER_CALLS.size());

        list(activity).scrollToPosition(0);
        View first = row(list(activity), 0);
        // This new room is again named room 0 and is now the newest, which is how the refreshed
        // first page is recognized below.
        createRooms(1);
        pullToRefresh(activity);
        waitFor("the refresh's answer", () -> !((SwipeRefreshLayout) activity.findViewById(R.id.srl_room_list)).isRefreshing());
        // a tap on a row that the refresh has changed but not laid out yet does nothing
        first.findViewById(R.id.cl_room_list_item).performClick();
        idle();
        assertFalse(SERVER_CALLS.stream().anyMatch(call -> call.startsWith("login_room")));
        waitFor("the refreshed list", () -> rooms(activity) == 10 && subject(activity, 0).equals("room 0"));
    }

    @Test
    public void emptyListShowsEmptyView() throws Exception {
        restartServer();
        loginAs(newName());
        RoomListActivity activity = startRoomList();
        RecyclerView.Adapter<?> wrapper = list(activity).getAdapter();
        // After a server restart with no rooms, the wrapper shows one row of the empty type and no
        // load-more row.
        assertEquals(1, wrapper.getItemCount());
        assertEquals(EmptyAndLoadMoreAdapterWrapper.ITEM_TYPE_EMPTY, wrapper.getItemViewType(0));
    }

    @Test
    public void networkFailureShowsToastAndStopsPagingUntilRefresh() throws Exception {
        restartServer();
        createRooms(12);
        loginAs(newName());
        stopServer();
        RoomListActivity activity = startRoomList();
        // The server was stopped before the screen opened, so the first page fails and the network
        // toast shows.
        assertTrue(toastShown(R.string.fail_network));
        restartServer();
        createRooms(12);
        loginAs(newName());
        int calls = SERVER_CALLS.size();
        scrollToEnd(activity);
        idle();
        // The server is back with 12 rooms, yet scrolling to the end makes no call: the failed
        // load stopped paging, and only the refresh below starts it again, bringing a first page
        // of 10.
        assertEquals(calls, SERVER_CALLS.size());
        pullToRefresh(activity);
        waitFor("the list after refresh", () -> rooms(activity) == 10);
    }

    @Test
    public void countsOverAThousandShowInKWithoutALoadMoreRow() {
        // Built directly with no activity or server: two rooms, fewer than a page, so the wrapper
        // adds no load-more row and has exactly 2 rows.
        RoomListAdapter adapter = new RoomListAdapter();
        RoomListInfo info = APIBase.getGson().fromJson("{\"room_list\":["
                + "{\"subject\":\"a\",\"online_count\":999,\"speak_count\":1000},"
                + "{\"subject\":\"b\",\"online_count\":1999,\"speak_count\":12345}]}", RoomListInfo.class);
        adapter.refreshData(info.getRoomList());
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(RuntimeEnvironment.getApplication()));
        list.setAdapter(new EmptyAndLoadMoreAdapterWrapper(adapter));
        assertEquals(2, list.getAdapter().getItemCount());
        // Counts under 1000 show as they are; from 1000 they show in thousands with one decimal
        // that is cut, not rounded: 1000 gives 1.0k, 1999 gives 1.9k rather than 2.0k, 12345 gives
        // 12.3k.
        String[][] expected = {{"999", "1.0k"}, {"1.9k", "12.3k"}};
        for (int position = 0; position < 2; position++) {
            View row = row(list, position);
            assertEquals(expected[position][0], ((TextView) row.findViewById(R.id.tv_total_people)).getText().toString());
            assertEquals(expected[position][1], ((TextView) row.findViewById(R.id.tv_total_guest)).getText().toString());
        }
    }

    @Test
    public void createRoomFromSheetEntersAsHost() {
        grantMic();
        LoginInfo me = loginAs(newName());
        RoomListActivity activity = startRoomList();
        activity.findViewById(R.id.cl_add_room).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        EditText name = sheet.findViewById(R.id.et_room_name);
        assertFalse(sheet.findViewById(R.id.bt_create_room).isEnabled());
        name.setText("My room");
        sheet.findViewById(R.id.bt_create_room).performClick();

        waitFor("the room screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), intent.getComponent().getClassName());
        ChatRoomActivity room = openRoom(intent).get();
        // The creator enters as host under its own uid, sees the subject as the room's title, and
        // has the right icon shown.
        assertTrue(ChatRoomManager.getInstance().getMyUserInfo().isHost());
        assertEquals(me.getUid(), ChatRoomManager.getInstance().getMyUserInfo().getUserID());
        assertEquals("My room", ((TextView) room.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.VISIBLE, room.findViewById(R.id.right_icon).getVisibility());
    }

    @Test
    public void joinRoomFromListAsAudienceAndGoneRoomShowsToast() {
        long host = serverLogin(newName());
        String roomId = apiData("create_room", "uid", host, "subject", "Joinable").get("room_id").getAsString();
        long otherHost = serverLogin(newName());
        apiData("create_room", "uid", otherHost, "subject", "Gone soon");
        LoginInfo me = loginAs(newName());
        RoomListActivity activity = startRoomList();

        // the newest room is first: close it, then tap it
        apiData("close_room", "uid", otherHost);
        clickRoom(activity, 0);
        waitFor("the toast", () -> toastShown(R.string.room_list_join_fail_common));
        // The room closed after the list loaded, so its row is still there, but the join fails
        // with the common toast and no screen opens.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity());

        // Position 1 is the older room, Joinable, which is still open; tapping it enters as
        // audience.
        clickRoom(activity, 1);
        waitFor("the room screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        openRoom(shadowOf(activity).getNextStartedActivity());
        assertEquals(roomId, ChatRoomManager.getInstance().getRoomInfo().getRoomID());
        assertTrue(ChatRoomManager.getInstance().getMyUserInfo().isAudience());
        assertEquals(me.getUid(), ChatRoomManager.getInstance().getMyUserInfo().getUserID());
    }

    private static void clickRoom(RoomListActivity activity, int position) {
        row(list(activity), position).findViewById(R.id.cl_room_list_item).performClick();
    }

    @Test
    public void logoutReturnsToLoginWithNicknameFilled() {
        String nickName = newName();
        loginAs(nickName);
        RoomListActivity activity = startRoomList();
        activity.findViewById(R.id.iv_logout).performClick();
        // The logout icon only opens a popup; the logout itself is the popup's button.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.bt_logout).performClick();

        waitFor("the login screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertFalse(LoginInfoManager.getInstance().isLogin());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // A fresh login screen built from the intent the room list sent shows the nickname already
        // filled in.
        assertEquals(nickName, ((EditText) login.findViewById(R.id.et_login_name)).getText().toString());
    }
}
