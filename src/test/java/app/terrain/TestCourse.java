package app.terrain;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds a course resource in RangeCoder's format: one terrain type on every square, no holes.
 */
final class TestCourse {
    interface Heights {
        int at(int gridX, int gridZ);
    }

    static RangeCoder make(Heights heights, int friction, int bounce) {
        return make(heights, 0, friction, bounce);
    }

    /**
     * Every square of the given type; the types before it have tile 0, no friction and no bounce.
     */
    static RangeCoder make(Heights heights, int type, int friction, int bounce) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int z = 0; z < RangeCoder.SIZE; ++z) {
                for (int x = 0; x < RangeCoder.SIZE; ++x) {
                    out.writeByte(heights.at(x, z));
                }
            }
            for (int i = 0; i < RangeCoder.SIZE * RangeCoder.SIZE; ++i) {
                out.writeByte(type);
            }
            out.writeByte(type + 1);
            out.write(new byte[type * 5]);
            out.writeByte(0);
            out.writeShort(friction);
            out.writeShort(bounce);
            out.writeByte(0);
            return new RangeCoder(new ByteArrayInputStream(bytes.toByteArray()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
