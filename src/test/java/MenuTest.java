/*
 * Drives start-up, the menus and form items by sending key codes through the helpers inherited
 * from GameTestBase, then checks the screen shown, the joined item texts and the MIDlet's flags.
 * Most tests begin with restartCanvas(true); restartCanvas(false) is called after a change to show
 * that settings or scores written earlier are read back. The open helper walks the main menu's
 * selection to an index in the order the first test asserts: 0 Play, 1 Load game, 2 High scores, 3
 * Settings, 4 Help, 5 About, 6 Quit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up and the menus, driven by raw keys through GameCanvas.keyPressed. */
public class MenuTest extends GameTestBase {

    @Test
    public void startShowsSplashLoadingBarThenTheMainMenu() throws Exception {
        restartCanvas(true);
        assertSame(canvas.mainMenu, screen());
        // texts ends every item's text with "|", so this string lists the seven entries in the
        // menu order that open relies on.
        assertEquals("Play|Load game|High scores|Settings|Help|About|Quit|", texts(screen()));
        // Byte 0 of the bar's data holds the progress, and 100 shows loading ran to its end before
        // the menu appeared.
        assertEquals(100, ((byte[]) canvas.progressBar.data)[0]);
        assertEquals("Select", get(screen(), "headerText"));
        // the splash logo was shown during loading and released after
        assertEquals(null, GMIDlet.images[1]);
        // a clip the device cannot play (audio/x-tone-seq here) leaves its slot empty and the
        // entries after it are read
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // The entries follow the sound layout MakeResources writes: a type byte, the entry's data,
        // a count of slots, the slot numbers, then a closing short.
        java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        // Two entries follow.
        out.writeShort(2);
        // A sampled clip (type 4) with a length of 2, its two data bytes, a format byte 4, one
        // slot and slot 0; since this format cannot be played, slot 0 stays null.
        out.write(new byte[] { 4, 0, 2, 1, 2, 4, 0, 1, 0, 0, 0 });
        // A tone (type 5) with the values 60, 100 (a short) and 50, one slot and slot 2; slot 2
        // then holds a short array whose element 1 is that 100, which shows reading went on past
        // the failed clip.
        out.write(new byte[] { 5, 60, 0, 100, 50, 0, 1, 2, 0, 0 });
        midlet.loadSounds(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        Object[] sounds = (Object[]) get(midlet, "sounds");
        assertEquals(null, sounds[0]);
        assertEquals(100, ((short[]) sounds[2])[1]);
    }

    @Test
    public void rawKeysReachTheMenus() throws Exception {
        restartCanvas(true);
        // DOWN moves the selection from 0 to 1.
        key(DOWN);
        assertEquals(1, canvas.mainMenu.selected);
        // The second UP leaves the selection at 0, so the top entry does not wrap round to Quit.
        key(UP);
        key(UP);
        assertEquals(0, canvas.mainMenu.selected);
        // Three DOWN presses from 0 reach Settings (3), whose form starts with the Sound item.
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertTrue(texts(screen()).startsWith("Sound|"));
        key(SOFT_LEFT);
        assertSame(canvas.mainMenu, screen());
    }

    @Test
    public void settingsCycleAndAreKeptAfterARestart() throws Exception {
        restartCanvas(true);
        // Settings opens on its first item, the Sound choice.
        open(3);
        FormItem sound = screen().currentItem;
        assertEquals("On", ((Object[]) sound.data)[sound.selectedIndex]);
        assertEquals("Change", get(screen(), "headerText"));
        // RIGHT turns the choice from On to Off and clears flag 1 at once.
        key(RIGHT);
        assertEquals("Off", ((Object[]) sound.data)[sound.selectedIndex]);
        assertFalse(midlet.isFlag(1));
        // DOWN moves to the next item, where LEFT sets flag 4.
        key(DOWN);
        key(LEFT);
        assertTrue(midlet.isFlag(4));
        key(SOFT_LEFT);
        assertSame(canvas.mainMenu, screen());
        // 11 makes isFlag(1) true and isFlag(4) false, the opposite of what was just chosen, so
        // the checks after restartCanvas(false) pass only if the saved settings replace these
        // in-memory flags.
        midlet.flags = 11;
        restartCanvas(false);
        assertFalse(midlet.isFlag(1));
        assertTrue(midlet.isFlag(4));
    }

    @Test
    public void highScoresClearAsksThenEmptiesTheTable() throws Exception {
        restartCanvas(true);
        open(2);
        assertEquals("No scores yet|", texts(screen()));
        // The right soft key leaves the table, so the score inserted and saved next shows when it
        // is opened again.
        key(SOFT_RIGHT);
        canvas.insertScore(500);
        canvas.saveScores();
        open(2);
        FormPanel table = screen();
        assertEquals("1:  500|", texts(table));
        // On the table the left soft key asks for confirmation.
        key(SOFT_LEFT);
        assertEquals("Clear all high scores?|", texts(screen()));
        // On the question the left soft key returns to the same table object with nothing cleared;
        // asking again and then pressing the right soft key clears it.
        key(SOFT_LEFT);
        assertSame(table, screen());
        key(SOFT_LEFT);
        key(SOFT_RIGHT);
        assertEquals("No scores yet|", texts(screen()));
        // Still empty after restartCanvas(false), so the clearing was saved as well.
        restartCanvas(false);
        open(2);
        assertEquals("No scores yet|", texts(screen()));
    }

    @Test
    public void loadGameListsTheFiveSlots() throws Exception {
        restartCanvas(true);
        open(1);
        assertEquals("0: Empty|1: Empty|2: Empty|3: Empty|4: Empty|", texts(screen()));
        assertFalse(screen().currentItem.isSelectable());
        key(SOFT_LEFT);
        assertSame(canvas.mainMenu, screen());
    }

    @Test
    public void helpScrollsAndAboutShowsTheVersion() throws Exception {
        restartCanvas(true);
        open(4);
        FormPanel help = screen();
        // Help opens at the top with more text below.
        assertTrue(help.hasBelow());
        assertFalse(help.hasAbove());
        // Twenty DOWN presses are enough to scroll the help text to its end.
        for (int i = 0; i < 20; i++) {
            key(DOWN);
        }
        assertTrue(help.hasAbove());
        assertFalse(help.hasBelow());
        key(SOFT_LEFT);
        open(5);
        assertTrue(texts(screen()).endsWith("Version: 1.0.0|"));
        key(SOFT_LEFT);
        assertSame(canvas.mainMenu, screen());
    }

    @Test
    public void textFieldTakesMultiTapLettersDigitsCursorAndDelete() throws Exception {
        restartCanvas(true);
        // Type 3 is a text field; the array gives a label and then the buffer being edited.
        FormPanel form = new FormPanel(170, 184);
        // The capacity of 4 bounds how many characters the field takes, as the last check shows.
        StringBuffer text = new StringBuffer(4);
        FormItem field = form.add(3, new Object[] { "Name: ", text });
        form.layout();
        canvas.setScreen(form);
        key('2');
        // The second press of '2' within the multi-tap timeout turns A into B instead of adding a
        // letter.
        key('2');
        assertEquals("a second quick press cycles the letter", "B", text.toString());
        // after the multi-tap timeout the letter is committed and the next one follows it
        Thread.sleep(1300);
        key('3');
        assertEquals("BD", text.toString());
        Thread.sleep(1300);
        // Two LEFT presses take the cursor from the end of "BD" to 0.
        key(LEFT);
        key(LEFT);
        assertEquals(0, field.cursor);
        // RIGHT puts the cursor after B, at 1, so the delete below removes B and leaves the cursor
        // at 0.
        key(RIGHT);
        canvas.serviceRepaints();
        key(SOFT_LEFT);
        assertEquals("the left soft key deletes before the cursor", "D", text.toString());
        // flags 4 switches the field to digits.
        field.flags = 4;
        // RIGHT moves the cursor past D; the 7, 7 and 8 then fill the buffer to its 4 characters,
        // so the 9 is not added.
        key(RIGHT);
        key('7');
        key('7');
        key('8');
        key('9');
        assertEquals("digits, up to the buffer's capacity", "D778", text.toString());
    }

    @Test
    public void textFieldAfterACursorMoveOrANewEditAndTheDigitFieldsPlus() throws Exception {
        restartCanvas(true);
        FormPanel form = new FormPanel(170, 184);
        StringBuffer text = new StringBuffer(8);
        form.add(3, text);
        form.layout();
        canvas.setScreen(form);
        // every key follows the last within the multi-tap timeout
        key('2');
        key(RIGHT);
        key('3');
        assertEquals("a different key after a move to the end", "AD", text.toString());
        key(RIGHT);
        key('3');
        assertEquals("the same key after a move to the end", "ADD", text.toString());
        key('1');
        key(LEFT);
        key('1');
        key('1');
        assertEquals("the same key after a move onto another letter", "AD1D1", text.toString());
        key(SOFT_RIGHT);
        key('2');
        assertEquals("a key that opens editing again", "AD1D1A", text.toString());
        // A second text field set to digits, reached with the right soft key and DOWN; there a
        // third quick press of '0' turns the 0 into +.
        StringBuffer digits = new StringBuffer(4);
        form.add(3, digits).flags = 4;
        form.layout();
        key(SOFT_RIGHT);
        key(DOWN);
        key('0');
        key('0');
        assertEquals("0", digits.toString());
        key('0');
        assertEquals("+", digits.toString());
    }

    @Test
    public void formItemRules() throws Exception {
        FormPanel form = new FormPanel(170, 184);
        FormItem choice = form.add(0, new Object[] { "a", "b", "c" });
        form.layout();
        canvas.setScreen(form);
        // LEFT from option 0 wraps to 2, and RIGHT from 2 wraps back to 0.
        key(LEFT);
        assertEquals("a left turn wraps to the last", 2, choice.getValue());
        key(RIGHT);
        assertEquals(0, choice.getValue());
        assertTrue(choice.isSelectable());
        // Types 0, 3 and 5 are selectable; types 1, 6 and 7 are not.
        assertTrue(new FormItem(3, new StringBuffer()).isSelectable());
        assertTrue(new FormItem(5, new Object[] { "x", form }).isSelectable());
        assertFalse(new FormItem(1, "x").isSelectable());
        assertFalse(new FormItem(6, new byte[] { 0, 17 }).isSelectable());
        assertFalse(new FormItem(7, new byte[] { 0, 70, 10 }).isSelectable());
        // A type 7 item takes its height from byte 2 (10); a type 6 item takes the height of the
        // image whose index is byte 0.
        assertEquals(20, new FormItem(1, "x").getHeight());
        assertEquals(10, new FormItem(7, new byte[] { 0, 70, 10 }).getHeight());
        assertEquals(GMIDlet.getImageHeight(0), new FormItem(6, new byte[] { 0, 17 }).getHeight());
        // A choice is as wide as its current option drawn in the bold font.
        assertEquals(GMIDlet.boldFont.stringWidth("a"), choice.getWidth());
        // paint moves the origin past the gap and the item
        FormItem line = new FormItem(1, "x");
        line.gap = 7;
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(10, 10).getGraphics();
        // 27 is the gap of 7 plus the 20 a text item is high, as checked above.
        line.paint(g, 17);
        assertEquals(27, g.getTranslateY());
    }

    /** Opens the main menu entry at index. */
    static void open(int index) throws Exception {
        // Each UP or DOWN moves selected by one toward index, and FIRE then opens that entry.
        while (screen().selected > index) {
            key(UP);
        }
        while (screen().selected < index) {
            key(DOWN);
        }
        key(FIRE);
    }
}
