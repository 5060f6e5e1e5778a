/*
 * Holds one menu entry: its button label and its Action.
 */
package com.alvetra.android.caponate.section;

import com.alvetra.android.caponate.Action;

public class MenuOption {
	Action action;
	String text;
}
