package ui.midp;

import app.terrain.Platform;
import app.terrain.Renderer;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless host, with records in memory, and reaches
 * its canvas as the host does.
 */
public final class Host {
    static Vmidlet midlet;

    public static synchronized Renderer game() {
        if (midlet == null) {
            Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "ui.midp.Vmidlet"}));
            host.setDaemon(true);
            host.start();
            waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Vmidlet
                && ((Vmidlet) MIDletBridge.getCurrentMIDlet()).canvas.renderer.pixels != null);
            midlet = (Vmidlet) MIDletBridge.getCurrentMIDlet();
        }
        return midlet.canvas.renderer;
    }

    public static Platform platform() {
        game();
        return midlet.canvas;
    }

    public static boolean running() {
        return midlet.canvas.threadRunning;
    }

    /** The device's code for a game action such as Canvas.UP. */
    public static int action(int gameAction) {
        return midlet.canvas.getKeyCode(gameAction);
    }

    /** A key as the device sends it. */
    public static void press(int keyCode) {
        midlet.canvas.keyPressed(keyCode);
        midlet.canvas.keyReleased(keyCode);
    }

    public static void hold(int keyCode, int millis) throws InterruptedException {
        midlet.canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        midlet.canvas.keyReleased(keyCode);
    }

    /** A tap lasts a tenth of a second, a few frames. */
    public static void tap(int x, int y) throws InterruptedException {
        midlet.canvas.pointerPressed(x, y);
        Thread.sleep(100);
        midlet.canvas.pointerReleased(x, y);
    }

    public static void drag(int x0, int x1, int y) {
        midlet.canvas.pointerPressed(x0, y);
        midlet.canvas.pointerDragged(x1, y);
        midlet.canvas.pointerReleased(x1, y);
    }

    public static void hide(boolean hidden) {
        if (hidden) {
            midlet.canvas.hideNotify();
        } else {
            midlet.canvas.showNotify();
        }
    }

    public static void resize(int w, int h) {
        midlet.canvas.sizeChanged(w, h);
    }

    public static void quit() {
        midlet.canvas.quit();
    }

    public interface Condition {
        boolean holds();
    }

    /** Polls for up to thirty seconds; fails when the condition never holds. */
    public static void waitFor(Condition c) {
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
