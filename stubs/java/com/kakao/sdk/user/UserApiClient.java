/*
 * Reads the user from the token text without any request; unlike Kakao's SDK, unlink here only
 * forgets the token, just as logout does.
 */
package com.kakao.sdk.user;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.model.User;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Stand-in for the Kakao SDK's user API (no Kakao service here): the user of the token that LoginClient gave. */
public class UserApiClient {

    private static final UserApiClient instance = new UserApiClient();
    private OAuthToken token;

    public static UserApiClient getInstance() {
        return instance;
    }

    public void setToken(OAuthToken token) {
        this.token = token;
    }

    public void me(Function2<User, Throwable, Unit> callback) {
        if (token == null) {
            callback.invoke(null, new IllegalStateException("not signed in"));
            return;
        }
        String[] account = token.getAccessToken().split(":", 2);
        callback.invoke(new User(Long.parseLong(account[0]), account[1]), null);
    }

    public void logout(Function1<Throwable, Unit> callback) {
        unlink(callback);
    }

    public void unlink(Function1<Throwable, Unit> callback) {
        Throwable error = token == null ? new IllegalStateException("not signed in") : null;
        token = null;
        callback.invoke(error);
    }
}
