/*
 * Drives the settings screen: back, logout, edit-info and QnA web pages, and account withdrawal.
 * Logout fires a server logout without waiting, clears local preferences, signs out of the Naver
 * and Kakao SDKs and restarts at LoginActivity on a cleared task. Withdrawal first ends the social
 * link chosen by the stored "type" ("K" Kakao, "N" Naver, anything else none), then posts
 * out_member; only a response code of 0 reaches success_out, which clears preferences and returns
 * to login once the user confirms. Each request builds its own Retrofit instance on URL_DOMAIN.
 */
package ixvonia.kr.mobile.elijabeth.Setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.kakao.sdk.user.UserApiClient;
import com.nhn.android.naverlogin.OAuthLogin;

import ixvonia.kr.mobile.elijabeth.CommonActivity.CommonWebViewActivity;
import ixvonia.kr.mobile.elijabeth.HttpTask.HttpTask;
import ixvonia.kr.mobile.elijabeth.LoginActivity;
import ixvonia.kr.mobile.elijabeth.R;
import ixvonia.kr.mobile.elijabeth.utils.GlobalApplication;
import ixvonia.kr.mobile.elijabeth.utils.LocalDataStore;
import ixvonia.kr.mobile.elijabeth.utils.myUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        findViewById(R.id.back).setOnClickListener(v -> finish());

        findViewById(R.id.logout).setOnClickListener(v -> {

            // The id is read and passed to logout before preferenceClear, since clearing drops
            // login_id; the request is queued asynchronously with the id already captured.
            LocalDataStore localPref = LocalDataStore.getInstance();
            String id = localPref.getValueString("login_id");
            logout(id);
            localPref.preferenceClear();

            OAuthLogin mOAuthLoginModule = OAuthLogin.getInstance();
            mOAuthLoginModule.logout(SettingActivity.this);

            UserApiClient.getInstance().logout( throwable -> {
                return null;
            });


            Intent goLogin = new Intent(SettingActivity.this, LoginActivity.class);
            // Clearing the task removes this screen from the back stack, so Back from login cannot
            // return to settings.
            goLogin.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(goLogin);
            finish();
        });

        findViewById(R.id.editmyinfo).setOnClickListener(v -> {
            LocalDataStore localPref = LocalDataStore.getInstance();
            Intent intent = new Intent(SettingActivity.this, CommonWebViewActivity.class);
            intent.putExtra("title", getString(R.string.setting3));
            intent.putExtra("url", String.format("%s%s%s", HttpTask.URL_DOMAIN,
                    HttpTask.URL_UPDATE_ACCOUNT,
                    localPref.getValueString("login_id")));
            startActivity(intent);
        });

        findViewById(R.id.qna).setOnClickListener(v -> {
            LocalDataStore localPref = LocalDataStore.getInstance();
            Intent intent = new Intent(SettingActivity.this, CommonWebViewActivity.class);
            intent.putExtra("title", "QnA");
            intent.putExtra("url", String.format("%s%s%s", HttpTask.URL_DOMAIN,
                    HttpTask.URL_QNA,
                    localPref.getValueString("login_id")));
            startActivity(intent);
        });

        findViewById(R.id.outmember).setOnClickListener(v -> {
            //Alert
            new AlertDialog.Builder(this).setMessage(R.string.setting7).setPositiveButton(R.string.common_yes, (dialog, which) -> {
                OutMember();
            }).setNegativeButton(R.string.common_no,null).setCancelable(false).show();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalApplication.setCurrentActivity(this);
    }

    /**
     * Sends the server logout first, then ends the provider link; deleteMemberInfo still needs
     * login_id, so preferences are not cleared here.
     */
    void OutMember() {
        LocalDataStore localPref = LocalDataStore.getInstance();
        String id = localPref.getValueString("login_id");
        logout(id);

        if (localPref.getValueString("type").equals("K")) {

            // 연결 끊기
            UserApiClient.getInstance().unlink(error -> {
                deleteMemberInfo();
                return null;
            });

        } else if (localPref.getValueString("type").equals("N")) {
            OAuthLogin mOAuthLoginModule = OAuthLogin.getInstance();
            DeleteTokenTask deleteTokenTask = new DeleteTokenTask(this, mOAuthLoginModule);
            // Naver token deletion involves network work, so it runs in an AsyncTask background
            // thread.
            deleteTokenTask.execute(); //네이버로그아웃. 인증끊기

        } else { //자체 로그인
            deleteMemberInfo();
        }
    }

    class DeleteTokenTask extends AsyncTask<Void, Void, Boolean> {
        private final OAuthLogin mOAuthLoginModule;
        private final Context mContext;

        public DeleteTokenTask(Context context, OAuthLogin oAuthLogin) {
            mContext = context;
            mOAuthLoginModule = oAuthLogin;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = mOAuthLoginModule.logoutAndDeleteToken(mContext);
            if (result) {
                deleteMemberInfo();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Alerts only when token deletion failed; on success the out_member response drives
            // the UI.
            if (!result) {
                myUtils.showAlert(SettingActivity.this, getString(R.string.common_net_err));
            }
        }
    }

    /**
     * Fire-and-forget: both callbacks are empty, so a failed logout request is ignored.
     */
    void logout(String id){
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(HttpTask.URL_DOMAIN)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        HttpTask service = retrofit.create(HttpTask.class);
        Call<JsonObject> result = service.postLogout(id);
        result.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

            }
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Reads login_id at call time, so preferences must still hold it; success_out clears them only
     * afterwards.
     */
    void deleteMemberInfo() {
        LocalDataStore localPref = LocalDataStore.getInstance();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(HttpTask.URL_DOMAIN)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        HttpTask service = retrofit.create(HttpTask.class);
        Call<JsonObject> result = service.postOutMember(localPref.getValueString("login_id"));

        result.enqueue(new Callback<JsonObject>() {

            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // HTTP error responses carry no body
                if (response.body() == null) {
                    myUtils.showAlert(SettingActivity.this, getString(R.string.common_net_err));
                    return;
                }

                // Expects "code" and "msg" in the body: {"code":0,...} leads to success_out, while
                // {"code":3,"msg":"x"} shows "x".
                int code = response.body().get("code").getAsInt();
                String msg = response.body().get("msg").getAsString();

                //Success
                if(code == 0){
                    success_out();
                }else{
                    myUtils.showAlert(SettingActivity.this, msg);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                myUtils.showAlert(SettingActivity.this, getString(R.string.common_net_err));
            }
        });
    }

    /**
     * The dialog is non-cancelable, so clearing preferences and restarting LoginActivity on a
     * cleared task happen only after OK.
     */
    void success_out() {
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
        alert_confirm.setMessage(R.string.setting6).setPositiveButton(R.string.common_ok, (dialog, which) -> {
            LocalDataStore localPref = LocalDataStore.getInstance();
            localPref.preferenceClear();
            Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }).setCancelable(false).show();
    }
}
