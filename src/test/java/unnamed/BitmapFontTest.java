/*
 * Tests BitmapFont's static tables on font slot 1, parsed from a small description in windows-1251
 * with one item per line: charset, cell width, cell height, columns and one advance per char.
 * Measuring, wrapping and clipping then run against those advances. After each test, slot 1 is
 * reloaded from font1.ini with image 41, clipping is switched off and font 0 is selected, so other
 * tests see the game's own fonts.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Works on font slot 1, which it loads again from the game's own file afterwards. */
class BitmapFontTest {
    GameScreen game;

    @BeforeEach
    void font() throws Exception {
        game = Phone.game();
        BitmapFont.parseFontData("ab -Ёя№\r\n12\r\n9\r\n4\r\n5 6 3 4 7 8 2\r\n".getBytes("windows-1251"), 1);
        BitmapFont.setCurrentFont(1);
        BitmapFont.setCharSpacing(0);
    }

    @AfterEach
    void gameFont() {
        BitmapFont.loadFont("font1.ini", game.images[41], 1, GameScreen.class);
        BitmapFont.clipEnabled = false;
        BitmapFont.setCurrentFont(0);
    }

    @Test
    void parsesCharsetCellsColumnsAndAdvances() {
        assertEquals("ab -Ёя№", BitmapFont.charsets[1]);
        assertEquals(12, BitmapFont.cellWidths[1]);
        assertEquals(9, BitmapFont.cellHeights[1]);
        assertEquals(4, BitmapFont.columns[1]);
        assertArrayEquals(new int[] { 5, 6, 3, 4, 7, 8, 2 }, BitmapFont.glyphAdvances[1]);
        assertEquals('ё', BitmapFont.decodeChar((byte) 0xB8));
        assertEquals('А', BitmapFont.decodeChar((byte) 0xC0));
    }

    @Test
    void measuresWithSpacingAfterEveryChar() {
        // Spacing 1 follows every char: 'a' is 5 + 1 and 'b' is 6 + 1, making 13.
        BitmapFont.setCharSpacing(1);
        assertEquals(13, BitmapFont.measureWidth("ab"));
        assertEquals(0, BitmapFont.measureWidth(""));
    }

    @Test
    void wrapsAtSpacesAndNewlinesAndCutsLongWordsWithAHyphen() {
        String[] parts = { "", "ab ab" };
        // splitLine wraps parts[1] into parts[0] and keeps the rest in parts[1]; at width 12 only
        // "ab", 11 wide, fits before the space.
        BitmapFont.splitLine(parts, 12);
        assertArrayEquals(new String[] { "ab", "ab" }, parts);
        assertEquals(1, BitmapFont.countWrappedLines("ab ab", 25));
        assertEquals(2, BitmapFont.countWrappedLines("a\nb", 100));
        assertEquals(0, BitmapFont.countWrappedLines("", 100));
        parts = new String[] { "", "  abababab" };
        // Leading spaces are dropped, and the hyphen's own advance counts, so "aba-" is 5 + 6 + 5
        // + 4 = 20.
        BitmapFont.splitLine(parts, 20);
        assertArrayEquals(new String[] { "aba-", "babab" }, parts);
    }

    @Test
    void clipIsTheIntersectionWithTheSavedClip() {
        Graphics graphics = Image.createImage(200, 200).getGraphics();
        BitmapFont.setGraphics(graphics);
        BitmapFont.savedClipX = 0;
        BitmapFont.savedClipY = 0;
        BitmapFont.savedClipWidth = 100;
        BitmapFont.savedClipHeight = 100;
        BitmapFont.clipEnabled = true;
        // Intersected with the saved 0, 0, 100, 100, a width of 50 from x 80 is cut to 20; a rect
        // outside it gets zero size.
        BitmapFont.setClipRect(80, 10, 50, 20);
        assertArrayEquals(new int[] { 80, 10, 20, 20 }, clip(graphics));
        BitmapFont.setClipRect(150, 120, 10, 10);
        assertArrayEquals(new int[] { 150, 120, 0, 0 }, clip(graphics));
        BitmapFont.clipEnabled = false;
        BitmapFont.setClipRect(150, 120, 10, 10);
        assertArrayEquals(new int[] { 150, 120, 10, 10 }, clip(graphics));
    }

    static int[] clip(Graphics graphics) {
        return new int[] { graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() };
    }
}
