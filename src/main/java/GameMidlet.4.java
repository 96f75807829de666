/*
 * Holds the game's shared static state and implements two subsystems: composite frames built from
 * sprite parts, and the menu screens with the dispatcher that reacts to their choices. A frame is
 * read from a resource into parallel arrays by loadFrame, loaded on first use by prepareFrame, and
 * drawn by drawFrame, which places each part under one of eight transforms and an anchor. Each
 * menu screen follows one call order: create the item, allocate a slot with the same number, fill
 * the list, restore the selection, attach with replaceTimer, link positions, then showScreen.
 * handleCommand receives a menu number and a chosen line value and either mutates settings or
 * starts a fade whose targets reappear as the line values matched under command 20.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
	private static GameMidlet instance;
	private static int[] slotValues = new int[12];
	private static final Font[] fonts = new Font[3];
	private static String[] labels = null;
	private static final byte[] byteTable;
	private static final Object[] objectSlots;
	private static int loopCounter;
	private static Thread gameThread;
	private static int canvasWidth;
	private static int canvasHeight;
	private static final short[][] spriteClips;
	private static final byte[][] byteTables;
	private static final short[][] spriteOffsets;
	private static final int[][] intTables;
	private static final Image[][] images;
	private static int[] imageIds;
	private static int[] imageRefs;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int pressedKeys;
	private static int releasedKeys;
	private static int heldKeys;
	private static final String[] textSlots;
	private static final boolean[] slotUsed;
	private static final int[] slotTypes;
	private static int slotCount;
	private static int screenTime;
	private static int pauseTimer;
	private static int hasPause2;
	private static int secondPauseTimer;
	private static boolean appRunning;
	private static int hintLevel;
	private static boolean confirmState;
	private static int playerCount;
	private static int[] animFrames2;
	private static int difficulty;
	private static int ammo;
	private static int health;
	private static int armor;
	private static String[] iconState;
	private static int currentLine;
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
	private static final int[] weaponIds;
	private static final int[] enemyIds;
	private static final int[] itemIds;
	private static final int[] bossIds;
	private static final int[] infoMenuIds;
	private static int mainMenuSlot;
	private static int coinCount;
	private static int keyCount;
	private static int keyAnimTimer;
	private static int choiceIndex;
	private static int bulletCount;
	private static int playerSlot;
	private static int freezeTime;
	/**
	 * stack[0] holds the slot currently on screen, or -1 when there is none; showScreen releases
	 * the old one before replacing it.
	 */
	private static int[] stack;
	private static int[] extraValues;
	private static String[] savedText;
	private static int[] queueY;
	private static String helpText;
	private static int helpLine;
	private static int helpPage;
	private static int shakeOffset;
	private static int shakeTimer;
	private static boolean hasCaption2;
	private static String resultTitle;
	private static String resultValue;
	private static String timeText;
	private static boolean[] resume;
	private static int resultLine;
	private static int resultPage;
	private static int styleIndex;
	public static int currentScreen;
	public static boolean paused;
	public static Player[] players;
	public static int gamePhase;
	public static int[] playerScores;
	public static int currentTurn;
	public static int roundCount;
	private static int[] playerTypes;
	private static int playMode;
	private static int gameMode;
	private static int gameMode2;
	private static int inputMode;
	public static Player[] actors;
	public static int activeCount;
	private static int selectedAmmo;
	public static int activePlayer;
	private static int altScore;
	private static boolean[] isCollected;
	private static boolean[] isOpened;
	private static boolean[] isTriggered;
	private static int bonusCounter;
	private static boolean[] altAvailable;
	private static boolean fadeActive;
	public static Random random;
	private static int currentMap;
	private static int backgroundFrame;
	public static Player currentPlayer;
	private static int shopMenuIndex;
	private static int menuMax;

	// reads one frame definition: size, sprite list, sub-frame layouts and flags
	private static final void loadFrame(int id, DataInputStream dis) throws IOException {
		// Stream order is width, height, image count, sub-frame count, image indices, then per
		// sub-frame a part count and its shorts, two more bytes, and finally eight flag bytes per
		// sub-frame.
		frameInfo[id + 0] = dis.readUnsignedByte();
		frameInfo[id + 5] = dis.readUnsignedByte();
		int x = dis.readUnsignedByte();

		// The count is stored before the arrays are filled, and prepareFrame treats a nonzero
		// value here as already loaded.
		int subFrameCount = frameInfo[id + 20] = dis.readUnsignedByte();
		dis.readFully(frameImageData[id] = new byte[x]);
		spriteData[id] = new byte[subFrameCount];
		frameCoordinates[id] = new short[subFrameCount][];
		for (int i = 0; i < subFrameCount; i++) {
			// Part counts are signed bytes, and each part takes four shorts; for example, a count
			// of 3 reads 12 shorts.
			int spriteX = (spriteData[id][i] = dis.readByte()) << 2;
			frameCoordinates[id][i] = new short[spriteX];
			for (int i0 = 0; i0 < spriteX; i0++)
				frameCoordinates[id][i][i0] = dis.readShort();
		}
		frameInfo[id + 10] = dis.readUnsignedByte();
		frameInfo[id + 15] = dis.readUnsignedByte();
		// Eight flag bytes per sub-frame, so 4 sub-frames read 32 bytes.
		x = subFrameCount << 3;
		dis.readFully(frameFlags[id] = new byte[x]);
	}

	// TILE DRAWING
	public static final void drawFrame(int id, Graphics g, int spriteId, int x, int y,
			int anchor, int f0) {
		byte imageData[] = frameImageData[id];
		// The id here indexes the arrays directly, so callers pass the value prepareFrame returns,
		// not the resource number. Width and height are already swapped for transforms 4 to 7, so
		// the anchor adjustment uses the size as drawn.
		int width = getFrameWidth(id, f0);
		int height = getFrameHeight(id, f0);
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
		int x1 = spriteData[id][spriteId] << 2;
		short spriteDefinition[] = frameCoordinates[id][spriteId];
		for (int j = x1 / 4; --j >= 0;) {
			// The part's image index selects an entry of the frame's image list, and that entry
			// plus 37 is what ensureSprite resolves, matching the preload in prepareFrame.
			int ii = ensureSprite(37 + imageData[spriteDefinition[--x1]]);
			short cell = spriteDefinition[--x1];
			short offsetX = spriteDefinition[--x1];
			short offsetY = spriteDefinition[--x1];
			int x2;
			// Transforms 2 and 3 mirror horizontally: a 32 wide frame with an 8 wide sprite at
			// offsetX 4 places the part at 20. Transforms 4 to 7 take x from the y offset,
			// mirrored against the frame height for 5 and 7.
			switch (f0) {
			case 2:
			case 3:
				x2 = frameInfo[id + 0] - getSpriteWidth(ii) - offsetX;
				break;

			case 4:
			case 6:
				x2 = offsetY;
				break;

			case 5:
			case 7:
				x2 = frameInfo[id + 5] - getSpriteHeight(ii) - offsetY;
				break;

			default:
				x2 = offsetX;
				break;
			}
			int y2;
			// The vertical position follows the same scheme: 1 and 3 mirror against the height, 4
			// and 5 use offsetX, and 6 and 7 mirror offsetX against the frame width.
			switch (f0) {
			case 1:
			case 3:
				y2 = frameInfo[id + 5] - getSpriteHeight(ii) - offsetY;
				break;

			case 4:
			case 5:
				y2 = offsetX;
				break;

			case 6:
			case 7:
				y2 = frameInfo[id + 0] - getSpriteWidth(ii) - offsetX;
				break;

			default:
				y2 = offsetY;
				break;
			}
			// The transform is also passed to the part itself, so each sprite is flipped or
			// rotated in place, consistent with its mirrored position.
			drawFrameTransformed(ii, g, cell, x0 + x2, y0 + y2, f0);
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

	private static int setupMenuSlot;

	private static void showSetupMenu(int time) {
		String options[] = { labels[15], labels[16], labels[17] };

		// The header and the slot share menu number 12, the same number handleCommand matches to
		// read back the difficulty selection.
		int menu = createTextItem(12, null);
		setupMenuSlot = allocSlot2(12);
		// Each label is paired with the value at the same position in the id array; those values
		// are what arrive as the line argument.
		setList(options, enemyIds);
		setSelection(difficulty);
		// The list slot is attached to the header item before showScreen puts the item on top.
		replaceTimer(menu, setupMenuSlot);
		// Links position 1 of the item to line value 10, which several handleCommand branches
		// match explicitly.
		setItemLink(menu, 1, 10);
		showScreen(menu, time);
	}

	private static void showShortMenu(int time) {
		int gameMenu = allocSlot(1);
		showScreen(gameMenu, 64);
	}

	private static void showLongMenu(int time) {
		int gameMenu = allocSlot(7);
		showScreen(gameMenu, 64);
	}

	private static void showOptionsMenu(int time) {
		String options[] = { labels[19], labels[20], labels[21], labels[22] };
		int menu = createTextItem(4, null);
		// In this menu, coinCount holds the options menu's slot and keyCount its remembered
		// selection, which command 4 stores back.
		coinCount = allocSlot2(4);
		setList(options, bossIds);
		setSelection(keyCount);
		replaceTimer(menu, coinCount);
		setItemLink(menu, 1, 10);
		showScreen(menu, time);
	}

	private static int languageIndex;
	private static String languageNames[];

	private static void showNamedMenu(boolean main, int time) {
		int x;
		int header = createTextItem(0, null);
		int slot = allocSlot2(0);
		int ids[] = new int[5];
		for (x = 0; x < 5; ++x)
			ids[x] = x + 51;
		// The list values are 51 to 55, and commands 0 and 1 subtract 51 from them to get a
		// language index.
		setList(languageNames, ids);
		setSelection(languageIndex);
		replaceTimer(header, slot);
		showScreen(header, 64);
	}

	private static int bestScore;

	private static void showPlayerMenu(int time) {
		String options[] = { labels[23], labels[20], labels[21], labels[24],
				labels[25], labels[26] };
		int pause = createTextItem(3, null);
		mainMenuSlot = allocSlot2(3);
		setList(options, weaponIds);
		setSelection(bestScore);
		replaceTimer(pause, mainMenuSlot);
		setItemLink(pause, 1, 15);
		showScreen(pause, time);
	}

	/**
	 * Rebuilt after the sound toggle or language change so that the two entries show the current
	 * state.
	 */
	private static void showStatusMenu() {
		String options[] = {
				formatOne(labels[27], confirmState ? labels[28]
						: labels[29]),
				formatOne(labels[30], languageNames[languageIndex]) };
		// Every entry carries an infoMenuIds value, and command 5 matches 42 for the sound toggle
		// and 45 for the language change.
		setList(options, infoMenuIds);
	}

	private static void showTextDialog(int h, String text, int time) {
		int format;
		int dialog = createTextItem(h, null);
		hasCaption2 = true;
		format = beginChoice(null, new String[] { text }, 0, 1);
		replaceTimer(dialog, format);
		setItemLink(dialog, 0, 14);
		setItemLink(dialog, 1, 15);
		showScreen(dialog, time);
	}

	private static void showDifficultyMenu(int stringId) {
		int dialog = createTextItem(stringId, labels[31]);
		hasCaption2 = false;
		int format = beginChoice(new String[] { labels[32],
				labels[33], labels[34], labels[35], labels[36],
				labels[37] }, new String[] { labels[38], labels[39],
				labels[40], labels[41], labels[42], labels[43] }, 1, 4);
		replaceTimer(dialog, format);
		setItemLink(dialog, 1, 10);
		showScreen(dialog, 160);
	}

	private static final void buildPlayerList() {
		// Two fixed rows precede one row per player, so player i sits at list position i+2, the
		// position handleCommand selects.
		String str[] = new String[2 + playerCount];
		final int[] intArray = new int[2 + playerCount];
		str[0] = labels[49];
		intArray[0] = 1;
		str[1] = formatArgs(labels[50], new String[] { Integer
				.toString(playerCount) });
		// Value 25 marks the player-count row and 26+i the row of player i; command 13 turns these
		// back into a count change or a slot.
		intArray[1] = 25;
		for (int i = 0; i < playerCount; i++) {
			str[i + 2] = formatArgs(labels[51], new String[] {
					Integer.toString(i + 1),
					isSettingSet(i) ? (Indicator
							.getSecondLabel(animFrames2[i]))
							: labels[52] });
			intArray[i + 2] = 26 + i;
		}
		setList(str, intArray);
	}

	private static void showTeamMenu(int time) {
		int menu = createTextItem(13, null);
		bulletCount = allocSlot2(13);
		buildPlayerList();
		replaceTimer(menu, bulletCount);
		setItemLink(menu, 1, 10);
		showScreen(menu, time);
	}

	private static int avatarIndex;
	private static int avatarSpriteIndex;
	private static int avatarOffset;
	private static int avatarLength;

	private static final void updatePlayerStats() {
		String items[] = { formatOne(labels[53], getLevelName(ammo)),
				formatOne(labels[54], Integer.toString(health)),
				formatOne(labels[55], Integer.toString(armor)),
				labels[56] };
		// In mode 2 the entry with item value 31 is dropped, so the arrays are one shorter.
		int removed = items.length;
		boolean hasKey = (gameMode == 2);
		if (hasKey)
			removed--;
		String visible[] = new String[removed];
		int[] values = new int[removed];
		// Filling from the end with a pre-decremented index keeps the original order while
		// skipping; for example, 4 items minus one skipped fill positions 2, 1, 0.
		for (int j = items.length; --j >= 0;) {
			if (hasKey && itemIds[j] == 31)
				continue;
			visible[--removed] = items[j];
			values[removed] = itemIds[j];
		}
		setList(visible, values);
	}

	// puts the given slot on top and starts its transition
	private static void showScreen(int i, int id) {
		// A code of 0 means no delay, 64 gives 1500 and any other value 1000; showScreen(menu,
		// 160), for instance, sets both timers to 1000.
		int delay = (id != 0 ? (id != 64 ? 1000 : 1500) : 0);
		// Only one screen is kept, so the previous slot is released before it is replaced.
		if (stack[0] != -1)
			releaseSlot(stack[0]);
		stack[0] = i;
		if (id != 0) {
			screenTime = id;
			pauseTimer = delay;
			secondPauseTimer = delay;
			hasPause2 = 1;
		} else {
			screenTime = id;
			pauseTimer = 0;
			secondPauseTimer = 0;
			hasPause2 = 0;
		}
	}

	// handles the entry "line" chosen in menu "command"
	private static void handleCommand(int command, int line) {
		// Command numbers equal the header numbers given to createTextItem by the show methods, so
		// command 3 is the player menu.
		if (command == 3) {
			// Storing the selection lets showPlayerMenu restore the same entry on the next visit.
			bestScore = getSelection();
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
			difficulty = getSelection();
			saveSettings();
			if (line == 20) {
				setHintLevel(1);
				startFade(309, 60);
			} else if (line == 21) {
				setHintLevel(3);
				boolean z = (playMode == 0);
				if (z) {
					startFade(311, 160);
				} else {
					startFade(314, 160);
				}
			} else if (line == 22) {
				setHintLevel(2);
				startFade(305, 60);
			} else {
				startFade(255, 60);
			}
		} else if (command == 15) {
			if (line == 1) {
				saveSettings();
				if (gameMode == 2) {
					int ammoValue = ammo;
					int armorValue = armor;
					int newAmmo = ammoValue;
					Player[] roster = new Player[playerCount];
					// The first player always gets type 3, and player k uses playerTypes at this
					// offset plus k; with 3 players the offset is getStageIndex(1)-1.
					int typeOffset = getStageIndex(roster.length - 2) - 1;
					for (int length = roster.length; --length >= 0;) {
						roster[length] = new Player("player" + (length + 1), 0,
								(length == 0 ? 3 : playerTypes[typeOffset + length]),
								armorValue, animFrames2[length]);
					}
					selectedAmmo = newAmmo;
					activeCount = 3;
					actors = roster;
					activePlayer = -1;
				} else {
					setupPlayers(ammo, health, armor);
				}
				startFade(300, 160);
			} else if (line == 30) {
				ammo = wrapIndex(ammo + 1, 0, 3);
				updatePlayerStats();
			} else if (line == 31) {
				health = wrapIndex(health + 1, 1, 4);
				updatePlayerStats();
			} else if (line == 32) {
				armor = wrapIndex(armor + 1000, 1000, 11000);
				updatePlayerStats();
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
				touchSetting(playerSlot, avatarSpriteIndex);
				startFade(302, 288);
			}
		} else if (command == 13) {
			if (line == 1) {
				// Start is refused while any player has no setting; the cursor jumps to that
				// player's row (j+2) instead.
				for (int j = 0; j < playerCount; j++) {
					if (!isSettingSet(j)) {
						setSelection(j + 2);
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
					if (isSettingSet(j) && animFrames2[j] == animFrames2[playerCount - 1]) {
						animFrames2[playerCount - 1] = -1;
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
				if (isLevelAvailable()) {
					startFade(255, 60);
				} else {
					startFade(277, 60);
				}
			} else if (line == 42) {
				toggleSound();
				showStatusMenu();
			} else if (line == 45) {
				// Languages cycle modulo 5, so index 4 wraps to 0.
				loadStrings((languageIndex + 1) % 5);
				showStatusMenu();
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
			keyCount = getSelection();
			if (line == 10 || line == 0) {
				startFade(307, 64);
			} else if (line == 2) {
				startFade(252, 60);
			} else if (line == 3) {
				startFade(259, 160);
			} else if (line == 6) {
				keyCount = 0;
				startFade(260, 60);
			}
		} else if (command == 14) {
			startFade(264, 288);
		} else if (command == 20) {
			// These line values are the same targets handed to startFade and startFadeAt in the
			// branches above.
			if (line == 255) {
				showPlayerMenu(60);
			} else if (line == 256) {
				showPlayerMenu(288);
			} else if (line == 279) {
				showPlayerMenu(64);
			} else if (line == 277) {
				showOptionsMenu(60);
			} else if (line == 257) {
				showOptionsMenu(60);
			} else if (line == 258) {
				showOptionsMenu(288);
			} else if (line == 41) {
				showTextDialog(2, labels[62], 64);
			} else if (line == 261) {
				showNamedMenu(false, 64);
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
				queueSetScreen(1, 160);
			} else if (line == 265) {
				int menu = createTextItem(14, labels[18]);
				hasCaption2 = false;
				int slot = allocSlot(9);
				queueY[slot] = 14;
				helpPage = 0;
				helpLine = 0;
				helpText = labels[285];
				iconState = null;
				shakeTimer = 0;
				shakeOffset = 0;
				replaceTimer(menu, slot);
				setItemLink(menu, 1, 10);
				showScreen(menu, 160);
			} else if (line == 264) {
				queueCommand(917504);
				queueCommand(917505);
				queueCommand(917506);
				queueCommand(1);
				skipCommands(12);
				inputMode = 0;
				queueCommand(4);
				queueSetScreen(1, 288);
			} else if (line == 250) {
				showDifficultyMenu(6);
			} else if (line == 259) {
				showDifficultyMenu(9);
			} else if (line == 260) {
				showTextDialog(8, labels[63], 60);
			} else if (line == 251) {
				int menu = createTextItem(7, labels[44]);
				hasCaption2 = false;
				int menu2 = beginChoice(new String[] { labels[45],
						labels[46] }, new String[] { labels[47],
						labels[48] }, 1, 4);
				replaceTimer(menu, menu2);
				setItemLink(menu, 1, 10);
				showScreen(menu, 160);
			} else if (line == 252) {
				int menu = createTextItem(5, null);
				keyAnimTimer = allocSlot2(5);
				showStatusMenu();
				setSelection(0);
				replaceTimer(menu, keyAnimTimer);
				setItemLink(menu, 1, 10);
				showScreen(menu, 36);
			} else if (line == 253) {
				showTextDialog(11, labels[64], 60);
			} else if (line == 285) {
				enterGameState(288);
			} else if (line == 286) {
				enterGameState(64);
			} else if (line == 267) {
				showSetupMenu(60);
			} else if (line == 268) {
				showSetupMenu(288);
			} else if (line == 300) {
				setMusic(-1);
				queueMenuCommands();
				queueCommand(1);
				inputMode = 1;
				initLayout();
				resetSelection();
				queueGameCommands();
				queueCommand(5);
				queueSetScreen(1, 160);
			} else if (line == 313) {
				setMusic(-1);
				queueLoadCommands();
				savedText = null;
				queueCommand(1);
				inputMode = 1;
				queueHudCommands();
				queueCommand(10);
				queueSetScreen(1, 64);
			} else if (line == 305) {
				showTeamMenu(60);
			} else if (line == 302) {
				showTeamMenu(288);
				// After the team menu is shown, the first player without a setting becomes the
				// active slot and is selected; scores are reset only when every player has one.
				for (int j = 0; j < playerCount; j++) {
					if (!isSettingSet(j)) {
						playerSlot = j;
						setSelection(j + 2);
						return;
					}
				}
				resetScores(bulletCount, 1);
			} else if (line == 304) {
				int menu = createTextItem(17, "Avatar");
				hasCaption2 = false;
				int values = animFrames2[playerSlot];
				int slot = allocSlot(6);
				queueY[slot] = 17;
				// The avatar screen starts from this player's current frame, and its slot is kept
				// in avatarIndex for later input.
				avatarSpriteIndex = getAvatarSprite(values, 0, 3);
				avatarLength = 0;
				avatarOffset = 0;
				setMessage(Indicator
						.getFirstLabel(avatarSpriteIndex));
				avatarIndex = slot;
				replaceTimer(menu, avatarIndex);
				setItemLink(menu, 0, 12);
				showScreen(menu, 160);
			} else if (line == 306) {
				showOptionsMenu(64);
			} else if (line == 307) {
				fadeActive = false;
				// In mode 2 during phase 5, shopMenuIndex is stepped back before the current line
				// is shown again.
				if (gameMode2 == 2) {
					if (gamePhase == 5) {
						shopMenuIndex--;
						showCurrentLine();
					}
					showShortMenu(64);
				} else if (gameMode2 == 1) {
					showLongMenu(64);
				}
			} else if (line == 308) {
				showLongMenu(64);
			} else if (line == 309) {
				int menu = createTextItem(15, null);
				freezeTime = allocSlot2(15);
				updatePlayerStats();
				resetScores(freezeTime, 1);
				replaceTimer(menu, freezeTime);
				setItemLink(menu, 1, 10);
				showScreen(menu, 60);
			} else if (line == 310) {
				setMusic(-1);
				enterOne();
				queueCommand(1);
				initLayout();
				resetSelection();
				queueGameCommands();
				queueCommand(5);
				queueSetScreen(1, 64);
			} else if (line == 311) {
				// A new run resets the three 3-entry flag arrays and the score to 100, and sets
				// mode 1 with a menu limit of 3 before entering the menu.
				altScore = 100;
				isCollected = new boolean[3];
				isOpened = new boolean[3];
				isTriggered = new boolean[3];
				setupDefaults();
				setupExtra();
				playMode = 1;
				resetRound();
				gameMode2 = 1;
				menuMax = 3;
				enterMenuAfter();
			} else if (line == 317) {
				startRound(false);
			} else if (line == 316) {
				startRound(true);
			} else if (line == 312) {
				showShortMenu(64);
			} else if (line == 314) {
				int menu = createTextItem(18, labels[57]);
				hasCaption2 = false;
				// The funds check picks one whole set of result data (flags, title, number and
				// map) from either the collected or the alternate fields, never a mix.
				boolean enough = hasEnoughFunds();
				boolean[] values = enough ? isCollected : altAvailable;
				String name = enough ? labels[58] : labels[59];
				int n = enough ? altScore : bonusCounter;
				String nr = getMapName(enough ? currentMap : backgroundFrame);
				int slot = allocSlot(8);
				resultTitle = name;
				resultValue = nr;
				resume = values;
				timeText = "" + n;
				styleIndex = 4;
				resultPage = 0;
				resultLine = 0;
				iconState = null;
				replaceTimer(menu, slot);
				setItemLink(menu, 0, 14);
				setItemLink(menu, 1, 15);
				showScreen(menu, 160);
			} else if (line == 315) {
				int menu = createTextItem(19, labels[60]);
				hasCaption2 = false;
				String text = labels[61];
				int n = beginChoice(null, new String[] { text }, 0, 4);
				replaceTimer(menu, n);
				setItemLink(menu, 0, 14);
				setItemLink(menu, 1, 15);
				showScreen(menu, 160);
			}
		}
	}
}
