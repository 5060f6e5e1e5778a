/*
 * Shows a Google map for this section and fills it from a binary description that decode reads:
 * start zoom, map type and centre, places taken from a resource collection, geographic nodes, and
 * routes built from those nodes. decode must run before loadView, because loadView uses the
 * decoded arrays. loadView attaches the shared MapView and stacks the overlays: routes, then the
 * user's position, then the place pins, which refreshResource adds at its end. Taps on a pin reach
 * selectItem through a Handler, and selectItem fills a MapDialogView with the place's image and
 * text. mylocation starts a thread that asks for a GPS fix every 3 s until unloadView clears
 * gps_on.
 */
package com.alvetra.android.caponate.section;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.alvetra.android.caponate.Action;
import com.alvetra.android.caponate.App;
import com.alvetra.android.caponate.Command;
import com.alvetra.android.caponate.MapDialogView;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.caponate.resource.ResourceText;
import com.alvetra.android.elements.ElementBody;
import com.alvetra.android.elements.ElementImage;
import com.alvetra.android.elements.ElementRow;
import com.alvetra.android.elements.ElementText;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.util.List;

public class OnlineMapScreen extends Section {
	public static final byte TYPE_ROADMAP = 0;
	
	/**
	 * Only MAP_SATELLITE and MAP_HYBRID switch satellite imagery on in loadView; every other
	 * value, TYPE_ROADMAP included, shows the plain map.
	 */
	public static final byte MAP_SATELLITE = 1;
	public static final byte MAP_HYBRID = 2;
	public static final byte MAP_TERRAIN = 3;
	public static final byte MAP_EARTH = 4;
	
	public static final byte NODE_LAT =0;
	public static final byte NODE_LNG = 1;
	
	/**
	 * Column positions inside each row of steps: node index, stop flag, node style and node
	 * colour.
	 */
	public static final byte STEP_NODE =0;
	public static final byte STEP_STOP = 1;
	public static final byte STEP_STYLE = 2;
	public static final byte STEP_COLOR = 3;
	
	/**
	 * Values of the STEP_STYLE column, as drawNode interprets them.
	 */
	public static final byte STEP_STYLE_HIDDEN = 0;
	public static final byte STEP_STYLE_SOLID = 1;
	public static final byte STEP_STYLE_STRONG = 2;
	public static final byte STEP_STYLE_OUTLINED = 3;	
	
	
	//MAP
	public static final byte NAV_FREE = 0; //ROAMING
	public static final byte NAV_ROUTES = 1; //FOLLOW PRESET ROUTES
	public static final byte NAV_AREAS = 2; //KEEP INSIDE MAP AREA
	
	
	MapView map;
	MapController control;
	
	/**
	 * Start centre in microdegrees (degrees × 1e6), the integer unit GeoPoint takes.
	 */
	int lat_0,lng_0;
	
	byte type_map;
	
	byte zoom;
	byte navigation ;
	
	RelativeLayout mapLayout;
	
	ElementBody dialogBody;
	MapDialogView dialogView;
	
	ResourceCollection collection;
	CustomItemizedOverlay itemizedOverlay;
	
	List<Overlay> mapOverlays;
	
	MyLocationOverlay mylocationOverlay;
	RoutesOverlay routesOverlay;
	
	short nPlaces;
	/**
	 * Per node: CALLER_DEFAULT or CALLER_SECTION. caller_parameter[ii] holds {section id, option}
	 * only for CALLER_SECTION nodes and stays null otherwise.
	 */
	byte[] caller_type;
	short[][] caller_parameter;
	GeoPoint[] nodes;
	Place[] places;
	byte nRoutes;
	byte[] routes_color;
	byte[] routes_style;
	
	/**
	 * steps[route][step] is a 4-short row indexed by the STEP_* constants.
	 */
	short[][][] steps;
	
	
	Place selected_place;
	Place p;
	Place center_place = null;
	
	/**
	 * In loadView this holds a node index. refreshResource reuses it for a place index, and a
	 * value still below 0 there means nothing was chosen.
	 */
	int center_node;
	int target_node;
	/**
	 * loadView fills this with a default node and then resets it to -1, so that refreshResource
	 * can reuse it for a default place.
	 */
	int default_center = -1;
	short nNodes;
	
