package com.alvetra.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

public class Util {

	// app.dat string: u16 byte length then UTF-8; empty reads as null
	public static String getString(DataInputStream dis) {
		try {
			byte[] b = new byte[dis.readUnsignedShort()];
			// A zero length means nothing follows, so it returns before readFully.
			if(b.length == 0) return null;
			dis.readFully(b);
			return new String(b, "UTF-8");
		} catch (IOException e) {
			// A short or failed read also gives null, the same as an empty string.
			return null;
		}
	}

	// feed-parser string: int32 byte length then UTF-8
	public static String getStringF(DataInputStream dis) throws IOException {
		// A negative length throws NegativeArraySizeException, not IOException.
		byte[] b = new byte[dis.readInt()];
		dis.readFully(b);
		return new String(b, "UTF-8");
	}

	// packaged file in assets/, null if missing
	public static InputStream getResourceAsStream(String path) {
		// An absolute class-path name: "/x" and "x" both resolve to /assets/x.
		if(path.startsWith("/")) path = path.substring(1);
		return Util.class.getResourceAsStream("/assets/" + path);
	}

	public static DataInputStream getResourceStream(String path) throws IOException {
		InputStream is = getResourceAsStream(path);
		if(is == null) throw new FileNotFoundException(path);
		return new DataInputStream(is);
	}

	// image as given, then with .png; null if missing
	public static Bitmap loadImage(String name) {
		InputStream is = getResourceAsStream(name);
		// The name as given comes first, so names that already carry an extension work. "logo"
		// falls back to "logo.png".
		if(is == null) is = getResourceAsStream(name + ".png");
		if(is == null) return null;
		Bitmap b = BitmapFactory.decodeStream(is);
		try { is.close(); } catch (IOException e) {}
		return b;
	}

	public static Bitmap loadScaledImage(String name, int width) {
		return scaleBitmap(loadImage(name), width);
	}

	// keeps the aspect ratio
	public static Bitmap scaleBitmap(Bitmap b, int width) {
		if(b == null) return null;
		// Multiplies before dividing, so the integer height stays close. 300x200 scaled to width
		// 150 gives 200*150/300 = 100.
		return Bitmap.createScaledBitmap(b, width, b.getHeight() * width / b.getWidth(), true);
	}

