/*
 * Builds a horizontally scrolling row of equal-width buttons, one per menu option, inside a
 * RelativeLayout that sits in a HorizontalScrollView added to the body view. loadView resolves the
 * inherited style bytes and sizes each button as a percentage of the display width. It also wires
 * each button's handler to store that button's index in opc and call select(). onLayout then
 * places the row vertically by the STYLE_Y percentage and sets the buttons left to right, with the
 * first one centred. onLayout reads buttons and wButton, which only loadView sets, so loadView
 * must run first.
 */
package com.alvetra.android.caponate.section;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.alvetra.android.caponate.App;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.elements.ElementButton;

public class MenuHorizontalSection extends MenuSection {

    /**
     * Indices into section_style; colour entries index SectionManager shadings, STYLE_FONT goes to
     * getFontSize, and STYLE_Y and STYLE_BUTTON_WITH are percentages.
     */
    public static final byte STYLE_COLOR_BUTTON = 0;
    public static final byte STYLE_COLOR_BORDER = 1;
    public static final byte STYLE_COLOR_FONT = 2;
    public static final byte STYLE_COLOR_BUTTON_ACTIVE = 3;
    public static final byte STYLE_COLOR_BORDER_ACTIVE = 4;
    public static final byte STYLE_COLOR_FONT_ACTIVE = 5;
    public static final byte STYLE_FONT = 6;
    public static final byte STYLE_ROUND = 7;
    public static final byte STYLE_Y = 8;
    public static final byte STYLE_BUTTON_WITH = 9;

    RelativeLayout buttonContainer;
    short wButton;
    HorizontalScrollView viScroll;

    public void loadView(RelativeLayout mainContainer) {
        try {
            if (this.section_style == null) {
                this.section_style = new byte[MenuHorizontalSection.menu_default_styles.length];
            }

            // A negative entry means unset: it takes the default at the same index, or 0 if that
            // default is also negative; section_style must be no longer than menu_default_styles.
            for (int i = section_style.length - 1; i >= 0; i--) {
                if (section_style[i] < 0) {
                    section_style[i] = (MenuHorizontalSection.menu_default_styles[i] < 0) ? 0 : MenuHorizontalSection.menu_default_styles[i];
                }
            }
            super.loadView(mainContainer);

            this.line_height = SectionManager.instance.getFontSize(section_style[STYLE_FONT]);
            this.opc = -1;

            // Button width is a percentage of the display, e.g. width 480 at 40 gives 192 px.
            this.wButton = (short) ((SectionManager.instance.getDisplayWidth() * section_style[STYLE_BUTTON_WITH]) / 100);

            this.menu_width = (short) SectionManager.instance.getDisplayWidth();
            menu_left = 0;

            viScroll = new HorizontalScrollView(App.app);
            viScroll.setVisibility(View.VISIBLE);

            // The scroll view spans the full display width and the body height.
            addView(body_view, viScroll, 0, 0, SectionManager.instance.getDisplayWidth(), body_height);

            buttonContainer = new RelativeLayout(App.app);
            buttonContainer.setLayoutParams(new RelativeLayout.LayoutParams(menu_width, body_height));
            addView(viScroll, buttonContainer, menu_left, 0, menu_width + menu_left, body_height);

            if (menuOptions != null) {
                buttons = new ElementButton[nOptions];

                for (int i = 0; i < nOptions; i++) {
                    // The handler needs a final copy of the loop index, so each button reports its
                    // own option.
                    final int o = i;

                    buttons[i] = new ElementButton(App.app);
                    // When the button posts to this handler, its index goes into opc before
                    // select() runs.
                    buttons[i].setHandler(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            opc = o;
                            select();
                        }
                    });
                    buttons[i].setText(menuOptions[i].text);
                    // Text size comes from getFontSize(-1), while line_height above uses the
                    // STYLE_FONT entry.
                    buttons[i].setTextSize(SectionManager.instance.getFontSize(-1));
                    // The boolean picks the state: false for the normal look, true for the active
                    // one, with colours taken from the paired style entries.
                    buttons[i].setBackgroundShading(SectionManager.instance.shadings[section_style[STYLE_COLOR_BUTTON]], false);
                    buttons[i].setBackgroundShading(SectionManager.instance.shadings[section_style[STYLE_COLOR_BUTTON_ACTIVE]], true);
                    buttons[i].setBorderColor(SectionManager.instance.shadings[section_style[STYLE_COLOR_BORDER]].color1, false);
                    buttons[i].setBorderColor(SectionManager.instance.shadings[section_style[STYLE_COLOR_BORDER_ACTIVE]].color1, true);
                    buttons[i].setTextColor(SectionManager.instance.shadings[section_style[STYLE_COLOR_FONT]].color1, false);
                    buttons[i].setTextColor(SectionManager.instance.shadings[section_style[STYLE_COLOR_FONT_ACTIVE]].color1, true);
                    buttons[i].setRound(section_style[STYLE_ROUND]);
                    buttons[i].setBorderWidth(2);
                    buttons[i].setBorderType(0);
                    buttons[i].setGravity(Gravity.CENTER);
                    // Every button loads at the same width, wButton.
                    buttons[i].load(wButton);
                    buttons[i].addToViewAtRight(buttonContainer);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int max_h = 0;
        int content_w = 0;

        // The gap between buttons is one twentieth of the button width, e.g. 192 gives 9.
        int margin = wButton / 20;


        // Only the tallest button height is needed below; all buttons are later stretched to it.
        for (int i = 0; i < nOptions; i++) {
            ElementButton b = buttons[i];
            int h = b.view.getHeight();
            System.out.println("Button h:" + h + " ");
            content_w += b.view.getWidth();

            if (h > max_h) {
                max_h = h;
            }

        }

        // STYLE_Y places the row in the free vertical space, e.g. body 300, buttons 100, STYLE_Y
        // 50 gives y 100.
        int ybuttons = ((body_view.getHeight() - max_h) * section_style[STYLE_Y]) / 100;

        // The width adds (body_width - wButton) so half of it pads each end and the first and last
        // buttons can be scrolled to the centre. For example, 3 buttons of 192 with gap 9 in a
        // body 480 wide give 576 + 18 + 288 = 882.
        buttonContainer.layout(0, ybuttons, (nOptions * wButton) + ((nOptions - 1) * margin) + (body_width - wButton), ybuttons + max_h);

        // Starting half the spare width in centres the first button, e.g. (480 - 192) / 2 = 144.
        int x = (body_width - wButton) / 2;
        for (int i = 0; i < nOptions; i++) {
            ElementButton b = buttons[i];
            b.setBounds(x, 0, x + wButton, max_h);
            b.refresh();
            x += wButton + margin;
        }


    }
}
