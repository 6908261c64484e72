import java.io.DataInputStream;
import java.io.IOException;

/**
 * Something lying in the level for the player to take once: coins for a group's ammunition,
 * lives, score or shield ticks. A live sprite may carry one, hidden until it is defeated.
 */
public class Pickup {
    /**
     * The kind codes as the level data stores them.
     */
    public static final int COINS = 0;
    public static final int LIVES = 1;
    public static final int SCORE = 2;
    public static final int SHIELD = 3;

    // The level's pickups, shared; cleared when the level's thread ends.
    public static Pickup[] pickups;
    public Sprite2 player;
    public Sprite sprite;
    public int kind;
    public int amount;
    public int group;
    public boolean hidden;
    public boolean taken;

    /**
     * A sprite entry (template and position), then the kind, the amount and the group that coins
     * are for.
     */
    public void load(DataInputStream in) throws IOException {
        this.sprite = new Sprite();
        this.sprite.readProperties(in);
        this.sprite.resetPosition();
        this.sprite.reset();
        // The reads must follow the level data's order exactly.
        this.kind = in.readByte();
        this.amount = in.readShort();
        this.group = in.readByte();
    }

    /**
     * A hidden pickup (carried by a live sprite) or a taken one is neither drawn nor taken.
     */
    public boolean isLying() {
        return !this.hidden && !this.taken;
    }

    /**
     * Taken when lying and touched by its player; the gain goes to the handler's counts for this
     * frame.
     */
    public boolean take(CollisionHandler handler) {
        if (!isLying() || !this.sprite.collidesWith(this.player)) {
            return false;
        }
        // Set before the gain and never cleared here, so each pickup pays only once.
        this.taken = true;
        switch (this.kind) {
            case COINS:
                handler.coinsGained += this.amount;
                // When two coin pickups are taken in one frame, their amounts add up but the last
                // group read wins.
                handler.groupIndex = this.group;
                break;
            case LIVES:
                handler.livesGained += this.amount;
                break;
            case SCORE:
                handler.scoreGained += this.amount;
                break;
            case SHIELD:
                handler.invulnerableGained += this.amount;
                break;
        }
        // An unknown kind is still marked taken and returns true, but gives nothing.
        return true;
    }

    /**
     * Shows a carried pickup where its sprite fell.
     */
    public void drop(int x, int y) {
        this.sprite.posX = x;
        this.sprite.posY = y;
        // taken is left as it is, so a pickup already taken stays away.
        this.hidden = false;
    }

    public void draw(int x, int y) {
        if (isLying()) {
            this.sprite.draw(x, y);
        }
    }
}
