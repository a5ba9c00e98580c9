/*
 * Sets up a full-screen canvas that computes shared layout statics, loads the theme, string,
 * settings and network resources and the saved store names, then shows one form panel at a time
 * and sends every key to whichever layer is on top. Keys go to an open dialog first, then the
 * language picker, then the options menu, then the form. Paint draws the form under those layers
 * and picks soft-key labels by the same precedence, so the labels match what the next key will do.
 * Choosing a menu row swaps the form through showForm, opens the locale picker or ends the MIDlet.
 * Text fields are edited on a separate TextBox screen, and its OK or Back command returns to this
 * canvas.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The program's canvas: sets the statics the panels read, loads the resources, shows the panels
 * and hands them the keys.
 */
public class AppCanvas extends Canvas implements CommandListener {
    // String ids of the canvas's own labels; the screen titles follow in the order of MODES.
    static final int OPTIONS = 500;
    static final int SELECT = 501;
    static final int BACK = 502;
    static final int LANGUAGE = 503;
    static final int EXIT = 504;
    static final int CLOSE = 505;
    static final int OK = 506;
    static final int ON = 507;
    static final int OFF = 508;
    /**
     * LOCALE_NAMES + index names LOCALES[index], so ids 509 and 510 hold the display names of the
     * two locales.
     */
    static final int LOCALE_NAMES = 509;
    static final int ABOUT_TEXT = 511;
    static final int PICTURE_HINT = 512;
    /**
     * showForm and openMenu read TITLES + index into MODES, so the seventeen titles take ids 520
     * to 536.
     */
    static final int TITLES = 520;
    // The form modes the options menu offers, in its order.
    static final int[] MODES = { 43, 1, 9, 13, 14, 15, 23, 30, 36, 40, 41, 49, 52, 54, 57, 60, 62 };
    /**
     * The index order must match LOCALE_NAMES + index, and the chosen value is stored as setting
     * 6.
     */
    static final String[] LOCALES = { "en", "zh-CN" };
    /**
     * These are raw key codes; keyPressed keeps action 0 for them instead of calling
     * getGameAction.
     */
    static final int LEFT_SOFT_KEY = -6;
    static final int RIGHT_SOFT_KEY = -7;
    public static int screenWidth;
    /**
     * This is the height of the content area above the soft-key bar, not the full canvas height.
     */
    public static int screenHeight;
    public static int availableHeight;
    public static int padding;
    public static int topMargin;
    /**
     * Graphics of an offscreen image the size of the content area, created once in the
     * constructor.
     */
    public static Graphics canvasGraphics;
    public static Font itemFont;
    public static Font captionFont;
    public static int plainEllipsisWidth;
    public static int boldEllipsisWidth;
    public static ResourceTable theme;
    public static ResourceTable strings;
    public static String baseUrl;
    /**
     * Filled at start-up from record store "40", keyed by the first UTF string of each record.
     */
    public static Hashtable storeNames = new Hashtable();
    public static Hashtable itemTable;
    public static String savedValue;
    public static int selectedMode;
    private MIDlet midlet;
    private ListPanel leftKey;
    private ListPanel rightKey;
    /**
     * The panel currently shown. It is replaced whole by showForm and is not null once the
     * constructor has finished.
     */
    ListPanel form;
    /**
     * This is the mode passed to the last showForm call; chooseLocale reuses it to rebuild the
     * same form in the new language.
     */
    int formMode;
    /**
     * Set only for modes 30 and 60; press hands it back to updateFields.
     */
    Image formImage;
    /**
     * Overlay layers, where null means closed. keyPressed tests them in the order dialog, picker,
     * menu.
     */
    ListPanel menu;
    ListPanel dialog;
    ListPanel picker;
    TextBox textBox;
    /**
     * The form index being edited in textBox, read when the OK command comes back.
     */
    private int editIndex;
    Command okCommand;
    Command backCommand;

