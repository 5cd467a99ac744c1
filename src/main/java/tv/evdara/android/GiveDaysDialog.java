/*
 * onClick sends the recipient login, the day count and the password exactly as typed, in one GET
 * through HttpAsyncClient, with no checks on the device. The answer is read with
 * ChangePassDialog.tagText. Status "ok" shows the success toast and closes the dialog. Any other
 * answer shows the server's message and keeps the dialog open with its fields, so a second try
 * needs only the wrong field changed.
 */
package tv.evdara.android;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.net.URLEncoder;

import tv.evdara.utils.HttpAsyncClient;
import tv.evdara.utils.HttpCallback;

/**
 * Gives days of the account to another login; the server checks the account password. The caller
 * sets the givedays_dialog layout before show().
 */
public class GiveDaysDialog extends Dialog implements View.OnClickListener {
	VideoPlayerActivity activity;

	public GiveDaysDialog(VideoPlayerActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(activity.getResources().getString(R.string.menu_givedays));
		findViewById(R.id.btn_yes).setOnClickListener(this);
		findViewById(R.id.btn_no).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_no) {
			dismiss();
			return;
		}
		String login = ((EditText) findViewById(R.id.editAddress)).getText().toString();
		String days = ((EditText) findViewById(R.id.editDays)).getText().toString();
		String pass = ((EditText) findViewById(R.id.editPass)).getText().toString();
		HttpAsyncClient sad = new HttpAsyncClient(activity, null);
		sad.callBack = new HttpCallback() {
			public void Prepare() {
			}

			public void callBack(String result, boolean gettedFromCache) {
				// A failed request answers "", which never equals "ok" and so always goes to the
				// message toast.
				if (ChangePassDialog.tagText(result, "status").equals("ok")) {
					Toast.makeText(activity, R.string.give_days_good_res, Toast.LENGTH_LONG).show();
					dismiss();
				} else {
					Toast.makeText(activity, ChangePassDialog.tagText(result, "message"), Toast.LENGTH_LONG).show();
				}
			}
		};
		// Each value is URL-encoded, so an & or + in the password cannot split the query or change
		// it.
		sad.execute(VideoPlayerActivity.getServer() + "appsrvr/v1/?get=giveDays&lang=xml&login="
				+ URLEncoder.encode(login) + "&days=" + URLEncoder.encode(days) + "&password=" + URLEncoder.encode(pass));
	}
}
