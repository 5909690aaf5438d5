/*
 * Holds the app in the foreground during a recording: each start command posts a low-importance
 * notification, enters the foreground and only then hands the consent code and data to
 * RecordContainer.record. RecordContainer.finish stops it when the recording ends.
 */
package cn.m4399.operate.video.record.container;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import cn.m4399.operate.support.Res;

/**
 * Keeps the app in the foreground while the screen is recorded, as the system requires.
 */
public class RecordService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding is refused.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String title = Res.getString(Res.string("m4399_ope_record_recording"));
        Notification.Builder builder;
        // Notification channels exist from O on; creating the same channel again changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("m4399_record", title, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "m4399_record");
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(android.R.drawable.presence_video_online).setContentTitle(title).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, the foreground type must say media projection before a projection can be
            // obtained.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(1, notification);
        }
        RecordContainer.getInstance().record(this, intent.getIntExtra("code", 0), intent.getParcelableExtra("data"));
        // START_NOT_STICKY keeps the system from restarting it with no intent after killing it.
        return START_NOT_STICKY;
    }
}
