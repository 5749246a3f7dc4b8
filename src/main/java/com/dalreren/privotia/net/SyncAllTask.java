/*
 * Runs a full background sync: it pulls the QR-scanned and regular doctor lists, then each
 * profile's prescriptions, then lab reports, stores them through DBAdapter, and downloads their
 * files into the app's download directory. Each list request sends the stored server sync_time as
 * since, and the new value from the response header is saved only once that step's work is done,
 * so a step that throws is repeated from the old point next time. doInBackground runs the steps in
 * a fixed order and keeps the first exception in mException. onPostExecute then turns that into
 * onSyncFinish or onSyncError. DOCTOR_UPDATED and REPORT_UPDATED broadcasts go out as parts of the
 * data land.
 */
package com.dalreren.privotia.net;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.models.Doctor;
import com.dalreren.privotia.models.DoctorList;
import com.dalreren.privotia.models.FileToDownload;
import com.dalreren.privotia.models.LabReport;
import com.dalreren.privotia.models.Patient;
import com.dalreren.privotia.models.Prescription;
import com.dalreren.privotia.models.PrescriptionListResponse;
import com.dalreren.privotia.models.ReportList;
import com.dalreren.privotia.models.ReportPage;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.PoolAsyncTask;

import privotia.doxpatient.PrivotiaApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import java.net.HttpURLConnection;

import retrofit.Response;

public class SyncAllTask extends PoolAsyncTask<Object, Integer, Void> {
    SyncListener mListener = null;
    Context mContext;
    DBAdapter db;
    PrivotiaApp mApp;
    Exception mException = null;
    /**
     * Set in onPreExecute and cleared in onPostExecute, so isRunning() is true from just before
     * the background work until its result is handled.
     */
    boolean isRunning = false;

    public SyncAllTask(Context context, SyncListener listener) {
        mContext = context;
        mApp = (PrivotiaApp) mContext.getApplicationContext();
        db = new DBAdapter(mContext);
        mListener = listener;
    }

    public boolean isRunning() {
        return isRunning;
    }

    @Override
    protected void onPreExecute() {
        isRunning = true;
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Object... params) {
        try {
            // The first step to throw skips every later one, including the device sync stamp and
            // the missing-file pass below.
            updateSmartPrescriptions();
            updateDoctors();
            updateLabReports();
            AppPreferences.setLastSyncPatientDevice(System.currentTimeMillis() / 1000);
            // downloadMissingFiles returns false when it stopped for lack of a connection, which
            // leaves the flag set so the next run tries again; true clears it.
            if (AppPreferences.isDownloadMissingFiles()) {
                AppPreferences.setDownloadMissingFiles(!downloadMissingFiles());
            }
        } catch (Exception e) {
            mException = e;
            e.printStackTrace();
        }

        // Sits outside the try, so counts are refreshed even after a failed step.
        db.updatePrescriptionCount();

        return null;
    }

    void updateSmartPrescriptions() throws IOException {
        // A stored 0 means never synced: it becomes null, Retrofit drops the since query, and the
        // server sends everything; a stored 1234 would be sent as "1234".
        Response<List<DoctorList>> doctorsList = ApiClient.getQRCodeScan(
                String.valueOf(AppPreferences.getLastSyncQRCodeScan()).equals("0") ? null : String.valueOf(AppPreferences.getLastSyncQRCodeScan()));
        // A failed response here is skipped without an exception, unlike in updateDoctors, and the
        // stored sync time stays unchanged.
        if (doctorsList.isSuccess()) {
            for (DoctorList doctorList : doctorsList.body()) {
                for (Doctor doctor : doctorList.getDoctors()) {
                    doctor.setPatientId(doctorList.getPatientId());
                    // Every returned doctor is stored with prescriptionsDownloaded false;
                    // updateDoctors later asks the database for doctors whose prescriptions are
                    // not downloaded.
                    doctor.setPrescriptionsDownloaded(false);
                    db.addUpdateDoctor(doctor);
                }
            }
            String last_sync = doctorsList.headers().get("sync_time");
            // A missing sync_time header stores 0, so the next run fetches everything again; a
            // non-numeric value makes parseLong throw and ends the sync with an error.
            if (TextUtils.isEmpty(last_sync)) last_sync = "0";
            AppPreferences.setLastSyncQRCodeScan(Long.parseLong(last_sync));
        }
    }

