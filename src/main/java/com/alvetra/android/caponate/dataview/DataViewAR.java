/*
 * Augmented-reality view. After the base bars are placed, it registers itself with SectionManager
 * as ARDataView and starts ARActivity, so the AR display runs in a separate activity rather than
 * in the layout. Refresh calls and unloading are passed on to that activity while
 * SectionManager.instance.ARActivity is set. onLayout measures the bars to compute bodyheight, the
 * space left for the body.
 */
package com.alvetra.android.caponate.dataview;

import android.content.Intent;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.dataview.arpois.activity.ARActivity;
import com.alvetra.android.caponate.tools.BarManager;
import com.alvetra.android.elements.ElementBar;
import com.alvetra.android.elements.ElementBody;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class DataViewAR extends DataView {
	
	public String field_location_id;
	public String pinField;
	
	public int bodyheight;
	
	public DataViewAR(DataViewSection parent) {
		super(parent);
		type=DataView.VIEW_AR;
	}

	/**
	 * After the base fields, reads the location field id, the pin field id and the template body,
	 * in that order.
	 */
	public void decode(DataInputStream dis) throws Exception {
		super.decode(dis);

		field_location_id=Util.getString(dis);
		
		pinField=Util.getString(dis);
		baseBody=new ElementBody(SectionManager.instance.activity);
		baseBody.decode(dis);

	}

	public void loadView(RelativeLayout layout){
		super.loadView(layout);
		System.out.println("DataViewAR loadView");

		SectionManager.instance.ARDataView = this;

		Intent i = new Intent(SectionManager.instance.activity, ARActivity.class);		
		
		// Request code 1 is returned to the launching activity's onActivityResult when ARActivity
		// finishes.
		SectionManager.instance.activity.startActivityForResult(i, 1);		
	}
	
	@Override
	public void unloadView(RelativeLayout layout){
		super.unloadView(layout);
		if (SectionManager.instance.ARActivity!=null){
			SectionManager.instance.ARActivity.unloadView();
			SectionManager.instance.ARActivity=null;
			// Both references are cleared together so that a later refreshResource or refreshView
			// does not reach the unloaded activity.
			SectionManager.instance.ARDataView = null;
			
		}
	}
	
	public void refreshResource(){
		if (SectionManager.instance.ARActivity!=null){
			SectionManager.instance.ARActivity.refreshResource();
		}
	}
	
	public void refreshView()
	{
		super.refreshView();
		if (SectionManager.instance.ARActivity!=null){
			SectionManager.instance.ARActivity.refreshDialog();
		}
	}


	
	/**
	 * Sums the heights of distinct bars, counting position 0 as top and 1 as bottom; the search
	 * container counts as top. For example, a body of 800 with a top bar of 60, a search box of 50
	 * and a bottom bar of 70 gives a bodyheight of 620. Top bar heights are also added to
	 * parent.topBarsAndHeaderHeight.
	 */
	public void onLayout(boolean changed, int left, int top, int right, int bottom){
		
		int bottomBarsHeight=0;
		int upperBarsHeight=0;
		if (barNames.length>0){
			for (int i=0;i<barNames.length;i++){
				
				//if the bar name is the same of the previous, the bar exists already
				if (i>0)
					if (barNames[i].equals(barNames[i-1]))
						continue;
				
				ElementBar bar=BarManager.getBar(barNames[i]);

				if (barPositions[i] == 0){
					parent.topBarsAndHeaderHeight+=bar.view.getHeight();	
					upperBarsHeight+=bar.view.getHeight();	
				} else if (barPositions[i] == 1){
					bottomBarsHeight+=bar.view.getHeight();	
				}

			}	
		}

		if ((showSearch) && (searchContainer!=null))
			upperBarsHeight+=searchContainer.getHeight();

		bodyheight= parent.body_view.getHeight() - (bottomBarsHeight + upperBarsHeight);
	}

}
