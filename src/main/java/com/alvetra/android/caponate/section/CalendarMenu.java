/*
 * Calendar section that shows one month view per month that has events, side by side in a
 * horizontal scroller. Tapping a marked day runs that event's action. decode fills menuOptions
 * with three-char date keys (day, month, year minus 2000, one char each) and their actions.
 * loadView calls initCalendar to derive the month list from those keys, builds a CalendarView per
 * month and marks event days selectable. onLayout places the months in a centred row, and
 * selectMonth matches a tapped day back to the keys.
 */
package com.alvetra.android.caponate.section;

import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.Action;
import com.alvetra.android.caponate.App;
import com.alvetra.android.caponate.CalendarView;
import com.alvetra.android.caponate.Command;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.util.Vector;

public class CalendarMenu extends Section{
	
	public static byte[] calendar_styles = null;
	public static byte[] calendar_default_styles = null;
	
	//=================================================================
	MenuOption [] menuOptions = new MenuOption[0];
    CalendarView [] months;
	HorizontalScrollView viScroll;
	LinearLayout lHorizontal;
	//---------------------------------------------------------------------
	int nMonths;
	int month;
	String [] stMonths;
	//---------------------------------------------------------------------
    
    public CalendarMenu()
	{
		super();
		
		sectionType=TYPE_CALENDAR;
		
		// Month and day labels live in static CalendarView fields and are loaded once. The file
		// must have exactly 19 lines, twelve month names and then seven day names. Otherwise the
		// names are left unchanged, but labels_read is still set, so the file is not read again.
		if(!CalendarView.labels_read)
		{
			String [] lang_labels = Util.loadLines("/labels.cal");
			if(lang_labels!=null && lang_labels.length==19)
			{
				int index_line = 0;
				int i;
				
				CalendarView.month_names = new String[12];
				for(i=0;i<12;i++)
				{
					CalendarView.month_names[i] = lang_labels[index_line];
					lang_labels[index_line++] = null;			
				}
				
				CalendarView.day_names = new String[7];
				for(i=0;i<7;i++)
				{
					CalendarView.day_names[i] = lang_labels[index_line];
					lang_labels[index_line++] = null;	
				}
			}
			CalendarView.labels_read = true;
		}
	}
    
    
    public void decode(DataInputStream dis)
	{
		try
		{
			short m;
			
			//--------------------------------------------------------------------------
			//Ler situacao do calendario
			//--------------------------------------------------------------------------
			dis.readByte();
			
			//---------------------------------------------------------------------------
			//Ler os eventos
			//---------------------------------------------------------------------------
			short nEvents = dis.readShort();
			// A count of zero or less keeps the empty array from the field initialiser.
			if(nEvents>0)
			{
				menuOptions = new MenuOption[nEvents];
							
				for(m=0;m<nEvents;m++)
				{
					menuOptions[m] = new MenuOption();
					//-----------------------------------------------------------------------
					//Ler identificador do evento
					//-----------------------------------------------------------------------
					menuOptions[m].text = "";
					// Each byte becomes one char, so a key holds raw values rather than digit
					// text; the fifth day of month 3 in year 24 is the chars 5, 3 and 24.
					menuOptions[m].text+=(char)dis.readByte();
					menuOptions[m].text+=(char)dis.readByte();
					menuOptions[m].text+=(char)dis.readByte();
					//-----------------------------------------------------------------------
					//Ler accao associada ao evento;
					//-----------------------------------------------------------------------
					menuOptions[m].action = new Action();
					//Ler tipo de accao
					menuOptions[m].action.action = dis.readByte();
					//Dependendo do tipo de accao ler parametros adicionais
					if(menuOptions[m].action.action==Command.COMMAND_SECTION || menuOptions[m].action.action==Command.COMMAND_CALL || menuOptions[m].action.action==Command.COMMAND_BROWSER || menuOptions[m].action.action==Command.COMMAND_SUBMIT)
					{
						// Only section, call, browser and submit actions carry a string parameter
						// in the stream. This list must match the writer, or the following events
						// are read out of step.
						menuOptions[m].action.parameter = Util.getString(dis);
					}
				}
			}
		}catch(Exception e){e.printStackTrace();}
		
	}
    
