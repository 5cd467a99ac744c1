/*
 * Tests the VOD section through the main menu. openVod logs in, waits for the channel list, opens
 * the top menu, picks left-list row 2 and keeps the left list and poster grid in fields for the
 * helpers. Titles are read from the grid as Movie.moviename, and play opens a film's details
 * dialog and presses one of its file buttons. Robolectric only records started activities, so
 * playback results are fed back by hand with receiveResult. The outcome is checked through the
 * server's stored positions and the started intents' url and position extras.
 */
package tv.evdara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tv.evdara.android.R;
import tv.evdara.android.vodPlayer;
import tv.evdara.other.Movie;

/** J11 (VOD browse) and J12 (a movie: details, play, resume, balance, position, next episode). */
public class VodTest extends AppTest {
    /**
     * Both views are set by openVod and reused by every helper; their contents change with each
     * click.
     */
    private ListView groups;
    private GridView posters;

    /** Logs in and picks the main menu's VOD entry: the categories show with the first one's films. */
    private void openVod() {
        launch();
        logIn("demo", "demo123");
        waitFor(() -> activity.tvMgr.mTVList != null && activity.tvMgr.mTVList.size() > 0);
        activity.mainMenu.showTopMainMenu();
        settle();
        groups = activity.mainMenu.findViewById(R.id.LeftListView);
        posters = activity.mainMenu.findViewById(R.id.posterview);
        click(groups, 2);
    }

    private void click(AdapterView<?> list, int position) {
        // The clicked view is null, and the position is passed as both the position and the id.
        list.performItemClick(null, position, position);
        settle();
    }

    private void back() {
        // BACK goes to the menu's own onKeyDown rather than the activity's. It leaves a series'
        // episodes or a sub-list and returns to the list before.
        activity.mainMenu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
    }

