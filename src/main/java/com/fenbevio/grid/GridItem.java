/*
 * Holds one grid cell's display settings and fetches its image in the background. loadImage starts
 * a LoadImageTask, which asks HttpManager for the bytes at imageUrl, keeps them on the item and
 * saves them through CacheManager; on a null result it falls back to the cached copy. Either way
 * it then calls notifyDataSetChanged on the FragmentGrid so the grid redraws. setContext and
 * setFragmentGrid must both be called before loadImage, since the task reads both.
 */
package com.fenbevio.grid;

import android.content.Context;

import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.branofen.asynctask.AsyncTask;

public class GridItem {

	/**
	 * Shared by every GridItem, and passed by the task to HttpManager and CacheManager, so it must
	 * be set once through setContext before any image load.
	 */
	private static Context context;
	
	private String imageUrl;
	private String title;
	private String detailUrl;
	private String type;
	private int backgroundColor;
	private String webUrl;
	private int fontColor;
	private String align;
	private boolean webUrlError;
	private String pathAddition;
	private boolean usesLocation = false;
	private byte[] imageData;
	/**
	 * Set true once a load attempt ends, whether or not bytes were found, so imageData can still
	 * be null while this is true.
	 */
	private boolean imageLoaded = false;
	private LoadImageTask loadImageTask = null;
	private boolean loadImageTaskIsRunning = false;
	
	private FragmentGrid fragmentGrid;
	
	public GridItem(String imageUrl, String title, String detailUrl, String type, int backgroundColor, String webUrl, int fontColor, String align) {
		this.imageUrl = imageUrl;
		this.title = title;
		this.detailUrl = detailUrl;
		this.type = type;
		this.backgroundColor = backgroundColor;
		this.webUrl = webUrl;
		this.fontColor = fontColor;
		this.align = align;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDetailUrl() {
		return detailUrl;
	}
	
	public String getType() {
		return type;
	}
	
	public int getBackgroundColor() {
		return backgroundColor;
	}
	
	public String getWebUrl() {
		return webUrl;
	}
	
	public int getFontColor() {
		return fontColor;
	}
	
	public String getAlign() {
		return align;
	}
	
	public boolean getWebUrlError() {
		return webUrlError;
	}
	
	public void setWebUrlError(boolean webUrlError) {
		this.webUrlError = webUrlError;
	}
	
	public String getPathAddition() {
		return pathAddition;
	}
	
	public void setPathAddition(String pathAddition) {
		this.pathAddition = pathAddition;
	}
	
	public boolean getUsesLocation() {
		return usesLocation;
	}
	
	public void setUsesLocation(boolean usesLocation) {
		this.usesLocation = usesLocation;
	}
	
	public void loadImage() {
		// A new task is started only when none exists or the last one has not recorded itself as
		// running in onPreExecute.
		if (loadImageTask == null || !loadImageTaskIsRunning) {
			loadImageTask = new LoadImageTask();
			loadImageTask.execute();
		}
	}
	
	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}
	
	public byte[] getImageData() {
		return imageData;
	}
	
	public void setImageLoaded(boolean thumbnailLoaded) {
		this.imageLoaded = thumbnailLoaded;
	}
	
	public boolean isImageLoaded() {
		return imageLoaded;
	}
	
	public static void setContext(Context context) {
		GridItem.context = context;
	}
	
	public void setFragmentGrid(FragmentGrid fragmentGrid) {
		this.fragmentGrid = fragmentGrid;
	}
	
	private class LoadImageTask extends AsyncTask<Void, Void, Integer> {
		
		@Override
		protected void onPreExecute() {
			loadImageTaskIsRunning = true;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			byte[] image = HttpManager.getInstance(context).httpGetByteArray(getImageUrl());
			if (image != null) {
				setImageData(image);
				setImageLoaded(true);
				CacheManager.getInstance(context).saveData(getImageUrl(), image);
			} else {
				// The network gave nothing, so the copy saved under the same URL by an earlier
				// successful load is used if there is one.
				image = CacheManager.getInstance(context).retrieveByteArray(getImageUrl());
				if (image != null) {
					setImageData(image);
				}
				setImageLoaded(true);
			}
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Runs after the fetch so the fragment rebinds its cells and can show the new
			// imageData.
			fragmentGrid.notifyDataSetChanged();
		}
		
	}
	
}
