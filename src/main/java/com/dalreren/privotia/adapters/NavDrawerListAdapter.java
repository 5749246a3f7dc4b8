/*
 * Builds the whole navigation drawer as the single item of a list. Each getView inflates a fresh
 * layout and wires the menu and profile views to one click listener. It then binds the active
 * profile, adds a row for every other profile, and shows either the profile list or the menu
 * depending on isProfileList. updateMenuState flips that flag, and the change appears on the next
 * getView.
 */
package com.dalreren.privotia.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalreren.privotia.models.Patient;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.ProfileImageView;
import com.squareup.picasso.Picasso;

import privotia.doxpatient.PrivotiaApp;
import privotia.doxpatient.R;

import java.util.List;

public class NavDrawerListAdapter extends BaseAdapter {

    private Context context;
    private View.OnClickListener listener;
    /**
     * True while the drawer shows the profile list instead of the menu; updateMenuState keeps it
     * false when only one profile exists.
     */
    public boolean isProfileList = false;
    PrivotiaApp mApp;

    public NavDrawerListAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.mApp = (PrivotiaApp) context.getApplicationContext();
        this.listener = clickListener;
    }

    @Override
    public int getCount() {
        // The drawer is one item, so the list holds exactly one view.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        // convertView is ignored and the layout is inflated anew on each call, so every refresh
        // rebuilds all profile rows.
        view = mInflater.inflate(R.layout.layout_drawer, null);

        view.findViewById(R.id.textViewShareHistory).setOnClickListener(listener);
        view.findViewById(R.id.textViewSettings).setOnClickListener(listener);
        view.findViewById(R.id.textViewHome).setOnClickListener(listener);
        view.findViewById(R.id.relativeLayoutProfile).setOnClickListener(listener);
        view.findViewById(R.id.textViewAddProfile).setOnClickListener(listener);
        view.findViewById(R.id.imageViewMasterProfilePic).setOnClickListener(listener);

        List<Patient> profiles = mApp.getProfileRelations();

        // Must run before addProfiles, because it stores the active profile id in AppPreferences,
        // and addProfiles reads that id to leave the active profile out of the list.
        bindActiveProfileInfo(view, mApp.getActiveProfile());
        view.findViewById(R.id.linearLayoutProfiles).setVisibility(View.VISIBLE);
        addProfiles((LinearLayout) view.findViewById(R.id.linearLayoutProfiles), profiles, listener);

        view.findViewById(R.id.linearLayoutProfiles).setVisibility(isProfileList ?
                View.VISIBLE : View.GONE);

        // With a single profile there is nothing to switch to, so the arrow is dropped; otherwise
        // it points up while the list is open and down while the menu is shown.
        Drawable drawable = (profiles.size() == 1) ? null : Utils.getCompoundDrawable(
                context,
                isProfileList ? R.drawable.ic_up_arrow : R.drawable.ic_down_arrow);

        ((TextView) view.findViewById(R.id.textViewMasterNumber)).setCompoundDrawables(null,
                null,
                drawable,
                null);
        view.findViewById(R.id.linearLayoutMenu).setVisibility(isProfileList ?
                View.GONE : View.VISIBLE);
        view.findViewById(R.id.relativeLayoutProfile).setOnClickListener(listener);
        return view;
    }

    void bindActiveProfileInfo(View v, Patient patient) {
        ProfileImageView imageView = (ProfileImageView) v.findViewById(R.id.imageViewMasterProfilePic);
        imageView.setBorderColor(context.getResources().getColor(R.color.green_dark));

        TextView tv = (TextView) v.findViewById(R.id.textViewMasterName);
        tv.setText(patient.getFullName());

        tv = (TextView) v.findViewById(R.id.textViewMasterNumber);
        tv.setText(patient.getRelation());

        ImageView iv = (ImageView) v.findViewById(R.id.imageViewMasterProfilePic);

        // Without a photo URL no image is loaded, and the view keeps what the layout gives it.
        if (!TextUtils.isEmpty(patient.getPhotoUrl())) {
            Picasso.with(context)
                    .load(patient.getPhotoUrl())
                    .error(R.drawable.ic_profile_white_drawer)
                    .into(iv);
        }
        AppPreferences.setActiveProfileId(patient.getId());
    }

    void addProfiles(LinearLayout ll, List<Patient> profiles, View.OnClickListener onClickListener) {
        ll.removeAllViews();
        View v;
        TextView tv;
        String actProfileId = AppPreferences.getActiveProfileId();
        // e.g. with three profiles and the second one active, two rows are added, for the first
        // and the third.
        for (Patient pp : profiles) {
            if (pp.getId().equals(actProfileId)) continue;
            v = LayoutInflater.from(context).inflate(R.layout.layout_drawer_profile_row, null);
            tv = (TextView) v.findViewById(R.id.textViewName);
            tv.setText(pp.getFullName());

            tv = (TextView) v.findViewById(R.id.textViewNumber);
            tv.setText(pp.getMobile());

            tv = (TextView) v.findViewById(R.id.textViewRelation);
            tv.setText(pp.getRelation());

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.addView(v, lp);
            // The Patient is stored as the tag on both the row and its picture, so the shared
            // listener can tell which profile was tapped.
            v.setTag(pp);
            v.setOnClickListener(onClickListener);

            ImageView iv = (ImageView) v.findViewById(R.id.imageViewProfilePic);
            iv.setTag(pp);
            iv.setOnClickListener(listener);

            ProfileImageView pv = (ProfileImageView) v.findViewById(R.id.imageViewProfilePic);
            pv.setBorderColor(Color.WHITE);

            if (!TextUtils.isEmpty(pp.getPhotoUrl())) {
                Picasso.with(context)
                        .load(pp.getPhotoUrl())
                        .error(R.drawable.ic_profile_black_drawer)
                        .into(iv);
            }
        }
    }


    public void updateMenuState() {
        this.isProfileList = !this.isProfileList;
        // With a single profile the flag is forced back to false, so the menu stays shown.
        if (mApp.getProfileRelations().size() == 1) {
            this.isProfileList = false;
        }
    }

    public boolean getMenuState() {
        return isProfileList;
    }
}
