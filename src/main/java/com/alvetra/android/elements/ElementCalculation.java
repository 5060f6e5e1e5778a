/*
 * A text element whose text is computed rather than stored. decode reads an operator and an
 * operand after ElementText's own fields, and calculate fills txt for one collection item.
 * OP_DISTANCE_TO measures from the last known device location to the item's location field. OP_SUM
 * totals an expression over the items table and, in section type 15, also hands the total to
 * PayPalManager.amount.
 */
package com.alvetra.android.elements;

import android.app.Activity;
import android.database.Cursor;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.caponate.collection.ResourceCollection;
import com.alvetra.android.caponate.tools.PayPalManager;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class ElementCalculation extends ElementText {
	public static final byte OP_DISTANCE_TO = 0;
	public static final byte OP_SUM = 1;
			
	byte operator;
	String operand;
		
	public ElementCalculation(Activity activity) {
		super(activity);
		type = 12;
	}

	@Override
	public ElementCalculation copy() {
		ElementCalculation newelement = new ElementCalculation(activity);
		// Besides copyFrom, the text fields and the calculation settings are copied one by one.
		newelement.copyFrom(this);
		newelement.field_index = field_index;
		newelement.field_id = field_id;
		newelement.resource_name = resource_name;
		newelement.resource_file = resource_file;
		newelement.f = f;
		newelement.font_color = font_color;
		newelement.font_bold_color = font_bold_color;
		newelement.operator = operator;
		newelement.operand = operand;
		return newelement;
	}

	@Override
	public void decode(DataInputStream dis) throws Exception {
		super.decode(dis);
		// Must follow the stream order: operator byte first, then the operand string.
		operator = dis.readByte();
		operand = Util.getString(dis);
	}

	public void calculate(ResourceCollection collection, int item) {
		switch(operator) {
			case OP_DISTANCE_TO:
				// A negative index or 255 means unresolved; it is then looked up by field_id and
				// kept in field_index for later calls.
				if((field_index<0 || field_index==255) && field_id!=null && field_id.length()>0) {
					field_index = collection.getFieldIndex(field_id);
				}
				if(field_index>=0 && field_index<255)
					if(SectionManager.instance.lastLocation!=null){
						GeoPoint operand_geopoint = collection.getLocation(item, field_index);
						float[] results = new float[1];
						// GeoPoint holds microdegrees, so dividing by 1E6 gives degrees;
						// results[0] receives the distance in metres.
						Location.distanceBetween(SectionManager.instance.lastLocation.getLatitude(), SectionManager.instance.lastLocation.getLongitude(), operand_geopoint.getLatitudeE6()/ 1E6, operand_geopoint.getLongitudeE6()/1E6, results);
						if(results!=null){
							// Below 1000 m the value is shown in metres; otherwise it is divided
							// by 1000, e.g. 2500 m becomes 2.5 before rounding and gets " km".
							if(results[0]<1000)
								txt=Util.round(results[0],2,4)+" m";
							else
								txt=Util.round((results[0]/1000),2,4)+" km";
						}
					}				
			break;
			case OP_SUM:
				// The operand is placed inside SUM() as written, so it may be a column name or an
				// expression.
				String sqlSentence = "SELECT SUM("+operand+") FROM items";
		 		Cursor cursor = collection.doSQLGetCursor(sqlSentence);
		 		cursor.moveToFirst();
		 		float tmpF = cursor.getFloat(0);
		 		cursor.close();
		 		int tmpI = (int) tmpF;
		 		
		 		// Whole totals print without decimals and others with two, e.g. 12.0 gives "12"
		 		// and 12.5 gives "12.50".
		 		if(tmpF - tmpI > 0)
		 			txt = String.format("%.2f", tmpF);
		 		else
		 			txt = tmpI+"";
		 		
		 		if(SectionManager.instance.section.sectionType == 15){
		 			if(PayPalManager.instance != null){
		 				// String.format uses the default locale, which can give a decimal comma;
		 				// this turns it into a dot.
		 				PayPalManager.amount = txt.replace(",", ".");					
					}

		 		}
			break;
		}
	}
}
