/*
 * Turns the data-view section into a shop whose cart lives in the items table. buy and unbuy
 * change amount and subtotal by reference and show the "cart" view. Every setView and restoreView
 * first runs initShop, which filters to rows with amount > 0 on "cart" and clears the filter
 * elsewhere, and swaps a PayPal checkout button into the cart bar when shouldInitializeButton is
 * set. launchWeb shows the payment page in a WebView whose URL handling completes or cancels the
 * payment through PayPalManager and shows transaction_OK or transaction_KO.
 */
package com.alvetra.android.caponate.dataview;

import android.database.Cursor;
import android.os.Build;
import android.os.StrictMode;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.collection.CollectionFilter;
import com.alvetra.android.caponate.tools.BarManager;
import com.alvetra.android.caponate.tools.PayPalManager;
import com.alvetra.android.elements.ElementBar;
import com.alvetra.android.elements.ElementImage;
import com.alvetra.android.elements.ElementPaypalButtonImage;
import com.alvetra.android.util.Util;
import com.paypal.android.MECL.CheckoutButton;

import java.io.DataInputStream;

public class ShopSection extends DataViewSection
{
	/**
	 * Set when entering the cart from another view or after the web flow; cleared once the button
	 * is swapped in.
	 */
	public boolean shouldInitializeButton = false;
	
	public CheckoutButton paypalView = null; 
	
	public static boolean shouldShowKO = false;
	
	private String currency;
	
	public ShopSection()
	{
		super();
		sectionType = TYPE_SHOP;
		
		if (Build.VERSION.SDK_INT >= 9)
		{
			// From API 9 on, a permit-all policy lifts StrictMode thread checks for the calling
			// thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy); 
		}	
    }
	
	@Override
	public void decode(DataInputStream dis){
		super.decode(dis);
		
		// The currency follows the parent's fields in the stream, so super.decode must read first.
		currency = Util.getString(dis);
		
		// Create PayPal Manager instance
		PayPalManager.createInstance();
		PayPalManager.instance.initPayPalManager();
		
	}
	
	@Override
	public void setView(String id)
	{
		// Only a move into "cart" from a different view rebuilds the button; staying on the cart
		// does not.
		if (!currentView.equals("cart") && id.equals("cart"))
		{
			this.shouldInitializeButton = true;
		}

		// Runs before super.setView so the cart filter is in place when the new view queries the
		// collection.
		initShop(id);
		
		super.setView(id);
	}
	
	@Override
	public void restoreView(String id)
	{
		if(!currentView.equals("cart") && id.equals("cart"))
		{
			this.shouldInitializeButton = true;
		}
		
		initShop(id);
		
		super.restoreView(id);
	}
	
	public void initShop(String id)
	{
			initPaypalButton();
			
			if (id.equals("cart"))
			{
				CollectionFilter filter = new CollectionFilter(1);
				filter.field[0] = "amount";
				filter.operator[0] = CollectionFilter.OP_MORE_THAN;
				filter.value[0] = "0";
				
				collection.applyFilter(filter, false, false);
			}
			else
			{
				collection.clearFilter();
			}
	}
	
