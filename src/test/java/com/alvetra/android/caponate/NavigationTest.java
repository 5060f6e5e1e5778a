package com.alvetra.android.caponate;

import static com.alvetra.android.caponate.AppDat.files;
import static com.alvetra.android.caponate.AppDat.items;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.alvetra.stubs.StandInServer;
import com.dravero.android.sc_WYU12.app_72997.App;
import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Start-up, options menu, Back, go to a section, section timer; and my location. */
public class NavigationTest extends AppTestBase {

	// two languages, black and white, a font and the text resources ("*c": collection c), command labels;
	// no ads, web, popups, bars, GCM
	static AppDat head(String[] labels, String... texts) {
		// Resource 0 is the font, so the texts start at index 1.
		AppDat a = new AppDat().app("T", "1", 0, 2).shadings(2).solid(0xFF000000).solid(0xFFFFFFFF)
				.resources(texts.length + 1).resFont("f", "medium");
		// A leading "*" makes a collection named by the rest; any other name is a text.
		for (String t : texts) if (t.startsWith("*")) a.resCollection(t.substring(1)); else a.resText(t);
		return a.defaults(1, 0, 0, 0, 0, 0, 0).styles().styles().styles(0, 0).styles().labels(1, 0, labels).noAds().noWeb();
	}

	static AppDat app(int start, int loading, int n, String[] labels, String... texts) {
		return head(labels, texts).popups(0).appBars(0).gcm(null, null).sections(start, loading, n);
	}

	// info screen: its commands (label, action, parameter...), then the timer and show(..)
	static AppDat sec(AppDat a, boolean anchor, Object... cmds) {
		// cmds must hold whole triples of label index, action and parameter; the command count is
		// the triple count.
		a.section(3, anchor, cmds.length / 3);
		for (int k = 0; k < cmds.length; k += 3) a.cmd((Integer)cmds[k], (Integer)cmds[k + 1], (String)cmds[k + 2]);
		return a;
	}

	// look and body: the text resource res ("{p}": the one that parameter p names)
	static AppDat show(AppDat a, String res) {
		return a.look(-1, 2, 0, -1, -1, -1, -1).header(-1, null).bars().images().body(-1, -1, null, 1).text(res, null, -1, -1, null);
	}

	static AppDat info(AppDat a, boolean anchor, String res, Object... cmds) {
		return show(sec(a, anchor, cmds).timer(-1, 0, null), res);
	}

	static String[] L(String... s) {
		return s;
	}

	void back() throws InterruptedException {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
	}

