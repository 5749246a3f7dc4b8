/*
 * Drives the login flow under Robolectric. The launcher intent resolves to the splash screen, and
 * advancing the main looper lets the splash screen start the login screen. fill builds a fresh
 * login screen, types the credentials, sets the agreement box and taps the button, so each test
 * only checks what follows. A successful login stores the token and the profile relations and then
 * opens the PIN screen. A failed one shows field errors or toasts, leaves the token empty and
 * starts nothing.
 */
package privotia.doxpatient;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.CheckBox;

import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.view.TextInput;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTestCase {

    @Test
    public void launcherLeadsToTheLoginForm() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        // Resolving the intent through the package manager checks that the manifest's launcher
        // entry is the splash screen, not just that the class can be built.
        ResolveInfo info = app().getPackageManager().resolveActivity(launcher, 0);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        assertEquals(SplashActivity.class.getName(), info.activityInfo.name);
        // Idling the looper for 2000 ms runs whatever the splash screen posted within that span;
        // only then does getNextStartedActivity hold the intent it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.editTextMobile));
        assertNotNull(login.findViewById(R.id.editTextPassword));
    }

    /**
     * Each call builds a new activity, so no view state carries over between calls; the click
     * comes last so the handler sees all three inputs.
     */
    LoginActivity fill(String mobile, String password, boolean agree) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextInput) login.findViewById(R.id.editTextMobile)).setText(mobile);
        ((TextInput) login.findViewById(R.id.editTextPassword)).setText(password);
        ((CheckBox) login.findViewById(R.id.checkBoxAgree)).setChecked(agree);
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    @Test
    public void logInStoresTheTokenAndOpensThePinScreen() throws Exception {
        LoginActivity login = fill(MOBILE, PASSWORD, true);
        // The login result arrives asynchronously, so the test waits for a started activity before
        // reading it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(NewPinActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals(TOKEN, AppPreferences.getAccessToken());
        assertEquals(2, app().getProfileRelations().size());
    }

    @Test
    public void loginChecksItsFields() throws Exception {
        LoginActivity login = fill("", "", true);
        String required = login.getString(R.string.error_required);
        assertEquals(required, ((TextInput) login.findViewById(R.id.editTextMobile)).getEditText().getError().toString());
        assertEquals(required, ((TextInput) login.findViewById(R.id.editTextPassword)).getEditText().getError().toString());

        // Both fields are filled here, so the toast can only come from the unchecked agreement
        // box, which blocks the request.
        fill(MOBILE, PASSWORD, false);
        assertEquals(login.getString(R.string.must_agree), ShadowToast.getTextOfLatestToast());

        LoginActivity wrong = fill(MOBILE, "wrong", true);
        // The agreement toast above already counts as one, so a count above one means the server's
        // refusal has also been shown.
        waitFor(() -> ShadowToast.shownToastCount() > 1);
        assertEquals("Unable to log in with provided credentials.", ShadowToast.getTextOfLatestToast());
        assertEquals("", AppPreferences.getAccessToken());
        assertEquals(null, shadowOf(wrong).peekNextStartedActivity());
    }
}
