/*
 * Routes key presses and numbered commands to the on-screen element in focus, picking the handler
 * by the type code stored for that element in elementTypes. handleCommand2 turns a raw key code
 * into direction and select bits through KeyInput.toKeyBits. Depending on the type, it then pages
 * text, moves a cursor, cycles a choice or, in the option menu, picks and runs an option against
 * currentMenu. tryCommand takes numbered commands for the same element types and reports whether
 * one was used. Both work only through the shared static fields, so the lists and indices they
 * read must be filled before input arrives.
 */
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    private static int mapWidth;
    private static int[] stateValues = new int[111];
    private static final byte[][] savedBytes = new byte[3][];
    private static final byte[][] backupBytes = new byte[3][];
    private static Thread gameThread;
    private static int stateTimer;
    private static int stateCounter;
    private static final String[] cheatCodes;
    private static int currentState;
    private static int nextState;
    private static int previousState;
    private static String[] textLines;
    private static int sequenceId;
    private static int[] sequenceSteps;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    /**
     * Type code of each element, indexed by element number; handleCommand2 ignores a code it has
     * no case for, and tryCommand returns false for it.
     */
    private static final int[] elementTypes;
    private static String[] dialogLines;
    private static int cursorIndex;
    private static int dialogWidth;
    private static int[] exitSlots;
    private static int difficulty2;
    private static int bossPhase;
    private static int bossTimer;
    /**
     * For a type-3 element, the element it forwards keys to, or -1 when it has none.
     */
    private static int[] elementTargets;
    private static int avatarSpriteIndex;
    private static int avatarOffset;
    private static int avatarLength;
    private static String[] choiceLabels;
    private static String[] cachedCaptions;
    private static int choiceIndex2;
    public static int activeCount;
    public static Player[] players;
    public static int actorCount;
    public static int[] scores;
    public static boolean paused;
    private static boolean dirty;
    public static int difficulty4;
    private static Player currentMenu;
    private static int focusStep;
    /**
     * Option codes of the main menu list; altItemTypes holds the second list, and altList chooses
     * which of the two cameraShift indexes into.
     */
    private static int[] cameraBounds;
    private static int[] altItemTypes;
    private static boolean altList;
    /**
     * Index of the highlighted option in the list altList selects; every move passes it through
     * wrapIndex over that list's length.
     */
    private static int cameraShift;
    private static int animBase;
    /**
     * Amount sent with option 2; left and right keep it between animBase and animLength.
     */
    private static int sliderValue;
    private static int animLength;
    /**
     * animStepX and animStepY are the two values sent with option 16; the arrow keys keep them
     * within getRoundBonus() to 9 and within 1 to 6.
     */
    private static int animStepX;
    private static int animStepY;
    private static boolean messageActive;
    private static int delayTicks;

    /**
     * Dispatches one key for the given element; types 3 can call back into this method with their
     * target element, so one key may be handled by two elements.
     */
    private static void handleCommand2(int element, int keyCode) {
        switch (elementTypes[element]) {
            case 7: {
                final int keyCode2 = keyCode;
                // While there are lines to page, 4 goes back a page, 8 goes forward and 16
                // confirms; a key carrying several bits acts only on the first that matches in
                // that order.
                if (((hasLines()))) {
                    int bits = KeyInput.toKeyBits(keyCode2);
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
                    // With no lines to page, the key's bits are stored in delayTicks rather than
                    // acted on here.
                    delayTicks = KeyInput.toKeyBits(keyCode2);
                }
                break;
            }
            case 1: {
                final int keyCode2 = keyCode;
                // While hasEffectFlag(-1) holds, keys for this element are dropped.
                if (((hasEffectFlag(-1) ? true : false))) {
                    break;
                }
                if (!hasLines()) {
                    // With no lines shown and actorCount at 3 or 4, any key sets dirty, before the
                    // key itself is looked at.
                    if ((actorCount == 0x3 || actorCount == 0x4)) {
                        dirty = true;
                    }
                    // The five low bits of the key map to left (1), right (2), up (4), down (8)
                    // and esc (16); these names are then tested in the branches below.
                    int bits = KeyInput.toKeyBits(keyCode2);
                    final boolean esc = ((bits & 1 << 4) != 0);
                    boolean down = ((bits & 1 << 3) != 0);
                    final boolean up = ((bits & 1 << 2) != 0);
                    final boolean left = ((bits & 1 << 0) != 0);
                    final boolean right = ((bits & 1 << 1) != 0);
                    // An open message takes every key first: esc always advances it, down advances
                    // it only while isMessageDone is false, and the menu stays untouched until it
                    // closes.
                    if (messageActive) {
                        if (((esc))) {
                            advanceMessage();
                        } else if (down) {
                            if (!((isMessageDone()))) {
                                advanceMessage();
                            }
                        }
                    } else if (focusStep == 3) {
                        if (esc) {
                            /* IF OPTION IS LOCKED */
                            int meun = altList ? altItemTypes[cameraShift] : cameraBounds[cameraShift];
                            if (((isOptionLocked(meun)))) {
                                break;
                            }
                            // Option 2 runs as option 11 when currentMenu.hasAmount(sliderValue)
                            // is true, so the easy and hard switches below take their case 11 path
                            // rather than case 2.
                            if (meun == 2 && currentMenu.hasAmount(sliderValue)) {
                                meun = 11;
                            }
                            final int option = meun;
                            // options from 60, 50, 40 and 30 up carry an index
                            if (option >= 60) {
                                // The thresholds are tested from highest down, so each range keeps
                                // its own offset; for example option 53 fails the 60 test and
                                // reaches the 50 branch with index 3, where a score of 6 stays 6
                                // after clampInt(7, 1, 6).
                                int index = option - 60;
                                scores[index] = clampInt(scores[index] - 1, 1, 6);
                                currentMenu.clearFlag(0);
                                startSequence(isDifficultyEasy() ? 3 : 11);
                                return;
                            }
                            if (option >= 50) {
                                int index = option - 50;
                                scores[index] = clampInt(scores[index] + 1, 1, 6);
                                currentMenu.clearFlag(0);
                                startSequence(isDifficultyEasy() ? 3 : 11);
                                return;
                            }
                            // Options 40 and up clear flag 1 and toggle a flag by index. They
                            // reset zero scores and reapply the score mask for the current
                            // difficulty, then hand the turn back through enableTurn.
                            if (option >= 40) {
                                startSequence(-1);
                                int index = option - 40;
                                currentMenu.clearFlag(1);
                                toggleClearFlag(index);
                                resetZeroScores();
                                setScoreMask(isDifficultyEasy());
                                currentMenu.enableTurn();
                                return;
                            }
                            // Options 30 to 39 only toggle whether a score is selected; no
                            // sequence starts and the turn is not handed back.
                            if (option >= 30) {
                                toggleScoreSelected(option - 30);
                                return;
                            }
                            // These four options act the same at every difficulty and are checked
                            // before the difficulty branches, so they never reach them.
                            if (option == 17) {
                                startSequence(17);
                                return;
                            }
                            if (option == 18) {
                                startSequence(18);
                                return;
                            }
                            if (option == 24) {
                                startSequence(8);
                                return;
                            }
                            if (option == 19) {
                                startSequence(-1);
                                leaveMenu(false);
                                return;
                            }
                            // On easy difficulty each option maps to a counted action or a
                            // sequence. The cases that end with enableTurn hand the turn back,
                            // while 8, 10 and 11 leave it to later code.
                            if (isDifficultyEasy()) {
                                switch (option) {
                                    case 0:
                                        startSequence(-1);
                                        applyCountedAction(currentMenu, 2, 1);
                                        currentMenu.enableTurn();
                                        return;
                                    case 2:
                                        startSequence(-1);
                                        applyCountedAction(currentMenu, 4, sliderValue);
                                        currentMenu.enableTurn();
                                        return;
                                    case 3:
                                        startSequence(-1);
                                        applyCountedAction(currentMenu, 6, 1);
                                        currentMenu.enableTurn();
                                        return;
                                    case 4:
                                        startSequence(4);
                                        return;
                                    case 5:
                                        startSequence(8);
                                        return;
                                    case 6:
                                        startSequence(7);
                                        return;
                                    case 7:
                                        startSequence(-1);
                                        currentMenu.clearFlag(2);
                                        applyCountedAction(currentMenu, 2, 1);
                                        currentMenu.enableTurn();
                                        return;
                                    case 8:
                                        startSequence(-1);
                                        applyCountedAction(currentMenu, 5, 1);
                                        return;
                                    case 9:
                                        startSequence(5);
                                        return;
                                    case 10:
                                        startSequence(-1);
                                        applyCountedAction(currentMenu, 9, 1);
                                        return;
                                    case 11:
                                        startSequence(-1);
                                        applyCountedAction(currentMenu, 10, 1);
                                        return;
                                    case 20:
                                    case 22:
                                        startSequence(3);
                                        return;
                                    case 21:
                                        startSequence(-1);
                                        applyCountedAction(currentMenu, 3, 1);
                                        applyCountedAction(currentMenu, 11, 1);
                                        currentMenu.enableTurn();
                                        return;
                                    case 23:
                                        // Only easy difficulty sets the score mask before starting
                                        // sequence 4 for option 23.
                                        setScoreMask(true);
                                        startSequence(4);
                                        return;
                                    default:
                                        return;
                                }
                            }
                            // Hard difficulty mirrors the easy table with applyHardAction, but 10
                            // and 11 send different action numbers and option 12 exists only here.
                            if (isDifficultyHard()) {
                                switch (option) {
                                    case 0:
                                        startSequence(-1);
                                        applyHardAction(currentMenu, 2, 1);
                                        currentMenu.enableTurn();
                                        return;
                                    case 2:
                                        startSequence(-1);
                                        applyHardAction(currentMenu, 4, sliderValue);
                                        currentMenu.enableTurn();
                                        return;
                                    case 3:
                                        startSequence(-1);
                                        applyHardAction(currentMenu, 6, 1);
                                        currentMenu.enableTurn();
                                        return;
                                    case 4:
                                        startSequence(4);
                                        return;
                                    case 5:
                                        startSequence(8);
                                        return;
                                    case 6:
                                        startSequence(7);
                                        return;
                                    case 7:
                                        startSequence(-1);
                                        currentMenu.clearFlag(2);
                                        applyHardAction(currentMenu, 2, 1);
                                        currentMenu.enableTurn();
                                        return;
                                    case 8:
                                        startSequence(-1);
                                        applyHardAction(currentMenu, 5, 1);
                                        return;
                                    case 9:
                                        startSequence(5);
                                        return;
                                    case 10:
                                        startSequence(-1);
                                        applyHardAction(currentMenu, 8, 1);
                                        return;
                                    case 11:
                                        startSequence(-1);
                                        applyHardAction(currentMenu, 9, 1);
                                        return;
                                    case 12:
                                        startSequence(-1);
                                        setScoreMask(false);
                                        applyHardAction(currentMenu, 10, 1);
                                        currentMenu.enableTurn();
                                        return;
                                    case 20:
                                    case 22:
                                        startSequence(11);
                                        return;
                                    case 21:
                                        startSequence(-1);
                                        applyHardAction(currentMenu, 3, 1);
                                        currentMenu.enableTurn();
                                        return;
                                    case 23:
                                        startSequence(4);
                                        return;
                                    default:
                                        return;
                                }
                            }
                            // When the difficulty is neither easy nor hard, only options 15 and 16
                            // do anything; 16 sends the two values chosen with the arrow keys.
                            switch (option) {
                                case 15:
                                    startSequence(-1);
                                    applyAction(currentMenu, 5, 1, 1);
                                    currentMenu.enableTurn();
                                    return;
                                case 16:
                                    startSequence(-1);
                                    applyAction(currentMenu, 4, animStepX, animStepY);
                                    currentMenu.enableTurn();
                                    return;
                                default:
                                    return;
                            }
                        } else {
                            // Up and down step through the options, skipping every option for
                            // which isOptionLocked is true.
                            if ((down | up)) {
                                int length = altList ? altItemTypes.length : cameraBounds.length;
                                if (cameraBounds != null && altItemTypes != null) {
                                    // moving past either end switches to the other list
                                    do {
                                        int i = cameraShift + (up ? -1 : 1);
                                        if ((i < 0) || (i == length)) {
                                            altList = !altList;
                                            length = altList ? altItemTypes.length : cameraBounds.length;
                                            // clampInt(i, -1, 0) keeps -1 and turns the
                                            // past-the-end index into 0. Stepping up from the top
                                            // therefore reaches the other list as -1 and wraps to
                                            // its last entry, while stepping down enters it at its
                                            // first entry.
                                            i = clampInt(i, -1, 0);
                                        }
                                        cameraShift = wrapIndex(i, 0, length);
                                    } while ((isOptionLocked(altList ? altItemTypes[cameraShift] : cameraBounds[cameraShift])));
                                    return;
                                }
                                // With only one list present, the index wraps within that list
                                // instead of crossing over.
                                do {
                                    cameraShift = wrapIndex(cameraShift + (up ? -1 : 1), 0, length);
                                } while ((isOptionLocked(altList ? altItemTypes[cameraShift] : cameraBounds[cameraShift])));
                                return;
                            } else if (!altList && ((left | right))) {
                                if ((cameraBounds[cameraShift] == 2)) {
                                    sliderValue = clampInt(sliderValue + (left ? 1 : -1), animBase, animLength);
                                } else if ((cameraBounds[cameraShift] == 13))
                                    animStepX = clampInt(animStepX + (left ? 1 : -1), getRoundBonus(), 9);
                                else if ((cameraBounds[cameraShift] == 14))
                                    animStepY = clampInt(animStepY + (left ? 1 : -1), 1, 6);
                            }
                        }
                    }
                } else {
                    // When lines are shown, the keys page them exactly as in type 7, but
                    // confirming calls handleChoice.
                    int bits = KeyInput.toKeyBits(keyCode2);
                    if ((bits & 4) != 0) {
                        retreatPage();
                    } else if ((bits & 8) != 0) {
                        if (!((isLastPage())))
                            handleChoice();
                    } else if ((bits & 0x10) != 0)
                        handleChoice();
                }
                break;
            }
            case 5: {
                // This type compares the whole bit pattern, so a key carrying two bits matches
                // none of the cases; the choice wraps over cachedCaptions.length and only moves
                // when there are at least two labels.
                final int bits = KeyInput.toKeyBits(keyCode);
                if (choiceLabels != null) {
                    if ((choiceLabels.length > 1)) {
                        if ((bits == 4))
                            resetChoiceState(wrapIndex(choiceIndex2 - 0x1, 0, cachedCaptions.length));
                        else if (((bits == 8) || (bits == 16)))
                            resetChoiceState(wrapIndex(choiceIndex2 + 0x1, 0, cachedCaptions.length));
                    }
                }
                break;
            }
            case 2: {
                final int keyCode2 = keyCode;
                final int elementType2 = element;
                int bits2 = KeyInput.toKeyBits(keyCode2);
                // Select (16) commits only while dialogWidth is 0. Left (1) and right (2) move the
                // cursor by one, and only when there is more than one dialog line.
                if ((bits2 == 16)) {
                    if ((dialogWidth == 0)) {
                        commitSelection(elementType2, 0);
                    }
                } else if ((bits2 == 1)) {
                    if ((dialogLines.length > 1)) {
                        setCursor(cursorIndex - 1);
                    }
                } else if ((bits2 == 2)) {
                    if ((dialogLines.length > 1)) {
                        setCursor(cursorIndex + 1);
                    }
                }
                break;
            }
            case 6: {
                int bits3 = KeyInput.toKeyBits(keyCode);
                // Cycles avatarSpriteIndex through 0 to 3. The direction decides whether
                // avatarOffset or avatarLength is set to 65536, and the message shows the first
                // label for the new index.
                if ((bits3 == 4)) {
                    avatarSpriteIndex = wrapIndex(avatarSpriteIndex - 1, 0, 4);
                    avatarOffset = 65536;
                    setMessage(Indicator.getFirstLabel(avatarSpriteIndex));
                } else if ((bits3 == 8)) {
                    avatarSpriteIndex = wrapIndex(avatarSpriteIndex + 1, 0, 4);
                    avatarLength = 65536;
                    setMessage(Indicator.getFirstLabel(avatarSpriteIndex));
                }
                break;
            }
            
            case 3: {
                final int keyCode2 = keyCode;
                final int pairIndex = element;
                // A select key activates this item itself when it has no target or its target's
                // type is 5 or higher. Every other key, including select with a lower-typed
                // target, is forwarded to the target.
                if ((!hasEffectFlag(-1))) {
                    if ((KeyInput.toKeyBits(keyCode2) == 16)) {
                        if ((elementTargets[pairIndex] == -1)) {
                            activateItem(pairIndex, 0);
                            break;
                        } else if ((elementTypes[elementTargets[pairIndex]] >= 5)) {
                            activateItem(pairIndex, 0);
                            break;
                        }
                    }
                    if ((elementTargets[pairIndex] != -1)) {
                        handleCommand2(elementTargets[pairIndex], keyCode2);
                    }
                }
                break;
            }
            case 9: {
                // Cycles difficulty2 over exitSlots.length. Back sets bossPhase and forward sets
                // bossTimer to 65536.
                int bits4 = KeyInput.toKeyBits(keyCode);
                if ((bits4 == 4)) {
                    difficulty2 = wrapIndex(difficulty2 - 1, 0, exitSlots.length);
                    bossPhase = 65536;
                } else if ((bits4 == 8)) {
                    difficulty2 = wrapIndex(difficulty2 + 1, 0, exitSlots.length);
                    bossTimer = 65536;
                }
                break;
            }
        }
    }

    /**
     * Runs a numbered command on the element and returns true when it was taken; types 2 and 3
     * pass the decision on to commitSelection and activateItem.
     */
    private static boolean tryCommand(final int element, final int commandCode) {
        switch (elementTypes[element]) {
            case 1: {
                final int commandCode2 = commandCode;
                if (((hasEffectFlag(-1) ? true : false))) {
                    return false;
                }
                if (((hasLines()))) {
                    if ((commandCode2 == 0))
                        retreatPage();
                    else if ((commandCode2 == 1))
                        handleChoice();
                } else {
                    resetTransition();
                }
                // Any command code counts as taken here, even one other than 0 or 1 that does
                // nothing.
                return true;
            }
            case 2: {
                return commitSelection(element, commandCode);
            }
            
            
            case 3: {
                return activateItem(element, commandCode);
            }
            case 5: {
                // Only command 0 moves the choice, and only forward, with the same wrap as the
                // arrow keys in handleCommand2.
                if ((commandCode == 0)) {
                    if ((choiceLabels != null)) {
                        if ((choiceLabels.length > 1)) {
                            resetChoiceState(wrapIndex(choiceIndex2 + 0x1, 0, cachedCaptions.length));
                            return true;
                        }
                    }
                }
                return false;
            }
            case 7: {
                final int commandCode2 = commandCode;
                if (((hasEffectFlag(-1) ? true : false))) {
                    return false;
                }
                if (((hasLines()))) {
                    if ((commandCode2 == 0))
                        retreatPage();
                    else if ((commandCode2 == 1))
                        checkPendingAction();
                } else {
                    resetTransition();
                }
                return true;
            }
            // Types 6 and 9 and any unknown type take no commands.
            default: {
                return false;
            }
        }
    }
}
