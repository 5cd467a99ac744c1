/*
 * Builds and runs a modal sign-up form on top of VideoPlayerActivity: onCreate picks a layout by
 * screen size, caches the form widgets in a Holder and attaches listeners. Each field is validated
 * when it loses focus; login and e-mail are also checked on the server, asynchronously. Those
 * checks update three shared flags plus per-field icons, and the flags decide both the register
 * button's background and whether registerClick sends anything. A single register request is sent
 * at a time. Cancel, Back and a successful registration all leave through
 * activity.auth.authDialog().
 */
package tv.evdara.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tv.evdara.android.R;
import tv.evdara.android.VideoPlayerActivity;

/**
 * Also declared as a View.OnClickListener, but its onClick is empty; the real click handling lives
 * in the cancelClick and registryClick fields.
 */
public class RegistrationDialog extends Dialog implements android.view.View.OnClickListener {

	private static final String TAG = "Registration";
	public Dialog d;
	public Button yes;
	public Button no;
	public VideoPlayerActivity activity;
	/**
	 * Null until onCreate runs, so none of the check methods may be called before the dialog is
	 * created.
	 */
	private Holder mHolder;  // обработчик, для упрощения доступа к элементам формы

	// контейнер для ссылок на элементы формы

	private class Holder {
		EditText fio;
		EditText login;
		EditText email;
		EditText pass;
		EditText confirmPass;
		CheckBox accept;
		ImageView fioCheck;
		ImageView loginCheck;
		ImageView emailCheck;
		ImageView passCheck;
		ImageView confirmPassCheck;
		TextView cancel;
		TextView registry;
	}

	/**
	 * Optional shared pause object: flagLogin and flagMail are raised while a server check is
	 * pending and lowered when its answer arrives; every access is null-guarded.
	 */
	public AsyncPause mAsyncPause;


