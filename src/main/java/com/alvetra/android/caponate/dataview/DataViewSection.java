/*
 * Shows one resource collection through several data views decoded from a stream, keeping a
 * history of visited views. decode reads the collection index, ordering, default filters and the
 * views; loadView loads the collection and shows views[0] through applyFilter, which filters the
 * collection and calls setView. setView parses an optional filter command, updates the viewTracker
 * history, unloads the old view, filters and orders the collection and loads the new view, while
 * back() pops the history into restoreView. selected_item, viewOK and currentDataView are shared
 * by all these paths, and setView changes nothing until body_view is non-null.
 */
package com.alvetra.android.caponate.dataview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.collection.CollectionFilter;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.caponate.tools.MessageManager;
import com.alvetra.android.util.BackgroundImageView;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.util.Vector;

public class DataViewSection extends Section {
	
	public DataViewSection() {
		sectionType = TYPE_DATAVIEW; 
		// Created here because back() and setView read the history before any view is loaded.
		viewTracker = new Vector();
	}
	
	/**
	 * Resolved in decode from an index into SectionManager.instance.resources.
	 */
	public ResourceCollection collection;
	
	/**
	 * Kept in stream order; views[0] is the view shown by every loadView.
	 */
	DataView[] views;
	public DataView currentDataView;
	/**
	 * Copy of selected_item saved when setView leaves a view.
	 */
	public short current_selected;
	
	/**
	 * Built by setView from a filter command; reset to null at the start of every setView call.
	 */
	CollectionFilter filter = null;

	String order_field;
	byte order_type;
	
	CollectionFilter[] filters;
	
	String last_search;

	/**
	 * Stays -1 until the first setView records the type of the view it leaves.
	 */
	public byte previousDataViewType = -1;
		
	@Override
	public void decode(DataInputStream dis){
		try{
			short c_index = dis.readShort();
			// A resource that is not a ResourceCollection throws here, and the catch below stops
			// decoding with the later fields unset.
			collection = (ResourceCollection)SectionManager.instance.resources[c_index];
			
			order_field = Util.getString(dis);
			order_type = dis.readByte();
			
			// For order types 3 and 4 GPS is started and a location requested while decoding.
			if(order_type == 3 || order_type == 4 ){

				//init GPS
				SectionManager.instance.startGPS();
				SectionManager.instance.myLocation.getLocation();
				
			}
			
			// The count is a signed byte, so at most 127 filters; each filter reads its own
			// payload after its type byte.
			byte n_filters = dis.readByte();
			filters = new CollectionFilter[n_filters];
			for(int f=0;f< n_filters;f++){
				filters[f] = new CollectionFilter(dis.readByte());
				filters[f].decode(dis);
			}
			
			byte n_views = dis.readByte();
			views = new DataView[n_views];
			
			DataView dv=null;
			
			// Each view is a one-byte type tag followed by that view's own data, read by
			// dv.decode, so views must be decoded in stream order.
			for(int v=0;v<n_views;v++){
				byte data_view_type = dis.readByte();
				switch(data_view_type){
					case DataView.VIEW_MENU:
						dv = new DataViewMenu(this);
						break;
					case DataView.VIEW_INFO:
						dv = new DataViewInfo(this);
						break;
					case DataView.VIEW_CALENDAR:
						dv = new DataViewCalendar(this);
						break;
					case DataView.VIEW_ONLINEMAP:
						dv = new DataViewOnlineMap(this);
						break;
					case DataView.VIEW_SVGMAP:
						dv = new DataViewSVGMap(this);
						break;
					case DataView.VIEW_AR:
						dv = new DataViewAR(this);
						break;
					case DataView.VIEW_GALLERY:
						dv = new DataViewGallery(this);
						break;
					case DataView.VIEW_OSMMAP:
						dv = new DataViewOSMMap(this);
						break;
				}
				dv.decode(dis);
				views[v] = dv;
			}
		}catch (Exception e) {
			// Any read error is printed and decoding stops, keeping only the fields filled so far.
			e.printStackTrace();
		}
	}
	
