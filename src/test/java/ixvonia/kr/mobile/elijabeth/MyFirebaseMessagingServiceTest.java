/*
 * Tests of the push message service: a data message becomes a notification, a new push token
 * reaches the server with the next sign-in, and isBackgroundRunning reads the app process's
 * importance from ActivityManager.
 */
package ixvonia.kr.mobile.elijabeth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import backend.BackendStub;
import ixvonia.kr.mobile.elijabeth.PushService.MyFirebaseMessagingService;

public class MyFirebaseMessagingServiceTest extends AppTest {

    @Test
    public void messageShowsNotificationThatOpensLogin() {
        // The title and msg data entries become the notification's title and text.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app")
                .addData("title", "체온 알림").addData("msg", "37.5º 이상이 측정되었습니다.").build());

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification must be posted on channel call1, and its full-screen intent must open
        // LoginActivity.
        assertEquals("call1", notification.getChannelId());
        assertEquals("체온 알림 37.5º 이상이 측정되었습니다.", shadowOf(notification).getContentTitle() + " " + shadowOf(notification).getContentText());
        assertOpens(LoginActivity.class, shadowOf(notification.fullScreenIntent).getSavedIntent());
    }

    @Test
    public void newTokenIsSentWithTheNextSignIn() throws Exception {
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("push-token-1");
        // The token reaches the account in BackendStub only after this sign-in is answered, so the
        // test waits for it.
        LoginActivityTest.login("lee@example.com", "lee5678", false);
        waitFor(() -> BackendStub.account("lee@example.com").has("token"));
        assertEquals("push-token-1", BackendStub.account("lee@example.com").get("token").getAsString());
    }

    @Test
    public void isBackgroundRunningTellsWhetherTheAppIsInFront() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        process.pkgList = new String[]{app.getPackageName()};
        // Foreground importance for the app's package must count as in front, and cached
        // importance as background.
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        assertFalse(MyFirebaseMessagingService.isBackgroundRunning(app));

        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        assertTrue(MyFirebaseMessagingService.isBackgroundRunning(app));
    }
}
