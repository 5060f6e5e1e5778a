package com.alvetra.android.caponate.dataview;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.collection.CollectionFilter;
import com.alvetra.android.caponate.section.CalendarMenu;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.caponate.tools.BarManager;
import com.alvetra.android.elements.ElementBar;
import com.alvetra.android.elements.ElementBody;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.util.Date;
import java.util.Hashtable;

/**
 * Calendar view: a day picker above a scrolling list of the items whose date field matches the
 * chosen day.
 */
public class DataViewCalendar extends DataView{

	Date currentDate;
	Date selected_date=null;
	
	String field_date_id;
	CalendarPickerView daysView;
	ScrollView viScroll; //scroll for the menu content
	TableLayout menu_layout; //menu content
	View line;

	
	Hashtable<String, Integer> dates;  // dates container for calendar view

	/**
	 * The fill thread compares its own array with this field and stops once a new date has
	 * replaced it.
	 */
	volatile ElementBody buttons[]; // replaced when another date is chosen
	short nButtons;

	int topBarsHeight;
	
	public DataViewCalendar(DataViewSection parent) {
		super(parent);
		type=DataView.VIEW_CALENDAR;
		currentDate= new Date();
	}
	
	public void decode(DataInputStream dis) throws Exception {
		super.decode(dis);

		daysView=new CalendarPickerView(SectionManager.instance.activity);
		field_date_id=Util.getString(dis);

		// This handler is replaced by the one set in loadView.
		Handler handler_date = new Handler(){
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				currentDate= (Date)msg.obj;
				
				//aqui hago que me filtre en el collection por la fecha que se me ha pulsado, y luego ya junto con el filtro general que haya activo
				CollectionFilter filter= new CollectionFilter(1);
				//Creo un filtro para saber el campo por el que tengo que filtrar y filtro en el collection
				byte field_date=parent.collection.getFieldIndex(field_date_id);
				filter.field[0]=parent.collection.fieldList.get(field_date);
				filter.operator[0]=CollectionFilter.OP_EQUALS;
				filter.value[0]=currentDate.getTime()+"";
				parent.collection.applyFilter(filter, true, false);
				
				parent.setView(id);

			}
		};
		
		daysView.setHandler(handler_date);	
		daysView.parent=this;
		
