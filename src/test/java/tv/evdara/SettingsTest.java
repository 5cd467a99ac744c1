/*
 * Tests the preference screen end to end. settings() opens Settings from the main menu and builds
 * MainPreferenceActivity from the intent the main activity started; click and pick then tap rows
 * and list entries by preference key, and they need the settings field that settings() sets. The
 * tests read the effects back from the stored preferences, from a VideoPlayerActivity built from
 * the intent that Settings starts on back, from the channel menu and its grid, and from
 * TvDataSource.
 */
package tv.evdara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.SeekBarPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.evdara.android.EnterPassDialog;
import tv.evdara.android.MainPreferenceActivity;
import tv.evdara.android.R;
import tv.evdara.android.VideoPlayerActivity;
import tv.evdara.android.tvmenuitem;
import tv.evdara.db.InfoUpdateService;
import tv.evdara.db.TvDataSource;
import tv.evdara.tv.tvcategory;
import tv.evdara.tv.tvchannel;

/** J19: settings, the country filter behind the account password; J3 through InfoUpdateService. */
public class SettingsTest extends AppTest {
    private MainPreferenceActivity settings;

    /** Logs in, waits for the channel database and opens Settings from the top menu. */
    private void openSettings() {
        watchTv();
        settings();
    }

    private void settings() {
        menu(R.string.menu_settings);
        // Robolectric records a started activity but does not run it. The recorded intent is
        // therefore built into a MainPreferenceActivity and set up by hand.
        settings = Robolectric.buildActivity(MainPreferenceActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get();
        settle();
    }

    private List<String> names(int view) {
        AdapterView<?> list = activity.mainMenu.findViewById(view);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Any item that is not a tvcategory is cast to tvchannel. This lets the helper read
            // both the group list and the channel grid.
            names.add(item instanceof tvcategory ? ((tvcategory) item).name : ((tvchannel) item).name);
        }
        return names;
    }

    private void menu(int name) {
        waitFor(() -> { // BACK opens the top menu once the database is not being updated
            activity.onBackPressed();
            return activity.mainMenu.isShowing();
        });
        ListView list = activity.mainMenu.findViewById(R.id.LeftListView);
        int i = 0;
        while (!((tvmenuitem) list.getItemAtPosition(i)).name.equals(activity.getString(name))) i++;
        list.performItemClick(null, i, i);
        settle();
    }

