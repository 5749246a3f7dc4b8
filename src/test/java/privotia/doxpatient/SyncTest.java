/*
 * Runs the background sync service against the test server and checks the database rows and
 * downloaded files it leaves. startSync creates PrivotiaService and delivers one start command.
 * runSync then waits until the completed, share-history, messages and profile broadcasts have all
 * been recorded, which the tests take as the end of a sync. A later sync therefore needs the
 * recorded broadcasts cleared first, or its wait would end at once. Other tests cut downloads
 * short with an extra server context, or add records on the server to check that a second sync
 * fetches only newer ones.
 */
package privotia.doxpatient;

import android.content.Intent;

import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.models.Document;
import com.dalreren.privotia.models.LabReport;
import com.dalreren.privotia.models.Prescription;
import com.dalreren.privotia.models.ReportPage;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.preferences.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

public class SyncTest extends AppTestCase {

    void runSync() throws Exception {
        startSync();
        waitFor(() -> broadcastSent(PrivotiaApp.ACTION_SYNC_DOCTOR_REPORT_COMPLETED) && broadcastSent(PrivotiaApp.ACTION_SHARE_HISTORY_UPDATE)
                && broadcastSent(PrivotiaApp.ACTION_MESSAGES_UPDATED) && broadcastSent(PrivotiaApp.ACTION_PROFILE_UPDATED));
    }

    void startSync() {
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(PrivotiaService.class, new Intent(app(), PrivotiaService.class)).create().startCommand(0, 1);
    }

    @Test
    public void syncFillsTheDatabaseAndDownloadsPages() throws Exception {
        loggedIn();
        runSync();
        DBAdapter db = new DBAdapter(app());
        // One full sync gives two profile relations, two virtual prescriptions for doctor 32 and
        // patient 11, one real one for doctor 31 and patient 12, and doctor 31 with an
        // appointment.
        assertEquals(2, db.getProfileRelations().size());
        List<Prescription> virtual = db.getPrescriptions("32", "virtual", "11");
        assertEquals(2, virtual.size());
        assertEquals(1, db.getPrescriptions("31", "real", "12").size());
        assertTrue(db.getDoctorById("31", "real").getAppointment());
        for (Prescription p : virtual)
            assertTrue(new File(db.getFileToDownloadPath(p.getBkg())).length() > 0);
        LabReport report = db.getReport("71");
        assertEquals(2, report.getPages().size());
        assertTrue(new File(db.getFileToDownloadPath(report.getPages().get(0).getDocumentUrl())).length() > 0);
        assertEquals(1, db.getShareHistory("11").getCount());
        assertEquals(1, db.getMessages("11", "31").getCount());
        // A successful sync sends the completed broadcast without an error extra.
        assertFalse(broadcastIntent(PrivotiaApp.ACTION_SYNC_DOCTOR_REPORT_COMPLETED).hasExtra("error"));
    }

    @Test
    public void failingCallEndsWithTheError() throws Exception {
        loggedIn();
        // The server refuses the expired token; the completed broadcast is still sent, carrying
        // the error.
        AppPreferences.setAccessToken("expired");
        startSync();
        waitFor(() -> broadcastSent(PrivotiaApp.ACTION_SYNC_DOCTOR_REPORT_COMPLETED));
        assertNotNull(broadcastIntent(PrivotiaApp.ACTION_SYNC_DOCTOR_REPORT_COMPLETED).getStringExtra("error"));
    }

    @Test
    public void downloadCutShortIsFetchedAgain() throws Exception {
        loggedIn();
        java.lang.reflect.Field held = server.getClass().getDeclaredField("http");
        held.setAccessible(true);
        HttpServer http = (HttpServer) held.get(server);
        // The more specific /files/ context takes file requests from the server's own handlers.
        // Length 0 means a chunked body, and the throw leaves it unfinished, so each download ends
        // early.
        HttpContext cut = http.createContext("/files/", ex -> {
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        runSync();
        // Removed after the first sync so the next one receives full files.
        http.removeContext(cut);
        DBAdapter db = new DBAdapter(app());
        String page = db.getPrescriptions("32", "virtual", "11").get(0).getBkg();
        // The viewer asks for the page: not downloaded, so the next sync fetches the missing files.
        db.getFileToDownloadPath(page);
        // Clears the first sync's broadcasts so runSync waits for those of the second.
        shadowOfApp().clearBroadcastIntents();
        runSync();
        assertTrue(new File(db.getFileToDownloadPath(page)).length() > 0);
    }

    /** Adds a page of Dr Rakesh Shah's to the patient on the server, dated created. */
    static void addPrescription(String created, String pageUrl) throws Exception {
        Document document = new Document();
        document.setDocumentDate(created);
        document.setDoctorId("32");
        document.setDoctorType("virtual");
        document.setPages(Collections.singletonList(new ReportPage("1", pageUrl)));
        // A one-element array lets the anonymous callback set the flag; a failure leaves it false.
        final boolean[] added = {false};
        ApiClient.createPrescription("11", document, new Callback<Document>() {
            public void onResponse(Response<Document> response, Retrofit retrofit) { added[0] = response.isSuccess(); }
            public void onFailure(Throwable t) { }
        });
        waitFor(() -> added[0]);
    }

    @Test
    public void secondSyncFetchesOnlyWhatIsNew() throws Exception {
        loggedIn();
        runSync();
        // The first sync stores when it synced reports; the second must move this forward.
        long since = AppPreferences.getLastSyncReport();
        assertTrue(since > 0);
        DBAdapter db = new DBAdapter(app());
        // Report 72 is deleted only locally; it is not newer than the last sync, so the second
        // sync must not bring it back.
        db.deleteLabReport("72");
        Document document = new Document();
        document.setDocumentDate("2026-12-01");
        document.setDocumentDescription("Thyroid Profile");
        // The new report reuses a page URL of report 71, a file the server already serves.
        document.setPages(Collections.singletonList(new ReportPage("1", db.getReport("71").getPages().get(0).getDocumentUrl())));
        final LabReport[] created = new LabReport[1];
        ApiClient.createLabReport("11", document, new Callback<LabReport>() {
            public void onResponse(Response<LabReport> response, Retrofit retrofit) { created[0] = response.body(); }
            public void onFailure(Throwable t) { }
        });
        waitFor(() -> created[0] != null);
        addPrescription("2025-03-01", document.getPages().get(0).getDocumentUrl());
        addPrescription("2025-03-05", document.getPages().get(0).getDocumentUrl());
        shadowOfApp().clearBroadcastIntents();
        runSync();
        assertTrue(AppPreferences.getLastSyncReport() > since);
        assertNotNull(db.getReport(created[0].getId()));
        assertNull(db.getReport("72"));
        // Newest first, the day included.
        List<Prescription> rakesh = db.getPrescriptions("32", "virtual", "11");
        // Two prescriptions from the first sync plus the two added make four; index 2 must hold
        // the later of the added ones.
        assertEquals(4, rakesh.size());
        assertEquals("2025-03-05", rakesh.get(2).getCreated());
    }
}
