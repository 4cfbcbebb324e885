/*
 * Runs the real app end to end on a fixed 360 by 640 dp xhdpi screen with native graphics. It only
 * prints and writes a file and asserts nothing, so it passes whatever the screen shows unless a
 * step throws. The server is stopped in finally on every path. waitForLoads judges loading by
 * polling progressShown over the view tree, and visibleTexts walks the same tree to collect the
 * texts.
 */
package com.fenbevio.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.altbeacon.beacon.service.BeaconService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (mvn test -Dtest=StartApp): starts the stand-in server, launches the app as
 * Android does (its Application, then the launcher activity of the manifest), waits for the loads,
 * prints the texts on the screen, writes the screen to start.png in the build folder and tells
 * how many statistics sessions reached the server when the app stopped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Application application = RuntimeEnvironment.getApplication();
            System.out.println("Application: " + application.getClass().getName());

            // the host's part: AltBeacon's BeaconService runs in the app's process and answers its binding
            Intent beaconService = new Intent(application, BeaconService.class);
            shadowOf(application).setComponentNameAndServiceForBindService(beaconService.getComponent(),
                    Robolectric.buildService(BeaconService.class, beaconService).create().get().onBind(beaconService));

            Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
            System.out.println("Launcher: " + intent.getComponent().getClassName());
            // The launcher is taken from the manifest's launch intent rather than named;
            // asSubclass throws ClassCastException if that class is not an Activity.
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
            View root = controller.get().getWindow().getDecorView();

            waitForLoads(root);

            System.out.println("Visible texts:");
            for (String text : visibleTexts(root, new ArrayList<String>()))
                System.out.println("  " + text);

            // createBitmap needs a non-zero width and height, which the layout run by setup gives
            // the decor view.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // the build folder, where the build put the app's resources
            Properties config = new Properties();
            try (InputStream in = StartApp.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties")) {
                // load throws a NullPointerException if the resource is not on the classpath;
                // start.png goes into the folder of the android_resource_apk entry.
                config.load(in);
            }
            File png = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png);

            // leaving the app uploads its statistics session
            controller.pause().stop();
            // Polls every 50 ms for at most 1200 rounds, 60 s, idling the main looper each time,
            // and stops as soon as the statistics array is non-empty. The printed count is 0 if
            // nothing came.
            for (int i = 0; i < 1200 && server.array("statistics").length() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println("Statistics sessions received by the server after the app stopped: " + server.array("statistics").length());
        } finally {
            server.stop();
        }
    }

    /** Idles the main looper while the background loads run, until no progress bar shows (60 s at most). */
    private void waitForLoads(View root) throws InterruptedException {
        int quiet = 0;
        // quiet counts polls in a row with no progress bar shown; any shown bar resets it, so the
        // loop ends after 10 quiet polls, about half a second, or after 1200 polls.
        for (int i = 0; i < 1200 && quiet < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            quiet = progressShown(root) ? 0 : quiet + 1;
        }
    }

    private boolean progressShown(View view) {
        // isShown also requires every ancestor to be visible, so bars inside hidden containers do
        // not count.
        if (view instanceof ProgressBar && view.isShown())
            return true;
        // The loop condition doubles as the type check: a plain View never enters the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (progressShown(((ViewGroup) view).getChildAt(i)))
                return true;
        }
        return false;
    }

    private List<String> visibleTexts(View view, List<String> texts) {
        // A text counts only if shown, at least partly on screen, and non-empty; collection is
        // depth-first with parents before children.
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect()) && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            visibleTexts(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }
}
