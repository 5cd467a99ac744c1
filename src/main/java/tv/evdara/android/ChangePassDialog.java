/*
 * onClick checks the typed passwords on the device and sends nothing when a check fails, showing a
 * toast instead. When both checks pass, one GET through HttpAsyncClient carries both passwords.
 * The answer arrives on the UI thread, where tagText reads its status and message elements. Only
 * an "ok" status stores the new password in Auth and closes the dialog, so a refused change leaves
 * the dialog open with its fields still filled.
 */
package tv.evdara.android;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;

import tv.evdara.utils.HttpAsyncClient;
import tv.evdara.utils.HttpCallback;

/**
 * Changes the account password on the server. The old password must be the one Auth keeps for
 * logging in again and the new one must be typed twice alike; on success Auth keeps the new one.
 * The caller sets the changepass_dialog layout before show().
 */
public class ChangePassDialog extends Dialog implements View.OnClickListener {
	VideoPlayerActivity activity;

	public ChangePassDialog(VideoPlayerActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(activity.getResources().getString(R.string.menu_changepass));
		findViewById(R.id.btn_yes).setOnClickListener(this);
		findViewById(R.id.btn_no).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only btn_yes and btn_no get this listener, so any other id here is btn_yes.
		if (v.getId() == R.id.btn_no) {
			dismiss();
			return;
		}
		String oldPass = ((EditText) findViewById(R.id.oldPass)).getText().toString();
		// It is final because the callback captures it and stores it only after the server agrees.
		final String newPass = ((EditText) findViewById(R.id.newPass)).getText().toString();
		String newPass2 = ((EditText) findViewById(R.id.newPass2)).getText().toString();
		if (!oldPass.equals(activity.auth.getPass())) {
			Toast.makeText(activity, R.string.changepass_badold, Toast.LENGTH_LONG).show();
		} else if (!newPass.equals(newPass2)) {
			Toast.makeText(activity, R.string.changepass_passesdif, Toast.LENGTH_LONG).show();
		} else {
			HttpAsyncClient sad = new HttpAsyncClient(activity, null);
			sad.callBack = new HttpCallback() {
				public void Prepare() {
				}

				public void callBack(String result, boolean gettedFromCache) {
					// A failed request hands over "", so the status reads as "" and the else
					// branch shows the message text, which is then "" as well.
					if (tagText(result, "status").equals("ok")) {
						activity.auth.setPass(newPass);
						dismiss();
					} else {
						Toast.makeText(activity, tagText(result, "message"), Toast.LENGTH_LONG).show();
					}
				}
			};
			// Encoding keeps characters such as & and + inside their own parameter: "pay&go+1"
			// goes out as pay%26go%2B1.
			sad.execute(VideoPlayerActivity.getServer() + "appsrvr/v1/?get=changePassword&lang=xml&oldpass="
					+ URLEncoder.encode(oldPass) + "&newpass=" + URLEncoder.encode(newPass));
		}
	}

	/**
	 * Text of the first element named tag in an answer; "" when there is none or it does not parse.
	 */
	static String tagText(String xml, String tag) {
		try {
			XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
			xpp.setInput(new StringReader(xml));
			// Walks every event from the start and stops at the first start tag with the wanted
			// name, at any depth; for example, "<r><status>ok</status></r>" with tag "status"
			// gives "ok".
			for (int e = xpp.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xpp.next()) {
				if (e == XmlPullParser.START_TAG && xpp.getName().equals(tag))
					return xpp.nextText();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
}
