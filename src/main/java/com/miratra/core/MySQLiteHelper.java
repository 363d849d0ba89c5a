/*
 * Stores saved devices in one SQLite table, gates, with an autoincrement id followed by a unique
 * uid text column and login, password and name columns. Callers open a database through the
 * synchronized getters, pass it to the add, update, remove and getDevices methods, and close it
 * themselves; none of those four methods opens or closes the database.
 */
package com.miratra.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class MySQLiteHelper extends SQLiteOpenHelper{

	/**
	 * Schema version always given to SQLiteOpenHelper; raising it makes the framework call
	 * onUpgrade on existing files, which leaves the table as it is.
	 */
	final static int DB_VERSION=3;

	
	public MySQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		// The version argument is ignored, so every helper uses DB_VERSION whatever the caller
		// passes.
		super(context, name, factory, DB_VERSION);
	}

	/**
	 * These overrides only add synchronized on this helper, so open and close calls from several
	 * threads on one helper run one at a time.
	 */
	@Override
	public synchronized void close() {
		super.close();
	}

	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}

	@Override
	public void onOpen(SQLiteDatabase db) {		
		super.onOpen(db);
	}

	
	@Override
	public void onUpgrade(SQLiteDatabase oldDb, int oldVersion, int newVersion) {
		
	}
	
	/**
	 * Runs only when the database file is new; because uid is UNIQUE, inserting an existing uid
	 * makes execSQL throw.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	
		// Creacion de la tabla

		db.execSQL("CREATE TABLE IF NOT EXISTS " +"gates" + " (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT UNIQUE, log TEXT, pass TEXT, name TEXT)");
	}


	public void removeDevices(devices ggg, SQLiteDatabase db){
		try {
		// Any exception from the delete is swallowed, so removing an unknown uid or failing
		// silently looks the same to the caller.
		db.execSQL("DELETE FROM gates where uid=?", new Object[]{String.valueOf(ggg.gggID)});
		}
		catch(Exception e){};
		
	}
	
	public void addDevices(devices ggg, SQLiteDatabase db){
		// Every value goes through String.valueOf, so a null object field is stored as the text
		// null, not SQL NULL.
		db.execSQL("INSERT INTO gates (uid, log, pass, name) VALUES (?, ?, ?, ?)",
				new Object[]{String.valueOf(ggg.gggID), String.valueOf(ggg.gggLog), String.valueOf(ggg.gggPass), String.valueOf(ggg.gggName)});
	}
	
	
	public void updateDevice(devices ggg, SQLiteDatabase db){
		db.execSQL("UPDATE gates SET log=?, pass=?, name=? WHERE uid=?",
				new Object[]{String.valueOf(ggg.gggLog), String.valueOf(ggg.gggPass), String.valueOf(ggg.gggName), String.valueOf(ggg.gggID)});
	}
	/**
	 * Deletes the row of oldGGG and inserts ggg, so the uid itself can change and the row gets a
	 * new id.
	 */
	public void updateDevice(devices ggg, devices oldGGG, SQLiteDatabase db){
		db.execSQL("DELETE FROM gates where uid=?", new Object[]{String.valueOf(oldGGG.gggID)});
		db.execSQL("INSERT INTO gates (uid, log, pass, name) VALUES (?, ?, ?, ?)",
				new Object[]{String.valueOf(ggg.gggID), String.valueOf(ggg.gggLog), String.valueOf(ggg.gggPass), String.valueOf(ggg.gggName)});
	}
	
	public devices[] getDevices(SQLiteDatabase db) {
		List<devices> gggList = new ArrayList<devices>();
		Cursor cur = db.rawQuery("SELECT * FROM gates", null);
		
		// Columns are read by position: 0 is id and is skipped, then 1 to 4 are uid, log, pass,
		// name, which relies on the CREATE TABLE column order because of SELECT *.
		while (cur.moveToNext()) {
			//uid, log, pass, name
			gggList.add(new devices(cur.getString(1), cur.getString(2), cur.getString(3), cur.getString(4)));
		}
		cur.close();
		// An empty table gives null, not an empty array, so callers must test for null.
		if (gggList.isEmpty()) return null;
		return gggList.toArray(new devices[gggList.size()]);		
	}

}
