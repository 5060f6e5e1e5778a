/*
 * Reads a collection from the "items" table of an SQLite file through SQLiteManager. load opens
 * the file, reads optional field types, builds the default conditions and runs the first query.
 * Filters and orders are kept as SQL fragments: default conditions from the section,
 * whereConditions from searches, and an order field and type. doSQL joins them into one SELECT and
 * replaces the shared cursor. Item getters move that cursor to a row and read a column. Every
 * public method is synchronized on the collection, so cursor moves and requeries do not
 * interleave.
 */
package com.alvetra.android.caponate.collection;

import android.database.Cursor;

import com.google.android.maps.GeoPoint;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.resource.Resource;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.caponate.resource.ResourceText;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

// A collection is the table "items" of the SQLite file <name>.db (copied from the assets by SQLiteManager)
public class ResourceCollection extends Resource {
	
	// field type codes
	private static final int FIELD_DATE = 3;			// epoch seconds
	/**
	 * Used by getResource when kind is -1: type 6 gives a text resource, any other type gives an
	 * image.
	 */
	private static final int FIELD_TEXT_RESOURCE = 6;	// the cell names a text resource
	
	public Cursor cursor;
	public Vector<String> fieldList;
	public Vector<String> whereConditions = new Vector<String>();
	
	// the section's own filters, kept apart from the search filters
	private Vector<String> defaultConditions = new Vector<String>();
	
	private String order_field;
	/**
	 * Codes 0 to 4 as listed above order. 0, or a null order_field, falls back to capoID order.
	 */
	private byte order_type;
	
	/**
	 * Opened in load and closed in unload. Query methods need load to have run first.
	 */
	private SQLiteManager sqlManager;
	
	// field types, from the optional table fields(name, type)
	private Hashtable<String,Integer> fieldTypes;
	
	// first field with <field>_lat/<field>_lng columns
	private String locationField;
	
	public ResourceCollection(String name, boolean isOnline) {
		type = TYPE_COLLECTION;
		filename = name;
		this.isOnline = isOnline;
		
		// opened here, before SectionManager stores appBuildTime, so an updated asset gets copied again
		SQLiteManager m = new SQLiteManager(SectionManager.instance.activity);
		// Opening copies the database when needed. It is closed at once, and load reopens it
		// later.
		m.open(name, isOnline);
		m.close();
	}
	
	public void load() {
		load(null);
	}
	
	public synchronized void load(CollectionFilter[] defaults) {
		sqlManager = new SQLiteManager(SectionManager.instance.activity);
		// Opened before the fields table is read and before doSQL, both of which use this manager.
		sqlManager.open(filename, isOnline);
		
		fieldTypes = new Hashtable<String,Integer>();
		try {
			// A missing table throws, and the catch leaves fieldTypes empty, so getFieldType
			// returns 0 for every field.
			Cursor c = sqlManager.rawQuery("SELECT name, type FROM fields");
			while (c.moveToNext())
				fieldTypes.put(c.getString(0), c.getInt(1));
			c.close();
		} catch (Exception e) {
			// no types table: every field is type 0
		}
		
		// Both condition lists are rebuilt, so reloading drops earlier search filters too.
		whereConditions.clear();
		defaultConditions.clear();
		if (defaults != null) {
			for (int f = 0; f < defaults.length; f++) {
				String condition = getCondition(defaults[f]);
				if (condition != null)
					defaultConditions.addElement(condition);
			}
		}
		order_field = null;
		order_type = 0;
		
		// Runs with the default conditions and capoID order. The column list below comes from this
		// cursor.
		doSQL();
		
		fieldList = new Vector<String>(Arrays.asList(cursor.getColumnNames()));
		locationField = null;
		// Keeps the first column whose name plus "_lat" is also a column. With columns name, place
		// and place_lat, locationField is "place".
		for (int i = 0; i < fieldList.size() && locationField == null; i++) {
			if (fieldList.contains(fieldList.get(i) + "_lat"))
				locationField = fieldList.get(i);
		}
		isLoaded = true;
	}
	
	public synchronized void unload() {
		if (cursor != null)
			cursor.close();
		cursor = null;
		if (sqlManager != null)
			sqlManager.close();
		sqlManager = null;
		isLoaded = false;
	}
	
	public synchronized int size() {
		if (cursor == null) return 0;
		return cursor.getCount();
	}
	
	/**
	 * Case-insensitive match. Returns -1 when no column has that name.
	 */
	public synchronized byte getFieldIndex(String fieldId) {
		for (int i = 0; i < fieldList.size(); i++) {
			if (fieldList.get(i).equalsIgnoreCase(fieldId))
				return (byte)i;
		}
		return -1;
	}
	
