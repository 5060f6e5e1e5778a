/*
 * A section that shows a feed as a tappable list and opens one entry at a time inside the same
 * body area. decode reads the feed settings, loadView builds the list body and calls update, which
 * clears the list, shows the progress indicator and asks the feed to load, adding a button and a
 * separator line per item message. A button's handler stores its index in opc, select turns opc
 * into a web view that replaces the list, and back puts the list back. state decides which body
 * onLayout lays out.
 */
package com.alvetra.android.caponate.section;

import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.App;
import com.alvetra.android.caponate.Command;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.resource.FeedItem;
import com.alvetra.android.caponate.resource.ResourceFeed;
import com.alvetra.android.elements.ElementBody;
import com.alvetra.android.elements.ElementLine;
import com.alvetra.android.elements.ElementText;
import com.alvetra.android.util.NavigableWebView;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class RSSReader extends Section{
	/**
	 * update's handler indexes this table with the STYLE_ constants below, so it needs at least
	 * six entries before feed items arrive.
	 */
	public static byte[] rss_default_styles;
	
	public static final byte STYLE_FONT_TITLE = 0;
	public static final byte STYLE_COLOR_FONT_TITLE = 1;
	public static final byte STYLE_FONT_CONTENT = 2;
	public static final byte STYLE_COLOR_FONT_CONTENT = 3;
	public static final byte STYLE_COLOR_BUTTON_ACTIVE = 4;
	public static final byte STYLE_COLOR_FONT_ACTIVE = 5;
	
	/**
	 * Values of content read by decode; select uses them to choose between showing the item's
	 * description text or its link.
	 */
	public static final byte CONTENT_DESCRIPTION = 0;
	public static final byte CONTENT_LINK = 1;
	/**
	 * update sets ST_LOADING, the first item message sets ST_LIST, select sets ST_DETAIL and back
	 * returns to ST_LIST.
	 */
	private static final int ST_NODATA = 0;
	private static final int ST_LIST = 1;
	private static final int ST_DETAIL = 2;
	private static final int ST_LOADING = 3;
	
	ElementBody body_list;
	ElementBody body_content;
	
	String rssUrl;
	ResourceFeed rssfeed;
	
	String text_no_data;
	String text_connecting;
	
	byte content;
	String preloaded_file;
	String URL;
	short menu_width;
	short menu_left;
	/**
	 * Index of the chosen feed item; loadView resets it to -1, so select does nothing until a list
	 * button's handler sets it.
	 */
	public int opc;
	byte state;
	
	public RSSReader(){
		super();
		sectionType=TYPE_RSS_READER;
	}
	
	/**
	 * Stream order is URL string, preload byte, content byte, no-data text, connecting text. A
	 * read failure is printed and leaves the later fields unset. With preload 1 and id 7 the
	 * preloaded file name is "feed7.rss"; any other preload value gives null.
	 */
	public void decode(DataInputStream dis){
		try {
			rssUrl=Util.getString(dis);
			// The feed is created with an empty argument and its address is assigned afterwards.
			rssfeed=new ResourceFeed("");
			rssfeed.URL=rssUrl;
			int preload=dis.readByte();
			content=dis.readByte();
			preloaded_file=(preload==1)?"feed"+id+".rss":null;
			text_no_data=Util.getString(dis);
			text_connecting=Util.getString(dis);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadView(RelativeLayout background){
		// Reset before the views are rebuilt so a stale index from an earlier showing is not
		// opened.
		opc=-1;
		super.loadView(background);
		body_list = new ElementBody(SectionManager.instance.activity);
		body_list.per_w=100;
		body_list.init(body_width);
		
		body_content = new ElementBody(SectionManager.instance.activity);
		
		body_view.addView(body_list.view);
		update();
	}
	/**
	 * Height comes from the laid-out body_view. Any state other than ST_LIST, loading included,
	 * lays out body_content.
	 */
	public void onLayout (boolean changed, int left, int top, int right, int bottom){
		super.onLayout(changed, left, top, right, bottom);
	
		body_height=(short) body_view.getHeight();
		if (state==ST_LIST) {
			System.out.println("LAYOUT");
			body_list.view.layout(body_left, 0, body_left+body_width, body_height);
			body_list.refresh();
		}
		else {
			body_content.view.layout(body_left, 0, body_left+body_width, body_height);
			body_content.refresh();
		}
		
	}
	public void unloadView(RelativeLayout layout){
		super.unloadView(layout);
		rssfeed.unload();
	}
	
	/**
	 * Each call clears and re-inits body_content, then builds a fresh NavigableWebView for item
	 * opc, puts it straight into body_view and sets ST_DETAIL.
	 */
	public void select(){
		if (opc>=0){ //open
			final FeedItem item=(FeedItem)rssfeed.items.elementAt(opc);
			
			try {
					body_content.removeAllElements();
					body_content.init(body_width);
					NavigableWebView txt=new NavigableWebView(App.app);
					switch(content){
					case CONTENT_DESCRIPTION:
						txt.loadData(item.getContent());
					break;
					case CONTENT_LINK:
						String stURL=item.getLink();
						// A link such as "docs/report.pdf" is not loaded in the web view: the view
						// shows the item content after a newline and the link is passed to the
						// browser command. Other links load in the web view.
						if (stURL.endsWith(".pdf")){
							txt.loadData("\n" +item.getContent());
							SectionManager.instance.doCommand(Command.COMMAND_BROWSER, stURL);
						}else{
							txt.loadUrl(item.getLink());
						}
					break;
					}
					txt.setStyle(	SectionManager.instance.shadings[SectionManager.instance.cmd.shading], 
									SectionManager.instance.shadings[SectionManager.instance.cmd.shading_selected], 
									SectionManager.instance.cmd.font_color);
					// EXIT returns to the list through back; START and LOADED show and hide the
					// shared progress indicator.
					Handler handler=new Handler (){
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							try{
							switch (msg.what){
								case NavigableWebView.EXIT:
									back();
								break;	
								case NavigableWebView.START:
									SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.PROGRESS_SHOW);
								break;
								case NavigableWebView.LOADED:
									SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.PROGRESS_HIDE);
								break;									
							}
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
					};
					txt.setHandler(handler);
					txt.requestFocus(txt.FOCUS_DOWN);
					body_view.removeAllViews();
					body_view.addView(txt);
					state=ST_DETAIL;
					// Asks for a new layout so onLayout runs with the new state.
					SectionManager.instance.layout_sections.requestLayout();
		    	} catch (Exception ex) {
		    		ex.printStackTrace();
		    	}
		}
	}

	/**
	 * Returns true only when leaving the detail view; in any other state body_view is left as is
	 * and false is returned.
	 */
	public boolean back(){
		if (state==ST_DETAIL){
			state=ST_LIST;
			body_view.removeAllViews();
			body_view.addView(body_list.view);
			SectionManager.instance.layout_sections.requestLayout();
		}else
			return false;
		return true;
	}
	
	public void update(){
		body_list.removeAllElements();
		state=ST_LOADING;
		SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.PROGRESS_SHOW);
		
		RSSReader reader=this;
		Handler handler=new Handler (){
			@Override
			public void handleMessage(Message msg) {
				// Sent for every message, so the indicator is hidden as soon as the first message
				// arrives.
				SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.PROGRESS_HIDE);
				try{
				switch (msg.what){
				// Each item adds two elements to body_list, a button and a separator, so size()/2
				// is the index of the next feed item: after three items size is 6 and index is 3.
				// Any exception here is swallowed.
				case ResourceFeed.ITEM_READ: int index=body_list.size()/2;
						FeedItem item=(FeedItem)rssfeed.items.elementAt(index);
						if (item!=null){
							ElementBody body_button = new ElementBody(SectionManager.instance.activity);
							body_button.per_w = 100;
							body_button.action=2;
							body_button.body_id = (short)index;
							body_button.setHandler(new Handler(){
								@Override
								public void handleMessage(Message msg) {
									// Tapping the button records its item index for select.
									opc=index;
								}
							});												
							body_button.shading_focus=rss_default_styles[STYLE_COLOR_BUTTON_ACTIVE];
							
					    	ElementText et;
					    	
					        et = new ElementText(null, null, 3, 94, 0, -1, rss_default_styles[STYLE_FONT_CONTENT], rss_default_styles[STYLE_COLOR_FONT_TITLE], rss_default_styles[STYLE_COLOR_FONT_ACTIVE], SectionManager.instance.activity);
							et.txt = item.getTitle();
							body_button.addElement(et, false);
							
							et = new ElementText(null, null, 3, 94, 0, -1, rss_default_styles[STYLE_FONT_CONTENT], rss_default_styles[STYLE_COLOR_FONT_TITLE], rss_default_styles[STYLE_COLOR_FONT_ACTIVE], SectionManager.instance.activity);
							et.txt = item.getDate();
							body_button.addElement(et, false);
							
					        et = new ElementText(null, null, 3, 94, 2, -1, rss_default_styles[STYLE_FONT_CONTENT], rss_default_styles[STYLE_COLOR_FONT_TITLE], rss_default_styles[STYLE_COLOR_FONT_ACTIVE], SectionManager.instance.activity);
					        et.txt = ">>";
							body_button.addElement(et, false);
							
							body_button.load(reader, body_width);
							body_list.addElement(body_button, true);
			
							ElementLine el=new ElementLine(SectionManager.instance.activity);
							el.load(SectionManager.instance.getDisplayWidth());
							el.height=1;
							el.view.setMinimumHeight(1);
							int color=rss_default_styles[STYLE_COLOR_FONT_TITLE];
							// The style byte is widened to int and OR-ed with 0xFF000000 for full
							// alpha: 5 gives 0xFF000005, while a negative byte sign-extends, so -1
							// gives 0xFFFFFFFF.
							el.view.setBackgroundColor(0xFF000000 | color);
					        body_list.addElement(el, true);
					        // The first item added switches the section from loading to list.
					        reader.state=ST_LIST;
					        body_view.invalidate();
						}
				break;
				}
				}catch(Exception ex){
				}
			}
		};
		rssfeed.load(handler);
	}
}
