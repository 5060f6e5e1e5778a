/*
 * Section that reads an AR camera configuration from the section stream. On load, it starts
 * ARCameraActivity with those values as intent extras. decode must run before loadView, because
 * loadView sends whatever the fields hold at that moment.
 */
package com.alvetra.android.caponate.section;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.SectionManager;

import java.io.DataInputStream;

public class ARCameraSection extends Section {
	
	boolean allow_photo;
	boolean allow_rotation;
	boolean allow_zooming;
	boolean allow_movement;
	short image_id;
	byte horizontal;
	byte vertical;
	short per_width;
	
	public ARCameraSection()
	{
		super();
		sectionType=TYPE_AR_CAMERA;
	}
	
	
	/**
	 * Stream order is four flag bytes (rotation, zooming, movement, photo), each true only when
	 * exactly 1, then a short image id. The two position bytes and the width short follow only
	 * when the id is non-negative. A read error is printed and leaves the remaining fields at
	 * their defaults.
	 */
	public void decode(DataInputStream dis)
	{
		try
		{
			allow_rotation = dis.readByte()==1;
			allow_zooming = dis.readByte()==1;
			allow_movement = dis.readByte()==1;
			allow_photo = dis.readByte()==1;
			image_id = dis.readShort();
			if(image_id>=0)
			{
				horizontal = dis.readByte();
				vertical = dis.readByte();
				per_width = dis.readShort();
			}
			
		}catch(Exception e){e.printStackTrace();}
		
	}
	
	public void loadView(RelativeLayout background)
	{
		super.loadView(background);
		// The intent starts from SectionManager's activity, and the key names below must match
		// what ARCameraActivity reads.
		Intent i = new Intent(SectionManager.instance.activity, ARCameraActivity.class);
		
        Bundle bundle = new Bundle();
        bundle.putBoolean("allow_photos",allow_photo);
        bundle.putBoolean("allow_rotation",allow_rotation);
        bundle.putBoolean("allow_zooming",allow_zooming);
        bundle.putBoolean("allow_movement",allow_movement);
        bundle.putShort("id_image",image_id);
        bundle.putByte("horizontal",horizontal);
        bundle.putByte("vertical",vertical);
        bundle.putShort("width",per_width);
        i.putExtras(bundle);
		
		SectionManager.instance.activity.startActivity(i);
	}
	
	public void unloadView(RelativeLayout background)
	{
		// The background's child views are removed before the base class unloads.
		background.removeAllViews();
		super.unloadView(background);
	}
	

}
