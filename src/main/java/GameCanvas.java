/*
 * This canvas runs the game's whole interface. run() loads everything in stages on its own thread:
 * text tables, images behind a progress bar, sprite templates and the saved record. It then builds
 * the main and pause menus. After that, input and painting branch on state. The value is -1 until
 * loading ends, 1 while a LevelScreen is playing and 2 while a FormPanel menu is shown, and
 * setScreen(null) is the switch into play. Menu choices come back through onCommand, which starts,
 * resumes or ends levels, changes settings, and reads or writes five 10-byte save slots. Slots,
 * scores, names and flags are stored together in record 1 of the store "s", with the slot bytes
 * scrambled.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * run() only loads when initStage is 0, the value the constructor sets, and it ends by setting
 * state to 2.
 */
public class GameCanvas extends Canvas implements Runnable {

    /**
     * Height of the header strip drawn above every menu. Menu panels are built getHeight() -
     * rowHeight tall, and run replaces the default with the height of image 0 plus 2 once images
     * are read.
     */
    public int rowHeight = 20;
    public String[] messages;
    public int levelCount;
    private int pendingCount;
    public int currentLevel;
    public int currentLives;
    public long currentScore;

    /**
     * Index into strings of a message shown in place of a level when Play, Resume or Back is
     * chosen. -1 means no message; run sets it to 34 when the height check fails.
     */
    private int errorIndex = -1;
    /**
     * Text table read from the "/st" resource. The code uses fixed positions in it, such as
     * strings[15] for the confirm label.
     */
    public static String[] strings;

    private Image background;
    private int initStage;

    private long pendingScore;
    /**
     * The five best scores, highest first, with 0 marking an unused place. names holds the
     * matching player names at the same indices.
     */
    private long[] scores;
    private String[] names;
    /**
     * Five save slots of 10 bytes each: score, level and lives. They are kept here in plain form
     * and scrambled only inside the record.
     */
    private byte[] slotData;

    private StringBuffer scratchBuffer;
    private StringBuffer textBuffer;

    private String playerName;
    private String playerKey;

    public static String serverUrl = "http://www.scoreboard.example/";
    /**
     * Set by the cancel item, and set back to false each time run starts.
     */
    private boolean cancelled;
    /**
     * Either an HttpConnection or an InputStream; the cancel item closes whichever kind it holds.
     */
    private Object connection;

    public FormItem playItem;
    public FormItem resumeItem;
    public FormItem settingsItem;
    public FormItem quitItem;
    public FormItem backItem;
    public FormItem helpItem;
    public FormItem aboutItem;
    public FormItem scoresItem;
    public FormItem mainMenuCmd;
    public FormItem backCmd;
    public FormItem exitGameItem;
    public FormItem mainMenuItem;
    private FormItem loadItem;
    private FormItem saveItem;
    private FormItem clearScoresItem;
    private FormItem refreshItem;
    private FormPanel returnScreen;
    private FormItem soundItem;
    private FormItem vibrationItem;

    private FormItem confirmItem;
    private FormItem confirmClearItem;
    private FormItem cancelItem;
    public FormItem progressBar;

    private long startTime;

    public FormPanel mainMenu;
    public FormPanel pauseMenu;
    private FormPanel currentScreen;
    /**
     * -1 while loading, 1 while a level is playing, 2 while a menu panel has the keys.
     */
    private int state = -1;
    private FormPanel loadScreen;
    private FormPanel saveScreen;
    private LevelScreen levelScreen;

    public Display display;
    private final int frameDelay = 30 * 2;
    public GMIDlet midlet;
    private Random random;
    private final int spacing = 30;

    /**
     * Name and key start as empty strings so saveScores can write them with writeUTF before any
     * record has been loaded.
     */
    public GameCanvas(GMIDlet midlet) {
        scratchBuffer = new StringBuffer(10);
        textBuffer = new StringBuffer(10);
        currentLives = -1;
        initStage = 0;
        pendingCount = 0;
        levelCount = 1;
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        playerKey = "";
        playerName = "";

        slotData = new byte[50];
        random = new Random(System.currentTimeMillis());
    }

