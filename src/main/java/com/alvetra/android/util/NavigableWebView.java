/*
 * Wraps a WebView with an optional bottom bar of back and forward buttons, and reports page
 * progress and exit requests to a Handler given through setHandler. The WebView client keeps link
 * navigation inside the view, sends START and LOADED messages, and hands market-scheme links
 * reached via the ad redirector to the activity held by SectionManager. onLayout sizes the bar and
 * builds the button rectangles and arrow paths that draw and onTouchEvent use, so those stay null
 * until the first layout. goBack skips redirector entries and sends EXIT when no history is left.
 */
package com.alvetra.android.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.Shading;

public class NavigableWebView extends RelativeLayout {
	
	/**
	 * Message codes, sent as the what field of the callback Handler.
	 */
	public static final byte EXIT = 1;
	public static final byte START = 2;
	public static final byte LOADED = 3;
	
    WebView webView;
    boolean show_navigation;
    Shading bar_shading,button_shading;
    int bar_text_color;
    short w_bar,h_bar,top_bar,bottom_bar;
    RectF button_1,button_2;
    Path arrow_forward,arrow_back;
    Paint paint;
    Handler callback;
    
    public NavigableWebView( Context context ) {
        super( context );
    	show_navigation = false;
        final NavigableWebView navigableView = this;
        webView = new WebView( context );

        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageStarted( WebView view, String url, Bitmap favicon ) {
                super.onPageStarted( view, url, favicon );
                navigableView.invalidate();
    			if( callback != null ) {
    				callback.sendEmptyMessage( START );
    				// The delayed LOADED is a fallback after 5 seconds, so the handler may receive
    				// LOADED twice for one page: once from here and once from onPageFinished.
    				callback.sendEmptyMessageDelayed( LOADED, 5000 );
    			}
            }
            public void onPageFinished( WebView view, String url ) {
                super.onPageFinished( view, url );

                WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();

                // market links reached through the ad redirector are opened externally
                if (url.startsWith("market://")) {
                    // An index above 2 guarantees there is an entry two steps back and a valid
                    // target for the three-step jump below; for example, index 3 lands on entry 0.
                    if (mWebBackForwardList.getCurrentIndex() > 2) {
                        String item = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 2).getUrl();

                        if (item.startsWith("http://ad.leadboltads.net")) {
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            SectionManager.instance.activity.startActivity(goToMarket);
                            webView.goBackOrForward(-3);
                        }
                    }
                }

                if( callback != null )
    				callback.sendEmptyMessage( LOADED );
            }
            public boolean shouldOverrideUrlLoading( WebView view, String url ) {
                // Every link loads in this same WebView, and returning true keeps the system from
                // handing it to another app.
                view.loadUrl( url );
                return( true );
            };   
        };
 
        webView.getSettings().setJavaScriptEnabled( true );
		webView.getSettings().setDomStorageEnabled( true );
        webView.setWebViewClient( client );
        webView.setVerticalScrollBarEnabled( false );
        addView( webView );
        setWillNotDraw( false );
        setClickable( true );
        paint = new Paint();
        paint.setAntiAlias( true );
        paint.setTextAlign( Paint.Align.CENTER );

        webView.setDownloadListener( new DownloadListener(){
            @Override
            public void onDownloadStart( String url, String userAgent, String contentDisposition, String mimetype, long contentLength ) {
                Intent intent = new Intent( Intent.ACTION_VIEW );
                // A download is passed to whatever app handles its URL; if no app does, the
                // exception is swallowed and nothing happens.
                intent.setData( Uri.parse( url ) );
                try {
                    SectionManager.instance.activity.startActivity( intent );
                } catch( ActivityNotFoundException ignored ) {}
            }
        });
    }
    
    public void setHandler( Handler handler ) {
    	callback = handler;
    }

    public void loadUrl( String url ) {
        webView.loadUrl( url );
    }
        
    public void loadData( String content ) {
      webView.loadDataWithBaseURL( null, content, "text/html", "UTF-8", null );
    }
    
    public void setStyle( Shading bg, Shading button, int color ) {
    	// A null shading makes draw skip the bar or the buttons.
    	bar_shading=bg;
    	this.button_shading=button;
    	bar_text_color=color;
    }
    
    public void onLayout( boolean changed, int left, int top, int right, int bottom ) {
		super.onLayout( changed, left, top, right, bottom );		
		w_bar = (short)(right-left);
		if( show_navigation ) {
			// Bar height grows by 45 pixels for each full 330 pixels of width: a width of 720
			// gives 720/330 = 2, so the height is 45 × 3 = 135.
			h_bar=(short)(45*(((w_bar/330)+1)));
		}
		else {
			h_bar = 0;
			// With the bar hidden, its height is zero so the WebView fills the whole view, and
			// drawing for this layout is switched off.
			setWillNotDraw( true );
		}
		bottom_bar = (short)(bottom-top);
		top_bar = (short)(bottom_bar-h_bar);
        webView.layout( 0, 0, w_bar, top_bar );
		int margin = (int)(h_bar*0.2f);
		int h_button = h_bar-(margin<<1);
		// With h_bar at 135 the margin is 27, so button_1 is 135 wide and 81 tall, and button_2
		// starts 54 pixels to its right, at x = 216.
		button_1 = new RectF( margin, top_bar+margin, h_bar+margin, bottom_bar-margin );
		button_2 = new RectF( margin*2+button_1.right, top_bar+margin, margin*2+button_1.right+h_bar, bottom_bar-margin );
		paint.setTextSize( h_bar-(margin<<1) );
		// Arrows are 40% of the button height (32 for a height of 81) and trace a triangle
		// starting from the tip: the back arrow points left and the forward arrow is its mirror,
		// pointing right.
		int arrow_w = (int)(h_button*0.4f);
		arrow_back = new Path();
		arrow_back.moveTo( (button_1.left+button_1.right)/2f, (button_1.top+button_1.bottom)/2f );
		arrow_back.offset( -arrow_w/2, 0 );
		arrow_back.rLineTo( arrow_w, -arrow_w/2 );
		arrow_back.rLineTo( 0, arrow_w );
		arrow_back.rLineTo( -arrow_w, -arrow_w/2 );
		arrow_forward = new Path();
		arrow_forward.moveTo( (button_2.left+button_2.right)/2f, (button_2.top+button_2.bottom)/2f );
		arrow_forward.offset( arrow_w/2, 0 );
		arrow_forward.rLineTo( -arrow_w, -arrow_w/2 );
		arrow_forward.rLineTo( 0, arrow_w );
		arrow_forward.rLineTo( arrow_w, -arrow_w/2 );	  
	}

	public void draw( Canvas canvas ) {
		super.draw( canvas );
		if( bar_shading != null )
   			bar_shading.drawRect( canvas, 0, top_bar, w_bar, bottom_bar );
		if( button_shading != null ) {
			button_shading.drawRoundRect( canvas, button_1, 5, 5, bar_text_color );
			paint.setStyle( Paint.Style.FILL );
			paint.setColor( bar_text_color );
			canvas.drawPath( arrow_back, paint );
			// The forward button is drawn only while the history has an entry ahead.
			if( webView.canGoBackOrForward( 1 ) ) {
				button_shading.drawRoundRect( canvas, button_2, 5, 5, bar_text_color );
				canvas.drawPath( arrow_forward, paint );
			}
		}
   
	}

	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		// With the bar hidden, the method returns false without testing the buttons, so the touch
		// is not consumed here.
		boolean touched = false;
		if( show_navigation ) {
			float x = event.getX();
			float y = event.getY();
			// The buttons act on every event that falls inside them, not only on the release of a
			// tap.
			if( touchesRect( button_1, x, y ) ) {
				goBack();
			} else if( touchesRect( button_2, x, y ) ) {
				if( webView.canGoForward() )
					webView.goForward();				
			}
			touched = super.onTouchEvent( event );
	   }
	   return( touched );
	}
	
	public boolean touchesRect( RectF button, float x, float y ) {
		// The comparisons are strict, so a point exactly on an edge does not count as inside.
		return( x>button.left && x<button.right && y>button.top && y<button.bottom );
	}

    public boolean canGoBack()
    {
        return webView.canGoBack();
    }

	public boolean goBack()
    {
        boolean ret = true;

        // Returns true after any move through history; with no history it sends EXIT and returns
        // false.
        if (webView.canGoBack())
        {
            WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();

            // When the entry two steps back is on the redirector host, this goes two entries back
            // in one step instead of one.
            if (mWebBackForwardList.getCurrentIndex() > 1) {
                String item = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 2).getUrl();

                // skip back over the ad redirector page
                if( item.startsWith("http://ad.leadboltads.net")) {
                    webView.goBackOrForward(-2);
                }
                else
                    webView.goBack();
            }
            else
                webView.goBack();
        }
	    else
        {
			if( callback != null )
                callback.sendEmptyMessage( EXIT );
            ret = false;
        }

        return (ret);
	}

}
