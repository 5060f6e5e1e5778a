/*
 * Shows one item of the parent section's collection as a detail view. decode reads a template body
 * once. loadView copies it, fills it with the selected item and places it between the top and
 * bottom bars. unloadView releases it and clears the selection when the next view is a menu.
 * loadView must run before unloadView or set, which use the copy.
 */
package com.alvetra.android.caponate.dataview;

import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.elements.ElementBody;

import java.io.DataInputStream;

public class DataViewInfo extends DataView {
	
	ElementBody body;
	ScrollView viScroll; //scroll for the menu content

	public DataViewInfo(DataViewSection parent) {
		super(parent);
		type=DataView.VIEW_INFO;
	}

	public void decode(DataInputStream dis) throws Exception {
		super.decode(dis);
		
		// The decoded body is kept as a template, so each loadView starts from a fresh copy.
		baseBody=new ElementBody(SectionManager.instance.activity);
		baseBody.decode(dis);
	}
	
	public void loadView(RelativeLayout layout){
		super.loadView(layout);
		
		//Creamos un view para scroll
		viScroll= new ScrollView(SectionManager.instance.activity);
		
		body=baseBody.copy();
		if (parent.selected_item==-1)
			parent.selected_item=0; //para el caso de los menus vacios
		
		body.setContent(parent.collection, parent.selected_item);

		body.load(parent,SectionManager.instance.getDisplayWidth());
		
		// The width is read after load, so load must come first.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(body.width,RelativeLayout.LayoutParams.MATCH_PARENT);
		if (lastTopBarId!=-1)
			rlp.addRule(RelativeLayout.BELOW, lastTopBarId);
		if (lastBottomBarId!=-1)
			rlp.addRule(RelativeLayout.ABOVE, lastBottomBarId);

		// Any value other than 1 or 2 keeps the default left alignment.
		switch (body.halign_parent){
		case 1:
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			break;
		case 2:
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			break;
		}
		
		layout.addView(body.view, rlp);
	}

	public void unloadView(RelativeLayout layout){
		super.unloadView(layout);
		body.unload(false);
		viScroll.removeAllViews();
		
		//si el siguiente dataview es un menu, vaciamos el selected_item
		if (parent.getDataView(SectionManager.nextDataViewId).type==DataView.VIEW_MENU)
		{
			// Both fields go back to -1, so the next menu opens with nothing selected.
			parent.selected_item=-1;
			parent.current_selected=-1;
			System.out.println("XXXXXXXXXXXXX BORRANDO SELECCIONADO EN INFO XXXXXXXXXXXX ");		
		}
	}
	
	public void set(String value){
		super.set(value);
		for (int i=0;i<body.elements.size();i++)
			body.elements.get(i).set(value);
	}
	
}
