/*
 * Checks the channel database's download and retry alarms, playing and switching channels by the
 * remote, and the player's controls against the stub server. watch records the shadow of every
 * media player the app creates, so assertPlays can tell which stream is really playing. updates
 * lists the broadcasts whose action starts with info, where each finished database update adds a
 * start and a done action. The alarm tests call InfoUpdateService.onReceive and UpdateDBTask.run
 * directly in place of the host, and retried waits for the retry alarm and then removes it, so the
 * next wait only sees a newly set one.
 */
package tv.evdara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tv.evdara.android.R;
import tv.evdara.db.InfoUpdateService;
import tv.evdara.db.TvDataSource;
import tv.evdara.db.UpdateDBTask;
import tv.evdara.tv.TVParser;

/** J3-J6: channel database, live TV, changing channels, player controls. */
public class LiveTvTest extends AppTest {
    /**
     * Keeps every player created in the test, stopped ones too; assertPlays filters for the
     * playing ones and the switch test counts them.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** Logs demo in and waits until the server's channel database has been loaded. */
    private void watch() {
        // Set before watchTv launches the app, so its first player is caught too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        watchTv();
    }

    /** Presses the keys on the remote: each goes down and up through the activity's window. */
    private void press(int... keys) {
        for (int key : keys) {
            activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // settle runs only after the last key, so a digit sequence such as 0 0 4 is typed without
        // the looper running between keys.
        settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    /** The host plays this stream of stubs/server, and no other. */
    private void assertPlays(String code) {
        // Exactly one distinct source may be really playing; for "home" that is the stub's
        // streams/home.m3u8, and two players on the same stream count once.
        assertEquals(List.of(DataSource.toDataSource("http://127.0.0.1/streams/" + code + ".m3u8")),
                players.stream().filter(ShadowMediaPlayer::isReallyPlaying).map(ShadowMediaPlayer::getDataSource)
                        .distinct().collect(Collectors.toList()));
    }

    private String overlay() {
        return ((TextView) activity.findViewById(R.id.mediacontroller_tvchanelname)).getText().toString();
    }

    private String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(key, "");
    }

    private List<String> updates() {
        // Only actions starting with info count; one full update adds infoUpdateStart and
        // infoUpdated, so a size of 4 means a second update finished and 6 a third.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().map(Intent::getAction)
                .filter(a -> a != null && a.startsWith("info")).collect(Collectors.toList());
    }

    /** Waits for the database's retry alarm and takes it off, as the host does when it fires. */
    private void retried() {
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // Cancelling removes an alarm only if this PendingIntent matches the scheduled one in
        // request code and intent, so the next retried waits for a newly set alarm.
        alarms.cancel(PendingIntent.getBroadcast(app, 11223344, new Intent(app, InfoUpdateService.class), 0));
    }

    @Test
    public void theServersDatabaseBecomesTheChannelList() {
        watch();
        // Login brought exactly one update, started and finished.
        assertEquals(List.of("infoUpdateStart", "infoUpdated"), updates());
        assertEquals(List.of("News 24", "Home Channel", "Cinema Plus", "Kids Planet", "Sport Arena", "Docu World",
                "Music Box", "City TV"), activity.tvMgr.mTVList.stream().map(ch -> ch.name).collect(Collectors.toList()));
        // A non-empty current title shows the guide came with the channels.
        assertFalse(activity.tvMgr.mTVList.get(0).current.title.isEmpty());
        // the periodic check keeps a database younger than pref_epg_update_interval
        new UpdateDBTask(activity).run();
        // Still two actions: the database just loaded counts as fresh, so the task starts no
        // update.
        assertEquals(2, updates().size());
    }

    @Test
    public void aPackedGuideAddsAChannelWhoseEpgHasProgrammes() throws Exception {
        launch();
        new TVParser().parsePackEPGInfoIntoDB("<tvcategories><channel><id>30</id><name>Extra</name><nomer>30</nomer>"
                + "<epg><programm><id>1</id><title>Talk</title></programm></epg></channel></tvcategories>", activity);
        // The parse alone fills the database: with no login, Extra is its one channel.
        assertEquals(List.of("Extra"), TvDataSource.getDB(null).getAllChannels().stream().map(ch -> ch.name)
                .collect(Collectors.toList()));
    }

    @Test
    public void theRetryAlarmDownloadsTheDatabaseForTheSession() {
        watch();
        // An interval of 0 makes the loaded database count as old, so the alarm's receiver
        // downloads it again.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_epg_update_interval", "0").commit();
        // the host delivers the retry alarm UpdateDBTask sets when the database is missing or old
        new InfoUpdateService().onReceive(activity.getApplicationContext(), new Intent());
        // Four actions: the update from login plus this one.
        waitFor(() -> updates().size() == 4);
        assertEquals(8, TvDataSource.getDB(null).getAllChannels().size());
    }

    @Test
    public void anOutdatedDatabaseIsFetchedAgainWhenTheRetryAlarmFires() {
        // 3 * 24 * 3600 = 259200 seconds, three days.
        server.outdateDb(3 * 24 * 3600); // its guide ended a day ago
        watch();
        // While the guide is old, both the first load and each fired alarm end with a new retry
        // alarm.
        retried();
        new InfoUpdateService().onReceive(activity.getApplicationContext(), new Intent());
        retried();
        server.outdateDb(0);
        new InfoUpdateService().onReceive(activity.getApplicationContext(), new Intent());
        // Once the guide is current, the fired alarm's update fills channel 4's current programme.
        waitFor(() -> updates().size() == 6);
        assertFalse(TvDataSource.getDB(null).getCurrentProgramm("4").title.isEmpty());
    }

    @Test
    public void aFailedDownloadSetsTheRetryAlarm() {
        watch();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_epg_update_interval", "0").commit();
        // a session the server has ended: it answers 404 with a page
        activity.getSharedPreferences("authfile", Context.MODE_PRIVATE).edit().putString("pref_sid", "ended").commit();
        // The update runs with pref_sid "ended" in authfile, so its download fails and it sets the
        // retry alarm.
        new UpdateDBTask(activity.getApplicationContext()).run();
        retried();
        new InfoUpdateService().onReceive(activity.getApplicationContext(), new Intent());
        retried();
        // The same retries follow when the request cannot connect at all.
        server.stop(); // no network
        new UpdateDBTask(activity.getApplicationContext()).run();
        retried();
        new InfoUpdateService().onReceive(activity.getApplicationContext(), new Intent());
        // Each retried asserts that the alarm is set again; this test has no other check.
        retried();
    }

    @Test
    public void withoutTheDownloadTheAlarmBuildsTheDatabaseFromTheServersXml() {
        watch();
        // The credit only shows once the balance timer has fetched it, so the wait holds until the
        // app reads 100.
        server.credit("demo", 100);
        activity.startUpdateBalanceTimer();
        waitFor(() -> activity.auth.getBalance().equals("100"));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_epg_update_interval", "0")
                .putBoolean("disable_db_download", true).commit();
        // disable_db_download makes the update build the database from the server's XML instead of
        // downloading it.
        new InfoUpdateService().onReceive(activity.getApplicationContext(), new Intent());
        // Four actions: the login update and this XML one.
        waitFor(() -> updates().size() == 4);
        assertEquals(List.of("News 24", "Home Channel", "Cinema Plus", "Kids Planet", "Sport Arena", "Docu World",
                "Music Box", "City TV"), activity.tvMgr.mTVList.stream().map(ch -> ch.name).collect(Collectors.toList()));
        press(KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER);
        assertPlays("home");
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        // DPAD_LEFT switches the player to the server's playlist address with chcode homeH and a
        // shift parameter.
        waitFor(() -> activity.contentUri.toString().contains("/playlist.m3u8?chcode=homeH&shift="));
    }

    @Test
    public void aTrialChannelPlaysAPaidOneOnlyWithMoney() {
        watch();
        press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER);
        assertPlays("news24");
        assertEquals("News 24", overlay());
        press(KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_ENTER);
        // Channel 3, Cinema Plus, is paid: at zero balance the dialog offers menu_addbalance and
        // News 24 keeps playing.
        assertEquals(activity.getString(R.string.channel_not_allow_balance), alert());
        assertEquals(activity.getString(R.string.menu_addbalance),
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertPlays("news24");
        server.credit("demo", 100);
        activity.startUpdateBalanceTimer();
        // After the credit reaches the app, the same keys play cinema.
        waitFor(() -> activity.auth.getBalance().equals("100"));
        press(KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_ENTER);
        assertPlays("cinema");
        assertEquals("Cinema Plus", overlay());
    }

    @Test
    public void aChannelPlayedAgainWhenTheNetworkReturnsStaysAfterADatabaseUpdate() {
        watch();
        // Cinema Plus is chosen at zero balance; once credit arrives, the network going down and
        // up again makes the app show it.
        press(KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_ENTER);
        server.credit("demo", 100);
        activity.startUpdateBalanceTimer();
        waitFor(() -> activity.auth.getBalance().equals("100"));
        // First a broadcast with no connectivity, then one with connectivity back.
        for (boolean down : new boolean[] {true, false}) {
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                    .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, down));
            settle();
        }
        assertEquals("Cinema Plus", overlay());
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_epg_update_interval", "0").commit();
        new InfoUpdateService().onReceive(activity.getApplicationContext(), new Intent());
        settle();
        // After the database update DPAD_UP goes to Kids Planet, the channel after Cinema Plus, so
        // the current channel survived the reload.
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Kids Planet", overlay());
    }

    @Test
    public void channelsChangeByKeysNumbersAndDel() {
        watch();
        press(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER);
        assertPlays("news24");
        assertFalse(activity.mainMenu.isShowing());
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertPlays("home");
        // lastChannel holds the channel number, here 2 for Home Channel.
        assertEquals("2", pref("lastChannel"));
        int started = players.size();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertPlays("news24");
        // Players created by one plain switch; the digits 0 0 4 must create just as many, so if a
        // switch makes one player, the count after them is started + 2.
        int oneSwitch = players.size() - started;
        press(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_4);
        assertPlays("kids");
        // the stream starts once, as for any other switch
        assertEquals(started + 2 * oneSwitch, players.size());
        // DEL goes back to the channel played before, News 24.
        press(KeyEvent.KEYCODE_DEL);
        assertPlays("news24");
        assertEquals("1", pref("lastChannel"));
        press(KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_ENTER);
        assertPlays("news24");
        // no "Channel N was not found" at the start, after 0 0 4 or after 9 9
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof AlertDialog
                && String.valueOf(shadowOf((AlertDialog) d).getMessage()).endsWith(" was not found")));
    }

    @Test
    public void volumeAspectAndBack() {
        watch();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // the user sets the system's volume to 10 of 15 while the app is away
        int volume = 10;
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        // Pausing and resuming makes the app start from the system volume set while it was away.
        new Instrumentation().callActivityOnPause(activity);
        new Instrumentation().callActivityOnResume(activity);
        click(R.id.volUp);
        press(KeyEvent.KEYCODE_VOLUME_UP);
        // One click and one key each add a step: 10 + 2 = 12.
        assertEquals(volume + 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(R.id.volDown);
        // volDown takes one step back, to 11.
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(R.id.volMute);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        click(R.id.volUp);
        // volUp also lifts the mute.
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // Each click moves pref_aspect_ratio on: 5, then 6, then 4.
        for (String aspect : new String[] {"5", "6", "4"}) {
            click(R.id.resizeBtn);
            assertEquals(aspect, pref("pref_aspect_ratio"));
        }
        press(KeyEvent.KEYCODE_BACK);
        // BACK over the player opens the main menu.
        assertTrue(activity.mainMenu.isShowing());
    }
}
