/*
 * Runs as a started-only foreground service: creating it posts an ongoing, low-importance
 * notification that keeps the app's process in the foreground until the service is stopped.
 */
package im.zego.gochat.chatroom;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import im.zego.gochat.R;

/**
 * Keeps the app in the foreground, with an ongoing notification, while the user is in a room.
 */
public class ChatRoomService extends Service {
    private static final String CHANNEL_ID = "chat_room";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android 8 a notification must name an existing channel, so the channel is made
        // before startForeground; older systems ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.room_service_text))
                .setOngoing(true)
                .build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started and stopped.
        return null;
    }
}
