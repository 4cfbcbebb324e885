/*
 * Robolectric tests drive the SkiDaysDetail screen against a StubServer started for each test.
 * Each test opens the screen with intent extras naming either a server track or a local recording
 * folder. It waits until loading ends or a message shows, then presses delete or send and checks
 * the result intent, the server's track list and the recording folder on external storage. setUp
 * resets the managers, starts the server and mounts storage before signing in, so every test
 * starts with a session. tearDown stops the server so the next test can start its own. The
 * recording helpers are shared with SkiDaysTest.
 */
package com.branofen.skidays;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

import fenbevio.branofen.R;
import stubs.server.StubServer;

import static com.branofen.skidays.SkiDaysTest.recordingJson;
import static com.branofen.skidays.SkiDaysTest.saveRecording;
import static com.fenbevio.TestHelper.resetManagers;
import static com.fenbevio.TestHelper.signIn;
import static com.fenbevio.TestHelper.text;
import static com.fenbevio.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SkiDaysDetailTest {

    /**
     * Started fresh in setUp; tests read its stored tracks and close its sessions through it.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        resetManagers();
        server = StubServer.start();
        // Recording folders live under external storage, so it must report mounted before any test
        // writes or reads them.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn("anna", "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The intent's class is forced to SkiDaysDetail, so callers pass only extras. The activity is
     * taken through its full setup lifecycle before the wait starts.
     */
    private static SkiDaysDetail open(Intent intent) throws Exception {
        SkiDaysDetail detail = Robolectric.buildActivity(SkiDaysDetail.class, intent.setClass(RuntimeEnvironment.getApplication(), SkiDaysDetail.class)).setup().get();
        // Either a hidden loading frame or a visible message ends the wait, so a loaded day and an
        // error screen both return and can be asserted.
        waitFor(() -> detail.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE
                || detail.findViewById(R.id.textViewMessage).getVisibility() == View.VISIBLE);
        return detail;
    }

    /** The day is gone or sent: the screen ends with the result that makes SkiDays reload. */
    private static void assertRefresh(SkiDaysDetail detail, boolean sent) throws Exception {
        // The result is set only after the server answers, so the check waits until the screen is
        // finishing.
        waitFor(detail::isFinishing);
        Intent result = shadowOf(detail).getResultIntent();
        assertTrue(result.getBooleanExtra("refresh", false));
        // The default is the opposite of the expected value, so a missing extra always fails: with
        // sent true and no extra, getBooleanExtra returns false and the assertion fails.
        assertEquals(sent, result.getBooleanExtra("sent", !sent));
    }

    @Test
    public void showsAndDeletesASentDayAndShowsAFriendsDay() throws Exception {
        // id -1 with trackId 6 opens one of the user's own sent days, so the send row is expected
        // to be hidden.
        SkiDaysDetail detail = open(new Intent().putExtra("trackId", 6).putExtra("id", -1).putExtra("type", "winter"));
        assertTrue(text(detail, R.id.textViewStartdateResortName).endsWith("Alpbach"));
        assertEquals("Duration 4:30:00", text(detail, R.id.textViewDuration));
        assertTrue(text(detail, R.id.textViewDistanceDownAltitudeDown).endsWith("km, 2700 m"));
        assertEquals("max 64 km/h, avg 5 km/h", text(detail, R.id.textViewSpeedMaxAvg));
        assertEquals(View.GONE, detail.findViewById(R.id.linearLayoutSend).getVisibility());

        detail.findViewById(R.id.imageButtonDelete).performClick();
        assertRefresh(detail, false);
        // A count of 7 afterwards shows the delete reached the server, not just the screen.
        assertEquals(7, server.array("tracks").length());

        // bruno's day: anna sees it, but it is not hers to delete
        SkiDaysDetail friends = open(new Intent().putExtra("trackId", 7).putExtra("id", 2));
        assertTrue(text(friends, R.id.textViewStartdateResortName).endsWith("Ischgl"));
        assertEquals(View.GONE, friends.findViewById(R.id.linearLayoutDelete).getVisibility());

        // Reopening the track deleted above must end on the generic error message rather than a
        // loaded day.
        SkiDaysDetail deleted = open(new Intent().putExtra("trackId", 6).putExtra("id", -1));
        assertEquals("An unknown error has occurred.", text(deleted, R.id.textViewMessage));
    }

    @Test
    public void sendsAnUnsentDay() throws Exception {
        // The fileName extra is the start time as a string, the same name saveRecording gives the
        // folder and file, which is how the screen finds an unsent recording.
        File folder = saveRecording(1736000000000L, recordingJson(1736000000000L));
        SkiDaysDetail detail = open(new Intent().putExtra("fileName", "1736000000000"));
        assertEquals("Highest point 1900 m", text(detail, R.id.textViewHighestPoint));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.linearLayoutSend).getVisibility());

        // refused while nobody is signed in: the recording stays
        server.closeSessions();
        signIn("anna", "wrong");
        detail.findViewById(R.id.imageButtonSend).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertFalse(detail.isFinishing());
        assertTrue(folder.isDirectory());

        signIn("anna", "secret1");
        detail.findViewById(R.id.imageButtonSend).performClick();
        assertRefresh(detail, true);
        assertFalse(folder.exists());
        // The newly sent track is expected at index 8. Its altitude_down of 200 comes from
        // recordingJson, and buddy_id 1 is the signed-in user.
        JSONObject sent = server.array("tracks").getJSONObject(8);
        assertEquals(1, sent.getInt("buddy_id"));
        assertEquals(200, sent.getInt("altitude_down"));
        assertEquals("Alpbach", sent.getString("resort_name"));
    }

    @Test
    public void anUnsentDayShowsItsUtcStartInTheLocalZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone away from UTC makes the local start differ from the stored UTC start, so a
        // missing conversion would show.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"));
        try {
            saveRecording(1736000000000L, recordingJson(1736000000000L));
            SkiDaysDetail detail = open(new Intent().putExtra("fileName", "1736000000000"));
            Date start = new Date(1736000000000L);
            // The expected text is built with the same DateFormat instances in the default zone,
            // so it holds in any locale. It ends in a space because recordingJson carries no
            // resort name to follow it.
            assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(start) + " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(start) + " ",
                    text(detail, R.id.textViewStartdateResortName));
        } finally {
            // Restored in finally so a failed assertion cannot leave the zone changed for later
            // tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aCorruptedRecordingCanBeDeleted() throws Exception {
        // The JSON is cut off after "track", so parsing fails and the screen must show the
        // corrupted message.
        File folder = saveRecording(1736000000000L, "{\"distance\": 1.2, \"track\": ");
        SkiDaysDetail detail = open(new Intent().putExtra("fileName", "1736000000000"));
        assertEquals("We are sorry, the recording is corrupted.", text(detail, R.id.textViewMessage));

        // Only this button exists on the damaged screen. It must remove the folder and return
        // refresh without sent.
        detail.findViewById(R.id.imageButtonDeleteLocalDamagedJsonFile).performClick();
        assertRefresh(detail, false);
        assertFalse(folder.exists());
    }
}
