/*
 * Decides on launch where the user should go, and shows a login form only when no other screen
 * applies. If an access token is stored, the saved PIN decides between MainActivity,
 * PinVerificationActivity and NewPinActivity. Without a token, a pending sign-up verification
 * sends the user to SignUpActivity. Otherwise the form validates its input and calls
 * ApiClient.login. It reads the token from the JSON reply and runs GetRelationsTask before moving
 * on to NewPinActivity. One progress dialog stays up from the login call until the sync ends.
 */
package privotia.doxpatient;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.dalreren.privotia.fragments.OTPFragment;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.net.GetRelationsTask;
import com.dalreren.privotia.net.SyncListener;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.TextInput;
import com.squareup.okhttp.ResponseBody;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class LoginActivity extends BaseActivity implements View.OnClickListener
{
    TextView tvForgotPassword, tvSignUp;
    TextInput etCode, etUsername, etPassword;
    Button btnLogin;
    CheckBox cbAgree;
    PrivotiaApp mApplication;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A non-empty token counts as logged in; the three branches below differ only by the
        // stored PIN, and each one finishes this activity.
        if (!TextUtils.isEmpty(AppPreferences.getAccessToken()))
        {
            // Compares against the exact literal "****": a match goes straight to MainActivity,
            // and any other non-empty PIN must be verified first.
            if (!TextUtils.isEmpty(AppPreferences.getPin()) && AppPreferences.getPin().equals("****"))
            {
                startActivity(new Intent(this, MainActivity.class));
                finish();
            }
            else if (!TextUtils.isEmpty(AppPreferences.getPin()) && !AppPreferences.getPin().equals("****"))
            {
                startActivity(new Intent(this, PinVerificationActivity.class));
                finish();
                
            }
            else

            {
                // A token with no PIN at all means a PIN has yet to be created.
                startActivity(new Intent(this, NewPinActivity.class));
                finish();
            }
        }
        else
        {
            // Status 1 for the sign-up action sends the user back into sign-up instead of showing
            // the login form.
            if (AppPreferences.getVarificationStatus(OTPFragment.ACTION_SIGN_UP) == 1)
            {
                startActivity(new Intent(this, SignUpActivity.class));
                finish();
                
            }
            else

            {
                // Only this branch inflates the layout and binds the views, so the view fields and
                // onClick are valid only when neither redirect happened.
                setContentView(R.layout.activity_login);
                mApplication = (PrivotiaApp) getApplicationContext();
                etCode = (TextInput) findViewById(R.id.editTextCode);
                etUsername = (TextInput) findViewById(R.id.editTextMobile);
                etPassword = (TextInput) findViewById(R.id.editTextPassword);
                btnLogin = (Button) findViewById(R.id.buttonLogin);
                cbAgree = (CheckBox) findViewById(R.id.checkBoxAgree);
                tvForgotPassword = (TextView) findViewById(R.id.textViewForgotPass);
                tvSignUp = (TextView) findViewById(R.id.textViewSignUp);
                
                // The country code is fixed and not editable; onClick puts it in front of the
                // typed number.
                etCode.setText("+91");
                etCode.setEnabled(false);
                etUsername.requestFocus();
                btnLogin.setOnClickListener(this);
                setClickableInfo();
            }
        }
    }
    
    void setClickableInfo()
    {
        // Builds three spanned texts: the terms link inside the agree checkbox, the
        // forgot-password link and the sign-up link. Each span turns off underlining in
        // updateDrawState.
        String info = getString(R.string.by_logging_in);
        SpannableString ss = new SpannableString(info);
        ClickableSpan clickableSpanRegister = new ClickableSpan()
        {
            @Override
            public void onClick(View textView)
            {
                Intent intent = new Intent(getContext(), TermsActivity.class);
                // The terms screen gets a relative page path and a title through intent extras.
                intent.putExtra("url", "terms/terms_conditions_en.html");
                intent.putExtra("title", getString(R.string.terms_and_conditions));
                startActivity(intent);
            }
            
            @Override
            public void updateDrawState(TextPaint ds)
            {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        Utils.addClickableSpan(ss, clickableSpanRegister, getString(R.string.terms_and_conditions), getResources()
                .getColor(R.color.textColorBlack54));
        cbAgree.setText(ss);
        // LinkMovementMethod is what delivers taps on a ClickableSpan; without it the spans would
        // render but never fire.
        cbAgree.setMovementMethod(LinkMovementMethod.getInstance());
        
        String forgotPass = getString(R.string.forgot_password);
        SpannableString fp = new SpannableString(forgotPass);
        ClickableSpan clickableSpanForgotPass = new ClickableSpan()
        {
            @Override
            public void onClick(View textView)
            {
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
            
            @Override
            public void updateDrawState(TextPaint ds)
            {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        Utils.addClickableSpan(fp, clickableSpanForgotPass, getString(R.string.forgot_password), getResources()
                .getColor(R.color.textColorBlack54));
        tvForgotPassword.setText(fp);
        tvForgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
        
        String contactUs = getString(R.string.new_sign_up);
        SpannableString cu = new SpannableString(contactUs);
        ClickableSpan clickableSpanContactUs = new ClickableSpan()
        {
            @Override
            public void onClick(View textView)
            {
                startActivity(new Intent(LoginActivity.this, SignUpActivity.class));
            }
            
            @Override
            public void updateDrawState(TextPaint ds)
            {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // Unlike the other two, the sign-up span is given the signed_up string as its target and
        // the primary dark colour, applied within the new_sign_up text.
        Utils.addClickableSpan(cu, clickableSpanContactUs, getString(R.string.signed_up), getResources().getColor(
                R.color.colorPrimaryDark));
        tvSignUp.setText(cu);
        tvSignUp.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    @Override
    public void onClick(View v)
    {
        // The keyboard is hidden before validation so that errors and toasts are not covered by
        // it.
        Utils.hideKeyboard(this);
        
        String mobile = etUsername.getText();
        String password = etPassword.getText();
        
        boolean isError = false;
        
        // Both fields are checked without stopping early, so an empty mobile and an empty password
        // show their errors at the same time.
        if (TextUtils.isEmpty(mobile))
        {
            etUsername.setError(getString(R.string.error_required));
            isError = true;
        }
        if (TextUtils.isEmpty(password))
        {
            etPassword.setError(getString(R.string.error_required));
            isError = true;
        }
        if (!isError)
        {
            // The agreement is checked only after both fields pass, e.g. "9000000000" with a
            // password and the box ticked logs in as "+919000000000".
            if (!cbAgree.isChecked())
                Utils.showToast(this, R.string.must_agree);
            else
                login(etCode.getText() + mobile, password);
        }
    }
    
    /**
     * Holds the token between the login reply and the end of the relations sync, where it is saved
     * again or cleared.
     */
    String mToken = "";
    
    void fetchMasterProfileData()
    {
        GetRelationsTask task = new GetRelationsTask(getContext(), new SyncListener()
        {
            @Override
            public void onSyncFinish()
            {
                dismissProgressDialog();
                // The token is written again once the sync finishes, matching the non-empty-token
                // check that onCreate uses on later launches.
                AppPreferences.setAccessToken(mToken);
                if (mApplication.isProfileIncomplete() && mApplication.getMasterProfile() != null)
                {
                    // The stored number has "+91" stripped, e.g. "+919000000000" becomes
                    // "9000000000", because other screens add the prefix again when they call the
                    // API.
                    AppPreferences.setMobileNumber(mApplication.getMasterProfile().getMobile().replace("+91", ""));
                }
                startActivity(new Intent(getContext(), NewPinActivity.class));
                finish();
            }
            
            @Override
            public void onSyncError(Exception exception)
            {
                dismissProgressDialog();
                Utils.showToast(getContext(), exception.getMessage());
                // Clearing the token on a sync error means the next launch shows the login form
                // instead of routing as if logged in.
                AppPreferences.setAccessToken("");
            }
        });
        task.execute();
    }
    
    void login(String mobile, String password)
    {
        ApiClient.login(mobile, password, new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Response<ResponseBody> response, Retrofit retrofit)
            {
                if (response.isSuccess())
                {
                    try
                    {
                        // If the reply has no "token" member, get returns null and getAsString
                        // throws; this catch and an IOException from string() both end in a toast.
                        mToken = new JsonParser().parse(response.body().string()).getAsJsonObject().get("token")
                                .getAsString();
                        // The token is saved before the sync starts, and the progress dialog stays
                        // up through fetchMasterProfileData.
                        AppPreferences.setAccessToken(mToken);
                        fetchMasterProfileData();
                    }
                    catch (Exception e)
                    {
                        Utils.showToast(getContext(), e.getMessage());
                        dismissProgressDialog();
                    }
                }
                else
                {
                    dismissProgressDialog();
                    Utils.showToast(getContext(), ApiClient.parseError(response.errorBody()));
                }
            }
            
            @Override
            public void onFailure(Throwable t)
            {
                dismissProgressDialog();
                Utils.showToast(getContext(), t.getMessage());
            }
        });
        // Shown after the call is queued; the dialog is dismissed on failure, on a parse error, or
        // at the end of the sync.
        showProgressDialog();
    }
}
