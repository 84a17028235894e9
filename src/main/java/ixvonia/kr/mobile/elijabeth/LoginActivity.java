/*
 * Signs the user in by ID and password, by a Naver or Kakao account, or through a web sign-up
 * page, then opens the main screen. Social sign-ins fetch the provider's id and name and register
 * them with the app server in executeJoinSocial. They then call executeLogin with that id as both
 * login id and password, so successful paths all reach setLogin. setLogin stores the account in
 * LocalDataStore. It then opens the main screen, or, when the server sends no serial, a serial
 * registration page whose OK result saves the serial and opens the main screen. At creation, a
 * stored login id with auto-login set goes straight to the main screen.
 */
package ixvonia.kr.mobile.elijabeth;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.kakao.sdk.auth.LoginClient;
import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.UserApiClient;
import com.nhn.android.naverlogin.OAuthLogin;
import com.nhn.android.naverlogin.OAuthLoginHandler;

import java.util.ArrayList;
import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import ixvonia.kr.mobile.elijabeth.CommonActivity.CommonWebViewActivity;
import ixvonia.kr.mobile.elijabeth.HttpTask.HttpTask;
import ixvonia.kr.mobile.elijabeth.PushService.MyFirebaseMessagingService;
import ixvonia.kr.mobile.elijabeth.utils.GlobalApplication;
import ixvonia.kr.mobile.elijabeth.utils.LocalDataStore;
import ixvonia.kr.mobile.elijabeth.utils.myUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LoginActivity extends AppCompatActivity {

    EditText mID;
    EditText mPASS;
    /**
     * goMain saves this box's state as the auto_login flag that the next onCreate reads.
     */
    CheckBox mAutoLogin;

    /**
     * The sign-up page opens only from the granted callback; a denial does nothing and leaves the
     * user on the form.
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            Intent intent = new Intent( LoginActivity.this , CommonWebViewActivity.class );
            intent.putExtra("title", getString(R.string.login7));
            // The URL is the server base followed directly by URL_CREATE_ACCOUNT, with no
            // separator added.
            intent.putExtra("url" , String.format("%s%s", "http://app-server.example" , HttpTask.URL_CREATE_ACCOUNT ));
            mJoinSuccess.launch( intent );
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        mID = findViewById(R.id.edit_id);
        mPASS = findViewById(R.id.edit_pass);
        mAutoLogin = findViewById(R.id.autologin);

        // login
        findViewById(R.id.login).setOnClickListener( v -> {
            String id = mID.getText().toString();
            String pass = mPASS.getText().toString();

            // The ID is checked first, so when both fields are empty only the ID alert appears.
            if( id.length() == 0 ){
                myUtils.showAlert( this , getString(R.string.login8));
                return ;
            }
            if( pass.length() == 0 ){
                myUtils.showAlert( this , getString(R.string.login9));
                return ;
            }

            executeLogin( id , pass );
        });

        // join
        findViewById(R.id.join).setOnClickListener( v -> {
            // The join button only requests permissions; permissionlistener decides what happens
            // next.
            TedPermission.with( LoginActivity.this )
                    .setPermissionListener( permissionlistener )
                    .setRationaleMessage( "프로필 사진 설정을 위한 저장소 읽기 권한이 필요합니다.")
                    .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE )
                    .check();
        });

        // naver login
        findViewById( R.id.naver_login ).setOnClickListener( v -> {
            OAuthLogin mOAuthLoginInstance = OAuthLogin.getInstance();
            // The sign-in result arrives in mOAuthLoginHandler.run.
            mOAuthLoginInstance.startOauthLoginActivity( this , mOAuthLoginHandler );
        });

        // kakao login
        findViewById( R.id.kakao_login ).setOnClickListener( v -> {
            Function2<OAuthToken, Throwable, Unit> callback = (oAuthToken, error) -> {
                if (error == null) {
                    // 로그인 성공
                    requestMe();
                } else {
                    // 로그인 실패
                    myUtils.showAlert( this , getString(R.string.login11));
                }
                // Returns null as the Unit result that the Kotlin function type requires from
                // Java.
                return null;
            };


            // 카카오톡 설치 여부 확인
            if (LoginClient.getInstance().isKakaoTalkLoginAvailable(this)) {
                // 카카오톡으로 로그인
                LoginClient.getInstance().loginWithKakaoTalk(this, callback);
            } else {
                // 카카오계정으로 로그인
                LoginClient.getInstance().loginWithKakaoAccount(this, callback);
            }
        });

        // check auto login
        LocalDataStore localDataStore = LocalDataStore.getInstance();
        String login_id = localDataStore.getValueString("login_id");
        // An empty login_id means setLogin has never stored an account here, so the form stays
        // blank and the checkbox untouched.
        if( login_id.length() > 0 ){
            boolean auto_login = localDataStore.getValueBoolean("auto_login");
            mAutoLogin.setChecked( auto_login );

            if( auto_login ) {
                // Auto-login contacts no server and relies on the stored values; goMain re-saves
                // the flag from the box, which was just checked, so it stays true.
                goMain();
            } else {
                // Only accounts whose stored type is "L" get their ID prefilled.
                if( localDataStore.getValueString("type").equals("L") )
                    mID.setText( localDataStore.getValueString("login_id" ));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        myUtils.setStatusBarColor(this, android.R.color.white);
        GlobalApplication.setCurrentActivity( this );
    }

    /**
     * Time of the last Back press that showed the exit toast; starting at 0 makes the first press
     * always show the toast.
     */
    long backKeyPressedTime = 0;

    void goMain()
    {
        LocalDataStore localDataStore = LocalDataStore.getInstance();

        // The current box state is written on every call, so unchecking it before signing in turns
        // auto-login off for later launches.
        if( mAutoLogin.isChecked() )
            localDataStore.setValueBoolean("auto_login" , true );
        else
            localDataStore.setValueBoolean("auto_login" , false );

        Intent intent = new Intent( this , MainActivity.class );
        startActivity( intent );

        // Finishing keeps Back on the main screen from returning to this form.
        finish();
    }

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * registerForActivityResult requires. An OK result copies the returned "id" into the ID field,
     * leaving the password for the user to enter.
     */
    ActivityResultLauncher<Intent> mJoinSuccess = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if( result.getResultCode() == Activity.RESULT_OK ){
                    Intent intent = result.getData();

                    String id = intent.getStringExtra("id");
                    mID.setText( id );
                }
            });

    /**
     * Only an OK result saves the serial and opens the main screen; otherwise the user stays here,
     * with the account data setLogin already stored.
     */
    ActivityResultLauncher<Intent> mRegSerialSuccess = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if( result.getResultCode() == Activity.RESULT_OK ){
                    Intent intent = result.getData();

                    String serial = intent.getStringExtra("serial");
                    LocalDataStore localDataStore = LocalDataStore.getInstance();

                    localDataStore.setValueString("serial" , serial );

                    goMain();
                }
            });

    /**
     * The token is whatever push_token holds at call time; "A" is sent as the platform value.
     */
    void executeLogin( String id , String pass )
    {
        HashMap<String, Object> args = new HashMap<>();

        args.put("login_id" , id );
        args.put("pass" , pass );
        args.put("platform", "A" );
        args.put("token", MyFirebaseMessagingService.push_token );

        HttpTask httpTask = new Retrofit.Builder()
                .baseUrl("https://app-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(HttpTask.class);

        httpTask.postLogin( args ).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Any HTTP response, including error statuses, is handed to setLogin; only
                // transport failures show the network alert here.
                setLogin( response );
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                myUtils.showAlert( LoginActivity.this , getString(R.string.common_net_err) );
            }
        });
    }

    /**
     * On success the header joins token type and access token with one space: type "T" and token
     * "X" give "T X".
     */
    OAuthLoginHandler mOAuthLoginHandler = new OAuthLoginHandler() {
        @Override
        public void run(boolean success) {
            OAuthLogin mOAuthLoginInstance = OAuthLogin.getInstance();

            if (success) {
                String accessToken = mOAuthLoginInstance.getAccessToken( LoginActivity.this );
                String header = String.format("%s %s", mOAuthLoginInstance.getTokenType(LoginActivity.this) , accessToken);

                HttpTask httpTask = new Retrofit.Builder()
                        .baseUrl("https://openapi.naver.com")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(HttpTask.class);

                httpTask.postNaverMe( header ).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if( response.body() == null ){
                            myUtils.showAlert( LoginActivity.this , getString( R.string.login11 ));
                            return;
                        }

                        // The profile sits under the "response" member, and executeJoinSocial
                        // reads its "id" and "name".
                        JsonObject jsonObject = response.body().get("response").getAsJsonObject();

                        executeJoinSocial( jsonObject ,"N" );
                    }
                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        myUtils.showAlert( LoginActivity.this , getString( R.string.login11 ));
                    }
                });

            } else {
                myUtils.showAlert( LoginActivity.this , getString( R.string.login11 ));
            }
        }
    };

    /**
     * Returns an empty string when the member is absent, so a missing id or name is sent to the
     * server as "".
     */
    String getJsonElement( JsonObject jsonObject , String name )
    {
        if( jsonObject.get(name) != null )
            return jsonObject.get(name).getAsString();
        return "";
    }

    private void requestMe() {
        UserApiClient.getInstance().me((user, meError) -> {
            if( meError != null ){
                myUtils.showAlert( this , getString(R.string.login11));
                return null;
            }

            // The numeric id is turned into a string so Kakao and Naver profiles reach
            // executeJoinSocial in the same shape.
            long id = user.getId();
            String account_name = user.getKakaoAccount().getProfile().getNickname();
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("id" , Long.toString(id));
            jsonObject.addProperty("name" , account_name);

            executeJoinSocial( jsonObject ,"K" );

            return null;
        });
    }

    void executeJoinSocial( JsonObject jsonObject , String platform)
    {
        String id = getJsonElement(jsonObject,"id");
        String name = getJsonElement(jsonObject,"name");

        HttpTask httpTask = new Retrofit.Builder()
                .baseUrl("http://app-server.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(HttpTask.class);

        HashMap<String, Object> args = new HashMap<>();

        args.put("platform" , platform );
        args.put("id" , id );
        args.put("name" , name );

        httpTask.postJoinSocial( args ).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // The reply's content is not checked: any HTTP response leads to a login with the
                // provider id as both login id and password.
                executeLogin( id , id );
            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                myUtils.showAlert( LoginActivity.this , getString( R.string.login11 ));
            }
        });
    }

    void setLogin( Response<JsonObject> response )
    {
        // HTTP error responses carry no body
        if( response.body() == null ){
            myUtils.showAlert( LoginActivity.this , getString(R.string.common_net_err) );
            return;
        }

        // Code 0 means success; any other code shows the server's msg.
        int code = response.body().get("code").getAsInt();
        String msg = response.body().get("msg").getAsString();

        if( code == 0 ){
            String id = response.body().get("id").getAsString();
            String name = response.body().get("name").getAsString();
            String type = response.body().get("type").getAsString();

            LocalDataStore localDataStore = LocalDataStore.getInstance();
            localDataStore.setValueString("login_id",id);
            // The id, not a typed password, is stored under "pass".
            localDataStore.setValueString("pass",id);
            localDataStore.setValueString("name",name);
            localDataStore.setValueString("type",type);

            // When serial is JSON null, the page URL is the base, then URL_REG_SERIAL, then the id
            // appended directly; for id "u1" it ends in "u1". The page's result is handled by
            // mRegSerialSuccess.
            if( response.body().get("serial").isJsonNull() ){
                Intent intent = new Intent( LoginActivity.this , CommonWebViewActivity.class );
                intent.putExtra("title", getString(R.string.login13));
                intent.putExtra("url" , String.format("%s%s%s", "http://app-server.example" , HttpTask.URL_REG_SERIAL , id ));
                mRegSerialSuccess.launch( intent );
            } else {
                String serial = response.body().get("serial").getAsString();

                localDataStore.setValueString("serial",serial);
                goMain();
            }
        } else {
            myUtils.showAlert( LoginActivity.this , msg );
        }
    }

    @Override
    public void onBackPressed() {
        // The first press, or any press more than 1500 ms after the last toast, shows the toast
        // and restarts the window. With a toast at 10000 ms, a press at 11200 ms passes the check
        // below, because 11200 ≤ 11500, and closes the screen; a press at 11600 ms shows the toast
        // again.
        if(System.currentTimeMillis() > backKeyPressedTime + 1500){
            backKeyPressedTime = System.currentTimeMillis();
            Toast.makeText(this, getString(R.string.common_exit_app), Toast.LENGTH_SHORT).show();
            return;
        }

        if(System.currentTimeMillis() <= backKeyPressedTime + 1500 ){
            finish();
        }
    }
}
