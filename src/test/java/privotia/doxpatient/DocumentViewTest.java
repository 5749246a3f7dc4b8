package privotia.doxpatient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dalreren.privotia.view.TouchImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentViewTest extends AppTestCase {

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

    /** The position of the list row whose text view shows the text. */
    static int row(ListView list, int textViewId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((TextView) list.getAdapter().getView(i, null, list).findViewById(textViewId)).getText().toString().contains(text)) return i;
        throw new AssertionError("no row " + text);
    }

    static void click(ListView list, int position) {
        shadowOf(list).performItemClick(position);
    }

    /** Builds the activity the last one started, with that intent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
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

    /** Dark pixels where the SVG overlay writes "Rx" (at 20,70 in page units, drawn 1.5 times larger) on the white page. */
    static int overlayInk(TouchImageView page) {
        Bitmap b = ((BitmapDrawable) page.getDrawable()).getBitmap();
        int ink = 0;
        for (int x = 30; x < 70; x++)
            for (int y = 78; y < 108; y++)
                if (Color.red(b.getPixel(x, y)) < 100 && Color.green(b.getPixel(x, y)) < 100) ink++;
        return ink;
    }

    @Test
    public void viewerShowsTheDownloadedPagesWithTheirOverlay() throws Exception {
        MainActivity main = home();
        ListView doctors = main.findViewById(R.id.listViewDoctor);
        click(doctors, row(doctors, R.id.textViewName, "Sunita"));
        AppointmentFollowupActivity doctor = next(main, AppointmentFollowupActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        click(doctor.findViewById(R.id.listViewPrescriptions), 0);
        PrescriptionActivity viewer = next(doctor, PrescriptionActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("1 of 1", ((TextView) viewer.findViewById(R.id.textViewCount)).getText().toString());
        assertTrue(overlayInk(pages(viewer).get(0)) > 20);

        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(1).select();
        ListView reports = main.findViewById(R.id.listViewReport);
        click(reports, row(reports, R.id.textViewDescription, "Complete Blood Count"));
        viewer = next(main, PrescriptionActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView count = viewer.findViewById(R.id.textViewCount);
        assertEquals("1 of 2", count.getText().toString());
        assertEquals(300, ((BitmapDrawable) pages(viewer).get(0).getDrawable()).getBitmap().getWidth());
        touch(viewer.pager, viewer.pager.getWidth() * 0.9f, viewer.pager.getWidth() * 0.1f);
        assertEquals(1, viewer.pager.getCurrentItem());
        assertEquals("2 of 2", count.getText().toString());

        touch(pages(viewer).get(0), 100, 100);
        assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, viewer.btnClose.getVisibility());
        viewer.btnClose.performClick();
        assertEquals(0, viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(View.GONE, viewer.btnClose.getVisibility());
    }
}