	boolean viewOK;
	
	public short selected_item = 0;

	@Override
	public void loadView(RelativeLayout main_layout) {
		super.loadView(main_layout);
		
		// Selection and history are reset so each load starts fresh at views[0].
		selected_item=0;
		applyAbsoluteFilterOnLoad = true;
		viewTracker.removeAllElements();
		
		viewOK = false;
		
		// Menu and map first views start with no item selected (-1), which route() treats as
		// nothing to route to.
		if(views[0].type == DataView.VIEW_MENU || views[0].type == DataView.VIEW_ONLINEMAP || views[0].type == DataView.VIEW_OSMMAP)
			selected_item = -1;
		
		currentDataView = views[0];
		
		// The collection must be loaded with its default filters before the first applyFilter
		// runs.
		collection.load(filters);
		
		if(currentDataView != null){		

			applyFilter(null);
			
		}
	}
	
	/**
	 * With a search box and no search text the collection's absolute filter is used; otherwise
	 * filters are cleared by passing null and the default filters reapplied, from last to first.
	 * Either way the current view is then redisplayed by id.
	 */
	public void applyFilter(String filter){
		last_search = filter;
		if(currentDataView.showSearch && filter == null){
			collection.applyAbsoluteFilter();
		}
		else{
			collection.applyFilter(null, false, false);
			if(filters != null){
				for(int f=filters.length-1;f>=0;f--){
					collection.applyFilter(filters[f], false, false);
				}
			}
		}
		
		setView(currentDataView.id);
	}
	
	@Override
	public void unloadView(RelativeLayout main_layout) {
		super.unloadView(main_layout);
		
		// The current view is unloaded before the body's children are removed and the collection
		// released.
		currentDataView.unloadView(body_view);
		
		body_view.removeAllViews();
		
		collection.unload();
	}
	
	/**
	 * Stack of visited view ids; its top is the view on screen.
	 */
	Vector<String> viewTracker;
		
	@Override		
	public boolean back() {
		// Example: history [a,b,c] pops c, reads b and pops it too, leaving [a]; restoreView
		// pushes b again, giving [a,b]. With one or no entries it returns false so the caller
		// handles back.
		if(viewTracker.size() > 1){
			viewTracker.removeElementAt(viewTracker.size()-1);
			String view_id = viewTracker.lastElement();
			viewTracker.removeElementAt(viewTracker.size()-1);	
			restoreView(view_id);
			
			return true;
		}
		return false;
	}
	
	/**
	 * Empty until the first view is shown; ShopSection compares it with "cart".
	 */
	String currentView = "";
	
	/**
	 * One-shot flag: forces the absolute filter on the next setView and is then cleared.
	 */
	public boolean emptyFilter = false;
	
