/*
 * Shows web content in a WebView, either a remote page or local HTML. load(width) picks the
 * source: a src starting with http or www loads as a URL, a src containing "(" is a URL template
 * filled from the selected item's fields, and any other src is read as a text resource. If src is
 * null, it is taken from the item's field and load runs again. loadURL and loadHtmlString replace
 * view with a new WebView, while load(width, txt) and loadWithURL reuse the one from the
 * constructor. Left and width are per_x and per_w percent of the given width.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.dataview.DataViewSection;
import com.alvetra.android.caponate.resource.ResourceText;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class ElementHtml extends Element {
	public String src;
	public String field;

	public ElementHtml(Activity activity) {
		super(activity);
		// Built on SectionManager's activity rather than the activity argument.
		view = new WebView(SectionManager.instance.activity);
        ((WebView)view).setWebViewClient(new CustomWebViewClient());
		type = 13;
	}

	public ElementHtml copy() {
		ElementHtml newhtml = new ElementHtml(activity);
		newhtml.copyFrom(this);
		newhtml.src = src;
		newhtml.field = field;
		return newhtml;
	}

	public void decode(DataInputStream dis) throws Exception {
		super.decode(dis);
		src = Util.getString(dis);
		field = Util.getString(dis);
	}

	public void load(int width,String txt) {
		// Invisible elements load nothing.
		if(!invisible){
			WebSettings webSettings = ((WebView)view).getSettings();
			webSettings.setLoadWithOverviewMode(true);
			view.setVisibility(View.VISIBLE);
			view.setEnabled(true);
			String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
			((WebView)view).loadDataWithBaseURL(null, header+txt, "text/html", "UTF-8", null);
			// e.g. per_x 10 and per_w 80 at width 500 give left 50 and width 400.
			left = per_x*width/100;
			this.width = per_w*width/100;
			((WebView)view).setMinimumWidth(this.width);
		}
	}

	public void load(int width) {
		ResourceCollection collection = null;
		int item = -1;
		boolean openHtml = true;

		// Only dataview and shop sections supply a collection and selected item; elsewhere
		// collection stays null and every field-based step is skipped.
		if(SectionManager.instance.section.sectionType == Section.TYPE_DATAVIEW || SectionManager.instance.section.sectionType == Section.TYPE_SHOP){
			collection = ((DataViewSection)SectionManager.instance.section).collection;
			item = ((DataViewSection)SectionManager.instance.section).selected_item;
		}

		if(src!=null){
			// A null value in the named field stops the page from loading for that item.
			if(field!=null && collection!=null){
				int fieldIndex = collection.getFieldIndex(field);
				if(fieldIndex>=0){
					collection.cursor.moveToPosition(item);
					if(collection.cursor.isNull(fieldIndex)){
						openHtml = false;
					}
				}
			}

			if(openHtml){
				if(src.startsWith("http") || src.startsWith("www")){
					loadURL(width,src);
				}
				else{
					if(src.contains("(") && collection!=null){
						StringBuffer sb = new StringBuffer();
						int start=0,end=0;
						// A "(" in the last position is left as plain text.
						int max = src.length() - 1;
						boolean endReplace;
						do{
							endReplace = false;
							start = src.indexOf('(', start);
							if(start >= 0 && start < max){
								sb.append(src.substring(end, start));

								end = src.indexOf(')', start);
								if(end >= 0){
									int fieldIndex = collection.getFieldIndex(src.substring(start+1, end));
									if(fieldIndex >= 0){
										sb.append(collection.getText(item, fieldIndex));
										// Both cursors now point past the ")", so the next search
										// and the final tail copy start there.
										start = end + 1; // setim start al caracter despres del ')'
										end++;			 // endem end al punt, com que quan sigui dins del primer if a l'altre volta ja que no pot ser menys que l'start.
									}
									else{
										// An unknown field name ends substitution.
										endReplace = true;
									}
								}
								else{
									endReplace = true;
								}
							}
							else{
								endReplace = true;
							}
						}
						while(!endReplace);

						sb.append(src.substring(end));

						String url = sb.toString();
						// The filled-in result loads only if it starts with http or www; otherwise
						// nothing is shown.
						if(url.startsWith("http") || url.startsWith("www")){
							loadURL(width,url);
						}					

					}
					else{
						// The resource is looked up by file name and must be loaded before its
						// text is read.
						ResourceText rt = ((ResourceText)SectionManager.instance.getResourceByFileName(src));
						rt.load();
						loadHtmlString(width,rt.text);						
					}						
				}
			}
		}
		else{
			if(field!=null && collection!=null){
				int fieldIndex = collection.getFieldIndex(field);
				if(fieldIndex>=0){
					collection.cursor.moveToPosition(item);
					// src is overwritten with the field value, so the second load call takes the
					// src branch and does not recurse again.
					src = collection.cursor.getString(fieldIndex);
					if(src!=null) load(width);
				}				
			}	
		}
	}

	public void loadWithURL(int width,String URL) {
		if(!invisible){
			WebSettings webSettings = ((WebView)view).getSettings();
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setSupportZoom(true);
			view.setVisibility(View.VISIBLE);
			view.setEnabled(true);
			((WebView)view).loadUrl(URL);
			left = per_x*width/100;
			this.width = per_w*width/100;
			((WebView)view).setMinimumWidth(this.width);
		}
	}
	
	private class CustomWebViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        // keep navigation inside this WebView
	    	view.loadUrl(url);
	        // Returning true marks the URL as handled here, so the loadUrl call above is the only
	        // navigation.
	        return true;
	    }
	}

	public void loadURL(int width,String URL) {
		if(!invisible){
			left = per_x*width/100;
			this.width = per_w*width/100;
			WebView webView = new WebView(SectionManager.instance.activity);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			// Initial scale is the element width as a percentage of the display width, halved for
			// pages, e.g. 540 of 1080 gives 50, then 25.
			int wp = ((this.width*100) / SectionManager.instance.getDisplayWidth());
			wp = wp/2;
			webView.setInitialScale(wp);
			webView.setVisibility(View.VISIBLE);
			webView.setEnabled(true);			
			webView.loadUrl(URL);
	
			// The new WebView replaces the constructor's one, which had the custom client.
			view = webView;
		}
	}
	
	public void loadHtmlString(int width,String txt) {
		if(!invisible) {
			WebView webView = new WebView(SectionManager.instance.activity);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			// JavaScript is enabled only on this local-HTML path.
			webView.getSettings().setJavaScriptEnabled(true);
			left = per_x*width/100;
			this.width = per_w*width/100;
			// Unlike loadURL, the percentage is not halved here, e.g. 540 of 1080 stays at 50.
			int wp = ((this.width*100) / SectionManager.instance.getDisplayWidth());		
			webView.setInitialScale(wp);
			webView.setVisibility(View.VISIBLE);
			webView.setEnabled(true);			
			webView.loadData(txt,  "text/html","UTF-8");
			
			webView.setMinimumWidth(this.width);

			view = webView;
		}
	}
}
