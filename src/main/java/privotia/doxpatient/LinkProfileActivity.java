/*
 * Runs the flow for linking an existing patient profile to the signed-in account. onCreate shows
 * an OTPFragment set to the link-profile action and hides the proceed button. mobileVerified then
 * fetches the patient's details and shows them in a ProfileViewFragment in the same container. The
 * OTP used for that lookup is kept in mOtp. Once the user has picked a relation, the proceed
 * button sends that OTP with the relation to link the profile. On success the screen closes.
 */
package privotia.doxpatient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.dalreren.privotia.fragments.OTPFragment;
import com.dalreren.privotia.fragments.ProfileViewFragment;
import com.dalreren.privotia.models.Patient;
import com.dalreren.privotia.models.StdSuccess;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.EventLogger;
import com.dalreren.privotia.utils.Utils;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class LinkProfileActivity extends BaseActivity implements View.OnClickListener
{
    Button btnProceed;
    
    OTPFragment frgOTP;
    ProfileViewFragment mProfileFragment;
    /**
     * Set by getProfileDetails and read again in onClick, so the link request reuses the OTP that
     * fetched the profile; it is null until a lookup has started.
     */
    String mOtp;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_profile);
        setTitle(getString(R.string.link_existing_profile));
        
        btnProceed = (Button) findViewById(R.id.buttonSendRequest);
        
        btnProceed.setOnClickListener(this);
        
        frgOTP = OTPFragment.createInstance();
        Bundle args = new Bundle();
        args.putInt("action", OTPFragment.ACTION_LINK_PROFILE);
        frgOTP.setArguments(args);
        
        // The button stays hidden until a profile has loaded, which keeps onClick from reaching
        // mProfileFragment while it is still null.
        btnProceed.setVisibility(View.GONE);
        // Resets the stored verification status for the link-profile action to 0, so each visit to
        // this screen starts from the OTP step.
        AppPreferences.setVarificationStatus(OTPFragment.ACTION_LINK_PROFILE, 0);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        
        fragmentManager.beginTransaction().replace(R.id.frame_container, frgOTP).commit();
        
    }
    
    @Override
    public void onClick(View v)
    {
        if (v.getId() == btnProceed.getId())
        {
            // isRelationSelected gates the request; without a relation the user only gets a toast
            // and no call is made.
            if (!mProfileFragment.isRelationSelected())
            {
                Utils.showToast(this, "Select Relation");
            }
            else
            {
                linkProfile(AppPreferences.getMobileNumber(), mOtp, mProfileFragment.getRelation());
            }
        }
        
    }
    
    public void mobileVerified(String otp)
    {
        
        // The mobile number comes from AppPreferences, not from the caller; only the OTP is passed
        // in.
        getProfileDetails(AppPreferences.getMobileNumber(), otp);
        
    }
    
    public void linkProfile(String mobile, String otp, String relation)
    {
        // The stored number has no country code, so it is prefixed here, e.g. "9000000000" is sent
        // as "+919000000000".
        ApiClient.linkProfile("+91" + mobile, relation, otp, new Callback<StdSuccess>()
        {
            
            @Override
            public void onResponse(Response<StdSuccess> response, Retrofit retrofit)
            {
                dismissProgressDialog();
                if (response.isSuccess())
                {
                    EventLogger.log("LINK_PROFILE", "link_profile", "success");
                    Utils.showToast(getContext(), "Profile Linked.");
                    
                    // After linking, send the PROFILE_UPDATED action to PrivotiaService, then close
                    // this screen.
                    Intent intent = new Intent(getContext(), PrivotiaService.class);
                    intent.setAction("com.dalreren.privotia.PROFILE_UPDATED");
                    startService(intent);
                    finish();
                    
                }
                else

                {
                    EventLogger.log("LINK_PROFILE", "link_profile", "fail");
                    // A non-2xx reply is turned into a message by ApiClient.parseError, and the
                    // user stays on the profile screen to retry.
                    Utils.showToast(getContext(), ApiClient.parseError(response.errorBody()));
                }
            }
            
            @Override
            public void onFailure(Throwable t)
            {
                EventLogger.log("LINK_PROFILE", "link_profile", "fail_error");
                dismissProgressDialog();
                Utils.showToast(getContext(), t.getMessage());
            }
        });
        // The dialog is shown after the call has been queued; every callback branch dismisses it.
        showProgressDialog();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                finish();
                result = true;
                break;
            }
            default:
            {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }
    
    void getProfileDetails(String mobile, String otp)
    {
        // Stored before the request, so mOtp holds the latest OTP even if this lookup fails.
        mOtp = otp;
        showProgressDialog();
        ApiClient.getProfileDetails("+91" + mobile, otp, new Callback<Patient>()
        {
            
            @Override
            public void onResponse(Response<Patient> response, Retrofit retrofit)
            {
                dismissProgressDialog();
                if (response.isSuccess())
                {
                    EventLogger.log("LINK_PROFILE", "get_profile", "success");
                    
                    // The returned Patient goes into the fragment's arguments under "patient", and
                    // the fragment then replaces the OTP fragment in frame_container.
                    mProfileFragment = ProfileViewFragment.createInstance();
                    Bundle args = new Bundle();
                    args.putSerializable("patient", response.body());
                    mProfileFragment.setArguments(args);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    
                    fragmentManager.beginTransaction().replace(R.id.frame_container, mProfileFragment).commit();
                    
                    // Revealing the button only here ties the proceed action to a successfully
                    // loaded profile.
                    btnProceed.setVisibility(View.VISIBLE);
                    
                }
                else
                {
                    // On failure the OTP fragment stays in place and the button stays hidden.
                    EventLogger.log("LINK_PROFILE", "get_profile", "fail");
                    
                    Utils.showToast(getContext(), ApiClient.parseError(response.errorBody()));
                }
            }
            
            @Override
            public void onFailure(Throwable t)
            {
                EventLogger.log("LINK_PROFILE", "get_profile", "fail_error");
                dismissProgressDialog();
                Utils.showToast(getContext(), t.getMessage());
            }
        });
    }
    
}
