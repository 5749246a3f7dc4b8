/*
 * Runs a three-step sign-up in one frame: OTP verification, password creation, then profile
 * completion. The fragments call mobileVerified and passwordCreated to move forward. Each step
 * sets mProgress, which drives the progress bar width, the proceed button's visibility and label,
 * and whether Back asks for confirmation. A stored access token skips straight to the profile
 * step. fetchMasterProfileData loads relation data and then routes to the main, PIN-setup or login
 * screen.
 */
package privotia.doxpatient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.dalreren.privotia.fragments.CompleteProfileFragment;
import com.dalreren.privotia.fragments.CreatePasswordFragment;
import com.dalreren.privotia.fragments.OTPFragment;
import com.dalreren.privotia.net.GetRelationsTask;
import com.dalreren.privotia.net.SyncListener;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.Utils;

public class SignUpActivity extends BaseActivity implements View.OnClickListener {

    OTPFragment frgOTP;
    CreatePasswordFragment mPasswordFragment;
    CompleteProfileFragment mProfileFragment;
    Button btnProceed;
    View tvProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        tvProgress = findViewById(R.id.textViewProgress);
        btnProceed = (Button) findViewById(R.id.buttonSendRequest);
        btnProceed.setOnClickListener(this);
        // View widths are known only after layout, so the bar is sized on the first global layout
        // and the listener then removes itself so it runs once.
        tvProgress.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tvProgress.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updateProgress();
            }
        });
        frgOTP = OTPFragment.createInstance();
        mPasswordFragment = CreatePasswordFragment.createInstance();
        mProfileFragment = CompleteProfileFragment.createInstance();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // With an access token already stored, the OTP and password steps are skipped.
        if (!TextUtils.isEmpty(AppPreferences.getAccessToken())) {
            passwordCreated();
        } else {
            // A stored sign-up verification status of 3 is reset to 0 before the OTP step is
            // shown.
            if (AppPreferences.getVarificationStatus(OTPFragment.ACTION_SIGN_UP) == 3)
                AppPreferences.setVarificationStatus(OTPFragment.ACTION_SIGN_UP, 0);

            int status = 0;
            if (status == 0 || status == 1) {
                // The OTP step hides the proceed button; the OTP fragment moves on by itself
                // through mobileVerified.
                btnProceed.setVisibility(View.GONE);
                fragmentManager.beginTransaction().replace(R.id.frame_container, frgOTP).commit();
            }
        }
    }

    /**
     * Current step, from 1 to 3; updateProgress, onClick and onBackPressed all branch on it.
     */
    int mProgress = 1;

    void updateProgress() {
        // The bar gets a quarter of the reference view's width per step: with a 400 px track, step
        // 3 gives (400 / 4) * 3 = 300 px.
        tvProgress.getLayoutParams().width = (findViewById(R.id.textViewProgress1).getWidth() / 4) * mProgress;
        tvProgress.getLayoutParams().height = getResources().getDrawable(R.drawable.ic_progress_arrow).getIntrinsicHeight();
    }

    @Override
    public void onClick(View view) {
        // The shared proceed button asks the current step's fragment to submit; at step 1 the
        // button is hidden.
        if (view.getId() == btnProceed.getId()) {
            if (mProgress == 2)
                mPasswordFragment.createPassword();
            else if (mProgress == 3)
                mProfileFragment.saveProfile();
        }
    }

    /**
     * Called after the OTP is verified. The OTP is passed to the password fragment as an argument,
     * which has to be set before the fragment is attached by the replace below.
     */
    public void mobileVerified(String otp) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("otp", otp);
        mPasswordFragment.setArguments(bundle);
        fragmentManager.beginTransaction().replace(R.id.frame_container, mPasswordFragment).commit();
        btnProceed.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.textViewForgotPass)).setText(R.string.create_password);
        mProgress = 2;
        updateProgress();
    }


    public void passwordCreated() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.frame_container, mProfileFragment).commit();
        btnProceed.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.textViewForgotPass)).setText(R.string.complet_profile);
        mProgress = 3;
        updateProgress();
        btnProceed.setText(R.string.lets_get_started);
    }

    public void fetchMasterProfileData() {
        GetRelationsTask task = new GetRelationsTask(getContext(), new SyncListener() {
            @Override
            public void onSyncFinish() {
                dismissProgressDialog();
                // Opens MainActivity only when the stored PIN equals a fixed value; otherwise the
                // user goes to PIN setup.
                if (!TextUtils.isEmpty(AppPreferences.getPin())
                        && AppPreferences.getPin().equals("****")) {
                    startActivity(new Intent(SignUpActivity.this, MainActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(getContext(), NewPinActivity.class));
                    finish();
                }

            }

            @Override
            public void onSyncError(Exception e) {
                dismissProgressDialog();
                Utils.showToast(getContext(), e.getMessage());
                // Clearing the token means a later onCreate here will not jump to the profile
                // step; the user is sent back to login.
                AppPreferences.setAccessToken("");
                startActivity(new Intent(getContext(), LoginActivity.class));
                finish();
            }
        });
        task.execute();
    }

    @Override
    public void onBackPressed() {
        // After the OTP step, leaving needs confirmation; at step 1 Back behaves normally.
        if (mProgress == 2 || mProgress == 3)
            exitWarning();
        else
            super.onBackPressed();
    }

    void exitWarning() {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setMessage(R.string.profile_warning);
        dlgAlert.setTitle(R.string.app_name);
        dlgAlert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SignUpActivity.this.finish();
            }
        });
        dlgAlert.setNegativeButton("No", null);
        // The dialog cannot be cancelled, so the user must choose Yes or No.
        dlgAlert.setCancelable(false);
        dlgAlert.create().show();

    }
}
