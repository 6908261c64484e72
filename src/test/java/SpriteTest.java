/*
 * Plays level 0 in the running game: startLevel, then keys, moveTo and await, which polls until
 * the game thread reaches a state, with private fields read by name through get and intOf.
 * Positions refer to the level MakeResources writes: 16-pixel tiles, the player starting at
 * 40,162, patrollers at 184 and 392, and the chaser at 264,72 carrying pickup 4. The last two
 * tests build Sprite2 objects directly and call findPartner, update, activate and deactivate
 * outside the game loop; shotRules replaces the static Sprite2.groups and sets it back to null at
 * the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The player, the live sprites and their shots, in level 0 and by Sprite2's own rules. */
public class SpriteTest extends GameTestBase {

    @Test
    public void arrowsWalkAndUpOneAndThreeJump() throws Exception {
        startLevel();
        Sprite2 p = player();
        // Holding RIGHT for 400 ms walks the player past its start at x 40.
        hold(RIGHT, 400);
        assertTrue(p.posX > 40);
        key(UP);
        await("the jump", () -> p.posY < 150);
        // Back at its starting y of 162 with jumpState at MIN_VALUE, no jump is running, so the
        // next key starts a fresh one.
        await("the landing", () -> p.posY == 162 && intOf(level(), "jumpState") == Integer.MIN_VALUE);
        int x = p.posX;
        // '1' jumps left, checked against the x where the previous jump landed.
        key('1');
        await("the jump left", () -> p.posY < 150);
        assertTrue(p.posX < x);
        await("the landing", () -> p.posY == 162 && intOf(level(), "jumpState") == Integer.MIN_VALUE);
        int left = p.posX;
        key('3');
        await("the jump right", () -> p.posY < 150);
        assertTrue(p.posX > left);
    }

    @Test
    public void downCrouchesAndUpStandsButNotUnderASolidTile() throws Exception {
        startLevel();
        Sprite2 p = player();
        key(DOWN);
        // Row 3 of the player template is crouched and row 0 is standing.
        await("the crouch", () -> p.animIndex == 3);
        key(UP);
        await("standing", () -> p.animIndex == 0);
        key(DOWN);
        await("the crouch", () -> p.animIndex == 3);
        // At x 216 the player is under the solid tiles of map row 9 (x 192 to 255, y 144 to 159);
        // the standing top bound of 13 would reach from 162 up to 149, inside them, while the
        // crouched bound of 1 stays below.
        moveTo(p, 216, 162);
        key(UP);
        Thread.sleep(400);
        assertEquals("under the low ceiling", 3, p.animIndex);
    }

    @Test
    public void enterFiresAShotAlongTheBeam() throws Exception {
        startLevel();
        Sprite2 p = player();
        moveTo(p, 30, 162);
        key(FIRE);
        await("the shot", () -> p.partner != null && p.partner.active);
        // Row 4 is standing with the beam; group 0 starts with 10 shots, so one shot leaves 9.
        assertEquals(4, p.animIndex);
        assertEquals("one shot spent", 9, p.groupCount);
        assertSame(p, p.partner.owner);
        await("the shot to fly right", () -> p.partner.posX > 70);
        Thread.sleep(100);
        // the view is scrolled 36 down; the play area starts 16 down
        assertEquals("the beam", 0xffff00, pixel(50, 16 + 162 - 36));
        // keyPressed without a release holds LEFT until keyReleased after the check.
        canvas.keyPressed(LEFT);
        await("moving breaks the beam", () -> !p.partner.active && p.animIndex == 0);
        canvas.keyReleased(LEFT);
    }

    @Test
    public void aHitScoresAndPlaysTheTrackerAndADefeatBringsTheNext() throws Exception {
        startLevel();
        Sprite2 p = player();
        Sprite2[] sprites = (Sprite2[]) get(level(), "sprites");
        Sprite tracker = ((Sprite[]) get(level(), "trackers"))[0];
        // x 170 is just left of the first patroller at 184, which has 2 lives and 20 points, so
        // each hit adds 20.
        moveTo(p, 170, 162);
        key(FIRE);
        await("the hit", () -> sprites[0].lives == 1);
        assertEquals(20L, get(level(), "score"));
        assertTrue(tracker.running && tracker.active);
        assertFalse(sprites[2].active);
        // Group 0's power of 3 means a 300 ms reload, as shotRules measures, so 400 ms lets the
        // next shot go.
        Thread.sleep(400);
        key(FIRE);
        await("the defeat", () -> sprites[0].lives == 0);
        assertEquals(40L, get(level(), "score"));
        await("the next sprite", () -> sprites[2].active && intOf(level(), "activeCount") == 3);
        assertFalse(sprites[0].active);
    }

