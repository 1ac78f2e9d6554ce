package im.zego.gochat;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import im.zego.gochat.login.LoginActivity;
import im.zego.gochat.rtc.RTCSDKManager;
import im.zego.gochat.utils.SharedPreferencesUtil;

/**
 * The app's start: sets up the stored preferences and the RTC engine, and knows whether any of
 * its screens is started.
 */
public class GochatApplication extends Application {
    private static GochatApplication sInstance;

    /**
     * Counts the started screens that derive from ZGBaseActivity; screens that don't are never
     * counted.
     */
    private int mStartedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        SharedPreferencesUtil.init(this);
        RTCSDKManager.getInstance().init(this);
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getAppContext() {
        return sInstance;
    }

    /**
     * Called by ZGBaseActivity's onStart (true) and onStop (false).
     */
    public static void onActivityStarted(boolean started) {
        // sInstance is set in onCreate, before any screen can start.
        sInstance.mStartedActivities += started ? 1 : -1;
    }

    public static boolean isOnBackground() {
        // Zero means no counted screen is between onStart and onStop.
        return sInstance.mStartedActivities == 0;
    }

    /**
     * Opens the login screen as a new task, closing every other screen.
     */
    public static void restartLogin() {
        Intent intent = new Intent(sInstance, LoginActivity.class);
        // CLEAR_TASK works only together with NEW_TASK, and starting from the application context
        // needs NEW_TASK anyway.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        sInstance.startActivity(intent);
    }
}
