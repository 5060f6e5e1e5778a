/*
 * Base for app resources: it holds a type code, filename and load flags, and gives subclasses
 * network helpers. decodeBitmapStream reads a whole URL into memory through copy and decodes it,
 * while getOnlineStream only prepares a GET connection that the caller must connect and read. Both
 * add the app id from SectionManager.instance to CMS URLs, so that instance must exist first.
 */
package com.alvetra.android.caponate.resource;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alvetra.android.caponate.SectionManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Resource {
	
	public static final byte TYPE_FILE=0;
	public static final byte TYPE_TEXT=1;
	public static final byte TYPE_IMAGE=2;
	public static final byte TYPE_FONT=3; 
	public static final byte TYPE_TEXTITEM = 4;
	public static final byte TYPE_CARDFILE = 5;
	public static final byte TYPE_TILESET = 6;
	public static final byte TYPE_COLLECTION = 7;
	public static final byte TYPE_RSSFEED = 8;
	
	public static final byte SRC_FILE=0;
	public static final byte SRC_REMOTE=1;
	
	public String filename;
	
	public byte type;
	
	byte source;
	
	public boolean isOnline;
	
	private static final int BUFFER_IO_SIZE=8000;
	
	public boolean loading_remote=false;
	public static boolean loading_online_res=false;
	
	
	public boolean isLoaded=false;
	
	public void load() {}
	public void unload() {}
	

	/**
	 * Returns null on any IOException, or when the bytes do not decode as an image.
	 */
	public Bitmap decodeBitmapStream(String stURL) {
		Bitmap ret = null;
		String stURL2=stURL;
		try {
			
		
			// The app id is appended as plain text with no separator, so the URL must already end
			// where a parameter can follow.
			if (stURL2.startsWith("http://cms.appbuilder.example") || (stURL2.startsWith("http://cmsdev.appbuilder.example"))) stURL2+="idApp="+SectionManager.instance.app_id;
			
			System.out.println("ONLINE RES:"+stURL2);
		
			URL url = new URL(stURL2); 
		
			InputStream is = null;
			BufferedInputStream bis = null;
			
			is = url.openStream ();
			bis = new BufferedInputStream (is, BUFFER_IO_SIZE);
			
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			BufferedOutputStream out = new BufferedOutputStream (baos, BUFFER_IO_SIZE);
			try {
				copy (bis, out);
			} finally {
				bis.close ();
			}
			// Flushing pushes bytes still buffered in out into baos; without it the end of the
			// image would be missing from data.
			out.flush ();
			
			
			byte[] data = baos.toByteArray ();
			ret = BitmapFactory.decodeByteArray(data, 0, baos.size());

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		return ret;
	}
	
	/**
	 * Opens a GET stream on its own thread and keeps it in is; a failed connection leaves is null.
	 */
	public class ResourceLoader extends Thread {
		String stURL="";
		InputStream is = null;
		public ResourceLoader(String stURL)
		{
			this
			.stURL=stURL;
		}
		public void run()
		{
			is = null;
			try {
				URL url = new URL(stURL);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setReadTimeout(10000);
				con.setConnectTimeout(15000);
				con.setRequestMethod("GET");
				con.setDoInput(true);
				con.connect();
				is = con.getInputStream();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Loops until read returns -1 at end of stream, writing only the count bytes read on each
	 * pass.
	 */
	private void copy (InputStream in, OutputStream out) throws IOException {
		// pipe el stream, a saco!
		byte[] buf = new byte[256];
		int count = 0;
		
		while ((count = in.read (buf)) >= 0)
			out.write (buf, 0, count);
	}
	
	public HttpURLConnection getOnlineStream(String stURL) {
		
		if (stURL.indexOf("cms.appbuilder.example")>0) {
			stURL+="idApp="+SectionManager.instance.app_id;
		}
			
		// A JVM-wide property: keep-alive is turned off for every later connection in the process,
		// not just this one.
		System.setProperty("http.keepAlive", "false");
		HttpURLConnection ret=null;
		URL url;
		try {
			url = new URL(stURL);
			System.out.println("*************** "+stURL);
			ret = (HttpURLConnection) url.openConnection();
	        ret.setRequestMethod("GET");
	        ret.setDoInput(true);
			
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		return ret;

	}
}
