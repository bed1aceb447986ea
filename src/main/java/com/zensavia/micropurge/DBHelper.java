/*
 * SQLite helper for a single table of locations holding latitude, longitude, optional altitude and
 * a tag, kept alongside an in-memory list. onCreate builds the table. The caller must assign the
 * public thedb handle before calling loadLocations or addLocation. loadLocations replaces the list
 * with every row, and addLocation appends a record both to the list and to the table.
 */
package com.zensavia.micropurge;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.LinkedList;

public class DBHelper extends SQLiteOpenHelper {
	public static final String TAG = "DBHelper";
	
	public static final String DBNAME = "manta.db";
	public static final int DBVER = 1;
	public static final String LOCNAME = "locations";
	//and column names
	public static final String C_ID = BaseColumns._ID;
	public static final String C_LAT = "lat";
	public static final String C_LON = "long";
	public static final String C_ALT = "alt";
	public static final String C_TAG = "tag";
	
	/**
	 * Not opened by this class; must be set before rows are read or written.
	 */
	public SQLiteDatabase thedb;
	
	/**
	 * The column order here gives the cursor indices 0 to 4 read in loadLocations.
	 */
	private final String all_cols[] = new String [] {C_ID, C_LAT, C_LON, C_ALT, C_TAG};
	
	public static class LocRecord {
		public int id;
		public double lat;
		public double lon;
		public double alt;
		public String tag;
	}
	
	/**
	 * In-memory copy of the table, rebuilt by loadLocations and appended to by addLocation.
	 */
	public LinkedList<LocRecord> locations = new LinkedList<DBHelper.LocRecord>();

	public DBHelper(Context context) {
		super(context, DBNAME, null, DBVER);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		// Altitude is the only nullable column, and row ids are assigned by autoincrement.
		database.execSQL("create table " + LOCNAME + " (" + 
		C_ID + " integer primary key autoincrement, " +
		C_LAT + " real not null, " +
		C_LON + " real not null, " +
		C_ALT + " real, " +
		C_TAG + " text not null)");

	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Log.w(TAG, "TODO: should upgrade database from ver " + oldVersion
				+ " to ver " + newVersion);
	}
	
	public void loadLocations() {
		locations.clear();
		// Reads all rows with no filter or ordering; the cursor is closed once every row is
		// copied.
		Cursor c = thedb.query(LOCNAME, all_cols, null, null, null, null, null, null);
		while (c.moveToNext()) {
			LocRecord r = new LocRecord();
			r.id = c.getInt(0);
			r.lat = c.getDouble(1);
			r.lon = c.getDouble(2);
			r.alt = c.getDouble(3);
			r.tag = c.getString(4);
			Log.d(TAG, "LocRecord: " + r.id + " lat=" + r.lat + " lon=" + r.lon + " alt=" + r.alt + " tag=" + r.tag);
			locations.add(r);
		}
		c.close();
	}
	
	public void addLocation(LocRecord r) {
		Log.d(TAG, "addLocation called!");
		// The id is not written, so the database assigns the new row's id.
		ContentValues cc = new ContentValues();
		cc.put(C_LAT, r.lat);
		cc.put(C_LON, r.lon);
		cc.put(C_ALT, r.alt);
		cc.put(C_TAG, r.tag);
		locations.add(r);
		thedb.insert(LOCNAME, null, cc);
		Log.d(TAG, "inserting LocRecord: " + r.lat + ", " + r.lon);
	}
	
	public LocRecord findLocation(LocRecord r) {
		return null;
	}

}
