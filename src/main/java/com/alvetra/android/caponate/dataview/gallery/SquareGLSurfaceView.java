package com.alvetra.android.caponate.dataview.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.alvetra.android.ar.Square;
import com.alvetra.android.caponate.dataview.DataViewGallery;
import com.alvetra.android.caponate.resource.Resource;
import com.alvetra.android.util.Util;

import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Gallery pages, one textured Square each. A swipe flips the page, a tap on
 * the current page runs the gallery's action.
 */
public class SquareGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {

	public int currentPage;

	List<String> pages;
	DataViewGallery gallery;

	/**
	 * Indexed like pages. Both arrays are rebuilt in onSurfaceCreated.
	 */
	Square[] squares;		// made on the GL thread when a page is first shown
	/**
	 * Set before decoding, so a page whose image fails is tried only once and stays blank (its
	 * square is null).
	 */
	boolean[] loaded;

	float offset;			// horizontal shift of the pages, in pixels
	float downX;
	boolean dragging;

	public SquareGLSurfaceView(Context activity, List<String> pages, DataViewGallery gallery) {
		super(activity);
		this.pages = pages;
		this.gallery = gallery;
		setRenderer(this);
	}

	public synchronized void gotoPage(int index) {
		currentPage = index;
		offset = 0;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// a new context: the old textures are gone
		squares = new Square[pages.size()];
		loaded = new boolean[pages.size()];
		gl.glClearColor(0, 0, 0, 0);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// the view is 2 units wide
		float h = (float) height / width;
		// x runs from -1 to 1, so one view width is 2 units and a pixel is 2 / getWidth() units.
		gl.glOrthof(-1, 1, -h, h, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		// after a flip the pages slide into place
		synchronized (this) {
			// onDrawFrame runs on the GL thread and onTouchEvent on the UI thread, so offset is
			// read under the same lock.
			if (!dragging)
				offset *= 0.7f;
		}

		// the current page and its neighbours
		for (int i = currentPage - 1; i <= currentPage + 1; i++) {
			if (i < 0 || i >= pages.size())
				continue;

			// Decoding, from the network for http pages, runs here on the render thread, so the
			// frame waits for it.
			if (!loaded[i]) {
				loaded[i] = true;
				String page = pages.get(i);
				Bitmap image = page.startsWith("http") ? new Resource().decodeBitmapStream(page) : Util.loadImage(page);
				if (image != null) {
					squares[i] = new Square(image);
					squares[i].loadGLTexture(gl, getContext());
				}
			}
			if (squares[i] == null)
				continue;

			float scale = scale(squares[i]);
			gl.glLoadIdentity();
			// Neighbours sit 2 units, one view width, to each side of the current page.
			gl.glTranslatef((i - currentPage) * 2 + offset * 2 / getWidth(), 0, 0);
			gl.glScalef(scale, scale, 1);
			squares[i].draw(gl);
		}
	}

	// fits the page into the view
	float scale(Square square) {
		// Capped at 1.
		return Math.min(1, square.ratio * getHeight() / getWidth());
	}

	// is the point on the current page? (the whole view until the page is shown)
	boolean onPage(float x, float y) {
		Square square = squares == null ? null : squares[currentPage];
		if (square == null)
			return true;

		float half = scale(square) * getWidth() / 2;
		return Math.abs(x - getWidth() / 2) <= half && Math.abs(y - getHeight() / 2) <= half / square.ratio;
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				dragging = true;
				break;

			case MotionEvent.ACTION_MOVE:
				offset = event.getX() - downX;
				break;

			case MotionEvent.ACTION_UP:
				dragging = false;
				float dx = event.getX() - downX;

				// A flip needs a swipe over a fifth of the width (200 px on a 1000 px view) and a
				// page on that side. Otherwise the page springs back.
				if (dx < -getWidth() / 5 && currentPage < pages.size() - 1) {
					currentPage++;
					// Keeps the new page where the finger left it. With dx -300 and width 1000,
					// the offset is 700, and it then slides to 0.
					offset = dx + getWidth();
				} else if (dx > getWidth() / 5 && currentPage > 0) {
					currentPage--;
					offset = dx - getWidth();
				} else if (Math.abs(dx) < 10 && onPage(event.getX(), event.getY())) {
					// Runs after this touch event has been handled, not inside it.
					post(new Runnable() {
						public void run() {
							gallery.doAction();
						}
					});
				}
				break;
		}
		return true;
	}
}
