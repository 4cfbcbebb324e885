/*
 * Drives the Friends screen under Robolectric against a StubServer that is started fresh for each
 * test. Each test signs in through TestHelper and opens the activity with open(). It then checks
 * the list, the search filter, the map pins, the marker dialog, ending a friendship, the
 * AddFriends result, the offline cache and the redirect to Login. resetManagers runs before the
 * server starts so that manager state from an earlier test does not carry over. tearDown stops
 * whichever server the field holds at the end, including one restarted inside a test.
 */
package com.branofen.friends;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.branofen.login.Login;
import com.branofen.manager.CacheManager;
import com.branofen.overlay.ItemizedOverlayCustom;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import fenbevio.branofen.R;
import stubs.server.StubServer;

import static com.fenbevio.TestHelper.moveTo;
import static com.fenbevio.TestHelper.resetManagers;
import static com.fenbevio.TestHelper.signIn;
import static com.fenbevio.TestHelper.tap;
import static com.fenbevio.TestHelper.text;
import static com.fenbevio.TestHelper.toastText;
import static com.fenbevio.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FriendsTest {

    /**
     * Reassigned by withoutAConnectionTheCachedListShows after a restart, so tearDown always stops
     * the newest instance.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        resetManagers();
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the activity through its whole lifecycle, then blocks until one of three end states:
     * the loading frame is gone, the message view is visible (error or offline), or another
     * activity has been queued (such as Login after a failed check). peekNextStartedActivity
     * leaves that intent queued, so a test can still take it with getNextStartedActivity.
     */
    private static Friends open() throws Exception {
        Friends friends = Robolectric.buildActivity(Friends.class).setup().get();
        waitFor(() -> friends.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE
                || friends.findViewById(R.id.textViewMessage).getVisibility() == View.VISIBLE
                || shadowOf(friends).peekNextStartedActivity() != null);
        return friends;
    }

    /**
     * Returns the topmost overlay. It synchronizes on the overlay list so that size and get see
     * one consistent list while waitFor polls. On an empty list the index is -1 and get throws, so
     * call it only once pins exist.
     */
    private static Object lastOverlay(MapView mapView) {
        synchronized (mapView.getOverlays()) {
            return mapView.getOverlays().get(mapView.getOverlays().size() - 1);
        }
    }

    @Test
    public void listsFiltersShowsThePinsAndAbandonsAFriendship() throws Exception {
        signIn("anna", "secret1");
        moveTo(47.2692, 11.4041);
        Friends friends = open();
        ListView listView = friends.findViewById(R.id.listView);
        assertEquals(1, listView.getAdapter().getCount());
        FriendsListItem bruno = (FriendsListItem) listView.getAdapter().getItem(0);
        assertEquals("bruno", bruno.getUsername());
        // The distance is a number followed by a unit. moveTo gave the device a position, so a
        // distance can be computed, and either km or mi is accepted.
        assertTrue(bruno.getDistance().matches("[0-9.]+ (km|mi)"));

        ((EditText) friends.findViewById(R.id.editTextSearchFriends)).setText("zz");
        waitFor(() -> listView.getAdapter().getCount() == 0);
        friends.findViewById(R.id.imageViewReset).performClick();
        waitFor(() -> listView.getAdapter().getCount() == 1);

        MapView mapView = friends.findViewById(R.id.mapView);
        // Kept so the wait below can tell that the location button drew a new pin overlay, not
        // just left the old one on top.
        Object firstPins = lastOverlay(mapView);
        friends.findViewById(R.id.imageButtonLocation).performClick();
        assertEquals(View.VISIBLE, mapView.getVisibility());
        // the pins are drawn again
        waitFor(() -> lastOverlay(mapView) instanceof ItemizedOverlayCustom && lastOverlay(mapView) != firstPins);
        assertEquals(1, ((ItemizedOverlayCustom) lastOverlay(mapView)).size());
        // GeoPoint takes integer micro-degrees, so each coordinate is multiplied by 1E6 and
        // truncated; for example, 47.5 becomes 47500000. The point is then projected to screen
        // pixels.
        Point pin = mapView.getProjection().toPixels(new GeoPoint((int) (bruno.getLatitude() * 1E6), (int) (bruno.getLongitude() * 1E6)), null);
        // Moves the tap 5 pixels up from the projected anchor so that it lands on the pin.
        pin.y -= 5;
        tap(mapView, pin.x, pin.y);
        Dialog marker = ShadowDialog.getLatestDialog();
        assertTrue(marker.isShowing());
        marker.findViewById(R.id.imageButton).performClick();
        Intent detail = shadowOf(friends).getNextStartedActivity();
        assertEquals(FriendsDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals("bruno", detail.getStringExtra("username"));
        // Opening the detail screen must leave the friends screen open.
        assertFalse(friends.isFinishing());

        // Calls the long-click listener directly for position 0 without a row view; it opens the
        // confirmation dialog whose button1 confirms.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        waitFor(() -> "You are no longer friends with bruno.".equals(toastText()));
        waitFor(() -> listView.getAdapter().getCount() == 0);
        // The server's friendship list is empty as well, so the removal reached the server and not
        // only the adapter.
        assertEquals(0, server.array("friendships").length());
    }

    @Test
    public void aFriendAddedOnAddFriendsRestartsTheList() throws Exception {
        signIn("anna", "secret1");
        Friends friends = open();

        friends.findViewById(R.id.imageButtonAddFriends).performClick();
        Intent addFriends = shadowOf(friends).getNextStartedActivity();
        assertEquals(AddFriends.class.getName(), addFriends.getComponent().getClassName());
        // Delivers an OK result with refresh=true from AddFriends; the screen is expected to
        // finish and start a new Friends rather than reload in place.
        shadowOf(friends).receiveResult(addFriends, Activity.RESULT_OK, new Intent().putExtra("refresh", true));

        assertTrue(friends.isFinishing());
        assertEquals(Friends.class.getName(), shadowOf(friends).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutAConnectionTheCachedListShows() throws Exception {
        signIn("anna", "secret1");
        // Stopped before the first open, while nothing is cached yet, so the no-connection message
        // is shown.
        server.stop();
        Friends offline = open();
        assertEquals(offline.getString(R.string.it_no_internet_connection_available),
                ((android.widget.TextView) offline.findViewById(R.id.textViewMessage)).getText().toString());

        server = StubServer.start();
        // One open while online fills the cache; the open after stopping the server must then show
        // the cached entry.
        open();
        server.stop();
        Friends cached = open();
        ListView listView = cached.findViewById(R.id.listView);
        assertEquals("bruno", ((FriendsListItem) listView.getAdapter().getItem(0)).getUsername());
    }

    @Test
    public void aCachedAnswerWithoutFriendsShowsAnError() throws Exception {
        signIn("anna", "secret1");
        Application app = RuntimeEnvironment.getApplication();
        // Seeds the cache entry for the friends-list URL with an answer that holds only an error.
        // Offline, that cached answer yields the generic unknown-error text, not the server's own
        // message.
        CacheManager.getInstance(app).saveData(app.getString(R.string.url_base) + app.getString(R.string.url_friends_list),
                "{\"error\": \"The service is down for maintenance.\"}");
        server.stop();
        Friends friends = open();
        assertEquals(friends.getString(R.string.it_an_unknown_error_has_occurred), text(friends, R.id.textViewMessage));
    }

    @Test
    public void withoutAValidSignInLoginOpens() throws Exception {
        // A wrong password makes the session check fail, so Friends starts Login instead of
        // loading, passing the cookie extra asserted below.
        signIn("anna", "wrong");
        Friends friends = open();

        Intent login = shadowOf(friends).getNextStartedActivity();
        assertEquals(Login.class.getName(), login.getComponent().getClassName());
        assertEquals("doesn't work", login.getStringExtra("cookie"));
    }
}
