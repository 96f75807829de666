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
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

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
	private static int[] resourceValues = new int[111];
	private static Image[] images = new Image[37];
	private static int[] colorTable = new int[12];
	private static final byte[][] tileSets = new byte[3][];
	private static final byte[][] dataBlocks = new byte[3][];
	private static final Font[] fonts = new Font[3];
	private static String[] texts = null;
	private static final byte[] soundFlags;
	private static final Object[] sounds;
	private static int soundIndex;
	private static Thread thread;
	private static int loopCount;
	private static int volume;
	private static final short[][] mapLayers;
	private static final byte[][] mapBytes;
	private static final int[] frameTable;
	private static final short[][] spriteFrames;
	private static final int[][] spriteOffsets;
	private static final Image[][] spriteImages;
	private static int[] spriteCounts;
	private static int[] spriteSizes;
	private static final int[] animationData;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int scrollX;
	private static int scrollY;
	private static int scrollSpeed;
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
	 * isMessageActive holds.
	 */
	private static int cheatMessageTime;
	private static int menuIndex;
	private static int menuCount;
	private static int menuScroll;
	private static int menuTop;
	private static int scrollSide;
	private static int menuTimer;
	/**
	 * Per-stripe time offset that paint subtracts from the current time, so the stripes do not
	 * move in step; filled in startApp.
	 */
	private static int[] stripeOffsets;
	/**
	 * Per-stripe period passed to oscillate in paint, so each stripe moves at its own speed.
	 */
	private static int[] stripeSpeeds;
	private static int selectedItem;
	private static boolean menuVisible;
	private static int[] keyBuffer;
	private static int keyCount;
	private static int keyRepeat;
	private static int keyHeld;
	private static int keyState;
	private static String[] resourcePaths;
	private static String[] languageNames;
	private static int languageIndex;
	private static boolean soundEnabled;
	private static int vibration;
	private static int[] settings;
	private static int settingsIndex;
	private static int settingsCount;
	private static int dialogX;
	private static int dialogY;
	private static int dialogWidth;
	private static int dialogHeight;
	private static int dialogLines;
	private static String[] dialogText;
	private static int dialogScroll;
	private static int dialogPage;
	private static int dialogTimer;
	private static Random stripeRandom;
	private static int randomSeed;
	private static final int[] boardFields;
	private static final byte[][] levelBytes;
	private static final short[][][] levelShorts;
	private static final byte[][] levelTypes;
	private static final byte[][] levelFlags;
	private static final int[] diceFaces;
	private static final int[] effectImages;
	private static final int[] iconImages;
	private static final int[] modeTable;
	private static final int[] soundIds;
	private static int boardX;
	private static int boardY;
	private static int boardWidth;
	private static int boardHeight;
	private static int fieldSize;
	private static int turnIndex;
	private static int turnCount;
	private static int diceValue;
	private static int diceTimer;
	private static int moveSteps;
	private static int moveTimer;
	/**
	 * One slot holding the id of the screen that receives paint, update and key calls, or
	 * STATE_NONE when no screen is open.
	 */
	private static int[] activeScreens;
	private static int headerHeight;
	private static int iconWidth;
	private static int rowHeight;
	private static int panelWidth;
	private static int panelInnerWidth;
	private static int textWidth;
	private static int rowSpacing;
	/**
	 * Sum of all frame times passed to update while playing.
	 */
	private static int elapsedTime;
	private static int frameCount;
	private static int fpsValue;
	private static int fpsTimer;
	private static int[] rowPadding;
	private static String[] menuItems;
	private static int menuItemCount;
	private static int menuSelection;
	private static int menuOffset;
	private static final int[] highScores;
	private static int[] highScoreLevels;
	private static int highScoreIndex;
	private static String[] highScoreNames;
	private static int[] nameChars;
	private static int nameCursor;
	private static int nameLength;
	private static int charIndex;
	private static int inputTimer;
	private static int inputMode;
	private static int[] menuActions;
	private static String titleText;
	private static int titleX;
	private static int titleY;
	private static boolean titleVisible;
	private static int messageX;
	private static int messageY;
	private static int messageTime;
	private static int[][] positions;
	private static int[] positionOrder;
	private static boolean paused;
	private static boolean resumed;
	private static String messageText;
	private static int messageWidth;
	private static int messageLine;
	private static int messageLines;
	private static int messageScroll;
	private static int messageColor;
	private static String[] messageParts;
	private static String headerText;
	private static String footerLeft;
	private static String footerRight;
	private static boolean[] optionFlags;
	private static int optionIndex;
	private static int optionCount;
	private static int optionScroll;
	private static boolean optionChanged;
	private static int questionIndex;
	private static String[] questionTexts;
	private static String[] answerTexts;
	private static int answerIndex;
	private static int answerCount;
	private static int answerTimer;
	private static int correctAnswer;
	private static boolean answered;
	private static int rewardAmount;
	private static int rewardTimer;
	public static int playerCount;
	public static int currentPlayer;
	public static int roundNumber;
	public static boolean gameOver;
	private static int winnerIndex;
	public static Player[] players;
	public static int turnPhase;
	private static int phaseTimer;
	public static int[] fieldOwners;
	private static boolean[] fieldVisited;
	private static boolean[] fieldLocked;
	private static int cursorField;
	private static int cursorX;
	private static int cursorY;
	private static int targetField;
	private static int targetX;
	private static int targetY;
	public static int dicePips;
	private static boolean diceRolling;
	private static boolean diceShown;
	private static boolean diceLocked;
	private static int diceAngle;
	public static int pieceX;
	public static int pieceY;
	private static int pieceStep;
	private static int pieceTarget;
	private static int pieceTimer;
	private static boolean pieceMoving;
	public static boolean autoPlay;
	private static boolean showHints;
	private static boolean showScore;
	private static boolean showMap;
	public static int difficulty;
	private static int eventType;
	private static int eventValue;
	private static int eventNone;
	private static int eventGain;
	private static int eventLoss;
	private static int[] eventSequence;
	private static int bonusStage;
	private static int bonusGameState;
	private static int boardState;
	private static int bonusTimer;
	public static Player[] opponents;
	public static int opponentCount;
	private static int activeOpponent;
	public static int bonusRound;
	private static int bonusX;
	private static int bonusY;
	private static int bonusScore;
	private static boolean[] tileOpen;
	private static boolean[] tileMatched;
	private static boolean[] tileHidden;
	private static int tileCount;
	private static boolean[] rowDone;
	private static boolean[] columnDone;
	private static boolean[] lineDone;
	private static boolean bonusFinished;
	public static Random random;
	private static int randomLow;
	private static int randomHigh;
	private static byte[] saveBuffer;
	private static byte[] loadBuffer;
	private static DataInputStream resourceStream;
	private static int streamPosition;
	private static int streamLength;
	private static int streamIndex;
	private static byte[] cardTypes;
	private static byte[] cardValues;
	private static int[] cardX;
	private static int[] cardY;
	private static byte[] slotSymbols;
	private static byte[] slotStops;
	private static byte[] slotSpeeds;
	private static byte[] bonusCells;
	private static int[] reelOffsets;
	private static int[] reelTargets;
	private static byte[] symbolRows;
	private static byte[] symbolColumns;
	private static int[][] paylines;
	private static byte[][] symbolMaps;
	private static int paylineCount;
	private static byte[] winLines;
	private static int winAmount;
	private static int[][] particles;
	private static int[] particleX;
	private static int[] particleY;
	private static final int[] shakeOffsets;
	private static final int[] sparkOffsets;
	public static int[] playerColors;
	private static int[] playerOrder;
	private static int playerCursor;
	private static int playerTimer;
	private static int[] fieldTypes;
	private static int marginSize;
	private static int iconSize;
	private static int contentWidth;
	private static Player currentOpponent;
	private static int opponentX;
	private static int opponentY;
	private static int[] pathX;
	private static int[] pathY;
	private static boolean pathReady;
	private static int pathIndex;
	private static int pathLength;
	private static int pathStep;
	private static int pathTimer;
	private static int pathTarget;
	private static int animX;
	private static int animY;
	private static int animTimer;
	private static boolean animating;
	public static Player localPlayer;
	private static String[] playerNames;
	private static int popupX;
	private static int popupY;
	private static int popupWidth;
	private static int popupHeight;
	private static boolean popupVisible;
	private static int popupTimer;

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
		soundFlags = new byte[3];
		sounds = new Object[3];
		mapLayers = new short[5][];
		mapBytes = new byte[5][];
		frameTable = new int[60];
		spriteFrames = new short[15][];
		spriteOffsets = new int[15][];
		spriteImages = new Image[15][];
		spriteCounts = new int[] { 8, 8, 8, 1, 6, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1 };
		spriteSizes = new int[] { 14, 14, 14, 3, 7, 6, 7, 14, 3, 2, 2, 11, 2, 2, 3, 2, 2, 2, 7, 2, 2, 5 };
		animationData = new int[132];
		// keyPressed matches these letter by letter through keypad digits and chooses the effect
		// by the position of the code in this array.
		cheatCodes = new String[] { "HAPPYHOURS", "MAVERICK", "DALTONS", "GOSEGAME", "SPANISHARMADA" };
		cheatToggles = new boolean[0];
		cheatProgress = new int[5];
		activeCheat = -1;
		selectedItem = -1;
		keyBuffer = new int[64];
		resourcePaths = new String[] { "/a", "/b", "/c", "/d", "/e", "/f", "/g", "/h", "/i", "/j", "/k", "/l", "/m", "/n", "/o",
				"/p", "/q", "/r", "/s", "/t", "/u", "/v", "/w", "/x", "/y", "/z", "/0", "/1", "/2", "/3", "/4", "/5",
				"/6", "/7", "/8", "/9", "/!", "/_", "/$", "/@", "/ab", "/bb", "/cb", "/db", "/eb", "/fb", "/gb", "/hb",
				"/ib", "/jb", "/kb", "/lb", "/mb", "/nb", "/ob", "/pb", "/qb", "/rb", "/sb", "/tb", "/ub", "/vb", "",
				"", "", "/wb", "/xb", "/yb", "/zb", "/0b", "/1b", "/2b", "/3b", "/4b", "/5b", "/6b", "/7b", "/8b",
				"/9b", "/!b" };
		languageNames = new String[] { "English", "Deutsch", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol" };
		settings = new int[4];
		stripeRandom = new Random();
		boardFields = new int[25];
		levelBytes = new byte[5][];
		levelShorts = new short[5][][];
		levelTypes = new byte[5][];
		levelFlags = new byte[5][];
		diceFaces = new int[] { 1, 2, 3, 4, 5, 6 };
		effectImages = new int[] { 20, 21, 22 };
		iconImages = new int[] { 30, 31, 32, 1 };
		modeTable = new int[] { 0, 2, 3, 6 };
		soundIds = new int[] { 42, 45 };
		activeScreens = new int[1];
		fpsValue = 0;
		fpsTimer = 0;
		rowPadding = new int[] { 9, 9, 18 };
		highScores = new int[10];
		highScoreLevels = new int[10];
		menuActions = new int[] { 0, 1, 2, -1 };
		positions = new int[10][2];
		positionOrder = new int[10];
		messageLine = 0;
		eventNone = 0;
		eventGain = 1;
		eventLoss = 2;
		eventSequence = new int[] { 1, 0, 2, 0, 1, 2 };
		random = new Random();
		shakeOffsets = new int[] { -10, 10, 10, -5 };
		sparkOffsets = new int[] { -10, -10, -10, 10, 0, 0, 10, -10, 10, 10 };
		fieldTypes = new int[] { 0, 1, 6, 9, 7, 3, 4, 5, 6, 2, 1, 13, 0, 10, 10, 8, 12, 12, 9, 9, 0, 1, 0, 0, 0 };
		marginSize = 10;
		iconSize = 37;
		// Gives 128 - 2 * 10 = 108, the 128-wide area that paint fills less a margin on each side.
		contentWidth = 128 - 2 * marginSize;
		pathStep = 1;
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
			int headerSize = spriteWidth(loadSprite(20));
			// Panel width is capped at 118: for an image 11 that is 130 wide, panelWidth is 118,
			// panelInnerWidth 108 and textWidth 108 - 4 - 5 = 99.
			textWidth = (panelInnerWidth = (panelWidth = min(118, imageWidth(loadImage(11)))) - 10) - 4 - 5;
			iconWidth = imageHeight(loadImage(12));
			headerHeight = headerSize + 4;
			// Each row takes the height of image 13 plus the padding above and below it from
			// rowPadding.
			rowHeight = rowPadding[0] + rowPadding[1] + imageHeight(loadImage(13));
			int footerImage = loadImage(4);
			int space;
			int rows;
			// space is what remains of the 149-pixel height after the header and the footer image.
			// Example: with space 120 and rowHeight 30, (120 - 90) / 30 = 1 is below 3, so rows
			// becomes min(4, 3) = 3.
			if ((rows = ((space = 149 - headerHeight - imageHeight(footerImage)) - 3 * rowHeight) / rowHeight) < 3) {
				rows = min(space / rowHeight, 3);
			}
			// The leftover height is split in three gaps: with space 120, three rows of 30 leave
			// 30, so rowSpacing is 10.
			rowSpacing = (space - rows * rowHeight) / 3;
			// Uses the same five-sixths step that paint uses to stack stripe sprites, so both
			// agree on how many stripes fit.
			int stripeHeight = 5 * spriteHeight(loadSprite(23)) / 6;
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
			execute(2);
			execute(393239);
			execute(65545);
			execute(65546);
			loadResources();
			execute(3);
			openScreen(0, 0);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
			appState = STATE_PLAY;
			return;
		}
		// On a resume nothing is reloaded: the existing canvas is shown again and resumed.
		Display.getDisplay(this).setCurrent(canvas);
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
					paintScreen(activeScreens[0], graphics);
				}
			}
			// The stripe overlay is drawn over the screen only when both hasFlag(-1) and
			// hasFlag(64) hold.
			if (hasFlag(-1) && hasFlag(64)) {
				int time = getTime();
				int sprite = loadSprite(23);
				// Multiplying by 8 and dividing by 65536 advances the starting frame once every
				// 8192 time units; at time 20000, 160000 >> 16 is 2, so frame 2 is used.
				int frame = (time << 3 >> 16) % 3;
				int height = spriteHeight(sprite);
				int width = spriteWidth(sprite);
				int top = -height / 6;
				int count;
				int[] edges = new int[count = stripeOffsets.length];
				int index = count;
				while (--index >= 0) {
					// Each stripe gets its own phase from its offset and period; interpolate maps
					// that phase to an x between -width and 128, and any scrollSide other than 2
					// mirrors it as 128 minus that x.
					int phase = oscillate(time - stripeOffsets[index], stripeSpeeds[index]);
					edges[index] = scrollSide == 2 ? interpolate(-width, 128, phase) : 128 - interpolate(-width, 128, phase);
				}
				int step = height * 5 / 6;
				int row = 0;
				if (scrollSide == 2) {
					while (top < 149) {
						// Fills with colour 0 from the left edge to the middle of the stripe
						// sprite, so the area the stripe has crossed is covered.
						fillArea(graphics, 0, top, edges[row] + width / 2, step, 0);
						top += step;
						row++;
					}
				} else {
					while (top < 149) {
						// Mirrored case: fills from the middle of the stripe sprite to the right
						// edge, 128.
						fillArea(graphics, edges[row] + width / 2, top, 128 - edges[row] - width / 2, step, 0);
						top += step;
						row++;
					}
				}
				int y = -height / 6;
				int stripe = 0;
				while (y < 149) {
					// Rows start at -height / 6, like the fill above, and the frame cycles 0, 1, 2
					// so neighbouring stripes differ.
					drawSprite(sprite, graphics, frame, edges[stripe], y);
					y += step;
					frame = (frame + 1) % 3;
					stripe++;
				}
			}
			if (isMessageActive()) {
				// While a cheat message is shown, the whole 128 by 149 area is blanked and the
				// text is drawn at 64, 74, the middle of that area.
				fillArea(graphics, 0, 0, 128, 149, 0);
				int cheat = activeCheat;
				StringBuffer buffer = new StringBuffer((new String[] { texts[8], texts[9], texts[10], texts[11], texts[12] })[cheat]);
				if (activeCheat < 0) {
					buffer.append(' ').append(cheatToggles[activeCheat] ? texts[13] : texts[14]);
				}
				drawText(getFontId(64), graphics, buffer.toString(), 64, 74, 65);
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
							int toggle = cheat;
							int applied;
							if (cheat < 0) {
								cheatToggles[toggle] = !cheatToggles[toggle];
								applied = 1;
							} else {
								applied = 0;
							}
							if (applied == 0) {
								continue;
							}
						} else {
							int code = cheat;
							int applied;
							// Cheats act only when cheatsBlocked is false, and then on the board
							// while boardState is 2 and isBoardBusy is false, or in the bonus game
							// while bonusGameState is 3.
							if (!cheatsBlocked()) {
								if (boardState == 2 && !isBoardBusy()) {
									// Sums the money of every player except index 0, because the
									// loop stops before reaching it, then adds the sum to player 0
									// and ends the game with true.
									if (code == 1) {
										int total = 0;
										int index = players.length;
										while (--index > 0) {
											total += players[index].money;
										}
										players[0].addMoney(total);
										endGame(true);
										applied = 1;
									} else if (code == 2) {
										endGame(false);
										applied = 1;
									} else if (code == 4) {
										players[0].addMoney(100000);
										applied = 1;
									} else {
										applied = 0;
									}
								} else if (bonusGameState == 3) {
									if (code == 0) {
										// Sets every bonus cell to the value 2.
										int index = bonusCells.length;
										while (--index >= 0) {
											bonusCells[index] = 2;
										}
										applied = 1;
									} else if (code == 3) {
										// Sets bonusStage to 2, resets the bonus game and then
										// triggers event 317, in that order.
										bonusStage = 2;
										resetBonus();
										triggerEvent(317, 64);
										applied = 1;
									} else if (code == 4) {
										bonusScore += 100000;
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
			// Keys always reach the cheat matcher, but reach the screen only while hasFlag(-1) is
			// false.
			if (!hasFlag(-1)) {
				int screen = 1;
				while (--screen >= 0) {
					if (activeScreens[0] != STATE_NONE) {
						screenKeyPressed(activeScreens[0], keyCode);
					}
				}
			}
		}
	}

	public static final void update() {
		// The message countdown runs before the appState check, so it runs in every update.
		if (isMessageActive()) {
			cheatMessageTime -= GameCanvas.getFrameTime();
		}
		if (appState == STATE_PLAY) {
			// elapsedTime and frameCount advance only while playing.
			elapsedTime += GameCanvas.getFrameTime();
			frameCount++;
			processEvents();
			int screen = 1;
			while (--screen >= 0) {
				if (activeScreens[0] != STATE_NONE) {
					updateScreen(activeScreens[0]);
				}
			}
			processEvents();
		}
	}

	public static final void keyReleased(int keyCode) {
		if (appState == STATE_PLAY) {
			if (!hasFlag(-1)) {
				int screen = 1;
				// Stops at the first slot whose screen reports the release as handled; with one
				// slot this is a single call when a screen is open.
				while (--screen >= 0 && (activeScreens[0] == STATE_NONE || !screenKeyReleased(activeScreens[0], keyCode))) {}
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
}
