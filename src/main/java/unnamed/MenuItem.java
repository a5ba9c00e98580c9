package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One item of a form or a list, or one network entry. In a form, type is the item's format; in a
 * list it is the icon sprite (-1 for none) and state 2 greys the row.
 */
public class MenuItem {
    // The theme colours of the default item, in the order of the colour methods below.
    private static final short[] THEME_COLOURS = { 26, 30, 35, 22, 25, 31, 53, 23, 21, 37, 24 };
    public int type;
    public String text;
    public String value;
    public String label;
    public boolean checkable;
    public boolean active;
    public Vector choices;
    public int choiceIndex;
    public int savedChoiceIndex;
    public int width;
    public Image image;
    public int anchor;
    public String badge;
    public int tag;
    public byte state;
    public boolean separator;
    public int kind;
    public int id;
    public Image fallbackIcon;
    public Image secondaryIcon;
    public Image alternateIcon;
    /**
     * Holds one theme colour per entry of THEME_COLOURS, in the same order; it is null unless
     * defaultItem or a caller fills it, and then every colour method throws NullPointerException.
     */
    int[] colors;

    /**
     * The constructors all end here; the others only add fields on top.
     */
    public MenuItem(boolean checkable, String text, int type, String label) {
        this.checkable = checkable;
        this.text = text;
        this.type = type;
        this.label = label;
    }

    // a checkbox line: value holds its key
    public MenuItem(boolean checkable, boolean active, String value, int type, String label) {
        this(checkable, null, type, label);
        this.active = active;
        this.value = value;
    }

    // a combo box: active while it is open
    public MenuItem(boolean checkable, int type, int choiceIndex, int savedChoiceIndex, Vector choices, boolean active,
            int width, String label) {
        this(checkable, null, type, label);
        this.choiceIndex = choiceIndex;
        this.savedChoiceIndex = savedChoiceIndex;
        this.choices = choices;
        this.active = active;
        this.width = width;
    }

    public MenuItem(int type, String text, byte state, String value, int tag, String label, String badge,
            boolean active) {
        this(false, text, type, label);
        this.state = state;
        this.value = value;
        this.tag = tag;
        this.badge = badge;
        this.active = active;
    }

    public MenuItem(int type, String text, byte state, String value, int tag, String badge, boolean active,
            boolean separator) {
        this(type, text, state, value, tag, null, badge, active);
        this.separator = separator;
    }

    /**
     * Same as the separator constructor with separator false.
     */
    public MenuItem(int type, String text, byte state, String value, int tag, String badge, boolean active) {
        this(type, text, state, value, tag, null, badge, active);
    }

    /**
     * A list row without an icon: type -1, state 0, tag 0 and no badge.
     */
    public MenuItem(String text, String value, boolean active) {
        this(-1, text, (byte) 0, value, 0, null, null, active);
    }

    // an item holding the theme's colours
    public static MenuItem defaultItem() {
        MenuItem item = new MenuItem(null, null, false);
        item.colors = new int[THEME_COLOURS.length];
        // The colours are read from the theme once, so a later theme change does not reach this
        // item.
        for (int index = 0; index < THEME_COLOURS.length; index++) {
            item.colors[index] = ListPanel.getColour(THEME_COLOURS[index]);
        }
        return item;
    }

    /**
     * For a default item, primaryColor is theme colour 26, secondaryColor 30, and so on down
     * THEME_COLOURS.
     */
    public int primaryColor() {
        return colors[0];
    }

    public int secondaryColor() {
        return colors[1];
    }

    public int neutralColor() {
        return colors[2];
    }

    public int accentColor() {
        return colors[3];
    }

    public int highlightColor() {
        return colors[4];
    }

    public int borderColor() {
        return colors[5];
    }

    public int shadowColor() {
        return colors[6];
    }

    public int primaryAltColor() {
        return colors[7];
    }

    public int secondaryAltColor() {
        return colors[8];
    }

    public int accentAltColor() {
        return colors[9];
    }

    public int highlightAltColor() {
        return colors[10];
    }
}
