package com.alvetra.android.caponate;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvetra.android.elements.BoxView;
import com.alvetra.android.elements.TableView;

import java.util.Calendar;
import java.util.Date;

public class CalendarView extends RelativeLayout {
	
	public static final short[] monthly_days = { 31, 28, 31, 30, 31, 30, 31,
																								31, 30, 31, 30,	31 };
	public static final short[] monthly_start = { 6, 2, 2, 5, 0, 3, 5, 1, 4,
																								6, 2, 4 };

	public static String[] month_names, day_names;
	public static boolean labels_read = false;

	//Constantes de estilo
	public static final byte STYLE_COLOR_BACKGROUND_CALENDAR = 0;
	public static final byte STYLE_COLOR_BORDER_CALENDAR = 1;
	public static final byte STYLE_COLOR_BACKGROUND_MONTH = 2;
	public static final byte STYLE_COLOR_BORDER_MONTH = 3;
	public static final byte STYLE_COLOR_FONT_MONTH = 4;
	public static final byte STYLE_COLOR_BACKGROUND_WEEK = 5;
	public static final byte STYLE_COLOR_BORDER_WEEK = 6;
	public static final byte STYLE_COLOR_FONT_WEEK = 7;
	public static final byte STYLE_COLOR_BACKGROUND_DAY_INACTIVE = 8;
	public static final byte STYLE_COLOR_BORDER_DAY_INACTIVE = 9;
	public static final byte STYLE_COLOR_FONT_DAY_INACTIVE = 10;
	public static final byte STYLE_COLOR_BACKGROUND_DAY_ACTIVE = 11;
	public static final byte STYLE_COLOR_BORDER_DAY_ACTIVE = 12;
	public static final byte STYLE_COLOR_FONT_DAY_ACTIVE = 13;
	public static final byte STYLE_COLOR_BACKGROUND_DAY_SELECTED = 14;
	public static final byte STYLE_COLOR_BORDER_DAY_SELECTED = 15;
	public static final byte STYLE_COLOR_FONT_DAY_SELECTED = 16;
	
	byte nDays;
	byte dayOfWeek;
	byte day = -1; //día seleccionado
	public Date date;
	
	int color_background, color_border;
	
	BoxView background; //fondo general del calendario
	BoxView[] labels; //etiquetas de mes y días de la semana
	BoxView[] days; //días del mes
	byte[] selectable_days; 
	public byte[] calendar_styles; 
	public boolean click;
	
	TableView tview;
	
	/**
	 * Constructor de la clase.
	 * @param context	contexto de la aplicación.
	 */
	public CalendarView(final Context context) {
		super(context);
	}
	
