package com.alvetra.android.caponate;

import static com.alvetra.android.caponate.SectionsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import com.alvetra.android.caponate.section.MapImage;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import org.junit.Test;

import java.io.File;

/**
 * Each test builds its own app data, so the fixtures below are rebuilt from scratch per test.
 */
public class MapTest extends AppTestBase {

	MapImage m;
	int x, y;	// middle of the image on the screen

	/**
	 * A down and an up at the same point, then settle, so the balloon or section change is in
	 * place before the next assert.
	 */
	void tapAt(View v, int x, int y) throws InterruptedException {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
		settle();
	}

	// image map: an area over the middle 40% of the image (its command: section 2), a small one near the top,
	// a route between two nodes
	void imageMap() throws Exception {
		AppDat a = sections(app(1).resImage("map", 100), 3);
		sec(a, 4).imageMap(1, 2).node(500, 500, 1).node(100, 20, 0).areas(2).area(0, 400, 400, 1, "North gate", 1, "2")
				.area(1, 40, 40, 1, "Top", -1, null)
				.routes(1).route(0, 1, 0, 1);
		sec(a, 50);
		write(a);
		SampleApp.png(new File(ASSETS, "map.png"), 100, 100, 0xE8E8E8);
		open(this, "1");
		m = view(root(), MapImage.class);
		// Half the content size plus the current scroll gives the image's middle in view
		// coordinates, inside the middle area.
		x = m.content_width / 2 + m.getScroll_X();
		y = m.content_height / 2 + m.getScroll_Y();
	}

	@Test
	public void imageMapAreaTapShowsItsBalloonWhoseTapRunsItsCommand() throws Exception {
		imageMap();
		tapAt(m, x, y);
		tap("North gate");
		assertEquals(2, section().id);
	}

	// a tap off the areas hides the balloon; a second tap on the area while its balloon shows runs the command
	@Test
	public void imageMapTapOffTheAreasHidesTheBalloonAndASecondTapRunsTheCommand() throws Exception {
		imageMap();
		// A quarter of the width off the middle lands at 25% of the image, outside the 30%–70%
		// span of the middle area.
		int off = m.content_width / 4;
		tapAt(m, x, y);
		assertNotNull(find("North gate"));
		tapAt(m, x - off, y - off);
		assertNull(find("North gate"));
		// This tap only shows the balloon again; the section changes only on the tap made while it
		// shows.
		tapAt(m, x, y);
		assertEquals(1, section().id);
		tapAt(m, x, y);
		assertEquals(2, section().id);
	}

	// the balloon answers taps where it is drawn: not beside it, and under its point when it flips below it
	@Test
	public void imageMapBalloonAnswersWhereItIsDrawn() throws Exception {
		imageMap();
		MapDialogView d = view(root(), MapDialogView.class);
		tapAt(m, x, y);
		// Half the balloon body's width plus 10 px is just past its right edge at the same height,
		// so that point must miss.
		int side = d.body.view.getWidth() / 2 + 10;
		assertTrue(d.isInside(d.item_x, d.item_y - 10) && !d.isInside(d.item_x + side, d.item_y - 10));
		// A tenth across and a fiftieth down hits the small area near the top, where the balloon
		// flips below its point.
		tapAt(m, m.content_width / 10 + m.getScroll_X(), m.content_height / 50 + m.getScroll_Y());
		assertNotNull(find("Top"));
		assertTrue(d.isInside(d.item_x, d.item_y + 10) && !d.isInside(d.item_x, d.item_y - 10));
	}

	// a relayout (as when an online image arrives) keeps the first area's balloon, and does not bring back a hidden one
	@Test
	public void imageMapRelayoutKeepsTheShownBalloonOnly() throws Exception {
		imageMap();
		tapAt(m, x, y);
		section().refreshView();
		settle();
		assertNotNull(find("North gate"));
		// The top-left corner is off both areas, so the balloon is hidden before the second
		// relayout.
		tapAt(m, 1, 1);
		section().refreshView();
		settle();
		assertNull(find("North gate"));
	}

