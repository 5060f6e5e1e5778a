/*
 * A form section that decodes an element body from a stream, lays it out inside percentage
 * margins, and on submit either sends the filled fields as an HTTP query or sends an SMS. HTTP
 * submission is handed to a Handler created in loadView, which swaps the form for a
 * NavigableWebView showing the URL or response text and drops the section's submit command. The
 * Handler's reply codes can also open the sections named in the submit parameters or go back.
 * loadView must run before submit, since submit uses that Handler, and status switches back() to
 * web-view history once a submit starts.
 */
package com.alvetra.android.caponate.section;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvetra.android.caponate.Command;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.elements.Element;
import com.alvetra.android.elements.ElementBody;
import com.alvetra.android.util.NavigableWebView;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class InfoScreen extends Section {

	/**
	 * Indices into the six-byte section_style array that loadView fills with defaults.
	 */
	final static public byte STYLE_MARGIN = 0;
	final static public byte STYLE_V_ALIGN = 1;
	final static public byte STYLE_FONT = 2;
	final static public byte STYLE_FONT_BOLD = 3;
	final static public byte STYLE_COLOR_FONT = 4;
	final static public byte STYLE_COLOR_FONT_BOLD = 5;
	
	/**
	 * Codes read from msg.what by submission_handler; SUBMIT_HTTP, whose value is 0, is handled as
	 * a code there too.
	 */
	final static public byte RESPONSE_OK = 1;
	final static public byte RESPONSE_KO = 2;
	final static public byte RESPONSE_TEXT = 3;
	final static public byte RESPONSE_ERROR = 4;
	
	final static public byte SUBMIT_HTTP = 0;
	
	/**
	 * Values of status; only ST_SUBMIT changes what back() does.
	 */
	final static public byte ST_READ = 0;
	final static public byte ST_SUBMIT = 1;
	final static public byte ST_SUBMIT_END = 2;
	
	int left, top;
	byte left_per, width_per;
	
	public ElementBody body;
	String responseText;
	
	boolean refresh;
	byte status;

	NavigableWebView responseView;
	
	Handler submission_handler;
	
	byte submit_timer;
	TextView textResponse;
	
	String ok_section, ko_section;
	
	/**
	 * Pixel width and left offset of the body area, derived in loadView from the margin
	 * percentage.
	 */
	short info_width, info_left;
	
	public InfoScreen() 
	{
		super();
		sectionType = TYPE_INFO;
		
	}
	
	public void decode(DataInputStream dis)
	{
		// Exceptions are only printed, so body may stay partly decoded after a bad stream.
		try {
			body = new ElementBody(SectionManager.instance.activity);
			body.decode(dis);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void loadView(RelativeLayout rl)
	{
		refresh = false;
		status = ST_READ;
		
		// Without a style array every entry gets a default; the margin of 2 is a percentage on
		// each side.
		if(section_style == null)
		{
			section_style = new byte[6];
			section_style[STYLE_MARGIN] = 2;
			section_style[STYLE_FONT] = default_style_font;
			section_style[STYLE_FONT_BOLD] = default_style_font_bold;
			section_style[STYLE_COLOR_FONT] = default_style_font_color;
			section_style[STYLE_COLOR_FONT_BOLD] = default_style_font_bold_color;
			section_style[STYLE_V_ALIGN] = 0;
		}else
		{
			// define default Style when necessary
			if(section_style[STYLE_FONT] < 0)
			{
				section_style[STYLE_FONT] = default_style_font;
			}
			if(section_style[STYLE_FONT_BOLD] < 0)
			{
				section_style[STYLE_FONT_BOLD] = default_style_font_bold;
			}
			if(section_style[STYLE_COLOR_FONT] < 0)
			{
				section_style[STYLE_COLOR_FONT] = default_style_font_color;
			}
			if(section_style[STYLE_COLOR_FONT_BOLD] < 0)
			{
				section_style[STYLE_COLOR_FONT_BOLD] = default_style_font_bold_color;
			}
			if(section_style[STYLE_V_ALIGN] < 0)
			{
				section_style[STYLE_V_ALIGN] = 0;
			}
		}
		super.loadView(rl);
		
		left = SectionManager.instance.getDisplayWidth() * left_per / 100;
		
		// Calculate padding
		info_width = (short) (SectionManager.instance.getDisplayWidth() * (100 - (section_style[STYLE_MARGIN] << 1)) / 100);
		// With a display width of 480 and margin 2, info_width is 480*96/100 = 460 and info_left
		// is 480*2/100 = 9 after integer division.
		info_left = (short) (SectionManager.instance.getDisplayWidth() * (section_style[STYLE_MARGIN]) / 100);
		
		
		Element.resetFocus();
		
		// set default style
		body.setDefaultColorFont(section_style[STYLE_COLOR_FONT]);
		body.setDefaultColorFontBold(section_style[STYLE_COLOR_FONT_BOLD]);
		
		body.halign_parent = 1;
		
		// The body is laid out at info_width before it is added to body_view.
		body.load(this,info_width);
		
		body.addToView(body_view,info_width, body_height);
		
		// Created at the end of loadView; submit posts to this Handler, so calling submit before
		// loadView fails on a null handler.
		submission_handler = new Handler(){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what)
				{
				case RESPONSE_OK:
					
					// ok_section is the second space-separated token of the submit parameters;
					// without it a short OK toast is shown and the section goes back.
					if(ok_section != null)
					{
						SectionManager.instance.doCommand(Command.COMMAND_SECTION,ok_section);
					}else
					{
					// default message
					
					Toast msg_ok = Toast.makeText(SectionManager.instance.activity, "OK", 2000);
					msg_ok.show();
					SectionManager.instance.doCommand(Command.COMMAND_BACK,null);
					}
					break;
							
					case RESPONSE_TEXT:
						showResponse(responseText);
						break;
						
					case RESPONSE_KO:
						
						// ko_section is the third token of the submit parameters.
						SectionManager.instance.doCommand(Command.COMMAND_SECTION,ko_section);
						
						break;
					case RESPONSE_ERROR:
						SectionManager.instance.doCommand(Command.COMMAND_BACK,null);
						break;
					case SUBMIT_HTTP:
						// msg.obj holds the final URL built in submit.
						loadWebView((String) msg.obj);
						break;
						
					}
				}
			
		};
	}

	public void unloadView(RelativeLayout rl)
	{
		
		if(body != null)
		{
			// Elements are unloaded before body_view is cleared, and rl is cleared before the base
			// class unloads.
			body.unload(true);
			body_view.removeAllViews();
			
		}
		
		System.gc();
		
		
		rl.removeAllViews();
		super.unloadView(rl);
		
	}

	public void refreshView()
	{
		super.refreshView();
		
		if(body != null)body.refresh();
	}
	
	
	/**
	 * Removes the dynamic content of the section
	 */
	public void removeView()
	{
		// Unlike unloadView, this leaves body_view and the layout untouched.
		if(body != null)body.unload();
		
	}
	
	/**
	 * Adds an element to the view
	 */
	public void addViewWrapped(RelativeLayout parent, Element e, int top)
	{	
		
		// Width comes from the element, height wraps its content and top becomes the top margin.
		RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(e.width,RelativeLayout.LayoutParams.WRAP_CONTENT);
		parent.setGravity(Gravity.TOP);
		l.alignWithParent = true;
		l.setMargins(0, top, 0, 0);
		
		
		parent.addView(e.view, l);
	}

	/**
	 * Adds an element to the view
	 */
	public void addView(ViewGroup parent, View ev, int _left, int _top, int _right, int _bottom)
	{

		// The rectangle is turned into a size plus left and top margins; for example
		// (10,20)-(110,70) gives 100x50 placed at 10,20.
		int w = _right - _left;
		int h = _bottom - _top;
		
		RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(w, h);
		
		l.alignWithParent = false;
		
		
		l.setMargins(_left, _top, 0, 0);

		parent.addView(ev, l);
	}
	
	public void submit(String params, byte submit_type){
		switch(submit_type)
		{
		case SUBMIT_HTTP:
			// Parameters read as "url [okSection [koSection]]"; only the URL is required.
			final String[] urls = Util.split(params, ' ');
			url = urls[0];
			
			if(urls.length > 1) ok_section = urls[1];
			if(urls.length > 2) ko_section = urls[2];
			
			String parameters = body.getAsPayload();
			if(parameters == null) break; // a mandatory field is empty

			if(parameters != null && parameters.length() != 0)
			{
				// When the URL contains this host marker after its first character, the payload
				// plus an idApp parameter is appended as is; otherwise it follows a "?".
				if((url.indexOf("cms.appmaker.example"))>0){
					parameters += "&idApp="+Util.urlencode(SectionManager.instance.app_id);
					url = url+parameters;
				}else{
					url += "?"+parameters;	
				}
			}
				
			
			// Set before the message is sent so that back() walks the web view's history from then
			// on.
			status = ST_SUBMIT;

			Message msg = new Message();
			msg.what = SUBMIT_HTTP;msg.obj = url;
			// The web view is loaded later, when the Handler processes this message.
			submission_handler.sendMessage(msg);
			
			break;
			
		case SUBMIT_SMS:
			
			// Field placeholders in params are filled from the body before the number is split
			// off.
			params = body.replaceParameters(params);
			
			final int pos = params.indexOf(" ");
			String phoneNumber = pos < 0 ? params : params.substring(0, pos); // a number alone sends no text
			
			// For "123 see you", the number is "123" and the text is "see you".
			String msg_text = pos < 0 ? "" : params.substring(pos+1);
			
			SectionManager.instance.sendSMS(phoneNumber, msg_text);
			
			break;
		}
		
	}
	public void showResponse(String response_text){
		try {
			// The form view is replaced by a web view that shows response_text as page content;
			// any exception is printed and the form may stay removed.
			body_view.removeView(body.view);
			
			// Searches from the end and removes only the last submit command, so the form cannot
			// be sent again from the response page.
			if(commands != null) for(int i=commands.length-1; i >= 0; i--)
				if(commands[i].action == Command.COMMAND_SUBMIT) {
						SectionManager.instance.cmd.removeCommand(commands[i]);
						break;
				}
			
			responseView = new NavigableWebView(SectionManager.instance.activity);
			responseView.loadData(response_text);
			
			body_view.addView(responseView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return;
	}
	
	public void loadWebView(String url){
		// Same swap as showResponse, but the web view loads the URL and exceptions are not caught.
		body_view.removeView(body.view);
		
		if(commands != null) for(int i=commands.length-1; i >= 0; i--)
			if(commands[i].action == Command.COMMAND_SUBMIT) {
					SectionManager.instance.cmd.removeCommand(commands[i]);
					break;
			}
		
		responseView = new NavigableWebView(SectionManager.instance.activity);
		responseView.loadUrl(url);
		
		body_view.addView(responseView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		
	}
	
	public boolean hasOnlineResources()
	{
		return (body != null && body.hasOnlineResources()) || super.hasOnlineResources();
	}

	
	
	public boolean back()
	{
		// Returns true only when a submit started and the web view had history to go back through;
		// false leaves back handling to the caller.
		if(status == ST_SUBMIT) {
			if(this.responseView != null && this.responseView.canGoBack()) return responseView.goBack();
		}
			
		return false;
	}
	

	public void set(String param) 
	{
		// The same param is passed to every element of the body in order.
		for(int i = 0; i < body.elements.size(); i++)
		{
			body.elements.get(i).set(param);
		}
	}


}
