/*
 * Settings screen built from main_settings that loads the country list for the user's language and
 * keeps related preferences in sync. On create it refreshes the local database, then fetches
 * countries from the server; a fresh response replaces the stored countries and fills the
 * multi-select "myKey7" preference, whose click opens a password dialog. Picking a new language
 * repeats the same fetch with the chosen value and then closes the screen. Other preferences wipe
 * the app's data directory and end the process, or start a background database update, and back
 * navigation returns to VideoPlayerActivity.
 */
package tv.evdara.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import tv.evdara.db.TvDataSource;
import tv.evdara.db.UpdateDBTask;
import tv.evdara.tv.Country;
import tv.evdara.tv.TVParser;
import tv.evdara.utils.HttpAsyncClient;
import tv.evdara.utils.HttpCallback;

public class MainPreferenceActivity extends PreferenceActivity {
    public final static String TAG = "VLC/PreferencesActivity";
	public static final String LAST_MEDIA = "LastMedia";
	public static final String LAST_TIME = "LastTime";
	public static final String NAME = "VlcSharedPreferences";

    /**
     * Holds this activity; it is assigned before the first fetch starts and serves as the context
     * for dialogs and strings inside the callbacks.
     */
    Activity activity;

	/**
	 * Registered in onCreate; its body is empty, so preference changes take no action here.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
	    @Override
	    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
	    	
	    }
	};

	private TvDataSource tvds;
	/**
	 * Shared by the initial fetch and the fetch run after a language change.
	 */
	private TVParser tvParser = new TVParser(); 
    
