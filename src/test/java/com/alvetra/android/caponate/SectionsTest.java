package com.alvetra.android.caponate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.alvetra.android.ar.ARCameraView;
import com.alvetra.android.ar.ARSurfaceView;
import com.alvetra.android.ar.CustomCameraView;
import com.alvetra.android.caponate.section.ARCameraActivity;
import com.alvetra.android.caponate.section.VideoPlayerActivity;
import com.alvetra.android.util.Util;
import com.alvetra.stubs.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

public class SectionsTest extends AppTestBase {

	static final String FEED = "http://cms.appbuilder.example/feed.xml?", PAGE = "http://cms.appbuilder.example/page.html";

	// app header with a font as resource 0; the caller writes nRes more resources
	static AppDat app(int nRes) {
		// One resource more than nRes, for the font at index 0.
		return new AppDat().app("T", "1", 0, 1).shadings(2).solid(0xFF000000).solid(0xFFFFFFFF).resources(nRes + 1)
				.resFont("f", "medium");
	}

	// the rest of the header and the start section 0, whose options "1".."n-1" go to those sections;
	// more option labels follow
	static AppDat sections(AppDat a, int n, String... labels) {
		a.defaults(1, 0, 0, 0, 0, 0, 0).styles().styles().styles(0, 0).styles(0, 0, 0, 0, 1, 0);
		// Labels "1".."n-1" come first, then the extra ones; n = 3 with "a" gives {"1", "2", "a"}.
		String[] l = new String[n - 1 + labels.length];
		for (int i = 0; i < l.length; i++) l[i] = i < n - 1 ? "" + (i + 1) : labels[i - n + 1];
		a.labels(0, 1, l).noAds().noWeb().popups(0).appBars(0).gcm(null, null).sections(0, -1, n);
		a.section(50, true, n - 1);
		// Command i-1 uses label i-1, which reads "i", with action 1 and parameter "i".
		for (int i = 1; i < n; i++) a.cmd(i - 1, 1, "" + i);
		return a.timer(-1, 0, null).look(-1).header(-1, null).bars().images();
	}

	// a section of this type with only its commands (label, action, parameter...)
	static AppDat sec(AppDat a, int type, Object... cmds) {
		// Commands come as triples, so their count is a third of the arguments.
		a.section(type, true, cmds.length / 3);
		for (int i = 0; i < cmds.length; i += 3) a.cmd((Integer)cmds[i], (Integer)cmds[i + 1], (String)cmds[i + 2]);
		return a.timer(-1, 0, null).look(-1).header(-1, null).bars().images();
	}

