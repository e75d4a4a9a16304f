/*
 * Hands touch gestures on a view to that view instead of to its scrolling parent while a finger is
 * down.
 */
package com.jallatia.bramkasms;

import android.view.MotionEvent;
import android.view.View;

// Lets the message box scroll its own text inside the scrolling form
public class MessageTouchListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();
		// Down and move keep the parent out; up or cancel gives scrolling back.
		boolean touching = action != MotionEvent.ACTION_UP
				&& action != MotionEvent.ACTION_CANCEL;
		v.getParent().requestDisallowInterceptTouchEvent(touching);
		// False leaves the view to handle the touch itself as well.
		return false;
	}
}
