/*
 * Holds one entry of a list, with its text, location, style and optional image bytes, and also
 * owns a static bounded queue that downloads entry images one after another. loadImage enqueues an
 * item and starts a LoadImageTask if none is running. The task drains the queue in the background
 * through HttpManager, using the static context, so setContext must be called before any loading.
 * Items are marked loaded even when their download fails. When the queue grows past maxQueueSize,
 * the oldest entries are dropped.
 */
package com.fenbevio.bestof;

import android.content.Context;

import com.fenbevio.manager.HttpManager;
import com.branofen.asynctask.AsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BestOfListItem {
  private static Context context = null;
  private static LoadImageTask loadImageTask = null;
  /**
   * Filled and trimmed on the UI thread and emptied by the task's background thread, so every
   * access is synchronized on the list.
   */
  private static List<BestOfListItem> queue = Collections.synchronizedList(new ArrayList<BestOfListItem>());
  private static boolean loadImageTaskIsRunning = false;
  private static int maxQueueSize = 20;

  private boolean imageLoaded = false;

  private String imageUrl;
  private String title;
  private String subTitle;
  private double latitude;
  private double longitude;
  private float distance;
  private String distanceFormatted;
  private String detailUrl;
  private String keywords;
  private String type;
  private String pathAddition;
  private int backgroundColor;
  private int icon;
  private boolean usesLocation;

  private byte[] imageData;

  public BestOfListItem(String imageUrl, String title, String subTitle, double latitude, double longitude, float distance, String distanceFormatted, String detailUrl, String keywords, String type, String pathAddition, int backgroundColor, int icon, boolean usesLocation) {
    this.imageUrl = imageUrl;
    this.title = title;
    this.subTitle = subTitle;
    this.latitude = latitude;
    this.longitude = longitude;
    this.distance = distance;
    this.distanceFormatted = distanceFormatted;
    this.detailUrl = detailUrl;
    // toString returns this combined text. For example, "Cafe", "Center", "coffee" gives "Cafe
    // Center coffee", and a null part appears as "null".
    this.keywords = title + " " + subTitle + " " + keywords;
    this.type = type;
    this.pathAddition = pathAddition;
    this.backgroundColor = backgroundColor;
    this.icon = icon;
    this.usesLocation = usesLocation;

    imageData = null;
  }

  public static void setContext(Context context) {
    BestOfListItem.context = context;
  }

  public static void setMaxQueueSize(int size) {
    maxQueueSize = size;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getTitle() {
    return title;
  }

  public String getSubTitle() {
    return subTitle;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public String getDetailUrl() {
    return detailUrl;
  }

  public float getDistance() {
    return distance;
  }

  public String getDistanceFormatted() {
    return distanceFormatted;
  }

  public String getType() {
    return type;
  }

  public String getPathAddition() {
    return pathAddition;
  }

  public int getBackgroundColor() {
    return backgroundColor;
  }

  public int getIcon() {
    return icon;
  }

  public boolean getUsesLocation() {
    return usesLocation;
  }

  public void setImageData(byte[] imageData) {
    this.imageData = imageData;
  }

  public byte[] getImageData() {
    return imageData;
  }

  public void setImageLoaded(boolean imageLoaded) {
    this.imageLoaded = imageLoaded;
  }

  public boolean isImageLoaded() {
    return imageLoaded;
  }

  public String toString() {
    return keywords;
  }

  /**
   * Only a newly queued item can start a task. equals is not overridden here, so a duplicate means
   * the same object. An item trimmed out of the queue stays unloaded until loadImage is called
   * again.
   */
  public void loadImage() {
    if(addToQueue(this)) {
      if(loadImageTask == null || !loadImageTaskIsRunning) {
        loadImageTask = new LoadImageTask();
        loadImageTask.execute();
      }
    }
  }

  private class LoadImageTask extends AsyncTask<Void, Void, Integer> {

    @Override
    protected void onPreExecute() {
      // The flag is set on the UI thread before work starts, so a second loadImage call during the
      // download sees it and does not start a parallel task.
      loadImageTaskIsRunning = true;
    }

    @Override
    protected Integer doInBackground(Void... params) {
      while(queue.size() > 0) {
        // The head is read but left queued during its download, so contains() in addToQueue keeps
        // the same item from being queued twice meanwhile.
        BestOfListItem bestOfListItem = queue.get(0);
        byte[] imageData = HttpManager.getInstance(context).httpGetByteArray(bestOfListItem.getImageUrl());
        if(imageData != null) {
          bestOfListItem.setImageData(imageData);
          bestOfListItem.setImageLoaded(true);
        } else {
          // A failed download still counts as loaded, with imageData left null, so the item is not
          // treated as pending.
          bestOfListItem.setImageLoaded(true);
        }
        // Removing by object rather than by index means an item already trimmed away during its
        // download removes nothing else.
        queue.remove(bestOfListItem);

        publishProgress();
      }
      return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
      // Items queued after the loop ended but before this callback saw the flag still true, so
      // loadImage started no task for them. A new task is started here to load them.
      if(queue.size() == 0) {
        loadImageTaskIsRunning = false;
      } else {
        loadImageTask = new LoadImageTask();
        loadImageTask.execute();
      }
    }
  }

  /**
   * Appends the item, then drops the oldest entries beyond the limit. For example, with a limit of
   * 20 and 20 queued, the 21st entry gives n=1 and index 0 is removed, even if that item is
   * mid-download. With a limit of 0, each item is dropped at once yet still reported as added.
   */
  private static boolean addToQueue(BestOfListItem item) {
    boolean added = false;
    if(!queue.contains(item)) {
      queue.add(item);

      synchronized(queue) {
        if(queue.size() > maxQueueSize) {
          int n = queue.size() - maxQueueSize;
          for(int i=0;i<n;i++) {
            queue.remove(0);
          }
        }
      }
      added = true;
    }
    return added;
  }
}
