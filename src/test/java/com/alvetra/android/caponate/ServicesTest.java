package com.alvetra.android.caponate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.services.GCMIntentService;
import com.alvetra.stubs.StandInServer;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

public class ServicesTest extends AppTestBase {

	/**
	 * Host served by StandInServer, which answers from the class path's cms folder; resource URLs
	 * here end in "?", so the app's added parameters follow it, as in "/news.txt?idApp=72997".
	 */
	static final String CMS = "http://cms.appbuilder.example/";
	/**
	 * getInstance hands back one tracker for the whole run, so its lists outlive each test.
	 */
	final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void clear() {
		// Without this, paths() indexes and sizes, such as the single request expected in
		// installCountAndInstanceId, would count requests from earlier tests.
		StandInServer.requests.clear();
		tracker.pageViews.clear();
		tracker.events.clear();
	}

	// app header: font, text "go", online text "news" and image pic.png; ads unit ("ios-": for iOS), web script, GCM
	// project (null: none)
	static AppDat app(String ad, String script, String gcm, int nSections) {
		// Resources in order: font 0, text "go" 1, online "news" 2, online image 3;
		// onlineResources casts resources[3] to ResourceImage. Id 72997 reappears in the
		// registration body, the stats query and the notification's target class.
		AppDat a = new AppDat().app("T", "72997", 0, 1).shadings(2).solid(0xFFFFFFFF).solid(0xFF000000).resources(4)
				.resFont("f", "medium").resText("go").res(1, true, "news").res(2, true, CMS + "pic.png?").b(1).s(100)
				.defaults(0, 0, 0, 1, 1, 0, 0).styles().styles().styles().styles().labels(0, 0);
		if (ad == null) a.noAds();
		else a.ads(ad, ad.startsWith("ios-") ? 1 : 0);
		if (script == null) a.noWeb();
		else a.web(script, "UA-1");
		// The GCM host is given only with a project, and pushRegistersAndNotifies expects the
		// registration on that host.
		return a.popups(0).appBars(0).gcm(gcm == null ? null : "cms.appbuilder.example", gcm).sections(0, -1, nSections);
	}

	// info screen of n elements
	static AppDat info(AppDat a, int n) {
		return a.section(3, true, 0).timer(-1, 0, null).look(0, 2, 0, 0, 0, 1, 1).header(-1, null).bars().images()
				.body(-1, -1, null, n);
	}

	List<String> paths() {
		return StandInServer.requests.stream().map(r -> r.path).collect(Collectors.toList());
	}