	/**
	 * Section id of the screen that opened this one. Matching it against the stored caller
	 * parameters chooses the start centre; loadView reads it again each time the view loads.
	 */
	int caller = SectionManager.instance.getCallerId();
	
	//vars of gps
	volatile boolean gps_on;
	/**
	 * When true, the next GPS fix recentres the map once. Any user pan or redraw reported by the
	 * pin overlay clears it.
	 */
	boolean show_location,gps_anchor;
	Thread threadLocation;
	
	//SUPP CONST=CALLER VALUES
    public final static byte CALLER_DEFAULT = 1;
    public final static byte CALLER_SECTION = 2;
	
	public OnlineMapScreen(){
		sectionType=TYPE_MAP_ONLINE;
	}	
	
	/**
	 * Reads fields in a fixed order, and each read depends on the ones before it. For example, a
	 * place's caller type decides whether 3 more bytes follow, and its action code decides which
	 * parameter follows.
	 */
	public void decode(DataInputStream dis){
		
		int ii, jj;
		
		// Any exception, including a truncated stream, ends decoding silently. Fields read before
		// that point keep their values, and the rest keep their defaults.
		try {
			//MAP SETTINGS
			zoom = dis.readByte();
			type_map = dis.readByte();
			// Float degrees become int microdegrees, the same unit as lat_0/lng_0 and every node.
			lat_0=Util.getMicroDegrees(dis.readFloat());
			lng_0=Util.getMicroDegrees(dis.readFloat());
			
			//MAP NAVIGATION
			navigation = dis.readByte();
			// The byte is still read so the stream stays aligned, but navigation is then forced to
			// NAV_FREE.
			navigation=0;
			
			//PLACES SETTINGS
			int placesgroups = dis.readByte();
			
			int collection_index;
			nPlaces=0;
			for(ii=0;ii<placesgroups;ii++){
				collection_index=dis.readShort();
				// The group's short is an index into the global resource table, and the entry
				// there must be a ResourceCollection.
				collection  = (ResourceCollection)SectionManager.instance.resources[collection_index];   			
				dis.readShort(); //SORT ORDER. NOT USED  
				 
				nPlaces =dis.readShort();
				// Each place's item identifies an entry of collection; refreshResource and
				// selectItem look the place up by that item.
				places = new Place[nPlaces];
				
				for(jj=0;jj<nPlaces;jj++){
					Place p = places[jj] = new Place();
					p.item = dis.readShort();			
					p.caller_type = dis.readByte();
					
					if  ( p.caller_type ==  CALLER_DEFAULT) {
						
					} else if  ( p.caller_type == CALLER_SECTION ) {
						short caller_p1 = dis.readShort();
						// readByte is signed, so a stored 0xFF becomes -1. loadView and
						// refreshResource treat -1 as "any option of the caller section".
						short caller_p2 = dis.readByte();
						p.caller_parameter = new short[2];
						p.caller_parameter[0] = caller_p1;
						p.caller_parameter[1] = caller_p2;
					}
					
					
					p.action = new Action();
					p.action.action =  dis.readByte();
					// The language command stores its two shorts as one space-separated string,
					// e.g. 3 and 7 give "3 7".
					if( p.action.action==Command.COMMAND_SETLANG ){
						p.action.parameter= dis.readShort()+" "+dis.readShort();
						}
					// Only these commands carry a string parameter; any other action code reads
					// nothing more for this place.
					if ( p.action.action==Command.COMMAND_SECTION ||
							p.action.action==Command.COMMAND_CALL ||
							p.action.action==Command.COMMAND_BROWSER ||
							p.action.action==Command.COMMAND_SUBMIT ||
							p.action.action==Command.COMMAND_SMS
							){
						p.action.parameter = Util.getString(dis);
						
					}
				}
			}
			
			//NODES (MAP AROUND + PRESET ROUTE)
			nNodes = dis.readShort();
			// The three node arrays are parallel and have nNodes entries each. Route steps refer
			// to nodes by index into them.
			nodes = new GeoPoint[nNodes];
			caller_type = new byte[nNodes];
			caller_parameter = new short[nNodes][];
			
			for (ii = 0; ii < nNodes; ii++) {
				
				nodes[ii] = new GeoPoint(Util.getMicroDegrees(dis.readFloat()), Util.getMicroDegrees(dis.readFloat()));

				caller_type[ii] = dis.readByte();

				if  ( caller_type[ii] ==  CALLER_DEFAULT) {
					
				} else if  ( caller_type[ii] == CALLER_SECTION ) {
					short caller_p1 = dis.readShort();
					short caller_p2 = dis.readByte();
					caller_parameter[ii] = new short[2];
					caller_parameter[ii][0] = caller_p1;
					caller_parameter[ii][1] = caller_p2;
				}
				
			}
			
			//ROUTES + BOXES + OTHERS STYLES
			nRoutes = dis.readByte();
			
			// With no routes, steps and the style arrays stay null, and loadView adds no
			// RoutesOverlay.
			if (nRoutes > 0) {
				steps = new short[nRoutes][][];
				routes_color = new byte[nRoutes];
				routes_style = new byte[nRoutes];

				int nSteps;

				for (ii = 0; ii < nRoutes; ii++) {

					//SHAPE
					routes_style[ii] = dis.readByte();
					
					//SHADING 
					routes_color[ii] = dis.readByte();
					
					//NODES
					nSteps = dis.readUnsignedByte();
					// nSteps comes from an unsigned byte, so a route has 0 to 255 steps.
					steps[ii] = new short[nSteps][4];
					
					for (jj = 0; jj < nSteps; jj++) {
						// The stop flag and the style are single bytes widened into the short row;
						// the node index and the colour are full shorts.
						steps[ii][jj][0] = dis.readShort(); //NODE POS
						steps[ii][jj][1] = dis.readByte(); //IS BUS STOP 
						steps[ii][jj][2] = dis.readByte(); //STYLE
						steps[ii][jj][3] = dis.readShort(); //COLOR
					}
					
				}
			}
				
			
		} catch(Exception e){
			
		}
		
		
	}
	