	@Test
	public void startShowsLoadingSectionThenStartSection() throws Exception {
		// Start section 1, loading section 0: "wait" shows first, then "home".
		AppDat a = app(1, 0, 2, L(), "wait", "home");
		write(info(info(a, false, "wait"), true, "home"));
		pack("t0", files("wait", "Loading", "home", "Home"));
		StandInServer.start();
		// Only created, not started: the content already holds the progress bar before any section
		// loads.
		controller = Robolectric.buildActivity(App.class).create();
		activity = controller.get();
		ViewGroup load = (ViewGroup)((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(load.getChildAt(0) instanceof ProgressBar);
		controller.start().resume().visible();
		assertTrue(waitUntil(() -> texts().equals(asList("Loading")), 5000));
		assertTrue(waitUntil(() -> texts().equals(asList("Home")), 5000));
	}

	@Test
	public void menuShowsSectionCommandsAndRunsTheChosenOne() throws Exception {
		AppDat a = app(0, -1, 2, L("Next", "[1", "Call"), "home", "next");
		write(info(info(a, true, "home", 0, 1, "1", 1, 1, "1", 2, 4, "{tel}"), true, "next"));
		pack("t0", files("home", "Home", "next", "Next page"));
		// Item 1 is "Onward", the one that label "[1" names; "Skip" never shows.
		pack("ti0", items("Skip", "Onward"));
		start();
		// labels from app.dat and from the text items; a call to {tel} waits for a tel parameter
		assertEquals(asList("Onward", "Next"), menuLabels());
		// "Onward" labels the second command, which goes to section 1.
		choose("Onward");
		assertEquals(asList("Next page"), texts());
	}

	@Test
	public void backGoesToTheLastAnchoredSectionThenEnds() throws Exception {
		AppDat a = app(0, -1, 4, L("Go"), "home", "one", "two", "more", "*C");
		// Home and One are anchors and Two is not; each "Go" goes to the next section.
		info(info(info(a, true, "home", 0, 1, "1"), true, "one", 0, 1, "2"), false, "two", 0, 1, "3");
		// a data view: the list's item opens the detail view
		a.section(11, true, 0).timer(-1, 0, null).look(-1).header(-1, null).bars().images().dataView(5, null, 0, 0)
				.views(2).view(0, "list").noSearch().header(-1, null).bars().body(-1, 13, "detail", 1)
				.text(null, "name", -1, -1, null).view(1, "detail").noSearch().header(-1, null).bars()
				.body(-1, -1, null, 1).text("more", null, -1, -1, null);
		write(a);
		pack("t0", files("home", "Home", "one", "One", "two", "Two", "more", "More"));
		db("C", "CREATE TABLE items(capoID INTEGER PRIMARY KEY, name TEXT)", "INSERT INTO items(name) VALUES('Item')").close();
		start();
		// Three times Go: One, Two, then the data view's list.
		choose("Go");
		choose("Go");
		choose("Go");
		// The list item opens the detail view, which shows the "more" text.
		tap("Item");
		assertEquals(asList("More"), texts());
		back();	// the section's own back: its list again
		assertEquals(asList("Item"), texts());
		back();	// "Two" is no anchor
		assertEquals(asList("One"), texts());
		back();
		assertEquals(asList("Home"), texts());
		back();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void goingToASectionOnTheHistoryCutsItThere() throws Exception {
		AppDat a = app(0, -1, 2, L("Go"), "home", "one");
		write(info(info(a, true, "home", 0, 1, "1"), true, "one", 0, 1, "0"));
		pack("t0", files("home", "Home", "one", "One"));
		start();
		// The second Go returns to section 0, already on the history, so the history is cut back
		// to it rather than grown.
		choose("Go");
		choose("Go");
		assertEquals(asList("Home"), texts());
		back();	// nothing before "Home" now
		assertTrue(activity.isFinishing());
	}

	@Test
	public void goToSectionByTitleAndIndexWithParameters() throws Exception {
		AppDat a = app(0, -1, 3, L("Go", "Copy", "Bad"), "home", "bye");
		// Sections 0 "home", 1 "{greet}", 2 "{other}"; command 0 goes by the title "show" with
		// greet=bye, and "nowhere" is no title.
		info(info(a, true, "home", 0, 1, "show greet=bye", 2, 1, "nowhere"), true, "{greet}", 1, 1, "2 other={greet} flag");
		write(info(a, true, "{other}"));
		// One title per line by section index: 0 home, 1 show, 2 copy.
		write("section.title", "home\nshow\ncopy\n");
		pack("t0", files("home", "Home", "bye", "Bye"));
		start();
		choose("Bad");	// no such title: stays
		assertEquals(asList("Home"), texts());
		choose("Go");
		assertEquals(asList("Bye"), texts());
		assertEquals(asList("Copy"), menuLabels());
		// {greet} copies the current section's value; a parameter without "=" is kept empty
		choose("Copy");
		assertEquals(asList("Bye"), texts());
		assertEquals("", section().getParam("flag"));
	}

	@Test
	public void timerRunsItsCommandOnlyWhileItsSectionShows() throws Exception {
		AppDat a = app(0, -1, 4, L("Go"), "home", "one", "two", "three");
		// Section 0's timer goes to section 1; section 1's timer goes to section 2, and its Go
		// goes to section 3.
		show(sec(a, true).timer(200, 1, "1"), "home");
		show(sec(a, true, 0, 1, "3").timer(1000, 1, "2"), "one");
		write(info(info(a, true, "two"), true, "three"));
		pack("t0", files("home", "Home", "one", "One", "two", "Two", "three", "Three"));
		start();
		assertTrue(waitUntil(() -> texts().equals(asList("One")), 3000));
		choose("Go");	// left before its timer: the timer does nothing
		// 1300 outlasts section 1's 1000 timer; if that timer still ran after leaving, the text
		// would turn to "Two".
		assertFalse(waitUntil(() -> !texts().equals(asList("Three")), 1300));
	}

	// a data view over collection C (two places) on an online map, a top and a bottom bar; commands my location
	// and popup "p", whose text selects item 2
	static void mapApp(AppTestBase t) throws Exception {
		AppDat a = head(L("Where", "Pop"), "*C", "pop", "top", "bot").popups(1).el(80, 1, 1, 0, 0, 1, -1, -1, null).b(1)
				.text("pop", null, -1, 17, "2").str("p").appBars(2).body(1, -1, null, 1).text("top", null, -1, -1, null).str("top")
				.body(1, -1, null, 1).text("bot", null, -1, -1, null).str("bot").gcm(null, null).sections(0, -1, 1);
		a.section(11, true, 2).cmd(0, 12, null).cmd(1, 16, "p").timer(-1, 0, null).look(-1).header(-1, null).bars("top", 0)
				.images().dataView(1, null, 0, 0).views(1).view(3, "map").noSearch().header(-1, null).bars("bot", 1)
				.str("location", null).body(-1, -1, null, 1).text(null, "name", -1, -1, null);
		t.write(a);
		t.pack("t0", files("pop", "Tap me", "top", "Top bar", "bot", "Bottom bar"));
		t.db("C", "CREATE TABLE items(capoID INTEGER PRIMARY KEY, name TEXT, location TEXT)",
				"INSERT INTO items(name, location) VALUES('Cathedral', '41.38,2.17'), ('Market', '41.39,2.18')").close();
	}

	@Test
	public void myLocationReachesTheMapSection() throws Exception {
		mapApp(this);
		start();
		choose("Where");
		// Until a fix arrives the command only shows this toast.
		assertEquals("Waiting for location", ShadowToast.getTextOfLatestToast());
		LocationManager lm = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(41.5);
		l.setLongitude(2.5);
		shadowOf(lm).simulateLocation(l);
		settle();
		// the map is centred on it
		Point p = SectionManager.map.getProjection().toPixels(new GeoPoint(41500000, 2500000), new Point());
		assertEquals(new Point(SectionManager.map.getWidth() / 2, SectionManager.map.getHeight() / 2), p);
		// With every provider off, the next request gets the disabled toast instead of waiting.
		for (String s : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(s, false);
		choose("Where");
		assertEquals("GPS is disabled. Please, enable it.", ShadowToast.getTextOfLatestToast());
	}
}
