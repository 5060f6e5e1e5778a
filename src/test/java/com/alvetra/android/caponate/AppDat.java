package com.alvetra.android.caponate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Writes app.dat in the order the player decodes it (SectionManager.load and decodeSection,
 * then each section's and element's decode). Counts come first: after a method that writes
 * a count (shadings, resources, body, row, options...) write that many items.
 */
public class AppDat {

	final ByteArrayOutputStream buf = new ByteArrayOutputStream();
	boolean ads;					// app has ads: every section carries its ads byte
	public boolean sectionAds = true;	// value of that byte

	// primitives ////////////////////////////////////////////////////////////

	public AppDat b(int... v) {
		// ByteArrayOutputStream.write(int) keeps the low 8 bits, so b(-1) writes 0xff.
		for (int x : v) buf.write(x);
		return this;
	}

	// big-endian, as DataInputStream reads
	public AppDat s(int... v) {
		// s(0x1234) writes 12 34, and s(-1) writes ff ff.
		for (int x : v) b(x >> 8, x);
		return this;
	}

	/**
	 * s(v >> 16) writes the top two bytes and s(v) the low two: i(0x01020304) writes 01 02 03 04.
	 */
	public AppDat i(int v) { return s(v >> 16, v); }

	public AppDat f(float v) { return i(Float.floatToIntBits(v)); }

	// Util.getString: u16 byte length, UTF-8; null is written as length 0
	public AppDat str(String... v) {
		for (String x : v) {
			// null and "" both become length 0, which getString reads back as null.
			byte[] b = x == null ? new byte[0] : x.getBytes(StandardCharsets.UTF_8);
			s(b.length);
			buf.write(b, 0, b.length);
		}
		return this;
	}

	public byte[] bytes() {
		return buf.toByteArray();
	}

	public void write(File f) throws IOException {
		write(f, bytes());
	}

	// app header (SectionManager.load) ///////////////////////////////////////

	// magic, name, id, version, build time, languages, 8 flags
	public AppDat app(String name, String id, int buildTime, int nLangs) {
		// Exactly 10 ASCII bytes.
		buf.write("MAMTL_3.00".getBytes(StandardCharsets.US_ASCII), 0, 10);
		return str(name, id, "1.0").i(buildTime).b(nLangs).b(0, 0, 0, 0, 0, 0, 0, 0);
	}

	public AppDat shadings(int n) { return s(n); }

	public AppDat solid(int color) { return b(1).i(color); }

	// type 0 transparent, 1 solid, 2..5 gradients, 6 button highlight
	public AppDat shading(int type, int c1, int c2) {
		b(type);
		// Type 0 and types above 6 write the type byte alone.
		if (type == 1) i(c1);
		else if (type >= 2 && type <= 6) i(c1).i(c2);
		return this;
	}

	public AppDat resources(int n) { return s(n); }

	// type, online, filename; types 2,3,6,8 carry more (below)
	public AppDat res(int type, boolean online, String name) { return b(type, online ? 1 : 0).str(name); }

	public AppDat resText(String name) { return res(1, false, name); }

	public AppDat resImage(String name, int scale) { return res(2, false, name).b(1).s(scale); }

	// size: tiny, small, medium, big, gigant
	public AppDat resFont(String name, String size) { return res(3, false, name).str("arial", size); }

	public AppDat resCollection(String name) { return res(7, false, name); }

	// background, lineup, linedown, font colour, bold colour (shadings), font, bold font (font resources)
	public AppDat defaults(int bg, int lineUp, int lineDown, int color, int boldColor, int font, int boldFont) {
		return b(bg, lineUp, lineDown, color, boldColor, font, boldFont);
	}

	// a count byte and the styles (app style arrays, section styles)
	public AppDat styles(int... v) { return b(v.length).b(v); }

	// options-menu labels: literal text or "[N" (text item N of /ti<lang>)
	public AppDat labels(int shading, int fontColor, String... ids) {
		b(0, ids.length);
		// With no labels only the two bytes are written. Otherwise the labels end with a
		// zero-length string.
		if (ids.length > 0) b(shading, fontColor, 0).str(ids).str((String)null);
		return this;
	}

	public AppDat noAds() { return b(0); }

