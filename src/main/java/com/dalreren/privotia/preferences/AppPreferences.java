/*
 * Static store for app settings and sync markers, backed by one shared SecurePreferences instance.
 * initPreferences must run before any other method, because every getter and setter dereferences
 * that instance, and clear wipes all entries and rebuilds it. The generic put and get helpers fall
 * back to an empty string, 0, 0L or false for absent keys. The named accessors wrap those helpers
 * with fixed keys, some with a numeric suffix. The sync tasks read their last-sync markers here to
 * decide what to request and write the server's new sync time back.
 */
package com.dalreren.privotia.preferences;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

public class AppPreferences {

    static final String KEY_LAST_SYNC_QRCODE_SCAN = "prf.qrCodeScan";
    static final String KEY_VARIFICATION_STATUS = "prf.verificationStatus";
    static final String KEY_PUSH_TOKEN_SENT = "prf.pushTokenSent";
    static final String KEY_NOTIFICATION_DATA = "prf.notificationData";
    static final String KEY_MOBILE_NO = "prf.mobile";
    static final String KEY_FIRST_SETUP = "prf.firstSetup";
    static final String KEY_USER_INFO = "prf.userInfo";
    static final String KEY_ACTIVE_PROFILE = "prf.activeProfile";
    static final String KEY_ACCESS_TOKEN = "prf.accessToken";
    static final String KEY_PIN = "prf.pin";
    static final String KEY_OTP_TIME = "prf.otpTime";
    static final String KEY_SERVER_DEVICE_ID = "prf.serverDeviceId";
    static final String KEY_BATCH_ID = "prf.batchId";
    static final String KEY_LAST_SYNC_REPORT = "prf.last_sync_report";
    static final String KEY_LAST_SYNC_REPORT_ROW_ID = "prf.lastSyncReportRowId";
    static final String KEY_LAST_SYNC_PATIENT = "prf.last_sync_patient";
    static final String KEY_LAST_SYNC_PATIENT_ROW_ID = "prf.lastSyncPatientRowId";
    static final String KEY_LAST_SYNC_PATIENT_DEVICE = "prf.last_sync_patient_device";
    static final String KEY_LAST_SYNC_SHARE_HISTORY = "prf.lastSyncShareHistory";
    static final String KEY_DOWNLOAD_MISSING_FILES = "prf.download_missing_files";
    static final String KEY_LAST_SYNC_MESSAGE = "prf.last_sync_message";
    /**
     * Null until initPreferences runs; all static methods share it.
     */
    static SecurePreferences preferences = null;

    /**
     * Creates the instance only once, so later calls keep the existing one until clear resets it.
     */
    public static void initPreferences(Context context) {
        if (preferences == null) {
            preferences = new SecurePreferences(context);
        }
    }

    /**
     * Saves a string in the secure preferences
     */
    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    /**
     * Saves an integer in the secure preferences
     */
    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    /**
     * Saves a long in the secure preferences
     */
    public static void putLong(String key, long value) {
        preferences.edit().putLong(key, value).commit();
    }

    /**
     * Saves a boolean in the secure preferences
     */
    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    /**
     * Retrieves a String value from the secure preferences
     */
    public static String getString(String key) {
        // An absent key yields the empty string.
        return preferences.getString(key, "");
    }

    /**
     * Retrieves an Integer value from the secure preferences
     */
    public static int getInt(String key) {
        // An absent key yields 0, so counters and status values start at 0.
        return preferences.getInt(key, 0);
    }

    /**
     * Retrieves a Long value from the secure preferences
     */
    public static long getLong(String key) {
        // An absent key yields 0L, which SyncMessageTask treats as no earlier message sync.
        return preferences.getLong(key, 0L);
    }

    /**
     * Retrieves a Boolean value from the secure preferences
     */
    public static boolean getBoolean(String key) {
        // An absent key yields false.
        return preferences.getBoolean(key, false);
    }

    /**
     * Saves the last sync time of the pen with the given MAC address
     */
    public static void setLastSyncPen(String mac, long date) {
        // The MAC address itself is the key, with no prefix, so each pen gets its own long entry
        // beside the fixed keys; a pen never synced reads as 0.
        putLong(mac, date);
    }

    /**
     * Retrieves the last sync time of the pen with the given MAC address
     */
    public static long getLastSyncPen(String mac) {
        return getLong(mac);
    }

    /**
     * The master profile is kept under the user-info key as a JSON string.
     */
    public static String getMasterProfile() {
        return getString(KEY_USER_INFO);
    }

    public static void setMasterProfile(String json) {
        putString(KEY_USER_INFO, json);
    }

    public static String getActiveProfileId() {
        return getString(KEY_ACTIVE_PROFILE);
    }

    public static void setActiveProfileId(String id) {
        putString(KEY_ACTIVE_PROFILE, id);
    }

    public static String getAccessToken() {
        return getString(KEY_ACCESS_TOKEN);
    }

    public static void setAccessToken(String token) {
        putString(KEY_ACCESS_TOKEN, token);
    }


    public static String getPin() {
        return AppPreferences.getString(KEY_PIN);
    }

    public static void setPin(String pin) {
        AppPreferences.putString(KEY_PIN, pin);
    }

    /**
     * The key is the prefix plus the number, e.g. statusFor 2 reads "prf.verificationStatus2", so
     * each kind has its own status; an unset one reads 0.
     */
    public static int getVarificationStatus(int statusFor) {
        return AppPreferences.getInt(KEY_VARIFICATION_STATUS + statusFor);
    }

