/*
 * Tests of the sign-in screen against BackendStub: typed sign-in, stored-account auto sign-in,
 * joining, serial registration, Naver and kakao_login sign-in, and the exit toast. Successful
 * flows store the account in LocalDataStore and open MainActivity or the web page screen. Web page
 * flows are replayed by opening CommonWebViewActivity with the intent the sign-in screen started,
 * calling its commonFunc bridge from a worker thread, then handing the web screen's result back to
 * the opener. System properties naver.token and kakao.account decide whether the social sign-ins
 * succeed here.
 */
package ixvonia.kr.mobile.elijabeth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Executors;

import backend.BackendStub;
import ixvonia.kr.mobile.elijabeth.CommonActivity.CommonWebViewActivity;
import ixvonia.kr.mobile.elijabeth.HttpTask.myWebBridge;
import ixvonia.kr.mobile.elijabeth.utils.LocalDataStore;

public class LoginActivityTest extends AppTest {

    CommonWebViewActivity web;

    /**
     * Clearing both properties keeps one test's social sign-in from leaking into the next;
     * failedSocialSignInShowsLogin11 needs both unset.
     */
    @After
    public void signOutOfSocialStandIns() {
        System.clearProperty("naver.token");
        System.clearProperty("kakao.account");
    }

    static LoginActivity press(int button) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(button).performClick();
        return login;
    }

    /**
     * Fills both fields and the auto-login box, then presses login; the network answer arrives
     * later, so callers wait with started or alert.
     */
    static LoginActivity login(String id, String pass, boolean autoLogin) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.edit_id)).setText(id);
        ((EditText) login.findViewById(R.id.edit_pass)).setText(pass);
        ((CheckBox) login.findViewById(R.id.autologin)).setChecked(autoLogin);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /** Opens the page that a screen asked for, checks its title and returns the bridge that the page calls. */
    myWebBridge page(Intent request, String title) {
        // The request intent carries the title and url extras, so this rebuilds exactly the page
        // the sign-in screen asked for.
        web = Robolectric.buildActivity(CommonWebViewActivity.class, request).setup().get();
        assertEquals(title, ((TextView) web.findViewById(R.id.title)).getText().toString());
        // commonFunc is the name under which the activity exposes its bridge to page scripts; the
        // cast fails if another type is registered under it.
        return (myWebBridge) shadowOf((WebView) web.findViewById(R.id.webview)).getJavascriptInterface("commonFunc");
    }

    void returnTo(Activity opener, Intent request) {
        assertTrue(web.isFinishing());
        // Delivers the web screen's result code and intent to the opener as if it had returned,
        // which runs the opener's onActivityResult.
        shadowOf(opener).receiveResult(request, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
    }

    /** Calls the page's bridge as WebView does, on a thread of its own. */
    static void fromPage(Runnable call) throws Exception {
        // get blocks until the call ends and rethrows its failure wrapped in ExecutionException,
        // so a failing bridge method fails the test.
        Executors.newSingleThreadExecutor().submit(call).get();
    }

    static String stored(String key) {
        return LocalDataStore.getInstance().getValueString(key);
    }

    @Test
    public void signInStoresAccountAndOpensMain() throws Exception {
        LoginActivity login = login("kim@example.com", "kim1234", true);

        assertOpens(MainActivity.class, started(login));
        assertTrue(login.isFinishing());
        // Every stored field comes from the backend's answer, and a typed sign-in stores type L.
        assertEquals("kim@example.com 김민준 L ELJ-1001", stored("login_id") + " " + stored("name") + " " + stored("type") + " " + stored("serial"));
        assertTrue(LocalDataStore.getInstance().getValueBoolean("auto_login"));
        assertEquals("https://app-server.example/elijabeth/account/json/login.php", BackendStub.data.get("lastUrl").getAsString());
    }

    @Test
    public void emptyFieldsRefusalAndNoServerAreShown() throws Exception {
        // An empty id and an empty password each get their own message, and neither opens another
        // screen.
        login("", "kim1234", false);
        assertEquals(string(R.string.login8), alert());
        clickOk();
        LoginActivity login = login("kim@example.com", "", false);
        assertEquals(string(R.string.login9), alert());
        clickOk();
        assertNull(shadowOf(login).getNextStartedActivity());

        // A refusal shows the server's own text, while a maintenance answer and no server at all
        // both show the generic network error.
        login("kim@example.com", "wrong", false);
        assertEquals("비밀번호가 일치하지 않습니다.", alert());
        clickOk();

        BackendStub.data.addProperty("maintenance", "서버 점검 중입니다.");
        login("kim@example.com", "kim1234", false);
        assertEquals(string(R.string.common_net_err), alert());
        clickOk();
        BackendStub.stop();
        login("kim@example.com", "kim1234", false);
        assertEquals(string(R.string.common_net_err), alert());
    }

    @Test
    public void storedAccountSignsInAtOnceOnlyWithAutoLogin() {
        LocalDataStore store = LocalDataStore.getInstance();
        store.setValueString("login_id", "kim@example.com");
        store.setValueString("type", "L");
        // With a stored id but no auto_login flag, the id is prefilled, the box stays unchecked
        // and nothing opens; once the flag is set, MainActivity opens without a press and the flag
        // stays set.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("kim@example.com", ((EditText) login.findViewById(R.id.edit_id)).getText().toString());
        assertFalse(((CheckBox) login.findViewById(R.id.autologin)).isChecked());
        assertNull(shadowOf(login).getNextStartedActivity());

        store.setValueBoolean("auto_login", true);
        login = Robolectric.setupActivity(LoginActivity.class);
        assertOpens(MainActivity.class, shadowOf(login).getNextStartedActivity());
        assertTrue(store.getValueBoolean("auto_login"));
    }

    @Test
    public void joinOpensWithStoragePermissionsAndHandsBackTheId() throws Exception {
        LoginActivity login = press(R.id.join);
        // Until both storage permissions are granted, the join press opens nothing.
        assertNull(shadowOf(login).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login.findViewById(R.id.join).performClick();
        Intent request = shadowOf(login).getNextStartedActivity();
        myWebBridge bridge = page(request, string(R.string.login7));
        // The page reports the new id through the bridge; after OK the web screen finishes and its
        // result fills the id field.
        fromPage(() -> bridge.SuccessNewAccount("new@example.com"));
        assertEquals(string(R.string.login10), alert());
        clickOk();
        returnTo(login, request);
        assertEquals("new@example.com", ((EditText) login.findViewById(R.id.edit_id)).getText().toString());
    }

    @Test
    public void accountWithoutSerialRegistersOneThenOpensMain() throws Exception {
        LoginActivity login = login("park@example.com", "park0000", false);
        Intent request = started(login);
        // An account with no serial goes to a registration page addressed by its login id, not to
        // MainActivity.
        assertTrue(request.getStringExtra("url").endsWith("/registAccountSerial.php?login_id=park@example.com"));

        myWebBridge bridge = page(request, string(R.string.login13));
        fromPage(() -> bridge.registAccountSerial("ELJ-3003"));
        assertEquals(string(R.string.login12), alert());
        clickOk();
        returnTo(login, request);
        // The registered serial is stored, and MainActivity opens once the result comes back.
        assertEquals("ELJ-3003", stored("serial"));
        assertOpens(MainActivity.class, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void naverSignInJoinsTheProfileAndSignsIn() throws Exception {
        // With a token present, Naver sign-in must open the web page screen and store the profile
        // with type N.
        System.setProperty("naver.token", "naver-token-choi");
        LoginActivity login = press(R.id.naver_login);

        assertOpens(CommonWebViewActivity.class, started(login));
        assertEquals("naver-choi 최유나 N", stored("login_id") + " " + stored("name") + " " + stored("type"));
    }

    @Test
    public void kakaoSignInWithoutKakaoTalkUsesAccountLogin() throws Exception {
        // The value is an id and a name split by a colon, stored as login_id and name with type K.
        System.setProperty("kakao.account", "4242:정하늘");
        LoginActivity login = press(R.id.kakao_login);

        assertOpens(CommonWebViewActivity.class, started(login));
        assertEquals("4242 정하늘 K", stored("login_id") + " " + stored("name") + " " + stored("type"));
    }

    @Test
    public void failedSocialSignInShowsLogin11() throws Exception {
        LoginActivity login = press(R.id.naver_login);
        assertEquals(string(R.string.login11), alert());
        clickOk();
        login.findViewById(R.id.kakao_login).performClick();
        assertEquals(string(R.string.login11), alert());
        clickOk();
        // An expired token must fail the same way as no token.
        System.setProperty("naver.token", "expired-token");
        login.findViewById(R.id.naver_login).performClick();
        assertEquals(string(R.string.login11), alert());
    }

    @Test
    public void backTwiceLeavesLoginAndMain() {
        // Both screens need two back presses: the first shows the exit toast and keeps the screen,
        // the second finishes it.
        for (Activity screen : new Activity[]{Robolectric.setupActivity(LoginActivity.class), Robolectric.setupActivity(MainActivity.class)}) {
            screen.onBackPressed();
            assertEquals(string(R.string.common_exit_app), ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
        }
    }
}
