/*
 * Fixed-point helpers with 15 fractional bits (32768 is 1.0) for multiply, divide, square root,
 * sine and atan2, plus colour interpolation, a table-driven random generator and an allocation
 * budget. The allocate methods charge the shared static budget before creating arrays, and the
 * account methods credit it back. Sprite and Menu extend this class and call these helpers
 * directly.
 */
package app.terrain;

public class MathUtil {
    public static boolean enabled;
    public static int allocationBudget;
    public static ImageSource lowMemoryListener;
    static byte[] randomTable;
    static int randomIndexA;
    static int randomIndexB;

    /**
     * The request is charged first. A negative budget forces a collection and resets the budget to
     * free heap minus the request minus 32768 bytes. If it is still negative, the listener
     * receives the shortfall, so a budget of -1000 reports 1000.
     */
    final void accountAllocation(int bytes) {
        allocationBudget -= bytes;
        boolean underBudget = allocationBudget < 0;
        if (underBudget) {
            Runtime runtime = Runtime.getRuntime();
            runtime.gc();
            allocationBudget = (int) Math.min(runtime.freeMemory(), Integer.MAX_VALUE) - bytes - 32768;
        }
        underBudget = allocationBudget < 0;
        if (underBudget && lowMemoryListener != null) {
            lowMemoryListener.onLowMemory(-allocationBudget);
        }
    }

    final int[] allocateInts(int size) {
        // Ints are charged four bytes each and shorts two, so 100 ints cost 400.
        accountAllocation(size << 2);
        return new int[size];
    }

    final short[] allocateShorts(int size) {
        accountAllocation(size << 1);
        return new short[size];
    }

    final byte[] allocateBytes(int size) {
        accountAllocation(size);
        return new byte[size];
    }

    public static final int interpolateColor(int a, int b, int fraction) {
        if (a == b) {
            return a;
        }

        int red = a >> 16 & 0xff;
        int green = a >> 8 & 0xff;
        int blue = a & 0xff;
        // The top byte is always 0xff. Each channel moves by delta*fraction>>15, so red going from
        // 0 to 255 at fraction 16384 gives 127.
        return -0x1000000
            + ((red + (((b >> 16 & 0xff) - red) * fraction >> 15)) << 16)
            + ((green + (((b >> 8 & 0xff) - green) * fraction >> 15)) << 8)
            + (blue + (((b & 0xff) - blue) * fraction >> 15));
    }

    /**
     * Credits mirror the allocate charges: one byte per byte element, four per int.
     */
    public final void accountBytes(byte[] array) {
        allocationBudget += array.length;
    }

    public final void accountInts(int[] array) {
        allocationBudget += array.length << 2;
    }

    // Approximate atan2; 16384 represents half a turn.
    public final int atan2Fixed(int y, int x) {
        int absY = y;
        if (absY < 0) {
            absY = -absY;
        }
        int absX = x;
        if (absX < 0) {
            absX = -x;
        }
        int d = absX + absY;
        // Bumped to 1 at the origin so divideFixed never divides by zero.
        if (d == 0) {
            d = 1;
        }
        int angle;
        int offset;
        if (x >= 0) {
            angle = divideFixed(x - absY, d);
            offset = 4096;
        } else {
            angle = divideFixed(x + absY, d);
            offset = 12288;
        }
        // The ratio lies in -1.0..1.0. For x=1, y=0 it is 32768 and the result is 1023-5119+4096 =
        // 0. For x=0, y=1 it is -32768 and the result is -1023+5119+4096 = 8192, a quarter turn.
        int result = multiplyFixed(1023, multiplyFixed(angle, multiplyFixed(angle, angle)))
            - multiplyFixed(5119, angle) + offset;
        if (y < 0) {
            return -result;
        }
        return result;
    }

    public static final int cosFixed(int angle) {
        // Sine shifted by 8192, a quarter of the 32768 period that sinFixed's bit tests give.
        return sinFixed(angle + 8192);
    }

    public static final int hypotenuse(int x, int y) {
        // Squares are summed as long and shifted back by 15, so 3.0 and 4.0 give about 5.0.
        return sqrtFixed((long) x * x + (long) y * y >> 15);
    }

    public static final int divideFixed(int x, int y) {
        // Widening to long keeps the 15-bit shift from overflowing; a zero divisor throws
        // ArithmeticException.
        return (int) (((long) x << 15) / y);
    }

    public static final int multiplyFixed(int a, int b) {
        if (a == 0 || b == 0) {
            return 0;
        }

        if (a == 32768) {
            return b;
        }

        if (b == 32768) {
            return a;
        }

        return (int) ((long) a * b >> 15);
    }

    public static final int nextRandom() {
        // The table is assigned before the warm-up, so the 54 to 85 recursive calls (the count set
        // by the clock's low five bits) skip this block.
        if (randomTable == null) {
            randomTable = new byte[54];
            int k = 53;
            for (int i = 0; i < 54; ++i) {
                k += 21;
                randomTable[i] = (byte) k;
            }

            randomIndexA = 23;
            randomIndexB = 54;
            int ticks = 54 + (int) (System.currentTimeMillis() & 31);
            while (ticks-- > 0) {
                nextRandom();
            }
        }

        if (randomIndexA == 0) {
            randomIndexA = 53;
        } else {
            --randomIndexA;
        }

        if (randomIndexB == 0) {
            randomIndexB = 53;
        } else {
            --randomIndexB;
        }

        // Bytes add with wraparound; the sum shifted left by 7 is 0..32640, always below 1.0.
        randomTable[randomIndexB] += randomTable[randomIndexA];
        return (randomTable[randomIndexB] & 255) << 7;
    }

    public static final int randomInRange(int min, int max) {
        // With min 1 and max 6, a random 0 maps to 1 and 32640 maps to 1 + (32640*6>>15) = 6.
        return min + multiplyFixed(nextRandom(), max - min + 1);
    }

    public static final int sinFixed(int angle) {
        // Bit 8192 mirrors the angle inside each half turn and bit 16384 negates the result, so
        // the polynomial only sees a quarter turn; sinFixed(8192) traces to 32767.
        int a1 = angle & 8191;
        if ((angle & 8192) != 0) {
            a1 = 8192 - a1;
        }

        int a2 = a1 << 2;
        int a3 = -16384 + a2;
        a3 = 23349 + (a3 + multiplyFixed(-27861, multiplyFixed(a3, a3)));
        if ((angle & 16384) != 0) {
            a3 = -a3;
        }

        return a3;
    }

    public static final int sqrtFixed(long value) {
        if (value == 0L) {
            return 0;
        }

        if (value < 0L) {
            value = -value;
        }

        // Newton's iteration for the root of value<<15, which is the fixed-point root of value; it
        // stops once a step lowers the guess by less than 4.
        long guess = (value + 32768L) >> 1;
        long scale = value << 15;
        while (true) {
            long next = guess + scale / guess >> 1;
            if (guess - next < 4L) {
                return (int) next;
            }

            guess = next;
        }
    }

    final int shiftRightUnsigned(int value, int shift) {
        return value >>> shift;
    }
}
