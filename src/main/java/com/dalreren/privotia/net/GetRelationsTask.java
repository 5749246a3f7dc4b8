/*
 * Fetches the linked profiles on a background thread and writes each patient into the local
 * database with its relation name and relation id. Then, on the main thread, it refreshes the
 * app's relations, reports success or the stored error to an optional listener, and broadcasts
 * PROFILE_UPDATED. isRunning is true from onPreExecute until the end of onPostExecute.
 */
package com.dalreren.privotia.net;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.models.PatientRelation;

import privotia.doxpatient.PrivotiaApp;

import java.io.IOException;
import java.util.List;

import retrofit.Response;

public class GetRelationsTask extends AsyncTask<Void, Void, Void>{

    Context mContext;
    PrivotiaApp mApp;
    DBAdapter db;
    SyncListener mListener = null;
    /**
     * Failure passed from doInBackground to onPostExecute: either the IOException itself or an
     * Exception carrying parseError's message. It stays null on success.
     */
    Exception mException = null;
    boolean isRunning = false;

    public GetRelationsTask(Context context, SyncListener listener) {
        super();
        mContext = context;
        mApp = ((PrivotiaApp)mContext.getApplicationContext());
        db = new DBAdapter(context);
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        isRunning = true;
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {

        /* Sync the PatientProfile list */

        try {
            Response<List<PatientRelation>> response = ApiClient.getProfileRelations();
            if(response.isSuccess()) {
                for(PatientRelation relation : response.body()){
                    // Each relation's name and id are copied onto its nested Patient before
                    // saving, because only the Patient is handed to the database.
                    relation.getPatient().setRelation(relation.getRelation());
                    relation.getPatient().setRelationId(relation.getId());
                    // Each patient is added or updated one at a time; a failure thrown midway
                    // leaves earlier patients saved.
                    db.addUpdatePatient(relation.getPatient());
                }
            }else
                mException = new Exception(ApiClient.parseError(response.errorBody()));
        } catch (IOException e) {
            mException = e;
        }

        return null;
    }

    public boolean isRunning(){
        return isRunning;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        /* Refresh the app with new data first, so the listener reads the new profiles */
        mApp.refreshRelations();
        // The listener is optional: with none set, the result is not reported, but the refresh and
        // broadcast still happen.
        if(mException == null && mListener != null)
            mListener.onSyncFinish();
        else if(mListener != null)
            mListener.onSyncError(mException);
        super.onPostExecute(aVoid);
        // Sent after the listener runs, whether the sync succeeded or failed.
        mContext.sendBroadcast(new Intent("com.dalreren.privotia.PROFILE_UPDATED"));
        isRunning = false;
    }
}
