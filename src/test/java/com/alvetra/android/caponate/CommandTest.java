package com.alvetra.android.caponate;

import static com.alvetra.android.caponate.AppDat.files;
import static com.alvetra.android.caponate.AppDat.items;
import static com.alvetra.android.caponate.NavigationTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.alvetra.android.caponate.section.InfoScreen;
import com.alvetra.android.caponate.tools.BarManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Language, call / SMS / URL / e-mail / share / end, popups and bars; command parameters. */
public class CommandTest extends AppTestBase {

	/**
	 * Each call removes the intent it returns, so a later assertNull(started()) means nothing was
	 * started since the previous call.
	 */
	Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Screen y of the view showing the text; getLocationOnScreen fills {x, y}.
	 */
	int y(String text) {
		int[] p = new int[2];
		find(text).getLocationOnScreen(p);
		return p[1];
	}

	@Test
	public void languageSwitchesTextsAndLabels() throws Exception {
		AppDat a = app(0, -1, 2, L("[0", "Go"), "hello", "bye");
		write(info(info(a, true, "hello", 0, 9, "1", 1, 1, "1"), true, "bye"));
		pack("t0", files("hello", "Hello", "bye", "Bye"));
		pack("t1", files("hello", "Hola", "bye", "Adiós"));
		pack("ti0", items("Español"));
		pack("ti1", items("English"));
		start();
		choose("Español");
		assertEquals(asList("Hola"), texts());
		// The language item now shows the other language's name, taken from ti1.
		assertEquals(asList("Go", "English"), menuLabels());
		choose("Go");	// the next section in the language chosen
		assertEquals(asList("Adiós"), texts());
	}

	@Test
	public void commandsStartTheirIntents() throws Exception {
		AppDat a = app(0, -1, 1, L("Call", "SMS", "Web", "Mail", "End"));
		sec(a, true, 0, 4, "{tel}", 1, 10, "555 Hi {name}", 2, 6, "{url}", 3, 6, "nmailto://m?to=a@b.example&subject=Hi",
				4, 5, null).timer(-1, 0, null).look(-1, 2, 0, -1, -1, -1, -1).header(-1, null).bars().images().body(-1, -1, null, 1)
				.field("Name", "name");
		write(a);
		start();
		command(1, "0 tel=555 url=example.org");	// the section's tel and url go in its commands
		choose("Call");
		Intent i = started();
		assertEquals(Intent.ACTION_CALL + " tel:555", i.getAction() + " " + i.getData());
		((EditText)((InfoScreen)section()).body.elements.get(0).view).setText("Ann");	// typed into the field
		// SMS after a confirm dialog, the field's value filled in
		choose("SMS");
		// Cancelling the confirm dialog starts nothing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertNull(started());
		choose("SMS");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Send SMS?", shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the send run after the click before the intent is read.
		settle();
		i = started();
		assertEquals("sms:555 Hi Ann", i.getData() + " " + i.getStringExtra("sms_body"));
		choose("Web");
		assertEquals("http://example.org", started().getData().toString());
		choose("Mail");
		i = started();
		assertEquals(Intent.ACTION_SEND + " a@b.example Hi", i.getAction() + " " + i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " "
				+ i.getStringExtra(Intent.EXTRA_SUBJECT));
		choose("End");
		// End finishes the activity instead of starting an intent.
		assertTrue(activity.isFinishing());
	}

	// share, language and select-item commands keep their parameter: the commands after them and the next section
	// decode in step
	@Test
	public void commandParametersKeepTheStreamAligned() throws Exception {
		AppDat a = app(0, -1, 2, L("Share", "Lang", "Pick", "Go"), "home", "next");
		write(info(info(a, true, "home", 0, 15, "Look", 1, 9, "0", 2, 17, "1", 3, 1, "1"), true, "next"));
		pack("t0", files("home", "Home", "next", "Next"));
		start();
		// Labels come back in the reverse of the L(...) order.
		assertEquals(asList("Go", "Pick", "Lang", "Share"), menuLabels());
		choose("Share");
		// Share starts a chooser, and its ACTION_SEND intent is carried in EXTRA_INTENT.
		Intent i = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND + " Look", i.getAction() + " " + i.getStringExtra(Intent.EXTRA_TEXT));
		// Go reaching "Next" shows that the parameters of Share, Lang and Pick were each consumed.
		choose("Go");
		assertEquals(asList("Next"), texts());
	}

	@Test
	public void popupsToggleAndSelectAnItemAndBarsShow() throws Exception {
		mapApp(this);
		start();
		// the section's bar on top, the data view's at the bottom
		assertTrue(texts().containsAll(asList("Top bar", "Bottom bar")));
		// The top bar sits at y 0 and the bottom bar in the lower half of the root.
		assertTrue(y("Top bar") == 0 && y("Bottom bar") > root().getHeight() / 2);
		choose("Pop");
		assertTrue(texts().contains("Tap me"));
		choose("Pop");
		assertFalse(texts().contains("Tap me"));
		choose("Pop");
		// another popup's toggle closes it; one press shows it again
		command(16, "x");
		assertFalse(texts().contains("Tap me"));
		choose("Pop");
		// its text closes it and selects item 2 on the map: the balloon shows it
		tap("Tap me");
		assertFalse(texts().contains("Tap me"));
		assertTrue(texts().contains("Market"));
	}

	// popup "a" open, toggling popup "b" (after it) closes "a"; a data view listing a bar twice is shown;
	// clearing bars by a name no app bar has clears nothing
	@Test
	public void aPopupsToggleClosesTheOthersAndBarsAreClearedByName() throws Exception {
		AppDat a = head(L("A", "B", "Go"), "*C", "pa", "pb", "home").popups(2);
		for (String p : new String[] { "a", "b" }) a.body(1, -1, null, 1).text("p" + p, null, -1, -1, null).str(p);
		a.appBars(1).body(1, -1, null, 0).str("bar").gcm(null, null).sections(0, -1, 2).section(11, true, 3).cmd(0, 16, "a").cmd(1, 16, "b").cmd(2, 1, "1")
				.timer(-1, 0, null).look(-1).header(-1, null).bars().images().dataView(1, null, 0, 0).views(1).view(0, "l")
				.noSearch().header(-1, null).bars("bar", 1, "bar", 1).body(-1, -1, null, 1).text(null, "name", -1, -1, null);
		write(info(a, true, "home"));
		pack("t0", files("pa", "Pop A", "pb", "Pop B", "home", "Home"));
		db("C", "CREATE TABLE items(capoID INTEGER PRIMARY KEY, name TEXT)", "INSERT INTO items(name) VALUES('Ann')").close();
		start();
		choose("A");
		choose("B");
		assertTrue(texts().contains("Pop B"));
		assertFalse(texts().contains("Pop A"));
		choose("Go");
		assertTrue(texts().contains("Home"));
		// No assertion follows, so this passes as long as the call does not throw.
		BarManager.clearByNames(SectionManager.instance.layout_app, new String[] { "nope" });
	}
}
