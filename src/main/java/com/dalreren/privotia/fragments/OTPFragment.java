/*
 * Runs a two-step phone check for sign-up, password reset or profile linking: the user enters a
 * mobile number, the server sends a code, and that code is typed in or read from an incoming SMS
 * and sent back for verification. The step reached is kept per action in AppPreferences as a
 * status (0 asks for the number, 1 asks for the code, 3 after success), and upateUI rebuilds the
 * shared views from it each time it changes. A stored resend deadline drives a CountDownTimer
 * whose text, built by setClickableInfo, gates the resend link. The SMS receiver is registered in
 * onCreateView and removed in onDestroyView, and the host must be a BaseActivity that is also the
 * activity type matching the action.
 */
package com.dalreren.privotia.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.SmsMessage;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.models.StdSuccess;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.EventLogger;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.TextInput;

import privotia.doxpatient.BaseActivity;
import privotia.doxpatient.ForgotPasswordActivity;
import privotia.doxpatient.LinkProfileActivity;
import privotia.doxpatient.R;
import privotia.doxpatient.SignUpActivity;

import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class OTPFragment extends Fragment implements View.OnClickListener{

    /**
     * Request code for the contact picker; onActivityResult matches it to tell the picker's reply
     * apart from others.
     */
    public final int PICK_CONTACT = 2015;
    View mView = null;
    /**
     * Copy of the stored verification status for mAction, refreshed only by upateUI; onClick and
     * the SMS receiver branch on it.
     */
    int status = 0;

    OTPReceiver mReceiver = null;

    TextInput etInput, etCode;
    Button btnSubmit;
    TextView tvTitle, tvResend;
    ImageView ivPhoneIcon;

    /**
     * The SMS receiver starts verification by itself only while this is false.
     */
    boolean isPaused = false;
    CountDownTimer mTimer = null;
    /**
     * Countdown text; the exact value "00:00" means no countdown is running, while running values
     * are formatted with parentheses, e.g. "(01:35)", so they never equal it.
     */
    String time = "00:00";

    /**
     * Set from the "action" argument; it picks the texts, the request type sent to the server and
     * the AppPreferences slot that holds status and deadline.
     */
    int mAction = ACTION_SIGN_UP;
    DBAdapter db;

    /**
     * Action codes go to the server with the OTP request and also key the per-action preferences.
     */
    public static int ACTION_SIGN_UP = 1;               // TYPE of OTP Request
    public static int ACTION_FORGOT_PASSWORD = 2;
    public static int ACTION_LINK_PROFILE = 4;

    public static OTPFragment createInstance(){
        return new OTPFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The layout is inflated once, before any onCreateView, so every onCreateView call returns
        // this same view tree with its listeners already set.
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_otp, null);
        etInput = (TextInput) mView.findViewById(R.id.editTextMobile);
        etCode = (TextInput) mView.findViewById(R.id.editTextCode);
        btnSubmit = (Button) mView.findViewById(R.id.buttonRequestOTP);
        tvTitle = (TextView) mView.findViewById(R.id.textViewInfo);
        tvResend = (TextView) mView.findViewById(R.id.textViewResend);
        ivPhoneIcon = (ImageView) mView.findViewById(R.id.imageViewContact);

        btnSubmit.setOnClickListener(this);
        etInput.requestFocus();

        // Without an "action" argument the fragment stays in sign-up mode.
        if(getArguments() != null && getArguments().containsKey("action"))
            mAction = getArguments().getInt("action");

        db = new DBAdapter(getActivity());

        if(mAction == ACTION_LINK_PROFILE) {
            ivPhoneIcon.setVisibility(View.VISIBLE);
        }

        ivPhoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                startActivityForResult(i,PICK_CONTACT);
            }
        });

        // Created here, but registered only while the fragment's view exists.
        mReceiver = new OTPReceiver();
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Status and deadline are read back from preferences, so returning to the screen resumes
        // at the saved step and the remaining countdown.
        upateUI();
        updateTimer();
        IntentFilter smsFilter = new IntentFilter();
        smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // Listens for incoming SMS so the code can be filled in without typing.
        getActivity().registerReceiver(mReceiver, smsFilter);

        return mView;
    }

    @Override
    public void onDestroyView() {
        // Must stay paired with the register call in onCreateView; unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        // In status 0 the field holds the mobile number; status changes only when upateUI reloads
        // it after the server replies, so one click never runs both branches.
        if (v.getId() == btnSubmit.getId() && status == 0) {
            String mobile = etInput.getText().toString().trim();
            if (TextUtils.isEmpty(mobile)){
                etInput.setError(getString(R.string.error_required));
            }
            else if (mAction == ACTION_LINK_PROFILE && db.isProfileExist(etCode.getText() + mobile)){
                Utils.showToast(getContext(), R.string.already_exist);
            }
            else {
                sendOTP(mobile);
            }
        }

        // In status 1 the same field holds the typed code, and it is verified against the number
        // saved when the code was requested.
        if(v.getId() == btnSubmit.getId() && status == 1){
            String otp = etInput.getText().toString().trim();

            if (TextUtils.isEmpty(otp)){
                etInput.setError(getString(R.string.error_required));
            }
            else
                verifyOTP(AppPreferences.getMobileNumber(),otp);


        }
    }

    @Override
    public void onDestroy() {
        // Stops the countdown so its ticks no longer touch the views once the fragment is gone.
        if (mTimer != null) mTimer.cancel();
        super.onDestroy();
    }

    void upateUI(){
        status = AppPreferences.getVarificationStatus(mAction);
        if (status == 0){

            etInput.setInputType(InputType.TYPE_CLASS_PHONE);
            etInput.setText("");

            btnSubmit.setText(R.string.requestOTP);
            tvResend.setVisibility(View.GONE);
            tvTitle.setText(mAction == ACTION_SIGN_UP ? R.string.infoSignUp :
                    mAction == ACTION_LINK_PROFILE ? R.string.link_profile_info : R.string.forgot_password_info);
            etInput.setGravity(Gravity.LEFT);
            etInput.setHint(getString(R.string.your_mobile_number));
            // The contact picker serves profile linking only.
            ivPhoneIcon.setVisibility(mAction == ACTION_LINK_PROFILE ? View.VISIBLE : View.GONE);

            etCode.setVisibility(View.VISIBLE);
            // The country code is fixed and read-only; sendOTP and the link check prepend its text
            // to the number, e.g. "12345" becomes "+9112345".
            etCode.setText("+91");
            etCode.setEnabled(false);

            setClickableInfo();
        }
        else if (status == 1) {

            etInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            etInput.setText("");
            etInput.setHint(getString(R.string.enterOTP));
            etInput.setGravity(Gravity.CENTER);
            btnSubmit.setText(R.string.verifyOTP);
            tvResend.setVisibility(View.VISIBLE);
            ivPhoneIcon.setVisibility(View.GONE);

            // etCode is only hidden, not cleared, so its "+91" still prefixes the saved number in
            // this info line.
            tvTitle.setText(Html.fromHtml(String.format(getString(R.string.infoSignUp2), etCode.getText() + AppPreferences.getMobileNumber())));

            etCode.setVisibility(View.GONE);
            setClickableInfo();
        }
        else if (status == 2){

        }
    }

    void updateTimer(){
        // A stored value of 0 means no deadline; any other value is the time in milliseconds at
        // which resend opens again.
        if (AppPreferences.getOtpSentTime(mAction) == 0) {
            time = "00:00";
            setClickableInfo();
            if (mTimer != null) mTimer.cancel();
        }
        else {
            if (mTimer != null) mTimer.cancel();
            // Runs for the time left until the stored deadline, ticking each second; a deadline
            // already past gives a zero or negative length, which CountDownTimer finishes at once.
            mTimer = new CountDownTimer(AppPreferences.getOtpSentTime(mAction) - System.currentTimeMillis(), 1000) {

                public void onTick(long millisUntilFinished) {
                    long hrs = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
                    // Example: with 95000 ms left, hrs is 0, min is 1 and sec is 95 − 60 = 35,
                    // shown as "(01:35)"; hours are left out of the text.
                    long min = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - (60 * hrs);
                    long sec = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
                    time = String.format("(%02d:%02d)", min, sec);
                    setClickableInfo();
                }

                public void onFinish() {
                    // Clearing the deadline and calling updateTimer again takes its first branch,
                    // which sets time back to "00:00" and so re-enables resend.
                    AppPreferences.setOtpSentTime(mAction, 0L);
                    updateTimer();
                }
            };
            mTimer.start();
        }
    }

    void setClickableInfo() {

        // While counting, the remaining time fills the string's placeholder; with no countdown the
        // placeholder gets an empty string.
        String s = time.equals("00:00") ? String.format(getString(R.string.otp_not_received), "") : String.format(getString(R.string.otp_not_received), time);
        SpannableString ss = new SpannableString(s);

        ClickableSpan clickableSpanChangeNumber = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // Change number returns this action to status 0 and clears its deadline, then
                // rebuilds the timer text and views so the number field shows again.
                AppPreferences.setVarificationStatus(mAction, 0);
                AppPreferences.setOtpSentTime(mAction, 0L);
                updateTimer();
                upateUI();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        Utils.addClickableSpan(ss, clickableSpanChangeNumber, getString(R.string.change_number), Color.parseColor("#7ec242"));
        tvResend.setText(ss);

        ClickableSpan clickableSpanResend = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // Resend works only when no countdown is running, and it reuses the number saved
                // by the last successful request.
                if (time.equals("00:00"))
                    sendOTP(AppPreferences.getMobileNumber());
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        Utils.addClickableSpan(ss, clickableSpanResend, getString(R.string.send_it_again), Color.parseColor("#7ec242"));
        tvResend.setText(ss);
        // LinkMovementMethod passes taps in the text on to the clickable spans; without it they
        // would not react.
        tvResend.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Sends the country code plus the mobile number for this action; the progress dialog shown
     * after the call stays up until either callback dismisses it.
     */
    void sendOTP(final String mobile){
        Utils.hideKeyboard(getActivity());
        ApiClient.sendOTP(etCode.getText() + mobile, mAction, new Callback<StdSuccess>() {
            @Override
            public void onResponse(Response<StdSuccess> response, Retrofit retrofit) {
                // A reply that comes after the fragment left its screen has nothing to update.
                if (getActivity() == null) return;
                ((BaseActivity)getActivity()).dismissProgressDialog();
                if(response.isSuccess()){
                    EventLogger.log("OTP_FRAGMENT", "send_otp", "success");
                    Utils.showToast(getActivity(), response.body().getMessage());
                    // Status must be saved before upateUI, which reads it back, so that the screen
                    // switches to code entry.
                    AppPreferences.setVarificationStatus(mAction,1);
                    AppPreferences.setMobileNumber(mobile);
                    upateUI();
                    // resend is allowed again after two minutes
                    AppPreferences.setOtpSentTime(mAction, System.currentTimeMillis() + 120000L);
                    updateTimer();
                }
                else {
                    EventLogger.log("OTP_FRAGMENT", "send_otp", "fail");
                    // The error body is turned into a message by ApiClient.parseError; status and
                    // deadline stay unchanged, so the user can try again.
                    Utils.showToast(getActivity(),ApiClient.parseError(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                EventLogger.log("OTP_FRAGMENT", "send_otp", "fail_error");
                if (getActivity() == null) return;
                ((BaseActivity)getActivity()).dismissProgressDialog();
                Utils.showToast(getActivity(),t.getMessage());
            }
        });
        ((BaseActivity)getActivity()).showProgressDialog();

    }

    /**
     * Posts the code with the full number; on success control passes to the host activity, which
     * must be the type matching mAction or the cast fails.
     */
    public void verifyOTP(String mobile, final String otp){
        Utils.hideKeyboard(getActivity());
        ApiClient.varifyOTP(etCode.getText() + mobile, otp, new Callback<StdSuccess>() {
            @Override
            public void onResponse(Response<StdSuccess> response, Retrofit retrofit) {
                // A reply that comes after the fragment left its screen has nothing to update.
                if (getActivity() == null) return;
                ((BaseActivity)getActivity()).dismissProgressDialog();
                if(response.isSuccess()) {
                    EventLogger.log("OTP_FRAGMENT", "verify_otp", "success");
                    // Status 3 has no branch in upateUI, so the views are left as they are after
                    // success.
                    AppPreferences.setVarificationStatus(mAction,3);
                    if(mAction == ACTION_SIGN_UP) {
                        ((SignUpActivity) getActivity()).mobileVerified(otp);
                    }
                    else if(mAction == ACTION_FORGOT_PASSWORD) {
                        ((ForgotPasswordActivity) getActivity()).mobileVerified(otp);
                    }
                    else if(mAction == ACTION_LINK_PROFILE) {
                        ((LinkProfileActivity) getActivity()).mobileVerified(otp);
                    }
                }
                else {
                    EventLogger.log("OTP_FRAGMENT", "verify_otp", "fail");
                    Utils.showToast(getActivity(),ApiClient.parseError(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                EventLogger.log("OTP_FRAGMENT", "verify_otp", "fail_error");
                if (getActivity() == null) return;
                ((BaseActivity)getActivity()).dismissProgressDialog();
                Utils.showToast(getActivity(),t.getMessage());

            }
        });
        ((BaseActivity)getActivity()).showProgressDialog("Validating OTP");

    }



    /**
     * Reads incoming SMS and, during the code-entry step, fills in the code and verifies it.
     */
    class OTPReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Any text already in the field makes the receiver ignore the message, so a typed code
            // is not overwritten.
            if(!TextUtils.isEmpty(etInput.getText()))  return ;

            Bundle bundle = intent.getExtras();

            if (bundle != null)
            {

                // The raw SMS arrives as an array of PDUs, each parsed into one SmsMessage below.
                Object[] pdusObj = (Object[]) bundle.get("pdus");

                for (int i = 0; i < pdusObj.length; i++) {
                    SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    String phoneNumber = currentMessage.getDisplayOriginatingAddress();
                    // The sender's display address must contain "PRIVOTIA" in any letter case.
                    if(phoneNumber.toUpperCase().contains("PRIVOTIA")) {
                        String message = currentMessage.getDisplayMessageBody();
                        if (!TextUtils.isEmpty(message)) {
                            // the code is the four characters after " is "
                            int codeStart = message.indexOf(" is ");
                            // Example: in "Your code is 4821." the text " is " starts at 9, so the
                            // code is characters 13 to 16, "4821"; the bounds check skips bodies
                            // too short to hold four characters there.
                            if (codeStart >= 0 && codeStart + 8 <= message.length()) {
                                String otp = message.substring(codeStart + 4, codeStart + 8);
                                if(status == 1){
                                    etInput.setText("");
                                    etInput.setText(otp);
                                    if (!isPaused) verifyOTP(AppPreferences.getMobileNumber(),otp);

                                }
                            }
                            // The loop stops at the first message from the expected sender with a
                            // non-empty body, even when no code was found in it.
                            break;
                        }
                    }

                }
            }



        }
    }

    /**
     * Replaces the info text with an HTML-formatted string resource.
     */
    public void setInfoText(int res){
        ((TextView)mView.findViewById(R.id.textViewInfo)).setText(Html.fromHtml(getActivity().getString(res)));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == PICK_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                // The picked URI points at one phone row; its NUMBER column goes through
                // Utils.formatMobileNumber before filling the field.
                Uri contactData = data.getData();
                Cursor c = getContext().getContentResolver().query(contactData, null, null, null, null);
                // The field is cleared first, so a query that returns no row leaves it empty.
                etInput.setText("");
                if (c.moveToFirst()) {
                    etInput.setText(Utils.formatMobileNumber(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))));
                }
                c.close();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
