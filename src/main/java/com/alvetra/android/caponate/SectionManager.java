/*
 * Reads the packed app description in /assets/app.dat and turns it into shadings, resources,
 * default style tables, a command bar and an array of Section objects. It then drives navigation
 * between those sections inside one root layout. load decodes the header and the sections up to
 * loadingSection, then parks the open stream in loadDIS. The first setSection() shows the loading
 * section and, a second later, posts LOAD_SECTIONS to loader_handler, where loadSections decodes
 * the rest and calls setSection() again to show startSection. The setSection overloads keep a back
 * stack in traceSections that back() unwinds to the nearest anchor, and doCommand maps command
 * actions onto the current section or onto Android intents. State is shared through the static
 * instance set by createInstance and through static fields such as settings, language and the text
 * file systems.
 */
package com.alvetra.android.caponate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import com.google.android.maps.MapView;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.dataview.DataView;
import com.alvetra.android.caponate.dataview.DataViewAR;
import com.alvetra.android.caponate.dataview.DataViewOSMMap;
import com.alvetra.android.caponate.dataview.DataViewSection;
import com.alvetra.android.caponate.dataview.ShopSection;
import com.alvetra.android.caponate.dataview.arpois.activity.ARActivity;
import com.alvetra.android.caponate.dataview.osm.OSMMapsforgeActivity;
import com.alvetra.android.caponate.resource.Resource;
import com.alvetra.android.caponate.resource.ResourceFeed;
import com.alvetra.android.caponate.resource.ResourceFont;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.caponate.resource.ResourceText;
import com.alvetra.android.caponate.resource.ResourceTileSet;
import com.alvetra.android.caponate.section.ARCameraSection;
import com.alvetra.android.caponate.section.CalendarMenu;
import com.alvetra.android.caponate.section.Custom;
import com.alvetra.android.caponate.section.InfoScreen;
import com.alvetra.android.caponate.section.MapScreen;
import com.alvetra.android.caponate.section.MenuBasicSection;
import com.alvetra.android.caponate.section.MenuHorizontalSection;
import com.alvetra.android.caponate.section.MenuListSection;
import com.alvetra.android.caponate.section.MenuSection;
import com.alvetra.android.caponate.section.OnlineMapScreen;
import com.alvetra.android.caponate.section.RSSReader;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.caponate.section.VideoSection;
import com.alvetra.android.caponate.section.WebSection;
import com.alvetra.android.caponate.tools.AdManager;
import com.alvetra.android.caponate.tools.BarManager;
import com.alvetra.android.caponate.tools.CommandManager;
import com.alvetra.android.caponate.tools.GCMManager;
import com.alvetra.android.caponate.tools.PopUpManager;
import com.alvetra.android.caponate.tools.TrackManager;
import com.alvetra.android.elements.ElementImage;
import com.alvetra.android.fs.FileSystem;
import com.alvetra.android.util.ClockView;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One object is kept in the static instance field; the handler, the static setLang methods, and
 * methods called on other objects all reach the current state through it.
 */
public class SectionManager {
	// messages	
	
	final public static byte PROGRESS_SHOW	= 0;
	/**
	 * These are the Message.what codes switched on in loader_handler. PROGRESS_SHOW and
	 * PROGRESS_HIDE work as a pair around a single ProgressDialog, with dialogOn tracking whether
	 * it is showing.
	 */
	final public static byte PROGRESS_HIDE	= 1;
	final public static byte ADD_SECTION_VIEWS	= 2;
	final public static byte REFRESH_LAYOUT	= 3;
	final public static byte REFRESH_RESOURCE	= 4;
	final public static byte LOAD_SECTIONS	= 5;
	final public static byte CONNECTION_ERROR	= 6;
	final public static byte SET_SECTION = 7;
	final public static byte SHOW_TOAST = 8;
	
	
	// mam file versions
	final public static byte MAMTL_2_0_0	= 2;
	/**
	 * The header tag read in load chooses between the two version codes. Exactly the ten
	 * characters MAMTL_3.00 give MAMTL_3_0_0, and any other ten bytes give MAMTL_2_0_0.
	 */
	final public static byte MAMTL_3_0_0	= 3;
	byte MAMTL_version;
	public String app_name;
	public String app_id;
	public String app_version;
	public int appBuildTime;
	public short wScreen	= 320;
	// global app variables
	public static Bitmap loadingBitmap;
	/**
	 * Created by startProgressBar and advanced by incrementProgressBar; it shows only while the
	 * loading layout is the content view.
	 */
	public static ProgressBar progressBar;
	/**
	 * Indexed by section id, since decodeSection gets the array index as the id. Slots after
	 * loadingSection stay null until loadSections fills them.
	 */
	public Section[] sections;
	public Section section;				// current section
	public static String nextDataViewId;	// data view to show next (DataViewSection/DataViewInfo)
	public Resource resources[];
	public Shading[] shadings;
	/**
	 * Keyed by each resource's filename as filled in load. A later resource with the same filename
	 * replaces the earlier one here, while both remain in resources.
	 */
	public Hashtable<String, Resource> resourcesHT = new Hashtable<String, Resource>();
	/**
	 * Back stack of previously shown sections. setSection pushes the outgoing section, back() pops
	 * entries, and getCallerId reads the top entry.
	 */
	public Vector traceSections = new Vector();
	public CommandManager cmd;
	public CommandBarView cmd_view;
	/**
	 * Set to false while setSection swaps views and back to true once the new section has loaded
	 * its view. The handler's refresh cases and gotLocation skip the section while it is false.
	 */
	boolean section_ok = false;
	RelativeLayout layout_app;
	public RelativeLayout.LayoutParams lp;
	public Background layout_sections;
	/**
	 * The FLAG_* constants are positions in flags, the eight bytes read in load.
	 */
	final public static byte FLAG_INCLUDE_ROUTES	= 0;
	final public static byte FLAG_MAP_CALLER	= 1;
	final public static byte FLAG_MENU_TYPE = 2;
	final public static byte FLAG_FONT_SIZE = 3;
	public static byte[] flags;
	public static byte nLangs;
	public static MapView map;
	public short startSection;
	public short loadingSection;
	/**
	 * Holds the number of the language whose text packs /t<n> and /ti<n> are open.
	 */
	public static byte language;
	public static FileSystem textFilesFS; // language specific
	public static FileSystem defaultTextFilesFS;
	public static FileSystem textItemsFS;
	public static SectionManager instance;
	public Activity activity;
	public static SharedPreferences settings;
	public static SharedPreferences.Editor configEditor;
	public static boolean stop_animation;
	public static boolean itemPressed = false;
	/**
	 * Stops a second PROGRESS_SHOW from opening another dialog on top of the first.
	 */
	private boolean dialogOn = false;
	public static boolean gpsMessageShown = false;
	public OSMMapsforgeActivity osmMapActivity = null;
	public DataViewOSMMap osmMapDataView = null;
	
