/*
 * Checks that TermsOfService loads the terms page from the versioned base URL with the BF-appid
 * header set to the app id. Next without acceptance shows a toast and stays put. After the accept
 * toggle, Next opens Web on the sign-up URL, built from the unversioned base, and finishes the
 * screen.
 */
package com.branofen.login;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.branofen.web.Web;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fenbevio.branofen.R;

import static com.fenbevio.TestHelper.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TermsOfServiceTest {

    @Test
    public void showsTheTermsAndOpensTheSignUpPageOnceAccepted() {
        TermsOfService terms = Robolectric.buildActivity(TermsOfService.class).setup().get();
        WebView webView = (WebView) terms.findViewById(R.id.webView);
        assertEquals(terms.getString(R.string.url_base) + terms.getString(R.string.url_show_agb), shadowOf(webView).getLastLoadedUrl());
        assertEquals(terms.getString(R.string.app_id), shadowOf(webView).getLastAdditionalHttpHeaders().get("BF-appid"));

        // Refused: no activity is started and the screen stays open.
        terms.findViewById(R.id.buttonNext).performClick();
        assertEquals(terms.getString(R.string.it_you_must_accept_the_terms_and_conditions), toastText());
        assertNull(shadowOf(terms).getNextStartedActivity());
        assertFalse(terms.isFinishing());

        terms.findViewById(R.id.imageButtonAccept).performClick();
        terms.findViewById(R.id.buttonNext).performClick();
        Intent web = shadowOf(terms).getNextStartedActivity();
        assertEquals(Web.class.getName(), web.getComponent().getClassName());
        assertEquals(terms.getString(R.string.url_base_no_versioning) + terms.getString(R.string.url_sign_up), web.getStringExtra("url"));
        assertTrue(terms.isFinishing());
    }
}
