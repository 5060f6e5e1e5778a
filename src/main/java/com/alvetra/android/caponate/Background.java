package com.alvetra.android.caponate;

import android.content.Context;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.section.Section;

public class Background extends RelativeLayout {

	Section parentSection;	// section shown on this layout
	
	public Background(Context context) {
		super(context);
	}
	
	public void setParentSection(Section section) {
		this.parentSection = section;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// the section places its content once the layout is done
		if(parentSection != null)
			parentSection.onLayout(changed, l, t, r, b);
	}
}
