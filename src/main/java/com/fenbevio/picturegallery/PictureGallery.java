/*
 * Shows a swipeable gallery of pictures with a page counter, an optional caption bar and a share
 * button. On creation a background task reads the launching intent: it takes either ready arrays
 * of picture URLs and captions, a single image URL, or a URL to an XML list that is downloaded,
 * cached and parsed into those arrays. A downloaded list can also be read from the cache when the
 * download fails. The task then either builds the pager view or shows an error message. The
 * current page index, kept up to date by the swipe listener, drives the caption bar, the share
 * button and which picture gets shared.
 */
package com.fenbevio.picturegallery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevio.dashoechste.R;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.ImageManager;
import com.fenbevio.statistics.ActivityStatistics;
import com.branofen.asynctask.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PictureGallery extends ActivityStatistics {
    private Context context;
    private View layoutToast;
    private LoadXmlIntentTask loadXmlIntentTask;
    private String url;
    private Bundle extras;
    /**
     * XML stream that generateArrays parses, set by the background task from the network or the
     * cache.
     */
    private InputStream data;
    /**
     * Longer side of the screen in pixels; used both by the pager adapter and to downscale shared
     * images.
     */
    private int maxSize;
    /**
     * Parallel to captions: captions[i] belongs to urls[i], and caption entries may be null or
     * empty.
     */
    private String[] urls;
    private String[] captions;
    private FrameLayout frameLayoutLoading;
    private ViewPager viewPager;
    private FrameLayout frameLayoutTopBar;
    private FrameLayout frameLayoutBottomBar;
    private TextView textViewDescription;
    private TextView textViewFirst;
    private TextView textViewSecond;
    private FrameLayout frameLayoutShare;
    private PicturePagerAdapter picturePagerAdapter;
    /**
     * Index of the page on screen, read by share and handleBars to pick the matching picture and
     * caption.
     */
    private int position = 0;
    /**
     * Set once the user leaves; the task checks it at its end so no view is built for a closed
     * screen.
     */
    private boolean backPressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.picture_gallery);

        context = this;

        // All data loading runs in this task; createView is only reached from its onPostExecute.
        loadXmlIntentTask = new LoadXmlIntentTask();
        loadXmlIntentTask.execute();
    }

    /**
     * Called on each successful loading path before the adapter is built, so createView and
     * setPosition find their views set.
     */
    private void findViewsByID() {
        // Find views by ID
        frameLayoutLoading = (FrameLayout) findViewById(R.id.frameLayoutLoading);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        frameLayoutTopBar = (FrameLayout) findViewById(R.id.frameLayoutTopBar);
        frameLayoutBottomBar = (FrameLayout) findViewById(R.id.frameLayoutBottomBar);
        textViewDescription = (TextView) findViewById(R.id.textViewDescription);
        textViewFirst = (TextView) findViewById(R.id.textViewFirst);
        textViewSecond = (TextView) findViewById(R.id.textViewSecond);
        frameLayoutShare = (FrameLayout) findViewById(R.id.frameLayoutShare);

        // Initialize layouts
        layoutToast = getLayoutInflater().inflate(R.layout.layout_toast, (ViewGroup) findViewById(R.id.frameLayoutRoot));
    }

    /**
     * Requires urls, captions, picturePagerAdapter and the views to be set, so it is only called
     * after the task reports success.
     */
    private void createView() {
        // Display images in horizontal slide gallery
        viewPager.setAdapter(picturePagerAdapter);
        // React when images are swiped
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setPosition(position);
            }
        });
        // Show first image
        viewPager.setCurrentItem(0);
        textViewFirst.setText("1");
        // With three URLs the counter reads "1" and "/3".
        textViewSecond.setText("/" + urls.length);
        // Show the image caption if it exists
        if (captions.length == 0 || captions[0] == null || captions[0].length() == 0) {
            frameLayoutBottomBar.setVisibility(View.GONE);
        } else {
            textViewDescription.setText(captions[0]);
        }
        frameLayoutShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });

        // Remove loading layout
        frameLayoutLoading.setVisibility(View.GONE);
    }

    // Generate URLs and captions from XML file
    private boolean generateArrays() {
        // Local lists shadow the fields, and the fields are replaced only once the whole document
        // parses, so a parse error leaves them unchanged.
        List<String> urls = new ArrayList<String>();
        List<String> captions = new ArrayList<String>();
        try {
            XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParserFactory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
            // A null encoding lets the parser detect the document's encoding itself.
            xmlPullParser.setInput(data, null);
            int eventType = xmlPullParser.getEventType();
            // Values persist until an element closes and are then reset, so an element without a
            // web or name tag gets an empty string.
            String url = "";
            String caption = "";
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (xmlPullParser.getName().compareToIgnoreCase("web") == 0) {
                        // nextText returns the tag's text and moves the parser to its end tag, so
                        // the loop's next call continues after it.
                        url = xmlPullParser.nextText();
                    } else if (xmlPullParser.getName().compareToIgnoreCase("name") == 0) {
                        caption = xmlPullParser.nextText();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Tag names match case-insensitively. For example, an element whose web text
                    // is "a b.jpg" and whose name text is "X" adds "a%20b.jpg" and "X".
                    if (xmlPullParser.getName().compareToIgnoreCase("element") == 0) {
                        // Only spaces are escaped; other characters go into the URL unchanged.
                        urls.add(url.replaceAll(" ", "%20"));
                        captions.add(caption);
                        url = "";
                        caption = "";
                    }
                }
                eventType = xmlPullParser.next();
            }
            this.urls = urls.toArray(new String[urls.size()]);
            this.captions = captions.toArray(new String[captions.size()]);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // Set the current position of the gallery
    public void setPosition(int position) {
        // Called from the pager's page listener, so it runs on each swipe and keeps the counter,
        // caption and share button in step with the visible page.
        this.position = position;
        // Set the first textview
        textViewFirst.setText(String.valueOf(position + 1));
        // Set the image caption if it exists
        if (captions[position] == null || captions[position].length() == 0) {
            frameLayoutBottomBar.setVisibility(View.GONE);
        } else {
            textViewDescription.setText(captions[position]);
            // The caption bar comes back only while the top bar is shown, so the two bars stay
            // toggled together.
            if (frameLayoutTopBar.getVisibility() == View.VISIBLE) {
                frameLayoutBottomBar.setVisibility(View.VISIBLE);
            }
        }
        // Show or hide share button
        PicturePagerAdapter.FragmentPicture fragmentPicture = ((PicturePagerAdapter.FragmentPicture) picturePagerAdapter.instantiateItem(viewPager, position));
        if (fragmentPicture.isShareable()) {
            showShareButton();
        } else {
            hideShareButton();
        }
    }

    // Displays share button if the given position is the current one
    public void showShareButton(int position) {
        // Calls for any page other than the one displayed are ignored, so a page that is no longer
        // on screen cannot show the button.
        if (this.position == position) {
            showShareButton();
        }
    }

    // Show share button
    public void showShareButton() {
        frameLayoutShare.setVisibility(View.VISIBLE);
    }

    // Hide share button
    public void hideShareButton() {
        frameLayoutShare.setVisibility(View.GONE);
    }

    // Handles the display of the top and bottom bar
    public void handleBars() {
        // Toggles both bars together, but when showing them the bottom bar stays hidden if the
        // current caption is null or empty.
        if (frameLayoutTopBar.getVisibility() == View.VISIBLE) {
            frameLayoutTopBar.setVisibility(View.GONE);
            frameLayoutBottomBar.setVisibility(View.GONE);
        } else {
            frameLayoutTopBar.setVisibility(View.VISIBLE);
            if (captions[position] != null && captions[position].length() != 0) {
                frameLayoutBottomBar.setVisibility(View.VISIBLE);
            }
        }
    }

    // Handle the share on click event
    private void share() {
        // Needs mounted external storage; otherwise only a toast is shown and nothing is written.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File parent = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + context.getResources().getString(R.string.path_data) + "/share");
            parent.mkdirs();
            File file;
            String[] files = parent.list();
            if (files != null) {
                // Files rotate through five names. If the folder holds image1 to image4, this
                // writes image5.jpg. The next call finds five entries, deletes them all and writes
                // image1.jpg again. If the folder cannot be listed, image1.jpg is used.
                if (files.length == 5) {
                    // Delete all the files
                    for (int i = 0; i < files.length; i++) {
                        File f = new File(parent, files[i]);
                        f.delete();
                    }
                    files = null;
                }
            }
            if (files != null) {
                file = new File(parent, "image" + (files.length + 1) + ".jpg");
            } else {
                file = new File(parent, "image1.jpg");
            }

            // Get the image data of the current picture
            byte[] bytes = ((PicturePagerAdapter.FragmentPicture) picturePagerAdapter.instantiateItem(viewPager, position)).getImageData();

            // Scale image
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first decode only reads the width and height, without building a bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            int scale = 1;
            if (options.outHeight > maxSize || options.outWidth > maxSize) {
                // Picks a power-of-two sample size close to the ratio to the screen size. With
                // maxSize 1920 and a 4000-pixel side: log(0.48)/log(0.5) is about 1.06, which
                // rounds to 1, giving scale 2. A side of 8000 gives about 2.06, which rounds to 2,
                // giving scale 4.
                scale = (int) Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
            }

            // Decode bytes to bitmap
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = scale;
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);

            // Get and overlay the bitmap
            ImageManager imageManager = ImageManager.getInstance(getResources());
            // Passes the decoded bitmap and the share_icon drawable to ImageManager.overlayImage,
            // and writes out the bitmap it returns.
            bitmap = imageManager.overlayImage(bitmap, R.drawable.share_icon);

            try {
                // Write bitmap to file
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                // JPEG at quality 100, written to the rotating file chosen above.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.close();

                // Share image
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("image/jpeg");
                // Hands the written file to other apps as a file URI in EXTRA_STREAM with type
                // image/jpeg.
                i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                startActivity(i);
            } catch (IOException e) {
                // A write failure is only logged, and no share intent is started.
                e.printStackTrace();
            }
        } else {// No storage is available
            showToast(getResources().getString(R.string.message_no_storage_media));
        }
    }

    // Show a custom toast message
    private void showToast(String message) {
        ((TextView) layoutToast.findViewById(R.id.textView)).setText(message);
        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layoutToast);
        toast.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after finishing the activity; the loading task reads it only when it returns.
        backPressed = true;
    }

    // Removes the fragment with the given tag
    protected void removeFragment(String tag) {
        // Looks up the fragment by tag in the support fragment manager and commits its removal at
        // once.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(getSupportFragmentManager().findFragmentByTag(tag));
        fragmentTransaction.commit();
    }

    /**
     * Result codes: 0 builds the gallery, 1 shows the message layout, and -1 (back pressed) does
     * nothing.
     */
    private class LoadXmlIntentTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            // Get the screen size
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            // For a 1080 by 1920 display, maxSize is 1920.
            maxSize = Math.max(display.getWidth(), display.getHeight());

            // Get intent bundle
            extras = getIntent().getExtras();
            // Check if the intent contains an URL or contains an array of URLs and captions
            if (extras.getString("url") == null) { // No URL
                urls = extras.getStringArray("urls");
                captions = extras.getStringArray("captions");
                findViewsByID();
                picturePagerAdapter = new PicturePagerAdapter(getSupportFragmentManager(), context, urls, maxSize);
            } else if (extras.containsKey("type") && extras.getString("type").compareToIgnoreCase("image") == 0) { // Single image
                urls = new String[]{extras.getString("url")};
                captions = new String[]{null};
                findViewsByID();
                picturePagerAdapter = new PicturePagerAdapter(getSupportFragmentManager(), context, urls, maxSize);
            } else {
                url = extras.getString("url");

                // Try to open the URL
                data = HttpManager.getInstance(context).httpGetInputStream(url);
                if (data != null) { // request successful
                    // Save file in cache
                    if (CacheManager.getInstance(getApplicationContext()).saveInputStream(url, data)) {
                        // Retrieve the data from the cache
                        data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
                    }
                    findViewsByID();
                    // Check if XML is correct
                    if (generateArrays()) {
                        picturePagerAdapter = new PicturePagerAdapter(getSupportFragmentManager(), context, urls, maxSize);
                    } else {
                        return 1;
                    }
                } else { // Connection problem
                    // Try retrieving the data from the cache
                    data = CacheManager.getInstance(getApplicationContext()).retrieveInputStream(url);
                    if (data != null) { // Cache hit
                        findViewsByID();
                        // Check if XML is correct
                        if (generateArrays()) {
                            picturePagerAdapter = new PicturePagerAdapter(getSupportFragmentManager(), context, urls, maxSize);
                        } else { // XML is incorrect
                            return 1;
                        }
                    } else { // Cache miss
                        return 1;
                    }
                }
            }
            // backPressed is checked only after all the work is done, turning a success into -1.
            return backPressed ? -1 : 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Any other result, such as -1, leaves the screen as it is.
            if (result == 0) { // Successful
                createView();
            } else if (result == 1) {
                // Hide the loading linear layout
                LinearLayout linearLayoutLoading = (LinearLayout) findViewById(R.id.linearLayoutLoading);
                // Display the connection message
                LinearLayout linearLayoutMessage = (LinearLayout) findViewById(R.id.linearLayoutMessage);

                linearLayoutLoading.setVisibility(View.GONE);
                linearLayoutMessage.setVisibility(View.VISIBLE);
            }
        }
    }
}
