/*
 * Lets the patient share one prescription or lab report, named by the launching intent, with an
 * email address, a phone number, a registered doctor chosen from a spinner, or any mix of these.
 * onCreate fills the spinner from the local doctor list and wires a contact picker that fills the
 * phone field. onClick checks the fields and the terms checkbox, then share builds a JSON request
 * and posts it through ApiClient. On success a background service is asked to refresh share
 * history. If a phone was entered, an SMS body is kept in mSMSBody while the SEND_SMS permission
 * is requested, and the permission callbacks send it or just close the screen.
 */
package privotia.doxpatient;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.models.Doctor;
import com.dalreren.privotia.models.Patient;
import com.dalreren.privotia.models.SharePrescription;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.TextInput;

import java.util.List;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class SharePrescriptionActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Request code for the contact picker; onActivityResult reads the picked contact only when
     * this code comes back.
     */
    public final int PICK_CONTACT = 2;
    Spinner sprRegisterDoctor;
    Button btnConfirmShare;
    TextInput etEmail;
    TextInput etPhone;
    CheckBox cbCheckBox;
    ImageView ivPhoneIcon;
    PrivotiaApp mApplication;
    DBAdapter db;
    List<Doctor> doctorList;
    /**
     * Spinner labels: index 0 is the prompt and index i+1 is doctorList entry i, so spinner
     * positions are one ahead of list positions.
     */
    String[] mRegisterDoc;
    /**
     * Set from the intent in onCreate. It picks the model name sent in the request and the wording
     * of the toast and the SMS.
     */
    boolean isPrescription = true;
    /**
     * Id of the single record being shared; it is sent as the only element of modelids.
     */
    String modelId;
    /**
     * Looked up by the intent's patient id; its first name goes into the SMS body.
     */
    Patient patient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_prescription);
        Utils.hideKeyboard(this);
        setTitle(R.string.share_document);
        db = new DBAdapter(this);
        doctorList = db.getDoctorList("real");
        // One extra slot for the prompt: with three doctors the array has four entries.
        mRegisterDoc = new String[doctorList.size() + 1];
        mRegisterDoc[0] = getString(R.string.select_doctor);
        for (int i=0; i<doctorList.size(); i++){
            Doctor doctor = doctorList.get(i);
            mRegisterDoc[i+1] = "Dr. " + doctor.getFullName();
        }
        mApplication = (PrivotiaApp) getApplicationContext();
        cbCheckBox = findViewById(R.id.checkBoxAccept);
        sprRegisterDoctor = findViewById(R.id.spinnerDoctors);
        btnConfirmShare = findViewById(R.id.buttonConfirmShare);
        etEmail = findViewById(R.id.editTextShareEmail);
        etPhone = findViewById(R.id.editTextShareMobile);
        isPrescription = getIntent().getBooleanExtra("is_prescription", true);
        modelId = getIntent().getStringExtra("model_id");
        patient = db.getPatientById(getIntent().getStringExtra("patient_id"));
        btnConfirmShare.setOnClickListener(this);
        setClickableInfo();
        // The terms box starts unchecked, so the user must tick it before onClick will share.
        cbCheckBox.setChecked(false);
        ivPhoneIcon = findViewById(R.id.imageViewContact);
        ivPhoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the picker over phone rows, so the returned URI points at a row whose
                // NUMBER column onActivityResult can read.
                Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(i, PICK_CONTACT);
            }
        });

        sprRegisterDoctor.setAdapter(new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, mRegisterDoc));
        sprRegisterDoctor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // The spinner tag holds the chosen doctor's id: null for the prompt, otherwise
                // doctorList[pos - 1]. For example, position 2 maps to the second doctor. onClick
                // reads this tag, not the position.
                if (pos == 0) {
                    sprRegisterDoctor.setTag(null);
                } else {
                    sprRegisterDoctor.setTag(doctorList.get(pos - 1).getId());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

    }

    /**
     * Turns the terms phrase inside the checkbox label into a link that opens TermsActivity with
     * the bundled terms page.
     */
    void setClickableInfo() {
        String info = getString(R.string.share_terms_and_condition);
        SpannableString ss = new SpannableString(info);

        ClickableSpan clickableSpanRegister = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = new Intent(getContext(), TermsActivity.class);
                intent.putExtra("url", "terms/terms_conditions_en.html");
                intent.putExtra("title", getString(R.string.terms_and_conditions));
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {// override updateDrawState
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // set to false to remove underline
            }

        };
        // The span is applied to the terms phrase within the label, in black. LinkMovementMethod
        // is needed for the span to receive taps.
        Utils.addClickableSpan(ss, clickableSpanRegister, getString(R.string.terms_and_conditions), Color.BLACK);
        cbCheckBox.setText(ss);
        cbCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the contact picker result. It clears the phone field, then appends the first row's
     * number as formatted by Utils.formatMobileNumber; if the cursor has no rows, the field stays
     * blank.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        switch (reqCode) {
            case (PICK_CONTACT):
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor c = getContext().getContentResolver().query(contactData, null, null, null, null);

                    etPhone.setText("");
                    if (c.moveToFirst()) {
                        String contactNumber = c.getString(c.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                        etPhone.append(Utils.formatMobileNumber(contactNumber));
                    }
                    c.close();
                }

                break;
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view == btnConfirmShare) {
            boolean isError = false;
            // Email and phone are optional but must be valid when present, and a phone shorter
            // than 10 characters is rejected. All checks run, so each field can show its own error
            // at the same time.
            if (!TextUtils.isEmpty(etEmail.getText()) && !Utils.isValidEmail(etEmail.getText())) {
                isError = true;
                etEmail.setError(getString(R.string.invalid_email_address));
            }
            if (!TextUtils.isEmpty(etPhone.getText()) && etPhone.getText().length() < 10) {
                isError = true;
                etPhone.setError(getString(R.string.invalid_number));
            }
            // At least one recipient is required: an email, a phone or a doctor other than the
            // prompt at position 0.
            if (TextUtils.isEmpty(etEmail.getText()) && TextUtils.isEmpty(etPhone.getText())
                    && sprRegisterDoctor.getSelectedItemPosition() == 0) {
                isError = true;
                Utils.showToast(this, R.string.at_least_one);
            }

            if (!isError) {
                // The terms checkbox is checked only after the fields pass.
                if (!cbCheckBox.isChecked()) {
                    Utils.showToast(this, R.string.must_agree);
                } else {
                    String email = etEmail.getText().toString().trim();
                    String mobile = etPhone.getText().toString().trim();
                    String registerDoctor = "";
                    if (sprRegisterDoctor.getTag() != null)
                        registerDoctor = sprRegisterDoctor.getTag().toString();
                    // The phone is sent with a +91 prefix, so 9876543210 becomes +919876543210.
                    // share adds it to the request only when the field is not empty.
                    share(email, "+91" + mobile, registerDoctor);
                }
            }
        }
    }

    /**
     * Builds the request: source "P", optional to_email, to_phone and to_doctor, and a
     * sharingentity array holding one object with the model name, the intent's is_smart flag and
     * modelids containing modelId. The progress dialog is shown after the call is queued and is
     * dismissed in both callbacks.
     */
    public void share(final String email, final String mobile, final String registerDoctor) {
        JsonObject data = new JsonObject();
        data.addProperty("source", "P");
        // Each recipient key is added only when its value is present, so the request carries only
        // the channels the user filled in.
        if (!TextUtils.isEmpty(etEmail.getText())
                && Utils.isValidEmail(etEmail.getText()))
            data.addProperty("to_email", email);
        if (!TextUtils.isEmpty(etPhone.getText()))
            data.addProperty("to_phone", mobile);
        if (!TextUtils.isEmpty(registerDoctor))
            data.addProperty("to_doctor", registerDoctor);

        JsonArray arrayData = new JsonArray();
        JsonObject entity = new JsonObject();
        if (isPrescription)
            entity.addProperty("model", "prescription");
        else
            entity.addProperty("model", "labreports");
        entity.addProperty("is_smart", getIntent().getBooleanExtra("is_smart", false));
        JsonArray ids = new JsonArray();
        ids.add(modelId);
        entity.add("modelids", ids);
        arrayData.add(entity);

        data.add("sharingentity", arrayData);
        ApiClient.share(data, new Callback<SharePrescription>() {
            @Override
            public void onResponse(Response<SharePrescription> response, Retrofit retrofit) {
                dismissProgressDialog();
                if (response.isSuccess()) {
                    // On success the service is told to refresh share history before the screen
                    // moves on.
                    Intent intent = new Intent(getContext(), PrivotiaService.class);
                    intent.setAction("com.dalreren.privotia.SHARE_HISTORY_UPDATE");
                    startService(intent);
                    SharePrescription prescription = response.body();
                    Utils.showToast(getContext(),
                            isPrescription ? R.string.prescription_shared : R.string.report_shared);
                    String mobile = etPhone.getText().toString().trim();
                    if (!TextUtils.isEmpty(mobile)) {
                        // mSMSBody is filled with the patient's first name, the record kind and
                        // the share URL from the response. It must be set before the permission
                        // request so that onPermissionGranted has a body to send.
                        mSMSBody = String.format(getString(R.string.share_sms_body), patient.getFirstName(),
                                isPrescription ? "prescriptions" : "reports",
                                prescription.getShareUrl());
                        requestPermission(Manifest.permission.SEND_SMS, PERMISSION_REQ_SMS);
                    } else {
                        finish();
                    }
                } else
                    Utils.showToast(getContext(), ApiClient.parseError(response.errorBody()));

            }

            @Override
            public void onFailure(Throwable t) {
                // A network failure only hides the dialog; no message is shown and the screen
                // stays open.
                dismissProgressDialog();
            }
        });
        showProgressDialog();
    }
    /**
     * Pending SMS text, held between the share response and the permission callback; null means no
     * SMS is waiting.
     */
    String mSMSBody = null;

    @Override
    void onPermissionGranted(int reqCode) {
        if (!TextUtils.isEmpty(mSMSBody) && reqCode == PERMISSION_REQ_SMS) {
            String mobile = etPhone.getText().toString().trim();
            SmsManager smsManager = SmsManager.getDefault();
            smsManager.sendTextMessage(mobile, null, mSMSBody, null, null);
            mSMSBody = null;
            finish();
        }
    }

    @Override
    void onPermissionDenied(int reqCode) {
        if (!TextUtils.isEmpty(mSMSBody) && reqCode == PERMISSION_REQ_SMS) {
            finish();
        }
    }

    /**
     * Request code that ties the SEND_SMS permission result back to the pending SMS.
     */
    static final int PERMISSION_REQ_SMS = 1;

}
