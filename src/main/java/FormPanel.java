/*
 * Scrollable menu and form screen for a MIDP game: it holds a list of FormItem rows, tracks a
 * selection and a window of visible rows, and turns key codes into selection moves, option
 * changes, multi-tap text entry and commands. The owner adds rows with add or addItem, calls
 * layout to size the window and pick a first selectable row, then forwards keys to handleKey and
 * graphics to paint. handleKey updates selected, firstVisible and the editing state. It then
 * either switches the shared canvas to another panel or hands the chosen item to
 * listener.onCommand. paint draws the labels, scroll arrows and rows, and queues run through
 * Display.callSerially so that editing and animation keep repainting about every 150 ms.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FormPanel implements Runnable {

    /**
     * Receives onCommand for items chosen in handleKey that are not handled as navigation.
     */
    public GameCanvas listener;
    /**
     * Shared canvas used to repaint, to switch panels and to read the screen width.
     */
    public static GameCanvas manager;
    public static Display display;

    /**
     * Optional animated arrow drawn on both sides of the selected choice item; run advances its
     * frame.
     */
    public static Sprite choiceArrow;
    /**
     * Shared back command labelled with string 15; when it is chosen on a panel that has
     * previousForm, handleKey returns to that panel instead of reporting it.
     */
    public static FormItem backItem = new FormItem(0, GameCanvas.strings[15]);
    public FormPanel previousForm;

    // keys pressed again within this time (ms) cycle through the letters of the key
    private final int multiTapTimeout = 1000;
    /**
     * Time of the last multi-tap press in milliseconds, masked to 31 bits so it fits an int; every
     * comparison with it uses the same masking.
     */
    private int lastKeyTime;
    /**
     * Key code that left a pending character under the cursor; -1 means nothing is pending, and a
     * cursor move or the timeout in paint resets it.
     */
    private int lastKey;

    public FormItem titleItem;
    public FormItem footerItem;
    /**
     * Bottom right and bottom left labels; refreshLabels derives them from the current item, and
     * editing sets them directly.
     */
    private String headerText, footerText;

    public int width, centerX;
    public int height;
    public int anchor = Graphics.TOP | Graphics.HCENTER;
    public Font font = GMIDlet.boldFont;
    public int topPadding = 3;

    public Vector items = new Vector();
    public FormItem currentItem;
    /**
     * Index of the selected row, -1 until layout picks one; currentItem is kept as the element at
     * this index.
     */
    public int selected = -1;
    /**
     * firstVisible is the index of the top drawn row; visibleCount stays -1 until layout computes
     * it once.
     */
    private int firstVisible, visibleCount = -1;

    /**
     * Counts paints during editing so the text cursor shows on two of every four frames.
     */
    private int blinkCounter;

    /**
     * When set, paint always queues run again, which keeps the choice arrow animation going.
     */
    public boolean animating;
    private long lastPaintTime;
    /**
     * Case used for new letters; editing starts in upper case and the pound key toggles it.
     */
    private boolean upperCase;

    public boolean editing;

    /**
     * Text of the field when editing began, restored when an edit is cancelled.
     */
    public String originalText;

    public FormPanel(int width, int height) {
        this.width = width;
        this.height = height;
        this.centerX = width / 2;
    }

    /**
     * Takes a ready item; add builds items from a type and data, and both link the item back to
     * this panel through its form field.
     */
    public void addItem(FormItem item) {
        items.addElement(item);
        item.form = this;
    }

    /**
     * Any type other than 2, or type 2 with null data, becomes one item that is returned. Type 2
     * text becomes several type 1 rows and returns null. A String[] goes through the same path
     * element by element, so each element is wrapped separately.
     */
    public FormItem add(int type, Object data) {
        if (type != 2 || data == null) {
            FormItem added = new FormItem(type, data);
            items.addElement(added);
            added.form = this;
            return added;
        }
        // text is split at line breaks and wrapped to the panel width
        if ((data instanceof String)) {
            String str = (String) data;

            // Each pass takes the segment up to the next line break; for "Score\nLevel" the passes
            // cover "Score" and then "Level", and the loop ends once from passes the end.
            int from = 0;
            int to = str.indexOf("\n");
            if (to < 0) {
                to = str.length();
            }
            while (from < to) {
                String[] lines = wrapText(str.substring(from, to), this.width, this.font);
                for (int i = 0; i < lines.length; i++) {
                    // Wrapped pieces become separate type 1 rows, which paint gives the plain text
                    // colour.
                    this.items.addElement(new FormItem(1, lines[i]));
                }

                from = to + 1;
                to = str.indexOf("\n", from);
                if (to < 0) {
                    to = str.length();
                }
            }
            return null;
        }
        int count = ((String[]) data).length;
        for (int i = 0; i < count; i++) {
            add(2, ((String[]) data)[i]);
        }

        return null;
    }

    /**
     * Sizes the window once, then either scrolls so an existing selection is on screen or picks
     * the first selectable row on the first page, and refreshes the labels.
     */
    public void layout() {
        if (this.visibleCount < 0) {
            // Each row takes the font height plus 5 pixels, and the small-font label band at the
            // bottom is left free: height 208, padding 3, small font 12 and bold font 15 give 193
            // / 20 = 9 rows.
            int lineHeight = this.font.getHeight();
            lineHeight += 5;
            this.visibleCount = ((this.height - this.topPadding - GMIDlet.smallFont.getHeight()) / lineHeight);
        }

        this.firstVisible = 0;
        if (this.selected >= 0) {
            // Moves the window down until selected is at most its last row; with visibleCount 9
            // and selected 12 the loop stops at firstVisible 4.
            while (this.selected - this.firstVisible >= this.visibleCount) {
                this.firstVisible += 1;
            }
        } else {
            // With no selection, selected starts at -1 and is pre-incremented, so the search
            // covers rows 0 to last-1. If none is selectable it settles on last-1, which is -1 for
            // an empty panel and leaves currentItem unset.
            int last = Math.min(this.visibleCount, this.items.size());
            while (++this.selected < last) {
                if (((FormItem) this.items.elementAt(this.selected)).isSelectable()) {
                    break;
                }
            }
            if (this.selected == last) {
                this.selected = (last - 1);
            }
        }

        if (this.selected >= 0) {
            this.currentItem = ((FormItem) this.items.elementAt(this.selected));
        }

        refreshLabels();
    }

    /**
     * Moves the selection to the next selectable row up or down when that row is within about a
     * page. Otherwise it scrolls one row and selects the row coming into view, so long runs of
     * unselectable text can still be read.
     */
    private void scroll(boolean backward) {
        int last = Math.min(this.firstVisible + this.visibleCount, this.items.size());
        if (backward) {
            int i = this.selected;
            while (--i >= 0) {
                if (((FormItem) this.items.elementAt(i)).isSelectable()) {
                    break;
                }
            }
            // firstVisible - i < visibleCount limits the jump to less than one page above the
            // window top.
            if ((i >= 0) && (this.firstVisible - i < this.visibleCount)) {
                this.selected = i;
                this.firstVisible = Math.min(i, this.firstVisible);
                // If the row just above the new top is not selectable, such as a heading, it is
                // scrolled into view as well.
                if ((((FormItem) this.items.elementAt(this.selected)).isSelectable()) && (this.firstVisible > 0) && (!((FormItem) this.items.elementAt(this.firstVisible - 1)).isSelectable())) {
                    this.firstVisible -= 1;
                }

            } else if ((this.firstVisible != 0)
                    || (this.selected != 1)
                    || (((FormItem) this.items.elementAt(0)).isSelectable())
                    || (!((FormItem) this.items.elementAt(1)).isSelectable())) {
                // With no selectable row close enough above and rows hidden above, the window
                // moves up one row and the row entering at the top is selected, whether or not it
                // is selectable.
                if (this.firstVisible > 0) {
                    this.selected = this.firstVisible;
                    if (this.selected > 0) {
                        this.selected -= 1;
                        this.firstVisible -= 1;
                    }
                }
            }
        } else {
            int i = this.selected;
            // Finds the next selectable row below; i ends at items.size() when there is none.
            do {
                if (++i >= this.items.size()) {
                    break;
                }
            } while (!((FormItem) this.items.elementAt(i)).isSelectable());

            // The test accepts rows before firstVisible + 2 * visibleCount, so the jump spans at
            // most the page below the window.
            if ((i < this.items.size()) && (i - this.firstVisible - this.visibleCount < this.visibleCount)) {
                this.selected = i;
                // Scrolls just enough for a selection below the window to become its bottom row.
                this.firstVisible = Math.max(this.firstVisible, this.selected - this.visibleCount + 1);
            } else if (last < this.items.size()) {
                this.selected = (last - 1);
                if (this.selected < this.items.size() - 1) {
                    this.selected += 1;
                    this.firstVisible += 1;
                }
            }
        }

        // At either end with nowhere to move, selected is unchanged and this re-reads the same
        // item.
        this.currentItem = ((FormItem) this.items.elementAt(this.selected));
        refreshLabels();
    }

    /**
     * The header names the current item's action: string 17 for a type 0 item with String or
     * FormItem data, and string 18 for other type 0 items and for type 3 fields. Any other item
     * falls back to the title item's label. The footer shows the footer item's label unless there
     * is no current item or the item hides the footer.
     */
    public void refreshLabels() {
        this.headerText = null;
        this.footerText = null;
        if (this.currentItem != null) {
            if (this.currentItem.type == 0) {
                if (((this.currentItem.data instanceof String)) || ((this.currentItem.data instanceof FormItem))) {
                    this.headerText = GameCanvas.strings[17];
                } else {
                    this.headerText = GameCanvas.strings[18];
                }
            } else if (this.currentItem.type == 3) {
                this.headerText = GameCanvas.strings[18];
            }
        }
        if (this.headerText == null) {
            this.headerText = labelOf(this.titleItem);
        }
        if ((this.footerText != null)
                || (this.currentItem == null)
                || (this.currentItem.hideFooter)) {
            return;
        }
        this.footerText = labelOf(this.footerItem);
    }

    /**
     * Type 0 items are labelled by String data. Type 5 items carry an Object[] whose element 0 is
     * the label and, as handleKey uses it, whose element 1 is the panel to open.
     */
    private String labelOf(FormItem item) {
        if (item != null) {
            if (item.type == 0) {
                if ((item.data instanceof String)) {
                    return (String) item.data;
                }
            } else if (item.type == 5) {
                return (String) ((Object[]) item.data)[0];
            }
        }

        return null;
    }

    /**
     * Up and down scroll when not editing; any other key goes to the current item by its type, and
     * the final steps turn the resulting item into navigation or a listener call. For those other
     * keys currentItem is dereferenced, so layout must have set it.
     */
    public void handleKey(int keyCode) {
        FormItem selectedItem = null;

        // Down and up move the selection; while editing they move the text cursor instead.
        if ((keyCode == Canvas.DOWN) && (!this.editing)) {
            scroll(false);
            if ((this.currentItem != null)
                    && (this.currentItem.type == 3)) {
                this.editing = false;
            }
            manager.repaint();
        } else if ((keyCode == Canvas.UP) && (!this.editing)) {
            scroll(true);
            if ((this.currentItem != null)
                    && (this.currentItem.type == 3)) {
                this.editing = false;
            }
            manager.repaint();
        } else if (this.currentItem.type == 0) {
            // A choice item cycles its options with left and right and wraps at both ends;
            // the item is also reported as selected.
            if (((keyCode == Canvas.LEFT) || (keyCode == Canvas.RIGHT) || (keyCode == -10)
                    || (keyCode == 22) || (keyCode == 20))
                    && (this.currentItem.type == 0)) {
                // LEFT steps back and each other listed key steps forward, both wrapping: with
                // three options, LEFT at index 0 gives 2 and RIGHT at 2 gives 0.
                if ((this.currentItem.data instanceof Object[])) {
                    if (keyCode == Canvas.LEFT) {
                        this.currentItem.selectedIndex -= 1;
                        if (this.currentItem.selectedIndex < 0) {
                            this.currentItem.selectedIndex = (((Object[]) this.currentItem.data).length - 1);
                        }
                    } else {
                        this.currentItem.selectedIndex += 1;
                        if (this.currentItem.selectedIndex == ((Object[]) this.currentItem.data).length) {
                            this.currentItem.selectedIndex = 0;
                        }
                    }

                }

                // The choice item is reported even when its data is not an option array, so key 22
                // on it goes to the listener instead of selecting the title item.
                selectedItem = this.currentItem;
            }
            manager.repaint();
        } else if (this.currentItem.type == 3) {
            if (this.editing) {
                int time = (int) (System.currentTimeMillis() & 0x7fffffffL);
                // KEY_NUM0 to KEY_NUM9 are the character codes '0' to '9', so a key's code is also
                // the digit character typed into digit fields.
                if (((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) || (keyCode == Canvas.KEY_NUM0)) {
                    StringBuffer sb = this.currentItem.getText();
                    if (this.currentItem.cursor <= sb.length()) {
                        char num = (char) keyCode;
                        if ((keyCode == Canvas.KEY_STAR) || (keyCode == Canvas.KEY_POUND)) {
                            num = '\000';
                        }
                        // Without flag 4 the field takes letters: keys 2 to 7 start at A, D, G, J,
                        // M and P, key 8 at T and key 9 at W, while keys 0 and 1 type their own
                        // digits.
                        if ((this.currentItem.flags & 0x4) == 0) {
                            // phone keypad letters: first letter of the pressed key
                            num = 'A';
                            if (keyCode == Canvas.KEY_NUM0) {
                                num = '0';
                            }
                            if (keyCode == Canvas.KEY_NUM1) {
                                num = '1';
                            } else if ((keyCode > Canvas.KEY_NUM1) && (keyCode < Canvas.KEY_NUM8)) {
                                num = (char) (num + 3 * (keyCode - Canvas.KEY_NUM2));
                            } else if (keyCode == Canvas.KEY_NUM8) {
                                num = 'T';
                            } else if (keyCode == Canvas.KEY_NUM9) {
                                num = 'W';
                            }
                        } else if ((keyCode == Canvas.KEY_NUM0) && (this.currentItem.cursor == 0)) {
                            // '+' is key 0's letter at the start of a digit field; a quick second
                            // press cycles it to '0'.
                            num = '+';
                        }

                        if (num != 0) {
                            // A new character is inserted when the key differs from the pending
                            // one or the timeout has passed. In digit fields every press inserts,
                            // except key 0 at the start, which may cycle between '+' and '0'.
                            if ((((this.currentItem.flags & 0x4) != 0)
                                    && ((keyCode != Canvas.KEY_NUM0) || (keyCode < Canvas.KEY_NUM0) || (keyCode > Canvas.KEY_NUM9) || (this.currentItem.cursor != 0)))
                                    || (this.lastKey != keyCode) || (time - this.lastKeyTime >= this.multiTapTimeout)) {
                                // The buffer capacity is the length limit: a press on a full
                                // buffer is ignored and lastKey keeps its old value.
                                if (sb.length() < sb.capacity()) {
                                    // A different key pressed within the timeout first steps the
                                    // cursor past the pending character, committing it before the
                                    // new one goes in after it.
                                    if ((this.lastKey > 0) && (time - this.lastKeyTime < this.multiTapTimeout)
                                            && (this.currentItem.cursor < sb.capacity())) {
                                        this.currentItem.cursor += 1;
                                    }
                                    if (!this.upperCase) {
                                        num = Character.toLowerCase(num);
                                    }
                                    // The cursor stays on the inserted character, marking it as
                                    // pending for further presses of the same key.
                                    sb.insert(this.currentItem.cursor, num);
                                    this.lastKey = keyCode;
                                }
                            } else {
                                // same key again: cycle to the next letter on the key
                                char c;
                                // Cycles the pending character: diff is how far the next letter
                                // lies past the key's first letter, and reaching limit swaps in
                                // the key's digit. On key 2 this runs A, B, C, 2 and back to A,
                                // because a digit equal to the key code restarts at num. Keys 7
                                // and 9 have four letters, and in digit fields '+' steps to '0'
                                // and back.
                                if (sb.charAt(this.currentItem.cursor) != keyCode) {
                                    c = (char) (Character.toUpperCase(sb.charAt(this.currentItem.cursor)) + '\001');
                                    int diff = c - num;
                                    int limit;
                                    if ((this.currentItem.flags & 0x4) != 0) {
                                        limit = 1;
                                    } else if (keyCode == Canvas.KEY_NUM1) {
                                        limit = 0;
                                    } else if (keyCode == Canvas.KEY_NUM0) {
                                        limit = 0;
                                    } else if ((keyCode != Canvas.KEY_NUM7) && (keyCode != Canvas.KEY_NUM9)) {
                                        limit = 3;
                                    } else {
                                        limit = 4;
                                    }

                                    if (diff == limit) {
                                        c = (char) keyCode;
                                    }
                                    if (diff > limit) {
                                        c = (char) (num + diff % limit);
                                    }
                                } else {
                                    c = num;
                                }

                                if (!this.upperCase) {
                                    c = Character.toLowerCase(c);
                                }
                                sb.setCharAt(this.currentItem.cursor, c);
                                this.lastKey = keyCode;
                            }
                        }
                    }

                    // The timeout clock restarts from this press only while a key is pending.
                    if (this.lastKey > 0) {
                        this.lastKeyTime = ((int) (System.currentTimeMillis() & 0x7fffffffL));
                    }

                } else if (keyCode == Canvas.KEY_POUND) {
                    this.upperCase = (!this.upperCase);
                } else if ((keyCode == Canvas.RIGHT) || (keyCode == Canvas.UP)) {
                    // moving the cursor ends the pending character
                    this.lastKey = -1;
                    // Cursor moves wrap: one past the end goes to 0, and below 0 goes to the end.
                    this.currentItem.cursor += 1;
                    if (this.currentItem.cursor > this.currentItem.getText().length()) {
                        this.currentItem.cursor = 0;
                    }
                } else if ((keyCode == Canvas.LEFT) || (keyCode == Canvas.DOWN)) {
                    this.lastKey = -1;
                    this.currentItem.cursor -= 1;
                    if (this.currentItem.cursor < 0) {
                        this.currentItem.cursor = this.currentItem.getText().length();
                    }

                } else if ((keyCode == 22) || ((keyCode == 21) && (this.footerText == GameCanvas.strings[15]))) {
                    // cancel on an empty field restores the text from before editing
                    if ((keyCode == 21)
                            && (this.footerText == GameCanvas.strings[15])) {
                        // Replacing the key code stops the final steps from treating this cancel
                        // as a press of the footer item once editing has ended.
                        keyCode = Integer.MAX_VALUE;
                        StringBuffer s = this.currentItem.getText();
                        s.delete(0, s.length());
                        s.insert(0, this.originalText);
                    }
                    // Key 22 confirms the edit; because its code still reaches the final steps,
                    // the title item is then reported.
                    this.editing = false;
                    refreshLabels();
                } else if (keyCode == 21) {
                    // Key 21 otherwise deletes the character before the cursor.
                    if (this.currentItem.cursor > 0) {
                        this.currentItem.getText().deleteCharAt(--this.currentItem.cursor);
                    }
                }
            } else {
                // Key 22 or a digit opens the field in upper case with the cursor at the end,
                // saving the text so a cancel can restore it; with flag 2 the text is cleared
                // first.
                if ((keyCode == 22) || ((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) || (keyCode == Canvas.KEY_NUM0)) {
                    this.editing = true;

                    this.blinkCounter = 0;

                    this.upperCase = true;
                    this.headerText = GameCanvas.strings[0];
                    this.footerText = GameCanvas.strings[19];

                    this.currentItem.cursor = this.currentItem.getText().length();
                    // nothing is pending from an earlier edit
                    this.lastKey = -1;
                    StringBuffer s = this.currentItem.getText();
                    this.originalText = s.toString();
                    if ((this.currentItem.flags & 0x2) > 0) {
                        s.delete(0, s.length());
                        this.currentItem.cursor = 0;
                    }
                    // String 15 in the footer is what later lets key 21 cancel instead of delete.
                    if (this.currentItem.cursor == 0) {
                        this.footerText = GameCanvas.strings[15];
                    }
                }
                // A digit that opened the field is handled again now that editing is on, so it
                // also types its character.
                if ((keyCode != 22) && (this.editing)) {
                    handleKey(keyCode);
                }
            }

            manager.repaint();
        }
        // Key 22 that nothing else consumed reports the title item; key 21 outside editing reports
        // the footer item unless the current item hides the footer.
        if ((selectedItem == null) && (titleItem != null)
                && (keyCode == 22)) {
            selectedItem = this.titleItem;
        }
        if ((selectedItem == null) && (this.footerItem != null) && (keyCode == 21)
                && (!this.editing)
                && (!this.currentItem.hideFooter)) {
            selectedItem = this.footerItem;
        }
        if (selectedItem != null) {
            // Back and type 5 items are handled here by switching the shared canvas to another
            // panel and are not passed to the listener.
            if ((selectedItem == backItem) && (this.previousForm != null)) {
                manager.setScreen(this.previousForm);
                selectedItem = null;
            } else if (selectedItem.type == 5) {
                manager.setScreen((FormPanel) ((Object[]) selectedItem.data)[1]);
                selectedItem = null;
            }
        }
        if ((this.listener != null)
                && (selectedItem != null)) {
            this.listener.onCommand(selectedItem, this);
        }
    }

    /**
     * Draws the bottom labels and scroll arrows in the caller's coordinates, then draws up to
     * visibleCount rows from firstVisible under a translation to the top centre. The loop never
     * moves down between rows itself, so row placement rests on item.paint.
     */
    public void paint(Graphics g) {
        // Recorded so that run spaces repaints at least 150 ms apart.
        this.lastPaintTime = System.currentTimeMillis();
        if ((this.headerText != null) || (this.footerText != null)) {
            g.setFont(GMIDlet.smallFont);
            g.setColor(16777215);
            int left = -g.getTranslateX() + 1;
            int right = g.getTranslateX() + this.width - 1;
            // the header at the bottom right, the footer at the bottom left
            if (this.headerText != null) {
                g.drawString(this.headerText, right, this.height - 1, Graphics.BOTTOM | Graphics.RIGHT);
            }
            if (this.footerText != null) {
                g.drawString(this.footerText, left, this.height - 1, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        int halfWidth = this.width >> 1;
        boolean below = hasBelow();
        boolean above = hasAbove();
        // Frames of image 2 mark hidden rows: with both present, the down arrow sits left of
        // centre and the up arrow right of it; a single arrow is centred.
        if (below || above) {
            int arrowWidth = GMIDlet.getImageWidth(2);
            int arrowY = this.height - (GMIDlet.smallFont.getHeight() >> 1) - (GMIDlet.getImageHeight(2) >> 2) - 1;
            if (below) {
                GMIDlet.drawFrame(2, halfWidth + (hasAbove() ? -arrowWidth : -(arrowWidth >> 1)), arrowY, 1, 2, 0, 1);
            }
            if (above) {
                GMIDlet.drawFrame(2, halfWidth + (hasBelow() ? 0 : -(arrowWidth >> 1)), arrowY, 1, 2, 0, 0);
            }
        }
        g.setFont(this.font);

        g.translate(this.centerX, this.topPadding);
        int max = this.visibleCount;
        for (int i = this.firstVisible; i < this.items.size(); i++) {
            FormItem item = (FormItem) this.items.elementAt(i);

            int color = item.color;
            // A negative item colour means the default: plain text rows get one fixed colour, the
            // selected row white and the rest a third colour.
            if (color < 0) {
                if ((item.type == 1)) {
                    color = 13882323;
                } else if (i == this.selected) {
                    color = 16777215;
                } else {
                    color = 14540192;
                }
            }

            g.setColor(color);
            item.paint(g, this.anchor);

            // choice arrows on both sides of the selected choice item
            if ((choiceArrow != null) && (item == this.currentItem)
                    && (this.currentItem.type == 0)) {
                // The arrows are placed in absolute screen coordinates, so the translation is
                // removed here and restored afterwards.
                int originX = g.getTranslateX();
                int originY = g.getTranslateY();
                g.translate(-originX, -originY);

                int width = item.getWidth();
                // Because - binds tighter than >>, this is (screen width - item width) / 2, the
                // item's left edge, less the arrow frame and 2 pixels. A 176-pixel screen, an
                // 80-pixel item and an 8-pixel frame give x 38, and the mirrored arrow goes at
                // 138.
                int x = -2 - choiceArrow.frameWidth + (manager.getWidth() - width >> 1);
                choiceArrow.posX = x;
                choiceArrow.posY = (originY - 1 - this.currentItem.getHeight() / 2);
                choiceArrow.draw(0, 0);

                choiceArrow.posX = (manager.getWidth() - x);
                choiceArrow.draw(0, 0);

                g.translate(originX, originY);
            }

            if ((this.editing) && (item == this.currentItem)
                    && (this.currentItem.type == 3)) {
                // Once the timeout passes with a key pending, the cursor steps past the pending
                // character, committing it; the blinking cursor is drawn only when no press is
                // recent.
                if ((int) (System.currentTimeMillis() & 0x7fffffffL) - this.lastKeyTime > this.multiTapTimeout) {
                    if (this.lastKey > 0) {
                        if (this.currentItem.cursor < this.currentItem.getText().length()) {
                            this.currentItem.cursor += 1;
                        }
                        this.lastKey = -1;
                    }

                    // blinking text cursor
                    if (this.blinkCounter++ % 4 < 2) {
                        Font font = g.getFont();
                        String s = this.currentItem.getText().toString();
                        // Rows are centred on x = 0, so the cursor x is the text width before the
                        // cursor, plus any label held in element 0 of the data, minus half the
                        // full width.
                        int shift = font.substringWidth(s, 0, this.currentItem.cursor);
                        int width = font.stringWidth(s);
                        if ((this.currentItem.data instanceof Object[])) {
                            int labelWidth = font.stringWidth((String) ((Object[]) this.currentItem.data)[0]);
                            shift += labelWidth;
                            width += labelWidth;
                        }
                        shift -= width / 2;
                        g.setColor(13882323);
                        g.drawLine(shift, -font.getHeight() - 2, shift, 0);
                    }
                }
                // The footer follows the cursor; string 15 at position 0 is what key 21 checks in
                // order to cancel.
                if (this.currentItem.cursor == 0) {
                    this.footerText = GameCanvas.strings[15];
                } else {
                    this.footerText = GameCanvas.strings[19];
                }
                // Queuing run keeps paints coming, so the cursor blinks and pending characters
                // commit without key presses; when animating, the queue happens once at the end
                // instead.
                if (!this.animating) {
                    display.callSerially(this);
                }
            }

            // Stops after visibleCount rows have been drawn.
            if (--max == 0) {
                break;
            }
        }
        if (this.animating) {
            display.callSerially(this);
        }
    }

    /**
     * Greedy word wrap: text wider than w is cut at spaces into pieces whose text before the
     * trailing space is narrower than w, and a word too wide on its own is split inside the word.
     * For "the quick brown fox", where only "the quick" fits, the result is "the quick " and
     * "brown fox".
     */
    public static String[] wrapText(String text, int w, Font font) {
        if (font.stringWidth(text) > w) {
            Vector words = new Vector();

            int from = 0;
            int to = 1;
            int lastTo = 1;
            // from starts the current piece, to ends the candidate at the next space, and lastTo
            // holds the previous break.
            while (from < to) {
                if (font.substringWidth(text, from, to - from) >= w) {
                    // Backs off one character at a time to a break that fits, so the piece ends at
                    // lastTo and includes the space there.
                    while (font.substringWidth(text, from, lastTo - from) >= w) {
                        lastTo--;
                    }
                    words.addElement(text.substring(from, lastTo + 1));
                    from = lastTo + 1;
                } else if (to == text.length()) {
                    words.addElement(text.substring(from, to));
                    break;
                }
                lastTo = to;
                // Searching from to + 1 skips the space at to and finds the next one; with no more
                // spaces the candidate runs to the end.
                to = text.indexOf(32, to + 1);
                if (to == -1) {
                    to = text.length();
                }
            }

            String[] lines = new String[words.size()];
            words.copyInto(lines);

            return lines;
        }
        return new String[] { text };
    }

    /**
     * hasAbove and hasBelow tell whether rows lie outside the window and decide which scroll
     * arrows paint draws.
     */
    public boolean hasAbove() {
        return this.firstVisible > 0;
    }

    public boolean hasBelow() {
        return this.firstVisible + this.visibleCount < this.items.size();
    }

    /**
     * Runs on the event thread through callSerially. Until 150 ms have passed since the last paint
     * it re-queues itself; after that it steps the choice arrow animation and requests a repaint,
     * whose paint queues the next run when needed.
     */
    public void run() {
        if (System.currentTimeMillis() > this.lastPaintTime + 150L) {
            if (choiceArrow != null) {
                choiceArrow.update();
            }
            manager.repaint();
        } else {
            display.callSerially(this);
        }
    }
}
