/*
 * Shows one received message in a dialog, marks it read as the dialog is created, and lets the
 * user reply, close or delete it. The answer button works in two steps, tracked by onSend: the
 * first click turns the read-only text field into an empty editable one, and the second click
 * builds a new Mail and hands it to activity.mailMgr. Delete sends a remove request for the mail
 * id to the server, and only a fresh server response removes the mail locally and closes the
 * dialog.
 */
package tv.evdara.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import tv.evdara.other.Mail;
import tv.evdara.utils.HttpAsyncClient;
import tv.evdara.utils.HttpCallback;

public class MailDialog extends Dialog {
	private static final String TAG = "MailDialog";
	public Button yes;
	public Button no;
	public Dialog d;

	/**
	 * False while the message is only being read; the first answer click sets it to true, so the
	 * next click sends instead of switching modes again.
	 */
	boolean onSend = false;

	public VideoPlayerActivity activity; // Activity to which this dialog would belong
	Mail mail;

	/**
	 * The activity's mailMgr carries out the read, send and delete actions for the message shown
	 * here.
	 */
	public MailDialog(VideoPlayerActivity activity, Mail mail) {
		super(activity);
		this.activity = activity;
		this.mail = mail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mail_dialog);

		final EditText from = (EditText) findViewById(R.id.fromAddress);  
		from.setText(mail.from);
		   
		final EditText message = (EditText) findViewById(R.id.messageField);  
		message.setText(mail.text);
		// These three calls make the field act as read-only until reply mode turns them back on.
		message.setFocusable(false); 
		message.setFocusableInTouchMode(false);
		message.setClickable(false);

		final Button answerBtn = (Button) findViewById(R.id.btn_answer);  
		answerBtn.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				  if(!onSend) {
					  TextView tv = (TextView) MailDialog.this.findViewById(R.id.fromLabel);
					  tv.setText("Кому:");
					  // Clears the original text so the reply starts empty; the original sender
					  // stays in mail.from for addressing.
					  message.setText("");
					  message.setFocusable(true); 
					  message.setFocusableInTouchMode(true);
					  message.setClickable(true);
					  answerBtn.setText("Отправить");
					  onSend = true;
				  } else {
					  Log.v("Mail", "Send!!!!");
					  Mail m = new Mail();
					  m.text = message.getText().toString();
					  // The reply reuses the original sender as m.from, which matches the label
					  // switched to the recipient caption above.
					  m.from = mail.from;
					  activity.mailMgr.sendMessage(m);
					  Toast toast = Toast.makeText(activity, "Ваше сообщение отправлено", Toast.LENGTH_SHORT);  
					  toast.show();
					  dismiss();
				  }
			  }
		});

		final Button closeBtn = (Button) findViewById(R.id.btn_close);  
		closeBtn.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				  dismiss();
			  }
		});

		final Button deleteBtn = (Button) findViewById(R.id.btn_delete);  
		deleteBtn.setOnClickListener(new View.OnClickListener() {  
			  public void onClick(View v) {
				  HttpAsyncClient sad = new HttpAsyncClient(activity, "Обновляется список передач...");  
				  sad.callBack = new HttpCallback() {
					public void callBack(String result, boolean gettedFromCache) {
						// A cached response leaves the mail in mailMgr and the dialog open; only a
						// fresh network result deletes it locally and dismisses.
						if(!gettedFromCache) {
							activity.mailMgr.deleteMail(mail.id);
							dismiss();
						}
					}
					public void Prepare() {
					}
				  };

		 	      // mail.id is appended as is, so an id of 42 ends the url with "&mid=42".
		 	      String url = VideoPlayerActivity.getServer()+"appsrvr/v1/"+"?get=messages&lang=xml&act=remove&mid="+mail.id;
		 	      Log.v("Mail", "Delet url = "+url);

		 	      sad.execute(url);

			  }
		});
		
		// Mark the message as read
		activity.mailMgr.readMail(mail.id);
	}
	
	// Shows a confirmation alert and closes this dialog
	void sendMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("Сообщение отправлено (API заглушка)")
			.setCancelable(true)
			.setPositiveButton(activity.getResources().getString(R.string.ok), null);
		AlertDialog alert = builder.create();
		alert.show();
		// The alert is built on the activity rather than on this dialog, so dismissing this dialog
		// does not close the alert.
		this.dismiss();
	}
	
}
