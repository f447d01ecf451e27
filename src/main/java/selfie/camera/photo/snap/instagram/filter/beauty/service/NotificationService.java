/*
 * Keeps a custom tools notification on screen as a foreground service and counts screenshots while
 * the service runs. The notification has buttons that open the camera, gallery, editor, screenshot
 * and flashlight screens. Callers use the static start, update and close helpers, which send an
 * Intent with an int command to onStartCommand: update shows or refreshes the notification through
 * startForeground, and close removes it with stopForeground. Whether the tools show is a boolean
 * in private SharedPreferences that defaults to true, and it is checked both in the helpers and
 * again in showNotification. onCreate registers the channel on Android 8+ and starts screenshot
 * listening, which onDestroy stops.
 */
package selfie.camera.photo.snap.instagram.filter.beauty.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import selfie.camera.photo.snap.instagram.filter.beauty.EditActivity;
import selfie.camera.photo.snap.instagram.filter.beauty.GalleryActivity;
import selfie.camera.photo.snap.instagram.filter.beauty.MagiApplication;
import selfie.camera.photo.snap.instagram.filter.beauty.MainActivity;
import selfie.camera.photo.snap.instagram.filter.beauty.R;
import selfie.camera.photo.snap.instagram.filter.beauty.statistical.StatisticalWrapper;
import selfie.camera.photo.snap.instagram.filter.beauty.utils.flashlight.FlashlightActivity;
import selfie.camera.photo.snap.instagram.filter.beauty.utils.flashlight.service.FlashLightService;
import selfie.camera.photo.snap.instagram.filter.beauty.utils.screenshot.ScreenShotActivity;
import selfie.camera.photo.snap.instagram.filter.beauty.utils.screenshot.ScreenShotListenManager;

public class NotificationService extends Service implements ScreenShotListenManager.OnScreenShotListener{

    /**
     * Read from MagiApplication.context when the class is first loaded, so that field must already
     * be non-null before any member of this class is touched.
     */
    public static final String CHANNEL_ID = MagiApplication.context.getPackageName();
    public static final String CHANNEL_NAME = "MagiCam Tools";

    /**
     * The same id is passed to every startForeground call, so a refresh replaces the shown
     * notification instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 1000;

    public static final String NOTIFICATION_COMMAND = "notification_command";

    public static final String NOTIFICATION_CONFIG = "notification_config";
    public static final String KEY_SHOW_NOTIFICATION = "key_show_notification";

    /**
     * Carried in the NOTIFICATION_COMMAND extra; any other value falls through the switch in
     * onStartCommand and does nothing.
     */
    public static final int COMMAND_UPDATE = 0x1001;
    public static final int COMMAND_CLOSE = 0x1002;

    private ScreenShotListenManager screenShotListenManager;

    private NotificationManager mNotificationManager;

