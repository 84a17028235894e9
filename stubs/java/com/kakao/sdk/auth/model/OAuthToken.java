package com.kakao.sdk.auth.model;

/** Stand-in for the Kakao SDK's token: here it names the signed-in account, "id:nickname". */
public class OAuthToken {

    private final String accessToken;

    public OAuthToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
