/*
 * Shows a read-only profile of one doctor, loaded from the local database by the "id" and "type"
 * extras of the launching intent. onCreate loads the Doctor once into mDoctor, then updateUI fills
 * the text fields and fetches the photo with Picasso. updateUI then builds one inflated row per
 * clinic, each holding read-only working-hour views. A launched activity returning RESULT_OK
 * reruns updateUI on the same mDoctor object, which is not reloaded from the database.
 */
package privotia.doxpatient;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.models.Clinic;
import com.dalreren.privotia.models.Doctor;
import com.dalreren.privotia.models.WorkingHour;
import com.dalreren.privotia.view.WorkingHoursView;
import com.squareup.picasso.Picasso;

import java.util.List;

public class DrProfileActivity extends BaseActivity {


    EditText etEmail;
    DBAdapter db;
    Doctor mDoctor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dr_profile);
        db = new DBAdapter(this);
        // updateUI expects a doctor here, because its first calls dereference mDoctor outside its
        // try block.
        mDoctor = db.getDoctorById(getIntent().getStringExtra("id"), getIntent().getStringExtra("type"));
        updateUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    void updateUI(){
        setTitle(mDoctor.getFullName());
        ((TextView)findViewById(R.id.textViewDrId)).setText(mDoctor.getId());
        ((TextView)findViewById(R.id.textViewFirstName)).setText(mDoctor.getFullName());
        ((TextView)findViewById(R.id.textViewQualification)).setText(mDoctor.getQualification());
        ((TextView)findViewById(R.id.textViewSpeciality)).setText(mDoctor.getSpecialities());
        ((TextView)findViewById(R.id.textViewEmail)).setText(mDoctor.getEmail());
        ((TextView)findViewById(R.id.textViewMobile)).setText(mDoctor.getMobile());
        // When the URL is null or empty, no request is made and the layout's own image stays. A
        // failed load shows the profile placeholder instead.
        if (!TextUtils.isEmpty(mDoctor.getPicUrl())) {
            Picasso.with(this)
                    .load(mDoctor.getPicUrl())
                    .error(R.drawable.ic_profile_black_details)
                    .into((ImageView) findViewById(R.id.imageViewPic));
        }

        LinearLayout llWorkingHours = (LinearLayout) findViewById(R.id.linearLayoutWorkingHours);
        try {
            List<Clinic> hospitals = mDoctor.getClinics();
            // Clearing first keeps a second updateUI call, from onActivityResult, from adding the
            // clinic rows again.
            llWorkingHours.removeAllViews();
            if (hospitals != null && hospitals.size() > 0) {
                for (Clinic clinic : hospitals) {
                    // The row is inflated without a parent, so its width and height come from the
                    // LayoutParams passed to addView below.
                    View v = LayoutInflater.from(this).inflate(R.layout.row_working_hrs_3, null);
                    ((TextView) v.findViewById(R.id.textViewHospitalName)).setText(clinic.getName());
                    ((TextView) v.findViewById(R.id.textViewLocation)).setText(clinic.getLocation());
                    LinearLayout llHours = (LinearLayout) v.findViewById(R.id.linearLayoutHours);
                    List<WorkingHour> hours = clinic.getWorkingHours();
                    // A null hours list throws here, and the catch below swallows it. Clinics
                    // already added stay on screen, and the rest are skipped.
                    for (WorkingHour hour : hours) {
                        WorkingHoursView view = new WorkingHoursView(getContext(), null);
                        view.setData(hour);
                        view.setReadOnly(true);
                        llHours.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    }
                    llWorkingHours.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code counts, but a cancelled result leaves the screen as it is.
        if (resultCode == RESULT_OK){
            updateUI();
        }
    }
}
