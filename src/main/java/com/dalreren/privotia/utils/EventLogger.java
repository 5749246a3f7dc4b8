/*
 * Writes each event as a row of the current time in milliseconds, module, event and description
 * through DBAdapter, and asks PrivotiaService to sync logs whenever the new row id is a multiple
 * of 40. init creates the shared instance once and returns it after that; it must run before the
 * static log and syncNow, which use that instance directly.
 */
package com.dalreren.privotia.utils;

import android.content.Context;
import android.content.Intent;

import com.dalreren.privotia.database.DBAdapter;

import privotia.doxpatient.PrivotiaService;

import org.json.JSONObject;

public class EventLogger
{
	static final int LIMIT = 100;
	static final int MAX_EVENTS = 40;
	static EventLogger mLogger;
	DBAdapter db;

	public static EventLogger init(Context context)
	{
		if (mLogger == null)
			mLogger = new EventLogger(context);
		return mLogger;
	}

	EventLogger(Context context)
	{
		db = new DBAdapter(context);
	}

	public void addEvent(String module, String event, String description)
	{
		long id = db.logEvent(Long.toString(System.currentTimeMillis()), module , event , description);
		// Row ids 40, 80 and 120 trigger a sync; 39 and 41 do not.
		if (id % MAX_EVENTS == 0)
		{
			syncNow(db.getContext());
		}
	}

	public int getLogEventCount() {
		return db.getLogEventCount();
	}

	public JSONObject getEvents()
	{
		return db.getLogEventSet(LIMIT);
	}

	public void removeEvents(int lastRowId) {
		db.deleteLogs(lastRowId);
	}

	public static void syncNow(Context context)
	{
		if (mLogger.getLogEventCount() > 0)
		{
			Intent it = new Intent(context,PrivotiaService.class);
			it.setAction("com.dalreren.privotia.SYNC_LOGS");
			context.startService(it);
		}
	}

	public static void log(String module , String event , String description)
	{
		mLogger.addEvent(module, event, description);
	}



}
