/*
 * Interface declaring three methods for implementers; it imposes no call order.
 */
package com.jallatia.bramkasms;

public interface Message {
	public void showToast(String string);

	public void saveMessage();
	
	public void clear();
}
