/*
 * Robolectric tests of FriendsDetail, started with a "username" extra against a fresh StubServer
 * after the managers are reset; open waits for the loading frame to hide. The tests cover a
 * friend's profile, the ski-days link and the phone action, a number dialled exactly as stored
 * through a registered dialer, a friend request to a non-friend, and confirming a pending request.
 * Confirming is expected to finish the screen, broadcast a change and open the requester's detail.
 */
package com.branofen.friends;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.branofen.skidays.SkiDays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import fenbevio.branofen.R;
import stubs.server.StubServer;

import static com.fenbevio.TestHelper.moveTo;
import static com.fenbevio.TestHelper.resetManagers;
import static com.fenbevio.TestHelper.signIn;
import static com.fenbevio.TestHelper.text;
import static com.fenbevio.TestHelper.toastText;
import static com.fenbevio.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FriendsDetailTest {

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

    private static FriendsDetail open(String username) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendsDetail.class).putExtra("username", username);
        FriendsDetail detail = Robolectric.buildActivity(FriendsDetail.class, intent).setup().get();
        waitFor(() -> detail.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE);
        return detail;
    }

    @Test
    public void aFriendHasSkiDaysPhoneAndDistance() throws Exception {
        signIn("anna", "secret1");
        moveTo(47.2692, 11.4041);
        FriendsDetail detail = open("bruno");
        assertEquals("Keller", text(detail, R.id.textViewLastname));
        assertEquals("Hall in Tirol", text(detail, R.id.textViewCity));
        // The distance unit follows the UnitsManager setting, so the pattern accepts either km or
        // mi.
        assertTrue(text(detail, R.id.textViewDistance).matches("[0-9.]+ (km|mi)"));

        detail.findViewById(R.id.frameLayoutSearch).performClick();
        Intent skiDays = shadowOf(detail).getNextStartedActivity();
        assertEquals(SkiDays.class.getName(), skiDays.getComponent().getClassName());
        // "2" is the stub id of the opened friend, passed as a string; the trophyDays2 flag is
        // expected to be true.
        assertEquals("2", skiDays.getStringExtra("buddyId"));
        assertTrue(skiDays.getBooleanExtra("trophyDays2", false));

        assertEquals(View.VISIBLE, detail.findViewById(R.id.linearLayoutPhoneMessage).getVisibility());
        detail.findViewById(R.id.frameLayoutPhone).performClick();
        // No activity is registered for the dial intent in this test, so the screen is expected to
        // show its no-phone-app toast.
        assertEquals(detail.getString(R.string.there_is_no_phone_app_installed), toastText());
    }

    @Test
    public void aPhoneNumberWithALeadingZeroIsDialledAsItIs() throws Exception {
        ((JSONObject) server.data.get("buddies")).getJSONArray("profiles").getJSONObject(1).put("phonenumber", "0664 2222222");
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:0664 2222222"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "com.example.dialer.Dial";
        // A fake dialer is registered for exactly this intent so that it resolves. The started
        // intent must carry "tel:0664 2222222", so the leading zero and the space are kept as they
        // are.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(dial, dialer);
        signIn("anna", "secret1");
        FriendsDetail detail = open("bruno");
        assertEquals("Hall in Tirol", text(detail, R.id.textViewCity));

        detail.findViewById(R.id.frameLayoutPhone).performClick();
        assertEquals(dial.getData(), shadowOf(detail).getNextStartedActivity().getData());
    }

    @Test
    public void aStrangerGetsAFriendRequest() throws Exception {
        signIn("anna", "secret1");
        FriendsDetail detail = open("carla");
        assertEquals(detail.getString(R.string.it_iski_member), text(detail, R.id.textViewFriendType));
        // For a member who is not a friend, the phone and message actions are hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.linearLayoutPhoneMessage).getVisibility());

        detail.findViewById(R.id.frameLayoutSendInvitation).performClick();
        waitFor(() -> "Your friend request to carla was sent.".equals(toastText()));
        assertEquals(1, server.array("invitations").getJSONObject(1).getInt("from"));
    }

    @Test
    public void confirmingARequesterTellsTheOtherScreens() throws Exception {
        signIn("bruno", "secret2");
        FriendsDetail detail = open("carla");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.linearLayoutConfirmDecline).getVisibility());

        detail.findViewById(R.id.frameLayoutConfirm).performClick();
        // Confirming is asynchronous, so the test polls until the activity starts finishing.
        waitFor(detail::isFinishing);

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The last broadcast sent is taken as the one from the confirmation.
        Intent changed = broadcasts.get(broadcasts.size() - 1);
        assertEquals(detail.getPackageName() + ".FRIENDS_CHANGED_ACTION", changed.getAction());
        assertTrue(changed.getBooleanExtra("friendRequestConfirmed", false));
        assertEquals("carla", shadowOf(detail).getNextStartedActivity().getStringExtra("username"));
        // The new friendship row at index 1 has the requester as user and the confirming user as
        // friend.
        assertEquals(3, server.array("friendships").getJSONObject(1).getInt("user"));
        assertEquals(2, server.array("friendships").getJSONObject(1).getInt("friend"));
    }
}
