package com.alvetra.android.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

// Coloured (rounded) box with a border and a centred text.
// It is not clickable, so a touch goes on to its parents.
public class BoxView extends View {

	int color_background;
	int color_border;
	int color_text;
	int round;
	String text;

	Paint paint;
	RectF rect;

	public BoxView(Context context) {
		super(context);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);
		paint.setTextAlign(Paint.Align.CENTER);
		rect = new RectF();
	}

	public void setColorBackground(int color) {
		color_background = color;
		invalidate();
	}

	public void setColorBorder(int color) {
		color_border = color;
		invalidate();
	}

	public void setColorText(int color) {
		color_text = color;
		invalidate();
	}

	// corner radius in px
	public void setRound(int round) {
		this.round = round;
		invalidate();
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	@Override
	public void onDraw(Canvas c) {
		rect.set(0, 0, getWidth()-1, getHeight()-1);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color_background);
		c.drawRoundRect(rect, round, round, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color_border);
		c.drawRoundRect(rect, round, round, paint);
		if (text != null) {
			// text height is half the box height
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(color_text);
			paint.setTextSize(getHeight() / 2);
			c.drawText(text, getWidth() / 2, (getHeight() - paint.ascent() - paint.descent()) / 2, paint);
		}
	}

}
