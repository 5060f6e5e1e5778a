package com.alvetra.android.caponate.section;

import android.content.Intent;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.Background;
import com.alvetra.android.caponate.Command;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.io.IOException;

public class VideoSection extends Section
{
	//Properties
	short 			video_index;
	byte 			onEnd_action			= -1;
	String 			onEnd_parameter			= null;
	byte			halign					= 1;
	byte			valign					= 1;
	byte 			width					= 100;
	byte			orientation				= 0;
	
	public VideoSection()
	{
		sectionType = TYPE_VIDEO;
	}
		
	public void decode(DataInputStream dis)
	{
		try
		{
			// A negative action means no end action; only values of 0 or more index has_parameter.
			// The parameter string is in the stream only when that action takes one.
			onEnd_action 		= dis.readByte(); 
			
			if(onEnd_action >= 0 && Command.has_parameter[onEnd_action])
				onEnd_parameter = Util.getString(dis);
				
			// Stream order is action, optional parameter, video index, halign, valign, width,
			// orientation. Reordering these reads shifts every later field.
			video_index			= dis.readShort(); 
		
			halign				= dis.readByte();
			valign				= dis.readByte();
			width				= dis.readByte();
			// If reading fails partway, fields read so far keep their new values and the rest keep
			// the defaults above.
			orientation			= dis.readByte(); 
		}
		catch(IOException e) 	
		{e.printStackTrace();}
	}	
	
	//Load the view
	//@param background The view where this view is going to be added
	public void loadView(RelativeLayout background)
	{
		super.loadView(background);
		
		//Remove the body view created by Section, because we are not
		//going to use it and we don't want it to be placed anywhere
		//on the screen
		background.removeView(body_view);
		
		// Playback runs in its own activity, which is why the body view is removed above.
		Intent i = new Intent(SectionManager.instance.activity, VideoPlayerActivity.class);
		SectionManager.instance.activity.startActivity(i);
	}

	//Remove the view created in loadView
	public void unloadView(RelativeLayout background) 
	{
		background.removeAllViews();
		
		super.unloadView(background);
	}	
	
	//Called when the view is ready to be layout.
	public void onLayout(boolean changed, int left, int top, int right, int bottom)
	{		
		super.onLayout(changed, left, top, right, bottom);
	}
}
