/*
 * Receives Firebase push messages, reads "title" and "msg" from the data payload, and points them
 * at LoginActivity. On Android O and later it posts a high-importance notification with a
 * full-screen intent; on older versions it starts LoginActivity directly instead of notifying. It
 * also keeps the latest registration token in a static field for other code to read, and offers a
 * static check of whether the app's package is missing from the foreground processes.
 */
package ixvonia.kr.mobile.elijabeth.PushService;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ixvonia.kr.mobile.elijabeth.LoginActivity;
import ixvonia.kr.mobile.elijabeth.R;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Stays empty until onNewToken runs in this process, and, being static, lasts only as long as
     * the process.
     */
    public static String push_token = "";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        // Map.get returns null for a missing key, so a message without "title" or "msg" passes
        // null on.
        String title = message.getData().get("title");
        String body = message.getData().get("msg");

        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);

        displayNotification(intent, title, body);
    }

    public static boolean isBackgroundRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns false as soon as a foreground process lists this package; with no such process
        // it falls through to true.
        for (ActivityManager.RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : process.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private void displayNotification(Intent intent, String title, String body) {

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // One fixed channel id serves every message; creating a channel whose id already exists
        // only updates its name and description, so the first message's importance holds.
        String CHANNEL_ID = "call1";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription(body);
            mChannel.enableVibration(true);
            mNotificationManager.createNotificationChannel(mChannel);

            // Starting an activity from a service context needs NEW_TASK, here and in the pre-O
            // branch.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, updating
            // its extras for each message.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    1014,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.icon_app)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(false)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setFullScreenIntent(pendingIntent, true)
                    .build();

            // The fixed id 1014 makes each message replace the previous notification, so at most
            // one shows.
            mNotificationManager.notify(1014, notification);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        push_token = token;
    }
}
