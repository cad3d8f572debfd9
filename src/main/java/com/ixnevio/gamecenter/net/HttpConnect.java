/*
 * Sends a bodiless POST on a new thread per call and hands the response text, or an empty string,
 * to a CallBack on that same thread, so a callback that touches the UI must post its work to the
 * main thread.
 */
package com.ixnevio.gamecenter.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnect {

	/** POSTs to url on its own thread and calls back there with the body, or "" on any failure. */
	public void post(final String url, final CallBack callBack) {
		new Thread() {
			public void run() {
				String text = "";
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url)
							.openConnection();
					connection.setRequestMethod("POST");
					// Connecting and each read may take up to 10 seconds.
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					// HttpURLConnection throws here for error statuses, so a 4xx or 5xx reply also
					// ends as an empty string.
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int length;
					while ((length = in.read(buffer)) != -1) {
						out.write(buffer, 0, length);
					}
					in.close();
					// The body is decoded as UTF-8 whatever charset the server declares.
					text = out.toString("UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This call sits outside the try, so the callback runs exactly once, failure or
				// not.
				callBack.callBack(text);
			}
		}.start();
	}
}