	public ARActivity ARActivity = null;
	public DataViewAR ARDataView = null;
	String instance_id;
	/**
	 * Holds two timestamps, persisted in instance.bin, from which getInstanceID builds a
	 * 32-hex-digit id.
	 */
	long[] instance_id_value;
	/**
	 * Stored in millionths of a degree by gotLocation, so 40.4167754 becomes 40416775.
	 */
	public int latitude = 0;
	public int longitude = 0;
	public boolean debug = false;
	public ArrayList<String> downloadedDatabases = new ArrayList<String>(); 
/**
 * Builds layout_app and makes it the content view. The no-argument Handler binds to the Looper of
 * the constructing thread, so construction must happen on a thread with a Looper, and the messages
 * below are handled on that thread.
 */
public SectionManager(Activity activity) {

this.activity = activity;

// settings and configEditor are static, so each new SectionManager replaces the values seen
// through every other reference.
settings  = PreferenceManager.getDefaultSharedPreferences(activity);

configEditor = settings.edit();
// Initialize the layout
layout_app = new RelativeLayout(activity);
layout_sections = new Background(activity);
layout_sections.setLayoutParams(new RelativeLayout.LayoutParams(
                    							LayoutParams.FILL_PARENT, 
                    							LayoutParams.FILL_PARENT));
layout_sections.setVisibility(View.VISIBLE);

// RelativeLayout draws children in the order they are added. Adding the sections layer first keeps
// the clock, added next, drawn on top of it.
layout_app.addView(layout_sections);

clockView = new ClockView(activity);
clockView.setVisibility(View.VISIBLE);
RelativeLayout.LayoutParams clock_lp = new RelativeLayout.LayoutParams(50, 50);
clock_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
layout_app.addView(clockView, clock_lp);

activity.setContentView(layout_app);

cmd_view = new CommandBarView(activity);
// Stays false unless load reads an ads byte equal to 1. decodeSection depends on this flag to know
// whether a per-section ads byte is present.
include_ads = false;
active_tasks = 0;

// Every case goes through this handler so that dialog, layout and section changes run on the
// handler's thread, including work requested by the delayed thread started in setSection.
loader_handler = new Handler() {
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch(msg.what) {
        case PROGRESS_SHOW:
        	if(!dialogOn){
        		instance.progress_dialog = ProgressDialog.show(instance.activity, "", "Loading...", false);
        		dialogOn = true;
        	}
        	break;
        case PROGRESS_HIDE:
            // Clears the field and the flag even when no dialog exists, so a later PROGRESS_SHOW
            // can open a new one.
            if(instance.progress_dialog != null) progress_dialog.dismiss();
            progress_dialog = null;
            dialogOn = false;
            break;
        case REFRESH_LAYOUT:
            // Refreshing only happens once setSection has finished loading the current section's
            // view; otherwise the message is dropped.
            if(section_ok && section != null)
            {
            	section.refreshView();
            	layout_sections.requestLayout();
            }
            break;
        case REFRESH_RESOURCE:
            if(section_ok && section != null)
            {
            	section.refreshResource();
            	layout_sections.requestLayout();
            }
            break;
        case LOAD_SECTIONS:
        	loadSections();
            break;
        // Dismisses any open loading dialog first, then shows a toast and steps back as if the
        // user had pressed back.
        case CONNECTION_ERROR:
        	if(instance.progress_dialog != null)
        	{
        		progress_dialog.dismiss();
        		progress_dialog = null;
        		dialogOn = false;
        	}
        	Toast.makeText(instance.activity, "Connection Error", Toast.LENGTH_SHORT).show();
        	instance.back();
        	break;
        // stopProgressBar must run first because it puts layout_app back as the content view;
        // setLang and setSection then load the section into the visible layout.
        case SET_SECTION:
        	instance.stopProgressBar();
        	instance.setLang(language);
        	instance.setSection();
        	break;
        // The text comes from the "message" string in the message's Bundle. gpsMessageShown stays
        // true until a my-location command resets it.
        case SHOW_TOAST:
        	Bundle bundle = msg.getData();
        	Toast.makeText(instance.activity, bundle.getString("message"), Toast.LENGTH_SHORT).show();
        	gpsMessageShown = true;
        	break;

        }
    }
};
}

public void setAsView(){
	if(activity != null && layout_app != null){
		activity.setContentView(layout_app);
	}
}
private ProgressDialog progress_dialog;
/**
 * Calls getInstanceID right away. On a first run that call only records the first timestamp in
 * memory and returns null.
 */
public static void createInstance(Activity activity){
	instance = new SectionManager(activity);
	instance.getInstanceID();
}


public void refreshAd()
{
	
}

/**
 * Only the first space-separated token is used and parsed as an int, so "2 x" selects language 2.
 * A non-numeric token throws NumberFormatException, and this method does not catch it.
 */
public static void setLang(String p)
{
	// p names the language number (text packs /t<n> and /ti<n>)
	setLang(Integer.parseInt(Util.split(p,' ')[0]));
	// show the current section again in the new language
	if(instance.section != null) instance.setSection(instance.section, true);
}
/**
 * The value is narrowed to a byte. The previous language's file systems are destroyed before new
 * ones are opened, while defaultTextFilesFS is left unchanged.
 */
