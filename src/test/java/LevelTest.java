/*
 * Plays level 0 in the running program by placing the player at fixed world points and waiting on
 * the level's fields, checks screen pixels after a paint, and tests the tile map class on its own
 * with a map built byte by byte. The world tests lean on level 0's layout: a wall at 144, ground
 * under y 162, a message at 72, pickups, a harmful tile near 296, a platform above 330 and the
 * exit at 452.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The level world: level 0 played through the program, and the tile map's rules. */
public class LevelTest extends GameTestBase {

    @Test
    public void playShowsLevelZeroAndWalkingScrollsTheView() throws Exception {
        startLevel();
        assertEquals(0, intOf(level(), "level"));
        assertEquals(0, intOf(level(), "scrollX"));
        // Gives the level time to paint a frame before pixels are read.
        Thread.sleep(300);
        assertEquals("the title bar", 0x203080, pixel(88, 5));
        assertEquals("the player, standing on the ground", 0x30c030, pixel(40, 142));
        assertEquals("the ground", 0x806040, pixel(100, 165));
        assertEquals("the bar under the play area", 0x404040, pixel(2, 200));
        canvas.keyPressed(RIGHT);
        await("the view to scroll", () -> intOf(level(), "scrollX") > 0);
        canvas.keyReleased(RIGHT);
        // a phone without double buffering paints through a back buffer: the same picture
        Thread thread = (Thread) get(level(), "thread");
        // While the test holds the level's lock, the level thread blocks at its next synchronized
        // point, so nothing changes between the two paints.
        synchronized (level()) {
            await("the frame's end", () -> thread.getState() == Thread.State.BLOCKED);
            canvas.serviceRepaints();
            int[] direct = frame();
            LevelScreen.setViewport(176, 204, false);
            java.lang.reflect.Field buffer = LevelScreen.class.getDeclaredField("buffer");
            buffer.setAccessible(true);
            try {
                assertArrayEquals(direct, frame());
            } finally {
                // Clearing the static buffer in finally lets later tests paint directly again.
                buffer.set(null, null);
            }
        }
    }

