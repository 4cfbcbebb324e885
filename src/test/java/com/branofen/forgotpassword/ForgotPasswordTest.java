/*
 * Drives ForgotPassword against a StubServer started fresh for each test. The send helper types a
 * login and clicks the send button, and each step waits for the matching toast. The test covers an
 * unknown login, an e-mail login that puts a reset token only on the matching user in the server
 * data, and the no-connection message once the server is down.
 */
package com.branofen.forgotpassword;

import android.app.Application;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fenbevio.branofen.R;
import stubs.server.StubServer;

import static com.fenbevio.TestHelper.toastText;
import static com.fenbevio.TestHelper.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ForgotPasswordTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void send(ForgotPassword activity, String login) {
        ((EditText) activity.findViewById(R.id.editTextEmailUsername)).setText(login);
        activity.findViewById(R.id.buttonSendInstructions).performClick();
    }

    @Test
    public void sendsInstructionsForAKnownLoginOnly() throws Exception {
        ForgotPassword activity = Robolectric.buildActivity(ForgotPassword.class).setup().get();

        send(activity, "zoe");
        // waitFor polls until the toast text matches, because the request ends asynchronously.
        waitFor(() -> "No account was found for this e-mail address or username.".equals(toastText()));
        send(activity, "anna@example.com");
        waitFor(() -> activity.getString(R.string.it_instructions_to_reset_the_password_have_been_sent).equals(toastText()));
        // The login was an e-mail address, so the server is expected to match it to that user and
        // leave every other user without a token.
        assertTrue(server.findUser("anna").has("reset_password_token"));
        assertFalse(server.findUser("bruno").has("reset_password_token"));

        // With the server stopped, the request cannot connect, and the activity is expected to
        // show its no-internet message.
        server.stop();
        send(activity, "bruno");
        waitFor(() -> activity.getString(R.string.it_no_internet_connection_available).equals(toastText()));
    }
}
