/*
 * Shows a section's collection as a vertical, scrollable list of buttons, one per item, each a
 * copy of the decoded template body. loadView builds the scroll view and table, then fillList
 * copies and loads the buttons on a worker thread and posts each one to a handler bound to the
 * calling thread, which adds the button and a separator row. The identity of the buttons array
 * ties posted rows to one load: unloadView nulls it, so the worker stops and late messages are
 * dropped. A tapped button reports its index through a second handler as the section's selected
 * item.
 */
package com.alvetra.android.caponate.dataview;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.section.Section;
import com.alvetra.android.elements.ElementBody;

import java.io.DataInputStream;

public class DataViewMenu extends DataView {

	ScrollView viScroll;
	
	/**
	 * Written by the UI thread and read by the worker loop; volatile lets the worker see the swap
	 * to null or to a new array and stop.
	 */
	volatile ElementBody[] buttons; // dropped when the view unloads
	TableLayout menu_layout;
	short nButtons;
	View line;

	public DataViewMenu(DataViewSection p) {
		super(p);
		type = DataView.VIEW_MENU;
	}

	/**
	 * Reads the base fields, then the template body that every button is copied from.
	 */
	public void decode(DataInputStream dis) throws Exception {
		super.decode(dis);
		baseBody = new ElementBody(SectionManager.instance.activity);
		baseBody.decode(dis);
	}

	public void loadView(RelativeLayout ll) {
		super.loadView(ll);
        // Clears any pressed and selected state left over from the previous view before new
        // buttons exist.
        SectionManager.itemPressed = false;
		parent.selected_item = -1;

		//ScrollView
		viScroll = new ScrollView(SectionManager.instance.activity);
		
		// Fills the space between the lowest top bar and the highest bottom bar; a rule is added
		// only for bars that exist (id not -1).
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		if (lastTopBarId!=-1 ) rlp.addRule(RelativeLayout.BELOW, lastTopBarId);
		if (lastBottomBarId!=-1 ) rlp.addRule(RelativeLayout.ABOVE, lastBottomBarId);
		
		ll.addView(viScroll, rlp);
		
		// Buttons
		nButtons = (short) parent.collection.size();
		
		// With no items and the search box shown, the scroll view stays empty and no table or
		// worker is created.
		if (nButtons==0 && showSearch) return ;
		
		buttons = new ElementBody[nButtons];
		menu_layout = new TableLayout(SectionManager.instance.activity);

		fillList();

		viScroll.addView(menu_layout);

	}

	public void unloadView(RelativeLayout ll) {
		super.unloadView(ll);
		
		// Slots the worker has not filled yet are still null; the resulting exception is caught,
		// so unloading never fails on a partial load.
		for (int i = nButtons-1; i>=0 ;i--) {
			try { 
				buttons[i].unload(false);
				buttons[i] = null;
			} catch (Exception e) {}
		}
		// Nulling the array ends the worker's loop and makes the fill handler drop any row still
		// queued for this load.
		buttons = null;
		
		if (menu_layout != null) {
			menu_layout.removeAllViews();
			menu_layout = null;
		}
		
		viScroll.removeAllViews();
	}	

	public void refreshView() {
		super.refreshView();
		for (int i=0;i<nButtons;i++) {
			if (buttons[i] != null) buttons[i].refresh();
		}
		
	}
	
	/**
	 * Must run after buttons and menu_layout are created, since the worker fills that array and
	 * the handler adds rows to that layout.
	 */
	public void fillList() {
		
		final DataViewSection dataViewSection = parent; 
		final ElementBody[] list = buttons; // this load's buttons
		// Created on the thread calling fillList, so selection updates run there; msg.what carries
		// the button's body_id, for example 3 selects item 3.
		final Handler select = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int id = msg.what;
				dataViewSection.selected_item = (short) id;
			}
		};

		// Adds each loaded button, followed by a separator line, on the UI thread
		final Handler fill = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Rows from an earlier load carry the old array as msg.obj and are ignored, so
				// stale buttons never reach a new layout.
				if (msg.obj != buttons) return; // a button of a view no longer shown
				try {

					TableRow tr = new TableRow(SectionManager.instance.activity);
					tr.addView(buttons[msg.what].view);
					menu_layout.addView(tr);
					tr = new TableRow(SectionManager.instance.activity);
					line = new View(SectionManager.instance.activity);
					// The separator is a 1 pixel high row coloured with the default line-up
					// shading.
					line.setBackgroundColor(SectionManager.instance.shadings[Section.default_style_lineup].color1);
					line.setMinimumHeight(1);
					tr.addView(line);
					menu_layout.addView(tr);

				} catch (Exception e) {
				}
			}
		};

		Thread t = new Thread() {
			public void run() { 
				try { 
					// Attaches a Looper to this worker thread, as Android requires before a
					// Handler can be created on it.
					Looper.prepare();

					// Stops early once buttons is replaced or nulled by an unload.
					for (int i=0; i < list.length && list == buttons; i++) {
						try {
							list[i] = baseBody.copy();
							// The index becomes the body id, which the select handler later stores
							// as the selected item.
							list[i].body_id = (short) i;
							list[i].setHandler(select);
							list[i].setContent(parent.collection, i);
							list[i].load(parent, SectionManager.instance.getDisplayWidth());
							list[i].canBeHighLighted = true;
							// Sends the index as what and this load's array as obj, letting the
							// handler check that the row still belongs to the shown view.
							fill.sendMessage(fill.obtainMessage(i, list));
						} catch (Exception e) {
							e.printStackTrace(); // the other buttons still load
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} 
		}; 
		t.start();
	}	
}
