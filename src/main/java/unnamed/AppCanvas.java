package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The program's canvas: sets the statics the panels read, loads the resources, shows the panels
 * and hands them the keys.
 */
public class AppCanvas extends Canvas {
    // String ids of the canvas's own labels; the screen titles follow in the order of MODES.
    static final int OPTIONS = 500;
    static final int SELECT = 501;
    static final int BACK = 502;
    static final int LANGUAGE = 503;
    static final int EXIT = 504;
    static final int CLOSE = 505;
    static final int OK = 506;
    static final int ON = 507;
    static final int LOCALE_NAMES = 509;
    static final int ABOUT_TEXT = 511;
    static final int PICTURE_HINT = 512;
    static final int TITLES = 520;
    // The form modes the options menu offers, in its order.
    static final int[] MODES = { 43, 1, 9, 13, 14, 15, 23, 30, 36, 40, 41, 49, 52, 54, 57, 60, 62 };
    static final String[] LOCALES = { "en", "zh-CN" };
    public static int screenWidth;
    public static int screenHeight;
    public static int availableHeight;
    public static int padding;
    public static int topMargin;
    public static Graphics canvasGraphics;
    public static Font itemFont;
    public static Font captionFont;
    public static int plainEllipsisWidth;
    public static int boldEllipsisWidth;
    public static ResourceTable theme;
    public static ResourceTable strings;
    public static String baseUrl;
    public static Hashtable storeNames = new Hashtable();
    public static Hashtable itemTable;
    public static String savedValue;
    public static int selectedMode;
    private MIDlet midlet;
    private ListPanel leftKey;
    private ListPanel rightKey;
    ListPanel form;
    int formMode;
    Image formImage;

    public AppCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        itemFont = Font.getFont(64, 0, 8);
        captionFont = Font.getFont(64, 1, 8);
        plainEllipsisWidth = itemFont.stringWidth("...");
        boldEllipsisWidth = captionFont.stringWidth("...");
        padding = itemFont.getHeight() - 4;
        topMargin = padding + 6;
        screenWidth = getWidth();
        // The soft-key bar takes one row at the bottom.
        screenHeight = getHeight() - (padding + 8);
        availableHeight = screenHeight - topMargin;
        canvasGraphics = Image.createImage(screenWidth, screenHeight).getGraphics();
        canvasGraphics.setFont(itemFont);
        MenuLayout.rowHeight = itemFont.getHeight() + 2;
        MenuLayout.rows = 4;
        theme = new ResourceTable("/theme.txt");
        strings = new ResourceTable("/strings.txt");
        Config.settings = new ResourceTable("/settings.txt");
        itemTable = loadNetworks();
        loadStoreNames();
        String locale = ListPanel.loadSetting();
        if (locale != null) {
            Config.settings.put((short) 6, locale);
        }
        leftKey = new ListPanel(null, null);
        rightKey = new ListPanel(null, null);
        showForm(43);
    }

    public static int fontHeight(Graphics graphics) {
        return graphics.getFont().getHeight();
    }

    public static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    // a sound clip; MIDI when the bytes start with its header, else wave audio
    public static Player decodeMedia(byte[] data) throws Exception {
        String type = "audio/x-wav";
        if (data.length > 4 && new String(data, 0, 4).equals("MThd")) {
            type = "audio/midi";
        }
        return Manager.createPlayer(new ByteArrayInputStream(data), type);
    }

    // an animation strip: one PNG whose frames stand side by side, each as wide as it is high
    public static Object[] decodeFrames(byte[] data) {
        Image strip = Image.createImage(data, 0, data.length);
        int size = strip.getHeight();
        Object[] frames = new Object[strip.getWidth() / size];
        for (int index = 0; index < frames.length; index++) {
            frames[index] = Image.createImage(strip, index * size, 0, size, size, 0);
        }
        return frames;
    }

    public static MenuItem findItem(int id) {
        if (itemTable == null) {
            return null;
        }
        return (MenuItem) itemTable.get(new Integer(id));
    }

    // the names kept in the store-name lookup, or null when there are none
    public static String[] savedNames() {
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
            for (String line = ListPanel.readLine(reader); line != null; line = ListPanel.readLine(reader)) {
                Vector fields = ListPanel.splitByDelimiter(line, ",");
                if (fields.size() < 7) {
                    continue;
                }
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
        int sprite = Integer.parseInt(index);
        return Image.createImage(ListPanel.getImage(129), sprite / 4 * 12, sprite % 4 * 12, 12, 12, 0);
    }

    // reads back the records ListPanel.saveLookup writes: a key and a store name each
    private static void loadStoreNames() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("40", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                storeNames.put(stream.readUTF(), stream.readUTF());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore(store);
        }
    }

    void showForm(int mode) {
        int index = 0;
        while (MODES[index] != mode) {
            index++;
        }
        String title = ListPanel.localize(TITLES + index);
        formMode = mode;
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
            if (mode == 36) {
                value = ListPanel.localize(ABOUT_TEXT);
            }
            // No contact groups exist without the server, so the group lists are empty.
            form = new ListPanel(title, mode, value, new Vector());
        }
    }

    protected void paint(Graphics graphics) {
        form.paint(graphics);
        drawSoftKeys(graphics, ListPanel.localize(OPTIONS), null);
    }

    private void drawSoftKeys(Graphics graphics, String left, String right) {
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(ListPanel.getColour(21));
        graphics.fillRect(0, screenHeight, getWidth(), getHeight() - screenHeight);
        graphics.setFont(itemFont);
        if (left != null) {
            leftKey.title = left;
            leftKey.drawBox(graphics, 2, screenHeight + 1, getHeight() - 2, false);
        }
        if (right != null) {
            rightKey.title = right;
            rightKey.drawBox(graphics, getWidth() - 13 - itemFont.stringWidth(right), screenHeight + 1,
                    getHeight() - 2, false);
        }
    }
}
