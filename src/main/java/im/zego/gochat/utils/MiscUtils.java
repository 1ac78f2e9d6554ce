/*
 * Converts density-independent pixels to pixels and finds an activity by reflecting into the
 * framework's activity thread. Both are stateless static helpers. The reflection path returns null
 * instead of throwing when any lookup fails or no activity is recorded.
 */
package im.zego.gochat.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;

public class MiscUtils {
    /**
     * The float result is truncated, not rounded: on a 1.5 density screen, 10.5dp gives 15.75 and
     * returns 15.
     */
    public static int dp2px(Context context, float dipValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    @SuppressLint("PrivateApi")
    public static AppCompatActivity getCurrentActivity() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            // currentActivityThread is static, so it is invoked with a null receiver.
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(activityThread);
            // Only the first record the map's iterator yields is used, so the choice depends on
            // the map's iteration order; an empty map yields null.
            Iterator<?> iterator = activities.values().iterator();
            if (!iterator.hasNext()) {
                return null;
            }
            Object activityRecord = iterator.next();
            // Each record holds its activity in a private field, so it is opened with
            // setAccessible before being read.
            Field activityField = activityRecord.getClass().getDeclaredField("activity");
            activityField.setAccessible(true);
            return (AppCompatActivity) activityField.get(activityRecord);
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }
}