public static void setLang(int language){
	instance.language = (byte)language;
	// text file systems for the selected language
	if(textFilesFS != null) textFilesFS.destroy();
	if(textItemsFS != null) textItemsFS.destroy();
	textFilesFS = new FileSystem("/t"+instance.language);
	textItemsFS = new FileSystem("/ti"+instance.language);
}
/**
 * The reads follow the file's layout strictly: one misread field shifts every field after it. Any
 * exception is printed and swallowed, which leaves the fields read so far filled and the rest at
 * their previous values.
 */
public void load() {
    try	{
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/assets/app.dat"));
        byte[] b = new byte[10];
        // comprobation
        dis.read(b);
        if((new String(b)).equals("MAMTL_3.00")) MAMTL_version = MAMTL_3_0_0; else MAMTL_version = MAMTL_2_0_0;
        // app header
        app_name = Util.getString(dis);
        app_id = Util.getString(dis);
        app_version = Util.getString(dis);
        appBuildTime = dis.readInt();
        // The download is reported until Util.addDownloadIntoServer returns true. Only then is
        // statisticsSent stored, so a failed report is tried again on the next load.
        if(!settings.getBoolean("statisticsSent", false)){
        	if(Util.addDownloadIntoServer()){
        		configEditor.putBoolean("statisticsSent", true);
        		configEditor.commit();
        	}
        }
        
        nLangs = dis.readByte();
        // The flag block always takes eight bytes, whether or not every flag is used.
        flags = new byte[8]; dis.read(flags);
        // shadings
        shadings = new Shading[dis.readShort()];
        for (int i = 0; i < shadings.length; i++) 
        {
            shadings[i] = new Shading();
            shadings[i].decode(dis);
        }
        // resources
        short nResources= dis.readShort();
        // With a count of zero or less, no resource records are read, resources keeps its previous
        // value, and appBuildTime is not saved.
        if(nResources > 0)
        {
        	resources = new Resource[nResources];

            for (int r = 0; r < resources.length; r++) 
            {
            	// Each resource record is a type byte, an online byte (1 means online), and then
            	// fields that depend on the type.
            	byte res_type = dis.readByte();
            	boolean isOnline = false;
            	if(dis.readByte() == 1) isOnline = true;
            	else isOnline = false;
            	switch(res_type)
            	{
	            	case Resource.TYPE_FILE:
	            	case Resource.TYPE_TEXTITEM:
	            	case Resource.TYPE_CARDFILE:
	            		resources[r] = new Resource();
	            		resources[r].type = res_type;
	            		resources[r].filename = Util.getString(dis);
	            		break;
	            	case Resource.TYPE_TEXT:
	            		resources[r] = new ResourceText(); 
	            		resources[r].filename = Util.getString(dis);
	                	break;
	            	case Resource.TYPE_IMAGE:
	            		resources[r] = new ResourceImage();
	            		resources[r].filename = Util.getString(dis);
	            		((ResourceImage)resources[r]).fit = dis.readByte() == 1 ? true : false;
	            		((ResourceImage)resources[r]).scale = dis.readShort();
	                	break;
	            	case Resource.TYPE_FONT:
	            		resources[r] = new ResourceFont();
	                	resources[r].filename = Util.getString(dis);
	                	((ResourceFont)resources[r]).set(Util.getString(dis), Util.getString(dis));
	            		break;
	            	case Resource.TYPE_TILESET:
	            		resources[r] = new ResourceTileSet(Util.getString(dis));
	            		((ResourceTileSet)resources[r]).scale = dis.readShort();
	            		((ResourceTileSet)resources[r]).tile_size = dis.readShort();
	            		break;
	            	case Resource.TYPE_COLLECTION:
	            		// A collection gets the online flag in its constructor as well as through
	            		// the assignment after the switch.
	            		resources[r] = new ResourceCollection(Util.getString(dis),isOnline);
	            		break;
	            	case Resource.TYPE_RSSFEED:
	            		resources[r] = new ResourceFeed(Util.getString(dis));
	            		((ResourceFeed)resources[r]).URL = Util.getString(dis);
	            		break;
	              }
            	// The type byte must match one of the cases above; otherwise resources[r] is null
            	// here and the resulting NullPointerException ends load in the catch.
            	resources[r].isOnline = isOnline;
            	resourcesHT.put(resources[r].filename,resources[r]);
            
            
            }//end for
            // Saved only in this branch, that is, only when the file lists at least one resource.
            configEditor.putInt("appBuildTime", instance.appBuildTime);
    		configEditor.commit();

        }
            
        // default styles
        Section.default_style_background		= dis.readByte();
        Section.default_style_lineup			= dis.readByte();
        Section.default_style_linedown			= dis.readByte();
        Section.default_style_font_color		= dis.readByte();
        Section.default_style_font_bold_color	= dis.readByte();
        Section.default_style_font				= dis.readByte();
        Section.default_style_font_bold			= dis.readByte();
        // menu default styles
        int nStyles = dis.readByte();
        MenuSection.menu_default_styles = new byte[nStyles];
        for(int i = 0; i < nStyles; i++) MenuSection.menu_default_styles[i] = dis.readByte();
        // calendar default styles
        nStyles = dis.readByte();
        CalendarMenu.calendar_default_styles = new byte[nStyles];
        for(int i = 0; i < nStyles; i++) CalendarMenu.calendar_default_styles[i] = dis.readByte();
        // map default styles
        nStyles = dis.readByte();
        MapScreen.map_default_styles = new byte[nStyles];
        for(int i = 0; i < nStyles; i++) MapScreen.map_default_styles[i] = dis.readByte();
        // rss default styles
        nStyles = dis.readByte();
        RSSReader.rss_default_styles = new byte[nStyles];
        for(int i = 0; i < nStyles; i++) 
        {
        	RSSReader.rss_default_styles[i] = dis.readByte();
        }
        
        // default command font
        dis.readByte();
        // number of command labels
        int labels = dis.readByte();
        // With no labels, cmd stays null and no command bar fields follow in the stream.
        // setSection and decodeSection check for null before touching cmd.
        if(labels > 0)
        {
	        cmd = new CommandManager(labels);
	        cmd.shading = dis.readByte();
	        cmd.font_color = dis.readByte();
	        dis.readByte();
	        // A negative shading index leaves the command bar background unchanged.
	        if(cmd.shading >= 0) cmd_view.setBackgroundColor(shadings[cmd.shading]);
	        // command labels
	        for (int i = 0; i < labels; i++) { cmd.identifiers[i] = Util.getString(dis); }
	        // A null overload string means the two overload bytes are absent from the stream.
	        cmd.overload = Util.getString(dis);
	        if(cmd.overload != null){
	        	cmd.overload_cancel = dis.readByte();
	        	cmd.shading_selected = dis.readByte();
	        }
        }
        // An ads byte equal to 1 is followed by a block that AdManager decodes itself.
        byte ads = dis.readByte();
        if(ads == 1){
        	include_ads = true;
        	AdManager.getInstance().decode(dis);
        	AdManager.getInstance().initAd();
        }
        byte web = dis.readByte();
        // A web flag of 1 is followed by the browser script address, which doCommand uses to
        // rewrite http links, and a second string passed to TrackManager.start.
        if(web == 1){
        	browser_script_src = Util.getString(dis);
        	TrackManager.start(Util.getString(dis),activity);
        }
        // popups
        PopUpManager.createInstance(dis);
        // bars
        BarManager.createInstance(dis);
        // GCM
        if(GCMManager.getInstance().hasNotifications(dis)){
        	GCMManager.getInstance().initGCM();
        }
        
        dis.readShort(); // nouse
        // startSection is shown once all sections are decoded, while loadingSection is shown as
        // soon as its own record has been read.
        this.startSection = dis.readShort();
        this.loadingSection = dis.readShort();
        // sections
        int nSections = dis.readShort();
        System.out.println("LOADING SECTION:"+this.loadingSection+"  nS:"+nSections);
        if(nSections > 0)
        {
        	sections = new Section[nSections];
	        for(int i = 0; i < sections.length; i++)
	        {
	        	// Records are decoded in order, and each section's id is its array index.
	        	sections[i] = decodeSection(dis,i);
	        	// the remaining sections are decoded later from this stream
	        	if(i == this.loadingSection){
	        		// Stores the open stream for loadSections and returns before the close below.
	        		// For example, with 12 sections and loadingSection 0, only sections[0] is
	        		// decoded now. If loadingSection is outside 0..nSections-1, every section is
	        		// decoded here and the stream is closed.
	        		loadDIS = dis;
	        		return;
	        	}
	        }
        }
        dis.close();
    } catch (Exception ex) { ex.printStackTrace(); }
}