    /** Clicks a preference in the settings list, as a tap on its row does. */
    private void click(String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i) == settings.findPreference(key)) list.performItemClick(null, i, i);
        settle();
    }

    private void pick(String key, int entry) {
        click(key);
        // clickOnItem picks an entry by its index in the list dialog that the click opened; for
        // example, entry 2 is chosen for pref_aspect_ratio.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        settle();
    }

    @Test
    public void eachPreferenceIsStoredAndChangesThePlayer() {
        openSettings();
        pick("pref_aspect_ratio", 2);
        pick("pref_epg_update_interval", 3);
        click("use_left_hand");
        click("use_visual_controls");
        ((SeekBarPreference) settings.findPreference("opacityPanel")).setProgress(0);
        pick("language", 3);
        // Picking language entry 3 finishes Settings. The country list's first entry then reads
        // Россия instead of the Russia the other test sees, and the player's locale is ru.
        waitFor(settings::isFinishing);
        assertEquals("Россия", ((ListPreference) settings.findPreference("myKey7")).getEntries()[0]);
        // Back from Settings starts the player. Its intent is built into a VideoPlayerActivity so
        // the test can read each stored preference's effect.
        settings.onBackPressed();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        settle();
        assertEquals("ru", player.getResources().getConfiguration().locale.getLanguage());
        // Aspect entry 2 gives the resize button the zoom_stretch background, use_visual_controls
        // leaves pane1 GONE, and opacity 0 gives digitalLayout an alpha of 0.
        assertEquals(R.drawable.zoom_stretch, shadowOf(player.findViewById(R.id.resizeBtn).getBackground()).getCreatedFromResId());
        assertEquals(View.GONE, player.findViewById(R.id.pane1).getVisibility());
        assertEquals(0, player.findViewById(R.id.digitalLayout).getBackground().getAlpha());
        // EPG interval entry 3 shows up as the last task on the main looper, scheduled 24 hours
        // ahead.
        assertEquals(24, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toHours()); // next update
        // left-handed: a swipe on the right third sets the volume
        long t = SystemClock.uptimeMillis();
        // The swipe runs upward from y 400 to y 220 in steps of 20 at x 300, each move 20 ms after
        // the one before it: y 380 comes at t+20 and y 220 at t+180.
        int x = 300;
        player.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 400, 0));
        for (int y = 380; y > 200; y -= 20)
            player.onTouchEvent(MotionEvent.obtain(t, t + 400 - y, MotionEvent.ACTION_MOVE, x, y, 0));
        assertTrue(player.preciseSysVolume > 0);
    }

    @Test
    public void theCountryListOpensAfterThePasswordAndFiltersTheChannelMenu() {
        openSettings();
        ListPreference countries = (ListPreference) settings.findPreference("myKey7");
        assertEquals("Russia", countries.getEntries()[0]);
        click("myKey7");
        Dialog pass = ShadowDialog.getLatestDialog();
        assertTrue(pass instanceof EnterPassDialog);
        EditText field = pass.findViewById(R.id.newPass);
        field.setText("demo123&wrong");
        pass.findViewById(R.id.btn_yes).performClick();
        // A wrong password empties the field and keeps the dialog open. The wait ends when the
        // text is empty.
        waitFor(() -> field.getText().length() == 0);
        assertTrue(pass.isShowing());
        field.setText("demo123");
        pass.findViewById(R.id.btn_yes).performClick();
        waitFor(() -> !pass.isShowing());
        // The accepted password is what auth now holds.
        assertEquals("demo123", activity.auth.getPass());
        AlertDialog list = (AlertDialog) countries.getDialog();
        // Entries 0 and 2 are checked in the multi-choice list and stored as the comma-separated
        // values 1,3 under myKey7.
        list.getListView().performItemClick(null, 0, 0);
        list.getListView().performItemClick(null, 2, 2);
        list.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("1,3", PreferenceManager.getDefaultSharedPreferences(activity).getString("myKey7", ""));
        menu(R.string.menu_channels);
        List<String> groups = names(R.id.LeftListView);
        // The chosen countries come last among the channel groups, in the order Russia, France.
        assertEquals(List.of("Russia", "France"), groups.subList(groups.size() - 2, groups.size()));
        ListView left = activity.mainMenu.findViewById(R.id.LeftListView);
        left.performItemClick(null, groups.indexOf("News"), 0);
        settle();
        assertEquals("News 24", names(R.id.gridview).get(0));
        // The News group lists News 24 first and leaves out Sport Arena; France holds exactly two
        // channels.
        assertFalse(names(R.id.gridview).contains("Sport Arena")); // a channel of country 2
        left.performItemClick(null, groups.indexOf("France"), 0);
        settle();
        assertEquals("Music Box", names(R.id.gridview).get(0));
        assertEquals(2, names(R.id.gridview).size());
        left.performItemClick(null, groups.indexOf("Russia"), 0);
        settle();
        AdapterView<?> grid = activity.mainMenu.findViewById(R.id.gridview);
        // A channel in the Russia group carries a catch-up address ending in its chcode, here
        // news24.
        assertTrue(((tvchannel) grid.getItemAtPosition(0)).catchup.endsWith("?chcode=news24"));
    }

    @Test
    public void withoutDatabaseDownloadInfoUpdateServiceFillsChannelsGroupsAndGuide() {
        // Only launch is called here, not watchTv; settings() still reaches Settings through the
        // BACK loop in menu.
        launch();
        settings();
        // With disable_db_download set, a direct onReceive must still fill the groups, the
        // channels of group 2 and the guide of channel 7. These are read back through TvDataSource
        // after the epg_loaded toast.
        click("disable_db_download");
        Context app = RuntimeEnvironment.getApplication();
        // the host delivers the database retry alarm
        new InfoUpdateService().onReceive(app, new Intent(app, InfoUpdateService.class));
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.epg_loaded)));
        TvDataSource tvds = TvDataSource.getDB(app);
        assertEquals("All channels", tvds.getAllChannelGroups("en").get(0).name);
        assertEquals("Cinema Plus", tvds.getChannelsInGroup("2").get(0).name);
        assertFalse(tvds.getEPGList("7").isEmpty());
    }

    @Test
    public void getNewDBReloadsTheDatabase() {
        openSettings();
        // Earlier toasts are cleared so that only an epg_loaded toast shown after the getNewDB
        // click can end the wait.
        ShadowToast.reset();
        click("getNewDB");
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.epg_loaded)));
    }
}
