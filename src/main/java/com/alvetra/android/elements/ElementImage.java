/*
 * Shows one image resource as a focusable, clickable element of type 1 whose width is a percentage
 * of its container. decode or the resource constructor set the resource and per_w, and load builds
 * a fresh view and asks the resource for a bitmap scaled to the computed width. The handler passed
 * to the resource calls refresh, so the view's size follows the bitmap once it exists. Touch and
 * focus dim the view or draw a dashed frame, and pass the gesture to the container when the
 * element has no action.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.resource.Resource;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class ElementImage extends Element {
	
	public ResourceImage resource;
	public byte field_index;
	public String field_id;

	@Override
	public ElementImage copy() {
		ElementImage newimage = new ElementImage(activity);
		newimage.copyFrom(this);
		newimage.resource = resource;
		newimage.field_index = field_index;
		newimage.field_id = field_id;
		return newimage;
	}
	
	public ElementImage(Activity activity) {
		super(activity);
		type = 1;
		view = new FocusableImageView(activity);
	}
	
	@Override
	public void decode(DataInputStream dis) throws Exception {
		super.decode(dis);
		// A negative percentage is clamped to 0, which makes getPerW fall back to the resource's
		// scale.
		if (per_w < 0) {
			per_w = 0;
		}
		
		short res_id = dis.readShort();
		// Ids outside 0..8191, negative ones included, leave the element without a resource, so
		// load hides its view.
		resource = (res_id >= 0 && res_id < 8192)?(ResourceImage) SectionManager.instance.resources[res_id]:null;
		field_id = Util.getString(dis);
		field_index = -1;
	}
	
	public ElementImage(Resource resource, String field, int w, int h_align, int vertical, Activity activity) {
		super(activity);
		per_w = (short) w;
		if (per_w < 0) {
			per_w = 0;
		}
		field_id = field;
		field_index = -1;
		this.resource = (ResourceImage) resource;
		halign_parent = (byte) h_align;
		valign_parent = (byte) vertical;
		type = 1;
	}

	public void load(Resource res, int container_width) {
		resource = (ResourceImage) res;
		load(container_width);
	}

	public void load(int container_width) {
		// A new view replaces the previous one on every load, which is why setClickListener runs
		// afterwards, on this view.
		view = new FocusableImageView(activity);
		view.setVisibility(View.VISIBLE);
		view.setEnabled(true);
		if (resource != null && (!invisible)) {
			// Example: getPerW 50 in a 480-pixel container gives width 240, also the size
			// requested from resource.load.
			width = (getPerW() * container_width)/100;
			view.setMinimumWidth(width);
			// Any message from the resource triggers refresh once a bitmap exists; exceptions are
			// printed, not rethrown.
			Handler handler = new Handler() {
				
				@Override
				public void handleMessage(Message msg) {
					try {
						super.handleMessage(msg);
						if ((ImageView) view != null && resource != null && resource.image != null) {
							refresh();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			};
			resource.load(width, false, handler);
			setClickListener();
		} else {
			width = 0;
			height = 0;
			view.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void refresh() {
		if (resource != null) {
			// Without a bitmap the width from load is kept and the height is that width capped at
			// 64: width 240 gives 64, width 30 gives 30.
			width = (resource.image == null)?width:resource.image.getWidth();
			height = (resource.image == null)?((width < 64)?width:64):resource.image.getHeight();
			if (resource.image != null) {
				((ImageView) view).setImageBitmap(resource.image);
			}
			// Layout params exist only once the view has a parent; before that only the width and
			// height fields change.
			if ((view != null) && (view.getLayoutParams() != null)) {
				view.getLayoutParams().height = height;
				view.invalidate();
			}
		}
	}
	
	@Override
	public void unload(boolean keepContent) {
		if (resource != null) {
			resource.unload();
		}
	}
	
	@Override
	public boolean setFocus(boolean value) {
		if (!isFocusable) {
			resetFocus();
		} else {
			
			// The action runs only when the base class reports a focus change; the method returns
			// false in every branch.
			if (super.setFocus(value)) {
				if (action >= 0) SectionManager.instance.doCommand(action, parameter);
			}
			((FocusableImageView) view).setFocus(value);
			view.invalidate();
		}
		return false;
	}
	
	@Override
	public void touch(boolean actionDone) {
		// Only elements with a positive action dim themselves; the others forward the touch as
		// touch(false).
		if (action > 0) {
			((FocusableImageView) view).setAlpha(100);
			if (container != null) container.touch(true);
		} else {
			if (container != null) container.touch(false);
		}
	}
	
	@Override
	public void untouch() {
		if (action > 0) {
			((FocusableImageView) view).setAlpha(255);
		} else {
			if (container != null) container.untouch();
		}
	}
	
	@Override
	public void doAction(int action, String parameter) {
		// The container's item is selected unless the great-grandparent is of type 15; a missing
		// ancestor counts as not type 15.
		if (container != null && (container.container == null || container.container.container == null || container.container.container.type != 15)) {
			container.selectItem();
		}
		super.doAction(action, parameter);
		commandDone = false;
	}
	
	@Override
	public int getPerW() {
		// A positive per_w wins; otherwise the resource's scale is used, and without a resource
		// the non-positive per_w itself.
		return (per_w <= 0)?((resource != null)?(int) resource.scale:(int) per_w):(int) per_w;
	}
	
	public class FocusableImageView extends ImageView {
		
		Paint p;
		boolean showFocus;
		
		RectF oval;
		short angle;

		public FocusableImageView(Context context) {
			super(context);
			p = new Paint();
			p.setStrokeWidth(1.0f);
			p.setStyle(Paint.Style.STROKE);
			
			oval = new RectF(0,0,50,50);
			
			float[] path = new float[] {8,4};
			DashPathEffect pathfx = new DashPathEffect(path, 3);
			p.setPathEffect(pathfx);
		}
		
		public void setFocus(boolean value) {
			showFocus = value;
		}
		
		public void setColor(int color) {
			p.setColor(color);
		}
		
		@Override
		public void onDraw(Canvas c) {
			try {
				super.onDraw(c);
			} catch (Exception e) {
				Log.w("ElementImage onDraw", "Recycled bitmap");
			}
			int w = getWidth();
			int h = getHeight();
			// Rotating spinner while the remote image is loading
			if (resource != null && resource.loading_remote) {
				p.setAntiAlias(true);
				p.setStyle(Paint.Style.FILL);
				int cx = (w)/2;
				int cy = (h)/2;
				oval.set(cx-20, cy-20, cx+20, cy+20);
				p.setColor(0xCCBABABA);
				c.drawCircle(cx, cy, 23, p);
				p.setColor(0xCC0A0A0A);
				c.drawArc(oval, angle, 45, true, p);
				angle+=8;
				angle = (short) (angle >= 360?0:angle);
			}
			if (showFocus) {
				p.setStrokeWidth(1.0f);
				p.setStyle(Paint.Style.STROKE);
				c.drawRect(0, 0, getWidth()-1, getHeight()-1, p);
			}
			// Invalidating on every draw schedules the next frame, which keeps the spinner
			// turning.
			invalidate();
		}
	}

}
