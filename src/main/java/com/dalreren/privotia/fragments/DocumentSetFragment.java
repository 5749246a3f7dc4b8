/*
 * Lists the prescription sets or report sets stored locally for one patient and doctor, and opens
 * a set's details when it is tapped. createInstance packs the ids and types into the arguments.
 * onCreate reads them once to query the database and fill the adapter, and onItemClick passes them
 * on with the tapped set's id. Because the list is built only in onCreate, a recreated view shows
 * the same data without querying again.
 */
package com.dalreren.privotia.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalreren.privotia.adapters.DocumentSetAdapter;
import com.dalreren.privotia.database.DBAdapter;

import privotia.doxpatient.PrescriptionActivity;
import privotia.doxpatient.R;

public class DocumentSetFragment extends Fragment implements AdapterView.OnItemClickListener {


    View mView;
    DocumentSetAdapter mAdapter;
    ListView lvSets;
    DBAdapter db;

    String contentType="prescription";
    public static DocumentSetFragment createInstance(String patient_id, String doctor_id, String content_type, String doctor_type){
        DocumentSetFragment fragment = new DocumentSetFragment();
        Bundle bundle = new Bundle();
        bundle.putString("patient_id", patient_id);
        bundle.putString("doctor_id", doctor_id);
        bundle.putString("content_type", content_type);
        bundle.putString("doctor_type", doctor_type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        db = new DBAdapter(getContext());
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.fragment_prescriptions, null);
        lvSets = (ListView) mView.findViewById(R.id.listViewPrescriptions);
        // The empty view is shown whenever the adapter has no items.
        lvSets.setEmptyView(mView.findViewById(R.id.textViewEmpty));

        mAdapter = new DocumentSetAdapter(getContext());
        lvSets.setAdapter(mAdapter);


        // Requires arguments with a non-null content_type. "prescription" selects prescription
        // sets and any other value selects report sets, each with its own empty-list text.
        if(getArguments().getString("content_type").equals("prescription")) {
            mAdapter.setDocumentSets(db.getPrescriptionSets(getArguments().getString("patient_id"), getArguments().getString("doctor_id")));
            ((TextView) mView.findViewById(R.id.textViewEmpty)).setText(R.string.no_prescriptions);
        }else {
            mAdapter.setDocumentSets(db.getReportSets(getArguments().getString("patient_id"),getArguments().getString("doctor_id")));
            ((TextView) mView.findViewById(R.id.textViewEmpty)).setText(R.string.no_reports);
        }
        lvSets.setOnItemClickListener(this);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mView is built once and reused, and a View can have only one parent. It is taken off its
        // old container first; otherwise adding it to the new container would throw.
        if (mView.getParent() != null) {
            ((ViewGroup) mView.getParent()).removeView(mView);
        }
        return mView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getContext(), PrescriptionActivity.class);
        intent.putExtra("doctor_id", getArguments().getString("doctor_id"));
        intent.putExtra("content_type", getArguments().getString("content_type"));
        intent.putExtra("doctor_type", getArguments().getString("doctor_type"));
        // patient_id is not forwarded: the activity gets the doctor and type arguments plus the id
        // of the tapped set.
        intent.putExtra("set_id", mAdapter.getItem(position).getId());
        startActivity(intent);
    }
}
