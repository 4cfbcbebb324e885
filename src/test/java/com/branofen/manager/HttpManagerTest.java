/*
 * Tests HttpManager's session handling against a StubServer at BASE. Sign-in posts the credentials
 * form, later requests reuse the session, and a refused request leads to a new sign-in with the
 * credentials saved in sharedPreferences. The third test pins the rule that a refused request is
 * repeated at most once, and only after that renewed sign-in succeeded. It covers httpGet,
 * httpDelete, httpPost and httpPostIATrophy. Each test builds its own HttpManager rather than
 * using getInstance.
 */
package com.branofen.manager;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {

    private static final String BASE = "http://localhost:8089/api/";

    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The form fields the sign-in endpoint reads, with remember_me set to 1.
     */
    private HashMap<String, String> credentials(String login, String password) {
        HashMap<String, String> params = new HashMap<>();
        params.put("buddy[login]", login);
        params.put("buddy[password]", password);
        params.put("buddy[remember_me]", "1");
        return params;
    }

    @Test
    public void signsInKeepsTheSessionAndSignsInAgainWhenItIsGone() throws Exception {
        HttpManager httpManager = new HttpManager(context);
        String login = httpManager.httpPostLogin(BASE + "buddies/sign_in", credentials("anna", "secret1"));
        assertEquals("anna", new JSONObject(login).getString("username"));
        // The renewed sign-in reads the credentials from these preferences, so the test writes
        // them there itself.
        context.getSharedPreferences("sharedPreferences", 0).edit()
                .putString("emailUsername", "anna").putString("password", "secret1").commit();

        assertEquals("anna", new JSONObject(httpManager.httpGet(BASE + "buddies/check", true)).getString("username"));

        // Drops every server-side session so the next check is refused and triggers a second
        // sign-in. The log therefore ends up with exactly two POSTs, the two sign-ins.
        server.closeSessions();
        assertEquals("anna", new JSONObject(httpManager.httpGet(BASE + "buddies/check", true)).getString("username"));
        assertEquals(2, server.log.stream().filter(line -> line.startsWith("POST")).count());
    }

    @Test
    public void aWrongPasswordAnswers401() throws Exception {
        HttpManager httpManager = new HttpManager(context);
        String login = httpManager.httpPostLogin(BASE + "buddies/sign_in", credentials("anna", "wrong"));
        assertEquals("Invalid login or password.", new JSONObject(login).getString("error"));
        context.getSharedPreferences("sharedPreferences", 0).edit()
                .putString("emailUsername", "anna").putString("password", "wrong").commit();

        // The stored password is wrong, so the renewed sign-in also fails and the status code
        // comes back as the string "401".
        assertEquals("401", httpManager.httpGet(BASE + "buddies/check", true));
    }

    @Test
    public void aRequestIsRepeatedOnceAndOnlyAfterASignInThatSucceeded() throws Exception {
        HttpManager httpManager = new HttpManager(context);
        httpManager.httpPostLogin(BASE + "buddies/sign_in", credentials("anna", "secret1"));
        context.getSharedPreferences("sharedPreferences", 0).edit()
                .putString("emailUsername", "anna").putString("password", "secret1").commit();
        // a page the user has no rights to: 401, but every fifth answer is 200 so that a retry loop ends
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes any free port. The page is separate from StubServer, so it keeps answering
        // after StubServer is stopped below.
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            // Counts every request. A retry loop would reach the fifth one, get 200 and return
            // something other than 401, so both the 401 and the counts below show that no loop
            // took place.
            exchange.sendResponseHeaders(requests.incrementAndGet() % 5 == 0 ? 200 : 401, -1);
            exchange.close();
        });
        page.start();
        String url = "http://127.0.0.1:" + page.getAddress().getPort() + "/page";
        try {
            // the sign-in succeeds, the page still answers 401
            assertEquals("401", httpManager.httpGet(url, true));
            // Two requests: the first try and one repeat after the successful sign-in. The counter
            // restarts at 0 for the next phases.
            assertEquals(2, requests.getAndSet(0));

            server.stop();
            // With no sign-in server the renewed sign-in fails, so the page is asked only once.
            assertEquals("401", httpManager.httpGet(url, true));

            // Sign-in now answers 403 on the original port: the sign-in is refused rather than
            // unreachable.
            HttpServer signIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
            signIn.createContext("/", exchange -> {
                exchange.sendResponseHeaders(403, -1);
                exchange.close();
            });
            signIn.start();
            try {
                // Each method sends a single page request with no repeat, because the sign-in
                // keeps failing.
                assertEquals("401", httpManager.httpDelete(url, true));
                assertEquals("401", httpManager.httpPost(url, new HashMap<>(Map.of("note", "first day")), null));
                assertEquals("401", httpManager.httpPostIATrophy(url, "{}"));
            } finally {
                signIn.stop(0);
            }
            // One request from the no-server phase plus one from each of the three calls, 4 in
            // all.
            assertEquals(4, requests.get());
        } finally {
            page.stop(0);
        }
    }
}
