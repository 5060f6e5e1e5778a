package com.alvetra.android.caponate.dataview.arpois.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.google.android.maps.GeoPoint;
import com.alvetra.android.ar.CustomCameraView;
import com.alvetra.android.caponate.MapDialogView;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.dataview.DataViewAR;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.util.Util;

/**
 * AR points of interest: the camera preview with the pin of each item at its
 * bearing from the user; a tap on a pin shows the item's popup.
 */
public class ARActivity extends Activity implements SensorEventListener {

	static final float FOV = 45;	// degrees seen across the screen

	DataViewAR pdv;
	RelativeLayout layout;
	POIView poisView;
	MapDialogView dialogView;
	SensorManager sensors;
	float azimuth;					// where the camera looks, degrees from north

	GeoPoint[] points;
	Bitmap[] pins;
	Bitmap marker;					// pin of the items without their own

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SectionManager.instance.ARActivity = this;
		pdv = SectionManager.instance.ARDataView;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// the bearing is worked out for a phone held upright
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		marker = Util.scaleBitmap(Util.loadImage("/target_area"), (int)(SectionManager.instance.getDisplayWidth() * 0.13f));
		loadPois();

		layout = new RelativeLayout(this);
		layout.addView(new CustomCameraView(this), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		poisView = new POIView(this);
		layout.addView(poisView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		dialogView = new MapDialogView(this);
		dialogView.setWidth((int)(SectionManager.instance.getDisplayWidth() * 0.80f));
		dialogView.setOffset(0);
		dialogView.setVisibility(View.INVISIBLE);
		layout.addView(dialogView);

		setContentView(layout);

		sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// the section does not pass locations on to this view: the pins read the last fix
		SectionManager.instance.startGPS();
		SectionManager.instance.myLocation.getLocation();
	}

	@Override
	protected void onResume() {
		super.onResume();
		sensors.registerListener(this, sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	protected void onPause() {
		super.onPause();
		sensors.unregisterListener(this);
	}

	public void onSensorChanged(SensorEvent event) {
		float[] r = new float[9], camera = new float[9], angles = new float[3];
		SensorManager.getRotationMatrixFromVector(r, event.values);
		// the camera looks out of the back of the phone
		SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_X, SensorManager.AXIS_Z, camera);
		SensorManager.getOrientation(camera, angles);
		azimuth = (float) Math.toDegrees(angles[0]);
		poisView.invalidate();
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	// positions and pins of the collection's items
	void loadPois() {
		ResourceCollection collection = pdv.parent.collection;
		int n = collection.size();
		points = new GeoPoint[n];
		pins = new Bitmap[n];

		for (int i = 0; i < n; i++) {
			points[i] = collection.getLocation(i, collection.getFieldIndex(pdv.field_location_id));
			pins[i] = marker;
			if (pdv.pinField != null) {
				try {
					ResourceImage ri = (ResourceImage)collection.getResource(i, collection.getFieldIndex(pdv.pinField), -1);
					if (ri.image == null)
						ri.load((int)(SectionManager.instance.getDisplayWidth() * 0.1));
					if (ri.image != null)
						pins[i] = ri.image;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	// where the pin of item i is on the screen, or null when it is out of sight
	RectF place(int i) {
		Location here = SectionManager.instance.lastLocation;
		if (here == null || points[i] == null)
			return null;

		float[] result = new float[2];
		Location.distanceBetween(here.getLatitude(), here.getLongitude(), points[i].getLatitudeE6() / 1E6, points[i].getLongitudeE6() / 1E6, result);

		// angle from the middle of the screen, -180..180
		float angle = ((result[1] - azimuth) % 360 + 540) % 360 - 180;
		if (Math.abs(angle) > FOV / 2)
			return null;

		float x = poisView.getWidth() / 2 + angle * poisView.getWidth() / FOV;
		// nearer items lower, up to 5 km
		float y = poisView.getHeight() * (0.75f - 0.5f * Math.min(result[0], 5000) / 5000);
		float w = pins[i] != null ? pins[i].getWidth() : 24;
		float h = pins[i] != null ? pins[i].getHeight() : 24;
		return new RectF(x - w / 2, y - h, x + w / 2, y);
	}

	public void selectItem(int index, RectF pin) {
		dialogView.unloadBody();
		dialogView.setVisibility(View.VISIBLE);
		dialogView.setBody(pdv.baseBody.copy());

		pdv.parent.selected_item = (short)index;

		dialogView.setContent(pdv.parent.collection, index);
		dialogView.load(pdv.parent);
		dialogView.refresh();

		// the popup points at the top of the pin
		dialogView.item_x = (int)pin.centerX();
		dialogView.item_y = (int)pin.top;
	}

	public void unloadView() {
		layout.removeAllViews();
		finish();
	}

	// called after a filter
	public void refreshResource() {
		loadPois();
		dialogView.setVisibility(View.INVISIBLE);
		pdv.parent.selected_item = -1;
		poisView.invalidate();
	}

	public void refreshDialog() {
		if (dialogView != null)
			dialogView.refresh();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (SectionManager.instance != null)
				SectionManager.instance.back();
			return true;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return (SectionManager.instance != null && SectionManager.instance.cmd != null) ? SectionManager.instance.cmd.prepareMenu(menu) : false;
	}

	class POIView extends View {

		Paint paint = new Paint();

		POIView(Context context) {
			super(context);
			paint.setAntiAlias(true);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			for (int i = 0; i < points.length; i++) {
				RectF pin = place(i);
				if (pin == null)
					continue;
				if (pins[i] != null)
					canvas.drawBitmap(pins[i], pin.left, pin.top, paint);
				else
					canvas.drawCircle(pin.centerX(), pin.centerY(), pin.width() / 2, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// the last pin drawn is on top
				for (int i = points.length - 1; i >= 0; i--) {
					RectF pin = place(i);
					if (pin != null && pin.contains(event.getX(), event.getY())) {
						selectItem(i, pin);
						return true;
					}
				}
				dialogView.setVisibility(View.INVISIBLE);
				pdv.parent.selected_item = -1;
			}
			return true;
		}
	}
}
