/*
 * Runs the game's shared static state and its deferred resource pipeline. Commands are 32-bit ints
 * put into a 64-slot ring buffer. Their upper half picks an action: load or release images,
 * sounds, animations, tiles, tilesets or sprites, step through the map stream, read the save
 * record, or start a fade. The queue helpers build fixed sequences for startup, menu, level, HUD
 * and cleanup, and enterGameState and enterMenu chain them before a screen transition. Around this
 * sit a timed effect that fires handleCommand when it ends, camera clamping, music switching,
 * settings kept in a RecordStore, reads from packed resource archives, and text wrapping and
 * scrolling in 16.16 fixed point.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every field and method is static, so all screens and helpers share one copy of the game state.
 */
public final class GameMidlet extends MIDlet {
    private static GameMidlet instance;
    private static int appState;
    private static Image[] images = new Image[37];
    /**
     * executeCommand reads entry idx as a load status and, when that status is -2, entry idx + 9
     * as a tile id to unload as well.
     */
    private static int[] fontInfo = new int[12];
    private static final byte[][] fontData = new byte[3][];
    private static final byte[][] fontWidths = new byte[3][];
    private static final Font[] fonts = new Font[3];
    private static String[] labels = null;
    private static final byte[] resourceFlags;
    private static final Object[] players;
    private static int loadProgress;
    private static Thread thread;
    private static int frameTime;
    private static int lastFrameTime;
    private static final short[][] dataBlocksA;
    private static final byte[][] soundData;
    private static final int[] soundLengths;
    private static final short[][] spriteFrames;
    private static final int[][] spriteInfo;
    private static final Image[][] spriteImages;
    private static int[] keyStates;
    private static int[] keyTimes;
    private static final int[] imageIds;
    /**
     * The target and anchor coordinates are in tiles with 16 fractional bits; updateCamera turns
     * them into pixels by multiplying by the 12-pixel tile size and shifting right by 16.
     */
    private static int cameraX;
    private static int cameraY;
    private static int targetY;
    private static int targetX;
    private static int anchorX;
    private static int anchorY;
    /**
     * While this is 0, updateCamera keeps the view near the anchor; the map command with op 1 sets
     * it to 1 so the view can follow the target freely.
     */
    private static int clampEnabled;
    private static final boolean[] flags;
    private static int cheatTimer;
    private static int bonusTimer;
    private static int cursorStep;
    private static int effectFrom;
    private static int comboCount;
    private static int effectMode;
    private static int subState;
    private static int menuFocus;
    private static boolean fadeActive;
    /**
     * The ring buffer holds 64 entries: keyHead is the next write slot, queueReadIndex the next
     * read slot, and pendingCount the number of unread entries.
     */
    private static int[] actionQueue;
    private static int queueReadIndex;
    private static int keyHead;
    private static int actionCount;
    private static int pendingCount;
    private static String[] resourceNames;
    private static int languageIndex;
    private static boolean soundOn;
    private static int helpPage;
    private static int[] animFrames2;
    private static int difficulty;
    private static int ammo;
    private static int health;
    private static int armor;
    private static int textHeight;
    private static int fireDelay;
    private static int hintVisible;
    private static String[] hintLines;
    private static int scrollOffset;
    private static int textAlign;
    private static int hintHeight;
    private static Random random;
    private static final int[] animHeights;
    private static final byte[][] animW;
    private static final short[][][] animH;
    private static final byte[][] animData;
    private static int[] levelScores;
    private static String[] labelTable;
    private static int messageIndex;
    private static int transitionArg;
    public static int score;
    public static boolean paused;
    public static Actor[] actors;
    public static int stageIndex;
    public static int[] scores;
    private static boolean[] cellFilled;
    private static boolean[] clearMask;
    public static int lives;
    public static int coins;
    public static boolean gameOver;
    private static int saveVersion;
    private static int playMode;
    private static int inputMode;
    public static Actor[] actors2;
    public static int enemyCount;
    private static int trackIndex;
    public static int timeLeft;
    private static int savedStage;
    private static boolean[] stageUnlocked;
    private static boolean[] stageCompleted;
    private static boolean[] stageBonus;
    private static int savedTotal;
    private static boolean[] itemUnlocked;
    private static boolean[] itemUsed;
    private static boolean[] itemSeen;
    private static boolean gameLoaded;
    public static Random rng;
    private static int mapWidth;
    private static int mapHeight;
    private static byte[] mapBytes;
    private static byte[] attrBytes;
    private static DataInputStream dataReader;
    private static int activeTileset;
    private static int activeMapWidth;
    private static int activeMapHeight;
    private static byte[] activeMapBytes;
    private static byte[] activeAttrBytes;
    private static int[] tileDestA;
    private static int[] tileDestB;
    private static byte[] keyMap;
    private static byte[] objectFlags;
    private static byte[] enemyData;
    private static byte[] savedBytes;
    private static int[] enemyHealth;
    private static int[] enemyTimers;
    private static byte[] byteBufA;
    private static byte[] byteBufB;
    private static int[][] levelGrid;
    private static byte[][] levelTiles;
    private static int spawnIndex;
    private static byte[] savedExtra;
    private static int savedTime;
    public static int[] colorPalette;
    private static int[] buttonPositions;
    private static int baseX;
    private static int baseY2;
    public static Actor player;
    private static int pendingMapEvent;

