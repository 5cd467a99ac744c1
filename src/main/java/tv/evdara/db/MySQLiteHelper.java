/*
 * SQLiteOpenHelper for the "tv.db" file (schema version 3), the same file refreshPackFile
 * overwrites with a downloaded copy. onCreate builds the channels, tvgroups, epg and
 * channelsingroups tables and their indexes, and onUpgrade drops all four and rebuilds them, so
 * any version increase discards every stored row rather than migrating it.
 */
package tv.evdara.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper {

	   /**
	    * Public names that callers use for tables and columns; the SQL strings below spell out
	    * their columns literally instead of using these constants.
	    */
	   public static final String TABLE_CHANNELS = "channels";
	   public static final String COLUMN_ID = "_id";
	   public static final String COLUMN_CHANNEL_ID = "chid";
	   public static final String COLUMN_NUMBER = "nomer";
	   public static final String COLUMN_URL = "url";
	   public static final String COLUMN_ICON = "icon";
	   public static final String COLUMN_NAME = "name";
	   public static final String COLUMN_CATCHUP = "catchup";
	   public static final String COLUMN_GROUP = "chgroup";
	   
	   /**
	    * Private, like TABLE_CHGROUPS, because only onUpgrade needs it, to drop the table by name.
	    */
	   private static final String TABLE_GROUPS = "tvgroups";
	   
	   public static final String COLUMN_START = "start";
	   public static final String COLUMN_END = "end";
	   
	   public static final String TABLE_EPG = "epg";
	   
	   private static final String TABLE_CHGROUPS = "channelsingroups";
	   
	   
	

	  private static final String DATABASE_NAME = "tv.db";
	  /**
	   * Raising this number runs onUpgrade on existing installs, which wipes channels, groups and
	   * EPG.
	   */
	  private static final int DATABASE_VERSION = 3;

	  // Database creation sql statement
	  private static final String DATABASE_CREATE_CHANNELS = "CREATE TABLE channels (" +
			   "  "+COLUMN_ID+" integer NOT NULL primary key autoincrement,"+
	
			"server_id integer NOT NULL,"+
			"nomer integer NOT NULL,"+
		    "codEPG varchar(235) NOT NULL,"+
		    "catchupcode varchar(32) NOT NULL,"+
		    "catchuptime varchar(3) NOT NULL DEFAULT '168',"+
		    "epgSource varchar(256) NOT NULL,"+
		    "name varchar(64) NOT NULL,"+
		    "info varchar(256) NOT NULL,"+
		    "enable integer NOT NULL DEFAULT '0',"+
		    "website varchar(256) NOT NULL,"+
		    "lang varchar(11) NOT NULL,"+
		    "format varchar(256) NOT NULL,"+
		    "icon varchar(256) NOT NULL,"+
		    "source varchar(256) NOT NULL,"+		     
		    "frame varchar(256) NOT NULL,"+		     
		    "interval varchar(11) NOT NULL,"+
		    "codec varchar(11) NOT NULL,"+
		    "audiotr varchar(256) NOT NULL,"+
		    "target varchar(256) NOT NULL,"+
		    "exec varchar(512) NOT NULL,"+
		    "hls varchar(512) NOT NULL,"+
		    "stretching varchar(128) NOT NULL DEFAULT 'none',"+
		    "forTrial integer NOT NULL DEFAULT '1',"+
		    "country integer NOT NULL)";

	 private static final String DATABASE_CREATE_GROUPS = "CREATE TABLE tvgroups (_id integer NOT NULL primary key autoincrement,name varchar(32) NOT NULL)";
	 
	  /**
	   * start and end are stored as integers, and index_epg covers channel, start and end, which
	   * lets lookups by channel and time range use the index.
	   */
	  private static final String DATABASE_CREATE_EPG = "CREATE TABLE epg ("+
			 "_id integer NOT NULL primary key autoincrement,"+
			 "channel integer NOT NULL,"+
			 "start integer NOT NULL ,"+
			 "end integer NOT NULL ,"+
			 "title varchar(64) NOT NULL,"+
			 "description text NOT NULL)";
	  
	  /**
	   * Join table between channels and groups: each row links one channel to one qgroup, so a
	   * channel can sit in several groups.
	   */
	  private static final String DATABASE_CREATE_CHANNELGROUPS = "CREATE TABLE channelsingroups (_id integer NOT NULL primary key autoincrement,channel integer NOT NULL,qgroup integer NOT NULL)";
		  
	  private static final String DATABASE_CREATE_INDEX4 = "PRAGMA auto_vacuum = OFF ";
	  
	  private static final String DATABASE_CREATE_INDEX1 = "CREATE INDEX index_epg ON epg (channel, start, end)";
	  
	  private static final String DATABASE_CREATE_INDEX2 = "CREATE INDEX index_group ON channelsingroups (qgroup)";
	  
	  private static final String DATABASE_CREATE_INDEX0 = "CREATE INDEX index_ch ON channels (server_id)";
	  
	  private static final String DATABASE_CREATE_INDEX5 = "CREATE INDEX indexq_ch ON channelsingroups (qgroup)";
	  
	  private static final String DATABASE_CREATE_INDEX6 = "CREATE INDEX indexn_ch ON channels (nomer)";
	  

	  public MySQLiteHelper(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);
	  }

	  /**
	   * The tables are created before the indexes because each CREATE INDEX refers to a table that
	   * must already exist.
	   */
	  @Override
	  public void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE_CHANNELS);
	    database.execSQL(DATABASE_CREATE_GROUPS);
	    database.execSQL(DATABASE_CREATE_EPG);
	    database.execSQL(DATABASE_CREATE_CHANNELGROUPS);
	    database.execSQL(DATABASE_CREATE_INDEX4);
	    database.execSQL(DATABASE_CREATE_INDEX1);
	    database.execSQL(DATABASE_CREATE_INDEX2);
	    database.execSQL(DATABASE_CREATE_INDEX0);
	    database.execSQL(DATABASE_CREATE_INDEX5);
	    database.execSQL(DATABASE_CREATE_INDEX6);
	    	    
	  }

	  /**
	   * DROP TABLE IF EXISTS lets this run whether or not every table is present; onCreate then
	   * recreates the full schema from scratch.
	   */
	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHANNELS);
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_GROUPS);
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHGROUPS);
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_EPG);
	    onCreate(db);
	  }

}
