/*
 * Moves and animates game objects and particle bursts. Image strips and their per-row bounds are
 * loaded once into shared templates by allocateTemplates and loadTemplate. Instances then point at
 * a template's arrays through readProperties or the copy constructor, so templates must be loaded
 * first. Each update runs the optional velocity script, picks the strip for the current animation
 * and direction, steps frames every second tick and moves by the velocity. draw clips one frame of
 * the vertical strip onto the screen, and the static helpers cull, collide, update and draw whole
 * arrays in reverse index order.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    /**
     * Three bytes per particle: the strip cell it shows (counted from 1, with 0 meaning the slot
     * is free), then its x and y offsets from the sprite's anchored position.
     */
    private byte[] particles;
    /**
     * Number of live particles, raised when a free slot is filled and lowered when a particle
     * expires.
     */
    private int particleCount;
    /**
     * Decremented on every animating update in particle mode; a batch spawns once it reaches zero
     * or below.
     */
    private int spawnTimer;
    public int spawnDelay = 1;
    public int spawnJitter = 5;
    public int particleSpread = 10;
    public int particleLifetime = 15;
    public Random random;
    /**
     * Three bytes per step: the value scriptTick must reach, then the x and y velocity to set or
     * add. scriptTick is not reset between steps, so each step's tick counts from the start of the
     * pass.
     */
    public byte[] script;
    public int scriptIndex;
    public int scriptTick;
    /**
     * Completed passes of the script; a loopLimit of zero or less repeats it forever.
     */
    public int loopCount;
    public int loopLimit;
    /**
     * Mask 1 makes script steps add to the velocity instead of replacing it.
     */
    public int scriptFlags;
    public static byte DIR_UP;
    public static byte DIR_RIGHT;
    public static byte DIR_DOWN;
    public static byte DIR_LEFT;
    public int animIndex;
    public int direction;
    /**
     * A value of -1 makes draw compute the direction from the velocity every frame; any other
     * value fixes the facing.
     */
    public int lastDirection;
    // 7 bytes per row: bounds (left, top, right, bottom), anchor x/y, frame count
    private byte[] frameData;
    /**
     * Also the number of images per animation: update picks image animIndex*animType plus an
     * offset taken from the direction.
     */
    public int animType;
    private int rowCount;
    /**
     * For animType 2, chooses whether the vertical or the horizontal velocity decides the facing.
     */
    public boolean preferVertical;
    public int posX;
    public int posY;
    public int frameWidth;
    public int frameHeight;
    public int velocityX;
    public int velocityY;
    public int startVelX;
    public int startVelY;
    public int maxVelocity;
    public int durationMs;
    /**
     * Tick after which update stops and deactivates the sprite; zero or less never expires.
     */
    public int endTick;
    public int tick;
    public boolean running;
    public Object owner;
    private Image[] frames;
    private Image currentImage;
    public short startX;
    public short startY;
    /**
     * Full passes before a non-particle animation ends; zero or less loops forever.
     */
    public int cycleLimit;
    /**
     * Bits applied when the animation ends: 1 rewinds to frame 0, 2 stops running, 4 deactivates,
     * 8 flips mirrored and 16 resets animIndex.
     */
    public byte endFlags;
    private int frameIndex;
    private int cycleCount;
    private boolean animating;
    /**
     * When set, draw plays the frames from last to first.
     */
    public boolean mirrored;
    public byte damage;
    /**
     * Screen size used by draw to cut the clip and to skip frames lying wholly outside it.
     */
    public static int screenWidth;
    public static int screenHeight;
    public boolean active;
    public int animTick;
    private int templateIndex;
    /**
     * Culling rectangle for updateAll, exclusive on every side. The static block opens right and
     * bottom to Integer.MAX_VALUE while left and top stay 0, so a position of 0 or less is culled
     * by default.
     */
    public static int cullLeft;
    public static int cullTop;
    public static int cullRight;
    public static int cullBottom;
    /**
     * Shared frame sources, filled in load order by loadTemplate.
     */
    public static Sprite[] templates;
    private static int templateLoadIndex;

    /**
     * Seeds the particle random source from the clock.
     */
    public Sprite() {
        lastDirection = -1;
        startVelX = 2;
        startVelY = 2;
        maxVelocity = 2;
        durationMs = 100;
        endTick = -1;
        tick = 0;
        running = true;
        cycleLimit = 1;
        damage = 1;
        active = false;
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Rebinds to the source's template and copies its motion, timing and end settings. A particle
     * source gives the copy an empty particle array of the same length and the same spawn
     * settings, so the copy starts with no live particles.
     */
    public Sprite(Sprite source) {
        lastDirection = -1;
        startVelX = 2;
        startVelY = 2;
        maxVelocity = 2;
        durationMs = 100;
        endTick = -1;
        tick = 0;
        running = true;
        cycleLimit = 1;
        damage = 1;
        active = false;
        templateIndex = source.templateIndex;
        this.applyTemplate(templateIndex);
        damage = source.damage;
        posX = source.posX;
        posY = source.posY;
        velocityX = source.velocityX;
        velocityY = source.velocityY;
        startX = source.startX;
        startY = source.startY;
        startVelX = source.startVelX;
        startVelY = source.startVelY;
        maxVelocity = source.maxVelocity;
        durationMs = source.durationMs;
        endTick = source.endTick;
        cycleLimit = source.cycleLimit;
        endFlags = source.endFlags;
        if (source.particles != null) {
            particles = new byte[source.particles.length];
            particleSpread = source.particleSpread;
            spawnDelay = source.spawnDelay;
            spawnJitter = source.spawnJitter;
            particleLifetime = source.particleLifetime;
        }
    }

    /**
     * Reads the template index and binds to it, then reads a short count of tagged properties,
     * each a tag byte followed by its value. The duration byte counts 100 ms steps, so 5 gives
     * 500. Tag 11 gives the particle count, at three bytes each. Tag 15 stores its value minus
     * spawnDelay as it stands at that point, which is 1 if tag 14 has not yet been read.
     */
    public void readProperties(DataInputStream stream) throws IOException {
        templateIndex = stream.readByte();
        this.applyTemplate(templateIndex);
        for (short count = stream.readShort(); count-- > 0;) {
            switch (stream.readByte()) {
                case 0: {
                    endTick = stream.readShort();
                    continue;
                }
                case 1: {
                    startX = stream.readShort();
                    continue;
                }
                case 2: {
                    startY = stream.readShort();
                    continue;
                }
                case 3: {
                    startVelX = stream.readByte();
                    continue;
                }
                case 4: {
                    startVelY = stream.readByte();
                    continue;
                }
                case 5: {
                    this.setRunning(stream.readBoolean());
                    continue;
                }
                case 8: {
                    maxVelocity = stream.readByte();
                    continue;
                }
                case 9: {
                    durationMs = stream.readByte() * 100;
                    continue;
                }
                case 11: {
                    particles = new byte[3 * stream.readByte()];
                    continue;
                }
                case 12: {
                    particleLifetime = stream.readByte();
                    continue;
                }
                case 13: {
                    particleSpread = stream.readByte();
                    continue;
                }
                case 14: {
                    spawnDelay = stream.readByte();
                    continue;
                }
                case 15: {
                    spawnJitter = stream.readByte() - spawnDelay;
                    continue;
                }
            }
        }
        // Raises maxVelocity to at least both start velocities: with 2, 4 and 3, it becomes 4.
        maxVelocity = Math.max(maxVelocity, Math.max(startVelX, startVelY));
    }

    /**
     * Reads the animation type, the facing preference for type 2, the row, flipped-row and column
     * counts, then for each row its seven frameData bytes followed by one length-prefixed image
     * per column. Passing -1 keeps these images out of GMIDlet.images.
     */
    public void readFrames(DataInputStream stream) throws IOException {
        animType = stream.readByte();
        if (animType == 2) {
            preferVertical = stream.readBoolean();
        }
        rowCount = stream.readByte();
        byte flippedRowCount = stream.readByte();
        byte columnCount = stream.readByte();
        frames = new Image[columnCount * rowCount + flippedRowCount];
        frameData = new byte[7 * (rowCount + flippedRowCount)];
        int offset = 0;
        for (int row = 0; row < rowCount + flippedRowCount; ++row) {
            stream.readFully(frameData, offset, 7);
            offset += 7;
            for (int col = 0; col < columnCount; ++col) {
                frames[row * columnCount + col] = GMIDlet.readImage(stream, -1);
            }
        }
    }

    public void reset() {
        animTick = 0;
        active = true;
        scriptIndex = 0;
        scriptTick = 0;
        tick = 0;
    }

    /**
     * Like reset, but starts the tick counter at the given value, which brings the endTick
     * deadline closer.
     */
    public void resetFrom(int tick) {
        animTick = 0;
        active = true;
        scriptIndex = 0;
        scriptTick = 0;
        this.tick = tick;
    }

    public void deactivate() {
        active = false;
    }

    /**
     * Boxes extend left and up from each position by the left and top bounds, and right and down
     * by the others; touching edges count. Example: A at x 10 with right bound 5 reaches 15, and B
     * at x 20 with left bound 5 starts at 15, so they overlap on x.
     */
    public boolean collidesWith(Sprite other) {
        return posX + getBoundRight() >= other.posX - other.getBoundLeft() && posX - getBoundLeft() <= other.posX + other.getBoundRight() && posY + getBoundBottom() >= other.posY - other.getBoundTop() && posY - getBoundTop() <= other.posY + other.getBoundBottom();
    }

    /**
     * Returns false only for an inactive or stopped sprite, and true even when the frame lies
     * wholly off-screen.
     */
    public boolean draw(int x, int offsetY) {
        if (!active || !running) {
            return false;
        }
        Graphics g = GMIDlet.graphics;
        int ox = x + posX;
        int oy = offsetY + posY;
        if (particles != null) {
            ox -= this.getAnchorX();
            oy -= this.getAnchorY();
            for (int i = 0; i < particles.length; i += 3) {
                if (particles[i] > 0) {
                    int oldClipX = g.getClipX();
                    int oldClipY = g.getClipY();
                    int oldClipW = g.getClipWidth();
                    int oldClipH = g.getClipHeight();
                    g.setClip(ox + particles[i + 1], oy + particles[i + 2], frameWidth, frameHeight);
                    // Shifting up by (cell - 1) frame heights shows that cell of the vertical
                    // strip; cell 1 is the top frame.
                    g.drawImage(currentImage, ox + particles[i + 1], oy + particles[i + 2] - (particles[i] - 1) * frameHeight, Graphics.TOP | Graphics.LEFT);
                    g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                }
            }
            return true;
        }
        int frame = frameIndex;
        if (mirrored) {
            // Mirroring reverses frame order; with 4 frames, index 0 shows frame 3.
            frame = this.getFrameCount() - frameIndex - 1;
        }
        if (lastDirection < 0) {
            direction = this.computeDirection();
        } else {
            direction = lastDirection;
        }
        // The anchor is measured from the left and top edges, except when facing right, where x
        // counts from the right edge, and when facing down, where y counts from the bottom edge.
        if (direction == DIR_LEFT) {
            ox -= this.getAnchorX();
            oy -= this.getAnchorY();
        } else if (direction == DIR_RIGHT) {
            ox -= frameWidth - this.getAnchorX();
            oy -= this.getAnchorY();
        } else if (direction == DIR_UP) {
            ox -= this.getAnchorX();
            oy -= this.getAnchorY();
        } else if (direction == DIR_DOWN) {
            ox -= this.getAnchorX();
            oy -= frameHeight - this.getAnchorY();
        }
        // The clip is the frame rectangle cut to the screen; an empty intersection skips drawing.
        int left = Math.max(ox, 0);
        int right = Math.min(ox + frameWidth, screenWidth);
        int top = Math.max(oy, 0);
        int bottom = Math.min(oy + frameHeight, screenHeight);
        if (right > left && bottom > top) {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            g.setClip(left, top, right - left, bottom - top);
            g.drawImage(currentImage, ox, oy - frameHeight * frame, Graphics.TOP | Graphics.LEFT);
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }
        return true;
    }

    /**
     * animType 2 looks only at the preferred axis, while animType 4 follows the faster axis with
     * ties going vertical, so velocity (3, -3) faces up. A zero velocity on the deciding axis, or
     * any other animType, keeps the current direction.
     */
    public int computeDirection() {
        int dir = direction;
        if (animType == 2) {
            if (preferVertical) {
                if (velocityY != 0) {
                    if (velocityY >= 0) {
                        dir = Sprite.DIR_DOWN;
                    } else {
                        dir = Sprite.DIR_UP;
                    }
                }
            } else if (velocityX != 0) {
                if (velocityX >= 0) {
                    dir = Sprite.DIR_RIGHT;
                } else {
                    dir = Sprite.DIR_LEFT;
                }
            }
        } else if (animType == 4) {
            if (Math.abs(velocityY) >= Math.abs(velocityX)) {
                if (velocityY != 0) {
                    if (velocityY >= 0) {
                        dir = Sprite.DIR_DOWN;
                    } else {
                        dir = Sprite.DIR_UP;
                    }
                }
            } else if (velocityX != 0) {
                if (velocityX >= 0) {
                    dir = Sprite.DIR_RIGHT;
                } else {
                    dir = Sprite.DIR_LEFT;
                }
            }
        }
        return dir;
    }

    public void update() {
        if (!active) {
            return;
        }
        // A scriptIndex of -1 marks a finished script. After the last step, the script restarts
        // while loopCount stays below loopLimit; with loopLimit 2 and loopCount starting at 0, it
        // runs twice and then stops.
        if (script != null && scriptIndex >= 0 && scriptIndex < script.length && ++scriptTick == script[scriptIndex]) {
            if ((scriptFlags & 0x1) > 0) {
                velocityX += script[scriptIndex + 1];
                velocityY += script[scriptIndex + 2];
            } else {
                velocityX = script[scriptIndex + 1];
                velocityY = script[scriptIndex + 2];
            }
            scriptIndex += 3;
            if (scriptIndex == script.length) {
                if (++loopCount < loopLimit || loopLimit <= 0) {
                    scriptIndex = 0;
                    scriptTick = 0;
                } else {
                    scriptIndex = -1;
                }
            }
        }
        // Type 2 adds 1 for the down or left half of its pair, while other types add the direction
        // itself; for example, type 4 with animIndex 1 facing left (3) gives image 7.
        int i = animIndex * animType;
        if (animType != 2) {
            i += direction;
        } else if (direction == Sprite.DIR_DOWN || direction == Sprite.DIR_LEFT) {
            ++i;
        }
        // On a change of image the frame size is recomputed from the new strip, and an animation
        // with fewer than two frames is stopped.
        if (currentImage != frames[i]) {
            if (this.getFrameCount() < 2) {
                this.stop();
            }
            currentImage = frames[i];
            frameWidth = currentImage.getWidth();
            frameHeight = currentImage.getHeight() / this.getFrameCount();
        }
        if (animating) {
            if (particles != null) {
                // The timer is rearmed to spawnDelay plus up to spawnJitter - 1 ticks. The batch
                // size t is drawn below min(free slots, half the slots), and at least one particle
                // spawns: with 10 slots and 2 live, t is 0 to 4, which gives 1 to 4 particles.
                if (--spawnTimer <= 0 && particleCount < particles.length / 3) {
                    spawnTimer = spawnDelay + Math.abs(random.nextInt() % spawnJitter);
                    int max = particles.length / 3;
                    int t = Math.abs(random.nextInt()) % Math.min(max - particleCount, max >> 1);
                    for (i = 0; i < particles.length; i += 3) {
                        if (particles[i] == 0) {
                            particles[i] = 1;
                            // Offsets fall strictly between -particleSpread and particleSpread,
                            // since the remainder keeps the sign of nextInt.
                            particles[i + 1] = (byte) (random.nextInt() % particleSpread);
                            particles[i + 2] = (byte) (random.nextInt() % particleSpread);
                            ++particleCount;
                            if (--t <= 0) {
                                break;
                            }
                        }
                    }
                }
                // Live particles move on one cell every second tick and free their slot once past
                // the last frame.
                for (i = 0; i < particles.length; i += 3) {
                    if (particles[i] > 0) {
                        if ((tick & 0x1) == 0x0) {
                            ++particles[i];
                        }
                        if (particles[i] <= this.getFrameCount()) {
                            continue;
                        }
                        particles[i] = 0;
                        --particleCount;
                    }
                }
                if ((tick & 0x1) == 0x0) {
                    ++frameIndex;
                }
                // In particle mode, frameIndex counts the effect's lifetime in even ticks rather
                // than a frame; reaching particleLifetime stops and hides the sprite.
                if (frameIndex >= particleLifetime) {
                    animating = false;
                    this.setRunning(false);
                    this.deactivate();
                }
            } else {
                if ((tick & 0x1) == 0x0) {
                    ++frameIndex;
                }
                // At the end of a pass, the animation either loops to frame 0 or, once a positive
                // cycleLimit of passes is done, holds the last frame and applies endFlags, where
                // flag 1 overrides the hold.
                if (frameIndex >= this.getFrameCount()) {
                    if (++cycleCount >= cycleLimit && cycleLimit > 0) {
                        frameIndex = this.getFrameCount() - 1;
                        animating = false;
                        if ((endFlags & 0x1) > 0) {
                            frameIndex = 0;
                        }
                        if ((endFlags & 0x2) > 0) {
                            this.setRunning(false);
                        }
                        if ((endFlags & 0x4) > 0) {
                            this.deactivate();
                        }
                        if ((endFlags & 0x8) > 0) {
                            mirrored = !mirrored;
                        }
                        if ((endFlags & 0x10) > 0) {
                            animIndex = 0;
                        }
                    } else {
                        frameIndex = 0;
                    }
                }
            }
        }
        // Movement happens on every update, whether or not the sprite is animating.
        posX += velocityX;
        posY += velocityY;
        ++tick;
        if (endTick > 0 && tick > endTick) {
            this.setRunning(false);
            this.deactivate();
        }
    }

    /**
     * Animations with fewer than two frames never start.
     */
    public void start() {
        if (this.getFrameCount() > 1) {
            animating = true;
            cycleCount = 0;
            frameIndex = 0;
        }
    }

    public void stop() {
        animating = false;
        frameIndex = 0;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Needs a template bound, since it reads the first frame image; it also resets lastDirection
     * so draw follows the velocity again.
     */
    public void resetPosition() {
        posX = startX;
        posY = startY;
        velocityX = startVelX;
        velocityY = startVelY;
        scriptIndex = 0;
        scriptTick = 0;
        currentImage = frames[0];
        frameWidth = currentImage.getWidth();
        frameHeight = currentImage.getHeight() / this.getFrameCount();
        cycleCount = 0;
        frameIndex = 0;
        direction = this.computeDirection();
        lastDirection = -1;
    }

    public void setRunning(boolean flag) {
        running = flag;
    }

    /**
     * Maps a vector to one of eight directions, numbered from 0 for up clockwise to 7 for up-left
     * and separate from the DIR_ constants, or to -1 for no movement. An axis under half the other
     * is dropped: (5, 1) gives 2 (right), while (5, 2) keeps both axes and gives 3 (down-right).
     */
    public static int directionOf(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return -1;
        }
        if (Math.abs(dx) < Math.abs(dy) >> 1) {
            dx = 0;
        }
        if (Math.abs(dy) < Math.abs(dx) >> 1) {
            dy = 0;
        }
        if (dx == 0) {
            if (dy < 0) {
                return 0;
            }
            return 4;
        } else if (dx > 0) {
            if (dy < 0) {
                return 1;
            }
            if (dy == 0) {
                return 2;
            }
            return 3;
        } else {
            if (dy > 0) {
                return 5;
            }
            if (dy == 0) {
                return 6;
            }
            return 7;
        }
    }

    /**
     * Unit x step for an eight-way direction; 5 to 7 and any unlisted value, including -1, give
     * -1.
     */
    public static int xOfDirection(int dir) {
        switch (dir) {
            case 1:
            case 2:
            case 3: {
                return 1;
            }
            case 0:
            case 4: {
                return 0;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Unit y step for an eight-way direction; 3 to 5 and any unlisted value, including -1, give 1.
     */
    public static int yOfDirection(int dir) {
        switch (dir) {
            case 0:
            case 1:
            case 7: {
                return -1;
            }
            case 2:
            case 6: {
                return 0;
            }
            default: {
                return 1;
            }
        }
    }

    /**
     * Uses only curDir; a diagonal moves v on both axes, so direction 1 with v 3 gives (3, -3).
     */
    public void setVelocity(int curDir, int lastDir, int v) {
        velocityX = Sprite.xOfDirection(curDir) * v;
        velocityY = Sprite.yOfDirection(curDir) * v;
    }

    /**
     * frameData bytes are signed and are read from the row at animIndex.
     */
    public int getBoundLeft() {
        return frameData[7 * animIndex];
    }

    public int getBoundTop() {
        return frameData[7 * animIndex + 1];
    }

    public int getBoundRight() {
        return frameData[7 * animIndex + 2];
    }

    public int getBoundBottom() {
        return frameData[7 * animIndex + 3];
    }

    public int getAnchorX() {
        return frameData[7 * animIndex + 4];
    }

    public int getAnchorY() {
        return frameData[7 * animIndex + 5];
    }

    public int getFrameCount() {
        return frameData[7 * animIndex + 6];
    }

    /**
     * Must run before loadTemplate, which fills the array in load order from index 0.
     */
    public static void allocateTemplates(int length) {
        templates = new Sprite[length];
        templateLoadIndex = 0;
    }

    public static void loadTemplate(DataInputStream stream) throws IOException {
        Sprite template = new Sprite();
        template.readFrames(stream);
        templates[templateLoadIndex++] = template;
    }

    /**
     * Shares the template's image and row arrays by reference rather than copying them, and takes
     * its running state.
     */
    public void applyTemplate(int index) {
        Sprite template = templates[index];
        frames = template.frames;
        frameData = template.frameData;
        rowCount = template.rowCount;
        animType = template.animType;
        preferVertical = template.preferVertical;
        running = template.running;
    }

    /**
     * Returns the highest-index sprite that is not running, so it can be reused, or null when
     * every sprite is running.
     */
    public static Sprite findInactive(Sprite[] sprites) {
        for (int i = sprites.length - 1; i >= 0; --i) {
            if (!sprites[i].running) {
                return sprites[i];
            }
        }
        return null;
    }

    public static void drawAll(Sprite[] sprites, int x, int y) {
        for (int i = sprites.length - 1; i >= 0; --i) {
            sprites[i].draw(x, y);
        }
    }

    /**
     * A running sprite outside the cull rectangle, or one the handler reports a non-zero collision
     * for, is stopped and deactivated instead of being updated. Sprites that are not running are
     * skipped.
     */
    public static void updateAll(Sprite[] sprites, CollisionHandler handler) {
        for (int i = sprites.length - 1; i >= 0; --i) {
            Sprite sprite = sprites[i];
            if (sprite.running) {
                if (sprite.posX > Sprite.cullLeft && sprite.posX < Sprite.cullRight && sprite.posY > Sprite.cullTop && sprite.posY < Sprite.cullBottom) {
                    if (handler == null || handler.collide(sprite) == 0) {
                        sprite.update();
                    } else {
                        sprite.setRunning(false);
                        sprite.deactivate();
                    }
                } else {
                    sprite.setRunning(false);
                    sprite.deactivate();
                }
            }
        }
    }

    static {
        // Facings for the four-way animations, separate from the eight-way numbers used by
        // directionOf.
        Sprite.DIR_UP = 0;
        Sprite.DIR_RIGHT = 1;
        Sprite.DIR_DOWN = 2;
        Sprite.DIR_LEFT = 3;
        Sprite.cullRight = Integer.MAX_VALUE;
        Sprite.cullBottom = Integer.MAX_VALUE;
    }
}
