/*
 * Screen for capturing page photos of a prescription or lab report, uploading them one at a time,
 * and then creating or updating the document on the server. The intent's type, action, patient and
 * document extras choose the mode; edit mode preloads pages that already have server URLs, while
 * add mode opens the camera at once. Save starts a chain in which each upload callback calls
 * uploadDocuments again until no file lacks a URL. The finished page list is then sent, and a
 * success handler updates the local database, starts a sync service and closes the screen.
 */
package privotia.doxpatient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;

import com.dalreren.privotia.adapters.DocumentAdapter;
import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.models.ContentUpload;
import com.dalreren.privotia.models.Document;
import com.dalreren.privotia.models.DocumentFile;
import com.dalreren.privotia.models.LabReport;
import com.dalreren.privotia.models.ReportPage;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.utils.ImageUtils;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.HorizontalListView;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class AddDocumentThreeActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Request code shared by every camera launch; onActivityResult accepts a result only when it
     * carries this code.
     */
    public final static int REQ_CAMERA = 123;
    HorizontalListView lvImages;
    ImageView icRemove;
    ImageView ivDocument;
    Button btnSave;
    DBAdapter db;
    int mType = AddDocumentTwoActivity.TYPE_PRESCRIPTION;
    Document mDocument = null;
    String mPatientId = "";
    String mAction = "add";
    /**
     * Number of files without a URL, counted when Save is pressed, used only as the denominator of
     * the upload progress text.
     */
    int mUploadImageCount = 0;
    int mUploadIndex;
    /**
     * Set when a page is added or removed; it makes back and home show the exit warning, and it
     * lets reportSuccess delete downloads of pages the edited report no longer has.
     */
    boolean isDurty = false;
    DocumentAdapter mAdapter;

    /**
     * Reads the mode from the intent, wires the views and an empty adapter with no active index,
     * then defers filling or capturing to a posted task.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_profile);

        db = new DBAdapter(this);

        mType = getIntent().getIntExtra("type", AddDocumentTwoActivity.TYPE_PRESCRIPTION);
        setTitle(getString(mType == AddDocumentTwoActivity.TYPE_PRESCRIPTION ? R.string.add_prescription : R.string.add_report));
        mPatientId = getIntent().getStringExtra("patient_id");
        mDocument = (Document) getIntent().getSerializableExtra("document");
        mAction = getIntent().getStringExtra("action");

        // A missing action falls back to add, so the later mAction.equals calls never run on null.
        if (TextUtils.isEmpty(mAction)) {
            mAction = "add";
        }

        icRemove = (ImageView) findViewById(R.id.imageViewCancel);
        ivDocument = (ImageView) findViewById(R.id.imageViewProfile);
        lvImages = (HorizontalListView) findViewById(R.id.listView);
        btnSave = (Button) findViewById(R.id.buttonSave);

        icRemove.setOnClickListener(this);
        btnSave.setOnClickListener(this);


        mAdapter = new DocumentAdapter(this);
        mAdapter.setActiveIndex(-1);

        lvImages.setAdapter(mAdapter);
        lvImages.setOnItemClickListener(this);

        // Runs about 10 ms after onCreate returns rather than inline; updateActiveDocumentImage
        // reads ivDocument.getHeight() when this task runs.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAction.equals("edit")) {
                    // Each existing page gets the local download path from the database plus its
                    // server URL; the non-empty URL keeps it out of the upload queue when saving.
                    for (ReportPage page : mDocument.getPages()) {
                        mAdapter.addDocument(new DocumentFile(db.getFileToDownloadPath(page.getDocumentUrl()), page.getDocumentUrl()));
                    }

                    if (mAdapter.getDocuments().size() > 0) {
                        mAdapter.setActiveIndex(0);
                        updateActiveDocumentImage();
                    }

                    icRemove.setVisibility(mAdapter.getDocuments().size() == 0 ? View.GONE : View.VISIBLE);
                } else {
                    startActivityForResult(new Intent(getContext(), CameraActivity.class), REQ_CAMERA);
                }
            }
        }, 10);
        // The adapter is still empty here, so the remove icon starts hidden until pages are loaded
        // or captured.
        icRemove.setVisibility(mAdapter.getDocuments().size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the active file scaled to the image view's current height, or clears the view when
     * there is no active file or its file does not exist on disk.
     */
    void updateActiveDocumentImage() {
        if (mAdapter.getActiveDocumentFile() != null && mAdapter.getActiveDocumentFile().isExist()) {
            ivDocument.setImageBitmap(ImageUtils.getResizedBitmapHeight(ImageUtils.getBitmapFromFile(Uri.parse(mAdapter.getActiveDocumentFile().getPath()).toString()), ivDocument.getHeight()));
        } else {
            ivDocument.setImageBitmap(null);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // The toolbar home button follows the same rule as the back key: leave at once when
            // nothing changed, otherwise ask first.
            if (!isDurty) {
                finish();
            } else {
                exitWarning();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view == icRemove) {
            // Acts only when the active index points inside the list; the removed entry's delete()
            // is called on the returned file.
            if (mAdapter.getActiveIndex() >= 0 && mAdapter.getActiveIndex() < mAdapter.getDocuments().size()) {
                isDurty = true;
                mAdapter.removeDocument(mAdapter.getActiveIndex()).delete();
                // After removal the selection resets to the first entry, or to -1 when the adapter
                // count is 1.
                mAdapter.setActiveIndex(mAdapter.getCount() == 1 ? -1 : 0);
                updateActiveDocumentImage();
            }

            icRemove.setVisibility(mAdapter.getDocuments().size() == 0 ? View.GONE : View.VISIBLE);
            // Save is disabled once the list is empty and re-enabled here or in onActivityResult
            // when pages exist.
            btnSave.setEnabled(mAdapter.getDocuments().size() != 0);
        }

        if (view == btnSave) {
            // upload and save

            mUploadImageCount = 0;

            // Only files without a URL are counted, so after a failed upload a second Save counts
            // just the remaining files; for example three pages with one already uploaded give a
            // count of 2.
            for (DocumentFile file : mAdapter.getDocuments()) {
                if (TextUtils.isEmpty(file.getUrl())) {
                    mUploadImageCount++;
                }
            }

            mUploadIndex = 0;

            uploadDocuments();
        }
    }

    /**
     * Returns the first file in adapter order whose URL is empty, or null when every file has one;
     * upload order therefore follows list order.
     */
    public DocumentFile getNextDocumentForUpload() {
        for (DocumentFile file : mAdapter.getDocuments()) {
            if (TextUtils.isEmpty(file.getUrl())) {
                return file;
            }
        }
        return null;
    }

    /**
     * One step of the upload chain: each successful upload stores the returned URL on the file and
     * calls this method again, so the next call picks the following file without a URL.
     */
    void uploadDocuments() {
        final DocumentFile file = getNextDocumentForUpload();

        if (file == null) {
            // Reached when nothing is left to upload; pages are numbered from 1 in list order,
            // e.g. three files become pages "1", "2" and "3" with their URLs.
            List<ReportPage> pages = new ArrayList<>();

            int page_num = 1;
            for (DocumentFile documentFile : mAdapter.getDocuments()) {
                pages.add(new ReportPage(String.valueOf(page_num++), documentFile.getUrl()));
            }

            mDocument.setPages(pages);

            // Type and action choose one of four server calls; an action other than add is treated
            // as an update.
            if (mType == AddDocumentTwoActivity.TYPE_REPORT) {
                if (mAction.equals("add")) {
                    createReport();
                } else {
                    editReport();
                }
            } else if (mType == AddDocumentTwoActivity.TYPE_PRESCRIPTION) {
                if (mAction.equals("add")) {
                    createPrescription();
                } else {
                    updatePrescription();
                }
            }
            return;
        }

        ApiClient.uploadContent(file.getPath(), new Callback<List<ContentUpload>>() {
            @Override
            public void onResponse(Response<List<ContentUpload>> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    // Only the first ContentUpload in the response body is read; setting its URL
                    // takes this file out of getNextDocumentForUpload.
                    file.setUrl(response.body().get(0).getUrl());

                    mAdapter.notifyDataSetChanged();

                    uploadDocuments();
                } else {
                    // On an error the chain stops; files uploaded so far keep their URLs, so Save
                    // resumes with the rest.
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

        // The index grows after the request is queued, so the first file shows "Uploading document
        // 1/2" when two files need uploading.
        mUploadIndex++;
        showProgressDialog("Uploading document " + mUploadIndex + "/" + mUploadImageCount);
    }

    /**
     * Posts the assembled document as a new prescription for the patient; a successful response
     * goes to prescriptionSuccess.
     */
    void createPrescription() {
        ApiClient.createPrescription(mPatientId, mDocument, new Callback<Document>() {
            @Override
            public void onResponse(Response<Document> response, Retrofit retrofit) {
                dismissProgressDialog();
                if (response.isSuccess()) {
                    prescriptionSuccess(response.body());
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
        showProgressDialog(getString(R.string.prescription_creating));
    }


    void updatePrescription() {
        // Updates the prescription identified by the set_id extra with the new page list.
        ApiClient.updateScannedPrescription(mPatientId, getIntent().getStringExtra("set_id"), mDocument, new Callback<Document>() {
            @Override
            public void onResponse(Response<Document> response, Retrofit retrofit) {
                dismissProgressDialog();
                if (response.isSuccess()) {
                    prescriptionSuccess(response.body());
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
     * Applies optional moves in the local database: a doctor move when moveDoctorOld is present
     * and a profile move when movePatientOld is present, both keyed by set_id.
     */
    void prescriptionSuccess(Document document) {
        if (getIntent().hasExtra("moveDoctorOld")) {
            db.movePrescriptionToDoctor(
                    getIntent().getStringExtra("moveDoctorOld"),
                    getIntent().getStringExtra("moveDoctorTypeOld"),
                    document.getDoctorId(),
                    document.getDoctorType(),
                    getIntent().getStringExtra("set_id")
            );
        }
        if (getIntent().hasExtra("movePatientOld")) {
            db.movePrescriptionToProfile(
                    getIntent().getStringExtra("movePatientOld"),
                    mPatientId,
                    getIntent().getStringExtra("set_id")
            );
        }
        // Marks the prescriptions for this doctor and patient as not downloaded before starting
        // the sync service action.
        db.markPrescriptionDownloaded(document.getDoctorId(), document.getDoctorType(), mPatientId, false);
        Intent intent = new Intent(getContext(), PrivotiaService.class);
        intent.setAction("com.dalreren.privotia.ACTION_SYNC_DOCTOR_REPORT");
        startService(intent);
        Utils.showToast(getContext(), mAction.equals("edit") ? R.string.prescription_updated : R.string.prescription_added);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Stores the returned report locally with its page count (0 when pages is null) and pages
     * marked not downloaded.
     */
    void reportSuccess(LabReport report) {
        report.setCount(report.getPages() != null ? report.getPages().size() : 0);
        report.setPagesDownloaded(false);

        // Runs only when pages changed: old pages whose URL appears nowhere in the new report have
        // their downloaded files removed; if the new page list is null nothing is removed.
        if (isDurty) {
            LabReport oldReport = db.getReport(report.getId());
            if (oldReport != null) {
                for (ReportPage oldPage : oldReport.getPages()) {

                    boolean isFound = false;

                    if (report.getPages() != null) {
                        for (ReportPage newPage : report.getPages()) {
                            isFound = oldPage.getDocumentUrl().equals(newPage.getDocumentUrl());
                            if (isFound) {
                                break;
                            }
                        }
                    } else {
                        isFound = true;
                    }

                    if (!isFound) {
                        db.removeDownloadFile(oldPage.getDocumentUrl());
                    }
                }
            }
        }

        db.addUpdateLabReport(report);

        // When the report came from another profile, the local record keyed by report_id is moved
        // to the current patient.
        if (getIntent().hasExtra("movePatientOld")) {
            db.moveReportToProfile(
                    getIntent().getStringExtra("movePatientOld"),
                    mPatientId,
                    getIntent().getStringExtra("report_id")
            );
        }

        Intent intent = new Intent(getContext(), PrivotiaService.class);
        intent.setAction("com.dalreren.privotia.ACTION_SYNC_DOCTOR_REPORT");
        startService(intent);

        // Broadcast after the local store is updated, so receivers of REPORT_UPDATED see the saved
        // report.
        sendBroadcast(new Intent("com.dalreren.privotia.REPORT_UPDATED"));

        Utils.showToast(getContext(), mAction.equals("edit") ? R.string.report_updated : R.string.report_added);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Sends the page list as an update to the report identified by the report_id extra.
     */
    void editReport() {
        ApiClient.editLabReport(mPatientId, getIntent().getStringExtra("report_id"), mDocument, new Callback<LabReport>() {
            @Override
            public void onResponse(Response<LabReport> response, Retrofit retrofit) {
                dismissProgressDialog();
                if (response.isSuccess()) {
                    reportSuccess(response.body());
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
     * Creates a new lab report; on success the progress dialog is not dismissed here, and
     * reportSuccess finishes the activity.
     */
    void createReport() {
        ApiClient.createLabReport(mPatientId, mDocument, new Callback<LabReport>() {
            @Override
            public void onResponse(Response<LabReport> response, Retrofit retrofit) {
                if (response.isSuccess()) {
                    reportSuccess(response.body());
                } else {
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
        showProgressDialog(getString(R.string.report_creating));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While the list size differs from DocumentAdapter.MAX_IMAGES, the last adapter position
        // (position + 1 equal to the count) opens the camera; any other tap selects that page and
        // shows it.
        if (mAdapter.getDocuments().size() != DocumentAdapter.MAX_IMAGES && mAdapter.getCount() == (position + 1)) {
            startActivityForResult(new Intent(this, CameraActivity.class), REQ_CAMERA);
        } else {
            mAdapter.setActiveIndex(position);
            updateActiveDocumentImage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A new capture is stored with an empty URL so Save will upload it, and it becomes the
        // active page.
        if (resultCode == RESULT_OK && requestCode == REQ_CAMERA && data != null) {
            isDurty = true;
            mAdapter.addDocument(new DocumentFile(data.getStringExtra("path"), ""));
            mAdapter.setActiveIndex(mAdapter.getDocuments().size() - 1);
            updateActiveDocumentImage();
        }

        // Runs on every result, including a cancelled camera, so the remove icon and Save button
        // match the current list size.
        icRemove.setVisibility(mAdapter.getDocuments().size() == 0 ? View.GONE : View.VISIBLE);
        btnSave.setEnabled(mAdapter.getDocuments().size() != 0);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (!isDurty) {
            super.onBackPressed();
        } else {
            exitWarning();
        }
    }

    /**
     * Confirmation dialog that cannot be dismissed by tapping outside; Yes finishes without
     * saving, No only closes the dialog.
     */
    void exitWarning() {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setMessage(R.string.add_doc_exit_warning);
        dlgAlert.setTitle(R.string.app_name);
        dlgAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        dlgAlert.setNegativeButton("No", null);
        dlgAlert.setCancelable(false);
        dlgAlert.create().show();
    }
}
