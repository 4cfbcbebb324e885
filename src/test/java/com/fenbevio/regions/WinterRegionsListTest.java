/*
 * Robolectric tests for the winter regions list, which the stub server serves from an XML file.
 * setUp reuses the summer test's reset (Innsbruck position, kilometres) and stores the detail page
 * prefix that row taps append a region id to. Tests open the list and wait for loading or the
 * message, then check row contents, the search that runs on text change, the offline cache, and
 * how the adapter binds recycled rows and header items.
 */
package com.fenbevio.regions;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.branofen.web.Web;
import com.fenbevio.dashoechste.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import stubs.server.StubServer;

import static com.fenbevio.TestHelper.waitFor;
import static com.fenbevio.regions.FragmentSummerResortListSimpleTest.CONTENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WinterRegionsListTest {

    private static final String URL = CONTENT + "regions/winter_regions.xml";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        FragmentSummerResortListSimpleTest.resetManagers();
        // A row tap builds its URL as this prefix plus the region id, so id 203 gives
        // "regions/winter_detail.html?id=203".
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", 0).edit()
                .putString("winterRegionsDetailUrl", CONTENT + "regions/winter_detail.html?id=").commit();
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static WinterRegionsList open() throws Exception {
        // Waits as the summer open does, for either the loaded list or the message.
        WinterRegionsList activity = Robolectric.buildActivity(WinterRegionsList.class, new Intent().putExtra("url", URL)).setup().get();
        waitFor(() -> activity.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE
                || activity.findViewById(R.id.linearLayoutMessage).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void listsTheRegionsWithWeatherLiftsAndSnowAndARowTapOpensTheDetail() throws Exception {
        WinterRegionsList activity = open();
        ListView listView = (ListView) activity.findViewById(R.id.listView);
        assertEquals(3, listView.getAdapter().getCount());

        // Builds row 0 without a convertView, so its fields are bound fresh.
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Stubaier Gletscher", ((TextView) row.findViewById(R.id.textViewName)).getText().toString());
        // Valley name, then the distance in kilometres from the Innsbruck position.
        assertEquals("Stubaital, 38.4 km", ((TextView) row.findViewById(R.id.textViewSubtitle)).getText().toString());
        assertEquals(R.drawable.w01, shadowOf(((ImageView) row.findViewById(R.id.imageViewWeather)).getDrawable()).getCreatedFromResId());
        assertEquals("22 lifts", ((TextView) row.findViewById(R.id.textViewLifts)).getText().toString());
        // Enabled while lifts are open; row 1 below has none open, so it shows its total and is
        // disabled.
        assertTrue(row.findViewById(R.id.textViewLifts).isEnabled());
        assertEquals("180 cm", ((TextView) row.findViewById(R.id.textViewSnow)).getText().toString());
        // without open lifts the total is shown, greyed
        row = listView.getAdapter().getView(1, null, listView);
        assertEquals("10 lifts", ((TextView) row.findViewById(R.id.textViewLifts)).getText().toString());
        assertFalse(row.findViewById(R.id.textViewLifts).isEnabled());

        // Position 2 with id 2 is the third region, whose id is 203.
        listView.performItemClick(null, 2, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Web.class.getName(), intent.getComponent().getClassName());
        assertEquals(CONTENT + "regions/winter_detail.html?id=203", intent.getStringExtra("url"));
    }

    @Test
    public void theSearchFiltersTheListEvenToNothing() throws Exception {
        WinterRegionsList activity = open();
        ListView listView = (ListView) activity.findViewById(R.id.listView);
        EditText search = (EditText) activity.findViewById(R.id.editTextSearch);

        // Unlike the summer search, filtering starts on text change, with no editor action.
        search.setText("family");
        waitFor(() -> listView.getAdapter().getCount() == 2);
        assertEquals("Axamer Lizum", ((WinterRegionsListItemDeprecated) listView.getAdapter().getItem(0)).getName());

        search.setText("bobsleigh");
        // A query that matches nothing leaves an empty adapter rather than the full list.
        waitFor(() -> listView.getAdapter().getCount() == 0);
    }

    @Test
    public void offlineTheCacheIsShownAndWithoutCacheTheMessage() throws Exception {
        server.stop();
        assertEquals(View.VISIBLE, open().findViewById(R.id.linearLayoutMessage).getVisibility());

        server = StubServer.start();
        open();
        server.stop();
        // The second open filled the cache, so all three regions appear while the server is down.
        assertEquals(3, ((ListView) open().findViewById(R.id.listView)).getAdapter().getCount());
    }

    /**
     * Every field is fixed except the new-snow height, so the tests can compare a region with new
     * snow (20) against one without (-1).
     */
    private static WinterRegionsListItem region(int newSnowHeight) {
        return new WinterRegionsListItem("1", "Kuehtai", 5, 10, "5 lifts", "", 47.2, 11.0, 0, null, Color.GRAY, 0, 100, -1, -1,
                -5, 2, R.drawable.w01, newSnowHeight, null, null, Color.BLUE, 0, -1, "web", URL, 0, "", "");
    }

    @Test
    public void theRegionAdapterHasATypeForALaterHeaderAndClearsTheNewSnowTintOfARecycledRow() {
        WinterRegionsListItem header = new WinterRegionsListItem();
        header.setHeaderBackgroundImage(CONTENT + "start/header.png");
        // The header is made with the default constructor and placed last, after two ordinary
        // regions.
        WinterRegionsListAdapter adapter = new WinterRegionsListAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(region(20), region(-1), header));
        // ListView requires every item's view type to lie below getViewTypeCount, including the
        // header at position 2.
        assertTrue(adapter.getItemViewType(2) < adapter.getViewTypeCount());

        View row = adapter.getView(0, null, null);
        // New snow of 20 tints the snow icon.
        assertNotNull(((ImageView) row.findViewById(R.id.imageViewSnow)).getColorFilter());
        // The tinted row is recycled for the region with -1; the tint must be cleared rather than
        // carried over.
        row = adapter.getView(1, row, null);
        assertNull(((ImageView) row.findViewById(R.id.imageViewSnow)).getColorFilter());
    }
}
