import java.io.DataInputStream;
import java.io.IOException;

/**
 * The level's tile map: what each tile under a sprite is (solid, harmful, an exit, a one-way
 * platform, a message), the pickups the player takes, and drawing the visible tiles.
 */
public class CollisionHandler {
    /**
     * Flag bits of a tile number; collide ORs the flags of every tile a sprite covers, so each
     * kind needs its own bit.
     */
    public static final int SOLID = 1;
    public static final int EXIT = 4;

    private static int viewWidth;
    private static int viewHeight;

    public int worldWidth;
    public int worldHeight;
    private int columns;
    private int rows;
    private int tileSize;
    private byte[] tiles;
    // per tile number: its flags and the message it shows, -1 for none
    private byte[] tileFlags;
    private byte[] tileMessages;

    // the world rectangle that draw covers
    private int boundX;
    private int boundY;
    private int boundWidth;
    private int boundHeight;

    // set by collide for the player: the message under it, and whether an exit was reached
    public int messageIndex = -1;
    public boolean exitReached;

    // what the player took this frame; tick() clears them
    public int coinsGained;
    public int groupIndex;
    public int livesGained;
    public int scoreGained;
    public int invulnerableGained;

    // effect sprites, one is started where a pickup is taken
    public Sprite[] sprites;
    public Sprite2 player;
    public int respawnX;
    public int respawnY;

    public static void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * The size parameters hide the static view size here; lookAt later uses the static size that
     * setViewSize stored.
     */
    public CollisionHandler(LevelScreen screen, int viewWidth, int viewHeight) {
        setBounds(0, 0, viewWidth, viewHeight);
    }

    /**
     * Columns, rows and tile size (shorts), the tile numbers a row at a time (bytes), then the
     * count of tile numbers and, for each, its flags and its message (bytes).
     */
    public void load(DataInputStream in) throws IOException {
        this.columns = in.readShort();
        this.rows = in.readShort();
        this.tileSize = in.readShort();
        // The tile numbers are stored a row at a time, so a tile's index is row * columns +
        // column.
        this.tiles = new byte[this.columns * this.rows];
        in.readFully(this.tiles);
        // Every tile number in the map indexes tileFlags and tileMessages, so each must be from 0
        // to count - 1. Tile 0 must exist, because points outside the map read as tile 0.
        int count = in.readShort();
        this.tileFlags = new byte[count];
        this.tileMessages = new byte[count];
        for (int i = 0; i < count; i++) {
            this.tileFlags[i] = in.readByte();
            this.tileMessages[i] = in.readByte();
        }
        // Pixel size of the world, e.g. 4 columns of 16-pixel tiles give 64.
        this.worldWidth = this.columns * this.tileSize;
        this.worldHeight = this.rows * this.tileSize;
    }

    // The tile number at a world point; 0 outside the map.
    private int tileAt(int x, int y) {
        if (x < 0 || y < 0 || x >= this.worldWidth || y >= this.worldHeight) {
            return 0;
        }
        // Example: with 16-pixel tiles and 4 columns, point 20, 20 is row 1, column 1, which is
        // index 5.
        return this.tiles[(y / this.tileSize) * this.columns + x / this.tileSize];
    }

    public int probe(int x, int y) {
        return this.tileFlags[tileAt(x, y)];
    }

