package com.alvetra.android.caponate.tools;

import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.elements.ElementBar;

import java.io.DataInputStream;

public class BarManager
{
	public static BarManager instance;
	ElementBar[] bars;
	
	/**
	 * A count of zero or less leaves instance unchanged, so it stays null if it was never created.
	 */
	public static void createInstance(DataInputStream dis) throws Exception
	{	
		int num = dis.readShort();
		if(num > 0)
			instance = new BarManager(num, dis);
	}
	
	public BarManager(int number, DataInputStream dis) throws Exception
	{
		bars = new ElementBar[number];
		
		// Each bar decodes its own data in stream order, so the order of bars fixes the stream
		// layout.
		for(int i = 0; i < number; i++)
		{
			bars[i] = new ElementBar(SectionManager.instance.activity);
			bars[i].decode(dis);
		}
	}
	
	//Get a bar by name
	//@param name The name of the bar
	public static ElementBar getBar(String name)
	{
		ElementBar bar;
		
		// instance must be non-null here. Returns the first bar with a matching name, or null if
		// none matches.
		for(int i = 0; i < instance.bars.length; i++)
		{
			bar = instance.bars[i];
			if(bar.name.equals(name))
				return bar;
		}
		
		return null;
	}
	
	//Remove all the bars and free references to them.
	//@param background The view where side bars are added to. 
	//In our case, this is a RelativeLayout
	//Note that we are assuming side bars are added directly to this
	//container, not indirectly from container's children. So, 
	//it is possible that some bars are not cleared if you add them
	//to an inner view and not to the main background view of your screen.
	public static void clear(RelativeLayout background)
	{
		if(instance != null)
			if(instance.bars != null)
			{
				// The array and the instance are kept, so getBar still finds these bars
				// afterwards.
				for(int i = 0; i < instance.bars.length; i++)
				{
					ElementBar bar = instance.bars[i]; 
					background.removeView(bar.view);
					bar.unload(true);
				}
			}
	}
	
	//Remove all the bars that were loaded and free references to them.
	//@param background The view where side bars are added to. 
	//In our case, this is a RelativeLayout
	//Note that we are assuming side bars are added directly to this
	//container, not indirectly from container's children. So, 
	//it is possible that some bars are not cleared if you add them
	//to an inner view and not to the main background view of your screen.
	//@param names list of the bars name to clear
	public static void clearByNames(RelativeLayout background, String[] names)
	{
		if(instance != null)
		{	
			if(instance.bars != null)
			{
				ElementBar bar = null; 
				for(int i = 0; i < names.length; i++)
				{
					String barName = names[i];
					//return the bar with the name that came in the names vector
					bar = getBar(barName);
					//check if contains the bar (a name no bar has: nothing to clear)
					if(bar != null && background.findViewById(bar.view.getId()) != null )
					{
						background.removeView(bar.view);
						bar.unload(true);
					}
				}
			}
		}
	}
}