	@Override
	public void setView(String id_with_parameters){
		
		String id_view;
		
		String command = null;
		
		// Text after the first space is a command. Example "list filter(city,op,A,B)" gives id
		// "list" and params [city,op,A,B], so a filter with two conditions, each on field city
		// with op's index in CollectionFilter.operators, one with value A and one with B.
		int fi = id_with_parameters.indexOf(" ");
		
		filter = null;
		
		if(fi >= 0){ //has parameters
			command = id_with_parameters.substring(fi+1);
			
			id_view = id_with_parameters.substring(0,fi);
		}else{
			id_view = id_with_parameters;
		}
		
		if(command != null){
			// "filter(field,operator,value1,value2,...)"
			if(command.startsWith("filter")){
			
				// The command needs "(" and ")" and at least two params; the number of conditions
				// is the param count minus 2.
				String params[] = command.substring(command.indexOf("(")+1,command.indexOf(")")).split(",");
				int nc = params.length;
				byte operator = (byte)Util.getIndex(CollectionFilter.operators, params[1]);
				filter = new CollectionFilter(nc - 2);
				
				for(int c=2, i=0;c<nc;c++,i++){
					filter.field[i] = params[0];
					filter.operator[i] = operator;
					filter.value[i] = params[c];
				}

				
			}
		}
		
		if(body_view != null){
			
			// If the id is already in the history, everything from its last occurrence on is
			// removed before it is pushed. Example: [a,b,c] with setView("b") becomes [a] and then
			// [a,b], so revisiting rewinds instead of growing.
			int i = viewTracker.size()-1;
			
			while(i >=0 && !viewTracker.elementAt(i).equals(id_view)) i--;
			
			if(i>=0){
				int vs = viewTracker.size();
				for(int cx=vs-1;cx>=i;cx--){
	
					viewTracker.removeElementAt(cx);
				}
			}
			
			
			viewTracker.addElement(id_view);
			
			// Published before the new view loads.
			SectionManager.nextDataViewId = id_view;
			
			// The old view is unloaded only if its load finished; its selection is saved so
			// restoreView can put it back.
			if(viewOK){
				if(currentDataView != null){
					
					currentDataView.current_selected = selected_item;
					current_selected = selected_item; 
					
					currentDataView.unloadView(body_view);
				}
			}
			viewOK = false;
			
			body_view.removeAllViews();
			
			if(imageElements != null){
				biv = new BackgroundImageView(SectionManager.instance.activity);
				biv.load(imageElements,body_width);
				
				body_view.addView(biv);
			}
			
			// Records the type of the view being left; currentDataView must be non-null here.
			previousDataViewType = currentDataView.type;
			
			// getDataView returns null for an id that matches no view.
			currentDataView = getDataView(id_view);
	 
			loadHeader();

			
			// A filter command clears existing and default filters, so only the command's
			// conditions apply.
			if(filter != null){
				if(command.startsWith("filter")){
					collection.clearFilter();
					collection.clearDefaultFilters();
				}
				collection.applyFilter(filter,true,false);
			}						
	
			
			if(order_field!=null){
				collection.order(order_field, order_type);
			}
			
			// && binds before ||: the absolute filter runs when (search shown and
			// applyAbsoluteFilterOnLoad) or emptyFilter. Otherwise the query is run and stored on
			// the view so restoreView can rerun it.
			if(currentDataView.showSearch && applyAbsoluteFilterOnLoad || emptyFilter){
	
				collection.applyAbsoluteFilter();
				emptyFilter = false;
			}
			else{
			
				
				currentDataView.sqlQuery = collection.doSQL();
				
			}
			
			currentDataView.loadView(body_view);
			
			// Forces a layout pass so onLayout sees the new view.
			SectionManager.instance.layout_sections.forceLayout();
			
			viewOK = true;
			
			
			currentView = id_view;
					
		}
	}
	
	/**
	 * Like setView but without command parsing or history rewinding: it pushes the id that back()
	 * popped and restores the view's saved selection and query.
	 */
	public void restoreView(String id_view)
	{
		SectionManager.nextDataViewId = id_view;
		
		if(viewOK)
		{
			if(currentDataView != null)
			{
				currentDataView.current_filter = null;
				currentDataView.unloadView(body_view);
			}		
		}
		viewOK = false;
		body_view.removeAllViews();
		
		if(this.imageElements != null)
		{
			biv = new BackgroundImageView(SectionManager.instance.activity);
			biv.load(this.imageElements,this.body_width);
			body_view.addView(biv);
		}
		
		this.viewTracker.addElement(id_view);
		currentDataView = getDataView(id_view);
		selected_item = currentDataView.current_selected;
		if(currentDataView.showSearch && applyAbsoluteFilterOnLoad)
		{
			collection.applyAbsoluteFilter();
		}
		else
		{		
			// Rerunning the stored query shows the same rows as when the view was left; a view
			// without one builds and stores it.
			if(currentDataView.sqlQuery != null)
				collection.doSQL(currentDataView.sqlQuery);	
			else
				currentDataView.sqlQuery = collection.doSQL();
		}
		
		currentDataView.loadView(body_view);
		loadHeader();
		
		SectionManager.instance.layout_sections.forceLayout();
		viewOK = true;
		currentView = id_view;
	}
	
