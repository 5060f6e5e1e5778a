/*
 * Fetches a URL for other code: the 15 s connect and 10 s read timeouts make a silent server fail
 * with an exception instead of hanging, and the body stream is returned open for the caller to
 * read and close.
 */
package com.alvetra.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IO {

	// HTTP GET; the body stream, or IOException when the server does not answer 200
	public static InputStream openHttpConnection(String stURL) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(stURL).openConnection();
		con.setReadTimeout(10000);
		con.setConnectTimeout(15000);
		con.setRequestMethod("GET");
		con.setDoInput(true);
		con.connect();
		if(con.getResponseCode() != HttpURLConnection.HTTP_OK) {
			con.disconnect();
			throw new IOException("HTTP " + con.getResponseCode() + " " + stURL);
		}
		return con.getInputStream();
	}
}
