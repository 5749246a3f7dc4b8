/*
 * Drives the settings screen of MainActivity under Robolectric against the test server that
 * AppTestCase provides. openSettings logs in, builds MainActivity and opens Settings from the
 * drawer. It then forgets every activity started so far, so each test reads only the intents its
 * own clicks start. changePassword builds on it to fill and submit the password form. The tests
 * check that each row opens its screen, that a password change succeeds or is refused, and that a
 * confirmed sign-out clears local data and the server's device record.
 */
package privotia.doxpatient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.TextInput;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static privotia.doxpatient.SignUpTest.assertTermsPage;
import static privotia.doxpatient.SignUpTest.click;
import static privotia.doxpatient.SignUpTest.error;
import static privotia.doxpatient.SignUpTest.next;
import static privotia.doxpatient.SignUpTest.type;

public class SettingsTest extends AppTestCase {

    /** Home after login with the PIN skipped, then the drawer's Settings entry. */
    MainActivity openSettings() throws Exception {
        // Preferences are set before the activity is built, because setup() runs onCreate, onStart
        // and onResume at once.
        loggedIn();
        AppPreferences.setPin("****");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs whatever startup posted to the main looper before the Settings entry is clicked,
        // and again afterwards so the settings screen is in place.
        shadowOf(Looper.getMainLooper()).idle();
        click(main, R.id.textViewSettings);
        shadowOf(Looper.getMainLooper()).idle();
        // Drops intents started during startup, so getNextStartedActivity in the tests returns the
        // one that a settings row started.
        shadowOf(app()).clearNextStartedActivities();
        return main;
    }

    @Test
    public void settingsRowsOpenTheirScreens() throws Exception {
        MainActivity main = openSettings();
        assertEquals(main.getString(R.string.setings), main.getTitle().toString());
        click(main, R.id.textViewMyProfile);
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(PatientProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile row passes the patient id as a string extra; "11" is the same patient id the
        // other tests use for screens and queries.
        assertEquals("11", profile.getStringExtra("patient_id"));
        click(main, R.id.textViewChangePass);
        next(main, ChangePasswordActivity.class);
        click(main, R.id.textViewPinAuthentication);
        next(main, ChangePinActivity.class);
        click(main, R.id.textViewTerms);
        assertTermsPage(main, R.string.terms_of_services, "terms/terms_of_service_en.html");
        click(main, R.id.textViewPrivacy);
        assertTermsPage(main, R.string.privacy_policy, "terms/privacy_policy_en.html");
        click(main, R.id.textViewSignOut);
        // The sign-out row does not act at once; it shows a confirmation dialog, taken here as the
        // latest AlertDialog.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.sign_out_warning), shadowOf(confirm).getMessage().toString());
        // The negative button cancels, so after the looper runs MainActivity must still be alive.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
    }

    /**
     * Each call clicks the row again and builds a fresh ChangePasswordActivity from the newest
     * started intent, so one MainActivity serves several attempts.
     */
    ChangePasswordActivity changePassword(MainActivity main, String old, String password, String confirm) {
        click(main, R.id.textViewChangePass);
        ChangePasswordActivity change = next(main, ChangePasswordActivity.class);
        type(change, R.id.editTextOldPassword, old);
        type(change, R.id.editTextNewPassword, password);
        type(change, R.id.editTextConfirmePassword, confirm);
        click(change, R.id.buttonSendRequest);
        return change;
    }

    @Test
    public void passwordIsChanged() throws Exception {
        ChangePasswordActivity change = changePassword(openSettings(), PASSWORD, "fresh456", "fresh456");
        // The change goes over the network, so the test waits for the screen to finish before
        // reading the toast.
        waitFor(change::isFinishing);
        assertEquals("Password changed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordRefusesAWrongOldOneAndAMismatch() throws Exception {
        MainActivity main = openSettings();
        ChangePasswordActivity wrong = changePassword(main, "wrong", "fresh456", "fresh456");
        // A wrong old password reaches the server, and its message comes back as a toast while the
        // screen stays open.
        waitFor(() -> "The old password is incorrect.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(wrong.isFinishing());

        ChangePasswordActivity differ = changePassword(main, PASSWORD, "fresh456", "fresh789");
        // A mismatch is caught without a request: the error sits on the new-password field, the
        // confirm field is emptied and the screen stays open.
        assertEquals(differ.getString(R.string.password_mismatch), error(differ, R.id.editTextNewPassword));
        assertEquals("", ((TextInput) differ.findViewById(R.id.editTextConfirmePassword)).getText());
        assertFalse(differ.isFinishing());
    }

    @Test
    public void signOutClearsTheDeviceAndShowsTheLoginForm() throws Exception {
        // An Android id and a push token are set so the app registers this device with the server;
        // the wait below ends once a server device id is stored.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f2a3b4c5d6e7f");
        FirebaseInstanceId.getInstance().setToken("push-token-1");
        try {
            MainActivity main = openSettings();
            waitFor(() -> !AppPreferences.getServerDeviceId().isEmpty());
            String device = AppPreferences.getServerDeviceId();
            // A file placed in the download directory checks that sign-out also deletes downloaded
            // pages.
            File page = new File(Utils.getDownloadDir(app()), "1794628315"); // downloaded by an earlier run
            Files.write(page.toPath(), new byte[]{1});

            click(main, R.id.textViewSignOut);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(main::isFinishing);

            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertEquals("", AppPreferences.getAccessToken());
            assertEquals("", AppPreferences.getPin());
            assertTrue(new DBAdapter(app()).getProfileRelations().isEmpty());
            assertFalse(page.exists());
            // Deleting the same device again with a valid token must give 404, because sign-out
            // already removed it; the token is then cleared again.
            AppPreferences.setAccessToken(TOKEN);
            assertEquals(404, ApiClient.devicesDelete(device).code());
            AppPreferences.setAccessToken("");

            // A fresh LoginActivity must show its form and start nothing, so no session survived.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            assertNotNull(login.findViewById(R.id.editTextMobile));
            assertTrue(shadowOf(login).peekNextStartedActivity() == null);
        } finally {
            // The push token is reset even when an assertion fails, so later tests do not register
            // a device.
            FirebaseInstanceId.getInstance().setToken(null);
        }
    }
}
