/*
 * Runs the turn and round flow of a multi-seat betting card game, plus one text-panel painter,
 * entirely through static state. handleCommand and the applyAction variants change the pot in
 * cellRow, the stake in bet and each Player, then post a message via showMessage or
 * showMessageWith, which also switches phase to 5. finishTurn records lastPlayer and asks
 * findNextPlayer to rotate activePlayer; once every seat has been stepped over it reports the pass
 * done, and callers queue the following stage through setNextStage. Stage (difficulty4) and phase
 * change only through setStage and setPhase, which also zero exitY and modeTimer.
 */
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet
  extends MIDlet
{
private static int frameCounter2;
/**
 * Read in paintPanel at font+0 as a kind flag and font+9 as the glyph image, so with 12 entries a
 * font index can only be 0 to 2, matching fonts.
 */
private static int[] imageInfo = new int[111];
private static int[] fontInfo = new int[12];
private static final byte[][] dataBlocksA = new byte[3][];
private static final byte[][] soundData = new byte[3][];
private static final Font[] fonts = new Font[3];
/**
 * Text table read by fixed index: 190-198 by getString, 204 by announceTurn, 205-207 by
 * getStageName; it must be filled before those run.
 */
private static String[] labels = null;
private static Thread gameThread;
private static int frameCounter;
private static final int[] levelThresholds;
private static final short[][] frameOffsets;
private static final int[] boundsTable;
private static int menuHeight;
private static int centerX;
private static int clampEnabled;
private static final boolean[] cheatActive;
private static int phaseTimer;
private static int cheatTimer;
private static int bonusTimer;
private static int cursorStep;
private static int effectFrom;
private static int comboCount;
private static int effectMode;
private static int subState;
private static int[] pageWidths;
private static int[] pageHeights;
private static int usedPages;
private static boolean helpLog;
private static int[] actionQueue;
private static int keyHead;
private static int hintLevel;
private static int actionCount;
private static int fadeDirection;
private static String[] hintLines;
private static int textHeight;
private static String[] labelTable;
private static int cameraX;
private static int bottomPad;
private static int iconSize;
private static int panelWidth;
private static int centreX;
private static int hudBottom2;
private static String[] boxBorders;
private static int messageIndex;
private static String captionText;
private static String highScoreText;
private static String lastSaveText;
private static boolean[] highlightFlags;
private static int currentSlot;
private static int detailCount;
private static boolean hasMore;
private static int textScrollStep;
private static String[] choiceLabels;
private static String[] cachedCaptions;
private static int choiceIndex2;
private static int creditSpeed;
private static int menuAnimTimer;
private static int choiceDefault;
private static int choiceStart;
private static int introStep;
public static int activeCount;
public static int currentPlayer2;
public static int roundCount;
public static boolean gameOver2;
private static int difficulty3;
public static Player[] actors;
public static int phase;
private static int modeTimer;
/**
 * Kept index for index with scoreSelected and clearMask; toggleScoreSelected and cheatTimerReset
 * assume all three have the same length.
 */
public static int[] scores;
private static boolean[] scoreSelected;
private static boolean[] clearMask;
private static int cellCursor;
/**
 * Running pot: stakes, raises and all-in amounts are added here and winners' shares are
 * subtracted.
 */
private static int cellRow;
private static int cellColumn;
/**
 * Per-winner share of the pot set by computeShare and paid out by action 6 or 7.
 */
private static int deathCount;
private static int respawnTimer;
/**
 * Current stake per seat; reset by startNewRound and raised by action 4 when the multiplier
 * exceeds 1.
 */
public static int bet;
private static boolean dirty;
private static boolean canFire;
private static boolean canDash;
private static int currentMenuIndex;
public static int activePlayer;
public static int lastPlayer;
/**
 * Seat the rotation steps from; findNextPlayer advances it even when the turn is blocked and
 * activePlayer stays put.
 */
private static int firstSprite;
/**
 * Seat that starts each pass; resumeTurn copies it into firstSprite.
 */
private static int ceilingY;
/**
 * Seats stepped in the current pass; reaching actors.length ends the pass, so every pass start
 * must zero it.
 */
private static int nextSpriteIndex;
private static boolean betRaised;
/**
 * Set by the first all-in of a round and cleared by startNewRound; later all-ins skip the restart
 * of the rotation.
 */
public static boolean soundOn;
private static boolean hintShown;
private static boolean doubled;
private static boolean selectionMade;
/**
 * Current stage; 21 is a holding stage whose follow-up waits in checkpointX.
 */
public static int difficulty4;
private static int exitY;
private static int checkpointX;
private static int comboTimer;
private static int optionB;
private static int gameMode;
public static Player[] actors2;
public static int effectVolume;
public static int roundRule;
private static int targetBalance;
private static int customBet;
public static Random random2;
public static int[] tableValues;
private static Player currentMenu;
private static int focusStep;
private static int animBase;
private static int sliderValue;
private static int animLength;
private static int animStepX;
private static int animStepY;
public static Player player;

/**
 * Lays out a bordered, clipped text box with an optional scroll bar, then a footer with a centred
 * line, an icon plus text on the left and three slot tiles on the right.
 */
private static void paintPanel(int index, Graphics graphics)
{
  // Layout is measured only while labelTable is null, which resetChoiceState forces.
  if (labelTable == null)
  {
    int lineHeight = fontHeight(fontTile(62));
    // Same footer height the drawing code computes below as lineHeight + rowHeight, so the text
    // area is sized to leave room for it.
    int footerHeight = lineHeight + maxInt(maxInt(getTileHeight(ensureTile(27)), getTileHeight(ensureTile(22))), lineHeight);
    int textTop = getMenuHeight() - 15 - footerHeight;
    textScrollStep = 0;
    int textWidth = centreX;
    drawStringAt(captionText, textWidth, textTop, detailCount);
    // narrower layout leaves room for the scroll bar when the text does not fit
    if (hasMore = getVisibleLines() < getTextMaxLines())
    {
      // Re-measures 9 pixels narrower, the 4-pixel bar plus its 5-pixel gap used by drawSpinner
      // below.
      drawStringAt(captionText, textWidth - 4 - 5, textTop, detailCount);
    }
  }
  int offsetX = getScrollOffset();
  int progress = effectProgressFor(4);
  int textWidth = centreX;
  int barGap = hudBottom2;
  int boxWidth = panelWidth;
  int boxHeight = getMenuHeight();
  int boxTop = getTextHeight();
  // Clip starts half an icon above the box so icons straddling its top edge are not cut; 128 is
  // the drawing width used for all centring.
  graphics.setClip(0, getTextHeight() - iconSize / 2, 128, boxHeight + iconSize / 2);
  drawRepeatedPanel(graphics, (128 - boxWidth) / 2 + offsetX, boxTop, boxWidth, boxHeight);
  int textTop = boxTop + 5;
  int visibleHeight = textHeight;
  graphics.setClip(0, textTop - iconSize / 2, 128, visibleHeight + iconSize / 2);
  int textLeft = (128 - textWidth) / 2 + offsetX;
  if (hasMore)
  {
    // The bar's thumb spans from the first visible line to the line just past the last visible
    // one, each measured against the total line count.
    drawSpinner(graphics, textLeft + barGap + 5, textTop, 4, visibleHeight - 1, absValue(currentSlot, getTextMaxLines()), absValue(currentSlot + getVisibleLines(), getTextMaxLines()), progress);
  }
  cameraX = currentSlot;
  drawText(graphics, textLeft, textTop, false);
  int textBottom = textTop + textHeight;
  // Clip is restored to the full 128 by 149 area before the footer, which lies outside the text
  // box.
  graphics.setClip(0, 0, 128, 149);
  int font;
  int lineHeight = fontHeight(font = fontTile(62));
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
  drawString(font, graphics, highScoreText, offsetX + 64, footerTop, 17);
  int rowTop = footerTop + lineHeight;
  int coinX = textLeft;
  drawTile(coinTile, graphics, 1, coinX, rowTop + (rowHeight - coinHeight) / 2);
  int savedX = coinX + (getTileWidth(coinTile) + 1);
  drawString(font, graphics, lastSaveText, savedX, rowTop + (rowHeight - lineHeight) / 2, 20);
  // Slot tiles are placed leftward from just right of the text column's right edge.
  int slotX = (128 + centreX) / 2 + offsetX + 1;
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
        drawFrame(fontInfo[font + 9], graphics, glyph, charX, charY);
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
  choiceDefault = defaultChoice;
  choiceStart = start;
  resetChoiceState(0);
  return slot;
}

/**
 * Clearing labelTable makes the next paintPanel measure its layout again.
 */
private static void resetChoiceState(int index)
{
  choiceIndex2 = index;
  menuAnimTimer = 0;
  creditSpeed = 0;
  introStep = 500;
  labelTable = null;
}

public static int getRoundBonus()
{
  // activeCount + 1 capped at 9: activeCount 3 gives 4, 12 gives 9.
  return minInt(9, activeCount + 1);
}

/**
 * Dispatches a numbered command to stage changes, pot payout or a message; unknown numbers do
 * nothing.
 */
private static void handleCommand(int command)
{
  if (command == 1)
  {
    setStage(1);
    startTurn();
    return;
  }
  if (command == 2)
  {
    activeCount = 0;
    currentPlayer2 = 1;
    setStage(2);
    resumeTurn();
    return;
  }
  if (command == 3)
  {
    betRaised = false;
    soundOn = false;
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
      totals[k] = actors[k].getDisplayValue();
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
    hintShown = winners > 1;
    initAnimation(first);
    // Integer share: pot 301 with 2 winners pays 150 each and leaves 1 in cellRow.
    computeShare(winners);
    int w = winners;
    // Pays the first winners entries of order, so tied seats must sort next to order[0].
    while (--w >= 0)
    {
      applyAction(actors[order[w]], 6, 1, 1);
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
    boolean covered = isBetCovered();
    showMessageWith(actor, actor.getOptionLabel(covered), covered ? 5 : 3, -1);
    setStage(5);
    return;
  }
  if (command == 9)
  {
    // Action 7 goes to lastPlayer when isBetCovered holds, otherwise to the seat now active.
    applyAction(actors[isBetCovered() ? lastPlayer : activePlayer], 7, 1, 1);
    setStage(6);
  }
}

/**
 * True when activeCount exceeds the countCard(currentPlayer2) total over active seats: activeCount
 * 4 against counts 1 and 2 gives true.
 */
private static boolean isBetCovered()
{
  int total = 0;
  int k = actors.length;
  while (--k >= 0)
  {
    if (actors[k].active)
    {
      total += actors[k].countCard(currentPlayer2);
    }
  }
  if (activeCount > total)
  {
    return true;
  }
  return false;
}

/**
 * First action set: 1 pays the stake into the pot, 4 records activeCount and currentPlayer2 and
 * restarts the rotation once the pass ends, 5 queues stage 8, 6 pays one share, 7 runs
 * decrementCount.
 */
public static void applyAction(Player actor, int action, int amount, int count)
{
  if (action == 1)
  {
    showMessageWith(actor, actor.getAmountText(), 3, -1);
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
      actor.addChips(deathCount);
      cellRow -= deathCount;
      return;
    }
    if (action == 4)
    {
      showMessageWith(actor, Player.formatMultiplier(amount), 2, count - 1);
      activeCount = amount;
      currentPlayer2 = count;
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
        showMessageWith(actor, actor.getShortLabel(), 5, -1);
        setNextStage(8);
        return;
      }
      if (action == 7)
      {
        actor.decrementCount();
        showMessageWith(actor, actor.getHeading(), 6, -1);
      }
    }
  }
}

