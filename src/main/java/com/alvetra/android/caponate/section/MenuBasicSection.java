/*
 * Lays out a vertical list of buttons, one per menu option, inside a scroll view. loadView
 * resolves styles, sizes the menu from percentages of the display width and creates the buttons;
 * when tapped, each one sets opc to its own index and calls select. onLayout then gives every
 * button the same height, spaces them by a margin derived from that height, and centres the list
 * vertically when it fits without scrolling.
 */
package com.alvetra.android.caponate.section;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alvetra.android.caponate.App;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.elements.ElementButton;

/**
 * buttons based
 */
public class MenuBasicSection extends MenuSection
{
	/**
	 * Indexes into section_style; colour entries select an entry of the section manager's
	 * shadings, and STYLE_MENU_X, STYLE_BUTTON_WIDTH and STYLE_BUTTON_TOP_MARGIN are percentages.
	 */
	public static final byte STYLE_COLOR_BUTTON        = 0;
	public static final byte STYLE_COLOR_BORDER        = 1;
	public static final byte STYLE_COLOR_FONT          = 2;
	public static final byte STYLE_COLOR_BUTTON_ACTIVE = 3;
	public static final byte STYLE_COLOR_BORDER_ACTIVE = 4;
	public static final byte STYLE_COLOR_FONT_ACTIVE   = 5;
	public static final byte STYLE_FONT                = 6;
	public static final byte STYLE_ROUND               = 7;
	public static final byte STYLE_MENU_X              = 8;
	public static final byte STYLE_BUTTON_WIDTH        = 9;
	public static final byte STYLE_BUTTON_TOP_MARGIN   = 10;
	
	ScrollView viScroll;
	RelativeLayout buttonContainer;
	
	public MenuBasicSection()
	{		
	}
	
	public void loadView (RelativeLayout background)
	{
		try
		{
			//init styles from defaults
			if(section_style==null)
			{
				section_style = new byte[menu_default_styles.length];
			}
			
			// Negative entries take the menu default, and a negative default becomes 0;
			// menu_default_styles must be at least as long as section_style.
			for(int i=section_style.length-1; i>=0; i--)
			{
				if(section_style[i] < 0)
				{
					section_style[i] = (menu_default_styles[i]>=0)? menu_default_styles[i]:0;
				}
			}
			
			super.loadView(background);
			
		  line_height = SectionManager.instance.getFontSize(section_style[STYLE_FONT]);
		  opc = -1;
		  // Widths are percentages of the display; e.g. a 1080 display with width 80 and x 50
		  // gives menu_width 864 and menu_left (1080 - 864) * 50 / 100 = 108, which centres the
		  // menu.
		  menu_width = (short)(SectionManager.instance.getDisplayWidth() * section_style[STYLE_BUTTON_WIDTH] / 100);
		  menu_left = (short)((SectionManager.instance.getDisplayWidth() - menu_width) * section_style[STYLE_MENU_X] / 100);
	  	  
		  //init
			viScroll = new ScrollView(App.app);
			viScroll.setVisibility(View.VISIBLE);
	    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(SectionManager.instance.getDisplayWidth(), RelativeLayout.LayoutParams.MATCH_PARENT);
	    rlp.alignWithParent = false;
	    body_view.addView(viScroll, rlp);
	    
	    RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    rlp2.alignWithParent = false;
	    buttonContainer = new RelativeLayout(App.app);
	    viScroll.addView(buttonContainer, rlp2);
		  
		  //options
		  if(menuOptions!=null)
		  {
				buttons = new ElementButton[nOptions];
				for(int i=0; i<nOptions; i++)
				{
					buttons[i] = new ElementButton(App.app);
					// Copied into a final local so each handler keeps its own option index.
					final int o = i;
					buttons[i].setHandler(
						new Handler()
						{
						  public void handleMessage(Message msg)
						  {
						   	opc = o;
					      select();
						  }
						}
					);
					
					buttons[i].setText(menuOptions[i].text);
					buttons[i].setTextSize(SectionManager.instance.getFontSize(-1));
					buttons[i].setBackgroundShading(SectionManager.instance.shadings[section_style[STYLE_COLOR_BUTTON]], false); //off-bg
					buttons[i].setBackgroundShading(SectionManager.instance.shadings[section_style[STYLE_COLOR_BUTTON_ACTIVE]], true); //on-bg
					// Border and text colours use only color1 of the chosen shading, while
					// backgrounds use the whole shading.
					buttons[i].setBorderColor(SectionManager.instance.shadings[section_style[STYLE_COLOR_BORDER]].color1, false);
					buttons[i].setBorderColor(SectionManager.instance.shadings[section_style[STYLE_COLOR_BORDER_ACTIVE]].color1, true);
					buttons[i].setTextColor(SectionManager.instance.shadings[section_style[STYLE_COLOR_FONT]].color1, false);
					buttons[i].setTextColor(SectionManager.instance.shadings[section_style[STYLE_COLOR_FONT_ACTIVE]].color1, true);
					buttons[i].setRound(section_style[STYLE_ROUND]);
					buttons[i].setBorderWidth(2);
					buttons[i].setBorderType(0);
					buttons[i].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
					buttons[i].load(menu_width);
					buttons[i].addToViewAtEnd(buttonContainer);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
  /**
   * Runs on every layout pass, so button positions follow the current body size.
   */
  @Override	  
  public void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
  	super.onLayout(changed, left, top, right, bottom);
  	
    int max_h = 0;
  	for(int i=0; i<nOptions; i++)
  	{
  		ElementButton b = buttons[i];
	    int b_height = b.view.getMeasuredHeight(); // its own height, not the one the last pass gave it
	    // Adding line_height pads each button, and the tallest result becomes the height for every
	    // button.
	    b_height += line_height;
	    if(max_h < b_height) max_h = b_height;
  	}
  	
  	// The margin is a percentage of the button height; e.g. max_h 100 with margin 20 gives sep 20,
  	// and three buttons give h_menu 3 * 100 + 2 * 20 = 340.
  	int sep = section_style[STYLE_BUTTON_TOP_MARGIN] * max_h / 100;
  	
	  //get menu height
  	int h_menu = nOptions * max_h + (nOptions-1) * sep;
  	
  	viScroll.layout(0, 0, right, body_view.getHeight());
  	// When the menu is at least as tall as the scroll view it starts at the top and scrolls;
  	// otherwise it is centred, e.g. (600 - 340) / 2 = 130 on a 600-pixel body. menu_top is updated
  	// only in the centred case.
  	hasScroll = h_menu >= viScroll.getHeight();
  	body_height = (short)body_view.getHeight();
	  
	  //menu_pos
	  int y_menu = 0;
  	if(!hasScroll)
  	{
  		y_menu = (body_height - h_menu) >> 1;
  		menu_top = y_menu;
  	}
  	
  	
    // The container adds sep above the first button and below the last one, since buttons start at
    // cy = sep.
    buttonContainer.layout(menu_left, y_menu, menu_left+menu_width, y_menu+h_menu+(sep<<1));
    int cy = sep;
    for(int i=0; i<nOptions; i++)
    {
  		ElementButton b = buttons[i];
  		b.view.getWidth();
  		b.view.getHeight();
  		// Every button gets height max_h and keeps its own view width.
  		b.setBounds(0, cy, b.view.getWidth(), cy+max_h);
      cy += max_h + sep;
      b.refresh();
    }
  }    
}
