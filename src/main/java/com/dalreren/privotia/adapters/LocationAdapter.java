/*
 * Lists clinics in row_location, putting each Clinic's toString() text into its text1 view.
 */
package com.dalreren.privotia.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.dalreren.privotia.models.Clinic;

import privotia.doxpatient.R;

import java.util.List;

public class LocationAdapter extends ArrayAdapter<Clinic> {

    public LocationAdapter(Context context, List<Clinic> objects) {
        super(context, R.layout.row_location, R.id.text1, objects);
    }
}