	public void initPaypalButton()
	{
		if (this.shouldInitializeButton)
		{
			if (Build.VERSION.SDK_INT >= 9)
			{
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy); 
			}	
				
				// Replace the PayPal action image in the cart bar with the PayPal checkout button
				ElementBar eb = BarManager.getBar("dravero_cart_buttons");
				// If no element has action 23 the bar is left unchanged and the flag stays set, so
				// the swap is tried again next time.
				int i = eb.findElementByAction(23);
				
				if (i != -1)
				{
					ElementImage aux = (ElementImage)  eb.elements.get(i);
					eb.elements.remove(i);
					
					ElementPaypalButtonImage ei = new ElementPaypalButtonImage(SectionManager.instance.activity);
				    
					// The new element takes the old image's width share and action at the same
					// index, keeping its place in the bar.
					ei.per_w = aux.per_w;
					ei.action = aux.action;
					
					paypalView = (CheckoutButton) PayPalManager.instance.getButton(this.currency);				
					ei.paypalView = paypalView;
					
					eb.elements.add(i, ei);
					
					ei.paypalView.invalidate();
					
					shouldInitializeButton = false;

				}
			
		}
	}
	public void cleanCartDB()
	{
		// Zeroes the cart for every row.
		String sqlSentence ="UPDATE items SET amount = 0, subtotal = 0";

		collection.doSQLUpdate(sqlSentence);
	}
	
	// Escapes single quotes for use inside an SQL string literal
	private static String escapeSql(String value)
	{
		// Example: O'Neil becomes O''Neil; null stays null.
		return value == null ? null : value.replace("'", "''");
	}
	
	@Override
	public void buy(String amount)
	{
		System.out.println("buy " + amount);
		try
		{
			// The parameter is a product reference, not a count. Example: amount 2 and price 5
			// become amount 3, then subtotal 15, since the second update reads the new amount.
			String sqlSentence = "UPDATE items SET amount = amount+1 WHERE reference = '" + escapeSql(amount)+"'";

			collection.doSQLUpdate(sqlSentence);
			
			sqlSentence= "UPDATE items SET subtotal = (amount * price)  WHERE reference = '" + escapeSql(amount)+"'";

			collection.doSQLUpdate(sqlSentence);
			
			setView("cart");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void unbuy(String amount)
	{
		System.out.println("unbuy " + amount);
		try
		{
			// MAX keeps amount at zero or above, so unbuying an empty line leaves amount and
			// subtotal at 0.
			String sqlSentence ="UPDATE items SET amount = MAX(0, amount-1) WHERE reference = '" + escapeSql(amount)+"'";

			collection.doSQLUpdate(sqlSentence);
			
			sqlSentence= "UPDATE items SET subtotal = (amount * price)  WHERE reference = '" + escapeSql(amount)+"'";
			
			collection.doSQLUpdate(sqlSentence);
			
			setView("cart");
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void cart(String amount)
	{
		System.out.println("cart " + amount);
		setView("cart");
	}
	
	@Override
	public void checkout(String amount)
	{
		System.out.println("checkout " + amount);

			// Only reinitializes the PayPal manager.
			PayPalManager.instance.initPayPalManager();
	}
	
	public WebView webView;

	 
	public void launchWeb(String url)
	{
	    
	    // The WebView is added over layout_sections and filling it until a cancel or return URL
	    // removes it.
	    webView = new WebView(SectionManager.instance.activity);
		webView.getSettings().setJavaScriptEnabled(true);
	
		SectionManager.instance.layout_sections.addView(webView);
		
		RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
				RelativeLayout.LayoutParams.FILL_PARENT);
		
		webView.setLayoutParams(lp0);
		
		webView.setWebViewClient(new WebViewClient() 
		{
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) 
		    {
		    	boolean out;
		    	// The "cancel" check, ignoring case, comes before "return", so a URL containing
		    	// both is a cancel.
		    	if (url.toLowerCase().contains("cancel"))
		    	{
		    		// User clicks on Cancel
		    		setView("cart");
		    		
		    		System.out.println("WEB CANCEL");
		    		
		    		SectionManager.instance.layout_sections.removeView(((ShopSection)SectionManager.instance.section).webView);
		    		ShopSection.this.webView = null;
			    	ShopSection.this.shouldInitializeButton = true;

		    		out = true;
		    	}
		    	else if (url.toLowerCase().contains("return"))
		    	{
		    		// User completes the payment process
		    		setView("cart");

			    	System.out.println("WEB RETURN");
			    	
			    	// Payer details are fetched, then the payment uses the stored token and amount
			    	// with this section's currency; on success the cart is cleared.
			    	String payerId = PayPalManager.getDetails();
			    	
			    	if (PayPalManager.doPayment(payerId, PayPalManager.checkoutToken, PayPalManager.amount, currency))
			    	{
			    		System.out.println("Payment done!!!!!!!");
				    	cleanCartDB();
				    	setView("transaction_OK");

			    	}
			    	else
			    	{
			    		System.out.println("Payment ERROR!!!!!!!");
				    	setView("transaction_KO");
			    	}
			    	
			    	
			    	SectionManager.instance.layout_sections.removeView(((ShopSection)SectionManager.instance.section).webView);
		    		ShopSection.this.webView = null;
			    	ShopSection.this.shouldInitializeButton = true;

			    	out = true;

			    	
		    	}
		    	else
		    	{
		    		// Other URLs are left to the WebView (false) and the button is marked for
		    		// rebuilding.
		    		ShopSection.this.shouldInitializeButton = true;

		    		out = false;
		    	}

		        return out;
		    }

	        @Override
        	public void onPageFinished(WebView view, String url) 
	        {
	            super.onPageFinished(view, url);
	            // Hides the progress indicator after every page load.
	            SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.PROGRESS_HIDE);
	        }
		});	

		webView.loadUrl(url);
        webView.requestFocus(View.FOCUS_DOWN);
	}
	
	public String prepareCartString()
	{
		String cart;
		
		// Builds " items:[...]" from rows with amount > 0. Example row A1, Tea, x, 2, 3.5 gives
		// {name:"A1-Tea",desc:"x",quantity:"2",amount:"3.5"}; commas go only between entries, and
		// no rows gives " items:[]".
		String sqlSentence ="SELECT reference, name, description, amount, price  FROM items WHERE amount > 0";
		
		Cursor cursor = collection.doSQLGetCursor(sqlSentence);
		
		cursor.moveToFirst();
		
		cart = " items:[";
		
		int nt = cursor.getCount();
		
		for(int a=0;a<nt;a++)
    	{
			cursor.moveToPosition(a);
			
			cart += "{name:\"" + quote(cursor.getString(0) + "-" + cursor.getString(1)) +"\",";
			cart += "desc:\"" + quote(cursor.getString(2)) + "\",";
			cart += "quantity:\"" + cursor.getString(3) + "\",";
			cart += "amount:\"" + cursor.getString(4) + "\"";

			cart += "}";
			
			if(a < nt-1)
			{
				cart += ",";
			}

    	}
		
		cart += "]";
		
		cursor.close();
		
		return cart;
	}

	// a value for the cart's quoted fields: backslash and quote escaped
	static String quote(String s) {
		// Backslashes are escaped first so the ones added for quotes are not doubled; a null
		// becomes "null".
		return String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
