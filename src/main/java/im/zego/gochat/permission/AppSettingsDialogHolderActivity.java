/*
 * Shows a settings prompt from a transparent screen: a caller starts it for a result with four
 * texts in extras, onCreate builds the dialog from them, and either button closes the screen. The
 * confirm button first opens this app's page in the system settings, where the user can change its
 * permissions.
 */
package im.zego.gochat.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import im.zego.gochat.base.ZGBaseActivity;
import im.zego.gochat.custom.ZegoMeetingDialog;

/**
 * See-through screen that holds a dialog leading to the app's page in the system settings; either
 * button ends it.
 */
public class AppSettingsDialogHolderActivity extends ZGBaseActivity {
    private static final String TAG = "AppSettingsDialog";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_POSITIVE = "positive";
    private static final String EXTRA_NEGATIVE = "negative";

    /**
     * No result is ever set, so the caller's onActivityResult gets RESULT_CANCELED with this
     * requestCode whichever button was pressed; it has to check the permission again itself.
     */
    public static void startMeetingStyleSettingDialog(Activity activity, String title, String message,
                                                      String positive, String negative, int requestCode) {
        Intent intent = new Intent(activity, AppSettingsDialogHolderActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_POSITIVE, positive)
                .putExtra(EXTRA_NEGATIVE, negative);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager shows the dialog again by itself.
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = getIntent();
        ZegoMeetingDialog dialog = ZegoMeetingDialog.newInstance(intent.getStringExtra(EXTRA_TITLE),
                intent.getStringExtra(EXTRA_MESSAGE));
        // The positive text labels the right button and the negative text the left one.
        dialog.setRightBtnString(intent.getStringExtra(EXTRA_POSITIVE));
        dialog.setLeftBtnString(intent.getStringExtra(EXTRA_NEGATIVE));
        dialog.setDialogClickListener(new ZegoMeetingDialog.DialogClickListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                // A package URI holding this app's package name makes the settings app open this
                // app's detail page rather than a list.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)));
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
        dialog.show(getSupportFragmentManager(), TAG);
    }
}