    /**
     * Finds the touched CalendarView by identity, scanning from the end; i ends at -1 when no
     * month matches, and the touch is then ignored.
     */
    public void selectMonth(View v, MotionEvent event)
    {
    	int i;
    	for(i=nMonths-1;i>=0;i--)
    	{
    		if(v==months[i])
    			break;
    	}
    	//Mes encontrado
    	if(i>=0)
    	{
    		//Limpar mes anterior
        	if(month>=0 && month!=i)
        	{
        		// Only a different, previously selected month is cleared and redrawn.
        		months[month].unselect();
        		months[month].invalidate();
        	}
        	//Novo mes
        	month=i;
        	
        	// When the view reports a click, the selected date is rebuilt in the same three-char
        	// form as the event keys.
        	if(months[month].click)
        	{
        		// Once an action has ended the section, further taps run nothing.
        		if(!endingSection)
            	{
	            	//Procurar evento correspondente e executar a sua accao
	            	String datebin = "";
	            	datebin+=(char)months[month].date.getDate();
	            	datebin+=(char)(months[month].date.getMonth()+1);
	            	datebin+=(char)(months[month].date.getYear()-2000);
	            	// The loop does not stop at a match, so every event with that date key runs
	            	// its action.
	            	for(i=menuOptions.length-1;i>=0;i--)
	            	{
	            		if(menuOptions[i].text.equals(datebin))
	            		{
	            			if( SectionManager.instance.doCommand(menuOptions[i].action))
	            				endingSection=true;
	            		}
	            	}
	            	
            	}
        	}
    		
    	}
    }
    
