/*
 * Runs one scrolling platform level on its own thread: it loads the level data, moves the player,
 * the live sprites, the group sprites and the pickups every 80 ms, scrolls the camera, and paints
 * the world with a status bar. start creates the thread. Its run method waits until the previous
 * level's thread has cleared the static Pickup.pickups, then calls loadLevel, activateSprites and
 * resumeGame before it enters the frame loop. Key events from the UI thread only set flags, and
 * the loop reads them at the start of each frame. Damage to the player goes through loseLife,
 * which starts a death ball animation; when that ends, the loop either respawns the player or
 * calls showStats, which stops the loop and passes a results form to the canvas. When run exits,
 * it nulls the sprite arrays and the static group and pickup tables.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LevelScreen implements Runnable {
    public GMIDlet midlet;
    private GameCanvas canvas;
    private CollisionHandler collision;
    private Sprite2 player;
    /**
     * Live sprites in stream order; the loop updates, draws and collides only the indices below
     * activeCount.
     */
    private Sprite2[] sprites;
    /**
     * One array per group: element 0 is the template read from the stream and the rest are copies
     * of it. Group 0 has one member and every other group has two.
     */
    private Sprite[][] groups;
    private byte[] groupCounts;
    /**
     * Reload time per group, read as a byte times 100 and given to the player by switchPlayer.
     */
    private short[] groupReloads;
    /**
     * One tracker sprite per group, restarted where a group sprite hits a live sprite. While its
     * owner is set, removal of that defeated sprite waits until the tracker stops running.
     */
    private Sprite[] trackers;
    private Pickup[] pickups;
    /**
     * Camera dead-zone edges in view coordinates, set at the end of loadLevel; the camera scrolls
     * only when the player leaves this box.
     */
    private int leftMargin;
    private int topMargin;
    private int rightMargin;
    private int bottomMargin;
    /**
     * While true, the loop skips every world update, paint draws nothing and the key handlers
     * ignore input; activateSprites and pauseGame set it and resumeGame clears it.
     */
    private boolean loading;
    private boolean ended;
    /**
     * Camera top-left in world pixels, kept between 0 and maxScrollX or maxScrollY by the
     * scrolling code in run.
     */
    private int scrollX;
    private int scrollY;
    private int maxScrollX;
    private int maxScrollY;
    /**
     * Player position before this frame's update. It is restored when a move is blocked, and after
     * a death that leaves lives not a multiple of three.
     */
    private int savedX;
    private int savedY;
    /**
     * Static, so every instance shares it; only setViewport assigns it.
     */
    private static Image buffer = null;
    private Sprite ball;
    private long score;
    private int level;
    /**
     * Live sprites not yet removed; showStats reports sprites.length minus this as the count
     * defeated.
     */
    private int liveCount;
    private int scrollBaseY = 0;
    private int scrollBaseX = 0;
    /**
     * Wall clock in milliseconds, masked to a non-negative int at the start of each frame.
     */
    public static int nowMillis;
    public static int frameCount;
    /**
     * One past the highest sprite index activated; after activateSprites, only removeSprite raises
     * it.
     */
    private int activeCount;
    private int nextIndex;
    /**
     * Sprites counted as active, which removeSprite keeps below or at maxActive when it brings in
     * replacements.
     */
    private int activeSpawned;
    private int maxActive = 5;
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    private String resourceName;
    private int lastKey;
    private boolean moveLeft;
    private boolean moveRight;
    private boolean keyPending;
    private Thread thread;
    private boolean dirty;
    private boolean paused;
    /**
     * Start of play, moved later by each pause, so nowMillis minus this is the unpaused time
     * played.
     */
    private int pausedTime;
    private int pauseStart;
    /**
     * With these defaults the time bonus in showStats is 2000 minus 20 per whole second.
     */
    private int timeLimit = 2000;
    private int tickLength = 20;
    private int jumpCounter = 0;
    /**
     * Integer.MIN_VALUE means standing on ground, -1 means airborne without following the jump
     * table, and 0 or more is the jumpTable index of the next frame-count entry.
     */
    private int jumpState = -1;
    private int airCheckDistance = 5;
    /**
     * Set again only by releasing a jump key, so holding jump does not jump again after landing.
     */
    private boolean canJump = true;
    // pairs of upward speed and the frame count at which the next pair starts
    private byte[] jumpTable = {10, 6, 7, 12, 5, 18, 2, 24};
    /**
     * Frames of protection left. invulnerable is true only for the protection after a respawn,
     * which blinks the player; otherwise, protection from a pickup draws image 6 around the
     * player.
     */
    private int invulnerableTime;
    private boolean invulnerable;
    /**
     * Set when a hazard tile takes a life, so the respawn goes to the level's respawn point and
     * not to savedX and savedY.
     */
    private boolean respawning;
    private final int menuSpacing = 3;
    private final int menuHeight = 20;
    private final int menuIndent = 2;
    private final Font font;
    /**
     * Height of the message box, fixed in the constructor from the font.
     */
    private final int textBoxHeight;
    private String[] messageLines;
    /**
     * Vertical offset of the message text within its box; it decreases by one each frame and wraps
     * around.
     */
    private int messageScroll;

    /**
     * Must run before loadLevel, which copies viewWidth and viewHeight into Sprite and the
     * collision handler. The play height leaves out header image 0 and footer image 8: a 208-pixel
     * height with two 24-pixel images gives viewHeight 160 and offsetY 24. When offscreen is
     * false, a full-size Image is allocated; paint renders into it and copies it to the screen
     * with one drawImage.
     */
    public static void setViewport(int width, int height, boolean offscreen) {
        offsetY = GMIDlet.getImageHeight(0);
        viewWidth = width;
        viewHeight = height;
        viewHeight -= offsetY + GMIDlet.getImageHeight(8);
        CollisionHandler.setViewSize(viewWidth, viewHeight);
        if (!offscreen) {
            buffer = Image.createImage(width, height);
        }
    }

    public LevelScreen(GameCanvas canvas) {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Three lines of font height plus 2, plus a 2-pixel margin: a 12-pixel font gives 2 + 14 *
        // 3 = 44.
        this.textBoxHeight = 2 + ((this.font.getHeight() + 2) * 3);
        this.canvas = canvas;
        this.midlet = canvas.midlet;
    }

    /**
     * Reads sections in this fixed order: collision data, settings, effect sprites, player, live
     * sprites, ball, groups, then pickups. Returns the water level from setting 7, or -1 if it is
     * absent. Each stage adds to the shared progress byte and repaints.
     */
    public int loadLevel(DataInputStream in) throws IOException {
        this.collision = new CollisionHandler(this, viewWidth, viewHeight);
        this.collision.load(in);
        this.collision.setBounds(0, 0, 1, 1);
        ((byte[]) this.canvas.progressBar.data)[0] += 20;
        this.canvas.repaint();
        int waterLevel = -1;
        // Settings are records of an id byte and a value. Ids not listed here consume only the id
        // byte, and a later record can depend on an earlier one.
        int count = in.readShort();
        while (true) {
            count--;
            if (count < 0) {
                break;
            }
            switch (in.readByte()) {
                case 0:
                    this.maxActive = in.readByte();
                    break;
                case 2:
                    this.timeLimit = in.readByte() * 1000;
                    break;
                case 3:
                    // Uses the timeLimit in effect at this point, so setting 2 must come first to
                    // count. For example, a limit byte of 2 (2000) and a byte of 10 give 2000 /
                    // 100 = 20. A zero byte throws ArithmeticException.
                    this.tickLength = this.timeLimit / (in.readByte() * 10);
                    break;
                case 4:
                    this.airCheckDistance = in.readByte();
                    break;
                case 5:
                    // A length-prefixed table replaces the default, and the jump code reads it as
                    // speed and frame-count pairs in the same way.
                    this.jumpTable = new byte[in.readShort()];
                    in.readFully(this.jumpTable);
                    break;
                case 7:
                    waterLevel = in.readByte();
                    break;
            }
        }
        ((byte[]) this.canvas.progressBar.data)[0] += 10;
        this.canvas.repaint();
        Sprite.screenWidth = viewWidth;
        Sprite.screenHeight = viewHeight;
        // Effect sprites are stored in the collision handler, and from there run updates them and
        // paint draws them every frame.
        Sprite[] effects = new Sprite[in.readShort()];
        for (int i = 0; i < effects.length; i++) {
            Sprite effect = new Sprite();
            effect.readProperties(in);
            effect.animIndex = 0;
            effects[i] = effect;
        }
        this.collision.sprites = effects;
        this.player = new Sprite2();
        this.player.readProperties(in);
        this.player.setRunning(true);
        this.player.animIndex = 0;
        // A negative currentLives keeps the lives count read from the stream.
        if (this.canvas.currentLives >= 0) {
            this.player.lives = (byte) this.canvas.currentLives;
        }
        this.score = this.canvas.currentScore;
        this.canvas.repaint();
        this.collision.player = this.player;
        this.collision.respawnX = this.player.startX;
        // 24 pixels below the player's bottom edge. The respawn code subtracts the same bottom
        // bound and 24, so a respawn lands back at startY.
        this.collision.respawnY = (this.player.startY + this.player.getBoundBottom()) + 24;
        this.liveCount = in.readShort();
        this.sprites = new Sprite2[this.liveCount];
        // Each sprite adds 40 / liveCount, so 7 sprites add 5 each, 35 in all. The level must hold
        // at least one live sprite, or this divides by zero.
        int progress = 40 / this.liveCount;
        for (short i2 = 0; i2 < this.liveCount; i2 = (short) (i2 + 1)) {
            Sprite2 sprite = new Sprite2();
            sprite.readProperties(in);
            // Only sprites with both a positive chase range and a positive chase height are given
            // the player as their target.
            if (sprite.chaseRange > 0 && sprite.chaseHeight > 0) {
                sprite.target = this.player;
            }
            sprite.collision = this.collision;
            sprite.animIndex = 0;
            this.sprites[i2] = sprite;
            ((byte[]) this.canvas.progressBar.data)[0] += progress;
            this.canvas.repaint();
        }
        this.ball = new Sprite();
        this.ball.readProperties(in);
        this.ball.endFlags = 6;
        // Sprites are culled against the world size, not the view size.
        Sprite.cullRight = this.collision.worldWidth;
        Sprite.cullBottom = this.collision.worldHeight;
        short groupTotal = in.readShort();
        this.groupCounts = new byte[groupTotal];
        this.groupReloads = new short[groupTotal];
        this.groups = new Sprite[groupTotal][];
        this.trackers = new Sprite[groupTotal];
        int i3 = 0;
        while (i3 < groupTotal) {
            Sprite[] members;
            if (i3 == 0) {
                members = new Sprite[1];
            } else {
                members = new Sprite[2];
            }
            Sprite template = new Sprite();
            // Group property records: id 0 sets the group count, id 1 the reload in hundreds (a
            // byte of 5 gives 500), id 2 the template's damage. Other ids consume only the id
            // byte.
            short memberCount = in.readShort();
            while (true) {
                memberCount = (short) (memberCount - 1);
                if (memberCount < 0) {
                    break;
                }
                byte property = in.readByte();
                switch (property) {
                    case 0:
                        this.groupCounts[i3] = in.readByte();
                        break;
                    case 1:
                        this.groupReloads[i3] = (short) (in.readByte() * 100);
                        break;
                    case 2:
                        template.damage = in.readByte();
                        break;
                }
            }
            // The template reads its properties before the copies at the higher indices are built
            // from it.
            template.readProperties(in);
            template.animIndex = 0;
            // The tracker follows the template in the stream.
            this.trackers[i3] = new Sprite();
            this.trackers[i3].readProperties(in);
            this.trackers[i3].endFlags = 6;
            members[0] = template;
            for (int i4 = members.length - 1; i4 > 0; i4--) {
                members[i4] = new Sprite(template);
            }
            this.groups[i3] = members;
            i3++;
        }
        Sprite2.groups = this.groups;
        // Seeds the player's count from its stream-given group, so that switchPlayer(0) writes
        // that same value back before it switches.
        this.player.groupCount = this.groupCounts[this.player.groupIndex];
        // Saves the player's count back to its current group first, then selects group 0 and loads
        // that group's count and reload time.
        switchPlayer(0);
        ((byte[]) this.canvas.progressBar.data)[0] += 10;
        this.canvas.repaint();
        short pickupTotal = in.readShort();
        this.pickups = new Pickup[pickupTotal];
        Pickup.pickups = this.pickups;
        for (int i5 = 0; i5 < pickupTotal; i5++) {
            Pickup pickup = new Pickup();
            pickup.load(in);
            pickup.player = this.player;
            this.pickups[i5] = pickup;
        }
        ((byte[]) this.canvas.progressBar.data)[0] += 10;
        this.canvas.repaint();
        // The horizontal dead zone is zero-wide and centred: with viewWidth 176 both edges are 88.
        // Vertically it spans 45 % to 55 %: viewHeight 160 gives 72 and 88.
        this.leftMargin = (100 - 0) * viewWidth / 200;
        this.rightMargin = viewWidth - this.leftMargin;
        this.topMargin = (100 - 10) * viewHeight / 200;
        this.bottomMargin = viewHeight - this.topMargin;
        // Furthest camera positions, so the view never shows past the world's right or bottom
        // edge.
        this.maxScrollX = this.collision.worldWidth - viewWidth;
        this.maxScrollY = this.collision.worldHeight - viewHeight;
        return waterLevel;
    }

    /**
     * Resets running sprites in stream order until maxActive of them have been counted. nextIndex
     * becomes one past the last one reset, and activeCount becomes nextIndex. For example, with
     * maxActive 5 and running sprites at 0, 1, 3, 4, 6 and 7, sprites 0 to 4 and 6 are handled,
     * and nextIndex and activeCount are 7.
     */
    public void activateSprites() {
        this.paused = true;
        this.player.reset();
        for (int i = 0; i < this.sprites.length; i++) {
            if (this.sprites[i].running) {
                this.sprites[i].reset();
                this.nextIndex = i + 1;
                this.activeSpawned++;
                if (this.activeSpawned == this.maxActive) {
                    break;
                }
            }
        }
        this.activeCount = this.nextIndex;
        this.player.resetPosition();
        this.player.velocityX = 0;
        this.player.velocityY = 0;
        // Every index below activeCount is activated with the pickup table and started, from the
        // highest index down.
        for (int i2 = this.activeCount - 1; i2 >= 0; i2--) {
            this.sprites[i2].activate(this.pickups);
            this.sprites[i2].start();
        }
        // Leaves the level frozen; run calls resumeGame straight after to release it.
        this.loading = true;
    }

    private void showStats() {
        // Clearing thread makes run leave its loop at the next check of thread, so no further
        // frames run after this one.
        this.thread = null;
        int elapsed = nowMillis - this.pausedTime;
        int secondsElapsed = elapsed / 1000;
        boolean won = this.player.isAlive();
        if (won) {
            // The bonus is the time limit minus tickLength per second played, added only when it
            // is still positive. With 2000 and 20, 45 seconds add 1100, and 100 seconds or more
            // add nothing.
            int remaining = this.timeLimit - (this.tickLength * secondsElapsed);
            if (remaining > 0) {
                this.score += remaining;
            }
        }
        FormPanel form = new FormPanel(this.canvas.getWidth() - 6, this.canvas.getHeight() - this.canvas.rowHeight);
        form.add(1, GameCanvas.strings[11] + " " + this.level);
        form.add(1, won ? GameCanvas.strings[12] : GameCanvas.strings[13]);
        form.add(1, GameCanvas.strings[29] + ": " + this.score);
        form.add(1, GameCanvas.strings[30] + ": " + (this.sprites.length - this.liveCount));
        int seconds = secondsElapsed % 60;
        // Shows minutes, zero-padded seconds and tenths: elapsed 83450 gives 1:23:4.
        form.add(1, GameCanvas.strings[16] + ": " + (secondsElapsed / 60) + ":" + (seconds < 10 ? "0" : "") + seconds + ":" + (elapsed / 100 % 10));
        form.layout();
        this.canvas.finishLevel(form, won, this.score, this.player.lives);
    }

    /**
     * Clears loading and any message. If a pause is open (pauseStart non-zero), the time since
     * pauseGame is added to pausedTime, so showStats leaves it out of the elapsed time.
     */
    public void resumeGame() {
        this.paused = true;
        this.loading = false;
        this.messageLines = null;
        if (this.pauseStart > 0) {
            this.pausedTime += nowMillis - this.pauseStart;
            this.pauseStart = 0;
        }
    }

    /**
     * Freezes the loop through loading and records when the pause began, so that resumeGame can
     * subtract its length. The player's velocity is zeroed so that the player is still on resume.
     */
    public void pauseGame() {
        this.loading = true;
        this.messageLines = null;
        this.pauseStart = nowMillis;
        if (this.player != null) {
            this.player.velocityX = 0;
            this.player.velocityY = 0;
        }
    }

    /**
     * Runs on the UI thread and only records state for the game thread. Only the last key pressed
     * before a frame is acted on. Every press clears both direction flags first, so pressing a
     * non-direction key also stops walking.
     */
    public void onKeyDown(int keyCode) {
        if (this.loading || this.ended) {
            return;
        }
        this.lastKey = keyCode;
        this.keyPending = true;
        int mapped = this.canvas.keyToAction(keyCode);
        this.moveLeft = false;
        this.moveRight = false;
        if (mapped == 1) {
            this.moveLeft = true;
        } else if (mapped == 2) {
            this.moveRight = true;
        }
    }

    /**
     * Runs on the game thread at the start of a frame. It does nothing while the player is dead or
     * the death ball is still animating.
     */
    private void handleAction(int keyCode) {
        int mapped = this.canvas.keyToAction(keyCode);
        if (!this.player.isAlive() || this.ball.isAnimating()) {
            return;
        }
        switch (mapped) {
            case 3:
            case 6:
            case 7:
                // From animation 1 or 3, a jump key tries animation 0 instead. If the player's
                // bounds in that pose collide with something solid, the player stays in 3.
                if (this.player.animIndex == 1 || this.player.animIndex == 3) {
                    this.player.animIndex = 0;
                    if ((this.collision.collide(this.player, true) & CollisionHandler.SOLID) > 0) {
                        this.player.animIndex = 3;
                        return;
                    }
                    return;
                } else if (this.canJump && this.jumpState == Integer.MIN_VALUE) {
                    this.midlet.playSound(7);
                    this.player.animIndex = 2;
                    if (mapped == 6) {
                        this.player.velocityX = -2;
                    }
                    if (mapped == 7) {
                        this.player.velocityX = 2;
                    }
                    this.canJump = false;
                    this.jumpState = 0;
                    this.jumpCounter = 0;
                    this.player.velocityY = -this.jumpTable[this.jumpState];
                    this.jumpState++;
                    return;
                } else {
                    return;
                }
            // Action 4 turns animation 0 into 3 and leaves any other animation as it is.
            case 4:
                if (this.player.animIndex == 0) {
                    this.player.animIndex = 3;
                    return;
                }
                return;
            // Action 5 works only on ground and only when no partner is active. It searches in the
            // direction the player faces; if found from animation 1 or 3, the partner is lowered
            // by half the player's bottom bound.
            case 5:
                if (this.jumpState != Integer.MIN_VALUE) {
                    return;
                }
                if (this.player.partner == null || !this.player.partner.active) {
                    int direction = this.player.direction;
                    if (this.player.findPartner(direction) != null) {
                        this.dirty = true;
                        this.midlet.playSound(4);
                        if (this.player.animIndex == 1 || this.player.animIndex == 3) {
                            this.player.partner.posY += this.player.getBoundBottom() / 2;
                            this.player.animIndex = 1;
                            return;
                        }
                        this.player.animIndex = 4;
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Releasing left or right stops that direction. Releasing any of the three jump keys allows
     * the next jump.
     */
    public void onKeyUp(int keyCode) {
        int mapped;
        if (this.loading || this.ended || (mapped = this.canvas.keyToAction(keyCode)) == 0) {
            return;
        }
        switch (mapped) {
            case 1:
                this.moveLeft = false;
                return;
            case 2:
                this.moveRight = false;
                return;
            case 3:
                this.canJump = true;
                return;
            case 4:
            default:
                return;
            case 5:
                return;
            case 6:
            case 7:
                this.canJump = true;
                return;
        }
    }

    /**
     * Does nothing while loading. Otherwise it draws the world in layers (tiles, partner bar,
     * group sprites, live sprites, protection effect, player, death ball, effect sprites,
     * trackers), then an optional message box, then the header, footer, lives, score and level.
     */
    public void paint(Graphics g) {
        if (this.loading) {
            return;
        }
        Graphics screen = g;
        // while a message is shown and the player stands still, only the message box is redrawn
        if (this.messageLines == null || this.player.velocityX != 0 || this.player.velocityY != 0) {
            // The back buffer's graphics take the frame, the static helpers' drawing too.
            if (buffer != null) {
                g = buffer.getGraphics();
                GMIDlet.graphics = g;
            }
            // Moves the origin to the play view, whatever translation an earlier frame left
            // behind.
            g.translate(offsetX - g.getTranslateX(), offsetY - g.getTranslateY());
            g.setClip(0, 0, viewWidth, viewHeight);
            this.collision.draw(this.scrollX, this.scrollY);
            g.setClip(0, 0, viewWidth, viewHeight);
            // Draws four nested bars between the player and the partner, 8, 6, 4 and 2 pixels
            // tall, centred on the partner's Y.
            if (this.player.partner != null && this.player.partner.active) {
                int startX = Math.min(this.player.posX, this.player.partner.posX) - this.scrollX;
                int endX = Math.max(this.player.posX, this.player.partner.posX) - this.scrollX;
                int top = this.player.partner.posY - this.scrollY;
                g.setColor(4456448);
                g.fillRect(startX, top - 4, endX - startX, 8);
                g.setColor(11158528);
                g.fillRect(startX, top - 3, endX - startX, 6);
                g.setColor(15649792);
                g.fillRect(startX, top - 2, endX - startX, 4);
                g.setColor(16776960);
                g.fillRect(startX, top - 1, endX - startX, 2);
            }
            for (int i2 = this.groups.length - 1; i2 >= 0; i2--) {
                Sprite.drawAll(this.groups[i2], -this.scrollX, -this.scrollY);
            }
            for (int i3 = this.activeCount - 1; i3 >= 0; i3--) {
                Sprite2 s = this.sprites[i3];
                if (s != null && s.running) {
                    s.draw(-this.scrollX, -this.scrollY);
                }
            }
            // Pickup protection shows image 6 every frame while more than 20 frames remain, then
            // only on frames divisible by 3, so it flickers before it ends. The frame index
            // changes every two frames.
            if (this.invulnerableTime > 0 && !this.invulnerable && (this.invulnerableTime > 20 || this.invulnerableTime % 3 < 1)) {
                GMIDlet.drawFrame(6, (this.player.posX - (GMIDlet.getImageWidth(6) >> 1)) - this.scrollX, (this.player.posY - (GMIDlet.getImageHeight(6) >> 2)) - this.scrollY, 1, 2, 0, (this.invulnerableTime >> 1) % 2);
            }
            // During protection after a respawn the player is drawn only when the frame count is
            // divisible by 3, which makes the player blink. At 0 the player is always drawn.
            if (this.invulnerableTime % 3 < 1 || !this.invulnerable) {
                this.player.draw(-this.scrollX, -this.scrollY);
            }
            this.ball.draw(-this.scrollX, -this.scrollY);
            Sprite.drawAll(this.collision.sprites, -this.scrollX, -this.scrollY);
            Sprite.drawAll(this.trackers, -this.scrollX, -this.scrollY);
        }
        if (this.messageLines != null) {
            g.setFont(this.font);
            g.translate(offsetX - g.getTranslateX(), offsetY - g.getTranslateY());
            g.setColor(13882323);
            int lineY = 2 + this.messageScroll;
            int boxY = 5;
            // The box sits near the top of the view unless the player is in the upper half of the
            // view, in which case it moves to the bottom.
            if (this.player.posY - this.scrollY < viewHeight >> 1) {
                boxY = (viewHeight - 5) - this.textBoxHeight;
            }
            int lineY2 = lineY + boxY;
            g.setColor(0);
            g.fillRoundRect(10, boxY, viewWidth - 20, this.textBoxHeight, 7, 7);
            g.setColor(16777215);
            g.drawRoundRect(10, boxY, viewWidth - 20, this.textBoxHeight, 7, 7);
            // Clipping to the box hides lines that have scrolled above or below it.
            g.setClip(0, boxY, viewWidth, this.textBoxHeight);
            for (int j = 0; j < this.messageLines.length; j++) {
                g.drawString(this.messageLines[j % this.messageLines.length], 20, lineY2, Graphics.TOP | Graphics.LEFT);
                lineY2 += g.getFont().getHeight() + 2;
            }
        }
        // Resets translation and clip to the whole canvas for the status bar.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, viewWidth, offsetY);
        GMIDlet.drawImageIndex(0, viewWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        GMIDlet.drawImageIndex(8, 0, offsetY + viewHeight, Graphics.TOP | Graphics.LEFT);
        this.paused = false;
        this.dirty = false;
        int hudBase = viewHeight + offsetY;
        // Lives show as frame lives % 3 of image 5, plus one image 4 icon for each further group
        // of three: 7 lives give frame 1 and 2 icons, 3 lives give frame 0 and no icons.
        GMIDlet.drawFrame(5, 25, hudBase + 11, 1, 3, 0, this.player.lives % 3);
        int x = 9;
        int y = hudBase + 25;
        int step = GMIDlet.getImageWidth(4);
        for (int i4 = (this.player.lives - 1) / 3; i4 > 0; i4--) {
            GMIDlet.drawImageIndex(4, x, y, Graphics.TOP | Graphics.LEFT);
            x += step + 1;
        }
        GMIDlet.drawNumber(3, (int) this.score, 5, 164, 17 + viewHeight + offsetY, 1, false);
        GMIDlet.drawNumber(3, this.level, 1, 88, 18 + viewHeight + offsetY, 0, false);
        this.paused = false;
        // With a back buffer, the finished frame is copied to the screen in one draw.
        if (g != screen) {
            screen.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Each frame handles input, moves the effect sprites, trackers, player, groups and live
     * sprites, resolves hits, and then paints synchronously. Frames are paced to 80 ms. The loop
     * runs while thread still refers to this thread.
     */
    public void run() {
        try {
            this.canvas.serviceRepaints();
            // Waits for the previous level's run to null Pickup.pickups on its exit, so its
            // cleanup cannot clear the tables this load sets up.
            while (Pickup.pickups != null) {
                Thread.sleep(200);
            }
            try {
                DataInputStream in = new DataInputStream(getClass().getResourceAsStream(this.resourceName));
                int waterLevel = loadLevel(in);
                in.close();
                in = new DataInputStream(getClass().getResourceAsStream("/bi" + waterLevel));
                GMIDlet.readImage(in, 7);
                in.close();
                ((byte[]) this.canvas.progressBar.data)[0] = 100;
                this.canvas.repaint();
            } catch (Exception e) {
            }
            activateSprites();
            resumeGame();
            this.canvas.repaint();
            // Start of timing in the same masked form as nowMillis, set after loading so that load
            // time is not counted.
            this.pausedTime = ((int) System.currentTimeMillis()) & Integer.MAX_VALUE;
            frameCount = 0;
            int handled = 0;
            Thread currentThread = Thread.currentThread();
            while (this.thread == currentThread) {
                // Shows the level (state 1) once, on the second frame.
                if (handled == 0 && frameCount > 1) {
                    handled = 1;
                    this.canvas.setScreen(null);
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                }
                long frameStart = System.currentTimeMillis();
                nowMillis = ((int) frameStart) & Integer.MAX_VALUE;
                frameCount++;
                if (this.keyPending) {
                    handleAction(this.lastKey);
                    this.keyPending = false;
                }
                // Walking sets a fixed speed of 2. With no direction held, speed drops to zero
                // only on ground, so a jump keeps its sideways speed.
                if (this.moveLeft) {
                    this.player.velocityX = -2;
                } else if (this.moveRight) {
                    this.player.velocityX = 2;
                } else if (this.jumpState == Integer.MIN_VALUE) {
                    this.player.velocityX = 0;
                }
                // The message text scrolls up one pixel per frame. Starting at textBoxHeight, it
                // wraps once it reaches minus the full text height plus 2: a 12-pixel font with 4
                // lines and a 44-pixel box runs from 44 down to -54.
                if (this.messageLines != null) {
                    this.messageScroll--;
                    if (this.messageScroll == (-(this.font.getHeight() + 2)) * this.messageLines.length + 2) {
                        this.messageScroll = this.textBoxHeight;
                    }
                    // While a message shows and the player stands still, only the message is
                    // repainted and all world updates are skipped. A movement key gives the player
                    // speed, and that ends the skipping.
                    if (this.player.velocityX == 0 && this.player.velocityY == 0) {
                        this.canvas.repaint();
                        this.canvas.serviceRepaints();
                        long sleepTime = (frameStart + 80) - System.currentTimeMillis();
                        if (sleepTime > 0) {
                            synchronized (this) {
                                wait(sleepTime);
                            }
                        }
                        continue;
                    }
                }
                this.ended = false;
                if (!this.loading) {
                    Sprite.updateAll(this.collision.sprites, null);
                    // When a tracker stops running while it holds a defeated sprite, that sprite's
                    // removal happens now, and a replacement may be activated.
                    for (int i = this.trackers.length - 1; i >= 0; i--) {
                        Sprite s = this.trackers[i];
                        if (s.running) {
                            s.update();
                            if (!s.running && s.owner != null) {
                                removeSprite((Sprite2) s.owner);
                                s.owner = null;
                            }
                        }
                    }
                    if (this.player.running) {
                        // Counting down to 0 also ends protection after a respawn.
                        if (this.invulnerableTime > 0) {
                            this.invulnerableTime--;
                            if (this.invulnerableTime == 0 && this.invulnerable) {
                                this.invulnerable = false;
                            }
                        }
                        // Standing still stops the player's animation except in animations 4 and
                        // 1, which keep animating.
                        if (this.player.velocityX == 0 && this.player.velocityY == 0 && this.player.animIndex != 4 && this.player.animIndex != 1) {
                            this.player.stop();
                        } else if (!this.player.isAnimating()) {
                            this.player.start();
                        }
                        this.savedX = this.player.posX;
                        this.savedY = this.player.posY;
                        this.player.update();
                        this.collision.tick();
                        // Bit 2 of the result is treated as a hazard and SOLID as a wall. A hazard
                        // takes a life unless the player is protected; when protected, or on a
                        // wall, the move is undone. Both cancel a table-driven jump.
                        int tile = this.collision.collide(this.player, false);
                        if ((tile & 2) > 0) {
                            if (this.invulnerableTime == 0) {
                                this.respawning = true;
                                loseLife(1);
                            } else {
                                this.player.posX = this.savedX;
                                this.player.posY = this.savedY;
                                this.player.velocityX = 0;
                                this.player.velocityY = 0;
                            }
                            if (this.jumpState > 0) {
                                this.jumpState = -1;
                            }
                        } else if ((tile & CollisionHandler.SOLID) > 0) {
                            this.player.posX = this.savedX;
                            this.player.posY = this.savedY;
                            this.player.velocityX = 0;
                            this.player.velocityY = 0;
                            if (this.jumpState > 0) {
                                this.jumpState = -1;
                            }
                        }
                        // let the player fall up to airCheckDistance pixels until ground is found below either edge
                        int airCheck = this.airCheckDistance;
                        while (airCheck-- > 0) {
                            int t = this.collision.probe(this.player.posX - this.player.getBoundLeft(), this.player.posY + this.player.getBoundBottom() + 1);
                            // Tiles with bit 16 count as ground only while the player is not
                            // rising faster than airCheckDistance: with 5, a speed of -10 passes
                            // through them but -2 lands.
                            boolean hasGround = (t & CollisionHandler.SOLID) > 0 || (this.player.velocityY >= (-this.airCheckDistance) && (t & 16) > 0);
                            if (!hasGround) {
                                t = this.collision.probe(this.player.posX + this.player.getBoundRight(), this.player.posY + this.player.getBoundBottom() + 1);
                                if ((t & CollisionHandler.SOLID) > 0 || (this.player.velocityY >= (-this.airCheckDistance) && (t & 16) > 0)) {
                                    hasGround = true;
                                } else {
                                    hasGround = false;
                                }
                            }
                            if (!hasGround) {
                                if (this.jumpState == Integer.MIN_VALUE) {
                                    this.jumpState = -1;
                                    this.player.animIndex = 2;
                                }
                                this.player.posY++;
                                continue;
                            }
                            // Landing ends any jump, stops the player and returns to animation 0.
                            // If no ground is found within airCheckDistance steps, the player
                            // stays airborne with jumpState -1.
                            if (this.jumpState != Integer.MIN_VALUE) {
                                this.player.velocityX = 0;
                                this.player.velocityY = 0;
                                this.jumpState = Integer.MIN_VALUE;
                                this.player.animIndex = 0;
                            }
                            break;
                        }
                        // jumpCounter keeps counting through the whole jump, so the frame counts
                        // in the table are totals. With the default table: speed 10 at first, 7
                        // from frame 6, 5 from frame 12, 2 from frame 18, and at frame 24 the
                        // table ends, jumpState becomes -1 and the player falls.
                        if (this.jumpState >= 0 && ++this.jumpCounter == this.jumpTable[this.jumpState]) {
                            if (++this.jumpState == this.jumpTable.length) {
                                this.jumpState = -1;
                                this.player.velocityY = 0;
                            } else {
                                this.player.velocityY = -this.jumpTable[this.jumpState++];
                            }
                        }
                        // A partner lasts only while the player is in animation 4 or 1 and stands
                        // still. Moving drops the partner and returns the player to animation 3
                        // from 1, or to 0 from 4.
                        if (this.player.animIndex != 4 && this.player.animIndex != 1) {
                            if (this.player.partner != null && this.player.partner.active) {
                                this.player.partner.setRunning(false);
                                this.player.partner.deactivate();
                            }
                        } else if (!(this.player.velocityX == 0 && this.player.velocityY == 0 && this.player.partner.active)) {
                            if (this.player.partner.active) {
                                this.player.partner.setRunning(false);
                                this.player.partner.deactivate();
                            }
                            if (this.player.animIndex == 1 || this.player.animIndex == 3) {
                                this.player.animIndex = 3;
                            } else {
                                this.player.animIndex = 0;
                            }
                        }
                        collectPickups();
                        if (this.collision.exitReached) {
                            showStats();
                        }
                        // A message shows only while the player is on ground over a tile with a
                        // message index. It is wrapped once, when first shown, and starts just
                        // below the box.
                        if (this.jumpState != Integer.MIN_VALUE || this.collision.messageIndex < 0) {
                            this.messageLines = null;
                        } else if (this.messageLines == null) {
                            this.messageLines = FormPanel.wrapText(this.canvas.messages[this.collision.messageIndex], viewWidth - 40, this.font);
                            this.messageScroll = this.textBoxHeight;
                        }
                        this.collision.tick();
                        // Keeps the player's centre half a frame inside the world. Hitting any
                        // edge stops the player.
                        int margin = this.player.frameWidth >> 1;
                        if (this.player.posX < margin) {
                            this.player.posX = margin;
                            this.player.velocityX = 0;
                            this.player.velocityY = 0;
                        }
                        int maxX = this.collision.worldWidth - margin;
                        if (this.player.posX > maxX) {
                            this.player.posX = maxX;
                            this.player.velocityX = 0;
                            this.player.velocityY = 0;
                        }
                        int margin2 = this.player.frameHeight >> 1;
                        if (this.player.posY < margin2) {
                            this.player.posY = margin2;
                            this.player.velocityX = 0;
                            this.player.velocityY = 0;
                        }
                        int maxY = this.collision.worldHeight - margin2;
                        if (this.player.posY > maxY) {
                            this.player.posY = maxY;
                            this.player.velocityX = 0;
                            this.player.velocityY = 0;
                            // Falling off the bottom takes lives down to the previous multiple of
                            // three: 7 loses 1, 6 loses 3, 5 loses 2. The respawn then goes to the
                            // respawn point, because lives % 3 is 0.
                            int lost = this.player.lives % 3;
                            if (lost == 0) {
                                lost = 3;
                            }
                            loseLife(lost);
                        }
                        // With px as the player's X relative to the camera, the camera moves just
                        // enough to bring the player back to the dead-zone edge. For example, posX
                        // 300, scrollX 200 and edge 88 give px 100, so scrollX becomes 212,
                        // clamped to maxScrollX.
                        int px = this.player.posX - (this.scrollX - this.scrollBaseX);
                        if (px < this.leftMargin) {
                            this.scrollX -= this.leftMargin - px;
                            if (this.scrollX < 0) {
                                this.scrollX = 0;
                            }
                        }
                        if (px > this.rightMargin) {
                            this.scrollX += px - this.rightMargin;
                            if (this.scrollX > this.maxScrollX) {
                                this.scrollX = this.maxScrollX;
                            }
                        }
                        int py = this.player.posY - (this.scrollY - this.scrollBaseY);
                        if (py < this.topMargin) {
                            this.scrollY -= this.topMargin - py;
                            if (this.scrollY < 0) {
                                this.scrollY = 0;
                            }
                        }
                        if (py > this.bottomMargin) {
                            this.scrollY += py - this.bottomMargin;
                            if (this.scrollY > this.maxScrollY) {
                                this.scrollY = this.maxScrollY;
                            }
                        }
                    }
                    this.collision.tick();
                    // Group sprites move with collision checks against the world, and any pickup
                    // gains found are applied after each group.
                    for (int i3 = this.groups.length - 1; i3 >= 0; i3--) {
                        this.collision.tick();
                        Sprite.updateAll(this.groups[i3], this.collision);
                        collectPickups();
                        this.collision.tick();
                    }
                    for (int i4 = this.activeCount - 1; i4 >= 0; i4--) {
                        Sprite2 s2 = this.sprites[i4];
                        if (s2.running) {
                            s2.update();
                        }
                    }
                    // showStats during this frame cleared thread, so the frame ends before it
                    // repaints.
                    if (this.thread != currentThread) {
                        break;
                    }
                    this.collision.lookAt(this.scrollX, this.scrollY);
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    // Touching a running live sprite takes a life unless the player is protected.
                    // It always scores the sprite's points and costs the sprite one life; a sprite
                    // with no lives left is stopped and removed.
                    if (this.player.running) {
                        for (int i5 = this.activeCount - 1; i5 >= 0; i5--) {
                            Sprite2 s3 = this.sprites[i5];
                            if (s3.running && s3.collidesWith(this.player)) {
                                if (this.invulnerableTime == 0) {
                                    loseLife(1);
                                }
                                this.score += s3.points;
                                this.dirty = true;
                                s3.lives--;
                                if (!s3.isAlive()) {
                                    s3.setRunning(false);
                                    removeSprite(s3);
                                }
                            }
                        }
                    }
                    // Group sprites can hit the player only while the player has no protection.
                    if (this.invulnerableTime == 0) {
                        for (int i6 = this.groups.length - 1; i6 >= 0; i6--) {
                            collideSprites(this.groups[i6], this.player, this.trackers[i6]);
                        }
                    }
                    // Each running live sprite is tested against every group; collideSprites skips
                    // the shots a sprite owns itself.
                    for (int i7 = this.activeCount - 1; i7 >= 0; i7--) {
                        if (this.sprites[i7] != null && this.sprites[i7].running) {
                            for (int i8 = this.groups.length - 1; i8 >= 0; i8--) {
                                collideSprites(this.groups[i8], this.sprites[i7], this.trackers[i8]);
                            }
                        }
                    }
                    // While the player is down, only the death ball advances. When it finishes,
                    // the level ends if no lives remain. Otherwise the player gets 15 frames of
                    // protection and comes back either where it stood before the hit or, when
                    // lives are a multiple of three or a hazard caused the death, at the respawn
                    // point.
                    if (!this.player.running) {
                        this.ball.update();
                        if (!this.ball.isAnimating()) {
                            if (!this.player.isAlive()) {
                                this.player.setRunning(false);
                                showStats();
                            } else {
                                this.invulnerable = true;
                                this.invulnerableTime = 15;
                                if (this.player.lives % 3 != 0 && !this.respawning) {
                                    this.player.posX = this.savedX;
                                    this.player.posY = this.savedY;
                                } else {
                                    this.player.posX = this.collision.respawnX;
                                    this.player.posY = (this.collision.respawnY - this.player.getBoundBottom()) - 24;
                                    this.respawning = false;
                                }
                                this.player.setRunning(true);
                                this.jumpState = -1;
                                this.dirty = true;
                            }
                        }
                    }
                }
                // Sleeps what is left of the 80 ms frame, about 12.5 frames per second. A notify
                // on this object would end the wait early.
                long sleepMs = (frameStart + 80) - System.currentTimeMillis();
                if (sleepMs > 0) {
                    synchronized (this) {
                        wait(sleepMs);
                    }
                }
            }
        } catch (InterruptedException e2) {
        }
        // Clearing Pickup.pickups releases the next level's run, which waits for it at its start.
        this.player = null;
        this.sprites = null;
        this.groups = null;
        Sprite2.groups = null;
        this.pickups = null;
        Pickup.pickups = null;
    }

    /**
     * Always stops the player and starts the death ball at the player's position. Lives never go
     * below 0. amount is the damage dealt, for a projectile its own damage.
     */
    private void loseLife(int amount) {
        this.midlet.vibrate(100);
        this.player.velocityX = 0;
        this.player.velocityY = 0;
        if (this.player.lives > 0) {
            this.player.lives = (byte) (this.player.lives - amount);
            if (this.player.lives < 0) {
                this.player.lives = 0;
            }
        }
        this.player.setRunning(false);
        if (this.player.partner != null) {
            this.player.partner.setRunning(false);
            this.player.partner.deactivate();
        }
        if (!(this.player.animIndex != 4 && this.player.animIndex != 1) && !this.player.partner.active) {
            if (this.player.partner.active) {
                this.player.partner.setRunning(false);
                this.player.partner.deactivate();
            }
            if (this.player.animIndex == 1 || this.player.animIndex == 3) {
                this.player.animIndex = 3;
            } else {
                this.player.animIndex = 0;
            }
        }
        // The ball plays at the player's position while the loop skips player updates. When its
        // animation ends, the loop respawns the player or ends the level.
        this.ball.setRunning(true);
        this.ball.resetPosition();
        this.ball.start();
        this.ball.posX = this.player.posX;
        this.ball.posY = this.player.posY;
        this.ball.velocityX = 0;
        this.ball.velocityY = 0;
        this.ball.reset();
        this.midlet.playSound(5);
    }

    /**
     * Applies whatever the collision handler reports as gained. Coins go to the group it names,
     * and also to the player's live count when that is the player's current group. The protection
     * time from a pickup replaces the remaining time rather than adding to it.
     */
    private void collectPickups() {
        if (this.collision.coinsGained > 0) {
            this.groupCounts[this.collision.groupIndex] += this.collision.coinsGained;
            if (this.collision.groupIndex == this.player.groupIndex) {
                this.player.groupCount += this.collision.coinsGained;
                this.dirty = true;
            }
            this.midlet.playSound(3);
            this.midlet.vibrate(20);
        }
        if (this.collision.livesGained > 0) {
            this.player.lives = (byte) (this.player.lives + this.collision.livesGained);
            this.dirty = true;
            this.midlet.playSound(3);
            this.midlet.vibrate(20);
        }
        if (this.collision.scoreGained > 0) {
            this.score += this.collision.scoreGained;
            this.dirty = true;
            this.midlet.playSound(3);
            this.midlet.vibrate(20);
        }
        if (this.collision.invulnerableGained > 0) {
            this.invulnerableTime = this.collision.invulnerableGained;
            this.midlet.playSound(3);
            this.midlet.vibrate(20);
        }
    }

    /**
     * Deactivates s, and if other live sprites remain, fills the freed slot with the next sprite
     * at or after nextIndex that is running and alive; it does nothing more once the array is
     * exhausted. For example, with maxActive 5, nextIndex 7 and sprite 7 not running, sprite 8 is
     * activated and activeCount grows to 9.
     */
    private void removeSprite(Sprite2 s) {
        s.deactivate();
        this.liveCount--;
        if (this.liveCount != 0) {
            this.activeSpawned--;
            if (this.activeSpawned < this.maxActive) {
                Sprite2 next;
                do {
                    if (this.nextIndex >= this.sprites.length) {
                        return;
                    }
                    next = this.sprites[this.nextIndex];
                    this.nextIndex++;
                } while (!next.running || !next.isAlive());
                next.reset();
                next.activate(this.pickups);
                this.activeSpawned++;
                if (this.activeCount < this.nextIndex) {
                    this.activeCount = this.nextIndex;
                }
            }
        }
    }

    /**
     * A group sprite can hit only a target it does not own, and either it is owned by the player
     * or the target is the player, so sprites' shots never hit other sprites. Only the first hit
     * in a call deals damage and scores, but every overlapping group sprite is stopped and
     * deactivated. Returns whether any hit happened.
     */
    private boolean collideSprites(Sprite[] group, Sprite2 target, Sprite tracker) {
        if (!target.running) {
            return false;
        }
        boolean hit = false;
        for (int i = group.length - 1; i >= 0; i--) {
            Sprite s = group[i];
            // Owner checks come before the more costly overlap test.
            if (s.running && s.owner != target && (s.owner == this.player || target == this.player)) {
                if (s.collidesWith(target)) {
                    if (!hit) {
                        hit = true;
                        if (target == this.player) {
                            loseLife(s.damage);
                        } else {
                            // Damage stops at 0 lives. When a tracker exists, it takes over the
                            // defeated target, so its removal waits until the tracker's animation
                            // ends.
                            if (target.lives > 0) {
                                target.lives = (byte) (target.lives - s.damage);
                                if (target.lives < 0) {
                                    target.lives = 0;
                                }
                                if (!target.isAlive()) {
                                    target.setRunning(false);
                                    if (tracker != null) {
                                        // A sprite the tracker still marks is removed now, as the
                                        // tracker moves on to this one.
                                        if (tracker.owner != null) {
                                            removeSprite((Sprite2) tracker.owner);
                                        }
                                        tracker.owner = target;
                                    } else {
                                        removeSprite(target);
                                    }
                                }
                            }
                            this.score += target.points;
                            this.dirty = true;
                            this.midlet.vibrate(100);
                            this.midlet.playSound(6);
                            // The tracker restarts at the target's position on every hit, not only
                            // on a defeat.
                            if (tracker != null) {
                                tracker.setRunning(true);
                                tracker.resetPosition();
                                tracker.start();
                                tracker.posX = target.posX;
                                tracker.posY = target.posY;
                                tracker.velocityX = 0;
                                tracker.velocityY = 0;
                                tracker.reset();
                            }
                        }
                    }
                    s.setRunning(false);
                    s.deactivate();
                }
            }
        }
        return hit;
    }

    /**
     * Stores the player's current count back into its old group before it loads the new group's
     * count and reload, so counts are kept per group. spawnTime is set 2000 ms in the past.
     */
    private void switchPlayer(int index) {
        this.groupCounts[this.player.groupIndex] = (byte) this.player.groupCount;
        this.player.groupIndex = index;
        this.player.groupCount = this.groupCounts[index];
        this.player.groupReload = this.groupReloads[index];
        this.player.spawnTime = nowMillis - 2000;
    }

    /**
     * Only clears thread; run sees this at its next check, ends its loop and runs its cleanup.
     */
    public void stop() {
        this.thread = null;
    }

    /**
     * The level resource name is the pack name followed by the decimal level index. The new thread
     * runs run, which loads and plays the level.
     */
    public void start(String packName, int levelIndex) {
        this.resourceName = packName + levelIndex;
        this.level = levelIndex;
        this.thread = new Thread(this);
        this.thread.start();
    }
}
