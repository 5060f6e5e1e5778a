/*
 * Loads an RSS feed on a background thread by sending its URL to a server-side parser and reading
 * back a binary item list. Each parsed item is added to items and reported to the caller's Handler
 * with ITEM_READ, then FEED_READ ends the run; any failure goes to SectionManager's loader handler
 * as CONNECTION_ERROR instead.
 */
package com.alvetra.android.caponate.resource;

import android.os.Handler;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.util.IO;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public class ResourceFeed extends Resource {
	
	public static final byte ITEM_READ=1;
	public static final byte FEED_READ=2;
	public Vector<FeedItem> items;
	public String URL;
	
	public ResourceFeed(String filename) {
		this.filename=filename;
		this.type=Resource.TYPE_RSSFEED;
	}
	
	public void load(final Handler h) {
		
		// A new Vector is made before the thread starts, so readers see an empty list rather than
		// the previous feed's items while loading.
		items = new Vector<FeedItem>();
		
		Thread t = new Thread()
		{
			public void run()
			{
				DataInputStream dis = null;
				try
				{
					
					String stURL=URL;
					if (stURL.startsWith("http://cms.appbuilder.example") || (stURL.startsWith("http://cmsdev.appbuilder.example"))) stURL+="idApp="+SectionManager.instance.app_id;
	
					// The feed is parsed server-side and returned in a compact binary form
					InputStream is = IO.openHttpConnection("http://parser.appbuilder.example/caponate/feeds/parse.php?&encoding=UTF8&striptags=0&v=2&feed="+Util.urlencode(stURL));
					
					
					dis = new DataInputStream(is);
					
					// The item count is a signed 16-bit value; a count of zero or less skips
					// straight to FEED_READ.
					int nEntries = dis.readShort();
					
					for (int i=0; i < nEntries; i++) {
						
						FeedItem item = new FeedItem();
						
						// Each item is a list of (code, string) pairs ended by code 0
						byte type;
						while ((type=dis.readByte()) != 0){
							String value = Util.getStringF(dis);
							// Codes without a case, such as 4, still have their string read and
							// discarded, so the stream stays aligned.
							switch (type) {
								case 1: item.setTitle(value);
										break;
								case 2: item.setDate(value);
										break;
								case 3: item.setAuthor(value);
										break;
								case 5: item.setContent(value);
										break;
								case 6: item.setLink(value);
										break;
							}
						}
						items.addElement(item);
						h.sendEmptyMessage(ITEM_READ);
					}
					h.sendEmptyMessage(FEED_READ);

				}
				catch (Exception e) {
					e.printStackTrace();
					SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.CONNECTION_ERROR);
				}
				finally {
					try { if (dis != null) dis.close(); } catch (Exception e) {}
				}

			}
		};
			
		t.start();
	}
	
}
