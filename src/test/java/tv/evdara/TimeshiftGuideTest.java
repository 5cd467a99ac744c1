/*
 * Drives the player's timeshift and TV guide with key events and clicks, and reads what plays from
 * activity.contentUri. assertCatchUp builds a pattern from the channel code and the current
 * session id. It waits until the played address matches that pattern and its shift, a count of
 * seconds back from now, is within slack of the wanted start, and then expects the rec icon. Live
 * playback shows as the plain stream address with the live icon. watchNews starts every test on
 * channel 1.
 */
package tv.evdara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tv.evdara.android.R;
import tv.evdara.db.TvDataSource;
import tv.evdara.tv.tvprogramm;

/** J7 timeshift and J9 TV guide, from the player against stubs/server. */
public class TimeshiftGuideTest extends AppTest {
    /** Logs in, waits for the channel database and steps down to channel 1, News 24 (trial, catch-up). */
    private void watchNews() {
        watchTv();
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        settle();
    }

    private void key(int code) {
        // Only an ACTION_DOWN event is sent to the activity's onKeyDown; no key-up follows.
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private String played() {
        return activity.contentUri.toString();
    }

    /** Waits until the channel's catch-up plays from the given epoch second, with the session id. */
    private void assertCatchUp(String code, long from, long slack) {
        String catchUp = ".*/playlist.m3u8\\?chcode=" + code + "&shift=(\\d+)&sid=" + activity.auth.getSid();
        // Example: with from = now - 15 the shift should be about 15; with a slack of 3, any shift
        // from 12 to 18 passes.
        waitFor(() -> played().matches(catchUp) && Math.abs(System.currentTimeMillis() / 1000 - from
                - Long.parseLong(played().replaceAll(catchUp, "$1"))) <= slack);
        assertEquals(R.drawable.rec, liveIcon());
    }

    private int liveIcon() {
        ImageView icon = activity.findViewById(R.id.mediacontroller_liveicon);
        // The drawable's source resource id is compared, so tests can assert R.drawable.rec or
        // R.drawable.live directly.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theDialogPlaysTheChosenTimeAndLiveReturns() {
        watchNews();
        activity.findViewById(R.id.digitalClock1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The clock's dialog is closed first with btn_no, which must close it without starting
        // catch-up.
        dialog.findViewById(R.id.btn_no).performClick();
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.mediacontroller_liveicon).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.np)).setValue(8);
        TimePicker time = dialog.findViewById(R.id.timePicker1);
        time.setHour(12);
        time.setMinute(0);
        // the runtime TimePicker keeps its inputs elsewhere: D-pad right from live focuses the picker
        dialog.findViewById(R.id.btn_live).dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(time.hasFocus());
        dialog.findViewById(R.id.btn_yes).performClick();
        Calendar yesterdayNoon = Calendar.getInstance();
        yesterdayNoon.add(Calendar.DATE, -1);
        yesterdayNoon.set(Calendar.HOUR_OF_DAY, 12);
        yesterdayNoon.set(Calendar.MINUTE, 0);
        assertCatchUp("news24", yesterdayNoon.getTimeInMillis() / 1000, 60);

        activity.findViewById(R.id.mediacontroller_liveicon).performClick();
        // The live icon returns to the plain stream address, which carries no shift or sid.
        assertEquals("http://127.0.0.1/streams/news24.m3u8", played());
        assertEquals(R.drawable.live, liveIcon());
    }

    @Test
    public void dpadAndMediaKeysMoveThePosition() {
        watchNews();
        long now = System.currentTimeMillis() / 1000;
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Left, left, right ends 15 s behind the start time. MEDIA_PREVIOUS then moves another 60
        // s back, to 75 s behind.
        assertCatchUp("news24", now - 15, 3);
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        // The main looper is run 5 s ahead before the second check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertCatchUp("news24", now - 75, 3);
    }

    @Test
    public void aChannelWithoutCatchUpShowsNoTimeshift() {
        watchNews();
        // Digit 4 and ENTER switch to channel 4. A clock click there shows the no_timeshift alert
        // instead of the dialog.
        key(KeyEvent.KEYCODE_4);
        key(KeyEvent.KEYCODE_ENTER);
        settle();
        activity.findViewById(R.id.digitalClock1).performClick();
        assertEquals(activity.getString(R.string.no_timeshift),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theGuideListsAChannelByDayAndReplaysAPastProgramme() {
        watchNews();
        // The demo account gets a credit of 100 on the server before the guide is used.
        server.credit("demo", 100);
        // the guide lists the chosen country's channels (Cinema Plus, id 7, first), the player all
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("myKey7", "2").commit();
        activity.mainMenu.showTopMainMenu();
        ListView channels = activity.mainMenu.findViewById(R.id.LeftListView);
        channels.performItemClick(null, 1, 1);
        // Row 1 and then row 0 of the left list bring up the guide of the first listed channel in
        // rlv.
        channels.performItemClick(null, 0, 0);
        ListView guide = activity.mainMenu.rlv;
        int days = 0;
        int programmes = 0;
        for (int i = 0; i < guide.getAdapter().getCount(); i++) {
            // Guide rows are tvprogramm items. Those with isDate are day headers and the rest are
            // programmes, whose count must equal the stored EPG of channel 7.
            if (((tvprogramm) guide.getAdapter().getItem(i)).isDate) days++; else programmes++;
        }
        assertEquals(TvDataSource.getDB(activity).getEPGList("7").size(), programmes);
        assertTrue(days >= 3);

        String live = played();
        int last = guide.getAdapter().getCount() - 1;
        // Clicking the last row leaves the played address unchanged and timeshift off.
        guide.performItemClick(null, last, last);
        assertEquals(live, played());
        assertFalse(activity.tvMgr.IsTimeshift());

        tvprogramm past = (tvprogramm) guide.getAdapter().getItem(0);
        guide.performItemClick(null, 0, 0);
        // The expected start is past.start minus the raw UTC offset in whole hours. At UTC+3, 3 *
        // 3600 = 10800 s is subtracted; getRawOffset leaves daylight saving out.
        int zone = TimeZone.getDefault().getRawOffset() / 3600000;
        assertCatchUp("cinema", past.start - zone * 3600, 3);
        // Replaying a guide programme also switches the player to that channel, number 3.
        assertEquals("3", activity.tvMgr.getCurrentChannel().number);
    }
}