    /**
     * Puts no command extra on the Intent, so onStartCommand takes the COMMAND_UPDATE default and
     * shows the notification.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, NotificationService.class);
        // From Android 8 on, a service started from the background has to use
        // startForegroundService, which only the shown tools keep with startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isNotificationToolsShow(context)) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Does nothing while the tools are turned off. Any exception from startService, such as the
     * background-start limits on newer Android, is ignored, so the notification just stays as it
     * was.
     */
    public static void update(Context context) {
        if(!isNotificationToolsShow(context)) return;
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra(NOTIFICATION_COMMAND, COMMAND_UPDATE);
        try {
            context.startService(intent);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Not gated by the preference, so it can still remove the notification after the tools have
     * been turned off.
     */
    public static void close(Context context) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra(NOTIFICATION_COMMAND, COMMAND_CLOSE);
        try {
            context.startService(intent);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Only stores the flag; the notification changes on the next update or close command, not
     * here.
     */
    public static void setNotificationTools(Context context, boolean show) {
        SharedPreferences sp = context.getSharedPreferences(NOTIFICATION_CONFIG, MODE_PRIVATE);
        sp.edit().putBoolean(KEY_SHOW_NOTIFICATION, show).apply();
    }

    public static boolean isNotificationToolsShow(Context context) {
        SharedPreferences sp = context.getSharedPreferences(NOTIFICATION_CONFIG, MODE_PRIVATE);
        return sp.getBoolean(KEY_SHOW_NOTIFICATION, true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        initScreenShotListen();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel must exist before startForeground posts to CHANNEL_ID on Android 8+.
            // onCreate always runs before the first onStartCommand.
            registerChannel();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default start mode from Service is returned unchanged. A system restart of a sticky
        // service delivers a null Intent, which the next line skips.
        int result = super.onStartCommand(intent, flags, startId);
        if(intent == null) return result;
        int command = intent.getIntExtra(NOTIFICATION_COMMAND, COMMAND_UPDATE);
        switch (command) {
            case COMMAND_UPDATE:
                showNotification();
                break;
            case COMMAND_CLOSE:
                closeNotification();
                break;
        }
        return result;
    }

    private void showNotification() {
        // Checked again because start() on Android below 8 sends the command without looking at
        // the preference.
        if(!isNotificationToolsShow(this)) return;
        startForeground(NOTIFICATION_ID, createNotification());
    }

    private void closeNotification() {
        // Removes the notification but does not stop the service, so the screenshot listener keeps
        // running.
        stopForeground(true);
    }

    private Notification createNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setAutoCancel(false)
                .setDefaults(8)
                .setSmallIcon(R.drawable.ic_camera)
                .setVibrate(new long[]{0})
                .setSound(null)
                .setCustomContentView(createRemoteViews())
                .build();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void registerChannel() {
        // Android keeps the settings of an existing channel, so changing these values later does
        // not affect devices where the channel was already created.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(false);
        channel.enableVibration(false);
        channel.setVibrationPattern(new long[]{0});
        channel.setSound(null, null); // set sound mute
        mNotificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        screenShotListenManager.stopListen();
    }

    /**
     * The flashlight icon is chosen from FlashLightService.isLightScene() at build time, so it
     * only changes when the notification is rebuilt through update. Every PendingIntent uses
     * request code 0 with FLAG_UPDATE_CURRENT. Because each Intent targets a different activity,
     * the Intents do not match and each button keeps its own PendingIntent.
     */
    private RemoteViews createRemoteViews() {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.layout_notification_remoteviews);
        if (FlashLightService.isLightScene()) {
            remoteViews.setTextViewCompoundDrawables(R.id.tools_flashlight, 0, R.drawable.ic_tools_flashlight_active, 0, 0);
        } else {
            remoteViews.setTextViewCompoundDrawables(R.id.tools_flashlight, 0, R.drawable.ic_tools_flashlight, 0, 0);
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.FROM, MainActivity.FROM_NOTIFICATION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.tools_camera, pendingIntent);

        intent = new Intent(this, GalleryActivity.class);
        intent.putExtra(GalleryActivity.FROM, GalleryActivity.FROM_NOTIFICATION);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.tools_photos, pendingIntent);

        intent = new Intent(this, EditActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.tools_edit, pendingIntent);

        intent = new Intent(this, ScreenShotActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.tools_screenshot, pendingIntent);

        intent = new Intent(this, FlashlightActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.tools_flashlight, pendingIntent);

        return remoteViews;
    }

    /**
     * Runs once from onCreate, so screenshots are reported through onShot for the whole life of
     * the service.
     */
    private void initScreenShotListen() {
        screenShotListenManager = ScreenShotListenManager.newInstance(getApplicationContext());
        screenShotListenManager.setListener(this);
        screenShotListenManager.startListen();
    }

    @Override
    public void onShot(String imagePath) {
        // Only records a statistics event for each capture.
        StatisticalWrapper.OtherEvent.screenshotsTake();
    }
}
