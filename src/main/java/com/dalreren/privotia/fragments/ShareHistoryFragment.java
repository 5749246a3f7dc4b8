/*
 * Inflates the fragment's view once in onCreate and returns that same view from onCreateView, so
 * the list, refresh layout and receiver all exist before any callback touches them. refresh()
 * drives loader id 0: the first call initializes it and every later call restarts it. Each
 * finished load wraps the new cursor in a fresh ShareHistoryAdapter. Tapping a row opens
 * PrescriptionActivity, with extras chosen by whether the entry is a prescription or a report. The
 * update receiver is registered in onResume and unregistered in onPause, so sync broadcasts reload
 * the list only while the fragment is resumed.
 */
package com.dalreren.privotia.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalreren.privotia.adapters.ShareHistoryAdapter;
import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.database.SQLCursorLoader;
import com.dalreren.privotia.models.LabReport;
import com.dalreren.privotia.models.Prescription;
import com.dalreren.privotia.models.SharingEntity;
import com.dalreren.privotia.preferences.AppPreferences;

import privotia.doxpatient.PrivotiaService;
import privotia.doxpatient.PrescriptionActivity;
import privotia.doxpatient.R;

/**
 * Shows the share history of the active profile through a loader. Pull-to-refresh asks
 * PrivotiaService to sync, and the matching broadcast reloads the list.
 */
public class ShareHistoryFragment extends Fragment  implements LoaderManager.LoaderCallbacks<Cursor>,AdapterView.OnItemClickListener,SwipeRefreshLayout.OnRefreshListener{
    DBAdapter db;
    ListView lvHistory;
    ShareHistoryAdapter mAdapter;
    /**
     * Built in onCreate with no parent; onCreateView hands back this same instance instead of
     * inflating a new one.
     */
    View mView = null;
    UpdateReceiver mUpdateReceiver = null;
    /**
     * Becomes true after the first refresh(), so later calls restart loader 0 and query again. A
     * second initLoader would reuse the existing loader and its last result.
     */
    boolean isCursorInitialized = false;
    private SwipeRefreshLayout swipeRefreshLayout;
    public static ShareHistoryFragment createInstance() {
        return new ShareHistoryFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        db=new DBAdapter(getActivity());
        // Inflating here rather than in onCreateView lets refresh() below deliver results into
        // lvHistory before the view is requested.
        mView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_share_history, null);
        lvHistory = (ListView) mView.findViewById(R.id.listViewHistory);
        swipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        mUpdateReceiver = new UpdateReceiver();
        lvHistory.setOnItemClickListener(this);
        // Starts the first load; onResume calls refresh() again, which then takes the restart
        // branch.
        refresh();
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The active profile id is read when the load runs, not when the loader is created, so a
        // restart after a profile switch queries the new profile.
        return new SQLCursorLoader(getActivity()) {
            @Nullable
            @Override
            public Cursor loadInBackground() {
                return db.getShareHistory(AppPreferences.getActiveProfileId());
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
            // Every delivery builds a new adapter around the new cursor rather than swapping the
            // cursor into the existing adapter.
            mAdapter=new ShareHistoryAdapter(getActivity(),data);
            lvHistory.setAdapter(mAdapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For a prescription row the object id is the prescription id, and patient and doctor
        // extras are added only when the local database has that prescription. For a report row
        // the object id is a page id.
        Intent i=new Intent(getContext(),PrescriptionActivity.class);
        SharingEntity entity = mAdapter.getSharingEntity(position);
        i.putExtra("sharehistory", true);
        i.putExtra("is_prescription",entity.isPrescription());
        if(entity.isPrescription()) {
            i.putExtra("prescription_id",entity.getObjectId());
            Prescription p = db.getPrescription(entity.getObjectId());
            if(p!=null){
                i.putExtra("patient_id",p.getPatient());
                i.putExtra("doctor_id",p.getDoctorId());
                i.putExtra("doctor_type",p.getDoctorType());
            }
        }else if(entity.isReport()){
            // The report is looked up by page id, so both the report's own id and the page id are
            // passed on.
            LabReport report=db.getReportByPageId(entity.getObjectId());
            if(report!=null){
                i.putExtra("report_id",report.getId());
                i.putExtra("page_id",entity.getObjectId());
                i.putExtra("patient_id",report.getPatient());
            }
        }else{
            // Rows that are neither a prescription nor a report open nothing.
            return ;
        }
        // Started through the host activity with request code 123, so the result reaches the
        // activity's onActivityResult, not this fragment's.
        getActivity().startActivityForResult(i,123);
    }

    public void refresh(){
        if(!isCursorInitialized)
            getLoaderManager().initLoader(0,null,this);
        else
            getLoaderManager().restartLoader(0,null,this);
        isCursorInitialized=true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return mView;
    }
    @Override
    public void onResume() {
        // This filter action is the same string onRefresh sends to PrivotiaService, which links a
        // pull-to-refresh to the reload it triggers.
        getActivity().registerReceiver(mUpdateReceiver, new IntentFilter("com.dalreren.privotia.SHARE_HISTORY_UPDATE"));
        refresh();
        super.onResume();
    }
    @Override
    public void onPause() {
        getActivity().unregisterReceiver(mUpdateReceiver);
        super.onPause();
    }
    class UpdateReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops the pull-to-refresh spinner before reloading, because the arrival of this
            // broadcast marks the end of the sync.
            swipeRefreshLayout.setRefreshing(false);
            refresh();
        }
    }

    @Override
    public void onRefresh() {
        // The service broadcasts the same action back when the sync is done
        Intent i=new Intent(getActivity(),PrivotiaService.class);
        i.setAction("com.dalreren.privotia.SHARE_HISTORY_UPDATE");
        getActivity().startService(i);
    }
}