	// one AdMob code for Android (provider 0, platform 0, share 100)
	public AppDat ads(String unitId) { return ads(unitId, 0); }

	// platform 0 Android, 1 iOS
	public AppDat ads(String unitId, int platform) {
		// Must come before the sections: images() writes each section's ads byte only once this is
		// set.
		ads = true;
		return b(1, 1, 0, platform, 100).str(unitId);
	}

	public AppDat noWeb() { return b(0); }

	public AppDat web(String browserScript, String account) { return b(1).str(browserScript, account); }

	// then n popups: body(..), its elements, str(name)
	public AppDat popups(int n) { return b(n); }

	// then n bars: body(..), its elements, str(name)
	public AppDat appBars(int n) { return s(n); }

	public AppDat gcm(String serverURL, String projectID) {
		str(serverURL);
		// The project id is written only with a server URL.
		return serverURL == null ? this : str(projectID);
	}

	// loadingSection -1: none
	public AppDat sections(int start, int loading, int n) { return s(0, start, loading, n); }

	// section preamble (decodeSection) ///////////////////////////////////////

	// anchor: Back stops here
	public AppDat section(int type, boolean anchor, int nCommands) { return b(type, anchor ? 0 : 1, nCommands); }

	// subtype 0 basic, 1 list, 3 horizontal
	public AppDat menu(int subtype, boolean anchor, int nCommands) { return b(2, subtype, anchor ? 0 : 1, nCommands); }

	// label: index into labels()
	public AppDat cmd(int label, int action, String param) { return b(0, label).action(action, param); }

	// ms < 0: no timer
	public AppDat timer(int ms, int action, String param) {
		if (ms < 0) return b(-1);
		// The time must fit 16 bits. No timer is the single byte 0xff.
		return b(ms >> 8, ms).action(action, param);
	}

	// background shading (-1 default) and section styles
	public AppDat look(int bg, int... styles) { return b(bg).styles(styles); }

	// image < 0: no header; title null: no title
	public AppDat header(int image, String title) {
		if (image < 0) return b(0);
		b(1).s(image);
		// A title is 2, the string and four zero bytes. No title is a single 0.
		return title == null ? b(0) : b(2).str(title).b(0, 0, 0, 0);
	}

	// section or data view bars: name, position (0 top, 1 bottom), ...
	public AppDat bars(Object... namePos) {
		b(namePos.length / 2);
		// Pairs of String and Integer. An odd trailing name is not written.
		for (int k = 0; k < namePos.length; k += 2) str((String)namePos[k]).b((Integer)namePos[k + 1]);
		return this;
	}

	// background images of the section, then its ads byte when the app has ads
	public AppDat images(int... res) {
		b(res.length);
		for (int r : res) bareImage(r, null, 100, -1, null);
		// The ads byte appears only when ads() ran earlier on this writer.
		return ads ? b(sectionAds ? 1 : 0) : this;
	}

	// action byte and its parameter when Command.has_parameter says so
	public AppDat action(int action, String param) {
		b(action);
		// has_parameter is indexed by the action. A negative action writes 0xff and no parameter.
		return action >= 0 && Command.has_parameter[action] ? str(param) : this;
	}

	// elements (Element.decode, ElementBody.decode) //////////////////////////

	// element header
	public AppDat el(int perW, int hAlign, int vAlign, int hChild, int vChild, int shading, int focus, int action, String param) {
		return s(perW).b(hAlign, vAlign, hChild, vChild, shading, focus).action(action, param);
	}

	public AppDat el(int perW, int action, String param) { return el(perW, 0, 0, 0, 0, -1, -1, action, param); }

	// body payload (no type code): header and element count; then n elements
	public AppDat body(int shading, int action, String param, int n) {
		return el(100, 0, 0, 0, 0, shading, -1, action, param).b(n);
	}

	// text: text resource name (or "{param}"), collection field, font resource (-1 default)
	public AppDat text(String res, String field, int font, int action, String param) {
		return b(2).el(100, action, param).str(res, field).b(0, font, -1, -1);
	}

	public AppDat image(int res, String field, int perW, int action, String param) {
		return b(1).bareImage(res, field, perW, action, param);
	}