/**
 * Runs from the LOAD_SECTIONS message. It resumes at the first null slot, relying on load having
 * stopped right after loadingSection so that earlier slots are filled, then shows startSection
 * because loadingSection is already -1 by then.
 */
public void loadSections(){
	try {
		if(sections != null && loadDIS != null){
			int nSections = sections.length;
			int i = 0;
			for(i = 0; i < nSections; i++)
		    {
				if(sections[i] == null) break;
		    }
			for(int j = i; j < nSections; j++)
		    {
		    	sections[j] = decodeSection(loadDIS,j);
		    }
			// Closing the stream and clearing loadDIS makes any later LOAD_SECTIONS do nothing.
			loadDIS.close();
			loadDIS = null;
			setSection();
		}
	} catch (Exception ex) { ex.printStackTrace(); }
}
DataInputStream loadDIS;
/**
 * Reads one section record: type, anchor, commands, timer, background, styles, header, bars,
 * images, the optional ads byte, and finally the section's own fields. Exceptions are printed and
 * swallowed, so the caller may get a partly filled section or null.
 */
public Section decodeSection(DataInputStream dis, int id) {
	Section s = null;
    try	
    {
    	byte anchor;
    	byte type = dis.readByte();
    	if(cmd != null) cmd.removeCommands();
    	System.out.println("TYPE:"+type);
        switch(type)
        {
        	case Section.TYPE_INFO:
        		s = new InfoScreen();
        		break;
        	case Section.TYPE_MAP_ONLINE:
        		s = new OnlineMapScreen();
        		break;
        	case Section.TYPE_MAP_BITMAP:
        		s = new MapScreen();
        		break;
        	case Section.TYPE_MENU:
        		// A menu record carries a subtype byte: 0 gives a basic menu, 1 a list, 3 a
        		// horizontal menu, and any other value, 2 included, a plain MenuSection.
        		switch(dis.readByte()){
        			case 0:
        				s = new MenuBasicSection();
                		break;
        			case 1:
        				s = new MenuListSection();
                		break;
        			case 3:
        				s = new MenuHorizontalSection();
                		break;
        			default:
        				s = new MenuSection();
        				break;
        		}
        		
        		break;
        	case Section.TYPE_DATAVIEW:
        		s = new DataViewSection();
        		break;
        	case Section.TYPE_CALENDAR:
        		s = new CalendarMenu();
        		break;
        	case Section.TYPE_RSS_READER:
        		s = new RSSReader();
        		break;
        	case Section.TYPE_WEB:
        		s = new WebSection();
        		break;
        	case Section.TYPE_VIDEO:
        		s = new VideoSection();
        		break;
        	case Section.TYPE_AR_CAMERA:
        		s = new ARCameraSection();
        		break;
        	case Section.TYPE_SHOP:
        		s = new ShopSection();
        		break;
        	case Section.TYPE_CUSTOM:
        		s = new Custom();
        		break;
        }
        
        // A type byte outside the cases above leaves s null. The NullPointerException here is
        // caught below, and null is returned.
        s.id = id;
        anchor = dis.readByte();	
        // The meaning is inverted: a zero byte makes the section an anchor, which is where back()
        // stops when unwinding.
        s.anchor = anchor == 0 ? true : false;
        int nCommands = dis.readByte();
        if(nCommands > 0)
        {
        	s.commands = new Command[nCommands];

	        for (int j = 0; j < nCommands; j++) 
	        {
	            Command c = new Command();
	            c.position = dis.readByte();
	            c.label = dis.readByte();
	            c.action = dis.readByte();
	            // actions that carry a string parameter
	            if(c.action >= 0 && Command.has_parameter[c.action]) {
	            	c.parameter = Util.getString(dis);
	            }
	            // my location command needs the GPS
	            if(c.action == Command.COMMAND_MYLOCATION){
	            	startGPS();
	            }
	            s.commands[j] = c;
	        }
        }  
        // timer_
        s.timer = dis.readByte();
        // A first byte of -1 means there is no timer. Otherwise it is the high byte of a 16-bit
        // value: bytes 0x01 and 0x2C give (1 << 8) | 44 = 300. It is followed by the action and,
        // when that action takes one, its parameter.
        if(s.timer != -1){
        	s.timer = ( (s.timer & 0xFF) << 8 ) | ( dis.readByte() & 0xFF ); 
        	s.timer_action = dis.readByte();
        	if(s.timer_action >= 0 && Command.has_parameter[s.timer_action])
	        {
	            s.timer_parameter = Util.getString(dis);
	        }
        }	
        // color background
        s.color_background = dis.readByte();
        if(s.color_background < 0) s.color_background = Section.default_style_background;
        // default styles
        int nStyles = dis.readByte();
        s.section_style = new byte[nStyles];
        for(int i = 0; i < nStyles; i++) s.section_style[i] = dis.readByte();
        // has header
        int header_type = dis.readByte();
        // Only a positive header type is followed by a header record.
        if(header_type > 0)
        {
	        s.header = new Header();
	        s.header.decode(dis);
        }
        // bars
        int nBars = dis.readByte();
        // Both bar arrays are always allocated, even when empty, and are filled in pairs of name
        // and position.
        s.barNames = new String[nBars];
		s.barPositions = new byte[nBars];
		for (int i = 0; i < nBars; i++) {
			s.barNames[i] = Util.getString(dis);
			s.barPositions[i] = dis.readByte();
		}
        // images
        int nimages = dis.readByte();
        if(nimages > 0)
        {
        	s.imageElements = new ElementImage[nimages];

			for (int im = 0; im < nimages; im++) 
			{
				s.imageElements[im] = new ElementImage(activity);
				s.imageElements[im].decode(dis);
			}
        }
	    // The per-section ads byte exists in the stream only when the app header enabled ads, so
	    // the two must agree.
	    if(instance.include_ads){
	    	s.ads = dis.readByte() == 1;
	    }else{
	    	s.ads = false;
	    }
        s.decode(dis); // section dependent
    } catch (Exception ex) { ex.printStackTrace(); }
    return s;
}

