/*
 * Robolectric tests for the info-screen section. Each test builds an app with `app(n)` and chains
 * body elements onto the returned builder, then writes it and calls `start()`. It checks the
 * screen through the view tree (`texts()`, `find`, `views`) and drives it with taps, menu choices
 * and direct `submit` calls. `app(n)` packs the text resources and writes the logo image before
 * any `write` call, so tests must call `write` before `start`.
 */
package com.alvetra.android.caponate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvetra.android.caponate.section.InfoScreen;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.elements.ElementBody;
import com.alvetra.android.util.ClockView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class InfoScreenTest extends AppTestBase {

	static final String FORM = "http://cms.appbuilder.example/form.php";
	static final int BLUE = 0xFF0000FF;

	// section 0 a custom section with a Back command, 1 (start) an info screen with the given body (n elements)
	AppDat app(int n) throws Exception {
		// The title text holds `<b>` markup, which the first test expects to show as a coloured
		// span.
		pack("t0", AppDat.files("title", "<b>Hello</b> world", "a", "A", "b", "B", "go", "Go", "send", "Send",
				"on", "On", "off", "Off", "set", "Turn on", "page", "<html><body><h3>Box</h3></body></html>"));
		SampleApp.png(new File(ASSETS, "logo.png"), 16, 16, 0);
		String[] texts = { "title", "a", "b", "go", "send", "on", "off", "set", "page" };
		// There are three shadings: white, black and BLUE. The resource count is 2 (font and
		// image) plus the nine texts, so 11, matching the calls that follow.
		AppDat a = new AppDat().app("T", "1", 0, 1).shadings(3).solid(0xFFFFFFFF).solid(0xFF000000).solid(BLUE)
				.resources(2 + texts.length).resFont("f", "medium").resImage("logo", 100);
		for (String t : texts) a.resText(t);
		a.defaults(0, 1, 1, 1, 2, 0, 0).styles().styles().styles().styles().labels(0, 1, "Back").noAds().noWeb()
				.popups(0).appBars(0).gcm(null, null).sections(1, -1, 2);
		a.section(50, true, 1).cmd(0, 3, null).timer(-1, 0, null).look(-1).header(-1, null).bars().images();
		return a.section(3, true, 0).timer(-1, 0, null).look(-1, 2, 0, 0, 0, 1, 2).header(-1, null).bars().images()
				.body(-1, -1, null, n);
	}

	/**
	 * Collects matching views depth-first, each parent before its children, into the given list
	 * and returns that list so calls can chain.
	 */
	static <T> List<T> views(View v, Class<? extends T> kind, List<T> l) {
		if (kind.isInstance(v)) l.add(kind.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) views(((ViewGroup)v).getChildAt(i), kind, l);
		return l;
	}

	List<EditText> fields() {
		return views(root(), EditText.class, new ArrayList<EditText>());
	}

	@Test
	public void showsElementsAndAButtonRunsItsCommandOnEveryVisit() throws Exception {
		write(app(6).text("title", null, -1, -1, null).image(1, null, 50, -1, null).line(1).table(1).bareRow(2)
				.cell(50, 1).text("a", null, -1, -1, null).cell(50, 1).text("b", null, -1, -1, null)
				.field("Name", "name").text("go", null, -1, 1, "0"));
		start();
		assertEquals(5, ((InfoScreen)section()).body.findElementByAction(1));
		// The second pass checks that returning through Back shows the same screen again and that
		// the button still works.
		for (int visit = 0; visit < 2; visit++) {
			assertEquals("visit " + visit, List.of("Hello world", "A", "B", "Go"), texts());
			Spanned title = (Spanned)((android.widget.TextView)find("Hello world")).getText();
			ForegroundColorSpan[] bold = title.getSpans(0, title.length(), ForegroundColorSpan.class);
			assertEquals(BLUE, bold[0].getForegroundColor());
			// A span end of 5 is the length of "Hello", the bold part of the title.
			assertEquals(5, title.getSpanEnd(bold[0]));
			assertTrue(views(root(), ImageView.class, new ArrayList<ImageView>()).stream()
					.anyMatch(i -> i.isShown() && i.getDrawable() != null));
			assertEquals(1, fields().size());
			tap("Go");
			assertSame(SectionManager.instance.sections[0], section());
			choose("Back");
			assertSame(SectionManager.instance.sections[1], section());
		}
	}

	@Test
	public void submitSendsTheFieldsOnlyWhenTheMandatoryOnesAreFilled() throws Exception {
		write(app(3).field("Name", "*name").field("Mail", "mail").text("send", null, -1, 7, FORM));
		start();
		fields().get(1).setText("a@b.c");
		tap("Send");
		// No WebView appears, so the submit was refused while the "*name" field was empty.
		assertTrue(views(root(), WebView.class, new ArrayList<WebView>()).isEmpty());
		assertEquals(List.of("a@b.c", "Send"), texts());
		// the same in a nested body (element type 9; app.dat has no code for one, so the field is moved into one)
		ElementBody body = ((InfoScreen)section()).body, nested = new ElementBody(activity);
		// Moves the first element (the Name field) into a nested body, so the mandatory check must
		// look inside nested bodies.
		nested.elements.add(body.elements.remove(0));
		body.elements.add(0, nested);
		tap("Send");
		assertTrue(views(root(), WebView.class, new ArrayList<WebView>()).isEmpty());

		fields().get(0).setText("Bob");
		tap("Send");
		WebView web = views(root(), WebView.class, new ArrayList<WebView>()).get(0);
		// The fields are sent in body order, "@" is encoded as %40, and every pair ends with "&".
		assertEquals(FORM + "?name=Bob&mail=a%40b.c&", shadowOf(web).getLastLoadedUrl());
		// Once the form page loads, the Send text can no longer be found.
		assertNull(find("Send"));
	}

	@Test
	public void anElementActionSetsTheSwitchAndHtmlShows() throws Exception {
		// The `{mood} 1` action on "Turn on" sets the switch so that it shows its second text,
		// "On", in place of "Off".
		write(app(4).sw(24, "mood {self}", 2).text("off", null, -1, -1, null).text("on", null, -1, -1, null)
				.switchEnd("mood", null, 0).text("set", null, -1, 18, "{mood} 1").html("page", null).html("page", "x"));
		start();
		assertEquals(List.of("Off", "Turn on"), texts());
		// the second has a field, which an info screen has no row for
		List<WebView> html = views(root(), WebView.class, new ArrayList<WebView>());
		assertEquals(2, html.size());
		for (WebView w : html) assertTrue(shadowOf(w).getLastLoadData().data.contains("<h3>Box</h3>"));
		tap("Turn on");
		assertEquals(List.of("On", "Turn on"), texts());
	}

	@Test
	public void theLoadingClockTicksOnlyWhileOnTheWindow() throws Exception {
		write(app(0));
		start();
		// `active` is private, so it is read through reflection.
		Field active = ClockView.class.getDeclaredField("active");
		active.setAccessible(true);
		ViewGroup parent = (ViewGroup)SectionManager.instance.clockView.getParent();
		ClockView clock = new ClockView(activity);
		parent.addView(clock);
		// Gives the clock time to run while attached before it is removed.
		Thread.sleep(300);
		parent.removeView(clock);
		assertFalse(active.getBoolean(clock));
		parent.addView(clock);
		assertTrue(active.getBoolean(clock));
		// Destroying the activity must stop a clock that is still attached.
		controller.pause().stop().destroy();
		assertFalse(active.getBoolean(clock));
	}

	// an SMS submit of a number alone (no text after it) asks to send an empty text to that number
	@Test
	public void smsSubmitOfANumberAloneSendsAnEmptyText() throws Exception {
		write(app(1).field("Name", "name"));
		start();
		section().submit("555", Section.SUBMIT_SMS);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		android.content.Intent i = shadowOf(activity).getNextStartedActivity();
		// Joining with a space makes an empty body read as "sms:555 "; a missing extra would give
		// "sms:555 null".
		assertEquals("sms:555 ", i.getData() + " " + i.getStringExtra("sms_body"));
	}
}
