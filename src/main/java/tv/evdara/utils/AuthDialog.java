/*
 * Shows the login popup over the video player and handles its buttons. OK sends the login and
 * password to Auth.authorize on a new thread, with the activity's HTTP callback, and closes the
 * popup. Cancel replaces the popup with the registration dialog, and the optional forgot button
 * opens the server's restore page. A shared focus listener switches each button's background
 * between active and inactive drawables, and Back is swallowed, so the user must press one of the
 * buttons.
 */
package tv.evdara.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import tv.evdara.android.R;
import tv.evdara.android.VideoPlayerActivity;

class AuthDialog extends Dialog implements android.view.View.OnClickListener 
{
	private static final String TAG = "AuthDialog";
	Auth auth;
	VideoPlayerActivity activity;

	/**
	 * The dialog is built on the context held by Auth, while resources, intents and the
	 * registration dialog use the activity passed in.
	 */
	public AuthDialog(Auth _auth, VideoPlayerActivity v) {
		super(_auth.ctx);
		auth = _auth;
		activity = v;
	}
    static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
    static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;     

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_popup);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		Button dialogButton = (Button) findViewById(R.id.ok);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.v("AUTH", "Click#2");
				EditText loginField = (EditText) findViewById(R.id.login);
				String login = loginField.getText().toString();
				Log.v(TAG, "login===" + login);
				// An empty login keeps the popup open and sends nothing; a non-empty login is
				// accepted even when the password is empty.
				if (((EditText) findViewById(R.id.login)).getText().toString().equals("")) {
					Log.v(TAG, "Empty logins aren't allowed");
				}
				else
				{
				    // Authorization runs off the UI thread
				    // LoginTask reads the login and password fields itself when it runs, so nothing
				    // is copied here.
				    new Thread(new LoginTask(activity.mHttpCallback)).start();
				    
				    dismiss();
				} 
			}
		});
		
		dialogButton.setOnFocusChangeListener(focus);
		// The cancel button swaps this dialog for the registration form.
		dialogButton = (Button) findViewById(R.id.cancel);
		dialogButton.setOnFocusChangeListener(focus);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.v(TAG, "registration onClick");
				
				dismiss();
				new RegistrationDialog(activity).show();
			}
		});

		dialogButton = (Button) findViewById(R.id.forgot);
		// The forgot button is looked up with a null check, so the popup still works with a layout
		// that lacks it.
		if (dialogButton != null) {
			dialogButton.setOnFocusChangeListener(focus);
			dialogButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The address is VideoPlayerActivity.getServer plus login/restore/, and it
					// opens through ACTION_VIEW in whatever app handles the link.
					String url = VideoPlayerActivity.getServer()+ "login/restore/";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					activity.startActivity(i);
				}
			});
		}
		
        
        Log.v("FB", "Test SHA!");
        // Logs a Base64 SHA digest of each signing certificate of the tv.evdara.android package
        // under the FB tag. If the package or the algorithm is not found, nothing is logged and
        // the popup still opens.
        try {
               PackageInfo info = activity.getPackageManager().getPackageInfo("tv.evdara.android", PackageManager.GET_SIGNATURES);
               for (Signature signature : info.signatures) {
                   MessageDigest md = MessageDigest.getInstance("SHA");
                   md.update(signature.toByteArray());
                   Log.d("FB",Base64.encodeToString(md.digest(), Base64.DEFAULT));
               }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }
	}

	private String[] getGoogleAccountNames() 
	{
		return new String[0];
	}

	@Override
	public void onClick(View v) {
		Log.v("AUTH", "Click#1");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.v(TAG,  "OnKeyDown");
		boolean res = false;

		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				Log.v(TAG,  "Key Back");
				// Consuming Back keeps the popup on screen; other keys go to the default Dialog
				// handling.
				res = true;
			}
			break;
			default:
				res = super.onKeyDown(keyCode, event);
		}
		return res;
	}	
	
	/**
	 * Attached to ok, cancel and forgot. A button gets its active drawable when it gains focus and
	 * its inactive one when it loses focus; views with other ids are left unchanged.
	 */
	View.OnFocusChangeListener focus = new View.OnFocusChangeListener() 
	{

		@Override
		public void onFocusChange(View v, boolean hasFocus) 
		{
		    if ( hasFocus && v != null)
		    {
			if (v.getId() == R.id.ok) {
				v.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.enter_button_active));
			}
			if (v.getId() == R.id.cancel) {
				v.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.registr_active));
			}
			if (v.getId() == R.id.forgot) {
				v.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.registr_active));
			}
		    }
		    else
		    {
			if (v.getId() == R.id.ok) {
				v.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.enter_button_in));
			}
			if (v.getId() == R.id.cancel) {
				v.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.registr_inactive));
			}
			if (v.getId() == R.id.forgot) {
				v.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.registr_inactive));
			}
		    }
		}
	};
	
	/**
	 * Passes the callback to Auth.authorize along with both field values and the registration id
	 * obtained from the activity.
	 */
	public class LoginTask implements Runnable {
	    Context ctx;

	    HttpCallback callback;
	    public LoginTask(HttpCallback callback)
	    {
	        this.callback = callback;
	    }
	    @Override
	    public void run() {

                auth.authorize(callback, ((EditText) findViewById(R.id.login)).getText().toString(),
                    ((EditText) findViewById(R.id.password)).getText().toString(),
                    activity.getRegistrationId(activity));
            
	    }
	}
}
