/*
 * Drives the Recording screen bound to a real RecordingService under Robolectric. open creates the
 * service, registers its binder for bindService and builds the activity. fix feeds simulated GPS
 * fixes 20 s apart, and runDownhill sends five of them. Tests check the displayed values, the map
 * modes, a photo taken through a camera intent and pinned on the map, and the save and delete
 * choices with the upload to StubServer. They also check that a recording is kept as a file in the
 * folder named by the service's start timestamp when it cannot be uploaded or GPS is switched off.
 */
package com.branofen.recording;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.branofen.dialog.DialogList;
import com.branofen.dialog.DialogPhotos;
import com.branofen.overlay.LineStringOverlay;
import com.branofen.overlay.MultiPointOverlay;
import com.branofen.overlay.TrackOverlay;
import com.fenbevio.checklist.CheckList;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import fenbevio.branofen.R;
import stubs.server.StubServer;

import static com.fenbevio.TestHelper.resetManagers;
import static com.fenbevio.TestHelper.signIn;
import static com.fenbevio.TestHelper.tap;
import static com.fenbevio.TestHelper.toastText;
import static com.fenbevio.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordingTest {

    private StubServer server;
    private Application application;
    private RecordingService service;
    private ActivityController<Recording> controller;
    private Recording recording;
    /**
     * Wall-clock time of the last simulated fix; it starts at setUp and advances 20000 ms per fix.
     */
    private long fixTime;

    @Before
    public void setUp() throws Exception {
        resetManagers();
        // another build on this machine may hold the port for a moment
        for (int i = 0; server == null; i++) {
            try {
                server = StubServer.start();
            } catch (java.net.BindException e) {
                if (i == 1000)
                    throw e;
                Thread.sleep(100);
            }
        }
        application = RuntimeEnvironment.getApplication();
        // Recording writes to external storage, so storage counts as mounted unless a test removes
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Makes distances display in kilometres, such as "1.22 km", which the assertions compare.
        application.getSharedPreferences("sharedPreferences", 0).edit().putString("distance", "kilometers").commit();
        fixTime = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        server.stop();
        // Pauses a screen that a test left open; finished screens are skipped.
        if (recording != null && !recording.isFinishing())
            controller.pause();
    }

    /** Android's part: the service runs, Recording binds to it, and the screen has loaded. */
    private void open(Intent intent) throws Exception {
        // Hands the service's binder to the shadow application, so Recording's bindService
        // connects to this very instance, which the tests then query.
        service = Robolectric.buildService(RecordingService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, RecordingService.class), service.onBind(null));
        controller = Robolectric.buildActivity(Recording.class, intent.setClass(application, Recording.class)).setup();
        recording = controller.get();
        waitFor(() -> recording.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE);
    }

    /** A GPS fix 20 s after the previous one. */
    private void fix(double latitude, double longitude, double altitude) {
        // Advanced before use, so the first fix is 20 s after setUp.
        fixTime += 20000;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setTime(fixTime);
        // Maps the fix's wall time onto the elapsed-realtime clock by adding its offset from now
        // to the current elapsed time, in nanoseconds. For example, 20000 ms ahead at
        // elapsedRealtime 5000 gives 25000 ms, which is 25000000000 ns.
        location.setElapsedRealtimeNanos((fixTime - System.currentTimeMillis() + SystemClock.elapsedRealtime()) * 1000000L);
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * Five fixes down a slope at Alpbach: 1.22 km north to south, 1900 m to 1700 m. Each is awaited
     * on the screen: Recording shows the values it read together with the newest count.
     */
    private void runDownhill() throws Exception {
        for (int i = 0; i <= 4; i++) {
            // Each step takes 0.00275 degrees of latitude and 50 m of altitude. Four steps make
            // 0.011 degrees, about 1.22 km, and 200 m down.
            fix(47.4100 - i * 0.00275, 11.9440, 1900 - i * 50);
            // Copied to a local that never changes so the lambda can capture it; the loop variable
            // i cannot be captured.
            String altitude = (1900 - i * 50) + " m";
            waitFor(() -> text(R.id.textViewAltitude).equals(altitude));
        }
    }

    private String text(int id) {
        return ((TextView) recording.findViewById(id)).getText().toString();
    }

    private File folder() {
        // The folder is named by the service's current start timestamp, so it depends on the
        // service from the latest open.
        return new File(Environment.getExternalStorageDirectory(), recording.getString(R.string.path_recordings) + "/" + service.getTimestampCurrent());
    }

    /** The stop button and the save (button1) or delete (button2) choice. */
    private void stop(int button) {
        recording.findViewById(R.id.buttonStop).performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /**
     * Android's media store as far as the camera intent of an app targeting API 22 needs it: the
     * file handed to the camera app is scanned and stays addressed by its path.
     */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets the provider be registered as loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void aRunShowsItsValuesTrackAndPositionOnTheMap() throws Exception {
        signIn("anna", "secret1");
        open(new Intent());
        // Before any fix, the distance reads 0.
        assertEquals("0 km", text(R.id.textViewDistance));

        runDownhill();
        assertEquals("1.22 km", text(R.id.textViewDistance));
        assertEquals("1.22 km", text(R.id.textViewDistanceDown));
        // Only descent: four 50 m drops give 200 m down and 0 m up.
        assertEquals("0 m", text(R.id.textViewAltitudeUp));
        assertEquals("200 m", text(R.id.textViewAltitudeDown));
        // 1220 m over four 20 s intervals is 15.25 m/s, which rounds to 55 km/h.
        assertEquals("55 km/h", text(R.id.textViewSpeed));
        assertTrue(text(R.id.textViewStart).startsWith(recording.getString(R.string.it_start)));
        // Advances the main looper 200 ms so the duration text is refreshed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(text(R.id.textViewDuration).startsWith("00:00:"));

        MapView mapView = recording.findViewById(R.id.mapView);
        // The map centres on the last fix: 47.4100 − 4 × 0.00275 = 47.399, which is 47399000 in
        // E6, within 1.
        assertEquals(47399000, mapView.getMapCenter().getLatitudeE6(), 1);
        assertTrue(mapView.getOverlays().get(0) instanceof TrackOverlay);

        recording.findViewById(R.id.imageButtonExpandCollapse).performClick();
        // Expanding sets the height to -1, the value of MATCH_PARENT, and makes the map clickable;
        // collapsing restores the fixed dimension.
        assertEquals(-1, mapView.getLayoutParams().height);
        assertTrue(mapView.isClickable());
        recording.findViewById(R.id.imageButtonExpandCollapse).performClick();
        assertEquals(recording.getResources().getDimensionPixelSize(R.dimen.map_view_height), mapView.getLayoutParams().height);
    }

    @Test
    public void simpleModeHidesTheMapAndCheckpointsAreDrawnOnIt() throws Exception {
        signIn("anna", "secret1");
        open(new Intent().putExtra("type", "simple"));
        assertEquals(View.GONE, recording.findViewById(R.id.mapView).getVisibility());
        // The first screen is paused and finished before the second open, which replaces both
        // controller and service.
        controller.pause();
        recording.finish();

        open(new Intent().putExtra("type", "checkpoints"));
        List<Overlay> overlays = ((MapView) recording.findViewById(R.id.mapView)).getOverlays();
        // Checkpoints mode puts a line overlay and then a point overlay first on the map, and
        // shows the map.
        assertTrue(overlays.get(0) instanceof LineStringOverlay);
        assertTrue(overlays.get(1) instanceof MultiPointOverlay);
        assertEquals(View.VISIBLE, recording.findViewById(R.id.mapView).getVisibility());
    }

    @Test
    public void aPhotoIsPinnedAndSentWithTheSavedTrackOfTheChosenType() throws Exception {
        signIn("anna", "secret1");
        application.getSharedPreferences("sharedPreferences", 0).edit().putBoolean("showTrackTypes", true).commit();
        // Gives ACTION_IMAGE_CAPTURE an activity to resolve to, so the photo button can start it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Registers MediaStoreProvider under the media authority, so the app's calls there reach
        // it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        open(new Intent());
        runDownhill();
        // Counted before saving, so the new track is expected at index tracks.
        int tracks = server.array("tracks").length();

        // the camera app answers with a 1600x1200 JPEG where it was asked to write it
        recording.findViewById(R.id.imageButtonPhoto).performClick();
        Intent capture = shadowOf(recording).getNextStartedActivityForResult().intent;
        File taken = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The file must exist before the result is delivered, because Recording reads it on that
        // result.
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", taken);
        shadowOf(recording).receiveResult(capture, Activity.RESULT_OK, null);
        // The photo is processed into the recording folder; exactly one file there means it is
        // done.
        waitFor(() -> folder().list() != null && folder().list().length == 1);
        File photo = folder().listFiles()[0];
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photo.getPath(), options);
        // A bounds-only decode shows that the stored photo was scaled to a width of 800, half of
        // the original 1600.
        assertEquals(800, options.outWidth);
        assertEquals("N", new ExifInterface(photo.getPath()).getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        // EXIF holds the last fix: 47.399 degrees is 47 degrees and 0.399 × 60 = 23.94 minutes, so
        // it starts 47/1,23/1 and the rest is not checked.
        assertTrue(new ExifInterface(photo.getPath()).getAttribute(ExifInterface.TAG_GPS_LATITUDE).startsWith("47/1,23/1,"));

        MapView mapView = recording.findViewById(R.id.mapView);
        // Expanding first makes the map clickable, so the tap reaches the pin.
        recording.findViewById(R.id.imageButtonExpandCollapse).performClick();
        // The photo pin sits at the last fix, 47.399 and 11.944 in E6; tapping just above it must
        // open the photo file in a viewer.
        Point pin = mapView.getProjection().toPixels(new GeoPoint(47399000, 11944000), null);
        tap(mapView, pin.x, pin.y - 5);
        Intent view = shadowOf(recording).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(photo.getPath(), view.getData().getPath());

        stop(R.id.button1);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogList);
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Track types are offered because showTrackTypes is set; position 1 is the one saved as
        // snowboard below.
        assertEquals(4, types.getCount());
        types.performItemClick(null, 1, 1);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DialogPhotos);
        Dialog photos = ShadowDialog.getLatestDialog();
        ((ListView) photos.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        photos.findViewById(R.id.button).performClick();

        waitFor(recording::isFinishing);
        assertEquals(tracks + 1, server.array("tracks").length());
        JSONObject track = server.array("tracks").getJSONObject(tracks);
        // The remaining values follow from runDownhill: 1.22 km, 200 m down, 1900 m highest, five
        // points and one image.
        assertEquals(1, track.getInt("buddy_id"));
        assertEquals("snowboard", track.getString("type"));
        assertEquals(1.22, track.getDouble("distance"), 0.01);
        assertEquals(200, track.getInt("altitude_down"));
        assertEquals(1900, track.getInt("highest_point"));
        assertEquals(5, track.getInt("points"));
        assertEquals(1, track.getInt("images"));
        assertEquals("Alpbach", track.getString("resort_name"));
        // After a successful upload the local folder is deleted.
        assertFalse(folder().exists());
        assertEquals(recording.getString(R.string.it_recording_saved), toastText());
    }

    @Test
    public void deleteRemovesTheRecording() throws Exception {
        signIn("anna", "secret1");
        open(new Intent());
        runDownhill();
        stop(R.id.button2);
        // button2 asked for deletion and this dialog's button1 confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        waitFor(recording::isFinishing);
        assertFalse(folder().exists());
        assertEquals(recording.getString(R.string.it_recording_deleted), toastText());
    }

    @Test
    public void withoutSignInTheRecordingIsKeptWithTheSignUpHint() throws Exception {
        // No sign-in this time: the service runs in test mode, and saving keeps the file locally
        // with a sign-up hint instead of uploading.
        int tracks = server.array("tracks").length();
        open(new Intent());
        assertTrue(service.isTestMode());
        runDownhill();
        stop(R.id.button1);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textViewText) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewText)).getText().toString().equals(recording.getString(R.string.it_your_recording_has_been_saved_to_take_a_look_at_the_recording_and_to_use_all_featers_you_need_to_sign_up)));
        // The saved file inside the folder is named by the same timestamp.
        assertTrue(new File(folder(), String.valueOf(service.getTimestampCurrent())).exists());
        assertEquals(tracks, server.array("tracks").length());
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertTrue(recording.isFinishing());
    }

    @Test
    public void theChecklistAndLiveTrackingButtonsWork() throws Exception {
        signIn("anna", "secret1");
        // Enables live tracking, so the live-tracking button toggles the service's flag.
        application.getSharedPreferences("sharedPreferences", 0).edit().putBoolean("live", true).commit();
        // Served from StubServer's port; Recording shows itemsTitle on the button and passes this
        // URL unchanged to CheckList.
        String url = "http://localhost:8089/content/recording/checklist.json";
        open(new Intent().putExtra("items", url).putExtra("itemsTitle", "Touring kit"));

        recording.findViewById(R.id.imageButtonLiveTracking).performClick();
        assertTrue(service.isLiveTrackingEnabled());
        recording.findViewById(R.id.imageButtonLiveTracking).performClick();
        assertFalse(service.isLiveTrackingEnabled());

        assertEquals("Touring kit", text(R.id.buttonCheckList));
        recording.findViewById(R.id.buttonCheckList).performClick();
        Intent intent = shadowOf(recording).getNextStartedActivity();
        assertEquals(CheckList.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("items"));

        CheckList checkList = Robolectric.buildActivity(CheckList.class, intent).setup().get();
        ListView listView = checkList.findViewById(com.fenbevio.dashoechste.R.id.listView);
        waitFor(() -> listView.getAdapter() != null);
        // The list loads 12 items, and item 2 is "Shovel".
        assertEquals(12, listView.getAdapter().getCount());
        assertEquals("Shovel", listView.getAdapter().getItem(2));
        listView.performItemClick(null, 2, 2);
        // A second CheckList for the same URL must show the checked state left by the first: row 2
        // has the checkmark, row 1 does not.
        CheckList again = Robolectric.buildActivity(CheckList.class, intent).setup().get();
        ListView listViewAgain = again.findViewById(com.fenbevio.dashoechste.R.id.listView);
        waitFor(() -> listViewAgain.getAdapter() != null);
        View row = listViewAgain.getAdapter().getView(2, null, listViewAgain);
        assertEquals(View.VISIBLE, row.findViewById(com.fenbevio.dashoechste.R.id.imageViewCheckmark).getVisibility());
        row = listViewAgain.getAdapter().getView(1, null, listViewAgain);
        assertEquals(View.INVISIBLE, row.findViewById(com.fenbevio.dashoechste.R.id.imageViewCheckmark).getVisibility());
    }

    @Test
    public void aRecordingIsKeptWhenItCanNotBeSavedOrSent() throws Exception {
        // The wrong password makes the later upload fail.
        signIn("anna", "wrong");
        open(new Intent());
        fix(47.4100, 11.9440, 1900);
        waitFor(() -> text(R.id.textViewAltitude).equals("1900 m"));
        stop(R.id.button1);
        // A single fix is too few, so the stop is refused with a toast and the recording goes on.
        assertEquals(recording.getString(R.string.it_at_least_2_gps_positions_must_be_received), toastText());

        runDownhill();
        // With storage removed, saving fails with the storage message and no file is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        stop(R.id.button1);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textViewText) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewText)).getText().toString().equals(recording.getString(R.string.it_unable_to_access_storage_media)));
        assertFalse(new File(folder(), String.valueOf(service.getTimestampCurrent())).exists());

        // retry with storage: the upload is refused (the stored password is wrong), the file stays
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int tracks = server.array("tracks").length();
        // button1 of the error dialog tries the save again.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        waitFor(recording::isFinishing);
        assertTrue(new File(folder(), String.valueOf(service.getTimestampCurrent())).exists());
        assertEquals(tracks, server.array("tracks").length());
    }

    @Test
    public void anAnswerWithoutBodyKeepsTheRecordingWithItsStartInUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone away from UTC shows that startdate is written in UTC with a Z suffix, not in
        // local time; finally restores the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"));
        HttpServer unavailable = null;
        try {
            signIn("anna", "secret1");
            open(new Intent());
            runDownhill();
            // the server is down for maintenance: a 503 with an empty body
            server.stop();
            // Uses the stub.port system property for the port, or 8089 when it is not set.
            unavailable = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port", 8089)), 0);
            unavailable.createContext("/", exchange -> {
                // Answers every request with 503 and no body; the recording must still be saved as
                // a file while the screen finishes.
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            });
            unavailable.start();
            stop(R.id.button1);
            waitFor(recording::isFinishing);

            File file = new File(folder(), String.valueOf(service.getTimestampCurrent()));
            assertTrue(file.exists());
            // Builds the expected value, the start timestamp formatted in UTC with milliseconds,
            // to which "Z" is appended below.
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject saved = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath())));
            assertEquals(utc.format(new Date(service.getTimestampCurrent())) + "Z", saved.getString("startdate"));
        } finally {
            if (unavailable != null)
                unavailable.stop(0);
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void switchingGpsOffEndsTheRecordingAndKeepsIt() throws Exception {
        signIn("anna", "secret1");
        open(new Intent());
        runDownhill();

        // Switching the provider off while recording ends the recording without a stop click and
        // keeps the file.
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        waitFor(recording::isFinishing);
        File file = new File(folder(), String.valueOf(service.getTimestampCurrent()));
        assertTrue(file.exists());
        JSONObject saved = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath())));
        assertEquals(200, saved.getInt("altitude_down"));
        // The track is space-separated with one entry per fix, five for runDownhill.
        assertEquals(5, saved.getString("track").split(" ").length);
        assertNotNull(saved.getString("startdate"));
    }
}
