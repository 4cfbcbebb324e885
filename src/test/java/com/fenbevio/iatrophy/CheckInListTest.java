/*
 * Tests of the check-in list against the stub server, with the user signed in and, where order
 * matters, a location set through TestHelper. open builds the activity and returns once loading is
 * done, a message shows, or another activity was started. That lets one helper cover the list, the
 * offline case and the redirect to Login. Rows are built straight from the adapter, so they need
 * not be on screen. open is static, and NotificationsServiceTest uses it to load the list before
 * creating its service.
 */
package com.fenbevio.iatrophy;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.branofen.login.Login;
import com.branofen.web.Web;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.fenbevio.dashoechste.R;
import stubs.server.StubServer;

import static com.fenbevio.TestHelper.moveTo;
import static com.fenbevio.TestHelper.resetManagers;
import static com.fenbevio.TestHelper.signIn;
import static com.fenbevio.TestHelper.toastText;
import static com.fenbevio.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CheckInListTest {

    /**
     * Replaced by a fresh server in the offline test; tearDown stops whichever one is current.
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

    static CheckInList open(Intent intent) throws Exception {
        CheckInList checkInList = Robolectric.buildActivity(CheckInList.class, intent).setup().get();
        // There are three exits. The third only peeks at the started activity without popping it,
        // so the caller can still take it with getNextStartedActivity.
        waitFor(() -> checkInList.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE
                || checkInList.findViewById(R.id.textViewMessage).getVisibility() == View.VISIBLE
                || shadowOf(checkInList).peekNextStartedActivity() != null);
        return checkInList;
    }

    private static View row(CheckInList checkInList, int position) {
        ListView listView = checkInList.findViewById(R.id.listView);
        // Asks the adapter for a new view of the position with no view to reuse, so rows fetched
        // after a click show the state after it.
        return listView.getAdapter().getView(position, null, listView);
    }

    private static String title(CheckInList checkInList, int position) {
        return ((TextView) row(checkInList, position).findViewById(R.id.textViewTitle)).getText().toString();
    }

    @Test
    public void listsTheNearestFirstChecksInAndOpensTheInfoLink() throws Exception {
        signIn("anna", "secret1");
        // Set before open, because the order asserted below depends on the location the list was
        // built with.
        moveTo(47.2861, 11.3961);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckInList.class)
                .putExtra("infoType", "web").putExtra("infoUrl", "http://localhost:8089/content/checkins/info.html");
        CheckInList checkInList = open(intent);
        assertEquals("Hungerburg", title(checkInList, 0));
        assertEquals("Seegrube", title(checkInList, 1));
        assertEquals("Patscherkofel", title(checkInList, 2));
        // Expects the count 1 followed by the multiplication sign, a comma and a space.
        assertTrue(((TextView) row(checkInList, 2).findViewById(R.id.textViewLastDate)).getText().toString().startsWith("1\u00d7, "));
        assertEquals(View.GONE, row(checkInList, 1).findViewById(R.id.imageButton).getVisibility());

        row(checkInList, 0).findViewById(R.id.imageButton).performClick();
        // The toast is awaited before the row is fetched again; only then are the checkmark and
        // the hidden button expected.
        waitFor(() -> "Checked in at Hungerburg.".equals(toastText()));
        assertEquals(View.VISIBLE, row(checkInList, 0).findViewById(R.id.imageViewCheckmark).getVisibility());
        assertEquals(View.GONE, row(checkInList, 0).findViewById(R.id.imageButton).getVisibility());
        SharedPreferences checkIns = checkInList.getSharedPreferences("checkIns", 0);
        // The tap stores one JSON entry under key 12 in the checkIns preferences; the stub server
        // is expected to hold two check_ins in total.
        assertEquals(1, new JSONArray(checkIns.getString("12", "[]")).length());
        assertEquals(2, server.array("check_ins").length());

        // Shown here because the intent carries infoType and infoUrl; the second test opens
        // without them and expects the button gone.
        checkInList.findViewById(R.id.imageButtonInfo).performClick();
        Intent info = shadowOf(checkInList).getNextStartedActivity();
        assertEquals(Web.class.getName(), info.getComponent().getClassName());
        assertEquals("http://localhost:8089/content/checkins/info.html", info.getStringExtra("url"));
    }

    @Test
    public void theBellStartsAndStopsTheNotifications() throws Exception {
        signIn("anna", "secret1");
        CheckInList checkInList = open(new Intent());
        assertEquals(View.GONE, checkInList.findViewById(R.id.imageButtonInfo).getVisibility());
        SharedPreferences notifications = checkInList.getSharedPreferences("notifications", 0);

        // Each tap flips receiveNotifications. The first start is popped with
        // getNextStartedService, and the stop with getNextStoppedService.
        checkInList.findViewById(R.id.imageButtonReceiveNotifications).performClick();
        assertTrue(notifications.getBoolean("receiveNotifications", false));
        assertEquals(NotificationsService.class.getName(), shadowOf(checkInList).getNextStartedService().getComponent().getClassName());

        checkInList.findViewById(R.id.imageButtonReceiveNotifications).performClick();
        assertFalse(notifications.getBoolean("receiveNotifications", true));
        assertEquals(NotificationsService.class.getName(), shadowOf(checkInList).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutAConnectionTheCacheShowsAndA401OpensLogin() throws Exception {
        signIn("anna", "secret1");
        // The online open comes first so that the offline open, after the server stops, has the
        // four rows to show.
        open(new Intent());
        server.stop();
        CheckInList cached = open(new Intent());
        assertEquals(4, ((ListView) cached.findViewById(R.id.listView)).getAdapter().getCount());

        // A new server is needed for the request to get an answer; after a sign-in with a
        // different password, open returns on the started activity, which must be Login.
        server = StubServer.start();
        signIn("anna", "wrong");
        CheckInList signedOut = open(new Intent());
        assertEquals(Login.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());
    }
}