    public void loadView(RelativeLayout background)
    {
    	// -1 means no month is selected yet.
    	month=-1;
    	try
		{
    		// A missing style becomes a new array the length of the defaults, which starts at zero
    		// and is left as is by the loop. In an existing style, each negative entry takes the
    		// default, and a negative default becomes 0.
    		if(section_style==null)
    			section_style = new byte[CalendarMenu.calendar_default_styles.length];
		    		    			
	    	int i;
    		for(i=section_style.length-1;i>=0;i--)
				if(section_style[i]<0)
					section_style[i]=CalendarMenu.calendar_default_styles[i]<0?0:CalendarMenu.calendar_default_styles[i];
				
	    	super.loadView(background);
	    	
	    	// initCalendar must come before the months array is made, since it sets nMonths and
	    	// stMonths.
	    	initCalendar();
        		
        	viScroll = new HorizontalScrollView(App.app);
        	viScroll.setVisibility(View.VISIBLE);
    		addView(body_view,viScroll,0,0,SectionManager.instance.getDisplayWidth(),body_height);
    		
    		lHorizontal = new LinearLayout(App.app);
        	lHorizontal.setOrientation(LinearLayout.HORIZONTAL); // so that they get added left to right
        	lHorizontal.setLayoutParams(new LinearLayout.LayoutParams(SectionManager.instance.getDisplayWidth(), body_height));
        	addView(viScroll, lHorizontal, 0, 0, SectionManager.instance.getDisplayWidth(), body_height);     
    	        	
        	//Dimensoes finais do calendario
        	int final_width = (SectionManager.instance.getDisplayWidth()*9)/10;
        	int final_height = (body_height*9)/10;
        	        	        	
        	months = new CalendarView[nMonths];
        	int nOptions =  menuOptions.length;
        	for(i=0;i<nMonths;i++)
        	{
        		months[i] = new CalendarView(App.app);        		
            	
        		// Each stMonths entry is two chars, month then year minus 2000, read as numbers;
        		// chars 3 and 24 give month 3 of 2024.
        		int m = stMonths[i].charAt(0);
        		int a = stMonths[i].charAt(1)+2000;
        		months[i].setDate(m,a);
        		months[i].setStyle(section_style);
        		months[i].loadView();        		
        		months[i].setVisibility(View.VISIBLE);
        		       				
        		//Procurar eventos para o mes e ano    			
        		for(int n=0;n<nOptions;n++)
        		{
        			//formato "ddmmaa"
        			String datebin = menuOptions[n].text;
        			// An event belongs to this month when its month and year chars match. Its day
        			// char minus one goes to setSelectable, so day 5 becomes index 4.
        			if(m==datebin.charAt(1) && a==datebin.charAt(2)+2000)
        			{
        				months[i].setSelectable(datebin.charAt(0)-1);
        			}
        		}   			
    			lHorizontal.addView(months[i]);
				
    			// Returning false lets the CalendarView's own touch handling still run after
    			// selectMonth.
    			months[i].setOnTouchListener(new View.OnTouchListener() {
    				public boolean onTouch(View v, MotionEvent event) {
    					selectMonth(v,event);
    	            	return false;
    				}
    	        });
									
        	}    
    		      
		} catch (Exception e) {e.printStackTrace();}
    }
 
    
    /**
     * Drops the day char from every event key, leaving a month-year string, and collects these
     * through Util.insertStringInVector. The vector is then copied into stMonths from the end
     * while being emptied, so stMonths keeps the vector's order.
     */
    public void initCalendar()
    {
    	Vector dMonths = new Vector();
    	
    	int i;
    	int nOptions = menuOptions.length;
    	
    	//Criar relacao de meses
    	for(i=0;i<nOptions;i++)
    	{
    		Util.insertStringInVector(dMonths,menuOptions[i].text.substring(1));
    	}
    	
    	nMonths = dMonths.size();
    	
    	stMonths = new String[nMonths];
    	for(i=nMonths-1;i>=0;i-=1)
    	{
    		stMonths[i]=(String)dMonths.elementAt(i);
    		dMonths.removeElementAt(i);
    	}
    	
    }
    
//  Override routine to get the positioning you want
    @Override            
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
    	super.onLayout(changed,left,top,right,bottom);
    	try
    	{
    		// body_height is refreshed from the measured body view before any size is derived from
    		// it.
    		body_height = (short) body_view.getHeight();
	        int w=0, h=0;
	        int i;
	        int nOptions = months.length;
	        
	        //Dimensoes finais do calendario
        	int final_width = (SectionManager.instance.getDisplayWidth()*9)/10;
        	int final_height = (body_height*9)/10;
        	int h_width = final_width;
        	int v_height = final_height;
	        //Dimensoes intermedias
	        int nLayouts = nOptions;
	        
	         w = h_width;
	         h = v_height;
	    	
    		int v_offset = (body_height - v_height)>>1;
    		
    		int offset=(SectionManager.instance.getDisplayWidth() - w) >> 1;
    		viScroll.layout(0, 0, right, body_view.getHeight());
    		
    		int space_base = 5;
    	    int effective_w = offset;
    	    
	        // With one month, the row itself sits at the centred rectangle and the month at x 0
	        // inside it. With several months, the row starts at 0 and fits every month, the
	        // 5-pixel gaps and an offset margin on each side. For three months that is 3*432 + 2*5
	        // + 2*24 = 1354 pixels.
	        if(nLayouts==1)
    		{
    			lHorizontal.layout(offset, v_offset, offset+final_width, v_offset + final_height);
    			effective_w=0;
    		}
    		else
    		{
    			// With several months the first one is inset by offset, margins on both sides
    			lHorizontal.layout(0, v_offset, (w*nLayouts)+(nLayouts-1)*space_base + offset*2, v_offset + final_height);
    		}
    		
        	for(i=0;i<nLayouts;i++)
        	{
        		CalendarView cv = months[i];
        			        		
        		// Months are laid out by hand, each one placed w plus 5 pixels to the right of the
        		// previous one.
        		cv.layout(effective_w, 0, effective_w+w, h);        			
        		effective_w = effective_w + w+space_base;
        	}    
    	}catch(Exception e){e.printStackTrace();}

    }
}
