/*
 * Checks mail against the stub server, where demo starts with two messages from friend, one of
 * them unread. The app is reached through the mail icon, the inbox in the main menu and push
 * broadcasts. server.messages, server.unread and server.send read and change the server's side, so
 * each test can check that a click reached the server.
 */
package tv.evdara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tv.evdara.android.MailDialog;
import tv.evdara.android.R;

/** J17: mail. */
public class MailTest extends AppTest {
    private View icon() {
        return activity.findViewById(R.id.mediacontroller_mailicon);
    }

    /** Logs in as demo (2 messages from friend, 1 unread) and opens the unread one by the mail icon. */
    private Dialog openByIcon() {
        launch();
        logIn("demo", "demo123");
        // The icon shows once the mail check after login finds the unread message.
        waitFor(() -> icon().getVisibility() == View.VISIBLE);
        icon().performClick();
        settle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void inboxListsTheMessagesAndOpeningOneMarksItRead() {
        launch();
        logIn("demo", "demo123");
        waitFor(() -> !activity.isUpdating);
        // Back opens the main menu, where the inbox is under my account.
        activity.onBackPressed();
        settle();
        clickMenu(R.string.menu_myaccount);
        clickMenu(R.string.inbox);
        ListView rlv = activity.mainMenu.rlv;
        waitFor(() -> rlv.getCount() == 2);
        TextView row = (TextView) rlv.getAdapter().getView(1, null, rlv);
        // A row reads the sender, three spaces and the date in dd.MM.yyyy, formatted in the JVM's
        // default time zone just as the expectation is.
        assertEquals("friend   " + new SimpleDateFormat("dd.MM.yyyy").format(new Date(1735000000000L)), row.getText());
        // Row 0 is the unread message; opening it marks it read on the server and hides the icon.
        rlv.performItemClick(null, 0, 0);
        settle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Have you seen the new series?", ((EditText) d.findViewById(R.id.messageField)).getText().toString());
        assertTrue(server.unread("demo").isEmpty());
        assertEquals(View.GONE, icon().getVisibility());
    }

    @Test
    public void aFormattedReplyKeepsTheLastMessagesReadFlag() throws Exception {
        launch();
        // The reply has newlines between tags, and readed 0 must still parse as unread.
        assertFalse(activity.mailMgr.parseMail("<messages>\n <message><id>5</id><fromLogin>friend</fromLogin>"
                + "<message>Hi</message><readed>0</readed></message>\n</messages>\n").get(0).readed);
    }

    @Test
    public void anAnswerReachesTheSendersInbox() {
        Dialog d = openByIcon();
        // The first click on btn_answer opens the reply and the second sends the typed text.
        d.findViewById(R.id.btn_answer).performClick();
        ((EditText) d.findViewById(R.id.messageField)).setText("Not yet");
        d.findViewById(R.id.btn_answer).performClick();
        // The new message heads friend's list on the server.
        waitFor(() -> server.messages("friend").get(0).equals("Not yet"));
        assertFalse(d.isShowing());
    }

    @Test
    public void deleteRemovesTheMessage() {
        Dialog d = openByIcon();
        d.findViewById(R.id.btn_delete).performClick();
        // Only the older message stays on the server, and the local list drops to one.
        waitFor(() -> server.messages("demo").equals(Arrays.asList("Welcome aboard!")));
        waitFor(() -> !d.isShowing());
        assertEquals(1, activity.mailMgr.mailList.size());
    }

    @Test
    public void aPushAsksAndCancelLeavesTheIconToOpenTheFirstUnread() {
        // With nothing unread after opening, the icon hides.
        openByIcon().dismiss();
        waitFor(() -> icon().getVisibility() == View.GONE);
        server.send("friend", "demo", "Ping");
        // A push broadcast with message_type gcm makes the app fetch mail and ask whether to show
        // it.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "gcm"), null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Вам пришло новое сообщение. Просмотреть?"
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The two old messages plus Ping, added only once.
        assertEquals(3, activity.mailMgr.mailList.size()); // the new one once
        // Cancelling keeps Ping unread, so the icon shows and opens it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(View.VISIBLE, icon().getVisibility());
        icon().performClick();
        settle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MailDialog);
        assertEquals("Ping", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.messageField)).getText().toString());

        // a push without extras asks as well
        server.send("friend", "demo", "Pong");
        // Taken before the push so the wait can tell a new dialog from the earlier one.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE"), null);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != asked);
        assertEquals("Вам пришло новое сообщение. Просмотреть?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
