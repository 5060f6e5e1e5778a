/*
 * Paints a rounded rectangle the size of its bounds, filled with one color and outlined with
 * another, both taken from color1 of the given Shading values.
 */
package com.alvetra.android.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.alvetra.android.caponate.Shading;

public class ButtonDrawable extends Drawable {

    private Paint fillPaint, borderPaint;
    private int round;

    public ButtonDrawable( Shading color, Shading borderColor, int round )
    {
        this.round = round;
        fillPaint = new Paint();
        fillPaint.setColor ( color.color1 );
        borderPaint = new Paint();
        borderPaint.setColor( borderColor.color1 );
        borderPaint.setStyle ( Paint.Style.STROKE );
    }

    @Override
    public void draw (Canvas canvas)
    {
        Rect clipBounds = getBounds();
        RectF rectangle = new RectF( 0, 0, clipBounds.width(), clipBounds.height() );
        // Drawn at 0,0 using only the bounds' size, so the bounds' left and top are not applied;
        // the border is stroked after the fill so it stays on top.
        canvas.drawRoundRect( rectangle, round, round, fillPaint );

        RectF rectangle2 = new RectF( 0, 0, clipBounds.width(), clipBounds.height() );
        canvas.drawRoundRect( rectangle2, round, round, borderPaint );
    }

    @Override
    public int getOpacity ()
    {
        // 0 is the value of PixelFormat.UNKNOWN.
        return 0;
    }

    @Override
    public void setAlpha (int alpha) { }

    @Override
    public void setColorFilter (ColorFilter cf) { }
    
}
