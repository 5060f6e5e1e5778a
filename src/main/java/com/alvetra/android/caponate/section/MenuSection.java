/*
 * Holds a menu section that reads its options from a binary stream and runs the action of the
 * chosen option. decode reads an order byte and an option count, then for each option a text, an
 * action code, a parameter when that code takes one, and two shorts that are discarded. If a read
 * fails, the list is cut to the options read in full. hasExitPoint is true when the base section
 * has an exit or any option runs the end command. select sends the option at opc to the section
 * manager and marks the section as ending once that command returns true.
 */
package com.alvetra.android.caponate.section;

import android.widget.RelativeLayout;

import com.alvetra.android.caponate.Action;
import com.alvetra.android.caponate.Background;
import com.alvetra.android.caponate.Command;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.elements.ElementButton;
import com.alvetra.android.util.Util;

import java.io.DataInputStream;
import java.util.Arrays;

public class MenuSection extends Section {
    public static final byte MENU_STYLE_BASIC = 0;
    public static final byte MENU_STYLE_LIST = 1;
    public static final byte MENU_STYLE_HORIZONTAL = 3;
    public static byte[] menu_default_styles;
    ElementButton[] buttons;
    int opc;
    byte order;
    boolean hasScroll;
    int menu_top;
    int line_height;
    short menu_width;
    short menu_left;
    int nOptions;
    MenuOption[] menuOptions;

    public MenuSection() {
        sectionType = TYPE_MENU;
    }

    public void decode(DataInputStream dis) {
        int m = 0;

        try {
            order = dis.readByte();

            // The count is a signed short, so zero or a negative value leaves menuOptions null
            // while nOptions keeps that value.
            nOptions = dis.readShort();
            if (nOptions > 0) {
                menuOptions = new MenuOption[nOptions];
                for (m = 0; m < nOptions; m++) {
                    MenuOption mo = new MenuOption();
                    menuOptions[m] = mo;

                    mo.text = Util.getString(dis);
                    mo.action = new Action();
                    mo.action.action = dis.readByte();
                    if (mo.action.action == Command.COMMAND_SETLANG) {
                        // The language command stores its two shorts as one space-joined string,
                        // so 2 and 5 become "2 5".
                        mo.action.parameter = dis.readShort() + " " + dis.readShort();
                    } else {
                        // Negative action codes never read a parameter, and other codes read a
                        // string only when has_parameter says so.
                        if (mo.action.action >= 0 && Command.has_parameter[mo.action.action]) {
                            mo.action.parameter = Util.getString(dis);
                        }
                    }
                    // two values that are read and skipped
                    dis.readShort();
                    dis.readShort();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // keep only the options read whole
            nOptions = m;
            // m is the index of the option that failed, so that partly filled entry is dropped: a
            // failure inside the third option keeps two.
            if (menuOptions != null) menuOptions = Arrays.copyOf(menuOptions, m);
        }
    }

    public boolean hasExitPoint() {
        if (super.hasExitPoint()) {
            return true;
        }

        if (menuOptions != null) {
            for (int menuIndex = menuOptions.length - 1; menuIndex >= 0; menuIndex--) {
                if (menuOptions[menuIndex].action.action == Command.COMMAND_END) {
                    return true;
                }
            }
        }

        return false;
    }

    public void loadView(RelativeLayout mainContainer) {
        super.loadView(mainContainer);

    }

    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    public void select() {

        // A negative opc means no option is chosen, and endingSection blocks further commands
        // after one has ended the section.
        if (this.opc >= 0 && !this.endingSection) {
            if (SectionManager.instance.doCommand(this.menuOptions[this.opc].action)) {
                this.endingSection = true;
            }
        }
    }
}
