/*
 * Tests Menu with the real font sheet loaded through the host platform. The @Before installs that
 * font for both TextBlock and Menu and saves the static Menu.wideSpacing, which the @After puts
 * back, because the list test changes it. One test lays out a five-box grid at the foot of a 176
 * by 220 screen, taps a box, and watches its highlight fade. The other checks that left and right
 * keys return an item's key only when the item's text has a colon.
 */
package app.terrain;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ui.midp.Host;

/**
 * Menu rules the game's screens rest on: the grid's hit test and fade, and ':' items in a list.
 */
public class MenuTest {
    /**
     * The static wideSpacing as it was before each test, so a test's change to it does not carry
     * over into later tests.
     */
    boolean wide;

    @Before
    public void font() {
        Font font = new Font(Host.platform(), "font.png", 10, 12);
        TextBlock.setDefaultFont(font);
        Menu.font = font;
        wide = Menu.wideSpacing;
    }

    @After
    public void spacing() {
        Menu.wideSpacing = wide;
    }

    @Test
    public void aTapOnAGridBoxGivesItsKeyAndItsHighlightFades() {
        Menu grid = new Menu();
        grid.layoutMode = 32;
        for (int i = 1; i <= 5; ++i) {
            // The second argument is the character's offset from space, so box 2 gets '>' - 32 =
            // 30.
            grid.addHeaderBox(i, "<>^v*".charAt(i - 1) - 32);
        }
        grid.layoutItems(176, 220);
        // Puts the grid's top at 220 minus its height, so its last row sits on the screen's bottom
        // edge.
        grid.setPositionPx(0, 220 - grid.height);
        // The bounds read below come from this pass, so the hit test depends on it having run.
        grid.updateTransform(0, 0, 32768);
        Sprite right = grid.firstChild.nextSibling;
        int x = right.boundLeft + 16;
        int y = right.boundTop + 16;
        // A '\5' with a position is a tap, and it returns the key of the box under it.
        assertEquals(2, grid.handleInput('\5', x, y));
        assertEquals(32768, right.firstChild.alpha);
        // Each '\0' input carries no position and advances the fade by one step; after forty of
        // them the alpha is at fadeLimit.
        for (int i = 0; i < 40; ++i) {
            grid.handleInput('\0', 0, 0);
        }
        assertEquals(grid.fadeLimit, right.firstChild.alpha);
        // Between the boxes nothing is hit; a key selects its box.
        assertEquals(0, grid.handleInput('\5', 88, y));
        assertEquals(4, grid.handleInput('\4', 0, 0));
        assertEquals(4, grid.selectedItem.keyCode);
    }

    @Test
    public void leftAndRightActOnlyOnAnItemWithAColon() {
        Menu.wideSpacing = false;
        Menu list = new Menu();
        list.createKeyedItem("1 Play");
        list.createKeyedItem("3 Sound: On");
        assertEquals(0, list.handleInput('\4', 0, 0));
        assertEquals('3', list.handleInput('\1', 0, 0));
        assertEquals('3', list.handleInput('\2', 0, 0));
        // '\4' moves back to "1 Play" and returns 0.
        assertEquals(0, list.handleInput('\4', 0, 0));
        assertEquals("1 Play", list.selectedItem.toString());
        // On an item without a colon, key code 1 returns plain 1, not the item's key character '1'
        // (49), and the selection stays where it is.
        assertEquals(1, list.handleInput('\1', 0, 0));
        assertEquals("1 Play", list.selectedItem.toString());
    }
}
