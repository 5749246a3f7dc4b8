/*
 * Wraps the clinic REST service in static helpers. Each helper builds a request body, gets an
 * IApiClient proxy from one lazily built Retrofit instance, and then either enqueues the call with
 * the caller's Callback or runs it synchronously and returns the Response. The shared Retrofit
 * uses an OkHttp client with ApiLogInterceptor, so every request passes through it for headers and
 * logging, and Gson maps replies onto the model classes. Synchronous helpers block and throw
 * IOException, so callers such as GetRelationsTask run them in the background. parseError and
 * getErrorStringRes turn failed replies and thrown errors into text or string resources.
 */
package com.dalreren.privotia.net;

import com.google.gson.JsonObject;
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
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.ResponseBody;

import privotia.doxpatient.R;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class ApiClient {

    /**
     * Read from a system property, with a fallback default. Only the first call to
     * getRetrofitInstance reads it, so changing this field afterwards has no effect on the cached
     * instance.
     */
    static String BASE_URL = System.getProperty("privotia.baseUrl", "https://clinic-service.example/api/");
    /**
     * Media type given to each JSON body built here from a JsonObject or a string.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    private static final MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
    /**
     * Null until getRetrofitInstance first runs; after that it holds the one shared instance.
     */
    private static Retrofit mRetrofit = null;

    /**
     * Builds Retrofit on the first call and returns the same object afterwards, so the base URL,
     * Gson converter and interceptor are fixed from then on. Each helper calls
     * create(IApiClient.class) on it to get a proxy for that request.
     */
    private static Retrofit getRetrofitInstance() {
        if (mRetrofit == null) {
            OkHttpClient okHttpClient = new OkHttpClient();
            // Added as an application interceptor, so both synchronous and enqueued calls get the
            // shared headers and the timing log.
            okHttpClient.interceptors().add(new ApiLogInterceptor());
            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(BASE_URL);
            builder.addConverterFactory(GsonConverterFactory.create());
            builder.client(okHttpClient);
            mRetrofit = builder.build();
        }

        return mRetrofit;
    }

    /**
     * Sends the caller's JsonObject unchanged as the body. The Call is returned after enqueueing
     * so the caller can cancel it; the result arrives only through listener. The other helpers
     * that return a Call follow the same pattern.
     */
    public static Call<SharePrescription> share(JsonObject data, final Callback<SharePrescription> listener) {
        RequestBody rb = RequestBody.create(JSON, data.toString());
        IApiClient iApiClient = getRetrofitInstance().create(IApiClient.class);
        Call<SharePrescription> response = iApiClient.share(rb);
        response.enqueue(listener);
        return response;
    }

    /**
     * Credentials go as a JSON object with username and password. The reply stays a raw
     * ResponseBody for the caller to read.
     */
    public static Call<ResponseBody> login(String username, String password, final Callback<ResponseBody> listener) {
        JsonObject data = new JsonObject();
        data.addProperty("username", username);
        data.addProperty("password", password);
        RequestBody rb = RequestBody.create(JSON, data.toString());
        IApiClient iApiClient = getRetrofitInstance().create(IApiClient.class);
        Call<ResponseBody> response = iApiClient.login(rb);
        response.enqueue(listener);
        return response;
    }

    /**
     * reason goes into the body as a JSON number, because addProperty receives an int here.
     */
    public static Call<StdSuccess> sendOTP(String phonenumber, int reason, final Callback<StdSuccess> listener) {
        JsonObject data = new JsonObject();
        data.addProperty("phonenumber", phonenumber);
        data.addProperty("reason", reason);
        RequestBody rb = RequestBody.create(JSON, data.toString());
        IApiClient iApiClient = getRetrofitInstance().create(IApiClient.class);
        Call<StdSuccess> response = iApiClient.sendOTP(rb);
        response.enqueue(listener);
        return response;
    }

    /**
     * API to create lab reports
     *
     * @param patient_id
     * @param document
     * @param listener
     */
    public static void createLabReport(
            String patient_id,
            Document document,
            final Callback<LabReport> listener
    ) {
        // Unlike the helpers that build JSON by hand, this passes the Document model straight to
        // the interface method, so the Gson converter serializes it.
        Retrofit retrofit = getRetrofitInstance();
        IApiClient iApiClient = retrofit.create(IApiClient.class);
        Call<LabReport> response = iApiClient.createLabReports(patient_id, document);
        response.enqueue(listener);
    }

    /**
     * Api to edit the already saved lab report
     * @param patient_id
     * @param reportId
     * @param document
     * @param listener
     */
    public static void editLabReport(
            String patient_id,
            String reportId,
            Document document,
            final Callback<LabReport> listener
    ) {
        Retrofit retrofit = getRetrofitInstance();
        IApiClient iApiClient = retrofit.create(IApiClient.class);
        // Argument order differs from this method's parameters: the interface takes reportId
        // first, then patient_id.
        Call<LabReport> response = iApiClient.editLabReports(reportId,patient_id, document);
        response.enqueue(listener);
    }

    /**
     * API to update the Prescription
     * @param patient_id
     * @param prescriptionId
     * @param document
     * @param listener
     */
    public static void updateScannedPrescription(
            String patient_id,
            String prescriptionId,
            Document document,
            final Callback<Document> listener
    ) {
        Retrofit retrofit = getRetrofitInstance();
        IApiClient iApiClient = retrofit.create(IApiClient.class);
        // prescriptionId is passed first, ahead of patient_id, as in editLabReport.
        Call<Document> response = iApiClient.updateScannedPrescription(prescriptionId,patient_id, document);
        response.enqueue(listener);
    }

    /**
     * API to create a Prescription
     * @param patient_id
     * @param document
     * @param listener
     */
    public static void createPrescription(
            String patient_id,
            Document document,
            final Callback<Document> listener
    ) {
        Retrofit retrofit = getRetrofitInstance();
        IApiClient iApiClient = retrofit.create(IApiClient.class);
        // A fixed source value, "patient_app", is passed in front of patient_id and the Document.
        Call<Document> response = iApiClient.createPrescription("patient_app",patient_id, document);
        response.enqueue(listener);
    }



    /**
     * Api to edit the Date and description for uploaded lab reports
     * @param id
     * @param date
     * @param description
     * @param patient_id
     * @param listener
     */
    public static void updateLabReports(
            String id,
            String date,
            String description,
            String patient_id,
            final Callback<LabReport> listener
    ) {
        // Only the date (under the key created) and the description go in the body. The report id
        // and patient_id travel as separate interface arguments, id first.
        JsonObject data = new JsonObject();
        data.addProperty("created", date);
        data.addProperty("description", description);
        RequestBody rb = RequestBody.create(JSON, data.toString());
        Retrofit retrofit = getRetrofitInstance();
        IApiClient iApiClient = retrofit.create(IApiClient.class);
        Call<LabReport> response = iApiClient.updateLabReports(id,patient_id, rb);
        response.enqueue(listener);
    }

    /*
    * Api delete lab reports
    * */
    public static void deleteLabReports(
            String id,
            final Callback<ResponseBody> listener
    ) {
        Retrofit retrofit = getRetrofitInstance();
        IApiClient iApiClient = retrofit.create(IApiClient.class);
        // Only the report id is sent. The reply is a raw body the caller must check for success.
        Call<ResponseBody> response = iApiClient.deleteLabReport(id);
        response.enqueue(listener);
    }

    /**
     * Api delete scanned prescriptions
     * @param setId
     * @param listener
     */
    public static void deletePrescription(
            String setId,
            final Callback<ResponseBody> listener
    ) {
        Retrofit retrofit = getRetrofitInstance();
        IApiClient iApiClient = retrofit.create(IApiClient.class);
        Call<ResponseBody> response = iApiClient.deleteScannedPrescription(setId);
        response.enqueue(listener);
    }

    /**
     * Resets the password using an OTP: phonenumber, otp and the new password (under newpassword)
     * go in one JSON body. The overload taking oldPassword uses a different endpoint and reply
     * type.
     */
    public static Call<ResponseBody> createPassword(String phonenumber, String otp, String password, final Callback<ResponseBody> listener) {
        JsonObject data = new JsonObject();
        data.addProperty("phonenumber", phonenumber);
        data.addProperty("otp", otp);
        data.addProperty("newpassword", password);
        RequestBody rb = RequestBody.create(JSON, data.toString());
        IApiClient iApiClient = getRetrofitInstance().create(IApiClient.class);
        Call<ResponseBody> response = iApiClient.createPasswordOTP(rb);
        response.enqueue(listener);
        return response;
    }

    /**
     * The username parameter is sent under the phonenumber key, so callers must pass the phone
     * number here.
     */
    public static Call<StdSuccess> varifyOTP(String username, String otp, final Callback<StdSuccess> listener) {
        JsonObject data = new JsonObject();
        data.addProperty("phonenumber", username);
        data.addProperty("otp", otp);
        RequestBody rb = RequestBody.create(JSON, data.toString());
        IApiClient iApiClient = getRetrofitInstance().create(IApiClient.class);
        Call<StdSuccess> response = iApiClient.varifyOTP(rb);
        response.enqueue(listener);
        return response;
    }

    /**
     * The Patient model is serialized by the Gson converter. The reply is parsed as a Patient.
     */
    public static Call<Patient> createProfile(Patient patient, final Callback<Patient> listener) {
        IApiClient iApiClient = getRetrofitInstance().create(IApiClient.class);
        Call<Patient> response = iApiClient.createProfile(patient);
        response.enqueue(listener);
        return response;
    }

    public static Call<Patient> updateProfile(Patient patient, String otp, final Callback<Patient> listener) {
        IApiClient iApiClient = getRetrofitInstance().create(IApiClient.class);
        Call<Patient> response;
        // A self profile goes to the master-patient update, with no id or otp. Any other profile
        // is addressed by its id and carries otp, so otp matters only in the second branch.
        if(patient.isSelfProfile())
            response = iApiClient.updateMasterPatient(patient);
        else
            response = iApiClient.updatePatient(patient.getId(),otp,patient);

        response.enqueue(listener);
        return response;
    }

    /**
     * The PatientAddProfile model is sent as the body via Gson. The reply is a StdSuccess.
     */
    public static Call<StdSuccess> addProfile(PatientAddProfile patient, final Callback<StdSuccess> listener) {
        IApiClient iApiClient = getRetrofitInstance().create(IApiClient.class);
        Call<StdSuccess> response = iApiClient.addProfile(patient);
        response.enqueue(listener);
        return response;
    }

    public static Call<Patient> getMasterProfile(final Callback<Patient> listener) {
        IApiClient iApiClient = getRetrofitInstance().create(IApiClient.class);
        Call<Patient> response = iApiClient.getMasterProfile();
        response.enqueue(listener);
        return response;
    }

    public static Call<Patient> getProfileDetails(String phonenumber, String otp, final Callback<Patient> listener) {
        IApiClient iApiClient = getRetrofitInstance().create(IApiClient.class);
        Call<Patient> response = iApiClient.getProfileDetails(phonenumber, otp);
        response.enqueue(listener);
        return response;
    }

    /**
     * Runs synchronously with execute(): it blocks the calling thread until a reply arrives or an
     * IOException is thrown. since is passed through unchanged.
     */
    public static Response<List<ShareHistory>> getShareHistory(String since) throws IOException {
        IApiClient iApiClient = getRetrofitInstance().create(IApiClient.class);
        return iApiClient.getShareHistory(since).execute();
    }

    /**
     * Synchronous. The caller must check isSuccess on the returned Response, because an error
     * status does not throw; an IOException means no reply was obtained at all.
     */
    public static Response<List<PatientRelation>> getProfileRelations() throws IOException {
        IApiClient iApiClient = getRetrofitInstance().create(IApiClient.class);
        return iApiClient.getProfileRelations().execute();
    }

    /**
     * data must already be JSON text. It is wrapped unchanged with the JSON media type and sent
     * synchronously.
     */
    public static Response<ResponseBody> sendEventLogs(String data) throws IOException {
        IApiClient iApiClient = getRetrofitInstance().create(IApiClient.class);
        RequestBody rb = RequestBody.create(JSON, data);
        return iApiClient.sendEventLogs(rb).execute();
    }

    /**
     * The pin is sent under the key secret.
     */
    public static Call<PinResponse> setPin(String pin, final Callback<PinResponse> listener) {
        JsonObject data = new JsonObject();
        data.addProperty("secret", pin);
        RequestBody rb = RequestBody.create(JSON, data.toString());
        IApiClient iApiClient = getRetrofitInstance().create(IApiClient.class);
        Call<PinResponse> response = iApiClient.setPin(rb);
        response.enqueue(listener);
        return response;
    }

    /**
     * The file itself becomes the request body, labelled multipart/form-data. It is read from disk
     * only when the request is written, not here.
     */
    public static Call<List<ContentUpload>> uploadContent(String filePath, final Callback<List<ContentUpload>> listener) {
        File file = new File(filePath);
        RequestBody requestBody =
                RequestBody.create(MediaType.parse("multipart/form-data"), file);
        IApiClient iApiClient = getRetrofitInstance().create(IApiClient.class);
        Call<List<ContentUpload>> response = iApiClient.contentUpload(requestBody);
        response.enqueue(listener);
        return response;
    }

    /**
     * Changes the password from oldpassword to newpassword instead of using an OTP. The
     * Authorization header, when a token is stored, is added by ApiLogInterceptor. The reply is a
     * StdResponse.
     */
    public static Call<StdResponse> createPassword(String oldPassword, String newPassword, final Callback<StdResponse> listener) {
        JsonObject data = new JsonObject();
        data.addProperty("oldpassword", oldPassword);
        data.addProperty("newpassword", newPassword);
        RequestBody rb = RequestBody.create(JSON, data.toString());
        IApiClient iApiClient = getRetrofitInstance().create(IApiClient.class);
        Call<StdResponse> response = iApiClient.createPassword(rb);
        response.enqueue(listener);
        return response;
    }

    public static Call<StdSuccess> deleteProfile(String patient_id, final Callback<StdSuccess> listener) {

        Retrofit retrofit = getRetrofitInstance();
        IApiClient iApiClient = retrofit.create(IApiClient.class);
        // The profile is identified only by patient_id.
        Call<StdSuccess> response = iApiClient.deleteProfile(patient_id);
        response.enqueue(listener);
        return response;
    }
    /**
     * Api to add smart prescription
     * @param qrcode
     * @param listener
     */
    public static void addSmartPrescription(
            String qrcode,
            final Callback<List<Doctor>> listener
    ) {

        Retrofit retrofit = getRetrofitInstance();
        IApiClient iApiClient = retrofit.create(IApiClient.class);
        // The scanned QR code text is passed through as is, and the reply is parsed as a list of
        // Doctor objects.
        Call<List<Doctor>> response = iApiClient.addSmartPrescription(qrcode);

        response.enqueue(listener);
    }

    /**
     * Links another profile by mobile number with a relation label, confirmed by otp, all in one
     * JSON body.
     */
    public static Call<StdSuccess> linkProfile(String mobile, String relation, String otp, final Callback<StdSuccess> listener) {
        JsonObject data = new JsonObject();
        data.addProperty("mobile", mobile);
        data.addProperty("relation", relation);
        data.addProperty("otp", otp);
        RequestBody rb = RequestBody.create(JSON, data.toString());
        IApiClient iApiClient = getRetrofitInstance().create(IApiClient.class);
        Call<StdSuccess> response = iApiClient.linkProfile(rb);
        response.enqueue(listener);
        return response;
    }

    /**
     * Api to get the doctor lists
     *
     * @param since
     * @return
     * @throws IOException
     */
    public static Response<List<DoctorList>> getDoctorsList(String since) throws IOException {
        Retrofit retrofit = getRetrofitInstance();
        IApiClient iApiClient = retrofit.create(IApiClient.class);
        Call<List<DoctorList>> doctorListCall = iApiClient.getDoctorsList(since);
        return doctorListCall.execute();
    }

    /**
     * Api to get the Prescription Detail after scanning QRCode
     *
     * @param since
     * @return
     * @throws IOException
     */
    public static Response<List<DoctorList>> getQRCodeScan(String since) throws IOException {
        Retrofit retrofit = getRetrofitInstance();
        IApiClient iApiClient = retrofit.create(IApiClient.class);
        // Uses the same DoctorList reply type as getDoctorsList, with since as the only input.
        Call<List<DoctorList>> doctorListCall = iApiClient.getQRCodeScan(since);
        return doctorListCall.execute();
    }

    /**
     * Api to get the messages
     *
     * @param since
     * @return
     * @throws IOException
     */
    public static Response<List<Message>> getMessages(String since) throws IOException {
        Retrofit retrofit = getRetrofitInstance();
        IApiClient iApiClient = retrofit.create(IApiClient.class);
        Call<List<Message>> messagesCall = iApiClient.getMessages(since);
        return messagesCall.execute();
    }

    /**
     * Api to get the prescriptions
     *
     * @param doctor_ids
     * @param doctor_type
     * @param patientId
     * @return
     * @throws IOException
     */
    public static Response<PrescriptionListResponse> getPrescriptions(
            String doctor_ids,
            String doctor_type,
            String patientId
    ) throws IOException {
        Retrofit retrofit = getRetrofitInstance();
        IApiClient iApiClient = retrofit.create(IApiClient.class);
        // All three filters are passed as plain strings, in the same order as this method's
        // parameters.
        Call<PrescriptionListResponse> prescriptionsCall =
                iApiClient.getPrescriptions(doctor_ids, doctor_type, patientId);
        return prescriptionsCall.execute();
    }

    /**
     * Api to get the Lab reports
     *
     * @param since
     * @return
     * @throws IOException
     */
    public static Response<List<ReportList>> getLabReports(String since) throws IOException {
        Retrofit retrofit = getRetrofitInstance();
        IApiClient iApiClient = retrofit.create(IApiClient.class);
        Call<List<ReportList>> reportListCall = iApiClient.getLabReports(since);
        return reportListCall.execute();
    }

    /**
     * This helper and those below chain create and enqueue in one expression and return nothing,
     * so their calls cannot be cancelled from outside.
     */
    public static void getAppointments(Callback<GetAppointments> callback) {
        getRetrofitInstance().create(IApiClient.class).getAppointments().enqueue(callback);
    }

    public static void getSlots(String doctor, Callback<List<AppointmentSlot>> callback) {
        getRetrofitInstance().create(IApiClient.class).getSlots(doctor).enqueue(callback);
    }

    public static void getNotifications(String page, Callback<List<NotificationEx>> callback) {
        // page is a String and is handed to the interface unchanged.
        getRetrofitInstance().create(IApiClient.class).getNotifications(page).enqueue(callback);
    }

    public static void cancelAppointments(String id, Callback<Appointment> callback) {
        // Cancelling sends a fixed body that sets status to C for the given appointment id. The
        // reply is parsed as an Appointment.
        String body = "{\"status\": \"C\"}";
        getRetrofitInstance().create(IApiClient.class)
                .cancelAppointments(id, RequestBody.create(JSON, body))
                .enqueue(callback);
    }

    public static void bookAppointments(String doctor, String patient, String slotId, Callback<Appointment> callback) {
        // The doctor, patient and slot ids are all sent as JSON strings, under the keys doctor,
        // patient and slot.
        JsonObject body = new JsonObject();
        body.addProperty("doctor", doctor);
        body.addProperty("patient", patient);
        body.addProperty("slot", slotId);
        getRetrofitInstance().create(IApiClient.class)
                .bookAppointment(RequestBody.create(JSON, body.toString()))
                .enqueue(callback);
    }

    public static Response<ResponseBody> devices(String dev_id, String model, String os_version, String app_version_code, String app_version, String reg_id)
            throws IOException {
        // Registers the device synchronously. os is always android, and every other field,
        // including app_version_code, is sent as a string from the caller.
        JsonObject body = new JsonObject();
        body.addProperty("dev_id", dev_id);
        body.addProperty("os", "android");
        body.addProperty("model", model);
        body.addProperty("os_version", os_version);
        body.addProperty("app_version_code", app_version_code);
        body.addProperty("app_version", app_version);
        body.addProperty("reg_id", reg_id);
        return getRetrofitInstance().create(IApiClient.class)
                .devices(RequestBody.create(ApiClient.JSON, body.toString()))
                .execute();
    }

    public static Response<ResponseBody> devicesDelete(String id) throws IOException {
        // Synchronous removal of a device registration by its id.
        return getRetrofitInstance().create(IApiClient.class)
                .devicesDelete(id)
                .execute();
    }

    /**
     * Reads the error body once, since string() consumes it. The error field wins, then details;
     * if the text is not a JSON object or has neither field, the raw text is kept. A null body, or
     * an empty result, becomes Unknown Error. Examples: {"error":"Bad OTP"} gives Bad OTP,
     * {"details":"x"} gives x, and {} gives the text {} itself.
     */
    public static String parseError(ResponseBody err) {
        String msg = "";
        try {
            msg = err.string();
            JSONObject json = new JSONObject(msg);
            if (!json.isNull("error"))
                msg = json.getString("error");
            else if (!json.isNull("details"))
                msg = json.getString("details");
        } catch (Exception ex) {

        }
        if (msg.equals(""))
            msg = "Unknown Error";
        return msg;

    }

    /**
     * Timeouts, refused connections and unknown hosts map to the check-internet message. Every
     * other throwable, including other IOExceptions, maps to the generic API error.
     */
    public static int getErrorStringRes(Throwable t) {
        if (t instanceof SocketTimeoutException
                || t instanceof ConnectException
                || t instanceof UnknownHostException)
            return R.string.check_internet;
        return R.string.api_error;
    }
}
