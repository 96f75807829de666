/*
 * Runs the per-tick logic and drawing for a small set of screen elements, keeping all of their
 * state in static fields shared by the whole class. updateState picks its behaviour from
 * elementTypes[index]. The largest branch drives a turn-based round: a phase value in actorCount
 * and a stage value in difficulty4 decide which step runs on each tick. The other branches animate
 * lists, messages, scrolling text and a spinner. Element handlers are stored per element in
 * queueY, and notifyHandler passes results to handleResult. Because list and message state is
 * static, creating a new list element resets whatever list was showing before.
 */
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    private static GameMIDlet instance;
    private static int[] imageInfo = new int[111];
    private static Image[] images = new Image[37];
    private static int[] fontInfo = new int[12];
    private static final byte[][] dataBlocksA = new byte[3][];
    private static final byte[][] soundData = new byte[3][];
    private static final Font[] fonts = new Font[3];
    private static String[] labels = null;
    private static final byte[] packedData;
    private static final Object[] players;
    private static int deckCount;
    private static Thread gameThread;
    private static int frameCounter;
    private static final int[] levelThresholds;
    private static final short[][] frameOffsets;
    private static final int[] boundsTable;
    private static int viewHeight;
    private static int centerX;
    private static int menuMode;
    private static int mapWidth;
    private static int fadeStep;
    private static int clampEnabled;
    private static final boolean[] cheatActive;
    private static final int[] cheatProgress;
    private static int phaseTimer;
    private static int cheatTimer;
    private static int bonusTimer;
    private static int cursorStep;
    private static int comboCount;
    private static int effectMode;
    private static int subState;
    private static int[] pageHeights;
    private static int menuFocus;
    private static boolean fadeActive;
    /**
     * Ring buffer of 64 queued commands. keyHead is the read position, and the queue counts as
     * empty when keyHead equals hintLevel.
     */
    private static int[] actionQueue;
    private static int keyHead;
    private static int hintLevel;
    private static int actionCount;
    private static int fadeDirection;
    private static String[] labelTable;
    private static String[] languageNames;
    private static int languageIndex;
    private static int[] animFrames2;
    private static int health;
    private static int cameraX;
    private static int elapsedTime;
    private static int iconSize;
    private static int panelWidth;
    private static int centreX;
    private static final int[] elementTypes;
    /**
     * Handler id for each element, passed to handleResult by notifyHandler.
     */
    private static int[] queueY;
    private static String[] dialogLines;
    /**
     * Values that run parallel to the list rows. The value of the selected row, not its index, is
     * what gets reported on confirm.
     */
    private static int[] dialogFrames;
    private static int dialogIndex;
    /**
     * Selected row. It is not kept in range by scrollListTo, so readers pass it through wrapIndex
     * with dialogFrames.length.
     */
    private static int cursorIndex;
    /**
     * First row of the list window. drawList moves it one row at a time until the cursor fits
     * inside the window.
     */
    private static int dialogSpeed;
    /**
     * Countdown of the list scroll animation. scrollListTo sets it to 500, case 2 of updateState
     * lowers it by the frame interval, and 0 means the list is at rest.
     */
    private static int dialogWidth;
    /**
     * Signed distance of the last scroll. Its sign alone picks the slide direction in drawList.
     */
    private static int dialogHeight;
    private static int[] exitSlots;
    private static int captionX;
    private static int captionRow;
    private static boolean hasCaption;
    private static int difficulty2;
    private static int bossPhase;
    private static int bossTimer;
    /**
     * Per element, the value reported for each key. An entry of -1 means that key is ignored.
     */
    private static int[][] buttonRegions;
    /**
     * Child element of a message element, or -1 for none. The child receives forwarded updates and
     * keys.
     */
    private static int[] elementTargets;
    private static boolean gameOver;
    private static boolean hasCaption2;
    private static String caption2;
    private static int captionWidth;
    private static int nameLength;
    private static int avatarSpriteIndex;
    private static int avatarOffset;
    private static int avatarLength;
    private static String[] highScoreNames;
    private static int slotTarget;
    private static int currentSlot;
    private static boolean hasMore;
    private static int creditSpeed;
    private static int menuAnimTimer;
    private static boolean introDone;
    private static int introStep;
    public static int activeCount;
    public static boolean gameOver2;
    private static int difficulty3;
    public static Player[] actors;
    public static int actorCount;
    private static int modeTimer;
    public static int[] scores;
    private static int cellCursor;
    private static int cellRow;
    private static int bonus;
    private static int cellLimit;
    private static boolean canJump;
    private static boolean canDash;
    public static int activePlayer;
    public static int gravity;
    private static int firstSprite;
    private static int nextSpriteIndex;
    private static boolean betRaised;
    public static boolean soundOn;
    private static boolean hintShown;
    private static boolean doubled;
    private static boolean dirty;
    public static int difficulty4;
    private static int exitY;
    private static int checkpointX;
    private static int messageTimer;
    public static int enemyTotal;
    public static int activePlayer2;
    private static int bestCombo;
    private static int animTime;
    /**
     * Indexed by labelIndexOf(map) + 1, so each prompt from selectPrompt(slot + 8) is shown only
     * once.
     */
    private static boolean[] isOpened;
    /**
     * Marks, per difficulty3 value, whether the intro text has been shown. Index range 0..2
     * matches the three-entry label arrays in updateState.
     */
    private static boolean[] isTriggered;
    public static Random random2;
    /**
     * Four bytes per map, indexed by (currentMap << 2) plus a direction offset of 0 to 3.
     */
    private static byte[] keyMap;
    private static int currentMap;
    public static int[] colorPalette;
    private static int focusStep;
    private static int autoTimer;
    private static int bestTime;
    private static int autoDismissTimer;
    private static boolean messageActive;
    public static Player player;
    private static int menuLength;
    private static boolean finished;
    /**
     * Bit set of pending input for element type 7. Bit 0x10 takes priority over the direction bits
     * 4, 8, 1 and 2, and the whole set is cleared once handled.
     */
    private static int delayTicks;

    /**
     * Runs one tick for the element at index, dispatching on elementTypes[index]. Types 5, 8 and 9
     * share one scroll pattern on different fields. While the shown position equals its target,
     * key state 1 or 2 moves the target by 65536. The position then approaches the target by
     * 196608 * interval / 1000 per tick, and it stops exactly on the target because of the min/max
     * bound.
     */
    private static void updateState(int index) {
        switch (elementTypes[index]) {
            case 1:
                // The whole round logic, including the elapsedTime increment, is skipped while
                // hasLines() is true.
                if (!hasLines()) {
                    // A break frame exits this block, which skips the actor updates and the
                    // auto-timer checks, but elapsedTime below still advances.
                    frame: {
                        if (!hasEffectFlag(-1)) {
                            // modeTimer accumulates frame intervals. Phases 3, 4 and 6 compare it
                            // against their thresholds, and only phases 3, 4 and 6 reset it.
                            modeTimer += GameCanvas.getFrameInterval();
                            if (focusStep == 0 || focusStep == 1) {
                                // A break phase jumps past the phase dispatch straight to the
                                // bonus and actor updates, so actors still animate on ticks that
                                // end early.
                                phase: {
                                    // No phase logic runs while actorCount is 5, but bonus and the
                                    // actors still update.
                                    if (actorCount != 5) {
                                        // canJump is a one-shot flag. It rewinds activePlayer to
                                        // firstSprite and then either announces the next turn or,
                                        // once nextSpriteIndex has reached actors.length, moves to
                                        // phase 2.
                                        if (canJump) {
                                            canJump = false;
                                            activePlayer = firstSprite;
                                            if (nextSpriteIndex < actors.length) {
                                                announceTurn();
                                                break frame;
                                            }
                                            setPhase(2);
                                            break frame;
                                        }
                                        if (actorCount == 0) {
                                            // The first time in phase 0 for a given difficulty3,
                                            // an intro text with title and hint is shown. Later
                                            // visits show a summary built from stage name, pair,
                                            // maximum stage and enemy total instead, with
                                            // messageTimer as the second argument.
                                            if (isModeThree()) {
                                                if (!isTriggered[difficulty3]) {
                                                    isTriggered[difficulty3] = true;
                                                    String[] hints = {labels[39], labels[42], labels[199]};
                                                    showTextAt(formatThree("%1\n\n%2",
                                                            (new String[]{labels[33], labels[36], labels[34]})[difficulty3],
                                                            hints[difficulty3]), 0);
                                                } else {
                                                    showTextAt(formatArgs((new String[]{labels[200], labels[201], labels[202]})[difficulty3],
                                                            new String[]{getStageName(difficulty3), formatPair(activePlayer2, bestCombo),
                                                            Integer.toString(getMaxStage()), Integer.toString(enemyTotal)}), messageTimer);
                                                }
                                            } else {
                                                setPhase(1);
                                            }
                                        } else if (actorCount == 1) {
                                            showMessageWith(actors[0], labels[203], 2, -1);
                                        } else if (actorCount == 2) {
                                            // exitY grows on every tick spent in phase 2, in all
                                            // three variants below. Stage 4 of the default variant
                                            // waits for it to reach 2500.
                                            exitY += GameCanvas.getFrameInterval();
                                            // The three variants share stages 0, 16, 17, 18, 19
                                            // and 20. Stages 18 and 19 end the round through
                                            // endRoundAndShow, and stage 20 does nothing, so the
                                            // tick just waits. Stage 21 dispatches on checkpointX,
                                            // and any other stage lets the active actor auto-play.
                                            if (isDifficultyEasy()) {
                                                if (difficulty4 == 0) {
                                                    setNextStage(1);
                                                } else if (difficulty4 == 16) {
                                                    triggerDraw();
                                                } else if (difficulty4 == 17) {
                                                    processPlayerTurn();
                                                } else if (difficulty4 != 18 && difficulty4 != 19) {
                                                    // Easy checkpoints: 1 starts a turn, 2 to 4 resume
                                                    // one after setting the stage, 5 and 6 go to stage 4
                                                    // once allPlayersDone, 7 ranks and rewards, and 8
                                                    // moves to stage 16.
                                                    if (difficulty4 == 21) {
                                                        int checkpoint = checkpointX;
                                                        if (checkpoint == 1) {
                                                            setStage(1);
                                                            startTurn();
                                                        } else if (checkpoint == 2) {
                                                            setStage(2);
                                                            resumeTurn();
                                                        } else if (checkpoint == 3) {
                                                            // Checkpoint 3 clears betRaised and soundOn and
                                                            // resets the players before resuming.
                                                            betRaised = false;
                                                            soundOn = false;
                                                            setStage(3);
                                                            resetPlayers();
                                                            resumeTurn();
                                                        } else if (checkpoint == 4) {
                                                            // Only the easy variant clears doubled at checkpoint
                                                            // 4; the hard variant's checkpoint 4 leaves it set.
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
                                                                values[n] = actors[n].getDisplayValue();
                                                                order[n] = n;
                                                            }
                                                            sortByKey(order, values, 0, count);
                                                            int tieCount = 1;
                                                            int leader = order[0];
                                                            int bestValue;
                                                            // After sorting, order[0] is taken as the leader.
                                                            // gameOver2 records whether the leading value is 0.
                                                            gameOver2 = (bestValue = values[order[0]]) == 0;
                                                            int pos = count;
                                                            // Counts every other ranked entry equal to the
                                                            // leader's value. For example, with ranked values
                                                            // 50, 50, 30 the count becomes 2, so hintShown is
                                                            // true and order[1] and order[0] are both rewarded.
                                                            while (--pos >= 1) {
                                                                if (values[order[pos]] == bestValue) {
                                                                    tieCount++;
                                                                }
                                                            }
                                                            hintShown = tieCount > 1;
                                                            setStartPlayer(leader);
                                                            computeShare(tieCount);
                                                            int winner = tieCount;
                                                            // Rewards the first tieCount entries in ranked
                                                            // order, walking from the last tied one down to the
                                                            // leader.
                                                            while (--winner >= 0) {
                                                                applyCountedAction(actors[order[winner]], 7, 1);
                                                            }
                                                            // Ranking hands over to checkpoint 8 here. In the
                                                            // hard variant the same step hands over to 7.
                                                            setNextStage(8);
                                                        } else if (checkpoint == 8) {
                                                            setStage(16);
                                                        }
                                                    } else if (difficulty4 != 20) {
                                                        actors[activePlayer].autoPlayHit();
                                                    }
                                                } else {
                                                    endRoundAndShow();
                                                }
                                            } else if (isDifficultyHard()) {
                                                if (difficulty4 == 0) {
                                                    setNextStage(1);
                                                } else if (difficulty4 == 16) {
                                                    triggerDraw();
                                                } else if (difficulty4 == 17) {
                                                    processPlayerTurn();
                                                } else if (difficulty4 != 18 && difficulty4 != 19) {
                                                    // Hard checkpoints differ from easy: 10 plays the
                                                    // role of easy 6, 6 ranks and rewards, 7 moves to
                                                    // stage 16, and 9 goes back to stage 4 and resumes.
                                                    if (difficulty4 == 21) {
                                                        int checkpoint = checkpointX;
                                                        if (checkpoint == 1) {
                                                            setStage(1);
                                                            startTurn();
                                                        } else if (checkpoint == 2) {
                                                            setStage(2);
                                                            resumeTurn();
                                                        } else if (checkpoint == 3) {
                                                            betRaised = false;
                                                            soundOn = false;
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
                                                                values[n] = actors[n].getDisplayValue();
                                                                order[n] = n;
                                                            }
                                                            sortByKey(order, values, 0, count);
                                                            int tieCount = 1;
                                                            int leader = order[0];
                                                            // Unlike the easy variant, gameOver2 is not updated
                                                            // when ranking here.
                                                            int bestValue = values[order[0]];
                                                            int pos = count;
                                                            while (--pos >= 1) {
                                                                if (values[order[pos]] == bestValue) {
                                                                    tieCount++;
                                                                }
                                                            }
                                                            hintShown = tieCount > 1;
                                                            setStartPlayer(leader);
                                                            computeShare(tieCount);
                                                            int winner = tieCount;
                                                            while (--winner >= 0) {
                                                                applyActionCount(actors[order[winner]], 7, 1);
                                                            }
                                                            setNextStage(7);
                                                        } else if (checkpoint == 7) {
                                                            setStage(16);
                                                        } else if (checkpoint == 9) {
                                                            setStage(4);
                                                            resumeTurn();
                                                        }
                                                    } else if (difficulty4 != 20) {
                                                        actors[activePlayer].autoPlaySecondary();
                                                    }
                                                } else {
                                                    endRoundAndShow();
                                                }
                                            } else if (difficulty4 == 0) {
                                                setNextStage(1);
                                            } else if (difficulty4 == 16) {
                                                triggerDraw();
                                            } else if (difficulty4 == 17) {
                                                processPlayerTurn();
                                            } else if (difficulty4 != 18 && difficulty4 != 19) {
                                                // Default variant: stage 4 waits for exitY to reach
                                                // 2500 before handleCommand(10), and stage 5 runs
                                                // handleCommand(9) at once. Stage 21 forwards
                                                // checkpointX straight to handleCommand.
                                                if (difficulty4 == 4) {
                                                    if (exitY >= 2500) {
                                                        handleCommand(10);
                                                    }
                                                } else if (difficulty4 == 5) {
                                                    handleCommand(9);
                                                } else if (difficulty4 == 2) {
                                                    // Sets the wait used by phase 3. Integer math gives
                                                    // 800 for 3 actors and 1000 for 4.
                                                    cellLimit = 400 * (actors.length + 1) / 2;
                                                    setPhase(3);
                                                    dirty = false;
                                                    setNextStage(3);
                                                } else if (difficulty4 == 6) {
                                                    // With a single active actor the round goes to stage
                                                    // 4; otherwise the focus moves to the active player
                                                    // and stage 2 runs again.
                                                    if (hasSingleActive()) {
                                                        setNextStage(4);
                                                    } else {
                                                        setFocusPlayer(activePlayer);
                                                        setNextStage(2);
                                                    }
                                                } else if (difficulty4 == 21) {
                                                    handleCommand(checkpointX);
                                                } else if (difficulty4 != 20) {
                                                    actors[activePlayer].autoPlayPrimary();
                                                }
                                            } else {
                                                endRoundAndShow();
                                            }
                                        } else if (actorCount == 3) {
                                            if (isDifficultyNormal()) {
                                                // In the normal difficulty, phase 3 only waits for
                                                // modeTimer to reach cellLimit. Then every actor
                                                // draws cards and phase 2 begins.
                                                if (modeTimer >= cellLimit) {
                                                    int n = actors.length;
                                                    while (--n >= 0) {
                                                        actors[n].drawCards();
                                                    }
                                                    setPhase(2);
                                                }
                                            } else if (modeTimer >= 400) {
                                                scores[cellCursor] = getRandomLevel();
                                                modeTimer = 0;
                                                if (dirty) {
                                                    int cell = cellCursor;
                                                    while (--cell >= 0) {
                                                        scores[cell] = getRandomLevel();
                                                    }
                                                    setPhase(2);
                                                } else if (--cellCursor < 0) {
                                                    setPhase(2);
                                                }
                                            }
                                        } else if (actorCount == 4) {
                                            if (modeTimer >= 400) {
                                                scores[cellCursor] = getRandomLevel();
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
                                                            scores[cell] = getRandomLevel();
                                                        }
                                                    }
                                                    setPhase(2);
                                                }
                                            }
                                        } else if (actorCount == 6 && modeTimer >= 1000) {
                                            modeTimer = 0;
                                            // Every 1000 of modeTimer the active player advances,
                                            // wrapping at actors.length. Only a full lap back to
                                            // firstSprite announces a turn or ends the phase.
                                            if ((activePlayer = wrapIndex(activePlayer + 1, 0, actors.length)) == firstSprite) {
                                                if (nextSpriteIndex < actors.length) {
                                                    announceTurn();
                                                } else {
                                                    setPhase(2);
                                                }
                                                // canDash is cleared and nextSpriteIndex reset only
                                                // after the lap check above, so that check still
                                                // sees the old nextSpriteIndex.
                                                if (canDash) {
                                                    canDash = false;
                                                    nextSpriteIndex = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Runs on every tick of focus steps 0 and 1, including ticks that
                                // left the phase block early.
                                bonus = approachValue(bonus, cellRow);
                                int n = actors.length;
                                while (--n >= 0) {
                                    actors[n].update();
                                }
                            }
                            // autoTimer keeps counting in every focus step, but it only triggers
                            // transitions in steps 0 and 1 when no message is active.
                            autoTimer += GameCanvas.getFrameInterval();
                            if (messageActive) {
                                // An autoDismissTimer of -1 keeps the message up until it is
                                // advanced some other way.
                                if (autoDismissTimer != -1 && autoTimer >= autoDismissTimer) {
                                    advanceMessage();
                                }
                            } else if (focusStep == 1) {
                                if (autoTimer >= 500) {
                                    // A bestTime of -1 means no screen mode is stored, so
                                    // transition mode 2 is used instead.
                                    if (bestTime != -1) {
                                        setScreenMode(bestTime);
                                    } else {
                                        setTransitionMode(2);
                                    }
                                }
                            } else if (focusStep == 0 && autoTimer >= 500) {
                                setTransitionMode(3);
                            }
                        }
                    }
                    elapsedTime += GameCanvas.getFrameInterval();
                }
                return;
            case 2:
                // Counts the list scroll animation down toward 0. drawList turns it into a
                // fraction as (dialogWidth << 16) / 500.
                if (dialogWidth > 0) {
                    dialogWidth = maxInt(dialogWidth - GameCanvas.getFrameInterval(), 0);
                }
                return;
            case 3:
                // A message element passes the tick on to its child first, so the child animates
                // along with it.
                if (elementTargets[index] != -1) {
                    updateState(elementTargets[index]);
                }
                // Both counters advance in proportion to the frame interval. With an interval of
                // 50, nameLength gains 819 and wraps at 65536, while captionWidth gains 1638 and
                // is passed through wrapIndex with bounds 0 and 131072.
                nameLength = (nameLength + (GameCanvas.getFrameInterval() << 16) / 4000) % 65536;
                captionWidth = wrapIndex(captionWidth + (GameCanvas.getFrameInterval() << 16) / 2000, 0, 131072);
                if (gameOver) {
                    updateScrollPosition();
                }
                return;
            case 4:
                if (!hasEffectFlag(-1)) {
                    // Executes at most one queued command per tick, and only when
                    // hasEffectFlag(-1) is false. The read index wraps from 63 back to 0.
                    if (keyHead != hintLevel) {
                        executeCommand(actionQueue[keyHead]);
                        actionCount++;
                        keyHead = (keyHead + 1) % 64;
                    }
                    return;
                }
                updateScrollPosition();
                return;
            case 5:
                {
                    // introStep counts down toward 0 by the frame interval.
                    if (introStep > 0) {
                        introStep = maxInt(introStep - GameCanvas.getFrameInterval(), 0);
                    }
                    // creditSpeed is the scroll target and menuAnimTimer is the shown position.
                    // Keys only move the target while the two are equal, so a scroll must finish
                    // before the next one starts.
                    if (introDone && menuAnimTimer == creditSpeed) {
                        int maxScroll = textVisibleLines() - textMaxLines();
                        if (GameCanvas.keysHeld == 1) {
                            creditSpeed = clampInt(creditSpeed - 65536, 0, maxScroll);
                        } else if (GameCanvas.keysHeld == 2) {
                            creditSpeed = clampInt(creditSpeed + 65536, 0, maxScroll);
                        }
                    }
                    int step = 196608 * GameCanvas.getFrameInterval() / 1000;
                    if (menuAnimTimer < creditSpeed) {
                        menuAnimTimer = minInt(menuAnimTimer + step, creditSpeed);
                        return;
                    }
                    if (menuAnimTimer > creditSpeed) {
                        menuAnimTimer = maxInt(menuAnimTimer - step, creditSpeed);
                    }
                    return;
                }
            case 6:
                {
                    // With an interval of 50 the step is 3276800 / 300 = 10922. Both arrow offsets
                    // fall to 0 about 300 interval units after being set to 65536.
                    int step = (GameCanvas.getFrameInterval() << 16) / 300;
                    avatarOffset = maxInt(avatarOffset - step, 0);
                    avatarLength = maxInt(avatarLength - step, 0);
                    return;
                }
            case 7:
                {
                    if (delayTicks != 0) {
                        // Bit 0x10 acts on the current map's prompt. If the map's animation has
                        // not finished, prompt 7 is shown. Map 45 gets prompt 11. Other maps show
                        // prompt slot + 8 only the first time; after that the selection closes.
                        if ((delayTicks & 0x10) != 0) {
                            int map = currentMap;
                            int slot = labelIndexOf(map) + 1;
                            if (hasLabel(map)) {
                                if (animTime < animLength(map)) {
                                    selectPrompt(7);
                                } else if (map == 45) {
                                    selectPrompt(11);
                                } else if (!isOpened[slot]) {
                                    isOpened[slot] = true;
                                    selectPrompt(slot + 8);
                                } else {
                                    finished = false;
                                    closeSelection();
                                }
                            }
                        } else if (!finished) {
                            // Direction bits are checked in the order 4, 8, 1, 2, so only one of
                            // them is acted on per tick. They are ignored while finished is set.
                            if ((delayTicks & 4) != 0) {
                                handleDirection(keyMap[3 + (currentMap << 2)]);
                            } else if ((delayTicks & 8) != 0) {
                                handleDirection(keyMap[1 + (currentMap << 2)]);
                            } else if ((delayTicks & 1) != 0) {
                                handleDirection(keyMap[0 + (currentMap << 2)]);
                            } else if ((delayTicks & 2) != 0) {
                                handleDirection(keyMap[2 + (currentMap << 2)]);
                            }
                        }
                        // Clearing the bits here makes each input act only once.
                        delayTicks = 0;
                    }
                    menuLength += GameCanvas.getFrameInterval();
                    int divisor = 4;
                    if (clampEnabled == 0) {
                        divisor = 3;
                    }
                    // Both values ease toward their targets by a quarter, or a third when
                    // clampEnabled is 0, of the remaining distance. Integer division leaves them
                    // short once the gap is under the divisor: a gap of 3 with divisor 4 adds 0.
                    menuMode += (mapWidth - menuMode) / divisor;
                    centerX += (fadeStep - centerX) / divisor;
                    updateCamera();
                    // finished closes the selection on its own once menuLength reaches 2000.
                    if (finished && menuLength >= 2000) {
                        finished = false;
                        closeSelection();
                    }
                    return;
                }
            case 8:
                {
                    if (hasMore && currentSlot == slotTarget) {
                        int maxScroll = textVisibleLines() - textMaxLines();
                        if (GameCanvas.keysHeld == 1) {
                            slotTarget = clampInt(slotTarget - 65536, 0, maxScroll);
                        } else if (GameCanvas.keysHeld == 2) {
                            slotTarget = clampInt(slotTarget + 65536, 0, maxScroll);
                        }
                    }
                    int step = 196608 * GameCanvas.getFrameInterval() / 1000;
                    if (currentSlot < slotTarget) {
                        currentSlot = minInt(currentSlot + step, slotTarget);
                        return;
                    }
                    if (currentSlot > slotTarget) {
                        currentSlot = maxInt(currentSlot - step, slotTarget);
                    }
                    return;
                }
            case 9:
                {
                    // The caption scroll only runs while exitSlots[difficulty2] is -1. The fade of
                    // bossPhase and bossTimer below always runs.
                    if (exitSlots[difficulty2] == -1) {
                        if (hasCaption && captionRow == captionX) {
                            int maxScroll = textVisibleLines() - textMaxLines();
                            if (GameCanvas.keysHeld == 1) {
                                captionX = clampInt(captionX - 65536, 0, maxScroll);
                            } else if (GameCanvas.keysHeld == 2) {
                                captionX = clampInt(captionX + 65536, 0, maxScroll);
                            }
                        }
                        int step = 196608 * GameCanvas.getFrameInterval() / 1000;
                        if (captionRow < captionX) {
                            captionRow = minInt(captionRow + step, captionX);
                        } else if (captionRow > captionX) {
                            captionRow = maxInt(captionRow - step, captionX);
                        }
                    }
                    // Same decay as type 6: the step is (interval << 16) / 300 for both values.
                    int fade = (GameCanvas.getFrameInterval() << 16) / 300;
                    bossPhase = maxInt(bossPhase - fade, 0);
                    bossTimer = maxInt(bossTimer - fade, 0);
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
        handleResult(queueY[element], value);
    }

    /**
     * Clears all shared list state before creating a type-2 element. Type 2 is the updateState
     * case that counts down dialogWidth. setListItems must be called before the list is drawn,
     * since dialogLines and dialogFrames start out null.
     */
    private static int createListElement(int handler) {
        dialogLines = null;
        dialogFrames = null;
        cursorIndex = 0;
        dialogWidth = 0;
        dialogSpeed = 0;
        dialogHeight = 0;
        int element = createElement(2);
        queueY[element] = handler;
        return element;
    }

    /**
     * dialogIndex is recomputed at the start of drawList from the space available, so this count
     * reflects the last draw.
     */
    private static int visibleItemCount() {
        return minInt(dialogIndex, dialogLines.length);
    }

    private static void setListItems(String[] items, int[] flags) {
        dialogLines = items;
        dialogFrames = flags;
    }

    private static void setListIndex(int index) {
        // The range comes from dialogFrames, so it must be at least as long as dialogLines.
        cursorIndex = clampInt(index, 0, dialogFrames.length - 1);
    }

    private static int getListIndex() {
        return wrapIndex(cursorIndex, 0, dialogFrames.length);
    }

    /**
     * Starts a scroll animation. dialogHeight keeps the signed step: moving from 3 to 4 gives +1.
     * cursorIndex is stored unwrapped, and captionWidth is reset to 65536 as well.
     */
    private static void scrollListTo(int index) {
        dialogHeight = index - cursorIndex;
        cursorIndex = index;
        dialogWidth = 500;
        captionWidth = 65536;
    }

    private static void selectFirstEnabled(int element, int value) {
        // Scans from the end, so the highest index whose flag is 1 is selected. If no entry is 1,
        // the cursor stays where it was.
        int n = dialogFrames.length;
        while (--n >= 0) {
            if (dialogFrames[n] == 1) {
                setListIndex(n);
                break;
            }
        }
    }

    private static void drawList(int element, Graphics graphics) {
        // Rows that fit the content area, capped at the item count. For example, a height of 100
        // with iconSize 20 gives 5 rows, or 3 if there are only 3 items.
        dialogIndex = minInt(contentHeight() / iconSize, dialogLines.length);
        int offsetX = contentOffsetX();
        if (visibleItemCount() == 1) {
            // With a single visible row, the window simply follows the cursor.
            dialogSpeed = cursorIndex;
        } else {
            // keep the cursor inside the visible window, with a margin while not animating
            int margin = dialogWidth == 0 ? 1 : 0;
            while (cursorIndex < dialogSpeed + margin) {
                dialogSpeed--;
            }
            while (cursorIndex > dialogSpeed + visibleItemCount() - 1 - margin) {
                dialogSpeed++;
            }
        }
        // The window math above only updates dialogSpeed. Drawing starts one row above the
        // selected item, so the selection lands in the second slot and the items wrap around the
        // ends.
        int top = contentTop();
        String[] items = dialogLines;
        int visible = visibleItemCount();
        int selected = wrapIndex(cursorIndex, 0, dialogFrames.length);
        int progress = (dialogWidth << 16) / 500;
        int delta = dialogHeight;
        int ease = animationProgress(4);
        int current;
        int row = (current = selected % items.length) - 1;
        // The clip begins half a row above top and is one row taller than the window, so rows
        // sliding in or out are cut at its edges.
        graphics.setClip(0, top - iconSize / 2, 128, (visible + 1) * iconSize);
        int baseY;
        int y = baseY = top - interpolate(0, visible * iconSize, ease);
        if (progress == 0) {
            y = baseY;
        } else if (delta > 0) {
            // When scrolling with a positive step, the slide factor is (3p - 65536) / 2, floored
            // at 0. At p = 65536 it is 65536, and it reaches 0 when p falls to about 21845, so the
            // slide ends in the first two thirds of the countdown. The item above is drawn with
            // the unfloored factor.
            y = interpolate(baseY, baseY + iconSize, maxInt((progress * 3 - 65536) / 2, 0));
            int outY = interpolate(baseY, baseY + iconSize, (progress * 3 - 65536) / 2);
            drawListItemOutgoing(graphics, items[wrapIndex(row - 1, 0, items.length)], outY - iconSize, 96, current == row, offsetX);
        } else if (delta < 0) {
            // When scrolling with a negative step, the factor is min(3p / 2, 65536). It stays at
            // 65536 while p is above about 43691 and falls to 0 with p. The item at row is drawn
            // separately, so the loop starts one row lower.
            y = interpolate(baseY + iconSize, baseY, minInt(progress * 3 / 2, 65536));
            int outY = interpolate(baseY, baseY - iconSize, progress * 3 / 2);
            drawListItem(graphics, items[wrapIndex(row, 0, items.length)], outY, 96, current == row, offsetX);
            row++;
        }
        // Draws all visible rows but the last. A list with a single item always marks it as
        // current.
        for (int n = row; n < row + visible - 1; n++) {
            drawListItem(graphics, items[wrapIndex(n, 0, items.length)], y, 96, current == n || items.length == 1, offsetX);
            y += iconSize;
        }
        // The last row gets the animation fraction, inverted to 65536 - progress when scrolling
        // with a negative step.
        if (delta < 0 && progress != 0) {
            drawListItemBlend(graphics, items[wrapIndex(row + visible - 1, 0, items.length)], y, 96,
                    current == row + visible - 1 || items.length == 1, offsetX, 65536 - progress);
        } else {
            drawListItemBlend(graphics, items[wrapIndex(row + visible - 1, 0, items.length)], y, 96,
                    current == row + visible - 1 || items.length == 1, offsetX, progress);
        }
        // Restores the clip to the full 128 by 149 area before the softkeys are drawn with the
        // selected row's value.
        graphics.setClip(0, 0, 128, 149);
        drawSoftkeys(graphics, dialogFrames[wrapIndex(cursorIndex, 0, dialogFrames.length)], 4);
    }

    private static boolean handleListKey(int element, int key) {
        // Only key 0 confirms, reporting the selected row's value. Other keys return false so they
        // stay unhandled.
        if (key == 0) {
            notifyHandler(element, dialogFrames[wrapIndex(cursorIndex, 0, dialogFrames.length)]);
            return true;
        }
        return false;
    }

    /**
     * Creates a type-3 element with both key targets set to -1, so it ignores keys until
     * setKeyTarget fills them. It has no child. Setting gameOver makes every type-3 tick call
     * updateScrollPosition.
     */
    private static int createMessageElement(int handler, String text) {
        int element = createElement(3);
        queueY[element] = handler;
        int[] targets = buttonRegions[element];
        buttonRegions[element][1] = -1;
        targets[0] = -1;
        elementTargets[element] = -1;
        hasCaption2 = true;
        gameOver = true;
        caption2 = text;
        return element;
    }

    /**
     * The child element gets each key first, and a consumed key stops here. Keys are swallowed
     * while hasEffectFlag(-1) holds, and the method always returns true. The key is used as an
     * index into buttonRegions, so it must be in range.
     */
    private static boolean handleMessageKey(int element, int key) {
        if (!hasEffectFlag(-1)) {
            if (elementTargets[element] != -1 && forwardKey(elementTargets[element], key)) {
                return true;
            }
            if (buttonRegions[element][key] != -1) {
                notifyHandler(element, buttonRegions[element][key]);
            }
        }
        return true;
    }

    private static void setKeyTarget(int element, int key, int value) {
        buttonRegions[element][key] = value;
    }

    /**
     * Any existing child is removed before the new one is attached. Passing -1 just detaches.
     */
    private static void setChildElement(int element, int child) {
        if (elementTargets[element] != -1) {
            removeElement(elementTargets[element]);
            elementTargets[element] = -1;
        }
        elementTargets[element] = child;
    }

    private static final void wrapText(String text) {
        // Wraps the text to a width of centreX using font 62 and splits it into lines for
        // drawSpinner.
        highScoreNames = split(wrapLines(text, resolveFont(62), centreX), '\n');
    }

    /**
     * The panel is centred in a width of 128, and the icon area reserves two text lines plus 5
     * below it. For example, a height of 100 and a lineHeight of 12 give a box height of 71,
     * centred at top + 35.
     */
    private static void drawSpinner(Graphics graphics) {
        int top = contentTop();
        int font;
        int lineHeight = fontHeight(font = resolveFont(62));
        int height;
        int boxHeight = (height = contentHeight()) - (lineHeight << 1) - 5;
        int offsetX = contentOffsetX();
        drawPanel(graphics, (128 - panelWidth) / 2 + offsetX, top, panelWidth, height);
        int centerY = top + boxHeight / 2;
        int arrows;
        int arrowWidth = spriteWidth(arrows = resolveSprite(30));
        int arrowY = centerY - spriteHeight(arrows) / 2;
        // The arrows sit at both edges of a centreX-wide band. They are pushed outward by up to 5
        // while avatarOffset and avatarLength are non-zero, and type 6 decays both of these back
        // to 0.
        int leftShift = interpolate(0, -5, avatarOffset);
        int rightShift = interpolate(0, 5, avatarLength);
        drawSpriteFrame(arrows, graphics, 0, leftShift + offsetX + (128 - centreX) / 2, arrowY);
        drawSpriteFrame(arrows, graphics, 1, rightShift + offsetX + (128 + centreX) / 2 - arrowWidth, arrowY);
        int icon;
        int iconHeight = spriteHeight(icon = resolveSprite(36));
        int iconWidth = spriteWidth(icon);
        drawSpriteFrame(icon, graphics, avatarSpriteIndex, offsetX + (128 - iconWidth) / 2, centerY - iconHeight / 2);
        // text lines are drawn bottom-up below the icon
        int textY = contentTop() + boxHeight + (highScoreNames.length == 1 ? lineHeight * 3 / 2 : lineHeight << 1);
        int line = highScoreNames.length;
        while (--line >= 0) {
            textY -= lineHeight;
            drawString(font, graphics, highScoreNames[line], offsetX + 64, textY, 17);
        }
    }
}
