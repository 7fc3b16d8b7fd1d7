/*
 * Tests the root Renderer's dirty-rectangle list, its drawing and its screen updates on a 100 by
 * 80 screen holding one blue 20 by 20 box. A Proxy stands in for the Platform: it records every
 * call by name and arguments, and it answers currentTime with ten times the number of calls so
 * far. updateTransform gathers the changed rectangles, and drawFrame paints them into pixels,
 * empties the list and makes at most one repaint call. The last test drives runLoop on the test's
 * own thread with keys queued beforehand.
 */
package app.terrain;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The frame's dirty rectangles, drawing and repaint, as the root renderer collects them.
 */
public class RendererTest {
    /**
     * Written by the proxy's handler; the tests read and clear it.
     */
    final List<String> calls = new ArrayList<String>();
    final Renderer root = new Renderer();
    /**
     * The box spans 10 to 30 on both axes, as the first rectangle list shows.
     */
    final Sprite box = new Sprite(10, 10, 20, 20, 0xff0000ff);

    public RendererTest() {
        root.setPlatform((Platform) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Platform.class},
            (proxy, method, args) -> {
                calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                // Every other method gets null back, which only a void or object-returning method
                // can accept.
                return method.getName().equals("currentTime") ? Integer.valueOf(calls.size() * 10) : null;
            }));
        root.setColour(0xff000000);
        root.resize(100, 80);
        root.insertByZOrder(box);
    }

    @After
    public void noFullRepaint() {
        // fullRepaint is static, so it is reset to keep one test's setting out of the rest.
        Renderer.fullRepaint = false;
    }

    int[] rects() {
        // The rectangles sit flat in groups of four ints (left, top, right, bottom); dirtyCount
        // counts ints, so two rectangles give eight.
        return Arrays.copyOf(root.dirtyRects, root.dirtyCount);
    }

    @Test
    public void changedRectanglesAreDrawnAndShown() {
        root.updateTransform(0, 0, 32768);
        // The first pass reports the whole screen and then the box.
        assertArrayEquals(new int[] {0, 0, 100, 80, 10, 10, 30, 30}, rects());
        root.drawFrame();
        assertEquals(0, root.dirtyCount);
        // There is a single repaintDirty call and no currentTime call.
        assertEquals(Arrays.asList("repaintDirty"), calls);
        assertEquals(0xff0000ff, root.pixels[15 * 100 + 15]);

        // A move reports the old and the new place; the part outside the screen is cut off.
        box.move(80 << 15, 0);
        // The move is in units of 1/32768 pixel, so 80 << 15 is 80 pixels: the box's new span of
        // 90 to 110 is cut to 100.
        root.updateTransform(0, 0, 32768);
        assertArrayEquals(new int[] {10, 10, 30, 30, 90, 10, 100, 30}, rects());
        root.drawFrame();
        assertEquals(0xff000000, root.pixels[15 * 100 + 15]);
        assertEquals(0xff0000ff, root.pixels[15 * 100 + 95]);

        // Nothing changed: nothing is shown.
        calls.clear();
        root.drawFrame();
        // With an empty list, drawFrame makes no platform call at all.
        assertTrue(calls.isEmpty());

        // fullRepaint shows the whole screen.
        Renderer.fullRepaint = true;
        // The colour change makes the box dirty, but fullRepaint widens the update to the whole
        // screen.
        box.setColour(0xff00ff00);
        root.drawFrame();
        assertEquals(Arrays.asList("repaintRegion[0, 0, 100, 80]"), calls);
    }

    @Test
    public void aFullListMergesIntoItsLastRectangle() {
        for (int i = 0; i < 20; ++i) {
            // Twenty one-pixel rectangles along the diagonal, more than the list can hold.
            root.expandParentBounds(i, i, i + 1, i + 1);
        }
        assertEquals(root.dirtyRects.length, root.dirtyCount);
        // Ints 60 to 63 hold the last rectangle: the one from 15 to 16 grown by each later
        // rectangle up to 19 to 20.
        assertArrayEquals(new int[] {15, 15, 20, 20}, Arrays.copyOfRange(root.dirtyRects, 60, 64));
    }

    @Test
    public void theLoopTakesNoKeysWhilePausedAndEndsOnStop() throws InterruptedException {
        final List<String> keys = new ArrayList<String>();
        // The subclass records each key and sets stopRequested when key 2 arrives, which is what
        // lets runLoop return.
        Renderer game = new Renderer() {
            protected void handleKey(char key, boolean pressed, int x, int y) {
                keys.add((int) key + (pressed ? " down " : " up ") + x + "," + y);
                stopRequested = key == 2;
            }
        };
        game.setPlatform(root.platform);
        game.resize(10, 10);
        // Key 1 is pressed while paused and so never reaches handleKey.
        game.paused = true;
        game.pressKey('\1');
        game.paused = false;
        // A tap takes the pointer position; the key after it does not.
        game.pointerX = 7;
        game.pointerY = 8;
        game.pressKey('\5');
        game.releaseKey('\5');
        game.pressKey('\2');
        // runLoop runs on this thread, works through the queued keys and returns once
        // stopRequested is set.
        game.runLoop();
        assertEquals(Arrays.asList("5 down 7,8", "5 up 0,0", "2 down 0,0"), keys);
    }
}
