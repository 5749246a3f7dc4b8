/*
 * Robolectric tests of the PIN screens: setting a first PIN, unlocking a later start, recovering a
 * forgotten PIN with the account password, and changing, turning off and turning on the PIN. Each
 * test logs in, puts a PIN into AppPreferences where the screen needs one, fills the digit boxes
 * with typePin, and presses buttons and links with SignUpTest's click and tapSpan helpers. It then
 * checks the latest toast, the stored PIN and which activity was started. A skipped or turned-off
 * PIN is stored as "****"; the tests expect that value and also feed it back in to start a screen
 * in the off state.
 */
package privotia.doxpatient;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.view.TextInput;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static privotia.doxpatient.SignUpTest.click;
import static privotia.doxpatient.SignUpTest.next;
import static privotia.doxpatient.SignUpTest.tapSpan;

public class PinTest extends AppTestCase {

    /**
     * Box ids, four per array, in typing order: the new PIN, its confirmation, and the existing
     * PIN asked for before a change or a turn-off. The unlock screen also reads its digits from
     * the NEW ids.
     */
    static final int[] NEW = {R.id.editTextPin1, R.id.editTextPin2, R.id.editTextPin3, R.id.editTextPin4};
    static final int[] CONFIRM = {R.id.editTextConfirmPin1, R.id.editTextConfirmPin2, R.id.editTextConfirmPin3, R.id.editTextConfirmPin4};
    static final int[] OLD = {R.id.editTextExistingPin1, R.id.editTextExistingPin2, R.id.editTextExistingPin3, R.id.editTextExistingPin4};

    /** One digit a box, as the user types them. */
    static void typePin(Activity activity, int[] boxes, String pin) {
        // The PIN must have at least four characters, or substring throws. Box i gets character i,
        // so "1357" puts "1" in the first box and "7" in the last.
        for (int i = 0; i < 4; i++)
            ((EditText) activity.findViewById(boxes[i])).setText(pin.substring(i, i + 1));
    }

    static String typed(Activity activity, int[] boxes) {
        String text = "";
        // Joins whatever the boxes hold. Cleared boxes give "", which is how the tests check that
        // a refused entry empties them.
        for (int box : boxes) text += ((EditText) activity.findViewById(box)).getText();
        return text;
    }

    static String started(Activity activity) {
        // Removes the intent from Robolectric's queue, so a second call sees the next started
        // activity. If nothing was started it throws, so tests that expect no new screen use
        // peekNextStartedActivity instead.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void newPinIsSetOnTheServerAndOpensHome() throws Exception {
        loggedIn();
        NewPinActivity pin = Robolectric.buildActivity(NewPinActivity.class).setup().get();
        typePin(pin, NEW, "1357");
        typePin(pin, CONFIRM, "1357");
        click(pin, R.id.buttonSetPasscode);
        // The screen finishes some time after the click returns, so the test waits for that before
        // it reads the stored PIN.
        waitFor(pin::isFinishing);
        assertEquals("1357", AppPreferences.getPin());
        assertEquals(MainActivity.class.getName(), started(pin));
    }

    @Test
    public void newPinMismatchAndSkip() throws Exception {
        loggedIn();
        NewPinActivity pin = Robolectric.buildActivity(NewPinActivity.class).setup().get();
        typePin(pin, NEW, "1357");
        typePin(pin, CONFIRM, "1358");
        click(pin, R.id.buttonSetPasscode);
        assertEquals(pin.getString(R.string.passcode_mismatch), ShadowToast.getTextOfLatestToast());
        // A mismatch clears all eight boxes, stores no PIN and opens no screen.
        assertEquals("", typed(pin, NEW) + typed(pin, CONFIRM));
        assertEquals("", AppPreferences.getPin());
        assertNull(shadowOf(pin).peekNextStartedActivity());

        // Skipping needs no wait: it stores "****" and opens the home screen at once.
        tapSpan((TextView) pin.findViewById(R.id.textViewSkip));
        assertEquals("****", AppPreferences.getPin());
        assertEquals(MainActivity.class.getName(), started(pin));
    }

    PinVerificationActivity laterStart() throws Exception {
        loggedIn();
        // A PIN must be set before LoginActivity is built so that the login screen passes on to
        // PIN verification; next returns that screen.
        AppPreferences.setPin("1357");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return next(login, PinVerificationActivity.class);
    }

    @Test
    public void laterStartIsUnlockedWithThePin() throws Exception {
        PinVerificationActivity unlock = laterStart();
        // No button is pressed: typing the fourth digit starts the check, and a match finishes the
        // screen at once.
        typePin(unlock, NEW, "1357");
        assertTrue(unlock.isFinishing());
        assertEquals(MainActivity.class.getName(), started(unlock));
    }

