/*
 * Tests a to e and z play the one shared MIDlet through the host's press, tap, drag, hold and
 * waitFor calls, and waitFor polls until its condition holds. NAME_ASCENDING makes them run in
 * name order, and each begins on the screen the one before it left: title, help, sound, paused and
 * resized, play, and finally quit. Tests f to k make their own GolfGame on the same platform
 * through round(), and they step it with animate and handleKey directly. All of them share the
 * "golf" record, where byte 0 is the sound flag and byte 2 is the best total, as c and f read
 * them.
 */
package golf;

import static org.junit.Assert.*;

import app.terrain.Platform;
import app.terrain.ProbTable;
import app.terrain.Sprite;
import app.terrain.TextBlock;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.lcdui.Canvas;

import ui.midp.Host;

/**
 * The game as a player uses it, played through the MIDlet in MicroEmulator's headless host, in
 * order; then the rules of a round on a game of its own, driven frame by frame on the same host.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GolfGameTest {
    static final int CELL = 32768;

    /**
     * The game the host is running, which every test up to e works on.
     */
    static GolfGame game() {
        return (GolfGame) Host.game();
    }

    static String selected() {
        return game().menu.selectedItem.toString();
    }

    static void key(int gameAction) {
        // Turns a Canvas game action into the host's key code and presses it.
        Host.press(Host.action(gameAction));
    }

    static TextBlock text(Sprite parent, String start) {
        // Looks only at direct children and returns the first TextBlock whose text has the prefix.
        for (Sprite s = parent.firstChild; s != null; s = s.nextSibling) {
            if (s instanceof TextBlock && s.toString() != null && s.toString().startsWith(start)) {
                return (TextBlock) s;
            }
        }
        return null;
    }

    /** The signed turn from one angle to another, 32768 a whole turn. */
    static int turn(int from, int to) {
        // Adds half a turn, wraps the result to 0..32767 and removes the half turn again, so the
        // result lies in -16384..16383. For example, from 32000 to 500: 500 - 32000 + 16384 =
        // -15116, masked gives 17652, and 17652 - 16384 = 1268.
        return (to - from + 16384 & 32767) - 16384;
    }

    /** The angle from the ball to the cup: 0 looks towards -z, 8192 towards +x. */
    static int cupAngle(GolfGame g) {
        int[] h = g.course.holes;
        // Each hole takes four ints, and the third and fourth are the cup's x and z. atan2(dx,
        // -dz) gives 0 towards -z and a quarter turn towards +x.
        double a = Math.atan2(h[(g.hole << 2) + 2] - g.ball.position.x, g.ball.position.z - h[(g.hole << 2) + 3]);
        // Multiplying radians by 16384/π gives 32768 per turn, and the mask brings negative angles
        // into 0..32767.
        return (int) Math.round(a * 16384 / Math.PI) & 32767;
    }

    static int count(int[] pixels, int from, int to, int colour) {
        int n = 0;
        for (int i = from; i < to; ++i) {
            n += (pixels[i] & 0xffffff) == (colour & 0xffffff) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void a_titleMenuOverTheCourse() throws InterruptedException {
        GolfGame g = game();
        Host.waitFor(() -> g.screen == GolfGame.TITLE && g.menu != null);
        // Sky from the gradient's first row and terrain, with its depth byte, under the menu.
        Host.waitFor(() -> count(g.pixels, 0, g.width, GolfGame.SKY_TOP) > 0 && (g.pixels[g.pixels.length - 1] >>> 24) < 255);
        assertNull(text(g, "Best"));
        assertEquals("Play", selected());
        // UP from the first item wraps round to the last.
        key(Canvas.UP);
        Host.waitFor(() -> selected().equals("Quit"));
        key(Canvas.DOWN);
        Host.waitFor(() -> selected().equals("Play"));
        Sprite help = g.menu.firstChild.nextSibling;
        // Taps 4 pixels inside the second item.
        Host.tap(help.boundLeft + 4, help.boundTop + 4);
        Host.waitFor(() -> g.screen == GolfGame.HELP);
        key(Canvas.FIRE);
        Host.waitFor(() -> g.screen == GolfGame.TITLE);
    }

    @Test
    public void b_helpShowsWrappedTextAndReturns() throws InterruptedException {
        GolfGame g = game();
        // Key '2' opens help straight from the title.
        Host.press('2');
        Host.waitFor(() -> g.screen == GolfGame.HELP && text(g, "Play a round") != null);
        TextBlock help = text(g, "Play a round");
        assertTrue(help.toString().indexOf('\n') > 0);
        // The wrapped text fits within the screen width less 6.
        assertTrue(help.width <= g.width - 6);
        Host.tap(50, 50);
        Host.waitFor(() -> g.screen == GolfGame.TITLE);
    }

    @Test
    public void c_soundTogglesWithLeftAndRightAndIsKept() {
        GolfGame g = game();
        // Two steps down from "Play" reach the sound item.
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        Host.waitFor(() -> selected().equals("Sound: On"));
        key(Canvas.LEFT);
        byte[] record = new byte[3];
        Host.waitFor(() -> selected().equals("Sound: Off") && Host.platform().readRecord("golf", record) && record[0] == 0);
        // A fresh game loads its sound setting from the record the first game saved.
        GolfGame started = new GolfGame();
        started.setPlatform(Host.platform());
        assertFalse(started.soundOn);
        key(Canvas.RIGHT);
        Host.waitFor(() -> selected().equals("Sound: On") && Host.platform().readRecord("golf", record) && record[0] == 1);
        started.setPlatform(Host.platform());
        assertTrue(started.soundOn);
    }

    @Test
    public void d_pausedTakesNoKeysAndAResizeLaysOutAgain() throws InterruptedException {
        GolfGame g = game();
        // While hidden the game is paused, so the DOWN press is dropped.
        Host.hide(true);
        key(Canvas.DOWN);
        Thread.sleep(200);
        assertEquals("Sound: On", selected());
        Host.hide(false);
        key(Canvas.DOWN);
        Host.waitFor(() -> selected().equals("Quit"));
        Host.resize(240, 300);
        // The menu is centred: the sum of its left and right bounds is about the new width of 240.
        Host.waitFor(() -> g.width == 240 && g.height == 300 && g.view.width == 240 && g.menu.boundLeft + g.menu.boundRight >= 239 && g.menu.boundLeft + g.menu.boundRight <= 241);
        Host.resize(176, 220);
        Host.waitFor(() -> g.width == 176 && g.view.width == 176);
    }

    @Test
    public void e_playAimsStrikesAndCountsStrokes() throws InterruptedException {
        GolfGame g = game();
        Host.press('1');
        Host.waitFor(() -> g.screen == GolfGame.PLAY && g.buttons != null);
        int aim = g.aim;
        // Holding RIGHT for 400 ms turns the aim by a positive amount, and the view angle follows
        // it.
        Host.hold(Host.action(Canvas.RIGHT), 400);
        Host.waitFor(() -> g.aim != aim && g.view.getAngle() == g.aim);
        assertTrue(turn(aim, g.aim) > 0);
        int turned = g.aim;
        // A drag to the left and the left button, as a tap, turn the other way.
        Host.drag(80, 40, 100);
        Host.waitFor(() -> g.aim != turned);
        assertTrue(turn(turned, g.aim) < 0);
        int dragged = g.aim;
        Sprite left = g.buttons.firstChild;
        // Waits for the left button to be laid out before tapping it.
        Host.waitFor(() -> left.boundRight > 0);
        Host.tap(left.boundLeft + 16, left.boundTop + 16);
        Host.waitFor(() -> g.aim != dragged);
        assertTrue(turn(dragged, g.aim) < 0);
        int x = g.ball.position.x;
        int z = g.ball.position.z;
        // Holding fire for 300 ms makes one stroke and sets the ball moving.
        Host.hold(Host.action(Canvas.FIRE), 300);
        Host.waitFor(() -> g.strokes == 1 && g.moving);
        Host.waitFor(() -> !g.moving);
        // The ball moved more than four cells in x plus z.
        assertTrue(Math.abs(g.ball.position.x - x) + Math.abs(g.ball.position.z - z) > 4 * CELL);
        // At rest the view looks at the cup from behind the ball, and the ball shows ahead in it.
        ProbTable p = g.ball.position;
        assertEquals(0, turn(cupAngle(g), g.view.getAngle()), 100);
        double a = g.view.getAngle() * Math.PI / 16384;
        // The camera sits 24 cells behind the ball along the view angle, so x goes back by sin and
        // z goes forward by cos.
        assertEquals(p.x - 24 * CELL * Math.sin(a), g.view.posX, CELL / 2);
        assertEquals(p.z + 24 * CELL * Math.cos(a), g.view.posZ, CELL / 2);
        Sprite ball = g.ballSprite;
        // The ball sprite is on screen and centred across it to within 2 pixels.
        Host.waitFor(() -> ball.boundTop >= 0 && ball.boundTop < ball.boundBottom && ball.boundBottom <= g.height
            && Math.abs(ball.boundLeft + ball.boundRight - g.width) <= 2);
    }

    static GolfGame round() {
        GolfGame g = new GolfGame();
        g.setPlatform(Host.platform());
        g.resize(176, 220);
        // Choosing '1' starts play, just as the title menu's key does.
        g.choose('1');
        return g;
    }

    /** Holds fire for millis of game time, then lets go. */
    static void strike(GolfGame g, int millis) {
        // Fire is held down while millis of game time pass, and then released.
        g.handleKey('\5', true, 0, 0);
        g.animate(millis);
        g.handleKey('\5', false, 0, 0);
    }

    /** Rolls the ball along x from dx before the cup at speed, frame by frame, for up to three seconds. */
    static void roll(GolfGame g, int dx, int speed) {
        int[] h = g.course.holes;
        // Places the ball dx units short of the cup in x, on the ground.
        int x = h[(g.hole << 2) + 2] - dx;
        int z = h[(g.hole << 2) + 3];
        g.ball.setPosition(x, g.course.heightAt(x, z), z);
        g.ball.setVelocity(speed, 0, 0);
        g.moving = true;
        // Steps of 40 ms stop once the ball is at rest or three seconds have passed.
        for (int t = 0; t < 3000 && g.moving; t += 40) {
            g.animate(40);
        }
    }

    @Test
    public void f_holingOutEndsTheHoleAndTheRoundKeepsTheBest() {
        GolfGame g = round();
        g.strokes = 3;
        // Too fast over the cup: it rolls on.
        roll(g, 6000, 12 * CELL);
        assertEquals(0, g.holedTime);
        roll(g, 6000, CELL);
        assertTrue(g.holedTime > 0);
        assertEquals(3, g.total);
        g.animate(2000);
        assertEquals(1, g.hole);
        assertEquals(0, g.strokes);
        // The ball is back at the first of hole 1's four entries.
        assertEquals(g.course.holes[4], g.ball.position.x);
        g.strokes = 4;
        // Zero distance and zero speed put the ball at rest in the cup.
        roll(g, 0, 0);
        g.animate(2000);
        assertTrue(g.roundOver);
        assertEquals("Total ", g.message.toString());
        byte[] record = new byte[3];
        assertTrue(Host.platform().readRecord("golf", record));
        // 3 strokes on the first hole and 4 on the second give a best of 7.
        assertEquals(7, record[2]);
        GolfGame started = new GolfGame();
        started.setPlatform(Host.platform());
        assertEquals(7, started.best);
        // Fire after the round goes to the title, which now shows the best.
        g.handleKey('\5', true, 0, 0);
        assertEquals(GolfGame.TITLE, g.screen);
        assertNotNull(text(g, "Best"));
        // A worse round keeps the best.
        g.total = 9;
        g.hole = 1;
        g.nextHole();
        assertEquals(7, g.best);
    }

    @Test
    public void g_aBallLeavingTheMapIsPlayedFromWhereItWasStruck() {
        GolfGame g = round();
        g.ball.setPosition(CELL, g.course.heightAt(CELL, 100 * CELL), 100 * CELL);
        // Three quarters of a turn aims towards -x, off the near edge from x of one cell.
        g.aim = 3 * 8192;
        strike(g, 500);
        assertTrue(g.moving);
        assertEquals(1, g.strokes);
        for (int t = 0; t < 5000 && g.moving; t += 40) {
            g.animate(40);
        }
        assertFalse(g.moving);
        // After it leaves the map, the ball is back where it was struck.
        assertEquals(CELL, g.ball.position.x);
        assertEquals(100 * CELL, g.ball.position.z);
    }

    @Test
    public void h_theWindArrowTurnsWithTheAim() {
        GolfGame g = round();
        int[] pixels = g.arrow.getTile(0).pixels;
        // Wind along the aim: the arrow's head shows at (12, 5), and (19, 12) is empty.
        g.windAngle = g.aim;
        g.drawArrow();
        // Wind along the view points up.
        assertTrue(pixels[5 * 24 + 12] != 0 && pixels[12 * 24 + 19] == 0);
        g.turning = 1;
        // The assertion needs the aim to gain exactly a quarter turn, 8192, in 2048 ms.
        g.animate(8192 / 4);
        // A quarter turn to the right turns the wind a quarter to the left.
        assertEquals(g.windAngle + 8192 & 32767, g.aim);
        // The arrow now points left: (8, 8) is filled and (16, 8) is empty.
        assertTrue(pixels[5 * 24 + 12] == 0 && pixels[8 * 24 + 8] != 0 && pixels[8 * 24 + 16] == 0);
    }

    @Test
    public void i_aMissingShortOrLongRecordReadsAsNone() {
        Platform p = Host.platform();
        assertFalse(p.readRecord("none", new byte[3]));
        p.writeRecord("golf", new byte[] {0, 9, 9, 9});
        // A four-byte record does not read into three bytes.
        assertFalse(p.readRecord("golf", new byte[3]));
        p.writeRecord("golf", new byte[] {0, 9});
        GolfGame g = new GolfGame();
        g.setPlatform(p);
        // A two-byte record leaves the defaults: sound on and no best.
        assertTrue(g.soundOn);
        assertEquals(0, g.best);
        g.save();
    }

    @Test
    public void j_aDragInFlightLeavesTheAimAtTheCup() {
        GolfGame g = round();
        strike(g, 300);
        // As the canvas sums a drag made while the ball flies.
        g.dragX = 40;
        for (int t = 0; t < 10000 && g.moving; t += 40) {
            g.animate(40);
        }
        g.animate(40);
        assertEquals(0, turn(cupAngle(g), g.aim), 100);
    }

    /** A full shot a quarter turn to the left of the wind: how far downwind it is after a second. */
    static double shotAcrossTheWind(GolfGame g) {
        // Aims a quarter turn anticlockwise from the wind, and holding fire for 1000 ms makes a
        // full shot.
        g.aim = g.windAngle - 8192 & 32767;
        strike(g, 1000);
        for (int t = 0; t < 1000; t += 40) {
            g.animate(40);
        }
        double w = g.windAngle * Math.PI / 16384;
        // Projects the distance from the strike point onto the wind's direction (sin w, -cos w),
        // matching the rule that angle 0 looks towards -z.
        return (g.ball.position.x - g.strikeX) * Math.sin(w) - (g.ball.position.z - g.strikeZ) * Math.cos(w);
    }

    @Test
    public void k_aShotAcrossTheWindIsCarriedDownwind() {
        GolfGame g = round();
        // New holes are drawn until the wind is at least three cells, or a hundred have been
        // tried.
        for (int i = 0; i < 100 && g.ball.wind.length() < 3 * CELL; ++i) {
            g.startHole();
        }
        double windy = shotAcrossTheWind(g);
        // The same shot in still air.
        g.placeBall(g.strikeX, g.strikeY, g.strikeZ);
        g.ball.wind.set(0, 0, 0);
        // The windy shot ends more than CELL / 16 = 2048 units further downwind than the same shot
        // in still air.
        assertTrue(windy - shotAcrossTheWind(g) > CELL / 16);
    }

    @Test
    public void z_quitEndsTheMidlet() {
        GolfGame g = game();
        Host.waitFor(() -> g.screen == GolfGame.PLAY && !g.moving);
        // The play screen left by e is switched to the title, and the resize to 221 lays it out
        // again so that a menu exists.
        g.screen = GolfGame.TITLE;
        Host.resize(176, 221);
        Host.waitFor(() -> g.menu != null && g.height == 221);
        // Key '4' picks Quit, and the host stops running.
        Host.press('4');
        Host.waitFor(() -> !Host.running());
    }
}