    /** The canvas painted into an image of the screen's size. */
    static int[] frame() {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(176, 204);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[176 * 204];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 204);
        return rgb;
    }

    @Test
    public void wallsAndGroundHold() throws Exception {
        startLevel();
        canvas.keyPressed(RIGHT);
        // the wall's tile starts at 144 and the player's bounds reach 5 to the right
        await("the wall", () -> player().posX == 138);
        // Holding the key longer must not move the player further or let it sink.
        Thread.sleep(400);
        canvas.keyReleased(RIGHT);
        assertEquals(138, player().posX);
        assertEquals(162, player().posY);
    }

    @Test
    public void oneWayPlatformIsJumpedOntoFromBelow() throws Exception {
        startLevel();
        moveTo(player(), 330, 162);
        key(UP);
        // Landing with posY above 140 means the player stands on the platform, not on the ground
        // at 162.
        await("landing on the platform", () -> intOf(level(), "jumpState") == Integer.MIN_VALUE && player().posY < 140);
        int y = player().posY;
        // Staying at the same height for 400 ms shows the platform holds from above.
        Thread.sleep(400);
        assertEquals(y, player().posY);
    }

    @Test
    public void harmfulTileCostsALife() throws Exception {
        startLevel();
        moveTo(player(), 296, 162);
        canvas.keyPressed(RIGHT);
        // Three lives become two, and the player comes back at the start x 40.
        await("a life lost", () -> player().lives == 2);
        canvas.keyReleased(RIGHT);
        await("the respawn", () -> player().running && player().posX == 40);
    }

    @Test
    public void messageTileShowsItsScrollingBox() throws Exception {
        startLevel();
        moveTo(player(), 72, 162);
        await("the message", () -> get(level(), "messageLines") != null);
        String[] lines = (String[]) get(level(), "messageLines");
        assertTrue(canvas.messages[0].startsWith(lines[0]));
        int scroll = intOf(level(), "messageScroll");
        // Any change of the scroll value shows the text is moving.
        await("the text to scroll", () -> intOf(level(), "messageScroll") != scroll);
        canvas.keyPressed(RIGHT);
        await("the message to go", () -> get(level(), "messageLines") == null);
        canvas.keyReleased(RIGHT);
    }

    @Test
    public void eachPickupGivesWhatItSaysOnce() throws Exception {
        startLevel();
        Sprite2 p = player();
        CollisionHandler map = (CollisionHandler) get(level(), "collision");
        moveTo(p, 104, 162);
        // The coins add to the player's ammunition, here to 15.
        await("the coins", () -> p.groupCount == 15);
        // Either of the two effect sprites may be the free one that was started.
        assertTrue("an effect starts where it was taken", map.sprites[0].running || map.sprites[1].running);
        moveTo(p, 296, 120);
        await("the life", () -> p.lives == 4);
        p.animIndex = 3;
        moveTo(p, 216, 162);
        await("the score", () -> (Long) get(level(), "score") == 100);
        moveTo(p, 280, 162);
        await("the shield", () -> intOf(level(), "invulnerableTime") > 50);
        // The player still stands on the shield pickup; the unchanged counts show none was given
        // twice.
        Thread.sleep(500);
        assertEquals(15, p.groupCount);
        assertEquals(4, p.lives);
        assertEquals(100L, get(level(), "score"));
    }

    @Test
    public void exitEndsTheLevelWithItsResults() throws Exception {
        startLevel();
        moveTo(player(), 452, 162);
        awaitResults();
        String results = texts(screen());
        assertTrue(results, results.matches("Level 0\\|Level complete\\|Score: \\d+\\|Defeated: 0\\|Time: 0:0\\d:\\d\\|"));
        // Nothing was collected, so a nonzero score comes from the time bonus.
        assertFalse("the time bonus is added", results.contains("Score: 0|"));
    }

    @Test
    public void tileMapRules() throws Exception {
        restartCanvas(true);
        CollisionHandler map = new CollisionHandler(null, 64, 32);
        // a 4 x 2 map of 16-pixel tiles: message, -, -, - / solid, harmful, exit, -
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(4);
        out.writeShort(2);
        out.writeShort(16);
        out.write(new byte[] { 4, 0, 0, 0, 1, 2, 3, 0 });
        out.writeShort(5);
        // Five tile numbers, each a flags byte then a message byte: tile 1 flags 1, tile 2 flags
        // 2, tile 3 flags 4, and tile 4 no flags but message 0.
        out.write(new byte[] { 0, -1, 1, -1, 2, -1, 4, -1, 0, 0 });
        // a score pickup (template 8, 8 x 8) at 56, 8
        out.write(new byte[] { 8, 0, 2, 1, 0, 56, 2, 0, 8, 2, 0, 100, 0 });
        // 4 columns of 16 pixels give 64 and 2 rows give 32.
        map.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(64, map.worldWidth);
        assertEquals(32, map.worldHeight);

        Sprite2 s = new Sprite2();
        s.applyTemplate(8);
        moveTo(s, 16, 16);
        // 3 is solid 1 ORed with harmful 2, so the bounds reach tiles 1 and 2 on the second row.
        assertEquals("the flags under the bounds, ORed", 3, map.collide(s, true));
        assertEquals("solid", 1, map.collide(s));
        // Point 20, 20 lies in column 1, row 1, tile 2, flags 2.
        assertEquals(2, map.probe(20, 20));
        // Both points are off the map, so tile 0 is used and its flags are 0.
        assertEquals("outside the map", 0, map.probe(-1, 20));
        assertEquals(0, map.probe(64, 5));

        Pickup gem = new Pickup();
        // The last 13 bytes are the pickup: its sprite entry, then kind 2 (SCORE), amount 100 and
        // group 0.
        gem.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray(), bytes.size() - 13, 13)));
        gem.player = s;
        Pickup.pickups = new Pickup[] { gem };
        try {
            moveTo(s, 8, 8);
            map.collide(s, true);
            assertEquals("a test notes nothing", -1, map.messageIndex);
            map.collide(s, false);
            // At 8, 8 the sprite is on tile 4, whose message is 0.
            assertEquals(0, map.messageIndex);
            moveTo(s, 40, 24);
            // 40, 24 lies in column 2, row 1, tile 3, the exit flag 4.
            map.collide(s, false);
            assertTrue("an exit", map.exitReached);
            moveTo(s, 56, 8);
            map.collide(s, true);
            assertEquals("a test takes nothing", 0, map.scoreGained);
            map.collide(s, false);
            assertEquals(100, map.scoreGained);
            // tick clears the gain; the taken pickup gives nothing, and the tiles here have no
            // message.
            map.tick();
            map.collide(s, false);
            assertEquals("taken once", 0, map.scoreGained);
            assertEquals(-1, map.messageIndex);
        } finally {
            // The static list is shared, so it is cleared for the other tests.
            Pickup.pickups = null;
        }
    }
}
