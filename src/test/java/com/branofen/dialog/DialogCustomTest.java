/*
 * Robolectric tests of DialogCustom inside a plain Activity. Each dialog reports to recorder with
 * its own request code. The tests check which result each button or a cancel gives, whether the
 * dialog closes, and what message and spinner position end up in CacheManager.
 */
package com.branofen.dialog;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.branofen.manager.CacheManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import fenbevio.branofen.R;

import static com.fenbevio.TestHelper.toastText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DialogCustomTest {

    private Activity activity;
    private final List<String> results = new ArrayList<>();
    /**
     * Records each callback as "requestCode:result", so a single list checks both the order and
     * the values across several dialogs.
     */
    private final DialogResult recorder = (requestCode, result) -> results.add(requestCode + ":" + result);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void buttonsReportOneOrTwoAndHandOverTheTextAndTheChoice() {
        DialogCustom dialog = new DialogCustom(activity, 7, recorder, "Send", "Later", "Name it", "Name", new String[]{"1 day", "2 days", "3 days"});
        dialog.show();
        ((EditText) dialog.findViewById(R.id.editTextMessage)).setText("My beacon");
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(2);
        // Runs the tasks queued on the main looper so that anything the edits posted has run
        // before the click.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.button2).performClick();

        // button2 is expected to report 2, close the dialog, and store the typed text and the
        // spinner index in CacheManager.
        assertEquals(List.of("7:2"), results);
        assertFalse(dialog.isShowing());
        assertEquals("My beacon", CacheManager.getInstance(activity).getMessage());
        assertEquals(2, CacheManager.getInstance(activity).getPosition());

        DialogCustom next = new DialogCustom(activity, 8, recorder, "OK", null, null, "Name");
        next.show();
        // Showing a new dialog is expected to reset the stored message to "", even though the
        // previous dialog left "My beacon".
        assertEquals("", CacheManager.getInstance(activity).getMessage());
        next.findViewById(R.id.button1).performClick();
        DialogCustom dismissed = new DialogCustom(activity, 9, recorder, "OK", "Cancel", "Sure?", null);
        dismissed.show();
        dismissed.cancel();

        // button1 reports 1, and a cancel without any button reports -1.
        assertEquals(List.of("7:2", "8:1", "9:-1"), results);
    }

    @Test
    public void aRequiredMessageKeepsTheDialogOpenUntilItIsWritten() {
        DialogCustom dialog = new DialogCustom(activity, 3, recorder, "Send", null, null, "Message");
        // With a required message, a click on button1 with empty text is expected to show this
        // toast, keep the dialog open and call no result.
        dialog.setMessageRequired("Please write a message.");
        dialog.show();

        dialog.findViewById(R.id.button1).performClick();
        assertEquals("Please write a message.", toastText());
        assertTrue(dialog.isShowing());
        assertTrue(results.isEmpty());

        ((EditText) dialog.findViewById(R.id.editTextMessage)).setText("Hi");
        dialog.findViewById(R.id.button1).performClick();
        assertEquals(List.of("3:1"), results);
        assertEquals("Hi", CacheManager.getInstance(activity).getMessage());
    }
}
