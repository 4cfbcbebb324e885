/*
 * Drives the PictureGallery activity against the stub server: it pages through a gallery XML with
 * counter, caption and bottom bar, shows a single image, falls back to the cache when offline,
 * opens an empty gallery, and shares a picture with an icon drawn in. The last test uses
 * PictureAdapter directly with a byte array and a preview bitmap to check that decoding replaces
 * the preview and that a repeated request hides the spinner. setUp resets managers, mounts storage
 * and starts a new server for each test, which tearDown stops.
 */
package com.fenbevio.picturegallery;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.fenbevio.dashoechste.R;
import com.fenbevio.iatrophy.PictureAdapter;
import com.fenbevio.regions.FragmentSummerResortListSimpleTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.server.StubServer;

import static com.fenbevio.TestHelper.text;
import static com.fenbevio.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PictureGalleryTest {

    private static final String CONTENT = "http://localhost:8089/content/gallery/";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // This uses the reset helper of another test class and not TestHelper.
        FragmentSummerResortListSimpleTest.resetManagers();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The wait ends on success (the loading frame is gone) or on failure (the message is visible),
     * so the offline opens return too.
     */
    private static PictureGallery open(Intent intent) throws Exception {
        PictureGallery activity = Robolectric.buildActivity(PictureGallery.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.frameLayoutLoading).getVisibility() == View.GONE
                || activity.findViewById(R.id.linearLayoutMessage).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void swipesThroughThePicturesWithCounterAndCaptionAndSharesOneWithTheIcon() throws Exception {
        PictureGallery activity = open(new Intent().putExtra("url", CONTENT + "gallery.xml"));
        // The counter is split over two views: the current number ("1") and a slash with the total
        // ("/3").
        assertEquals("1", text(activity, R.id.textViewFirst));
        assertEquals("/3", text(activity, R.id.textViewSecond));
        assertEquals("Summit cross", text(activity, R.id.textViewDescription));

        ViewPager viewPager = (ViewPager) activity.findViewById(R.id.viewPager);
        viewPager.setCurrentItem(1);
        assertEquals("2", text(activity, R.id.textViewFirst));
        assertEquals("Valley in the evening", text(activity, R.id.textViewDescription));
        viewPager.setCurrentItem(2);
        // On the third picture (index 2) the bottom bar is hidden; back on the first picture it
        // shows again.
        assertEquals(View.GONE, activity.findViewById(R.id.frameLayoutBottomBar).getVisibility());

        viewPager.setCurrentItem(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frameLayoutBottomBar).getVisibility());
        // The share button appears only after the picture has loaded, so the test waits before
        // clicking it.
        waitFor(() -> activity.findViewById(R.id.frameLayoutShare).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.frameLayoutShare).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The shared picture is read back from the file path of the EXTRA_STREAM URI.
        Bitmap shared = BitmapFactory.decodeFile(((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // the picture (70, 130, 180) with the share icon (57, 73, 171) in its bottom right corner
        assertTrue(Color.green(shared.getPixel(0, 0)) > 110);
        assertTrue(Color.green(shared.getPixel(shared.getWidth() - 1, shared.getHeight() - 1)) < 100);
    }

    @Test
    public void showsASingleImage() throws Exception {
        // The "image" type treats the URL as one picture: the counter shows "/1" and the bottom
        // bar stays hidden.
        PictureGallery activity = open(new Intent().putExtra("url", CONTENT + "valley.png").putExtra("type", "image"));
        assertEquals("/1", text(activity, R.id.textViewSecond));
        assertEquals(View.GONE, activity.findViewById(R.id.frameLayoutBottomBar).getVisibility());
        waitFor(() -> activity.findViewById(R.id.frameLayoutShare).getVisibility() == View.VISIBLE);
    }

    @Test
    public void offlineTheCachedGalleryIsShownAndWithoutCacheTheMessage() throws Exception {
        Intent intent = new Intent().putExtra("url", CONTENT + "gallery.xml");
        server.stop();
        // With the server down and nothing cached yet, the message is shown.
        assertEquals(View.VISIBLE, open(intent).findViewById(R.id.linearLayoutMessage).getVisibility());

        // A new server is started because the old one was stopped; this online open fills the
        // cache, and waiting for the share button makes sure the picture is stored as well.
        server = StubServer.start();
        PictureGallery online = open(intent);
        waitFor(() -> online.findViewById(R.id.frameLayoutShare).getVisibility() == View.VISIBLE);
        server.stop();
        PictureGallery offline = open(intent);
        assertEquals("/3", text(offline, R.id.textViewSecond));
        // the picture comes from the cache too
        waitFor(() -> offline.findViewById(R.id.frameLayoutShare).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aGalleryWithoutPicturesOpensWithAnEmptyCounter() throws Exception {
        PictureGallery activity = open(new Intent().putExtra("url", CONTENT + "empty.xml"));
        // No pictures give a total of "/0" and a hidden bottom bar, instead of an error.
        assertEquals("/0", text(activity, R.id.textViewSecond));
        assertEquals(View.GONE, activity.findViewById(R.id.frameLayoutBottomBar).getVisibility());
    }

    /**
     * Assumes that the item's image is a BitmapDrawable; any other drawable would make the cast
     * fail.
     */
    private static Bitmap bitmap(View item) {
        return ((BitmapDrawable) ((ImageView) item.findViewById(R.id.imageView)).getDrawable()).getBitmap();
    }

    @Test
    public void thePictureAdapterDecodesIntoTheRequestedItemAndHidesTheSpinnerWhenAskedAgain() throws Exception {
        PictureGallery activity = open(new Intent().putExtra("url", CONTENT + "valley.png").putExtra("type", "image"));
        // The activity serves only as the context; both arrays have length 2, one slot for each of
        // the two items.
        PictureAdapter adapter = new PictureAdapter(activity, new Bitmap[2], new boolean[2], 1080);
        // The path is relative to the project root, like the stub XML used in the map tests.
        adapter.addImageData(Files.readAllBytes(Paths.get("stubs/server/content/gallery/valley.png")));
        // A 1x1 preview is placed in slot 0 so that the test can compare by reference and see when
        // the decoded picture replaces it.
        Bitmap preview = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        adapter.setBitmap(0, preview);

        // the next picture, still loading, is asked for while the first one decodes
        View first = adapter.getView(0, null, null);
        adapter.getView(1, null, null);
        // Item 1 has no data, yet requesting it must not stop item 0 from decoding into the view
        // that was asked for first.
        waitFor(() -> bitmap(first) != preview);

        View again = adapter.getView(0, null, null);
        waitFor(() -> bitmap(again) != preview);
        // A third request for the same item returns the decoded bitmap again with the spinner
        // gone.
        View third = adapter.getView(0, null, null);
        assertEquals(View.GONE, third.findViewById(R.id.progressBar).getVisibility());
        assertEquals(bitmap(again), bitmap(third));
    }
}
