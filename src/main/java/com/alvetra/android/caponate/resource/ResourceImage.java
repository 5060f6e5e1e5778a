/*
 * Image resource that loads a Bitmap scaled to a target width, either from a local file on the
 * calling thread or remotely on a new thread. Remote CMS images are scaled by the server from a
 * width parameter; other sources are decoded and scaled here.
 */
package com.alvetra.android.caponate.resource;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.util.Util;

public class ResourceImage extends Resource {
	public Bitmap image;
	
	public short scale;
	public boolean fit;
	
	// FIXME quizas podemos quitar este
	public ResourceImage() {
		type = TYPE_IMAGE;
	}
	
	/**
	 * Width is scale percent of the container and height keeps the bitmap's aspect ratio: scale
	 * 50, container 400 and a 200x100 bitmap give 200x100.
	 */
	public Rect getScaledBounds(int container_width,Bitmap img) {
		// FIXME que pasa con el fit?
		Rect r = new Rect();
		
		int w = scale * container_width / 100;
		int h = img.getHeight() * w / img.getWidth();
		
		r.set(0,0,w,h);
		
		return r;
	}
	
	// FIXME este esta como un cerdo
	public void loadWithoutScaling() {
		loading_remote=false;
		image = Util.loadImage(filename);
	}
	
	public void load(int w) {
		load(w,false,null);
	}
	
	public void load(final int width, final boolean useScale, final Handler handler) {
		if (isOnline) {
			loading_remote=true;
			
			Thread t = new Thread() {
				public void run() {
					try{
						
						int w = width;
						
						// With useScale, scale is a percentage: width 600 and scale 50 give w 300.
						if (useScale) w = width * scale / 100;
						
						Bitmap aux=null;
						
						boolean prescaled = false;
						
						// The CMS scales the image server-side when given a width
						if (filename.startsWith("http://cms.appbuilder.example") || (filename.startsWith("http://cmsdev.appbuilder.example")) ) {
							aux = decodeBitmapStream(filename+"&width="+w+"&");
							prescaled = true;
						}
						else {
							aux = decodeBitmapStream(filename);
						}
						if (aux != null) {
							
							//FIXME sacar el bitmap "aux" esto es una guarrada
							if (!prescaled) {
								image = Util.scaleBitmap(aux, w);
								aux.recycle();
							}
							else {
								image = aux;
							}
							
							if (handler != null) handler.sendEmptyMessage(0);
						}
						// Cleared even when decoding failed, and the layout refresh is requested
						// either way; handler only hears of a successful load.
						loading_remote=false;
						
						SectionManager.instance.loader_handler.sendEmptyMessage(SectionManager.REFRESH_LAYOUT);
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			};
			t.start();
					
		}
		else {
			loading_remote=false;
			Bitmap aux = Util.loadImage(filename);
			
			if (aux != null) {
				image = Util.scaleBitmap(aux, (useScale?width * scale / 100:width));
			}	
		}
	}
	
	/**
	 * Recycling frees the bitmap's pixel memory; image is nulled so the recycled bitmap is not
	 * drawn later.
	 */
	public void unload() {
		if (image != null) image.recycle();
		image = null;
		
	}
	
	
}