    private List<String> films() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < posters.getCount(); i++) names.add(((Movie) posters.getItemAtPosition(i)).moviename);
        return names;
    }

    /** Opens the film's details and presses its file button (0 = the first file). */
    private Dialog play(String film, int file) {
        // indexOf gives -1 for a name not in the grid, so the film must be among the titles
        // currently shown.
        click(posters, films().indexOf(film));
        Dialog details = ShadowDialog.getLatestDialog();
        ((ViewGroup) details.findViewById(R.id.buttons)).getChildAt(file).performClick();
        settle();
        return details;
    }

    private String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void vodListsCategoriesGenresYearsSearchSeriesAndNextPages() {
        openVod();
        // The start shows 10 left-list rows and a first page of 12 films.
        assertEquals(10, groups.getCount());
        assertEquals(12, films().size());
        // one D-pad press at the end of the grid adds the next page once; a further press asks after it
        posters.setSelection(11);
        settle();
        posters.requestFocus();
        for (int i = 0; i < 2; i++) {
            posters.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
            posters.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
            settle();
            assertEquals(13, films().size());
        }
        // The set size shows that the 13th title is a new film, not a repeat.
        assertEquals(13, new HashSet<>(films()).size());
        // so does a touch, here on the top 10
        click(groups, 1);
        posters.setSelection(11);
        settle();
        // The touch lands at (5, 5) while index 11 is selected, and again 12 titles grow to 13
        // distinct ones.
        posters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        settle();
        assertEquals(13, new HashSet<>(films()).size());
        assertEquals(13, films().size());

        click(groups, 3);
        assertEquals(List.of("Little Fox"), films());
        click(groups, 4);
        // Row 4 shows series; the first poster opens that series' three episodes, and back()
        // leaves them.
        click(posters, 0);
        assertEquals(List.of("Harbour Lights: Arrival", "Harbour Lights: The Storm", "Harbour Lights: New Season"), films());
        back();

        // Row 8 opens a sub-list that grows the left list from 10 to 11 rows, and back() returns
        // to the main list.
        click(groups, 8);
        assertEquals(11, groups.getCount());
        click(groups, 1);
        assertEquals(List.of("Evening Show", "Laughing Matters"), films());
        back();
        click(groups, 9);
        // Row 9 and then row 15 show a list holding only Old Town. A key press at its end asks for
        // more and leaves it unchanged.
        click(groups, 15);
        assertEquals(List.of("Old Town"), films());
        posters.requestFocus(); // the end of a year's list asks after the film it has
        posters.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        settle();
        assertEquals(List.of("Old Town"), films());
        back();
        click(groups, 7);
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(search).getView()).setText("harbour");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(List.of("Harbour Lights"), films());
    }

    @Test
    public void aFilmShowsItsDetailsPlaysSavesItsPositionAndResumes() {
        openVod();
        click(groups, 2);
        Dialog details = play("The Long Road", 0);
        assertEquals("The Long Road", text(details, R.id.nameValue));
        assertEquals("2014", text(details, R.id.yearValue));
        assertEquals("Drama", text(details, R.id.genreValue));
        assertTrue(text(details, R.id.durationValue).contains("118"));
        assertEquals("Two brothers cross the country.", text(details, R.id.descriptionValue));
        assertTrue(text(details, R.id.actorsValue).endsWith("Ivan Sokol,  Petr Lis"));
        assertEquals(2, ((ViewGroup) ((ViewGroup) details.findViewById(R.id.audiotracks)).getChildAt(0)).getChildCount());
        assertNotNull(((ImageView) details.findViewById(R.id.poster)).getDrawable());
        // The HD file starts vodPlayer for a result, with the stream address in the url extra.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(vodPlayer.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1/vod/long_road.m3u8", started.intent.getStringExtra("url"));

        // ten minutes in vodPlayer, then back: the position is saved on the server
        Activity player = Robolectric.buildActivity(vodPlayer.class, started.intent).setup().get();
        // Ten minutes of main-looper time pass in the player, so 600 s is what the server stores
        // for film id 1 once the result is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        player.onBackPressed();
        // Robolectric does not pass results between separately built activities, so the player's
        // code and intent are handed to the main activity here.
        shadowOf(activity).receiveResult(started.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        settle();
        assertEquals(600, server.position("demo", "1"));

        // the SD file asks to resume there and plays its first audio track from 600 s
        play("The Long Road", 1);
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.vod_resume), shadowOf(resume).getMessage().toString());
        resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("http://127.0.0.1/vod/long_road_sd.mp4?index=0,1", started.intent.getStringExtra("url"));
        // The position extra is in milliseconds: the stored 600 s becomes 600000.
        assertEquals(600000, started.intent.getIntExtra("position", 0));
    }

    @Test
    public void aFileOfAFilmWithoutAudioTracksPlaysAsItIs() {
        server.credit("demo", 100);
        openVod();
        // Night Train's first file has no audio tracks, so its address carries no index parameter.
        play("Night Train", 0);
        assertEquals("http://127.0.0.1/vod/night_train.mp4",
                shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("url"));
    }

    @Test
    public void atZeroBalanceAFilmNotFreeIsRefused() {
        // Unlike the tests that play paid films, this one gives no credit. The balance alert
        // shows, and no player starts.
        openVod();
        click(groups, 2);
        play("Laughing Matters", 0);
        assertEquals(activity.getString(R.string.film_not_allow_balance),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void theEndOfAnEpisodePlaysTheNextOneUntilTheLast() {
        server.credit("demo", 100);
        openVod();
        click(groups, 4);
        click(posters, 0);
        play("Harbour Lights: The Storm", 0);
        // Each pass reports a completed playback at 2760000 ms. After The Storm the next episode's
        // file must start; after that episode nothing may follow, which shows as null.
        for (String next : new String[] {"harbour_2_1.m3u8", null}) {
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                    new Intent().putExtra("position", 2760000).putExtra("end_by", "playback_completion"));
            settle();
            // peek leaves the started activity in place, so the next pass's
            // getNextStartedActivityForResult takes it.
            IntentForResult following = shadowOf(activity).peekNextStartedActivityForResult();
            assertEquals(next, following == null ? null : following.intent.getStringExtra("url").replace("http://127.0.0.1/vod/", ""));
        }
        // 2760000 ms is stored as 2760 s for both played episodes, ids 22 and 23.
        assertEquals(2760, server.position("demo", "22"));
        assertEquals(2760, server.position("demo", "23"));
    }
}
