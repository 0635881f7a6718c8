/*
 * Draws, measures and wraps text, either from a glyph sheet image or from a system Font with a
 * list of colours. In a glyph sheet each glyphTable row gives a glyph's x, y and width.
 * getInstance hands out one shared instance, and load or useFont picks the mode; mode and
 * glyphTable are static, so the last of these calls decides how every later draw and measurement
 * works. For keyed sheets, ensureFrame builds recoloured copies of the sheet, cached by key colour
 * pair, and selectFrame switches between them. wrap splits text on newlines and breaks each
 * paragraph into rows through wrapLine and findBreak, which share the wrapPos cursor.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class SpriteFont {
  private static int charSpacing;
  private static final int MODE_GLYPH = 1;
  private static final int MODE_FONT = 0;
  private static int mode;
  private static char firstChar = (char) 32;
  private static int[][] glyphTable;
  /**
   * For each colour frame, the pair of colours recolor puts in place of frame 0's pair, which is
   * the pair the base sheet uses.
   */
  private int[][] keyColors;
  private int[] colors;
  private int maxFrames = 5;
  private int currentFrame, colorIndex, frameCount;
  private int lineSpacing;
  /**
   * Cursor into the paragraph being wrapped; wrapLine resets it and findBreak advances it.
   */
  private int wrapPos;
  private int glyphHeight;
  private Image sheet;
  private Font font;
  /**
   * Read only by usesCharWrap to choose between character and word wrapping.
   */
  private int kind;
  /**
   * Sheets keyed by their colour pair written as the two decimal values joined; the base sheet
   * sits under frame 0's pair.
   */
  private Hashtable imageCache;
  private static SpriteFont instance;
  private boolean keyed = false;
  private SpriteFont(int kind) {
    this.kind = kind;
    imageCache = new Hashtable();
  }
  final public void load(String resource, boolean keyed, byte[] data,
                         int[][] glyphs, int height, int colorFrames)
          throws IOException {
    this.keyed = keyed;
    sheet = null;
    if (data == null) {
      // A resource path without a leading slash gets one; when data is non-null it is decoded
      // instead and the path is not used.
      sheet = Image.createImage(resource.charAt(0) == '/' ? resource
              : ("/" + resource));
    } else {
      sheet = Image.createImage(data, 0, data.length);
    }
    glyphTable = glyphs;
    glyphHeight = height;
    mode = MODE_GLYPH;
    currentFrame = 0;
    // At most maxFrames (5) colour frames are used, whatever colorFrames asks for.
    frameCount = Math.min(colorFrames, maxFrames);
    keyColors = new int[frameCount][2];
    if (keyed) {
      // the key colour pairs are stored at the end of the sheet's last row
      int[] keys = new int[maxFrames * 2];
      // Reads the last ten pixels (2 * maxFrames) of the sheet's bottom row.
      sheet.getRGB(keys,
              0,
              keys.length,
              (sheet.getWidth() - keys.length),
              sheet.getHeight() - 1,
              keys.length,
              1);
      // Pairs are read right to left: frame k gets keys[9 - 2k] and keys[8 - 2k], so with
      // frameCount 2 the frames use pixels 9 and 8, then 7 and 6.
      int k = 0;
      for (int j = keys.length - 1; j >= (keys.length - 1) - ((frameCount - 1)
              * 2 + 1); j -= 2) {
        keyColors[k][0] = keys[j];
        keyColors[k][1] = keys[j - 1];
        k++;
      }
      // Drops the recoloured copies of any previously loaded sheet.
      imageCache.clear();
      imageCache.put(String.valueOf(keyColors[0][0])
              + String.valueOf(keyColors[0][1]), sheet);
    }
  }
  /**
   * Must come before selectFrame can use a frame, since selectFrame only switches to cached
   * sheets. Does nothing for unkeyed sheets, before a sheet is loaded, or for an index of
   * frameCount or more.
   */
  final public void ensureFrame(int palette) {
    if (keyed) {
      if (sheet == null || palette >= frameCount) {
        return;
      }
      if (!imageCache.containsKey(String.valueOf(keyColors[palette][0])
              + String.valueOf(keyColors[palette][1]))) {
        recolor(palette);
      }
    }
  }
  /**
   * The kind argument only takes effect on the first call; later calls return the existing
   * instance unchanged.
   */
  final public static SpriteFont getInstance(int kind) {
    if (instance == null) {
      instance = new SpriteFont(kind);
    }
    return instance;
  }
  final public int getHeight() {
    switch (mode) {
      case MODE_FONT:
        return font.getHeight() + lineSpacing;
      case MODE_GLYPH:
        return glyphHeight;
      default:
        return -1;
    }
  }
  final public int stringWidth(String text) {
    switch (mode) {
      case MODE_FONT:
        return font.stringWidth(text);
      case MODE_GLYPH: {
        int w = 0;
        for (int k = 0; k < text.length(); k++) {
          try {
            // Glyph index is char minus firstChar minus 1, so '!' (33) maps to row 0. As in draw it
            // is clamped at 0, so a space takes glyph 0's width. Characters past the table fall
            // back to the system font width.
            w += glyphTable[Math.max((text.charAt(k) - firstChar) - 1, 0)][2]
                    + charSpacing;
          } catch (Exception ex) {
            w += font.charWidth(text.charAt(k)) + charSpacing;
          }
        }
        return w;
      }
      default:
        return -1;
    }
  }
  /**
   * In glyph mode a frame with no cached sheet is ignored and the current sheet stays. In font
   * mode the index chooses the colour from colors that draw uses.
   */
  final public void selectFrame(int i) {
    if (mode == MODE_GLYPH) {
      if (!keyed) {
        currentFrame = 0;
        return;
      }
      if (i == currentFrame) {
        return;
      }
      if (i >= frameCount) {
        return;
      }
      // switch only to a recoloured sheet that is already cached
      if (imageCache.containsKey(String.valueOf(keyColors[i][0])
              + String.valueOf(keyColors[i][1]))) {
        sheet = (Image) imageCache.get(String.valueOf(keyColors[i][0])
                + String.valueOf(keyColors[i][1]));
        currentFrame = i;
        return;
      }
    } else {
      // mode=MODE_FONT
      if (i == colorIndex) {
        return;
      }
      if (i >= colors.length) {
        return;
      }
      colorIndex = i;
    }
  }
  /**
   * Switches the shared mode to the system font; the glyph sheet stays loaded but is not used
   * while in this mode.
   */
  final public void useFont(Font font, int[] colors) {
    this.font = font;
    mode = MODE_FONT;
    this.colors = colors;
  }
  final public String[] wrap(String text, int width) {
    String[][] raw;
    Vector lines = new Vector();
    String work = text;
    // build paragraphs
    int lf;
    lf = work.indexOf('\n');
    while (lf != -1) {
      // A newline at the very end is dropped rather than starting an empty paragraph, so
      // "ab\ncd\n" gives the paragraphs "ab" and "cd".
      if (lf == work.length() - 1) {
        work = work.substring(0, lf);

      } else {
        lines.addElement(work.substring(0, lf));
        work = work.substring(lf + 1);

      }
      lf = work.indexOf('\n');
    }
    lines.addElement(work);
    raw = new String[lines.size()][];
    int rows = 0;
    for (int k = 0; k < lines.size(); k++) {
      // An empty paragraph makes findBreak return -1 at once and adds no rows.
      Vector fragments = wrapLine((String) lines.elementAt(k), width);
      raw[k] = new String[fragments.size()];
      fragments.copyInto(raw[k]);
      rows += raw[k].length;
      fragments.removeAllElements();
    }
    String[] result = new String[rows];
    int pos = 0;
    for (int k = 0; k < raw.length; k++) {
      System.arraycopy(raw[k], 0, result, pos, raw[k].length);
      pos += raw[k].length;
    }
    lines.removeAllElements();
    for (int k = 0; k < raw.length; k++) {
      raw[k] = null;
    }
    return result;
  }
  private Vector wrapLine(String line, int width) {
    Vector rows = new Vector();
    String out;
    int start = 0;
    wrapPos = 0;
    int end = findBreak(line, width);
    while (end != -1) {
      // skip a leading space
      if (line.charAt(start) == 32) {
        start++;
      }
      // At most one leading space is skipped per row.
      out = line.substring(start, end);
      rows.addElement(out);
      start = end;
      end = findBreak(line, width);
    }
    return rows;
  }
  /**
   * Kind values 2, 3, 8, 9 and 13 break at any character; all others break only between words.
   */
  private boolean usesCharWrap() {
    return kind == 2 || kind == 3 || kind == 8 || kind == 9
            || kind == 13;
  }
  // returns the end of the next line, or -1 when the text is used up
  private int findBreak(String work, int maxWidth) {
    int length = work.length();
    int pos = wrapPos;
    int start = pos;
    if (pos >= length) {
      return -1;
    } else {
      while (true) {
        if (usesCharWrap()) {
          // The row ends at the first length whose measured width is at least maxWidth.
          while (pos < length && stringWidth(work.substring(start, pos)) < maxWidth) {
            pos += 1;
          }
          wrapPos = pos;
          break;
        } else {
          // Any character with code 32 or less ends a word. For "ab cd ef" where only "ab cd"
          // fits, the words are tried at ends 2, 5 and 8; 8 is too wide, so the row ends at 5 and
          // the next row is "ef".
          while (pos < length && (work.charAt(pos)) > 32) {
            ++pos;
          }
          int width = stringWidth(work.substring(start, pos));
          if (wrapPos == start && width > maxWidth) {
            // a single word wider than the line is cut
            while (stringWidth(work.substring(start, pos)) > maxWidth) {
              pos--;
            }
            wrapPos = pos;
            break;
          } else {
            if (width <= maxWidth) {
              wrapPos = pos;
            }
            if (width > maxWidth || !(pos < length)
                    || work.charAt(pos) == '\n') {
              break;
            }
            pos++;
          }
        }
      }
      return wrapPos;
    }
  }
  /**
   * The anchor 16 | 4 is Graphics.TOP | Graphics.LEFT, so x and y give the top-left corner of the
   * text.
   */
  final public void draw(Graphics g, String text, int x, int y) {
    if (mode == MODE_FONT) {
      g.setFont(font);
      g.setColor(colors[colorIndex]);
      g.drawString(text, x, y, 16 | 4);
      return;
    } else if (mode == MODE_GLYPH) {
      int ax = x;
      int sw, sh, sx, sy;
      for (int k = 0; k < text.length(); k++) {
        try {
          int glyph = Math.max(text.charAt(k) - firstChar - 1, 0);
          sw = glyphTable[glyph][2];
          sh = glyphHeight;
          sx = glyphTable[glyph][0];
          sy = glyphTable[glyph][1];
          // A space draws nothing but still moves right by glyph 0's width, matching stringWidth.
          if (text.charAt(k) == firstChar) {
            ax += sw + charSpacing;
            continue;
          }
          g.drawRegion(sheet, sx, sy, sw, sh, 0, ax, y, 16 | 4);
          ax += sw + charSpacing;
        } catch (Exception ex) {
          // glyph missing: draw the character with the system font
          if (keyed) {
            g.setColor(keyColors[currentFrame][0]);
          } else {
            g.setColor(colors[0]);
          }
          g.drawString("" + text.charAt(k), ax, y, 16 | 4);
          ax += g.getFont().charWidth(text.charAt(k)) + charSpacing;
        }
      }
    }
  }
  // builds a copy of the base sheet with the key colours swapped
  private void recolor(int index) {
    if (sheet == null) {
      return;
    }
    if (index >= frameCount) {
      return;
    }
    Image img;
    int w, h;
    int[] rgb, newrgb;
    w = sheet.getWidth();
    h = sheet.getHeight();
    // The pixels come from the frame 0 sheet in the cache, not from the current sheet, so every
    // frame is built from the original colours.
    rgb = new int[sheet.getWidth() * sheet.getHeight()];
    newrgb = new int[rgb.length];
    ((Image) imageCache.get(String.valueOf(keyColors[0][0])
            + String.valueOf(keyColors[0][1])))
            .getRGB(rgb, 0, w, 0, 0, w, h);
    for (int k = 0; k < rgb.length; k++) {
      // Alpha is masked off, so a pixel matches a key colour on its RGB value alone.
      if ((rgb[k] & 16777215) == (keyColors[0][0] & 16777215)) {
        newrgb[k] = keyColors[index][0];
      } else if ((rgb[k] & 16777215) == (keyColors[0][1] & 16777215)) {
        newrgb[k] = keyColors[index][1];
      } else {
        newrgb[k] = rgb[k];
      }
      // Opaque white (all 32 bits set) becomes fully transparent in the recoloured copy.
      if (newrgb[k] == ~0x00000000) {
        newrgb[k] = 0x00000000;
      }
    }
    img = Image.createRGBImage(newrgb, w, h, true);
    imageCache.put(String.valueOf(keyColors[index][0])
            + String.valueOf(keyColors[index][1]), img);
  }
}
