/*
 * Checks that TypeManager.getIntent turns a type string, a URL, a text, two numbers and an offer
 * list into an Intent for an in-app screen or for another app, or into null with a toast. setUp
 * sets up a state in which every check passes: the GPS provider is on, external storage is
 * mounted, and the singletons are reset. Individual tests then switch one condition off, or set a
 * position or the usesLocation flag, and look at the result of the next getIntent call.
 */
package com.fenbevio.manager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;

import com.fenbevio.dashoechste.R;
import com.fenbevio.beaconadministration.BeaconAdministration;
import com.fenbevio.beaconradar.BeaconRadar;
import com.fenbevio.beaconregistration.BeaconRegistration;
import com.fenbevio.booking.Offer;
import com.fenbevio.checklist.CheckList;
import com.fenbevio.grid.ActivityGrid;
import com.fenbevio.iatrophy.CheckInList;
import com.fenbevio.mapgps2.MapGps2;
import com.fenbevio.picturegallery.PictureGallery;
import com.fenbevio.regions.ActivitySummerResortListSimple;
import com.fenbevio.regions.WinterRegionsList;
import com.fenbevio.snowreport.SnowReport;
import com.branofen.friends.AddFriends;
import com.branofen.friends.Friends;
import com.branofen.recording.Recording;
import com.branofen.skidays.SkiDays;
import com.branofen.web.Web;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;

