/*
 * Uploads queued event logs one batch at a time. sync() takes the next batch from EventLogger,
 * wraps its "logs" array with the app version, batch id, OS release, Android ID and the master
 * profile's mobile number, and posts it. After a successful post, the batch is removed, the batch
 * id is incremented and sync() calls itself, until an empty batch ends the loop with onSyncFinish.
 * A failed response or any exception stops the loop with onSyncError. The listener is called from
 * sync() inside doInBackground, not from onPostExecute.
 */
package com.dalreren.privotia.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.dalreren.privotia.models.Patient;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.EventLogger;
import com.dalreren.privotia.utils.PoolAsyncTask;
import com.squareup.okhttp.ResponseBody;

import privotia.doxpatient.PrivotiaApp;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Response;

public class SyncLogTask extends PoolAsyncTask<Object, Integer, Void> {
    SyncListener mListener = null;
    Context mContext;
    boolean isRunning = false;
    EventLogger mLogger;
    int rowId;
    String username = "";

    public SyncLogTask(Context context, SyncListener listener) {
        mContext = context;
        mListener = listener;
        mLogger = EventLogger.init(context);
        Patient patient = ((PrivotiaApp) context.getApplicationContext()).getMasterProfile();
        // The username is empty when there is no master profile.
        username = (patient == null ? "" : patient.getMobile());
    }

    void sync() {
        try {
            JSONObject object = mLogger.getEvents();
            JSONArray logs = object.getJSONArray("logs");

            if (logs.length() > 0) {
                // This row id is what removeEvents deletes after a successful post.
                rowId = object.getInt("id");
                JSONObject data = new JSONObject();
                try {
                    data.put("app_version", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode);
                } catch (PackageManager.NameNotFoundException ex) {
                    // Version 0 is sent when the package lookup fails.
                    data.put("app_version", 0);
                }

                data.put("batch_id", AppPreferences.getLogBatchId());
                data.put("device_os", Build.VERSION.RELEASE);
                data.put("device", "android");
                data.put("device_unique_id", Settings.Secure.getString(mContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID));
                data.put("username", username);
                data.put("logs", logs);

                Response<ResponseBody> response = ApiClient.sendEventLogs(data.toString());
                if (response.isSuccess()) {
                    // The batch is removed before the id is incremented and the next batch is
                    // sent; each uploaded batch adds one level of recursion.
                    mLogger.removeEvents(rowId);
                    AppPreferences.setLogBatchId(AppPreferences.getLogBatchId() + 1);
                    sync();
                } else {
                    if (mListener != null) {
                        // On a failed post, removeEvents is not called and the batch id stays
                        // unchanged.
                        mListener.onSyncError(new Exception(ApiClient.parseError(response.errorBody())));
                    }
                }
            } else {
                if (mListener != null) {
                    mListener.onSyncFinish();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (mListener != null) {
                mListener.onSyncError(ex);
            }
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        isRunning = false;
    }

    @Override
    protected void onPreExecute() {
        isRunning = true;
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Object... objects) {
        sync();
        return null;
    }
}
