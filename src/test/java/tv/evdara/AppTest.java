/*
 * Gives every Robolectric test of the app a fresh StubServer and fresh app state, then drives the
 * app's screens as a user would. startServer aims the four address properties at the one stub
 * server and resets the media player, package signature, database singleton and cookies that would
 * otherwise carry over, and stopServer ends the server after every test. The helpers read the
 * activity field that launch sets, so launch must run first, directly or through watchTv. All
 * waiting steps the main looper with short sleeps, which gives the app's worker threads time to
 * answer and then runs their callbacks.
 */
package tv.evdara;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import tv.evdara.android.R;
import tv.evdara.android.VideoPlayerActivity;
import tv.evdara.android.tvmenuitem;
import tv.evdara.db.TvDataSource;

/** Starts stubs/server, points the app's addresses at it and launches the app as its host does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    /**
     * Null until launch runs; clickMenu and watchTv read it.
     */
    protected VideoPlayerActivity activity;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        server.start();
        // All four properties get the same base URL, so whichever one the app reads, its requests
        // reach this server.
        for (String name : new String[] {"server", "secondServer", "dbServer", "probe"}) {
            System.setProperty("tv.evdara." + name, server.baseUrl());
        }
        // the host's media player: every stream plays for an hour
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // the host signs the app's package
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("tv.evdara.android").signatures = new Signature[] {new Signature("00")};
        // a new process: the app's database singleton of an earlier test is gone
        ReflectionHelpers.setStaticField(TvDataSource.class, "instance", null);
        // The default CookieHandler is JVM-wide and outlives a test, so a session cookie from an
        // earlier test would be sent again; only a CookieManager has a store to empty here.
        if (CookieHandler.getDefault() instanceof CookieManager) {
            ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Builds VideoPlayerActivity through create, start and resume, and lets its requests come back. */
    protected VideoPlayerActivity launch() {
        activity = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Launches the app, logs demo in and waits until the server's channel database is loaded. */
    protected void watchTv() {
        launch();
        logIn("demo", "demo123");
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.epg_loaded)));
    }

    /** Clicks the main menu's row with this name. */
    protected void clickMenu(int name) {
        ListView llv = activity.mainMenu.findViewById(R.id.LeftListView);
        for (int i = 0; i < llv.getCount(); i++) {
            // Rows are matched by their name text against the resolved string, and the first match
            // is clicked with no view and its position as id.
            if (((tvmenuitem) llv.getItemAtPosition(i)).name.equals(activity.getString(name))) {
                llv.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + activity.getString(name));
    }

    /** Runs the main looper for a while, so that the app's background requests are answered. */
    protected void settle() {
        // A fixed pause rather than a condition: 20 steps of 50 ms sleep, about one second; a
        // slower reply is only seen by a later settle or waitFor.
        for (int i = 0; i < 20; i++) {
            step();
        }
    }

    /** Runs the main looper until the condition holds (at most 15 s). */
    protected void waitFor(BooleanSupplier condition) {
        // The condition is checked before each step, so there are at most 300 steps of 50 ms; the
        // closing assert checks again, so a condition met on the last step still passes.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            step();
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private void step() {
        // idle runs the tasks already due on the main looper; the sleep then lets worker threads
        // progress, so their posted results are there for the next idle.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Types a login and password into the login dialog on top and presses ok. */
    protected void logIn(String login, String password) {
        // The latest dialog may be another one, so the wait holds until a dialog with the login
        // field is on top.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.login) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login)).setText(login);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.ok).performClick();
        settle();
    }
}
