/*
 * Exercises the logged-in main screen end to end under Robolectric, and most tests start from
 * openMain. openMain logs in, builds MainActivity, runs the service intents the activity started
 * and waits until the doctor and report sync has finished. Robolectric only records the services
 * an app starts, so runStartedServices pops each recorded PrivotiaService intent, runs it by hand
 * and returns the actions it ran. That lets tests check which syncs were requested. Other helpers
 * play the system's part: push feeds a message to the messaging service, open and tap deliver
 * notification intents to MainActivity, and connectivityChange sends the network broadcast. tap
 * relies on mainController, so it works only after openMain.
 */
package privotia.doxpatient;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.fragments.AddProfileFragment;
import com.dalreren.privotia.fragments.HomeFragment;
import com.dalreren.privotia.fragments.SettingsFragment;
import com.dalreren.privotia.fragments.ShareHistoryFragment;
import com.dalreren.privotia.gcm.GcmMessageHandler;
import com.dalreren.privotia.gcm.MyInstanceIDListenerService;
import com.dalreren.privotia.models.AppointmentSlot;
import com.dalreren.privotia.models.NotificationEx;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.net.ConnectivityReceiver;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.EventLogger;
import com.dalreren.privotia.utils.Utils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen and home: drawer and profiles, synced lists, notifications, push, device registration, event logs. */
public class MainScreenTest extends AppTestCase {

    /** DBAdapter keeps one static database handle: let each test open its own database. */
    /** Runs the PrivotiaService intents the app started (Robolectric only records them). */
    List<String> runStartedServices() {
        // Actions are listed in the order the services were started. Intents for other services
        // are popped but never run.
        List<String> actions = new ArrayList<>();
        Intent i;
        // getNextStartedService removes each intent it returns, so the loop ends once the recorded
        // queue is empty.
        while ((i = shadowOfApp().getNextStartedService()) != null)
            if (PrivotiaService.class.getName().equals(i.getComponent().getClassName())) {
                actions.add(i.getAction());
                // create followed by startCommand(0, 1) runs onCreate and then onStartCommand with
                // flags 0 and start id 1, on the test thread.
                Robolectric.buildService(PrivotiaService.class, i).create().startCommand(0, 1);
            }
        return actions;
    }

    /**
     * Set by openMain and read by tap to hand notification intents to the activity that is already
     * running; it is null until openMain has run.
     */
    ActivityController<MainActivity> mainController;

    MainActivity openMain() throws Exception {
        // Without a stored login and a complete master profile, MainActivity finishes at once and
        // opens sign-up, as backPathsAndIncompleteProfile shows.
        loggedIn();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        // The sync runs only when its recorded service intent is run here; otherwise the completed
        // broadcast awaited next would never be sent.
        runStartedServices();
        waitFor(() -> broadcastSent(PrivotiaApp.ACTION_SYNC_DOCTOR_REPORT_COMPLETED));
        return main;
    }

    View drawer(MainActivity main) {
        // Idling first lets the list lay out its rows, so row 0 exists and shows the current
        // active profile.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) main.findViewById(R.id.list_slidermenu)).getChildAt(0);
    }

    /** Draws the screen frame by frame for a second, as the display does; the drawer slides on frames. */
    void frames(MainActivity main) {
        // A 1x1 bitmap is enough, because the drawing only has to happen to advance the animations
        // and no pixels are checked.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 50 frames of 20 ms each give one second of looper time.
        for (int f = 0; f < 50; f++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            main.getWindow().getDecorView().draw(canvas);
        }
    }

    String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerSwitchesTheProfileAndTheScreens() throws Exception {
        MainActivity main = openMain();
        assertEquals("Arjun Mehta", text(drawer(main), R.id.textViewMasterName));
        drawer(main).findViewById(R.id.relativeLayoutProfile).performClick();
        LinearLayout profiles = drawer(main).findViewById(R.id.linearLayoutProfiles);
        assertEquals(View.VISIBLE, profiles.getVisibility());
        // Only one row is listed here, although login stored two relations.
        assertEquals(1, profiles.getChildCount());
        assertEquals("Meera Mehta", text(profiles.getChildAt(0), R.id.textViewName));
        profiles.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the row makes profile id 12 active, and the header and the doctor list then
        // follow it.
        assertEquals("12", AppPreferences.getActiveProfileId());
        assertEquals("Meera Mehta", text(drawer(main), R.id.textViewMasterName));
        ListView doctors = main.findViewById(R.id.listViewDoctor);
        // The doctor list reloads for the new profile, so the test waits until the adapter shows
        // that profile's single doctor.
        waitFor(() -> doctors.getAdapter() != null && doctors.getAdapter().getCount() == 1);
        assertEquals("Dr. Sunita Kulkarni", text(doctors.getAdapter().getView(0, null, doctors), R.id.textViewName));

        // The three arrays run in parallel: tapping items[k] must leave screens[k] in the frame
        // container and titles[k] as the title. Home is last, so the loop ends back on the home
        // screen.
        int[] items = {R.id.textViewAddProfile, R.id.textViewShareHistory, R.id.textViewSettings, R.id.textViewHome};
        Class<?>[] screens = {AddProfileFragment.class, ShareHistoryFragment.class, SettingsFragment.class, HomeFragment.class};
        int[] titles = {R.string.add_a_profile, R.string.share_history, R.string.setings, R.string.app_name_home};
        for (int k = 0; k < items.length; k++) {
            drawer(main).findViewById(items[k]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[k], main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getClass());
            assertEquals(main.getString(titles[k]), main.getTitle());
        }
    }

