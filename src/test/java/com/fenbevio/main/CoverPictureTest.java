/*
 * Tests of the CoverPicture launcher. start binds BeaconService inside the app's process, launches
 * the manifest's launch intent, and waits for the tab buttons or the message. page finds pager
 * fragments by their tag. The tests check the configured tabs and what the configuration writes to
 * preferences, SponsorManager and both beacon managers. They also check the back key and the swipe
 * lock on the summer tab, and the offline start with and without a saved configuration.
 */
package com.fenbevio.main;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevio.dashoechste.R;
import com.fenbevio.grid.FragmentGrid;
import com.fenbevio.manager.SponsorManager;
import com.fenbevio.regions.FragmentSummerResortListSimple;
import com.fenbevio.trackersummary.FragmentTrackerSummary;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.BeaconService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StubServer;

import static com.fenbevio.TestHelper.resetManagers;
import static com.fenbevio.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoverPictureTest {

    /**
     * Nulled by tests that stop it early, so tearDown skips it.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        resetManagers();
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
    }

    /**
     * Starts the launcher as Android does, with AltBeacon's BeaconService answering its binding in
     * the app's process, and waits until the configuration is loaded.
     */
    public static ActivityController<CoverPicture> start() throws InterruptedException {
        Application application = RuntimeEnvironment.getApplication();
        Intent beaconService = new Intent(application, BeaconService.class);
        // The service is created here and its onBind binder registered, so a bindService from the
        // app gets that binder directly, with no forwarding handler as in BeaconHost.
        shadowOf(application).setComponentNameAndServiceForBindService(beaconService.getComponent(),
                Robolectric.buildService(BeaconService.class, beaconService).create().get().onBind(beaconService));
        ActivityController<CoverPicture> controller = Robolectric.buildActivity(CoverPicture.class,
                application.getPackageManager().getLaunchIntentForPackage(application.getPackageName())).setup();
        // the tab pages have loading views of their own: these are the start screen's
        waitFor(() -> ((LinearLayout) controller.get().findViewById(R.id.linearLayoutButtons)).getChildCount() > 0
                || controller.get().findViewById(R.id.linearLayoutMessage).getVisibility() == View.VISIBLE);
        return controller;
    }

    /** The fragment that the pager shows at the position. */
    public static Object page(CoverPicture activity, int position) {
        // Tag is android:switcher:<pager id>:<position>; the result is null while no fragment
        // carries that tag, for instance before the page is created.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position);
    }

    private static String tabTitle(CoverPicture activity, int position) {
        // The tab buttons are the children of the button row, each a TextView, in tab order.
        return ((TextView) ((LinearLayout) activity.findViewById(R.id.linearLayoutButtons)).getChildAt(position)).getText().toString();
    }

    private static boolean swipes(ViewPager viewPager) {
        long now = SystemClock.uptimeMillis();
        // The return of onTouchEvent for a single touch-down at 100, 100 is taken as whether
        // swiping is on.
        return viewPager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
    }

    @Test
    public void showsTheConfiguredTabsAndHandsTheConfigurationOn() throws Exception {
        CoverPicture activity = start().get();

        LinearLayout tabs = (LinearLayout) activity.findViewById(R.id.linearLayoutButtons);
        assertEquals(3, tabs.getChildCount());
        assertEquals("Menu", tabTitle(activity, 0));
        assertEquals("Summer", tabTitle(activity, 1));
        assertEquals("Tracker", tabTitle(activity, 2));
        assertTrue(page(activity, 0) instanceof FragmentGrid);
        assertTrue(page(activity, 1) instanceof FragmentSummerResortListSimple);

        tabs.getChildAt(2).performClick();
        // The tracker page is awaited after the click instead of being asserted at once.
        waitFor(() -> page(activity, 2) instanceof FragmentTrackerSummary);
        assertEquals(2, activity.getViewPager().getCurrentItem());

        String content = activity.getString(R.string.url_base_no_versioning) + "content/";
        assertEquals(content + "regions/winter_detail.html?id=",
                activity.getSharedPreferences("sharedPreferences", 0).getString("winterRegionsDetailUrl", null));
        assertEquals(content + "snowreport/sponsor.png", SponsorManager.getInstance(activity).getSponsor("snowYr").getString("backgroundImage"));
        assertEquals("[9]", activity.getSharedPreferences("sharedPreferences", 0).getString("beaconRentMajorIds", null));
        // Written in full because the imported BeaconManager is AltBeacon's.
        assertTrue(com.fenbevio.beaconmanager.BeaconManager.getInstance(activity)
                .beaconFound("a0d1d6b5-4ad4-475e-89ad-6f1115352e8f", 1, 1).contains("Welcome to the valley station!"));
        // Waits until AltBeacon monitors exactly one region, then checks that its first identifier
        // is that uuid.
        waitFor(() -> BeaconManager.getInstanceForApplication(activity).getMonitoredRegions().size() == 1);
        Region region = BeaconManager.getInstanceForApplication(activity).getMonitoredRegions().iterator().next();
        assertEquals("a0d1d6b5-4ad4-475e-89ad-6f1115352e8f", region.getId1().toString());
    }

    @Test
    public void theSummerTabsSearchTakesTheBackKeyAndItsMapLockTheSwiping() throws Exception {
        CoverPicture activity = start().get();
        activity.getViewPager().setCurrentItem(1);
        FragmentSummerResortListSimple summer = (FragmentSummerResortListSimple) page(activity, 1);
        waitFor(() -> summer.getView().findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE);
        EditText search = (EditText) summer.getView().findViewById(R.id.editTextSearch);

        // the keyboard closes first, then the search is cleared, then the screen goes
        search.performClick();
        search.setText("Z");
        activity.onBackPressed();
        // The first two presses must be consumed by the summer tab; only the third lets the
        // activity finish.
        assertFalse(activity.isFinishing());
        assertEquals("Z", search.getText().toString());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("", search.getText().toString());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // the map lock turns the pager's swiping off and on
        assertTrue(swipes(activity.getViewPager()));
        summer.getView().findViewById(R.id.frameLayoutLock).performClick();
        assertFalse(swipes(activity.getViewPager()));
        summer.getView().findViewById(R.id.frameLayoutLock).performClick();
        assertTrue(swipes(activity.getViewPager()));
    }

    @Test
    public void startsOfflineFromTheCachedConfiguration() throws Exception {
        // A complete online run, taken through pause, stop and destroy, comes before the offline
        // start it is expected to feed.
        start().pause().stop().destroy();
        server.stop();
        server = null;

        CoverPicture activity = start().get();

        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.linearLayoutButtons)).getChildCount());
        assertEquals("Summer", tabTitle(activity, 1));
    }

    @Test
    public void withoutConnectionAndCacheShowsTheMessage() throws Exception {
        server.stop();
        server = null;

        CoverPicture activity = start().get();

        // No tab buttons are built when nothing could be loaded.
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.linearLayoutButtons)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutMessage).getVisibility());
    }
}
