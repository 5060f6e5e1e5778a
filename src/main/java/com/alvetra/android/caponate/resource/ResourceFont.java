/*
 * Font resource tagged TYPE_FONT whose set method turns a size name into a font_size that grows
 * with the logarithm of the display width.
 */
package com.alvetra.android.caponate.resource;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.util.Util;

public class ResourceFont extends Resource {
	
	public static final String[] font_families={
		"arial", "arial_bold", "seriff"
	};
	public static final String[] sizes={"tiny", "small", "medium", "big", "gigant"};
	
	public short font_size;
	
	public ResourceFont() {
		type = TYPE_FONT;
	}
	
	public void set(String font,String sz) {
		
		int i_sz = Util.getIndex(sizes,sz)*5;
		// Natural log; e.g. index 2 gives i_sz 10, and width 1000 gives 10+ln(10)*11 ≈ 35.3,
		// stored as 35; widths under 100 push it below 10.
		font_size = (short)(10.0+Math.log(SectionManager.instance.getDisplayWidth()/100.0)*(i_sz+1));
	}
	
	
}
