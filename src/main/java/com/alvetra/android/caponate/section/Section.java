package com.alvetra.android.caponate.section;

import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.App;
import com.alvetra.android.caponate.Command;
import com.alvetra.android.caponate.Header;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.ShadingRelativeLayout;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.caponate.tools.AdManager;
import com.alvetra.android.caponate.tools.BarManager;
import com.alvetra.android.elements.Element;
import com.alvetra.android.elements.ElementBar;
import com.alvetra.android.elements.ElementImage;
import com.alvetra.android.util.BackgroundImageView;

import java.io.DataInputStream;
import java.util.Hashtable;

public class Section {
	
	public static final byte SUBMIT_HTTP = 0;
	public static final byte SUBMIT_SMS = 1;
	public static byte default_style_background;
	public static byte default_style_font;
	public static byte default_style_font_bold;
	public static byte default_style_font_bold_color;
	public static byte default_style_font_color;
	public static byte default_style_linedown;
	public static byte default_style_lineup;

	public static final int ID_HEADER = 1;
	public static final int ID_SECTION = 2;
	public static final int ID_AD = 3;
	public static final int ID_BAR = 4;

	public static final int TYPE_SPLASH = 1;
	public static final int TYPE_MENU = 2;
	public static final int TYPE_INFO = 3;
	public static final int TYPE_MAP_BITMAP = 4;
	public static final int TYPE_TABLE = 5;
	public static final int TYPE_CALENDAR = 6;
	public static final int TYPE_MAP_INNER_VECTOR = 7;
	public static final int TYPE_RSS_READER = 9;
	public static final int TYPE_MAP_ONLINE = 10;
	public static final int TYPE_DATAVIEW = 11;
	public static final int TYPE_WEB = 12;
	public static final int TYPE_AR_CAMERA = 13;
	public static final int TYPE_VIDEO = 14;
	public static final int TYPE_SHOP = 15;
	public static final int TYPE_CUSTOM = 50;

	public int lastTopBarId = -1;
	public int lastBottomBarId = -1;
	public int topBarsAndHeaderHeight = 0;
	
	public int timer;										// timer para transição
	public byte timer_action;
	Thread timer_thread;
	public String timer_parameter;
	long time;
	
	public boolean ads;										// ad banner is shown on this section?
	public int h_ad;										// ad banner 's height
	
	public static String url;
	
	public byte color_background;
	public byte[]section_style;
	
	public ElementImage header_image;
	public BackgroundImageView biv;

	public int id;					//section id
	
	public Command[] commands;		//commands to be executed
	
	public Header header;			//section header
	public ElementImage[] imageElements;
	public String[] barNames;
	public byte[]barPositions;
	public ShadingRelativeLayout body_view;
	
	public byte sectionType;
	
	public boolean endingSection;
	public boolean anchor;			// Back stops at this section
	/**
	 * True if any command ends the app flow. A null command array counts as having no exit point.
	 */
	public boolean hasExitPoint()
	{
		if (commands != null)
			for (int i = commands.length -1;	i >=0; i--)
			{
				Command c = commands[i];
				
				if (c.action == Command.COMMAND_END) return true;
			}
		return false;
	}
	
	Hashtable params;
	
	public void resetParams ()
	{
		if (params != null) params.clear();
	}
	
	/**
	 * The table is created on first use. Hashtable throws on a null name or value.
	 */
	public void addParam (String parameter, String value)
	{
		if (params == null)
		{
			params = new Hashtable();
		}
		params.put(parameter, value);
	}
	
	public String getParam (String name)
	{
		return params == null ? null : (String)params.get(name);
	}
	
	//screen measures
	protected short body_top;
	protected short body_left;
	protected short body_width;
	protected short body_height;
	protected short body_bottom=0;
	
	public Section(){
		
	}
	
	public void decode(DataInputStream dis){
		
	}
	
