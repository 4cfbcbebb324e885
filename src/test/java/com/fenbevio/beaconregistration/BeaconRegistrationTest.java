/*
 * Robolectric tests of BeaconRegistration, which scans for beacons of the UUID in the "url" extra
 * and registers the chosen one on the stub server, either plainly or, with the "rent" extra, as a
 * rented beacon. setUp starts the server and a BeaconHost and stores one account's credentials, so
 * every test runs signed in. choose waits for the scan list and clicks its first item, returning
 * the dialog that opens; lastRegistered reads the newest entry the server stored. The tests check
 * order and naming, the rent filter and period, the retry after an empty scan and the server's
 * refusal.
 */
package com.fenbevio.beaconregistration;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenbevio.beacons.BeaconHost;
import com.fenbevio.dashoechste.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import stubs.server.StubServer;

import static com.fenbevio.TestHelper.signIn;
import static com.fenbevio.TestHelper.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeaconRegistrationTest {
    private StubServer server;
    private BeaconHost host;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        host = new BeaconHost(RuntimeEnvironment.getApplication(), true, true);
        signIn("anna", "secret1");
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    private static BeaconRegistration start(boolean rent) {
        // The boolean goes into the "rent" extra and selects the plain or the rent flow.
        return Robolectric.buildActivity(BeaconRegistration.class, new Intent().putExtra("url", BeaconHost.UUID_RADAR).putExtra("rent", rent)).setup().get();
    }

    private JSONObject lastRegistered() throws Exception {
        JSONArray registered = server.array("registered_beacons");
        // The newest registration is the last element; on an empty array the index is -1 and
        // getJSONObject throws.
        return registered.getJSONObject(registered.length() - 1);
    }

    /** Waits for the list of the beacons found and chooses the first. */
    private Dialog choose(BeaconRegistration activity) throws Exception {
        ListView listView = activity.findViewById(R.id.listView);
        // Waiting for the adapter as well means performItemClick has items to click.
        host.runUntil(() -> activity.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE && listView.getAdapter() != null);
        shadowOf(listView).performItemClick(0);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void registersTheBeaconChosenUnderAName() throws Exception {
        // 3/2 is stronger than 3/1, so the expected list has 3/2 first, with default names "Beacon
        // major/minor".
        host.inRange(3, 1, -70);
        host.inRange(3, 2, -50);
        BeaconRegistration activity = start(false);

        Dialog dialog = choose(activity);
        ListView listView = activity.findViewById(R.id.listView);
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("Beacon 3/2", ((BeaconRegistrationItem) listView.getAdapter().getItem(0)).getName());
        assertEquals("Beacon 3/1", ((BeaconRegistrationItem) listView.getAdapter().getItem(1)).getName());
        ((EditText) dialog.findViewById(R.id.editTextMessage)).setText("Powder skis");
        dialog.findViewById(R.id.button1).performClick();

        host.runUntil(() -> "Successfully registered.".equals(toastText()));
        JSONObject registered = lastRegistered();
        assertEquals("Powder skis", registered.getString("name"));
        assertEquals(1, registered.getInt("user_id"));
        // The server stores major and minor as strings, along with the name typed in the dialog.
        assertEquals("3", registered.getString("major"));
        assertEquals("2", registered.getString("minor"));
    }

    @Test
    public void rentsABeaconOfTheRentListForTheDaysChosen() throws Exception {
        // Only major 9 is in the rent list, so of 9/4 and 3/1 the list should hold just 9/4, named
        // "Rent beacon 9/4".
        RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", 0).edit().putString("beaconRentMajorIds", "[9]").commit();
        host.inRange(9, 4, -70);
        host.inRange(3, 1, -50);
        BeaconRegistration activity = start(true);

        Dialog dialog = choose(activity);
        assertEquals(1, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(2);
        // Idling lets the spinner's selection callback run before the button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.button1).performClick();

        host.runUntil(() -> "Successfully registered.".equals(toastText()));
        JSONObject registered = lastRegistered();
        assertEquals("Rent beacon 9/4", registered.getString("name"));
        // rent_until is parsed as UTC with milliseconds; the quoted Z matches only the literal
        // letter.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long ahead = format.parse(registered.getString("rent_until")).getTime() - System.currentTimeMillis();
        // rent_until must lie 3 × 86,400,000 ms ahead, give or take one hour; a value 259,200,500
        // ms ahead passes, and one 255,000,000 ms ahead is 4,200,000 ms off and fails.
        assertTrue(Math.abs(ahead - 3 * 86400000L) < 3600000L);
    }

    @Test
    public void offersARetryWhenNothingIsFoundAndShowsTheServersRefusal() throws Exception {
        BeaconRegistration activity = start(false);
        // With nothing in range the scan ends by showing the retry button and a no-beacons text.
        host.runUntil(() -> activity.findViewById(R.id.buttonRetry).getVisibility() == View.VISIBLE);
        assertEquals("No beacons found.", ((TextView) activity.findViewById(R.id.textViewText)).getText().toString());

        // Bruno's skis come in range; Anna cannot register them
        host.inRange(7, 1, -60);
        // Retry starts a new scan, which now finds 7/1.
        activity.findViewById(R.id.buttonRetry).performClick();
        Dialog dialog = choose(activity);
        ((EditText) dialog.findViewById(R.id.editTextMessage)).setText("Found skis");
        dialog.findViewById(R.id.button1).performClick();

        // The refusal shows a new dialog, so waiting until the latest dialog is no longer the
        // naming dialog catches it.
        host.runUntil(() -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals("This beacon is already registered.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewText)).getText().toString());
        // The server's list keeps its single entry: nothing was added.
        assertEquals(1, server.array("registered_beacons").length());
    }
}
