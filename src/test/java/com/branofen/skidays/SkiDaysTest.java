/*
 * Robolectric tests cover the SkiDays list in its three forms: the season diary with a summary
 * row, the standalone list and a buddy's list with totals. They also cover unsent recordings,
 * offline uploads, photo tagging, reloading after the detail screen and the signed-out and offline
 * cases. The static helpers open, list, saveRecording and recordingJson are shared with
 * SkiDaysDetailTest. setUp resets the managers, starts a StubServer, mounts storage and sets
 * distances to kilometers, so texts such as "12.58 km" are stable. Each test signs in itself, so
 * one test can check the signed-out path.
 */
package com.branofen.skidays;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branofen.login.Login;
import com.branofen.recording.RecordingService;
import com.branofen.web.Web;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import fenbevio.branofen.R;
import stubs.server.StubServer;

import static com.fenbevio.TestHelper.resetManagers;
import static com.fenbevio.TestHelper.signIn;
import static com.fenbevio.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SkiDaysTest {

    /**
     * Started per test; tests stop it to simulate lost connection and read its tracks to check
     * uploads.
     */
    private StubServer server;
    private Application application;

    @Before
    public void setUp() throws Exception {
        resetManagers();
        server = StubServer.start();
        application = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // commit writes synchronously, so the unit is stored before any activity reads it.
        application.getSharedPreferences("sharedPreferences", 0).edit().putString("distance", "kilometers").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** SkiDays in standalone mode: the same screen, with used_as_library answered false. */
    public static class Standalone extends SkiDays {
        private Resources resources;

        @Override
        public Resources getResources() {
            // Built once and cached, so every call sees the same wrapped Resources.
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        // Short-circuits to false for used_as_library only; every other boolean is
                        // answered by the base resources.
                        return id != R.bool.used_as_library && super.getBoolean(id);
                    }
                };
            }
            return resources;
        }
    }

    /**
     * Besides loading ending or a message showing, a started activity also ends the wait, because
     * a signed-out screen hands off to Login without loading a list.
     */
    static <T extends SkiDays> T open(Class<T> activity, Intent intent) throws Exception {
        T skiDays = Robolectric.buildActivity(activity, intent.setClass(RuntimeEnvironment.getApplication(), activity)).setup().get();
        waitFor(() -> skiDays.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE
                || skiDays.findViewById(R.id.textViewMessage).getVisibility() == View.VISIBLE
                || shadowOf(skiDays).peekNextStartedActivity() != null);
        return skiDays;
    }

    static ListAdapter list(SkiDays skiDays) {
        // Returns null when no adapter was set, which the not-a-friend check relies on.
        return ((ListView) skiDays.findViewById(R.id.listView)).getAdapter();
    }

    private static String resortAt(SkiDays skiDays, int position) {
        Object item = list(skiDays).getItem(position);
        // Standalone and buddy lists hold SkiDaysListItem, while diary lists hold
        // SkiDaysListItemSharedLibrary. Any other row type makes the cast throw.
        return item instanceof SkiDaysListItem ? ((SkiDaysListItem) item).getResortName() : ((SkiDaysListItemSharedLibrary) item).getResortName();
    }

    private static Intent diary() {
        // Winter type with trophyDays2 opens the diary layout whose first row is the summary.
        return new Intent().putExtra("type", "winter").putExtra("trophyDays2", true);
    }

    /** A recording folder as Recording saves it: <path_recordings>/<start>/<start>, with the JSON given. */
    static File saveRecording(long start, String json) throws Exception {
        // The folder is named by the start time and the JSON file inside carries the same name.
        File folder = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.path_recordings) + "/" + start);
        folder.mkdirs();
        // A null JSON leaves an empty folder, which the tests use for the recording in progress
        // and for a broken recording.
        if (json != null)
            Files.write(new File(folder, String.valueOf(start)).toPath(), json.getBytes());
        return folder;
    }

    /** Recording's JSON of a short run at Alpbach: 1.1 km down, 200 m down. */
    static String recordingJson(long start) throws Exception {
        // The start is formatted in UTC with a literal Z, so the stored time does not depend on
        // the default zone. The zone test relies on this.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("distance", 1.2).put("distance_up", 0.1).put("distance_down", 1.1).put("altitude_up", 10)
                .put("altitude_down", 200).put("speed_avg", 20.5).put("speed_max", 48.3).put("highest_point", 1900).put("duration", 600)
                .put("startdate", utc.format(new Date(start)) + "Z")
                .put("track", "11.94400,47.41000,0,0.000 11.94400,47.39900,0,600.000").toString(5);
    }

    @Test
    public void ownDiaryOfASeasonSortsByEachButtonPicksASeasonAndOpensTheHeader() throws Exception {
        signIn("anna", "secret1");
        SkiDays skiDays = open(SkiDays.class, diary().putExtra("season", "2024/25")
                .putExtra("headerBackgroundImage", "http://localhost:8089/content/start/header.png").putExtra("headerHeight", 100)
                .putExtra("headerType", "web").putExtra("headerUrl", "http://localhost:8089/content/start/header.png"));

        // the summary row on top, then the season's two days, newest first
        SkiDaysListItemSharedLibrary summary = (SkiDaysListItemSharedLibrary) list(skiDays).getItem(0);
        assertEquals("anna", summary.username);
        // skidays is held as text, so the count of 2 is compared as "2".
        assertEquals("2", summary.skidays);
        assertEquals("Season 2024/25", summary.season);
        assertEquals(3, list(skiDays).getCount());
        assertEquals("Alpbach", resortAt(skiDays, 1));
        // The distance is shown in km because setUp stored the kilometers preference.
        assertEquals("12.58 km", ((SkiDaysListItemSharedLibrary) list(skiDays).getItem(1)).getText1());
        assertEquals(R.drawable.icon_skiing, ((SkiDaysListItemSharedLibrary) list(skiDays).getItem(1)).getTrackTypeIcon());
        assertEquals(View.VISIBLE, skiDays.findViewById(R.id.imageButtonValue1).getVisibility());

        // distance, altitude and speed down: Schladming leads; names: Alpbach
        for (int button : new int[]{R.id.imageButtonValue1, R.id.imageButtonValue2, R.id.imageButtonValue3}) {
            skiDays.findViewById(button).performClick();
            assertEquals("Schladming", resortAt(skiDays, 1));
        }
        skiDays.findViewById(R.id.imageButtonResortNameSharedLibrary).performClick();
        assertEquals("Alpbach", resortAt(skiDays, 1));
        skiDays.findViewById(R.id.imageButtonStartdateSharedLibrary).performClick();
        assertEquals("Alpbach", resortAt(skiDays, 1));

        // a day opens its detail
        ListView listView = skiDays.findViewById(R.id.listView);
        // Position 2 is the second day below the summary; its detail intent must carry trackId 5
        // and the list's type.
        listView.performItemClick(null, 2, 0);
        Intent detail = shadowOf(skiDays).getNextStartedActivity();
        assertEquals(SkiDaysDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(5, detail.getIntExtra("trackId", 0));
        assertEquals("winter", detail.getStringExtra("type"));

        // the header image loads; a tap opens its web page
        waitFor(() -> skiDays.findViewById(R.id.frameLayoutLoadingHeader).getVisibility() == View.GONE);
        skiDays.findViewById(R.id.frameLayoutHeader).performClick();
        assertEquals(Web.class.getName(), shadowOf(skiDays).getNextStartedActivity().getComponent().getClassName());

        // seasons: current, all time, then the seasons with days
        skiDays.findViewById(R.id.frameLayoutSearch).performClick();
        ListView seasons = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        assertEquals("All time", seasons.getAdapter().getItem(1));
        assertEquals("Season 2023/24", seasons.getAdapter().getItem(3));
        seasons.performItemClick(null, 3, 0);
        Intent restart = shadowOf(skiDays).getNextStartedActivity();
        assertEquals("2023/24", restart.getStringExtra("season"));
        // Picking a season restarts the screen with a season extra and finishes the current one,
        // so the new list is opened from that intent.
        assertTrue(skiDays.isFinishing());
        SkiDays season = open(SkiDays.class, restart);
        assertEquals("Obergurgl", resortAt(season, 1));
        assertEquals("Hochzillertal", resortAt(season, 2));
    }

    @Test
    public void theSummaryRowShowsNoFrameOfARecycledDayRow() throws Exception {
        signIn("anna", "secret1");
        SkiDays skiDays = open(SkiDays.class, diary().putExtra("season", "2024/25"));
        ListView listView = skiDays.findViewById(R.id.listView);
        // Row 1 is rendered first and its view is then recycled for row 0, so the summary must
        // hide the day frame itself.
        View row = list(skiDays).getView(1, null, listView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.frameLayoutDefault).getVisibility());
        row = list(skiDays).getView(0, row, listView);
        assertEquals(View.VISIBLE, row.findViewById(R.id.linearLayoutSummary).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.frameLayoutDefault).getVisibility());
    }

    @Test
    public void offlinePhotosSouthAndWestAreTaggedWithPositiveValuesAndTheirRef() throws Exception {
        signIn("anna", "secret1");
        open(SkiDays.class, diary().putExtra("season", "2024/25"));
        // no connection: the day and its photo at Valle Nevado (-33.35, -70.25) wait, tagged
        server.stop();
        File offline = new File(Environment.getExternalStorageDirectory(), application.getString(R.string.path_recordings_tracker_offline));
        offline.mkdirs();
        Files.write(new File(offline, "1").toPath(), new JSONObject().put("track", "-70.25000,-33.35000,3000 -70.26000,-33.36000,2800")
                .put("general", new JSONObject().put("duration", "00:10:00").put("date", "2025-08-01T10:00:00")).toString().getBytes());
        File photo = new File(offline, "1_-33_35_-70_25");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The second open runs while the server is down and is expected to tag the waiting photo.
        open(SkiDays.class, diary().putExtra("season", "2024/25"));

        // Tagging happens in the background, so the check polls until the longitude reference
        // appears.
        waitFor(() -> exif(photo, ExifInterface.TAG_GPS_LONGITUDE_REF) != null);
        assertEquals("S", exif(photo, ExifInterface.TAG_GPS_LATITUDE_REF));
        // The reference letters carry the sign and the values stay positive: 33.35 degrees is 33
        // degrees and 21 minutes (0.35 × 60 = 21), and 70.25 is 70 degrees, 15 minutes and 0
        // seconds.
        assertTrue(exif(photo, ExifInterface.TAG_GPS_LATITUDE).startsWith("33/1,21/1,"));
        assertEquals("W", exif(photo, ExifInterface.TAG_GPS_LONGITUDE_REF));
        assertEquals("70/1,15/1,0/1000", exif(photo, ExifInterface.TAG_GPS_LONGITUDE));
    }

    /**
     * Returns null on a read error, so the waitFor above keeps polling instead of failing.
     */
    private static String exif(File photo, String tag) {
        try {
            return new ExifInterface(photo.getPath()).getAttribute(tag);
        } catch (IOException e) {
            return null;
        }
    }

    @Test
    public void standaloneDiarySortsByEachColumn() throws Exception {
        signIn("anna", "secret1");
        // An empty intent in standalone mode lists all six of the user's days without a summary
        // row, with the sort buttons shown.
        SkiDays skiDays = open(Standalone.class, new Intent());
        assertEquals(View.VISIBLE, skiDays.findViewById(R.id.linearLayoutButtons).getVisibility());
        assertEquals(6, list(skiDays).getCount());
        assertEquals("Alpbach", resortAt(skiDays, 0));
        assertEquals("12.58 km", ((SkiDaysListItem) list(skiDays).getItem(0)).getDistanceDown());

        // The three arrays run in parallel: after clicking sorts[i], first[i] is expected at row 0
        // and last[i] at row 5.
        int[] sorts = {R.id.imageButtonResortName, R.id.imageButtonDistanceDown, R.id.imageButtonAltitudeDown, R.id.imageButtonSpeedMax};
        String[] first = {"Alpbach", "Ischgl", "Ischgl", "Ischgl"};
        String[] last = {"Schladming", "Obergurgl", "Obergurgl", "Obergurgl"};
        for (int i = 0; i < sorts.length; i++) {
            skiDays.findViewById(sorts[i]).performClick();
            assertEquals(first[i], resortAt(skiDays, 0));
            assertEquals(last[i], resortAt(skiDays, 5));
        }
        skiDays.findViewById(R.id.imageButtonStartdate).performClick();
        assertEquals("Alpbach", resortAt(skiDays, 0));
        assertEquals("Alpbach", resortAt(skiDays, 5));

        // the web platform bar folds away and stays folded
        skiDays.findViewById(R.id.linearLayoutAdvertisement).performClick();
        assertEquals(View.GONE, skiDays.findViewById(R.id.linearLayoutTextButton).getVisibility());
        assertFalse(application.getSharedPreferences("sharedPreferences", 0).getBoolean("showAdvertisement", true));
    }

    @Test
    public void buddyDiaryWithTotalsAndNotAFriend() throws Exception {
        signIn("anna", "secret1");
        // id 2 opens a buddy's list with the totals frame: two days and 6750 m down.
        SkiDays bruno = open(SkiDays.class, new Intent().putExtra("id", 2));
        assertEquals(View.VISIBLE, bruno.findViewById(R.id.frameLayoutTotal).getVisibility());
        assertEquals("bruno", ((TextView) bruno.findViewById(R.id.textViewUsername)).getText().toString());
        assertEquals("2", ((TextView) bruno.findViewById(R.id.textViewSkidays)).getText().toString());
        assertEquals("6750 m", ((TextView) bruno.findViewById(R.id.textViewAltitudeDown)).getText().toString());
        assertEquals(2, list(bruno).getCount());
        assertEquals("Schladming", resortAt(bruno, 0));

        // The diary form for the same buddy takes buddyId as a string. With season all it shows
        // the summary row plus two days, three rows in all.
        SkiDays v3 = open(SkiDays.class, new Intent().putExtra("trophyDays2", true).putExtra("buddyId", "2").putExtra("season", "all"));
        assertEquals("bruno", ((SkiDaysListItemSharedLibrary) list(v3).getItem(0)).username);
        assertEquals(3, list(v3).getCount());

        // carla is no friend of anna's: no days, no totals
        SkiDays carla = open(SkiDays.class, new Intent().putExtra("id", 3));
        assertEquals("0", ((TextView) carla.findViewById(R.id.textViewSkidays)).getText().toString());
        // For a user who is not a friend, the list gets no adapter at all, so list returns null.
        assertNull(list(carla));
    }

    @Test
    public void unsentRecordingsAreListedBrokenOnesRemovedAndLegacyOnesUploaded() throws Exception {
        signIn("anna", "secret1");
        // the recording RecordingService is writing right now
        RecordingService service = Robolectric.buildService(RecordingService.class).create().get();
        ComponentName name = new ComponentName(application, RecordingService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(name, service.onBind(null));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        File current = saveRecording(service.getTimestampCurrent(), null);

        File unsent = saveRecording(1736000000000L, recordingJson(1736000000000L));
        // A folder with no JSON, and one holding only a one-byte side file, are both expected to
        // be removed on open.
        File empty = saveRecording(1736000001000L, null);
        File broken = saveRecording(1736000002000L, null);
        Files.write(new File(broken, "1736000002000_1").toPath(), new byte[]{1});
        // a day of the offline tracker, waiting under its old folder
        File offline = new File(Environment.getExternalStorageDirectory(), application.getString(R.string.path_recordings_tracker_offline));
        offline.mkdirs();
        // The offline tracker stores duration as text; "01:05:09" must reach the server as 3909
        // seconds (3600 + 5 × 60 + 9).
        Files.write(new File(offline, "1").toPath(), new JSONObject().put("track", "13.68700,47.39300,1200 13.69100,47.41100,1900")
                .put("general", new JSONObject().put("distance", 3.5).put("distance_up", 2.0).put("distance_down", 1.5).put("altitude_up", 700)
                        .put("altitude_down", 0).put("speed_max", 30.0).put("speed_avg", 10.0).put("duration", "01:05:09").put("date", "2025-03-01T10:00:00"))
                .toString().getBytes());

        SkiDays skiDays = open(SkiDays.class, diary().putExtra("season", "2024/25"));
        // "not yet sent", the unsent day, the blank divider, then the summary and the two days
        assertEquals(6, list(skiDays).getCount());
        assertEquals("Not yet sent", resortAt(skiDays, 0));
        assertEquals("1736000000000", resortAt(skiDays, 1));
        assertTrue(((SkiDaysListItemSharedLibrary) list(skiDays).getItem(1)).isUnsent());
        assertEquals("anna", ((SkiDaysListItemSharedLibrary) list(skiDays).getItem(3)).username);
        assertTrue(current.isDirectory());
        assertFalse(empty.exists());
        assertFalse(broken.exists());

        ListView listView = skiDays.findViewById(R.id.listView);
        // An unsent row opens the detail screen with fileName set, not trackId.
        listView.performItemClick(null, 1, 0);
        assertEquals("1736000000000", shadowOf(skiDays).getNextStartedActivity().getStringExtra("fileName"));

        // The offline file is deleted once uploaded, so an empty folder marks the upload done. The
        // newest server track is then the uploaded day.
        waitFor(() -> offline.list().length == 0);
        JSONObject uploaded = server.array("tracks").getJSONObject(server.array("tracks").length() - 1);
        assertEquals(1, uploaded.getInt("buddy_id"));
        assertEquals(3909, uploaded.getInt("duration"));
        assertEquals("Schladming", uploaded.getString("resort_name"));
        // Only the offline tracker's day is uploaded here; the unsent recording stays for the user
        // to send.
        assertTrue(unsent.isDirectory());
    }

    @Test
    public void reloadsAfterTheDetailAndFlagsTheMainMenuWhenADayWasSent() throws Exception {
        signIn("anna", "secret1");
        SkiDays skiDays = open(SkiDays.class, diary().putExtra("season", "2024/25"));
        ListView listView = skiDays.findViewById(R.id.listView);
        listView.performItemClick(null, 1, 0);
        Intent detail = shadowOf(skiDays).getNextStartedActivity();

        // back without a change: nothing happens
        shadowOf(skiDays).receiveResult(detail, 0, null);
        assertFalse(skiDays.isFinishing());

        // Result code -1 (OK) with refresh and sent must restart the list for the same season and
        // set mainMenuRefresh.
        shadowOf(skiDays).receiveResult(detail, -1, new Intent().putExtra("refresh", true).putExtra("sent", true));
        Intent restart = shadowOf(skiDays).getNextStartedActivity();
        assertEquals(SkiDays.class.getName(), restart.getComponent().getClassName());
        assertEquals("2024/25", restart.getStringExtra("season"));
        assertTrue(skiDays.isFinishing());
        assertTrue(application.getSharedPreferences("sharedPreferences", 0).getBoolean("mainMenuRefresh", false));
    }

    @Test
    public void withoutConnectionTheCachedListAndWithoutSessionTheLogin() throws Exception {
        // With no signIn call, opening a buddy's list starts Login instead of loading.
        SkiDays signedOut = open(SkiDays.class, new Intent().putExtra("id", 2));
        Intent login = shadowOf(signedOut).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        // signed in, Login answers and the screen starts again for the same buddy
        shadowOf(signedOut).receiveResult(login, -1, null);
        assertEquals(2, shadowOf(signedOut).getNextStartedActivity().getIntExtra("id", -1));

        signIn("anna", "secret1");
        // The first load of the season diary, while connected, fills the cache that the offline
        // open below relies on.
        assertEquals(3, list(open(SkiDays.class, diary().putExtra("season", "2024/25"))).getCount());
        server.stop();
        SkiDays offline = open(SkiDays.class, diary().putExtra("season", "2024/25"));
        assertEquals(3, list(offline).getCount());
        // Buddy 2's list was never loaded while signed in, so nothing is cached and the
        // no-connection message shows.
        SkiDays nothingCached = open(SkiDays.class, new Intent().putExtra("id", 2));
        assertEquals("No internet connection available.", ((TextView) nothingCached.findViewById(R.id.textViewMessage)).getText().toString());
    }
}
