/*
 * Robolectric tests of family profiles: opening the add and link screens from the drawer, creating
 * a profile with field checks, an OTP-verified mobile number and a photo, linking an existing
 * profile by mobile OTP, and editing or deleting a profile through PatientProfileActivity. Helpers
 * open MainActivity for a logged-in user, read the drawer, fill TextInput fields, and stand in for
 * the host's date picker, gallery and contacts app. Saving a profile queues PrivotiaService
 * intents; runStartedServices runs them by hand. Only after that do the tests check the drawer and
 * the DBAdapter tables.
 */
package privotia.doxpatient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.models.Patient;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.TextInput;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfilesTest extends AppTestCase {

    /** The app's database outlives a test here: start and leave it empty, as after a sign-out. */
    MainActivity main() throws Exception {
        loggedIn();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    View drawer(MainActivity main) throws Exception {
        // The always-true wait lets pending UI work run before the drawer is read. Child 0 of the
        // slider list holds every drawer entry the tests use.
        waitFor(() -> true);
        return ((ListView) main.findViewById(R.id.list_slidermenu)).getChildAt(0);
    }

    /** Drawer → Add a profile → the row (0 new, 1 link): the intent it starts. */
    Intent addProfileRow(MainActivity main, int row) throws Exception {
        drawer(main).findViewById(R.id.textViewAddProfile).performClick();
        waitFor(() -> true);
        ((ViewGroup) main.findViewById(R.id.linearLayoutAddProfile)).getChildAt(row).performClick();
        // Each call takes the intent off the started-activity queue, so it returns what the
        // clicked row just started.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Runs the PrivotiaService intents the app started, as Android would. */
    void runStartedServices() throws Exception {
        // Broadcasts are cleared first so that the final check only sees a profile-updated
        // broadcast sent by the services run here.
        shadowOfApp().clearBroadcastIntents();
        Intent service;
        boolean ran = false;
        while ((service = shadowOfApp().getNextStartedService()) != null) {
            // Intents with no action are skipped. Each remaining intent is passed to a new
            // PrivotiaService, until the queue is empty.
            if (service.getAction() == null) continue;
            Robolectric.buildService(PrivotiaService.class, service).create().startCommand(0, 1);
            ran = true;
        }
        // Fails if no started service intent had an action, so a save that queued nothing cannot
        // pass.
        assertTrue(ran);
        waitFor(() -> broadcastSent(PrivotiaApp.ACTION_PROFILE_UPDATED));
    }

    /** The names in the drawer's profile list. */
    String drawerProfiles(MainActivity main) throws Exception {
        ViewGroup list = (ViewGroup) drawer(main).findViewById(R.id.linearLayoutProfiles);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            names.append(((TextView) list.getChildAt(i).findViewById(R.id.textViewName)).getText()).append(";");
        return names.toString();
    }

    static String text(Activity a, int id) {
        View v = a.findViewById(id);
        // TextInput fields return their own text; any other view must be a TextView.
        return v instanceof TextInput ? ((TextInput) v).getText() : ((TextView) v).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((TextInput) a.findViewById(id)).setText(text);
    }

    static String error(Activity a, int id) {
        View v = a.findViewById(id);
        // A TextInput's error sits on its inner EditText. Null means the field has no error.
        CharSequence e = v instanceof TextInput ? ((TextInput) v).getEditText().getError() : ((TextView) v).getError();
        return e == null ? null : e.toString();
    }

    /** Clicks the date field and sets the date in the picker it opens. */
    static void pickDate(Activity a, int id, int year, int month, int day) throws Exception {
        a.findViewById(id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, as DatePicker expects: (2010, 5, 15) shows as "2010-06-15". The
        // positive button writes the date into the field.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /** Taps the photo, chooses the gallery; the host's gallery answers ImagePicker with a PNG file. */
    void pickPhoto(Activity a, View photo) throws Exception {
        photo.performClick();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the chooser is the gallery; the app then forwards to ImagePicker for a result.
        shadowOf(choose).clickOnItem(1);
        Intent toPicker = shadowOf(a).getNextStartedActivityForResult().intent;
        ImagePicker picker = Robolectric.buildActivity(ImagePicker.class, toPicker).setup().get();
        File png = new File(app().getCacheDir(), "photo.png");
        // The 600×400 PNG must exist before the gallery result below hands its file Uri to
        // ImagePicker.
        ImageIO.write(new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB), "png", png);
        Intent gallery = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // ImagePicker's own result code and intent are passed back to the calling screen, as
        // Android would on return.
        shadowOf(a).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The host's contacts app: one contact with this number. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so that a test can set the number before the provider is created; every query
         * returns it.
         */
        static String number;
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Any uri, projection or selection gets one row with a single Phone.NUMBER column. The
            // write methods change nothing.
            MatrixCursor c = new MatrixCursor(new String[]{Phone.NUMBER});
            c.addRow(new Object[]{number});
            return c;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void addProfileRowsOpenNewAndLink() throws Exception {
        MainActivity main = main();
        assertEquals(AddProfileActivity.class.getName(), addProfileRow(main, 0).getComponent().getClassName());
        ((ViewGroup) main.findViewById(R.id.linearLayoutAddProfile)).getChildAt(1).performClick();
        assertEquals(LinkProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createFamilyProfileWithVerifiedMobileAndPhoto() throws Exception {
        MainActivity main = main();
        AddProfileActivity add = Robolectric.buildActivity(AddProfileActivity.class, addProfileRow(main, 0)).setup().get();
        type(add, R.id.editTextFirst, "Rohan");
        type(add, R.id.editTextLast, "Mehta");
        ((RadioButton) add.findViewById(R.id.radioButtonMale)).setChecked(true);
        pickDate(add, R.id.editTextDob, 2010, 5, 15);
        assertEquals("2010-06-15", text(add, R.id.editTextDob));
        // The expected age is computed from the same date with its one-based month, 6.
        assertEquals(String.valueOf(Utils.getAge(2010, 6, 15)), text(add, R.id.editTextAge));
        type(add, R.id.editTextEmail, "rohan@example.com");
        type(add, R.id.editTextCity, "Pune");
        ((Spinner) add.findViewById(R.id.spinnerBloodGroup)).setSelection(1);
        ((Spinner) add.findViewById(R.id.spinnerRelations)).setSelection(4);
        pickPhoto(add, add.findViewById(R.id.imageViewPic));

        Contacts.number = "+91 99999-00009";
        // Registering under the contacts authority makes the picked content Uri below resolve to
        // this provider.
        Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
        add.findViewById(R.id.imageViewContact).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1")));
        // The picked "+91 99999-00009" is shown without the country code or separators.
        assertEquals("9999900009", text(add, R.id.editTextMobile));

        add.findViewById(R.id.textViewOtp).performClick();
        // Waits until the server has recorded an OTP for the full +91 number and the link shows
        // the not-received text with an opening parenthesis.
        waitFor(() -> server.lastOtp("+919999900009") != null && text(add, R.id.textViewOtp).startsWith(add.getString(R.string.otp_not_received_add_profile, "(")));
        // The OTP the server recorded is typed in, and textViewOtp1 submits it; "SUCCESS" confirms
        // the number is verified.
        type(add, R.id.editTextOtp, server.lastOtp("+919999900009"));
        add.findViewById(R.id.textViewOtp1).performClick();
        waitFor(() -> "SUCCESS".equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(add).clickMenuItem(R.id.action_save);
        waitFor(add::isFinishing);
        assertEquals(add.getString(R.string.msg_profile_created), ShadowToast.getTextOfLatestToast());
        // The drawer and the database only show the new profile after the queued services have
        // run.
        runStartedServices();
        assertTrue(drawerProfiles(main), drawerProfiles(main).contains("Rohan Mehta"));
        Patient rohan = null;
        for (Patient p : new DBAdapter(app()).getProfileRelations())
            if ("Rohan".equals(p.getFirstName())) rohan = p;
        assertEquals("+919999900009", rohan.getMobile());
        // Relation item 4 is stored as "Son" and blood group item 1 as "A+".
        assertEquals("Son", rohan.getRelation());
        assertEquals("A+", rohan.getExtraInfo().getBloodGroup());
        // The photo was uploaded: its URL is under the server's files path, that is, baseUrl with
        // "/api/" replaced by "/files/".
        assertTrue(rohan.getPhotoUrl().startsWith(server.baseUrl().replace("/api/", "/files/")));
    }

    @Test
    public void addProfileChecksItsFields() throws Exception {
        loggedIn();
        AddProfileActivity add = Robolectric.buildActivity(AddProfileActivity.class).setup().get();
        // Saving an empty form flags first name, last name and date of birth as required.
        shadowOf(add).clickMenuItem(R.id.action_save);
        String required = add.getString(R.string.error_required);
        assertEquals(required, error(add, R.id.editTextFirst));
        assertEquals(required, error(add, R.id.editTextLast));
        assertEquals(required, error(add, R.id.editTextDob));

        // January 1 of next year is in the future: the picker's date is refused and the field is
        // left empty.
        pickDate(add, R.id.editTextDob, Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        assertEquals(add.getString(R.string.invalid_date), error(add, R.id.editTextDob));
        assertEquals("", text(add, R.id.editTextDob));

        type(add, R.id.editTextFirst, "Rohan");
        type(add, R.id.editTextLast, "Mehta");
        pickDate(add, R.id.editTextDob, 2010, 5, 15);
        type(add, R.id.editTextEmail, "rohan@");
        // "12345" is too short for the second mobile field, and "rohan@" has no domain.
        type(add, R.id.editTextMobile2, "12345");
        shadowOf(add).clickMenuItem(R.id.action_save);
        assertEquals(add.getString(R.string.invalid_email_address), error(add, R.id.editTextEmail));
        assertEquals(add.getString(R.string.invalid_number), error(add, R.id.editTextMobile2));

        type(add, R.id.editTextEmail, "");
        type(add, R.id.editTextMobile2, "");
        ((RadioButton) add.findViewById(R.id.radioButtonMale)).setChecked(true);
        ((Spinner) add.findViewById(R.id.spinnerRelations)).setSelection(4);
        type(add, R.id.editTextMobile, "9999900009");
        shadowOf(add).clickMenuItem(R.id.action_save);
        // A mobile number that has not been verified blocks the save with this toast.
        assertEquals("Please verify mobile number first", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.textViewOtp).performClick();
        waitFor(() -> !add.findViewById(R.id.textViewOtp).isEnabled());
        // The OTP is sent but not verified: the number still blocks saving.
        shadowOf(add).clickMenuItem(R.id.action_save);
        assertEquals("Please verify mobile number first", ShadowToast.getTextOfLatestToast());
        // Advancing the main looper 121 seconds makes the OTP link usable again, now reading
        // "resend".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(add.getString(R.string.resend), text(add, R.id.textViewOtp));
        assertTrue(add.findViewById(R.id.textViewOtp).isEnabled());

        type(add, R.id.editTextMobile, "");
        // With no mobile number, saving asks for confirmation first. The positive button saves the
        // profile anyway.
        shadowOf(add).clickMenuItem(R.id.action_save);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(add.getString(R.string.add_profile_mobile_warning), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(add::isFinishing);
        assertEquals(add.getString(R.string.msg_profile_created), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkExistingProfileByItsMobile() throws Exception {
        MainActivity main = main();
        LinkProfileActivity link = Robolectric.buildActivity(LinkProfileActivity.class, addProfileRow(main, 1)).setup().get();
        // The same field takes the mobile number and later the OTP, and buttonRequestOTP both
        // requests and submits.
        type(link, R.id.editTextMobile, "9999900003");
        link.findViewById(R.id.buttonRequestOTP).performClick();
        // Waits for the resend link to become visible, which shows the OTP was sent.
        waitFor(() -> link.findViewById(R.id.textViewResend).getVisibility() == View.VISIBLE);
        type(link, R.id.editTextMobile, server.lastOtp("+919999900003"));
        link.findViewById(R.id.buttonRequestOTP).performClick();
        waitFor(() -> link.findViewById(R.id.buttonSendRequest).getVisibility() == View.VISIBLE);
        // A verified OTP shows the profile's name from the server and reveals the send-request
        // button.
        assertEquals("Kavya Rao", text(link, R.id.textViewName));
        ((Spinner) link.findViewById(R.id.spinnerRelation)).setSelection(7);
        link.findViewById(R.id.buttonSendRequest).performClick();
        waitFor(link::isFinishing);
        runStartedServices();
        assertTrue(drawerProfiles(main), drawerProfiles(main).contains("Kavya Rao"));
        // Relation item 7 is stored as "Sister" on linked patient "13".
        assertEquals("Sister", new DBAdapter(app()).getPatientById("13").getRelation());
    }

    @Test
    public void linkRefusesAStoredProfile() throws Exception {
        loggedIn();
        LinkProfileActivity link = Robolectric.buildActivity(LinkProfileActivity.class).setup().get();
        type(link, R.id.editTextMobile, MOBILE);
        link.findViewById(R.id.buttonRequestOTP).performClick();
        // A number the app already stores is refused at once, so the server never records an OTP
        // for it.
        assertEquals(link.getString(R.string.already_exist), ShadowToast.getTextOfLatestToast());
        assertNull(server.lastOtp("+91" + MOBILE));
    }

    @Test
    public void editProfileFromTheViewer() throws Exception {
        // With Arjun active, a family member's picture in the drawer opens that member's profile.
        MainActivity main = main();
        // Opens the drawer's profile list; the picture of its first row opens patient "12".
        drawer(main).findViewById(R.id.relativeLayoutProfile).performClick();
        ((ViewGroup) drawer(main).findViewById(R.id.linearLayoutProfiles)).getChildAt(0).findViewById(R.id.imageViewProfilePic).performClick();
        assertEquals("12", shadowOf(main).getNextStartedActivity().getStringExtra("patient_id"));
        // The doctor-report sync is run by hand and awaited, so the viewer for doctor "31" has
        // data to show.
        Robolectric.buildService(PrivotiaService.class, new Intent(PrivotiaApp.ACTION_SYNC_DOCTOR_REPORT)).create().startCommand(0, 1);
        waitFor(() -> broadcastSent(PrivotiaApp.ACTION_SYNC_DOCTOR_REPORT_COMPLETED));
        Intent open = new Intent(app(), PrescriptionActivity.class).putExtra("doctor_id", "31").putExtra("doctor_type", "real").putExtra("patient_id", "12");
        PrescriptionActivity viewer = Robolectric.buildActivity(PrescriptionActivity.class, open).setup().get();
        // The viewer's action-bar picture opens PatientProfileActivity for a result.
        viewer.getSupportActionBar().getCustomView().findViewById(R.id.imageViewProfilePic).performClick();
        Intent toProfile = shadowOf(viewer).getNextStartedActivityForResult().intent;
        PatientProfileActivity profile = Robolectric.buildActivity(PatientProfileActivity.class, toProfile).setup().get();
        assertEquals("Meera Mehta", text(profile, R.id.textViewName));
        assertEquals("Pune", text(profile, R.id.textViewCity));
        assertEquals(View.GONE, profile.findViewById(R.id.textViewRelationLabel).getVisibility());

        // buttonEdit is pressed twice: once to open the edit form and once to save it.
        profile.findViewById(R.id.buttonEdit).performClick();
        type(profile, R.id.editTextCity, "Nashik");
        pickPhoto(profile, profile.findViewById(R.id.layoutEdit).findViewById(R.id.imageViewPic));
        profile.findViewById(R.id.buttonEdit).performClick();
        waitFor(profile::isFinishing);
        assertTrue(broadcastSent(PrivotiaApp.ACTION_PATIENT_UPDATED));
        assertEquals("update", shadowOf(profile).getResultIntent().getStringExtra("flag"));
        // Passing the "update" result back to the viewer is what refreshes viewer.mPatient to the
        // new city.
        shadowOf(viewer).receiveResult(toProfile, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertEquals("Nashik", viewer.mPatient.getExtraInfo().getCity());

        // The database only holds the new city and the uploaded photo after the queued services
        // run.
        runStartedServices();
        Patient meera = new DBAdapter(app()).getPatientById("12");
        assertEquals("Nashik", meera.getExtraInfo().getCity());
        assertTrue(meera.getPhotoUrl().startsWith(server.baseUrl().replace("/api/", "/files/")));
    }

    @Test
    public void deleteFamilyProfileFromTheDrawer() throws Exception {
        MainActivity main = main();
        drawer(main).findViewById(R.id.relativeLayoutProfile).performClick();
        ((ViewGroup) drawer(main).findViewById(R.id.linearLayoutProfiles)).getChildAt(0).performClick();
        drawer(main).findViewById(R.id.imageViewMasterProfilePic).performClick();
        Intent toProfile = shadowOf(main).getNextStartedActivity();
        assertEquals("12", toProfile.getStringExtra("patient_id"));
        PatientProfileActivity profile = Robolectric.buildActivity(PatientProfileActivity.class, toProfile).setup().get();
        profile.findViewById(R.id.buttonDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(profile::isFinishing);
        assertEquals("delete", shadowOf(profile).getResultIntent().getStringExtra("flag"));
        // After the delete, the active profile falls back to "11".
        assertEquals("11", AppPreferences.getActiveProfileId());
        assertTrue(broadcastSent(PrivotiaApp.ACTION_PATIENT_UPDATED));
        runStartedServices();
        assertNull(new DBAdapter(app()).getPatientById("12"));
        assertEquals("Arjun Mehta", ((TextView) drawer(main).findViewById(R.id.textViewMasterName)).getText().toString());
        // Once the services run, patient "12" is gone, Arjun is back at the top of the drawer and
        // the profile list is empty.
        assertEquals("", drawerProfiles(main));
    }

    @Test
    public void ownProfileFromSettingsCannotBeDeleted() throws Exception {
        MainActivity main = main();
        drawer(main).findViewById(R.id.textViewSettings).performClick();
        waitFor(() -> true);
        main.findViewById(R.id.textViewMyProfile).performClick();
        PatientProfileActivity profile = Robolectric.buildActivity(PatientProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Arjun Mehta", text(profile, R.id.textViewName));
        // The account's own profile, opened from Settings, has its delete button hidden.
        assertEquals(View.GONE, profile.findViewById(R.id.buttonDelete).getVisibility());
    }
}
