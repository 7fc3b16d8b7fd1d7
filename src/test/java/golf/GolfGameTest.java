package golf;

import static org.junit.Assert.*;

import app.terrain.Menu;
import app.terrain.Sprite;
import app.terrain.TextBlock;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.lcdui.Canvas;

import ui.midp.Host;

/**
 * The jobs, played through the MIDlet in MicroEmulator's headless host.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GolfGameTest {

    static GolfGame game() {
        return (GolfGame) Host.game();
    }

    static String selected() {
        return game().menu.selectedItem.toString();
    }

    static int count(int[] pixels, int from, int to, int colour) {
        int n = 0;
        for (int i = from; i < to; ++i) {
            if ((pixels[i] & 0xffffff) == (colour & 0xffffff)) {
                ++n;
            }
        }
        return n;
    }

    @Test
    public void a_titleMenuOverTheCourse() {
        GolfGame g = game();
        Host.waitFor(() -> g.screen == GolfGame.TITLE && g.menu != null);
        // Sky from the gradient's first row and terrain, with its depth byte, under the menu.
        Host.waitFor(() -> count(g.pixels, 0, g.width, GolfGame.SKY_TOP) > 0 && (g.pixels[g.pixels.length - 1] >>> 24) < 255);
        assertEquals("Play", selected());
        Host.press(Host.action(Canvas.UP));
        Host.waitFor(() -> selected().equals("Quit"));
        Host.press(Host.action(Canvas.DOWN));
        Host.waitFor(() -> selected().equals("Play"));
        Host.press('2');
        Host.waitFor(() -> g.screen == GolfGame.HELP);
    }
}
