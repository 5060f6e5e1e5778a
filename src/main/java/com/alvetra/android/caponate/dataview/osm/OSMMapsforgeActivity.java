package com.alvetra.android.caponate.dataview.osm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.alvetra.android.caponate.MapDialogView;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.dataview.DataView;
import com.alvetra.android.caponate.dataview.DataViewOSMMap;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.mapsforge.android.maps.Overlay;

public class OSMMapsforgeActivity extends org.mapsforge.android.maps.MapActivity {

	DataViewOSMMap pdv;
	MapDialogView dialogView;
	org.mapsforge.android.maps.MapView map;
	org.mapsforge.android.maps.MapController control;
	List<Overlay> mapOverlays;
	OSMItemizedOverlay itemizedOverlay;
	OSMLocationOverlay mylocationOverlay;	// Varible que muestra la ubicacion
	byte zoom = 14;
	Thread threadLocation;
	volatile boolean gps_on;	// the polling thread runs while true
	RelativeLayout mapLayout;
	boolean gps_anchor;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// This registers the activity so SectionManager can call refreshResource, refreshDialog
		// and unloadView.
		SectionManager.instance.osmMapActivity = this;
		
		pdv = SectionManager.instance.osmMapDataView;

		mapLayout = new RelativeLayout(this);
		mapLayout.setFocusable(true);

		final OSMMapsforgeActivity activity = this;
		
		final Handler handler = new Handler() {
		    @Override
		    public void handleMessage(Message msg) {
		        switch(msg.what)
		        {
		        case OSMItemizedOverlay.MSG_ONTAP:
		        	activity.selectItem(msg.arg1);	
		        	break;
		        // This is posted on every zoom change and on every drag. It keeps the popup over
		        // its item and stops GPS re-centring until mylocation() is called again.
		        case OSMItemizedOverlay.MSG_ONDRAW: 
		        	activity.moveDialog();
		        	activity.gps_anchor = false;
		        	break;
		        case OSMItemizedOverlay.MSG_ONCLICK: 
		        	activity.dialogView.setVisibility(View.INVISIBLE);
		        	// -1 marks that nothing is selected.
		        	pdv.parent.selected_item = -1;
		        	break;
		        case OSMItemizedOverlay.MSG_ONMOVE:
		        	gps_anchor = false;
		        	break;
		        }
		    }
		};
		
		// Creamos el mapview
		map = new org.mapsforge.android.maps.MapView(this){
			
			int oldZoomLevel = -1;
		     @Override
		    public void dispatchDraw(Canvas canvas) {
		        super.dispatchDraw(canvas);
		        // Because oldZoomLevel starts at -1, the first draw always posts MSG_ONDRAW. That
		        // also clears gps_anchor.
		        if (this.getZoomLevel() != oldZoomLevel) {
		            oldZoomLevel = this.getZoomLevel();
		            handler.sendEmptyMessage(OSMItemizedOverlay.MSG_ONDRAW); // do something here when the zoom level changes 
		        }
		        // Zoom is held between 13 and 19 on every draw. The initial zoom of 14 lies inside
		        // this range, so the first draw does not change it.
		        if(this.getZoomLevel() < 13)
		        	this.getController().setZoom(13);
		        else if(this.getZoomLevel() > 19)
		        	this.getController().setZoom(19);
		    }
		};
		
		map.setBuiltInZoomControls(true);
		map.setClickable(true);
		
