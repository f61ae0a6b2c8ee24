/*
 * Opens the lb.db SQLite database at version 1 through SQLiteOpenHelper. onCreate builds only the
 * requests table, with id, key, response and expire columns. onUpgrade drops the requests and
 * basket_items tables and rebuilds from onCreate, so stored rows are lost on any version change.
 */
package com.talrozo.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DbHelper extends SQLiteOpenHelper {
	static final String TAG = DbHelper.class.getSimpleName();
	private static final boolean DEBUG = false;
	
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "lb.db";

	public static final String T_REQUESTS = "requests";
	public static final String T_BASKET_ITEMS = "basket_items";
	public static final String T_ADDRESSES = "addresses";
	
	public static final String F_ID = BaseColumns._ID;
	public static final String F_TITLE = "title";
	public static final String F_KEY = "key";
	public static final String F_RESPONSE = "response";
	public static final String F_EXPIRE = "expire";

	public DbHelper(Context context) {
		this(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Expands to CREATE TABLE requests (_id INTEGER PRIMARY KEY, key TEXT, response TEXT,
		// expire INT);.
		String sqlCreateRequests = String.format( "CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT, %s TEXT, %s INT);", T_REQUESTS, F_ID, F_KEY, F_RESPONSE, F_EXPIRE );
		db.execSQL(sqlCreateRequests);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// IF EXISTS lets the drop succeed when a table was never created, as basket_items is not
		// by onCreate.
		String sqlDropRequests = "DROP TABLE IF EXISTS " + T_REQUESTS; 
		String sqlDropBasketItems = "DROP TABLE IF EXISTS " + T_BASKET_ITEMS;

		db.execSQL( sqlDropRequests ); 
		db.execSQL( sqlDropBasketItems ); 
		onCreate(db);
	}
}
