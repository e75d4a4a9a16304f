/*
 * Feeds the history ListView from HistoryDatabase. The constructor copies every stored record into
 * an in-memory list in save order, and all adapter calls read from that list, never from storage.
 * Later saves only appear after a new adapter is built, and clear empties the copy without
 * touching storage.
 */
package com.jallatia.bramkasms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class HistoryListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private HistoryDatabase database;
	private ArrayList<HistoryDatabaseDescription> data;

	public HistoryListAdapter(Context con) {
		inflater = (LayoutInflater) con
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		database = new HistoryDatabase(con);
		data = new ArrayList<HistoryDatabaseDescription>();
		getDataFromDatabase();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public HistoryDatabaseDescription getItem(int index) {
		return data.get(index);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Rows are recycled: a fresh row is inflated only when the ListView offers none, and all
		// three fields are set below so a reused row shows no stale text.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_layout, parent,
					false);
		}

		TextView history_receiver = (TextView) convertView
				.findViewById(R.id.history_receiver);
		TextView history_message = (TextView) convertView.findViewById(R.id.history_message);
		TextView history_date = (TextView) convertView.findViewById(R.id.history_date);
		
		HistoryDatabaseDescription descriptor = data.get(position);
		
		history_receiver.setText(descriptor.receiver);
		history_message.setText(descriptor.message);
		history_date.setText(descriptor.date);

		return convertView;
	}

	/**
	 * Appends records 0 to databaseSize()-1; calling it again without clear first would add every
	 * record a second time.
	 */
	public void getDataFromDatabase() {
		int index = database.databaseSize();
		for (int i = 0; i < index; i++) {
			data.add(database.loadFromDatabase(i));
		}
	}
	
	public void clear() {
		data.clear();
	}

}
