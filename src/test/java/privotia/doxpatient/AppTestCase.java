package privotia.doxpatient;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.dalreren.privotia.database.DBAdapter;
import com.dalreren.privotia.preferences.AppPreferences;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dalreren.privotia.utils.EventLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server once on a free loopback port, points ApiClient at it and resets its
 * state to the seed before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    static final String MOBILE = "9999900001", PASSWORD = "secret123";
    static final String TOKEN = "5f1c0e7a9b2d4c6e8f0a1b3c5d7e9f1a2b4c6d8e";
    static StandInServer server;
    static boolean offline;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new StandInServer(0, "stubs/server/seed.json");
            server.start();
            System.setProperty("privotia.baseUrl", server.baseUrl());
        } else if (offline) {
            online();
        } else {
            server.reset();
        }
    }

    /** The network is gone: every call fails until online(). */
    static void offline() {
        server.stop();
        offline = true;
    }

    /** The network is back, on the same address; the server starts again from the seed. */
    static void online() throws Exception {
        server.start();
        offline = false;
    }

    /** The app's statics outlive the test's app: drop them, so the next test's app starts clean. */
    @After
    public void dropStatics() throws Exception {
        for (Object[] f : new Object[][]{{AppPreferences.class, "preferences"}, {EventLogger.class, "mLogger"}, {DBAdapter.class, "db"}}) {
            java.lang.reflect.Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        FirebaseInstanceId.getInstance().setToken(null);
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    PrivotiaApp app() {
        return (PrivotiaApp) RuntimeEnvironment.getApplication();
    }

    /** The state after logging in: token stored and profiles fetched, as LoginActivity leaves it. */
    void loggedIn() throws Exception {
        AppPreferences.setAccessToken(TOKEN);
        final com.dalreren.privotia.net.GetRelationsTask task = new com.dalreren.privotia.net.GetRelationsTask(app(), null);
        task.execute();
        waitFor(() -> app().getProfileRelations() != null && !app().getProfileRelations().isEmpty());
    }

    /** Runs the main looper until the condition holds (background threads do the network work). */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    org.robolectric.shadows.ShadowApplication shadowOfApp() {
        return shadowOf(app());
    }

    /** The last broadcast sent with this action, or null. */
    Intent broadcastIntent(String action) {
        Intent found = null;
        // Background tasks broadcast too: read a copy, not the live list.
        for (Intent i : shadowOf(app()).getBroadcastIntents().toArray(new Intent[0]))
            if (action.equals(i.getAction())) found = i;
        return found;
    }

    boolean broadcastSent(String action) {
        return broadcastIntent(action) != null;
    }
}
