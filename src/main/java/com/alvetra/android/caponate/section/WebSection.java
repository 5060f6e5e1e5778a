package com.alvetra.android.caponate.section;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.Command;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.util.NavigableWebView;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

//This section just contains a web view. It can navigate and go back
public class WebSection extends Section
{
	String url;
	NavigableWebView webView;
	
	public WebSection()
	{
		sectionType = TYPE_WEB;
	}
		
	public void decode(DataInputStream dis)
	{
		// The URL is the only field this section reads from the stream.
		url = Util.getString(dis);
	}	
	
	//Load the view
	//@param background The view where this view is going to be added
	public void loadView(RelativeLayout background)
	{		
		super.loadView(background);
		
		webView = new NavigableWebView(SectionManager.instance.activity);
		webView.loadUrl(url);
		// The command manager's shading and selected shading values are used as indices into the
		// shadings array.
		webView.setStyle(SectionManager.instance.shadings[SectionManager.instance.cmd.shading], 
				SectionManager.instance.shadings[SectionManager.instance.cmd.shading_selected], 
				SectionManager.instance.cmd.font_color);
		
		//Class that handles messages sent from the web view. This is used
		//to show and hide the "Loading" message
		
		Handler handler = new Handler()
		{
		    // The no-argument Handler is bound to the looper of the thread that runs loadView.
		    @Override
		    public void handleMessage(Message msg)
		    {
		        super.handleMessage(msg);
		        
		        System.out.println(msg.what);

		        try
		        {
			        switch(msg.what)
			        {
			        	//Update loading graphics
				        case NavigableWebView.EXIT:	SectionManager.instance.doCommand(Command.COMMAND_BACK, null); break;
				        // START shows the loader and LOADED hides it, so each page load brackets
				        // the progress indicator. EXIT leaves the section through a back command.
				        case NavigableWebView.START: SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.PROGRESS_SHOW); break;
				        case NavigableWebView.LOADED: SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.PROGRESS_HIDE); break;
			        }
		        }
		        catch(Exception e)
		        {
		        	// Exceptions here are only printed, so a failure in one message does not stop
		        	// later ones.
		        	e.printStackTrace();
		        }
		    }
		};
		
		//Register the handler on the web view
		webView.setHandler(handler);
		
		//Request focus as soon as the page is shown
		webView.requestFocus(View.FOCUS_DOWN);
		
		body_view.addView(webView);
	}

	//Remove the view created in loadView
	public void unloadView(RelativeLayout background) 
	{
		super.unloadView(background);
	}	
	
	//Called when the view is ready to be layout.
	//Call layout on the views added by loadView.
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{		
		super.onLayout(changed, left, top, right, bottom);
		
		// The web view fills the body from its origin. loadView must run first, or webView is
		// still null here.
		webView.layout(0, 0, body_width, body_height);
	}
	
	//When the back button is pressed go back in the web history
	//if possible.
	@Override
	public boolean back()
	{
		// Returns false when there is no web view or no history, so the back press is left to the
		// caller.
		boolean handled = false;
		
		if(webView != null)
		{
			if(webView.canGoBack())
			{
				webView.goBack();
				handled = true;
			}
		}
		
		return handled;
	}
}
