package app.terrain;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/**
 * What the view draws: sky rows from the lookup, terrain shaded by slope with its depth in the top
 * byte, and 3D sprites hidden where the terrain is nearer; and where a tile's texels fall.
 */
public class TerrainRendererTest {
    static final int CELL = 32768;
    static final int SKY = 0xff2050b0;
    static final int GRASS = 0xff408040;
    static final int RED = 0xffff0000;
    final int[] pixels = new int[64 * 48];

    static Tile solid(int size, int colour) {
        int[] p = new int[size * size];
        Arrays.fill(p, colour);
        return new Tile(size, size, p);
    }

    TerrainRenderer view(RangeCoder course) {
        Tileset tiles = new Tileset(null, null, 64, 64);
        tiles.tiles = new Tile[] {solid(64, GRASS), solid(64, GRASS), solid(64, GRASS), solid(64, GRASS)};
        TerrainRenderer view = new TerrainRenderer(64, 48, false);
        view.heightMap = course;
        view.tileSet = tiles;
        view.setPitch(12);
        view.buildLookup(SKY, 0xffd0e8ff);
        // Two cells above flat ground at height 8, looking towards -z.
        view.setPosition(256 * CELL, 8 * 4096 + 2 * CELL, 256 * CELL);
        return view;
    }

    /** A red 4 by 4 frame in the view, anchored at the middle of its foot. */
    static Sprite flag(TerrainRenderer view) {
        ImageSource flag = new ImageSource(null, null, 4, 4);
        flag.tiles = new Tile[] {solid(4, RED)};
        Sprite sprite = new Sprite(view, flag, 0, 0, 0);
        sprite.anchorX = 2;
        sprite.anchorY = 4;
        return sprite;
    }

    int draw(TerrainRenderer view, int colour) {
        view.updateTransform(0, 0, 32768);
        view.render(pixels, 64, 48, 0, 0, 64, 48);
        int n = 0;
        for (int p : pixels) {
            n += (p & 0xffffff) == (colour & 0xffffff) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void skyAboveTheHorizonAndShadedTerrainBelowIt() {
        TerrainRenderer view = view(TestCourse.make((x, z) -> 8, 0, 0));
        draw(view, 0);
        assertEquals(SKY, pixels[0]);
        // Flat ground is three quarters bright; depth grows towards the horizon.
        int flat = GRASS - ((GRASS >> 2) & 0x3f3f3f);
        int bottom = pixels[47 * 64 + 32];
        int far = pixels[20 * 64 + 32];
        assertEquals(flat & 0xffffff, bottom & 0xffffff);
        assertEquals(flat & 0xffffff, far & 0xffffff);
        assertTrue((bottom >>> 24) < (far >>> 24));

        // Ground that rises ahead gets another shade.
        view = view(TestCourse.make((x, z) -> 100 - z, 0, 0));
        view.adjustHeight(2 * CELL);
        draw(view, 0);
        assertNotEquals(flat & 0xffffff, pixels[47 * 64 + 32] & 0xffffff);
    }

    @Test
    public void aSpriteShowsInFrontAndHidesBehindAHill() {
        for (int ridge = 0; ridge <= 40; ridge += 40) {
            final int h = ridge;
            TerrainRenderer view = view(TestCourse.make((x, z) -> z == 61 ? 8 + h : 8, 0, 0));
            Sprite sprite = flag(view);
            // Twenty cells ahead on the ground, behind a ridge twelve cells ahead when there is one.
            sprite.posX = 256 * CELL;
            sprite.posY = 8 * 4096;
            sprite.posZ = 236 * CELL;
            int shown = draw(view, RED);
            assertEquals(shown, sprite.extraFlags);
            if (ridge == 0) {
                assertTrue(shown > 20);
            } else {
                assertEquals(0, shown);
            }
        }
    }

    @Test
    public void aTileFillsOnlyItsOwnPixels() {
        // A 2 by 2 tile at (5, 5): the row above it and the column before it get no texel.
        int[] target = new int[10 * 10];
        assertEquals(4, solid(2, RED).drawSlice(target, 10, 10, 0, 0, 10, 10, 5 << 15, 5 << 15, 32768, 0, 255));
        assertEquals(RED & 0xffffff, target[5 * 10 + 5]);
        assertEquals(0, target[4 * 10 + 5]);
        assertEquals(0, target[5 * 10 + 4]);
    }

    @Test
    public void aFlippedSpritesBandIsHalfStrengthAndBehindNearerTerrain() {
        TerrainRenderer view = new TerrainRenderer(64, 48, true);
        view.setPitch(30);
        Sprite sprite = flag(view);
        sprite.flipped = true;
        sprite.setScale(2048);
        sprite.posZ = -20 * CELL;
        view.updateTransform(0, 0, 32768);
        // The terrain in the back buffer is farther than the band at its bottom row, and as near
        // as the sprite in the row above.
        int depth = sprite.zOrder >> 15;
        int row = sprite.boundBottom - 1;
        Arrays.fill(view.backBuffer, depth + 1 << 24 | 0x0000ff);
        Arrays.fill(view.backBuffer, (row - 1) * 64, row * 64, depth << 24 | 0x0000ff);
        view.dirty = false;
        view.render(pixels, 64, 48, 0, 0, 64, 48);
        // Left of the sprite's own image only the band is drawn.
        int x = sprite.boundLeft;
        int half = MathUtil.interpolateColor(0xff0000ff, RED, 16384) & 0xffffff;
        assertEquals(depth + 1 << 24 | half, pixels[row * 64 + x]);
        assertEquals(depth << 24 | 0x0000ff, pixels[(row - 1) * 64 + x]);
    }

    @Test
    public void aDiagonalMoveOfTheViewOrOfASpriteReprojectsIt() {
        TerrainRenderer view = view(TestCourse.make((x, z) -> 8, 0, 0));
        Sprite sprite = flag(view);
        sprite.posX = 256 * CELL;
        sprite.posZ = 236 * CELL;
        view.updateTransform(0, 0, 32768);
        int left = sprite.boundLeft;
        // A cell along x and a cell back along z: the view steps right, so the sprite moves left.
        view.setPosition(view.posX + CELL, view.posY, view.posZ - CELL);
        view.updateTransform(0, 0, 32768);
        assertTrue(sprite.boundLeft < left);
        // The sprite takes the same step and is straight ahead again.
        sprite.posX += CELL;
        sprite.posZ -= CELL;
        view.updateTransform(0, 0, 32768);
        assertEquals(left, sprite.boundLeft);
    }
}
