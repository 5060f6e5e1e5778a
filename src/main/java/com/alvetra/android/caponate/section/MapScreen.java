/*
 * Shows a map image whose touchable areas open a small dialog and, on a second touch, run the
 * area's command. decode reads nodes, areas with their actions, and routes from the section
 * stream. loadView then builds the map view and the dialog and calls refreshAreas, which scales
 * node positions from thousandths to the current map size and picks a start position from the
 * calling section. select and showDialog share selected_area and dialog_visible to turn a touch
 * into either a dialog or a command. unloadView saves the map scroll so a later refreshAreas can
 * restore it.
 */
package com.alvetra.android.caponate.section;

import android.view.View;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.Action;
import com.alvetra.android.caponate.App;
import com.alvetra.android.caponate.Command;
import com.alvetra.android.caponate.MapDialogView;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.resource.ResourceTileSet;
import com.alvetra.android.elements.ElementBody;
import com.alvetra.android.elements.ElementImage;
import com.alvetra.android.elements.ElementRow;
import com.alvetra.android.elements.ElementText;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class MapScreen extends Section
{
  /**
   * Column indexes into each six-entry row of areas; AREA_NODE points into nodes and AREA_IMAGE
   * into the section manager's resources, with a negative image meaning none.
   */
  public static final byte AREA_WIDTH  = 0;
  public static final byte AREA_HEIGHT = 1;
  public static final byte AREA_NODE   = 2;
  public static final byte AREA_STYLE  = 3;
  public static final byte AREA_SHOW   = 4;
  public static final byte AREA_IMAGE  = 5;

  /**
   * Navigation modes; decode always sets NAV_FREE, and select reacts to touches only under
   * NAV_FREE or NAV_AREAS.
   */
  public static final byte NAV_FREE   = 0;
  public static final byte NAV_ROUTES = 1;
  public static final byte NAV_AREAS  = 2;
     
  /**
   * Column indexes for nodes and nodes_scaled, and also for the width and height pair in
   * areas_coord.
   */
  public static final byte NODE_X = 0;
  public static final byte NODE_Y = 1;
     
  /**
   * Column indexes into each four-entry step of a route in steps.
   */
  public static final byte STEP_NODE    = 0;
  public static final byte STEP_STOP    = 1;
  public static final byte STEP_STYLE   = 2;
  public static final byte STEP_COLOR   = 3;
     
  //Caller types 
  public static final byte CALLER_DEFAULT = 1;
  /**
   * A node of this type carries the id of a calling section and, optionally, a menu option;
   * refreshAreas centres the map on it when that section opened this screen. Any type above
   * CALLER_DEFAULT makes decode read these parameters.
   */
  public static final byte CALLER_SECTION = 2;
        
  public static final byte STEP_STYLE_HIDDEN   = 0;
  public static final byte STEP_STYLE_SOLID    = 1;
  public static final byte STEP_STYLE_STRONG   = 2;
  public static final byte STEP_STYLE_OUTLINED = 3;
     
  public static final byte ROUTE_STYLE_VISIBLE = 0;
  public static final byte ROUTE_STYLE_HIDDEN  = 1;

  public static final byte STYLE_HIDDEN   = 0;
  public static final byte STYLE_BORDER   = 1;
  public static final byte STYLE_LIGHTEN  = 2;
  public static final byte STYLE_DARKEN   = 3;
  public static final byte STYLE_TARGET   = 4;
  public static final byte STYLE_SWITCH   = 5;

  public static final byte DEFAULT_FONT               = 0;
  public static final byte DEFAULT_COLOR_FONT         = 1;
  public static final byte DEFAULT_COLOR_BACKGROUND_LABEL = 2;
  public static final byte DEFAULT_COLOR_BORDER_LABEL = 3;
  public static final byte DEFAULT_COLOR_BORDER_AREA  = 4;

  /**
   * Shared by every map screen: loadView copies entry i into section_style wherever that entry is
   * negative, so this array must be at least as long as section_style.
   */
  public static byte[]  map_default_styles;

  byte navigation;

  int imageIndex;
  MapImage iView;

  short wMapa;
  short hMapa;
  
  ResourceTileSet tilemap;
  
  short nNodes;
  /**
   * Node positions in thousandths of the map's width and height, as read by decode; refreshAreas
   * turns them into pixels in nodes_scaled.
   */
  short[][] nodes;
  short[][] nodes_scaled;

  byte[] caller_type;
  /**
   * Filled only for nodes whose caller type is above CALLER_DEFAULT, so other entries stay null;
   * entry 0 is a section id and entry 1, when present, a menu option.
   */
  short[][] caller_parameter;
   
  short nAreas;
  short[][] areas;
  /**
   * Area width and height scaled to pixels by refreshAreas, indexed with NODE_X and NODE_Y.
   */
  short[][] areas_coord;
  String[] area_texts;
  Action[] actions;
   
  /**
   * Current map centre in pixels; -1 on both means no position has been set yet, which makes
   * refreshAreas fall back to the map's middle.
   */
  int x=-1;
  int y=-1;
  /**
   * Scroll saved by unloadView; refreshAreas restores it only when both are zero or less, so the
   * starting value 1 means nothing to restore.
   */
  int map_scroll_x=1, map_scroll_y=1;
   
  /**
   * Index into areas of the area whose dialog is shown, or -1 for none.
   */
  int selected_area = -1;
  int target_node;
  int center_node;
  int main_area;
     
  byte nRoutes;
  byte[] routes_style;
  byte[] routes_color;
  /**
   * Steps of each route, indexed by route then step, each step holding the four STEP_* columns.
   */
  short[][][] steps;
  
  ElementBody dialogBody;
  MapDialogView dialogView;
  /**
   * True once the dialog for selected_area is showing; showDialog uses it to turn a second touch
   * on the same area into running that area's command.
   */
  boolean dialog_visible;

  /**
   * Reads the map layout in stream order: image and tileset indexes, one skipped byte, nodes,
   * areas with their actions, then routes. A failure in one route step is logged and reading goes
   * on with the next step, while any other failure stops decoding and leaves later arrays unset or
   * partly filled.
   */
  @Override
  public void decode(DataInputStream dis)
  {
  	try
  	{
	    imageIndex = dis.readShort();
	    
	    short ts = dis.readShort();
	    // A negative tileset index means the map has no tileset.
	    tilemap = (ts >= 0)? (ResourceTileSet)SectionManager.instance.resources[ts]:null;
    
	    dis.readByte();
	    navigation = NAV_FREE;
	
	    nNodes = dis.readShort();
	    nodes = new short[nNodes][2];
	    caller_type = new byte[nNodes];
	    caller_parameter = new short[nNodes][];
	        
	    for(int i=0; i<nNodes; i++)
	    {
	      nodes[i][NODE_X] = dis.readShort();
	      nodes[i][NODE_Y] = dis.readShort();
	      caller_type[i] = dis.readByte();
	      if(caller_type[i] > CALLER_DEFAULT)
	      {
	      	short caller_p1 = dis.readShort();
	        short caller_p2 = dis.readByte();
	        // A second parameter is kept only when it is positive; e.g. p1 = 7 and p2 = 0 store
	        // just {7}, which refreshAreas treats as matching section 7 whatever option was
	        // chosen.
	        caller_parameter[i] = new short[(caller_p2 > 0)? 2:1];
	        caller_parameter[i][0] = caller_p1;
	        if(caller_p2>0) caller_parameter[i][1] = caller_p2;
	      }           
	    }
	
	    nAreas = dis.readShort();

	    // With no areas, actions, areas and area_texts stay null; hasExitPoint checks actions for
	    // that.
	    if(nAreas>0)
	    {
        actions = new Action[nAreas];
	      areas = new short[nAreas][6];
	      area_texts = new String[nAreas];
		    for(int m=0; m<nAreas; m++)
		    {
		      areas[m][AREA_NODE] = dis.readShort();
			    areas[m][AREA_WIDTH] = dis.readShort();
			    areas[m][AREA_HEIGHT] = dis.readShort();
			    areas[m][AREA_STYLE] = dis.readByte();
			    areas[m][AREA_SHOW] = dis.readByte(); 
			    area_texts[m] = Util.getString(dis);
			    areas[m][AREA_IMAGE] = dis.readShort(); 
        
		    	actions[m] = new Action();
		    	// The command byte is read unsigned and then narrowed, so values 128 to 255 become
		    	// negative; the >= 0 check keeps those from indexing has_parameter, and no
		    	// parameter string is read for them.
		    	actions[m].action = (byte)dis.readUnsignedByte();
		    	if(actions[m].action >= 0 && Command.has_parameter[actions[m].action])
		    	{
		    		actions[m].parameter = Util.getString(dis);
		    	}
		    }
	    }

	    nRoutes = dis.readByte();
	    if(nRoutes>0)
	    {
		    steps = new short[nRoutes][][];
		    routes_color = new byte[nRoutes];
		    routes_style = new byte[nRoutes];

		    for(int r=0; r<nRoutes; r++)
		    {
		      routes_style[r] = dis.readByte();
		      routes_color[r] = dis.readByte();
		      // Each route's step count is a signed byte, so the stream must give it in the range
		      // 0 to 127.
		      steps[r] = new short[dis.readByte()][4];
		      for(int ss=0; ss<steps[r].length; ss++)
		      {
		      	try
		      	{
			        steps[r][ss][STEP_NODE] = dis.readShort();
			        steps[r][ss][STEP_STOP] = dis.readByte(); 
			        steps[r][ss][STEP_STYLE] = dis.readByte();
			        steps[r][ss][STEP_COLOR] = dis.readShort();
		      	}
		      	catch(Exception e)
		      	{
		      		e.printStackTrace();
		      	}
		      }   
		    }  
	    }
  	}
  	catch(Exception e)
  	{
  		e.printStackTrace();
  	}
  }
  
  /**
   * Builds the view: resolves styles, adds the map image at display width, positions the map with
   * refreshAreas, then adds the dialog with dialog_visible false. Any exception is logged and
   * leaves the view partly built, which refreshView detects through a null iView or dialogView.
   */
  public void loadView(RelativeLayout background)
  {
  	try
  	{
	    if(section_style==null)
	    {
	    	section_style = new byte[map_default_styles.length];
	    }
	    
	    // Only negative entries are replaced by the shared default, and a negative default becomes
	    // 0.
	    for(int i=section_style.length-1; i>=0; i--)
	    {
	      if(section_style[i] < 0)
	      {
	      	section_style[i] = (map_default_styles[i] >= 0)? map_default_styles[i]:0;
	      }
	    }
	
	    super.loadView(background);
	
	    //set map container full-width
	    System.out.println("MAPSCREEN: body_width: " + body_width);
	    iView = new MapImage(App.app, SectionManager.instance.resources[imageIndex], this);
	    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(SectionManager.instance.getDisplayWidth(), RelativeLayout.LayoutParams.MATCH_PARENT);
	    body_view.addView(iView, rlp);
	    
	    // Must run after iView exists, since it reads the image's content size and sets its
	    // position.
	    this.refreshAreas();
	    dialogView = new MapDialogView(SectionManager.instance.activity);
	    dialogView.setAlwaysOnScreen(true);
	    dialogView.setOffset(0);
      // The dialog takes 80% of the body width; e.g. body_width 500 gives 400.
      dialogView.setWidth((int)(body_width * 0.8f));
	    dialog_visible = false;
   	
	    RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(body_width, RelativeLayout.LayoutParams.MATCH_PARENT);
	    // Added after iView so it lies above the map in the RelativeLayout.
	    body_view.addView(dialogView, rlp1);
	    // unloadView resets selected_area to -1, so this re-opens a dialog only when loadView runs
	    // with a selection still set.
	    if(selected_area >= 0) showDialog(selected_area);  
  	}
  	catch(Exception e)
  	{
  		e.printStackTrace();
  	}
  }
  
  /**
   * Saves the map scroll for a later refreshAreas, drops the dialog and its body so the next
   * showDialog rebuilds them, and clears the selection before the base class unloads.
   */
  public void unloadView(RelativeLayout layout)
  {
  	if(iView != null)
  	{
  		map_scroll_x = iView.getScroll_X();
  		map_scroll_y = iView.getScroll_Y();
  	}
  	System.gc();
  	
  	if(dialogView != null) dialogView.unload();
  	dialogView = null;
  	
  	body_view.removeAllViews();
  	dialogBody = null;

  	layout.removeAllViews();
  	
	  this.selected_area = -1;
  	super.unloadView(layout);
  }
  
  /**
   * Both scroll getters need a loaded view, since iView is null before loadView.
   */
  public int getScroll_X()
  {
  	return iView.getScroll_X();
  }
  
  public int getScroll_Y()
  {
  	return iView.getScroll_Y();
  }

  /**
   * Recomputes pixel positions from the image's current content size and picks the map centre: a
   * node tied to the calling section first, then a default node, then the map middle on first use,
   * else the scroll saved by unloadView.
   */
  public void refreshAreas()
  {
    wMapa = (short)iView.content_width;
    hMapa = (short)iView.content_height;

    if(nNodes > 0)
    {
      nodes_scaled = new short[nNodes][2];
      for(int i=nNodes-1; i>=0; i--)
      {
        // Thousandths to pixels; e.g. x 250 on an 800-pixel-wide map gives 250 * 800 / 1000 = 200.
        // The product is computed in int, so it does not overflow short before the division.
        nodes_scaled[i][NODE_X] = (short)((nodes[i][NODE_X] * wMapa) / 1000);
        nodes_scaled[i][NODE_Y] = (short)((nodes[i][NODE_Y] * hMapa) / 1000);
      }
    }
    
    if(nAreas > 0)
    {
      areas_coord = new short[nAreas][2];
      for(int i=nAreas-1; i>=0; i--)
      {
        areas_coord[i][NODE_X] = (short)((areas[i][AREA_WIDTH] * wMapa) / 1000);
        areas_coord[i][NODE_Y] = (short)((areas[i][AREA_HEIGHT] * hMapa) / 1000);
      }
    }
    
    center_node = -1;
    int default_center = -1;
    int caller = SectionManager.instance.getCallerId();
    // Scans from the last node down: a section match with one parameter wins at once, while menu
    // matches and default nodes keep being overwritten, so the lowest-numbered such node wins
    // unless a one-parameter match is met first.
    for(int i=nNodes-1; i>=0; i--)
    {
      if(caller_type[i] == CALLER_SECTION)
      {
      	if(caller_parameter[i][0] == caller)
      	{
          if(caller_parameter[i].length == 1)
          {
        		center_node = i;
        		break;
          }
          // caller is a menu section: match the selected option
          else if(SectionManager.instance.sections[caller].sectionType == TYPE_MENU && caller_parameter[i][1] == ((MenuSection)SectionManager.instance.sections[caller]).opc)
          {
          	center_node = i;
          }
      	}
      }
      else if (caller_type[i] == CALLER_DEFAULT)
      {
    		default_center = i;
      }
    }
    
    // A section match takes priority over a default node.
    if(center_node == -1) center_node = default_center;
    
    if(center_node >= 0)
    {
      x = nodes_scaled[center_node][NODE_X];
      y = nodes_scaled[center_node][NODE_Y];
  		iView.setPosition(x, y);
    }
    else if(x < 0 && y < 0)
    {
      // First use with no centre node: the map middle, e.g. 800 x 600 gives 400, 300.
      x = wMapa >> 1;
      y = hMapa >> 1;
  		iView.setPosition(x, y);  
    }
    else if(map_scroll_x <= 0 && map_scroll_y <= 0)
    {
      // Restores the scroll directly without recentring, leaving x and y as they were.
      iView.scroll_x = map_scroll_x;
      iView.scroll_y = map_scroll_y;
    }

    // The tileset follows the same centre; when only the scroll was restored it gets the last x
    // and y.
    if(tilemap != null) tilemap.setPosition(x, y);
  }
  
  /**
   * Needs dialogView, which loadView creates.
   */
  public void unselect()
  {
    dialog_visible = false;
    selected_area = -1;
    dialogView.setVisibility(View.INVISIBLE);
    body_view.invalidate();    
  }
  
  /**
   * Touch entry point: a non-negative area index opens or acts on that area, unless the section is
   * already ending after a command.
   */
  public void select(int touch_area)
  {
  	try
  	{
	    switch(navigation)
	    {
	      case NAV_FREE:
	      case NAV_AREAS:
	        if(touch_area >= 0 && !endingSection)
	        {
	        	showDialog(touch_area);
	        }
	        break;
	      default:
	        break;
	    }
  	}
  	catch(Exception e)
  	{
  		e.printStackTrace();
  	}
  }

  /**
   * Any area whose command is COMMAND_END counts as an exit; otherwise the base class decides.
   */
  public boolean hasExitPoint()
  {
  	if(actions != null)
  	{
	  	for(int a=actions.length-1; a>=0; a--)
	  	{
	  		if(actions[a].action == Command.COMMAND_END)
	  		{
	  			return true;
	  		}
	  	}
  	}
  	return super.hasExitPoint();
  }
  
  /**
   * Re-anchors the open dialog at its area's node, offset by the map's current scroll, so it
   * follows the map as it moves.
   */
  public void moveDialog()
  {
  	if(selected_area >= 0 && nAreas != 0 && dialogView != null && iView != null)
  	{
	    int node = areas[selected_area][AREA_NODE];
	    dialogView.item_x = nodes_scaled[node][0] + iView.scroll_x;
	    dialogView.item_y = nodes_scaled[node][1] + iView.scroll_y;
	    dialogView.setLocation(dialogView.item_x, dialogView.item_y);
  	}
  }
 
  /**
   * Two-step touch: the first touch on an area shows its dialog, and a touch on the same area
   * while its dialog is showing runs the area's command. Touching a different area resets
   * dialog_visible, so that area shows its dialog first. An area with no text and no image runs
   * its command on the first touch.
   */
  public void showDialog(int item)
  {
    if(selected_area != item) dialog_visible = false;
    
    selected_area = item;

    short image_index = areas[item][AREA_IMAGE];
    String text = area_texts[item];
    
    boolean doAction = dialog_visible;
    // Empty text counts as none only here; in the layout below, an empty but non-null text still
    // gets a text cell.
    if((text == null || text.length() <= 0) && image_index < 0) doAction = true;
    
  	if(doAction) //do action
  	{ 		
  		// When doCommand reports true the section is marked as ending, which makes select ignore
  		// further touches.
  		if(SectionManager.instance.doCommand(actions[item].action, actions[item].parameter))
  		{
  			this.endingSection = true;
  		}  		
  	}
  	else //prepare to do action
  	{
      // The body is created once and reused; later calls only clear its old contents.
      if(dialogBody == null)
      {
      	//init
        dialogBody = new ElementBody(SectionManager.instance.activity);
        dialogView.setBody(dialogBody);
      }
      else
      {
        //clean
    		dialogView.unloadBody();
      }
	    
      dialogView.setVisibility(View.VISIBLE);
      dialog_visible = true;
	    
      //add elements
	    ElementRow tablerow = new ElementRow(SectionManager.instance.activity);
	    	    
	    // Cell widths in percent: image 30 and text 70 when both exist, and 100 for whichever is
	    // alone.
	    int w_cell_pic = 30;
	    int w_cell_txt = 70;
	    
	    if(image_index >= 0)
	    {
	    	if(text == null)
	    	{
	    		w_cell_pic = 100;
	    		w_cell_txt = 0;
	    	}
	    	
	    	ElementBody cell_im = new ElementBody(SectionManager.instance.activity);
	      cell_im.per_w = (short)w_cell_pic;
	      cell_im.shading = -1;

	      ElementImage eImage = new ElementImage(SectionManager.instance.resources[image_index], null, 100, 1, 0, SectionManager.instance.activity);
	      cell_im.addElement(eImage, false);
	      
	    	tablerow.addCell(cell_im);
	    }
	    
	    if(text != null)
	    {
	    	if(image_index < 0)
	    	{
	    		w_cell_pic = 0;
	    		w_cell_txt = 100;
	    	}
	    		
	    	ElementBody cell_tx = new ElementBody(SectionManager.instance.activity);
	      cell_tx.per_w = (short)w_cell_txt;
	      cell_tx.shading = -1;

	      // The fifth argument is 1 only when the text fills the row alone.
	      ElementText eText = new ElementText(null, null, 2, 96, w_cell_pic == 0 ? 1:0, -1, OnlineMapScreen.default_style_font, OnlineMapScreen.default_style_font_color, OnlineMapScreen.default_style_font_bold_color, SectionManager.instance.activity);
	      eText.txt = text;
	      cell_tx.addElement(eText, false);
	      
	      tablerow.addCell(cell_tx);
	    }
	          
	    dialogBody.addElement(tablerow, false);
	    
	    // Anchors the dialog at the area's node in scrolled map coordinates before load lays it
	    // out.
	    int node = areas[item][AREA_NODE];
	    dialogView.item_x = nodes_scaled[node][0] + iView.scroll_x;
	    dialogView.item_y = nodes_scaled[node][1] + iView.scroll_y;
	    dialogView.load(this);  
        
	    body_view.requestLayout();
	    body_view.invalidate();
	    
	    // Copies the area's command onto the dialog body so the dialog carries the same action.
	    dialogBody.action = actions[item].action;
	    dialogBody.parameter = actions[item].parameter;
  	}
  }

  public boolean hasOnlineResources()
  {
  	// When there is a map image, its online flag decides; otherwise the base class does.
  	return imageIndex >= 0 && SectionManager.instance.resources[imageIndex].isOnline? true:super.hasOnlineResources();
  }
  
  /**
   * Re-lays out the existing views for a new size instead of rebuilding them: resizes the map and
   * dialog to body_height, rescales areas and, if an area is selected, rebuilds its dialog.
   */
  public void refreshView()
  {
  	super.refreshView();
  	if(iView == null || dialogView == null) return; // loadView failed
  	iView.refresh();
    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(SectionManager.instance.getDisplayWidth(), body_height);
    iView.setLayoutParams(rlp);

    this.refreshAreas();
    dialogView.unloadBody(); //keep the dialog already in body_view
    dialogView.setAlwaysOnScreen(true);
    dialogView.setOffset(0);
    dialogView.setWidth((int)(body_width * 0.8f));
    // Reset so the showDialog below shows the dialog again instead of running the command.
    dialog_visible = false;
   	
    RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(body_width, body_height);
    dialogView.setLayoutParams(rlp1);
    if(selected_area >= 0) showDialog(selected_area);  
    
    iView.invalidate();
  }

}
