/*
 * Drives MainActivity and History under Robolectric against a local SmsGateway, checking the form,
 * captcha, message counter, contact picking, history and the gateway's answers as shown in toasts.
 * Each test starts a fresh gateway on a free port, routes the JVM's HTTP traffic to it through the
 * proxy properties, and stops it afterwards. AsyncTask work runs at once on the calling thread
 * unless a test swaps the executor, and click idles the main looper, so most assertions can follow
 * an action directly.
 */
package com.jallatia.bramkasms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import bsm.SmsGateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * A new one per test, so captchas, delivered messages and the daily count start empty.
	 */
	private SmsGateway gateway;

	@Before
	public void startGateway() throws Exception {
		// Port 0 lets the system pick a free port, which port() then reads back for the proxy
		// setting.
		gateway = new SmsGateway(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(gateway.port()));
		// Background work then runs on the test thread as soon as it is started, so a click's
		// request is finished when the click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopGateway() {
		// Runs even when a test fails, so the port is always released.
		gateway.stop();
	}

	@Test
	public void startShowsFormWithBannerAndLoadsInterstitial() {
		MainActivity activity = start();
		for (int id : new int[] { R.id.sender, R.id.receiver, R.id.message, R.id.message_length, R.id.captchaCode }) {
			assertTrue(activity.findViewById(id).isShown());
		}
		View banner = activity.findViewById(R.id.adView);
		// AdView sets a minimum height of 50 dp, so a non-zero height shows the banner view is in
		// the layout.
		assertTrue(banner.isShown() && banner.getMinimumHeight() > 0);
		// Only loadAd sets this flag, so the activity must have loaded the interstitial during
		// start.
		assertTrue(interstitial(activity).isLoaded());
	}

	@Test
	public void captchaIsShownAndRefreshedWithNewId() {
		MainActivity activity = start();
		ImageView captcha = (ImageView) activity.findViewById(R.id.captcha);
		// The gateway draws PNGs 200 pixels wide, so this width shows the downloaded image reached
		// the ImageView.
		assertEquals(200, ((BitmapDrawable) captcha.getDrawable()).getBitmap().getWidth());
		String firstId = gateway.lastCaptchaId;
		click(activity, "Odśwież");
		assertNotEquals(firstId, gateway.lastCaptchaId);
		// One captcha from start plus one from refresh; no send happens, so neither code has been
		// removed from the map.
		assertEquals(2, gateway.captchas.size());
	}

	@Test
	public void offlineRefreshToastsAndRequestsNothing() {
		MainActivity activity = start();
		// A null active network makes Connection.checkConnection return false.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(activity, "Odśwież");
		assertEquals("Brak połączenia z internetem!", ShadowToast.getTextOfLatestToast());
		// Only the captcha from start was requested; the refresh made no request.
		assertEquals(1, gateway.captchas.size());
	}

	@Test
	public void typingShowsMessageLength() {
		MainActivity activity = start();
		EditText message = (EditText) activity.findViewById(R.id.message);
		message.setText("Cześć");
		// Five characters over a maximum of 728, the same as the gateway's MAX_MESSAGE_LENGTH.
		assertEquals("5/728", text(activity, R.id.message_length));
		message.setText("");
		// Clearing the field also fires afterTextChanged, so the counter returns to zero.
		assertEquals("0/728", text(activity, R.id.message_length));
	}

	@Test
	public void touchOnMessageKeepsItFromTheScrollingForm() {
		MainActivity activity = start();
		View message = activity.findViewById(R.id.message);
		message.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Down must set the parent's disallow-intercept flag and up must clear it, as
		// MessageTouchListener does.
		assertTrue(disallowsIntercept(message.getParent()));
		message.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		assertFalse(disallowsIntercept(message.getParent()));
	}

	@Test
	public void pickedContactFillsReceiver() {
		// Registers PhoneContacts under the contacts authority, so the activity's contact queries
		// reach it.
		Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
		MainActivity activity = start();
		click(activity, "Kontakty");
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(Contacts.CONTENT_URI, pick.getData());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, 1)));
		// The provider gives the number with spaces; the receiver field is expected without them.
		assertEquals("600123456", text(activity, R.id.receiver));
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(Contacts.CONTENT_URI, 2)));
		// Contact 2 reports no phone number, so the receiver keeps the earlier value.
		assertEquals("600123456", text(activity, R.id.receiver));
	}

	@Test
	public void historyListsSavedMessages() {
		MainActivity activity = start();
		HistoryDatabase database = new HistoryDatabase(activity);
		database.saveToDatabase("600123456", "Pierwsza", "1-12-2026");
		database.saveToDatabase("700123456", "Druga", "2-12-2026");
		ListView list = openHistory(activity).findViewById(R.id.historylist);
		assertEquals(2, list.getAdapter().getCount());
		// Rows are expected in save order, with receiver, message and date as stored.
		assertEquals("600123456|Pierwsza|1-12-2026", row(list, 0));
		assertEquals("700123456|Druga|2-12-2026", row(list, 1));
	}

	@Test
	public void clearingHistoryEmptiesListAndStore() {
		MainActivity activity = start();
		new HistoryDatabase(activity).saveToDatabase("600123456", "Pierwsza", "1-12-2026");
		History history = openHistory(activity);
		chooseMenuItem(history, R.id.clear_database);
		assertEquals(0, ((ListView) history.findViewById(R.id.historylist)).getAdapter().getCount());
		// A fresh HistoryDatabase is read, so the rows must be gone from the store and not only
		// from the adapter.
		assertEquals(0, new HistoryDatabase(history).databaseSize());
		assertEquals("Wyczyszczono!", ShadowToast.getTextOfLatestToast());
	}

	@Test(timeout = 60000)
	public void sentMessageIsDeliveredSavedAndFormCleared() {
		MainActivity activity = start();
		String usedId = gateway.lastCaptchaId;
		ArrayList<Runnable> waiting = new ArrayList<>();
		// Tasks are queued instead of run, so the click must return before any request reaches the
		// gateway.
		ShadowPausedAsyncTask.overrideExecutor(waiting::add);
		// Measured in nanoseconds; the bound of 3e10 below is 30 seconds, half the 60-second test
		// timeout.
		long pressed = System.nanoTime();
		send(activity, "Jan", "600123456", "Cześć", null);
		assertTrue(System.nanoTime() - pressed < 3e10); // the form never waits for the gateway
		// Runs the queued work, then idling the main looper delivers its results to the UI.
		waiting.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Pomyślnie wysłano!", ShadowToast.getTextOfLatestToast());
		assertEquals("[SMS to 600123456 from Jan: Cześć]", gateway.delivered.toString());
		assertEquals("", text(activity, R.id.sender) + text(activity, R.id.receiver) + text(activity, R.id.message));
		// The gateway drops each captcha once it is used, so a new one must have been fetched
		// after sending.
		assertNotEquals(usedId, gateway.lastCaptchaId);
		// History dates are expected with no leading zeros on day or month.
		String today = LocalDate.now().format(DateTimeFormatter.ofPattern("d-M-yyyy"));
		assertEquals("600123456|Cześć|" + today, row(openHistory(activity).findViewById(R.id.historylist), 0));
	}

	@Test
	public void gatewayAnswersAreToldApart() {
		MainActivity activity = start();
		// The gateway removes the current captcha on every send, even a rejected one, so each
		// later send with a null code succeeds only if the app fetched a new captcha after the
		// previous answer.
		assertEquals("Niepoprawny kod z obrazka!", send(activity, "Jan", "600123456", "Cześć", "ZLY"));
		// The gateway tries its checks in order and answers with the first failure, so this send
		// fails only on the blank sender.
		assertEquals("Nieprawidłowe dane wejściowe", send(activity, "", "600123456", "Cześć", null));
		assertEquals("Niepoprawny odbiorca", send(activity, "Jan", "12345", "Cześć", null));
		// 729 characters is one over the limit of 728.
		assertEquals("Wiadomość zbyt długa", send(activity, "Jan", "600123456", "x".repeat(729), null));
		assertEquals("Niedozwolone treści w wiadomości", send(activity, "Jan", "600123456", "www.example.pl", null));
		// Rejected sends are expected to add nothing to history.
		assertEquals(0, new HistoryDatabase(activity).databaseSize());
		// Rejected sends stop before the daily counter is raised, so these five are the first
		// counted; the +48 prefix passes the receiver pattern.
		for (int i = 0; i < 5; i++) {
			assertEquals("Pomyślnie wysłano!", send(activity, "Jan", "+48600123456", "Cześć", null));
		}
		// The sixth counted send from the same address on the same day brings the count to 6, over
		// MAX_SMS_PER_DAY of 5.
		assertEquals("Wykorzystano dzienny limit SMS", send(activity, "Jan", "600123456", "Cześć", null));
	}

	@Test
	public void shownInterstitialIsLoadedAgain() {
		MainActivity activity = start();
		// showAd is repeated, at most 500 times, until InterstitialAd.show has logged under its
		// tag.
		for (int i = 0; i < 500 && ShadowLog.getLogsForTag("InterstitialAd").isEmpty(); i++) {
			activity.showAd();
		}
		assertFalse(ShadowLog.getLogsForTag("InterstitialAd").isEmpty());
		// show clears the loaded flag and calls onAdClosed, so true here means the activity's
		// listener loaded the ad again.
		assertTrue(interstitial(activity).isLoaded());
	}

	// The phone's contacts: contact 1 has a number, contact 2 has none
	public static class PhoneContacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// A phone lookup carries the id in the selection args and a contact lookup carries it
			// in the URI, so both see the same contact.
			String id = args == null ? uri.getLastPathSegment() : args[0];
			MatrixCursor cursor = new MatrixCursor(new String[] { Contacts._ID, Contacts.HAS_PHONE_NUMBER, Phone.NUMBER });
			// One row for any id; only contact 1 reports a phone number, and every row carries the
			// same spaced number.
			cursor.addRow(new Object[] { id, id.equals("1") ? "1" : "0", "600 123 456" });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private MainActivity start() {
		// setup takes the activity through create, start and resume and makes it visible, so
		// isShown and clicks work.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	// Fills the form, with the right captcha code where code is null, and presses send
	private String send(MainActivity activity, String sender, String receiver, String message, String code) {
		((EditText) activity.findViewById(R.id.sender)).setText(sender);
		((EditText) activity.findViewById(R.id.receiver)).setText(receiver);
		((EditText) activity.findViewById(R.id.message)).setText(message);
		((EditText) activity.findViewById(R.id.captchaCode)).setText(
				code == null ? gateway.captchas.get(gateway.lastCaptchaId) : code);
		click(activity, "Wyślij");
		// The answer is the latest toast, so a send that shows no toast returns the text of an
		// earlier one.
		return ShadowToast.getTextOfLatestToast();
	}

	private static void click(Activity activity, String label) {
		ArrayList<View> buttons = new ArrayList<>();
		// A label matches any view whose text contains it, ignoring case, and the first match is
		// clicked.
		activity.getWindow().getDecorView().findViewsWithText(buttons, label, View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		// Idling runs posted work such as toasts and AsyncTask results before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void chooseMenuItem(Activity activity, int itemId) {
		Menu menu = new RoboMenu(activity);
		// Items come from the activity's own onCreateOptionsMenu, so a chosen id must be one it
		// adds.
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(itemId));
	}

	private static History openHistory(MainActivity activity) {
		chooseMenuItem(activity, R.id.history);
		// The intent started by the menu action builds and resumes a real History activity.
		return Robolectric.buildActivity(History.class, shadowOf(activity).getNextStartedActivity()).setup().get();
	}

	private static String row(ListView list, int position) {
		// The adapter builds a fresh row view, so no list layout pass is needed.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.history_receiver)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.history_message)).getText() + "|"
				+ ((TextView) row.findViewById(R.id.history_date)).getText();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static InterstitialAd interstitial(MainActivity activity) {
		// Read by field name, so renaming that field in MainActivity breaks this helper.
		return ReflectionHelpers.getField(activity, "mInterstitialAd");
	}

	private static boolean disallowsIntercept(Object group) {
		// The parent ViewGroup's private flags, where requestDisallowInterceptTouchEvent records
		// its state.
		int flags = ReflectionHelpers.getField(group, "mGroupFlags");
		return (flags & 0x80000) != 0; // ViewGroup.FLAG_DISALLOW_INTERCEPT
	}
}
