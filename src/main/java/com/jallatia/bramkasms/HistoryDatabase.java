/*
 * Stores sent messages in a private SharedPreferences file as numbered key triples. Each record
 * uses the keys receiverN, messageN and dateN. The integer "index" is both the record count and
 * the next free slot: after two saves the keys end in 0 and 1 and index is 2. Records are only
 * appended; nothing in this class deletes one.
 */
package com.jallatia.bramkasms;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class HistoryDatabase {
	private SharedPreferences sharedPref;
	public HistoryDatabase(Context con) {
		sharedPref = con.getSharedPreferences(con.getString(R.string.historydatabase), Context.MODE_PRIVATE);
	}
	
	public void saveToDatabase(String receiver, String message, String data) {
		SharedPreferences.Editor databaseEditor = sharedPref.edit();
		// The counter is read and index+1 is written in the same commit as the record, so records
		// stay numbered 0 to index-1 with no gaps.
		int index = sharedPref.getInt("index", 0);
		databaseEditor.putString("receiver" + index, receiver);
		databaseEditor.putString("message" + index, message);
		databaseEditor.putString("date" + index, data);
		databaseEditor.putInt("index", index + 1);
		
		databaseEditor.commit();
		
	}
	
	public HistoryDatabaseDescription loadFromDatabase(int index) {
		HistoryDatabaseDescription loadedData = new HistoryDatabaseDescription();
		String receiver = sharedPref.getString("receiver"+index, "");
		String message = sharedPref.getString("message"+index, "");
		// A missing slot yields an empty receiver and message and the fallback date text.
		String date =  sharedPref.getString("date"+index, "Brak Daty");
		loadedData.date = date;
		loadedData.receiver = receiver;
		loadedData.message = message;
		Log.i("Receiver_", receiver);
		Log.i("Message_", message);
		return loadedData;
	}
	
	public int databaseSize() {
		return sharedPref.getInt("index", 0);	
	}

}
