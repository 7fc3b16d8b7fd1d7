/*
 * Tests Font and TextBlock with the sheet "font.png" in 10 by 12 cells, loaded through the host
 * platform. The tests check glyph widths, that the sheet is freed and then reloaded, a block's
 * size (a 2-pixel margin on each side of its widest line and one lineHeight per line), word
 * wrapping, and that both a text block and a number-only block draw white glyphs. Both tests set
 * the static default font before they make any block.
 */
package app.terrain;

import static org.junit.Assert.*;

import org.junit.Test;

import ui.midp.Host;

/**
 * Text measured, wrapped and drawn with the font sheet.
 */
public class TextBlockTest {
    final Font font = new Font(Host.platform(), "font.png", 10, 12);

    int width(String s) {
        // Sums glyph widths with no margins, for comparison with a block's width.
        int w = 0;
        for (int i = 0; i < s.length(); ++i) {
            w += font.charWidth(s.charAt(i));
        }
        return w;
    }

    /**
     * Counts pixels whose RGB is white and ignores the top byte.
     */
    static int white(int[] pixels) {
        int n = 0;
        for (int p : pixels) {
            n += (p & 0xffffff) == 0xffffff ? 1 : 0;
        }
        return n;
    }

    @Test
    public void measureWrapAndDraw() {
        TextBlock.setDefaultFont(font);
        assertTrue(font.charWidth('m') > font.charWidth('i'));
        assertEquals(0, font.charWidth('\r'));
        // Short of memory, the sheet is freed and loaded again on the next use.
        font.onLowMemory(1);
        assertNull(font.tiles);
        // 'H' - 32 is the glyph index counted from space; reading it loads the sheet again, with
        // the cell width of 10 given to the constructor.
        assertEquals(10, font.getTile('H' - 32).width);
        TextBlock text = new TextBlock("ab\ncde");
        assertEquals(2 + Math.max(width("ab"), width("cde")) + 2, text.width);
        assertEquals(2 * font.lineHeight, text.height);

        // The last space before the limit becomes a line break; a longer word stays whole.
        text.width = 2 + width("aaa bbb");
        // The limit fits "aaa bbb" exactly, so "ccc" starts a new line; the ten d's are wider than
        // the limit and still stay on one line.
        text.wrapText(new StringBuffer("aaa bbb ccc dddddddddd"));
        assertEquals("aaa bbb\nccc\ndddddddddd", text.toString());

        // Drawn over its colour, white glyphs on black.
        TextBlock label = new TextBlock("H");
        label.setColour(0xff000000);
        label.updateTransform(0, 0, 32768);
        int[] pixels = new int[40 * 20];
        // Draws only the block's own area, from 0,0 to its right and bottom bounds.
        label.render(pixels, 40, 20, 0, 0, label.boundRight, label.boundBottom);
        assertTrue(white(pixels) > 10);
        assertEquals(0xff000000, pixels[0]);
        // The column at boundRight is the first one outside the block and keeps its 0.
        assertEquals(0, pixels[label.boundRight]);
    }

    @Test
    public void aBlockWithOnlyANumberIsMeasuredAndDrawn() {
        TextBlock.setDefaultFont(font);
        TextBlock score = new TextBlock();
        score.setCapacity(2);
        score.setNumber(5);
        assertEquals(2 + width("5") + 2, score.width);
        assertEquals(font.lineHeight, score.height);
        // A new number changes the state hash, so the changed block is seen as needing a redraw.
        int state = score.computeStateHash(0, 0, 32768);
        score.setNumber(7);
        assertNotEquals(state, score.computeStateHash(0, 0, 32768));
        score.updateTransform(0, 0, 32768);
        int[] pixels = new int[40 * 20];
        score.render(pixels, 40, 20, 0, 0, score.boundRight, score.boundBottom);
        assertTrue(white(pixels) > 5);
    }
}
