/*
 * Builds a tappable button element: ElementButton owns a ButtonView, a RelativeLayout that paints
 * its own background and borders and holds one TextView label. The element's setters forward style
 * values into the view. load(width) must run after setText, because it installs the touch
 * listener, sizes the view and adds the label with the stored text. Pressing gives the button
 * focus, and focus sets the view's active index, so background, border and text colour come from
 * the second slot. Releasing clears focus and either sends message 0 to the handler or runs the
 * element's action through SectionManager.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.Shading;

public class ElementButton extends Element {
	String text;
	/**
	 * Index 0 is the label colour without focus and index 1 the colour with focus; setFocus picks
	 * the entry.
	 */
	int[] color_text = new int[2];
	boolean hasFocus;

	public class ButtonView extends RelativeLayout {

		/**
		 * Index 0 is drawn when inactive and index 1 when active. Both must be non-null before the
		 * first onDraw, which uses shading[active] without a check.
		 */
		Shading[] shading = new Shading[2];
		/**
		 * Slots 0 and 1 hold the inactive and active colours for a full border or rounded outline.
		 * Slots 2 to 5 hold the per-side colours addressed by the COLOR_BORDER_* constants.
		 */
		int[] color_border = new int[6];
		/**
		 * Always 0 or 1, because it is used directly as the index into shading and color_border.
		 */
		byte active=0;
		RectF rect;
		Paint paint;
		byte type; // 0-box
		boolean light;
		byte border_width;//width border 0-> no border , > 0 -> border only
		/**
		 * BORDER_FULL (0) means a stroked outline round the whole view. Any other value is a
		 * bitmask of the side flags, e.g. 5 = top and bottom.
		 */
		byte border_type;//surrounding box
		/**
		 * Radius as a share of height: r = round*height/200, so 100 gives a radius of half the
		 * height. Being a byte, values above 127 wrap negative and take the square branch.
		 */
		byte round;
		public TextView vText;

		public static final byte TYPE_BOX = 0;//box,rounded rect

		public static final byte BORDER_FULL = 0;
		public static final byte BORDER_TOP = 1;
		public static final byte BORDER_LEFT = 2;
		public static final byte BORDER_BOTTOM = 4;
		public static final byte BORDER_RIGHT = 8;

		public static final byte COLOR_BORDER_TOP = 2;
		public static final byte COLOR_BORDER_LEFT = 3;
		public static final byte COLOR_BORDER_RIGHT = 4;
		public static final byte COLOR_BORDER_BOTTOM = 5;


		public ButtonView(Context context) {
			super(context);
			// A ViewGroup skips onDraw by default; clearing this flag lets the custom background
			// and border painting run.
			setWillNotDraw(false);
			rect = new RectF();
			paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setStrokeWidth(1);
			paint.setAntiAlias(true);
			vText = new TextView(context);
		}

		/**
		 * Reads the enclosing element's width, so that must be assigned first. The label gets a 3%
		 * left margin and 94% width, e.g. width 400 gives a 12 px margin and a 376 px label. text
		 * must be non-null.
		 */
		public void load(String text) {
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			lp1.setMargins(width*3/100,0,0,0);
			lp1.addRule(RelativeLayout.CENTER_VERTICAL);
			vText.setMinimumWidth(width*94/100);
			vText.setWidth(width*94/100);
			vText.setText(text.toCharArray(), 0, text.length());
			super.addView(vText, lp1);
		}
		
		public void unload(boolean keepContent){
			paint=null;
			rect=null;
			shading[0]=null;
			shading[1]=null;
			color_border=null;
			shading=null;
		}

		/**
		 * Keeps the label at 96% of the new minimum width. ElementButton.load calls this just
		 * before ButtonView.load, which then sets the label to 94%.
		 */
		public void setMinimumWidth(int width) {
			super.setMinimumWidth(width);
			vText.setWidth(width*96/100);
		}

		/**
		 * Filling the other state when it is empty means a button styled for one state still draws
		 * in both without a null slot.
		 */
		public void setBackgroundShading(Shading shading,boolean isActive) {
			this.shading[isActive?1:0] = shading;
			if(this.shading[isActive?0:1] == null) this.shading[isActive?0:1] = shading; // until the other state is set
		}

		public void setBorderColor(int color,boolean isActive) {
			color_border[isActive?1:0] = color;
		}

		public void setBorderColor(int color,int border) {
			color_border[border] = color;
		}

		/**
		 * Only the array is null-checked, so with value true both entries must already be set.
		 */
		public void setLight(boolean value) {
			light = value;
			if(shading!=null && value){
				shading[0].type = Shading.FILL_BUTTON_HIGHLIGHT;
				shading[1].type = Shading.FILL_BUTTON_HIGHLIGHT;
			}
		}
		public void setBorderWidth(int bw){
			border_width=(byte)bw;
		}
		public void setBorderType(int type){
			border_type=(byte)type;
		}
		public void setRound(int round){
			this.round = (byte)round;
		}

		@Override
		public void onDraw(Canvas c) {
			paint.setStyle(Paint.Style.FILL);
			int w = getWidth();
			int h = getHeight();
			rect.set(0, 0, w, h);
			rect.bottom -= rect.top;
			rect.top = 0;

			if(round>0){
				// e.g. round 50 on an 80 px high button gives r = 50*80/200 = 20.
				int r =  (int)(round*rect.height()/200);
				// With rounded corners, border_width only decides whether the active outline
				// colour is handed to Shading; its size and border_type are not used here.
				if(border_width==0)
					shading[active].drawRoundRect(c, rect, r, r);
				else
					shading[active].drawRoundRect(c, rect, r, r,color_border[active]);
				
			}else{
				// The fill is painted first so that any border strips drawn below sit on top of
				// it.
				shading[active].drawRect(c, (int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
				paint.setColor(color_border[active]);
				if(border_width > 0) {
					if(border_type==BORDER_FULL) {
						paint.setColor(color_border[active]);
						paint.setStyle(Paint.Style.STROKE);
						// Right and bottom are one pixel in from the edge so the one-pixel outline
						// stays inside the view.
						c.drawRect(0, 0, getWidth()-1, getHeight()-1, paint);
					} else {
						// Style is still FILL here, so each flagged side is a solid strip
						// border_width pixels thick in its own per-side colour.
						if((border_type & BORDER_TOP) > 0){
							paint.setColor(color_border[COLOR_BORDER_TOP]);
							c.drawRect(0,  0, w,  border_width, paint);
						}
						if((border_type & BORDER_LEFT) > 0){
							paint.setColor(color_border[COLOR_BORDER_LEFT]);
							c.drawRect(0,  0, border_width, h, paint);
						}
						if((border_type & BORDER_RIGHT) > 0){
							paint.setColor(color_border[COLOR_BORDER_RIGHT]);
							c.drawRect(w-border_width,  0, w, h, paint);
						}
						if((border_type & BORDER_BOTTOM) > 0){
							paint.setColor(color_border[COLOR_BORDER_BOTTOM]);
							c.drawRect(0,  h-border_width, w, h, paint);
						}
					}
				}
			}

			// The label child is drawn after this by the layout's child drawing, so it appears
			// over the background.
			super.onDraw(c);
		}

		public void setActive(boolean isActive){
			active = (byte)(isActive?1:0);
		}
	}


	
	public ElementButton(Activity activity) {
		super(activity);
		view = new ButtonView(activity);
		isFocusable=true;
		type=8;
	}

	/**
	 * The returned button carries none of this button's text, colours or style.
	 */
	public ElementButton copy() {
		ElementButton newbutton = new ElementButton(activity);
		return newbutton;
	}

	/**
	 * Only stored; it reaches the label when load calls ButtonView.load.
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	public void setTextColor(int color) {
		// Sets both the focused and unfocused colour, so focus changes no longer alter the label
		// colour.
		color_text[0] = color_text[1] = color;
		((ButtonView)view).vText.setTextColor(color);
	}
	public void setTextSize(int size) {
		((ButtonView)view).vText.setTextSize(size);
	}

	public void setBackgroundColor(int color,boolean isActive) {
		Shading shading = new Shading();
		shading.set(Shading.FILL_SOLID, color, 0);
		((ButtonView)view).setBackgroundShading(shading,isActive);
	}
	
	public void setBackgroundColor(int color1,int color2,boolean isActive) {
		Shading shading = new Shading();
		shading.set(Shading.FILL_BUTTON_HIGHLIGHT, color1, color2);
		((ButtonView)view).setBackgroundShading(shading,isActive);
	}

	public void setBackgroundShading(Shading shading,boolean isActive) {
		((ButtonView)view).setBackgroundShading(shading,isActive);
	}

	public void setBorderColor(int color,boolean isActive) {
		((ButtonView)view).setBorderColor(color,isActive);
	}
	
	public void setBorderColor(int color,int border) {
		((ButtonView)view).setBorderColor(color,border);
	}

	public void load(int width) {
		ButtonView bv = ((ButtonView)view);
		bv.setClickable(true);
		bv.setOnTouchListener(new View.OnTouchListener() {
            // time is when the current press began; dragged becomes true on any move since then.
            long time;
            boolean dragged = false;
            @Override
            public boolean onTouch(View v,MotionEvent ev) {
	            switch(ev.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	resetFocus();
	            	setFocus(true);
	            	dragged = false;
	                time = System.currentTimeMillis();
	                break;
	            case MotionEvent.ACTION_MOVE:
	            	dragged = true;
	                break;
	            case MotionEvent.ACTION_CANCEL:
	            	setFocus(false);
	            	break;
	            // Falls through, so an outside event also clears focus and can fire the action.
	            case MotionEvent.ACTION_OUTSIDE:	            	
	            case MotionEvent.ACTION_UP:
	            	setFocus(false);
	            	// A press is ignored only when it both moved and lasted at least 2000 ms, e.g.
	            	// dragging and releasing after 2500 ms does nothing, while a quick drag still
	            	// fires.
	            	if(dragged && (System.currentTimeMillis() - time) >= 2000) break;
	            	// A handler, when set, replaces the action/parameter command.
	            	if(ElementButton.this.handler!=null) {
	            		ElementButton.this.handler.sendEmptyMessage(0);
	            	}else{	                               
	                	SectionManager.instance.doCommand(ElementButton.this.action, ElementButton.this.parameter);
	                }           	
	                break;
	            }
	            ElementButton.this.view.invalidate();
				// The event is not consumed, so the clickable view's own touch handling still
				// runs.
				return false;
            }
        });
		// Must precede bv.load, which reads width to size the label.
		this.width = width;
		bv.setMinimumWidth(width);
		bv.load(text);
		bv.setFocusable(true);
		bv.setFocusableInTouchMode(true);
	}

	public void refresh() {
		super.refresh();
		ButtonView b = (ButtonView)view;
		// Centres the label vertically, e.g. a 100 px button with a 40 px label gives y = 30.
		int y = (b.getHeight()-b.vText.getHeight())/2;
		b.vText.layout(b.vText.getLeft(),y,b.vText.getRight(), y+b.vText.getHeight());
	}
	
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		refresh();
	}
	
	@Override
	public boolean setFocus(boolean focus) {
		super.setFocus(focus);
		// Kept so setTextColor(color, isActive) can tell which state is on screen.
		hasFocus = focus;
		if(view!=null) {
			((ButtonView)view).setActive(focus);
			((ButtonView)view).vText.setTextColor(color_text[focus?1:0]);
			view.invalidate();			
		}
		return false;
	}
	
	public void setTextColor(int color,boolean isActive) {
		color_text[isActive?1:0] = color;
		// Applies at once only when the changed state is the one currently showing; otherwise it
		// waits for the next setFocus.
		if(isActive==hasFocus)
			((ButtonView)view).vText.setTextColor(color);
	}
	
	public void setBorderWidth(int bw){
		((ButtonView)view).setBorderWidth(bw);
	}
	
	public void setBorderType(int type){
		((ButtonView)view).setBorderType(type);
	}
	
	public void setGravity(int gravity){
		((ButtonView)view).vText.setGravity(gravity);
	}
	
	public void setRound(int round){
		((ButtonView)view).setRound(round);
	}
	
	public void setLight(boolean value){
		((ButtonView)view).setLight(value);
	}
	
	/**
	 * After this, view is null, so any setter that casts view fails; setFocus alone checks for
	 * null.
	 */
	public void unload(boolean keepContent){
		handler=null;
		if(view!=null)((ButtonView)view).unload(keepContent);
		if(view!=null){
			((RelativeLayout)view).removeAllViews();
			view.destroyDrawingCache();
			view=null;
		}
		color_text=null;
	}

}
