/*
 * Holds one shared set of pop-up elements decoded from a stream and shows or hides them inside a
 * RelativeLayout. createInstance reads a count byte and builds the instance, which decodes that
 * many pop-ups in stream order. toggle flips the named pop-up and hides any other visible one,
 * while clear hides all of them. The visible flag tracks whether a pop-up's view is attached.
 */
package com.alvetra.android.caponate.tools;

import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.elements.ElementPopUp;

import java.io.DataInputStream;

public class PopUpManager {

	public static PopUpManager instance;
	
	ElementPopUp[] pops;
	
	/**
	 * The stream must sit at the first pop-up record, and SectionManager.instance must already
	 * exist.
	 */
	public PopUpManager(int num, DataInputStream dis) throws Exception{
		
		pops = new ElementPopUp[num];
		
		for(int i = 0; i < pops.length; i++){
			pops[i] = new ElementPopUp(SectionManager.instance.activity);
			pops[i].decode(dis);
		}
	}
	
	public static void createInstance(DataInputStream dis)throws Exception{
		
		// readByte is signed, so a zero or a byte above 127 creates nothing and leaves instance as
		// it was.
		int npops = dis.readByte();
		
		if(npops > 0)instance = new PopUpManager(npops, dis);
	}
	
	public static void clear(RelativeLayout rl){
		
		if(instance == null || instance.pops == null)return;
		
		for(int i = instance.pops.length - 1; i >= 0; i--){
			
			ElementPopUp pu = instance.pops[i];
			
			if(pu.visible){
				
				rl.removeView(pu.view);
				pu.unload(true);
				pu.visible = false;
			}
		}
	}
	
	public void toggle(String id, RelativeLayout rl){
		
		if(pops == null)return;
		
		for(int i = pops.length - 1; i >= 0; i--){
			ElementPopUp pu = pops[i];
			
			if(pu.name.equals(id)){
				if(pu.visible){
										
			        rl.removeView(pu.view);
			        pu.unload(true);
                    
				}else{
					
					pu.load(null, SectionManager.instance.getDisplayWidth());
					pu.refresh();
					
			        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			        
			        // Values other than 1 or 2 add no rule, so the pop-up stays at
			        // RelativeLayout's left edge.
			        switch(pu.halign_parent){
			        case 1:
			        	rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			        	break;
			        case 2:
			        	rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			        	break;
			        }
			        
			        switch(pu.valign_parent){
			        case 1:
			        	rlp.addRule(RelativeLayout.CENTER_VERTICAL);
			        	break;
			        case 2:
			        	rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			        	break;
			        }
			        
			        // A fixed width replaces the WRAP_CONTENT width set above.
			        rlp.width = pu.width;

					rl.addView(pu.view, rlp);
				}
				
				// The flag flips only after the view is added or removed, which keeps it matching
				// the layout.
				pu.visible = !pu.visible;
			}else if(pu.visible){
				rl.removeView(pu.view);
				pu.unload(true);
				pu.visible = false;
			}
		}
	}
}