    @Test
    public void backPathsAndIncompleteProfile() throws Exception {
        // No complete master profile: sign-up opens instead; Android destroys an activity finished in onCreate.
        AppPreferences.setAccessToken(TOKEN);
        // Only the token is set here, without loggedIn, so the relations refreshed here do not
        // form the complete profile the main screen needs.
        app().refreshRelations();
        // Only create() is run, because the activity finishes during it.
        ActivityController<MainActivity> incomplete = Robolectric.buildActivity(MainActivity.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(incomplete.get().isFinishing());
        assertEquals(SignUpActivity.class.getName(), shadowOf(incomplete.get()).getNextStartedActivity().getComponent().getClassName());
        incomplete.destroy();

        MainActivity main = openMain();
        drawer(main).findViewById(R.id.textViewSettings).performClick();
        // The action bar's home button opens the drawer, and frames lets the slide finish before
        // the drawer is checked.
        shadowOf(main).clickMenuItem(android.R.id.home);
        frames(main);
        DrawerLayout layout = main.findViewById(R.id.drawer_layout);
        assertTrue(layout.isDrawerOpen(Gravity.LEFT));
        // The first back press only closes the drawer and leaves Settings showing; the second one
        // returns to Home.
        main.onBackPressed();
        frames(main);
        assertFalse(layout.isDrawerOpen(Gravity.LEFT));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof SettingsFragment);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof HomeFragment);
        // The 2100 ms sleep is real time, not looper time, so the next back press falls outside
        // the double-press window and only shows the exit warning. The immediate second press
        // falls inside the window and finishes the activity.
        Thread.sleep(2100);
        main.onBackPressed();
        assertEquals(main.getString(R.string.app_exit_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    ListView list(MainActivity main, int id) {
        return main.findViewById(id);
    }

    int count(MainActivity main, int id) {
        // Returning -1 when there is no adapter keeps a wait for 0 rows from passing before the
        // list has loaded at all.
        return list(main, id).getAdapter() == null ? -1 : list(main, id).getAdapter().getCount();
    }

    @Test
    public void homeListsTheActiveProfilesDoctorsAndReports() throws Exception {
        MainActivity main = openMain();
        // The two lists load separately, so both counts are awaited together.
        waitFor(() -> count(main, R.id.listViewDoctor) == 2 && count(main, R.id.listViewReport) == 1);
        ListView reports = list(main, R.id.listViewReport);
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        assertEquals(View.VISIBLE, reports.getVisibility());
        assertEquals(View.GONE, list(main, R.id.listViewDoctor).getVisibility());
        assertEquals("Complete Blood Count", text(reports.getAdapter().getView(0, null, reports), R.id.textViewDescription));
    }

    @Test
    public void homeSearchRefreshAndSyncError() throws Exception {
        MainActivity main = openMain();
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.menu_search).getActionView();
        // With submit set to false the filter applies as the query is typed. "Blood" matches one
        // report and no doctor, "Shah" matches one doctor and no report, and an empty query brings
        // back both doctors.
        search.setQuery("Blood", false);
        waitFor(() -> count(main, R.id.listViewDoctor) == 0 && count(main, R.id.listViewReport) == 1);
        search.setQuery("Shah", false);
        waitFor(() -> count(main, R.id.listViewDoctor) == 1 && count(main, R.id.listViewReport) == 0);
        search.setQuery("", false);
        waitFor(() -> count(main, R.id.listViewDoctor) == 2);

        // A doctor with prescriptions still to download is counted while the pull-to-refresh sync runs.
        new DBAdapter(app()).markPrescriptionDownloaded("31", "real", "11", false);
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        TextView line = main.findViewById(R.id.textViewLastSync);
        // Clearing the recorded broadcasts makes the completed broadcast awaited below come from
        // this refresh and not from openMain's sync.
        shadowOfApp().clearBroadcastIntents();
        home.onRefresh(); // what SwipeRefreshLayout calls once the pull is let go
        // While the sync runs, the status line shows the syncing label, the doctors label and the
        // number of doctors still to download, which is 1 after the flag set above.
        assertEquals(main.getString(R.string.syncing) + " " + main.getString(R.string.doctors_) + " 1", line.getText().toString());
        assertTrue(runStartedServices().contains(PrivotiaApp.ACTION_SYNC_DOCTOR_REPORT));
        waitFor(() -> broadcastSent(PrivotiaApp.ACTION_SYNC_DOCTOR_REPORT_COMPLETED));
        // Once the sync completes, the line shows the last sync time stored in preferences,
        // formatted by Utils.
        assertEquals(main.getString(R.string.last_sync, Utils.formatLastSyncTime(AppPreferences.getLastSyncPatientDevice())), line.getText().toString());

        // With a token the server rejects, the sync still broadcasts completion, and the screen
        // reports the failure with the API error toast.
        AppPreferences.setAccessToken("expired");
        shadowOfApp().clearBroadcastIntents();
        home.onRefresh();
        runStartedServices();
        waitFor(() -> broadcastSent(PrivotiaApp.ACTION_SYNC_DOCTOR_REPORT_COMPLETED));
        assertEquals(main.getString(R.string.api_error), ShadowToast.getTextOfLatestToast());
    }

    NotificationsActivity openNotifications(MainActivity main, int rows) throws Exception {
        // The notifications menu item only records a start intent, so the activity is built by
        // hand from that intent. rows is the row count to wait for.
        shadowOf(main).clickMenuItem(R.id.action_notifications);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), next.getComponent().getClassName());
        NotificationsActivity notifications = Robolectric.buildActivity(NotificationsActivity.class, next).setup().get();
        waitFor(() -> count(notifications, R.id.listViewNotifications) == rows);
        return notifications;
    }

    int count(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** Taps a notification row; Android hands the intent to the running MainActivity (CLEAR_TOP|SINGLE_TOP). */
    Intent tap(NotificationsActivity notifications, int row) {
        ListView list = notifications.findViewById(R.id.listViewNotifications);
        // The position and the id are both row; getView builds a fresh row view to pass as the
        // clicked view.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // The notifications screen asks for MainActivity, and newIntent delivers that intent to
        // the existing instance, which then starts the target screen.
        mainController.newIntent(shadowOf(notifications).getNextStartedActivity());
        return shadowOf(mainController.get()).getNextStartedActivity();
    }

    @Test
    public void notificationsListTheAccountsNotificationsAndOpenTheirScreen() throws Exception {
        MainActivity main = openMain();
        NotificationsActivity notifications = openNotifications(main, 1);
        ListView list = notifications.findViewById(R.id.listViewNotifications);
        assertEquals("New prescription", text(list.getAdapter().getView(0, null, list), R.id.textViewTitle));
        Intent viewer = tap(notifications, 0);
        assertEquals(PrescriptionActivity.class.getName(), viewer.getComponent().getClassName());
        // The doctor and patient ids come from the notification's detail.
        assertEquals("31", viewer.getStringExtra("doctor_id"));
        assertEquals("11", viewer.getStringExtra("patient_id"));
    }

    @Test
    public void notificationsLoadTheNextPageAndOpenTheDoctorForAnAppointment() throws Exception {
        MainActivity main = openMain();
        // Ten bookings give ten appointment notifications: a full first page.
        List<AppointmentSlot> slots = new ArrayList<>();
        // The first ten slots fetched for doctor 31 are booked for patient 11, and each booking
        // adds one notification.
        ApiClient.getSlots("31", callback(r -> slots.addAll(r.body())));
        waitFor(() -> !slots.isEmpty());
        // A one-element array lets the lambda count completed bookings.
        int[] booked = {0};
        for (int k = 0; k < 10; k++)
            ApiClient.bookAppointments("31", "11", slots.get(k).getId(), callback(r -> booked[0]++));
        waitFor(() -> booked[0] == 10);
        NotificationsActivity notifications = openNotifications(main, 10);
        ListView list = notifications.findViewById(R.id.listViewNotifications);
        // Selecting row 9, the last one, scrolls to the end and triggers the next page, so 10 rows
        // become 11.
        list.setSelection(9);
        waitFor(() -> count(notifications, R.id.listViewNotifications) == 11);
        // Row 0 is an appointment notification and opens the doctor. Row 10 comes from the second
        // page and opens a prescription.
        Intent doctor = tap(notifications, 0);
        assertEquals(AppointmentFollowupActivity.class.getName(), doctor.getComponent().getClassName());
        assertEquals("31", doctor.getStringExtra("doctor_id"));
        assertEquals("real", doctor.getStringExtra("doctor_type"));
        assertEquals(PrescriptionActivity.class.getName(), tap(notifications, 10).getComponent().getClassName());
    }

    <T> Callback<T> callback(java.util.function.Consumer<Response<T>> done) {
        return new Callback<T>() {
            // Only responses reach done, including error responses. onFailure does nothing, so a
            // failed request simply leaves the waiting condition unmet.
            public void onResponse(Response<T> response, Retrofit retrofit) { done.accept(response); }
            public void onFailure(Throwable t) { }
        };
    }

    /** The host's part of a push: Firebase hands the message to the app's messaging service. */
    Notification push(String type, String title) {
        Map<String, String> data = new HashMap<>();
        // The type selects the kind of notification. The data value is a JSON string whose detail
        // names the prescription, the doctor with its type and the patient.
        data.put("type", type);
        data.put("data", "{\"title\": \"" + title + "\", \"message\": \"From Dr. Sunita Kulkarni\", \"created\": \"2026-01-05T10:00:00.000Z\","
                + " \"detail\": {\"id\": \"85\", \"content_type\": \"prescription\", \"doctor_id\": \"31\", \"doctor_type\": \"real\", \"patient_id\": \"11\"}}");
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notifications are copied before delivery, so the difference afterwards is what this
        // one message posted.
        List<Notification> posted = new ArrayList<>(shadowOf(manager).getAllNotifications());
        Robolectric.buildService(GcmMessageHandler.class).create().get().onMessageReceived(new RemoteMessage(data));
        // The new one: the manager lists its notifications in no set order.
        List<Notification> now = new ArrayList<>(shadowOf(manager).getAllNotifications());
        now.removeAll(posted);
        return now.get(0);
    }

    /** Taps the posted notification; the app is not running, so Android creates MainActivity from its intent. */
    Intent open(Notification notification) throws Exception {
        // Sending the PendingIntent records the activity start on the application, and the test
        // reads it back there.
        notification.contentIntent.send();
        Intent intent = shadowOfApp().getNextStartedActivity();
        assertTrue(intent.getSerializableExtra("notification") instanceof NotificationEx);
        // MainActivity is built from the notification's intent, routes the notification during
        // setup and starts its screen; that started intent is returned.
        return shadowOf(Robolectric.buildActivity(MainActivity.class, intent).setup().get()).getNextStartedActivity();
    }

    @Test
    public void appointmentPushPostsANotificationThatOpensTheDoctor() throws Exception {
        loggedIn();
        // A message without the app's keys, such as a plain notification message, posts nothing.
        Robolectric.buildService(GcmMessageHandler.class).create().get().onMessageReceived(new RemoteMessage(new HashMap<String, String>()));
        // The count of 0 confirms that the message without the app's keys posted nothing.
        assertEquals(0, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
        Notification notification = push("BA", "Appointment booked");
        assertEquals("Appointment booked", shadowOf(notification).getContentTitle());
        Intent doctor = open(notification);
        assertEquals(AppointmentFollowupActivity.class.getName(), doctor.getComponent().getClassName());
        assertEquals("31", doctor.getStringExtra("doctor_id"));
        assertEquals("11", doctor.getStringExtra("patient_id"));

        // The app was reopened from recents; a new notification goes to the running main screen.
        ActivityController<MainActivity> recent = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)).setup();
        push("BA", "Appointment booked").contentIntent.send();
        // The new notification goes through newIntent into the running activity and still opens
        // the doctor's screen.
        recent.newIntent(shadowOfApp().getNextStartedActivity());
        assertEquals(AppointmentFollowupActivity.class.getName(), shadowOf(recent.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void smartPrescriptionPushSyncsAndOpensThePrescription() throws Exception {
        loggedIn();
        // A plain service intent with no action runs a first sync, so the local database knows the
        // doctor before any push arrives.
        Robolectric.buildService(PrivotiaService.class, new Intent(app(), PrivotiaService.class)).create().startCommand(0, 1);
        waitFor(() -> broadcastSent(PrivotiaApp.ACTION_SYNC_DOCTOR_REPORT_COMPLETED));
        // The doctor's QR code is scanned elsewhere: the server now has a new smart prescription for Arjun.
        boolean[] added = {false};
        ApiClient.addSmartPrescription("https://privotia.example/rx/SP7001", callback(r -> added[0] = r.isSuccess()));
        waitFor(() -> added[0]);
        // Clearing the recorded broadcasts makes the later wait see only the sync the push starts.
        shadowOfApp().clearBroadcastIntents();
        Notification cancelled = push("CA", "Appointment cancelled");
        // A cancelled-appointment push flags no doctor, so patient 11 has nothing waiting to
        // download.
        assertEquals("", new DBAdapter(app()).getDoctorsWhosePrescriptionsAreNotDownloaded("11"));
        Notification notification = push("QSA", "New prescription");
        // The push clears the doctor's flag, so the sync it starts fetches that doctor's prescriptions.
        assertEquals("31-real", new DBAdapter(app()).getDoctorsWhosePrescriptionsAreNotDownloaded("11"));
        assertTrue(runStartedServices().contains(PrivotiaApp.ACTION_SYNC_DOCTOR_REPORT));
        waitFor(() -> broadcastSent(PrivotiaApp.ACTION_SYNC_DOCTOR_REPORT_COMPLETED));
        // After the push-triggered sync, two prescriptions are stored for doctor 31 and patient
        // 11.
        assertEquals(2, new DBAdapter(app()).getPrescriptions("31", "real", "11").size());
        // Each notification opens its own screen.
        assertEquals(AppointmentFollowupActivity.class.getName(), open(cancelled).getComponent().getClassName());
        assertEquals(PrescriptionActivity.class.getName(), open(notification).getComponent().getClassName());
    }

    @Test
    public void deviceIsRegisteredWithThePushTokenAndRemovedOnSignOut() throws Exception {
        // The device's parts: its Android id and the token Firebase issues.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "8f3a2c1d9e7b6a54");
        // The token is set first, so the refresh callback registers with it.
        FirebaseInstanceId.getInstance().setToken("push-token-1");
        Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onTokenRefresh();
        MainActivity main = openMain();
        // isPushTokenSent becomes true once the registration is done; the server device id stored
        // afterwards equals the Android id set above.
        waitFor(() -> AppPreferences.isPushTokenSent());
        String device = AppPreferences.getServerDeviceId();
        assertEquals("8f3a2c1d9e7b6a54", device);

        drawer(main).findViewById(R.id.textViewSettings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.textViewSignOut).performClick();
        // The sign-out asks for confirmation, and the positive button accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Sign-out clears the stored device id.
        assertEquals("", AppPreferences.getServerDeviceId());
        // The server no longer knows the device: deleting it again is refused.
        AppPreferences.setAccessToken(TOKEN);
        assertEquals(404, ApiClient.devicesDelete(device).code());
    }

    /** The system's part: the network goes on or off and Android tells the manifest's receiver. */
    List<String> connectivityChange(boolean online) {
        while (shadowOfApp().getNextStartedService() != null) ;
        // A null active network stands for being offline; otherwise a connected Wi-Fi network is
        // reported.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // setClass sends the broadcast straight to the receiver class.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setClass(app(), ConnectivityReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Only services started by this change are returned, because the queue was drained on
        // entry.
        return runStartedServices();
    }

    @Test
    public void eventLogsAreSentInBatchesWhenTheNetworkComesBack() throws Exception {
        MainActivity main = openMain();
        // The test waits for these broadcasts from the startup syncs before it starts generating
        // tab events.
        waitFor(() -> broadcastSent(PrivotiaApp.ACTION_SHARE_HISTORY_UPDATE) && broadcastSent(PrivotiaApp.ACTION_MESSAGES_UPDATED)
                && broadcastSent(PrivotiaApp.ACTION_PROFILE_UPDATED));
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        // The 120 selections alternate between tabs 1 and 0, and each switch is logged, so the
        // count exceeds 120 once other events are added.
        for (int k = 0; k < 120; k++)
            tabs.getTabAt(1 - k % 2).select();
        EventLogger logger = EventLogger.init(app());
        int rows = logger.getLogEventCount();
        assertTrue(rows > 120);

        // While offline, no service starts and no log row leaves the table.
        assertTrue(connectivityChange(false).isEmpty());
        assertEquals(rows, logger.getLogEventCount());

        // Coming back online starts exactly one service: the log sync.
        assertEquals(Collections.singletonList(PrivotiaApp.ACTION_SYNC_LOGS), connectivityChange(true));
        waitFor(() -> logger.getLogEventCount() == 0);
        // At most 100 logs a batch (the server refuses more, which would leave rows behind); a
        // sync still running at the start may add rows, and so batches, while they are sent.
        assertTrue(AppPreferences.getLogBatchId() >= (rows + 99) / 100);
    }
}