	// whole stream, then closed; empty for a null stream
	public static byte[] loadByteArrayFromStream(InputStream is) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if(is == null) return out.toByteArray();
		try {
			byte[] buf = new byte[1024];
			int n;
			while((n = is.read(buf)) > 0) out.write(buf, 0, n);
		} catch (IOException e) {
			// Bytes read before the error are still returned.
			e.printStackTrace();
		} finally {
			try { is.close(); } catch (IOException e) {}
		}
		return out.toByteArray();
	}

	// first line, null for a null or empty stream
	public static String loadLine(InputStream is) {
		try {
			String s = new String(loadByteArrayFromStream(is), "UTF-8");
			if(s.length() == 0) return null;
			// Only the first line is kept. A "\r\n" ending loses its "\r" below.
			if(s.indexOf('\n') >= 0) s = s.substring(0, s.indexOf('\n'));
			return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	// lines of a packaged text file, null if missing
	public static String[] loadLines(String name) {
		InputStream is = getResourceAsStream(name);
		if(is == null) return null;
		try {
			String s = new String(loadByteArrayFromStream(is), "UTF-8").replace("\r", "");
			// Drops one final newline so there is no empty last line: "a\nb\n" gives {"a","b"},
			// and an empty file gives {""}.
			if(s.endsWith("\n")) s = s.substring(0, s.length() - 1);
			return split(s, '\n');
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Keeps empty fields: "a,,b" gives {"a","","b"}, "a," gives {"a",""} and "" gives {""}.
	 */
	public static String[] split(String s, char c) {
		Vector<String> v = new Vector<String>();
		int i0 = 0, i;
		while((i = s.indexOf(c, i0)) >= 0) {
			v.addElement(s.substring(i0, i));
			i0 = i + 1;
		}
		v.addElement(s.substring(i0));
		return v.toArray(new String[v.size()]);
	}

	public static int getIndex(String[] arr, String s) {
		if(arr == null) return -1;
		// A null s never matches.
		for(int i = 0; i < arr.length; i++) if(arr[i].equals(s)) return i;
		return -1;
	}

	public static String replace(String src, String find, String repl) {
		return src.replace(find, repl);
	}

	public static String urlencode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	// per-channel blend c1 -> c2 by step/total; RGB without alpha
	public static int getColor(int c1, int c2, int step, int total) {
		int c = 0;
		// Blends blue, green and red in turn. Bits 24 to 31 stay 0. For 0x000000 to 0x0000ff at
		// step 1 of 2 this gives 0x00007f. total must not be 0.
		for(int sh = 0; sh < 24; sh += 8) {
			int a = (c1 >> sh) & 0xff, b = (c2 >> sh) & 0xff;
			c |= (a + (b - a) * step / total) << sh;
		}
		return c;
	}

	public static int getMicroDegrees(float deg) {
		// Truncates toward zero: 45.5 gives 45500000.
		return (int)(deg * 1E6);
	}

	// at most a decimals and b digits in all, trailing zeros dropped
	public static String round(float v, int a, int b) {
		// Counts the integer digits. The scale is what b leaves after them, capped at a and at
		// least 0: round(123.456f, 2, 4) keeps one decimal, giving "123.5".
		int digits = String.valueOf((int)Math.abs(v)).length();
		// new BigDecimal(float) uses the float's exact binary value. toPlainString stops 100
		// printing as "1E+2".
		return new BigDecimal(v).setScale(Math.max(0, Math.min(a, b - digits)), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	// months as (char)month+(char)(year-2000), kept chronological, no repeats
	public static void insertStringInVector(Vector v, String s) {
		int i = 0;
		for(; i < v.size(); i++) {
			String e = (String)v.elementAt(i);
			if(e.equals(s)) return;
			// Orders by the year char, then the month char. s is inserted before the first later
			// month. Both strings need at least two chars.
			if(e.charAt(1) > s.charAt(1) || (e.charAt(1) == s.charAt(1) && e.charAt(0) > s.charAt(0))) break;
		}
		v.insertElementAt(s, i);
	}

	// one-time install count on the builder's server; true on HTTP 200
	public static boolean addDownloadIntoServer() {
		try {
			URL url = new URL("http://cms.appbuilder.example/caponate/stats/download.php?idApp=" + SectionManager.instance.app_id + "&idInstance=" + SectionManager.instance.getInstanceID() + "&os=Android");
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// Timeouts are in milliseconds. getResponseCode sends the request.
			con.setReadTimeout(10000);
			con.setConnectTimeout(15000);
			con.setRequestMethod("GET");
			boolean ok = con.getResponseCode() == HttpURLConnection.HTTP_OK;
			con.disconnect();
			return ok;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	// box of the collection's locations: min lat, min lng, max lat, max lng (microdegrees), or null
	static int[] bounds(ResourceCollection collection) {
		// Starts at the extremes so any point replaces them. With no locations, min > max and null
		// is returned.
		int[] b = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
		for(int i = 0; i < collection.size(); i++) {
			GeoPoint gp = collection.getLocation(i);
			if(gp == null) continue;
			b[0] = Math.min(b[0], gp.getLatitudeE6()); b[2] = Math.max(b[2], gp.getLatitudeE6());
			b[1] = Math.min(b[1], gp.getLongitudeE6()); b[3] = Math.max(b[3], gp.getLongitudeE6());
		}
		return b[0] > b[2] ? null : b;
	}

	// fit a Google map to the collection's locations
	public static void showAllPois(ResourceCollection collection, MapController control) {
		int[] b = bounds(collection);
		if(b == null) return;
		control.zoomToSpan(b[2] - b[0], b[3] - b[1]);
		// The sum of two microdegree values stays within ±360e6 and fits an int.
		control.animateTo(new GeoPoint((b[0] + b[2]) / 2, (b[1] + b[3]) / 2));
	}

	// same for mapsforge: centre, and the zoom whose 360-degree world covers the span
	public static void showAllPoisMapsforge(ResourceCollection collection, org.mapsforge.android.maps.MapController control) {
		int[] b = bounds(collection);
		if(b == null) return;
		control.setCenter(new org.mapsforge.android.maps.GeoPoint((b[0] + b[2]) / 2, (b[1] + b[3]) / 2));
		double span = Math.max(b[2] - b[0], b[3] - b[1]) / 1E6;
		// A 1-degree span gives log2(360) ≈ 8.49, so zoom 8. A single point gives a span of 0,
		// 360/0 is Infinity, and the zoom is capped at 19.
		control.setZoom((byte)Math.min(19, (int)(Math.log(360 / span) / Math.log(2))));
	}
}
