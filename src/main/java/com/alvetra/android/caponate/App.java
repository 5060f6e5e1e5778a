/*
 * Forwards a MapActivity's lifecycle, menu, key and touch callbacks to the shared SectionManager.
 * onCreate makes the window fullscreen with no title bar and creates SectionManager. It then
 * starts the progress bar and loads sections on a background thread. That thread posts SET_SECTION
 * to the loader handler when it finishes. createInstance must run first, because every other
 * method reads the static app and SectionManager.instance fields.
 */
package com.alvetra.android.caponate;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.maps.MapActivity;
import com.alvetra.android.caponate.dataview.ShopSection;
import com.alvetra.android.caponate.section.Section;

public class App {

	public static MapActivity app;
	public static App instance;

	public static App createInstance(final MapActivity _app) {
		instance = new App();
		app = _app;

		return instance;
	}

	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature only takes effect before the activity's content is set, so it comes
		// before any section view is built.
		app.requestWindowFeature(Window.FEATURE_NO_TITLE);
		app.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// load all objects
		SectionManager.createInstance(app);

		// inicializamos el progressbar
		SectionManager.instance.startProgressBar();

		// arrancamos el proceso de lectura de secciones
		Thread load_thread = new Thread() {
			public void run() {
				super.run();

				// Android needs a Looper on a thread before a Handler can be created there, so
				// this worker thread is given one.
				Looper.prepare();

				// Loading stays off the UI thread, and completion is signalled through
				// loader_handler rather than by a direct call.
				SectionManager.instance.load();

				// avisamos de que las secciones ya están cargadas
				SectionManager.instance.loader_handler
						.sendEmptyMessage(SectionManager.SET_SECTION);
			}
		};
		load_thread.start();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public void onConfigurationChanged(Configuration newConfig) {

	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return SectionManager.instance.cmd.prepareMenu(menu);
	}

	// ---------------------------------------------------------------------------------------
	// keys
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// si tenemos una section y es una seccion de venta en modo
				// imagen lo que hacemos es cambiar a modo
				// normal
				if (SectionManager.instance != null) {
					// In a shop section that shows a web view, back removes the web view and
					// rebuilds the payment button instead of leaving the section.
					if (SectionManager.instance.section.sectionType == Section.TYPE_SHOP) {
						if (((ShopSection) SectionManager.instance.section).webView != null) {
							SectionManager.instance.layout_sections
									.removeView(((ShopSection) SectionManager.instance.section).webView);
							((ShopSection) SectionManager.instance.section).webView = null;
							((ShopSection) SectionManager.instance.section).shouldInitializeButton = true;
							((ShopSection) SectionManager.instance.section).initPaypalButton();
						} else {
							SectionManager.instance.back();
						}
					} else {
						SectionManager.instance.back();
					}
				}
				// The back key counts as handled even when SectionManager.instance is null; an
				// exception is only printed, and the method falls through to false.
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isRouteDisplayed() {
		return false;
	}

	// ---------------------------------------------------------------------------------------
	// touch event
	public boolean onTouchEvent(MotionEvent e) {
		return true;
	}
}
