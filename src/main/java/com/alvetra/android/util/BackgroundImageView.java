/*
 * Draws a stack of image elements over one another, each placed in the free space by its alignment
 * factors, and draws a spinning wedge for any element whose image is still loading remotely. load
 * sizes each element to a width and refreshes it before drawing; unload empties the list so
 * nothing is drawn.
 */
package com.alvetra.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.alvetra.android.elements.ElementImage;

public class BackgroundImageView extends View {

    ElementImage[] images;
    int nimages;
    Paint p = new Paint();
    short angle;
    RectF oval;

    public BackgroundImageView(Context context) {
        super(context);

        p.setStrokeWidth(1.0f);
        p.setStyle(Paint.Style.STROKE);
        oval = new RectF(0,0,50,50);
        float[] path = {8, 4};
        DashPathEffect pathfx = new DashPathEffect(path, 3);
        p.setPathEffect(pathfx);
    }

    public void load(ElementImage[] elements, int width) {
        images = elements;
        nimages = elements.length;
        for (int im=0; im<nimages; im++){
            images[im].load(width);
            images[im].refresh();
        }
    }

    public void unload() {
        nimages = 0;
        images = null;
    }

    public void setImageElement(ElementImage e, int position) {
        // Replaces one slot in place; the position must lie inside the array passed to load.
        images[position] = e;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = canvas.getWidth();
        int h = canvas.getHeight();

        for (int i = 0; i<nimages; i++) {

            ElementImage e = images[i];
            Bitmap bmp = e.resource.image;

            if(bmp!=null)
            {
                e.resource.fit = false;
                if (e.resource.fit) {
                    if (bmp.getHeight() > h) {
                        float ratio = (float) h / (float) bmp.getHeight();
                        images[i].load((int) (w * ratio));
                        images[i].refresh();
                        bmp = e.resource.image;
                    }
                }

                // The offset is half the free space times the alignment factor: with w 100 and a
                // 40-pixel bitmap, 30 times 0, 1 or 2 gives x 0, 30 or 60, that is left, centred
                // or right.
                canvas.drawBitmap(bmp, ((w - bmp.getWidth()) >> 1) * e.halign_parent, ((h - bmp.getHeight()) >> 1) * e.valign_parent, null);

            }
            else if(e.resource!=null && e.resource.loading_remote)
            {
                p.setAntiAlias(true);
                p.setStyle(Paint.Style.FILL);

                int cx = w / 2;
                int cy = h / 2;
                oval.set(cx - 20, cy - 20, cx + 20, cy + 20);
                p.setColor(0xccbababa);
                canvas.drawCircle(cx, cy, 23, p);
                p.setColor(0xcc0a0a0a);
                // Draws a filled 45-degree wedge, starting at angle, over a slightly larger grey
                // disc.
                canvas.drawArc(oval, angle, 45, true, p);

                // Advances 8 degrees per frame and wraps to 0 at 360.
                angle += 8;
                if (angle >= 360) {
                    angle = 0;
                }
            }

            invalidate();

        }
    }

}
