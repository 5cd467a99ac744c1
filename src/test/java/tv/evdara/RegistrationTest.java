/*
 * Drives the registration form through its views: openForm reaches the form from the login dialog,
 * enter fills one field and moves the focus so that field's check runs, and each test then reads
 * the outcome from toasts, alert dialogs or which dialog is on top. The form field is shared state
 * set by openForm, so openForm must run before enter or loginDialogShows, which both read it.
 */
package tv.evdara;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import tv.evdara.android.R;

/** J20: registration from the login dialog's registration button. */
public class RegistrationTest extends AppTest {
    /**
     * The registration dialog that openForm found. loginDialogShows compares against it by
     * identity to tell it apart from the login dialog that comes back.
     */
    private Dialog form;

    /** Launches the app and presses the login dialog's registration button. */
    private void openForm() {
        launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.login) != null);
        // The login dialog's button with id cancel is the one that opens the form. After the click
        // the latest dialog is the form, which is then checked by its reg_login field.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        form = ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing() && form.findViewById(R.id.reg_login) != null);
    }

    /** Types into a field and moves the focus on, which runs the field's check. */
    private void enter(int field, String text) {
        EditText edit = (EditText) form.findViewById(field);
        edit.requestFocus();
        edit.setText(text);
        // Focus moves to reg_login when reg_fio was edited and to reg_fio otherwise. Either way
        // the focus always leaves the edited field.
        form.findViewById(field == R.id.reg_fio ? R.id.reg_login : R.id.reg_fio).requestFocus();
        settle();
    }

    private boolean loginDialogShows() {
        Dialog d = ShadowDialog.getLatestDialog();
        // This is true only when the latest dialog is not the form, is showing and has the login
        // field.
        return d != form && d.isShowing() && d.findViewById(R.id.login) != null;
    }

    @Test
    public void aValidFormRegistersAndTheNewAccountLogsIn() {
        openForm();
        enter(R.id.reg_fio, "New User");
        enter(R.id.reg_login, "newbie");
        enter(R.id.reg_mail, "newbie-mail");
        enter(R.id.reg_pass, "newpass1");
        enter(R.id.reg_pass2, "newpass1");
        // the e-mail was flagged not valid: nothing is sent (else newbie would be taken below)
        form.findViewById(R.id.registry).performClick();
        settle();
        assertTrue(form.isShowing());
        // With a valid address the second click submits the form. The wait matches the alert's
        // message against the registred string rather than accepting any alert.
        enter(R.id.reg_mail, "newbie@example.com");
        form.findViewById(R.id.registry).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && activity.getString(R.string.registred)
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the success alert brings the login dialog back, where the new credentials are
        // then used.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(loginDialogShows());
        logIn("newbie", "newpass1");
        waitFor(() -> activity.auth.isAuth());
    }

    @Test
    public void theServerFlagsATakenLoginAndATakenEmail() {
        openForm();
        enter(R.id.reg_login, "demo");
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.reg_login_exists)));
        enter(R.id.reg_mail, "friend@example.com");
        waitFor(() -> ShadowToast.showedToast(activity.getString(R.string.reg_email_exists)));
    }

    @Test
    public void localChecksFlagAShortPasswordAndDifferentPasswords() {
        openForm();
        enter(R.id.reg_pass, "abc");
        // Password checks are local, so their toasts are asserted at once, with no wait.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.reg_pass_length)));
        enter(R.id.reg_pass, "secret1");
        enter(R.id.reg_pass2, "secret2");
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.reg_diffpasses)));
        // No log message may contain a typed password. Both passwords start with secret, so this
        // one substring covers secret1 and secret2.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("secret")));
    }

    @Test
    public void cancelReturnsToTheLoginDialog() {
        openForm();
        form.findViewById(R.id.cancel).performClick();
        // Cancel on the form closes it and shows the login dialog again.
        assertTrue(!form.isShowing() && loginDialogShows());
    }
}
