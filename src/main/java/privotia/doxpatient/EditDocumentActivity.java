/*
 * Loads one stored prescription set or lab report from the local database, fills a date, profile
 * and either doctor or description form, and lets the user change it in one of three ways.
 * onCreate picks the branch from the "type" extra and fills the shared state (mType, mCalendar,
 * mPatientId and the doctor fields). Suggestion clicks and the doctor text watcher then keep
 * mDoctorId, mDoctorName and mDoctorType in step with the typed text. "Pages" validates and hands
 * a Document to AddDocumentThreeActivity, whose RESULT_OK closes this screen. "Save" (reports
 * only) and "Delete" call the server first and change the local database only when the reply
 * succeeds.
 */
package privotia.doxpatient;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.Spinner;

import com.dalreren.privotia.adapters.DoctorAutoCompleteAdapter;
import com.dalreren.privotia.adapters.ProfileSpinnerAdapter;
import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.models.Doctor;
import com.dalreren.privotia.models.Document;
import com.dalreren.privotia.models.LabReport;
import com.dalreren.privotia.models.Prescription;
import com.dalreren.privotia.models.ReportPage;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.SingleLineAutoCompleteTextView;
import com.dalreren.privotia.view.TextInput;
import com.squareup.okhttp.ResponseBody;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Edits or deletes a stored document: a prescription set ("id" of one of its prescriptions, plus
 * "doctor_id" and "doctor_type") or a lab report ("id" of the report). The details form is
 * AddDocumentTwoActivity's; "pages" continues in AddDocumentThreeActivity's edit mode, which saves
 * details and pages together. A report's date and description can also be saved alone, which
 * returns the extra "updated". Every change returns RESULT_OK.
 */
