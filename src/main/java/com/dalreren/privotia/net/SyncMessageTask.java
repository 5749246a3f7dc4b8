/*
 * Pulls messages changed since the stored sync time, writes them to the local database, and
 * reports success or error to a SyncListener. onPreExecute sets isRunning and doInBackground runs
 * syncMessages. syncMessages records any failure in mException instead of throwing, and
 * onPostExecute reads that field to choose the callback and clears isRunning. A stored sync time
 * of 0 selects a full replace through bulkInsertMessages, while any other value merges messages
 * one by one.
 */
package com.dalreren.privotia.net;

import android.content.Context;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.models.Message;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.EventLogger;
import com.dalreren.privotia.utils.PoolAsyncTask;

import privotia.doxpatient.PrivotiaApp;

import java.util.List;

import retrofit.Response;

public class SyncMessageTask extends PoolAsyncTask<Object, Integer, Void> {

    SyncListener mListener = null;
    /**
     * Null means the last run succeeded; syncMessages sets it on an error response or any
     * exception, and onPostExecute reads it to pick the callback.
     */
    Exception mException = null;
    /**
     * True from onPreExecute until onPostExecute, and exposed through isRunning().
     */
    boolean isRunning = false;
    Context mContext;
    DBAdapter db;
    PrivotiaApp mApp;

    public SyncMessageTask(Context context, SyncListener listener) {
        mContext = context;
        mApp = (PrivotiaApp) mContext.getApplicationContext();
        db = new DBAdapter(mContext);
        mListener = listener;
    }

    public boolean isRunning() {
        return isRunning;
    }

    @Override
    protected void onPreExecute() {
        isRunning = true;
        super.onPreExecute();
    }


    void syncMessages() {
        try {
            // The stored sync time is sent as a decimal string, e.g. 1500 becomes "1500", and it
            // is 0 when nothing has been stored yet.
            Response<List<Message>> response = ApiClient.getMessages(String.valueOf(AppPreferences.getLastSyncMessage()));
            if (response.isSuccess()) {
                // Zero means no earlier sync was recorded, so the whole table is replaced;
                // otherwise each message is added or updated individually.
                if (AppPreferences.getLastSyncMessage() == 0) {
                    bulkInsertMessages(response.body());
                } else {
                    List<Message> messages = response.body();
                    for (Message m : messages)
                        db.addUpdateMessage(m);
                }
                // The sync_time header becomes the next starting point. A missing or empty header
                // stores 0, so the next run takes the full-replace path again; a non-numeric value
                // makes parseLong throw, which ends up in mException and keeps the old time.
                String last_sync = response.headers().get("sync_time");
                if (TextUtils.isEmpty(last_sync))
                    last_sync = "0";
                AppPreferences.setLastSyncMessage(Long.parseLong(last_sync));
            } else {
                // The parsed error body becomes the exception message that the listener receives.
                mException = new Exception(ApiClient.parseError(response.errorBody()));
            }
        } catch (Exception e) {
            mException = e;
        }
    }


    void bulkInsertMessages(List<Message> messages) {
        // Old rows are deleted only when the new list has at least one entry, so a null or empty
        // body leaves the existing messages in place.
        if (messages != null && messages.size() > 0) {
            db.deleteMessages();
            DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db.getDb(), "messages");
            final int iId = ih.getColumnIndex("id");
            final int iType = ih.getColumnIndex("type");
            final int iFrom = ih.getColumnIndex("m_from");
            final int iFromType = ih.getColumnIndex("m_from_type");
            final int iTo = ih.getColumnIndex("m_to");
            final int iToType = ih.getColumnIndex("m_to_TYPE");
            final int iContent = ih.getColumnIndex("content");
            final int iDetail = ih.getColumnIndex("detail");
            final int iCreated = ih.getColumnIndex("created");

            // Each row is inserted on its own; an exception for one message, such as a null
            // sender, recipient or detail, is printed and that row is skipped while the rest
            // continue.
            for (int i = 0; i < messages.size(); i++) {
                try {
                    Message m = messages.get(i);
                    ih.prepareForInsert();

                    ih.bind(iId, m.getId());
                    ih.bind(iType, m.getType());
                    ih.bind(iFrom, m.getFrom().getId());
                    ih.bind(iFromType, m.getFrom().getType());
                    ih.bind(iTo, m.getTo().getId());
                    ih.bind(iToType, m.getTo().getType());
                    ih.bind(iDetail, m.getDetail().toJson());
                    ih.bind(iContent, m.getContent());
                    ih.bind(iCreated, m.getCreated());
                    ih.execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ih.close();
        }
    }

    @Override
    protected Void doInBackground(Object... params) {
        syncMessages();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        isRunning = false;
        if (mException == null && mListener != null) {
            mListener.onSyncFinish();
        } else if (mListener != null) {
            mListener.onSyncError(mException);
        }
        // Logged after either callback, whether or not the sync succeeded.
        EventLogger.syncNow(mContext);
        super.onPostExecute(result);
    }
}