	public synchronized int getFieldType(int field) {
		if (field < 0 || field >= fieldList.size()) return 0;
		Integer t = fieldTypes.get(fieldList.get(field));
		return t == null ? 0 : t;
	}
	
	public synchronized String getText(int item, int field) {
		// Out-of-range rows and NULL cells both give "", so callers need no null check.
		if (cursor == null || item < 0 || item >= cursor.getCount()) return "";
		cursor.moveToPosition(item);
		String s = cursor.getString(field);
		if (s == null) return "";
		if (getFieldType(field) == FIELD_DATE)
			return DateFormat.getDateInstance().format(new Date(cursor.getLong(field) * 1000L));
		return s;
	}
	
	// kind: 2 text, 3 image, -1 from the field type
	public synchronized Resource getResource(int item, int field, int kind) {
		String value = getText(item, field);
		// An empty or NULL cell gives no resource.
		if (value.length() == 0) return null;
		if (kind == -1)
			kind = getFieldType(field) == FIELD_TEXT_RESOURCE ? 2 : 3;
		Resource r;
		if (kind == 2) {
			r = new ResourceText();
		} else {
			r = new ResourceImage();
			((ResourceImage)r).scale = 100;
		}
		r.filename = value;
		// A value starting with "http" is fetched online. Anything else is taken as a local file
		// name.
		r.isOnline = value.startsWith("http");
		return r;
	}
	
	public synchronized Resource getResourceFromFileName(int item, int field, int kind) {
		return SectionManager.instance.getResourceByFileName(getText(item, field));
	}
	
	public synchronized GeoPoint getLocation(int item) {
		if (locationField == null) return null;
		return getLocation(item, getFieldIndex(locationField));
	}
	
	// the field holds "lat,lng" in degrees
	public synchronized GeoPoint getLocation(int item, int field) {
		String s = getText(item, field);
		// For "45.5, 9.2" this gives GeoPoint(45500000, 9200000), in microdegrees. A value without
		// a comma gives null.
		int comma = s.indexOf(',');
		if (comma < 0) return null;
		double lat = Double.parseDouble(s.substring(0, comma).trim());
		double lng = Double.parseDouble(s.substring(comma + 1).trim());
		return new GeoPoint((int)(lat * 1E6), (int)(lng * 1E6));
	}
	
	// days ("yyyy-MM-dd", local time) that have items, with their count
	public synchronized Hashtable<String,Integer> getDates(String fieldId) {
		Hashtable<String,Integer> dates = new Hashtable<String,Integer>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Only the default conditions apply, so search filters do not reduce the days listed.
		Cursor c = doSQLGetCursor("SELECT " + fieldId + " FROM items" + getWhere(defaultConditions, null));
		while (c.moveToNext()) {
			if (c.isNull(0)) continue;
			// Two items at 10:00 and 18:00 on the same local day both map to one key, which gets
			// count 2.
			String day = sdf.format(new Date(c.getLong(0) * 1000L));
			Integer n = dates.get(day);
			dates.put(day, n == null ? 1 : n + 1);
		}
		c.close();
		return dates;
	}
	
	// replace: drop the current conditions first; null clears them
	public synchronized void applyFilter(CollectionFilter f, boolean replace, boolean unused) {
		// A null filter always clears the list. A non-null filter clears it first only when
		// replace is true.
		if (f == null || replace)
			whereConditions.clear();
		if (f == null) return;
		String condition = getCondition(f);
		if (condition != null)
			whereConditions.addElement(condition);
	}
	
	// runs the query with the default filters only, keeping whereConditions
	public synchronized void applyAbsoluteFilter() {
		// Replaces the cursor but leaves order settings and whereConditions as they are for the
		// next doSQL.
		doSQL("SELECT * FROM items" + getWhere(defaultConditions, null) + getOrder());
	}
	
	public synchronized void clearFilter() {
		whereConditions.clear();
	}
	
	public synchronized void clearDefaultFilters() {
		defaultConditions.clear();
	}
	
	// type: 0 none, 1 ascending, 2 descending, 3 nearest first, 4 farthest first
	public synchronized void order(String field, byte type) {
		order_field = field;
		order_type = type;
	}
	
	public synchronized String doSQL() {
		// Defaults come first, then search conditions, all joined with AND.
		String sql = "SELECT * FROM items" + getWhere(defaultConditions, whereConditions) + getOrder();
		doSQL(sql);
		return sql;
	}
	
	public synchronized void doSQL(String sql) {
		if (cursor != null)
			cursor.close();
		// The old cursor is closed first, so row indexes from it no longer apply.
		cursor = sqlManager.rawQuery(sql);
	}
	
