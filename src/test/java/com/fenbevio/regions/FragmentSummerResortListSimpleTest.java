/*
 * Robolectric tests for the summer resort list screen, run against a local stub HTTP server that
 * serves the resort JSON, its pages and its images. setUp resets the managers and unit preferences
 * and starts the server. Each test opens the activity with an Intent carrying the list URL and
 * waits until loading ends or the message appears before it asserts anything. Helpers read item
 * names from the adapter, press bottom-bar buttons by index and toggle favourites through the
 * long-click dialog. The later tests open the start screen, where the same list is the second
 * ViewPager page, to check its search and map pins, and the other test classes reuse CONTENT and
 * resetManagers.
 */
package com.fenbevio.regions;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branofen.web.Web;
import com.fenbevio.TestHelper;
import com.fenbevio.beacons.ApplicationBeacons;
import com.fenbevio.bestof.NiceSupportMapFragment;
import com.fenbevio.dashoechste.R;
import com.fenbevio.main.CoverPicture;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.altbeacon.beacon.service.BeaconService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.StubServer;

import static com.fenbevio.TestHelper.moveTo;
import static com.fenbevio.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The plain Application replaces the manifest's application class, so the app's own application
 * code is not created here; the start-screen tests override this with ApplicationBeacons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FragmentSummerResortListSimpleTest {

    /**
     * Package-visible so that WinterRegionsListTest builds its URLs on the same stub server base.
     */
    static final String CONTENT = "http://localhost:8089/content/";
    private static final String URL = CONTENT + "regions/summer_resorts.json";

    private StubServer server;

    /** Fresh managers (they keep the first context), metric units and a GPS fix in Innsbruck. */
    public static void resetManagers() throws Exception {
        // The units are written after the reset, so every asserted distance is in kilometres, such
        // as "4.6" here and "38.4 km" in the winter list.
        TestHelper.resetManagers();
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", 0).edit()
                .putString("distance", "kilometers").putString("temperature", "celsius").commit();
        // Every list measures its distances from this position, so changing it changes each
        // asserted distance and the distance order.
        moveTo(47.2692, 11.4041);
    }

    @Before
    public void setUp() throws Exception {
        resetManagers();
        // A fresh server for each test; tests that stop it midway put their new instance in this
        // field, so tearDown stops the one still running.
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * setup() drives the activity through its create, start and resume steps. waitFor then polls
     * until the loading frame is gone (data shown) or the message layout is visible (nothing to
     * show), so both the online and the offline tests can use this method.
     */
    static ActivitySummerResortListSimple open(Intent intent) throws Exception {
        ActivitySummerResortListSimple activity = Robolectric.buildActivity(ActivitySummerResortListSimple.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE
                || activity.findViewById(R.id.linearLayoutMessage).getVisibility() == View.VISIBLE);
        return activity;
    }

    /**
     * Casts every adapter item to SummerRegionsListItem, in adapter order; an empty adapter gives
     * an empty list.
     */
    static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add(((SummerRegionsListItem) adapter.getItem(i)).getName());
        return names;
    }

    /** The bottom bar's buttons: 0 A-Z, 1 distance, 2 favourites, 3 sunshine, 4 map. */
    private static void tab(FragmentActivity activity, int button) {
        ((LinearLayout) activity.findViewById(R.id.linearLayoutButtons)).getChildAt(button).performClick();
    }

    private static ListView listView(FragmentActivity activity) {
        return (ListView) activity.findViewById(R.id.listView);
    }

    /**
     * Calls the listener directly with a null view and the position as id, so no touch handling is
     * involved, then presses button1 in the latest dialog; the same call adds or removes the
     * favourite, depending on its current state.
     */
    private static void longClickAndConfirm(ListView listView, int position) {
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, position, position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button1).performClick();
    }

    @Test
    public void listsTheResortsByDistanceAlphabetAndSunshine() throws Exception {
        ActivitySummerResortListSimple activity = open(new Intent().putExtra("url", URL));
        ListView listView = listView(activity);

        // The default order is by distance from Innsbruck: Nordkette is nearest and Kalterer See
        // farthest.
        assertEquals(Arrays.asList("Nordkette", "Achensee", "Zillertal", "Oetztal", "Kalterer See"), names(listView.getAdapter()));
        // One decimal, in kilometres, because of the preference written in resetManagers.
        assertEquals("4.6", ((SummerRegionsListItem) listView.getAdapter().getItem(0)).getDistanceFormatted());

        // Button 0 re-sorts the same adapter alphabetically.
        tab(activity, 0);
        assertEquals(Arrays.asList("Achensee", "Kalterer See", "Nordkette", "Oetztal", "Zillertal"), names(listView.getAdapter()));
        assertEquals(R.drawable.weather_01d, ((SummerRegionsListItem) listView.getAdapter().getItem(0)).getWeatherIcon());

        // Button 3 sorts by sunshine, which puts Nordkette last although it is the nearest.
        tab(activity, 3);
        assertEquals(Arrays.asList("Kalterer See", "Achensee", "Zillertal", "Oetztal", "Nordkette"), names(listView.getAdapter()));
    }

    @Test
    public void favouritesAreAddedAndRemovedThroughTheDialogAndKept() throws Exception {
        ActivitySummerResortListSimple activity = open(new Intent().putExtra("url", URL));
        // Position 1 in distance order is Achensee, id 101; the preference gains ";" plus the id,
        // so an empty value becomes ";101".
        longClickAndConfirm(listView(activity), 1);

        assertEquals(";101", activity.getSharedPreferences("sharedPreferences", 0).getString("favoritesSummer", null));
        // A second activity with favorites=true reads the same preference and lists only Achensee.
        ActivitySummerResortListSimple favourites = open(new Intent().putExtra("url", URL).putExtra("favorites", true));
        assertEquals(Arrays.asList("Achensee"), names(listView(favourites).getAdapter()));

        // Removing it in the favourites view empties the preference and drops the row from that
        // open adapter at once.
        longClickAndConfirm(listView(favourites), 0);
        assertEquals("", activity.getSharedPreferences("sharedPreferences", 0).getString("favoritesSummer", null));
        assertEquals(0, listView(favourites).getAdapter().getCount());
    }

    @Test
    public void aFavouriteIsAddedAndRemovedByItsWholeId() throws Exception {
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", 0);
        // The stored id 1010 contains "101"; the adding step appends ";101" instead of taking it
        // as already present, and the removing step takes away only the exact ";101", leaving
        // ";1010".
        preferences.edit().putString("favoritesSummer", ";1010").commit();
        ActivitySummerResortListSimple activity = open(new Intent().putExtra("url", URL));
        longClickAndConfirm(listView(activity), 1);
        assertEquals(";1010;101", preferences.getString("favoritesSummer", null));

        longClickAndConfirm(listView(activity), 1);
        assertEquals(";1010", preferences.getString("favoritesSummer", null));
    }

    @Test
    public void aRecycledRowShowsTheHeartOfAFavouriteWithoutCategories() {
        // The two items differ only in id, name and the favourite flag set below.
        SummerRegionsListItem plain = new SummerRegionsListItem("1", "Plain", "", "", null, 10, 20, R.drawable.weather_01d, false, -1, -1, 0, null, "web", URL);
        SummerRegionsListItem favourite = new SummerRegionsListItem("2", "Favourite", "", "", null, 10, 20, R.drawable.weather_01d, false, -1, -1, 0, null, "web", URL);
        favourite.setFavorite(true);
        SummerRegionsListAdapter2 adapter = new SummerRegionsListAdapter2(RuntimeEnvironment.getApplication(), Arrays.asList(plain, favourite));
        // The row built for position 0 is passed as convertView for position 1, so the adapter
        // rebinds a recycled row; the categories layout must be visible after that rebinding.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.linearLayoutCategories).getVisibility());
    }

    @Test
    public void theMapShowsThePinsAndAnInfoWindowTapOpensTheResort() throws Exception {
        ActivitySummerResortListSimple activity = open(new Intent().putExtra("url", URL));
        // Button 4 is the map; its pins load behind frameLayoutLoadingMap, hence the wait.
        tab(activity, 4);
        waitFor(() -> activity.findViewById(R.id.frameLayoutLoadingMap).getVisibility() == View.GONE);
        GoogleMap googleMap = ((NiceSupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();

        // five pins and the user's position
        assertEquals(6, googleMap.getMarkers().size());
        Marker marker = null;
        for (Marker each : googleMap.getMarkers())
            if ("Zillertal".equals(each.getTitle()))
                marker = each;
        marker.showInfoWindow();
        // The info window view comes from the app's adapter, which puts the marker title in
        // textViewTitle.
        assertEquals("Zillertal", ((TextView) googleMap.getInfoWindowView().findViewById(R.id.textViewTitle)).getText().toString());

        // Tapping the info window starts Web with the resort's page, here zillertal.html under
        // CONTENT.
        googleMap.clickInfoWindow(marker);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Web.class.getName(), intent.getComponent().getClassName());
        assertEquals(CONTENT + "regions/zillertal.html", intent.getStringExtra("url"));
    }

    @Test
    public void theHeaderShowsItsImageAndATapOpensItsType() throws Exception {
        // Header extras: the image URL, its height, and the type and URL used on a tap, where
        // "web" opens the Web activity.
        ActivitySummerResortListSimple activity = open(new Intent().putExtra("url", URL)
                .putExtra("headerBackgroundImage", CONTENT + "start/header.png").putExtra("headerHeight", 100)
                .putExtra("headerType", "web").putExtra("headerUrl", CONTENT + "regions/achensee.html"));
        // The header image loads on its own, so the tap waits until its loading frame is gone.
        waitFor(() -> activity.findViewById(R.id.frameLayoutLoadingHeader).getVisibility() == View.GONE);

        activity.findViewById(R.id.frameLayoutHeader).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Web.class.getName(), intent.getComponent().getClassName());
        assertEquals(CONTENT + "regions/achensee.html", intent.getStringExtra("url"));
    }

    @Test
    public void offlineTheCacheIsShownAndWithoutCacheTheMessage() throws Exception {
        // With the server down and nothing cached, only the message layout shows.
        server.stop();
        ActivitySummerResortListSimple activity = open(new Intent().putExtra("url", URL));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutMessage).getVisibility());

        server = StubServer.start();
        // One online open fills the cache; with the server stopped again, the third open shows all
        // five resorts from it.
        open(new Intent().putExtra("url", URL));
        server.stop();
        activity = open(new Intent().putExtra("url", URL));
        assertEquals(5, listView(activity).getAdapter().getCount());
    }

    /** The start screen with the resort list as its second tab, loaded. */
    private static CoverPicture openStartScreen() throws Exception {
        // the host's part: AltBeacon's BeaconService answers the application's binding
        Intent beaconService = new Intent(RuntimeEnvironment.getApplication(), BeaconService.class);
        // Robolectric runs no real service binding; registering the binder of a built
        // BeaconService lets the binding made by ApplicationBeacons connect to it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(beaconService.getComponent(),
                Robolectric.buildService(BeaconService.class, beaconService).create().get().onBind(beaconService));
        // The resort list is not opened directly here; CoverPicture's ViewPager creates it as page
        // 1.
        CoverPicture cover = Robolectric.buildActivity(CoverPicture.class).setup().get();
        // Waits until the pager has added the fragment and the fragment's loading frame is gone.
        waitFor(() -> cover.getSupportFragmentManager().findFragmentByTag(TAB) != null
                && cover.getSupportFragmentManager().findFragmentByTag(TAB).getView().findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE);
        return cover;
    }

    /**
     * FragmentPagerAdapter tags its pages "android:switcher:" plus the pager id and the position,
     * so this names the page at position 1.
     */
    private static final String TAB = "android:switcher:" + R.id.viewPager + ":1";

    @Test
    @Config(application = ApplicationBeacons.class)
    public void asAStartScreenTabItsSearchFiltersTheListsAndBackClearsIt() throws Exception {
        CoverPicture cover = openStartScreen();
        View tab = cover.getSupportFragmentManager().findFragmentByTag(TAB).getView();
        EditText search = (EditText) tab.findViewById(R.id.editTextSearch);
        ListView listView = (ListView) tab.findViewById(R.id.listView);

        search.performClick();
        // Typed in two appends, "l" and "ake", as separate key input would arrive; filtering runs
        // on the search action, not on each change.
        search.append("l");
        search.append("ake");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Polled because the adapter changes after the action returns; only the two lakes match
        // "lake".
        waitFor(() -> listView.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Achensee", "Kalterer See"), names(listView.getAdapter()));

        search.setText("bobsleigh");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A query that matches nothing gives an empty adapter, not the full list.
        waitFor(() -> listView.getAdapter().getCount() == 0);

        // On the start screen, Back clears the search text and restores all five resorts.
        cover.onBackPressed();
        waitFor(() -> listView.getAdapter().getCount() == 5);
        assertEquals("", search.getText().toString());
    }

    /**
     * Taps the map tab of the start screen and, while the pins wait to be drawn, searches for "lake" on the map, or from
     * the list and then taps the map tab again.
     */
    private static GoogleMap searchWhileThePinsWait(boolean fromTheList) throws Exception {
        // The map tab is pressed first, so the search starts while the pins built for all five
        // resorts are not yet drawn.
        CoverPicture cover = openStartScreen();
        View tab = cover.getSupportFragmentManager().findFragmentByTag(TAB).getView();
        LinearLayout buttons = (LinearLayout) tab.findViewById(R.id.linearLayoutButtons);
        buttons.getChildAt(4).performClick();
        // the pins are built; their drawing still waits on the main thread
        Thread.sleep(1000);
        // With fromTheList, the list button is pressed first, so the search runs on the list while
        // the map's pins are still pending.
        if (fromTheList)
            buttons.getChildAt(0).performClick();
        EditText search = (EditText) tab.findViewById(R.id.editTextSearch);
        search.setText("lake");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Returns to the map, whose drawn pins must now follow the filter.
        if (fromTheList)
            buttons.getChildAt(4).performClick();

        waitFor(() -> tab.findViewById(R.id.frameLayoutLoadingMap).getVisibility() == View.GONE);
        // The map is read only after its loading frame is gone.
        return ((NiceSupportMapFragment) cover.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    @Test
    @Config(application = ApplicationBeacons.class)
    public void aSearchOnTheMapWhileThePinsWaitDrawsTheTwoLakesAndTheUser() throws Exception {
        // Three markers: the two lake resorts and the user, not the five pins built before the
        // search.
        assertEquals(3, searchWhileThePinsWait(false).getMarkers().size());
    }

    @Test
    @Config(application = ApplicationBeacons.class)
    public void aMapTapAfterASearchWhileThePinsWaitDrawsTheTwoLakesAndTheUser() throws Exception {
        // The same count must hold when the map is reached again from the list after the search.
        assertEquals(3, searchWhileThePinsWait(true).getMarkers().size());
    }
}
