/*
 * Static helpers for activities: a one-button alert dialog, a status bar color taken from a color
 * resource, and paired pause and resume of a WebView.
 */
package ixvonia.kr.mobile.elijabeth.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import ixvonia.kr.mobile.elijabeth.R;

public class myUtils {

    public static void showAlert(Context context, String msg) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(R.string.common_ok, null)
                .show();
    }

    public static void setStatusBarColor(Activity activity, int colorResId) {
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorResId));
    }

    public static void pauseWebview(WebView webView) {
        webView.onPause();
        webView.pauseTimers();
    }

    /**
     * Reverses pauseWebview in the opposite order, timers before the view; pauseTimers and
     * resumeTimers act on all WebViews in the process.
     */
    public static void resumeWebview(WebView webView) {
        webView.resumeTimers();
        webView.onResume();
    }
}
