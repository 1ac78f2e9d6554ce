/*
 * Hosts the room list screen: it lays out the header, embeds RoomListFragment in its container
 * once, and offers two actions that are built on demand. Tapping the avatar toggles a popup whose
 * button logs out through LoginInfoManager and, on success, opens LoginActivity with the old
 * nickname and finishes. Tapping the add-room bar hides it and opens a bottom sheet where a
 * non-blank title enables room creation through RoomAPI. On success, RoomInfo is stored in
 * ChatRoomManager before ChatRoomActivity starts. Both requests show the shared ProcessView while
 * waiting, and the bar fades back in whenever the sheet is dismissed.
 */
package im.zego.gochat.roomlist.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import im.zego.gochat.GochatApplication;
import im.zego.gochat.R;
import im.zego.gochat.base.ZGBaseActivity;
import im.zego.gochat.chatroom.ChatRoomActivity;
import im.zego.gochat.chatroom.ChatRoomManager;
import im.zego.gochat.custom.ProcessView;
import im.zego.gochat.login.LoginActivity;
import im.zego.gochat.login.LoginInfoManager;
import im.zego.gochat.model.RoomInfo;
import im.zego.gochat.protocol.ICommonResponseCallback;
import im.zego.gochat.protocol.ICreateRoomCallback;
import im.zego.gochat.protocol.RoomAPI;
import im.zego.gochat.utils.GlideImageLoader;
import im.zego.gochat.utils.MiscUtils;
import im.zego.gochat.utils.ToastUtil;

public class RoomListActivity extends ZGBaseActivity {

    private FrameLayout mFlRoomList;
    private ImageView mIvLogout;
    /**
     * Replaced with a new window on each showPopupWindow call and null until the avatar is first
     * tapped, which is why both click handlers null-check it.
     */
    private PopupWindow mPopupWindow;
    /**
     * One progress view is reused for logout and room creation, each time shown without a shade
     * and not cancelable.
     */
    private ProcessView mProcessView;
    private FrameLayout mFlRoomListFragment;
    private ConstraintLayout mClAddRoom;
    /**
     * Rebuilt on each add-room tap; the sheet's listeners read this field, so they act on the most
     * recently created dialog.
     */
    private BottomSheetDialog mBottomSheetDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The light-status-bar flag exists from API 23 (M), so older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

        setContentView(R.layout.activity_room_list);

        // The check runs after setContentView and does not return, so the view setup below still
        // runs either way.
        if (!LoginInfoManager.getInstance().isLogin()) {
            GochatApplication.restartLogin();
        }

