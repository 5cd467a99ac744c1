/*
 * Handles a push broadcast by logging every extra key and value, then sending a plain newMail
 * broadcast that any registered receiver can act on, and reporting RESULT_OK.
 */
package tv.evdara.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		Log.v("PLAY","onReceive");
		// The forwarded intent carries none of the incoming extras; receivers learn only that a
		// push arrived.
		Intent newMailIntent = new Intent("newMail");
		// A push without extras logs an empty bundle.
		Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
		 Log.v("PLAY", "Extras="+extras);
		 Log.v("PLAY", "Intent="+intent);
		 		 Log.v("PLAY","onReceive");
		 Set<String> ks = extras.keySet();
		 Iterator<String> iterator = ks.iterator();
		 Log.v("PLAY","Dumping Intent start");

		 while (iterator.hasNext()) {
		 String key = iterator.next();
		 Log.e("PLAY", "[" + key + "=" + extras.get(key) + "]");
		 }

		context.sendBroadcast(newMailIntent);

		setResultCode(Activity.RESULT_OK);
	}
}
