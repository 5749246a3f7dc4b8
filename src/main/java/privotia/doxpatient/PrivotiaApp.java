/*
 * Application object that sets up crash reporting, preferences and event logging at process start,
 * then loads profile relations from the local database when an access token is stored. Activities
 * reach it through getApplicationContext to share in-memory state: the profile list, cached
 * appointments, the download directory and a lazily created analytics tracker. Profile lookups
 * resolve the active profile id from preferences and fall back to the self profile, writing its id
 * back when none is stored.
 */
package privotia.doxpatient;

import android.app.Application;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.models.GetAppointments;
import com.dalreren.privotia.models.Patient;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.EventLogger;
import com.dalreren.privotia.utils.Utils;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.List;

public class PrivotiaApp extends Application {

    public final static String ACTION_MESSAGES_UPDATED = "com.dalreren.privotia.MESSAGES_UPDATED";
    public final static String ACTION_REPORT_UPDATED = "com.dalreren.privotia.REPORT_UPDATED";
    public final static String ACTION_DOCTOR_UPDATED = "com.dalreren.privotia.DOCTOR_UPDATED";
    public final static String ACTION_SHARE_HISTORY_UPDATE = "com.dalreren.privotia.SHARE_HISTORY_UPDATE";
    public final static String ACTION_PROFILE_UPDATED = "com.dalreren.privotia.PROFILE_UPDATED";
    public final static String ACTION_SYNC_DOCTOR_REPORT = "com.dalreren.privotia.ACTION_SYNC_DOCTOR_REPORT";
    public final static String ACTION_SYNC_DOCTOR_REPORT_COMPLETED = "com.dalreren.privotia.ACTION_SYNC_DOCTOR_REPORT_COMPLETED";
    public final static String ACTION_PATIENT_UPDATED = "com.dalreren.privotia.PATIENT_UPDATED";
    public final static String ACTION_SYNC_PATIENT = "com.dalreren.privotia.SYNC_PATIENT";
    public final static String ACTION_PATIENT_UPDATE_COMPLETED = "com.dalreren.privotia.PATIENT_UPDATE_COMPLETED";
    public final static String ACTION_SYNC_MESSAGES = "com.dalreren.privotia.SYNC_MESSAGES";
    public final static String ACTION_SYNC_LOGS = "com.dalreren.privotia.SYNC_LOGS";
    public final static String ACTION_SYNC_STROKES = "com.dalreren.privotia.SYNC_STROKES";
    public final static String ACTION_CANCEL_ALL = "com.dalreren.privotia.ACTION_CANCEL_ALL";

    GetAppointments mAppointments;
    File mDownloadDir = null;

    /**
     * Resolved on first use and cached. clearDownloadDirectory resets the cache, so the next call
     * resolves the directory again.
     */
    public File getDownloadDirctory() {
        if (mDownloadDir == null)
            mDownloadDir = Utils.getDownloadDir(this);
        return mDownloadDir;
    }

    public void clearDownloadDirectory() {
        Utils.deleteFiles(getDownloadDirctory());
        mDownloadDir = null;
    }

    List<Patient> mProfileRelations;

    /**
     * Without an access token the previous list is kept, which may be null, so callers must handle
     * a null list.
     */
    public void refreshRelations(){
        if(!TextUtils.isEmpty(AppPreferences.getAccessToken())){
            mProfileRelations = new DBAdapter(this)
                    .getProfileRelations();
        }
    }

    public List<Patient> getProfileRelations() {
        return mProfileRelations;
    }

    /**
     * Empty until onCreate replaces it with the package name.
     */
    public static String AppName = "";

    /**
     * Returns the first profile marked as self. It returns null when relations are not loaded or
     * none is marked self.
     */
    public Patient getMasterProfile() {
        if (mProfileRelations != null) {
            for (Patient patient : mProfileRelations) {
                if (patient.isSelfProfile())
                    return patient;
            }
        }

        return null;
    }

    public Patient getActiveProfile() {
        return getProfile(AppPreferences.getActiveProfileId());
    }

    /**
     * An empty id falls back to the master profile and also saves that profile's id as active. An
     * unknown id such as "x" returns the master profile without saving anything.
     */
    public Patient getProfile(String id) {
        if (TextUtils.isEmpty(id)) {
        	Patient actPatient=getMasterProfile();
        	if(actPatient!=null)
        		AppPreferences.setActiveProfileId(actPatient.getId());
            return getMasterProfile();
        }
        // Relations not loaded yet (no access token) count as no match.
        if (mProfileRelations != null)
            for (Patient patient : mProfileRelations) {
                if (patient.getId().equals(id))
                    return patient;
            }
        return getMasterProfile();
    }

    public boolean isProfileIncomplete() {
        // No master profile at all counts as incomplete.
        return getMasterProfile() == null ? true : getMasterProfile().isNew();
    }

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        AppName = getPackageName();
        // disabled(false) keeps crash reporting switched on.
        CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder()
                .disabled(false).build();
        Fabric.with(this, new Crashlytics.Builder().core(crashlyticsCore)
                .build());
        // Preferences must be set up before refreshRelations, which reads the access token from
        // them.
        AppPreferences.initPreferences(this);
        EventLogger.init(this);

        refreshRelations();
    }

    /**
     * Synchronized so that concurrent first calls create only one tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    /**
     * Held in memory only, so the value is gone after the process restarts.
     */
    public void setAppointments(GetAppointments appointments) {
        mAppointments = appointments;
    }

    public GetAppointments getAppointments() {
        return mAppointments;
    }
}
