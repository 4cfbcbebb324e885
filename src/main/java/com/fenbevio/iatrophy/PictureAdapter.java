/*
 * Feeds a gallery widget with one page per entry of the shared bitmap array, showing the ready
 * bitmap, a progress bar, or an error text once loading has finished without a bitmap. When
 * getView moves to a new position whose raw bytes and bitmap both exist, it cancels any earlier
 * DecodeBitmapTask and starts one that decodes those bytes down towards maxSize. The result
 * replaces the shown bitmap and is kept in image, so a repeat getView for the same position reuses
 * it. The context must be a PictureGallery activity, which is told about positions and
 * share-button visibility.
 */
package com.fenbevio.iatrophy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbevio.dashoechste.R;
import com.fenbevio.picturegallery.PictureGallery;
import com.branofen.asynctask.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class PictureAdapter extends BaseAdapter {

    private Context context;
    /**
     * Overwritten on every getView along with the widget fields, so they always describe the
     * latest page only.
     */
    private int position;
    private ImageView imageView;
    private ProgressBar progressBar;
    private TextView textView;
    /**
     * Raw bytes by position, in the order addImageData is called; it can be shorter than bitmap,
     * which getView checks before decoding.
     */
    private List<byte[]> imageData = new ArrayList<byte[]>();
    private Bitmap image;
    private DecodeBitmapTask decodeBitmapTask;
    private int positionPrev = -1;
    private int maxSize;
    /**
     * bitmap and loaded hold the caller's arrays, so entries written through setBitmap are seen by
     * both sides.
     */
    private Bitmap[] bitmap;
    private boolean[] loaded;
    private LayoutInflater layoutInflater;

    public PictureAdapter(Context context, Bitmap[] bitmap, boolean[] loaded, int maxSize) {
        this.context = context;
        this.bitmap = bitmap;
        this.loaded = loaded;
        layoutInflater = ((Activity) context).getLayoutInflater();
        this.maxSize = maxSize;
    }

    public int getCount() {
        return bitmap.length;
    }

    public Object getItem(int i) {
        return i;
    }

    /**
     * Besides returning i, reports i to the PictureGallery activity as its current position.
     */
    public long getItemId(int i) {
        ((PictureGallery) context).setPosition(i);
        return i;
    }

    public View getView(final int i, View view, ViewGroup viewGroup) {
        position = i;
        // A fresh view is inflated on every call; the passed-in view is not reused.
        view = layoutInflater.inflate(R.layout.picture_gallery_item_deprecated, viewGroup, false);
        progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
        imageView = (ImageView)view.findViewById(R.id.imageView);
        textView = (TextView)view.findViewById(R.id.textView);
        // Same position as the last call and its decoded picture has arrived: show that picture
        // instead of the stored bitmap, without decoding again.
        if (position == positionPrev && image != null) {
            progressBar.setVisibility(View.GONE);
            imageView.setImageBitmap(image);
            ((PictureGallery) context).showShareButton();
        } else {
            if (bitmap[i] != null) {
                progressBar.setVisibility(View.GONE);
                imageView.setImageBitmap(bitmap[i]);
                ((PictureGallery) context).showShareButton();
            } else {
                // Loading finished but gave no bitmap, so the error text replaces the spinner.
                if (loaded[position]) {
                    progressBar.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                }
                ((PictureGallery) context).hideShareButton();
            }
            // Dropped so that a late result for an earlier position is not reused here; the task's
            // own check against positionPrev guards the same case.
            image = null;
            positionPrev = position;
            // decode bitmap from byte array
            if (i < imageData.size() && imageData.get(i) != null && bitmap[i] != null) {
                if (decodeBitmapTask != null) {
                    decodeBitmapTask.cancel(true);
                    decodeBitmapTask = new DecodeBitmapTask();
                    decodeBitmapTask.execute();
                } else {
                    decodeBitmapTask = new DecodeBitmapTask();
                    decodeBitmapTask.execute();
                }
            }
        }
        return view;
    }

    public void setBitmap(int i, Bitmap bitmap) {
        this.bitmap[i] = bitmap;
        // loaded is set even when bitmap is null, and getView uses that pair to show the error
        // text.
        this.loaded[i] = true;
    }

    public void addImageData(byte[] imageData) {
        this.imageData.add(imageData);
    }

    public byte[] getImageData(int i) {
        return imageData.get(i);
    }

    private class DecodeBitmapTask extends AsyncTask<Void, Void, Void> {

        /**
         * The position and view of the getView call that started the task, and the picture it
         * decodes for them.
         */
        private final int position = PictureAdapter.this.position;
        private final ImageView imageView = PictureAdapter.this.imageView;
        private Bitmap image;

        protected Void doInBackground(Void... voids) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageData.get(position), 0, imageData.get(position).length, options);
            int scale = 1;
            if (options.outHeight > maxSize || options.outWidth > maxSize) {
                // Power-of-two sample size nearest the needed shrink: with maxSize 1024, a
                // 4000-pixel side gives log2(4000/1024) ≈ 1.97, rounded to 2, so scale is 4 and
                // the result is 1000 pixels; a 1400 side rounds to 0 and stays unscaled.
                scale = (int) Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
            }
            final BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            image = BitmapFactory.decodeByteArray(imageData.get(position), 0, imageData.get(position).length, o2);
            return null;
        }

        protected void onPostExecute(Void param) {
            if (image != null) {
                imageView.setImageBitmap(image);
                // Kept for a repeated getView only while it is for this position.
                if (position == positionPrev) {
                    PictureAdapter.this.image = image;
                }
            }
        }

    }

}
