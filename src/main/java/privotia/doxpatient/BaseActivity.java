package privotia.doxpatient;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of every screen: one shared progress dialog, run-time permission requests that end in the
 * onPermissionGranted / onPermissionDenied hooks. The up arrow shows on the screens that the
 * manifest gives a parent.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Created on first use and reused, so a second show only changes the message.
     */
    ProgressDialog mProgressDialog = null;

    public Context getContext() {
        return this;
    }

    public void showProgressDialog() {
        showProgressDialog(getString(R.string.please_wait));
    }

    public void showProgressDialog(String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.setMessage(message);
        if (!mProgressDialog.isShowing())
            mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // A reply that arrives after the screen is gone then finds no dialog to dismiss.
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * A permission already held goes straight to onPermissionGranted; otherwise the system asks
     * and onRequestPermissionsResult calls one of the two hooks.
     */
    void requestPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
            onPermissionGranted(requestCode);
        else
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            onPermissionGranted(requestCode);
        else
            onPermissionDenied(requestCode);
    }

    void onPermissionGranted(int requestCode) {
    }

    void onPermissionDenied(int requestCode) {
    }
}