    /**
     * Build order matters. The header and bars are added and given ids first, because the ad
     * banner and body use RelativeLayout rules that point at those ids.
     */
    public void loadView(RelativeLayout layout){
    	endingSection = false;
    	body_top = 0;
    	////HEADER//////////////////////////////////////////////////////////////////////////////
    	body_width = (short) SectionManager.instance.getDisplayWidth();
    	
    	//add header and up bars
    	if(header!=null){
    		try {
    			header_image=new ElementImage((ResourceImage)SectionManager.instance.resources[header.resource_index], null, 100, 1,0, App.app);

    			header_image.load(body_width);
    			header_image.refresh();
    			RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(header_image.width,header_image.height);
    			rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				header_image.view.setId(ID_HEADER);
				layout.addView(header_image.view, rlp);
				
				// body_top counts only the header. The top bars' heights are added later, in
				// onLayout.
				body_top += header_image.height;
				lastTopBarId = ID_HEADER;
    		} catch (Exception e1) {
    			e1.printStackTrace();
    		}
    		
    	}
    	if (barNames.length > 0){
        	RelativeLayout.LayoutParams rlp;
    		for (int i=0;i<barNames.length;i++){
    			// A bar name repeated right after itself is added only once. Repeats that are not
    			// next to each other are still each loaded.
    			if (i>0 && barNames[i].equals(barNames[i-1])) continue;
    			ElementBar bar=BarManager.getBar(barNames[i]);
        		bar.load(null, SectionManager.instance.getDisplayWidth());
        		bar.refresh();
        		rlp=new RelativeLayout.LayoutParams(bar.width,RelativeLayout.LayoutParams.WRAP_CONTENT);
        		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				
				// Bar ids start at ID_BAR so they never clash with the header, section and ad ids
				// (1 to 3). For example, bar index 2 gets id 6.
				bar.view.setId(ID_BAR + i);
				// Position 0 stacks the bar below the previous top bar. Any other value stacks it
				// above the previous bottom bar, so later bottom bars sit higher up.
				if (barPositions[i] == 0){
					int auxId = lastTopBarId;
					if (lastTopBarId == -1)
					{
						if (header != null)
						{
							rlp.addRule(RelativeLayout.BELOW, auxId);
						}
						else
						{
							rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						}
					}
					else
					{
						rlp.addRule(RelativeLayout.BELOW, auxId);
					}
					lastTopBarId = bar.view.getId();
				}else {
					int auxId = lastBottomBarId;
					if (lastBottomBarId == -1)
					{
						rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					}
					else
					{
						rlp.addRule(RelativeLayout.ABOVE, auxId);
					}
					lastBottomBarId = bar.view.getId();
				}

				layout.addView(bar.view, rlp);
        	}
    		
    	}
    	
		//////////////////////////////////////////////////////////////////////////////////////////////
		//EXACT DISPLAY HEIGHT for the background//////////////////////
		body_height=(short) (SectionManager.instance.getDisplayHeight()-body_top);
		
		// ADS BANNER
		h_ad = 0;
		// The ad banner sits just above the last bottom bar, or at the parent bottom when there
		// are no bottom bars. The body then anchors above ID_AD.
		if (SectionManager.instance.include_ads && ads){
			AdManager.getInstance().requestAd();
			h_ad = AdManager.getInstance().h_ad;
			RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,h_ad);
			if (lastBottomBarId != -1)
				rlp.addRule(RelativeLayout.ABOVE, lastBottomBarId);
			else
				rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			layout.addView(AdManager.getInstance().adsLayout, rlp);
			AdManager.getInstance().adsLayout.setId(ID_AD);
		}
		///background//////////////////////////////////////////////////////				
		body_view=new ShadingRelativeLayout(SectionManager.instance.activity);
		// The body fills the space between the last top bar and either the ad banner or the bottom
		// bars.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		if (lastTopBarId != -1)
			rlp.addRule(RelativeLayout.BELOW, lastTopBarId);
		if (SectionManager.instance.include_ads && ads)
			rlp.addRule(RelativeLayout.ABOVE, ID_AD);
		else
			if (lastBottomBarId != -1)
				rlp.addRule(RelativeLayout.ABOVE, lastBottomBarId);
		body_view.setShading(SectionManager.instance.shadings[color_background]);
		body_view.setId(ID_SECTION);
		layout.addView(body_view, rlp);