	// image payload without type code (section images, gallery)
	public AppDat bareImage(int res, String field, int perW, int action, String param) {
		return el(perW, 1, 0, 0, 0, -1, -1, action, param).s(res).str(field);
	}

	public AppDat counter(int font) { return b(3, font); }

	// reference: "*name" is mandatory
	public AppDat field(String title, String reference) {
		return b(4).el(100, -1, null).str(title, reference).b(1, 0, 1, 0, 0, 1);
	}

	// style 0 none, 1 solid, 2 dashed, 3 dotted, 4 shaded
	public AppDat line(int style) { return b(7).el(100, -1, null).s(0).b(style); }

	// src: URL or text resource with HTML
	public AppDat html(String src, String field) { return b(13).el(100, -1, null).str(src, field); }

	// operator 0 distance to the location field, 1 SUM(operand)
	public AppDat calc(String res, String field, int operator, String operand) {
		return b(12).el(100, -1, null).str(res, field).b(0, 0, -1, -1, operator).str(operand);
	}

	// then nRows row payloads: bareRow(..)
	public AppDat table(int nRows) { return b(10).s(100).b(nRows); }

	public AppDat row(int nBodies) { return b(11).bareRow(nBodies); }

	// then n body payloads (per_w: % of the row)
	public AppDat bareRow(int nBodies) { return el(100, -1, null).b(nBodies); }

	public AppDat cell(int perW, int n) { return el(perW, -1, null).b(n); }

	// switch: param is run with {self} on "set"; then nStates elements, then switchEnd
	public AppDat sw(int action, String param, int nStates) { return b(16).el(100, action, param).b(nStates); }

	public AppDat switchEnd(String reference, String field, int value) { return str(reference, field).b(value); }

	// section payloads ///////////////////////////////////////////////////////

	// menu (MenuSection.decode); then n option()
	public AppDat options(int n) { return b(0).s(n); }

	public AppDat option(String text, int action, String param) {
		str(text);
		// Action 9 takes "a b" as two shorts ("3 1" gives s(3, 1)). Two zero shorts end every
		// option.
		if (action == 9) b(9).s(Integer.parseInt(param.split(" ")[0]), Integer.parseInt(param.split(" ")[1]));
		else action(action, param);
		return s(0, 0);
	}

	// calendar (CalendarMenu.decode); then n event()
	public AppDat events(int n) { return b(0).s(n); }

	public AppDat event(int day, int month, int year, int action, String param) {
		// The year is stored minus 2000 in one byte, so only years 2000 to 2255 round-trip.
		b(day, month, year - 2000, action);
		// Only these actions carry a string parameter. place() adds action 10.
		return action == 1 || action == 4 || action == 6 || action == 7 ? str(param) : this;
	}

	// content 0 item text, 1 open link
	public AppDat rss(String url, int content) { return str(url).b(0, content).str(null, null); }

	public AppDat webPage(String url) { return str(url); }

	// orientation 2 landscape
	public AppDat video(int endAction, String endParam, int res, int orientation) {
		return action(endAction, endParam).s(res).b(1, 1, 100, orientation);
	}

	// image < 0: camera only
	public AppDat arCamera(int image) {
		b(1, 1, 1, 1).s(image);
		// The extra two bytes and the 60 follow only when there is an image.
		return image >= 0 ? b(1, 1).s(60) : this;
	}

	// image map (MapScreen.decode); then n node()
	public AppDat imageMap(int image, int nNodes) { return s(image, -1).b(0).s(nNodes); }

	// x, y in per mille; caller 1 default centre (2: append s(section).b(option))
	public AppDat node(int x, int y, int caller) { return s(x, y).b(caller); }

	public AppDat areas(int n) { return s(n); }

	// style 0 hidden, 1 border, 2 lighten, 3 darken, 4 target, 5 switch; w, h per mille
	public AppDat area(int node, int w, int h, int style, String text, int action, String param) {
		return s(node, w, h).b(style, 0).str(text).s(-1).action(action, param);
	}

	public AppDat routes(int n) { return b(n); }

	// route through nodes; steps solid, no colour
	public AppDat route(int style, int shading, int... nodes) {
		b(style, shading, nodes.length);
		// Each step is its node, bytes 0 and 1, then -1.
		for (int n : nodes) s(n).b(0, 1).s(-1);
		return this;
	}

