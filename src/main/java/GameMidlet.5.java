/*
 * Lays out and paints a 128x149 menu screen for a MIDlet: tiled wallpaper with a second scrolling
 * layer, a title bar, sliced text panels and framed boxes, a paged help-text view, and a fixed
 * table of ten dialog-element slots. Positions and progress values are 16.16 fixed point, with
 * 65536 as one full unit and `>> 16` giving pixels. updateScrollPosition must run each frame
 * before drawBackground, which reads menuCursor and menuRow. setWrappedText has to fill helpLines
 * before drawMenu, isLastPage or retreatPage use them. Panels are cut from image 11 using the
 * three boxBorders heights.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
	private static GameMidlet instance;
	private static int frameCounter2;
	private static Thread gameThread;
	private static int frameCounter;
	private static final int[] boundsTable;
	private static int pageHeight;
	private static int hudBottom;
	private static int centerX;
	private static int menuMode;
	private static int mapWidth;
	private static int fadeStep;
	private static int clampEnabled;
	private static final String[] cheatCodes;
	private static final boolean[] cheatActive;
	private static final int[] cheatProgress;
	private static int effectMode;
	private static String[] hintLines;
	/**
	 * activeSlots[0] holds the index of the topmost element slot, or -1 when none is active.
	 */
	private static int[] activeSlots;
	private static int bottomPad;
	private static int dialogX;
	private static int iconSize;
	private static int panelWidth;
	private static int centreX;
	private static int baseY;
	/**
	 * 16.16 horizontal offset of the wallpaper; updateScrollPosition keeps it within minus one
	 * wallpaper width to 0.
	 */
	private static int menuCursor;
	/**
	 * 16.16 offset of the bottom layer, kept within -128<<16 to 0.
	 */
	private static int menuRow;
	/**
	 * Heights within image 11: [0] is the top part at y 0, [1] is the bottom part just below it,
	 * and [2] is the repeatable middle band starting at [0]+[1].
	 */
	private static int[] boxBorders;
	private static String[] helpLines;
	private static int firstLine;
	private static int linesPerPage;
	/**
	 * Type of each of the ten slots; 0 marks a free slot, and releaseSlot treats types 3, 4 and 5
	 * specially.
	 */
	private static final int[] elementTypes;
	private static int[] queueY;
	private static int pendingCount;
	/**
	 * For a type 3 slot, the index of a linked slot that is released with it, or -1.
	 */
	private static int[] elementTargets;
	private static boolean hasCaption2;
	private static String caption2;
	private static int captionWidth;
	private static String[] choiceLabels;
	private static String[] cachedCaptions;
	public static int activeCount;
	public static Player[] actors;
	public static int actorCount;
	public static int[] scores;
	public static int bet;
	public static int gravity;
	public static int[] colorPalette;
	public static Player player;
	private static final int IMG_CARET = 4;
	private static final int IMG_SLICE_CARD = 5;


	/**
	 * Height reserved above the text area, nonzero only when the top slot is a type 3 element:
	 * baseY plus the caret image height plus 2 when hasCaption2 is set, otherwise dialogX when
	 * caption2 exists.
	 */
	private static int getTextHeight() {
		int nDialog;
		if ((nDialog = activeSlots[0]) != -1 && elementTypes[nDialog] == 3) {
			if (hasCaption2) {

				int imgSlice = ensureImage(IMG_CARET);
				return baseY + imageHeight(imgSlice) + 2;
			}
			if (caption2 != null) {

				return dialogX;
			}
		}
		return 0;
	}


	private static int availableHeight() {
		// With bottomPad 10 and a 30 pixel caption area this gives 149 - 10 - 30 = 109 pixels.
		return 149 - bottomPad - getTextHeight();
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

	private static void drawSpinner(Graphics graphics, int state, int drawFlags) {
		int scrollX;
		int moveValue = effectProgressFor(0x20);
		// flags always contains 0x20, so posY below always ends up at 0x95 - 2 = 147.
		int flags = 0x20 | drawFlags;
		int imgId = state;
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
			frame = imgId == 16 ? 1 : 0;
		} else {
			// Maps the state value to a tile frame; any state not listed uses frame 3.
			switch (imgId) {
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

	private static void drawCarousel(Graphics graphics, int param) {
		int imageId, spriteId;
		int offsetX = getScrollOffset();
		// Centres the caret image horizontally and then shifts it by the current slide offset;
		// 0x14 below is TOP|LEFT.
		int x = offsetX + (128 - imageWidth(imageId = ensureImage(IMG_CARET))) / 2;
		int y = baseY;
		spriteId = ensureImage(IMG_SLICE_CARD);
		int nextX = x + 12;
		int nextY = y + 8;
		drawImage(spriteId, graphics, nextX, nextY, 0x14);
		// The shine runs only during the first third of param: param 0x4000 becomes 0xC000, while
		// anything above 21845 skips it.
		if ((param *= 3) <= 65536) {
			int spriteW = imageWidth(spriteId);
			int spriteH = imageHeight(spriteId);
			int mask = spriteH / 2;
			// The sweep spans spriteW + spriteH pixels, so the streak enters at one corner and
			// fully leaves at the other.
			int offset = scaleOffset(0, spriteW + spriteH << 16, param) >> 16;
			int i = 0, j = offset;
			graphics.setClip(nextX, nextY, spriteW, spriteH);
			// diagonal shine sweeping across the sprite
			for (; i < spriteH + mask && j >= 0; j--, i += 2) {
				drawLineColor(graphics, nextX + j, nextY + minInt(i, spriteH), nextX + j,
						nextY + maxInt(0, i - mask), 0xFFFFFF);
			}
		}
		// Restores the full-screen clip before the caret image is drawn over the card.
		graphics.setClip(0, 0, 128, 149);
		drawImage(imageId, graphics, x, y, 0x14);
	}

	private static void drawBackground(Graphics graphics) {
		int nWage, oWatch;
		int imgW = imageWidth(nWage = ensureImage(9));
		// menuCursor lies between minus one wallpaper width and 0, so starting there always covers
		// the left edge.
		for (int i = menuCursor >> 16; i < 128; i += imgW) {
			drawImage(nWage, graphics, i, 0, 0x14);
		}
		fillRectColor(graphics, 0, imageHeight(nWage), 128, 149 - imageHeight(nWage), 0xC21100);
		oWatch = ensureImage(10);
		for (int i = (menuRow >> 16) - 60; i < 128; i += 128) {
			// Anchor 36 is BOTTOM|LEFT, which sits the layer on the screen's bottom edge; menuRow
			// within -128..0 makes the start -188..-60, and steps of 128 cover the width.
			drawImage(oWatch, graphics, i, 149, 36);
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
			int gname = y - imgH;
			// While fading, clips from the top of the star icons downward so nothing above them is
			// painted.
			g.setClip(0, gname, 128, 149 - gname);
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
		int i, txtWid;
		// Text that fits is centred within fitWidth; otherwise a 2 pixel margin is kept on each
		// side.
		if ((txtWid = stringWidth2(font, text)) <= fitWidth) {
			drawString(font, graphics, text, x + (fitWidth - txtWid) / 2, y, 0x14);
		} else {
			fitWidth -= 4;
			x += 2;
			// text too wide: scroll it back and forth inside the clip
			int abs = absValue(captionWidth - 65536);
			i = allowScroll ? clampInt(abs * 3 / 2 - 16384, 0, 65536) : 0;
			int originalClipX = graphics.getClipX();
			int originalClipY = graphics.getClipY();
			int originalClipWidth = graphics.getClipWidth();
			int originalClipHeigth = graphics.getClipHeight();
			// Only the horizontal clip is narrowed, and the caller's clip is restored afterwards;
			// at i 65536 the text's right end meets the clip's right edge.
			graphics.setClip(x, originalClipY, fitWidth, originalClipHeigth);
			drawString(font, graphics, text, lerpFixed(x, x - (txtWid - fitWidth), i), y, 0x14);
			graphics.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeigth);
		}
	}

	private static void drawTextPanel(Graphics graphics, String pText, int pY, int width, boolean pIsSelected, int pX,
			int pFade) {

		int nLocalContent = ensureTileset(62);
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
			drawImageScaled(nSlicedCard, graphics, 0, 0, width / 2, boxBorders[0] + boxBorders[1], nCompositeX, pY,
					0x14);
			drawImageScaled(nSlicedCard, graphics, nSlicedCardW - width / 2, 0, width / 2,
					boxBorders[0] + boxBorders[1], nCompositeRightX - width / 2, pY, 0x14);
		} else {
			// While fading, the top part shrinks from boxBorders[0] to 0.
			int cardHeight = scaleOffset(boxBorders[0] << 16, 0, minInt(pFade * 3 / 2, 65536)) >> 16;
			drawImageScaled(nSlicedCard, graphics, 0, 0, width / 2, cardHeight, nCompositeX, pY, 0x14);
			drawImageScaled(nSlicedCard, graphics, nSlicedCardW - width / 2, 0, width / 2, cardHeight,
					nCompositeRightX - width / 2, pY, 0x14);

			int scrollH = scaleOffset(boxBorders[1] << 16, 0, minInt(pFade * 3 / 2, 65536)) >> 16;
			// The bottom part is taken from its lower end, so as it shrinks the panel collapses
			// toward its top edge.
			int nScrollOffset = boxBorders[0] + boxBorders[1] + 1 - scrollH;
			drawImageScaled(nSlicedCard, graphics, 0, nScrollOffset, width / 2, scrollH, nCompositeX, pY + cardHeight,
					0x14);
			drawImageScaled(nSlicedCard, graphics, nSlicedCardW - width / 2, nScrollOffset, width / 2,
					scrollH, nCompositeRightX - width / 2, pY + cardHeight, 0x14);
		}
		int nCompositeTextY = pY + boxBorders[0];
		// Text disappears once pFade reaches 8192, before the card has fully collapsed.
		if (pFade < 8192) {
			drawFittedText(graphics, nLocalContent, pText, (128 - width + 6) / 2 + pX,
					nCompositeTextY - fontHeight(nLocalContent) / 2, width - 6, pIsSelected);
		}
		// The selected look adds corner tiles (frames 0 and 1 of tile 25) and three coloured lines
		// along the top and bottom edges between the corners.
		if (pIsSelected && pFade == 0) {
			int iSliceCorn, iSliceCornW;
			iSliceCornW = getTileWidth(iSliceCorn = ensureTile(25));
			int yy0 = nCompositeTextY - boxBorders[0];
			int nMirrorX = nCompositeRightX - iSliceCornW;
			drawTile(iSliceCorn, graphics, 0, nCompositeX, yy0);
			drawTile(iSliceCorn, graphics, 1, nMirrorX, yy0);
			int x0 = nCompositeX;
			int x1 = nMirrorX - 1;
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

	private static int drawNumberSlot(Graphics graphics, int pY, int pHeight) {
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
		int targetH, nYCtr;
		targetH = maxInt(nHeight, boxBorders[0] + boxBorders[1]);

		// Example: borders 8, 6 and 10 with nHeight 40 leave 26 middle pixels, drawn as slices of
		// 10, 10 and 6, with the bottom part placed at pY+34.
		nYCtr = targetH - (boxBorders[0] + boxBorders[1]);
		int nMirrorX = minInt(nWidth, nSlicedCardW) / 2;
		int nCompositeRightX = nCompositeX + nMirrorX;
		int cy = pY + boxBorders[0];
		drawImageScaled(nSlicedCard, graphics, 0, 0, nMirrorX, boxBorders[0], nCompositeX, pY, 0x14);
		drawImageScaled(nSlicedCard, graphics, nSlicedCardW - nMirrorX, 0, nMirrorX, boxBorders[0],
				nCompositeRightX, pY, 0x14);
		// repeat the middle slice until the requested height is filled
		while (nYCtr > 0) {
			// boxBorders[2] must be positive, or this loop never ends.
			int sliceH = nYCtr >= boxBorders[2] ? boxBorders[2] : nYCtr;
			drawImageScaled(nSlicedCard, graphics, 0, boxBorders[0] + boxBorders[1], nMirrorX, sliceH, nCompositeX,
					cy, 0x14);
			drawImageScaled(nSlicedCard, graphics, nSlicedCardW - nMirrorX, boxBorders[0] + boxBorders[1],
					nMirrorX, sliceH, nCompositeRightX, cy, 0x14);
			nYCtr -= sliceH;
			cy += sliceH;
		}
		drawImageScaled(nSlicedCard, graphics, 0, boxBorders[0], nMirrorX, boxBorders[1], nCompositeX, cy, 0x14);
		drawImageScaled(nSlicedCard, graphics, nSlicedCardW - nMirrorX, boxBorders[0], nMirrorX,
				boxBorders[1], nCompositeRightX, cy, 0x14);
		return targetH;
	}

	private static void drawTitle(Graphics graphics, String title) {
		if (title != null) {
			int scrollX = getScrollOffset();
			int image;
			drawImage(image = ensureImage(12), graphics, 32 + scrollX, 0, 0x11);
			drawImage(image, graphics, 96 + scrollX, 0, 0x11);
			// The title row is centred vertically in the dialogX - iconSize band and moves with
			// the slide offset.
			drawTextRow(graphics, title, (dialogX - iconSize) / 2, 128, true, scrollX);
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
			menuCursor = wrapIndex(menuCursor - 1 * (scroll / 3), -nImgWallpaper << 16, 0);
			menuRow = wrapIndex(menuRow - scroll * 3 / 4, -8388608, 0);
		} else if (hasEffectFlag(256)) {
			int scroll = (128 * GameCanvas.getFrameInterval() / 1000) << 16;
			menuCursor = wrapIndex(menuCursor + 1 * (scroll / 3), -nImgWallpaper << 16, 0);
			menuRow = wrapIndex(menuRow + scroll * 3 / 4, -8388608, 0);
		} else {
			int scroll = (128 * GameCanvas.getFrameInterval() / 1000) << 16;
			// With no slide flag, only the wallpaper drifts, at a twentieth of the rate.
			menuCursor = wrapIndex(menuCursor - 1 * (scroll / 20), -nImgWallpaper << 16, 0);
		}
	}

	private static void drawFramedBox(Graphics graphics, int boxX, int boxY, int boxWidth, int boxHeight) {
		int slice, sliceW, sliceH, abs;
		// Frames 0 to 3 of tile 35 are the four corners; the edges between them are single
		// coloured lines.
		sliceW = getTileWidth(slice = ensureTile(35));
		sliceH = getTileHeight(slice);
		drawTile(slice, graphics, 0, boxX, boxY);
		drawTile(slice, graphics, 1, boxX + boxWidth - sliceW, boxY);
		drawTile(slice, graphics, 2, boxX, boxY + boxHeight - sliceH);
		drawTile(slice, graphics, 3, boxX + boxWidth - sliceW, boxY + boxHeight - sliceH);
		int ow = boxX + sliceW;
		// An edge is drawn only when there is space left between the corners; abs here is the
		// right end of the horizontal edges.
		if ((abs = boxX + boxWidth - sliceW - 1) > ow) {
			int[] upperColor = new int[] { 0xF9EA57 };
			int[] bottomColor = new int[] { 0xF9D31E };
			int length = upperColor.length;
			while (--length >= 0) {
				drawLineColor(graphics, ow, boxY + length, abs, boxY + length, upperColor[length]);
				drawLineColor(graphics, ow, boxY + boxHeight - 1 - length, abs, boxY + boxHeight - 1 - length,
						bottomColor[length]);
			}
		}
		ow = boxY + sliceH;
		// sliceH is reused as the bottom end of the vertical edges.
		if ((sliceH = boxY + boxHeight - sliceH - 1) > ow) {
			int[] leftColor = new int[] { 0xF9D31E };
			int[] rightColor = new int[] { 0xF9EA57 };
			int length = leftColor.length;
			while (--length >= 0) {
				drawLineColor(graphics, boxX + length, ow, boxX + length, sliceH, leftColor[length]);
				drawLineColor(graphics, boxX + boxWidth - length - 1, ow, boxX + boxWidth - length - 1, sliceH,
						rightColor[length]);
			}
		}
	}

	public static final void drawBoxFrame(Graphics graphics, int pX, int pY, int pWidth, int pHeight, int ppi) {
		// The fill is inset by one pixel so the frame drawn on top covers its border.
		fillRectColor(graphics, pX + 1, pY + 1, pWidth - 2, pHeight - 2, ppi);
		drawFramedBox(graphics, pX, pY, pWidth, pHeight);
	}

	private static boolean hasLines() {
		return helpLines != null;
	}

	private static void drawMenu(Graphics graphics) {
		int nItemH, nLocalContent;
		nItemH = fontHeight(nLocalContent = ensureTileset(63));
		int nFirst = firstLine;
		int nLast = nFirst + 0 + linesPerPage;
		// The content height is half a line of padding plus the visible lines: 12 pixel lines with
		// 8 shown give 102.
		int nTotalH = (nItemH / 2 + (nItemH * (minInt(helpLines.length - nFirst, linesPerPage))));
		int nY = (149 - nTotalH) / 2;
		int nX = (128 - centreX) / 2;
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
			drawString(nLocalContent, graphics, helpLines[i], nX, nY, 0x14);
			nY += nItemH;
		}
		int arrows;
		arrows = ensureTile(18);
		int arrowW = getTileWidth(arrows);
		int nSlideX = 5 - arrowW / 2;
		int nSlideY = nY - (getTileHeight(arrows) - (nItemH / 2));

		// The up arrow (frame 1) appears once at least one full page has been passed. The right
		// arrow shows frame 0 while more lines follow and frame 2 on the last page.
		if (firstLine >= linesPerPage) {
			drawTile(arrows, graphics, 1, nSlideX, nSlideY);
		}
		drawTile(arrows, graphics, nLast < helpLines.length ? 0 : 2, nX + centreX + nSlideX,
				nSlideY);
	}

	private static void setWrappedText(String pText) {
		int nFontHeight, nLocalContent;
		nFontHeight = fontHeight(nLocalContent = ensureTileset(63));
		helpLines = split(wrapMultiline(pText, nLocalContent, centreX), '\n');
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
	private static int allocSlot(int pType) {
		int nResult;
		nResult = 10;
		// Searches from slot 9 down to 0 and takes the first free one, returning -1 when all ten
		// are in use.
		while (--nResult >= 0) {
			if (elementTypes[nResult] == 0) {
				elementTypes[nResult] = pType;
				// queueY is reset for the new slot, but elementTargets is left as it was.
				queueY[nResult] = -1;
				break;
			}
		}
		return nResult;
	}

	private static void releaseSlot(int nSlot) {

		if (elementTypes[nSlot] == 3) {
			// A type 3 slot first releases its linked slot, so chains are freed recursively.
			if (elementTargets[nSlot] != -1) {
				releaseSlot(elementTargets[nSlot]);
				elementTargets[nSlot] = -1;
			}
		} else if (elementTypes[nSlot] == 4) {

			// Image 3 is released only when pendingCount is 0.
			if (pendingCount == 0) {
				releaseImage(3);
			}
		} else if (elementTypes[nSlot] == 5) {
			choiceLabels = cachedCaptions = hintLines = null;
		}
		// Setting the type to 0 frees the slot, so releasing it again skips the special cases.
		elementTypes[nSlot] = 0;
	}

}
