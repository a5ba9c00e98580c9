/*
 * Builds, lays out and paints several kinds of scrollable screens from one Vector of rows, plus
 * static helpers those screens share. Form screens hold MenuItem rows whose numeric type picks
 * both the draw helper in paint and the height charged in subtractItemHeight, while the navigation
 * methods move topIndex, bottomIndex and selectedIndex and set panelWidth to choose a top-down or
 * bottom-up layout. Pop-up lists (drawList), choice pickers (drawPicker) and text dialogs
 * (drawDialog) reuse the same int fields with different meanings, each set up by its own
 * constructor, so a field's role depends on how the instance was built. Rows are added first, with
 * trackItem and measureItem widening a list as they go, and navigation and drawing then work from
 * the indices that adding and scrolling leave behind. The static helpers persist small tables in
 * record stores, resolve URLs, wrap and truncate text to pixel widths, and look up theme colours,
 * images and 12x12 sprites.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ListPanel {
    /**
     * Icon sheet for drawSprite, loaded on first use from theme image 129 and dropped by
     * releaseImages.
     */
    private static Image iconSheet;
    /**
     * Images cached by getImage under the theme ids it lists; a null entry means not loaded yet or
     * missing, and releaseImages clears them all so the next lookup reloads from the current
     * theme.
     */
    private static Image checkImage;
    private static Image backgroundImage;
    private static Image logoImage;
    private static Image arrowImage;
    private static Image tileImage;
    private static Image stripTileImage;
    private static Image cachedImage;
    private static Image placeholderImage;
    private static Image emptyImage;
    /**
     * Position of the space before the previous word, kept across passes so parseAttributes
     * resumes each word scan there instead of counting from the start; -1 means before the first
     * word. Being static, it is shared by every call.
     */
    private static int parseOffset = -1;
    /**
     * Height of checkbox rows in forms, set by initMenu; in dialogs, the pixel height of the text
     * body that addFormattedItem computes.
     */
    private int boxHeight;
    /**
     * Role depends on the constructor: in pop-up lists the height of the caption strip above the
     * rows, in dialogs the dialog width, and in forms a layout flag where nonzero makes paint
     * stack rows upwards from bottomIndex and zero stacks them downwards from topIndex.
     */
    private int panelWidth;
    /**
     * In lists the widest fieldWidth may grow to (three quarters of the screen); in forms the
     * height of an input box; in dialogs the icon width that the text is placed after.
     */
    private int innerWidth;
    /**
     * In forms the last row index laid out; in dialogs the last text line shown; in lists the
     * maximum body height in pixels, a whole number of rows.
     */
    private int bottomIndex;
    /**
     * One colour per pixel row of the form header, gap entries long, built in initMenu; paint
     * reads it, so paint needs an instance built through initMenu.
     */
    private int[] headerColors;
    private Image iconImage;
    /**
     * Gradient of the last button drawn, rebuilt on each drawButton call.
     */
    private int[] buttonColors;
    public String title;
    /**
     * First form row laid out when paint works top-down; the picker's width in pixels; in dialogs
     * a style selector where 2 picks an alternate colour set and default image.
     */
    public int topIndex;
    public long timestamp;
    /**
     * Index of the focused row; ensureVisible, the list steppers and updateFields move it.
     */
    public int selectedIndex;
    /**
     * In forms the number of combo-box slots paint reserves, so it caps how many type-12 rows one
     * paint handles; in dialogs it holds the dialog width.
     */
    public int visibleRows;
    public String hint;
    /**
     * In lists the body height in pixels, in forms the icon row's image height, in dialogs the
     * caption strip height, in pickers the last option index shown.
     */
    public int contentHeight;
    public byte kind;
    public Vector items;
    /**
     * First row shown in a list; the button height in forms; the picker's anchor y; in dialogs the
     * most text lines the body holds.
     */
    public int firstVisible;
    public Vector entries;
    /**
     * Row height of lists and form text rows; the icon height in dialogs; the first option shown
     * in a picker.
     */
    public int lineHeight;
    /**
     * Width of lists and form input boxes; the first text line shown in dialogs; the checked
     * option index in pickers.
     */
    public int fieldWidth;
    /**
     * Last row shown in a list; in forms the pixel width that text is wrapped to.
     */
    public int lastVisible;
    /**
     * Form layout selector passed to initMenu; in dialogs the 12-pixel right margin kept for
     * scroll arrows.
     */
    public int mode;
    /**
     * Rows that fit in a list; the header height in forms; the line spacing in dialogs; the
     * highlighted option index in pickers.
     */
    int gap;

    /**
     * Walks the string once and swaps each space for %20, copying every other character unchanged;
     * for example "a b c" becomes "a%20b%20c". Other characters that URLs reserve pass through as
     * they are.
     */
    public static String encodeSpaces(String s) {
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < s.length(); index++) {
            char ch = s.charAt(index);
            switch (ch) {
                case ' ':
                    buffer.append("%20");
                    break;
                default:
                    buffer.append(ch);
                    break;
            }
        }
        return buffer.toString();
    }

    /**
     * Keeps one string in store "47": the first save adds it as a new record, later saves
     * overwrite record 1, which relies on the record store API giving the first record of a fresh
     * store id 1. The bytes use the platform default encoding, which loadSetting decodes the same
     * way. Any failure is dropped silently, and the store is closed in every case.
     */
    public static void saveSetting(String s) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("47", true);
            byte[] bytes = s.getBytes();
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
        } finally {
            AppCanvas.closeStore(store);
        }
    }

    /**
     * Opens without creating, so a store that was never saved throws and gives null, as does an
     * empty store; otherwise record 1 is decoded back into the string saveSetting wrote.
     */
    public static String loadSetting() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("47", false);
            if (store.getNumRecords() == 0) {
                return null;
            }
            return new String(store.getRecord(1));
        } catch (Exception e) {
            return null;
        } finally {
            AppCanvas.closeStore(store);
        }
    }

    /**
     * Returns the UTF string at the start of the first record the enumeration yields, or fallback
     * when the store has no records or any step fails. With no filter or comparator the record
     * order is whatever the store returns, so this suits stores holding one record.
     */
    public static synchronized String readFirstRecord(String storeName, boolean flag, String fallback) {
        RecordStore store = null;
        try {
            // Opening with create true makes an empty store on first read, which gives fallback.
            store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() <= 0) {
                return fallback;
            }
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                ByteArrayInputStream stream = new ByteArrayInputStream(enumeration.nextRecord());
                return new DataInputStream(stream).readUTF();
            }
            return fallback;
        } catch (Exception e) {
            return fallback;
        } finally {
            try {
                // If openRecordStore failed, store is still null here and the exception from this
                // call is swallowed by the catch below.
                store.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    /**
     * Rebuilds a key-to-MediaEntry table from every record of the named store, in the layout
     * writeMediaTable produces: an int type, then key and name as UTF strings, and for types 1 to
     * 4 also a source string, an int byte count and that many bytes. Records sharing a key leave
     * the last one read in the table. Any exception closes the store and returns an empty table,
     * discarding entries already read.
     */
    public static synchronized Hashtable loadMediaTable(String storeName) {
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(storeName, true);
            // An empty store yields an empty table without enumerating.
            if (store.getSize() <= 0) {
                AppCanvas.closeStore(store);
                return new Hashtable();
            }
            Hashtable table = new Hashtable();
            RecordEnumeration enumeration = store.enumerateRecords(null, null, true);
            while (enumeration.hasNextElement()) {
                dataStream = null;
                byteStream = null;
                byteStream = new ByteArrayInputStream(enumeration.nextRecord());
                dataStream = new DataInputStream(byteStream);
                MediaEntry entry = new MediaEntry();
                // The leading type decides how many more fields follow and how the payload is
                // decoded, so it must match what the writer put first.
                int type = dataStream.readInt();
                switch (type) {
                    case 0:
                        entry.type = type;
                        entry.key = dataStream.readUTF();
                        entry.name = dataStream.readUTF();
                        break;
                    case 1:
                    case 2: {
                        entry.type = type;
                        entry.key = dataStream.readUTF();
                        entry.name = dataStream.readUTF();
                        entry.source = dataStream.readUTF();
                        int length = dataStream.readInt();
                        byte[] data = new byte[length];
                        dataStream.read(data, 0, length);
                        // Types 1 and 2 hold an encoded image; the raw bytes are also kept in data
                        // so the entry can be written back unchanged.
                        entry.image = Image.createImage(data, 0, length);
                        entry.data = data;
                        break;
                    }
                    case 3: {
                        entry.type = type;
                        entry.key = dataStream.readUTF();
                        entry.name = dataStream.readUTF();
                        entry.source = dataStream.readUTF();
                        int length = dataStream.readInt();
                        byte[] data = new byte[length];
                        dataStream.read(data, 0, length);
                        // Type 3 payloads go through AppCanvas.decodeMedia into content instead of
                        // an image.
                        entry.content = AppCanvas.decodeMedia(data);
                        entry.data = data;
                        break;
                    }
                    case 4: {
                        entry.type = type;
                        entry.key = dataStream.readUTF();
                        entry.name = dataStream.readUTF();
                        entry.source = dataStream.readUTF();
                        int length = dataStream.readInt();
                        byte[] data = new byte[length];
                        dataStream.read(data, 0, length);
                        // Type 4 decodes into frames and the first one becomes the still image;
                        // the raw bytes are kept both as frames and as data.
                        entry.image = (Image) AppCanvas.decodeFrames(data)[0];
                        entry.frames = data;
                        entry.data = data;
                        break;
                    }
                    default:
                        break;
                }
                table.put(entry.key, entry);
            }
            AppCanvas.closeStore(store);
            return table;
        } catch (Exception e) {
            AppCanvas.closeStore(store);
            return new Hashtable();
        } finally {
            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (Exception e) {}
            }
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Replaces store "allemo" with one record per table value, written in the layout
     * loadMediaTable reads: type, key and name, then for types 1 to 4 the source, byte count and
     * bytes of data. Deleting first means the store ends up holding exactly this table; if a write
     * fails part way, false is returned and the store keeps only the records added before the
     * failure. A null or empty table leaves an empty store and returns true.
     */
    private static synchronized boolean writeMediaTable(Hashtable table) {
        RecordStore store = null;
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        try {
            // the store may not exist yet
            try {
                RecordStore.deleteRecordStore("allemo");
            } catch (Exception e) {}
            store = RecordStore.openRecordStore("allemo", true);
            if (table != null && table.size() > 0) {
                Enumeration enumeration = table.elements();
                while (enumeration.hasMoreElements()) {
                    byteStream = new ByteArrayOutputStream();
                    dataStream = new DataOutputStream(byteStream);
                    Object element = enumeration.nextElement();
                    MediaEntry entry;
                    // Elements that are Strings are used as keys and looked up, so a table whose
                    // values are key names is also accepted.
                    if (element instanceof String) {
                        entry = (MediaEntry) table.get(element);
                    } else {
                        entry = (MediaEntry) element;
                    }
                    switch (entry.type) {
                        case 0:
                            dataStream.writeInt(entry.type);
                            dataStream.writeUTF(entry.key);
                            dataStream.writeUTF(entry.name);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            // Type 4 writes data rather than frames, so loadMediaTable rebuilds
                            // the frames from those bytes.
                            dataStream.writeInt(entry.type);
                            dataStream.writeUTF(entry.key);
                            dataStream.writeUTF(entry.name);
                            dataStream.writeUTF(entry.source);
                            dataStream.writeInt(entry.data.length);
                            dataStream.write(entry.data);
                            break;
                        default:
                            break;
                    }
                    dataStream.flush();
                    byte[] bytes = byteStream.toByteArray();
                    store.addRecord(bytes, 0, bytes.length);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (Exception e) {}
            }
            if (dataStream != null) {
                try {
                    dataStream.close();
                } catch (Exception e) {}
            }
            AppCanvas.closeStore(store);
        }
    }

    /**
     * Rewrites store "40" from AppCanvas.storeNames, one record per entry holding the key and then
     * the value as UTF strings. Holding the storeNames monitor keeps other code synchronised on it
     * from changing the table mid-write. Errors are ignored, so a failure can leave the store with
     * only some entries.
     */
    public static void saveLookup() {
        synchronized (AppCanvas.storeNames) {
            RecordStore store = null;
            try {
                RecordStore.deleteRecordStore("40");
            } catch (Exception e) {}
            try {
                store = RecordStore.openRecordStore("40", true);
                Enumeration keys = AppCanvas.storeNames.keys();
                while (keys.hasMoreElements()) {
                    Object key = keys.nextElement();
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                    DataOutputStream dataStream = new DataOutputStream(byteStream);
                    dataStream.writeUTF(key.toString());
                    dataStream.writeUTF(AppCanvas.storeNames.get(key).toString());
                    dataStream.flush();
                    dataStream.close();
                    store.addRecord(byteStream.toByteArray(), 0, byteStream.size());
                }
            } catch (Exception e) {}
            AppCanvas.closeStore(store);
        }
    }

    /**
     * Returns a list to its top with row 0 selected. When lastVisible is negative, as the dialog
     * constructors leave it, firstVisible ends at 1 instead of 0; clampScroll then sets
     * lastVisible. Example: 12 rows, gap 5 and lastVisible 7 give firstVisible 0 and lastVisible
     * 4.
     */
    public synchronized void resetScroll() {
        firstVisible = 0;
        if (lastVisible >= 0) {
            if (firstVisible > 0) {
                firstVisible = 0;
                lastVisible--;
            }
        } else {
            firstVisible++;
            lastVisible = 0;
        }
        selectedIndex = 0;
        clampScroll();
    }

    /**
     * Pages a list upwards. With fewer rows than gap it only selects row 0. Otherwise, when the
     * selection is neither on the second visible row nor on row 0 and the window is not at the
     * top, the window moves up one row and the old first row is selected; else a whole page is
     * taken and the old first row becomes the new last row. Example with gap 5, firstVisible 7 and
     * selection 8: the window becomes 3 to 7 and row 4 is selected.
     */
    public void moveSelectionUp() {
        synchronized (items) {
            if (items.size() >= gap) {
                if (selectedIndex != firstVisible + 1 && selectedIndex != 0 && firstVisible != 0) {
                    selectedIndex = firstVisible;
                    firstVisible--;
                    clampScroll();
                } else {
                    lastVisible = firstVisible;
                    firstVisible = lastVisible - gap + 1;
                    selectedIndex = firstVisible + 1;
                    // Paging past the top pins the window to rows 0 to gap-1 and selects row 0;
                    // from firstVisible 2 and gap 5 the raw start would be -2.
                    if (firstVisible < 0) {
                        firstVisible = 0;
                        lastVisible = gap - 1;
                        selectedIndex = 0;
                        return;
                    }
                }
                return;
            }
            selectedIndex = 0;
        }
    }

    /**
     * Pages a list downwards, mirroring moveSelectionUp. With fewer rows than gap it selects the
     * last row. When the selection is neither on the second-to-last visible row nor the final row
     * and the window has not reached the end, the window moves down one and the old last row is
     * selected; otherwise the next page starts just after the old last row, with its
     * second-to-last row selected. Example: 12 rows, gap 5, window 0 to 4 and selection 3 give
     * window 5 to 9 and selection 8.
     */
    public void moveSelectionDown() {
        synchronized (items) {
            if (items.size() >= gap) {
                if (selectedIndex != lastVisible - 1 && selectedIndex != items.size() - 1
                        && lastVisible != items.size() - 1) {
                    selectedIndex = lastVisible;
                    firstVisible++;
                    clampScroll();
                } else {
                    firstVisible = lastVisible + 1;
                    clampScroll();
                    selectedIndex = lastVisible - 1;
                    // A page that would run past the end is pinned to the last gap rows with the
                    // final row selected; continuing the example from selection 8 gives window 7
                    // to 11 and selection 11.
                    if (firstVisible + gap > items.size()) {
                        lastVisible = items.size() - 1;
                        firstVisible = lastVisible - gap + 1;
                        selectedIndex = items.size() - 1;
                        return;
                    }
                }
                return;
            }
            selectedIndex = items.size() - 1;
        }
    }

    /**
     * Moves a list selection one row down, keeping it one row above the bottom edge while more
     * rows follow by shifting the window with it. From the final row it wraps to the top. With one
     * row or none it does nothing.
     */
    public void stepSelectionDown() {
        synchronized (items) {
            if (items.size() > 1) {
                if (selectedIndex != items.size() - 1) {
                    // Above the second-to-last visible row the selection moves alone; on that row
                    // the whole window shifts too, unless it already shows the final row.
                    if (selectedIndex >= lastVisible - 1) {
                        if (selectedIndex == lastVisible - 1) {
                            if (lastVisible != items.size() - 1) {
                                firstVisible++;
                                selectedIndex++;
                                lastVisible++;
                            } else {
                                selectedIndex++;
                            }
                        }
                    } else {
                        selectedIndex++;
                    }
                } else {
                    firstVisible = 0;
                    selectedIndex = 0;
                    clampScroll();
                }
            }
        }
    }

    /**
     * Moves a list selection one row up, mirroring stepSelectionDown: on the second visible row
     * the window shifts up with it unless already at the top, and from row 0 it wraps to the final
     * row.
     */
    public void stepSelectionUp() {
        synchronized (items) {
            if (items.size() > 1) {
                if (selectedIndex != 0) {
                    if (selectedIndex <= firstVisible + 1) {
                        if (selectedIndex != firstVisible + 1) {
                            return;
                        }
                        if (firstVisible != 0) {
                            firstVisible--;
                            lastVisible--;
                        }
                    }
                    selectedIndex--;
                } else {
                    // Wrapping to the end shows the last gap rows, or all rows when they fit; with
                    // 12 rows and gap 5 the window is 7 to 11 with row 11 selected.
                    lastVisible = items.size() - 1;
                    selectedIndex = lastVisible;
                    if (items.size() > gap) {
                        firstVisible = lastVisible - gap + 1;
                    } else {
                        firstVisible = 0;
                    }
                }
            }
        }
    }

    /**
     * Scrolls a form down one row without moving focus, and only when the rows would overflow by a
     * rough estimate of lineHeight + 1 pixels each. It switches paint to the bottom-up layout
     * anchored at bottomIndex even when bottomIndex is already the last row, so the final row sits
     * at the bottom edge.
     */
    public synchronized void scrollDown() {
        if (bottomIndex <= itemCount() - 1 && AppCanvas.screenHeight - gap - itemCount() * (lineHeight + 1) < 0) {
            if (bottomIndex != itemCount() - 1) {
                bottomIndex++;
                topIndex++;
            }
            panelWidth = 1;
        }
    }

    /**
     * Scrolls a form up one row, testing overflow with the real row heights from
     * subtractItemHeight rather than an estimate. Only when the rows do not fit does it move the
     * window, if not already at the top, and switch paint back to the top-down layout from
     * topIndex.
     */
    public synchronized void scrollUp() {
        if (topIndex >= 0) {
            int remaining = AppCanvas.screenHeight - gap;
            for (int index = 0; index < itemCount(); index++) {
                remaining = subtractItemHeight(index, remaining);
                if (remaining < 0) {
                    break;
                }
            }
            if (remaining < 0) {
                if (topIndex > 0) {
                    bottomIndex--;
                    topIndex--;
                }
                panelWidth = 0;
            }
        }
    }

    /**
     * Moves form focus to the previous focusable row, or moves an open combo box's choice up. The
     * search skips spacers (4), headers (2), images (15) and type-6 rows without a checkbox, and
     * stops at row 0.
     */
    public synchronized void focusPrevious() {
        if (getSelectedIndex() > 0) {
            int index;
            for (index = getSelectedIndex() - 1; index > 0 && (getFormat(index) == 4 || getFormat(index) == 2
                    || getFormat(index) == 15 || getFormat(index) == 6 && !hasCheckbox(index)); index--) {}
            // An open combo box keeps focus and takes the key as a choice change, clamped at its
            // first option.
            MenuItem item = (MenuItem) items.elementAt(getSelectedIndex());
            if (item.type == 12 && item.active) {
                item.choiceIndex--;
                if (item.choiceIndex < 0) {
                    item.choiceIndex = 0;
                }
            } else if (index > 0) {
                ensureVisible(index);
                for (; index - 1 >= 0 && (getFormat(index - 1) == 4 || getFormat(index - 1) == 2); index--) {}
                if (index <= topIndex) {
                    topIndex = index;
                    int remaining = AppCanvas.screenHeight - gap;
                    int last;
                    for (last = topIndex; last < itemCount(); last++) {
                        remaining = subtractItemHeight(last, remaining);
                        if (remaining < 0) {
                            break;
                        }
                    }
                    bottomIndex = last;
                    panelWidth = 0;
                }
            } else if (topIndex > 0) {
                topIndex--;
                bottomIndex--;
                panelWidth = 0;
            }
        }
    }

    /**
     * Moves form focus to the next focusable row (types 0, 1, 3, 5, 9, 10, 12, 16, or 6 with a
     * checkbox), or moves an open combo box's choice down, clamped at its last option. When the
     * target lies at or past bottomIndex the window is rebuilt to end on it; otherwise only the
     * selection moves.
     */
    public synchronized void focusNext() {
        if (getSelectedIndex() < itemCount() - 1) {
            if (getFormat(getSelectedIndex()) == 12) {
                MenuItem item = (MenuItem) items.elementAt(getSelectedIndex());
                if (item.type == 12 && item.active) {
                    item.choiceIndex++;
                    if (item.choiceIndex > item.choices.size() - 1) {
                        item.choiceIndex--;
                    }
                    return;
                }
            }
            int index;
            for (index = getSelectedIndex() + 1; index <= itemCount() - 1 && getFormat(index) != 0
                    && getFormat(index) != 9 && getFormat(index) != 12 && getFormat(index) != 16
                    && getFormat(index) != 1 && getFormat(index) != 3 && getFormat(index) != 5
                    && getFormat(index) != 10
                    && (getFormat(index) != 6 || getFormat(index) == 6 && !hasCheckbox(index)); index++) {}
            // A search that ran off the end settles on the final row.
            if (index > itemCount() - 1) {
                index = itemCount() - 1;
            }
            if (index > itemCount() - 1) {
                return;
            }
            if (index >= bottomIndex) {
                ensureVisible(index);
                // Following type-6 rows without a checkbox are taken in with a checkbox row so
                // they are shown together.
                if (getFormat(index) == 6) {
                    for (; index + 1 <= itemCount() - 1 && getFormat(index + 1) == 6 && !hasCheckbox(index + 1); index++) {}
                }
                bottomIndex = index;
                // Row heights are subtracted walking back from the new bottom to find the first
                // row that fits. If they fill or overflow the screen, paint goes bottom-up from
                // the target; otherwise everything fits, first ends at -1, topIndex becomes 0 and
                // paint goes top-down.
                int remaining = AppCanvas.screenHeight - gap;
                int first;
                for (first = bottomIndex; first >= 0; first--) {
                    remaining = subtractItemHeight(first, remaining);
                    if (remaining < 0) {
                        break;
                    }
                }
                if (remaining <= 0) {
                    topIndex = first + 1;
                    panelWidth = 1;
                    return;
                }
                topIndex = first + 1;
                panelWidth = 0;
                return;
            }
            MenuItem item = (MenuItem) items.elementAt(getSelectedIndex());
            if (item.type == 12 && item.active) {
                item.choiceIndex++;
                if (item.choiceIndex > item.choices.size() - 1) {
                    item.choiceIndex--;
                }
            } else {
                ensureVisible(index);
            }
        } else if (getSelectedIndex() < items.size()) {
            MenuItem item = (MenuItem) items.elementAt(getSelectedIndex());
            if (item.type == 12 && item.active) {
                item.choiceIndex++;
                if (item.choiceIndex > item.choices.size() - 1) {
                    item.choiceIndex--;
                }
            }
            if (getSelectedIndex() > bottomIndex) {
                topIndex += getSelectedIndex() - bottomIndex;
                bottomIndex = getSelectedIndex();
                panelWidth = 1;
            }
        }
    }

    /**
     * Fills form rows in place from new values and then settles focus. A type-16 row sets the
     * panel's iconImage and hint and is rebuilt; the input labelled localize(328) is rebuilt with
     * username, and the one labelled localize(227) is rebuilt as type 1 holding password. Each
     * type-5 row met during the pass sets focus from the inputs seen before it: the first empty
     * one, or the button itself when none was empty.
     */
    public synchronized void updateFields(String username, String password, Image image, String extra,
            String hintText) {
        int emptyIndex = -1;
        for (int index = 0; index < itemCount(); index++) {
            if (getFormat(index) != 16) {
                if (getFormat(index) != 0 && getFormat(index) != 1) {
                    if (getFormat(index) == 5) {
                        // When the empty row is row 1 it is selected directly and the window moved
                        // to the top if it started at row 1; with no empty row the button is
                        // selected, extending the window bottom-up if the button lies below it;
                        // any other empty row goes through ensureVisible.
                        if (emptyIndex != 1) {
                            if (emptyIndex == -1) {
                                if (index > bottomIndex) {
                                    panelWidth = 1;
                                    bottomIndex = index;
                                }
                                selectedIndex = index;
                            } else {
                                ensureVisible(emptyIndex);
                            }
                        } else {
                            if (topIndex == 1) {
                                topIndex = 0;
                            }
                            selectedIndex = 1;
                        }
                    }
                } else if (!getLabel(index).equals(localize(328))) {
                    if (getLabel(index).equals(localize(227))) {
                        items.setElementAt(new MenuItem(false, password, 1, localize(227)), index);
                        // An empty password only counts if no earlier row was empty, while a null
                        // or blank username always becomes the target, so an empty username wins
                        // either way.
                        if ((password == null || password.length() == 0) && emptyIndex == -1) {
                            emptyIndex = index;
                        }
                    }
                } else {
                    items.setElementAt(new MenuItem(false, username, 0, localize(328)), index);
                    if (username != null) {
                        if (username.trim().length() == 0) {
                            emptyIndex = index;
                        }
                    } else {
                        emptyIndex = index;
                    }
                }
            } else {
                this.iconImage = image;
                this.hint = hintText;
                items.setElementAt(new MenuItem(false, null, getFormat(index), localize(268)), index);
            }
        }
    }

    /**
     * Draws a form: frame, rows, deferred combo boxes, scroll arrows, then the gradient header and
     * title on top. Each draw helper returns the height it used and y moves by it; navigation
     * estimates the same heights through subtractItemHeight.
     */
    public synchronized void paint(Graphics graphics) {
        graphics.setFont(AppCanvas.itemFont);
        drawFrame(graphics, 0, this.gap, 2, AppCanvas.screenWidth, AppCanvas.screenHeight - this.gap, false, false);
        // Clip to the area inside the frame border below the header, so rows scrolled partly out
        // of view are cut at its edge.
        graphics.setClip(2, this.gap + 2, AppCanvas.screenWidth - 4, AppCanvas.screenHeight - this.gap - 4);
        if (panelWidth != 0) {
            // laid out upwards from the last visible item
            int comboCount = 0;
            // Helpers draw downwards from the y they receive, so here y is the top of the row
            // being drawn and then moves up by its height; starting firstVisible + 4 above the
            // bottom leaves room for a last row of button height.
            int y = AppCanvas.screenHeight - firstVisible - 4;
            int index = this.bottomIndex;
            // Combo rows are only recorded during layout; the arrays hold visibleRows slots, which
            // limits how many combo rows one paint can take.
            int[] comboIndices = new int[visibleRows];
            int[] comboPositions = new int[visibleRows];
            for (; y >= 0 && index >= 0; index--) {
                MenuItem item = (MenuItem) items.elementAt(index);
                switch (item.type) {
                    case 0:
                    case 1:
                    case 3:
                    case 9:
                        y -= drawFieldItem(graphics, item.type, item.text, item.value, y, index == getSelectedIndex());
                        break;
                    case 2:
                        y -= drawHeaderText(graphics, item.label, y);
                        break;
                    case 4:
                        y -= 3;
                        break;
                    case 5:
                        y -= drawButton(graphics, item.label, 6, y, index == getSelectedIndex());
                        break;
                    case 6:
                        y -= drawCheckboxItem(graphics, item.label, 6, y, index == getSelectedIndex(), item.checkable,
                                item.active);
                        break;
                    case 10:
                        y -= drawLink(graphics, item.label, 6, y, index == getSelectedIndex());
                        break;
                    case 12:
                        // A combo row takes the height of an input box and is drawn after the
                        // loop.
                        comboPositions[comboCount] = y;
                        y -= innerWidth + 2;
                        comboIndices[comboCount] = index;
                        comboCount++;
                        break;
                    case 15: {
                        int top = y - 5 - item.image.getHeight();
                        y = top - drawCenteredImage(graphics, item.image, 6, top, item.anchor);
                        break;
                    }
                    case 16:
                        if (iconImage != null) {
                            int top = y - contentHeight;
                            drawIconItem(graphics, item.text, top, index == getSelectedIndex());
                            y = top - innerWidth;
                        }
                        break;
                    case 17:
                        if (item.image.getHeight() > lineHeight) {
                            y = y - 5 - item.image.getHeight();
                        }
                        y -= drawImageItem(graphics, item.label, y, item.image);
                        break;
                    default:
                        break;
                }
            }
            // an open choice list is drawn last so it covers the other items
            int openCombo = -1;
            // Unused slots stay 0, so the scan stops at the first 0, and a combo box on row 0
            // would end it too. The open, focused one is skipped here and drawn last.
            for (int slot = 0; slot < comboIndices.length; slot++) {
                MenuItem item = (MenuItem) items.elementAt(comboIndices[slot]);
                if (comboIndices[slot] == 0) {
                    break;
                }
                if (comboIndices[slot] == getSelectedIndex() && item.active) {
                    openCombo = slot;
                } else {
                    drawChoiceList(graphics, 4, comboPositions[slot], comboIndices[slot] == getSelectedIndex(),
                            item.choices, item.choiceIndex, item.active, item.width);
                }
            }
            if (openCombo != -1) {
                MenuItem item = (MenuItem) items.elementAt(comboIndices[openCombo]);
                drawChoiceList(graphics, 4, comboPositions[openCombo], comboIndices[openCombo] == getSelectedIndex(),
                        item.choices, item.choiceIndex, item.active, item.width);
            }
            // Rows ran past the top edge, so the up arrow (sprite 68) is shown, and the down arrow
            // (69) unless the window ends at the final row.
            if (y < 0) {
                if (this.topIndex >= 0) {
                    drawSprite(graphics, 68, AppCanvas.screenWidth - 2 - 12, this.gap + 2,
                            Graphics.TOP | Graphics.LEFT);
                }
                if (this.bottomIndex != itemCount() - 1) {
                    drawSprite(graphics, 69, AppCanvas.screenWidth - 2 - 12, AppCanvas.screenHeight - 2 - 12,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            // Top-down layout: rows start just below the header and stop once y passes the screen
            // bottom or the rows run out.
            int y = this.gap;
            int index = this.topIndex;
            int[] comboIndices = new int[visibleRows];
            int[] comboPositions = new int[visibleRows];
            int comboCount = 0;
            for (; y <= AppCanvas.screenHeight && index <= itemCount() - 1; index++) {
                graphics.setStrokeStyle(Graphics.SOLID);
                MenuItem item = (MenuItem) items.elementAt(index);
                switch (item.type) {
                    case 0:
                    case 1:
                    case 3:
                    case 9:
                        y += drawFieldItem(graphics, item.type, item.text, item.value, y, index == getSelectedIndex());
                        break;
                    case 2:
                        y += drawHeaderText(graphics, item.label, y);
                        break;
                    case 4:
                        y += 3;
                        break;
                    case 5:
                        y += drawButton(graphics, item.label, 6, y, index == getSelectedIndex());
                        break;
                    case 6:
                        y += drawCheckboxItem(graphics, item.label, 6, y, index == getSelectedIndex(), item.checkable,
                                item.active);
                        break;
                    case 10:
                        y += drawLink(graphics, item.label, 6, y, index == getSelectedIndex());
                        break;
                    case 12:
                        comboPositions[comboCount] = y;
                        y += innerWidth + 2;
                        comboIndices[comboCount] = index;
                        comboCount++;
                        break;
                    case 15: {
                        // Type 15 and 17 rows sit 5 pixels lower than their slot.
                        int top = y + 5;
                        y = top + drawCenteredImage(graphics, item.image, 6, top, item.anchor);
                        break;
                    }
                    case 16:
                        if (iconImage != null) {
                            y += drawIconItem(graphics, item.text, y, index == getSelectedIndex());
                        }
                        break;
                    case 17: {
                        int top = y + 5;
                        y = top + drawImageItem(graphics, item.label, top, item.image);
                        break;
                    }
                    default:
                        break;
                }
            }
            int openCombo = -1;
            for (int slot = 0; slot < comboIndices.length && comboIndices[slot] != 0; slot++) {
                MenuItem item = (MenuItem) items.elementAt(comboIndices[slot]);
                if (comboIndices[slot] == getSelectedIndex() && item.active) {
                    openCombo = slot;
                } else {
                    drawChoiceList(graphics, 4, comboPositions[slot], comboIndices[slot] == getSelectedIndex(),
                            item.choices, item.choiceIndex, item.active, item.width);
                }
            }
            if (openCombo != -1) {
                MenuItem item = (MenuItem) items.elementAt(comboIndices[openCombo]);
                drawChoiceList(graphics, 4, comboPositions[openCombo], comboIndices[openCombo] == getSelectedIndex(),
                        item.choices, item.choiceIndex, item.active, item.width);
            }
            // Arrows mark rows hidden above the window and rows cut off below it.
            if (this.topIndex > 0) {
                drawUpArrow(graphics, AppCanvas.screenWidth - 2 - 12, this.gap + 2);
            }
            if (y > AppCanvas.screenHeight) {
                drawDownArrow(graphics, AppCanvas.screenWidth - 2 - 12, AppCanvas.screenHeight - 2 - 12);
            }
        }
        // The header is drawn last, over anything scrolled under it: one line per pixel row from
        // headerColors, then the title centred on it.
        int row = 0;
        graphics.setClip(0, 0, AppCanvas.screenWidth, this.gap);
        for (; row < this.gap; row++) {
            graphics.setColor(headerColors[row]);
            graphics.drawLine(0, row, AppCanvas.screenWidth + 1, row);
        }
        graphics.setFont(AppCanvas.itemFont);
        graphics.setColor(getColour(64));
        graphics.drawString(this.title, AppCanvas.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        // Corner dots go on after the content so they round the frame corners over any row drawn
        // there.
        drawCornerDots(graphics, 0, this.gap, 2, AppCanvas.screenWidth, AppCanvas.screenHeight - this.gap);
    }

    /**
     * Draws an underlined link label at x 7; when focused, a box as wide as the label plus 3 is
     * filled behind it in colour 59 and the text uses colour 60. Restores the item font afterwards
     * and returns lineHeight + 2 as the row height.
     */
    private int drawLink(Graphics graphics, String s, int x, int y, boolean selected) {
        if (selected) {
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
            graphics.setColor(getColour(59));
            graphics.fillRect(6, y + 2, graphics.getFont().stringWidth(s) + 3, lineHeight - 2);
            graphics.setColor(getColour(60));
            graphics.drawString(s, 7, y + 3, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
            graphics.setColor(getColour(61));
            graphics.drawString(s, 7, y + 3, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setFont(AppCanvas.itemFont);
        return lineHeight + 2;
    }

    /**
     * Draws an image flush with the right edge, 4 pixels in, with its caption ending where the
     * image starts; the caption is measured with the canvas font and shifted by half the height
     * difference between image and text row. Returns the taller of image height + 2 and lineHeight
     * + 1.
     */
    private int drawImageItem(Graphics graphics, String s, int y, Image image) {
        int imageX = AppCanvas.screenWidth - 4 - image.getWidth();
        graphics.drawImage(image, imageX, y, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(getColour(48));
        graphics.setFont(AppCanvas.itemFont);
        int textX = imageX - AppCanvas.canvasGraphics.getFont().stringWidth(s);
        int textY = y + 5 + lineHeight / 2 - AppCanvas.fontHeight(graphics) / 2;
        int offset;
        if (image.getHeight() > lineHeight) {
            offset = (image.getHeight() - lineHeight) / 2;
        } else {
            offset = (lineHeight - image.getHeight()) / 2;
        }
        graphics.drawString(s, textX, textY + offset, Graphics.TOP | Graphics.LEFT);
        if (image.getHeight() > lineHeight) {
            return image.getHeight() + 2;
        }
        return lineHeight + 1;
    }

    /**
     * Draws a box around the title at x: border in colours 52 and 53, one gradient line per inner
     * pixel row from colour 18 to 19, focus corners when selected, then the title. The box is the
     * title width plus 10 wide, and the gradient has bottom - top - 1 entries, exactly the rows
     * filled.
     */
    public void drawBox(Graphics graphics, int x, int top, int bottom, boolean selected) {
        int colorIndex = 0;
        int row = top + 1;
        int right = x + graphics.getFont().stringWidth(title) + 10;
        drawBorder(graphics, x, right, top, bottom, getColour(52), getColour(53));
        int[] colors = gradientColors(getColour(18), getColour(19), bottom - top - 1);
        while (row <= bottom - 1) {
            graphics.setColor(colors[colorIndex]);
            graphics.drawLine(x + 1, row, right - 1, row);
            row++;
            colorIndex++;
        }
        if (selected) {
            drawCorners(graphics, x, right, top, bottom);
        }
        graphics.setColor(getColour(20));
        graphics.setFont(AppCanvas.itemFont);
        graphics.drawString(title, x + 6, top + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a form button as wide as the label plus 10 from x 6 and firstVisible tall, the button
     * height initMenu sets, filled with the same colour 18-to-19 gradient as drawBox and with the
     * label vertically centred. Returns firstVisible + 2, the height subtractItemHeight charges
     * for type 5.
     */
    private int drawButton(Graphics graphics, String s, int x, int y, boolean selected) {
        int colorIndex = 0;
        int right = 6 + graphics.getFont().stringWidth(s) + 10;
        int bottom = y + firstVisible;
        drawBorder(graphics, 6, right, y, bottom, getColour(52), getColour(53));
        buttonColors = gradientColors(getColour(18), getColour(19), bottom - y - 1);
        int row = y + 1;
        while (row <= bottom - 1) {
            graphics.setColor(buttonColors[colorIndex]);
            graphics.drawLine(7, row, right - 1, row);
            row++;
            colorIndex++;
        }
        if (selected) {
            drawCorners(graphics, 6, right, y, bottom);
        }
        graphics.setFont(AppCanvas.itemFont);
        graphics.setColor(getColour(20));
        graphics.drawString(s, 12, y + (bottom - y - AppCanvas.fontHeight(graphics)) / 2, Graphics.TOP | Graphics.LEFT);
        return firstVisible + 2;
    }

    /**
     * Draws a half-width input box holding the truncated text with iconImage below it. It
     * refreshes contentHeight from the image first, so the height subtractItemHeight charges type
     * 16 follows the current image. Returns box height plus image height plus 3.
     */
    private int drawIconItem(Graphics graphics, String s, int y, boolean selected) {
        contentHeight = iconImage.getHeight();
        drawFilledBorder(graphics, 4, (4 + fieldWidth) / 2, y + 1, y + 1 + innerWidth, getColour(49), getColour(52),
                getColour(53));
        if (selected) {
            drawCorners(graphics, 4, (4 + fieldWidth) / 2, y + 1, y + innerWidth);
        }
        if (s != null && s.length() > 0) {
            graphics.setColor(getColour(47));
            graphics.drawString(truncateWithEllipsis(s, fieldWidth - 4, graphics), 6, y + 1,
                    Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(iconImage, 4, y + innerWidth + 3, Graphics.TOP | Graphics.LEFT);
        return innerWidth + contentHeight + 3;
    }

    /**
     * Draws an input box for types 0, 1, 3 and 9 and returns innerWidth + 2. Type 9 starts its box
     * at x 16 after a "+" mark, type 1 masks its text, and type 3 shows display when it is
     * non-empty and adds a sprite at the right end. Text is truncated to the box width less the
     * room those extras take and centred vertically in the box.
     */
    private int drawFieldItem(Graphics graphics, int type, String s, String display, int y, boolean selected) {
        if (type == 9) {
            drawFilledBorder(graphics, 16, 4 + fieldWidth, y, y + innerWidth, getColour(49), getColour(52),
                    getColour(53));
            graphics.setColor(getColour(48));
            graphics.drawString("+", 6, y + 2, Graphics.TOP | Graphics.LEFT);
        } else {
            drawFilledBorder(graphics, 4, 4 + fieldWidth, y, y + innerWidth, getColour(49), getColour(52),
                    getColour(53));
        }
        if (selected) {
            if (type == 9) {
                drawCorners(graphics, 16, 4 + fieldWidth, y, y + innerWidth);
            } else {
                drawCorners(graphics, 4, 4 + fieldWidth, y, y + innerWidth);
            }
        }
        if (s != null && s.length() > 0) {
            graphics.setColor(getColour(47));
            if (type == 1) {
                // password field: show one asterisk per character
                StringBuffer buffer = new StringBuffer();
                for (int index = 0; index < s.length(); index++) {
                    buffer.append('*');
                }
                s = buffer.toString();
            }
            // Type 3 swaps in display only when s itself is non-empty, since this whole block is
            // skipped for an empty s.
            if (type == 3) {
                if (!isNullOrEmpty(display)) {
                    s = display;
                }
                graphics.drawString(truncateWithEllipsis(s, fieldWidth - 12 - 6, graphics), 6,
                        y + innerWidth / 2 - AppCanvas.fontHeight(graphics) / 2, Graphics.TOP | Graphics.LEFT);
            } else if (type == 9) {
                graphics.drawString(truncateWithEllipsis(s, fieldWidth - 12 - 4, graphics), 18,
                        y + innerWidth / 2 - AppCanvas.fontHeight(graphics) / 2, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawString(truncateWithEllipsis(s, fieldWidth - 4, graphics), 6,
                        y + innerWidth / 2 - AppCanvas.fontHeight(graphics) / 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (type == 3) {
            drawSprite(graphics, 6, 4 + fieldWidth - 12 - 2, y + innerWidth / 2 - 6 + 1, Graphics.TOP | Graphics.LEFT);
        }
        return innerWidth + 2;
    }

    /**
     * Draws a checkbox sprite only for checkable rows: 0 or 1 for unchecked or checked, 2 or 3
     * when focused. The label goes at x 22, centred on boxHeight, and boxHeight + 2 is returned.
     */
    private int drawCheckboxItem(Graphics graphics, String s, int x, int y, boolean selected, boolean checkable,
            boolean checked) {
        graphics.setColor(getColour(48));
        if (checkable) {
            if (!selected) {
                drawSprite(graphics, checked ? 1 : 0, 6, y + 2, Graphics.TOP | Graphics.LEFT);
            } else {
                drawSprite(graphics, checked ? 3 : 2, 6, y + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.drawString(s, 22, y + boxHeight / 2 - AppCanvas.fontHeight(graphics) / 2,
                Graphics.TOP | Graphics.LEFT);
        return boxHeight + 2;
    }

    /**
     * Sets up a pop-up list. Rows are padding + 6 tall, the same as the caption strip; the body
     * may use 14/16 of the available height rounded down to whole rows, and gap counts those rows.
     * Example: available height 200 and padding 10 give rows of 16, 200 / 16 * 14 = 168, gap 10
     * and a body limit of 160. The caption goes to hint and widens the list to fit it.
     */
    public ListPanel(int visibleRows, String titleText) {
        panelWidth = AppCanvas.padding + 6;
        lineHeight = AppCanvas.padding + 6;
        innerWidth = AppCanvas.screenWidth / 4 * 3;
        bottomIndex = AppCanvas.availableHeight / 16 * 14;
        gap = bottomIndex / lineHeight;
        bottomIndex = gap * lineHeight;
        items = new Vector();
        this.visibleRows = visibleRows;
        setTitleText(titleText);
    }

    /**
     * Holds a titled record with a kind, a decoded timestamp and an entries Vector; items stays
     * null, so the row, drawing and navigation methods do not apply to it.
     */
    public ListPanel(String title, int date, byte type, int lineHeight, int fieldWidth) {
        kind = type;
        entries = new Vector();
        timestamp = DateCodec.decode(date);
        this.title = title;
        this.lineHeight = lineHeight;
        this.fieldWidth = fieldWidth;
    }

    /**
     * Sets up a choice picker: firstVisible is the y to place it near and topIndex its pixel
     * width; pickerReset then derives the highlighted row and the shown range from the chosen
     * index.
     */
    ListPanel(String title, int id, int firstVisible, int width, int topIndex, Vector options, int visibleRows) {
        this.title = title;
        this.firstVisible = firstVisible;
        this.topIndex = topIndex;
        this.visibleRows = visibleRows;
        // The options are the picker's rows; width is the chosen option's index.
        items = options;
        fieldWidth = width;
    }

    /**
     * Builds a form of the given mode; options feeds the modes that list groups.
     */
    public ListPanel(String title, int mode, String value, Vector options) {
        initMenu(title, mode, value, options);
    }

    /**
     * Stores the image and hint before initMenu runs because some modes read them: mode 30 passes
     * hint into its type-9 row and sizes the icon row from iconImage, and mode 60 wraps hint into
     * text rows. Options is not passed on.
     */
    public ListPanel(String title, int mode, String value, Vector options, Image iconImage, String extra, String hint) {
        this.iconImage = iconImage;
        this.hint = hint;
        initMenu(title, mode, value, null);
    }

    /**
     * Sets up a text dialog; topIndex 2 selects the alternate colours and default image, and
     * lastVisible starts at -1.
     */
    public ListPanel(int topIndex, String hint, boolean flag) {
        lastVisible = -1;
        this.topIndex = topIndex;
        this.hint = hint;
        initLayout();
    }

    /**
     * Same dialog setup with a given image; a null image falls back to the default in initLayout.
     */
    public ListPanel(int topIndex, String hint, Image iconImage) {
        lastVisible = -1;
        this.topIndex = topIndex;
        this.hint = hint;
        this.iconImage = iconImage;
        initLayout();
    }

    /**
     * Keeps only a hint and title; no rows or layout are set up.
     */
    public ListPanel(String hint, String title) {
        this.hint = hint;
        this.title = title;
    }

    private synchronized Image getItemImage(int index) {
        return ((MenuItem) items.elementAt(index)).image;
    }

    private String getBadge(int index) {
        return ((MenuItem) items.elementAt(index)).badge;
    }

    public String getItemValue(int index) {
        return ((MenuItem) items.elementAt(index)).value;
    }

    public synchronized String getLabel(int index) {
        return ((MenuItem) items.elementAt(index)).label;
    }

    public String getLabelText(int index) {
        return ((MenuItem) items.elementAt(index)).label;
    }

    public String getItemTitle(int index) {
        return ((MenuItem) items.elementAt(index)).text;
    }

    public synchronized String getText(int index) {
        return ((MenuItem) items.elementAt(index)).text;
    }

    public int getTag(int index) {
        return ((MenuItem) items.elementAt(index)).tag;
    }

    /**
     * Reads the same type field as getFormat; drawList draws it as a sprite number, with -1
     * meaning no icon.
     */
    private int iconAt(int index) {
        return ((MenuItem) items.elementAt(index)).type;
    }

    public synchronized int getFormat(int index) {
        return ((MenuItem) items.elementAt(index)).type;
    }

    private synchronized boolean hasCheckbox(int index) {
        return ((MenuItem) items.elementAt(index)).checkable;
    }

    /**
     * isItemChecked and isItemEnabled both read active; which name fits depends on the kind of
     * row.
     */
    public synchronized boolean isItemChecked(int index) {
        return ((MenuItem) items.elementAt(index)).active;
    }

    public boolean isItemEnabled(int index) {
        return ((MenuItem) items.elementAt(index)).active;
    }

    /**
     * A state of 2 marks a row that drawList paints in the greyed colour 30.
     */
    public boolean isItemGreyed(int index) {
        if (((MenuItem) items.elementAt(index)).state == 2) {
            return true;
        }
        return false;
    }

    public static boolean isNullOrEmpty(String s) {
        if (s != null && s.length() != 0) {
            return false;
        }
        return true;
    }

    /**
     * Checks the theme for a colour entry, so callers can tell a missing colour from one whose
     * value is 0.
     */
    public static boolean hasColour(int id) {
        if (AppCanvas.theme.find((short) id) == null) {
            return false;
        }
        return true;
    }

    /**
     * Missing colours come back as 0, which draws black.
     */
    public static int getColour(int id) {
        if (AppCanvas.theme.find((short) id) != null) {
            return AppCanvas.theme.getColor((short) id);
        }
        return 0;
    }

    /**
     * Returns null until the string table is loaded.
     */
    public static String localize(int id) {
        if (AppCanvas.strings != null) {
            return AppCanvas.strings.get((short) id);
        }
        return null;
    }

    public static String resolveUrl(String s, String arg) {
        if (AppCanvas.baseUrl != null) {
            if (!s.startsWith("http")) {
                s = joinUrl(s, AppCanvas.baseUrl);
            }
            if (arg != null) {
                return formatArg(s, arg);
            }
            return s;
        }
        return null;
    }

    /**
     * Dialog scrolling: fieldWidth and bottomIndex are the first and last text lines shown, and
     * both move down one line while the last line is not yet shown. Returns whether they moved.
     */
    public boolean scrollLineDown() {
        if (bottomIndex != items.size() - 1) {
            fieldWidth++;
            bottomIndex++;
            return true;
        }
        return false;
    }

    /**
     * Moves the dialog's line window up one unless its first line is already 0.
     */
    public boolean scrollLineUp() {
        if (fieldWidth == 0) {
            return false;
        }
        fieldWidth--;
        bottomIndex--;
        return true;
    }

    /**
     * Returns how many leading characters of s fit in width pixels with the current font: all of
     * them when the whole string fits, 0 for a non-positive width and -1 for null.
     */
    public static int fitText(String s, int width, Graphics graphics) {
        if (s != null) {
            if (width > 0) {
                int stringWidth = graphics.getFont().stringWidth(s);
                if (stringWidth <= width) {
                    return s.length();
                }
                // When s is too wide, width / stringWidth is integer 0, so the first guess is 0
                // characters and the loop below grows it one character at a time; with width 30
                // and 6-pixel characters, 5 fit and 6 do not, so 5 is returned.
                int count = width / stringWidth * s.length();
                if (graphics.getFont().stringWidth(s.substring(0, count)) <= width) {
                    do {
                        count++;
                    } while (graphics.getFont().stringWidth(s.substring(0, count)) <= width);
                    return count - 1;
                }
                do {
                    count--;
                } while (graphics.getFont().stringWidth(s.substring(0, count)) <= width);
                return count + 1;
            }
            return 0;
        }
        return -1;
    }

    /**
     * Resizes by nearest-neighbour sampling: target row r reads source row r * height / newHeight
     * and target column c reads column c * width / newWidth. Example: 4x4 to 2x2 takes source
     * pixels (0,0), (2,0), (0,2) and (2,2). The result is built without alpha processing, and both
     * pixel arrays are held at once.
     */
    public static Image scaleImage(Image image, int newWidth, int newHeight) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] source = new int[width * height];
        image.getRGB(source, 0, width, 0, 0, width, height);
        int[] target = new int[newWidth * newHeight];
        for (int row = 0; row < newHeight; row++) {
            int targetOffset = row * newWidth;
            int sourceOffset = row * height / newHeight * width;
            for (int column = 0; column < newWidth; column++) {
                target[targetOffset + column] = source[sourceOffset + column * width / newWidth];
            }
        }
        return Image.createRGBImage(target, newWidth, newHeight, false);
    }

    /**
     * Linear gradient from one ARGB colour towards another in steps entries. Each channel runs in
     * 8.8 fixed point: the step is (end - start) * 256 / (steps - 1), added once per entry and
     * shifted back down. Example: blue 0 to 255 over 3 steps gives step 32640 and entries 0, 127
     * and 255. Entry 0 is exactly from, and truncation can leave the last a little short of to.
     */
    public static int[] gradientColors(int from, int to, int steps) {
        int[] colors = new int[steps];
        // With from equal to -1, or zero steps, the result is null. A single step gives from
        // alone.
        if (from != -1 && steps != 0) {
            if (steps != 1) {
                int index = 1;
                int alpha = from >>> 24;
                int alphaStep = ((to >>> 24) - alpha << 8) / (steps - 1);
                int alphaValue = alpha << 8;
                int red = from >>> 16 & 0xff;
                int redStep = ((to >>> 16 & 0xff) - red << 8) / (steps - 1);
                int redValue = red << 8;
                int green = from >>> 8 & 0xff;
                int greenStep = ((to >>> 8 & 0xff) - green << 8) / (steps - 1);
                int greenValue = green << 8;
                int blue = from & 0xff;
                int blueStep = ((to & 0xff) - blue << 8) / (steps - 1);
                int blueValue = blue << 8;
                colors[0] = from;
                for (; index < steps; index++) {
                    alphaValue += alphaStep;
                    greenValue += greenStep;
                    blueValue += blueStep;
                    redValue += redStep;
                    // Each channel is masked into its byte: alpha from bits 24 up, red and green
                    // from their fixed-point positions, and blue shifted down.
                    colors[index] = alphaValue << 16 & ~0xffffff | redValue << 8 & 0xff0000 | greenValue & 0xff00
                            | blueValue >>> 8;
                }
                return colors;
            }
            colors[0] = from;
            return colors;
        }
        return null;
    }

    /**
     * Sets the choice of the first combo-box row to the option whose value equals the argument;
     * with no combo row or no matching option the current choice stays.
     */
    public void selectChoice(String value) {
        synchronized (items) {
            int index;
            for (index = 0; index < items.size() && getFormat(index) != 12; index++) {}
            if (index < items.size()) {
                MenuItem item = (MenuItem) items.elementAt(index);
                Vector choices = item.choices;
                for (int choice = 0; choice < choices.size(); choice++) {
                    if (((ChoiceOption) choices.elementAt(choice)).value.equals(value)) {
                        item.choiceIndex = choice;
                        return;
                    }
                }
            }
        }
    }

    public void addFormattedItem(String text) {
        synchronized (items) {
            if (text != null) {
                Vector lines = formatText(text, AppCanvas.canvasGraphics.getFont(), panelWidth - (innerWidth + mode),
                        " ,.;?!", 0);
                for (int index = 0; index < lines.size(); index++) {
                    items.addElement(lines.elementAt(index));
                }
                if (items.size() <= firstVisible) {
                    boxHeight = items.size() * gap;
                    bottomIndex = items.size() - 1;
                } else {
                    boxHeight = firstVisible * gap;
                    bottomIndex = firstVisible - 1;
                }
                if (boxHeight < lineHeight + 4) {
                    boxHeight = lineHeight + 4;
                }
            }
        }
    }

    /**
     * Deletes every store named as a value in AppCanvas.storeNames, ignoring ones that fail, then
     * empties the lookup and saves it. saveLookup synchronises on the same table, which works
     * because Java monitors are re-entrant. Always returns true.
     */
    public static boolean clearRecordStores() {
        synchronized (AppCanvas.storeNames) {
            Enumeration keys = AppCanvas.storeNames.keys();
            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                try {
                    RecordStore.deleteRecordStore(AppCanvas.storeNames.get(key).toString());
                } catch (Exception e) {}
            }
            AppCanvas.storeNames.clear();
            saveLookup();
        }
        return true;
    }

    public static String urlBase(String s) {
        boolean secure = false;
        if (s != null) {
            if (!s.startsWith("http://")) {
                if (s.startsWith("https://")) {
                    s = s.substring(8);
                    secure = true;
                }
            } else {
                s = s.substring(7);
            }
            if (s.length() != 0) {
                // The base keeps everything up to and including the last slash.
                int slash = s.lastIndexOf('/');
                String path;
                if (slash == -1) {
                    path = s + "/";
                } else {
                    path = s.substring(0, slash + 1);
                }
                String url;
                if (secure) {
                    url = "https://" + path;
                } else {
                    url = "http://" + path;
                }
                // Only the first 43 chars of baseUrl (all of a shorter one) are compared. A URL off
                // that prefix gets baseUrl back.
                if (AppCanvas.baseUrl != null && !url.regionMatches(false, 0, AppCanvas.baseUrl, 0,
                        Math.min(43, AppCanvas.baseUrl.length()))) {
                    return AppCanvas.baseUrl;
                }
                return url;
            }
        }
        return "";
    }

    private static String urlHost(String s, boolean addScheme) {
        int start = s.indexOf(":") + 1;
        if (start <= 0 && (s.startsWith("/") || s.startsWith("."))) {
            return "";
        }
        String rest = s.substring(start);
        if (!rest.startsWith("//")) {
            int end = rest.indexOf("/") + start;
            if (end > start) {
                s = s.substring(0, end);
            }
        } else {
            int end = rest.indexOf("/", 2) + start;
            if (end > start) {
                s = s.substring(0, end);
            }
        }
        if (addScheme && s.indexOf(":") == -1 && !s.startsWith("http")) {
            return "http://" + s;
        }
        return s;
    }

    /**
     * Formats as 12-hour time with an AM or PM suffix; hour 0 shows as 12, and minutes are padded
     * to two digits while hours are not. Example: 00:05 gives "12:05 AM" and 14:30 gives "2:30
     * PM".
     */
    public static String formatTime(Calendar calendar) {
        int hour = calendar.get(Calendar.HOUR);
        int minute = calendar.get(Calendar.MINUTE);
        if (hour == 0) {
            hour = 12;
        }
        String minutes;
        if (minute >= 10) {
            minutes = String.valueOf(minute);
        } else {
            minutes = "0" + minute;
        }
        String period;
        if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
            period = "AM";
        } else {
            period = "PM";
        }
        return hour + ":" + minutes + " " + period;
    }

    // returns null at end of stream, "" for an empty line
    static synchronized String readLine(InputStreamReader reader) {
        // CR characters are dropped wherever they appear, so CRLF and LF endings read the same. A
        // read that throws ends the line like end of stream; if the very first read throws, null
        // comes back.
        int previous = 0;
        int ch = -1;
        StringBuffer buffer = new StringBuffer();
        while (true) {
            try {
                previous = ch;
                ch = reader.read();
            } catch (Exception e) {
                break;
            }
            if (ch == -1 || ch == '\n') {
                previous = ch;
                break;
            }
            if (ch != '\r') {
                buffer.append((char) ch);
            }
        }
        if (buffer.length() == 0) {
            if (previous == -1) {
                return null;
            }
            return "";
        }
        return buffer.toString();
    }

    /**
     * Replaces every non-overlapping occurrence of target from left to right, building the result
     * from the text before each match plus the replacement. Example: replacing "ab" with "x" in
     * "abcab" gives "xcx". A null s is returned as null.
     */
    public static String replaceText(String s, String target, String replacement) {
        String result = "";
        if (s == null) {
            return s;
        }
        while (true) {
            int index = s.indexOf(target);
            if (index == -1) {
                return result + s;
            }
            String head = s.substring(0, index);
            s = s.substring(index + target.length());
            result = result + head + replacement;
        }
    }

    /**
     * Covers the area with the 6-pixel tile from theme image 130, row by row; a row ends once a
     * column passes width, so the last tile can overshoot and relies on the caller's clip. Setting
     * column to -1 makes the loop increment restart it at 0, and drawing stops once rows pass
     * height.
     */
    public static void drawTiledBackground(Graphics graphics, int x, int y, int width, int height) {
        Image tile = getImage(130);
        int row = 0;
        for (int column = 0; column < 100; column++) {
            graphics.drawImage(tile, column * 6 + x, row * 6 + y, Graphics.TOP | Graphics.LEFT);
            if (column * 6 > width) {
                column = -1;
                row++;
            }
            if (row * 6 > height) {
                break;
            }
        }
    }

    /**
     * Draws an 8-pixel tiled strip from image 133 clipped to width, then a centred arrow sprite:
     * 70 on the strip when arrow is 0, 71 four pixels above it when arrow is 1, none otherwise.
     * drawList uses 0 for its top edge and 1 for its bottom. The clip is left set to the strip.
     */
    public static void drawTiledStrip(Graphics graphics, int x, int y, int width, int height, int arrow) {
        graphics.setClip(x, y, width, 8);
        Image tile = getImage(133);
        int row = 0;
        for (int column = 0; column < 1000; column++) {
            graphics.drawImage(tile, column * tile.getWidth() + x, row * tile.getHeight() + y,
                    Graphics.TOP | Graphics.LEFT);
            if (column * tile.getWidth() > width) {
                row++;
                column = -1;
            }
            if (row * tile.getHeight() > 8) {
                break;
            }
        }
        if (arrow != 0) {
            if (arrow == 1) {
                drawSprite(graphics, 71, x + width / 2 - 6, y - 4, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        drawSprite(graphics, 70, x + width / 2 - 6, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills a box in border colour 124, then fills the inside, inset by border, in colour 43 when
     * highlighted, the given colour when filled, or 123 otherwise. A background image comes from
     * the image argument or, for a plain box, theme image 126. With no positive anchor, theme
     * values 127 and 128 read through getColour decide: a nonzero 127 tiles the image, otherwise
     * 128 anchors a single copy when it names a corner. A positive anchor places the image at the
     * matching point. The clip is left on the inside.
     */
    public static void drawFramedBox(Graphics graphics, int x, int y, int border, int width, int height,
            boolean filled, boolean highlighted, int color, Image image, int anchor) {
        Image background = null;
        if (!filled && !highlighted) {
            background = getImage(126);
        }
        if (image != null) {
            background = image;
        }
        graphics.setClip(x, y, width, height);
        graphics.setColor(getColour(124));
        graphics.fillRect(x, y, width, height);
        graphics.setClip(x + border, y + border, width - border * 2, height - border * 2);
        if (!highlighted) {
            if (!filled) {
                graphics.setColor(getColour(123));
            } else {
                graphics.setColor(color);
            }
        } else {
            graphics.setColor(getColour(43));
        }
        graphics.fillRect(x + border, y + border, width - border * 2, height - border * 2);
        int tiled = getColour(127);
        int backgroundAnchor = getColour(128);
        if (background != null) {
            if (anchor <= 0) {
                if (tiled != 0) {
                    try {
                        int row = 0;
                        // Tiling restarts column at 0 for each new row, as drawTiledBackground
                        // does, and stops once rows pass the inner height.
                        for (int column = 0; column < 500; column++) {
                            graphics.drawImage(background, x + border + column * background.getWidth(),
                                    y + border + row * background.getHeight(), Graphics.TOP | Graphics.LEFT);
                            if (column * background.getWidth() > width - border * 2) {
                                column = -1;
                                row++;
                            }
                            if (row * background.getHeight() > height - border * 2) {
                                break;
                            }
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                switch (backgroundAnchor) {
                    case Graphics.TOP | Graphics.LEFT:
                        graphics.drawImage(background, x + border, y + border, backgroundAnchor);
                        return;
                    case Graphics.TOP | Graphics.RIGHT:
                        graphics.drawImage(background, x + width - border, y + border, backgroundAnchor);
                        return;
                    case Graphics.BOTTOM | Graphics.LEFT:
                        graphics.drawImage(background, x + border, y + height - border, backgroundAnchor);
                        return;
                    case Graphics.BOTTOM | Graphics.RIGHT:
                        graphics.drawImage(background, x + width - border, y + height - border, backgroundAnchor);
                        return;
                    default:
                        break;
                }
            } else {
                // Each anchor is placed at the matching point inside the border.
                switch (anchor) {
                    case Graphics.VCENTER | Graphics.HCENTER:
                        graphics.drawImage(background, x + (width >> 1), y + (height >> 1), anchor);
                        return;
                    case Graphics.VCENTER | Graphics.LEFT:
                        graphics.drawImage(background, x + border, y + (height >> 1), anchor);
                        return;
                    case Graphics.VCENTER | Graphics.RIGHT:
                        graphics.drawImage(background, x + width - border, y + (height >> 1), anchor);
                        return;
                    case Graphics.TOP | Graphics.HCENTER:
                        graphics.drawImage(background, x + (width >> 1), y + border, anchor);
                        return;
                    case Graphics.TOP | Graphics.LEFT:
                        graphics.drawImage(background, x + border, y + border, anchor);
                        return;
                    case Graphics.TOP | Graphics.RIGHT:
                        graphics.drawImage(background, x + width - border, y + border, anchor);
                        return;
                    case Graphics.BOTTOM | Graphics.HCENTER:
                        graphics.drawImage(background, x + (width >> 1), y + height - border, anchor);
                        return;
                    case Graphics.BOTTOM | Graphics.LEFT:
                        graphics.drawImage(background, x + border, y + height - border, anchor);
                        return;
                    case Graphics.BOTTOM | Graphics.RIGHT:
                        graphics.drawImage(background, x + width - border, y + height - border, anchor);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The first option is empty. The second is a separator when groups follow, each with its id
     * as the value.
     */
    private static Vector buildGroupChoices(Vector groups) {
        Vector options = new Vector();
        options.addElement(new ChoiceOption(localize(218), null, false));
        if (groups.size() > 0) {
            options.addElement(new ChoiceOption(localize(90), null, true));
            int index = 0;
            while (index < groups.size()) {
                Ticket group = (Ticket) groups.elementAt(index);
                index++;
                options.addElement(new ChoiceOption(group.name, String.valueOf(group.id), false));
            }
        } else {
            options.addElement(new ChoiceOption(localize(90), null, false));
        }
        return options;
    }

    /**
     * Splits on every occurrence of a literal separator and keeps empty pieces, so the result
     * always has one more element than there are separators. Example: "a//b" on "/" gives "a", "",
     * "b", and "/x" gives "", "x".
     */
    public static String[] splitString(String s, String separator) {
        int start = 0;
        Vector parts = new Vector();
        for (int index = s.indexOf(separator); index < s.length() && index != -1; index = s.indexOf(separator,
                index + separator.length())) {
            parts.addElement(s.substring(start, index));
            start = index + separator.length();
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Splits on a single-character delimiter, moving one character past each match. Unlike
     * splitString, a trailing delimiter adds no empty last piece and empty input gives an empty
     * Vector. Example: "a,,b," on "," gives "a", "", "b".
     */
    public static Vector splitByDelimiter(String s, String delimiter) {
        Vector parts = new Vector();
        int end;
        for (int start = 0; start < s.length(); start = end + 1) {
            end = s.indexOf(delimiter, start);
            if (end == -1) {
                end = s.length();
            }
            parts.addElement(s.substring(start, end));
        }
        return parts;
    }

    // splits the text into tags and the text between them
    public static Vector readMarkupTokens(InputStreamReader reader) {
        // Reads lines, trims them and joins them with one space, then emits the text before each
        // "<" as a token and collects from "<" to ">" as a tag token; a tag or text run left open
        // continues into the next line through pending. Example: "a <b>c" yields "a " and "<b>",
        // with "c" carried on and emitted at the end if nothing follows. Empty text runs are not
        // emitted.
        String pending = "";
        Vector tokens = new Vector();
        while (true) {
            String line = readLine(reader);
            if (line == null) {
                break;
            }
            String rest = line.trim();
            if (rest.length() != 0) {
                if (pending.length() > 0) {
                    pending = pending + " ";
                }
                do {
                    int open = rest.indexOf("<");
                    if (open != -1) {
                        String token = pending + rest.substring(0, open);
                        if (token.length() > 0) {
                            tokens.addElement(token);
                        }
                        pending = "<";
                        rest = rest.substring(open + 1);
                    }
                    int close = rest.indexOf(">");
                    if (close != -1) {
                        String token = pending + rest.substring(0, close + 1);
                        if (token.length() > 0) {
                            tokens.addElement(token);
                        }
                        pending = "";
                        rest = rest.substring(close + 1);
                    }
                } while (rest.indexOf("<") != -1 || rest.indexOf(">") != -1);
                pending = pending + rest;
            }
        }
        if (pending.length() > 0) {
            tokens.addElement(pending);
        }
        return tokens;
    }

    public static String joinUrl(String path, String base) {
        if (!path.startsWith("http")) {
            if (!base.startsWith("http://") && !base.startsWith("https://")) {
                base = "http://" + base;
            }
            if (base.endsWith("/")) {
                if (path.startsWith("/")) {
                    return base + path.substring(1, path.length());
                }
                return base + path;
            }
            if (!path.startsWith("/")) {
                return base + "/" + path;
            }
            return base + path;
        }
        return path;
    }

    // replaces the first two-character placeholder
    public static String substitute(String s, String value, String placeholder) {
        // Only the first match is replaced, and two characters are cut after it whatever the
        // placeholder's length. Example: "Step %a of %b" with value "2" and placeholder "%a" gives
        // "Step 2 of %b". A null value or a missing placeholder leaves s unchanged.
        if (value != null) {
            int index = s.indexOf(placeholder);
            if (index >= 0) {
                return s.substring(0, index) + value + s.substring(index + 2, s.length());
            }
        }
        return s;
    }

    /**
     * For itemId 0 or 1, status is drawn directly as a sprite number. Otherwise the item from
     * AppCanvas.findItem supplies the image: status outside 1 to 99 counts as 99, which draws
     * fallbackIcon; 1 draws image, 4 alternateIcon and 3 secondaryIcon, each only when present.
     * Any other case draws nothing, as does an item that is not found.
     */
    public static void drawStatusIcon(Graphics graphics, int itemId, int status, int x, int y, int flags) {
        if (itemId <= 1) {
            drawSprite(graphics, status, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        MenuItem item = AppCanvas.findItem(itemId);
        if (item != null) {
            if (status <= 0 || status > 99) {
                status = 99;
            }
            if (status == 99 && item.fallbackIcon != null) {
                graphics.drawImage(item.fallbackIcon, x, y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (status == 1 && item.image != null) {
                graphics.drawImage(item.image, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                if (status == 4 && item.alternateIcon != null) {
                    graphics.drawImage(item.alternateIcon, x, y, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                if (status == 3 && item.secondaryIcon != null) {
                    graphics.drawImage(item.secondaryIcon, x, y, Graphics.TOP | Graphics.LEFT);
                    return;
                }
            }
        }
    }

    /**
     * Turns a colour name or hex string into 0xRRGGBB. Names are matched after trimming and
     * lowercasing; anything else is read as hex with an optional # or 0x prefix, so "#FF8800"
     * gives 0xFF8800. Null and "white" give 0xFFFFFF, and text that is not hex makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static int parseColor(String s) {
        if (s != null) {
            String name = s.toLowerCase().trim();
            if (name.equals("black")) {
                return 0;
            }
            if (name.equals("blue")) {
                return 0x0000FF;
            }
            if (name.equals("cyan")) {
                return 0x00FFFF;
            }
            if (name.equals("gray") || name.equals("grey")) {
                return 0x808080;
            }
            if (name.equals("green")) {
                return 0x00FF00;
            }
            if (name.equals("magenta")) {
                return 0xFF00FF;
            }
            if (name.equals("red")) {
                return 0xFF0000;
            }
            if (!name.equals("white")) {
                if (!name.equals("yellow")) {
                    if (name.startsWith("#") && name.length() > 1) {
                        name = name.substring(1);
                    }
                    if (name.startsWith("0x") && name.length() > 2) {
                        name = name.substring(2);
                    }
                    return Integer.parseInt(name, 16);
                }
                return 0xFFFF00;
            }
        }
        return 0xFFFFFF;
    }

    /**
     * Brings a form row into the window and selects it. A row past bottomIndex becomes the new
     * bottom with paint switched bottom-up, and topIndex moves down one as an estimate; a row
     * above topIndex becomes the new top, with bottomIndex moved up one. A header or spacer that
     * is also the final row is shown but not selected.
     */
    private synchronized void ensureVisible(int index) {
        if (index <= bottomIndex) {
            if (index < this.topIndex) {
                this.topIndex = index;
                bottomIndex--;
            }
        } else {
            this.topIndex++;
            bottomIndex = index;
            panelWidth = 1;
        }
        if (getFormat(index) != 2 && getFormat(index) != 4 || index != itemCount() - 1) {
            selectedIndex = index;
        }
    }

    /**
     * Widens a list to fit a new row, up to innerWidth. The row needs 4 pixels, or 20 with an
     * icon, plus the text, 20 more for a checked sprite, and either the value width plus 8 or,
     * with no value, the badge width plus 20. Example: icon, text 50 and value 30 need 20 + 50 +
     * 30 + 8 = 108. Once the list is at innerWidth nothing more is measured.
     */
    private void measureItem(int icon, String text, String value, boolean checked, String badge) {
        if (fieldWidth < innerWidth) {
            int width;
            if (icon == -1) {
                width = 4 + AppCanvas.itemFont.stringWidth(text);
            } else {
                width = 20 + AppCanvas.itemFont.stringWidth(text);
            }
            if (checked) {
                width += 20;
            }
            if (value == null) {
                if (badge != null) {
                    width += AppCanvas.itemFont.stringWidth(badge) + 8 + 12;
                }
            } else {
                width += AppCanvas.itemFont.stringWidth(value) + 8;
            }
            if (width <= innerWidth) {
                if (width > fieldWidth) {
                    fieldWidth = width;
                    return;
                }
            } else {
                fieldWidth = innerWidth;
            }
        }
    }

    /**
     * Stores the caption as hint, null becoming empty, and widens the list to the caption width
     * plus 8 in the caption font, never past innerWidth and never narrower than it already is.
     */
    public void setTitleText(String text) {
        if (text != null) {
            this.hint = text;
            int width = 8 + AppCanvas.captionFont.stringWidth(text);
            if (fieldWidth != innerWidth) {
                if (width > innerWidth) {
                    fieldWidth = innerWidth;
                    return;
                }
                if (width > fieldWidth) {
                    fieldWidth = width;
                    return;
                }
            }
        } else {
            this.hint = "";
        }
    }

    /**
     * Returns s as is when it fits maxWidth, null for null, and otherwise the longest prefix that
     * fits together with "..." followed by that suffix. The first guess scales the character count
     * by (maxWidth - ellipsis width) / full width and is then stepped down or up one character at
     * a time. Example: 20 characters 120 wide, maxWidth 60 and ellipsis 9 give a guess of 51 * 20
     * / 120 = 8 characters.
     */
    public static String truncateWithEllipsis(String s, int maxWidth, Graphics graphics) {
        if (s != null) {
            int stringWidth = graphics.getFont().stringWidth(s);
            if (stringWidth > maxWidth) {
                int ellipsisWidth;
                // A bold font takes the bold ellipsis width.
                if (graphics.getFont().getStyle() == Font.STYLE_BOLD) {
                    ellipsisWidth = AppCanvas.boldEllipsisWidth;
                } else {
                    ellipsisWidth = AppCanvas.plainEllipsisWidth;
                }
                int count = (maxWidth - ellipsisWidth) * s.length() / stringWidth;
                int length = s.length();
                if (graphics.getFont().stringWidth(s.substring(0, count)) + ellipsisWidth > maxWidth) {
                    try {
                        // The guess was too long, so it shrinks until prefix plus ellipsis fit.
                        while (--count > 0
                                && graphics.getFont().stringWidth(s.substring(0, count)) + ellipsisWidth > maxWidth) {}
                    } catch (Exception e) {}
                    try {
                        return s.substring(0, count).concat("...");
                    } catch (Exception e) {
                        return s.concat("...");
                    }
                }
                // The guess fits, so characters are added until one more would not; count - 1 is
                // then the longest prefix that fits.
                try {
                    do {
                        if (++count > length) {
                            if (length <= s.length()) {
                                return s.substring(0, length).concat("...");
                            }
                            return s.concat("...");
                        }
                    } while (graphics.getFont().stringWidth(s.substring(0, count)) + ellipsisWidth <= maxWidth);
                } catch (Exception e) {}
                try {
                    return s.substring(0, count - 1).concat("...");
                } catch (Exception e) {
                    return s.concat("...");
                }
            }
            return s;
        }
        return null;
    }

    // wraps CJK text at any character and other text at spaces
    private static Vector wrapLines(String s, Font font, int width) {
        // A break falls at the first position where the line so far fits width but one more
        // character does not. When the character before it is from U+4E00 upwards the line breaks
        // right there; otherwise the position backs up to a space, which is left out of the
        // output. Whatever remains always ends as the final line.
        Vector lines = new Vector();
        int length = s.length();
        int start = 0;
        for (int pos = 0; pos <= length; pos++) {
            if (pos >= s.length()) {
                lines.addElement(s.substring(start, pos));
                break;
            }
            if (font.stringWidth(s.substring(start, pos)) <= width
                    && font.stringWidth(s.substring(start, pos + 1)) > width) {
                if (s.charAt(pos - 1) >= '\u4e00' && s.charAt(pos - 1) <= 171941) {
                    lines.addElement(s.substring(start, pos));
                    start = pos;
                } else {
                    for (; s.charAt(pos) != ' ' && s.charAt(pos - 1) != ' '; pos--) {}
                    if (s.charAt(pos) != ' ') {
                        if (s.charAt(pos - 1) == ' ') {
                            lines.addElement(s.substring(start, pos));
                            start = pos;
                        }
                    } else {
                        lines.addElement(s.substring(start, pos));
                        start = pos + 1;
                        pos = start;
                    }
                }
            }
        }
        return lines;
    }

    /**
     * Breaks text into lines no wider than width. Each pass takes either the text up to a fitting
     * newline or the longest prefix that fits, then backs up to just after the last separator
     * character when there is one; the taken part becomes a line and a newline right after it is
     * skipped. Example: "Hello, world" where "Hello, wo" fits gives "Hello, " and then "world". A
     * newline at position 0 gives an empty line, and any exception returns the lines built so far.
     */
    public static Vector formatText(String s, Font font, int width, String separators, int indent) {
        Vector lines = new Vector();
        int split = 1;
        try {
            while (true) {
                // the previous line length is the first guess for the next one
                int end = split;
                if (s.equals("")) {
                    return lines;
                }
                // A newline wins over width fitting only when the text before it fits. Example:
                // with width 100 and the first newline at 20, that line is taken as is when its
                // 20 chars are at most 100 wide.
                split = s.indexOf("\n");
                if (split > 0 && font.stringWidth(s.substring(0, split)) > width) {
                    split = -1;
                }
                found: {
                    if (split == -1) {
                        if (end <= s.length()) {
                            int step;
                            if (font.stringWidth(s.substring(0, end)) > width) {
                                step = -1;
                            } else {
                                step = 1;
                            }
                            if (end < s.length()) {
                                // The fit search steps one character at a time from the previous
                                // line's length until the prefix fits and one more character would
                                // not, or the text ends.
                                while (font.stringWidth(s.substring(0, end)) > width
                                        || font.stringWidth(s.substring(0, end + 1)) <= width) {
                                    end += step;
                                    if (end == s.length()) {
                                        break;
                                    }
                                }
                            }
                        } else {
                            end = s.length();
                        }
                        if (!separators.equals("")) {
                            if (end < s.length()) {
                                split = end;
                                // Walks back from the fit point to the last separator and splits
                                // just after it; with none in the line the split stays at the fit
                                // point.
                                do {
                                    if (separators.indexOf(s.substring(split - 1, split)) != -1) {
                                        break found;
                                    }
                                } while (--split != 0);
                                split = end;
                            } else {
                                split = end;
                            }
                        } else {
                            split = end;
                        }
                    }
                }
                lines.addElement(s.substring(0, split));
                if (split != s.length()) {
                    s = s.substring(split);
                    if (s.substring(0, 1).equals("\n")) {
                        s = s.substring(1);
                    }
                    continue;
                }
                s = "";
            }
        } catch (Exception e) {
            return lines;
        }
    }

    // splits a tag into space separated parts, keeping quoted values together
    public static Vector parseAttributes(String s) {
        // Cleans the tag first: "= " becomes "=", "<" goes, "/>" becomes ">" and ">" goes. Words
        // between spaces are then joined while the running count of double quotes is odd, so a
        // quoted value holding spaces stays one part. Example: <a href="x y" b=1> gives a, href="x
        // y" and b=1.
        int quotes = 0;
        int wordNumber = 1;
        Vector parts = new Vector(1);
        String cleaned = replaceText(replaceText(replaceText(replaceText(s, "= ", "="), "<", ""), "/>", ">"), ">", "");
        String pending = "";
        while (true) {
            int space = -1;
            int current = 1;
            // From the second word on, the scan resumes at the space saved in parseOffset before
            // the previous word instead of counting words from the start.
            if (wordNumber > 1) {
                current = wordNumber - 1;
                space = parseOffset;
            }
            String word;
            while (true) {
                int start = space;
                parseOffset = start;
                space = cleaned.indexOf(' ', start + 1);
                if (wordNumber == current) {
                    if (space == -1) {
                        word = cleaned.substring(start + 1, cleaned.length());
                    } else {
                        word = cleaned.substring(start + 1, space);
                    }
                    break;
                }
                if (space == -1) {
                    word = null;
                    break;
                }
                current++;
            }
            if (word == null) {
                break;
            }
            int pos = 0;
            int count = 0;
            do {
                pos = word.indexOf("\"", pos);
                if (pos == -1) {
                    break;
                }
                pos++;
                count++;
            } while (pos != word.length());
            quotes += count;
            if (pending.length() > 0) {
                word = pending + " " + word;
            }
            pending = word;
            if (quotes % 2 == 0) {
                parts.addElement(pending);
                pending = "";
            }
            wordNumber++;
        }
        return parts;
    }

    public static String resolveRelativeUrl(String base, String link) {
        if (link != null && base != null && !link.equals("")) {
            if (link.indexOf(":") == -1) {
                if (!base.trim().equals("") && !link.trim().equals("")) {
                    String host = urlHost(base, false);
                    String path = base.substring(host.length());
                    if (!host.startsWith("http")) {
                        if (link.startsWith(host)) {
                            return "http://" + link;
                        }
                        host = "http://" + host;
                    }
                    // Path segments start with an empty one before the first slash, so depth
                    // counts the directories; "/a/b/c.html" gives four segments, depth 3 and a
                    // kept prefix of "/a/b".
                    String[] segments = splitString(path, "/");
                    String prefix = "";
                    int depth = segments.length - 1;
                    if (!link.startsWith("?")) {
                        if (!link.startsWith("#")) {
                            if (!link.startsWith("//")) {
                                // Relative forms against base path "/a/b/c.html": "x.html" gives
                                // /a/b/x.html, "./x" gives /a/b/x, "." gives /a/b/, ".." gives
                                // /a/, and "../x" gives /a/x.
                                if (!link.startsWith("/")) {
                                    String suffix;
                                    if (!link.startsWith("..")) {
                                        if (link.startsWith(".")) {
                                            if (!link.equals(".")) {
                                                String[] parts = splitString(link, "/");
                                                int dots = -1;
                                                int count = parts.length;
                                                suffix = "";
                                                for (int index = 0; index < count; index++) {
                                                    if (!parts[index].equals(".")) {
                                                        suffix = suffix + "/" + parts[index];
                                                    } else {
                                                        dots++;
                                                    }
                                                }
                                                depth -= dots;
                                            } else {
                                                suffix = "/";
                                            }
                                        } else {
                                            suffix = "/" + link;
                                        }
                                    } else if (!link.equals("..")) {
                                        suffix = "";
                                        int ups = 0;
                                        String[] parts = splitString(link, "/");
                                        int count = parts.length;
                                        for (int index = 0; index < count; index++) {
                                            if (!parts[index].equals("..")) {
                                                suffix = suffix + "/" + parts[index];
                                            } else {
                                                ups++;
                                            }
                                        }
                                        depth -= ups;
                                    } else {
                                        suffix = "/";
                                        depth--;
                                    }
                                    for (int index = 1; index < depth; index++) {
                                        prefix = prefix + "/" + segments[index];
                                    }
                                    return host + prefix + suffix;
                                }
                                return host + link;
                            }
                            return "http:" + link;
                        }
                        // A fragment link replaces any fragment of the base path: "/p#s" with "#t"
                        // gives "/p#t".
                        int hash = path.indexOf("#");
                        if (hash != -1) {
                            return host + path.substring(0, hash) + link;
                        }
                        return host + path + link;
                    }
                    // A query link replaces any query of the base path: "/p?a=2" with "?q=1" gives
                    // "/p?q=1".
                    int query = path.indexOf("?");
                    if (query != -1) {
                        return host + path.substring(0, query) + link;
                    }
                    return host + path + link;
                }
                return "";
            }
            return link;
        }
        return base;
    }

    /**
     * A closed combo box on the given choices; unused and selected are ignored.
     */
    private synchronized void addComboBox(int unused, Vector choices, int selected, String label) {
        items.addElement(new MenuItem(true, 12, 0, 0, choices, false, 0, label));
    }

    /**
     * Appends a list row and updates the list width and body height; the items lock keeps it from
     * racing drawing and navigation that lock the same Vector.
     */
    public void addItem(int icon, String text, byte type, String value, int tag, boolean checked, String badge) {
        synchronized (items) {
            items.addElement(new MenuItem(icon, text, type, value, tag, null, badge, checked));
            trackItem(icon, text, value, checked, badge);
        }
    }

    /**
     * Appends a row with no icon and no value; its width is measured without them.
     */
    public void addPlainItem(int icon, String text, byte type, String value, int tag, boolean checked, String badge,
            boolean separator) {
        synchronized (items) {
            items.addElement(new MenuItem(-1, text, type, null, tag, badge, checked, separator));
            trackItem(-1, text, null, checked, badge);
        }
    }

    /**
     * Appends a type 1 row carrying a value and no icon.
     */
    public void addValueItem(String text, String badge, String value) {
        synchronized (items) {
            items.addElement(new MenuItem(-1, text, (byte) 1, value, -1, badge, false));
            trackItem(-1, text, null, false, null);
        }
    }

    public void addTextItem(String text, String value, boolean active) {
        synchronized (items) {
            items.addElement(new MenuItem(text, value, active));
            trackItem(-1, text, null, false, null);
        }
    }

    // a null text marks the previous entry with a separator line
    public void addEntry(String text, String value) {
        synchronized (items) {
            // Needs an earlier row before a null text, since lastElement on an empty Vector throws
            // NoSuchElementException.
            if (text == null) {
                ((MenuItem) items.lastElement()).separator = true;
            } else {
                items.addElement(new MenuItem(text, value, false));
                trackItem(-1, text, null, false, null);
            }
        }
    }

    /**
     * Inserts a row at position built from text and badge alone with an empty value, and updates
     * the list width and height as an append would.
     */
    public void insertItem(int icon, int position, String text, byte type, String value, String badge,
            boolean checked, String extra, boolean flag) {
        synchronized (items) {
            items.insertElementAt(new MenuItem(-1, text, (byte) 1, "", -1, badge, false), position);
            trackItem(-1, text, null, false, null);
        }
    }

    /**
     * Replaces the row at position and may widen the list; the row count is unchanged, so the body
     * height is left alone.
     */
    public void replaceItem(int position, int icon, String text, byte type, String value, int tag, String badge,
            boolean checked) {
        synchronized (items) {
            items.setElementAt(new MenuItem(icon, text, (byte) 1, value, tag, null, false), position);
            measureItem(icon, text, value, false, null);
        }
    }

    /**
     * A form field is three rows: a header, the input (type 0) under the same label, and a spacer.
     * updateFields finds inputs by that label.
     */
    private void addField(String label, String value) {
        this.items.addElement(new MenuItem(false, null, 2, label));
        this.items.addElement(new MenuItem(false, value, 0, label));
        this.items.addElement(new MenuItem(false, null, 4, null));
    }

    /**
     * Fills the two placeholders of localize(407) with step and total, such as "2" and "3", and
     * adds the text as a type-17 row with image 136.
     */
    private void addStepHeader(String step, String total) {
        String text = substitute(substitute(localize(407), step, "%a"), total, "%b");
        MenuItem item = new MenuItem(false, null, 17, text);
        item.image = getImage(136);
        items.addElement(item);
    }

    /**
     * Returns a theme image by id, caching the ids listed in the first switch in static fields;
     * any other id is decoded from theme data on every call. A decode failure or absent data gives
     * null, which is not cached, so it is tried again next time; ids 136 and 137 get a blank 1x1
     * image instead, so callers can read its size.
     */
    public static Image getImage(int id) {
        switch (id) {
            case 74:
                if (logoImage != null) {
                    return logoImage;
                }
                break;
            case 126:
                if (backgroundImage != null) {
                    return backgroundImage;
                }
                break;
            case 130:
                if (tileImage != null) {
                    return tileImage;
                }
                break;
            case 131:
                if (checkImage != null) {
                    return checkImage;
                }
                break;
            case 132:
                if (arrowImage != null) {
                    return arrowImage;
                }
                break;
            case 133:
                if (stripTileImage != null) {
                    return stripTileImage;
                }
                break;
            case 136:
                if (placeholderImage != null) {
                    return placeholderImage;
                }
                break;
            case 137:
                if (emptyImage != null) {
                    return emptyImage;
                }
                break;
            case 140:
                if (cachedImage != null) {
                    return cachedImage;
                }
                break;
            default:
                break;
        }
        byte[] bytes = AppCanvas.theme.getData((short) id);
        Image image;
        if (bytes == null) {
            image = null;
        } else {
            try {
                image = Image.createImage(bytes, 0, bytes.length);
            } catch (Exception e) {
                image = null;
                e.printStackTrace();
            }
        }
        switch (id) {
            case 74:
                logoImage = image;
                return image;
            case 126:
                backgroundImage = image;
                return image;
            case 130:
                tileImage = image;
                break;
            case 131:
                checkImage = image;
                return image;
            case 132:
                arrowImage = image;
                return image;
            case 133:
                stripTileImage = image;
                return image;
            case 136:
                if (image == null) {
                    image = Image.createImage(1, 1);
                }
                placeholderImage = image;
                return image;
            case 137:
                if (image == null) {
                    image = Image.createImage(1, 1);
                }
                emptyImage = image;
                return image;
            case 140:
                cachedImage = image;
                return image;
            default:
                break;
        }
        return image;
    }

    /**
     * Maps a colour slot to the item's colour methods, using MenuItem.defaultItem() for a null
     * item. Slot 6 is theme colour 112, or 0 when the theme lacks it; unknown slots take the
     * neutral colour.
     */
    public static int getTextColor(int index, MenuItem item) {
        if (item == null) {
            item = MenuItem.defaultItem();
        }
        switch (index) {
            case 0:
                return item.primaryColor();
            case 1:
                return item.secondaryColor();
            case 2:
                return item.neutralColor();
            case 3:
                return item.accentColor();
            case 4:
                return item.highlightColor();
            case 5:
                return item.borderColor();
            case 6:
                if (hasColour(112)) {
                    return getColour(112);
                }
                return 0;
            case 7:
                return item.shadowColor();
            default:
                return item.neutralColor();
        }
    }

    /**
     * Background counterpart: slots 0, 1, 3 and 4 take the alternate colours, 2, 5 and 7 match the
     * text colours, and slot 6 or any unknown slot falls to theme colour 112 or 0.
     */
    public static int getBackgroundColor(int index, MenuItem item) {
        if (item == null) {
            item = MenuItem.defaultItem();
        }
        switch (index) {
            case 0:
                return item.primaryAltColor();
            case 1:
                return item.secondaryAltColor();
            case 2:
                return item.neutralColor();
            case 3:
                return item.accentAltColor();
            case 4:
                return item.highlightAltColor();
            case 5:
                return item.borderColor();
            case 7:
                return item.shadowColor();
            default:
                if (hasColour(112)) {
                    return getColour(112);
                }
                return 0;
        }
    }

    /**
     * Subtracts the height a form row takes from a running budget; navigation uses it to decide
     * how many rows fit. Input-sized rows (0, 1, 3, 9, 12) take innerWidth + 2, text rows (2, 10)
     * lineHeight + 1, spacers 3, buttons firstVisible + 2, checkboxes boxHeight + 2 and the icon
     * row its box, image and 3. Type 17 takes the larger of its image height and a text row. An
     * unknown type returns 0, which resets the budget rather than subtracting.
     */
    private int subtractItemHeight(int index, int remaining) {
        switch (getFormat(index)) {
            case 0:
            case 1:
            case 3:
            case 9:
            case 12:
                return remaining - (innerWidth + 2);
            case 2:
            case 10:
                return remaining - (lineHeight + 1);
            case 4:
                return remaining - 3;
            case 5:
                return remaining - (firstVisible + 2);
            case 6:
                return remaining - (boxHeight + 2);
            case 15:
                return remaining - getItemImage(index).getHeight();
            case 16:
                return remaining - (innerWidth + 3 + contentHeight);
            case 17: {
                int left = remaining - getItemImage(index).getHeight();
                if (left < remaining - (lineHeight + 1)) {
                    return left;
                }
                return remaining - (lineHeight + 1);
            }
            default:
                return 0;
        }
    }

    /**
     * Repeats single-row steps; a count of zero or less does nothing.
     */
    public void stepDown(int count) {
        int step = 0;
        while (step < count) {
            step++;
            stepSelectionDown();
        }
    }

    public void stepUp(int count) {
        int step = 0;
        while (step < count) {
            step++;
            stepSelectionUp();
        }
    }

    /**
     * Sets the last visible list row from the first: the final row when all rows fit in gap, else
     * firstVisible + gap - 1.
     */
    private void clampScroll() {
        if (items.size() <= gap) {
            lastVisible = items.size() - 1;
            return;
        }
        lastVisible = firstVisible + gap - 1;
    }

    /**
     * Moves the picker highlight (gap) up one option. At the top of the shown range (lineHeight)
     * the range scrolls up with it; at option 0 it wraps to the last option with the range ending
     * there.
     */
    public void pickerUp() {
        if (gap == lineHeight) {
            if (lineHeight != 0) {
                gap--;
                lineHeight--;
                alignPickerTop();
                return;
            }
            gap = items.size() - 1;
            contentHeight = items.size() - 1;
            alignPickerBottom();
            return;
        }
        gap--;
    }

    /**
     * Moves the highlight down one option; at the end of the shown range (contentHeight) the range
     * scrolls down, and past the last option it wraps to option 0 with the range starting there.
     */
    public void pickerDown() {
        if (gap == contentHeight) {
            if (contentHeight != items.size() - 1) {
                gap++;
                contentHeight++;
                alignPickerBottom();
                return;
            }
            lineHeight = 0;
            gap = 0;
            alignPickerTop();
            return;
        }
        gap++;
    }

    /**
     * Highlights the checked option and chooses the range: an option within the first
     * MenuLayout.rows starts the range at 0, a later one ends it. Example with 5 rows and checked
     * option 7: the range is 3 to 7.
     */
    public void pickerReset() {
        gap = fieldWidth;
        if (gap < MenuLayout.rows) {
            lineHeight = 0;
            alignPickerTop();
            return;
        }
        contentHeight = gap;
        alignPickerBottom();
    }

    /**
     * Ends the range at contentHeight and starts it MenuLayout.rows - 1 earlier, not below 0.
     */
    private void alignPickerBottom() {
        if (contentHeight - (MenuLayout.rows - 1) > 0) {
            lineHeight = contentHeight - (MenuLayout.rows - 1);
            return;
        }
        lineHeight = 0;
    }

    /**
     * Starts the range at lineHeight and ends it MenuLayout.rows - 1 later, not past the last
     * option.
     */
    private void alignPickerTop() {
        if (lineHeight + (MenuLayout.rows - 1) < items.size() - 1) {
            contentHeight = lineHeight + (MenuLayout.rows - 1);
            return;
        }
        contentHeight = items.size() - 1;
    }

    /**
     * After measuring, the list body grows by one row height per row until rows exceed gap, then
     * stays at bottomIndex, the body limit the list constructor set. Example with gap 10: four
     * rows give 4 * lineHeight.
     */
    private void trackItem(int icon, String text, String value, boolean checked, String badge) {
        measureItem(icon, text, value, checked, badge);
        if (items.size() > gap) {
            contentHeight = bottomIndex;
            return;
        }
        contentHeight += lineHeight;
    }

    // icons are 12x12 cells, four to a column of the sheet
    public static void drawSprite(Graphics graphics, int index, int x, int y, int anchor) {
        // Loads the sheet on first use. Example: index 69 is column 17, row 1, so its cell starts
        // at x 204, y 12.
        if (iconSheet == null) {
            iconSheet = getImage(129);
        }
        graphics.drawRegion(iconSheet, index / 4 * 12, index % 4 * 12, 12, 12, Sprite.TRANS_NONE, x, y, anchor);
    }

    /**
     * A non-negative anchor places the image at the screen's horizontal centre with that anchor; a
     * negative one puts it top-left at x 6. Returns image height plus 2.
     */
    private static int drawCenteredImage(Graphics graphics, Image image, int x, int y, int anchor) {
        if (anchor >= 0) {
            graphics.drawImage(image, AppCanvas.screenWidth / 2, y, anchor);
        } else {
            graphics.drawImage(image, 6, y, Graphics.TOP | Graphics.LEFT);
        }
        return image.getHeight() + 2;
    }

    /**
     * Sprite 61 when right is set, else 60.
     */
    public static void drawArrow(Graphics graphics, boolean right, int x, int y) {
        int sprite;
        if (right) {
            sprite = 61;
        } else {
            sprite = 60;
        }
        drawSprite(graphics, sprite, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sprite 63 when down is set, else 62.
     */
    public static void drawChevron(Graphics graphics, boolean down, int x, int y) {
        int sprite;
        if (!down) {
            sprite = 62;
        } else {
            sprite = 63;
        }
        drawSprite(graphics, sprite, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawDownArrow(Graphics graphics, int x, int y) {
        drawSprite(graphics, 69, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawUpArrow(Graphics graphics, int x, int y) {
        drawSprite(graphics, 68, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public synchronized void setItemTitle(int index, String text) {
        ((MenuItem) items.elementAt(index)).text = text;
    }

    public synchronized void setItemValue(int index, String value) {
        ((MenuItem) items.elementAt(index)).value = value;
    }

    public synchronized void setItemChecked(int index, boolean active) {
        ((MenuItem) items.elementAt(index)).active = active;
    }

    /**
     * restoreChoice and storeChoice copy a combo box's choice from and to savedChoiceIndex,
     * letting a caller put back the choice it stored.
     */
    public synchronized void restoreChoice(int index) {
        ((MenuItem) items.elementAt(index)).choiceIndex = ((MenuItem) items.elementAt(index)).savedChoiceIndex;
    }

    public synchronized void storeChoice(int index) {
        ((MenuItem) items.elementAt(index)).savedChoiceIndex = ((MenuItem) items.elementAt(index)).choiceIndex;
    }

    /**
     * Fills the first %s; see substitute.
     */
    public static String formatArg(String s, String arg) {
        return substitute(s, arg, "%s");
    }

    public synchronized int itemCount() {
        return items.size();
    }

    public int size() {
        return items.size();
    }

    public synchronized int getSelectedIndex() {
        return selectedIndex;
    }

    public String getHint() {
        return hint;
    }

    public static synchronized boolean saveMediaTable(Hashtable table) {
        return writeMediaTable(table);
    }

    /**
     * Returns the slot-6 text colour: theme colour 112, or 0 without it.
     */
    public static int defaultColor(int index) {
        return getTextColor(6, null);
    }

    /**
     * Integer division rounding up when a positive remainder is left: 7 and 3 give 3, 6 and 3 give
     * 2. A negative value leaves no positive remainder and truncates toward zero, and a divisor of
     * 0 throws ArithmeticException.
     */
    public static int ceilDiv(int value, int divisor) {
        if (value % divisor > 0) {
            return value / divisor + 1;
        }
        return value / divisor;
    }

    /**
     * True when the file connection version property is set.
     */
    public static boolean hasFileApi() {
        try {
            if (System.getProperty("microedition.io.file.FileConnection.version") == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True only when the media version property exists and supports.video.capture is exactly
     * "true".
     */
    public static boolean hasVideoCapture() {
        try {
            if (System.getProperty("microedition.media.version") == null) {
                return false;
            }
            String property;
            if (System.getProperty("supports.video.capture") != null) {
                property = System.getProperty("supports.video.capture");
            } else {
                property = "";
            }
            if (!"true".equals(property)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String hostOf(String url) {
        return urlHost(url, true);
    }

    /**
     * Draws a plain framed box with a 2-pixel border from x 0 through drawFramedBox.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int border, int width, int height, boolean filled,
            boolean highlighted) {
        drawFramedBox(graphics, 0, y, 2, width, height, false, highlighted, 0xFFFFFF, null, 0);
    }

    /**
     * Fills a border-coloured box, fills the inside 2 pixels in with color, then puts a
     * border-coloured pixel at each inner corner so the corners look rounded. The clip is left on
     * the inside.
     */
    public static void drawRoundedPanel(Graphics graphics, int x, int y, int border, int width, int height,
            Image image, int color, boolean highlighted) {
        graphics.setClip(0, y, width, height);
        graphics.setColor(getColour(124));
        graphics.fillRect(0, y, width, height);
        graphics.setClip(2, y + 2, width - 4, height - 4);
        graphics.setColor(color);
        graphics.fillRect(2, y + 2, width - 4, height - 4);
        graphics.setColor(getColour(124));
        graphics.drawLine(2, y + 2, 2, y + 2);
        graphics.drawLine(2, y + height - 4 + 1, 2, y + height - 4 + 1);
        graphics.drawLine(width - 4 + 1, y + 2, width - 4 + 1, y + 2);
        graphics.drawLine(width - 4 + 1, y + height - 4 + 1, width - 4 + 1, y + height - 4 + 1);
    }

    /**
     * Draws only those four corner pixels, for use after content has covered them.
     */
    public static void drawCornerDots(Graphics graphics, int x, int y, int border, int width, int height) {
        graphics.setColor(getColour(124));
        graphics.drawLine(2, y + 2, 2, y + 2);
        graphics.drawLine(2, y + height - 4 + 1, 2, y + height - 4 + 1);
        graphics.drawLine(width - 4 + 1, y + 2, width - 4 + 1, y + 2);
        graphics.drawLine(width - 4 + 1, y + height - 4 + 1, width - 4 + 1, y + height - 4 + 1);
    }

    /**
     * Light on the left and top, dark on the right and bottom; each line stops a pixel short so
     * the corners stay open.
     */
    public static void drawBorder(Graphics graphics, int left, int right, int top, int bottom, int light, int dark) {
        graphics.setColor(light);
        graphics.drawLine(left, bottom - 1, left, top + 1);
        graphics.drawLine(left + 1, top, right - 1, top);
        graphics.setColor(dark);
        graphics.drawLine(right, top + 1, right, bottom - 1);
        graphics.drawLine(right - 1, bottom, left + 1, bottom);
    }

    /**
     * Fills columns left to right - 1 and rows top + 1 to bottom - 1, then draws the border round
     * them.
     */
    public static void drawFilledBorder(Graphics graphics, int left, int right, int top, int bottom, int fill,
            int light, int dark) {
        graphics.setColor(fill);
        graphics.fillRect(left, top + 1, right - left, bottom - top - 1);
        drawBorder(graphics, left, right, top, bottom, light, dark);
    }

    /**
     * Focus marker: two nested rectangles in colour 51 inside the box, then the top inner line
     * redrawn in colour 50.
     */
    public static void drawCorners(Graphics graphics, int left, int right, int top, int bottom) {
        graphics.setColor(getColour(51));
        graphics.drawRect(left + 1, top + 1, right - left - 2, bottom - top - 2);
        graphics.drawRect(left + 2, top + 2, right - left - 4, bottom - top - 4);
        graphics.setColor(getColour(50));
        graphics.drawLine(left + 1, top + 1, right - 1, top + 1);
    }

    /**
     * Returns lineHeight + 1, the height subtractItemHeight charges type 2.
     */
    private int drawHeaderText(Graphics graphics, String s, int y) {
        graphics.setColor(getColour(48));
        graphics.setFont(AppCanvas.itemFont);
        graphics.drawString(s, 4, y + lineHeight / 2 - AppCanvas.fontHeight(graphics) / 2,
                Graphics.TOP | Graphics.LEFT);
        return lineHeight + 1;
    }

    /**
     * Clears the icon sheet and every cached image, so the next lookup reloads from the current
     * theme.
     */
    public static void releaseImages() {
        iconSheet = null;
        checkImage = null;
        backgroundImage = null;
        logoImage = null;
        arrowImage = null;
        tileImage = null;
        stripTileImage = null;
        cachedImage = null;
        placeholderImage = null;
        emptyImage = null;
    }

    /**
     * Draws a combo box, and when it is open and focused its option list. The closed box shows the
     * current choice and a down arrow (sprite 69). An open list drops below a box in the upper
     * half with as many rows as fit beneath, scrolled only when the choice would fall below them;
     * in the lower half it opens upwards with the window ending on the choice where possible.
     * Returns innerWidth + 2.
     */
    private int drawChoiceList(Graphics graphics, int x, int y, boolean focused, Vector choices, int choiceIndex,
            boolean open, int width) {
        int boxWidth;
        if (width != 0) {
            boxWidth = width;
        } else {
            boxWidth = this.fieldWidth;
        }
        int right = 4 + boxWidth;
        drawFilledBorder(graphics, 4, right, y, y + innerWidth, getColour(49), getColour(52), getColour(53));
        if (focused && !open) {
            drawCorners(graphics, 4, 4 + this.fieldWidth, y, y + innerWidth);
        }
        if (!open || !focused) {
            drawSprite(graphics, 69, right - 12, y, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setFont(AppCanvas.itemFont);
        graphics.setColor(getColour(47));
        if (choiceIndex >= 0) {
            graphics.drawString(truncateWithEllipsis(((ChoiceOption) choices.elementAt(choiceIndex)).label,
                    this.fieldWidth, graphics), 8, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (open && focused) {
            // the open list drops down in the lower half of the screen and up in the upper half
            int listTop = y + innerWidth;
            int rows;
            // Example: screen height 320, box height 18 and box at y 100 put the list at 118 with
            // 11 rows below.
            if (y <= AppCanvas.screenHeight / 2) {
                rows = (AppCanvas.screenHeight - innerWidth - y) / innerWidth;
            } else {
                rows = (y - AppCanvas.topMargin) / innerWidth;
                listTop = y - rows * innerWidth;
            }
            int first = 0;
            int last;
            if (y > AppCanvas.screenHeight / 2) {
                rows--;
                if (choiceIndex - rows >= 0) {
                    first = choiceIndex - rows;
                } else {
                    first = 0;
                }
                if (first + rows > choices.size() - 1) {
                    last = choices.size() - 1;
                } else {
                    last = first + rows;
                }
            } else if (choiceIndex + 1 > (AppCanvas.screenHeight - listTop) / innerWidth) {
                first = choiceIndex + 1 - rows;
                if (first + rows - 1 > choices.size() - 1) {
                    last = choices.size() - 1;
                } else {
                    last = first + rows - 1;
                }
            } else if (rows - 1 > choices.size() - 1) {
                last = choices.size() - 1;
            } else {
                last = rows - 1;
            }
            int rowY = listTop;
            int listHeight = innerWidth * (last - first + 1);
            for (int option = first; option <= last; option++) {
                if (option == choiceIndex) {
                    graphics.setColor(getColour(55));
                } else {
                    graphics.setColor(getColour(54));
                }
                graphics.fillRect(4, rowY, boxWidth, innerWidth);
                if (option != choiceIndex) {
                    graphics.setColor(getColour(57));
                } else {
                    graphics.setColor(getColour(56));
                }
                graphics.drawString(truncateWithEllipsis(((ChoiceOption) choices.elementAt(option)).label,
                        this.fieldWidth - 4 - 12, graphics), 20, rowY + 2, Graphics.TOP | Graphics.LEFT);
                if (((ChoiceOption) choices.elementAt(option)).separator) {
                    int dashX = 4;
                    // A separator option gets a dashed line along its row's bottom: 4-pixel dashes
                    // every 5 pixels across the field width.
                    for (int dash = 0; dash < 100 && dashX + 3 <= this.fieldWidth + 4; dash++, dashX += 5) {
                        graphics.setColor(getColour(58));
                        graphics.drawLine(dashX, rowY + innerWidth - 1, dashX + 3, rowY + innerWidth - 1);
                    }
                }
                rowY += innerWidth;
            }
            graphics.setColor(getColour(55));
            graphics.drawRect(4, listTop, boxWidth, listHeight);
            // Arrows mark options hidden above or below the window.
            if (first > 0) {
                int arrowX = boxWidth - 10;
                int arrowY;
                if (y <= AppCanvas.screenHeight / 2) {
                    arrowY = y + 18;
                } else {
                    arrowY = listTop + 2;
                }
                drawUpArrow(graphics, arrowX, arrowY);
            }
            if (last < choices.size() - 1) {
                int arrowX = boxWidth - 10;
                int arrowY;
                if (y <= AppCanvas.screenHeight / 2) {
                    arrowY = listTop + listHeight - 12;
                } else {
                    arrowY = y - 12;
                }
                drawDownArrow(graphics, arrowX, arrowY);
            }
        }
        return innerWidth + 2;
    }

    /**
     * Draws the option picker 4 pixels from the right edge, topIndex wide, showing options
     * lineHeight to contentHeight with the highlight on gap and sprite 1 on the checked option
     * (fieldWidth). When all options fit on screen it starts at the anchor y in firstVisible and
     * moves up a row at a time until it no longer passes the screen bottom, stopping at topMargin;
     * otherwise it is centred.
     */
    public void drawPicker(Graphics graphics) {
        int listHeight = MenuLayout.rows * MenuLayout.rowHeight;
        int left = AppCanvas.screenWidth - topIndex - 4;
        int top;
        if (items.size() * MenuLayout.rowHeight < AppCanvas.screenHeight) {
            int shift;
            // Example: rows of 20, 5 rows, anchor 250, screen height 300 and top margin 20: shifts
            // 0 to 2 still pass 300, shift 3 gives 190 + 100 = 290, so the list starts at 190.
            for (shift = 0; firstVisible - shift * MenuLayout.rowHeight >= AppCanvas.topMargin
                    && firstVisible + MenuLayout.rows * MenuLayout.rowHeight - shift * MenuLayout.rowHeight
                            > AppCanvas.screenHeight;
                    shift++) {}
            top = firstVisible - shift * MenuLayout.rowHeight;
            // When the loop stopped because the start went above topMargin, one row is given back.
            if (top < AppCanvas.topMargin) {
                top += MenuLayout.rowHeight;
            }
        } else {
            top = AppCanvas.screenHeight / 2 - listHeight / 2 + 2;
        }
        int rowY = top;
        int index = this.lineHeight;
        while (index <= contentHeight) {
            if (index == gap) {
                graphics.setColor(getColour(55));
            } else {
                graphics.setColor(getColour(54));
            }
            graphics.fillRect(left, rowY, topIndex, MenuLayout.rowHeight);
            if (index == gap) {
                graphics.setColor(getColour(56));
            } else {
                graphics.setColor(getColour(57));
            }
            graphics.setFont(AppCanvas.itemFont);
            graphics.drawString(truncateWithEllipsis(((ChoiceOption) items.elementAt(index)).label,
                    topIndex - 4 - MenuLayout.rowHeight, graphics), left + 4 + 12, rowY, Graphics.TOP | Graphics.LEFT);
            if (index == fieldWidth) {
                drawSprite(graphics, 1, left + MenuLayout.rowHeight / 2 - 6, rowY + (MenuLayout.rowHeight - 12) / 2,
                        Graphics.TOP | Graphics.LEFT);
            }
            index++;
            rowY += MenuLayout.rowHeight;
        }
        if (this.lineHeight != 0) {
            drawUpArrow(graphics, AppCanvas.screenWidth - 2 - 13, top);
        }
        if (contentHeight != items.size() - 1) {
            drawDownArrow(graphics, AppCanvas.screenWidth - 2 - 13, rowY - 11);
        }
        graphics.setColor(getColour(58));
        graphics.drawRect(left, top, topIndex, (contentHeight - this.lineHeight + 1) * MenuLayout.rowHeight);
    }

    /**
     * Draws a pop-up list standing on bottomOffset: a caption strip panelWidth tall holding hint,
     * then rows firstVisible to lastVisible, lineHeight each. A row may carry an icon sprite,
     * sprite 59 at the right when active, and a right-aligned value or, failing that, a badge in a
     * 12-pixel box. Tiled strips mark rows hidden above or below.
     */
    public void drawList(Graphics graphics, int x, int bottomOffset) {
        synchronized (items) {
            int top = AppCanvas.screenHeight - contentHeight - panelWidth - bottomOffset;
            graphics.setClip(x - 1, top - 1, fieldWidth + 2, contentHeight + panelWidth + 2);
            graphics.setColor(getColour(31));
            graphics.drawLine(x, top, x + fieldWidth - 1, top);
            graphics.fillRect(x - 1, top + 1, fieldWidth + 2, contentHeight + panelWidth - 2);
            graphics.drawLine(x, top + contentHeight + panelWidth - 1, x + fieldWidth - 1,
                    top + contentHeight + panelWidth - 1);
            graphics.drawLine(x, top + panelWidth - 1, x + fieldWidth - 1, top + panelWidth - 1);
            graphics.setColor(getColour(21));
            graphics.fillRect(x, top + 1, fieldWidth, contentHeight + panelWidth - 2);
            graphics.setFont(AppCanvas.captionFont);
            graphics.setColor(getColour(22));
            graphics.drawString(truncateWithEllipsis(hint, fieldWidth - 8, graphics), x + 4,
                    top + panelWidth / 2 - graphics.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            int rowY = top + panelWidth;
            int index = this.firstVisible;
            while (true) {
                // used counts the pixels taken by icon, padding, sprite and value or badge, so the
                // title is truncated to what is left.
                int used = 0;
                if (index > lastVisible) {
                    break;
                }
                graphics.setFont(AppCanvas.itemFont);
                if (index != selectedIndex) {
                    graphics.setColor(getColour(23));
                } else {
                    graphics.setColor(getColour(24));
                }
                graphics.fillRect(x, rowY, fieldWidth, lineHeight);
                if (iconAt(index) != -1) {
                    used = 16;
                    drawSprite(graphics, iconAt(index), x + 4, rowY + lineHeight / 2 - 6, Graphics.TOP | Graphics.LEFT);
                }
                int rightPad = 4;
                used += 4;
                int textX = x + used;
                if (isItemEnabled(index)) {
                    rightPad = 16;
                    drawSprite(graphics, 59, x + fieldWidth - 12, rowY + lineHeight / 2 - 6,
                            Graphics.TOP | Graphics.LEFT);
                    used += 12;
                }
                if (getItemValue(index) != null) {
                    int valueWidth = graphics.getFont().stringWidth(getItemValue(index));
                    if (index == selectedIndex) {
                        graphics.setColor(getColour(25));
                    } else {
                        graphics.setColor(getColour(26));
                    }
                    if (isItemGreyed(index)) {
                        graphics.setColor(getColour(30));
                    }
                    graphics.drawString(getItemValue(index), x + fieldWidth - valueWidth - rightPad + 4,
                            rowY + lineHeight / 2 - graphics.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
                    used += valueWidth;
                } else if (getBadge(index) != null) {
                    if (index == selectedIndex) {
                        graphics.setColor(getColour(29));
                    } else {
                        graphics.setColor(getColour(28));
                    }
                    graphics.drawRect(x + fieldWidth - 14 - rightPad + 4, rowY + lineHeight / 2 - 6, 12, 12);
                    graphics.drawString(getBadge(index), x + fieldWidth - 14 - rightPad + 4 + 6,
                            rowY + lineHeight / 2 + graphics.getFont().getHeight() / 2,
                            Graphics.BOTTOM | Graphics.HCENTER);
                    used += 18;
                }
                String text = truncateWithEllipsis(getItemTitle(index), fieldWidth - used, graphics);
                if (!isItemGreyed(index)) {
                    if (index == selectedIndex) {
                        graphics.setColor(getColour(25));
                    } else {
                        graphics.setColor(getColour(26));
                    }
                } else {
                    graphics.setColor(getColour(30));
                }
                graphics.drawString(text, textX, rowY + lineHeight / 2 - graphics.getFont().getHeight() / 2,
                        Graphics.TOP | Graphics.LEFT);
                // A separator row gets a line in colour 32 along its bottom.
                if (((MenuItem) items.elementAt(index)).separator) {
                    graphics.setColor(getColour(32));
                    graphics.drawLine(x, rowY + lineHeight - 1, x + fieldWidth - 1, rowY + lineHeight - 1);
                }
                index++;
                rowY += lineHeight;
            }
        }
        if (this.firstVisible != 0) {
            drawTiledStrip(graphics, x, AppCanvas.screenHeight - contentHeight - bottomOffset, fieldWidth, 8, 0);
        }
        if (lastVisible != items.size() - 1) {
            drawTiledStrip(graphics, x, AppCanvas.screenHeight - 8 - bottomOffset, fieldWidth, 8, 1);
        }
        // Resets the clip that the row drawing and tiled strips narrowed, then draws the bottom
        // edge line.
        graphics.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
        graphics.setColor(getColour(31));
        graphics.drawLine(x, AppCanvas.screenHeight - bottomOffset - 1, x + fieldWidth - 1,
                AppCanvas.screenHeight - bottomOffset - 1);
    }

    /**
     * Draws a centred dialog: a caption strip contentHeight tall with the hint, then a body
     * boxHeight tall with iconImage at the left and text lines fieldWidth to bottomIndex beside
     * it, gap apart. topIndex 2 picks colours 38 to 42 instead of 33 to 37. Scroll arrows appear
     * when lines are hidden above (fieldWidth above 0) or below.
     */
    public void drawDialog(Graphics graphics, int flags) {
        synchronized (items) {
            int left = AppCanvas.screenWidth / 2 - panelWidth / 2;
            int top = AppCanvas.screenHeight / 2 - (boxHeight + contentHeight) / 2;
            graphics.setClip(left - 1, top - 1, panelWidth + 2, boxHeight + contentHeight + 2);
            if (topIndex == 2) {
                graphics.setColor(getColour(38));
            } else {
                graphics.setColor(getColour(33));
            }
            graphics.drawLine(left, top, left + panelWidth - 1, top);
            graphics.fillRect(left - 1, top + 1, panelWidth + 2, boxHeight + contentHeight - 1);
            graphics.drawLine(left, top + boxHeight + contentHeight, left + panelWidth - 1,
                    top + boxHeight + contentHeight);
            if (topIndex != 2) {
                graphics.setColor(getColour(37));
            } else {
                graphics.setColor(getColour(42));
            }
            graphics.fillRect(left, top + contentHeight, panelWidth, boxHeight);
            graphics.setFont(AppCanvas.itemFont);
            if (topIndex == 2) {
                graphics.setColor(getColour(39));
            } else {
                graphics.setColor(getColour(34));
            }
            String caption = truncateWithEllipsis(hint, panelWidth - 12, graphics);
            int captionY = top + contentHeight / 2 - AppCanvas.itemFont.getHeight() / 2 + 1;
            graphics.drawString(caption, left + panelWidth / 2, captionY, Graphics.TOP | Graphics.HCENTER);
            int imageY = AppCanvas.screenHeight / 2 - (boxHeight + contentHeight) / 2 + contentHeight + 1;
            graphics.drawImage(iconImage, left + 5, imageY, Graphics.TOP | Graphics.LEFT);
            int textX = left + (innerWidth + 5);
            int lineY = AppCanvas.screenHeight / 2 - (boxHeight + contentHeight) / 2 + contentHeight;
            for (int line = this.fieldWidth; line <= bottomIndex; line++) {
                graphics.setFont(AppCanvas.itemFont);
                String text = items.elementAt(line).toString();
                if (topIndex != 2) {
                    graphics.setColor(getColour(35));
                } else {
                    graphics.setColor(getColour(40));
                }
                if (bottomIndex == 0) {
                    lineY = lineY + boxHeight / 2 - AppCanvas.itemFont.getHeight() / 2;
                }
                graphics.drawString(text, textX + 5, lineY, Graphics.TOP | Graphics.LEFT);
                lineY += gap;
            }
            if (this.fieldWidth > 0) {
                drawUpArrow(graphics, textX + panelWidth - mode,
                        AppCanvas.screenHeight / 2 - (boxHeight + contentHeight) / 2 + contentHeight + 1);
            }
            if (bottomIndex < items.size() - 1) {
                drawDownArrow(graphics, textX + panelWidth - mode, lineY - mode);
            }
        }
    }

    /**
     * Sets dialog metrics: the icon's size gives lineHeight and innerWidth, the caption strip is
     * padding plus a text line, lines are padding + 6 apart, 12 pixels are kept for arrows, and
     * the dialog is the screen width less 15. firstVisible holds the most lines: 14/16 of the
     * available height over the spacing, less one. Example: available height 200 and padding 10
     * give 168 / 16 - 1 = 9 lines.
     */
    private void initLayout() {
        if (iconImage == null) {
            if (topIndex != 2) {
                iconImage = getImage(136);
            } else {
                iconImage = getImage(137);
            }
        }
        lineHeight = iconImage.getHeight();
        innerWidth = iconImage.getWidth();
        contentHeight = AppCanvas.padding + AppCanvas.itemFont.getHeight();
        gap = AppCanvas.padding + 6;
        mode = 12;
        visibleRows = AppCanvas.screenWidth - 15;
        firstVisible = AppCanvas.availableHeight / 16 * 14 / gap - 1;
        items = new Vector();
        panelWidth = visibleRows;
    }

    /**
     * Builds a form for the given mode: shared metrics first, then mode-specific rows, then the
     * initial window and focus. Text wraps to the screen width less 6 and input boxes are 20
     * pixels narrower; input, checkbox and text rows are one font height plus 2, and buttons plus
     * 4. A mode with no case gets no rows.
     */
    private void initMenu(String title, int mode, String value, Vector options) {
        items = new Vector();
        lastVisible = AppCanvas.screenWidth - 6;
        fieldWidth = lastVisible - 20;
        gap = AppCanvas.padding + 6;
        int rowHeight = AppCanvas.canvasGraphics.getFont().getHeight() + 2;
        boxHeight = rowHeight;
        innerWidth = rowHeight;
        lineHeight = rowHeight;
        firstVisible = AppCanvas.canvasGraphics.getFont().getHeight() + 4;
        this.title = title;
        this.mode = mode;
        // The header gradient has one colour per header pixel row, which paint reads.
        headerColors = gradientColors(getColour(62), getColour(63), gap);
        switch (mode) {
            case 1: {
                // visibleRows sizes paint's combo slot arrays; this mode has two combo boxes,
                // while modes 52 and 57 with one set it to 1.
                visibleRows = 2;
                items.addElement(new MenuItem(false, null, 2, localize(188)));
                Vector choices = new Vector();
                // Options come from AppCanvas.itemTable rows of kind 2, each valued by its id.
                if (AppCanvas.itemTable != null && !AppCanvas.itemTable.isEmpty()) {
                    Enumeration enumeration = AppCanvas.itemTable.elements();
                    while (enumeration.hasMoreElements()) {
                        MenuItem item = (MenuItem) enumeration.nextElement();
                        if (item.kind == 2) {
                            choices.addElement(new ChoiceOption(item.label, String.valueOf(item.id), false));
                        }
                    }
                }
                addComboBox(0, choices, 0, localize(188));
                items.addElement(new MenuItem(false, null, 2, localize(328)));
                items.addElement(new MenuItem(false, value, 0, localize(328)));
                items.addElement(new MenuItem(false, null, 2, localize(17)));
                addComboBox(0, buildGroupChoices(options), 0, localize(134));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 5, localize(10)));
                break;
            }
            case 9: {
                addField(localize(104), null);
                addField(localize(197), null);
                addWrappedLines(localize(199));
                items.addElement(new MenuItem(false, null, 9, localize(199)));
                String[] names = AppCanvas.savedNames();
                if (names != null && names.length > 0) {
                    for (int index = 0; index < names.length; index++) {
                        addField(names[index], null);
                    }
                }
                items.addElement(new MenuItem(false, null, 5, localize(322)));
                break;
            }
            case 13: {
                addField(localize(285), TimeUtil.FIELD_TYPE);
                addField(localize(233), TimeUtil.FIELD_VALUE);
                addWrappedCheckbox(localize(306), AppCanvas.selectedMode == 2, localize(306));
                addWrappedCheckbox(localize(148), AppCanvas.selectedMode == 1, localize(148));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 5, localize(82)));
                break;
            }
            case 14:
                addWrappedLines(localize(355));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(true, AppCanvas.savedValue, 9, localize(199)));
                items.addElement(new MenuItem(false, null, 5, localize(88)));
                break;
            case 15: {
                addField(localize(328), null);
                items.addElement(new MenuItem(false, null, 2, localize(227)));
                items.addElement(new MenuItem(false, null, 1, localize(227)));
                addWrappedCheckbox(localize(252), Config.settings.getInteger((short) 8).intValue() == 1, localize(252));
                addWrappedCheckbox(localize(27), Config.settings.getInteger((short) 5).intValue() == 1, localize(27));
                addWrappedCheckbox(localize(184), Config.settings.getInteger((short) 7).intValue() == 1, localize(184));
                addWrappedCheckbox(localize(417), Config.getFlag(25) == 1, localize(416));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 5, localize(183)));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 10, localize(127)));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 10, localize(247)));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 10, localize(86)));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 10, localize(56)));
                break;
            }
            case 23:
                addWrappedLines(localize(161));
                addWrappedLines(localize(199));
                items.addElement(new MenuItem(false, null, 9, localize(199)));
                addField(localize(357), Config.settings.getString((short) 1));
                items.addElement(new MenuItem(false, null, 5, localize(156)));
                break;
            case 30:
                addStepHeader("2", "3");
                // With a value, it is shown as a header instead of an editable input.
                if (value != null) {
                    String label = localize(328);
                    items.addElement(new MenuItem(false, null, 2, label));
                    items.addElement(new MenuItem(false, value, 2, value));
                    items.addElement(new MenuItem(false, null, 4, null));
                } else {
                    addField(localize(328), null);
                }
                items.addElement(new MenuItem(false, null, 2, localize(227)));
                items.addElement(new MenuItem(false, null, 1, localize(227)));
                items.addElement(new MenuItem(false, null, 2, localize(199) + "*"));
                items.addElement(new MenuItem(true, hint, 9, localize(199)));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 2, localize(116)));
                items.addElement(new MenuItem(false, null, 16, localize(268)));
                // The icon row's height must be known before the window is measured below, so it
                // is taken from the image now.
                if (iconImage != null) {
                    contentHeight = iconImage.getHeight();
                } else {
                    contentHeight = 0;
                }
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 4, null));
                addWrappedCheckbox(localize(150), true, "TC");
                items.addElement(new MenuItem(false, null, 10, localize(307)));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 5, localize(304)));
                items.addElement(new MenuItem(false, null, 10, localize(145)));
                addWrappedLines(localize(229));
                break;
            case 36: {
                int end;
                // Each line of value becomes wrapped text rows; an empty line becomes a spacer.
                for (int start = 0; start < value.length(); start = end + 1) {
                    end = value.indexOf("\n", start);
                    if (end == -1) {
                        addWrappedLines(value.substring(start, value.length()));
                        break;
                    }
                    if (value.substring(start, end) != null && value.substring(start, end).length() != 0) {
                        addWrappedLines(value.substring(start, end));
                    } else {
                        items.addElement(new MenuItem(false, null, 4, null));
                    }
                }
                break;
            }
            case 40:
                addWrappedLines(localize(310));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(true, AppCanvas.savedValue, 9, localize(199)));
                items.addElement(new MenuItem(false, null, 5, localize(88)));
                break;
            case 41:
                addStepHeader("3", "3");
                items.addElement(new MenuItem(false, null, 4, null));
                addField(localize(387), null);
                items.addElement(new MenuItem(false, null, 5, localize(412)));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 10, localize(262)));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 10, localize(410)));
                break;
            case 43: {
                MenuItem item = new MenuItem(false, null, 15, "");
                item.image = getImage(122);
                item.anchor = Graphics.TOP | Graphics.HCENTER;
                items.addElement(item);
                addWrappedLines(localize(408));
                items.addElement(new MenuItem(false, null, 5, localize(183)));
                items.addElement(new MenuItem(false, null, 5, localize(248)));
                items.addElement(new MenuItem(false, null, 5, localize(56)));
                break;
            }
            case 49:
                addWrappedLines(localize(341));
                break;
            case 52:
                items.addElement(new MenuItem(false, null, 2, localize(228)));
                items.addElement(new MenuItem(false, null, 9, localize(199)));
                visibleRows = 1;
                addField(localize(212), null);
                items.addElement(new MenuItem(false, null, 2, localize(17)));
                addComboBox(0, buildGroupChoices(options), 0, localize(134));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 5, localize(10)));
                break;
            case 54:
                addWrappedLines(localize(414));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 5, localize(306)));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 5, localize(148)));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 5, localize(189)));
                break;
            case 57:
                items.addElement(new MenuItem(false, null, 2, localize(197)));
                items.addElement(new MenuItem(false, value, 0, localize(328)));
                visibleRows = 1;
                items.addElement(new MenuItem(false, null, 2, localize(17)));
                addComboBox(0, buildGroupChoices(options), 0, localize(134));
                addWrappedCheckbox(localize(290), false, localize(289));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 5, localize(10)));
                break;
            case 60:
                addWrappedLines(hint);
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 16, localize(268)));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 4, null));
                items.addElement(new MenuItem(false, null, 5, localize(281)));
                break;
            case 62:
                addStepHeader("1", "3");
                if (options != null) {
                    items.addElement(new MenuItem(false, null, 2, localize(392)));
                }
                items.addElement(new MenuItem(false, null, 2, localize(394)));
                if (value != null) {
                    addField(localize(328), value);
                } else {
                    addField(localize(328), null);
                }
                // Each option becomes a link row (type 10) under its header.
                if (options != null) {
                    int index = 0;
                    items.addElement(new MenuItem(false, null, 2, localize(393)));
                    for (; index < options.size(); index++) {
                        items.addElement(new MenuItem(false, null, 10, options.elementAt(index).toString()));
                    }
                }
                items.addElement(new MenuItem(false, null, 5, localize(391)));
                break;
            default:
                break;
        }
        // Adds row heights from the top until one overflows; that row becomes bottomIndex, or the
        // final row when all fit.
        int index = 0;
        topIndex = 0;
        int remaining = AppCanvas.screenHeight - gap;
        for (; index < items.size(); index++) {
            remaining = subtractItemHeight(index, remaining);
            if (remaining < 0) {
                break;
            }
        }
        if (remaining >= 0) {
            index--;
        }
        int focus = 0;
        bottomIndex = index;
        // Mode 15 keeps row 0 selected and skips ensureVisible; 36 and 49 hold only text and stay
        // at the top; 40 focuses its first button; other modes focus the first focusable row.
        switch (this.mode) {
            case 15:
                return;
            case 36:
            case 49:
                focus = topIndex;
                break;
            case 40:
                for (; getFormat(focus) != 5; focus++) {}
                break;
            default:
                for (; getFormat(focus) != 5 && getFormat(focus) != 0 && getFormat(focus) != 1 && getFormat(focus) != 12
                        && getFormat(focus) != 9 && getFormat(focus) != 16 && getFormat(focus) != 3
                        && getFormat(focus) != 10 && focus < items.size(); focus++) {}
                break;
        }
        ensureVisible(focus);
    }

    // wraps a checkbox caption; only the first line carries the checkbox
    private synchronized void addWrappedCheckbox(String s, boolean checked, String key) {
        // Outside the zh-CN setting, words are packed greedily into lines that fit the wrap width
        // less 23 for the box; the first line emitted becomes the checkbox row (type 6) with key
        // and checked, and the rest become headers. Under zh-CN, wrapLines breaks the caption by
        // characters instead.
        if (!Config.settings.getString((short) 6).equals("zh-CN")) {
            boolean first = true;
            int words = 0;
            int pos = 0;
            String line = "";
            if (s.length() > 0) {
                do {
                    words++;
                    pos = s.indexOf(" ", pos) + 1;
                } while (pos > 0);
            }
            int start = 0;
            for (int wordIndex = 0; wordIndex < words; wordIndex++) {
                String word;
                if (wordIndex < words - 1) {
                    word = s.substring(start, s.indexOf(" ", start));
                    start = s.indexOf(" ", start) + 1;
                } else {
                    word = s.substring(start, s.length());
                }
                if (line.length() > 0
                        && AppCanvas.canvasGraphics.getFont().stringWidth(line + " " + word) <= lastVisible - 19 - 4) {
                    line = line.concat(" " + word);
                } else if (line.length() == 0 && AppCanvas.canvasGraphics.getFont().stringWidth(word)
                        <= lastVisible - 19 - 4) {
                    line = line.concat(word);
                } else {
                    if (!first) {
                        items.addElement(new MenuItem(false, null, 2, line));
                    } else {
                        items.addElement(new MenuItem(first, checked, key, 6, line));
                    }
                    first = false;
                    line = word;
                }
                if (wordIndex + 1 == words) {
                    if (first) {
                        items.addElement(new MenuItem(first, checked, key, 6, line));
                        if (!line.trim().equals(s.trim())) {
                            items.addElement(new MenuItem(false, null, 2, s.substring(line.length())));
                        }
                        return;
                    }
                    first = false;
                    items.addElement(new MenuItem(false, null, 2, line));
                }
            }
        } else {
            Vector lines = wrapLines(s, AppCanvas.canvasGraphics.getFont(), lastVisible - 19 - 4);
            for (int index = 0; index < lines.size(); index++) {
                if (index != 0) {
                    items.addElement(new MenuItem(false, null, 2, lines.elementAt(index).toString()));
                } else {
                    items.addElement(new MenuItem(true, checked, key, 6, lines.elementAt(index).toString()));
                }
            }
        }
    }

    /**
     * Wraps text into header rows at the form's wrap width. Words are packed greedily: word holds
     * the grown line while it fits, and when the next word does not fit the line so far is
     * emitted; a word wider than the width gets a row of its own. Example: "aa bb cc" where only
     * "aa bb" fits gives "aa bb" and "cc". Null or empty text adds nothing outside zh-CN; under
     * zh-CN, wrapLines breaks by characters.
     */
    private synchronized void addWrappedLines(String s) {
        int pos = 0;
        int words = 0;
        String line = "";
        if (s != null && s.length() > 0) {
            do {
                words++;
                pos = s.indexOf(" ", pos) + 1;
            } while (pos > 0);
        }
        int start = 0;
        if (!Config.settings.getString((short) 6).equals("zh-CN")) {
            for (int wordIndex = 0; wordIndex < words; wordIndex++) {
                String word;
                if (wordIndex < words - 1) {
                    word = s.substring(start, s.indexOf(" ", start));
                    start = s.indexOf(" ", start) + 1;
                } else {
                    word = s.substring(start, s.length());
                }
                if (line.length() > 0
                        && AppCanvas.canvasGraphics.getFont().stringWidth(line + " " + word) <= lastVisible) {
                    word = line.concat(" " + word);
                } else if (line.length() == 0 && AppCanvas.canvasGraphics.getFont().stringWidth(word) <= lastVisible) {
                    word = line.concat(word);
                } else if (line.length() > 0) {
                    items.addElement(new MenuItem(false, null, 2, line));
                }
                if (wordIndex + 1 == words) {
                    items.addElement(new MenuItem(false, null, 2, word));
                }
                line = word;
            }
        } else {
            Vector lines = wrapLines(s, AppCanvas.canvasGraphics.getFont(), lastVisible);
            for (int index = 0; index < lines.size(); index++) {
                items.addElement(new MenuItem(false, null, 2, lines.elementAt(index).toString()));
            }
        }
    }
}
