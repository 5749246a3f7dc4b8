/*
 * Two modes share one screen: the profile view fragment, and an edit form kept in the layout and
 * filled from the stored Patient before it is shown. The Edit button first swaps the fragment for
 * the form and hides Delete, then on its next tap validates and saves. Saving chains up to three
 * steps: an upload of a newly picked photo to get its URL, the profile update on the server, and
 * only after the server accepts, the local store and relation list. Deletion likewise runs its
 * server call before the local delete. mPatient is the one object edited in place and written
 * back.
 */
package privotia.doxpatient;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.fragments.ProfileViewFragment;
import com.dalreren.privotia.models.ContentUpload;
import com.dalreren.privotia.models.Patient;
import com.dalreren.privotia.models.StdSuccess;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.ProfileImageView;
import com.dalreren.privotia.view.TextInput;
import com.squareup.picasso.Picasso;

import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Shows the stored profile "patient_id" in ProfileViewFragment, and lets it be edited (the profile
 * form of sign-up, mobile fixed) or, unless it is the account owner's, deleted. Either change is
 * saved on the server and in the local list, announced with PATIENT_UPDATED, and returned as
 * RESULT_OK with the extra "flag" = "update" or "delete".
 */
public class PatientProfileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for ImagePicker; onActivityResult handles only results with this code.
     */
    static final int REQ_PHOTO = 0;

    DBAdapter db;
    Patient mPatient;
    View vEdit;
    Button btnEdit, btnDelete;
    ProfileImageView ivPic;
    TextInput etFirst, etLast, etAge, etMobile, etEmail, etCity;
    EditText etDob;
    RadioButton rbFemale, rbMale;
    Spinner sprBloodGroup;
    String mBloodGroups[];
    /**
     * Date the picker opens on: the stored date of birth if it parses, else today.
     */
    Calendar mCalendar;
    /**
     * Path of a picked photo not yet uploaded; empty means the save sends no photo.
     */
    String imagePath = "";
    /**
     * False while the view fragment shows; set by the first Edit tap and not reset here, since a
     * successful save closes the screen.
     */
    boolean isEditing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_patient_profile);
        db = new DBAdapter(this);
        // Loaded by the id passed in the intent; the rest of the screen uses mPatient directly, so
        // the id must name a stored profile.
        mPatient = db.getPatientById(getIntent().getStringExtra("patient_id"));

        btnEdit = (Button) findViewById(R.id.buttonEdit);
        btnDelete = (Button) findViewById(R.id.buttonDelete);
        btnEdit.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        // The account owner's own profile cannot be removed.
        btnDelete.setVisibility(mPatient.isSelfProfile() ? View.GONE : View.VISIBLE);

        ProfileViewFragment fragment = ProfileViewFragment.createInstance();
        Bundle args = new Bundle();
        args.putSerializable("patient", mPatient);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();

        // The form is filled now but stays hidden until the first Edit tap.
        initEditForm();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment's view exists from here on; its relation chooser and heading are for linking profiles.
        findViewById(R.id.spinnerRelation).setVisibility(View.GONE);
        findViewById(R.id.textViewRelationLabel).setVisibility(View.GONE);
    }

    /**
     * Fills the (hidden) form with the stored profile. Lookups go through the form's root because
     * the view fragment also has an imageViewPic.
     */
    void initEditForm() {
        vEdit = findViewById(R.id.layoutEdit);
        ivPic = (ProfileImageView) vEdit.findViewById(R.id.imageViewPic);
        etFirst = (TextInput) vEdit.findViewById(R.id.editTextFirst);
        etLast = (TextInput) vEdit.findViewById(R.id.editTextLast);
        etDob = (EditText) vEdit.findViewById(R.id.editTextDob);
        etAge = (TextInput) vEdit.findViewById(R.id.editTextAge);
        etMobile = (TextInput) vEdit.findViewById(R.id.editTextMobile);
        etEmail = (TextInput) vEdit.findViewById(R.id.editTextEmail);
        etCity = (TextInput) vEdit.findViewById(R.id.editTextCity);
        rbFemale = (RadioButton) vEdit.findViewById(R.id.radioButtonFemale);
        rbMale = (RadioButton) vEdit.findViewById(R.id.radioButtonMale);
        sprBloodGroup = (Spinner) vEdit.findViewById(R.id.spinnerBloodGroup);

        etDob.setOnClickListener(this);
        ivPic.setOnClickListener(this);
        ivPic.setBorderColor(Color.parseColor("#C0C0C0"));
        mBloodGroups = getResources().getStringArray(R.array.blood_groups);
        sprBloodGroup.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mBloodGroups));

        etFirst.setText(mPatient.getFirstName());
        etLast.setText(mPatient.getLastName());
        etDob.setText(mPatient.getDob());
        etAge.setText(mPatient.getAge());
        etEmail.setText(mPatient.getEmail());
        etCity.setText(mPatient.getExtraInfo().getCity());
        // A changed mobile number would need a new OTP, so it is shown but not edited here.
        etMobile.setText(mPatient.getMobile());
        etMobile.setEnabled(false);
        // The sex is compared case-insensitively; any value other than f or m leaves both buttons
        // unchecked, and saveProfile then asks for a gender.
        rbFemale.setChecked(mPatient.getSex().equalsIgnoreCase("f"));
        rbMale.setChecked(mPatient.getSex().equalsIgnoreCase("m"));
        // The stored blood group must match an entry exactly; with no match the spinner stays on
        // entry 0, the prompt, which saves back as an empty group.
        for (int index = 0; index < mBloodGroups.length; index++) {
            if (mBloodGroups[index].equals(mPatient.getExtraInfo().getBloodGroup()))
                sprBloodGroup.setSelection(index);
        }
        if (!TextUtils.isEmpty(mPatient.getPhotoUrl()))
            Picasso.with(this).load(mPatient.getPhotoUrl()).error(R.drawable.ic_profile_black_details).into(ivPic);

        mCalendar = Calendar.getInstance();
        // A date that is empty or does not parse leaves mCalendar on today.
        if (!TextUtils.isEmpty(mPatient.getDob())) {
            Date dob = Utils.parseDateYYYYMMdd(mPatient.getDob());
            if (dob != null)
                mCalendar.setTime(dob);
        }
    }

    @Override
    public void onClick(View v) {
        // The same Edit button first opens the form and then, on its next tap, saves.
        if (v == btnEdit) {
            if (isEditing) {
                saveProfile();
            } else {
                isEditing = true;
                findViewById(R.id.frame_container).setVisibility(View.GONE);
                vEdit.setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.GONE);
                btnEdit.setText(R.string.ui_save);
            }
        } else if (v == btnDelete) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setMessage(R.string.ui_delete_profile_warning);
            dlgAlert.setTitle(R.string.app_name);
            // Only Yes starts the server delete; No closes the dialog and changes nothing.
            dlgAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteProfile();
                }
            });
            dlgAlert.setNegativeButton("No", null);
            dlgAlert.create().show();
        } else if (v == etDob) {
            pickDob();
        } else if (v == ivPic) {
            addPhoto();
        }
    }

    void pickDob() {
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // c is the current moment; a picked date later than it is refused unless it is
                // today, e.g. tomorrow is refused.
                Calendar c = Calendar.getInstance();
                // monthOfYear is zero-based, so 0 is January. The date is written into mCalendar
                // before the check, so even a refused date is where the next picker opens.
                mCalendar.set(year, monthOfYear, dayOfMonth);
                // As when adding a profile: a future date is refused.
                if (!DateUtils.isToday(mCalendar.getTime().getTime()) && !mCalendar.before(c)) {
                    etDob.setError(getString(R.string.invalid_date));
                    Utils.showToast(getContext(), R.string.invalid_date);
                } else {
                    etDob.setError(null);
                    // Example: 2001, 0, 5 is written as 2001-01-05, the year-month-day form
                    // initEditForm parses.
                    etDob.setText(String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
                    int age = Utils.getAge(year, monthOfYear + 1, dayOfMonth);
                    // A computed age of 0 is shown as 1.
                    etAge.setText(String.valueOf(age == 0 ? 1 : age));
                }
            }
        }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    void addPhoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pickFrom).setItems(new String[]{getString(R.string.camera), getString(R.string.gallery)}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), ImagePicker.class);
                // Item 0, the camera, is pick_from 1 for ImagePicker; item 1, the gallery, is 2.
                intent.putExtra("pick_from", which == 0 ? 1 : 2);
                // ImagePicker scales the picture so its longer side is at most 300 pixels.
                intent.putExtra("size", 300);
                intent.putExtra("isCrop", false);
                startActivityForResult(intent, REQ_PHOTO);
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ImagePicker puts data only in a successful result, so a cancel or a failure arrives with
        // null data and keeps any earlier pick in imagePath.
        if (requestCode == REQ_PHOTO && data != null && data.getExtras() != null) {
            try {
                imagePath = data.getExtras().getString("data_uri");
                Bitmap bitmap = Utils.getStorageBitmap(this, imagePath);
                ivPic.setImageBitmap(bitmap);
            } catch (FileNotFoundException e) {
                // A path that cannot be loaded is dropped, so saving does not try to upload it.
                imagePath = "";
                Utils.showToast(this, R.string.errorImagePic);
            }
        }
    }

    void saveProfile() {
        boolean isError = false;
        // Every required field is checked before returning, so all the missing ones show their
        // errors together.
        if (TextUtils.isEmpty(etFirst.getText())) {
            etFirst.setError(getString(R.string.error_required));
            isError = true;
        }
        if (TextUtils.isEmpty(etLast.getText())) {
            etLast.setError(getString(R.string.error_required));
            isError = true;
        }
        // Email is optional; only a non-empty value must be valid.
        if (!TextUtils.isEmpty(etEmail.getText()) && !Utils.isValidEmail(etEmail.getText())) {
            etEmail.setError(getString(R.string.invalid_email_address));
            isError = true;
        }
        if (isError)
            return;
        // Gender is checked only after the text fields pass, and it is reported with a toast
        // rather than an inline error.
        if (!rbFemale.isChecked() && !rbMale.isChecked()) {
            Utils.showToast(this, getString(R.string.gender));
            return;
        }
        // From here mPatient itself is changed before any server reply; if the save fails, the
        // edited values stay in it and in the form for another tap on Save.
        mPatient.setFirstName(etFirst.getText());
        mPatient.setLastName(etLast.getText());
        mPatient.setSex(rbFemale.isChecked() ? "f" : "m");
        mPatient.setDob(Utils.getText(etDob));
        mPatient.setAge(etAge.getText());
        mPatient.setEmail(etEmail.getText());
        mPatient.getExtraInfo().setCity(etCity.getText());
        // The first entry is the prompt and means no blood group.
        mPatient.getExtraInfo().setBloodGroup(sprBloodGroup.getSelectedItemPosition() == 0 ? ""
                : sprBloodGroup.getSelectedItem().toString());

        // A new photo is uploaded first because the profile update needs its URL; saveDetails then
        // runs from the upload's success.
        if (!TextUtils.isEmpty(imagePath))
            uploadProfilePic();
        else
            saveDetails();
    }

    void uploadProfilePic() {
        ApiClient.uploadContent(imagePath, new Callback<List<ContentUpload>>() {
            @Override
            public void onResponse(Response<List<ContentUpload>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    // The URL of the first upload entry becomes the profile's photo URL.
                    mPatient.setPhotoUrl(response.body().get(0).getUrl());
                    // Clearing the path means a retry after a failed profile update does not
                    // upload the photo again.
                    imagePath = "";
                    saveDetails();
                } else {
                    // On an upload error saveDetails is not reached, and imagePath stays set for a
                    // retry.
                    dismissProgressDialog();
                    Utils.showToast(getContext(), ApiClient.parseError(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                dismissProgressDialog();
                Utils.showToast(getContext(), t.getMessage());
            }
        });
        showProgressDialog("Uploading profile picture");
    }

    void saveDetails() {
        // The server is called first; the local store is written only in the success branch, so a
        // refused update leaves the stored profile unchanged.
        ApiClient.updateProfile(mPatient, null, new Callback<Patient>() {
            @Override
            public void onResponse(Response<Patient> response, Retrofit retrofit) {
                dismissProgressDialog();
                if (response.isSuccess()) {
                    // Stored at once, so the callers' reload (PrivotiaApp.getProfile) sees it.
                    db.addUpdatePatient(mPatient);
                    ((PrivotiaApp) getApplicationContext()).refreshRelations();
                    Utils.showToast(getContext(), R.string.ui_profile_updated);
                    profileChanged("update");
                } else {
                    Utils.showToast(getContext(), ApiClient.parseError(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                dismissProgressDialog();
                Utils.showToast(getContext(), t.getMessage());
            }
        });
        showProgressDialog(getString(R.string.updating));
    }

    /**
     * The server removes the profile's relation to the account; the master profile becomes the
     * active one.
     */
    void deleteProfile() {
        // The server call names the relation id, while the local store deletes by the patient id.
        ApiClient.deleteProfile(mPatient.getRelationId(), new Callback<StdSuccess>() {
            @Override
            public void onResponse(Response<StdSuccess> response, Retrofit retrofit) {
                dismissProgressDialog();
                if (response.isSuccess()) {
                    PrivotiaApp app = (PrivotiaApp) getApplicationContext();
                    // The local copy is removed only after the server confirms.
                    db.deletePatient(mPatient.getId());
                    app.refreshRelations();
                    // The removed profile may have been the active one, so the master profile is
                    // made active.
                    AppPreferences.setActiveProfileId(app.getMasterProfile().getId());
                    Utils.showToast(getContext(), R.string.ui_profile_deleted);
                    profileChanged("delete");
                } else {
                    Utils.showToast(getContext(), ApiClient.parseError(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                dismissProgressDialog();
                Utils.showToast(getContext(), t.getMessage());
            }
        });
        showProgressDialog();
    }

    /**
     * The relations sync brings the server's profiles back and then sends PROFILE_UPDATED for the
     * drawer; PATIENT_UPDATED refreshes the home screen now.
     */
    void profileChanged(String flag) {
        Intent service = new Intent(getContext(), PrivotiaService.class);
        service.setAction("com.dalreren.privotia.PROFILE_UPDATED");
        startService(service);
        sendBroadcast(new Intent(PrivotiaApp.ACTION_PATIENT_UPDATED));
        // The flag tells the caller which of the two changes happened.
        Intent data = new Intent();
        data.putExtra("flag", flag);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Leaving by the home arrow sets no result, so the caller gets RESULT_CANCELED and nothing
        // is broadcast.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
