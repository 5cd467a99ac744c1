/*
 * SQLiteOpenHelper for a second file, "tv2.db" (schema version 4), separate from the guide data in
 * tv.db. It creates the counter, readwrite and countries tables and seeds readwrite with one row
 * holding readID 0 and writeID 1. onUpgrade drops the three tables and rebuilds them, which also
 * resets that row to its seed values.
 */
package tv.evdara.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper2 extends SQLiteOpenHelper {
	public static final String TABLE_CHANNELS = "channels";
	   public static final String COLUMN_ID = "_id";
	 
	 
	 /*	GROUPS  */
	  public static final String TABLE_GROUPS = "channelgroups";
	 
	   public static final String COLUMN_GROUP = "chgroup";
	   
	 /*	EPG		*/
	 public static final String TABLE_EPG = "epg";
	 
	 public static final String COLUMN_START = "start";
	 public static final String COLUMN_END = "end";
	 
	 /*	CHANNELS */
	 public static final String COLUMN_CHANNEL_ID = "chid";
	   public static final String COLUMN_NUMBER = "number";
	   public static final String COLUMN_URL = "url";
	   public static final String COLUMN_ICON = "icon";
	   public static final String COLUMN_NAME = "name";
	   public static final String COLUMN_CATCHUP = "catchup";
	  
	   public static final String COLUMN_SERVER_ID = "server_id"; 
	  

	  /**
	   * Separate from tv.db, so replacing the guide database file leaves these tables untouched.
	   */
	  private static final String DATABASE_NAME = "tv2.db";
	  private static final int DATABASE_VERSION = 4;

	  //create tables
	  private static final String DATABASE_create_counter = "CREATE TABLE counter("+
			  "_id"+" INTEGER PRIMARY KEY, "+
			  "lastUpdated"+" INTEGER,"+
			  "action"+" INTEGER);";
	  
	  /**
	   * Meant to hold one row; its _id is an INTEGER PRIMARY KEY, so SQLite assigns it from the
	   * rowid when the seed row is inserted.
	   */
	  private static final String DATABASE_create_readwrite = "CREATE TABLE readwrite(_id"+
	" INTEGER PRIMARY KEY, readID"+
	" INTEGER,writeID"+
	" INTEGER)"+";";
	
	private static final String DATABASE_CREATE_COUNTRIES = "CREATE TABLE "+"countries" + "("+COLUMN_ID+" INTEGER PRIMARY KEY, id INTEGER,name varchar(256) NOT NULL);";
	  
	  
	  public MySQLiteHelper2(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  }

	  @Override
	  public void onCreate(SQLiteDatabase database) {
		 Log.v("TvDS", "create");
		 Log.v("TvDS", "2");
	    database.execSQL(DATABASE_create_counter);
	    database.execSQL(DATABASE_create_readwrite);
	    Log.v("TVDS","CREATE TABLE "+"countries" + "("+COLUMN_ID+" INTEGER PRIMARY KEY, id INTEGER,name varchar(256) NOT NULL);");
	    database.execSQL(DATABASE_CREATE_COUNTRIES);
	  	// The seed row is inserted inside onCreate, so every newly created or rebuilt file starts
	  	// with readID 0 and writeID 1.
	  	ContentValues cv = new ContentValues();
	  	cv.put("readID", 0);
	  	cv.put("writeID", 1);
	  	database.insert("readwrite", null, cv);
	  	    
	  }

	  /**
	   * Any change of version drops counter, readwrite and countries and calls onCreate, so the
	   * stored counters and country list are lost and readwrite returns to its seed row.
	   */
	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		  final String TAG = "TVDS";
		  Log.v(TAG,"onUpgrade");
		   db.execSQL("DROP TABLE IF EXISTS counter");
		    db.execSQL("DROP TABLE IF EXISTS readwrite");
		    db.execSQL("DROP TABLE IF EXISTS countries");
		    
		    onCreate(db);
	  }
}
