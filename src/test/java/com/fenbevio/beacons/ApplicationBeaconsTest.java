/*
 * Robolectric tests of the ApplicationBeacons application class, which monitors beacon regions and
 * turns the beacons it finds into notifications. setUp starts the stub server, takes the
 * Robolectric application as ApplicationBeacons, attaches a BeaconHost and gets the notification
 * manager. startMonitoring hands initializeBeacons one region for BeaconHost.UUID_RADAR.
 * notification finds a posted notification by its text, and opens reads the intent saved in its
 * content PendingIntent. The tests cover messages from the server and from the offline table, the
 * tracking reminder and disabling the regions.
 */
package com.fenbevio.beacons;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenbevio.beaconradar.BeaconRadar;
import com.fenbevio.dialog.DialogActivity;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;

import stubs.server.StubServer;

import static com.fenbevio.TestHelper.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationBeaconsTest {
    private static final String HUT = "Hot drinks at the summit hut until 4 pm.";

    private StubServer server;
    private ApplicationBeacons application;
    private BeaconHost host;
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        // The cast works only when the test application is an ApplicationBeacons.
        application = (ApplicationBeacons) RuntimeEnvironment.getApplication();
        host = new BeaconHost(application, true, true);
        notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    private void startMonitoring() {
        ArrayList<Region> regions = new ArrayList<Region>();
        // The null second and third identifiers act as wildcards, so every major and minor of the
        // UUID matches.
        regions.add(new Region("radar", Identifier.parse(BeaconHost.UUID_RADAR), null, null));
        application.initializeBeacons(regions);
    }

    private Notification notification(String text) {
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            // Matches on content text; the first match is returned, or null when none is posted.
            if (text.equals(shadowOf(notification).getContentText().toString()))
                return notification;
        }
        return null;
    }

    private Intent opens(Notification notification) {
        // getSavedIntent gives the intent wrapped by the PendingIntent, so its target and extras
        // can be checked.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void theMessagesOfTheBeaconsFoundBecomeNotifications() throws Exception {
        host.inRange(1, 1, -60);
        host.inRange(1, 2, -70);
        // 8/8 has the strongest signal but is expected to give no notification: exactly two are
        // expected, from beacons 1/1 and 1/2.
        host.inRange(8, 8, -50);
        startMonitoring();

        host.runUntil(() -> notification("Welcome to the valley station!") != null && notification(HUT) != null);
        assertEquals(2, shadowOf(notificationManager).getAllNotifications().size());
        Intent welcome = opens(notification("Welcome to the valley station!"));
        // The welcome message opens the radar for the UUID, while the hut message opens
        // DialogActivity carrying its text.
        assertEquals(BeaconRadar.class.getName(), welcome.getComponent().getClassName());
        assertEquals(BeaconHost.UUID_RADAR, welcome.getStringExtra("url"));
        Intent hut = opens(notification(HUT));
        assertEquals(DialogActivity.class.getName(), hut.getComponent().getClassName());
        assertEquals(HUT, hut.getStringExtra("text"));
    }

    @Test
    public void offlineTheLocalBeaconTableGivesTheMessage() throws Exception {
        // The server is stopped before monitoring, so the message for 4/2 can come only from the
        // local "plist" table.
        server.stop();
        try (FileOutputStream file = application.openFileOutput("plist", Context.MODE_PRIVATE)) {
            file.write(("{\"beacons\":[{\"uuid\":\"" + BeaconHost.UUID_RADAR + "\",\"major\":4,\"minor\":2,\"message\":\"Lift 4 is open.\"}]}").getBytes("UTF-8"));
        }
        host.inRange(4, 2, -60);
        startMonitoring();

        host.runUntil(() -> notification("Lift 4 is open.") != null);
        assertEquals("Lift 4 is open.", opens(notification("Lift 4 is open.")).getStringExtra("text"));
    }

    @Test
    public void aRegisteredBeaconInRangeGivesTheTrackingReminder() throws Exception {
        signIn("bruno", "secret2");
        application.setTrackingReminder("Start tracking your ski day?", null);
        // 7/1 is registered to the signed-in account; only the reminder, tagged "trackingReminder"
        // with id 0, is expected.
        host.inRange(7, 1, -60);
        startMonitoring();

        host.runUntil(() -> shadowOf(notificationManager).getNotification("trackingReminder", 0) != null);
        assertEquals("Start tracking your ski day?", shadowOf(shadowOf(notificationManager).getNotification("trackingReminder", 0)).getContentText().toString());
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
    }

    @Test
    public void disablingTheRegionsStopsTheirMonitoring() throws Exception {
        startMonitoring();
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(application);
        // Region registration is asynchronous, so the host runs until the manager reports the one
        // region.
        host.runUntil(() -> beaconManager.getMonitoredRegions().size() == 1);

        // Disabling must leave the beacon manager with no monitored regions.
        application.disableRegions();
        host.runUntil(() -> beaconManager.getMonitoredRegions().isEmpty());
    }
}