		if (imageElements!=null){
			int nimages=imageElements.length;
			biv=new BackgroundImageView(SectionManager.instance.activity);
			biv.load(imageElements,body_width);
			body_view.addView(biv);
		}
		
		///timer////////////////////////////////////////////////////////////////7
		if (timer>0){
			final Section section = this;
			// The command runs only if this section is still the current one when the timer fires.
			// Leaving the section first makes the timer do nothing.
			final Handler handler=new Handler (){
		        @Override
		        public void handleMessage(Message msg) {
		        	if (SectionManager.instance != null && SectionManager.instance.section == section){
	    				SectionManager.instance.doCommand(timer_action,timer_parameter);
		        	}
		        }
		    };
		    new Thread(){
		              public void run() {
		                try {
		                  System.currentTimeMillis();
		                  Thread.currentThread();
		                  // timer is a delay in milliseconds, because Thread.sleep takes
		                  // milliseconds.
		                  Thread.sleep(timer);
		                  handler.sendEmptyMessage(0);
		                } catch (InterruptedException e) {
		                  e.printStackTrace();
		                }
		              }
		              
		            }.start();
		}
		
		
    }
    
    public void refreshAd(){
    	
    }
    /**
     * Recomputes the layout params of views that already exist, in the same order as loadView.
     * Nothing is added, and the ad view is not requested again.
     */
    public void refreshView() {
    	try {
	    	System.out.println("SECTION refreshView");
	    	
	    	lastTopBarId = -1;
	    	lastBottomBarId = -1;
	    	
	    	//HEADER
	    	if(header_image!=null){
	    		header_image.refresh();
				body_top = (short) header_image.height;
				RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(header_image.width,header_image.height);
				rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				header_image.view.setLayoutParams(rlp);
				lastTopBarId = ID_HEADER;
	    	}
	    	
	    	//ADS BANNER
	    	h_ad = 0;
			if (SectionManager.instance.include_ads && ads){
				h_ad = AdManager.getInstance().h_ad;
			}
	    	
			int i;
			RelativeLayout.LayoutParams rlp;
	    	//IMAGES
			if (imageElements!=null){
				int nimages=imageElements.length;
				for (int im=0;im<nimages;im++){
					imageElements[im].refresh();
				}
			}
			
			if (barNames.length > 0){
				for (i=0;i<barNames.length;i++){
					if (i>0 && barNames[i].equals(barNames[i-1])) continue;
					ElementBar bar=BarManager.getBar(barNames[i]);
					bar.refresh();
					rlp=new RelativeLayout.LayoutParams(bar.width,RelativeLayout.LayoutParams.WRAP_CONTENT);
					rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
	
					bar.view.setId(ID_BAR + i);
					if (barPositions[i] == 0){
						int auxId = lastTopBarId;
						if (lastTopBarId == -1)
						{
							if (header != null)
							{
								rlp.addRule(RelativeLayout.BELOW, auxId);
							}
							else
							{
								rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							}
						}
						else
						{
							rlp.addRule(RelativeLayout.BELOW, auxId);
						}
						lastTopBarId = bar.view.getId();
					}else {
						int auxId = lastBottomBarId;
						if (lastBottomBarId == -1)
						{
							rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						}
						else
						{
							rlp.addRule(RelativeLayout.ABOVE, auxId);
						}
						lastBottomBarId = bar.view.getId();
					}
	
					bar.view.setLayoutParams(rlp);
				}
			}
	    	
			body_height=(short) (SectionManager.instance.getDisplayHeight()-body_top);
			
			// Same body rules as loadView, so the body still points at the same anchor ids after a
			// refresh.
			rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
			if (lastTopBarId != -1)
				rlp.addRule(RelativeLayout.BELOW, lastTopBarId);
			if (SectionManager.instance.include_ads && ads)
				rlp.addRule(RelativeLayout.ABOVE, ID_AD);
			else
				if (lastBottomBarId != -1)
					rlp.addRule(RelativeLayout.ABOVE, lastBottomBarId);
			
			body_view.setLayoutParams(rlp);
    	}catch (Exception ex){
    		
    	}
		
    }
    public void removeView() {
    	
    }
    public void unloadBackground(RelativeLayout layout){
    	
    }
    public void unloadView(RelativeLayout layout) {
    	if(header!=null){
    		try {
    			header_image.unload(false);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	body_view.removeAllViews();
    	
    	BarManager.clear(layout);
		lastTopBarId = -1;
		lastBottomBarId = -1;
		
    	if (biv!=null){
    		biv.unload();
    	}
    }
    
    /**
     * topBarsAndHeaderHeight adds up the header and the top bars only. Bottom bars and the ad
     * banner are left out.
     */
    public void onLayout (boolean changed, int left, int top, int right, int bottom){
		//calculate body margins
		topBarsAndHeaderHeight = 0;
		
		if(header_image!=null && header_image.view!=null){
			header_image.refresh();
			body_top = (short) header_image.height;
			topBarsAndHeaderHeight += header_image.height;
		}
		
		if (barNames.length > 0){
			int i;
			for (i=0;i<barNames.length;i++){
				if (i>0 && barNames[i].equals(barNames[i-1])) continue;
				ElementBar bar=BarManager.getBar(barNames[i]);
				if (barPositions[i] == 0){
					topBarsAndHeaderHeight += bar.view.getHeight();
				}
			}
		}
		body_height=(short)body_view.getHeight();
		

		if (imageElements!=null){
			int nimages=imageElements.length;
			for (int i=0;i<nimages;i++){
				
				ImageView v=(ImageView) imageElements[i].view;
				v.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				// A picture taller than the body gets top padding equal to the overflow. For a 800
				// px image in a 600 px body, the padding is 200.
				if (body_height<imageElements[i].height){
					int diff=imageElements[i].height-body_height;

					v.setPadding(0, diff, 0, 0);
					
				}
			}
		}
	}
    
    public void select(){
    	
    }
    public void submit(String parameter, byte type){
    	
    }
    public void update(){
    	
    }

    public void zoom (){
    	
    }
    public void setView (String view_id){

    }
    
    public void mylocation (){

    }
    
    public void route (){
    	
    }
    
    public void gotLocation (Location location)
    {
    	
    }
    
    public boolean back(){
    	return false;
    }

    
    public void addViewWrapped(RelativeLayout layout, Element e, int top_margin){
    	// The width comes from the element, the height wraps its content, and only a top margin is
    	// applied.
    	RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(e.width,RelativeLayout.LayoutParams.WRAP_CONTENT );
		layout.setGravity(Gravity.TOP);
		lp.alignWithParent=true;
		lp.setMargins(0, top_margin, 0, 0);
		layout.addView(e.view,lp);
    }    
    public void addView(ViewGroup layout, View view, int left,int top, int right, int bottom){
    	// The size comes from the edges and the position from the left and top margins. For left
    	// 10, top 20, right 110, bottom 70, the view is 100x50 at (10,20).
    	RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(right-left,bottom-top);
		lp.alignWithParent=false;
		lp.setMargins(left, top, 0, 0);
	
		layout.addView(view,lp);
    }
    public boolean hasOnlineResources(){
    	
    	if (imageElements!=null){
			int nimages=imageElements.length;
			for (int im=0;im<nimages;im++){
				if (imageElements[im].resource.isOnline)
					return true;
			}
    	}
		// The resources lookup is done only for indexes 0 to 59999. Any other index counts as no
		// online header resource.
		if (header != null && header.resource_index>=0 && header.resource_index<60000 && SectionManager.instance.resources[header.resource_index].isOnline){
			return true;
		}
		return false;
    }

	public void refreshResource() {
		
	}

	public void set(String parameter) {
		
	}

	public void filter(String parameter) {
		
	}

	public void buy(String parameter) {
		
	}

	public void unbuy(String parameter) {
		
	}

	public void cart(String parameter) {
		
	}

	public void checkout(String parameter) {
		
	}

}
