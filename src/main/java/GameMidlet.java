/*
 * Runs the MIDlet lifecycle for a board game and routes the canvas's paint, update and key calls
 * to the current screen. The first startApp builds the GameCanvas, works out panel and row sizes
 * from image sizes, seeds the sliding background stripes, runs a fixed series of execute calls,
 * loads resources and opens screen 0; later startApp calls only show and resume the canvas. The
 * static hooks do nothing until appState becomes STATE_PLAY, and they forward to the single slot
 * in activeScreens unless it holds STATE_NONE. keyPressed also checks every key against the cheat
 * codes, and an applied cheat shows a message until cheatMessageTime runs out. Helpers write and
 * read length-prefixed byte and boolean arrays and copy arrays.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static, so the lifecycle methods and the static hooks called by the canvas
 * share it through the class, not through the instance.
 */
public final class GameMidlet extends MIDlet
{
	/**
	 * Marks an empty slot in activeScreens; paint, update and both key handlers skip a slot that
	 * holds it.
	 */
	private static final int STATE_NONE = -1;
	private static final int STATE_PLAY = 1;
	private static GameMidlet instance;
	/**
	 * Null until the first startApp; startApp uses the null test to tell a first start from a
	 * resume, and pauseApp and destroyApp skip the canvas while it is null.
	 */
	static GameCanvas canvas;
	/**
	 * Stays at its default 0 until the first startApp has finished setup, so hooks called before
	 * that return without doing anything.
	 */
	private static int appState;
	/**
	 * Three parallel tables of 37 entries each: [idx] holds the first four bytes of the image
	 * resource as an int (0 means unloaded), [idx+37] holds the width and [idx+74] the height.
	 */
	private static int[] imageInfo = new int[111];
	private static Image[] images = new Image[37];
	/**
	 * Font slots with a stride of 3: [idx] is the kind (-1 system Font, -2 tileset font, 0
	 * unloaded), [idx+3] is the gap between glyphs, [idx+6] is the baseline shift for anchor 64,
	 * and [idx+9] is the tileset slot.
	 *
	 * executeCommand reads entry idx as a load status and, when that status is -2, entry idx + 9
	 * as a tile id to unload as well.
	 */
	private static int[] fontInfo = new int[12];
	private static final byte[][] glyphWidths = new byte[3][];
	/**
	 * Each entry is a per-font table that maps (char - 32) to a glyph index,
	 * read by charIndex.
	 */
	private static final byte[][] glyphMaps = new byte[3][];
	private static final Font[] fonts = new Font[3];
	/**
	 * Indexed string table. Entry 233 is used as the amount label when the bet slider stands at 1.
	 *
	 * Text table read by fixed index: 190-198 by getString, 204 by announceTurn, 205-207 by
	 * getGameName; it must be filled before those run.
	 */
	private static String[] labels = null;
	private static final byte[] soundLoaded;
	private static final Object[] soundPlayers;
	private static int currentSound;
	private static Thread soundThread;
	private static int pendingSound;
	private static int pendingLoops;
	/**
	 * Per animation, pairs of shorts: an even entry is a frame id and the odd entry after it is an
	 * offset into the same slot of animData.
	 */
	private static final short[][] animFrames;
	private static final byte[][] animData;
	private static final int[] spriteInfo;
	/**
	 * Four shorts per frame: width, height, x offset and y offset, in that order.
	 */
	private static final short[][] frameOffsets;
	private static final int[][] frameBlockHeaders;
	private static final Image[][] spriteImages;
	private static int[] tilesetRows;
	private static int[] tilesetColumns;
	/**
	 * Tileset slots with a stride of 22: [+0] header, [+22] columns, [+44] rows, [+66] tile width,
	 * [+88] tile height, [+110] image slot.
	 */
	private static final int[] tileStrips;
	/**
	 * The target and anchor coordinates are in tiles with 16 fractional bits; updateCamera turns
	 * them into pixels by multiplying by the 12-pixel tile size and shifting right by 16.
	 */
	private static int viewLeft;
	private static int viewTop;
	private static int cameraTargetY;
	private static int cameraTargetX;
	private static int anchorX;
	private static int anchorY;
	/**
	 * While this is 0, updateCamera keeps the view near the anchor; the map command with op 1 sets
	 * it to 1 so the view can follow the target freely.
	 */
	private static int cameraClampOff;
	private static final String[] cheatCodes;
	private static final boolean[] cheatToggles;
	/**
	 * Holds, for each entry of cheatCodes, how many letters have been matched so far; keyPressed
	 * resets it to 0 on a wrong key or a completed code.
	 */
	private static final int[] cheatProgress;
	/**
	 * Index into cheatCodes of the last applied cheat; paint uses it to pick the message text.
	 */
	private static int activeCheat;
	/**
	 * Set to 1000 when a cheat is applied; update subtracts each frame time from it while
	 * isCheatMessageShown holds.
	 */
	private static int cheatMessageTime;
	private static int effectFlags;
	private static int effectDuration;
	private static int effectCommand;
	private static int effectLine;
	private static int effectMode;
	private static int effectTimeLeft;
	/**
	 * Per-stripe time offset that paint subtracts from the current time, so the stripes do not
	 * move in step; filled in startApp.
	 */
	private static int[] stripeOffsets;
	/**
	 * Per-stripe period passed to oscillate in paint, so each stripe moves at its own speed.
	 */
	private static int[] stripeSpeeds;
	/**
	 * The first quarter of a sine wave in 512 steps, 0 to 65536, built by the static initializer
	 * and read by oscillate.
	 */
	private static int[] sines;
	private static int currentMusic;
	private static boolean soundActive;
	/**
	 * Ring buffer of 64 queued commands. queueRead is the read position, queueWrite the next
	 * write slot, and the queue counts as empty when queueRead equals queueWrite.
	 */
	private static int[] actionQueue;
	private static int queueRead;
	private static int queueWrite;
	/**
	 * Both loading bars show commandsDone out of commandsQueued as their progress. A commandsQueued of zero
	 * or less leaves the bar empty, which also avoids dividing by zero.
	 */
	private static int commandsDone;
	private static int commandsQueued;
	private static String[] resourceNames;
	private static String[] languageNames;
	private static int languageIndex;
	private static boolean soundEnabled;
	private static int playerCount;
	private static int[] playerAvatars;
	private static int gameModeSelection;
	private static int quickGameType;
	private static int quickOpponents;
	private static int quickStartMoney;
	private static int textFont;
	private static int textBoxWidth;
	private static int textVisibleHeight;
	private static String[] textLines;
	private static int textScroll;
	private static int textAlign;
	private static int textTotalHeight;
	private static Random stripeRandom;
	private static int bounceClock;
	/**
	 * Frame attributes laid out in blocks of five, read at id plus 0 (width), 5 (height), 10, 15
	 * and 20 (sub-frame count, also the loaded flag); an id of 5 or more would land in the next
	 * attribute's block.
	 */
	private static final int[] frameInfo;
	private static final byte[][] spriteData;
	/**
	 * Per frame and sub-frame, groups of four shorts per part; drawFrame reads each group from its
	 * end as image index, cell, x offset, y offset.
	 */
	private static final short[][][] frameCoordinates;
	private static final byte[][] frameFlags;
	private static final byte[][] frameImageData;
	private static final int[] mainMenuValues;
	private static final int[] gameModeMenuValues;
	private static final int[] itemIds;
	private static final int[] inGameMenuValues;
	private static final int[] soundIds;
	private static int mainMenuSlot;
	private static int mainMenuIndex;
	private static int inGameMenuSlot;
	private static int inGameMenuIndex;
	private static int optionsListSlot;
	private static int choiceIndex;
	private static int setupMenuSlot;
	private static int playerListSlot;
	private static int playerSlot;
	private static int quickGameMenuSlot;
	private static int avatarMenuSlot;
	/**
	 * One slot holding the id of the screen that receives paint, update and key calls, or
	 * STATE_NONE when no screen is open.
	 */
	private static int[] activeScreens;
	private static int bottomPad;
	private static int titleBarHeight;
	private static int iconSize;
	private static int panelWidth;
	private static int panelInnerWidth;
	private static int textAreaWidth;
	private static int baseY;
	/**
	 * Sum of all frame times passed to update while playing.
	 */
	private static int elapsedTime;
	private static int frameCount;
	/**
	 * 16.16 horizontal offset of the wallpaper; updateScrollPosition keeps it within minus one
	 * wallpaper width to 0.
	 */
	private static int wallpaperScrollX;
	/**
	 * 16.16 offset of the bottom layer, kept within -128<<16 to 0.
	 */
	private static int groundScrollX;
	/**
	 * Heights within image 11: [0] is the top part at y 0, [1] is the bottom part just below it,
	 * and [2] is the repeatable middle band starting at [0]+[1].
	 */
	private static int[] boxBorders;
	private static String[] helpLines;
	private static int messageIndex;
	private static int firstLine;
	private static int linesPerPage;
	/**
	 * Type of each of the ten slots; 0 marks a free slot, and releaseSlot treats types 3, 4 and 5
	 * specially.
	 *
	 * Maps a state index to the painter that paintElement runs for it. A type outside 1 to 9 draws
	 * nothing.
	 *
	 * Type code of each element, indexed by element number; handleElementKey ignores a code it has
	 * no case for, and handleElementSoftKey returns false for it.
	 */
	private static final int[] elementTypes;
	/**
	 * Handler id for each element, passed to handleCommand by notifyHandler.
	 */
	private static int[] elementHandlers;
	private static int loadingStyle;
	private static String[] listItems;
	/**
	 * Values that run parallel to the list rows. The value of the selected row, not its index, is
	 * what gets reported on confirm.
	 */
	private static int[] listValues;
	private static int listVisibleRows;
	/**
	 * Selected row. It is not kept in range by scrollListTo, so readers pass it through wrapIndex
	 * with listValues.length.
	 */
	private static int cursorIndex;
	/**
	 * First row of the list window. drawList moves it one row at a time until the cursor fits
	 * inside the window.
	 */
	private static int listTop;
	/**
	 * Countdown of the list scroll animation. scrollListTo sets it to 500, case 2 of updateElement
	 * lowers it by the frame interval, and 0 means the list is at rest.
	 */
	private static int listScrollTimer;
	/**
	 * Signed distance of the last scroll. Its sign alone picks the slide direction in drawList.
	 */
	private static int listScrollStep;
	/**
	 * Indexed by extrasPage, this holds an image to show in place of the caption text, or -1 to
	 * show the caption instead.
	 */
	private static int[] extrasPageImages;
	private static String caption;
	private static int captionScrollTarget;
	private static int captionScroll;
	private static boolean captionOverflows;
	private static int extrasPage;
	private static int extrasLeftPush;
	private static int extrasRightPush;
	/**
	 * Holds two spinner ids per state, drawn with the arguments 4 and 8 in the nested frame. -1
	 * skips either spinner.
	 *
	 * Per element, the value reported for each key. An entry of -1 means that key is ignored.
	 */
	private static int[][] softKeyValues;
	/**
	 * For a type 3 slot, the index of a linked slot that is released with it, or -1.
	 *
	 * Holds, per state, the state painted inside its frame, or -1 for none. A chain that led back
	 * to an earlier state would recurse without end.
	 *
	 * For a type-3 element, the element it forwards keys to, or -1 when it has none.
	 *
	 * Child element of a message element, or -1 for none. The child receives forwarded updates and
	 * keys.
	 */
	private static int[] childElements;
	private static boolean messageBackdrop;
	private static boolean showHeaderLogo;
	private static String messageTitle;
	private static int marqueePhase;
	private static int carouselPhase;
	private static int avatarSpriteIndex;
	private static int avatarLeftPush;
	private static int avatarRightPush;
	private static String[] avatarCaptionLines;
	private static String captionText;
	private static String savedLevelName;
	private static String savedGoldText;
	private static boolean[] highlightFlags;
	private static int detailScrollTarget;
	private static int detailScroll;
	private static int detailAlign;
	private static boolean detailOverflows;
	private static int textScrollStep;
	private static String[] choiceLabels;
	private static String[] cachedCaptions;
	private static int currentChoice;
	private static int choiceScrollTarget;
	private static int choiceScroll;
	private static int choiceTextAlign;
	private static boolean choiceScrollable;
	private static int choiceFlags;
	private static int choiceSlideTime;
	public static int bidQuantity;
	public static int bidFace;
	public static int roundCount;
	public static boolean wonWithTwentyOne;
	private static int gameType;
	public static Player[] actors;
	public static int roundPhase;
	private static int modeTimer;
	/**
	 * Holds one value per table slot. 0 marks an empty slot, and any other value v is drawn as
	 * tile frame v - 1.
	 *
	 * Kept index for index with cellFilled and clearMask; toggleScoreSelected and clearMarkedScores
	 * assume all three have the same length.
	 */
	public static int[] scores;
	/**
	 * Parallel to scores by index. It marks the slots that add to the sum badge and that get a
	 * corner marker.
	 */
	private static boolean[] cellFilled;
	private static boolean[] clearMask;
	private static int cellCursor;
	/**
	 * Running pot: stakes, raises and all-in amounts are added here and winners' shares are
	 * subtracted.
	 */
	private static int pot;
	private static int displayedPot;
	/**
	 * Per-winner share of the pot set by computeShare and paid out by action 6 or 7.
	 */
	private static int potShare;
	private static int roundsStarted;
	private static int throwDuration;
	/**
	 * Current stake per seat; reset by startNewRound and raised by action 4 when the multiplier
	 * exceeds 1.
	 */
	public static int bet;
	private static boolean endAfterMessage;
	private static boolean turnBlocked;
	private static boolean canDash;
	private static int lastAnnouncedSeat;
	public static int activePlayer;
	public static int lastPlayer;
	/**
	 * Seat the rotation steps from; findNextPlayer advances it even when the turn is blocked and
	 * activePlayer stays put.
	 */
	private static int rotationSeat;
	/**
	 * Seat that starts each pass; resumeTurn copies it into rotationSeat.
	 */
	private static int passStartSeat;
	/**
	 * Seats stepped in the current pass; reaching actors.length ends the pass, so every pass start
	 * must zero it.
	 */
	private static int seatsStepped;
	private static boolean betRaised;
	/**
	 * Set by the first all-in of a round and cleared by startNewRound; later all-ins skip the restart
	 * of the rotation.
	 */
	public static boolean allInMade;
	private static boolean lastRoundTied;
	private static boolean doubled;
	private static boolean dirty;
	/**
	 * Current stage; 21 is a holding stage whose follow-up waits in queuedStage.
	 */
	public static int roundStage;
	private static int stageTimer;
	private static int queuedStage;
	private static int eventNone;
	private static int optionB;
	private static int eventLoss;
	private static int[] playerTypes;
	private static int playMode;
	private static int gameMode;
	private static int gameMode2;
	private static int inputMode;
	public static Player[] actors2;
	public static int maxBetUnits;
	private static int matchGameType;
	public static int tableRule;
	private static int targetBalance;
	private static int customStake;
	private static int gold;
	private static boolean[] isCollected;
	/**
	 * Indexed by getLevelRule(map) + 1, so each prompt from selectPrompt(slot + 8) is shown only
	 * once.
	 */
	private static boolean[] isOpened;
	/**
	 * Marks, per gameType value, whether the intro text has been shown. Index range 0..2
	 * matches the three-entry label arrays in updateElement.
	 */
	private static boolean[] isTriggered;
	private static int checkpointGold;
	private static boolean[] checkpointCollected;
	private static boolean[] checkpointOpened;
	private static boolean[] checkpointTriggered;
	private static boolean gameLoaded;
	public static Random random2;
	private static int mapWidth;
	private static int mapHeight;
	private static byte[] mapBytes;
	private static byte[] attrBytes;
	private static DataInputStream dataReader;
	private static int mapTileset;
	private static int activeMapWidth;
	private static int activeMapHeight;
	private static byte[] activeMapBytes;
	/**
	 * Per-cell lookup table: each unsigned byte of activeMapBytes indexes this array, and a result of
	 * 0 means the cell is empty.
	 */
	private static byte[] activeAttrBytes;
	/**
	 * World-map node coordinates per level in 16.16 fixed point; drawing converts them to pixels
	 * with value * 12 >> 16, so 655360 (10.0) becomes 120.
	 */
	private static int[] levelNodeX;
	private static int[] levelNodeY;
	/**
	 * Four bytes per map, indexed by (currentMap << 2) plus a direction offset of 0 to 3.
	 *
	 * Four exit slots per node, read as levelExits[exit + (node << 2)]; a value of -1 or less means
	 * that exit is unused.
	 */
	private static byte[] levelExits;
	private static byte[] levelGameTypes;
	private static byte[] levelOpponentCounts;
	/**
	 * Node state per level: 0 closed, 1 open, 2 won; loadStartLevel sets the start node to 1 and
	 * finishLevel moves nodes to 1 or 2.
	 */
	private static byte[] levelStates;
	private static int[] levelStakes;
	private static int[] levelRules;
	private static byte[] levelRewards;
	private static byte[] levelMaxBetUnits;
	/**
	 * For each level, one int per opponent; it is passed to that AI Player, and for entry-fee
	 * levels entry 0 is also the fee.
	 */
	private static int[][] opponentMoney;
	/**
	 * Two bytes per opponent: byte 2*slot goes to the Player constructor and byte 2*slot+1 goes
	 * to setPersonality.
	 */
	private static byte[][] opponentTraits;
	private static int currentMap;
	private static byte[] checkpointLevelStates;
	private static int checkpointMap;
	/**
	 * One row per map path: [0] and [1] are the end node indices, [2] to [5] are the pixel bounding
	 * box min x, max x, min y and max y, and [6] is the number of sampled points.
	 */
	private static int[][] pathInfo;
	/**
	 * X pixel coordinates of every sampled path point, all paths laid end to end; pathPointY holds
	 * the matching y values at the same index.
	 */
	private static int[] pathPointX;
	private static int[] pathPointY;
	/**
	 * Holds x,y offset pairs from diceBaseX/diceBaseY, one pair per table slot at i<<1 and (i<<1)+1. This
	 * table is used in dice 21, sparkOffsets otherwise.
	 */
	private static final int[] shakeOffsets;
	private static final int[] sparkOffsets;
	/**
	 * Holds x,y pairs per direction at dir<<1. Single entries such as index 3 and 7 are also used
	 * on their own as rows.
	 */
	public static int[] anchorPoints;
	/**
	 * Holds the x,y position of each seated actor's tile, as pairs indexed by direction at dir<<1.
	 */
	private static int[] buttonPositions;
	private static int diceBaseX;
	private static int diceBaseY;
	private static int[] optionFrames;
	private static int marginSize;
	private static int textBoxHeight;
	private static int bubbleWidth;
	private static Player optionSeat;
	private static int focusStep;
	private static int autoTimer;
	/**
	 * Option codes of the main menu list; subOptions holds the second list, and altList chooses
	 * which of the two selectedOption indexes into.
	 */
	private static int[] options;
	private static int[] subOptions;
	private static boolean altList;
	/**
	 * Index of the highlighted entry, both in the option row and, when altList is set, on the
	 * table.
	 *
	 * Index of the highlighted option in the list altList selects; every move passes it through
	 * wrapIndex over that list's length.
	 */
	private static int selectedOption;
	private static int pendingScreenMode;
	private static int sliderMin;
	/**
	 * Amount sent with option 2; left and right keep it between sliderMin and sliderMax.
	 */
	private static int sliderValue;
	private static int sliderMax;
	/**
	 * chosenBidQuantity and chosenBidFace are the two values sent with option 16; the arrow keys keep them
	 * within getMinBidQuantity() to 9 and within 1 to 6.
	 */
	private static int chosenBidQuantity;
	private static int chosenBidFace;
	private static int messageTimer;
	private static boolean messageActive;
	public static Player player;
	private static String[] messagePages;
	private static int infoSlot;
	private static int messagePage;
	private static int mapTimer;
	private static int pendingPrompt;
	private static boolean finished;
	/**
	 * Bit set of pending input for element type 7. Bit 0x10 takes priority over the direction bits
	 * 4, 8, 1 and 2, and the whole set is cleared once handled.
	 */
	private static int pendingMapKeys;
	private static final int IMG_HEADER_LOGO = 4;
	private static final int IMG_LOGO_PICTURE = 5;

	static {
		int[] sineTable = { 0, 201, 402, 603, 804, 1005, 1206, 1407, 1608, 1809, 2010, 2211, 2412, 2613, 2814, 3014, 3215, 3416,
				3617, 3818, 4018, 4219, 4420, 4620, 4821, 5021, 5222, 5422, 5622, 5823, 6023, 6223, 6423, 6623, 6823,
				7023, 7223, 7423, 7623, 7822, 8022, 8221, 8421, 8620, 8819, 9019, 9218, 9417, 9616, 9814, 10013, 10212,
				10410, 10609, 10807, 11006, 11204, 11402, 11600, 11797, 11995, 12193, 12390, 12588, 12785, 12982, 13179,
				13376, 13573, 13769, 13966, 14162, 14359, 14555, 14751, 14946, 15142, 15338, 15533, 15728, 15923, 16118,
				16313, 16508, 16702, 16897, 17091, 17285, 17479, 17672, 17866, 18059, 18253, 18446, 18638, 18831, 19024,
				19216, 19408, 19600, 19792, 19983, 20175, 20366, 20557, 20748, 20938, 21129, 21319, 21509, 21699, 21889,
				22078, 22267, 22456, 22645, 22833, 23022, 23210, 23398, 23586, 23773, 23960, 24147, 24334, 24521, 24707,
				24893, 25079, 25265, 25450, 25635, 25820, 26005, 26189, 26373, 26557, 26741, 26925, 27108, 27291, 27473,
				27656, 27838, 28020, 28201, 28383, 28564, 28745, 28925, 29105, 29285, 29465, 29645, 29824, 30003, 30181,
				30360, 30538, 30715, 30893, 31070, 31247, 31424, 31600, 31776, 31952, 32127, 32302, 32477, 32651, 32826,
				32999, 33173, 33346, 33519, 33692, 33864, 34036, 34208, 34379, 34550, 34721, 34891, 35061, 35231, 35400,
				35569, 35738, 35906, 36074, 36242, 36409, 36576, 36743, 36909, 37075, 37241, 37406, 37571, 37736, 37900,
				38064, 38227, 38390, 38553, 38716, 38878, 39039, 39201, 39362, 39522, 39682, 39842, 40002, 40161, 40319,
				40478, 40636, 40793, 40950, 41107, 41263, 41419, 41575, 41730, 41885, 42040, 42194, 42347, 42501, 42653,
				42806, 42958, 43110, 43261, 43412, 43562, 43712, 43862, 44011, 44160, 44308, 44456, 44603, 44750, 44897,
				45043, 45189, 45335, 45480, 45624, 45768, 45912, 46055, 46198, 46340, 46482, 46624, 46765, 46906, 47046,
				47186, 47325, 47464, 47602, 47740, 47878, 48015, 48151, 48288, 48423, 48558, 48693, 48828, 48961, 49095,
				49228, 49360, 49492, 49624, 49755, 49886, 50016, 50146, 50275, 50403, 50532, 50660, 50787, 50914, 51040,
				51166, 51291, 51416, 51541, 51665, 51788, 51911, 52033, 52155, 52277, 52398, 52518, 52639, 52758, 52877,
				52996, 53114, 53231, 53348, 53465, 53581, 53696, 53811, 53926, 54040, 54153, 54266, 54379, 54491, 54602,
				54713, 54823, 54933, 55043, 55152, 55260, 55368, 55475, 55582, 55688, 55794, 55899, 56004, 56108, 56212,
				56315, 56417, 56519, 56621, 56722, 56822, 56922, 57022, 57120, 57219, 57316, 57414, 57510, 57606, 57702,
				57797, 57892, 57986, 58079, 58172, 58264, 58356, 58447, 58538, 58628, 58718, 58807, 58895, 58983, 59070,
				59157, 59243, 59329, 59414, 59499, 59583, 59666, 59749, 59831, 59913, 59994, 60075, 60155, 60235, 60313,
				60392, 60470, 60547, 60624, 60700, 60775, 60850, 60924, 60998, 61071, 61144, 61216, 61288, 61359, 61429,
				61499, 61568, 61637, 61705, 61772, 61839, 61905, 61971, 62036, 62100, 62164, 62228, 62291, 62353, 62414,
				62475, 62536, 62596, 62655, 62714, 62772, 62829, 62886, 62942, 62998, 63053, 63108, 63162, 63215, 63268,
				63320, 63371, 63422, 63473, 63522, 63571, 63620, 63668, 63715, 63762, 63808, 63854, 63899, 63943, 63987,
				64030, 64073, 64115, 64156, 64197, 64237, 64276, 64315, 64353, 64391, 64428, 64465, 64501, 64536, 64571,
				64605, 64638, 64671, 64703, 64735, 64766, 64796, 64826, 64855, 64884, 64912, 64939, 64966, 64992, 65018,
				65043, 65067, 65091, 65114, 65136, 65158, 65179, 65200, 65220, 65239, 65258, 65276, 65294, 65311, 65327,
				65343, 65358, 65372, 65386, 65400, 65412, 65424, 65436, 65446, 65457, 65466, 65475, 65483, 65491, 65498,
				65505, 65511, 65516, 65520, 65524, 65528, 65531, 65533, 65534, 65535, 65536 };
		sines = sineTable;
		soundLoaded = new byte[3];
		soundPlayers = new Object[3];
		animFrames = new short[5][];
		animData = new byte[5][];
		spriteInfo = new int[60];
		frameOffsets = new short[15][];
		frameBlockHeaders = new int[15][];
		spriteImages = new Image[15][];
		tilesetRows = new int[] { 8, 8, 8, 1, 6, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1 };
		tilesetColumns = new int[] { 14, 14, 14, 3, 7, 6, 7, 14, 3, 2, 2, 11, 2, 2, 3, 2, 2, 2, 7, 2, 2, 5 };
		tileStrips = new int[132];
		// keyPressed matches these letter by letter through keypad digits and chooses the effect
		// by the position of the code in this array.
		cheatCodes = new String[] { "HAPPYHOURS", "MAVERICK", "DALTONS", "GOSEGAME", "SPANISHARMADA" };
		cheatToggles = new boolean[0];
		cheatProgress = new int[5];
		activeCheat = -1;
		currentMusic = -1;
		actionQueue = new int[64];
		resourceNames = new String[] { "/a", "/b", "/c", "/d", "/e", "/f", "/g", "/h", "/i", "/j", "/k", "/l", "/m", "/n", "/o",
				"/p", "/q", "/r", "/s", "/t", "/u", "/v", "/w", "/x", "/y", "/z", "/0", "/1", "/2", "/3", "/4", "/5",
				"/6", "/7", "/8", "/9", "/!", "/_", "/$", "/@", "/ab", "/bb", "/cb", "/db", "/eb", "/fb", "/gb", "/hb",
				"/ib", "/jb", "/kb", "/lb", "/mb", "/nb", "/ob", "/pb", "/qb", "/rb", "/sb", "/tb", "/ub", "/vb", "",
				"", "", "/wb", "/xb", "/yb", "/zb", "/0b", "/1b", "/2b", "/3b", "/4b", "/5b", "/6b", "/7b", "/8b",
				"/9b", "/!b" };
		languageNames = new String[] { "English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol" };
		playerAvatars = new int[4];
		stripeRandom = new Random();
		frameInfo = new int[25];
		spriteData = new byte[5][];
		frameCoordinates = new short[5][][];
		frameFlags = new byte[5][];
		frameImageData = new byte[5][];
		mainMenuValues = new int[] { 1, 2, 3, 4, 5, 6 };
		gameModeMenuValues = new int[] { 20, 21, 22 };
		itemIds = new int[] { 30, 31, 32, 1 };
		inGameMenuValues = new int[] { 0, 2, 3, 6 };
		soundIds = new int[] { 42, 45 };
		activeScreens = new int[1];
		wallpaperScrollX = 0;
		groundScrollX = 0;
		boxBorders = new int[] { 9, 9, 18 };
		elementTypes = new int[10];
		elementHandlers = new int[10];
		extrasPageImages = new int[] { 0, 1, 2, -1 };
		softKeyValues = new int[10][2];
		childElements = new int[10];
		carouselPhase = 0;
		eventNone = 0;
		optionB = 1;
		eventLoss = 2;
		playerTypes = new int[] { 1, 0, 2, 0, 1, 2 };
		random2 = new Random();
		shakeOffsets = new int[] { -10, 10, 10, -5 };
		sparkOffsets = new int[] { -10, -10, -10, 10, 0, 0, 10, -10, 10, 10 };
		optionFrames = new int[] { 0, 1, 6, 9, 7, 3, 4, 5, 6, 2, 1, 13, 0, 10, 10, 8, 12, 12, 9, 9, 0, 1, 0, 0, 0 };
		marginSize = 10;
		textBoxHeight = 37;
		// Gives 128 - 2 * 10 = 108, the 128-wide area that paint fills less a margin on each side.
		bubbleWidth = 128 - 2 * marginSize;
		sliderMin = 1;
	}

	public GameMidlet() {
		instance = this;
	}