	// runs the service Robolectric recorded as started, as the system would
	Intent runStartedService() throws Exception {
		// getNextStartedService consumes the recorded intent, so each call runs one pending start;
		// the service is built and its onStartCommand called directly, since Robolectric only
		// records startService. The intent is returned so callers can read its extras.
		settle();
		Intent i = shadowOf(app).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, i).create().get().onStartCommand(i, 0, 1);
		return i;
	}

	@Test
	public void adBannerShows() throws Exception {
		write(info(app("ca-app-pub-1", null, null, 1), 0));
		start();
		// AdView posts its "Test Ad" label on the main looper, so the test waits for it.
		assertTrue(waitUntil(() -> texts().contains("Test Ad"), 3000));
	}

	// ad codes for iOS only: the section shows, with no AdMob banner
	@Test
	public void adsForAnotherPlatformOnly() throws Exception {
		write(info(app("ios-1", null, null, 1), 1).text("go", null, -1, -1, null));
		pack("t0", AppDat.files("go", "Go"));
		start();
		assertTrue(texts().toString(), texts().contains("Go"));
		assertFalse(texts().contains("Test Ad"));
	}

	@Test
	public void pushRegistersAndNotifies() throws Exception {
		write(info(app(null, null, "1234", 1), 0));
		start();
		// The first pending start is GCMRegistrar's REGISTRATION broadcast, which
		// GCMBroadcastReceiver turns into a service start carrying a random registration_id.
		Intent reg = runStartedService();
		assertTrue(waitUntil(() -> paths().contains("/api/registrations"), 10000));
		StandInServer.Request r = StandInServer.requests.get(paths().indexOf("/api/registrations"));
		assertEquals("cms.appbuilder.example", r.host);
		// The body is form encoded; '+' becomes a space before Uri.decode, which leaves '+' as it
		// is.
		assertTrue(r.body, Uri.decode(r.body.replace('+', ' ')).contains("{idApp:72997,token:\"" + reg.getStringExtra("registration_id") + "\""));

		// Plays GCM delivering a message, which again reaches the service through the receiver.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("message", "Hello"));
		runStartedService();
		NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(waitUntil(() -> shadowOf(nm).size() == 1, 5000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(com.dravero.android.sc_WYU12.app_72997.App.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// registered on GCM and on the server: a second start registers no more
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));
		// The flag is now kept in preferences, so the restarted app leaves no service start
		// behind.
		controller.pause().stop().destroy();
		start();
		settle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void tracking() throws Exception {
		AppDat a = app(null, CMS + "go.php", null, 2);
		// First section's text opens section "Second" on a tap; the second's calls "555".
		info(a, 1).text("go", null, -1, 1, "Second");
		write(info(a, 1).text("go", null, -1, 4, "555"));
		// Section titles one per line; the page view path uses the title.
		write("section.title", "First\nSecond\n");
		pack("t0", AppDat.files("go", "Go"));
		start();
		tap("Go");
		tap("Go");
		assertTrue(waitUntil(() -> tracker.pageViews.size() == 1, 3000));
		assertEquals("/Section/Second", tracker.pageViews.get(0));
		assertArrayEquals(new String[] { "command", "call", "555", "0" }, tracker.events.get(0));
	}

	@Test
	public void installCountAndInstanceId() throws Exception {
		write(info(app(null, CMS + "go.php", null, 1), 1).text("go", null, -1, 6, "example.com/page"));
		pack("t0", AppDat.files("go", "Go"));
		start();
		String id = SectionManager.instance.getInstanceID();
		// 32 uppercase hex digits.
		assertTrue(id, id.matches("[0-9A-F]{32}"));
		// The first start makes exactly one request, the download report.
		assertEquals(List.of("/caponate/stats/download.php?idApp=72997&idInstance=" + id + "&os=Android"), paths());
		tap("Go");
		Uri u = shadowOf(activity).getNextStartedActivity().getData();
		assertTrue(u.toString().startsWith(CMS + "go.php?width="));
		assertEquals(id, u.getQueryParameter("idInstance"));
		assertEquals("http://example.com/page", u.getQueryParameter("url"));
		// a second start of the same install: no report, same id
		controller.pause().stop().destroy();
		start();
		// Still one request: a second start of the same install sends no report.
		assertEquals(1, paths().size());
		assertEquals(id, SectionManager.instance.getInstanceID());
	}

	@Test
	public void onlineResources() throws Exception {
		AppDat a = app(null, null, null, 2);
		write(info(info(a, 1).text("news", null, -1, 1, "1"), 1).image(3, null, 100, -1, null));
		// The "news" text is an online resource; the request gains idApp.
		pack("t0", AppDat.files("news", CMS + "news.txt?"));
		start();
		String news = "Fresh news from the CMS";
		assertTrue(texts().toString(), texts().contains(news));
		assertTrue(paths().contains("/news.txt?idApp=72997"));
		// the loading clock is on screen, hidden once the text is in
		assertTrue(SectionManager.instance.clockView.isShown());
		// The clock view stays in the layout but its "visible" field is off once the text has
		// loaded.
		assertEquals(false, SectionsTest.field(SectionManager.instance.clockView, "visible"));
		ResourceImage img = (ResourceImage)SectionManager.instance.resources[3];
		// A synchronizedList locks on itself, so the server's requests.add blocks here and the
		// image is seen mid-load.
		synchronized (StandInServer.requests) { // holds the stand-in's reply
			tap(news);
			assertTrue(img.loading_remote); // the loading clock turns on the image
			assertNull(img.image);
		}
		assertTrue(waitUntil(() -> !img.loading_remote, 5000));
		assertEquals(6, img.image.getWidth());
		// The app appends the width after the "?".
		assertTrue(paths().get(paths().size() - 1).startsWith("/pic.png?&width="));
		// loaded with no handler, as a data view map loads its pins: the loading ends
		img.load(8);
		assertTrue(waitUntil(() -> !img.loading_remote, 5000));
	}
}