		baseBody=new ElementBody(SectionManager.instance.activity);
		baseBody.decode(dis);
	}


	public void loadView(RelativeLayout layout){
		super.loadView(layout);
		
		//volvemos al itemPressed a falso.
		SectionManager.itemPressed=false;
		
		// Indices up to 16 are read, so the style table needs at least 17 entries.
		byte[] calendar_styles= CalendarMenu.calendar_default_styles;
		
		daysView.shading_months=SectionManager.instance.shadings[calendar_styles[0]];
		daysView.shading_selected_month=SectionManager.instance.shadings[calendar_styles[2]];
		daysView.color_font_month_selected=SectionManager.instance.shadings[calendar_styles[4]].color1;
		daysView.color_font_month=Util.getColor(SectionManager.instance.shadings[calendar_styles[4]].color1,SectionManager.instance.shadings[calendar_styles[0]].color1,25,100);
				
		daysView.shading_days=SectionManager.instance.shadings[calendar_styles[8]];
		daysView.color_font_day=SectionManager.instance.shadings[calendar_styles[10]].color1;
		daysView.shading_day_with_events=SectionManager.instance.shadings[calendar_styles[11]];
		daysView.color_font_day_with_events=SectionManager.instance.shadings[calendar_styles[13]].color1;
		daysView.shading_selected_day=SectionManager.instance.shadings[calendar_styles[14]];
		daysView.color_font_day_selected=SectionManager.instance.shadings[calendar_styles[16]].color1;

		// A previously selected date takes priority over the current one.
		if (selected_date!=null)
			currentDate=selected_date;

		daysView.setDate(currentDate);
		// The fixed id lets the scroll view below be placed under the day picker.
		daysView.setId(80);
		
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		if (lastTopBarId!=-1)
			rlp.addRule(RelativeLayout.BELOW, lastTopBarId);
		layout.addView(daysView, rlp);
		
		
		//Creamos un view para scroll
		viScroll = new ScrollView(SectionManager.instance.activity);
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		rlp2.addRule(RelativeLayout.BELOW, daysView.getId());
		if (lastBottomBarId!=-1)
			rlp2.addRule(RelativeLayout.ABOVE, lastBottomBarId);
		layout.addView(viScroll, rlp2);
		
		
		menu_layout= new TableLayout(SectionManager.instance.activity);
		
		// Resets the collection to the section filter or to no filter, adds the day filter, orders
		// the result and then rebuilds the buttons for that day.
		Handler handler_date = new Handler(){
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				currentDate= (Date)msg.obj;
				if (parent.filter!=null)
					parent.collection.applyFilter(parent.filter, true, false);
				else 
					parent.collection.clearFilter();
				//aqui hago que me filtre en el collection por la fecha que se me ha pulsado
				CollectionFilter filter= new CollectionFilter(1);
				//Creo un filtro para saber el campo por el que tengo que filtrar y filtro en el collection
				byte field_date=parent.collection.getFieldIndex(field_date_id);
				System.out.println("FIELD DATE:"+field_date);
				filter.field[0]=parent.collection.fieldList.get(field_date);
				filter.operator[0]=CollectionFilter.OP_EQUALS;
				//Pillo el tiempo en milisegundos y le quito los 3 últimos numeros para dejarlo en segundos
				String dateString=currentDate.getTime()+"";
				// Drops the last three digits to turn milliseconds into seconds, e.g.
				// 1234567890123 becomes 1234567890. Leftover milliseconds are lost here too.
				dateString=dateString.substring(0, dateString.length()-3);
				filter.value[0]=dateString;
				parent.collection.doSQL();
				parent.collection.applyFilter(filter, false, false);
				if (parent.order_field!=null)
					parent.collection.order(parent.order_field, parent.order_type);

				parent.collection.doSQL();
		
				// The size is cast to short, so a collection of more than 32767 items wraps to a
				// negative count.
				nButtons= (short)parent.collection.size();
				buttons= new ElementBody[nButtons];
				menu_layout.removeAllViews();
				System.out.println("BUTTONS: "+nButtons);
				fillList();
			}
		};
		
		daysView.setHandler(handler_date);
		
		viScroll.addView(menu_layout);
		
		Message msg= new Message();

        // Zeroes the time of day so the filter value is the start of the day. Milliseconds are not
        // zeroed, but the truncation to seconds removes them.
        currentDate.setHours(0);
        currentDate.setMinutes(0);
        currentDate.setSeconds(0);

		msg.obj=currentDate;
		// The message is queued, not handled inline, so the filtering runs after loadView returns.
		// getDates below is called before that filtering.
		handler_date.sendMessage(msg); //se lanza para que me filtre los eventos de la fecha seleccionada
		
		dates=parent.collection.getDates(field_date_id);
		daysView.dates=dates;
	}
	
	public void onLayout(boolean changed, int left, int top, int right, int bottom){
		super.onLayout(changed, left, top, right, bottom);
		
		topBarsHeight=0;
		if (barNames.length>0){
			for (int i=0;i<barNames.length;i++){
				
				//if the bar name is the same of the previous, the bar exists already
				if (i>0)
					if (barNames[i].equals(barNames[i-1]))
						continue;
				
				ElementBar bar=BarManager.getBar(barNames[i]);
				if (barPositions[i] == 0){
					topBarsHeight+=bar.view.getHeight();						
				}
				
			}	
		}
		// Picker height is width * 140 / 320. A width of 320 gives 140, and 480 gives 210.
		int h_days=(right-left)*140/320;
		daysView.layout(left, topBarsHeight+top, right, topBarsHeight+top+h_days);		
		daysView.start();
		
		for (int i = 0; i < nButtons; i++){
			if (buttons[i] != null)
			{
				buttons[i].refresh();
			}
		}
		
		// The list fills from the bottom of the picker down to the bottom of body_view.
		viScroll.layout(left, topBarsHeight+top+h_days, right, parent.body_view.getHeight());		
	}
	
	public void unloadView(RelativeLayout layout){
		super.unloadView(layout);
		
		// The filter is kept when the view is left through a tapped item.
		if (!SectionManager.itemPressed)
			parent.collection.clearFilter();
		daysView.destroy();
	}
	
	public void refreshView()
	{
		
	}
	
	/**
	 * Builds the buttons on a background thread and hands each finished one to fillHandler, which
	 * adds it to menu_layout on the calling thread.
	 */
	public void fillList(){   /* LO GUARDAMOS TODO EN UN THREAD PARA QUE NO BLOQUEE LA APP */
		
		final DataViewSection dataViewSection=this.parent;
		final ElementBody[] list=buttons; // this date's buttons
		
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				SectionManager.itemPressed=true;

				int id = (msg.what);  // getting the id of the button pressed
				
				dataViewSection.selected_item=(short)id;
				
			}
		};

		Handler fillHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				// A message carries its list, and a list that is no longer the current buttons
				// array is ignored.
				if (msg.obj!=buttons) return; // a button of a date no longer shown
				try {
					TableRow tr = new TableRow(SectionManager.instance.activity);
					tr.addView(buttons[msg.what].view);
					menu_layout.addView(tr);

					tr = new TableRow(SectionManager.instance.activity);
					line= new View(SectionManager.instance.activity);
					line.setBackgroundColor(SectionManager.instance.shadings[Section.default_style_lineup].color1);
			    	line.setMinimumHeight(1);
					tr.addView(line);
					
					menu_layout.addView(tr);
				} catch (Exception e) {e.printStackTrace();}
				
			}
		};

		Thread thread= new Thread(){
		   public void run(){
			   try 
			   {
				  Looper.prepare();

				 /* GENERATE THE BUTTONS FROM THE COLLECTION */
					for (int i=0;i<list.length && list==buttons;i++){
						try {
							list[i]=baseBody.copy(); // pillo el elementbody primero
							list[i].body_id=(short)i;
							list[i].setHandler(handler);	 // ponemos en cada uno de los botones el handler para que atienda los click (arriba)
							list[i].setContent(parent.collection, i);  // para cada boton, lo coloco su contenido que es el que me aparecerá
							list[i].load(parent, SectionManager.instance.getDisplayWidth());  // y cargo el boton
							
							fillHandler.sendMessage(fillHandler.obtainMessage(i, list));
						} catch (Exception e) {e.printStackTrace();} // the other buttons still load
					}	
				/* LOADING DONE OFF */		
							
				SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.REFRESH_LAYOUT);	
				}
			   catch (Exception e){
				   e.printStackTrace();
			   }
			}
		};		
		thread.start(); 
		
		
	}
	
		
	
}
