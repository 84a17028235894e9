/*
 * Home screen that shows the stored name and serial from LocalDataStore and, on every resume,
 * fetches the last check record for that serial through Retrofit. The response fills the date,
 * time, temperature and count fields, plus phone and address for non-Q scans. The calendar and
 * last-info taps open CommonWebViewActivity with URLs built from the serial. The last-info URL
 * also takes its year, month and day from the date text that setDateTime wrote, so that tap does
 * nothing until a record has loaded. Leaving the app takes two back presses within 1.5 seconds.
 */
package ixvonia.kr.mobile.elijabeth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import ixvonia.kr.mobile.elijabeth.CommonActivity.CommonWebViewActivity;
import ixvonia.kr.mobile.elijabeth.HttpTask.HttpTask;
import ixvonia.kr.mobile.elijabeth.Setting.SettingActivity;
import ixvonia.kr.mobile.elijabeth.utils.GlobalApplication;
import ixvonia.kr.mobile.elijabeth.utils.LocalDataStore;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends AppCompatActivity {
    TextView mTxtSerial;
    TextView mTxtName;
    TextView mTxtPlace;
    TextView mTxtDate;
    TextView mTxtTime1;
    TextView mTxtTime2;
    TextView mTxtTemp;
    TextView mTxtQRCheck;
    TextView mTxtMask;
    TextView mTxtAddress;
    TextView mTxtPhone;
    /**
     * Container for the phone and address rows. It is hidden when the last scan type is Q.
     */
    View mViewSPLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mTxtSerial = findViewById(R.id.serial);
        mTxtName = findViewById(R.id.name);
        mTxtPlace = findViewById(R.id.place);
        mTxtDate = findViewById(R.id.date);
        mTxtTime1 = findViewById(R.id.time1);
        mTxtTime2 = findViewById(R.id.time2);
        mTxtTemp = findViewById(R.id.temp);
        mTxtQRCheck = findViewById(R.id.qrcheck);
        mTxtMask = findViewById(R.id.mask);
        mViewSPLayout = findViewById(R.id.splayout);
        mTxtAddress = findViewById(R.id.address);
        mTxtPhone = findViewById(R.id.phone);

        findViewById(R.id.setting).setOnClickListener(view -> startActivity(new Intent(MainActivity.this, SettingActivity.class)));

        findViewById(R.id.calendar).setOnClickListener(view -> {
            LocalDataStore localStore = LocalDataStore.getInstance();
            Intent intent = new Intent(MainActivity.this, CommonWebViewActivity.class);
            intent.putExtra("title", "");
            // The serial is appended directly after URL_CALENDAR, with no separator or query key
            // added here.
            intent.putExtra("url", String.format("%s%s%s", "http://checkin-api.example", HttpTask.URL_CALENDAR, localStore.getValueString("serial")));
            startActivity(intent);
        });

        findViewById(R.id.lastinfoLayout).setOnClickListener(view -> {
            String lastdate = mTxtDate.getText().toString();
            // An empty date means no record has been loaded yet, so the tap is ignored.
            if (lastdate.length() <= 0) return;

            LocalDataStore localStore = LocalDataStore.getInstance();
            Intent intent = new Intent(MainActivity.this, CommonWebViewActivity.class);
            intent.putExtra("title", "");
            // The substrings assume the yyyy-MM-dd prefix that setDateTime writes: indices 0–4
            // give the year, 5–7 the month and 8–10 the day, for example YYYY-MM-DD gives YYYY, MM
            // and DD.
            intent.putExtra("url", String.format("%s%s?serial=%s&year=%s&month=%s&day=%s", "http://checkin-api.example", HttpTask.URL_HISTORY_DETAIL, localStore.getValueString("serial"), lastdate.substring(0, 4), lastdate.substring(5, 7), lastdate.substring(8, 10)));
            startActivity(intent);
        });

        // 저장데이터 등록
        LocalDataStore localStore = LocalDataStore.getInstance();
        mTxtName.setText(localStore.getValueString("name"));

        String serial = localStore.getValueString("serial");
        // An empty serial shows the placeholder string main19 instead.
        if (serial.length() > 0) mTxtSerial.setText(serial);
        else mTxtSerial.setText(getString(R.string.main19));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching in onResume refreshes the record each time the screen returns, for example
        // after SettingActivity closes.
        getLastCheckInfo();
        GlobalApplication.setCurrentActivity(MainActivity.this);
    }

    void getLastCheckInfo() {
        LocalDataStore localStore = LocalDataStore.getInstance();
        // A new Retrofit client is built on each call to this method.
        Retrofit retrofit = new Retrofit.Builder().baseUrl("http://checkin-api.example").addConverterFactory(GsonConverterFactory.create()).build();
        retrofit.create(HttpTask.class).getLastCheckInfo(localStore.getValueString("serial")).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A missing body leaves every field unchanged. code and name are read before the
                // check, and only code 0 updates the screen.
                if (response.body() == null) return;
                int code = response.body().get("code").getAsInt();
                String name = response.body().get("name").getAsString();
                if (code == 0) {
                    JsonObject info = response.body().get("info").getAsJsonObject();
                    // The view updates, including reading the info fields, are posted to the UI
                    // thread.
                    runOnUiThread(() -> {
                        String date = info.get("date").getAsString();
                        float temp = info.get("temp").getAsFloat();
                        String scantype = info.get("type").getAsString();
                        int qrcount = info.get("qrcount").getAsInt();
                        int spcount = info.get("spcount").getAsInt();
                        int ycount = info.get("ycount").getAsInt();
                        int ncount = info.get("ncount").getAsInt();

                        mTxtPlace.setText(name);
                        setDateTime(date);
                        // The temperature is shown with one decimal place and a degree-style sign,
                        // for example 36.46 becomes "36.5º".
                        mTxtTemp.setText(String.format("%.1f\u00ba", temp));
                        mTxtMask.setText(String.format("%s: %d건\n%s: %d건", getString(R.string.main10), ycount, getString(R.string.main11), ncount));
                        mTxtQRCheck.setText(String.format("%s: %d건\n%s: %d건", getString(R.string.main7), qrcount, getString(R.string.main8), spcount));

                        // Any type other than Q reads phone and address, so both must be present
                        // in info for those scans.
                        if (scantype.equals("Q")) {
                            mViewSPLayout.setVisibility(View.GONE);
                        } else {
                            String phone = info.get("phone").getAsString();
                            String address = info.get("address").getAsString();

                            mTxtPhone.setText(phone);
                            mTxtAddress.setText(address);
                            mViewSPLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) { }
        });
    }

    /**
     * Splits a "yyyy-MM-dd HH:mm:ss" string into the date, the locale's AM/PM marker and a 12-hour
     * time. For example, a time part of 14:05:00 gives "02:05" with the PM marker.
     */
    void setDateTime(String datetime) {
        SimpleDateFormat transFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date to = transFormat.parse(datetime);
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat time1 = new SimpleDateFormat("a");
            SimpleDateFormat time2 = new SimpleDateFormat("hh:mm");

            mTxtDate.setText(date.format(to));
            mTxtTime1.setText(time1.format(to));
            mTxtTime2.setText(time2.format(to));
        } catch (Exception e) {
            // If parsing fails, the raw string is cut by position instead: characters 0–10 for the
            // date and 11–16 for a 24-hour time, with no marker shown.
            mTxtDate.setText(datetime.substring(0, 10));
            mTxtTime1.setText("");
            mTxtTime2.setText(datetime.substring(11, 16));
        }
    }

    /**
     * Time of the last back press that showed the toast. Starting at 0 makes the first press
     * always show the toast.
     */
    long backKeyPressedTime = 0;

    @Override
    public void onBackPressed() {
        // A press more than 1500 ms after the last toast shows the toast again and restarts the
        // window; a press within 1500 ms finishes the activity.
        if (System.currentTimeMillis() > backKeyPressedTime + 1500) {
            backKeyPressedTime = System.currentTimeMillis();
            Toast.makeText(this, getString(R.string.common_exit_app), Toast.LENGTH_SHORT).show();
        } else if (System.currentTimeMillis() <= backKeyPressedTime + 1500) {
            finish();
        }
    }
}
