/*
 * Holds a fill style (a type code and up to two ARGB colors) and paints it onto an Android Canvas
 * as a plain or rounded rectangle. A style is filled either directly through set or from a binary
 * stream through decode. The draw methods then pick a solid color, a two-color linear gradient or
 * nothing, according to the type code. All drawing goes through one Paint owned by the instance,
 * and each draw call resets its style and shader before use.
 */
package com.alvetra.android.caponate;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import java.io.DataInputStream;
import java.io.IOException;

public class Shading {
	/**
	 * Type codes, as read by decode. The four gradient codes name where color1 starts (for
	 * example, DOWN_UP puts color1 at the bottom). BUTTON_HIGHLIGHT is an up-down gradient with a
	 * translucent white band over its upper half.
	 */
	public static final byte FILL_TRANSPARENT				= 0x00;
	public static final byte FILL_SOLID						= 0x01;
	public static final byte FILL_DEGREE_UP_DOWN			= 0x02;	
	public static final byte FILL_DEGREE_DOWN_UP			= 0x03;
	public static final byte FILL_DEGREE_LEFT_RIGHT			= 0x04;	
	public static final byte FILL_DEGREE_RIGHT_LEFT			= 0x05;	
	public static final byte FILL_BUTTON_HIGHLIGHT			= 0x06;
	
	public byte type;
	public int color1, color2;
	/**
	 * Reused by every draw call, so its shader and alpha carry over between calls unless they are
	 * reset.
	 */
	Paint paint = new Paint();
		
	public void set(byte type, int color1, int color2) {
	
		this.type = type;
		this.color1 = color1;
		this.color2 = color2;
		
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
	}
	
	/**
	 * Reads one type byte, then zero, one or two big-endian ints depending on the type. An unknown
	 * type reads nothing more and keeps the previous colors, and a short stream throws
	 * EOFException.
	 */
	public void decode(DataInputStream dis) throws IOException {
		this.type = dis.readByte();
		switch(type) {
			case FILL_TRANSPARENT:
				break;
				
			case FILL_SOLID:
				this.color1 = dis.readInt();
				break;
				
			case FILL_DEGREE_DOWN_UP:
			case FILL_DEGREE_LEFT_RIGHT:
			case FILL_DEGREE_RIGHT_LEFT:	
			case FILL_DEGREE_UP_DOWN:	
			case FILL_BUTTON_HIGHLIGHT:
				this.color1 = dis.readInt();
				this.color2 = dis.readInt();
				break;	
		}
	}
	
	/**
	 * The third and fourth arguments go to Canvas.drawRect as the right and bottom edges, so they
	 * equal the size only when x and y are 0, as TableShadingLayout passes them.
	 */
	public void drawRect(Canvas canvas, int x, int y, int width, int height) {
				
		paint.setStyle(Paint.Style.FILL);
		
		switch(type) {
			
			case FILL_TRANSPARENT:
				break;
			
			case FILL_SOLID:
				paint.setShader(null);
				paint.setColor(color1);
				canvas.drawRect(x, y, width, height, paint);
				break;
				
			case FILL_BUTTON_HIGHLIGHT:
			case FILL_DEGREE_UP_DOWN:
				// Vertical gradient from color1 at y to color2 at height. REPEAT only matters
				// outside that span, which the rectangle does not reach.
				paint.setShader(new LinearGradient(x, y, x, height, color1, color2, Shader.TileMode.REPEAT));
				canvas.drawRect(x, y, width, height, paint);	
				break;
				
			case FILL_DEGREE_DOWN_UP:
				paint.setShader(new LinearGradient(x, y, x, height, color2, color1, Shader.TileMode.REPEAT));
				canvas.drawRect(x, y, width, height, paint);
				break;
				
			case FILL_DEGREE_LEFT_RIGHT:
				paint.setShader(new LinearGradient(x, y, width, y, color1, color2, Shader.TileMode.REPEAT));
				canvas.drawRect(x, y, width, height, paint);
				break;
				
			case FILL_DEGREE_RIGHT_LEFT:
				paint.setShader(new LinearGradient(x, y, width, y, color2, color1, Shader.TileMode.REPEAT));
				canvas.drawRect(x, y, width, height, paint);
				break;
		}
		
		// Paint alpha also scales shader output, so it is set back to 0xFF after the band;
		// otherwise later gradient fills would draw at 0x20. With y=0 and height=40, the band
		// covers rows 0 to 20.
		if(type==FILL_BUTTON_HIGHLIGHT) {
			paint.setStyle(Paint.Style.FILL);
			paint.setShader(null);
			paint.setColor(Color.WHITE);
			paint.setAlpha(0x20);
			canvas.drawRect(x, y, width, (y+height)/2, paint);
			paint.setAlpha(0xFF);
		}
	}
	
	/**
	 * Fills first, then strokes a 1-pixel outline in color_border on top, leaving the paint in
	 * stroke style until the next fill call sets FILL again.
	 */
	public void drawRoundRect(Canvas canvas, RectF rect, int radius_x, int radius_y, int color_border) {
		drawRoundRect(canvas, rect, radius_x, radius_y);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setShader(null);
		paint.setStrokeWidth(1f);
		paint.setColor(color_border);
		canvas.drawRoundRect(rect, radius_x, radius_y, paint);
	}
	
	public void drawRoundRect(Canvas canvas, RectF rect, int radius_x, int radius_y) {

		paint.setStyle(Paint.Style.FILL);
		
		switch(type) {
			
			case FILL_TRANSPARENT:
				break;
			
			case FILL_SOLID:
				paint.setShader(null);
				paint.setColor(color1);
				canvas.drawRoundRect(rect, radius_x, radius_y, paint);
				break;
				
			case FILL_BUTTON_HIGHLIGHT:
			case FILL_DEGREE_UP_DOWN:
				paint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, color1, color2, Shader.TileMode.REPEAT));
				canvas.drawRoundRect(rect, radius_x, radius_y, paint);
				break;
				
			case FILL_DEGREE_DOWN_UP:
				paint.setShader(new LinearGradient(rect.left, rect.top, rect.left, rect.bottom, color2, color1, Shader.TileMode.REPEAT));
				canvas.drawRoundRect(rect, radius_x, radius_y, paint);
				break;
				
			case FILL_DEGREE_LEFT_RIGHT:
				paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.top, color1, color2, Shader.TileMode.REPEAT));
				canvas.drawRoundRect(rect, radius_x, radius_y, paint);
				break;
				
			case FILL_DEGREE_RIGHT_LEFT:
				paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.top, color2, color1, Shader.TileMode.REPEAT));
				canvas.drawRoundRect(rect, radius_x, radius_y, paint);
				break;
				
		}

		// Clipping to the upper half and redrawing the whole round rect keeps the top corners
		// rounded while the band ends in a straight line at mid-height. Restore drops the clip so
		// later drawing is not cut.
		if(type==FILL_BUTTON_HIGHLIGHT) {
			paint.setStyle(Paint.Style.FILL);
			paint.setShader(null);
			canvas.save();
			paint.setColor(Color.WHITE);
			paint.setAlpha(0x20);
			canvas.clipRect(rect.left, rect.top, rect.right, (rect.top+rect.bottom)/2, Region.Op.INTERSECT);
			canvas.drawRoundRect(rect, radius_x, radius_y, paint);
			canvas.restore();
			paint.setAlpha(0xFF);
		}
	}
}
