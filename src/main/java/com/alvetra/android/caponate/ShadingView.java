/*
 * A plain View whose only drawing is a Shading stretched over its current width and height.
 */
package com.alvetra.android.caponate;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

public class ShadingView extends View{

	Shading shading;
	
	public ShadingView(Context context) {
		super(context);
	}

	/**
	 * Builds its own Shading from a fill style and two colors, so no setShading call is needed.
	 */
	public ShadingView(Context context, byte fill_style, int color1, int color2) {
		super(context);
		this.shading	= new Shading();
		shading.set(fill_style, color1, color2);
	}
	
	public void setShading(Shading shading) {
		this.shading = shading;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(shading!=null)
			shading.drawRect(canvas, 0, 0, this.getWidth(), this.getHeight());
	}

}
