/*
 * Each test launches the activity against the stub server, logs in as demo and drives the menus by
 * their string ids. Results are read from toasts, dialogs, started activities and the server's own
 * records. fill() writes only the fields it is given and presses ok, so later calls on the same
 * open dialog reuse the earlier values. The toast record is cleared first, so each check sees only
 * the latest answer.
 */
package tv.evdara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Process;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import tv.evdara.android.R;
import tv.evdara.other.Payment;

/** J13-J16, J18: account, top up, give days, change password, log out and exit. */
public class AccountTest extends AppTest {
    /** Logs in as demo and opens the main menu (it does not open while the database loads). */
    private void openMenu() {
        launch();
        logIn("demo", "demo123");
        waitFor(() -> !activity.isUpdating);
        activity.onBackPressed();
        settle();
    }

    private void openAccount() {
        openMenu();
        clickMenu(R.string.menu_myaccount);
    }

    /** Fills the dialog on top (ids and texts in pairs) and presses its ok button. */
    private void fill(Object... fields) {
        // fill works on the most recent dialog, so the menu click before it must have opened that
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fields come as (id, text) pairs: index i holds the view id and i + 1 holds its text.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        ShadowToast.reset();
        dialog.findViewById(R.id.btn_yes).performClick();
        // Lets the HTTP answer and its toast arrive before the caller checks them.
        settle();
    }

    @Test
    public void accountShowsLoginAndBalanceAndPaymentsWithTotal() {
        // The 150 is credited before login, so the welcome text already shows it.
        server.credit("demo", 150);
        openAccount();
        String welcome = ((TextView) activity.mainMenu.findViewById(R.id.Welcome)).getText().toString();
        assertTrue(welcome, welcome.contains("demo") && welcome.contains("150"));
        clickMenu(R.string.menu_pays);
        ListView rlv = activity.mainMenu.rlv;
        // The list fills asynchronously; waitFor polls until all three rows are there.
        waitFor(() -> rlv.getCount() == 3);
        assertEquals("Month", ((Payment) rlv.getItemAtPosition(1)).type);
        assertEquals("0", ((Payment) rlv.getItemAtPosition(2)).amount);
    }

    @Test
    public void aTariffLogsInAgainAndOpensThePaymentPage() {
        // the host's billing service answers the app's bind
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), new Binder());
        openAccount();
        clickMenu(R.string.menu_changepass); // the login before the tariffs sends this password as typed
        // & and + are the characters a query string treats specially.
        fill(R.id.oldPass, "demo123", R.id.newPass, "pay&go+1", R.id.newPass2, "pay&go+1");
        clickMenu(R.string.menu_addbalance);
        ListView rlv = activity.mainMenu.rlv;
        waitFor(() -> rlv.getCount() == 3);
        // Row 0 is the first tariff; its payment page opens as an ACTION_VIEW intent for its
        // address.
        rlv.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString(), intent.getDataString().endsWith("&user=1&tariff=1"));
        // AlfaTest goes to the billing service, which answers unpaid: nothing starts, nothing is bought
        rlv.performItemClick(null, 2, 2);
        settle();
        assertEquals("In-App Buy", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The balance stays 0, so neither tariff path credited anything.
        assertEquals(0, server.balance("demo"));
    }

    @Test
    public void giveDaysMovesDaysToTheOtherLoginOnlyWithTheAccountPassword() {
        openAccount();
        clickMenu(R.string.menu_givedays);
        // The server refuses the wrong password, and its message becomes the toast.
        fill(R.id.editAddress, "friend", R.id.editDays, "5", R.id.editPass, "wrong");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // The days stay "5" from the previous fill; only the login and password change.
        fill(R.id.editAddress, "nobody", R.id.editPass, "demo123");
        assertEquals("No such recipient", ShadowToast.getTextOfLatestToast());
        // Neither refusal moved any days.
        assertEquals(30, server.days("demo"));
        fill(R.id.editAddress, "friend");
        assertEquals(activity.getString(R.string.give_days_good_res), ShadowToast.getTextOfLatestToast());
        // 30 − 5 = 25: exactly the typed days left the account.
        assertEquals(25, server.days("demo"));
        assertEquals(15, server.days("friend"));
    }

    @Test
    public void changePasswordChecksOldAndRepeatedAndTheNextLoginNeedsTheNewOne() {
        openAccount();
        clickMenu(R.string.menu_changepass);
        fill(R.id.oldPass, "wrong", R.id.newPass, "fresh1", R.id.newPass2, "fresh1");
        assertEquals(activity.getString(R.string.changepass_badold), ShadowToast.getTextOfLatestToast());
        // newPass keeps "fresh1" from the previous fill; only newPass2 differs.
        fill(R.id.oldPass, "demo123", R.id.newPass2, "fresh2");
        assertEquals(activity.getString(R.string.changepass_passesdif), ShadowToast.getTextOfLatestToast());
        // Neither refusal reached the server, so its password is still the old one.
        assertEquals("demo123", server.password("demo"));
        fill(R.id.newPass2, "fresh1");
        assertEquals("fresh1", server.password("demo"));
        assertEquals("fresh1", activity.auth.getPass());
        clickMenu(R.string.menu_logout);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.login) != null);
        Dialog login = ShadowDialog.getLatestDialog();
        ShadowToast.reset();
        logIn("demo", "demo123");
        // A refused login brings a new login dialog along with the bad_auth toast, so both are
        // awaited before typing again.
        waitFor(() -> ShadowDialog.getLatestDialog() != login && ShadowToast.showedToast(activity.getString(R.string.bad_auth)));
        logIn("demo", "fresh1");
        waitFor(() -> activity.auth.isAuth());
    }

    @Test
    public void logoutEndsTheSessionAndBringsTheLoginDialog() throws Exception {
        openAccount();
        // The sid is read before logout, since logout ends it.
        String sid = activity.auth.getSid();
        clickMenu(R.string.menu_logout);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.login) != null);
        // The server itself now reports the old sid as invalid.
        try (InputStream in = new URL(server.baseUrl() + "appsrvr/v1/?get=checkSid&sid=" + sid).openStream()) {
            assertTrue(new String(in.readAllBytes()).contains("session is not valid"));
        }
    }

    @Test
    public void exitAsksFirstThenEndsTheProcess() {
        openMenu();
        clickMenu(R.string.exit);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Exit first shows the warning rather than ending at once.
        assertEquals(activity.getString(R.string.exit_warning), shadowOf(alert).getMessage().toString());
        // Confirming the warning is what kills the process.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