	/**
	 * Reports an exit when the superclass already has one or when any place's action is
	 * COMMAND_END. The places array is searched from the end and stops at the first hit.
	 */
	public boolean hasExitPoint() {
		boolean hasReturn = false;
		if (!super.hasExitPoint()) {
			// Search the destination section
			if (places != null) {
				for (int i = places.length - 1; i >= 0; --i) {
					if (places[i].action != null) { 
						if (places[i].action.action == Command.COMMAND_END){
							hasReturn = true;
							break;
						}
					}
				}
			}
		} else {
			hasReturn = true;
		}
		return hasReturn;
	}
	
	/**
	 * Builds the map screen on each load. The MapView is reused from SectionManager, so its old
	 * parent and old overlays are removed first. Overlays, the dialog and the centre are then set
	 * up, and refreshResource runs last to add the pins and settle the centre.
	 */
	public void loadView(RelativeLayout background){
		
		show_location=false;
		
		super.loadView(background); //LOAD IMAGE BACKGROUND
		
		mapLayout = new RelativeLayout(background.getContext());	
		mapLayout.setFocusable(true);
		RelativeLayout.LayoutParams rlp=new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		
		// A single MapView is created per process and kept in SectionManager.map. The key comes
		// from /gmapkey.cfg when that file yields a line, and debug mode replaces it with the
		// debug key.
		if(SectionManager.map==null){ //Use a google maps key
	    	String google_maps_key = "YOUR_MAPS_API_KEY";
	    	String user_key = Util.loadLine(Util.getResourceAsStream("/gmapkey.cfg"));
	    	if(user_key!=null) google_maps_key = user_key;
	    	
	    	if(SectionManager.instance.debug) google_maps_key = "YOUR_DEBUG_MAPS_API_KEY"; //Debug key		    	
			SectionManager.map = new MapView(App.app, google_maps_key);
			SectionManager.map.setBuiltInZoomControls(true);
	    	SectionManager.map.setClickable(true);
		}
		
		map = SectionManager.map;
    	if(map!=null){
    		rlp=new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    		// A View can have only one parent, so the shared map must leave the layout of the
    		// previous screen before addView.
    		if( map.getParent() != null ) {
    			((ViewGroup)map.getParent()).removeView(map);
    		}
    		mapLayout.addView(map, rlp);
    		
    		control = map.getController();
    		control.setZoom(zoom);
    		control.setCenter(new GeoPoint(lat_0, lng_0));
    		
    		switch ( type_map ) {
    			case OnlineMapScreen.MAP_SATELLITE:
    				map.setSatellite(true);
    				break;
    			case OnlineMapScreen.MAP_HYBRID:
    				map.setSatellite(true);
    				break;
    			default:
    				map.setSatellite(false);
    		}
    	}	
    			
		//THE DEFAULT AVATAR HERE...
		Bitmap bmp_target = Util.loadImage("/target_area");
		// The pin is scaled to 13% of the body width with its aspect ratio kept. For example, a
		// 40×60 bitmap in a 480 px body gives new_w = 62 and htarget = 60*62/40 = 93.
		int new_w = (int) (body_view.getWidth()*0.13f);
		int htarget = bmp_target.getHeight()*new_w/bmp_target.getWidth();
		if(collection!=null)
			collection.load(); //LOAD THE ALIAS USED IN COLLECTION
		
		mapOverlays = map.getOverlays();
		// Clearing removes overlays left on the shared MapView by an earlier screen. The routes
		// overlay is added first and the pins last, in refreshResource.
		mapOverlays.clear();
		
		
		//StartROUTES OVERLAY
		if (nRoutes > 0) {
			routesOverlay = new RoutesOverlay(this);
			mapOverlays.add(routesOverlay);
		}
		
		//OVERLAY THAT SHOW MY CURRENT LOCATION
        mylocationOverlay = new MyLocationOverlay();

		//ADD THE OVERLAY OF MY CURRENT LOCATION
		mapOverlays.add(mylocationOverlay);

		//THE DEFAULT PIN, ITS PROPERTIES AND FUNCTIONS
		center_node = -1;
		// The pin overlay and its message Handler exist only when there are places. Otherwise
		// itemizedOverlay stays null and refreshResource adds nothing.
		if(nPlaces>0){
			final OnlineMapScreen screen = this;
			final Handler handler = new Handler(){			
				public void handleMessage(Message msg){
					switch(msg.what){
					case CustomItemizedOverlay.MSG_ONTAP: //NEW SELECTION
						screen.selectItem(msg.arg1);
						break;
					case CustomItemizedOverlay.MSG_ONMOVE: //MOVE THE MAP
						// Moving the map by hand cancels a pending GPS recentre, so the next fix
						// does not jump away from where the user scrolled.
						screen.gps_anchor=false; //might cancel

						break;
					case CustomItemizedOverlay.MSG_ONDRAW: //MOVE THE DIALOG
						screen.moveDialog((GeoPoint)msg.obj); //not need to save coo
						screen.gps_anchor=false; //might cancel
						break;
					case CustomItemizedOverlay.MSG_ONCLICK: //UNSELECT
						// Tapping the map away from a pin hides an open dialog but leaves
						// selected_place set; selectItem shows the dialog again when the same pin
						// is tapped.
						if (screen.dialogView.getVisibility() == View.VISIBLE)
							screen.dialogView.setVisibility(View.INVISIBLE);
						break;

					}

				}
			};

			itemizedOverlay = new CustomItemizedOverlay(new BitmapDrawable(bmp_target), handler);

		}
			

		//CREATE LAYOUT AND DRAW STUFF ON GMAP...
		dialogBody = new ElementBody( SectionManager.instance.activity);
		dialogBody.per_w=100;

		dialogView = new  MapDialogView( SectionManager.instance.activity);
		dialogView.setWidth( (int) (0.80f *  SectionManager.instance.getDisplayWidth()));
		dialogView.setBody(dialogBody);

		// Offsets the dialog by 65% of the scaled pin height, e.g. 0.65 × 93 ≈ 60 px, so it sits
		// clear of the pin.
		dialogView.setOffset( (int) (0.65f*htarget)); //MOVED A LITTLE BIT ON THE Y AXIS...
		mapLayout.addView(dialogView);//add showdialog where the user have clicked

		//CENTER THE MAP
		center_node=-1;
		default_center=-1;
		caller = SectionManager.instance.getCallerId();
		// A node whose caller section matches with option -1 wins at once. A match on the calling
		// menu's current option is kept, but lower indices overwrite it. For example, with node 0
		// default and node 2 matching the caller with -1, the centre is node 2; with no match, the
		// lowest-index default node is used.
		for(int ii=this.nNodes-1;ii>=0;ii--) { //BACKWARDS, THE FIRST RESULT BEING UPPERMOST
			if (caller_type[ii]==CALLER_SECTION ) {
				if ( caller_parameter[ii][0]==caller ) {
					if ( caller_parameter[ii][1]==-1 ) {
						center_node = ii;
						break;
					} else if ( SectionManager.instance.sections[caller].sectionType == TYPE_MENU &&
							caller_parameter[ii][1] == ((MenuSection) SectionManager.instance.sections[caller]).opc ) {
						center_node = ii;
					}
				}
			} else if ( caller_type[ii]==CALLER_DEFAULT ) {
				default_center = ii;
			}

		}

		if (center_node<0) center_node = default_center;
		if (center_node>=0)
			control.setCenter(nodes[center_node]);
		// From here default_center refers to places, which refreshResource fills in.
		default_center = -1; //a node, not a place


		gps_anchor=false;
		
		//ADD ALL THE LAYOUTS
		body_view.addView(mapLayout,rlp);
		
		// doSQL runs before refreshResource, which reads the places' locations from the
		// collection.
		if(collection!=null)
    		collection.doSQL();          
    	
		refreshResource();
		
	}



