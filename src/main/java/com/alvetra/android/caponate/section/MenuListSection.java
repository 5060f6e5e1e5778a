/*
 * Builds a vertical, scrolling list of full-width buttons, one per menu option, inside a
 * RelativeLayout held by a ScrollView in the body view. loadView resolves the style bytes in the
 * same way as the horizontal menu and gives each button a background colour from the BOTTOM and
 * TOP shadings combined with its position in the list. onLayout stacks the buttons from the top,
 * each at the tallest button's height, and unloadView unloads every button and empties the list
 * layout. Both onLayout and unloadView index the buttons array that loadView fills.
 */
package com.alvetra.android.caponate.section;

import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.alvetra.android.caponate.App;
import com.alvetra.android.caponate.SectionManager;
import com.alvetra.android.elements.ElementButton;
import com.alvetra.android.util.Util;

public class MenuListSection extends MenuSection {

    /**
     * Indices into section_style. The numbering differs from MenuHorizontalSection: here index 0
     * is the active button colour and 3 and 4 feed the per-button gradient.
     */
    public static final byte STYLE_COLOR_BUTTON_TOP = 3;
    public static final byte STYLE_COLOR_BUTTON_BOTTOM = 4;
    public static final byte STYLE_COLOR_BORDER = 1;
    public static final byte STYLE_COLOR_FONT = 2;
    public static final byte STYLE_COLOR_BUTTON_ACTIVE = 0;
    public static final byte STYLE_COLOR_FONT_ACTIVE = 5;
    public static final byte STYLE_FONT = 6;
    public static final byte STYLE_ROUND = 7;


    ScrollView viScroll;
    RelativeLayout loScroll;

    public void loadView(RelativeLayout mainContainer) {
        try {
            if (this.section_style == null) {
                this.section_style = new byte[MenuListSection.menu_default_styles.length];
            }

            for (int i = section_style.length - 1; i >= 0; i--) {
                if (section_style[i] < 0) {
                    section_style[i] = (MenuListSection.menu_default_styles[i] < 0) ? 0 : MenuListSection.menu_default_styles[i];
                }
            }
            super.loadView(mainContainer);

            this.line_height = SectionManager.instance.getFontSize(section_style[STYLE_FONT]);
            this.opc = -1;

            // Both expressions reduce to fixed values: the list is the full display width (width *
            // 100 / 100) and starts at 0 (0 times anything).
            menu_width = (short) ((SectionManager.instance.getDisplayWidth() * 100) / 100);
            menu_left = (short) ((0 * (SectionManager.instance.getDisplayWidth() - menu_width)) / 100);

            viScroll = new ScrollView(App.app);
            viScroll.setVisibility(View.VISIBLE);

            addView(body_view, viScroll, 0, 0, SectionManager.instance.getDisplayWidth(), body_height);

            loScroll = new RelativeLayout(App.app);
            loScroll.setLayoutParams(new RelativeLayout.LayoutParams(menu_width, body_height));
            addView(viScroll, loScroll, menu_left, 0, menu_width + menu_left, body_height);

            if (menuOptions != null) {
                buttons = new ElementButton[nOptions];

                for (int i = 0; i < nOptions; i++) {
                    final int o = i;

                    buttons[i] = new ElementButton(App.app);
                    buttons[i].setHandler(new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            opc = o;
                            select();
                        }
                    });
                    buttons[i].setGravity(Gravity.LEFT);
                    buttons[i].setText(menuOptions[i].text);
                    buttons[i].setTextSize(SectionManager.instance.getFontSize(section_style[STYLE_FONT]));
                    // The colour comes from Util.getColor of the BOTTOM and TOP shadings with this
                    // button's index i out of nOptions, so each button in the list can get a
                    // different colour.
                    int topColor = Util.getColor(SectionManager.instance.shadings[section_style[STYLE_COLOR_BUTTON_BOTTOM]].color1, SectionManager.instance.shadings[section_style[STYLE_COLOR_BUTTON_TOP]].color1, i, nOptions);
                    // Sets the alpha byte of this ARGB colour to 0xff so the button background is
                    // fully opaque.
                    topColor |= 0xff000000;
                    // The second background colour comes from Util.getColor with topColor on both
                    // sides and 25 out of 100.
                    int bottomColor = Util.getColor(topColor, topColor, 25, 100);
                    buttons[i].setBackgroundColor(topColor, bottomColor, false);
                    // The active state uses a single shading colour instead of the two-colour pair
                    // above.
                    buttons[i].setBackgroundColor(SectionManager.instance.shadings[section_style[STYLE_COLOR_BUTTON_ACTIVE]].color1, true);
                    buttons[i].setTextColor(SectionManager.instance.shadings[section_style[STYLE_COLOR_FONT]].color1, false);
                    buttons[i].setTextColor(SectionManager.instance.shadings[section_style[STYLE_COLOR_FONT_ACTIVE]].color1, true);
                    buttons[i].setBorderWidth(1);
                    buttons[i].setBorderType(5);
                    buttons[i].setBorderColor(SectionManager.instance.shadings[section_style[STYLE_COLOR_BORDER]].color1, 5);
                    // The second border colour comes from Util.getColor of the section background
                    // colour and the border shading, with 5 out of 10.
                    buttons[i].setBorderColor(Util.getColor(color_background, SectionManager.instance.shadings[section_style[STYLE_COLOR_BORDER]].color1, 5, 10), 2);
                    buttons[i].setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    // Every button loads at the full menu width.
                    buttons[i].load(menu_width);
                    buttons[i].addToViewAtEnd(loScroll, SectionManager.instance.getFontSize(section_style[STYLE_FONT]));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The buttons array exists only when menuOptions was non-null during loadView, hence the same
     * guard here.
     */
    public void unloadView(RelativeLayout mainContainer) {
        super.unloadView(mainContainer);

        if (menuOptions != null) {
            for (int i = 0; i < nOptions; i++) {
                buttons[i].unload(true);
            }
            loScroll.removeAllViews();
        }
    }

    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int max_h = 0;
        int content_h = 0;


        // With margin 0 the buttons touch; y starts at margin and advances by max_h + margin.
        int margin = 0;

        for (int i = 0; i < nOptions; i++) {
            ElementButton b = buttons[i];
            int h = b.view.getHeight();
            content_h += h;

            if (h > max_h) {
                max_h = h;
            }
        }

        // The layout height is the whole stacked list, which sets how far the ScrollView can
        // scroll, e.g. 5 buttons of 60 give 300.
        loScroll.layout(0, 0, body_width, (nOptions * (max_h + margin)));

        int y = margin;
        for (int i = 0; i < nOptions; i++) {
            ElementButton b = buttons[i];
            // Each button gets the tallest height, max_h, whatever its own measured height.
            b.setBounds(0, y, body_width, y + max_h);
            y += (max_h + margin);
        }


    }
}