/**
 * On the first call, the loading section is shown and loadingSection is cleared. A background
 * thread then waits one second before posting LOAD_SECTIONS, which gives the loading section time
 * to be drawn before the remaining decode runs on the handler's thread. Calls after that show
 * startSection.
 */
public void setSection()
{
	if(loadingSection >= 0)
	{
		setSection(sections[loadingSection]);
		loadingSection = -1;
		Thread thread = new Thread(){
            public void run(){
                try {
                    sleep(1000);
                    instance.loader_handler.sendEmptyMessage(SectionManager.LOAD_SECTIONS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
         };
         thread.start();
	}
	else setSection(sections[startSection]);
}


public void setSection(int index)
{
	// Negative indexes are ignored, while an index past the end throws
	// ArrayIndexOutOfBoundsException.
	if(index < 0) return;
	setSection(sections[index]);
}

	/**
	 * The parameter has the form "<index or title> name=value ...". If the first token is not a
	 * number, it is looked up among the lines of section.title. For example, "3 id=7 tel={phone}"
	 * opens section 3 with id set to 7 and tel set to the current section's phone parameter.
	 */
	public void setSection(String p)
	{
		String[] pars = Util.split(p,' ');
		String[] values = new String[pars.length];
		int s_index = -1;
		try {
			s_index = Integer.parseInt(pars[0]);
		} catch (Exception e) {
			try {
				String[] title = Util.loadLines("section.title");
				s_index = Util.getIndex(title,pars[0]);
			} catch (Exception e1) {}
		}
		
		
		if(s_index >= 0)
		{
			TrackManager.trackSectionView(s_index);
		Section s = sections[s_index];
		// Clears the target's parameters from earlier visits before the new ones are added.
		s.resetParams();
		 for(int i = 1; i < pars.length; i++) 
		 {
			 	String p_aux = pars[i];
				int index_equal = p_aux.indexOf("=");
				// A token without "=" is added with the whole token as the name and an empty
				// value.
				if(index_equal<0) values[i] = "";
				else {
				 	pars[i] = p_aux.substring(0,index_equal);
					values[i] = p_aux.substring(index_equal+1);
					// A value in braces is replaced by the named parameter of the section being
					// left, so values can be passed from one section to the next.
					if(values[i].startsWith("{")) values[i] = section.getParam(values[i].substring(1,values[i].length()-1));
				}
					s.addParam(pars[i],values[i]);
		 } //end for
		 setSection(s);
		} //end if
	}
	public void setSection(Section s)
	{
		setSection(s,false);
	}

/**
 * When coming_back is false, the outgoing section is pushed onto traceSections. If the target is
 * already on the stack, the stack is cut at the target: with [A,B,C] current D and target B,
 * pushing D gives [A,B,C,D], B is at index 1, three entries are removed, and [A] remains. back()
 * passes true so that nothing is pushed.
 */
public void setSection(Section s, boolean coming_back)
{
	section_ok = false;
	
	layout_sections.setParentSection(null);
	
	try {
		
		if(s != null && !coming_back)
		{
			
		
			traceSections.addElement(section);
			
			// Delete the other elements
			if(traceSections.contains(s)){
			
				System.out.println("XXXXXXXXXXXXXXXXXXXX CONTIENE LA SECCION :"+s.id);
				int startIndex	= traceSections.indexOf(s);
				int endIndex	= traceSections.size()-1;
				for(int i = startIndex; i <= endIndex; i++){
					traceSections.remove(traceSections.size()-1);
				}
				
			}
		}
		// The old section's views are unloaded before section is replaced, so unloadView still
		// runs on the section that loaded them.
		if(section != null) section.unloadView(layout_sections);
		System.gc();
	
		hasOnlineResources = s.hasOnlineResources();
		section = s;
		section.endingSection = false;
		
		if(cmd != null)
		{
			cmd.removeCommands();
			// Labels are reloaded on every switch so they follow the current language's text
			// items.
			for(int i = cmd.labels.length-1; i >= 0; i--) { cmd.labels[i] = getLabel(i); }
	        if(s.commands != null)
	        {
	            for(int i = s.commands.length-1; i >= 0; i--) 
	            { 
	            	if(s.commands[i].parameter != null)
	            	{
	            		// A command whose parameter contains {tel} or {url} is added only if the
	            		// new section has a matching parameter to fill it.
	            		if((s.commands[i].parameter.indexOf("{tel}") < 0 || s.getParam("tel") != null) && (s.commands[i].parameter.indexOf("{url}") < 0 || s.getParam("url") != null))
	            			cmd.addCommand(s.commands[i]); 
	            	}
	            	else
	            		cmd.addCommand(s.commands[i]);
	            }
	        }
	    }
		// Order matters: the parent section is set, the screen cleared, and the view loaded, and
		// only then is section_ok set so the handler and gotLocation may touch the section.
		layout_sections.setParentSection(instance.section);
		clearScreen();// Borrar pantalla
		instance.section.loadView(layout_sections);
		section_ok = true;
		layout_sections.requestLayout();
		
	}
	 catch (Exception ex) {
		ex.printStackTrace();
		}
	
}

	

public void clearScreen()
{
	layout_sections.removeAllViews();
}

public String getLabel(int index)
{
	// An identifier starting with "[" names a text item by number, so "[5" loads the first line of
	// item 5 from textItemsFS; any other identifier is used as the label itself.
	if(index < 0 || index >= cmd.identifiers.length) return "";
	else if(cmd.identifiers[index].startsWith("[")) return  (Util.loadLine(textItemsFS.getFileStream(Integer.parseInt(cmd.identifiers[index].substring(1,cmd.identifiers[index].length())))));
	else return cmd.identifiers[index];
}

public void addView(RelativeLayout layout, View view, int left, int top, int right, int bottom)
{
	// Width and height are taken from the rectangle's edges: left 10, top 20, right 110, bottom 70
	// give a 100 by 50 view.
	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(right-left, bottom-top);
	lp.alignWithParent = true;
	lp.setMargins(left, top, right, bottom);
	layout.addView(view, lp);
}

public int getDisplayWidth()
{
	DisplayMetrics dm = new DisplayMetrics();
 	activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
 	// Returns the shorter screen side, and getDisplayHeight the longer, so both give portrait
 	// values in either orientation. A 1280 by 720 display gives width 720 and height 1280.
 	return dm.widthPixels < dm.heightPixels ? dm.widthPixels:dm.heightPixels;
}
public int getDisplayHeight()
{
	DisplayMetrics dm = new DisplayMetrics();
 	activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
 	return dm.heightPixels > dm.widthPixels ? dm.heightPixels:dm.widthPixels;
}

/**
 * A section with an exit point ends the app, and a section whose back() returns true handles the
 * key itself. Otherwise, entries are popped until an anchor is found and shown with coming_back
 * set. With stack [X,A,B], where only A is an anchor, B and then A are popped, A is shown, and [X]
 * remains. The bottom entry is never popped, and if no anchor is found the app ends.
 */
public void back()
{
	if(section != null){
		if(section.hasExitPoint()){
			end();
			return;
		}
		if(section.back()){
			// Handled by the section itself
			return;
		}
	}
try {
    int index;
  if(traceSections.size() > 1)
  {
  
  for(index = traceSections.size()-1; index > 0; index--)
  {
	  	Section s = (Section)traceSections.lastElement();
		traceSections.removeElementAt(traceSections.size()-1);
		if (s.anchor) {
			setSection(s, true);
			break;
		}
  } // end for
 		 if(index <= 0) end();
  }
 else end();
} catch (Exception ex) { ex.printStackTrace(); }
	
}

public void end()
{
	TrackManager.stop();
	// After this the static instance is null, so code reaching it through SectionManager.instance
	// no longer sees this object.
	instance = null;// Clears instance
	App.app.finish();
}

public boolean doCommand(Action action) 
{
	return doCommand(action.action, action.parameter);
}

/**
 * Returns true only for section, back, end and browser commands; every other action falls through
 * to false.
 */
public boolean doCommand(int action, String parameter) {
	System.out.println(action+"  "+parameter);
	switch(action)	{
		case Command.COMMAND_SECTION: // section
			instance.setSection(parameter);
			return true;
			
		case Command.COMMAND_SELECT: // select
			instance.section.select();
			break;
			
		case Command.COMMAND_BACK: // back
			instance.back();
			return true;
			
		case Command.COMMAND_CALL: // call
			TrackManager.trackEvent("command", "call", parameter, 0);
			// Opens the dialer with a tel: URI and request code 1 through App.app.
			App.app.startActivityForResult(new Intent("android.intent.action.CALL", Uri.parse("tel:"+parameter)),1);
			break;
			
		case Command.COMMAND_END: // end
			TrackManager.trackEvent("command", "end", "end", 0);
			instance.end();
			return true;
			
		case Command.COMMAND_BROWSER: // open url
				String url = parameter;
				//check if has scheme
				if (url.indexOf(":") == -1) {
					url = "http://"+url;
				}
				TrackManager.trackEvent("command", "browser", url, 0);
				// When a browser script is configured, http and https links are sent through it.
				// The query carries screen size, app id, instance id, the encoded target URL,
				// brand and device, and starts with "?" or "&" depending on whether the script
				// address already has a query.
				if(url.startsWith("http") && browser_script_src != null){
	        		String get_params = "";
					if(browser_script_src.indexOf("?") < 0) get_params += "?";
					else get_params += "&";
					get_params += "width="+getDisplayWidth()+"&height="+getDisplayHeight()+"&idApp="+app_id+"&os=Android&idInstance="+getInstanceID()+"&url="+Util.urlencode(url)+"&brand="+Util.urlencode(Build.BRAND)+"&device="+Util.urlencode(Build.DEVICE);
	        		url = browser_script_src + get_params;
	        	}
				// Addresses starting with nmailto: become a plain-text send intent, with to and
				// subject taken from the URI's query parameters.
				if(url.startsWith("nmailto:")){
					
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					 Uri uri = Uri.parse(url);
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{uri.getQueryParameter("to")});
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, uri.getQueryParameter("subject"));
					App.app.startActivity(emailIntent);
			    }else{
			    	System.out.println("OPEN URL:"+url);
			    	Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			    	App.app.startActivity(myIntent);
			    }
				return true;
			
			
		case Command.COMMAND_SUBMIT: // submit
			TrackManager.trackEvent("command", "submit", parameter, 0);
			instance.section.submit(parameter,(byte)0);
			break;
			
		case Command.COMMAND_ZOOM: // zoom
			instance.section.zoom();
			break;
			
		case Command.COMMAND_SETLANG: // language
			TrackManager.trackEvent("command", "lang", parameter, 0);
			instance.setLang(parameter);
			break;
			
		case Command.COMMAND_SMS: // sms
            // In an info section, parameter placeholders are first filled from the body. The
            // result is split at the first space, so "12345 hello world" gives the number "12345"
            // and the text "hello world".
            if(section.sectionType == Section.TYPE_INFO){
           	   parameter = ((InfoScreen)section).body.replaceParameters(parameter);
            }
            TrackManager.trackEvent("command", "sms", parameter, 0);

            try {
				
				int space = parameter.indexOf(" ");
				String number = space < 0 ? parameter : parameter.substring(0,space);
				String text = space < 0 ? "" : parameter.substring(space+1);
				System.out.println("SMS:"+number+"  text:"+text);
			    sendSMS(number,text);
			
				
            } catch (Exception e) {
            	e.printStackTrace();
            }
		        
			break;
			
		case Command.COMMAND_UPDATE: // update
			instance.section.update();
			break;
			
		case Command.COMMAND_MYLOCATION: // my location
			TrackManager.trackEvent("command", "mylocation", "", 0);
			gpsMessageShown = false;
			instance.section.mylocation();
			break;
			
		case Command.COMMAND_VIEW: // show dataview
			TrackManager.trackDataViewView(parameter);
			// The cast requires the current section to be a DataViewSection. itemPressed is set
			// only for calendar, menu, OSM map and online map views.
			DataViewSection dvs = (DataViewSection)instance.section;
			DataView dv = dvs.currentDataView;
			if(dv.type == DataView.VIEW_CALENDAR || dv.type == DataView.VIEW_MENU || dv.type == DataView.VIEW_OSMMAP || dv.type == DataView.VIEW_ONLINEMAP){
				itemPressed = true;
				
			}
			instance.section.setView(parameter);
			break;
			
		case Command.COMMAND_ROUTE: // route
			TrackManager.trackEvent("command", "route", null, 0);
			instance.section.route();
			break;
			
		case Command.COMMAND_SHARE: // share
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, parameter);
        	activity.startActivity(Intent.createChooser(shareIntent, ""));
        	break;
		case Command.COMMAND_POPUP: // toggle popup
			if(PopUpManager.instance != null) PopUpManager.instance.toggle(parameter, layout_app);

			break;
		case Command.COMMAND_ITEM: // select dataview item
			// Any open popups are cleared first. The parameter is one-based, so "3" selects item
			// index 2, and parse or cast errors are ignored.
			PopUpManager.clear(layout_app);
			try {
				((DataViewSection)instance.section).selectItem(Integer.parseInt(parameter)-1);
			} catch (Exception e) {
				
			}

			break;
		case Command.COMMAND_FILTER: // filter
			instance.section.filter(parameter);
			break;
		case Command.COMMAND_SET: // set
			instance.section.set(parameter);
			break;
		case Command.COMMAND_BUY: // buy
			instance.section.buy(parameter);
			break;
		case Command.COMMAND_UNBUY: // unbuy
			instance.section.unbuy(parameter);
			break;
		case Command.COMMAND_CHECKOUT: // checkout
			instance.section.checkout(parameter);
			break;
		case Command.COMMAND_CART: // cart
			instance.section.cart(parameter);
			break;
		case Command.COMMAND_NEXT: // next
			((DataViewSection)instance.section).next();
			break;
		case Command.COMMAND_PREVIOUS: // previous
			((DataViewSection)instance.section).previous();
			break;
		}

return false;
}

