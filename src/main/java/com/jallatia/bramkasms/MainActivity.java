/*
 * Main screen that sends an SMS through a web gateway using a captcha the user reads. onCreate
 * binds the form fields, loads a banner ad and an interstitial ad, and fetches the first captcha.
 * getCaptcha builds an image URL with a fresh random captchaID, which send later puts into the
 * GWT-RPC body, so the body's ID matches the image shown. A sendMessage task posts the body and
 * calls back through Message to toast, save to history and clear the form.
 */
package com.jallatia.bramkasms;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;
import java.util.Random;

public class MainActivity extends ActionBarActivity implements Message {

	private InterstitialAd mInterstitialAd;
	private ImageView captcha;
	/**
	 * Set by init_url and read by init_post_data; each new captcha replaces it.
	 */
	private String captchaID;
	private EditText captchaCode, sender, receiver;
	protected EditText message;
	protected TextView messageLength;
	protected String maxMessageLength = "728";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		captcha = (ImageView) findViewById(R.id.captcha);
		messageLength = (TextView) findViewById(R.id.message_length);
		message = (EditText) findViewById(R.id.message);
		sender = (EditText) findViewById(R.id.sender);
		receiver = (EditText) findViewById(R.id.receiver);
		captchaCode = (EditText) findViewById(R.id.captchaCode);
		message.setMovementMethod(new ScrollingMovementMethod());

		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(getString(R.string.mInterstitialAd));
		// Reloading on close keeps an interstitial ready for the next showAd call, which only
		// shows a loaded ad.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				requestNewInterstitialAd();
			}
		});

		message.setOnTouchListener(new MessageTouchListener());
		message.addTextChangedListener(new MessageTextListeners(this));

		getCaptcha();
		requestNewInterstitialAd();
	}

	// Load a new interstitial advertisement
	public void requestNewInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(
				"3011F7C3218D07DAD3A26F9651C8EF70").build();
		mInterstitialAd.loadAd(adRequest);
	}

	// Verifiying connection and downloading verfication code
	public void getCaptcha() {

		if (!Connection.checkConnection(this)) {
			showToast("Brak połączenia z internetem!");
		} else {
			String captcha_url = init_url();
			new DownloadAndShowCaptcha(this, captcha).execute(captcha_url);
			// The typed code belonged to the old image, so it is emptied.
			captchaCode.setText("");
		}
	}

	// Generating url
	public String init_url() {
		// The image ID is "0." plus 16 random digits; the captchaID is 16 characters drawn from
		// the full charset.
		String ID = randomGenerator(true, "0.");
		captchaID = randomGenerator(false, "");
		return "http://www1.plus.pl/bsm/jcaptcha?" + ID
				+ "&size=big&captchaId=" + captchaID + "&widget=true";
	}

	// #############random character generator for image ID and captchaID
	public String randomGenerator(boolean generateNumber, String prefix) {

		String charset = "0123456789abcdefghijklmnoprtsuwxzABCDEFGHIJKLMNOPRSTUWXZ";

		StringBuilder random = new StringBuilder(prefix);
		int range;
		Random rand = new Random();

		// With generateNumber only charset indexes 0 to 9 can be drawn, and those are the digits.
		if (generateNumber) {
			range = 10;
		} else {
			range = charset.length();
		}

		for (int i = 0; i < 16; i++) {
			int index = rand.nextInt(range);
			random.append(charset.charAt(index));
		}

		return random.toString();
	}

	// POST data
	public String init_post_data() {

		StringBuilder postData = new StringBuilder();
		// Pipe-delimited GWT-RPC payload: the strings come first and the numbers after the sender
		// refer back to them by position, so adding, removing or reordering a string breaks the
		// request.
		postData.append("7|0|12|http://www1.plus.pl/bsm/|5C37A90F0B15B25995C2C8C05123EE50|");
		postData.append("pl.plus.map.bsm.gwt.client.service.SendSmsService|send");
		postData.append("|pl.plus.map.bsm.core.gwt.dto.MessageTO/1868309509|");
		// Every user value goes through quote, so a typed '|' cannot split a field.
		postData.append(quote(captchaCode.getText()));
		postData.append("|");
		postData.append(captchaID);
		postData.append("|220444cc43c75797f88ecda8282fd1a6|");
		postData.append(quote(message.getText()));
		postData.append("||");
		postData.append(quote(receiver.getText()));
		postData.append("|");
		postData.append(quote(sender.getText()));
		postData.append("|1|2|3|4|1|5|5|0|0|6|7|8|0|0|9|0|0|0|0|0|0|1|1|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|10|11|0|0|0|10|0|0|10|0|0|0|0|");

		return postData.toString();
	}

	// A GWT-RPC string escapes the backslash, and the pipe that ends it
	private static String quote(CharSequence text) {
		// Backslashes are doubled before pipes become \!, or the backslash of each \! would be
		// doubled too: a|b\c becomes a\!b\\c.
		return text.toString().replace("\\", "\\\\").replace("|", "\\!");
	}

	// Sending message
	public void send(View v) {
		if (!Connection.checkConnection(this)) {
			showToast("Brak połączenia z internetem!");
		} else {
			// The body must be built before getCaptcha, which replaces captchaID with the next
			// captcha's ID.
			String post = init_post_data();
			new sendMessage(this, post)
					.execute("http://www1.plus.pl/bsm/service/SendSmsService");
			// The next captcha is fetched while the task is still running; the result arrives
			// later through the Message callbacks.
			getCaptcha();
			showAd();
		}
	}

	// Showing random advertisement
	public void showAd() {

		Random rand = new Random();
		// nextInt(6) gives 0 to 5, so a loaded ad shows on about one send in six.
		int rand_num = rand.nextInt(6);

		if (mInterstitialAd.isLoaded() && rand_num == 1) {
			mInterstitialAd.show();
		}
	}

	public void refresh(View v) {
		getCaptcha();
	}

	public void pickContact(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		startActivityForResult(intent, 1);
	}

	public void setReceiver(String number) {
		// Spaces are dropped: "600 100 200" becomes "600100200".
		receiver.setText(number.replaceAll(" ", ""));
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		String cNumber = null;
		// Looks up the picked contact's ID and, when HAS_PHONE_NUMBER is "1", takes that contact's
		// first phone row as the receiver; a contact without a number leaves the field unchanged.
		if (resultCode == RESULT_OK) {
			Uri contactData = data.getData();
			ContentResolver cr = getContentResolver();
			Cursor c = cr.query(contactData, null, null, null, null);
			if (c.moveToFirst()) {
				String id = c.getString(c
						.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
				String hasNumber = c
						.getString(c
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				if (hasNumber.equalsIgnoreCase("1")) {
					Cursor phones = cr
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ " = ?", new String[] { id }, null);
					phones.moveToFirst();
					cNumber = phones
							.getString(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					phones.close();
					setReceiver(cNumber);
				}
			}
			if (c != null) {
				c.close();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		if (item.getItemId() == R.id.history) {
			Intent historyActivity = new Intent(this, History.class);
			startActivity(historyActivity);
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * Unpadded day-month-year text, e.g. DATE 5 and MONTH 2 give "5-3-" followed by the year.
	 */
	public String getDate() {
		Calendar c = Calendar.getInstance();

		int yy = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based
		int mm = c.get(Calendar.MONTH) + 1;
		int dd = c.get(Calendar.DATE);
		return dd + "-" + mm + "-" + yy;
	}

	@Override
	public void saveMessage() {
		String data = getDate();
		HistoryDatabase database = new HistoryDatabase(this);
		String saveReceiver = receiver.getText().toString();
		String saveMessage = message.getText().toString();
		database.saveToDatabase(saveReceiver, saveMessage, data);
		Log.i("Receiver", saveReceiver);
		Log.i("Message", saveMessage);
	}

	@Override
	public void clear() {
		// The captcha code is left alone; getCaptcha empties that field.
		message.setText("");
		receiver.setText("");
		sender.setText("");
	}
}
