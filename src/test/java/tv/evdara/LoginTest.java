/*
 * Checks the login dialog against demo's account on the stub server: loginDialog launches the app
 * and waits for a dialog with the login field, and each test then logs in, leaves the login empty,
 * uses a wrong password or asks for the restore page.
 */
package tv.evdara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.evdara.android.R;

/** J2: log in through the login dialog. */
public class LoginTest extends AppTest {
    private Dialog loginDialog() {
        launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.login) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theRightPasswordLogsInAndLoginOkRuns() {
        loginDialog();
        logIn("demo", "demo123");
        // The mail icon showing marks that the work after login has run; the balance and the start
        // of a database update are then checked.
        waitFor(() -> activity.findViewById(R.id.mediacontroller_mailicon).getVisibility() == View.VISIBLE);
        assertTrue(activity.auth.isAuth());
        assertEquals("0", activity.auth.getBalance());
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "infoUpdateStart".equals(i.getAction())));
    }

    @Test
    public void anEmptyLoginKeepsTheDialogOpen() {
        Dialog dialog = loginDialog();
        logIn("", "demo123");
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aWrongPasswordGivesBadAuthAndTheDialogAgain() {
        Dialog dialog = loginDialog();
        // Clears earlier toasts so the bad_auth check only sees those of this attempt.
        ShadowToast.reset();
        logIn("demo", "wrong");
        // A wrong password brings up a new login dialog, not the old one again.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.bad_auth)));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.login));
    }

    @Test
    public void forgotOpensTheRestorePage() {
        loginDialog().findViewById(R.id.forgot).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The restore address is built from the server property, so it points at the stub server.
        assertEquals(server.baseUrl() + "login/restore/", intent.getDataString());
    }
}