	// section 1: satellite map of places 0 (label, command: section 3) and 1 of a collection, with a route and
	// the my-location command; section 2: road map
	MapView onlineMap() throws Exception {
		AppDat a = sections(app(2).resCollection("places").resText("la"), 4, "My location");
		sec(a, 10, 3, 12, null).onlineMap(14, 1, 41.38f, 2.17f, 1).group(1, 2).place(0, 1, "3").place(1, -1, null)
				.geoNodes(2).geoNode(41.3817f, 2.1770f, 1).geoNode(41.3784f, 2.1925f, 0).routes(1).route(0, 1, 0, 1);
		sec(a, 10).onlineMap(14, 0, 41.38f, 2.17f, 1).group(1, 0).geoNodes(0).routes(0);
		sec(a, 50);
		write(a);
		pack("t0", AppDat.files("la", "The cathedral"));
		SampleApp.png(new File(ASSETS, "target_area.png"), 20, 20, 0);
		SampleApp.png(new File(ASSETS, "target_location.png"), 8, 8, 0);
		// The column x only pads the table so that image and label sit at positions 4 and 5; the
		// first row's label "la" names the text shown in its balloon.
		db("places", "CREATE TABLE items(capoID INTEGER PRIMARY KEY, name TEXT, x TEXT, location TEXT, image TEXT,"
				+ " label TEXT, location_lat REAL, location_lng REAL)",
				"INSERT INTO items(location, label) VALUES('41.3840,2.1762', 'la'), ('41.3817,2.1716', 'lb')").close();
		open(this, "1");
		return SectionManager.map;
	}

	void tapMarker(MapView m) throws InterruptedException {
		// The first row's location 41.3840,2.1762 in the microdegrees GeoPoint takes; 3 px up puts
		// the tap on the marker drawn there.
		Point p = m.getProjection().toPixels(new GeoPoint(41384000, 2176200), new Point());
		tapAt(m, p.x, p.y - 3);
	}

	@Test
	public void onlineMapMarkerTapShowsThePlacesBalloonWhoseTapRunsItsCommand() throws Exception {
		MapView m = onlineMap();
		// Overlay 2 holds the markers, one per row of the collection.
		assertEquals(2, ((ItemizedOverlay<?>)m.getOverlays().get(2)).size());
		// centred on the default node
		Point c = m.getProjection().toPixels(new GeoPoint(41381700, 2177000), new Point());
		assertEquals(new Point(m.getWidth() / 2, m.getHeight() / 2), c);
		tapMarker(m);
		tap("The cathedral");
		assertEquals(3, section().id);
	}

	// a tap off the markers hides the balloon; my location centres the map on the fix; map types
	@Test
	public void onlineMapHidesTheBalloonCentresOnMyLocationAndShowsItsType() throws Exception {
		MapView m = onlineMap();
		tapMarker(m);
		assertNotNull(find("The cathedral"));
		tapAt(m, 1, 1);
		assertNull(find("The cathedral"));
		choose("My location");
		LocationManager lm = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
		// The fix is simulated only once the command has registered a listener, otherwise it would
		// reach none.
		assertTrue(waitUntil(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty(), 5000));
		Location l = new Location("gps");
		l.setLatitude(41.39);
		l.setLongitude(2.18);
		shadowOf(lm).simulateLocation(l);
		settle();
		Point p = m.getProjection().toPixels(new GeoPoint(41390000, 2180000), new Point());
		assertEquals(new Point(m.getWidth() / 2, m.getHeight() / 2), p);
		// Section 1 is the satellite map; command "2" reuses the same MapView for section 2, now a
		// road map.
		assertEquals(true, field(m, "satellite"));
		back(this);
		choose("2");
		assertEquals(false, field(m, "satellite"));
	}
}
