package app.terrain;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * The wind arrow's shape file drawn into an ImageSource: its edges filled into frame 0's pixels.
 */
public class ShapeDecoderTest {
    static final Platform RESOURCES = (Platform) Proxy.newProxyInstance(ShapeDecoderTest.class.getClassLoader(),
        new Class[] {Platform.class}, (proxy, method, args) -> ShapeDecoderTest.class.getResourceAsStream((String) args[0]));

    static boolean filled(ImageSource target, int x, int y) {
        return target.getTile(0).pixels[y * 24 + x] != 0;
    }

    @Test
    public void theArrowIsFilledAndTurnsWithTheAngle() {
        ImageSource arrow = new ImageSource(null, null, 0, 0);
        ShapeDecoder decoder = new ShapeDecoder();
        decoder.load(RESOURCES, arrow, "wind.swf", 0, 0, 24, 24, 0);
        // Up: the head across the top half, the shaft down the middle, nothing at the sides.
        assertTrue(filled(arrow, 12, 5));
        assertTrue(filled(arrow, 6, 10));
        assertTrue(filled(arrow, 12, 19));
        assertFalse(filled(arrow, 6, 19));
        assertFalse(filled(arrow, 12, 1));
        assertEquals(0xffffe63c, arrow.getTile(0).pixels[19 * 24 + 12]);

        // A quarter turn points it right; the area is cleared first.
        decoder.load(RESOURCES, arrow, "wind.swf", 0, 0, 24, 24, 8192);
        assertTrue(filled(arrow, 19, 12));
        assertTrue(filled(arrow, 4, 12));
        assertFalse(filled(arrow, 12, 19));
        assertFalse(filled(arrow, 12, 4));
    }
}
