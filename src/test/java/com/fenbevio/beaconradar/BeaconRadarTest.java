/*
 * Robolectric tests of BeaconRadar, which shows the beacons of one UUID that are in range, on a
 * radar view and in a list. setUp starts the stub server and a BeaconHost; as
 * saysWhenTheDeviceCannotScan shows, its two flags stand for scanning support and Bluetooth being
 * on. inRange places a beacon by major, minor and signal strength, and runUntil drives the work
 * until a condition holds. start opens the radar for BeaconHost.UUID_RADAR. The tests check
 * ordering by signal, details from the server or the local "plist" file, the tap on the radar, the
 * device messages, the empty case and the login redirect.
 */
package com.fenbevio.beaconradar;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.branofen.login.Login;
import com.fenbevio.beacons.BeaconHost;
import com.fenbevio.dashoechste.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

import stubs.server.StubServer;

import static com.fenbevio.TestHelper.signIn;
import static com.fenbevio.TestHelper.tap;
import static com.fenbevio.TestHelper.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BeaconRadarTest {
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

    private static BeaconRadar start() {
        // The radar's UUID is passed in the "url" extra.
        return Robolectric.buildActivity(BeaconRadar.class, new Intent().putExtra("url", BeaconHost.UUID_RADAR)).setup().get();
    }

    private static boolean shown(BeaconRadar activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void listsTheBeaconsInRangeByTheirSignalWithTheirDetails() throws Exception {
        signIn("anna", "secret1");
        // -55 is a stronger signal than -80, so beacon 1/2 ("Summit hut") is expected before 1/1
        // ("Valley station").
        host.inRange(1, 1, -80);
        host.inRange(1, 2, -55);
        // 9/9 has the strongest signal of all, yet the list is expected to hold only the two
        // beacons of major 1.
        host.inRange(9, 9, -40);
        BeaconRadar activity = start();
        ListView listView = activity.findViewById(R.id.listView);

        host.runUntil(() -> !shown(activity, R.id.frameLayoutLoading));
        assertEquals(2, listView.getAdapter().getCount());
        BeaconRadarItem first = (BeaconRadarItem) listView.getAdapter().getItem(0);
        assertEquals("Summit hut", first.getTitle());
        assertEquals("Hot drinks until 4 pm", first.getSubtitle());
        assertEquals("Valley station", ((BeaconRadarItem) listView.getAdapter().getItem(1)).getTitle());

        // The strongest beacon is drawn straight above the radar's centre
        View radar = activity.findViewById(R.id.beaconRadarView);
        // Steps upward from the centre in 8-pixel steps and taps until the dialog shows, since the
        // exact drawn point is not fixed; the loop also stops at the top edge.
        for (int y = radar.getHeight() / 2; y > 0 && !shown(activity, R.id.frameLayoutDialog); y -= 8)
            tap(radar, radar.getWidth() / 2, y);
        assertEquals("Summit hut", text(activity.getWindow().getDecorView(), R.id.textViewTitleDialog));
        activity.findViewById(R.id.frameLayoutDialog).performClick();

        // The valley station's image is loaded for its dialog
        host.runUntil(() -> ((BeaconRadarItem) listView.getAdapter().getItem(1)).isImageLoaded());
        assertNotNull(((BeaconRadarItem) listView.getAdapter().getItem(1)).getImageData());
        // The list button swaps the views: the list becomes visible and the radar gone.
        activity.findViewById(R.id.buttonList).performClick();
        assertEquals(View.VISIBLE, listView.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.beaconRadarView).getVisibility());
    }

    @Test
    public void saysWhenTheDeviceCannotScan() throws Exception {
        // No scanning support with Bluetooth on: the message must be the unsupported-device string
        // resource.
        host = new BeaconHost(RuntimeEnvironment.getApplication(), false, true);
        BeaconRadar activity = start();
        host.runUntil(() -> shown(activity, R.id.textViewMessage));
        assertEquals(activity.getString(R.string.we_are_sorry_the_beacon_technology_is_not_supported_by_your_device), text(activity.getWindow().getDecorView(), R.id.textViewMessage));

        // Scanning supported but Bluetooth off gives a second message, checked as literal text.
        host = new BeaconHost(RuntimeEnvironment.getApplication(), true, false);
        BeaconRadar bluetoothOff = start();
        host.runUntil(() -> shown(bluetoothOff, R.id.textViewMessage));
        assertEquals("Please turn on Bluetooth.", text(bluetoothOff.getWindow().getDecorView(), R.id.textViewMessage));
    }

    @Test
    public void withNothingInRangeTheRadarStaysEmpty() throws Exception {
        BeaconRadar activity = start();
        host.runUntil(() -> !shown(activity, R.id.frameLayoutLoading));
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
        // With no beacon in range the stub server log stays empty, so no request was sent at all.
        assertTrue(server.log.isEmpty());
    }

    @Test
    public void beaconsTheServerDoesNotKnowComeFromTheLocalTable() throws Exception {
        // Writes the local beacon table to the app's private "plist" file before start; beacon 5/5
        // is defined only there.
        try (FileOutputStream file = RuntimeEnvironment.getApplication().openFileOutput("plist", Context.MODE_PRIVATE)) {
            file.write(("{\"beacons\":[{\"uuid\":\"" + BeaconHost.UUID_RADAR + "\",\"major\":5,\"minor\":5,\"title\":\"Ticket office\"}]}").getBytes("UTF-8"));
        }
        signIn("anna", "secret1");
        host.inRange(5, 5, -60);
        BeaconRadar activity = start();
        ListView listView = activity.findViewById(R.id.listView);
        host.runUntil(() -> !shown(activity, R.id.frameLayoutLoading));
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("Ticket office", ((BeaconRadarItem) listView.getAdapter().getItem(0)).getTitle());
    }

    @Test
    public void withoutASessionItOpensLogin() throws Exception {
        // A beacon is in range but no credentials are stored, so the radar is expected to start
        // Login.
        host.inRange(1, 1, -60);
        BeaconRadar activity = start();
        host.runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(Login.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
