/*
 * Shows the add-document screen for a prescription by inflating its fixed layout, unattached, as
 * the fragment's view; it defines no other behavior.
 */
package com.dalreren.privotia.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import privotia.doxpatient.R;

public class PrescriptionAddDocumentFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_prescription_add_document, container, false);
    }
}
