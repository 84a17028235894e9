package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the Naver login SDK (no Naver sign-in service here). The access token that sign-in gives is
 * the system property naver.token, one that the backend stand-in's Naver profile API knows; without it
 * sign-in fails as when the user cancels. The token is kept in the app's preferences, as the SDK does.
 */
public class OAuthLogin {

    private static final OAuthLogin instance = new OAuthLogin();

    public static OAuthLogin getInstance() {
        return instance;
    }

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("naver_oauth", Context.MODE_PRIVATE);
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        String token = System.getProperty("naver.token");
        if (token != null) preferences(activity).edit().putString("access_token", token).commit();
        new Handler(Looper.getMainLooper()).post(() -> handler.run(token != null));
    }

    public String getAccessToken(Context context) {
        return preferences(context).getString("access_token", null);
    }

    public String getTokenType(Context context) {
        return "Bearer";
    }

    public void logout(Context context) {
        preferences(context).edit().clear().commit();
    }

    public boolean logoutAndDeleteToken(Context context) {
        boolean hadToken = getAccessToken(context) != null;
        logout(context);
        return hadToken;
    }
}
