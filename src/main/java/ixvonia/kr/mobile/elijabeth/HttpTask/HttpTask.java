/*
 * Declares the server endpoints the app uses: URL path constants that callers join to URL_DOMAIN
 * with a query value to open pages in a web view, and Retrofit methods that each describe one
 * request returning a Gson JsonObject. Callers build a Retrofit instance with URL_DOMAIN as base
 * URL, create this interface from it, and enqueue the returned Call.
 */
package ixvonia.kr.mobile.elijabeth.HttpTask;

import com.google.gson.JsonObject;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface HttpTask {
    /**
     * Interface fields are implicitly public static final; this string is both the Retrofit base
     * URL and the prefix for the web page URLs below.
     */
    final String URL_DOMAIN = "https://api-server.example"; //서비스

    final String URL_REG_SERIAL = "/elijabeth/account/registAccountSerial.php?login_id=";
    final String URL_CREATE_ACCOUNT = "/elijabeth/account/join.php";
    final String URL_UPDATE_ACCOUNT = "/elijabeth/account/update.php?email="; //이메일만 끝에 추가하면됨
    final String URL_CALENDAR = "/elijabeth/history/calendar.php?serial="; //시리얼만 끝에 추가하면됨
    final String URL_HISTORY_DETAIL = "/elijabeth/history/history_detail.php";
    final String URL_QNA = "/elijabeth/board/qna.php?email="; //이메일만 끝에 추가하면됨

    @GET("elijabeth/version.php")
    Call<JsonObject> verCheck();

    @FormUrlEncoded
    @POST("elijabeth/account/json/login.php")
    Call<JsonObject> postLogin(@FieldMap HashMap<String,Object> data);

    @FormUrlEncoded
    @POST("elijabeth/account/json/logout.php")
    Call<JsonObject> postLogout(@Field("login_id") String login_id);

    @GET("elijabeth/json/lastCheck.php")
    Call<JsonObject> getLastCheckInfo(@Query("serial") String serial);

    @FormUrlEncoded
    @POST("elijabeth/account/joinSocial.php")
    Call<JsonObject> postJoinSocial(@FieldMap HashMap<String,Object> data);

    @FormUrlEncoded
    @POST("elijabeth/account/json/out_member.php")
    Call<JsonObject> postOutMember(@Field("login_id") String login_id);


    /**
     * The Authorization header is sent exactly as passed, so any scheme prefix must already be
     * part of the string.
     */
    @POST("v1/nid/me")
    Call<JsonObject> postNaverMe(
            @Header("Authorization") String access_token
    );
}
