/*
 * Draws text from bitmap font sheets. loadFont reads a text description of a font into parallel
 * static arrays, and drawString clips to one cell per character and offsets the sheet image so
 * only that glyph shows. All drawing uses the Graphics passed to setGraphics and the font chosen
 * by setCurrentFont, so both must be set before measuring or drawing. splitLine breaks text into
 * lines of a given pixel width; countWrappedLines counts them and drawWrapped draws them inside
 * the box set by setWrapBounds. drawString and drawWrapped both restore the caller's clip when
 * they finish.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
  /**
   * Each array is indexed by font slot, so only slots 0 and 1 exist.
   */
  public static Image[] glyphImages = new Image[2];
  public static int[] cellWidths = new int[2];
  public static int[] cellHeights = new int[2];
  public static int[] columns = new int[2];
  public static String[] charsets = new String[2];
 public static int[][] glyphAdvances = new int[2][];
  public static int[] charCounts = new int[2];
  public static int currentFont = 0;
  public static int charSpacing = 0;
  public static int lineGap = 0;
  public static int boundsX = 0;
  public static int boundsY = 0;
  public static int boundsWidth = 0;
  public static int boundsHeight = 0;
  public static int anchorMode = 1;
  public static int tickCount = 0;
  public static int frameIndex = 0;
 public static int stepSize = 1;
  public static int counter = 0;
  public static Graphics graphics;
  public static int savedClipX = 0;
  public static int savedClipY = 0;
  public static int savedClipWidth = 200000;
  public static int savedClipHeight = 200000;
  /**
   * When true, setClipRect intersects each request with the clip saved by the last drawString or
   * drawWrapped call instead of replacing it.
   */
  public static boolean clipEnabled = false;

  public static void loadFont(String name, Image image, int index, Class owner) {
   glyphImages[index] = image;
    byte[] data = readFileBytes(name, owner);
    parseFontData(data, index);
 }

  /**
   * Reads the resource twice: first it counts bytes until a read fails, then it reads exactly that
   * many. If the resource cannot be opened, the count stays 0 and an empty array is returned.
   */
  public static byte[] readFileBytes(String name, Class c) {
    byte[] data = null;
   int length = 0;
    DataInputStream dataStream = null;
   // first pass counts the bytes, second pass reads them
   try {
      dataStream = new DataInputStream(c.getResourceAsStream(name));
     try {
        while (true) {
         dataStream.readByte();
         ++length;
       }
     } catch (Exception e) {
        dataStream.close();
     }
    } catch (Exception e) {}
    data = new byte[length];
    try {
      dataStream = new DataInputStream(c.getResourceAsStream(name));
     dataStream.readFully(data);
     dataStream.close();
   } catch (Exception e) {}
    return data;
  }

  /**
   * Non-negative bytes map straight to their char. Negative bytes are shifted into a higher
   * character range by a fixed offset, and three byte values get their own offsets.
   */
  public static char decodeChar(byte value) {
   if (value < 0) {
      switch (value) {
         case -71:
           return (char)(value + 7437 - 64432);

         case -72:
          return (char)(value + 73 - 64432);

          case -88:
           return (char)(value + 9 - 64432);
        default:
          return (char)(value - 64432);
      }
    }
   return (char)value;
 }

  /**
   * Expects the charset ended by byte 13, then cell width, cell height and columns per row as
   * decimal digits, each ended by 13, then one advance per charset character separated by a space
   * or 13. The byte after each 13 is skipped as well. Digits accumulate left to right, so "12"
   * gives 1*10+2 = 12.
   */
  public static void parseFontData(byte[] data, int index) {
    int pos = 0;
   StringBuffer buffer = new StringBuffer();

    while (data[pos] != 13) {
     buffer.append(decodeChar(data[pos]));
       ++pos;
   }

    charsets[index] = new String(buffer);
    buffer = null;
   // The advance table has one entry per charset character, so a glyph's sheet position and its
   // advance share the charset index.
   charCounts[index] = charsets[index].length();
   glyphAdvances[index] = new int[charCounts[index]];
    ++pos;
    cellWidths[index] = 0;
   ++pos;

  while (data[pos] != 13) {
     cellWidths[index] = cellWidths[index] * 10 + (data[pos] - 48);
      ++pos;
  }

   ++pos;
   cellHeights[index] = 0;
     ++pos;

  while (data[pos] != 13) {
      cellHeights[index] = cellHeights[index] * 10 + (data[pos] - 48);
      ++pos;
  }

    ++pos;
  columns[index] = 0;
  ++pos;

  while (data[pos] != 13) {
      columns[index] = columns[index] * 10 + (data[pos] - 48);
      ++pos;
  }

   ++pos;

  for (int i = 0; i < charCounts[index]; ++i) {
      glyphAdvances[index][i] = 0;
      ++pos;

  while (data[pos] != 32 && data[pos] != 13) {
          glyphAdvances[index][i] = glyphAdvances[index][i] * 10 + (data[pos] - 48);
         ++pos;
     }
   }

   data = null;
 }

  public static void setCurrentFont(int index) {
   currentFont = index;
  }

  public static void setCharSpacing(int spacing) {
   charSpacing = spacing;
 }

  public static void setLineGap(int gap) {
   lineGap = gap;
  }

  public static int getLineHeight() {
   return cellHeights[currentFont] + lineGap;
 }

  public static void setGraphics(Graphics g) {
   graphics = g;
  }

  /**
   * Example with the clip enabled: a saved clip at x 0, width 100, and a request at x 90, width
   * 20, give x 90 and width min(10, 20) = 10. The width never goes below 0.
   */
  public static void setClipRect(int x, int y, int width, int height) {
    int clipX;
   int clipY;
   int clipWidth;
   int clipHeight;
    if (clipEnabled) {
     // intersect with the saved clip
     clipX = max(x, savedClipX);
        clipWidth = max(min(savedClipX + savedClipWidth - clipX, x + width - clipX), 0);
      clipY = max(y, savedClipY);
      clipHeight = max(min(savedClipY + savedClipHeight - clipY, y + height - clipY), 0);
     graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    else {
     graphics.setClip(x, y, width, height);
    }
  }

 public static int min(int a, int b) {
  return a < b ? a : b;
  }

  public static int max(int a, int b) {
  return a > b ? a : b;
 }

  /**
   * Looks up the character's position in the current charset; a character not in it gives index
   * -1.
   */
  public static int getAdvance(char ch) {
return glyphAdvances[currentFont][indexOfChar(ch)];
  }

  public static int measureWidth(String text) {
   int width = 0;

   for (int i = 0; i < text.length(); ++i) {
    width += getAdvance(text.charAt(i)) + charSpacing;
 }

   return width;
  }

  public static int indexOfChar(int ch) {
return charsets[currentFont].indexOf(ch);
 }

  public static void drawString(String text, int x, int y, int anchor) {
   int startX = 0;
   int column = 0;
    int row = 0;
   // The caller's clip is saved in the shared fields, both to restore it at the end and so
   // setClipRect can intersect with it.
   savedClipX = graphics.getClipX();
   savedClipY = graphics.getClipY();
   savedClipWidth = graphics.getClipWidth();
  savedClipHeight = graphics.getClipHeight();
  startX = x;

  // HCENTER moves the start left by half the measured width and RIGHT by the full width; any other
  // anchor draws from x.
  if ((anchor & Graphics.HCENTER) != 0) {
      startX -= measureWidth(text) / 2;
  } else if ((anchor & Graphics.RIGHT) != 0) {
      startX -= measureWidth(text);
    }

  for (int i = 0; i < text.length(); ++i) {
      int charIndex = indexOfChar(text.charAt(i));

      if (text.charAt(i) != 32) {
         // clip to one glyph cell and draw the sheet offset to that glyph
         setClipRect(startX, y, cellWidths[currentFont], cellHeights[currentFont]);
         // Glyphs are laid out row by row on the sheet. With 16 columns, index 18 is row 1, column
         // 2, so the sheet is drawn 2 cells left and 1 cell up.
         row = charIndex / columns[currentFont];
          column = charIndex % columns[currentFont];
         graphics.drawImage(glyphImages[currentFont], startX - column * cellWidths[currentFont], y - row * cellHeights[currentFont], Graphics.LEFT | Graphics.TOP);
         }

      // Spaces are not drawn but still advance by their table width, so the space must be in the
      // charset.
      startX += glyphAdvances[currentFont][charIndex] + charSpacing;
  }

   graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
 }

  /**
   * Counts one line per splitLine call until the remainder in parts[1] is empty, so an empty
   * string gives 0.
   */
  public static int countWrappedLines(String text, int maxWidth) {
   String[] parts = new String[] {
       "", text};
    int lineCount = 0;

  while (parts[1].length() != 0) {
      splitLine(parts, maxWidth);
        ++lineCount;
    }

    return lineCount;
 }
  public static int countWrappedLinesDefault(String text) {
    return countWrappedLines(text, boundsWidth);
  }
  // moves the next line of parts[1] into parts[0]
  public static void splitLine(String[] parts, int maxWidth) {
   int i = 0;
   int lastSpace = 0;
   int lineWidth = 0;
   boolean isNewline = false;

    // Leading spaces are dropped before measuring, so a line never starts with a space, and
    // lastSpace 0 means no break point was found.
    for (; i < parts[1].length(); ++i) {
      if (parts[1].charAt(i) != 32) {
        break;
      }
    }

   parts[1] = parts[1].substring(i);
    isNewline = false;

    for (i = 0; i < parts[1].length(); ++i) {
     if (parts[1].charAt(i) == 32) {
     lastSpace = i;
   }

   // A newline ends the line at once, whatever the width, and is consumed by the split.
   if (parts[1].charAt(i) == 10) {
     lastSpace = i;
      isNewline = true;
     break;
   }

    lineWidth += glyphAdvances[currentFont][indexOfChar(parts[1].charAt(i))] + charSpacing;

  // The loop stops at the first character whose width pushes the line past maxWidth, leaving i on
  // that character.
  if (lineWidth > maxWidth) {
   break;
   }
  }

  // If the scan reached the end, the whole remainder fits and becomes the line.
  if (i >= parts[1].length()) {
   parts[0] = parts[1];
   parts[1] = "";
  }
  else if (lastSpace != 0 || isNewline) {
  // Breaks at the last space or newline seen and drops that character from both parts.
  parts[0] = parts[1].substring(0, lastSpace);
   parts[1] = parts[1].substring(lastSpace + 1);
  }
  else {
    // no break point: cut the word and append a hyphen
    int targetWidth = maxWidth - (glyphAdvances[currentFont][charsets[currentFont].indexOf(45)] + charSpacing);

      for (; lineWidth > targetWidth; --i) {
     lineWidth -= glyphAdvances[currentFont][indexOfChar(parts[1].charAt(i))] + charSpacing;
 }

      parts[0] = parts[1].substring(0, i + 1) + '-';
    parts[1] = parts[1].substring(i + 1);
    }
 }

 public static void setWrapBounds(int x, int y, int width, int height) {
   boundsX = x;
  boundsY = y;
    boundsWidth = width;
  boundsHeight = height;
  }

  /**
   * The anchor puts the x passed to drawString at the left, centre or right of the bounds, and
   * drawString then aligns each line around it.
   */
  public static void drawWrapped(String text, int yOffset, int anchor, boolean topToBottom) {
   int startX = boundsX;
   int startY = boundsY + yOffset;

  int rightBound = boundsX + boundsWidth;
    int bottomBound = boundsY + boundsHeight;

    // The caller's clip is kept in locals because each drawString call overwrites the saved-clip
    // fields with the bounds clip set here.
    int clipX = savedClipX = graphics.getClipX();
   int clipY = savedClipY = graphics.getClipY();
    int clipWidth = savedClipWidth = graphics.getClipWidth();
   int clipHeight = savedClipHeight = graphics.getClipHeight();
   setClipRect(boundsX, boundsY, boundsWidth, boundsHeight);

  String[] parts = new String[] { "", text };

    if ((anchor & Graphics.HCENTER) != 0) {
     startX += boundsWidth / 2;
   }
  else if ((anchor & Graphics.RIGHT) != 0) {
  startX += boundsWidth;
  }

  // In this mode a line is drawn only if it starts at or below boundsY and its bottom stays within
  // the bounds. Lines above boundsY, from a negative yOffset, are still split so the text keeps
  // its place.
  if (topToBottom) {
   for (; startY + getLineHeight() <= bottomBound && parts[1].length() != 0; startY += getLineHeight()) {
    splitLine(parts, boundsWidth);

     if (startY >= boundsY) {
     drawString(parts[0], startX, startY, anchor);
      }
         }
    }
  else {
    // Here lines cut by the top or bottom edge are also drawn and the clip trims them; lines
    // wholly above boundsY are split but skipped.
    for (; startY <= bottomBound && parts[1].length() != 0; startY += getLineHeight()) {
        splitLine(parts, boundsWidth);

        if (startY + getLineHeight() > boundsY) {
        drawString(parts[0], startX, startY, anchor);
       }
    }
  }

 graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    }
