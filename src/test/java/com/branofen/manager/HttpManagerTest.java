package com.branofen.manager;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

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
        context.getSharedPreferences("sharedPreferences", 0).edit()
                .putString("emailUsername", "anna").putString("password", "secret1").commit();

        assertEquals("anna", new JSONObject(httpManager.httpGet(BASE + "buddies/check", true)).getString("username"));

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

        assertEquals("401", httpManager.httpGet(BASE + "buddies/check", true));
    }
}
