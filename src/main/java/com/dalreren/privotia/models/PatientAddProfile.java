package com.dalreren.privotia.models;

/**
 * Body of POST profile_relation/: a profile plus the OTP that verified its mobile number.
 */
public class PatientAddProfile extends Patient {
    String otp;

    public void setOtp(String otp) {
        this.otp = otp;
    }
}
