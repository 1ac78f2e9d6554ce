/*
 * Drives the login screen under Robolectric against the test server that AppTestSupport controls.
 * It checks that the launcher opens LoginActivity, that a padded nickname logs in, moves to the
 * room list and starts a heartbeat, and that a refused nickname and a stopped server each show
 * their own toast. The test that stops the server brings it back in a finally block, and the
 * successful login is logged out at the end so later tests begin logged out.
 */
package im.zego.gochat.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import im.zego.gochat.AppTestSupport;
import im.zego.gochat.GochatApplication;
import im.zego.gochat.R;
import im.zego.gochat.roomlist.activity.RoomListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestSupport {

    private LoginActivity startLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void appStartsAtTheLoginScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GochatApplication);
        // The launcher is looked up from the package's launch intent rather than named, so this
        // test follows whichever activity the manifest marks as the entry point.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        assertTrue(activity instanceof LoginActivity);
        assertTrue(activity.findViewById(R.id.et_login_name) instanceof EditText);
        assertFalse(activity.findViewById(R.id.bt_login).isEnabled());
    }

    @Test
    public void loginWithNicknameOpensRoomListAndStartsHeartbeat() throws Exception {
        // a login whose first heartbeat is refused (a new server knows its uid no more) leaves the
        // heartbeat to the next login
        idle();
        LoginInfoManager.getInstance().loginUser(newName(), "avatar_1", (code, info) -> { });
        // Waits at most 500 × 20 ms = 10 s, leaving as soon as work is queued on the main looper,
        // which is where the login's answer lands; only then is the server restarted.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) { // the login's answer waits
            Thread.sleep(20);
        }
        restartServer();
        idle();

        LoginActivity activity = startLogin();
        EditText name = activity.findViewById(R.id.et_login_name);
        Button button = activity.findViewById(R.id.bt_login);
        // Spaces alone count as no nickname, so the button stays disabled. The padded name below
        // enables it, and the stored nickname is later checked without the spaces, so " x " logs
        // in as x.
        name.setText("   ");
        assertFalse(button.isEnabled());
        String nickName = newName();
        name.setText(" " + nickName + " ");
        assertTrue(button.isEnabled());
        button.performClick();

        waitFor("the room list", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent off the queue that peekNextStartedActivity only
        // looked at.
        assertEquals(RoomListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(toastShown(R.string.login_tips_success));
        long uid = LoginInfoManager.getInstance().getLoginInfo().getUid();
        assertEquals(nickName, LoginInfoManager.getInstance().getLoginInfo().getNickName());
        // The heartbeat is matched on the uid of this login, which the restarted server handed
        // out, so a heartbeat from the earlier login cannot end the wait.
        waitFor("the heartbeat", () -> SERVER_CALLS.contains("heartbeat " + uid));
        LoginInfoManager.getInstance().logoutUser(code -> { });
    }

    @Test
    public void rejectedNicknameAndNetworkFailureShowTheirToasts() throws Exception {
        LoginActivity activity = startLogin();
        EditText name = activity.findViewById(R.id.et_login_name);
        name.setText("a nickname that is longer than thirty-two characters");
        activity.findViewById(R.id.bt_login).performClick();

        // The refusal is seen as the field being cleared, and the cleared field is also why the
        // button is disabled again; the stored uid stays 0 because no login took place.
        waitFor("the refusal", () -> name.getText().length() == 0);
        assertTrue(toastShown(R.string.login_tips_fail_nickname));
        assertFalse(activity.findViewById(R.id.bt_login).isEnabled());
        assertEquals(0, LoginInfoManager.getInstance().getLoginInfo().getUid());

        stopServer();
        try {
            name.setText(newName());
            activity.findViewById(R.id.bt_login).performClick();
            waitFor("the network toast", () -> toastShown(R.string.login_tips_fail_network));
            assertFalse(activity.isFinishing());
        } finally {
            resumeServer();
        }
    }
}