/**
 * Only confirming with OK opens the SMS app, with the number and a prefilled body; the message is
 * not sent from here.
 */
public void sendSMS(final String number, final String text)
{
	new AlertDialog.Builder(instance.activity)
    .setMessage("Send SMS?")
    .setTitle("SMS")
    .setCancelable(true)
    .setPositiveButton("OK",
    		new DialogInterface.OnClickListener() {
    			@Override
				public void onClick(DialogInterface arg0, int arg1) {
    				Intent smsIntent = new Intent(Intent.ACTION_VIEW,  Uri.parse("sms:"+number));
            		smsIntent.putExtra("sms_body", text);
            		instance.activity.startActivity(smsIntent);
    			}})
    .setNegativeButton("No", null)
    .show();
}
private int mProgressStatus = 0;

/**
 * Replaces the content view with a centered progress bar over the /load image. stopProgressBar,
 * run from SET_SECTION, restores layout_app.
 */
public void startProgressBar(){
	LinearLayout pbLayout = new LinearLayout(activity);
	pbLayout.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	pbLayout.setGravity(Gravity.CENTER);
	
	loadingBitmap = Util.loadImage("/load");
	
    Drawable d = new BitmapDrawable(activity.getResources(), loadingBitmap);
	pbLayout.setBackgroundDrawable(d);
	// Creates a background
	progressBar = new ProgressBar(activity);
	progressBar.setMax(100);
	progressBar.setVisibility(View.VISIBLE);
	progressBar.setIndeterminate(false);
	pbLayout.addView(progressBar);
	activity.setContentView(pbLayout);
	pbLayout.invalidate();
}

