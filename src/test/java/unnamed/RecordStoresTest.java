/*
 * Tests how ListPanel and AppCanvas keep data in the emulator's RecordStore: a saved setting, a
 * first-record string, the media table, and the name lookup that AppCanvas reads when it is built.
 * The @Before step gets the emulator canvas so the MIDlet environment exists before each test.
 * Helpers delete stores quietly, check whether a store exists through listRecordStores, and build
 * PNG bytes and MediaEntry values to save. Stores outlive a test, so tests delete or overwrite the
 * stores they read before asserting on them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class RecordStoresTest {
    @Before
    public void start() throws Exception {
        // Called for its setup effect; the returned canvas is not kept here.
        Emulator.canvas();
    }

    /**
     * Exceptions are swallowed, so deleting a store that does not exist, as at the start of a
     * test, does not fail the test.
     */
    private static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {}
    }

    private static boolean exists(String name) {
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, so the null check must come before
        // asList.
        return names != null && Arrays.asList(names).contains(name);
    }

    /**
     * Builds a width-by-height ARGB image with one pixel set and returns it PNG-encoded; later
     * asserts compare decoded sizes against these arguments.
     */
    private static byte[] png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xffff0000);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // one note on, one note off, end of track
    private static final byte[] MIDI = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0,
            0, 12, 0, (byte) 0x90, 60, 64, 96, (byte) 0x80, 60, 64, 0, (byte) 0xff, 0x2f, 0 };

    /**
     * Name and source are derived from the key, so the round-trip test can rebuild them: entry(3,
     * "t3", ...) gives name "name t3" and source "src/t3".
     */
    private static MediaEntry entry(int type, String key, byte[] data) {
        MediaEntry entry = new MediaEntry();
        entry.type = type;
        entry.key = key;
        entry.name = "name " + key;
        entry.source = "src/" + key;
        entry.data = data;
        return entry;
    }

    @Test
    public void settingIsSavedReplacedAndMissing() {
        // Deleting store "47" first makes loadSetting find nothing and return null; the second
        // save must replace the first, since the read that follows gives "en".
        delete("47");
        assertNull(ListPanel.loadSetting());
        ListPanel.saveSetting("zh-CN");
        assertEquals("zh-CN", ListPanel.loadSetting());
        ListPanel.saveSetting("en");
        assertEquals("en", ListPanel.loadSetting());
        delete("47");
    }

    @Test
    public void firstRecordIsReadAsOneString() throws Exception {
        delete("first");
        // Reading a missing store returns null but leaves an empty store behind, as exists shows;
        // reading that empty store returns null again.
        assertNull(ListPanel.readFirstRecord("first", false, null));
        assertTrue(exists("first"));
        assertNull(ListPanel.readFirstRecord("first", false, null));
        RecordStore store = RecordStore.openRecordStore("first", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // writeUTF writes a two-byte length and then the string bytes, which is the record form
        // readFirstRecord is expected to turn back into "hello".
        new DataOutputStream(bytes).writeUTF("hello");
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        assertEquals("hello", ListPanel.readFirstRecord("first", false, null));
        delete("first");
    }

    @Test
    public void mediaTableKeepsEveryEntryType() throws Exception {
        Hashtable table = new Hashtable();
        // One entry for each type 0 to 4: type 0 has no data, types 1, 2 and 4 hold PNGs of
        // different sizes, and type 3 holds the MIDI bytes.
        table.put("t0", entry(0, "t0", null));
        table.put("t1", entry(1, "t1", png(5, 4)));
        table.put("t2", entry(2, "t2", png(3, 3)));
        table.put("t3", entry(3, "t3", MIDI));
        table.put("t4", entry(4, "t4", png(24, 12)));
        assertTrue(ListPanel.saveMediaTable(table));

        // The table saved above is read back from store "allemo".
        Hashtable loaded = ListPanel.loadMediaTable("allemo");
        assertEquals(5, loaded.size());
        for (int type = 0; type < 5; type++) {
            MediaEntry entry = (MediaEntry) loaded.get("t" + type);
            assertEquals(type, entry.type);
            assertEquals("name t" + type, entry.name);
            // The type 0 entry was saved with null data and its source is not checked, so only
            // types 1 to 4 compare source and data.
            if (type > 0) {
                assertEquals("src/t" + type, entry.source);
                assertArrayEquals(((MediaEntry) table.get("t" + type)).data, entry.data);
            }
        }
        // Decoded images must keep the PNG sizes: t1 was built 5 wide and t2 3 high.
        assertEquals(5, ((MediaEntry) loaded.get("t1")).image.getWidth());
        assertEquals(3, ((MediaEntry) loaded.get("t2")).image.getHeight());
        // The MIDI entry loads as a Player, and realize, start and close must all run without
        // throwing.
        Player player = ((MediaEntry) loaded.get("t3")).content;
        player.realize();
        player.start();
        player.close();
        // A 24 by 12 PNG is expected to load as a 12 by 12 image, with frames equal to the raw
        // data and decodeFrames giving 24 / 12 = 2 frames.
        MediaEntry animation = (MediaEntry) loaded.get("t4");
        assertEquals(12, animation.image.getWidth());
        assertEquals(12, animation.image.getHeight());
        assertArrayEquals(animation.data, animation.frames);
        assertEquals(2, AppCanvas.decodeFrames(animation.frames).length);
    }

    @Test
    public void mediaTableIsEmptyForMissingEmptyAndBadStores() throws Exception {
        // Loading twice covers both the missing store and whatever the first load leaves behind;
        // both must give an empty table.
        delete("no media");
        assertEquals(0, ListPanel.loadMediaTable("no media").size());
        assertEquals(0, ListPanel.loadMediaTable("no media").size());
        // An empty table still saves successfully and loads back empty.
        assertTrue(ListPanel.saveMediaTable(new Hashtable()));
        assertEquals(0, ListPanel.loadMediaTable("allemo").size());

        Hashtable table = new Hashtable();
        table.put("good", entry(0, "good", null));
        // Three bytes are not a PNG, so the type 1 entry cannot decode; save still reports
        // success, but the load is expected to return nothing, not even "good".
        table.put("bad", entry(1, "bad", new byte[] { 1, 2, 3 }));
        assertTrue(ListPanel.saveMediaTable(table));
        assertEquals(0, ListPanel.loadMediaTable("allemo").size());
        table.remove("bad");
        // Type 7 is outside 0 to 4; the asserts expect the whole table to load empty again.
        table.put("unknown", entry(7, "unknown", null));
        ListPanel.saveMediaTable(table);
        assertEquals(0, ListPanel.loadMediaTable("allemo").size());
    }

    @Test
    public void lookupIsSavedReadAtStartAndCleared() throws Exception {
        // storeNames is static, so it is cleared to keep entries from other tests out of the saved
        // lookup.
        AppCanvas.storeNames.clear();
        AppCanvas.storeNames.put("alice", "chat-alice");
        // "ghost" maps to a store that is never created, while "chat-alice" is created just below.
        AppCanvas.storeNames.put("ghost", "never-made");
        ListPanel.saveLookup();
        RecordStore.openRecordStore("chat-alice", true).closeRecordStore();
        // Clearing before building AppCanvas means the "alice" mapping checked next can only come
        // from the lookup read at construction.
        AppCanvas.storeNames.clear();

        new AppCanvas(MIDletBridge.getCurrentMIDlet());
        assertEquals("chat-alice", AppCanvas.storeNames.get("alice"));
        // savedNames has length 2 for the two names saved, "ghost" included even though its store
        // never existed.
        assertEquals(2, AppCanvas.savedNames().length);
        // The panel built with "invite" and 9 is expected to list "alice" as an item of format 0.
        ListPanel invite = new ListPanel("invite", 9, null, null);
        boolean field = false;
        for (int index = 0; index < invite.itemCount(); index++) {
            field |= invite.getFormat(index) == 0 && "alice".equals(invite.getLabel(index));
        }
        assertTrue(field);

        // clearRecordStores must empty storeNames, delete "chat-alice", leave store "40" with no
        // records (opening it creates it if missing) and make savedNames null; clearing again when
        // nothing is left still returns true.
        assertTrue(ListPanel.clearRecordStores());
        assertTrue(AppCanvas.storeNames.isEmpty());
        assertTrue(!exists("chat-alice"));
        assertEquals(0, RecordStore.openRecordStore("40", true).getNumRecords());
        assertNull(AppCanvas.savedNames());
        assertTrue(ListPanel.clearRecordStores());
    }
}
