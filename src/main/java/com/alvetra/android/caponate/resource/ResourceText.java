/*
 * Text resource whose local file holds either the text itself or, when isOnline, a URL from which
 * the text is fetched as UTF-8.
 */
package com.alvetra.android.caponate.resource;

import android.os.StrictMode;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.util.Util;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public class ResourceText extends Resource {
	public String text;
	
	public ResourceText() {
		super();
		type = TYPE_TEXT;
	}
	
	public void load() {
		
				
		if (isOnline) {
			
			// startedTask and endedTask bracket the fetch; endedTask still runs after a caught
			// exception because the catch does not return.
			SectionManager.instance.startedTask();
			HttpURLConnection con = null;
			
			try {
				// Allows the network access on the calling thread
				if (android.os.Build.VERSION.SDK_INT >= 9) {
					StrictMode.ThreadPolicy policy = 
							new StrictMode.ThreadPolicy.Builder().permitAll().build();
						StrictMode.setThreadPolicy(policy);
					}
				
				String URL = new String(Util.loadByteArrayFromStream(SectionManager.textFilesFS.getFileStream(filename)), "UTF-8");
		         
				
				con = getOnlineStream(URL);
				con.connect();
				
				InputStream is = con.getInputStream();
				
				if (is != null) {
					text = new String(Util.loadByteArrayFromStream(is), "UTF-8");
					
					is.close();
				}
				else {
					text = null;
				}
			}
			catch (Exception e) {
				// An error leaves text at whatever value it had before load was called.
				e.printStackTrace();
			}
			finally {
				// Disconnect runs on success and failure alike so the connection is released.
				if (con != null) con.disconnect();
			}
		
			SectionManager.instance.endedTask();
		}
		else {
			try {
				text = new String(Util.loadByteArrayFromStream(SectionManager.textFilesFS.getFileStream(filename)), "UTF-8");
			}
			catch (UnsupportedEncodingException e) {
				text = null;
			}
		}
		
		
		
	}
		
	public void unload() {
		text = null;
	}
	
}