public void incrementProgressBar(){
	 // The comparison uses the value before the increment, so the progress runs 99, 100, 101 and
	 // then resets to 0. Values above the max of 100 are clamped by the bar.
	 if(mProgressStatus++ > 100) mProgressStatus = 0;
	 progressBar.setProgress(mProgressStatus);
	 progressBar.invalidate();
}
public void stopProgressBar()
{
	stop_animation = true;
	activity.setContentView(layout_app);
	try {
		// The try block covers a loadingBitmap that was never loaded.
		loadingBitmap.recycle();
	} catch (Exception e) {
	}
	
}
/**
 * Because setSection pushes the outgoing section, the top of traceSections is the section shown
 * before the current one. The result is -1 when the stack has fewer than two entries.
 */
public int getCallerId()
{
	int id = -1;
	if(traceSections.size() > 1)
	{
		Section s = (Section)traceSections.elementAt(traceSections.size()-1);
		id = s.id;
	}
	
	return id;
}

public void setTransition()
{
}

public Resource getResourceByFileName(String filename){
	return resourcesHT.get(filename);
}

public Section getActiveSection(){
	if(section != null) return section;
	else return null;
}
public boolean include_ads;
String browser_script_src;

/*loading clock */
ClockView clockView;
/**
 * Counts tasks in progress so that the clock shows while at least one is running.
 */
