/*
 * Declares a Section subtype that adds no fields or behaviour of its own.
 */
package com.alvetra.android.caponate.section;

public class Custom extends Section{
	
}