    public static String getMobileNumber() {
        return AppPreferences.getString(KEY_MOBILE_NO);
    }

    public static void setMobileNumber(String mobileNumber) {
        AppPreferences.putString(KEY_MOBILE_NO, mobileNumber);
    }

    public static void setVarificationStatus(int statusFor, int status) {
        AppPreferences.putInt(KEY_VARIFICATION_STATUS + statusFor, status);
    }

    /**
     * Removes every entry, including pen times, tokens and all sync markers, then drops and
     * recreates the instance so later calls still find a usable store.
     */
    public static void clear(Context context) {
        preferences.edit().clear().commit();
        preferences = null;
        initPreferences(context);
    }

    /**
     * Uses the same suffix scheme as the verification status, with the OTP-time prefix, e.g.
     * statusFor 1 reads "prf.otpTime1".
     */
    public static long getOtpSentTime(int statusFor) {
        return AppPreferences.getLong(KEY_OTP_TIME + statusFor);
    }

    public static void setOtpSentTime(int statusFor, long time) {
        AppPreferences.putLong(KEY_OTP_TIME + statusFor, time);
    }

    public static void setLastSyncPatientRowId(int rowId) {
        AppPreferences.putInt(KEY_LAST_SYNC_PATIENT_ROW_ID, rowId);
    }

    public static int getLastSyncPatientRowId() {
        return AppPreferences.getInt(KEY_LAST_SYNC_PATIENT_ROW_ID);
    }

    public static void setLastSyncPatientDevice(long timestamp) {
        AppPreferences.putLong(KEY_LAST_SYNC_PATIENT_DEVICE, timestamp);
    }

    public static long getLastSyncPatientDevice() {
        return AppPreferences.getLong(KEY_LAST_SYNC_PATIENT_DEVICE);
    }

    public static void setLastSyncPatient(long timestamp) {
        AppPreferences.putLong(KEY_LAST_SYNC_PATIENT, timestamp);
    }

    public static long getLastSyncPatient() {
        return AppPreferences.getLong(KEY_LAST_SYNC_PATIENT);
    }

    public static void setLastSyncQRCodeScan(long timestamp) {
        AppPreferences.putLong(KEY_LAST_SYNC_QRCODE_SCAN, timestamp);
    }

    public static long getLastSyncQRCodeScan() {
        return AppPreferences.getLong(KEY_LAST_SYNC_QRCODE_SCAN);
    }

    public static void setLastSyncReport(long timestamp) {
        AppPreferences.putLong(KEY_LAST_SYNC_REPORT, timestamp);
    }

    public static long getLastSyncReport() {
        return AppPreferences.getLong(KEY_LAST_SYNC_REPORT);
    }

    public static void setLastSyncReportRowId(int rowId) {
        AppPreferences.putInt(KEY_LAST_SYNC_REPORT_ROW_ID, rowId);
    }

    public static int getLastSyncReportRowId() {
        return AppPreferences.getInt(KEY_LAST_SYNC_REPORT_ROW_ID);
    }

    /**
     * Stored as a string because the share-history sync keeps the server header text unchanged; an
     * unset marker reads as the empty string.
     */
    public static void setLastSyncShareHistory(String rowId) {
        AppPreferences.putString(KEY_LAST_SYNC_SHARE_HISTORY, rowId);
    }

    public static String getLastSyncShareHistory() {
        return AppPreferences.getString(KEY_LAST_SYNC_SHARE_HISTORY);
    }

    public static void setLogBatchId(int batchId) {
        AppPreferences.putInt(KEY_BATCH_ID, batchId);
    }

    public static int getLogBatchId() {
        return AppPreferences.getInt(KEY_BATCH_ID);
    }

    public static void setPushTokenSent(boolean pushTokenSent) {
        AppPreferences.putBoolean(KEY_PUSH_TOKEN_SENT, pushTokenSent);
    }

    public static boolean isPushTokenSent() {
        return AppPreferences.getBoolean(KEY_PUSH_TOKEN_SENT);
    }

    /**
     * Read from Firebase on each call rather than from these preferences; only the sent flag is
     * stored here.
     */
    public static String getPushToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    public static void setNotificationData(String data) {
        AppPreferences.putString(KEY_NOTIFICATION_DATA, data);
    }

    public static String getNotificationData() {
        return AppPreferences.getString(KEY_NOTIFICATION_DATA);
    }

    public static String getServerDeviceId() {
        return AppPreferences.getString(KEY_SERVER_DEVICE_ID);
    }

    public static void setServerDeviceId(String data) {
        AppPreferences.putString(KEY_SERVER_DEVICE_ID, data);
    }

    public static void setDownloadMissingFiles(boolean download) {
        AppPreferences.putBoolean(KEY_DOWNLOAD_MISSING_FILES, download);
    }

    public static boolean isDownloadMissingFiles() {
        return AppPreferences.getBoolean(KEY_DOWNLOAD_MISSING_FILES);
    }

    public static void setLastSyncMessage(long timestamp) {
        AppPreferences.putLong(KEY_LAST_SYNC_MESSAGE, timestamp);
    }

    /**
     * Returns 0 when nothing is stored, and SyncMessageTask then replaces all messages instead of
     * merging.
     */
    public static long getLastSyncMessage() {
        return AppPreferences.getLong(KEY_LAST_SYNC_MESSAGE);
    }
}
