/*
 * ResourceTool: makes the placeholder resources of the dice saloon game.
 *
 * This program is no part of the game. It writes every file under src/main/resources from
 * scratch: images and tilesets (PNG), the three glyph sheets rendered from DejaVu Sans with their
 * character map and width tables, the SPR3 sprites, composite frames and animations of the five
 * characters, the world map, the campaign level table, three MIDI tunes and the five string
 * tables (read from tools/resources/strings/xx.txt, one "NNN<TAB>text" line per index, "\n" for
 * a line break, "\_" for a no-break space). The art is blank: every image, tile and sprite frame
 * is a flat fill of its size, with a digit or letter only where frames must be told apart (die
 * faces, soft keys and option buttons); map nodes and characters differ by colour. The output is
 * the same on every run (no timestamps).
 *
 * Run from the repository root:  java tools/resources/ResourceTool.java
 * Needs only JDK 17 and /usr/share/fonts/truetype/dejavu/DejaVuSans.ttf (fonts-dejavu-core).
 */

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.ArrayList;
import java.util.Arrays;
import javax.imageio.ImageIO;

public class ResourceTool {

    static final Path OUT = Paths.get("src/main/resources");
    static final Path STRINGS = Paths.get("tools/resources/strings");
    static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";

    /** File names of resources 0..79 (GameMidlet resource table without the "/"); "-" = none. */
    static final String[] NAMES = ("a b c d e f g h i j k l m n o p q r s t u v w x y z 0 1 2 3 4 5 6 7 8 9 ! _ $ @"
            + " ab bb cb db eb fb gb hb ib jb kb lb mb nb ob pb qb rb sb tb ub vb - - - wb xb yb zb 0b 1b 2b"
            + " 3b 4b 5b 6b 7b 8b 9b !b").split(" ");

    /** Grid of tilesets 15..36 (columns, rows), as tilesetColumns / tilesetRows in the game. */
    static final int[] COLS = {14, 14, 14, 3, 7, 6, 7, 14, 3, 2, 2, 11, 2, 2, 3, 2, 2, 2, 7, 2, 2, 5};
    static final int[] ROWS = {8, 8, 8, 1, 6, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 1};

    /** The 112 glyphs of the font sheets, in sheet order. Other codes share one of these. */
    static final String GLYPHS = " !\"'()*+,-./0123456789:;<=>?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
            + "\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3"
            + "\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u00ff\u00df\u00bf\u00a1\u00c4\u00d6\u00dc\u00c9\u00c0\u00c8";
    /** Look-alikes: each char of SHARED_FROM is drawn with the glyph of the same position in SHARED_TO. */
    static final String SHARED_FROM = "\u00c1\u00c2\u00c3\u00c5\u00c7\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1"
            + "\u00d2\u00d3\u00d4\u00d5\u00d9\u00da\u00db\u00dd\u00e3\u00f5\u00fd\u00a0\u00ab\u00bb\u00b7`^~_{}[]\\|";
    static final String SHARED_TO = "AAAACEEIIIINOOOOUUUYaoy \"\".''--()()/l";
    /** Font sheets 62..64: pixel size, cell width, cell height, baseline row, colour, pen gap. */
    static final int[][] FONTS = {{9, 9, 12, 10, 0xFFEFC8, 1}, {9, 9, 12, 10, 0x2A1A08, 0}, {8, 8, 10, 8, 0xFFFFFF, 0}};
    static final String[] LANGS = {"en", "de", "fr", "it", "es"};
    static final int STRING_COUNT = 286;

