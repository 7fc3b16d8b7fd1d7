package app.terrain;

/**
 * One image frame: width by height ARGB pixels, row after row.
 */
public class Tile extends FrameInfo {
    public int[] pixels;

    public Tile(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /**
     * Draws the tile with its top-left corner at (x, y), in 1/32768 pixel, each texel zoom / 32768
     * pixels wide, within the clip; pixels before its edge get no texel. Texel alpha times
     * alpha / 255 blends as fillBlended reads a colour's top byte: 128 averages, 255 overwrites.
     * A pixel whose top byte is below depth is nearer, and keeps its colour; drawn pixels keep
     * their top byte. Returns the number of pixels drawn.
     */
    public final int drawSlice(int[] target, int stride, int ignored, int left, int top, int right, int bottom,
                               int x, int y, int zoom, int depth, int alpha) {
        if (zoom <= 0) {
            return 0;
        }
        // alpha / 255 on a scale of 1 << 23: each pixel's share is then a shift, not a division,
        // with the same result for every texel alpha and alpha up to 255.
        alpha = ((alpha << 23) + 254) / 255;
        int drawn = 0;
        for (int py = top; py < bottom; ++py) {
            long dv = ((long) py << 15) + 16384 - y;
            int v = (int) (dv / zoom);
            if (dv < 0 || v >= height) {
                continue;
            }
            int idx = py * stride + left;
            for (int px = left; px < right; ++px, ++idx) {
                long du = ((long) px << 15) + 16384 - x;
                int u = (int) (du / zoom);
                if (du < 0 || u >= width) {
                    continue;
                }
                int colour = pixels[v * width + u];
                int a = (colour >>> 24) * alpha >> 23;
                int old = target[idx];
                if (a == 0 || depth > old >>> 24) {
                    continue;
                }
                if (a < 255) {
                    colour = MathUtil.interpolateColor(old, colour, a << 7);
                }
                target[idx] = old & 0xff000000 | colour & 0xffffff;
                ++drawn;
            }
        }
        return drawn;
    }
}
