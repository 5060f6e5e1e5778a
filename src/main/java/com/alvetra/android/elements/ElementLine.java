/*
 * Draws a horizontal divider line of type 7 whose length is a percentage of the available width,
 * in one of five styles. decode reads a font and a style after the base fields. load sizes the
 * element to a fixed 12-pixel height and pushes length, alignment, style and shading into the
 * BorderView. The BorderView paints an optional shaded background, then the line through its
 * vertical middle.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.Shading;

import java.io.DataInputStream;

public class ElementLine extends Element {

	public int color_line;
	public int color_shadow;
	public short font;
	public byte style;
	public static final byte STYLE_NONE = 0;
	public static final byte STYLE_SOLID = 1;
	public static final byte STYLE_DASHED = 2;
	public static final byte STYLE_DOTTED = 3;
	public static final byte STYLE_SHADED = 4;

	
	public ElementLine(Activity activity) {
		super(activity);
		view = new BorderView(activity);
		type = 7;
	}

	@Override
	public void decode(DataInputStream dis) throws Exception {
		super.decode(dis);
		font = dis.readShort();
		style = dis.readByte();
	}
	
	public ElementLine(int font, int width, int halign, int style, Activity activity) {
		super(activity);
		view = new BorderView(activity);
		type = 7;
		halign_parent = (byte) halign;
		per_w = (byte) width;
		this.style = (byte) style;
		this.font = (short) font;
	}
	
	@Override
	public ElementLine copy() {
		ElementLine newline = new ElementLine(activity);
		newline.copyFrom(this);
		newline.font = font;
		newline.style = style;
		return newline;
	}
	
	public void load(int width) {
		view.setVisibility(View.VISIBLE);
		view.setEnabled(true);
		// Example: per_w 50 and width 300 give a 150-pixel line.
		this.width = (per_w * width) / 100;
		((BorderView) view).w = (short) this.width;
		((BorderView) view).h_align = halign_parent;
		height = 12;
		
		view.setMinimumWidth(this.width);
		view.setMinimumHeight(height);
		
		((BorderView) view).setStyle(style);
		// Shading indexes 0..254 set the background; negative values and 255 leave none.
		if (shading >= 0 && shading < 255) ((BorderView) view).setColor(SectionManager.instance.shadings[shading]);
	}
	
	public class BorderView extends View {
		int color;
		Paint paint;
		short w;
		int style;
		byte h_align;
		
		Shading bg_shading;

		public BorderView(Context context) {
			super(context);
			paint = new Paint();
			paint.setStrokeWidth(2.0f);
			paint.setColor(0xFFFF0000);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);

		}
		
		@Override
		public void onDraw(Canvas c) {
			if (bg_shading != null) {
				bg_shading.drawRect(c, 0, 0, getWidth()-1, getHeight()-1);
			}
			if (style != STYLE_NONE) {
				int y = getHeight()>>1;
				// h_align multiplies half the free space: in a 300-pixel view with w 200, value 0
				// starts the line at x 0, 1 at 50 (centred) and 2 at 100 (right-aligned).
				int x = ((getWidth()-w)/2)*h_align;
				c.drawLine(x, y, w+x,y, paint);
			}
		}
		
		public void setColor(int color) {
			// The alpha byte is forced to fully opaque, so only the colour's RGB bits matter.
			paint.setColor(0xFF000000|color);
			this.color = color;
			// For the shaded style the shadow is set again with the new colour, replacing the one
			// setStyle applied.
			if (style == STYLE_SHADED) paint.setShadowLayer(2, 0, 1, color);
		}
		
		public void setColor(Shading shading) {
			bg_shading = shading;
		}
		
		public void setStyle(int style) {
			this.style = style;
			switch (style) {
				case STYLE_NONE:
					break;
				case STYLE_SOLID:
					paint.setStyle(Paint.Style.FILL_AND_STROKE);
					break;
				case STYLE_DASHED:
					DashPathEffect pathfx = new DashPathEffect(new float[]{8,4}, 3);
					paint.setPathEffect(pathfx);
					break;
				case STYLE_DOTTED:
					pathfx = new DashPathEffect(new float[]{2,4}, 3);
					paint.setPathEffect(pathfx);
					break;
				case STYLE_SHADED:
					paint.setShadowLayer(64, 3, 16, color&0x0FFFFFFF);
					break;
			}
		}
		
	}
	
	@Override
	public void unload(boolean keepContent) {
		return;
	}
	
	public void setColor(int color) {
		// The int is an index into the section's shadings, and only that shading's first colour is
		// used; negative indexes do nothing.
		if (color >= 0) ((BorderView) view).setColor(SectionManager.instance.shadings[color].color1);
	}

}
