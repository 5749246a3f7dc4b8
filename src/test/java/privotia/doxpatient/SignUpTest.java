/*
 * Drives the sign-up, forgot-password, login and terms screens with Robolectric against the test
 * server, and holds static helpers that SettingsTest imports. The helpers find views by id: type
 * fills a TextInput, click performs a click, and next takes the activity another one started and
 * builds it. verifyMobile completes the OTP step by reading the code the server recorded for the
 * number. Replies to network calls reach the main thread later, so every step that waits on the
 * server polls with waitFor or settle before asserting.
 */
package privotia.doxpatient;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalreren.privotia.fragments.OTPFragment;
import com.dalreren.privotia.models.Patient;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.view.TextInput;
import com.squareup.okhttp.Dispatcher;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import retrofit.Retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignUpTest extends AppTestCase {
    /**
     * Local number without country code; the server records its OTP under the number with "+91" in
     * front, and the saved profile stores it that way too.
     */
    static final String NEW_MOBILE = "9999900077";

    /** A tap on the clickable part of a text. */
    static void tapSpan(TextView view) {
        Spanned text = (Spanned) view.getText();
        // Calls the first ClickableSpan's onClick as a tap on the link would; the text must be
        // Spanned and hold at least one span, else the cast or the index fails.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
    }

    static void type(Activity activity, int id, String text) {
        ((TextInput) activity.findViewById(id)).setText(text);
    }

    static String error(Activity activity, int id) {
        // Reads the error from the EditText inside the custom TextInput; null means no validation
        // error is set.
        CharSequence error = ((TextInput) activity.findViewById(id)).getEditText().getError();
        return error == null ? null : error.toString();
    }

    /** The activity that the given one started last, created and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Pops the next started intent, so each start can be taken only once. The class check
        // fails the test if the wrong screen opened, and passing the intent on gives the new
        // activity its extras.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    SignUpActivity openSignUp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tapSpan((TextView) login.findViewById(R.id.textViewSignUp));
        return next(login, SignUpActivity.class);
    }

    /** Sends the OTP to the mobile and types the one the server sent (the user reading the SMS), or the given one. */
    static void verifyMobile(BaseActivity activity, String mobile, int action, boolean wrongFirst) throws Exception {
        type(activity, R.id.editTextMobile, mobile);
        click(activity, R.id.buttonRequestOTP);
        // The request is asynchronous; the verification status for this action turning 1 is taken
        // as the OTP having been sent.
        waitFor(() -> AppPreferences.getVarificationStatus(action) == 1);
        if (wrongFirst) {
            // After sending, the mobile field and request button ids serve the OTP entry. The
            // wrong code is "1111" when the real one is "0000" and "0000" otherwise, so it never
            // matches.
            type(activity, R.id.editTextMobile, "0000".equals(server.lastOtp("+91" + mobile)) ? "1111" : "0000");
            click(activity, R.id.buttonRequestOTP);
            waitFor(() -> "Invalid OTP.".equals(ShadowToast.getTextOfLatestToast()));
        }
        type(activity, R.id.editTextMobile, server.lastOtp("+91" + mobile));
        click(activity, R.id.buttonRequestOTP);
        // The new-password field appears only once the OTP is accepted, so its presence ends the
        // step.
        waitFor(() -> activity.findViewById(R.id.editTextNewPassword) != null);
    }

    /** Waits until the screen's network call has ended (its progress dialog is gone). */
    static void settle(BaseActivity activity) throws Exception {
        // mProgressDialog is null until a call has shown one, so both null and hidden count as
        // settled.
        waitFor(() -> activity.mProgressDialog == null || !activity.mProgressDialog.isShowing());
    }

    static void setPassword(Activity activity, String password, String confirm) {
        type(activity, R.id.editTextNewPassword, password);
        type(activity, R.id.editTextConfirmPassword, confirm);
        click(activity, R.id.buttonSendRequest);
    }

    void pickDob(Activity activity, int year, int month, int day) {
        click(activity, R.id.editTextDob);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based: month 4 shows as 05 in the field. The looper is run so
        // the listener has filled the field.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Camera chosen in the picker; the host's camera gives a 600x400 picture, ImagePicker scales it. */
    void takePhoto(Activity activity) throws Exception {
        click(activity, R.id.imageViewPic);
        // Item 0 is the camera; the screen starts ImagePicker, which starts the camera intent in
        // turn.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        ImagePicker picker = Robolectric.buildActivity(ImagePicker.class, pick).setup().get();
        Intent camera = shadowOf(picker).getNextStartedActivity();
        File picture = new File(app().getCacheDir(), "camera.png");
        // The bitmap is saved as the camera's picture, and its path goes back to ImagePicker in
        // the "path" extra.
        Bitmap bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path", picture.getPath()));
        // ImagePicker must end with RESULT_OK; its code and data are handed to the screen as the
        // reply to the pick intent.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(activity).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void signUpFromTheLoginScreenCompletesTheProfile() throws Exception {
        SignUpActivity signUp = openSignUp();
        verifyMobile(signUp, NEW_MOBILE, OTPFragment.ACTION_SIGN_UP, false);
        setPassword(signUp, "pass1234", "pass1234");
        waitFor(() -> signUp.findViewById(R.id.editTextFirst) != null);
        // Saving the password opens the profile form; settle waits for that form's network call
        // before fields are typed.
        settle(signUp);
        type(signUp, R.id.editTextFirst, "Ravi");
        type(signUp, R.id.editTextLast, "Kumar");
        pickDob(signUp, 1990, 4, 15);
        assertEquals("15/05/1990", ((EditText) signUp.findViewById(R.id.editTextDob)).getText().toString());
        assertFalse(((TextInput) signUp.findViewById(R.id.editTextAge)).getText().isEmpty());
        ((RadioButton) signUp.findViewById(R.id.radioButtonMale)).setChecked(true);
        type(signUp, R.id.editTextEmail, "ravi@example.com");
        type(signUp, R.id.editTextCity, "Nagpur");
        ((Spinner) signUp.findViewById(R.id.spinnerBloodGroup)).setSelection(7);
        takePhoto(signUp);
        click(signUp, R.id.buttonSendRequest);
        // The next screen starts only after the profile is saved, so its start marks the end of
        // the save.
        waitFor(() -> shadowOf(signUp).peekNextStartedActivity() != null);

        assertEquals(NewPinActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
        assertFalse(app().isProfileIncomplete());
        Patient me = app().getMasterProfile();
        assertEquals("Ravi Kumar", me.getFullName());
        assertEquals("+91" + NEW_MOBILE, me.getMobile());
        // Dates are shown as day/month/year but saved as year-month-day.
        assertEquals("1990-05-15", me.getDob());
        assertEquals("m", me.getSex());
        assertEquals("ravi@example.com", me.getEmail());
        assertEquals("Nagpur", me.getExtraInfo().getCity());
        assertEquals("O+", me.getExtraInfo().getBloodGroup());
        assertTrue(me.getPhotoUrl().startsWith("http"));
    }

    @Test
    public void signUpChecksItsFields() throws Exception {
        SignUpActivity signUp = openSignUp();
        // An empty mobile is refused locally with the required-field error, before any request.
        click(signUp, R.id.buttonRequestOTP);
        assertEquals(signUp.getString(R.string.error_required), error(signUp, R.id.editTextMobile));
        // With wrongFirst set, a wrong OTP must get the server's toast before the right one is
        // typed.
        verifyMobile(signUp, NEW_MOBILE, OTPFragment.ACTION_SIGN_UP, true);

        setPassword(signUp, "pass1234", "pass9999");
        // Mismatched passwords are refused without a request, so no access token is stored.
        assertEquals(signUp.getString(R.string.password_mismatch), ShadowToast.getTextOfLatestToast());
        assertEquals("", AppPreferences.getAccessToken());
        setPassword(signUp, "pass1234", "pass1234");
        waitFor(() -> signUp.findViewById(R.id.editTextFirst) != null);
        settle(signUp);

        // A birth date in the future is refused both as a field error and as a toast.
        pickDob(signUp, 2100, 0, 1);
        assertEquals(signUp.getString(R.string.invalid_date), ((EditText) signUp.findViewById(R.id.editTextDob)).getError().toString());
        assertEquals(signUp.getString(R.string.invalid_date), ShadowToast.getTextOfLatestToast());
        type(signUp, R.id.editTextEmail, "ravi@example");
        // An empty first name and an email without a domain ending both get errors, and no screen
        // starts.
        click(signUp, R.id.buttonSendRequest);
        assertEquals(signUp.getString(R.string.error_required), error(signUp, R.id.editTextFirst));
        assertEquals(signUp.getString(R.string.invalid_email_address), error(signUp, R.id.editTextEmail));
        assertNull(shadowOf(signUp).peekNextStartedActivity());
    }

    @Test
    public void leavingSignUpWhileTheOtpIsSentIsSafe() throws Exception {
        // The controller is kept so the activity can be destroyed while its OTP request is still
        // running.
        ActivityController<SignUpActivity> signUp = Robolectric.buildActivity(SignUpActivity.class).setup();
        type(signUp.get(), R.id.editTextMobile, NEW_MOBILE);
        click(signUp.get(), R.id.buttonRequestOTP);
        signUp.pause().stop().destroy();
        // The reply reaches the main thread once the call ends; the screen is gone by then.
        java.lang.reflect.Field retrofit = ApiClient.class.getDeclaredField("mRetrofit");
        retrofit.setAccessible(true);
        Dispatcher calls = ((Retrofit) retrofit.get(null)).client().getDispatcher();
        waitFor(() -> calls.getRunningCallCount() == 0);
        assertTrue(server.lastOtp("+91" + NEW_MOBILE) != null);
    }

    @Test
    public void resumedSignUpSavesTheLoadedDateOfBirthAndEndsAFailedLoad() throws Exception {
        // The password step is done: sign-up resumes at the profile, which it loads.
        AppPreferences.setAccessToken(TOKEN);
        // With a token stored, the screen loads the profile; offline makes that load fail, which
        // must show a toast and hide the progress dialog.
        offline();
        SignUpActivity failed = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertFalse(failed.mProgressDialog.isShowing());
        online();

        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        settle(signUp);
        assertEquals("12/04/1985", ((EditText) signUp.findViewById(R.id.editTextDob)).getText().toString());
        // The future date is refused, so the profile saved on submit still holds the loaded birth
        // date.
        pickDob(signUp, 2100, 0, 1);
        click(signUp, R.id.buttonSendRequest);
        waitFor(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        assertEquals("1985-04-12", app().getMasterProfile().getDob());
    }

    /**
     * Ticks the agreement box along with the credentials before pressing login.
     */
    static void logIn(LoginActivity login, String password) {
        type(login, R.id.editTextMobile, MOBILE);
        type(login, R.id.editTextPassword, password);
        ((CheckBox) login.findViewById(R.id.checkBoxAgree)).setChecked(true);
        click(login, R.id.buttonLogin);
    }

    @Test
    public void forgotPasswordSetsANewOneForTheLoginForm() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tapSpan((TextView) login.findViewById(R.id.textViewForgotPass));
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class);
        verifyMobile(forgot, MOBILE, OTPFragment.ACTION_FORGOT_PASSWORD, false);
        setPassword(forgot, "fresh456", "fresh456");
        // The screen finishes once the new password is saved, leaving the first LoginActivity
        // underneath.
        waitFor(forgot::isFinishing);

        // The server now refuses the old password, and the new one logs in and leads to
        // NewPinActivity.
        logIn(login, PASSWORD);
        waitFor(() -> "Unable to log in with provided credentials.".equals(ShadowToast.getTextOfLatestToast()));
        logIn(login, "fresh456");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(NewPinActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /** The terms screen that the given one opened shows the asset page under the title. */
    static void assertTermsPage(Activity from, int title, String page) throws Exception {
        TermsActivity terms = next(from, TermsActivity.class);
        assertEquals(terms.getString(title), terms.getTitle().toString());
        // The WebView must load the page from the app's assets; opening the asset also checks the
        // file exists, since open throws when it does not.
        assertEquals("file:///android_asset/" + page, shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
        terms.getAssets().open(page).close();
    }

    @Test
    public void termsOpenFromTheLoginAndShareScreens() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // On these screens the terms link is a span inside the checkbox's text.
        tapSpan((TextView) login.findViewById(R.id.checkBoxAgree));
        assertTermsPage(login, R.string.terms_and_conditions, "terms/terms_conditions_en.html");

        loggedIn();
        // The share screen needs a logged-in user and takes the patient and model ids as string
        // extras.
        Intent intent = new Intent(app(), SharePrescriptionActivity.class).putExtra("patient_id", "11").putExtra("model_id", "81");
        SharePrescriptionActivity share = Robolectric.buildActivity(SharePrescriptionActivity.class, intent).setup().get();
        tapSpan((TextView) share.findViewById(R.id.checkBoxAccept));
        assertTermsPage(share, R.string.terms_and_conditions, "terms/terms_conditions_en.html");
    }
}
