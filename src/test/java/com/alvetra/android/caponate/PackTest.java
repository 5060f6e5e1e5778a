package com.alvetra.android.caponate;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import com.alvetra.android.elements.ElementButton;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

// the decoding every section rests on: app.dat strings, text packs by name and number, colour blend, month order
public class PackTest extends AppTestBase {

	// shadings red, blue, white; a font; texts a, c, e; calendar styles; options-menu labels
	static AppDat app(int nSections, String... labels) {
		// Shadings 0 red, 1 blue, 2 white; resource 0 the font, then texts a, c and e; "b" and "d"
		// in the pack are never referenced.
		return new AppDat().app("T", "72997", 0, 1).shadings(3).solid(0xFFFF0000).solid(0xFF0000FF).solid(0xFFFFFFFF)
				.resources(4).resFont("f", "medium").resText("a").resText("c").resText("e").defaults(2, 2, 2, 1, 1, 0, 0)
				.styles().styles(new int[17]).styles().styles().labels(2, 1, labels).noAds().noWeb()
				.popups(0).appBars(0).gcm(null, null).sections(0, -1, nSections);
	}


	static void views(View v, Class<?> kind, List<View> l) {
		if (kind.isInstance(v)) l.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) views(((ViewGroup)v).getChildAt(i), kind, l);
	}

	@Test
	public void stringsAndPacks() throws Exception {
		String longLabel = "ñ".repeat(20000); // 40000 bytes: the u16 length is unsigned
		write(app(1, "[2", longLabel, "Café", "[0").section(3, true, 4).cmd(0, 3, null).cmd(1, 3, null).cmd(2, 3, null)
				.cmd(3, 3, null).timer(-1, 0, null).look(2, 2, 0, 0, 0, 1, 1).header(-1, null).bars().images()
				.body(-1, -1, null, 3).text("e", null, -1, -1, null).text("a", null, -1, -1, null).text("c", null, -1, -1, null));
		pack("t0", AppDat.files("a", "Alpha", "b", "Bravo", "c", "Charlie", "d", "Delta", "e", "Echo"));
		pack("ti0", AppDat.items("Uno", "Dos", "Tres"));
		start();
		// Texts follow the body's order e, a, c, not the order of the resources.
		assertEquals(List.of("Echo", "Alpha", "Charlie"), texts());
		assertEquals(List.of("Uno", "Café", longLabel, "Tres"), menuLabels());
	}

	@Test
	public void listMenuBlendAndCalendarMonths() throws Exception {
		write(app(2).menu(1, true, 0).timer(-1, 0, null).look(2, 2, 2, 1, 0, 1, 2, 0, 0).header(-1, null).bars().images()
				.options(2).option("Calendar", 1, "1").option("Other", 9, "2 0")
				.section(6, true, 0).timer(-1, 0, null).look(2, new int[17]).header(-1, null).bars().images()
				.events(5).event(5, 4, 2025, 1, "0").event(15, 3, 2025, 1, "0").event(1, 1, 2026, 1, "0")
				.event(20, 3, 2025, 1, "0").event(9, 12, 2024, 1, "0"));
		start();
		// button colours run from the bottom colour (blue) to the top one (red), channel by channel
		Field shading = ElementButton.ButtonView.class.getDeclaredField("shading");
		shading.setAccessible(true);
		int[] colors = new int[2];
		for (int i = 0; i < 2; i++)
			colors[i] = ((Shading[])shading.get(find(i == 0 ? "Calendar" : "Other").getParent()))[0].color1;
		// First button pure blue; the second lies halfway toward red: red 0x7F, blue 0x80.
		assertArrayEquals(new int[] { 0xFF0000FF, 0xFF7F0080 }, colors);
		tap("Other"); // language 2 has no packs: /t2 and /ti2 are missing, the menu stays
		tap("Calendar");
		List<View> months = new ArrayList<View>();
		views(root(), CalendarView.class, months);
		List<String> l = new ArrayList<String>();
		for (View m : months) l.add((((CalendarView)m).date.getMonth() + 1) + "/" + ((CalendarView)m).date.getYear());
		// Months come sorted by date whatever the event order, one per month, so the two March
		// events share one.
		assertEquals(List.of("12/2024", "3/2025", "4/2025", "1/2026"), l);
	}
}
