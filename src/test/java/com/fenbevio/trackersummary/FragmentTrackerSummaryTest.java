/*
 * Robolectric tests of the tracker page, the third page (index 2) of the CoverPicture pager, each
 * run against a fresh StubServer. setUp clears the managers, starts the server and makes GPS read
 * as enabled and external storage as mounted; tearDown stops the server unless a test has already
 * stopped it. Each test reaches the page through trackerTab and then drives it by clicks, by Login
 * and the activity lifecycle, or by changing the server's data or the cache and calling refresh,
 * reading back texts and frame visibility.
 */
package com.fenbevio.trackersummary;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.Button;

import com.fenbevio.dashoechste.R;
import com.fenbevio.main.CoverPicture;
import com.fenbevio.main.CoverPictureTest;
import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.login.LoginTest;
import com.branofen.recording.Recording;
import com.branofen.skidays.SkiDays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Calendar;

import stubs.server.StubServer;

import static com.fenbevio.TestHelper.resetManagers;
import static com.fenbevio.TestHelper.signIn;
import static com.fenbevio.TestHelper.text;
import static com.fenbevio.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentTrackerSummaryTest {

    /**
     * Set anew in setUp; the refresh test stops it midway and sets it to null, which is why
     * tearDown checks for null.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        resetManagers();
        server = StubServer.start();
        // The shadow LocationManager takes the provider state through shadowOf; GPS is marked
        // enabled before any activity starts, so code that checks the provider finds it on.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    /** The start screen on its tracker tab, once the tab has loaded. */
    private static View trackerTab(CoverPicture activity) throws InterruptedException {
        // Switches the pager to index 2; waitFor then polls until that page exists and its loading
        // frame is GONE, so callers get a view whose data has loaded.
        activity.getViewPager().setCurrentItem(2);
        waitFor(() -> CoverPictureTest.page(activity, 2) != null
                && ((FragmentTrackerSummary) CoverPictureTest.page(activity, 2)).getView().findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE);
        return ((FragmentTrackerSummary) CoverPictureTest.page(activity, 2)).getView();
    }

    private static String currentSeason() {
        Calendar calendar = Calendar.getInstance();
        // Seasons start in October: Calendar.MONTH counts from 0 and is compared with the OCTOBER
        // constant, so March 2025 gives 2024 and "2024/25", November 2025 gives "2025/26"; %02d
        // keeps a leading zero, as 2008 gives "2008/09".
        int year = calendar.get(Calendar.YEAR) - (calendar.get(Calendar.MONTH) < Calendar.OCTOBER ? 1 : 0);
        return year + "/" + String.format("%02d", (year + 1) % 100);
    }

    @Test
    public void signedOutItSignsInThroughLoginAndShowsTheSeasonsOnTheReturn() throws Exception {
        ActivityController<CoverPicture> controller = CoverPictureTest.start();
        View tab = trackerTab(controller.get());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.frameLayoutSignedOut).getVisibility());

        tab.findViewById(R.id.frameLayoutSignIn).performClick();
        // Robolectric does not launch the started activity; the click's Intent is read back here
        // and its component names the screen.
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Login.class.getName(), intent.getComponent().getClassName());
        // The start screen is stopped while Login runs and restarted after it, the return on which
        // the tab must show the signed-in state; stop and restart keep the fragment's view, so tab
        // still points at the shown views.
        controller.pause().stop();
        Login login = LoginTest.signIn(intent, "anna", "secret1");
        // Waits until Login is finishing, so the sign-in is done before the start screen comes
        // back.
        waitFor(login::isFinishing);
        controller.restart().start().resume();

        waitFor(() -> tab.findViewById(R.id.frameLayoutSignedOut).getVisibility() == View.GONE
                && tab.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE);
        assertEquals("anna", text(tab, R.id.textViewUsername));
        // The first season is computed, so this assertion holds in any year; the second and third
        // are fixed texts.
        assertEquals(currentSeason(), text(tab, R.id.buttonSeason1));
        assertEquals("2024/25", text(tab, R.id.buttonSeason2));
        assertEquals("All time", text(tab, R.id.buttonSeason3));
        // Before any click the figures belong to a season other than All time: 0 ski days here, 6
        // once buttonSeason3 is clicked, and the click updates them without a wait.
        assertEquals("0", text(tab, R.id.textViewSkidays));
        ((Button) tab.findViewById(R.id.buttonSeason3)).performClick();
        assertEquals("6", text(tab, R.id.textViewSkidays));
        assertEquals("5", text(tab, R.id.textViewResorts));
        assertEquals("18550 m", text(tab, R.id.textViewAltitudeDown));
        assertEquals("73 km/h", text(tab, R.id.textViewSpeedMax));
        // Only the resort suffix is checked, so the date's format does not enter the assertion.
        assertTrue(text(tab, R.id.textViewLastDate).endsWith(", Alpbach"));
        assertEquals(View.GONE, tab.findViewById(R.id.frameLayoutMessage).getVisibility());
        assertEquals("The tracker app: all your ski days", text(tab, R.id.textViewItemBottomText));
    }

    @Test
    public void signedInRecordAndMySkiDaysOpenTheirScreens() throws Exception {
        signIn("anna", "secret1");
        CoverPicture activity = CoverPictureTest.start().get();
        View tab = trackerTab(activity);

        tab.findViewById(R.id.frameLayoutRecordSkiDay).performClick();
        // getNextStartedActivity consumes the recorded intents in order, so each click is checked
        // against its own intent.
        assertEquals(Recording.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tab.findViewById(R.id.frameLayoutMySkiDays).performClick();
        assertEquals(SkiDays.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutSkiDaysTheMessageLeadsToTheRecording() throws Exception {
        // The assertions below show carla has no ski days, so the page shows its message instead
        // of a last ski day.
        signIn("carla", "secret3");
        CoverPicture activity = CoverPictureTest.start().get();
        View tab = trackerTab(activity);

        assertEquals(View.GONE, tab.findViewById(R.id.linearLayoutLastSkiDay).getVisibility());
        assertEquals("No ski day yet: record your first one!", text(tab, R.id.textViewMessageText));
        tab.findViewById(R.id.frameLayoutLastSkiDay).performClick();
        assertEquals(Recording.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefreshShowsTheNewOverviewAndAnOverviewWithoutSeasonsAnError() throws Exception {
        signIn("carla", "secret3");
        CoverPicture activity = CoverPictureTest.start().get();
        View tab = trackerTab(activity);
        FragmentTrackerSummary summary = (FragmentTrackerSummary) CoverPictureTest.page(activity, 2);
        assertEquals(View.GONE, tab.findViewById(R.id.linearLayoutLastSkiDay).getVisibility());

        // her first ski day: the last ski day takes the message's place
        server.array("tracks").put(new JSONObject().put("id", 99).put("buddy_id", 3).put("startdate", "2025-01-10T09:00:00.000Z")
                .put("season", "2024/25").put("resort_id", 101).put("resort_name", "Alpbach").put("altitude_down", 1200)
                .put("distance_down", 8.5).put("speed_max", 55.0));
        // The track was just added to the server's "tracks" array, so this refresh must return it
        // as her last ski day.
        summary.refresh();
        waitFor(() -> tab.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, tab.findViewById(R.id.linearLayoutLastSkiDay).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.frameLayoutMessage).getVisibility());
        assertEquals("1200 m", text(tab, R.id.textViewLastAltitudeDown));

        // offline, with a kept overview that has no seasons
        server.stop();
        server = null;
        // The key is built like the request URL, base plus overview path from string resources, so
        // the refresh that cannot reach the stopped server finds this entry, with a username and
        // no seasons.
        CacheManager.getInstance(activity).saveData(activity.getString(R.string.url_base) + activity.getString(R.string.url_overview_v3), "{\"username\": \"carla\"}");
        summary.refresh();
        waitFor(() -> tab.findViewById(R.id.textViewMessage).getVisibility() == View.VISIBLE);
        assertEquals("An unknown error has occurred.", text(tab, R.id.textViewMessage));
    }
}
