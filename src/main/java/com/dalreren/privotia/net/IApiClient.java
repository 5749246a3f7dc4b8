/*
 * Declares the backend's HTTP endpoints as a Retrofit interface, from which Retrofit builds the
 * implementation; each method returns a Call for one request. The sync tasks in this package reach
 * these endpoints through static ApiClient methods that return a retrofit Response. Paths without
 * a leading slash, such as "auth_token" or API_VERSION + "/...", resolve against the configured
 * base URL, while paths starting with "/" resolve from the host root. Some endpoints fix query
 * parameters inside the path string, and Retrofit appends any @Query values after them. Model
 * bodies and replies go through the configured converter, while RequestBody and ResponseBody are
 * passed raw for the caller to build or parse.
 */
package com.dalreren.privotia.net;

import com.dalreren.privotia.models.Appointment;
import com.dalreren.privotia.models.AppointmentSlot;
import com.dalreren.privotia.models.ContentUpload;
import com.dalreren.privotia.models.Doctor;
import com.dalreren.privotia.models.DoctorList;
import com.dalreren.privotia.models.Document;
import com.dalreren.privotia.models.GetAppointments;
import com.dalreren.privotia.models.LabReport;
import com.dalreren.privotia.models.Message;
import com.dalreren.privotia.models.NotificationEx;
import com.dalreren.privotia.models.Patient;
import com.dalreren.privotia.models.PatientAddProfile;
import com.dalreren.privotia.models.PatientRelation;
import com.dalreren.privotia.models.PinResponse;
import com.dalreren.privotia.models.PrescriptionListResponse;
import com.dalreren.privotia.models.ReportList;
import com.dalreren.privotia.models.ShareHistory;
import com.dalreren.privotia.models.SharePrescription;
import com.dalreren.privotia.models.StdResponse;
import com.dalreren.privotia.models.StdSuccess;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.ResponseBody;

import java.util.List;

import retrofit.Call;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;

public interface IApiClient {
    String API_VERSION = "v2";

    //auth_token
    @POST("auth_token")
    Call<ResponseBody> login(@Body RequestBody body);

    //devices
    @POST("/fcm/v1/devices/")
    Call<ResponseBody> devices(@Body RequestBody body);

    /**
     * Leading slash: like devices(), this path resolves from the host root rather than under the
     * base URL's path.
     */
    @DELETE("/fcm/v1/devices/{id}")
    Call<ResponseBody> devicesDelete(@Path("id") String id);

    //masterpatientdetails/
    @GET(API_VERSION + "/masterpatientdetails/")
    Call<Patient> getMasterProfile();

    @POST(API_VERSION + "/masterpatientdetails/")
    Call<Patient> createProfile(@Body Patient patient);

    @PUT(API_VERSION + "/masterpatientdetails/")
    Call<Patient> updatePatient(@Query("patient_id") String patient,
                                @Query("otp") String otp,
                                @Body Patient body);

    @PUT(API_VERSION + "/masterpatientdetails/")
    Call<Patient> updateMasterPatient(@Body Patient body);

    /**
     * Same GET as getMasterProfile, narrowed by the phonenumber and otp query values.
     */
    @GET(API_VERSION + "/masterpatientdetails/")
    Call<Patient> getProfileDetails(
            @Query("phonenumber") String mobile,
            @Query("otp") String otp
    );

    //doctorlist/
    @GET(API_VERSION + "/doctorlist/")
    Call<List<DoctorList>> getDoctorsList(@Query("since") String since);


    //scanned_prescription
    @POST(API_VERSION + "/scanned_prescription/")
    Call<Document> createPrescription(
            @Query("source") String source,
            @Query("patient_id") String patient_id,
            @Body Document body
    );

    @PUT(API_VERSION + "/scanned_prescription/{id}/")
    Call<Document> updateScannedPrescription(
            @Path("id") String id,
            @Query("patient_id") String patient_id,
            @Body Document body
    );

    @DELETE(API_VERSION + "/scanned_prescription/{id}/")
    Call<ResponseBody> deleteScannedPrescription(@Path("id") String id
    );

    //Share
    @GET(API_VERSION + "/share/")
    Call<List<ShareHistory>> getShareHistory(@Query("since") String since);


    /**
     * Returns the same DoctorList shape as getDoctorsList, with the same since handling, and
     * SyncAllTask stores both results through the same addUpdateDoctor call.
     */
    @GET(API_VERSION + "/qrcode_scan/")
    Call<List<DoctorList>> getQRCodeScan(@Query("since") String since);

    @POST(API_VERSION + "/profile_relation/")
    Call<StdSuccess> addProfile(@Body PatientAddProfile body);


    /**
     * The link=1 flag is part of the path string, so this reaches the same endpoint as addProfile
     * but with a raw body instead of a PatientAddProfile.
     */
    @POST(API_VERSION + "/profile_relation/?link=1")
    Call<StdSuccess> linkProfile(@Body RequestBody body);

