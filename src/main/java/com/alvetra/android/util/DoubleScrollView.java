/*
 * Scrolls content both ways by nesting a HorizontalScrollView inside this vertical ScrollView,
 * with a RelativeLayout inside that which holds the content views. setCenter scrolls both levels
 * so a content point sits mid-view, and the getters read back each offset.
 */
package com.alvetra.android.util;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class DoubleScrollView extends ScrollView {

   HorizontalScrollView hScroll;
   RelativeLayout contentLayout;
   Paint paint;
   int x,y;
   
   public DoubleScrollView( Context context ) {
      super( context );
      hScroll = new HorizontalScrollView( context );
      hScroll.setVisibility( View.VISIBLE );
      LayoutParams flp = new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
      addView( hScroll, flp );
      hScroll.setScrollBarStyle( View.SCROLLBARS_OUTSIDE_OVERLAY );
      hScroll.setHorizontalScrollBarEnabled( false );
      setVerticalScrollBarEnabled( false );
      contentLayout = new RelativeLayout( context );
      hScroll.addView( contentLayout );
      paint = new Paint();
      paint.setStrokeWidth( 1 );
      paint.setAntiAlias( true );
   }
   
   /**
    * One-argument calls go to the inner layout; the constructor's two-argument call still attaches
    * the horizontal scroller to this view.
    */
   public void addView( View view ) {
      contentLayout.addView( view, new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
   }
   
   public void setMapHeight( int height ) {
      hScroll.layout( 0, 0, getWidth(), height );
   }
   
   public void setCenter( int x, int y ) {
      int w = getWidth();
      int h = getHeight();
      int w2=w>>1;
      int h2=h>>1;
      int sc_x = x-w2;
      int sc_y = y-h2;
      if( sc_x < 0 ) sc_x = 0;
      if( sc_y < 0 ) sc_y = 0;
      View child = hScroll.getChildAt( 0 );
      // Keeps the view inside the content: with w 400 and content 1000 wide, x 900 gives 700,
      // which is clamped to 600; x 100 gives -100, which is raised to 0.
      if( sc_x+w > child.getWidth() ) sc_x = child.getWidth()-w;
      if( sc_y+h > child.getHeight() ) sc_y = child.getHeight()-h;
      hScroll.scrollTo( sc_x, 0 );
      scrollTo( 0,sc_y );
   }
   
   public int getScroll_X() {
      return hScroll.getScrollX();
   }

   public int getScroll_Y() {
      return getScrollY();
   }
    
}