byte active_tasks;


public void startedTask(){
	// The clock is shown only on the transition from zero to one task.
	if(active_tasks == 0) clockView.setVisible(true);
	active_tasks++;
}

public void endedTask(){
	// Extra calls at zero are ignored, so the count never goes negative and the clock hides only
	// when the last task ends.
	if(active_tasks > 0){
		active_tasks--;	
		if(active_tasks == 0) clockView.setVisible(false);
	}
}


/**
 * The id is built in two phases. With no instance.bin, the first call stores the current time in
 * slot 0 only in memory and returns null. The next call on the same object fills slot 1 and writes
 * both values to the file. The result is 32 uppercase hex digits, each long padded to 16, so 255
 * becomes 00000000000000FF.
 */
public String getInstanceID()
{
	
	if(instance_id_value == null)
	{
		// READING
		instance_id_value = new long[2];
		try {
			// Any failure to read, including a missing file, resets both slots to zero, which
			// restarts the two phases.
			DataInputStream dis = new DataInputStream(instance.activity.openFileInput("instance.bin"));
			instance_id_value[0] = dis.readLong();
			instance_id_value[1] = dis.readLong();
			dis.close();
		} catch (Exception e) {
			instance_id_value[0] = 0;
			instance_id_value[1] = 0;
		}
		
	}
	if(instance_id_value[0] == 0)
	{
		instance_id_value[0] = System.currentTimeMillis();
		return null;
	}
	if(instance_id_value[1] == 0)
	{
		instance_id_value[1] = System.currentTimeMillis();
		try {
			DataOutputStream dos = new DataOutputStream(instance.activity.openFileOutput("instance.bin", Context.MODE_PRIVATE));
			dos.writeLong(instance_id_value[0]);
			dos.writeLong(instance_id_value[1]);
			dos.close();
		} catch (Exception e) {}
	}
	instance_id = fillWithZeros(Long.toHexString(instance_id_value[0]),16) + fillWithZeros(Long.toHexString(instance_id_value[1]),16);
	instance_id = instance_id.toUpperCase();
	return instance_id;
}

public String fillWithZeros(String text, int len)
{
	// Pads on the left up to len; longer strings come back unchanged. For example, "ff" with 4
	// gives "00ff".
	int old_len = text.length();
	String txt = text;
	for(int i = old_len; i < len; i++) txt = "0" + txt;
	return txt;
}


public MyLocation myLocation;
public Location lastLocation;

public void startGPS(){
	// Only the first call creates MyLocation and takes its last known location; later calls do
	// nothing.
	if(myLocation == null){
		myLocation = new MyLocation(activity);
		lastLocation = myLocation.getLastKnownLocation();
	}
}
public void gotLocation(Location location){
	if(location != null){
		// The int casts truncate toward zero, storing millionths of a degree.
		this.latitude = (int)(location.getLatitude() * 1000000);
		this.longitude = (int)(location.getLongitude() * 1000000);
		lastLocation = location;
		// The location is forwarded only after setSection has fully loaded the current section.
		if(section != null && section_ok){
			section.gotLocation(location);
		}
	}
}

/**
 * Refreshed from the new section on every setSection call.
 */
public boolean hasOnlineResources;

/**
 * Font size of the given font resource, or of the default font when the index is negative.
 */
public int getFontSize(int resIndex){
	ResourceFont font;
	if(resIndex < 0)
	{
		font = (ResourceFont)resources[Section.default_style_font];
	}
	else
	{
		// The cast requires the resource at this index to be a ResourceFont; any other type throws
		// ClassCastException.
		font = (ResourceFont)resources[resIndex];
	}
	return font.font_size;
}

/**
 * Created in the constructor and used by the loading thread in setSection to post LOAD_SECTIONS.
 */
public Handler loader_handler;
}
