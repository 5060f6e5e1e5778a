/*
 * Draws a spinning busy indicator. A background thread advances a rotation angle every 120 ms and
 * posts to a Handler, whose handleMessage repaints the view on the thread that built it. Once made
 * visible, onDraw paints a dark translucent backdrop, a light disc and a dark 45-degree wedge at
 * the current angle. The UI thread and the ticking thread share the active flag: detaching clears
 * it so the loop ends, and reattaching starts a new thread running the same loop.
 */
package com.alvetra.android.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.View;

public class ClockView extends View {

   Paint p = new Paint();
   RectF oval;
   public boolean valid;
   boolean visible;
   /**
    * Volatile so that the ticking thread sees the UI thread clear it on detach.
    */
   volatile boolean active;
   Thread thread;
   int angle;

   public ClockView( Context context ) {
      super( context );
      p.setAntiAlias( true );
      p.setStyle( Paint.Style.FILL );
      visible = false;
      oval = new RectF( 0, 0, 50, 50 );

      final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            invalidate();
		}
      };

      thread = new Thread() {
	      @Override
	      public void run() {
			 while( active ) {
				try {
                    // The angle moves one degree per tick and wraps at 360, so a full turn takes
                    // 360 × 120 ms, about 43 seconds.
                    if( ++ angle >= 360 )
                        angle = 0;
				    sleep( 120 );
					handler.sendEmptyMessage( 0 );
				} catch( InterruptedException ignored ) {}
			 }
		  }
      };
      active = true;
      thread.start();      
   }

   // ticks only while shown: stops when taken off the window, runs again when put back
   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      if( !active ) {
         active = true;
         // The stored thread has already been started once, so it is passed as a Runnable to a
         // fresh Thread.
         new Thread( thread ).start();
      }
   }

   @Override
   protected void onDetachedFromWindow() {
      active = false;
      super.onDetachedFromWindow();
   }
 
   public void invalidate() {
      // Stays false from a repaint request until the next onDraw finishes.
      valid = false;
      super.invalidate();
   }
   
   public void setVisible( boolean value ) {
      visible = value;
   }   
 
   protected void onDraw( Canvas canvas ) {

      int w = getWidth();
      int h = getHeight();
      
      if( visible ) {
          super.onDraw(canvas);
          p.setStyle(Paint.Style.FILL);
          p.setColor(0xcc000000);
          canvas.drawRect(0, 0, w, h, p);

          int cx = w / 2;
          int cy = h / 2;
          oval.set(cx - 20, cy - 20, cx + 20, cy + 20);
          p.setColor(0xccffffff);
          // A disc radius of 23 against the wedge radius of 20 leaves a light rim 3 pixels wide
          // around the wedge.
          canvas.drawCircle(cx, cy, 23, p);
          p.setColor(0xcc0a0a0a);
          canvas.drawArc(oval, angle, 45, true, p);
      }

      valid = true;
   }

}
