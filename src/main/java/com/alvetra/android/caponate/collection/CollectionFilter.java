/*
 * Holds filter conditions as four parallel arrays, all sized once at construction. decode fills
 * them from a binary stream, copyFilter duplicates them and unload releases them.
 */
package com.alvetra.android.caponate.collection;

import com.alvetra.android.util.Util;

import java.io.DataInputStream;

public class CollectionFilter {
	public String[] field,value;
	public byte[]   operator;
	public String[] required;
	/**
	 * Operator bytes index this table in the same order as the OP_ constants, so OP_EQUALS, which
	 * is 1, names "equal".
	 */
	public static final String[] operators	= new String[] {"include","equal","less_than","more_than","distance","start_with"};
	public static final byte OP_INCLUDES		= 0;
	public static final byte OP_EQUALS			= 1;
	public static final byte OP_LESS_THAN		= 2;
	public static final byte OP_MORE_THAN		= 3;
	public static final byte OP_DISTANCE		= 4;
	public static final byte OP_START_WITH		= 5;
	
	public CollectionFilter(int nConditions) {
		field 		= new String[nConditions]; 
		operator 	= new byte[nConditions];
		value 		= new String[nConditions];
		required	= new String[nConditions];
	}
	
	/**
	 * Reads one record for each slot allocated at construction, in the order field string,
	 * operator byte, value string, required string.
	 */
	public void decode(DataInputStream dis) throws Exception {
		int n = field.length;
		for(int i=0;i<n;i++) {
			field[i] 		= Util.getString(dis);
			operator[i] 	= dis.readByte();
			value[i] 		= Util.getString(dis);
			required[i]		= Util.getString(dis);
        }
	}
	
	/**
	 * The copy gets new arrays holding the same element references, so replacing an entry in the
	 * copy leaves this filter unchanged.
	 */
	public CollectionFilter copyFilter() {
		CollectionFilter f = new CollectionFilter(field.length);
		for(int i=0;i<field.length;i++) {
			f.field[i]		= field[i];
			f.operator[i]	= operator[i];
			f.value[i]		= value[i];
			f.required[i] 	= required[i];
		}
		return f;
	}
	
	public void unload() {
		field		= null;
		operator	= null;
		value		= null;
		required	= null;
	}
	
}
