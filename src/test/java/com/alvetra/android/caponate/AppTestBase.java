package com.alvetra.android.caponate;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.elements.ElementButton;
import com.alvetra.android.util.ClockView;
import com.alvetra.stubs.StandInServer;
import com.dravero.android.sc_WYU12.app_72997.App;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Starts the launcher Activity under Robolectric on an app written into target/test-classes/assets
 * (ahead of target/classes on the class path, so it shadows the sample), and drives it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * Relative to the working directory.
	 */
	public static final File ASSETS = new File("target/test-classes/assets");

	// static state the app keeps between starts (Robolectric reuses the loaded classes)
	static final String[] STATICS = { "SectionManager.instance", "SectionManager.language", "SectionManager.map",
			"SectionManager.gpsMessageShown", "SectionManager.itemPressed", "SectionManager.nextDataViewId",
			"CalendarView.labels_read", "CalendarView.month_names", "CalendarView.day_names",
			"tools.PopUpManager.instance", "tools.BarManager.instance", "tools.AdManager.adManager",
			"tools.GCMManager.gcmManager", "tools.GCMManager.serverURL", "tools.PayPalManager.instance",
			"tools.TrackManager.tracker", "dataview.ShopSection.shouldShowKO" };

	protected ActivityController<App> controller;
	protected App activity;

	@Before
	public void resetStatics() throws Exception {
		// Each entry names a class under com.alvetra.android.caponate and a field, split at the
		// last dot. "tools.PopUpManager.instance" is field instance of tools.PopUpManager.
		for (String s : STATICS) {
			int dot = s.lastIndexOf('.');
			Field f = Class.forName("com.alvetra.android.caponate." + s.substring(0, dot)).getDeclaredField(s.substring(dot + 1));
			f.setAccessible(true);
			// A primitive field gets its default (0 or false) read from a fresh one-element array.
			// Other fields get null.
			f.set(null, f.getType().isPrimitive() ? Array.get(Array.newInstance(f.getType(), 1), 0) : null);
		}
	}

	@After
	public void deleteApp() throws Exception {
		// stopClock needs SectionManager.instance, so it is skipped when the app never started.
		if (SectionManager.instance != null) stopClock();
		// Each test writes its own app, so nothing written may be left for the next.
		delete(ASSETS);
	}

	static void delete(File f) {
		File[] list = f.listFiles();
		// listFiles is null for a plain file or a missing path, which ends the recursion.
		if (list != null) for (File c : list) delete(c);
		f.delete();
	}

	// app files ////////////////////////////////////////////////////////////

	protected void write(AppDat app) throws Exception {
		app.write(new File(ASSETS, "app.dat"));
	}

	protected void write(String name, String text) throws Exception {
		AppDat.write(new File(ASSETS, name), text.getBytes("UTF-8"));
	}

	protected void pack(String name, Map<String, String> files) throws Exception {
		AppDat.pack(ASSETS, name, files);
	}

	// collection database where SQLiteManager keeps it (app buildTime 0 keeps it); close it when written
	protected SQLiteDatabase db(String name, String... sql) {
		// The app's database directory, so the app opens this same file.
		File f = RuntimeEnvironment.getApplication().getDatabasePath(name + ".db");
		f.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
		for (String s : sql) db.execSQL(s);
		db.setVersion(1);
		return db;
	}

	// start and wait ///////////////////////////////////////////////////////

	// builds the launcher Activity and waits until the start section shows
	protected void start() throws Exception {
		StandInServer.start();
		controller = Robolectric.buildActivity(App.class).setup();
		activity = controller.get();
		// Done when the current section is the start section, after at most 20 s.
		waitUntil(() -> SectionManager.instance != null && SectionManager.instance.sections != null
				&& SectionManager.instance.section != null && SectionManager.instance.section == SectionManager.instance.sections[SectionManager.instance.startSection], 20000);
		// Before settle: while the clock ticks, the looper never stays quiet.
		stopClock();
		settle();
	}

	// the loading clock (never shown) ticks on the main looper while on the window: stop it so the looper can go quiet
	static void stopClock() throws Exception {
		Field active = ClockView.class.getDeclaredField("active");
		active.setAccessible(true);
		active.setBoolean(SectionManager.instance.clockView, false);
	}

	// runs the main looper (and lets other threads work) until done or ms have passed
	protected boolean waitUntil(BooleanSupplier done, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Runs what is queued. The sleep below lets background threads progress.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
		}
	}

	// lets pending work finish: runs the main looper until nothing was posted to it for 250 ms (5 s at most)
	protected void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// Twelve quiet checks 20 ms apart make about 250 ms. Any pending work resets the count.
		for (int quiet = 0; quiet < 12 && System.currentTimeMillis() < end; Thread.sleep(20)) {
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected Section section() {
		return SectionManager.instance.section;
	}

	// runs a command as a menu option, a button or a timer does
	protected boolean command(int action, String parameter) throws InterruptedException {
		boolean r = SectionManager.instance.doCommand(action, parameter);
		settle();
		return r;
	}

	// the screen ///////////////////////////////////////////////////////////

	protected View root() {
		return activity.getWindow().getDecorView();
	}

	// texts shown, in view order (menu buttons included)
	protected List<String> texts() {
		List<String> l = new ArrayList<String>();
		collect(root(), l, TextView.class);
		return l;
	}

	// texts of the buttons (ElementButton: menu options)
	protected List<String> buttons() {
		List<String> l = new ArrayList<String>();
		collect(root(), l, ElementButton.ButtonView.class);
		return l;
	}

	static void collect(View v, List<String> l, Class<?> kind) {
		// Hidden views and all their children are skipped.
		if (!v.isShown()) return;
		if (kind.isInstance(v)) {
			// A ButtonView's text is in its vText.
			TextView t = v instanceof TextView ? (TextView)v : ((ElementButton.ButtonView)v).vText;
			if (t.getText() != null && t.getText().length() > 0) l.add(t.getText().toString());
			// A TextView's children are not searched. Other matches still are.
			if (v instanceof TextView) return;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) collect(((ViewGroup)v).getChildAt(i), l, kind);
	}

	// the shown TextView with this text, or null
	protected View find(String text) {
		return find(root(), text);
	}

	static View find(View v, String text) {
		if (!v.isShown()) return null;
		// Exact text, and the first match depth-first.
		if (v instanceof TextView && text.equals(((TextView)v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				View r = find(((ViewGroup)v).getChildAt(i), text);
				if (r != null) return r;
			}
		return null;
	}

	// a finger tap on the text's first clickable view (the text or a parent)
	protected void tap(String text) throws InterruptedException {
		View v = find(text);
		if (v == null) throw new AssertionError("not on screen: " + text + " " + texts());
		while (!v.isClickable() && v.getParent() instanceof View) v = (View)v.getParent();
		// Event coordinates are local to v: its centre.
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// UP comes 10 ms after DOWN at the same spot, so it reads as a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	// options menu as the activity prepares it
	protected RoboMenu menu() {
		RoboMenu m = new RoboMenu(activity);
		// Create, then prepare, in the framework's order.
		activity.onCreateOptionsMenu(m);
		activity.onPrepareOptionsMenu(m);
		return m;
	}

	protected List<String> menuLabels() {
		List<String> l = new ArrayList<String>();
		RoboMenu m = menu();
		for (int i = 0; i < m.size(); i++) l.add(String.valueOf(m.getItem(i).getTitle()));
		return l;
	}

	// chooses an options-menu item by its label
	protected void choose(String label) throws InterruptedException {
		menu().findMenuItem(label).click();
		settle();
	}
}
