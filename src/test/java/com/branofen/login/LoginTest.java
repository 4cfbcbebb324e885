/*
 * Exercises the Login screen against a StubServer and the sharedPreferences file, where the
 * signed-in user name and the favourites are kept. signIn fills both fields and presses the
 * button; since the request completes later, callers waitFor its effect. With an empty intent, a
 * successful sign-in starts CoverPicture. With the cookie extra from fromAScreen, Login instead
 * finishes with RESULT_OK for its caller. The other tests cover wrong passwords and a missing
 * server, a truncated answer, acceptance of new terms, the link buttons, and back-press sign-out
 * that also closes another open screen.
 */
package com.branofen.login;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.branofen.forgotpassword.ForgotPassword;
import com.branofen.manager.HttpManager;
import com.branofen.web.Web;
import com.fenbevio.main.CoverPicture;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import fenbevio.branofen.R;
import stubs.server.StubServer;

import static com.fenbevio.TestHelper.resetManagers;
import static com.fenbevio.TestHelper.toastText;
import static com.fenbevio.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginTest {

    private StubServer server;
    /**
     * Read by the tests to check what sign-in stored or what sign-out removed.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        resetManagers();
        server = StubServer.start();
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("sharedPreferences", 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Public and static so that other tests can reuse it. It returns right after the click, before
     * any answer has arrived.
     */
    public static Login signIn(Intent intent, String login, String password) {
        Login activity = Robolectric.buildActivity(Login.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.editTextEmailUsername)).setText(login);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        activity.findViewById(R.id.buttonSignIn).performClick();
        return activity;
    }

    private static Intent fromAScreen() {
        // The cookie extra marks Login as opened from another screen; FriendsTest expects Friends
        // to pass this same text.
        return new Intent(RuntimeEnvironment.getApplication(), Login.class).putExtra("cookie", "doesn't work");
    }

    @Test
    public void signInOpensTheMainScreen() throws Exception {
        Login login = signIn(new Intent(), "anna", "secret1");
        waitFor(login::isFinishing);

        assertEquals(CoverPicture.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("anna", preferences.getString("emailUsername", null));
    }

    @Test
    public void signInFromAScreenReturnsOkAndSyncsTheFavourites() throws Exception {
        // The server holds favourite 102, while the device holds 101;103 and recorded 102 as its
        // last upload. The device list therefore differs from the last upload and has to be sent.
        server.findUser("anna").put("favorite_resorts", new JSONArray().put("102"));
        preferences.edit().putString("favoritesWinter", "101;103").putString("favoritesLastUpload", "102").commit();

        Login login = signIn(fromAScreen(), "anna", "secret1");
        // favoritesLastUpload takes the device list's value once the upload is done, which makes
        // it the point to wait for.
        waitFor(() -> "101;103".equals(preferences.getString("favoritesLastUpload", null)));

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The server list was replaced, not merged: 102 is gone and only the device's two entries
        // remain.
        assertEquals("[\"101\",\"103\"]", server.findUser("anna").getJSONArray("favorite_resorts").toString());
    }

    @Test
    public void aWrongPasswordOrNoServerShowsTheError() throws Exception {
        Login login = signIn(new Intent(), "anna", "wrong");
        waitFor(() -> "Invalid login or password.".equals(toastText()));

        // With the server stopped, the second attempt fails to connect and shows the no-connection
        // text, not the invalid-login text.
        server.stop();
        login.findViewById(R.id.buttonSignIn).performClick();
        waitFor(() -> login.getString(R.string.it_no_internet_connection_available).equals(toastText()));

        assertFalse(login.isFinishing());
        // Neither failure stored a user name.
        assertNull(preferences.getString("emailUsername", null));
    }

    @Test
    public void aTruncatedAnswerIsAnError() throws Exception {
        server.stop();
        // Takes over the server's port and answers every path with a body cut off inside a string,
        // with a matching Content-Length. Only JSON parsing can fail, and that must show the
        // unknown-error toast.
        HttpServer truncated = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        truncated.createContext("/", exchange -> {
            byte[] body = "{\"id\": 1, \"username\": \"an".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        truncated.start();
        try {
            Login login = signIn(new Intent(), "anna", "secret1");
            waitFor(() -> login.getString(R.string.it_an_unknown_error_has_occurred).equals(toastText()));
            assertFalse(login.isFinishing());
        } finally {
            // stop(0) releases the port at once, so the next test's StubServer can bind it.
            truncated.stop(0);
        }
    }

    @Test
    public void newTermsAreAcceptedThroughTermsOfService() throws Exception {
        // This account has terms left to accept, so sign-in starts TermsOfService for a result
        // instead of finishing.
        Login login = signIn(fromAScreen(), "carla", "secret3");
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent termsIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(TermsOfService.class.getName(), termsIntent.getComponent().getClassName());
        assertFalse(login.isFinishing());

        TermsOfService terms = Robolectric.buildActivity(TermsOfService.class, termsIntent).setup().get();
        // Next is refused until the accept toggle is pressed, as TermsOfServiceTest shows;
        // afterwards the server holds 2 in terms_accepted.
        terms.findViewById(R.id.imageButtonAccept).performClick();
        terms.findViewById(R.id.buttonNext).performClick();
        waitFor(terms::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertEquals(2, server.findUser("carla").getInt("terms_accepted"));

        // Only once the terms result is delivered does Login finish with RESULT_OK; until then it
        // stayed open.
        shadowOf(login).receiveResult(termsIntent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void linksOpenTheirScreens() {
        // No sign-in is needed, because each link only starts an activity.
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        login.findViewById(R.id.buttonForgotPassword).performClick();
        assertEquals(ForgotPassword.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        login.findViewById(R.id.buttonSignUp).performClick();
        assertEquals(TermsOfService.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        login.findViewById(R.id.textViewCommunityApps).performClick();
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(Web.class.getName(), web.getComponent().getClassName());
        assertEquals("http://community.example/apps/community", web.getStringExtra("url"));
    }

    @Test
    public void backFromAScreenSignsOutAndClosesTheTrackerScreens() throws Exception {
        HashMap<String, String> credentials = new HashMap<>();
        credentials.put("buddy[login]", "anna");
        credentials.put("buddy[password]", "secret1");
        Application app = RuntimeEnvironment.getApplication();
        // Signs in through HttpManager directly so a session is live without the UI, and stores
        // the credentials that back-press must clear.
        HttpManager.getInstance(app).httpPostLogin(app.getString(R.string.url_base) + app.getString(R.string.url_login), credentials);
        preferences.edit().putString("emailUsername", "anna").putString("password", "secret1").commit();
        // A second screen opened before Login; pressing back on Login must finish it too.
        ForgotPassword other = Robolectric.buildActivity(ForgotPassword.class).setup().get();
        Login login = Robolectric.buildActivity(Login.class, fromAScreen()).setup().get();

        login.onBackPressed();
        // Runs the posted main-thread work so that sign-out and the finishing are complete before
        // the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(login.isFinishing());
        assertTrue(other.isFinishing());
        assertNull(preferences.getString("emailUsername", null));
        assertFalse(preferences.contains("cookieSize"));
        // As HttpManagerTest shows, true lets httpGet sign in again with the stored credentials.
        // With them removed, the check stays at 401.
        assertEquals("401", HttpManager.getInstance(app).httpGet(app.getString(R.string.url_base) + app.getString(R.string.url_check), true));
    }
}