	@SuppressWarnings("unchecked")
	static <T> T view(View v, Class<T> c) {
		if (c.isInstance(v)) return (T)v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				T t = view(((ViewGroup)v).getChildAt(i), c);
				if (t != null) return t;
			}
		return null;
	}

	static Object field(Object o, String name) throws Exception {
		// The name must be declared on the class or a superclass; otherwise the walk runs past
		// Object and getDeclaredField is called on null.
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
	}

	static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	// starts the app and chooses the start menu's option
	static void open(AppTestBase t, String option) throws Exception {
		t.start();
		t.choose(option);
	}

	static void back(AppTestBase t) throws InterruptedException {
		// Only the key-down reaches the activity; settle lets the section change it causes
		// complete.
		t.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		t.settle();
	}

	// opens an RSS section (content 0 text, 1 link) on this feed and waits for its last item
	void rss(String url, int content, String last) throws Exception {
		AppDat a = sections(app(0), 2);
		sec(a, 9).rss(url, content);
		write(a);
		open(this, "1");
		// A null last item skips the wait; otherwise the item must show within 15 seconds.
		assertTrue(last == null || waitUntil(() -> find(last) != null, 15000));
	}

	String webUrl() {
		return shadowOf(view(root(), WebView.class)).getLastLoadedUrl();
	}

	// the feed is fetched through the parser with the app's id; Back leaves the item for the list
	@Test
	public void rssListsTheFeedItemsAndOneOpensItsContent() throws Exception {
		rss(FEED, 0, "Market opens on Sunday");
		assertNotNull(find("The sample app is out"));
		// The app appends "idApp=1" straight after the feed's trailing "?", and the whole URL goes
		// urlencoded as the feed parameter; the id is the "1" given in app().
		assertTrue(StandInServer.requests.toString().contains("feed=" + Util.urlencode(FEED + "idApp=1")));
		tap("Market opens on Sunday");
		assertEquals("<p>The covered market opens this Sunday.</p>",
				shadowOf(view(root(), WebView.class)).getLastLoadDataWithBaseURL().data);
		back(this);
		assertNotNull(find("Market opens on Sunday"));
	}

	// a link opens in the section, a PDF link in the browser
	@Test
	public void rssItemsOpenTheirLinkOrThePdfInTheBrowser() throws Exception {
		rss("http://cms.appbuilder.example/links.xml?", 1, "Leaflet");
		tap("Page");
		assertEquals("http://cms.appbuilder.example/news/1", webUrl());
		back(this);
		tap("Leaflet");
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://cms.appbuilder.example/leaflet.pdf", i.getAction() + " " + i.getDataString());
	}

	@Test
	public void unreachableFeedShowsConnectionErrorAndGoesBack() throws Exception {
		// Nothing is expected to answer at this address; the error toast must come within 15
		// seconds and the app returns to section 0.
		rss("http://127.0.0.4:9/feed.xml", 0, null);
		assertTrue(waitUntil(() -> "Connection Error".equals(ShadowToast.getTextOfLatestToast()), 15000));
		assertEquals(0, section().id);
	}

	// a followed link: Back goes back in the page's history before it leaves the section
	@Test
	public void webPageShowsTheUrlInANavigableView() throws Exception {
		AppDat a = sections(app(0), 2);
		sec(a, 12).webPage(PAGE);
		write(a);
		open(this, "1");
		assertEquals(PAGE, webUrl());
		WebView w = view(root(), WebView.class);
		// The shadow's history holds only pushed entries; with PAGE and FEED pushed, the first
		// Back goes back in the page instead of leaving the section.
		shadowOf(w).pushEntryToHistory(PAGE);
		// Following a link is played through the section's own WebViewClient, which loads FEED in
		// the same view.
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, FEED);
		shadowOf(w).pushEntryToHistory(FEED);
		assertEquals(FEED, webUrl());
		back(this);
		assertEquals(PAGE + " 1", w.getOriginalUrl() + " " + section().id);
		back(this);
		assertEquals(0, section().id);
	}

	// landscape video; at its end section 2
	@Test
	public void videoPlaysTheResourceAndRunsTheEndCommand() throws Exception {
		AppDat a = sections(app(1).res(0, false, "clip"), 3);
		sec(a, 14).video(1, "2", 1, 2);
		sec(a, 50);
		write(a);
		open(this, "1");
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), i.getComponent().getClassName());
		// Robolectric records the started activity without launching it, so it is built here from
		// the intent.
		VideoPlayerActivity p = Robolectric.buildActivity(VideoPlayerActivity.class, i).setup().get();
		ShadowVideoView v = shadowOf(view(p.getWindow().getDecorView(), VideoView.class));
		assertEquals("android.resource://" + p.getPackageName() + "/raw/clip", v.getVideoURIString());
		assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, p.getRequestedOrientation());
		// Ends the video as the player would; the end command then opens section 2 and the player
		// finishes.
		v.getOnCompletionListener().onCompletion(null);
		settle();
		assertTrue(p.isFinishing());
		assertEquals(2, section().id);
	}

	// AR sections with photo: 1 rotation, zoom, no movement, overlay image 1 at 60% width, right, top; 2 camera only
	Intent ar() throws Exception {
		AppDat a = sections(app(1).resImage("overlay", 100), 3);
		// Rotation, zoom, no movement, photos and image 1, then horizontal 2, vertical 0 and width
		// 60, which the extras must carry.
		sec(a, 13).b(1, 1, 0, 1).s(1).b(2, 0).s(60);
		// Photos only and no image (-1): the camera-only section 2.
		sec(a, 13).b(0, 0, 0, 1).s(-1);
		write(a);
		// The overlay file must be in the assets before the app starts.
		SampleApp.png(new File(ASSETS, "overlay.png"), 16, 16, 0);
		open(this, "1");
		Intent i = shadowOf(activity).getNextStartedActivity();
		assertEquals(ARCameraActivity.class.getName(), i.getComponent().getClassName());
		return i;
	}

	// the section's extras; the buttons the flags allow; a drag rotates the overlay, or moves it in move mode; reset;
	// zoom while pressed; a photo, once the camera is on, asks for a picture size the camera lists and waits for the overlay's
	// frame (GL does not draw here); Back leaves. The plain surface view lays out and loads the same buttons.
	// Camera only: the photo is the picture; share saves it as a JPEG and offers it in a chooser, again in another file.
	// A photo stored with an overlay of its size keeps the overlay; one that cannot be written says so
	@Test
	public void arCameraOverlayRotatesMovesResetsZoomsAndTakesAPhotoThatIsShared() throws Exception {
		Intent i = ar();
		Bundle e = i.getExtras();
		assertEquals("true true false true 1 2 0 60", e.getBoolean("allow_rotation") + " " + e.getBoolean("allow_zooming")
				+ " " + e.getBoolean("allow_movement") + " " + e.getBoolean("allow_photos") + " " + e.getShort("id_image")
				+ " " + e.getByte("horizontal") + " " + e.getByte("vertical") + " " + e.getShort("width"));
		ARCameraActivity p = Robolectric.buildActivity(ARCameraActivity.class, i).setup().get();
		View d = p.getWindow().getDecorView(), b = view(d, ARCameraView.CameraButtonsView.class);
		ARCameraView cv = view(d, ARCameraView.class);
		ARCameraView.ARSurfaceView s = (ARCameraView.ARSurfaceView)field(cv, "arSurfaceView");
		RectF[] r = (RectF[])field(cv, "buttons");
		assertEquals((short)0xDF, field(cv, "buttonVisibility"));
		// A second surface view built with section 1's values (16x16 image, width 60, horizontal
		// 2, vertical 0) and laid out at the same size must give the same first 8 button
		// rectangles.
		ARSurfaceView a = new ARSurfaceView(p, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888), 60, (byte)2, (byte)0);
		a.layout(0, 0, (Integer)field(cv, "width"), (Integer)field(cv, "height"));
		// The GL10 proxy answers every call with null, so the setup code runs but nothing is
		// drawn.
		a.onSurfaceCreated((GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (o, m, g) -> null), null);
		assertEquals(Arrays.toString(Arrays.copyOf(r, 8)), Arrays.toString((RectF[])field(a, "buttons")));
		assertFalse(Arrays.asList((Object[])field(a, "bmpButtons")).contains(null));
		drag(b);
		// The drag goes 20 right and 10 up (y 200 to 190); xrot follows the vertical move (-10
		// gives -2) and yrot the horizontal one (20 gives 4).
		assertEquals("-2.0 4.0", field(s, "xrot") + " " + field(s, "yrot"));
		press(b, r[ARCameraView.BUTTON_MOVE_INACTIVE], true);
		assertEquals((short)0xEF, field(cv, "buttonVisibility"));
		drag(b);
		// In move mode the same drag becomes the offset with y flipped: a move of (20, -10) gives
		// 20, 10.
		assertEquals("20.0 10.0", field(s, "offset_x") + " " + field(s, "offset_y"));
		press(b, r[ARCameraView.BUTTON_RESET], true);
		assertEquals(true, field(s, "shouldReset"));
		// With no release the zoom button stays pressed; one doActions applies a single zoom step.
		press(b, r[ARCameraView.BUTTON_PLUS], false);
		s.doActions();
		assertEquals(0.0104f, (Float)field(s, "scale"), 1e-6);
		// A photo needs the camera on, and the camera opens only once its surface is created.
		CustomCameraView c = camera(d);
		press(b, r[ARCameraView.BUTTON_PHOTO], true);
		assertNotNull(s.savingImage);
		Camera.Size z = ((Camera)field(c, "camera")).getParameters().getPictureSize();
		assertEquals("800x600", z.width + "x" + z.height);
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
		assertTrue(p.isFinishing());
		assertEquals(0, section().id);
		choose("2");
		p = Robolectric.buildActivity(ARCameraActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		d = p.getWindow().getDecorView();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A real 8x8 JPEG is handed to the picture callback as the camera's data.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		((Camera.PictureCallback)field(c = camera(d), "mPictureCallback")).onPictureTaken(jpeg.toByteArray(), null);
		assertEquals((short)0x300, field(view(d, ARCameraView.class), "buttonVisibility"));
		// r holds the rectangles read from the first activity's view, so reusing them assumes the
		// camera-only view lays its buttons out the same way.
		press(view(d, ARCameraView.CameraButtonsView.class), r[ARCameraView.BUTTON_SHARE], true);
		i = shadowOf(p).getNextStartedActivity();
		Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
		File f = new File(((Uri)send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_SEND + " image/jpeg true true", i.getAction() + " "
				+ send.getAction() + " " + send.getType() + " " + f.getName().matches("image\\d{8}-\\d{9}\\.jpg") + " " + (ImageIO.read(f) != null));
		// The second share must write a different file while the first still exists; the 2 ms
		// pause comes before it.
		Thread.sleep(2);
		press(view(d, ARCameraView.CameraButtonsView.class), r[ARCameraView.BUTTON_SHARE], true);
		send = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(f.exists() && !f.equals(new File(((Uri)send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())));
		Bitmap o = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		Field k = CustomCameraView.class.getDeclaredField("ARimage");
		k.setAccessible(true);
		k.set(c, o);
		// The overlay is 8x8 like the JPEG; storing with it must succeed and leave the given
		// bitmap unrecycled.
		assertTrue(c.StoreByteImage(p, jpeg.toByteArray(), 90, null) && !o.isRecycled());
		// A path under a regular file can never be created, so storing must fail and return false.
		ShadowEnvironment.setExternalStorageDirectory(new File(f, "x").toPath());
		assertFalse(c.StoreByteImage(p, jpeg.toByteArray(), 90, null));
	}

	// the camera view, its surface created (the camera opens)
	static CustomCameraView camera(View d) {
		CustomCameraView c = view(d, CustomCameraView.class);
		// The fake holder creates no surface by itself, so every registered callback is told here.
		for (SurfaceHolder.Callback k : shadowOf(c).getFakeSurfaceHolder().getCallbacks()) k.surfaceCreated(c.getHolder());
		return c;
	}

	static void drag(View v) {
		touch(v, MotionEvent.ACTION_DOWN, 100, 200);
		touch(v, MotionEvent.ACTION_MOVE, 120, 190);
		touch(v, MotionEvent.ACTION_UP, 120, 190);
	}

	/**
	 * Presses at the rectangle's centre; with release false the button stays held, as zooming
	 * needs.
	 */
	static void press(View v, RectF r, boolean release) {
		touch(v, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
		if (release) touch(v, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
	}
}
