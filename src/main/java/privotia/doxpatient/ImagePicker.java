package privotia.doxpatient;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.dalreren.privotia.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Gets a picture from the camera ("pick_from" 1, through CameraActivity) or the gallery
 * ("pick_from" 2), scales it so that its longer side is at most "size" pixels, and returns the
 * PNG file's plain path as the extra "data_uri". A cancel or a failure returns no data.
 */
public class ImagePicker extends BaseActivity {

    static final int REQ_CAMERA = 1;
    static final int REQ_GALLERY = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            if (getIntent().getIntExtra("pick_from", 1) == 1) {
                startActivityForResult(new Intent(this, CameraActivity.class), REQ_CAMERA);
            } else {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQ_GALLERY);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            try {
                String source;
                if (requestCode == REQ_CAMERA) {
                    source = data.getStringExtra("path");
                } else {
                    // The picked content is copied into the app first, so it can be read twice.
                    File copy = CameraActivity.createImageFile(this, ".tmp");
                    InputStream in = getContentResolver().openInputStream(data.getData());
                    OutputStream out = new FileOutputStream(copy);
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0)
                        out.write(buffer, 0, read);
                    in.close();
                    out.close();
                    source = copy.getAbsolutePath();
                }
                String path = scale(source, getIntent().getIntExtra("size", 0));
                new File(source).delete();
                Intent result = new Intent();
                result.putExtra("data_uri", path);
                setResult(RESULT_OK, result);
            } catch (Exception e) {
                e.printStackTrace();
                Utils.showToast(this, R.string.errorImagePic);
            }
        }
        finish();
    }

    /**
     * Decodes with the largest power-of-two sample that keeps both sides at least size, then
     * scales down to size exactly; size 0 keeps the picture as it is.
     */
    String scale(String source, int size) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source, options);
        int sample = 1;
        while (size > 0 && options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size)
            sample *= 2;
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(source, options);
        if (bitmap == null)
            throw new IOException("Not an image: " + source);
        float factor = size / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (size > 0 && factor < 1)
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * factor),
                    Math.round(bitmap.getHeight() * factor), true);
        File file = CameraActivity.createImageFile(this, "_out.png");
        OutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file.getAbsolutePath();
    }
}
