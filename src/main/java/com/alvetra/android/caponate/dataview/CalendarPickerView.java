/*
 * Draws a grid of 7 columns and 8 equal rows: the month name with previous and next arrows, the
 * week days Monday first, then up to six weeks of days. setDate picks the selected day and moves
 * month to the first of its month at midnight. start sizes the text from the view height, so it
 * needs a laid-out view. onDraw and onTouchEvent share the same cell sizes and first() offset, so
 * a tap maps back to the day drawn under it. A tap on a day replaces selected and sends its Date
 * to the handler.
 */
package com.alvetra.android.caponate.dataview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;

import com.alvetra.android.caponate.Shading;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * Calendar strip of the calendar data view: a month row (arrows change the
 * month), the week days and the days of the month. A tap on a day sends its
 * Date (local midnight) to the handler.
 */
public class CalendarPickerView extends View {

	public DataViewCalendar parent;

	public Shading shading_months, shading_selected_month, shading_days, shading_day_with_events, shading_selected_day;
	public int color_font_month, color_font_month_selected, color_font_day, color_font_day_with_events, color_font_day_selected;

	public Hashtable<String, Integer> dates;	// days with items, keyed "yyyy-MM-dd"

	Handler handler;
	Calendar month = Calendar.getInstance();	// first day of the month shown, midnight
	Calendar selected = Calendar.getInstance();
	Paint paint = new Paint();
	SimpleDateFormat keyFormat = new SimpleDateFormat("yyyy-MM-dd");

	public CalendarPickerView(Context context) {
		super(context);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setHandler(Handler h) {
		handler = h;
	}

	public void setDate(Date date) {
		selected.setTime(date);
		month.setTime(date);
		month.set(Calendar.DAY_OF_MONTH, 1);
		month.set(Calendar.HOUR_OF_DAY, 0);
		month.set(Calendar.MINUTE, 0);
		month.set(Calendar.SECOND, 0);
		month.set(Calendar.MILLISECOND, 0);
		invalidate();
	}

	// rows: month, week days and six weeks
	public void start() {
		// Integer division: a 400 px view gives rows of 50 px and text of 35 px.
		paint.setTextSize(getHeight() / 8 * 0.7f);
		invalidate();
	}

	public void destroy() {
		handler = null;
		dates = null;
	}

	// column of the first day, Monday first
	int first() {
		// DAY_OF_WEEK runs 1 (Sunday) to 7, so Monday (2) maps to 0 and Sunday to 6; a month
		// starting on Wednesday (4) gives (4+5)%7 = 2.
		return (month.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	// key of the day in dates, as ResourceCollection.getDates writes it
	String key(int day) {
		Calendar c = (Calendar) month.clone();
		c.set(Calendar.DAY_OF_MONTH, day);
		return keyFormat.format(c.getTime());
	}

	void text(Canvas canvas, String s, float x, float y, float h, int color) {
		paint.setColor(0xff000000 | color);
		// ascent is negative, so this offset centres the glyphs on y + h/2 rather than putting the
		// baseline there.
		canvas.drawText(s, x, y + h / 2 - (paint.ascent() + paint.descent()) / 2, paint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		float cw = w / 7f, ch = getHeight() / 8f;

		shading_months.drawRect(canvas, 0, 0, w, (int) (2 * ch));
		shading_selected_month.drawRect(canvas, (int) cw, 0, (int) (w - cw), (int) ch);
		text(canvas, "<", cw / 2, 0, ch, color_font_month);
		text(canvas, DateFormat.format("MMMM yyyy", month).toString(), w / 2, 0, ch, color_font_month_selected);
		text(canvas, ">", w - cw / 2, 0, ch, color_font_month);

		for (int i = 0; i < 7; i++)
			text(canvas, DateUtils.getDayOfWeekString((i + 1) % 7 + 1, DateUtils.LENGTH_SHORTEST), i * cw + cw / 2, ch, ch, color_font_month);

		int n = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		boolean thisMonth = selected.get(Calendar.YEAR) == month.get(Calendar.YEAR) && selected.get(Calendar.MONTH) == month.get(Calendar.MONTH);
		for (int d = 1; d <= n; d++) {
			// With first() = 2, day 10 is cell 11: column 4 of grid row 3.
			int cell = first() + d - 1;
			float x = cell % 7 * cw, y = (cell / 7 + 2) * ch;

			Shading shading = shading_days;
			int color = color_font_day;
			// The selected day wins over the events colour; thisMonth keeps a day from another
			// month from being highlighted.
			if (thisMonth && selected.get(Calendar.DAY_OF_MONTH) == d) {
				shading = shading_selected_day;
				color = color_font_day_selected;
			} else if (dates != null && dates.containsKey(key(d))) {
				shading = shading_day_with_events;
				color = color_font_day_with_events;
			}
			// The 1 px inset leaves a visible gap between neighbouring cells.
			shading.drawRect(canvas, (int) x + 1, (int) y + 1, (int) (x + cw) - 1, (int) (y + ch) - 1);
			text(canvas, d + "", x + cw / 2, y, ch, color);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP)
			return true;

		int col = (int) (event.getX() * 7 / getWidth());
		int row = (int) (event.getY() * 8 / getHeight());

		// Row 1, the week days, does nothing; in row 0 only the end columns move the month.
		if (row == 0) {
			if (col == 0)
				month.add(Calendar.MONTH, -1);
			else if (col == 6)
				month.add(Calendar.MONTH, 1);
		} else if (row >= 2) {
			// Inverse of onDraw's cell formula; blank cells before day 1 or after the last day
			// fall outside the range and are ignored.
			int d = (row - 2) * 7 + col - first() + 1;
			if (d >= 1 && d <= month.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				// A clone, so later arrow taps that move month leave the selection alone.
				selected = (Calendar) month.clone();
				selected.set(Calendar.DAY_OF_MONTH, d);

				Message msg = new Message();
				msg.obj = selected.getTime();
				// A handler must be set by now; destroy clears it.
				handler.sendMessage(msg);
			}
		}
		invalidate();
		return true;
	}
}
