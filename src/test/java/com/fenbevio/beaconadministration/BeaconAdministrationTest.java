/*
 * Robolectric tests of BeaconAdministration, which lists the signed-in user's registered beacons
 * and offers a menu for each one. setUp starts the stub server and a BeaconHost, and tearDown
 * closes both. start builds the activity and runs the host until the loading overlay is gone. row
 * and pick reach the first list item and its dialog menu, and registered returns the first beacon
 * stored on the server, so a test can change the server's data before start or check what the
 * screen sent. The tests cover rename, report stolen, delete, the rent-id menu, the offline list
 * and the login redirect.
 */
package com.fenbevio.beaconadministration;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branofen.login.Login;
import com.fenbevio.beacons.BeaconHost;
import com.fenbevio.dashoechste.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

import static com.fenbevio.TestHelper.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeaconAdministrationTest {
    private StubServer server;
    private BeaconHost host;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        host = new BeaconHost(RuntimeEnvironment.getApplication(), true, true);
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    private BeaconAdministration start(Intent intent) throws Exception {
        BeaconAdministration activity = Robolectric.buildActivity(BeaconAdministration.class, intent).setup().get();
        // The overlay turning GONE marks the end of loading: from the server, or in the offline
        // test from what an earlier run stored.
        host.runUntil(() -> activity.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE);
        return activity;
    }

    private static TextView row(BeaconAdministration activity, int id) {
        ListView listView = activity.findViewById(R.id.listView);
        // Builds row 0 straight from the adapter, so the view reflects the adapter's current data.
        return (TextView) listView.getAdapter().getView(0, null, listView).findViewById(id);
    }

    /** Opens the beacon's menu and picks an entry. */
    private static void pick(BeaconAdministration activity, int entry) {
        shadowOf((ListView) activity.findViewById(R.id.listView)).performItemClick(0);
        // The first click opens a dialog with its own ListView, and entry is a position in that
        // menu: the tests use 0 to rename, 2 to report stolen and 1 to delete.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).performItemClick(entry);
    }

    private JSONObject registered() throws Exception {
        // Returns the server's live JSON object, so a put on it changes what the screen will load
        // next.
        return server.array("registered_beacons").getJSONObject(0);
    }

    @Test
    public void renamesReportsStolenAndDeletesARegisteredBeacon() throws Exception {
        signIn("bruno", "secret2");
        BeaconAdministration activity = start(new Intent());
        assertEquals("Race skis", row(activity, R.id.textViewTitle).getText().toString());

        pick(activity, 0);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.editTextMessage)).setText("Slalom skis");
        rename.findViewById(R.id.button1).performClick();
        // The rename request runs in the background; the row shows the new title only after the
        // reply, and the server copy is checked after that.
        host.runUntil(() -> "Slalom skis".equals(row(activity, R.id.textViewTitle).getText().toString()));
        assertEquals("Slalom skis", registered().getString("name"));

        // The report restarts the screen, which shows the new state
        pick(activity, 2);
        // Reporting finishes this instance; its next started intent is replayed through start, so
        // a new instance loads the updated list.
        host.runUntil(() -> activity.isFinishing());
        assertTrue(registered().getBoolean("stolen"));
        BeaconAdministration restarted = start(shadowOf(activity).getNextStartedActivity());
        assertEquals("Reported as stolen", row(restarted, R.id.textViewSubtitle).getText().toString());

        pick(restarted, 1);
        host.runUntil(() -> restarted.findViewById(R.id.textViewText).getVisibility() == View.VISIBLE);
        // After the delete, both the adapter and the server's registered list are empty.
        assertEquals(0, ((ListView) restarted.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(0, server.array("registered_beacons").length());
    }

    @Test
    public void withRentIdsABeaconWithoutMajorOpensTheOwnersMenu() throws Exception {
        signIn("bruno", "secret2");
        // The rent major ids are stored as a JSON array string before start, so they are present
        // when the list is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", 0).edit().putString("beaconRentMajorIds", "[7]").commit();
        // An empty major on the registered beacon is the case under test; its menu is still
        // expected to have three entries.
        registered().put("major", "");
        BeaconAdministration activity = start(new Intent());

        shadowOf((ListView) activity.findViewById(R.id.listView)).performItemClick(0);
        assertEquals(3, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void offlineItShowsTheLastListItGot() throws Exception {
        signIn("bruno", "secret2");
        start(new Intent());
        // Stopping the server after a successful first load leaves the second instance only what
        // that load stored.
        server.stop();

        BeaconAdministration offline = start(new Intent());
        assertEquals("Race skis", row(offline, R.id.textViewTitle).getText().toString());
    }

    @Test
    public void withoutASessionItOpensLogin() throws Exception {
        // No signIn here, so no credentials are stored and the screen is expected to start Login
        // for a result.
        BeaconAdministration activity = Robolectric.buildActivity(BeaconAdministration.class).setup().get();
        host.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
