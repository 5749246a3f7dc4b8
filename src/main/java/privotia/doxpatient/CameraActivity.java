package privotia.doxpatient;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Takes one photo with the system camera into a file of the app and returns RESULT_OK with that
 * file's path as the String extra "path". A cancelled capture or a refused camera permission
 * returns RESULT_CANCELED without data.
 */
public class CameraActivity extends BaseActivity {

    static final int REQ_CAPTURE = 1;
    static final int REQ_PERMISSION_CAMERA = 2;

    /**
     * The file the camera writes; kept across a re-creation while the camera app is in front.
     */
    String mPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mPath = savedInstanceState.getString("path");
        } else {
            // The app declares CAMERA, so the capture intent is refused until it is granted.
            requestPermission(Manifest.permission.CAMERA, REQ_PERMISSION_CAMERA);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("path", mPath);
    }

    @Override
    void onPermissionGranted(int requestCode) {
        File file = createImageFile(this, ".jpg");
        mPath = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQ_CAPTURE);
    }

    @Override
    void onPermissionDenied(int requestCode) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CAPTURE) {
            if (resultCode == RESULT_OK) {
                Intent result = new Intent();
                result.putExtra("path", mPath);
                setResult(RESULT_OK, result);
            }
            finish();
        }
    }

    /**
     * A new file name under the app's files/images folder (shared through the FileProvider paths
     * in res/xml/file_paths.xml), e.g. files/images/1700000000000.jpg.
     */
    static File createImageFile(Context context, String suffix) {
        File dir = new File(context.getFilesDir(), "images");
        dir.mkdirs();
        return new File(dir, System.currentTimeMillis() + suffix);
    }
}