	public synchronized void doSQLUpdate(String sql) {
		sqlManager.execSQL(sql);
	}
	
	public synchronized Cursor doSQLGetCursor(String sql) {
		// The caller owns the returned cursor and must close it. The shared cursor is not touched.
		return sqlManager.rawQuery(sql);
	}
	
	private String getWhere(Vector<String> a, Vector<String> b) {
		Vector<String> all = new Vector<String>(a);
		if (b != null) all.addAll(b);
		// Defaults ["(a)"] and conditions ["(b)"] give " WHERE (a) AND (b)". Two empty lists give
		// "".
		return all.size() == 0 ? "" : " WHERE " + String.join(" AND ", all);
	}
	
	// stored order (capoID) unless an order is set; ties keep the stored order; nearest first puts items without a location last (DESC does already)
	private String getOrder() {
		if (order_field == null || order_type <= 0) return " ORDER BY capoID";
		switch (order_type) {
			case 1: return " ORDER BY " + order_field + ", capoID";
			case 2: return " ORDER BY " + order_field + " DESC, capoID";
			// "IS NULL" is 0 for rows with a latitude and 1 for rows without, so located rows sort
			// first.
			case 3: return " ORDER BY " + order_field + "_lat IS NULL, " + getDistance(order_field) + ", capoID";
			case 4: return " ORDER BY " + getDistance(order_field) + " DESC, capoID";
		}
		return " ORDER BY capoID";
	}
	
	// squared distance in degrees from the user's position (longitude scaled by cos(lat))
	private String getDistance(String field) {
		// SectionManager keeps the position in microdegrees. Dividing by 1E6 turns 45500000 into
		// 45.5.
		double lat = SectionManager.instance.latitude / 1E6;
		double lng = SectionManager.instance.longitude / 1E6;
		double k = Math.cos(Math.toRadians(lat));
		String dlat = "(" + field + "_lat - (" + lat + "))";
		String dlng = "(" + field + "_lng - (" + lng + "))";
		// At latitude 60, cos is 0.5, so longitude differences count a quarter as much when
		// squared. This keeps east-west and north-south degrees comparable.
		return "(" + dlat + "*" + dlat + " + " + dlng + "*" + dlng + "*" + (k * k) + ")";
	}
	
	// the conditions of one filter ORed; null when none is active
	private String getCondition(CollectionFilter f) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < f.field.length; i++) {
			// A negative operator or a null value marks an unused slot of the filter.
			if (f.operator[i] < 0 || f.value[i] == null) continue;
			String c = getCondition(f.field[i], f.operator[i], f.value[i]);
			if (c == null) continue;
			if (sb.length() > 0) sb.append(" OR ");
			sb.append(c);
		}
		if (sb.length() == 0) return null;
		return "(" + sb + ")";
	}
	
	private String getCondition(String field, byte operator, String value) {
		// Single quotes are doubled for SQL literals, so O'Brien becomes O''Brien.
		String v = value.replace("'", "''");
		boolean number = isNumber(value);
		switch (operator) {
			case CollectionFilter.OP_INCLUDES:
				return "lower(" + field + ") LIKE '%" + v.toLowerCase() + "%'";
			case CollectionFilter.OP_EQUALS:
				// a date matches the whole day
				Integer t = fieldTypes.get(field);
				if (number && t != null && t == FIELD_DATE) {
					// The value is truncated to whole seconds. The match covers [day, day +
					// 86400), one day of 86400 seconds.
					long day = (long)Double.parseDouble(value);
					return "(" + field + " >= " + day + " AND " + field + " < " + (day + 86400) + ")";
				}
				return "lower(" + field + ") = '" + v.toLowerCase() + "'";
			case CollectionFilter.OP_LESS_THAN:
				return field + " < " + (number ? value : "'" + v + "'");
			case CollectionFilter.OP_MORE_THAN:
				return field + " > " + (number ? value : "'" + v + "'");
			case CollectionFilter.OP_DISTANCE:
				// value in km; 1 degree is about 111.32 km
				if (!number) return null;
				// 11.132 km gives 0.1 degrees. The squared distance is then compared with 0.01.
				double d = Double.parseDouble(value) / 111.32;
				return getDistance(field) + " <= " + (d * d);
			case CollectionFilter.OP_START_WITH:
				return "lower(" + field + ") LIKE '" + v.toLowerCase() + "%'";
		}
		return null;
	}
	
	private static boolean isNumber(String s) {
		// Accepts "12" and "-3.5" but not "3.", ".5" or "1e5". Leading and trailing spaces are
		// ignored.
		return s.trim().matches("-?\\d+(\\.\\d+)?");
	}
}
