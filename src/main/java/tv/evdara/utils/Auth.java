/*
 * Manages login state for the video app against its appsrvr/v1 HTTP API and keeps that state in
 * the private "authfile" preferences. Each authorize variant sends credentials through
 * HttpAsyncClient and parses the XML reply with parseAuth into the sid, status, token and
 * errorMessage fields. It then persists those values through the setters and chains
 * setSessionParameters and a balance request. The balance reply decides final success: a reply
 * that parses as an integer counts as logged in and is reported to the VideoPlayerActivity or the
 * EnterPassDialog, depending on which constructor built the object. checkBalanceWithoutLogin polls
 * balance and session validity, and runs a blocking connectivity probe that drives
 * connectionIsLost.
 */
package tv.evdara.utils;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.evdara.android.EnterPassDialog;
import tv.evdara.android.R;
import tv.evdara.android.VideoPlayerActivity;

public class Auth {

	private static final String TAG = "AUTH";
	/**
	 * Session id from the last <session> element seen by parseAuth; parseAuth never resets it, so
	 * a reply without that element leaves the previous value in place.
	 */
	private String sid;

	/**
	 * Text of the last <status> element; parseAuth resets it to null first, and only "logged-in"
	 * (any case) is treated as success.
	 */
	private String status;

	/**
	 * Text of a <message> element, reset to null by each parseAuth; a message together with no
	 * status selects the toast branch in the authorize callbacks.
	 */
	private String errorMessage;

	/**
	 * Suppresses the bad_auth toast on the first failed balance check; checkBalance sets it false
	 * after any check, and logout sets it back to true.
	 */
	public boolean firstLogin = true;

	/**
	 * Set by the probe at the end of checkBalanceWithoutLogin; while true, that method skips its
	 * balance and checkSid requests and only re-probes.
	 */
	boolean connectionIsLost = false;

	/**
	 * Loaded from the "token" preference only by the VideoPlayerActivity constructor and
	 * overwritten by parseAuth; authorize saves it back, and logout sends it.
	 */
	private String token;

	/**
	 * Fetches a URL with an HTTP POST, reads the body as ISO-8859-1 and parses it as one JSON
	 * object; is, json and jObj persist between calls on the same instance.
	 */
	public class JSONParser {

		InputStream is = null;
		JSONObject jObj = null;
		String json = "";

		/**
		 * If the request fails, is stays as it was, so reading throws and is only logged. json
		 * then keeps its earlier value (initially empty), which fails to parse, so the result is
		 * the previous jObj or null.
		 */
		public JSONObject getJSONFromUrl(String url) {

			// Making HTTP request
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(url);

				HttpResponse httpResponse = httpClient.execute(httpPost);
				HttpEntity httpEntity = httpResponse.getEntity();

				is = httpEntity.getContent();

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				// Buffer size 8 is only a read-ahead size; each line gets "\n" appended, so
				// multi-line bodies keep their line breaks.
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, "iso-8859-1"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is.close();
				json = sb.toString();
			} catch (Exception e) {
				Log.e("Buffer Error", "Error converting result " + e.toString());
			}

			// try parse the string to a JSON object
			try {
				jObj = new JSONObject(json);
			} catch (JSONException e) {
				Log.e("JSON Parser", "Error parsing data " + e.toString());
			}

