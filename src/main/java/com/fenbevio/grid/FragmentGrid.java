/*
 * Shows a grid of items described by a downloaded XML document, with an optional header image
 * either fixed above the grid or scrolling as its first row. onCreate reads settings from the host
 * activity's intent extras or else the fragment arguments, computes the row height and starts
 * LoadXmlTask. That task reads the remaining options and fetches the XML over HTTP, falling back
 * to the cache. generateList then turns it into GridItems and a GridAdapter. On success the task's
 * onPostExecute looks up the views and calls createView, which sizes the header, starts
 * LoadHeaderTask, styles the grid and binds the adapter. Taps on items or the header go through
 * TypeManager to start another activity.
 */
package com.fenbevio.grid;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenbevio.dashoechste.R;
import com.fenbevio.main.CoverPicture;
import com.fenbevio.manager.CacheManager;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.manager.TypeManager;
import com.branofen.asynctask.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FragmentGrid extends Fragment
{
	// view
	private View rootView;
	private GridView gridView;
	private GridAdapter gridAdapter;
	private FrameLayout frameLayoutLoading;
	private FrameLayout frameLayoutHeader;
	private FrameLayout frameLayoutLoadingHeader;
	private ImageView imageViewHeader;
	
	// background task
	private LoadHeaderTask loadHeaderTask;
	private LoadXmlTask loadXmlTask;
	
	/**
	 * Set in onDestroy(). LoadXmlTask checks it after parsing and returns -1, which its
	 * onPostExecute treats as neither success nor error, so no view work is done.
	 */
	private boolean onDestroy = false;
	
	// loading data
	private String url;
	private InputStream data;
	private Bitmap bitmap;
	
	// grid items
	private List<GridItem> listGridItems = new ArrayList<GridItem>();
	
	// values
	private int itemHeight;
	/**
	 * headerHeight is in units of a 640-wide layout; createView scales it to the real screen
	 * width.
	 */
	private int headerHeight = -1;
	private String headerBackgroundImage = null;
	private String headerType = null;
	private String headerUrl = null;
	private boolean headerFixedPosition;
	/**
	 * For fontColor and gridColor, 0 means "not given", so a colour value of 0 passed in the
	 * extras is ignored. For borderWidth, -1 leaves the grid's spacing and padding untouched.
	 */
	private int fontColor = 0;
	private int gridColor = 0;
	private int borderWidth = -1;
	
	// temp var
	private Bundle extras;
	private String type;
	private Context context;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	    context = getActivity().getApplicationContext();		
	    
	    // load extras
	    extras = getActivity().getIntent().getExtras();
	    // Falls back to the fragment arguments when the activity intent has no "url" extra, so the
	    // fragment works whether it is started by its own activity or embedded with arguments.
	    if (extras == null || extras.getString("url") == null)
	    {
	    	extras = getArguments();
	    }
	    // A "type" is required because it is dereferenced at once. For types other than grid2 the
	    // row height is three eighths of the screen width, divided first in integers: a 720 px
	    // screen gives 720/8*3 = 270. For grid2 it is width/640*280, so 720 px gives 315.
	    type = extras.getString("type");
	    
	    // calculate item height
	    if (type.compareToIgnoreCase("grid2") != 0) itemHeight = getActivity().getWindowManager().getDefaultDisplay().getWidth()/8*3;
	    else itemHeight = (int) (getActivity().getWindowManager().getDefaultDisplay().getWidth()/640.0f*280);
	    
		// start background task
		loadXmlTask = new LoadXmlTask();
		// The task starts before onCreateView runs, but its onPostExecute uses rootView, which
		// onCreateView assigns.
		loadXmlTask.execute();
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		// inflate view
		rootView = inflater.inflate(R.layout.fragment_grid, container, false);
		
	    // return view
		return rootView;
	}
	
	/**
	 * Called only after a successful XML load, because headerFixedPosition is set by the
	 * background task. When the header is not fixed, it is moved out of the content LinearLayout
	 * into the grid as a header view so it scrolls with the items; this requires the layout's
	 * gridView to be a HeaderGridView.
	 */
	private void findViewsByID() {
		
		// findViewById
		gridView = (GridView) rootView.findViewById(R.id.gridView);
		frameLayoutLoading = (FrameLayout) rootView.findViewById(R.id.frameLayoutLoading);
		frameLayoutHeader = (FrameLayout) rootView.findViewById(R.id.frameLayoutHeader);
		frameLayoutLoadingHeader = (FrameLayout) rootView.findViewById(R.id.frameLayoutLoadingHeader);
		imageViewHeader = (ImageView) rootView.findViewById(R.id.imageViewHeader);
		rootView.findViewById(R.id.linearLayoutDivider).setVisibility(View.GONE);
		
		if (!headerFixedPosition) {
			((LinearLayout) rootView.findViewById(R.id.linearLayoutContent)).removeView(frameLayoutHeader);
			((HeaderGridView) gridView).addHeaderView(frameLayoutHeader);
		}
	}
	
	/**
	 * Parses the downloaded stream as a flat accumulation. Each recognised start tag stores its
	 * text in a local, wherever that tag appears. Each closing element tag appends a GridItem
	 * built from the current values, then resets them. Returns false on a parse or I/O error;
	 * items appended before the error stay in listGridItems, and no adapter is created.
	 */
	private boolean generateList()
	{
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(true);
	        XmlPullParser xpp = factory.newPullParser();
	        // A null encoding lets the parser detect the encoding from the document itself.
	        xpp.setInput(data, null);
	        int eventType = xpp.getEventType();
	        boolean inElements = false;
	        String imageUrl = "";
	        String title = "";
	        String detailUrl = "";
	        String type = "";
	        // Integer.MIN_VALUE is what an item gets when it has no valid backgroundColor;
	        // GridAdapter passes it straight to setBackgroundColor.
	        int backgroundColor = Integer.MIN_VALUE;
	        String webUrl = "";
	        // This local shadows the fontColor field. Here -1 marks "not given", and GridAdapter
	        // then falls back to the adapter-wide colour.
	        int fontColor = -1;
	        String align = "", pathAddition = "";
	        boolean usesLocation = false;
	        
	        // loop parsing items
	        while (eventType != XmlPullParser.END_DOCUMENT)
	        {
	            if (eventType == XmlPullParser.START_TAG)
	            {
	            	if (xpp.getName().compareToIgnoreCase("imageUrl") == 0)
	            	{
	            		imageUrl = xpp.nextText();
	            	}
	            	else if (xpp.getName().compareToIgnoreCase("title") == 0)
	            	{
	            		title = xpp.nextText();
	            	}
	            	else if (xpp.getName().compareToIgnoreCase("detailUrl") == 0)
	            	{
	            		detailUrl = xpp.nextText();
	            	}
	            	else if (xpp.getName().compareToIgnoreCase("type") == 0 && inElements)
	            	{
	            		type = xpp.nextText();
	            	}
	            	else if (xpp.getName().compareToIgnoreCase("backgroundColor") == 0)
	            	{
	            		try
	            		{
	            			// An unparsable colour string is only logged, and the previous value
	            			// for this element is kept.
	            			backgroundColor = Color.parseColor(xpp.nextText());
	            		}
	            		catch (IllegalArgumentException e)
	            		{
	            			e.printStackTrace();
	            		}
	            	}
	            	else if (xpp.getName().compareToIgnoreCase("webUrl") == 0)
	            	{
	            		webUrl = xpp.nextText();
	            	}
	            	else if (xpp.getName().compareToIgnoreCase("fontColor") == 0)
	            	{
	            		try
	            		{
	            			fontColor = Color.parseColor(xpp.nextText());
	            		}
	            		catch (IllegalArgumentException e)
	            		{
	            			e.printStackTrace();
	            		}
	            	}
	            	else if (xpp.getName().compareToIgnoreCase("align") == 0)
	            	{
	            		align = xpp.nextText();
	            	}
	            	else if (xpp.getName().compareToIgnoreCase("pathAddition") == 0)
	            	{
	            		pathAddition = xpp.nextText();
	            	}
	            	else if (xpp.getName().compareToIgnoreCase("usesLocation") == 0)
	            	{
	            		// Only the text "1", in any case, turns location use on; any other value
	            		// leaves it false.
	            		if (xpp.nextText().compareToIgnoreCase("1") == 0) usesLocation = true;
	            	}
	            	else if (xpp.getName().compareToIgnoreCase("elements") == 0)
	            	{
	            		inElements = true;
	            	}
	            }
	            else if (eventType == XmlPullParser.END_TAG)
	            {
	            	if (xpp.getName().compareToIgnoreCase("element") == 0)
	            	{
	            		// add item to list
	            		listGridItems.add(new GridItem(imageUrl, title, detailUrl, type, backgroundColor, webUrl, fontColor, align));
	            		// The item just appended is the last in the list, so these setters fill in
	            		// values the constructor does not take.
	            		listGridItems.get(listGridItems.size() - 1).setFragmentGrid(this);
	            		listGridItems.get(listGridItems.size() - 1).setPathAddition(pathAddition);
	            		listGridItems.get(listGridItems.size() - 1).setUsesLocation(usesLocation);
	            		
	            		// reset values
	            		imageUrl = "";
	            		title = "";
	            		detailUrl = "";
	            		type = "";
	            		backgroundColor = Integer.MIN_VALUE;
	            		webUrl = "";
	            		fontColor = -1;
	            		align = "";
	            		pathAddition = "";
	            		usesLocation = false;
	            	}
	            }
	            
	            // get next XPP event
	            eventType = xpp.next();
	        }
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
			return false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		
		// create grid adapter
		gridAdapter = new GridAdapter(context, listGridItems, itemHeight);
		
		// set values from properties
		if (this.fontColor != 0) gridAdapter.setFontColor(this.fontColor);
		
		// set context for grid items
		if (listGridItems.size() > 0) GridItem.setContext(context);
		
		// The static GridItem context is set only when at least one item exists.
		return true;
	}
	
	/**
	 * Example: on a 1080 px wide screen with headerHeight 200, the header is round(1080/640*200) =
	 * round(337.5) = 338 px tall. The layout params class follows where findViewsByID left the
	 * header: a fixed header is still inside the LinearLayout.
	 */
	private void createView()
	{
		if (headerBackgroundImage != null) {
	        Display display = getActivity().getWindowManager().getDefaultDisplay();
	        int width = display.getWidth();
	        int height = Math.round(width/640.0f*headerHeight);
	        if (headerFixedPosition) {
		        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
		        frameLayoutHeader.setLayoutParams(layoutParams);
	        }
	        else {
	        	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
		        frameLayoutHeader.setLayoutParams(layoutParams);
	        }
	        frameLayoutHeader.setVisibility(View.VISIBLE);
			loadHeaderTask = new LoadHeaderTask();
			loadHeaderTask.execute();
		}
		
		if (gridColor != 0) gridView.setBackgroundColor(gridColor);
		if (borderWidth >= 0) {
			// Converts the dp value to pixels in place, so the field holds pixels afterwards and
			// must not be converted again.
			borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth, getResources().getDisplayMetrics());
			gridView.setHorizontalSpacing(borderWidth);
			gridView.setVerticalSpacing(borderWidth);
			gridView.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
		}
		
		// grid2 runs after the border settings on purpose: it forces a single column and overrides
		// any spacing and padding set above.
		if (type.compareToIgnoreCase("grid2") == 0) {
			gridView.setNumColumns(1);
			gridView.setHorizontalSpacing(0);
			gridView.setVerticalSpacing(0);
			gridView.setPadding(0, 0, 0, 0);
		}
			
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// handle event
				handleEvent(position);
			}
		});
		// The loading overlay is hidden only after the adapter and click handler are in place.
		frameLayoutLoading.setVisibility(View.GONE);
	}
	
	/**
	 * index is the GridView position. With three columns and a scrolling header, position 4 maps
	 * to item 4 - 3 = 1. The offset also applies when no header image was given, because
	 * findViewsByID adds the header view whenever it is not fixed.
	 */
	private void handleEvent(int index) {
		
		// get grid item
		// a header in the grid takes its first row
		GridItem gridItem = listGridItems.get(index - (headerFixedPosition ? 0 : gridView.getNumColumns()));
		// The shared TypeManager's location flag is set from this item before the intent is built,
		// so getIntent sees it.
		TypeManager.getInstance(getActivity()).setUsesLocation(gridItem.getUsesLocation());
		Intent intent = TypeManager.getInstance(getActivity()).getIntent(gridItem.getType(), gridItem.getDetailUrl(), gridItem.getPathAddition(), -1, -1, null);
		// A null intent means TypeManager produced nothing for this type, and the tap is ignored.
		// Otherwise the host must be ActivityGrid or CoverPicture for the flag cast below.
		if (intent != null) {
			
			// decide whether to ignore onRestart() for count
			if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
			{
				// set ignore flag
				if (getActivity() instanceof ActivityGrid) ((ActivityGrid) getActivity()).setIgnoreOnRestartForCount();
				else ((CoverPicture) getActivity()).setIgnoreOnRestartForCount();
			}
			
			// start activity
			startActivity(intent);
		}
	}
	
	// public method for refreshing data
	public void notifyDataSetChanged() {
		
		// refresh if added
		if (isAdded()) {
			
			// refresh
			gridAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * gridAdapter stays null until generateList succeeds, hence the check before redrawing the
	 * cells.
	 */
	public void onStart() {
		super.onStart();
		
		// refresh the grid
		if (gridAdapter != null) gridAdapter.notifyDataSetChanged();
	}
	
	// AsyncTask for loading XML file
	private class LoadXmlTask extends AsyncTask<Void, Void, Integer>
	{
		/**
		 * Runs off the UI thread and writes the option fields that findViewsByID and createView
		 * later read. Header options are read only when a header image is given. It returns 0 on
		 * success, 1 when nothing usable was loaded or parsed, and -1 when the fragment was
		 * destroyed meanwhile.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			
			// load extras
			headerBackgroundImage = extras.getString("headerBackgroundImage");
			if (headerBackgroundImage != null) {
				headerHeight = extras.getInt("headerHeight");
				if (extras.getString("headerType") != null) {
					headerType = extras.getString("headerType");
					headerUrl = extras.getString("headerUrl");
				}
				headerFixedPosition = extras.getBoolean("headerFixedPosition");
			}
			if (extras.containsKey("fontColor")) fontColor = extras.getInt("fontColor");
			if (extras.containsKey("gridColor")) gridColor = extras.getInt("gridColor");
			if (extras.containsKey("borderWidth")) borderWidth = extras.getInt("borderWidth");
			url = extras.getString("url");
			
			// load data (InputStream)
			data = HttpManager.getInstance(context).httpGetInputStream(url);
			// A fresh download is written to the cache; when saving succeeds, the stream is
			// replaced by the cached copy before parsing.
			if (data != null)
			{
				// save to cache
				if (CacheManager.getInstance(context).saveInputStream(url, data)) data = CacheManager.getInstance(context).retrieveInputStream(url);
				
				// generate list
				if (!generateList())
				{
					// XML file invalid
					return 1;
				}
			}
			else
			{
				// load from cache
				data = CacheManager.getInstance(context).retrieveInputStream(url);
				// Without a network result, the cached copy is used; with neither, the error
				// message is shown.
				if (data != null)
				{
					// generate list
					if (!generateList())
					{
						// XML file invalid
						return 1;
					}
				}
				else
				{
					// no connection and no cache
					return 1;
				}
			}
			
			// determine result
			if (onDestroy) return -1;
			else return 0;
		}
		
		/**
		 * Result -1 falls through both branches, and nothing happens when the fragment is no
		 * longer attached.
		 */
		@Override
		protected void onPostExecute(Integer result)
		{
			// check if fragment is added
			if (isAdded()) {
			
				// findViewsByID must run before createView, which uses the fields it fills.
				if (result == 0)
				{
					// find views by ID
					findViewsByID();
					
					// create view
					createView();
				}
				else if (result == 1)
				{
					// loading indicator and error message
					LinearLayout linearLayoutLoading = (LinearLayout) rootView.findViewById(R.id.linearLayoutLoading);
					LinearLayout linearLayoutMessage = (LinearLayout) rootView.findViewById(R.id.linearLayoutMessage);
					
	        		// hide loading indicator and show error message
					linearLayoutLoading.setVisibility(View.GONE);
					linearLayoutMessage.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	// AsyncTask for loading header image
	private class LoadHeaderTask extends AsyncTask<Void, Void, Integer>
	{
		/**
		 * Tries the network first, caching a successful download, then falls back to the cache.
		 * The decoded image is left in the bitmap field for onPostExecute.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			
			// load header background image
			byte[] buffer = HttpManager.getInstance(context).httpGetByteArray(headerBackgroundImage);
			if (buffer == null)
			{
				buffer = CacheManager.getInstance(context).retrieveByteArray(headerBackgroundImage);
				if (buffer == null)
				{
					return 1;
				}
			}
			else
			{
				// save to cache
				CacheManager.getInstance(context).saveData(headerBackgroundImage, buffer);
			}
			
			// create bitmap
			bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			if (bitmap == null)
			{
				/*
				 * Decoding failed; retry with a final byte -39 (0xD9, the end of the
				 * JPEG end marker) appended in case it is missing.
				 */
				
				// add missing byte
				byte[] buffer2 = new byte[buffer.length + 1];
				byte[] buffer3 = new byte[1];
				buffer3[0] = -39;
				System.arraycopy(buffer, 0, buffer2, 0, buffer.length);
				System.arraycopy(buffer3, 0, buffer2, buffer2.length - 1, buffer3.length);
				
				// retry
				bitmap = BitmapFactory.decodeByteArray(buffer2, 0, buffer2.length);
				if (bitmap == null)
				{
					// header image invalid
					return 1;
				}
			}
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			// check if fragment is added
			if (isAdded()) {
				
				// display header
				if (result == 0)
				{
					// The header is clickable only when a headerType was supplied; the foreground
					// selector gives it a pressed look.
					imageViewHeader.setImageBitmap(bitmap);
					if (headerType != null) {
						frameLayoutHeader.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent intent = TypeManager.getInstance(getActivity()).getIntent(headerType, headerUrl, "", -1, -1, null);
								if (intent != null) {
									
									// decide whether to ignore onRestart() for count
									if (intent.getExtras() != null && intent.getExtras().getBoolean("ignoreOnRestartForCount"))
									{
										// set ignore flag
										if (getActivity() instanceof ActivityGrid) ((ActivityGrid) getActivity()).setIgnoreOnRestartForCount();
										else ((CoverPicture) getActivity()).setIgnoreOnRestartForCount();
										
										// start activity
										startActivity(intent);
									}
									else startActivity(intent);
								}
							}
						});
						frameLayoutHeader.setForeground(getResources().getDrawable(R.drawable.foreground_selector));
					}
					// On success only the header's own spinner is hidden; on failure, at 520, the
					// whole header frame is hidden.
					frameLayoutLoadingHeader.setVisibility(View.GONE);
				}
				else if (result == 1)
				{
					frameLayoutHeader.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * The flag only affects a LoadXmlTask still running; LoadHeaderTask does not check it.
	 */
	@Override
    public void onDestroy()
	{
        super.onDestroy();
        
        // set flag
        onDestroy = true;
    }
}