	public RegistrationDialog(VideoPlayerActivity videoActivity) {
		super(videoActivity);
		activity = videoActivity;

	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		int height= displaymetrics.heightPixels;
		int width =  displaymetrics.widthPixels;

		Log.v("UT" , "wwidth="+width);
		Log.v("UT" , "h="+height);

		// Only an exact 1836x1080 display gets the alternate layout; any other size, including
		// 1080x1836, uses the default one.
		if(width==1836 && height == 1080){
			setContentView(R.layout.registry_1836);
		}else{
			setContentView(R.layout.registry);
		}

		// Must run after setContentView so the content window fills the whole screen instead of
		// wrapping the form.
		getWindow().setLayout(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
		setTitle(activity.getResources().getString(R.string.reg_title));
		mHolder = new Holder();

		// The name field gets focus first, so the first focus loss validates it.
		mHolder.fio = (EditText) findViewById(R.id.reg_fio);
		mHolder.fio.setFocusable(true);
		mHolder.fio.requestFocus();
		mHolder.login = (EditText) findViewById(R.id.reg_login);
		mHolder.email = (EditText) findViewById(R.id.reg_mail);
		mHolder.pass = (EditText) findViewById(R.id.reg_pass);
		mHolder.confirmPass = (EditText) findViewById(R.id.reg_pass2);
		mHolder.accept = (CheckBox) findViewById(R.id.acceptChechBox);
		mHolder.fioCheck = (ImageView) findViewById(R.id.reg_fio_check);
		mHolder.loginCheck = (ImageView) findViewById(R.id.reg_login_check);
		mHolder.emailCheck = (ImageView) findViewById(R.id.reg_mail_check);
		mHolder.passCheck = (ImageView) findViewById(R.id.reg_pass_check);
		mHolder.confirmPassCheck = (ImageView) findViewById(R.id.reg_pass2_check);
		mHolder.registry = (TextView) findViewById(R.id.registry);
		mHolder.cancel = (TextView) findViewById(R.id.cancel);
		// The checkbox has two hooks: the touch listener flips its state and the change listener
		// reacts to the new state.
		mHolder.accept.setOnCheckedChangeListener(acceptListener);
		mHolder.accept.setOnTouchListener(acceptTouchListener);

		mHolder.fio.setOnFocusChangeListener(editTextOnFocusChangeListener);
		mHolder.login.setOnFocusChangeListener(editTextOnFocusChangeListener);
		mHolder.email.setOnFocusChangeListener(editTextOnFocusChangeListener);
		mHolder.pass.setOnFocusChangeListener(editTextOnFocusChangeListener);
		mHolder.confirmPass.setOnFocusChangeListener(editTextOnFocusChangeListener);
		// Only the two text buttons get this listener; it swaps their backgrounds to show which
		// one is focused.
		mHolder.cancel.setOnFocusChangeListener(focus);
		mHolder.registry.setOnFocusChangeListener(focus);

		mHolder.cancel.setOnTouchListener(mOnTouchListener);
		mHolder.registry.setOnTouchListener(mOnTouchListener);

		mHolder.cancel.setOnClickListener(cancelClick);
		mHolder.registry.setOnClickListener(registryClick);

		this.setCanceledOnTouchOutside(false); // запрет закрытия окна при клике в пределах прозрачной границы ( на модальном окне )


		Log.v(TAG, "onCreate");

	}


		/**
		 * Together with checkLogin and checkMail, these are the only state isAllFieldValid reads.
		 * Password, confirmation and consent checks change icons and toasts only.
		 */
		private boolean checkFio = false;  // флаг правильности заполнения поля ФИО ( да или нет )
		private boolean checkLogin = false;
		private boolean checkMail = false;

		/**
		 * Filled from the <message> element by parseReg and shown when registration fails; it
		 * keeps the last value it was given.
		 */
		private String errorMessage;

	/**
	 * Cancel closes this dialog first and then hands control to activity.auth.authDialog().
	 */
	View.OnClickListener cancelClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dismiss();
			activity.auth.authDialog();
		}
	};


	// переменные не позволяющие делать запросы на сервер по проверке логина и почты
	// пока идет проверка на сервер
	private String tempLogin;
	/**
	 * tempLogin and tempMail hold the last values the server answered for. The same value is not
	 * sent again, so refocusing an unchanged field makes no request.
	 */
	private String tempMail;

	View.OnClickListener registryClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			Log.d("ASYNC" , "Начали проверку всех полей");
			// A click while a register request is still pending is ignored.
			if(!repeatFix){
				checkAllFields();
			}
		}
	};

	CompoundButton.OnCheckedChangeListener acceptListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
			Log.v(TAG, "Checked!");
			checkAccept();
		}
	};

	// обработчик изменения фокуса для полей ввода
	View.OnFocusChangeListener editTextOnFocusChangeListener = new View.OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {

			Log.v("REG" , "onFocusChange");

			// ЛОСТ ФОКУС!
			if (!hasFocus) {
				// Password fields are excluded here so their text never reaches the log.
				if (v.getId() != R.id.reg_pass && v.getId() != R.id.reg_pass2)
					Log.d("REG", ((EditText) v).getText().toString());
				if (v.getId() == R.id.reg_fio) {
					checkFio(((EditText) v).getText().toString());
				} else if (v.getId() == R.id.reg_login) {
					checkLogin(((EditText) v).getText().toString());
				} else if (v.getId() == R.id.reg_mail) {
					checkMail( ((EditText) v).getText().toString());
				} else if (v.getId() == R.id.reg_pass) {
					checkPassword( ((EditText) v).getText().toString());	//	если фокус ушел то провалидируем пароль
				} else if (v.getId() == R.id.reg_pass2) {
					checkConfirmationPassword(((EditText) v).getText().toString());
				}
			}
		}
	};


	/**
	 * Returns false, so touches on the two text buttons still reach their normal click and focus
	 * handling.
	 */
	View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}
	};



	View.OnFocusChangeListener focus = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {

			// A focused register button always uses the active image; unfocused, getRegButtonImage
			// picks the image from field validity.
			if (hasFocus && view != null){
				if (view.getId() == R.id.registry)
					view.setBackgroundResource(getRegButtonImage(true));
				if (view.getId() == R.id.cancel)
					view.setBackgroundResource(R.drawable.registr_active);
			}else{

				if (view.getId() == R.id.registry)
					 view.setBackgroundResource(getRegButtonImage(false));
				if (view.getId() == R.id.cancel)
					view.setBackgroundResource(R.drawable.registr_inactive);
			}
		}
	};



	@Override
	public void onClick(View v) {

	}

	/**
	 * Set just before the register request runs and cleared in both branches of its callback, so
	 * it stays true until the server answers.
	 */
	boolean repeatFix = false;  // запрет повторной отправки запроса регистрации, пока не пришел ответ

	private void checkAllFields() {
		register();
	}


	void register(){

		// Only the fio, login and mail flags are tested. If any is false the click does nothing,
		// with no message.
		if((isAllFieldValid())){


			Log.d("ASYNC" , "Все флаги - true");
				 HttpAsyncClient hac = new HttpAsyncClient(activity, null);
				hac.callBack = new HttpCallback() {


					@Override
					public void callBack(String result, boolean gettedFromCache) {
						boolean registered = false;
						try {
							// Any parse exception leaves registered false, so the failure branch
							// shows whatever errorMessage last held.
							registered = parseReg(result);
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						if (registered) {

							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setMessage(activity.getString(R.string.registred))
									.setCancelable(false)
									.setPositiveButton("OK",new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											activity.auth.authDialog();
											RegistrationDialog.this.dismiss();

										}
									});
							AlertDialog alert = builder.create();
							alert.show();
							// Clearing the guard allows another register click, although the
							// success path's OK also dismisses this dialog.
							repeatFix = false;

						}else{
							AlertDialog.Builder builder = new AlertDialog.Builder(activity);
							builder.setMessage(errorMessage)
									.setCancelable(false)
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {

										}
									});
							AlertDialog alert = builder.create();
							alert.show();

							repeatFix = false;

						}
					}

					@Override
					public void Prepare() {

					}

				};
				String email = mHolder.email.getText().toString();
				String login = mHolder.login.getText().toString();
				String password = mHolder.pass.getText().toString();
				String password2 = mHolder.confirmPass.getText().toString();
				String fio = mHolder.fio.getText().toString();
				// The guard is raised before execute so a second click cannot start a parallel
				// request.
				repeatFix = true;
				// Every user-typed value is URL-encoded, while device name and OS version are
				// appended as they are.
				hac.execute(VideoPlayerActivity.getServer() + "appsrvr/v1/?get=register&lang=xml&email=" + encodeParam(email)
						+ "&password=" + encodeParam(password) + "&password2=" + encodeParam(password2)
						+ "&login=" + encodeParam(login) + "&fio=" + encodeParam(fio)
						+ "&os=android&device=" + getDeviceName() + "&osVersion=" + getOSVersion());


		}
	}

	/**
	 * UTF-8 is a charset every Java platform must support, so the catch should never run. Example:
	 * "a b&c" encodes to "a+b%26c".
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the consumer friendly device name
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker: with manufacturer "Acme", model "X1" becomes "Acme X1",
		// while model "Acme X1" is left as is.
		if (!model.startsWith(manufacturer)) {
			model = manufacturer + " " + model;
		}
		return model;
	}

	public String getOSVersion(){
		return Build.VERSION.RELEASE;
	}

	protected void updateRegButtonColor () {
		mHolder.registry.setBackgroundResource(getRegButtonImage(false));
	}

	/**
	 * Worked cases: focused gives enter_button_active; unfocused with all three flags true gives
	 * enter_button_in; unfocused with any flag false gives enter_button_active.
	 */
	private int getRegButtonImage (boolean focus) {
		int result = R.drawable.enter_button_active;
		// если все поля валидны - использовать норм изображение кпопки
		if (isAllFieldValid() && !focus)
			result = R.drawable.enter_button_in;
		return result;
	}

	// внутренее состояние валидности всех полей
	private boolean isAllFieldValid() {
		return checkFio && checkLogin && checkMail;
	}


		  private void showToast(String msg){
			  Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
			  // OR-ing CENTER with itself is still CENTER, so the toast is shown in the middle of
			  // the screen with no offset.
			  toast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
			  toast.show();
		  }


	/**
	 * Returns the text of the last <status> element, or "" if there is none. For
	 * "<r><status>ok</status></r>" the result is "ok". Parser errors are printed and also give the
	 * partial result, so callers treat an empty string as "no answer".
	 */
	private String parseCheckStatus(String xml) throws XmlPullParserException, IOException {
		String status = "";
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			String _tag = "";
			String buf = "";

			xpp.setInput(new StringReader(xml));

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// Clearing on each start tag keeps text from earlier elements out of the
						// status value.
						buf = "";
						break;
					case XmlPullParser.END_TAG:
						_tag = xpp.getName();
						if (_tag.equals("status")) {
							status = buf;
						}
						break;
					case XmlPullParser.TEXT:
						buf = xpp.getText();
						break;
				}
				try {
					eventType = xpp.next();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		}
		return status;

	}


	/**
	 * Starts optimistic: the result is true unless an <error> element appears anywhere in the
	 * reply. Text is collected since the last start tag, and the text of <message> is copied to
	 * errorMessage for the failure dialog. Parser exceptions propagate to the caller.
	 */
	private boolean parseReg(String xml) throws XmlPullParserException, IOException {
		boolean r = true;

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		String tag = "";
		String _tag = "";
		String buf = "";

		xpp.setInput(new StringReader(xml));

		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					buf = "";
					tag = xpp.getName();
					// A single <error> start tag is enough to mark the registration as failed.
					if (tag.equals("error")) {
						r = false;
					}
					break;
				case XmlPullParser.END_TAG:
					_tag = xpp.getName();
					if (_tag.equals("registered")) {
						if (buf == "1") {
							r = true;
						}
					}
					if (_tag.equals("message")) {
						errorMessage = buf;
					}

					break;
				case XmlPullParser.TEXT:
					// Appends instead of replacing, because one element's text can arrive in
					// several TEXT events.
					buf += xpp.getText();
					break;
			}
			eventType = xpp.next();
		}
		return r;
	}





	protected void checkFio(String fio) {
		Log.d("ASYNC" , "*****call checkFio fio: " + fio);
		// An empty name counts as valid: the icon is hidden and the flag is set to true.
		if (fio.equals("")) {
			mHolder.fioCheck.setVisibility(View.INVISIBLE);
			mHolder.fioCheck.setImageResource(R.drawable.reg_ok);
			checkFio = true;
			updateRegButtonColor();
		}else{
			// Accepts only Latin and Cyrillic letters and spaces, e.g. "Ivan Petrov" passes while
			// "Ivan2" fails.
			Pattern pattern = Pattern.compile("[А-Яа-яa-zA-Z ]{1,}");
			Matcher matcher = pattern.matcher(fio);
			if (matcher.matches()) {
				mHolder.fioCheck.setVisibility(View.INVISIBLE);
				mHolder.fioCheck.setImageResource(R.drawable.reg_ok);
				checkFio = true;
				updateRegButtonColor();

			}else{
				mHolder.fioCheck.setVisibility(View.VISIBLE);
				mHolder.fioCheck.setImageResource(R.drawable.reg_er);
				checkFio = false;
				Log.d("ASYNC" ,"=== выставлен checkFio: "+checkFio);
				updateRegButtonColor();
				showToast (activity.getResources().getString(R.string.reg_allow_login));
			}
		}
	}

	protected void checkLogin(final String login) {
		Log.v("REG", "checkLogin " + login);
		// Login is required: empty input fails at once, without a server call.
		if (login.equals("")) {
			mHolder.loginCheck.setVisibility(View.VISIBLE);
			mHolder.loginCheck.setImageResource(R.drawable.reg_er);
			checkLogin = false;
			updateRegButtonColor();
			showToast(activity.getResources().getString(R.string.reg_must_fill));
		}else{
			// Latin letters and digits only; "user_1" fails here and never reaches the server.
			Pattern pattern = Pattern.compile("[a-zA-Z0-9]{1,}");
			Matcher matcher = pattern.matcher(login);
			if (matcher.matches()) {
				HttpAsyncClient hac = new HttpAsyncClient(activity, null);
				hac.showProgressDialog = false;
				hac.callBack = new HttpCallback() {

					@Override
					public void callBack(String result, boolean gettedFromCache) {
						String status = null;
						try {
							Log.v("REG", "result=" + result);
							status = parseCheckStatus(result);
							Log.v("REG", "status=" + status);
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if (status != null && status.length() > 0) {
							if (status.equals("ok")) {
								mHolder.loginCheck.setVisibility(View.VISIBLE);
								mHolder.loginCheck.setImageResource(R.drawable.reg_ok);
								checkLogin = true;
								updateRegButtonColor();
							} else {
								mHolder.loginCheck.setVisibility(View.VISIBLE);
								mHolder.loginCheck.setImageResource(R.drawable.reg_er);
								checkLogin = false;
								updateRegButtonColor();
								showToast(activity.getResources().getString(R.string.reg_login_exists));
							}
							// Remembered only when the server sent a status. After an empty or
							// broken reply the same login is asked again on the next focus loss.
							tempLogin = login;
						}
						Log.d("ASYNC" , "LOGIN - получены данные от сервера: "+checkLogin);
						// The pending-login flag is cleared even when the reply had no status,
						// unlike the e-mail check.
						if(mAsyncPause != null){
							mAsyncPause.flagLogin = false;
							Log.d("ASYNC" , "LOGIN - выставлен флаг mAsyncPause.flagLogin: "+mAsyncPause.flagLogin);
						}

					}

					@Override
					public void Prepare() {

					}
				};
				Log.v("REG", "BP1");
				// Skips the request when the server has already judged this exact login; the icon
				// is hidden while a new answer is pending.
				if (tempLogin == null || !tempLogin.equals(login)) {
					mHolder.loginCheck.setVisibility(View.INVISIBLE);

					if(mAsyncPause != null){
						mAsyncPause.flagLogin = true;
					}

					hac.execute(VideoPlayerActivity.getServer() + "appsrvr/v1/?get=checkNewLogin&lang=xml&login=" + encodeParam(login));
				}
			}else{
				mHolder.loginCheck.setVisibility(View.VISIBLE);
				mHolder.loginCheck.setImageResource(R.drawable.reg_er);
				checkLogin = false;
				updateRegButtonColor();
				showToast(activity.getResources().getString(R.string.reg_allow_login2));
			}
		}
	}


	protected void checkMail(final String mail) {

		if (mail.equals("")) {
			mHolder.emailCheck.setVisibility(View.VISIBLE);
			mHolder.emailCheck.setImageResource(R.drawable.reg_er);
			checkMail = false;
			updateRegButtonColor();
			showToast(activity.getResources().getString(R.string.reg_need_email));
		}else{
			Pattern pattern = Pattern.compile("[a-zA-Z\\d\\-\\_\\.]+@([a-zA-Z\\d\\-\\_]+\\.){1,2}([a-zA-Z]){2,4}");
			Matcher matcher = pattern.matcher(mail);
			if (matcher.matches()) {
				HttpAsyncClient hac = new HttpAsyncClient(activity, null);
				hac.showProgressDialog = false;
				hac.callBack = new HttpCallback() {

					@Override
					public void callBack(String result, boolean gettedFromCache) {
						String status = null;
						try {
							status = parseCheckStatus(result);
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Both the flag reset and tempMail are skipped when the reply had no
						// status, so flagMail stays raised in that case.
						if (status != null && status.length() > 0) {
							mHolder.emailCheck.setVisibility(View.VISIBLE);
							if (status.equals("ok")) {
								mHolder.emailCheck.setImageResource(R.drawable.reg_ok);
								checkMail = true;
								updateRegButtonColor();
							} else {
								mHolder.emailCheck.setImageResource(R.drawable.reg_er);
								checkMail = false;
								updateRegButtonColor();
								showToast(activity.getResources().getString(R.string.reg_email_exists));
							}

							Log.d("ASYNC" ,"MAIL - получены данные от сервера: "+checkMail);

							if(mAsyncPause != null){

								mAsyncPause.flagMail = false;
								Log.d("ASYNC" ,"MAIL - выставлен флаг mAsyncPause.flagMail: "+mAsyncPause.flagMail);

							}
							tempMail = mail;
						}
					}

					@Override
					public void Prepare() {

					}
				};
				if (tempMail == null || !tempMail.equals(mail)) {
					mHolder.emailCheck.setVisibility(View.INVISIBLE);

					if(mAsyncPause != null){
						mAsyncPause.flagMail = true;
					}
					hac.execute(VideoPlayerActivity.getServer() + "appsrvr/v1/?get=checkNewEmail&lang=xml&email=" + encodeParam(mail));
				}
			}else{
				mHolder.emailCheck.setVisibility(View.VISIBLE);
				mHolder.emailCheck.setImageResource(R.drawable.reg_er);
				checkMail = false;
				updateRegButtonColor();
				showToast(activity.getResources().getString(R.string.reg_email_badformat));
			}
		}
	}

	/**
	 * Only compares against the current text of the password field; the icon shows the result but
	 * no flag is changed.
	 */
	protected void checkConfirmationPassword(String pass2) {
		mHolder.confirmPassCheck.setVisibility(View.VISIBLE);
		if (mHolder.pass.getText().toString().equals(pass2)) {
			mHolder.confirmPassCheck.setImageResource(R.drawable.reg_ok);
			updateRegButtonColor();
		}else{
			mHolder.confirmPassCheck.setImageResource(R.drawable.reg_er);
			updateRegButtonColor();
			showToast(activity.getResources().getString(R.string.reg_diffpasses));
		}
	}

	protected void checkPassword(String pass) {
		mHolder.passCheck.setVisibility(View.VISIBLE);
		if (pass.equals("")) {
			mHolder.passCheck.setImageResource(R.drawable.reg_er);
			updateRegButtonColor();
			showToast(activity.getResources().getString(R.string.reg_need_pass));
		}else{
			// Length is tested before the pattern, so the pattern's {5,} lower bound never decides
			// anything. Example: "abc12!" has six characters and fails only because of the "!".
			if (pass.length() < 6) {
				mHolder.passCheck.setImageResource(R.drawable.reg_er);
				updateRegButtonColor();
				showToast(activity.getResources().getString(R.string.reg_pass_length));
			}else{
				Pattern pattern = Pattern.compile("[a-zA-Z0-9]{5,}");
				Matcher matcher = pattern.matcher(pass);
				if (matcher.matches()) {
					mHolder.passCheck.setImageResource(R.drawable.reg_ok);
					updateRegButtonColor();
				}else{
					mHolder.passCheck.setImageResource(R.drawable.reg_er);
					updateRegButtonColor();
					showToast(activity.getResources().getString(R.string.reg_allow_pass));
				}
			}
		}
		Log.d("CHECK" , "-"+mHolder.confirmPass.getText()+"-");

		// Re-checks an already filled confirmation so its icon follows changes to the first
		// password.
		if(!mHolder.confirmPass.getText().toString().equals("")){
			checkConfirmationPassword(mHolder.confirmPass.getText().toString());
		}
	}

	View.OnTouchListener acceptTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Flips the box on the press itself and consumes that event; setChecked then fires
			// acceptListener.
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
			{
				mHolder.accept.setChecked(!mHolder.accept.isChecked());
				return true;
			}
			return false;
		}
	};
	protected void checkAccept() {

		// An unchecked box only shows a toast, and registration is not blocked by it.
		if (!mHolder.accept.isChecked()) {
			showToast(activity.getResources().getString(R.string.reg_need_confirm));
		}
		updateRegButtonColor();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.v(TAG, "OnKeyDown");
		boolean r = false;
		// Back acts like Cancel: it dismisses and returns to the auth dialog, and returns true so
		// the event goes no further.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismiss();
			activity.auth.authDialog();
			r = true;
		} else {
			r = super.onKeyDown(keyCode, event);
		}
		return r;
	}
}
