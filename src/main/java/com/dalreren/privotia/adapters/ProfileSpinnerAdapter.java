/*
 * Shows a list of patients as spinner rows, each a single text view with the patient's first name,
 * drawn in black at 16sp. setProfiles replaces the whole list and refreshes the view; before it is
 * called getCount reports 0.
 */
package com.dalreren.privotia.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalreren.privotia.models.Patient;

import privotia.doxpatient.R;

import java.util.List;

public class ProfileSpinnerAdapter extends BaseAdapter {

    public static final int MAX_IMAGES = 5;
    List<Patient> mPatients;
    Context mContext;

    public ProfileSpinnerAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps the caller's list object itself, so edits the caller makes to it later appear once the
     * view redraws.
     */
    public void setProfiles(List<Patient> patients) {
        mPatients = patients;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mPatients == null ? 0 : mPatients.size();
    }

    @Override
    public Patient getItem(int index) {
        return mPatients.get(index);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View cv, ViewGroup parent) {
        // Reuses a recycled row when one is given; otherwise inflates the platform dropdown row
        // using parent's layout params without attaching it.
        if (cv == null)
            cv = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        // The platform dropdown layout's root is itself a text view, so the whole row is cast;
        // colour and size are set again on every bind.
        TextView tvText = (TextView) cv;
        tvText.setText(mPatients.get(position).getFirstName());
        tvText.setTextColor(mContext.getResources().getColor(R.color.textColorBlack87));
        tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        return cv;
    }


}
