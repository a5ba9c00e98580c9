/*
 * Drives AppCanvas with simulated key presses and checks the options menu, forms, text boxes,
 * dialogs and locale picker it opens. keys turns each action into a keyPressed call, and
 * openFromMenu, focus and type build on it to open a mode, move to a field of a given format, and
 * commit text through textBox and okCommand. paint draws into an off-screen image the size of the
 * canvas, so drawing code runs without a display. Each test starts from the canvas that
 * Emulator.canvas returns; the locale test saves a setting that outlives the test and ends by
 * setting "en" again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScreensTest {
    /**
     * Set again before each test from Emulator.canvas.
     */
    private AppCanvas canvas;

    @Before
    public void welcome() throws Exception {
        canvas = Emulator.canvas();
    }

    private void keys(int... actions) {
        for (int action : actions) {
            // Soft key constants are already key codes and are passed as they are; the other
            // values are game actions such as Canvas.DOWN and must go through getKeyCode.
            if (action == AppCanvas.LEFT_SOFT_KEY || action == AppCanvas.RIGHT_SOFT_KEY) {
                canvas.keyPressed(action);
            } else {
                canvas.keyPressed(canvas.getKeyCode(action));
            }
        }
    }

    private void paint() {
        canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
    }

    /**
     * Presses DOWN once for each position before the mode in MODES, so a mode at MODES[2] takes
     * two presses before FIRE opens it.
     */
    private void openFromMenu(int mode) {
        keys(AppCanvas.LEFT_SOFT_KEY);
        int index = 0;
        while (AppCanvas.MODES[index] != mode) {
            keys(Canvas.DOWN);
            index++;
        }
        keys(Canvas.FIRE);
    }

    private void focus(int format) {
        // Stops after 40 presses and then asserts, so a format the form never reaches fails the
        // test instead of looping forever.
        for (int step = 0; step < 40 && canvas.form.getFormat(canvas.form.getSelectedIndex()) != format; step++) {
            keys(Canvas.DOWN);
        }
        assertEquals(format, canvas.form.getFormat(canvas.form.getSelectedIndex()));
    }

    /**
     * FIRE on the focused field opens canvas.textBox; setting its string and sending okCommand
     * commits the text to the field.
     */
    private void type(String text) {
        keys(Canvas.FIRE);
        canvas.textBox.setString(text);
        canvas.commandAction(canvas.okCommand, canvas.textBox);
    }

    @Test
    public void optionsMenuOpensEveryScreenAndCloses() {
        keys(AppCanvas.LEFT_SOFT_KEY);
        assertNotNull(canvas.menu);
        paint();
        // The menu holds every mode plus two items; the one at index MODES.length shows "en", and
        // UP from the first item wraps to the last, MODES.length + 1.
        assertEquals(AppCanvas.MODES.length + 2, canvas.menu.size());
        assertEquals("en", canvas.menu.getItemValue(AppCanvas.MODES.length));
        keys(Canvas.UP);
        assertEquals(AppCanvas.MODES.length + 1, canvas.menu.getSelectedIndex());
        // The right soft key closes the menu, setting canvas.menu to null.
        keys(AppCanvas.RIGHT_SOFT_KEY);
        assertNull(canvas.menu);
        for (int index = 0; index < AppCanvas.MODES.length; index++) {
            openFromMenu(AppCanvas.MODES[index]);
            assertNull(canvas.menu);
            assertEquals(AppCanvas.MODES[index], canvas.form.mode);
            // Titles are the localized strings at TITLES plus the mode's index in MODES.
            assertEquals(ListPanel.localize(AppCanvas.TITLES + index), canvas.form.title);
            paint();
        }
    }

    @Test
    public void listPagesAndWrapsAtBothEnds() {
        keys(AppCanvas.LEFT_SOFT_KEY);
        ListPanel menu = canvas.menu;
        int last = menu.size() - 1;
        // A gap smaller than size means the menu takes more than one page, so paging and wrapping
        // can be seen.
        assertTrue(menu.gap < menu.size());
        // size RIGHT presses are more than enough pages; selection must stop at the last item with
        // the last gap items shown, so for size 10 and gap 4 the window is 6 to 9.
        for (int page = 0; page < menu.size(); page++) {
            keys(Canvas.RIGHT);
        }
        assertEquals(last, menu.getSelectedIndex());
        assertEquals(last, menu.lastVisible);
        assertEquals(menu.size() - menu.gap, menu.firstVisible);
        // DOWN from the last item wraps to 0 and scrolls the window to the top; UP from 0 wraps
        // back to the last page.
        keys(Canvas.DOWN);
        assertEquals(0, menu.getSelectedIndex());
        assertEquals(0, menu.firstVisible);
        keys(Canvas.UP);
        assertEquals(last, menu.getSelectedIndex());
        assertEquals(menu.size() - menu.gap, menu.firstVisible);
        for (int page = 0; page < menu.size(); page++) {
            keys(Canvas.LEFT);
        }
        assertEquals(0, menu.getSelectedIndex());
        assertEquals(0, menu.firstVisible);
        assertEquals(menu.gap - 1, menu.lastVisible);
        // stepDown(3) from 0 lands on 3; stepUp(4) from 3 goes past 0 and wraps to the last item.
        menu.stepDown(3);
        assertEquals(3, menu.getSelectedIndex());
        menu.stepUp(4);
        assertEquals(last, menu.getSelectedIndex());
    }

    @Test
    public void formFieldsTakeTypedTextCheckboxesAndCombos() {
        // In mode 15 the second item opens a text box titled with string 328, and OK makes "bob"
        // the title of item 1.
        openFromMenu(15);
        keys(Canvas.DOWN);
        keys(Canvas.FIRE);
        assertEquals(ListPanel.localize(328), canvas.textBox.getTitle());
        canvas.textBox.setString("bob");
        canvas.commandAction(canvas.okCommand, canvas.textBox);
        assertNull(canvas.textBox);
        assertEquals("bob", canvas.form.getItemTitle(1));
        // Opening the field again and leaving with backCommand drops "alice", so the title stays
        // "bob".
        keys(Canvas.FIRE);
        canvas.textBox.setString("alice");
        canvas.commandAction(canvas.backCommand, canvas.textBox);
        assertEquals("bob", canvas.form.getItemTitle(1));
        // The format 1 field's text box has the PASSWORD flag set.
        focus(1);
        keys(Canvas.FIRE);
        assertEquals(TextField.PASSWORD, canvas.textBox.getConstraints() & TextField.PASSWORD);
        canvas.commandAction(canvas.backCommand, canvas.textBox);
        // A format 6 item is a checkbox that FIRE toggles on and then off.
        focus(6);
        int checkbox = canvas.form.getSelectedIndex();
        keys(Canvas.FIRE);
        assertTrue(canvas.form.isItemChecked(checkbox));
        keys(Canvas.FIRE);
        assertFalse(canvas.form.isItemChecked(checkbox));
        paint();

        openFromMenu(52);
        focus(9);
        keys(Canvas.FIRE);
        assertEquals(TextField.PHONENUMBER, canvas.textBox.getConstraints() & TextField.CONSTRAINT_MASK);
        canvas.commandAction(canvas.backCommand, canvas.textBox);
        // On a format 12 combo, FIRE opens it (isItemChecked true) and DOWN moves choiceIndex to
        // 1; the right soft key closes it and restores 0, while FIRE, DOWN, FIRE commits 1, closes
        // it and keeps focus on the combo.
        focus(12);
        int combo = canvas.form.getSelectedIndex();
        MenuItem item = (MenuItem) canvas.form.items.elementAt(combo);
        keys(Canvas.FIRE, Canvas.DOWN);
        assertTrue(canvas.form.isItemChecked(combo));
        assertEquals(1, item.choiceIndex);
        paint();
        keys(AppCanvas.RIGHT_SOFT_KEY);
        assertFalse(canvas.form.isItemChecked(combo));
        assertEquals(0, item.choiceIndex);
        keys(Canvas.FIRE, Canvas.DOWN, Canvas.FIRE);
        assertFalse(canvas.form.isItemChecked(combo));
        assertEquals(1, item.choiceIndex);
        assertEquals(combo, canvas.form.getSelectedIndex());

        openFromMenu(1);
        // Selecting "3" is expected to leave item 1's chosen option labelled "Mail".
        canvas.form.selectChoice("3");
        MenuItem network = (MenuItem) canvas.form.items.elementAt(1);
        assertEquals("Mail", ((ChoiceOption) network.choices.elementAt(network.choiceIndex)).label);
    }

    @Test
    public void focusSkipsHeadersSpacersAndPlainLines() {
        openFromMenu(15);
        ListPanel form = canvas.form;
        // DOWN passes over items of format 2: the format 1 field comes right after a format 2
        // item, and UP goes back to the format 0 field at index 1.
        keys(Canvas.DOWN);
        assertEquals(0, form.getFormat(form.getSelectedIndex()));
        keys(Canvas.DOWN);
        assertEquals(1, form.getFormat(form.getSelectedIndex()));
        assertEquals(2, form.getFormat(form.getSelectedIndex() - 1));
        keys(Canvas.UP);
        assertEquals(1, form.getSelectedIndex());
        // The format 5 button follows a format 4 item, and UP from it lands on the checkable
        // format 6 item, so everything between them must be format 2 or 4.
        focus(5);
        int button = form.getSelectedIndex();
        assertEquals(4, form.getFormat(button - 1));
        keys(Canvas.UP);
        int checkbox = form.getSelectedIndex();
        assertEquals(6, form.getFormat(checkbox));
        assertTrue(((MenuItem) form.items.elementAt(checkbox)).checkable);
        for (int index = checkbox + 1; index < button; index++) {
            assertTrue(form.getFormat(index) == 2 || form.getFormat(index) == 4);
        }
        // Two DOWNs from the checkbox pass the button and reach a format 10 item.
        keys(Canvas.DOWN, Canvas.DOWN);
        assertEquals(10, form.getFormat(form.getSelectedIndex()));

        openFromMenu(15);
        // RIGHT pages topIndex to 1, and LEFT twice stops at 0 instead of going negative.
        keys(Canvas.RIGHT);
        assertEquals(1, canvas.form.topIndex);
        keys(Canvas.LEFT, Canvas.LEFT);
        assertEquals(0, canvas.form.topIndex);
    }

    @Test
    public void openComboClampsAtItsFirstAndLastOption() {
        openFromMenu(52);
        focus(12);
        MenuItem item = (MenuItem) canvas.form.items.elementAt(canvas.form.getSelectedIndex());
        // With the combo open, UP at option 0 stays at 0 and three DOWNs stop at the last option;
        // focus stays on the combo throughout.
        keys(Canvas.FIRE, Canvas.UP);
        assertEquals(0, item.choiceIndex);
        keys(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN);
        assertEquals(item.choices.size() - 1, item.choiceIndex);
        assertEquals(12, canvas.form.getFormat(canvas.form.getSelectedIndex()));
    }

    @Test
    public void buttonShowsDialogOfWhatTheFormHolds() {
        // The username field gets "bob" and the format 1 field "secret" before the button is
        // pressed.
        openFromMenu(15);
        keys(Canvas.DOWN);
        type("bob");
        focus(1);
        type("secret");
        focus(5);
        keys(Canvas.FIRE);
        assertNotNull(canvas.dialog);
        Vector lines = canvas.dialog.items;
        // The dialog opens with string 183, then lists "label: value" lines; the unchecked
        // checkbox shows the localized OFF string.
        assertEquals(ListPanel.localize(183), lines.elementAt(0));
        assertTrue(lines.contains(ListPanel.localize(328) + ": bob"));
        assertTrue(lines.contains(ListPanel.localize(227) + ": secret"));
        assertTrue(lines.contains(ListPanel.localize(252) + ": " + ListPanel.localize(AppCanvas.OFF)));
        paint();
        // DOWN and UP scroll inside the dialog, and the right soft key closes it.
        keys(Canvas.DOWN, Canvas.UP, AppCanvas.RIGHT_SOFT_KEY);
        assertNull(canvas.dialog);

        openFromMenu(52);
        focus(5);
        keys(Canvas.FIRE);
        // In mode 52 the button's dialog holds string 134 paired with string 218, and FIRE also
        // closes the dialog.
        assertTrue(canvas.dialog.items.contains(ListPanel.localize(134) + ": " + ListPanel.localize(218)));
        keys(Canvas.FIRE);
        assertNull(canvas.dialog);
    }

    @Test
    public void emptyUsernameOrPasswordKeepsTheFormOnIt() {
        openFromMenu(15);
        focus(5);
        // With both fields empty the button opens no dialog and moves selection to index 1, the
        // first field.
        keys(Canvas.FIRE);
        assertNull(canvas.dialog);
        assertEquals(1, canvas.form.getSelectedIndex());
        type("bob");
        focus(5);
        keys(Canvas.FIRE);
        // With only the username filled in, focus moves to the empty format 1 field instead; the
        // dialog opens only once both fields hold text.
        assertNull(canvas.dialog);
        assertEquals(1, canvas.form.getFormat(canvas.form.getSelectedIndex()));
        assertEquals("bob", canvas.form.getItemTitle(1));
        type("secret");
        focus(5);
        keys(Canvas.FIRE);
        assertNotNull(canvas.dialog);
    }

    @Test
    public void dialogScrollsLinesWithinBothEnds() {
        // Adding firstVisible + 3 lines leaves exactly three lines to scroll, so three downs must
        // succeed and a fourth must fail.
        ListPanel dialog = new ListPanel(1, "caption", true);
        for (int line = 0; line < dialog.firstVisible + 3; line++) {
            dialog.addFormattedItem("line " + line);
        }
        assertFalse(dialog.scrollLineUp());
        for (int line = 0; line < 3; line++) {
            assertTrue(dialog.scrollLineDown());
        }
        assertFalse(dialog.scrollLineDown());
        // In a dialog fieldWidth is expected to hold the scroll offset: 3 after three downs, 0
        // after three ups.
        assertEquals(3, dialog.fieldWidth);
        dialog.drawDialog(Image.createImage(AppCanvas.screenWidth, AppCanvas.screenHeight).getGraphics(), 0);
        for (int line = 0; line < 3; line++) {
            assertTrue(dialog.scrollLineUp());
        }
        assertFalse(dialog.scrollLineUp());
        assertEquals(0, dialog.fieldWidth);
    }

    @Test
    public void pickerSetsKeepsAndRestoresTheLocale() {
        // Two UPs from the first menu item wrap to the last item and then to index MODES.length,
        // the locale item; the picker is expected to open on option 0 while the locale is "en".
        keys(AppCanvas.LEFT_SOFT_KEY, Canvas.UP, Canvas.UP, Canvas.FIRE);
        assertNotNull(canvas.picker);
        assertEquals(0, canvas.picker.fieldWidth);
        paint();
        // Closing with the right soft key changes nothing, so setting 6 is still "en".
        keys(AppCanvas.RIGHT_SOFT_KEY);
        assertNull(canvas.picker);
        assertEquals("en", Config.settings.getString((short) 6));
        ListPanel before = canvas.form;
        // DOWN and FIRE pick the second option: "zh-CN" goes into setting 6 and the saved setting,
        // and the form is rebuilt as a new panel in mode 43.
        keys(AppCanvas.LEFT_SOFT_KEY, Canvas.UP, Canvas.UP, Canvas.FIRE, Canvas.DOWN, Canvas.FIRE);
        assertNull(canvas.picker);
        assertEquals("zh-CN", Config.settings.getString((short) 6));
        assertEquals("zh-CN", ListPanel.loadSetting());
        assertNotSame(before, canvas.form);
        assertEquals(43, canvas.form.mode);
        // A new AppCanvas reads "zh-CN" back from the record store, and the picker then opens on
        // option 1.
        new AppCanvas(MIDletBridge.getCurrentMIDlet());
        assertEquals("zh-CN", Config.settings.getString((short) 6));
        keys(AppCanvas.LEFT_SOFT_KEY, Canvas.UP, Canvas.UP, Canvas.FIRE);
        assertEquals(1, canvas.picker.fieldWidth);
        // Picking the next option wraps to "en", so the stored setting again holds the value the
        // menu test expects.
        keys(Canvas.DOWN, Canvas.FIRE);
        assertEquals("en", ListPanel.loadSetting());
    }

    @Test
    public void pickerWrapsBothWays() {
        Vector options = new Vector();
        // rows + 2 options make the list longer than one page of the picker.
        for (int index = 0; index < MenuLayout.rows + 2; index++) {
            options.addElement(new ChoiceOption("option " + index, String.valueOf(index), false));
        }
        int last = options.size() - 1;
        ListPanel picker = new ListPanel("pick", 0, 40, 0, 80, options, MenuLayout.rows);
        // The asserts read gap as the selection, lineHeight as the first shown option and
        // contentHeight as the last; with rows 5 there are 7 options, and UP from 0 wraps to 6
        // showing 2 to 6.
        picker.pickerReset();
        picker.pickerUp();
        assertEquals(last, picker.gap);
        assertEquals(last, picker.contentHeight);
        assertEquals(last - MenuLayout.rows + 1, picker.lineHeight);
        // DOWN from the last option wraps to 0, showing options 0 to rows - 1.
        picker.pickerDown();
        assertEquals(0, picker.gap);
        assertEquals(0, picker.lineHeight);
        assertEquals(MenuLayout.rows - 1, picker.contentHeight);
        picker.drawPicker(Image.createImage(AppCanvas.screenWidth, AppCanvas.screenHeight).getGraphics());
    }
}