    /**
     * The password dialog most recently opened from the country preference; each click replaces
     * it.
     */
    EnterPassDialog dialog;
    ListPreferenceMultiSelect multiSelectPref; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.main_settings);
        
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefListener);
		
        tvds = TvDataSource.getDB(this);
        // The database update runs before the country request is sent.
        tvds.updateDB2();
        
		// permitAll lifts every StrictMode check on the main thread, so disk or network access
		// there is not flagged.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		HttpAsyncClient sad = new HttpAsyncClient(this, "Обновляется список передач...");
		sad.callBack = new HttpCallback() {
			@Override
			public void Prepare() {
			}
			@Override
			public void callBack(String result, boolean gettedFromCache) {
				// Cached responses are ignored; the country table and preference are rebuilt only
				// from a fresh server response.
				if(!gettedFromCache) {
					Log.v("Country", "Res:"+result);
					try {
						ArrayList<Country> countries = tvParser.parseCountries(result);
						
						List<String> list = new ArrayList<String>();
						List<String> list2 = new ArrayList<String>();
						
				    	Log.v("TVDS", "deleteAllCountries");
						// Clearing first leaves the table holding only this response's countries;
						// if parseCountries throws, this line never runs and the old rows stay.
						tvds.deleteAllCountries();
						// list gets names (shown entries) and list2 gets ids (stored values) in
						// the same order, so entry i and value i always describe the same country.
						for( int i=0; i<countries.size(); i++) {
					    	list.add(countries.get(i).name);
					    	list2.add(countries.get(i).id);
							tvds.addCountry(countries.get(i));
						}
						tvds.debug();
						
						final String [] cs = list.toArray(new String[list.size()]);
						final String [] cs2 = list2.toArray(new String[list.size()]);
						
						Log.v("Country", "Cs[]="+cs);
						Log.v("Country", "Cs[]="+cs.toString());
						for( int i=0; i<list.size(); i++ ) {
							Log.v("Country", "====" + list.get(i));	
						}

						for( int i=0; i<cs.length; i++ ) {
							Log.v("Country", "--->" + cs[i]);	
						}
						
						final ListPreferenceMultiSelect prefCat = (ListPreferenceMultiSelect)findPreference("myKey7");
						
						Log.v("PREF", "==="+prefCat);
						
						// Returning true marks the click as handled, so the preference's own list
						// dialog is not opened and the password dialog is shown instead.
						prefCat.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
								@Override
								public boolean onPreferenceClick(Preference preference) {
							    	Log.v("PREF", "Click");
									dialog = new EnterPassDialog(activity);
									dialog.setContentView(R.layout.changepass_dialog);
									dialog.setCanceledOnTouchOutside(false);
									dialog.show();
									
									// Hands the country preference to the dialog so it can act on
									// it.
									dialog.pref = prefCat;
									
									// Makes the soft keyboard show when the dialog window gets
									// focus.
									dialog.getWindow().setSoftInputMode(
											  WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
									
									return true;
								}
							}
						);

						prefCat.setTitle(activity.getString(R.string.prefs_country));
						// cs and cs2 come from lists of equal length, keeping the entries and
						// values arrays aligned.
						prefCat.setEntries(cs);

						// set the values
						prefCat.setEntryValues(cs2);


					} catch (XmlPullParserException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
 	      activity = this;
 	      // Falls back to "ru" when no language is stored; Java's older code "iw" for Hebrew is
 	      // sent as "he".
 	      String lang = PreferenceManager.getDefaultSharedPreferences(activity).getString("language", "ru");
 	      if(lang.equalsIgnoreCase("iw")) lang = "he";
 	      // For a stored language of "iw", the url ends with
 	      // "?get=countries&lang=xml&language=he".
 	      String url = VideoPlayerActivity.getServer()+"appsrvr/v1/"+"?get=countries&lang=xml&language="+lang;
 	      Log.d(TAG, "countries"+" url = "+url);
 	      sad.execute(url);
        
        Preference	button = findPreference("button");
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Data is wiped before killProcess on the app's own pid, which ends the
                    // process.
                    clearApplicationData();
                    android.os.Process.killProcess(android.os.Process.myPid()); //Obtain the process id of the app and issue a kill to itself.
                	System.exit(0);

                    return true;
                }
            }
        );
        
        Preference	getNewDB = findPreference("getNewDB");
        getNewDB.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                	// UpdateDBTask runs on its own thread so the click returns at once without
                	// waiting for the update.
                	Thread updateThread = new Thread(new UpdateDBTask(getApplicationContext(), true));
            		updateThread.start();
                    Log.d(TAG, "DOSMTH");
                    return true;
                }
            }
        );
        
        final ListPreference prefCat = (ListPreference)findPreference("language");
        
     	prefCat.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
			    	Log.v("PREF", "LanguageClick");
					return true;
				}
			}
		);

     	
     	// newValue is used instead of the stored preference because this listener runs before the
     	// new value is saved; returning true lets it be saved.
     	prefCat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
               Log.d(TAG, "language onPreferenceChange; newValue = " + newValue);
               
       			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
       			StrictMode.setThreadPolicy(policy);
       			HttpAsyncClient sad = new HttpAsyncClient(activity, "Обновляется список передач...");
       			sad.callBack = new HttpCallback() {
       				@Override
       				public void Prepare() {
       				}
       				@Override
       				public void callBack(String result, boolean gettedFromCache) {
       					if(!gettedFromCache) {
       						Log.v("Country", "Res:"+result);
       						try {
       							ArrayList<Country> countries = tvParser.parseCountries(result);
       							
       							List<String> list = new ArrayList<String>();
       							List<String> list2 = new ArrayList<String>();
       							
       					    	Log.v("TVDS", "deleteAllCountries");
       							tvds.deleteAllCountries();
       							for( int i=0; i<countries.size(); i++) {
       						    	list.add(countries.get(i).name);
       						    	list2.add(countries.get(i).id);
       								tvds.addCountry(countries.get(i));
       							}
       							tvds.debug();
       							
       							final String [] cs = list.toArray(new String[list.size()]);
       							final String [] cs2 = list2.toArray(new String[list.size()]);
       							
       							Log.v("Country", "Cs[]="+cs);
       							Log.v("Country", "Cs[]="+cs.toString());
       							for( int i=0; i<list.size(); i++ ) {
       								Log.v("Country", "====" + list.get(i));	
       							}

       							for( int i=0; i<cs.length; i++ ) {
       								Log.v("Country", "--->" + cs[i]);	
       							}
       							
       							final ListPreferenceMultiSelect prefCat = (ListPreferenceMultiSelect)findPreference("myKey7");
       							
       							Log.v("PREF", "==="+prefCat);
       							
       							prefCat.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
       									@Override
       									public boolean onPreferenceClick(Preference preference) {
       								    	Log.v("PREF", "Click");
       										dialog = new EnterPassDialog(activity);
       										dialog.setContentView(R.layout.changepass_dialog);
       										dialog.setCanceledOnTouchOutside(false);
       										dialog.show();
       										
       										dialog.pref = prefCat;
       										
       										dialog.getWindow().setSoftInputMode(
       												  WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
       										
       										return true;
       									}
       								}
       							);

       							prefCat.setTitle(activity.getString(R.string.prefs_country));
       							prefCat.setEntries(cs);

       							// set the values
       							prefCat.setEntryValues(cs2);


       						} catch (XmlPullParserException e) {
       							e.printStackTrace();
       						} catch (IOException e) {
       							e.printStackTrace();
       						}
       					}
       					
          				// finish runs whether or not the result came from cache, closing the
          				// settings once the request completes.
          				finish();
       				}
       			};
        	      
        	      // newValue is the selected entry value of the language list.
        	      String lang = String.valueOf(newValue);
        	      if(lang.equalsIgnoreCase("iw")) lang = "he";
        	      String url = VideoPlayerActivity.getServer()+"appsrvr/v1/"+"?get=countries&lang=xml&language="+lang;
        	      Log.d(TAG, "countries"+" url = "+url);
        	      sad.execute(url);
              
            	  
              return true;
            }
        });
		
	}
	
  	/**
  	 * The parent of the cache directory is the app's data directory; each child except "lib" is
  	 * removed recursively through deleteDir.
  	 */
  	public void clearApplicationData() {
  	    File cache = getCacheDir();
  	   
  	    File appDir = new File(cache.getParent());
  	    Log.v("DEL", "appDir="+appDir.getAbsolutePath());
  	   
  	    if(appDir.exists()){
  	        String[] children = appDir.list();
  	        for(String s : children){
  	            if(!s.equals("lib")){
  	                deleteDir(new File(appDir, s));
  	                Log.i("DEL", "**************** File /data/data/APP_PACKAGE/" + s +" DELETED *******************");
  	            }
  	        }
  	    } 
  	}
  	/**
  	 * Deletes depth-first: children go before their directory, and the first child that fails to
  	 * delete stops the walk and returns false, leaving the remaining entries in place.
  	 */
  	public static boolean deleteDir(File dir) {

        if (dir!= null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // For a plain file this is the only step; for a directory it succeeds only once all its
        // children were removed.
        return dir.delete();
    }
  	
    @Override
    protected void onResume() {
        Log.i("VLA", "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

	/**
	 * Back opens VideoPlayerActivity and finishes this screen instead of simply returning to
	 * whatever came before.
	 */
	public void onBackPressed() {
        Intent intent = new Intent(this, VideoPlayerActivity.class);
        startActivity(intent);
        finish();

	}

}
