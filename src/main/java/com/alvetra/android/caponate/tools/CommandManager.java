package com.alvetra.android.caponate.tools;

import android.view.Menu;
import android.view.MenuItem;

import com.alvetra.android.caponate.Command;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.section.Section;

import java.util.Vector;

public class CommandManager
{
	public String[] labels, identifiers;	
	public short shading, shading_selected, font_color;
	public String overload;
	public byte overload_cancel;
	
	Vector commands;
	Menu menu;
	
	public  CommandManager(int size)
	{
		labels 			= new String[size];
		identifiers 	= new String[size];
		commands 		= new Vector();
	}
	
	//Remove all registered commands 
	public void removeCommands()
	{
		Command cmd;
		
		// Clearing menuItem stops old menu items from matching any command in the click listener.
		for(int i = commands.size() - 1;i >= 0; i--)
		{
			cmd = (Command)commands.elementAt(i);
			cmd.menuItem = null;
		}
		commands.removeAllElements();
	}
	
	//Remove a command
	//@param command The command being deleted
	public void removeCommand(Command command)
	{
		commands.remove(command);
	}
	
	//Add a command
	//@param command The command being added
	public void addCommand(Command command)
	{
		commands.addElement(command);
	}
	
	//Create the menu dinamically, with the commands associated with the
	//current section or background
	public boolean prepareMenu(Menu menu)
	{
		try{
			
			//Remove every option at the top menu
			for( int i = menu.size() - 1; i >= 0; i-- ){
				// removeItem takes an item id, not a position. This works because items are added
				// below with id equal to their index.
				menu.removeItem( i );
			}
		
			//Create again the menu with the options that we need
			for(int i = 0; i < commands.size(); i++)
			{
				Command c = (Command)commands.elementAt(i);
				
				// The item id is the command's index, and the item goes at the end of the menu.
				// The label field is an index into labels.
				c.menuItem = menu.add(0, i, menu.size(), labels[c.label]);
				c.menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
				{
					public boolean onMenuItemClick(android.view.MenuItem mitem)
					{
						// The command is found by matching its menu item. If commands changed
						// since the menu was built, a click may match nothing and do nothing.
						for(int i = commands.size() - 1; i >= 0; i--)
						{
							Command cmd = (Command)commands.elementAt(i);
							if(cmd.menuItem == mitem)
							{
								//the section's tel and url go in the command
								String parameter = cmd.parameter;
								Section s = SectionManager.instance.section;
								// "{tel}" and "{url}" are replaced only when both the parameter
								// and the section value exist. Otherwise the placeholder stays as
								// written.
								if(parameter != null && s.getParam("tel") != null) parameter = parameter.replace("{tel}", s.getParam("tel"));
								if(parameter != null && s.getParam("url") != null) parameter = parameter.replace("{url}", s.getParam("url"));
								SectionManager.instance.doCommand(cmd.action, parameter);
								break;
							}
						}
						
						return true;
					}				
				});
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// Returns true even after an exception, so the menu is still shown.
		return true;
	}
}
