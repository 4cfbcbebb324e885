/*
 * Robolectric tests of AddFriends against a fresh StubServer, with the managers reset so that no
 * session or cached state carries across tests. open waits until the loading frame hides. rows
 * flattens the list adapter into text, search types into the field and clicks the find button, and
 * click selects a row by position. The tests cover search with a result limit, requests with a
 * message sent through the dialog, requests by e-mail address, confirming an invitation, and a
 * search after a failed first load.
 */
package com.branofen.friends;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import fenbevio.branofen.R;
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
public class AddFriendsTest {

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

    private static AddFriends open() throws Exception {
        AddFriends addFriends = Robolectric.buildActivity(AddFriends.class).setup().get();
        waitFor(() -> addFriends.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE);
        return addFriends;
    }

    /** Each row as its text: a divider's heading or an entry's username and name. */
    private static List<String> rows(AddFriends addFriends) {
        ListView listView = addFriends.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            InvitationsListItem item = (InvitationsListItem) listView.getAdapter().getItem(i);
            // Trimming drops the space left when one part is empty, so such a row compares as the
            // other part alone.
            rows.add((item.getUsername() + " " + item.getFirstname()).trim());
        }
        return rows;
    }

    private static void click(AddFriends addFriends, int position) {
        ListView listView = addFriends.findViewById(R.id.listView);
        listView.performItemClick(null, position, 0);
    }

    private static void search(AddFriends addFriends, String text) {
        ((EditText) addFriends.findViewById(R.id.editTextEmailUsername)).setText(text);
        addFriends.findViewById(R.id.buttonFindFriends).performClick();
    }

    @Test
    public void searchesAndSendsARequestWithAMessage() throws Exception {
        signIn("anna", "secret1");
        moveTo(47.2692, 11.4041);
        AddFriends addFriends = open();
        // At a fixed position the first load shows only the nearby section, with one member.
        assertEquals(List.of("Buddies around me", "carla"), rows(addFriends));

        search(addFriends, "zz");
        // A search with no hits is expected to add a "No results found." row.
        waitFor(() -> rows(addFriends).contains("No results found."));
        ((JSONObject) server.data.get("buddies")).put("search_limit", 1);
        search(addFriends, "r");
        waitFor(() -> rows(addFriends).size() == 6);
        assertEquals(List.of("Search results", "bruno Bruno",
                addFriends.getString(R.string.it_there_are_still_more_results_available_please_refine_your_search),
                "", "Buddies around me", "carla"), rows(addFriends));

        click(addFriends, 1);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextMessage)).setText("Ski tomorrow?");
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        // Row 1 is already a friend, so sending through the dialog is expected to be refused with
        // this toast.
        waitFor(() -> "You are already friends with bruno.".equals(toastText()));

        click(addFriends, 5);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editTextMessage)).setText("Ski tomorrow?");
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        waitFor(() -> "Your friend request to carla was sent.".equals(toastText()));
        // Index 1 is the new invitation; the stub data already holds one at index 0, which the
        // confirming test removes to reach length 0.
        JSONObject invitation = server.array("invitations").getJSONObject(1);
        // 1 and 3 are the stub server's ids for the signed-in user and the requested member.
        assertEquals(1, invitation.getInt("from"));
        assertEquals(3, invitation.getInt("to"));
        assertEquals("Ski tomorrow?", invitation.getString("message"));
    }

    @Test
    public void aRequestByEmailNeedsAKnownMember() throws Exception {
        signIn("anna", "secret1");
        AddFriends addFriends = open();

        search(addFriends, "nobody@example.com");
        // Searching by e-mail address opens the request dialog directly, and its button1 sends the
        // request; an unknown address is expected to end with this toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        waitFor(() -> "No member uses this e-mail address.".equals(toastText()));

        search(addFriends, "carla@example.com");
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        waitFor(() -> "Your friend request to carla was sent.".equals(toastText()));
        assertEquals(3, server.array("invitations").getJSONObject(1).getInt("to"));
    }

    @Test
    public void confirmingAnInvitationRemovesItsRow() throws Exception {
        signIn("bruno", "secret2");
        AddFriends addFriends = open();
        assertEquals("Friend requests", rows(addFriends).get(0));
        assertEquals("carla Carla", rows(addFriends).get(1));

        click(addFriends, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        waitFor(() -> "You are now friends with carla.".equals(toastText()));

        assertFalse(rows(addFriends).contains("carla Carla"));
        // Confirming removes the stub's only invitation, and finishing returns a result whose
        // "refresh" extra is true.
        assertEquals(0, server.array("invitations").length());
        addFriends.finish();
        Intent result = shadowOf(addFriends).getResultIntent();
        assertTrue(result.getBooleanExtra("refresh", false));
    }

    @Test
    public void aSearchWorksAfterTheFirstLoadFailed() throws Exception {
        signIn("anna", "secret1");
        // The server is stopped before open so that the first load fails; it is then restarted
        // with fresh stub data.
        server.stop();
        AddFriends addFriends = open();
        server = StubServer.start();

        search(addFriends, "bruno");
        ListView listView = addFriends.findViewById(R.id.listView);
        // The adapter may still be null after the failed load, so the check guards against that
        // before reading rows.
        waitFor(() -> listView.getAdapter() != null && rows(addFriends).contains("bruno Bruno"));
    }
}
