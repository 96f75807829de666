/*
 * ResourceTool: makes the placeholder resources of the dice saloon game.
 *
 * This program is no part of the game. It writes every file under src/main/resources from
 * scratch: images and tilesets (PNG), the three glyph sheets rendered from DejaVu Sans with their
 * character map and width tables, the SPR3 sprites, composite frames and animations of the five
 * characters, the world map, the campaign level table, three MIDI tunes and the five string
 * tables (read from tools/resources/strings/xx.txt, one "NNN<TAB>text" line per index, "\n" for
 * a line break, "\_" for a no-break space). The output is the same on every run (fixed seeds, no
 * timestamps).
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
import java.util.Random;
import javax.imageio.ImageIO;

public class ResourceTool {

    static final Path OUT = Paths.get("src/main/resources");
    static final Path STRINGS = Paths.get("tools/resources/strings");
    static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";

    /** File names of resources 0..79 (GameMidlet resource table without the "/"); "-" = none. */
    static final String[] NAMES = ("a b c d e f g h i j k l m n o p q r s t u v w x y z 0 1 2 3 4 5 6 7 8 9 ! _ $ @"
            + " ab bb cb db eb fb gb hb ib jb kb lb mb nb ob pb qb rb sb tb ub vb - - - wb xb yb zb 0b 1b 2b"
            + " 3b 4b 5b 6b 7b 8b 9b !b").split(" ");

    /** Grid of tilesets 15..36 (columns, rows), as spriteSizes / spriteCounts in the game. */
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

    interface Painter {
        void paint(Graphics2D g, int index);
    }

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

    static void oval(Graphics2D g, int c, int x, int y, int w, int h) {
        g.setColor(rgb(c));
        g.fillOval(x, y, w, h);
    }

    /** Draws text centred on (cx, cy) with a small DejaVu font, as a placeholder mark. */
    static void mark(Graphics2D g, String s, int cx, int cy, int size, int c) {
        g.setFont(bold.deriveFont((float) size));
        FontMetrics fm = g.getFontMetrics();
        g.setColor(rgb(c));
        g.drawString(s, cx - fm.stringWidth(s) / 2, cy + (fm.getAscent() - fm.getDescent()) / 2);
    }

    static void triangle(Graphics2D g, int c, int... xy) {
        Polygon p = new Polygon();
        for (int i = 0; i < xy.length; i += 2) {
            p.addPoint(xy[i], xy[i + 1]);
        }
        g.setColor(rgb(c));
        g.fillPolygon(p);
        g.drawPolygon(p);
    }

    /** Pips of a die face 1..6 in a square of size s at (x, y). */
    static void pips(Graphics2D g, int x, int y, int s, int face, int c) {
        int p = Math.max(2, s / 6);
        int[] at = {s / 5, (s - p) / 2, s - s / 5 - p};
        String[] layout = {"11", "0022", "002211", "00022022", "0002112022", "000102202122"};
        String l = layout[face - 1];
        for (int i = 0; i < l.length(); i += 2) {
            fill(g, c, x + at[l.charAt(i) - '0'], y + at[l.charAt(i + 1) - '0'], p, p);
        }
    }

    static void die(Graphics2D g, int x, int y, int s, int face) {
        g.setColor(rgb(0x202020));
        g.fillRoundRect(x, y, s, s, 4, 4);
        g.setColor(rgb(0xF8F4E8));
        g.fillRoundRect(x + 1, y + 1, s - 2, s - 2, 3, 3);
        pips(g, x, y, s, face, 0x202020);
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

    /** Writes resource id as cols x rows cells of tw x th pixels; p paints cell i in cell coordinates. */
    static void sheet(int id, int cols, int rows, int tw, int th, Painter p) throws IOException {
        BufferedImage b = image(cols * tw, rows * th);
        Graphics2D g = graphics(b);
        for (int i = 0; i < cols * rows; i++) {
            Graphics2D cell = (Graphics2D) g.create(i % cols * tw, i / cols * th, tw, th);
            p.paint(cell, i);
            cell.dispose();
        }
        save(id, b);
    }

    static void tiles(int id, int tw, int th, Painter p) throws IOException {
        sheet(id, COLS[id - 15], ROWS[id - 15], tw, th, p);
    }

    static void picture(int id, int w, int h, Painter p) throws IOException {
        sheet(id, 1, 1, w, h, p);
    }

    // ---------------------------------------------------------------- images 0-14

    static void images() throws IOException {
        for (int n = 0; n < 3; n++) {
            int k = n;
            picture(n, 76, 64, (g, i) -> {
                fill(g, new int[] {0x6CA8E0, 0xE89850, 0x283868}[k], 0, 0, 76, 40);
                fill(g, 0x2C5C9C, 0, 40, 76, 24);
                fill(g, 0x5A3A1A, 10 + 12 * k, 22, 26, 18);
                triangle(g, 0x8A2A1A, 6 + 12 * k, 23, 23 + 12 * k, 12, 40 + 12 * k, 23);
                g.setColor(rgb(0xFFE070));
                g.drawRect(0, 0, 75, 63);
                mark(g, "PICTURE " + (k + 1), 38, 53, 8, 0xFFFFFF);
            });
        }
        picture(3, 96, 64, (g, i) -> {
            fill(g, 0xFFFFFF, 0, 0, 96, 64);
            die(g, 14, 6, 24, 5);
            die(g, 58, 10, 24, 3);
            mark(g, "DICE SALOON", 48, 50, 11, 0x8A2A10);
        });
        picture(4, 104, 40, (g, i) -> {
            round(g, 0x3A2410, 0, 2, 104, 36, 10);
            g.setColor(rgb(0xD8A040));
            g.drawRoundRect(2, 4, 99, 31, 8, 8);
            mark(g, "DICE SALOON", 52, 20, 12, 0xFFE070);
        });
        picture(5, 80, 24, (g, i) -> {
            fill(g, 0x4A2E12, 0, 0, 80, 24);
            fill(g, 0x8A5A2A, 1, 1, 78, 22);
            for (int y = 6; y < 24; y += 6) {
                fill(g, 0x6A421C, 1, y, 78, 1);
            }
        });
        picture(6, 80, 64, (g, i) -> {
            oval(g, 0x5A3410, 0, 0, 80, 64);
            oval(g, 0x1E6A34, 4, 4, 72, 56);
            oval(g, 0x247A3C, 12, 10, 56, 44);
        });
        picture(7, 128, 149, (g, i) -> {
            fill(g, 0x2A1A0C, 0, 0, 128, 149);
            for (int y = 0; y < 149; y += 12) {
                fill(g, 0x1C1006, 0, y, 128, 1);
                fill(g, 0x1C1006, (y * 7) % 96 + 16, y, 1, 12);
            }
        });
        picture(8, 8, 8, (g, i) -> fill(g, 0x808080, 0, 0, 8, 8));
        picture(9, 64, 149, (g, i) -> {
            fill(g, 0x7A1C0C, 0, 0, 64, 149);
            for (int x = 0; x < 64; x += 16) {
                fill(g, 0x9A2C14, x, 0, 8, 149);
            }
            fill(g, 0xC21100, 0, 140, 64, 9);
        });
        picture(10, 128, 40, (g, i) -> {
            for (int x = 4; x < 128; x += 14) {
                fill(g, 0x284018, x + 3, 2, 3, 6);
                fill(g, 0x305A20, x, 8, 9, 16);
            }
            fill(g, 0x4A2A10, 0, 24, 128, 16);
            fill(g, 0x7A4A20, 0, 24, 128, 3);
        });
        // rows 0-8 top edge, 9-17 bottom edge, 18-35 middle of the sliced panel
        picture(11, 118, 36, (g, i) -> {
            round(g, 0xC89A50, 0, 0, 118, 18, 8);
            round(g, 0x3A2410, 2, 2, 114, 14, 6);
            fill(g, 0xC89A50, 0, 18, 118, 18);
            fill(g, 0x3A2410, 2, 18, 114, 18);
        });
        picture(12, 32, 24, (g, i) -> die(g, 8, 4, 16, 6));
        picture(13, 8, 8, (g, i) -> triangle(g, 0xFFE070, 4, 0, 7, 4, 4, 7, 0, 4));
        picture(14, 36, 24, (g, i) -> {
            fill(g, 0xA0202020, 0, 0, 36, 24);
            g.setColor(rgb(0xC0FF4040));
            g.drawLine(2, 2, 21, 21);
            g.drawLine(21, 2, 2, 21);
            g.drawLine(26, 4, 33, 19);
            g.drawLine(33, 4, 26, 19);
        });
    }

    // ---------------------------------------------------------------- tilesets 18-36

    static void tilesets() throws IOException {
        // page arrows: more, back, end
        tiles(18, 8, 8, (g, i) -> triangle(g, 0x802010, i == 0 ? new int[] {1, 2, 6, 2, 3, 6}
                : i == 1 ? new int[] {1, 5, 6, 5, 3, 1} : new int[] {2, 2, 5, 2, 5, 5, 2, 5}));
        // map tiles: grass, grass, sea, sea, sand, sand, tree, rock, palm, hut, flowers, unused
        tiles(19, 12, 12, (g, i) -> {
            int[] ground = {0x4C9A3C, 0x3E8A32, 0x2A64B4, 0x3A78C8, 0xD8C078, 0xC8B068};
            fill(g, i < 6 ? ground[i & 6] : i == 8 ? 0xD8C078 : i > 10 ? 0x606060 : 0x4C9A3C, 0, 0, 12, 12);
            if (i < 6) {
                fill(g, ground[i | 1], 2 + 5 * (i % 2), 3 + 4 * (i % 2), 3, 1);
            } else if (i == 6) {
                oval(g, 0x1E5A1E, 1, 1, 10, 9);
                fill(g, 0x5A3A1A, 5, 9, 2, 3);
            } else if (i == 7) {
                oval(g, 0x808078, 2, 4, 8, 6);
            } else if (i == 8) {
                fill(g, 0x7A5A2A, 5, 4, 2, 8);
                oval(g, 0x2A7A2A, 1, 1, 10, 5);
            } else if (i == 9) {
                triangle(g, 0x8A2A1A, 0, 5, 6, 0, 11, 5);
                fill(g, 0x9A6A3A, 2, 6, 8, 6);
            } else if (i == 10) {
                fill(g, 0xE8E040, 3, 3, 2, 2);
                fill(g, 0xE060A0, 7, 7, 2, 2);
            } else {
                mark(g, Integer.toString(i), 6, 6, 6, 0xC0C0C0);
            }
        });
        // soft keys by frame: next, back, no, ok, help, change
        String[] keys = {">", "<", "X", "OK", "?", "<>"};
        tiles(20, 14, 14, (g, i) -> {
            oval(g, 0x2A1A08, 0, 0, 14, 14);
            oval(g, 0x6A4420, 1, 1, 12, 12);
            mark(g, keys[i], 7, 7, i == 3 || i == 5 ? 6 : 8, 0xFFE070);
        });
        // table dice 1-6 and the chosen ring
        tiles(21, 12, 12, (g, i) -> {
            if (i < 6) {
                die(g, 0, 0, 12, i + 1);
            } else {
                g.setColor(rgb(0xFFD020));
                g.drawRoundRect(0, 0, 11, 11, 4, 4);
                g.drawRoundRect(1, 1, 9, 9, 3, 3);
            }
        });
        // option buttons; 3-5 owned tricks, 6 raise (the game prints "*n" on it), 10 empty, 11 pot
        String[] buttons = {"T", "S", "D", "", "", "", "", "?", "L!", "X", "", "", "B", "ALL"};
        tiles(22, 24, 24, (g, i) -> {
            button(g, 24, 24);
            if (i == 6) {
                triangle(g, 0xFFE070, 14, 8, 20, 8, 17, 3);
            } else if (i == 11) {
                for (int k = 0; k < 3; k++) {
                    oval(g, 0xE8B830, 6 + 3 * k, 14 - 4 * k, 10, 6);
                }
            } else if (i >= 3 && i <= 5) {
                die(g, 6, 6, 12, i - 2);
            }
            mark(g, buttons[i], 12, 12, i == 13 ? 7 : 9, 0xFFE070);
        });
        // tumbling die
        tiles(23, 16, 16, (g, i) -> {
            g.rotate(Math.toRadians(30 * i), 8, 8);
            die(g, 3, 3, 10, 5);
        });
        // corners of the speech bubble, the selected menu row and the selection frame
        tiles(24, 4, 4, (g, i) -> corner(g, new String[] {"..DD", ".DOO", "DOFF", "DOFF"}, i));
        tiles(25, 6, 6, (g, i) -> corner(g, new String[] {"GGGGGG", "GYYYYY", "GYGGGG", "GYG...", "GYG...", "GYG..."}, i));
        tiles(35, 4, 4, (g, i) -> corner(g, new String[] {"YYYY", "YYYY", "YY..", "YY.."}, i));
        // map nodes: closed, open, won, current open/won, blinking open, blinking won, selection rings
        int[] nodes = {0x909090, 0xFFF080, 0x40C040, 0xFFA020, 0x20E020, 0xFFFFC0, 0xC0A040, 0x90FF90, 0x208020};
        tiles(26, 12, 12, (g, i) -> {
            if (i >= 9) {
                g.setColor(rgb(i == 9 ? 0xFF3030 : 0x3060FF));
                g.drawOval(0, 0, 11, 11);
                g.drawOval(1, 1, 9, 9);
                return;
            }
            oval(g, 0x202020, 2, 2, 8, 8);
            oval(g, nodes[i], 3, 3, 6, 6);
            if (i == 2 || i == 4 || i == 7 || i == 8) {
                fill(g, 0x104010, 5, 4, 2, 4);
            } else if (i == 3) {
                fill(g, 0x802000, 5, 5, 2, 2);
            }
        });
        // star per opponent, coin
        tiles(27, 8, 8, (g, i) -> {
            if (i == 0) {
                triangle(g, 0xFFE040, 4, 0, 5, 3, 7, 3, 5, 5, 6, 7, 4, 6, 1, 7, 2, 5, 0, 3, 3, 3);
            } else {
                oval(g, 0x8A6010, 0, 0, 8, 8);
                oval(g, 0xF0C030, 1, 1, 6, 6);
            }
        });
        // reward marker: not yet, taken
        tiles(28, 6, 6, (g, i) -> triangle(g, i == 0 ? 0xFF4040 : 0x707070, 3, 0, 5, 3, 3, 5, 0, 3));
        // money, points ("+"), marker on counted dice
        tiles(29, 10, 10, (g, i) -> {
            oval(g, new int[] {0x8A6010, 0x1A3A8A, 0x105010}[i], 0, 0, 10, 10);
            if (i == 0) {
                oval(g, 0xF0C030, 1, 1, 8, 8);
                fill(g, 0x8A6010, 4, 2, 2, 6);
            } else if (i == 1) {
                fill(g, 0xFFFFFF, 2, 4, 6, 2);
                fill(g, 0xFFFFFF, 4, 2, 2, 6);
            } else {
                fill(g, 0x60FF60, 3, 4, 4, 2);
            }
        });
        // left / right arrows, also the wide back / OK buttons
        tiles(30, 16, 24, (g, i) -> {
            button(g, 16, 24);
            triangle(g, 0xFFE070, i == 0 ? new int[] {10, 6, 10, 17, 4, 11} : new int[] {5, 6, 5, 17, 11, 11});
        });
        // bubble pointer above / below the bubble
        tiles(31, 8, 6, (g, i) -> {
            triangle(g, 0x181818, i == 0 ? new int[] {0, 5, 7, 5, 3, 0} : new int[] {0, 0, 7, 0, 3, 5});
            triangle(g, 0xE0E0C0, i == 0 ? new int[] {2, 5, 5, 5, 3, 2} : new int[] {2, 0, 5, 0, 3, 3});
        });
        // value arrows up / down
        tiles(32, 8, 6, (g, i) -> triangle(g, 0xFFE070, i == 0 ? new int[] {0, 5, 7, 5, 3, 0} : new int[] {0, 0, 7, 0, 3, 5}));
        // small dice 1-6 (digits) and the hidden overlay
        tiles(33, 10, 10, (g, i) -> {
            if (i < 6) {
                round(g, 0x202020, 0, 0, 10, 10, 3);
                fill(g, 0xF8F4E8, 1, 1, 8, 8);
                mark(g, Integer.toString(i + 1), 5, 5, 8, 0x202020);
            } else {
                fill(g, 0x90000000, 0, 0, 10, 10);
                g.setColor(rgb(0xFF3030));
                g.drawLine(1, 8, 8, 1);
            }
        });
        // dice cup: closed, lifted
        tiles(34, 20, 20, (g, i) -> {
            if (i == 0) {
                oval(g, 0x3A2008, 1, 1, 18, 18);
                oval(g, 0x7A4A1A, 3, 3, 14, 14);
                oval(g, 0x5A3410, 7, 7, 6, 6);
            } else {
                g.setColor(rgb(0x7A4A1A));
                g.setStroke(new BasicStroke(2));
                g.drawOval(2, 2, 15, 15);
            }
        });
        // portraits of characters 0-4
        tiles(36, 24, 24, (g, i) -> {
            fill(g, BODY[i], 0, 0, 24, 24);
            oval(g, i == 2 ? 0x9CC070 : 0xF0C090, 5, 4, 14, 16);
            fill(g, 0x202020, 8, 10, 2, 2);
            fill(g, 0x202020, 14, 10, 2, 2);
            fill(g, 0x802020, 10, 15, 4, 1);
            fill(g, HAT[i], 3, 2, 18, 4);
            mark(g, Integer.toString(i), 20, 19, 8, 0xFFFFFF);
        });
    }

    static void round(Graphics2D g, int c, int x, int y, int w, int h, int r) {
        g.setColor(rgb(c));
        g.fillRoundRect(x, y, w, h, r, r);
    }

    static void button(Graphics2D g, int w, int h) {
        round(g, 0x24160A, 0, 0, w, h, 5);
        round(g, 0x8A5A2A, 1, 1, w - 2, h - 2, 4);
        round(g, 0x4A2E12, 2, 2, w - 3, h - 3, 3);
    }

    /** Colours of the corner patterns: D dark, O olive, F bubble fill, G brown, Y yellow. */
    static final int[] CORNER_COLOURS = {0x181818, 0x686028, 0xE0E0C0, 0x2D1D09, 0xF9EA57};

    /** Paints one corner from a pattern of the top-left corner; tiles 1-3 mirror it. */
    static void corner(Graphics2D g, String[] tl, int i) {
        int s = tl.length;
        for (int r = 0; r < s; r++) {
            for (int c = 0; c < s; c++) {
                char p = tl[i >= 2 ? s - 1 - r : r].charAt(i % 2 == 1 ? s - 1 - c : c);
                if (p != '.') {
                    fill(g, CORNER_COLOURS["DOFGY".indexOf(p)], c, r, 1, 1);
                }
            }
        }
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
    static final int[] HAT = {0xE02020, 0x182848, 0x707070, 0xF080C0, 0x6A4420};
    /** Side each character faces when drawn untransformed (quarter turns clockwise from up). */
    static final int[] FACING = {3, 1, 2, 0, 0};
    /** Sub-frames: body frame and head frame of each of the 7 poses. */
    static final int[][] POSES = {{0, 0}, {0, 1}, {0, 2}, {1, 2}, {2, 3}, {3, 2}, {0, 4}};
    /** Animation sequences 0..6 as sub-frame lists: idle, fidget, talk, raise, win, accuse, bust. */
    static final String[] SEQUENCES = {"0", "011110", "2200", "3322", "444000", "555222", "6"};
    static final int W = 28;
    static final int H = 26;

    static void characters() throws IOException {
        for (int c = 0; c < 5; c++) {
            int skin = c == 2 ? 0x9CC070 : 0xF0C090;
            BufferedImage[] body = new BufferedImage[4];
            int[][] hands = {{7, 6, 21, 6}, {4, 4, 24, 4}, {3, 1, 25, 1}, {14, 1, 21, 7}};
            for (int f = 0; f < 4; f++) {
                BufferedImage b = image(W, H);
                Graphics2D g = graphics(b);
                g.setColor(rgb(BODY[c]));
                g.setStroke(new BasicStroke(3));
                g.drawLine(7, 14, hands[f][0], hands[f][1]);
                g.drawLine(21, 14, hands[f][2], hands[f][3]);
                oval(g, 0x181818, 3, 11, 22, 12);
                oval(g, BODY[c], 4, 12, 20, 10);
                oval(g, skin, hands[f][0] - 2, hands[f][1] - 1, 4, 4);
                oval(g, skin, hands[f][2] - 2, hands[f][3] - 1, 4, 4);
                body[f] = turn(b, FACING[c]);
            }
            BufferedImage[] head = new BufferedImage[5];
            for (int f = 0; f < 5; f++) {
                BufferedImage b = image(W, H);
                Graphics2D g = graphics(b);
                int dx = f == 1 ? -1 : 0;
                oval(g, 0x181818, 8 + dx, 9, 12, 12);
                oval(g, f == 4 ? 0xC8C8B0 : skin, 9 + dx, 10, 10, 10);
                fill(g, 0x181818, 11 + dx, 13, 2, 2);
                fill(g, 0x181818, 15 + dx, 13, 2, 2);
                if (f >= 2) {
                    fill(g, f == 4 ? 0x404040 : 0x801818, f == 3 ? 11 : 13, 11, f == 3 ? 6 : 2, 1);
                }
                head[f] = turn(b, FACING[c]);
            }
            BufferedImage hat = image(W, H);
            Graphics2D g = graphics(hat);
            g.setClip(0, 16, W, H);
            oval(g, HAT[c], c == 3 ? 5 : 8, 11, c == 3 ? 18 : 12, 12);
            g.setClip(null);
            if (c == 2) {
                triangle(g, 0xE0E0D0, 8, 12, 10, 15, 7, 16);
                triangle(g, 0xE0E0D0, 20, 12, 18, 15, 21, 16);
            } else if (c == 0) {
                fill(g, HAT[c], 18, 20, 4, 3);
            } else if (c == 3) {
                fill(g, 0xFFFFFF, 20, 14, 3, 6);
            }
            sprite(37 + 3 * c, body);
            sprite(38 + 3 * c, head);
            sprite(39 + 3 * c, new BufferedImage[] {turn(hat, FACING[c])});
            frames(c, body[0].getWidth(), body[0].getHeight());
            animation(c);
        }
    }

    /** Rotates an image by q quarter turns clockwise. */
    static BufferedImage turn(BufferedImage s, int q) {
        BufferedImage d = s;
        for (int n = 0; n < q; n++) {
            BufferedImage r = image(d.getHeight(), d.getWidth());
            for (int y = 0; y < d.getHeight(); y++) {
                for (int x = 0; x < d.getWidth(); x++) {
                    r.setRGB(d.getHeight() - 1 - y, x, d.getRGB(x, y));
                }
            }
            d = r;
        }
        return d;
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
        boolean[] busy = new boolean[MAP_W * MAP_H];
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
            for (int k = 0; k <= 12; k++) {
                double t = k / 12.0;
                double u = 1 - t;
                double x = u * u * u * curve[0] + 3 * u * u * t * curve[2] + 3 * u * t * t * curve[4] + t * t * t * curve[6];
                double y = u * u * u * curve[1] + 3 * u * u * t * curve[3] + 3 * u * t * t * curve[5] + t * t * t * curve[7];
                busy[(int) (y / 65536) * MAP_W + (int) (x / 65536)] = true;
            }
        }
        // map cell value v shows tile v - 1 of tileset 19 (0 = empty)
        binary(65, out -> {
            out.writeShort(256);
            for (int v = 0; v < 256; v++) {
                out.writeByte(v <= 42 ? v : 0);
            }
        });

        // sea and beach at the top and bottom, grass with trees, rocks, flowers and huts away from
        // the nodes and roads
        Random random = new Random(12345L);
        byte[] cells = new byte[MAP_W * MAP_H];
        for (int y = 0; y < MAP_H; y++) {
            for (int x = 0; x < MAP_W; x++) {
                boolean near = false;
                for (int k = 0; k < n; k++) {
                    near |= Math.abs(x - (nodeX(k) >> 16)) <= 1 && Math.abs(y - (nodeY(k) >> 16)) <= 1;
                }
                near |= busy[y * MAP_W + x];
                int roll = random.nextInt(100);
                int tile;
                if (y < 3 || y >= MAP_H - 2) {
                    tile = 2 + roll % 2;
                } else if (y == 3 || y == MAP_H - 3) {
                    tile = near ? 4 : roll < 15 ? 8 : 4 + roll % 2;
                } else if (near) {
                    tile = roll % 4 == 0 ? 1 : 0;
                } else {
                    tile = roll < 14 ? 6 : roll < 18 ? 7 : roll < 21 ? 10 : roll < 23 ? 9 : roll % 4 == 0 ? 1 : 0;
                }
                cells[y * MAP_W + x] = (byte) (tile + 1);
            }
        }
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
