/*
 * A RelativeLayout that paints an optional Shading over its bounds, and adds a translucent grey
 * fill on top while the public pressed flag is true.
 */
package com.alvetra.android.caponate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ShadingRelativeLayout extends RelativeLayout {

	Shading shading;
	
	public boolean pressed;
	
	Paint p = new Paint();
	
	public void setShading(Shading shading) {
		this.shading = shading;
	}
	
	public ShadingRelativeLayout(Context context) {
		super(context);
		// The color literal has zero alpha, so alpha 0x80 is applied after it.
		p.setColor(0xAAAAAA);
		p.setAlpha(0x80);
		p.setStyle(Paint.Style.FILL);
		// Without this the layout would skip onDraw entirely.
		setWillNotDraw(false);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(shading!=null)
			shading.drawRect(canvas, 0, 0, this.getWidth(), this.getHeight());
		super.onDraw(canvas);
		if(pressed)
			canvas.drawRect(0, 0, getWidth(), getHeight(), p);
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
}
