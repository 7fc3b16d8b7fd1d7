package app.terrain;

/**
 * Frames that sprites show. A source made without a resource name is a Target instead: a shape
 * drawn into it fills an area of frame 0.
 */
public class ImageSource extends Tileset implements Target {
    int areaX;
    int areaY;
    int areaWidth;
    int areaHeight;
    // Six ints an edge: x0, y0, x1, y1, fillLeft, fillRight.
    int[] edges = new int[60];
    int edgeCount;

    public ImageSource(Platform platform, String name, int tileWidth, int tileHeight) {
        super(platform, name, tileWidth, tileHeight);
    }

    /**
     * Frees frames that can be loaded again from their resource.
     */
    public final void onLowMemory(int bytes) {
        if (name != null && tiles != null) {
            for (int i = 0; i < tiles.length; ++i) {
                accountInts(tiles[i].pixels);
            }
            tiles = null;
        }
    }

    /**
     * Clears the area of frame 0, which is made large enough to hold it.
     */
    public final void setArea(int x, int y, int width, int height) {
        areaX = x;
        areaY = y;
        areaWidth = width;
        areaHeight = height;
        edgeCount = 0;
        Tile tile = getTile(0);
        if (tile == null || tile.width < x + width || tile.height < y + height) {
            tiles = new Tile[] {new Tile(x + width, y + height, allocateInts((x + width) * (y + height)))};
            return;
        }
        for (int row = y; row < y + height; ++row) {
            for (int i = 0; i < width; ++i) {
                tile.pixels[row * tile.width + x + i] = 0;
            }
        }
    }

    public final int getWidth() {
        return areaWidth;
    }

    public final int getHeight() {
        return areaHeight;
    }

    /**
     * Shapes before version 3 carry no alpha: their colours are made opaque.
     */
    public final int mapColour(int colour) {
        if (colour >>> 24 == 0) {
            return colour | 0xff000000;
        }
        return colour;
    }

    public final void addEdge(int x0, int y0, int x1, int y1, int fillLeft, int fillRight) {
        if (edgeCount == edges.length) {
            int[] grown = new int[edgeCount << 1];
            System.arraycopy(edges, 0, grown, 0, edgeCount);
            edges = grown;
        }
        edges[edgeCount++] = x0;
        edges[edgeCount++] = y0;
        edges[edgeCount++] = x1;
        edges[edgeCount++] = y1;
        edges[edgeCount++] = fillLeft;
        edges[edgeCount++] = fillRight;
    }

    /**
     * Fills each row of the area at its pixel centres. Going along an edge, fillLeft is on the
     * left hand: to the right on screen for an edge that runs down, since y grows downwards. Each
     * span between two crossings takes the colour on the right of the crossing that starts it.
     */
    public final void finish() {
        Tile tile = tiles[0];
        int[] xs = new int[edgeCount / 6];
        int[] fills = new int[xs.length];
        for (int row = 0; row < areaHeight; ++row) {
            int centre = (row << 15) + 16384;
            int n = 0;
            for (int e = 0; e < edgeCount; e += 6) {
                int y0 = edges[e + 1];
                int y1 = edges[e + 3];
                if ((y0 <= centre) == (y1 <= centre)) {
                    continue;
                }
                int x = edges[e] + (int) ((long) (edges[e + 2] - edges[e]) * (centre - y0) / (y1 - y0));
                int fill = y1 > y0 ? edges[e + 4] : edges[e + 5];
                // Insertion keeps the crossings sorted by x.
                int i = n++;
                while (i > 0 && xs[i - 1] > x) {
                    xs[i] = xs[i - 1];
                    fills[i] = fills[i - 1];
                    --i;
                }
                xs[i] = x;
                fills[i] = fill;
            }
            for (int i = 0; i + 1 < n; ++i) {
                int from = Math.max(0, (xs[i] + 16383) >> 15);
                int to = Math.min(areaWidth, (xs[i + 1] + 16383) >> 15);
                int start = (areaY + row) * tile.width + areaX;
                for (int x = from; x < to; ++x) {
                    tile.pixels[start + x] = fills[i];
                }
            }
        }
        edgeCount = 0;
    }
}
