import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's binary resources into the folder given (src/main/resources): the strings
 * (/st), the splash (/br), the image table and sounds (/l), the sprite templates (/spr), the About
 * and Help texts (/ab, /he), the levels (/0, /1) and their tile strip (/bi0). All art is plain
 * one-colour rectangles of the sizes the code needs.
 *
 * Run: java src/tools/MakeResources.java src/main/resources
 */
public class MakeResources {
    static String dir;

    // sprite templates, by their index in /spr
    static final int ARROWS = 0, PLAYER = 1, PATROLLER = 2, CHASER = 3, SHOT = 4, ENEMY_SHOT = 5,
            BALL = 6, TRACKER = 7, COIN = 8, LIFE = 9, SCORE = 10, SHIELD = 11, EFFECT = 12;

    public static void main(String[] args) throws IOException {
        dir = args[0];
        writeStrings();
        writeTexts();
        DataOutputStream out = open("br");
        image(out, 120, 80, 0xff8000);
        out.close();
        writeImages();
        writeSprites();
        writeTiles();
        String[] map = {
                "#............................#",
                "#............................#",
                "#............................#",
                "#............................#",
                "#............................#",
                "#............................#",
                "#............................#",
                "#............................#",
                "#.................=====......#",
                "#...........####.............#",
                "#...m....#.........^..#..6..E#",
                "##############################" };
        writeLevel("0", map);
        // level 1 shows the two messages the other way round
        map[10] = map[10].replace('m', 'x').replace('6', 'm').replace('x', '6');
        writeLevel("1", map);
    }

    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(dir + "/" + name));
    }

    static void strings(DataOutputStream out, String[] a) throws IOException {
        out.writeShort(a.length);
        for (int i = 0; i < a.length; i++) {
            out.writeUTF(a[i]);
        }
    }

    static void writeStrings() throws IOException {
        String[] s = new String[50];
        java.util.Arrays.fill(s, "");
        String[] given = { "0 OK", "1 Quit", "2 Main menu", "3 Settings", "4 Play", "5 Restart", "6 Continue",
                "7 Help", "8 About", "10 Loading", "11 Level", "12 Level complete", "13 Game over",
                "14 Main menu", "15 Back", "16 Time", "17 Select", "18 Change", "19 Delete", "22 Sound",
                "23 Vibration", "25 On", "26 Off", "28 Resume", "29 Score", "30 Defeated", "31 Load game",
                "32 Save game", "33 Empty", "34 Screen size not supported", "35 Clear", "36 Cancel",
                "37 Version", "39 High scores", "40 Clear scores", "43 Refresh", "45 Cancel",
                "46 No scores yet", "49 Clear all high scores?" };
        for (int i = 0; i < given.length; i++) {
            int space = given[i].indexOf(' ');
            s[Integer.parseInt(given[i].substring(0, space))] = given[i].substring(space + 1);
        }
        DataOutputStream out = open("st");
        strings(out, s);
        // the messages that message tiles show
        strings(out, new String[] {
                "Arrows walk, up jumps, 1 and 3 jump left and right, down crouches.",
                "Enter fires along the beam. The exit is at the far right." });
        out.close();
    }

    static void writeTexts() throws IOException {
        DataOutputStream out = open("ab");
        strings(out, new String[] { "A platform game for MIDP 2.0 phones.", "Art: plain placeholders." });
        out.close();
        out = open("he");
        strings(out, new String[] { "Reach the exit of each level.", "Left and right arrows (or 4 and 6) walk.",
                "Up (or 2) jumps.", "1 and 3 jump left and right.", "Down (or 8) crouches; up stands again.",
                "Enter (or 5) fires a shot along the beam while you stand still.",
                "Shots and touching a live sprite cost a life.", "Spikes cost a life too.",
                "Take coins for shots, hearts for lives, gems for score and shields for safety.",
                "Right soft key pauses.", "The faster you finish, the bigger the time bonus." });
        out.close();
    }

    /** A short length and the PNG bytes of a one-colour rectangle. */
    static void image(DataOutputStream out, int width, int height, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        out.writeShort(png.size());
        png.writeTo(out);
    }

    static void writeImages() throws IOException {
        DataOutputStream out = open("l");
        out.writeShort(9);
        image(out, 176, 16, 0x203080); // 0 title bar
        image(out, 64, 64, 0xffa020); // 1 splash logo
        image(out, 10, 12, 0xffffff); // 2 more-above / more-below arrows, 1 x 2 cells
        image(out, 110, 12, 0xd0d0d0); // 3 digit strip, 11 cells
        image(out, 6, 6, 0xe02020); // 4 life icon
        image(out, 12, 36, 0xe04040); // 5 lives counter, 1 x 3 cells
        image(out, 32, 64, 0x40e0e0); // 6 shield, 1 x 2 cells
        out.writeShort(0); // 7 the level's tile strip, read per level
        image(out, 176, 32, 0x404040); // 8 bar under the play area
        out.writeByte(2); // levels
        out.writeByte(ARROWS); // template of the menu arrows
        // sounds: tones (type 5) and one sampled clip (type 4), each with the slots it fills
        int[][] tones = { { 72, 200, 80, 0 }, { 76, 400, 80, 1 }, { 48, 400, 80, 2 }, { 84, 80, 60, 3 },
                { 90, 40, 50, 4 }, { 40, 300, 80, 5 }, { 79, 60, 60, 7 } };
        out.writeShort(tones.length + 1);
        for (int i = 0; i < tones.length; i++) {
            out.writeByte(5);
            out.writeByte(tones[i][0]);
            out.writeShort(tones[i][1]);
            out.writeByte(tones[i][2]);
            out.writeShort(1);
            out.writeByte(tones[i][3]);
            out.writeShort(0);
        }
        byte[] wav = wav();
        out.writeByte(4);
        out.writeShort(wav.length);
        out.write(wav);
        out.writeByte(1); // audio/x-wav
        out.writeShort(1);
        out.writeByte(6); // hit
        out.writeShort(0);
        out.close();
    }

    /** 0.05 s of an 8-bit, 8 kHz mono square wave. */
    static byte[] wav() throws IOException {
        int n = 400;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + n));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) {
            out.writeByte((i / 10) % 2 == 0 ? 0xc0 : 0x40);
        }
        return bytes.toByteArray();
    }

    /**
     * One template row: bounds left, top, right, bottom, anchor x, y, frame count, then one
     * image per column, each a vertical strip of the frames.
     */
    static void row(DataOutputStream out, int[] data, int width, int height, int[] colours) throws IOException {
        for (int i = 0; i < 7; i++) {
            out.writeByte(data[i]);
        }
        for (int i = 0; i < colours.length; i++) {
            image(out, width, height * data[6], colours[i]);
        }
    }

    // a single-row template of animation type 0
    static void simple(DataOutputStream out, int width, int height, int frames, int rgb) throws IOException {
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(0);
        out.writeByte(1);
        row(out, new int[] { width / 2, height / 2, width / 2, height / 2, width / 2, height / 2, frames }, width, height,
                new int[] { rgb });
    }

    static void writeSprites() throws IOException {
        DataOutputStream out = open("spr");
        out.writeShort(13);
        simple(out, 6, 8, 1, 0xffffff); // ARROWS
        // PLAYER: animation type 2, rows 0 standing, 1 crouched with the beam, 2 jumping,
        // 3 crouched, 4 standing with the beam; two columns, facing right and left
        out.writeByte(2);
        out.writeBoolean(false);
        out.writeByte(5);
        out.writeByte(0);
        out.writeByte(2);
        int[] standing = { 5, 13, 5, 13, 6, 14, 1 };
        int[] crouched = { 5, 1, 5, 13, 6, 2, 1 };
        row(out, standing, 12, 28, new int[] { 0x30c030, 0x20a020 });
        row(out, crouched, 12, 16, new int[] { 0xc0e030, 0xa0c020 });
        row(out, standing, 12, 28, new int[] { 0x50e050, 0x40c040 });
        row(out, crouched, 12, 16, new int[] { 0x208020, 0x106010 });
        row(out, standing, 12, 28, new int[] { 0xc0f040, 0xa0d030 });
        simple(out, 14, 14, 1, 0xa04000); // PATROLLER
        simple(out, 12, 10, 1, 0xa040c0); // CHASER
        simple(out, 6, 4, 1, 0xffff40); // SHOT
        simple(out, 6, 4, 1, 0xff4040); // ENEMY_SHOT
        simple(out, 16, 16, 4, 0xffffff); // BALL
        simple(out, 16, 16, 4, 0xff8000); // TRACKER
        simple(out, 8, 8, 1, 0xffd700); // COIN
        simple(out, 8, 8, 1, 0xff3030); // LIFE
        simple(out, 8, 8, 1, 0x3060ff); // SCORE
        simple(out, 8, 8, 1, 0x40e0e0); // SHIELD
        simple(out, 4, 4, 3, 0xffffa0); // EFFECT
        out.close();
    }

    // tile numbers: 0 empty, 1 solid, 2 one-way platform, 3 spikes, 4 and 6 messages 0 and 1, 5 exit
    static final String TILES = ".#=^mE6";

    static void writeTiles() throws IOException {
        DataOutputStream out = open("bi0");
        int[] colours = { 0x000000, 0x806040, 0xc0a060, 0xe0e0e0, 0x4080ff, 0x00ff80, 0x4080ff };
        BufferedImage img = new BufferedImage(16 * colours.length, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < 16; y++) {
                img.setRGB(x, y, colours[x / 16]);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        out.writeShort(png.size());
        png.writeTo(out);
        out.close();
    }

    /** A sprite entry: template, then (tag, value) properties as Sprite.readProperties reads them. */
    static void sprite(DataOutputStream out, int template, int x, int y, int velX, int velY, int maxVel, boolean running,
            int endTick) throws IOException {
        out.writeByte(template);
        out.writeShort(endTick > 0 ? 7 : 6);
        out.writeByte(1);
        out.writeShort(x);
        out.writeByte(2);
        out.writeShort(y);
        out.writeByte(3);
        out.writeByte(velX);
        out.writeByte(4);
        out.writeByte(velY);
        out.writeByte(8);
        out.writeByte(maxVel);
        out.writeByte(5);
        out.writeBoolean(running);
        if (endTick > 0) {
            out.writeByte(0);
            out.writeShort(endTick);
        }
    }

    // Sprite2's own values after the sprite entry
    static void live(DataOutputStream out, int lives, int points, int chaseRange, int chaseHeight, int group,
            int ammunition, int pickup) throws IOException {
        out.writeByte(lives);
        out.writeShort(points);
        out.writeShort(chaseRange);
        out.writeShort(chaseHeight);
        out.writeByte(group);
        out.writeByte(ammunition);
        out.writeByte(pickup);
    }

    static void writeLevel(String name, String[] map) throws IOException {
        DataOutputStream out = open(name);
        // the tile map
        out.writeShort(map[0].length());
        out.writeShort(map.length);
        out.writeShort(16);
        for (int r = 0; r < map.length; r++) {
            for (int c = 0; c < map[r].length(); c++) {
                out.writeByte(TILES.indexOf(map[r].charAt(c)));
            }
        }
        int[][] types = { { 0, -1 }, { 1, -1 }, { 16, -1 }, { 2, -1 }, { 0, 0 }, { 4, -1 }, { 0, 1 } };
        out.writeShort(types.length);
        for (int i = 0; i < types.length; i++) {
            out.writeByte(types[i][0]);
            out.writeByte(types[i][1]);
        }
        // settings: 0 maxActive, 2 time limit, 3 points lost a second, 4 air check, 5 jumps, 7 tiles
        out.writeShort(6);
        out.writeByte(0);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(2);
        out.writeByte(3);
        out.writeByte(10);
        out.writeByte(4);
        out.writeByte(5);
        out.writeByte(5);
        byte[] jumps = { 10, 6, 7, 12, 5, 18, 2, 24 };
        out.writeShort(jumps.length);
        out.write(jumps);
        out.writeByte(7);
        out.writeByte(0);
        // effect sprites, started where a pickup is taken: particle bursts
        out.writeShort(2);
        for (int i = 0; i < 2; i++) {
            out.writeByte(EFFECT);
            out.writeShort(10);
            int[] tags = { 3, 0, 4, 0, 11, 6, 12, 8, 13, 8, 14, 1, 15, 3 };
            for (int t = 0; t < tags.length; t++) {
                out.writeByte(tags[t]);
            }
            out.writeByte(5);
            out.writeBoolean(false);
            out.writeByte(1);
            out.writeShort(0);
            out.writeByte(2);
            out.writeShort(0);
        }
        // the player: 3 lives, fires from group 0
        sprite(out, PLAYER, 40, 162, 1, 0, 2, true, 0);
        live(out, 3, 0, 0, 0, 0, 0, -1);
        // live sprites: a patroller, a chaser that fires and carries pickup 4, a waiting patroller
        out.writeShort(3);
        sprite(out, PATROLLER, 184, 168, 1, 0, 1, true, 0);
        live(out, 2, 20, 0, 0, 1, 0, -1);
        sprite(out, CHASER, 264, 72, 0, 0, 1, true, 0);
        live(out, 1, 50, 96, 120, 1, 3, 4);
        sprite(out, PATROLLER, 392, 168, -1, 0, 1, true, 0);
        live(out, 2, 20, 0, 0, 1, 0, -1);
        // the ball, the player's death animation
        sprite(out, BALL, 0, 0, 0, 0, 0, true, 0);
        // groups: count, power (hundreds of ms), damage; then the shot and its hit tracker
        out.writeShort(2);
        int[][] groups = { { 10, 3, 1, SHOT, 6, 20 }, { 0, 10, 1, ENEMY_SHOT, 3, 40 } };
        for (int i = 0; i < groups.length; i++) {
            out.writeShort(3);
            for (int p = 0; p < 3; p++) {
                out.writeByte(p);
                out.writeByte(groups[i][p]);
            }
            sprite(out, groups[i][3], 0, 0, groups[i][4], 0, groups[i][4], false, groups[i][5]);
            sprite(out, TRACKER, 0, 0, 0, 0, 0, true, 0);
        }
        // pickups: sprite entry, kind (0 coins, 1 lives, 2 score, 3 shield), amount, group
        int[][] pickups = { { COIN, 104, 168, 0, 5, 0 }, { LIFE, 296, 120, 1, 1, 0 }, { SCORE, 216, 168, 2, 100, 0 },
                { SHIELD, 280, 168, 3, 100, 0 }, { SCORE, 0, 0, 2, 200, 0 } };
        out.writeShort(pickups.length);
        for (int i = 0; i < pickups.length; i++) {
            sprite(out, pickups[i][0], pickups[i][1], pickups[i][2], 0, 0, 0, true, 0);
            out.writeByte(pickups[i][3]);
            out.writeShort(pickups[i][4]);
            out.writeByte(pickups[i][5]);
        }
        out.close();
    }
}
