/*
 * Holds an item, a caller type with its parameters, and an Action, all package-private.
 */
package com.alvetra.android.caponate.section;

import com.alvetra.android.caponate.Action;

public class Place {
	short item;	
	byte caller_type;
	short[] caller_parameter;
	Action action;
}
