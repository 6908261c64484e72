/*
 * Runs the game as a MIDlet and holds the shared drawing and media helpers that the rest of the
 * program calls statically. startApp builds one full-screen GameCanvas, shows it and runs it on
 * its own thread. All drawing goes through the static graphics field, which must be set before any
 * draw helper runs. Images live in one static array: allocateImages sizes it and readImage fills
 * it. They are drawn whole or cut into grid cells by drawFrame, which drawNumber uses for digit
 * strips. Sounds are read once into eight slots by loadSounds and played by playSound while the
 * flags allow it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GMIDlet extends MIDlet {
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Graphics graphics;
    private Display display;
    private static GameCanvas canvas;
    public static Image[] images;
    /**
     * Bit flags read by isFlag; the starting value 11 sets masks 1, 2 and 8, so sound (mask 1)
     * starts enabled and vibration (mask 4) starts disabled.
     */
    public byte flags = 11;
    /**
     * Eight slots, each holding a realized Player, a three-short tone or null; filled by
     * loadSounds.
     */
    private Object[] sounds;
    /**
     * Indexed by a byte in each clip entry to build the content type; for example, index 0 gives
     * audio/midi.
     */
    private final static String[] soundTypes = { "midi", "x-wav", "mpeg", "basic", "x-tone-seq" };
    /**
     * Last Player started, kept so the next playSound can stop it and free it.
     */
    private Player player;

    public void startApp() throws MIDletStateChangeException {
        display = Display.getDisplay(this);
        // Only the first start creates the canvas and its thread; on a resume after pauseApp the
        // canvas is still current and is reused.
        if (display.getCurrent() == null) {
            canvas = new GameCanvas(this);
            canvas.setFullScreenMode(true);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    public void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    public void quit() {
        destroyApp(false);
        notifyDestroyed();
    }

    /**
     * Reads a big-endian short count followed by that many modified-UTF-8 strings; a negative
     * count makes the array allocation throw.
     */
    public static String[] readStringArray(DataInputStream stream) throws IOException {
        int count = stream.readShort();
        String[] ret = new String[count];
        for (int i = 0; i < count; ++i) {
            ret[i] = stream.readUTF();
        }
        return ret;
    }

    /**
     * Draws value right-aligned from a strip image of 11 equal cells, with cells 0 to 9 for the
     * digits, one digit per position from right to left, x being the right edge. Positions past
     * the value's last digit show cell 10 unless zeros is set; a zero value still shows a single
     * 0, and a negative value shows cell 10 everywhere. Example: 42 with digits 4 and zeros false
     * draws 2, then 4, then cell 10 twice.
     */
    public static void drawNumber(int image, int value, int digits, int x, int y, int pad, boolean zeros) {
        int width = getImageWidth(image) / 11;
        x -= width;
        for (int i = 0; i < digits; ++i) {
            int n = 10;
            if (value > 0) {
                n = value % 10;
            } else if (value == 0 && (zeros || i == 0)) {
                n = 0;
            }
            drawFrame(image, x, y, 11, 1, n, 0);
            // The gap doubles after every third digit; with pad 1, the gaps after the first three
            // digits are 1, 1 and 2.
            x -= width + (i + 1 > 0 && (i + 1) % 3 == 0 ? pad << 1 : pad);
            value /= 10;
        }
    }

    public static void allocateImages(int size) {
        images = new Image[size];
    }

    public static int getImageWidth(int n) {
        return images[n].getWidth();
    }

    public static int getImageHeight(int n) {
        return images[n].getHeight();
    }

    /**
     * Reads a short length and, when it is positive, decodes that many bytes as an image. A length
     * of zero or less keeps whatever images[idx] already held, or returns null when idx is
     * negative. A non-negative idx also stores the result back in the shared array.
     */
    public static Image readImage(DataInputStream stream, int idx) throws IOException {
        Image img = null;
        if (idx >= 0) {
            img = images[idx];
        }
        short len = stream.readShort();
        if (len > 0) {
            byte[] data = new byte[len];
            stream.readFully(data, 0, len);
            img = Image.createImage(data, 0, len);
        }
        if (idx >= 0) {
            images[idx] = img;
        }
        return img;
    }

    public static void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    public static void drawImageIndex(int index, int x, int y, int anchor) {
        graphics.drawImage(images[index], x, y, anchor);
    }

    public static void drawFrame(int index, int x, int y, int columns, int rows, int column, int row) {
        Image img = images[index];
        int oldX = graphics.getClipX();
        int oldY = graphics.getClipY();
        int oldW = graphics.getClipWidth();
        int oldH = graphics.getClipHeight();
        // The image is a grid of columns by rows equal cells; the clip shows only the cell at
        // column and row, and the previous clip is restored afterwards.
        int w = img.getWidth() / columns;
        int h = img.getHeight() / rows;
        graphics.setClip(x, y, w, h);
        // Shifting the whole image left by column*w and up by row*h lines the chosen cell up with
        // the clip window; with 11 columns and column 3, the image starts three cell widths left
        // of x.
        graphics.drawImage(img, x - column * w, y - row * h, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * Only changing mask 8 triggers onFlagsChanged.
     */
    public void setFlag(int mask, boolean val) {
        if (val) {
            flags |= mask;
        } else {
            flags &= ~mask;
        }
        if (mask == 8) {
            onFlagsChanged();
        }
    }

    /**
     * True when any bit of mask is set in flags.
     */
    public boolean isFlag(int mask) {
        return (mask & flags) > 0;
    }

    /**
     * Empty hook called by setFlag; being public and non-final, it can be overridden by a
     * subclass.
     */
    public void onFlagsChanged() {
    }

    public void vibrate(int intensity) {
        // Bit 4 of flags enables vibration, as bit 1 enables sound.
        if ((flags & 4) > 0) {
            display.vibrate(intensity);
        }
    }

    /**
     * Does nothing while mask 1 of flags is clear, or when the slot is out of range or empty.
     * Tones go through Manager.playTone as note, duration in milliseconds and volume, and they do
     * not replace the stored player.
     */
    public void playSound(int index) {
        if ((flags & 1) > 0) {
            if (index < 0 || index >= sounds.length || sounds[index] == null) {
                return;
            }
            if (player != null) {
                // The running clip is stopped before another sound starts.
                if (player.getState() == Player.STARTED) {
                    try {
                        player.stop();
                    } catch (MediaException e) {
                        e.printStackTrace();
                    }
                }
                // Switching to a different slot deallocates the old clip and prefetches the new
                // one; replaying the same Player only stops it, so it stays allocated.
                if (player != sounds[index]) {
                    player.deallocate();
                    if (sounds[index] instanceof Player) {
                        try {
                            ((Player) sounds[index]).prefetch();
                        } catch (MediaException e) {
                        }
                    }
                }
            }
            if (sounds[index] instanceof Player) {
                player = (Player) sounds[index];
                try {
                    player.start();
                } catch (MediaException e) {
                }
            } else {
                short[] tone = (short[]) sounds[index];
                try {
                    Manager.playTone(tone[0], tone[1], tone[2]);
                } catch (MediaException e) {
                }
            }
        }
    }

    // Each entry is a sampled clip (type 4) or a tone (type 5), followed by the slots it fills.
    public void loadSounds(DataInputStream stream) throws IOException {
        // The slot count is fixed at eight; a slot byte outside 0 to 7 throws, the exception is
        // caught below, and loading moves on to the next count.
        sounds = new Object[8];
        // Declared outside the loop, but every clip or tone case assigns it before the slots are
        // read; a failed clip sets it to null rather than leaving the previous entry's sound in
        // place.
        Object sound = null;
        for (int count = stream.readShort(); count-- > 0;) {
            try {
                // A clip carries a short length, the data bytes and a soundTypes index; a tone
                // carries a byte note, a short duration and a byte volume; any other type byte
                // stops loading altogether.
                switch (stream.readByte()) {
                    case 4: {
                        byte[] data = new byte[stream.readShort()];
                        stream.readFully(data);
                        InputStream input = new ByteArrayInputStream(data);
                        try {
                            Player player = Manager.createPlayer(input, new StringBuffer().append("audio/").append(soundTypes[stream.readByte()]).toString());
                            // Realizing during loading means a format the device rejects at this
                            // stage is caught here, before playSound ever sees it.
                            player.realize();
                            sound = player;
                        } catch (Exception e) {
                            // A clip the device cannot play leaves its slots empty; the rest of the
                            // entry is still read, so later entries stay aligned.
                            sound = null;
                        } finally {
                            try {
                                input.close();
                            } catch (IOException e) {
                            }
                        }
                        break;
                    }
                    case 5: {
                        short[] tone = new short[3];
                        sound = tone;
                        tone[0] = (short) stream.readByte();
                        System.out.println(tone[0]);
                        tone[1] = stream.readShort();
                        System.out.println(tone[1]);
                        tone[2] = (short) stream.readByte();
                        System.out.println(tone[2]);
                        break;
                    }
                    default:
                        return;
                }
                int slots;
                // Reads a short slot count, then assigns the sound to each listed slot byte, so
                // one sound can fill several slots.
                for (slots = stream.readShort(); slots-- > 0; sounds[stream.readByte()] = sound) {
                }
                // A trailing short ends each entry and is read only to skip it.
                stream.readShort();
            } catch (Exception e) {
            }
        }
    }
}
