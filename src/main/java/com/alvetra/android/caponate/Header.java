/*
 * Decodes a header record from a binary stream, reading its fields in a fixed order.
 */
package com.alvetra.android.caponate;

import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class Header {
	public short resource_index;
	public short resource_text;
	public byte title_type, font_number, horizontal;
	public byte x, title_color;
	public String[] title;

	public void decode(DataInputStream s) throws Exception {

		resource_index = s.readShort();

		title_type = s.readByte();
		// A type of zero or less ends the record here; positive types other than 1 or 2 still read
		// the four trailing bytes.
		if (title_type > 0) {
			switch (title_type) {
			case 1:
				resource_text = s.readShort();
				break;

			case 2:
				title = new String[1];
				title[0] = Util.getString(s);
				break;
			}
			font_number = s.readByte();
			x = s.readByte();
			title_color = s.readByte();
			horizontal = s.readByte();
		}
	}
}
