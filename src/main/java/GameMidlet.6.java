/*
 * Draws every screen of the game from one static renderer: renderState looks up the element type
 * of a state and runs the matching painter. The painters cover the card table with its actors and
 * hands, a list, a nested frame, two loading bars, a scrolling choice box, a dialog, a scrolled
 * board, a panel and an arrow caption box. Every painter reads static fields shared with the rest
 * of the class, such as actors, table cards, timers and layout sizes, so those must be set before
 * a frame is painted. Nested frames recurse back into renderState. Painters that change the clip
 * or the translation reset it to the full 128 by 149 area, so later layers draw in screen space.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
    private static GameMidlet instance;
    static GameCanvas screen;
    private static int frameCounter;
    /**
     * Indexed string table. Entry 233 is used as the amount label when the bet slider stands at 1.
     */
    private static String[] labels = null;
    private static int animCounter;
    private static final int[] thresholds;
    private static final short[][] frameRects;
    private static final int[] lookupTable;
    private static int hudLeft;
    private static int hudBottom;
    private static int centerX;
    private static int layoutMode;
    /**
     * Both loading bars show frameCounter2 out of totalTime as their progress. A totalTime of zero
     * or less leaves the bar empty, which also avoids dividing by zero.
     */
    private static int frameCounter2;
    private static int totalTime;
    private static int textOffset;
    private static int smallFont;
    private static int textHeight;
    private static String[] hintLines;
    private static int cameraX;
    private static int buttonHeld;
    private static int bottomPad;
    private static int iconSize;
    private static int panelWidth;
    private static int centreX;
    private static int hudBottom2;
    private static int baseY;
    /**
     * Maps a state index to the painter that renderState runs for it. A type outside 1 to 9 draws
     * nothing.
     */
    private static final int[] elementTypes;
    private static int loadingStyle;
    /**
     * Indexed by difficulty2, this holds an image to show in place of the caption text, or -1 to
     * show the caption instead.
     */
    private static int[] exitSlots;
    private static String caption;
    private static int captionX;
    private static int captionRow;
    private static boolean hasCaption;
    private static int difficulty2;
    private static int bossPhase;
    private static int bossTimer;
    /**
     * Holds two spinner ids per state, drawn with the arguments 4 and 8 in the nested frame. -1
     * skips either spinner.
     */
    private static int[][] buttonRegions;
    /**
     * Holds, per state, the state painted inside its frame, or -1 for none. A chain that led back
     * to an earlier state would recurse without end.
     */
    private static int[] boundsTable;
    private static boolean gameOver;
    private static boolean hasCaption2;
    private static String caption2;
    private static int nameLength;
    private static String[] choiceLabels;
    private static String[] cachedCaptions;
    private static int menuIndex;
    private static int menuAnimTimer;
    private static int textStyle;
    private static boolean choiceScrollable;
    private static int choiceFlags;
    public static int modeTimer;
    public static int currentPlayer2;
    public static boolean roundOver;
    public static Player[] actors;
    public static int actorCount;
    private static int battleTimer;
    /**
     * Holds one value per table slot. 0 marks an empty slot, and any other value v is drawn as
     * tile frame v - 1.
     */
    public static int[] tableCards;
    /**
     * Parallel to tableCards by index. It marks the slots that add to the sum badge and that get a
     * corner marker.
     */
    private static boolean[] cellFilled;
    private static int cellCursor;
    public static int bet;
    private static boolean canJump;
    public static int activePlayer;
    public static int secondaryIndex;
    public static boolean gameActive;
    public static int gameState;
    private static int checkpointX;
    public static Player[] actors2;
    /**
     * Holds x,y offset pairs from baseX/baseY2, one pair per table slot at i<<1 and (i<<1)+1. This
     * table is used on easy difficulty, knockbackTable otherwise.
     */
    private static final int[] jitterTable;
    private static final int[] knockbackTable;
    /**
     * Holds x,y pairs per direction at dir<<1. Single entries such as index 3 and 7 are also used
     * on their own as rows.
     */
    public static int[] anchorPoints;
    /**
     * Holds the x,y position of each seated actor's tile, as pairs indexed by direction at dir<<1.
     */
    private static int[] buttonPositions;
    private static int baseX;
    private static int baseY2;
    private static int gridSize;
    private static int panelTop;
    private static Player selectedPlayer;
    private static int focusStep;
    private static int[] cameraBounds;
    private static int[] altItemTypes;
    private static boolean altList;
    /**
     * Index of the highlighted entry, both in the option row and, when altList is set, on the
     * table.
     */
    private static int cameraShift;
    private static int sliderValue;
    private static int animStepX;
    private static int animStepY;
    private static boolean messageActive;
    public static Player thePlayer;
    private static String[] infoLines;
    private static int infoSlot;

    /**
     * Paints one state by dispatching on elementTypes[state]. Case 3 can call back into this
     * method for a nested state. The graphics context is left with the full clip and no net
     * translation.
     */
    private static void renderState(int state, Graphics graphics) {
        switch (elementTypes[state]) {
            case 1: {
                Graphics g = graphics;
                Graphics gfx = graphics;
                // The background goes down first, then the table image centred at x 64. Everything
                // after this is layered on top in call order.
                drawImage(ensureImage(7), gfx, 0, 0, 20);
                drawImage(ensureImage(6), gfx, 64, anchorPoints[3], 17);
                if (isDifficultyNormal()) {
                    Graphics gfx2 = gfx;
                    // Walks the actors from last to first and skips any that are inactive.
                    int i = actors.length;
                    while (--i >= 0) {
                        if (actors[i].active) {
                            // While actorCount is 3, each actor starts 200 ticks after the
                            // previous one and takes 400 ticks, giving a 16.16 fraction clamped to
                            // 0..65536. Example: actor 1 at battleTimer 400 gives (200<<16)/400 =
                            // 32768, half way. Shift binds looser than minus, so the subtraction
                            // happens before the shift.
                            int flightProgress = actorCount == 3 ? clamp((battleTimer - i * 400 / 2 << 16) / 400, 0, 65536) : 0;
                            Player s = actors[i];
                            int p = flightProgress;
                            Graphics g2 = gfx2;
                            int dir = s.view.direction;
                            int idx = ensureTile(34);
                            int dx = buttonPositions[dir << 1];
                            int dy = buttonPositions[(dir << 1) + 1];
                            // The tile box used for the bounce is 60 percent of the real tile
                            // size.
                            int th = 6 * getTileHeight(idx) / 10;
                            int tw;
                            int x = lerpFixed((tw = 6 * getTileWidth(idx) / 10) / 4, tw * 13 / 4, p);
                            // The interpolated value is wrapped into the tile width, then turned
                            // into its absolute distance from the middle. As x sweeps past several
                            // widths, this gives a back-and-forth offset around the seat position.
                            x = dx - tw / 4 + absValue(tw / 2 - wrapIndex(x, 0, tw));
                            int y = lerpFixed(th / 4, th * 9 / 4, p);
                            y = dy - th / 4 + absValue(th / 2 - wrapIndex(y, 0, th));
                            int f = 0;
                            // Frame 1 shows the hand, but only once the flight has ended (p == 0).
                            // It also needs no menu open, a matching game state, actorCount 2 or
                            // 5, and a hand present. In mode two only the active actor qualifies,
                            // and only while canJump is false; otherwise only the actor at
                            // direction 3 qualifies.
                            if (p == 0 && !hasLines() && (gameState >= 3 && gameState <= 6 || gameState == 21 && checkpointX == 8)
                                    && (actorCount == 2 || actorCount == 5) && s.tick != null) {
                                if (isModeTwo()) {
                                    if (actors[activePlayer] == s && !canJump) {
                                        f = 1;
                                    }
                                } else if (dir == 3) {
                                    f = 1;
                                }
                            }
                            // Game states 4 to 6 show every actor's hand regardless of the checks
                            // above.
                            if (gameState >= 4 && gameState <= 6) {
                                f = 1;
                            }
                            // frame 1 also shows the player's cards
                            drawTile(idx, g2, f, x, y);
                            if (f == 1) {
                                int[] displayHand = s.tick;
                                int directionIndex = dir;
                                int[] hand = displayHand;
                                // The cards are given the inverse of the actor's progress. When p
                                // is 0 they get the full 65536, and as p grows toward 65536 their
                                // progress falls toward 0.
                                int flightMaxProgress = 65536 - p;
                                Graphics g3 = g2;
                                if (hand != null) {
                                    int handCount = hand.length;
                                    int ctWidth;
                                    int ctHeight = getTileWidth(ctWidth = ensureTile(34));
                                    int bth = getTileHeight(ctWidth);
                                    int btx = buttonPositions[directionIndex << 1];
                                    int bty = buttonPositions[(directionIndex << 1) + 1];
                                    int bcx = btx + ctHeight / 2;
                                    int bcy = bty + bth / 2;
                                    int cardIndex = ensureTile(33);
                                    // In states 4 to 6, every card except one equal to
                                    // currentPlayer2 gets the frame 6 overlay.
                                    int hideC = gameState >= 4 && gameState <= 6 ? 1 : 0;
                                    // Directions 1 and 3 fan the hand horizontally, centred on
                                    // anchorPoints[2] at the actor's centre row. The other
                                    // directions stack it vertically, centred on anchorPoints[1].
                                    if (directionIndex == 1 || directionIndex == 3) {
                                        int hardIndex = getTileWidth(cardIndex);
                                        int tx = anchorPoints[2] - hand.length * hardIndex / 2;
                                        int i3 = handCount;
                                        while (--i3 >= 0) {
                                            // Cards of value 0 are empty slots and are not drawn,
                                            // but they still keep their place in the spacing.
                                            if (hand[i3] > 0) {
                                                int x2 = lerpFixed(bcx, tx + i3 * hardIndex, flightMaxProgress);
                                                drawTile(cardIndex, g3, hand[i3] - 1, x2, bcy);
                                                if (hideC != 0 && hand[i3] != currentPlayer2) {
                                                    drawTile(cardIndex, g3, 6, x2, bcy);
                                                }
                                            }
                                        }
                                    } else {
                                        int midFont = getTileHeight(cardIndex);
                                        int i4 = anchorPoints[1] - hand.length * midFont / 2;
                                        int i3 = handCount;
                                        while (--i3 >= 0) {
                                            if (hand[i3] > 0) {
                                                int y2 = lerpFixed(bcy, i4 + i3 * midFont, flightMaxProgress);
                                                drawTile(cardIndex, g3, hand[i3] - 1, bcx, y2);
                                                if (hideC != 0 && hand[i3] != currentPlayer2) {
                                                    drawTile(cardIndex, g3, 6, bcx, y2);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    Graphics g2 = gfx;
                    int tileDrawerIndex = ensureTile(21);
                    int[] palette = tableCards;
                    // The slot offsets depend on difficulty. tableCards, cellFilled and the chosen
                    // offset table must all cover the same number of slots.
                    int[] diffs = isDifficultyEasy() ? jitterTable : knockbackTable;
                    // While dealing (actorCount 3 or 4), filled slots are drawn in place. The only
                    // empty slot drawn is cellCursor, which shows a cursor flying in from the
                    // active actor's anchor.
                    if (actorCount == 3 || actorCount == 4) {
                        int cursorIndex = ensureTile(23);
                        Indicator view = actors2[activePlayer].view;
                        // An active actor without an indicator is treated as sitting at direction
                        // 3.
                        int cursorDirection = view != null ? view.direction : 3;
                        int shakeX = anchorPoints[cursorDirection << 1];
                        int shakeY = anchorPoints[(cursorDirection << 1) + 1];
                        int i3 = palette.length;
                        while (--i3 >= 0) {
                            if (palette[i3] == 0) {
                                if (i3 == cellCursor) {
                                    // The frame uses a clamp of 399, so it stays in 0..2 while the
                                    // progress reaches the full 65536 at 400. Example: battleTimer
                                    // 200 gives frame 1 and p 32768.
                                    int frame = 3 * clamp(battleTimer, 0, 399) / 400;
                                    int p = (clamp(battleTimer, 0, 400) << 16) / 400;
                                    // Both ends are moved into 16.16 fixed point for scaleOffset,
                                    // and the result is shifted back to pixels.
                                    int sx = scaleOffset(shakeX << 16, (baseX + diffs[i3 << 1]) << 16, p) >> 16;
                                    int sy = scaleOffset(shakeY << 16, (baseY2 + diffs[(i3 << 1) + 1]) << 16, p) >> 16;
                                    drawTile(cursorIndex, g2, frame, sx, sy);
                                }
                            } else {
                                drawTile(tileDrawerIndex, g2, palette[i3] - 1, baseX + diffs[i3 << 1], baseY2 + diffs[(i3 << 1) + 1]);
                            }
                        }
                    } else if (allScoresSet()) {
                        int bth;
                        int btw = getTileWidth(bth = ensureTile(29));
                        int bth2 = getTileHeight(bth);
                        int i3 = palette.length;
                        while (--i3 >= 0) {
                            drawTile(tileDrawerIndex, g2, palette[i3] - 1, baseX + diffs[i3 << 1], baseY2 + diffs[(i3 << 1) + 1]);
                            // Frame 6 over the slot at cameraShift marks the current pick, but
                            // only while altList is active.
                            if (altList && i3 == cameraShift) drawTile(tileDrawerIndex, g2, 6, baseX + diffs[i3 << 1], baseY2 + diffs[(i3 << 1) + 1]);
                            if (cellFilled[i3]) {
                                // The marker is centred on the slot tile's bottom-right corner.
                                drawTile(bth, g2, 2, baseX + diffs[i3 << 1] + getTileWidth(tileDrawerIndex) - btw / 2, baseY2 + diffs[(i3 << 1) + 1] + getTileHeight(tileDrawerIndex) - bth2 / 2);
                            }
                        }
                    }
                }
                Graphics g3 = gfx;
                int i2 = 0;
                // Actors are drawn after the cards, so they appear above them.
                while (i2 < actors.length) {
                    actors[i2].draw(g3);
                    i2++;
                }
                // The sum badge appears only outside normal difficulty, with all scores set, on
                // easy difficulty.
                if (!isDifficultyNormal() && allScoresSet() && isDifficultyEasy()) {
                    String label;
                    if (tableCards == null) {
                        label = "";
                    } else {
                        int sum = 0;
                        int i5 = tableCards.length;
                        while (--i5 >= 0) {
                            if (cellFilled[i5]) {
                                sum += tableCards[i5];
                            }
                        }
                        // Sums the filled slots only. In state 2 the sum and its double are
                        // formatted: a sum of 7 passes 7 and 14. Other states show "+7". A sum of
                        // 0 leaves the label empty and no badge is drawn.
                        label = sum == 0 ? "" : gameState == 2 ? formatTwo(" %1*2 = %2", sum, sum << 1)
                                : new StringBuffer().append("+").append(sum).toString();
                    }
                    String text = label;
                    if (label != "") {
                        int fontIdx;
                        int fontW = getTileWidth(fontIdx = ensureTile(29));
                        int fontH = getTileHeight(fontIdx);
                        int font = ensureTileset(64);
                        int rightX = anchorPoints[3] + 19;
                        int textW = stringWidth2(font, text);
                        // Centres the icon and the text together around x 64. Example: text width
                        // 30 and icon width 10 start the icon at 44 and the text at 54, with the
                        // text centred vertically against the icon.
                        int rightY = 64 - (textW + fontW) / 2;
                        drawTile(fontIdx, g3, 1, rightY, rightX);
                        drawString(font, g3, text, rightY + fontW, rightX + (fontH - fontHeight(font)) / 2, 20);
                    }
                }
                // The overlay goes over the table, and the speech bubble and option row go over
                // the overlay.
                drawOverlay(gfx);
                Graphics g4 = gfx;
                if (messageActive) {
                    Graphics g5 = g4;
                    int talkerDir = thePlayer.view.direction;
                    int talkerX = gridSize;
                    Indicator view = thePlayer.view;
                    int arrowX = view != null ? view.variant : 4;
                    int arrowIdx;
                    int arrowHeight = getTileHeight(arrowIdx = ensureTile(36));
                    int arrowWidth = getTileWidth(arrowIdx);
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
                            bubbleY = anchorPoints[7] - 15 - maxInt(textHeight, arrowHeight + 2);
                            break;
                        default:
                            break;
                    }
                    // A non-negative infoSlot replaces the wrapped text with the first info line
                    // followed by the card tile of that frame, each centred within the taller of
                    // the two row heights.
                    if (infoSlot >= 0) {
                        int infoIdx;
                        int infoH = getTileHeight(infoIdx = ensureTile(33));
                        int rowH = fontHeight(smallFont);
                        int rowHeight = maxInt(infoH, rowH);
                        drawFramedPanel(g5, talkerX, bubbleY, panelTop, maxInt(textHeight, arrowHeight + 2), true, Player.sizes[talkerDir], arrowX);
                        int cSlot = talkerX + (arrowWidth + 2);
                        drawString(smallFont, g5, infoLines[0], cSlot, bubbleY + (rowHeight - rowH) / 2, 20);
                        int textWidth = stringWidth2(smallFont, infoLines[0]);
                        int centerX = cSlot + textWidth;
                        drawTile(infoIdx, g5, infoSlot, centerX, bubbleY + (rowHeight - infoH) / 2 + 1);
                    } else {
                        drawFramedPanel(g5, talkerX, bubbleY, panelTop, maxInt(textHeight, arrowHeight + 2), true, Player.sizes[talkerDir], arrowX);
                        drawText(g5, talkerX + arrowWidth + 2, bubbleY, true);
                    }
                }
                // Focus step 2 hides the option row. Step 3 also prints a label for the
                // highlighted option one pixel above the bottom edge.
                if (focusStep != 2) {
                    drawOptionRow(g4, cameraBounds, cameraShift);
                    Graphics g6 = g4;
                    int[] bounds;
                    if (focusStep == 3 && (bounds = altList ? altItemTypes : cameraBounds) != null) {
                        int bt = bounds[cameraShift];
                        int fontH2 = getTileHeight(ensureTile(22));
                        int z = 149 - fontH2 - 1;
                        String label2 = labelForIndex(bt);
                        // Some option types fill a number into their label. Type 8 uses the bet
                        // less the selected player's wager, 11 uses the balance, and 13 and 14 use
                        // the animation steps.
                        if (bt == 8) {
                            label2 = formatInt(label2, bet - selectedPlayer.wager);
                        } else if (bt == 2) {
                            // If the player cannot cover the slider amount, the label switches to
                            // entry 11 with the balance. Otherwise the amount is bet times slider,
                            // so bet 20 with slider 3 shows 60.
                            if (selectedPlayer.isShortOf(sliderValue)) {
                                label2 = formatInt(labelForIndex(11), selectedPlayer.balance);
                            } else if (sliderValue == 1) {
                                label2 = formatInt(labels[233], bet);
                            } else {
                                label2 = formatInt(label2, bet * sliderValue);
                            }
                        } else if (bt == 11) {
                            label2 = formatInt(label2, selectedPlayer.balance);
                        } else if (bt == 13) {
                            label2 = formatInt(label2, animStepX);
                        } else if (bt == 14) {
                            label2 = formatInt(label2, animStepY);
                        }
                        drawString(ensureTileset(64), g6, label2, 1, z, 36);
                    }
                }
                // The menu is drawn last so it covers the whole scene.
                if (hasLines()) {
                    drawMenu(g);
                }
                return;
            }
            case 2:
                paintList(state, graphics);
                return;

            case 3: {
                Graphics g7 = graphics;
                int row = state;
                // A nested frame draws its own background only when gameOver is set, then the
                // optional title.
                if (gameOver) {
                    drawBackground(g7);
                }
                if (caption2 != null) drawTitle(g7, caption2);
                if (hasCaption2) {
                    int progress = effectProgressFor(4);
                    Graphics gfx3 = g7;
                    int frame = ensureImage(4);
                    int b = getScrollOffset();
                    int strip = ensureImage(12);
                    int hFrame = imageHeight(frame);
                    int hStrip = imageHeight(strip);
                    // The strip rests so its bottom is 2 pixels below the frame image. Its upward
                    // slide grows with the effect progress, and the clip keeps the strip from
                    // showing above its rest row.
                    int stripY = baseY + hFrame + 2 - hStrip;
                    int stripDrawY = lerpFixed(0, hStrip, progress);
                    gfx3.setClip(0, stripY, 128, stripY + hStrip);
                    drawImage(strip, gfx3, b + 32, stripY - stripDrawY, 17);
                    drawImage(strip, gfx3, b + 128 - 32, stripY - stripDrawY, 17);
                    // Resets the full clip before the nested state is painted.
                    gfx3.setClip(0, 0, 128, 149);
                }
                // The nested state is painted between the strip and the carousel, so the carousel
                // draws over it.
                if (boundsTable[row] != -1) {
                    renderState(boundsTable[row], g7);
                }
                if (hasCaption2) {
                    drawCarousel(g7, nameLength);
                }
                if (buttonRegions[row][0] != -1) {
                    drawSpinner(g7, buttonRegions[row][0], 4);
                }
                if (buttonRegions[row][1] != -1) {
                    drawSpinner(g7, buttonRegions[row][1], 8);
                }
                return;
            }

            case 4: {
                Graphics g6 = graphics;
                // Style 0 slides the logo up and the bar down out of view as effect 1 progresses.
                // The bar is a 98 pixel track inside a two-tone frame.
                if (loadingStyle == 0) {
                    int p = effectProgressFor(1);
                    int up = 0;
                    if (totalTime > 0) {
                        // Example: frameCounter2 50 of totalTime 100 gives up 49.
                        up = frameCounter2 * 98 / totalTime;
                    }
                    fillRectColor(g6, 0, 0, 128, 149, blendColor(16777215, 16777215, 0));
                    int logo = ensureImage(3);
                    drawImage(logo, g6, 64, lerpFixed(74, -imageHeight(logo) / 2, p), 3);
                    int pct = lerpFixed(128, 151, p);
                    // loading bar frame
                    g6.setColor(491968);
                    g6.drawLine(14, pct - 2, 114, pct - 2);
                    g6.drawLine(14, pct + 6 + 1, 114, pct + 6 + 1);
                    g6.drawLine(13, pct - 1, 13, pct + 6);
                    g6.drawLine(115, pct - 1, 115, pct + 6);
                    g6.drawLine(14, pct - 1, 114, pct - 1);
                    g6.drawLine(14, pct - 1, 14, pct + 6);
                    g6.setColor(7785976);
                    g6.drawLine(15, pct + 6, 113, pct + 6);
                    g6.drawLine(114, pct, 114, pct + 6);
                    // filled and remaining parts
                    g6.setColor(173033);
                    // The filled part is up + 1 wide from x 15, and the remainder starts right
                    // after it, with widths adding to 99. For up 49 that is 15..64 filled and
                    // 65..113 empty.
                    g6.fillRect(15, pct, up + 1, 6);
                    g6.setColor(16777215);
                    g6.fillRect(up + 15 + 1, pct, 98 - up, 6);
                    return;
                }
                if (loadingStyle == 1) {
                    int lineH = fontHeight(ensureTileset(62));
                    // Adding lineH % 2 makes the bar height even. Example: lineH 11 gives barH 16,
                    // inner 12 and fill halves of 5 rows each.
                    int barH = lineH + lineH % 2 + 4;
                    int barY = 149 - bottomPad - barH;
                    int scroll = getScrollOffset();
                    // Style 1 uses a 106 pixel track and shifts it with the screen scroll offset.
                    int filled = totalTime > 0 ? frameCounter2 * 106 / totalTime : 0;
                    drawBackground(g6);
                    int barX = scroll + 8;
                    int inner = barH - 4;
                    fillRectColor(g6, barX + 3, barY, 106, 2, 2232576);
                    fillRectColor(g6, barX + 3, barY + 2 + inner, 106, 2, 2232576);
                    fillRectColor(g6, barX + 1, barY + 1, 2, barH - 2, 2232576);
                    drawLineColor(g6, barX, barY + 2, barX, barY + inner + 1, 4465152);
                    fillRectColor(g6, barX + 106 + 3, barY + 1, 2, barH - 2, 2232576);
                    drawLineColor(g6, barX + 106 + 5, barY + 2, barX + 106 + 5, barY + inner + 1, 4465152);
                    // With nothing loaded, only the frame is drawn.
                    if (filled != 0) {
                        drawLineColor(g6, barX + 3, barY + 2, barX + filled + 2, barY + 2, 13412932);
                        drawLineColor(g6, barX + 3, barY + inner + 1, barX + filled + 2, barY + inner + 1, 16772693);
                        fillRectColor(g6, barX + 3, barY + 3, filled, inner / 2 - 1, 16772693);
                        fillRectColor(g6, barX + 3, barY + 2 + inner / 2, filled, inner / 2 - 1, 16768273);
                    }
                }
                return;
            }

            case 5: {
                Graphics g5 = graphics;
                // Wraps the current caption to fit the box, reserving a header row when there is
                // more than one choice.
                if (hintLines == null) {
                    boolean filter = choiceLabels != null && choiceLabels.length > 1;
                    int fontH3 = fontHeight(ensureTileset(62));
                    int o = getPanelHeight() - (filter ? fontH3 * 3 / 2 : 0) - 10;
                    int w = (choiceFlags & 1) != 0 ? centreX : 86;
                    setupTextDefault(cachedCaptions[menuIndex], w, o, textStyle);
                    // If the wrapped text has more lines than fit, it is wrapped again 9 pixels
                    // narrower. That space takes the 4 pixel scrollbar and its 5 pixel gap.
                    if (choiceScrollable = visibleLineCount() < totalLineCount()) {
                        setupTextDefault(cachedCaptions[menuIndex], w - 4 - 5, o, textStyle);
                    }
                }
                int b = getScrollOffset();
                boolean filter;
                // The header row of the choice box is one and a half small-font lines tall, and
                // zero when there is only one choice.
                int rootX = (filter = choiceLabels != null && choiceLabels.length > 1) ? 3 * fontHeight(smallFont) / 2 : 0;
                int p2 = effectProgressFor(4);
                int align = (choiceFlags & 1) != 0 ? 1 : 0;
                int menuWidth = align != 0 ? centreX : 86;
                int wrapWidth = menuWidth - 4 - 5;
                int boxWidth = menuWidth + 10;
                // The box height is the text plus header and margins, capped at the panel height.
                // With flag bit 1 set it always uses the full panel height.
                int rootY = minInt(align != 0 ? getPanelHeight() : textHeight + rootX + 10, getPanelHeight());
                int p3 = effectProgressFor(4);
                int easeAmountY = lerpFixed(0, rootY + iconSize / 2, p3);
                // The box slides up from the panel top by its own height plus half an icon as
                // effect 4 progresses, so it starts hidden.
                int originY = getPanelTop() - easeAmountY;
                g5.setClip(0, getPanelTop() - iconSize / 2, 128, rootY + iconSize / 2);
                drawPanel(g5, (128 - boxWidth) / 2 + b, originY, boxWidth, rootY);
                int y = originY + (align != 0 ? 5 : 0);
                int h = rootY - (align != 0 ? 10 : 0);
                int textTop = y;
                int textLeft = (128 - menuWidth) / 2 + b;
                if (choiceScrollable) {
                    // The thumb spans from the first visible line to the last, as fixed-point
                    // fractions of the total line count.
                    int val1 = divFixed(menuAnimTimer, totalLineCount());
                    int valTail = divFixed(menuAnimTimer + visibleLineCount(), totalLineCount());
                    if (filter) {
                        drawScrollbarThumb(g5, textLeft + wrapWidth + 5, y + rootX, 4, h - rootX - 1, val1, valTail, p2);
                    } else {
                        drawScrollbarThumb(g5, textLeft + wrapWidth + 5, y, 4, h - 1, val1, valTail, p2);
                    }
                }
                g5.setColor(blendColor(align != 0 ? 13619151 : 16777215, 5584655, p2));
                if (filter) {
                    // Builds the choice header with arrows, the choice name and its position, for
                    // example "<< name 2/5 >>".
                    String canned = new StringBuffer().append("<< ").append(choiceLabels[menuIndex]).append(" ").append(menuIndex + 1)
                            .append("/").append(choiceLabels.length).append(" >>").toString();
                    drawFittedText(g5, smallFont, canned, (128 - boxWidth) / 2 + b, textTop, boxWidth, true);
                    textTop += rootX;
                    g5.setClip(0, textTop, 128, maxInt(0, h - rootX));
                }
                // Centres the text block vertically in the space left under the header.
                textTop += (h - rootX - textHeight) / 2;
                g5.setClip(0, textTop, 128, textHeight);
                // Hands the scroll position to drawText through the shared cameraX field, so it
                // must be set right before the call.
                cameraX = menuAnimTimer;
                drawText(g5, textLeft, textTop, false);
                g5.setClip(0, 0, 128, 149);
                if (filter) {
                    drawSpinner(g5, 11, 4);
                }
                return;
            }

            case 6:
                paintDialog(graphics);
                return;

            case 7: {
                Graphics g = graphics;
                int viewX = hudLeft;
                int viewY = hudBottom;
                drawClippedView(g, 0, 0, viewX, viewY, 128, 149);
                // The board is drawn in world coordinates shifted by the HUD offset. The
                // translation is undone before the dialog, so the dialog stays in screen space.
                g.translate(-viewX, -viewY);
                drawBoard(g);
                g.translate(viewX, viewY);
                drawDialog(g);
                return;
            }

            case 8:
                paintPanel(state, graphics);
                return;

            case 9: {
                Graphics g2 = graphics;
                int headerBottom = getPanelTop();
                int infoH = getPanelHeight();
                int scroll = getScrollOffset();
                drawPanel(g2, (128 - panelWidth) / 2 + scroll, headerBottom, panelWidth, infoH);
                int tH = headerBottom + infoH / 2;
                int tex;
                int texW = getTileWidth(tex = ensureTile(30));
                int texY = tH - getTileHeight(tex) / 2;
                // bossPhase and bossTimer push the left and right arrows up to 5 pixels outward,
                // on either side of a centreX-wide span.
                int drawX0 = lerpFixed(0, -5, bossPhase);
                int drawX1 = lerpFixed(0, 5, bossTimer);
                drawX0 += scroll + (128 - centreX) / 2;
                drawX1 += scroll + (128 + centreX) / 2;
                drawTile(tex, g2, 0, drawX0, texY);
                drawX1 -= texW;
                drawTile(tex, g2, 1, drawX1, texY);

                // When this difficulty has an exit image, the image is centred in the panel and
                // the caption text is skipped.
                if (exitSlots[difficulty2] != -1) {
                    drawImage(ensureImage(exitSlots[difficulty2]), g2, scroll + 64, tH, 3);
                    return;
                }
                if (hintLines == null) {
                    int textY = getPanelHeight() - 10;
                    int arrowW = getTileWidth(ensureTile(30));
                    // The caption is wrapped to the span between the two arrows with style 1. If
                    // it overflows, it is wrapped again to hudBottom2 less the arrows with style
                    // 4, and the scrollbar is shown.
                    setupTextDefault(caption, centreX - (arrowW << 1) - 10, textY, 1);
                    if (hasCaption = visibleLineCount() < totalLineCount()) {
                        setupTextDefault(caption, hudBottom2 - (arrowW << 1) - 10, textY, 4);
                    }
                }
                // The text block is at most buttonHeld tall and is centred in the panel, keeping 5
                // pixels of margin at the top and bottom.
                int h = minInt(infoH - 10, buttonHeld);
                int textTop = getPanelTop() + (infoH - h) / 2;
                if (hasCaption) {
                    int val1 = divFixed(captionX, totalLineCount());
                    int valTail = divFixed(captionX + visibleLineCount(), totalLineCount());
                    drawScrollbarThumb(g2, scroll + 5 + 5 + hudBottom2 - texW,
                            textTop, 4, h, val1, valTail, 0);
                }
                g2.setColor(13619151);
                // The caption's scroll row goes to drawText through cameraX, the same way as in
                // the choice box.
                cameraX = captionRow;
                drawText(g2, scroll + 5 + 10 + texW, textTop, true);
                break;
            }

            default:
                break;
        }
    }
}
