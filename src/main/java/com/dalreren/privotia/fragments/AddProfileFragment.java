/*
 * Builds a chooser with two rows, one for creating a new profile and one for linking an existing
 * one, and opens the matching activity when a row is tapped. onCreate inflates the layout once and
 * fills it through loadDocumentTypes, which asks getTypeView for each row. onCreateView only hands
 * back that prebuilt view. Each row carries its type string as its tag, and the shared click
 * listener reads the tag back to pick the event to log and the activity to start.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalreren.privotia.utils.EventLogger;

import privotia.doxpatient.AddProfileActivity;
import privotia.doxpatient.LinkProfileActivity;
import privotia.doxpatient.R;

public class AddProfileFragment extends Fragment{

    View mView = null;
    public static AddProfileFragment createInstance(){
        return new AddProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_add_profile, null);
        loadDocumentTypes();
        super.onCreate(savedInstanceState);
    }

    /**
     * Rows appear in the order of these calls: "NEW" first, then "LINK".
     */
    void loadDocumentTypes() {
        LinearLayout llTypes = (LinearLayout) mView.findViewById(R.id.linearLayoutAddProfile);
        llTypes.addView(getTypeView("NEW"));
        llTypes.addView(getTypeView("LINK"));
    }

    /**
     * Only "NEW" and "LINK" fill in the texts and icon. Any other string keeps the layout's
     * default contents and gets a click that does nothing.
     */
    View getTypeView(String type) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.layout_document_type, null);
        if(type.equals("NEW")){
            ((TextView)layout.findViewById(R.id.textViewName)).setText(R.string.create_new_profile);
            ((TextView)layout.findViewById(R.id.textViewInfo)).setText(R.string.create_new_profile_info);
            ((ImageView)layout.findViewById(R.id.imageViewType)).setImageResource(R.drawable.ic_new_profile);
        }else if(type.equals("LINK")) {
            ((TextView)layout.findViewById(R.id.textViewName)).setText(R.string.link_existing_profile);
            ((TextView)layout.findViewById(R.id.textViewInfo)).setText(R.string.link_existing_profile_info);
            ((ImageView)layout.findViewById(R.id.imageViewType)).setImageResource(R.drawable.ic_link_profile);
        }
        // The tag lets one listener body serve both rows, because onClick reads the type from the
        // clicked view rather than from the enclosing parameter.
        layout.setTag(type);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String type = view.getTag().toString();
                if(type.equals("NEW")) {
                    // The logged value differs from the tag: "NEW" is logged as "new" and "LINK"
                    // as "exist".
                    EventLogger.log("ADD_PROFILE_SELECT", "type", "new");
                    Intent intent = new Intent(getActivity(), AddProfileActivity.class);
                    startActivity(intent);
                }else if(type.equals("LINK")) {
                    EventLogger.log("ADD_PROFILE_SELECT", "type", "exist");
                    Intent intent = new Intent(getActivity(), LinkProfileActivity.class);
                    startActivity(intent);
                }
            }
        });
        return layout;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return mView;
    }
}
