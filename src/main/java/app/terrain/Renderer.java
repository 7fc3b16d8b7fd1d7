package app.terrain;

/**
 * Root of a sprite tree and its frame loop. The canvas feeds it keys and the pointer, and shows
 * pixels after each frame: the rectangles that reached the root through expandParentBounds, or
 * the whole screen when fullRepaint is set. A renderer with a back buffer is a view inside another
 * tree: render then shows the back buffer's part of the clip.
 */
public class Renderer extends Sprite {
    public static boolean fullRepaint;
    // Milliseconds a frame aims to take.
    static final int FRAME_TIME = 40;

    public volatile boolean paused;
    public volatile boolean stopRequested;
    public Platform platform;
    public int[] pixels;
    public int[] dirtyRects = new int[64];
    public int dirtyCount;
    public int dragX;
    public int dragY;
    public int pointerX;
    public int pointerY;

    int[] backBuffer;
    int viewWidth;
    int viewHeight;

    // Keys wait here for the render thread, three ints each: key (bit 16 set on release), x, y.
    private final int[] keyQueue = new int[96];
    private int keyHead;
    private int keyTail;

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    /**
     * Makes the screen buffer w by h and marks all of it for drawing.
     */
    public void resize(int w, int h) {
        if (pixels != null) {
            accountInts(pixels);
        }
        pixels = null;
        width = w;
        height = h;
        pixels = allocateInts(w * h);
        invalidate();
    }

    /**
     * Sizes a view and gives it a back buffer of that size, replacing an existing one.
     */
    public void setSize(int width, int height) {
        super.setSize(width, height);
        viewWidth = width;
        viewHeight = height;
        if (backBuffer != null) {
            accountInts(backBuffer);
        }
        backBuffer = null;
        backBuffer = allocateInts(width * height);
    }

    public final void setPosition(int x, int y, int z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    public final int getBufferWidth() {
        return width;
    }

    public final int getBufferHeight() {
        return height;
    }

    public final void pressKey(char key) {
        queueKey(key);
    }

    public final void releaseKey(char key) {
        queueKey(key | 0x10000);
    }

    /**
     * Takes the pointer position with the key and clears it, so a later key from the keypad is
     * not taken for a tap. Keys are dropped while paused or when the queue is full.
     */
    private synchronized void queueKey(int key) {
        int next = (keyTail + 3) % keyQueue.length;
        if (!paused && next != keyHead) {
            keyQueue[keyTail] = key;
            keyQueue[keyTail + 1] = pointerX;
            keyQueue[keyTail + 2] = pointerY;
            keyTail = next;
        }
        pointerX = 0;
        pointerY = 0;
    }

    /**
     * Runs frames until stopRequested: keys, then animate, then the changed rectangles are drawn
     * and shown. While paused it only sleeps, so pending resizes still apply.
     */
    public void runLoop() {
        int last = platform.currentTime();
        while (!stopRequested) {
            int now = platform.currentTime();
            if (paused) {
                last = now;
                platform.sleep(FRAME_TIME);
                continue;
            }
            while (true) {
                int key;
                int x;
                int y;
                synchronized (this) {
                    if (keyHead == keyTail) {
                        break;
                    }
                    key = keyQueue[keyHead];
                    x = keyQueue[keyHead + 1];
                    y = keyQueue[keyHead + 2];
                    keyHead = (keyHead + 3) % keyQueue.length;
                }
                handleKey((char) key, (key & 0x10000) == 0, x, y);
            }
            animate(now - last);
            last = now;
            drawFrame();
            platform.sleep(FRAME_TIME - (platform.currentTime() - now));
        }
    }

    /**
     * Brings every bound up to date and shows what changed.
     */
    final void drawFrame() {
        updateTransform(0, 0, 32768);
        if (dirtyCount == 0) {
            return;
        }
        if (fullRepaint) {
            render(pixels, width, height, 0, 0, width, height);
            dirtyCount = 0;
            platform.repaintRegion(0, 0, width, height);
            return;
        }
        for (int i = 0; i < dirtyCount; i += 4) {
            render(pixels, width, height, dirtyRects[i], dirtyRects[i + 1], dirtyRects[i + 2], dirtyRects[i + 3]);
        }
        platform.repaintDirty();
        dirtyCount = 0;
    }

    /**
     * A key pressed or released on the render thread; x and y are the tap position, or 0.
     */
    protected void handleKey(char key, boolean pressed, int x, int y) {
    }

    /**
     * Moves the scene on by elapsed milliseconds.
     */
    protected void animate(int elapsed) {
    }

    /**
     * At the root, keeps the rectangle within the screen for the next frame; a full list is
     * merged into its last rectangle.
     */
    void expandParentBounds(int left, int top, int right, int bottom) {
        if (parent != null) {
            super.expandParentBounds(left, top, right, bottom);
            return;
        }
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right > width) {
            right = width;
        }
        if (bottom > height) {
            bottom = height;
        }
        if (left >= right || top >= bottom) {
            return;
        }
        int i = dirtyCount;
        if (i == dirtyRects.length) {
            i -= 4;
            if (dirtyRects[i] < left) {
                left = dirtyRects[i];
            }
            if (dirtyRects[i + 1] < top) {
                top = dirtyRects[i + 1];
            }
            if (dirtyRects[i + 2] > right) {
                right = dirtyRects[i + 2];
            }
            if (dirtyRects[i + 3] > bottom) {
                bottom = dirtyRects[i + 3];
            }
        }
        dirtyRects[i] = left;
        dirtyRects[i + 1] = top;
        dirtyRects[i + 2] = right;
        dirtyRects[i + 3] = bottom;
        dirtyCount = i + 4;
    }

    /**
     * Copies the back buffer's part of the clip; without one, draws as a sprite with children.
     */
    void render(int[] buffer, int stride, int origin, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        if (backBuffer == null) {
            super.render(buffer, stride, origin, clipLeft, clipTop, clipRight, clipBottom);
            return;
        }
        for (int y = clipTop; y < clipBottom; ++y) {
            int start = y * stride + clipLeft;
            System.arraycopy(backBuffer, start, buffer, start, clipRight - clipLeft);
        }
    }
}