    @Test
    public void twoDefeatsDuringOneTrackerAnimationRemoveBoth() throws Exception {
        startLevel();
        Thread thread = (Thread) get(level(), "thread");
        Sprite2[] sprites = (Sprite2[]) get(level(), "sprites");
        Sprite[] shots = ((Sprite[][]) get(level(), "groups"))[0];
        Sprite tracker = ((Sprite[]) get(level(), "trackers"))[0];
        java.lang.reflect.Method collide = LevelScreen.class.getDeclaredMethod("collideSprites", Sprite[].class,
                Sprite2.class, Sprite.class);
        collide.setAccessible(true);
        // Holding the level's lock and waiting until its thread is BLOCKED keeps the game loop
        // from running a frame while collideSprites is called directly.
        synchronized (level()) {
            await("the frame's end", () -> thread.getState() == Thread.State.BLOCKED);
            // Each pass readies group 0's first shot on a sprite with one life, so both calls are
            // defeats while the same tracker is still animating.
            for (int i = 0; i < 2; i++) {
                sprites[i].lives = 1;
                shots[0].owner = player();
                shots[0].setRunning(true);
                moveTo(shots[0], sprites[i].posX, sprites[i].posY);
                assertEquals(true, collide.invoke(level(), shots, sprites[i], tracker));
            }
            assertSame(sprites[1], tracker.owner);
            assertFalse("the first is removed at once", sprites[0].active);
            assertTrue("and the next comes on", sprites[2].active);
        }
    }

    @Test
    public void aCarriedPickupDropsWhereItsSpriteFell() throws Exception {
        startLevel();
        Sprite2 p = player();
        // With no target and zero speed the chaser stays where moveTo puts it; its single life
        // means one hit defeats it.
        Sprite2 chaser = ((Sprite2[]) get(level(), "sprites"))[1];
        Pickup gem = Pickup.pickups[4];
        assertTrue(gem.hidden);
        chaser.target = null;
        chaser.velocityX = 0;
        chaser.velocityY = 0;
        moveTo(chaser, 420, 165);
        // From x 384 the player fires right into the chaser at 420.
        moveTo(p, 384, 162);
        key(FIRE);
        await("the drop", () -> !gem.hidden);
        assertEquals(420, gem.sprite.posX);
        assertEquals(165, gem.sprite.posY);
    }

    @Test
    public void theChaserHeadsForThePlayerAndFires() throws Exception {
        startLevel();
        Sprite2 chaser = ((Sprite2[]) get(level(), "sprites"))[1];
        // At x 270 the player is within the chaser's range of 96 across and 120 down from its
        // start at 264,72.
        moveTo(player(), 270, 162);
        await("the chase", () -> chaser.posY > 80);
        await("its shot", () -> chaser.partner != null);
        // Group 1's ammunition of 3 drops to 2 after one shot.
        assertEquals(2, chaser.groupCount);
        assertSame(chaser, chaser.partner.owner);
    }

    @Test
    public void aPatrollerTurnsAtAWall() throws Exception {
        startLevel();
        Sprite2 patroller = ((Sprite2[]) get(level(), "sprites"))[0];
        // Placed at x 340 and moving right, the patroller meets the solid tile of map row 10 at
        // column 22 (x 352 to 367).
        moveTo(patroller, 340, 168);
        await("the turn", () -> patroller.velocityX < 0);
        await("walking back", () -> patroller.posX < 340);
    }

    @Test
    public void touchingALiveSpriteCostsALifeThenGraceTime() throws Exception {
        startLevel();
        Sprite2 p = player();
        Sprite2 patroller = ((Sprite2[]) get(level(), "sprites"))[0];
        Sprite ball = (Sprite) get(level(), "ball");
        // Moved onto the patroller, the player loses one of its 3 lives; the ball, its death
        // animation, plays before the grace time.
        moveTo(p, patroller.posX, 162);
        await("a life lost", () -> p.lives == 2);
        assertTrue("the ball plays", ball.active && ball.isAnimating());
        await("the grace time", () -> p.running && (Boolean) get(level(), "invulnerable"));
        assertTrue(intOf(level(), "invulnerableTime") <= 15);
    }

