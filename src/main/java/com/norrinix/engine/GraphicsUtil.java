/*
 * Static helpers that share state. wrap caches the last text and width it wrapped, so layoutText,
 * the padded drawText and drawScrolled reuse one result when handed the same string object and
 * width. drawDialogBox advances textMode one step per call. random needs init to have created rng
 * first. The clipped drawers set the clip to their rect and afterwards reset it to the full 480 by
 * 800 area.
 */
package com.norrinix.engine;

import com.nokia.mid.ui.DirectUtils;
import com.norrinix.data.GameCanvas;
import com.norrinix.font.TextDrawer;
import com.norrinix.scene.StageMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing, loading and maths helpers shared by the game. Text runs 6 pixels per character below
 * 127 and 12 above, 18 pixels per line, as GameCanvas.drawDialog lays it out. Rectangles given as
 * short[] are x, y, width, height, except in intersectsRect.
 */
public final class GraphicsUtil {
   /**
    * Colours picked by a text style byte and by dialog colour codes.
    */
   public static int[] textColors = {0xFFFFFF, 0xFF0000, 0x00FF00, 0x00FCFF, 0xFFFF00, 0x00BBFF};
   /**
    * Frames the dialog box has been opening; 0 starts a new box.
    */
   public static int textMode = 0;
   public static int volumeLevel = 0;
   /**
    * Vertical step between wrapped lines in every multi-line drawer, and the unit of the height
    * drawScrolled returns.
    */
   private static final int LINE_HEIGHT = 18;
   /**
    * The box reaches full height when textMode equals this.
    */
   private static final int DIALOG_STEPS = 6;
   private static final int FADE_STEP = 15;
   private static Random rng;
   // the text last wrapped, kept so that a text drawn every frame is wrapped once
   private static String laidText;
   private static int laidWidth;
   /**
    * Callers get this array itself, so they must not change it.
    */
   private static String[] laidLines;

   public static void loadLayout() {
      StageMap.load("/data/u.dat");
   }

   public static void init() {
      rng = new Random(System.currentTimeMillis());
   }

   /**
    * The image data/<name>.png, or null when it can't be opened or decoded.
    */
   public static Image loadImage(String name) {
      try {
         // name has no folder or extension; both are added here.
         InputStream in = StringTable.openStream("/data/" + name + ".png");
         Image image = Image.createImage(in);
         in.close();
         return image;
      } catch (Exception e) {
         // Any exception while opening or decoding is logged with the name and turned into null,
         // so callers must handle a null image.
         ErrorLog.logError("loadImage(): " + name);
         return null;
      }
   }

   /**
    * A short count, then that many shorts, as writeShorts writes them.
    */
   public static short[] readShorts(DataInputStream dis) throws IOException {
      short[] values = new short[dis.readShort()];
      for (int i = 0; i < values.length; i++) {
         values[i] = dis.readShort();
      }
      return values;
   }

   public static void writeShorts(DataOutputStream dos, short[] values) throws IOException {
      // writeShort keeps only the low 16 bits, so an array longer than 32767 does not read back
      // through readShorts.
      dos.writeShort(values.length);
      for (int i = 0; i < values.length; i++) {
         dos.writeShort(values[i]);
      }
   }

   private static int charWidth(char ch) {
      // Code 127 and above counts as wide, so every non-ASCII character takes 12 pixels.
      return ch < 127 ? 6 : 12;
   }