    void updateDoctors() throws Exception {
        Response<List<DoctorList>> doctorsList = ApiClient.getDoctorsList(
                String.valueOf(AppPreferences.getLastSyncPatient())
                        .equals("0") ? null : String.valueOf(AppPreferences.getLastSyncPatient()));
        if (doctorsList.isSuccess()) {
            for (DoctorList doctorList : doctorsList.body()) {
                for (Doctor doctor : doctorList.getDoctors()) {
                    doctor.setPatientId(doctorList.getPatientId());
                    doctor.setPrescriptionsDownloaded(false);
                    db.addUpdateDoctor(doctor);
                }
            }
        } else {
            // The parsed error body becomes the exception message that onSyncError receives.
            throw new Exception(ApiClient.parseError(doctorsList.errorBody()));
        }
        db.updatePrescriptionCount();
        // Sent before any prescriptions are fetched so listeners can show the updated doctors
        // early; it is sent again after each doctor's prescriptions.
        mContext.sendBroadcast(new Intent("com.dalreren.privotia.DOCTOR_UPDATED"));
        for (Patient patient : mApp.getProfileRelations()) {
            String doctorIds = db.getDoctorsWhosePrescriptionsAreNotDownloaded(patient.getId());
            if (!TextUtils.isEmpty(doctorIds)) {
                // The database returns comma-separated "doctorId-doctorType" pairs: "12-1,15-2"
                // gives doctor[0]="12", doctor[1]="1", then "15" and "2". Neither part may contain
                // ',' or '-'.
                String[] ids = doctorIds.split(",");
                for (int i = 0; i < ids.length; i++) {
                    String[] doctor = ids[i].split("-");
                    Response<PrescriptionListResponse> preResponse = ApiClient.getPrescriptions(doctor[0], doctor[1], patient.getId());
                    if (preResponse.isSuccess()) {
                        List<String> pids = new ArrayList<>();
                        List<Prescription> prescriptions = preResponse.body().getResults();
                        for (int j = 0; j < prescriptions.size(); j++) {
                            Prescription prescription = prescriptions.get(j);

                            FileToDownload file = db.getFileToDownload(prescription.getBkg());
                            if (file == null) {
                                file = new FileToDownload(prescription.getBkg());
                                // The file name is the URL's hashCode, so the same URL always maps
                                // to the same local file; the name can be negative, for example
                                // "-1234".
                                file.setPath(mApp.getDownloadDirctory().getAbsolutePath() + "/" + file.getUrl().hashCode());
                                db.addUpdateFileToDownload(file);
                            }

                            if (file != null && file.getStatus() != FileToDownload.STATUS_DOWNLOADED) {
                                // The download runs inline and downloadFile never throws, so a
                                // failed image does not stop the prescription sync.
                                downloadFile(file);
                            }

                            db.addUpdatePrescription(prescription, doctor[0], doctor[1], patient.getId());
                            pids.add(prescription.getId());
                        }
                        db.markPrescriptionDownloaded(doctor[0], doctor[1], patient.getId());
                        // Local prescriptions for this doctor and profile that the server did not
                        // list are deleted. An empty server list deletes nothing, and
                        // removeDownloadFile is called only for non-smart ones.
                        if (pids.size() > 0) {
                            List<Prescription> deletePrescriptions = db.getPrescriptionNotIn(doctor[0], doctor[1], patient.getId(), pids);
                            for (Prescription p : deletePrescriptions) {
                                db.deletePrescription(p.getId());
                                if (!p.isSmart()) {
                                    db.removeDownloadFile(p.getBkg());
                                }
                            }
                        }

                        db.updatePrescriptionCount();
                        mContext.sendBroadcast(new Intent("com.dalreren.privotia.DOCTOR_UPDATED"));
                    } else {
                        // One failed prescription request aborts the step before sync_time is
                        // saved, so the next run repeats the doctor-list request with the old
                        // since.
                        throw new Exception("Sync Error");
                    }
                }
            }
        }

        // The doctor list's sync time is saved only after all the prescriptions above were
        // handled.
        String last_sync = doctorsList.headers().get("sync_time");
        if (TextUtils.isEmpty(last_sync)) last_sync = "0";
        AppPreferences.setLastSyncPatient(Long.parseLong(last_sync));
    }