	// online map (OnlineMapScreen.decode): type 0 road, 1 satellite; then nGroups group()
	public AppDat onlineMap(int zoom, int type, float lat, float lng, int nGroups) {
		// Floats are written as their IEEE bits, big-endian.
		return b(zoom, type).f(lat).f(lng).b(0, nGroups);
	}

	// then n place()
	public AppDat group(int collection, int nPlaces) { return s(collection, 0, nPlaces); }

	// item: row of the collection
	public AppDat place(int item, int action, String param) {
		s(item).b(0, action);
		if (action == 9) return s(Integer.parseInt(param.split(" ")[0]), Integer.parseInt(param.split(" ")[1]));
		return action == 1 || action == 4 || action == 6 || action == 7 || action == 10 ? str(param) : this;
	}

	public AppDat geoNodes(int n) { return s(n); }

	public AppDat geoNode(float lat, float lng, int caller) { return f(lat).f(lng).b(caller); }

	// data view section (DataViewSection.decode); then nFilters filter(), then views()
	public AppDat dataView(int collection, String orderField, int orderType, int nFilters) {
		return s(collection).str(orderField).b(orderType, nFilters);
	}

	// then n cond()
	public AppDat filter(int n) { return b(n); }

	// operator 0 include, 1 equal, 2 less, 3 more, 4 distance, 5 start with
	public AppDat cond(String field, int operator, String value, String required) {
		return str(field).b(operator).str(value, required);
	}

	public AppDat views(int n) { return b(n); }

	// view type 0 list, 1 detail, 2 calendar, 3 online map, 5 AR, 6 gallery, 7 OSM
	// (4 SVG map has no common part: write a body only); then noSearch() or search(), header(), bars()
	public AppDat view(int type, String id) { return b(type).str(id); }

	public AppDat noSearch() { return b(0); }

	// search box: body of n elements, then searchEnd()
	public AppDat search(int n) { return b(1).body(-1, -1, null, n); }

	// then nFilters filter()
	public AppDat searchEnd(String id, int nFilters) { return str(id).b(nFilters); }

	// packs and files ////////////////////////////////////////////////////////

	// FileSystem pack <name>.ndx/.fs: nfiles, nfiles+1 entries {u8 len, name, int offset}
	// sorted by name, the last one a sentinel "~" at the .fs length
	public static void pack(File dir, String name, Map<String, String> files) throws IOException {
		ByteArrayOutputStream fs = new ByteArrayOutputStream();
		// Index: the file count first. Each entry follows as a length byte, the name bytes and the
		// offset into .fs. Names must encode in under 256 bytes.
		AppDat ndx = new AppDat().i(files.size());
		// TreeMap sorts names by String.compareTo.
		for (Map.Entry<String, String> e : new TreeMap<String, String>(files).entrySet()) {
			byte[] n = e.getKey().getBytes(StandardCharsets.UTF_8);
			ndx.b(n.length).buf.write(n, 0, n.length);
			ndx.i(fs.size());
			fs.writeBytes(e.getValue().getBytes(StandardCharsets.UTF_8));
		}
		// The "~" sentinel's offset is the end of the last file: "a"="xy" and "b"="z" give a@0,
		// b@2, ~@3.
		ndx.b(1, '~').i(fs.size());
		write(new File(dir, name + ".ndx"), ndx.bytes());
		write(new File(dir, name + ".fs"), fs.toByteArray());
	}

	// text items "[N": names that sort in the order given
	public static Map<String, String> items(String... texts) {
		Map<String, String> m = new TreeMap<String, String>();
		// The zero padding keeps "0010" after "0009", so the order given holds for up to 10000
		// items.
		for (int k = 0; k < texts.length; k++) m.put(String.format("%04d", k), texts[k]);
		return m;
	}

	// name, content, name, content...
	public static Map<String, String> files(String... nameText) {
		Map<String, String> m = new TreeMap<String, String>();
		for (int k = 0; k < nameText.length; k += 2) m.put(nameText[k], nameText[k + 1]);
		return m;
	}

	public static void write(File f, byte[] b) throws IOException {
		// Makes the directories first, so f must have a parent.
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
	}
}