    static Font sans;
    static Font bold;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        sans = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + "DejaVuSans.ttf"));
        bold = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + "DejaVuSans-Bold.ttf"));
        Files.createDirectories(OUT);
        images();
        tilesets();
        fonts();
        characters();
        worldMap();
        midi();
        strings();
        System.out.println("wrote resources to " + OUT);
    }

    // ---------------------------------------------------------------- helpers

    interface Output {
        void write(DataOutputStream out) throws IOException;
    }

    /** Writes resource id from what o writes (big-endian, as DataInputStream reads it). */
    static void binary(int id, Output o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        o.write(new DataOutputStream(bytes));
        Files.write(OUT.resolve(NAMES[id]), bytes.toByteArray());
    }

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static Graphics2D graphics(BufferedImage b) {
        Graphics2D g = b.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        return g;
    }

    static Color rgb(int c) {
        return new Color(c, (c >>> 24) != 0);
    }

    static void fill(Graphics2D g, int c, int x, int y, int w, int h) {
        g.setColor(rgb(c));
        g.fillRect(x, y, w, h);
    }

    /** Draws text centred on (cx, cy) with a small DejaVu font, as a placeholder mark. */
    static void mark(Graphics2D g, String s, int cx, int cy, int size, int c) {
        g.setFont(bold.deriveFont((float) size));
        FontMetrics fm = g.getFontMetrics();
        g.setColor(rgb(c));
        g.drawString(s, cx - fm.stringWidth(s) / 2, cy + (fm.getAscent() - fm.getDescent()) / 2);
    }

    /** Saves a PNG: RGB when every pixel is opaque, else RGBA. */
    static void save(int id, BufferedImage b) throws IOException {
        int[] pixels = b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
        BufferedImage out = b;
        if (Arrays.stream(pixels).allMatch(c -> c >>> 24 == 255)) {
            out = new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_RGB);
            out.getGraphics().drawImage(b, 0, 0, null);
        }
        ImageIO.write(out, "png", OUT.resolve(NAMES[id]).toFile());
    }

    static byte[] png(BufferedImage b) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(b, "png", out);
        return out.toByteArray();
    }

    /**
     * Writes resource id as cols x rows cells of tw x th pixels: cell i a flat fill of
     * colours[i % colours.length], with marks[i], where there is one, on it in the colour ink.
     */
    static void sheet(int id, int cols, int rows, int tw, int th, int[] colours, int ink, String... marks) throws IOException {
        BufferedImage b = image(cols * tw, rows * th);
        Graphics2D g = graphics(b);
        for (int i = 0; i < cols * rows; i++) {
            fill(g, colours[i % colours.length], i % cols * tw, i / cols * th, tw, th);
            if (i < marks.length) {
                mark(g, marks[i], i % cols * tw + tw / 2, i / cols * th + th / 2, Math.min(9, Math.min(tw, th) - 2), ink);
            }
        }
        save(id, b);
    }

    static void tiles(int id, int tw, int th, int[] colours, int ink, String... marks) throws IOException {
        sheet(id, COLS[id - 15], ROWS[id - 15], tw, th, colours, ink, marks);
    }

    static void tiles(int id, int tw, int th, int... colours) throws IOException {
        tiles(id, tw, th, colours, 0);
    }

    // ---------------------------------------------------------------- images 0-14

    /** Width, height and colour of images 0-14; 14 is the translucent "disabled" overlay. */
    static final int[][] IMAGES = {{76, 64, 0x6CA8E0}, {76, 64, 0xE89850}, {76, 64, 0x283868}, {96, 64, 0xFFFFFF},
        {104, 40, 0x3A2410}, {80, 24, 0x8A5A2A}, {80, 64, 0x247A3C}, {128, 149, 0x2A1A0C}, {8, 8, 0x808080},
        {64, 149, 0x7A1C0C}, {128, 40, 0x4A2A10}, {118, 36, 0x3A2410}, {32, 24, 0xF8F4E8}, {8, 8, 0xFFE070},
        {36, 24, 0xA0202020}};

    static void images() throws IOException {
        for (int id = 0; id < IMAGES.length; id++) {
            sheet(id, 1, 1, IMAGES[id][0], IMAGES[id][1], new int[] {IMAGES[id][2]}, 0);
        }
    }

    // ---------------------------------------------------------------- tilesets 18-36

    static final int DIE = 0xF8F4E8;
    static final int INK = 0x202020;
    static final int BUTTON = 0x6A4420;
    static final int GOLD = 0xFFE070;

    static void tilesets() throws IOException {
        // page arrows, map cells (one plain tile)
        tiles(18, 8, 8, 0x802010);
        tiles(19, 12, 12, 0x4C9A3C);
        // soft keys by frame: next, back, no, ok, help, change
        tiles(20, 14, 14, new int[] {BUTTON}, GOLD, "N", "B", "X", "O", "H", "C");
        // table dice 1-6 and the translucent "chosen" overlay
        tiles(21, 12, 12, new int[] {DIE, DIE, DIE, DIE, DIE, DIE, 0x80FFD020}, INK, "1", "2", "3", "4", "5", "6");
        // option buttons; 3-5 owned tricks, 6 raise (the game prints "*n" on it), 10 the bid
        // (the game draws on it), 11 pot
        tiles(22, 24, 24, new int[] {BUTTON}, GOLD, "T", "S", "D", "1", "2", "3", "", "K", "L", "X", "", "", "B", "A");
        // tumbling die
        tiles(23, 16, 16, new int[] {DIE}, INK, "1", "2", "3");
        // corners of the speech bubble, the selected menu row and the selection frame
        tiles(24, 4, 4, 0xE0E0C0);
        tiles(25, 6, 6, 0xF9EA57);
        tiles(35, 4, 4, 0xF9EA57);
        // map nodes: closed, open, won, current open/won, blinking open, blinking won, selection
        tiles(26, 12, 12, 0x909090, 0xFFF080, 0x40C040, 0xFFA020, 0x20E020, 0xFFFFC0, 0xC0A040, 0x90FF90, 0x208020,
                0xFF3030, 0x3060FF);
        // star per opponent, coin; reward marker: not yet, taken; money, points, marker on counted dice
        tiles(27, 8, 8, 0xFFE040, 0xF0C030);
        tiles(28, 6, 6, 0xFF4040, 0x707070);
        tiles(29, 10, 10, 0xF0C030, 0x1A3A8A, 0x60FF60);
        // left / right arrows, also the wide back / OK buttons
        tiles(30, 16, 24, new int[] {BUTTON}, GOLD, "B", "O");
        // bubble pointer above / below the bubble, value arrows up / down
        tiles(31, 8, 6, 0xE0E0C0);
        tiles(32, 8, 6, GOLD);
        // small dice 1-6 and the translucent "hidden" overlay
        tiles(33, 10, 10, new int[] {DIE, DIE, DIE, DIE, DIE, DIE, 0x90000000}, INK, "1", "2", "3", "4", "5", "6");
        // dice cup: closed, lifted
        tiles(34, 20, 20, 0x7A4A1A, 0x5A3410);
        // portraits of characters 0-4
        tiles(36, 24, 24, BODY);
    }

    // ---------------------------------------------------------------- fonts 15-17, 76-79

    static int glyphOf(char c) {
        int i = GLYPHS.indexOf(c);
        if (i < 0 && SHARED_FROM.indexOf(c) >= 0) {
            i = GLYPHS.indexOf(SHARED_TO.charAt(SHARED_FROM.indexOf(c)));
        }
        return i;
    }

    static void fonts() throws IOException {
        if (GLYPHS.length() != 112 || SHARED_FROM.length() != SHARED_TO.length()) {
            throw new IllegalStateException("glyph tables");
        }
        byte[] map = new byte[224];
        for (int code = 32; code < 256; code++) {
            int g = glyphOf((char) code);
            map[code - 32] = (byte) (g < 0 ? GLYPHS.indexOf('?') : g);
        }
        binary(76, out -> out.write(map));
        for (int k = 0; k < 3; k++) {
            int[] f = FONTS[k];
            int cw = f[1];
            int ch = f[2];
            Font font = sans.deriveFont((float) f[0]);
            BufferedImage sheet = image(14 * cw, 8 * ch);
            byte[] widths = new byte[112];
            for (int i = 0; i < 112; i++) {
                char c = GLYPHS.charAt(i);
                BufferedImage t = image(3 * cw, 3 * ch);
                Graphics2D g = graphics(t);
                g.setFont(font);
                g.setColor(rgb(0xFF000000 | f[4]));
                g.drawString(String.valueOf(c), cw, ch + f[3]);
                int advance = g.getFontMetrics().charWidth(c);
                int x0 = 99;
                int x1 = -99;
                for (int y = 0; y < t.getHeight(); y++) {
                    for (int x = 0; x < t.getWidth(); x++) {
                        if ((t.getRGB(x, y) >>> 24) != 0) {
                            if (y < ch || y >= 2 * ch) {
                                throw new IllegalStateException("glyph " + c + " does not fit font " + (62 + k));
                            }
                            x0 = Math.min(x0, x - cw);
                            x1 = Math.max(x1, x - cw);
                        }
                    }
                }
                if (x1 - x0 >= cw) {
                    throw new IllegalStateException("glyph " + c + " is wider than font " + (62 + k));
                }
                int shift = x0 < 0 ? -x0 : (x1 >= cw ? cw - 1 - x1 : 0);
                for (int y = 0; y < ch; y++) {
                    for (int x = 0; x < cw; x++) {
                        int sx = cw + x - shift;
                        if (sx >= 0 && sx < t.getWidth()) {
                            sheet.setRGB(i % 14 * cw + x, i / 14 * ch + y, t.getRGB(sx, ch + y));
                        }
                    }
                }
                int inkEnd = x1 < -90 ? 0 : x1 + shift + 1;
                int w = f[5] == 1 ? Math.max(advance - 1, inkEnd) : Math.max(advance, inkEnd + 1);
                widths[i] = (byte) Math.max(1, w);
            }
            save(15 + k, sheet);
            binary(77 + k, out -> out.write(widths));
        }
    }

    // ---------------------------------------------------------------- characters 37-61

    static final int[] BODY = {0xB03020, 0x284890, 0x3C7A2C, 0x8A3C9A, 0xA0703C};
    /** Sub-frames: body frame and head frame of each of the 7 poses. */
    static final int[][] POSES = {{0, 0}, {0, 1}, {0, 2}, {1, 2}, {2, 3}, {3, 2}, {0, 4}};
    /** Animation sequences 0..6 as sub-frame lists: idle, fidget, talk, raise, win, accuse, bust. */
    static final String[] SEQUENCES = {"0", "011110", "2200", "3322", "444000", "555222", "6"};
    static final int W = 28;
    static final int H = 26;

    static void characters() throws IOException {
        for (int c = 0; c < 5; c++) {
            // characters 0 and 1 face sideways: their box lies on its side
            int w = c < 2 ? H : W;
            int h = c < 2 ? W : H;
            BufferedImage box = image(w, h);
            fill(graphics(box), BODY[c], 0, 0, w, h);
            sprite(37 + 3 * c, new BufferedImage[] {box, box, box, box});
            sprite(38 + 3 * c, new BufferedImage[] {box, box, box, box, box});
            sprite(39 + 3 * c, new BufferedImage[] {box});
            frames(c, w, h);
            animation(c);
        }
    }

    /** SPR3 sprite: one FDAT block holding every frame, offsets 0, frames the full sprite size. */
    static void sprite(int id, BufferedImage[] frames) throws IOException {
        binary(id, out -> {
            out.writeInt(0x53505233);
            out.writeShort(frames.length);
            out.writeShort(frames[0].getWidth());
            out.writeShort(frames[0].getHeight());
            out.writeInt(0x46444154);
            out.writeInt(0);
            for (BufferedImage f : frames) {
                byte[] data = png(f);
                out.writeShort(0); // offsetX, offsetY
                out.writeInt(data.length);
                out.write(data);
            }
            out.writeInt(0);
        });
    }

    /** Composite frame file 52 + c: images 3c..3c+2, one sub-frame per pose (hat, head, body). */
    static void frames(int c, int w, int h) throws IOException {
        binary(52 + c, out -> {
            out.write(new byte[] {(byte) w, (byte) h, 3, (byte) POSES.length, (byte) (3 * c), (byte) (3 * c + 1), (byte) (3 * c + 2)});
            for (int[] pose : POSES) {
                out.writeByte(3);
                for (int[] part : new int[][] {{0, 2}, {pose[1], 1}, {pose[0], 0}}) {
                    out.writeInt(0); // offsetY, offsetX
                    out.writeShort(part[0]);
                    out.writeShort(part[1]);
                }
            }
            out.write(new byte[2 + 8 * POSES.length]);
        });
    }

    static void animation(int c) throws IOException {
        binary(57 + c, out -> {
            String data = String.join("", SEQUENCES);
            out.writeShort(SEQUENCES.length);
            out.writeShort(data.length());
            int offset = 0;
            for (String q : SEQUENCES) {
                out.writeShort(q.length());
                out.writeShort(offset);
                offset += q.length();
            }
            for (char d : data.toCharArray()) {
                out.writeByte(d - '0');
            }
        });
    }

    // ---------------------------------------------------------------- map 65-67

    /**
     * Campaign nodes: grid column, grid row, game type, stake, rule, reward trick, largest raise,
     * then per opponent "money/character/personality". Grid cells are 3 map tiles apart.
     */
    static final String[] LEVELS = {
        "0 0 1 10 0 -1 2 100/0/0", "1 0 0 10 0 -1 2 100/1/0", "2 0 2 10 -1 -1 2 100/2/0",
        "2 1 1 10 -1 0 2 120/3/0 120/1/0", "3 0 0 15 0 -1 2 150/3/0 150/0/0", "4 0 1 20 0 -1 2 200/2/1",
        "5 0 2 20 400 -1 2 200/1/1", "6 0 0 20 -1 -1 3 150/2/1 150/3/0", "6 1 1 25 -1 -1 3 200/0/1 200/1/1",
        "6 2 2 30 0 -1 3 300/3/1 300/2/1", "5 2 0 30 600 -1 3 300/1/1 300/0/1",
        "4 2 1 40 -1 -1 3 300/2/1 300/3/1", "4 3 2 40 0 -1 3 400/0/1",
        "5 3 0 50 -1 -1 3 300/1/1 300/2/1 300/3/1", "3 2 2 50 0 -1 3 500/0/1 500/1/1",
        "2 2 1 50 0 -1 3 500/3/1 500/2/1", "1 2 0 60 1200 -1 3 600/2/1 600/0/1",
        "0 2 2 60 -1 -1 3 400/1/1 400/3/1", "1 3 1 60 -1 -1 3 500/0/2 500/3/1 500/1/1",
        "0 3 0 80 0 -1 3 800/3/1 800/1/1 800/2/1", "0 4 1 80 0 -1 3 800/0/2",
        "1 4 2 80 1600 -1 3 800/2/1 800/3/2", "1 5 0 80 -1 1 3 600/1/2 600/0/1",
        "2 4 1 100 -1 -1 3 600/3/2 600/2/1", "3 4 0 100 0 -1 3 1000/1/2 1000/0/2",
        "4 4 2 100 0 -1 4 1000/2/2", "5 4 1 100 0 -1 4 1000/3/2 1000/1/2 1000/0/1",
        "6 4 0 120 2400 -1 4 1200/0/2 1200/2/2", "6 5 2 150 -1 -1 4 1000/1/2 1000/3/2",
        "6 6 1 150 0 -1 4 1500/2/2 1500/0/2", "5 6 0 150 -1 -1 4 1000/3/2 1000/1/2 1000/2/1",
        "5 7 2 150 3000 -1 4 1500/0/2", "4 6 2 200 0 -1 4 2000/1/2 2000/2/2",
        "3 6 1 200 4000 -1 4 2000/3/2 2000/0/2", "3 5 0 200 -1 -1 4 1500/2/2 1500/1/2",
        "2 6 0 200 0 -1 4 2000/0/2 2000/3/2 2000/1/2", "1 6 2 250 -1 -1 4 1500/2/2 1500/1/2",
        "0 6 1 250 0 -1 4 2500/3/2 2500/0/2", "0 7 0 250 5000 -1 4 2500/1/2 2500/2/2",
        "0 8 2 300 0 -1 4 3000/0/2 3000/3/2", "1 8 1 300 -1 -1 4 2000/2/2 2000/1/2 2000/3/2",
        "1 7 2 300 -1 2 4 2500/0/2 2500/3/2", "2 8 0 400 -1 -1 4 2500/3/2 2500/2/2",
        "3 8 1 400 0 -1 4 4000/1/2 4000/0/2", "3 7 2 400 8000 -1 4 4000/2/2",
        "4 8 0 500 -1 -1 5 3000/0/2 3000/1/2 3000/3/2", "5 8 1 500 -1 -1 5 3000/2/2 3000/3/2 3000/0/2",
        "6 8 2 600 -1 -1 5 4000/0/2 4000/1/2 4000/2/2",
    };
    /** Roads between nodes; each one is an exit in both directions and a drawn path. */
    static final String ROADS = "0-1 1-2 2-3 2-4 4-5 5-6 6-7 7-8 8-9 9-10 10-11 11-12 12-13 11-14 14-15 15-16 16-17"
            + " 16-18 17-19 19-20 20-21 21-22 21-23 23-24 24-25 25-26 26-27 27-28 28-29 29-30 30-31 30-32 32-33"
            + " 33-34 33-35 35-36 36-37 37-38 38-39 39-40 40-41 40-42 42-43 43-44 43-45 45-46 46-47";
    static final int START = 0;
    static final int MAP_W = 23;
    static final int MAP_H = 34;

    /** Node position in 16.16 map tiles: column c at 2.5 + 3c, row r at 6.5 + 3r. */
    static int nodeX(int n) {
        return (5 + 6 * field(n, 0)) << 15;
    }

    static int nodeY(int n) {
        return (13 + 6 * field(n, 1)) << 15;
    }

    static int field(int n, int i) {
        return Integer.parseInt(LEVELS[n].split(" ")[i]);
    }

    static void worldMap() throws IOException {
        int n = LEVELS.length;
        String[] roads = ROADS.split(" ");
        byte[] exits = new byte[4 * n];
        Arrays.fill(exits, (byte) -1);
        ArrayList<int[]> curves = new ArrayList<>();
        for (int r = 0; r < roads.length; r++) {
            int a = Integer.parseInt(roads[r].split("-")[0]);
            int b = Integer.parseInt(roads[r].split("-")[1]);
            int dc = field(b, 0) - field(a, 0);
            int dr = field(b, 1) - field(a, 1);
            if (Math.abs(dc) + Math.abs(dr) != 1) {
                throw new IllegalStateException("road " + roads[r] + " joins no neighbours");
            }
            int dir = dr < 0 ? 0 : dc > 0 ? 1 : dr > 0 ? 2 : 3;
            if (exits[4 * a + dir] != -1 || exits[4 * b + (dir + 2) % 4] != -1) {
                throw new IllegalStateException("exit used twice: " + roads[r]);
            }
            exits[4 * a + dir] = (byte) b;
            exits[4 * b + (dir + 2) % 4] = (byte) a;
            int ax = nodeX(a);
            int ay = nodeY(a);
            int bx = nodeX(b);
            int by = nodeY(b);
            // S-shaped cubic Bezier; its ends are exactly the node coordinates
            int bend = (r % 2 == 0 ? 1 : -1) * 26214;
            int px = dr * bend;
            int py = -dc * bend;
            int[] curve = {ax, ay, ax + (bx - ax) / 3 + px, ay + (by - ay) / 3 + py,
                ax + 2 * (bx - ax) / 3 - px, ay + 2 * (by - ay) / 3 - py, bx, by, 0};
            // the game draws stored * 34734 >> 16 dots and divides by (dots - 2)
            int dots = 13;
            curve[8] = (dots * 65536 + 34733) / 34734;
            if ((curve[8] * 34734 >> 16) != dots) {
                throw new IllegalStateException("point count");
            }
            curves.add(curve);
        }
        // map cell value v shows tile v - 1 of tileset 19 (0 = empty)
        binary(65, out -> {
            out.writeShort(256);
            for (int v = 0; v < 256; v++) {
                out.writeByte(v <= 42 ? v : 0);
            }
        });

        // every cell shows the one plain map tile
        byte[] cells = new byte[MAP_W * MAP_H];
        Arrays.fill(cells, (byte) 1);
        binary(66, out -> {
            out.writeShort(MAP_W);
            out.writeShort(MAP_H);
            out.write(cells);
        });
        binary(67, out -> {
            out.writeByte(START);
            out.writeByte(n);
            for (int k = 0; k < n; k++) {
                String[] f = LEVELS[k].split(" ");
                out.writeInt(nodeX(k));
                out.writeInt(nodeY(k));
                out.writeByte(Integer.parseInt(f[2]));
                out.writeShort(Integer.parseInt(f[3]));
                out.writeInt(Integer.parseInt(f[4]));
                out.writeByte(Integer.parseInt(f[5]));
                out.writeByte(Integer.parseInt(f[6]));
                out.writeByte(f.length - 7);
                for (int o = 7; o < f.length; o++) {
                    String[] p = f[o].split("/");
                    out.writeInt(Integer.parseInt(p[0]));
                    out.writeByte(Integer.parseInt(p[1]));
                    out.writeByte(Integer.parseInt(p[2]));
                }
            }
            out.write(exits);
            out.writeByte(curves.size());
            for (int[] c : curves) {
                for (int i = 0; i < 8; i++) {
                    out.writeInt(c[i]);
                }
                out.writeByte(c[8]);
            }
        });
    }

    // ---------------------------------------------------------------- music 68-70

    /** Tunes as "note:eighths" (MIDI note numbers, 0 = rest), tempo in beats per minute, program. */
    static final String[][] TUNES = {
        {"132", "25", "60:1 64:1 67:1 72:2 67:1 69:1 67:1 64:2 65:1 64:1 62:1 60:1 62:1 64:1 60:4"},
        {"100", "22", "62:2 65:1 69:2 69:1 67:1 65:1 64:2 62:1 64:1 65:2 62:2 60:2 62:6"},
        {"116", "0", "57:1 60:1 62:1 63:1 64:2 67:1 64:1 62:1 60:1 57:2 60:1 62:1 57:4"},
    };

    static void midi() throws IOException {
        for (int t = 0; t < 3; t++) {
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            int tempo = 60000000 / Integer.parseInt(TUNES[t][0]);
            track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
            track.write(new byte[] {0, (byte) 0xC0, (byte) Integer.parseInt(TUNES[t][1])});
            int wait = 0;
            for (String note : TUNES[t][2].split(" ")) {
                int key = Integer.parseInt(note.split(":")[0]);
                int ticks = 48 * Integer.parseInt(note.split(":")[1]);
                if (key == 0) {
                    wait += ticks;
                    continue;
                }
                varLength(track, wait);
                track.write(new byte[] {(byte) 0x90, (byte) key, 96});
                varLength(track, ticks);
                track.write(new byte[] {(byte) 0x80, (byte) key, 64});
                wait = 0;
            }
            varLength(track, wait);
            track.write(new byte[] {(byte) 0xFF, 0x2F, 0});
            binary(68 + t, out -> {
                out.writeBytes("MThd");
                out.writeInt(6);
                out.writeShort(0);
                out.writeShort(1);
                out.writeShort(96);
                out.writeBytes("MTrk");
                out.writeInt(track.size());
                track.writeTo(out);
            });
        }
    }

    static void varLength(ByteArrayOutputStream out, int value) {
        int shift = 21;
        while (shift > 0 && (value >> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | (value >> shift) & 0x7F);
        }
        out.write(value & 0x7F);
    }

    // ---------------------------------------------------------------- strings 71-75

    static void strings() throws IOException {
        for (int l = 0; l < LANGS.length; l++) {
            Path file = STRINGS.resolve(LANGS[l] + ".txt");
            String[] texts = new String[STRING_COUNT];
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int tab = line.indexOf('\t');
                int index = Integer.parseInt(line.substring(0, tab));
                if (texts[index] != null) {
                    throw new IllegalStateException(file + ": index " + index + " twice");
                }
                texts[index] = line.substring(tab + 1).replace("\\n", "\n").replace("\\_", "\u00a0");
            }
            for (int i = 0; i < STRING_COUNT; i++) {
                if (texts[i] == null) {
                    throw new IllegalStateException(file + ": index " + i + " missing");
                }
                for (char c : texts[i].replaceAll("%[1-9]", "").toCharArray()) {
                    if (c != '\n' && glyphOf(c) < 0) {
                        throw new IllegalStateException(file + ": index " + i + " has no glyph for '" + c + "'");
                    }
                }
            }
            binary(71 + l, out -> {
                out.writeShort(STRING_COUNT);
                for (String t : texts) {
                    out.writeUTF(t);
                }
            });
        }
    }
}
