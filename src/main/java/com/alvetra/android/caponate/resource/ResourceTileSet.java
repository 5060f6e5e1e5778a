package com.alvetra.android.caponate.resource;

import android.widget.ImageView;

public class ResourceTileSet extends Resource {
	public byte map_cols;
	public byte map_rows;
	
	public short tile_w;
	public short tile_size; // Las tiles tienen tamaño cuadrado
	
	public short map_pixel_h;
	public short map_pixel_w;
	
	public short last_h;
	public short last_w;
	
	// Representa la camara que move en la vista
	int x;
	int y;
	
	// representa la posicion del scroll con respecto al mapa
	int screen_x;
	int screen_y;
	
	public short scale;
	
	int window_x,window_y,window_w,window_w2,window_h,window_h2,window_right,window_bottom;
	int screen_rows,screen_cols;
	
	int first_row,first_col,last_col,last_row;
	
	
	ImageView[][] tiles;
	
	final byte EMPTY=0;
	final byte LOAD=1;
	final byte REMOVE=2;
	
	// Instrucciones: setear window_xywh, definir los arrays tiles (cols x rows) con ImageViews
	
	public ResourceTileSet(String filename) {
		super();
		this.filename=filename;
		type = TYPE_TILESET;
	}
	
	public void move(int _x,int _y) {
		setPosition(x+_x,y+_y);
	}
	
	/**
	 * The camera is clamped to [0, map size - 1]. The window is centred on it, then clamped to
	 * stay inside the map. Example: map 1000, window 300, half 150, x 950 gives screen_x 800,
	 * clamped to 700.
	 */
	public void setPosition(int _x,int _y) {
		
		// Clipping de la camara con la layer del MAPA
		if (_x<0) _x=0;
		if (_x>=map_pixel_w) _x=map_pixel_w-1;
		
		if (_y<0) _y=0;
		if (_y>=map_pixel_h) _y=map_pixel_h-1;
		
		this.x=_x;
		this.y=_y;
		screen_x=x-window_w2;
		screen_y=y-window_h2;
		
		//// Clipping mapa cam con la de la VISTA
		
		// screen_x ---> x
		// screen_y ---> y
		
		if (screen_x<0) screen_x=0;
		if (screen_y<0) screen_y=0;
		
		if (screen_x+window_w>map_pixel_w) screen_x=map_pixel_w-window_w;
		if (screen_y+window_h>map_pixel_h) screen_y=map_pixel_h-window_h;
		
		
		// ahora ya el mapa se puede renderizar desde el screen_x,screen_y
		
		//////// TILES A DISPLAYEAR X-Y
		int new_first_row = screen_y/tile_size;
		int new_first_col = screen_x/tile_size;
		
		// Exclusive bounds, capped at the map's column and row counts.
		int new_last_col = new_first_col+screen_cols;
		int new_last_row = new_first_row+screen_rows;
		
		if (new_last_col>map_cols) {
			new_last_col=map_cols;
		}
		if (new_last_row>map_rows) {
			new_last_row=map_rows;
		}
		
		// Borrado de las tiles que quedan fuera de la vista
		for (int c=first_col;c<last_col;c++) {
			for (int r=first_row;r<last_row;r++) {
				// Si queda fuera por la izquierda, la derecha, arriba o abajo
				if ((c<new_first_col) || (c>=new_last_col) || (r<new_first_row) || (r>=new_last_row)) {
					tiles[c][r]=null;
				}
			}
		}
		
		// Stored only after clearing, because the loop above needs the old range.
		first_col=new_first_col;
		first_row=new_first_row;
		
		last_col=new_last_col;
		last_row=new_last_row;
	}
	
	
	
}
