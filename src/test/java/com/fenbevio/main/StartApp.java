package com.fenbevio.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (mvn test -Dtest=StartApp): starts the stand-in server, launches the app as
 * Android does (its Application, then the launcher activity of the manifest), waits for the loads,
 * prints the visible texts and writes the screen to start.png in the build folder.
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

            Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
            System.out.println("Launcher: " + intent.getComponent().getClassName());
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
            View root = activity.getWindow().getDecorView();

            waitForLoads(root);

            System.out.println("Visible texts:");
            for (String text : visibleTexts(root, new ArrayList<String>()))
                System.out.println("  " + text);

            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(new File(StartApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png);
        } finally {
            server.stop();
        }
    }

    /** Idles the main looper while the background loads run, until no progress bar shows (20 s at most). */
    private void waitForLoads(View root) throws InterruptedException {
        int quiet = 0;
        for (int i = 0; i < 400 && quiet < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            quiet = progressShown(root) ? 0 : quiet + 1;
        }
    }

    private boolean progressShown(View view) {
        if (view instanceof ProgressBar && view.isShown())
            return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (progressShown(((ViewGroup) view).getChildAt(i)))
                return true;
        }
        return false;
    }

    private List<String> visibleTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            visibleTexts(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }
}
