/*
 * Shows the settings menu and turns taps on its rows into screens: the profile, password and PIN
 * changers, the terms and privacy pages, or a sign-out confirmation. The view is built and its six
 * rows wired to this fragment in onCreate, onCreateView only returns it, and onClick dispatches on
 * the tapped row's id, logging an EventLogger event before each action.
 */
package com.dalreren.privotia.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalreren.privotia.utils.EventLogger;

import privotia.doxpatient.ChangePasswordActivity;
import privotia.doxpatient.ChangePinActivity;
import privotia.doxpatient.PrivotiaApp;
import privotia.doxpatient.MainActivity;
import privotia.doxpatient.PatientProfileActivity;
import privotia.doxpatient.R;
import privotia.doxpatient.TermsActivity;

public class SettingsFragment extends Fragment implements View.OnClickListener{
    View mView = null;

    public static SettingsFragment createInstance(){
        return new SettingsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Listeners are attached once here, on the tree that every onCreateView call returns.
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_settings, null);
        mView.findViewById(R.id.textViewMyProfile).setOnClickListener(this);
        mView.findViewById(R.id.textViewChangePass).setOnClickListener(this);
        mView.findViewById(R.id.textViewPinAuthentication).setOnClickListener(this);
        mView.findViewById(R.id.textViewSignOut).setOnClickListener(this);
        mView.findViewById(R.id.textViewTerms).setOnClickListener(this);
        mView.findViewById(R.id.textViewPrivacy).setOnClickListener(this);
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return mView;
    }

    @Override
    public void onClick(View v) {
        // Each branch logs the tap first, then opens its screen; ids not listed here do nothing.
        if(v.getId() == R.id.textViewMyProfile) {
            EventLogger.log("SETTINGS", "profile", "view");
            Intent intent = new Intent(getActivity(), PatientProfileActivity.class);
            // Opens the master profile, so the application context must be a PrivotiaApp.
            intent.putExtra("patient_id", ((PrivotiaApp) getActivity().getApplicationContext()).getMasterProfile().getId());
            startActivity(intent);
        }
        else if(v.getId() == R.id.textViewChangePass) {
            EventLogger.log("SETTINGS", "change_password", "view");
            startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
        }
        else if(v.getId() == R.id.textViewPinAuthentication) {
            EventLogger.log("SETTINGS", "change_pin", "view");
            startActivity(new Intent(getActivity(), ChangePinActivity.class));
        }
        else if(v.getId() == R.id.textViewTerms) {
            EventLogger.log("SETTINGS", "terms", "view");
            // TermsActivity gets the page's relative path under "url" and the screen title under
            // "title"; the privacy branch below differs only in these two values.
            Intent intent = new Intent(getContext(), TermsActivity.class);
            intent.putExtra("url", "terms/terms_of_service_en.html");
            intent.putExtra("title", getString(R.string.terms_of_services));
            startActivity(intent);
        }
        else if(v.getId() == R.id.textViewPrivacy) {
            EventLogger.log("SETTINGS", "privacy", "view");
            Intent intent = new Intent(getContext(), TermsActivity.class);
            intent.putExtra("url", "terms/privacy_policy_en.html");
            intent.putExtra("title", getString(R.string.privacy_policy));
            startActivity(intent);
        }
        else if(v.getId() == R.id.textViewSignOut) {
            EventLogger.log("SETTINGS", "signout", "click");
            // Sign-out needs confirmation; the dialog can't be dismissed by back or outside taps,
            // so the user must choose one of the two buttons.
            AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
            dlgAlert.setMessage(R.string.sign_out_warning);
            dlgAlert.setTitle(R.string.app_name);
            dlgAlert.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {

                        // Yes logs the choice and hands sign-out to the host, which must be a
                        // MainActivity for the cast to work.
                        public void onClick(DialogInterface dialog, int which) {
                            EventLogger.log("SETTINGS", "signout", "yes");
                            ((MainActivity)getActivity()).signOut();
                        }
                    });
            // A null listener makes No only close the dialog.
            dlgAlert.setNegativeButton("No",null);
            dlgAlert.setCancelable(false);
            dlgAlert.create().show();
        }
    }
}