	/**
	 * Searches from the end, so with duplicate ids the last view wins; returns null when none
	 * matches.
	 */
	public DataView getDataView(String id){
		for(int i = views.length-1;i>=0;i--){
			if(views[i].id.equals(id)){
				return views[i];
			}
		}
		return null;
	}

	@Override
	public void route() {
		// Coordinates are in microdegrees and divided by 1E6, e.g. 41890000 gives 41.89. With a
		// last known location both start and destination are sent, otherwise only the destination;
		// the Maps activity is chosen by explicit class name.
		if(selected_item >= 0){
			GeoPoint destination = collection.getLocation(selected_item);
			if(destination != null  && SectionManager.instance.lastLocation != null){
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
				Uri.parse("http://maps.google.com/maps?saddr="+SectionManager.instance.lastLocation.getLatitude()+","+SectionManager.instance.lastLocation.getLongitude()+"&daddr="+(destination.getLatitudeE6()/1E6)+","+(destination.getLongitudeE6()/1E6)));
				intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
				SectionManager.instance.activity.startActivity(intent);
			}
			else if(destination != null){
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
				Uri.parse("http://maps.google.com/maps?daddr="+(destination.getLatitudeE6()/1E6)+","+(destination.getLongitudeE6()/1E6)));
				intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
				SectionManager.instance.activity.startActivity(intent);
			}
		}		
	}

	@Override
	public void mylocation() {
		// Only the two map view types handle this; other types ignore it.
		if(currentDataView != null){
			switch(currentDataView.type){
				case DataView.VIEW_ONLINEMAP:
					((DataViewOnlineMap)currentDataView).mylocation();
					break;
				case DataView.VIEW_OSMMAP:
					((DataViewOSMMap)currentDataView).mylocation();
					break;
			}
		}
	}
	
	@Override
	public void gotLocation(Location location) {
		if(currentDataView != null){
			
			switch(currentDataView.type){
				case DataView.VIEW_ONLINEMAP:
					((DataViewOnlineMap)currentDataView).gotLocation(location);
					break;
				case DataView.VIEW_OSMMAP:
					((DataViewOSMMap)currentDataView).gotLocation(location);
					break;
			}
			
		}		
	}
	
	
	
	
	@Override
	@SuppressLint("WrongCall")
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {		
		super.onLayout(changed, left, top, right, bottom);
		// The single & evaluates both operands. Calendar and OSM views get their own layout pass,
		// and the search box height is added to topBarsAndHeaderHeight.
		if(currentDataView  != null & viewOK){
			if(currentDataView.type == DataView.VIEW_CALENDAR || currentDataView.type == DataView.VIEW_OSMMAP){
				currentDataView.onLayout(changed, left, top, right, bottom);
			}
			
			if(currentDataView.showSearch && currentDataView.searchContainer != null){
				topBarsAndHeaderHeight += currentDataView.searchContainer.getHeight();
			}
			
			
		}		
	}

	@Override
	public void refreshResource() {
		if(currentDataView != null){
			
			// Non-map views are rebuilt through applyFilter; map views re-query and refresh in
			// place. An empty menu result then posts a no-results toast to the loader handler.
			if(currentDataView.type != DataView.VIEW_ONLINEMAP && currentDataView.type != DataView.VIEW_OSMMAP){
				applyFilter(null);
			}else{
				if(currentDataView.showSearch && applyAbsoluteFilterOnLoad){
					collection.applyAbsoluteFilter();
				}else{
					currentDataView.sqlQuery = collection.doSQL();
				}
				currentDataView.refreshResource();
			}
			if(currentDataView.type == DataView.VIEW_MENU && collection.cursor.getCount()<=0){
				Message msg = new Message();
				Bundle b = new Bundle();
				b.putString("message", MessageManager.getInstance().getNoResultsFound());
				msg.setData(b);
				msg.what = SectionManager.SHOW_TOAST;				
				SectionManager.instance.loader_handler.sendMessage(msg);
			}
				
		}
	}
	
	public void loadHeader(){
		if(header_image!=null){
			// The view's own header takes precedence over the section header; the image is
			// reloaded only when its resource differs. body_top grows by the header height and
			// body_height becomes display height minus body_top.
			if(currentDataView.header != null && header_image.resource != SectionManager.instance.resources[currentDataView.header.resource_index]){
				
				header_image.resource = (ResourceImage)SectionManager.instance.resources[currentDataView.header.resource_index];
				header_image.load(this.body_width);
				header_image.refresh();
			}else if(header != null  && header_image.resource != SectionManager.instance.resources[header.resource_index]){
				
				header_image.resource = (ResourceImage)SectionManager.instance.resources[header.resource_index];
				header_image.load(this.body_width);
				header_image.refresh();
			}
			body_top += header_image.height;
			body_height = (short) (SectionManager.instance.getDisplayHeight()-body_top);
		}
	}

	public void selectItem(int i){
		if(currentDataView != null)
			currentDataView.selectItem(i);
	}
	
	/**
	 * Set back to true by every loadView.
	 */
	public boolean applyAbsoluteFilterOnLoad = true;
	
	
		
	
	@Override
	public void refreshView() {
		
		System.out.println("DataViewSection REFRESHVIEW");
		super.refreshView();
		currentDataView.refreshView();
		
	}
	
	@Override
	public void set(String parameters)
	{
		try
		{
			char delimiter = ' ';
			// A first token starting with "(" is an update. Example "(done) 1" gives field done
			// and value 1, so UPDATE items SET "done"= 1 WHERE capoID= the selected row's id. The
			// value must parse as a byte (-128 to 127); any error is only logged. Other input goes
			// to the current view.
			char c = parameters.split(Character.toString(delimiter))[0].charAt(0);
			if(c == '(')
			{
          				   				
				// "set (field) value"
				String str_value = parameters.split(Character.toString(delimiter))[1];
				byte value = Byte.parseByte(str_value);
				String field = parameters.split(Character.toString(delimiter))[0];
				field = field.substring(1,field.length()-1);
				
				// The query is rerun so the cursor reflects the current filter before it is moved
				// to selected_item.
				collection.doSQL();
				collection.cursor.moveToFirst();
				
				collection.cursor.moveToPosition(selected_item);
				int index = collection.getFieldIndex("capoID");
				
				int capoID = collection.cursor.getInt(index);
				
				String sqlSentence = "UPDATE items SET " + quoteIdentifier(field) + "= " + value + " WHERE capoID= " + capoID;
			    
		    	collection.doSQLUpdate(sqlSentence);

			}
			else
			{
				currentDataView.set(parameters);
			}
		} 
		catch (Exception e) 
		{
			Log.e("Switch Set","Error on Switch Set");
		}
	}
	
	// Quotes a column name for use as an SQL identifier
	private static String quoteIdentifier(String name)
	{
		// Embedded quotes are doubled, e.g. a"b becomes "a""b".
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	@Override
	public void filter(String parameters)
	{
		currentDataView.filter(parameters);
	}
	
	/**
	 * Empty here; ShopSection supplies the shop behaviour.
	 */
	@Override
	public void buy(String amount)
	{
	}
	
	@Override
	public void unbuy(String amount)
	{
	}

	@Override
	public void cart(String amount)
	{
	}

	@Override
	public void checkout(String target)
	{
	}

	public void next() {
		// setView rewinds to the top id and pushes it again, so the history does not grow;
		// selection stays within 0 to size-1.
		if(selected_item < (collection.size()-1)){
			selected_item++;			
			setView(viewTracker.elementAt(viewTracker.size()-1));
		}
		
	}
	
	public void previous() {
		if(selected_item > 0){
			selected_item--;			
			setView(viewTracker.elementAt(viewTracker.size()-1));
		}
	}

}
