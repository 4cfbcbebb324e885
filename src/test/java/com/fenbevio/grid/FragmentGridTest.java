/*
 * Robolectric tests of ActivityGrid against the stub server. Each test builds an intent with a
 * type and a content url, opens the grid, and waits for its tiles and images or for the message.
 * It then checks titles, colors and thumbnails, and which activity a tap starts. setUp resets the
 * managers and starts the server; tearDown stops it unless a test already has. The offline test
 * opens grid.xml online first, so the second open after stopping the server has something to show,
 * while more.xml was not opened before.
 */
package com.fenbevio.grid;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevio.dashoechste.R;
import com.fenbevio.checklist.CheckList;
import com.fenbevio.iatrophy.CheckInList;
import com.fenbevio.snowreport.SnowReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

import static com.fenbevio.TestHelper.resetManagers;
import static com.fenbevio.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FragmentGridTest {

    /**
     * Nulled by a test that stops it early, so tearDown does not stop it twice.
     */
    private StubServer server;
    private String content;

    @Before
    public void setUp() throws Exception {
        resetManagers();
        server = StubServer.start();
        // Base url for the grid files and the header image; grid appends a file name to it.
        content = RuntimeEnvironment.getApplication().getString(R.string.url_base_no_versioning) + "content/start/";
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    /** An ActivityGrid as TypeManager opens it, once its tiles (and their images) are there. */
    private ActivityGrid open(Intent intent) throws InterruptedException {
        ActivityGrid activity = Robolectric.buildActivity(ActivityGrid.class, intent).setup().get();
        GridView gridView = (GridView) activity.findViewById(R.id.gridView);
        // First waits for either an adapter or the message. Only if an adapter came does the
        // second wait need the placeholder gone; without one it passes at once.
        waitFor(() -> gridView.getAdapter() != null || activity.findViewById(R.id.linearLayoutMessage).getVisibility() == View.VISIBLE);
        waitFor(() -> gridView.getAdapter() == null || activity.findViewById(R.id.imageViewPlaceHolder).getVisibility() == View.GONE);
        return activity;
    }

    private Intent grid(String type, String file) {
        return new Intent().putExtra("type", type).putExtra("url", content + file);
    }

    /** Taps the grid's cell at the position and returns the screen it opened. */
    private static String tap(ActivityGrid activity, int position) {
        GridView gridView = (GridView) activity.findViewById(R.id.gridView);
        // Goes through the grid's item click listener with the child view, the position and id 0.
        // getNextStartedActivity pops the intent, so each tap checks only its own start.
        gridView.performItemClick(gridView.getChildAt(position), position, 0);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static TextView title(ActivityGrid activity, int position) {
        // getChildAt counts from the first laid-out child, so the position equals the adapter
        // position only while the grid is scrolled to the top.
        return (TextView) ((GridView) activity.findViewById(R.id.gridView)).getChildAt(position).findViewById(R.id.textView);
    }

    @Test
    public void showsTheTilesWithHeaderAndATapOpensTheTilesType() throws Exception {
        ActivityGrid activity = open(grid("grid", "grid.xml").putExtra("headerBackgroundImage", content + "header.png").putExtra("headerHeight", 160));
        GridView gridView = (GridView) activity.findViewById(R.id.gridView);
        waitFor(() -> ((ImageView) activity.findViewById(R.id.imageViewHeader)).getDrawable() != null);

        assertEquals(2 + 8, gridView.getAdapter().getCount());
        assertEquals("Snow report", title(activity, 2).getText().toString());
        assertEquals(Color.WHITE, title(activity, 2).getCurrentTextColor());
        // The parsed color keeps the 0x80 alpha of the string, so the tile background must carry
        // that same translucency.
        assertEquals(Color.parseColor("#80224466"), ((ColorDrawable) gridView.getChildAt(5).findViewById(R.id.frameLayoutBackground).getBackground()).getColor());
        assertNotNull(((ImageView) gridView.getChildAt(2).findViewById(R.id.imageViewThumbnail)).getDrawable());

        assertEquals(SnowReport.class.getName(), tap(activity, 2));
    }

    @Test
    public void aTapOpensTheTappedTileInOneColumnAndBelowAFixedHeader() throws Exception {
        // The same more.xml is opened twice. With type grid2 the Check-ins tile is at position 1;
        // with type grid and a fixed header it is at position 0, and both taps open CheckInList.
        ActivityGrid oneColumn = open(grid("grid2", "more.xml").putExtra("headerBackgroundImage", content + "header.png").putExtra("headerHeight", 100));
        assertEquals("Check-ins", title(oneColumn, 1).getText().toString());
        assertEquals(CheckInList.class.getName(), tap(oneColumn, 1));

        ActivityGrid fixedHeader = open(grid("grid", "more.xml").putExtra("headerBackgroundImage", content + "header.png")
                .putExtra("headerHeight", 100).putExtra("headerFixedPosition", true));
        assertEquals("Check-ins", title(fixedHeader, 0).getText().toString());
        assertEquals(CheckInList.class.getName(), tap(fixedHeader, 0));
        assertEquals(CheckList.class.getName(), tap(fixedHeader, 3));
    }

    @Test
    public void offlineShowsTheCachedTilesAndWithoutCacheTheMessage() throws Exception {
        open(grid("grid", "grid.xml"));
        // Nulled after stopping, so tearDown skips it.
        server.stop();
        server = null;

        ActivityGrid cached = open(grid("grid", "grid.xml"));
        assertEquals("Ski resorts", title(cached, 3).getText().toString());
        assertNotNull(((ImageView) ((GridView) cached.findViewById(R.id.gridView)).getChildAt(3).findViewById(R.id.imageViewThumbnail)).getDrawable());

        // more.xml was not opened earlier in this test, so with the server down the grid must end
        // on the message.
        ActivityGrid nothing = open(grid("grid", "more.xml"));
        assertEquals(View.VISIBLE, nothing.findViewById(R.id.linearLayoutMessage).getVisibility());
    }
}
