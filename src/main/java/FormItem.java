import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One row of a FormPanel. The type decides what data holds: 0 a command (String) or a choice
 * (Object[], showing data[selectedIndex]), 1 a line of text, 3 a text field (a StringBuffer, or
 * Object[] {label, StringBuffer}), 5 a link (Object[] {label, FormPanel}), 6 an image (byte[]
 * {image index, anchor}) and 7 a progress bar (byte[] {percent, width, height}).
 */
public class FormItem {
    public int type;
    public Object data;
    public FormPanel form;
    // A negative colour lets the panel pick one.
    public int color = -1;
    // Free space above the item, in pixels.
    public int gap;
    public int selectedIndex;
    public int cursor;
    public int flags;
    public boolean hideFooter;

    public FormItem(int type, Object data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Only commands, choices, text fields and links take focus; lines, images and bars are
     * skipped.
     */
    public boolean isSelectable() {
        return type == 0 || type == 3 || type == 5;
    }

    public int getValue() {
        return selectedIndex;
    }

    public void setValue(int value) {
        selectedIndex = value;
    }

    /**
     * The text field's buffer; its capacity is the field's maximum length.
     */
    public StringBuffer getText() {
        if (data instanceof Object[]) {
            return (StringBuffer) ((Object[]) data)[1];
        }
        return (StringBuffer) data;
    }

    /**
     * The text the item shows: a choice its selected option, a text field its label and text, a
     * link its label.
     */
    private String text() {
        // Any item whose data is a String shows it as it is, whatever its type; this covers
        // commands and lines of text.
        if (data instanceof String) {
            return (String) data;
        } else if (type == 0) {
            // selectedIndex must lie inside the choice's options.
            return ((Object[]) data)[selectedIndex].toString();
        } else if (type == 3 && data instanceof Object[]) {
            // The label is joined straight onto the text, with nothing between.
            return (String) ((Object[]) data)[0] + getText();
        } else if (type == 3) {
            return getText().toString();
        }
        // Links, and any other item holding an Object[], show element 0.
        return (String) ((Object[]) data)[0];
    }

    /**
     * Height without the gap: a text row is the font height plus 5 pixels, an image its own
     * height and a bar the height in its data.
     */
    public int getHeight() {
        if (type == 6) {
            byte[] image = (byte[]) data;
            // A released image takes no height, so the rows below move up.
            return GMIDlet.images[image[0]] == null ? 0 : GMIDlet.getImageHeight(image[0]);
        } else if (type == 7) {
            return ((byte[]) data)[2];
        }
        return GMIDlet.boldFont.getHeight() + 5;
    }

    // the width of the text shown, which the choice arrows are placed around
    public int getWidth() {
        return GMIDlet.boldFont.stringWidth(text());
    }

    /**
     * Draws the item below its gap at x 0 with the given anchor, then moves the origin down past
     * it, so the next item starts where this one ends.
     */
    public void paint(Graphics g, int anchor) {
        // The origin is left moved by the gap plus the height, and the caller relies on this to
        // stack the items.
        g.translate(0, gap);
        if (type == 6) {
            byte[] image = (byte[]) data;
            // the splash logo is released once loading ends
            if (GMIDlet.images[image[0]] != null) {
                GMIDlet.drawImageIndex(image[0], 0, 0, image[1]);
            }
        } else if (type == 7) {
            byte[] bar = (byte[]) data;
            // When centred, the bar starts half its width left of x. Example: a width of 100
            // starts at -50.
            int x = (anchor & Graphics.HCENTER) != 0 ? -(bar[1] >> 1) : 0;
            // The -1 makes the outline exactly the width and height in pixels.
            g.drawRect(x, 0, bar[1] - 1, bar[2] - 1);
            // The fill is cut off at 100 percent. Example: width 100 at 40 percent fills 40
            // pixels.
            g.fillRect(x, 0, bar[1] * Math.min(bar[0], 100) / 100, bar[2]);
        } else {
            Font font = g.getFont();
            // The text sits 3 pixels below the top and leaves 2 below it.
            g.drawString(text(), 0, getHeight() - 2 - font.getHeight(), anchor);
        }
        g.translate(0, getHeight());
    }
}
