package privotia.doxpatient;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.dalreren.privotia.fragments.CreatePasswordFragment;
import com.dalreren.privotia.fragments.OTPFragment;
import com.dalreren.privotia.preferences.AppPreferences;

/**
 * Two steps in one frame, as in sign-up: OTPFragment verifies the mobile number (forgot-password
 * action), then CreatePasswordFragment sets the new password with that OTP and closes this screen.
 */
public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {

    OTPFragment frgOTP;
    CreatePasswordFragment mPasswordFragment;
    Button btnProceed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        setTitle(getString(R.string.forgot_password));

        btnProceed = (Button) findViewById(R.id.buttonSendRequest);
        btnProceed.setOnClickListener(this);
        // Shown only at the password step.
        btnProceed.setVisibility(View.GONE);

        frgOTP = OTPFragment.createInstance();
        Bundle args = new Bundle();
        args.putInt("action", OTPFragment.ACTION_FORGOT_PASSWORD);
        frgOTP.setArguments(args);
        mPasswordFragment = CreatePasswordFragment.createInstance();

        // Every visit starts again at the mobile number.
        AppPreferences.setVarificationStatus(OTPFragment.ACTION_FORGOT_PASSWORD, 0);

        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, frgOTP).commit();
    }

    /**
     * Called by OTPFragment once the OTP is verified.
     */
    public void mobileVerified(String otp) {
        Bundle bundle = new Bundle();
        bundle.putString("otp", otp);
        mPasswordFragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, mPasswordFragment).commit();
        btnProceed.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == btnProceed.getId())
            mPasswordFragment.createPassword();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