    // Maps key codes and game actions to the game's own action codes.
    public int keyToAction(int keyCode) {
        // A direction and its keypad digit give the same action.
        switch (keyCode) {
        // 20 and 22 are the fire and right soft key codes that gameKey produces, so codes already
        // converted by gameKey map here too.
        case -10:
        case 20:
        case KEY_NUM5:
            return 5;
        case UP:
        case KEY_NUM2:
            return 3;
        case LEFT:
        case KEY_NUM4:
            return 1;
        case RIGHT:
        case KEY_NUM6:
            return 2;
        case DOWN:
        case KEY_NUM8:
            return 4;
        case 22:
        case KEY_POUND:
            return 8;
        case KEY_STAR:
            return 9;
        case KEY_NUM1:
            return 6;
        case KEY_NUM3:
            return 7;
        default:
            return 0;
        }
    }

    // Turns the platform's raw codes into the game's own: the directions keep their game action
    // values (1, 6, 2, 5), fire becomes 20 and the left and right soft keys 21 and 22. Positive
    // codes (digits, '*' and '#') stay as they are.
    private int gameKey(int keyCode) {
        if (keyCode >= 0) {
            return keyCode;
        } else if (keyCode == -6) {
            return 21;
        } else if (keyCode == -7) {
            return 22;
        }
        // Other negative codes go through the platform's game action lookup, and a key with no
        // game action gives 0.
        int action = getGameAction(keyCode);
        return action == FIRE ? 20 : action;
    }

