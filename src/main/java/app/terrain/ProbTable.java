/*
 * Vector arithmetic done in place: each operation writes its result into x, y and z through set or
 * translate, and products of two fixed-point values are taken as longs, then shifted right 15 to
 * stay at scale 32768.
 */
package app.terrain;

/**
 * Fixed-point 3-vector, 32768 == 1.0 on each axis.
 */
public class ProbTable {
   public int x;
   public int y;
   public int z;

   public final void set(ProbTable v) {
      set(v.x, v.y, v.z);
   }

   public final void set(int x, int y, int z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public final void add(ProbTable v) {
      translate(v.x, v.y, v.z);
   }

   public final void subtract(ProbTable v) {
      translate(-v.x, -v.y, -v.z);
   }

   public final void translate(int dx, int dy, int dz) {
      x += dx;
      y += dy;
      z += dz;
   }

   // Adds v times the fixed-point factor s.
   public final void addScaled(ProbTable v, int s) {
      translate(MathUtil.multiplyFixed(v.x, s), MathUtil.multiplyFixed(v.y, s), MathUtil.multiplyFixed(v.z, s));
   }

   public final void scale(int s) {
      set(MathUtil.multiplyFixed(x, s), MathUtil.multiplyFixed(y, s), MathUtil.multiplyFixed(z, s));
   }

   public final void negate() {
      set(-x, -y, -z);
   }

   public final int dot(ProbTable v) {
      // Products are summed as longs before the shift; for example (32768, 0, 0) dot (16384, 0, 0)
      // is 32768 * 16384 >> 15 = 16384, one times a half.
      return (int)(((long)x * v.x + (long)y * v.y + (long)z * v.z) >> 15);
   }

   // Either operand may be this vector.
   public final void cross(ProbTable a, ProbTable b) {
      set((int)(((long)a.y * b.z - (long)a.z * b.y) >> 15),
            (int)(((long)a.z * b.x - (long)a.x * b.z) >> 15),
            (int)(((long)a.x * b.y - (long)a.y * b.x) >> 15));
   }

   public final int length() {
      // The shift brings the sum of squares back from scale 32768 squared to scale 32768.
      return MathUtil.sqrtFixed(((long)x * x + (long)y * y + (long)z * z) >> 15);
   }

   public final int magnitude() {
      return length();
   }

   // A zero vector stays zero.
   public final void normalize() {
      int n = length();
      // A zero length is skipped so that divideFixed never gets a zero divisor.
      if (n != 0) set(MathUtil.divideFixed(x, n), MathUtil.divideFixed(y, n), MathUtil.divideFixed(z, n));
   }
}
