package com.alvetra.android.caponate;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;

import javax.imageio.ImageIO;

/**
 * Writes the sample app into src/main/assets (run: mvn -q test -Dtest=SampleApp).
 * Not a test: its name does not end in Test, so the default run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleApp {

	/**
	 * Ends in "?" so that query parameters can be appended; the RSS test in this package expects
	 * the request to carry this kind of URL followed by idApp=.
	 */
	static final String FEED = "http://cms.appbuilder.example/feed.xml?";
	static final String FORM = "http://cms.appbuilder.example/form.php";

	// section indexes
	static final String[] TITLES = { "splash", "start", "info", "basic", "list", "horizontal", "calendar", "rss",
			"web", "video", "imagemap", "onlinemap", "places", "shop", "camera", "custom" };

	// resource indexes: 2 fonts, 6 images, the texts, 2 collections, the video file
	static final String[] TEXTS = { "welcome", "info_title", "cell_a", "cell_b", "state_off", "state_on",
			"switch_on", "html_box", "send", "search_label", "prev_label", "next_label", "fav_label", "route_label",
			"bar_text", "popup_text", "cart_label", "label_a", "label_b", "label_c", "distance" };
	/**
	 * Positions in the resource table built in app(): fonts 0 and 1, images 2 to 7, then the 21
	 * texts at 8 to 28, so PLACES is 8 + 21 = 29, PRODUCTS 30 and VIDEO 31.
	 */
	static final int FONT = 0, FONT_BIG = 1, HEADER = 2, LOGO = 3, MAP = 4, PIN = 5, PAY = 6, OVERLAY = 7,
			PLACES = 8 + TEXTS.length, PRODUCTS = PLACES + 1, VIDEO = PLACES + 2;

	// options-menu labels
	static final int BACK = 0, SPANISH = 1, POPUP = 2, EXIT = 3, SEND = 4, UPDATE = 5, MYLOC = 6, LIST = 7,
			GALLERY = 8, CALENDAR = 9, MAP_L = 10, OSM = 11, AR = 12, CART = 13, PRODUCTS_L = 14, ENGLISH = 15;

	/**
	 * Annotated as a test only so that JUnit can run it when it is named explicitly.
	 */
	@Test
	public void write() throws Exception {
		// Relative path, resolved against the working directory, so the run must start from the
		// module root.
		File dir = new File("src/main/assets");
		// The description goes in first; every other file below is an asset that it refers to by
		// name.
		app().write(new File(dir, "app.dat"));
		// Each key pair is a TEXTS name followed by its string, and every name in TEXTS appears
		// once in both packs; the start menu's language commands pass "0" and "1", matching the
		// pack suffixes.
		AppDat.pack(dir, "t0", AppDat.files(
				"welcome", "Welcome to the <b>sample</b> app.",
				"info_title", "<b>Info screen</b>: every element kind",
				"cell_a", "Table cell A", "cell_b", "Table cell B",
				"state_off", "Switch: off", "state_on", "Switch: on", "switch_on", "Turn the switch on",
				"html_box", "<html><body><h3>HTML box</h3><p>Inline <i>HTML</i> text.</p></body></html>",
				"send", "Send the form", "search_label", "Search",
				"prev_label", "Previous", "next_label", "Next", "fav_label", "Favourite",
				"route_label", "Route to here", "bar_text", "Caponate sample", "popup_text", "Hello from the popup",
				"cart_label", "Cart total:", "label_a", "The cathedral", "label_b", "The market", "label_c", "The beach",
				"distance", "Distance: waiting for your location"));
		AppDat.pack(dir, "t1", AppDat.files(
				"welcome", "Bienvenido a la app de <b>ejemplo</b>.",
				"info_title", "<b>Pantalla de información</b>: cada elemento",
				"cell_a", "Celda A", "cell_b", "Celda B",
				"state_off", "Interruptor: apagado", "state_on", "Interruptor: encendido", "switch_on", "Encender",
				"html_box", "<html><body><h3>Caja HTML</h3><p>Texto <i>HTML</i>.</p></body></html>",
				"send", "Enviar el formulario", "search_label", "Buscar",
				"prev_label", "Anterior", "next_label", "Siguiente", "fav_label", "Favorito",
				"route_label", "Ruta hasta aquí", "bar_text", "Ejemplo Caponate", "popup_text", "Hola desde el aviso",
				"cart_label", "Total del carrito:", "label_a", "La catedral", "label_b", "El mercado", "label_c", "La playa",
				"distance", "Distancia: esperando su posición"));
		// Three entries each, the same count as the bracketed labels "[0" to "[2" in the label
		// list.
		AppDat.pack(dir, "ti0", AppDat.items("Español", "Popup", "English"));
		AppDat.pack(dir, "ti1", AppDat.items("Español", "Aviso", "English"));
		// Twelve month names, then seven weekday names starting on Monday; every line, the last
		// one included, ends in a newline.
		text(dir, "labels.cal", "January\nFebruary\nMarch\nApril\nMay\nJune\nJuly\nAugust\nSeptember\nOctober\n"
				+ "November\nDecember\nMon\nTue\nWed\nThu\nFri\nSat\nSun\n");
		// One title per line, so the line number of a title equals its section index.
		text(dir, "section.title", String.join("\n", TITLES) + "\n");
		text(dir, "gmapkey.cfg", "sample-maps-key\n");
		text(dir, "osm.jet", "placeholder: no offline map data\n");
		// stand-in art: one solid shape each, in its own colour; the buttons shown by their image alone get a word
		art(dir, "load", 32, 48, 0, new Ellipse2D.Float(8, 4, 16, 12), 0x3366CC, null);	// clear of the progress bar
		art(dir, "cmd_ico", 16, 16, 0, new Ellipse2D.Float(1, 1, 14, 14), 0x20A0A0, null);
		// The same pin shape as the "pin" image below, drawn larger; see pin() for the geometry.
		art(dir, "target_area", 30, 55, 0, pin(30, 55), 0xE03030, null);					// tip on the point
		art(dir, "target_cursor", 24, 24, 0, new Polygon(new int[] { 0, 24, 12 }, new int[] { 0, 0, 24 }, 3), 0xFFB000, null);
		art(dir, "target_location", 20, 20, 0, new Ellipse2D.Float(1, 1, 18, 18), 0x1E88E5, null);
		art(dir, "admobincube", 320, 53, 0, new RoundRectangle2D.Float(0, 0, 320, 53, 16, 16), 0x1A4A8A, "Ad");
		art(dir, "logo", 32, 32, 0, new RoundRectangle2D.Float(1, 1, 30, 30, 10, 10), 0xFF8800, null);
		art(dir, "map", 64, 64, 0xD8E8F0, new Ellipse2D.Float(4, 8, 56, 48), 0xB8DCA8, null);
		art(dir, "pin", 24, 44, 0, pin(24, 44), 0x2E9E44, null);
		art(dir, "overlay", 64, 64, 0, new Polygon(new int[] { 32, 62, 2 }, new int[] { 4, 60, 60 }, 3), 0x9933CC, null);
		// Words and colours are paired by index, and the loop is bounded by words.length, so both
		// arrays must keep the same length.
		String[] words = { "Out", "In", "Left", "Right", "Move", "Move", "Photo", "Reset", "Share", "Cancel" };
		int[] colours = { 0x1565C0, 0x1565C0, 0x6A1B9A, 0x6A1B9A, 0x757575, 0x2E7D32, 0xC62828, 0xEF6C00, 0x00838F, 0x5D4037 };
		// Each button is written under the camera subfolder as cam_0 to cam_9; art() creates that
		// folder.
		for (int k = 0; k < words.length; k++)	// 4 and 5: the move button off and on
			art(dir, "camera/cam_" + k, 64, 64, 0, new RoundRectangle2D.Float(0, 0, 64, 64, 20, 20), colours[k], words[k]);
		// photo1 to photo3 are the image names that the place and product rows refer to.
		art(dir, "photo1", 32, 24, 0xF0E8E0, new Polygon(new int[] { 16, 28, 4 }, new int[] { 2, 22, 22 }, 3), 0xC03030, null);
		art(dir, "photo2", 32, 24, 0xE8F0E0, new Rectangle(8, 4, 16, 16), 0x30A050, null);
		art(dir, "photo3", 32, 24, 0xE0E8F0, new Ellipse2D.Float(7, 3, 18, 18), 0x3070C0, null);
		// Opaque solid strips, unlike the transparent art() images.
		png(new File(dir, "header.png"), 40, 6, 0x6688CC);
		png(new File(dir, "cart_pay.png"), 16, 4, 0xFFC439);
		places(new File(dir, "places.db"));
		products(new File(dir, "products.db"));
	}

	/**
	 * Builds the full description. Each count passed to a table call is followed by exactly that
	 * many entries in the chain.
	 */
	static AppDat app() {
		AppDat a = new AppDat().app("Caponate sample", "72997", 1, 2);
		// Eight shadings are declared and the chain adds eight: five solid fills and three
		// gradients.
		a.shadings(8).solid(0xFF202020).solid(0xFFFFFFFF).shading(2, 0xFF3366CC, 0xFF112255).solid(0xFFE0E0E0)
				.solid(0xFF1A4A8A).solid(0xFFFF8800).shading(6, 0xFF4477DD, 0xFF224488).shading(0, 0, 0);
		// 32 entries (VIDEO + 1). The order of the calls must match the constants: header is 2,
		// logo 3, map 4, pin 5, cart_pay 6 (PAY), overlay 7, the texts 8 to 28, the two
		// collections 29 and 30, and the video "intro" 31.
		a.resources(VIDEO + 1).resFont("normal", "medium").resFont("title", "big").resImage("header", 100)
				.resImage("logo", 40).resImage("map", 100).resImage("pin", 10).resImage("cart_pay", 50)
				.resImage("overlay", 60);
		for (String t : TEXTS) a.resText(t);
		a.resCollection("places").resCollection("products").res(0, false, "intro");
		a.defaults(1, 3, 3, 0, 4, FONT, FONT_BIG);
		a.styles(6, 0, 1, 5, 0, 1, FONT, 20, 50, 80, 10);					// menu
		a.styles(1, 0, 2, 0, 1, 3, 0, 0, 1, 3, 0, 5, 0, 1, 4, 0, 1);		// calendar
		a.styles(FONT, 0);													// map
		a.styles(FONT_BIG, 0, FONT, 0, 5, 1);								// rss
		// Sixteen labels, indexed by BACK = 0 to ENGLISH = 15; the bracketed entries sit at
		// SPANISH, POPUP and ENGLISH.
		a.labels(2, 1, "Back", "[0", "[1", "Exit", "Send", "Update", "My location", "List", "Gallery", "Calendar",
				"Map", "OSM map", "AR", "Cart", "Products", "[2");
		a.noAds().noWeb();
		// popup "hello": a tap closes it
		a.popups(1).el(80, 1, 1, 0, 0, 3, -1, 16, "hello").b(2).text("popup_text", null, FONT_BIG, -1, null)
				.image(LOGO, null, 40, -1, null).str("hello");
		// bars: a title bar (tap: start menu) and the shop's cart bar with the checkout image (action 23)
		a.appBars(2).body(3, -1, null, 1).text("bar_text", null, FONT_BIG, 1, "1").str("top_bar");
		a.body(3, -1, null, 3).text("cart_label", null, -1, -1, null).calc(null, null, 1, "subtotal")
				.image(PAY, null, 50, 23, null).str("dravero_cart_buttons");
		a.gcm(null, null);
		// Sixteen sections; the section and menu calls below must follow the TITLES order, because
		// the options and commands address sections by index.
		a.sections(1, 0, TITLES.length);

		// 0 splash (loading section): not an anchor, so Back from the start menu ends the app
		a.section(50, false, 0).timer(-1, 0, null).look(2).header(-1, null).bars().images(LOGO);
		// 1 start menu (list layout): header, bar, commands, a timer that shows the popup
		a.menu(1, true, 4).cmd(SPANISH, 9, "1").cmd(ENGLISH, 9, "0").cmd(POPUP, 16, "hello").cmd(EXIT, 5, null)
				.timer(30000, 16, "hello").look(1, 5, 3, 0, 1, 3, 1, FONT, 0).header(HEADER, "Caponate sample")
				.bars("top_bar", 0).images();
		// Fourteen options, one for each of sections 2 to 15. The info entry also passes
		// greet=welcome, which the info body shows through "{greet}".
		a.options(14).option("Info screen", 1, "info greet=welcome").option("Basic menu", 1, "3")
				.option("List menu", 1, "4").option("Horizontal menu", 1, "5").option("Calendar", 1, "6")
				.option("RSS reader", 1, "7").option("Web page", 1, "8").option("Video", 1, "9")
				.option("Image map", 1, "10").option("Online map", 1, "11").option("Places", 1, "12")
				.option("Shop", 1, "13").option("AR camera", 1, "14").option("Custom", 1, "15");
		// 2 info screen: each element kind, a submit
		a.section(3, true, 2).cmd(BACK, 3, null).cmd(SEND, 7, FORM).timer(-1, 0, null).look(-1, 2, 0, FONT, FONT_BIG, 0, 4)
				.header(-1, null).bars().images();
		// "{greet}" is filled from the greet parameter passed by whichever option opened this
		// screen.
		a.body(-1, -1, null, 13).text("info_title", null, FONT_BIG, -1, null).text("{greet}", null, -1, -1, null)
				.image(LOGO, null, 40, -1, null).line(1);
		a.table(1).bareRow(2).cell(50, 1).text("cell_a", null, -1, -1, null).cell(50, 1).text("cell_b", null, -1, -1, null);
		a.row(2).cell(30, 1).image(PIN, null, 100, -1, null).cell(70, 1).text("cell_a", null, -1, -1, null);
		a.field("Name", "*name").field("E-mail", "email");
		// The switch's state goes by the name "mood", and the "switch_on" text further on acts on
		// "{mood}".
		a.sw(24, "mood {self}", 2).text("state_off", null, -1, -1, null).text("state_on", null, -1, -1, null)
				.switchEnd("mood", null, 0);
		a.text("switch_on", null, -1, 18, "{mood} 1").html("html_box", null).counter(FONT)
				.text("send", null, FONT_BIG, 7, FORM);
		// 3, 4, 5 the three menu layouts
		a.menu(0, true, 1).cmd(BACK, 3, null).timer(-1, 0, null).look(1, 6, 0, 1, 5, 0, 1, FONT, 20, 50, 80, 10)
				.header(-1, null).bars().images();
		a.options(2).option("Info screen", 1, "2 greet=welcome").option("Back", 3, null);
		a.menu(1, true, 1).cmd(BACK, 3, null).timer(-1, 0, null).look(1, 5, 3, 0, 1, 3, 1, FONT, 0)
				.header(-1, null).bars().images();
		a.options(2).option("Calendar", 1, "6").option("Back", 3, null);
		a.menu(3, true, 1).cmd(BACK, 3, null).timer(-1, 0, null).look(1, 6, 0, 1, 5, 0, 1, FONT, 20, 40, 30)
				.header(-1, null).bars().images();
		a.options(3).option("One", 1, "2").option("Two", 1, "6").option("Three", 1, "7");
		// 6 calendar menu: three event days
		a.section(6, true, 1).cmd(BACK, 3, null).timer(-1, 0, null)
				.look(1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1).header(-1, null).bars().images();
		a.events(3).event(15, 3, 2025, 1, "2").event(20, 3, 2025, 6, "http://cms.appbuilder.example/fair")
				.event(5, 4, 2025, 1, "7");
		// 7 RSS reader, 8 web page, 9 video (at its end: the start menu)
		a.section(9, true, 2).cmd(BACK, 3, null).cmd(UPDATE, 11, null).timer(-1, 0, null).look(1).header(-1, null)
				.bars().images().rss(FEED, 0);
		a.section(12, true, 1).cmd(BACK, 3, null).timer(-1, 0, null).look(1).header(-1, null).bars().images()
				.webPage("http://cms.appbuilder.example/page.html");
		a.section(14, true, 1).cmd(BACK, 3, null).timer(-1, 0, null).look(0).header(-1, null).bars().images()
				.video(1, "1", VIDEO, 0);
		// 10 image map: three nodes, two areas, a route
		a.section(4, true, 1).cmd(BACK, 3, null).timer(-1, 0, null).look(1).header(-1, null).bars().images()
				.imageMap(MAP, 3).node(500, 500, 1).node(250, 300, 0).node(750, 700, 0)
				.areas(2).area(1, 200, 150, 1, "North gate", 1, "2").area(2, 200, 150, 4, "South pier", 1, "7")
				.routes(1).route(0, 4, 0, 1, 2);
		// 11 online map: the places as markers, two nodes and a route
		a.section(10, true, 2).cmd(BACK, 3, null).cmd(MYLOC, 12, null).timer(-1, 0, null).look(1).header(-1, null)
				.bars().images().onlineMap(14, 0, 41.3817f, 2.1770f, 1).group(PLACES, 3).place(0, 1, "2")
				.place(1, 6, "http://cms.appbuilder.example/market").place(2, -1, null)
				.geoNodes(2).geoNode(41.3817f, 2.1770f, 1).geoNode(41.3784f, 2.1925f, 0).routes(1).route(0, 4, 0, 1);
		// 12 data view over "places": list with a search box, detail, calendar, online map, AR, gallery, OSM
		a.section(11, true, 7).cmd(BACK, 3, null).cmd(LIST, 13, "list").cmd(GALLERY, 13, "gallery")
				.cmd(CALENDAR, 13, "calendar").cmd(MAP_L, 13, "map").cmd(OSM, 13, "osm").cmd(AR, 13, "ar")
				.timer(-1, 0, null).look(1).header(HEADER, null).bars().images();
		// Seven views follow, and each name in the LIST to AR commands above (list, gallery,
		// calendar, map, osm, ar) matches one of them.
		a.dataView(PLACES, "name", 1, 0).views(7);
		// The search field is named "q", and the filter condition compares the name column with
		// that same "q".
		a.view(0, "list").search(2).field("Search", "q").text("search_label", null, -1, 19, "q").searchEnd("search", 1)
				.filter(1).cond("name", 0, null, "q").header(-1, null).bars("top_bar", 0);
		// Each list row opens the "detail" view.
		a.body(-1, 13, "detail", 1).row(2).cell(25, 1).image(-1, "image", 100, -1, null)
				.cell(75, 2).text(null, "name", FONT_BIG, -1, null).text(null, "tipo", -1, -1, null);
		a.view(1, "detail").noSearch().header(-1, null).bars();
		// The "(fav) 1" action targets the fav column, which places() creates with default 0.
		a.body(-1, -1, null, 7).text(null, "name", FONT_BIG, -1, null).image(-1, "image", 60, -1, null)
				.text(null, "description", -1, -1, null).text(null, "date", -1, -1, null).calc("distance", "location", 0, null)
				.row(3).cell(33, 1).text("prev_label", null, -1, 26, null).cell(34, 1).text("fav_label", null, -1, 18, "(fav) 1")
				.cell(33, 1).text("next_label", null, -1, 25, null);
		a.text("route_label", null, -1, 14, null);
		// Keyed on the date column, which places() registers in its fields table.
		a.view(2, "calendar").noSearch().header(-1, null).bars().str("date")
				.body(-1, 13, "detail", 1).text(null, "name", -1, -1, null);
		// "location" holds the "lat,lng" text written by places().
		a.view(3, "map").noSearch().header(-1, null).bars().str("location", "image")
				.body(-1, 13, "detail", 1).text(null, "name", -1, -1, null);
		a.view(5, "ar").noSearch().header(-1, null).bars().str("location", "image")
				.body(-1, 13, "detail", 1).text(null, "name", -1, -1, null);
		a.view(6, "gallery").noSearch().header(-1, null).bars().bareImage(-1, "image", 100, 13, "detail");
		a.view(7, "osm").noSearch().header(-1, null).bars().str("location", "image")
				.body(-1, 13, "detail", 1).text(null, "name", -1, -1, null);
		// 13 shop: products (a tap on the reference buys), cart with the cart bar (a tap unbuys)
		a.section(15, true, 3).cmd(BACK, 3, null).cmd(CART, 22, null).cmd(PRODUCTS_L, 13, "products")
				.timer(-1, 0, null).look(1).header(-1, null).bars().images();
		// Two views follow: the product list and the cart.
		a.dataView(PRODUCTS, null, 0, 0).views(2);
		// Tapping the reference runs action 20 on the row, while in the cart view below the same
		// cell runs action 21.
		a.view(0, "products").noSearch().header(-1, null).bars().body(-1, -1, null, 1).row(2)
				.cell(70, 2).text(null, "name", FONT_BIG, -1, null).text(null, "price", -1, -1, null)
				.cell(30, 1).text(null, "reference", -1, 20, "{self}");
		a.view(0, "cart").noSearch().header(-1, null).bars("dravero_cart_buttons", 1).body(-1, -1, null, 1).row(3)
				.cell(50, 1).text(null, "name", -1, -1, null).cell(20, 1).text(null, "amount", -1, -1, null)
				.cell(30, 1).text(null, "reference", -1, 21, "{self}");
		a.str("EUR");
		// 14 AR camera with an overlay image, 15 custom: header, bar, image, commands
		a.section(13, true, 1).cmd(BACK, 3, null).timer(-1, 0, null).look(0).header(-1, null).bars().images()
				.arCamera(OVERLAY);
		// Type 50, the same type as the splash section, but this one is an anchor.
		a.section(50, true, 2).cmd(BACK, 3, null).cmd(POPUP, 16, "hello").timer(-1, 0, null).look(3)
				.header(HEADER, "Custom section").bars("top_bar", 0).images(LOGO);
		return a;
	}

	// collection "places": column 4 is the marker image, column 5 the label (OnlineMapScreen reads them by position)
	static void places(File f) {
		// The fields table gets rows for label and date; the existing comment counts columns from
		// capoID as 0.
		SQLiteDatabase db = create(f, "CREATE TABLE items(capoID INTEGER PRIMARY KEY, name TEXT, description TEXT,"
				+ " location TEXT, image TEXT, label TEXT, date INTEGER, location_lat REAL, location_lng REAL,"
				+ " tipo TEXT, fav INTEGER DEFAULT 0)", "INSERT INTO fields VALUES('label', 6), ('date', 3)");
		// Each row holds name, description, latitude, longitude, image, label key, ISO date and
		// tipo.
		Object[][] rows = {
				{ "Cathedral", "Gothic cathedral in the old town.", 41.3840, 2.1762, "photo1", "label_a", "2025-03-15", "monument" },
				{ "Market", "Covered food market.", 41.3817, 2.1716, "photo2", "label_b", "2025-03-20", "shop" },
				{ "Beach", "City beach with a promenade.", 41.3784, 2.1925, "photo3", "label_c", "2025-04-05", "nature" } };
		for (Object[] r : rows) {
			ContentValues v = new ContentValues();
			v.put("name", (String)r[0]);
			v.put("description", (String)r[1]);
			// Joined with Double.toString, so the first row gives "41.384,2.1762".
			v.put("location", r[2] + "," + r[3]);
			v.put("image", (String)r[4]);
			v.put("label", (String)r[5]);
			// Stored as epoch seconds at noon UTC, so the calendar day stays the same in any zone
			// within twelve hours of UTC.
			v.put("date", LocalDate.parse((String)r[6]).atTime(12, 0).toEpochSecond(ZoneOffset.UTC));
			// The coordinates are also stored as numbers beside the joined text.
			v.put("location_lat", (Double)r[2]);
			v.put("location_lng", (Double)r[3]);
			v.put("tipo", (String)r[7]);
			db.insert("items", null, v);
		}
		db.close();
	}

	static void products(File f) {
		// amount and subtotal start at 0 through their defaults, so the insert supplies only the
		// other columns.
		SQLiteDatabase db = create(f, "CREATE TABLE items(capoID INTEGER PRIMARY KEY, name TEXT, description TEXT,"
				+ " reference TEXT, price REAL, amount INTEGER DEFAULT 0, subtotal REAL DEFAULT 0, image TEXT)",
				"INSERT INTO items(name, description, reference, price, image) VALUES"
				+ " ('Mug', 'Ceramic mug.', 'P1', 8.5, 'photo1'), ('T-shirt', 'Cotton T-shirt.', 'P2', 15, 'photo2'),"
				+ " ('Poster', 'City poster.', 'P3', 12, 'photo3')");
		db.close();
	}

	// a new database file, user_version 1, with the fields table and the given statements
	static SQLiteDatabase create(File f, String... sql) {
		// Removes any earlier file and its journal, so a rerun starts empty instead of failing on
		// CREATE TABLE for tables that already exist.
		f.delete();
		new File(f.getPath() + "-journal").delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
		// Created before the caller's statements, because places() inserts into it.
		db.execSQL("CREATE TABLE fields(name TEXT, type INTEGER)");
		for (String s : sql) db.execSQL(s);
		db.setVersion(1);
		return db;
	}

	static void text(File dir, String name, String s) throws Exception {
		// Encodes as UTF-8, which keeps non-ASCII text intact.
		AppDat.write(new File(dir, name), s.getBytes(StandardCharsets.UTF_8));
	}

	// image of one shape on a background (0: clear), with a white word on it if given
	static void art(File dir, String name, int w, int h, int back, Shape shape, int rgb, String word) throws Exception {
		// ARGB, so when back is 0 the pixels outside the shape stay transparent; a black
		// background therefore cannot be asked for.
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		if (back != 0) {
			g.setColor(new Color(back));
			g.fillRect(0, 0, w, h);
		}
		g.setColor(new Color(rgb));
		g.fill(shape);
		if (word != null) {
			// Starts at half the height and decreases by one point until the word fits within a
			// 4-pixel margin on each side; for example, "Ad" on the 320×53 banner starts at 26.
			int size = h / 2;
			do g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size--));
			while (g.getFontMetrics().stringWidth(word) > w - 8);
			FontMetrics m = g.getFontMetrics();
			g.setColor(Color.WHITE);
			// Centres the word horizontally and puts its ascent-to-descent box in the vertical
			// middle.
			g.drawString(word, (w - m.stringWidth(word)) / 2, (h + m.getAscent() - m.getDescent()) / 2);
		}
		g.dispose();
		File f = new File(dir, name + ".png");
		// Needed for names that include a subfolder, such as camera/cam_0.
		f.getParentFile().mkdirs();
		ImageIO.write(im, "png", f);
	}

	// a map pin: a round head over a point at the bottom centre
	static Shape pin(int w, int h) {
		// Circle of diameter w at the top, plus a triangle whose base spans w/8 to w - w/8 at
		// height 3w/4 and whose tip is at (w/2, h). For pin(24, 44): the head fills 0 to 24, the
		// base runs from x 3 to 21 at y 18, and the tip is at (12, 44).
		Area a = new Area(new Ellipse2D.Float(0, 0, w, w));
		a.add(new Area(new Polygon(new int[] { w / 8, w - w / 8, w / 2 }, new int[] { w * 3 / 4, w * 3 / 4, h }, 3)));
		return a;
	}

	// blank placeholder of one colour
	static void png(File f, int w, int h, int rgb) throws Exception {
		// RGB without alpha, so every pixel is opaque in the given colour.
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) im.setRGB(x, y, rgb);
		f.getParentFile().mkdirs();
		ImageIO.write(im, "png", f);
	}
}
