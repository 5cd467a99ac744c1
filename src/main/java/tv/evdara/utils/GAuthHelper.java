/*
 * getAccNames asks AccountManager for accounts of type "com.google" and copies their names in the
 * order returned.
 */
package tv.evdara.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

/**
 * Reads the Google accounts known to the device.
 */
public class GAuthHelper {
	private Activity activity;

	public GAuthHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Names of the device's Google accounts; empty when there are none.
	 */
	public String[] getAccNames() {
		Account[] accounts = AccountManager.get(activity).getAccountsByType("com.google");
		// Sized to the account count, so having no accounts gives a zero-length array, never null.
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}
		return names;
	}
}
