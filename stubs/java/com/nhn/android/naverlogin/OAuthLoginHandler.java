package com.nhn.android.naverlogin;

/**
 * Stand-in for the Naver login SDK's handler, told on the main looper whether sign-in succeeded. Not a
 * Handler: inside the app's subclass, Handler's member type Callback would hide retrofit2.Callback.
 */
public abstract class OAuthLoginHandler {

    public abstract void run(boolean success);
}
