package app.terrain;

/**
 * Glyphs for the characters from 32 up, one frame each, drawn in their own colours. A glyph
 * advances by its last column with any alpha plus 2 pixels; space by a third of the cell.
 */
public class Font extends ImageSource {
    public int lineHeight;
    int[] widths = new int[96];

    public Font(Platform platform, String name, int cellWidth, int cellHeight) {
        super(platform, name, cellWidth, cellHeight);
        lineHeight = cellHeight;
    }

    /**
     * 0 for a character the sheet does not hold.
     */
    public final int charWidth(char ch) {
        int i = ch - 32;
        if (i < 0 || i >= widths.length) {
            return 0;
        }
        if (widths[i] == 0) {
            Tile tile = getTile(i);
            if (tile == null) {
                return 0;
            }
            int w = tileWidth / 3;
            for (int p = 0; p < tile.pixels.length; ++p) {
                if (tile.pixels[p] >>> 24 != 0 && p % tileWidth + 2 > w) {
                    w = p % tileWidth + 2;
                }
            }
            widths[i] = w;
        }
        return widths[i];
    }

    /**
     * The distance from x to the next tab stop; stops are four cells apart.
     */
    public final int tabWidth(int x) {
        int stop = tileWidth << 2;
        return stop - x % stop;
    }

    /**
     * Draws ch with its cell's corner at (x, y) in 1/32768 pixel, indent pixels further right.
     */
    public final void drawChar(char ch, int[] pixels, int stride, int height, int left, int top, int right, int bottom,
                               int x, int y, int indent, int alpha) {
        drawTile(ch - 32, pixels, stride, height, left, top, right, bottom, x + (indent << 15), y, 32768, 0, alpha);
    }
}