    /**
     * Centres a 128x149 pixel view on the target. Example: targetX = 5 << 16 gives (5*65536*12) >>
     * 16 = 60 px, then 60 - 64 = -4, which is clamped to 0 at the map's left edge.
     */
    private static final void updateCamera() {
        int camW = 128;
        int camH = 149;
        int tileSize = 12;

        int maxX = mapWidth * tileSize - camW;
        int camX = ((targetX * tileSize) >> 16) - (camW / 2);
        // Keeps the view's left edge within 112 px (128 - 16) of the anchor's pixel position on
        // either side; the vertical check below uses 130 px (149 - 19).
        if (clampEnabled == 0) camX = clampInt(camX, ((anchorX * tileSize) >> 16) - (camW - 16), ((anchorX * tileSize) >> 16) + (camW - 16));
        // The map clamp runs after the anchor clamp, so the map edge wins when the two limits
        // conflict.
        cameraX = clampInt(camX, 0, maxX);

        int maxY = mapHeight * tileSize - camH;
        int camY = ((targetY * tileSize) >> 16) - (camH / 2);
        if (clampEnabled == 0) camY = clampInt(camY, ((anchorY * tileSize) >> 16) - (camH - 19), ((anchorY * tileSize) >> 16) + (camH - 19));
        cameraY = clampInt(camY, 0, maxY);
    }

    private static boolean isFading() {
        return (cheatTimer > 0);
    }

    /**
     * The fade's starting value becomes the effect's count and its target becomes the effect's
     * flag mask; when the fade ends, updateEffect calls handleCommand(20, from). A target of 64
     * gets 1500 time units and any other target gets 1000.
     */
    private static void startFade(int from, int target) {
        startEffect(20, from, target, (target == 64) ? 1500 : 1000);
    }

    private static void startFadeAt(int type, int from, int target) {
        startEffect(20, from, target, (target == 64) ? 1500 : 1000);
    }

    /**
     * A nonzero timer starts a countdown of duration units in mode 2. A zero timer sets mode 0 and
     * runs handleCommand at once, so the command fires either now or when the countdown ends,
     * never twice.
     */
    private static void startEffect(int from, int count, int timer, int duration) {
        if (timer != 0) {
            bonusTimer = timer;
            effectFrom = from;
            comboCount = count;
            cursorStep = duration;
            subState = duration;
            effectMode = 2;
        } else {
            bonusTimer = timer;
            effectFrom = from;
            comboCount = count;
            cursorStep = 0;
            subState = 0;
            effectMode = 0;
            handleCommand(effectFrom, comboCount);
        }
    }

    /**
     * True only while a countdown is still running and the stored mask shares at least one bit
     * with flag.
     */
    private static boolean hasEffectFlag(int flag) {
        return (subState > 0) && ((bonusTimer & flag) != 0);
    }

    /**
     * Returns progress as a 16.16 fraction. Example, mode 2 with cursorStep 1000 and subState 250:
     * (750 << 16) / 1000 = 49152, that is 0.75. Mode 0 returns 0 before any division.
     */
    private static final int effectProgress() {
        if (effectMode == 1) return (subState << 16) / cursorStep;
        if (effectMode == 2) return ((cursorStep - subState) << 16) / cursorStep;
        return 0;
    }

    private static int effectProgressFor(int flag) {
        return hasEffectFlag(flag) ? effectProgress() : 0;
    }

    /**
     * Called once per frame. It subtracts the frame interval and stops at zero, so a long frame
     * cannot push the counter negative.
     */
    private static void updateEffect() {
        if (effectMode == 0) return;

        subState = maxInt(subState - GameCanvas.getFrameInterval(), 0);
        if (subState == 0) {
            // Setting mode 0 before calling handleCommand means that a new effect started inside
            // handleCommand is not cleared afterwards.
            if (effectMode == 2) {
                effectMode = 0;
                handleCommand(effectFrom, comboCount);
            } else {
                effectMode = 0;
            }
        }
    }

