/*
 * Drives a data-view app end to end under Robolectric. app() builds one start section whose nine
 * menu commands open its views or select an item, writes a four-item SQLite collection "c" beside
 * it, and starts the launcher Activity. Each test calls app() first, then moves through the screen
 * with choose, tap, command, touch and locate. It reads back item names, started intents, map
 * overlays or database rows. Everything runs on the statics and main looper that AppTestBase
 * resets and drives, so most steps end in settle() before the screen is read.
 */
package com.alvetra.android.caponate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.alvetra.android.caponate.dataview.CalendarPickerView;
import com.alvetra.android.caponate.dataview.DataViewSection;
import com.alvetra.android.caponate.dataview.arpois.activity.ARActivity;
import com.alvetra.android.caponate.dataview.gallery.SquareGLSurfaceView;
import com.alvetra.android.caponate.dataview.osm.OSMMapsforgeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;

public class DataViewTest extends AppTestBase {

	/**
	 * Only the four item names: names() keeps these from texts(), so tipo values and button labels
	 * drop out.
	 */
	static final List<String> NAMES = Arrays.asList("Almond", "Banana", "Cherry", "Onion");
	/**
	 * The 10th and 20th always fall in the current month, so one calendar page holds both dates.
	 */
	static final LocalDate D10 = LocalDate.now().withDayOfMonth(10), D20 = D10.plusDays(10);

	// start section: a data view over collection "c" (default filter: tipo includes "u", so no veg), ordered by
	// the given field; views list (with a search box), detail, calendar, online map, AR, gallery, OSM; app bars top, bot
	void app(String orderField, int orderType) throws Exception {
		// Seven text keys; with the font and the collection they make the 2 + 7 = 9 resources
		// declared below, and each key is packed into t0 with its shown string.
		String[] texts = { "find", "prev", "next", "fav", "route", "top", "bot" };
		pack("t0", AppDat.files("find", "Find", "prev", "Prev", "next", "Next", "fav", "Fav", "route", "Route", "top", "Top", "bot", "Bot"));
		AppDat a = new AppDat().app("T", "1", 0, 1).shadings(2).solid(0xFFFFFFFF).solid(0xFF000000)
				.resources(2 + texts.length).resFont("f", "medium").resCollection("c");
		for (String t : texts) a.resText(t);
		a.defaults(0, 1, 1, 1, 1, 0, 0).styles().styles(0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 1).styles().styles()
				.labels(0, 1, "List", "Fruit", "Cal", "Gallery", "AR", "Map", "Pick", "OSM", "Search").noAds().noWeb().popups(0)
				.appBars(2).body(-1, -1, null, 1).text("top", null, -1, -1, null).str("top")
				.body(-1, -1, null, 1).text("bot", null, -1, -1, null).str("bot").gcm(null, null).sections(0, -1, 1);
		// The nine commands share indices with the nine labels above, so choose("Fruit") runs
		// index 1, whose filter replaces the data view's own; "Pick" (command 17 with "3") selects
		// an item instead of opening a view.
		a.section(11, true, 9).cmd(0, 13, "list").cmd(1, 13, "list filter(tipo,equal,fruit,veg)").cmd(2, 13, "cal")
				.cmd(3, 13, "gal").cmd(4, 13, "ar").cmd(5, 13, "map").cmd(6, 17, "3").cmd(7, 13, "osm filter(tipo,equal,nut,fruit)").cmd(8, 13, "find")
				.timer(-1, 0, null).look(-1).header(-1, null).bars().images();
		// The default condition keeps items whose tipo holds "u" (fruit, nut) and drops Onion's
		// "veg"; views(8) announces the eight views that follow: list, find, detail, cal, map, ar,
		// gal, osm.
		a.dataView(1, orderField, orderType, 1).filter(1).cond("tipo", 0, "u", null).views(8);
		a.view(0, "list").noSearch().header(-1, null).bars();
		list(a);
		a.view(0, "find").search(2).field("Q", "q").text("find", null, -1, 19, "q").searchEnd("s", 1).filter(1)
				.cond("name", 0, null, "q").header(-1, null).bars("top", 0, "bot", 1);
		list(a);
		// Bar "top" is listed twice before "bot", which barsFrameTheViewsContent checks; the body
		// count 8 matches the two field texts, the prev, next, fav and route buttons and the two
		// html elements.
		a.view(1, "detail").noSearch().header(-1, null).bars("top", 0, "top", 0, "bot", 1).body(-1, -1, null, 8).text(null, "name", -1, -1, null)
				.text(null, "tipo", -1, -1, null).text("prev", null, -1, 26, null).text("next", null, -1, 25, null)
				.text("fav", null, -1, 18, "(fav) 1").text("route", null, -1, 14, null)
				.html("(web)(name)", null).html(null, "page");
		a.view(2, "cal").noSearch().header(-1, null).bars().str("date");
		name(a);
		a.view(3, "map").noSearch().header(-1, null).bars().str("location", null);
		name(a);
		a.view(5, "ar").noSearch().header(-1, null).bars().str("location", null);
		name(a);
		a.view(6, "gal").noSearch().header(-1, null).bars().bareImage(-1, "image", 100, 13, "detail");
		a.view(7, "osm").noSearch().header(-1, null).bars().str("location", null);
		write(name(a));
		// Cherry and Banana are fruit dated D10, Almond (nut) and Onion (veg) are dated D20; the
		// located items all sit on longitude 2.17, 0.02° of latitude apart, and Banana has no
		// location, so it never gets a marker, a route start or a distance.
		db("c", "CREATE TABLE fields(name TEXT, type INTEGER)", "INSERT INTO fields VALUES('date', 3)",
				"CREATE TABLE items(capoID INTEGER PRIMARY KEY, name TEXT, tipo TEXT, location TEXT, location_lat REAL,"
				+ " location_lng REAL, image TEXT, date INTEGER, fav INTEGER DEFAULT 0, web TEXT DEFAULT 'http://h.example/', page TEXT)",
				"INSERT INTO items(name, tipo, location, location_lat, location_lng, image, date) VALUES"
				+ " ('Cherry', 'fruit', '41.40,2.17', 41.40, 2.17, 'photo1', " + noon(D10) + "),"
				+ " ('Almond', 'nut', '41.38,2.17', 41.38, 2.17, 'photo2', " + noon(D20) + "),"
				+ " ('Onion', 'veg', '41.36,2.17', 41.36, 2.17, 'photo3', " + noon(D20) + "),"
				+ " ('Banana', 'fruit', null, null, null, 'photo3', " + noon(D10) + ")").close();
		start();
	}

