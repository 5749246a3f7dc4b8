/*
 * Exercises the document flows from the screens where a user starts them. home() logs in, builds
 * Home and runs every sync service it started. Helpers then step from each started activity to the
 * next, pass results back by hand, pick dates in the date dialog, and feed a JPEG or a QR preview
 * frame where the camera would. The add tests go Home, type card, details, then pages. The viewer,
 * edit, delete and share tests open a seeded prescription set or report and check both the screen
 * and the local database or Home afterwards. Native graphics let bitmap sizes and overlay pixels
 * be checked. All starts share one queue, so each next() must match the start it follows.
 */
package privotia.doxpatient;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalreren.privotia.adapters.ReportsAdapter;
import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.models.Document;
import com.dalreren.privotia.models.SharePrescription;
import com.dalreren.privotia.net.ApiClient;
import com.dalreren.privotia.view.TouchImageView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Documents: add (camera, QR code), view, edit, delete, share and share history, from the screens a user starts on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsTest extends AppTestCase {

    /** DBAdapter's database and FileProvider's roots are kept in statics, which outlive a test's app and data folder here. */

    /** Logged in, Home shown and the sync it starts run: the state a user opens the app in. */
    MainActivity home() throws Exception {
        // The login comes first, so the syncs Home starts have a session.
        loggedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home's start only queues its sync services, and running them fills the doctor and report
        // lists.
        runStartedServices();
        return main;
    }

    /** Runs each PrivotiaService start the app recorded, as Android would, until its syncs stop the service. */
    void runStartedServices() throws Exception {
        Intent i;
        // Each queued start is run to its stopSelf before the next one, so syncs never overlap,
        // and the loop ends when the queue is empty.
        while ((i = shadowOfApp().getNextStartedService()) != null) {
            PrivotiaService s = Robolectric.buildService(PrivotiaService.class, i).create().startCommand(0, 1).get();
            // The service stopping itself marks its sync as done, so a service that never stops
            // keeps the wait going.
            waitFor(() -> shadowOf(s).isStoppedBySelf());
        }
    }

    static void idle(long ms) {
        // This moves the paused main looper's clock ahead by ms and runs what falls due, so
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Builds the activity the app started last (all starts are kept in one queue), with that intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // The start is taken from the front of the queue and its class is asserted, so a start in
        // an unexpected order fails here instead of building the wrong screen.
        Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), i.getComponent().getClassName());
        // setup() does not give window focus, so windowFocusChanged(true) is added to make the
        // activity behave as the focused foreground window.
        return Robolectric.buildActivity(type, i).setup().windowFocusChanged(true).get();
    }

    /** The finished child's result, delivered to the activity that started it. */
    static void returnTo(Activity parent, Activity child) {
        // The child's own intent lets Robolectric match the result to the parent's start, so the
        // child must have been started for a result.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The position of the list row whose text view shows the text, or -1. */
    static int row(ListView list, int textViewId, String text) {
        // Each row is built fresh with a null convertView, so rows off screen are found too.
        // contains() matches part of the text, so the first row holding it wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(textViewId)).getText().toString().contains(text)) return i;
        return -1;
    }

    static String shown(ListView list, String name, int textViewId) {
        // The row is found by its name text, then another field of that row is read, such as a
        // doctor's last-visit date.
        return ((TextView) list.getAdapter().getView(row(list, R.id.textViewName, name), null, list).findViewById(textViewId)).getText().toString();
    }

    static void click(ListView list, int position) {
        shadowOf(list).performItemClick(position);
    }

    static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // idle(0) runs what the button's handler queued before the test goes on.
        idle(0);
    }

    static void pickDate(EditText field, Calendar date) {
        field.performClick();
        // The tap must open a DatePickerDialog as the latest dialog, or the cast fails.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are 0-based, as updateDate expects, so they are passed without a shift.
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        // A negative count moves forward: daysAgo(-1) is tomorrow, and it is used to test a
        // refused future date.
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }

    static String date(Calendar c) {
        // This is the same dd/MM/yyyy form that Home's rows show.
        return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
    }

    /** The camera's part: CameraActivity (just started by the screen) asks for a photo; the camera app writes one to the given URI. */
    void takePhoto(Activity screen) throws Exception {
        // The permission is granted first, so CameraActivity starts the capture instead of asking
        // for it.
        shadowOfApp().grantPermissions(Manifest.permission.CAMERA);
        CameraActivity camera = next(screen, CameraActivity.class);
        // The capture intent names its output URI in EXTRA_OUTPUT, and the photo is written there
        // as a camera app would write it.
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        // The photo is a 60 by 80 light grey bitmap, saved as a JPEG at quality 90.
        Bitmap photo = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.LTGRAY);
        try (OutputStream out = camera.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The capture result goes to CameraActivity first, and then CameraActivity's own result
        // goes to the screen, in the reverse order of the two starts.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        returnTo(screen, camera);
    }

    /** A tap on the page strip's add tile, then the photo. */
    void addPage(AddDocumentThreeActivity three) throws Exception {
        // The add tile is the strip's last item, at getCount() - 1, and clicking it starts
        // CameraActivity.
        three.lvImages.performItemClick(null, three.mAdapter.getCount() - 1, 0);
        takePhoto(three);
    }

    /** Home's add button, then the document type card at that place (0 smart, 1 prescription, 2 report). */
    static Activity addDocument(MainActivity main, int type) {
        main.findViewById(R.id.fabAddDocument).performClick();
        // The card index picks the type. Index 0 opens the smart prescription scanner, and 1 and 2
        // open the details screen.
        AddDocumentOneActivity one = next(main, AddDocumentOneActivity.class);
        ((ViewGroup) one.findViewById(R.id.linearLayoutDocumentType)).getChildAt(type).performClick();
        Class<? extends Activity> screen = type == 0 ? AddSmartPrescriptionActivity.class : AddDocumentTwoActivity.class;
        return next(one, screen);
    }

    /** Proceeds from the details to the pages screen, which opens the camera at once. */
    AddDocumentThreeActivity proceed(AddDocumentTwoActivity two) throws Exception {
        two.findViewById(R.id.buttonProceedCamera).performClick();
        AddDocumentThreeActivity three = next(two, AddDocumentThreeActivity.class);
        // 10 ms of looper time lets the pages screen queue its camera start before takePhoto reads
        // the queue.
        idle(10);
        takePhoto(three);
        return three;
    }

    @Test
    public void addPrescriptionUploadsItsPagesAndHomeShowsTheDoctor() throws Exception {
        MainActivity main = home();
        AddDocumentTwoActivity two = (AddDocumentTwoActivity) addDocument(main, 1);
        pickDate(two.etDate, daysAgo(3));
        // Focus comes before the text so the autocomplete shows its popup, and three letters are
        // enough for a match.
        two.acDoctorName.requestFocus();
        two.acDoctorName.setText("Rak");
        waitFor(two.acDoctorName::isPopupShowing);
        // Clicking the first suggestion's view fills the doctor's full name into the field.
        two.acDoctorName.getAdapter().getView(0, null, (ViewGroup) two.acDoctorName.getParent()).performClick();
        assertEquals("Rakesh Shah", two.acDoctorName.getText().toString());
        AddDocumentThreeActivity three = proceed(two);
        addPage(three);
        three.btnSave.performClick();
        waitFor(three::isFinishing);
        assertEquals(three.getString(R.string.prescription_added), ShadowToast.getTextOfLatestToast());
        // The pages result passed back makes the details screen finish too.
        returnTo(two, three);
        assertTrue(two.isFinishing());
        // This runs the upload sync that the save queued.
        runStartedServices();
        // After the upload, the local database holds 4 prescriptions for doctor 32, virtual type,
        // profile 11.
        assertEquals(4, new DBAdapter(app()).getPrescriptions("32", "virtual", "11").size());
        // Home's row for that doctor now shows the new document's date as its last visit.
        assertEquals(date(daysAgo(3)), shown(main.findViewById(R.id.listViewDoctor), "Rakesh", R.id.textViewLastVisit));
    }

    @Test
    public void addReportCreatesItAndHomeListsItUnderReports() throws Exception {
        MainActivity main = home();
        AddDocumentTwoActivity two = (AddDocumentTwoActivity) addDocument(main, 2);
        pickDate(two.etDate, daysAgo(2));
        two.etDescription.setText("Thyroid Profile");
        AddDocumentThreeActivity three = proceed(two);
        // The report is saved with only the one photo taken on entering the pages screen.
        three.btnSave.performClick();
        waitFor(three::isFinishing);
        assertEquals(three.getString(R.string.report_added), ShadowToast.getTextOfLatestToast());
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        ListView reports = main.findViewById(R.id.listViewReport);
        // The reports tab updates to two rows: the seeded report and this one.
        waitFor(() -> reports.getAdapter().getCount() == 2);
        int added = row(reports, R.id.textViewDescription, "Thyroid Profile");
        TextView shownDate = reports.getAdapter().getView(added, null, reports).findViewById(R.id.textViewLastVisit);
        assertEquals(date(daysAgo(2)), shownDate.getText().toString());
        // The report read back from the database by the row's id has the one page.
        assertEquals(1, new DBAdapter(app()).getReport(((ReportsAdapter) reports.getAdapter()).getReportId(added)).getPages().size());
    }

    @Test
    public void addDocumentChecksFieldsDateAndPagesAndWarnsBeforeDroppingPages() throws Exception {
        MainActivity main = home();
        AddDocumentTwoActivity two = (AddDocumentTwoActivity) addDocument(main, 1);
        String required = two.getString(R.string.error_required);
        // Proceeding with both fields empty marks each one as required and starts nothing.
        two.findViewById(R.id.buttonProceedCamera).performClick();
        assertEquals(required, two.etDate.getError());
        assertEquals(required, two.acDoctorName.getError());
        // A date of tomorrow is refused, with an error on the field and a toast.
        pickDate(two.etDate, daysAgo(-1));
        assertEquals(two.getString(R.string.invalid_date), two.etDate.getError());
        assertEquals(two.getString(R.string.invalid_date), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(two).peekNextStartedActivityForResult());
        // A doctor's full name typed by hand is that doctor.
        pickDate(two.etDate, daysAgo(1));
        // A full name typed in lower case, without picking a suggestion, still resolves to doctor
        // 31, real type.
        two.acDoctorName.setText("sunita kulkarni");
        two.findViewById(R.id.buttonProceedCamera).performClick();
        // The Document handed to the pages screen is read back from the intent extra.
        Document typed = (Document) shadowOf(two).getNextStartedActivityForResult().intent.getSerializableExtra("document");
        assertEquals("31", typed.getDoctorId());
        assertEquals("real", typed.getDoctorType());

        AddDocumentTwoActivity report = (AddDocumentTwoActivity) addDocument(main, 2);
        report.findViewById(R.id.buttonProceedCamera).performClick();
        // The description field is wrapped, so its error sits on the inner EditText.
        assertEquals(required, report.etDescription.getEditText().getError());
        // Today is picked first, then tomorrow, which is refused.
        pickDate(report.etDate, daysAgo(0));
        pickDate(report.etDate, daysAgo(-1));
        report.etDescription.setText("X-ray");
        AddDocumentThreeActivity three = proceed(report);
        // The refused date is not the document's: it keeps the one shown.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(daysAgo(0).getTime());
        assertTrue(((Document) three.getIntent().getSerializableExtra("document")).getDocumentDate().startsWith(today));
        while (three.mAdapter.getDocuments().size() < 30) addPage(three);
        // Pages are added until there are 30 documents. The strip count is then also 30, so it
        // ends in a page and not in an add tile, and tapping item 29 only selects it.
        assertEquals(30, three.mAdapter.getCount());
        three.lvImages.performItemClick(null, 29, 0);
        assertNull(shadowOf(three).peekNextStartedActivityForResult());
        assertEquals(29, three.mAdapter.getActiveIndex());

        // Back with pages added asks first: No keeps the screen, and Yes finishes it.
        three.onBackPressed();
        assertEquals(three.getString(R.string.add_doc_exit_warning), alert());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(three.isFinishing());
        three.onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(three.isFinishing());
    }

    AddSmartPrescriptionActivity smartScreen() throws Exception {
        MainActivity main = home();
        // Both the camera feature and the permission are set, so the scanner opens its camera.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOfApp().grantPermissions(Manifest.permission.CAMERA);
        return (AddSmartPrescriptionActivity) addDocument(main, 0);
    }

    /** The camera's part for the scanner: one preview frame, in luma bytes, holding a QR code with this text. */
    static void showQrCode(AddSmartPrescriptionActivity smart, String text) throws Exception {
        BarcodeScannerView scanner = (BarcodeScannerView) ((ViewGroup) smart.findViewById(R.id.linearLayoutCameraPreview)).getChildAt(0);
        // The scanner's camera is held in a private field, which is read by reflection once the
        // view has opened it.
        Field opened = BarcodeScannerView.class.getDeclaredField("mCamera");
        opened.setAccessible(true);
        waitFor(() -> opened.get(scanner) != null);
        Camera camera = (Camera) opened.get(scanner);
        Camera.Parameters parameters = camera.getParameters();
        // The preview is set to 240 by 240 so the frame's size matches the luma array built below.
        parameters.setPreviewSize(240, 240);
        camera.setParameters(parameters);
        BitMatrix qr = new QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 240, 240);
        byte[] luma = new byte[240 * 240];
        // There is one byte per pixel, row by row: 0 where the QR module is set and 255 elsewhere.
        // A preview frame starts with its luma plane, so this frame can be decoded.
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 240; x++) luma[y * 240 + x] = (byte) (qr.get(x, y) ? 0 : 255);
        // The frame is handed over the way the camera's preview callback would hand it over.
        scanner.onPreviewFrame(luma, camera);
        idle(0);
    }

    @Test
    public void smartPrescriptionQrCodeIsSentAndAnotherCanBeScanned() throws Exception {
        AddSmartPrescriptionActivity smart = smartScreen();
        // Offline, the failed send is reported and OK resumes scanning.
        offline();
        showQrCode(smart, "https://privotia.example/rx/SP7001");
        // Offline, the send fails with an alert. Its OK resumes scanning, and reset() clears the
        // alert so the later wait sees a new one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowAlertDialog.reset();
        online();
        showQrCode(smart, "https://privotia.example/rx/SP7001");
        waitFor(() -> smart.rlSentMessage.getVisibility() == View.VISIBLE);
        // Scan another hides the sent message, and the same code scanned again then gets the
        // duplicate alert.
        smart.btnScanAnother.performClick();
        assertEquals(View.GONE, smart.rlSentMessage.getVisibility());
        showQrCode(smart, "https://privotia.example/rx/SP7001");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("This prescription has already been added.", alert());
    }

    @Test
    public void smartPrescriptionRejectsCodesNotTheApps() throws Exception {
        AddSmartPrescriptionActivity smart = smartScreen();
        showQrCode(smart, "https://example.com/ticket/42");
        // A code from another site gets the invalid-code alert, and nothing is reported as sent.
        assertEquals(smart.getString(R.string.invalid_qrcode), alert());
        assertEquals(View.GONE, smart.rlSentMessage.getVisibility());
    }

    PrescriptionActivity openSet(MainActivity main, String doctorName) throws Exception {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(0).select();
        // Tab 0 lists doctors. The doctor is found by name, then the doctor screen's first set
        // opens the viewer.
        ListView doctors = main.findViewById(R.id.listViewDoctor);
        click(doctors, row(doctors, R.id.textViewName, doctorName));
        AppointmentFollowupActivity doctor = next(main, AppointmentFollowupActivity.class);
        idle(0);
        click(doctor.findViewById(R.id.listViewPrescriptions), 0);
        PrescriptionActivity viewer = next(doctor, PrescriptionActivity.class);
        // 100 ms of looper time lets the viewer start loading its pages before it is returned.
        idle(100);
        return viewer;
    }

    PrescriptionActivity openReport(MainActivity main, String description) throws Exception {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        ListView reports = main.findViewById(R.id.listViewReport);
        // Tab 1 lists reports, and the first row whose description holds the text is opened in the
        // viewer.
        click(reports, row(reports, R.id.textViewDescription, description));
        PrescriptionActivity viewer = next(main, PrescriptionActivity.class);
        idle(100);
        return viewer;
    }

    static String count(PrescriptionActivity viewer) {
        return viewer.tvCount.getText().toString();
    }

    /** The page images the viewer's pager holds, once loaded. */
    static List<TouchImageView> pages(PrescriptionActivity viewer) throws Exception {
        List<TouchImageView> found = new ArrayList<>();
        waitFor(() -> {
            found.clear();
            for (int i = 0; i < viewer.pager.getChildCount(); i++) {
                ViewGroup page = (ViewGroup) viewer.pager.getChildAt(i);
                for (int j = 0; j < page.getChildCount(); j++)
                    if (page.getChildAt(j) instanceof TouchImageView) found.add((TouchImageView) page.getChildAt(j));
            }
            // At position 0, ViewPager keeps one page beyond the current one, so the wait is for
            // min(2, page count) images: 1 for a one-page set and 2 for more.
            return found.size() == Math.min(2, viewer.mAdapter.getCount());
        });
        return found;
    }

    /** A finger moving across the view from (fromX, fromY) to (toX, toY). */
    static void drag(View v, float fromX, float fromY, float toX, float toY) {
        // Eleven events are sent: down, ten moves each a tenth of the way and 10 ms apart, then up
        // at 110 ms. From x 90 to x 10 the moves fall at 82, 74 and so on down to 10.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 10; step++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 10, fromY + (toY - fromY) * step / 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, toY, 0));
        // A second of looper time lets the fling and settle animations finish.
        idle(1000);
    }

    /** Dark pixels where the SVG overlay writes "Rx" (at 20,70 in page units, drawn 1.5 times larger) on the white page. */
    static int overlayInk(TouchImageView page) {
        Bitmap b = ((BitmapDrawable) page.getDrawable()).getBitmap();
        int ink = 0;
        // Pixels with red and green both below 100 are counted in x 30 to 69 and y 78 to 107. At
        // 1.5 times scale, the point 20,70 lands at 30,105, and the box covers the text above that
        // baseline.
        for (int x = 30; x < 70; x++)
            for (int y = 78; y < 108; y++)
                if (Color.red(b.getPixel(x, y)) < 100 && Color.green(b.getPixel(x, y)) < 100) ink++;
        return ink;
    }

    @Test
    public void viewerShowsTheDownloadedPagesWithTheirOverlay() throws Exception {
        MainActivity main = home();
        PrescriptionActivity viewer = openSet(main, "Sunita");
        assertEquals("1 of 1", count(viewer));
        // More than 20 dark pixels means the overlay was drawn on the page.
        assertTrue(overlayInk(pages(viewer).get(0)) > 20);

        viewer = openReport(main, "Complete Blood Count");
        assertEquals("1 of 2", count(viewer));
        // The report's first page is decoded 300 pixels wide.
        assertEquals(300, ((BitmapDrawable) pages(viewer).get(0).getDrawable()).getBitmap().getWidth());
        float middle = viewer.pager.getHeight() / 2f;
        // A swipe from 90% to 10% of the width moves the pager to the second page.
        drag(viewer.pager, viewer.pager.getWidth() * 0.9f, middle, viewer.pager.getWidth() * 0.1f, middle);
        assertEquals(1, viewer.pager.getCurrentItem());
        assertEquals("2 of 2", count(viewer));

        // A drag that does not move is a tap, which turns on full screen and shows the close
        // button. Close turns both off.
        drag(pages(viewer).get(0), 100, 100, 100, 100);
        assertTrue((viewer.getWindow().getAttributes().flags & FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, viewer.btnClose.getVisibility());
        viewer.btnClose.performClick();
        assertEquals(0, viewer.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
        assertEquals(View.GONE, viewer.btnClose.getVisibility());
    }

    @Test
    public void editPrescriptionDateAndPagesShowsInTheViewerAndOnHome() throws Exception {
        MainActivity main = home();
        PrescriptionActivity viewer = openSet(main, "Rakesh");
        viewer.fabEdit.performClick();
        EditDocumentActivity edit = next(viewer, EditDocumentActivity.class);
        pickDate(edit.etDate, daysAgo(5));
        edit.btnPages.performClick();
        AddDocumentThreeActivity three = next(edit, AddDocumentThreeActivity.class);
        idle(10);
        // The pages screen opens with the set's two existing pages, and a third is added.
        assertEquals(2, three.mAdapter.getDocuments().size());
        addPage(three);
        three.btnSave.performClick();
        waitFor(three::isFinishing);
        assertEquals(three.getString(R.string.prescription_updated), ShadowToast.getTextOfLatestToast());
        returnTo(edit, three);
        // Results go back in order, pages to edit and then edit to viewer, and the viewer then
        // finishes.
        returnTo(viewer, edit);
        assertTrue(viewer.isFinishing());
        runStartedServices();
        assertEquals(date(daysAgo(5)), shown(main.findViewById(R.id.listViewDoctor), "Rakesh", R.id.textViewLastVisit));
        // After the sync, the set reopened in the viewer shows three pages.
        assertEquals("1 of 3", count(openSet(main, "Rakesh")));
    }

    @Test
    public void editReportDetailsAloneOrWithItsPages() throws Exception {
        MainActivity main = home();
        PrescriptionActivity viewer = openReport(main, "Complete Blood Count");
        viewer.fabEdit.performClick();
        EditDocumentActivity edit = next(viewer, EditDocumentActivity.class);
        edit.etDescription.setText("Full Blood Count");
        // Saving the details alone keeps the viewer open, and it updates both the viewer's title
        // and Home's report list.
        edit.btnSave.performClick();
        waitFor(edit::isFinishing);
        returnTo(viewer, edit);
        assertFalse(viewer.isFinishing());
        assertEquals("Full Blood Count", viewer.tvName.getText().toString());
        ListView reports = main.findViewById(R.id.listViewReport);
        waitFor(() -> row(reports, R.id.textViewDescription, "Full Blood Count") >= 0);

        viewer.fabEdit.performClick();
        edit = next(viewer, EditDocumentActivity.class);
        edit.btnPages.performClick();
        AddDocumentThreeActivity three = next(edit, AddDocumentThreeActivity.class);
        idle(10);
        // The remove icon drops the active page, which leaves one of the two.
        three.icRemove.performClick();
        three.btnSave.performClick();
        waitFor(three::isFinishing);
        assertEquals(three.getString(R.string.report_updated), ShadowToast.getTextOfLatestToast());
        returnTo(edit, three);
        returnTo(viewer, edit);
        assertTrue(viewer.isFinishing());
        assertEquals("1 of 1", count(openReport(main, "Full Blood Count")));
    }

    @Test
    public void pagesNotYetDownloadedOpenForEditingFromTheirUrls() throws Exception {
        MainActivity main = home();
        PrescriptionActivity viewer = openReport(main, "Complete Blood Count");
        viewer.fabEdit.performClick();
        EditDocumentActivity edit = next(viewer, EditDocumentActivity.class);
        DBAdapter db = new DBAdapter(app());
        // Each downloaded page file of report 71 is deleted, so the pages screen must load the
        // pages from their URLs.
        for (com.dalreren.privotia.models.ReportPage page : db.getReport("71").getPages())
            assertTrue(new java.io.File(db.getFileToDownloadPath(page.getDocumentUrl())).delete());
        edit.btnPages.performClick();
        AddDocumentThreeActivity three = next(edit, AddDocumentThreeActivity.class);
        idle(10);
        // The strip still has three children: the report's two pages and the add tile.
        assertEquals(3, three.lvImages.getChildCount());
    }

    @Test
    public void deleteRemovesTheDocumentAndHomeNoLongerListsIt() throws Exception {
        MainActivity main = home();
        PrescriptionActivity viewer = openSet(main, "Rakesh");
        viewer.fabEdit.performClick();
        EditDocumentActivity edit = next(viewer, EditDocumentActivity.class);
        edit.btnDelete.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(edit::isFinishing);
        assertEquals(edit.getString(R.string.ui_document_deleted), ShadowToast.getTextOfLatestToast());
        // The set is removed from the local database for doctor 32, profile 11.
        assertEquals(0, new DBAdapter(app()).getPrescriptions("32", "virtual", "11").size());
        ListView doctors = main.findViewById(R.id.listViewDoctor);
        // Home drops the doctor row, which leaves one doctor.
        waitFor(() -> row(doctors, R.id.textViewName, "Rakesh") == -1);
        assertEquals(1, doctors.getAdapter().getCount());

        viewer = openReport(main, "Complete Blood Count");
        viewer.fabEdit.performClick();
        edit = next(viewer, EditDocumentActivity.class);
        edit.btnDelete.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(edit::isFinishing);
        // After a report is deleted, results go back through the viewer to Home, whose report list
        // then empties.
        returnTo(viewer, edit);
        returnTo(main, viewer);
        ListView reports = main.findViewById(R.id.listViewReport);
        waitFor(() -> reports.getAdapter().getCount() == 0);
        assertNull(new DBAdapter(app()).getReport("71"));
    }

    SharePrescriptionActivity shareScreen() throws Exception {
        PrescriptionActivity viewer = openSet(home(), "Sunita");
        viewer.fabShare.performClick();
        return next(viewer, SharePrescriptionActivity.class);
    }

    @Test
    public void shareSendsTheDocumentTextsTheLinkAndSyncsTheHistory() throws Exception {
        SharePrescriptionActivity share = shareScreen();
        share.etEmail.setText("dr.iyer@example.com");
        // The phone icon starts a contact pick. A cursor is set for the picked contact URI, so the
        // app's query gets one number.
        share.ivPhoneIcon.performClick();
        Intent pick = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri contact = Uri.withAppendedPath(Phone.CONTENT_URI, "7");
        RoboCursor number = new RoboCursor();
        number.setColumnNames(Collections.singletonList(Phone.NUMBER));
        number.setResults(new Object[][]{{"+91 98200 12345"}});
        shadowOf(share.getContentResolver()).setCursor(contact, number);
        shadowOf(share).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        // The number is cut down to its ten local digits: "+91 98200 12345" becomes "9820012345".
        assertEquals("9820012345", share.etPhone.getText());
        // Spinner item 1 picks a registered doctor, which the history later records as to_doctor
        // 31.
        share.sprRegisterDoctor.setSelection(1);
        idle(0);
        share.cbCheckBox.setChecked(true);
        share.btnConfirmShare.performClick();
        // The share succeeds first, then the app asks for the SMS permission. The grant is
        // delivered by hand, and the text is sent after it.
        waitFor(() -> shadowOf(share).getLastRequestedPermission() != null);
        assertEquals(share.getString(R.string.prescription_shared), ShadowToast.getTextOfLatestToast());
        shadowOfApp().grantPermissions(Manifest.permission.SEND_SMS);
        share.onRequestPermissionsResult(shadowOf(share).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("9820012345", sms.getDestinationAddress());
        // The SMS text carries the sender's first name and a share link on the local address.
        assertTrue(sms.getText(), sms.getText().matches("Arjun has shared prescriptions with you: http://127\\.0\\.0\\.1:\\d+/s/\\d+"));
        assertTrue(share.isFinishing());
        // This runs the history sync, so the local share history for profile 11 holds the share.
        runStartedServices();
        try (Cursor history = new DBAdapter(app()).getShareHistory("11")) {
            assertTrue(history.moveToFirst());
            assertEquals("dr.iyer@example.com", history.getString(history.getColumnIndex("to_email")));
            assertEquals("31", history.getString(history.getColumnIndex("to_doctor")));
        }
    }

    @Test
    public void shareChecksRecipientsAndTerms() throws Exception {
        SharePrescriptionActivity share = shareScreen();
        share.cbCheckBox.setChecked(true);
        // With no email and no phone, the at-least-one toast shows.
        share.btnConfirmShare.performClick();
        assertEquals(share.getString(R.string.at_least_one), ShadowToast.getTextOfLatestToast());
        share.etEmail.setText("dr.iyer@");
        share.etPhone.setText("98200");
        // A partial email and a five-digit number each get an error on their field.
        share.btnConfirmShare.performClick();
        assertEquals(share.getString(R.string.invalid_email_address), share.etEmail.getEditText().getError());
        assertEquals(share.getString(R.string.invalid_number), share.etPhone.getEditText().getError());
        share.etEmail.setText("dr.iyer@example.com");
        share.etPhone.setText("");
        share.cbCheckBox.setChecked(false);
        // A valid email with the terms unchecked gets the must-agree toast.
        share.btnConfirmShare.performClick();
        assertEquals(share.getString(R.string.must_agree), ShadowToast.getTextOfLatestToast());
        assertNull(share.mProgressDialog); // no share request went out
    }

    @Test
    public void shareHistoryListsRefreshesAndOpensTheSharedDocument() throws Exception {
        MainActivity main = home();
        // Share history opens from Home, and its list loads the one seeded entry.
        main.findViewById(R.id.textViewShareHistory).performClick();
        idle(0);
        ListView history = main.findViewById(R.id.listViewHistory);
        waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() == 1);
        assertEquals("family.doctor@example.com", shown(history, "Prescription", R.id.textViewEmail));

        // A report page shared elsewhere (the web app) since.
        JsonObject share = new JsonObject(), entity = new JsonObject();
        JsonArray ids = new JsonArray(), entities = new JsonArray();
        ids.add("101");
        entity.addProperty("model", "labreports");
        entity.add("modelids", ids);
        entities.add(entity);
        share.addProperty("source", "P");
        share.addProperty("to_email", "lab@example.com");
        share.add("sharingentity", entities);
        boolean[] shared = new boolean[1];
        // The share is posted straight through the API, so only a refresh brings it into the list.
        ApiClient.share(share, new Callback<SharePrescription>() {
            public void onResponse(Response<SharePrescription> response, Retrofit retrofit) { shared[0] = response.isSuccess(); }
            public void onFailure(Throwable t) { }
        });
        waitFor(() -> shared[0]);
        SwipeRefreshLayout pull = main.findViewById(R.id.swipe_refresh_layout);
        // A pull from near the top down to half the height starts the refresh.
        drag(pull, pull.getWidth() / 2f, 10, pull.getWidth() / 2f, pull.getHeight() / 2f);
        assertTrue(pull.isRefreshing());
        // The spinner's animation runs on drawn frames, which this host does not draw: it ends as they would end it.
        Field animation = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        animation.setAccessible(true);
        ((Animation.AnimationListener) animation.get(pull)).onAnimationEnd(null);
        // This runs the sync that the refresh queued. The list then has two entries and the
        // spinner stops.
        runStartedServices();
        waitFor(() -> history.getAdapter().getCount() == 2);
        assertFalse(pull.isRefreshing());
        assertEquals("lab@example.com", shown(history, "Report", R.id.textViewEmail));

        click(history, row(history, R.id.textViewName, "Prescription"));
        PrescriptionActivity viewer = next(main, PrescriptionActivity.class);
        idle(100);
        // The viewer opens on the shared set 81, and sharing is hidden for a document opened from
        // history.
        assertEquals("81", viewer.mPrescriptions.get(viewer.pager.getCurrentItem()).getId());
        assertEquals("1 of 1", count(viewer));
        assertEquals(View.GONE, viewer.fabShare.getVisibility());
    }
}