import static com.fenbevio.TestHelper.moveTo;
import static com.fenbevio.TestHelper.resetManagers;
import static com.fenbevio.TestHelper.toastText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TypeManagerTest {

    private Application application;
    private TypeManager typeManager;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        // The reset runs before getInstance, so the TypeManager fetched below is obtained after
        // the reset and not before it.
        resetManagers();
        application = RuntimeEnvironment.getApplication();
        typeManager = TypeManager.getInstance(application);
        locationManager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
        // trophyTracking needs GPS to be on, so every test starts with it enabled and
        // trackingNeedsGpsAndStorage turns it off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // trophyTracking also needs mounted storage; trackingNeedsGpsAndStorage later sets the
        // state to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Passes -1 for both numbers and null for the offers, so no radius, button or offer extras are
     * expected (typesAddTheirExtras checks that radius is absent in this case).
     */
    private Intent intent(String type, String url, String text) {
        return typeManager.getIntent(type, url, text, -1, -1, null);
    }

    /**
     * Works only for intents aimed at a class; an action intent built from an action and a URI has
     * no component, and this call would throw on it.
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void everyKeptTypeOpensItsScreen() {
        // Each row pairs a type string with the activity class it must open; several types share
        // one screen, such as the four web types.
        Object[][] screens = {
                {"web", Web.class}, {"webApp", Web.class}, {"winterRegionsDetail", Web.class}, {"trophyBrowser", Web.class},
                {"pictureGallery", PictureGallery.class}, {"image", PictureGallery.class}, {"trophyGallery", PictureGallery.class},
                {"skimapGps", MapGps2.class}, {"hikemapGps", MapGps2.class}, {"sos", MapGps2.class},
                {"simpleWinterRegionsList", WinterRegionsList.class}, {"snowYr", SnowReport.class}, {"snowYr2", SnowReport.class},
                {"checkList", CheckList.class}, {"trophyBuddies", Friends.class}, {"trophyTracking", Recording.class},
                {"trophyDays", SkiDays.class}, {"trophyFriendships", AddFriends.class},
                {"grid", ActivityGrid.class}, {"grid2", ActivityGrid.class}, {"beaconRadar", BeaconRadar.class},
                {"beaconAdministration", BeaconAdministration.class}, {"beaconRegistration", BeaconRegistration.class},
                {"summerResortListSimple", ActivitySummerResortListSimple.class}};
        for (Object[] typeScreen : screens) {
            Intent intent = intent((String) typeScreen[0], "http://localhost/feed", "");
            // The type is passed as the assertion message, so a failure names the row that broke.
            assertEquals((String) typeScreen[0], ((Class<?>) typeScreen[1]).getName(), screen(intent));
            assertEquals("http://localhost/feed", intent.getStringExtra("url"));
            // Every kept type must pass the URL through unchanged and set ignoreOnRestartForCount
            // to true.
            assertTrue(intent.getBooleanExtra("ignoreOnRestartForCount", false));
        }
    }

    @Test
    public void typesAddTheirExtras() {
        assertEquals("web", intent("web", "http://localhost/page", "").getStringExtra("type"));
        assertTrue(intent("trophyBrowser", "http://localhost/page", "").getBooleanExtra("checkSignInStatus", false));
        assertTrue(intent("sos", "140", "").getBooleanExtra("sos", false));
        // The text selects a placeholder prefix case-sensitively: "summer" with skimapGps gives
        // "summer_skimap", while "Summer" does not match and leaves plain "skimap".
        assertEquals("summer_skimap", intent("skimapGps", "", "summer").getStringExtra("placeholder"));
        assertEquals("skimap", intent("skimapGps", "", "Summer").getStringExtra("placeholder"));
        assertEquals("winter_hikemap", intent("hikemapGps", "", "winter").getStringExtra("placeholder"));
        assertEquals("image", intent("image", "http://localhost/a.png", "").getStringExtra("type"));
        // The first numeric argument, 7 here, becomes the "id" extra for trophyGallery.
        assertEquals(7, typeManager.getIntent("trophyGallery", "", "", 7, -1, null).getIntExtra("id", -1));
        assertEquals("http://localhost/list.json", intent("checkList", "http://localhost/list.json", "").getStringExtra("items"));
        assertEquals("grid2", intent("grid2", "http://localhost/grid.xml", "").getStringExtra("type"));
        // These types are missing from the table above, yet they still resolve, because the only
        // checks here are their flag and type extras.
        assertTrue(intent("beaconRegistrationRent", "", "").getBooleanExtra("rent", false));
        assertTrue(intent("summerResortFavorites", "", "").getBooleanExtra("favorites", false));
        assertEquals("trophyFriendships2", intent("trophyFriendships2", "", "").getStringExtra("type"));
        // For trophyDays2 the URL argument ("own") is stored as the "type" extra, and a boolean
        // extra named after the type is set.
        Intent days = intent("trophyDays2", "own", "");
        assertEquals("own", days.getStringExtra("type"));
        assertTrue(days.getBooleanExtra("trophyDays2", false));
        // The trophyCheckin URL is split at the semicolon: the part before it becomes infoType and
        // the part after it becomes infoUrl.
        Intent checkIn = intent("trophyCheckin", "web;http://localhost/info", "");
        assertEquals(CheckInList.class.getName(), screen(checkIn));
        assertEquals("web", checkIn.getStringExtra("infoType"));
        assertEquals("http://localhost/info", checkIn.getStringExtra("infoUrl"));

        assertEquals("simple", intent("trophyTrackingSimple", "", "").getStringExtra("type"));
        assertEquals("checkpoints", intent("trophyTrackingCheckpoints", "", "").getStringExtra("type"));
        assertEquals("checkpoints_1", intent("trophyTrackingCheckpoints1", "", "").getStringExtra("type"));
        // The text "Route" is stored twice, as itemsTitle and as date, and the URL goes into
        // items.
        Intent checkpoints = intent("trophyTrackingCheckpoints2", "http://localhost/points.json", "Route");
        assertEquals("checkpoints_2", checkpoints.getStringExtra("type"));
        assertEquals("http://localhost/points.json", checkpoints.getStringExtra("items"));
        assertEquals("Route", checkpoints.getStringExtra("itemsTitle"));
        assertEquals("Route", checkpoints.getStringExtra("date"));

        // 5000 ends up in radius and 2 in activeButton; the list of two offers gives offerCount 2
        // and a serialized "offer1" extra.
        Intent numbers = typeManager.getIntent("snowYr", "", "", 5000, 2, Arrays.asList(new Offer(), new Offer()));
        assertEquals(5000, numbers.getIntExtra("radius", -1));
        assertEquals(2, numbers.getIntExtra("activeButton", -1));
        assertEquals(2, numbers.getIntExtra("offerCount", 0));
        assertTrue(numbers.getSerializableExtra("offer1") instanceof Offer);
        assertFalse(intent("snowYr", "", "").hasExtra("radius"));
    }

    @Test
    public void externalTypesOpenOtherApps() throws Exception {
        // External types return action intents, which is why screen() is used here only on intents
        // that target a class.
        Intent browser = intent("webExtern", "http://localhost/page", "");
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://localhost/page"), browser.getData());
        // A plain "web" type with this video address carries the address as the intent data.
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=1"), intent("web", "https://www.youtube.com/watch?v=1", "").getData());

        // The recommendation is a chooser that wraps a send intent; its subject comes from a
        // string resource and its text ends with a blank line followed by the URL.
        Intent recommendation = intent("recommendation", "http://localhost/app", "");
        assertEquals(Intent.ACTION_CHOOSER, recommendation.getAction());
        Intent send = recommendation.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(application.getString(R.string.recommendation_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\nhttp://localhost/app"));
        Intent share = ((Intent) intent("shareLink", "http://localhost/day", "My day").getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals("My day", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // shareLink uses the text as the subject and builds the body as URL, blank line, "powered
        // by" and the app name.
        assertEquals("http://localhost/day\n\npowered by " + application.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_TEXT));
        // For email the URL argument becomes the single recipient in the EXTRA_EMAIL array.
        assertArrayEquals(new String[]{"info@example.com"}, intent("email", "info@example.com", "").getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("com.fenbevio.Blog", screen(intent("dhblog", "", "")));

        // The deepLink URL holds a package and a class separated by a semicolon; while the package
        // is not installed, both types fall back to a store details URI for that package.
        assertEquals(Uri.parse("market://details?id=com.example.maps"), intent("deepLink", "com.example.maps;com.example.maps.Main", "").getData());
        assertEquals(Uri.parse("market://details?id=com.google.earth"), intent("googleEarth", "http://localhost/track.kml", "").getData());
        // Registering both packages with the shadow package manager makes the next calls launch
        // the named activity instead of the store.
        for (String installed : new String[]{"com.example.maps", "com.google.earth"}) {
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = installed;
            shadowOf(application.getPackageManager()).installPackage(packageInfo);
        }
        assertEquals("com.example.maps.Main", screen(intent("deepLink", "com.example.maps;com.example.maps.Main", "")));
        Intent earth = intent("googleEarth", "http://localhost/track.kml", "");
        assertEquals("com.google.earth.EarthActivity", screen(earth));
        // The earth intent also sets the KML MIME type alongside the track URL.
        assertEquals("application/vnd.google-earth.kml+xml", earth.getType());
    }

    @Test
    public void phoneNeedsAPhoneApp() {
        // With no activity that resolves the dial intent, phone gives null and a toast instead of
        // an intent that nothing could handle.
        assertNull(intent("phone", "+43 5444 12345", ""));
        assertEquals(application.getString(R.string.there_is_no_phone_app_installed), toastText());

        // The resolve info is registered for exactly this dial intent, so the tel URI has to match
        // the one built from the number unchanged, spaces included.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+43 5444 12345"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "com.example.dialer.Dial";
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(dial, dialer);

        assertEquals(Uri.parse("tel:+43 5444 12345"), intent("phone", "+43 5444 12345", "").getData());
    }

    @Test
    public void webGeoAndUsesLocationAddThePosition() {
        // With the position at 47.25/11.4, webGeo always appends lat and lng as query parameters.
        moveTo(47.25, 11.4);

        assertEquals("http://localhost/near?lat=47.25&lng=11.4", intent("webGeo", "http://localhost/near", "").getStringExtra("url"));
        typeManager.setUsesLocation(true);
        // Because the URL already has a query ("?x=1"), the position is appended with "&" instead
        // of "?".
        assertEquals("http://localhost/snow.json?x=1&lat=47.25&lng=11.4", intent("snowYr", "http://localhost/snow.json?x=1", "").getStringExtra("url"));
        // the flag holds for one intent
        assertEquals("http://localhost/snow.json", intent("snowYr", "http://localhost/snow.json", "").getStringExtra("url"));
    }

    @Test
    public void withoutAPositionUsesLocationGivesNullAndAToast() {
        // Without a position, webGeo does not fail: it returns the URL untouched.
        assertEquals("http://localhost/near", intent("webGeo", "http://localhost/near", "").getStringExtra("url"));

        typeManager.setUsesLocation(true);
        // With the flag set and no position, snowYr gives null and a toast instead of an intent.
        assertNull(intent("snowYr", "http://localhost/snow.json", ""));
        assertEquals(application.getString(R.string.location_could_not_be_retrieved), toastText());
        // The failed attempt also clears the flag, so the next call opens the screen normally.
        assertEquals(SnowReport.class.getName(), screen(intent("snowYr", "http://localhost/snow.json", "")));
    }

    @Test
    public void trackingNeedsGpsAndStorage() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // GPS is checked first: with GPS off the toast names GPS even though storage is fine.
        assertNull(intent("trophyTracking", "", ""));
        assertEquals(application.getString(R.string.it_gps_must_be_enabled), toastText());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS back on, removed storage is the next reason for null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(intent("trophyTracking", "", ""));
        assertEquals(application.getString(R.string.it_unable_to_access_storage_media), toastText());
    }

    @Test
    public void unknownTypesAndScreensNotInThisCodeGiveNull() {
        // Matching is case-sensitive ("Web" is not "web"), and types with no screen in this code
        // also give null.
        for (String type : new String[]{"nonsense", "Web", "bookingList", "augmentedReality", "weatherYr", "trophySettings", "emergency"})
            assertNull(type, intent(type, "http://localhost/feed", ""));
    }
}