		map.setOnTouchListener(new View.OnTouchListener() 
		{
		    boolean drag;
		    float press_x;
		    float press_y;
		    
		    @Override
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		      float x = event.getX();
		      float y = event.getY();

		      switch (event.getAction()) 
		      {

		         case MotionEvent.ACTION_DOWN:
		        	press_x = event.getX();
		        	press_y = event.getY();
		        	drag = false;
		            break;
		            
		         case MotionEvent.ACTION_UP:
		                // touch was released
		            if(!drag)
		            {
		            	if(handler != null)
						{
							Message msg = new Message();
							msg.what = OSMItemizedOverlay.MSG_ONCLICK;
							handler.sendMessage(msg);
						}
		            }

		            break;

		         case MotionEvent.ACTION_MOVE:
		                // arrastre: si se supera el umbral lo marcamos como drag
		            float dx = x - press_x;
		            float dy = y - press_y;

		            // Movement within 15 pixels of the press still counts as a tap. On release, a
		            // tap hides the popup and clears the selection.
		            if (dx < -15 || dx > 15 || dy < -15 || dy > 15)
		            {
		            	drag = true;
		            	
		            	handler.sendEmptyMessage(OSMItemizedOverlay.MSG_ONDRAW);
		            }
		            break;
		      }
		      
		      // Returning false lets the MapView still pan and zoom with the same events.
		      return false;
		    }
		 });
		
		// La añadimos a la vista
		mapLayout.addView(map);

		// Pasamos la vista para que se dibuje
		setContentView(mapLayout);

		// Cogemos el control
		control = map.getController();
		
		// Fijamos el zoom inicial
		control.setZoom(zoom);

		
		// Fichero osm original
		String ext = ".jet";
		
		File f = new File(SectionManager.instance.activity.getCacheDir() + "/osm" + ext);
		InputStream input = null;
		FileOutputStream fos = null;
		try
		{

		    byte[] buffer = new byte[1024];
		    System.out.println("XXXXXXXXXXXXXXXXXX Creating map");
		    
		    input = SectionManager.instance.activity.getAssets().open("osm" + ext);
		    fos = new FileOutputStream(f);

		    int len;
		    // read() returns -1 at end of stream, which ends the loop. The asset is copied to the
		    // cache on every create because setMapFile takes a file path.
		    while ((len = input.read(buffer)) > 0) 
		    {
		        fos.write(buffer, 0, len);
		    }

		    System.out.println("XXXXXXXXXXXXXXXXXX Map created");
		} 
		catch (Exception e)
		{
		    // Any copy failure aborts onCreate, because the map cannot load without the file.
		    throw new RuntimeException(e);
		}
		finally
		{
		    // Each close is guarded on its own, so a failure closing the input still lets the
		    // output be closed.
		    try { if (input != null) input.close(); } catch (Exception e) {}
		    try { if (fos != null) fos.close(); } catch (Exception e) {}
		}

		// Asignamos el map
		map.setMapFile(f.getPath());
		
		map.setTextScale(1.5f);
		
		// Necesitamos el alto
		int body_height = pdv.bodyheight;

		// Y la barra de pagina
		int bar_height = pdv.parent.topBarsAndHeaderHeight;

		// Cogemos los datos los pasa el resourcedataview
		Bundle extras = getIntent().getExtras();

		// Cogemos la ventana
		WindowManager.LayoutParams params = this.getWindow().getAttributes();

		// The window is sized to the body area and moved off the screen centre. For example, with
		// a display height of 800, a body of 600 and a bar of 100, params.y = -(400 - (300 + 100))
		// = 0, and then 1 after the increment below.
		params.x = 0;

		// El alto se basa en el alto de la barra menos la barra de navegacion
		int i = -(SectionManager.instance.getDisplayHeight()  - body_height)/2;
		i += (SectionManager.instance.getDisplayHeight()  - body_height);
		// Centrado vertical
		params.y = - ((SectionManager.instance.getDisplayHeight() /  2) - ((body_height / 2) + bar_height));

		// Reajustamos
		params.y++;

		params.height = body_height;
		params.width = SectionManager.instance.getDisplayWidth();

		System.out.println("params.y: " + params.y);
		
		this.getWindow().setAttributes(params);

		// Dejamos pasar los toques de fuera de la ventana
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

		mapOverlays = map.getOverlays();
		
		// The list is emptied so it holds only these two overlays, with the location overlay
		// first.
		mapOverlays.clear();
		
		// Instanciamos el overlay de location
		mylocationOverlay = new OSMLocationOverlay();
		mapOverlays.add(mylocationOverlay);
		mylocationOverlay.mapView = map;
		
		// Creamos la vista de los items
		Bitmap aux = Util.loadImage("/target_area");

		// El ancho
		int new_w = (int)(SectionManager.instance.getDisplayWidth() * 0.13f);

		itemizedOverlay = new OSMItemizedOverlay(new BitmapDrawable(Util.scaleBitmap(aux, new_w)), handler);

		// Y el alto
		int htarget = (aux.getHeight() * new_w) / aux.getWidth();
		aux.recycle();

		// Creamos el popup
		this.dialogView = new MapDialogView(this);
		dialogView.setWidth((int)(SectionManager.instance.getDisplayWidth() * 0.80f));
		// The popup is raised by 65% of the marker height so it sits above the pin.
		dialogView.setOffset((int)(htarget * 0.65f));
		
		mapLayout.addView(dialogView);

		// Items without a location get no pin. Each pin keeps its collection index i2, so taps
		// report collection indexes, not overlay positions.
		for (int i2 = pdv.parent.collection.size() - 1; i2 >= 0; i2--)
		{
			GeoPoint gp2 = pdv.parent.collection.getLocation(i2);
			if(gp2 == null) continue; // no location, no pin

			OSMOverlayItem overlayitem = new OSMOverlayItem(new org.mapsforge.android.maps.GeoPoint(gp2.getLatitudeE6(), gp2.getLongitudeE6()), i2 + "","dsgdg dfg df", i2);

			// Mirando si tiene foto, si no la cogemos la por defecto
			if(pdv.pinField != null)
			{
				try {
					ResourceImage ri = (ResourceImage)pdv.parent.collection.getResource(i2, pdv.parent.collection.getFieldIndex(pdv.pinField), -1);
					if(ri.image == null)	
						ri.load((int)(SectionManager.instance.getDisplayWidth() * 0.1));

					// Creamos un drawable para el marcador a partir del bitmap y lo centramos y movemos hacia arriba
					Drawable d = new BitmapDrawable(SectionManager.instance.activity.getResources(), ri.image);
					// These bounds put the bottom centre of the image on the point. A 40x50 image
					// gives (-20, -50, 20, 0).
					d.setBounds(0 - (d.getIntrinsicWidth()/2), 0-d.getIntrinsicHeight(), d.getIntrinsicWidth()/2, 0);

					itemizedOverlay.addOverlay(overlayitem,d);
				}
				catch(Exception e){
					// Any failure here, including a bad cast or an image that will not load, falls
					// back to the default marker.
					Log.w("Overlay Drawable","Overlay drawable not valid, loading default marker.");
					itemizedOverlay.addOverlay(overlayitem);
				}
			
			}else
				itemizedOverlay.addOverlay(overlayitem);
		}

		mapOverlays.add(itemizedOverlay);
			
		// Si venimos de la vista de tipo 1 sin seleccion, recuperamos la seleccion actual
		if(pdv.parent.previousDataViewType == DataView.VIEW_INFO && pdv.parent.selected_item == -1 && pdv.parent.current_selected != -1)
			pdv.parent.selected_item = pdv.parent.current_selected;
			
		// Si hay un punto seleccionado centramos en el, si no en el ultimo
		if(pdv.parent.selected_item >= 0)
		{
			// A selected item with no location leaves the map centre unchanged.
			GeoPoint gp = pdv.parent.collection.getLocation(pdv.parent.selected_item);
			if(gp != null) control.setCenter(new org.mapsforge.android.maps.GeoPoint(gp.getLatitudeE6(), gp.getLongitudeE6()));
		}
		else if(pdv.parent.collection.size() > 0)
		{
			// With no selection, the map centres on the last item in the collection.
			GeoPoint gp = pdv.parent.collection.getLocation(pdv.parent.collection.size() - 1);
			if(gp != null) control.setCenter(new org.mapsforge.android.maps.GeoPoint(gp.getLatitudeE6(), gp.getLongitudeE6()));
		}
			
		
		mapLayout.invalidate();
		
		// The overlay is told first so that getItemCoordinates() in selectItem returns this item.
		if(pdv.parent.selected_item >= 0)
		{
			itemizedOverlay.selectItem(pdv.parent.selected_item);
			selectItem(pdv.parent.selected_item);
		}
		else
			Util.showAllPoisMapsforge(pdv.parent.collection, control);

	}
	
	public void unloadView() 
	{
		mapLayout.removeAllViews();
		// The polling loop sees this within one 3 s sleep and ends.
		gps_on = false;
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		gps_on = false;	// ends the location polling also when the activity closes by itself
	}

	// Seleccionamos el punto
	public void selectItem(int index)
	{
		// Vaciamos el cuerpo
		dialogView.unloadBody();

		// Lo hacemos visible
		dialogView.setVisibility(View.VISIBLE);

		// Clonamos el cuerpo
		dialogView.setBody(pdv.baseBody.copy());

		// The index is stored as a short; values above 32767 would wrap.
		pdv.parent.selected_item = (short)index;

		// Cargamos el contenido
		dialogView.setContent(pdv.parent.collection, index);

		dialogView.load(pdv.parent);

		// Lo refresacmo para que se redimensione el alto
		dialogView.refresh();

		// Cogemos la posicion del item
		org.mapsforge.android.maps.GeoPoint p = itemizedOverlay.getItemCoordinates();

		// La transformamos
		Point sc_p = new Point();
		map.getProjection().toPixels(p, sc_p);

		dialogView.item_x = sc_p.x;
		dialogView.item_y = sc_p.y;
	}

	public void moveDialog()
	{
        org.mapsforge.android.maps.GeoPoint p = itemizedOverlay.getItemCoordinates();
        
        if (p != null && dialogView != null) 
        {
        	// La transformamos
			Point sc_p = new Point();
			map.getProjection().toPixels(p, sc_p);
			
			dialogView.setLocation(sc_p.x, sc_p.y);
        }
	}

	public void gotLocation(Location location)
	{
		System.out.println("ANTES IF GRANDE");
		if(location != null && this.mylocationOverlay != null)
		{
			this.mylocationOverlay.setLocation(location);
			
			System.out.println("FUERA IF GPS_ANCHOR");
	        // This is true only from mylocation() until the user drags or zooms.
	        if(this.gps_anchor)
	        {
	        	System.out.println("DENTRO IF GPS_ANCHOR");
	        	// Nos centramos en la posicion
	       		GeoPoint gp = new GeoPoint((int)(location.getLatitude() * 1E6), (int)(location.getLongitude() * 1E6));
	   			control.setCenter(new org.mapsforge.android.maps.GeoPoint(gp.getLatitudeE6(), gp.getLongitudeE6()));
	        }
		}

	}

    public void mylocation() 
	{
    	gps_anchor = true;
    	// This keeps at most one polling thread alive. Later calls only re-enable the anchor.
    	if (threadLocation != null && threadLocation.isAlive()) return; // already polling
    	
		// The handler is bound to the calling thread's Looper, so the GPS calls run there rather
		// than in the polling thread.
		final Handler handler = new Handler () {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Si el GPSLocation no ha sido instanciado, empezamos con el location listener del GPS
				if(SectionManager.instance.myLocation == null)
					SectionManager.instance.startGPS();

				SectionManager.instance.myLocation.getLocation();
			}
		};

		final OSMMapsforgeActivity activity = this;
		
		threadLocation = new Thread() {

			@Override
			public void run() {
				activity.gps_on = true;
				// Mientras gps_on este activo
				while(activity.gps_on) {
					// Mirando el estado de la variable gpsMessageShown
					if(!SectionManager.gpsMessageShown) {
						// Aviamos al handler
						handler.sendEmptyMessage(0);
					}

					// An interrupt only cuts the sleep short; the loop runs until gps_on is false.
					try {
						// duerme
						sleep(3 * 1000);
					} catch (InterruptedException e) {

					}
				}
			}
		};

		threadLocation.start();
	}
	
	// Metodo llamado desde el sectionmanager para refrescar
	public void refreshResource() 
	{
		// Pins are rebuilt from the current collection, so the old selection and popup are dropped
		// below.
		itemizedOverlay.clear();
		
		for (int i = pdv.parent.collection.size() - 1; i >= 0 ; i--)
		{
			GeoPoint gp2 = pdv.parent.collection.getLocation(i);
			if(gp2 == null) continue; // no location, no pin

			OSMOverlayItem overlayitem = new OSMOverlayItem(new org.mapsforge.android.maps.GeoPoint(gp2.getLatitudeE6(), gp2.getLongitudeE6()), i + "","dsgdg dfg df", i);

			// Mirando si tiene foto, si no la cogemos la por defecto
			if(pdv.pinField != null)
			{
				try {
					ResourceImage ri = (ResourceImage)pdv.parent.collection.getResource(i, pdv.parent.collection.getFieldIndex(pdv.pinField), -1);
					if(ri.image == null)	
						ri.load((int)(SectionManager.instance.getDisplayWidth() * 0.1));

					// Creamos un drawable para el marcador a partir del bitmap y lo centramos y movemos hacia arriba
					Drawable d = new BitmapDrawable(SectionManager.instance.activity.getResources(), ri.image);
					d.setBounds(0 - (d.getIntrinsicWidth()/2), 0-d.getIntrinsicHeight(), d.getIntrinsicWidth()/2, 0);

					itemizedOverlay.addOverlay(overlayitem,d);
				}
				catch(Exception e){
					Log.w("Overlay Drawable","Overlay drawable not valid, loading default marker.");
					itemizedOverlay.addOverlay(overlayitem);
				}
			}else
				itemizedOverlay.addOverlay(overlayitem);
		}	

		// Refrescamos el mapa
		mapLayout.invalidate();
		dialogView.setVisibility(View.INVISIBLE);
		
		pdv.parent.selected_item = -1;
		
	}
	
	public void refreshDialog()
	{
		if(this.dialogView != null)
			this.dialogView.refresh();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back is consumed and routed to SectionManager. All other keys return false without
		// calling super.
		boolean catched = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			if (SectionManager.instance != null) {
				SectionManager.instance.back();
			}

			catched = true;
		}

		return catched;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// The menu shows only when SectionManager has a command handler.
		super.onPrepareOptionsMenu(menu);

		// Llamamos al metodo que se encarga de mostrar los botones
		return (SectionManager.instance != null && SectionManager.instance.cmd != null) ? SectionManager.instance.cmd
				.prepareMenu(menu) : false;
	}

}