	public final void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas();
			// Runs once and clears the single screen slot before any screen is opened.
			int screen = 1;
			while (--screen >= 0) {
				activeScreens[0] = STATE_NONE;
			}
			int headerSize = getTileWidth(ensureTile(20));
			// Panel width is capped at 118: for an image 11 that is 130 wide, panelWidth is 118,
			// panelInnerWidth 108 and textAreaWidth 108 - 4 - 5 = 99.
			textAreaWidth = (panelInnerWidth = (panelWidth = minInt(118, imageWidth(ensureImage(11)))) - 10) - 4 - 5;
			titleBarHeight = imageHeight(ensureImage(12));
			bottomPad = headerSize + 4;
			// Each row takes the height of image 13 plus the padding above and below it from
			// boxBorders.
			iconSize = boxBorders[0] + boxBorders[1] + imageHeight(ensureImage(13));
			int headerLogo = ensureImage(IMG_HEADER_LOGO);
			int space;
			int rows;
			// space is what remains of the 149-pixel height after bottomPad and the header logo.
			// Example: with space 120 and iconSize 30, (120 - 90) / 30 = 1 is below 3, so rows
			// becomes min(4, 3) = 3.
			if ((rows = ((space = 149 - bottomPad - imageHeight(headerLogo)) - 3 * iconSize) / iconSize) < 3) {
				rows = minInt(space / iconSize, 3);
			}
			// The leftover height is split in three gaps: with space 120, three rows of 30 leave
			// 30, so baseY is 10.
			baseY = (space - rows * iconSize) / 3;
			// Uses the same five-sixths step that paint uses to stack stripe sprites, so both
			// agree on how many stripes fit.
			int stripeHeight = 5 * getTileHeight(ensureTile(23)) / 6;
			// fixed seed so the background stripes look the same on every start
			stripeRandom.setSeed(0L);
			int stripeCount;
			// The two extra stripes cover the rows that start above the top edge. Example: a
			// sprite 24 high gives a step of 20 and 149 / 20 + 2 = 9 stripes, while paint draws
			// rows at -4, 16 and so on up to 136, so only indexes 0 to 7 are used.
			stripeOffsets = new int[stripeCount = 149 / stripeHeight + 2];
			stripeSpeeds = new int[stripeCount];
			for (int index = 0; index < stripeCount; index++) {
				// Offsets and periods come from the fixed-seed generator, so the pattern repeats
				// identically on each launch.
				stripeOffsets[index] = randomRange(stripeRandom, 0, 3449);
				stripeSpeeds[index] = randomRange(stripeRandom, 69176, 76458);
			}
			new Player("", 0, 0, 0, 0);
			// Setup finishes before the canvas becomes current and before appState changes, so no
			// hook reaches a half-built screen.
			executeCommand(2);
			executeCommand(393239);
			executeCommand(65545);
			executeCommand(65546);
			loadResources();
			executeCommand(3);
			showScreen(0, 0);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
			appState = STATE_PLAY;
			return;
		}
		// On a resume nothing is reloaded: the existing canvas is shown again and resumed. A
		// canvas still current is not set again, as the host would answer with a late hideNotify.
		if (Display.getDisplay(this).getCurrent() != canvas) {
			Display.getDisplay(this).setCurrent(canvas);
		}
		canvas.resume();
	}

	public final void pauseApp() {
		if (canvas != null) {
			canvas.pause();
		}
	}

	public final void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stop();
		}
	}

	public static final void paint(Graphics graphics) {
		if (appState == STATE_PLAY) {
			for (int index = 0; index < 1; index++) {
				if (activeScreens[0] != STATE_NONE) {
					paintElement(activeScreens[0], graphics);
				}
			}
			// The stripe overlay is drawn over the screen only when both hasEffectFlag(-1) and
			// hasEffectFlag(64) hold.
			if (hasEffectFlag(-1) && hasEffectFlag(64)) {
				int time = effectProgress();
				int sprite = ensureTile(23);
				// Multiplying by 8 and dividing by 65536 advances the starting frame once every
				// 8192 time units; at time 20000, 160000 >> 16 is 2, so frame 2 is used.
				int frame = (time << 3 >> 16) % 3;
				int height = getTileHeight(sprite);
				int width = getTileWidth(sprite);
				int top = -height / 6;
				int count;
				int[] edges = new int[count = stripeOffsets.length];
				int index = count;
				while (--index >= 0) {
					// Each stripe gets its own phase from its offset and period; interpolate maps
					// that phase to an x between -width and 128, and any effectMode other than 2
					// mirrors it as 128 minus that x.
					int phase = oscillate(time - stripeOffsets[index], stripeSpeeds[index]);
					edges[index] = effectMode == 2 ? lerpFixed(-width, 128, phase) : 128 - lerpFixed(-width, 128, phase);
				}
				int step = height * 5 / 6;
				int row = 0;
				if (effectMode == 2) {
					while (top < 149) {
						// Fills with colour 0 from the left edge to the middle of the stripe
						// sprite, so the area the stripe has crossed is covered.
						fillRectColor(graphics, 0, top, edges[row] + width / 2, step, 0);
						top += step;
						row++;
					}
				} else {
					while (top < 149) {
						// Mirrored case: fills from the middle of the stripe sprite to the right
						// edge, 128.
						fillRectColor(graphics, edges[row] + width / 2, top, 128 - edges[row] - width / 2, step, 0);
						top += step;
						row++;
					}
				}
				int y = -height / 6;
				int stripe = 0;
				while (y < 149) {
					// Rows start at -height / 6, like the fill above, and the frame cycles 0, 1, 2
					// so neighbouring stripes differ.
					drawTile(sprite, graphics, frame, edges[stripe], y);
					y += step;
					frame = (frame + 1) % 3;
					stripe++;
				}
			}
			if (isCheatMessageShown()) {
				// While a cheat message is shown, the whole 128 by 149 area is blanked and the
				// text is drawn at 64, 74, the middle of that area.
				fillRectColor(graphics, 0, 0, 128, 149, 0);
				StringBuffer buffer = new StringBuffer((new String[] { labels[8], labels[9], labels[10], labels[11], labels[12] })[activeCheat]);
				if (activeCheat < 0) {
					buffer.append(' ').append(cheatToggles[activeCheat] ? labels[13] : labels[14]);
				}
				drawString(ensureFont(64), graphics, buffer.toString(), 64, 74, 65);
			}
		}
	}

	public static final void keyPressed(int keyCode) {
		if (appState == STATE_PLAY) {
			// Every code is checked against every key, from the last code to the first, so
			// progress on several codes can advance from one key press.
			int cheat = 5;
			while (--cheat >= 0) {
				char letter;
				// letters of a cheat code are typed as their phone keypad digits
				if (((letter = cheatCodes[cheat].charAt(cheatProgress[cheat])) >= 'W' ? 57
						: letter >= 'P' ? 55 + (letter - 80) / 4 : 50 + (letter - 65) / 3) == keyCode) {
					// A completed code starts over at its first letter whether or not it takes
					// effect.
					if (++cheatProgress[cheat] == cheatCodes[cheat].length()) {
						cheatProgress[cheat] = 0;
						if (cheat < 0) {
							int applied;
							if (cheat < 0) {
								cheatToggles[cheat] = !cheatToggles[cheat];
								applied = 1;
							} else {
								applied = 0;
							}
							if (applied == 0) {
								continue;
							}
						} else {
							int applied;
							// Cheats act only when cheatsBlocked is false, and then at the table
							// while gameMode2 is 2 and isBoardBusy is false, or in the campaign
							// while gameMode is 3.
							if (!cheatsBlocked()) {
								if (gameMode2 == 2 && !isBoardBusy()) {
									// Sums the money of every player except index 0, because the
									// loop stops before reaching it, then adds the sum to player 0
									// and ends the game with true.
									if (cheat == 1) {
										int total = 0;
										int index = actors.length;
										while (--index > 0) {
											total += actors[index].balance;
										}
										actors[0].addChips(total);
										finishLevel(true);
										applied = 1;
									} else if (cheat == 2) {
										finishLevel(false);
										applied = 1;
									} else if (cheat == 4) {
										actors[0].addChips(100000);
										applied = 1;
									} else {
										applied = 0;
									}
								} else if (gameMode == 3) {
									if (cheat == 0) {
										// Marks every campaign level as won (state 2).
										int index = levelStates.length;
										while (--index >= 0) {
											levelStates[index] = 2;
										}
										applied = 1;
									} else if (cheat == 3) {
										// Sets playMode to 2, saves the game and then
										// triggers event 317, in that order.
										playMode = 2;
										writeSaveGame();
										startFade(317, 64);
										applied = 1;
									} else if (cheat == 4) {
										gold += 100000;
										applied = 1;
									} else {
										applied = 0;
									}
								} else {
									applied = 0;
								}
							} else {
								applied = 0;
							}
							// A cheat that had no effect in the current state skips the message
							// and moves on to the next code.
							if (applied == 0) {
								continue;
							}
						}
						activeCheat = cheat;
						cheatMessageTime = 1000;
					}
					continue;
				}
				// A wrong key drops progress to 0 without testing the same key against the first
				// letter, so a code can only restart with the next key.
				cheatProgress[cheat] = 0;
			}
			// Keys always reach the cheat matcher, but reach the screen only while hasEffectFlag(-1) is
			// false.
			if (!hasEffectFlag(-1)) {
				int screen = 1;
				while (--screen >= 0) {
					if (activeScreens[0] != STATE_NONE) {
						handleElementKey(activeScreens[0], keyCode);
					}
				}
			}
		}
	}

	/**
	 * Codes act only while the table or the world map is shown, and not while a fade or a cheat
	 * message runs, nor in a match that isBoardBusy calls decided.
	 */
	private static boolean cheatsBlocked() {
		int type = elementTypes[activeScreens[0]];
		return type != 1 && type != 7 || hasEffectFlag(-1) || isCheatMessageShown() || isBoardBusy();
	}

	/**
	 * A match whose end is already decided (endMatchAfterMessage: the player's seat is out and only its
	 * last speech plays) takes no code, neither the match's nor, in a campaign, the map's.
	 */
	private static boolean isBoardBusy() {
		return gameMode2 == 2 && isRoundOver();
	}

	public static final void update() {
		// The message countdown runs before the appState check, so it runs in every update.
		if (isCheatMessageShown()) {
			cheatMessageTime -= GameCanvas.getFrameTime();
		}
		if (appState == STATE_PLAY) {
			// elapsedTime and frameCount advance only while playing.
			elapsedTime += GameCanvas.getFrameTime();
			frameCount++;
			updateEffect();
			int screen = 1;
			while (--screen >= 0) {
				if (activeScreens[0] != STATE_NONE) {
					updateElement(activeScreens[0]);
				}
			}
			updateEffect();
		}
	}

	public static final void softKeyPressed(int keyCode) {
		if (appState == STATE_PLAY) {
			if (!hasEffectFlag(-1)) {
				int screen = 1;
				// Stops at the first slot whose screen reports the release as handled; with one
				// slot this is a single call when a screen is open.
				while (--screen >= 0 && (activeScreens[0] == STATE_NONE || !handleElementSoftKey(activeScreens[0], keyCode))) {}
			}
		}
	}

	/**
	 * A null array is written as length -1 with no elements; readBytes turns that back into null.
	 */
	private static void writeBytes(DataOutputStream stream, byte[] values) throws IOException {
		if (values == null) {
			stream.writeInt(-1);
			return;
		}
		stream.writeInt(values.length);
		int index = values.length;
		// Elements go out from the last index to the first, and readBytes fills from the last
		// index too, so the order survives: {1, 2, 3} is written as 3, then 3, 2, 1, and read back
		// as {1, 2, 3}.
		while (--index >= 0) {
			stream.writeByte(values[index]);
		}
	}

	/**
	 * Uses the same format as writeBytes: -1 for null, otherwise the length and then the elements
	 * from last to first.
	 */
	private static void writeBooleans(DataOutputStream stream, boolean[] values) throws IOException {
		if (values == null) {
			stream.writeInt(-1);
			return;
		}
		stream.writeInt(values.length);
		int index = values.length;
		while (--index >= 0) {
			stream.writeBoolean(values[index]);
		}
	}

	/**
	 * Any negative length gives null; a length of 0 gives an empty array and reads nothing more.
	 */
	private static byte[] readBytes(DataInputStream stream) throws IOException {
		int size;
		if ((size = stream.readInt()) < 0) {
			return null;
		}
		byte[] values;
		int index = (values = new byte[size]).length;
		while (--index >= 0) {
			values[index] = stream.readByte();
		}
		return values;
	}

	/**
	 * Mirrors readBytes for boolean arrays, filling from the last index so the order matches
	 * writeBooleans.
	 */
	private static boolean[] readBooleans(DataInputStream stream) throws IOException {
		int size;
		if ((size = stream.readInt()) < 0) {
			return null;
		}
		boolean[] values;
		int index = (values = new boolean[size]).length;
		while (--index >= 0) {
			values[index] = stream.readBoolean();
		}
		return values;
	}

	/**
	 * The copy has the same length as the source, so the whole array is copied; a null source
	 * throws NullPointerException at source.length.
	 */
	public static final int[] copyInts(int[] source) {
		int length = source.length;
		int[] copy = new int[length];
		System.arraycopy(source, 0, copy, 0, Math.min(source.length, length));
		return copy;
	}

	/**
	 * Same as copyInts for byte arrays: a full copy of the same length, and a NullPointerException
	 * for a null source.
	 */
	private static byte[] copyBytes(byte[] source) {
		int length = source.length;
		byte[] copy = new byte[length];
		System.arraycopy(source, 0, copy, 0, Math.min(source.length, length));
		return copy;
	}

	/*
	 * Loads images, bitmap fonts, tilesets, sprite sheets, animations and MIDI players from numbered
	 * resources into fixed slot tables on demand, then measures and draws text and frames from them.
	 * Each loader finds its slot by subtracting a base from the resource id (15 for tilesets, 37 for
	 * sprites, 57 for animations, 62 for fonts, 68 for sounds), and a zero in the slot's first entry
	 * means "not loaded", so repeated ensure calls load only once. Fonts are built on tilesets, and
	 * tilesets on images. Text wrapping and formatting build on the font width calls, and 16.16
	 * fixed-point helpers feed the colour blending.
	 */

	/**
	 * Sizes the copy from the source, so the min() always equals values.length; a null argument
	 * throws before any copy.
	 */
	public static final boolean[] copyBooleans(boolean[] values) {
		boolean[] copy = new boolean[values.length];
		java.lang.System.arraycopy(values, 0, copy, 0, Math.min(values.length, copy.length));
		return copy;
	}

	/**
	 * Fills from the last index down and returns the same array, so the call can be used inline.
	 */
	private static int[] fillInts(int[] target, int value) {
		for (int index = target.length; --index >= 0;) {
			target[index] = value;
		}

		return target;
	}

	private static boolean[] fillBooleans(boolean[] target, boolean value) {
		for (int index = target.length; --index >= 0;) {
			target[index] = value;
		}

		return target;
	}

	/**
	 * Exchange sort in O(n²) that leaves the largest value first; e.g. [1,3,2] becomes [2,3,1] and
	 * then [3,2,1] once i reaches 0.
	 */
	public static final void sortDescending(int[] values) {
		int length = values.length;

		for (int i = length; --i >= 0;) {
			for (int j = length; --j > i;) {
				if (values[i] < values[j]) {
					int tmp = values[i];
					values[i] = values[j];
					values[j] = tmp;
				}
			}
		}

	}

	/**
	 * Reorders only the first count entries of indices so their keys run from largest to smallest;
	 * the index argument is overwritten at once and has no effect.
	 */
	private static void sortByKey(int[] indices, int[] keys, int index, int count) {
		for (index = count; --index >= 0;) {
			for (int other = count; --other > index;) {
				if (keys[indices[index]] < keys[indices[other]]) {
					int tmp = indices[index];
					indices[index] = indices[other];
					indices[other] = tmp;
				}
			}
		}

	}

	/**
	 * Keeps the alpha byte of from and interpolates each colour channel with a 16.16 fraction;
	 * e.g. a red channel going 0→200 at fraction 32768 (one half) gives 100.
	 */
	private static int blendColor(int from, int to, int fraction) {
		return from & -16777216 | lerpFixed(from >> 16 & 255, to >> 16 & 255, fraction) << 16 | lerpFixed(from >> 8 & 255, to >> 8 & 255, fraction) << 8 | lerpFixed(from & 255, to & 255, fraction);
	}

	private static void drawImageRegion(Graphics g, Image img, int srcX, int srcY, int width, int height, int transform, int dstX, int dstY, int anchor) {
		g.drawRegion(img, srcX, srcY, width, height, transform, dstX, dstY, anchor);
	}

	private static void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	private static void drawLineColor(Graphics g, int x1, int y1, int x2, int y2, int color) {
		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Reads the header word first so drawImage can branch on it, then rebuilds the whole byte
	 * stream for Image.createImage. On any exception the slot keeps whatever was written before
	 * the failure.
	 */
	private static final void loadImage(int idx, int resId) {
		try {
			InputStream stream = openResource(resId);
			imageInfo[idx + 0] = readHeaderWord(stream);
			byte[] data = readAllBytes(stream);
			byte[] imageBytes = new byte[data.length + 4];
			java.lang.System.arraycopy(data, 0, imageBytes, 4, data.length);
			// the first four bytes were read as the header word; put them back in front
			imageBytes[0] = (byte) (imageInfo[idx + 0] >> 24);
			imageBytes[1] = (byte) (imageInfo[idx + 0] >> 16 & 255);
			imageBytes[2] = (byte) (imageInfo[idx + 0] >> 8 & 255);
			imageBytes[3] = (byte) (imageInfo[idx + 0] & 255);
			images[idx] = Image.createImage(imageBytes, 0, imageBytes.length);
			imageInfo[idx + 37] = images[idx].getWidth();
			imageInfo[idx + 74] = images[idx].getHeight();
			stream.close();
		} catch (Exception ignored) {
		}

	}

	private static void releaseImage(int idx) {
		if (idx != -1) {
			imageInfo[idx + 0] = 0;
			images[idx] = null;
		}

	}

	private static int imageWidth(int idx) {
		return imageInfo[idx + 37];
	}

	private static int imageHeight(int idx) {
		return imageInfo[idx + 74];
	}

	/**
	 * Certain header values are drawn with drawImage, and all others go through drawRegion over
	 * the full stored size. Both paths show the whole image.
	 */
	private static void drawImage(int idx, Graphics g, int x, int y, int anchor) {
		if (imageInfo[idx + 0] == -1991225785 || imageInfo[idx + 0] == -2555936 || imageInfo[idx + 0] == -1) {
			g.drawImage(images[idx], x, y, anchor);
		} else {
			drawImagePart(idx, g, 0, 0, imageInfo[idx + 37], imageInfo[idx + 74], x, y, anchor);
		}

	}

	private static void drawImagePart(int idx, Graphics g, int srcX, int srcY, int width, int height, int dstX, int dstY, int anchor) {
		drawImageRegion(g, images[idx], srcX, srcY, width, height, 0, dstX, dstY, anchor);
	}

	/**
	 * Uses the same number as both slot and resource id, and loads only when the header entry is
	 * still 0.
	 */
	private static int ensureImage(int id) {
		if (imageInfo[id + 0] == 0) {
			loadImage(id, id);
		}

		return id;
	}

	/**
	 * The tileset slot is resId - 15. The kind is set to -2 last, after the tileset load, so the
	 * other font calls see -2 only once setup has finished.
	 */
	private static void initFont(int fontIdx, int tilesetResId, int spacing, int _reserved, byte[] _dataA, byte[] charMap) {
		fontInfo[fontIdx + 3] = spacing;
		fontInfo[fontIdx + 6] = 0;
		glyphWidths[fontIdx] = _dataA;
		glyphMaps[fontIdx] = charMap;
		int tileset = tilesetResId - 15;
		loadTileset(tileset, tilesetResId);
		fontInfo[fontIdx + 9] = tileset;
		fontInfo[fontIdx + 0] = -2;
	}

	private static final int defaultCharWidth(int fontIdx) {
		return fontInfo[fontIdx + 0] == -2 ? getTileWidth(fontInfo[fontIdx + 9]) : 0;
	}

	/**
	 * For bitmap fonts with a width table, the width is the sum of glyph widths plus one gap
	 * between each pair; e.g. "AB" with widths 5 and 6 and gap 1 gives 12. An empty string gives
	 * minus the gap.
	 */
	public static final int stringWidth(int fontIdx, String _text) {
		if (fontInfo[fontIdx + 0] == -1) {
			return fonts[fontIdx].stringWidth(_text);
		} else {
			if (glyphWidths[fontIdx] == null) {
				return _text.length() * defaultCharWidth(fontIdx);
			} else {
				int width = (_text.length() - 1) * fontInfo[fontIdx + 3];

				for (int index = _text.length(); --index >= 0;) {
					width += charWidth(fontIdx, _text.charAt(index));
				}

				return width;
			}
		}
	}

	private static int charWidth(int fontIdx, char _ch) {
		if (fontInfo[fontIdx + 0] == -1) {
			return fonts[fontIdx].charWidth(_ch);
		} else if (glyphWidths[fontIdx] == null) {
			return defaultCharWidth(fontIdx);
		} else {
			int glyph;
			// Characters with no glyph add zero width. Table entries are signed bytes.
			return (glyph = charIndex(fontIdx, _ch)) != -1 ? glyphWidths[fontIdx][glyph] : 0;
		}
	}

	public static final int fontHeight(int fontIdx) {
		if (fontInfo[fontIdx + 0] == -1) {
			return fonts[fontIdx].getHeight();
		} else {
			return fontInfo[fontIdx + 0] == -2 ? getTileHeight(fontInfo[fontIdx + 9]) : 0;
		}
	}

	/**
	 * With a map table, only codes 0..length-1 past space are valid, and the unsigned entry is the
	 * glyph. Without one, any char at or above space maps straight through, e.g. 'A' (65) to 33.
	 */
	private static final int charIndex(int fontIdx, char _ch) {
		int code;
		if (glyphMaps[fontIdx] != null) {
			code = _ch - 32;
			if (code >= 0 && code < glyphMaps[fontIdx].length) {
				return glyphMaps[fontIdx][code] & 255;
			} else {
				return -1;
			}
		} else {
			code = _ch - 32;
			return code >= 0 ? code : -1;
		}
	}

	public static final void drawString(int fontIndex, Graphics g, String text, int x, int y, int anchor) {
		if (fontInfo[fontIndex + 0] == -1) {
			// MIDP Graphics.drawString rejects VCENTER (2), so it is turned into TOP (16) after
			// raising y by half the font height.
			if ((anchor & 2) != 0) {
				y -= fontHeight(fontIndex) >> 1;
				anchor = anchor & -3 | 16;
			}

			g.setFont(fonts[fontIndex]);
			g.drawString(text, x, y, anchor);
		} else {
			// Bitmap text moves x and y itself for RIGHT (8), HCENTER (1), BOTTOM (32), BASELINE
			// (64) and VCENTER (2), then draws each glyph from its top-left corner.
			if ((anchor & 8) != 0) {
				x -= stringWidth(fontIndex, text);
			} else if ((anchor & 1) != 0) {
				x -= stringWidth(fontIndex, text) >> 1;
			}

			if ((anchor & 32) != 0) {
				y -= fontHeight(fontIndex);
			} else if ((anchor & 64) != 0) {
				y -= fontInfo[fontIndex + 6];
			} else if ((anchor & 2) != 0) {
				y -= fontHeight(fontIndex) >> 1;
			}

			int length = text.length();

			for (int index = 0; index < length; index++) {
				char ch = text.charAt(index);
				int glyph;
				if ((glyph = charIndex(fontIndex, ch)) != -1) {
					if (fontInfo[fontIndex + 0] == -2) {
						// For tileset fonts the pen moves by the glyph's width plus the gap;
						// unmapped characters are skipped without moving.
						drawTile(fontInfo[fontIndex + 9], g, glyph, x, y);
						x += charWidth(fontIndex, ch) + fontInfo[fontIndex + 3];
					} else {
						drawSpriteFrame(fontInfo[fontIndex + 9], g, glyph, x, y);
						x += fontInfo[fontIndex + 3];
						x = glyphWidths[fontIndex] == null ? x + defaultCharWidth(fontIndex) : x + glyphWidths[fontIndex][glyph];
					}
				}
			}
		}

	}

	/**
	 * Maps resources 62..64 to font slots 0..2, each using tileset resource 15..17, glyph width
	 * table 77..79 and the shared map table 76.
	 */
	public static final int ensureFont(int resId) {
		int fontIdx = resId - 62;
		if (fontInfo[fontIdx + 0] == 0) {
			try {
				InputStream stream;
				if ((stream = openResource(resId)) != null) {
					stream.close();
				} else if (resId == 62) {
					initFont(fontIdx, 15, 1, 0, loadResourceBytes(77), loadResourceBytes(76));
				} else if (resId == 63) {
					initFont(fontIdx, 16, 0, 0, loadResourceBytes(78), loadResourceBytes(76));
				} else if (resId == 64) {
					initFont(fontIdx, 17, 0, 0, loadResourceBytes(79), loadResourceBytes(76));
				}
			} catch (Exception ignored) {
			}
		}

		return fontIdx;
	}

	private static int readHeaderWord(InputStream in) throws IOException {
		return (in.read() & 255) << 24 | (in.read() & 255) << 16 | (in.read() & 255) << 8 | in.read() & 255;
	}

	public static final String getString(int idx) {
		return labels[idx];
	}

	/**
	 * 16.16 fixed-point product; e.g. 131072 (2.0) × 98304 (1.5) gives 196608 (3.0). The long
	 * intermediate keeps the product from overflowing.
	 */
	private static int mulFixed(int a, int b) {
		return (int) ((long) a * (long) b >> 16);
	}

	/**
	 * Sine of value times rate, both 16.16, where 65536 is a quarter turn; the result is 16.16 in
	 * -65536..65536. The table holds the first quarter and the other three mirror it.
	 */
	private static int oscillate(int value, int rate) {
		int angle = mulFixed(value, rate) >> 7;
		int step = angle & 511;
		int quarter = (angle >> 9) & 3;
		int sine = sines[(quarter & 1) == 0 ? step : 512 - step];
		return quarter < 2 ? sine : -sine;
	}

	private static int squareFixed(int a) {
		return (int) ((long) a * (long) a >> 16);
	}

	/**
	 * 16.16 quotient; e.g. 65536 / 131072 gives 32768 (0.5). A zero divisor throws
	 * ArithmeticException.
	 */
	private static int divFixed(int a, int b) {
		return (int) (((long) a << 16) / b);
	}

	private static int lerpFixed(int from, int to, int fraction) {
		return from + (int) ((long) (to - from) * fraction >> 16);
	}

	/**
	 * Stops, deallocates and then closes the Player, and clears its load flag so that loadSound
	 * will create it again next time.
	 */
	private static void releasePlayer(int idx) {
		if (soundPlayers[idx] != null) {
			try {
				javax.microedition.media.Player plr = (javax.microedition.media.Player) soundPlayers[idx];
				plr.stop();
				plr.deallocate();
				plr.close();
			} catch (Exception ignored) {
			}
		}

		soundPlayers[idx] = null;
		soundLoaded[idx] = 0;
	}

	/**
	 * Stores the request in shared statics and wakes any thread waiting on soundThread's monitor.
	 * soundThread must already exist, which loadSound ensures, or the synchronized block throws.
	 * mode is not read.
	 */
	private static void requestSound(int soundId, int mode) {
		synchronized (soundThread) {
			pendingSound = soundId;
			pendingLoops = -1;
			soundThread.notify();
		}

	}

	private static void stopPlayer(int idx) {
		if (soundPlayers[idx] != null) {
			try {
				((javax.microedition.media.Player) soundPlayers[idx]).stop();
			} catch (Exception ignored) {
			}
		}

		if (currentSound == idx) {
			currentSound = -1;
		}

	}

	public static final void stopAllSounds() {
		for (int idx = 3; --idx >= 0;) {
			stopPlayer(idx);
		}

	}

	/**
	 * Starts the worker thread on first use. Players are made only for MIDI data, and a non-MIDI
	 * resource leaves the flag at 0, so it is checked again on every call.
	 */
	private static int loadSound(int resId) {
		int soundIdx = resId - 68;
		if (soundLoaded[soundIdx] == 0) {
			if (soundThread == null) {
				pendingSound = -1;
				soundThread = new Thread(new EventPump());
				soundThread.start();
			}

			try {
				InputStream stream = openResource(resId);
				DataInputStream data = new DataInputStream(stream);
				int loaded = 0;
				// "MThd" marks a MIDI file
				if (data.readInt() == 1297377380) {
					loaded = 1;
					try {
						// The first stream has already been read past its header, so the player
						// gets a fresh stream from the start.
						soundPlayers[soundIdx] = Manager.createPlayer(openResource(resId), "audio/midi");
					} catch (Exception ignored) {
					}
				}
				stream.close();
				soundLoaded[soundIdx] = (byte) loaded;
			} catch (Exception ignored) {
			}
		}

		return soundIdx;
	}

	public static final int getSequenceLength(int animIdx, int frame) {
		return animFrames[animIdx][frame << 1];
	}

	/**
	 * The frame's odd entry is a base offset into animData; e.g. frame 3 reads entry 7 and adds
	 * offset to it.
	 */
	public static final int getFrameData(int animIdx, int frame, int offset) {
		return animData[animIdx][animFrames[animIdx][(frame << 1) + 1] + offset];
	}

	public static final int loadAnimation(int resId) {
		int animIdx = resId - 57;
		if (animFrames[animIdx] == null) {
			try {
				InputStream stream = openResource(resId);
				DataInputStream data = new DataInputStream(stream);
				// The header gives the frame count (two shorts per frame) and then the byte length
				// of animData.
				animFrames[animIdx] = new short[data.readUnsignedShort() << 1];
				animData[animIdx] = new byte[data.readUnsignedShort()];

				for (int index = 0; index < animFrames[animIdx].length; ++index) {
					animFrames[animIdx][index] = (short) data.readUnsignedShort();
				}

				data.readFully(animData[animIdx]);
				stream.close();
			} catch (Exception ignored) {
			}
		}

		return animIdx;
	}

	/**
	 * Appends one block: an int stored in a new frameBlockHeaders entry, then frameCount frames, each
	 * with signed x and y offset bytes, an int length and the image bytes. Earlier blocks are kept
	 * by copying into larger arrays, so frame numbers keep counting across blocks.
	 */
	private static final void readImageFrames(int spriteIdx, DataInputStream in, int frameCount) {
		try {
			int imageCount = spriteImages[spriteIdx] != null ? spriteImages[spriteIdx].length : 0;
			int offsetCount = frameOffsets[spriteIdx] != null ? frameOffsets[spriteIdx].length : 0;
			int blockCount = frameBlockHeaders[spriteIdx] != null ? frameBlockHeaders[spriteIdx].length : 0;
			if (spriteImages[spriteIdx] == null) {
				spriteImages[spriteIdx] = new Image[frameCount];
				frameOffsets[spriteIdx] = new short[frameCount << 2];
				frameBlockHeaders[spriteIdx] = new int[1];
			} else {
				Image[] grownImages = new Image[imageCount + frameCount];
				java.lang.System.arraycopy(spriteImages[spriteIdx], 0, grownImages, 0, imageCount);
				spriteImages[spriteIdx] = grownImages;
				short[] grownOffsets = new short[offsetCount + (frameCount << 2)];
				java.lang.System.arraycopy(frameOffsets[spriteIdx], 0, grownOffsets, 0, offsetCount);
				frameOffsets[spriteIdx] = grownOffsets;

				int[] grownBlocks = new int[blockCount + 1];
				java.lang.System.arraycopy(frameBlockHeaders[spriteIdx], 0, grownBlocks, 0, blockCount);
				frameBlockHeaders[spriteIdx] = grownBlocks;
			}

			frameBlockHeaders[spriteIdx][blockCount] = in.readInt();

			for (int frame = 0; frame < frameCount; ++frame) {
				frameOffsets[spriteIdx][offsetCount + (frame << 2) + 2] = in.readByte();
				frameOffsets[spriteIdx][offsetCount + (frame << 2) + 3] = in.readByte();
				byte[] imageBytes = new byte[in.readInt()];
				in.readFully(imageBytes);
				spriteImages[spriteIdx][imageCount + frame] = Image.createImage(imageBytes, 0, imageBytes.length);
				// Width and height come from the decoded image, not from the stream.
				frameOffsets[spriteIdx][offsetCount + (frame << 2)] = (short) spriteImages[spriteIdx][imageCount + frame].getWidth();
				frameOffsets[spriteIdx][offsetCount + (frame << 2) + 1] = (short) spriteImages[spriteIdx][imageCount + frame].getHeight();
			}

		} catch (Throwable error) {
			// Passes the error to rethrowUnchecked and throws what it returns, so read failures
			// reach ensureSprite's catch.
			throw rethrowUnchecked(error);
		}
	}

	/**
	 * Hands the error back as an unchecked exception for a throw statement: a RuntimeException as
	 * it is, anything else wrapped with its text, so that ensureSprite's catch (Exception) sees it.
	 */
	private static RuntimeException rethrowUnchecked(Throwable error) {
		if (error instanceof RuntimeException) {
			return (RuntimeException) error;
		}
		return new RuntimeException(error.toString());
	}

	private static void drawSpriteFrame(int spriteId, Graphics g, int frame, int x, int y) {
		// "SPR3" sprites are drawn untransformed at their offsets
		if (spriteInfo[spriteId + 0] == 1397772851) {
			x -= frameOffsets[spriteId][(frame << 2) + 2];
			y -= frameOffsets[spriteId][(frame << 2) + 3];
			g.drawImage(spriteImages[spriteId][frame], x, y, 20);
		} else {
			drawFrameTransformed(spriteId, g, frame, x, y, 0);
		}
	}

	/**
	 * Works out the top-left corner from the drawRegion transform, so offsets stay tied to the
	 * sprite's full size after mirroring or rotating. E.g. sprite width 32, frame width 10,
	 * offsetX 4 under transform 2 gives shiftX −26, so the frame is drawn at x+26 and not at x−4.
	 */
	private static void drawFrameTransformed(int spriteId, Graphics g, int frame, int x, int y, int transform) {
		short offsetX = frameOffsets[spriteId][(frame << 2) + 2];
		short offsetY = frameOffsets[spriteId][(frame << 2) + 3];
		short width = frameOffsets[spriteId][frame << 2];
		short height = frameOffsets[spriteId][(frame << 2) + 1];
		int shiftX;
		switch (transform) {
		case 2:
		case 3:
			shiftX = -(spriteInfo[spriteId + 15] - width + offsetX);
			break;
		case 4:
		case 6:
			shiftX = offsetY;
			break;
		case 5:
		case 7:
			shiftX = -(spriteInfo[spriteId + 30] - height + offsetY);
			break;
		default:
			shiftX = offsetX;
			break;
		}

		int shiftY;
		switch (transform) {
		case 1:
		case 3:
			shiftY = -(spriteInfo[spriteId + 30] - height + offsetY);
			break;
		case 4:
		case 5:
			shiftY = offsetX;
			break;
		case 6:
		case 7:
			shiftY = -(spriteInfo[spriteId + 15] - width + offsetX);
			break;
		default:
			shiftY = offsetY;
			break;
		}

		drawImageRegion(g, spriteImages[spriteId][frame], 0, 0, spriteImages[spriteId][frame].getWidth(), spriteImages[spriteId][frame].getHeight(), transform, x - shiftX, y - shiftY, 20);
	}

	private static int getSpriteWidth(int idx) {
		return spriteInfo[idx + 15];
	}

	private static int getSpriteHeight(int idx) {
		return spriteInfo[idx + 30];
	}

	/**
	 * The sprite header gives the frame count per block, then the sprite's full width and height.
	 * Blocks are read for as long as each one is preceded by its marker. Any other header value is
	 * still stored, so it is never read again and no frames exist.
	 */
	private static int ensureSprite(int id) {
		int spriteIdx = id - 37;
		if (spriteInfo[spriteIdx + 0] == 0) {
			try {
				InputStream stream = openResource(id);
				spriteInfo[spriteIdx + 0] = readHeaderWord(stream);
				if (spriteInfo[spriteIdx + 0] == 1397772851) {
					DataInputStream data = new DataInputStream(stream);
					int frameCount = data.readUnsignedShort();
					spriteInfo[spriteIdx + 15] = data.readUnsignedShort();
					spriteInfo[spriteIdx + 30] = data.readUnsignedShort();

					// each "FRMT" block adds another set of frames
					while (data.readInt() == 1178878292) {
						readImageFrames(spriteIdx, data, frameCount);
					}
				}

				stream.close();
			} catch (Exception ignored) {
			}
		}

		return spriteIdx;
	}

	/**
	 * Clears the header entry so that ensureSprite will load the sprite again.
	 */
	private static void unloadSprite(int id) {
		int spriteIdx = id - 37;
		spriteInfo[spriteIdx + 0] = 0;
		frameOffsets[spriteIdx] = null;
		spriteImages[spriteIdx] = null;
		frameBlockHeaders[spriteIdx] = null;
	}

	/**
	 * Counts separators first to size the array, so "a,,b" with ',' gives three parts, the middle
	 * one empty.
	 */
	private static String[] split(String text, char separator) {
		int partCount = 1;

		int pos;
		for (pos = text.length(); --pos >= 0;) {
			if (text.charAt(pos) == separator) {
				++partCount;
			}
		}

		String[] parts = new String[partCount];
		pos = 0;

		for (int part = 0; pos < text.length(); ++part) {
			int next;
			if ((next = text.indexOf(separator, pos)) == -1) {
				parts[part] = text.substring(pos);
				break;
			}

			parts[part] = text.substring(pos, next);
			pos = next + 1;
		}

		return parts;
	}

	/**
	 * Greedy word wrap. Runs of whitespace collapse into single spaces or line breaks, and the
	 * cost of a space is its glyph width plus two gaps. A word wider than maxWidth is cut short
	 * until it fits, and the rest is read as the next word because start moves to the cut point.
	 */
	private static final String wrapText(String text, int fontIdx, int maxWidth) {
		StringBuffer sb = new StringBuffer(text.length());
		int spacing = fontInfo[fontIdx + 3];
		int lineWidth = 0;

		int end;
		for (int start = 0; start < text.length(); start = end) {
			while (start < text.length() && " \t\n\r".indexOf(text.charAt(start)) != -1) {
				++start;
			}

			if ((end = indexOfAny(text, " \t\n\r", start)) == -1) {
				end = text.length();
			}

			String word;
			while (stringWidth(fontIdx, word = text.substring(start, end)) > maxWidth) {
				--end;
			}

			int gap = lineWidth > 0 ? charWidth(fontIdx, ' ') + (spacing << 1) : 0;
			if (lineWidth + gap + stringWidth(fontIdx, word) > maxWidth) {
				sb.append('\n');
				lineWidth = 0;
			}

			if (lineWidth > 0) {
				sb.append(' ');
				lineWidth += gap;
			}

			sb.append(word);
			lineWidth += stringWidth(fontIdx, word);
		}

		return sb.toString();
	}

	/**
	 * Same wrapping as wrapText, but it also counts line heights. E.g. with lineHeight 10 and
	 * maxHeight 30, the second break brings the count to 30 and adds the page break.
	 */
	private static final String wrapTextLines(String text, int fontIdx, int maxWidth, int maxHeight) {
		StringBuffer sb = new StringBuffer(text.length());
		int spacing = fontInfo[fontIdx + 3];
		int lineHeight;
		int textHeight = lineHeight = fontHeight(fontIdx);
		int lineWidth = 0;

		int end;
		for (int start = 0; start < text.length(); start = end) {
			while (start < text.length() && " \t\n\r".indexOf(text.charAt(start)) != -1) {
				++start;
			}

			if ((end = indexOfAny(text, " \t\n\r", start)) == -1) {
				end = text.length();
			}

			String word;
			while (stringWidth(fontIdx, word = text.substring(start, end)) > maxWidth) {
				--end;
			}

			int gap = lineWidth > 0 ? charWidth(fontIdx, ' ') + (spacing << 1) : 0;
			if (lineWidth + gap + stringWidth(fontIdx, word) > maxWidth) {
				sb.append('\n');
				lineWidth = 0;
				textHeight += lineHeight;
				// a full page gets an extra blank line as a page break
				if (textHeight >= maxHeight) {
					textHeight = lineHeight;
					sb.append("\n");
				}
			}

			if (lineWidth > 0) {
				sb.append(' ');
				lineWidth += gap;
			}

			sb.append(word);
			lineWidth += stringWidth(fontIdx, word);
		}

		return sb.toString();
	}

	/**
	 * Wraps each '\n'-separated line on its own and puts the newlines back. Because the loop runs
	 * while lineStart <= length, a trailing newline gives one more empty line.
	 */
	private static String wrapMultiline(String text, int fontIdx, int maxWidth) {
		StringBuffer sb = new StringBuffer(text.length());

		int lineEnd;
		for (int lineStart = 0; lineStart <= text.length(); lineStart = lineEnd + 1) {
			if ((lineEnd = text.indexOf('\n', lineStart)) == -1) {
				lineEnd = text.length();
			}

			sb.append(wrapText(text.substring(lineStart, lineEnd), fontIdx, maxWidth));
			if (lineEnd < text.length()) {
				sb.append(text.charAt(lineEnd));
			}
		}

		return sb.toString();
	}

	/**
	 * Returns the earliest match of any listed char at or after start, or -1 if there is none.
	 */
	private static int indexOfAny(String text, String chars, int start) {
		int first = text.length();

		for (int index = chars.length(); --index >= 0;) {
			int found;
			if ((found = text.indexOf(chars.charAt(index), start)) > 0) {
				first = Math.min(found, first);
			}
		}

		return first < text.length() ? first : -1;
	}

	/**
	 * Recurses on the text after each match, so the replacement text is never searched again.
	 */
	private static String replaceAll(String text, String target, String replacement) {
		int found;
		return (found = text.indexOf(target)) < 0 ? text : (new StringBuffer()).append(text.substring(0, found)).append(replacement).append(replaceAll(text.substring(found + target.length()), target, replacement)).toString();
	}

	private static String formatArgs(String format, String[] args) {
		// Argument markers are replaced from the highest number down, so "%12" is consumed before
		// "%1" could match its first two characters.
		format = replaceAll(format, "%%", "%");

		for (int index = args.length; --index >= 0;) {
			format = replaceAll(format, (new StringBuffer()).append("%").append(Integer.toString(index + 1)).toString(), args[index]);
		}

		return format;
	}

	private static String formatOne(String format, String arg) {
		return replaceAll(replaceAll(format, "%%", "%"), "%1", arg);
	}

	public static final String formatInt(String format, int value) {
		return formatOne(format, Integer.toString(value));
	}

	private static String formatIntPair(String format, int v1, int v2) {
		return formatPair(format, Integer.toString(v1), Integer.toString(v2));
	}

	public static final String formatPair(String format, String a1, String a2) {
		return replaceAll(replaceAll(replaceAll(format, "%%", "%"), "%1", a1), "%2", a2);
	}

	/**
	 * The header word only marks the slot as loaded. The grid size comes from tilesetColumns
	 * (columns) and tilesetRows (rows), and the tile size is the image size divided by them; e.g.
	 * a 64×32 image with 8 columns and 2 rows gives 8×16 tiles. A zero count throws inside the try
	 * and leaves the slot half set.
	 */
	private static final void loadTileset(int idx, int resId) {
		try {
			InputStream stream = openResource(resId);
			tileStrips[idx + 0] = readHeaderWord(stream);
			stream.close();
			loadImage(resId, resId);
			int columns = tilesetColumns[idx];
			int rows = tilesetRows[idx];
			tileStrips[idx + 110] = resId;
			tileStrips[idx + 22] = columns;
			tileStrips[idx + 44] = rows;
			tileStrips[idx + 66] = imageWidth(resId) / columns;
			tileStrips[idx + 88] = imageHeight(resId) / rows;
		} catch (Exception ignored) {
		}

	}

	private static void unloadTile(int idx) {
		tileStrips[idx + 0] = 0;
		releaseImage(tileStrips[idx + 110]);
	}

	public static final int getTileWidth(int idx) {
		return tileStrips[idx + 66];
	}

	public static final int getTileHeight(int idx) {
		return tileStrips[idx + 88];
	}

	/**
	 * Tiles are numbered row by row; e.g. tile 7 with 5 columns of 8×10 tiles reads from (16, 10).
	 */
	public static final void drawTile(int idx, Graphics g, int tile, int x, int y) {
		int srcX = tile % tileStrips[idx + 22] * tileStrips[idx + 66];
		int srcY = tile / tileStrips[idx + 22] * tileStrips[idx + 88];
		drawImagePart(tileStrips[idx + 110], g, srcX, srcY, tileStrips[idx + 66], tileStrips[idx + 88], x, y, 20);
	}

	public static final int ensureTile(int resId) {
		int tileIdx = resId - 15;
		if (tileStrips[tileIdx + 0] == 0) {
			loadTileset(tileIdx, resId);
		}

		return tileIdx;
	}

	/**
	 * Each argument is written to two fields: x to cameraTargetX and anchorX, and y to cameraTargetY
	 * and anchorY.
	 */
	private static void setCameraTarget(int x, int y) {
		cameraTargetX = x;
		cameraTargetY = y;
		anchorX = x;
		anchorY = y;
	}

	/*
	 * Runs the game's shared static state and its deferred resource pipeline. Commands are 32-bit ints
	 * put into a 64-slot ring buffer. Their upper half picks an action: load or release images,
	 * sounds, animations, tiles, tilesets or sprites, step through the map stream, read the save
	 * record, or start a fade. The queue helpers build fixed sequences for startup, menu, level, HUD
	 * and cleanup, and returnToMainMenu and enterCampaignMap chain them before a screen transition. Around this
	 * sit a timed effect that fires handleCommand when it ends, camera clamping, music switching,
	 * settings kept in a RecordStore, reads from packed resource archives, and text wrapping and
	 * scrolling in 16.16 fixed point.
	 */

    /**
     * Centres a 128x149 pixel view on the target. Example: cameraTargetX = 5 << 16 gives (5*65536*12) >>
     * 16 = 60 px, then 60 - 64 = -4, which is clamped to 0 at the map's left edge.
     */
    private static final void updateCamera() {
        int camW = 128;
        int camH = 149;
        int tileSize = 12;

        int maxX = mapWidth * tileSize - camW;
        int camX = ((cameraTargetX * tileSize) >> 16) - (camW / 2);
        // Keeps the view's left edge within 112 px (128 - 16) of the anchor's pixel position on
        // either side; the vertical check below uses 130 px (149 - 19).
        if (cameraClampOff == 0) camX = clampInt(camX, ((anchorX * tileSize) >> 16) - (camW - 16), ((anchorX * tileSize) >> 16) + (camW - 16));
        // The map clamp runs after the anchor clamp, so the map edge wins when the two limits
        // conflict.
        viewLeft = clampInt(camX, 0, maxX);

        int maxY = mapHeight * tileSize - camH;
        int camY = ((cameraTargetY * tileSize) >> 16) - (camH / 2);
        if (cameraClampOff == 0) camY = clampInt(camY, ((anchorY * tileSize) >> 16) - (camH - 19), ((anchorY * tileSize) >> 16) + (camH - 19));
        viewTop = clampInt(camY, 0, maxY);
    }

    private static boolean isCheatMessageShown() {
        return (cheatMessageTime > 0);
    }

    /**
     * The fade's starting value becomes the effect's count and its target becomes the effect's
     * flag mask; when the fade ends, updateEffect calls handleCommand(20, from). A target of 64
     * gets 1500 time units and any other target gets 1000.
     */
    private static void startFade(int line, int mask) {
        startEffect(20, line, mask, (mask == 64) ? 1500 : 1000);
    }

    private static void startFadeAt(int type, int line, int mask) {
        startEffect(20, line, mask, (mask == 64) ? 1500 : 1000);
    }

    /**
     * A nonzero timer starts a countdown of duration units in mode 2. A zero timer sets mode 0 and
     * runs handleCommand at once, so the command fires either now or when the countdown ends,
     * never twice.
     */
    private static void startEffect(int command, int line, int mask, int duration) {
        if (mask != 0) {
            effectFlags = mask;
            effectCommand = command;
            effectLine = line;
            effectDuration = duration;
            effectTimeLeft = duration;
            effectMode = 2;
        } else {
            effectFlags = mask;
            effectCommand = command;
            effectLine = line;
            effectDuration = 0;
            effectTimeLeft = 0;
            effectMode = 0;
            handleCommand(effectCommand, effectLine);
        }
    }

    /**
     * True only while a countdown is still running and the stored mask shares at least one bit
     * with flag.
     */
    private static boolean hasEffectFlag(int flag) {
        return (effectTimeLeft > 0) && ((effectFlags & flag) != 0);
    }

    /**
     * Returns progress as a 16.16 fraction. Example, mode 2 with effectDuration 1000 and effectTimeLeft 250:
     * (750 << 16) / 1000 = 49152, that is 0.75. Mode 0 returns 0 before any division.
     */
    private static final int effectProgress() {
        if (effectMode == 1) return (effectTimeLeft << 16) / effectDuration;
        if (effectMode == 2) return ((effectDuration - effectTimeLeft) << 16) / effectDuration;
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

        effectTimeLeft = maxInt(effectTimeLeft - GameCanvas.getFrameInterval(), 0);
        if (effectTimeLeft == 0) {
            // Setting mode 0 before calling handleCommand means that a new effect started inside
            // handleCommand is not cleared afterwards.
            if (effectMode == 2) {
                effectMode = 0;
                handleCommand(effectCommand, effectLine);
            } else {
                effectMode = 0;
            }
        }
    }

    /**
     * currentMusic is the current music id (-1 means none) and soundActive mirrors whether sound is
     * on. The track is requested again when sound is on and stopped when it is off.
     */
    public static final void restartMusic() {
        if (currentMusic != -1 && soundActive) {
            requestSound(loadSound(currentMusic), -1);
            return;
        }
        if (currentMusic != -1) {
            stopPlayer(loadSound(currentMusic));
        }
    }

    /**
     * Asking for the track that is already current does nothing, so repeated calls never restart
     * it. A different id stops the old player first. Passing -1 stops music and remembers that
     * none is selected.
     */
    private static void setMusic(int id) {
        if (currentMusic != -1 && id != currentMusic) {
            stopPlayer(loadSound(currentMusic));
        }
        if (currentMusic != id) {
            currentMusic = id;
            if (id != -1 && soundActive) {
                requestSound(loadSound(currentMusic), -1);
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
        actionQueue[queueWrite] = command;
        queueWrite = (queueWrite + 1) % 64;
        // commandsDone goes back to zero whenever a command is added.
        commandsDone = 0;
        // Example: queueWrite 2 and queueRead 60 give wrapIndex(-58, 0, 64): -58 % 64 is -58,
        // and adding 64 gives 6 unread entries.
        commandsQueued = wrapIndex(queueWrite - queueRead, 0, 64);
    }

    private static void showLoadingScreen(int style, int transition) {
        // loadingStyle is set before showScreen runs on the slot returned by
        // allocSlot(4).
        int slot = allocSlot(4);
        loadingStyle = style;
        showScreen(slot, transition);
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
            // Animation data slots start at resource 57: op 57 clears slot 0 of both animFrames
            // and animData.
            int idx = op - 57;
            animFrames[idx] = null;
            animData[idx] = null;
            return;
        }
        if (type == 0xB0000) {
            unloadSprite(op);
            return;
        }
        if (type == 0xF0000) {
            // Op 52 maps to slot 0. If loaded, each byte listed in frameImageData for the slot is passed,
            // offset by 37, to unloadSprite, walking from the last byte to the first. After that
            // the slot's sub-frame count at idx + 20, spriteData and frameCoordinates are cleared.
            int idx = op - 52;
            if (spriteData[idx] != null) {
                int n = frameImageData[idx].length;
                while (--n >= 0) {
                    unloadSprite(37 + frameImageData[idx][n]);
                }
            }
            frameInfo[idx + 20] = 0;
            spriteData[idx] = null;
            frameCoordinates[idx] = null;
            return;
        }
        if (type == 0xC0000) {
            // Font ids start at 62, so 0xC003E clears font 0. A status of -2 also unloads the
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
            ensureSprite(op);
            return;
        }
        if (type == 0x100000) {
            prepareFrame(op);
            return;
        }
        if (type == 0x50000) {
            ensureFont(op);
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
                // Op 0 makes the loaded map and attributes active, using tile 19 as the tileset.
                // Op 1 turns off the anchor clamp, sets the camera from position 0,0, and then
                // targets the node of currentMap.
                switch (op) {
                    case 0: {
                        mapTileset = ensureTile(19);
                        activeMapWidth = mapWidth;
                        activeMapHeight = mapHeight;
                        activeMapBytes = mapBytes;
                        activeAttrBytes = attrBytes;
                        break;
                    }
                    case 1: {
                        cameraClampOff = 1;
                        setCameraTarget(0, 0);
                        updateCamera();
                        setCameraTarget(levelNodeX[currentMap], levelNodeY[currentMap]);
                        break;
                    }
                    default:
                        break;
                }
                // Any op of this type, including unknown ones, fires the pending map event when
                // one is set.
                if (pendingPrompt != -1) {
                    selectPrompt(pendingPrompt);
                }
                return;
            }
            if (type == 0x60000) {
                ensureTile(op);
                return;
            }
            // Reads settings first and then the save record. The record starts with a version
            // byte; a zero byte means no save and leaves all other saved fields unchanged. After
            // it come stage, three stage flag arrays, total, three item flag arrays, two byte
            // arrays, spawn index and time, read in that fixed order.
            if (command == 2) {
                loadSettings();
                RecordStore store = null;
                playMode = 0;
                try {
                    store = RecordStore.openRecordStore("SaveGameStore", false);
                    byte[] record = store.getRecord(1);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                    if ((playMode = in.readByte()) != 0) {
                        gold = in.readInt();
                        isCollected = readBooleans(in);
                        isOpened = readBooleans(in);
                        isTriggered = readBooleans(in);
                        checkpointGold = in.readInt();
                        checkpointCollected = readBooleans(in);
                        checkpointOpened = readBooleans(in);
                        checkpointTriggered = readBooleans(in);
                        levelStates = readBytes(in);
                        checkpointLevelStates = readBytes(in);
                        currentMap = in.readInt();
                        checkpointMap = in.readInt();
                    }
                    in.close();
                    store.closeRecordStore();
                    return;
                } catch (Exception e) {
                    playMode = 0;
                    try {
                        store.closeRecordStore();
                        return;
                    } catch (Exception e1) {
                        return;
                    }
                }
            }
            if (command == 12) {
                loadLevelData();
                return;
            }
            if (command == 13) {
                clearPaths();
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
     * Loads tile 36, images 4, 5, 11, 12 and 13 and font 62, and requests track 68 before and
     * after tiles 25, 20, 22, 30 and 27.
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
     * Puts the loading screen (style 0: logo and bar) in slot 0, the slot startApp shows first,
     * and queues the start-up loads and then command 3, the fade to the language list. The fade is
     * queued, not started at once, because showing the slot with code 0 ends a running effect and
     * the loading screen runs no command while one runs.
     */
    private static void loadResources() {
        elementTypes[0] = 4;
        elementHandlers[0] = -1;
        loadingStyle = 0;
        queueStartupCommands();
        queueCommand(3);
    }

    /**
     * Releases exactly what queueStartupCommands loaded, with each load type swapped for its
     * release type: 0x1 to 0xE, 0x5 to 0xC, 0x8 to 0x9 and 0x6 to 0xD.
     */
    private static final void queueMenuReleases() {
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
    private static final void queueTableLoads() {
        queueCommand(0x10006);
        queueCommand(0x10007);
        queueCommand(0x5003F);
        queueCommand(0x50040);
        queueCommand(0x60016);
        queueCommand(0x60022);
        queueCommand(0x20000 | 68 + matchGameType);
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
        queueCommand(0x80000 | 68 + matchGameType);
    }

    /**
     * Releases the level loads. All five animation slots (52 to 56 and 57 to 61) are freed
     * whatever variants the actors used, so this is correct for any actor set.
     */
    private static final void queueTableReleases() {
        queueCommand(0xE0006);
        queueCommand(0xE0007);
        queueCommand(0xC003F);
        queueCommand(0xC0040);
        queueCommand(0xD0016);
        queueCommand(0xD0022);
        queueCommand(0x90000 | 68 + matchGameType);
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
     * and those run in order with tile loads between them. resetInputStateAll runs right away when
     * queueing, not when the commands execute, and track 69 is started last.
     */
    private static final void queueMapLoads() {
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
        resetInputStateAll();
        queueCommand(0x80045);
    }

    /**
     * The field clears here happen at once, while the queued releases run later, so nothing
     * executed from the queue may rely on helpLines, mapBytes or attrBytes still being set.
     */
    private static final void queueMapReleases() {
        queueCommand(0x90045);
        queueCommand(0xE0004);
        queueCommand(0xE0005);
        queueCommand(13);
        helpLines = null;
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
    private static void returnToMainMenu(int transitionFlags) {
        setMusic(-1);
        if (gameMode2 == 1) {
            queueMapReleases();
        } else {
            queueTableReleases();
            resetScreenState();
        }
        if (gameLoaded) {
            levelNodeX = null;
            levelNodeY = null;
            levelExits = null;
            levelGameTypes = null;
            levelStakes = null;
            levelRules = null;
            levelRewards = null;
            levelMaxBetUnits = null;
            levelOpponentCounts = null;
            opponentMoney = null;
            opponentTraits = null;
            clearPaths();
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
        helpLines = null;
        queueCommand(1);
        inputMode = 0;
        skipCommands(10);
        queueStartupCommands();
        queueCommand(4);
        showLoadingScreen(1, transitionFlags);
    }

    /**
     * Switches to play: it releases the menu resources, collects garbage, loads the HUD and map,
     * and queues fade 10 before a transition with screen 160.
     */
    private static void enterCampaignMap() {
        setMusic(-1);
        queueMenuReleases();
        queueCommand(1);
        inputMode = 1;
        queueMapLoads();
        queueCommand(10);
        showLoadingScreen(1, 160);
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
     * stopAllSounds runs before soundActive changes, and restartMusic then replays the current
     * track only if sound is now on.
     */
    private static void toggleSound() {
        soundEnabled = !soundEnabled;
        stopAllSounds();
        soundActive = soundEnabled;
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
     * Keeps the first playerCount entries distinct. If another slot already holds avatar, that slot
     * takes this slot's old value, like a swap. Example: {0,1,2,3}, playerCount 2, assignAvatar(0,1)
     * gives {1,0,2,3}.
     */
    private static void assignAvatar(int player, int avatar) {
        for (int i = playerCount; --i >= 0;) {
            if (playerAvatars[i] == avatar) {
                playerAvatars[i] = playerAvatars[player];
                break;
            }
        }
        playerAvatars[player] = avatar;
    }

    private static boolean hasAvatar(int index) {
        return playerAvatars[index] != -1;
    }

    /**
     * Defaults are set first, so a missing store keeps them all. A short record keeps every value
     * read before the failure. Strings are loaded for language 0 here; the stored languageIndex is
     * put into the field without reloading the strings.
     */
    private static void loadSettings() {
        loadStrings(0);
        soundEnabled = false;
        playerCount = 2;
        for (int i = 4; --i >= 0;) {
            playerAvatars[i] = i;
        }
        gameModeSelection = 1;
        quickGameType = 0;
        quickOpponents = 1;
        quickStartMoney = 1000;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("SettingsStore", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            languageIndex = in.readInt();
            // Each stored number is clamped to its allowed range, so a bad record can only produce
            // in-range settings.
            playerCount = clampInt(in.readInt(), 1, 4);
            for (int i = 4; --i >= 0;) {
                playerAvatars[i] = clampInt(in.readInt(), 0, 3);
            }
            gameModeSelection = clampInt(in.readInt(), 0, 2);
            quickGameType = clampInt(in.readInt(), 0, 2);
            quickOpponents = clampInt(in.readInt(), 1, 3);
            quickStartMoney = clampInt(in.readInt(), 1000, 10000);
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
            out.writeInt(playerCount);
            for (int i = 4; --i >= 0;) {
                out.writeInt(playerAvatars[i]);
            }
            out.writeInt(gameModeSelection);
            out.writeInt(quickGameType);
            out.writeInt(quickOpponents);
            out.writeInt(quickStartMoney);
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
        textBoxWidth = width;
        textFont = ensureFont(fontId);
        textLines = split(wrapMultiline(text, textFont, width), '\n');
        // Rounds the visible height down to whole lines. Example: 100 px with 14 px lines becomes
        // 98.
        visibleHeight -= visibleHeight % fontHeight(textFont);
        int total = 0;
        for (int i = 0; i < textLines.length; i++) {
            String line = textLines[i];
            // Right-aligned "|" lines share the previous line's row, so they add nothing to the
            // total height.
            if (line != null && !line.startsWith("|")) {
                total += fontHeight(textFont);
            }
        }
        textTotalHeight = total;
        textVisibleHeight = minInt(visibleHeight, total);
        textScroll = 0;
        textAlign = align;
    }

    private static void setupTextDefault(String text, int width, int visibleHeight, int align) {
        setupText(62, text, width, visibleHeight, align);
    }

    /**
     * textScroll counts lines in 16.16 fixed point. Example: 12 px lines and textScroll
     * 0x18000 (1.5 lines) start at row 1 with baseY = y - 6. Two extra rows are drawn to cover
     * partly visible lines at the top and bottom.
     */
    private static void drawText(Graphics graphics, int x, int y, boolean clip) {
        if (clip) {
            graphics.setClip(x, y, textBoxWidth, textVisibleHeight);
        }
        int lineHeight = fontHeight(textFont);
        int start = textScroll >> 16;
        int end = minInt(textLines.length, start + 2 + textVisibleHeight / lineHeight);
        int baseY = y - (((textScroll - (start << 16)) * lineHeight) / 65536);
        for (int row = start; row < end; row++) {
            String line = textLines[row];
            if (line != null) {
                // A "|" line steps back one row, and end grows by one because the line uses no new
                // vertical space.
                if (line.startsWith("|")) {
                    baseY -= fontHeight(textFont);
                    end = minInt(textLines.length, end + 1);
                    // The anchors 24, 20 and 17 match the Graphics values RIGHT|TOP, LEFT|TOP and
                    // HCENTER|TOP.
                    drawString(textFont, graphics, line.substring(1), x + textBoxWidth, baseY, 24);
                } else if (textAlign == 4) {
                    drawString(textFont, graphics, line, x, baseY, 20);
                } else {
                    drawString(textFont, graphics, line, x + textBoxWidth / 2, baseY, 17);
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
    private static int textTotalLines() {
        return (textTotalHeight << 16) / fontHeight(textFont);
    }

    private static int textWindowLines() {
        return (textVisibleHeight << 16) / fontHeight(textFont);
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
    private static int wrapIndex(int value, int lower, int upper) {
        value = lower + (value - lower) % (upper - lower);
        return (value >= lower) ? value : (value + (upper - lower));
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
        int sum = 0;
        for (int j = 1; j <= n; j++) sum += j;
        return sum;
    }

    /**
     * Lays out four (x, y) points on the 128x149 screen: left-middle, top-centre, right-middle and
     * bottom-centre of image 6, which is centred above a band two sprite-29 heights tall.
     * buttonPositions shifts each point by sprite 34's size plus fixed 7 and 15 px margins, and
     * diceBaseX and diceBaseY centre sprite 21 on the image.
     */
    private static void initLayout() {
        int img = ensureImage(6);
        int w = imageWidth(img);
        int h = imageHeight(img);
        int tile = ensureTile(29);
        int fontH = getTileHeight(tile) << 1;
        int space = (149 - fontH - h) / 2;
        anchorPoints = new int[]{(128 - w) / 2, space + h / 2, 64, space,
            (w + 128) / 2, space + h / 2, 64, space + h};
        tile = ensureTile(34);
        int pw = getTileWidth(tile);
        int ph = getTileHeight(tile);
        buttonPositions = new int[]{anchorPoints[0] + 7 - pw / 2, anchorPoints[1] - ph / 2 - 15,
        anchorPoints[2] - pw / 2 - 15, anchorPoints[3] + 7 - ph / 2,
        anchorPoints[4] - 7 - pw, anchorPoints[5] - ph / 2 - 15,
        anchorPoints[6] - pw / 2 - 15, anchorPoints[7] - 7 - ph};
        tile = ensureTile(21);
        int dw = getTileWidth(tile);
        int dh = getTileHeight(tile);
        diceBaseX = (128 - dw) / 2;
        diceBaseY = space + (h - dh) / 2;
        resetScreenState();
    }

	/*
	 * Holds the game's shared static state and implements two subsystems: composite frames built from
	 * sprite parts, and the menu screens with the dispatcher that reacts to their choices. A frame is
	 * read from a resource into parallel arrays by loadFrame, loaded on first use by prepareFrame, and
	 * drawn by drawFrame, which places each part under one of eight transforms and an anchor. Each
	 * menu screen follows one call order: create the header with createMessageElement, create the
	 * list with createListElement under the same number, fill the list, restore the selection,
	 * attach it with setChildElement, link keys with setKeyTarget, then showScreen.
	 * handleCommand receives a menu number and a chosen line value and either mutates settings or
	 * starts a fade whose targets reappear as the line values matched under command 20.
	 */

	// reads one frame definition: size, sprite list, sub-frame layouts and flags
	private static final void loadFrame(int id, DataInputStream dis) throws IOException {
		// Stream order is width, height, image count, sub-frame count, image indices, then per
		// sub-frame a part count and its shorts, two more bytes, and finally eight flag bytes per
		// sub-frame.
		frameInfo[id + 0] = dis.readUnsignedByte();
		frameInfo[id + 5] = dis.readUnsignedByte();
		int count = dis.readUnsignedByte();

		// The count is stored before the arrays are filled, and prepareFrame treats a nonzero
		// value here as already loaded.
		int subFrameCount = frameInfo[id + 20] = dis.readUnsignedByte();
		dis.readFully(frameImageData[id] = new byte[count]);
		spriteData[id] = new byte[subFrameCount];
		frameCoordinates[id] = new short[subFrameCount][];
		for (int i = 0; i < subFrameCount; i++) {
			// Part counts are signed bytes, and each part takes four shorts; for example, a count
			// of 3 reads 12 shorts.
			int shortCount = (spriteData[id][i] = dis.readByte()) << 2;
			frameCoordinates[id][i] = new short[shortCount];
			for (int i0 = 0; i0 < shortCount; i0++)
				frameCoordinates[id][i][i0] = dis.readShort();
		}
		frameInfo[id + 10] = dis.readUnsignedByte();
		frameInfo[id + 15] = dis.readUnsignedByte();
		// Eight flag bytes per sub-frame, so 4 sub-frames read 32 bytes.
		count = subFrameCount << 3;
		dis.readFully(frameFlags[id] = new byte[count]);
	}

	public static final void drawFrame(int id, Graphics g, int subFrame, int x, int y,
			int anchor, int transform) {
		byte imageData[] = frameImageData[id];
		// The id here indexes the arrays directly, so callers pass the value prepareFrame returns,
		// not the resource number. Width and height are already swapped for transforms 4 to 7, so
		// the anchor adjustment uses the size as drawn.
		int width = getFrameWidth(id, transform);
		int height = getFrameHeight(id, transform);
		// RIGHT shifts left by the full width and HCENTER by half; for example, a width 30 frame
		// anchored HCENTER at x=100 starts at x=85.
		int x0 = x;
		if ((anchor & Graphics.RIGHT) != 0)
			x0 -= width;
		else if ((anchor & Graphics.HCENTER) != 0)
			x0 -= width >> 1;
		int y0 = y;
		if ((anchor & Graphics.BOTTOM) != 0)
			y0 -= height;
		else if ((anchor & Graphics.VCENTER) != 0)
			y0 -= height >> 1;
		// Start past the last group; each iteration steps back four shorts, so 2 parts read
		// indices 7,6,5,4 and then 3,2,1,0, drawing parts last to first.
		int x1 = spriteData[id][subFrame] << 2;
		short spriteDefinition[] = frameCoordinates[id][subFrame];
		for (int j = x1 / 4; --j >= 0;) {
			// The part's image index selects an entry of the frame's image list, and that entry
			// plus 37 is what ensureSprite resolves, matching the preload in prepareFrame.
			int sprite = ensureSprite(37 + imageData[spriteDefinition[--x1]]);
			short cell = spriteDefinition[--x1];
			short offsetX = spriteDefinition[--x1];
			short offsetY = spriteDefinition[--x1];
			int x2;
			// Transforms 2 and 3 mirror horizontally: a 32 wide frame with an 8 wide sprite at
			// offsetX 4 places the part at 20. Transforms 4 to 7 take x from the y offset,
			// mirrored against the frame height for 5 and 7.
			switch (transform) {
			case 2:
			case 3:
				x2 = frameInfo[id + 0] - getSpriteWidth(sprite) - offsetX;
				break;

			case 4:
			case 6:
				x2 = offsetY;
				break;

			case 5:
			case 7:
				x2 = frameInfo[id + 5] - getSpriteHeight(sprite) - offsetY;
				break;

			default:
				x2 = offsetX;
				break;
			}
			int y2;
			// The vertical position follows the same scheme: 1 and 3 mirror against the height, 4
			// and 5 use offsetX, and 6 and 7 mirror offsetX against the frame width.
			switch (transform) {
			case 1:
			case 3:
				y2 = frameInfo[id + 5] - getSpriteHeight(sprite) - offsetY;
				break;

			case 4:
			case 5:
				y2 = offsetX;
				break;

			case 6:
			case 7:
				y2 = frameInfo[id + 0] - getSpriteWidth(sprite) - offsetX;
				break;

			default:
				y2 = offsetY;
				break;
			}
			// The transform is also passed to the part itself, so each sprite is flipped or
			// rotated in place, consistent with its mirrored position.
			drawFrameTransformed(sprite, g, cell, x0 + x2, y0 + y2, transform);
		}
	}

	// getting frame attributes (not bitmap)
	public static final int getFrameWidth(int id, int n) {
		// Transforms 4 to 7 exchange the axes, so the stored height is reported as the width; 0 to
		// 3 keep the stored size.
		return (n == 4 || n == 5 || n == 6 || n == 7) ? frameInfo[id + 5]
				: frameInfo[id + 0];
	}

	public static final int getFrameHeight(int id, int n) {
		return (n == 4 || n == 5 || n == 6 || n == 7) ? frameInfo[id + 0]
				: frameInfo[id + 5];
	}

	// loads a frame definition on first use and makes sure its sprites are loaded
	public static final int prepareFrame(int id) {
		// Resource numbers start at 52, so subtracting it gives the array index; the resource is
		// reopened with the original number.
		id -= 52;
		// A zero sub-frame count means not yet loaded, so a frame that really has no sub-frames is
		// reread on every call.
		if (frameInfo[id + 20] == 0) {
			try {
				DataInputStream stream = new DataInputStream(openResource(id + 52));
				loadFrame(id, stream);
				stream.close();
			} catch (Exception ex) {
			}
			// Touches every image the frame uses, with the same +37 offset as drawFrame, so
			// drawing does not have to resolve them first.
			for (int i = frameImageData[id].length; --i >= 0;) {
				ensureSprite(37 + frameImageData[id][i]);
			}
		}
		return id;
	}

	private static void showGameModeMenu(int transitionFlags) {
		String options[] = { labels[15], labels[16], labels[17] };

		// The header and the slot share menu number 12, the same number handleCommand matches to
		// read back the game-mode selection.
		int menu = createMessageElement(12, null);
		setupMenuSlot = createListElement(12);
		// Each label is paired with the value at the same position in the id array; those values
		// are what arrive as the line argument.
		setListItems(options, gameModeMenuValues);
		setListIndex(gameModeSelection);
		// The list slot is attached to the header item before showScreen puts the item on top.
		setChildElement(menu, setupMenuSlot);
		// Links position 1 of the item to line value 10, which several handleCommand branches
		// match explicitly.
		setKeyTarget(menu, 1, 10);
		showScreen(menu, transitionFlags);
	}

	private static void showTableScreen(int time) {
		int gameMenu = allocSlot(1);
		showScreen(gameMenu, 64);
	}

	private static void showMapScreen(int time) {
		int gameMenu = allocSlot(7);
		showScreen(gameMenu, 64);
	}

	private static void showInGameMenu(int time) {
		String options[] = { labels[19], labels[20], labels[21], labels[22] };
		int menu = createMessageElement(4, null);
		// In this menu, inGameMenuSlot holds the in-game menu's list slot and inGameMenuIndex its
		// remembered selection, which command 4 stores back.
		inGameMenuSlot = createListElement(4);
		setListItems(options, inGameMenuValues);
		setListIndex(inGameMenuIndex);
		setChildElement(menu, inGameMenuSlot);
		setKeyTarget(menu, 1, 10);
		showScreen(menu, time);
	}

	private static void showLanguageMenu(boolean main, int time) {
		int i;
		int header = createMessageElement(0, null);
		int slot = createListElement(0);
		int ids[] = new int[5];
		for (i = 0; i < 5; ++i)
			ids[i] = i + 51;
		// The list values are 51 to 55, and commands 0 and 1 subtract 51 from them to get a
		// language index.
		setListItems(languageNames, ids);
		setListIndex(languageIndex);
		setChildElement(header, slot);
		showScreen(header, 64);
	}

	private static void showMainMenu(int time) {
		String options[] = { labels[23], labels[20], labels[21], labels[24],
				labels[25], labels[26] };
		int menu = createMessageElement(3, null);
		mainMenuSlot = createListElement(3);
		setListItems(options, mainMenuValues);
		setListIndex(mainMenuIndex);
		setChildElement(menu, mainMenuSlot);
		setKeyTarget(menu, 1, 15);
		showScreen(menu, time);
	}

	/**
	 * Rebuilt after the sound toggle or language change so that the two entries show the current
	 * state.
	 */
	private static void buildOptionsList() {
		String options[] = {
				formatOne(labels[27], soundEnabled ? labels[28]
						: labels[29]),
				formatOne(labels[30], languageNames[languageIndex]) };
		// Every entry carries a soundIds value, and command 5 matches 42 for the sound toggle
		// and 45 for the language change.
		setListItems(options, soundIds);
	}

	private static void showTextDialog(int menuId, String text, int time) {
		int format;
		int dialog = createMessageElement(menuId, null);
		showHeaderLogo = true;
		format = beginChoice(null, new String[] { text }, 0, 1);
		setChildElement(dialog, format);
		setKeyTarget(dialog, 0, 14);
		setKeyTarget(dialog, 1, 15);
		showScreen(dialog, time);
	}

	private static void showHelpMenu(int menuId) {
		int dialog = createMessageElement(menuId, labels[31]);
		showHeaderLogo = false;
		int format = beginChoice(new String[] { labels[32],
				labels[33], labels[34], labels[35], labels[36],
				labels[37] }, new String[] { labels[38], labels[39],
				labels[40], labels[41], labels[42], labels[43] }, 1, 4);
		setChildElement(dialog, format);
		setKeyTarget(dialog, 1, 10);
		showScreen(dialog, 160);
	}

	private static final void buildPlayerList() {
		// Two fixed rows precede one row per player, so player i sits at list position i+2, the
		// position handleCommand selects.
		String rows[] = new String[2 + playerCount];
		final int[] values = new int[2 + playerCount];
		rows[0] = labels[49];
		values[0] = 1;
		rows[1] = formatArgs(labels[50], new String[] { Integer
				.toString(playerCount) });
		// Value 25 marks the player-count row and 26+i the row of player i; command 13 turns these
		// back into a count change or a slot.
		values[1] = 25;
		for (int i = 0; i < playerCount; i++) {
			rows[i + 2] = formatArgs(labels[51], new String[] {
					Integer.toString(i + 1),
					hasAvatar(i) ? (Indicator
							.getCharacterShortName(playerAvatars[i]))
							: labels[52] });
			values[i + 2] = 26 + i;
		}
		setListItems(rows, values);
	}

	private static void showPlayerListMenu(int time) {
		int menu = createMessageElement(13, null);
		playerListSlot = createListElement(13);
		buildPlayerList();
		setChildElement(menu, playerListSlot);
		setKeyTarget(menu, 1, 10);
		showScreen(menu, time);
	}

	private static final void buildQuickSetupList() {
		String items[] = { formatOne(labels[53], getGameName(quickGameType)),
				formatOne(labels[54], Integer.toString(quickOpponents)),
				formatOne(labels[55], Integer.toString(quickStartMoney)),
				labels[56] };
		// In mode 2 the entry with item value 31 is dropped, so the arrays are one shorter.
		int count = items.length;
		boolean skipOpponentsRow = (gameMode == 2);
		if (skipOpponentsRow)
			count--;
		String visible[] = new String[count];
		int[] values = new int[count];
		// Filling from the end with a pre-decremented index keeps the original order while
		// skipping; for example, 4 items minus one skipped fill positions 2, 1, 0.
		for (int j = items.length; --j >= 0;) {
			if (skipOpponentsRow && itemIds[j] == 31)
				continue;
			visible[--count] = items[j];
			values[count] = itemIds[j];
		}
		setListItems(visible, values);
	}

	// puts the given slot on top and starts its transition
	private static void showScreen(int slot, int transitionFlags) {
		// A code of 0 means no delay, 64 gives 1500 and any other value 1000; showScreen(menu,
		// 160), for instance, sets both timers to 1000.
		int delay = (transitionFlags != 0 ? (transitionFlags != 64 ? 1000 : 1500) : 0);
		// Only one screen is kept, so the previous slot is released before it is replaced.
		if (activeScreens[0] != STATE_NONE)
			releaseSlot(activeScreens[0]);
		activeScreens[0] = slot;
		if (transitionFlags != 0) {
			effectFlags = transitionFlags;
			effectDuration = delay;
			effectTimeLeft = delay;
			effectMode = 1;
		} else {
			effectFlags = transitionFlags;
			effectDuration = 0;
			effectTimeLeft = 0;
			effectMode = 0;
		}
	}

	// handles the entry "line" chosen in menu "command"
	private static void handleCommand(int command, int line) {
		// Command numbers equal the header numbers given to createMessageElement by the show
		// methods, so command 3 is the main menu.
		if (command == 3) {
			// Storing the selection lets showMainMenu restore the same entry on the next visit.
			mainMenuIndex = getListIndex();
			if (line == 1) {
				startFade(267, 60);
			} else if (line == 2) {
				startFade(252, 36);
			} else if (line == 3) {
				startFade(250, 160);
			} else if (line == 4) {
				startFade(251, 160);
			} else if (line == 5) {
				startFade(266, 160);
			} else {
				startFade(253, 60);
			}
		} else if (command == 18) {
			if (line == 14) {
				startFade(316, 160);
			} else {
				startFade(315, 160);
			}
		} else if (command == 19) {
			if (line == 14) {
				startFade(311, 160);
			} else {
				startFade(268, 288);
			}
		} else if (command == 12) {
			// The selection is saved before the chosen line decides the hint level and the next
			// screen.
			gameModeSelection = getListIndex();
			saveSettings();
			if (line == 20) {
				setGameMode(1);
				startFade(309, 60);
			} else if (line == 21) {
				setGameMode(3);
				if (playMode == 0) {
					startFade(311, 160);
				} else {
					startFade(314, 160);
				}
			} else if (line == 22) {
				setGameMode(2);
				startFade(305, 60);
			} else {
				startFade(255, 60);
			}
		} else if (command == 15) {
			if (line == 1) {
				saveSettings();
				if (gameMode == 2) {
					Player[] roster = new Player[playerCount];
					// The first player always gets type 3, and player k uses playerTypes at this
					// offset plus k; with 3 players the offset is triangleSum(1) - 1.
					int typeOffset = triangleSum(roster.length - 2) - 1;
					for (int seat = roster.length; --seat >= 0;) {
						roster[seat] = new Player("player" + (seat + 1), 0,
								(seat == 0 ? 3 : playerTypes[typeOffset + seat]),
								quickStartMoney, playerAvatars[seat]);
					}
					matchGameType = quickGameType;
					maxBetUnits = 3;
					actors2 = roster;
					tableRule = -1;
				} else {
					setupQuickGame(quickGameType, quickOpponents, quickStartMoney);
				}
				startFade(300, 160);
			} else if (line == 30) {
				quickGameType = wrapIndex(quickGameType + 1, 0, 3);
				buildQuickSetupList();
			} else if (line == 31) {
				quickOpponents = wrapIndex(quickOpponents + 1, 1, 4);
				buildQuickSetupList();
			} else if (line == 32) {
				quickStartMoney = wrapIndex(quickStartMoney + 1000, 1000, 11000);
				buildQuickSetupList();
			} else if (line == 10) {
				saveSettings();
				if (gameMode == 2) {
					startFade(305, 60);
				} else {
					startFade(267, 60);
				}
			}
		} else if (command == 8) {
			if (line == 14) {
				startFade(285, 288);
			} else {
				startFade(277, 60);
			}
		} else if (command == 17) {
			if (line == 12) {
				assignAvatar(playerSlot, avatarSpriteIndex);
				startFade(302, 288);
			}
		} else if (command == 13) {
			if (line == 1) {
				// Start is refused while any player has no setting; the cursor jumps to that
				// player's row (j+2) instead.
				for (int j = 0; j < playerCount; j++) {
					if (!hasAvatar(j)) {
						setListIndex(j + 2);
						return;
					}
				}
				saveSettings();
				startFade(309, 60);
			} else if (line == 10) {
				startFade(267, 60);
			} else if (line == 25) {
				// The newest player's avatar is cleared to -1 if any earlier player who has a
				// setting already uses it, which prevents duplicates among the players.
				playerCount = wrapIndex(playerCount + 1, 2, 5);
				int j = playerCount - 1;
				do {
					if (--j < 0)
						break;
					if (hasAvatar(j) && playerAvatars[j] == playerAvatars[playerCount - 1]) {
						playerAvatars[playerCount - 1] = -1;
					}
				} while (true);
				buildPlayerList();
			} else if (line >= 26) {
				playerSlot = (line - 26);
				startFade(304, 160);
			}
		} else if (command == 11) {
			if (line == 14) {
				// Sounds are stopped and destroyApp runs its cleanup before notifyDestroyed tells
				// the platform the MIDlet has finished.
				stopAllSounds();
				instance.destroyApp(false);
				GameMidlet.instance.notifyDestroyed();
			} else {
				startFade(255, 60);
			}
		} else if (command == 5) {
			if (line == 10) {
				saveSettings();
				choiceIndex = 0;
				if (isDefaultInputMode()) {
					startFade(255, 60);
				} else {
					startFade(277, 60);
				}
			} else if (line == 42) {
				toggleSound();
				buildOptionsList();
			} else if (line == 45) {
				// Languages cycle modulo 5, so index 4 wraps to 0.
				loadStrings((languageIndex + 1) % 5);
				buildOptionsList();
			}
		} else if (command == 6 || command == 7) {
			startFadeAt(20, 256, 288);
		} else if (command == 9) {
			startFadeAt(20, 258, 288);
		} else if (command == 0) {
			loadStrings(line - 51);
			saveSettings();
			startFade(50, 60);
		} else if (command == 1) {
			if (line != 10) {
				loadStrings(line - 51);
			}
			startFade(252, 60);
		} else if (command == 2) {
			if (line == 14) {
				toggleSound();
			}
			startFadeAt(20, 255, 60);
		} else if (command == 4) {
			inGameMenuIndex = getListIndex();
			if (line == 10 || line == 0) {
				startFade(307, 64);
			} else if (line == 2) {
				startFade(252, 60);
			} else if (line == 3) {
				startFade(259, 160);
			} else if (line == 6) {
				inGameMenuIndex = 0;
				startFade(260, 60);
			}
		} else if (command == 14) {
			startFade(264, 288);
		} else if (command == 20) {
			// These line values are the same targets handed to startFade and startFadeAt in the
			// branches above.
			if (line == 255) {
				showMainMenu(60);
			} else if (line == 256) {
				showMainMenu(288);
			} else if (line == 279) {
				showMainMenu(64);
			} else if (line == 277) {
				showInGameMenu(60);
			} else if (line == 257) {
				showInGameMenu(60);
			} else if (line == 258) {
				showInGameMenu(288);
			} else if (line == 41) {
				showTextDialog(2, labels[62], 64);
			} else if (line == 261) {
				showLanguageMenu(false, 64);
			} else if (line == 50) {
				showTextDialog(2, labels[62], 60);
			} else if (line == 266) {
				// Queues a fixed command sequence and then switches screen through the queue, not
				// through showScreen.
				queueCommand(65536);
				queueCommand(65537);
				queueCommand(65538);
				queueCommand(1);
				skipCommands(12);
				queueCommand(11);
				showLoadingScreen(1, 160);
			} else if (line == 265) {
				int menu = createMessageElement(14, labels[18]);
				showHeaderLogo = false;
				int slot = allocSlot(9);
				elementHandlers[slot] = 14;
				captionScroll = 0;
				captionScrollTarget = 0;
				caption = labels[285];
				textLines = null;
				extrasRightPush = 0;
				extrasLeftPush = 0;
				setChildElement(menu, slot);
				setKeyTarget(menu, 1, 10);
				showScreen(menu, 160);
			} else if (line == 264) {
				queueCommand(917504);
				queueCommand(917505);
				queueCommand(917506);
				queueCommand(1);
				skipCommands(12);
				inputMode = 0;
				queueCommand(4);
				showLoadingScreen(1, 288);
			} else if (line == 250) {
				showHelpMenu(6);
			} else if (line == 259) {
				showHelpMenu(9);
			} else if (line == 260) {
				showTextDialog(8, labels[63], 60);
			} else if (line == 251) {
				int menu = createMessageElement(7, labels[44]);
				showHeaderLogo = false;
				int choice = beginChoice(new String[] { labels[45],
						labels[46] }, new String[] { labels[47],
						labels[48] }, 1, 4);
				setChildElement(menu, choice);
				setKeyTarget(menu, 1, 10);
				showScreen(menu, 160);
			} else if (line == 252) {
				int menu = createMessageElement(5, null);
				optionsListSlot = createListElement(5);
				buildOptionsList();
				setListIndex(0);
				setChildElement(menu, optionsListSlot);
				setKeyTarget(menu, 1, 10);
				showScreen(menu, 36);
			} else if (line == 253) {
				showTextDialog(11, labels[64], 60);
			} else if (line == 285) {
				returnToMainMenu(288);
			} else if (line == 286) {
				returnToMainMenu(64);
			} else if (line == 267) {
				showGameModeMenu(60);
			} else if (line == 268) {
				showGameModeMenu(288);
			} else if (line == 300) {
				setMusic(-1);
				queueMenuReleases();
				queueCommand(1);
				inputMode = 1;
				initLayout();
				prepareMatch();
				queueTableLoads();
				queueCommand(5);
				showLoadingScreen(1, 160);
			} else if (line == 313) {
				setMusic(-1);
				queueTableReleases();
				helpLines = null;
				queueCommand(1);
				inputMode = 1;
				queueMapLoads();
				queueCommand(10);
				showLoadingScreen(1, 64);
			} else if (line == 305) {
				showPlayerListMenu(60);
			} else if (line == 302) {
				showPlayerListMenu(288);
				// After the team menu is shown, the first player without a setting becomes the
				// active slot and is selected; otherwise the row with value 1 is selected.
				for (int j = 0; j < playerCount; j++) {
					if (!hasAvatar(j)) {
						playerSlot = j;
						setListIndex(j + 2);
						return;
					}
				}
				selectRowByValue(playerListSlot, 1);
			} else if (line == 304) {
				int menu = createMessageElement(17, "Avatar");
				showHeaderLogo = false;
				int slot = allocSlot(6);
				elementHandlers[slot] = 17;
				// The avatar screen starts from this player's current frame, and its slot is kept
				// in avatarMenuSlot for later input.
				avatarSpriteIndex = clampInt(playerAvatars[playerSlot], 0, 3);
				avatarRightPush = 0;
				avatarLeftPush = 0;
				setAvatarCaption(Indicator
						.getCharacterName(avatarSpriteIndex));
				avatarMenuSlot = slot;
				setChildElement(menu, avatarMenuSlot);
				setKeyTarget(menu, 0, 12);
				showScreen(menu, 160);
			} else if (line == 306) {
				showInGameMenu(64);
			} else if (line == 307) {
				gameLoaded = false;
				// With gameMode2 2 and roundPhase 5, messagePage is stepped back before the current
				// line is shown again.
				if (gameMode2 == 2) {
					if (roundPhase == 5) {
						messagePage--;
						showCurrentLine();
					}
					showTableScreen(64);
				} else if (gameMode2 == 1) {
					showMapScreen(64);
				}
			} else if (line == 308) {
				showMapScreen(64);
			} else if (line == 309) {
				int menu = createMessageElement(15, null);
				quickGameMenuSlot = createListElement(15);
				buildQuickSetupList();
				selectRowByValue(quickGameMenuSlot, 1);
				setChildElement(menu, quickGameMenuSlot);
				setKeyTarget(menu, 1, 10);
				showScreen(menu, 60);
			} else if (line == 310) {
				setMusic(-1);
				queueMapReleases();
				queueCommand(1);
				initLayout();
				prepareMatch();
				queueTableLoads();
				queueCommand(5);
				showLoadingScreen(1, 64);
			} else if (line == 311) {
				// A new run resets the three 3-entry flag arrays and the gold to 100, and sets
				// mode 1 with pendingPrompt 3 before entering the menu.
				gold = 100;
				isCollected = new boolean[3];
				isOpened = new boolean[3];
				isTriggered = new boolean[3];
				loadStartLevel();
				saveCheckpoint();
				playMode = 1;
				writeSaveGame();
				gameMode2 = 1;
				pendingPrompt = 3;
				enterCampaignMap();
			} else if (line == 317) {
				restoreCheckpoint(false);
			} else if (line == 316) {
				restoreCheckpoint(true);
			} else if (line == 312) {
				showTableScreen(64);
			} else if (line == 314) {
				int menu = createMessageElement(18, labels[57]);
				showHeaderLogo = false;
				// The funds check picks one whole set of result data (flags, title, number and
				// map) from either the collected or the alternate fields, never a mix.
				boolean enough = hasSavedProgress();
				boolean[] values = enough ? isCollected : checkpointCollected;
				String name = enough ? labels[58] : labels[59];
				int n = enough ? gold : checkpointGold;
				String levelName = getLevelName(enough ? currentMap : checkpointMap);
				int slot = allocSlot(8);
				captionText = name;
				savedLevelName = levelName;
				highlightFlags = values;
				savedGoldText = "" + n;
				detailAlign = 4;
				detailScroll = 0;
				detailScrollTarget = 0;
				textLines = null;
				setChildElement(menu, slot);
				setKeyTarget(menu, 0, 14);
				setKeyTarget(menu, 1, 15);
				showScreen(menu, 160);
			} else if (line == 315) {
				int menu = createMessageElement(19, labels[60]);
				showHeaderLogo = false;
				int n = beginChoice(null, new String[] { labels[61] }, 0, 4);
				setChildElement(menu, n);
				setKeyTarget(menu, 0, 14);
				setKeyTarget(menu, 1, 15);
				showScreen(menu, 160);
			}
		}
	}

	/*
	 * Lays out and paints a 128x149 menu screen for a MIDlet: tiled wallpaper with a second scrolling
	 * layer, a title bar, sliced text panels and framed boxes, a paged help-text view, and a fixed
	 * table of ten dialog-element slots. Positions and progress values are 16.16 fixed point, with
	 * 65536 as one full unit and `>> 16` giving pixels. updateScrollPosition must run each frame
	 * before drawBackground, which reads wallpaperScrollX and groundScrollX. setWrappedText has to fill helpLines
	 * before drawPagedText, isLastPage or retreatPage use them. Panels are cut from image 11 using the
	 * three boxBorders heights.
	 */


	/**
	 * Height reserved above the text area, nonzero only when the top slot is a type 3 element:
	 * baseY plus the header logo height plus 2 when showHeaderLogo is set, otherwise titleBarHeight when
	 * messageTitle exists.
	 */
	private static int getHeaderHeight() {
		int screen;
		if ((screen = activeScreens[0]) != STATE_NONE && elementTypes[screen] == 3) {
			if (showHeaderLogo) {

				int logo = ensureImage(IMG_HEADER_LOGO);
				return baseY + imageHeight(logo) + 2;
			}
			if (messageTitle != null) {

				return titleBarHeight;
			}
		}
		return 0;
	}


	private static int availableHeight() {
		// With bottomPad 10 and a 30 pixel caption area this gives 149 - 10 - 30 = 109 pixels.
		return 149 - bottomPad - getHeaderHeight();
	}
	private static int getScrollX() {
		if (hasEffectFlag(0x80)) {
			// 0x800000 is 128<<16, one screen width; flag 0x80 slides toward the left, and
			// otherwise the 0x100 progress slides toward the right.
			return scaleOffset(0, -0x800000, effectProgressFor(0x80)) >> 16;
		}
		return scaleOffset(0, 0x800000, effectProgressFor(0x100)) >> 16;
	}
	private static int getScrollOffset() {
		// effectMode 2 keeps the slide direction; every other mode mirrors it.
		if (effectMode == 2) {
			return getScrollX();
		}
		return -getScrollX();
	}

	private static void drawSoftKey(Graphics graphics, int target, int side) {
		int scrollX;
		int moveValue = effectProgressFor(0x20);
		// flags always contains 0x20, so posY below always ends up at 0x95 - 2 = 147.
		int flags = 0x20 | side;
		int frame;
		int img;
		int tileW = getTileWidth(img = ensureTile(20));
		if (moveValue == 0) {
			scrollX = 0;
		} else if (moveValue < 0x4000) {
			// slide out during the first quarter
			scrollX = -lerpFixed(0, tileW, 4 * moveValue);
		} else {
			// slide back for the remaining three quarters
			scrollX = lerpFixed(0, tileW * 3 + 3, divFixed(moveValue - 0x4000, 0xC000));
		}
		int posX;
		// Flag 8 anchors the tile to the right edge at 125 - tileW; otherwise it sits 3 pixels
		// from the left, and scrollX moves it outward in both cases.
		if ((flags & 8) != 0) {
			posX = 0x7d - tileW + scrollX;
		} else {
			posX = 3 - scrollX;
		}
		int posY = 0x95;
		if ((flags & 0x20) != 0) {
			posY -= 2;
		}
		boolean oriSRC = false;
		if (oriSRC) {
			frame = target == 16 ? 1 : 0;
		} else {
			// Maps the state value to a tile frame; any state not listed uses frame 3.
			switch (target) {
				case 11:
					frame = 0;
					break;
				case 10:
					frame = 1;
					break;
				case 7:
				case 15:
					frame = 2;
					break;
				case 16:
					frame = 4;
					break;
				case 45:
				case 42:
					frame = 5;
					break;

				default:
					frame = 3;
			}
		}
		// posY is the bottom edge, so the tile's height is subtracted to draw from its top.
		drawTile(img, graphics, frame, posX, posY - getTileHeight(img));
	}

	private static void drawHeaderLogo(Graphics graphics, int shineProgress) {
		int logo, picture;
		int offsetX = getScrollOffset();
		// Centres the header logo horizontally and then shifts it by the current slide offset;
		// 0x14 below is TOP|LEFT.
		int x = offsetX + (128 - imageWidth(logo = ensureImage(IMG_HEADER_LOGO))) / 2;
		int y = baseY;
		picture = ensureImage(IMG_LOGO_PICTURE);
		int nextX = x + 12;
		int nextY = y + 8;
		drawImage(picture, graphics, nextX, nextY, 0x14);
		// The shine runs only during the first third of shineProgress: shineProgress 0x4000 becomes 0xC000, while
		// anything above 21845 skips it.
		if ((shineProgress *= 3) <= 65536) {
			int spriteW = imageWidth(picture);
			int spriteH = imageHeight(picture);
			int mask = spriteH / 2;
			// The sweep spans spriteW + spriteH pixels, so the streak enters at one corner and
			// fully leaves at the other.
			int offset = scaleOffset(0, spriteW + spriteH << 16, shineProgress) >> 16;
			int i = 0, j = offset;
			graphics.setClip(nextX, nextY, spriteW, spriteH);
			// diagonal shine sweeping across the sprite
			for (; i < spriteH + mask && j >= 0; j--, i += 2) {
				drawLineColor(graphics, nextX + j, nextY + minInt(i, spriteH), nextX + j,
						nextY + maxInt(0, i - mask), 0xFFFFFF);
			}
		}
		// Restores the full-screen clip before the header logo is drawn over the picture.
		graphics.setClip(0, 0, 128, 149);
		drawImage(logo, graphics, x, y, 0x14);
	}

	private static void drawBackground(Graphics graphics) {
		int wallpaper, bottomLayer;
		int imgW = imageWidth(wallpaper = ensureImage(9));
		// wallpaperScrollX lies between minus one wallpaper width and 0, so starting there always covers
		// the left edge.
		for (int i = wallpaperScrollX >> 16; i < 128; i += imgW) {
			drawImage(wallpaper, graphics, i, 0, 0x14);
		}
		fillRectColor(graphics, 0, imageHeight(wallpaper), 128, 149 - imageHeight(wallpaper), 0xC21100);
		bottomLayer = ensureImage(10);
		for (int i = (groundScrollX >> 16) - 60; i < 128; i += 128) {
			// Anchor 36 is BOTTOM|LEFT, which sits the layer on the screen's bottom edge; groundScrollX
			// within -128..0 makes the start -188..-60, and steps of 128 cover the width.
			drawImage(bottomLayer, graphics, i, 149, 36);
		}
	}

	private static void drawScrollbarThumb(Graphics graphics, int x, int y, int width, int height, int top,
			int bottom, int color) {
		// top and bottom are 16.16 fractions of height: height 100, top 16384 and bottom 32768 put
		// the thumb from y+25 to y+50.
		int sy = y + height * top / 65536, ey = y + height * bottom / 65536;
		// The outline is a 5 pixel wide track with open corners; color is passed as the blend
		// argument for the outline, the track fill and the thumb.
		graphics.setColor(blendColor(0x33240F, 0x55370F, color));
		graphics.drawLine(x, y + 1, x, y + height - 1);
		graphics.drawLine(x + 4, y + 1, x + 4, y + height - 1);
		graphics.drawLine(x + 1, y, x + 4 - 1, y);
		graphics.drawLine(x + 1, y + height, x + 4 - 1, y + height);
		fillRectColor(graphics, x + 1, y + 1, 3, height - 1, blendColor(0x2C1D08, 0x55370F, color));
		color = blendColor(0xBAAF82, 0x55370F, color);
		fillRectColor(graphics, x + 1, sy + 1, 3, ey - sy - 1, color);
		drawLineColor(graphics, x + 2, sy, x + 4 - 2, sy, color);
		drawLineColor(graphics, x + 2, ey, x + 4 - 2, ey, color);
	}

	private static void drawCenteredText(Graphics g, String text, int y, int width, boolean selected, int sx) {
		drawScrolledText(g, text, y, 96, selected, sx, 0);
	}

	private static void drawScrolledText(Graphics g, String text, int y, int width, boolean selected, int sx,
			int fade) {

		int imgStar, imgH;

		imgH = imageHeight(imgStar = ensureImage(13));
		if (fade > 0) {
			int clipTop = y - imgH;
			// While fading, clips from the top of the star icons downward so nothing above them is
			// painted.
			g.setClip(0, clipTop, 128, 149 - clipTop);
		}
		// The row rises by iconSize as fade goes from 0 to two thirds of 65536; fade*3/2 reaches
		// the 65536 cap at about 43691.
		y = scaleOffset(y << 16, y - GameMidlet.iconSize << 16, minInt(fade * 3 / 2, 65536));
		y >>= 16;
		// Anchor 0x11 is TOP|HCENTER, centring the stars at x 32 and 96 above the panel.
		drawImage(imgStar, g, sx + 32, y - imgH, 0x11);
		drawImage(imgStar, g, sx + 96, y - imgH, 0x11);
		drawTextPanel(g, text, y, width, selected, sx, fade);
	}

	private static void drawTextRow(Graphics g, String text, int y, int width, boolean selected, int sx) {
		drawTextPanel(g, text, y, width, selected, sx, 0);
	}

	private static void drawFittedText(Graphics graphics, int font, String text, int x, int y, int fitWidth,
			boolean allowScroll) {
		int scrollFraction, txtWid;
		// Text that fits is centred within fitWidth; otherwise a 2 pixel margin is kept on each
		// side.
		if ((txtWid = stringWidth(font, text)) <= fitWidth) {
			drawString(font, graphics, text, x + (fitWidth - txtWid) / 2, y, 0x14);
		} else {
			fitWidth -= 4;
			x += 2;
			// text too wide: scroll it back and forth inside the clip
			int abs = absValue(marqueePhase - 65536);
			scrollFraction = allowScroll ? clampInt(abs * 3 / 2 - 16384, 0, 65536) : 0;
			int originalClipX = graphics.getClipX();
			int originalClipY = graphics.getClipY();
			int originalClipWidth = graphics.getClipWidth();
			int originalClipHeight = graphics.getClipHeight();
			// Only the horizontal clip is narrowed, and the caller's clip is restored afterwards;
			// at i 65536 the text's right end meets the clip's right edge.
			graphics.setClip(x, originalClipY, fitWidth, originalClipHeight);
			drawString(font, graphics, text, lerpFixed(x, x - (txtWid - fitWidth), scrollFraction), y, 0x14);
			graphics.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
		}
	}

	private static void drawTextPanel(Graphics graphics, String pText, int pY, int width, boolean pIsSelected, int pX,
			int pFade) {

		int font = ensureFont(62);
		int nSlicedCard, nSlicedCardW;
		nSlicedCardW = imageWidth(nSlicedCard = ensureImage(11));
		// The panel is never wider than the card image; its left and right halves are each cut
		// from the matching edge of the card.
		width = minInt(width, nSlicedCardW);
		int nLeftX = (128 - width) / 2;
		int nRightX = nLeftX + width - 1;
		int nCompositeX = pX + nLeftX;
		int nCompositeRightX = pX + nRightX;
		if (pFade == 0) {
			drawImagePart(nSlicedCard, graphics, 0, 0, width / 2, boxBorders[0] + boxBorders[1], nCompositeX, pY,
					0x14);
			drawImagePart(nSlicedCard, graphics, nSlicedCardW - width / 2, 0, width / 2,
					boxBorders[0] + boxBorders[1], nCompositeRightX - width / 2, pY, 0x14);
		} else {
			// While fading, the top part shrinks from boxBorders[0] to 0.
			int cardHeight = scaleOffset(boxBorders[0] << 16, 0, minInt(pFade * 3 / 2, 65536)) >> 16;
			drawImagePart(nSlicedCard, graphics, 0, 0, width / 2, cardHeight, nCompositeX, pY, 0x14);
			drawImagePart(nSlicedCard, graphics, nSlicedCardW - width / 2, 0, width / 2, cardHeight,
					nCompositeRightX - width / 2, pY, 0x14);

			int scrollH = scaleOffset(boxBorders[1] << 16, 0, minInt(pFade * 3 / 2, 65536)) >> 16;
			// The bottom part is taken from its lower end, so as it shrinks the panel collapses
			// toward its top edge.
			int nScrollOffset = boxBorders[0] + boxBorders[1] - scrollH;
			drawImagePart(nSlicedCard, graphics, 0, nScrollOffset, width / 2, scrollH, nCompositeX, pY + cardHeight,
					0x14);
			drawImagePart(nSlicedCard, graphics, nSlicedCardW - width / 2, nScrollOffset, width / 2,
					scrollH, nCompositeRightX - width / 2, pY + cardHeight, 0x14);
		}
		int nCompositeTextY = pY + boxBorders[0];
		// Text disappears once pFade reaches 8192, before the card has fully collapsed.
		if (pFade < 8192) {
			drawFittedText(graphics, font, pText, (128 - width + 6) / 2 + pX,
					nCompositeTextY - fontHeight(font) / 2, width - 6, pIsSelected);
		}
		// The selected look adds corner tiles (frames 0 and 1 of tile 25) and three coloured lines
		// along the top and bottom edges between the corners.
		if (pIsSelected && pFade == 0) {
			int iSliceCorn, iSliceCornW;
			iSliceCornW = getTileWidth(iSliceCorn = ensureTile(25));
			int yy0 = nCompositeTextY - boxBorders[0];
			int rightCornerX = nCompositeRightX - iSliceCornW;
			drawTile(iSliceCorn, graphics, 0, nCompositeX, yy0);
			drawTile(iSliceCorn, graphics, 1, rightCornerX, yy0);
			int x0 = nCompositeX;
			int x1 = rightCornerX - 1;
			int[] contrastFrame = new int[] { 0x2D1D09, 0xF9EA57, 0x2D1D09 };
			int[] contrastBack = new int[] { 0x2D1D09, 0xF9D31E, 0x2D1D09 };
			int length = contrastFrame.length;
			while (--length >= 0) {
				drawLineColor(graphics, x0 + iSliceCornW, yy0 + length, x1, yy0 + length, contrastFrame[length]);
				drawLineColor(graphics, x0 + iSliceCornW, yy0 + boxBorders[0] + boxBorders[1] - 1 - length, x1,
						yy0 + boxBorders[0] + boxBorders[1] - 1 - length, contrastBack[length]);
			}
		}
	}

	private static int drawCenteredPanel(Graphics graphics, int pY, int pHeight) {
		int nSlicedCardW;
		nSlicedCardW = imageWidth(ensureImage(11));
		// Returns the height actually drawn, which is never less than boxBorders[0] +
		// boxBorders[1].
		return drawRepeatedPanel(graphics, (128 - minInt(panelWidth, nSlicedCardW)) / 2, pY, panelWidth,
				pHeight);
	}

	private static int drawRepeatedPanel(Graphics graphics, int nCompositeX, int pY, int nWidth, int nHeight) {
		int nSlicedCard, nSlicedCardW;
		nSlicedCardW = imageWidth(nSlicedCard = ensureImage(11));
		int targetH, middleLeft;
		targetH = maxInt(nHeight, boxBorders[0] + boxBorders[1]);

		// Example: borders 8, 6 and 10 with nHeight 40 leave 26 middle pixels, drawn as slices of
		// 10, 10 and 6, with the bottom part placed at pY+34.
		middleLeft = targetH - (boxBorders[0] + boxBorders[1]);
		int halfWidth = minInt(nWidth, nSlicedCardW) / 2;
		int nCompositeRightX = nCompositeX + halfWidth;
		int cy = pY + boxBorders[0];
		drawImagePart(nSlicedCard, graphics, 0, 0, halfWidth, boxBorders[0], nCompositeX, pY, 0x14);
		drawImagePart(nSlicedCard, graphics, nSlicedCardW - halfWidth, 0, halfWidth, boxBorders[0],
				nCompositeRightX, pY, 0x14);
		// repeat the middle slice until the requested height is filled
		while (middleLeft > 0) {
			// boxBorders[2] must be positive, or this loop never ends.
			int sliceH = middleLeft >= boxBorders[2] ? boxBorders[2] : middleLeft;
			drawImagePart(nSlicedCard, graphics, 0, boxBorders[0] + boxBorders[1], halfWidth, sliceH, nCompositeX,
					cy, 0x14);
			drawImagePart(nSlicedCard, graphics, nSlicedCardW - halfWidth, boxBorders[0] + boxBorders[1],
					halfWidth, sliceH, nCompositeRightX, cy, 0x14);
			middleLeft -= sliceH;
			cy += sliceH;
		}
		drawImagePart(nSlicedCard, graphics, 0, boxBorders[0], halfWidth, boxBorders[1], nCompositeX, cy, 0x14);
		drawImagePart(nSlicedCard, graphics, nSlicedCardW - halfWidth, boxBorders[0], halfWidth,
				boxBorders[1], nCompositeRightX, cy, 0x14);
		return targetH;
	}

	private static void drawTitle(Graphics graphics, String title) {
		if (title != null) {
			int scrollX = getScrollOffset();
			int image;
			drawImage(image = ensureImage(12), graphics, 32 + scrollX, 0, 0x11);
			drawImage(image, graphics, 96 + scrollX, 0, 0x11);
			// The title row is centred vertically in the titleBarHeight - iconSize band and moves with
			// the slide offset.
			drawTextRow(graphics, title, (titleBarHeight - iconSize) / 2, 128, true, scrollX);
		}
	}

	private static void updateScrollPosition() {
		int nImgWallpaper = imageWidth(ensureImage(9));
		if (hasEffectFlag(128)) {
			// The rate is 128 pixels per second: a 50 ms interval gives 6 pixels, shifted to
			// 16.16. Integer division truncates first, so intervals under 8 ms give no movement.
			int scroll = (128 * GameCanvas.getFrameInterval() / 1000) << 16;
			// Flag 128 moves the wallpaper left at a third of the rate and the bottom layer at
			// three quarters; wrapIndex keeps both within their ranges.
			wallpaperScrollX = wrapIndex(wallpaperScrollX - 1 * (scroll / 3), -nImgWallpaper << 16, 0);
			groundScrollX = wrapIndex(groundScrollX - scroll * 3 / 4, -8388608, 0);
		} else if (hasEffectFlag(256)) {
			int scroll = (128 * GameCanvas.getFrameInterval() / 1000) << 16;
			wallpaperScrollX = wrapIndex(wallpaperScrollX + 1 * (scroll / 3), -nImgWallpaper << 16, 0);
			groundScrollX = wrapIndex(groundScrollX + scroll * 3 / 4, -8388608, 0);
		} else {
			int scroll = (128 * GameCanvas.getFrameInterval() / 1000) << 16;
			// With no slide flag, only the wallpaper drifts, at a twentieth of the rate.
			wallpaperScrollX = wrapIndex(wallpaperScrollX - 1 * (scroll / 20), -nImgWallpaper << 16, 0);
		}
	}

	private static void drawFramedBox(Graphics graphics, int boxX, int boxY, int boxWidth, int boxHeight) {
		int slice, sliceW, sliceH, edgeEnd;
		// Frames 0 to 3 of tile 35 are the four corners; the edges between them are single
		// coloured lines.
		sliceW = getTileWidth(slice = ensureTile(35));
		sliceH = getTileHeight(slice);
		drawTile(slice, graphics, 0, boxX, boxY);
		drawTile(slice, graphics, 1, boxX + boxWidth - sliceW, boxY);
		drawTile(slice, graphics, 2, boxX, boxY + boxHeight - sliceH);
		drawTile(slice, graphics, 3, boxX + boxWidth - sliceW, boxY + boxHeight - sliceH);
		int edgeStart = boxX + sliceW;
		// An edge is drawn only when there is space left between the corners; abs here is the
		// right end of the horizontal edges.
		if ((edgeEnd = boxX + boxWidth - sliceW - 1) > edgeStart) {
			int[] upperColor = new int[] { 0xF9EA57 };
			int[] bottomColor = new int[] { 0xF9D31E };
			int length = upperColor.length;
			while (--length >= 0) {
				drawLineColor(graphics, edgeStart, boxY + length, edgeEnd, boxY + length, upperColor[length]);
				drawLineColor(graphics, edgeStart, boxY + boxHeight - 1 - length, edgeEnd, boxY + boxHeight - 1 - length,
						bottomColor[length]);
			}
		}
		edgeStart = boxY + sliceH;
		// sliceH is reused as the bottom end of the vertical edges.
		if ((sliceH = boxY + boxHeight - sliceH - 1) > edgeStart) {
			int[] leftColor = new int[] { 0xF9D31E };
			int[] rightColor = new int[] { 0xF9EA57 };
			int length = leftColor.length;
			while (--length >= 0) {
				drawLineColor(graphics, boxX + length, edgeStart, boxX + length, sliceH, leftColor[length]);
				drawLineColor(graphics, boxX + boxWidth - length - 1, edgeStart, boxX + boxWidth - length - 1, sliceH,
						rightColor[length]);
			}
		}
	}

	public static final void drawBoxFrame(Graphics graphics, int pX, int pY, int pWidth, int pHeight, int fillColor) {
		// The fill is inset by one pixel so the frame drawn on top covers its border.
		fillRectColor(graphics, pX + 1, pY + 1, pWidth - 2, pHeight - 2, fillColor);
		drawFramedBox(graphics, pX, pY, pWidth, pHeight);
	}

	private static boolean hasLines() {
		return helpLines != null;
	}

	private static void drawPagedText(Graphics graphics) {
		int nItemH, font;
		nItemH = fontHeight(font = ensureFont(63));
		int nFirst = firstLine;
		int nLast = nFirst + linesPerPage;
		// The content height is half a line of padding plus the visible lines: 12 pixel lines with
		// 8 shown give 102.
		int nTotalH = (nItemH / 2 + (nItemH * (minInt(helpLines.length - nFirst, linesPerPage))));
		int nY = (149 - nTotalH) / 2;
		int nX = (128 - panelInnerWidth) / 2;
		int nBoxH = nTotalH + 10;
		int nBoxY = nY - 5;
		int[] stripeColors = new int[] { 0x181818, 0x686028, 0x686028 };
		// The band spans the full width, with 5 pixels of margin above and below the text and
		// three stripe lines at each edge.
		fillRectColor(graphics, 0, nBoxY + stripeColors.length, 128, nBoxH - 2 * stripeColors.length, 0xE0E0C0);
		int length = stripeColors.length;
		while (--length >= 0) {
			drawLineColor(graphics, 0, nBoxY + length, 128, nBoxY + length, stripeColors[length]);
			drawLineColor(graphics, 0, nBoxY + nBoxH - length - 1, 128, nBoxY + nBoxH - length - 1,
					stripeColors[length]);
		}
		for (int i = nFirst; i < helpLines.length && i < nLast; i++) {
			drawString(font, graphics, helpLines[i], nX, nY, 0x14);
			nY += nItemH;
		}
		int arrows;
		arrows = ensureTile(18);
		int arrowW = getTileWidth(arrows);
		int arrowX = 5 - arrowW / 2;
		int arrowY = nY - (getTileHeight(arrows) - (nItemH / 2));

		// The up arrow (frame 1) appears once at least one full page has been passed. The right
		// arrow shows frame 0 while more lines follow and frame 2 on the last page.
		if (firstLine >= linesPerPage) {
			drawTile(arrows, graphics, 1, arrowX, arrowY);
		}
		drawTile(arrows, graphics, nLast < helpLines.length ? 0 : 2, nX + panelInnerWidth + arrowX,
				arrowY);
	}

	private static void setWrappedText(String pText) {
		int nFontHeight, font;
		nFontHeight = fontHeight(font = ensureFont(63));
		helpLines = split(wrapMultiline(pText, font, panelInnerWidth), '\n');
		// Pages fit into 99 pixels: a 12 pixel font gives 8 lines per page.
		linesPerPage = 99 / nFontHeight;
		firstLine = 0;
	}

	private static boolean isLastPage() {
		if (firstLine + linesPerPage >= helpLines.length) {
			return true;
		}
		return false;
	}

	private static boolean advancePage() {
		if (helpLines != null) {
			// Blank lines are skipped so a page never begins with one. The method returns true
			// once no lines remain.
			firstLine += linesPerPage;
			while (firstLine < helpLines.length
					&& (helpLines[firstLine] == null || helpLines[firstLine].length() == 0)) {
				firstLine++;
			}
			if (firstLine >= helpLines.length) {
				return true;
			}
			return false;
		}
		return false;
	}

	private static void retreatPage() {
		if (helpLines != null && firstLine >= linesPerPage) {

			// Steps back over blank lines before moving up a full page.
			while (firstLine > 0 && (helpLines[firstLine] == null || helpLines[firstLine].length() == 0)) {
				firstLine--;
			}
			firstLine -= linesPerPage;
		}
	}
	private static int allocSlot(int type) {
		int slot;
		slot = 10;
		// Searches from slot 9 down to 0 and takes the first free one, returning -1 when all ten
		// are in use.
		while (--slot >= 0) {
			if (elementTypes[slot] == 0) {
				elementTypes[slot] = type;
				// elementHandlers is reset for the new slot, but childElements is left as it was.
				elementHandlers[slot] = -1;
				break;
			}
		}
		return slot;
	}

	private static void releaseSlot(int nSlot) {

		if (elementTypes[nSlot] == 3) {
			// A type 3 slot first releases its linked slot, so chains are freed recursively.
			if (childElements[nSlot] != -1) {
				releaseSlot(childElements[nSlot]);
				childElements[nSlot] = -1;
			}
		} else if (elementTypes[nSlot] == 4) {

			// Image 3 is released only for loading style 0.
			if (loadingStyle == 0) {
				releaseImage(3);
			}
		} else if (elementTypes[nSlot] == 5) {
			choiceLabels = cachedCaptions = textLines = null;
		}
		// Setting the type to 0 frees the slot, so releasing it again skips the special cases.
		elementTypes[nSlot] = 0;
	}

	/*
	 * Draws every screen of the game from one static renderer: paintElement looks up the element type
	 * of a state and runs the matching painter. The painters cover the dice table with its actors and
	 * hands, a list, a nested frame, two loading bars, a scrolling choice box, a dialog, a scrolled
	 * board, a panel and an arrow caption box. Every painter reads static fields shared with the rest
	 * of the class, such as actors, table dice, timers and layout sizes, so those must be set before
	 * a frame is painted. Nested frames recurse back into paintElement. Painters that change the clip
	 * or the translation reset it to the full 128 by 149 area, so later layers draw in screen space.
	 */

    /**
     * Paints one state by dispatching on elementTypes[state]. Case 3 can call back into this
     * method for a nested state. The graphics context is left with the full clip and no net
     * translation.
     */
    private static void paintElement(int element, Graphics graphics) {
        switch (elementTypes[element]) {
            case 1: {
                // The background goes down first, then the table image centred at x 64. Everything
                // after this is layered on top in call order.
                drawImage(ensureImage(7), graphics, 0, 0, 20);
                drawImage(ensureImage(6), graphics, 64, anchorPoints[3], 17);
                if (isLiarsDiceGame()) {
                    // Walks the actors from last to first and skips any that are inactive.
                    int i = actors.length;
                    while (--i >= 0) {
                        if (actors[i].active) {
                            // While roundPhase is 3, each actor starts 200 ticks after the
                            // previous one and takes 400 ticks, giving a 16.16 fraction clamped to
                            // 0..65536. Example: actor 1 at modeTimer 400 gives (200<<16)/400 =
                            // 32768, half way. Shift binds looser than minus, so the subtraction
                            // happens before the shift.
                            int flightProgress = roundPhase == 3 ? clampInt((modeTimer - i * 400 / 2 << 16) / 400, 0, 65536) : 0;
                            Player s = actors[i];
                            int dir = s.view.direction;
                            int cupTile = ensureTile(34);
                            int dx = buttonPositions[dir << 1];
                            int dy = buttonPositions[(dir << 1) + 1];
                            // The tile box used for the bounce is 60 percent of the real tile
                            // size.
                            int th = 6 * getTileHeight(cupTile) / 10;
                            int tw;
                            int x = lerpFixed((tw = 6 * getTileWidth(cupTile) / 10) / 4, tw * 13 / 4, flightProgress);
                            // The interpolated value is wrapped into the tile width, then turned
                            // into its absolute distance from the middle. As x sweeps past several
                            // widths, this gives a back-and-forth offset around the seat position.
                            x = dx - tw / 4 + absValue(tw / 2 - wrapIndex(x, 0, tw));
                            int y = lerpFixed(th / 4, th * 9 / 4, flightProgress);
                            y = dy - th / 4 + absValue(th / 2 - wrapIndex(y, 0, th));
                            int cupFrame = 0;
                            // Frame 1 shows the hand, but only once the flight has ended
                            // (flightProgress == 0). It also needs no menu open, a matching game
                            // state, roundPhase 2 or 5, and a hand present. In mode two only the
                            // active actor qualifies, and only while turnBlocked is false;
                            // otherwise only the actor at direction 3 qualifies.
                            if (flightProgress == 0 && !hasLines() && (roundStage >= 3 && roundStage <= 6 || roundStage == 21 && queuedStage == 8)
                                    && (roundPhase == 2 || roundPhase == 5) && s.dice != null) {
                                if (isHotSeat()) {
                                    if (actors[activePlayer] == s && !turnBlocked) {
                                        cupFrame = 1;
                                    }
                                } else if (dir == 3) {
                                    cupFrame = 1;
                                }
                            }
                            // Game states 4 to 6 show every actor's hand regardless of the checks
                            // above.
                            if (roundStage >= 4 && roundStage <= 6) {
                                cupFrame = 1;
                            }
                            // frame 1 also shows the player's dice
                            drawTile(cupTile, graphics, cupFrame, x, y);
                            if (cupFrame == 1) {
                                int[] displayHand = s.dice;
                                // The dice are given the inverse of the actor's progress. When
                                // flightProgress is 0 they get the full 65536, and as it grows
                                // toward 65536 their progress falls toward 0.
                                int flightMaxProgress = 65536 - flightProgress;
                                if (displayHand != null) {
                                    int handCount = displayHand.length;
                                    int handCupTile;
                                    int cupW = getTileWidth(handCupTile = ensureTile(34));
                                    int cupH = getTileHeight(handCupTile);
                                    int btx = buttonPositions[dir << 1];
                                    int bty = buttonPositions[(dir << 1) + 1];
                                    int cupCentreX = btx + cupW / 2;
                                    int cupCentreY = bty + cupH / 2;
                                    int cardIndex = ensureTile(33);
                                    // In states 4 to 6, every die except one equal to
                                    // bidFace gets the frame 6 overlay.
                                    int hideC = roundStage >= 4 && roundStage <= 6 ? 1 : 0;
                                    // Directions 1 and 3 fan the hand horizontally, centred on
                                    // anchorPoints[2] at the actor's centre row. The other
                                    // directions stack it vertically, centred on anchorPoints[1].
                                    if (dir == 1 || dir == 3) {
                                        int cardW = getTileWidth(cardIndex);
                                        int tx = anchorPoints[2] - displayHand.length * cardW / 2;
                                        int i3 = handCount;
                                        while (--i3 >= 0) {
                                            // Dice of value 0 are empty slots and are not drawn,
                                            // but they still keep their place in the spacing.
                                            if (displayHand[i3] > 0) {
                                                int x2 = lerpFixed(cupCentreX, tx + i3 * cardW, flightMaxProgress);
                                                drawTile(cardIndex, graphics, displayHand[i3] - 1, x2, cupCentreY);
                                                if (hideC != 0 && displayHand[i3] != bidFace) {
                                                    drawTile(cardIndex, graphics, 6, x2, cupCentreY);
                                                }
                                            }
                                        }
                                    } else {
                                        int cardH = getTileHeight(cardIndex);
                                        int ty = anchorPoints[1] - displayHand.length * cardH / 2;
                                        int i3 = handCount;
                                        while (--i3 >= 0) {
                                            if (displayHand[i3] > 0) {
                                                int y2 = lerpFixed(cupCentreY, ty + i3 * cardH, flightMaxProgress);
                                                drawTile(cardIndex, graphics, displayHand[i3] - 1, cupCentreX, y2);
                                                if (hideC != 0 && displayHand[i3] != bidFace) {
                                                    drawTile(cardIndex, graphics, 6, cupCentreX, y2);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int diceTile = ensureTile(21);
                    int[] tableDice = scores;
                    // The slot offsets depend on the game type. scores, cellFilled and the chosen
                    // offset table must all cover the same number of slots.
                    int[] slotOffsets = isDice21Game() ? shakeOffsets : sparkOffsets;
                    // While dealing (roundPhase 3 or 4), filled slots are drawn in place. The only
                    // empty slot drawn is cellCursor, which shows a cursor flying in from the
                    // active actor's anchor.
                    if (roundPhase == 3 || roundPhase == 4) {
                        int rollTile = ensureTile(23);
                        Indicator view = actors2[activePlayer].view;
                        // An active actor without an indicator is treated as sitting at direction
                        // 3.
                        int cursorDirection = view != null ? view.direction : 3;
                        int fromX = anchorPoints[cursorDirection << 1];
                        int fromY = anchorPoints[(cursorDirection << 1) + 1];
                        int i3 = tableDice.length;
                        while (--i3 >= 0) {
                            if (tableDice[i3] == 0) {
                                if (i3 == cellCursor) {
                                    // The frame uses a clamp of 399, so it stays in 0..2 while the
                                    // progress reaches the full 65536 at 400. Example: modeTimer
                                    // 200 gives frame 1 and p 32768.
                                    int frame = 3 * clampInt(modeTimer, 0, 399) / 400;
                                    int p = (clampInt(modeTimer, 0, 400) << 16) / 400;
                                    // Both ends are moved into 16.16 fixed point for scaleOffset,
                                    // and the result is shifted back to pixels.
                                    int sx = scaleOffset(fromX << 16, (diceBaseX + slotOffsets[i3 << 1]) << 16, p) >> 16;
                                    int sy = scaleOffset(fromY << 16, (diceBaseY + slotOffsets[(i3 << 1) + 1]) << 16, p) >> 16;
                                    drawTile(rollTile, graphics, frame, sx, sy);
                                }
                            } else {
                                drawTile(diceTile, graphics, tableDice[i3] - 1, diceBaseX + slotOffsets[i3 << 1], diceBaseY + slotOffsets[(i3 << 1) + 1]);
                            }
                        }
                    } else if (allScoresSet()) {
                        int markerTile;
                        int markerW = getTileWidth(markerTile = ensureTile(29));
                        int markerH = getTileHeight(markerTile);
                        int i3 = tableDice.length;
                        while (--i3 >= 0) {
                            drawTile(diceTile, graphics, tableDice[i3] - 1, diceBaseX + slotOffsets[i3 << 1], diceBaseY + slotOffsets[(i3 << 1) + 1]);
                            // Frame 6 over the slot at selectedOption marks the current pick, but
                            // only while altList is active.
                            if (altList && i3 == selectedOption) drawTile(diceTile, graphics, 6, diceBaseX + slotOffsets[i3 << 1], diceBaseY + slotOffsets[(i3 << 1) + 1]);
                            if (cellFilled[i3]) {
                                // The marker is centred on the slot tile's bottom-right corner.
                                drawTile(markerTile, graphics, 2, diceBaseX + slotOffsets[i3 << 1] + getTileWidth(diceTile) - markerW / 2, diceBaseY + slotOffsets[(i3 << 1) + 1] + getTileHeight(diceTile) - markerH / 2);
                            }
                        }
                    }
                }
                int i2 = 0;
                // Actors are drawn after the dice, so they appear above them.
                while (i2 < actors.length) {
                    actors[i2].drawSeat(graphics);
                    i2++;
                }
                // The sum badge appears only outside liar's dice, with all scores set, in
                // dice 21.
                if (!isLiarsDiceGame() && allScoresSet() && isDice21Game()) {
                    String label;
                    if (scores == null) {
                        label = "";
                    } else {
                        int sum = 0;
                        int i5 = scores.length;
                        while (--i5 >= 0) {
                            if (cellFilled[i5]) {
                                sum += scores[i5];
                            }
                        }
                        // Sums the filled slots only. In state 2 the sum and its double are
                        // formatted: a sum of 7 passes 7 and 14. Other states show "+7". A sum of
                        // 0 leaves the label empty and no badge is drawn.
                        label = sum == 0 ? "" : roundStage == 2 ? formatIntPair(" %1*2 = %2", sum, sum << 1)
                                : new StringBuffer().append("+").append(sum).toString();
                    }
                    if (label != "") {
                        int iconTile;
                        int iconW = getTileWidth(iconTile = ensureTile(29));
                        int iconH = getTileHeight(iconTile);
                        int font = ensureFont(64);
                        int badgeY = anchorPoints[3] + 19;
                        int textW = stringWidth(font, label);
                        // Centres the icon and the text together around x 64. Example: text width
                        // 30 and icon width 10 start the icon at 44 and the text at 54, with the
                        // text centred vertically against the icon.
                        int badgeX = 64 - (textW + iconW) / 2;
                        drawTile(iconTile, graphics, 1, badgeX, badgeY);
                        drawString(font, graphics, label, badgeX + iconW, badgeY + (iconH - fontHeight(font)) / 2, 20);
                    }
                }
                // The overlay goes over the table, and the speech bubble and option row go over
                // the overlay.
                drawActors(graphics);
                if (messageActive) {
                    int talkerDir = player.view.direction;
                    int talkerX = marginSize;
                    Indicator view = player.view;
                    int portraitFrame = view != null ? view.variant : 4;
                    int portraitTile;
                    int portraitH = getTileHeight(portraitTile = ensureTile(36));
                    int portraitW = getTileWidth(portraitTile);
                    int bubbleY = 0;
                    // The bubble sits 15 pixels below the row for its direction. For direction 3
                    // it is raised above anchorPoints[7] by its own height, which is at least the
                    // arrow height plus 2.
                    switch (talkerDir) {
                        case 0:
                        case 2:
                            bubbleY = anchorPoints[1] + 15;
                            break;
                        case 1:
                            bubbleY = anchorPoints[3] + 15;
                            break;
                        case 3:
                            bubbleY = anchorPoints[7] - 15 - maxInt(textVisibleHeight, portraitH + 2);
                            break;
                        default:
                            break;
                    }
                    // A non-negative infoSlot replaces the wrapped text with the first info line
                    // followed by the die tile of that frame, each centred within the taller of
                    // the two row heights.
                    if (infoSlot >= 0) {
                        int smallDieTile;
                        int infoH = getTileHeight(smallDieTile = ensureTile(33));
                        int rowH = fontHeight(textFont);
                        int rowHeight = maxInt(infoH, rowH);
                        drawFramedPanel(graphics, talkerX, bubbleY, bubbleWidth, maxInt(textVisibleHeight, portraitH + 2), true, Player.bubbleArrowAnchors[talkerDir], portraitFrame);
                        int textX = talkerX + (portraitW + 2);
                        drawString(textFont, graphics, messagePages[0], textX, bubbleY + (rowHeight - rowH) / 2, 20);
                        int textWidth = stringWidth(textFont, messagePages[0]);
                        int dieX = textX + textWidth;
                        drawTile(smallDieTile, graphics, infoSlot, dieX, bubbleY + (rowHeight - infoH) / 2 + 1);
                    } else {
                        drawFramedPanel(graphics, talkerX, bubbleY, bubbleWidth, maxInt(textVisibleHeight, portraitH + 2), true, Player.bubbleArrowAnchors[talkerDir], portraitFrame);
                        drawText(graphics, talkerX + portraitW + 2, bubbleY, true);
                    }
                }
                // Focus step 2 hides the option row. Step 3 also prints a label for the
                // highlighted option one pixel above the bottom edge.
                if (focusStep != 2) {
                    drawOptionRow(graphics, options, selectedOption);
                    int[] optionList;
                    if (focusStep == 3 && (optionList = altList ? subOptions : options) != null) {
                        int optionId = optionList[selectedOption];
                        int buttonH = getTileHeight(ensureTile(22));
                        int labelY = 149 - buttonH - 1;
                        String optionLabel = labelForIndex(optionId);
                        // Some option types fill a number into their label. Type 8 uses the bet
                        // less the selected player's wager, 11 uses the balance, and 13 and 14 use
                        // the chosen bid quantity and face.
                        if (optionId == 8) {
                            optionLabel = formatInt(optionLabel, bet - optionSeat.wager);
                        } else if (optionId == 2) {
                            // If the player cannot cover the slider amount, the label switches to
                            // entry 11 with the balance. Otherwise the amount is bet times slider,
                            // so bet 20 with slider 3 shows 60.
                            if (optionSeat.isShortOf(sliderValue)) {
                                optionLabel = formatInt(labelForIndex(11), optionSeat.balance);
                            } else if (sliderValue == 1) {
                                optionLabel = formatInt(labels[233], bet);
                            } else {
                                optionLabel = formatInt(optionLabel, bet * sliderValue);
                            }
                        } else if (optionId == 11) {
                            optionLabel = formatInt(optionLabel, optionSeat.balance);
                        } else if (optionId == 13) {
                            optionLabel = formatInt(optionLabel, chosenBidQuantity);
                        } else if (optionId == 14) {
                            optionLabel = formatInt(optionLabel, chosenBidFace);
                        }
                        drawString(ensureFont(64), graphics, optionLabel, 1, labelY, 36);
                    }
                }
                // The menu is drawn last so it covers the whole scene.
                if (hasLines()) {
                    drawPagedText(graphics);
                }
                return;
            }
            case 2:
                drawList(element, graphics);
                return;

            case 3: {
                // A nested frame draws its own background only when messageBackdrop is set, then the
                // optional title.
                if (messageBackdrop) {
                    drawBackground(graphics);
                }
                if (messageTitle != null) drawTitle(graphics, messageTitle);
                if (showHeaderLogo) {
                    int progress = effectProgressFor(4);
                    int frame = ensureImage(IMG_HEADER_LOGO);
                    int offsetX = getScrollOffset();
                    int strip = ensureImage(12);
                    int hFrame = imageHeight(frame);
                    int hStrip = imageHeight(strip);
                    // The strip rests so its bottom is 2 pixels below the frame image. Its upward
                    // slide grows with the effect progress, and the clip keeps the strip from
                    // showing above its rest row.
                    int stripY = baseY + hFrame + 2 - hStrip;
                    int stripDrawY = lerpFixed(0, hStrip, progress);
                    graphics.setClip(0, stripY, 128, stripY + hStrip);
                    drawImage(strip, graphics, offsetX + 32, stripY - stripDrawY, 17);
                    drawImage(strip, graphics, offsetX + 128 - 32, stripY - stripDrawY, 17);
                    // Resets the full clip before the nested state is painted.
                    graphics.setClip(0, 0, 128, 149);
                }
                // The nested state is painted between the strip and the carousel, so the carousel
                // draws over it.
                if (childElements[element] != -1) {
                    paintElement(childElements[element], graphics);
                }
                if (showHeaderLogo) {
                    drawHeaderLogo(graphics, carouselPhase);
                }
                if (softKeyValues[element][0] != -1) {
                    drawSoftKey(graphics, softKeyValues[element][0], 4);
                }
                if (softKeyValues[element][1] != -1) {
                    drawSoftKey(graphics, softKeyValues[element][1], 8);
                }
                return;
            }

            case 4: {
                // Style 0 slides the logo up and the bar down out of view as effect 1 progresses.
                // The bar is a 98 pixel track inside a two-tone frame.
                if (loadingStyle == 0) {
                    int p = effectProgressFor(1);
                    int filledW = 0;
                    if (commandsQueued > 0) {
                        // Example: commandsDone 50 of commandsQueued 100 gives filledW 49.
                        filledW = commandsDone * 98 / commandsQueued;
                    }
                    fillRectColor(graphics, 0, 0, 128, 149, blendColor(16777215, 16777215, 0));
                    int logo = ensureImage(3);
                    drawImage(logo, graphics, 64, lerpFixed(74, -imageHeight(logo) / 2, p), 3);
                    int barY = lerpFixed(128, 151, p);
                    // loading bar frame
                    graphics.setColor(491968);
                    graphics.drawLine(14, barY - 2, 114, barY - 2);
                    graphics.drawLine(14, barY + 6 + 1, 114, barY + 6 + 1);
                    graphics.drawLine(13, barY - 1, 13, barY + 6);
                    graphics.drawLine(115, barY - 1, 115, barY + 6);
                    graphics.drawLine(14, barY - 1, 114, barY - 1);
                    graphics.drawLine(14, barY - 1, 14, barY + 6);
                    graphics.setColor(7785976);
                    graphics.drawLine(15, barY + 6, 113, barY + 6);
                    graphics.drawLine(114, barY, 114, barY + 6);
                    // filled and remaining parts
                    graphics.setColor(173033);
                    // The filled part is filledW + 1 wide from x 15, and the remainder starts right
                    // after it, with widths adding to 99. For filledW 49 that is 15..64 filled and
                    // 65..113 empty.
                    graphics.fillRect(15, barY, filledW + 1, 6);
                    graphics.setColor(16777215);
                    graphics.fillRect(filledW + 15 + 1, barY, 98 - filledW, 6);
                    return;
                }
                if (loadingStyle == 1) {
                    int lineH = fontHeight(ensureFont(62));
                    // Adding lineH % 2 makes the bar height even. Example: lineH 11 gives barH 16,
                    // inner 12 and fill halves of 5 rows each.
                    int barH = lineH + lineH % 2 + 4;
                    int barY = 149 - bottomPad - barH;
                    int scroll = getScrollOffset();
                    // Style 1 uses a 106 pixel track and shifts it with the screen scroll offset.
                    int filled = commandsQueued > 0 ? commandsDone * 106 / commandsQueued : 0;
                    drawBackground(graphics);
                    int barX = scroll + 8;
                    int inner = barH - 4;
                    fillRectColor(graphics, barX + 3, barY, 106, 2, 2232576);
                    fillRectColor(graphics, barX + 3, barY + 2 + inner, 106, 2, 2232576);
                    fillRectColor(graphics, barX + 1, barY + 1, 2, barH - 2, 2232576);
                    drawLineColor(graphics, barX, barY + 2, barX, barY + inner + 1, 4465152);
                    fillRectColor(graphics, barX + 106 + 3, barY + 1, 2, barH - 2, 2232576);
                    drawLineColor(graphics, barX + 106 + 5, barY + 2, barX + 106 + 5, barY + inner + 1, 4465152);
                    // With nothing loaded, only the frame is drawn.
                    if (filled != 0) {
                        drawLineColor(graphics, barX + 3, barY + 2, barX + filled + 2, barY + 2, 13412932);
                        drawLineColor(graphics, barX + 3, barY + inner + 1, barX + filled + 2, barY + inner + 1, 16772693);
                        fillRectColor(graphics, barX + 3, barY + 3, filled, inner / 2 - 1, 16772693);
                        fillRectColor(graphics, barX + 3, barY + 2 + inner / 2, filled, inner / 2 - 1, 16768273);
                    }
                }
                return;
            }

            case 5: {
                // Wraps the current caption to fit the box, reserving a header row when there is
                // more than one choice.
                if (textLines == null) {
                    boolean hasHeader = choiceLabels != null && choiceLabels.length > 1;
                    int fontH3 = fontHeight(ensureFont(62));
                    int textAreaH = availableHeight() - (hasHeader ? fontH3 * 3 / 2 : 0) - 10;
                    int w = (choiceFlags & 1) != 0 ? panelInnerWidth : 86;
                    setupTextDefault(cachedCaptions[currentChoice], w, textAreaH, choiceTextAlign);
                    // If the wrapped text has more lines than fit, it is wrapped again 9 pixels
                    // narrower. That space takes the 4 pixel scrollbar and its 5 pixel gap.
                    if (choiceScrollable = textWindowLines() < textTotalLines()) {
                        setupTextDefault(cachedCaptions[currentChoice], w - 4 - 5, textAreaH, choiceTextAlign);
                    }
                }
                int offsetX = getScrollOffset();
                boolean hasHeader;
                // The header row of the choice box is one and a half small-font lines tall, and
                // zero when there is only one choice.
                int headerH = (hasHeader = choiceLabels != null && choiceLabels.length > 1) ? 3 * fontHeight(textFont) / 2 : 0;
                int p2 = effectProgressFor(4);
                int align = (choiceFlags & 1) != 0 ? 1 : 0;
                int menuWidth = align != 0 ? panelInnerWidth : 86;
                int wrapWidth = menuWidth - 4 - 5;
                int boxWidth = menuWidth + 10;
                // The box height is the text plus header and margins, capped at the panel height.
                // With flag bit 1 set it always uses the full panel height.
                int boxH = minInt(align != 0 ? availableHeight() : textVisibleHeight + headerH + 10, availableHeight());
                int p3 = effectProgressFor(4);
                int easeAmountY = lerpFixed(0, boxH + iconSize / 2, p3);
                // The box slides up from the panel top by its own height plus half an icon as
                // effect 4 progresses, so it starts hidden.
                int originY = getHeaderHeight() - easeAmountY;
                graphics.setClip(0, getHeaderHeight() - iconSize / 2, 128, boxH + iconSize / 2);
                drawRepeatedPanel(graphics, (128 - boxWidth) / 2 + offsetX, originY, boxWidth, boxH);
                int y = originY + (align != 0 ? 5 : 0);
                int h = boxH - (align != 0 ? 10 : 0);
                int textTop = y;
                int textLeft = (128 - menuWidth) / 2 + offsetX;
                if (choiceScrollable) {
                    // The thumb spans from the first visible line to the last, as fixed-point
                    // fractions of the total line count.
                    int val1 = divFixed(choiceScroll, textTotalLines());
                    int valTail = divFixed(choiceScroll + textWindowLines(), textTotalLines());
                    if (hasHeader) {
                        drawScrollbarThumb(graphics, textLeft + wrapWidth + 5, y + headerH, 4, h - headerH - 1, val1, valTail, p2);
                    } else {
                        drawScrollbarThumb(graphics, textLeft + wrapWidth + 5, y, 4, h - 1, val1, valTail, p2);
                    }
                }
                graphics.setColor(blendColor(align != 0 ? 13619151 : 16777215, 5584655, p2));
                if (hasHeader) {
                    // Builds the choice header with arrows, the choice name and its position, for
                    // example "<< name 2/5 >>".
                    String headerText = new StringBuffer().append("<< ").append(choiceLabels[currentChoice]).append(" ").append(currentChoice + 1)
                            .append("/").append(choiceLabels.length).append(" >>").toString();
                    drawFittedText(graphics, textFont, headerText, (128 - boxWidth) / 2 + offsetX, textTop, boxWidth, true);
                    textTop += headerH;
                    graphics.setClip(0, textTop, 128, maxInt(0, h - headerH));
                }
                // Centres the text block vertically in the space left under the header.
                textTop += (h - headerH - textVisibleHeight) / 2;
                graphics.setClip(0, textTop, 128, textVisibleHeight);
                // Hands the scroll position to drawText through the shared textScroll field, so it
                // must be set right before the call.
                textScroll = choiceScroll;
                drawText(graphics, textLeft, textTop, false);
                graphics.setClip(0, 0, 128, 149);
                if (hasHeader) {
                    drawSoftKey(graphics, 11, 4);
                }
                return;
            }

            case 6:
                drawAvatarPicker(graphics);
                return;

            case 7: {
                int viewX = viewLeft;
                int viewY = viewTop;
                drawTileMap(graphics, 0, 0, viewX, viewY, 128, 149);
                // The board is drawn in world coordinates shifted by the HUD offset. The
                // translation is undone before the dialog, so the dialog stays in screen space.
                graphics.translate(-viewX, -viewY);
                drawWorld(graphics);
                graphics.translate(viewX, viewY);
                drawDialog(graphics);
                return;
            }

            case 8:
                paintPanel(element, graphics);
                return;

            case 9: {
                int headerBottom = getHeaderHeight();
                int infoH = availableHeight();
                int scroll = getScrollOffset();
                drawRepeatedPanel(graphics, (128 - panelWidth) / 2 + scroll, headerBottom, panelWidth, infoH);
                int tH = headerBottom + infoH / 2;
                int arrowTile;
                int texW = getTileWidth(arrowTile = ensureTile(30));
                int texY = tH - getTileHeight(arrowTile) / 2;
                // extrasLeftPush and extrasRightPush push the left and right arrows up to 5 pixels outward,
                // on either side of a panelInnerWidth-wide span.
                int drawX0 = lerpFixed(0, -5, extrasLeftPush);
                int drawX1 = lerpFixed(0, 5, extrasRightPush);
                drawX0 += scroll + (128 - panelInnerWidth) / 2;
                drawX1 += scroll + (128 + panelInnerWidth) / 2;
                drawTile(arrowTile, graphics, 0, drawX0, texY);
                drawX1 -= texW;
                drawTile(arrowTile, graphics, 1, drawX1, texY);

                // When this page has an image, the image is centred in the panel and
                // the caption text is skipped.
                if (extrasPageImages[extrasPage] != -1) {
                    drawImage(ensureImage(extrasPageImages[extrasPage]), graphics, scroll + 64, tH, 3);
                    return;
                }
                if (textLines == null) {
                    int textY = availableHeight() - 10;
                    int arrowW = getTileWidth(ensureTile(30));
                    // The caption is wrapped to the span between the two arrows with style 1. If
                    // it overflows, it is wrapped again to textAreaWidth less the arrows with style
                    // 4, and the scrollbar is shown.
                    setupTextDefault(caption, panelInnerWidth - (arrowW << 1) - 10, textY, 1);
                    if (captionOverflows = textWindowLines() < textTotalLines()) {
                        setupTextDefault(caption, textAreaWidth - (arrowW << 1) - 10, textY, 4);
                    }
                }
                // The text block is at most infoH - 10 tall and is centred in the panel, keeping 5
                // pixels of margin at the top and bottom.
                int h = minInt(infoH - 10, textTotalHeight);
                int textTop = getHeaderHeight() + (infoH - h) / 2;
                if (captionOverflows) {
                    int val1 = divFixed(captionScrollTarget, textTotalLines());
                    int valTail = divFixed(captionScrollTarget + textWindowLines(), textTotalLines());
                    drawScrollbarThumb(graphics, scroll + 5 + 5 + textAreaWidth - texW,
                            textTop, 4, h, val1, valTail, 0);
                }
                graphics.setColor(13619151);
                // The caption's scroll row goes to drawText through textScroll, the same way as in
                // the choice box.
                textScroll = captionScroll;
                drawText(graphics, scroll + 5 + 10 + texW, textTop, true);
                break;
            }

            default:
                break;
        }
    }

	/*
	 * Routes key presses and soft keys to the on-screen element in focus, picking the handler
	 * by the type code stored for that element in elementTypes. handleElementKey turns a raw key code
	 * into direction and select bits through GameCanvas.toKeyBits. Depending on the type, it then pages
	 * text, moves a cursor, cycles a choice or, in the option menu, picks and runs an option against
	 * optionSeat. handleElementSoftKey takes soft key 0 or 1 for the same element types and reports whether
	 * one was used. Both work only through the shared static fields, so the lists and indices they
	 * read must be filled before input arrives.
	 */

    /**
     * Dispatches one key for the given element; types 3 can call back into this method with their
     * target element, so one key may be handled by two elements.
     */
    private static void handleElementKey(int element, int keyCode) {
        switch (elementTypes[element]) {
            case 7: {
                // While there are lines to page, 4 goes back a page, 8 goes forward and 16
                // confirms; a key carrying several bits acts only on the first that matches in
                // that order.
                if (((hasLines()))) {
                    int bits = GameCanvas.toKeyBits(keyCode);
                    if ((bits & 4) != 0) {
                        retreatPage();
                    } else if ((bits & 8) != 0) {
                        // The 8 bit calls checkPendingAction only when a page remains, while the
                        // 16 bit calls it even on the last page.
                        if (!((isLastPage())))
                            checkPendingAction();
                    } else if ((bits & 0x10) != 0)
                        checkPendingAction();
                } else {
                    // With no lines to page, the key's bits are stored in pendingMapKeys rather than
                    // acted on here.
                    pendingMapKeys = GameCanvas.toKeyBits(keyCode);
                }
                break;
            }
            case 1: {
                // While hasEffectFlag(-1) holds, keys for this element are dropped.
                if (((hasEffectFlag(-1) ? true : false))) {
                    break;
                }
                if (!hasLines()) {
                    // With no lines shown and roundPhase at 3 or 4, any key sets dirty, before the
                    // key itself is looked at.
                    if ((roundPhase == 0x3 || roundPhase == 0x4)) {
                        dirty = true;
                    }
                    // The five low bits of the key map to up (1), down (2), left (4), right (8)
                    // and fire (16); these names are then tested in the branches below.
                    int bits = GameCanvas.toKeyBits(keyCode);
                    final boolean firePressed = ((bits & 1 << 4) != 0);
                    boolean rightPressed = ((bits & 1 << 3) != 0);
                    final boolean leftPressed = ((bits & 1 << 2) != 0);
                    final boolean upPressed = ((bits & 1 << 0) != 0);
                    final boolean downPressed = ((bits & 1 << 1) != 0);
                    // An open message takes every key first: fire always advances it, right advances
                    // it only while isMessageDone is false, and the menu stays untouched until it
                    // closes.
                    if (messageActive) {
                        if (((firePressed))) {
                            advanceMessage();
                        } else if (rightPressed) {
                            if (!((isMessageDone()))) {
                                advanceMessage();
                            }
                        }
                    } else if (focusStep == 3) {
                        if (firePressed) {
                            int option = altList ? subOptions[selectedOption] : options[selectedOption];
                            if (((isOptionLocked(option)))) {
                                break;
                            }
                            // Option 2 runs as option 11 when optionSeat.isShortOf(sliderValue)
                            // is true, so the dice-21 and poker-dice switches below take their case
                            // 11 path rather than case 2.
                            if (option == 2 && optionSeat.isShortOf(sliderValue)) {
                                option = 11;
                            }
                            // options from 60, 50, 40 and 30 up carry an index
                            if (option >= 60) {
                                // The thresholds are tested from highest down, so each range keeps
                                // its own offset; for example option 53 fails the 60 test and
                                // reaches the 50 branch with index 3, where a score of 6 stays 6
                                // after clampInt(7, 1, 6).
                                int index = option - 60;
                                scores[index] = clampInt(scores[index] - 1, 1, 6);
                                optionSeat.useTrick(0);
                                slideOutOptions(isDice21Game() ? 3 : 11);
                                return;
                            }
                            if (option >= 50) {
                                int index = option - 50;
                                scores[index] = clampInt(scores[index] + 1, 1, 6);
                                optionSeat.useTrick(0);
                                slideOutOptions(isDice21Game() ? 3 : 11);
                                return;
                            }
                            // Options 40 and up clear flag 1 and toggle a flag by index. They
                            // reset zero scores and reapply the score mask for the current
                            // game, then hand the turn back through setActionPending.
                            if (option >= 40) {
                                slideOutOptions(-1);
                                int index = option - 40;
                                optionSeat.useTrick(1);
                                toggleClearFlag(index);
                                clearMarkedScores();
                                setScoreMask(isDice21Game());
                                optionSeat.setActionPending();
                                return;
                            }
                            // Options 30 to 39 only toggle whether a score is selected; no
                            // sequence starts and the turn is not handed back.
                            if (option >= 30) {
                                toggleScoreSelected(option - 30);
                                return;
                            }
                            // These four options act the same in every game and are checked
                            // before the per-game branches, so they never reach them.
                            if (option == 17) {
                                slideOutOptions(17);
                                return;
                            }
                            if (option == 18) {
                                slideOutOptions(18);
                                return;
                            }
                            if (option == 24) {
                                slideOutOptions(8);
                                return;
                            }
                            if (option == 19) {
                                slideOutOptions(-1);
                                finishLevel(false);
                                return;
                            }
                            // In dice 21 each option maps to a counted action or a
                            // sequence. The cases that end with setActionPending hand the turn back,
                            // while 8, 10 and 11 leave it to later code.
                            if (isDice21Game()) {
                                switch (option) {
                                    case 0:
                                        slideOutOptions(-1);
                                        applyDice21Action(optionSeat, 2, 1);
                                        optionSeat.setActionPending();
                                        return;
                                    case 2:
                                        slideOutOptions(-1);
                                        applyDice21Action(optionSeat, 4, sliderValue);
                                        optionSeat.setActionPending();
                                        return;
                                    case 3:
                                        slideOutOptions(-1);
                                        applyDice21Action(optionSeat, 6, 1);
                                        optionSeat.setActionPending();
                                        return;
                                    case 4:
                                        slideOutOptions(4);
                                        return;
                                    case 5:
                                        slideOutOptions(8);
                                        return;
                                    case 6:
                                        slideOutOptions(7);
                                        return;
                                    case 7:
                                        slideOutOptions(-1);
                                        optionSeat.useTrick(2);
                                        applyDice21Action(optionSeat, 2, 1);
                                        optionSeat.setActionPending();
                                        return;
                                    case 8:
                                        slideOutOptions(-1);
                                        applyDice21Action(optionSeat, 5, 1);
                                        return;
                                    case 9:
                                        slideOutOptions(5);
                                        return;
                                    case 10:
                                        slideOutOptions(-1);
                                        applyDice21Action(optionSeat, 9, 1);
                                        return;
                                    case 11:
                                        slideOutOptions(-1);
                                        applyDice21Action(optionSeat, 10, 1);
                                        return;
                                    case 20:
                                    case 22:
                                        slideOutOptions(3);
                                        return;
                                    case 21:
                                        slideOutOptions(-1);
                                        applyDice21Action(optionSeat, 3, 1);
                                        applyDice21Action(optionSeat, 11, 1);
                                        optionSeat.setActionPending();
                                        return;
                                    case 23:
                                        // Only dice 21 sets the score mask before starting
                                        // sequence 4 for option 23.
                                        setScoreMask(true);
                                        slideOutOptions(4);
                                        return;
                                    default:
                                        return;
                                }
                            }
                            // Poker dice mirrors the dice 21 table with applyPokerDiceAction, but 10,
                            // 11 and 21 send different actions, 20 and 22 start sequence 11, and
                            // option 12 exists only here.
                            if (isPokerDiceGame()) {
                                switch (option) {
                                    case 0:
                                        slideOutOptions(-1);
                                        applyPokerDiceAction(optionSeat, 2, 1);
                                        optionSeat.setActionPending();
                                        return;
                                    case 2:
                                        slideOutOptions(-1);
                                        applyPokerDiceAction(optionSeat, 4, sliderValue);
                                        optionSeat.setActionPending();
                                        return;
                                    case 3:
                                        slideOutOptions(-1);
                                        applyPokerDiceAction(optionSeat, 6, 1);
                                        optionSeat.setActionPending();
                                        return;
                                    case 4:
                                        slideOutOptions(4);
                                        return;
                                    case 5:
                                        slideOutOptions(8);
                                        return;
                                    case 6:
                                        slideOutOptions(7);
                                        return;
                                    case 7:
                                        slideOutOptions(-1);
                                        optionSeat.useTrick(2);
                                        applyPokerDiceAction(optionSeat, 2, 1);
                                        optionSeat.setActionPending();
                                        return;
                                    case 8:
                                        slideOutOptions(-1);
                                        applyPokerDiceAction(optionSeat, 5, 1);
                                        return;
                                    case 9:
                                        slideOutOptions(5);
                                        return;
                                    case 10:
                                        slideOutOptions(-1);
                                        applyPokerDiceAction(optionSeat, 8, 1);
                                        return;
                                    case 11:
                                        slideOutOptions(-1);
                                        applyPokerDiceAction(optionSeat, 9, 1);
                                        return;
                                    case 12:
                                        slideOutOptions(-1);
                                        setScoreMask(false);
                                        applyPokerDiceAction(optionSeat, 10, 1);
                                        optionSeat.setActionPending();
                                        return;
                                    case 20:
                                    case 22:
                                        slideOutOptions(11);
                                        return;
                                    case 21:
                                        slideOutOptions(-1);
                                        applyPokerDiceAction(optionSeat, 3, 1);
                                        optionSeat.setActionPending();
                                        return;
                                    case 23:
                                        slideOutOptions(4);
                                        return;
                                    default:
                                        return;
                                }
                            }
                            // In liar's dice (neither dice 21 nor poker dice), only options 15 and 16
                            // do anything; 16 sends the two values chosen with the arrow keys.
                            switch (option) {
                                case 15:
                                    slideOutOptions(-1);
                                    applyLiarsDiceAction(optionSeat, 5, 1, 1);
                                    optionSeat.setActionPending();
                                    return;
                                case 16:
                                    slideOutOptions(-1);
                                    applyLiarsDiceAction(optionSeat, 4, chosenBidQuantity, chosenBidFace);
                                    optionSeat.setActionPending();
                                    return;
                                default:
                                    return;
                            }
                        } else {
                            // Left and right step through the options, skipping every option for
                            // which isOptionLocked is true.
                            if ((rightPressed | leftPressed)) {
                                int length = altList ? subOptions.length : options.length;
                                if (options != null && subOptions != null) {
                                    // moving past either end switches to the other list
                                    do {
                                        int i = selectedOption + (leftPressed ? -1 : 1);
                                        if ((i < 0) || (i == length)) {
                                            altList = !altList;
                                            length = altList ? subOptions.length : options.length;
                                            // clampInt(i, -1, 0) keeps -1 and turns the
                                            // past-the-end index into 0. Stepping left from the first entry
                                            // therefore reaches the other list as -1 and wraps to
                                            // its last entry, while stepping right enters it at its
                                            // first entry.
                                            i = clampInt(i, -1, 0);
                                        }
                                        selectedOption = wrapIndex(i, 0, length);
                                    } while ((isOptionLocked(altList ? subOptions[selectedOption] : options[selectedOption])));
                                    return;
                                }
                                // With only one list present, the index wraps within that list
                                // instead of crossing over.
                                do {
                                    selectedOption = wrapIndex(selectedOption + (leftPressed ? -1 : 1), 0, length);
                                } while ((isOptionLocked(altList ? subOptions[selectedOption] : options[selectedOption])));
                                return;
                            } else if (!altList && ((upPressed | downPressed))) {
                                if ((options[selectedOption] == 2)) {
                                    sliderValue = clampInt(sliderValue + (upPressed ? 1 : -1), sliderMin, sliderMax);
                                } else if ((options[selectedOption] == 13))
                                    chosenBidQuantity = clampInt(chosenBidQuantity + (upPressed ? 1 : -1), getMinBidQuantity(), 9);
                                else if ((options[selectedOption] == 14))
                                    chosenBidFace = clampInt(chosenBidFace + (upPressed ? 1 : -1), 1, 6);
                            }
                        }
                    }
                } else {
                    // When lines are shown, the keys page them exactly as in type 7, but
                    // nextMessagePage takes the place of checkPendingAction.
                    int bits = GameCanvas.toKeyBits(keyCode);
                    if ((bits & 4) != 0) {
                        retreatPage();
                    } else if ((bits & 8) != 0) {
                        if (!((isLastPage())))
                            nextMessagePage();
                    } else if ((bits & 0x10) != 0)
                        nextMessagePage();
                }
                break;
            }
            case 5: {
                // This type compares the whole bit pattern, so a key carrying two bits matches
                // none of the cases; the choice wraps over cachedCaptions.length and only moves
                // when there are at least two labels.
                final int bits = GameCanvas.toKeyBits(keyCode);
                if (choiceLabels != null) {
                    if ((choiceLabels.length > 1)) {
                        if ((bits == 4))
                            resetChoiceState(wrapIndex(currentChoice - 0x1, 0, cachedCaptions.length));
                        else if (((bits == 8) || (bits == 16)))
                            resetChoiceState(wrapIndex(currentChoice + 0x1, 0, cachedCaptions.length));
                    }
                }
                break;
            }
            case 2: {
                int bits2 = GameCanvas.toKeyBits(keyCode);
                // Select (16) commits only while listScrollTimer is 0. Up (1) and down (2) move the
                // cursor by one, and only when there is more than one dialog line.
                if ((bits2 == 16)) {
                    if ((listScrollTimer == 0)) {
                        handleListKey(element, 0);
                    }
                } else if ((bits2 == 1)) {
                    if ((listItems.length > 1)) {
                        scrollListTo(cursorIndex - 1);
                    }
                } else if ((bits2 == 2)) {
                    if ((listItems.length > 1)) {
                        scrollListTo(cursorIndex + 1);
                    }
                }
                break;
            }
            case 6: {
                int bits3 = GameCanvas.toKeyBits(keyCode);
                // Cycles avatarSpriteIndex through 0 to 3. The direction decides whether
                // avatarLeftPush or avatarRightPush is set to 65536, and the message shows the first
                // label for the new index.
                if ((bits3 == 4)) {
                    avatarSpriteIndex = wrapIndex(avatarSpriteIndex - 1, 0, 4);
                    avatarLeftPush = 65536;
                    setAvatarCaption(Indicator.getCharacterName(avatarSpriteIndex));
                } else if ((bits3 == 8)) {
                    avatarSpriteIndex = wrapIndex(avatarSpriteIndex + 1, 0, 4);
                    avatarRightPush = 65536;
                    setAvatarCaption(Indicator.getCharacterName(avatarSpriteIndex));
                }
                break;
            }
            
            case 3: {
                // A select key activates this item itself when it has no target or its target's
                // type is 5 or higher. Every other key, including select with a lower-typed
                // target, is forwarded to the target.
                if ((!hasEffectFlag(-1))) {
                    if ((GameCanvas.toKeyBits(keyCode) == 16)) {
                        if ((childElements[element] == -1)) {
                            handleMessageKey(element, 0);
                            break;
                        } else if ((elementTypes[childElements[element]] >= 5)) {
                            handleMessageKey(element, 0);
                            break;
                        }
                    }
                    if ((childElements[element] != -1)) {
                        handleElementKey(childElements[element], keyCode);
                    }
                }
                break;
            }
            case 9: {
                // Cycles extrasPage over extrasPageImages.length. Back sets extrasLeftPush and forward sets
                // extrasRightPush to 65536.
                int bits4 = GameCanvas.toKeyBits(keyCode);
                if ((bits4 == 4)) {
                    extrasPage = wrapIndex(extrasPage - 1, 0, extrasPageImages.length);
                    extrasLeftPush = 65536;
                } else if ((bits4 == 8)) {
                    extrasPage = wrapIndex(extrasPage + 1, 0, extrasPageImages.length);
                    extrasRightPush = 65536;
                }
                break;
            }
        }
    }

    /**
     * Handles soft key 0 or 1 on the element and returns true when it was taken; types 2 and 3
     * pass it on to handleListKey and handleMessageKey.
     */
    private static boolean handleElementSoftKey(final int element, final int softKey) {
        switch (elementTypes[element]) {
            case 1: {
                if (((hasEffectFlag(-1) ? true : false))) {
                    return false;
                }
                if (((hasLines()))) {
                    if ((softKey == 0))
                        retreatPage();
                    else if ((softKey == 1))
                        nextMessagePage();
                } else {
                    markGameLoaded();
                }
                // Any soft key counts as taken here, even one other than 0 or 1 that does
                // nothing.
                return true;
            }
            case 2: {
                return handleListKey(element, softKey);
            }
            
            
            case 3: {
                return handleMessageKey(element, softKey);
            }
            case 5: {
                // Only soft key 0 moves the choice, and only forward, with the same wrap as the
                // arrow keys in handleElementKey.
                if ((softKey == 0)) {
                    if ((choiceLabels != null)) {
                        if ((choiceLabels.length > 1)) {
                            resetChoiceState(wrapIndex(currentChoice + 0x1, 0, cachedCaptions.length));
                            return true;
                        }
                    }
                }
                return false;
            }
            case 7: {
                if (((hasEffectFlag(-1) ? true : false))) {
                    return false;
                }
                if (((hasLines()))) {
                    if ((softKey == 0))
                        retreatPage();
                    else if ((softKey == 1))
                        checkPendingAction();
                } else {
                    markGameLoaded();
                }
                return true;
            }
            // Types 6 and 9 and any unknown type take no soft keys.
            default: {
                return false;
            }
        }
    }

	/*
	 * Runs the per-tick logic and drawing for a small set of screen elements, keeping all of their
	 * state in static fields shared by the whole class. updateElement picks its behaviour from
	 * elementTypes[index]. The largest branch drives a turn-based round: a phase value in roundPhase
	 * and a stage value in roundStage decide which step runs on each tick. The other branches animate
	 * lists, messages, scrolling text and a spinner. Element handlers are stored per element in
	 * elementHandlers, and notifyHandler passes results to handleCommand. Because list and message state is
	 * static, creating a new list element resets whatever list was showing before.
	 */

    /**
     * Runs one tick for the element at index, dispatching on elementTypes[index]. Types 5, 8 and 9
     * share one scroll pattern on different fields. While the shown position equals its target,
     * key state 1 or 2 moves the target by 65536. The position then approaches the target by
     * 196608 * interval / 1000 per tick, and it stops exactly on the target because of the min/max
     * bound.
     */
    private static void updateElement(int element) {
        switch (elementTypes[element]) {
            case 1:
                // The whole round logic, including the bounceClock increment, is skipped while
                // hasLines() is true.
                if (!hasLines()) {
                    // A break frame exits this block, which skips the actor updates and the
                    // auto-timer checks, but bounceClock below still advances.
                    frame: {
                        if (!hasEffectFlag(-1)) {
                            // modeTimer accumulates frame intervals. Phases 3, 4 and 6 compare it
                            // against their thresholds and reset it; setPhase also zeroes it.
                            modeTimer += GameCanvas.getFrameInterval();
                            if (focusStep == 2 || focusStep == 1) {
                                // A break phase jumps past the phase dispatch straight to the
                                // displayedPot and actor updates, so actors still animate on ticks that
                                // end early.
                                phase: {
                                    // No phase logic runs while roundPhase is 5, but displayedPot and
                                    // the actors still update.
                                    if (roundPhase != 5) {
                                        // turnBlocked is a one-shot flag. It rewinds activePlayer to
                                        // rotationSeat and then either announces the next turn or,
                                        // once seatsStepped has reached actors.length, moves to
                                        // phase 2.
                                        if (turnBlocked) {
                                            turnBlocked = false;
                                            activePlayer = rotationSeat;
                                            if (seatsStepped < actors.length) {
                                                announceTurn();
                                                break frame;
                                            }
                                            setPhase(2);
                                            break frame;
                                        }
                                        if (roundPhase == 0) {
                                            // The first time in phase 0 for a given gameType,
                                            // an intro text with title and hint is shown. Later
                                            // visits show a summary built from stage name, pair,
                                            // maximum stage and enemy total instead, with
                                            // messageTimer as the second argument.
                                            if (isCampaign()) {
                                                if (!isTriggered[gameType]) {
                                                    isTriggered[gameType] = true;
                                                    String[] hints = {labels[39], labels[42], labels[199]};
                                                    showTextAt(formatPair("%1\n\n%2",
                                                            (new String[]{labels[33], labels[36], labels[34]})[gameType],
                                                            hints[gameType]), 0);
                                                } else {
                                                    showTextAt(formatArgs((new String[]{labels[200], labels[201], labels[202]})[gameType],
                                                            new String[]{getGameName(gameType), getRuleLabel(tableRule, targetBalance),
                                                            Integer.toString(getBaseStake()), Integer.toString(maxBetUnits)}), eventNone);
                                                }
                                            } else {
                                                setPhase(1);
                                            }
                                        } else if (roundPhase == 1) {
                                            showTimedMessage(actors[0], labels[203], 2, -1);
                                        } else if (roundPhase == 2) {
                                            // stageTimer grows on every tick spent in phase 2, in all
                                            // three variants below. Stage 4 of the default variant
                                            // waits for it to reach 2500.
                                            stageTimer += GameCanvas.getFrameInterval();
                                            // The three variants share stages 0, 16, 17, 18, 19
                                            // and 20. Stages 18 and 19 end the round through
                                            // endRoundAndShow, and stage 20 does nothing, so the
                                            // tick just waits. Stage 21 dispatches on queuedStage,
                                            // and any other stage lets the active actor auto-play.
                                            if (isDice21Game()) {
                                                if (roundStage == 0) {
                                                    setNextStage(1);
                                                } else if (roundStage == 16) {
                                                    announceRoundEnd();
                                                } else if (roundStage == 17) {
                                                    continueOrEndMatch();
                                                } else if (roundStage != 18 && roundStage != 19) {
                                                    // Dice 21 checkpoints: 1 starts a turn, 2 to 4 resume
                                                    // one after setting the stage, 5 and 6 go to stage 4
                                                    // once allPlayersDone, 7 ranks and rewards, and 8
                                                    // moves to stage 16.
                                                    if (roundStage == 21) {
                                                        int checkpoint = queuedStage;
                                                        if (checkpoint == 1) {
                                                            setStage(1);
                                                            startTurn();
                                                        } else if (checkpoint == 2) {
                                                            setStage(2);
                                                            resumeTurn();
                                                        } else if (checkpoint == 3) {
                                                            // Checkpoint 3 clears betRaised and allInMade and
                                                            // resets the players before resuming.
                                                            betRaised = false;
                                                            allInMade = false;
                                                            setStage(3);
                                                            resetPlayers();
                                                            resumeTurn();
                                                        } else if (checkpoint == 4) {
                                                            // Only the dice 21 variant clears doubled at checkpoint
                                                            // 4; the poker dice variant's checkpoint 4 leaves it set.
                                                            doubled = false;
                                                            setStage(4);
                                                            resumeTurn();
                                                        } else if (checkpoint == 5) {
                                                            if (allPlayersDone()) {
                                                                setNextStage(4);
                                                            } else {
                                                                setStage(5);
                                                                resumeTurn();
                                                            }
                                                        } else if (checkpoint == 6) {
                                                            if (allPlayersDone()) {
                                                                setNextStage(4);
                                                            } else {
                                                                setStage(5);
                                                                finishTurn();
                                                            }
                                                        } else if (checkpoint == 7) {
                                                            // rank the players and reward everyone tied for first place
                                                            int count;
                                                            // values holds each actor's display value and order
                                                            // holds actor indices. Only order is reordered by
                                                            // sortByKey, so values[order[k]] reads the k-th
                                                            // ranked value.
                                                            int[] values = new int[count = actors.length];
                                                            int[] order = new int[count];
                                                            int n = count;
                                                            while (--n >= 0) {
                                                                values[n] = actors[n].getScore();
                                                                order[n] = n;
                                                            }
                                                            sortByKey(order, values, 0, count);
                                                            int tieCount = 1;
                                                            int leader = order[0];
                                                            int bestValue;
                                                            // After sorting, order[0] is taken as the leader.
                                                            // wonWithTwentyOne records whether the leading value is 0.
                                                            wonWithTwentyOne = (bestValue = values[order[0]]) == 0;
                                                            int pos = count;
                                                            // Counts every other ranked entry equal to the
                                                            // leader's value. For example, with ranked values
                                                            // 50, 50, 30 the count becomes 2, so lastRoundTied is
                                                            // true and order[1] and order[0] are both rewarded.
                                                            while (--pos >= 1) {
                                                                if (values[order[pos]] == bestValue) {
                                                                    tieCount++;
                                                                }
                                                            }
                                                            lastRoundTied = tieCount > 1;
                                                            startRotationAt(leader);
                                                            computeShare(tieCount);
                                                            int winner = tieCount;
                                                            // Rewards the first tieCount entries in ranked
                                                            // order, walking from the last tied one down to the
                                                            // leader.
                                                            while (--winner >= 0) {
                                                                applyDice21Action(actors[order[winner]], 7, 1);
                                                            }
                                                            // Ranking hands over to checkpoint 8 here. In the
                                                            // poker dice variant the same step hands over to 7.
                                                            setNextStage(8);
                                                        } else if (checkpoint == 8) {
                                                            setStage(16);
                                                        }
                                                    } else if (roundStage != 20) {
                                                        actors[activePlayer].playDice21Turn();
                                                    }
                                                } else {
                                                    endRoundAndShow();
                                                }
                                            } else if (isPokerDiceGame()) {
                                                if (roundStage == 0) {
                                                    setNextStage(1);
                                                } else if (roundStage == 16) {
                                                    announceRoundEnd();
                                                } else if (roundStage == 17) {
                                                    continueOrEndMatch();
                                                } else if (roundStage != 18 && roundStage != 19) {
                                                    // Poker dice checkpoints differ from dice 21: 10 plays
                                                    // the role of dice 21's 6, 6 ranks and rewards, 7 moves to
                                                    // stage 16, and 9 goes back to stage 4 and resumes.
                                                    if (roundStage == 21) {
                                                        int checkpoint = queuedStage;
                                                        if (checkpoint == 1) {
                                                            setStage(1);
                                                            startTurn();
                                                        } else if (checkpoint == 2) {
                                                            setStage(2);
                                                            resumeTurn();
                                                        } else if (checkpoint == 3) {
                                                            betRaised = false;
                                                            allInMade = false;
                                                            setStage(3);
                                                            resetPlayers();
                                                            resumeTurn();
                                                        } else if (checkpoint == 4) {
                                                            setStage(4);
                                                            resumeTurn();
                                                        } else if (checkpoint == 5) {
                                                            if (allPlayersDone()) {
                                                                setNextStage(4);
                                                            } else {
                                                                setStage(5);
                                                                resumeTurn();
                                                            }
                                                        } else if (checkpoint == 10) {
                                                            if (allPlayersDone()) {
                                                                setNextStage(4);
                                                            } else {
                                                                setStage(5);
                                                                finishTurn();
                                                            }
                                                        } else if (checkpoint == 6) {
                                                            // rank the players and reward everyone tied for first place
                                                            int count;
                                                            int[] values = new int[count = actors.length];
                                                            int[] order = new int[count];
                                                            int n = count;
                                                            while (--n >= 0) {
                                                                values[n] = actors[n].getScore();
                                                                order[n] = n;
                                                            }
                                                            sortByKey(order, values, 0, count);
                                                            int tieCount = 1;
                                                            int leader = order[0];
                                                            // Unlike the dice 21 variant, wonWithTwentyOne is not updated
                                                            // when ranking here.
                                                            int bestValue = values[order[0]];
                                                            int pos = count;
                                                            while (--pos >= 1) {
                                                                if (values[order[pos]] == bestValue) {
                                                                    tieCount++;
                                                                }
                                                            }
                                                            lastRoundTied = tieCount > 1;
                                                            startRotationAt(leader);
                                                            computeShare(tieCount);
                                                            int winner = tieCount;
                                                            while (--winner >= 0) {
                                                                applyPokerDiceAction(actors[order[winner]], 7, 1);
                                                            }
                                                            setNextStage(7);
                                                        } else if (checkpoint == 7) {
                                                            setStage(16);
                                                        } else if (checkpoint == 9) {
                                                            setStage(4);
                                                            resumeTurn();
                                                        }
                                                    } else if (roundStage != 20) {
                                                        actors[activePlayer].playPokerDiceTurn();
                                                    }
                                                } else {
                                                    endRoundAndShow();
                                                }
                                            } else if (roundStage == 0) {
                                                setNextStage(1);
                                            } else if (roundStage == 16) {
                                                announceRoundEnd();
                                            } else if (roundStage == 17) {
                                                continueOrEndMatch();
                                            } else if (roundStage != 18 && roundStage != 19) {
                                                // Default variant: stage 4 waits for stageTimer to reach
                                                // 2500 before handleLiarsDiceCheckpoint(10), and stage 5 runs
                                                // handleLiarsDiceCheckpoint(9) at once. Stage 21 forwards
                                                // queuedStage straight to handleCommand.
                                                if (roundStage == 4) {
                                                    if (stageTimer >= 2500) {
                                                        handleLiarsDiceCheckpoint(10);
                                                    }
                                                } else if (roundStage == 5) {
                                                    handleLiarsDiceCheckpoint(9);
                                                } else if (roundStage == 2) {
                                                    // Sets the wait used by phase 3. Integer math gives
                                                    // 800 for 3 actors and 1000 for 4.
                                                    throwDuration = 400 * (actors.length + 1) / 2;
                                                    setPhase(3);
                                                    dirty = false;
                                                    setNextStage(3);
                                                } else if (roundStage == 6) {
                                                    // With a single active actor the round goes to stage
                                                    // 4; otherwise the focus moves to the active player
                                                    // and stage 2 runs again.
                                                    if (isOneSeatActive()) {
                                                        setNextStage(4);
                                                    } else {
                                                        setStartPlayerIndex(activePlayer);
                                                        setNextStage(2);
                                                    }
                                                } else if (roundStage == 21) {
                                                    handleLiarsDiceCheckpoint(queuedStage);
                                                } else if (roundStage != 20) {
                                                    actors[activePlayer].playLiarsDiceTurn();
                                                }
                                            } else {
                                                endRoundAndShow();
                                            }
                                        } else if (roundPhase == 3) {
                                            if (isLiarsDiceGame()) {
                                                // In liar's dice, phase 3 only waits for
                                                // modeTimer to reach throwDuration. Then every actor
                                                // rolls its dice and phase 2 begins.
                                                if (modeTimer >= throwDuration) {
                                                    int n = actors.length;
                                                    while (--n >= 0) {
                                                        actors[n].rollDice();
                                                    }
                                                    setPhase(2);
                                                }
                                            } else if (modeTimer >= 400) {
                                                scores[cellCursor] = rollDie();
                                                modeTimer = 0;
                                                if (dirty) {
                                                    int cell = cellCursor;
                                                    while (--cell >= 0) {
                                                        scores[cell] = rollDie();
                                                    }
                                                    setPhase(2);
                                                } else if (--cellCursor < 0) {
                                                    setPhase(2);
                                                }
                                            }
                                        } else if (roundPhase == 4) {
                                            if (modeTimer >= 400) {
                                                scores[cellCursor] = rollDie();
                                                modeTimer = 0;
                                                // After rolling cellCursor, the loop walks down past
                                                // cells that are already non-zero and stops at the
                                                // first zero cell, leaving the cursor there for the
                                                // next roll. For example, with cursor 2 and a roll
                                                // of 3, cell 1 is checked; if it is 0, the loop
                                                // breaks and cell 1 is rolled 400 later.
                                                if (!dirty) {
                                                    // a zero result is rolled again on the next tick
                                                    do {
                                                        if (scores[cellCursor] == 0) {
                                                            break phase;
                                                        }
                                                    } while (--cellCursor >= 0);
                                                    setPhase(2);
                                                } else {
                                                    // When dirty is set, only zero cells below the
                                                    // cursor are rolled again, once each. The phase then
                                                    // ends even if a re-roll gives 0.
                                                    int cell = cellCursor;
                                                    while (--cell >= 0) {
                                                        if (scores[cell] == 0) {
                                                            scores[cell] = rollDie();
                                                        }
                                                    }
                                                    setPhase(2);
                                                }
                                            }
                                        } else if (roundPhase == 6 && modeTimer >= 1000) {
                                            modeTimer = 0;
                                            // Every 1000 of modeTimer the active player advances,
                                            // wrapping at actors.length. Only a full lap back to
                                            // rotationSeat announces a turn or ends the phase.
                                            if ((activePlayer = wrapIndex(activePlayer + 1, 0, actors.length)) == rotationSeat) {
                                                if (seatsStepped < actors.length) {
                                                    announceTurn();
                                                } else {
                                                    setPhase(2);
                                                }
                                                // canDash is cleared and seatsStepped reset only
                                                // after the lap check above, so that check still
                                                // sees the old seatsStepped.
                                                if (canDash) {
                                                    canDash = false;
                                                    seatsStepped = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Runs on every tick of focus steps 2 and 1, including ticks that
                                // left the phase block early.
                                displayedPot = approachValue(displayedPot, pot);
                                int n = actors.length;
                                while (--n >= 0) {
                                    actors[n].update();
                                }
                            }
                            // autoTimer keeps counting in every focus step, but it only triggers
                            // transitions in steps 0 and 1 when no message is active.
                            autoTimer += GameCanvas.getFrameInterval();
                            if (messageActive) {
                                // A messageTimer of -1 keeps the message up until it is
                                // advanced some other way.
                                if (messageTimer != -1 && autoTimer >= messageTimer) {
                                    advanceMessage();
                                }
                            } else if (focusStep == 1) {
                                if (autoTimer >= 500) {
                                    // A pendingScreenMode of -1 means no screen mode is stored, so
                                    // transition mode 2 is used instead.
                                    if (pendingScreenMode != -1) {
                                        setScreenMode(pendingScreenMode);
                                    } else {
                                        setTransitionMode(2);
                                    }
                                }
                            } else if (focusStep == 0 && autoTimer >= 500) {
                                setTransitionMode(3);
                            }
                        }
                    }
                    bounceClock += GameCanvas.getFrameInterval();
                }
                return;
            case 2:
                // Counts the list scroll animation down toward 0. drawList turns it into a
                // fraction as (listScrollTimer << 16) / 500.
                if (listScrollTimer > 0) {
                    listScrollTimer = maxInt(listScrollTimer - GameCanvas.getFrameInterval(), 0);
                }
                return;
            case 3:
                // A message element passes the tick on to its child first, so the child animates
                // along with it.
                if (childElements[element] != -1) {
                    updateElement(childElements[element]);
                }
                // Both counters advance in proportion to the frame interval. With an interval of
                // 50, carouselPhase gains 819 and wraps at 65536, while marqueePhase gains 1638 and
                // is passed through wrapIndex with bounds 0 and 131072.
                carouselPhase = (carouselPhase + (GameCanvas.getFrameInterval() << 16) / 4000) % 65536;
                marqueePhase = wrapIndex(marqueePhase + (GameCanvas.getFrameInterval() << 16) / 2000, 0, 131072);
                if (messageBackdrop) {
                    updateScrollPosition();
                }
                return;
            case 4:
                if (!hasEffectFlag(-1)) {
                    // Executes at most one queued command per tick, and only when
                    // hasEffectFlag(-1) is false. The read index wraps from 63 back to 0.
                    if (queueRead != queueWrite) {
                        executeCommand(actionQueue[queueRead]);
                        commandsDone++;
                        queueRead = (queueRead + 1) % 64;
                    }
                    return;
                }
                updateScrollPosition();
                return;
            case 5:
                {
                    // choiceSlideTime counts down toward 0 by the frame interval.
                    if (choiceSlideTime > 0) {
                        choiceSlideTime = maxInt(choiceSlideTime - GameCanvas.getFrameInterval(), 0);
                    }
                    // choiceScrollTarget is the scroll target and choiceScroll is the shown position.
                    // Keys only move the target while the two are equal, so a scroll must finish
                    // before the next one starts.
                    if (choiceScrollable && choiceScroll == choiceScrollTarget) {
                        int maxScroll = textTotalLines() - textWindowLines();
                        if (GameCanvas.keysHeld == 1) {
                            choiceScrollTarget = clampInt(choiceScrollTarget - 65536, 0, maxScroll);
                        } else if (GameCanvas.keysHeld == 2) {
                            choiceScrollTarget = clampInt(choiceScrollTarget + 65536, 0, maxScroll);
                        }
                    }
                    int step = 196608 * GameCanvas.getFrameInterval() / 1000;
                    if (choiceScroll < choiceScrollTarget) {
                        choiceScroll = minInt(choiceScroll + step, choiceScrollTarget);
                        return;
                    }
                    if (choiceScroll > choiceScrollTarget) {
                        choiceScroll = maxInt(choiceScroll - step, choiceScrollTarget);
                    }
                    return;
                }
            case 6:
                {
                    // With an interval of 50 the step is 3276800 / 300 = 10922. Both arrow offsets
                    // fall to 0 about 300 interval units after being set to 65536.
                    int step = (GameCanvas.getFrameInterval() << 16) / 300;
                    avatarLeftPush = maxInt(avatarLeftPush - step, 0);
                    avatarRightPush = maxInt(avatarRightPush - step, 0);
                    return;
                }
            case 7:
                {
                    if (pendingMapKeys != 0) {
                        // Bit 0x10 acts on the current map's prompt. If the map's animation has
                        // not finished, prompt 7 is shown. Map 45 gets prompt 11. Other maps show
                        // prompt slot + 8 only the first time; after that the selection closes.
                        if ((pendingMapKeys & 0x10) != 0) {
                            int map = currentMap;
                            int slot = getLevelRule(map) + 1;
                            if (isLevelOpen(map)) {
                                if (gold < getLevelCost(map)) {
                                    selectPrompt(7);
                                } else if (map == 45) {
                                    selectPrompt(11);
                                } else if (!isOpened[slot]) {
                                    isOpened[slot] = true;
                                    selectPrompt(slot + 8);
                                } else {
                                    finished = false;
                                    startLevel();
                                }
                            }
                        } else if (!finished) {
                            // Direction bits are checked in the order 4, 8, 1, 2, so only one of
                            // them is acted on per tick. They are ignored while finished is set.
                            if ((pendingMapKeys & 4) != 0) {
                                setCurrentMap(levelExits[3 + (currentMap << 2)]);
                            } else if ((pendingMapKeys & 8) != 0) {
                                setCurrentMap(levelExits[1 + (currentMap << 2)]);
                            } else if ((pendingMapKeys & 1) != 0) {
                                setCurrentMap(levelExits[0 + (currentMap << 2)]);
                            } else if ((pendingMapKeys & 2) != 0) {
                                setCurrentMap(levelExits[2 + (currentMap << 2)]);
                            }
                        }
                        // Clearing the bits here makes each input act only once.
                        pendingMapKeys = 0;
                    }
                    mapTimer += GameCanvas.getFrameInterval();
                    int divisor = 4;
                    if (cameraClampOff == 0) {
                        divisor = 3;
                    }
                    // Both values ease toward their targets by a quarter, or a third when
                    // cameraClampOff is 0, of the remaining distance. Integer division leaves them
                    // short once the gap is under the divisor: a gap of 3 with divisor 4 adds 0.
                    cameraTargetX += (anchorX - cameraTargetX) / divisor;
                    cameraTargetY += (anchorY - cameraTargetY) / divisor;
                    updateCamera();
                    // finished closes the selection on its own once mapTimer reaches 2000.
                    if (finished && mapTimer >= 2000) {
                        finished = false;
                        startLevel();
                    }
                    return;
                }
            case 8:
                {
                    if (detailOverflows && detailScroll == detailScrollTarget) {
                        int maxScroll = textTotalLines() - textWindowLines();
                        if (GameCanvas.keysHeld == 1) {
                            detailScrollTarget = clampInt(detailScrollTarget - 65536, 0, maxScroll);
                        } else if (GameCanvas.keysHeld == 2) {
                            detailScrollTarget = clampInt(detailScrollTarget + 65536, 0, maxScroll);
                        }
                    }
                    int step = 196608 * GameCanvas.getFrameInterval() / 1000;
                    if (detailScroll < detailScrollTarget) {
                        detailScroll = minInt(detailScroll + step, detailScrollTarget);
                        return;
                    }
                    if (detailScroll > detailScrollTarget) {
                        detailScroll = maxInt(detailScroll - step, detailScrollTarget);
                    }
                    return;
                }
            case 9:
                {
                    // The caption scroll only runs while extrasPageImages[extrasPage] is -1. The fade of
                    // extrasLeftPush and extrasRightPush below always runs.
                    if (extrasPageImages[extrasPage] == -1) {
                        if (captionOverflows && captionScroll == captionScrollTarget) {
                            int maxScroll = textTotalLines() - textWindowLines();
                            if (GameCanvas.keysHeld == 1) {
                                captionScrollTarget = clampInt(captionScrollTarget - 65536, 0, maxScroll);
                            } else if (GameCanvas.keysHeld == 2) {
                                captionScrollTarget = clampInt(captionScrollTarget + 65536, 0, maxScroll);
                            }
                        }
                        int step = 196608 * GameCanvas.getFrameInterval() / 1000;
                        if (captionScroll < captionScrollTarget) {
                            captionScroll = minInt(captionScroll + step, captionScrollTarget);
                        } else if (captionScroll > captionScrollTarget) {
                            captionScroll = maxInt(captionScroll - step, captionScrollTarget);
                        }
                    }
                    // Same decay as type 6: the step is (interval << 16) / 300 for both values.
                    int fade = (GameCanvas.getFrameInterval() << 16) / 300;
                    extrasLeftPush = maxInt(extrasLeftPush - fade, 0);
                    extrasRightPush = maxInt(extrasRightPush - fade, 0);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Reports value to the handler stored for this element.
     */
    private static void notifyHandler(int element, int value) {
        handleCommand(elementHandlers[element], value);
    }

    /**
     * Clears all shared list state before creating a type-2 element. Type 2 is the updateElement
     * case that counts down listScrollTimer. setListItems must be called before the list is drawn,
     * since listItems and listValues start out null.
     */
    private static int createListElement(int handler) {
        listItems = null;
        listValues = null;
        cursorIndex = 0;
        listScrollTimer = 0;
        listTop = 0;
        listScrollStep = 0;
        int element = allocSlot(2);
        elementHandlers[element] = handler;
        return element;
    }

    /**
     * listVisibleRows is recomputed at the start of drawList from the space available, so this count
     * reflects the last draw.
     */
    private static int visibleItemCount() {
        return minInt(listVisibleRows, listItems.length);
    }

    private static void setListItems(String[] items, int[] values) {
        listItems = items;
        listValues = values;
    }

    private static void setListIndex(int index) {
        // The range comes from listValues, so it must be at least as long as listItems.
        cursorIndex = clampInt(index, 0, listValues.length - 1);
    }

    private static int getListIndex() {
        return wrapIndex(cursorIndex, 0, listValues.length);
    }

    /**
     * Starts a scroll animation. listScrollStep keeps the signed step: moving from 3 to 4 gives +1.
     * cursorIndex is stored unwrapped, and marqueePhase is reset to 65536 as well.
     */
    private static void scrollListTo(int index) {
        listScrollStep = index - cursorIndex;
        cursorIndex = index;
        listScrollTimer = 500;
        marqueePhase = 65536;
    }

    private static void selectRowByValue(int element, int value) {
        // Scans from the end, so the highest index whose value is 1 is selected. If no entry is 1,
        // the cursor stays where it was.
        int n = listValues.length;
        while (--n >= 0) {
            if (listValues[n] == 1) {
                setListIndex(n);
                break;
            }
        }
    }

    private static void drawList(int element, Graphics graphics) {
        // Rows that fit the content area, capped at the item count. For example, a height of 100
        // with iconSize 20 gives 5 rows, or 3 if there are only 3 items.
        listVisibleRows = minInt(availableHeight() / iconSize, listItems.length);
        int offsetX = getScrollOffset();
        if (visibleItemCount() == 1) {
            // With a single visible row, the window simply follows the cursor.
            listTop = cursorIndex;
        } else {
            // keep the cursor inside the visible window, with a margin while not animating
            int margin = listScrollTimer == 0 ? 1 : 0;
            while (cursorIndex < listTop + margin) {
                listTop--;
            }
            while (cursorIndex > listTop + visibleItemCount() - 1 - margin) {
                listTop++;
            }
        }
        // The window math above only updates listTop. Drawing starts one row above the
        // selected item, so the selection lands in the second slot and the items wrap around the
        // ends.
        int top = getHeaderHeight();
        String[] items = listItems;
        int visible = visibleItemCount();
        int selected = wrapIndex(cursorIndex, 0, listValues.length);
        int progress = (listScrollTimer << 16) / 500;
        int delta = listScrollStep;
        int ease = effectProgressFor(4);
        int current;
        int row = (current = selected % items.length) - 1;
        // The clip begins half a row above top and is one row taller than the window, so rows
        // sliding in or out are cut at its edges.
        graphics.setClip(0, top - iconSize / 2, 128, (visible + 1) * iconSize);
        int baseY;
        int y = baseY = top - lerpFixed(0, visible * iconSize, ease);
        if (progress == 0) {
            y = baseY;
        } else if (delta > 0) {
            // When scrolling with a positive step, the slide factor is (3p - 65536) / 2, floored
            // at 0. At p = 65536 it is 65536, and it reaches 0 when p falls to about 21845, so the
            // slide ends in the first two thirds of the countdown. The item above is drawn with
            // the unfloored factor.
            y = lerpFixed(baseY, baseY + iconSize, maxInt((progress * 3 - 65536) / 2, 0));
            int outY = lerpFixed(baseY, baseY + iconSize, (progress * 3 - 65536) / 2);
            drawCenteredText(graphics, items[wrapIndex(row - 1, 0, items.length)], outY - iconSize, 96, current == row, offsetX);
        } else if (delta < 0) {
            // When scrolling with a negative step, the factor is min(3p / 2, 65536). It stays at
            // 65536 while p is above about 43691 and falls to 0 with p. The item at row is drawn
            // separately, so the loop starts one row lower.
            y = lerpFixed(baseY + iconSize, baseY, minInt(progress * 3 / 2, 65536));
            int outY = lerpFixed(baseY, baseY - iconSize, progress * 3 / 2);
            drawCenteredText(graphics, items[wrapIndex(row, 0, items.length)], outY, 96, current == row, offsetX);
            row++;
        }
        // Draws all visible rows but the last. A list with a single item always marks it as
        // current.
        for (int n = row; n < row + visible - 1; n++) {
            drawCenteredText(graphics, items[wrapIndex(n, 0, items.length)], y, 96, current == n || items.length == 1, offsetX);
            y += iconSize;
        }
        // The last row gets the animation fraction, inverted to 65536 - progress when scrolling
        // with a negative step.
        if (delta < 0 && progress != 0) {
            drawScrolledText(graphics, items[wrapIndex(row + visible - 1, 0, items.length)], y, 96,
                    current == row + visible - 1 || items.length == 1, offsetX, 65536 - progress);
        } else {
            drawScrolledText(graphics, items[wrapIndex(row + visible - 1, 0, items.length)], y, 96,
                    current == row + visible - 1 || items.length == 1, offsetX, progress);
        }
        // Restores the clip to the full 128 by 149 area before the softkeys are drawn with the
        // selected row's value.
        graphics.setClip(0, 0, 128, 149);
        drawSoftKey(graphics, listValues[wrapIndex(cursorIndex, 0, listValues.length)], 4);
    }

    private static boolean handleListKey(int element, int key) {
        // Only key 0 confirms, reporting the selected row's value. Other keys return false so they
        // stay unhandled.
        if (key == 0) {
            notifyHandler(element, listValues[wrapIndex(cursorIndex, 0, listValues.length)]);
            return true;
        }
        return false;
    }

    /**
     * Creates a type-3 element with both key targets set to -1, so it ignores keys until
     * setKeyTarget fills them. It has no child. Setting messageBackdrop makes every type-3 tick call
     * updateScrollPosition.
     */
    private static int createMessageElement(int handler, String text) {
        int element = allocSlot(3);
        elementHandlers[element] = handler;
        softKeyValues[element][1] = -1;
        softKeyValues[element][0] = -1;
        childElements[element] = -1;
        showHeaderLogo = true;
        messageBackdrop = true;
        messageTitle = text;
        return element;
    }

    /**
     * The child element gets each key first, and a consumed key stops here. Keys are swallowed
     * while hasEffectFlag(-1) holds, and the method always returns true. The key is used as an
     * index into softKeyValues, so it must be in range.
     */
    private static boolean handleMessageKey(int element, int key) {
        if (!hasEffectFlag(-1)) {
            if (childElements[element] != -1 && handleElementSoftKey(childElements[element], key)) {
                return true;
            }
            if (softKeyValues[element][key] != -1) {
                notifyHandler(element, softKeyValues[element][key]);
            }
        }
        return true;
    }

    private static void setKeyTarget(int element, int key, int value) {
        softKeyValues[element][key] = value;
    }

    /**
     * Any existing child is removed before the new one is attached. Passing -1 just detaches.
     */
    private static void setChildElement(int element, int child) {
        if (childElements[element] != -1) {
            releaseSlot(childElements[element]);
            childElements[element] = -1;
        }
        childElements[element] = child;
    }

    private static final void setAvatarCaption(String text) {
        // Wraps the text to a width of panelInnerWidth using font 62 and splits it into lines for
        // drawAvatarPicker.
        avatarCaptionLines = split(wrapMultiline(text, ensureFont(62), panelInnerWidth), '\n');
    }

    /**
     * The panel is centred in a width of 128, and the icon area reserves two text lines plus 5
     * below it. For example, a height of 100 and a lineHeight of 12 give a box height of 71,
     * centred at top + 35.
     */
    private static void drawAvatarPicker(Graphics graphics) {
        int top = getHeaderHeight();
        int font;
        int lineHeight = fontHeight(font = ensureFont(62));
        int height;
        int boxHeight = (height = availableHeight()) - (lineHeight << 1) - 5;
        int offsetX = getScrollOffset();
        drawRepeatedPanel(graphics, (128 - panelWidth) / 2 + offsetX, top, panelWidth, height);
        int centerY = top + boxHeight / 2;
        int arrows;
        int arrowWidth = getTileWidth(arrows = ensureTile(30));
        int arrowY = centerY - getTileHeight(arrows) / 2;
        // The arrows sit at both edges of a panelInnerWidth-wide band. They are pushed outward by up to 5
        // while avatarLeftPush and avatarRightPush are non-zero, and type 6 decays both of these back
        // to 0.
        int leftShift = lerpFixed(0, -5, avatarLeftPush);
        int rightShift = lerpFixed(0, 5, avatarRightPush);
        drawTile(arrows, graphics, 0, leftShift + offsetX + (128 - panelInnerWidth) / 2, arrowY);
        drawTile(arrows, graphics, 1, rightShift + offsetX + (128 + panelInnerWidth) / 2 - arrowWidth, arrowY);
        int icon;
        int iconHeight = getTileHeight(icon = ensureTile(36));
        int iconWidth = getTileWidth(icon);
        drawTile(icon, graphics, avatarSpriteIndex, offsetX + (128 - iconWidth) / 2, centerY - iconHeight / 2);
        // text lines are drawn bottom-up below the icon
        int textY = getHeaderHeight() + boxHeight + (avatarCaptionLines.length == 1 ? lineHeight * 3 / 2 : lineHeight << 1);
        int line = avatarCaptionLines.length;
        while (--line >= 0) {
            textY -= lineHeight;
            drawString(font, graphics, avatarCaptionLines[line], offsetX + 64, textY, 17);
        }
    }

	/*
	 * Runs the turn and round flow of the three multi-seat betting dice games, plus one text-panel
	 * painter, entirely through static state. handleCommand and applyDice21Action,
	 * applyLiarsDiceAction and applyPokerDiceAction change the pot in pot, the stake in bet and
	 * each Player, then post a message via showMessage or
	 * showTimedMessage, which also switches phase to 5. finishTurn records lastPlayer and asks
	 * findNextPlayer to rotate activePlayer; once every seat has been stepped over it reports the pass
	 * done, and callers queue the following stage through setNextStage. Stage (roundStage) and phase
	 * change only through setStage and setPhase, which also zero stageTimer and modeTimer.
	 */

/**
 * Lays out a bordered, clipped text box with an optional scroll bar, then a footer with a centred
 * line, an icon plus text on the left and three slot tiles on the right.
 */
private static void paintPanel(int index, Graphics graphics)
{
  // Layout is measured only while textLines is null, which resetChoiceState forces.
  if (textLines == null)
  {
    int lineHeight = fontHeight(ensureFont(62));
    // Same footer height the drawing code computes below as lineHeight + rowHeight, so the text
    // area is sized to leave room for it.
    int footerHeight = lineHeight + maxInt(maxInt(getTileHeight(ensureTile(27)), getTileHeight(ensureTile(22))), lineHeight);
    int textTop = availableHeight() - 15 - footerHeight;
    textScrollStep = 0;
    int textWidth = panelInnerWidth;
    setupTextDefault(captionText, textWidth, textTop, detailAlign);
    // narrower layout leaves room for the scroll bar when the text does not fit
    if (detailOverflows = textWindowLines() < textTotalLines())
    {
      // Re-measures 9 pixels narrower, the 4-pixel bar plus its 5-pixel gap drawn by drawScrollbarThumb
      // below.
      setupTextDefault(captionText, textWidth - 4 - 5, textTop, detailAlign);
    }
  }
  int offsetX = getScrollOffset();
  int progress = effectProgressFor(4);
  int textWidth = panelInnerWidth;
  int barGap = textAreaWidth;
  int boxWidth = panelWidth;
  int boxHeight = availableHeight();
  int boxTop = getHeaderHeight();
  // Clip starts half an icon above the box so icons straddling its top edge are not cut; 128 is
  // the drawing width used for all centring.
  graphics.setClip(0, getHeaderHeight() - iconSize / 2, 128, boxHeight + iconSize / 2);
  drawRepeatedPanel(graphics, (128 - boxWidth) / 2 + offsetX, boxTop, boxWidth, boxHeight);
  int textTop = boxTop + 5;
  int visibleHeight = textVisibleHeight;
  graphics.setClip(0, textTop - iconSize / 2, 128, visibleHeight + iconSize / 2);
  int textLeft = (128 - textWidth) / 2 + offsetX;
  if (detailOverflows)
  {
    // The bar's thumb spans from the first visible line to the line just past the last visible
    // one, each measured against the total line count.
    drawScrollbarThumb(graphics, textLeft + barGap + 5, textTop, 4, visibleHeight - 1, divFixed(detailScroll, textTotalLines()), divFixed(detailScroll + textWindowLines(), textTotalLines()), progress);
  }
  textScroll = detailScroll;
  drawText(graphics, textLeft, textTop, false);
  int textBottom = textTop + textVisibleHeight;
  // Clip is restored to the full 128 by 149 area before the footer, which lies outside the text
  // box.
  graphics.setClip(0, 0, 128, 149);
  int font;
  int lineHeight = fontHeight(font = ensureFont(62));
  int coinTile;
  int coinHeight = getTileHeight(coinTile = ensureTile(27));
  int slotTile;
  int slotHeight = getTileHeight(slotTile = ensureTile(22));
  int slotWidth = getTileWidth(slotTile);
  int rowHeight = maxInt(maxInt(coinHeight, slotHeight), lineHeight);
  // Centres the footer between the text bottom and the bottom margin: textBottom 90, bottomPad 5,
  // lineHeight 10, rowHeight 12 gives (90 + 112) / 2 = 101.
  int footerTop = (textBottom + (149 - bottomPad - 10 - (lineHeight + rowHeight))) / 2;
  // Anchor 17 is Graphics.HCENTER | Graphics.TOP; 20 below is LEFT | TOP.
  drawString(font, graphics, savedLevelName, offsetX + 64, footerTop, 17);
  int rowTop = footerTop + lineHeight;
  int coinX = textLeft;
  drawTile(coinTile, graphics, 1, coinX, rowTop + (rowHeight - coinHeight) / 2);
  int savedX = coinX + (getTileWidth(coinTile) + 1);
  drawString(font, graphics, savedGoldText, savedX, rowTop + (rowHeight - lineHeight) / 2, 20);
  // Slot tiles are placed leftward from just right of the text column's right edge.
  int slotX = (128 + panelInnerWidth) / 2 + offsetX + 1;
  int slotY = rowTop + (rowHeight - slotHeight) / 2;
  // Counts 2, 1, 0, stepping left by width plus 1 each time, so slot 0 ends up leftmost.
  int slot = 3;
  while (--slot >= 0)
  {
    slotX -= slotWidth + 1;
    // A filled slot draws frame slot + 3, an empty one frame 10.
    drawTile(slotTile, graphics, highlightFlags[slot] ? slot + 3 : 10, slotX, slotY);
    if (!highlightFlags[slot])
    {
      // an empty slot gets a centred '?'
      int markX = slotX + slotWidth / 2;
      int markY = slotY + slotHeight / 2;
      // Kind -1 is a system Font drawn with drawChar; otherwise glyphs come from an image, as a
      // tile for -2 and a frame for anything else.
      if (fontInfo[font + 0] == -1)
      {
        int charY = markY - (fontHeight(font) >> 1);
        graphics.setFont(fonts[font]);
        graphics.drawChar('?', markX, charY, 17);
        continue;
      }
      int charX = markX - (charWidth(font, '?') >> 1);
      int charY = markY - (fontHeight(font) >> 1);
      int glyph;
      // A font without a '?' glyph draws nothing on the empty slot.
      if ((glyph = charIndex(font, '?')) != -1)
      {
        if (fontInfo[font + 0] == -2)
        {
          drawTile(fontInfo[font + 9], graphics, glyph, charX, charY);
          continue;
        }
        drawSpriteFrame(fontInfo[font + 9], graphics, glyph, charX, charY);
      }
    }
  }
}

/**
 * Stores the choice and caption arrays by reference with the start and default indexes, then
 * resets the choice state; returns the slot from allocSlot(5).
 */
private static int beginChoice(String[] choices, String[] captions, int start, int defaultChoice)
{
  int slot = allocSlot(5);
  choiceLabels = choices;
  cachedCaptions = captions;
  choiceTextAlign = defaultChoice;
  choiceFlags = start;
  resetChoiceState(0);
  return slot;
}

/**
 * Clearing textLines makes the next paintPanel measure its layout again.
 */
private static void resetChoiceState(int index)
{
  currentChoice = index;
  choiceScroll = 0;
  choiceScrollTarget = 0;
  choiceSlideTime = 500;
  textLines = null;
}

public static int getMinBidQuantity()
{
  // bidQuantity + 1 capped at 9: bidQuantity 3 gives 4, 12 gives 9.
  return minInt(9, bidQuantity + 1);
}

/**
 * Dispatches a numbered command to stage changes, pot payout or a message; unknown numbers do
 * nothing.
 */
private static void handleLiarsDiceCheckpoint(int command)
{
  if (command == 1)
  {
    setStage(1);
    startTurn();
    return;
  }
  if (command == 2)
  {
    bidQuantity = 0;
    bidFace = 1;
    setStage(2);
    resumeTurn();
    return;
  }
  if (command == 3)
  {
    betRaised = false;
    allInMade = false;
    resetPlayers();
    setStage(3);
    resumeTurn();
    return;
  }
  if (command == 4)
  {
    int count;
    // Command 4 settles the pot: totals are display values, and order holds seat indexes to be
    // sorted by them.
    int[] totals = new int[count = actors.length];
    int[] order = new int[count];
    int k = count;
    while (--k >= 0)
    {
      totals[k] = actors[k].getScore();
      order[k] = k;
    }
    sortByKey(order, totals, 0, count);
    int winners = 1;
    int first = order[0];
    int best = totals[order[0]];
    int n = count;
    // Counts the other seats tied with order[0]; winners starts at 1 for order[0] itself, so n
    // stops at 1.
    while (--n >= 1)
    {
      if (totals[order[n]] == best)
      {
        winners++;
      }
    }
    lastRoundTied = winners > 1;
    startRotationAt(first);
    // Integer share: pot 301 with 2 winners pays 150 each and leaves 1 in pot.
    computeShare(winners);
    int w = winners;
    // Pays the first winners entries of order, so tied seats must sort next to order[0].
    while (--w >= 0)
    {
      applyLiarsDiceAction(actors[order[w]], 6, 1, 1);
    }
    setNextStage(5);
    return;
  }
  if (command == 5)
  {
    setStage(16);
    return;
  }
  if (command == 8)
  {
    setStage(4);
    return;
  }
  if (command == 10)
  {
    Player actor = actors[lastPlayer];
    boolean covered = isBidTooHigh();
    showTimedMessage(actor, actor.getRevealSpeech(covered), covered ? 5 : 3, -1);
    setStage(5);
    return;
  }
  if (command == 9)
  {
    // Action 7 goes to lastPlayer when isBidTooHigh holds, otherwise to the seat now active.
    applyLiarsDiceAction(actors[isBidTooHigh() ? lastPlayer : activePlayer], 7, 1, 1);
    setStage(6);
  }
}

/**
 * True when bidQuantity exceeds the countFace(bidFace) total over active seats: bidQuantity
 * 4 against counts 1 and 2 gives true.
 */
private static boolean isBidTooHigh()
{
  int total = 0;
  int k = actors.length;
  while (--k >= 0)
  {
    if (actors[k].active)
    {
      total += actors[k].countFace(bidFace);
    }
  }
  if (bidQuantity > total)
  {
    return true;
  }
  return false;
}

/**
 * First action set: 1 pays the stake into the pot, 4 records bidQuantity and bidFace and
 * restarts the rotation once the pass ends, 5 queues stage 8, 6 pays one share, 7 runs
 * loseDie.
 */
public static void applyLiarsDiceAction(Player actor, int action, int quantity, int face)
{
  if (action == 1)
  {
    showTimedMessage(actor, actor.getBetSpeech(), 3, -1);
    actor.removeChips(bet);
    addRoundTotal(bet);
    // When the pass is not done, findNextPlayer has already moved to the next seat, so nothing
    // more is needed.
    if (finishTurn())
    {
      setNextStage(2);
      return;
    }
  }
  else
  {
    if (action == 6)
    {
      actor.addChips(potShare);
      pot -= potShare;
      return;
    }
    if (action == 4)
    {
      showTimedMessage(actor, Player.formatMultiplier(quantity), 2, face - 1);
      bidQuantity = quantity;
      bidFace = face;
      if (finishTurn())
      {
        resumeTurn();
        return;
      }
    }
    else
    {
      if (action == 5)
      {
        showTimedMessage(actor, actor.getLiarSpeech(), 5, -1);
        setNextStage(8);
        return;
      }
      if (action == 7)
      {
        actor.loseDie();
        showTimedMessage(actor, actor.getLostDieSpeech(), 6, -1);
      }
    }
  }
}

public static void applyLiarsDiceActionBasic(Player actor, int action)
{
  applyLiarsDiceAction(actor, action, 1, 1);
}

public static String getRankName(int index)
{
  // Accepts 1 to 9 for labels 190 to 198; any other index throws ArrayIndexOutOfBoundsException.
  return (new String[] { labels[190], labels[191], labels[192], labels[193], labels[194], labels[195], labels[196], labels[197], labels[198] })[index - 1];
}

/**
 * Second action set; most actions post a message, update the pot, then on the end of the pass
 * queue a stage chosen by the round flags.
 */
public static void applyPokerDiceAction(Player actor, int action, int multiplier)
{
  if (action == 1)
  {
    showTimedMessage(actor, actor.getBetSpeech(), 2, -1);
    actor.removeChips(bet);
    addRoundTotal(bet);
    if (finishTurn())
    {
      setNextStage(2);
      return;
    }
  }
  else
  {
    if (action == 2)
    {
      startRound(false);
      return;
    }
    if (action == 10)
    {
      clearMarkedScores();
      return;
    }
    if (action == 3)
    {
      actor.evaluateDice();
      actor.tick();
      showTimedMessage(actor, actor.getHandName(), 2, -1);
      return;
    }
    if (action == 11)
    {
      // Action 11 counts rounds: it queues stage 3 until roundCount reaches 3 or an all-in has
      // happened, then stage 6.
      resetScores(false);
      if (finishTurn())
      {
        roundCount++;
        if (!allInMade && roundCount != 3)
        {
          setNextStage(3);
          return;
        }
        setNextStage(6);
        return;
      }
    }
    else if (action == 4)
    {
      int raised;
      // Bet 100 with multiplier 3 raises the stake to 300 and sets betRaised; multiplier 1 only
      // calls at the current stake.
      if ((raised = multiplier * bet) > bet)
      {
        showTimedMessage(actor, actor.getRaiseSpeech(multiplier, 1), 3, -1);
        bet = raised;
        betRaised = true;
      }
      else
      {
        showTimedMessage(actor, actor.getBetSpeech(), 3, -1);
      }
      actor.placeBet(raised);
      addRoundTotal(raised);
      if (finishTurn())
      {
        if (betRaised)
        {
          setNextStage(5);
          return;
        }
        setNextStage(4);
        return;
      }
    }
    else if (action == 5)
    {
      if (!actor.isReadyToSettle())
      {
        showTimedMessage(actor, actor.getCallSpeech(), 5, -1);
        // Whatever adjustWager returns for the stake goes into the pot.
        pot += actor.adjustWager(bet);
      }
      if (finishTurn())
      {
        setNextStage(9);
        return;
      }
    }
    else if (action == 6)
    {
      showTimedMessage(actor, actor.getFoldSpeech(), 5, -1);
      actor.finishRound();
      // A fold that leaves one active seat ends the round at once.
      if (isOneSeatActive())
      {
        setNextStage(6);
        return;
      }
      if (finishTurn())
      {
        if (roundStage == 3)
        {
          setNextStage(5);
          return;
        }
        setNextStage(9);
        return;
      }
    }
    else if (action == 9)
    {
      actor.wentAllIn = true;
      showTimedMessage(actor, actor.getAllInSpeech(), 2, -1);
      addRoundTotal(actor.allIn());
      if (allInMade)
      {
        if (finishTurn())
        {
          setNextStage(9);
          return;
        }
      }
      else
      {
        // On the first all-in at stage 3 the rotation restarts from the all-in seat and stage 10
        // is queued.
        allInMade = true;
        if (roundStage == 3)
        {
          setStartPlayerIndex(activePlayer);
          setNextStage(10);
          return;
        }
        if (finishTurn())
        {
          setNextStage(9);
          return;
        }
      }
    }
    else if (action == 7)
    {
      actor.addChips(potShare);
      pot -= potShare;
    }
  }
}

public static void applyPokerDiceActionBasic(Player actor, int action)
{
  applyPokerDiceAction(actor, action, 1);
}

public static int rankOf(Player actor)
{
  // lowest starts at 21, so totals above 21 never become the lowest.
  int lowest = 21;
  int highest = 0;
  int k = actors.length;
  while (--k >= 0)
  {
    if (actors[k].active)
    {
      int total;
      if ((total = actors[k].handTotal) <= lowest)
      {
        lowest = total;
      }
      if (total >= highest)
      {
        highest = total;
      }
    }
  }
  // Rank 0 when the actor holds the lowest active total, 2 for the highest, else 1; lowest is
  // checked first, so when all totals are equal every seat gets 0. Totals 15, 18, 20 give 0, 1 and
  // 2.
  if (lowest == actor.handTotal)
  {
    return 0;
  }
  if (highest == actor.handTotal)
  {
    return 2;
  }
  return 1;
}

private static int getRankViewMode(Player actor)
{
  // Rank 0, 1, 2 maps to message mode 5, 2, 3.
  return (new int[] { 5, 2, 3 })[rankOf(actor)];
}

/**
 * Highest active total not above 21, or 0 when none qualifies.
 */
public static int getBestActiveTotal()
{
  int best = 0;
  int k = actors.length;
  while (--k >= 0)
  {
    int total = actors[k].handTotal;
    if (actors[k].active && total <= 21 && total >= best)
    {
      best = total;
    }
  }
  return best;
}

public static int getScoreTotal()
{
  if (scores == null)
  {
    return 0;
  }
  int total = 0;
  int k = scores.length;
  while (--k >= 0)
  {
    if (cellFilled[k])
    {
      total += scores[k];
    }
  }
  if (roundStage == 2)
  {
    // Stage 2 doubles the sum: selected scores 3 and 5 give 16.
    total <<= 1;
  }
  return total;
}

public static void applyDice21ActionBasic(Player actor, int action)
{
  applyDice21Action(actor, action, 1);
}

/**
 * Third action set, like applyPokerDiceAction but with score selection, a single-winner shortcut and
 * message modes from getRankViewMode.
 */
public static void applyDice21Action(Player actor, int action, int multiplier)
{
  if (action == 1)
  {
    showTimedMessage(actor, actor.getBetSpeech(), 2, -1);
    actor.removeChips(bet);
    addRoundTotal(bet);
    if (finishTurn())
    {
      setNextStage(2);
      return;
    }
  }
  else
  {
    if (action == 2)
    {
      // Doubled marks this round so that action 9 later returns to stage 3 until an all-in has
      // happened.
      doubled = true;
      startRound(true);
      return;
    }
    if (action == 3)
    {
      actor.addToTotal(getScoreTotal());
      return;
    }
    if (action == 11)
    {
      resetScores(false);
      if (!actor.active)
      {
        showTimedMessage(actor, actor.getOutSpeech(), 6, -1);
      }
      // Ends the round when one seat is left or this actor reports isBlackjack.
      if (isOneSeatActive() || actor.isBlackjack())
      {
        setNextStage(7);
        return;
      }
      if (finishTurn())
      {
        if (allInMade)
        {
          setNextStage(7);
          return;
        }
        setNextStage(3);
        return;
      }
    }
    else if (action == 4)
    {
      int raised;
      if ((raised = multiplier * bet) > bet)
      {
        showTimedMessage(actor, actor.getRaiseSpeech(multiplier, rankOf(actor)), getRankViewMode(actor), -1);
        bet = raised;
        betRaised = true;
      }
      else
      {
        showTimedMessage(actor, actor.getBetSpeech(), 3, -1);
      }
      actor.placeBet(raised);
      pot += raised;
      if (finishTurn())
      {
        if (betRaised)
        {
          setNextStage(5);
          return;
        }
        setNextStage(4);
        return;
      }
    }
    else if (action == 5)
    {
      if (!actor.isReadyToSettle())
      {
        showTimedMessage(actor, actor.getCallSpeech(), getRankViewMode(actor), -1);
        pot += actor.adjustWager(bet);
      }
      if (finishTurn())
      {
        setNextStage(4);
        return;
      }
    }
    else if (action == 6)
    {
      actor.finishRound();
      showTimedMessage(actor, actor.getFoldSpeech(), 5, -1);
      if (isOneSeatActive())
      {
        setNextStage(7);
        return;
      }
      if (finishTurn())
      {
        setNextStage(5);
        return;
      }
    }
    else
    {
      if (action == 7)
      {
        actor.addChips(potShare);
        pot -= potShare;
        return;
      }
      if (action == 9)
      {
        showTimedMessage(actor, actor.getStandSpeech(), 2, -1);
        if (finishTurn())
        {
          if (doubled && !allInMade)
          {
            setNextStage(3);
            return;
          }
          setNextStage(7);
          return;
        }
      }
      else if (action == 10)
      {
        actor.wentAllIn = true;
        showTimedMessage(actor, actor.getAllInSpeech(), 5, -1);
        pot += actor.allIn();
        if (allInMade)
        {
          if (finishTurn())
          {
            setNextStage(4);
            return;
          }
        }
        else
        {
          allInMade = true;
          if (roundStage == 3)
          {
            setStartPlayerIndex(activePlayer);
            setNextStage(6);
            return;
          }
          if (finishTurn())
          {
            setNextStage(4);
          }
        }
      }
    }
  }
}

private static void computeShare(int count)
{
  // count 0 would throw ArithmeticException; handleCommand always passes at least 1.
  potShare = pot / count;
}

public static boolean isDice21Game()
{
  if (gameType == 0)
  {
    return true;
  }
  return false;
}

public static boolean isPokerDiceGame()
{
  if (gameType == 2)
  {
    return true;
  }
  return false;
}

public static boolean isLiarsDiceGame()
{
  if (gameType == 1)
  {
    return true;
  }
  return false;
}

private static void startRound(boolean selected)
{
  setPhase(3);
  resetScores(selected);
  // Cursor starts on the last score slot.
  cellCursor = scores.length - 1;
  dirty = false;
}

/**
 * Zeroes every score flagged in clearMask and unflags it, then moves to phase 2 when no zero slot
 * remains, otherwise phase 4.
 */
private static void clearMarkedScores()
{
  int k = scores.length;
  while (--k >= 0)
  {
    if (clearMask[k])
    {
      scores[k] = 0;
      toggleClearFlag(k);
    }
  }
  // move the cursor to the last empty score slot
  cellCursor = scores.length - 1;
  // The && order stops the loop at -1 without reading scores[-1].
  while (scores[cellCursor] != 0 && --cellCursor >= 0) {}
  if (cellCursor < 0)
  {
    setPhase(2);
    return;
  }
  setPhase(4);
}

private static void showMessage(Player actor, String text, int mode)
{
  setPhase(5);
  showMessage(actor, text, false, -1);
  actor.setViewMode(mode);
}

/**
 * Differs from showMessage only in passing timed = true and the tag to
 * showMessage(Player, String, boolean, int).
 */
private static void showTimedMessage(Player actor, String text, int mode, int tag)
{
  setPhase(5);
  showMessage(actor, text, true, tag);
  actor.setViewMode(mode);
}

public static void endMatchAfterMessage()
{
  endAfterMessage = true;
}

/**
 * True once endMatchAfterMessage has ended the current match, until resetGameState starts the next.
 */
public static boolean isRoundOver()
{
  return endAfterMessage;
}

private static void setScoreMask(boolean selected)
{
  cellFilled = fillBooleans(cellFilled, selected);
}

private static void resetScores(boolean selected)
{
  scores = fillInts(scores, 0);
  cellFilled = fillBooleans(cellFilled, selected);
  clearMask = fillBooleans(clearMask, false);
}

public static void toggleScoreSelected(int index)
{
  cellFilled[index] = !cellFilled[index];
  // Keeps clearMask flipped in step with the selection.
  toggleClearFlag(index);
}

public static void toggleClearFlag(int index)
{
  clearMask[index] = !clearMask[index];
}

public static void clearAllExcept(int value)
{
  clearScoresExcluding(value, -1);
}

/**
 * Flips rather than sets the clear flag of each score equal to neither value, so a second call
 * undoes the first.
 */
public static void clearScoresExcluding(int value, int otherValue)
{
  int k = scores.length;
  while (--k >= 0)
  {
    if (scores[k] != value && scores[k] != otherValue)
    {
      toggleClearFlag(k);
    }
  }
}

private static void setPhase(int value)
{
  roundPhase = value;
  modeTimer = 0;
}

public static int rollDie()
{
  // 1 for draws below 10000, 2 for 10000 to 19999, and so on.
  return 1 + randomRange(random2, 0, 60000) / 10000;
}

public static boolean allScoresSet()
{
  if (scores == null)
  {
    return false;
  }
  int k = scores.length;
  while (--k >= 0)
  {
    if (scores[k] == 0)
    {
      return false;
    }
  }
  return true;
}

/**
 * The turn text is shown only when the active seat differs from the last one announced;
 * resetGameState sets -1 so the first always shows.
 */
private static void announceTurn()
{
  prepareTurnState();
  if (lastAnnouncedSeat != activePlayer)
  {
    showTextAt(formatOne(labels[204], Indicator.getCharacterName(actors[activePlayer].view.variant)), optionB);
  }
  lastAnnouncedSeat = activePlayer;
}

private static boolean finishTurn()
{
  lastPlayer = activePlayer;
  return findNextPlayer();
}

/**
 * Steps seats cyclically from rotationSeat while skipsTurn() returns true; seatsStepped carries
 * over between calls, so with 3 seats the pass ends on the third step counted since it was zeroed.
 */
private static boolean findNextPlayer()
{
  int next = rotationSeat;
  do
  {
    next = wrapIndex(next + 1, 0, actors.length);
    seatsStepped++;
  }
  while (actors[next].skipsTurn() && seatsStepped < actors.length);
  boolean roundDone = seatsStepped >= actors.length;
  // When the turn is blocked, only the scan position moves and activePlayer stays put.
  if (turnBlocked = isTurnBlocked())
  {
    rotationSeat = next;
  }
  else
  {
    rotationSeat = next;
    activePlayer = next;
    if (!roundDone)
    {
      prepareTurnState();
    }
  }
  return roundDone;
}

private static void startTurn()
{
  seatsStepped = 0;
  if (isHotSeat())
  {
    if (rotationSeat != activePlayer)
    {
      turnBlocked = true;
      canDash = true;
      return;
    }
    if (isTurnBlocked())
    {
      announceTurn();
      return;
    }
    prepareTurnState();
    return;
  }
  activePlayer = passStartSeat;
  rotationSeat = passStartSeat;
  prepareTurnState();
}

private static void resumeTurn()
{
  seatsStepped = 0;
  rotationSeat = passStartSeat;
  if (isTurnBlocked())
  {
    if (actors[rotationSeat].skipsTurn())
    {
      findNextPlayer();
      return;
    }
    if (rotationSeat != activePlayer)
    {
      turnBlocked = true;
      return;
    }
    announceTurn();
    return;
  }
  if (actors[rotationSeat].skipsTurn())
  {
    findNextPlayer();
    return;
  }
  activePlayer = rotationSeat;
  prepareTurnState();
}

/**
 * Outside mode 2 nothing blocks; in mode 2 dice 21 and poker dice allow stages up to 1, liar's
 * dice up to 2, and any other gameType blocks.
 */
private static boolean isTurnBlocked()
{
  if (!isHotSeat())
  {
    return false;
  }
  boolean allowed = false;
  if (isDice21Game() && roundStage <= 1)
  {
    allowed = true;
  }
  else if (isPokerDiceGame() && roundStage <= 1)
  {
    allowed = true;
  }
  else if (isLiarsDiceGame() && roundStage <= 2)
  {
    allowed = true;
  }
  if (allowed)
  {
    return false;
  }
  return true;
}

private static void prepareTurnState()
{
  if (actors[activePlayer].isPlayerSeat())
  {
    Player seat = actors[activePlayer];
    optionSeat = seat;
    seat.setActionPending();
    sliderValue = sliderMin;
    chosenBidQuantity = 1;
    chosenBidFace = 1;
    // Steps the player can afford at this stake, capped by maxBetUnits: balance 450 at bet 100
    // gives 4; bet must be non-zero.
    sliderMax = minInt(maxBetUnits, seat.balance / bet);
    focusStep = 2;
  }
}

private static boolean isOneSeatActive()
{
  int count = 0;
  int k = actors.length;
  while (--k >= 0)
  {
    if (actors[k].active)
    {
      count++;
    }
  }
  if (count == 1)
  {
    return true;
  }
  return false;
}

private static void addRoundTotal(int amount)
{
  pot += amount;
}

public static void setScoresFromArray(int[] values)
{
  scores = copyInts(values);
}

private static void resetPlayers()
{
  int k = actors.length;
  while (--k >= 0)
  {
    actors[k].clearWager();
  }
}

private static void startRotationAt(int start)
{
  passStartSeat = start;
  rotationSeat = start;
  seatsStepped = 0;
}

/**
 * Unlike startRotationAt, rotationSeat is left alone; resumeTurn copies passStartSeat into it later.
 */
private static void setStartPlayerIndex(int start)
{
  passStartSeat = start;
  seatsStepped = 0;
}

private static String getGameName(int index)
{
  return (new String[] { labels[205], labels[206], labels[207] })[index];
}

private static boolean allPlayersDone()
{
  int k = actors.length;
  while (--k >= 0)
  {
    if (actors[k].active && !actors[k].isReadyToSettle())
    {
      return false;
    }
  }
  // Inactive seats are ignored, so with no active seat this is true.
  return true;
}

public static int countActiveDice()
{
  int total = 0;
  int k = actors.length;
  while (--k >= 0)
  {
    if (actors[k].active)
    {
      total += actors[k].diceCount;
    }
  }
  return total;
}

public static Player getTopPlayerByPoints()
{
  int best = 0;
  int k = actors.length;
  // Seat 0 is the default even when inactive; the loop stops before 0, and ties go to the higher
  // index: points 5, 7, 7 pick seat 2.
  while (--k > 0)
  {
    if (actors[k].active && actors[k].handValue > actors[best].handValue)
    {
      best = k;
    }
  }
  return actors[best];
}

public static Player getTopPlayerByRank()
{
  int best = 0;
  int k = actors.length;
  while (--k > 0)
  {
    // A seat replaces the best only if both targetValue and tier are strictly higher.
    if (actors[k].active && actors[k].targetValue > actors[best].targetValue && actors[k].tier > actors[best].tier)
    {
      best = k;
    }
  }
  return actors[best];
}

private static void resetGameState()
{
  roundsStarted = 0;
  passStartSeat = 0;
  activePlayer = 0;
  rotationSeat = 0;
  seatsStepped = 0;
  lastAnnouncedSeat = -1;
  endAfterMessage = false;
  pot = 0;
  displayedPot = 0;
  lastRoundTied = false;
  // Called last so the new round starts from the zeroed pot and seat positions.
  startNewRound();
}

private static void startNewRound()
{
  bet = getBaseStake();
  betRaised = false;
  allInMade = false;
  doubled = false;
  bidQuantity = 0;
  bidFace = 1;
  roundCount = 0;
  wonWithTwentyOne = false;
  int k = actors.length;
  while (--k >= 0)
  {
    // Seats that cannot cover the stage index sit out this round.
    actors[k].startRound(actors[k].canAfford(getMinimumStake()));
  }
  // The first round after resetGameState only sets stage 0; later rounds also announce the
  // starter, with mode 2 after a tie.
  if (++roundsStarted > 1)
  {
    Player starter;
    (starter = actors[rotationSeat]).setViewMode(lastRoundTied ? 2 : 3);
    if (gameMode == 3)
    {
      if (tableRule == -1)
      {
        setStage(0);
        showMessage(starter, starter.getNewDealSpeech(false), 2);
      }
      else if (tableRule == 0)
      {
        setStage(0);
        showMessage(starter, starter.getNewDealSpeech(lastRoundTied), 2);
      }
      else
      {
        setStage(0);
        showMessage(starter, starter.getNewDealSpeech(false), 2);
      }
    }
    else
    {
      setStage(0);
      showMessage(starter, starter.getNewDealSpeech(false), 2);
    }
  }
  else
  {
    setStage(0);
  }
  // The tie flag lasts only until the next round has started.
  lastRoundTied = false;
}

private static void announceRoundEnd()
{
  Player starter = actors[rotationSeat];
  showTimedMessage(starter, starter.getRoundEndSpeech(lastRoundTied), lastRoundTied ? 2 : 4, -1);
  setStage(17);
}

public static int getMinimumStake()
{
  int stake = getBaseStake();
  if (!isLiarsDiceGame())
  {
    stake++;
  }
  // Stake 100 gives 101 in dice 21 or poker dice, 100 in liar's dice.
  return stake;
}

/**
 * Decides after a round whether to play another or end at stage 18, when the starter is a player
 * seat, or 19.
 */
private static void continueOrEndMatch()
{
  int remaining = 0;
  boolean seatRemains = false;
  int k = actors.length;
  while (--k >= 0)
  {
    if (actors[k].canAfford(getMinimumStake()))
    {
      remaining++;
      if (actors[k].isPlayerSeat())
      {
        seatRemains = true;
      }
    }
  }
  // Play can go on only while a player seat and at least one other seat can still cover the stage.
  boolean keepPlaying = seatRemains && remaining > 1;
  Player starter;
  int nextStage = (starter = actors[rotationSeat]).isPlayerSeat() ? 18 : 19;
  String text = starter.getTableWonSpeech();
  if (isCampaign())
  {
    if (tableRule == -1)
    {
      if (keepPlaying)
      {
        startNewRound();
        return;
      }
      setStage(nextStage);
      showMessage(starter, text, 4);
      return;
    }
    // Rule 0 continues only after a tie.
    if (tableRule == 0)
    {
      if (lastRoundTied)
      {
        startNewRound();
        return;
      }
      setStage(nextStage);
      showMessage(starter, text, 4);
      return;
    }
    // Any other rule ends the round as soon as the starter's balance reaches targetBalance.
    if (starter.balance >= targetBalance)
    {
      setStage(nextStage);
      showMessage(starter, text, 4);
      return;
    }
    if (!lastRoundTied && !keepPlaying)
    {
      setStage(19);
      showMessage(starter, text, 4);
      return;
    }
    startNewRound();
    return;
  }
  if (!lastRoundTied && !keepPlaying)
  {
    setStage(nextStage);
    showMessage(starter, text, 4);
    return;
  }
  startNewRound();
}

private static void setStage(int value)
{
  roundStage = value;
  stageTimer = 0;
}

private static void endRoundAndShow()
{
  // The result shown depends on whether the stage is 18.
  finishLevel(roundStage == 18);
  setStage(20);
}

private static void setNextStage(int value)
{
  setStage(21);
  queuedStage = value;
}

private static void nextMessagePage()
{
  // Acts once per message: clearing messageIndex keeps a later call from changing phase again.
  if (advancePage())
  {
    if (messageIndex == eventNone)
    {
      setPhase(1);
    }
    else if (messageIndex == optionB)
    {
      setPhase(2);
    }
    helpLines = null;
    messageIndex = -1;
  }
}

private static void showTextAt(String text, int id)
{
  messageIndex = id;
  setWrappedText(text);
}

public static int getBaseStake()
{
  // Mode 3 uses the custom stake; every game type otherwise yields 100.
  if (gameMode == 3)
  {
    return customStake;
  }
  if (isDice21Game())
  {
    return 100;
  }
  if (isPokerDiceGame())
  {
    return 100;
  }
  return 100;
}

public static boolean isHotSeat()
{
  if (gameMode == 2)
  {
    return true;
  }
  return false;
}

public static boolean isCampaign()
{
  if (gameMode == 3)
  {
    return true;
  }
  return false;
}

	/*
	 * Runs a campaign of levels placed as nodes on a world map, along with quick matches against AI
	 * competitors. The level table, node exits and connecting paths are read from resource 67 into
	 * parallel per-level arrays indexed by map number. A level start builds a Player array from
	 * those arrays, and the level result updates money, node states and rewards. Progress can be kept
	 * as an in-memory checkpoint or written to a record store. The world map is drawn from precomputed
	 * Bezier path points and node coordinates, clipped to the visible area. loadStartLevel must run
	 * before loadLevelData, because setCurrentMap reads levelStates.
	 */

   /**
    * Offers the leave-table option (19) in campaign tables below map 45: always at a gold-target
    * table (rule 1), otherwise only while roundStage is 2.
    */
   private static boolean canLeaveTable() {
      if(!isCampaign()) {
         return false;
      }
      if(currentMap >= 45) {
         return false;
      }
      if(isOneRoundTable()) {
         if(roundStage == 2) {
            return true;
         }
         return false;
      }
      if(isGoldTargetTable()) {
         return true;
      }
      if(roundStage == 2) {
         return true;
      }
      return false;
   }

   /**
    * A one-round table (rule 0) is a challenge: it may be left only at stage 2.
    */
   private static boolean isOneRoundTable() {
      return tableRule == 0;
   }

   /**
    * A table played for a target sum (rule 1, with its entry fee) may be left at any stage.
    */
   private static boolean isGoldTargetTable() {
      return tableRule == 1;
   }

   /**
    * Copies the current level's table entries into the match globals and builds the competitor
    * list, with the player at index 0 and opponents at 1..n.
    */
   private static void startLevel() {
      int map = currentMap;
      tableRule = getLevelRule(map);
      targetBalance = getTargetBalance(map);
      matchGameType = levelGameTypes[map];
      maxBetUnits = levelMaxBetUnits[map];
      customStake = levelStakes[map];
      byte opponentCount = levelOpponentCounts[map];
      // For a kind-0 level the player brings all of gold into the match, and finishLevel later
      // replaces gold with what remains.
      int startMoney = gold;
      if(getLevelRule(map) == 1) {
         // the entry fee is taken from the player's money
         startMoney = getLevelCost(map);
         gold -= startMoney;
      }
      // The array holds opponentCount + 1 entries; opponent slot s sits at index s + 1 and reads
      // opponentMoney[map][s] and the byte pair at 2s and 2s+1.
      Player[] competitors = new Player[opponentCount + 1];
      competitors[0] = new Player("player", 0, 3, startMoney, 4);
      int typeOffset = triangleSum(opponentCount - 1);
      int slot = opponentCount;
      while(--slot >= 0) {
         competitors[slot + 1] = new Player(new StringBuffer().append("AI").append(slot).toString(), 1, playerTypes[typeOffset + slot], opponentMoney[map][slot], opponentTraits[map][0 + (slot << 1)]);
         competitors[slot + 1].setPersonality(opponentTraits[map][1 + (slot << 1)]);
      }
      actors2 = competitors;
      startFade(310, 64);
   }

   private static void setGameMode(int mode) {
      gameMode = mode;
      gameMode2 = 0;
   }

   private static boolean isDefaultInputMode() {
      if(inputMode == 0) {
         return true;
      }
      return false;
   }

   /**
    * Gives tricks by game mode and sizes the per-competitor score arrays from matchGameType: 2
    * entries for type 0, 5 for types 1 and 2. Any other type leaves actors unchanged and starts no
    * match.
    */
   private static void prepareMatch() {
      if(gameMode == 3) {
         actors2[0].setTricks(isCollected);
      } else if(gameMode == 1) {
         actors2[0].setTricks(new boolean[]{true, true, true});
      } else if(gameMode == 2) {
         int index = actors2.length;
         while(--index >= 0) {
            actors2[index].setTricks(new boolean[]{true, true, true});
         }
      }
      // The score, filled and clear arrays are all replaced together, so their lengths always
      // match for the chosen match type.
      if(matchGameType == 0) {
         gameType = 0;
         actors = actors2;
         scores = new int[2];
         cellFilled = new boolean[2];
         clearMask = new boolean[2];
         setPhase(0);
         resetGameState();
      } else if(matchGameType == 1) {
         gameType = 1;
         actors = actors2;
         scores = new int[5];
         cellFilled = new boolean[5];
         clearMask = new boolean[5];
         setPhase(0);
         resetGameState();
      } else if(matchGameType == 2) {
         gameType = 2;
         actors = actors2;
         scores = new int[5];
         cellFilled = new boolean[5];
         clearMask = new boolean[5];
         setPhase(0);
         resetGameState();
      }
      // Set after the branches, so gameMode2 becomes 2 even when matchGameType matches none of them.
      gameMode2 = 2;
   }

   /**
    * Campaign mode 3 settles the player's money, then updates node states, rewards and the
    * end-of-run flags, and finally saves. Other modes just reset gameMode2 and show the result
    * screen.
    */
   private static void finishLevel(boolean won) {
      if(gameMode == 3) {
         // Entry-fee levels took the fee out of gold at start, so the leftover match money is
         // added back; other levels hand all money in, so it is replaced.
         if(tableRule == 1) {
            gold += actors2[0].balance;
         } else {
            gold = actors2[0].balance;
         }
         boolean save = true;
         int map = currentMap;
         if(won) {
            levelStates[map] = 2;
            // open the neighbouring nodes that are still closed
            int exit = 4;
            while(--exit >= 0) {
               byte next;
               // Only closed neighbours (state 0) are opened, so a neighbour that was already won
               // keeps state 2.
               if((next = levelExits[exit + (map << 2)]) > -1 && levelStates[next] == 0) {
                  levelStates[next] = 1;
               }
            }
            byte reward;
            // A reward index is granted only once; if it was already collected, reward becomes -1
            // so pendingPrompt is not overwritten.
            if((reward = levelRewards[map]) != -1 && !isCollected[reward]) {
               isCollected[reward] = true;
            } else {
               reward = -1;
            }
            if(map == 47) {
               pendingPrompt = 5;
               playMode = 0;
            } else if(map != 45 && map != 46) {
               // Maps 11, 28 and 42 take an in-memory checkpoint instead of setting playMode 1.
               if(map != 11 && map != 28 && map != 42) {
                  if(reward != -1) {
                     pendingPrompt = reward;
                  }
                  playMode = 1;
               } else {
                  saveCheckpoint();
               }
            } else {
               save = false;
               isCollected = copyBooleans(actors2[0].tricks);
               pendingPrompt = map == 45 ? 12 : 13;
               levelStates[++currentMap] = 2;
               anchorCameraOnCurrentMap();
            }
         } else if(map < 45) {
            // the run is over when no open level can be afforded
            int money = gold;
            // Scans every level the player could enter (state not 0) for the lowest cost from
            // getLevelCost. For example, with 300 money and open costs 500 and 800, cheapest is
            // 500, so the run ends with playMode 2.
            int cheapest = Integer.MAX_VALUE;
            int level = levelStakes.length;
            while(--level >= 0) {
               int cost;
               if(isLevelOpen(level) && (cost = getLevelCost(level)) < cheapest) {
                  cheapest = cost;
               }
            }
            if(money < cheapest) {
               playMode = 2;
               pendingPrompt = 4;
            }
         } else {
            playMode = 2;
            pendingPrompt = 4;
         }
         gameMode2 = 1;
         if(save) {
            writeSaveGame();
         }
         startFade(313, 64);
         return;
      }
      gameMode2 = 0;
      startFade(286, 64);
   }

   private static void markGameLoaded() {
      gameLoaded = true;
      startFade(306, 64);
   }

   /**
    * Builds a quick match: the player and every opponent start with startMoney, and opponents get
    * distinct random styles. opponentCount must not exceed the number of distinct values
    * randomRange(rng, 0, 4) can return, otherwise the retry loop never finishes.
    */
   private static void setupQuickGame(int matchType, int opponentCount, int startMoney) {
      Player[] competitors = new Player[opponentCount + 1];
      competitors[0] = new Player("player0", 0, 3, startMoney, 4);
      int typeOffset = triangleSum(opponentCount - 1);
      int[] styles = new int[opponentCount];
      Random rng = random2;
      // Filling with -1 first keeps unassigned slots from matching a real style during the
      // duplicate search.
      fillInts(styles, -1);
      // every opponent gets a style no other opponent has
      int index = styles.length;
      while(--index >= 0) {
         while(true) {
            int style = randomRange(rng, 0, 4);
            int found = -1;
            for(int k = 0; k < styles.length; ++k) {
               if(styles[k] == style) {
                  found = k;
                  break;
               }
            }
            if(found == -1) {
               styles[index] = style;
               break;
            }
         }
      }
      int slot = opponentCount;
      while(--slot >= 0) {
         competitors[slot + 1] = new Player(new StringBuffer().append("AI").append(slot + 1).toString(), 1, playerTypes[typeOffset + slot], startMoney, styles[slot]);
      }
      matchGameType = matchType;
      maxBetUnits = 3;
      actors2 = competitors;
      tableRule = -1;
   }

   /**
    * Stores money, the three flag sets, node states and the current map in the alt fields, which
    * restoreCheckpoint reads back.
    */
   private static void saveCheckpoint() {
      checkpointGold = gold;
      checkpointCollected = copyBooleans(isCollected);
      checkpointOpened = copyBooleans(isOpened);
      checkpointTriggered = copyBooleans(isTriggered);
      checkpointLevelStates = copyBytes(levelStates);
      checkpointMap = currentMap;
   }

   /**
    * When playMode is not 1, rolls money, flags, node states and map back to the last checkpoint,
    * takes the run up again there and sets message 6. Then it either returns to the title or
    * reopens the world map on the current node.
    */
   private static void restoreCheckpoint(boolean toTitle) {
      int message = -1;
      if(!hasSavedProgress()) {
         playMode = 1;
         gold = checkpointGold;
         isCollected = copyBooleans(checkpointCollected);
         isOpened = copyBooleans(checkpointOpened);
         isTriggered = copyBooleans(checkpointTriggered);
         levelStates = copyBytes(checkpointLevelStates);
         currentMap = checkpointMap;
         message = 6;
      }
      gameMode2 = 1;
      pendingPrompt = message;
      if(toTitle) {
         enterCampaignMap();
         return;
      }
      setMusic(-1);
      resetInputStateAll();
      setCurrentMap(currentMap);
      queueCommand(524357);
      queueCommand(10);
      showLoadingScreen(1, 64);
   }

   private static void writeSaveGame() {
      // drop the old record store before writing a fresh one
      try {
         RecordStore store = null;
         try {
            (store = RecordStore.openRecordStore("SaveGameStore", false)).deleteRecord(1);
            store.closeRecordStore();
         } catch (Exception e) {
            try {
               store.closeRecordStore();
            } catch (Exception ignored) {
            }
         }
         RecordStore.deleteRecordStore("SaveGameStore");
      } catch (Exception e) {
      }
      RecordStore store = null;
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // Layout: one mode byte, then, only when the mode is not 0, money, three flag sets,
         // checkpoint money, three checkpoint flag sets, two node-state arrays, the current map
         // and the checkpoint map, in this fixed order.
         out.writeByte(playMode);
         if(playMode != 0) {
            out.writeInt(gold);
            writeBooleans(out, isCollected);
            writeBooleans(out, isOpened);
            writeBooleans(out, isTriggered);
            out.writeInt(checkpointGold);
            writeBooleans(out, checkpointCollected);
            writeBooleans(out, checkpointOpened);
            writeBooleans(out, checkpointTriggered);
            writeBytes(out, levelStates);
            writeBytes(out, checkpointLevelStates);
            out.writeInt(currentMap);
            out.writeInt(checkpointMap);
         }
         out.close();
         byte[] data = bytes.toByteArray();
         (store = RecordStore.openRecordStore("SaveGameStore", true)).addRecord(data, 0, data.length);
         store.closeRecordStore();
         return;
      } catch (Exception e) {
         try {
            store.closeRecordStore();
            return;
         } catch (Exception ignored) {
            return;
         }
      }
   }

   private static boolean hasSavedProgress() {
      if(playMode == 1) {
         return true;
      }
      return false;
   }

   /**
    * Values above 999999 are shown as 999999, which keeps the text at six digits or fewer.
    */
   public static final String formatScore(int value) {
      return Integer.toString(minInt(999999, value));
   }

   /**
    * Draws only the cells that overlap the source rectangle (srcX, srcY, width, height), limited
    * to activeMapWidth columns and activeMapHeight rows. For example, with 16-pixel tiles, srcX 40 and
    * width 128, columns 2 to 10 are drawn, starting 8 pixels left of x.
    */
   private static final void drawTileMap(Graphics graphics, int x, int y, int srcX, int srcY, int width, int height) {
      int tileWidth = getTileWidth(mapTileset);
      int tileHeight = getTileHeight(mapTileset);
      int firstCol = maxInt(srcX / tileWidth, 0);
      int lastCol = minInt((srcX + width - 1) / tileWidth, activeMapWidth - 1);
      int firstRow = maxInt(srcY / tileHeight, 0);
      int lastRow = minInt((srcY + height - 1) / tileHeight, activeMapHeight - 1);
      // The offset is zero or negative, so a partly visible first row or column starts above or
      // left of the target.
      int drawY = y + (firstRow * tileHeight - srcY);
      int row = firstRow;
      while(row <= lastRow) {
         int drawX = x + (firstCol * tileWidth - srcX);
         int cell = row * activeMapWidth + firstCol;
         int col = firstCol;
         while(col <= lastCol) {
            byte tile;
            // tile 0 is empty, others are drawn with frame tile - 1
            if((tile = activeAttrBytes[activeMapBytes[cell] & 0xff]) > 0) {
               drawTile(mapTileset, graphics, tile - 1, drawX, drawY);
            }
            cell++;
            col++;
            drawX += tileWidth;
         }
         row++;
         drawY += tileHeight;
      }
   }

   /**
    * Resource 67 begins with the start map index and then the level count; the count sizes
    * levelStates, and only the start node is opened.
    */
   private static void loadStartLevel() {
      try {
         DataInputStream stream = new DataInputStream(openResource(67));
         currentMap = stream.readUnsignedByte();
         (levelStates = new byte[stream.readUnsignedByte()])[currentMap] = 1;
         stream.close();
         return;
      } catch (Exception e) {
         return;
      }
   }

   private static void clearPaths() {
      pathInfo = null;
      pathPointX = null;
      pathPointY = null;
   }

   /**
    * Rereads resource 67, skipping the start map byte, and fills one record per level followed by
    * the exit table and the path data. Any read error is swallowed, which leaves whichever arrays
    * were already filled.
    */
   private static void loadLevelData() {
      try {
         DataInputStream stream = new DataInputStream(openResource(67));
         stream.readUnsignedByte();
         int count = stream.readUnsignedByte();
         levelNodeX = new int[count];
         levelNodeY = new int[count];
         levelGameTypes = new byte[count];
         levelStakes = new int[count];
         levelRules = new int[count];
         levelRewards = new byte[count];
         levelMaxBetUnits = new byte[count];
         levelOpponentCounts = new byte[count];
         opponentMoney = new int[count][];
         opponentTraits = new byte[count][];

         for(int level = 0; level < count; ++level) {
            levelNodeX[level] = stream.readInt();
            levelNodeY[level] = stream.readInt();
            levelGameTypes[level] = stream.readByte();
            levelStakes[level] = stream.readUnsignedShort();
            levelRules[level] = stream.readInt();
            levelRewards[level] = stream.readByte();
            levelMaxBetUnits[level] = stream.readByte();
            levelOpponentCounts[level] = stream.readByte();
            // Each opponent record is an int followed by two bytes, read into opponentMoney and
            // opponentTraits at the same slot.
            byte opponents = levelOpponentCounts[level];
            opponentMoney[level] = new int[opponents];
            opponentTraits[level] = new byte[opponents << 1];

            int slot = 0;
            int remaining = opponents;
            while(--remaining >= 0) {
               opponentMoney[level][slot] = stream.readInt();
               opponentTraits[level][0 + (slot << 1)] = stream.readByte();
               opponentTraits[level][1 + (slot << 1)] = stream.readByte();
               ++slot;
            }
         }

         stream.readFully(levelExits = new byte[count << 2]);
         // setCurrentMap reads levelStates, so loadStartLevel must have run first.
         setCurrentMap(currentMap);
         readPaths(stream);
         stream.close();
      } catch (Exception e) {
      }
   }

   /**
    * Returns the level whose node coordinates equal (x, y), checking indices length - 3 down to 0,
    * and returns 0 when no level matches.
    */
   private static int findLevelAt(int x, int y) {
      int index = levelNodeX.length - 2;
      while(--index >= 0) {
         if(levelNodeX[index] == x && levelNodeY[index] == y) {
            return index;
         }
      }

      return 0;
   }

   /**
    * Reads eight ints per path (four control points as x, y pairs in 16.16) and a point count,
    * then records the end nodes, the pixel bounds and the sampled points.
    */
   private static void readPaths(DataInputStream stream) throws IOException {
      int count = stream.readUnsignedByte();
      pathInfo = new int[count][7];
      int[] pointCounts = new int[count];
      int[][] controls = new int[count][8];
      int total = 0;

      for(int path = 0; path < count; ++path) {
         for(int k = 0; k < 8; ++k) {
            controls[path][k] = stream.readInt();
         }

         // The stored count is scaled by 34734/65536 with truncation, so a stored 100 becomes 52.
         pointCounts[path] = stream.readUnsignedByte() * 34734 >> 16;
         total += pointCounts[path];
         // Only the first and last control points need to match node coordinates; the inner two
         // only shape the curve.
         pathInfo[path][0] = findLevelAt(controls[path][0], controls[path][1]);
         pathInfo[path][1] = findLevelAt(controls[path][6], controls[path][7]);
         pathInfo[path][2] = controls[path][0];
         pathInfo[path][3] = controls[path][0];

         // The bounds cover all four control points, so the curve lies inside the box used for
         // culling in drawWorld.
         for(int k = 2; k <= 6; k += 2) {
            pathInfo[path][2] = minInt(controls[path][k], pathInfo[path][2]);
            pathInfo[path][3] = maxInt(controls[path][k], pathInfo[path][3]);
         }

         pathInfo[path][2] = pathInfo[path][2] * 12 >> 16;
         pathInfo[path][3] = pathInfo[path][3] * 12 >> 16;
         pathInfo[path][4] = controls[path][1];
         pathInfo[path][5] = controls[path][1];

         for(int k = 3; k <= 7; k += 2) {
            pathInfo[path][4] = minInt(controls[path][k], pathInfo[path][4]);
            pathInfo[path][5] = maxInt(controls[path][k], pathInfo[path][5]);
         }

         pathInfo[path][4] = pathInfo[path][4] * 12 >> 16;
         pathInfo[path][5] = pathInfo[path][5] * 12 >> 16;
         pathInfo[path][6] = pointCounts[path];
      }

      pathPointX = new int[total];
      pathPointY = new int[total];
      int offset = 0;

      // sample each path as a cubic Bezier curve in 16.16 fixed point
      for(int path = 0; path < count; ++path) {
         int x0 = controls[path][0] * 12 >> 16;
         int y0 = controls[path][1] * 12 >> 16;
         int x1 = controls[path][2] * 12 >> 16;
         int y1 = controls[path][3] * 12 >> 16;
         int x2 = controls[path][4] * 12 >> 16;
         int y2 = controls[path][5] * 12 >> 16;
         int x3 = controls[path][6] * 12 >> 16;
         int y3 = controls[path][7] * 12 >> 16;
         // One start point plus steps + 1 samples gives exactly pointCounts[path] entries, so the
         // next path starts right after this one at offset.
         int steps = pointCounts[path] - 2;
         int t = 0;
         int pos = offset;
         int step = 65536 / steps;
         pathPointX[pos] = x0;
         pathPointY[pos++] = y0;

         for(int k = 0; k <= steps; ++k) {
            int inverse = 65536 - t;
            int inverseSquared = squareFixed(inverse);
            int tSquared = squareFixed(t);
            // The four weights are the (1-t)^3, 3t(1-t)^2, 3t^2(1-t) and t^3 terms, each in 16.16.
            int weight0 = mulFixed(inverse, inverseSquared);
            int weight1 = 3 * mulFixed(t, inverseSquared);
            int weight2 = 3 * mulFixed(inverse, tSquared);
            int weight3 = mulFixed(t, tSquared);
            int pointX = weight0 * x0 + weight1 * x1 + weight2 * x2 + weight3 * x3 >> 16;
            int pointY = weight0 * y0 + weight1 * y1 + weight2 * y2 + weight3 * y3 >> 16;
            pathPointX[pos] = pointX;
            pathPointY[pos++] = pointY;
            t += step;
         }

         offset += pointCounts[path];
      }

   }

   /**
    * Entry-fee levels (kind 1) cost the first opponent's opponentMoney value. Otherwise the cost is
    * levelStakes times 1 when levelGameTypes is 1 and kind is 0, else times 10, so 50 becomes 500.
    */
   private static int getLevelCost(int level) {
      int kind;
      if((kind = getLevelRule(level)) == 1) {
         return opponentMoney[level][0];
      } else {
         return levelStakes[level] * (levelGameTypes[level] == 1 && kind == 0 ? 1 : 10);
      }
   }

   private static int getTargetBalance(int level) {
      return getLevelRule(level) == 1 ? levelRules[level] : -1;
   }

   /**
    * A positive rule gives kind 1, and zero or negative rules pass through unchanged.
    */
   private static int getLevelRule(int level) {
      return minInt(levelRules[level], 1);
   }

   /**
    * index must be -1, 0 or 1, which selects labels 234, 235 or 236.
    */
   private static String getRuleLabel(int rule, int target) {
      String[] titles = new String[]{labels[234], labels[235], labels[236]};
      return formatInt(titles[rule + 1], target);
   }

   private static void anchorCameraOnCurrentMap() {
      anchorX = levelNodeX[currentMap];
      anchorY = levelNodeY[currentMap];
   }

   /**
    * A level of -1 or less counts as closed and is never used to index levelStates.
    */
   private static boolean isLevelOpen(int level) {
      byte state = level > -1 ? levelStates[level] : 0;
      return state != 0;
   }

   /**
    * Moving to a closed node is ignored, so currentMap and the camera anchor only ever follow
    * open nodes.
    */
   private static void setCurrentMap(int level) {
      if(isLevelOpen(level)) {
         currentMap = level;
         anchorCameraOnCurrentMap();
      }

   }

   /**
    * Levels 0 to 47 map to labels 237 to 284.
    */
   private static String getLevelName(int level) {
      String[] names = new String[]{labels[237], labels[238], labels[239], labels[240], labels[241], labels[242], labels[243], labels[244], labels[245], labels[246], labels[247], labels[248], labels[249], labels[250], labels[251], labels[252], labels[253], labels[254], labels[255], labels[256], labels[257], labels[258], labels[259], labels[260], labels[261], labels[262], labels[263], labels[264], labels[265], labels[266], labels[267], labels[268], labels[269], labels[270], labels[271], labels[272], labels[273], labels[274], labels[275], labels[276], labels[277], labels[278], labels[279], labels[280], labels[281], labels[282], labels[283], labels[284]};
      return names[level];
   }

   /**
    * Draws the paths whose bounds overlap a 128x149 view (with a 1-pixel margin), then the nodes
    * within a 12-pixel margin, along with their reward markers.
    */
   private static void drawWorld(Graphics graphics) {
      int nodeTiles = ensureTile(26);
      int halfNode = getTileWidth(nodeTiles) / 2;
      int point = 0;
      int left = viewLeft - 1;
      int right = left + 128 + 2;
      int top = viewTop - 1;
      int bottom = top + 149 + 2;

      for(int path = 0; path < pathInfo.length; ++path) {
         if(pathInfo[path][2] <= right && pathInfo[path][3] >= left && pathInfo[path][4] <= bottom && pathInfo[path][5] >= top) {
            // point walks through pathPointX in path order, so skipped paths must still advance
            // it by their point count.
            int end = point + pathInfo[path][6];
            // paths between the current node and an open node are highlighted
            int color = (pathInfo[path][0] == currentMap || pathInfo[path][1] == currentMap) && isLevelOpen(pathInfo[path][0]) && isLevelOpen(pathInfo[path][1]) ? 16768256 : 3346688;
            for(; point < end; ++point) {
               fillRectColor(graphics, pathPointX[point], pathPointY[point], 2, 2, color);
            }
         } else {
            point += pathInfo[path][6];
         }
      }

      int selected = currentMap;
      int markerTiles = ensureTile(28);
      int nodeLeft = viewLeft - 12;
      int nodeRight = nodeLeft + 128 + 12;
      int nodeTop = viewTop - 12;
      int nodeBottom = nodeTop + 149 + 12;
      int node = levelStates.length;

      // Nodes are visited from the highest index down, so lower-numbered nodes are drawn over
      // higher ones.
      while(--node >= 0) {
         int nodeX = (levelNodeX[node] * 12 >> 16) - halfNode;
         int nodeY = (levelNodeY[node] * 12 >> 16) - halfNode;
         if(nodeX >= nodeLeft && nodeX <= nodeRight && nodeY >= nodeTop && nodeY <= nodeBottom) {
            int frame = levelStates[node];
            if(node == selected) {
               drawTile(nodeTiles, graphics, node == currentMap ? 9 : 10, nodeX, nodeY);
            }

            if(node != currentMap) {
               boolean adjacent = false;
               int exit = 4;
               while(--exit >= 0) {
                  if(levelExits[exit + (currentMap << 2)] == node) {
                     adjacent = true;
                     break;
                  }
               }

               // nodes reachable from the current one are animated
               if(adjacent && frame != 0) {
                  // Open and won nodes next to the current one cycle through four frames, changing
                  // every 200 units of mapTimer. For state 2 with mapTimer 1450, the index is
                  // 4 + 650 / 200 = 7, which gives frame 7.
                  frame = new int[]{1, 5, 6, 5, 2, 7, 8, 7}[(frame - 1 << 2) + mapTimer % 800 / 200];
               }
            } else {
               // The current node shows its state frame plus 2.
               frame += 2;
            }

            drawTile(nodeTiles, graphics, frame, nodeX, nodeY);
            // Nodes that carry a reward show a marker to their left, with frame 1 once the node is
            // won.
            if(levelRewards[node] != -1) {
               drawTile(markerTiles, graphics, levelStates[node] == 2 ? 1 : 0, nodeX - getTileWidth(markerTiles), nodeY - getTileHeight(markerTiles) / 2);
            }
         }
      }

   }

   /**
    * The pot badge is centred between the anchorPoints (4,5) and (6,7), shifted 3 pixels
    * right. Actors are drawn last to first, so actors[0] ends up on top.
    */
   private static void drawActors(Graphics graphics) {
      if(displayedPot > 0) {
         int tiles = ensureTile(22);
         int font = ensureFont(64);
         int width = getTileWidth(tiles);
         int height = getTileHeight(tiles);
         int x = (anchorPoints[4] + anchorPoints[6]) / 2 - width / 2 + 3;
         int y = (anchorPoints[5] + anchorPoints[7]) / 2 - height / 2;
         drawTile(tiles, graphics, 11, x, y);
         drawString(font, graphics, Integer.toString(displayedPot), x + width, y + height / 2, 20);
      }

      int index = actors.length;

      while(--index >= 0) {
         actors[index].draw(graphics);
      }

   }

   /**
    * Clears the per-screen references and sets transition mode 2 before a new screen is set up.
    */
   private static void resetScreenState() {
      player = null;
      messageActive = false;
      setTransitionMode(2);
      options = null;
      subOptions = null;
      player = null;
      messagePages = null;
   }

   /**
    * Presets the bid that options 13 and 14 adjust (quantity and face) before the bid screen (15)
    * is shown.
    */
   public static void presetBid(int quantity, int face) {
      chosenBidQuantity = quantity;
      chosenBidFace = face;
   }


    public static void setScreenMode(int screen) {
        GameMidlet.setTransitionMode(0);
        selectedOption = 0;
        altList = false;
        switch (screen) {
            case 6: {
                GameMidlet.options = optionSeat.mustGoAllIn() ? new int[]{11, 3} : new int[]{8, 3};
                GameMidlet.subOptions = null;
                break;
            }
            case 16: 
            case 10: {
                GameMidlet.options = GameMidlet.canLeaveTable() ? new int[]{0, 19} : new int[]{0};
                GameMidlet.subOptions = null;
                break;
            }
            case 5: {
                GameMidlet.options = new int[]{22};
                GameMidlet.subOptions = new int[scores.length];
                int index = GameMidlet.subOptions.length;
                while (--index >= 0) {
                    GameMidlet.subOptions[index] = index + 30;
                }
                GameMidlet.altList = true;
                break;
            }
            case 7: {
                GameMidlet.options = new int[]{23};
                GameMidlet.subOptions = new int[scores.length];
                int index = GameMidlet.subOptions.length;
                while (--index >= 0) {
                    GameMidlet.subOptions[index] = index + 40;
                }
                GameMidlet.altList = true;
                GameMidlet.setScoreMask(false);
                break;
            }
            case 18: {
                GameMidlet.options = new int[]{24};
                GameMidlet.subOptions = new int[scores.length];
                int index = GameMidlet.subOptions.length;
                while (--index >= 0) {
                    GameMidlet.subOptions[index] = index + 60;
                }
                GameMidlet.altList = true;
                break;
            }
            case 17: {
                GameMidlet.options = new int[]{24};
                GameMidlet.subOptions = new int[scores.length];
                int index = GameMidlet.subOptions.length;
                while (--index >= 0) {
                    GameMidlet.subOptions[index] = index + 50;
                }
                GameMidlet.altList = true;
                break;
            }
            case 14: {
                GameMidlet.options = new int[]{12};
                GameMidlet.subOptions = new int[scores.length];
                int index = GameMidlet.subOptions.length;
                while (--index >= 0) {
                    GameMidlet.subOptions[index] = index + 30;
                }
                GameMidlet.altList = true;
                break;
            }
            case 12: {
                GameMidlet.options = optionSeat.canAffordRaise() ? new int[]{2, 3} : new int[]{11, 3};
                GameMidlet.subOptions = null;
                break;
            }
            case 3: {
                GameMidlet.options = new int[]{9, 4, 21};
                if (GameMidlet.roundStage == 2) {
                    GameMidlet.selectedOption = 2;
                }
                GameMidlet.subOptions = null;
                break;
            }
            case 11: {
                GameMidlet.options = new int[]{4, 21};
                GameMidlet.subOptions = null;
                GameMidlet.selectedOption = 1;
                break;
            }
            case 2: {
                GameMidlet.options = optionSeat.canAffordRaise() ? new int[]{2, 3} : new int[]{11, 3};
                GameMidlet.subOptions = null;
                break;
            }
            case 1: {
                GameMidlet.options = GameMidlet.canLeaveTable() ? new int[]{0, 10, 19} : new int[]{0, 10};
                GameMidlet.subOptions = null;
                break;
            }
            case 13: {
                GameMidlet.options = optionSeat.mustGoAllIn() ? new int[]{11, 3} : new int[]{8, 3};
                GameMidlet.subOptions = null;
                break;
            }
            case 15: {
                GameMidlet.options = new int[]{13, 14, 15, 16};
                GameMidlet.subOptions = null;
                break;
            }
            case 8: {
                GameMidlet.options = new int[]{17, 18, 23};
                GameMidlet.subOptions = null;
                break;
            }
            case 4: {
                GameMidlet.options = new int[]{5, 6, 7, 20};
                GameMidlet.subOptions = null;
                break;
            }
            default: {
                GameMidlet.options = null;
                GameMidlet.subOptions = null;
                break;
            }
        }
    }

    private static void slideOutOptions(int nextScreenMode) {
        GameMidlet.setTransitionMode(1);
        altList = false;
        selectedOption = 0;
        GameMidlet.pendingScreenMode = nextScreenMode;
    }

    private static void setTransitionMode(int newMode) {
        GameMidlet.focusStep = newMode;
        GameMidlet.autoTimer = 0;
    }

    private static void showMessage(Player speaker, String text, boolean timed, int tag) {
        GameMidlet.messageActive = true;
        GameMidlet.player = speaker;
        GameMidlet.infoSlot = tag;
        int width = GameMidlet.bubbleWidth - 2 - GameMidlet.getTileWidth(GameMidlet.ensureTile(36));
        int font = GameMidlet.ensureFont(63);
        int height = GameMidlet.textBoxHeight;
        StringBuffer stringBuffer = new StringBuffer(text.length());
        int end;
        // wrap each newline-separated line on its own, keeping the newlines
        for (int start = 0; start <= text.length(); start = end + 1) {
            if ((end = text.indexOf(10, start)) == -1) {
                end = text.length();
            }
            stringBuffer.append(GameMidlet.wrapTextLines(text.substring(start, end), font, width, height));
            if (end >= text.length()) continue;
            stringBuffer.append(text.charAt(end));
        }
        // a blank line separates pages
        GameMidlet.messagePages = GameMidlet.split(GameMidlet.replaceAll(stringBuffer.toString(), "\n\n", "\u0000"), '\u0000');
        GameMidlet.messagePage = 0;
        GameMidlet.messageTimer = -1;
        if (timed) {
            GameMidlet.messageTimer = GameMidlet.minInt(1000 + messagePages[GameMidlet.messagePage].length() * 60, 5000);
        }
        GameMidlet.advanceMessage();
    }

    private static void advanceMessage() {
        if (GameMidlet.messagePage == messagePages.length) {
            GameMidlet.messageActive = false;
            GameMidlet.infoSlot = -1;
            GameMidlet.player.view.reset();
            if (GameMidlet.endAfterMessage) {
                GameMidlet.endAfterMessage = false;
                finishLevel(false);
            } else {
                GameMidlet.setPhase(2);
            }
            return;
        }
        GameMidlet.autoTimer = 0;
        GameMidlet.showCurrentLine();
    }

    private static void showCurrentLine() {
        int tileWidth = GameMidlet.getTileWidth(GameMidlet.ensureTile(36));
        GameMidlet.setupText(63, messagePages[GameMidlet.messagePage++], GameMidlet.bubbleWidth - tileWidth - 2, GameMidlet.textBoxHeight, 4);
    }

    private static String labelForIndex(int index) {
        if (index >= 60) {
            return labels[208];
        }
        if (index >= 50) {
            return labels[209];
        }
        if (index >= 40) {
            return labels[210];
        }
        if (index >= 30) {
            if (cellFilled[index - 30]) {
                return labels[211];
            }
            return labels[212];
        }
        String[] labelsLocal = new String[]{labels[213], labels[214], labels[215], labels[216], labels[217], labels[218], labels[219], labels[220], labels[221], labels[222], labels[223], labels[224], labels[225], labels[226], labels[227], labels[228], labels[229], labels[209], labels[208], labels[230], labels[231], labels[232], labels[231], labels[231], labels[231]};
        return labelsLocal[index];
    }

    private static void drawOptionRow(Graphics graphics, int[] items, int selected) {
        if (items == null) {
            return;
        }
        int tile;
        int tileWidth = GameMidlet.getTileWidth(tile = GameMidlet.ensureTile(22));
        int tileHeight = GameMidlet.getTileHeight(tile);
        int x = 1;
        int count = items.length;
        int time = GameMidlet.clampInt(GameMidlet.autoTimer, 0, 501);
        int progress = GameMidlet.focusStep == 0 ? (time << 16) / 500 : (GameMidlet.focusStep == 1 ? (500 - time << 16) / 500 : 65536);
        int step = 65536 / (count + 1);
        int font = GameMidlet.ensureFont(62);
        int image = GameMidlet.ensureImage(14);
        for (int i = 0; i < count; ++i) {
            int arrowTile;
            // each button slides in with its own delay
            int y = 149 - GameMidlet.lerpFixed(0, tileHeight + 1, GameMidlet.lerpFixed(0, 65536, GameMidlet.clampInt(GameMidlet.divFixed(GameMidlet.minInt(progress - (i == 0 ? 2 : 1) * i * step, step << 1), step << 1), 0, 65536)));
            int item = items[i];
            boolean small = item < 20;
            if (small) {
                GameMidlet.drawTile(tile, graphics, item == 2 && optionSeat.isShortOf(sliderValue) ? optionFrames[11] : optionFrames[item], x, y);
                if (item == 2 && !optionSeat.isShortOf(sliderValue)) {
                    GameMidlet.drawString(font, graphics, new StringBuffer().append("*").append(sliderValue).toString(), x + 10 - GameMidlet.charWidth(font, '*') - GameMidlet.fontInfo[font + 3], y + 5, 20);
                } else if (item == 13) {
                    GameMidlet.drawString(font, graphics, Integer.toString(chosenBidQuantity), x + tileWidth / 2, y + tileHeight / 2, 3);
                } else if (item == 14) {
                    int iconTile;
                    GameMidlet.drawTile(iconTile = GameMidlet.ensureTile(33), graphics, chosenBidFace - 1, x + (tileWidth - GameMidlet.getTileWidth(iconTile)) / 2, y + (tileHeight - GameMidlet.getTileHeight(iconTile)) / 2);
                }
            } else {
                GameMidlet.drawTile(GameMidlet.ensureTile(30), graphics, optionFrames[item], x, y);
            }
            if (GameMidlet.isOptionLocked(item)) {
                GameMidlet.drawImagePart(image, graphics, small ? 0 : tileWidth, 0, tileWidth / (small ? 1 : 2), tileHeight, x, y, 20);
            }
            if (i == selected && GameMidlet.focusStep == 3 && !GameMidlet.altList) {
                if (small) {
                    GameMidlet.drawFramedBox(graphics, x, y, tileWidth, tileHeight);
                    int arrowOffset = GameMidlet.getTileHeight(arrowTile = GameMidlet.ensureTile(32)) / 2;
                    int bounce = GameMidlet.lerpFixed(0, arrowOffset, GameMidlet.absValue(65536 - ((bounceClock % 500 << 16) / 500 << 1)));
                    int upY = y - arrowOffset + bounce;
                    int downY = y + tileHeight - arrowOffset - bounce;
                    int arrowX = x + (tileWidth - GameMidlet.getTileWidth(arrowTile)) / 2;
                    if (item == 2) {
                        if (GameMidlet.sliderValue < GameMidlet.sliderMax) {
                            GameMidlet.drawTile(arrowTile, graphics, 0, arrowX, upY);
                        }
                        if (GameMidlet.sliderValue > GameMidlet.sliderMin) {
                            GameMidlet.drawTile(arrowTile, graphics, 1, arrowX, downY);
                        }
                    } else if (item == 13) {
                        if (GameMidlet.chosenBidQuantity < 9) {
                            GameMidlet.drawTile(arrowTile, graphics, 0, arrowX, upY);
                        }
                        if (GameMidlet.chosenBidQuantity > GameMidlet.getMinBidQuantity()) {
                            GameMidlet.drawTile(arrowTile, graphics, 1, arrowX, downY);
                        }
                    } else if (item == 14) {
                        if (GameMidlet.chosenBidFace < 6) {
                            GameMidlet.drawTile(arrowTile, graphics, 0, arrowX, upY);
                        }
                        if (GameMidlet.chosenBidFace > 1) {
                            GameMidlet.drawTile(arrowTile, graphics, 1, arrowX, downY);
                        }
                    }
                } else {
                    int wideTile = GameMidlet.ensureTile(30);
                    GameMidlet.drawFramedBox(graphics, x, y, GameMidlet.getTileWidth(wideTile), GameMidlet.getTileHeight(wideTile));
                }
            }
            x += tileWidth;
        }
    }

    private static boolean isOptionLocked(int item) {
        if (item == 8) {
            return !optionSeat.canCoverCall();
        }
        if (item == 10) {
            return roundStage == 2 || optionSeat.handTotal < 17;
        }
        if (item == 9) {
            return roundStage == 2;
        }
        if (item == 4) {
            return !optionSeat.hasAnyTrick();
        }
        if (item == 5) {
            return !optionSeat.tricks[0];
        }
        if (item == 6) {
            return !optionSeat.tricks[1];
        }
        if (item == 7) {
            return !optionSeat.tricks[2];
        }
        if (item == 11) {
            return !optionSeat.hasMoney();
        }
        if (item == 22) {
            if (GameMidlet.isDice21Game()) {
                int index = scores.length;
                while (--index >= 0) {
                    if (!cellFilled[index]) continue;
                    return false;
                }
                return true;
            }
            return false;
        }
        if (item == 15) {
            return bidQuantity == 0;
        }
        return false;
    }

    private static boolean isMessageDone() {
        return messagePage == messagePages.length;
    }

    private static void drawFramedPanel(Graphics graphics, int x, int y, int width, int height, boolean flag, int arrowFlags, int frame) {
        int showArrow = 1;
        int corner;
        int border = GameMidlet.getTileWidth(corner = GameMidlet.ensureTile(24));
        int[] lineColors = new int[]{1579032, 6840360};
        GameMidlet.fillRectColor(graphics, x - border / 2, y - border / 2, width + border, height + border, 14737600);
        int line = lineColors.length;
        while (--line >= 0) {
            GameMidlet.drawLineColor(graphics, x, y - border + line, x + width, y - border + line, lineColors[line]);
            GameMidlet.drawLineColor(graphics, x, y + height + border - line - 1, x + width, y + height + border - line - 1, lineColors[line]);
            GameMidlet.drawLineColor(graphics, x - border + line, y, x - border + line, y + height, lineColors[line]);
            GameMidlet.drawLineColor(graphics, x + width + border - line - 1, y, x + width + border - line - 1, y + height, lineColors[line]);
        }
        if (showArrow != 0) {
            int arrowY;
            int arrowTile = GameMidlet.ensureTile(31);
            int arrowFrame = 0;
            int arrowCenter = x + width / 2;
            arrowY = y - border - GameMidlet.getTileHeight(arrowTile) + lineColors.length;
            if ((arrowFlags & 4) != 0) {
                arrowCenter = GameMidlet.anchorPoints[0];
            } else if ((arrowFlags & 8) != 0) {
                arrowCenter = GameMidlet.anchorPoints[4];
            }
            int arrowX = arrowCenter - GameMidlet.getTileWidth(arrowTile) / 2;
            if ((arrowFlags & 32) != 0) {
                arrowY = y + height + border - lineColors.length;
                arrowFrame = 1;
            }
            GameMidlet.drawTile(arrowTile, graphics, arrowFrame, arrowX, arrowY);
        }
        GameMidlet.drawTile(corner, graphics, 0, x - border, y - border);
        GameMidlet.drawTile(corner, graphics, 2, x - border, y + height);
        GameMidlet.drawTile(corner, graphics, 1, x + width, y - border);
        GameMidlet.drawTile(corner, graphics, 3, x + width, y + height);
        if (GameMidlet.messageTimer == -1) {
            int pageTile;
            GameMidlet.drawTile(pageTile = GameMidlet.ensureTile(18), graphics, GameMidlet.isMessageDone() ? 2 : 0, x + width - GameMidlet.getTileWidth(pageTile), y + height - GameMidlet.getTileHeight(pageTile));
        }
        GameMidlet.drawTile(GameMidlet.ensureTile(36), graphics, frame, x + 1, y + 1);
    }

    private static void resetInputStateAll() {
        GameMidlet.finished = false;
        GameMidlet.queueCommand(458752);
        GameMidlet.queueCommand(458753);
    }

    private static void selectPrompt(int id) {
        GameMidlet.messageIndex = id;
        String string = new String[]{GameMidlet.labels[66], GameMidlet.labels[67], GameMidlet.labels[68], GameMidlet.labels[69], GameMidlet.labels[70], GameMidlet.labels[71], GameMidlet.labels[72], GameMidlet.labels[73], GameMidlet.labels[74], GameMidlet.labels[75], GameMidlet.labels[76], GameMidlet.labels[77], GameMidlet.labels[78], GameMidlet.labels[79]}[id];
        if (id == 7) {
            string = GameMidlet.formatIntPair(string, GameMidlet.getLevelCost(GameMidlet.currentMap), GameMidlet.gold);
        }
        if (string == "") {
            GameMidlet.runPromptAction();
        } else {
            GameMidlet.setWrappedText(string);
        }
        GameMidlet.pendingPrompt = -1;
    }

    private static void checkPendingAction() {
        if (GameMidlet.advancePage()) {
            GameMidlet.runPromptAction();
        }
    }

    private static void clearPrompt() {
        GameMidlet.helpLines = null;
        GameMidlet.messageIndex = -1;
    }

    private static void runPromptAction() {
        int id = GameMidlet.messageIndex;
        GameMidlet.clearPrompt();
        if (id == 3) {
            GameMidlet.pendingMapKeys = 16;
        } else if (id == 4) {
            GameMidlet.startFade(317, 64);
        } else if (id == 5) {
            GameMidlet.startFade(285, 64);
        } else if (id >= 12) {
            GameMidlet.mapTimer = 0;
            GameMidlet.finished = true;
        } else if (id >= 8) {
            GameMidlet.startLevel();
        }
    }

    private static void drawDialog(Graphics graphics) {
        if (GameMidlet.hasLines()) {
            GameMidlet.drawPagedText(graphics);
            return;
        }
        int font = GameMidlet.ensureFont(62);
        int lineHeight = GameMidlet.fontHeight(font);
        int tile = GameMidlet.ensureTile(27);
        int tileWidth = GameMidlet.getTileWidth(tile);
        int tileHeight = GameMidlet.getTileHeight(tile);
        int level = GameMidlet.currentMap;
        int titleHeight = lineHeight << 1;
        int left = (128 - GameMidlet.panelWidth) / 2;
        int top = GameMidlet.titleBarHeight;
        GameMidlet.drawTitle(graphics, GameMidlet.getLevelName(level));
        int barHeight = GameMidlet.boxBorders[0] + GameMidlet.boxBorders[1] - lineHeight;
        GameMidlet.drawCenteredPanel(graphics, top, titleHeight + barHeight);
        int rowY = top + barHeight / 2;
        int opponentCount = GameMidlet.levelOpponentCounts[level];
        String name = GameMidlet.getGameName(GameMidlet.levelGameTypes[level]);
        String costText = Integer.toString(GameMidlet.getLevelCost(level));
        int nameWidth = GameMidlet.stringWidth(font, name);
        int rowWidth = (tileWidth << 1) + (opponentCount - 1) * (tileWidth / 2) + nameWidth + GameMidlet.stringWidth(font, costText);
        int gap = GameMidlet.maxInt(tileWidth / 2, (GameMidlet.panelWidth - rowWidth) / 2);
        rowWidth += gap << 1;
        // back-and-forth scroll for rows wider than the panel
        int scroll = GameMidlet.clampInt(GameMidlet.absValue((mapTimer % 2000 << 16) / 1000 - 65536) * 3 / 2 - 16384, 0, 65536);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(left, clipY, GameMidlet.panelWidth, clipHeight);
        if (rowWidth > GameMidlet.panelWidth) {
            left = GameMidlet.lerpFixed(left, left - (rowWidth - GameMidlet.panelWidth), scroll);
        }
        GameMidlet.drawString(font, graphics, name, left, rowY, 20);
        int starX = left + (nameWidth + gap);
        int star = opponentCount;
        while (--star >= 0) {
            GameMidlet.drawTile(tile, graphics, 0, starX, rowY);
            starX += tileWidth / 2;
        }
        int countX = starX + (gap + tileWidth / 2);
        GameMidlet.drawTile(tile, graphics, 1, countX, rowY);
        GameMidlet.drawString(font, graphics, costText, countX + tileWidth, rowY, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        int labelY = rowY + lineHeight;
        int margin = (128 - GameMidlet.panelWidth) / 2;
        GameMidlet.drawFittedText(graphics, font, GameMidlet.getRuleLabel(GameMidlet.getLevelRule(level), GameMidlet.getTargetBalance(level)), margin, labelY, GameMidlet.panelWidth, true);
        String coinText = GameMidlet.formatScore(GameMidlet.gold);
        int coinWidth = tileWidth + GameMidlet.stringWidth(font, coinText);
        int footerHeight = GameMidlet.maxInt(GameMidlet.boxBorders[0] + GameMidlet.boxBorders[1], GameMidlet.maxInt(tileHeight, lineHeight));
        int footerY = 149 - footerHeight - 2;
        GameMidlet.drawCenteredPanel(graphics, footerY, footerHeight);
        GameMidlet.drawTile(tile, graphics, 1, 128 - margin - coinWidth, footerY + (footerHeight - tileHeight) / 2);
        GameMidlet.drawString(font, graphics, coinText, 128 - margin, footerY + (footerHeight - lineHeight) / 2, 24);
        GameMidlet.drawString(font, graphics, labels[65], margin, footerY + (footerHeight - lineHeight) / 2, 20);
    }

    static int getPendingSound() {
        return pendingSound;
    }

    static int getPendingLoops() {
        return pendingLoops;
    }

    static void playSound(int sound, int loops) {
        try {
            if (currentSound >= 0 && soundPlayers[currentSound] != null) {
                GameMidlet.releasePlayer(currentSound);
                GameMidlet.loadSound(68 + sound);
                currentSound = -1;
            }
            try {
                ((javax.microedition.media.Player)soundPlayers[sound]).stop();
            }
            catch (Exception exception) {
            }
            try {
                ((javax.microedition.media.Player)soundPlayers[sound]).setLoopCount(loops);
            }
            catch (Exception exception) {
            }
            ((javax.microedition.media.Player)soundPlayers[sound]).start();
            currentSound = sound;
        }
        catch (Exception exception) {
        }
    }

    static int clearPendingSound(int value) {
        pendingSound = -1;
        return -1;
    }

    static Thread getSoundThread() {
        return soundThread;
    }
}
