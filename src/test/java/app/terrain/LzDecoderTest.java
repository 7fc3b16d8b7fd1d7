package app.terrain;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The ball's physics over known ground. A cell is 32768 units; a second is advance(32768).
 */
public class LzDecoderTest {
    static final int CELL = 32768;
    static final int GRAVITY = -321126;
    LzDecoder ball = new LzDecoder();

    @Before
    public void gravity() {
        LzDecoder.setGravity(GRAVITY);
    }

    void on(RangeCoder course, int x, int y, int z, int vx, int vy, int vz) {
        ball.setCourse(course);
        ball.setPosition(x, y, z);
        ball.setVelocity(vx, vy, vz);
    }

    @Test
    public void flightFollowsGravityAndDriftsWithTheWind() {
        RangeCoder flat = TestCourse.make((x, z) -> 0, 3277, 9830);
        ball.drag = 0;
        on(flat, 256 * CELL, 10 * CELL, 256 * CELL, 0, 10 * CELL, 0);
        ball.advance(32768);
        // 10 + 10 - 4.9 cells, less a little for the steps of 1/64 s.
        assertEquals(15.0, ball.position.y / (double) CELL, 0.1);
        assertFalse(ball.onGround);

        // With drag, air moving along x pushes a still ball along x; still air leaves it be.
        ball.drag = 1;
        ball.wind.set(5 * CELL, 0, 0);
        on(flat, 256 * CELL, 40 * CELL, 256 * CELL, 0, 0, 0);
        ball.advance(32768);
        assertTrue(ball.velocity.x > 0);
        ball.wind.set(0, 0, 0);
        on(flat, 256 * CELL, 40 * CELL, 256 * CELL, 0, 0, 0);
        ball.advance(32768);
        assertEquals(0, ball.velocity.x);
    }

    @Test
    public void groundBouncesByItsTableAndSandStopsTheBall() {
        ball.drag = 0;
        on(TestCourse.make((x, z) -> 8, 3277, 16384), 256 * CELL, 34 * CELL, 256 * CELL, 0, 0, 0);
        int impact = 0;
        while (!ball.onGround) {
            impact = ball.velocity.y;
            ball.advance(256);
        }
        assertEquals(8 * 4096, ball.position.y);
        assertEquals(0, ball.heightAboveGround);
        // Half the speed it came down with goes back up.
        assertEquals(-impact / 2.0, ball.velocity.y, -impact * 0.1);

        // Sand, here a type from 128 up, whose table is read as any other's.
        on(TestCourse.make((x, z) -> 8, 200, 32768, 0), 256 * CELL, 34 * CELL, 256 * CELL, 5 * CELL, 0, 0);
        do {
            ball.advance(256);
        } while (!ball.onGround);
        assertEquals(0, ball.velocity.length());
    }

    @Test
    public void aBallRollsDownASlopeUnlessFrictionHoldsIt() {
        // Rises four height steps (16384 units) for every grid step (131072) along x: one in eight.
        TestCourse.Heights ramp = (x, z) -> Math.min(255, 4 * x);
        int x = 32 * 131072;
        on(TestCourse.make(ramp, 1638, 0), x, 128 * 4096, 256 * CELL, 0, 0, 0);
        ball.advance(32768);
        // It stays on the ground, moving down the slope, and the ground's normal leans that way.
        assertTrue(ball.heightAboveGround < CELL / 8);
        assertTrue(ball.position.x < x - CELL / 4);
        assertTrue(ball.normal.x < -3000 && ball.normal.y > 30000);

        on(TestCourse.make(ramp, 26214, 0), x, 128 * 4096, 256 * CELL, 0, 0, 0);
        ball.advance(32768);
        assertEquals(x, ball.position.x, CELL / 8);
        // Rolling on the flat, friction brings the ball to rest.
        on(TestCourse.make((gx, gz) -> 8, 3277, 0), x, 8 * 4096, 256 * CELL, 4 * CELL, 0, 0);
        ball.advance(5 * 32768);
        assertTrue(ball.velocity.length() < 8192);
    }
}
