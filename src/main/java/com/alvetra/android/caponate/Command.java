package com.alvetra.android.caponate;

import android.view.MenuItem;

public class Command {
	// types
	static public final boolean[] has_parameter = {

	false, // COMMAND_NOOP 0
			true, // COMMAND_SECTION 1
			false, // COMMAND_SELECT 2
			false, // COMMAND_BACK 3
			true, // COMMAND_CALL 4
			false, // COMMAND_END 5
			true, // COMMAND_BROWSER 6
			true, // COMMAND_SUBMIT 7
			false, // COMMAND_ZOOM 8
			true, // COMMAND_SETLANG 9
			true, // COMMAND_SMS 10
			false, // COMMAND_UPDATE 11
			false, // COMMAND_MYLOCATION 12
			true, // COMMAND_VIEW 13
			false, // COMMAND_ROUTE 14
			true, // COMMAND_SHARE 15
			true, // COMMAND_POPUP 16
			true, // COMMAND_ITEM 17
			true, // COMMAND_SET 18
			true, // COMMAND_FILTER 19
			true, // COMMAND_BUY 20
			true, // COMMAND_UNBUY 21
			false, // COMMAND_CART 22
			false, // COMMAND_CHECKOUT 23
			true, // COMMAND_TTS 24
			false, // COMMAND_NEXT 25
			false, // COMMAND_PREVIOUS 26
	};

	public static final int COMMAND_NOOP = 0;
	public static final int COMMAND_SECTION = 1;
	public static final int COMMAND_SELECT = 2;
	public static final int COMMAND_BACK = 3;
	public static final int COMMAND_CALL = 4;
	public static final int COMMAND_END = 5;
	public static final int COMMAND_BROWSER = 6;
	public static final int COMMAND_SUBMIT = 7;
	public static final int COMMAND_ZOOM = 8;
	public static final int COMMAND_SETLANG = 9;
	public static final int COMMAND_SMS = 10;
	public static final int COMMAND_UPDATE = 11;
	public static final int COMMAND_MYLOCATION = 12;
	public static final int COMMAND_VIEW = 13;
	public static final int COMMAND_ROUTE = 14;
	public static final int COMMAND_SHARE = 15;
	public static final int COMMAND_POPUP = 16;
	public static final int COMMAND_ITEM = 17;
	public static final int COMMAND_SET = 18;
	public static final int COMMAND_FILTER = 19;
	public static final int COMMAND_BUY = 20;
	public static final int COMMAND_UNBUY = 21;
	public static final int COMMAND_CART = 22;
	public static final int COMMAND_CHECKOUT = 23;
	public static final int COMMAND_TTS = 24;
	public static final int COMMAND_NEXT = 25;
	public static final int COMMAND_PREVIOUS = 26;

	// atributos
	public byte action; // tipo de acción del comando
	public String parameter; // parámetro del comando
	public byte label; // identificador de recurso (título)
	public MenuItem menuItem; // menuItem

	// utilidad
	byte position; // indica en qué posición está el comando en la lista del
											// comando
}
