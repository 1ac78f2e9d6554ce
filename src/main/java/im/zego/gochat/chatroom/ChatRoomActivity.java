/*
 * Runs the chat room screen: it lists the people on stage and in the audience, follows the
 * server's room and user notifications, and turns the bottom bar, avatar taps and back key into
 * requests to ChatRoomManager. onCreate builds the views, then asks for the user list; only when
 * that succeeds does onRoomInitSuccess set up role-specific UI and audio publishing and register
 * this activity for RTC events. Most actions only send a request and leave the screen alone; the
 * lists and the bottom bar change later, when the matching state notification comes back through
 * onUserStateUpdateNotify. The myUid field is shared by all requests and is reassigned as more
 * reliable sources of the user ID become available.
 */
package im.zego.gochat.chatroom;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import im.zego.gochat.GochatApplication;
import im.zego.gochat.R;
import im.zego.gochat.base.ZGBaseActivity;
import im.zego.gochat.chatroom.adapter.ChatRoomAudienceAdapter;
import im.zego.gochat.chatroom.adapter.ChatRoomStageGuestAdapter;
import im.zego.gochat.chatroom.adapter.IAudienceDataChangeListener;
import im.zego.gochat.chatroom.adapter.IAvatarClickListener;
import im.zego.gochat.custom.ProcessView;
import im.zego.gochat.custom.RaiseHandListPopWindow;
import im.zego.gochat.custom.RoomBottomView;
import im.zego.gochat.custom.ScrollGridLayoutManager;
import im.zego.gochat.custom.ZegoPopupWindow;
import im.zego.gochat.login.LoginInfoManager;
import im.zego.gochat.model.NotifyInvitedInfo;
import im.zego.gochat.model.NotifyRefuseInviteInfo;
import im.zego.gochat.model.NotifyUserListUpdateInfo;
import im.zego.gochat.model.NotifyUserStateUpdateInfo;
import im.zego.gochat.model.RoomInfo;
import im.zego.gochat.model.UserInfo;
import im.zego.gochat.permission.AppSettingsDialogHolderActivity;
import im.zego.gochat.permission.PermissionUtils;
import im.zego.gochat.protocol.ILoginRoomCallback;
import im.zego.gochat.protocol.RoomAPI;
import im.zego.gochat.rtc.RTCSDKManager;
import im.zego.gochat.rtc.callbacks.IRTCCommonCallback;
import im.zego.gochat.rtc.callbacks.IRTCEventCallback;
import im.zego.gochat.utils.MiscUtils;
import im.zego.gochat.utils.SharedPreferencesUtil;
import im.zego.gochat.utils.ToastUtil;

import java.util.HashMap;

