package app.terrain;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * The wind arrow's shape file drawn into an ImageSource: its edges filled into frame 0's pixels.
 */
public class ShapeDecoderTest {
    static final Platform RESOURCES = (Platform) Proxy.newProxyInstance(ShapeDecoderTest.class.getClassLoader(),
        new Class[] {Platform.class}, (proxy, method, args) -> ShapeDecoderTest.class.getResourceAsStream((String) args[0]));

    static Platform serving(byte[] file) {
        return (Platform) Proxy.newProxyInstance(ShapeDecoderTest.class.getClassLoader(),
            new Class[] {Platform.class}, (proxy, method, args) -> new ByteArrayInputStream(file));
    }

    static byte[] wind() throws Exception {
        byte[] file = new byte[76];
        new DataInputStream(RESOURCES.openResource("/wind.swf")).readFully(file);
        return file;
    }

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

    @Test
    public void aVersion3ShapeReadsAFourByteColourInEachStyle() throws Exception {
        // The arrow as a DefineShape3 (code 32, 64 bytes): its fill opaque, then a gradient fill
        // with one stop and a line style, each colour with its alpha byte; the same edges after.
        byte[] v1 = wind();
        ByteArrayOutputStream v3 = new ByteArrayOutputStream();
        v3.write(v1, 0, 19);
        v3.write(new byte[] {0x3f, 0x08, 64, 0, 0, 0});
        v3.write(v1, 25, 9);
        v3.write(new byte[] {2, 0, -1, -26, 60, -1, 0x10, 0, 1, 0, -1, 0, 0, -1, 1, 2, 0, -1, 0, 0, -1});
        v3.write(v1, 40, 36);
        ImageSource arrow = new ImageSource(null, null, 0, 0);
        new ShapeDecoder().load(serving(v3.toByteArray()), arrow, "wind.swf", 0, 0, 24, 24, 0);
        assertTrue(filled(arrow, 12, 5));
        assertTrue(filled(arrow, 12, 19));
        assertFalse(filled(arrow, 6, 19));
        assertEquals(0xffffe63c, arrow.getTile(0).pixels[19 * 24 + 12]);
    }

    @Test(timeout = 5000)
    public void aFileCutShortEndsTheLoad() throws Exception {
        ImageSource arrow = new ImageSource(null, null, 0, 0);
        ShapeDecoder decoder = new ShapeDecoder();
        decoder.load(serving(java.util.Arrays.copyOf(wind(), 60)), arrow, "wind.swf", 0, 0, 24, 24, 0);
        // The same decoder then reads a whole file.
        decoder.load(RESOURCES, arrow, "wind.swf", 0, 0, 24, 24, 0);
        assertTrue(filled(arrow, 12, 19));
    }
}
