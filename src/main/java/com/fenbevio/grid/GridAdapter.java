/*
 * Builds grid cells from the GridItem list it shares by reference with FragmentGrid. An item whose
 * image is loaded shows a thumbnail decoded from its stored bytes. An item without a webUrl starts
 * its own load through loadImage. An item with a webUrl gets a WebView whose rendered page is
 * captured as JPEG bytes and stored back in the item. notifyDataSetChanged then rebinds the cell
 * so the stored image is shown instead of the placeholder.
 */
package com.fenbevio.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevio.dashoechste.R;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class GridAdapter extends BaseAdapter
{
	private LayoutInflater layoutInflater;
	private List<GridItem> listGridItems;
		
	/**
	 * One params instance, full width and itemHeight tall, is shared by every thumbnail frame.
	 */
	private FrameLayout.LayoutParams layoutParams;
	
	// values
	private int fontColor;
	
	public GridAdapter(Context context, List<GridItem> listGridItems, int itemHeight)
	{
		// store parameters
		layoutInflater = LayoutInflater.from(context);
		this.listGridItems = listGridItems;
		
		// define layout parameters
		layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, itemHeight);
	}
	
	// setter for values
	public void setFontColor(int fontColor) {
		this.fontColor = fontColor;
	}
	
	public int getCount()
	{
		return listGridItems.size();
	}
	
	/**
	 * getItem and getItemId carry no data; the fragment's click handler indexes its own list by
	 * position.
	 */
	public Object getItem(int position)
	{
		return null;
	}
	
	public long getItemId(int position)
	{
		return 0;
	}
	
	public View getView(int position, View view, ViewGroup parent)
	{
		// inflate view
		if (view == null) view = layoutInflater.inflate(R.layout.grid_item, null);
		GridItem gridItem = listGridItems.get(position);
		
		// set layout parameters
		FrameLayout frameLayoutThumbnail = (FrameLayout) view.findViewById(R.id.frameLayoutThumbnail);
		frameLayoutThumbnail.setLayoutParams(layoutParams);
		
		// find image view
		ImageView imageViewThumbnail = (ImageView) view.findViewById(R.id.imageViewThumbnail);
		ImageView imageViewPlaceHolder = (ImageView) view.findViewById(R.id.imageViewPlaceHolder);
		
		// set image
		if (gridItem.isImageLoaded())
		{
			// Loaded with no data (for example after a WebView error) hides both the thumbnail and
			// the placeholder.
			if (gridItem.getImageData() != null)
			{
				imageViewPlaceHolder.setVisibility(View.GONE);
				imageViewThumbnail.setImageBitmap(BitmapFactory.decodeByteArray(gridItem.getImageData(), 0, gridItem.getImageData().length));
				imageViewThumbnail.setVisibility(View.VISIBLE);
			}
			else
			{
				imageViewThumbnail.setVisibility(View.GONE);
				imageViewPlaceHolder.setVisibility(View.GONE);
			}
		}
		else
		{
			// webUrl must not be null; the parser stores "" when the tag is absent.
			if (gridItem.getWebUrl().length() == 0)
			{
				imageViewThumbnail.setVisibility(View.GONE);
				imageViewPlaceHolder.setVisibility(View.VISIBLE);
				gridItem.loadImage();
			}
			else
			{
				// hide image view
				// show place holder
				imageViewThumbnail.setVisibility(View.GONE);
				imageViewPlaceHolder.setVisibility(View.VISIBLE);
				
				// find web view
				WebView webView = (WebView) view.findViewById(R.id.webView);
				
				// configure web view
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setUseWideViewPort(true);
				
				// set web view client
				webView.setTag(new Integer(position));
				webView.setWebViewClient(new WebViewClient() {
					public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl)
					{
						super.onReceivedError(webView, errorCode, description, failingUrl);
						// Marks the item so the snapshot taken later is not stored as its image.
						listGridItems.get((Integer) webView.getTag()).setWebUrlError(true);
					}
				});
				
				// set picture listener
				webView.setPictureListener(new WebView.PictureListener() {
					public void onNewPicture(WebView webView, Picture picture)
					{
						// Skips zero-size pictures, since Bitmap.createBitmap rejects a zero width
						// or height.
						if (webView.getWidth() != 0 && webView.getHeight() != 0)
						{
							if (!listGridItems.get((Integer) webView.getTag()).getWebUrlError()) listGridItems.get((Integer) webView.getTag()).setImageData(getBitmap(webView));
							// The item counts as loaded even after an error, so the rebind shows
							// neither image nor placeholder.
							listGridItems.get((Integer) webView.getTag()).setImageLoaded(true);
							notifyDataSetChanged();
						}
					}
				});
				
				// load url
				webView.loadUrl(gridItem.getWebUrl());
			}
		}
		
		// set title
		TextView textView = (TextView) view.findViewById(R.id.textView);
		textView.setText(gridItem.getTitle());
		// Text colour precedence: the item's own colour unless -1, then the adapter-wide colour
		// unless 0, then white.
		if (gridItem.getFontColor() != -1) {
			textView.setTextColor(gridItem.getFontColor());
		} else if (fontColor != 0) {
			textView.setTextColor(fontColor);
		} else {
			textView.setTextColor(Color.WHITE);
		}
        // Only "left" and "right", in any case, change alignment; anything else, including "",
        // centres the title.
        if (gridItem.getAlign().compareToIgnoreCase("left") == 0) ((FrameLayout.LayoutParams) textView.getLayoutParams()).gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        else if (gridItem.getAlign().compareToIgnoreCase("right") == 0) ((FrameLayout.LayoutParams) textView.getLayoutParams()).gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        else ((FrameLayout.LayoutParams) textView.getLayoutParams()).gravity = Gravity.CENTER;
		
		// set background color
		FrameLayout frameLayoutBackground = (FrameLayout) view.findViewById(R.id.frameLayoutBackground);
		frameLayoutBackground.setBackgroundColor(gridItem.getBackgroundColor());
		
		// return view
		return view;
	}
	
	/**
	 * Draws the view into an ARGB bitmap of its current size and returns it JPEG-compressed at
	 * quality 100.
	 */
	private byte[] getBitmap(View view)
	{
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
	}
}