    /**
     * menuFocus is the current music id (-1 means none) and fadeActive mirrors whether sound is
     * on. The track is requested again when sound is on and stopped when it is off.
     */
    public static final void restartMusic() {
        if (menuFocus != -1 && fadeActive) {
            requestSound(loadSound(menuFocus), -1);
            return;
        }
        if (menuFocus != -1) {
            stopPlayer(loadSound(menuFocus));
        }
    }

    /**
     * Asking for the track that is already current does nothing, so repeated calls never restart
     * it. A different id stops the old player first. Passing -1 stops music and remembers that
     * none is selected.
     */
    private static void setMusic(int id) {
        if (menuFocus != -1 && id != menuFocus) {
            stopPlayer(loadSound(menuFocus));
        }
        if (menuFocus != id) {
            menuFocus = id;
            if (id != -1 && fadeActive) {
                requestSound(loadSound(menuFocus), -1);
            }
        }
    }

    /**
     * Each zero command sleeps 100 ms when it runs, so skipCommands(10) adds about one second of
     * pause to the queue.
     */
    private static void skipCommands(int count) {
        while (--count >= 0) {
            queueCommand(0);
        }
    }

    // Appends a command to the 64-entry ring buffer.
    private static void queueCommand(int command) {
        actionQueue[keyHead] = command;
        keyHead = (keyHead + 1) % 64;
        // actionCount goes back to zero whenever a command is added.
        actionCount = 0;
        // Example: keyHead 2 and queueReadIndex 60 give wrapIndex(-58, 0, 64): -58 % 64 is -58,
        // and adding 64 gives 6 unread entries.
        pendingCount = wrapIndex(keyHead - queueReadIndex, 0, 64);
    }

    private static void queueSetScreen(int value, int screen) {
        // transitionArg is set before beginTransition runs, using the slot returned by
        // transitionSlot(4).
        int slot = transitionSlot(4);
        transitionArg = value;
        beginTransition(slot, screen);
    }