   /**
    * Breaks text into lines no wider than width, character by character; '\n' also ends a line.
    */
   private static String[] wrap(String text, int width) {
      // The cache is matched by reference: an equal string in another object is wrapped again, and
      // alternating between two texts rewraps each time.
      if (text != laidText || width != laidWidth) {
         Vector lines = new Vector();
         int start = 0;
         int lineWidth = 0;
         for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // The newline is left out of both lines; the next line starts after it.
            if (ch == '\n') {
               lines.addElement(text.substring(start, i));
               start = i + 1;
               lineWidth = 0;
               continue;
            }
            // i > start keeps at least one character per line, so a character wider than width
            // gets a line of its own. Example: width 24 and "abcdefgh" give "abcd" and "efgh",
            // since a fifth character would make 30.
            if (lineWidth + charWidth(ch) > width && i > start) {
               lines.addElement(text.substring(start, i));
               start = i;
               lineWidth = 0;
            }
            lineWidth += charWidth(ch);
         }
         // The rest always becomes the last line, so empty text gives one empty line and text
         // ending in a newline gives an empty last line.
         lines.addElement(text.substring(start));
         laidLines = new String[lines.size()];
         lines.copyInto(laidLines);
         laidText = text;
         laidWidth = width;
      }
      return laidLines;
   }

   /**
    * Wraps text for the rectangle's width ahead of drawing it.
    */
   public static void layoutText(String text, short[] rect) {
      // Uses the full width of rect with no pad, so it prepares drawScrolled or a drawText with
      // pad 0; a larger pad wraps again.
      wrap(text, rect[2]);
   }

   // x and y of the point the anchor names inside rect
   private static int anchorX(short[] rect, int anchor) {
      // HCENTER wins over RIGHT, and any other anchor means the left edge. Example: rect {10, 20,
      // 100, 40} gives 60 with HCENTER and 110 with RIGHT.
      return (anchor & Graphics.HCENTER) != 0 ? rect[0] + (rect[2] >> 1)
            : (anchor & Graphics.RIGHT) != 0 ? rect[0] + rect[2] : rect[0];
   }

   private static int anchorY(short[] rect, int anchor) {
      // The same rule holds with VCENTER, BOTTOM and the top edge: that rect gives 40 with VCENTER
      // and 60 with BOTTOM.
      return (anchor & Graphics.VCENTER) != 0 ? rect[1] + (rect[3] >> 1)
            : (anchor & Graphics.BOTTOM) != 0 ? rect[1] + rect[3] : rect[1];
   }

   /**
    * A paragraph wrapped inside rect less pad on each side, in white. The anchor places each line
    * horizontally; with VCENTER the lines are centred in rect, otherwise they start pad below its
    * top.
    */
   public static void drawText(Graphics g, String text, short pad, short[] rect, int anchor) {
      String[] lines = wrap(text, rect[2] - (pad << 1));
      short[] inner = {(short)(rect[0] + pad), (short)(rect[1] + pad), (short)(rect[2] - (pad << 1)), rect[3]};
      // Keeps only the horizontal part of anchor, as every line is drawn with TOP.
      int hAnchor = (anchor & Graphics.HCENTER) != 0 ? Graphics.HCENTER
            : (anchor & Graphics.RIGHT) != 0 ? Graphics.RIGHT : Graphics.LEFT;
      // Example: rect height 100 with 3 lines gives (100 - 54) / 2 = 23 below the top of rect; pad
      // plays no part in this case.
      int y = (anchor & Graphics.VCENTER) != 0 ? rect[1] + ((rect[3] - lines.length * LINE_HEIGHT) >> 1) : inner[1];
      for (int i = 0; i < lines.length; i++) {
         TextDrawer.drawText(g, lines[i], anchorX(inner, hAnchor), y + i * LINE_HEIGHT, hAnchor | Graphics.TOP, 0xFFFFFF);
      }
   }

   /**
    * One line shifted xOff to the right of its anchor point and clipped to rect, for scrolling
    * text that is wider than rect.
    */
   public static void drawText(Graphics g, String text, short xOff, short[] rect, int anchor, int color) {
      // The clip is replaced, not intersected, and afterwards set to the whole 480 by 800 area,
      // not back to the caller's clip.
      g.setClip(rect[0], rect[1], rect[2], rect[3]);
      TextDrawer.drawText(g, text, anchorX(rect, anchor) + xOff, anchorY(rect, anchor), anchor, color);
      g.setClip(0, 0, 480, 800);
   }

   public static void drawText(Graphics g, String text, short[] rect, int anchor, int color) {
      TextDrawer.drawText(g, text, anchorX(rect, anchor), anchorY(rect, anchor), anchor, color);
   }

   /**
    * As above, in the colour textColors[style].
    */
   public static void drawText(Graphics g, String text, short[] rect, int anchor, byte style) {
      drawText(g, text, rect, anchor, textColors[style]);
   }

   /**
    * Text wrapped to rect's width, moved yOff down and clipped to rect. Returns the height of all
    * its lines, so the caller can scroll text taller than rect.
    */
   public static int drawScrolled(Graphics g, String text, short yOff, short[] rect, int color) {
      String[] lines = wrap(text, rect[2]);
      g.setClip(rect[0], rect[1], rect[2], rect[3]);
      for (int i = 0; i < lines.length; i++) {
         // Each line starts at the left edge of rect, yOff below its top plus 18 for each line
         // before it; the clip hides what falls outside rect.
         TextDrawer.drawText(g, lines[i], rect[0], rect[1] + yOff + i * LINE_HEIGHT, Graphics.TOP | Graphics.LEFT, color);
      }
      g.setClip(0, 0, 480, 800);
      // Example: 5 lines give 90, so text in a 60-high rect has 30 pixels more than fit.
      return lines.length * LINE_HEIGHT;
   }

   /**
    * Blends argb over the rectangle, as GameScreen.drawOverlayMask does over the whole screen.
    */
   public static void fillRectAlpha(Graphics g, int x, int y, int w, int h, int argb) {
      // The rectangle becomes a polygon with corners clockwise from top-left, since fillPolygon is
      // how DirectGraphics blends an ARGB colour here.
      int[] xPoints = {x, x + w, x + w, x};
      int[] yPoints = {y, y, y + h, y + h};
      DirectUtils.getDirectGraphics(g).fillPolygon(xPoints, 0, yPoints, 0, 4, argb);
   }

   public static void drawPanel(Graphics g, short[] rect, int argb) {
      fillRectAlpha(g, rect[0], rect[1], rect[2], rect[3], argb);
   }

   /**
    * Draws the box opened textMode steps out of DIALOG_STEPS from its middle row, then opens it one
    * step further. True once it is fully open, like StageMap.drawCellFrame.
    */
   public static boolean drawDialogBox(Graphics g, short[] rect) {
      // Example: rect height 120 with textMode 3 gives h 60 placed 30 below the top, so the box
      // grows out from its middle row.
      int h = rect[3] * textMode / DIALOG_STEPS;
      int y = rect[1] + ((rect[3] - h) >> 1);
      fillRectAlpha(g, rect[0], y, rect[2], h, 0xC00C3164);
      g.setColor(0x00BBFF);
      g.drawRect(rect[0], y, rect[2], h);
      // Starting from textMode 0, it returns false six times and true on the seventh call, the
      // first one drawn at full height, and then true until textMode is reset.
      if (textMode < DIALOG_STEPS) {
         textMode++;
         return false;
      }
      return true;
   }

   /**
    * Queues a fade for GameCanvas.renderWorld: kind 1 fades out (screen effect 4) and kind 2 fades
    * in (screen effect 5), starting from alpha value and moving FADE_STEP per frame.
    */
   public static void drawFade(byte kind, short value) {
      // Nothing is drawn here; the queued array is {effect, start alpha, step}.
      GameCanvas.addScreenEffect(new int[]{kind + 3, value, FADE_STEP});
   }

   public static void drawBlink(Graphics g) {
      GameCanvas.fillScreen(g, 0xFFFFFF);
   }

   /**
    * a holds left, top, right, bottom, as b does. Edges are inclusive, as in Actor.overlaps.
    */
   public static boolean intersectsRect(short[] a, int[] b) {
      // Example: a {0, 0, 10, 10} and b {10, 5, 20, 15} share only the edge x = 10 and still count
      // as intersecting.
      return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
   }

   /**
    * Random int from min to max, both included.
    */
   public static int random(int min, int max) {
      // max below min gives nextInt a bound of 0 or less, which throws; random(3, 3) always
      // returns 3.
      return min + rng.nextInt(max - min + 1);
   }

   /**
    * Degrees run clockwise from the +x axis, y growing downward: 90 points down, 270 up.
    */
   public static int projectX(int speed, int deg) {
      // Example: speed 10 at 90 degrees gives x 0 and y 10, and at 180 degrees x -10 and y 0; both
      // are rounded to the nearest int.
      return (int) Math.round(speed * Math.cos(Math.toRadians(deg)));
   }

   public static int projectY(int speed, int deg) {
      return (int) Math.round(speed * Math.sin(Math.toRadians(deg)));
   }

   /**
    * The heading of (dx, dy) in the degrees projectX and projectY take, 0 to 359.
    */
   public static int angleTo(int dx, int dy) {
      // atan2 takes y first. Example: dx 0 and dy -5 give -90, returned as 270.
      int deg = (int) Math.round(Math.toDegrees(Math.atan2(dy, dx)));
      return deg < 0 ? deg + 360 : deg;
   }

   public static void sort(short[] values) {
      // Sorts in place in ascending order, so the caller's array itself changes.
      Arrays.sort(values);
   }
}