	/**
	 * Método que permite hacer seleccionable un día.
	 * @param d Id del día.<br/>
	 * El rango es [0,...,30], no [1,...,31]. Es decir, d = día-1.
	 */
	public void setSelectable(final int d) {
			// d runs from 0 to nDays-1. Needs loadView and setStyle first, since it reads days and
			// calendar_styles.
			selectable_days[d] = 1;
			days[d].setColorBackground(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_BACKGROUND_DAY_ACTIVE]].color1);
			days[d].setColorBorder(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_BORDER_DAY_ACTIVE]].color1);
			days[d].setColorText(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_FONT_DAY_ACTIVE]].color1);
	}
	
	/**
	 * Método que actualiza el calendario según el día seleccionado
	 * (cancela la selección)
	 */
	public void unselect() {
		// day == -1 means no day is selected; any other value indexes days.
		if (day >= 0) {
			days[day].setColorBackground(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_BACKGROUND_DAY_ACTIVE]].color1);
			days[day].setColorBorder(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_BORDER_DAY_ACTIVE]].color1);
			days[day].setColorText(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_FONT_DAY_ACTIVE]].color1);
		}
		day = -1;
	}
	
	/**
	 * Detecta el día que ha sido pulsado según ha sido tocado el BoxView.
	 * @param _view vista creada que contiene el día.
	 * @param e evento del ratón, que notifica cuándo se ha detectado una vista.
	 */
	public void selectDay(BoxView _view, MotionEvent e) {
			
		//seleccionamos el día en caso de que sea posible
		byte i;
		// Walks back from the last day; i drops below 0 only when the touched view is not one of
		// this month's days.
		for (i=(byte)(nDays-1); i>=0; i--)
			if (_view == days[i]) break;
		
		if (i<0) {
			click = false;
			return;
		}

		// Touches on days that were never made selectable are ignored, and click keeps its
		// previous value.
		if (selectable_days[i] == 0) return;
		
		// The first tap on a day only highlights it with click false; a second tap on the same day
		// sets click and writes the day (i+1, 1-based) into date.
		if ((day == i) && (day >= 0)) {
			//establecemos el día en date
			click = true;
			date.setDate(i+1);
		} else {
			if (day >= 0) {
				days[day].setColorBackground(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_BACKGROUND_DAY_ACTIVE]].color1);			
				days[day].setColorBorder(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_BORDER_DAY_ACTIVE]].color1);
				days[day].setColorText(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_FONT_DAY_ACTIVE]].color1);
			}
			day = i;
			days[day].setColorBackground(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_BACKGROUND_DAY_SELECTED]].color1);	
			days[day].setColorBorder(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_BORDER_DAY_SELECTED]].color1);	
			days[day].setColorText(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_FONT_DAY_SELECTED]].color1);	
			
			click = false;
		}
		
		this.invalidate();
	}

	/**
	 * Método que carga todos los días del calendario y los dibuja en el layout.
	 */
	public void loadView()
	{//day initialization
		// Preconditions: setStyle and setDate must have run, since both calendar_styles and
		// days/nDays are read below.
		day = -1;
		click = false;
		
		//inicializamos el fondo y el vector de etiquetas
		background = new BoxView(getContext());
		background.setColorBackground(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_BACKGROUND_CALENDAR]].color1);		
		background.setColorBorder(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_BORDER_CALENDAR]].color1);
		background.setRound(10);
		addView(background, 	new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		
		// Slot 0 is the month title, laid out on its own in onLayout; slots 1 to 7 are the weekday
		// headers in row 0 of the table.
		labels = new BoxView[8];

		tview = new TableView(getContext());
		tview.setVisibility(View.VISIBLE);		

		// y establecemos el número de columnas y filas
		tview.setSize(7,	weeksInMonth(date.getMonth(), date.getYear()) + 1);
		
		//label initialization
		for (int i=0; i<labels.length; i++) {
			labels[i] = new BoxView(getContext());
		
			if (i==0) {
				//establecemos el mes y el año como primera etiqueta del calendario:
				if ((month_names!=null) && (month_names[date.getMonth()]!=null)) //si hemos definido un array de meses, lo cogemos de aquí
					labels[i].setText(month_names[date.getMonth()] + " (" + date.getYear() + ")");
				else
					labels[i].setText(DateUtils.getMonthString(date.getMonth(), DateUtils.LENGTH_LONG) + " (" + date.getYear() + ")");

				//estilo
				labels[i].setColorBackground(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_BACKGROUND_MONTH]].color1);		
				labels[i].setColorBorder(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_BORDER_MONTH]].color1);	
				labels[i].setColorText(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_FONT_MONTH]].color1);
				labels[i].setRound(10);
				
				addView(labels[i], 	new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			} else {//si es en la fila de los días de la semana,
				if ((day_names!=null) && (day_names[i-1]!=null)) { // si hemos definido un array de días, lo cogemos de aquí
					labels[i].setText(day_names[i-1]);
				} else { //sino, lo cogemos del listado por defecto
					// getDayOfWeekString takes 1 = Sunday to 7 = Saturday, so i = 1..6 gives
					// Monday..Saturday and i = 7 gives Sunday: columns start on Monday.
					labels[i].setText(DateUtils.getDayOfWeekString((i==7) ? 1:i+1, DateUtils.LENGTH_SHORT));
				}

				//estilo
				labels[i].setColorBackground(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_BACKGROUND_WEEK]].color1);	
				labels[i].setColorBorder(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_BORDER_WEEK]].color1);
				labels[i].setColorText(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_FONT_WEEK]].color1);
				
				tview.addView(labels[i], i-1,0);							
			}
		}
		
		//inicializamos la primera celda de la primera fila
		int iCont=dayOfWeek+7;

		//añadimos todos los días al layout
		for (int i=0; i<nDays; i++, iCont++) {
			days[i] = new BoxView(getContext());

			days[i].setText((i+1)+ "");
			days[i].setColorBackground(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_BACKGROUND_DAY_INACTIVE]].color1);	
			days[i].setColorBorder(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_BORDER_DAY_INACTIVE]].color1);
			days[i].setColorText(SectionManager.instance.shadings[calendar_styles[STYLE_COLOR_FONT_DAY_INACTIVE]].color1);
			days[i].setOnTouchListener(new android.view.View.OnTouchListener() {
				public boolean onTouch(View _view, MotionEvent e) {
					selectDay((BoxView) _view, e);
					// Returns false, so the touch is not consumed here.
					return false;
				}
				
			});
			tview.insertView(days[i], iCont);
		}

		addView(tview, 	new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
	}
	
	/**
	 * Establece el color de borde.
	 * @param _color color de borde del calendario.
	 */
	public void setColorBorder(int _color) { color_border = _color; }

	/**
	 * Establece el color de fondo del calendario.
	 * @param _color color de fondo del calendario.
	 */
	public void setColorBackground(int _color) { color_background = _color; }

	/**
	 * Establece el estilo del calendario.
	 * @param _styles estilo del calendario (colores).
	 */
	public void setStyle(byte[] _styles)
	{
		calendar_styles = _styles;
	}


	/**
	 * Establece la fecha del calendario.
	 * @param _month número del mes (1..12).
	 * @param _year año seleccionado.
	 */
	@SuppressWarnings("deprecation")
	public void setDate(int _month, int _year)
	{
		//establecemos la nueva fecha
		date = new Date(_year, _month - 1, 1);

		// inicializamos los días del mes
		nDays = (byte) monthly_days[_month-1];

		// comprobamos si el mes es febrero y en caso afirmativo si el anho es bisiesto
		if ((_month - 1) == Calendar.FEBRUARY && isBisiesto(_year))	nDays += 1;
		// Sized from nDays, so setDate must run again before loadView whenever the month changes.
		days = new BoxView[nDays];
		selectable_days = new byte[nDays];
		
		dayOfWeek = (byte) dayOfWeek();
	}
	
	/**
	 * Método que indica si un año es bisiesto
	 * @param _year año actual
	 * @return indica si isBisiesto es bisiesto
	 */
	public boolean isBisiesto(final int _year){

		return _year%4==0 && _year%100!=0 || _year%400==0;

	}

	/**
	 * Método que devuelve el día de la semana en el que tiene lugar el primer
	 * día del mes.
	 * 
	 * @return código del día de la semana [0,...,6];
	 */
	public int dayOfWeek() {
		// Maps Date.getDay() (0 = Sunday) to 0..6: Sunday gives 5, Monday 6, Tuesday to Saturday 0
		// to 4.
		return (date.getDay() -2) ==-2?5:(date.getDay()-2)<0?6:date.getDay() -2;
	}

	/**
	 * Devuelve el número de semanas que tiene un mes.
	 * 
	 * @param _month
	 *          número del mes.
	 * @param _year
	 *          año seleccionado.
	 * @return número de semanas que tiene el mes seleccionado.
	 */
	public int weeksInMonth(int _month, int _year) {
			
		int weeks;
		int mo;
		
		// Ceiling of (offset + days) / 7. Example: offset 5 and 31 days give 36, then (36 + 6) / 7
		// = 6 weeks. The result uses date and nDays as set by setDate.
		mo = dayOfWeek() + nDays;
		weeks = (mo + 6) / 7;
		return (weeks);
	}
	
	/**
	 * Método que define la posición del fondo, de la etiqueta del mes y de la
	 * tabla con los días de la semana y los días del mes.
	 * @param changed	cambiado.
	 * @param _left	posición izquierda.
	 * @param _top	posición superior.
	 * @param _right	posición derecha.
	 * @param _bottom	posición inferior.
	 */
	public void onLayout (boolean changed, final int _left, final int _top, final int _right, final int _bottom) {
		int tx, ty;
	
		background.layout(0, 0, _right-_left, _bottom-_top);
		// The title gets a fixed 50 px band at the top.
		labels[0].layout(0, 0, getWidth(), 50);
		
		// tenemos que adaptarnos al ancho del rectangulo ancho*0.9/7
		int c_w = (_right-_left)*9/10;
		int c_h = (_bottom-_top)-100;
		tx = ((_right-_left)-c_w) >> 1;
		ty=70;
		tview.layout(tx, ty, tx+c_w, ty+c_h);
	}
}
