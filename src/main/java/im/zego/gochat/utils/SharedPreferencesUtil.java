/*
 * Persists the logged-in user's id, nickname and avatar, plus a first-time audio permission flag,
 * in one private preferences file. init must run before any other method, because every read and
 * write goes through the stored context. Login data is written by cacheLoginInfo, read back by
 * getLoginInfo and removed by clearLoginInfo.
 */
package im.zego.gochat.utils;

import android.content.Context;
import android.content.SharedPreferences;

import im.zego.gochat.model.LoginInfo;

public class SharedPreferencesUtil {
    public static final String USER_ID = "uid";
    public static final String NICK_NAME = "nickName";
    public static final String AVATAR = "avatar";
    private static final String DEFAULT_SP = "im.zego.gochat";
    /**
     * Stays null until init is called; any call before that fails with a NullPointerException in
     * getSharedPreferences.
     */
    private static Context mApplication;

    public static void init(Context application) {
        mApplication = application;
    }


    private static SharedPreferences getSharedPreferences(String name) {
        return mApplication.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void cacheLoginInfo(LoginInfo loginInfo) {
        // A null LoginInfo is ignored, leaving any cached values unchanged.
        if (loginInfo == null) return;
        SharedPreferences sp = getSharedPreferences(DEFAULT_SP);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(USER_ID, loginInfo.getUid());
        editor.putString(NICK_NAME, loginInfo.getNickName());
        editor.putString(AVATAR, loginInfo.getAvatar());
        // apply writes to disk asynchronously, while the in-memory values are visible to later
        // reads at once.
        editor.apply();
    }

    public static LoginInfo getLoginInfo() {
        SharedPreferences sp = getSharedPreferences(DEFAULT_SP);
        // Missing keys fall back to uid 0 and empty strings, so this never returns null, even
        // after clearLoginInfo.
        long uid = sp.getLong(USER_ID, 0);
        String nickName = sp.getString(NICK_NAME, "");
        String avatar = sp.getString(AVATAR, "");
        LoginInfo info = new LoginInfo();
        info.setUid(uid);
        info.setNickName(nickName);
        info.setAvatar(avatar);
        return info;
    }

    /**
     * Removes only the three login keys; the audio permission flag survives logout.
     */
    public static void clearLoginInfo() {
        SharedPreferences sp = getSharedPreferences(DEFAULT_SP);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(USER_ID);
        editor.remove(NICK_NAME);
        editor.remove(AVATAR);
        editor.apply();
    }

    public static void setFirstShowAudioPermission(boolean result) {
        SharedPreferences sp = getSharedPreferences(DEFAULT_SP);
        sp.edit().putBoolean("first_show_audio_permission", result).apply();
    }

    public static boolean isFirstShowAudioPermission() {
        SharedPreferences sp = getSharedPreferences(DEFAULT_SP);
        // Defaults to true until setFirstShowAudioPermission stores a value.
        return sp.getBoolean("first_show_audio_permission", true);
    }


}
