/*
 * Shows one doctor's details for a patient, with Prescriptions and Messages tabs and one action
 * button whose label (Book, Cancel or Retry) decides what a tap does. The doctor is read from the
 * local database by the ids in the intent, and the patient comes from the intent or else the
 * active profile. The appointment list is cached on the application object: updateUi reads it
 * while it is under ten minutes old, otherwise fetchAppointments reloads it and calls updateUi
 * again. A successful cancellation, or a RESULT_OK return from booking or the profile screen,
 * clears the cache so the next updateUi fetches fresh data.
 */
package privotia.doxpatient;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.fragments.DocumentSetFragment;
import com.dalreren.privotia.fragments.MessageFragment;
import com.dalreren.privotia.models.Appointment;
import com.dalreren.privotia.models.Doctor;
import com.dalreren.privotia.models.FollowUp;
import com.dalreren.privotia.models.GetAppointments;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.EventLogger;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.ProfileImageView;
import com.squareup.picasso.Picasso;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class AppointmentFollowupActivity extends BaseActivity {

    TabLayout mTabLayout;
    Doctor mDoctor;
    ProfileImageView ivPic;
    DBAdapter db;
    ProgressBar mProgressBar;
    PrivotiaApp mApp;
    String mPatientId;
    Appointment mAppointment;
    FollowUp mFollowUp;
    TextView tvAction, tvAppointment, tvAppointmentLabel;
    /**
     * 10 × 60 × 1000 = 600,000 ms, so the cached appointments count as fresh for ten minutes after
     * their update time.
     */
    static final long CACHE_EXPIRE_TIME = 10 * 60 * 1000;

    MessageFragment mMessageFragment;
    DocumentSetFragment mPrescriptionFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_followup);

        mTabLayout = (TabLayout) findViewById(R.id.tabLayout);
        ivPic = (ProfileImageView) findViewById(R.id.imageViewProfilePic);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mApp = (PrivotiaApp) getApplicationContext();

        tvAction = (TextView) findViewById(R.id.textViewAppointmentBook);

        tvAppointment = (TextView) findViewById(R.id.textViewAppointment);

        tvAppointmentLabel = (TextView) findViewById(R.id.textViewAppointmentLabel);

        db = new DBAdapter(this);
        // The active profile is the default patient; a "patient_id" extra in the intent overrides
        // it.
        mPatientId = AppPreferences.getActiveProfileId();

        if (getIntent().hasExtra("patient_id")) {
            mPatientId = getIntent().getStringExtra("patient_id");
        }

        // Both the doctor id and the doctor type from the intent are needed for the lookup, and
        // everything below reads mDoctor.
        mDoctor = db.getDoctorById(getIntent().getStringExtra("doctor_id"), getIntent().getStringExtra("doctor_type"));

        setTitle(mDoctor.getFullName());

        if (!TextUtils.isEmpty(mDoctor.getPicUrl()))
            Picasso.with(AppointmentFollowupActivity.this).load(mDoctor.getPicUrl())
                    .error(R.drawable.ic_profile_black_listing)
                    .placeholder(R.drawable.ic_profile_black_listing).into(ivPic);
        else
            ivPic.setImageResource(R.drawable.ic_profile_black_listing);

        setTitle(mDoctor.getFullName());

        ivPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.log("APPOINTMENT_FOLLOWUP", "profile", "view");
                Intent intent = new Intent(AppointmentFollowupActivity.this.getContext(), DrProfileActivity.class);
                intent.putExtra("id", mDoctor.getId());
                intent.putExtra("type", mDoctor.getDoctorType());
                // Uses the same request code as booking, so onActivityResult handles a return from
                // either screen in the same way.
                startActivityForResult(intent, 123);
            }
        });

        findViewById(R.id.textViewAppointmentBook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's visible label is its state: updateUi sets Book or Cancel, and a
                // failed fetch sets Retry, so each tap is routed by comparing the text with those
                // strings.
                if (tvAction.getText().equals(getString(R.string.book))) {
                    EventLogger.log("APPOINTMENT_FOLLOWUP", "book", "click");
                    Intent intent = new Intent(AppointmentFollowupActivity.this.getContext(), BookAppointmentActivity.class);
                    intent.putExtra("patient_id", mPatientId);
                    intent.putExtra("doctor_id", mDoctor.getId());
                    startActivityForResult(intent, 123);
                } else if (tvAction.getText().equals(getString(R.string.cancel))) {
                    EventLogger.log("APPOINTMENT_FOLLOWUP", "cancel", "click");
                    cancelConfirmationDialog();
                } else if (tvAction.getText().equals(getString(R.string.retry))) {
                    EventLogger.log("APPOINTMENT_FOLLOWUP", "retry", "click");
                    fetchAppointments();
                }
            }
        });

        setUpTabs();
        displayFragment(0);
        updateUi();
    }

    void setUpTabs() {
        mTabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Clearing the tabs first keeps a repeated call from adding the two tabs twice; tab
        // positions 0 and 1 match the indices in displayFragment.
        mTabLayout.removeAllTabs();

        // On Jelly Bean and below a separate shadow view is made visible under the tabs.
        if (Utils.isJellyBeanAndBelow()) {
            findViewById(R.id.viewShadow).setVisibility(View.VISIBLE);
        }

        LayoutInflater layoutInflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView v = (TextView) layoutInflater.inflate(R.layout.layout_tab_white, mTabLayout, false);
        v.setText(R.string.prescriptions);
        v.setGravity(Gravity.CENTER);

        mTabLayout.addTab(mTabLayout.newTab().setCustomView(v));

        v = (TextView) layoutInflater.inflate(R.layout.layout_tab_white, mTabLayout, false);
        v.setText(R.string.messages);
        v.setGravity(Gravity.CENTER);
        mTabLayout.addTab(mTabLayout.newTab().setCustomView(v));


        // The listener is attached after both tabs are added, so adding them does not fire it;
        // onCreate therefore shows the first fragment itself. Reselecting the current tab does
        // nothing.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                EventLogger.log("APPOINTMENT_FOLLOWUP", "tab_switch", "tab:" + tab.getPosition());
                AppointmentFollowupActivity.this.displayFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }


        });
    }

    void updateUi() {
        ((TextView) findViewById(R.id.textViewId)).setText(mDoctor.getId());
        ((TextView) findViewById(R.id.textViewMobile)).setText(mDoctor.getMobile());
        // Any failure while parsing or formatting the last-visit time, including a missing value,
        // leaves that field empty.
        try {
            ((TextView) findViewById(R.id.textViewLastVisit)).setText(Utils.formatSharedOnTime(Utils.parseDateyyyyMMddTHHmmssSSZ(mDoctor.getLastVisit()).getTime()));
        } catch (Exception ex) {
            ((TextView) findViewById(R.id.textViewLastVisit)).setText("");
        }

        // Virtual doctors have no appointments, so the whole appointment section is hidden and
        // nothing is fetched.
        if (mDoctor.getDoctorType().equals("virtual")) {
            findViewById(R.id.linearLayoutAppointment).setVisibility(View.GONE);
        } else {

            // The defaults (Book, empty date, Appointment label, no appointment) stay on screen
            // when the cache holds neither an appointment nor a follow-up for this pair.
            tvAction.setText(R.string.book);

            tvAppointment.setText("");
            tvAppointmentLabel.setText(R.string.appointment);
            mAppointment = null;

            if (!isCacheValid()) {
                // A stale or missing cache triggers a fetch; on success the callback stores the
                // new list and calls updateUi again, which reads it when isCacheValid accepts it.
                fetchAppointments();
            } else {
                mAppointment = getAppointment(mDoctor.getId(), mPatientId);
                mFollowUp = getFollowup(mDoctor.getId(), mPatientId);

                // An existing appointment wins over a follow-up: it shows the date on one line and
                // the lowercased start and end times below, and switches the action to Cancel.
                if (mAppointment != null) {
                    tvAppointment.setText(mAppointment.getSlot().getDate() + "\n" + Utils.tohhmma(mAppointment.getSlot().getStart_time()).toLowerCase()
                            + " - " + Utils.tohhmma(mAppointment.getSlot().getEnd_time()).toLowerCase());
                    tvAppointmentLabel.setText(R.string.appointment);
                    tvAction.setText(R.string.cancel);
                } else if (mFollowUp != null) {
                    // A follow-up only shows its date under the follow-up label; the action stays
                    // Book.
                    tvAppointment.setText(mFollowUp.getDate());
                    tvAppointmentLabel.setText(R.string.followup);
                    tvAction.setText(R.string.book);
                }
            }
        }

    }

    boolean isCacheValid() {
        // Example: with an update time of 1,000,000 ms the cache is valid while the current time
        // is below 1,600,000. A null cache is never valid.
        return mApp.getAppointments() != null && (mApp.getAppointments().getUpdatedAt() + CACHE_EXPIRE_TIME > System.currentTimeMillis());
    }

    /**
     * Returns the first cached appointment matching both doctor and patient, or null when the
     * cache or its list is missing or nothing matches.
     */
    Appointment getAppointment(String doctor_id, String patient_id) {
        if (mApp.getAppointments() == null || mApp.getAppointments().getAppointments() == null) {
            return null;
        } else {

            for (Appointment appointment : mApp.getAppointments().getAppointments()) {
                if (appointment.getDoctorId().equals(doctor_id) && appointment.getPatientId().equals(patient_id)) {
                    return appointment;
                }
            }

        }

        return null;
    }

    /**
     * Same search as getAppointment but over the follow-up list, matched on its doctor and patient
     * fields.
     */
    FollowUp getFollowup(String doctor_id, String patient_id) {
        if (mApp.getAppointments() == null || mApp.getAppointments().getFollowups() == null) {
            return null;
        } else {

            for (FollowUp followUp : mApp.getAppointments().getFollowups()) {
                if (followUp.getDoctor().equals(doctor_id) && followUp.getPatient().equals(patient_id)) {
                    return followUp;
                }
            }

        }

        return null;
    }

    void fetchAppointments() {
        mProgressBar.setVisibility(View.VISIBLE);
        // The action button is hidden while the request runs, so it cannot be tapped again until a
        // callback shows it.
        tvAction.setVisibility(View.GONE);
        ApiClient.getAppointments(new Callback<GetAppointments>() {
            @Override
            public void onResponse(Response<GetAppointments> response, Retrofit retrofit) {
                mProgressBar.setVisibility(View.GONE);
                tvAction.setVisibility(View.VISIBLE);

                if (response.isSuccess()) {
                    EventLogger.log("APPOINTMENT_FOLLOWUP", "fetch_appointment", "success");
                    mApp.setAppointments(response.body());
                    AppointmentFollowupActivity.this.updateUi();
                } else {
                    EventLogger.log("APPOINTMENT_FOLLOWUP", "fetch_appointment", "fail");
                    // Setting Retry routes the next tap back to fetchAppointments.
                    tvAction.setText(R.string.retry);
                    Utils.showToast(AppointmentFollowupActivity.this.getContext(), ApiClient.parseError(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                EventLogger.log("APPOINTMENT_FOLLOWUP", "fetch_appointment", "fail_error");
                Utils.showToast(AppointmentFollowupActivity.this.getContext(), ApiClient.getErrorStringRes(t));
                tvAction.setText(R.string.retry);
                mProgressBar.setVisibility(View.GONE);
                tvAction.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Yes runs cancelAppointment; No has no listener and only closes the dialog, which cannot be
     * dismissed any other way.
     */
    void cancelConfirmationDialog() {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setMessage(R.string.cancel_appointment_warning);
        dlgAlert.setTitle(R.string.app_name);
        dlgAlert.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppointmentFollowupActivity.this.cancelAppointment();
                    }
                });
        dlgAlert.setNegativeButton("No", null);
        dlgAlert.setCancelable(false);
        dlgAlert.create().show();
    }

    /**
     * Needs mAppointment to be set; the Cancel label that leads here is set only when updateUi
     * found an appointment.
     */
    void cancelAppointment() {
        showProgressDialog(getString(R.string.please_wait));
        ApiClient.cancelAppointments(mAppointment.getId(), new Callback<Appointment>() {
            @Override
            public void onResponse(Response<Appointment> response, Retrofit retrofit) {
                AppointmentFollowupActivity.this.dismissProgressDialog();
                if (response.isSuccess()) {
                    // Dropping the cache makes the following updateUi fetch the list again instead
                    // of showing the cancelled appointment.
                    mApp.setAppointments(null);
                    Utils.showToast(AppointmentFollowupActivity.this.getContext(), R.string.appointment_canceled);
                    AppointmentFollowupActivity.this.updateUi();
                    EventLogger.log("APPOINTMENT_FOLLOWUP", "cancel_appointment", "success");
                } else {
                    // Not cancelled: the appointment stays as shown and the server's reason is shown.
                    Utils.showToast(AppointmentFollowupActivity.this.getContext(), ApiClient.parseError(response.errorBody()));
                    EventLogger.log("APPOINTMENT_FOLLOWUP", "cancel_appointment", "fail");
                }
            }

            @Override
            public void onFailure(Throwable t) {
                EventLogger.log("APPOINTMENT_FOLLOWUP", "cancel_appointment", "error");
                Utils.showToast(AppointmentFollowupActivity.this.getContext(), t.getMessage());
                AppointmentFollowupActivity.this.dismissProgressDialog();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK return for request 123, from booking or the profile screen, clears the
        // cache and refreshes the screen.
        if (requestCode == 123 && resultCode == RESULT_OK) {
            mApp.setAppointments(null);
            updateUi();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

     /**
      * Each fragment is created once, the first time its tab is shown, and reused afterwards; any
      * position other than 0 or 1 changes nothing.
      */
     void displayFragment(int position) {
        Fragment fragment = null;
        if (position == 0) {
            if (mPrescriptionFragment == null)
                mPrescriptionFragment = DocumentSetFragment.createInstance(mPatientId, mDoctor.getId(), "prescription", mDoctor.getDoctorType());

            fragment = mPrescriptionFragment;
        } else if (position == 1) {
            if (mMessageFragment == null)
                mMessageFragment = MessageFragment.createInstance(mPatientId, mDoctor.getId());
            fragment = mMessageFragment;
        }

        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // commitAllowingStateLoss lets the swap go through even after the activity's state has
            // been saved, at the cost of not restoring that swap.
            fragmentManager.beginTransaction()
                    .replace(R.id.frame_container, fragment)
                    .commitAllowingStateLoss();
        }
    }
}