    @Test
    public void noLivesLeftEndsTheLevelAsLost() throws Exception {
        startLevel();
        player().lives = 1;
        // x 310 lies on the spike tile of map row 10 (x 304 to 319), so the last life is lost
        // there and the results screen follows.
        moveTo(player(), 310, 162);
        awaitResults();
        assertTrue(texts(screen()).startsWith("Level 0|Game over|"));
    }

    @Test
    public void shotRules() throws Exception {
        restartCanvas(true);
        // Templates 2 and 4 are the patroller and the shot; the one shot, not running, is group
        // 0's only member.
        Sprite2 s = new Sprite2();
        s.applyTemplate(2);
        Sprite shot = new Sprite();
        shot.applyTemplate(4);
        shot.setRunning(false);
        Sprite2.groups = new Sprite[][] { { shot } };
        try {
            // Reload is timed from spawnTime, and 300 ms must have passed since it.
            s.groupReload = 300;
            s.spawnTime = LevelScreen.nowMillis - 300;
            // Here the call fails for want of ammunition although the reload has passed; once
            // groupCount is 2, 299 ms is one short.
            assertNull("no ammunition", s.findPartner(Sprite.DIR_LEFT));
            s.groupCount = 2;
            s.spawnTime = LevelScreen.nowMillis - 299;
            assertNull("reloading", s.findPartner(Sprite.DIR_LEFT));
            // Exactly 300 ms is enough: the shot starts running leftward, both links are set and
            // one round is spent.
            s.spawnTime = LevelScreen.nowMillis - 300;
            assertSame(shot, s.findPartner(Sprite.DIR_LEFT));
            assertTrue(shot.running && shot.active && shot.velocityX < 0);
            assertSame(s, shot.owner);
            assertSame(shot, s.partner);
            assertEquals(1, s.groupCount);
            // The reload is satisfied again, so the null comes from the only member being in use.
            s.spawnTime = LevelScreen.nowMillis - 300;
            assertNull("no free member", s.findPartner(Sprite.DIR_RIGHT));
        } finally {
            Sprite2.groups = null;
        }
    }

    @Test
    public void chaseRangeTurnAtAWallAndDrop() throws Exception {
        restartCanvas(true);
        // a 4 x 1 map of 16-pixel tiles, solid at the right end
        CollisionHandler map = new CollisionHandler(null, 64, 16);
        // Laid out as writeLevel writes maps: width 4, height 1, tile size 16, tiles 0 0 0 1, then
        // two tile types.
        map.load(new DataInputStream(new ByteArrayInputStream(new byte[] { 0, 4, 0, 1, 0, 16, 0, 0, 0, 1, 0, 2, 0, -1, 1, -1 })));
        Sprite2 s = new Sprite2();
        s.applyTemplate(3);
        s.reset();
        s.resetPosition();
        moveTo(s, 24, 8);
        s.velocityX = 2;
        s.velocityY = 0;
        s.maxVelocity = 1;
        s.chaseRange = 50;
        s.chaseHeight = 10;
        s.target = new Sprite2();
        // The target is 22 below the sprite at 24,8, beyond chaseHeight 10, so it is out of range.
        moveTo(s.target, 24, 30);
        s.update();
        assertEquals("out of range the velocity is kept", 2, s.velocityX);
        // At 0,8 the target is 24 across at the same height, within chaseRange 50, so the velocity
        // becomes -1, maxVelocity toward it.
        moveTo(s.target, 0, 8);
        s.update();
        assertEquals("in range it heads for the target", -1, s.velocityX);
        s.target = null;
        s.collision = map;
        // With no target the sprite moves right from x 24 and reaches the solid tile at x 48
        // within eight updates, turning before its right bound passes 48.
        s.velocityX = 3;
        for (int i = 0; i < 8; i++) {
            s.update();
        }
        assertTrue("turned at the wall", s.velocityX < 0);
        assertTrue(s.posX + s.getBoundRight() < 48);

        Pickup gem = new Pickup();
        gem.sprite = new Sprite();
        Pickup[] pickups = { gem };
        s.lives = 1;
        s.readProperties(new DataInputStream(new ByteArrayInputStream(new byte[] { 3, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 })));
        s.activate(pickups);
        assertTrue(gem.hidden);
        // While lives is above 0 deactivate leaves the carried pickup hidden; at 0 it shows it at
        // the sprite's position, x 30.
        s.deactivate();
        assertTrue("kept while the sprite lives", gem.hidden);
        s.activate(pickups);
        s.lives = 0;
        moveTo(s, 30, 12);
        s.deactivate();
        assertFalse(gem.hidden);
        assertEquals(30, gem.sprite.posX);
    }
}
