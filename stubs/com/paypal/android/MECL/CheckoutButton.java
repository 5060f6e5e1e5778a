// Stand-in for the PayPal Mobile Express Checkout Library (com.paypal.android.MECL):
// the clickable "Pay with PayPal" button; the app sets its click listener.
package com.paypal.android.MECL;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CheckoutButton extends LinearLayout
{
	CheckoutButton(Context context)
	{
		super(context);
		setGravity(Gravity.CENTER);
		setClickable(true);
		TextView label = new TextView(context);
		label.setText("Pay with PayPal");
		addView(label);
	}
}
