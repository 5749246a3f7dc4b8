/*
 * Shows the message list for one patient and doctor pair, whose ids are passed in the fragment
 * arguments. The view is inflated once in onCreate; onCreateView detaches it from any old parent
 * and returns it. refresh starts loader 0 on its first call and restarts it later, and is called
 * from onCreateView, onResume and a receiver for message-update broadcasts. The loader reads the
 * ids from the arguments and feeds the cursor to a single adapter, created on the first result and
 * swapped afterwards.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalreren.privotia.adapters.MessageAdapter;
import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.database.SQLCursorLoader;

import privotia.doxpatient.R;

public class MessageFragment extends Fragment
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    View mView;
    MessageAdapter mAdapter;
    ListView lvMessages;
    DBAdapter db;
    /**
     * False until refresh first runs; later calls restart loader 0 so a fresh query is made.
     */
    boolean isCursorInitilized = false;
    UpdateReceiver mUpdateReceiver = null;

    public MessageFragment() {

    }

    /**
     * The ids are stored under "patient_id" and "doctor_id", the keys the loader reads back, so
     * instances should be created through this method.
     */
    public static MessageFragment createInstance(String patientId, String doctorId) {
        MessageFragment messageFragment = new MessageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("patient_id", patientId);
        bundle.putString("doctor_id", doctorId);
        messageFragment.setArguments(bundle);
        return messageFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        db = new DBAdapter(getContext());
        mView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_message, null);
        lvMessages = (ListView) mView.findViewById(R.id.listViewMessages);
        // The empty text view is shown in place of the list while the adapter has no rows.
        lvMessages.setEmptyView(mView.findViewById(R.id.textViewEmpty));
        lvMessages.setOnItemClickListener(this);
        mUpdateReceiver = new UpdateReceiver();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(mUpdateReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Paired with unregisterReceiver in onPause, so message updates are only handled while
        // resumed; refresh reloads in case messages changed while paused.
        getActivity().registerReceiver(mUpdateReceiver, new IntentFilter("com.dalreren.privotia.MESSAGES_UPDATED"));
        refresh();
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is created once in onCreate; detach it from any previous parent before reuse
        if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        if (mAdapter != null) {
            lvMessages.setAdapter(mAdapter);
        }
        refresh();
        return mView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new SQLCursorLoader(getActivity()) {
            @Override
            public Cursor loadInBackground() {
                // Arguments are read at load time, so every restart queries the same patient and
                // doctor.
                return db.getMessages(getArguments().getString("patient_id"), getArguments().getString("doctor_id"));
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The first result creates the adapter and attaches it; later results only swap in the new
        // cursor.
        if (mAdapter == null) {
            mAdapter = new MessageAdapter(getActivity(), cursor);
            lvMessages.setAdapter(mAdapter);
        } else {
            mAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the cursor from the adapter when the loader is reset.
        mAdapter.swapCursor(null);
    }

    public void refresh() {
        if (!isCursorInitilized) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
        isCursorInitilized = true;
    }

    class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each message-update broadcast restarts the loader, rereading the messages for this
            // pair.
            refresh();
        }
    }
}
