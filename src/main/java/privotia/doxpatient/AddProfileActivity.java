/*
 * Collects a new profile (name, gender, birth date, age, relation, optional contact details and
 * photo) and posts it to the server through ApiClient. Typing ten or more characters of a mobile
 * number offers an OTP: sending one locks the number, enables the OTP field and starts a
 * two-minute countdown. The countdown's expiry is stored in AppPreferences, so the countdown
 * resumes when the screen is reopened. Once the OTP field holds text, a second label verifies the
 * code. Saving validates the form, uploads a picked photo first when there is one, then posts the
 * profile, notifies PrivotiaService and closes the screen.
 */
package privotia.doxpatient;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.models.ContentUpload;
import com.dalreren.privotia.models.PatientAddProfile;
import com.dalreren.privotia.models.StdSuccess;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.EventLogger;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.TextInput;

import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class AddProfileActivity extends BaseActivity implements View.OnClickListener {
    TextInput etFirst, etLast;
    EditText etDob;
    RadioButton rbFemale, rbMale;
    TextInput etMobile, etOtp;
    ImageView ivPhoneIcon;
    TextView tvOtp, tvOtp1;
    /**
     * Request code for the system contact picker; its result is used only when it comes back with
     * RESULT_OK.
     */
    final public int PICK_CONTACT = 2015;
    RelativeLayout rrSendOtp;
    /**
     * Spinner contents read from resources; saveProfile treats relation position 0 as no choice
     * made.
     */
    String[] mBloodGroups, mRelation;
    TextInput etEmail, etCity, etAge;
    /**
     * Seeds the date picker and is overwritten with each picked date, so the picker reopens on the
     * last pick, even one rejected as a future date.
     */
    Calendar mCalendar;
    Spinner sprBloodGroup, spnrRelation;
    ImageView ivProfile;
    TextInput etSecondaryPhone;
    /**
     * Set when a countdown runs out so setClickableInfo shows the resend label; cleared again by
     * upateUI and resetOtpState.
     */
    boolean afterTimecomplet;
    CountDownTimer mTimer = null;
    /**
     * Countdown text for the OTP label; exactly "00:00" means no countdown is running and selects
     * the request label, while running values are wrapped in parentheses.
     */
    String time = "00:00";
    DBAdapter db;
    /**
     * Key under which the OTP expiry is stored in AppPreferences; fixed at 1 on this screen.
     */
    int mAction = 1;
    PatientAddProfile mPatientAdd;
    /**
     * Local path of a picked photo still waiting for upload; empty means there is nothing to
     * upload.
     */
    String imagePath = "";
    /**
     * URL returned by uploadProfilePic, which saveData sends as the photo URL.
     */
    String imageUrl = "";
    /**
     * OTP code the server accepted, sent with the profile; stays empty when no number was
     * verified.
     */
    String successOtp = "";
    /**
     * Request code for ImagePicker; such results are handled whenever data is present, whatever
     * the result code.
     */
    static int REQ_PHOTO = 0;
    /**
     * Set only by a successful verifyOTP and cleared by each sendOTP; saveProfile refuses a
     * non-empty number while it is false.
     */
    boolean isNumberVerified = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_profile);
        setTitle(getString(R.string.add_a_profile));
        db = new DBAdapter(this);
        mCalendar = Calendar.getInstance();
        initComponent();
        setListener();
        // Resumes a countdown from an expiry stored on an earlier visit, or shows the request
        // label when none is stored.
        updateTimer();
    }

    public void initComponent() {
        etFirst = (TextInput) findViewById(R.id.editTextFirst);
        etLast = (TextInput) findViewById(R.id.editTextLast);
        rbFemale = (RadioButton) findViewById(R.id.radioButtonFemale);
        rbMale = (RadioButton) findViewById(R.id.radioButtonMale);
        etDob = (EditText) findViewById(R.id.editTextDob);
        etMobile = (TextInput) findViewById(R.id.editTextMobile);
        spnrRelation = (Spinner) findViewById(R.id.spinnerRelations);
        etOtp = (TextInput) findViewById(R.id.editTextOtp);
        ivPhoneIcon = (ImageView) findViewById(R.id.imageViewContact);
        tvOtp = (TextView) findViewById(R.id.textViewOtp);
        tvOtp1 = (TextView) findViewById(R.id.textViewOtp1);
        rrSendOtp = (RelativeLayout) findViewById(R.id.linearLayoutSendOTP);
        mBloodGroups = getResources().getStringArray(R.array.blood_groups);
        etEmail = (TextInput) findViewById(R.id.editTextEmail);
        sprBloodGroup = (Spinner) findViewById(R.id.spinnerBloodGroup);
        ivProfile = (ImageView) findViewById(R.id.imageViewPic);
        etSecondaryPhone = (TextInput) findViewById(R.id.editTextMobile2);
        etCity = (TextInput) findViewById(R.id.editTextCity);
        etAge = (TextInput) findViewById(R.id.editTextAge);
        mRelation = getResources().getStringArray(R.array.relations);
        // Both spinners display the resource strings unchanged, so saveData sends the displayed
        // text as blood group and relation.
        sprBloodGroup.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mBloodGroups));
        spnrRelation.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mRelation));
    }

    public void setListener() {
        etDob.setOnClickListener(this);
        tvOtp.setOnClickListener(this);
        tvOtp1.setOnClickListener(this);
        ivProfile.setOnClickListener(this);
        ivPhoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the number first runs the mobile watcher, which resets any OTP state
                // before the picked number arrives in onActivityResult.
                etMobile.setText("");
                EventLogger.log("ADD_PROFILE", "contact_from", "phone");
                Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(i, PICK_CONTACT);
            }
        });
        textListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Finishing here ends up in onDestroy, which stops any running countdown.
            finish();
            return true;
        }
        if (id == R.id.action_save) {
            // saveProfile may stop at validation or at a confirmation dialog; the superclass
            // result is returned either way.
            saveProfile();
        }
        return super.onOptionsItemSelected(item);
    }

    public void textListener() {
        etMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the number invalidates the OTP flow: the OTP field is cleared and
                // resetOtpState cancels the countdown. Fewer than 10 characters hides the send-OTP row.
                // With 10 or more, the row is shown, the OTP field is locked until an OTP is sent,
                // and the number is flagged as unverified.
                if (TextUtils.isEmpty(s.toString())) {
                    etMobile.setError("");
                    etOtp.setText("");
                } else if (s.length() < 10) {
                    rrSendOtp.setVisibility(View.GONE);
                    etMobile.setError(getString(R.string.invalid_number));
                    etOtp.setText("");
                } else {

                    rrSendOtp.setVisibility(View.VISIBLE);
                    etOtp.setEnabled(false);
                    etOtp.setText("");
                    etMobile.setError(getString(R.string.number_not_verified));
                }
                resetOtpState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // An empty OTP field shows the request or resend label; any text swaps it for the verify
        // label, so only one of the two is visible at a time.
        etOtp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    tvOtp.setVisibility(View.VISIBLE);
                    tvOtp1.setVisibility(View.GONE);
                } else {
                    tvOtp1.setVisibility(View.VISIBLE);
                    tvOtp.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == etDob) {
            int year = mCalendar.get(Calendar.YEAR);
            int month = mCalendar.get(Calendar.MONTH);
            int day = mCalendar.get(Calendar.DAY_OF_MONTH);
            // The picker opens on mCalendar, which is today at first and the last picked date
            // afterwards.
            new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            Calendar c = Calendar.getInstance();
                            mCalendar.set(year, monthOfYear, dayOfMonth);
                            // Only dates after today are rejected: today passes through isToday,
                            // and earlier dates pass before(now) because mCalendar keeps the
                            // current time of day.
                            if (!DateUtils.isToday(mCalendar.getTime().getTime()) && !mCalendar.before(c)) {
                                etDob.setError(getString(R.string.invalid_date));
                                Utils.showToast(getContext(), R.string.invalid_date);
                            } else {
                                etDob.setError(null);
                                // Calendar months are zero-based, so monthOfYear 0 with day 5 is
                                // written as "-01-05" after the year.
                                etDob.setText(String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
                                int age = Utils.getAge(year, monthOfYear + 1, dayOfMonth);
                                // A result of 0 from Utils.getAge is shown as 1, so the required
                                // age field never holds 0.
                                etAge.setText(String.valueOf(age == 0 ? 1 : age));
                            }
                        }
                    }, year, month, day).show();
        } else if (v == tvOtp) {
            // The typed number is sent as it stands; sendOTP adds the country code.
            sendOTP(etMobile.getText());
        } else if (v == tvOtp1) {
            verifyOTP(etMobile.getText(), etOtp.getText());
        } else if (v == ivPhoneIcon) {
            etMobile.setEnabled(true);
            etOtp.setFocusable(true);
            etOtp.requestFocus();
        } else if (v == ivProfile) {
            // The photo is only shown now; it is uploaded later, when the profile is saved.
            addPhoto();
        }
    }

    void addPhoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pickFrom)
                .setItems(new String[]{getString(R.string.camera), getString(R.string.gallery)}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is the camera and item 1 the gallery; ImagePicker receives them
                        // as pick_from 1 and 2.
                        if (which == 0) {
                            getExternalImage(REQ_PHOTO, 1);
                        } else if (which == 1) {
                            getExternalImage(REQ_PHOTO, 2);
                        }
                    }
                });
        builder.show();
    }

    void getExternalImage(int reqCode, int pickFrom) {
        EventLogger.log("ADD_PROFILE", "image_from", pickFrom == 1 ? "CAMERA" : "GALLERY");
        // ImagePicker is asked for an uncropped image with size 300; its result comes back under
        // reqCode with the file path in the data_uri extra.
        Intent i = new Intent(this, ImagePicker.class);
        i.putExtra("pick_from", pickFrom);
        i.putExtra("size", 300);
        i.putExtra("isCrop", false);
        startActivityForResult(i, reqCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no data or no extras leaves the current photo and imagePath unchanged.
        if (requestCode == REQ_PHOTO && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                try {
                    imagePath = extras.getString("data_uri");
                    Bitmap photo = Utils.getStorageBitmap(this, imagePath);
                    ivProfile.setImageBitmap(photo);
                } catch (FileNotFoundException e) {
                    // A save then keeps the photo it had instead of uploading an unreadable file.
                    imagePath = "";
                    Utils.showToast(this, R.string.errorImagePic);
                    e.printStackTrace();
                }
            }
        }
        if (requestCode == PICK_CONTACT && resultCode == RESULT_OK) {
            // Setting the number runs the mobile watcher, so a picked contact always starts out
            // unverified.
            etMobile.setText(Utils.getMobile(getContext(), data));
            EventLogger.log("ADD_PROFILE", "contact_from", "phone:" + etMobile.getText());
        }
    }

    /**
     * Called right after a successful send, before the countdown starts, so the label leaves the
     * resend state.
     */
    void upateUI() {
        afterTimecomplet = false;
        rrSendOtp.setVisibility(View.VISIBLE);
        setClickableInfo();
    }

    /**
     * Stops the visible countdown and returns the label to the request state; the stored expiry is
     * not cleared, so a later updateTimer, as in the next onCreate, can resume it.
     */
    void resetOtpState() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        time = "00:00";
        afterTimecomplet = false;
        tvOtp.setEnabled(true);
        setClickableInfo();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The countdown is cancelled on back as well as in onDestroy.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Leaving by the up arrow or after a save also stops the countdown; the stored expiry stays.
     */
    @Override
    protected void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        super.onDestroy();
    }

    void updateTimer() {
        // Zero in AppPreferences means no countdown; any other value is the expiry in epoch
        // milliseconds written by sendOTP.
        if (AppPreferences.getOtpSentTime(mAction) == 0) {
            time = "00:00";
            setClickableInfo();
            if (mTimer != null) {
                mTimer.cancel();
            }
        } else {
            if (mTimer != null) {
                mTimer.cancel();
            }
            // Runs for the time left until the stored expiry, ticking every second; an expiry
            // 75000 ms ahead gives min 1 and sec 15, so the first tick shows "(01:15)".
            mTimer = new CountDownTimer(AppPreferences.getOtpSentTime(mAction) - System.currentTimeMillis(), 1000) {
                public void onTick(long millisUntilFinished) {
                    long hrs = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                    // Whole hours are removed from the minutes, and whole minutes from the
                    // seconds, so each part stays under 60.
                    long min = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - hrs * 60;
                    long sec = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
                    time = String.format("(%02d:%02d)", min, sec);
                    setClickableInfo();
                }

                public void onFinish() {
                    // Clears the stored expiry and marks the countdown finished; the recursive
                    // call then takes the zero branch, resets time and shows the resend label.
                    AppPreferences.setOtpSentTime(mAction, 0);
                    afterTimecomplet = true;
                    updateTimer();
                }
            };
            mTimer.start();
        }
    }

    void setClickableInfo() {
        // A finished countdown shows resend; otherwise an idle timer shows the request label, and
        // a running one puts the countdown into the not-received text via format.
        String s = time.equals("00:00") ? getString(R.string.requestOTP) : String.format(getString(R.string.otp_not_received_add_profile), time);
        if (afterTimecomplet) {
            s = getString(R.string.resend);
            tvOtp.setEnabled(true);
        }
        SpannableString ss = new SpannableString(s);
        tvOtp.setText(ss);
    }

    void sendOTP(String mobile) {
        // The number field is locked while the request runs and stays locked after success, so it
        // cannot be typed over between send and verify; both failure paths unlock it.
        etMobile.setEnabled(false);
        // Any new send drops an earlier verification.
        isNumberVerified = false;
        Utils.hideKeyboard(this);
        // The country code +91 is prepended to the typed digits; 5 is passed to ApiClient as it
        // stands.
        ApiClient.sendOTP("+91" + mobile, 5, new Callback<StdSuccess>() {
            @Override
            public void onResponse(Response<StdSuccess> response, Retrofit retrofit) {
                dismissProgressDialog();
                if (response.isSuccess()) {
                    EventLogger.log("ADD_PROFILE", "send_otp", "success");
                    tvOtp.setEnabled(false);
                    etOtp.setEnabled(true);
                    Utils.showToast(AddProfileActivity.this, response.body().getMessage());
                    upateUI();
                    // The expiry is stored as now plus 120000 ms, and updateTimer counts down the
                    // two minutes to it.
                    AppPreferences.setOtpSentTime(mAction, System.currentTimeMillis() + 1000 * 120L);
                    updateTimer();
                } else {
                    EventLogger.log("ADD_PROFILE", "send_otp", "fail");
                    etMobile.setEnabled(true);
                    Utils.showToast(AddProfileActivity.this, ApiClient.parseError(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                EventLogger.log("ADD_PROFILE", "send_otp", "fail_error");
                etMobile.setEnabled(true);
                dismissProgressDialog();
                Utils.showToast(AddProfileActivity.this, t.getMessage());
            }
        });
        // The progress dialog appears once the request has been handed to ApiClient; each callback
        // path dismisses it.
        showProgressDialog();
    }

    public void verifyOTP(String mobile, final String otp) {
        Utils.hideKeyboard(this);
        ApiClient.varifyOTP("+91" + mobile, otp, new Callback<StdSuccess>() {
            @Override
            public void onResponse(Response<StdSuccess> response, Retrofit retrofit) {
                dismissProgressDialog();
                if (response.isSuccess()) {
                    EventLogger.log("ADD_PROFILE", "verify_otp", "success");
                    // Kept so saveData can send the accepted code with the profile.
                    successOtp = otp;
                    Utils.showToast(AddProfileActivity.this, "SUCCESS");
                    rrSendOtp.setVisibility(View.GONE);
                    // With the contact icon disabled, a picked contact can no longer replace the
                    // verified number.
                    ivPhoneIcon.setEnabled(false);
                    isNumberVerified = true;
                } else {
                    EventLogger.log("ADD_PROFILE", "verify_otp", "fail");
                    Utils.showToast(AddProfileActivity.this, ApiClient.parseError(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                EventLogger.log("ADD_PROFILE", "verify_otp", "fail_error");
                dismissProgressDialog();
                Utils.showToast(AddProfileActivity.this, t.getMessage());
            }
        });
        showProgressDialog("Validating OTP");
    }

    public void saveProfile() {
        boolean isError = false;
        // Every check runs, so all empty required fields get their errors at once instead of one
        // at a time.
        if (TextUtils.isEmpty(etFirst.getText())) {
            etFirst.setError(getString(R.string.error_required));
            isError = true;
        }
        if (TextUtils.isEmpty(etLast.getText())) {
            etLast.setError(getString(R.string.error_required));
            isError = true;
        }
        if (TextUtils.isEmpty(etDob.getText())) {
            etDob.setError(getString(R.string.error_required));
            isError = true;
        }
        if (TextUtils.isEmpty(etAge.getText())) {
            etAge.setError(getString(R.string.error_required));
            isError = true;
        }
        // Email is optional; it is checked only when something was typed.
        if (!TextUtils.isEmpty(etEmail.getText()) && !Utils.isValidEmail(etEmail.getText())) {
            etEmail.setError(getString(R.string.invalid_email_address));
            isError = true;
        }

        // A secondary number is optional, but a given one needs at least 10 characters; no OTP is
        // asked for it.
        if (!TextUtils.isEmpty(etSecondaryPhone.getText()) && etSecondaryPhone.getText().length() < 10) {
            etSecondaryPhone.setError(getString(R.string.invalid_number));
            isError = true;
        }


        if (!isError) {
            // Gender and relation are checked only after the field checks pass, with one toast at
            // a time.
            if (!rbFemale.isChecked() && !rbMale.isChecked()) {
                Utils.showToast(this, "Select Gender");
            } else if (spnrRelation.getSelectedItemPosition() == 0) {
                Utils.showToast(this, "Select Relation");
            } else if (!isError) {

                // A non-empty unverified number blocks saving, also once an OTP was sent for it (the
                // number field is then locked).
                if (!TextUtils.isEmpty(etMobile.getText()) && !isNumberVerified) {
                    Utils.showToast(this, "Please verify mobile number first");
                } else if (!TextUtils.isEmpty(imagePath) && !TextUtils.isEmpty(etMobile.getText())) {
                    uploadProfilePic();

                } else {
                    // An empty mobile number needs explicit confirmation before saving, with or
                    // without a new photo to upload first.
                    if (TextUtils.isEmpty(etMobile.getText())) {
                        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
                        dlgAlert.setMessage(R.string.add_profile_mobile_warning);
                        dlgAlert.setTitle(R.string.app_name);
                        dlgAlert.setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (!TextUtils.isEmpty(imagePath))
                                            uploadProfilePic();
                                        else
                                            saveData();
                                    }
                                });
                        dlgAlert.setNegativeButton("No",
                                null);
                        dlgAlert.setCancelable(false);
                        dlgAlert.create().show();
                    } else {
                        saveData();
                    }

                }
            }
        }
    }

    public void saveData() {
        mPatientAdd = new PatientAddProfile();
        mPatientAdd.setFirstName(etFirst.getText());
        mPatientAdd.setLastName(etLast.getText());
        // Sex is sent as "f" or "m", with an empty string when neither button is checked.
        mPatientAdd.setSex(rbFemale.isChecked() ? "f" : rbMale.isChecked() ? "m" : "");
        mPatientAdd.setDob(Utils.getText(etDob));
        mPatientAdd.setEmail(etEmail.getText());
        if (!TextUtils.isEmpty(etMobile.getText())) {
            // The same +91 prefix as in sendOTP and verifyOTP, so the stored number matches the
            // one the OTP was sent to.
            mPatientAdd.setMobile("+91" + etMobile.getText());
        } else {
            // This OTP value is overwritten below by successOtp, which is empty unless
            // verification succeeded.
            mPatientAdd.setOtp("");
            mPatientAdd.setMobile("");
        }
        mPatientAdd.getExtraInfo().setCity(etCity.getText());
        mPatientAdd.getExtraInfo().setBloodGroup(sprBloodGroup.getSelectedItem().toString());
        mPatientAdd.setAge(etAge.getText());
        mPatientAdd.setRelation(spnrRelation.getSelectedItem().toString());
        mPatientAdd.setSecondaryContactNumber(etSecondaryPhone.getText());
        mPatientAdd.setOtp(successOtp);
        // imageUrl stays empty unless uploadProfilePic succeeded, so otherwise no photo URL is
        // set.
        if (!TextUtils.isEmpty(imageUrl)) {
            mPatientAdd.setPhotoUrl(imageUrl);
        }
        ApiClient.addProfile(mPatientAdd, new Callback<StdSuccess>() {
            @Override
            public void onResponse(Response<StdSuccess> response, Retrofit retrofit) {
                dismissProgressDialog();
                if (response.isSuccess()) {
                    Utils.showToast(AddProfileActivity.this, R.string.msg_profile_created);
                    EventLogger.log("ADD_PROFILE", "add_profile", "success");
                    // Other parts of the app are told through PrivotiaService that the profile list
                    // changed, before this screen closes.
                    Intent intent = new Intent(getContext(), PrivotiaService.class);
                    intent.setAction("com.dalreren.privotia.PROFILE_UPDATED");
                    startService(intent);
                    // The screen closes only after the server accepted the profile; on failure the
                    // form stays filled in so the user can retry.
                    finish();
                } else {
                    EventLogger.log("ADD_PROFILE", "add_profile", "fail");
                    Utils.showToast(AddProfileActivity.this, ApiClient.parseError(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                EventLogger.log("ADD_PROFILE", "add_profile", "fail_error");
                dismissProgressDialog();
                Utils.showToast(AddProfileActivity.this, t.getMessage());
            }
        });
        showProgressDialog();
    }

    void uploadProfilePic() {
        ApiClient.uploadContent(imagePath, new Callback<List<ContentUpload>>() {
            @Override
            public void onResponse(Response<List<ContentUpload>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    // Only the first returned item's URL is used; clearing imagePath lets a retry
                    // after a failed profile save reuse the URL without uploading again.
                    imageUrl = response.body().get(0).getUrl();
                    imagePath = "";
                    saveData();
                } else {
                    // saveData is not reached here; imagePath stays set, so the next save tries
                    // the upload again.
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
        // When the upload succeeds, saveData shows its own progress dialog for the profile
        // request.
        showProgressDialog("Uploading profile picture");
    }
}
