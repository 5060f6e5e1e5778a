/*
 * Builds a command bar from three stacked layers: a background coloured from a Shading, the
 * "cmd_ico" icon scaled to fit, and a translucent white overlay added last so it draws on top.
 */
package com.alvetra.android.caponate;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvetra.android.util.Util;

public class CommandBarView extends RelativeLayout {

	View background;
	ImageView ico;
	View transparency;
	Paint paint;

	public CommandBarView(Context context) {
		super(context);

		background = new View(context);
		addView(background,
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT));

		ico = new ImageView(context);
		ico.setImageBitmap(Util.loadImage("cmd_ico"));
		ico.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		addView(ico, new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		transparency = new View(context);
		// Alpha 0x40 makes the overlay white at about a quarter opacity.
		transparency.setBackgroundColor(0x40FFFFFF);
		addView(transparency,
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT));
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x40FFFFFF);
	}

	public void setBackgroundColor(final Shading shading) {
		// Only the shading's color1 is used.
		background.setBackgroundColor(shading.color1);
	}

	protected void onLayout(boolean changed, int left, int top,
														int right, int bottom) {
		// RelativeLayout places the children first, and then the overlay's bounds are overridden.
		// A bar 60 px high gets an overlay from 0 to 30.
		super.onLayout(changed, left, top, right, bottom);

		// la capa translúcida cubre la mitad superior de la barra
		transparency.layout(0, 0, right - left, (bottom - top) >> 1);
	}
}
