/*
 * Image element whose shown view is the externally assigned paypalView: loading runs the parent
 * image load, then swaps in that view, and refresh sizes it to a fixed aspect ratio of the display
 * width.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.view.View;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.resource.Resource;
import com.alvetra.android.caponate.resource.ResourceImage;

public class ElementPaypalButtonImage extends ElementImage {

	public View paypalView;

	public ElementPaypalButtonImage(Activity activity) {
		super(activity);
		resource = new ResourceImage();
		resource.filename = "dravero_paypalbutton";
	}
	
	public ElementPaypalButtonImage(Resource resource, String field, int w, int h_align, int vertical, Activity activity) {
		super(resource, field, w, h_align, vertical, activity);
	}
	
	@Override
	public void load(Resource res, int container_width) {
		// The cast requires res to be a ResourceImage, otherwise it throws ClassCastException.
		resource = (ResourceImage) res;
		load(container_width);
	}

	@Override
	public void load(int container_width) {
		super.load(container_width);
		view = paypalView;
	}

	@Override
	public void refresh() {
		if (resource != null) {
			width = (int) (SectionManager.instance.getDisplayWidth()*.96);
			// Height is width times 43/556, e.g. display width 1000 gives width 960 and height
			// 41280/556 = 74 with integer division.
			height = (width * 43)/(278*2);
			if ((view != null) && (view.getLayoutParams() != null)) {
				view.getLayoutParams().height = height;
				view.invalidate();
			}
			view = paypalView;
			view.invalidate();
		}
	}
}