        initView();
        initListener();
        initFragment();
    }

    private void initView() {
        mFlRoomList = findViewById(R.id.fl_room_list);
        mIvLogout = findViewById(R.id.iv_logout);
        mFlRoomListFragment = findViewById(R.id.fl_room_list_fragment);
        mClAddRoom = findViewById(R.id.cl_add_room);

        mProcessView = new ProcessView(this);

        // The avatar doubles as the logout button, and its image comes from the stored login info.
        GlideImageLoader.getInstance().displayImageByAvatar(LoginInfoManager.getInstance().getLoginInfo().getAvatar(), mIvLogout);
    }

    private void initListener() {
        mIvLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on the avatar closes the open popup instead of stacking a new one.
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                } else {
                    showPopupWindow();
                }
            }
        });

        mClAddRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomSheetDialog();
                // Fade-out over 300 ms while the bar is set GONE at once; the dismiss listener in
                // showBottomSheetDialog runs the reverse fade to bring it back.
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setDuration(300);
                mClAddRoom.setAnimation(alphaAnimation);
                mClAddRoom.setVisibility(View.GONE);
            }
        });
    }

    private void initFragment() {
        // After a configuration change the fragment manager restores the fragment into this
        // container, so a new one is added only when none is found; without this check the list
        // would be added twice.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fl_room_list_fragment);
        if (fragment == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragment = new RoomListFragment();
            fragmentTransaction.add(R.id.fl_room_list_fragment, fragment);
            fragmentTransaction.commit();
        }
    }

    private void showPopupWindow() {
        // Inflated against mFlRoomList with attachToRoot false, so layout params resolve without
        // adding the view to that layout.
        View view = LayoutInflater.from(this).inflate(R.layout.view_logout, mFlRoomList, false);
        view.findViewById(R.id.bt_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button acts only while the popup is still showing, and it closes the popup
                // before the request starts.
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                    // Shown on the window's root view so it sits over the whole screen while the
                    // request is pending.
                    mProcessView.setIsShowShade(false).setCancelable(false).show((ViewGroup) mFlRoomList.getRootView());
                    LoginInfoManager.getInstance().logoutUser(new ICommonResponseCallback() {
                        @Override
                        public void onResponse(int errorCode) {
                            // Dismissed first, on both success and failure.
                            mProcessView.dismiss();
                            if (errorCode == 0) {
                                // The nickname must be read before clearLoginInfo so it can be
                                // handed to LoginActivity as NICK_NAME.
                                String nickName = LoginInfoManager.getInstance().getLoginInfo().getNickName();
                                LoginInfoManager.getInstance().clearLoginInfo();
                                Intent intent = new Intent(RoomListActivity.this, LoginActivity.class);
                                intent.putExtra(LoginActivity.NICK_NAME, nickName);
                                startActivity(intent);
                                // finish keeps this screen off the back stack behind
                                // LoginActivity.
                                finish();
                            } else {
                                // Any non-zero code leaves the user logged in and only shows a
                                // network warning.
                                ToastUtil.showWarnToast(R.string.fail_network);
                            }
                        }
                    });
                }
            }
        });

        int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mPopupWindow = new PopupWindow(view, width, height);
        mPopupWindow.setOutsideTouchable(false);
        // Anchored to the window's top-right corner, offset 16 dp from the right and 76 dp from
        // the top, not to the avatar view itself.
        mPopupWindow.showAtLocation(mFlRoomList, Gravity.TOP | Gravity.RIGHT, MiscUtils.dp2px(this, 16), MiscUtils.dp2px(this, 76));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // moveTaskToBack(false) moves the task only when this activity is the task's root; either
        // way returning true consumes Back, so the activity is not finished by it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showBottomSheetDialog() {
        View dialogView = View.inflate(this, R.layout.dialog_add_room, null);
        EditText etRoomName = dialogView.findViewById(R.id.et_room_name);
        Button btCreateRoom = dialogView.findViewById(R.id.bt_create_room);
        View vTopLine = dialogView.findViewById(R.id.v_top_line);

        // The top line acts as a close handle for the sheet.
        vTopLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });

        etRoomName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only titles keep the button disabled; for example, "   " trims to "".
                // Until the first edit, the button keeps the state set in the layout.
                if ("".equals(s.toString().trim())) {
                    btCreateRoom.setEnabled(false);
                } else {
                    btCreateRoom.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        btCreateRoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing fires the dismiss listener set below, so the add-room bar fades back
                // while the request is still pending.
                mBottomSheetDialog.dismiss();
                mProcessView.setIsShowShade(false).setCancelable(false).show((ViewGroup) mFlRoomList.getRootView());
                long hostUid = LoginInfoManager.getInstance().getLoginInfo().getUid();
                // Trimmed the same way as the enable check, so the sent title has no surrounding
                // spaces.
                String roomTitle = etRoomName.getText().toString().trim();
                RoomAPI.createRoom(hostUid, roomTitle, new ICreateRoomCallback() {
                    @Override
                    public void onCreateRoom(int errorCode, RoomInfo roomInfo) {
                        // Room info must be in ChatRoomManager before ChatRoomActivity starts,
                        // because the intent carries no extras.
                        if (errorCode == 0) {
                            mProcessView.dismiss();
                            ChatRoomManager.getInstance().setRoomInfo(roomInfo);
                            startActivity(new Intent(RoomListActivity.this, ChatRoomActivity.class));
                        } else if (errorCode == -2) {
                            mProcessView.dismiss();
                            ToastUtil.showWarnToast(R.string.room_list_join_fail_network);
                        } else if (errorCode == 80012) {
                            // For 80012 this branch only calls restartLogin and does not dismiss
                            // the progress view here.
                            GochatApplication.restartLogin();
                        } else {
                            mProcessView.dismiss();
                            ToastUtil.showWarnToast(R.string.room_list_start_fail);
                        }
                    }
                });
            }
        });

        // Built fresh on each tap, so text typed in an earlier sheet is not kept.
        mBottomSheetDialog = new BottomSheetDialog(this, R.style.BottomSheetDialog);
        mBottomSheetDialog.setContentView(dialogView);

        // Valid only after setContentView, because the dialog wraps dialogView in its sheet
        // container and the behavior is read from that parent.
        BottomSheetBehavior dialogBehavior = BottomSheetBehavior.from((View) dialogView.getParent());
        dialogBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // A full swipe down hides the sheet without closing the dialog, so the dialog is
                // dismissed here and the behavior is reset to collapsed rather than left hidden.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    mBottomSheetDialog.dismiss();
                    dialogBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });

        Window window = mBottomSheetDialog.getWindow();
        // Bottom gravity and the custom animation style are set on the window before show, so they
        // apply to the first appearance.
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.BottomSheetDialogAnim);
        mBottomSheetDialog.show();
        // Each dismiss above, whether from the top line, the create button or a swipe, passes
        // through this listener and brings the bar back.
        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setDuration(300);
                mClAddRoom.setAnimation(alphaAnimation);
                mClAddRoom.setVisibility(View.VISIBLE);
            }
        });
    }
}