public class EditDocumentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The values of AddDocumentTwoActivity's types, which AddDocumentThreeActivity reads.
     */
    public static final int TYPE_PRESCRIPTION = 0, TYPE_REPORT = 1;
    /**
     * Request code for AddDocumentThreeActivity; only a RESULT_OK under this code closes the
     * screen in onActivityResult.
     */
    static final int REQ_PAGES = 123;

    /**
     * Read from the "type" extra in onCreate; a missing extra leaves it a prescription.
     */
    int mType = TYPE_PRESCRIPTION;
    DBAdapter db;
    EditText etDate;
    TextInput etDescription;
    SingleLineAutoCompleteTextView acDoctorName;
    Spinner sprProfiles;
    Button btnSave, btnPages, btnDelete;
    ProfileSpinnerAdapter mAdapter;
    DoctorAutoCompleteAdapter mAutoCompleteAdapter;
    /**
     * Holds the chosen date; pickDate writes it and getDocument and saveReportDetails format it,
     * so the text in etDate is for display only.
     */
    Calendar mCalendar;

    /**
     * Set only for prescriptions, as mReport is only for reports, so code that uses either one
     * first checks mType.
     */
    Prescription mPrescription;
    /**
     * Every prescription of the edited set, in page order.
     */
    ArrayList<Prescription> mSet;
    LabReport mReport;
    /**
     * The document's patient and doctor before this edit.
     */
    String mPatientId, mOldDoctorId, mOldDoctorType;
    /**
     * The current doctor choice; an empty mDoctorId means the typed name was not picked from the
     * suggestions, which makes getDocument look the doctor up by name.
     */
    String mDoctorId = "", mDoctorName = "", mDoctorType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_document);
        db = new DBAdapter(this);
        etDate = (EditText) findViewById(R.id.editTextDate);
        etDescription = (TextInput) findViewById(R.id.editTextReportName);
        acDoctorName = (SingleLineAutoCompleteTextView) findViewById(R.id.autoCompleteDoctorName);
        sprProfiles = (Spinner) findViewById(R.id.spinnerProfile);
        btnSave = (Button) findViewById(R.id.buttonSave);
        btnPages = (Button) findViewById(R.id.buttonPages);
        btnDelete = (Button) findViewById(R.id.buttonDelete);

        etDate.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnPages.setOnClickListener(this);
        btnDelete.setOnClickListener(this);

        mType = getIntent().getIntExtra("type", TYPE_PRESCRIPTION);
        String created;
        if (mType == TYPE_PRESCRIPTION) {
            setTitle(getString(R.string.ui_edit_prescription));
            // The opened prescription only supplies the set id; the whole set is loaded so that
            // deleting and the pages list cover every page of it.
            mPrescription = db.getPrescription(getIntent().getStringExtra("id"));
            mSet = db.getPrescriptions(mPrescription.getSetId());
            mPatientId = mPrescription.getPatient();
            created = mPrescription.getCreated();
            // The doctor comes from the extras, not from the prescription record; the old values
            // are kept apart so AddDocumentThreeActivity can move the records away from them.
            mOldDoctorId = mDoctorId = getIntent().getStringExtra("doctor_id");
            mOldDoctorType = mDoctorType = getIntent().getStringExtra("doctor_type");
            mDoctorName = db.getDoctorNameById(mDoctorId, mDoctorType).trim();
            etDescription.setVisibility(View.GONE);
            // A prescription set has no details-only update; it is saved with its pages.
            btnSave.setVisibility(View.GONE);
            setUpDoctorName();
        } else {
            setTitle(getString(R.string.ui_edit_report));
            mReport = db.getReport(getIntent().getStringExtra("id"));
            mPatientId = mReport.getPatient();
            created = mReport.getDocumentDate();
            etDescription.setText(mReport.getDocumentDescription());
            // A report has no doctor, so the doctor input is hidden and the doctor fields stay
            // empty strings.
            findViewById(R.id.inputLayoutDoctorName).setVisibility(View.GONE);
        }

        mCalendar = Calendar.getInstance();
        // A created value that does not parse leaves mCalendar at the current time, while etDate
        // still shows what formatDateDDMMYYYY makes of the raw string.
        Date date = Utils.parseDateYYYYMMdd(created);
        if (date != null)
            mCalendar.setTime(date);
        etDate.setText(Utils.formatDateDDMMYYYY(created));

        mAdapter = new ProfileSpinnerAdapter(this);
        // The spinner lists the app's profile relations; the loop selects the row whose id is the
        // document's patient, the last match winning, and with no match the spinner keeps its
        // default row.
        mAdapter.setProfiles(((PrivotiaApp) getApplicationContext()).getProfileRelations());
        sprProfiles.setAdapter(mAdapter);
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (mAdapter.getItem(i).getId().equals(mPatientId))
                sprProfiles.setSelection(i);
        }
    }

    /**
     * The doctor field as in AddDocumentTwoActivity: a suggestion sets id, name and type; typing
     * afterwards drops the id.
     */
    void setUpDoctorName() {
        // Set before the adapter, so no suggestion list opens for the current name.
        acDoctorName.setText(mDoctorName);
        // The adapter starts with the cursor for an empty query, while runQuery later passes null
        // rather than an empty constraint.
        mAutoCompleteAdapter = new DoctorAutoCompleteAdapter(getApplicationContext(), db.getDoctorAutoCompleteCursor(""));
        mAutoCompleteAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                return db.getDoctorAutoCompleteCursor(TextUtils.isEmpty(constraint) ? null : constraint.toString());
            }
        });
        mAutoCompleteAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each suggestion row carries its position as its tag, parsed back here to read
                // that suggestion's name, id and type.
                int position = Integer.parseInt(v.getTag().toString());
                mDoctorName = mAutoCompleteAdapter.getDoctorNameAtPosition(position);
                mDoctorId = mAutoCompleteAdapter.getDoctorIdAtPosition(position);
                mDoctorType = mAutoCompleteAdapter.getDoctorTypeAtPosition(position);
                // mDoctorName is set before this setText, so afterTextChanged sees matching text
                // and keeps the id just chosen.
                acDoctorName.setText(mDoctorName);
                acDoctorName.setSelection(mDoctorName.length());
                acDoctorName.dismissDropDown();
            }
        });
        acDoctorName.setAdapter(mAutoCompleteAdapter);
        // Suggestions open after a single typed character.
        acDoctorName.setThreshold(1);
        acDoctorName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit that makes the text differ from the chosen name clears the name and id;
                // e.g. picking a doctor and then adding one letter leaves mDoctorId empty, so
                // getDocument falls back to a lookup by name. mDoctorType is left as it was, and
                // getDocument ignores it while the id is empty.
                if (!mDoctorName.equals(editable.toString())) {
                    mDoctorName = "";
                    mDoctorId = "";
                }
            }
        });
    }

    /**
     * Checks every rule before returning, so each empty field shows its error at once rather than
     * only the first one found.
     */
    boolean isValid() {
        boolean isError = false;
        if (TextUtils.isEmpty(etDate.getText().toString())) {
            etDate.setError(getString(R.string.error_required));
            isError = true;
        }
        if (mType == TYPE_REPORT && TextUtils.isEmpty(etDescription.getText())) {
            etDescription.setError(getString(R.string.error_required));
            isError = true;
        }
        if (mType == TYPE_PRESCRIPTION && Utils.isEmpty(acDoctorName)) {
            acDoctorName.setError(getString(R.string.error_required));
            isError = true;
        }
        return !isError;
    }

    /**
     * The details as AddDocumentTwoActivity builds them: a typed doctor name is looked up, and
     * stays a "virtual" doctor when no stored doctor has it.
     */
    Document getDocument() {
        Document document = new Document();
        // The date comes from mCalendar, never from the text in etDate.
        document.setDocumentDate(Utils.formatDateyyyyMMddTHHmmssSSZ(mCalendar.getTime()));
        if (mType == TYPE_REPORT) {
            document.setDocumentDescription(etDescription.getText());
        } else if (TextUtils.isEmpty(mDoctorId)) {
            // The doctor stays "virtual" with no id when the lookup returns nothing; when it
            // returns a doctor, that doctor's type and id are used.
            Doctor doc = db.getDoctorByName(Utils.getText(acDoctorName));
            document.setDoctorName(Utils.getText(acDoctorName));
            document.setDoctorType("virtual");
            if (doc != null) {
                document.setDoctorType(doc.getDoctorType());
                document.setDoctorId(doc.getId());
            }
        } else {
            document.setDoctorName(mDoctorName);
            document.setDoctorId(mDoctorId);
            document.setDoctorType(mDoctorType);
        }
        return document;
    }

    String getSelectedPatientId() {
        // Reads whichever profile is selected now, so an edit can move the document to another
        // profile.
        return mAdapter.getItem(sprProfiles.getSelectedItemPosition()).getId();
    }

    @Override
    public void onClick(View v) {
        if (v == etDate) {
            pickDate();
        } else if (v == btnPages) {
            if (isValid())
                editPages();
        } else if (v == btnSave) {
            if (isValid())
                saveReportDetails();
        } else if (v == btnDelete) {
            // Deleting runs only after the user confirms in this dialog.
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
            dlgAlert.setMessage(R.string.ui_delete_document_warning);
            dlgAlert.setTitle(R.string.app_name);
            dlgAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteDocument();
                }
            });
            dlgAlert.setNegativeButton("No", null);
            dlgAlert.create().show();
        }
    }

    void pickDate() {
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int yearVal, int monthOfYear, int dayOfMonth) {
                // c is taken before mCalendar changes, so a past date is judged against the moment
                // of picking.
                Calendar c = Calendar.getInstance();
                long shown = mCalendar.getTimeInMillis();
                // set changes only year, month and day, keeping the time of day of the date shown;
                // picking tomorrow then fails both tests below and restores the previous millis.
                mCalendar.set(yearVal, monthOfYear, dayOfMonth);
                // Only today or past dates, as for a new document; a rejected date gives mCalendar
                // back the date shown.
                if (DateUtils.isToday(mCalendar.getTime().getTime()) || mCalendar.before(c)) {
                    etDate.setError(null);
                    // monthOfYear is zero-based, so March arrives as 2 and is written as "03".
                    etDate.setText(String.format("%02d/%02d/%d", dayOfMonth, monthOfYear + 1, yearVal));
                } else {
                    mCalendar.setTimeInMillis(shown);
                    etDate.setError(getString(R.string.invalid_date));
                    Utils.showToast(getContext(), R.string.invalid_date);
                }
            }
        }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Hands the new details and the current pages to AddDocumentThreeActivity, which saves them
     * and moves the local records to the chosen doctor and profile.
     */
    void editPages() {
        // The details are built and checked here, while the pages still come from the stored
        // records; neither is saved by this screen.
        Document document = getDocument();
        Intent intent = new Intent(this, AddDocumentThreeActivity.class);
        intent.putExtra("action", "edit");
        intent.putExtra("type", mType);
        intent.putExtra("patient_id", getSelectedPatientId());
        intent.putExtra("movePatientOld", mPatientId);
        if (mType == TYPE_PRESCRIPTION) {
            List<ReportPage> pages = new ArrayList<>();
            // Pages are numbered from 1 in set order, e.g. a set of three prescriptions gives
            // pages "1", "2" and "3", each with that prescription's background.
            for (int i = 0; i < mSet.size(); i++) {
                pages.add(new ReportPage(String.valueOf(i + 1), mSet.get(i).getBkg()));
            }
            document.setPages(pages);
            intent.putExtra("set_id", mPrescription.getSetId());
            intent.putExtra("moveDoctorOld", mOldDoctorId);
            intent.putExtra("moveDoctorTypeOld", mOldDoctorType);
        } else {
            document.setPages(mReport.getPages());
            intent.putExtra("report_id", mReport.getId());
        }
        intent.putExtra("document", document);
        startActivityForResult(intent, REQ_PAGES);
    }

    void saveReportDetails() {
        // The values are captured as finals so the callback stores exactly what was sent, even if
        // the form changes while the request is pending.
        final String date = Utils.formatDateyyyyMMddTHHmmssSSZ(mCalendar.getTime());
        final String description = etDescription.getText();
        final String patientId = getSelectedPatientId();
        // Both callback branches dismiss the progress dialog shown right after this call.
        ApiClient.updateLabReports(mReport.getId(), date, description, patientId, new Callback<LabReport>() {
            @Override
            public void onResponse(Response<LabReport> response, Retrofit retrofit) {
                dismissProgressDialog();
                // Only a successful reply updates and saves the local report and announces it with
                // REPORT_UPDATED before returning "updated".
                if (response.isSuccess()) {
                    mReport.setDocumentDate(date);
                    mReport.setDocumentDescription(description);
                    mReport.setPatient(patientId);
                    db.addUpdateLabReport(mReport);
                    sendBroadcast(new Intent("com.dalreren.privotia.REPORT_UPDATED"));
                    Utils.showToast(getContext(), R.string.report_updated);
                    Intent data = new Intent();
                    data.putExtra("updated", true);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // On an error reply the parsed error is shown and the screen stays open with
                    // the form unchanged, so the user can retry.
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
     * A prescription is deleted with its whole set, on the server and then locally.
     */
    void deleteDocument() {
        // One callback serves both types and branches on mType again to remove the matching local
        // records.
        Callback<ResponseBody> callback = new Callback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> response, Retrofit retrofit) {
                dismissProgressDialog();
                if (response.isSuccess()) {
                    if (mType == TYPE_PRESCRIPTION) {
                        // The server call deletes by set id, so every prescription of the set is
                        // removed locally too; the prescription count is then refreshed and
                        // DOCTOR_UPDATED sent.
                        for (Prescription prescription : mSet) {
                            db.deletePrescription(prescription.getId());
                        }
                        db.updatePrescriptionCount();
                        sendBroadcast(new Intent("com.dalreren.privotia.DOCTOR_UPDATED"));
                    } else {
                        db.deleteLabReport(mReport.getId());
                        sendBroadcast(new Intent("com.dalreren.privotia.REPORT_UPDATED"));
                    }
                    Utils.showToast(getContext(), R.string.ui_document_deleted);
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Utils.showToast(getContext(), ApiClient.parseError(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                dismissProgressDialog();
                Utils.showToast(getContext(), t.getMessage());
            }
        };
        // Prescriptions are deleted by set id, reports by report id.
        if (mType == TYPE_PRESCRIPTION)
            ApiClient.deletePrescription(mPrescription.getSetId(), callback);
        else
            ApiClient.deleteLabReports(mReport.getId(), callback);
        showProgressDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Saved pages close this screen too, and the viewer behind it.
        if (requestCode == REQ_PAGES && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
        // Any other result, such as backing out of the pages screen, leaves this screen open with
        // its form as it was.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes without setting a result, so the caller receives RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
