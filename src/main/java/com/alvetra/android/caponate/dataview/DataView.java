/*
 * Base for the views a DataViewSection can show: it reads its settings from a binary stream, then
 * places named bars and an optional search container in a RelativeLayout around the section body.
 * decode must run before loadView or refreshView, because both read barNames, barPositions and
 * searchContainer, which decode fills. Top bars chain downward through lastTopBarId and bottom
 * bars chain upward through lastBottomBarId, and the search box goes below the last top bar.
 * unloadView resets both ids so that the next layout starts again from the parent edges.
 */
package com.alvetra.android.caponate.dataview;

import android.widget.RelativeLayout;

import com.alvetra.android.caponate.Header;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.tools.BarManager;
import com.alvetra.android.elements.ElementBar;
import com.alvetra.android.elements.ElementBody;
import com.alvetra.android.elements.ElementSearchContainer;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class DataView {
	public String id;
	public DataViewSection parent;
	public String sqlQuery = null;
	/**
	 * Subclass constructors set this to one of the VIEW_ constants below; for example, DataViewAR
	 * sets VIEW_AR.
	 */
	public byte type;
	public final static byte VIEW_MENU=0;
	public final static byte VIEW_INFO=1;
	public final static byte VIEW_CALENDAR=2;
	public final static byte VIEW_ONLINEMAP=3;
	public final static byte VIEW_SVGMAP=4;
	public final static byte VIEW_AR=5;
	public final static byte VIEW_GALLERY=6;
	public final static byte VIEW_OSMMAP=7;
	
	public boolean showSearch;
	public ElementSearchContainer searchContainer=null;
	
	public final static byte  SEARCH_FILTER=0;
	public final static byte  SEARCH_EMPTY=1;
	public final static byte SEARCH_FILTER_STACK=2;
	public short[] current_filter; // filtro actual
	public short current_filter_size; // nº de campos en el filtro actual
	
	// posiciones en las que se ponen las barras
	// 0 = arriba; 1 = abajo 
	public byte[] barPositions;
	/**
	 * Parallel to barPositions: index i of both arrays describes the same bar, and consecutive
	 * equal names are treated as one bar.
	 */
	public String[] barNames;
	
	public ElementBody baseBody;
	public short current_selected=-1; //para seleccionar el item (mediante clic)
	Header header;
	
	/**
	 * Id of the lowest top bar placed so far, or -1 when none is placed; the next top bar or the
	 * search container is laid out BELOW it.
	 */
	public int lastTopBarId=-1;
	/**
	 * Id of the highest bottom bar placed so far, or -1; the next bottom bar is laid out ABOVE it.
	 */
	public int lastBottomBarId=-1;
	
	/**
	 * Base for bar view ids: the bar at index i gets ID_BAR + i, so three bars get 50, 51 and 52,
	 * and a stacked search container gets 53.
	 */
	public static final int ID_BAR=50;
	
	
	public DataView(DataViewSection parent){
		this.parent=parent;
	}
	
	/**
	 * Reads a fixed order: the id string, a search flag byte (1 means shown) followed by the
	 * search container data, a header flag byte followed by the header, then a bar count byte and
	 * one name/position pair per bar. Subclasses read their own data after calling this.
	 */
	public void decode(DataInputStream dis) throws Exception{

		id=Util.getString(dis);
		
		showSearch= dis.readByte()==1;
		if (showSearch){
			searchContainer= new ElementSearchContainer(SectionManager.instance.activity);
			searchContainer.decode(dis);  //SEARCH_CONTAINER_BAR

		}
		
		byte has_header=dis.readByte(); //HEADER_IMAGE
		if (has_header>0){
			header= new Header();
			header.decode(dis);
		}
		
		
		// A count of zero leaves both arrays empty rather than null, and the loops in loadView and
		// refreshView rely on that.
		int nBars=dis.readByte(); //nBars
		barNames= new String[nBars];
		barPositions= new byte[nBars];

		if (nBars>0){

			for (int i=0;i<nBars;i++){
				barNames[i]= Util.getString(dis);
				barPositions[i]=dis.readByte();
			}
		}
	}
	
	/**
	 * Each distinct bar comes from BarManager, gets the section's collection and selected item, is
	 * sized to the display width and is then anchored. It relies on both last-bar ids still being
	 * -1 from construction or unloadView; otherwise the first bar attaches to an old id.
	 */
	public void loadView(RelativeLayout layout){
		RelativeLayout.LayoutParams rlp;
		
		if (barNames.length>0){
			for (int i=0;i<barNames.length;i++){

				//if the bar name is the same of the previous, the bar exists already
				if (i>0)
					if (barNames[i].equals(barNames[i-1]))
						continue;

				ElementBar bar=BarManager.getBar(barNames[i]);
				bar.setContent(parent.collection, parent.selected_item);
				bar.load(null, SectionManager.instance.getDisplayWidth());
				bar.refresh();
				
				rlp = new RelativeLayout.LayoutParams(bar.width,RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);

				// The id comes from the array index, not from the number of bars placed, so a
				// skipped duplicate leaves a gap in the ids.
				bar.view.setId(DataView.ID_BAR + i);
				
				// Any position other than 0 is handled as bottom. Bottom bars stack upward, so the
				// second bottom bar sits ABOVE the first.
				if (barPositions[i] == 0)
				{
					if (lastTopBarId == -1)
					{
						rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					}
					else
					{
						rlp.addRule(RelativeLayout.BELOW, lastTopBarId);
					}
										
					lastTopBarId=bar.view.getId();					
				}
				else
				{
					if (lastBottomBarId == -1)
					{
						rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);						
					}
					else
					{	
						rlp.addRule(RelativeLayout.ABOVE, lastBottomBarId);
					}	

					lastBottomBarId=bar.view.getId();
				}
					
				layout.addView(bar.view, rlp);
			}	
		}
		
		if (showSearch){
			searchContainer.load(parent, SectionManager.instance.getDisplayWidth());	
			// Id 1 is kept when no top bar exists. Otherwise the id moves past every bar id so it
			// cannot clash; with 2 bars it becomes 52.
			searchContainer.view.setId(1);
			rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (lastTopBarId==-1){
				rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				searchContainer.view.setId(1);
			} else {
				rlp.addRule(RelativeLayout.BELOW, lastTopBarId);
				searchContainer.view.setId(DataView.ID_BAR + barNames.length); // after every bar's id
			}
			// Recorded so that a subclass body, such as the calendar's day picker, anchors below
			// the search box instead of the bars.
			lastTopBarId=searchContainer.view.getId();
			layout.addView(searchContainer.view, rlp);
		}
		

	}
	
	public void refreshResource(){
		
	}
	
	/**
	 * Re-anchors the bars in the section's body_view without reloading their content: both ids
	 * restart at -1, and each bar is only refreshed. A bar view is added only when no view with
	 * its id is already in the layout, so bars already attached keep their earlier layout params.
	 */
	public void refreshView(){
		RelativeLayout layout=parent.body_view;
		lastTopBarId=-1;
		lastBottomBarId=-1;
		RelativeLayout.LayoutParams rlp;

		if (barNames.length>0){
			for (int i=0;i<barNames.length;i++){
				
				//if the bar name is the same of the previous, the bar exists already
				if (i>0)
					if (barNames[i].equals(barNames[i-1]))
						continue;
				
				ElementBar bar=BarManager.getBar(barNames[i]);
				bar.refresh();
				
				rlp = new RelativeLayout.LayoutParams(bar.width,RelativeLayout.LayoutParams.WRAP_CONTENT);
				rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);

				bar.view.setId(DataView.ID_BAR + i);
				
				if (barPositions[i] == 0)
				{
					if (lastTopBarId == -1)
					{
						rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					}
					else
					{
						rlp.addRule(RelativeLayout.BELOW, lastTopBarId);
					}
										
					lastTopBarId=bar.view.getId();
					
				}
				else
				{
					if (lastBottomBarId == -1)
					{
						rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);						
					}
					else
					{	
						rlp.addRule(RelativeLayout.ABOVE, lastBottomBarId);
					}
					
					lastBottomBarId=bar.view.getId();
				}
				
				if (layout.findViewById(bar.view.getId())==null)
					layout.addView(bar.view, rlp);

			}	
		}
		
		if (showSearch){
			searchContainer.load(parent, SectionManager.instance.getDisplayWidth());			
			searchContainer.view.setId(1);
			rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (lastTopBarId==-1){
				rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				searchContainer.view.setId(1);
			} else {
				rlp.addRule(RelativeLayout.BELOW, lastTopBarId);
				searchContainer.view.setId(DataView.ID_BAR + barNames.length); // after every bar's id
			}
			lastTopBarId=searchContainer.view.getId();
			// The search container is removed before being re-added so that it is never attached
			// twice when it is already in the layout.
			layout.removeView(searchContainer.view);
			layout.addView(searchContainer.view, rlp);
		}
		

	}
	
	public void unloadView(RelativeLayout layout){
		System.out.println("DATAVIEW unloadView");
		// Bars are removed by name. Resetting both ids afterwards lets the next loadView anchor
		// from the parent edges.
		BarManager.clearByNames(layout, barNames);
		lastTopBarId=-1;
		lastBottomBarId=-1;

		if (searchContainer!=null)
			searchContainer.unload();
		
		
		
	}
	
	public void selectItem(int id){}
	public void onLayout(boolean changed, int left, int top, int right, int bottom){}
	
	/**
	 * Forwarded only when the search box was decoded; otherwise the value is ignored. filter below
	 * follows the same rule.
	 */
	public void set(String value){
		if ((showSearch) && (searchContainer!=null))
			searchContainer.set(value);
	}
	
	public void filter(String value){
		if ((showSearch) && (searchContainer!=null))
			searchContainer.filter(value);
	}
	
}
