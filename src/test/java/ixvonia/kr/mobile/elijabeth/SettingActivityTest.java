/*
 * Tests of the settings screen: account pages open in the web screen with the login id in the URL,
 * and logout and withdrawal reset the app to a fresh sign-in. setting stores login_id and type
 * before building the activity, and naverSignIn gives the Naver OAuth library a token for type N
 * accounts. Each test edits the backend's accounts to add members or push tokens.
 */
package ixvonia.kr.mobile.elijabeth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonParser;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import backend.BackendStub;
import ixvonia.kr.mobile.elijabeth.Setting.SettingActivity;
import ixvonia.kr.mobile.elijabeth.utils.LocalDataStore;

public class SettingActivityTest extends AppTest {

    @After
    public void signOutOfNaverStandIn() {
        System.clearProperty("naver.token");
    }

    static SettingActivity setting(String id, String type) {
        LocalDataStore.getInstance().setValueString("login_id", id);
        LocalDataStore.getInstance().setValueString("type", type);
        return Robolectric.setupActivity(SettingActivity.class);
    }

    /** Signs in to the Naver stand-in, as the app's Naver sign-in does. */
    static void naverSignIn(SettingActivity setting) throws Exception {
        // The empty handler ignores the callback, so the wait below polls for the access token
        // instead.
        System.setProperty("naver.token", "naver-token-choi");
        OAuthLogin.getInstance().startOauthLoginActivity(setting, new OAuthLoginHandler() {
            @Override
            public void run(boolean success) {
            }
        });
        waitFor(() -> OAuthLogin.getInstance().getAccessToken(setting) != null);
    }

    static void withdraw(SettingActivity setting) throws Exception {
        // Withdrawal first asks with the setting7 message, and OK confirms it.
        setting.findViewById(R.id.outmember).performClick();
        assertEquals(string(R.string.setting7), alert());
        clickOk();
    }

    static void assertFreshLogin(Intent intent) {
        assertOpens(LoginActivity.class, intent);
        // Exactly these three flags, so the sign-in screen starts a new task with nothing left
        // behind it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        // An empty string means the stored login_id was cleared, since absent keys read as empty.
        assertEquals("", LocalDataStore.getInstance().getValueString("login_id"));
    }

    @Test
    public void accountPagesOpenAndBackCloses() {
        SettingActivity setting = setting("kim@example.com", "L");

        setting.findViewById(R.id.editmyinfo).performClick();
        Intent page = shadowOf(setting).getNextStartedActivity();
        assertEquals(string(R.string.setting3), page.getStringExtra("title"));
        assertEquals("https://api-server.example/elijabeth/account/update.php?email=kim@example.com", page.getStringExtra("url"));
        setting.findViewById(R.id.qna).performClick();
        assertEquals("https://api-server.example/elijabeth/board/qna.php?email=kim@example.com",
                shadowOf(setting).getNextStartedActivity().getStringExtra("url"));
        setting.findViewById(R.id.back).performClick();
        assertTrue(setting.isFinishing());
    }

    @Test
    public void logoutSignsOutEverywhereAndOpensFreshLogin() throws Exception {
        BackendStub.account("kim@example.com").addProperty("token", "push-token");
        SettingActivity setting = setting("kim@example.com", "L");
        // A Naver token is present before logout, so the test can check that logout clears it too.
        naverSignIn(setting);

        setting.findViewById(R.id.logout).performClick();
        assertFreshLogin(shadowOf(setting).getNextStartedActivity());
        assertNull(OAuthLogin.getInstance().getAccessToken(setting));
        // The server-side removal of the push token can finish after the new screen starts, hence
        // the wait.
        waitFor(() -> !BackendStub.account("kim@example.com").has("token"));
    }

    @Test
    public void withdrawalOfEachAccountType() throws Exception {
        // Each account type gets its own backend member, and N also needs a Naver token first;
        // each must end with the setting6 message, a fresh sign-in and the member removed.
        for (String type : new String[]{"L", "K", "N"}) {
            String id = type + "-member";
            BackendStub.data.getAsJsonArray("accounts").add(JsonParser.parseString(
                    "{id: '" + id + "', pass: '" + id + "', name: '회원', type: '" + type + "', serial: null}"));
            SettingActivity setting = setting(id, type);
            if (type.equals("N")) naverSignIn(setting);

            withdraw(setting);
            // The type is the assertion message, so a failure names the account type that broke.
            assertEquals(type, string(R.string.setting6), alert());
            clickOk();
            assertFreshLogin(shadowOf(setting).getNextStartedActivity());
            assertNull(BackendStub.account(id));
        }
    }

    @Test
    public void withdrawalRefusedOrUnansweredIsShown() throws Exception {
        // An unknown id gets the server's refusal text; with no server the generic network error
        // shows and the screen stays open.
        SettingActivity setting = setting("nobody@example.com", "L");
        withdraw(setting);
        assertEquals("가입되지 않은 아이디입니다.", alert());
        clickOk();

        BackendStub.stop();
        withdraw(setting);
        assertEquals(string(R.string.common_net_err), alert());
        assertFalse(setting.isFinishing());
    }
}
