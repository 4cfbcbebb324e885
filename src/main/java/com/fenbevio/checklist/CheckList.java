/*
 * Downloads the JSON on a background task into two parallel lists, then builds an adapter with
 * separate row types for titles and items. The ticks live only in SharedPreferences. getView reads
 * them for each row, and a click flips the stored value and redraws, so the lists themselves never
 * change after loading.
 */
package com.fenbevio.checklist;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevio.dashoechste.R;
import com.fenbevio.manager.HttpManager;
import com.fenbevio.statistics.ActivityStatistics;
import com.branofen.asynctask.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the checklist at the address of the extra "items": a JSON array of sections, each
 * {"title": ..., "items": [...]}. A tap ticks or unticks an item; the ticks are kept in the
 * preferences "checkList" under the address and the item's text.
 */
public class CheckList extends ActivityStatistics {

	private String url;
	private ListView listView;
	/**
	 * The rows in order: a section title or an item.
	 */
	private List<String> listTexts = new ArrayList<String>();
	/**
	 * Uses the same index as listTexts, with true marking a section title; both lists must always
	 * grow together.
	 */
	private List<Boolean> listIsTitle = new ArrayList<Boolean>();
	private SharedPreferences sharedPreferences;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.check_list);
		initializeActionBar(true, false);

		// The intent must carry extras, because getExtras() is used without a null check.
		url = getIntent().getExtras().getString("items");
		sharedPreferences = getSharedPreferences("checkList", MODE_PRIVATE);
		listView = (ListView) findViewById(R.id.listView);

		new LoadJsonTask().execute();
	}

	private class LoadJsonTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			String data = HttpManager.getInstance(getApplicationContext()).httpGet(url);
			// If the server gives no answer the task returns -1, which onPostExecute shows as the
			// generic error.
			if (data == null)
				return -1;
			try {
				JSONArray jsonArray = new JSONArray(data);
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject section = jsonArray.getJSONObject(i);
					listTexts.add(section.getString("title"));
					listIsTitle.add(true);
					JSONArray items = section.getJSONArray("items");
					for (int j = 0; j < items.length(); j++) {
						listTexts.add(items.getString(j));
						listIsTitle.add(false);
					}
				}
			} catch (JSONException e) {
				// A JSON error can leave both lists partly filled. No adapter is set in that case,
				// so none of those rows are shown.
				e.printStackTrace();
				return -1;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result != 0) {
				Toast.makeText(CheckList.this, R.string.it_an_unknown_error_has_occurred, Toast.LENGTH_LONG).show();
				return;
			}

			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(CheckList.this, R.layout.check_list_row, listTexts) {
				@Override
				public int getViewTypeCount() {
					// Two view types stop recycled title rows from being reused for items and item
					// rows for titles; the convertView check in getView relies on this.
					return 2;
				}

				@Override
				public int getItemViewType(int position) {
					return listIsTitle.get(position) ? 1 : 0;
				}

				@Override
				public boolean isEnabled(int position) {
					// Titles are disabled, so onItemClick, and through it key, only ever see item
					// positions.
					return !listIsTitle.get(position);
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					if (convertView == null)
						convertView = getLayoutInflater().inflate(listIsTitle.get(position) ? R.layout.check_list_row_title : R.layout.check_list_row, parent, false);
					((TextView) convertView.findViewById(R.id.textViewTitle)).setText(listTexts.get(position));
					// Only item rows have a checkmark. INVISIBLE keeps the checkmark's space, so
					// ticked and unticked rows share the same layout.
					if (!listIsTitle.get(position))
						convertView.findViewById(R.id.imageViewCheckmark).setVisibility(sharedPreferences.getBoolean(key(position), false) ? View.VISIBLE : View.INVISIBLE);
					return convertView;
				}
			};
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// commit writes the flipped value before notifyDataSetChanged makes getView
					// read it again.
					sharedPreferences.edit().putBoolean(key(position), !sharedPreferences.getBoolean(key(position), false)).commit();
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	private String key(int position) {
		// For the address "u" and the item "Milk" the key is "u|Milk"; items with equal text in
		// one list share a key.
		return url + "|" + listTexts.get(position);
	}
}
