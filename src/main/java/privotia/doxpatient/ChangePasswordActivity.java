/*
 * Collects the old password, a new one and its confirmation, checks them locally, then sends old
 * and new to the server. onClick marks every empty field and stops, and it clears both new fields
 * on a mismatch. Only filled and matching input reaches changePassword, which shows a progress
 * dialog until a callback dismisses it. The screen closes only when both the HTTP response and the
 * response body report success.
 */
package privotia.doxpatient;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.dalreren.privotia.models.StdResponse;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.TextInput;

import java.io.IOException;

import retrofit.Response;
import retrofit.Retrofit;

public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {

    TextInput etOld, etNew, etConfirme;
    Button btnChange = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setTitle(getString(R.string.change_password));

        etOld = (TextInput) findViewById(R.id.editTextOldPassword);
        etConfirme = (TextInput) findViewById(R.id.editTextConfirmePassword);
        etNew = (TextInput) findViewById(R.id.editTextNewPassword);
        btnChange = (Button)findViewById(R.id.buttonSendRequest);
        btnChange.setOnClickListener(this);
    }

    /**
     * The toolbar's home arrow just closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==btnChange.getId()){
            String old=etOld.getText();
            String password=etNew.getText();
            String confirmePassword=etConfirme.getText();
            boolean isError = false;


            // Each empty field is marked on its own, so all missing fields show their errors in
            // one pass instead of one at a time.
            if (TextUtils.isEmpty(old)) {
                etOld.setError(getString(R.string.error_required));
                isError = true;
            }
            if (TextUtils.isEmpty(password)) {
                etNew.setError(getString(R.string.error_required));
                isError = true;
            }
            if (TextUtils.isEmpty(confirmePassword)) {
                etConfirme.setError(getString(R.string.error_required));
                isError = true;
            }

            if (isError) return;


            // On a mismatch both new-password fields are cleared and focus moves to the first,
            // while the old password is kept.
            if (!password.equals(confirmePassword))
            {
                etNew.setText("");
                etConfirme.setText("");
                etNew.setError(getString(R.string.password_mismatch));
                etNew.requestFocus();

            }
            else{
                changePassword(old,password);
            }

         }

    }
    /**
     * An HTTP success with a body success shows the server's details and closes the screen. An
     * HTTP success with a body failure shows the details and stays open. An HTTP error shows the
     * raw error body text, and an IOException while reading it is only printed.
     */
    void changePassword(String oldPassword,String newPassword){

        ApiClient.createPassword(oldPassword
                , newPassword
                , new retrofit.Callback<StdResponse>() {

            @Override
            public void onResponse(Response<StdResponse> response, Retrofit retrofitInstance) {
                dismissProgressDialog();
                if (response.isSuccess() && response.body().isSuccess()) {
                    Utils.showToast(getContext(),response.body().getDetails());
                    finish();
                } else if(response.isSuccess() && !response.body().isSuccess()){

                    Utils.showToast(getContext(),response.body().getDetails());
                }
                else {
                    try {
                        Utils.showToast(getContext(),response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                dismissProgressDialog();
                Utils.showToast(getContext(),t.getMessage());
            }
        });
        // The callbacks above dismiss this dialog whether the request succeeds or fails.
        showProgressDialog();
    }
}