    @Test
    public void wrongPinIsRefusedAndForgotPinSetsANewOne() throws Exception {
        PinVerificationActivity unlock = laterStart();
        // A wrong PIN shows this exact toast, clears the boxes and stays on the screen.
        typePin(unlock, NEW, "2468");
        assertEquals("Invalid PIN", ShadowToast.getTextOfLatestToast());
        assertEquals("", typed(unlock, NEW));
        assertNull(shadowOf(unlock).peekNextStartedActivity());

        tapSpan((TextView) unlock.findViewById(R.id.textViewForgotPin));
        ForgotPinActivity forgot = next(unlock, ForgotPinActivity.class);
        ((TextInput) forgot.findViewById(R.id.editTextPassword)).setText("wrong");
        click(forgot, R.id.buttonSendRequest);
        // The wrong password is refused with the server's login error and no screen opens. Only
        // the account PASSWORD leads on to NewPinActivity.
        waitFor(() -> "Unable to log in with provided credentials.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(forgot).peekNextStartedActivity());
        ((TextInput) forgot.findViewById(R.id.editTextPassword)).setText(PASSWORD);
        click(forgot, R.id.buttonSendRequest);
        waitFor(forgot::isFinishing);
        NewPinActivity pin = next(forgot, NewPinActivity.class);
        typePin(pin, NEW, "8642");
        typePin(pin, CONFIRM, "8642");
        click(pin, R.id.buttonSetPasscode);
        waitFor(pin::isFinishing);
        assertEquals("8642", AppPreferences.getPin());
    }

    ChangePinActivity changePin(String pin) throws Exception {
        // The PIN is stored first because the activity reads it during setup. Passing "****"
        // starts the screen in the off state.
        AppPreferences.setPin(pin);
        return Robolectric.buildActivity(ChangePinActivity.class).setup().get();
    }

    @Test
    public void pinIsChangedTurnedOffAndOnAgain() throws Exception {
        loggedIn();
        ChangePinActivity change = changePin("1357");
        // The set button is pressed three times: before the old PIN is typed, to submit the old
        // PIN, and to submit the new pair.
        click(change, R.id.buttonSetPasscode);
        typePin(change, OLD, "1357");
        click(change, R.id.buttonSetPasscode);
        typePin(change, NEW, "2468");
        typePin(change, CONFIRM, "2468");
        click(change, R.id.buttonSetPasscode);
        waitFor(change::isFinishing);
        assertEquals("2468", AppPreferences.getPin());

        ChangePinActivity off = changePin(AppPreferences.getPin());
        // Turning the PIN off asks only for the old PIN. It then finishes without a wait and
        // stores "****".
        click(off, R.id.textViewPinToggle);
        typePin(off, OLD, "2468");
        click(off, R.id.buttonSetPasscode);
        assertTrue(off.isFinishing());
        assertEquals("****", AppPreferences.getPin());

        ChangePinActivity on = changePin(AppPreferences.getPin());
        assertEquals(View.GONE, on.findViewById(R.id.buttonSetPasscode).getVisibility());
        // While the PIN is off the set button is hidden, and the toggle leads straight to a new
        // pair with no old PIN asked.
        click(on, R.id.textViewPinToggle);
        typePin(on, NEW, "9753");
        typePin(on, CONFIRM, "9753");
        click(on, R.id.buttonSetPasscode);
        waitFor(on::isFinishing);
        assertEquals("9753", AppPreferences.getPin());
    }

    @Test
    public void changePinChecksTheOldPinAndTheConfirmation() throws Exception {
        loggedIn();
        ChangePinActivity change = changePin("1357");
        click(change, R.id.buttonSetPasscode);
        typePin(change, OLD, "1111");
        click(change, R.id.buttonSetPasscode);
        assertEquals(change.getString(R.string.incorrect_existing_passcode), ShadowToast.getTextOfLatestToast());
        // After a wrong old PIN the button still reads "next", so the screen is still on the
        // old-PIN step.
        assertEquals(change.getString(R.string.next), ((Button) change.findViewById(R.id.buttonSetPasscode)).getText().toString());
        typePin(change, OLD, "1357");
        click(change, R.id.buttonSetPasscode);
        typePin(change, NEW, "2468");
        typePin(change, CONFIRM, "2469");
        click(change, R.id.buttonSetPasscode);
        assertEquals(change.getString(R.string.passcode_mismatch), ShadowToast.getTextOfLatestToast());
        // A confirmation that does not match keeps the screen open.
        assertFalse(change.isFinishing());

        ChangePinActivity off = changePin("1357");
        click(off, R.id.textViewPinToggle);
        typePin(off, OLD, "2468");
        click(off, R.id.buttonSetPasscode);
        assertEquals(off.getString(R.string.incorrect_existing_passcode), ShadowToast.getTextOfLatestToast());
        // Turning off with the wrong old PIN is refused, and the stored PIN stays unchanged.
        assertFalse(off.isFinishing());
        assertEquals("1357", AppPreferences.getPin());
    }
}
