package pl.briretro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Keeps the process in the foreground while an answer is generated, so the work goes on with the
 * screen off. LocalApp calls the static methods on the main thread.
 */
public class GenerationService extends Service {
    static final int NOTIFICATION_ID = 1;
    static final String CHANNEL = "generation";
    /**
     * The running instance, or null; update() has nothing to refresh without one.
     */
    private static GenerationService running;
    private static String status = "";

    /**
     * Throws when Android refuses to start foreground work; LocalApp.send() handles that.
     */
    static void begin(LocalApp app) {
        status = app.status;
        app.startForegroundService(new Intent(app, GenerationService.class));
    }

    static void update(String newStatus) {
        if (running == null) return;
        status = newStatus;
        running.manager().notify(NOTIFICATION_ID, running.notification());
    }

    static void end(LocalApp app) {
        app.stopService(new Intent(app, GenerationService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = this;
        manager().createNotificationChannel(new NotificationChannel(CHANNEL, "Generowanie odpowiedzi", NotificationManager.IMPORTANCE_LOW));
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(NOTIFICATION_ID, notification());
        // A killed process loses the generation too, so there is nothing to restart.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        running = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private NotificationManager manager() {
        return getSystemService(NotificationManager.class);
    }

    private Notification notification() {
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(status)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }
}
