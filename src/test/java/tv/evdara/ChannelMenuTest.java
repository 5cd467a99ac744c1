/*
 * Checks the main menu's channel groups and favourites against the stub server's eight channels
 * and demo's stored favourites. openChannels logs in, opens the top menu and picks its first row,
 * which turns the left list into groups and fills the grid, and keeps menu and grid in fields for
 * the helpers. Every click or key is followed by settle, so the server's answers are handled
 * before the asserts. Favourite changes are checked on both sides: in the grid, and in
 * server.favourites, the ids the server has stored, in order.
 */
package tv.evdara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import tv.evdara.android.MainMenuDialog;
import tv.evdara.android.R;
import tv.evdara.other.LikeManager;
import tv.evdara.tv.tvcategory;
import tv.evdara.tv.tvchannel;

/** J8 channel groups, J10 favourites: the main menu's channel screens. */
public class ChannelMenuTest extends AppTest {
    MainMenuDialog menu;
    GridView grid;

    /** Logs in, waits for the channel database and opens the groups from the top menu. */
    private void openChannels() {
        watchTv();
        menu = activity.mainMenu;
        menu.showTopMainMenu();
        settle();
        clickLeft(0); // menu_channels
        grid = menu.glv;
    }

    private void clickLeft(int position) {
        ((ListView) menu.findViewById(R.id.LeftListView)).performItemClick(null, position, position);
        settle();
    }

    private void key(int action, int code) {
        grid.dispatchKeyEvent(new KeyEvent(action, code));
        settle();
    }

