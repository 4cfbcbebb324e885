/*
 * Supplies the gallery's pages. getItem builds a FragmentPicture whose arguments carry the URL,
 * its position and maxSize. Each fragment starts LoadImageTask in onCreate. The task downloads the
 * bytes and stores them in CacheManager, or falls back to the cached copy, then decodes a
 * downscaled bitmap. The view may be created before or after the load ends, so both onCreateView
 * and onPostExecute lead to showImage, guarded by the loaded flag and the imageView check. After a
 * successful decode the fragment tells PictureGallery which position can be shared.
 */
package com.fenbevio.picturegallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenbevio.dashoechste.R;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.branofen.asynctask.AsyncTask;

/**
 * Pages of the PictureGallery: one FragmentPicture per image URL.
 */
public class PicturePagerAdapter extends FragmentPagerAdapter {

	/**
	 * Indexed by page position; getCount is its length.
	 */
	private String[] urls;
	private int maxSize;

	public PicturePagerAdapter(FragmentManager fragmentManager, Context context, String[] urls, int maxSize) {
		super(fragmentManager);
		this.urls = urls;
		this.maxSize = maxSize;
	}

	@Override
	public Fragment getItem(int position) {
		Bundle arguments = new Bundle();
		arguments.putString("url", urls[position]);
		arguments.putInt("position", position);
		arguments.putInt("maxSize", maxSize);

		FragmentPicture fragmentPicture = new FragmentPicture();
		fragmentPicture.setArguments(arguments);
		return fragmentPicture;
	}

	@Override
	public int getCount() {
		return urls.length;
	}

	/**
	 * Loads one picture (from the cache when offline), scaled down to maxSize, and shows it; a tap
	 * shows or hides the gallery's bars.
	 */
	public static class FragmentPicture extends Fragment {

		private Context context;
		/**
		 * Holds the raw bytes only when they decoded into a bitmap, so it is non-null exactly when
		 * isShareable is true after a load.
		 */
		private byte[] imageData;
		private Bitmap bitmap;
		/**
		 * Set in onPostExecute whether or not a bitmap came out; it tells onCreateView that the
		 * load has already ended.
		 */
		private boolean loaded = false;
		private ImageView imageView;
		private ProgressBar progressBar;
		private TextView textView;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The background task uses this application context rather than the fragment's
			// activity.
			context = getActivity().getApplicationContext();
			new LoadImageTask().execute();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.picture_gallery_item, container, false);
			imageView = (ImageView) view.findViewById(R.id.imageView);
			progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
			textView = (TextView) view.findViewById(R.id.textView);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((PictureGallery) getActivity()).handleBars();
				}
			});

			// If the task finished before this view existed, onPostExecute found imageView null
			// and skipped showImage, so it runs here instead.
			if (loaded) {
				showImage();
			}
			return view;
		}

		public boolean isShareable() {
			return bitmap != null;
		}

		public byte[] getImageData() {
			return imageData;
		}

		private void showImage() {
			progressBar.setVisibility(View.GONE);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				textView.setVisibility(View.VISIBLE);
			}
		}

		private class LoadImageTask extends AsyncTask<Void, Void, Void> {

			@Override
			protected Void doInBackground(Void... params) {
				String url = getArguments().getString("url");
				int maxSize = getArguments().getInt("maxSize");

				byte[] bytes = HttpManager.getInstance(context).httpGetByteArray(url);
				if (bytes != null) {
					CacheManager.getInstance(context).saveData(url, bytes);
				} else {
					// The cache is read only when the download returns null; if it has no copy
					// either, the task ends with bitmap still null.
					bytes = CacheManager.getInstance(context).retrieveByteArray(url);
					if (bytes == null) {
						return null;
					}
				}

				// Power of two nearest the size ratio, as the gallery scales the shared picture
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This bounds-only pass fills outWidth and outHeight without allocating pixels.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
				int scale = 1;
				if (options.outHeight > maxSize || options.outWidth > maxSize) {
					// For maxSize 1024 and a 4000 px long side: log(0.256) / log(0.5) = 1.97,
					// which rounds to 2, so the scale is 4 and the image decodes to 1000 px. For a
					// 1300 px side the exponent rounds to 0, so the scale is 1 and the image stays
					// 1300 px, above maxSize.
					scale = (int) Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));
				}
				BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
				decodeOptions.inSampleSize = scale;
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, decodeOptions);
				if (bitmap != null) {
					imageData = bytes;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				loaded = true;
				// isAdded is false once the fragment is detached; imageView is null while the view
				// does not exist yet, and then onCreateView shows the result.
				if (isAdded() && imageView != null) {
					showImage();
					if (bitmap != null) {
						((PictureGallery) getActivity()).showShareButton(getArguments().getInt("position"));
					}
				}
			}
		}
	}

}
