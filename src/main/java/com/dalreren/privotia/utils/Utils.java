package com.dalreren.privotia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {
    static final String TAG = "Privotia";
    /**
     * Server timestamps, e.g. "2016-06-03T10:15:30.123+0530". A trailing "Z" (UTC) is also read.
     */
    static final String FORMAT_SERVER = "yyyy-MM-dd'T'HH:mm:ss.SSZ";

    public static void showToast(Context context, String message) {
        if (context != null)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        if (context != null)
            Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Hides the soft keyboard of the activity's focused view. A context that is not an activity
     * does nothing.
     */
    public static void hideKeyboard(Context context) {
        if (!(context instanceof Activity))
            return;
        View view = ((Activity) context).getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Makes the first occurrence of target clickable and draws it in color. Nothing happens when
     * target is absent.
     */
    public static void addClickableSpan(SpannableString ss, ClickableSpan span, String target, int color) {
        int start = ss.toString().indexOf(target);
        if (start < 0)
            return;
        ss.setSpan(span, start, start + target.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(color), start, start + target.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * As above, keeping the span's own link colour.
     */
    public static void addClickableSpan(SpannableString ss, ClickableSpan span, String target) {
        int start = ss.toString().indexOf(target);
        if (start < 0)
            return;
        ss.setSpan(span, start, start + target.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static boolean isEmpty(EditText editText) {
        return TextUtils.isEmpty(getText(editText));
    }

    /**
     * The text, trimmed.
     */
    public static String getText(EditText editText) {
        return editText.getText().toString().trim();
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String formatYYYYMMDD(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    /**
     * Null when the text is not "yyyy-MM-dd".
     */
    public static Date parseDateYYYYMMdd(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date parseDateyyyyMMddTHHmmssSSZ(String date) throws ParseException {
        if (date.endsWith("Z"))
            date = date.substring(0, date.length() - 1) + "+0000";
        return new SimpleDateFormat(FORMAT_SERVER, Locale.US).parse(date);
    }

    public static String formatDateyyyyMMddTHHmmssSSZ(Date date) {
        return new SimpleDateFormat(FORMAT_SERVER, Locale.US).format(date);
    }

    /**
     * "2016-06-03..." gives "03/06/2016". Null gives "", text not starting with a date is returned
     * as is.
     */
    public static String formatDateDDMMYYYY(String date) {
        return reformatDay(date, "dd/MM/yyyy");
    }

    /**
     * "2016-06-03..." gives "03 Jun 2016". Null gives "", text not starting with a date is
     * returned as is.
     */
    public static String getDisplayDate(String date) {
        return reformatDay(date, "dd MMM yyyy");
    }

    static String reformatDay(String date, String pattern) {
        if (date == null)
            return "";
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
            return new SimpleDateFormat(pattern, Locale.US).format(d);
        } catch (ParseException e) {
            return date;
        }
    }

    public static String getDisplayDateTime(long millis) {
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(new Date(millis));
    }

    public static String formatSharedOnTime(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US).format(new Date(millis));
    }

    public static String formatLastSyncTime(long seconds) {
        return new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(new Date(seconds * 1000));
    }

    /**
     * "HH:mm" or "HH:mm:ss" to "hh:mm a", e.g. "14:30:00" gives "02:30 PM". Other text is returned
     * as is.
     */
    public static String tohhmma(String time) {
        try {
            Date d = new SimpleDateFormat("HH:mm", Locale.US).parse(time);
            return new SimpleDateFormat("hh:mm a", Locale.US).format(d);
        } catch (ParseException e) {
            return time;
        }
    }

    /**
     * Whole years from the given birth date (month 1 to 12) to today.
     */
    public static int getAge(int year, int month, int day) {
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - year;
        int thisMonth = today.get(Calendar.MONTH) + 1;
        if (thisMonth < month || (thisMonth == month && today.get(Calendar.DAY_OF_MONTH) < day))
            age--;
        return age;
    }

    /**
     * Decodes the image file at path.
     */
    public static Bitmap getStorageBitmap(Context context, String path) throws FileNotFoundException {
        InputStream in = context.getContentResolver().openInputStream(Uri.fromFile(new File(path)));
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The drawable with its bounds set to its intrinsic size, as setCompoundDrawables needs.
     */
    public static Drawable getCompoundDrawable(Context context, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    /**
     * The last 10 digits of a phone number, e.g. "+91 98765-43210" gives "9876543210".
     */
    public static String formatMobileNumber(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    /**
     * The number of a contact picked from the phone book, formatted as formatMobileNumber does;
     * "" when there is none.
     */
    public static String getMobile(Context context, Intent data) {
        String mobile = "";
        Cursor c = context.getContentResolver().query(data.getData(), null, null, null, null);
        if (c != null) {
            if (c.moveToFirst())
                mobile = formatMobileNumber(c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            c.close();
        }
        return mobile;
    }

    /**
     * Upper-cases the first letter of each word, e.g. "ram kumar" gives "Ram Kumar".
     */
    public static String capitalize(String text) {
        if (TextUtils.isEmpty(text))
            return text;
        StringBuilder sb = new StringBuilder(text.length());
        boolean upper = true;
        for (char ch : text.toCharArray()) {
            sb.append(upper ? Character.toUpperCase(ch) : ch);
            upper = ch == ' ';
        }
        return sb.toString();
    }

    public static boolean isJellyBeanAndBelow() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void printStackTrace(Exception e) {
        e.printStackTrace();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The folder for downloaded pages, created if missing.
     */
    public static File getDownloadDir(Context context) {
        File dir = new File(context.getFilesDir(), "downloads");
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    /**
     * Deletes the file, or the folder with everything in it.
     */
    public static void deleteFiles(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteFiles(child);
        file.delete();
    }
}
