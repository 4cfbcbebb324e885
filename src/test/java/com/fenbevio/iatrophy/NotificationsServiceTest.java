/*
 * Tests of NotificationsService, which should post a notification under IN_RANGE when a fix comes
 * near a listed location. Each test signs in, opens the check-in list to load the locations,
 * writes a check-in with today's timestamp into the checkIns preferences, and creates the service.
 * It then sends fixes through moveTo: one at 47.0, 11.0 first, then the fixes under test. After
 * each fix the shadow notification manager is read.
 */
package com.fenbevio.iatrophy;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.fenbevio.TestHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.TimeUnit;

import stubs.server.StubServer;

import static com.fenbevio.TestHelper.resetManagers;
import static com.fenbevio.TestHelper.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationsServiceTest {

    /**
     * A null lookup under this id means nothing was posted, or it was cancelled.
     */
    private static final int IN_RANGE = 654;

    private StubServer server;
    private NotificationManager notificationManager;
    /**
     * Shadow of the same manager, so cancelAll on the real one clears what this returns.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        resetManagers();
        server = StubServer.start();
        notificationManager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(notificationManager);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A fix a few seconds after the last one, as the GPS gives them. */
    private static void moveTo(double latitude, double longitude) {
        // The five seconds put time between fixes. The idle after the fix runs what it posted on
        // the main thread, so the assertion that follows sees the result.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        TestHelper.moveTo(latitude, longitude);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withoutCachedLocationsTheServiceStops() {
        // No list was opened in this test; creating the service is enough for it to stop itself.
        NotificationsService service = Robolectric.buildService(NotificationsService.class).create().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void notifiesOnceForALocationInRangeButNotForTodaysCheckIns() throws Exception {
        signIn("anna", "secret1");
        CheckInListTest.open(new Intent());
        RuntimeEnvironment.getApplication().getSharedPreferences("checkIns", 0).edit()
                .putString("11", new JSONArray().put(new JSONObject().put("timestamp", System.currentTimeMillis())).toString()).commit();
        ServiceController<NotificationsService> controller = Robolectric.buildService(NotificationsService.class).create();

        moveTo(47.0, 11.0);
        moveTo(47.3047, 11.3792);
        assertNull(notifications.getNotification(IN_RANGE));
        moveTo(47.2861, 11.3961);
        Notification notification = notifications.getNotification(IN_RANGE);
        assertEquals("Hungerburg is now in range to check in.", notification.tickerText.toString());
        assertEquals(CheckInList.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // After cancelAll, a second fix right next to the first must not post again.
        notificationManager.cancelAll();
        moveTo(47.2862, 11.3962);
        assertNull(notifications.getNotification(IN_RANGE));

        // A new service instance, even after leaving and coming back, still posts nothing, so the
        // once-only rule must hold across a destroyed service.
        controller.destroy();
        Robolectric.buildService(NotificationsService.class).create();
        moveTo(47.0, 11.0);
        moveTo(47.2861, 11.3961);
        assertNull(notifications.getNotification(IN_RANGE));
    }

    @Test
    public void aLocationWhoseIdIsPartOfACheckedInIdIsStillNotified() throws Exception {
        signIn("anna", "secret1");
        CheckInListTest.open(new Intent());
        RuntimeEnvironment.getApplication().getSharedPreferences("checkIns", 0).edit()
                .putString("112", new JSONArray().put(new JSONObject().put("timestamp", System.currentTimeMillis())).toString()).commit();
        Robolectric.buildService(NotificationsService.class).create();

        moveTo(47.0, 11.0);
        moveTo(47.2861, 11.3961);
        assertEquals("Hungerburg is now in range to check in.", notifications.getNotification(IN_RANGE).tickerText.toString());
    }
}