public static void applyActionBasic(Player actor, int action)
{
  applyAction(actor, action, 1, 1);
}

public static String getString(int index)
{
  // Accepts 1 to 9 for labels 190 to 198; any other index throws ArrayIndexOutOfBoundsException.
  return (new String[] { labels[190], labels[191], labels[192], labels[193], labels[194], labels[195], labels[196], labels[197], labels[198] })[index - 1];
}

/**
 * Second action set; most actions post a message, update the pot, then on the end of the pass
 * queue a stage chosen by the round flags.
 */
public static void applyActionCount(Player actor, int action, int multiplier)
{
  if (action == 1)
  {
    showMessageWith(actor, actor.getAmountText(), 2, -1);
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
      cheatTimerReset();
      return;
    }
    if (action == 3)
    {
      actor.clearCards();
      actor.resetState();
      showMessageWith(actor, actor.getHandName(), 2, -1);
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
        if (!soundOn && roundCount != 3)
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
        showMessageWith(actor, actor.scaleWager(multiplier, 1), 3, -1);
        bet = raised;
        betRaised = true;
      }
      else
      {
        showMessageWith(actor, actor.getAmountText(), 3, -1);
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
        showMessageWith(actor, actor.getStatusText(), 5, -1);
        // Whatever adjustWager returns for the stake goes into the pot.
        cellRow += actor.adjustWager(bet);
      }
      if (finishTurn())
      {
        setNextStage(9);
        return;
      }
    }
    else if (action == 6)
    {
      showMessageWith(actor, actor.getHeading2(), 5, -1);
      actor.finishRound();
      // A fold that leaves one active seat ends the round at once.
      if (allPlayersDoneSingle())
      {
        setNextStage(6);
        return;
      }
      if (finishTurn())
      {
        if (difficulty4 == 3)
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
      actor.standing = true;
      showMessageWith(actor, actor.getSummary(), 2, -1);
      addRoundTotal(actor.allIn());
      if (soundOn)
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
        soundOn = true;
        if (difficulty4 == 3)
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
      actor.addChips(deathCount);
      cellRow -= deathCount;
    }
  }
}

