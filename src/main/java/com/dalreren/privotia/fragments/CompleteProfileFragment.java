/*
 * Lets a signed-up user fill in and submit their main patient profile: names, date of birth, age,
 * gender, email, city, blood group and an optional photo, with the mobile number fixed from stored
 * preferences. onCreateView fetches the profile through getProfileDetails, and updateUI copies it
 * into the fields and into the calendar that holds the date of birth. saveProfile is called from
 * outside; it validates the fields, copies them into the shared mPatient and, if a new photo was
 * picked, uploads it first and then chains into saveDetails. The date picker and the image picker
 * write into mCalendar and imagePath, which a save then reads.
 */
package com.dalreren.privotia.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.dalreren.privotia.models.ContentUpload;
import com.dalreren.privotia.models.Patient;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.ProfileImageView;
import com.dalreren.privotia.view.TextInput;
import com.squareup.picasso.Picasso;

import privotia.doxpatient.BaseActivity;
import privotia.doxpatient.ImagePicker;
import privotia.doxpatient.R;
import privotia.doxpatient.SignUpActivity;

import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.List;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class CompleteProfileFragment extends Fragment implements View.OnClickListener{

    ProfileImageView ivPic;
    TextInput etFirst, etLast, etAge, etMobile, etEmail, etCity;
    EditText etDob;
    RadioButton rbFemale, rbMale;
    Spinner sprBloodGroup;
    /**
     * An empty imagePath means no new photo is waiting to be uploaded. onActivityResult sets it
     * and a successful upload clears it.
     */
    String imagePath = "", mBloodGroups[];
    /**
     * Holds the date of birth that a save sends, not the text in etDob. initCalender and the date
     * picker keep the two in step.
     */
    Calendar mCalendar;
    /**
     * Null until the profile fetch succeeds. If it is still null, saveProfile creates an empty
     * one.
     */
    Patient mPatient;
    /**
     * The request code that onActivityResult matches for the image picker, used for both camera
     * and gallery.
     */
    static int REQ_PHOTO = 0;

    View mView = null;
    public static CompleteProfileFragment createInstance(){
        return new CompleteProfileFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The view is inflated once here with no parent and returned by onCreateView, so the same
        // widgets and their values last for the whole fragment.
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_complete_profile, null);
        ivPic = (ProfileImageView) mView.findViewById(R.id.imageViewPic);

        etFirst = (TextInput) mView.findViewById(R.id.editTextFirst);
        etLast = (TextInput) mView.findViewById(R.id.editTextLast);
        etDob = (EditText) mView.findViewById(R.id.editTextDob);
        etAge = (TextInput) mView.findViewById(R.id.editTextAge);
        etMobile = (TextInput) mView.findViewById(R.id.editTextMobile);
        etEmail = (TextInput) mView.findViewById(R.id.editTextEmail);
        etCity = (TextInput) mView.findViewById(R.id.editTextCity);
        rbFemale = (RadioButton) mView.findViewById(R.id.radioButtonFemale);
        rbMale = (RadioButton) mView.findViewById(R.id.radioButtonMale);
        sprBloodGroup = (Spinner) mView.findViewById(R.id.spinnerBloodGroup);

        // The mobile field is read-only: it shows the number saved in preferences, and a save
        // sends it with "+91" in front.
        etMobile.setText(AppPreferences.getMobileNumber());
        etMobile.setEnabled(false);

        etDob.setOnClickListener(this);
        ivPic.setOnClickListener(this);

        // Position 0 of this array is treated as no choice, and saveProfile sends an empty blood
        // group for it.
        mBloodGroups = getResources().getStringArray(R.array.blood_groups);
        sprBloodGroup.setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1, mBloodGroups));

        ivPic.setBorderColor(Color.parseColor("#C0C0C0"));
        super.onCreate(savedInstanceState);
        // etDob is still empty at this point, so the calendar starts at the current date until a
        // profile is loaded.
        initCalender();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Runs on every view creation, so a recreated view fetches again and updateUI overwrites
        // whatever was typed.
        getProfileDetails();
        return mView;
    }

    /**
     * Reads etDob as day/month/year, the form the date picker writes. For "05/03/1990" it sets day
     * 5, month index 2 (Calendar months count from 0) and year 1990. An empty field leaves the
     * current date, and text in another form throws while parsing or indexing.
     */
    void initCalender() {
        if(!Utils.isEmpty(etDob)) {
            String data[] = Utils.getText(etDob).split("/");
            mCalendar = Calendar.getInstance();
            mCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(data[0]));
            mCalendar.set(Calendar.MONTH, Integer.parseInt(data[1])-1);
            mCalendar.set(Calendar.YEAR, Integer.parseInt(data[2]));
        }else
            mCalendar = Calendar.getInstance();
    }

    /**
     * Checks every field before stopping, so all faulty fields get an error at once. Email is
     * optional but must be valid when given. Gender is checked only when the other fields pass,
     * and a missing gender shows a toast rather than a field error.
     */
    public void saveProfile() {
        boolean isError = false;
        if(TextUtils.isEmpty(etFirst.getText())) {
            etFirst.setError(getString(R.string.error_required));
            isError = true;
        }
        if(TextUtils.isEmpty(etLast.getText())) {
            etLast.setError(getString(R.string.error_required));
            isError = true;
        }
        if(TextUtils.isEmpty(etDob.getText())) {
            etDob.setError(getString(R.string.error_required));
            isError = true;
        }
        if(!TextUtils.isEmpty(etEmail.getText()) && !Utils.isValidEmail(etEmail.getText())) {
            etEmail.setError(getString(R.string.invalid_email_address));
            isError = true;
        }
        if(!isError) {
            if(!rbFemale.isChecked() && !rbMale.isChecked()) {
                Utils.showToast(getActivity(), getString(R.string.gender));
            }else {
                if(mPatient == null)
                    mPatient = new Patient();
                mPatient.setFirstName(etFirst.getText());
                mPatient.setLastName(etLast.getText());
                mPatient.setSex(rbFemale.isChecked() ? "f" : rbMale.isChecked() ? "m" : "");
                mPatient.setDob(Utils.formatYYYYMMDD(mCalendar.getTime()));
                mPatient.setEmail(etEmail.getText());
                // "+91" goes before the stored number here, the same way updateUI writes it back.
                mPatient.setMobile("+91"+etMobile.getText());
                mPatient.getExtraInfo().setCity(etCity.getText());
                if(sprBloodGroup.getSelectedItemPosition() == 0)
                    mPatient.getExtraInfo().setBloodGroup("");
                else
                    mPatient.getExtraInfo().setBloodGroup(sprBloodGroup.getSelectedItem().toString());
                mPatient.setAge(etAge.getText());

                // With a new photo the upload runs first, and saveDetails follows only from its
                // success, so the saved profile carries the new photo URL.
                if(!imagePath.equals(""))
                    uploadProfilePic();
                else
                    saveDetails();
            }
        }
    }

    void uploadProfilePic(){
        ApiClient.uploadContent(imagePath, new Callback<List<ContentUpload>>() {
            @Override
            public void onResponse(Response<List<ContentUpload>> response, Retrofit retrofit) {
                // A detached fragment drops the response, since getActivity() would be null for
                // the dialog and toast calls below.
                if (getActivity() == null) return;
                if (response.isSuccess()) {
                    // Only the URL of the first returned item is used as the photo.
                    mPatient.setPhotoUrl(response.body().get(0).getUrl());
                    // Clearing the path means a later save, for instance after the profile update
                    // fails, does not upload the same photo again.
                    imagePath = "";
                    // On success the upload's progress dialog stays up. saveDetails shows its own
                    // dialog, and its callback dismisses it.
                    saveDetails();
                } else {
                    ((BaseActivity) getActivity()).dismissProgressDialog();
                    Utils.showToast(getActivity(), ApiClient.parseError(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (getActivity() == null) return;
                ((BaseActivity) getActivity()).dismissProgressDialog();
                Utils.showToast(getActivity(), t.getMessage());
            }
        });
        ((BaseActivity) getActivity()).showProgressDialog("Uploading profile picture");
    }

    void saveDetails(){
        // On success the host must be a SignUpActivity, which goes on to fetch the master profile;
        // the cast fails with any other host.
        ApiClient.updateProfile(mPatient, null, new Callback<Patient>() {
            @Override
            public void onResponse(Response<Patient> response, Retrofit retrofit) {
                if (getActivity() == null) return;
                ((BaseActivity) getActivity()).dismissProgressDialog();
                if (response.isSuccess()) {
                    ((SignUpActivity)getActivity()).fetchMasterProfileData();
                } else {
                    ((BaseActivity) getActivity()).dismissProgressDialog();
                    Utils.showToast(getActivity(), ApiClient.parseError(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (getActivity() == null) return;
                ((BaseActivity) getActivity()).dismissProgressDialog();
                Utils.showToast(getActivity(), t.getMessage());
            }
        });
        ((BaseActivity) getActivity()).showProgressDialog();
    }

    @Override
    public void onClick(View v) {
        // The picker opens at the date in mCalendar, which is today when no date has been set yet.
        if(v==etDob) {
            int year = mCalendar.get(Calendar.YEAR);
            int month = mCalendar.get(Calendar.MONTH);
            int day = mCalendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar now = Calendar.getInstance();
                    long shown = mCalendar.getTimeInMillis();
                    mCalendar.set(year, monthOfYear, dayOfMonth);
                    // Only dates strictly before today are accepted. A rejected date gives
                    // mCalendar back the date shown, which a save sends.
                    if(!DateUtils.isToday(mCalendar.getTime().getTime()) && mCalendar.before(now)) {
                        etDob.setError(null);
                        // Example: picking 5 March 1990 gives monthOfYear 2 and the text
                        // "05/03/1990", the form initCalender parses.
                        String date = String.format("%02d/%02d/%d", dayOfMonth, monthOfYear+1, year);
                        etDob.setText(date);
                        int age = Utils.getAge(year, monthOfYear+1, dayOfMonth);
                        // An age of 0 from Utils.getAge is shown as 1.
                        if(age == 0)
                            age = 1;
                        etAge.setText(String.valueOf(age));
                    }else {
                        mCalendar.setTimeInMillis(shown);
                        etDob.setError(getString(R.string.invalid_date));
                        Utils.showToast(getContext(), R.string.invalid_date);
                    }
                }
            }, year, month, day);
            dialog.show();

        }else if(v.getId() == ivPic.getId())
            addPhoto();
    }

    void addPhoto(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // List position 0 is the camera and maps to pick_from 1. Position 1 is the gallery and
        // maps to pick_from 2.
        builder.setTitle(R.string.pickFrom).setItems(new String[]{getString(R.string.camera), getString(R.string.gallery)}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    getExternalImage(REQ_PHOTO, 1);
                } else if (which == 1) {
                    getExternalImage(REQ_PHOTO, 2);
                }
            }
        });
        builder.show();
    }

    void getExternalImage(int reqCode, int pickFrom){
        // Asks the picker for size 300 without cropping. Its result comes back to onActivityResult
        // under reqCode.
        Intent intent = new Intent(getActivity(), ImagePicker.class);
        intent.putExtra("pick_from", pickFrom);
        intent.putExtra("size", 300);
        intent.putExtra("isCrop", false);
        startActivityForResult(intent, reqCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked: any returned data with extras is taken, and its
        // "data_uri" becomes the path to upload.
        if(requestCode == REQ_PHOTO && data != null) {
            Bundle bundle = data.getExtras();
            if(bundle != null) {
                try {
                    imagePath = bundle.getString("data_uri");
                    // The bitmap serves only as a preview; the upload is given imagePath, not this
                    // bitmap.
                    Bitmap bitmap = Utils.getStorageBitmap(getActivity(), imagePath);
                    ivPic.setImageBitmap(bitmap);
                }catch (FileNotFoundException fe) {
                    // A save then keeps the photo it had instead of uploading an unreadable file.
                    imagePath = "";
                    Utils.showToast(getActivity(), R.string.errorImagePic);
                    fe.printStackTrace();
                }
            }
        }
    }

    /**
     * Fills the fields from the fetched mPatient and reloads mCalendar from its date of birth.
     * getSex() must be non-null for the radio buttons.
     */
    void updateUI(){
        etFirst.setText(mPatient.getFirstName());
        etLast.setText(mPatient.getLastName());
        etAge.setText(mPatient.getAge());
        // Shown as the date picker writes it, and read into mCalendar, which a save sends.
        etDob.setText(Utils.formatDateDDMMYYYY(mPatient.getDob()));
        initCalender();
        etEmail.setText(mPatient.getEmail());
        rbFemale.setChecked(mPatient.getSex().equals("f"));
        rbMale.setChecked(mPatient.getSex().equals("m"));
        if(mPatient.getExtraInfo() != null) {
            etCity.setText(mPatient.getExtraInfo().getCity());
            // Selects the entry equal to the stored blood group. With no match the spinner keeps
            // its current position.
            for (int index=0; index<mBloodGroups.length; index++) {
                if (mBloodGroups[index].equals(mPatient.getExtraInfo().getBloodGroup()))
                    sprBloodGroup.setSelection(index);
            }
        }
        // If the image fails to load, the default profile icon is shown instead.
        if(!TextUtils.isEmpty(mPatient.getPhotoUrl()))
            Picasso.with(getActivity()).load(mPatient.getPhotoUrl()).error(R.drawable.ic_profile_black_details).into(ivPic);

        // Writes the shown values back into mPatient. Date of birth comes from mCalendar, set from
        // the loaded date above, and mobile gets the "+91" prefix, as in the save path.
        mPatient.setFirstName(etFirst.getText());
        mPatient.setLastName(etLast.getText());
        mPatient.setSex(rbFemale.isChecked() ? "f" : rbMale.isChecked() ? "m" : "");
        mPatient.setDob(Utils.formatYYYYMMDD(mCalendar.getTime()));
        mPatient.setEmail(etEmail.getText());
        mPatient.setMobile("+91"+etMobile.getText());
    }

    void getProfileDetails() {
        // The progress dialog shown after the request is queued is dismissed in both callbacks. On
        // success mPatient is replaced by the server copy before updateUI runs.
        ApiClient.getMasterProfile(new Callback<Patient>() {
            @Override
            public void onResponse(Response<Patient> response, Retrofit retrofit) {
                if (getActivity() == null) return;
                ((BaseActivity)getActivity()).dismissProgressDialog();
                if (response.isSuccess()) {
                    mPatient = response.body();
                    updateUI();
                } else
                    Utils.showToast(getContext(), ApiClient.parseError(response.errorBody()));
            }

            @Override
            public void onFailure(Throwable t) {
                if (getActivity() == null) return;
                ((BaseActivity)getActivity()).dismissProgressDialog();
                Utils.showToast(getContext(), t.getMessage());
            }
        });
        ((BaseActivity) getActivity()).showProgressDialog();
    }
}
