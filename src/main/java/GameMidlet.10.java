/*
 * Runs a campaign of levels placed as nodes on a world map, along with quick matches against AI
 * competitors. The level table, node exits and connecting paths are read from resource 67 into
 * parallel per-level arrays indexed by map number. A level start builds a Competitor array from
 * those arrays, and the level result updates money, node states and rewards. Progress can be kept
 * as an in-memory checkpoint or written to a record store. The world map is drawn from precomputed
 * Bezier path points and node coordinates, clipped to the visible area. loadStartLevel must run
 * before loadLevelData, because setCurrentMap reads enemyStates.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMidlet extends MIDlet {
   private static Image[] images = new Image[37];
   private static String[] labels = null;
   private static final byte[] packedData;
   private static int frameCounter;
   private static int currentState;
   private static final byte[][] animData;
   private static final int[][] mapHeights;
   private static int viewLeft;
   private static int hudBottom;
   private static int mapWidth;
   private static int fadeStep;
   private static int subState;
   private static int[] actionQueue;
   private static int hintLevel;
   private static int actionCount;
   private static int fadeDirection;
   private static String[] labelTable;
   private static String[] languageNames;
   private static int languageIndex;
   private static boolean confirmState;
   private static int helpPage;
   private static int[] animFrames2;
   private static int difficulty;
   private static int ammo;
   private static int health;
   private static int armor;
   private static int smallFont;
   private static int fireDelay;
   private static int textHeight;
   private static String[] hintLines;
   private static Random random;
   private static int[] boxBorders;
   public static int activeCount;
   public static boolean gameOver2;
   private static int difficulty3;
   public static Competitor[] actors;
   public static int actorCount;
   public static int[] scores;
   private static boolean[] cellFilled;
   private static boolean[] clearMask;
   private static int bonus;
   public static int bet;
   public static int activePlayer;
   public static int difficulty4;
   private static int[] playerTypes;
   private static int playMode;
   private static int gameMode;
   private static int gameMode2;
   private static int inputMode;
   public static Competitor[] actors2;
   public static int enemyTotal;
   private static int levelIndex2;
   public static int activePlayer2;
   private static int bestCombo;
   private static int comboTimer;
   private static int animTime;
   private static boolean[] isCollected;
   private static boolean[] isOpened;
   private static boolean[] isTriggered;
   private static int altScore;
   private static boolean[] altAvailable;
   private static boolean[] isSolid;
   private static boolean[] isHazard;
   private static boolean gameLoaded;
   public static Random random2;
   private static int dataCount;
   private static int viewWidth;
   private static int saveVersion;
   private static byte[] encodedSave;
   /**
    * Per-cell lookup table: each unsigned byte of encodedSave indexes this array, and a result of
    * 0 means the cell is empty.
    */
   private static byte[] loadBuffer;
   /**
    * World-map node coordinates per level in 16.16 fixed point; drawing converts them to pixels
    * with value * 12 >> 16, so 655360 (10.0) becomes 120.
    */
   private static int[] tileDestA;
   private static int[] tileDestB;
   /**
    * Four exit slots per node, read as keyMap[exit + (node << 2)]; a value of -1 or less means
    * that exit is unused.
    */
   private static byte[] keyMap;
   private static byte[] objectFlags;
   private static byte[] enemyData;
   /**
    * Node state per level: 0 closed, 1 open, 2 won; loadStartLevel sets the start node to 1 and
    * finishLevel moves nodes to 1 or 2.
    */
   private static byte[] enemyStates;
   private static int[] enemyHealth;
   private static int[] enemyTimers;
   private static byte[] byteBufA;
   private static byte[] byteBufB;
   /**
    * For each level, one int per opponent; it is passed to that AI Competitor, and for entry-fee
    * levels entry 0 is also the fee.
    */
   private static int[][] levelGrid;
   /**
    * Two bytes per opponent: byte 2*slot goes to the Competitor constructor and byte 2*slot+1 goes
    * to setStyle.
    */
   private static byte[][] levelTiles;
   private static int currentMap;
   private static byte[] backgroundData;
   private static int backgroundFrame;
   /**
    * One row per map path: [0] and [1] are the end node indices, [2] to [5] are the pixel bounding
    * box min x, max x, min y and max y, and [6] is the number of sampled points.
    */
   private static int[][] layerGrid;
   /**
    * X pixel coordinates of every sampled path point, all paths laid end to end; layerSpeeds holds
    * the matching y values at the same index.
    */
   private static int[] layerOffsets;
   private static int[] layerSpeeds;
   public static int[] colorPalette;
   private static int[] cameraBounds;
   private static int[] altItemTypes;
   private static int animStepX;
   private static int animStepY;
   private static boolean messageActive;
   public static Competitor player;
   private static String[] infoLines;
   private static int menuLength;
   private static int menuMax;

   /**
    * Campaign levels below 45 on the world map are playable in free play, and also when
    * difficulty4 is 2; in challenge mode only difficulty4 2 allows play.
    */
   private static boolean isLevelPlayable() {
      if(!isWorldMapMode()) {
         return false;
      }
      if(currentMap >= 45) {
         return false;
      }
      if(isChallengeMode()) {
         if(difficulty4 == 2) {
            return true;
         }
         return false;
      }
      if(isFreePlayMode()) {
         return true;
      }
      if(difficulty4 == 2) {
         return true;
      }
      return false;
   }

   /**
    * Copies the current level's table entries into the match globals and builds the competitor
    * list, with the player at index 0 and opponents at 1..n.
    */
   private static void startLevel() {
      int map = currentMap;
      activePlayer2 = getEnemyKind(map);
      bestCombo = getEnemyTimer(map);
      levelIndex2 = objectFlags[map];
      enemyTotal = byteBufB[map];
      comboTimer = enemyHealth[map];
      byte opponentCount = enemyData[map];
      // For a kind-0 level the player brings all of animTime into the match, and finishLevel later
      // replaces animTime with what remains.
      int startMoney = animTime;
      if(getEnemyKind(map) == 1) {
         // the entry fee is taken from the player's money
         startMoney = getEnemyStat(map);
         animTime -= startMoney;
      }
      // The array holds opponentCount + 1 entries; opponent slot s sits at index s + 1 and reads
      // levelGrid[map][s] and the byte pair at 2s and 2s+1.
      Competitor[] competitors = new Competitor[opponentCount + 1];
      competitors[0] = new Competitor("player", 0, 3, startMoney, 4);
      int typeOffset = aiTypeOffset(opponentCount - 1);
      int slot = opponentCount;
      while(--slot >= 0) {
         competitors[slot + 1] = new Competitor(new StringBuffer().append("AI").append(slot).toString(), 1, playerTypes[typeOffset + slot], levelGrid[map][slot], levelTiles[map][0 + (slot << 1)]);
         competitors[slot + 1].setStyle(levelTiles[map][1 + (slot << 1)]);
      }
      actors2 = competitors;
      showScreen(310, 64);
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
    * Gives upgrades by game mode and sizes the per-competitor score arrays from levelIndex2: 2
    * entries for type 0, 5 for types 1 and 2. Any other type leaves actors unchanged and starts no
    * match.
    */
   private static void prepareMatch() {
      if(gameMode == 3) {
         actors2[0].setUpgrades(isCollected);
      } else if(gameMode == 1) {
         actors2[0].setUpgrades(new boolean[]{true, true, true});
      } else if(gameMode == 2) {
         int index = actors2.length;
         while(--index >= 0) {
            actors2[index].setUpgrades(new boolean[]{true, true, true});
         }
      }
      // The score, filled and clear arrays are all replaced together, so their lengths always
      // match for the chosen match type.
      if(levelIndex2 == 0) {
         difficulty3 = 0;
         actors = actors2;
         scores = new int[2];
         cellFilled = new boolean[2];
         clearMask = new boolean[2];
         setCurrentTurn(0);
         startMatch();
      } else if(levelIndex2 == 1) {
         difficulty3 = 1;
         actors = actors2;
         scores = new int[5];
         cellFilled = new boolean[5];
         clearMask = new boolean[5];
         setCurrentTurn(0);
         startMatch();
      } else if(levelIndex2 == 2) {
         difficulty3 = 2;
         actors = actors2;
         scores = new int[5];
         cellFilled = new boolean[5];
         clearMask = new boolean[5];
         setCurrentTurn(0);
         startMatch();
      }
      // Set after the branches, so gameMode2 becomes 2 even when levelIndex2 matches none of them.
      gameMode2 = 2;
   }

   /**
    * Campaign mode 3 settles the player's money, then updates node states, rewards and the
    * end-of-run flags, and finally saves. Other modes just reset gameMode2 and show the result
    * screen.
    */
   private static void finishLevel(boolean won) {
      if(gameMode == 3) {
         // Entry-fee levels took the fee out of animTime at start, so the leftover match money is
         // added back; other levels hand all money in, so it is replaced.
         if(activePlayer2 == 1) {
            animTime += actors2[0].money;
         } else {
            animTime = actors2[0].money;
         }
         boolean save = true;
         int map = currentMap;
         if(won) {
            enemyStates[map] = 2;
            // open the neighbouring nodes that are still closed
            int exit = 4;
            while(--exit >= 0) {
               byte next;
               // Only closed neighbours (state 0) are opened, so a neighbour that was already won
               // keeps state 2.
               if((next = keyMap[exit + (map << 2)]) > -1 && enemyStates[next] == 0) {
                  enemyStates[next] = 1;
               }
            }
            byte reward;
            // A reward index is granted only once; if it was already collected, reward becomes -1
            // so menuMax is not overwritten.
            if((reward = byteBufA[map]) != -1 && !isCollected[reward]) {
               isCollected[reward] = true;
            } else {
               reward = -1;
            }
            if(map == 47) {
               menuMax = 5;
               playMode = 0;
            } else if(map != 45 && map != 46) {
               // Maps 11, 28 and 42 take an in-memory checkpoint instead of setting playMode 1.
               if(map != 11 && map != 28 && map != 42) {
                  if(reward != -1) {
                     menuMax = reward;
                  }
                  playMode = 1;
               } else {
                  saveCheckpoint();
               }
            } else {
               save = false;
               isCollected = copyFlags(actors2[0].upgrades);
               menuMax = map == 45 ? 12 : 13;
               enemyStates[++currentMap] = 2;
               syncMapSize();
            }
         } else if(map < 45) {
            // the run is over when no open level can be afforded
            int money = animTime;
            // Scans every level the player could enter (state not 0) for the lowest cost from
            // getEnemyStat. For example, with 300 money and open costs 500 and 800, cheapest is
            // 500, so the run ends with playMode 2.
            int cheapest = Integer.MAX_VALUE;
            int level = enemyHealth.length;
            while(--level >= 0) {
               int cost;
               if(isEnemyEnabled(level) && (cost = getEnemyStat(level)) < cheapest) {
                  cheapest = cost;
               }
            }
            if(money < cheapest) {
               playMode = 2;
               menuMax = 4;
            }
         } else {
            playMode = 2;
            menuMax = 4;
         }
         gameMode2 = 1;
         if(save) {
            writeSaveGame();
         }
         showScreen(313, 64);
         return;
      }
      gameMode2 = 0;
      showScreen(286, 64);
   }

   private static void markGameLoaded() {
      gameLoaded = true;
      showScreen(306, 64);
   }

   /**
    * Builds a quick match: the player and every opponent start with startMoney, and opponents get
    * distinct random styles. opponentCount must not exceed the number of distinct values
    * randomRange(rng, 0, 4) can return, otherwise the retry loop never finishes.
    */
   private static void setupQuickGame(int matchType, int opponentCount, int startMoney) {
      Competitor[] competitors = new Competitor[opponentCount + 1];
      competitors[0] = new Competitor("player0", 0, 3, startMoney, 4);
      int typeOffset = aiTypeOffset(opponentCount - 1);
      int[] styles = new int[opponentCount];
      Random rng = random2;
      // Filling with -1 first keeps unassigned slots from matching a real style during the
      // duplicate search.
      fillArray(styles, -1);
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
         competitors[slot + 1] = new Competitor(new StringBuffer().append("AI").append(slot + 1).toString(), 1, playerTypes[typeOffset + slot], startMoney, styles[slot]);
      }
      levelIndex2 = matchType;
      enemyTotal = 3;
      actors2 = competitors;
      activePlayer2 = -1;
   }

   /**
    * Stores money, the three flag sets, node states and the current map in the alt fields, which
    * restoreCheckpoint reads back.
    */
   private static void saveCheckpoint() {
      altScore = animTime;
      altAvailable = copyFlags(isCollected);
      isSolid = copyFlags(isOpened);
      isHazard = copyFlags(isTriggered);
      backgroundData = copyBytes(enemyStates);
      backgroundFrame = currentMap;
   }

   /**
    * When playMode is not 1, rolls money, flags, node states and map back to the last checkpoint
    * and sets message 6. Then it either returns to the title or reopens the world map on the
    * current node.
    */
   private static void restoreCheckpoint(boolean toTitle) {
      int message = -1;
      if(!hasSavedProgress()) {
         animTime = altScore;
         isCollected = copyFlags(altAvailable);
         isOpened = copyFlags(isSolid);
         isTriggered = copyFlags(isHazard);
         enemyStates = copyBytes(backgroundData);
         currentMap = backgroundFrame;
         message = 6;
      }
      gameMode2 = 1;
      menuMax = message;
      if(toTitle) {
         returnToTitle();
         return;
      }
      setMenuIndex(-1);
      resetMapView();
      setCurrentMap(currentMap);
      setDisplayFlags(524357);
      setDisplayFlags(10);
      changeState(1, 64);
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
            out.writeInt(animTime);
            writeFlags(out, isCollected);
            writeFlags(out, isOpened);
            writeFlags(out, isTriggered);
            out.writeInt(altScore);
            writeFlags(out, altAvailable);
            writeFlags(out, isSolid);
            writeFlags(out, isHazard);
            writeBytes(out, enemyStates);
            writeBytes(out, backgroundData);
            out.writeInt(currentMap);
            out.writeInt(backgroundFrame);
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
    * to viewWidth columns and saveVersion rows. For example, with 16-pixel tiles, srcX 40 and
    * width 128, columns 2 to 10 are drawn, starting 8 pixels left of x.
    */
   private static final void drawTileMap(Graphics graphics, int x, int y, int srcX, int srcY, int width, int height) {
      int tileWidth = getTileWidth(dataCount);
      int tileHeight = getTileHeight(dataCount);
      int firstCol = maxInt(srcX / tileWidth, 0);
      int lastCol = minInt((srcX + width - 1) / tileWidth, viewWidth - 1);
      int firstRow = maxInt(srcY / tileHeight, 0);
      int lastRow = minInt((srcY + height - 1) / tileHeight, saveVersion - 1);
      // The offset is zero or negative, so a partly visible first row or column starts above or
      // left of the target.
      int drawY = y + (firstRow * tileHeight - srcY);
      int row = firstRow;
      while(row <= lastRow) {
         int drawX = x + (firstCol * tileWidth - srcX);
         int cell = row * viewWidth + firstCol;
         int col = firstCol;
         while(col <= lastCol) {
            byte tile;
            // tile 0 is empty, others are drawn with frame tile - 1
            if((tile = loadBuffer[encodedSave[cell] & 0xff]) > 0) {
               drawTile(dataCount, graphics, tile - 1, drawX, drawY);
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
    * enemyStates, and only the start node is opened.
    */
   private static void loadStartLevel() {
      try {
         DataInputStream stream = new DataInputStream(openResource(67));
         currentMap = stream.readUnsignedByte();
         (enemyStates = new byte[stream.readUnsignedByte()])[currentMap] = 1;
         stream.close();
         return;
      } catch (Exception e) {
         return;
      }
   }

   private static void clearLevelGrids() {
      layerGrid = null;
      layerOffsets = null;
      layerSpeeds = null;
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
         tileDestA = new int[count];
         tileDestB = new int[count];
         objectFlags = new byte[count];
         enemyHealth = new int[count];
         enemyTimers = new int[count];
         byteBufA = new byte[count];
         byteBufB = new byte[count];
         enemyData = new byte[count];
         levelGrid = new int[count][];
         levelTiles = new byte[count][];

         for(int level = 0; level < count; ++level) {
            tileDestA[level] = stream.readInt();
            tileDestB[level] = stream.readInt();
            objectFlags[level] = stream.readByte();
            enemyHealth[level] = stream.readUnsignedShort();
            enemyTimers[level] = stream.readInt();
            byteBufA[level] = stream.readByte();
            byteBufB[level] = stream.readByte();
            enemyData[level] = stream.readByte();
            // Each opponent record is an int followed by two bytes, read into levelGrid and
            // levelTiles at the same slot.
            byte opponents = enemyData[level];
            levelGrid[level] = new int[opponents];
            levelTiles[level] = new byte[opponents << 1];

            int slot = 0;
            int remaining = opponents;
            while(--remaining >= 0) {
               levelGrid[level][slot] = stream.readInt();
               levelTiles[level][0 + (slot << 1)] = stream.readByte();
               levelTiles[level][1 + (slot << 1)] = stream.readByte();
               ++slot;
            }
         }

         stream.readFully(keyMap = new byte[count << 2]);
         // setCurrentMap reads enemyStates, so loadStartLevel must have run first.
         setCurrentMap(currentMap);
         readLayers(stream);
         stream.close();
      } catch (Exception e) {
      }
   }

   /**
    * Returns the level whose node coordinates equal (x, y), checking indices length - 3 down to 0,
    * and returns 0 when no level matches.
    */
   private static int findTileIndex(int x, int y) {
      int index = tileDestA.length - 2;
      while(--index >= 0) {
         if(tileDestA[index] == x && tileDestB[index] == y) {
            return index;
         }
      }

      return 0;
   }

   /**
    * Reads eight ints per path (four control points as x, y pairs in 16.16) and a point count,
    * then records the end nodes, the pixel bounds and the sampled points.
    */
   private static void readLayers(DataInputStream stream) throws IOException {
      int count = stream.readUnsignedByte();
      layerGrid = new int[count][7];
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
         layerGrid[path][0] = findTileIndex(controls[path][0], controls[path][1]);
         layerGrid[path][1] = findTileIndex(controls[path][6], controls[path][7]);
         layerGrid[path][2] = controls[path][0];
         layerGrid[path][3] = controls[path][0];

         // The bounds cover all four control points, so the curve lies inside the box used for
         // culling in drawWorld.
         for(int k = 2; k <= 6; k += 2) {
            layerGrid[path][2] = minInt(controls[path][k], layerGrid[path][2]);
            layerGrid[path][3] = maxInt(controls[path][k], layerGrid[path][3]);
         }

         layerGrid[path][2] = layerGrid[path][2] * 12 >> 16;
         layerGrid[path][3] = layerGrid[path][3] * 12 >> 16;
         layerGrid[path][4] = controls[path][1];
         layerGrid[path][5] = controls[path][1];

         for(int k = 3; k <= 7; k += 2) {
            layerGrid[path][4] = minInt(controls[path][k], layerGrid[path][4]);
            layerGrid[path][5] = maxInt(controls[path][k], layerGrid[path][5]);
         }

         layerGrid[path][4] = layerGrid[path][4] * 12 >> 16;
         layerGrid[path][5] = layerGrid[path][5] * 12 >> 16;
         layerGrid[path][6] = pointCounts[path];
      }

      layerOffsets = new int[total];
      layerSpeeds = new int[total];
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
         layerOffsets[pos] = x0;
         layerSpeeds[pos++] = y0;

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
            layerOffsets[pos] = pointX;
            layerSpeeds[pos++] = pointY;
            t += step;
         }

         offset += pointCounts[path];
      }

   }

   /**
    * Entry-fee levels (kind 1) cost the first opponent's levelGrid value. Otherwise the cost is
    * enemyHealth times 1 when objectFlags is 1 and kind is 0, else times 10, so 50 becomes 500.
    */
   private static int getEnemyStat(int level) {
      int kind;
      if((kind = getEnemyKind(level)) == 1) {
         return levelGrid[level][0];
      } else {
         return enemyHealth[level] * (objectFlags[level] == 1 && kind == 0 ? 1 : 10);
      }
   }

   private static int getEnemyTimer(int level) {
      return getEnemyKind(level) == 1 ? enemyTimers[level] : -1;
   }

   /**
    * A positive timer gives kind 1, and zero or negative timers pass through unchanged.
    */
   private static int getEnemyKind(int level) {
      return minInt(enemyTimers[level], 1);
   }

   /**
    * index must be -1, 0 or 1, which selects labels 234, 235 or 236.
    */
   private static String getTitleLabel(int index, int value) {
      String[] titles = new String[]{labels[234], labels[235], labels[236]};
      return formatInt(titles[index + 1], value);
   }

   private static void syncMapSize() {
      int x = tileDestA[currentMap];
      int y = tileDestB[currentMap];
      mapWidth = x;
      fadeStep = y;
   }

   /**
    * A level of -1 or less counts as closed and is never used to index enemyStates.
    */
   private static boolean isEnemyEnabled(int level) {
      byte state = level > -1 ? enemyStates[level] : 0;
      return state != 0;
   }

   /**
    * Moving to a closed node is ignored, so currentMap and the map size only ever follow open
    * nodes.
    */
   private static void setCurrentMap(int level) {
      if(isEnemyEnabled(level)) {
         currentMap = level;
         syncMapSize();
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
      int top = hudBottom - 1;
      int bottom = top + 149 + 2;

      for(int path = 0; path < layerGrid.length; ++path) {
         if(layerGrid[path][2] <= right && layerGrid[path][3] >= left && layerGrid[path][4] <= bottom && layerGrid[path][5] >= top) {
            // point walks through layerOffsets in path order, so skipped paths must still advance
            // it by their point count.
            int end = point + layerGrid[path][6];
            // paths between the current node and an open node are highlighted
            int color = (layerGrid[path][0] == currentMap || layerGrid[path][1] == currentMap) && isEnemyEnabled(layerGrid[path][0]) && isEnemyEnabled(layerGrid[path][1]) ? 16768256 : 3346688;
            for(; point < end; ++point) {
               fillRectColor(graphics, layerOffsets[point], layerSpeeds[point], 2, 2, color);
            }
         } else {
            point += layerGrid[path][6];
         }
      }

      int selected = currentMap;
      int markerTiles = ensureTile(28);
      int nodeLeft = viewLeft - 12;
      int nodeRight = nodeLeft + 128 + 12;
      int nodeTop = hudBottom - 12;
      int nodeBottom = nodeTop + 149 + 12;
      int node = enemyStates.length;

      // Nodes are visited from the highest index down, so lower-numbered nodes are drawn over
      // higher ones.
      while(--node >= 0) {
         int nodeX = (tileDestA[node] * 12 >> 16) - halfNode;
         int nodeY = (tileDestB[node] * 12 >> 16) - halfNode;
         if(nodeX >= nodeLeft && nodeX <= nodeRight && nodeY >= nodeTop && nodeY <= nodeBottom) {
            int frame = enemyStates[node];
            if(node == selected) {
               drawTile(nodeTiles, graphics, node == currentMap ? 9 : 10, nodeX, nodeY);
            }

            if(node != currentMap) {
               boolean adjacent = false;
               int exit = 4;
               while(--exit >= 0) {
                  if(keyMap[exit + (currentMap << 2)] == node) {
                     adjacent = true;
                     break;
                  }
               }

               // nodes reachable from the current one are animated
               if(adjacent && frame != 0) {
                  // Open and won nodes next to the current one cycle through four frames, changing
                  // every 200 units of menuLength. For state 2 with menuLength 1450, the index is
                  // 4 + 650 / 200 = 7, which gives frame 7.
                  frame = new int[]{1, 5, 6, 5, 2, 7, 8, 7}[(frame - 1 << 2) + menuLength % 800 / 200];
               }
            } else {
               // The current node shows its state frame plus 2.
               frame += 2;
            }

            drawTile(nodeTiles, graphics, frame, nodeX, nodeY);
            // Nodes that carry a reward show a marker to their left, with frame 1 once the node is
            // won.
            if(byteBufA[node] != -1) {
               drawTile(markerTiles, graphics, enemyStates[node] == 2 ? 1 : 0, nodeX - getTileWidth(markerTiles), nodeY - getTileHeight(markerTiles) / 2);
            }
         }
      }

   }

   /**
    * The bonus badge is centred between the colorPalette points (4,5) and (6,7), shifted 3 pixels
    * right. Actors are drawn last to first, so actors[0] ends up on top.
    */
   private static void drawActors(Graphics graphics) {
      if(bonus > 0) {
         int tiles = ensureTile(22);
         int font = ensureTileset(64);
         int width = getTileWidth(tiles);
         int height = getTileHeight(tiles);
         int x = (colorPalette[4] + colorPalette[6]) / 2 - width / 2 + 3;
         int y = (colorPalette[5] + colorPalette[7]) / 2 - height / 2;
         drawTile(tiles, graphics, 11, x, y);
         drawString(font, graphics, Integer.toString(bonus), x + width, y + height / 2, 20);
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
      cameraBounds = null;
      altItemTypes = null;
      player = null;
      infoLines = null;
   }

   /**
    * Stores the x and y steps in animStepX and animStepY, which are not read anywhere in this
    * code.
    */
   public static void setAnimStep(int x, int y) {
      animStepX = x;
      animStepY = y;
   }
}
