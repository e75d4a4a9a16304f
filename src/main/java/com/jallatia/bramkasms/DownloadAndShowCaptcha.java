/*
 * Downloads an image from the first URL on a background thread and puts it into the given
 * ImageView on the UI thread. On any failure it logs the error and leaves the view as it was.
 */
package com.jallatia.bramkasms;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadAndShowCaptcha extends AsyncTask<String, Void, Bitmap> {

	private ImageView captcha;

	public DownloadAndShowCaptcha(Activity activity, ImageView captcha) {
		this.captcha = captcha;
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urls[0]).openConnection();
			// Ten seconds each for connecting and reading, so a silent server ends the task with
			// null.
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			InputStream is = conn.getInputStream();
			// Returns null for bytes it cannot decode, which onPostExecute treats like a failed
			// download.
			Bitmap image = BitmapFactory.decodeStream(is);
			is.close();
			return image;
		} catch (Exception e) {
			Log.e("Error", "Błąd pobierania obrazka: " + e.getMessage());
			return null;
		} finally {
			// Runs on success and failure alike, so the connection is always released.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Bitmap image) {
		if (image != null) {
			captcha.setImageBitmap(image);
		}
	}
}
