/*
 * A LinearLayout that paints an optional Shading across its whole area before its children draw.
 */
package com.alvetra.android.caponate;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.LinearLayout;

public class ShadingLinearLayout extends LinearLayout {

	Shading shading;
	
	public void setShading(Shading shading) {
		// Layouts skip onDraw while willNotDraw is true, so onDraw runs only while a shading is
		// set.
		this.setWillNotDraw(shading==null);
		this.shading = shading;
	}
	
	public ShadingLinearLayout(Context context) {
		super(context);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(shading!=null)
			shading.drawRect(canvas, 0, 0, this.getWidth(), this.getHeight());
		super.onDraw(canvas);
	}
	
}