    /** A key as the dialog's window hands it on, to the view that holds the focus. */
    private void remote(int action, int code) {
        menu.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(action, code));
        settle();
    }

    /** The stream the player was given last, as its channel code. */
    private String playing() {
        // Takes the code from the stream address: a path ending in kids.m3u8 gives "kids".
        return activity.contentUri.getLastPathSegment().replace(".m3u8", "");
    }

    private tvchannel row(int position) {
        return (tvchannel) grid.getAdapter().getItem(position);
    }

    private int heart(int position) {
        // Builds a fresh cell view for the position and reads which drawable resource its like
        // icon was created from.
        ImageView icon = grid.getAdapter().getView(position, null, grid).findViewById(R.id.likeicon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aGroupShowsItsChannelsAndTapOrEnterPlaysOne() {
        openChannels();
        // MENU_TYPE 1 is the group screen; the favourites screen is 3.
        assertEquals(1, menu.MENU_TYPE);
        ListView groups = menu.findViewById(R.id.LeftListView);
        // Row 1 of the group list is the favourites; News is row 2 and Kids and music row 4.
        assertEquals(activity.getString(R.string.menu_favorites), ((tvcategory) groups.getItemAtPosition(1)).name);
        clickLeft(4); // Kids and music: 9 Kids Planet, 18 Music Box, 21 City TV
        // Each channel takes two cells, its own and one named after its current programme, so
        // three channels give six.
        assertEquals(6, grid.getCount());
        assertEquals("Kids Planet", row(0).name);
        assertEquals(row(0).current.title, row(1).name);
        grid.performItemClick(null, 0, 0);
        settle();
        assertEquals("kids", playing());
        assertFalse(menu.isShowing());

        menu.showMainMenuChannels();
        settle();
        clickLeft(2); // News: News 24, Home Channel, Sport Arena, City TV
        grid.setSelection(2);
        // In News, cell 2 is the second channel, Home Channel, because cell 1 holds News 24's
        // programme.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        assertEquals("home", playing());

        // a paid channel at zero balance: the not-allowed dialog, the channel does not play
        menu.showMainMenuChannels();
        settle();
        // Cell 4 is the third channel of the shown list; at zero balance it is refused and the
        // last stream stays.
        grid.performItemClick(null, 4, 4);
        settle();
        assertEquals(activity.getString(R.string.channel_not_allow_balance),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("home", playing());
    }

    @Test
    public void aChosenCountryIsAGroupAndLimitsTheOthers() {
        // Written before launch, so the app finds country "2" already chosen when it builds the
        // groups.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("myKey7", "2").commit();
        openChannels();
        assertEquals("Cinema Plus", row(0).name); // all channels of country 2
        // Six cells: three channels of country 2, two cells each.
        assertEquals(6, grid.getCount());
        ListView groups = menu.findViewById(R.id.LeftListView);
        // The chosen country adds its own group at left row 5.
        assertTrue(((tvcategory) groups.getItemAtPosition(5)).isCountry);
        clickLeft(5);
        assertEquals("Docu World", row(4).name);
    }

    @Test
    public void key7PlaysTheChannelOfTheList() {
        openChannels(); // all channels
        // Cell 6 is the fourth channel, Kids Planet.
        grid.performItemClick(null, 6, 6);
        settle();
        menu.showMainMenuChannels();
        settle();
        menu.onKeyDown(KeyEvent.KEYCODE_7, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        settle();
        // Key 7 in the reopened menu plays Kids Planet, the channel of cell 6 chosen before, and
        // closes the menu.
        assertEquals("Kids Planet", activity.tvMgr.getCurrentChannel().name);
        assertFalse(menu.isShowing());
    }

    @Test
    public void favouritesListTheServersChannelsAndToggleOnTheServer() {
        openChannels(); // all channels: MENU on Cinema Plus adds it
        assertEquals(1, menu.MENU_TYPE);
        grid.setSelection(4);
        // The MENU key's up event on the selected cell opens the options dialog; cell 4 is Cinema
        // Plus, the third channel.
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // favs_add
        settle();
        // demo's stored favourites were 4 and 1; the added Cinema Plus is appended as 7.
        assertEquals(Arrays.asList("4", "1", "7"), server.favourites("demo"));
        assertEquals(R.drawable.heart_on, heart(4));

        clickLeft(1);
        assertEquals(3, menu.MENU_TYPE);
        // Three favourites, two cells each; the server's order puts Home Channel (4) before News
        // 24 (1).
        assertEquals(6, grid.getCount());
        assertEquals("Home Channel", row(0).name);
        assertEquals("News 24", row(2).name);
        assertEquals(R.drawable.heart_on, heart(0));
        assertTrue(grid.requestFocus());
        // Calls the long-click listener directly, as a long press on cell 2, News 24, would; item
        // 0 then deletes it.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // favs_delete
        settle();
        // Deleting News 24 leaves ids 4 and 7, so the grid drops to four cells and keeps the
        // focus.
        assertEquals(Arrays.asList("4", "7"), server.favourites("demo"));
        assertEquals(4, grid.getCount());
        assertTrue(grid.hasFocus());
        // the silent refresh that a like's reply starts empties the list: the grid is told at once
        ((LikeManager) ReflectionHelpers.getField(menu, "likeMgr")).refreshFavoritesTVChannelsWithoutGUI();
        assertEquals(0, grid.getCount());
        settle();
        // Once the refresh's reply is handled, the two favourites come back as four cells.
        assertEquals(4, grid.getCount());

        // the remote's keys still reach the grid: edit mode moves Home Channel down
        remote(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // favs_editmode
        // ENTER picks the selected channel up and DPAD_DOWN moves it one channel down, so Home
        // Channel, first before, ends in cell 2.
        remote(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        remote(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Home Channel", row(2).name);
    }

    @Test
    public void editModeMovesAChannelAndAsksBeforeSavingTheOrder() {
        openChannels();
        clickLeft(1);
        grid.setSelection(0);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // favs_editmode
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("News 24", row(0).name);
        assertEquals("Home Channel", row(2).name);
        // Moving only changes the grid; the server keeps the old order 4, 1 until it is saved.
        assertEquals(Arrays.asList("4", "1"), server.favourites("demo"));

        menu.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // BACK in edit mode asks before saving and leaves the menu open.
        assertEquals(activity.getString(R.string.exit_edit_warning), shadowOf(ask).getMessage().toString());
        assertTrue(menu.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The positive button stores the new order with News 24 (1) first and closes the menu.
        assertEquals(Arrays.asList("1", "4"), server.favourites("demo"));
        assertFalse(menu.isShowing());
    }
}
