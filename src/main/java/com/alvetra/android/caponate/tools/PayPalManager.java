/*
 * Runs a PayPal express-checkout payment through the MECL library and a shop payment server.
 * createInstance makes the singleton, and initPayPalManager starts library initialization on a
 * background thread. getButton first reloads server, appID and paypalURL from the server, then
 * returns a checkout button; its click asks setCheckout for a token and opens the redirect URL in
 * the shop section. getDetails reads the payer id for the stored checkoutToken, and doPayment
 * reports whether the payment completed. Each call posts an "op" name and a brace-wrapped "data"
 * string to the same endpoint. State lives in static fields, so amount must be set before the
 * button is clicked.
 */
package com.alvetra.android.caponate.tools;

import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.dataview.ResultDelegate;
import com.alvetra.android.caponate.dataview.ShopSection;
import com.alvetra.android.util.Util;
import com.paypal.android.MECL.CheckoutButton;
import com.paypal.android.MECL.PayPal;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayPalManager {

	public static PayPalManager instance;
	
	
	/**
	 * Passed as the environment argument to fetchDeviceReferenceTokenWithAppID;
	 * getPaypalEnvironment overwrites it with "paypalEnvironment".
	 */
	public static int server = 0;
	/**
	 * Overwritten with "paypalAppId" by getPaypalEnvironment; initLibrary uses whatever value is
	 * current when it runs.
	 */
	public static String appID = "YOUR_PAYPAL_APP_ID";
	/**
	 * Empty until getPaypalEnvironment succeeds; the click handler appends "&drt=" and "&token="
	 * directly to it.
	 */
	public static String paypalURL = "";
	
	/**
	 * Appended as the drt parameter of the redirect URL.
	 */
	public static String deviceReferenceToken;
	/**
	 * Set on each button click from setCheckout ("" on failure) and sent as the token by
	 * getDetails.
	 */
	public static String checkoutToken;
	/**
	 * setCheckout reads this static field when building its request, so it must hold the cart
	 * total before the button is clicked.
	 */
	public static String amount;

	/**
	 * Replaces any existing instance.
	 */
	public static void createInstance(){	
		PayPalManager.instance = new PayPalManager();
	}
	
	
	public void initPayPalManager() {

		// Looper.prepare lets Toast.makeText run on this non-UI thread; every exception in the
		// thread is swallowed, so a failure shows nothing.
		Thread libraryInitializationThread = new Thread() {
			public void run() {
				try {
					Looper.prepare();
					initLibrary();
						if (!PayPal.getInstance().isLibraryInitialized()) {
							Toast.makeText(SectionManager.instance.activity, "PayPal Error", Toast.LENGTH_SHORT).show();
						}
				}catch(Exception exc){}
			}
		};
		libraryInitializationThread.start();
	}

	private void initLibrary() {
		// Reads the static appID and server at call time, so values loaded later by
		// getPaypalEnvironment only take effect on a later call.
		PayPal.fetchDeviceReferenceTokenWithAppID(SectionManager.instance.activity, appID, server, new ResultDelegate());
		PayPal.getInstance().setLanguage("en_US"); 
	}


	public com.paypal.android.MECL.CheckoutButton getButton(final String currency) {
		
		// Blocking network call on the caller's thread; on any failure the environment fields keep
		// their previous values.
		getPaypalEnvironment();
		
		CheckoutButton launchPayPalButton = PayPal.getInstance().getCheckoutButton(SectionManager.instance.activity, 2, 0);
		launchPayPalButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Message 0 goes to the loader handler before the blocking setCheckout request;
				// message 1 is sent only on the failure branch.
				SectionManager.instance.loader_handler.sendEmptyMessage(0);
				checkoutToken = setCheckout(amount, currency, ((ShopSection)SectionManager.instance.section).prepareCartString());

				// setCheckout sets shouldShowKO when its request fails, and it is reset here so
				// the next click starts fresh.
				if(!ShopSection.shouldShowKO){
					// E.g. paypalURL "U?a=1", drt "D", token "T" gives "U?a=1&drt=D&token=T".
					String redirectUrl = paypalURL + "&drt=" + deviceReferenceToken + "&token=" + checkoutToken;
					((ShopSection)SectionManager.instance.section).launchWeb(redirectUrl);
				}else{

					SectionManager.instance.loader_handler.sendEmptyMessage(1);
					((ShopSection)SectionManager.instance.section).setView("transaction_KO");
					ShopSection.shouldShowKO = false;
				}
			}});

		return launchPayPalButton;
	}
	
	
	
	
	/******** WEB SERVICES CALLS *********/
	/**************************************/
	
	public static void getPaypalEnvironment(){
		
		HttpClient httpclient = new DefaultHttpClient();
		// All four operations share this endpoint; the "op" parameter selects which one the server
		// runs.
		HttpPost httppost = new HttpPost("http://payment.shopserver.example/paypal/ec");

		try {
		    // Add your data
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    // With app_id 42 this yields {idApp:"42"}.
		    String dataString = "{" +
		    		"idApp:" + "\"" + SectionManager.instance.app_id + "\"" +
		    		"}";
		    nameValuePairs.add(new BasicNameValuePair("op", "getPaypalEnvironment"));
		    nameValuePairs.add(new BasicNameValuePair("data", dataString));

		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		    // Execute HTTP Post Request

		    HttpResponse response = httpclient.execute(httppost);
		    
		    String statusCode = String.valueOf( response.getStatusLine().getStatusCode());
		    Log.i("LOG", "STATUS CODE: " + statusCode);
		    
		    // A non-200 status throws into the outer catch, which only prints the stack trace.
		    if(statusCode.equals("200")){    

		    	Log.d("getPaypalEnviroment", "Succesfully getPaypalEnviroment");	
		    	
		    	HttpEntity entity = response.getEntity();
		    	if (entity != null) {
		    	    InputStream instream = entity.getContent();
		    	    String result = Util.loadLine(instream);
		    	    
		    	    instream.close();
		    	    JSONObject json;
		    	    
		    	    try {
		    	        json=  new JSONObject(result);
		    	        JSONArray names = json.names();
		    	        json.toJSONArray(names);
		    	        
		    	        // Fields are assigned in order, so if a later key is missing, the earlier
		    	        // ones are already updated when the JSONException is logged.
		    	        server = json.getInt("paypalEnvironment");
		    	        appID = json.getString("paypalAppId");
		    	        paypalURL = json.getString("paypalUrl");	
		    	        
		    	    } catch (JSONException e) {
		    	    	Log.e("JSON","There was an error parsing the JSON", e);
		    	    }

		    	}		    	

		    }else{
		    	throw new Exception();
		    }
		    
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the checkout token, or "" on any failure. shouldShowKO is set only for non-200 or
	 * transport errors, not when the JSON fails to parse.
	 */
	public static String setCheckout(String amount, String currency, String cartString){
		
		String token = "";
		HttpClient httpclient = new DefaultHttpClient(); 
		HttpPost httppost = new HttpPost("http://payment.shopserver.example/paypal/ec");

		try {
		    // Add your data
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    // amount comes from the static field rather than the parameter and is inserted
		    // unquoted; cartString follows the comma directly and must supply its own key:value
		    // text. E.g. app 42, amount 9.99, currency "EUR" gives {idApp:"42", amount:9.99,
		    // currency:"EUR",<cart>}.
		    String dataString = "{" +
		    		"idApp:" + "\"" + SectionManager.instance.app_id + "\", " +
		    		"amount:" + PayPalManager.amount + ", " +
		    		"currency:" + "\"" + currency + "\"," +
		    		cartString +
		    		"}";
		    nameValuePairs.add(new BasicNameValuePair("op", "setCheckout"));
		    nameValuePairs.add(new BasicNameValuePair("data", dataString));

		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		    // Execute HTTP Post Request

		    HttpResponse response = httpclient.execute(httppost);
		    
		    String statusCode = String.valueOf( response.getStatusLine().getStatusCode());
		    Log.i("LOG", "STATUS CODE: " + statusCode);
		    
		    if(statusCode.equals("200")){
				
		    	Log.d("setCheckout", "Succesfully setCheckout");		    	
		    	HttpEntity entity = response.getEntity();
		    	if (entity != null) {
		    	    InputStream instream = entity.getContent();
		    	    
		    	    String result = Util.loadLine(instream);
		    	    
		    	    instream.close();
		    	    JSONObject json;
		    	    
		    	    try {
		    	        json=  new JSONObject(result);
		    	        JSONArray names = json.names();
		    	        JSONArray values = json.toJSONArray(names);
		    	        
		    	        // The token is the value of the first name that names() lists.
		    	        token = values.get(0).toString();
		    	        
		    	    } catch (JSONException e) {
		    	    	Log.e("JSON","There was an error parsing the JSON", e);
		    	    }
		    	}		    	

		    }else{
		    	throw new Exception();
		    }
		    
		} catch (Exception e) {
			
			e.printStackTrace();
			ShopSection.shouldShowKO = true;
		}		
		return token;
	}
	
	/**
	 * Returns the PAYERID value for the stored checkoutToken, or "" if the request or parsing
	 * fails.
	 */
	public static String getDetails(){
		
		String buyerEmail = "";
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://payment.shopserver.example/paypal/ec");

		try {
		    // Add your data
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    String dataString = "{" +
		    		"idApp:" + "\"" + SectionManager.instance.app_id + "\", " +
		    		"token:" + "\"" + checkoutToken + "\", " +
		    		"}";
		    nameValuePairs.add(new BasicNameValuePair("op", "getDetails"));
		    nameValuePairs.add(new BasicNameValuePair("data", dataString));

		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		    // Execute HTTP Post Request

		    HttpResponse response = httpclient.execute(httppost);
		    
		    String statusCode = String.valueOf( response.getStatusLine().getStatusCode());
		    Log.i("LOG", "STATUS CODE: " + statusCode);
		    
		    if(statusCode.equals("200")){    		    	
		    	
				
		    	Log.d("getDetails", "Succesfully getDetails");		    	
		    	HttpEntity entity = response.getEntity();
		    	if (entity != null) {
		    	    InputStream instream = entity.getContent();
		    	    String result = Util.loadLine(instream);		    	    
		    	    instream.close();
		    	    
		    	    JSONObject json;
		    	    
		    	    try {
		    	        json=  new JSONObject(result);
		    	        JSONArray names = json.names();
		    	        json.toJSONArray(names);
		    	        
		    	        buyerEmail = json.getString("PAYERID");		    	        
		    	    } catch (JSONException e) {
		    	    	Log.e("JSON","There was an error parsing the JSON", e);
		    	    }
		    	}
		    }else{
		    	throw new Exception();
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return buyerEmail;
	}
	
	/**
	 * buyerEmail is sent as payerId. The result is true only when the server reports a payment
	 * status of exactly "Completed".
	 */
	public static boolean doPayment(String buyerEmail, String token, String amount, String currency){
		
		String responseStatus = "";
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("http://payment.shopserver.example/paypal/ec");

		try {
		    // Add your data
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		    String dataString = "{idApp:\"" + SectionManager.instance.app_id + "\", " +
		                        "token:\"" + token +"\", " +
		                        "payerId:\"" + buyerEmail + "\", " +
		                        "amount:" + amount + ", " +
		                        "currency:\"" + currency + "\"" +
		                        "}";
		    nameValuePairs.add(new BasicNameValuePair("op", "doPayment"));
		    nameValuePairs.add(new BasicNameValuePair("data", dataString));

		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		    // Execute HTTP Post Request

		    HttpResponse response = httpclient.execute(httppost);
		    
		    String statusCode = String.valueOf( response.getStatusLine().getStatusCode());
		    Log.i("LOG", "STATUS CODE: " + statusCode);
		    
		    if(statusCode.equals("200")){    		    	
		    	
				
		    	Log.d("doPayment", "Succesfully doPayment");		    	
		    	HttpEntity entity = response.getEntity();
		    	if (entity != null) {
		    	    InputStream instream = entity.getContent();
		    	    String result = Util.loadLine(instream);		    	    
		    	    instream.close();
		    	    
		    	    JSONObject json;
		    	    
		    	    try {
		    	        json=  new JSONObject(result);
		    	        JSONArray names = json.names();
		    	        
		    	        json.toJSONArray(names);
		    	        
			    	    try{
			    	    	// The transaction id is read only to log a missing key; its value is
			    	    	// not kept.
			    	    	json.getString("PAYMENTINFO_0_TRANSACTIONID");		    	    	
			    	    }catch(Exception exc){
			    	    	exc.printStackTrace();
			    	    }
		    	        
		    	        try{
		    	        	// If this key is missing, responseStatus stays "" and the method
		    	        	// returns false.
		    	        	responseStatus = json.getString("PAYMENTINFO_0_PAYMENTSTATUS");		    	        	
		    	        }catch(Exception exc){
		    	        	exc.printStackTrace();
		    	        }
		    	        
		    	    } catch (JSONException e) {
		    	    	Log.e("JSON","There was an error parsing the JSON", e);
		    	    }
		    	}
		    }else{
		    	throw new Exception();
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
				
		return responseStatus.equals("Completed");
	}
	
	
}
