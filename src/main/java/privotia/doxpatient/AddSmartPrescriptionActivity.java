/*
 * Scans QR codes with the camera and sends each accepted code to the server to add a smart
 * prescription. onCreate builds a scanner limited to QR codes, onResume asks for the camera
 * permission, and a grant starts the camera with this activity as the result handler. handleResult
 * rejects codes without a known marker and posts the rest through addSmartPrescription. The
 * preview is resumed only by the Scan Another button after a success, or by the OK button of the
 * dialog shown for a rejected code or a failed request.
 */
package privotia.doxpatient;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.models.Doctor;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.utils.EventLogger;
import com.dalreren.privotia.utils.Utils;
import com.dalreren.privotia.view.DoxScannerView;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class AddSmartPrescriptionActivity extends BaseActivity implements ZBarScannerView.ResultHandler {

    RelativeLayout rlSentMessage;
    DBAdapter db;
    private DoxScannerView mScannerView;
    private TextView tvToggle;
    Button btnScanAnother;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_prescription);

        setTitle(getString(R.string.smart_prescription_scan_the_qr_code));

        // With no camera the activity closes before the scanner exists, so no later code here can
        // reach a null mScannerView.
        if (!isCameraAvailable()) {
            Utils.showToast(getContext(), "Camera not available");
            finish();
            return;
        }
        db = new DBAdapter(this);
        mScannerView = new DoxScannerView(getContext());
        List<BarcodeFormat> formatList = new ArrayList<BarcodeFormat>();
        formatList.add(BarcodeFormat.QRCODE);

        mScannerView.setFormats(formatList);

        mScannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        rlSentMessage = (RelativeLayout) findViewById(R.id.relativeLayoutSent);
        rlSentMessage.setVisibility(View.GONE);
        btnScanAnother = (Button) findViewById(R.id.buttonScanAnother);


        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayoutCameraPreview);

        linearLayout.addView(mScannerView, lp);

        tvToggle = (TextView) findViewById(R.id.textViewPinToggle);
        tvToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state is the only record of the flash setting: flipping it switches
                // the flash and picks the matching toggle icon.
                tvToggle.setSelected(!tvToggle.isSelected());
                mScannerView.setFlash(tvToggle.isSelected());
                Drawable drawable;
                if (tvToggle.isSelected()) {
                    drawable = getResources().getDrawable(R.drawable.ic_toggle_on);
                } else {
                    drawable = getResources().getDrawable(R.drawable.ic_toggle_off);
                }

                // setCompoundDrawables draws nothing unless the drawable already has bounds, so
                // they are set to the icon's own size.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                tvToggle.setCompoundDrawables(null, null, drawable, null);
            }
        });

        btnScanAnother.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the sent panel, then restarts the preview so the next code is delivered to
                // handleResult.
                rlSentMessage.setVisibility(View.GONE);
                mScannerView.resumeCameraPreview(AddSmartPrescriptionActivity.this);
            }
        });

    }

    public boolean isCameraAvailable() {
        PackageManager pm = getContext().getPackageManager();
        // A device with only a front camera still counts as having a camera.
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume because onPause stops the camera; a grant restarts it through
        // onPermissionGranted and a denial closes the screen.
        requestPermission(Manifest.permission.CAMERA, 123);
    }

    @Override
    void onPermissionGranted(int request) {
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    void onPermissionDenied(int request) {
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        // Only codes carrying a known issuer marker are accepted
        String symData = rawResult.getContents();
        // isEmpty covers both null and "". A code that contains neither marker, for example "abc",
        // gets the invalid-code dialog; one containing "privotia" anywhere is sent.
        if (TextUtils.isEmpty(symData) || (!symData.contains("privotia") && !symData.contains("dalreren"))) {
            showApiResponse(getString(R.string.invalid_qrcode));
        } else {
            addSmartPrescription(symData);
        }

    }

    /**
     * The progress dialog is shown once the request is queued, and each branch of the callback
     * dismisses it.
     */
    void addSmartPrescription(final String qrcode) {
        ApiClient.addSmartPrescription(qrcode, new Callback<List<Doctor>>() {
            @Override
            public void onResponse(Response<List<Doctor>> response, Retrofit retrofitClient) {
                if (response.isSuccess()) {
                    // On success the sent panel stays up and the preview stays paused until Scan
                    // Another is pressed; the scanned code is logged with the event.
                    rlSentMessage.setVisibility(View.VISIBLE);
                    dismissProgressDialog();
                    EventLogger.log("PRESCRIPTION", "SMART", "ADD:" + qrcode);
                } else {
                    dismissProgressDialog();
                    // The server's error text is shown in the same dialog used for invalid codes,
                    // so OK resumes scanning.
                    showApiResponse(ApiClient.parseError(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                dismissProgressDialog();
                // As for a refused code: the dialog's OK resumes the paused preview.
                showApiResponse(t.getMessage());
            }
        });
        showProgressDialog(getString(R.string.prescription_creating));
    }

    /**
     * The dialog cannot be cancelled, so its OK button is the only way out, and that button is
     * what resumes the paused preview.
     */
    void showApiResponse(String msg) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
        dlgAlert.setMessage(msg);
        dlgAlert.setTitle(R.string.app_name);
        dlgAlert.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mScannerView.resumeCameraPreview(AddSmartPrescriptionActivity.this);
                    }
                });
        dlgAlert.setCancelable(false);
        dlgAlert.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The toolbar's home button closes the screen; any other item goes to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
