/*
 * Tests the emulated application's start-up: the canvas's static layout values, the welcome form's
 * title and selected label, two painted pixel colours, string lookup by index and a dated list
 * entry. Each test calls Emulator.canvas() before using ListPanel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsWelcomeFormWithSoftKeyBar() throws Exception {
        AppCanvas canvas = Emulator.canvas();
        assertNotNull(canvas);
        // The soft-key bar is drawn below screenHeight, so the screen must be shorter than the
        // canvas.
        assertTrue(AppCanvas.screenHeight > 0 && AppCanvas.screenHeight < canvas.getHeight());
        assertEquals(AppCanvas.screenHeight - AppCanvas.topMargin, AppCanvas.availableHeight);
        assertNotNull(AppCanvas.canvasGraphics);
        assertEquals(AppCanvas.itemFont.stringWidth("..."), AppCanvas.plainEllipsisWidth);
        canvas.showForm(43);
        assertEquals(ListPanel.localize(AppCanvas.TITLES), canvas.form.title);
        assertEquals(ListPanel.localize(183), canvas.form.getLabel(canvas.form.getSelectedIndex()));

        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        int[] pixel = new int[1];
        // the title bar's gradient at the top, the soft-key box's border in the bar
        screen.getRGB(pixel, 0, 1, 1, 0, 1, 1);
        // Masking with 0xffffff drops the alpha byte so only RGB is compared.
        assertEquals(ListPanel.getColour(62), pixel[0] & 0xffffff);
        screen.getRGB(pixel, 0, 1, 3, AppCanvas.screenHeight + 1, 1, 1);
        assertEquals(ListPanel.getColour(52), pixel[0] & 0xffffff);
    }

    @Test
    public void localizeReadsTheStringsResource() throws Exception {
        Emulator.canvas();
        assertEquals("Username", ListPanel.localize(328));
        assertEquals("Step %a of %b", ListPanel.localize(407));
        // An index with no string yields null rather than throwing.
        assertEquals(null, ListPanel.localize(9999));
    }

    @Test
    public void datedEntryTakesItsTimeFromDateCodec() throws Exception {
        Emulator.canvas();
        ListPanel entry = new ListPanel("note", 1000000000, (byte) 3, 12, 80);
        // The 1000000000 seconds passed in are stored as milliseconds: 1000000000 × 1000.
        assertEquals(1000000000000L, entry.timestamp);
        assertEquals(0, entry.entries.size());
    }
}
