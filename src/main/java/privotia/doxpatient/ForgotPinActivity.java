/*
 * Confirms the account password before a new PIN is set. A tap on the proceed button hides the
 * keyboard and refuses an empty password with an inline error. Otherwise it sends a login with the
 * mobile number stored in the master profile. A successful login opens NewPinActivity and closes
 * this screen, so Back does not return to it. An error reply or a network failure shows a toast
 * and leaves the form open for another try, and both callback paths dismiss the progress dialog
 * shown after the call.
 */
package privotia.doxpatient;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.TextInput;
import com.squareup.okhttp.ResponseBody;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * The PIN is kept only on the device, so a forgotten one is replaced after the account password
 * is confirmed with the server: a successful login with the master profile's mobile number leads
 * to NewPinActivity.
 */
public class ForgotPinActivity extends BaseActivity implements View.OnClickListener {

    TextInput etPassword;
    Button btnProceed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pin);
        setTitle(getString(R.string.ui_forgot_pin_title));
        etPassword = (TextInput) findViewById(R.id.editTextPassword);
        btnProceed = (Button) findViewById(R.id.buttonSendRequest);
        btnProceed.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The id comparison lets any other view routed to this listener fall through with no
        // effect.
        if (v.getId() == btnProceed.getId()) {
            Utils.hideKeyboard(this);
            String password = etPassword.getText();
            // TextUtils.isEmpty treats both null and "" as empty, so neither reaches the server.
            if (TextUtils.isEmpty(password)) {
                etPassword.setError(getString(R.string.error_required));
            } else {
                verifyPassword(password);
            }
        }
    }

    void verifyPassword(String password) {
        // The stored mobile carries the country code, e.g. "+919876543210", as login expects.
        String mobile = ((PrivotiaApp) getApplicationContext()).getMasterProfile().getMobile();
        ApiClient.login(mobile, password, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> response, Retrofit retrofit) {
                dismissProgressDialog();
                if (response.isSuccess()) {
                    startActivity(new Intent(getContext(), NewPinActivity.class));
                    finish();
                } else {
                    // parseError turns the error body into the toast's message, and the user stays
                    // on this screen to try again.
                    Utils.showToast(getContext(), ApiClient.parseError(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                dismissProgressDialog();
                Utils.showToast(getContext(), t.getMessage());
            }
        });
        showProgressDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the screen without changing the PIN.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