    public AppCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        itemFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        captionFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // The ellipsis widths are measured once per font; the tests check truncation against
        // exactly these widths.
        plainEllipsisWidth = itemFont.stringWidth("...");
        boldEllipsisWidth = captionFont.stringWidth("...");
        // Padding follows the item font: with an 11-pixel font, padding is 7 and topMargin is 13.
        padding = itemFont.getHeight() - 4;
        topMargin = padding + 6;
        screenWidth = getWidth();
        // The soft-key bar takes one row at the bottom.
        screenHeight = getHeight() - (padding + 8);
        availableHeight = screenHeight - topMargin;
        // The offscreen image has the content area's size, so anything drawn through
        // canvasGraphics cannot reach the soft-key bar.
        canvasGraphics = Image.createImage(screenWidth, screenHeight).getGraphics();
        canvasGraphics.setFont(itemFont);
        // A picker row is one item-font line plus two pixels; openPicker passes MenuLayout.rows as
        // its visible row count.
        MenuLayout.rowHeight = itemFont.getHeight() + 2;
        MenuLayout.rows = 4;
        // The resource tables are built first because the steps below write Config.settings and
        // localize labels.
        theme = new ResourceTable("/theme.txt");
        strings = new ResourceTable("/strings.txt");
        Config.settings = new ResourceTable("/settings.txt");
        // If the networks resource fails to load, the table is left empty or partly filled,
        // because loadNetworks catches the exception.
        itemTable = loadNetworks();
        loadStoreNames();
        // A saved locale overrides setting 6 from the settings resource; null keeps the resource's
        // value.
        String locale = ListPanel.loadSetting();
        if (locale != null) {
            Config.settings.put((short) 6, locale);
        }
        // These are label-less panels that drawSoftKeys reuses to draw each key's box; only their
        // title changes on each paint.
        leftKey = new ListPanel(null, null);
        rightKey = new ListPanel(null, null);
        // These commands are created once and compared by identity in commandAction.
        okCommand = new Command(ListPanel.localize(OK), Command.OK, 1);
        backCommand = new Command(ListPanel.localize(BACK), Command.BACK, 1);
        // The canvas starts on mode 43, the first entry of MODES and of the options menu.
        showForm(43);
    }

    public static int fontHeight(Graphics graphics) {
        return graphics.getFont().getHeight();
    }

    public static void closeStore(RecordStore store) {
        // A null-tolerant close that swallows any failure, so a finally block calling it never
        // throws from here.
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    // a sound clip; MIDI when the bytes start with its header, else wave audio
    public static Player decodeMedia(byte[] data) throws Exception {
        String type = "audio/x-wav";
        // Only the first four bytes are checked, and an array of four bytes or fewer is always
        // played as wave audio.
        if (data.length > 4 && new String(data, 0, 4).equals("MThd")) {
            type = "audio/midi";
        }
        return Manager.createPlayer(new ByteArrayInputStream(data), type);
    }

    // an animation strip: one PNG whose frames stand side by side, each as wide as it is high
    public static Object[] decodeFrames(byte[] data) {
        Image strip = Image.createImage(data, 0, data.length);
        // The frame count is the strip width divided by its height, rounded down. A 100x24 strip
        // gives 4 frames and its last 4 columns are ignored, and a strip narrower than it is high
        // gives none.
        int size = strip.getHeight();
        Object[] frames = new Object[strip.getWidth() / size];
        for (int index = 0; index < frames.length; index++) {
            frames[index] = Image.createImage(strip, index * size, 0, size, size, Sprite.TRANS_NONE);
        }
        return frames;
    }

    public static MenuItem findItem(int id) {
        // Returns null both before the networks are loaded and for an id that is not in the table.
        if (itemTable == null) {
            return null;
        }
        return (MenuItem) itemTable.get(new Integer(id));
    }

    // the names kept in the store-name lookup, or null when there are none
    public static String[] savedNames() {
        // The order follows Hashtable enumeration, so it is not the insertion order.
        if (storeNames.isEmpty()) {
            return null;
        }
        String[] names = new String[storeNames.size()];
        int index = 0;
        for (Enumeration keys = storeNames.keys(); keys.hasMoreElements(); index++) {
            names[index] = keys.nextElement().toString();
        }
        return names;
    }

    /**
     * Each line of the networks resource is "id,kind,label" and the sprites of its icons for
     * statuses 1, 3, 4 and unknown.
     */
    private static Hashtable loadNetworks() {
        Hashtable table = new Hashtable();
        try {
            InputStreamReader reader = new InputStreamReader(AppCanvas.class.getResourceAsStream("/networks.txt"),
                    "UTF-8");
            // Lines with fewer than seven comma-separated fields are skipped. A non-numeric id,
            // kind or sprite index jumps to the catch below, which keeps the entries read so far.
            for (String line = ListPanel.readLine(reader); line != null; line = ListPanel.readLine(reader)) {
                Vector fields = ListPanel.splitByDelimiter(line, ",");
                if (fields.size() < 7) {
                    continue;
                }
                // defaultItem gives each network entry the theme colours, and HelpersTest relies
                // on this when findItem(2) supplies text colours.
                MenuItem item = MenuItem.defaultItem();
                item.id = Integer.parseInt((String) fields.elementAt(0));
                item.kind = Integer.parseInt((String) fields.elementAt(1));
                item.label = (String) fields.elementAt(2);
                item.image = sprite((String) fields.elementAt(3));
                item.secondaryIcon = sprite((String) fields.elementAt(4));
                item.alternateIcon = sprite((String) fields.elementAt(5));
                item.fallbackIcon = sprite((String) fields.elementAt(6));
                table.put(new Integer(item.id), item);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return table;
    }

    private static Image sprite(String index) {
        // Each column of image 129 holds four 12-pixel cells. Index 9 picks x = 9/4*12 = 24 and y
        // = 9%4*12 = 12; a 216-pixel-wide sheet gives 18 columns, for indices 0 to 71.
        int sprite = Integer.parseInt(index);
        return Image.createImage(ListPanel.getImage(129), sprite / 4 * 12, sprite % 4 * 12, 12, 12, Sprite.TRANS_NONE);
    }

    // reads back the records ListPanel.saveLookup writes: a key and a store name each
    private static void loadStoreNames() {
        RecordStore store = null;
        try {
            // The store is opened with create set, so on the first run an empty store is made
            // instead of an exception being thrown.
            store = RecordStore.openRecordStore("40", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                // A record with fewer than two UTF strings throws, which ends the load but keeps
                // the names read so far.
                storeNames.put(stream.readUTF(), stream.readUTF());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore(store);
        }
    }

    void showForm(int mode) {
        // The loop scans MODES for the mode, so a mode that is not listed runs past the array and
        // throws; callers pass only entries of MODES. For example, mode 30 sits at index 7, so its
        // title is string 527.
        int index = 0;
        while (MODES[index] != mode) {
            index++;
        }
        String title = ListPanel.localize(TITLES + index);
        formMode = mode;
        // formImage is cleared first so that only modes 30 and 60 carry an image into press and
        // updateFields.
        formImage = null;
        if (mode == 30 || mode == 60) {
            formImage = ListPanel.getImage(137);
            String hint = null;
            if (mode == 60) {
                hint = ListPanel.localize(PICTURE_HINT);
            }
            form = new ListPanel(title, mode, null, null, formImage, null, hint);
        } else if (mode == 62) {
            form = new ListPanel(title, mode, null, null);
        } else {
            String value = null;
            // Only mode 36 gets preset text, which is the about string.
            if (mode == 36) {
                value = ListPanel.localize(ABOUT_TEXT);
            }
            // No contact groups exist without the server, so the group lists are empty.
            form = new ListPanel(title, mode, value, new Vector());
        }
    }

    protected void paint(Graphics graphics) {
        // The form is drawn first, and any overlay is drawn on top of it rather than replacing it.
        form.paint(graphics);
        // The form leaves the clip on its title bar.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // A label left null means no box is drawn for that soft key.
        String left = null;
        String right = null;
        if (dialog != null) {
            dialog.drawDialog(graphics, 0);
            right = ListPanel.localize(CLOSE);
        } else if (picker != null || menu != null) {
            if (menu != null) {
                menu.drawList(graphics, 2, 0);
            } else {
                picker.drawPicker(graphics);
            }
            left = ListPanel.localize(SELECT);
            right = ListPanel.localize(BACK);
        } else if (isComboOpen()) {
            right = ListPanel.localize(BACK);
        } else {
            left = ListPanel.localize(OPTIONS);
        }
        drawSoftKeys(graphics, left, right);
    }

    private boolean isComboOpen() {
        // A format-12 item counts as open while its checked flag is set. formKey sets the flag on
        // FIRE and clears it on FIRE again or on the right soft key.
        int index = form.getSelectedIndex();
        return form.getFormat(index) == 12 && form.isItemChecked(index);
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        if (keyCode != LEFT_SOFT_KEY && keyCode != RIGHT_SOFT_KEY) {
            action = getGameAction(keyCode);
        }
        // Only the topmost layer handles a key. The dialog closes on FIRE or the right soft key
        // and ignores the left one.
        if (dialog != null) {
            if (action == UP) {
                dialog.scrollLineUp();
            } else if (action == DOWN) {
                dialog.scrollLineDown();
            } else if (action == FIRE || keyCode == RIGHT_SOFT_KEY) {
                dialog = null;
            }
        } else if (picker != null) {
            if (action == UP) {
                picker.pickerUp();
            } else if (action == DOWN) {
                picker.pickerDown();
            } else if (action == FIRE || keyCode == LEFT_SOFT_KEY) {
                chooseLocale();
            } else if (keyCode == RIGHT_SOFT_KEY) {
                picker = null;
            }
        } else if (menu != null) {
            menuKey(keyCode, action);
        } else {
            formKey(keyCode, action);
        }
        // The canvas repaints after every key, even one that no layer handled.
        repaint();
    }

    private void menuKey(int keyCode, int action) {
        if (action == UP) {
            menu.stepSelectionUp();
        } else if (action == DOWN) {
            menu.stepSelectionDown();
        } else if (action == LEFT) {
            menu.moveSelectionUp();
        } else if (action == RIGHT) {
            menu.moveSelectionDown();
        } else if (action == FIRE || keyCode == LEFT_SOFT_KEY) {
            // The menu is cleared before acting so that the new form, the picker or the exit is
            // all that remains. An index below MODES.length opens that mode, MODES.length opens
            // the picker, and any higher index ends the MIDlet.
            int chosen = menu.getSelectedIndex();
            menu = null;
            if (chosen < MODES.length) {
                showForm(MODES[chosen]);
            } else if (chosen == MODES.length) {
                openPicker();
            } else {
                midlet.notifyDestroyed();
            }
        } else if (keyCode == RIGHT_SOFT_KEY) {
            menu = null;
        }
    }

    private void openMenu() {
        menu = new ListPanel(MODES.length, ListPanel.localize(OPTIONS));
        for (int index = 0; index < MODES.length; index++) {
            // Rows follow MODES order, which lets menuKey index MODES directly by the selected
            // row; each row also receives its mode number.
            menu.addItem(-1, ListPanel.localize(TITLES + index), (byte) 0, null, MODES[index], false, null);
        }
        menu.addEntry(null, null);
        // The Language row shows the current value of setting 6.
        menu.addValueItem(ListPanel.localize(LANGUAGE), null, Config.settings.getString((short) 6));
        menu.addTextItem(ListPanel.localize(EXIT), null, false);
        menu.resetScroll();
    }

    private void openPicker() {
        Vector locales = new Vector();
        int chosen = 0;
        // Preselects the row whose locale equals setting 6; with no match, row 0 ("en") stays
        // chosen.
        for (int index = 0; index < LOCALES.length; index++) {
            locales.addElement(new ChoiceOption(ListPanel.localize(LOCALE_NAMES + index), LOCALES[index], false));
            if (LOCALES[index].equals(Config.settings.getString((short) 6))) {
                chosen = index;
            }
        }
        // The picker width is three quarters of the screen, for example 240 pixels on a 320-pixel
        // screen.
        picker = new ListPanel(ListPanel.localize(LANGUAGE), LANGUAGE, screenHeight / 2, chosen,
                screenWidth * 3 / 4, locales, MenuLayout.rows);
        picker.pickerReset();
    }

    // the picker's focused row is its gap
    private void chooseLocale() {
        String locale = ((ChoiceOption) picker.items.elementAt(picker.gap)).value;
        // The picker is closed first; the locale is then written to setting 6 and persisted with
        // saveSetting.
        picker = null;
        Config.settings.put((short) 6, locale);
        ListPanel.saveSetting(locale);
        // The form is rebuilt from its mode alone, so titles come back in the new locale and any
        // text typed into the old panel is dropped with it.
        showForm(formMode);
    }

    private void formKey(int keyCode, int action) {
        int index = form.getSelectedIndex();
        int format = form.getFormat(index);
        // While a combo is open, only the right soft key and FIRE are intercepted. Other keys fall
        // through to focus and scrolling, and the left soft key does nothing.
        if (isComboOpen()) {
            if (keyCode == RIGHT_SOFT_KEY) {
                // The right soft key calls restoreChoice, the counterpart of the storeChoice call
                // made on opening, and then closes the combo.
                form.restoreChoice(index);
                form.setItemChecked(index, false);
                return;
            }
            if (action == FIRE) {
                form.setItemChecked(index, false);
                return;
            }
        } else if (keyCode == LEFT_SOFT_KEY) {
            openMenu();
            return;
        }
        if (action == UP) {
            form.focusPrevious();
        } else if (action == DOWN) {
            form.focusNext();
        } else if (action == LEFT) {
            form.scrollUp();
        } else if (action == RIGHT) {
            form.scrollDown();
        } else if (action == FIRE) {
            // FIRE is handled by format: typed-text formats open the editor, 6 toggles its check,
            // 12 opens after storeChoice, and 5 or 10 go to press. Any other format ignores FIRE.
            if (isField(format)) {
                editField(index, format);
            } else if (format == 6) {
                form.setItemChecked(index, !form.isItemChecked(index));
            } else if (format == 12) {
                form.storeChoice(index);
                form.setItemChecked(index, true);
            } else if (format == 5 || format == 10) {
                press(index);
            }
        }
    }

    private void editField(int index, int format) {
        int constraints = TextField.ANY;
        // Format 1 edits as a password and 9 as a phone number; every field accepts at most 256
        // characters.
        if (format == 1) {
            constraints = TextField.PASSWORD;
        } else if (format == 9) {
            constraints = TextField.PHONENUMBER;
        }
        editIndex = index;
        // The box is prefilled with the field's current text, or an empty string, so Back leaves
        // the field unchanged.
        textBox = new TextBox(form.getLabel(index), fieldText(index), 256, constraints);
        textBox.addCommand(okCommand);
        textBox.addCommand(backCommand);
        textBox.setCommandListener(this);
        // The canvas stays alive while the TextBox is current, and commandAction brings it back.
        Display.getDisplay(midlet).setCurrent(textBox);
    }

    public void commandAction(Command command, Displayable displayable) {
        // Only OK writes the text back, into the item recorded in editIndex. With either command
        // the TextBox is dropped and the canvas is shown again.
        if (command == okCommand) {
            form.setItemTitle(editIndex, textBox.getString());
        }
        textBox = null;
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * A button or link: a form with a username or password field first checks them, and stays on
     * an empty one; otherwise a dialog lists what the form holds.
     */
    private void press(int index) {
        // Ids 328 and 227 are compared as localized labels, so a field matches only by its exact
        // label text in the current locale.
        int usernameIndex = findField(328);
        int passwordIndex = findField(227);
        if (usernameIndex != -1 || passwordIndex != -1) {
            String username = null;
            String password = null;
            if (usernameIndex != -1) {
                username = form.getItemTitle(usernameIndex);
            }
            if (passwordIndex != -1) {
                password = form.getItemTitle(passwordIndex);
            }
            form.updateFields(username, password, formImage, null, form.getHint());
            // After updateFields, if the focus rests on a format 0 or 1 item, press ends with no
            // dialog; any other focus falls through to the summary.
            int focus = form.getFormat(form.getSelectedIndex());
            if (focus == 0 || focus == 1) {
                return;
            }
        }
        // The first line is the pressed item's label, then one line for each field, each checkable
        // format-6 item and each combo; other formats are left out.
        dialog = new ListPanel(1, form.title, true);
        dialog.addFormattedItem(form.getLabel(index));
        for (int item = 0; item < form.itemCount(); item++) {
            int format = form.getFormat(item);
            String label = form.getLabel(item);
            if (isField(format)) {
                // An empty field shows nothing after the colon, because fieldText turns null into
                // "".
                dialog.addFormattedItem(label + ": " + fieldText(item));
            } else if (format == 6 && ((MenuItem) form.items.elementAt(item)).checkable) {
                // For example, a checked box labelled Sound yields "Sound: " followed by string
                // 507.
                int state = OFF;
                if (form.isItemChecked(item)) {
                    state = ON;
                }
                dialog.addFormattedItem(label + ": " + ListPanel.localize(state));
            } else if (format == 12) {
                MenuItem combo = (MenuItem) form.items.elementAt(item);
                // A combo shows the label at its current choiceIndex.
                ChoiceOption choice = (ChoiceOption) combo.choices.elementAt(combo.choiceIndex);
                dialog.addFormattedItem(label + ": " + choice.label);
            }
        }
    }

    // the formats that take typed text
    private static boolean isField(int format) {
        return format == 0 || format == 1 || format == 3 || format == 9 || format == 16;
    }

    // a field's text, "" when it holds none
    private String fieldText(int index) {
        String text = form.getItemTitle(index);
        if (text == null) {
            return "";
        }
        return text;
    }

    // the field (format 0 or 1) with the label of that string id, or -1
    private int findField(int labelId) {
        for (int index = 0; index < form.itemCount(); index++) {
            int format = form.getFormat(index);
            // localize runs once per item, and a null label never matches because equals returns
            // false for it.
            if ((format == 0 || format == 1) && ListPanel.localize(labelId).equals(form.getLabel(index))) {
                return index;
            }
        }
        return -1;
    }

    private void drawSoftKeys(Graphics graphics, String left, String right) {
        // The clip is reset to the whole canvas because paint left it on the content area.
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(ListPanel.getColour(21));
        // The bar below screenHeight is filled with theme colour 21 before the labels are boxed on
        // it.
        graphics.fillRect(0, screenHeight, getWidth(), getHeight() - screenHeight);
        graphics.setFont(itemFont);
        if (left != null) {
            leftKey.title = left;
            leftKey.drawBox(graphics, 2, screenHeight + 1, getHeight() - 2, false);
        }
        if (right != null) {
            rightKey.title = right;
            // The right box is placed by the label's width: on a 240-pixel canvas with a 40-pixel
            // label it starts at x = 240 - 13 - 40 = 187.
            rightKey.drawBox(graphics, getWidth() - 13 - itemFont.stringWidth(right), screenHeight + 1,
                    getHeight() - 2, false);
        }
    }
}
