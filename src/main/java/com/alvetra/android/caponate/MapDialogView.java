package com.alvetra.android.caponate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.elements.ElementBody;

public class MapDialogView extends RelativeLayout {

	public ElementBody body; // cuerpo del cuadro gobo
	DialogBox bg; // fondo del cuadro del texto

	final short offset_h = 15; // longitud del "pie" del cuadro de texto.
	final short offset_w = 5; // ángulo del "pie" del cuadro de texto.
	short offset_y = 30; // longitud del "pie" del cuadro de texto.
	final byte margin = 8;
	
	public int item_x, item_y; //guardamos la última ubicación
	int w;

	// indica si el dialog debe ser o no mostrado siempre dentro de la zona
	// visible.
	boolean alwaysOnScreen;

	/**
	 * Constructor de la clase.
	 * @param _context	contexto de la aplicación.
	 */
	public MapDialogView(final Context _context) {
		super(_context);

		// inicializamos el globo
		bg = new DialogBox(_context);
	}

	/**
	 * Método que libera los valores utilizados.
	 */
	public void unload() {
		unloadBody();
		body = null;
		bg = null;
	}


	/**
	 * Indica si el dialog debe ser o no mostrado siempre dentro de la zona visible.
	 * @param _value valor para mostrar o no un mensaje dentro de la ZONA VISIBLE de la pantalla.
	 */
	public void setAlwaysOnScreen(final boolean _value) {
		alwaysOnScreen = _value;
	}

	/**
	 * Método que permite refrescar la vista.
	 */
	public void refresh() {
		if (body != null) body.refresh();
	}

	/**
	 * Establece el ancho del Dialog.
	 * @param _w ancho del Dialog.
	 */
	public void setWidth(final int _w) {
		w = _w;
	}

	/**
	 * Establece el ElementBody (cuerpo del globo).
	 * @param _body cuerpo del globo.
	 */
	public void setBody(final ElementBody _body) {
		body = _body;
	}

	/**
	 * Método que libera el globo.
	 */
	public void unloadBody() {
		if (body!=null) {
			body.unload();
			body.action = -1;
			body.parameter = null;
		}
		// Also removes bg and body.view, which lets load add them again; adding a view that
		// already has a parent throws.
		removeAllViews();
	}

	/**
	 * Inicializa el contenido del globo.
	 * @param _collection colleción de datos.
	 * @param _item	índice del elemento.
	 */
	public void setContent(final ResourceCollection _collection, final int _item) {
		// seteamos el contenido
		if (body != null) {
			body.setContent(_collection, _item);
		}
	}

	/**
	 * Carga la vista del Dialog
	 * @param _container sección contenedora.
	 */
	public void load(final Section _container) {

		if (body != null) {

			// The body gets 95% of the dialog width. Example: w = 300 gives 285.
			int wc = (int) (w * .95f);

			body.load(_container, wc);
			body.refresh();

			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			addView(bg, p);

			p = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			addView(body.view, p);
		}
	}
	
	/**
	 * Establece el Offset del polígono
	 * @param _offset altura del polígono.
	 */	
	public void setOffset(final int _offset) {
		offset_y = (short) _offset;
	}
	
	/**
	 * Establece la ubicación del globo según las coordenadas pasadas por parámetros.
	 * @param _x posición x.
	 * @param _y posición y.
	 */
	public void setLocation(final int _x, final int _y) {

		if (body != null) {

			item_x = _x;
			item_y = _y;

			// Half the body width. This local shadows the field w.
			int w = body.view.getWidth() / 2;
			int h = body.view.getHeight();

			// The body sits above the point, clearing the tail and margin. Example: _y = 100 and h
			// = 80 give 100-80-15-30-8 = -33; with alwaysOnScreen that flips below to 100+15+30+8
			// = 153.
			int body_y = _y - h - offset_h - offset_y - margin;
			if (alwaysOnScreen && body_y < 0) body_y = _y + offset_h + offset_y + margin;
			
			body.setBounds(_x - w, body_y, _x + w, (body_y + body.content_height));
			bg.x = _x;
			// The tail tip is drawn offset_y above the item point.
			bg.y = _y - offset_y;
		}
	}

	/**
	 * Especifica el estilo visual del objeto.
	 * @param changed	cambiado.
	 * @param l posición izquierda.
	 * @param t posición superior.
	 * @param r posición derecha.
	 * @param b posición inferior.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (body != null) {
			body.refresh();
			// Body size is only known after layout, so the last location is applied again here.
			setLocation(item_x,item_y);
		}
	}

	/**
	 * Detecta si el punto pertenece o no a una parte del globo.
	 * @param _x posición x.
	 * @param _y posición y.
	 * @return punto que pertenece al globo.
	 */
	public boolean isInside(int _x, int _y) {

		if (body == null || bg==null) return false;

		// The 16 px padding, 8 on each side, matches the box drawn in onDraw.
		int h = body.view.getHeight() + 16;
		int w2 = (body.view.getWidth() + 16) / 2; // el globo tal como se pinta
		// volteado bajo el punto, como en setLocation y onDraw
		int top = (alwaysOnScreen && bg.y-body.view.getHeight()-offset_h-margin<0) ? bg.y : bg.y-h-offset_h;
		
		return ((_y>=top) && (_y<=top+h+offset_h) && (_x>=bg.x-w2) && (_x<=bg.x+w2));
	}

	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	// CLASE INTERNA /////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////////////////////
	public class DialogBox extends View {

		int x, y;
		Paint p;
		Path path;

		/**
		 * Constructor de la case
		 * @param _context contexto de la aplicación.
		 */
		public DialogBox(Context _context) {
			super(_context);

			p = new Paint();
			path = new Path();
			p.setAntiAlias(true);
			p.setShadowLayer(10f, 5f, 5f, 0x33A6A6A6);
		}

		/**
		 * Especifica el estilo visual del objeto.
		 * @param canvas lienzo donde se debe pintar.
		 */
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			// Reads the outer body, so this view must only be drawn while body is set.
			int w = body.view.getWidth() + 16;
			int h = body.view.getHeight() + 16;
			int w2 = w / 2;

			p.setColor(0xFFFFFFFF);
			p.setStyle(Paint.Style.FILL);

			path.reset();

			path.moveTo(x, y);

			// Flipped case: the tail points up from the tip and the box hangs below it; otherwise
			// the box is above.
			if (alwaysOnScreen && (y-body.view.getHeight()-offset_h-margin)<0) {
				path.rLineTo(offset_w, offset_h);
				path.rLineTo(w2-offset_w, 0);
				path.rLineTo(0, h);
				path.rLineTo(-w, 0);
				path.rLineTo(0, -h);
				path.rLineTo(w2-offset_w, 0);
				path.rLineTo(offset_w, -offset_h);
			} else {
				path.rLineTo(offset_w, -offset_h);
				path.rLineTo(w2-offset_w, 0);
				path.rLineTo(0, -h);
				path.rLineTo(-w, 0);
				path.rLineTo(0, h);
				path.rLineTo(w2-offset_w, 0);
				path.rLineTo(offset_w, offset_h);
			}
			// The same path is drawn twice: a white fill with the shadow, then a 1 px grey
			// outline.
			canvas.drawPath(path, p);

			p.setColor(0xFF707070);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(1);
			canvas.drawPath(path, p);
		}
	};
};