public class ChatRoomActivity extends ZGBaseActivity implements View.OnClickListener,
        RoomBottomView.IRoomBottomViewCallBack, IAvatarClickListener, IRTCEventCallback,
        IAudienceDataChangeListener, IRaiseHandNumChangeNotify {
    private static final String TAG = "ChatRoomActivity";
    /**
     * Request codes passed to the system permission dialog; onRequestPermissionsResult uses them
     * to tell which flow asked, so it can either update the mic state or carry on with raising a
     * hand.
     */
    private static final int PERMISSION_REQUEST_AUDIO_COMMON = 256;
    private static final int PERMISSION_REQUEST_AUDIO_RAISE_HAND = 257;
    /**
     * Passed to the settings dialog activity when the permission prompt is not shown again.
     */
    private static final int REQUEST_CODE_FOR_MIC = 512;

    private RecyclerView guestRecyclerView;
    private ChatRoomStageGuestAdapter stageGuestAdapter;
    private ChatRoomAudienceAdapter audienceAdapter;
    private RecyclerView audienceRecyclerView;
    /**
     * Built once in initView and reused; its contents are refreshed each time the raise-hand list
     * is fetched.
     */
    private RaiseHandListPopWindow raiseHandListPopWindow;
    private RoomBottomView bottomView;
    private ImageView rightIcon;
    private TextView centerText;
    /**
     * Progress overlay shown over the root view while closeRoom or raiseHand is pending; each
     * callback dismisses it on both success and failure.
     */
    private ProcessView processView;
    private TextView roomBottomTitle;
    private View mPopupWindowShadow;
    /**
     * Holds whichever avatar popup was built most recently; each avatar tap replaces it with a new
     * window.
     */
    private ZegoPopupWindow onstagePopwindow;

    private AlertDialog.Builder inviteDialogBuilder;
    /**
     * Kept so that a second invitation arriving while this dialog is still showing can be ignored.
     */
    private AlertDialog inviteDialog;
    /**
     * Set from the login manager when the activity is constructed, replaced in onCreate by the
     * stored login ID, and replaced again by the room's own-user record once the user list
     * arrives.
     */
    private long myUid = LoginInfoManager.getInstance().getLoginInfo().getUid();

    /**
     * Sets up the screen in a fixed order: layout, login check, room check, views, then the user
     * list request and the background service. initView must run before pullUserList, because the
     * list callback fills the adapters it creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 23 and later, the light-status-bar flag makes the status bar icons dark so that
        // they show against the room background set in setStatusBar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = getWindow();
            View decor = window.getDecorView();
            //黑色字体
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_chat_room);
        // When no login is present, a new login is started, but the method goes on to the
        // room-info check below.
        if (LoginInfoManager.getInstance().isLogin() == false) {
            GochatApplication.restartLogin();
        } else {
            myUid = SharedPreferencesUtil.getLoginInfo().getUid();
        }

        // Without room info there is nothing to show, so the activity finishes before any views,
        // requests or service are created; onDestroy still runs its cleanup afterwards.
        if (ChatRoomManager.getInstance().getRoomInfo() == null) {
            finish();
            return;
        }

        initView();
        setStatusBar();
        pullUserList();
        startChatRoomService();
    }

    /**
     * Cleanup mirrors the setup: the service started in onCreate is stopped, and the RTC listener
     * and raise-hand count listener registered in onRoomInitSuccess or the state handler are
     * removed so that this finished activity no longer receives callbacks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopChatRoomService();

        RTCSDKManager.getInstance().removeListener(this);

        ChatRoomManager.getInstance().setOnRaiseHandNumChangeNotify(null);
    }

    /**
     * Clearing the translucent flag and adding the system-bar-background flag is what allows
     * setStatusBar's color to take effect.
     */
    private void setStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.room_bg));
    }

    /**
     * Builds both grids and the bottom bar and wires this activity in as their callback. Nothing
     * here depends on the user's role; that is applied after the user list loads.
     */
    private void initView() {

        rightIcon = findViewById(R.id.right_icon);
        centerText = findViewById(R.id.title_text);
        // The title falls back to the app name if room info is gone by the time the views are
        // built.
        if (ChatRoomManager.getInstance().getRoomInfo() != null) {
            centerText.setText(ChatRoomManager.getInstance().getRoomInfo().getSubject());
        } else {
            centerText.setText(R.string.app_name);
        }
        // The top-right icon is given its image and click handler here but stays hidden until the
        // user is known to be the host.
        rightIcon.setImageResource(R.mipmap.nav_end);
        rightIcon.setOnClickListener(this);


        guestRecyclerView = findViewById(R.id.rv_guest_list);

        mPopupWindowShadow = findViewById(R.id.popup_window_shadow);

        stageGuestAdapter = new ChatRoomStageGuestAdapter(this);
        // Stage guests are laid out three per row and the audience four per row; scrolling is
        // turned off in both grids.
        ScrollGridLayoutManager guestLayoutManager = new ScrollGridLayoutManager(this,3);
        guestLayoutManager.setScrollEnabled(false);
        guestRecyclerView.setLayoutManager(guestLayoutManager);
        guestRecyclerView.setAdapter(stageGuestAdapter);

        audienceRecyclerView = findViewById(R.id.rv_audience_list);
        audienceAdapter = new ChatRoomAudienceAdapter(this);
        ScrollGridLayoutManager audienceLayoutManager = new ScrollGridLayoutManager(this,4);
        audienceLayoutManager.setScrollEnabled(false);
        audienceRecyclerView.setLayoutManager(audienceLayoutManager);
        audienceRecyclerView.setAdapter(audienceAdapter);

        raiseHandListPopWindow = new RaiseHandListPopWindow(this);

        bottomView = findViewById(R.id.bottom_toolbar);
        bottomView.setCallBack(this);
        processView = new ProcessView(this);
        roomBottomTitle = findViewById(R.id.room_bottom_title);

        // The audience adapter reports its size through onDataChange, which shows or hides the
        // audience section title.
        audienceAdapter.setIAudienceDataChangeListener(this);
    }

    /**
     * Fetches the room's user list for myUid; only after success does role-dependent setup happen,
     * so a failure leaves the room before any audio is published or listener is added.
     */
    private void pullUserList() {
        ChatRoomManager.getInstance().getUserList(myUid, new IExecuteCallback() {
            @Override
            public void onSuccess() {
                onRoomInitSuccess();
            }

            @Override
            public void onFailed(int errorCode) {
                // The room can't be shown without its user list, so the user is told and leaves it.
                ToastUtil.showWarnToast(errorCode == -2 ? R.string.fail_network : R.string.room_list_join_fail_common);
                // The room is logged out before finishing, so the activity does not leave a
                // half-joined room behind.
                ChatRoomManager.getInstance().logoutRoom();
                finish();
            }
        });
    }

    /**
     * Runs once the user list is in ChatRoomManager: both adapters copy it, then the own-user
     * record decides the role-specific UI. The RTC listener is added last, whether or not the own
     * record was found.
     */
    private void onRoomInitSuccess() {
        audienceAdapter.initUserList();
        stageGuestAdapter.initUserList();

        // Our own user can be missing from the list, when members left between its pages; then
        // nothing here that depends on our role is set up.
        UserInfo userInfo = ChatRoomManager.getInstance().getMyUserInfo();
        if (userInfo != null) {
            if (userInfo.isHost()) {
                rightIcon.setVisibility(View.VISIBLE);
            }

            myUid = userInfo.getUserID();
            // The bottom bar is laid out from the role and the mic flag stored on the server
            // record, not from the device's permission state.
            bottomView.setBottomView(userInfo.getRole(), userInfo.isMicOpen());

            // 房主 或 主播，如果开直播推流
            if (userInfo.isHost() || userInfo.isStageGuest()) {
                // Audio is only published when the record permission is already granted. Otherwise
                // the permission request uses the common code, whose result updates the mic flag
                // on the server and does not start publishing here.
                if (PermissionUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
                    RTCSDKManager.getInstance().startPublishAudio(new IRTCCommonCallback() {
                        @Override
                        public void onRTCCallback(int i) {
                            Log.d(TAG, "rtc startPublishAudio errorCode:" + i);
                        }
                    });
                } else {
                    requestAudioPermission(PERMISSION_REQUEST_AUDIO_COMMON);
                }
            }

            // 房主监听举手人数变化
            if (userInfo.isHost()) {
                // Only the host receives raise-hand count updates; onUserStateUpdateNotify moves
                // this registration when the host role changes hands.
                ChatRoomManager.getInstance().setOnRaiseHandNumChangeNotify(this);
            }
        }

        RTCSDKManager.getInstance().addListener(this);
    }

    private void pullRaiseHandList() {
        // The popup is refreshed only when the fetch succeeds and the list is non-null; on failure
        // the popup keeps showing what it last had.
        ChatRoomManager.getInstance().getRaiseHandList(myUid, 1, 5000, new IExecuteCallback() {
            @Override
            public void onSuccess() {
                if (ChatRoomManager.getInstance().getRaiseHandList() != null) {
                    raiseHandListPopWindow.initRaiseHandList();
                }
            }

            @Override
            public void onFailed(int errorCode) {

            }
        });
    }

    /**
     * 请求音频权限
     * @param requestCode
     */
    private void requestAudioPermission(int requestCode) {
        // The system prompt is used only once, tracked by a stored flag; every later request opens
        // the settings dialog instead. On that path no onRequestPermissionsResult follows, so a
        // pending raise-hand request does not continue from here.
        if (SharedPreferencesUtil.isFirstShowAudioPermission()) {
            // SharedPreferences 缓存首次显示麦克风权限申请页
            SharedPreferencesUtil.setFirstShowAudioPermission(false);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, requestCode);
        } else {
            startSettingMic();
        }

    }

    /**
     * 跳转到AppSettingsDialogHolderActivity
     */
    private void startSettingMic() {
        // Opens the dialog activity with the privacy title and message and the two button labels,
        // returning under REQUEST_CODE_FOR_MIC.
        AppSettingsDialogHolderActivity.startMeetingStyleSettingDialog(this,
                getString(R.string.microphone_privacy_title),
                getString(R.string.microphone_privacy_msg),
                getString(R.string.setting),
                getString(R.string.cancel),
                REQUEST_CODE_FOR_MIC);
    }

    /**
     * Handles the result of the system prompt. An empty grantResults array, for example when the
     * prompt is dismissed, counts as denied in each check below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Read before the branch. Every use of userInfo below comes from the common-code branch.
        UserInfo userInfo = ChatRoomManager.getInstance().getMyUserInfo();

        if (requestCode == PERMISSION_REQUEST_AUDIO_COMMON) {
            // Reports the new mic state for the user's own ID and keeps the current onstage state.
            // If the permission was refused, the mic is reported closed.
            ChatRoomManager.getInstance().setUserInfo(myUid, myUid,
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED,
                    userInfo.getOnstageState(), 1,
                new IExecuteCallback() {
                    @Override
                    public void onSuccess() {}

                    @Override
                    public void onFailed(int errorCode) {}
                });
            // The local UI is changed at once instead of waiting for a notification: the bottom
            // bar, the cached own record, and then the own tile on stage, which reads the updated
            // record.
            bottomView.setBottomView(userInfo.getRole(),
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            userInfo.setMicOpen(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            stageGuestAdapter.onUserMicStatusChanged(userInfo);
        } else if (requestCode == PERMISSION_REQUEST_AUDIO_RAISE_HAND) {
            // A grant carries on with the raise-hand request that was waiting for it; a denial
            // only shows a warning and leaves the hand state as it was.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                raiseHand();
            } else {
                ToastUtil.showWarnToast(getString(R.string.raise_hand_tip_fail));
            }
        }
    }

    /**
     * 退出房间页的右上角点击时间，仅点击“结束直播”
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Only the top-right icon is handled. onRoomInitSuccess and the state handler show it only
        // to the host.
        if (v.getId() == R.id.right_icon) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.end_title)
                    .setMessage(R.string.end_host_msg)
                    .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            // The overlay cannot be cancelled, which blocks further taps until
                            // closeRoom answers.
                            processView.setIsShowShade(false)
                                    .setCancelable(false)
                                    .show((ViewGroup) rightIcon.getRootView());
                            ChatRoomManager.getInstance().closeRoom(myUid, new IExecuteCallback() {
                                @Override
                                public void onSuccess() {
                                    processView.dismiss();
                                    ChatRoomManager.getInstance().logoutRoom();
                                    finish();
                                }

                                // On failure the overlay is removed and the host stays in the room
                                // with no message.
                                @Override
                                public void onFailed(int errorCode) {
                                    processView.dismiss();
                                }
                            });
                        }
                    })
                    .show();
        }
    }

    /**
     * 底部工具栏点击离开房间按钮
     */
    @Override
    public void onClickLeaveRoom() {

        // Picks the leave path by role. With no own record, or as audience or stage guest, the
        // user leaves at once; only the host is asked to confirm first.
        UserInfo userInfo = ChatRoomManager.getInstance().getMyUserInfo();
        if (userInfo == null) {
            ChatRoomManager.getInstance().logoutRoom();
            finish();
            return;
        }
        if (userInfo.isAudience()) {
            ChatRoomManager.getInstance().logoutRoom();
            finish();
            return;
        }

        if (userInfo.isStageGuest()) {
            // 主播点击退出直接退出房间
            ChatRoomManager.getInstance().logoutRoom();
            finish();
            return;
        } else if (userInfo.isHost()) {
            // When the stage adapter holds at most one item (for example a count of 1, only the
            // host), the message says the room will end. With more items the message says the host
            // role will pass on. Both confirm buttons then do the same logout and finish.
            if (stageGuestAdapter.getItemCount() <= 1) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.leave_title)
                        .setMessage(R.string.leave_end_msg)
                        .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "you have cancelled leave room, because room will be closed.");
                            }
                        })
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "you have agreed leave room, and room will be closed.");
                                ChatRoomManager.getInstance().logoutRoom();
                                finish();
                            }
                        }).show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.leave_title)
                        .setMessage(R.string.leave_designate_msg)
                        .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "you have cancelled leave room, because host will be changed.");
                            }
                        })
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "you have agreed leave room, and host will be changed.");
                                ChatRoomManager.getInstance().logoutRoom();
                                finish();
                            }
                        }).show();
            }
        } else {
            // 其他角色点击退出直接退出房间
            ChatRoomManager.getInstance().logoutRoom();
            // This branch handles a record that is none of audience, stage guest or host.
            finish();
        }
    }

    /**
     * 底部工具栏点击举手列表
     */
    @Override
    public void onClickRaiseHandList() {
        // The popup is shown at once while the fetch is still running; it shows its previous
        // contents until pullRaiseHandList's success refreshes it.
        pullRaiseHandList();
        raiseHandListPopWindow.showAtLocation(bottomView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    @Override
    public void onClickMic() {
        // Sends a request to flip the stored mic flag. The bottom bar is not changed here; it
        // follows the state notification for the user's own ID.
        UserInfo userInfo = ChatRoomManager.getInstance().getMyUserInfo();
        if (PermissionUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
            ChatRoomManager.getInstance().setUserInfo(myUid, myUid, !userInfo.isMicOpen(),
                    userInfo.getOnstageState(),
                    1, new IExecuteCallback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onFailed(int errorCode) {
                        }
                    });
        } else {
            // Without permission, the request uses the common code, so a grant reports the mic as
            // open instead of flipping it.
            requestAudioPermission(PERMISSION_REQUEST_AUDIO_COMMON);
        }
    }

    @Override
    public void onClickRaiseHand() {
        // Raising a hand needs the record permission first; the raise-hand request code makes a
        // later grant resume raiseHand from onRequestPermissionsResult.
        if (PermissionUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
            raiseHand();
        } else {
            requestAudioPermission(PERMISSION_REQUEST_AUDIO_RAISE_HAND);
        }
    }

    /**
     * 举手的业务逻辑请求服务端接口
     */
    private void raiseHand() {
        // Sends the opposite of the current raised-hand flag, so the same button raises and lowers
        // the hand.
        UserInfo userInfo = ChatRoomManager.getInstance().getMyUserInfo();
        Log.d(TAG, "raiseHand:myUserInfo.getRaiseHand() :" + userInfo.isRaisedHand());
        // The non-cancellable overlay stops repeated taps while the request is pending.
        processView
                .setIsShowShade(false)
                .setCancelable(false)
                .show((ViewGroup) rightIcon.getRootView());
        ChatRoomManager.getInstance().raiseHand(myUid, !userInfo.isRaisedHand(),
                new IExecuteCallback() {
                    // On success, both the bottom bar and the own record get the flipped flag.
                    @Override
                    public void onSuccess() {
                        processView.dismiss();
                        bottomView.updateRaiseHandStatus(!userInfo.isRaisedHand());
                        ChatRoomManager.getInstance().getMyUserInfo()
                                .setRaiseHandStatus(!userInfo.isRaisedHand());
                    }

                    // On failure the overlay is removed and neither the bar nor the record
                    // changes.
                    @Override
                    public void onFailed(int errorCode) {
                        processView.dismiss();
                    }
                });
    }

    /**
     * 开启房间前台保活服务，用于后台
     */
    private void startChatRoomService() {
        Intent intent = new Intent(this, ChatRoomService.class);
        // From API 26 the platform requires startForegroundService for a service started this way,
        // and the service must then promote itself to the foreground; earlier versions use a plain
        // start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /**
     * 结束房间前台保活服务
     */
    private void stopChatRoomService() {
        // Called from onDestroy, so the service stops together with the screen.
        stopService(new Intent(this, ChatRoomService.class));
    }

    /**
     * Used when the server closes the room or the room is gone after a reconnect. The single
     * button logs out and finishes.
     */
    private void showRoomCloseAlertDialog() {
        // Showing a dialog on a finishing activity would fail, so the call is skipped in that
        // state.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.end_title)
                .setMessage(R.string.end_audience_msg)
                .setNeutralButton(R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ChatRoomManager.getInstance().logoutRoom();
                                finish();
                            }
                        })
                .show().setCanceledOnTouchOutside(false);
    }

    /**
     * 退出房间页面
     */
    @Override
    public void onBackPressed() {
        // super is not called, so the back key never closes the screen directly; it goes through
        // the same role-based leave flow as the bottom bar.
        onClickLeaveRoom();
    }

    /**
     * Builds a one-command popup to invite the tapped audience member on stage. The popup is as
     * wide as the screen minus 28 dp and is placed 30 dp above the bottom edge, anchored to the
     * bottom bar.
     */
    @Override
    public void clickAudience(UserInfo pUserInfo) {
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        int width = point.x - MiscUtils.dp2px(this, 28);
        // 创建popupWindow，以及布局
        onstagePopwindow = new ZegoPopupWindow(this,
                R.layout.popup_menu_layout, width, ViewGroup.LayoutParams.WRAP_CONTENT,
                MiscUtils.dp2px(this, 49));

        onstagePopwindow.addCommand(
                getResources().getString(R.string.raise_hand_invite_button),
                (view) -> {
                    // Sends the invite from myUid to the tapped user. Success only shows a toast;
                    // the user's move to the stage arrives later through onUserStateUpdateNotify,
                    // and a refusal through onRefusedInviteNotify.
                    ChatRoomManager.getInstance().inviteOnstage(myUid,
                            pUserInfo.getUserID(),
                            new IExecuteCallback() {
                                @Override
                                public void onSuccess() {
                                    ToastUtil.showNormalToast(R.string.invite_host_tip_invited);
                                }
                                @Override
                                public void onFailed(int i) {}
                            });
                });

        // The shadow view dims the screen while the popup is open; the dismiss listener hides it
        // again however the popup closes.
        mPopupWindowShadow.setVisibility(View.VISIBLE);
        onstagePopwindow.setOnDismissListener(() -> {
            mPopupWindowShadow.setVisibility(View.GONE);
        });

        onstagePopwindow.showAtLocation(bottomView, Gravity.BOTTOM, 0, MiscUtils.dp2px(this, 30));
    }

    /**
     * 点击台上嘉宾，显示设为听众和关麦功能
     * @param userInfo
     */
    @Override
    public void clickStageGuest(UserInfo userInfo) {

        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        int width = point.x - MiscUtils.dp2px(this, 28);
        // 创建popupWindow，以及布局
        onstagePopwindow = new ZegoPopupWindow(this,
                R.layout.popup_menu_layout, width, ViewGroup.LayoutParams.WRAP_CONTENT,
                MiscUtils.dp2px(this, 49));

        // The first command sends the same arguments that clickSelf uses to step down, applied to
        // the tapped guest with the mic off.
        onstagePopwindow.addCommand(
                getResources().getString(R.string.manage_set_as_audience),
                (view) -> {
                    ChatRoomManager.getInstance().setUserInfo(
                            myUid,
                            userInfo.getUserID(),
                            false,
                            1,
                            2,
                            new IExecuteCallback() {
                                @Override
                                public void onSuccess() { }
                                @Override
                                public void onFailed(int i) {}
                            });
                });

        onstagePopwindow.addDivider();
        // The second command turns off only the mic and keeps the guest's current onstage state.
        // Neither command updates the lists directly; both wait for the state notification.
        onstagePopwindow.addCommand(
                getString(R.string.manage_turn_off_microphone),
                (view) -> {
                    ChatRoomManager.getInstance().setUserInfo(
                            myUid,
                            userInfo.getUserID(),
                            false,
                            userInfo.getOnstageState(),
                            1,
                            new IExecuteCallback() {
                                @Override
                                public void onSuccess() { }
                                @Override
                                public void onFailed(int i) {}
                            });
                });

        mPopupWindowShadow.setVisibility(View.VISIBLE);
        onstagePopwindow.setOnDismissListener(() -> {
            mPopupWindowShadow.setVisibility(View.GONE);
        });

        onstagePopwindow.showAtLocation(bottomView, Gravity.BOTTOM, 0, MiscUtils.dp2px(this, 30));
    }

    /**
     * 点击自己的头像，非听众显示下台功能
     * @param userInfo
     */
    @Override
    public void clickSelf(UserInfo userInfo) {
        // An audience member has nothing to step down from, so no popup is built.
        if (userInfo.isAudience()) {
            return;
        }
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        int width = point.x - MiscUtils.dp2px(this, 28);
        // 创建popupWindow，以及布局
        onstagePopwindow = new ZegoPopupWindow(this,
                R.layout.popup_menu_layout, width, ViewGroup.LayoutParams.WRAP_CONTENT,
                MiscUtils.dp2px(this, 49));

        onstagePopwindow.addCommand(
                getString(R.string.down_stage_button),
                new ZegoPopupWindow.ICommandListener() {
                    @Override
                    public void onClickListener(View view) {
                        // Sends the step-down request for the user's own ID with the mic off; the
                        // toast appears only after the server confirms.
                        ChatRoomManager.getInstance().setUserInfo(
                                myUid,
                                userInfo.getUserID(),
                                false,
                                1,
                                2,
                                new IExecuteCallback() {
                                    @Override
                                    public void onSuccess() {
                                        ToastUtil.showNormalToast(R.string.down_stage_tip);
                                    }
                                    @Override
                                    public void onFailed(int i) {}
                                });
                    }
                });

        mPopupWindowShadow.setVisibility(View.VISIBLE);
        onstagePopwindow.setOnDismissListener(() -> {
            mPopupWindowShadow.setVisibility(View.GONE);
        });

        onstagePopwindow.showAtLocation(bottomView, Gravity.BOTTOM, 0, MiscUtils.dp2px(this, 30));
    }


    /**
     * Joins and leaves. Any joining user goes into the audience list, whatever the role in the
     * update. A leaving user is removed from the audience list or the stage list, chosen by the
     * role in the update. A delta other than 1 or -1 is ignored.
     */
    @Override
    public void onUserListUpdateNotify(NotifyUserListUpdateInfo notifyUserListUpdateInfo) {
        for (NotifyUserListUpdateInfo.UserUpdateInfo updateInfo : notifyUserListUpdateInfo.users) {
            if (updateInfo.delta == 1) {
                audienceAdapter.onUserIn(updateInfo.toUserInfo(updateInfo));
            } else if (updateInfo.delta == -1) {
                if (updateInfo.isAudience()) {
                    audienceAdapter.onUserOut(updateInfo.uid);
                } else if (updateInfo.isHost() || updateInfo.isStageGuest()) {
                    stageGuestAdapter.onUserOffStage(updateInfo.uid);
                }
            }
        }
    }


    /**
     * Takes the notification's type and handles each case differently. Type 1 is only logged. Type
     * 2 carries role changes, which move users between the two lists. Type 3 carries mic changes
     * for users on stage.
     */
    @Override
    public void onUserStateUpdateNotify(NotifyUserStateUpdateInfo notifyUserStateUpdateInfo) {
        int notifyType = notifyUserStateUpdateInfo.type;
        if (notifyType == 1) {
            Log.d(TAG, "举手变更通知");
        } else if (notifyType == 2) {
            for (NotifyUserStateUpdateInfo.UserStateInfo user : notifyUserStateUpdateInfo.users) {
                UserInfo userInfo = user.toUserInfo();
                Log.d(TAG, String.format("notifyType:%d user:%d nickName:%s newRole:%d " +
                                "newMic:%b",
                        notifyType,
                        userInfo.getUserID(),
                        userInfo.getNickName(),
                        userInfo.getRole(),
                        userInfo.isMicOpen()));

                // For the user's own entry, the bottom bar is rebuilt from the role and mic flag
                // in the notification. The host-only setup is then either removed or added.
                UserInfo me = ChatRoomManager.getInstance().getMyUserInfo();
                if (me != null && me.getUserID() == user.getUserID()) {
                    bottomView.setBottomView(userInfo.getRole(), userInfo.isMicOpen());
                    if (!user.isHost()) {
                        ChatRoomManager.getInstance().setOnRaiseHandNumChangeNotify(null);
                        rightIcon.setVisibility(View.INVISIBLE);
                    } else {
                        // Becoming host registers for raise-hand counts, shows the end icon and
                        // tells the user they were made host. The isFinishing check keeps the
                        // dialog off a closing screen.
                        if (!isFinishing()) {
                            ChatRoomManager.getInstance().setOnRaiseHandNumChangeNotify(this);
                            rightIcon.setVisibility(View.VISIBLE);
                            new AlertDialog.Builder(this)
                                    .setTitle(R.string.designate_title)
                                    .setMessage(R.string.designate_msg)
                                    .setNeutralButton(R.string.confirm, null)
                                    .show();
                        }
                    }
                }
                // An audience role adds the user to the audience list and removes them from the
                // stage. A stage guest role does the reverse. A host role in this notification
                // moves no tile.
                if (userInfo.isAudience()) {
                    // 下麦
                    audienceAdapter.onUserIn(userInfo);
                    stageGuestAdapter.onUserOffStage(userInfo.getUserID());

                    // The toast appears only when someone else moved the user's own ID to the
                    // audience, not when the user stepped down themselves.
                    if (notifyUserStateUpdateInfo.operatorUid != myUid && myUid == userInfo.getUserID()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showNormalToast(R.string.set_as_audience_tip);
                            }
                        });
                    }
                } else if (userInfo.isStageGuest()) {
                    // 上麦
                    stageGuestAdapter.onUserOnStage(userInfo);
                    // Removing the user from the audience list keeps one person from showing in
                    // both grids.
                    audienceAdapter.onUserOut(userInfo.getUserID());
                }
            }
        } else if (notifyType == 3) {
            for (NotifyUserStateUpdateInfo.UserStateInfo user : notifyUserStateUpdateInfo.users) {
                UserInfo userInfo = user.toUserInfo();
                Log.d(TAG, String.format("notifyType:%d user:%d nickName:%s newRole:%d " +
                                "newMic:%b",
                        notifyType,
                        userInfo.getUserID(),
                        userInfo.getNickName(),
                        userInfo.getRole(),
                        userInfo.isMicOpen()));
                // Mic changes apply to stage tiles only; the matching audience-list removal keeps
                // a stage user out of the audience grid.
                if (userInfo.isHost() || userInfo.isStageGuest()) {
                    stageGuestAdapter.onUserMicStatusChanged(userInfo);
                    audienceAdapter.onUserOut(userInfo.getUserID());
                } else {
                    Log.w(TAG, String.format("notifyType:%d user:%d, audience user " +
                            "but receive mic change notify", notifyType, userInfo.getUserID()));
                }

                UserInfo me = ChatRoomManager.getInstance().getMyUserInfo();
                if (me != null && me.getUserID() == user.getUserID()) {
                    // Unlike the role branch, this rebuilds the bar from the cached own record,
                    // not from the notification entry.
                    bottomView.setBottomView(me.getRole(), me.isMicOpen());
                }
            }
        }
    }


    @Override
    public void onRoomCloseNotify() {
        Log.d(TAG, "房间关闭");
        // 主播由自己控制关闭房间，统一使用服务端推送房间的关闭消息
        UserInfo userInfo = ChatRoomManager.getInstance().getMyUserInfo();
        // A null own record is treated like a non-host, so the user still sees the close dialog.
        if (userInfo == null || !userInfo.isHost()) {
            showRoomCloseAlertDialog();
        }
    }


    @Override
    public void onInvitedNotify(final NotifyInvitedInfo invitedInfo) {
        Log.d(TAG, "邀请：" + invitedInfo.getTargetUid());
        // Only invitations addressed to myUid are handled. A duplicate that arrives while the
        // dialog is open, or one that arrives while the screen is finishing, is dropped.
        if (invitedInfo.getTargetUid() == myUid) {
            if (inviteDialog != null && inviteDialog.isShowing()) {
                return;
            }
            if (isFinishing()) {
                return;
            }
            // The dialog cannot be cancelled, so the user must choose to agree or reject.
            // Rejecting sends the invite token back with a reject response.
            inviteDialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(R.string.invite_title)
                    .setMessage(R.string.invite_msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.invite_agree, null)
                    .setNeutralButton(R.string.invite_reject, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ChatRoomManager.getInstance().responseRejectInviteOnstage(myUid,
                                    invitedInfo.getInviteToken(),
                                    new IExecuteCallback() {
                                        @Override
                                        public void onSuccess() {}
                                        @Override
                                        public void onFailed(int i) {}
                                    });
                        }
                    });
            inviteDialog = inviteDialogBuilder.show();
            // The click listener set after show() replaces the dialog's own handling of the
            // positive button, so the dialog is dismissed explicitly here.
            inviteDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            inviteDialog.dismiss();
                            // A missing permission starts a prompt, but the agree request below is
                            // sent at once without waiting for its result.
                            if(!PermissionUtils
                                    .hasPermission(ChatRoomActivity.this,
                                            Manifest.permission.RECORD_AUDIO)) {
                                requestAudioPermission(PERMISSION_REQUEST_AUDIO_COMMON);
                            }
                            // Agreeing sends the invite token. Success clears the raised-hand
                            // state on the bottom bar, since the user is going on stage.
                            ChatRoomManager.getInstance().responseAgreeInviteOnstage(myUid,
                                    invitedInfo.getInviteToken(),
                                    new IExecuteCallback() {
                                        @Override
                                        public void onSuccess() {
                                            bottomView.updateRaiseHandStatus(false);
                                        }

                                        @Override
                                        public void onFailed(int i) {

                                        }
                                    });
                        }
                    });
        }
    }


    @Override
    public void onRefusedInviteNotify(final NotifyRefuseInviteInfo refuseInviteInfo) {
        Log.d(TAG, "拒绝邀请：" + refuseInviteInfo.getTargetUid());
        // The refusal toast is shown only when the notification's target ID equals myUid. The
        // refusing user's nickname is put directly before the message text.
        if (refuseInviteInfo.getTargetUid() == myUid) {
            ToastUtil.showWarnToast(refuseInviteInfo.getNickName()
                    + getString(R.string.invite_host_tip_fail));
        }
    }

    @Override
    public void onRoomReconnected() {

        // With no room info there is no room ID to log in to again, so nothing happens.
        RoomInfo roomInfo = ChatRoomManager.getInstance().getRoomInfo();
        if (roomInfo == null) {
            return;
        }

        // Logs in again to the same room after the RTC connection returns. Every error code other
        // than the one handled below is only logged.
        RoomAPI.loginRoom(myUid, roomInfo.getRoomID(), new ILoginRoomCallback() {
            @Override
            public void onLoginRoom(int errorCode, RoomInfo roomInfo) {
                Log.d(TAG, "room relogin, errorCode:" + errorCode);
                // 80002: 房间不存在
                if (errorCode == 80002) {
                    showRoomCloseAlertDialog();
                }
            }
        });
    }

    @Override
    public void onUserVolumeUpdate(HashMap<Long, Float> volumeInfo) {
        // Forwards the map of user ID to volume to the stage tiles; it is delivered only after
        // onRoomInitSuccess adds this listener.
        if (stageGuestAdapter != null) {
            stageGuestAdapter.onUserVolumeUpdated(volumeInfo);
        }
    }

    @Override
    public void onDataChange(int size) {
        // A size of zero means the audience grid is empty, so its title is hidden; any other size
        // shows it.
        if (size == 0) {
            roomBottomTitle.setVisibility(View.GONE);
        } else {
            roomBottomTitle.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRaiseHandNumChange(final int raiseHandNum) {
        // View.post runs the update on the main thread, whatever thread reports the count.
        bottomView.post(new Runnable() {
            @Override
            public void run() {
                bottomView.setRaiseHandCount(raiseHandNum);
            }
        });
    }
}