			return jObj;

		}
	}

	/**
	 * Raw text of the last balance reply, not a number; callers test it with Integer.parseInt to
	 * decide whether the login worked.
	 */
	public String balance;
	/**
	 * Single private preference file "authfile" behind every getter and setter, so all Auth
	 * instances in the app share the stored login.
	 */
	SharedPreferences prefs;
	/**
	 * Set only by the dialog constructor; checkBalanceParent reports loginOK or loginFalse to it.
	 */
	public EnterPassDialog parentDlg;
	/**
	 * Set only by the VideoPlayerActivity constructor; authorize, authorizeGoogle, checkBalance,
	 * logout and authDialog dereference it, so they need that constructor.
	 */
	VideoPlayerActivity ctx;
	TextView loginLabel;
	Activity activity;

	GAuthHelper googleAuthHelper;

	/**
	 * Filled by hasAccounts from GAuthHelper.getAccNames.
	 */
	String[] accountNames;

	/**
	 * Dialog variant: ctx stays null and the stored token is not loaded, so only the
	 * activity-based methods such as authorizeParent, authorizeAndRun and checkBalanceParent fit
	 * this instance.
	 */
	public Auth(Activity aThis, EnterPassDialog enterPassDialog) {
		Log.v(TAG, "Auth init");
		activity = aThis;
		parentDlg = enterPassDialog;

		prefs = aThis.getSharedPreferences("authfile", Context.MODE_PRIVATE);

		// findViewById returns null when the layout lacks loginName; setLogin checks for that
		// before updating the label.
		loginLabel = (TextView) activity.findViewById(R.id.loginName);

	}

	public Auth(VideoPlayerActivity videoPlayerActivity) {
		Log.v(TAG, "Auth init");
		ctx = videoPlayerActivity;
		activity = ctx;
		prefs = videoPlayerActivity.getSharedPreferences("authfile",
				Context.MODE_PRIVATE);

		token = prefs.getString("token", "");
		loginLabel = (TextView) activity.findViewById(R.id.loginName);
	}

	/**
	 * Asynchronously fetches session parameters and stores the parsed full name; nothing happens
	 * when the reply has no non-empty fullname element.
	 */
	public void setSessionParameters() {
		HttpAsyncClient sad = new HttpAsyncClient(activity, "Авторизация");
		sad.callBack = new HttpCallback() {

			public void callBack(String result, boolean gettedFromCache) {
				String fullName = null;
				try {
					fullName = parseSessionParam(result);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (fullName != null && !fullName.equals("") && fullName.length() > 0) {
					setFullName(fullName);
				}

			}

			public void Prepare() {
			}
		};

		String authStr = VideoPlayerActivity.getServer() + "appsrvr/v1/getSessionParameters";
		sad.execute(authStr);
	}

	/**
	 * Pull-parses the XML and returns the text of the last closing fullname element, or null if
	 * there is none. buf is cleared at every start tag and replaced, not appended, on each text
	 * event. For example, <p><fullname>Ann</fullname></p> gives "Ann", while <fullname/> gives "".
	 */
	protected String parseSessionParam(String xml) throws XmlPullParserException,
			IOException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		String buf = "";
		xpp.setInput(new StringReader(xml));
		int eventType = xpp.getEventType();
		String fullname = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
			} else if (eventType == XmlPullParser.START_TAG) {
				buf = "";
			} else if (eventType == XmlPullParser.TEXT) {
				String t = xpp.getText();
				buf = t;
			} else if (eventType == XmlPullParser.END_TAG) {
				String tag = xpp.getName();
				if (tag.equals("fullname")) {
					fullname = buf;
				}
			}
			eventType = xpp.next();
		}

		return fullname;
	}

	/**
	 * Logs in with a login and password. An empty login returns at once without calling
	 * mHttpCallback. The push registration id sent is ctx.regid, and the device model, OS release
	 * and ANDROID_ID are added to the query. mHttpCallback receives "OK" only on a logged-in
	 * reply.
	 */
	public void authorize(final HttpCallback mHttpCallback, final String login,
			final String password, final String _regID) {

		if (login.equals(""))
			return;
		Log.v(TAG, "authorize");

		final String encLogin = URLEncoder.encode(login);
		final String encPass = URLEncoder.encode(password);

		HttpAsyncClient sad = new HttpAsyncClient(ctx, "Авторизация");
		sad.callBack = new HttpCallback() {

			public void callBack(String _result, boolean gettedFromCache) {
				try {
					parseAuth(_result);
					// Runs before the status check, so the token field is saved on every reply; if
					// the reply has no token element, the previous token is saved again.
					prefs.edit().putString("token", token).commit();

					// Three outcomes: logged-in persists the credentials and session, a message
					// without a status shows a toast, and anything else clears the stored and
					// in-memory sid.
					if (errorMessage == null && status != null
							&& status.equalsIgnoreCase("logged-in")) {
						Log.v(TAG, "authorizeBP1");
						Log.v(TAG, _result);
						setLogin(login);
						setPass(password);
						setSid(sid);
						setStatus(status);
						setSessionParameters();
						mHttpCallback.callBack("OK", false);
					} else if (errorMessage != null && status == null) {
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(ctx, "loginToast", duration);
						toast.show();
					} else {
						Log.v(TAG, "authorizeBP2");
						setSid("");
						sid = "";
						Log.v(TAG, "Tut BP3!!!!!!!!!!!!! Noo!!!!!!!!!!!!");
					}

					// Runs in all three outcomes; the integer check inside checkBalance is what
					// finally calls ctx.loginOK or ctx.loginFalse.
					checkBalance();

				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			public void Prepare() {
			}
		};

		String android_id = Settings.Secure.getString(ctx.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Login and password are URL-encoded above; the device name and OS version are appended as
		// they are.
		String authStr = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=auth"
				+ "&lang=xml" + "&login=" + encLogin + "&password=" + encPass
				+ "&androidPushRegistrationID=" + ctx.regid + "&os=android&device="
				+ getDeviceName() + "&osVersion=" + getOSVersion() + "&deviceId="
				+ android_id;

		sad.execute(authStr);

		// the password is masked in the log
		Log.v(TAG, "Login!:" + authStr.replace("&password=" + encPass, "&password=***"));
	}

	/**
	 * Logs in with a Google token through the authgoogle endpoint. On success the token is stored
	 * through setPass in place of a password, and the "token" preference is not written here.
	 */
	public void authorizeGoogle(final HttpCallback mHttpCallback, final String login,
			final String _token, final String _regID) {
		if (login.equals(""))
			return;

		Log.v(TAG, "google authorize");

		final String encToken = URLEncoder.encode(_token);

		HttpAsyncClient sad = new HttpAsyncClient(ctx, "Авторизация");
		sad.callBack = new HttpCallback() {

			public void callBack(String _result, boolean gettedFromCache) {
				try {
					Log.v(TAG, "GoogleResult:" + _result);

					parseAuth(_result);

					if (errorMessage == null && status != null
							&& status.equalsIgnoreCase("logged-in")) {
						Log.v(TAG, "Vse OK! Login:" + login);
						setLogin(login);
						setPass(_token);
						setSid(sid);
						setStatus(status);
						setSessionParameters();
						mHttpCallback.callBack("OK", false);
					} else if (errorMessage != null && status == null) {
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(ctx, "loginToast", duration);
						toast.show();
					} else {
						setSid("");
						sid = "";
						Log.v(TAG, "Tut BP3");
					}

					checkBalance();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			public void Prepare() {
			}
		};

		String authStr = VideoPlayerActivity.getServer()
				+ "appsrvr/v1/?get=authgoogle" + "&lang=xml" + "&token=" + encToken
				+ "&androidPushRegistrationID=" + ctx.regid;

		try {
			// The catch only covers URLDecoder.decode on the log line; UTF-8 is always supported,
			// so the request itself is unaffected.
			sad.execute(authStr);
			// the token is masked in the log
			Log.v(TAG, "!Login:" + URLDecoder.decode(
					authStr.replace("&token=" + encToken, "&token=***"), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
	}

	/**
	 * Activity-based login for the dialog flow: it toasts on activity rather than ctx and finishes
	 * with checkBalanceParent, which reports to parentDlg.
	 */
	public void authorizeParent(final HttpCallback mHttpCallback, final String login,
			final String password) {
		if (login.equals(""))
			return;
		Log.v(TAG, "authorizeParent");
		HttpAsyncClient sad = new HttpAsyncClient(activity, "Авторизация");
		sad.callBack = new HttpCallback() {

			public void callBack(String _result, boolean gettedFromCache) {
				try {

					Log.v(TAG, _result);

					parseAuth(_result);

					if (errorMessage == null && status != null
							&& status.equalsIgnoreCase("logged-in")) {
						Log.v(TAG, "authorizeParentBP1");

						setLogin(login);
						setPass(password);
						setSid(sid);
						setStatus(status);
						setSessionParameters();
						mHttpCallback.callBack("OK", false);

					} else if (errorMessage != null && status == null) {
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(activity, "loginToast", duration);
						toast.show();
					} else {
						Log.v(TAG, "authorizeParentBP2");
						setSid("");
						sid = "";
					}
					// After a failed login, sid is "" here; checkBalanceParent only logs this
					// argument.
					checkBalanceParent(sid);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			public void Prepare() {
			}
		};

		String authStr = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=auth"
				+ "&lang=xml" + "&login=" + URLEncoder.encode(login) + "&password=" + URLEncoder.encode(password)
				+ "&os=android&device="
				+ getDeviceName() + "&osVersion=" + getOSVersion();

		sad.execute(authStr);

		
	}

	/**
	 * Same login flow as authorizeParent, but task.onTaskCompleted runs right after mHttpCallback,
	 * and only in the logged-in branch.
	 */
	public void authorizeAndRun(final HttpCallback mHttpCallback, final String login,
			final String password, final OnTaskCompleted task) {
		if (login.equals(""))
			return;

		HttpAsyncClient sad = new HttpAsyncClient(activity, "Авторизация");
		sad.callBack = new HttpCallback() {

			public void callBack(String _result, boolean gettedFromCache) {
				try {
					Log.v(TAG, _result);

					parseAuth(_result);

					if (errorMessage == null && status != null
							&& status.equalsIgnoreCase("logged-in")) {
						setLogin(login);
						setPass(password);
						setSid(sid);
						setStatus(status);
						setSessionParameters();
						mHttpCallback.callBack("OK", false);
						task.onTaskCompleted();
					} else if (errorMessage != null && status == null) {

						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(activity, "loginToast", duration);
						toast.show();
					} else {
						setSid("");
						sid = "";
					}
					checkBalanceParent(sid);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			public void Prepare() {
			}
		};
		// Only the logged string has the password replaced and the login unencoded; the executed
		// URL is built separately in the next statement.
		Log.v("UT", "connect string:" + VideoPlayerActivity.getServer()
				+ "appsrvr/?get=auth&lang=xml" + "&login=" + login + "&password=***"
				+ "&os=android&device=" + getDeviceName() + "&osVersion="
				+ getOSVersion());
		sad.execute(VideoPlayerActivity.getServer() + "appsrvr/v1/?get=auth" + "&lang=xml"
				+ "&login=" + URLEncoder.encode(login) + "&password=" + URLEncoder.encode(password)
				+ "&os=android&device="
				+ getDeviceName() + "&osVersion=" + getOSVersion());
	}

	/**
	 * Prefixes the manufacturer unless the model already starts with it: manufacturer "Maker" with
	 * model "T1" gives "Maker T1", while model "Maker T1" stays "Maker T1".
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (!model.startsWith(manufacturer)) {
			return manufacturer + " " + model;
		}
		return model;
	}

	public String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Adds a device account of the app's account_type only when sessionId is non-empty. If the
	 * launching Intent carries extras, the account was newly added and an authenticator response
	 * is present, that response receives the account name and type.
	 */
	protected void saveAccount(String login, String sessionId) {
		Log.d("saveAccount", "saveAccount");
		if (sessionId.length() > 0) {
			Bundle user_data;
			user_data = new Bundle();
			Log.d("saveAccount1", "saveAccount1");
			final Account user = new Account(login,
					ctx.getString(R.string.account_type));

			// Retrieve the AccountManager for the device
			AccountManager am = AccountManager.get(ctx);

			Log.d("saveAccount2", "saveAccount2");
			// Add the account with a fixed password and empty user data
			boolean res = am.addAccountExplicitly(user, "123", user_data);

			Intent intent = ctx.getIntent();
			Bundle b = intent.getExtras();
			// Nothing to report if the Intent came without extras
			if (b != null) {
				// Only report back when the account was actually added
				if (res) {
					Log.d("saveAccount3", "saveAccount3");
					AccountAuthenticatorResponse resp = b
							.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
					Log.d("saveAccount4", "saveAccount4");
					Bundle b1 = new Bundle();
					b1.putString(AccountManager.KEY_ACCOUNT_NAME, login);
					b1.putString(AccountManager.KEY_ACCOUNT_TYPE,
							ctx.getString(R.string.account_type));
					if (resp != null) {
						resp.onResult(b1);
					}
				}
			}
		}
	}

	/**
	 * Requests the balance and stores the reply. A reply that parses as an integer after trimming
	 * (" 120\n" gives 120) clears firstLogin and calls ctx.loginOK. Any other reply shows bad_auth
	 * unless this is the first check, and when not on Wi-Fi it calls loginFalse and increments
	 * error_auth_count.
	 */
	public void checkBalance() {
		HttpAsyncClient sad = new HttpAsyncClient(ctx, null);
		sad.callBack = new HttpCallback() {

			public void callBack(String result, boolean gettedFromCache) {
				Log.v(TAG, "Result:" + result);
				balance = result;
				setBalance(balance);
				if (ctx.mainMenu != null)
					ctx.mainMenu.refreshBalance();
				if (ctx != null) {
					Log.v(TAG, "Check AUTH3");
					try {
						Integer.parseInt(getBalance().trim());
						firstLogin = false;
						Log.v(TAG, "Auth OK!");
						ctx.loginOK();
					} catch (NumberFormatException ex) {

						Log.v(TAG, "Bad Login! " + firstLogin);

						if (!firstLogin) {
							Toast toast = Toast.makeText(ctx, ctx.getResources()
									.getString(R.string.bad_auth), Toast.LENGTH_SHORT);
							toast.show();
						}
						firstLogin = false;
						if (!ctx.isOnWiFi) {
							Log.v(TAG, "LoginFalse");
							ctx.loginFalse();
							ctx.error_auth_count++;
						}
					}
				}
			}

			public void Prepare() {
			}
		};

		Log.v(TAG, "url=" + VideoPlayerActivity.getServer()
				+ "appsrvr/v1/?get=balance&lang=xml");
		sad.execute(VideoPlayerActivity.getServer()
				+ "appsrvr/v1/?get=balance&lang=xml");
	}

	/**
	 * Static, so it is shared by every Auth instance; it counts consecutive empty balance replies
	 * in checkBalanceWithoutLogin.
	 */
	static int counter = 0;

	/**
	 * Fires asynchronous balance and checkSid requests only when the connection is not marked lost
	 * and the stored status is logged-in. It then always runs a synchronous probe GET with
	 * 10-second connect and read timeouts. That blocks the calling thread, so it must not run on
	 * the UI thread.
	 */
	public void checkBalanceWithoutLogin(String _sid) {
		if (!connectionIsLost) {
			if (!isAuth())
				return;

			HttpAsyncClient sad = new HttpAsyncClient(ctx, null);
			sad.callBack = new HttpCallback() {

				public void callBack(String result, boolean gettedFromCache) {
					// Empty replies only raise counter up to 10. On the next empty reply counter
					// resets, parseInt("") throws and the method returns, so an empty or
					// non-numeric reply never overwrites the stored balance.
					if (result.equals("") && counter < 10) {
						counter++;
					} else {
						counter = 0;

						try {
							Integer.parseInt(result);
						} catch (NumberFormatException ex) {
							return;
						}
						balance = result;
						setBalance(balance);
						if (ctx.mainMenu != null)
							ctx.mainMenu.refreshBalance();
						if (ctx != null) {
							try {
								Integer.parseInt(balance.trim());
								firstLogin = false;
							} catch (NumberFormatException ex) {
							}
						}
					}
				}

				public void Prepare() {
				}
			};

			sad.execute(VideoPlayerActivity.getServer()
					+ "appsrvr/v1/?get=balance&lang=xml");

			HttpAsyncClient sad2 = new HttpAsyncClient(ctx, null);
			sad2.callBack = new HttpCallback() {

				// The isSidValid result is only logged; no state changes here.
				public void callBack(String result, boolean gettedFromCache) {
					Log.v(TAG, "Res=" + result);
					if (result.equals("")) {
						Log.v(TAG, "result -> exit");
					} else {
						try {
							boolean res = isSidValid(result);
							if (!res) {
								Log.v(TAG, "res===false");
							}
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				public void Prepare() {
				}
			};
			sad2.execute(VideoPlayerActivity.getServer()
					+ "appsrvr/v1/?get=checkSid&lang=xml");
		}

		// The probe target comes from the system property tv.evdara.probe, falling back to the
		// built-in URL; only reachability matters, and the response is ignored.
		HttpGet httpGet = new HttpGet(System.getProperty("tv.evdara.probe", "http://test.video-service.example/"));

		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
		try {
			Log.v("VMM", "YA");
			httpClient.execute(httpGet);
			// Any response, whatever its status code, counts as connectivity and clears the flag.
			if (connectionIsLost) {
				connectionIsLost = false;
				Log.v("VMM", "startPlayer");
			}
		} catch (SocketTimeoutException e) {
			Log.v("VMM", "Socket TO!");
			connectionIsLost = true;
		} catch (IOException e) {
			Log.v("VMM", "Socket TO");
			connectionIsLost = true;
		}
		// Runs after both success and the caught failures, releasing the client's connections.
		httpClient.getConnectionManager().shutdown();
	}

	/**
	 * Stores the balance reply and, when parentDlg is set, reports loginOK for an integer balance
	 * and loginFalse otherwise; _sid is only logged.
	 */
	public void checkBalanceParent(String _sid) {
		Log.v(TAG, "checkBalance " + _sid);
		HttpAsyncClient sad = new HttpAsyncClient(activity, null);
		sad.callBack = new HttpCallback() {

			public void callBack(String result, boolean gettedFromCache) {
				balance = result;
				setBalance(balance);
				Log.v(TAG, "Balance =" + getBalance());
				if (parentDlg != null) {
					Log.v(TAG, "Check AUTH2");
					try {
						Integer.parseInt(getBalance().trim());
						firstLogin = false;
						Log.v(TAG, "Auth OK");
						parentDlg.loginOK();

					} catch (NumberFormatException ex) {
						Log.v(TAG, "Auth False");
						parentDlg.loginFalse();
					}
				}
			}

			public void Prepare() {
			}
		};
		sad.execute(VideoPlayerActivity.getServer()
				+ "appsrvr/v1/?get=balance&lang=xml");
	}

	/**
	 * Shows the non-cancelable, untitled AuthDialog unless the activity is finishing; the return
	 * value is always true.
	 */
	public boolean authDialog() {
		AuthDialog dialog = new AuthDialog(this, ctx);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		if (!ctx.isFinishing())
			dialog.show();
		return true;
	}

	/**
	 * Builds a new GAuthHelper on every call and caches its account names in accountNames; true
	 * means at least one account exists.
	 */
	boolean hasAccounts() {
		googleAuthHelper = new GAuthHelper(activity);
		accountNames = googleAuthHelper.getAccNames();
		if (accountNames.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the persisted status, not the field; the default "defValue", the cleared "" and
	 * "logged-out" all give false.
	 */
	public boolean isAuth() {
		return getStatus().equalsIgnoreCase("logged-in");
	}

	/**
	 * Returns "defValue" before any balance is stored, which fails the integer checks in the
	 * balance callbacks.
	 */
	public String getBalance() {
		return prefs.getString("pref_balance", "defValue");
	}

	private String getStatus() {
		return prefs.getString("pref_auth", "defValue");
	}

	public String getLogin() {
		return prefs.getString("pref_login", "Авторизация");
	}

	public String getFullName() {
		return prefs.getString("pref_fullName", "");
	}

	public String getSid() {
		return prefs.getString("pref_sid", "defValue");
	}

	public String getPass() {
		return prefs.getString("pref_pass", "defValue");
	}

	/**
	 * Each setter commits synchronously, so a getter called right after it reads the new value.
	 */
	public void setBalance(String balance) {
		Editor edit = prefs.edit();
		edit.putString("pref_balance", balance);
		edit.commit();
	}

	public void setFullName(String fullName) {
		Editor edit = prefs.edit();
		edit.putString("pref_fullName", fullName);
		edit.commit();
	}

	/**
	 * Also updates the on-screen login label when one was found at construction.
	 */
	public void setLogin(String login) {
		Editor edit = prefs.edit();
		edit.putString("pref_login", login);
		edit.commit();

		if (loginLabel != null)
			loginLabel.setText(login);
	}

	public void setPass(String pass) {
		Editor edit = prefs.edit();
		edit.putString("pref_pass", pass);
		edit.commit();
	}

	public void setStatus(String status) {
		Editor edit = prefs.edit();
		edit.putString("pref_auth", status);
		edit.commit();
		System.out.println("Установлен статус: " + status);
	}

	/**
	 * Writes an empty status, which isAuth treats as logged out; the printed value is the status
	 * field, not the stored one.
	 */
	public void clearStatus() {
		Editor edit = prefs.edit();
		edit.putString("pref_auth", "");
		edit.commit();
		System.out.println("Сброшен статус: " + status);
	}

	public void setSid(String sid) {
		Editor edit = prefs.edit();
		edit.putString("pref_sid", sid);
		edit.commit();
		System.out.println("Установлен sid: " + sid);
	}

	/**
	 * Reads the auth reply into fields. Unlike the other parsers, text events are appended to buf,
	 * so text split across several events stays whole. For example,
	 * <r><status>logged-in</status><session>s1</session></r> sets status "logged-in" and sid "s1"
	 * and leaves errorMessage null, which selects the success branch.
	 */
	private void parseAuth(String xml) throws XmlPullParserException, IOException {
		Log.v(TAG, "parseAuth:" + xml);
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		String buf = "";
		xpp.setInput(new StringReader(xml));
		int eventType = xpp.getEventType();

		// Only status and errorMessage are reset, so a stale value from an earlier reply cannot
		// pass the checks; sid and token keep old values when absent.
		status = null;
		errorMessage = null;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
			} else if (eventType == XmlPullParser.START_TAG) {
				buf = "";
			} else if (eventType == XmlPullParser.TEXT) {
				String t = xpp.getText();
				buf += t;
			} else if (eventType == XmlPullParser.END_TAG) {
				String tag = xpp.getName();
				if (tag.equals("session")) {
					sid = buf;
				} else if (tag.equals("status")) {
					status = buf;
				} else if (tag.equals("token")) {
					token = buf;
				} else if (tag.equals("message")) {
					errorMessage = buf;
				}
			}
			eventType = xpp.next();
		}
	}

	/**
	 * Releases the player before the request is sent, which needs activity to be a
	 * VideoPlayerActivity. When the reply arrives, whatever it contains, the callback clears the
	 * sid and token, marks the balance "none", restores the default login label and stores
	 * "logged-out".
	 */
	public void logout() {
		Log.v(TAG, "!!!!logout");

		HttpAsyncClient sad = new HttpAsyncClient(ctx, "Logout");
		sad.callBack = new HttpCallback() {

			public void callBack(String result, boolean gettedFromCache) {
				Log.d(TAG, "logout2 result = " + result);
				setSid("");
				clearStatus();
				prefs.edit().remove("token").commit();
				setBalance("none");
				setLogin("Авторизация");
				setStatus("logged-out");
				firstLogin = true;

				// After the reset, checkBalance normally fails the integer check; firstLogin being
				// true suppresses the toast, and loginFalse follows when not on Wi-Fi.
				ctx.error_auth_count = 1;
				checkBalance();
			}

			public void Prepare() {
			}
		};

		((VideoPlayerActivity) activity).player.release();
		// The token comes from the field and the sid from preferences; both are captured now,
		// before the callback clears them.
		String logout = VideoPlayerActivity.getServer() + "appsrvr/v1/?get=logout"
				+ "&lang=xml" + "&token=" + token + "&sid=" + getSid();
		sad.execute(logout);
	}

	/**
	 * Returns false whenever a closing session element appears in the reply, even an empty one,
	 * and true when none does. buf is replaced, not appended, on each text event.
	 */
	protected boolean isSidValid(String xml) throws XmlPullParserException,
			IOException {
		boolean res = true;
		Log.v(TAG, "isSidValid?");
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		String buf = "";
		xpp.setInput(new StringReader(xml));
		String session = null;
		int eventType = xpp.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_DOCUMENT) {
			} else if (eventType == XmlPullParser.START_TAG) {
				buf = "";
			} else if (eventType == XmlPullParser.TEXT) {
				String t = xpp.getText();
				buf = t;
			} else if (eventType == XmlPullParser.END_TAG) {
				String tag = xpp.getName();
				if (tag.equals("session")) {
					session = buf;
				}
			}
			eventType = xpp.next();
		}
		if (session != null) {
			res = false;
			Log.v(TAG, "isSidValid?false");
		} else {
			Log.v(TAG, "isSidValid?true");
		}
		return res;
	}
}