    // The high 16 bits of a command select the operation, the low 16 bits carry its argument.
    private static final void executeCommand(int command) {
        int type = command & 0xFFFF0000;
        int op = command & 0x0000FFFF;

        // A zero command is the pause entry queued by skipCommands; both exit paths return, so an
        // interrupted sleep just ends early.
        if (command == 0) {
            try {
                Thread.sleep(100L);
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (type == 0xE0000) {
            releaseImage(op);
            return;
        }
        if (type == 0x90000) {
            // Sound ids start at 68, so 0x90044 (op 68) releases player 0.
            releasePlayer(op - 68);
            return;
        }
        if (type == 0xA0000) {
            // Animation data slots start at resource 57: op 57 clears slot 0 of both dataBlocksA
            // and soundData.
            int idx = op - 57;
            dataBlocksA[idx] = null;
            soundData[idx] = null;
            return;
        }
        if (type == 0xB0000) {
            loadAnimationInternal(op);
            return;
        }
        if (type == 0xF0000) {
            // Op 52 maps to slot 0. Each byte listed in animData for the slot is passed, offset by
            // 37, to loadAnimationInternal, walking from the last byte to the first. After that
            // the slot's height entry at idx + 20 and its width and height tables are cleared.
            int idx = op - 52;
            if (animW[idx] != null) {
                int n = animData[idx].length;
                while (--n >= 0) {
                    loadAnimationInternal(37 + animData[idx][n]);
                }
            }
            animHeights[idx + 20] = 0;
            animW[idx] = null;
            animH[idx] = null;
            return;
        }
        if (type == 0xC0000) {
            // Tileset ids start at 62, so 0xC003E clears slot 0. A status of -2 also unloads the
            // tile whose id is stored nine entries later.
            int idx = op - 62;
            int status = fontInfo[idx + 0];
            fontInfo[idx + 0] = 0;
            fonts[idx] = null;
            if (status == -2) {
                unloadTile(fontInfo[idx + 9]);
            }
            return;
        }
        if (type == 0xD0000) {
            // Tile ids are offset by 15: 0xD0024 (op 36) unloads tile 21.
            unloadTile(op - 15);
            return;
        }
        if (type == 0x10000) {
            ensureImage(op);
            return;
        }
        if (type == 0x20000) {
            loadSound(op);
            return;
        }
        if (type == 0x30000) {
            loadAnimation(op);
            return;
        }
        if (type == 0x40000) {
            ensureTile(op);
            return;
        }
        if (type == 0x100000) {
            prepareAnimation(op);
            return;
        }
        if (type == 0x50000) {
            ensureTileset(op);
            return;
        }
        if (type == 0x80000) {
            // The track is loaded before setMusic, so the player exists when setMusic asks for
            // playback.
            if (op != -1) {
                loadSound(op);
                setMusic(op);
                return;
            }
        } else {
            // The map stream needs ops 0, 1 and 2 in that order. Op 0 reads the length-prefixed
            // attribute bytes from resource 66 minus one (65) and closes it. Op 1 opens resource
            // 66, reads the width, height and width*height tile bytes, and leaves dataReader open.
            // Op 2 closes dataReader. Any exception is swallowed and leaves the fields as they
            // were.
            if (type == 0x110000) {
                try {
                    switch (op) {
                        case 0: {
                            DataInputStream in = new DataInputStream(openResource(65));
                            dataReader = in;
                            in.readFully(attrBytes = new byte[in.readUnsignedShort()]);
                            dataReader.close();
                            dataReader = null;
                            return;
                        }
                        case 1: {
                            DataInputStream in = new DataInputStream(openResource(66));
                            dataReader = in;
                            mapWidth = in.readUnsignedShort();
                            mapHeight = in.readUnsignedShort();
                            in.readFully(mapBytes = new byte[mapWidth * mapHeight]);
                            return;
                        }
                        case 2:
                            dataReader.close();
                            dataReader = null;
                            break;
                        default:
                            break;
                    }
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            if (type == 0x70000) {
                // Op 0 makes the loaded map and attributes active, using sprite 19 as the tileset.
                // Op 1 turns off the anchor clamp, sets the camera from position 0,0, and then
                // targets the spawn point chosen by spawnIndex.
                switch (op) {
                    case 0: {
                        int width = mapWidth;
                        int height = mapHeight;
                        int tileset = ensureSprite(19);
                        activeMapWidth = width;
                        activeMapHeight = height;
                        activeTileset = tileset;
                        activeMapBytes = mapBytes;
                        activeAttrBytes = attrBytes;
                        break;
                    }
                    case 1: {
                        clampEnabled = 1;
                        setCameraTarget(0, 0);
                        updateCamera();
                        setCameraTarget(tileDestA[spawnIndex], tileDestB[spawnIndex]);
                        break;
                    }
                    default:
                        break;
                }
                // Any op of this type, including unknown ones, fires the pending map event when
                // one is set.
                if (pendingMapEvent != -1) {
                    triggerMapEvent(pendingMapEvent);
                }
                return;
            }
            if (type == 0x60000) {
                ensureSprite(op);
                return;
            }
            // Reads settings first and then the save record. The record starts with a version
            // byte; a zero byte means no save and leaves all other saved fields unchanged. After
            // it come stage, three stage flag arrays, total, three item flag arrays, two byte
            // arrays, spawn index and time, read in that fixed order.
            if (command == 2) {
                loadSettings();
                RecordStore store = null;
                saveVersion = 0;
                try {
                    store = RecordStore.openRecordStore("SaveGameStore", false);
                    byte[] record = store.getRecord(1);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                    if ((saveVersion = in.readByte()) != 0) {
                        savedStage = in.readInt();
                        stageUnlocked = readBooleans(in);
                        stageCompleted = readBooleans(in);
                        stageBonus = readBooleans(in);
                        savedTotal = in.readInt();
                        itemUnlocked = readBooleans(in);
                        itemUsed = readBooleans(in);
                        itemSeen = readBooleans(in);
                        savedBytes = readBytes(in);
                        savedExtra = readBytes(in);
                        spawnIndex = in.readInt();
                        savedTime = in.readInt();
                    }
                    in.close();
                    store.closeRecordStore();
                    return;
                } catch (Exception e) {
                    saveVersion = 0;
                    try {
                        store.closeRecordStore();
                        return;
                    } catch (Exception e1) {
                        return;
                    }
                }
            }
            if (command == 12) {
                initLevelData();
                return;
            }
            if (command == 13) {
                releaseLevelData();
                return;
            }
            // Commands 3, 4, 5, 10, 11 and 14 each start a fade with a fixed start and target;
            // their end action comes from handleCommand when the countdown finishes.
            if (command == 4) {
                startFade(256, 288);
                return;
            }
            if (command == 5) {
                startFade(312, 64);
                return;
            }
            if (command == 10) {
                startFade(308, 64);
                return;
            }
            if (command == 3) {
                startFade(261, 64);
                return;
            }
            if (command == 11) {
                startFade(265, 160);
                return;
            }
            if (command == 14) {
                startFade(306, 64);
                return;
            }
            if (command == 1) {
                System.gc();
            }
        }
    }

    /**
     * Loads images 4, 5, 11, 12 and 13, tileset 62 and six sprites, and requests track 68 before
     * and after the sprites.
     */
    private static final void queueStartupCommands() {
        queueCommand(0x60024);
        queueCommand(0x10004);
        queueCommand(0x10005);
        queueCommand(0x1000B);
        queueCommand(0x1000C);
        queueCommand(0x1000D);
        queueCommand(0x5003E);
        queueCommand(0x80044);
        queueCommand(0x60019);
        queueCommand(0x60014);
        queueCommand(0x60016);
        queueCommand(0x6001E);
        queueCommand(0x6001B);
        queueCommand(0x80044);
    }

    /**
     * Releases exactly what queueStartupCommands loaded, with each load type swapped for its
     * release type: 0x1 to 0xE, 0x5 to 0xC, 0x8 to 0x9 and 0x6 to 0xD.
     */
    private static final void queueMenuCommands() {
        queueCommand(0xE000B);
        queueCommand(0xE000C);
        queueCommand(0xE000D);
        queueCommand(0xE0004);
        queueCommand(0xE0005);
        queueCommand(0xC003E);
        queueCommand(0x90044);
        queueCommand(0xD0019);
        queueCommand(0xD0014);
        queueCommand(0xD0016);
        queueCommand(0xD001B);
        queueCommand(0xD001E);
        queueCommand(0xD0024);
    }

    /**
     * Requires actors to be non-null. For each actor it prepares animation variant + 52 and loads
     * data block variant + 57. The level track is loaded early with 0x2 and started last with 0x8,
     * after all graphics are queued.
     */
    private static final void queueLevelCommands() {
        queueCommand(0x10006);
        queueCommand(0x10007);
        queueCommand(0x5003F);
        queueCommand(0x50040);
        queueCommand(0x60016);
        queueCommand(0x60022);
        queueCommand(0x20000 | 68 + trackIndex);
        int n = actors.length;
        while (--n >= 0) {
            int variant = actors[n].view.variant;
            queueCommand(0x100000 | variant + 52);
            queueCommand(0x30000 | variant + 57);
        }
        queueCommand(0x10008);
        queueCommand(0x1000E);
        queueCommand(0x60012);
        queueCommand(0x60015);
        queueCommand(0x60018);
        queueCommand(0x6001F);
        queueCommand(0x6001D);
        queueCommand(0x60021);
        queueCommand(0x60020);
        queueCommand(0x60023);
        queueCommand(0x80000 | 68 + trackIndex);
    }

    /**
     * Releases the level loads. All five animation slots (52 to 56 and 57 to 61) are freed
     * whatever variants the actors used, so this is correct for any actor set.
     */
    private static final void queueLoadCommands() {
        queueCommand(0xE0006);
        queueCommand(0xE0007);
        queueCommand(0xC003F);
        queueCommand(0xC0040);
        queueCommand(0xD0016);
        queueCommand(0xD0022);
        queueCommand(0x90000 | 68 + trackIndex);
        int i = 5;
        while (--i >= 0) {
            queueCommand(0xF0000 | i + 52);
            queueCommand(0xA0000 | i + 57);
        }
        queueCommand(0xE0008);
        queueCommand(0xE000E);
        queueCommand(0xD0012);
        queueCommand(0xD0015);
        queueCommand(0xD0018);
        queueCommand(0xD001F);
        queueCommand(0xD001D);
        queueCommand(0xD0021);
        queueCommand(0xD0020);
        queueCommand(0xD0021);
        queueCommand(0xD0023);
    }

    /**
     * Loads the resources used during play. Command 12 runs before the map stream ops 0, 1 and 2,
     * and those run in order with sprite loads between them. resetInputState runs right away when
     * queueing, not when the commands execute, and track 69 is started last.
     */
    private static final void queueHudCommands() {
        queueCommand(0x5003E);
        queueCommand(0x5003F);
        queueCommand(0x1000B);
        queueCommand(0x1000C);
        queueCommand(0x60012);
        queueCommand(0x6001B);
        queueCommand(0x60019);
        queueCommand(12);
        queueCommand(0x110000);
        queueCommand(0x110001);
        queueCommand(0x60013);
        queueCommand(0x6001A);
        queueCommand(0x6001C);
        queueCommand(0x110002);
        resetInputState();
        queueCommand(0x80045);
    }

    /**
     * The field clears here happen at once, while the queued releases run later, so nothing
     * executed from the queue may rely on labelTable, mapBytes or attrBytes still being set.
     */
    private static final void queueCleanup() {
        queueCommand(0x90045);
        queueCommand(0xE0004);
        queueCommand(0xE0005);
        queueCommand(13);
        labelTable = null;
        messageIndex = -1;
        mapBytes = null;
        attrBytes = null;
        queueCommand(0xD0013);
        queueCommand(0xD001A);
        queueCommand(0xD001C);
        queueCommand(0xC003E);
        queueCommand(0xC003F);
        queueCommand(0xD0012);
        queueCommand(0xE000B);
        queueCommand(0xE000C);
        queueCommand(0xD001B);
        queueCommand(0xD0019);
    }

    /**
     * Stops the music and queues releases for whichever mode was active. If a level was loaded, it
     * also drops all level arrays, resets each actor and queues the menu releases. Then it queues
     * a gc, about one second of pauses, the startup loads and fade 4, and ends with a transition
     * that passes 1 and timer.
     */
    private static void enterGameState(int timer) {
        setMusic(-1);
        if (playMode == 1) {
            queueCleanup();
        } else {
            queueLoadCommands();
            refreshLayout();
        }
        if (gameLoaded) {
            tileDestA = null;
            tileDestB = null;
            keyMap = null;
            objectFlags = null;
            enemyHealth = null;
            enemyTimers = null;
            byteBufA = null;
            byteBufB = null;
            enemyData = null;
            levelGrid = null;
            levelTiles = null;
            releaseLevelData();
            if (actors != null) {
                int n = actors.length;
                while (--n >= 0) {
                    actors[n].reset();
                }
                actors = null;
            }
            scores = null;
            cellFilled = null;
            clearMask = null;
            gameLoaded = false;
            actors2 = null;
            queueCommand(0xE000B);
            queueCommand(0xE000C);
            queueCommand(0xE000D);
            queueCommand(0xE0004);
            queueCommand(0xE0005);
            queueCommand(0xC003E);
            queueCommand(0x90044);
            queueCommand(0xD0019);
            queueCommand(0xD0014);
        }
        labelTable = null;
        queueCommand(1);
        inputMode = 0;
        skipCommands(10);
        queueStartupCommands();
        queueCommand(4);
        queueSetScreen(1, timer);
    }

    /**
     * Switches to play: it releases the menu resources, collects garbage, loads the HUD and map,
     * and queues fade 10 before a transition with screen 160.
     */
    private static void enterMenu() {
        setMusic(-1);
        queueMenuCommands();
        queueCommand(1);
        inputMode = 1;
        queueHudCommands();
        queueCommand(10);
        queueSetScreen(1, 160);
    }

    /**
     * Copies in 256-byte chunks until read returns 0 or -1; the caller closes the stream.
     */
    private static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int len;
        while ((len = in.read(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    // A name of the form "file:entry" points into a packed archive.
    private static InputStream openResource(int index) {
        String name = resourceNames[index];
        if (name.indexOf(':') != -1) {
            byte[] data = loadResourceBytes(index);
            return new ByteArrayInputStream(data);
        }
        // A plain name is opened directly as a class resource.
        return resourceNames.getClass().getResourceAsStream(name);
    }

    private static byte[] loadResourceBytes(int index) {
        String name = resourceNames[index];
        return loadResourceData(name);
    }

    /**
     * In an archive, entry n has a 4-byte header at byte n*4 holding an unsigned-short offset from
     * the archive start and an unsigned-short length. Example, entry 3: skip 12 bytes, read offset
     * and length (the stream is now at 16), skip offset - 16, then read length bytes. Any failure
     * returns null.
     */
    private static byte[] loadResourceData(String name) {
        try {
            if (name.indexOf(':') != -1) {
                String file = name.substring(0, name.indexOf(':'));
                int entry = Integer.parseInt(name.substring(name.indexOf(':') + 1));
                DataInputStream in = new DataInputStream(resourceNames.getClass().getResourceAsStream(file));
                in.skip(entry << 2);
                int offset = in.readUnsignedShort();
                int length = in.readUnsignedShort();
                in.skip(offset - (entry << 2) - 4);
                byte[] data = new byte[length];
                in.readFully(data);
                in.close();
                return data;
            }
            InputStream in = name.indexOf(':') != -1
                ? new ByteArrayInputStream(loadResourceData(name))
                : resourceNames.getClass().getResourceAsStream(name);
            byte[] data = readAllBytes(in);
            in.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * stopAllSounds runs before fadeActive changes, and restartMusic then replays the current
     * track only if sound is now on.
     */
    private static void toggleSound() {
        soundOn = !soundOn;
        stopAllSounds();
        fadeActive = soundOn;
        restartMusic();
    }

    /**
     * String tables start at resource 71, one per language: a count followed by that many UTF
     * strings. An exception is ignored, so labels may be left partly filled.
     */
    private static void loadStrings(int languageIndexArg) {
        languageIndex = languageIndexArg;
        int index = languageIndexArg + 71;
        try {
            DataInputStream in = new DataInputStream(openResource(index));
            labels = new String[in.readUnsignedShort()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = in.readUTF();
            }
            in.close();
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Keeps the first helpPage entries distinct. If another slot already holds value, that slot
     * takes this slot's old value, like a swap. Example: {0,1,2,3}, helpPage 2, touchSetting(0,1)
     * gives {1,0,2,3}.
     */
    private static void touchSetting(int index, int value) {
        for (int i = helpPage; --i >= 0;) {
            if (animFrames2[i] == value) {
                animFrames2[i] = animFrames2[index];
                break;
            }
        }
        animFrames2[index] = value;
    }

    private static boolean isSettingSet(int index) {
        return animFrames2[index] != -1;
    }

    /**
     * Defaults are set first, so a missing store keeps them all. A short record keeps every value
     * read before the failure. Strings are loaded for language 0 here; the stored languageIndex is
     * put into the field without reloading the strings.
     */
    private static void loadSettings() {
        loadStrings(0);
        soundOn = false;
        helpPage = 2;
        for (int i = 4; --i >= 0;) {
            animFrames2[i] = i;
        }
        difficulty = 1;
        ammo = 0;
        health = 1;
        armor = 1000;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("SettingsStore", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            languageIndex = in.readInt();
            // Each stored number is clamped to its allowed range, so a bad record can only produce
            // in-range settings.
            helpPage = clampInt(in.readInt(), 1, 4);
            for (int i = 4; --i >= 0;) {
                animFrames2[i] = clampInt(in.readInt(), 0, 3);
            }
            difficulty = clampInt(in.readInt(), 0, 2);
            ammo = clampInt(in.readInt(), 0, 2);
            health = clampInt(in.readInt(), 1, 3);
            armor = clampInt(in.readInt() / 1000, 1000, 10000);
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Writes fields in the same order loadSettings reads them; the single record 1 is replaced if
     * it exists and added otherwise.
     */
    private static void saveSettings() {
        RecordStore store = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeInt(languageIndex);
            out.writeInt(helpPage);
            for (int i = 4; --i >= 0;) {
                out.writeInt(animFrames2[i]);
            }
            out.writeInt(difficulty);
            out.writeInt(ammo);
            out.writeInt(health);
            out.writeInt(armor);
            out.close();
            byte[] record = buffer.toByteArray();
            store = RecordStore.openRecordStore("SettingsStore", true);
            if (store.getNumRecords() >= 1) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    // Lines starting with "|" are drawn right-aligned on the previous line.
    private static void setupText(int fontId, String text, int width, int visibleHeight, int align) {
        fireDelay = width;
        textHeight = ensureTileset(fontId);
        hintLines = split(wrapMultiline(text, textHeight, width), '\n');
        // Rounds the visible height down to whole lines. Example: 100 px with 14 px lines becomes
        // 98.
        visibleHeight -= visibleHeight % fontHeight(textHeight);
        int total = 0;
        for (int i = 0; i < hintLines.length; i++) {
            String line = hintLines[i];
            // Right-aligned "|" lines share the previous line's row, so they add nothing to the
            // total height.
            if (line != null && !line.startsWith("|")) {
                total += fontHeight(textHeight);
            }
        }
        hintHeight = total;
        hintVisible = minInt(visibleHeight, total);
        scrollOffset = 0;
        textAlign = align;
    }

    private static void setupTextDefault(String text, int width, int visibleHeight, int align) {
        setupText(62, text, width, visibleHeight, align);
    }

    /**
     * scrollOffset counts lines in 16.16 fixed point. Example: 12 px lines and scrollOffset
     * 0x18000 (1.5 lines) start at row 1 with baseY = y - 6. Two extra rows are drawn to cover
     * partly visible lines at the top and bottom.
     */
    private static void drawText(Graphics graphics, int x, int y, boolean clip) {
        if (clip) {
            graphics.setClip(x, y, fireDelay, hintVisible);
        }
        int lineHeight = fontHeight(textHeight);
        int start = scrollOffset >> 16;
        int end = minInt(hintLines.length, start + 2 + hintVisible / lineHeight);
        int baseY = y - (((scrollOffset - (start << 16)) * lineHeight) / 65536);
        for (int row = start; row < end; row++) {
            String line = hintLines[row];
            if (line != null) {
                // A "|" line steps back one row, and end grows by one because the line uses no new
                // vertical space.
                if (line.startsWith("|")) {
                    baseY -= fontHeight(textHeight);
                    end = minInt(hintLines.length, end + 1);
                    // The anchors 24, 20 and 17 match the Graphics values RIGHT|TOP, LEFT|TOP and
                    // HCENTER|TOP.
                    drawString(textHeight, graphics, line.substring(1), x + fireDelay, baseY, 24);
                } else if (textAlign == 4) {
                    drawString(textHeight, graphics, line, x, baseY, 20);
                } else {
                    drawString(textHeight, graphics, line, x + fireDelay / 2, baseY, 17);
                }
                baseY += lineHeight;
            }
        }
        if (clip) {
            // Restores a clip of the full 128x149 screen, not the clip that was set before the
            // call.
            graphics.setClip(0, 0, 128, 149);
        }
    }

    /**
     * Both values are in 16.16 lines and give the scroll range: total text height and visible
     * height, each divided by the line height.
     */
    private static int textVisibleLines() {
        return (hintHeight << 16) / fontHeight(textHeight);
    }

    private static int textMaxLines() {
        return (hintVisible << 16) / fontHeight(textHeight);
    }

    private static int absValue(int value) {
        return (value >= 0) ? value : -value;
    }

    private static int minInt(int a, int b) {
        return (a >= b) ? b : a;
    }

    public static final int maxInt(int a, int b) {
        return (a <= b) ? b : a;
    }

    /**
     * Maps value into [range, size) and fixes Java's negative remainder. Example: (-58, 0, 64)
     * gives 6.
     */
    private static int wrapIndex(int value, int range, int size) {
        value = range + (value - range) % (size - range);
        return (value >= range) ? value : (value + (size - range));
    }

    public static final int clampInt(int value, int lower, int upper) {
        if (value < lower) {
            return lower;
        }
        if (value > upper) {
            return upper;
        }
        return value;
    }

    /**
     * Returns a value in [min, max). max must differ from min or the remainder divides by zero.
     */
    public static final int randomRange(Random random, int min, int max) {
        return min + absValue(random.nextInt() % (max - min));
    }

    public static final boolean randomChance(Random random, int percent) {
        return randomRange(random, 0, 100) < percent;
    }

    /**
     * factor is a 16.16 fraction. Both parts are shifted right by 8 so the product fits in an int.
     * Example: 0 to 2560 at 0x8000 gives 10 * 128 = 1280.
     */
    private static int scaleOffset(int start, int end, int factor) {
        return start + ((end - start) >> 8) * (factor >> 8);
    }

    /**
     * Moves halfway toward target and snaps once within 1. Example: 10 goes to 5, 3, 2, 1 and then
     * 0.
     */
    public static final int approachValue(int value, int target) {
        if (value > target) {
            value += (target - value) / 2;
            if (absValue(value - target) <= 1) value = target;
        } else if (value < target) {
            value -= (value - target) / 2;
            if (absValue(value - target) <= 1) value = target;
        }
        return value;
    }

    /**
     * Returns 1 + 2 + ... + n, that is n(n+1)/2; n of zero or less gives 0.
     */
    private static int triangleSum(int n) {
        int i = 0;
        for (int j = 1; j <= n; j++) i += j;
        return i;
    }

    /**
     * Lays out four (x, y) points on the 128x149 screen: left-middle, top-centre, right-middle and
     * bottom-centre of image 6, which is centred above a band two sprite-29 heights tall.
     * buttonPositions shifts each point by sprite 34's size plus fixed 7 and 15 px margins, and
     * baseX and baseY2 centre sprite 21 on the image.
     */
    private static void initLayout() {
        int img = ensureImage(6);
        int w = imageWidth(img);
        int h = imageHeight(img);
        int font = ensureSprite(29);
        int fontH = getTileHeight(font) << 1;
        int space = (149 - fontH - h) / 2;
        colorPalette = new int[]{(128 - w) / 2, space + h / 2, 64, space,
            (w + 128) / 2, space + h / 2, 64, space + h};
        font = ensureSprite(34);
        int pw = getTileWidth(font);
        int ph = getTileHeight(font);
        buttonPositions = new int[]{colorPalette[0] + 7 - pw / 2, colorPalette[1] - ph / 2 - 15,
        colorPalette[2] - pw / 2 - 15, colorPalette[3] + 7 - ph / 2,
        colorPalette[4] - 7 - pw, colorPalette[5] - ph / 2 - 15,
        colorPalette[6] - pw / 2 - 15, colorPalette[7] - 7 - ph};
        font = ensureSprite(21);
        int dw = getTileWidth(font);
        int dh = getTileWidth(font);
        baseX = (128 - dw) / 2;
        baseY2 = space + (h - dh) / 2;
        refreshLayout();
    }
}
