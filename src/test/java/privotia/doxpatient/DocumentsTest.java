package privotia.doxpatient;

import android.app.Activity;
import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.FileProvider;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalreren.privotia.adapters.ReportsAdapter;
import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.view.DoxScannerView;
import com.dalreren.privotia.view.TouchImageView;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import me.dm7.barcodescanner.core.BarcodeScannerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentsTest extends AppTestCase {

    /** Logged in, Home shown and the sync it starts run: the state a user opens the app in. */
    MainActivity home() throws Exception {
        loggedIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runStartedServices();
        return main;
    }

    /** Runs each PrivotiaService start the app recorded, as Android would, until its syncs stop the service. */
    void runStartedServices() throws Exception {
        Intent i;
        while ((i = shadowOfApp().getNextStartedService()) != null) {
            PrivotiaService s = Robolectric.buildService(PrivotiaService.class, i).create().startCommand(0, 1).get();
            waitFor(() -> shadowOf(s).isStoppedBySelf());
        }
    }

    /** The position of the list row whose text view shows the text, or -1. */
    static int row(ListView list, int textViewId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(textViewId)).getText().toString().contains(text)) return i;
        return -1;
    }

    static void click(ListView list, int position) {
        shadowOf(list).performItemClick(position);
    }

    /** Builds the activity the app started next (all starts are kept in one queue), with that intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().windowFocusChanged(true).get();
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
            return found.size() == Math.min(2, viewer.mAdapter.getCount());
        });
        return found;
    }

    static void touch(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int step = 1; step <= 10; step++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 10, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }


    /** The camera's part: CameraActivity (just started by the screen) asks for a photo; the camera app writes one to the given URI. */
    static void takePhoto(Activity screen) throws Exception {
        // FileProvider keeps the first test's data folder in a static cache; each test here has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, open).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        Bitmap photo = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.LTGRAY);
        try (OutputStream out = camera.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(screen).receiveResult(open, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    /** A tap on the page strip's add tile, then the photo. */
    static void addPage(AddDocumentThreeActivity three) throws Exception {
        three.lvImages.performItemClick(null, three.mAdapter.getCount() - 1, 0);
        takePhoto(three);
    }

    static void pickDate(EditText field, Calendar date) {
        field.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }

    /** Home's add button, then the document type card at that place (0 smart, 1 prescription, 2 report). */
    static Activity addDocument(MainActivity main, int type) {
        main.findViewById(R.id.fabAddDocument).performClick();
        AddDocumentOneActivity one = next(main, AddDocumentOneActivity.class);
        ((ViewGroup) one.findViewById(R.id.linearLayoutDocumentType)).getChildAt(type).performClick();
        Class<? extends Activity> screen = type == 0 ? AddSmartPrescriptionActivity.class : AddDocumentTwoActivity.class;
        return next(one, screen);
    }

    @Test
    public void addPrescriptionUploadsItsPagesAndHomeShowsTheDoctor() throws Exception {
        MainActivity main = home();
        AddDocumentTwoActivity two = (AddDocumentTwoActivity) addDocument(main, 1);
        pickDate(two.etDate, daysAgo(3));
        two.acDoctorName.requestFocus();
        two.acDoctorName.setText("Rak");
        waitFor(() -> two.acDoctorName.isPopupShowing());
        two.acDoctorName.getAdapter().getView(0, null, (ViewGroup) two.acDoctorName.getParent()).performClick();
        assertEquals("Rakesh Shah", two.acDoctorName.getText().toString());
        two.findViewById(R.id.buttonProceedCamera).performClick();
        AddDocumentThreeActivity three = next(two, AddDocumentThreeActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        takePhoto(three);
        addPage(three);
        three.btnSave.performClick();
        waitFor(three::isFinishing);
        assertEquals(three.getString(R.string.prescription_added), ShadowToast.getTextOfLatestToast());
        shadowOf(two).receiveResult(three.getIntent(), shadowOf(three).getResultCode(), null);
        assertTrue(two.isFinishing());
        runStartedServices();
        DBAdapter db = new DBAdapter(app());
        assertEquals(4, db.getPrescriptions("32", "virtual", "11").size());
        ListView doctors = main.findViewById(R.id.listViewDoctor);
        TextView lastVisit = doctors.getAdapter().getView(row(doctors, R.id.textViewName, "Rakesh"), null, doctors).findViewById(R.id.textViewLastVisit);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(daysAgo(3).getTime()), lastVisit.getText().toString());
    }

    @Test
    public void addReportCreatesItAndHomeListsItUnderReports() throws Exception {
        MainActivity main = home();
        AddDocumentTwoActivity two = (AddDocumentTwoActivity) addDocument(main, 2);
        pickDate(two.etDate, daysAgo(2));
        two.etDescription.setText("Thyroid Profile");
        two.findViewById(R.id.buttonProceedCamera).performClick();
        AddDocumentThreeActivity three = next(two, AddDocumentThreeActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        takePhoto(three);
        three.btnSave.performClick();
        waitFor(three::isFinishing);
        assertEquals(three.getString(R.string.report_added), ShadowToast.getTextOfLatestToast());
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        ListView reports = main.findViewById(R.id.listViewReport);
        waitFor(() -> reports.getAdapter().getCount() == 2);
        int added = row(reports, R.id.textViewDescription, "Thyroid Profile");
        TextView date = reports.getAdapter().getView(added, null, reports).findViewById(R.id.textViewLastVisit);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(daysAgo(2).getTime()), date.getText().toString());
        assertEquals(1, new DBAdapter(app()).getReport(((ReportsAdapter) reports.getAdapter()).getReportId(added)).getPages().size());
    }

    @Test
    public void addDocumentChecksFieldsDateAndPagesAndWarnsBeforeDroppingPages() throws Exception {
        MainActivity main = home();
        AddDocumentTwoActivity two = (AddDocumentTwoActivity) addDocument(main, 1);
        String required = two.getString(R.string.error_required);
        two.findViewById(R.id.buttonProceedCamera).performClick();
        assertEquals(required, two.etDate.getError());
        assertEquals(required, two.acDoctorName.getError());
        pickDate(two.etDate, daysAgo(-1));
        assertEquals(two.getString(R.string.invalid_date), two.etDate.getError());
        assertEquals(two.getString(R.string.invalid_date), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(two).peekNextStartedActivityForResult());

        AddDocumentTwoActivity report = (AddDocumentTwoActivity) addDocument(main, 2);
        report.findViewById(R.id.buttonProceedCamera).performClick();
        assertEquals(required, report.etDescription.getEditText().getError());
        pickDate(report.etDate, daysAgo(0));
        report.etDescription.setText("X-ray");
        report.findViewById(R.id.buttonProceedCamera).performClick();
        AddDocumentThreeActivity three = next(report, AddDocumentThreeActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        takePhoto(three);
        while (three.mAdapter.getDocuments().size() < 30) addPage(three);
        assertEquals(30, three.mAdapter.getCount());
        three.lvImages.performItemClick(null, 29, 0);
        assertNull(shadowOf(three).peekNextStartedActivityForResult());
        assertEquals(29, three.mAdapter.getActiveIndex());

        three.onBackPressed();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(three.getString(R.string.add_doc_exit_warning), shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(three.isFinishing());
        three.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(three.isFinishing());
    }

    /** The camera's part for the scanner: one preview frame, in luma bytes, holding a QR code with this text. */
    static void showQrCode(AddSmartPrescriptionActivity smart, String text) throws Exception {
        DoxScannerView scanner = (DoxScannerView) ((ViewGroup) smart.findViewById(R.id.linearLayoutCameraPreview)).getChildAt(0);
        Field opened = BarcodeScannerView.class.getDeclaredField("mCamera");
        opened.setAccessible(true);
        waitFor(() -> opened.get(scanner) != null);
        Camera camera = (Camera) opened.get(scanner);
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(240, 240);
        camera.setParameters(parameters);
        BitMatrix qr = new QRCodeWriter().encode(text, com.google.zxing.BarcodeFormat.QR_CODE, 240, 240);
        byte[] luma = new byte[240 * 240];
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 240; x++) luma[y * 240 + x] = (byte) (qr.get(x, y) ? 0 : 255);
        scanner.onPreviewFrame(luma, camera);
        shadowOf(Looper.getMainLooper()).idle();
    }

    AddSmartPrescriptionActivity smartScreen() throws Exception {
        MainActivity main = home();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOfApp().grantPermissions(Manifest.permission.CAMERA);
        return (AddSmartPrescriptionActivity) addDocument(main, 0);
    }

    static String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void smartPrescriptionQrCodeIsSentAndAnotherCanBeScanned() throws Exception {
        AddSmartPrescriptionActivity smart = smartScreen();
        showQrCode(smart, "https://privotia.example/rx/SP7001");
        waitFor(() -> smart.rlSentMessage.getVisibility() == View.VISIBLE);
        smart.btnScanAnother.performClick();
        assertEquals(View.GONE, smart.rlSentMessage.getVisibility());
        showQrCode(smart, "https://privotia.example/rx/SP7001");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("This prescription has already been added.", latestAlert());
    }

    @Test
    public void smartPrescriptionRejectsCodesNotTheApps() throws Exception {
        AddSmartPrescriptionActivity smart = smartScreen();
        showQrCode(smart, "https://example.com/ticket/42");
        assertEquals(smart.getString(R.string.invalid_qrcode), latestAlert());
        assertEquals(View.GONE, smart.rlSentMessage.getVisibility());
    }

    /** Dark pixels where the SVG overlay writes "Rx" (at 20,70 in page units, drawn 1.5 times larger) on the white page. */
    static int overlayInk(TouchImageView page) {
        Bitmap b = ((BitmapDrawable) page.getDrawable()).getBitmap();
        int ink = 0;
        for (int x = 30; x < 70; x++)
            for (int y = 78; y < 108; y++)
                if (Color.red(b.getPixel(x, y)) < 100 && Color.green(b.getPixel(x, y)) < 100) ink++;
        return ink;
    }

    PrescriptionActivity openSet(MainActivity main, String doctorName) throws Exception {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(0).select();
        ListView doctors = main.findViewById(R.id.listViewDoctor);
        click(doctors, row(doctors, R.id.textViewName, doctorName));
        AppointmentFollowupActivity doctor = next(main, AppointmentFollowupActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        click(doctor.findViewById(R.id.listViewPrescriptions), 0);
        PrescriptionActivity viewer = next(doctor, PrescriptionActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return viewer;
    }

    PrescriptionActivity openReport(MainActivity main, String description) throws Exception {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        ListView reports = main.findViewById(R.id.listViewReport);
        click(reports, row(reports, R.id.textViewDescription, description));
        PrescriptionActivity viewer = next(main, PrescriptionActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return viewer;
    }

    static String count(PrescriptionActivity viewer) {
        return viewer.tvCount.getText().toString();
    }

    @Test
    public void viewerShowsTheDownloadedPagesWithTheirOverlay() throws Exception {
        MainActivity main = home();
        PrescriptionActivity viewer = openSet(main, "Sunita");
        assertEquals("1 of 1", count(viewer));
        assertTrue(overlayInk(pages(viewer).get(0)) > 20);

        viewer = openReport(main, "Complete Blood Count");
        assertEquals("1 of 2", count(viewer));
        assertEquals(300, ((BitmapDrawable) pages(viewer).get(0).getDrawable()).getBitmap().getWidth());
        touch(viewer.pager, viewer.pager.getWidth() * 0.9f, viewer.pager.getWidth() * 0.1f);
        assertEquals(1, viewer.pager.getCurrentItem());
        assertEquals("2 of 2", count(viewer));

        touch(pages(viewer).get(0), 100, 100);
        assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, viewer.btnClose.getVisibility());
        viewer.btnClose.performClick();
        assertEquals(0, viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(View.GONE, viewer.btnClose.getVisibility());
    }

    static String shown(ListView list, String text, int textViewId) {
        return ((TextView) list.getAdapter().getView(row(list, R.id.textViewName, text), null, list).findViewById(textViewId)).getText().toString();
    }

    static String date(Calendar c) {
        return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(2, three.mAdapter.getDocuments().size());
        addPage(three);
        three.btnSave.performClick();
        waitFor(three::isFinishing);
        assertEquals(three.getString(R.string.prescription_updated), ShadowToast.getTextOfLatestToast());
        shadowOf(edit).receiveResult(three.getIntent(), shadowOf(three).getResultCode(), null);
        shadowOf(viewer).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        assertTrue(viewer.isFinishing());
        runStartedServices();
        ListView doctors = main.findViewById(R.id.listViewDoctor);
        assertEquals(date(daysAgo(5)), shown(doctors, "Rakesh", R.id.textViewLastVisit));
        assertEquals("1 of 3", count(openSet(main, "Rakesh")));
    }

    @Test
    public void editReportDetailsAloneOrWithItsPages() throws Exception {
        MainActivity main = home();
        PrescriptionActivity viewer = openReport(main, "Complete Blood Count");
        viewer.fabEdit.performClick();
        EditDocumentActivity edit = next(viewer, EditDocumentActivity.class);
        edit.etDescription.setText("Full Blood Count");
        edit.btnSave.performClick();
        waitFor(edit::isFinishing);
        shadowOf(viewer).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertFalse(viewer.isFinishing());
        assertEquals("Full Blood Count", viewer.tvName.getText().toString());
        ListView reports = main.findViewById(R.id.listViewReport);
        waitFor(() -> row(reports, R.id.textViewDescription, "Full Blood Count") >= 0);

        viewer.fabEdit.performClick();
        edit = next(viewer, EditDocumentActivity.class);
        edit.btnPages.performClick();
        AddDocumentThreeActivity three = next(edit, AddDocumentThreeActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        three.icRemove.performClick();
        three.btnSave.performClick();
        waitFor(three::isFinishing);
        assertEquals(three.getString(R.string.report_updated), ShadowToast.getTextOfLatestToast());
        shadowOf(edit).receiveResult(three.getIntent(), shadowOf(three).getResultCode(), null);
        shadowOf(viewer).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        assertTrue(viewer.isFinishing());
        assertEquals("1 of 1", count(openReport(main, "Full Blood Count")));
    }

    @Test
    public void deleteRemovesTheDocumentAndHomeNoLongerListsIt() throws Exception {
        MainActivity main = home();
        PrescriptionActivity viewer = openSet(main, "Rakesh");
        viewer.fabEdit.performClick();
        EditDocumentActivity edit = next(viewer, EditDocumentActivity.class);
        edit.btnDelete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(edit::isFinishing);
        assertEquals(edit.getString(R.string.ui_document_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new DBAdapter(app()).getPrescriptions("32", "virtual", "11").size());
        ListView doctors = main.findViewById(R.id.listViewDoctor);
        waitFor(() -> doctors.getAdapter().getCount() == 1);
        assertEquals("Dr. Sunita Kulkarni", shown(doctors, "Sunita", R.id.textViewName));

        viewer = openReport(main, "Complete Blood Count");
        viewer.fabEdit.performClick();
        edit = next(viewer, EditDocumentActivity.class);
        edit.btnDelete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(edit::isFinishing);
        shadowOf(viewer).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), null);
        shadowOf(main).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), null);
        ListView reports = main.findViewById(R.id.listViewReport);
        waitFor(() -> reports.getAdapter().getCount() == 0);
        assertNull(new DBAdapter(app()).getReport("71"));
    }
}
