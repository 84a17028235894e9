/*
 * Robolectric tests for the in-app web page screen. Each test builds the activity from an intent
 * carrying a title and a URL, then drives the WebViewClient and WebChromeClient that the activity
 * installed, as the WebView itself would. They cover page loading with its loading indicator, back
 * navigation, JavaScript alerts and pop-up windows shown as dialogs, the image file chooser round
 * trip, and how intent links and web links are routed.
 */
package ixvonia.kr.mobile.elijabeth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;

import ixvonia.kr.mobile.elijabeth.CommonActivity.CommonWebViewActivity;

public class CommonWebViewActivityTest extends AppTest {

    /**
     * Set by open; every test calls open first, so these fields hold the current activity, its
     * WebView and that view's shadow.
     */
    ActivityController<CommonWebViewActivity> controller;
    CommonWebViewActivity web;
    WebView webView;
    ShadowWebView page;

    void open(String url) {
        Intent intent = new Intent().putExtra("title", "도움말").putExtra("url", url);
        // setup drives the activity through create, start and resume, so the first URL is already
        // loaded when open returns.
        controller = Robolectric.buildActivity(CommonWebViewActivity.class, intent).setup();
        web = controller.get();
        webView = web.findViewById(R.id.webview);
        page = shadowOf(webView);
    }

    /** Asks the activity's client about a link, as the WebView does when the page follows one. */
    boolean follow(String url) {
        // WebResourceRequest is an interface, so a dynamic proxy answers every method call with
        // the parsed Uri, which suits getUrl; a method with another return type would throw
        // ClassCastException.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // A true result means the activity handles the link itself instead of letting the WebView
        // load it.
        return page.getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    @Test
    public void showsTitleLoadsUrlAndLoadingIndicator() {
        open("http://app-server.example/elijabeth/board/help.php");
        assertEquals("도움말", ((TextView) web.findViewById(R.id.title)).getText().toString());
        assertEquals("http://app-server.example/elijabeth/board/help.php", page.getLastLoadedUrl());

        WebViewClient client = page.getWebViewClient();
        // Calls the page callbacks directly to check that a start shows the loading layout and a
        // finish hides it.
        client.onPageStarted(webView, page.getLastLoadedUrl(), null);
        assertEquals(View.VISIBLE, web.findViewById(R.id.loadingLayout).getVisibility());
        client.onPageFinished(webView, page.getLastLoadedUrl());
        assertEquals(View.GONE, web.findViewById(R.id.loadingLayout).getVisibility());
    }

    @Test
    public void backGoesBackInHistoryElseCloses() {
        open("http://app-server.example/a");
        // With history, back must call goBack exactly once and keep the screen open; without
        // history, back finishes the activity.
        page.setCanGoBack(true);
        web.findViewById(R.id.back).performClick();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(web.isFinishing());

        page.setCanGoBack(false);
        web.findViewById(R.id.back).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void javaScriptAlertAndPopUpWindowShowAsDialogs() throws Exception {
        open("http://app-server.example/a");
        WebChromeClient chrome = page.getWebChromeClient();
        boolean[] confirmed = {false};
        // The JsResult callback records whether the alert was confirmed; onJsAlert must return
        // true to claim the alert, and pressing OK must confirm it.
        assertTrue(chrome.onJsAlert(webView, "http://app-server.example/a", "저장되었습니다.", new JsResult(r -> confirmed[0] = r.getResult())));
        assertEquals("저장되었습니다.", alert());
        clickOk();
        assertTrue(confirmed[0]);

        // First the dialog's image button closes the pop-up, then the page closes it through
        // onCloseWindow; both must dismiss the dialog.
        for (boolean closedByPage : new boolean[]{false, true}) {
            // The transport carried by the message hands the new window's WebView back, and it
            // must be the WebView inside the pop-up dialog.
            WebView.WebViewTransport transport = webView.new WebViewTransport();
            Message message = new Handler(Looper.getMainLooper()).obtainMessage(0, transport);
            assertTrue(chrome.onCreateWindow(webView, false, true, message));
            Dialog popup = ShadowDialog.getLatestDialog();
            assertTrue(popup.isShowing());
            assertEquals(popup.findViewById(R.id.webview), transport.getWebView());
            if (closedByPage) shadowOf(transport.getWebView()).getWebChromeClient().onCloseWindow(transport.getWebView());
            else popup.findViewById(R.id.imageButton).performClick();
            assertFalse(popup.isShowing());
        }
    }

    @Test
    public void fileChooserHandsBackTheChosenImageOrNothing() {
        open("http://app-server.example/a");
        Uri image = Uri.parse("content://media/external/images/media/7");
        for (int resultCode : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            // Starts as an empty array so that a null handed back on cancel differs from no call
            // at all.
            Uri[][] chosen = {{}};
            page.getWebChromeClient().onShowFileChooser(webView, uris -> chosen[0] = uris, null);
            Intent request = shadowOf(web).getNextStartedActivity();
            assertEquals(Intent.ACTION_GET_CONTENT + " image/*", request.getAction() + " " + request.getType());
            // RESULT_OK must deliver the chosen image as a one-element array; RESULT_CANCELED must
            // deliver null even though the result intent still carries data.
            shadowOf(web).receiveResult(request, resultCode, new Intent().setData(image));
            if (resultCode == Activity.RESULT_OK) assertArrayEquals(new Uri[]{image}, chosen[0]);
            else assertNull(chosen[0]);
        }

        // A chooser request left open across recreate: its result reaches the new instance, which
        // must stay open.
        page.getWebChromeClient().onShowFileChooser(webView, uris -> {}, null);
        Intent request = shadowOf(web).getNextStartedActivity();
        web = controller.recreate().get();
        shadowOf(web).receiveResult(request, Activity.RESULT_OK, new Intent().setData(image));
        assertFalse(web.isFinishing());
    }

    @Test
    public void intentLinksOpenTheAppOrItsStorePageAndWebLinksLoadInPlace() {
        open("http://app-server.example/a");
        // An intent URI naming a scheme and a package; with no launcher for that package
        // installed, following it must open the package's store page.
        String link = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end";
        assertTrue(follow(link));
        Intent store = shadowOf(web).getNextStartedActivity();
        assertEquals("market://details?id=com.example.scanner", store.getDataString());

        // Registering a launcher activity for the package means the same link must now start the
        // app, with the intent's scheme rebuilt into its data and the package set.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.scanner";
        launcher.activityInfo.name = "com.example.scanner.MainActivity";
        shadowOf(web.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.scanner"), launcher);
        assertTrue(follow(link));
        Intent app = shadowOf(web).getNextStartedActivity();
        assertEquals("zxing://scan/ com.example.scanner", app.getDataString() + " " + app.getPackage());

        // An ordinary web link is also claimed and loaded into the same WebView instead of leaving
        // the app.
        assertTrue(follow("https://api-server.example/elijabeth/board/qna.php"));
        assertEquals("https://api-server.example/elijabeth/board/qna.php", page.getLastLoadedUrl());
    }
}
