/*
 * Builds every data file the game loads in one run: placeholder PNGs drawn with AWT, the UI page
 * layout, a sprite bank whose images are packed into atlases, the level tables, a 12-pixel bitmap
 * font, and small text and MIDI files. Visuals are Look records, which each Atlas dedupes into
 * regions and parts, and shape() dedupes the piece groups built on those parts. layout() must run
 * before bank(), because the UI looks it registers through ui() and action() become sprite 1 and
 * the "ui" block that bank() writes. All binary output goes through Out, a big-endian
 * DataOutputStream.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Writes src/main/assets/data/: the data files in the layouts their readers under src/main/java
 * read, plain placeholder images (solid shapes and words), one-note MIDI tunes and the bitmap font.
 * Run from the repository root: java tools/MakeAssets.java
 * The OGG effects are made once with sox and kept as they are:
 *   sox -n -r 22050 -c 1 src/main/assets/data/cursor03.ogg synth 0.08 sine 880 vol 0.5
 *   sox -n -r 22050 -c 1 src/main/assets/data/cursor09.ogg synth 0.15 sine 1320 vol 0.5
 *   sox -n -r 22050 -c 1 src/main/assets/data/boom.ogg synth 0.3 sine 110 vol 0.6
 */
public final class MakeAssets {
    static {
        // Set in the static initializer, so it takes effect when the class loads, before main
        // creates any AWT image, font or Graphics2D; the tool then needs no display.
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * Every writer resolves file names against this relative path, so the output lands under the
     * current working directory.
     */
    static final String DIR = "src/main/assets/data/";
    /**
     * Colours are 24-bit RGB and new Color(int) ignores any top byte, so every placeholder is
     * drawn opaque. ui() compares a fill with PANEL to choose the larger body region, and images()
     * picks among LOCK, PANEL and BUTTON by size.
     */
    static final int BUTTON = 0x2F5D8A, FOCUS = 0xF2B233, PANEL = 0x1C2A4A, TEXT = 0x0C1420, LOCK = 0x8B1E1E;
    static final int WHITE = 0xFFFFFF, DARK = 0x202020, GOLD = 0xFFE080;
    /**
     * These strings are written into j.dat (HELP, ABOUT) and l.dat (TALK, CHOICE), and font() adds
     * each of their characters to h.dat, so a character added here gets a glyph on the next run.
     */
    static final String[] HELP = {"拖动屏幕移动战机，战机会自动射击。", "左下角按钮开启护盾，右下角按钮释放炸弹。",
            "右上角按钮暂停游戏。", "收集绿色能量晶石获得经验，击败敌人赢取分数。"};
    static final String[] ABOUT = {"太空射击游戏", "版本 1.0", "祝您游戏愉快！"};
    static final String[] TALK = {"指挥部：敌军先头部队正在接近，准备迎战！", "飞行员：收到，战机已就位。", "指挥部：祝你好运！",
            "指挥部：任务完成，返回基地。"};
    static final String[] CHOICE = {"立即出击吗？", "出击", "稍等"};

    /**
     * The 22 UI pages of u.dat, "cell,x,y,w,h,style[,label]" each. Styles: B button (amber when
     * focused), P panel, T title, X text box, L lock badge, H an area the code draws into or tests
     * (not drawn), M the same for multi-line text. Cells not listed are hidden.
     */
    static final String[] PAGES = {
        // 0 pause menu
        "1,40,150,400,500,P;10,40,160,400,50,T,PAUSE;2,140,220,200,56,B,CONTINUE;3,140,290,200,56,B,HELP;"
                + "4,140,360,200,56,B,SOUND;5,140,430,200,56,B,MAIN MENU;6,70,510,160,56,B,SOUND ON;"
                + "7,250,510,160,56,B,SOUND OFF;8,70,580,160,56,B,TO MENU;9,250,580,160,56,B,CANCEL",
        // 1 fighter select
        "1,0,20,480,60,T,SELECT FIGHTER;2,180,170,120,120,H;3,30,360,100,100,H;4,30,540,130,80,B,TYPE 1;"
                + "5,175,540,130,80,B,TYPE 2;6,320,540,130,80,B,TYPE 3;11,55,596,80,22,L,LOCKED;"
                + "12,200,596,80,22,L,LOCKED;13,345,596,80,22,L,LOCKED;7,20,700,140,60,B,BACK;8,320,700,140,60,B,NEXT",
        // 2 wingman select
        "1,0,20,480,60,T,SELECT WINGMAN;3,30,540,130,80,B,WING 1;4,175,540,130,80,B,WING 2;5,320,540,130,80,B,WING 3;"
                + "8,55,596,80,22,L,LOCKED;9,200,596,80,22,L,LOCKED;10,345,596,80,22,L,LOCKED;"
                + "6,20,700,140,60,B,BACK;7,320,700,140,60,B,START",
        // 3 game over
        "1,60,250,360,300,P;10,60,270,360,50,T,GAME OVER;2,80,460,150,60,B,REVIVE;3,250,460,150,60,B,MENU",
        null,
        // 5 back-to-menu confirmation
        "1,60,300,360,220,P;5,80,320,320,60,H;2,80,430,150,60,B,YES;3,250,430,150,60,B,NO",
        // 6 chip purchase
        "1,40,180,400,440,P;13,40,190,400,50,T,BUY CHIPS;6,70,260,340,60,B,5000 CHIPS;7,70,340,340,60,B,15000 CHIPS;"
                + "8,70,420,340,60,B,30000 CHIPS;9,70,520,160,60,B,BUY;10,250,520,160,60,B,CANCEL;2,70,260,340,60,H;"
                + "3,70,340,340,60,H;4,70,420,340,60,H;11,70,520,160,60,H;12,250,520,160,60,H",
        null,
        // 8 play HUD
        "6,400,8,70,50,B,PAUSE;7,10,710,100,80,B,SHIELD;8,370,710,100,80,B,BOMB;28,10,60,80,44,B,SHOP;"
                + "20,110,8,180,26,X;27,300,8,90,26,X;12,110,40,100,10,H;18,110,54,180,6,X;15,370,684,100,24,X;"
                + "16,10,684,100,24,X;23,10,792,100,6,H;31,90,120,300,12,H",
        // 9 stage results
        "1,30,130,420,510,P;16,30,140,420,50,T,RESULT;2,50,200,100,40,H;4,50,260,100,40,H;5,50,320,100,40,H;"
                + "6,50,380,100,40,H;3,50,460,100,40,H;7,170,200,120,40,X;8,170,260,120,40,X;9,170,320,120,40,X;"
                + "10,170,380,120,40,X;11,170,450,120,60,H;12,310,200,100,40,H;13,310,260,100,40,H;"
                + "14,310,200,100,40,H;15,310,260,100,40,H;17,160,560,160,60,B,NEXT",
        // 10 dialog panels: left portrait, right portrait, narration
        "1,0,580,480,200,P;3,130,595,335,170,M;5,10,600,110,110,H;2,0,580,480,200,P;4,15,595,335,170,M;"
                + "6,360,600,110,110,H;7,0,620,480,160,P;8,20,635,440,130,M",
        null,
        // 12 yes/no dialogs (the question is the image drawn at cell 4)
        "1,60,180,360,400,P;4,90,230,300,200,H;2,80,480,150,60,B,YES;3,250,480,150,60,B,NO",
        // 13 the main menu's settings and exit dialogs: their taps test layer 12's rects, with cell 3
        // (sound on / quit) as the yes
        "1,60,180,360,400,P;2,80,480,150,60,B,NO;3,250,480,150,60,B,YES",
        // 14 mission select
        "1,0,20,480,70,T,SELECT MISSION;30,20,700,140,70,B,BACK;31,320,700,140,70,B,SELECT",
        // 15 ranking
        "1,0,40,480,60,T,RANKING;22,20,700,140,60,B,BACK",
        // 16 upgrades
        "1,0,20,480,60,T,UPGRADE;12,20,90,260,50,X;3,300,90,160,50,B,BUY CHIPS;10,20,700,140,60,B,BACK;"
                + "11,320,700,140,60,B,NEXT",
        // 17 difficulty
        "1,60,220,360,400,P;10,60,230,360,50,T,DIFFICULTY;2,100,290,280,60,B,NORMAL;3,100,370,280,60,B,HARD;"
                + "4,100,450,280,60,B,EXPERT;5,290,300,80,40,L,LOCKED;6,290,380,80,40,L,LOCKED;7,290,460,80,40,L,LOCKED;"
                + "8,100,540,130,60,B,OK;9,250,540,130,60,B,BACK",
        // 18, 19 unlock dialogs, 20 full game, 21 in-game shop
        "1,60,250,360,300,P;10,60,270,360,50,T,UNLOCK FIGHTERS;11,60,330,360,40,T,15000 CHIPS;"
                + "2,80,460,150,60,B,BUY;3,250,460,150,60,B,CANCEL;4,80,380,320,40,H;5,80,420,320,40,H",
        "1,60,250,360,300,P;10,60,270,360,50,T,UNLOCK WINGMEN;11,60,330,360,40,T,15000 CHIPS;"
                + "2,80,460,150,60,B,BUY;3,250,460,150,60,B,CANCEL;4,80,380,320,40,H;5,80,420,320,40,H",
        "1,60,250,360,300,P;10,60,270,360,50,T,FULL GAME;11,60,330,360,40,T,GET 5000 CHIPS;"
                + "2,80,460,150,60,B,ACTIVATE;3,250,460,150,60,B,MENU",
        "1,40,200,400,420,P;10,40,210,400,50,T,SHOP;2,70,280,340,60,B,POWER;3,70,360,340,60,B,BOMB;"
                + "4,70,440,340,60,B,SHIELD;6,70,540,160,60,B,BUY;5,250,540,160,60,B,CLOSE",
    };

    /** Mission rows (page 14) and ranking rows (page 15), added to PAGES by main. */
    static String rows() {
        // Each segment begins with ";" and carries its own "layer:" prefix, so layout() drops the
        // first character and splits before every "digits:" to get one piece per row.
        StringBuilder b = new StringBuilder();
        String[] up = {"HP", "ATTACK", "WING ATK", "WINGMEN", "BOMBS", "SHIELD"};
        for (int i = 0; i < 7; i++) {
            // Mission rows are 82 pixels apart, starting at y 100: mission 7 (i = 6) sits at y 592
            // and ends at 662, clear of the BACK and SELECT buttons at 700.
            int y = 100 + i * 82;
            // Each row uses four cells: the button is 23 + i and the three draw areas are 2 + i, 9
            // + i and 16 + i. The ranges 23-29, 2-8, 9-15 and 16-22 overlap neither each other nor
            // cells 1, 30 and 31 of PAGES[14], and all stay under the 32 cells of a layer.
            b.append(String.format(";14:%d,20,%d,250,70,B,MISSION %d;%d,20,%d,100,80,H;%d,280,%d,100,70,H;%d,390,%d,70,70,H",
                    23 + i, y, i + 1, 2 + i, y - 5, 9 + i, y, 16 + i, y));
        }
        for (int i = 0; i < 10; i++) {
            // Ranking rows are 54 apart: the name areas are cells 2-11, from y 130 to 616, and the
            // score areas are cells 12-21, each 5 pixels lower.
            b.append(String.format(";15:%d,80,%d,200,44,H;%d,340,%d,60,27,H", 2 + i, 130 + i * 54, 12 + i, 135 + i * 54));
        }
        for (int i = 0; i < 6; i++) {
            // Upgrade rows are 70 apart, starting at y 160 (the sixth is at 510). Buttons are
            // cells 4-9, bars 13-18 and the right-hand areas 19-24, which leaves cells 3 and 10-12
            // to PAGES[16].
            int y = 160 + i * 70;
            b.append(String.format(";16:%d,20,%d,150,56,B,%s;%d,180,%d,160,20,X;%d,350,%d,110,56,H",
                    4 + i, y, up[i], 13 + i, y + 18, 19 + i, y));
        }
        return b.toString();
    }

    /** A big-endian buffer in the DataInputStream layout the readers use. */
    static final class Out extends DataOutputStream {
        /**
         * The ByteArrayOutputStream becomes the inherited field out, which bytes() casts back to
         * read what has been written.
         */
        Out() {
            super(new ByteArrayOutputStream());
        }

        /**
         * writeShort keeps the low 16 bits, so -1 is written as the bytes FF FF, and values above
         * 65535 lose their high bits.
         */
        Out s(int... v) throws IOException {
            for (int x : v) {
                writeShort(x);
            }
            return this;
        }

        /**
         * writeByte keeps the low 8 bits, so 0x90 and 0xFF are written unchanged and -2 becomes
         * FE.
         */
        Out b(int... v) throws IOException {
            for (int x : v) {
                writeByte(x);
            }
            return this;
        }

        Out i(int... v) throws IOException {
            for (int x : v) {
                writeInt(x);
            }
            return this;
        }

        /**
         * writeUTF writes a 2-byte length followed by modified UTF-8, so each CJK character takes
         * three bytes.
         */
        Out u(String... v) throws IOException {
            for (String x : v) {
                writeUTF(x);
            }
            return this;
        }

        Out o(byte[] v) throws IOException {
            write(v);
            return this;
        }

        /**
         * Copies everything written so far; size(), inherited from DataOutputStream, counts the
         * same bytes and is what levels() uses for its offsets.
         */
        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        void save(String name) throws IOException {
            // Overwrites any existing file with the same name.
            Files.write(Paths.get(DIR, name), bytes());
        }
    }

    /**
     * One placeholder: shape (R box, S plain fill, A triangle, D diamond, O oval, Q/C hollow box/ring,
     * T words only, W words alone in a part, fill = font size).
     */
    record Look(char shape, int w, int h, int fill, int ink, String label) {
    }

    /** A block's image: regions (looks) packed in rows 1024 wide; a part is a rectangle at a region's corner. */
    static final class Atlas {
        /**
         * Records compare by all their fields, so two equal Looks map to one region and are drawn
         * once. The value is the region's index in insertion order, which write() uses to record
         * the region's position.
         */
        final Map<Look, Integer> regions = new LinkedHashMap<>();
        /**
         * Keys are [region, width, height]: a part is the width x height rectangle at the region's
         * top-left corner, so one large plain region can serve every size cut from it. The value
         * is the part number in insertion order, which is the index written into the block and
         * used by piece groups.
         */
        final Map<List<Integer>, Integer> parts = new LinkedHashMap<>();

        int part(Look k) {
            return part(k, k.w(), k.h());
        }

        int part(Look k, int w, int h) {
            // size() is read before the new entry is added, so the first look gets 0, the next 1,
            // and so on; a look already present keeps its index.
            int r = regions.computeIfAbsent(k, x -> regions.size());
            return parts.computeIfAbsent(List.of(r, w, h), x -> parts.size());
        }

        List<Integer> size(int part) {
            // Returns [region, w, h] by rebuilding the key list, so each call is linear in the
            // number of parts.
            return new ArrayList<>(parts.keySet()).get(part);
        }

        /** Draws data/<name>.png and returns the Block record (block-format.md). */
        byte[] write(String name) throws IOException {
            // Shelf packing: looks are placed tallest first, left to right, in rows up to 1024
            // pixels wide, with a 1-pixel gap after each region and between rows. For widths 400,
            // 400 and 300 of equal height, x advances to 401 and then 802, and since 802 + 300 >
            // 1024 the third starts a new row at y = row height + 1.
            List<Look> looks = new ArrayList<>(regions.keySet());
            List<Look> tall = new ArrayList<>(looks);
            // List.sort is stable, so looks of equal height keep their first-use order.
            tall.sort((p, q) -> q.h() - p.h());
            int[][] at = new int[looks.size()][];
            int x = 0, y = 0, row = 0, width = 0;
            for (Look k : tall) {
                if (x + k.w() > 1024) {
                    x = 0;
                    y += row + 1;
                    row = 0;
                }
                // Positions are stored by original region index, not by packing order, because
                // parts refer to regions by that index.
                at[looks.indexOf(k)] = new int[] {x, y};
                x += k.w() + 1;
                width = Math.max(width, x);
                row = Math.max(row, k.h());
            }
            // The width is the widest row plus its trailing gap, and the height ends at the bottom
            // of the last row's tallest region; pixels that are not drawn stay transparent.
            BufferedImage img = new BufferedImage(width, y + row, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = pen(img);
            for (int i = 0; i < at.length; i++) {
                draw(g, at[i][0], at[i][1], looks.get(i));
            }
            // The block record holds the name and the part count, then for each part the x and y
            // of its region's corner and the part's own width and height.
            Out o = new Out().u(name).s(parts.size());
            for (List<Integer> p : parts.keySet()) {
                o.s(at[p.get(0)][0], at[p.get(0)][1], p.get(1), p.get(2));
            }
            ImageIO.write(img, "png", new File(DIR + name + ".png"));
            return o.bytes();
        }
    }

    /**
     * Three separate atlases, written as the blocks "ui" and "sprites" in b.dat and "tiles" in
     * m.dat; part numbers in each count from 0.
     */
    static final Atlas UI = new Atlas(), ART = new Atlas(), TILES = new Atlas();
    /** Piece groups of the sprites, {part, x, y} pieces each (x, y from the sprite's origin). */
    static final Map<String, Integer> SHAPES = new LinkedHashMap<>();
    /**
     * PIECES.get(n) holds the pieces of shape n, and SHAPES maps the printed form of those same
     * pieces to n.
     */
    static final List<int[][]> PIECES = new ArrayList<>();

    static int shape(int[]... pieces) {
        // Keyed by Arrays.deepToString, so an identical list of pieces returns its existing index
        // and adds nothing to PIECES; calling art() twice with the same arguments yields the same
        // shape.
        return SHAPES.computeIfAbsent(Arrays.deepToString(pieces), k -> {
            PIECES.add(pieces);
            return PIECES.size() - 1;
        });
    }

    /** A sprite look: one piece of the sprite atlas, centred. */
    static int art(char shape, int w, int h, int fill, int ink, String label) {
        // The piece offset is minus half the size, so a 44x48 look is placed at (-22, -24) and
        // centred on the sprite's origin; odd sizes round toward zero, so a 7-wide look starts at
        // -3.
        return shape(new int[] {ART.part(new Look(shape, w, h, fill, ink, label)), -w / 2, -h / 2});
    }

    /** The largest font up to max points whose lines fit w - 8 and h - 10. */
    static Font fit(Graphics2D g, String[] lines, int w, int h, int max) {
        // The height only bounds the starting size: a 56-high cell with max 20 starts at 20, and a
        // 22-high lock badge at max(8, 12) = 12. Each step tests only the line widths against w -
        // 8, and the loop always ends, returning a 6-point font if nothing larger fits.
        for (int size = Math.min(max, Math.max(8, h - 10)); ; size--) {
            Font f = new Font("DejaVu Sans", Font.BOLD, size);
            FontMetrics fm = g.getFontMetrics(f);
            if (size <= 6 || Arrays.stream(lines).allMatch(l -> fm.stringWidth(l) <= w - 8)) {
                return f;
            }
        }
    }

    /**
     * A 1x1 image used only for font metrics, so ui() can size labels before any atlas image
     * exists.
     */
    static final Graphics2D SCRATCH = pen(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));

    /**
     * A UI look centred on its cell: fill and 2-pixel edges cut from shared plain regions, and the
     * words as a part of their own (so big boxes cost no image space).
     */
    static int ui(int w, int h, int fill, int ink, String label) {
        List<int[]> p = new ArrayList<>();
        // Pieces are placed relative to the cell's centre, so x, y is the cell's top-left corner
        // in that frame.
        int x = -w / 2, y = -h / 2;
        if (fill != 0) {
            // All cells of one fill colour cut their inner body, w - 4 by h - 4, from a single
            // plain region of 400x80, or 480x510 for PANEL, so each cell's body has to fit in that
            // region; a 340x60 button cuts a 336x56 part.
            Look body = new Look('S', fill == PANEL ? 480 : 400, fill == PANEL ? 510 : 80, fill, 0, "");
            // The four 2-pixel edges are cut from one 480-long horizontal strip and one 510-long
            // vertical strip, both light and shared by every cell.
            Look across = new Look('S', 480, 2, 0xBFD9F2, 0, ""), down = new Look('S', 2, 510, 0xBFD9F2, 0, "");
            // The body is inset by 2 on every side, so the edges placed after it frame it without
            // overlapping it.
            p.add(new int[] {UI.part(body, w - 4, h - 4), x + 2, y + 2});
            p.add(new int[] {UI.part(across, w, 2), x, y});
            p.add(new int[] {UI.part(across, w, 2), x, y + h - 2});
            p.add(new int[] {UI.part(down, 2, h), x, y});
            p.add(new int[] {UI.part(down, 2, h), x + w - 2, y});
        }
        // The label becomes a 'W' look sized to the text alone and centred on the cell, so a large
        // panel with a short word adds only the word's pixels to the atlas.
        if (!label.isEmpty()) {
            // Unfilled cells, which is how layout() sends titles, may use fonts up to 28 points;
            // labels on a filled box go up to 20.
            Font f = fit(SCRATCH, new String[] {label}, w, h, fill == 0 ? 28 : 20);
            FontMetrics fm = SCRATCH.getFontMetrics(f);
            // Two extra pixels of width leave room for the 1-pixel offset at which draw() starts a
            // 'W' label.
            int tw = fm.stringWidth(label) + 2, th = fm.getHeight();
            p.add(new int[] {UI.part(new Look('W', tw, th, f.getSize(), ink, label)), -tw / 2, -th / 2});
        }
        // Equal cells, with the same size, colours and label, share one shape and therefore one UI
        // action.
        return shape(p.toArray(new int[0][]));
    }

    static Graphics2D pen(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        // Antialiasing blends shape edges and text into the background; for 'T' sheets that
        // background is transparent.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    static void draw(Graphics2D g, int x, int y, Look k) {
        int w = k.w(), h = k.h();
        char c = k.shape();
        // The triangle has its apex at the top centre and the diamond its points at the edge
        // midpoints; ovals and rings are inset by 2, and everything else is a rectangle inset by
        // 1, so its 2-pixel outline stays inside the look.
        Shape s = c == 'A' ? new Polygon(new int[] {x + w / 2, x + w - 1, x}, new int[] {y, y + h - 1, y + h - 1}, 3)
                : c == 'D' ? new Polygon(new int[] {x + w / 2, x + w - 1, x + w / 2, x}, new int[] {y, y + h / 2, y + h - 1, y + h / 2}, 4)
                : c == 'O' || c == 'C' ? new Ellipse2D.Float(x + 2, y + 2, w - 4, h - 4) : new Rectangle(x + 1, y + 1, w - 2, h - 2);
        // Hollow boxes and rings get a 4-pixel line; filled shapes get a 2-pixel outline.
        g.setStroke(new BasicStroke(c == 'Q' || c == 'C' ? 4 : 2));
        // A plain fill covers the whole look with no inset, outline or label, so parts cut from it
        // are solid right to their edges.
        if (c == 'S') {
            g.setColor(new Color(k.fill()));
            g.fillRect(x, y, w, h);
            return;
        } else if (c == 'W') {
            g.setFont(new Font("DejaVu Sans", Font.BOLD, k.fill()));
            g.setColor(new Color(k.ink()));
            g.drawString(k.label(), x + 1, y + g.getFontMetrics().getAscent());
            return;
        } else if (c == 'Q' || c == 'C') {
            g.setColor(new Color(k.fill()));
            g.draw(c == 'Q' ? new Rectangle(x + 2, y + 2, w - 4, h - 4) : s);
        } else if (c != 'T') {
            g.setColor(new Color(k.fill()));
            g.fill(s);
            g.setColor(new Color(k.fill()).brighter().brighter());
            g.draw(s);
        }
        if (k.label().isEmpty()) {
            return;
        }
        // Labels are split at newlines; a "\n" inside a Java string literal is a real line break.
        String[] lines = k.label().split("\n");
        // Looks over 300 pixels high are full pages: their font is fitted as if the look were 40
        // high, starting at 20 points, and their text starts 30 pixels below the top instead of
        // being centred. A 27-high band, by contrast, starts at 17 points.
        g.setFont(fit(g, lines, w, h > 300 ? 40 : h, 20));
        FontMetrics fm = g.getFontMetrics();
        // Centres the text block vertically: a 50-high button with one 20-high line starts its
        // line box at y + 15.
        int lh = fm.getHeight(), top = h > 300 ? y + 30 : y + (h - lh * lines.length) / 2;
        g.setColor(new Color(k.ink()));
        for (int i = 0; i < lines.length; i++) {
            // Each line is centred on its own width.
            g.drawString(lines[i], x + (w - fm.stringWidth(lines[i])) / 2, top + i * lh + fm.getAscent());
        }
    }

    /**
     * Shared by open(), the draw() calls and close(), so drawing must happen in that order;
     * close() saves whatever sheet was opened last.
     */
    static BufferedImage sheet;
    static Graphics2D pen;

    /** Starts an image of the look's size with the look drawn over all of it. */
    static void open(Look k) {
        // The sheet is ARGB, so for a 'T' look, which draws nothing, it starts fully transparent,
        // and the draws that follow make a strip with clear gaps.
        sheet = new BufferedImage(k.w(), k.h(), BufferedImage.TYPE_INT_ARGB);
        pen = pen(sheet);
        draw(pen, 0, 0, k);
    }

    static void close(String name) throws IOException {
        ImageIO.write(sheet, "png", new File(DIR + name + ".png"));
    }

    static void png(String name, Look k) throws IOException {
        open(k);
        close(name);
    }

    static Look box(int w, int h, int fill, String label) {
        // A filled rectangle with white text.
        return new Look('R', w, h, fill, WHITE, label);
    }

    /** The plain images the code loads by name (GraphicsUtil.loadImage -> data/<name>.png). */
    static void images() throws IOException {
        // Each "\n" becomes a line of the page, and the blank lines leave gaps.
        String how = "HOW TO PLAY\n\nDRAG TO MOVE.\nTHE FIGHTER FIRES BY ITSELF.\nSHIELD: BUTTON BOTTOM LEFT\n"
                + "BOMB: BUTTON BOTTOM RIGHT\nPAUSE: BUTTON TOP RIGHT\nGREEN CRYSTALS GIVE EXPERIENCE";
        // help and about are left with the BACK button of fighter page cell 7 (GameCanvas tests it)
        open(box(480, 800, 0x1A2A1A, how));
        // The button covers 20,700 at 140x60, the same rect as PAGES[1] cell 7, so moving one
        // requires moving the other.
        draw(pen, 20, 700, box(140, 60, BUTTON, "BACK"));
        close("tech");
        open(box(480, 800, 0x1A1A2A, "ABOUT\n\nA VERTICAL SPACE SHOOTER\nVERSION 1.0"));
        draw(pen, 20, 700, box(140, 60, BUTTON, "BACK"));
        close("about");
        // The same help text, drawn at 400x600.
        png("czsm", box(400, 600, 0x1A2A1A, how));
        // Each entry is "name,colour", with the colour in hex and an optional label; all of them
        // are full 480x800 screens.
        String[] full = {"fm_bg,0E1C3A", "select_plane_bg,10283C", "xuanguan,142A2A", "jititisheng,2A2214", "paihang,221A34",
            "beijing,101828", "story2,2A1414,STORY", "pass_game_bg,0E2A1A"};
        for (String f : full) {
            String[] p = f.split(",");
            png(p[0], box(480, 800, Integer.parseInt(p[1], 16), p.length > 2 ? p[2] : ""));
        }
        // Each entry is "name,width,height,label", and the label may be empty.
        String[] small = {"set,320,100,SETTINGS", "kai,100,50,ON", "guan,100,50,OFF", "biaoti,400,150,TITLE", "logo_1,200,100,LOGO",
            "logo_2,200,100,LOGO", "logo_3,200,100,LOGO", "pause,64,64,II", "tech1,64,64,HELP", "about4,64,64,ABOUT",
            "about1,64,64,ABOUT", "exit,80,40,EXIT", "yes,80,40,YES", "no,80,40,NO", "back,80,40,BACK", "loading,200,40,LOADING",
            "siwan,200,60,GAME OVER", "choose,200,60,CHOOSE", "jifei,200,60,PAY", "tuozhuai,200,60,DRAG", "dianji,200,60,TAP",
            "reset,80,40,RESET", "over,200,60,OVER", "game_load,300,40,LOADING", "lw1,64,64,LW", "lw,64,64,LW",
            "lock,100,80,LOCKED", "jipo,100,40,KILLS", "sunshang,100,40,DAMAGE", "nengliang,100,40,BONUS",
            "bisha,100,40,BOMBS", "pingjia,100,40,RATING", "pre,100,40,BEST", "defengbeishu,32,32,X", "defeng,32,32,+",
            "loading_1,32,32,L", "a,32,32,A", "b,32,32,B", "c,32,32,C", "d,32,32,D", "s,32,32,S", "point,16,16,",
            "pass_game,300,200,STAGE CLEAR", "music,300,200,TURN THE SOUND ON?", "quit,300,200,QUIT THE GAME?",
            "menu,300,200,BACK TO THE\nMAIN MENU?", "die,300,200,REVIVE FOR\n5000 CHIPS?",
            "sccd,300,200,START A NEW GAME?\nTHE SAVED GAME\nWILL BE DELETED.", "chongzhi,300,150,RESET SCORES?",
            "tishi,480,29,", "top_wind,480,60,", "bottom_wind,480,60,", "up,480,400,", "down,480,400,", "left,240,800,",
            "right,240,800,", "grid,40,378,", "cloud,96,48,", "firefly,24,13,"};
        // dialogs on a panel colour, buttons blue, bare strips and panes grey
        for (String f : small) {
            // With a positive limit, split keeps a trailing empty field, so "point,16,16," still
            // gives p[3] = "" rather than a 3-element array.
            String[] p = f.split(",", 4);
            int w = Integer.parseInt(p[1]), h = Integer.parseInt(p[2]);
            // The first matching rule wins: "lock" gets LOCK, anything more than 100 high gets
            // PANEL, anything more than 64 high or unlabelled is grey, and the rest get BUTTON. So
            // "set" (320x100) is grey, "kai" (100x50) is a button, "pass_game" (300x200) is a
            // panel and "tishi" is grey.
            png(p[0], box(w, h, p[0].equals("lock") ? LOCK : h > 100 ? PANEL : h > 64 || p[3].isEmpty() ? 0x34465A : BUTTON, p[3]));
        }
        // strips the drawing code cuts: grades in fifths, star bands in eighths (or ninths), bars in
        // quarters
        open(new Look('T', 250, 50, 0, 0, ""));
        for (int i = 0; i < 5; i++) {
            // Five 50-pixel tiles, with S at x 0 through D at x 200; the fill darkens by 0x202000
            // per step, from 0xC0C040 for S to 0x404040 for D.
            draw(pen, 50 * i, 0, box(50, 50, 0x404040 + 0x202000 * (4 - i), "SABCD".substring(i, i + 1)));
        }
        close("sabcd");
        open(new Look('T', 60, 216, 0, 0, ""));
        // Eight bands 27 pixels high fill the 216-pixel strip, labelled "0 *" to "7 *".
        for (int i = 0; i < 8; i++) {
            draw(pen, 0, 27 * i, new Look('R', 60, 27, 0x504010, GOLD, i + " *"));
        }
        close("guanka");
        open(box(100, 40, 0x602020, ""));
        // Four green bars 10 high on the red background, 100, 75, 50 and 25 wide from top to
        // bottom.
        for (int i = 0; i < 4; i++) {
            draw(pen, 0, 10 * i, box(25 * (4 - i), 10, 0x30D040, ""));
        }
        close("xuecao");
        open(new Look('T', 160, 20, 0, 0, ""));
        // Four 40x20 cells across a 160-wide strip.
        for (int i = 0; i < 4; i++) {
            draw(pen, 40 * i, 0, box(40, 20, 0x40C060, ""));
        }
        close("upgrade_block");
        // main menu items: normal in the left half, selected in the right, a sixth of the height each
        String[] items = {"STORY", "RANKING", "SETTINGS", "HELP", "ABOUT", "EXIT"};
        open(new Look('T', 260, 300, 0, 0, ""));
        for (int i = 0; i < 6; i++) {
            // Row i is the item at y 50 * i; the left copy is drawn in BUTTON, the right one in
            // FOCUS with dark text.
            draw(pen, 0, 50 * i, box(130, 50, BUTTON, items[i]));
            draw(pen, 130, 50 * i, new Look('R', 130, 50, FOCUS, DARK, items[i]));
        }
        close("zi");
        // the level background "1": dark space with a grid, so that scrolling shows
        open(box(480, 800, 0x0A1430, ""));
        // Ten lines each way: horizontal ones every 80 pixels from 0 to 720, and vertical ones
        // every 48 from 0 to 432.
        for (int i = 0; i < 10; i++) {
            draw(pen, 0, 80 * i, new Look('R', 480, 2, 0x1E2E50, 0, ""));
            draw(pen, 48 * i, 0, new Look('R', 2, 800, 0x1E2E50, 0, ""));
        }
        close("1");
    }

    static int[][] one(int shape) {
        // A single frame: the shape, a duration of 1 and key word 0.
        return new int[][] {{shape, 1, 0}};
    }

    /** 24 actions of one look: every action index the code plays (bullet headings run 0-23). */
    static int[][][] acts(int shape) {
        int[][][] a = new int[24][][];
        // Arrays.fill puts the same frame array in all 24 slots, so assigning a new array to one
        // slot is safe, but changing an element inside it would change every action.
        Arrays.fill(a, one(shape));
        return a;
    }

    /**
     * One sprite record (Sprite.load): actions of {shape, duration, key frame word} frames; each
     * shape is one piece group, whose hit rectangle is the box around its pieces.
     */
    static byte[] sprite(int block, Atlas atlas, int[][][] actions) throws IOException {
        // Groups are the distinct shapes, in first-use order across all actions, and parts are the
        // distinct atlas parts those shapes use; the indexes into these lists, not the global
        // numbers, are what gets written below.
        List<Integer> groups = new ArrayList<>(), parts = new ArrayList<>();
        for (int[][] a : actions) {
            for (int[] f : a) {
                if (!groups.contains(f[0])) {
                    groups.add(f[0]);
                    for (int[] p : PIECES.get(f[0])) {
                        if (!parts.contains(p[0])) {
                            parts.add(p[0]);
                        }
                    }
                }
            }
        }
        int n = groups.size(), frames = 0, pieces = 0;
        // block is 0 for the "ui" atlas and 1 for "sprites", as bank() passes it.
        Out o = new Out().s(1, block, 0).b(0).s(parts.size());
        for (int p : parts) {
            // Each used part is referenced as block << 16 | part number, so part 5 of block 1
            // becomes 0x10005.
            o.i(block << 16 | p);
        }
        o.s(n);
        for (int g = 0; g < n; g++) {
            o.b(g, 0);
        }
        for (int g : groups) {
            // Piece counts per group come first, then each group's first piece index as a running
            // total: groups of 1, 3 and 1 pieces start at 0, 1 and 4.
            o.b(PIECES.get(g).length);
        }
        for (int g : groups) {
            o.s(pieces);
            pieces += PIECES.get(g).length;
        }
        // The piece total is then written twice, 5 in that example.
        o.s(pieces, pieces);
        for (int g : groups) {
            for (int[] p : PIECES.get(g)) {
                // A piece packs its local part index from bit 18 upward and x and y as 9-bit two's
                // complement values, so offsets must lie within -256..255; (-22, -24) becomes 490
                // and 488.
                o.i(parts.indexOf(p[0]) << 18 | (p[1] & 0x1FF) << 9 | (p[2] & 0x1FF));
            }
        }
        o.s(actions.length);
        for (int[][] a : actions) {
            o.b(0);
        }
        for (int[][] a : actions) {
            // Frame counts per action come first, then each action's start, written as twice the
            // number of frames before it: actions of 2, 1 and 3 frames start at 0, 4 and 6.
            o.b(a.length);
        }
        for (int[][] a : actions) {
            o.s(2 * frames);
            frames += a.length;
        }
        o.s(2 * frames, frames);
        for (int[][] a : actions) {
            for (int[] f : a) {
                // Each frame word holds the group index in the low 10 bits and the duration from
                // bit 10 upward: a duration-20 frame on group 3 is 20483, followed by its key
                // word. Because writeShort keeps only 16 bits, durations above 63 lose their high
                // bits.
                o.s(groups.indexOf(f[0]) | f[1] << 10, f[2]);
            }
        }
        o.s(n, 0);
        for (int g : groups) {
            // The hit box is min x, min y, max x + width and max y + height over the group's
            // pieces; a single centred 44x48 piece gives -22, -24, 22, 24.
            int[] box = {999, 999, -999, -999};
            for (int[] p : PIECES.get(g)) {
                List<Integer> wh = atlas.size(p[0]);
                box = new int[] {Math.min(box[0], p[1]), Math.min(box[1], p[2]), Math.max(box[2], p[1] + wh.get(1)),
                    Math.max(box[3], p[2] + wh.get(2))};
            }
            o.s(box);
        }
        return o.s(1).b(0, 0, 0, 0, 0).bytes();
    }

    /** Sprite 1's actions: one per UI look, in the order the pages first use them. */
    static final List<Integer> UI_LOOKS = new ArrayList<>();

    static short action(int shape) {
        // The position in UI_LOOKS is the action number of sprite 1 and is what goes into the
        // cell; a shape already in the list keeps its first number.
        if (!UI_LOOKS.contains(shape)) {
            UI_LOOKS.add(shape);
        }
        return (short) UI_LOOKS.indexOf(shape);
    }

    /** u.dat (StageMap.load): no names, 22 layers of 32 cells; each visible cell has its looks in sprite 1. */
    static void layout() throws IOException {
        // 22 layers of 32 cells, each cell 18 shorts, all zero at first.
        short[][][] cells = new short[22][32][18];
        for (int l = 0; l < 22; l++) {
            for (int k = 0; k < 32; k++) {
                short[] c = cells[l][k];
                // Cells that are not listed keep -1 in fields 2 and 15, the hidden state; drawn
                // cells get 0 there further down.
                c[2] = c[15] = -1;
                // Default rects lay cells out on a 4-column grid: cell 5 gets x 130, y 110 at
                // 100x80, and cell 31 gets x 370, y 710.
                c[9] = (short) (10 + k % 4 * 120);
                c[10] = (short) (10 + k / 4 * 100);
                c[11] = 100;
                c[12] = 80;
            }
        }
        List<String> all = new ArrayList<>();
        for (int l = 0; l < 22; l++) {
            // The "layer:" prefix lets PAGES entries and rows() pieces go through one loop; null
            // pages are skipped and keep only their defaults.
            if (PAGES[l] != null) {
                all.add(l + ":" + PAGES[l]);
            }
        }
        // The lookahead splits only at a ";" followed by "digits:" and keeps that prefix in each
        // piece, so ";14:23,...;2,..." yields "14:23,...;2,...", whose cells are split later.
        all.addAll(Arrays.asList(rows().substring(1).split(";(?=\\d+:)")));
        for (String page : all) {
            int l = Integer.parseInt(page.substring(0, page.indexOf(':')));
            for (String cell : page.substring(page.indexOf(':') + 1).split(";")) {
                // The limit of 7 keeps everything after the sixth comma as the label.
                String[] f = cell.split(",", 7);
                // The cell id indexes the 32-cell layer, so an id above 31 throws
                // ArrayIndexOutOfBoundsException; if a cell is listed twice, the later entry
                // overwrites the earlier.
                short[] c = cells[l][Integer.parseInt(f[0])];
                for (int j = 0; j < 4; j++) {
                    // The cell's own rect replaces the grid default in fields 9-12.
                    c[9 + j] = Short.parseShort(f[1 + j]);
                }
                char st = f[5].charAt(0);
                String label = f.length > 6 ? f[6] : "";
                c[14] = (short) (st == 'M' ? 1 : 0);
                // H and M cells keep fields 2 and 15 at -1 and get no look; only their rects are
                // used.
                if (st != 'H' && st != 'M') {
                    // Titles and any unknown style get fill 0, which ui() draws as a label alone.
                    int fill = st == 'B' ? BUTTON : st == 'P' ? PANEL : st == 'X' ? TEXT : st == 'L' ? LOCK : 0;
                    c[2] = c[15] = 0;
                    c[3] = action(ui(c[11], c[12], fill, st == 'T' ? GOLD : WHITE, label));
                    // Only buttons get a second, amber look for focus; other styles repeat their
                    // normal look, so focusing them changes nothing that is drawn.
                    c[16] = st == 'B' ? action(ui(c[11], c[12], FOCUS, DARK, label)) : c[3];
                }
            }
        }
        // The file is a short 0 and the layer count, then for each layer the cell count and every
        // cell's 18 shorts: 4 + 22 × (2 + 32 × 36) = 25392 bytes.
        Out u = new Out().s(0, 22);
        for (short[][] layer : cells) {
            u.s(layer.length);
            for (short[] c : layer) {
                for (short v : c) {
                    u.s(v);
                }
            }
        }
        u.save("u.dat");
    }

    /** b.dat (TileBank): 69 sprites, then the blocks "ui" (sprite 1) and "sprites" (the rest). */
    static void bank() throws IOException {
        // 69 sprite records; only the slots assigned below differ from the placeholder.
        int[][][][] s = new int[69][][][];
        // Every unassigned sprite shares one 24-action array of a grey "?" box; the slots below
        // first get fresh arrays from acts() before any of their actions is replaced. art()
        // registers ART parts in call order, which fixes their part numbers.
        Arrays.fill(s, acts(art('R', 16, 16, 0x808080, WHITE, "?")));
        // The three explosion frames, growing from 24 to 56 pixels, each with duration 3.
        int[][] boom = {{art('O', 24, 24, 0xFF8020, 0, ""), 3, 0}, {art('O', 40, 40, 0xFF8020, 0, ""), 3, 0},
            {art('O', 56, 56, 0xFFB040, 0, ""), 3, 0}};
        // menu: title (actions 0 and 5), "touch" prompt (1), the panel behind the menu items (2-4)
        s[0] = acts(art('R', 400, 100, 0x20406A, GOLD, "NORRINIX"));
        s[0][1] = one(art('R', 320, 50, BUTTON, WHITE, "TOUCH TO START"));
        s[0][2] = s[0][3] = s[0][4] = one(art('R', 180, 380, 0x16223A, 0, ""));
        s[2] = acts(art('R', 260, 14, 0x556677, 0, ""));
        s[3] = acts(art('R', 16, 16, 0xF0C040, 0, ""));
        s[4] = acts(art('R', 100, 100, 0x4A6A8A, 0, ""));
        s[6] = acts(art('C', 60, 60, 0x60E0FF, 0, ""));
        s[6][1] = one(art('Q', 70, 70, WHITE, 0, ""));
        s[7] = acts(art('R', 6, 12, 0x80FF80, 0, ""));
        s[8] = acts(art('A', 24, 24, 0x70B0FF, 0, ""));
        int[] player = {0x3070FF, 0x30A0FF, 0x5050FF};
        // Sprites 9, 10 and 11 are three blue triangles labelled 1 to 3.
        for (int i = 0; i < 3; i++) {
            s[9 + i] = acts(art('A', 44, 48, player[i], WHITE, String.valueOf(i + 1)));
        }
        s[12] = acts(art('R', 24, 24, 0xC0C040, 0, ""));
        s[13] = acts(art('R', 8, 8, 0x808080, 0, ""));
        s[5] = acts(art('R', 6, 16, 0xFFFF40, 0, ""));
        s[5][1] = new int[][] {{art('O', 12, 12, WHITE, 0, ""), 2, 0}, {art('O', 8, 8, WHITE, 0, ""), 2, 0}};
        s[15] = acts(art('O', 12, 12, 0xFF4040, 0, ""));
        s[15][1] = new int[][] {{art('O', 14, 14, 0xFFA040, 0, ""), 2, 0}, {art('O', 8, 8, 0xFFA040, 0, ""), 2, 0}};
        s[16] = acts(art('D', 22, 22, 0x40E060, DARK, "+"));
        s[16][15] = one(art('O', 30, 30, 0xA0FFA0, 0, ""));
        // Actions 8-14 become a magenta diamond marked E, action 15 is the pale ring set above,
        // and every other action keeps the green "+" diamond.
        for (int i = 8; i < 15; i++) {
            s[16][i] = one(art('D', 22, 22, 0xE060E0, DARK, "E"));
        }
        // enemies: action 0 shoots on its first frame (key 6 / 7 = shot pattern, a.dat), 1 explodes
        Look[] foes = {new Look('R', 36, 36, 0xE03030, WHITE, "S"), new Look('D', 40, 40, 0xB040E0, WHITE, "P"),
            new Look('R', 120, 70, 0x902020, WHITE, "BOSS"), new Look('R', 40, 40, 0x707070, WHITE, "A")};
        for (int i = 0; i < 4; i++) {
            Look k = foes[i];
            int p = art(k.shape(), k.w(), k.h(), k.fill(), k.ink(), k.label());
            s[17 + i] = acts(p);
            // The fourth enemy, "A", has a single unkeyed frame in action 0; the others alternate
            // two frames of duration 20 with the key on the first, 7 for the boss and 6 for the
            // rest.
            s[17 + i][0] = i == 3 ? one(p) : new int[][] {{p, 20, i == 2 ? 7 : 6}, {p, 20, 0}};
            s[17 + i][1] = boom;
        }
        // Sprite 21's action 0 is the same three explosion frames; it is the sprite whose first
        // frame r.dat ties its effect to.
        s[21] = acts(boom[0][0]);
        s[21][0] = boom;
        s[22] = acts(art('R', 8, 8, 0x404040, 0, ""));
        s[65] = acts(art('C', 72, 72, 0x40FF80, 0, ""));
        s[68] = acts(art('R', 8, 18, 0xFF9020, 0, ""));
        // Sprite 68's action 1 is the very same frame array as sprite 15's.
        s[68][1] = s[15][1];
        // Sprite 1 gets one single-frame action per entry of UI_LOOKS, so it is empty unless
        // layout() has run first.
        int[][][] ui = new int[UI_LOOKS.size()][][];
        for (int i = 0; i < ui.length; i++) {
            ui[i] = one(UI_LOOKS.get(i));
        }
        // The header holds 69 sprites and 2 blocks, followed by 70 offsets: each record's start,
        // plus the end of the last record.
        Out o = new Out().s(69, 2);
        byte[][] rec = new byte[69][];
        int off = 0;
        for (int i = 0; i < 69; i++) {
            // Sprite 1 refers to block 0 (ui), and every other sprite to block 1 (sprites).
            rec[i] = i == 1 ? sprite(0, UI, ui) : sprite(1, ART, s[i]);
            o.i(off);
            // Offsets count from the first record, so if record 0 is 300 bytes long, record 1
            // starts at 300.
            off += rec[i].length;
        }
        o.i(off);
        for (byte[] r : rec) {
            o.o(r);
        }
        // The atlases are drawn only after all sprite records exist, when every part has been
        // registered; sprite() only reads part sizes, which are fixed at registration.
        byte[] b0 = UI.write("ui"), b1 = ART.write("sprites");
        // The block offsets are 0, the first block's length and the total, followed by both
        // blocks.
        o.i(0, b0.length, b0.length + b1.length).o(b0).o(b1).save("b.dat");
    }

    static void table(Out o, int[][][] t) throws IOException {
        // A table is its group count, then each group's row count and rows; row widths are not
        // written, so all rows of one table must have the same width: 13 shorts for shot groups, 4
        // for patterns and 3 for scripts.
        o.s(t.length);
        for (int[][] g : t) {
            o.s(g.length);
            for (int[] r : g) {
                o.s(r);
            }
        }
    }

    /** e.dat, p.dat, s.dat, m.dat, a.dat, i.dat and l.dat: seven levels sharing one scene. */
    static void levels() throws IOException {
        Out e = new Out().b(7).i(0, 0, 0, 0, 0, 0, 0, 0).s(3, 4, 12, 13, 69, 1, 2);
        for (int l = 0; l < 7; l++) {
            // For each of the 7 levels, the identity list 0 to 68.
            e.s(69);
            for (int i = 0; i < 69; i++) {
                e.s(i);
            }
        }
        // entry: kind (entryParams), flagsB (1 hostile, 2 background, 16 pickup template)
        int[][] kinds = {{0, 0}, {0, 2}, {109, 16}, {109, 0}, {104, 0}, {30, 1}, {90, 1}, {91, 1}, {1, 1}, {100, 0}};
        e.b(kinds.length);
        for (int i = 0; i < kinds.length; i++) {
            // Each entry is its index and kind as shorts, followed by three bytes with flagsB in
            // the middle.
            e.s(i, kinds[i][0]).b(0, kinds[i][1], 0);
        }
        e.save("e.dat");
        // scene rows: entry, own row index (GameCanvas sorts and draws actors[subType]), status (2 create, 4 always listed, 8 update, 16 drawn), -, -,
        // event group, sprite, action, x, y, hit box, -, then the kind's own columns
        int[][] rows = {
            {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, -1, 1, 0},
            {2, 0, 0, 0, 0, -1, 16, 7, 0, 0, -10, -10, 10, 10, 0, -1},
            {0, 0, 26, 0, 0, -1, 9, 0, 240, 1450, 224, 1426, 256, 1474},
            {9, 0, 14, 0, 0, 0, 22, 0, 240, 1400, 230, 1390, 250, 1410},
            {4, 0, 14, 0, 0, -1, 22, 0, 240, 1400, 230, 1390, 250, 1410, 0, -2, 0},
            {3, 0, 26, 0, 0, -1, 16, 0, 240, 950, 228, 938, 252, 962, 0, -1},
            {8, 0, 26, 0, 0, -1, 20, 0, 400, 1000, 380, 980, 420, 1020},
            {5, 0, 26, 0, 0, -1, 17, 0, 120, 760, 100, 740, 140, 780, 0, 0, 0, -1, 0, -1, 10, 3, 1, -1, 1, 1, 0},
            {5, 0, 26, 0, 0, -1, 17, 0, 360, 560, 340, 540, 380, 580, 0, 0, 0, -1, 0, -1, 10, 3, 1, -1, 1, 1, 0},
            {6, 0, 26, 0, 0, -1, 18, 0, 360, 300, 340, 280, 380, 320, 0, 0, 0, -1, 0, 1, 0, 2, 0, 1, -1, -1, -1, -1, -1, -1, -1, -1, 1},
            {7, 0, 26, 0, 0, -1, 19, 0, 240, 40, 180, 5, 300, 75, 0, 0, 0, -1, 0, 2, 0, 2, 1, 1, 40, -1, -1, -1, -1, -1, -1, -1, 1},
            {9, 0, 10, 0, 0, 1, 22, 0, 240, -600, 200, -620, 280, -580},
        };
        for (int r = 0; r < rows.length; r++) {
            // Column 1 is overwritten with the row's index, so the 0 typed in each row does not
            // matter, and reordering rows keeps the column consistent.
            rows[r][1] = r;
        }
        Out p = new Out().s(0, 480).i(0).s(1600, rows.length);
        int off = 0;
        // Rows differ in length, so each row's start is written as a byte offset: the first row
        // has 19 shorts, so the second starts at 38.
        for (int[] r : rows) {
            p.i(off);
            off += 2 * r.length;
        }
        p.i(off);
        for (int[] r : rows) {
            p.s(r);
        }
        p.save("p.dat");
        new Out().s(1).i(0, 2).s(0).save("s.dat");
        // m.dat: one 30x100 map of 16-pixel tiles per level: side walls (tile 0) and rocks (tile 1)
        byte[] tiles = new byte[3000];
        // Cells not set below stay -1.
        Arrays.fill(tiles, (byte) -1);
        for (int r = 0; r < 100; r++) {
            // Columns 0 and 29 of every row are wall.
            tiles[r * 30] = tiles[r * 30 + 29] = 0;
            // Rows 3, 9, 15 and every sixth row after get a 3-tile rock: rows 3, 15, 27 and so on
            // at columns 2-4, and rows 9, 21, 33 and so on at columns 25-27.
            if (r % 6 == 3) {
                int c = r * 30 + (r % 12 == 3 ? 2 : 25);
                Arrays.fill(tiles, c, c + 3, (byte) 1);
            }
        }
        // One map record: the size 30x100, the tile size 16x16, two zero bytes, the 3000 tile
        // bytes and then 6000 zero bytes, 9008 bytes in all.
        Out map = new Out().s(30, 100).b(16, 16, 0, 0).o(tiles).o(new byte[6000]);
        Out m = new Out().b(0).i(0).b(7);
        for (int l = 0; l <= 7; l++) {
            // Eight offsets for seven maps: 0, 9008 and so on, up to 63056 for the end of the
            // seventh.
            m.i(l * map.size());
        }
        for (int l = 0; l < 7; l++) {
            // Every level gets the same map bytes.
            m.o(map.bytes());
        }
        // Registered first, these become tile parts 0 and 1, the numbers the map uses.
        TILES.part(new Look('R', 16, 16, 0x4A5A6A, 0, ""));
        TILES.part(new Look('R', 16, 16, 0x6A5A3A, 0, ""));
        byte[] block = TILES.write("tiles");
        m.b(1).i(0, 15).b(1).s(0, 0).b(2, 0, 0, 0, 1, 2, 0, 0, 1, 0).b(1).i(0, 3).b(0, 0, 0).i(0, block.length).o(block).save("m.dat");
        // a.dat: shot groups {kind, sprite, action, damage, heading, speed, hit action, ax, ay, dx, dy, flags, delay}
        int[][][] groups = new int[81][][];
        // Unused groups share one empty array.
        Arrays.fill(groups, new int[0][]);
        groups[1] = new int[][] {{0, 5, 0, 5, 270, 14, 1, 0, 0, 0, -30, 16, 0}};
        groups[2] = new int[][] {{0, 15, 0, 1, 90, 5, 1, 0, 0, 0, 20, 16, 0}};
        groups[3] = new int[][] {{0, 5, 0, 5, 270, 14, 1, 0, 0, -12, -30, 16, 0}, {0, 5, 0, 5, 270, 14, 1, 0, 0, 12, -30, 16, 0}};
        groups[4] = new int[][] {{0, 15, 0, 1, 60, 5, 1, 0, 0, 0, 36, 16, 0}, {0, 15, 0, 1, 120, 5, 1, 0, 0, 0, 36, 16, 0}};
        groups[5] = new int[][] {{0, 7, 0, 2, 270, 12, 1, 0, 0, 0, -14, 16, 0}};
        groups[6] = new int[][] {{4, 68, 0, 3, 270, 8, 1, 0, 0, 0, -14, 16, 0}};
        groups[8] = new int[][] {{1, 15, 0, 1, 0, 6, 1, 0, 0, 0, 20, 16, 0}};
        groups[7] = new int[8][];
        // The ring is eight shots at headings 0, 45, ... 315.
        for (int i = 0; i < 8; i++) {
            groups[7][i] = new int[] {0, 5, 0, 20, 45 * i, 10, 1, 0, 0, 0, 0, 16, 0};
        }
        // Groups 76-80 each place sprite 21 with speed 0 and damage 0.
        for (int i = 76; i <= 80; i++) {
            groups[i] = new int[][] {{0, 21, 0, 0, 90, 0, 0, 0, 0, 0, 0, 0, 0}};
        }
        // shot patterns {group, reload, counter, delay}: 0-5 player (and preview), 6-8 enemy key
        // frames (6 straight down, 7 the boss's fan, 8 aimed), 12-14 rage, 15-24 wingmen (15 also
        // the bomb key)
        int[] pattern = {1, 3, 3, 1, 3, 3, 2, 4, 8, 0, 0, 0, 7, 7, 7, 5, 6, 5, 5, 5, 5, 5, 5, 5, 5};
        int[] reload = {6, 6, 6, 6, 6, 6, 0, 0, 30, 30, 30, 30, 8, 8, 8, 20, 30, 20, 20, 20, 20, 20, 20, 20, 20};
        int[][][] shots = new int[25][][];
        for (int i = 0; i < 25; i++) {
            // Each pattern is one row {group, reload, 0, reload}, so pattern 12 is {7, 8, 0, 8}:
            // the eight-shot ring with reload 8.
            shots[i] = new int[][] {{pattern[i], reload[i], 0, reload[i]}};
        }
        // path scripts {step table, repeat, action}; steps are (dx, dy) pairs after a skipped pair 0
        int[][][] scripts = {{{0, 200, 0}}, {{1, 60, 0}, {2, 60, 0}}, {{0, 60, 0}}, {{3, 300, 0}}};
        Out a = new Out();
        table(a, groups);
        table(a, shots);
        table(a, scripts);
        // Four step tables of four bytes each: after the skipped pair, the steps are (0, 2), (2,
        // 0), (-2, 0) and (0, 1). Script 1 therefore repeats (2, 0) 60 times and then (-2, 0) 60
        // times.
        a.s(4).s(4).b(0, 0, 0, 2).s(4).b(0, 0, 2, 0).s(4).b(0, 0, -2, 0).s(4).b(0, 0, 0, 1).save("a.dat");
        // i.dat: three player types (and enemies) with max HP 10, one special, score 1; three
        // one-step skill chains
        Out st = new Out().s(3);
        int[] d = {0, 1000, 0, 0, 0, 100, 0, 0, 0, 0, 0, 100};
        for (int t = 0; t < 3; t++) {
            for (int v : d) {
                st.s(0, 0, 0, v);
            }
        }
        st.s(6, 0, 0, 1, 1, 0, -1, 2, 0, 3, 3, 0, -1, 4, 0, 5, 5, 0, -1).s(3);
        for (int t = 0; t < 3; t++) {
            st.s(0, 0, 0, 0, 0, 2, 0, 4);
        }
        st.s(6, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 0, 0, 0, 0, 3, 0, 0, 0, 5, 4, 0, 0, 0, 0, 5, 5, 0, 0, 0).save("i.dat");
        // l.dat: switches (2 cleared at a new game), values, one choice; per level the dialogs and
        // two events: the opening (group 0) and the end of the stage (group 1). Levels 0-5 end
        // with the results, then the next level; the last one sets switch 2 and passes the game
        // without results (GameCanvas clears the round stats on leaving the results, and state 6
        // divides by them in story mode).
        Out glob = new Out().s(7).b(0, 0, 1, 0, 0, 0, 0).s(4, 1).u(CHOICE[0]).s(2).u(CHOICE[1], CHOICE[2]);
        int[][] signs = {{}, {0, 1, 1, 0, 2, 4, 4, 3, 0}, {}, {}};
        // events[1] is replaced on each pass before it is written, so every level gets its own
        // ending while all of them share the opening.
        int[][] events = {{0, 6, 1, 0, -1, 2, 0, 1, 1, -1, 0, 0, 2, 0, 3, 0, 0, 5, 1, 2, -1, 2, 0, 0}, null};
        Out l = new Out().b(7);
        Out recs = new Out();
        for (int lv = 0; lv < 7; lv++) {
            // The next-level ending names level lv + 1 and 240, 1450, the x and y of the p.dat row
            // that places sprite 9.
            events[1] = lv < 6 ? new int[] {0, 6, 1, 3, -1, 2, 0, 6, 8, lv + 1, 240, 1450, 0}
                    : new int[] {0, 6, 1, 3, -1, 2, 0, 4, 2, 1, 7};
            // Offsets count from the start of glob, which is written right after this table, so
            // level 0 starts at glob.size().
            l.i(glob.size() + recs.size());
            // The dialog count, then each line with its sign count and its triples.
            recs.s(TALK.length);
            for (int t = 0; t < TALK.length; t++) {
                recs.u(TALK[t]).s(signs[t].length / 3).s(signs[t]);
            }
            recs.s(0, events.length);
            for (int[] ev : events) {
                recs.s(ev.length).s(ev);
            }
        }
        // The eighth offset marks the end of the last level.
        l.i(glob.size() + recs.size()).o(glob.bytes()).o(recs.bytes()).save("l.dat");
    }

    /** Adds every character of the string and char literals in src to codes. */
    static void literals(String src, Set<Short> codes) {
        Matcher u = Pattern.compile("\\\\u+([0-9a-fA-F]{4})").matcher(src);
        StringBuilder sb = new StringBuilder();
        while (u.find()) {
            // quoteReplacement stops a decoded '$' or '\' from being read as a group reference.
            u.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(u.group(1), 16))));
        }
        src = u.appendTail(sb).toString();
        // A negative i ends the scan, which happens when a comment runs to the end of the text.
        for (int i = 0; i >= 0 && i < src.length(); i++) {
            char c = src.charAt(i);
            if (src.startsWith("//", i)) {
                // i lands on the newline, which the loop's i++ steps over; with no newline,
                // indexOf gives -1 and the scan ends.
                i = src.indexOf('\n', i);
            } else if (src.startsWith("/*", i)) {
                i = src.indexOf("*/", i + 2) + 1;
                i = i == 0 ? -1 : i;
            } else if (c == '"' || c == '\'') {
                // Only the same kind of quote closes the literal, so an apostrophe inside a string
                // is kept as text.
                for (i++; i < src.length() && src.charAt(i) != c; i++) {
                    char ch = src.charAt(i);
                    if (ch == '\\') {
                        ch = src.charAt(++i);
                        // \n, \r, \t, \b, \f and octal escapes become 0 and are dropped by the
                        // test below; \", \' and \\ keep the escaped character.
                        ch = "nrtbf01234567".indexOf(ch) >= 0 ? 0 : ch;
                    }
                    if (ch >= 32) {
                        // A char of 0x8000 or above becomes a negative short, so such codes sort
                        // before ASCII in the TreeSet.
                        codes.add((short) ch);
                    }
                }
            }
        }
    }

    /**
     * h.dat (BitmapFont.load): 12-pixel glyphs, two bytes a row, of every character the texts use,
     * codes sorted as shorts for the reader's binary search. Characters below 127 use the left 6
     * columns.
     */
    static void font() throws Exception {
        Set<Short> codes = new TreeSet<>();
        // Printable ASCII, 32 to 126, is always included.
        for (char c = 32; c < 127; c++) {
            codes.add((short) c);
        }
        // The walk is relative to the working directory, just like DIR.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // The cast lets a for-each loop run over the stream's iterator, so an IOException from
            // readAllBytes propagates out of main.
            for (Path f : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                literals(new String(Files.readAllBytes(f), StandardCharsets.UTF_8), codes);
            }
        }
        // These arrays live in this tool rather than under src/main/java, so their characters are
        // added separately.
        for (String[] texts : new String[][] {HELP, ABOUT, TALK, CHOICE}) {
            for (String t : texts) {
                for (char c : t.toCharArray()) {
                    codes.add((short) c);
                }
            }
        }
        // wide glyphs from the Sharp face unsmoothed, half-width ones from the Mono face smoothed and
        // cut at a threshold: the clearest 12-pixel forms of either
        Font[] faces = Font.createFonts(new File("/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc"));
        // Optional.get throws NoSuchElementException if no face name ends that way.
        Font sharp = Arrays.stream(faces).filter(f -> f.getFontName().endsWith("Sharp")).findFirst().get().deriveFont(12f);
        Font mono = Arrays.stream(faces).filter(f -> f.getFontName().endsWith("Mono")).findFirst().get().deriveFont(12f);
        // One 12x12 image is reused for every glyph and cleared to black before each one.
        BufferedImage img = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // The header holds glyph size 12 and the code count, then the codes in the TreeSet's
        // order, then 12 rows per glyph in that same order.
        Out o = new Out().b(12).s(codes.size());
        for (short c : codes) {
            o.s(c);
        }
        for (short c : codes) {
            char ch = (char) c;
            g.setFont(ch < 127 ? mono : sharp);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, ch < 127 ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON
                    : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, 12, 12);
            g.setColor(Color.WHITE);
            // Glyphs are centred in a 6-pixel cell below 127 and in a 12-pixel cell above, on
            // baseline 10; a glyph 4 wide starts at x 1.
            g.drawString(String.valueOf(ch), ((ch < 127 ? 6 : 12) - g.getFontMetrics().charWidth(ch)) / 2, 10);
            for (int y = 0; y < 12; y++) {
                int bits = 0;
                for (int x = 0; x < 12; x++) {
                    // A pixel is on when its low byte exceeds 110, which stands for brightness
                    // because the white-on-black drawing is grey. Column 0 is bit 15 and column 11
                    // is 0x10, so the low four bits stay 0.
                    bits |= (img.getRGB(x, y) & 0xFF) > 110 ? 0x8000 >> x : 0;
                }
                o.s(bits);
            }
        }
        o.save("h.dat");
    }

    public static void main(String[] args) throws Exception {
        // Creates any missing parent folders as well.
        new File(DIR).mkdirs();
        // images() stands alone; the calls after it keep their order, with layout() before bank(),
        // because the UI looks go into sprite 1.
        images();
        layout();
        bank();
        levels();
        font();
        Files.writeString(Paths.get(DIR, "x.dat"), "MIDlet-1: Norrinix, /icon.png, com.CMIDlet\nMIDlet-Name: Norrinix\n"
                + "MIDlet-Vendor: Norrinix\nMIDlet-Version: 1.0\n");
        Files.writeString(Paths.get(DIR, "f.dat"), "# device properties: none are needed\n");
        new Out().i(0).save("w.dat");
        new Out().s(0, 1).u("").save("c.dat");
        new Out().b(0).save("t.dat");
        // j.dat holds the count and lines of HELP, then the count and lines of ABOUT.
        new Out().i(HELP.length).u(HELP).i(ABOUT.length).u(ABOUT).save("j.dat");
        // one effect, played on the first frame of the explosion sprite (21)
        new Out().s(1).u("boom.ogg").s(1, 21, 1, 0, 0, 0).save("r.dat");
        for (int n = 0; n < 10; n++) {
            // Ten tunes, 0.mid to 9.mid, each a single note rising by 2 per file from 48 to 66.
            int note = 48 + 2 * n;
            // A format-0 file with one track and 96 ticks per quarter note. The 13 track bytes are
            // a note-on at velocity 100, a delay of 0x81 0x40 = 192 ticks, the note-off, and the
            // end-of-track meta event.
            new Out().o("MThd".getBytes()).i(6).s(0, 1, 96).o("MTrk".getBytes()).i(13)
                    .b(0, 0x90, note, 100, 0x81, 0x40, 0x80, note, 0, 0, 0xFF, 0x2F, 0).save(n + ".mid");
        }
    }
}
