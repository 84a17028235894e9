/*
 * Tests of the launch screen: the manifest launch intent must open it, and after the version check
 * it hands over to the sign-in screen, shows the server's update message, or offers a retry after
 * a network error. BackendStub.data sets the answers for each test.
 */
package ixvonia.kr.mobile.elijabeth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import backend.BackendStub;
import ixvonia.kr.mobile.elijabeth.utils.GlobalApplication;

public class IntroActivityTest extends AppTest {

    @Test
    public void launcherShowsIntroThenLogin() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The manifest must name GlobalApplication, so the preference store and Firebase are ready
        // before any activity starts.
        assertTrue(app instanceof GlobalApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertOpens(IntroActivity.class, launch);
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class, launch).setup();

        // Each step advances the main looper's clock by one second, so delayed posts on it fire,
        // until the intro finishes itself.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return intro.get().isFinishing();
        });
        Intent next = shadowOf(intro.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void updateNeededShowsMessageAndOkCloses() throws Exception {
        // Update text in the backend data is shown as it stands, and OK must close the intro
        // screen.
        BackendStub.data.addProperty("update", "새 버전으로 업데이트해 주세요.");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();

        assertEquals("새 버전으로 업데이트해 주세요.", alert());
        clickOk();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void failedVersionCheckShowsNetErrAndOkAsksAgain() throws Exception {
        BackendStub.data.addProperty("maintenance", "서버 점검 중입니다.");
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class).setup();
        assertEquals(string(R.string.common_net_err), alert());
        // Stopping the backend before OK makes the retry fail too, so the same error returns;
        // restarting it lets the next retry pass and move on to sign-in.
        BackendStub.stop();
        clickOk();
        assertEquals(string(R.string.common_net_err), alert());

        BackendStub.start();
        clickOk();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return intro.get().isFinishing();
        });
        assertOpens(LoginActivity.class, shadowOf(intro.get()).getNextStartedActivity());
    }
}
