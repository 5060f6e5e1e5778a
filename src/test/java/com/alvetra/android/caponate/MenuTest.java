package com.alvetra.android.caponate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvetra.android.elements.BoxView;
import com.alvetra.android.elements.ElementButton;
import com.alvetra.android.util.BackgroundImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MenuTest extends AppTestBase {

	/**
	 * Opaque blue in ARGB, also shading 2 of the app built below.
	 */
	static final int BLUE = 0xFF0000FF;

	// 0 basic, 1 list, 2 horizontal menu, 3 calendar, 4 custom; shadings white, black, blue, grey
	void app(int start) throws Exception {
		pack("t0", AppDat.files("bar", "Bar", "low", "Low"));
		SampleApp.png(new File(ASSETS, "head.png"), 40, 6, 0);
		SampleApp.png(new File(ASSETS, "logo.png"), 16, 16, 0);
		// Shadings 0 white, 1 black, 2 blue, 3 grey; resources 0 font, 1 head, 2 logo, 3 bar, 4
		// low.
		AppDat a = new AppDat().app("T", "1", 0, 1).shadings(4).solid(0xFFFFFFFF).solid(0xFF000000).solid(BLUE)
				.solid(0xFF808080).resources(5).resFont("f", "medium").resImage("head", 100).resImage("logo", 50)
				.resText("bar").resText("low").defaults(0, 1, 1, 1, 2, 0, 0).styles().styles().styles().styles()
				.labels(0, 1, "Next").noAds().noWeb().popups(0).appBars(2).body(-1, -1, null, 1)
				.text("bar", null, -1, -1, null).str("top").body(-1, -1, null, 1).text("low", null, -1, -1, null).str("low").gcm(null, null).sections(start, -1, 5);
		a.menu(0, true, 0).timer(-1, 0, null).look(0, 3, 1, 2, 1, 0, 0, 0, 20, 50, 80, 10).header(-1, null).bars()
				.images().options(2).option("List", 1, "1").option("Away", 6, "http://x.example/a");
		a.menu(1, true, 0).timer(-1, 0, null).look(0, 3, 1, 2, 0, 3, 0, 0, 0).header(-1, null).bars().images()
				.options(1).option("Horizontal", 1, "2");
		a.menu(3, true, 0).timer(-1, 0, null).look(0, 3, 1, 2, 1, 0, 0, 0, 20, 40, 30).header(-1, null).bars()
				.images().options(2).option("Web", 6, "http://x.example/h").option("Basic", 1, "0");
		a.section(6, true, 0).timer(-1, 0, null).look(0, 0, 1, 2, 1, 0, 3, 1, 1, 0, 1, 1, 2, 1, 0, 3, 1, 0)
				.header(-1, null).bars().images().events(2).event(15, 3, 2025, 1, "0")
				.event(20, 3, 2025, 6, "http://x.example/c");
		// The bar "top" is listed twice; the custom test expects it shown once and the bar after
		// it still shown.
		a.section(50, true, 1).cmd(0, 1, "1").timer(-1, 0, null).look(0).header(1, "Custom").bars("top", 0, "top", 0, "low", 1).images(2);
		write(a);
		start();
	}

	@Test
	public void anOptionTapRunsItsCommandInEachMenuLayoutOnEveryVisit() throws Exception {
		app(0);
		assertEquals(List.of("List", "Away"), buttons());
		assertEquals(BLUE, ((TextView)find("List")).getCurrentTextColor());
		View b = (View)find("List").getParent();	// a basic-menu button is as wide as the menu
		assertEquals(((View)b.getParent()).getWidth(), b.getWidth());
		int h = b.getHeight();	// a relayout keeps the buttons' height
		section().body_view.requestLayout();
		settle();
		assertEquals(h, b.getHeight());
		tap("List");
		assertSame(SectionManager.instance.sections[1], section());
		assertEquals(List.of("Horizontal"), buttons());
		tap("Horizontal");
		assertSame(SectionManager.instance.sections[2], section());
		assertEquals(List.of("Web", "Basic"), buttons());
		tap("Web");
		// The web option leaves through an ACTION_VIEW intent with its URL and does not change the
		// section.
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://x.example/h", web.getDataString());
		controller.pause().resume().windowFocusChanged(true);	// back from the browser
		tap("Basic");
		// Back on section 0 for the second time: its options must still run their commands.
		assertEquals(List.of("List", "Away"), buttons());
		tap("List");
		assertEquals(List.of("Horizontal"), buttons());
	}

	// a button given one background and one text colour: lit, pressed, and a pressed colour set while pressed
	@Test
	public void aButtonWithOneBackgroundAndTextColourShowsPressed() throws Exception {
		ElementButton b = new ElementButton(Robolectric.buildActivity(Activity.class).setup().get());
		b.setBackgroundColor(0xFF808080, false);
		b.setTextColor(BLUE);
		b.setText("One");
		b.load(100);
		b.setLight(true);
		b.setFocus(true);
		TextView t = ((ElementButton.ButtonView)b.view).vText;
		assertEquals(BLUE, t.getCurrentTextColor());
		// Drawing once while lit and focused; a pressed colour set afterwards must still take
		// effect at once.
		b.view.draw(new Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)));
		b.setTextColor(0xFFFF0000, true);
		assertEquals(0xFFFF0000, t.getCurrentTextColor());
	}

	// a bordered round button is outlined in its border colour, also on a gradient
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aBorderedRoundRectIsOutlinedInItsBorderColour() {
		Shading s = new Shading();
		s.set(Shading.FILL_DEGREE_UP_DOWN, 0xFFFF0000, 0xFFFFFF00);
		Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		// The rect is inset half a pixel so a 1 px stroke falls whole on pixel row 0; x 20 is
		// mid-edge, clear of the rounded corners.
		s.drawRoundRect(new Canvas(b), new RectF(0.5f, 0.5f, 39.5f, 39.5f), 4, 4, BLUE);
		// The pixel in hex is the failure message, so a wrong colour reads as a colour.
		assertEquals(Integer.toHexString(b.getPixel(20, 0)), BLUE, b.getPixel(20, 0));
	}

	static String text(View v) throws Exception {
		// BoxView keeps its text in a private field, read here by reflection.
		Field f = BoxView.class.getDeclaredField("text");
		f.setAccessible(true);
		return (String)f.get(v);
	}

	// a finger tap through the window on the calendar box with this text
	void tapBox(String text) throws Exception {
		for (View v : InfoScreenTest.views(root(), BoxView.class, new ArrayList<View>()))
			if (text.equals(text(v))) {
				int[] xy = new int[2];
				v.getLocationInWindow(xy);
				// The box centre in window coordinates, since the events go to the root view.
				float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
				root().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
				// The up comes 10 ms after the down at the same spot, so it counts as a tap.
				root().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
				settle();
				return;
			}
		fail("no box " + text);
	}

	@Test
	public void aTapOnTheSelectedEventDayRunsItsCommand() throws Exception {
		app(3);
		List<String> boxes = new ArrayList<String>();
		for (View v : InfoScreenTest.views(root(), BoxView.class, new ArrayList<View>())) {
			boxes.add(text(v));
			assertNull(text(v), v.getBackground());	// each box draws its own colours
		}
		// March 2025 is shown with its 31 days and no 32nd.
		assertTrue(boxes.toString(), boxes.contains("March (2025)") && boxes.contains("31") && !boxes.contains("32"));
		// Day 16 has no event, so two taps on it change nothing; on day 15 the first tap selects
		// it and the second runs its command, section "0".
		tapBox("16");
		tapBox("16");
		tapBox("15");
		assertSame(SectionManager.instance.sections[3], section());
		tapBox("15");
		assertSame(SectionManager.instance.sections[0], section());
		assertEquals(List.of("List", "Away"), buttons());
	}

	@Test
	public void customShowsHeaderBarImagesAndRunsItsCommands() throws Exception {
		app(4);
		ImageView header = (ImageView)section().header_image.view;
		assertTrue(header.isShown() && header.getDrawable() != null);
		assertEquals(List.of("Bar", "Low"), texts());	// a repeated bar is shown once, the bars after it too
		BackgroundImageView images = InfoScreenTest.views(root(), BackgroundImageView.class, new ArrayList<BackgroundImageView>()).get(0);
		assertTrue(images.isShown() && section().imageElements[0].resource.image != null);
		assertEquals(List.of("Next"), menuLabels());
		choose("Next");
		assertSame(SectionManager.instance.sections[1], section());
	}
}
