package app.terrain;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The course: a map over 0..16777216 on x and z, read from a resource as plain bytes. A grid of
 * SIZE by SIZE points, 131072 units apart, holds heights in steps of 4096 units, and each grid
 * square a terrain type. Then per type: its tile number, friction and bounce (15-bit fractions,
 * big-endian unsigned shorts); then the holes, four shorts each (tee x, z and cup x, z in 32768 units).
 * Outside the map the edge values go on.
 */
public class RangeCoder extends MathUtil {
    public static final int SIZE = 128;

    public int[] tileLookup;
    public int[] frictionTable;
    public int[] bounceTable;
    public int[] holes;
    // Set by tileIndexAt: the row (z >> 15) and the span of x >> 11 that its answer holds for.
    public int cachedRow = -1;
    public int cacheLeft;
    public int cacheRight;
    byte[] heights = new byte[SIZE * SIZE];
    byte[] types = new byte[SIZE * SIZE];

    public RangeCoder(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        data.readFully(heights);
        data.readFully(types);
        int n = data.readUnsignedByte();
        tileLookup = new int[n];
        frictionTable = new int[n];
        bounceTable = new int[n];
        for (int i = 0; i < n; ++i) {
            tileLookup[i] = data.readUnsignedByte();
            frictionTable[i] = data.readUnsignedShort();
            bounceTable[i] = data.readUnsignedShort();
        }
        holes = new int[data.readUnsignedByte() << 2];
        for (int i = 0; i < holes.length; ++i) {
            holes[i] = data.readShort() << 15;
        }
        data.close();
    }

    private static int clamp(int v) {
        if (v < 0) {
            return 0;
        }
        return v >= SIZE ? SIZE - 1 : v;
    }

    private int heightOf(int gx, int gz) {
        return (heights[clamp(gz) * SIZE + clamp(gx)] & 255) << 12;
    }

    /**
     * Bilinear between the four grid points around (x, z).
     */
    public final int heightAt(int x, int z) {
        int gx = x >> 17;
        int gz = z >> 17;
        int fx = (x & 131071) >> 2;
        int fz = (z & 131071) >> 2;
        int h00 = heightOf(gx, gz);
        int h10 = heightOf(gx + 1, gz);
        int h01 = heightOf(gx, gz + 1);
        int h11 = heightOf(gx + 1, gz + 1);
        int near = h00 + (int) ((long) (h10 - h00) * fx >> 15);
        int far = h01 + (int) ((long) (h11 - h01) * fx >> 15);
        return near + (int) ((long) (far - near) * fz >> 15);
    }

    /**
     * The terrain type under (x, z): the index into frictionTable, bounceTable and tileLookup.
     */
    public final int cellAt(int x, int z) {
        return types[clamp(z >> 17) * SIZE + clamp(x >> 17)] & 255;
    }

    public final int tileIndexAt(int x, int z) {
        cachedRow = z >> 15;
        cacheLeft = x >> 17 << 6;
        cacheRight = cacheLeft + 64;
        return cellAt(x, z);
    }
}
