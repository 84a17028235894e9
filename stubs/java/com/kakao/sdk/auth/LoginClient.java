package com.kakao.sdk.auth;

import android.content.Context;
import android.content.pm.PackageManager;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.UserApiClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Stand-in for the Kakao SDK's login client (no Kakao sign-in service here). The account that signs in is
 * the system property kakao.account, "id:nickname"; without it sign-in fails as when the user cancels.
 */
public class LoginClient {

    private static final LoginClient instance = new LoginClient();

    public static LoginClient getInstance() {
        return instance;
    }

    public boolean isKakaoTalkLoginAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.kakao.talk", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void loginWithKakaoTalk(Context context, Function2<OAuthToken, Throwable, Unit> callback) {
        if (!isKakaoTalkLoginAvailable(context)) {
            callback.invoke(null, new IllegalStateException("KakaoTalk is not installed"));
            return;
        }
        loginWithKakaoAccount(context, callback);
    }

    public void loginWithKakaoAccount(Context context, Function2<OAuthToken, Throwable, Unit> callback) {
        String account = System.getProperty("kakao.account");
        if (account == null) {
            callback.invoke(null, new IllegalStateException("sign-in cancelled"));
            return;
        }
        OAuthToken token = new OAuthToken(account);
        UserApiClient.getInstance().setToken(token);
        callback.invoke(token, null);
    }
}
