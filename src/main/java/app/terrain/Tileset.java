package app.terrain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Frames cut from a PNG resource, a grid of tileWidth by tileHeight cells read row by row. The
 * image is loaded on first use, and again after it was freed.
 */
public class Tileset extends MathUtil {
    Platform platform;
    String name;
    int tileWidth;
    int tileHeight;
    Tile[] tiles;

    public Tileset(Platform platform, String name, int tileWidth, int tileHeight) {
        this.platform = platform;
        this.name = name;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    /**
     * Returns null when there is no such tile or the image can't be read.
     */
    public final Tile getTile(int index) {
        if (tiles == null && name != null) {
            load();
        }
        if (tiles == null || index < 0 || index >= tiles.length) {
            return null;
        }
        return tiles[index];
    }

    public final int drawTile(int frame, int[] target, int stride, int targetHeight, int left, int top, int right,
                              int bottom, int x, int y, int zoom, int depth, int alpha) {
        Tile tile = getTile(frame);
        if (tile == null) {
            return 0;
        }
        // A sprite's alpha, 32768 = 1.0, on drawSlice's scale of 255.
        return tile.drawSlice(target, stride, targetHeight, left, top, right, bottom, x, y, zoom, depth,
            alpha * 255 >> 15);
    }

    private void load() {
        InputStream in = platform.openResource(new StringBuffer("/").append(name).toString());
        if (in == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            in.close();
        } catch (IOException e) {
            return;
        }
        byte[] png = out.toByteArray();
        // The PNG header chunk holds width and height, big-endian, at bytes 16 and 20.
        int w = readInt(png, 16);
        int h = readInt(png, 20);
        int[] image = allocateInts(w * h);
        if (!platform.loadImage(png, 0, png.length, image, 0)) {
            return;
        }
        int columns = w / tileWidth;
        Tile[] cut = new Tile[columns * (h / tileHeight)];
        for (int i = 0; i < cut.length; ++i) {
            int[] pixels = allocateInts(tileWidth * tileHeight);
            int start = i / columns * tileHeight * w + i % columns * tileWidth;
            for (int row = 0; row < tileHeight; ++row) {
                System.arraycopy(image, start + row * w, pixels, row * tileWidth, tileWidth);
            }
            cut[i] = new Tile(tileWidth, tileHeight, pixels);
        }
        accountInts(image);
        tiles = cut;
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
    }
}
