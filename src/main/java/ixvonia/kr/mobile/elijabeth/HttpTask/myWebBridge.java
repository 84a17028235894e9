/*
 * Exposes two methods that JavaScript in a web view can call, each showing a non-cancelable dialog
 * whose OK button hands a value back to whoever started the hosting activity, with RESULT_OK, and
 * then closes it. Both cast the stored context to CommonWebViewActivity, so the bridge works only
 * when constructed with that activity. Bridge calls arrive on a WebView background thread, which
 * is why each dialog is posted through runOnUiThread.
 */
package ixvonia.kr.mobile.elijabeth.HttpTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import ixvonia.kr.mobile.elijabeth.CommonActivity.CommonWebViewActivity;
import ixvonia.kr.mobile.elijabeth.R;

public class myWebBridge {

    Context mContext;

    /** Instantiate the interface and set the context */
    public myWebBridge(Context c) {
        mContext = c;
    }

    /*Login*/

    @JavascriptInterface
    public void SuccessNewAccount(String strEmail) {

        // Throws ClassCastException if the bridge was built with any other kind of context.
        CommonWebViewActivity activity =  (CommonWebViewActivity)mContext;

        activity.runOnUiThread(() -> {
            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(activity);
            // setCancelable(false) leaves OK as the only way out, so the result is always set
            // before the activity finishes.
            alert_confirm.setMessage(R.string.login10).setPositiveButton(R.string.common_ok, (dialog, which) -> {
                Intent intent = new Intent();

                // The email comes back under the extra key "id", which the caller must read with
                // that key.
                intent.putExtra("id", strEmail);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }).setCancelable(false).show();
        });
    }

    @JavascriptInterface
    public void registAccountSerial(String strSerial) {

        CommonWebViewActivity activity =  (CommonWebViewActivity)mContext;

        activity.runOnUiThread(() -> {
            AlertDialog.Builder alert_confirm = new AlertDialog.Builder(activity);
            alert_confirm.setMessage(R.string.login12).setPositiveButton(R.string.common_ok, (dialog, which) -> {
                Intent intent = new Intent();

                // Same flow as SuccessNewAccount, but the value is returned under the extra key
                // "serial" with a different message.
                intent.putExtra("serial", strSerial);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }).setCancelable(false).show();
        });
    }
}
