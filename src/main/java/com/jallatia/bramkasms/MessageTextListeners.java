/*
 * Keeps a counter label showing the message's current length over the allowed maximum, updated
 * after every edit, for example 5/728 for a five-character text; the other two callbacks do
 * nothing.
 */
package com.jallatia.bramkasms;

import android.text.Editable;
import android.text.TextWatcher;

public class MessageTextListeners implements TextWatcher {

	private MainActivity activity;

	public MessageTextListeners(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	// Showing message length against the maximum
	@Override
	public void afterTextChanged(Editable s) {
		// Reads the activity's fields directly, so both must be set before the first edit.
		activity.messageLength.setText(s.length() + "/"
				+ activity.maxMessageLength);
	}
}
