/*
 * Holds one action as a byte code with a string parameter.
 */
package com.alvetra.android.caponate;

public class Action {
	public byte action;
	public String parameter;
}
