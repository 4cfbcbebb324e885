/*
 * Simulates the Bluetooth LE side of a device for the beacon tests. The constructor clears
 * AltBeacon's static instances and sets the LE feature and adapter state. It also registers a
 * binder, so that when the app binds BeaconService, the service is created on the first message
 * and gets every message forwarded to it. inRange adds iBeacon scan results to a list. runUntil
 * then steps time one second at a time: each step delivers that list to every active scan whose
 * filters match, idles the main looper, and runs any BeaconIntentProcessor intents that were
 * started. Call the constructor first, then inRange, then runUntil, and close at the end.
 */
package com.fenbevio.beacons;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.altbeacon.beacon.BeaconIntentProcessor;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.DetectionTracker;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static com.fenbevio.TestHelper.resetManagers;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device under the beacon tests. The Bluetooth LE radio is Robolectric's adapter and scanner;
 * the beacons put in range advertise to the scans the library runs on it. The host runs
 * AltBeacon's services as Android would: its BeaconService is bound for real, and its
 * BeaconIntentProcessor handles each intent the library starts. The library itself runs unchanged.
 */
public class BeaconHost {
    /**
     * Written into every beacon that inRange builds.
     */
    public static final String UUID_RADAR = "a0d1d6b5-4ad4-475e-89ad-6f1115352e8f";

    private final Application application;
    /**
     * Results are never removed, so each runUntil step delivers all of them again.
     */
    private final List<ScanResult> inRange = new ArrayList<ScanResult>();
    /**
     * Null until the first message on the binding creates the service; close checks it for that
     * reason.
     */
    private ServiceController<BeaconService> beaconService;
    /**
     * Wraps the binder from BeaconService.onBind and is set together with beaconService.
     */
    private Messenger beaconServiceMessenger;

    public BeaconHost(Application application, boolean bluetoothLe, boolean bluetoothOn) {
        this.application = application;
        // The library and the app keep their state in singletons: each test starts on a fresh device
        resetManagers();
        ReflectionHelpers.setStaticField(BeaconManager.class, "client", null);
        ReflectionHelpers.setStaticField(MonitoringStatus.class, "sInstance", null);
        ReflectionHelpers.setStaticField(DetectionTracker.class, "sDetectionTracker", null);
        // Granted at installation to an app that targets API 22
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Both flags come from the arguments, so a test can run the library on a device without LE
        // or with Bluetooth off.
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        // The BeaconService is created when its first client message comes, once the app has set
        // up its parsers, as Android creates a bound service when the app binds it
        Messenger binding = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (beaconService == null) {
                    // The service is created only once; every later message reuses the same
                    // messenger.
                    beaconService = Robolectric.buildService(BeaconService.class).create();
                    beaconServiceMessenger = new Messenger(beaconService.get().onBind(new Intent(application, BeaconService.class)));
                }
                try {
                    // A copy is sent because the looper recycles the incoming message as soon as
                    // handleMessage returns.
                    beaconServiceMessenger.send(Message.obtain(message));
                } catch (RemoteException e) {
                    // A failed send is rethrown unchecked so the test fails where delivery broke.
                    throw new IllegalStateException(e);
                }
            }
        });
        // Every bindService for BeaconService now gets this handler's binder, so the library's
        // messages reach the code above.
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, BeaconService.class), binding.getBinder());
    }

    /** Puts an iBeacon with the radar's uuid in range of the radio. */
    public void inRange(int major, int minor, int rssi) {
        UUID uuid = UUID.fromString(UUID_RADAR);
        // Layout: 9 header bytes, the 16 uuid bytes at 9 to 24, major at 25 and 26, minor at 27
        // and 28, and one last byte at 29.
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < 8; i++) {
            // Takes byte i of each 64-bit half, most significant first: i = 0 shifts by 56 and
            // keeps the top byte, i = 7 keeps the lowest.
            record[9 + i] = (byte) (uuid.getMostSignificantBits() >>> (56 - 8 * i));
            record[17 + i] = (byte) (uuid.getLeastSignificantBits() >>> (56 - 8 * i));
        }
        // Major and minor are stored big-endian, keeping only their low 16 bits: major 258 puts
        // 0x01 at 25 and 0x02 at 26.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) -59;
        // The address is made from the low bytes of major and minor, so major 9, minor 1 gives
        // 00:11:22:33:09:01. The rssi argument goes into the result and the timestamp is 0.
        inRange.add(new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("00:11:22:33:%02X:%02X", major & 0xff, minor & 0xff)),
                ScanRecord.parseFromBytes(record), rssi, 0));
    }

    /**
     * Lets time pass on the device, a second a step, until the condition holds. Each step the
     * beacons in range advertise: every running scan whose filters match (an empty list matches
     * all, as on Android) receives them.
     */
    public void runUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 400 steps. The condition is checked before each step, so a condition that
        // already holds returns without delivering anything.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            // The library starts and stops its scans on its own thread: a copy without an iterator
            for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().toArray(new ShadowBluetoothLeScanner.ScanParams[0])) {
                for (ScanResult result : inRange) {
                    // A null filter list is treated like an empty one; otherwise a single matching
                    // filter is enough.
                    if (scan.scanFilters() == null || scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result)))
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            // The library parses scan results on its own threads
            Thread.sleep(25);
            // Runs the main-thread work due within the second, including whatever the library's
            // threads posted during the sleep.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent intent;
            // Drains the started services every step; intents for anything other than
            // BeaconIntentProcessor are dropped.
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                if (BeaconIntentProcessor.class.getName().equals(intent.getComponent().getClassName())) {
                    BeaconIntentProcessor processor = Robolectric.buildService(BeaconIntentProcessor.class, intent).create().get();
                    // Called by reflection because building and creating the service does not run
                    // onHandleIntent.
                    ReflectionHelpers.callInstanceMethod(processor, "onHandleIntent", ClassParameter.from(Intent.class, intent));
                }
            }
        }
        // Fails the test when all 400 steps pass without the condition holding.
        assertTrue(condition.getAsBoolean());
    }

    public void close() {
        // Nothing to destroy if no message ever reached the binding.
        if (beaconService != null)
            beaconService.destroy();
    }
}
