/*
 * Shows the section's collection as pages of an OpenGL gallery. loadView resolves each item's
 * image filename through baseImage's field and passes the list to SquareGLSurfaceView, whose GL
 * calls are wrapped in MatrixTrackingGL. selectItem turns to a page, and doAction records the
 * current page as the selected item before running the image's click action.
 */
package com.alvetra.android.caponate.dataview;

import android.opengl.GLSurfaceView;
import android.widget.RelativeLayout;

import com.alvetra.android.ar.MatrixTrackingGL;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.dataview.gallery.SquareGLSurfaceView;
import com.alvetra.android.caponate.resource.ResourceImage;
import com.alvetra.android.elements.ElementImage;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL;

public class DataViewGallery extends DataView{

	ElementImage baseImage;
	short nImages;
	private SquareGLSurfaceView squareGLSurfaceView;

	List<String> pages = new ArrayList<String>();

	public DataViewGallery(DataViewSection parent) {
		super(parent);
		type=DataView.VIEW_GALLERY;
	}

	public void decode(DataInputStream dis) throws Exception {
		super.decode(dis);

		baseImage= new ElementImage(SectionManager.instance.activity);
		baseImage.decode(dis);
	}

	/**
	 * Does not call the base loadView, so no bars or search box are placed. With an empty
	 * collection, no surface view is created.
	 */
	public void loadView(RelativeLayout layout)
	{
		pages.clear();
		nImages= (short)parent.collection.size();
		if (nImages>0){
			// When the index is negative and field_id is non-empty, the index is replaced by the
			// collection's index for that id.
			byte field= baseImage.field_index;
			String field_id=baseImage.field_id;
			//comprobacion para el caso de los templates indicando por id del campo directamente y que su index sea 255
			if ((field<0)||(field==255))
				if ((field_id!=null)&&(field_id.length()>0))
					field=parent.collection.getFieldIndex(field_id);

			//todos los filename definitivos los metemos en un container list.
			for (int i=0;i<nImages;i++){
				try {
					pages.add(((ResourceImage)parent.collection.getResource(i, field, 3)).filename);
				} catch (Exception e) {
					e.printStackTrace();
					pages.add(""); // an empty page keeps the later pages on their items
				}

			}

			squareGLSurfaceView = new SquareGLSurfaceView(SectionManager.instance.activity, pages, this);
			squareGLSurfaceView.setGLWrapper(new GLSurfaceView.GLWrapper()
		     {
		         public GL wrap(GL gl)
		         {
		             return new MatrixTrackingGL (gl);
		         }
		     });

			layout.addView(squareGLSurfaceView);
		}

	}
	

	public void unloadView(RelativeLayout layout)
	{
		super.unloadView(layout);
	}

	/**
	 * squareGLSurfaceView exists only after loadView has run on a non-empty collection.
	 */
	public void selectItem(int index)
	{
		this.squareGLSurfaceView.gotoPage(index);
	}

	public void doAction()
	{	
		System.out.println("Page Clicked: "+ squareGLSurfaceView.currentPage);
    	
		// Set before click so that the image action reads this page's item. Page n maps to item n
		// because loadView adds exactly one page per item, including items that failed.
		parent.selected_item=(short)squareGLSurfaceView.currentPage;

    	baseImage.click();
	}
	
	/**
	 * Height of the section's header image, or 0 when the section has none.
	 */
	public int getHeaderHeight()
	{
		return (parent.header_image != null ? parent.header_image.height : 0);
	}
}
