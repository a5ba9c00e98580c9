/*
 * JUnit tests that start the emulated MIDlet once through Emulator, so the canvas statics, fonts,
 * theme and network table exist. They then check static ListPanel helpers against known inputs:
 * URL joining and resolving, text splitting and substitution, font-based fitting and wrapping,
 * markup tokens, colour parsing and gradients, theme colours, image caching and scaling, time
 * formatting, and system-property checks. Drawing tests paint into a 40x40 image that start
 * creates fresh for each test, and read colours back through pixel.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class HelpersTest {
    private Image screen;
    private Graphics graphics;

    @Before
    public void start() throws Exception {
        // Emulator.canvas also resets the canvas to form 43, and baseUrl is cleared because some
        // tests set it.
        Emulator.canvas();
        AppCanvas.baseUrl = null;
        screen = Image.createImage(40, 40);
        graphics = screen.getGraphics();
    }

    /**
     * Reads one pixel and drops the alpha byte, so expected colours are written as 0xRRGGBB.
     */
    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * Returns an immutable 4x4 image of one colour, used as a status icon whose colour a test can
     * detect.
     */
    private static Image filled(int color) {
        Image image = Image.createImage(4, 4);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, 4, 4);
        return Image.createImage(image);
    }

    /**
     * Copies a Vector of strings to an array so that assertArrayEquals can compare it.
     */
    private static String[] lines(Vector vector) {
        String[] lines = new String[vector.size()];
        vector.copyInto(lines);
        return lines;
    }

    @Test
    public void urlsJoinResolveAndEncode() {
        // With baseUrl null, a relative path resolves to null. Once baseUrl is set, a leading
        // slash is dropped on joining and %s takes the second argument.
        assertNull(ListPanel.resolveUrl("pics/a.png", null));
        AppCanvas.baseUrl = "http://host.test/app/";
        assertEquals("http://host.test/app/pics/a.png", ListPanel.resolveUrl("pics/a.png", null));
        assertEquals("http://host.test/app/get?id=7", ListPanel.resolveUrl("/get?id=%s", "7"));
        assertEquals("http://other.test/x", ListPanel.resolveUrl("http://other.test/x", null));
        assertEquals("http://host.test/x", ListPanel.joinUrl("x", "host.test"));
        assertEquals("http://host.test/x", ListPanel.joinUrl("/x", "http://host.test"));
        assertEquals("https://host.test/x", ListPanel.joinUrl("x", "https://host.test"));
        assertEquals("http://www.host.test", ListPanel.hostOf("www.host.test/a/b"));
        assertEquals("https://host.test", ListPanel.hostOf("https://host.test/a"));
        assertEquals("", ListPanel.hostOf("/a/b"));
        assertEquals("a%20b%20c", ListPanel.encodeSpaces("a b c"));
    }

    @Test
    public void relativeLinksResolveAgainstTheBase() {
        String base = "http://host.test/a/b/c.html";
        // Dot segments resolve against the base's directory, so ../../x.html from /a/b/c.html
        // climbs to the root.
        assertEquals("http://host.test/a/b/d.html", ListPanel.resolveRelativeUrl(base, "d.html"));
        assertEquals("http://host.test/a/b/d.html", ListPanel.resolveRelativeUrl(base, "./d.html"));
        assertEquals("http://host.test/a/b/", ListPanel.resolveRelativeUrl(base, "."));
        assertEquals("http://host.test/a/x.html", ListPanel.resolveRelativeUrl(base, "../x.html"));
        assertEquals("http://host.test/x.html", ListPanel.resolveRelativeUrl(base, "../../x.html"));
        assertEquals("http://host.test/a/", ListPanel.resolveRelativeUrl(base, ".."));
        assertEquals("http://host.test/top.html", ListPanel.resolveRelativeUrl(base, "/top.html"));
        // A scheme-relative link takes the base's http scheme. Query and fragment links replace
        // only that part, and an empty link returns the base unchanged.
        assertEquals("http://cdn.test/p.png", ListPanel.resolveRelativeUrl(base, "//cdn.test/p.png"));
        assertEquals("http://host.test/a/b/c.html?q=1", ListPanel.resolveRelativeUrl(base + "?old=2", "?q=1"));
        assertEquals("http://host.test/a/b/c.html#top", ListPanel.resolveRelativeUrl(base + "#old", "#top"));
        assertEquals("mailto:me", ListPanel.resolveRelativeUrl(base, "mailto:me"));
        assertEquals(base, ListPanel.resolveRelativeUrl(base, ""));
    }

    @Test
    public void urlBaseStaysUnderTheServersBase() {
        String server = "http://messenger.host.test/service/mobile/v1/";
        // With baseUrl unset, urlBase is the URL's directory and a bare host gains a trailing
        // slash.
        assertEquals("http://elsewhere.test/pics/", ListPanel.urlBase("http://elsewhere.test/pics/a.png"));
        assertEquals("https://host.test/", ListPanel.urlBase("https://host.test"));
        AppCanvas.baseUrl = server;
        assertEquals(server + "pics/", ListPanel.urlBase(server + "pics/a.png"));
        assertEquals(server, ListPanel.urlBase("https://" + server.substring(7) + "pics/a"));
        assertEquals(server, ListPanel.urlBase("http://elsewhere.test/pics/a.png"));
        assertEquals("", ListPanel.urlBase("http://"));
        assertEquals("", ListPanel.urlBase(null));
    }

    @Test
    public void textHelpers() {
        // Replacing a with aa turns "aa" into "aaaa", so replaceText scans past each inserted
        // replacement instead of looping.
        assertEquals("a+b+c", ListPanel.replaceText("a-b-c", "-", "+"));
        assertEquals("aaaa", ListPanel.replaceText("aa", "a", "aa"));
        assertNull(ListPanel.replaceText(null, "a", "b"));
        // splitString keeps empty fields and accepts multi-character delimiters. splitByDelimiter
        // drops the empty field after a trailing delimiter and gives nothing for "".
        assertArrayEquals(new String[] { "a", "b", "", "c" }, ListPanel.splitString("a,b,,c", ","));
        assertArrayEquals(new String[] { "a", "b", "c" }, ListPanel.splitString("a::b::c", "::"));
        assertArrayEquals(new String[] { "a", "b" }, lines(ListPanel.splitByDelimiter("a;b;", ";")));
        assertEquals(0, ListPanel.splitByDelimiter("", ";").size());
        assertEquals("Hi Bob!", ListPanel.formatArg("Hi %s!", "Bob"));
        // substitute replaces a named placeholder, so chaining it fills %a and then %b; formatArg
        // with null leaves %s in place.
        assertEquals("Step 2 of 3", ListPanel.substitute(ListPanel.substitute("Step %a of %b", "2", "%a"), "3", "%b"));
        assertEquals("Hi %s!", ListPanel.formatArg("Hi %s!", null));
        assertTrue(ListPanel.isNullOrEmpty(null) && ListPanel.isNullOrEmpty(""));
        assertFalse(ListPanel.isNullOrEmpty(" "));
        // ceilDiv rounds up: 7 by 3 gives 3 while 6 by 3 stays 2.
        assertEquals(3, ListPanel.ceilDiv(7, 3));
        assertEquals(2, ListPanel.ceilDiv(6, 3));
    }

    @Test
    public void fitAndTruncateUseTheFontsWidths() {
        Font plain = AppCanvas.itemFont;
        graphics.setFont(plain);
        // fitText returns how many characters fit: exactly the width of "hello" fits 5, an ample
        // width fits all 11, zero fits none, and null gives -1.
        assertEquals(5, ListPanel.fitText("hello world", plain.stringWidth("hello"), graphics));
        assertEquals(11, ListPanel.fitText("hello world", 1000, graphics));
        assertEquals(0, ListPanel.fitText("hello", 0, graphics));
        assertEquals(-1, ListPanel.fitText(null, 10, graphics));

        String text = "mmmmmmmmmmmmmmmmmmmmmmmmmmmmmm";
        String ten = text.substring(0, 10);
        // Text that fits exactly is returned whole. Otherwise the cut leaves room for the current
        // font's ellipsis width, here ten m's plus "..." in both plain and bold.
        assertEquals(text, ListPanel.truncateWithEllipsis(text, plain.stringWidth(text), graphics));
        assertEquals(ten + "...",
                ListPanel.truncateWithEllipsis(text, plain.stringWidth(ten) + AppCanvas.plainEllipsisWidth, graphics));
        Font bold = AppCanvas.captionFont;
        graphics.setFont(bold);
        assertEquals(ten + "...",
                ListPanel.truncateWithEllipsis(text, bold.stringWidth(ten) + AppCanvas.boldEllipsisWidth, graphics));
        assertNull(ListPanel.truncateWithEllipsis(null, 10, graphics));
    }

    @Test
    public void formatTextWrapsAtSeparatorsAndNewlines() {
        Font font = AppCanvas.itemFont;
        String separators = " ,.;?!";
        // Lines break after a separator, which stays at the line's end: at the width of "aaa bbb
        // c", the first line is "aaa bbb " with its space.
        assertArrayEquals(new String[] { "aaa bbb ", "ccc" },
                lines(ListPanel.formatText("aaa bbb ccc", font, font.stringWidth("aaa bbb c"), separators, 0)));
        assertArrayEquals(new String[] { "aaa,", "bbb" },
                lines(ListPanel.formatText("aaa,bbb", font, font.stringWidth("aaa,b"), separators, 0)));
        assertArrayEquals(new String[] { "ab", "cd" }, lines(ListPanel.formatText("ab\ncd", font, 1000, separators, 0)));
        // One extra pixel lets "abc" fit, so the longer word is cut into abc and d, and the
        // newline still starts xy on its own line; empty text gives no lines.
        int width = font.stringWidth("abc") + 1;
        Vector wrapped = ListPanel.formatText("abcd\nxy", font, width, separators, 0);
        assertArrayEquals(new String[] { "abc", "d", "xy" }, lines(wrapped));
        assertEquals(0, ListPanel.formatText("", font, width, separators, 0).size());
    }

    @Test
    public void markupSplitsIntoTagsTextAndAttributes() throws Exception {
        String markup = "<b>bold</b> text\n<a href=\"x y\">link</a>";
        Vector tokens = ListPanel.readMarkupTokens(
                new InputStreamReader(new ByteArrayInputStream(markup.getBytes("UTF-8")), "UTF-8"));
        // Text between tags keeps its spaces and the newline becomes a space in " text ".
        // parseAttributes returns the tag name, then each attribute, closing the gap after '=' and
        // keeping quoted spaces.
        assertArrayEquals(new String[] { "<b>", "bold", "</b>", " text ", "<a href=\"x y\">", "link", "</a>" },
                lines(tokens));
        assertArrayEquals(new String[] { "a", "href=\"x y\"", "id=3" },
                lines(ListPanel.parseAttributes("<a href= \"x y\" id=3>")));
        assertArrayEquals(new String[] { "img", "src=\"a b c.png\"" },
                lines(ListPanel.parseAttributes("<img src=\"a b c.png\"/>")));
    }

    @Test
    public void colorsParseAndBlend() {
        // Colour names ignore case and surrounding spaces, null gives white, and both # and 0x
        // read hex.
        assertEquals(0x000000, ListPanel.parseColor("black"));
        assertEquals(0x0000ff, ListPanel.parseColor("blue"));
        assertEquals(0xffff00, ListPanel.parseColor(" Yellow "));
        assertEquals(0xffffff, ListPanel.parseColor(null));
        assertEquals(0x00ff00, ListPanel.parseColor("#00FF00"));
        assertEquals(0x123456, ListPanel.parseColor("0x123456"));
        // The gradient includes both ends: from 0x102030 to 0x405060 in 4 steps, each channel
        // rises by 0x10 per step, so colors[1] is 0x203040.
        int[] colors = ListPanel.gradientColors(0xff102030, 0xff405060, 4);
        assertEquals(0xff102030, colors[0]);
        assertEquals(0xff405060, colors[3]);
        assertEquals(0xff203040, colors[1]);
        // One step gives just the start colour, while zero steps or a start of -1 give null.
        assertArrayEquals(new int[] { 0xff102030 }, ListPanel.gradientColors(0xff102030, 0xff405060, 1));
        assertNull(ListPanel.gradientColors(0xff102030, 0xff405060, 0));
        assertNull(ListPanel.gradientColors(-1, 0xff405060, 3));
    }

    @Test
    public void themeAndItemColours() {
        // Theme colour 21 exists and is white; an unknown id reports absent and reads as 0.
        assertTrue(ListPanel.hasColour(21));
        assertFalse(ListPanel.hasColour(999));
        assertEquals(0xffffff, ListPanel.getColour(21));
        assertEquals(0, ListPanel.getColour(999));
        int fallback = ListPanel.getColour(112);
        assertEquals(fallback, ListPanel.defaultColor(3));
        MenuItem item = new MenuItem(null, null, false);
        // The colors 1 to 11 reveal which slot, or which fallback, each of indexes 0 to 8 picks
        // for text and background.
        item.colors = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
        int[] text = new int[9];
        int[] background = new int[9];
        for (int index = 0; index < 9; index++) {
            text[index] = ListPanel.getTextColor(index, item);
            background[index] = ListPanel.getBackgroundColor(index, item);
        }
        assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, fallback, 7, 3 }, text);
        assertArrayEquals(new int[] { 8, 9, 3, 10, 11, 6, fallback, 7, fallback }, background);
        // A null item and a network item both give theme colour 26, the first of MenuItem's
        // default colours.
        assertEquals(ListPanel.getColour(26), ListPanel.getTextColor(0, null));
        assertEquals(ListPanel.getColour(26), ListPanel.getTextColor(0, AppCanvas.findItem(2)));
    }

    @Test
    public void imagesAreCachedReleasedAndScaled() {
        // Image 136 is cached and returned as the same object until releaseImages, while 122 is
        // built anew on each call.
        Image placeholder = ListPanel.getImage(136);
        assertSame(placeholder, ListPanel.getImage(136));
        assertNotSame(ListPanel.getImage(122), ListPanel.getImage(122));
        ListPanel.releaseImages();
        assertNotSame(placeholder, ListPanel.getImage(136));
        // Image 129, the sheet AppCanvas cuts icons from, is 216 pixels wide; an unknown id gives
        // null.
        assertEquals(216, ListPanel.getImage(129).getWidth());
        assertNull(ListPanel.getImage(999));

        // Scaling 2x2 to 4x6 keeps each quadrant's colour at its corner: rgb[3] is the top right,
        // and rgb[20] and rgb[23] are the ends of row 5.
        int[] quarters = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff };
        Image source = Image.createRGBImage(quarters, 2, 2, false);
        Image scaled = ListPanel.scaleImage(source, 4, 6);
        assertEquals(4, scaled.getWidth());
        assertEquals(6, scaled.getHeight());
        int[] rgb = new int[24];
        scaled.getRGB(rgb, 0, 4, 0, 0, 4, 6);
        assertEquals(0xffff0000, rgb[0]);
        assertEquals(0xff00ff00, rgb[3]);
        assertEquals(0xff0000ff, rgb[20]);
        assertEquals(0xffffffff, rgb[23]);
    }

    @Test
    public void timeShowsTwelveHourClockAndDatedEntryKeepsItsType() {
        Calendar calendar = Calendar.getInstance();
        // Noon reads as 12 PM and midnight as 12 AM; other hours drop the leading zero but keep
        // two minute digits.
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 5);
        assertEquals("12:05 PM", ListPanel.formatTime(calendar));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 7);
        assertEquals("12:07 AM", ListPanel.formatTime(calendar));
        calendar.set(Calendar.HOUR_OF_DAY, 13);
        calendar.set(Calendar.MINUTE, 30);
        assertEquals("1:30 PM", ListPanel.formatTime(calendar));
        // The byte argument of this constructor becomes kind.
        assertEquals(3, new ListPanel("entry", 60, (byte) 3, 12, 80).kind);
    }

    @Test
    public void deviceChecksReadTheSystemProperties() {
        // The test clears each property it sets so later tests see the emulator's own values.
        String file = "microedition.io.file.FileConnection.version";
        assertFalse(ListPanel.hasFileApi());
        System.setProperty(file, "1.0");
        assertTrue(ListPanel.hasFileApi());
        System.clearProperty(file);
        String media = System.getProperty("microedition.media.version");
        // With a media version set, hasVideoCapture is true only once supports.video.capture is
        // "true"; the media property is cleared only if it was absent before.
        System.setProperty("microedition.media.version", "1.1");
        assertFalse(ListPanel.hasVideoCapture());
        System.setProperty("supports.video.capture", "true");
        assertTrue(ListPanel.hasVideoCapture());
        System.clearProperty("supports.video.capture");
        if (media == null) {
            System.clearProperty("microedition.media.version");
        }
    }

    @Test
    public void bordersPanelsAndBoxesDrawTheirColours() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 40, 40);
        // The first colour fills the inside, the second draws the top and left edges, and the
        // third the bottom and right. Pixel (2, 2), the corner, stays black.
        ListPanel.drawFilledBorder(graphics, 2, 20, 2, 20, 0x00ff00, 0xff0000, 0x0000ff);
        assertEquals(0xff0000, pixel(2, 10));
        assertEquals(0xff0000, pixel(10, 2));
        assertEquals(0x0000ff, pixel(20, 10));
        assertEquals(0x0000ff, pixel(10, 20));
        assertEquals(0x00ff00, pixel(10, 10));
        assertEquals(0x000000, pixel(2, 2));
        // drawCorners paints colour 50 just inside the top edge and colour 51 over two columns
        // inside the left edge, so the fill resumes at x = 5.
        ListPanel.drawCorners(graphics, 2, 20, 2, 20);
        assertEquals(ListPanel.getColour(50), pixel(10, 3));
        assertEquals(ListPanel.getColour(51), pixel(3, 10));
        assertEquals(ListPanel.getColour(51), pixel(4, 10));
        assertEquals(0x00ff00, pixel(5, 10));

        // Edge pixels and pixels just inside them check the outline colour 124 and the given fill.
        ListPanel.drawRoundedPanel(graphics, 9, 0, 2, 40, 40, null, 0x123456, false);
        assertEquals(ListPanel.getColour(124), pixel(1, 20));
        assertEquals(ListPanel.getColour(124), pixel(2, 2));
        assertEquals(0x123456, pixel(3, 3));
        ListPanel.drawFramedBox(graphics, 0, 0, 3, 40, 40, true, false, 0x654321, null, 0);
        assertEquals(ListPanel.getColour(124), pixel(2, 20));
        assertEquals(0x654321, pixel(3, 20));
        // Pixel (20, 5) keeps the framed box's fill, and colour 43 lies one pixel inside the 124
        // outline.
        ListPanel.drawFrame(graphics, 9, 10, 9, 40, 30, true, true);
        assertEquals(0x654321, pixel(20, 5));
        assertEquals(ListPanel.getColour(124), pixel(1, 20));
        assertEquals(ListPanel.getColour(43), pixel(2, 20));
        // The clip is reset to the whole image before drawCornerDots, which marks (37, 12) with
        // colour 124.
        graphics.setClip(0, 0, 40, 40);
        ListPanel.drawCornerDots(graphics, 0, 10, 2, 40, 30);
        assertEquals(ListPanel.getColour(124), pixel(37, 12));
    }

    @Test
    public void statusIconsFollowTheNetworkEntry() {
        // Network 2's icons are replaced with solid colours to show what each status picks: 1 the
        // image, 3 secondary, 4 alternate, 0 and 120 the fallback, and 2 nothing.
        MenuItem network = AppCanvas.findItem(2);
        Image online = network.image;
        network.image = filled(0xff0000);
        network.secondaryIcon = filled(0x00ff00);
        network.alternateIcon = filled(0x0000ff);
        network.fallbackIcon = filled(0xffff00);
        int[] statuses = { 1, 3, 4, 0, 120, 2 };
        int[] colours = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xffff00, 0x000000 };
        for (int index = 0; index < statuses.length; index++) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 40, 40);
            ListPanel.drawStatusIcon(graphics, 2, statuses[index], 10, 10, 0);
            assertEquals("status " + statuses[index], colours[index], pixel(11, 11));
        }
        // Without a fallback, status 120 draws nothing, and neither do an unknown network 77 or
        // network 1 at status 5.
        network.fallbackIcon = null;
        graphics.fillRect(0, 0, 40, 40);
        ListPanel.drawStatusIcon(graphics, 2, 120, 10, 10, 0);
        ListPanel.drawStatusIcon(graphics, 77, 1, 10, 10, 0);
        ListPanel.drawStatusIcon(graphics, 1, 5, 10, 10, 0);
        assertEquals(0, pixel(11, 11));
        // The original image is put back because later tests share the network table.
        network.image = online;
        assertTrue(AppCanvas.findItem(4).kind == 1 && AppCanvas.findItem(2).kind == 2);
    }

    @Test
    public void spritesAndTilesDrawFromTheTheme() {
        graphics.setColor(0x808080);
        graphics.fillRect(0, 0, 40, 40);
        // These calls must leave pixels (5, 5) and (30, 30) in the grey background.
        ListPanel.drawSprite(graphics, 71, 0, 0, 20);
        ListPanel.drawArrow(graphics, true, 0, 0);
        ListPanel.drawChevron(graphics, false, 0, 0);
        ListPanel.drawUpArrow(graphics, 0, 0);
        ListPanel.drawDownArrow(graphics, 0, 0);
        ListPanel.drawTiledBackground(graphics, 0, 0, 40, 40);
        ListPanel.drawTiledStrip(graphics, 0, 20, 40, 8, 1);
        assertEquals(0x808080, pixel(5, 5));
        assertEquals(0x808080, pixel(30, 30));
    }
}
