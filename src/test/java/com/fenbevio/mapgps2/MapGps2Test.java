/*
 * Drives the MapGps2 activity against a stub HTTP server on port 8089 that serves map XML, tiles
 * and pages, and checks what ends up on the GoogleMap. It checks the category buttons, the
 * markers, lines and circles, the zoom limits, info windows that open the web screen, offline use
 * of the cached XML, the location button, SOS mode and slopes whose arrow frequency is missing.
 * Each test gets a new server in setUp, which tearDown stops. Position fixes go through fix(),
 * which shares the time field so that every fix comes a minute after the one before.
 */
package com.fenbevio.mapgps2;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.LinearLayout;

import com.branofen.web.Web;
import com.fenbevio.dashoechste.R;
import com.fenbevio.manager.CacheManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

import static com.fenbevio.TestHelper.resetManagers;
import static com.fenbevio.TestHelper.toastText;
import static com.fenbevio.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapGps2Test {

    private static final String URL = "http://localhost:8089/content/mapgps2/skimap.xml";

    private StubServer server;
    private ShadowLocationManager locationManager;
    /**
     * Milliseconds since zero in this test instance; fix() adds 60000 before each use, so the
     * first fix is at 60000 and the second at 120000.
     */
    private long time;

    @Before
    public void setUp() throws Exception {
        resetManagers();
        server = StubServer.start();
        locationManager = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static MapGps2 open(Intent intent) throws InterruptedException {
        // setup() takes the activity through create, start and resume. The wait then ends on
        // either outcome, either the loading frame is gone or the error message is shown, so
        // offline tests return too.
        MapGps2 map = Robolectric.buildActivity(MapGps2.class, intent).setup().get();
        waitFor(() -> map.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE
                || map.findViewById(R.id.linearLayoutMessage).getVisibility() == View.VISIBLE);
        return map;
    }

    private static MapGps2 openMap(String url) throws InterruptedException {
        // Opens the skimap placeholder with the given XML URL, the same extras that TypeManager
        // sets for skimapGps.
        return open(new Intent().putExtra("placeholder", "skimap").putExtra("url", url));
    }

    private static GoogleMap googleMap(MapGps2 activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /**
     * Keeps the order of map.getMarkers(), so the list comparisons below also check the order in
     * which markers were added.
     */
    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // the shadow drops fixes that come sooner than the screen's update interval
        location.setTime(time += 60000);
        // The elapsed time in nanoseconds is kept equal to the fix time, so that 60000 ms becomes
        // 60,000,000,000 ns.
        location.setElapsedRealtimeNanos(time * 1000000);
        locationManager.simulateLocation(location);
        // Runs the callbacks posted for the new fix before fix() returns, so the test sees their
        // effect.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheCategoriesAndTheirElementsAndRoutesAnInfoWindowTap() throws Exception {
        MapGps2 activity = openMap(URL);
        GoogleMap map = googleMap(activity);
        LinearLayout buttons = activity.findViewById(R.id.linearLayoutScrollView);

        // three category buttons, the first (lifts) selected: markers with icons, lines with end circles
        assertEquals(3, buttons.getChildCount());
        assertEquals(List.of("Gondola Alpha", "Chairlift Beta"), titles(map));
        assertNotNull(map.getMarkers().get(0).getOptions().getIcon().getBitmap());
        // Two lift lines, each with a circle at both ends, give the four circles.
        assertEquals(2, map.getPolylines().size());
        assertEquals(4, map.getCircles().size());
        // The single tile overlay is the map image that the pixel arithmetic in the location test
        // refers to.
        assertEquals(1, map.getTileOverlays().size());

        // zoom stays within the map image: at most 12, at least the zoom that shows it whole
        float minZoom = map.getCameraPosition().zoom;
        map.moveCamera(CameraUpdateFactory.zoomTo(16));
        // Zoom limits are applied after the move, so the test waits instead of reading the zoom at
        // once.
        waitFor(() -> map.getCameraPosition().zoom == 12f);
        map.moveCamera(CameraUpdateFactory.zoomTo(3));
        // A request for zoom 3 comes back to the opening zoom, which is therefore the lower limit.
        waitFor(() -> map.getCameraPosition().zoom == minZoom);

        // a marker tap shows its info window, a second one hides it; a tap on the window opens its page
        Marker gondola = map.getMarkers().get(0);
        assertTrue(map.clickMarker(gondola));
        assertTrue(gondola.isInfoWindowShown());
        // Tapping the info window starts Web with the page URL of that placemark.
        map.clickInfoWindow(gondola);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Web.class.getName(), page.getComponent().getClassName());
        assertEquals("http://localhost:8089/content/mapgps2/gondola_alpha.html", page.getStringExtra("url"));
        map.clickMarker(gondola);
        assertFalse(gondola.isInfoWindowShown());

        // another category: its markers replace the others; slopes get arrows and no end circles
        buttons.getChildAt(1).findViewById(1).performClick();
        assertEquals(List.of("Alpha run", "Beta run"), titles(map));
        assertEquals(2, map.getPolylines().size());
        // Slopes draw no end circles; with an arrow frequency of 2, the two slopes give four
        // polygons.
        assertEquals(0, map.getCircles().size());
        assertEquals(4, map.getPolygons().size());

        // the selected category again: the map is empty
        buttons.getChildAt(1).findViewById(1).performClick();
        assertTrue(map.getMarkers().isEmpty());
        assertTrue(map.getPolygons().isEmpty());
    }

    @Test
    public void offlineItShowsTheCachedPlacemarksOrAMessage() throws Exception {
        // The first online open stores the XML in the cache, so after the server stops the same
        // URL still shows three buttons and two markers.
        openMap(URL);
        server.stop();

        MapGps2 cached = openMap(URL);
        assertEquals(3, ((LinearLayout) cached.findViewById(R.id.linearLayoutScrollView)).getChildCount());
        assertEquals(2, googleMap(cached).getMarkers().size());

        // This URL was never loaded, so with the server down there is nothing cached and the
        // message replaces the map.
        MapGps2 nothing = openMap("http://localhost:8089/content/mapgps2/summer.xml");
        assertEquals(View.VISIBLE, nothing.findViewById(R.id.linearLayoutMessage).getVisibility());
        assertEquals(View.GONE, nothing.findViewById(R.id.linearLayoutLoading).getVisibility());
    }

    /**
     * Treats the circle with z-index 3 as the user position, and returns null while none is drawn.
     */
    private static Circle userCircle(GoogleMap map) {
        for (Circle circle : map.getCircles()) {
            if (circle.getOptions().getZIndex() == 3) {
                return circle;
            }
        }
        return null;
    }

    @Test
    public void theLocationButtonShowsTheUserOnTheMapOrTellsWhyNot() throws Exception {
        MapGps2 activity = openMap(URL);
        GoogleMap map = googleMap(activity);
        View location = activity.findViewById(R.id.imageViewLocation);

        // no fix yet
        location.performClick();
        // The expected toasts are the English strings, so these checks rely on the default
        // resources.
        waitFor(() -> "Location determination is still in progress.".equals(toastText()));

        // outside the area
        fix(48.2, 16.37);
        location.performClick();
        waitFor(() -> "You are located outside the covered area.".equals(toastText()));
        assertEquals(null, userCircle(map));

        // inside: the tile at 47.05/11.01 stands for pixel 667/500 of the 4000 x 3000 map
        fix(47.05, 11.01);
        location.performClick();
        waitFor(() -> userCircle(map) != null);
        Circle circle = userCircle(map);
        // At zoom 0 the world is 256 units wide across 360 degrees; pixel 667 of 4000 gives
        // longitude 667/4000 × 1.40625 ≈ 0.2345.
        double tileWidth = 360 / 256.0;
        assertEquals(667 / 4000.0 * tileWidth, circle.getCenter().longitude, 1e-6);
        // Latitude runs downward, and 0.75 is the aspect ratio 3000/4000: −500/3000 × 1.40625 ×
        // 0.75 ≈ −0.1758.
        assertEquals(-500 / 3000.0 * tileWidth * 0.75, circle.getCenter().latitude, 1e-6);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // After the fix is shown, the camera is at zoom 12, the upper limit.
        assertEquals(12f, map.getCameraPosition().zoom, 0f);

        // without location services
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // The providers are switched off before a new activity opens, so this activity starts
        // without location services.
        MapGps2 noServices = openMap(URL);
        noServices.findViewById(R.id.imageViewLocation).performClick();
        waitFor(() -> "Location determination failed. Activate the location services.".equals(toastText()));
    }

    @Test
    public void sosFollowsEachFixAndDialsTheNumber() throws Exception {
        // In SOS mode the url extra carries the number to dial rather than an XML address.
        MapGps2 activity = open(new Intent().putExtra("sos", true).putExtra("url", "140"));
        GoogleMap map = googleMap(activity);

        fix(47.05, 11.01);
        waitFor(() -> userCircle(map) != null);
        double firstLongitude = userCircle(map).getCenter().longitude;
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(12f, map.getCameraPosition().zoom, 0f);

        fix(47.01, 11.08);
        // The second fix moves the same circle instead of adding one; 3333/4000 × 1.40625 ≈ 1.1719
        // longitude.
        waitFor(() -> userCircle(map).getCenter().longitude != firstLongitude);
        assertEquals(1, map.getCircles().size());
        assertEquals(3333 / 4000.0 * 360 / 256.0, userCircle(map).getCenter().longitude, 1e-6);

        activity.findViewById(R.id.frameLayoutSos).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number from the url extra is dialled as a tel URI with nothing added.
        assertEquals("tel:140", dial.getData().toString());
    }

    @Test
    public void aSlopeWithArrowsButNoFrequencyIsDrawnWithoutArrows() throws Exception {
        String url = "http://localhost:8089/content/mapgps2/arrows.xml";
        // The path is relative, so the test must run with the project root as its working
        // directory; dropping the frequency element is the only change to the stub XML.
        String xml = new String(Files.readAllBytes(Paths.get("stubs/server/content/mapgps2/skimap.xml")), StandardCharsets.UTF_8)
                .replace("<lineArrowFrequency>2</lineArrowFrequency>", "");
        // The edited XML is stored in the cache under the URL before the activity opens, so the
        // map is built from this copy.
        CacheManager.getInstance(RuntimeEnvironment.getApplication()).saveData(url, xml.getBytes(StandardCharsets.UTF_8));
        MapGps2 activity = openMap(url);
        GoogleMap map = googleMap(activity);

        ((LinearLayout) activity.findViewById(R.id.linearLayoutScrollView)).getChildAt(1).findViewById(1).performClick();
        assertEquals(List.of("Alpha run", "Beta run"), titles(map));
        assertEquals(2, map.getPolylines().size());
        // Without a frequency, the two slopes give two polygons instead of the four of the
        // unchanged XML.
        assertEquals(2, map.getPolygons().size());
    }
}
