/*
 * Stores doctors, patient profiles, prescriptions, lab reports, share history, a download queue,
 * event logs and messages in one local SQLite database, and offers typed read and write helpers
 * over it. A nested SQLiteOpenHelper creates the eight tables and upgrades older schemas. The
 * constructor opens a static connection that every instance shares until close() is called. Most
 * writes try an UPDATE keyed on the record's own id and INSERT when no row matched. Reads either
 * return Cursors for list screens or map rows through model constructors that take a Cursor.
 * Per-doctor counts and download flags live in columns that separate methods set and that list
 * queries filter on.
 */
package com.dalreren.privotia.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalreren.privotia.models.Doctor;
import com.dalreren.privotia.models.DocumentSet;
import com.dalreren.privotia.models.FileToDownload;
import com.dalreren.privotia.models.LabReport;
import com.dalreren.privotia.models.Message;
import com.dalreren.privotia.models.Patient;
import com.dalreren.privotia.models.Prescription;
import com.dalreren.privotia.models.ReportPage;
import com.dalreren.privotia.models.ShareHistory;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBAdapter {
    /**
     * _id is the integer autoincrement key of every table, and the Cursor-returning list queries
     * select it. id holds the record's own identifier and is stored as text.
     */
    public static final String KEY_ROW_ID = "_id";
    public static final String KEY_ID = "id";
    public static final String KEY_TITLE = "title";
    public static final String KEY_FIRST = "first";
    public static final String KEY_MIDDLE = "middle";
    public static final String KEY_LAST = "last";
    public static final String KEY_SEX = "sex";
    public static final String KEY_DOB = "dob";
    public static final String KEY_AGE = "age";
    public static final String KEY_BLOOD_GROUP = "blood_group";
    public static final String KEY_MOBILE = "mobile";
    public static final String KEY_MOBILE2 = "mobile2";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_REG_NO = "reg_no";
    public static final String KEY_PRN_NO = "prn_no";
    public static final String KEY_QUALIFICATION = "qualification";
    public static final String KEY_SPECIALITIES = "specialities";
    public static final String KEY_AFFILIATED_HOSPITALS = "affiliated_hospitals";
    public static final String KEY_LAST_VISITED = "last_visit";

    public static final String KEY_UPDATED = "updated";
    public static final String KEY_CREATED = "created";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_COUNT = "count";
    public static final String KEY_SHARED_BY_USER = "shared_by_user";
    public static final String KEY_TO_EMAIL = "to_email";
    public static final String KEY_TO_PHONE = "to_phone";
    public static final String KEY_TO_DOCTOR = "to_doctor";
    public static final String KEY_SHARED_ON = "shared_on";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_DOWNLOAD_URL = "url";

    public static final String KEY_LOCAL_PATH = "local_path";
    public static final String KEY_DETAIL = "detail";
    public static final String KEY_PRESCRIPTION_DOWNLOADED = "pre_downloaded";
    //Set Id use for grouping
    public static final String KEY_SET_ID = "set_id";
    //SVG contains display data in SVG format
    public static final String KEY_SVG = "svg";
    //Background image
    public static final String KEY_BKG = "bkg";
    //Original file
    public static final String KEY_ORIGINAL_FILE = "original_file";
    //ORDER
    public static final String KEY_ORDER_IN_SET = "order_in_set";
    //WHether prescription is smart or not.
    public static final String KEY_IS_SMART = "is_smart";

    public static final String KEY_PATIENT_ID = "p_id";

    public static final String KEY_PHOTO_URL = "photo_url";
    //DOWNLOAD status
    public static final String KEY_DOWNLOAD_STATUS = "status";

    public static final String KEY_RELATION = "relation";
    public static final String KEY_RELATION_ID = "relation_id";

    public static final String KEY_VERIFIED = "verified";
    public static final String KEY_DOCTOR_ID = "d_id";
    public static final String KEY_SHARINGENTITY = "sharingentity";
    public static final String KEY_PAGES = "pages";
    public static final String KEY_PATIENT_NAME = "patient_name";
    public static final String KEY_DR_NAME = "dr_name";
    public static final String KEY_MODEL = "model";
    public static final String KEY_IS_NEW = "is_new";
    public static final String KEY_TYPE = "type";
    public static final String KEY_DOCTOR_TYPE = "doctor_type";

    public static final String KEY_APPOINTMENTS = "appointments";

    public static final String KEY_PAGES_DOWNLOADED = "pages_downloaded";
    public static final String KEY_CITY = "city";
    public static final String KEY_TIME_STAMP = "time_stamp";
    public static final String KEY_MODULE = "module";
    public static final String KEY_LABEL = "lable";
    public static final String KEY_DATA = "data";

    public static final String KEY_FROM = "m_from";
    public static final String KEY_FROM_TYPE = "m_from_type";

    public static final String KEY_TO = "m_to";

    public static final String KEY_TO_TYPE = "m_to_TYPE";


    //Table Names
    private static final String TABLE_DOCTOR = "doctor";
    private static final String TABLE_PATIENTS = "patients";
    private static final String TABLE_DOWNLOADS = "downloads";
    private static final String TABLE_PRESCRIPTIONS = "prescriptions";
    private static final String TABLE_SHARE_HISTORY = "share_history";
    private static final String TABLE_LAB_REPORTS = "lab_reports";
    private static final String TABLE_LOGS = "logs";
    public static final String TABLE_MESSAGES = "messages";

    private static final String DATABASE_NAME = "privotia";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs. Each step
     * there is keyed on the old version, so a new schema change needs its own oldVersion check in
     * onUpgrade and the same change in onCreate.
     */
    private static final int DATABASE_VERSION = 16;


    /**
     * Static, so every DBAdapter instance reads and writes through the same connection. Closing it
     * through any instance closes it for all of them until open() runs again.
     */
    private static SQLiteDatabase db = null;
    private final Context mContext;
    /**
     * Rebuilt by open() only when the shared connection is missing or closed; otherwise the
     * existing connection is reused.
     */
    private DatabaseHelper DBHelper;

    /**
     * Opens, or reuses, the shared connection right away, so every query method can use db without
     * calling open() first.
     */
    public DBAdapter(Context ctx) {
        this.mContext = ctx;
        open();
    }

    /**
     * Used only to create or upgrade the schema and to hand out the writable connection; all
     * queries go through the static db field.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Each CREATE statement is a format string whose %s slots are filled in order: table
            // name, then column names. The number of slots must equal the number of arguments, or
            // String.format fails. Every column except _id and the downloads status is declared
            // text, so numbers and booleans written later are stored with text affinity.
            try {
                String create_doctor = "create table %s (%s integer primary key autoincrement, %s text,%s text, %s text, %s text," +
                        " %s text, %s text, %s text, %s text,%s text, %s text, %s text, %s text, %s text,%s text,%s text, %s text, %s text, %s text, %s text);";

                // The reg_no column is created here, but addUpdateDoctor writes the registration
                // number into prn_no and never sets reg_no.
                create_doctor = String.format(create_doctor, TABLE_DOCTOR, KEY_ROW_ID, KEY_ID, KEY_REG_NO, KEY_PRN_NO,
                        KEY_TITLE, KEY_FIRST, KEY_LAST, KEY_MOBILE, KEY_EMAIL, KEY_DOB, KEY_PHOTO_URL, KEY_SPECIALITIES,
                        KEY_QUALIFICATION, KEY_AFFILIATED_HOSPITALS, KEY_COUNT, KEY_PRESCRIPTION_DOWNLOADED, KEY_LAST_VISITED, KEY_PATIENT_ID, KEY_DOCTOR_TYPE, KEY_APPOINTMENTS);
                db.execSQL(create_doctor);

                String create_patients = "create table %s (%s integer primary key autoincrement, %s text,%s text, %s text, %s text," +
                        " %s text, %s text, %s text, %s text,%s text, %s text, %s text, %s text, %s text, %s text, %s text, %s text, %s text, %s text, %s text, %s text, %s text);";
                create_patients = String.format(create_patients, TABLE_PATIENTS, KEY_ROW_ID, KEY_ID, KEY_TITLE, KEY_FIRST, KEY_MIDDLE, KEY_LAST,
                        KEY_SEX, KEY_DOB, KEY_AGE, KEY_BLOOD_GROUP, KEY_MOBILE, KEY_EMAIL, KEY_VERIFIED,
                        KEY_LAST_VISITED, KEY_PRN_NO, KEY_COUNT, KEY_CITY, KEY_PHOTO_URL, KEY_RELATION, KEY_RELATION_ID, KEY_IS_NEW, KEY_MOBILE2);

                db.execSQL(create_patients);

                String create_prescriptions = "create table %s (%s integer primary key autoincrement, %s text, %s text, %s text, %s text, %s text, " +
                        "%s text, %s text,%s text,%s text, %s text, %s text, %s text);";
                create_prescriptions = String.format(create_prescriptions, TABLE_PRESCRIPTIONS, KEY_ROW_ID, KEY_ID, KEY_PATIENT_ID, KEY_ORIGINAL_FILE,
                        KEY_ORDER_IN_SET, KEY_CREATED, KEY_UPDATED, KEY_SVG,
                        KEY_BKG, KEY_DOCTOR_ID, KEY_IS_SMART, KEY_DOCTOR_TYPE, KEY_SET_ID);
                db.execSQL(create_prescriptions);

                String create_share_history = "create table %s (%s integer primary key autoincrement, %s text, %s text,%s text, " +
                        "%s text, %s text, %s text,%s text, %s text, %s text, %s text, %s text, %s text);";
                create_share_history = String.format(create_share_history, TABLE_SHARE_HISTORY, KEY_ROW_ID, KEY_ID, KEY_PATIENT_ID, KEY_SHARED_BY_USER,
                        KEY_TO_EMAIL, KEY_TO_PHONE, KEY_TO_DOCTOR, KEY_SHARED_ON, KEY_SHARINGENTITY, KEY_DESCRIPTION, KEY_DR_NAME, KEY_PATIENT_NAME,
                        KEY_MODEL);
                db.execSQL(create_share_history);

                // status is the only integer column, so getFileToDownloadPath can compare it with
                // a numeric literal.
                String create_downloads = "create table %s (%s integer primary key autoincrement, %s text,%s text, %s integer);";
                create_downloads = String.format(create_downloads, TABLE_DOWNLOADS, KEY_ROW_ID, KEY_DOWNLOAD_URL, KEY_LOCAL_PATH, KEY_DOWNLOAD_STATUS);
                db.execSQL(create_downloads);

                String creat_lab_reports = "create table %s (%s integer primary key autoincrement, %s text,%s text, %s text, %s text, %s text, %s text," +
                        " %s text);";
                creat_lab_reports = String.format(creat_lab_reports, TABLE_LAB_REPORTS, KEY_ROW_ID, KEY_ID, KEY_PATIENT_ID, KEY_CREATED, KEY_DESCRIPTION, KEY_PAGES,
                        KEY_PAGES_DOWNLOADED, KEY_COUNT
                );
                db.execSQL(creat_lab_reports);

                String create_logs = "create table %s (%s integer primary key autoincrement, %s text, %s text, %s text, %s text);";
                create_logs = String.format(create_logs, TABLE_LOGS, KEY_ROW_ID, KEY_TIME_STAMP, KEY_LABEL, KEY_MODULE, KEY_DATA);
                db.execSQL(create_logs);

                // Must stay identical to the statement in onUpgrade, so that fresh installs and
                // upgraded installs end up with the same messages table.
                String create_messages = "create table %s (%s integer primary key autoincrement, %s text, %s text, %s text, %s text, %s text, " +
                        "%s text, %s text, %s text, %s text);";
                create_messages = String.format(create_messages, TABLE_MESSAGES, KEY_ROW_ID, KEY_ID, KEY_FROM, KEY_FROM_TYPE, KEY_TO,
                        KEY_TO_TYPE, KEY_TYPE, KEY_CONTENT, KEY_DETAIL, KEY_CREATED);
                db.execSQL(create_messages);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            // ALTER TABLE with no type gives the new appointments column no declared affinity,
            // unlike the text columns that onCreate creates.
            if (oldVersion < 15) {
                String create_patients = "ALTER TABLE %s ADD COLUMN %s";
                create_patients = String.format(create_patients, TABLE_DOCTOR, KEY_APPOINTMENTS);
                db.execSQL(create_patients);
            }

            // The blocks are not exclusive: an install at version 14 runs the ALTER above and then
            // creates the messages table.
            if (oldVersion < 16) {
                String create_messages = "create table %s (%s integer primary key autoincrement, %s text, %s text, %s text, %s text, %s text, " +
                        "%s text, %s text, %s text, %s text);";
                create_messages = String.format(create_messages, TABLE_MESSAGES, KEY_ROW_ID, KEY_ID, KEY_FROM, KEY_FROM_TYPE, KEY_TO,
                        KEY_TO_TYPE, KEY_TYPE, KEY_CONTENT, KEY_DETAIL, KEY_CREATED);
                db.execSQL(create_messages);
            }

        }
    }

    /**
     * Returns this so calls can be chained. getWritableDatabase may throw if the database cannot
     * be opened, which is the SQLException this method declares.
     */
    public DBAdapter open() throws SQLException {
        if (db == null || !db.isOpen()) {
            DBHelper = new DatabaseHelper(mContext);
            db = DBHelper.getWritableDatabase();
        }
        return this;
    }

    /**
     * Converts each value with String.valueOf, so numbers become their decimal text and a null
     * becomes the four-letter string "null", which then matches literally in the WHERE clause.
     */
    private static String[] argsOf(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++)
            args[i] = String.valueOf(values[i]);
        return args;
    }

    @SuppressWarnings("ConstantConditions")
    public void close() {
        if (db != null && db.isOpen()) {
            db.close();
            DBHelper = new DatabaseHelper(mContext);
            DBHelper.close();
        }

    }

    /**
     * Upsert keyed on the pair (doctor id, patient id), so the same doctor linked to two patients
     * occupies two rows. It returns true when no exception escaped, including when the insert
     * itself reported failure.
     */
    public boolean addUpdateDoctor(Doctor doctor) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_ID, doctor.getId());
            contentValues.put(KEY_PRN_NO, doctor.getRegNo());
            contentValues.put(KEY_TITLE, doctor.getTitle());
            contentValues.put(KEY_FIRST, doctor.getFirst());
            contentValues.put(KEY_LAST, doctor.getLast());
            contentValues.put(KEY_MOBILE, doctor.getMobile());
            contentValues.put(KEY_EMAIL, doctor.getEmail());


            // Skipped when empty, so an update that carries no last visit keeps the value already
            // stored.
            if (!TextUtils.isEmpty(doctor.getLastVisit()))
                contentValues.put(KEY_LAST_VISITED, doctor.getLastVisit());
            contentValues.put(KEY_DOB, doctor.getDob());
            contentValues.put(KEY_PHOTO_URL, doctor.getPicUrl());
            contentValues.put(KEY_SPECIALITIES, doctor.getSpecialities());
            contentValues.put(KEY_QUALIFICATION, doctor.getQualification());

            // The clinic list is stored as Gson JSON in the affiliated_hospitals column; readers
            // of this column must parse it back as JSON.
            contentValues.put(KEY_AFFILIATED_HOSPITALS, new Gson().toJson(doctor.getClinics()));

            contentValues.put(KEY_COUNT, doctor.getCount());
            contentValues.put(KEY_PATIENT_ID, doctor.getPatientId());
            contentValues.put(KEY_DOCTOR_TYPE, doctor.getDoctorType());

            contentValues.put(KEY_APPOINTMENTS, doctor.getAppointment());

            // Must use the same key pair that the update arguments supply, in the same order: id
            // first, then patient id.
            String WHERE = "%s=? AND %s=?";
            WHERE = String.format(WHERE, KEY_ID, KEY_PATIENT_ID);
            // The boolean is bound as 1 or 0, which the "pre_downloaded=0" filters elsewhere
            // compare against.
            contentValues.put(KEY_PRESCRIPTION_DOWNLOADED, doctor.isPrescriptionsDownloaded());
            int iResult = db.update(
                    TABLE_DOCTOR, contentValues, WHERE, argsOf(doctor.getId(), doctor.getPatientId()));

            // Zero rows updated means no matching row exists, so the same values are inserted as a
            // new row.
            if (iResult <= 0)
                db.insert(TABLE_DOCTOR, null, contentValues);
            return true;
        } catch (Exception e) {

            e.printStackTrace();
        }
        return false;
    }


    /**
     * Builds a comma-separated list of "id-type" pairs for this patient's doctors that still have
     * the flag set to 0. Example: rows (d1, t1) and (d2, t2) build ",d1-t1,d2-t2", which becomes
     * "d1-t1,d2-t2". No rows gives "".
     */
    public String getDoctorsWhosePrescriptionsAreNotDownloaded(String patientId) {
        String ids = "";
        String WHERE = String.format("%s=0 AND %s=?", KEY_PRESCRIPTION_DOWNLOADED, KEY_PATIENT_ID);
        Cursor c = db.query(TABLE_DOCTOR,
                new String[]{KEY_ID, KEY_DOCTOR_TYPE, KEY_PRESCRIPTION_DOWNLOADED}, WHERE,
                argsOf(patientId), null, null, null);
        int count = c.getCount();
        c.moveToFirst();
        for (int i = 0; i < count; i++) {
            ids = ids + "," + c.getString(0) + "-" + c.getString(1);
            c.moveToNext();
        }
        c.close();

        // The loop puts a comma before every entry, so only the first one needs removing.
        if (ids.startsWith(","))
            ids = ids.replaceFirst(",", "");

        return ids;
    }

    /**
     * Counts doctor rows with the flag at 0 across all patients, not for one patient.
     */
    public int getDoctorsCountWhosePrescriptionsAreNotDownloaded() {
        int count = 0;
        String query = String.format("SELECT COUNT(%s) FROM %s WHERE %s = 0", KEY_ROW_ID, TABLE_DOCTOR, KEY_PRESCRIPTION_DOWNLOADED);
        Cursor c = db.rawQuery(query, null);
        if (c.moveToNext())
            count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * COUNT over the whole lab_reports table; it returns 0 when the cursor has no row.
     */
    public int getReportsCountWhosePagesAreNotDownloaded() {
        int count = 0;
        String query = String.format("SELECT COUNT(%s) FROM %s WHERE %s = 0", KEY_ROW_ID, TABLE_LAB_REPORTS, KEY_PAGES_DOWNLOADED);
        Cursor c = db.rawQuery(query, null);
        if (c.moveToNext())
            count = c.getInt(0);
        c.close();
        return count;
    }

    /**
     * An empty column array makes the query select every column, which LabReport's Cursor
     * constructor reads from.
     */
    public List<LabReport> getReportsWhosePagesAreNotDownloaded() {
        List<LabReport> reports = new ArrayList<>();
        String WHERE = String.format("%s=0", KEY_PAGES_DOWNLOADED);
        Cursor c = db.query(TABLE_LAB_REPORTS, new String[]{}, WHERE, null, null, null, null);
        int count = c.getCount();
        c.moveToFirst();
        for (int i = 0; i < count; i++) {
            reports.add(new LabReport(c));
            c.moveToNext();
        }
        c.close();
        return reports;
    }

    /**
     * Matches on id and type only. If the doctor is stored under several patients, the first row
     * the query returns is used. Returns null when there is no match.
     */
    public Doctor getDoctorById(String doctorId, String doctorType) {
        String WHERE = String.format("%s=? AND %s=?", KEY_ID, KEY_DOCTOR_TYPE);
        Cursor c = db.query(TABLE_DOCTOR, new String[]{}, WHERE,
                argsOf(doctorId, doctorType), null, null, null);
        Doctor doctor = null;
        if (c.moveToFirst())
            doctor = new Doctor(c);
        c.close();
        return doctor;
    }

    /**
     * String concatenation turns a NULL column into "null", so a doctor with no last name comes
     * back as "first null". It returns "" when no row matches.
     */
    public String getDoctorNameById(String doctorId, String doctorType) {
        String name = "";
        String WHERE = String.format("%s=? AND %s=?", KEY_ID, KEY_DOCTOR_TYPE);
        Cursor c = db.query(TABLE_DOCTOR, new String[]{KEY_FIRST, KEY_LAST}, WHERE,
                argsOf(doctorId, doctorType), null, null, null);
        if (c.moveToFirst())
            name = c.getString(0) + " " + c.getString(1);
        c.close();
        return name;
    }

    /**
     * Returns a live Cursor that the caller must close.
     */
    public Cursor getDoctor(String filter, String patientId) {
        String WHERE = String.format("%s =? AND %s > %d", KEY_PATIENT_ID, KEY_COUNT, 0); //Hide doctors with zero Prescription
        String[] args = argsOf(patientId);
        if (!TextUtils.isEmpty(filter)) {
            // The OR terms are wrapped in parentheses so the patient and count conditions still
            // apply to every match.
            WHERE += " AND (" + KEY_FIRST + " LIKE ? OR " + KEY_LAST + " LIKE ? " +
                    "OR " + KEY_MOBILE + " LIKE ? " + "OR " + KEY_EMAIL + " LIKE ?)";
            // The filter is wrapped in % on both sides, so "an" matches any of the four columns
            // that contain "an". A % or _ typed in the filter also acts as a wildcard.
            String like = "%" + filter + "%";
            args = argsOf(patientId, like, like, like, like);
        }


        return db.query(TABLE_DOCTOR,
                new String[]{
                        KEY_ROW_ID,
                        KEY_ID,
                        KEY_FIRST, KEY_LAST, KEY_COUNT, KEY_PHOTO_URL, KEY_LAST_VISITED, KEY_PATIENT_ID, KEY_DOCTOR_TYPE},
                WHERE,
                args, null, null, KEY_FIRST
        );
    }

    /**
     * Either condition is optional. With neither, WHERE stays "" and args become null, so every
     * lab report is returned. Ordering by the text id column sorts ids as strings.
     */
    public Cursor getReports(String filter, String patientId) {

        String WHERE = "";
        List<String> args = new ArrayList<>();
        if (!TextUtils.isEmpty(patientId)) {
            WHERE = String.format("%s =?", KEY_PATIENT_ID);
            args.add(patientId);
        }

        if (!TextUtils.isEmpty(filter)) {
            // When there is no patient condition, the clause starts with a space instead of " AND
            // ", which SQLite accepts.
            WHERE += (TextUtils.isEmpty(WHERE) ? " " : " AND ") + KEY_DESCRIPTION + " LIKE ?";
            args.add("%" + filter + "%");
        }

        // Passes null rather than an empty array when no condition was added, matching the
        // placeholder count of 0.
        return db.query(TABLE_LAB_REPORTS, new String[]{}, WHERE,
                args.isEmpty() ? null : args.toArray(new String[0]), null, null,
                KEY_ID);
    }


    /**
     * Shorthand that sets the flag to true.
     */
    public void markPrescriptionDownloaded(String doctorId, String doctorType, String patientId) {
        markPrescriptionDownloaded(doctorId, doctorType, patientId, true);
    }


    /**
     * Passing false resets the flag, so the doctor shows up again in
     * getDoctorsWhosePrescriptionsAreNotDownloaded.
     */
    public void markPrescriptionDownloaded(String doctorId, String doctorType, String patientId, boolean isDownloaded) {

        String WHERE = String.format("%s = ? AND %s = ? AND %s=?", KEY_ID, KEY_PATIENT_ID, KEY_DOCTOR_TYPE);
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_PRESCRIPTION_DOWNLOADED, isDownloaded);
        db.update(
                TABLE_DOCTOR, contentValues, WHERE, argsOf(doctorId, patientId, doctorType));
    }

    /**
     * Sets the flag on every lab report row with this id. addUpdateLabReport does not overwrite
     * the flag on later updates.
     */
    public void markReportDownloaded(String reportId) {

        String WHERE = String.format("%s = ?", KEY_ID);
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_PAGES_DOWNLOADED, true);
        db.update(
                TABLE_LAB_REPORTS, contentValues, WHERE, argsOf(reportId));
    }

    /**
     * Upsert keyed only on the patient id. Returns false if any getter or database call threw, for
     * example when getExtraInfo() returns null.
     */
    public boolean addUpdatePatient(Patient patient) {
        boolean ok = true;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_ID, patient.getId());
            contentValues.put(KEY_TITLE, patient.getTitle());
            contentValues.put(KEY_FIRST, patient.getFirstName());
            contentValues.put(KEY_MIDDLE, patient.getMiddleName());
            contentValues.put(KEY_LAST, patient.getLastName());
            contentValues.put(KEY_SEX, patient.getSex());
            contentValues.put(KEY_DOB, patient.getDob());
            contentValues.put(KEY_AGE, patient.getAge());
            // Blood group and city come from the nested extra-info object rather than from the
            // patient itself.
            contentValues.put(KEY_BLOOD_GROUP, patient.getExtraInfo().getBloodGroup());
            contentValues.put(KEY_MOBILE, patient.getMobile());
            contentValues.put(KEY_PHOTO_URL, patient.getPhotoUrl());
            contentValues.put(KEY_EMAIL, patient.getEmail());
            contentValues.put(KEY_RELATION, patient.getRelation());
            contentValues.put(KEY_PRN_NO, patient.getPrnNo());
            contentValues.put(KEY_RELATION_ID, patient.getRelationId());
            contentValues.put(KEY_CITY, patient.getExtraInfo().getCity());

            // The boolean is bound as 1 or 0 in a text column.
            contentValues.put(KEY_IS_NEW, patient.isNew());
            contentValues.put(KEY_MOBILE2, patient.getSecondaryContactNumber());


            String WHERE = "%s=?";
            WHERE = String.format(WHERE, KEY_ID);

            int iResult = db.update(TABLE_PATIENTS, contentValues,
                    WHERE, argsOf(patient.getId()));

            if (iResult <= 0)
                db.insert(TABLE_PATIENTS, null, contentValues);


        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
        }
        return ok;
    }


    /**
     * Removes only the patient row. Doctors, prescriptions, reports and share history stored under
     * that p_id are left in place.
     */
    public void deletePatient(String patientId) {
        db.delete(TABLE_PATIENTS, String.format("%s=?", KEY_ID), argsOf(patientId));
    }

    public void deletePrescription(String id) {
        db.delete(TABLE_PRESCRIPTIONS, String.format("%s=?", KEY_ID), argsOf(id));
    }

    public void deleteLabReport(String id) {
        db.delete(TABLE_LAB_REPORTS, String.format("%s=?", KEY_ID), argsOf(id));
    }

    /**
     * Empties the messages table without a condition; clearAll does the same alongside the other
     * tables.
     */
    public void deleteMessages() {
        db.delete(TABLE_MESSAGES, null, null);
    }

    /**
     * Upsert keyed only on the history id. Returns true unless an exception was thrown.
     */
    public boolean addUpdateShareHistory(ShareHistory shareHistory) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(KEY_ID, shareHistory.getId());
            contentValues.put(KEY_PATIENT_ID, shareHistory.getPatientId());
            contentValues.put(KEY_SHARED_BY_USER, shareHistory.getSharedByUser());

            // Missing recipients are stored as "" instead of NULL, so every row has a non-null
            // value in each of the three recipient columns.
            contentValues.put(KEY_TO_EMAIL, TextUtils.isEmpty(shareHistory.getToEmail()) ? "" : shareHistory.getToEmail());
            contentValues.put(KEY_TO_PHONE, TextUtils.isEmpty(shareHistory.getToPhone()) ? "" : shareHistory.getToPhone());
            contentValues.put(KEY_TO_DOCTOR, TextUtils.isEmpty(shareHistory.getToDoctor()) ? "" : shareHistory.getToDoctor());

            contentValues.put(KEY_SHARED_ON, shareHistory.getSharedOn());
            contentValues.put(KEY_PATIENT_NAME, shareHistory.getPatientName());
            contentValues.put(KEY_DR_NAME, shareHistory.getDoctorName());
            contentValues.put(KEY_MODEL, shareHistory.getModel());
            // The sharing entity is stored as the JSON text produced by the model.
            contentValues.put(KEY_SHARINGENTITY, shareHistory.getJSONShareEntity());


            String WHERE = "%s=?";
            WHERE = String.format(WHERE, KEY_ID);

            int iResult = db.update(TABLE_SHARE_HISTORY, contentValues,
                    WHERE, argsOf(shareHistory.getId()));
            if (iResult <= 0)
                db.insert(TABLE_SHARE_HISTORY, null, contentValues);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Upsert keyed on (id, doctor id, patient id, doctor type). Returns false only if an exception
     * escaped.
     */
    public boolean addUpdatePrescription(Prescription prescription, String doctorId, String doctorType, String patientId) {
        boolean ok = true;
        try {
            ContentValues contentValues = new ContentValues();

            contentValues.put(KEY_ID, prescription.getId());
            // The stored p_id comes from the prescription object, while the update matches on the
            // patientId argument. If the two differ, the update matches nothing and the values are
            // inserted as a new row.
            contentValues.put(KEY_PATIENT_ID, prescription.getPatient());
            contentValues.put(KEY_UPDATED, prescription.getUpdated());
            contentValues.put(KEY_CREATED, prescription.getCreated());
            contentValues.put(KEY_ORIGINAL_FILE, prescription.getOriginal_file());
            contentValues.put(KEY_ORDER_IN_SET, prescription.getOrder_in_set());
            contentValues.put(KEY_SET_ID, prescription.getSetId());
            contentValues.put(KEY_SVG, prescription.getSvg());
            contentValues.put(KEY_BKG, prescription.getBkg());
            contentValues.put(KEY_IS_SMART, prescription.isSmart());
            contentValues.put(KEY_DOCTOR_ID, doctorId);
            contentValues.put(KEY_DOCTOR_TYPE, doctorType);


            // The placeholder order is id, doctor id, patient id, doctor type, and argsOf below
            // supplies the values in that same order.
            String WHERE = "%s=? AND %s=? AND %s=? AND  %s=?";
            WHERE = String.format(WHERE, KEY_ID, KEY_DOCTOR_ID, KEY_PATIENT_ID,
                    KEY_DOCTOR_TYPE);

            int iResult = db.update(TABLE_PRESCRIPTIONS, contentValues,
                    WHERE, argsOf(prescription.getId(), doctorId, patientId, doctorType));
            if (iResult <= 0)
                db.insert(TABLE_PRESCRIPTIONS, null, contentValues);
        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
        }

        return ok;
    }

    /**
     * Upsert keyed only on the report id. The pages list is stored as the JSON that getPagesJson
     * returns.
     */
    public boolean addUpdateLabReport(LabReport labReport) {
        boolean ok = true;
        try {
            ContentValues contentValues = new ContentValues();

            contentValues.put(KEY_ID, labReport.getId());
            contentValues.put(KEY_PATIENT_ID, labReport.getPatient());
            contentValues.put(KEY_CREATED, labReport.getDocumentDate());
            contentValues.put(KEY_DESCRIPTION, labReport.getDocumentDescription());
            contentValues.put(KEY_PAGES, labReport.getPagesJson());
            contentValues.put(KEY_COUNT, labReport.getCount());


            String WHERE = "%s=?";
            WHERE = String.format(WHERE, KEY_ID);

            int iResult = db.update(TABLE_LAB_REPORTS, contentValues,
                    WHERE, argsOf(labReport.getId()));

            // The downloaded flag is written only on insert, so re-syncing a report keeps a true
            // value that markReportDownloaded set locally.
            if (iResult <= 0) {
                contentValues.put(KEY_PAGES_DOWNLOADED, labReport.isPagesDownloaded());
                db.insert(TABLE_LAB_REPORTS, null, contentValues);
            }
        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
        }

        return ok;
    }

    /**
     * Returns every stored patient profile, sorted by first name, each built from a full row.
     */
    public ArrayList<Patient> getProfileRelations() {
        ArrayList<Patient> patients = new ArrayList<>();
        Cursor c = db.query(TABLE_PATIENTS, new String[]{}, null,
                null, null, null, KEY_FIRST);
        int count = c.getCount();
        c.moveToFirst();
        for (int i = 0; i < count; i++) {
            patients.add(new Patient(c));
            c.moveToNext();
        }

        c.close();
        return patients;
    }

    /**
     * Returns null when no profile has this id.
     */
    public Patient getPatientById(String patientId) {
        String WHERE = String.format("%s=?", KEY_ID);
        Cursor c = db.query(TABLE_PATIENTS, new String[]{}, WHERE,
                argsOf(patientId), null, null, null);
        Patient patient = null;
        if (c.moveToFirst())
            patient = new Patient(c);

        c.close();
        return patient;
    }

    /**
     * Returns patients whose _id is above lastId, in ascending _id order. A caller can keep the
     * highest _id it has seen and pass it on the next call to get only newer rows.
     */
    public ArrayList<Patient> getPatientsToSync(int lastId) {
        ArrayList<Patient> patients = new ArrayList<>();
        // lastId is an int formatted with %d, so it is inlined as a number instead of being bound
        // as an argument.
        String WHERE = String.format("%s > %d", KEY_ROW_ID, lastId);
        Cursor c = db.query(TABLE_PATIENTS, new String[]{}, WHERE,
                null, null, null, KEY_ROW_ID);
        int count = c.getCount();
        c.moveToFirst();
        for (int i = 0; i < count; i++) {
            patients.add(new Patient(c));
            c.moveToNext();
        }

        c.close();
        return patients;

    }

    /**
     * Without a filter, only patients whose count is above 0 are listed. A non-empty filter
     * replaces that condition entirely, so matching patients with a count of 0 are listed too.
     */
    public Cursor getPatients(String filter) {
        String WHERE = KEY_COUNT + " > 0";
        String[] args = null;
        if (!TextUtils.isEmpty(filter)) {
            WHERE = KEY_FIRST + " LIKE ? OR " + KEY_LAST + " LIKE ? " +
                    "OR " + KEY_MIDDLE + " LIKE ? OR " + KEY_MOBILE + " LIKE ? " +
                    "OR " + KEY_EMAIL + " LIKE ? OR " + KEY_CITY + " LIKE ?";
            String like = "%" + filter + "%";
            args = new String[]{like, like, like, like, like, like};
        }

        return db.query(TABLE_PATIENTS,
                new String[]{KEY_ROW_ID, KEY_ID, KEY_FIRST, KEY_LAST, KEY_MIDDLE, KEY_LAST_VISITED, KEY_COUNT, KEY_VERIFIED, KEY_PHOTO_URL},
                WHERE, args, null, null,
                KEY_FIRST);

    }


    /**
     * LEFT JOIN keeps history rows whose to_doctor matches no doctor, with first and last set to
     * NULL. Because the join is on doctor id alone, a doctor id stored under several patients
     * yields one output row per matching doctor row.
     */
    public Cursor getShareHistory(String patientId) {

        String query = "SELECT h.*, d.%s, d.%s FROM %s as h LEFT JOIN  %s as d on h.%s=d.%s WHERE h.%s=? ORDER BY " +
                "CAST(h.%s AS INTEGER) DESC";
        // Format arguments fill the slots in order. The last KEY_ID goes in the CAST, so rows are
        // ordered by their id read as an integer, newest first when ids grow.
        query = String.format(query, KEY_FIRST, KEY_LAST, TABLE_SHARE_HISTORY, TABLE_DOCTOR, KEY_TO_DOCTOR, KEY_ID, KEY_PATIENT_ID, KEY_ID);

        return db.rawQuery(query, argsOf(patientId));
    }

    /**
     * Empties every data table except logs, so queued log events survive and can still be sent and
     * deleted through getLogEventSet and deleteLogs.
     */
    public void clearAll() {
        db.delete(TABLE_DOCTOR, null, null);
        db.delete(TABLE_PATIENTS, null, null);
        db.delete(TABLE_DOWNLOADS, null, null);
        db.delete(TABLE_PRESCRIPTIONS, null, null);
        db.delete(TABLE_LAB_REPORTS, null, null);
        db.delete(TABLE_SHARE_HISTORY, null, null);
        db.delete(TABLE_MESSAGES, null, null);

    }


    /**
     * Returns the pages of one set in order_in_set order. That column is text, so "10" sorts
     * before "2".
     */
    public ArrayList<Prescription> getPrescriptions(String setId) {
        ArrayList<Prescription> prescriptions = new ArrayList<>();
        String WHERE = String.format("%s=?", KEY_SET_ID);

        Cursor c = db.query(TABLE_PRESCRIPTIONS, new String[]{}, WHERE, argsOf(setId),
                null, null, KEY_ORDER_IN_SET);


        int count = c.getCount();
        c.moveToFirst();
        for (int i = 0; i < count; i++) {
            prescriptions.add(new Prescription(c));
            c.moveToNext();
        }
        c.close();
        return prescriptions;
    }

    /**
     * Date-grouped list for one doctor, patient and doctor type. The extra computed column lets
     * the sort put the most recent created date first.
     */
    public ArrayList<Prescription> getPrescriptions(String doctorId, String doctorType, String patientId) {
        ArrayList<Prescription> prescriptions = new ArrayList<>();
        String WHERE = String.format("%s=? AND %s=? AND %s=?", KEY_DOCTOR_ID,
                KEY_PATIENT_ID, KEY_DOCTOR_TYPE);


        // Takes the first ten characters of created. When created is NULL, the literal 'now' is
        // used, which in descending text order sorts ahead of any value that starts with a digit.
        String date_field = "IFNULL(substr(" + KEY_CREATED + ",1,10),'now') as date";
        String[] SELECTION = new String[]{
                KEY_ROW_ID,
                KEY_ID,
                KEY_PATIENT_ID,
                KEY_ORIGINAL_FILE,
                KEY_ORDER_IN_SET,
                KEY_CREATED,
                KEY_UPDATED,
                KEY_SVG,
                KEY_BKG,
                KEY_DOCTOR_ID,
                KEY_IS_SMART,
                KEY_DOCTOR_TYPE, KEY_SET_ID, date_field
        };

        // Argument order must follow the WHERE order: doctor id, patient id, doctor type.
        Cursor c = db.query(TABLE_PRESCRIPTIONS, SELECTION, WHERE, argsOf(doctorId, patientId, doctorType),
                null, null, "date desc, " + KEY_ORDER_IN_SET);


        int count = c.getCount();
        c.moveToFirst();
        for (int i = 0; i < count; i++) {
            prescriptions.add(new Prescription(c));
            c.moveToNext();
        }
        c.close();
        return prescriptions;
    }


    /**
     * Returns the report with this id, or null if there is none.
     */
    public LabReport getLabReports(String reportId) {
        String WHERE = String.format("%s=?", KEY_ID);

        Cursor c = db.query(TABLE_LAB_REPORTS, new String[]{}, WHERE, argsOf(reportId),
                null, null, KEY_ID);

        LabReport labReport = null;
        if (c.moveToFirst())
            labReport = new LabReport(c);

        c.close();
        return labReport;
    }

    /**
     * The download table is keyed by URL. Returns null when that URL was never queued.
     */
    public FileToDownload getFileToDownload(String url) {
        String WHERE = String.format("%s=?", KEY_DOWNLOAD_URL);
        Cursor c = db.query(TABLE_DOWNLOADS, new String[]{}, WHERE,
                argsOf(url), null, null, null);

        FileToDownload item = null;
        if (c.moveToFirst())
            item = new FileToDownload(c);

        c.close();


        return item;
    }


    /**
     * Reads the row before deleting it, because the local path is needed to remove the file
     * afterwards.
     */
    public void removeDownloadFile(String url) {

        FileToDownload f = getFileToDownload(url);

        String WHERE = String.format("%s = ?", KEY_DOWNLOAD_URL);
        db.delete(
                TABLE_DOWNLOADS, WHERE, argsOf(url));

        // The file is deleted only if it still exists on disk.
        File file = new File(f.getPath());
        if (file.exists())
            file.delete();

    }

    /**
     * Upsert keyed on the URL, so queuing the same URL again overwrites its path and status
     * instead of adding a duplicate.
     */
    public void addUpdateFileToDownload(FileToDownload file) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_DOWNLOAD_URL, file.getUrl());
        cv.put(KEY_LOCAL_PATH, file.getPath());
        cv.put(KEY_DOWNLOAD_STATUS, file.getStatus());

        String WHERE = String.format("%s=?", KEY_DOWNLOAD_URL);

        int result = db.update(TABLE_DOWNLOADS, cv,
                WHERE, argsOf(file.getUrl()));
        if (result <= 0)
            db.insert(TABLE_DOWNLOADS, null, cv);
    }


    /**
     * Changes only the status and never inserts. Returns false when no row has this URL.
     */
    public boolean updateDownloadStatus(FileToDownload file) {

        ContentValues cv = new ContentValues();

        cv.put(KEY_DOWNLOAD_STATUS, file.getStatus());

        String WHERE = String.format("%s=?", KEY_DOWNLOAD_URL);

        int result = db.update(TABLE_DOWNLOADS, cv,
                WHERE, argsOf(file.getUrl()));
        return result>0;
    }


    /**
     * Returns the local path only for rows whose status equals STATUS_DOWNLOADED. Otherwise it
     * returns "".
     */
    public String getFileToDownloadPath(String url) {
        String WHERE = String.format("%s=%d AND %s=?",
                KEY_DOWNLOAD_STATUS, FileToDownload.STATUS_DOWNLOADED, KEY_DOWNLOAD_URL);

        Cursor c = db.query(TABLE_DOWNLOADS, new String[]{KEY_LOCAL_PATH}, WHERE,
                argsOf(url), null, null, null);

        String path = "";
        if (c.moveToFirst())
            path = c.getString(0);

        c.close();

        // new File("").exists() is false, so a URL that was never downloaded sets the
        // missing-files preference just as a deleted file does.
        if (!new File(path).exists())
            AppPreferences.setDownloadMissingFiles(true);


        return path;
    }

    /**
     * Counts patients with _id up to and including rowId, the counterpart of getPatientsToSync,
     * which reads the rows above it.
     */
    public int getPatientSyncCount(int rowId) {
        String query = "SELECT COUNT(%s)  from %s where %s <= %d";
        query = String.format(query, KEY_ROW_ID, TABLE_PATIENTS, KEY_ROW_ID, rowId);
        Utils.log(query);
        Cursor cursor = db.rawQuery(query, null);
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    /**
     * Total number of patient rows; it returns 0 if the cursor is empty.
     */
    public int getPatientCount() {
        String query = "SELECT COUNT(%s)  from %s";
        query = String.format(query, KEY_ROW_ID, TABLE_PATIENTS);
        Cursor cursor = db.rawQuery(query, null);
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }

    /**
     * With an empty string, WHERE and args stay null and every doctor is returned. The cursor
     * includes _id and must be closed by the caller.
     */
    public Cursor getDoctorAutoCompleteCursor(String s) {
        String WHERE = null;
        String[] args = null;
        if (!TextUtils.isEmpty(s)) {
            WHERE = KEY_FIRST + " LIKE ? OR " + KEY_LAST + " LIKE ?";
            String like = "%" + s + "%";
            args = new String[]{like, like};
        }
        return db.query(TABLE_DOCTOR,
                new String[]{KEY_ROW_ID, KEY_FIRST, KEY_LAST, KEY_ID, KEY_DOCTOR_TYPE}, WHERE,
                args, null, null,
                KEY_FIRST);
    }

    /**
     * Builds "FIRST LAST" in upper case, treating NULL as "", then trims it. First "AB" with a
     * NULL last name gives "AB " and then "AB". The argument is only upper-cased, not trimmed, so
     * extra spaces in it prevent a match.
     */
    public Doctor getDoctorByName(String name) {
        String WHERE = String.format("TRIM(UPPER(coalesce(%s,'') || ' ' || coalesce(%s,'')))=?",
                KEY_FIRST, KEY_LAST);
        Cursor cursor = db.query(TABLE_DOCTOR, new String[]{}, WHERE, new String[]{name.toUpperCase()}, null, null, KEY_FIRST);
        Doctor doctor = null;
        if (cursor.moveToFirst())
            doctor = new Doctor(cursor);
        cursor.close();
        return doctor;
    }

    /**
     * An empty type returns doctors of every type.
     */
    public List<Doctor> getDoctorList(String type) {
        List<Doctor> doctors = new ArrayList<>();
        String WHERE = null;
        String[] args = null;
        if (!TextUtils.isEmpty(type)) {
            WHERE = String.format("%s=?", KEY_DOCTOR_TYPE);
            args = argsOf(type);
        }
        // Groups by id, so a doctor stored for several patients or under several types comes back
        // once, built from whichever row SQLite picks for that group.
        Cursor c = db.query(TABLE_DOCTOR, new String[]{}, WHERE, args, KEY_ID, null, null);
        int count = c.getCount();
        c.moveToFirst();
        for (int i = 0; i < count; i++) {
            doctors.add(new Doctor(c));
            c.moveToNext();
        }
        c.close();
        return doctors;
    }

    /**
     * Returns the first row with this id, or null if there is none.
     */
    public Prescription getPrescription(String id) {
        String WHERE = String.format("%s=?", KEY_ID);
        Cursor c = db.query(TABLE_PRESCRIPTIONS, new String[]{}, WHERE, argsOf(id), null, null, KEY_ID);

        Prescription p = null;
        if (c.moveToFirst()) {
            p = new Prescription(c);
        }

        c.close();
        return p;
    }

    /**
     * Same lookup as getLabReports, by report id. Returns null when missing.
     */
    public LabReport getReport(String id) {
        LabReport report = null;
        String WHERE = String.format("%s=?", KEY_ID);
        Cursor c = db.query(TABLE_LAB_REPORTS, new String[]{}, WHERE, argsOf(id), null, null, KEY_ID);
        if (c.moveToFirst())
            report = new LabReport(c);
        c.close();
        return report;
    }

    /**
     * Recomputes every doctor row's count from the prescriptions that match its patient, doctor id
     * and type. Table and column names are written out here and must stay in step with the
     * constants. getDoctor hides doctors whose count is 0, so this should run after prescriptions
     * are added, deleted or moved.
     */
    public void updatePrescriptionCount() {
        String query = "update doctor set count=(select count(1) from prescriptions where prescriptions.p_id = doctor.p_id AND prescriptions.d_id = doctor.id AND prescriptions.doctor_type = doctor.doctor_type)";
        db.execSQL(query);
    }

    /**
     * Returns this doctor's prescriptions whose id is not in ids, for example local rows that no
     * longer appear in a server list.
     */
    public ArrayList<Prescription> getPrescriptionNotIn(String doctorId, String doctorType, String patientId, List<String> ids) {
        StringBuilder sb = new StringBuilder();
        List<String> args = new ArrayList<>();
        sb.append("(");
        for (String id : ids) {
            sb.append("?").append(",");
            args.add(String.valueOf(id));
        }

        // drop the trailing comma
        if (!ids.isEmpty())
            sb.deleteCharAt(sb.length() - 1);
        // Yields "(?,?)" for two ids. An empty list yields "()", which SQLite accepts, and then
        // every prescription for the doctor, patient and type is returned.
        sb.append(")");
        String WHERE = String.format("%s NOT IN %s AND %s=? AND %s=? AND %s=?",
                KEY_ID, sb.toString(), KEY_DOCTOR_ID,
                KEY_PATIENT_ID, KEY_DOCTOR_TYPE);
        // The three key values go after the id placeholders because the NOT IN list comes first in
        // the WHERE clause.
        args.add(String.valueOf(doctorId));
        args.add(String.valueOf(patientId));
        args.add(String.valueOf(doctorType));
        ArrayList<Prescription> prescriptions = new ArrayList<>();
        Cursor c = db.query(TABLE_PRESCRIPTIONS,
                new String[]{}, WHERE, args.toArray(new String[0]),
                null, null, KEY_ORDER_IN_SET);


        int count = c.getCount();
        c.moveToFirst();
        for (int i = 0; i < count; i++) {
            prescriptions.add(new Prescription(c));
            c.moveToNext();
        }
        c.close();
        return prescriptions;
    }

    /**
     * Reassigns every page of the set from the old doctor id and type to the new ones. Doctor
     * counts are not changed here.
     */
    public void movePrescriptionToDoctor(String oldDctorId, String oldType, String newDctorId, String newType, String setId) {
        String query = "UPDATE %s SET %s = ?, %s=? WHERE %s= ? AND %s=? AND %s=?";
        query = String.format(query, TABLE_PRESCRIPTIONS, KEY_DOCTOR_ID, KEY_DOCTOR_TYPE,
                KEY_DOCTOR_ID, KEY_DOCTOR_TYPE, KEY_SET_ID);
        db.execSQL(query, argsOf(newDctorId, newType, oldDctorId, oldType, setId));
    }

    /**
     * Moves every page of the set from one patient to another, but only where it currently belongs
     * to oldPatientId.
     */
    public void movePrescriptionToProfile(String oldPatientId, String newPatientId, String setId) {
        String query = "UPDATE %s SET %s = ? WHERE %s= ? AND %s=?";
        query = String.format(query, TABLE_PRESCRIPTIONS, KEY_PATIENT_ID, KEY_PATIENT_ID,
                KEY_SET_ID);
        db.execSQL(query, argsOf(newPatientId, oldPatientId, setId));
    }

    /**
     * Moves the report only if it still belongs to oldPatientId; otherwise nothing changes.
     */
    public void moveReportToProfile(String oldPatientId, String newPatientId, String reportId) {
        String query = "UPDATE %s SET %s = ? WHERE %s= ? AND %s=?";
        query = String.format(query, TABLE_LAB_REPORTS, KEY_PATIENT_ID, KEY_PATIENT_ID,
                KEY_ID);
        db.execSQL(query, argsOf(newPatientId, oldPatientId, reportId));
    }


    /**
     * Checks only the primary mobile column; the mobile2 column is not searched.
     */
    public boolean isProfileExist(String mobile) {
        String WHERE = String.format("%s =?", KEY_MOBILE);
        Cursor c = db.query(TABLE_PATIENTS, new String[]{}, WHERE,
                argsOf(mobile), null, null, null);

        boolean exist = c.getCount() > 0;
        c.close();
        return exist;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Returns the new row's _id, or -1 when the insert fails.
     */
    public long logEvent(String timeStamp, String module, String label, String data) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_TIME_STAMP, timeStamp);
        contentValues.put(KEY_MODULE, module);
        contentValues.put(KEY_LABEL, label);
        contentValues.put(KEY_DATA, data);

        return db.insert(TABLE_LOGS, null, contentValues);
    }

    /**
     * Number of log rows still waiting to be sent.
     */
    public int getLogEventCount() {
        int count = 0;
        String query = String.format("SELECT COUNT(%s) FROM %s", KEY_ROW_ID, TABLE_LOGS);
        Cursor c = db.rawQuery(query, null);
        if (c.moveToFirst())
            count = c.getInt(0);
        c.close();
        return count;


    }

    /**
     * Returns {"id": _id of the last row read, "logs": [...]}. The caller can pass that id to
     * deleteLogs to remove the batch it just sent.
     */
    public JSONObject getLogEventSet(int count) {
        JSONObject object = new JSONObject();
        JSONArray logs = new JSONArray();
        // The query has no ORDER BY, and count is inlined with %d.
        String query = "SELECT * FROM %s LIMIT %d";
        query = String.format(query, TABLE_LOGS, count);
        Cursor c = db.rawQuery(query, null);
        int rows = c.getCount();
        c.moveToFirst();
        for (int i = 0; i < rows; i++) {
            try {
                JSONObject log = new JSONObject();
                log.put("time_stamp", c.getString(c.getColumnIndex(KEY_TIME_STAMP)));
                log.put("module", c.getString(c.getColumnIndex(KEY_MODULE)));
                log.put("label", c.getString(c.getColumnIndex(KEY_LABEL)));
                log.put("data", c.getString(c.getColumnIndex(KEY_DATA)));

                // Overwritten on every row, so after the loop it holds the _id of the last row
                // that was processed. A row that throws is skipped and does not update it.
                object.put(KEY_ID, c.getString(c.getColumnIndex(KEY_ROW_ID)));
                logs.put(log);
            } catch (Exception ignored) {

            }
            c.moveToNext();
        }
        c.close();
        try {
            object.put("logs", logs);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Deletes every log row with _id up to and including lastRowId, including rows that were not
     * part of the last getLogEventSet batch.
     */
    public void deleteLogs(int lastRowId) {
        String query = "DELETE FROM %s WHERE %s <= %d";
        query = String.format(query, TABLE_LOGS, KEY_ROW_ID, lastRowId);
        db.execSQL(query);
    }

    /**
     * Returns every queued download, whatever its status.
     */
    public List<FileToDownload> getAllFilesToDownload() {
        List<FileToDownload> files = new ArrayList<>();
        Cursor c = db.query(TABLE_DOWNLOADS, new String[]{}, null, null, null, null, null);

        // A fresh cursor starts before the first row, so moveToNext alone walks every row.
        while (c.moveToNext())
            files.add(new FileToDownload(c));

        c.close();
        return files;
    }


    /**
     * One entry per set_id for this patient and doctor, with the number of pages in the set. The
     * created and updated values come from one row of each group, and sets are ordered by that
     * created value, descending.
     */
    public ArrayList<DocumentSet> getPrescriptionSets(String patientId, String doctorId) {
        ArrayList<DocumentSet> sets = new ArrayList<>();

        String query = "select set_id, created, updated, count(id) as count from prescriptions where p_id=?"
                + "  and d_id=?  group by set_id order  BY " + KEY_CREATED + " DESC";
        Cursor c = db.rawQuery(query, argsOf(patientId, doctorId));
        Utils.log(DatabaseUtils.dumpCursorToString(c));

        int count = c.getCount();

        c.moveToFirst();

        for (int i = 0; i < count; i++) {
            sets.add(new DocumentSet(c.getString(c.getColumnIndex(KEY_SET_ID)),
                    c.getString(c.getColumnIndex(KEY_CREATED)),
                    c.getString(c.getColumnIndex(KEY_UPDATED)),
                    c.getInt(c.getColumnIndex("count"))));
            c.moveToNext();
        }


        c.close();
        return sets;
    }

    /**
     * Always returns an empty list.
     */
    public ArrayList<DocumentSet> getReportSets(String patientId, String doctorId) {
        return new ArrayList<>();
    }

    /**
     * Scans every lab report, parses its pages JSON with Gson and looks for a page with this id.
     * Returns null if no page matches.
     */
    public LabReport getReportByPageId(String pageId) {
        LabReport report = null;
        Cursor c = getReports(null, null);
        while (c.moveToNext()) {
            String json = c.getString(c.getColumnIndex(KEY_PAGES));
            if (!TextUtils.isEmpty(json)) {
                List<ReportPage> pages = new Gson().fromJson(json, new TypeToken<List<ReportPage>>() {
                }.getType());
                if (pages != null) for (ReportPage page : pages) {
                    if (page.getId().equals(pageId)) {
                        report = new LabReport(c);
                        // This exits only the inner page loop. The outer loop keeps going, so when
                        // several reports hold the same page id, the last one scanned is returned.
                        break;
                    }
                }
            }
        }
        c.close();
        return report;
    }

    /**
     * Upsert keyed on the message id. Sender and recipient are stored as separate id and type
     * columns, which getMessages filters on.
     */
    public void addUpdateMessage(Message message){
        ContentValues cv = new ContentValues();
        cv.put(KEY_ID, message.getId());
        cv.put(KEY_TYPE, message.getType());
        cv.put(KEY_FROM, message.getFrom().getId());
        cv.put(KEY_FROM_TYPE, message.getFrom().getType());
        cv.put(KEY_TO, message.getTo().getId());
        cv.put(KEY_TO_TYPE, message.getTo().getType());
        cv.put(KEY_CONTENT, message.getContent());
        // The detail object is stored as its JSON text.
        cv.put(KEY_DETAIL, message.getDetail().toJson());
        cv.put(KEY_CREATED, message.getCreated());

        String WHERE = "%s=?";
        WHERE = String.format(WHERE, KEY_ID);

        int iResult = db.update(TABLE_MESSAGES, cv, WHERE, argsOf(message.getId()));
        if (iResult <= 0) {
            db.insert(TABLE_MESSAGES, null, cv);
        }
    }

    /**
     * Exposes the shared connection. Closing it through this reference also affects every
     * DBAdapter instance.
     */
    public SQLiteDatabase getDb() {
        return db;
    }

    /**
     * Returns messages sent by this doctor to this patient, newest first by the text of created.
     * The caller must close the cursor.
     */
    public Cursor getMessages(String patientId, String doctorId){
        String WHERE = "%s=? AND %s='patient' AND %s=? AND %s='doctor' ";
        WHERE = String.format(WHERE, KEY_TO, KEY_TO_TYPE, KEY_FROM, KEY_FROM_TYPE);
        return db.query(TABLE_MESSAGES, new String[]{},WHERE, argsOf(patientId, doctorId), null, null,KEY_CREATED+" DESC");
    }

    /**
     * Copies the raw database file into the cache directory. Any I/O error is printed and the copy
     * is dropped.
     */
    public void copy_db() {
        try {
            // The app's private storage: the copy holds patients' records.
            File cacheDir = mContext.getCacheDir();
            FileChannel src, dst;

            if (cacheDir.canWrite()) {
                // Path built from the package name and the DATABASE_NAME file name under the app's
                // databases directory.
                String currentDBPath = "/data/data/" + mContext.getPackageName() + "/databases/privotia";
                // The name carries the current milliseconds, so each call writes a new file
                // instead of replacing an earlier copy.
                String backupDBPath = "privotia" + System.currentTimeMillis() + ".db";
                File currentDB = new File(currentDBPath);
                File backupDB = new File(cacheDir, backupDBPath);

                if (currentDB.exists()) {
                    src = new FileInputStream(currentDB).getChannel();
                    dst = new FileOutputStream(backupDB).getChannel();
                    // Copies the whole file in one transfer from offset 0 for src.size() bytes.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

}
