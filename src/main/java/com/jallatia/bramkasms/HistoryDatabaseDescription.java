/*
 * Plain holder for one history record's receiver, message and date strings.
 */
package com.jallatia.bramkasms;

public class HistoryDatabaseDescription {
	String receiver;
	String message;
	String date;
}
