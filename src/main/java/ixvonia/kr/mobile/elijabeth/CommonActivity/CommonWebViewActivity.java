/*
 * Shows a web page in a WebView, taking the page address and header title from the launching
 * Intent, with a header back button that steps back through WebView history before closing the
 * screen. A WebChromeClient opens script-created windows in a second WebView inside a full-screen
 * Dialog, shows JavaScript alerts as native dialogs, and sends file-input requests to the system
 * image picker. The picker's result comes back through the mSelectFile launcher, which answers the
 * callback stored in mFilePathCallback and then clears it. A WebViewClient shows a loading overlay
 * while pages load and hands intent: links to an installed app or its store page. The lifecycle
 * hooks pause and resume the WebView.
 */
package ixvonia.kr.mobile.elijabeth.CommonActivity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

import ixvonia.kr.mobile.elijabeth.HttpTask.myWebBridge;
import ixvonia.kr.mobile.elijabeth.R;
import ixvonia.kr.mobile.elijabeth.utils.GlobalApplication;
import ixvonia.kr.mobile.elijabeth.utils.myUtils;

public class CommonWebViewActivity extends AppCompatActivity implements View.OnClickListener {
    WebView mWebView;
    View mLoadLayout;
    /**
     * Holds the page's pending file-chooser callback. It is set in onShowFileChooser and answered
     * and cleared by mSelectFile, so at most one is outstanding.
     */
    ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Holds the most recently created popup. Each new window overwrites it, and the close handlers
     * read this field when they run.
     */
    Dialog mPopupDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String url = intent.getStringExtra("url");

        findViewById(R.id.back).setOnClickListener(this);
        ((TextView)findViewById(R.id.title)).setText(title);

        mLoadLayout = findViewById(R.id.loadingLayout);
        mWebView = findViewById(R.id.webview);

        // Webview Setting
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple-window support on, target=_blank links and window.open call onCreateWindow
        // instead of loading in this view. The setting above also lets scripts open windows
        // without a user gesture.
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowContentAccess(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // 포탈팝업을 위한 웹뷰를 다이얼로그 형태로 생성합니다.
                mPopupDialog = new Dialog(CommonWebViewActivity.this);
                // The popup layout must contain views with the ids webview and imageButton, which
                // are looked up below.
                mPopupDialog.setContentView(R.layout.popup_webview);

                // 다이얼로그 안의 웹뷰를 가져릅니다.
                WebView webView = mPopupDialog.findViewById(R.id.webview);
                webView.getSettings().setJavaScriptEnabled(true);

                // 다이얼로그의 크기를 더 크게 설정합니다.
                WindowManager.LayoutParams popupDialogParams = Objects.requireNonNull(mPopupDialog.getWindow()).getAttributes();
                popupDialogParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                popupDialogParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                mPopupDialog.getWindow().setAttributes(popupDialogParams);

                mPopupDialog.show();
                mPopupDialog.findViewById(R.id.imageButton).setOnClickListener(view1 -> mPopupDialog.dismiss());

                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        super.onCloseWindow(window);
                        mPopupDialog.dismiss();
                    }
                });

                // Returning false lets the popup WebView load every navigation itself, without the
                // intent: and scheme handling the main view applies.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        return false;
                    }
                });

                // 다이얼로그 안의 새로운 웹뷰 전송
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(webView);
                resultMsg.sendToTarget();

                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The dialog cannot be cancelled, so the page's alert stays blocked until OK
                // confirms the result. Returning true suppresses WebView's default alert.
                new AlertDialog.Builder(CommonWebViewActivity.this)
                        .setMessage(message)
                        .setPositiveButton(R.string.common_ok, (dialog, which) -> result.confirm())
                        .setCancelable(false)
                        .show();
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // If an earlier chooser callback is still waiting, it is answered with null first,
                // because each callback must receive exactly one value.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                    mFilePathCallback = null;
                }

                mFilePathCallback = filePathCallback;
                // The accept types in fileChooserParams are not consulted. The picker always asks
                // for openable image content.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                mSelectFile.launch(contentSelectionIntent);
                // Returning true tells WebView the chooser is handled and the callback will be
                // answered later by mSelectFile.
                return true;
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                mLoadLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mLoadLayout.setVisibility(View.GONE);
            }

            // 앱 브릿지 처리
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String strUrl = request.getUrl().toString();
                // An intent: URL is parsed into an Intent, given the BROWSABLE category, and
                // cleared of any explicit component or selector. If its package has a launch
                // intent the Intent is started; otherwise the market details page for that package
                // is opened.
                if (strUrl.startsWith("intent:")) {
                    try {
                        Intent inIntent = Intent.parseUri(strUrl, Intent.URI_INTENT_SCHEME);
                        inIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        inIntent.setComponent(null);
                        inIntent.setSelector(null);
                        Intent existPackage = getPackageManager().getLaunchIntentForPackage(inIntent.getPackage());
                        if (existPackage != null) {
                            startActivity(inIntent);
                        } else {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                            marketIntent.setData(Uri.parse("market://details?id=" + inIntent.getPackage()));
                            startActivity(marketIntent);
                        }

                        // This return marks the URL as handled. If parsing or starting throws,
                        // control falls through to the final return true, so nothing is loaded.
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (strUrl.startsWith("http://") || strUrl.startsWith("https://")) {
                    view.loadUrl(request.getUrl().toString());
                }

                return true;
            }
        });

        // Exposes myWebBridge to page scripts as commonFunc. It is registered before loadUrl so
        // that the first page load includes it.
        mWebView.addJavascriptInterface(new myWebBridge(this), "commonFunc");
        mWebView.loadUrl(url);
    }

    /**
     * The launcher is registered in a field initializer during construction, since
     * registerForActivityResult must be called before the activity is started. parseResult turns
     * the returned data into the Uri array that WebView expects.
     */
    ActivityResultLauncher<Intent> mSelectFile = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // null when the activity was recreated while the picker was open
                if (mFilePathCallback == null) return;
                if (result.getResultCode() == RESULT_OK) {
                    mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData()));
                } else {
                    // A cancelled or failed pick answers null so that the page's file input
                    // resets.
                    mFilePathCallback.onReceiveValue(null);
                }
                // Clearing the field stops the next onShowFileChooser from answering a callback
                // that has already completed.
                mFilePathCallback = null;
            });

    @Override
    public void onPause() {
        super.onPause();
        myUtils.pauseWebview(mWebView);
    }

    @Override
    public void onResume() {
        super.onResume();
        myUtils.setStatusBarColor(this, R.color.main_theme);
        myUtils.resumeWebview(mWebView);
        GlobalApplication.setCurrentActivity(CommonWebViewActivity.this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            // Only the header back button walks WebView history. The system back key is not
            // overridden here and closes the activity directly.
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
        }
    }
}