public static void applyBasicAction(Player actor, int action)
{
  applyActionCount(actor, action, 1);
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

private static int getPayoutRate(Player actor)
{
  // Rank 0, 1, 2 maps to message mode 5, 2, 3.
  return (new int[] { 5, 2, 3 })[rankOf(actor)];
}

/**
 * Highest active total not above 21, or 0 when none qualifies.
 */
public static int getMaxActiveLevel()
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
    if (scoreSelected[k])
    {
      total += scores[k];
    }
  }
  if (difficulty4 == 2)
  {
    // Stage 2 doubles the sum: selected scores 3 and 5 give 16.
    total <<= 1;
  }
  return total;
}

public static void applyCountedActionOnce(Player actor, int action)
{
  applyCountedAction(actor, action, 1);
}

/**
 * Third action set, like applyActionCount but with score selection, a single-winner shortcut and
 * message modes from getPayoutRate.
 */
public static void applyCountedAction(Player actor, int action, int multiplier)
{
  if (action == 1)
  {
    showMessageWith(actor, actor.getAmountText(), 2, -1);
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
      actor.setScore(getScoreTotal());
      return;
    }
    if (action == 11)
    {
      resetScores(false);
      if (!actor.active)
      {
        showMessageWith(actor, actor.getTag(), 6, -1);
      }
      // Ends the round when one seat is left or this actor reports isBlackjack.
      if (allPlayersDoneSingle() || actor.isBlackjack())
      {
        setNextStage(7);
        return;
      }
      if (finishTurn())
      {
        if (soundOn)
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
        showMessageWith(actor, actor.scaleWager(multiplier, rankOf(actor)), getPayoutRate(actor), -1);
        bet = raised;
        betRaised = true;
      }
      else
      {
        showMessageWith(actor, actor.getAmountText(), 3, -1);
      }
      actor.placeBet(raised);
      cellRow += raised;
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
        showMessageWith(actor, actor.getStatusText(), getPayoutRate(actor), -1);
        cellRow += actor.adjustWager(bet);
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
      showMessageWith(actor, actor.getHeading2(), 5, -1);
      if (allPlayersDoneSingle())
      {
        setNextStage(7);
        return;
      }
      if (finishTurn())
      {
        setNextStage(4);
        return;
      }
    }
    else
    {
      if (action == 7)
      {
        actor.addChips(deathCount);
        cellRow -= deathCount;
        return;
      }
      if (action == 9)
      {
        showMessageWith(actor, actor.getCaption(), 2, -1);
        if (finishTurn())
        {
          if (doubled && !soundOn)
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
        actor.standing = true;
        showMessageWith(actor, actor.getSummary(), 5, -1);
        cellRow += actor.allIn();
        if (soundOn)
        {
          if (finishTurn())
          {
            setNextStage(4);
            return;
          }
        }
        else
        {
          soundOn = true;
          if (difficulty4 == 3)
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
  deathCount = cellRow / count;
}

public static boolean isDifficultyEasy()
{
  if (difficulty3 == 0)
  {
    return true;
  }
  return false;
}

public static boolean isDifficultyHard()
{
  if (difficulty3 == 2)
  {
    return true;
  }
  return false;
}

public static boolean isDifficultyNormal()
{
  if (difficulty3 == 1)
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
  selectionMade = false;
}

/**
 * Zeroes every score flagged in clearMask and unflags it, then moves to phase 2 when no zero slot
 * remains, otherwise phase 4.
 */
private static void cheatTimerReset()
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
  postMessage(actor, text, false, -1);
  actor.setPlayerMode(mode);
}

/**
 * Differs from showMessage only in the flag and extra value passed to postMessage.
 */
private static void showMessageWith(Player actor, String text, int mode, int extra)
{
  setPhase(5);
  postMessage(actor, text, true, extra);
  actor.setPlayerMode(mode);
}

public static void markDirtyFlag()
{
  dirty = true;
}

private static void setScoreMask(boolean selected)
{
  scoreSelected = fillBooleans(scoreSelected, selected);
}

private static void resetScores(boolean selected)
{
  scores = fillInts(scores, 0);
  scoreSelected = fillBooleans(scoreSelected, selected);
  clearMask = fillBooleans(clearMask, false);
}

public static void toggleScoreSelected(int index)
{
  scoreSelected[index] = !scoreSelected[index];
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
  phase = value;
  modeTimer = 0;
}

public static int getRandomLevel()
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
  if (currentMenuIndex != activePlayer)
  {
    showTextAt(formatOne(labels[204], Indicator.getFirstLabel(actors[activePlayer].view.variant)), optionB);
  }
  currentMenuIndex = activePlayer;
}

private static boolean finishTurn()
{
  lastPlayer = activePlayer;
  return findNextPlayer();
}

/**
 * Steps seats cyclically from firstSprite while canAct() returns true; nextSpriteIndex carries
 * over between calls, so with 3 seats the pass ends on the third step counted since it was zeroed.
 */
private static boolean findNextPlayer()
{
  int next = firstSprite;
  do
  {
    next = wrapIndex(next + 1, 0, actors.length);
    nextSpriteIndex++;
  }
  while (actors[next].canAct() && nextSpriteIndex < actors.length);
  boolean roundDone = nextSpriteIndex >= actors.length;
  // When the turn is blocked, only the scan position moves and activePlayer stays put.
  if (canFire = isTurnBlocked())
  {
    firstSprite = next;
  }
  else
  {
    firstSprite = next;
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
  nextSpriteIndex = 0;
  if (isModeTwo())
  {
    if (firstSprite != activePlayer)
    {
      canFire = true;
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
  activePlayer = ceilingY;
  firstSprite = ceilingY;
  prepareTurnState();
}

private static void resumeTurn()
{
  nextSpriteIndex = 0;
  firstSprite = ceilingY;
  if (isTurnBlocked())
  {
    if (firstSprite != activePlayer)
    {
      canFire = true;
      return;
    }
    if (actors[firstSprite].canAct())
    {
      findNextPlayer();
      return;
    }
    announceTurn();
    return;
  }
  if (actors[firstSprite].canAct())
  {
    findNextPlayer();
    return;
  }
  activePlayer = firstSprite;
  prepareTurnState();
}

/**
 * Outside mode 2 nothing blocks; in mode 2 easy and hard allow stages up to 1, normal up to 2, and
 * any other difficulty3 blocks.
 */
private static boolean isTurnBlocked()
{
  if (!isModeTwo())
  {
    return false;
  }
  boolean allowed = false;
  if (isDifficultyEasy() && difficulty4 <= 1)
  {
    allowed = true;
  }
  else if (isDifficultyHard() && difficulty4 <= 1)
  {
    allowed = true;
  }
  else if (isDifficultyNormal() && difficulty4 <= 2)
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
    currentMenu = seat;
    seat.enableTurn();
    sliderValue = animBase;
    animStepX = 1;
    animStepY = 1;
    // Steps the player can afford at this stake, capped by effectVolume: balance 450 at bet 100
    // gives 4; bet must be non-zero.
    animLength = minInt(effectVolume, seat.balance / bet);
    focusStep = 2;
  }
}

private static boolean allPlayersDoneSingle()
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
  cellRow += amount;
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

private static void initAnimation(int start)
{
  ceilingY = start;
  firstSprite = start;
  nextSpriteIndex = 0;
}

/**
 * Unlike initAnimation, firstSprite is left alone; resumeTurn copies ceilingY into it later.
 */
private static void setStartPlayerIndex(int start)
{
  ceilingY = start;
  nextSpriteIndex = 0;
}

private static String getStageName(int index)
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

public static int sumActiveValues()
{
  int total = 0;
  int k = actors.length;
  while (--k >= 0)
  {
    if (actors[k].active)
    {
      total += actors[k].cardCount;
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
    if (actors[k].active && actors[k].points > actors[best].points)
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
    // A seat replaces the best only if both bestValue and tier are strictly higher.
    if (actors[k].active && actors[k].bestValue > actors[best].bestValue && actors[k].tier > actors[best].tier)
    {
      best = k;
    }
  }
  return actors[best];
}

private static void resetGameState()
{
  respawnTimer = 0;
  ceilingY = 0;
  activePlayer = 0;
  firstSprite = 0;
  nextSpriteIndex = 0;
  currentMenuIndex = -1;
  dirty = false;
  cellRow = 0;
  cellColumn = 0;
  hintShown = false;
  // Called last so the new round starts from the zeroed pot and seat positions.
  startNewRound();
}

private static void startNewRound()
{
  bet = getMaxStage();
  betRaised = false;
  soundOn = false;
  doubled = false;
  activeCount = 0;
  currentPlayer2 = 1;
  roundCount = 0;
  gameOver2 = false;
  int k = actors.length;
  while (--k >= 0)
  {
    // Seats that cannot cover the stage index sit out this round.
    actors[k].setActive(actors[k].canCover(getStageIndex()));
  }
  // The first round after resetGameState only sets stage 0; later rounds also announce the
  // starter, with mode 2 after a tie.
  if (++respawnTimer > 1)
  {
    Player starter;
    (starter = actors[firstSprite]).setPlayerMode(hintShown ? 2 : 3);
    if (gameMode == 3)
    {
      if (roundRule == -1)
      {
        setStage(0);
        showMessage(starter, starter.getActionText(false), 2);
      }
      else if (roundRule == 0)
      {
        setStage(0);
        showMessage(starter, starter.getActionText(hintShown), 2);
      }
      else
      {
        setStage(0);
        showMessage(starter, starter.getActionText(false), 2);
      }
    }
    else
    {
      setStage(0);
      showMessage(starter, starter.getActionText(false), 2);
    }
  }
  else
  {
    setStage(0);
  }
  // The tie flag lasts only until the next round has started.
  hintShown = false;
}

private static void triggerDraw()
{
  Player starter = actors[firstSprite];
  showMessageWith(starter, starter.getDetailText(hintShown), hintShown ? 2 : 4, -1);
  setStage(17);
}

public static int getStageIndex()
{
  int stage = getMaxStage();
  if (!isDifficultyNormal())
  {
    stage++;
  }
  // Stake 100 gives 101 on easy or hard, 100 on normal.
  return stage;
}

/**
 * Decides after a round whether to play another or end at stage 18, when the starter is a player
 * seat, or 19.
 */
private static void handleChoice()
{
  int remaining = 0;
  boolean seatRemains = false;
  int k = actors.length;
  while (--k >= 0)
  {
    if (actors[k].canCover(getStageIndex()))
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
  int nextStage = (starter = actors[firstSprite]).isPlayerSeat() ? 18 : 19;
  String text = starter.getTag2();
  if (isModeThree())
  {
    if (roundRule == -1)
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
    if (roundRule == 0)
    {
      if (hintShown)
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
    if (!hintShown && !keepPlaying)
    {
      setStage(19);
      showMessage(starter, text, 4);
      return;
    }
    startNewRound();
    return;
  }
  if (!hintShown && !keepPlaying)
  {
    setStage(nextStage);
    showMessage(starter, text, 4);
    return;
  }
  startNewRound();
}

private static void setStage(int value)
{
  difficulty4 = value;
  exitY = 0;
}

private static void endRoundAndShow()
{
  // The result shown depends on whether the stage is 18.
  showRoundResult(difficulty4 == 18);
  setStage(20);
}

private static void setNextStage(int value)
{
  setStage(21);
  checkpointX = value;
}

private static void showNamedMenu()
{
  // Acts once per message: clearing messageIndex keeps a later call from changing phase again.
  if (isWaiting())
  {
    if (messageIndex == comboTimer)
    {
      setPhase(1);
    }
    else if (messageIndex == optionB)
    {
      setPhase(2);
    }
    boxBorders = null;
    messageIndex = -1;
  }
}

private static void showTextAt(String text, int id)
{
  messageIndex = id;
  setWrappedText(text);
}

public static int getMaxStage()
{
  // Mode 3 uses the custom stake; every difficulty otherwise yields 100.
  if (gameMode == 3)
  {
    return customBet;
  }
  if (isDifficultyEasy())
  {
    return 100;
  }
  if (isDifficultyHard())
  {
    return 100;
  }
  return 100;
}

public static boolean isModeTwo()
{
  if (gameMode == 2)
  {
    return true;
  }
  return false;
}

public static boolean isModeThree()
{
  if (gameMode == 3)
  {
    return true;
  }
  return false;
}
}
