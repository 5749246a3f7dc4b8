/*
 * Drives the doctor screen from end to end under Robolectric. A login and a doctor-report sync
 * fill Home, and a tap on a doctor row opens the follow-up screen with the intent Home started.
 * The tests then check the screen's details, prescription sets, messages tab, profile, and the
 * booking and cancelling of appointments. Robolectric only records service starts, activity starts
 * and results, so the tests run, build and deliver each of them by hand. The booking tests share
 * the bookIntent field, so booking() must run before anything reads it, and the server's maps are
 * changed through reflection to set up taken slots or a doctor with no clinics.
 */
package privotia.doxpatient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalreren.privotia.adapters.DoctorsAdapter;
import com.dalreren.privotia.models.Appointment;
import com.dalreren.privotia.models.AppointmentSlot;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.view.DateSlider;
import com.dalreren.privotia.view.DayView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DoctorTest extends AppTestCase {

    void sync(String action) {
        // The explicit component sends the intent to PrivotiaService, and its action picks the
        // sync. create() then startCommand(0, 1) plays one start with no flags and start id 1.
        // Callers wait on the completion broadcast, because this returns before the work ends.
        Robolectric.buildService(PrivotiaService.class, new Intent(action).setClass(app(), PrivotiaService.class)).create().startCommand(0, 1);
    }

    /** Home after login and a sync of the doctors and their prescriptions. */
    MainActivity home() throws Exception {
        loggedIn();
        // The sync runs before Home is built so the doctor list has rows to read, and the
        // broadcast is the only sign that it has finished.
        sync("com.dalreren.privotia.ACTION_SYNC_DOCTOR_REPORT");
        waitFor(() -> broadcastSent(PrivotiaApp.ACTION_SYNC_DOCTOR_REPORT_COMPLETED));
        // setup() takes the activity through create, start, resume and visible, so its views are
        // inflated and laid out.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView doctors = main.findViewById(R.id.listViewDoctor);
        // The adapter may be set or filled after setup returns, so the check tests for null before
        // it reads the count.
        waitFor(() -> doctors.getAdapter() != null && doctors.getAdapter().getCount() > 0);
        return main;
    }

    /** Taps the doctor on Home and opens the doctor screen with the intent Home started. */
    AppointmentFollowupActivity doctorScreen(MainActivity main, String doctorId) throws Exception {
        ListView doctors = main.findViewById(R.id.listViewDoctor);
        // Positions are scanned from 0 until the adapter's id matches, so the id must be in the
        // list: the loop has no bound of its own.
        int position = 0;
        while (!((DoctorsAdapter) doctors.getAdapter()).getDoctorId(position).equals(doctorId)) position++;
        shadowOf(doctors).performItemClick(position);
        // The tap starts the screen for a result, so the intent is taken from that queue and
        // carries the extras a real tap passes.
        return open(shadowOf(main).getNextStartedActivityForResult().intent);
    }

    AppointmentFollowupActivity open(Intent intent) throws Exception {
        AppointmentFollowupActivity screen = Robolectric.buildActivity(AppointmentFollowupActivity.class, intent).setup().get();
        // Any visibility other than VISIBLE counts as loaded, so both GONE and INVISIBLE end the
        // wait.
        waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        return screen;
    }

    static String text(View parent, int id) {
        // The cast is unchecked, so the id must name a TextView or a subclass under parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // Searching from the decor view finds ids anywhere in the window, not only in the content
        // view.
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void doctorScreenShowsTheDoctorPrescriptionsAndBook() throws Exception {
        AppointmentFollowupActivity screen = doctorScreen(home(), "31");
        assertEquals("31", text(screen, R.id.textViewId));
        assertEquals("+919820000031", text(screen, R.id.textViewMobile));
        // The last visit depends on the seeded data and the local time, so only its shape is
        // checked: dd/dd/dddd, then hh:mm and AM or PM.
        assertTrue(text(screen, R.id.textViewLastVisit).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d [AP]M"));
        // getCreatedFromResId names the resource the drawable was built from, so the placeholder
        // icon is identified without comparing pixels.
        assertEquals(R.drawable.ic_profile_black_listing, shadowOf(((ImageView) screen.findViewById(R.id.imageViewProfilePic)).getDrawable()).getCreatedFromResId());
        ListView sets = screen.findViewById(R.id.listViewPrescriptions);
        assertEquals(1, sets.getAdapter().getCount());
        assertEquals("1 pages", text(sets.getChildAt(0), R.id.textViewPages));
        shadowOf(sets).performItemClick(0);
        // The set row uses a plain start, not a start for a result, so it is read from
        // getNextStartedActivity.
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals("61", viewer.getStringExtra("set_id"));
        PrescriptionActivity prescription = Robolectric.buildActivity(PrescriptionActivity.class, viewer).setup().get();
        // This advances the paused main looper by 100 ms of fake time, so work the viewer posted
        // runs before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("1 of 1", text(prescription, R.id.textViewCount));
        assertEquals(screen.getString(R.string.appointment), text(screen, R.id.textViewAppointmentLabel));
        // Without an appointment the value is empty and the action reads Book.
        assertEquals("", text(screen, R.id.textViewAppointment));
        assertEquals(screen.getString(R.string.book), text(screen, R.id.textViewAppointmentBook));
    }

    @Test
    public void appointmentPanelShowsTheFollowUpAndNothingForAVirtualDoctor() throws Exception {
        // Home is built first so the reports are synced, and the follow-up screen is then opened
        // straight from an intent instead of from Home.
        MainActivity main = home();
        // As a notification opens it, for profile 12, who has a follow-up with doctor 31.
        AppointmentFollowupActivity followUp = open(new Intent(app(), AppointmentFollowupActivity.class)
                .putExtra("doctor_id", "31").putExtra("doctor_type", "real").putExtra("patient_id", "12"));
        assertEquals(followUp.getString(R.string.followup), text(followUp, R.id.textViewAppointmentLabel));
        // The follow-up date is today plus ten days, in the yyyy-MM-dd form that
        // LocalDate.toString gives.
        assertEquals(LocalDate.now().plusDays(10).toString(), text(followUp, R.id.textViewAppointment));
        assertEquals(followUp.getString(R.string.book), text(followUp, R.id.textViewAppointmentBook));
        assertEquals(1, ((ListView) followUp.findViewById(R.id.listViewPrescriptions)).getAdapter().getCount());

        AppointmentFollowupActivity virtual = doctorScreen(main, "32");
        // Doctor 32 is opened from Home. For this doctor the whole appointment block is GONE,
        // while the id and the prescription list still show.
        assertEquals(View.GONE, virtual.findViewById(R.id.linearLayoutAppointment).getVisibility());
        assertEquals("32", text(virtual, R.id.textViewId));
        assertEquals(1, ((ListView) virtual.findViewById(R.id.listViewPrescriptions)).getAdapter().getCount());
    }

    @Test
    public void messagesTabListsTheDoctorsMessagesNewestFirstAndReloads() throws Exception {
        // The active profile is set before Home loads, so the screen and the message sync work for
        // profile 12.
        AppPreferences.setActiveProfileId("12");
        AppointmentFollowupActivity screen = doctorScreen(home(), "31");
        // Tab 1 holds the messages list, and idle() runs the tab change that the selection queued
        // on the main looper.
        screen.mTabLayout.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        ListView messages = screen.findViewById(R.id.listViewMessages);
        waitFor(() -> messages.getAdapter() != null);
        assertEquals(0, messages.getAdapter().getCount());
        // Before any message sync the list is empty, and the empty-state text in the same parent
        // shows.
        assertEquals(View.VISIBLE, ((View) messages.getParent()).findViewById(R.id.textViewEmpty).getVisibility());

        sync("com.dalreren.privotia.SYNC_MESSAGES");
        // The list already on screen takes the synced messages, so the wait needs both the adapter
        // count and the laid-out children to reach 2.
        waitFor(() -> messages.getAdapter().getCount() == 2 && messages.getChildCount() == 2);
        // Newest first: the later message is row 0 and the earlier one is row 1.
        assertTrue(text(messages.getChildAt(0), R.id.textViewMessage).startsWith("Your reports look fine"));
        assertTrue(text(messages.getChildAt(1), R.id.textViewMessage).startsWith("Please check your blood pressure"));
        assertFalse(text(messages.getChildAt(0), R.id.textViewDateTime).isEmpty());
    }

    @Test
    public void photoOpensTheDoctorsProfileWithClinicsAndHours() throws Exception {
        AppointmentFollowupActivity screen = doctorScreen(home(), "31");
        screen.findViewById(R.id.imageViewProfilePic).performClick();
        // The photo starts the profile for a result, and the profile is built from that intent.
        DrProfileActivity profile = Robolectric.buildActivity(DrProfileActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("31", text(profile, R.id.textViewDrId));
        assertEquals("Sunita Kulkarni", text(profile, R.id.textViewFirstName));
        assertEquals("MBBS, MD", text(profile, R.id.textViewQualification));
        assertEquals("General Physician", text(profile, R.id.textViewSpeciality));
        assertEquals("sunita.kulkarni@example.com", text(profile, R.id.textViewEmail));
        assertEquals("+919820000031", text(profile, R.id.textViewMobile));
        LinearLayout clinics = profile.findViewById(R.id.linearLayoutWorkingHours);
        // There is one child view per clinic, and each holds its own name, location and hours
        // rows.
        assertEquals(2, clinics.getChildCount());
        View first = clinics.getChildAt(0);
        assertEquals("Kulkarni Clinic", text(first, R.id.textViewHospitalName));
        assertEquals("FC Road, Pune", text(first, R.id.textViewLocation));
        LinearLayout hours = first.findViewById(R.id.linearLayoutHours);
        // The first clinic has two hours rows. Row 0 has two spans, 09:00 AM to 01:00 PM and 05:00
        // PM to 08:00 PM.
        assertEquals(2, hours.getChildCount());
        View weekdays = hours.getChildAt(0);
        assertEquals("09:00 AM", text(weekdays, R.id.textViewStart1));
        assertEquals("01:00 PM", text(weekdays, R.id.textViewEnd1));
        assertEquals("05:00 PM", text(weekdays, R.id.textViewStart2));
        assertEquals("08:00 PM", text(weekdays, R.id.textViewEnd2));
        DayView sunday = weekdays.findViewById(R.id.sunday);
        assertTrue(((DayView) weekdays.findViewById(R.id.monday)).isSelected());
        assertFalse(sunday.isSelected());
        // A day view only shows whether the clinic is open that day, and a tap does not toggle it:
        // Sunday stays unselected after a click.
        sunday.performClick();
        assertFalse(sunday.isSelected());
        assertEquals("City Care Hospital", text(clinics.getChildAt(1), R.id.textViewHospitalName));
        assertEquals("02:00 PM", text(((LinearLayout) clinics.getChildAt(1).findViewById(R.id.linearLayoutHours)).getChildAt(0), R.id.textViewStart1));
    }

    /** The next 7 days' dates (slots start tomorrow) at City Care Hospital: Tuesdays and Thursdays. */
    static List<String> cityCareDates() {
        List<String> dates = new ArrayList<>();
        // Days 1 to 7 cover each weekday once, starting tomorrow, so two dates are added in date
        // order. For example, if today is Monday the list is day 1 (Tuesday) and day 3 (Thursday).
        for (int day = 1; day <= 7; day++) {
            LocalDate date = LocalDate.now().plusDays(day);
            if (date.getDayOfWeek() == DayOfWeek.TUESDAY || date.getDayOfWeek() == DayOfWeek.THURSDAY) dates.add(date.toString());
        }
        return dates;
    }

    /**
     * Holds the intent of the booking screen that booking() started last. It is used to pass a
     * result back to the doctor screen and to rebuild a booking screen with the same extras.
     */
    Intent bookIntent;

    BookAppointmentActivity booking(AppointmentFollowupActivity screen) throws Exception {
        screen.findViewById(R.id.textViewAppointmentBook).performClick();
        // The tap starts the booking screen for a result.
        bookIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        BookAppointmentActivity book = Robolectric.buildActivity(BookAppointmentActivity.class, bookIntent).setup().get();
        // The wait ends on either path: slots loaded, so the date strip has an adapter, or an
        // error alert showing. ProgressDialog is a subclass of AlertDialog, so the loading dialog
        // is ruled out.
        waitFor(() -> ((DateSlider) book.findViewById(R.id.dateSlider)).getAdapter() != null
                || ShadowAlertDialog.getLatestDialog().isShowing() && !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
        return book;
    }

    /** Picks City Care Hospital in the clinic list and the given date in the strip. */
    static ListView cityCareSlots(BookAppointmentActivity book, int dateIndex) {
        book.findViewById(R.id.linearLayoutLocation).performClick();
        // Row 1 of the location popup is the second clinic, and its list is reached through the
        // activity's popup field.
        shadowOf(book.mLocationPopUp.getListView()).performItemClick(1);
        ((DateSlider) book.findViewById(R.id.dateSlider)).setSelection(dateIndex);
        // The main looper idles so the work the two picks queued runs before the slot list is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return book.findViewById(R.id.listViewSlots);
    }

    @Test
    public void bookAppointmentFromTheDoctorScreen() throws Exception {
        AppointmentFollowupActivity screen = doctorScreen(home(), "31");
        BookAppointmentActivity book = booking(screen);
        DateSlider dates = book.findViewById(R.id.dateSlider);
        ListView slots = book.findViewById(R.id.listViewSlots);
        // The first clinic is selected by default, and its name and area are joined with ", ".
        assertEquals("Kulkarni Clinic, FC Road, Pune", text(book, R.id.textViewLocation));
        // The first clinic offers six dates in the strip.
        assertEquals(6, dates.getAdapter().getCount());
        assertTrue(slots.getAdapter().getCount() > 0);

        cityCareSlots(book, 1);
        assertEquals("City Care Hospital, Baner, Pune", text(book, R.id.textViewLocation));
        // The second clinic has two dates, which match cityCareDates' Tuesday and Thursday, and
        // index 1 is the later one.
        assertEquals(2, dates.getAdapter().getCount());
        assertEquals(4, slots.getAdapter().getCount());
        View row = slots.getChildAt(0);
        // Slots are 30 minutes long, and row 0 is the earliest, 02:00 PM - 02:30 PM.
        assertEquals("02:00 PM - 02:30 PM", text(row, R.id.textViewClinicName));
        row.findViewById(R.id.textViewBook).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Sunita Kulkarni", ((TextView) confirm.findViewById(R.id.textViewDoctor)).getText().toString());
        assertEquals("Arjun Mehta", ((TextView) confirm.findViewById(R.id.textViewPatient)).getText().toString());
        // Index 1 of cityCareDates is the same date that the strip selected at index 1.
        String date = cityCareDates().get(1);
        assertEquals(date, ((TextView) confirm.findViewById(R.id.textViewDate)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A confirmed booking closes the booking screen and shows a toast.
        waitFor(book::isFinishing);
        assertEquals(book.getString(R.string.appointment_booked), ShadowToast.getTextOfLatestToast());

        // The booking's result code is passed back by hand with no data, and the doctor screen
        // then reloads.
        shadowOf(screen).receiveResult(bookIntent, shadowOf(book).getResultCode(), null);
        waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        assertEquals(screen.getString(R.string.cancel), text(screen, R.id.textViewAppointmentBook));
        // After the booking, the value shows the date and, on a second line, the slot with
        // lower-case am/pm, and the action turns into Cancel.
        assertEquals(date + "\n02:00 pm - 02:30 pm", text(screen, R.id.textViewAppointment));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bookingChecksClinicsSlotsAndRetriesAFailedFetch() throws Exception {
        AppointmentFollowupActivity screen = doctorScreen(home(), "31");
        // A failed fetch offers Retry.
        AppPreferences.setAccessToken("expired");
        // An expired token makes the slot fetch fail, so booking() returns with the error alert
        // showing.
        BookAppointmentActivity book = booking(screen);
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Error", shadowOf(error).getTitle().toString());
        // The valid token is restored before Retry, so the second fetch succeeds and fills six
        // dates.
        AppPreferences.setAccessToken(TOKEN);
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        DateSlider dates = book.findViewById(R.id.dateSlider);
        waitFor(() -> dates.getAdapter() != null);
        assertEquals(6, dates.getAdapter().getCount());

        // A slot booked meanwhile is refused by the server; a list fetched after shows it disabled.
        ListView slots = cityCareSlots(book, 1);
        AppointmentSlot taken = (AppointmentSlot) slots.getAdapter().getItem(0);
        // A one-element array lets the anonymous callback store the response.
        final Response<?>[] booked = new Response<?>[1];
        // Slot 0 is booked for profile 12 outside the screen, so the list on screen still shows it
        // as free.
        ApiClient.bookAppointments("31", "12", taken.getId(), new Callback<Appointment>() {
            public void onResponse(Response<Appointment> response, Retrofit retrofit) { booked[0] = response; }
            public void onFailure(Throwable t) { }
        });
        waitFor(() -> booked[0] != null);
        // The slot map of the server is private and is reached by reflection. Slot 1 is given
        // status "2", which the next fetch shows with a status label.
        Field slotsHeld = server.getClass().getDeclaredField("slots");
        slotsHeld.setAccessible(true);
        ((Map<String, JsonObject>) slotsHeld.get(server)).get(((AppointmentSlot) slots.getAdapter().getItem(1)).getId()).addProperty("status", "2");
        // Book on the stale row 0, then OK, sends a booking that the server refuses, and the
        // screen stays open with a toast.
        slots.getChildAt(0).findViewById(R.id.textViewBook).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "This slot is no longer available.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(book.isFinishing());
        // A new booking screen fetches the slots again. Its row 0 is the slot booked above, and
        // its Book is disabled.
        ListView fresh = cityCareSlots(booking(screen), 1);
        View takenRow = fresh.getChildAt(0);
        assertFalse(takenRow.findViewById(R.id.textViewBook).isEnabled());
        Dialog before = ShadowAlertDialog.getLatestDialog();
        takenRow.findViewById(R.id.textViewBook).performClick();
        // A disabled Book opens no dialog, so the latest dialog is still the one from before the
        // tap.
        assertSame(before, ShadowAlertDialog.getLatestDialog());
        // Rows scrolled out are reused for other slots: Book and the status label follow the new slot.
        View labelled = fresh.getChildAt(1);
        assertEquals(View.VISIBLE, labelled.findViewById(R.id.textViewStatus).getVisibility());
        // These getView calls reuse a row view for another slot, as a scrolled list does. Row 2
        // must reset the status label to GONE and enable Book again, or the old slot's state would
        // show.
        assertEquals(View.GONE, fresh.getAdapter().getView(2, labelled, fresh).findViewById(R.id.textViewStatus).getVisibility());
        assertTrue(fresh.getAdapter().getView(2, takenRow, fresh).findViewById(R.id.textViewBook).isEnabled());

        // A doctor with no clinics: the screen closes with a message.
        Field doctors = server.getClass().getDeclaredField("doctors");
        // An empty work_details on doctor 31, followed by a new sync, stores the doctor with no
        // clinics.
        doctors.setAccessible(true);
        ((Map<String, JsonObject>) doctors.get(server)).get("31").add("work_details", new JsonArray());
        // Old broadcasts are cleared, so the wait below sees this sync's completion and not the
        // earlier one.
        shadowOfApp().clearBroadcastIntents();
        AppPreferences.setLastSyncPatient(0);
        sync("com.dalreren.privotia.ACTION_SYNC_DOCTOR_REPORT");
        waitFor(() -> broadcastSent(PrivotiaApp.ACTION_SYNC_DOCTOR_REPORT_COMPLETED));
        BookAppointmentActivity none = Robolectric.buildActivity(BookAppointmentActivity.class, bookIntent).setup().get();
        // Built from the saved intent, the booking screen finds no clinic and finishes at once
        // with a toast.
        assertTrue(none.isFinishing());
        assertEquals("Dr clinic information is not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelAppointmentFromTheDoctorScreen() throws Exception {
        MainActivity main = home();
        // Slot 0 is booked for profile 11 through the API before the doctor screen opens, so the
        // screen loads with an appointment.
        final List<AppointmentSlot> slots = new ArrayList<>();
        ApiClient.getSlots("31", new Callback<List<AppointmentSlot>>() {
            public void onResponse(Response<List<AppointmentSlot>> response, Retrofit retrofit) { slots.addAll(response.body()); }
            public void onFailure(Throwable t) { }
        });
        waitFor(() -> !slots.isEmpty());
        final boolean[] booked = new boolean[1];
        ApiClient.bookAppointments("31", "11", slots.get(0).getId(), new Callback<Appointment>() {
            public void onResponse(Response<Appointment> response, Retrofit retrofit) { booked[0] = response.isSuccess(); }
            public void onFailure(Throwable t) { }
        });
        waitFor(() -> booked[0]);

        AppointmentFollowupActivity screen = doctorScreen(main, "31");
        // With an appointment, the action reads Cancel and the value starts with the booked slot's
        // date.
        assertEquals(screen.getString(R.string.cancel), text(screen, R.id.textViewAppointmentBook));
        assertTrue(text(screen, R.id.textViewAppointment).startsWith(slots.get(0).getDate()));
        // A cancel the server refuses leaves the appointment as it is.
        AppPreferences.setAccessToken("expired");
        // With the expired token set above, the cancel request fails. The toast carries the
        // server's message, and the button still reads Cancel.
        screen.findViewById(R.id.textViewAppointmentBook).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Invalid token.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(screen.getString(R.string.cancel), text(screen, R.id.textViewAppointmentBook));
        AppPreferences.setAccessToken(TOKEN);

        screen.findViewById(R.id.textViewAppointmentBook).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The confirm dialog shows the cancel warning, and OK sends the cancel request.
        assertEquals(screen.getString(R.string.cancel_appointment_warning), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> screen.getString(R.string.appointment_canceled).equals(ShadowToast.getTextOfLatestToast()));
        // After the cancel toast the screen reloads. Once its progress bar is hidden it shows Book
        // and an empty value.
        waitFor(() -> screen.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        assertEquals(screen.getString(R.string.book), text(screen, R.id.textViewAppointmentBook));
        assertEquals("", text(screen, R.id.textViewAppointment));
    }
}
