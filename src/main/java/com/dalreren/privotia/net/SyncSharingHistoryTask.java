/*
 * Fetches share-history records changed since the stored sync marker, saves each one to the local
 * database, and reports the result to a SyncListener. onPreExecute marks the task running, and
 * doInBackground calls syncHistory and turns any thrown exception into mException. onPostExecute
 * picks onSyncFinish or onSyncError from that field and clears the running flag. The marker is
 * kept as a string, unlike the long used by the message sync.
 */
package com.dalreren.privotia.net;

import android.content.Context;
import android.text.TextUtils;

import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.models.ShareHistory;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.PoolAsyncTask;

import privotia.doxpatient.PrivotiaApp;

import java.io.IOException;
import java.util.List;

import retrofit.Response;

public class SyncSharingHistoryTask extends PoolAsyncTask<Object, Integer, Void> {

    SyncListener mListener = null;
    Exception mException = null;
    boolean isRunning = false;
    Context mContext;
    DBAdapter db;
    PrivotiaApp mApp;

    public SyncSharingHistoryTask(Context context, SyncListener listener) {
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

    @Override
    protected Void doInBackground(Object... params) {
        // Request failures and errors while saving are both caught here; records saved before the
        // failure stay, and the marker is not advanced.
        try {
            syncHistory();
        } catch (Exception e) {
            mException = e;
            e.printStackTrace();
        }
        return null;
    }


    void syncHistory() throws IOException {
        Response<List<ShareHistory>> response = ApiClient.getShareHistory(AppPreferences.getLastSyncShareHistory());
        // On a non-success response nothing is stored and the listener receives onSyncError.
        if (response.isSuccess()) {
            List<ShareHistory> histories = response.body();
            for (ShareHistory history : histories) {
                // A record's model is taken from the content type of its first entity; records
                // with no entities are saved without setting it.
                if (history.getEntities().size() > 0)
                    history.setModel(history.getEntities().get(0).getContentType());
                db.addUpdateShareHistory(history);
            }
            // The header text is stored unchanged as the next marker, and a missing or empty
            // header becomes "0".
            String syncTime = response.headers().get("sync_time");
            if (TextUtils.isEmpty(syncTime))
                syncTime = "0";
            AppPreferences.setLastSyncShareHistory(syncTime);

        } else {
            mException = new Exception(ApiClient.parseError(response.errorBody()));
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        isRunning = false;
        if (mException == null && mListener != null) {
            mListener.onSyncFinish();
        } else if (mListener != null) {
            mListener.onSyncError(mException);
        }
        super.onPostExecute(result);
    }
}