    /**
     * Shared listener for every panel whose listener is this canvas; owner is the panel the item
     * was chosen on. Dispatch runs in two passes: the first if/else splits level starts from the
     * other items, and every item then also runs through the chain of checks below it.
     */
    public void onCommand(FormItem item, FormPanel owner) {
        if (item == null) return;
        // Play, Resume and Back all lead to starting a level at currentLevel; all other items go
        // to the first chain.
        if (item != playItem && item != resumeItem && item != backItem) {
            if (item == exitGameItem) {
                setScreen(null);
            } else if (item == aboutItem) {
                showTextScreen("ab");
            } else if (item == helpItem) {
                showTextScreen("he");
            } else if (item == clearScoresItem) {
                // Builds a yes/no page before clearing. Its footer pairs a label with owner, the
                // same two-part form used for mainMenuCmd and backCmd with mainMenu.
                FormPanel confirmScreen = new FormPanel(getWidth() - 6, getHeight()
                        - rowHeight);
                confirmScreen.add(2, strings[49]);
                // Created once and reused, because the branch below recognises it by identity.
                if (confirmClearItem == null) {
                    confirmClearItem = new FormItem(0, strings[35]);
                }
                confirmScreen.titleItem = confirmClearItem;
                confirmScreen.footerItem = new FormItem(5,
                        new Object[] { strings[36], owner });
                confirmScreen.listener = this;
                confirmScreen.layout();
                setScreen(confirmScreen);
            } else if (item == confirmClearItem) {
                // Wipes only the high-score table. The saved game slots in slotData are kept.
                scores = new long[5];
                names = new String[5];
                pendingScore = 0;
                saveScores();
                // the table is shown again, now empty
                onCommand(scoresItem, owner);
            }
        } else {

            // Only Play resets progress. Resume and Back keep currentLevel, currentLives and
            // currentScore.
            if (item == playItem) {
                currentLevel = 0;
                currentLives = -1;
                currentScore = 0;
            }

            // When a startup message is pending, a text page carrying it is shown instead of a
            // level, and backCmd pairs its label with mainMenu. The return skips the rest of the
            // dispatch.
            if (errorIndex >= 0) {
                currentScreen = new FormPanel(getWidth() - 6,
                        getHeight() - rowHeight);
                currentScreen.anchor = Graphics.TOP | Graphics.LEFT;
                currentScreen.centerX = 1;
                currentScreen.add(2, strings[errorIndex]);
                currentScreen.footerItem = backCmd;
                currentScreen.layout();
                setScreen(currentScreen);
                return;
            }
            // Any level still running is stopped first, so only one LevelScreen exists at a time.
            if (levelScreen != null) {
                levelScreen.stop();
                levelScreen = null;
            }
            levelScreen = new LevelScreen(this);
            // Passes the progressBar built in run, so buildProgressScreen reuses that bar and
            // resets its fill to 0 instead of making a new one.
            setScreen(buildProgressScreen(progressBar));
            levelScreen.start("/", currentLevel);
        }
        // Scores are inserted from the top, so a zero first score means the table is empty and
        // there is nothing to clear.
        if (item == scoresItem) {
            FormPanel scoreScreen = buildScoreScreen(-1);
            scoreScreen.titleItem = new FormItem(5, new Object[] {
                    strings[0], mainMenu });
            if (scores[0] == 0) {
                scoreScreen.footerItem = null;
            } else {
                scoreScreen.footerItem = clearScoresItem;
            }
            setScreen(scoreScreen);
        }

        // Closes whichever of the two connection kinds is held and ignores errors on close.
        if (item == cancelItem) {
            cancelled = true;
            if (connection != null) {
                try {
                    if (connection instanceof HttpConnection) {
                        ((HttpConnection) connection).close();
                    } else if (connection instanceof InputStream) {
                        ((InputStream) connection).close();
                    }
                } catch (IOException e) {
                }
            }
            // The cancel footer is removed only if the current screen still shows it.
            if (currentScreen.footerItem == cancelItem) {
                currentScreen.footerItem = null;
                repaint();
            }
        } else if (item == quitItem) {
            midlet.quit();
        } else if (item == mainMenuItem) {
            // Reached from the pause menu. It calls stop without a null check, so a level must
            // exist at this point.
            levelScreen.stop();
            levelScreen = null;
            setScreen(mainMenu);
        } else if (item == settingsItem) {
            // In both choices, index 0 (strings[25]) stands for a set flag and index 1
            // (strings[26]) for a cleared one. The soundItem and vibrationItem branches write the
            // choice back the same way, to flag bits 1 and 4.
            FormPanel settingsScreen = new FormPanel(getWidth() - 6, getHeight()
                    - rowHeight);
            settingsScreen.animating = true;
            settingsScreen.add(1, strings[22]);
            soundItem.setValue(midlet.isFlag(1) ? 0 : 1);
            settingsScreen.addItem(soundItem);
            settingsScreen.add(1, strings[23]);
            vibrationItem.setValue(midlet.isFlag(4) ? 0 : 1);
            settingsScreen.addItem(vibrationItem);

            // A fresh confirm item is made each time. Selecting it saves through saveScores,
            // because the flags are the record's first byte, and returns to the screen before
            // settings.
            confirmItem = new FormItem(0, strings[15]);
            settingsScreen.footerItem = confirmItem;
            settingsScreen.listener = this;
            settingsScreen.layout();
            setScreen(settingsScreen);
        } else if (item == soundItem) {
            midlet.setFlag(1, soundItem.getValue() == 0);
        } else if (item == vibrationItem) {
            midlet.setFlag(4, vibrationItem.getValue() == 0);
        } else if (item == confirmItem) {
            confirmItem = null;
            saveScores();
            setScreen(owner.previousForm);
        } else if (item == loadItem) {
            // The slot panels are remembered so the later branches can tell load and save
            // selections apart by owner.
            loadScreen = buildSlotScreen(true);
            setScreen(loadScreen);
        } else if (item == saveItem) {
            saveScreen = buildSlotScreen(false);
            setScreen(saveScreen);
        } else if (loadScreen != null && owner == loadScreen) {
            if (item != null) {
                // Reads the 10 bytes of the chosen slot; slot 2, for example, covers bytes 20 to
                // 29. Level and lives come back signed, and resumeItem then starts that level
                // without resetting the values just read.
                DataInputStream dis = new DataInputStream(
                        new ByteArrayInputStream(slotData, owner.selected * 10, 10));
                try {
                    currentScore = dis.readLong();
                    currentLevel = dis.readByte();
                    currentLives = dis.readByte();
                } catch (IOException e) {
                }
                onCommand(resumeItem, owner);
            }
        } else if (saveScreen != null && owner == saveScreen && item != null) {
            // Writes exactly 10 bytes (long, byte, byte) into the selected slot. Level and lives
            // keep only their low 8 bits and are read back signed.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                dos.writeLong(currentScore);
                dos.writeByte(currentLevel);
                dos.writeByte(currentLives);
                dos.close();
                // Copies the new bytes over the chosen slot; slot 3, for example, gets bytes 30 to
                // 39. saveScores then persists them, and the previous screen's footer becomes the
                // main menu command.
                System.arraycopy(baos.toByteArray(), 0, slotData,
                        owner.selected * 10, 10);
            } catch (IOException e) {
            }
            saveScores();
            owner.previousForm.footerItem = mainMenuCmd;
            setScreen(owner.previousForm);
        }
    }

    /**
     * The resource holds a short line count followed by that many UTF strings. Any exception,
     * including a missing resource that leaves a null stream, leaves the current screen as it was.
     */
    private void showTextScreen(String fileName) {
        try {
            DataInputStream dis = new DataInputStream(getClass()
                    .getResourceAsStream("/" + fileName));
            FormPanel textScreen = new FormPanel(getWidth() - 6, getHeight()
                    - rowHeight);
            textScreen.anchor = Graphics.TOP | Graphics.LEFT;
            textScreen.centerX = 1;
            int j = dis.readShort();
            for (int i = 0; i < j; i++) {
                textScreen.add(2, dis.readUTF());
            }
            dis.close();
            if (fileName.equals("ab")) {
                // Only the about page gets the extra version line, taken from the MIDlet-Version
                // application property.
                textScreen.add(1, strings[37] + ": " + midlet.getAppProperty("MIDlet-Version"));
            }
            textScreen.footerItem = FormPanel.backItem;
            textScreen.layout();
            setScreen(textScreen);
        } catch (Exception e) {
        }
    }

    /**
     * Builds a loading page with a header line and a bar of type 7. When item is null a new bar is
     * made, and the panel is also marked animating.
     */
    private FormPanel buildProgressScreen(FormItem item) {
        FormPanel fp = new FormPanel(getWidth() - 6, getHeight() - rowHeight);
        FormItem header = new FormItem(1, strings[10]);
        fp.addItem(header);
        if (item == null) {
            item = new FormItem(7, new byte[] {0, 70, 10, 10});
            fp.animating = true;
        }
        // Splits the free vertical space into thirds above and between the two items; the shared
        // bar's gap from an earlier call is not counted. Example: panel height 184, padding 4,
        // item heights 20 and 10 gives (184-34)/3 = 50.
        header.gap = (fp.height - (fp.topPadding + header.gap + header.getHeight() + item.getHeight())) / 3;
        item.gap = header.gap;
        fp.addItem(item);

        ((byte[])item.data)[0] = 0;
        fp.listener = this;
        fp.layout();
        return fp;
    }

    /**
     * All loading happens inside the initStage check, so a later call with another initStage does
     * nothing but clear cancelled.
     */
    public void run() {
        cancelled = false;
        long loadingEnd = 0;
        int templateIndex = 0;
        if (initStage == 0) {
            try {
                String s = midlet.getAppProperty("Server");
                // Any non-empty Server property switches serverUrl to the alternate host.
                if (s != null && s.length() > 0) {
                    serverUrl = "http://test.scoreboard.example/";
                }

                // The two string tables are read one after the other from the same stream: strings
                // first, then messages.
                DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/st"));
                strings = GMIDlet.readStringArray(dis);
                messages = GMIDlet.readStringArray(dis);
                dis.close();

                // The splash image is shown and held for 2 seconds. Any failure here is swallowed
                // and loading goes on without a splash.
                try {
                    dis = new DataInputStream(getClass().getResourceAsStream("/br"));
                    background = GMIDlet.readImage(dis, -1);
                    dis.close();
                    if (display.getCurrent() != this) {
                        display.setCurrent(this);
                    } else {
                        repaint();
                    }
                    Thread.sleep(2000);
                } catch (Exception e) {
                }

                // Earliest time the main menu may appear; the wait at the end of loading makes up
                // the difference.
                loadingEnd = System.currentTimeMillis() + 3000;

                // These statics must be set before any FormPanel is built or shown.
                FormPanel.display = display;
                FormPanel.manager = this;

                // The stream starts with an image count. Image 0 is the menu header that paint
                // draws and that sets rowHeight. Image 1 is the splash logo, released once loading
                // ends.
                dis = new DataInputStream(getClass().getResourceAsStream("/l"));
                int image = 0;
                int count = dis.readShort();
                GMIDlet.allocateImages(count);
                GMIDlet.readImage(dis, image++);
                GMIDlet.readImage(dis, image++);
                rowHeight = GMIDlet.getImageHeight(0) + 2;

                FormPanel splashScreen = new FormPanel(getWidth() - 6, getHeight());
                splashScreen.topPadding = 0;
                FormItem logoItem = new FormItem(6, new byte[] {1, Graphics.TOP | Graphics.HCENTER});
                splashScreen.addItem(logoItem);
                // Splits the free height into thirds around the logo. A height of 204 and a logo
                // 64 high give (204-64-10)/3 = 43.
                logoItem.gap = (getHeight() - GMIDlet.getImageHeight(1) - 10) / 3;
                progressBar = new FormItem(7, new byte[] {0, 70, 10});
                progressBar.gap = logoItem.gap;
                splashScreen.addItem(progressBar);
                splashScreen.layout();
                if (display.getCurrent() != this) {
                    display.setCurrent(this);
                }
                setScreen(splashScreen);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }

                // The remaining images share 60 points of the bar. With 12 images and 2 already
                // read, each adds 60/10 = 6. count must exceed the 2 images already read, or the
                // division throws.
                int step = 60 / (count - image);
                while (image < GMIDlet.images.length) {
                    GMIDlet.readImage(dis, image++);
                    ((byte[])progressBar.data)[0] += step;
                    repaint();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }

                // After the images, the same stream holds the level count, the index of the sprite
                // template used as the menu arrow, and then the sound data.
                LevelScreen.setViewport(getWidth(), getHeight(), isDoubleBuffered());
                levelCount = dis.readByte();
                templateIndex = dis.readByte();
                midlet.loadSounds(dis);
                dis.close();

                FormPanel.display = display;
                FormPanel.manager = this;

                dis = new DataInputStream(getClass().getResourceAsStream("/spr"));
                int sprCount = dis.readShort();
                Sprite.allocateTemplates(sprCount);
                // The sprites share 30 points; 7 templates add 30/7 = 4 each, 28 in all. Integer
                // rounding is why the fill is set outright to 90 afterwards.
                step = 30 / sprCount;
                for (int i = 0; i < sprCount; i++) {
                    Sprite.loadTemplate(dis);
                    ((byte[])progressBar.data)[0] += step;
                    repaint();
                }
                dis.close();
            } catch (IOException ex) { }

            ((byte[])progressBar.data)[0] = 90;
            // The record holds a flags byte, then the name and key as UTF strings, then 50
            // scrambled slot bytes, then the key and shift bytes, then five score and name pairs.
            // This is the order saveScores writes. Opening with false throws when the store does
            // not exist yet.
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("s", false);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs
                        .getRecord(1)));
                midlet.flags = dis.readByte();
                playerName = dis.readUTF();
                playerKey = dis.readUTF();
                scores = new long[5];
                names = new String[5];
                dis.read(slotData);
                int key = dis.readByte();
                int shift = dis.readByte();
                // The slot bytes can only be restored once key and shift are read, since those
                // follow them. A key of 200 reads back as -56, but its low 8 bits are unchanged,
                // and the cast to byte keeps only those bits.
                for (int i = slotData.length - 1; i >= 0; i--) {
                    slotData[i] = (byte) decodeByte(key, shift, slotData[i]);
                }
                if (dis != null) {
                    for (int i = 0; i < scores.length; i++) {
                        scores[i] = dis.readLong();
                        names[i] = dis.readUTF();
                    }
                }
                dis.close();
                rs.closeRecordStore();
            } catch (Exception e) {
                // Any read failure, a missing store included, leaves an empty score table. The
                // store is deleted so the next saveScores starts over with addRecord.
                try {
                    scores = new long[5];
                    names = new String[5];
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                    RecordStore.deleteRecordStore("s");
                } catch (Exception e2) {}
            }

            ((byte[])progressBar.data)[0] = 95;
            repaint();

            // Menus use the full canvas size; play mode swaps in the level viewport in setScreen.
            Sprite.screenWidth = getWidth();
            Sprite.screenHeight = getHeight();
            // The template chosen by the level resource becomes the shared arrow sprite that
            // FormPanel draws beside choices.
            FormPanel.choiceArrow = Sprite.templates[templateIndex];
            FormPanel.choiceArrow.reset();
            FormPanel.choiceArrow.setRunning(true);
            FormPanel.choiceArrow.start();
            FormPanel.choiceArrow.lastDirection = -1;
            mainMenu = new FormPanel(getWidth() - 6, getHeight() - rowHeight);
            mainMenu.animating = true;
            playItem = new FormItem(0, strings[4]);
            loadItem = new FormItem(0, strings[31]);
            saveItem = new FormItem(0, strings[32]);
            scoresItem = new FormItem(0, strings[39]);
            clearScoresItem = new FormItem(0, strings[40]);
            settingsItem = new FormItem(0, strings[3]);
            helpItem = new FormItem(0, strings[7]);
            aboutItem = new FormItem(0, strings[8]);
            quitItem = new FormItem(0, strings[1]);
            cancelItem = new FormItem(0, strings[45]);
            refreshItem = new FormItem(0, strings[43]);

            mainMenu.addItem(playItem);
            mainMenu.addItem(loadItem);
            mainMenu.addItem(scoresItem);
            mainMenu.addItem(settingsItem);
            mainMenu.addItem(helpItem);
            mainMenu.addItem(aboutItem);
            mainMenu.addItem(quitItem);
            mainMenu.layout();
            mainMenu.listener = this;

            exitGameItem = new FormItem(0, strings[28]);
            resumeItem = new FormItem(0, strings[6]);
            // Both commands pair a label with mainMenu; backCmd is the footer of the startup
            // message page.
            mainMenuCmd = new FormItem(5, new Object[] {
                    strings[2], mainMenu });
            backCmd = new FormItem(5, new Object[] {
                    strings[15], mainMenu });
            backItem = new FormItem(0, strings[5]);
            mainMenuItem = new FormItem(0, strings[14]);
            // Back here takes the Play, Resume and Back path without resetting progress, so a new
            // LevelScreen starts at currentLevel.
            pauseMenu = new FormPanel(getWidth() - 6, getHeight() - rowHeight);
            pauseMenu.animating = true;
            pauseMenu.addItem(backItem);
            pauseMenu.addItem(settingsItem);
            pauseMenu.addItem(helpItem);
            pauseMenu.addItem(mainMenuItem);
            pauseMenu.footerItem = exitGameItem;
            pauseMenu.animating = true;
            pauseMenu.layout();
            pauseMenu.listener = this;
            midlet.playSound(0);

            ((byte[])progressBar.data)[0] = 97;
            repaint();

            // Both settings choices share one two-label array.
            String[] onOff = new String[]{strings[25], strings[26]};
            soundItem = new FormItem(0, onOff);
            vibrationItem = new FormItem(0, onOff);
            // Screen heights other than 204 are reported as unsupported.
            if (getHeight() != 204) {
                errorIndex = 34;
            }
            ((byte[])progressBar.data)[0] = 100;
            repaint();
            // Waits out whatever is left of the 3-second window set after the splash.
            long timeLeft = loadingEnd - System.currentTimeMillis();
            if (timeLeft > 0) {
                try {
                    Thread.sleep(timeLeft);
                } catch (InterruptedException e1) {
                }
            }
            // The splash logo is only needed while loading, so its slot is cleared.
            GMIDlet.images[1] = null;
            setScreen(mainMenu);
            repaint();
            state = 2;
        }
        return;
    }

    public void keyPressed(int keyCode) {
        // Raw codes are converted first so both play and menus see the game's own codes.
        keyCode = gameKey(keyCode);
        if (state == 1) {
            // During play, the right soft key pauses the level and opens the pause menu; every
            // other key goes to the level.
            if (keyCode == 22) {
                levelScreen.pauseGame();
                pauseMenu.layout();
                setScreen(pauseMenu);
                state = 2;
                Thread.yield();
            } else {
                levelScreen.onKeyDown(keyCode);
            }
        } else if (currentScreen != null) {
            currentScreen.handleKey(keyCode);
        }
    }

    /**
     * Also called directly by setScreen(null) to start play, and flag changes are applied again
     * each time.
     */
    public void showNotify() {
        if (state == 1) {
            levelScreen.resumeGame();
        }
        midlet.onFlagsChanged();
    }

    /**
     * If the canvas is hidden during play, the level is paused and the pause menu is shown
     * instead.
     */
    public void hideNotify() {
        if (state == 1) {
            levelScreen.pauseGame();
            setScreen(pauseMenu);
            state = 2;
            repaint();
        }
    }

    /**
     * Key releases matter only during play; menus react to presses alone.
     */
    public void keyReleased(int keyCode) {
        keyCode = gameKey(keyCode);
        if (state == 1) {
            levelScreen.onKeyUp(keyCode);
        }
    }

    /**
     * The new screen remembers only the previous one as previousForm, and the previous screen's
     * own link is cleared. Back therefore goes one step, and the chain never grows.
     */
    public void setScreen(FormPanel screen) {
        // Drops the outgoing screen's own back link before the new screen points at it.
        if (currentScreen != null && currentScreen.previousForm != null) {
            currentScreen.previousForm = null;
        }
        // A null screen switches to play: state 1, with Sprite sizes set to the level viewport
        // instead of the canvas.
        if (screen != null) {
            screen.previousForm = currentScreen;
            currentScreen = screen;
            currentScreen.refreshLabels();
            Sprite.screenWidth = getWidth();
            Sprite.screenHeight = getHeight();
            // Showing any screen other than loadScreen forgets loadScreen. saveScreen is dropped
            // only when loadScreen itself is shown.
            if (screen != loadScreen) {
                loadScreen = null;
            } else if (screen != saveScreen) {
                saveScreen = null;
            }
            repaint();
        } else {
            state = 1;
            Sprite.screenWidth = LevelScreen.viewWidth;
            Sprite.screenHeight = LevelScreen.viewHeight;
            showNotify();
        }
    }

    public void paint(Graphics g) {
        // Stored so GMIDlet's static draw helpers paint with this call's Graphics.
        GMIDlet.graphics = g;
        // Every branch starts from the origin with a full-canvas clip, whatever an earlier paint
        // left behind.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, getWidth(), getHeight());
        if (state == 1) {
            levelScreen.paint(g);
        } else if (currentScreen != null) {
            // Once loading is done, menus get a black background, header image 0 centred 2 pixels
            // from the top, and an origin moved down by rowHeight. While loading, only the black
            // fill is drawn.
            if (state != -1) {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                GMIDlet.drawImageIndex(0, getWidth() >> 1, 2, Graphics.TOP
                        | Graphics.HCENTER);
                g.translate(-g.getTranslateX(), rowHeight
                        - g.getTranslateY());
            } else {
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            // The 3-pixel left margin matches panels built 6 narrower than the canvas: a 176-wide
            // canvas gives a 170-wide panel with 3 pixels on each side.
            g.translate(3 - g.getTranslateX(), 0);
            currentScreen.paint(g);
        } else if (background != null) {
            // the splash image is drawn once, then released
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            GMIDlet.drawImage(background, getWidth() >> 1, getHeight() >> 1,
                    Graphics.HCENTER | Graphics.VCENTER);
            background = null;
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Puts score into the sorted table and returns its index, or -1 if it was not placed. A score
     * goes in only if it is positive and beats the last entry, or the last entry is 0. It then
     * replaces the first lower entry, and each displaced pair moves down one place, so the old
     * fifth entry drops out. With scores 500, 300, 200, 0, 0, inserting 350 gives 500, 350, 300,
     * 200, 0 and returns 1. An equal score is not greater, so it lands after the existing one.
     */
    public int insertScore(long score) {
        int insertedAt = Integer.MAX_VALUE;
        if (score > 0 && (score > scores[4] || scores[4] == 0)) {
            String name = playerName;
            for (int i = 0; i < 5; i++) {
                if (score > scores[i]) {
                    long tmp = scores[i];
                    scores[i] = score;
                    score = tmp;
                    String tmp2 = names[i];
                    names[i] = name;
                    name = tmp2;
                    insertedAt = Math.min(i, insertedAt);
                }
            }
        }
        return insertedAt == Integer.MAX_VALUE ? -1 : insertedAt;
    }

    public static String formatScore(long score) {
        return Long.toString(score);
    }

    /**
     * rank -1 means the table was opened from the menu, where the player's own entries get a tint.
     * Otherwise rank is the index just inserted and that row is drawn white. Rows stop at the
     * first zero score, and long rows wrap over several lines.
     */
    public FormPanel buildScoreScreen(int rank) {
        String name, scoreStr;
        int color;
        boolean fromMenu = rank == -1;
        FormPanel fp = new FormPanel(getWidth() - 6,
                getHeight() - rowHeight);
        if (scores[0] == 0) {
            fp.add(1, strings[46]);
        } else {
            for (int i = 0; i < 5; i++) {
                if (scores[i] == 0) {
                    break;
                }

                name = names[i];
                color = 0xd3d3d3;
                if (i == rank) {
                    color = fromMenu ? 0xdddda0 : 0xffffff;
                } else if (fromMenu && playerName.length() > 0 && playerName.equals(names[i])) {
                    color = 0xdddda0;
                }
                scoreStr = (i + 1) + ": " + (name != null ? name : "") + " " + formatScore(scores[i]);
                String[] lines = FormPanel.wrapText(scoreStr, fp.width, fp.font);
                for (int a = 0; a < lines.length; a++) {
                    fp.add(1, lines[a]).color = color;
                }
            }
        }
        fp.footerItem = FormPanel.backItem;
        fp.layout();
        fp.listener = this;
        return fp;
    }

    /**
     * slotData holds 5 slots of 10 bytes each: an 8-byte score, then level and lives bytes. A
     * score of 0 marks an empty slot. On the load screen an empty slot is built with type 1
     * instead of 0.
     */
    public FormPanel buildSlotScreen(boolean load) {
        FormPanel fp = new FormPanel(getWidth() - 6,
                getHeight() - rowHeight);
        fp.animating = true;
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(slotData));
        try {
        for (int i = 0; i < 5; i++) {
            long score = dis.readLong();
            if (score == 0) {
                // Skips the level and lives bytes so the next readLong starts at the next 10-byte
                // slot.
                dis.skipBytes(2);
                fp.addItem(new FormItem(load ? 1 : 0, i + ": " + strings[33]));
            } else {
                // A filled slot shows its index, the letter l with the level, and the score. Slot
                // numbers start at 0.
                fp.addItem(new FormItem(0, i + ": l" + dis.readByte() + " " + score));
                dis.readByte();
            }
        }
        } catch (IOException e) {}
        fp.footerItem = FormPanel.backItem;
        fp.layout();
        fp.listener = this;
        return fp;
    }

    /**
     * Called with the end-of-level panel. A passed level raises currentLevel and takes the new
     * score and lives. While levels remain, the panel offers resume and save. After a failure,
     * Back replays currentLevel, which was not raised, with the score and lives it had before.
     */
    public void finishLevel(FormPanel fp, boolean success, long score, int lives) {
        if (success) {
            currentLevel++;
            this.currentScore = score;
            this.currentLives = lives;
            if (currentLevel < levelCount) {
                fp.titleItem = resumeItem;
                fp.footerItem = saveItem;
                fp.listener = this;
            } else {
                fp.footerItem = mainMenuCmd;
                if (levelCount == 1) {
                    fp.titleItem = backItem;
                    fp.listener = this;
                }
            }
        } else {
            fp.titleItem = backItem;
            fp.footerItem = mainMenuCmd;
            fp.listener = this;
        }

        state = 2;
        levelScreen.stop();
        levelScreen = null;
        pendingScore = score;
        startTime = System.currentTimeMillis();

        FormPanel menuScreen = fp;
        // The score table is only considered when the run ends, by failure or by passing the last
        // level.
        if (!success || success && currentLevel >= levelCount) {
            int slot;
            if ((slot = insertScore(pendingScore)) >= 0) {
                saveScores();
                menuScreen = buildScoreScreen(slot);
            }
        }
        // When a score was placed, the score table is shown first, and its title pairs strings[0]
        // with the end-of-level panel.
        if (menuScreen != fp) {
            menuScreen.titleItem = new FormItem(5, new Object[] {
                    strings[0], fp });
            menuScreen.footerItem = null;
            menuScreen.listener = this;
            returnScreen = fp;
        }
        setScreen(menuScreen);
        midlet.playSound(success ? 1 : 2);
    }

    /**
     * Writes the whole record in the layout run reads, and stores the flags, name and key along
     * with the scores.
     */
    public void saveScores() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(slotData.length * 3);
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(midlet.flags);
            dos.writeUTF(playerName);
            dos.writeUTF(playerKey);
            // nextInt() % 253 lies between -252 and 252, so the key is 1 to 253 and the shift 1 to
            // 7. Both are written after the slot bytes so run can undo the scrambling.
            int key = 1 + Math.abs(random.nextInt() % 253);
            int shift = 1 + Math.abs(random.nextInt() % 7);
            for (int i = 0; i < slotData.length; i++) {
                dos.writeByte(encodeByte(key, shift, slotData[i]));
            }
            dos.writeByte(key);
            dos.writeByte(shift);
            for (int i = 0; i < 5; i++) {
                dos.writeLong(scores[i]);
                if (names[i] != null) {
                    dos.writeUTF(names[i]);
                } else {
                    dos.writeUTF("");
                }
            }
            baos.close();
            dos.close();
            byte[] data = baos.toByteArray();
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("s", true);
                // An empty store gets its first record through addRecord, which gives it ID 1;
                // afterwards record 1 is overwritten. Store errors are swallowed after closing.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
                rs.closeRecordStore();
            } catch (RecordStoreException ex) {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (RecordStoreException ex1) {
                }
            }
        } catch (IOException ex) {
        }
    }

    /**
     * XORs the byte with key, then rotates it right by shift within 8 bits. Key 0x5A, shift 3 and
     * x 0x0F give 0x55, then 0x0A | 0xA0 = 0xAA. A shift of 1 to 7 keeps both shift counts in
     * range.
     */
    public int encodeByte(int key, int shift, int x) {
        x = (x ^ key) & 255;
        return ((((x >> shift) | (x << (8 - shift))) & 255));
    }

    /**
     * Rotates left by shift, then XORs with key, undoing encodeByte. 0xAA with shift 3 gives 0x55,
     * and 0x55 ^ 0x5A = 0x0F. A negative key can leave high bits set, which the caller's cast to
     * byte drops.
     */
    public int decodeByte(int key, int shift, int x) {
        x = ((x << shift) | (x & 255) >> (8 - shift)) & 255;
        return x ^ key;
    }
}
