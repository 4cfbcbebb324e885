/*
 * Robolectric tests for the snow report screen, whose JSON, pages and sponsor image come from the
 * stub server under its own snowreport path. setUp stores a sponsors entry as CoverPicture would,
 * giving the header its image, height and tap target. Tests check the report fields, the forecast
 * rows, the avalanche and sponsor taps, and the offline cache path.
 */
package com.fenbevio.snowreport;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branofen.web.Web;
import com.fenbevio.dashoechste.R;
import com.fenbevio.regions.FragmentSummerResortListSimpleTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StubServer;

import static com.fenbevio.TestHelper.text;
import static com.fenbevio.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SnowReportTest {

    /**
     * Narrower than the summer test's CONTENT: every URL here lies in the snowreport folder.
     */
    private static final String CONTENT = "http://localhost:8089/content/snowreport/";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        FragmentSummerResortListSimpleTest.resetManagers();
        // the sponsors of the app configuration, as CoverPicture stores them
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", 0).edit()
                .putString("sponsors", "{\"snowYr\": {\"height\": 50, \"backgroundImage\": \"" + CONTENT + "sponsor.png\", \"type\": \"web\", \"url\": \"" + CONTENT + "sponsor.html\"}}")
                .commit();
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static SnowReport open() throws Exception {
        SnowReport activity = Robolectric.buildActivity(SnowReport.class, new Intent().putExtra("url", CONTENT + "snow_report.json")).setup().get();
        // Ready once forecast rows are present or the message is shown.
        waitFor(() -> ((LinearLayout) activity.findViewById(R.id.linearLayoutItems)).getChildCount() > 0
                || activity.findViewById(R.id.linearLayoutMessage).getVisibility() == View.VISIBLE);
        return activity;
    }

    private static String startedUrl(SnowReport activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next tap's
        // activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Web.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    @Test
    public void showsTheReportTheForecastAndTheSponsorAndTapsOpenTheirPages() throws Exception {
        SnowReport activity = open();

        assertEquals("Stubaier Gletscher, 3210 m", text(activity, R.id.textViewNameAltitude));
        // The existing snow as a lowest-to-highest range in cm.
        assertEquals("80-180 cm", text(activity, R.id.textViewExistingSnowHeight));
        assertEquals("Powder", text(activity, R.id.textViewExistingSnowCondition));
        // Only the start is fixed; the text in parentheses is not asserted.
        assertTrue(text(activity, R.id.textViewNewSnow).startsWith("25 cm ("));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewPowderAlert).getVisibility());
        assertEquals(R.drawable.warning_level_3, shadowOf(((ImageView) activity.findViewById(R.id.imageViewAvalancheWarningLevel)).getDrawable()).getCreatedFromResId());
        // two days with their six periods, then the credits
        LinearLayout items = (LinearLayout) activity.findViewById(R.id.linearLayoutItems);
        assertEquals(9, items.getChildCount());
        assertEquals("12 cm", ((TextView) items.getChildAt(0).findViewById(R.id.textViewSnowHeight)).getText().toString());
        assertEquals("5 cm", ((TextView) items.getChildAt(1).findViewById(R.id.textViewSnowHeight)).getText().toString());

        // The avalanche warning block opens avalanche.html in Web.
        activity.findViewById(R.id.frameLayoutAvalancheWarning).performClick();
        assertEquals(CONTENT + "avalanche.html", startedUrl(activity));

        // The sponsor header loads its image on its own; the tap waits until that loading is done.
        waitFor(() -> activity.findViewById(R.id.frameLayoutLoadingHeader).getVisibility() == View.GONE);
        activity.findViewById(R.id.frameLayoutHeader).performClick();
        assertEquals(CONTENT + "sponsor.html", startedUrl(activity));
    }

    @Test
    public void offlineTheCacheIsShownAndWithoutCacheTheMessage() throws Exception {
        server.stop();
        assertEquals(View.VISIBLE, open().findViewById(R.id.linearLayoutMessage).getVisibility());

        server = StubServer.start();
        open();
        server.stop();
        // With the server stopped, a third open shows the report cached by the second.
        assertEquals("Stubaier Gletscher, 3210 m", text(open(), R.id.textViewNameAltitude));
    }
}
