/*
 * Robolectric tests that drive the chat room screen against a test server and against relay users
 * who stand in the room as other people. Each test logs a user in and builds a ChatRoomActivity
 * for a room, as audience, as host, or while the server is stopped. It then fires server-side
 * actions through apiData or clicks views. Finally it waits until the screen, the shared
 * ChatRoomManager singleton, toasts, dialogs or messages received by relay users match what is
 * expected. Server replies arrive asynchronously, so checks poll through waitFor, and the main
 * looper is idled by hand where the screen acts on a delay. Because the manager is a singleton,
 * each check reads its state only after the matching wait.
 */
package im.zego.gochat.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import im.zego.gochat.AppTestSupport;
import im.zego.gochat.R;
import im.zego.gochat.model.LoginInfo;
import im.zego.gochat.permission.AppSettingsDialogHolderActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class ChatRoomTest extends AppTestSupport {

    @Test
    public void roomShowsTitleHostFirstAndAudienceBelow() throws Exception {
        String hostName = newName();
        long hostUid = serverLogin(hostName);
        String roomId = apiData("create_room", "uid", hostUid, "subject", "Talk").get("room_id").getAsString();
        String firstName = newName();
        apiData("login_room", "uid", serverLogin(firstName), "room_id", roomId);
        LoginInfo me = loginAs(newName());

        Intent screen = roomScreenIntent(roomId);
        // With the server stopped, the screen's user-list request fails. The finally block resumes
        // the server even if an assertion throws, so the rest of the test still has it.
        stopServer();
        try {
            // a user list that can't be had: the user is told and leaves the room
            ChatRoomActivity failed = Robolectric.buildActivity(ChatRoomActivity.class, screen).setup().get();
            waitFor("the network toast", () -> toastShown(R.string.fail_network));
            assertTrue(failed.isFinishing());
            // After the failed load the manager must no longer hold the room, so nothing carries
            // over to the next screen.
            assertEquals(null, ChatRoomManager.getInstance().getRoomInfo());
        } finally {
            resumeServer();
        }

        // With the server back, the same room is joined normally. The host sits alone in the guest
        // list, and the earlier member and then the app's user appear in that order in the
        // audience list.
        ChatRoomActivity room = joinRoom(roomId).get();
        assertEquals("Talk", ((TextView) room.findViewById(R.id.title_text)).getText().toString());
        assertEquals(Arrays.asList(hostName), names(room, R.id.rv_guest_list));
        assertEquals(Arrays.asList(firstName, me.getNickName()), names(room, R.id.rv_audience_list));
        // As audience, the end-room icon (right_icon, which a host uses in
        // hostEndsRoomAndOthersGetClosedDialog) stays invisible, and the raise-hand button shows
        // in place of the mic button.
        assertEquals(View.VISIBLE, room.findViewById(R.id.room_bottom_title).getVisibility());
        assertEquals(View.INVISIBLE, room.findViewById(R.id.right_icon).getVisibility());
        assertEquals(View.VISIBLE, room.findViewById(R.id.iv_toolbar_raise_hand).getVisibility());
        assertEquals(View.GONE, room.findViewById(R.id.iv_toolbar_mic).getVisibility());
    }

    /** A room of a host and 500 others, who joined in the order of the uids given back. */
    private static String crowdedRoom(String hostName, long[] members) {
        // Each member gets a fresh server login before joining, so members[i] holds the uid of the
        // i-th user to join. Callers read the array afterwards to act on particular users.
        String roomId = apiData("create_room", "uid", serverLogin(hostName), "subject", "Crowd").get("room_id").getAsString();
        for (int i = 0; i < members.length; i++) {
            members[i] = serverLogin(newName());
            apiData("login_room", "uid", members[i], "room_id", roomId);
        }
        return roomId;
    }

    @Test
    public void crowdedRoomSetsUpOnceItsLastUserPageIsIn() {
        String hostName = newName();
        String roomId = crowdedRoom(hostName, new long[500]);
        loginAs(newName());
        // The screen is built directly rather than through joinRoom, so the test can look at it
        // before the whole user list has arrived.
        ChatRoomActivity room = Robolectric.buildActivity(ChatRoomActivity.class, roomScreenIntent(roomId)).setup().get();
        ChatRoomManager manager = ChatRoomManager.getInstance();
        RecyclerView audience = room.findViewById(R.id.rv_audience_list);

        // 500 of the room's 502 users (host, 500 members, the app's user) are loaded at this
        // point. Until the rest arrive, the app's own entry is missing and the audience list stays
        // empty, so the lists are filled only after the last page.
        waitFor("the first page", () -> manager.getUserModelMap().size() == 500);
        assertEquals(null, manager.getMyUserInfo());
        assertEquals(0, audience.getAdapter().getItemCount());
        // Idling the main looper for a second lets delayed work posted to it run, after which the
        // remaining page can arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // 501 is the 500 members plus the app's user; the host is counted in the guest list
        // instead.
        waitFor("the last page", () -> audience.getAdapter().getItemCount() == 501);
        assertTrue(manager.getMyUserInfo().isAudience());
        assertEquals(Arrays.asList(hostName), names(room, R.id.rv_guest_list));
        assertEquals(View.VISIBLE, room.findViewById(R.id.iv_toolbar_raise_hand).getVisibility());
    }

    @Test
    public void crowdedRoomSetsUpWhenMembersLeaveBetweenPages() {
        String hostName = newName();
        long[] members = new long[500];
        String roomId = crowdedRoom(hostName, members);
        LoginInfo me = loginAs(newName());
        ChatRoomActivity room = Robolectric.buildActivity(ChatRoomActivity.class, roomScreenIntent(roomId)).setup().get();
        ChatRoomManager manager = ChatRoomManager.getInstance();
        waitFor("the first page", () -> manager.getUserModelMap().size() == 500);
        awaitRelayLogin(me.getUid());

        // members[499] joined last, so it lies beyond the first page, yet the manager counts its
        // raised hand from the notification alone.
        apiData("raise_hand", "uid", members[499], "raise_hand", 2);
        waitFor("the raised hand", () -> manager.getRaiseHandUserNum() == 1);
        // two leave from the first page, so we move onto it and the second page comes back empty
        apiData("quit_room", "uid", members[0]);
        apiData("quit_room", "uid", members[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the last page", () -> room.<RecyclerView>findViewById(R.id.rv_guest_list).getAdapter().getItemCount() == 1);
        // The app's own entry is never loaded in this case, so the manager has no user info for it
        // and the raise-hand button is hidden. The screen still sets up, with the host as the only
        // guest.
        assertEquals(null, manager.getMyUserInfo());
        assertEquals(Arrays.asList(hostName), names(room, R.id.rv_guest_list));
        assertEquals(View.GONE, room.findViewById(R.id.iv_toolbar_raise_hand).getVisibility());

        // Even in this state the screen still reacts to the room closing by showing the audience's
        // closed-room dialog.
        apiData("close_room", "uid", serverLogin(hostName));
        waitFor("the closed dialog", () -> dialogSaying(R.string.end_audience_msg) != null);
    }

    @Test
    public void audienceRaisesAndLowersHand() {
        grantMic();
        RelayUser host = roomByOtherHost("Hands");
        LoginInfo me = loginAs(newName());
        ChatRoomActivity room = joinRoom(host.roomId).get();

        room.findViewById(R.id.iv_toolbar_raise_hand).performClick();
        // The relay host must get a 6002 message whose type is 1 and whose first user carries
        // raise_hand 2. The manager then marks the hand raised, and a success toast shows.
        JsonObject raised = host.await(6002);
        assertEquals(1, raised.get("type").getAsInt());
        assertEquals(2, raised.getAsJsonArray("users").get(0).getAsJsonObject().get("raise_hand").getAsInt());
        waitFor("the raised hand", () -> ChatRoomManager.getInstance().getMyUserInfo().isRaisedHand()
                && toastShown(R.string.raise_hand_tip_success));

        // A second click on the same button lowers the hand: the host's next 6002 message carries
        // raise_hand 1 for the app's uid.
        room.findViewById(R.id.iv_toolbar_raise_hand).performClick();
        JsonObject lowered = host.await(6002);
        assertEquals(1, lowered.getAsJsonArray("users").get(0).getAsJsonObject().get("raise_hand").getAsInt());
        waitFor("the lowered hand", () -> !ChatRoomManager.getInstance().getMyUserInfo().isRaisedHand());
        assertEquals(me.getUid(), lowered.getAsJsonArray("users").get(0).getAsJsonObject().get("uid").getAsLong());
    }

    @Test
    public void hostSeesRaisedHandsAndInvitesFromTheList() {
        grantMic();
        loginAs(newName());
        ChatRoomActivity room = hostRoom("Hands").get();
        // The host's room was created through the screen, so its ID is read from the manager for
        // the other user to join.
        RelayUser guest = joinByOther(ChatRoomManager.getInstance().getRoomInfo().getRoomID());
        TextView badge = room.findViewById(R.id.tv_raise_hand_num);

        // A raise made on the server for the guest must show on the host's badge as 1.
        apiData("raise_hand", "uid", guest.uid, "raise_hand", 2);
        waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("1"));
        room.findViewById(R.id.rl_raise_hand_list).performClick();
        // The raise-hand list opens in a popup window, which is reached through the application's
        // shadow because it is not among the activity's views.
        View popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        RecyclerView hands = popup.findViewById(R.id.rv_raise_hand_list);
        waitFor("the raise-hand list", () -> rows(hands).size() == 1);
        assertEquals(View.GONE, popup.findViewById(R.id.raise_hand_list_empty).getVisibility());
        // read from the row as it is laid out now, since an invite rebinds it
        Supplier<TextView> invite = () -> row(hands, 0).findViewById(R.id.bt_raise_hand_invite_onstage);
        invite.get().performClick();
        // The invite must reach the guest as a 6004 message whose target_uid is the guest's own
        // uid, as a string.
        assertEquals(String.valueOf(guest.uid), guest.await(6004).get("target_uid").getAsString());
        waitFor("the invited button", () -> invite.get().getText().toString().equals(text(R.string.raise_hand_invited_button)));
        assertTrue(invite.get().isSelected());

        // raise_hand 1 takes the guest out of the count. The badge turns invisible, and reopening
        // the list shows the empty view in place of the list.
        apiData("raise_hand", "uid", guest.uid, "raise_hand", 1);
        waitFor("no badge", () -> badge.getVisibility() == View.INVISIBLE);
        assertEquals(0, ChatRoomManager.getInstance().getRaiseHandUserNum());
        room.findViewById(R.id.rl_raise_hand_list).performClick();
        waitFor("the emptied list", () -> rows(popup.findViewById(R.id.rv_raise_hand_list)).isEmpty());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.raise_hand_list_empty).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.rv_raise_hand_list).getVisibility());
    }

    /** The host invites the app's user, who agrees in the dialog. */
    private static void acceptInvitation(RelayUser host, LoginInfo me) {
        // The invite is sent on the server in the host's name. The wait at the end only passes
        // once the manager records the app's user as a stage guest, so callers can act as a guest
        // straight after.
        apiData("invite", "uid", host.uid, "target_uid", me.getUid());
        waitFor("the invitation", () -> dialogSaying(R.string.invite_msg) != null);
        clickDialogButton(R.string.invite_msg, DialogInterface.BUTTON_POSITIVE);
        waitFor("the stage", () -> ChatRoomManager.getInstance().getMyUserInfo().isStageGuest());
    }

    @Test
    public void invitedAudienceAgreesAndPublishes() {
        grantMic();
        RelayUser host = roomByOtherHost("Stage");
        LoginInfo me = loginAs(newName());
        ChatRoomActivity room = joinRoom(host.roomId).get();

        acceptInvitation(host, me);
        // Once on stage the app must publish a stream, which the host sees as a stream_add event
        // carrying the app user's uid as a string.
        JsonObject stream = host.awaitEvent(event -> event.get("kind").getAsString().equals("stream_add"));
        assertEquals(String.valueOf(me.getUid()), stream.get("user_id").getAsString());
        assertTrue(names(room, R.id.rv_guest_list).contains(me.getNickName()));
        assertFalse(names(room, R.id.rv_audience_list).contains(me.getNickName()));
        // As a guest the user moves from the audience list to the guest list, and the toolbar
        // shows the mic button.
        assertEquals(View.VISIBLE, room.findViewById(R.id.iv_toolbar_mic).getVisibility());
    }

    @Test
    public void refusedInvitationShowsToastToHost() {
        grantMic();
        loginAs(newName());
        ChatRoomActivity room = hostRoom("Stage").get();
        RelayUser audience = joinByOther(ChatRoomManager.getInstance().getRoomInfo().getRoomID());
        waitFor("the audience member", () -> names(room, R.id.rv_audience_list).size() == 1);

        // Clicking the first audience row opens a command popup. Choosing invite sends the member
        // a 6004 message, and its invite_token is needed to answer.
        rows(room.findViewById(R.id.rv_audience_list)).get(0).performClick();
        clickPopupCommand(R.string.raise_hand_invite_button);
        String token = audience.await(6004).get("invite_token").getAsString();
        // An answer of type 1 makes the host show the member's name, as read from its list row,
        // followed by the failure text in a toast.
        apiData("respond_invite", "uid", audience.uid, "invite_token", token, "type", 1);
        String name = names(room, R.id.rv_audience_list).get(0);
        waitFor("the refusal", () -> toastShown(name + text(R.string.invite_host_tip_fail)));
    }

    /** Another user joins the app host's room and goes on stage at the host's invitation. */
    private static RelayUser guestOnStage(ChatRoomActivity room) {
        RelayUser guest = joinByOther(ChatRoomManager.getInstance().getRoomInfo().getRoomID());
        // The invite goes out in the host's name, using the uid the manager holds for the app's
        // user. The guest answers with type 2 and the token from its 6004 message.
        apiData("invite", "uid", ChatRoomManager.getInstance().getMyUserInfo().getUserID(), "target_uid", guest.uid);
        apiData("respond_invite", "uid", guest.uid, "invite_token", guest.await(6004).get("invite_token").getAsString(), "type", 2);
        // A guest list of two is the host plus the new guest, which shows the guest has gone on
        // stage.
        waitFor("the guest on stage", () -> names(room, R.id.rv_guest_list).size() == 2);
        return guest;
    }

    @Test
    public void hostTurnsGuestMicOffAndSetsGuestToAudience() {
        grantMic();
        loginAs(newName());
        ChatRoomActivity room = hostRoom("Manage").get();
        guestOnStage(room);

        // The guest is at row 1 because the host fills row 0.
        rows(room.findViewById(R.id.rv_guest_list)).get(1).performClick();
        clickPopupCommand(R.string.manage_turn_off_microphone);
        // The guest's mic icon becomes visible once the mute has taken effect.
        waitFor("the muted guest", () -> rows(room.findViewById(R.id.rv_guest_list)).get(1)
                .findViewById(R.id.iv_mic).getVisibility() == View.VISIBLE);

        rows(room.findViewById(R.id.rv_guest_list)).get(1).performClick();
        // Setting the guest to audience must move it out of the guest list, leaving the host there
        // alone, and into the audience list.
        clickPopupCommand(R.string.manage_set_as_audience);
        waitFor("the guest in the audience", () -> names(room, R.id.rv_guest_list).size() == 1
                && names(room, R.id.rv_audience_list).size() == 1);
    }

    @Test
    public void guestStepsDown() {
        grantMic();
        RelayUser host = roomByOtherHost("Step down");
        LoginInfo me = loginAs(newName());
        ChatRoomActivity room = joinRoom(host.roomId).get();
        acceptInvitation(host, me);
        waitFor("my row on stage", () -> names(room, R.id.rv_guest_list).contains(me.getNickName()));

        // The app user's row is found by the index of its name, since the host's row also sits in
        // the guest list.
        rows(room.findViewById(R.id.rv_guest_list)).get(names(room, R.id.rv_guest_list).indexOf(me.getNickName())).performClick();
        clickPopupCommand(R.string.down_stage_button);
        waitFor("the audience", () -> ChatRoomManager.getInstance().getMyUserInfo().isAudience()
                && toastShown(R.string.down_stage_tip));
        // Stepping down ends publishing, which the host sees as a stream_delete event for the app
        // user's uid.
        JsonObject stream = host.awaitEvent(event -> event.get("kind").getAsString().equals("stream_delete"));
        assertEquals(String.valueOf(me.getUid()), stream.get("user_id").getAsString());
        assertTrue(names(room, R.id.rv_audience_list).contains(me.getNickName()));
        // Back in the audience, the user appears in the audience list and the raise-hand button
        // returns.
        assertEquals(View.VISIBLE, room.findViewById(R.id.iv_toolbar_raise_hand).getVisibility());
    }

    @Test
    public void micButtonTurnsMicOffAndOn() {
        grantMic();
        loginAs(newName());
        ChatRoomActivity room = hostRoom("Mic").get();
        // Each click flips the mic, and the waits read the mic state from the manager rather than
        // from the view.
        room.findViewById(R.id.iv_toolbar_mic).performClick();
        waitFor("the mic off", () -> !ChatRoomManager.getInstance().getMyUserInfo().isMicOpen());
        room.findViewById(R.id.iv_toolbar_mic).performClick();
        waitFor("the mic on", () -> ChatRoomManager.getInstance().getMyUserInfo().isMicOpen());
    }

    @Test
    public void withoutPermissionFirstAskSystemThenOpenSettingsDialog() {
        loginAs(newName());
        ChatRoomActivity room = hostRoom("No mic").get();
        ShadowActivity shadow = shadowOf(room);
        // grantMic is not called here, so entering the room as host first asks the system for
        // RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadow.getLastRequestedPermission().requestedPermissions[0]);

        // A mic click while access is still denied starts the holder activity for a result instead
        // of asking again. The test builds that activity from the same intent to reach its dialog.
        room.findViewById(R.id.iv_toolbar_mic).performClick();
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.getComponent().getClassName());
        AppSettingsDialogHolderActivity holder = Robolectric.buildActivity(AppSettingsDialogHolderActivity.class, settings).setup().get();
        // idle lets the holder's dialog fragment be added before its view is read.
        idle();
        View dialog = holder.getSupportFragmentManager().getFragments().get(0).getView();
        assertEquals(text(R.string.microphone_privacy_msg), ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        // right_btn opens the app-details settings screen and finishes the holder.
        dialog.findViewById(R.id.right_btn).performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(holder).getNextStartedActivity().getAction());
        assertTrue(holder.isFinishing());
    }

    @Test
    public void audienceLeavesAtOnce() {
        RelayUser host = roomByOtherHost("Leave");
        LoginInfo me = loginAs(newName());
        ChatRoomActivity room = joinRoom(host.roomId).get();
        // Audience members leave with no confirm dialog: the screen is already finishing right
        // after the click.
        room.findViewById(R.id.iv_leave_room).performClick();
        assertTrue(room.isFinishing());
        // The filter skips 6003 messages until one has a delta of -1. That message must carry the
        // app user's uid.
        JsonObject left = host.await(6003, data -> data.getAsJsonArray("users").get(0).getAsJsonObject().get("delta").getAsInt() == -1);
        assertEquals(me.getUid(), left.getAsJsonArray("users").get(0).getAsJsonObject().get("uid").getAsLong());
    }

    @Test
    public void hostLeavingHandsOverToGuest() {
        grantMic();
        loginAs(newName());
        ChatRoomActivity room = hostRoom("Hand over").get();
        RelayUser guest = guestOnStage(room);

        // With a guest on stage, leaving asks the host to hand the room over. Agreeing finishes
        // the screen at once.
        room.findViewById(R.id.iv_leave_room).performClick();
        clickDialogButton(R.string.leave_designate_msg, DialogInterface.BUTTON_POSITIVE);
        assertTrue(room.isFinishing());
        // The filter skips 6002 messages until one has role 3. It must have type 2 and name the
        // guest.
        JsonObject handover = guest.await(6002, data -> data.getAsJsonArray("users").get(0).getAsJsonObject().get("role").getAsInt() == 3);
        assertEquals(2, handover.get("type").getAsInt());
        assertEquals(guest.uid, handover.getAsJsonArray("users").get(0).getAsJsonObject().get("uid").getAsLong());
    }

    @Test
    public void guestBecomesHostWhenHostLeaves() {
        grantMic();
        RelayUser host = roomByOtherHost("New host");
        LoginInfo me = loginAs(newName());
        ChatRoomActivity room = joinRoom(host.roomId).get();
        acceptInvitation(host, me);

        // When the host quits while the app's user is on stage, the user becomes host, sees the
        // designate dialog, and gets the end-room icon.
        apiData("quit_room", "uid", host.uid);
        waitFor("the new-host dialog", () -> dialogSaying(R.string.designate_msg) != null);
        assertTrue(ChatRoomManager.getInstance().getMyUserInfo().isHost());
        assertEquals(View.VISIBLE, room.findViewById(R.id.right_icon).getVisibility());
    }

    @Test
    public void lonelyHostLeavingClosesRoom() {
        grantMic();
        loginAs(newName());
        ChatRoomActivity room = hostRoom("Alone").get();
        RelayUser audience = joinByOther(ChatRoomManager.getInstance().getRoomInfo().getRoomID());
        // With only audience in the room, leaving offers to end it, and agreeing sends the
        // audience member a 6006 message.
        room.findViewById(R.id.iv_leave_room).performClick();
        clickDialogButton(R.string.leave_end_msg, DialogInterface.BUTTON_POSITIVE);
        assertTrue(room.isFinishing());
        assertNotNull(audience.await(6006));
    }

    @Test
    public void hostEndsRoomAndOthersGetClosedDialog() {
        grantMic();
        loginAs(newName());
        ChatRoomActivity room = hostRoom("End").get();
        RelayUser audience = joinByOther(ChatRoomManager.getInstance().getRoomInfo().getRoomID());
        // right_icon ends the room after the end_host_msg dialog. The screen finishes and the
        // manager drops the room asynchronously, hence the wait before the check.
        room.findViewById(R.id.right_icon).performClick();
        clickDialogButton(R.string.end_host_msg, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(audience.await(6006));
        waitFor("the room to close", room::isFinishing);
        assertEquals(null, ChatRoomManager.getInstance().getRoomInfo());
    }

    @Test
    public void audienceGetsClosedDialogWhenHostEndsRoom() {
        RelayUser host = roomByOtherHost("Closing");
        loginAs(newName());
        ChatRoomActivity room = joinRoom(host.roomId).get();
        apiData("close_room", "uid", host.uid);
        waitFor("the room-closed dialog", () -> dialogSaying(R.string.end_audience_msg) != null);
        // Pressing the closed-room dialog's neutral button finishes the screen.
        clickDialogButton(R.string.end_audience_msg, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(room.isFinishing());
    }

    @Test
    public void usersJoiningAndLeavingAppearAndDisappear() {
        grantMic();
        loginAs(newName());
        ChatRoomActivity room = hostRoom("Live").get();
        String roomId = ChatRoomManager.getInstance().getRoomInfo().getRoomID();
        String name = newName();
        long other = serverLogin(name);
        apiData("login_room", "uid", other, "room_id", roomId);
        // A user joining or quitting on the server must appear in or vanish from the host's
        // audience list without any action on the screen.
        waitFor("the new user", () -> names(room, R.id.rv_audience_list).contains(name));
        apiData("quit_room", "uid", other);
        waitFor("the user gone", () -> names(room, R.id.rv_audience_list).isEmpty());
        // room_bottom_title is hidden once the audience list is empty.
        assertEquals(View.GONE, room.findViewById(R.id.room_bottom_title).getVisibility());
    }

    @Test
    public void talkingRingShowsForOpenMicWithSound() {
        grantMic();
        loginAs(newName());
        ChatRoomActivity room = hostRoom("Talk").get();
        // After a second of idle time, the host's open mic shows the talking ring on row 0. Once
        // the mic is off, another idle second must hide it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, rows(room.findViewById(R.id.rv_guest_list)).get(0).findViewById(R.id.iv_avatar_talking).getVisibility());

        room.findViewById(R.id.iv_toolbar_mic).performClick();
        waitFor("the mic off", () -> !ChatRoomManager.getInstance().getMyUserInfo().isMicOpen());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, rows(room.findViewById(R.id.rv_guest_list)).get(0).findViewById(R.id.iv_avatar_talking).getVisibility());
    }

    @Test
    public void lostConnectionRejoinsAndGoneRoomShowsClosedDialog() throws Exception {
        RelayUser host = roomByOtherHost("Flaky");
        LoginInfo me = loginAs(newName());
        ChatRoomActivity room = joinRoom(host.roomId).get();
        // SERVER_CALLS is cleared so the check below sees only calls made after the drop.
        SERVER_CALLS.clear();
        // a poll waits up to 10 s: the next one finds the server gone
        stopServer();
        // Sleeping past one poll's wait while the server is down makes the next poll fail. When
        // the server returns, the screen rejoins the room, seen as a new login_room call with the
        // user's uid.
        Thread.sleep(11_000);
        resumeServer();
        waitFor("the new login", () -> SERVER_CALLS.contains("login_room " + me.getUid()));
        assertFalse(room.isFinishing());

        stopServer();
        Thread.sleep(11_000);
        // This time the server comes back through restartServer rather than resumeServer, and the
        // rejoin ends in the closed-room dialog instead of the screen staying open.
        restartServer();
        waitFor("the room-closed dialog", () -> dialogSaying(R.string.end_audience_msg) != null);
    }

    @Test
    public void enteringStartsKeepAliveServiceAndLeavingStopsIt() {
        grantMic();
        loginAs(newName());
        ActivityController<ChatRoomActivity> controller = hostRoom("Service");
        // Entering the room starts ChatRoomService. Leaving through the end dialog and destroying
        // the activity stops it.
        Intent started = shadowOf(controller.get()).getNextStartedService();
        assertEquals(ChatRoomService.class.getName(), started.getComponent().getClassName());
        controller.get().findViewById(R.id.iv_leave_room).performClick();
        clickDialogButton(R.string.leave_end_msg, DialogInterface.BUTTON_POSITIVE);
        controller.pause().stop().destroy();
        assertEquals(ChatRoomService.class.getName(), shadowOf(controller.get()).getNextStoppedService().getComponent().getClassName());

        // The service is then built from the started intent alone, to check that creating it posts
        // a foreground notification.
        ChatRoomService service = Robolectric.buildService(ChatRoomService.class, started).create().get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