    /**
     * The flags of every tile under the sprite's bounds, ORed. Unless testing, the message under
     * the sprite and a reached exit are noted, and the pickups it touches are taken.
     */
    public int collide(Sprite s, boolean test) {
        // The bound getters give distances from the position, so the box runs from posX - left to
        // posX + right, both edges included.
        int left = s.posX - s.getBoundLeft();
        int top = s.posY - s.getBoundTop();
        int right = s.posX + s.getBoundRight();
        int bottom = s.posY + s.getBoundBottom();
        int flags = 0;
        int message = -1;
        // Steps a tile at a time and always checks the far edge, so no tile is skipped.
        for (int y = top; y < bottom + this.tileSize; y += this.tileSize) {
            for (int x = left; x < right + this.tileSize; x += this.tileSize) {
                int tile = tileAt(Math.min(x, right), Math.min(y, bottom));
                flags |= this.tileFlags[tile];
                // A negative message means none; when several message tiles are covered, the last
                // one scanned wins.
                if (this.tileMessages[tile] >= 0) {
                    message = this.tileMessages[tile];
                }
            }
        }
        // A test call changes nothing: no message, no exit and no pickups.
        if (!test) {
            // This is overwritten on every non-test call, so it returns to -1 once the sprite
            // leaves the message tile.
            this.messageIndex = message;
            if ((flags & EXIT) > 0) {
                // This is only ever set here, never cleared, so one touch of an exit is enough.
                this.exitReached = true;
            }
            for (int i = 0; Pickup.pickups != null && i < Pickup.pickups.length; i++) {
                Pickup p = Pickup.pickups[i];
                // Only the pickups bound to this sprite are tried, and take runs only for those.
                if (p.player == s && p.take(this)) {
                    startEffect(p.sprite.posX, p.sprite.posY);
                }
            }
        }
        return flags;
    }

    /**
     * Nonzero when the sprite is in a solid tile.
     */
    public int collide(Sprite s) {
        return collide(s, true) & SOLID;
    }

    // Starts a free effect sprite, the way the ball is started.
    private void startEffect(int x, int y) {
        // With no effect sprites, or none free, the pickup is taken without an effect.
        Sprite effect = this.sprites == null ? null : Sprite.findInactive(this.sprites);
        if (effect != null) {
            effect.setRunning(true);
            effect.resetPosition();
            effect.start();
            // Position and speed are set after resetPosition and start, in the same order
            // findPartner uses for a shot.
            effect.posX = x;
            effect.posY = y;
            effect.velocityX = 0;
            effect.velocityY = 0;
            effect.reset();
        }
    }

    /**
     * groupIndex, messageIndex and exitReached are kept; groupIndex counts only in a frame where
     * coinsGained is nonzero.
     */
    public void tick() {
        this.coinsGained = 0;
        this.livesGained = 0;
        this.scoreGained = 0;
        this.invulnerableGained = 0;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.boundX = x;
        this.boundY = y;
        this.boundWidth = width;
        this.boundHeight = height;
    }

    public void lookAt(int scrollX, int scrollY) {
        setBounds(scrollX, scrollY, viewWidth, viewHeight);
    }

    /**
     * Draws the tiles in the bounds from image 7, a strip of square cells (cell n for tile n, tile
     * 0 is empty) over a black ground, and the pickups lying there, offset by the scroll.
     */
    public void draw(int scrollX, int scrollY) {
        GMIDlet.graphics.setColor(0);
        // The bounds are in world coordinates; subtracting the scroll gives screen coordinates.
        GMIDlet.graphics.fillRect(this.boundX - scrollX, this.boundY - scrollY, this.boundWidth, this.boundHeight);
        // Example: a strip 128 wide and 16 high has 8 cells.
        int cells = GMIDlet.getImageWidth(7) / GMIDlet.getImageHeight(7);
        // The -1 keeps a bound that ends exactly on a tile edge from drawing the next column. For
        // example, x 0 and width 176 with 16-pixel tiles give columns 0 to 10.
        int lastColumn = Math.min(this.columns - 1, (this.boundX + this.boundWidth - 1) / this.tileSize);
        int lastRow = Math.min(this.rows - 1, (this.boundY + this.boundHeight - 1) / this.tileSize);
        for (int row = Math.max(0, this.boundY / this.tileSize); row <= lastRow; row++) {
            for (int column = Math.max(0, this.boundX / this.tileSize); column <= lastColumn; column++) {
                int tile = this.tiles[row * this.columns + column];
                if (tile > 0) {
                    GMIDlet.drawFrame(7, column * this.tileSize - scrollX, row * this.tileSize - scrollY, cells, 1, tile, 0);
                }
            }
        }
        // Pickups are drawn after the tiles so they show on top.
        for (int i = 0; Pickup.pickups != null && i < Pickup.pickups.length; i++) {
            Pickup.pickups[i].draw(-scrollX, -scrollY);
        }
    }
}
