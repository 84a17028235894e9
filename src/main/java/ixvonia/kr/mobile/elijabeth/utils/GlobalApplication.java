/*
 * Application subclass that, at process start, opens the shared preference store before
 * initializing Firebase, and keeps a static slot for one activity reference.
 */
package ixvonia.kr.mobile.elijabeth.utils;

import android.app.Activity;
import android.app.Application;

import com.google.firebase.FirebaseApp;

public class GlobalApplication extends Application {

    private static Activity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        LocalDataStore.init(this);
        FirebaseApp.initializeApp(this);
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