	/**
	 * Clearing gps_on makes the polling thread leave its loop within one 3 s sleep.
	 */
	public void unloadView(RelativeLayout layout){
		super.unloadView(layout);
		if(dialogView!=null){
			dialogView.unloadBody();
			dialogView.removeAllViews();
		}
		
		body_view.removeAllViews();
		mapLayout.removeAllViews();
		layout.removeAllViews();
		gps_on=false;
	}

	/**
	 * Starts periodic location requests and marks the next fix to recentre the map.
	 */
	public void mylocation(){
		gps_anchor=true;
		
		// The Handler belongs to the thread that calls mylocation, so the GPS start and the
		// location request run there rather than in the polling thread. If no location source
		// exists yet, it is started on the first tick.
		final Handler handler = new Handler(){ // handle
			public void handleMessage(Message msg){
				try{
					super.handleMessage(msg);
					if( SectionManager.instance.myLocation==null)
						SectionManager.instance.startGPS();
					SectionManager.instance.myLocation.getLocation();
					
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		};

		final OnlineMapScreen screen = this;
		// The thread only posts one empty message every 3000 ms while gps_on is true; all GPS work
		// happens in the Handler.
		threadLocation = new Thread ( ){ //NEED TO CHECK PERIODICALLY...
			public void run(){
				while(gps_on){
					handler.sendEmptyMessage(0); //let handler to deal with the events
					try{
						Thread.sleep(3000);
					} catch(InterruptedException e){

					}						
				}
			}
		};

		screen.gps_on=true; // before the thread runs, so an unloadView after this stops it
		threadLocation.start();

	}



	/**
	 * Every fix moves the position marker, but the map recentres only once after mylocation or
	 * after a pending anchor.
	 */
	public void gotLocation(Location location){
		
		mylocationOverlay.setLocation(location);
		
		if(gps_anchor) { //ONLY FOR THE FIRST TIME...or so
			// Degrees × 1e6 truncated to int, e.g. latitude 40.4168 gives 40416800.
			control.setCenter(new GeoPoint((int)(location.getLatitude()*1e6) , (int)(location.getLongitude()*1e6) ));
			gps_anchor=false;
		}
	}

	/**
	 * Finds the place with this collection item, searching from the end, and rebuilds the dialog
	 * from the item's image and text resources. Selecting the same place again while its dialog is
	 * visible takes the else branch, so a second tap hides the dialog and clears the selection.
	 */
	public void selectItem(int item){
		
		Place place=null;
		int ii;
		for(ii=nPlaces-1;ii>=0;ii--){
			place = places[ii];
				if(place.item==item){
					break;
				}
		}
		
		if(place!=null && (place!=selected_place || dialogView.getVisibility()!=View.VISIBLE )){ // do not reselect the same item
			
			selected_place =place;

			dialogView.unloadBody();
			
			if(place.action!=null){
	            dialogView.body.action = selected_place.action.action; //mounts the action if it is defined
	            dialogView.body.parameter = selected_place.action.parameter;
			}
			
			
			
			//OBTAINS THE RESOURCES
			ResourceImage image = null;
			ResourceText label = null;
			
			try {
				// Resource kinds 4 and 5 are requested as image and text. A failed lookup or a
				// failed cast is logged and leaves that part null.
				image = (ResourceImage)collection.getResource(item, 4,-1);
			} catch (Exception e) {
				e.printStackTrace();
			}

		    // The text is looked up by file name first, and by the plain lookup only when that
		    // returns null.
		    try {
		    	label = (ResourceText)collection.getResourceFromFileName(item, 5,-1);
		    	if( label==null)
		    		label = (ResourceText)collection.getResource(item, 5,-1);
		    } catch (Exception e) {
				e.printStackTrace();
			}
		    
		    
		    // An item with neither image nor text shows no dialog, though it still counts as
		    // selected.
		    if(image==null && label==null){ //nothing to show here...
    	    	dialogView.setVisibility(View.INVISIBLE);
    	    	//nothing selected
    	    } else {

					// table line: image + text
					dialogView.setVisibility(View.VISIBLE);	    	
					ElementRow tablerow = new ElementRow( SectionManager.instance.activity);
					
					// Cell widths are percentages that add up to 100: image only is 100, text only
					// is 100, and both give 30 + 3 separator + 67.
					int w_cell_pic=30;
					int w_cell_txt=100;
					if(image!=null){
						if(label==null) {
							w_cell_pic=100;
							w_cell_txt=0;
						}
						
						//***** TABLE CELL FOR THE IMAGE ******
						ElementBody cell_im = new ElementBody( SectionManager.instance.activity); //INITIALIZE ELEMENTBODY
				        cell_im.per_w=(byte)w_cell_pic;
						ElementImage eImage = new ElementImage(image,
								null,
								100,
								1,
								0,
								 SectionManager.instance.activity);

						cell_im.addElement(eImage, true); //IMAGE ELEMENT ADD
						tablerow.addCell(cell_im); //ADD THE CELL TO THE TABLE
						
						
						
					}
					
					if(label!=null){
						
						if(image!=null) {
							//*** TABLE CELL AS SEPARATOR ****
							ElementBody cell_empty = new ElementBody( SectionManager.instance.activity);
							cell_empty.per_w=3;
							cell_empty.addElement(null, true );
							tablerow.addCell(cell_empty);
							w_cell_txt=67;
						}
							
						//*** TABLE CELL FOR THE TEXT ***
						ElementBody cell_tx = new ElementBody( SectionManager.instance.activity); //INITIALIZE ELEMENTBODY
				        cell_tx.per_w=(byte)w_cell_txt;

						ElementText eText =  new ElementText(
									label.filename,
									null,
									0,
									100,
									0,
									-1,
									MapScreen.map_default_styles[0],
									MapScreen.map_default_styles[1],
									MapScreen.map_default_styles[1],
									SectionManager.instance.activity);
						
						cell_tx.addElement(eText, false); //MULTILINE ELEMENT ADD
						tablerow.addCell(cell_tx); //ADD THE CELL TO THE TABLE
					    

					}
					
					dialogBody.addElement(tablerow, false); //ADD TABLE TO BODY
					
				    dialogView.load(this);
				    dialogView.refresh();
				    dialogView.invalidate();

				    //GET THE LOCATION OF THE ITEM AND TRANSFORM IT TO AN SCREEN POINT
				    GeoPoint p = itemizedOverlay.getItemCoordinates();
				    Point sc_p = new Point();
				    map.getProjection().toPixels(p, sc_p);
				    dialogView.item_x =sc_p.x;
					dialogView.item_y =sc_p.y; 
				    body_view.requestLayout();
					body_view.invalidate();
					
					dialogView.setFocusable(true);	
					dialogView.requestFocus(); //GET THE FOCUS!

    	    }			
			
		} else {
			dialogView.setVisibility(View.INVISIBLE); //hide the dialog view
			selected_place = null;
			
		}
	}



	/**
	 * Runs on each pin-overlay draw and re-projects the point, so the dialog follows the pin while
	 * the map pans or zooms.
	 */
	public void moveDialog(GeoPoint p){
		if(dialogView!=null){
			
			Point sc_p = new Point();
		    map.getProjection().toPixels(p, sc_p);
		    dialogView.setLocation(sc_p.x,sc_p.y);
		}
	}




	/**
	 * Adds a pin for each place with a non-negative item, scanning from the last place, and picks
	 * the centre. The priority is a caller match on a place, then a default place, then the node
	 * chosen in loadView; when none of these exists, the map is fitted to all points of the
	 * collection.
	 */
	public void refreshResource(){
		
		
		
		for(int ii=nPlaces-1;ii>=0;ii--){
			p = places[ii];
			// A negative item gets no pin and cannot become the centre.
			if(p.item>=0){
				
				CustomOverlayItem overlayitem = new CustomOverlayItem(
						collection.getLocation(p.item), 
						ii+"", 
						"dsgdg dfg df", 
						p.item
						);
				
				
				itemizedOverlay.addOverlay(overlayitem);
				
				if  ( p.caller_type == CALLER_DEFAULT) {
					default_center = ii;
				} else if  ( p.caller_type == CALLER_SECTION ) {	
                    
					// The place is matched like the nodes in loadView: same caller section, then
					// option -1 or the calling menu's current option.
					if ( p.caller_parameter != null && p.caller_parameter[0] == caller )  {
						if ( p.caller_parameter[1]==-1 ) {
							center_place = p;
							center_node = ii;
							itemizedOverlay.selectedItem = overlayitem;
							selectItem(places[ii].item);
							// An exact caller match is selected at once, so its dialog is open
							// when the screen appears, and the scan stops.
							break;
						} else if ( SectionManager.instance.sections[caller].sectionType == TYPE_MENU &&
								p.caller_parameter[1] == ((MenuSection) SectionManager.instance.sections[caller]).opc) {
							itemizedOverlay.selectedItem = overlayitem;
							center_place = p;
							center_node = ii;
						}
					}
					
				}

			}
		}
		
		
		// A default place is used only when no caller match was found; default_center ends as the
		// lowest-index default place.
		if ( default_center >= 0 && center_place==null) {
			center_place = places[default_center];
			center_node = default_center;
		}
		
		// When a place wins, it overrides a centre node set in loadView. With no place chosen and
		// center_node still -1, all points are shown instead.
		if (center_place!=null) {
			control.setCenter(collection.getLocation(center_place.item));
		} else if (center_node<0) {
			Util.showAllPois(collection, control);
		}
		
		
		
		
		// The pin overlay is added last, after the routes and location overlays that loadView
		// added.
		if(itemizedOverlay!=null &&  itemizedOverlay.size()>0){
			mapOverlays.add(itemizedOverlay);
		}

		
		mapLayout.invalidate();
		
	}

	
/**
 * Draws every route as a half-transparent polyline through its nodes, then draws each step's node
 * on top in that step's style and colour.
 */
class RoutesOverlay extends com.google.android.maps.Overlay {
	
	Paint paint = new Paint();
	
	/**
	 * Radii in pixels: 8 for the larger and outline circles, 6 for the inner node.
	 */
	final int node_rad_st = 8;
	final int node_dia_st = node_rad_st*2;
	final int node_rad = 6;
	final int node_dia = node_rad*2;
	
	OnlineMapScreen oms;
	
	public RoutesOverlay(OnlineMapScreen oms) {
		this.oms = oms;
	}
	  
	/**
	 * Reads the decoded route arrays straight from the screen, so decode must have filled steps,
	 * nodes and routes_color before the map draws.
	 */
	public boolean draw(Canvas canvas, MapView mapView, 
		boolean shadow, long when) {
		
		int x1,y1,x2,y2;
		
		Point screenPts = new Point();
		GeoPoint node;
		paint.setStyle(Paint.Style.FILL );
		paint.setStrokeWidth(5);
		int color;
		int color_node;
		int color_node_select;
		
		// Routes are drawn from last to first, so route 0 is painted over the others.
		for (int ii = oms.nRoutes-1; ii >= 0 ; --ii) {
			
			// Each route is expected to have at least one step, since its first node is read
			// before the connector loop.
			int nSteps = oms.steps[ii].length;
			
			// The mask keeps the RGB and reduces alpha to its top bit. For example, 0xFF3366CC
			// becomes 0x803366CC, a half-transparent line, while a shading whose alpha is below
			// 0x80 becomes fully transparent.
			color = 0x80ffffff & SectionManager.instance.shadings[oms.routes_color[ii]].color1 ;
			
			//OBTAIN THE FIRST NODE FOR CONNECTING TO THE NEXT
			node = oms.nodes[ oms.steps[ii][0][OnlineMapScreen.STEP_NODE] ];
			mapView.getProjection().toPixels(node , screenPts);
			x1 =  screenPts.x;
			y1 =  screenPts.y;
			
			//DRAW THE CONNECTORS
			paint.setColor(color);
			// Connectors are drawn before any node, so the node circles cover the line ends.
			for (int jj = 1; jj < nSteps; ++jj) {
				node = oms.nodes[ oms.steps[ii][jj][OnlineMapScreen.STEP_NODE] ];
				mapView.getProjection().toPixels(node , screenPts);
				x2 =  screenPts.x;
				y2 =  screenPts.y;
				canvas.drawLine( x1, y1, x2, y2, paint );
				x1 = x2;
				y1 = y2;
			}

			//REPEAT FOR NODE DRAWING
			
			for (int jj = 0; jj < nSteps; ++jj) {
				
				//obtain the conversion to pixels
				node = oms.nodes[ oms.steps[ii][jj][OnlineMapScreen.STEP_NODE] ];
				mapView.getProjection().toPixels(node , screenPts);
				x1 =  screenPts.x;
				y1 =  screenPts.y;
				
				//REGULAR NODE
				// OVERRIDE COLOR
				color_node = oms.steps[ii][jj][OnlineMapScreen.STEP_COLOR];

				// A negative step colour falls back to the route colour at full opacity, e.g.
				// 0x803366CC becomes 0xFF3366CC. Otherwise the step colour is a shading index
				// whose colour is used as it is.
				if ( color_node<0) { 
					color_node_select = 0xff000000 | color;
					paint.setColor( color_node_select);
				} else {
					color_node_select = SectionManager.instance.shadings[color_node].color1 ;
					paint.setColor( color_node_select);
				}
				
				//PAINT REGULAR NODE
				drawNode(canvas, oms.steps[ii][jj][OnlineMapScreen.STEP_STYLE],color_node,x1,y1);

			}
			
		}
	  
	  return true;
	}
	
	
	/**
	 * Draws one node with the colour already set on paint.
	 */
	public void drawNode(Canvas g, int style, int color_node, int x, int y) {

		switch ( style )  {
			case OnlineMapScreen.STEP_STYLE_HIDDEN: 
				break;
			case OnlineMapScreen.STEP_STYLE_SOLID:
				g.drawCircle( x, y, node_rad, paint);
				break;
			// A white 6 px circle over the 8 px coloured one leaves a 2 px ring. paint stays white
			// afterwards, but draw sets the colour again before the next node.
			case OnlineMapScreen.STEP_STYLE_OUTLINED:
				//DRAW BORDERS
				g.drawCircle( x, y, node_rad_st, paint);
				//DRAW NODE
				paint.setColor(0xffffffff);
				g.drawCircle( x, y, node_rad, paint);
				break;
			case OnlineMapScreen.STEP_STYLE_STRONG:
				
				g.drawCircle( x, y, node_rad_st, paint); //RENDER THE BORDERS
				
				break;
			
		}
	}
	
}


}
