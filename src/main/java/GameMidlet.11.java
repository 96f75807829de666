import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    private static GameMidlet instance;
    private static int appState;
    private static int[] gameValues = new int[111];
    private static int[] fontMetrics = new int[12];
    private static final byte[][] savedRecords = new byte[3][];
    private static String[] texts = null;
    private static final byte[] packData;
    private static final Object[] soundPlayers;
    private static int currentSound;
    private static Thread soundThread;
    private static int playerState;
    private static int playerLoops;
    private static final byte[][] imageBytes;
    private static final int[] tileOffsets;
    private static int keyStates;
    private static int keysPressed;
    private static int keysReleased;
    private static int currentPhase;
    private static boolean paused;
    private static int loadProgress;
    private static int loadTotal;
    private static String[] menuLines;
    private static String[] helpLines;
    private static int scrollOffset;
    private static boolean soundEnabled;
    private static int vibrationLevel;
    private static int[] layoutValues;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textFont;
    private static int textAnchor;
    private static Random shuffleRandom;
    private static int animTime;
    private static final int[] colorTable;
    private static final byte[][] fontData;
    private static int infoTop;
    private static int panelWidth;
    private static int[] barMetrics;
    private static String[] promptLines;
    private static int promptId;
    public static int tableMode;
    public static int level;
    public static int[] slotIds;
    private static boolean[] slotFlags;
    public static int mode;
    private static boolean endAfterMessage;
    public static int score;
    public static int gameType;
    public static int stage;
    public static int round;
    private static int coins;
    public static Random random;
    private static byte[] stageIds;
    private static byte[] starCounts;
    private static int selectedItem;
    public static int[] columnX;
    private static int[] optionFrames;
    private static int textBoxHeight;
    private static int textBoxWidth;
    private static Participant player;
    private static int transitionMode;
    private static int transitionTime;
    private static int[] options;
    private static int[] subOptions;
    private static boolean subMenuOpen;
    private static int selectedOption;
    private static int pendingScreen;
    private static int minBet;
    private static int bet;
    private static int maxBet;
    private static int roundSetting;
    private static int styleSetting;
    private static int messageTimer;
    private static boolean messageShowing;
    public static Participant speaker;
    private static String[] messagePages;
    private static int messageTag;
    private static int messagePage;
    private static int scrollTime;
    private static int promptChoice;
    private static boolean promptDone;
    private static int nextState;

    public static void setScreenMode(int screen) {
        GameMidlet.setTransitionMode(0);
        selectedOption = 0;
        subMenuOpen = false;
        switch (screen) {
            case 6: {
                GameMidlet.options = player.isBroke() ? new int[]{11, 3} : new int[]{8, 3};
                GameMidlet.subOptions = null;
                break;
            }
            case 16: 
            case 10: {
                GameMidlet.options = GameMidlet.hasBonusOption() ? new int[]{0, 19} : new int[]{0};
                GameMidlet.subOptions = null;
                break;
            }
            case 5: {
                GameMidlet.options = new int[]{22};
                GameMidlet.subOptions = new int[slotIds.length];
                int index = GameMidlet.subOptions.length;
                while (--index >= 0) {
                    GameMidlet.subOptions[index] = index + 30;
                }
                GameMidlet.subMenuOpen = true;
                break;
            }
            case 7: {
                GameMidlet.options = new int[]{23};
                GameMidlet.subOptions = new int[slotIds.length];
                int index = GameMidlet.subOptions.length;
                while (--index >= 0) {
                    GameMidlet.subOptions[index] = index + 40;
                }
                GameMidlet.subMenuOpen = true;
                GameMidlet.setScoreMask(false);
                break;
            }
            case 18: {
                GameMidlet.options = new int[]{24};
                GameMidlet.subOptions = new int[slotIds.length];
                int index = GameMidlet.subOptions.length;
                while (--index >= 0) {
                    GameMidlet.subOptions[index] = index + 60;
                }
                GameMidlet.subMenuOpen = true;
                break;
            }
            case 17: {
                GameMidlet.options = new int[]{24};
                GameMidlet.subOptions = new int[slotIds.length];
                int index = GameMidlet.subOptions.length;
                while (--index >= 0) {
                    GameMidlet.subOptions[index] = index + 50;
                }
                GameMidlet.subMenuOpen = true;
                break;
            }
            case 14: {
                GameMidlet.options = new int[]{12};
                GameMidlet.subOptions = new int[slotIds.length];
                int index = GameMidlet.subOptions.length;
                while (--index >= 0) {
                    GameMidlet.subOptions[index] = index + 30;
                }
                GameMidlet.subMenuOpen = true;
                break;
            }
            case 12: {
                GameMidlet.options = player.canAffordMax() ? new int[]{2, 3} : new int[]{11, 3};
                GameMidlet.subOptions = null;
                break;
            }
            case 3: {
                GameMidlet.options = new int[]{9, 4, 21};
                if (GameMidlet.gameType == 2) {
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
                GameMidlet.options = player.canAffordMax() ? new int[]{2, 3} : new int[]{11, 3};
                GameMidlet.subOptions = null;
                break;
            }
            case 1: {
                GameMidlet.options = GameMidlet.hasBonusOption() ? new int[]{0, 10, 19} : new int[]{0, 10};
                GameMidlet.subOptions = null;
                break;
            }
            case 13: {
                GameMidlet.options = player.isBroke() ? new int[]{11, 3} : new int[]{8, 3};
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

    private static void startSequence(int screen) {
        GameMidlet.setTransitionMode(1);
        subMenuOpen = false;
        selectedOption = 0;
        GameMidlet.pendingScreen = screen;
    }

    private static void setTransitionMode(int newMode) {
        GameMidlet.transitionMode = newMode;
        GameMidlet.transitionTime = 0;
    }

    private static void showMessage(Participant speaker, String text, boolean timed, int tag) {
        GameMidlet.messageShowing = true;
        GameMidlet.speaker = speaker;
        GameMidlet.messageTag = tag;
        int width = GameMidlet.textBoxWidth - 2 - GameMidlet.getTileWidth(GameMidlet.ensureTile(36));
        int font = GameMidlet.ensureTileset(63);
        int height = GameMidlet.textBoxHeight;
        int lineWidth = width;
        int lineFont = font;
        String string = text;
        StringBuffer stringBuffer = new StringBuffer(string.length());
        int end;
        // wrap each newline-separated line on its own, keeping the newlines
        for (int start = 0; start <= string.length(); start = end + 1) {
            if ((end = string.indexOf(10, start)) == -1) {
                end = string.length();
            }
            stringBuffer.append(GameMidlet.wrapTextLines(string.substring(start, end), lineFont, lineWidth, height));
            if (end >= string.length()) continue;
            stringBuffer.append(string.charAt(end));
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
            GameMidlet.messageShowing = false;
            GameMidlet.messageTag = -1;
            GameMidlet.speaker.view.reset();
            if (GameMidlet.endAfterMessage) {
                GameMidlet.endAfterMessage = false;
                endSequence(false);
            } else {
                GameMidlet.setPhase(2);
            }
            return;
        }
        GameMidlet.transitionTime = 0;
        GameMidlet.showCurrentLine();
    }

    private static void showCurrentLine() {
        int tileWidth = GameMidlet.getTileWidth(GameMidlet.ensureTile(36));
        GameMidlet.setupText(63, messagePages[GameMidlet.messagePage++], GameMidlet.textBoxWidth - tileWidth - 2, GameMidlet.textBoxHeight, 4);
    }

    private static String labelForIndex(int index) {
        if (index >= 60) {
            return texts[208];
        }
        if (index >= 50) {
            return texts[209];
        }
        if (index >= 40) {
            return texts[210];
        }
        if (index >= 30) {
            if (slotFlags[index - 30]) {
                return texts[211];
            }
            return texts[212];
        }
        String[] labels = new String[]{texts[213], texts[214], texts[215], texts[216], texts[217], texts[218], texts[219], texts[220], texts[221], texts[222], texts[223], texts[224], texts[225], texts[226], texts[227], texts[228], texts[229], texts[209], texts[208], texts[230], texts[231], texts[232], texts[231], texts[231], texts[231]};
        return labels[index];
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
        int time = GameMidlet.clampInt(GameMidlet.transitionTime, 0, 501);
        int progress = GameMidlet.transitionMode == 0 ? (time << 16) / 500 : (GameMidlet.transitionMode == 1 ? (500 - time << 16) / 500 : 65536);
        int step = 65536 / (count + 1);
        int font = GameMidlet.ensureTileset(62);
        int image = GameMidlet.ensureImage(14);
        for (int i = 0; i < count; ++i) {
            int arrowTile;
            // each button slides in with its own delay
            int y = 149 - GameMidlet.lerpFixed(0, tileHeight + 1, GameMidlet.lerpFixed(0, 65536, GameMidlet.clampInt(GameMidlet.divFixed(GameMidlet.minInt(progress - (i == 0 ? 2 : 1) * i * step, step << 1), step << 1), 0, 65536)));
            int item = items[i];
            boolean small = item < 20;
            if (small) {
                GameMidlet.drawTile(tile, graphics, item == 2 && player.isShortOf(bet) ? optionFrames[11] : optionFrames[item], x, y);
                if (item == 2 && !player.isShortOf(bet)) {
                    GameMidlet.drawString(font, graphics, new StringBuffer().append("*").append(bet).toString(), x + 10 - GameMidlet.charWidth2(font, '*') - GameMidlet.fontMetrics[font + 3], y + 5, 20);
                } else if (item == 13) {
                    GameMidlet.drawString(font, graphics, Integer.toString(roundSetting), x + tileWidth / 2, y + tileHeight / 2, 3);
                } else if (item == 14) {
                    int iconTile;
                    GameMidlet.drawTile(iconTile = GameMidlet.ensureTile(33), graphics, styleSetting - 1, x + (tileWidth - GameMidlet.getTileWidth(iconTile)) / 2, y + (tileHeight - GameMidlet.getTileHeight(iconTile)) / 2);
                }
            } else {
                GameMidlet.drawTile(GameMidlet.ensureTile(30), graphics, optionFrames[item], x, y);
            }
            if (GameMidlet.isOptionVisible(item)) {
                GameMidlet.drawImageScaled(image, graphics, small ? 0 : tileWidth, 0, tileWidth / (small ? 1 : 2), tileHeight, x, y, 20);
            }
            if (i == selected && GameMidlet.transitionMode == 3 && !GameMidlet.subMenuOpen) {
                if (small) {
                    GameMidlet.drawFramedBox(graphics, x, y, tileWidth, tileHeight);
                    int arrowOffset = GameMidlet.getTileHeight(arrowTile = GameMidlet.ensureTile(32)) / 2;
                    int bounce = GameMidlet.lerpFixed(0, arrowOffset, GameMidlet.absValue(65536 - ((animTime % 500 << 16) / 500 << 1)));
                    int upY = y - arrowOffset + bounce;
                    int downY = y + tileHeight - arrowOffset - bounce;
                    int arrowX = x + (tileWidth - GameMidlet.getTileWidth(arrowTile)) / 2;
                    if (item == 2) {
                        if (GameMidlet.bet < GameMidlet.maxBet) {
                            GameMidlet.drawTile(arrowTile, graphics, 0, arrowX, upY);
                        }
                        if (GameMidlet.bet > GameMidlet.minBet) {
                            GameMidlet.drawTile(arrowTile, graphics, 1, arrowX, downY);
                        }
                    } else if (item == 13) {
                        if (GameMidlet.roundSetting < 9) {
                            GameMidlet.drawTile(arrowTile, graphics, 0, arrowX, upY);
                        }
                        if (GameMidlet.roundSetting > GameMidlet.getRoundBonus()) {
                            GameMidlet.drawTile(arrowTile, graphics, 1, arrowX, downY);
                        }
                    } else if (item == 14) {
                        if (GameMidlet.styleSetting < 6) {
                            GameMidlet.drawTile(arrowTile, graphics, 0, arrowX, upY);
                        }
                        if (GameMidlet.styleSetting > 1) {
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

    private static boolean isOptionVisible(int item) {
        if (item == 8) {
            return !player.isDifficultyHardCheck();
        }
        if (item == 10) {
            return gameType == 2 || player.handTotal < 17;
        }
        if (item == 9) {
            return gameType == 2;
        }
        if (item == 4) {
            return !player.hasAnyFlag();
        }
        if (item == 5) {
            return !player.flags[0];
        }
        if (item == 6) {
            return !player.flags[1];
        }
        if (item == 7) {
            return !player.flags[2];
        }
        if (item == 11) {
            return !player.canAffordMin();
        }
        if (item == 22) {
            if (GameMidlet.isDifficultyEasy()) {
                int index = slotIds.length;
                while (--index >= 0) {
                    if (!slotFlags[index]) continue;
                    return false;
                }
                return true;
            }
            return false;
        }
        if (item == 15) {
            return tableMode == 0;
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
                arrowCenter = GameMidlet.columnX[0];
            } else if ((arrowFlags & 8) != 0) {
                arrowCenter = GameMidlet.columnX[4];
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
        GameMidlet.promptDone = false;
        GameMidlet.queueCommand(458752);
        GameMidlet.queueCommand(458753);
    }

    private static void selectPrompt(int id) {
        GameMidlet.promptId = id;
        String string = new String[]{GameMidlet.texts[66], GameMidlet.texts[67], GameMidlet.texts[68], GameMidlet.texts[69], GameMidlet.texts[70], GameMidlet.texts[71], GameMidlet.texts[72], GameMidlet.texts[73], GameMidlet.texts[74], GameMidlet.texts[75], GameMidlet.texts[76], GameMidlet.texts[77], GameMidlet.texts[78], GameMidlet.texts[79]}[id];
        int item = GameMidlet.selectedItem;
        if (id == 7) {
            string = GameMidlet.formatTwo(string, GameMidlet.getCountFor(item), GameMidlet.coins);
        }
        if (string == "") {
            GameMidlet.runPromptAction();
        } else {
            GameMidlet.setWrappedText(string);
        }
        GameMidlet.promptChoice = -1;
    }

    private static void checkPendingAction() {
        if (GameMidlet.advancePage()) {
            GameMidlet.runPromptAction();
        }
    }

    private static void clearPrompt() {
        GameMidlet.promptLines = null;
        GameMidlet.promptId = -1;
    }

    private static void runPromptAction() {
        int id = GameMidlet.promptId;
        GameMidlet.clearPrompt();
        if (id == 3) {
            GameMidlet.nextState = 16;
        } else if (id == 4) {
            GameMidlet.startFade(317, 64);
        } else if (id == 5) {
            GameMidlet.startFade(285, 64);
        } else if (id >= 12) {
            GameMidlet.scrollTime = 0;
            GameMidlet.promptDone = true;
        } else if (id >= 8) {
            GameMidlet.closeMenu();
        }
    }

    private static void drawDialog(Graphics graphics) {
        if (GameMidlet.hasLines()) {
            GameMidlet.drawMenu(graphics);
            return;
        }
        int font = GameMidlet.ensureTileset(62);
        int lineHeight = GameMidlet.fontHeight(font);
        int tile = GameMidlet.ensureTile(27);
        int tileWidth = GameMidlet.getTileWidth(tile);
        int tileHeight = GameMidlet.getTileHeight(tile);
        int item = GameMidlet.selectedItem;
        int titleHeight = lineHeight << 1;
        int left = (128 - GameMidlet.panelWidth) / 2;
        int top = GameMidlet.infoTop;
        GameMidlet.drawTitle(graphics, GameMidlet.getNameFor(item));
        int barHeight = GameMidlet.barMetrics[0] + GameMidlet.barMetrics[1] - lineHeight;
        GameMidlet.drawNumberSlot(graphics, top, titleHeight + barHeight);
        int rowY = top + barHeight / 2;
        int stars = GameMidlet.starCounts[item];
        String name = GameMidlet.getStageName(GameMidlet.stageIds[item]);
        String count = Integer.toString(GameMidlet.getCountFor(item));
        int nameWidth = GameMidlet.stringWidth2(font, name);
        int rowWidth = (tileWidth << 1) + (stars - 1) * (tileWidth / 2) + nameWidth + GameMidlet.stringWidth2(font, count);
        int gap = GameMidlet.maxInt(tileWidth / 2, (GameMidlet.panelWidth - rowWidth) / 2);
        rowWidth += gap << 1;
        // back-and-forth scroll for rows wider than the panel
        int scroll = GameMidlet.clampInt(GameMidlet.absValue((scrollTime % 2000 << 16) / 1000 - 65536) * 3 / 2 - 16384, 0, 65536);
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
        int star = stars;
        while (--star >= 0) {
            GameMidlet.drawTile(tile, graphics, 0, starX, rowY);
            starX += tileWidth / 2;
        }
        int countX = starX + (gap + tileWidth / 2);
        GameMidlet.drawTile(tile, graphics, 1, countX, rowY);
        GameMidlet.drawString(font, graphics, count, countX + tileWidth, rowY, 20);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        int labelY = rowY + lineHeight;
        int margin = (128 - GameMidlet.panelWidth) / 2;
        GameMidlet.drawFittedText(graphics, font, GameMidlet.getLabelFor(GameMidlet.getStageIndexOf(item), GameMidlet.getValueFor(item)), margin, labelY, GameMidlet.panelWidth, true);
        String coinText = GameMidlet.getTitleFor(GameMidlet.coins);
        int coinWidth = tileWidth + GameMidlet.stringWidth2(font, coinText);
        int footerHeight = GameMidlet.maxInt(GameMidlet.barMetrics[0] + GameMidlet.barMetrics[1], GameMidlet.maxInt(tileHeight, lineHeight));
        int footerY = 149 - footerHeight - 2;
        GameMidlet.drawNumberSlot(graphics, footerY, footerHeight);
        GameMidlet.drawTile(tile, graphics, 1, 128 - margin - coinWidth, footerY + (footerHeight - tileHeight) / 2);
        GameMidlet.drawString(font, graphics, coinText, 128 - margin, footerY + (footerHeight - lineHeight) / 2, 24);
        GameMidlet.drawString(font, graphics, texts[65], margin, footerY + (footerHeight - lineHeight) / 2, 20);
    }

    static int getPlayerStateValue() {
        return playerState;
    }

    static int getPlayerLoopsValue() {
        return playerLoops;
    }

    static void playSound(int sound, int loops) {
        try {
            if (currentSound >= 0 && soundPlayers[currentSound] != null) {
                GameMidlet.releasePlayer(currentSound);
                GameMidlet.loadSound(68 + sound);
                currentSound = -1;
            }
            try {
                ((Player)soundPlayers[sound]).stop();
            }
            catch (Exception exception) {
            }
            try {
                ((Player)soundPlayers[sound]).setLoopCount(loops);
            }
            catch (Exception exception) {
            }
            ((Player)soundPlayers[sound]).start();
            currentSound = sound;
        }
        catch (Exception exception) {
        }
    }

    static int resetPlayerState(int value) {
        playerState = -1;
        return -1;
    }

    static Thread getSoundThread() {
        return soundThread;
    }
}
