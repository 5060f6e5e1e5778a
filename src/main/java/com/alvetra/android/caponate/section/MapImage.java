/*
 * Draws a map bitmap that the user can drag and tap, inside a MapScreen whose node, area and route
 * arrays it reads directly. The Canvas is translated by scroll_x and scroll_y, so routes, areas
 * and the cursor are drawn in image coordinates, and touches are turned back into image
 * coordinates the same way. refresh computes the scroll limits from the image size and MapScreen's
 * body size, and setPosition and dragging stay within them. A tap that starts and ends on the same
 * area with under 31 pixels of movement calls map.select; any other completed tap calls
 * map.unselect. onLayout copies the body view's height back into MapScreen, and refresh uses that
 * height.
 */
package com.alvetra.android.caponate.section;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.resource.Resource;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.caponate.tools.AdManager;
import com.alvetra.android.util.Util;

public class MapImage extends ImageView {
	
	Paint paint;
	/**
	 * Translation from image to screen coordinates; it stays between the min and max limits, which
	 * are at most 0.
	 */
	int scroll_x, scroll_y;
	int min_scroll_x, min_scroll_y, max_scroll_x, max_scroll_y;
	
	boolean clicked;
	int pressed_area, pressed_x, pressed_y;
	long time_pressed;
	int prev_x, prev_y;
	
	public int content_width, content_height;
	public int screenWidth, screenHeight;
	
	ResourceImage resImage;
	/**
	 * Index 0 is the area target marker and index 1 the cursor marker.
	 */
	Bitmap[] imTarget;
	
	final byte stroke_width = 6;
	final int poly_size = stroke_width;
	/**
	 * Node radii in pixels: 6 for solid nodes and 8 for strong and outlined ones.
	 */
	final int node_rad = 6;
	final int node_dia = node_rad * 2;
	final int node_rad_st = node_rad + 2;
	final int node_dia_st = (node_rad + 2) << 1;
	
	MapScreen map;
	
	/**
	 * A cursor at -1,-1 is not drawn.
	 */
	int area_signal_index, cursor_x, cursor_y;
	
	public MapImage(Context context, Resource res, MapScreen _map) {
		super(context);
		
		map = _map;
		screenWidth = SectionManager.instance.getDisplayWidth();
		screenHeight = SectionManager.instance.getDisplayHeight();
		
		// paint for canvas
		paint = new Paint();
		paint.setStyle(Style.FILL);
		paint.setAntiAlias(true);

		setClickable(true);
		
		// When the image finishes loading, the section manager is asked to refresh its layout.
		Handler load_handler = new Handler(){

			public void handleMessage(Message msg) {
				super.handleMessage(msg);	
				SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.REFRESH_LAYOUT);
			}
		};
		
		//load image
		
		resImage = (ResourceImage )res;

		resImage.load(_map.body_width,true,load_handler);

		// Computes scroll limits now if the image is already available; otherwise they stay 0
		// until refresh is called again.
		refresh();
		
		imTarget = new Bitmap[2];
		context.getResources();
		
		imTarget[0] = Util.loadImage("/target_area");
		imTarget[1] = Util.loadImage("/target_cursor");
		
