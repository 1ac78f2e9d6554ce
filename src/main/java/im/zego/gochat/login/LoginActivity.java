/*
 * Lets the user enter a nickname and log in, then opens the room list. onCreate finds the views,
 * attaches the listeners and only then fills in data, so any text set by initData passes through
 * the text watcher that enables or disables the login button. A click trims the nickname, derives
 * an avatar from it and calls LoginInfoManager.loginUser. The callback closes the progress view,
 * then either stores the returned LoginInfo and finishes this screen, or shows a warning chosen by
 * the error code.
 */
package im.zego.gochat.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import im.zego.gochat.R;
import im.zego.gochat.base.ZGBaseActivity;
import im.zego.gochat.custom.ProcessView;
import im.zego.gochat.model.LoginInfo;
import im.zego.gochat.protocol.ILoginCallback;
import im.zego.gochat.roomlist.activity.RoomListActivity;
import im.zego.gochat.utils.GlideImageLoader;
import im.zego.gochat.utils.ToastUtil;

public class LoginActivity extends ZGBaseActivity {
    /**
     * Intent extra key whose value, when non-empty, prefills the nickname field in initData.
     */
    public final static String NICK_NAME = "nick_name";
    /**
     * Created once per activity and shown over the root view while a login request is pending.
     */
    private ProcessView mProcessView;
    private EditText mEtLoginName;
    private Button mBtLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Views must exist before initListener attaches to them, and the watcher must be attached
        // before initData sets text, so the button state follows a prefilled name.
        initView();
        initListener();
        initData();
    }

    private void initView() {
        mEtLoginName = findViewById(R.id.et_login_name);
        mBtLogin = findViewById(R.id.bt_login);
        mProcessView = new ProcessView(this);
    }

    private void initListener() {
        mEtLoginName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // At least one non empty character to can click the button
                if ("".equals(s.toString().trim())) {
                    mBtLogin.setEnabled(false);
                } else {
                    mBtLogin.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mBtLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start loading
                mProcessView.setIsShowShade(false).setCancelable(false)
                        .show((ViewGroup) mBtLogin.getRootView());

                // Trimmed so the nickname sent matches the check that enabled the button.
                final String nickName = mEtLoginName.getText().toString().trim();
                final String avatar = GlideImageLoader.getInstance().getAvatarByNickname(nickName);
                LoginInfoManager.getInstance().loginUser(nickName, avatar, new ILoginCallback<LoginInfo>() {
                    @Override
                    public void onLogin(int errorCode, LoginInfo loginInfo) {

                        // Dismissed before branching, so the loading view closes on every result.
                        mProcessView.dismiss();

                        if (errorCode == 0) {
                            ToastUtil.showNormalToast(getResources().getString(R.string.login_tips_success));

                            // Persisted before the room list opens, and read back by initData on a
                            // later launch to prefill the nickname.
                            LoginInfoManager.getInstance().setLoginInfo(loginInfo);
                            startActivity(new Intent(LoginActivity.this, RoomListActivity.class));
                            // Finishing removes the login screen, so back navigation from the room
                            // list does not return here.
                            finish();
                        } else if (errorCode == 80000) { // nickname rejected
                            ToastUtil.showWarnToast(getResources().getString(R.string.login_tips_fail_nickname));

                            // Clearing the field fires the text watcher, which disables the button
                            // until a new name is typed.
                            mEtLoginName.setText("");
                        } else if (errorCode == -2) {
                            ToastUtil.showWarnToast(getResources().getString(R.string.login_tips_fail_network));
                        } else {
                            ToastUtil.showWarnToast(getResources().getString(R.string.login_tips_fail));
                        }
                    }
                });
            }
        });
    }

    private void initData() {
        String nickName = getIntent().getStringExtra(NICK_NAME);
        if (!TextUtils.isEmpty(nickName)) {
            mEtLoginName.setText(nickName);
        }

        // Checked after the intent extra, so a stored login with a non-zero uid and a nickname
        // replaces the extra's name.
        LoginInfo loginInfo = LoginInfoManager.getInstance().getLoginInfo();
        if (loginInfo != null && loginInfo.getUid() != 0 && !TextUtils.isEmpty(loginInfo.getNickName())) {
            mEtLoginName.setText(loginInfo.getNickName());
        }
    }
}
