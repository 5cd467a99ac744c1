/*
 * Password prompt that checks the typed text for the stored login through Auth.authorizeParent.
 * onCreate wires both buttons to onClick and creates the Auth helper, linking it back through
 * parentDlg; loginOK dismisses the dialog and loginFalse clears the field for another try.
 * Cancelling closes this dialog and the pref dialog together, so pref must be assigned before No
 * is pressed.
 */
package tv.evdara.android;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import tv.evdara.utils.Auth;
import tv.evdara.utils.HttpCallback;

public class EnterPassDialog extends Dialog implements android.view.View.OnClickListener {
	private static final String TAG = "CheckPass";
	public Button yes, no;
	public Dialog d;
	public ListPreferenceMultiSelect pref;
	HttpCallback mHttpCallback;
	Auth auth;
	public Activity activity;
	boolean okRightFix = false;

	public EnterPassDialog(final Activity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.enterpass_dialog);
		this.setTitle(activity.getResources().getString(R.string.menu_enterpass));
		yes = (Button) findViewById(R.id.btn_yes);
		no = (Button) findViewById(R.id.btn_no);
		yes.setOnClickListener(this);
		no.setOnClickListener(this);
		// This callback only logs an OK result; closing the dialog is left to loginOK.
		mHttpCallback = new HttpCallback() {
			@Override
			public void Prepare() {
			}

			@Override
			public void callBack(final String result, final boolean gettedFromCache) {
				if (result.equals("OK")) {
					Log.v(TAG, "Authorize OK");
				}
			}
		};
		auth = new Auth(activity, this);
		auth.parentDlg = this;
	}

	@Override
	public void onClick(final View v) {
		Log.v(TAG, "onClick!!!!!!");
		if (v.getId() == R.id.btn_yes) {
			final EditText mNewPass = (EditText) findViewById(R.id.newPass);
			final String pass = mNewPass.getText().toString();
			// The login comes from Auth, not the user, and the dialog stays open while the check
			// runs.
			auth.authorizeParent(mHttpCallback, auth.getLogin(), pass);
			return;
		}

		if (v.getId() == R.id.btn_no) {
			dismiss();
			// Also closing the preference's dialog backs out of the setting entirely.
			pref.getDialog().dismiss();
			return;
		}
	}

	public void loginOK() {
		Log.v(TAG, "loginOK");
		dismiss();
	}

	public void loginFalse() {
		final EditText mNewPass = (EditText) findViewById(R.id.newPass);
		mNewPass.setText("");
		Log.v(TAG, "loginFalse");

	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		Log.v(TAG, "OnKeyDown");
		boolean handled = false;
		// Swallow the Back key so the dialog cannot be dismissed with it
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.v(TAG, "Key Back");
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
}