    @GET(API_VERSION + "/profile_relation/")
    Call<List<PatientRelation>> getProfileRelations();

    @DELETE(API_VERSION + "/profile_relation/{id}/")
    Call<StdSuccess> deleteProfile(@Path("id") String id);

    @POST(API_VERSION + "/secret/")
    Call<PinResponse> setPin(@Body RequestBody body);

    /**
     * svg=1 is always sent; doctor and doctor_type come from one "id-type" pair that SyncAllTask
     * splits.
     */
    @GET(API_VERSION + "/patient_prescriptions/?svg=1")
    Call<PrescriptionListResponse> getPrescriptions(
            @Query("doctor") String doctor,
            @Query("doctor_type") String doctor_type,
            @Query("patient_id") String patient_id
    );

    /**
     * Despite its name this is a GET: the scanned QR code data goes out as the qrcode query, and
     * the matching doctors come back.
     */
    @GET(API_VERSION + "/smart_prescriptions/")
    Call<List<Doctor>> addSmartPrescription(
            @Query("qrcode") String data
    );


    /**
     * PATCH with a caller-built raw body; editLabReports below sends a whole Document to the same
     * resource with PUT.
     */
    @PATCH(API_VERSION + "/labreports/{id}/")
    Call<LabReport> updateLabReports(
            @Path("id") String id,
            @Query("patient_id") String patient_id,
            @Body RequestBody body
    );

    @PUT(API_VERSION + "/labreports/{id}/?")
    Call<LabReport> editLabReports(
            @Path("id") String id,
            @Query("patient_id") String patient_id,
            @Body Document body
    );

    @POST(API_VERSION + "/labreports/")
    Call<LabReport> createLabReports(
            @Query("patient_id") String patient_id,
            @Body Document body
    );

    @DELETE(API_VERSION + "/labreports/{id}/")
    Call<ResponseBody> deleteLabReport(
            @Path("id") String id
    );

    /**
     * since carries the last sync_time header value; SyncAllTask passes null on a first sync, so
     * the query is dropped and the full list comes back.
     */
    @GET(API_VERSION + "/labreports/")
    Call<List<ReportList>> getLabReports(@Query("since") String since);

    /**
     * The part name carries extra Content-Disposition text: its quotes close the name and add a
     * filename parameter, so every upload goes out as name="file" with filename="4084_out.png".
     * There is no leading slash, so it resolves under the base URL without API_VERSION.
     */
    @Multipart
    @POST("upload/")
    Call<List<ContentUpload>> contentUpload(
            @Part("file\"; filename=\"4084_out.png") RequestBody file);

    @GET(API_VERSION + "/message/?source=patient_app")
    Call<List<Message>> getMessages(@Query("since") String since);

    //slot/?source=patient_app&doctor_id=
    @GET(API_VERSION + "/slot/?source=patient_app")
    Call<List<AppointmentSlot>> getSlots(@Query("doctor_id") String doctor_id);

    //appointment/?source=patient_app
    @POST(API_VERSION + "/appointment/?source=patient_app")
    Call<Appointment> bookAppointment(@Body RequestBody body);

    @PATCH(API_VERSION + "/appointment/{id}/?source=patient_app")
    Call<Appointment> cancelAppointments(@Path("id") String id, @Body RequestBody body);

    @GET(API_VERSION + "/appointment/?source=patient_app")
    Call<GetAppointments> getAppointments();

    @GET(API_VERSION + "/notification/?source=patient_app")
    Call<List<NotificationEx>> getNotifications(@Query("page") String page);

    /**
     * Takes the JSON batch built by SyncLogTask, which checks only whether the reply succeeded and
     * never parses its body.
     */
    @POST(API_VERSION + "/applogs/?source=patient_app")
    Call<ResponseBody> sendEventLogs(@Body RequestBody body);

    /******Patient- API for change password - OTP flow***********************/
    // To send the otp after entering the phone number.
    @POST("otp/send/")
    Call<StdSuccess> sendOTP(@Body RequestBody body);

    // To verify the OTP entered by the patient.
    @POST("otp/validate/")
    Call<StdSuccess> varifyOTP(@Body RequestBody body);

    //To create a new password after the successful OTP verification.
    @POST("update_password_otp/")
    Call<ResponseBody> createPasswordOTP(@Body RequestBody body);

    //To create a new password from the settings screen
    @POST("update_password/")
    Call<StdResponse> createPassword(@Body RequestBody body);

    /**
     * Absolute path with a literal api/v2 prefix, so unlike getShareHistory it follows neither
     * API_VERSION nor the base URL's path.
     */
    @POST("/api/v2/share/")
    Call<SharePrescription> share(@Body RequestBody body);
}
