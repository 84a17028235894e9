/*
 * Shows a full-screen splash, saves the device's push token when Firebase delivers it, and asks
 * the server on every resume whether this build may continue. Response code 1 opens the login
 * screen after one second. Code 2 shows the server's message in a dialog whose only button closes
 * the app. A missing body or code, or a network error, shows a retry dialog that runs the check
 * again. The token goes into a static field that the login screen later sends with each login
 * request.
 */
package ixvonia.kr.mobile.elijabeth;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import ixvonia.kr.mobile.elijabeth.HttpTask.HttpTask;
import ixvonia.kr.mobile.elijabeth.PushService.MyFirebaseMessagingService;
import ixvonia.kr.mobile.elijabeth.utils.myUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);
        View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        // OR-ing onto the current flags keeps any visibility flags already set; the sticky
        // immersive flag lets bars the user swipes in hide again by themselves.
        uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);

        // 푸시 토큰 받기
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    // On a failed fetch push_token is left unchanged, so a login sent before any
                    // successful fetch carries whatever value the field already holds.
                    if (!task.isSuccessful()) return;
                    // Get new FCM registration token
                    MyFirebaseMessagingService.push_token = task.getResult();
                }
            });

    }

    @Override
    protected void onResume() {
        super.onResume();
        myUtils.setStatusBarColor(this, android.R.color.white);
        // Running the check in onResume rather than onCreate repeats it whenever this screen comes
        // back to the foreground.
        checkVersion();
    }

    void checkVersion()
    {
        try {
            // This call is what the NameNotFoundException catch below exists for.
            getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);

            // A new Retrofit client is built for each check; the Gson converter lets verCheck
            // deliver the body as a JsonObject.
            HttpTask httpTask = new Retrofit.Builder()
                    .baseUrl("http://app-server.example")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(HttpTask.class);

            httpTask.verCheck().enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    // A missing body or "code" is routed to the same retry dialog as a transport
                    // error; onFailure never reads the null throwable passed here.
                    if( response.body() == null || response.body().get("code") == null ){
                        onFailure( call , null );
                        return;
                    }

                    // Codes other than 1 and 2 match neither branch, so the splash stays on screen
                    // with no dialog and no navigation.
                    int code = response.body().get("code").getAsInt();

                    // 새 버전이 없어서 로그인 창 이동
                    if( code == 1 ){
                        response.body().get("version").getAsInt();

                        // The one-second delay keeps the splash visible, and finish() removes it
                        // so Back from the login screen cannot return here.
                        new Handler().postDelayed(() -> {
                            Intent intent = new Intent( IntroActivity.this , LoginActivity.class );
                            startActivity( intent );
                            finish();
                        } , 1000 );
                    }
                    // 업데이트 필요
                    else if( code == 2 ){
                        String msg = response.body().get("msg").getAsString();

                        // Because the dialog cannot be cancelled, OK is the only way out, and it
                        // closes this screen.
                        new AlertDialog.Builder( IntroActivity.this )
                                .setMessage( msg )
                                .setPositiveButton( getString(R.string.common_ok) , (dialog, which) -> {
                            finish();
                        }).setCancelable( false )
                                .show();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    // Each OK press sends a fresh request, so repeated failures keep reopening
                    // this dialog until a reply has a body with a code.
                    new AlertDialog.Builder( IntroActivity.this )
                            .setMessage( getString(R.string.common_net_err) )
                            .setPositiveButton( getString(R.string.common_ok) , (dialog, which) -> checkVersion() )
                            .setCancelable( false )
                            .show();
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
