/*
 * Static helpers shared by the Robolectric tests; the class cannot be instantiated. resetManagers
 * clears singleton "instance" fields and static flags through reflection and belongs at the start
 * of setUp, before any activity or manager exists. waitFor is the polling loop the tests use after
 * triggering background work: it alternates short sleeps with idling the main looper, so results
 * posted to the main thread get handled. The rest fake input (stored credentials, a GPS fix, a
 * tap) or read displayed text.
 */
package com.fenbevio;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevio.dashoechste.R;
import com.fenbevio.main.CoverPicture;
import com.fenbevio.statistics.ActivityStatistics;
import com.fenbevio.statistics.StatisticsDbHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The helpers the tests share: fresh singletons, waiting for the background work, sign-in, GPS fixes, taps, texts. */
public class TestHelper {

    private TestHelper() {
    }

    /** Each test has a new application: the singletons must not keep the previous one's. */
    public static void resetManagers() {
        // Each listed class keeps its singleton in a static field named "instance"; nulling it
        // drops the object bound to the previous test's application. The HttpManager and
        // CacheManager classes of both packages are cleared.
        for (Class<?> manager : new Class<?>[]{com.fenbevio.manager.HttpManager.class, com.fenbevio.manager.CacheManager.class,
                com.fenbevio.manager.SponsorManager.class, com.fenbevio.manager.UnitsManager.class, com.fenbevio.manager.TypeManager.class,
                com.fenbevio.beaconmanager.BeaconManager.class, StatisticsDbHelper.class,
                com.branofen.manager.HttpManager.class, com.branofen.manager.CacheManager.class})
            ReflectionHelpers.setStaticField(manager, "instance", null);
        // Static flags are reset as well, so a task marked as running, or beacons marked as
        // initialized, in an earlier test do not affect this one.
        ReflectionHelpers.setStaticField(ActivityStatistics.class, "sendStatisticsTaskIsExecuting", false);
        ReflectionHelpers.setStaticField(CoverPicture.class, "beaconsInitialized", false);
    }

    /** Idles the main looper while the background work runs, until the condition holds (60 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so a condition that already holds returns at
        // once; otherwise at most 2400 rounds of 25 ms are spent.
        for (int i = 0; i < 2400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Idling after each sleep runs whatever background threads posted to the main thread
            // meanwhile; without it those callbacks would not run while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition that never held fails the test instead
        // of returning silently.
        assertTrue(condition.getAsBoolean());
    }

    /** The text of the latest toast, null if none was shown. */
    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        // Expects a toast with a custom view that contains R.id.textView.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.textView)).getText().toString();
    }

    /** Stored credentials: HttpManager signs in with them when a request gets a 401. */
    public static void signIn(String username, String password) {
        // commit writes synchronously, so the credentials are in place before the next request
        // starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("emailUsername", username).putString("password", password).commit();
    }

    /** A GPS fix at the position, as the device's last known location. */
    public static void moveTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix looks
        // current to code that checks its age.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** A tap (down and up) on the view at the point. */
    public static void tap(View view, float x, float y) {
        // Down and up share one timestamp, so the gesture has zero duration.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The text of the TextView with the id. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
