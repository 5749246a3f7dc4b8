/*
 * Collects a new password and its confirmation, sends them with the stored mobile number and the
 * OTP from the arguments, and stores the access token the server returns. A host activity calls
 * the public createPassword, which validates the input and then calls the three-argument overload
 * that makes the request. What happens next depends on the host: a ForgotPasswordActivity is
 * finished, and any other host is treated as a SignUpActivity and told the password was created.
 */
package com.dalreren.privotia.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.preferences.AppPreferences;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.TextInput;
import com.squareup.okhttp.ResponseBody;

import privotia.doxpatient.BaseActivity;
import privotia.doxpatient.ForgotPasswordActivity;
import privotia.doxpatient.R;
import privotia.doxpatient.SignUpActivity;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class CreatePasswordFragment extends Fragment{

    View mView = null;
    TextInput etPassword, etConfirmPassword;
    TextView tvTitle;

    /**
     * The verified OTP, from the "otp" argument that each host supplies.
     */
    String mOtp;

    public static CreatePasswordFragment createInstance(){
        return new CreatePasswordFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_create_password, null);
        etPassword = (TextInput) mView.findViewById(R.id.editTextNewPassword);
        etConfirmPassword = (TextInput) mView.findViewById(R.id.editTextConfirmPassword);
        tvTitle = (TextView) mView.findViewById(R.id.textViewInfo);
        etPassword.requestFocus();
        // Without this argument mOtp stays null and is sent as null.
        if(getArguments() != null && getArguments().containsKey("otp"))
            mOtp = getArguments().getString("otp");
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return mView;
    }

    /**
     * Both fields are checked before returning, so each empty one gets its own error. A mismatch
     * only shows a toast, and only when both fields are filled.
     */
    public void createPassword() {
        boolean isError = false;
        String password = etPassword.getText();
        if(TextUtils.isEmpty(password)) {
            etPassword.setError(getString(R.string.error_required));
            isError = true;
        }
        String confirmPassword = etConfirmPassword.getText();
        if(TextUtils.isEmpty(confirmPassword)) {
            etConfirmPassword.setError(getString(R.string.error_required));
            isError = true;
        }
        if(!isError) {
            if(!password.equals(confirmPassword)) {
                Utils.showToast(getActivity(), R.string.password_mismatch);
            }else {
                createPassword(AppPreferences.getMobileNumber(), mOtp, password);
            }
        }
    }

    void createPassword(String mobile, String otp, String password){
        // Hides the keyboard first so it does not cover the progress dialog or the toast that
        // follows.
        Utils.hideKeyboard(getActivity());
        // The stored number gets "+91" in front, as in the other places that send the mobile.
        ApiClient.createPassword("+91" + mobile, otp, password, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> response, Retrofit retrofit) {
                if (getActivity() == null) return;
                ((BaseActivity)getActivity()).dismissProgressDialog();
                if(response.isSuccess()) {
                    try {
                        JsonParser parser = new JsonParser();
                        // The body is read as a JSON object, and its "token" value becomes the
                        // access token. A body that is not JSON or has no token ends in the catch
                        // below, which shows the exception message.
                        JsonObject object = parser.parse(response.body().string()).getAsJsonObject();
                        String access_token = object.get("token").getAsString();
                        AppPreferences.setAccessToken(access_token);
                        // Password reset ends by closing its screen. Any other host must be a
                        // SignUpActivity, or the cast fails.
                        if(getActivity() instanceof ForgotPasswordActivity) {
                            getActivity().finish();
                        }else
                            ((SignUpActivity)getActivity()).passwordCreated();
                    }catch (Exception e) {
                        Utils.showToast(getActivity(), e.getMessage());
                    }
                }else {
                    Utils.showToast(getActivity(), ApiClient.parseError(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if (getActivity() == null) return;
                ((BaseActivity)getActivity()).dismissProgressDialog();
                Utils.showToast(getActivity(), t.getMessage());
            }
        });
        ((BaseActivity)getActivity()).showProgressDialog();
    }
}
