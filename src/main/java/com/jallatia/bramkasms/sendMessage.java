/*
 * Posts a prepared GWT-RPC body to the send service off the UI thread and turns the reply into
 * feedback through the Message callbacks. doInBackground returns the HTTP status, or 0 on any
 * exception, and keeps the reply body in the response field. onPostExecute runs on the UI thread:
 * on status 200 it scans the body for known error names, and otherwise it toasts a plain error. A
 * successful send saves the message to history and clears the form.
 */
package com.jallatia.bramkasms;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class sendMessage extends AsyncTask<String, Void, Integer> {

	private Message showMsg;
	private String postData;
	private String response = "";

	// message response
	private final String incorrectCaptcha = "IncorrectCaptchaTextException";
	private final String validationException = "ValidationException";
	private final String invalidReceiver = "InvalidReceiverException";
	private final String forbiddenMessageContent = "ForbiddenSmsContentException";
	private final String messageTooLong = "MessageTooLongException";
	private final String messageSent = "SendMessageResponse";
	private final String maxSms = "MaxSmsFromOneIPException";

	public sendMessage(Activity activity, String postData) {
		// The activity must implement Message, or this cast throws ClassCastException.
		showMsg = (Message) activity;
		this.postData = postData;
	}

	@Override
	protected Integer doInBackground(String... urls) {

		HttpURLConnection conn = null;

		int responseCode = 0;

		try {
			URL url = new URL(urls[0]);
			conn = (HttpURLConnection) url.openConnection();

			// ##############customize the header data###########
			conn.setRequestProperty("X-GWT-Permutation",
					"4CF88A97EAB441DA1CCC0432039404Y8");
			conn.setRequestProperty("X-GWT-Module-Base",
					"http://www1.plus.pl/bsm/");
			conn.setRequestProperty("Content-Type",
					"text/x-gwt-rpc; charset=utf-8");
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("POST");

			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			writer.write(postData);

			writer.flush();
			writer.close();
			os.close();
			responseCode = conn.getResponseCode();

			// The body is read only for status 200; any other status leaves response empty, and
			// onPostExecute reports just the code.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						conn.getInputStream(), "UTF-8"));

				while (true) {
					// zapis odpowiedzi do Stringa Response
					String line = br.readLine();
					if (line == null)
						break;
					// Lines are joined without separators, which is enough for the substring
					// checks.
					response += line;
				}
				br.close();
			}

		} catch (Exception e) {
			Log.e("Error", "Error:" + e.getMessage());
			e.printStackTrace();
			// 0 matches no case in onPostExecute, so failures end in the generic Error! toast.
			return 0;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		Log.i("Response", response);

		return responseCode;
	}

	private void extractDataFromResponse() {

		// The first matching name wins, so the error names are tested before the success marker; a
		// reply that matches none of them shows no toast.
		if (response.contains(incorrectCaptcha)) {
			showMsg.showToast("Niepoprawny kod z obrazka!");
		} else if (response.contains(validationException)) {
			showMsg.showToast("Nieprawidłowe dane wejściowe");
		} else if (response.contains(invalidReceiver)) {
			showMsg.showToast("Niepoprawny odbiorca");
		} else if (response.contains(forbiddenMessageContent)) {
			showMsg.showToast("Niedozwolone treści w wiadomości");
		} else if (response.contains(messageTooLong)) {
			showMsg.showToast("Wiadomość zbyt długa");
		} else if (response.contains(messageSent)) {
			showMsg.showToast("Pomyślnie wysłano!");
			// History is saved before clear, because saveMessage reads the form fields that clear
			// empties.
			showMsg.saveMessage();
			showMsg.clear();
		} else if (response.contains(maxSms)) {
			showMsg.showToast("Wykorzystano dzienny limit SMS");
		} else if (response.contains("//EX")) {
			showMsg.showToast("Błąd");
		}
	}

	@Override
	protected void onPostExecute(Integer responseCode) {
		switch (responseCode) {
		case HttpURLConnection.HTTP_OK:
			extractDataFromResponse();
			break;
		case HttpURLConnection.HTTP_INTERNAL_ERROR:
			showMsg.showToast("Błąd: 500 Internal error");
			break;
		default:
			showMsg.showToast("Error!");
		}
	}

}
