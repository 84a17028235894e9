/*
 * Tests of the main screen, which shows the newest check for the stored serial with counts by kind
 * and reloads them on every resume. main seeds LocalDataStore with a name and serial before setup,
 * and text joins several TextViews with spaces so one assertion covers many fields. A check added
 * to BackendStub.data between pause and resume proves the reload.
 */
package ixvonia.kr.mobile.elijabeth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.BackendStub;
import ixvonia.kr.mobile.elijabeth.Setting.SettingActivity;
import ixvonia.kr.mobile.elijabeth.utils.LocalDataStore;

public class MainActivityTest extends AppTest {

    /**
     * Name and serial are stored before setup, so the screen starts with them.
     */
    static ActivityController<MainActivity> main(String serial) {
        LocalDataStore.getInstance().setValueString("name", "김민준");
        LocalDataStore.getInstance().setValueString("serial", serial);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static String text(Activity activity, int... ids) {
        StringBuilder texts = new StringBuilder();
        // Each text is followed by one space and the last one is trimmed, so two ids give their
        // two texts with a single space between.
        for (int id : ids) texts.append(((TextView) activity.findViewById(id)).getText()).append(' ');
        return texts.toString().trim();
    }

    @Test
    public void showsTheLastCheckOnEveryResume() throws Exception {
        ActivityController<MainActivity> controller = main("ELJ-1001");
        MainActivity main = controller.get();
        // The check arrives from the network, so the date field stays empty until the answer is
        // shown.
        waitFor(() -> text(main, R.id.date).length() > 0);

        assertEquals("김민준 ELJ-1001 한빛초등학교 정문 2026-12-17 AM 08:41 36.5º",
                text(main, R.id.name, R.id.serial, R.id.place, R.id.date, R.id.time1, R.id.time2, R.id.temp));
        assertEquals(string(R.string.main7) + ": 1건\n" + string(R.string.main8) + ": 1건", text(main, R.id.qrcheck));
        assertEquals(string(R.string.main10) + ": 1건\n" + string(R.string.main11) + ": 1건", text(main, R.id.mask));
        assertEquals(View.GONE, main.findViewById(R.id.splayout).getVisibility());

        BackendStub.data.getAsJsonArray("checks").add(JsonParser.parseString("{serial: 'ELJ-1001', date: '2026-12-18 14:30:00',"
                + " temp: 37.2, mask: 'N', type: 'S', phone: '010-5555-0101', address: '서울시 종로구 1'}"));
        // The added check is newer, so after resume its time, temperature, phone and address
        // replace the old ones, the mask counts change and the splayout section appears.
        controller.pause().resume();
        waitFor(() -> text(main, R.id.date).equals("2026-12-18"));

        assertEquals("PM 02:30 37.2º 010-5555-0101 서울시 종로구 1", text(main, R.id.time1, R.id.time2, R.id.temp, R.id.phone, R.id.address));
        assertEquals(string(R.string.main10) + ": 0건\n" + string(R.string.main11) + ": 1건", text(main, R.id.mask));
        assertEquals(View.VISIBLE, main.findViewById(R.id.splayout).getVisibility());
    }

    @Test
    public void historyPagesAndSettingsOpen() throws Exception {
        MainActivity main = main("ELJ-1001").get();
        waitFor(() -> text(main, R.id.date).length() > 0);

        main.findViewById(R.id.calendar).performClick();
        // The calendar page is addressed by serial alone, while the last-check page adds the year,
        // month and day of the shown check.
        assertEquals("http://checkin-api.example/elijabeth/history/calendar.php?serial=ELJ-1001",
                shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        main.findViewById(R.id.lastinfoLayout).performClick();
        assertEquals("http://checkin-api.example/elijabeth/history/history_detail.php?serial=ELJ-1001&year=2026&month=12&day=17",
                shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        main.findViewById(R.id.setting).performClick();
        assertOpens(SettingActivity.class, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void withoutSerialShowsMain19AndNoHistoryDay() throws Exception {
        MainActivity main = main("").get();
        Thread.sleep(300); // the answer for no serial changes nothing
        // A condition that is already true idles the main looper exactly once, applying any answer
        // that has already arrived.
        waitFor(() -> true);

        assertEquals(string(R.string.main19), text(main, R.id.serial));
        main.findViewById(R.id.lastinfoLayout).performClick();
        // With no serial there is no shown check day, so the last-check area opens nothing.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