		area_signal_index = -1;
		cursor_x = cursor_y = -1;
	}

	
	public void onDraw(Canvas c)
	{
		try {
			
			c.translate(scroll_x, scroll_y);
		
		c.drawBitmap(resImage.image,0,0,null);
		
		// draw routes
		
		try {
			drawRoutes(c);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// draw areas
		
		if(map.areas != null)
		{
			int area_width, area_height, node_index, node_x, node_y;
			int area_left,area_top,area_right,area_bottom;
			
			for(int a = map.areas.length - 1; a >= 0; a--)
			{
				// Areas whose show flag is 1 are skipped when drawing, but touchesArea still hits
				// them.
				if(map.areas[a][MapScreen.AREA_SHOW] == 1)continue;

				node_index = map.areas[a][MapScreen.AREA_NODE];
				node_x = map.nodes_scaled[node_index][0];
				node_y = map.nodes_scaled[node_index][1];
				area_width = map.areas_coord[a][0];
				area_height = map.areas_coord[a][1];
				
				// Each area is centred on its node; a node at (100,50) with a 40x20 area gives the
				// rectangle (80,40)-(120,60).
				area_left = node_x - (area_width >> 1);
				area_top = node_y - (area_height >> 1);
				
				area_right = area_left + area_width;
				area_bottom = area_top + area_height;
				

				switch(map.areas[a][MapScreen.AREA_STYLE])
				{
					case MapScreen.STYLE_HIDDEN:
						
						// Colors with alpha 0 draw nothing visible, so hidden, target and idle
						// switch areas still get a rectangle call that shows nothing.
						paint.setColor(0x00FFFFFF);
						paint.setStyle(Style.STROKE);
						break;
					case MapScreen.STYLE_BORDER:
						
						paint.setColor(0xFF000000);
						paint.setStyle(Style.STROKE);
						break;
					case MapScreen.STYLE_LIGHTEN:
						
						paint.setColor(0x8FFFFFFF);
						paint.setStyle(Style.FILL);
						break;
					case MapScreen.STYLE_DARKEN:
						
						paint.setColor(0x8F000000);
						paint.setStyle(Style.FILL);
						break;
					case MapScreen.STYLE_TARGET:
						
						paint.setColor(0x00FFFFFF);
						paint.setStyle(Style.FILL);
						c.drawBitmap(imTarget[0], node_x-15, node_y-55, null);
						break;
					case MapScreen.STYLE_SWITCH:
						// A switch area is lit only while a press that began on it is still
						// counted as a click.
						if(clicked && pressed_area == a)
						{

							paint.setColor(0x32FFFFFF);
							paint.setStyle(Style.FILL);
						}else{
							paint.setColor(0x00FFFFFF);
							paint.setStyle(Style.STROKE);
						}
						break;
					default:break;
					}
					c.drawRect(area_left, area_top, area_right, area_bottom, paint);
				
			}
		}
		
		
		if(cursor_x >= 0 && cursor_y >= 0)
		{
			// The cursor marker is centred horizontally on the point, with its bottom edge on it.
			c.drawBitmap(imTarget[1], cursor_x - (imTarget[1].getWidth() >> 1), cursor_y - imTarget[1].getHeight(), null);
		}
			
		// Restores the canvas translation, but only when no exception was thrown above.
		c.translate(-scroll_x, -scroll_y);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public void drawRoutes(Canvas g)
	{
		if(map.nRoutes > 0)
		{
			// The previous stroke width is saved and restored after all routes, so area drawing is
			// not affected.
			float old_stroke = paint.getStrokeWidth();
			paint.setStyle(Style.FILL);
			paint.setStrokeWidth(stroke_width);
			
			for(int r = map.nRoutes-1; r >= 0; r--)
			{
				int nSteps = map.steps[r].length;
				// The AND keeps the RGB and leaves alpha 0x80 or 0 depending on its top bit; an
				// opaque 0xFF336699 becomes 0x80336699, so lines are half transparent.
				int color = SectionManager.instance.shadings[map.routes_color[r]].color1 & 0x80FFFFFF;
				
				// draw lines
				
				int path_node_index = map.steps[r][0][MapScreen.STEP_NODE];

				int pos1x = map.nodes_scaled[path_node_index][0];
				int pos1y = map.nodes_scaled[path_node_index][1];
				paint.setColor(color);

				// Connecting lines are drawn only for visible routes; step nodes are drawn for
				// every route.
				if(map.routes_style[r] == MapScreen.ROUTE_STYLE_VISIBLE)
				{
					for(int i = 1; i < nSteps; i++)
					{
						path_node_index = map.steps[r][i][MapScreen.STEP_NODE];

						int pos2x = map.nodes_scaled[path_node_index][0];
						int pos2y = map.nodes_scaled[path_node_index][1];

						g.drawLine(pos1x, pos1y, pos2x, pos2y, paint);
						pos1x = pos2x;
						pos1y = pos2y;
					}
				}
				
				
				for(int i = 0; i < nSteps; i++)
				{
					path_node_index = map.steps[r][i][MapScreen.STEP_NODE];

					pos1x = map.nodes_scaled[path_node_index][0];
					pos1y = map.nodes_scaled[path_node_index][1];
					
					int s_color = map.steps[r][i][MapScreen.STEP_COLOR];
					// A step without its own shading uses the route color made opaque again.
					if(s_color < 0)
						paint.setColor(0xFF000000 | color);
					else
						paint.setColor(SectionManager.instance.shadings[s_color].color1);
					drawNode(g, map.steps[r][i][MapScreen.STEP_STYLE], s_color, pos1x, pos1y);
				}
			}
			
			paint.setStrokeWidth(old_stroke);
		}
	}
	
	public void drawNode(Canvas g, int nodeType, int color, int pos_x, int pos_y)
	{
		switch(nodeType)
		{
		case MapScreen.STEP_STYLE_SOLID:
			g.drawCircle(pos_x, pos_y, node_rad, paint);
			break;
		case MapScreen.STEP_STYLE_STRONG:
			g.drawCircle(pos_x, pos_y, node_rad_st, paint);
			break;
		case MapScreen.STEP_STYLE_OUTLINED:
			// The outlined style draws an 8-pixel disc, then a white 6-pixel disc over it, leaving
			// a 2-pixel ring; this changes the paint color.
			g.drawCircle(pos_x, pos_y, node_rad_st, paint);
			paint.setColor(Color.WHITE);
			g.drawCircle(pos_x, pos_y, node_rad, paint);
			break;
		}
	}
	
	
	public void setCursor(int cur_x, int cur_y)
	{
		cursor_x = cur_x;
		cursor_y = cur_y;
	}
	
	public void setPosition(int _x, int _y)
	{
		// Puts the point at the screen centre: with a screen width of 480 and _x at 300, scroll_x
		// is 240-300 = -60, then it is clamped to the limits.
		scroll_x = screenWidth / 2 - _x;
		scroll_y = screenHeight / 2 - _y;
		
		if(scroll_x < min_scroll_x)scroll_x = min_scroll_x;
		if(scroll_x > max_scroll_x)scroll_x = max_scroll_x;
		if(scroll_y < min_scroll_y)scroll_y = min_scroll_y;
		if(scroll_y > max_scroll_y)scroll_y = max_scroll_y;
		
	}
	
	public boolean onTouchEvent(MotionEvent e)
	{
		
		int x = (int) e.getX();
		int y = (int) e.getY();
		// The touch point is turned into image coordinates by removing the scroll offset.
		int touch_area = touchesArea(x - scroll_x, y - scroll_y);
		
		switch (e.getAction()) {
		
		case MotionEvent.ACTION_DOWN:
			
			if (!clicked) {
				time_pressed = System.currentTimeMillis();
				clicked = true;
				
				pressed_area = touch_area;
				invalidate();
				
				pressed_x = x;
				pressed_y = y;

			}

			break;

		case MotionEvent.ACTION_UP:
			// Movement is measured from the ACTION_DOWN point; a move of exactly 30 pixels still
			// counts as a click.
			int var_x = x - pressed_x;
			int var_y = y - pressed_y;

			// a drag beyond 30 pixels is not a click
			if (var_x < -30 || var_x > 30 || var_y < -30 || var_y > 30) {
				clicked = false;
				}

			if (clicked) {
				// A click still counted at release selects when it began and ended on the same
				// area; a release on empty map or a different area unselects.
				if (touch_area == pressed_area && touch_area != -1){
					map.select(touch_area);
				}
				else
				{
					map.unselect();
				}
			}

			pressed_area = -1;
			clicked = false;
			
			invalidate();
			
			break;

		case MotionEvent.ACTION_MOVE:

			map.moveDialog();
			
			// Scrolls by the change since the previous event; prev_x and prev_y are updated after
			// every event, so the first move is measured from the down point.
			scroll_x = scroll_x + (x - prev_x);
			scroll_y = scroll_y + (y - prev_y);

			if(scroll_x < min_scroll_x)scroll_x = min_scroll_x;
			if(scroll_x > max_scroll_x)scroll_x = max_scroll_x;
			if(scroll_y < min_scroll_y)scroll_y = min_scroll_y;
			if(scroll_y > max_scroll_y)scroll_y = max_scroll_y;
			
			// Dragging off the pressed area cancels the click and its highlight.
			if(touch_area != pressed_area) {
				pressed_area = -1;
				clicked = false;
				
			}

			invalidate();
			
			break;
			
		case MotionEvent.ACTION_OUTSIDE:
			
			clicked = false;
			pressed_area = -1;
			invalidate();
			
			break;
		}

		this.prev_x = x;
		this.prev_y = y;

		return true;
	}
	
	public int touchesArea(int x_pos, int y_pos)
	{
		if(map.areas != null)
		{
			int area_width, area_height, node_index, node_x, node_y;
			
			// Areas are tested from the highest index down, so on overlap the higher index wins;
			// points on an edge are outside.
			for(int a = map.areas.length - 1; a >= 0; a--)
			{
				node_index = map.areas[a][MapScreen.AREA_NODE];
				node_x = map.nodes_scaled[node_index][0];
				node_y = map.nodes_scaled[node_index][1];
				
				area_width = map.areas_coord[a][0];
				area_height = map.areas_coord[a][1];
				
				int pos_x = node_x - (area_width >> 1);
				int pos_y = node_y - (area_height >> 1);
				int x2 = pos_x + area_width;
				int y2 = pos_y + area_height;
				
				if(x_pos > pos_x && x_pos < x2 && y_pos > pos_y && y_pos < y2)
				{
					return a;
				}
			}
		}
		
		return -1;
	}
	
	public int getScroll_X(){return scroll_x;}
	public int getScroll_Y(){return scroll_y;}
	
	public void refresh()
	{
		try {
			System.out.println("refresh");
			// With no image loaded yet, the scroll limits and offsets are left unchanged.
			if(resImage.image != null)
			{
				content_width = resImage.image.getWidth();
				content_height = resImage.image.getHeight();

				// LOCATE MAP ON CENTER

				int page_width = map.body_width;
				int page_height = map.body_height;

				if (SectionManager.instance.include_ads
						&& SectionManager.instance.section.ads) {
					// The ad height is taken from the usable page height when ads are shown in the
					// current section.
					page_height -= AdManager.getInstance().h_ad;
				}

				// With an 800-pixel image on a 480-pixel page, scroll_x can range from -320 to 0
				// and starts at -160, centring the map; a smaller image is fixed at 0.
				if (content_width > page_width) {
					max_scroll_x = 0;
					min_scroll_x = -(content_width - page_width);
					scroll_x = (min_scroll_x + max_scroll_x) >> 1;
				} else {
					max_scroll_x = min_scroll_x = 0;
					scroll_x = min_scroll_x;
				}

				if (content_height > page_height) {
					max_scroll_y = 0;
					min_scroll_y = -(content_height - page_height);
					scroll_y = (min_scroll_y + max_scroll_y) >> 1;
				} else {
					max_scroll_y = min_scroll_y = 0;
					scroll_y = min_scroll_y;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		

	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		
		// Copies the body view's current height into MapScreen; refresh uses it as the page
		// height.
		map.body_height = (short) map.body_view.getHeight();
	}
	
	
	

}
