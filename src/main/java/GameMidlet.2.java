/*
 * Loads images, bitmap fonts, tilesets, sprite sheets, animations and MIDI players from numbered
 * resources into fixed slot tables on demand, then measures and draws text and frames from them.
 * Each loader finds its slot by subtracting a base from the resource id (15 for tilesets, 37 for
 * sprites, 57 for animations, 62 for fonts, 68 for sounds), and a zero in the slot's first entry
 * means "not loaded", so repeated ensure calls load only once. Fonts are built on tilesets, and
 * tilesets on images. Text wrapping and formatting build on the font width calls, and 16.16
 * fixed-point helpers feed the colour blending.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
	private static GameMidlet instance;
	private static int frameCounter2;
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
	 */
	private static int[] fontInfo = new int[12];
	private static final byte[][] dataBlocksA = new byte[3][];
	/**
	 * Despite its name, each entry is a per-font table that maps (char - 32) to a glyph index,
	 * read by charIndex.
	 */
	private static final byte[][] soundData = new byte[3][];
	private static final Font[] fonts = new Font[3];
	private static String[] labels = null;
	private static final byte[] packedData;
	private static final Object[] players;
	private static int currentPlayer;
	private static Thread gameThread;
	private static int frameCounter;
	private static int currentState;
	/**
	 * Per animation, pairs of shorts: an even entry is a frame id and the odd entry after it is an
	 * offset into the same slot of animData.
	 */
	private static final short[][] animFrames;
	private static final byte[][] animData;
	private static final int[] levelThresholds;
	/**
	 * Four shorts per frame: width, height, x offset and y offset, in that order.
	 */
	private static final short[][] frameOffsets;
	private static final int[][] mapHeights;
	private static final Image[][] spriteImages;
	private static int[] frameCounts;
	private static int[] frameDelays;
	/**
	 * Tileset slots with a stride of 22: [+0] header, [+22] columns, [+44] rows, [+66] tile width,
	 * [+88] tile height, [+110] image slot.
	 */
	private static final int[] tileStrips;
	private static int centerX;
	private static int menuMode;
	private static int mapWidth;
	private static int fadeStep;
	private static int[] intBuffer;
	public static int gameState;
	public static boolean active;
	public static Actor[] actors;
	public static int actorCount;
	public static int[] actorOrder;
	public static int cameraX;
	public static int cameraY;
	public static int score;
	public static boolean visible;
	public static int selectedIndex;
	public static Actor[] spawnedActors;
	public static int[] counters;
	public static Actor currentActor;

	/**
	 * Sizes the copy from the source, so the min() always equals values.length; a null argument
	 * throws before any copy.
	 */
	public static final boolean[] copyBooleans(boolean[] values) {
		Object source = values;
		boolean[] copy = new boolean[values.length];
		java.lang.System.arraycopy(source, 0, copy, 0, Math.min(((boolean[]) source).length, copy.length));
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
			imageInfo[idx + 0] = readInt2(stream);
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
			drawImageScaled(idx, g, 0, 0, imageInfo[idx + 37], imageInfo[idx + 74], x, y, anchor);
		}

	}

	private static void drawImageScaled(int idx, Graphics g, int srcX, int srcY, int width, int height, int dstX, int dstY, int anchor) {
		drawImageRegion(g, images[idx], srcX, srcY, width, height, 0, dstX, dstY, anchor);
	}

	/**
	 * Uses the same number as both slot and resource id, and loads only when the header entry is
	 * still 0.
	 */
	private static int ensureImage(int fid) {
		if (imageInfo[fid + 0] == 0) {
			loadImage(fid, fid);
		}

		return fid;
	}

	/**
	 * The tileset slot is resId - 15. The kind is set to -2 last, after the tileset load, so the
	 * other font calls see -2 only once setup has finished.
	 */
	private static void initFont(int _idx, int _resId, int _padding, int _reserved, byte[] _dataA, byte[] _dataB) {
		fontInfo[_idx + 3] = _padding;
		fontInfo[_idx + 6] = 0;
		dataBlocksA[_idx] = _dataA;
		soundData[_idx] = _dataB;
		int tileset = _resId - 15;
		loadTileset(tileset, _resId);
		fontInfo[_idx + 9] = tileset;
		fontInfo[_idx + 0] = -2;
	}

	private static final int defaultCharWidth(int _idx) {
		return fontInfo[_idx + 0] == -2 ? getTileWidth(fontInfo[_idx + 9]) : 0;
	}

	/**
	 * For bitmap fonts with a width table, the width is the sum of glyph widths plus one gap
	 * between each pair; e.g. "AB" with widths 5 and 6 and gap 1 gives 12. An empty string gives
	 * minus the gap.
	 */
	public static final int stringWidth2(int _idx, String _text) {
		if (fontInfo[_idx + 0] == -1) {
			return fonts[_idx].stringWidth(_text);
		} else {
			if (dataBlocksA[_idx] == null) {
				return _text.length() * defaultCharWidth(_idx);
			} else {
				int width = (_text.length() - 1) * fontInfo[_idx + 3];

				for (int index = _text.length(); --index >= 0;) {
					width += charWidth2(_idx, _text.charAt(index));
				}

				return width;
			}
		}
	}

	private static int charWidth2(int _idx, char _ch) {
		if (fontInfo[_idx + 0] == -1) {
			return fonts[_idx].charWidth(_ch);
		} else if (dataBlocksA[_idx] == null) {
			return defaultCharWidth(_idx);
		} else {
			int idx;
			// Characters with no glyph add zero width. Table entries are signed bytes.
			return (idx = charIndex(_idx, _ch)) != -1 ? dataBlocksA[_idx][idx] : 0;
		}
	}

	public static final int fontHeight(int _idx) {
		if (fontInfo[_idx + 0] == -1) {
			return fonts[_idx].getHeight();
		} else {
			return fontInfo[_idx + 0] == -2 ? getTileHeight(fontInfo[_idx + 9]) : 0;
		}
	}

	/**
	 * With a map table, only codes 0..length-1 past space are valid, and the unsigned entry is the
	 * glyph. Without one, any char at or above space maps straight through, e.g. 'A' (65) to 33.
	 */
	private static final int charIndex(int _idx, char _ch) {
		int code;
		if (soundData[_idx] != null) {
			code = _ch - 32;
			if (code >= 0 && code < soundData[_idx].length) {
				return soundData[_idx][code] & 255;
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
			int halfHeight;
			// MIDP Graphics.drawString rejects VCENTER (2), so it is turned into TOP (16) after
			// raising y by half the font height.
			if ((anchor & 2) != 0) {
				halfHeight = fontHeight(fontIndex) >> 1;
				y -= halfHeight;
				anchor = anchor & -3 | 16;
			}

			g.setFont(fonts[fontIndex]);
			g.drawString(text, x, y, anchor);
		} else {
			// Bitmap text moves x and y itself for RIGHT (8), HCENTER (1), BOTTOM (32), BASELINE
			// (64) and VCENTER (2), then draws each glyph from its top-left corner.
			if ((anchor & 8) != 0) {
				x -= stringWidth2(fontIndex, text);
			} else if ((anchor & 1) != 0) {
				x -= stringWidth2(fontIndex, text) >> 1;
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
						x += charWidth2(fontIndex, ch) + fontInfo[fontIndex + 3];
					} else {
						drawFrame(fontInfo[fontIndex + 9], g, glyph, x, y);
						x += fontInfo[fontIndex + 3];
						x = dataBlocksA[fontIndex] == null ? x + defaultCharWidth(fontIndex) : x + dataBlocksA[fontIndex][glyph];
					}
				}
			}
		}

	}

	/**
	 * Maps resources 62..64 to font slots 0..2, each using tileset resource 15..17, glyph width
	 * table 77..79 and the shared map table 76.
	 */
	public static final int ensureTileset(int index) {
		int fontIdx = index - 62;
		if (fontInfo[fontIdx + 0] == 0) {
			try {
				InputStream stream;
				if ((stream = openResource(index)) != null) {
					stream.close();
				} else if (index == 62) {
					initFont(fontIdx, 15, 1, 0, loadResourceBytes(77), loadResourceBytes(76));
				} else if (index == 63) {
					initFont(fontIdx, 16, 0, 0, loadResourceBytes(78), loadResourceBytes(76));
				} else if (index == 64) {
					initFont(fontIdx, 17, 0, 0, loadResourceBytes(79), loadResourceBytes(76));
				}
			} catch (Exception ignored) {
			}
		}

		return fontIdx;
	}

	private static int readInt2(InputStream in) throws IOException {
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
		if (players[idx] != null) {
			try {
				Player plr = (Player) players[idx];
				plr.stop();
				plr.deallocate();
				plr.close();
			} catch (Exception ignored) {
			}
		}

		players[idx] = null;
		packedData[idx] = 0;
	}

	/**
	 * Stores the request in shared statics and wakes any thread waiting on gameThread's monitor.
	 * gameThread must already exist, which loadSound ensures, or the synchronized block throws.
	 * mode is not read.
	 */
	private static void requestSound(int soundId, int mode) {
		frameCounter = soundId;
		currentState = -1;
		synchronized (gameThread) {
			gameThread.notify();
		}

	}

	private static void stopPlayer(int idx) {
		if (players[idx] != null) {
			try {
				((Player) players[idx]).stop();
			} catch (Exception ignored) {
			}
		}

		if (currentPlayer == idx) {
			currentPlayer = -1;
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
		if (packedData[soundIdx] == 0) {
			if (gameThread == null) {
				frameCounter = -1;
				gameThread = new Thread(new EventPump());
				gameThread.start();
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
						Player player = Manager.createPlayer(openResource(resId), "audio/midi");
						players[soundIdx] = player;
					} catch (Exception ignored) {
					}
				}
				packedData[soundIdx] = (byte) loaded;
			} catch (Exception ignored) {
			}
		}

		return soundIdx;
	}

	public static final int getFrameId(int animIdx, int frame) {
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
	 * Appends one block: an int stored in a new mapHeights entry, then frameCount frames, each
	 * with signed x and y offset bytes, an int length and the image bytes. Earlier blocks are kept
	 * by copying into larger arrays, so frame numbers keep counting across blocks.
	 */
	private static final void readImageFrames(int fontIdx, DataInputStream in, int frameCount) {
		try {
			int imageCount = spriteImages[fontIdx] != null ? spriteImages[fontIdx].length : 0;
			int offsetCount = frameOffsets[fontIdx] != null ? frameOffsets[fontIdx].length : 0;
			int blockCount = mapHeights[fontIdx] != null ? mapHeights[fontIdx].length : 0;
			if (spriteImages[fontIdx] == null) {
				spriteImages[fontIdx] = new Image[frameCount];
				frameOffsets[fontIdx] = new short[frameCount << 2];
				mapHeights[fontIdx] = new int[1];
			} else {
				Image[] grownImages = new Image[imageCount + frameCount];
				java.lang.System.arraycopy(spriteImages[fontIdx], 0, grownImages, 0, imageCount);
				spriteImages[fontIdx] = grownImages;
				short[] grownOffsets = new short[offsetCount + (frameCount << 2)];
				java.lang.System.arraycopy(frameOffsets[fontIdx], 0, grownOffsets, 0, offsetCount);
				frameOffsets[fontIdx] = grownOffsets;

				int[] grownBlocks = new int[blockCount + 1];
				java.lang.System.arraycopy(mapHeights[fontIdx], 0, grownBlocks, 0, blockCount);
				mapHeights[fontIdx] = grownBlocks;
			}

			mapHeights[fontIdx][blockCount] = in.readInt();

			for (int frame = 0; frame < frameCount; ++frame) {
				frameOffsets[fontIdx][offsetCount + (frame << 2) + 2] = (short) in.readByte();
				frameOffsets[fontIdx][offsetCount + (frame << 2) + 3] = (short) in.readByte();
				byte[] imageBytes = new byte[in.readInt()];
				in.readFully(imageBytes);
				spriteImages[fontIdx][imageCount + frame] = Image.createImage(imageBytes, 0, imageBytes.length);
				// Width and height come from the decoded image, not from the stream.
				frameOffsets[fontIdx][offsetCount + (frame << 2)] = (short) spriteImages[fontIdx][imageCount + frame].getWidth();
				frameOffsets[fontIdx][offsetCount + (frame << 2) + 1] = (short) spriteImages[fontIdx][imageCount + frame].getHeight();
			}

		} catch (Throwable error) {
			// Passes the error to rethrowUnchecked and throws what it returns, so read failures
			// reach ensureSprite's catch.
			throw rethrowUnchecked(error);
		}
	}

	private static void drawFrame(int spriteId, Graphics g, int frame, int x, int y) {
		// "SPR3" sprites are drawn untransformed at their offsets
		if (levelThresholds[spriteId + 0] == 1397772851) {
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
			shiftX = -(levelThresholds[spriteId + 15] - width + offsetX);
			break;
		case 4:
		case 6:
			shiftX = offsetY;
			break;
		case 5:
		case 7:
			shiftX = -(levelThresholds[spriteId + 30] - height + offsetY);
			break;
		default:
			shiftX = offsetX;
			break;
		}

		int shiftY;
		switch (transform) {
		case 1:
		case 3:
			shiftY = -(levelThresholds[spriteId + 30] - height + offsetY);
			break;
		case 4:
		case 5:
			shiftY = offsetX;
			break;
		case 6:
		case 7:
			shiftY = -(levelThresholds[spriteId + 15] - width + offsetX);
			break;
		default:
			shiftY = offsetY;
			break;
		}

		drawImageRegion(g, spriteImages[spriteId][frame], 0, 0, spriteImages[spriteId][frame].getWidth(), spriteImages[spriteId][frame].getHeight(), transform, x - shiftX, y - shiftY, 20);
	}

	private static int getSpriteWidth(int idx) {
		return levelThresholds[idx + 15];
	}

	private static int getSpriteHeight(int idx) {
		return levelThresholds[idx + 30];
	}

	/**
	 * The sprite header gives the frame count per block, then the sprite's full width and height.
	 * Blocks are read for as long as each one is preceded by its marker. Any other header value is
	 * still stored, so it is never read again and no frames exist.
	 */
	private static int ensureSprite(int id) {
		int spriteIdx = id - 37;
		if (levelThresholds[spriteIdx + 0] == 0) {
			try {
				InputStream stream = openResource(id);
				levelThresholds[spriteIdx + 0] = readInt2(stream);
				if (levelThresholds[spriteIdx + 0] == 1397772851) {
					DataInputStream data = new DataInputStream(stream);
					int frameCount = data.readUnsignedShort();
					levelThresholds[spriteIdx + 15] = data.readUnsignedShort();
					levelThresholds[spriteIdx + 30] = data.readUnsignedShort();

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
		levelThresholds[spriteIdx + 0] = 0;
		frameOffsets[spriteIdx] = null;
		spriteImages[spriteIdx] = null;
		mapHeights[spriteIdx] = null;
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
			while (stringWidth2(fontIdx, word = text.substring(start, end)) > maxWidth) {
				--end;
			}

			int gap = lineWidth > 0 ? charWidth2(fontIdx, ' ') + (spacing << 1) : 0;
			if (lineWidth + gap + stringWidth2(fontIdx, word) > maxWidth) {
				sb.append('\n');
				lineWidth = 0;
			}

			if (lineWidth > 0) {
				sb.append(' ');
				lineWidth += gap;
			}

			sb.append(word);
			lineWidth += stringWidth2(fontIdx, word);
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
			while (stringWidth2(fontIdx, word = text.substring(start, end)) > maxWidth) {
				--end;
			}

			int gap = lineWidth > 0 ? charWidth2(fontIdx, ' ') + (spacing << 1) : 0;
			if (lineWidth + gap + stringWidth2(fontIdx, word) > maxWidth) {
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
			lineWidth += stringWidth2(fontIdx, word);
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

			String wrapped = wrapText(text.substring(lineStart, lineEnd), fontIdx, maxWidth);
			sb.append(wrapped);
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

	private static String formatTwo(String format, int v1, int v2) {
		return formatThree(format, Integer.toString(v1), Integer.toString(v2));
	}

	public static final String formatThree(String format, String a1, String a2) {
		return replaceAll(replaceAll(replaceAll(format, "%%", "%"), "%1", a1), "%2", a2);
	}

	/**
	 * The header word only marks the slot as loaded. The grid size comes from frameDelays
	 * (columns) and frameCounts (rows), and the tile size is the image size divided by them; e.g.
	 * a 64×32 image with 8 columns and 2 rows gives 8×16 tiles. A zero count throws inside the try
	 * and leaves the slot half set.
	 */
	private static final void loadTileset(int idx, int resId) {
		try {
			InputStream stream = openResource(resId);
			tileStrips[idx + 0] = readInt2(stream);
			stream.close();
			loadImage(resId, resId);
			int columns = frameDelays[idx];
			int rows = frameCounts[idx];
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
		drawImageScaled(tileStrips[idx + 110], g, srcX, srcY, tileStrips[idx + 66], tileStrips[idx + 88], x, y, 20);
	}

	public static final int ensureTile(int idx) {
		int tileIdx = idx - 15;
		if (tileStrips[tileIdx + 0] == 0) {
			loadTileset(tileIdx, idx);
		}

		return tileIdx;
	}

	/**
	 * Each argument is written to two fields: mode to menuMode and mapWidth, and center to centerX
	 * and fadeStep.
	 */
	private static void setViewport(int mode, int center) {
		menuMode = mode;
		centerX = center;
		mapWidth = mode;
		fadeStep = center;
	}

}
