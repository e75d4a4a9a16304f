/*
 * Shows the saved send history in a list and offers a menu action that wipes it. onCreate builds a
 * HistoryListAdapter, which reads every stored record once. Clearing deletes the whole preferences
 * file, including the index counter, then empties the adapter's in-memory list and notifies the
 * ListView so the rows on screen vanish too.
 */
package com.jallatia.bramkasms;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

public class History extends Activity {

	private ListView list;
	private HistoryListAdapter historyListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_layout);

		list = (ListView) findViewById(R.id.historylist);
		historyListAdapter = new HistoryListAdapter(this);
		list.setAdapter(historyListAdapter);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.history_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == R.id.clear_database) {

			// commit writes synchronously, so storage is already empty before the adapter's copy
			// is cleared and redrawn.
			getSharedPreferences(getString(R.string.historydatabase),
					MODE_PRIVATE).edit().clear().commit();
			historyListAdapter.clear();
			historyListAdapter.notifyDataSetChanged();
			Toast.makeText(this, "Wyczyszczono!", Toast.LENGTH_SHORT).show();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
