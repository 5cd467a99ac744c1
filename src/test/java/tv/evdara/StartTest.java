/*
 * Covers three starts: with no active network, with a network but no stored login, and with a
 * login stored in authfile. Each test prepares the Robolectric environment before launch, so the
 * app sees that state while starting.
 */
package tv.evdara;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tv.evdara.android.R;

/** J1: start. */
public class StartTest extends AppTest {
    @Test
    public void withoutNetworkTheWifiDialogShows() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no connection. The alert with no_wifi_info must
        // then be the latest alert right after launch, with no wait.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertTrue(shadowOf(alert).getMessage().toString()
                .equals(activity.getString(R.string.no_wifi_info)));
    }

    @Test
    public void withNetworkANewUserGetsTheLoginDialog() {
        launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.login) != null);
        // mainMenu already exists by the time the login dialog shows.
        assertNotNull(activity.mainMenu);
    }

    @Test
    public void aStoredLoginIsTriedAndLogsIn() {
        // commit writes synchronously, so the login and password are in authfile before launch.
        // With them stored, no login dialog may end up on top.
        RuntimeEnvironment.getApplication().getSharedPreferences("authfile", Context.MODE_PRIVATE).edit()
                .putString("pref_login", "demo").putString("pref_pass", "demo123").commit();
        launch();
        waitFor(() -> activity.auth.isAuth());
        assertTrue(ShadowDialog.getLatestDialog() == null
                || ShadowDialog.getLatestDialog().findViewById(R.id.login) == null);
    }
}