	static AppDat list(AppDat a) {
		return a.body(-1, 13, "detail", 2).text(null, "name", -1, -1, null).text(null, "tipo", -1, -1, null);
	}

	static AppDat name(AppDat a) {
		return a.body(-1, 13, "detail", 1).text(null, "name", -1, -1, null);
	}

	/**
	 * Epoch seconds, not milliseconds, for noon of the day in the system zone.
	 */
	static long noon(LocalDate d) {
		return d.atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	// item names on the screen, in order
	List<String> names() {
		// retainAll keeps the list's own order and any repeats, so the result follows screen
		// order.
		List<String> l = texts();
		l.retainAll(NAMES);
		return l;
	}

	/**
	 * Depth-first, the view itself before its children; unlike find it does not skip hidden views.
	 */
	static <T> T first(View v, Class<T> kind) {
		if (kind.isInstance(v)) return kind.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
			T t = first(((ViewGroup)v).getChildAt(i), kind);
			if (t != null) return t;
		}
		return null;
	}

	/**
	 * One event with down and event time 0; callers send ACTION_DOWN themselves when the view
	 * needs a whole gesture.
	 */
	void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/**
	 * Longitude stays at 2.17, the items' own, so distances differ only by latitude: at 41.375
	 * Almond is 0.005° away, Onion 0.015° and Cherry 0.025°.
	 */
	void locate(double lat) throws Exception {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(2.17);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager)activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		settle();
	}

	// the activity the data view started, built and shown
	<A extends Activity> A started(Class<A> kind) throws Exception {
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(kind.getName(), i.getComponent().getClassName());
		// Robolectric records started activities without launching them, so the intent is built
		// into the activity here and taken through setup before it is read.
		A a = Robolectric.buildActivity(kind, i).setup().get();
		settle();
		return a;
	}

	@Test
	public void listShowsFilteredItemsThroughTemplateInOrder() throws Exception {
		app("name", 1);
		// Default filter in name order: Onion (veg) is missing and each name is followed by its
		// tipo text.
		assertEquals(Arrays.asList("Almond", "nut", "Banana", "fruit", "Cherry", "fruit"), texts());
		// command 13 with filter(...): any of the values, in place of the section's own filter
		choose("Fruit");
		assertEquals(Arrays.asList("Banana", "Cherry", "Onion"), names());
	}

	@Test
	public void detailWalksSetsFieldAndGoesBack() throws Exception {
		app("name", 1);
		tap("Banana");
		assertTrue(texts().containsAll(Arrays.asList("Banana", "fruit", "Next")));
		// html: (field) in the src is the item's; one whose field is empty (page) shows nothing
		assertEquals("http://h.example/Banana", shadowOf(first(root(), WebView.class)).getLastLoadedUrl());
		// no route to an item without a location
		tap("Route");
		assertNull(shadowOf(activity).getNextStartedActivity());
		// From Banana, two Nexts stop at Cherry, the last item; three Prevs from there stop at
		// Almond, so stepping never runs past either end.
		tap("Next");
		tap("Next");
		assertEquals(Arrays.asList("Cherry"), names());
		tap("Prev");
		tap("Prev");
		tap("Prev");
		assertEquals(Arrays.asList("Almond"), names());
		tap("Fav");
		// no location known: the route has only the destination
		tap("Route");
		Uri u = shadowOf(activity).getNextStartedActivity().getData();
		assertNull(u.getQueryParameter("saddr"));
		assertEquals(41.38, Double.parseDouble(u.getQueryParameter("daddr").split(",")[0]), 1e-5);
		// db("c") opens the same collection file again, so the tapped Fav shows as fav = 1 on
		// Almond's row only.
		assertEquals("Almond", DatabaseUtils.stringForQuery(db("c"), "SELECT group_concat(name) FROM items WHERE fav = 1", null));
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
		assertEquals(Arrays.asList("Almond", "Banana", "Cherry"), names());
	}

	// a view's bars: the list shows between them and the search box; a repeated bar does not hide the later ones
	@Test
	public void barsFrameTheViewsContent() throws Exception {
		app("name", 1);
		choose("Search");
		// A true visible rect means Almond is at least partly on screen, not pushed out by the
		// bars and the search box.
		assertTrue(find("Almond").getGlobalVisibleRect(new Rect()));
		tap("Almond");
		assertNotNull(find("Bot"));
	}

	@Test
	public void searchNarrowsAndClearingRestores() throws Exception {
		app("name", 1);
		choose("Search");
		((DataViewSection)section()).currentDataView.searchContainer.copy().load(section(), 320);	// a copy loads too
		first(root(), EditText.class).setText("an");
		tap("Find");
		// Only Banana contains "an"; the empty query later brings back the three default items.
		assertEquals(Arrays.asList("Banana"), names());
		first(root(), EditText.class).setText("zz");
		tap("Find");
		assertEquals(Arrays.asList(), names());
		assertEquals("No results found.", ShadowToast.getTextOfLatestToast());
		first(root(), EditText.class).setText("");
		tap("Find");
		assertEquals(Arrays.asList("Almond", "Banana", "Cherry"), names());
	}

	// command 13 filter(field,operator,values...): any of the values, in place of the section's filter (order: nearest first)
	@Test
	public void filterOperators() throws Exception {
		app("location", 3);
		locate(41.375);
		String[] f = { "name,start_with,b,C", "name,more_than,C", "name,less_than,B", "location,distance,2", "tipo,include,RU" };
		// Traced from latitude 41.375: "b" matches Banana regardless of case, more_than C keeps
		// Onion and Cherry with Onion nearer, distance 2 keeps Almond and Onion but not Cherry at
		// 0.025°, and "RU" is found in "fruit"; Banana, with no location, sorts last.
		String[] r = { "[Cherry, Banana]", "[Onion, Cherry]", "[Almond]", "[Almond, Onion]", "[Cherry, Banana]" };
		for (int i = 0; i < f.length; i++) {
			command(13, "list filter(" + f[i] + ")");
			assertEquals(f[i], r[i], names().toString());
		}
	}

	@Test
	public void distanceOrderFollowsLocationAndRouteLeadsToItem() throws Exception {
		app("location", 3);
		// At 41.37 Almond is 0.01° away and Cherry 0.03°; at 41.41 the order flips, and the
		// route's saddr then carries that last location.
		locate(41.37);
		choose("List");
		assertEquals(Arrays.asList("Almond", "Cherry", "Banana"), names());
		locate(41.41);
		choose("List");
		assertEquals(Arrays.asList("Cherry", "Almond", "Banana"), names());
		tap("Almond");
		tap("Route");
		Uri u = shadowOf(activity).getNextStartedActivity().getData();
		assertEquals("41.41,2.17", u.getQueryParameter("saddr"));
		assertEquals(41.38, Double.parseDouble(u.getQueryParameter("daddr").split(",")[0]), 1e-5);
	}

	@Test
	public void calendarDayTapListsThatDaysItems() throws Exception {
		app("name", 1);
		choose("Cal");
		CalendarPickerView p = first(root(), CalendarPickerView.class);
		assertEquals(2, p.dates.size());
		for (LocalDate d : new LocalDate[] { D10, D20 }) {
			// Cells count from 0 with Monday first, so the first of the month lands in column
			// dayOfWeek - 1, and taps go to a cell's centre below the first two of eight equal
			// rows. For a month starting on Wednesday (3), day 10 is cell 11: column 4, row 1, at
			// x = 4.5·w/7, y = 3.5·h/8.
			int cell = D10.withDayOfMonth(1).getDayOfWeek().getValue() - 2 + d.getDayOfMonth();
			touch(p, MotionEvent.ACTION_UP, (cell % 7 + .5f) * p.getWidth() / 7, (cell / 7 + 2.5f) * p.getHeight() / 8);
			settle();
			assertEquals(d == D10 ? Arrays.asList("Banana", "Cherry") : Arrays.asList("Almond"), names());
		}
	}

	@Test
	public void galleryTapRunsImageCommandForCurrentItem() throws Exception {
		app("name", 1);
		choose("Gallery");
		SquareGLSurfaceView g = first(root(), SquareGLSurfaceView.class);
		// A right-to-left swipe moves from Almond, first by name, to Banana; the centre tap then
		// runs the image's command 13 "detail" for that item.
		touch(g, MotionEvent.ACTION_DOWN, g.getWidth(), 5);
		touch(g, MotionEvent.ACTION_UP, 0, 5);
		touch(g, MotionEvent.ACTION_DOWN, g.getWidth() / 2, g.getHeight() / 2);
		touch(g, MotionEvent.ACTION_UP, g.getWidth() / 2, g.getHeight() / 2);
		settle();
		assertEquals(Arrays.asList("Banana"), names());
	}

	@Test
	public void arViewOpensARActivityAndPinTapShowsItem() throws Exception {
		app("name", 1);
		locate(41.37);
		for (int visit = 0; visit < 2; visit++) {
			choose("List");
			choose("AR");
			ARActivity ar = started(ARActivity.class);
			// Almond is straight ahead (north), nearer than Cherry
			View pois = ((ViewGroup)((ViewGroup)ar.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
			float[] d = new float[1];
			Location.distanceBetween(41.37, 2.17, 41.38, 2.17, d);
			// Almond lies about 1112 m due north; the tap height takes d/10000 of the height off
			// 0.75, near 0.64 of it, 2 px higher. The loop checks that a second visit works too.
			touch(pois, MotionEvent.ACTION_UP, pois.getWidth() / 2, pois.getHeight() * (.75f - d[0] / 10000) - 2);
			settle();
			assertNotNull(find(ar.getWindow().getDecorView(), "Almond"));
		}
	}

	@Test
	public void mapViewsShowOneMarkerPerLocatedItem() throws Exception {
		app("name", 1);
		choose("Map");
		// Two markers, Almond and Cherry: Onion is filtered out and Banana has no location.
		assertEquals(2, markers(SectionManager.map.getOverlays()));
		// a search or filter refreshes the markers: still none for the item without a location
		SectionManager.instance.loader_handler.sendEmptyMessage(4);
		settle();
		assertEquals(2, markers(SectionManager.map.getOverlays()));
		// command 17 selects the third item: its balloon shows
		assertNull(find("Cherry"));
		choose("Pick");
		assertNotNull(find("Cherry"));
		choose("List");
		choose("OSM");
		OSMMapsforgeActivity osm = started(OSMMapsforgeActivity.class);
		View map = ((ViewGroup)((ViewGroup)osm.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(2, markers(((org.mapsforge.android.maps.MapView)map).getOverlays()));
	}

	/**
	 * Adds the item counts of both Google Maps and mapsforge itemized overlays, so one helper
	 * serves both map kinds; other overlays count nothing.
	 */
	static int markers(List<?> overlays) {
		int n = 0;
		for (Object o : overlays) {
			if (o instanceof com.google.android.maps.ItemizedOverlay) n += ((com.google.android.maps.ItemizedOverlay<?>)o).size();
			if (o instanceof org.mapsforge.android.maps.ItemizedOverlay) n += ((org.mapsforge.android.maps.ItemizedOverlay<?>)o).size();
		}
		return n;
	}
}
