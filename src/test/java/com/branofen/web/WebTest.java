/*
 * Robolectric tests of the Web activity, which loads the page passed as its "url" extra into a
 * WebView. setUp resets the shared singletons, starts the stub server and builds the sign-up page
 * URL; tearDown stops the server. One test shows that an old cookie for the page is gone once it
 * loads. The other follows the sign-in detour: with "checkSignInStatus" set and no session, Web
 * starts Login for a result and finishes on that result, and a new Web built from its next intent
 * loads the page with the session cookie stored.
 */
package com.branofen.web;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.branofen.login.Login;
import com.branofen.login.LoginTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import fenbevio.branofen.R;
import stubs.server.StubServer;

import static com.fenbevio.TestHelper.resetManagers;
import static com.fenbevio.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebTest {

    private StubServer server;
    private String page;

    @Before
    public void setUp() throws Exception {
        // Must come before any activity is built, so that no singleton still holds the previous
        // test's application.
        resetManagers();
        server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The same string is both the extra and the expected loaded URL, so the comparisons below
        // are exact.
        page = app.getString(R.string.url_base_no_versioning) + app.getString(R.string.url_sign_up);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Last URL the shadowed WebView was asked to load; null means nothing has been loaded yet.
     */
    private static String loadedUrl(Activity web) {
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void showsTheUrlWithoutCookies() {
        // Plants an old session cookie first, so the test can show that setup removed it.
        CookieManager.getInstance().setCookie(page, "_session=old");
        Activity web = Robolectric.buildActivity(Web.class, new Intent().putExtra("url", page)).setup().get();

        assertEquals(page, loadedUrl(web));
        assertNull(CookieManager.getInstance().getCookie(page));
    }

    @Test
    public void withoutASessionItSignsInFirstAndComesBack() throws Exception {
        Intent intent = new Intent().putExtra("url", page).putExtra("checkSignInStatus", true);
        ActivityController<Web> controller = Robolectric.buildActivity(Web.class, intent).setup();
        Web web = controller.get();
        // The sign-in check runs in the background, so the looper is idled until the Login request
        // is queued.
        waitFor(() -> shadowOf(web).peekNextStartedActivityForResult() != null);
        Intent loginIntent = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Login.class.getName(), loginIntent.getComponent().getClassName());
        assertNull(loadedUrl(web));

        Login login = LoginTest.signIn(loginIntent, "anna", "secret1");
        waitFor(login::isFinishing);
        // Hands Login's result code back to Web, which is then expected to finish and start itself
        // again.
        shadowOf(web).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
        assertTrue(web.isFinishing());

        Intent again = shadowOf(web).getNextStartedActivity();
        Web signedIn = Robolectric.buildActivity(Web.class, again).setup().get();
        waitFor(() -> page.equals(loadedUrl(signedIn)));
        // The cookie is looked up on the versioned base plus check path, not on the page URL
        // itself.
        assertTrue(CookieManager.getInstance().getCookie(web.getString(R.string.url_base) + web.getString(R.string.url_check)).contains(StubServer.SESSION_COOKIE + "="));
    }
}
