import java.io.DataInputStream;
import java.io.IOException;

/**
 * The player and the live sprites: a Sprite with lives, points, a shot group to fire from and,
 * for a chaser, a target to head for. A live sprite may carry a pickup that shows where it falls.
 */
public class Sprite2 extends Sprite {
    // the shot groups of the level, set by loadLevel
    public static Sprite[][] groups;
    public byte lives;
    public int points;
    public int chaseRange;
    public int chaseHeight;
    public Sprite2 target;
    public CollisionHandler collision;
    // the shot last fired, while it flies
    public Sprite partner;
    public int groupIndex;
    public int groupCount;
    // milliseconds between two shots
    public int groupReload;
    /**
     * Time of the last shot, in LevelScreen.nowMillis. At 0, the first shot needs nowMillis to be
     * at least groupReload.
     */
    public int spawnTime;
    private int pickupIndex;
    private Pickup carried;

    /**
     * Sprite's properties, then lives, points, chase range and height, the group fired from with
     * its ammunition, and the index of the carried pickup (-1 for none).
     */
    public void readProperties(DataInputStream stream) throws IOException {
        super.readProperties(stream);
        // The reads must follow the level data's order after Sprite's own fields.
        lives = stream.readByte();
        points = stream.readShort();
        chaseRange = stream.readShort();
        chaseHeight = stream.readShort();
        groupIndex = stream.readByte();
        groupCount = stream.readByte();
        pickupIndex = stream.readByte();
    }

    public boolean isAlive() {
        return lives > 0;
    }

    /**
     * A target within chaseRange across and chaseHeight up or down is headed for, and fired at
     * while no shot is in flight. With a tile map, a move into a solid tile is undone and the
     * sprite turns round.
     */
    public void update() {
        // Both ranges include their limits; with no target the sprite only moves on.
        if (target != null && Math.abs(target.posX - posX) <= chaseRange && Math.abs(target.posY - posY) <= chaseHeight) {
            setVelocity(Sprite.directionOf(target.posX - posX, target.posY - posY), direction, maxVelocity);
            // At most one shot of this sprite flies at a time.
            if (partner == null || !partner.running) {
                // A target at the same x is fired at to the right.
                findPartner(target.posX < posX ? Sprite.DIR_LEFT : Sprite.DIR_RIGHT);
            }
        }
        // The position is saved before moving so that a step into a solid tile can be undone.
        int x = posX;
        int y = posY;
        super.update();
        // A test call, so moving sprites never take pickups, show messages or reach exits.
        if (collision != null && (collision.collide(this, true) & CollisionHandler.SOLID) > 0) {
            posX = x;
            posY = y;
            // Reversing both speeds sends the next step back the way it came.
            velocityX = -velocityX;
            velocityY = -velocityY;
        }
    }

    /**
     * Fires a free member of the sprite's group left or right, when there is ammunition and the
     * reload time since the last shot has passed. Returns the shot, or null when none was fired.
     */
    public Sprite findPartner(int direction) {
        if (groupCount <= 0 || LevelScreen.nowMillis - spawnTime < groupReload) {
            return null;
        }
        // groupIndex must name a group in groups.
        Sprite shot = Sprite.findInactive(groups[groupIndex]);
        if (shot == null) {
            return null;
        }
        shot.setRunning(true);
        shot.resetPosition();
        shot.start();
        shot.posX = posX;
        shot.posY = posY;
        // Shots fly level, at the shot's own maximum speed.
        shot.velocityX = direction == Sprite.DIR_LEFT ? -shot.maxVelocity : shot.maxVelocity;
        shot.velocityY = 0;
        shot.reset();
        shot.owner = this;
        // Ammunition and the reload clock change only when a shot is actually fired.
        groupCount--;
        spawnTime = LevelScreen.nowMillis;
        partner = shot;
        return shot;
    }

    /**
     * The sprite comes on at its start and takes hold of the pickup it carries, hidden until the
     * sprite is defeated.
     */
    public void activate(Pickup[] pickups) {
        resetPosition();
        if (pickupIndex >= 0) {
            // pickupIndex must lie inside the pickups array.
            carried = pickups[pickupIndex];
            carried.hidden = true;
        }
    }

    public void deactivate() {
        super.deactivate();
        // The pickup falls only when the sprite has no lives left; a sprite taken off alive keeps
        // it hidden.
        if (carried != null && !isAlive()) {
            carried.drop(posX, posY);
            carried = null;
        }
    }
}
