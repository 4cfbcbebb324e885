/*
 * Robolectric tests for usage statistics, which are kept in the SQLite tables SessionInformation
 * and SessionClick and uploaded to the stub server when the app is left. Helpers read session ids
 * straight from the database, read the upload-running flag by reflection, and stop and restart the
 * start screen as leaving and returning would. Tests cover session creation, click recording and
 * upload, a refused upload, and the sync of winter favourites for a signed-in user.
 */
package com.fenbevio.statistics;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.GridView;

import com.fenbevio.dashoechste.R;
import com.fenbevio.grid.FragmentGrid;
import com.fenbevio.main.CoverPicture;
import com.fenbevio.main.CoverPictureTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

import static com.fenbevio.TestHelper.resetManagers;
import static com.fenbevio.TestHelper.signIn;
import static com.fenbevio.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class ActivityStatisticsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        resetManagers();
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        // The null check covers a setUp in which StubServer.start failed.
        if (server != null)
            server.stop();
    }

    /** The sessionId column of the table's rows. */
    private static List<String> sessions(String table) {
        // Opens through the helper, then closes both the cursor and the database before returning;
        // rows come oldest first by timestamp.
        StatisticsDbHelper helper = StatisticsDbHelper.getInstance(RuntimeEnvironment.getApplication());
        Cursor cursor = helper.openDatabase().query(table, new String[]{"sessionId"}, null, null, null, null, "timestamp ASC");
        List<String> sessions = new ArrayList<>();
        while (cursor.moveToNext())
            sessions.add(cursor.getString(0));
        cursor.close();
        helper.closeDatabase();
        return sessions;
    }

    private static boolean uploading() {
        // Reads a private static flag that is true while an upload task runs; the result is
        // unboxed to boolean.
        return ReflectionHelpers.getStaticField(ActivityStatistics.class, "sendStatisticsTaskIsExecuting");
    }

    /** Stops and restarts the screen as a visit to another app does, and waits for the upload. */
    private static void leaveAndComeBack(ActivityController<CoverPicture> controller) throws InterruptedException {
        // Stopping the screen starts the upload, and the restart waits until it has finished, so
        // the two never overlap.
        controller.pause().stop();
        waitFor(() -> !uploading());
        controller.restart().start().resume();
    }

    @Test
    public void aSessionAtStartAClickPerTypeAndTheUploadOnStop() throws Exception {
        ActivityController<CoverPicture> controller = CoverPictureTest.start();
        // Starting gives exactly one session row, and the check also waits for any upload to
        // finish.
        waitFor(() -> sessions("SessionInformation").size() == 1 && !uploading());
        String firstSession = sessions("SessionInformation").get(0);
        // The server recorded one entry in app_starts.
        assertEquals(1, ((JSONObject) server.data.get("app_starts")).length());

        // a tile opens its screen: a click of the session, and the return does not end the session
        FragmentGrid grid = (FragmentGrid) CoverPictureTest.page(controller.get(), 0);
        GridView gridView = (GridView) grid.getView().findViewById(R.id.gridView);
        waitFor(() -> gridView.getAdapter() != null && gridView.getChildCount() > 2);
        // A tap on the third tile records one SessionClick row.
        gridView.performItemClick(gridView.getChildAt(2), 2, 0);
        waitFor(() -> sessions("SessionClick").size() == 1);
        leaveAndComeBack(controller);
        // After the first return nothing has been uploaded and the same single session is still
        // stored.
        assertEquals(0, server.array("statistics").length());
        assertEquals(1, sessions("SessionInformation").size());

        // leaving the app uploads the session with its click; coming back starts a new one
        leaveAndComeBack(controller);
        JSONArray statistics = server.array("statistics");
        assertEquals(1, statistics.length());
        assertEquals(firstSession, statistics.getJSONObject(0).getString("sessionId"));
        // The uploaded session carries the app id and the click with its type, "snowYr".
        assertEquals(1001, statistics.getJSONObject(0).getInt("appId"));
        assertEquals("snowYr", statistics.getJSONObject(0).getJSONArray("clicks").getJSONObject(0).getString("type"));
        // Uploaded clicks are deleted locally, and a new session with a different id replaces the
        // old one.
        assertEquals(0, sessions("SessionClick").size());
        waitFor(() -> sessions("SessionInformation").size() == 1);
        assertNotEquals(firstSession, sessions("SessionInformation").get(0));
    }

    @Test
    public void aRefusedUploadKeepsTheSession() throws Exception {
        StatisticsDbHelper helper = StatisticsDbHelper.getInstance(RuntimeEnvironment.getApplication());
        SQLiteDatabase database = helper.openDatabase();
        ContentValues values = new ContentValues();
        values.put("sessionId", "damaged");
        // Timestamp 0 sorts this row before the session that the start creates.
        values.put("timestamp", 0);
        values.put("information", "{\"sessionId\": \"damaged\"}");
        database.insert("SessionInformation", null, values);
        helper.closeDatabase();

        ActivityController<CoverPicture> controller = CoverPictureTest.start();
        // Two rows: the damaged one and the new session.
        waitFor(() -> sessions("SessionInformation").size() == 2 && !uploading());
        controller.pause().stop();
        // One statistics request reached the server on stop.
        waitFor(() -> server.array("statistics").length() == 1 && !uploading());

        // Only the damaged row remains; the other session is no longer stored.
        assertEquals(1, sessions("SessionInformation").size());
        assertEquals("damaged", sessions("SessionInformation").get(0));
    }

    /** The favourite resort requests the server got, each once. */
    private List<String> favoriteRequests() {
        List<String> requests = new ArrayList<>();
        // server.log is shared with the server thread, so it is read and cleared under its lock;
        // clearing means each call returns only requests logged since the previous one, with
        // duplicates dropped.
        synchronized (server.log) {
            for (String request : server.log) {
                if (request.contains("favorite_resorts") && !requests.contains(request))
                    requests.add(request);
            }
            server.log.clear();
        }
        return requests;
    }

    @Test
    public void theFavoritesGoToTheServerOnTheFirstSyncAndWhenAllAreRemoved() throws Exception {
        signIn("anna", "secret1");
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", 0);
        // The winter favourites hold the single id 101 before the start.
        preferences.edit().putString("favoritesWinter", "101").commit();
        ActivityController<CoverPicture> controller = CoverPictureTest.start();
        // favoritesLastUpload records the last value sent; the start's sync sets it to "101".
        waitFor(() -> "101".equals(preferences.getString("favoritesLastUpload", null)));
        // The first sync sends a GET with the ids in its path.
        assertEquals(List.of("GET /api/buddies/favorite_resorts/101"), favoriteRequests());

        // Emptying the favourites makes the next sync, after the return, send a DELETE for the
        // previously uploaded 101 and store "" as the last upload.
        preferences.edit().putString("favoritesWinter", "").commit();
        leaveAndComeBack(controller);
        waitFor(() -> "".equals(preferences.getString("favoritesLastUpload", null)));
        assertEquals(List.of("DELETE /api/buddies/favorite_resorts/101"), favoriteRequests());
    }
}
