/*
 * Displays a patient profile passed in as the serializable "patient" argument and offers a spinner
 * for choosing a relation. The view is inflated once in onCreate; onCreateView fills it from the
 * patient, sets the activity title and then fills the spinner, so getRelation and
 * isRelationSelected work only after onCreateView has run.
 */
package com.dalreren.privotia.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalreren.privotia.models.Patient;
import com.squareup.picasso.Picasso;

import privotia.doxpatient.R;

public class ProfileViewFragment extends Fragment {

    public static ProfileViewFragment createInstance(){
        return new ProfileViewFragment();
    }
    View mView = null;
    Spinner spnrRelation;
    String[] mRelation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflated without a parent so that onCreateView can return this same tree.
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_profile_view, null);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // updateUI uses only mView, not the spinner, so it can run before the spinner is set up.
        updateUI();
        spnrRelation = (Spinner) mView.findViewById(R.id.spinnerRelation);
        mRelation = getResources().getStringArray(R.array.relations);
        spnrRelation.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, mRelation));
        return mView;
    }

    void updateUI(){
        // The caller must supply a Patient under "patient"; the title shows "my profile" for the
        // user's own record, and sex is matched case-insensitively, with "f" or "m" picking the
        // label and any other value showing the empty string resource.
        Patient mPatient = (Patient) getArguments().getSerializable("patient");
        if(mPatient.isSelfProfile()){
            getActivity().setTitle(getString(R.string.my_profile));
        }
        else
            getActivity().setTitle(String.format(getString(R.string.s_profile), mPatient.getFirstName()));

        ((TextView)mView.findViewById(R.id.textViewDrId)).setText(mPatient.getId());
        ((TextView)mView.findViewById(R.id.textViewName)).setText(mPatient.getFullName());
        ((TextView)mView.findViewById(R.id.textViewDob)).setText(mPatient.getDob());
        ((TextView)mView.findViewById(R.id.textViewGender)).setText(
                mPatient.getSex().equalsIgnoreCase("f") ? R.string.female :
                mPatient.getSex().equalsIgnoreCase("m") ? R.string.male : R.string.empty);
        ((TextView)mView.findViewById(R.id.textViewBloodGroup)).setText(mPatient.getExtraInfo().getBloodGroup());
        ((TextView)mView.findViewById(R.id.textViewEmail)).setText(mPatient.getEmail());
        ((TextView)mView.findViewById(R.id.textViewMobile)).setText(mPatient.getMobile());
        ((TextView)mView.findViewById(R.id.textViewMobile2)).setText(mPatient.getSecondaryContactNumber());
        ((TextView)mView.findViewById(R.id.textViewCity)).setText(mPatient.getExtraInfo().getCity());

        // The photo is fetched only for a non-empty URL; a failed load shows the default profile
        // drawable instead.
        if(!TextUtils.isEmpty(mPatient.getPhotoUrl()))
                Picasso.with(getActivity())
                .load(mPatient.getPhotoUrl())
                .error(R.drawable.ic_profile_black_details)
                .into((ImageView)mView.findViewById(R.id.imageViewPic));

    }

    /**
     * Returns the selected relation's text; needs the spinner that onCreateView sets up.
     */
    public String getRelation(){
        return spnrRelation.getSelectedItem().toString();
    }

    /**
     * Position 0 of the relations array counts as no choice, so only a later position counts as a
     * selected relation.
     */
    public boolean isRelationSelected(){
        return spnrRelation.getSelectedItemPosition() > 0;
    }
}