    void updateLabReports() throws Exception {
        Response<List<ReportList>> labReports = ApiClient.getLabReports(
                String.valueOf(AppPreferences.getLastSyncReport())
                        .equals("0") ? null : String.valueOf(AppPreferences.getLastSyncReport()));

        if (labReports.isSuccess()) {
            for (ReportList reportList : labReports.body()) {
                for (LabReport report : reportList.getReports()) {
                    report.setPatient(reportList.getPatientId());
                    // The count comes from the server's page list; for example, 3 pages give a
                    // count of 3.
                    report.setCount(report.getPages().size());
                    report.setPagesDownloaded(false);
                    // For a report already stored, each old page whose document URL is absent from
                    // the new page list has removeDownloadFile called for that URL.
                    LabReport oldReport = db.getReport(report.getId());

                    if (oldReport != null) {
                        for (ReportPage oldPage : oldReport.getPages()) {
                            boolean isFound = false;
                            for (ReportPage newPage : report.getPages()) {
                                isFound = oldPage.getDocumentUrl().equals(newPage.getDocumentUrl());
                                if (isFound) break;
                            }
                            if (!isFound) {
                                db.removeDownloadFile(oldPage.getDocumentUrl());
                            }
                        }
                    }
                    // Reports without a document date are not stored, though their dropped pages
                    // were already removed above.
                    if (!TextUtils.isEmpty(report.getDocumentDate())) {
                        db.addUpdateLabReport(report);
                    }
                }
            }
        } else {
            throw new Exception(labReports.errorBody().string());
        }

        mContext.sendBroadcast(new Intent("com.dalreren.privotia.REPORT_UPDATED"));

        // Read from the database rather than from the response, so it can include reports stored
        // by earlier runs.
        List<LabReport> reports = db.getReportsWhosePagesAreNotDownloaded();
        for (LabReport report : reports) {
            List<String> urls = new ArrayList<>();
            for (ReportPage page : report.getPages()) {
                FileToDownload file = db.getFileToDownload(page.getDocumentUrl());
                // Pages with an empty URL get no file record and no download.
                if (file == null && !TextUtils.isEmpty(page.getDocumentUrl())) {
                    file = new FileToDownload(page.getDocumentUrl());
                    file.setPath(mApp.getDownloadDirctory().getAbsolutePath() + "/" + file.getUrl().hashCode());
                    db.addUpdateFileToDownload(file);
                }

                if (file != null && file.getStatus() != FileToDownload.STATUS_DOWNLOADED) {
                    downloadFile(file);
                }
                urls.add(page.getDocumentUrl());
            }
            // Marked once every page has been tried, whether or not each download succeeded; a
            // failed file is left with STATUS_NEW by downloadFile.
            db.markReportDownloaded(report.getId());
            mContext.sendBroadcast(new Intent("com.dalreren.privotia.REPORT_UPDATED"));
        }
        String last_sync = labReports.headers().get("sync_time");
        if (TextUtils.isEmpty(last_sync)) last_sync = "0";
        AppPreferences.setLastSyncReport(Long.parseLong(last_sync));
    }

    @Override
    protected void onPostExecute(Void result) {
        isRunning = false;
        // With no listener the outcome is dropped; otherwise a null mException means success.
        if (mException == null && mListener != null) {
            mListener.onSyncFinish();
        } else if (mListener != null) {
            mListener.onSyncError(mException);
        }
        super.onPostExecute(result);
    }

    /**
     * Never throws. Any failure sets the status back to new so a later pass can retry.
     */
    private void downloadFile(FileToDownload file) {
        try {
            URL url = new URL(file.getUrl());
            HttpURLConnection conection = (HttpURLConnection) url.openConnection();
            // connect() throws if the server can't be reached, before the local file is touched or
            // the status changes.
            conection.connect();
            // download the file
            InputStream input = new BufferedInputStream(url.openStream(),
                    8192);

            // Output stream
            File f = new File(file.getPath());
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            // DOWNLOADING is saved before any byte is written, so the catch block knows a partial
            // file may exist.
            file.setStatus(FileToDownload.STATUS_DOWNLOADING);
            db.updateDownloadStatus(file);
            OutputStream output = new FileOutputStream(file.getPath());

            byte data[] = new byte[1024];

            int count = 0;
            while ((count = input.read(data)) != -1) {
                // writing data to file
                output.write(data, 0, count);
            }
            // flushing output
            output.flush();
            // closing streams
            output.close();
            input.close();
            file.setStatus(FileToDownload.STATUS_DOWNLOADED);
            db.updateDownloadStatus(file);
        } catch (Exception e) {
            e.printStackTrace();
            // An interrupted download leaves a partial file, which downloadMissingFiles would take
            // for a downloaded one.
            if (file.getStatus() == FileToDownload.STATUS_DOWNLOADING)
                new File(file.getPath()).delete();
            // The status also goes back to NEW for failures that happen before writing began, such
            // as a failed connect.
            file.setStatus(FileToDownload.STATUS_NEW);
            db.updateDownloadStatus(file);
        }
    }

    /**
     * Goes over every file record and downloads again each one whose local file is missing,
     * whatever its status. It returns false as soon as a missing file is found while
     * ConnectivityReceiver reports no connection, and true otherwise, even if some downloads
     * failed, since downloadFile reports nothing.
     */
    public boolean downloadMissingFiles() {
        List<FileToDownload> files = db.getAllFilesToDownload();
        for (FileToDownload file : files) {
            if (!new File(file.getPath()).exists()) {
                if (!ConnectivityReceiver.isConnected(mContext)) {
                    return false;
                }
                // The path is rebuilt under the current download directory, with the same hashCode
                // name, before downloading.
                file.setPath(mApp.getDownloadDirctory().getAbsolutePath() + "/" + file.getUrl().hashCode());
                downloadFile(file);
            }
        }
        return true;
    }
}
