package app.terrain;

public class LzDecoder extends MathUtil {

   public LzDecoder() {
      acceleration = new ProbTable();
      force = new ProbTable();
      frictionDirection = new ProbTable();
      position = new ProbTable();
      velocity = new ProbTable();
      wind = new ProbTable();
      tempA = new ProbTable();
      tempB = new ProbTable();
      normal = new ProbTable();
      drag = 1;
   }

   /**
    * Builds acceleration from velocity: its negation scaled by (magnitude >> 15) squared times
    * drag, then offset by gravity on the second component. wind is subtracted first only when
    * heightAboveGround exceeds 32768. With drag 0 only the offset remains.
    */
   public final void computeAcceleration() {
      if (drag != 0) {
         force.set(velocity);
         if (heightAboveGround > 32768) force.subtract(wind);
         force.negate();
         int n = velocity.magnitude() >> 15;
         n = n * n * drag;
         force.scale(n);
         force.translate(0, gravity, 0);
      } else force.set(0, gravity, 0);
      // On the ground, the part along normal is removed and frictionDirection is added, weighted
      // by friction.
      if (onGround) {
         tempA.set(force);
         tempA.negate();
         int n = tempA.dot(normal);
         tempA.set(normal);
         tempA.scale(n);
         n = multiplyFixed(friction, tempA.length());
         tempA.addScaled(frictionDirection, n);
         force.add(tempA);
      }
      acceleration.set(force);
   }

   /**
    * When position.y is below the course height at (x, z), clamps it there and loads friction,
    * bounce and both directions for that cell. heightAboveGround is the height above it, or 0 on
    * the ground.
    */
   private boolean checkGround() {
      int x = position.x;
      int z = position.z;
      int base = course.heightAt(x, z);
      heightAboveGround = position.y - base;
      if (heightAboveGround < 0) {
         heightAboveGround = 0;
         position.y = base;
         int j = course.cellAt(x, z);
         friction = course.frictionTable[j];
         bounce = course.bounceTable[j];
         tempA.set(32768, course.heightAt(x + 32768, z) - base, 0);
         tempB.set(0, course.heightAt(x, z - 32768) - base, -32768);
         normal.cross(tempA, tempB);
         normal.normalize();
         frictionDirection.cross(normal, velocity);
         frictionDirection.cross(frictionDirection, normal);
         frictionDirection.negate();
         frictionDirection.normalize();
         return true;
      }
      return false;
   }

   // Advances in steps of at most 512 units.
   public final void advance(int n) {
      while (n != 0) {
         int m = n;
         if (m > 512) m = 512;
         n -= m;
         computeAcceleration();
         velocity.addScaled(acceleration, m);
         position.addScaled(velocity, m);
         onGround = checkGround();
         if (onGround) {
            // friction 32768 with bounce 0 zeroes velocity instead.
            if ((friction != 32768) || (bounce != 0)) {
               int d = velocity.dot(normal);
               // Acts only when velocity points against normal.
               if (d < 0) {
                  int k = -multiplyFixed(32768 + bounce, d);
                  tempA.set(normal);
                  tempA.scale(k);
                  velocity.add(tempA);
                  m = velocity.dot(frictionDirection);
                  if (m != 0) {
                     tempB.set(frictionDirection);
                     // Below nine eighths of gravity, the whole component along frictionDirection
                     // is used.
                     if (m < gravity + (gravity >> 3)) k = -m;
                     tempB.scale(multiplyFixed(friction, k));
                     velocity.add(tempB);
                  }
               }
            }
            else velocity.set(0, 0, 0);
         }
      }
   }

   public final ProbTable getPosition() {
      return position;
   }

   public final void setPosition(int x, int y, int z) {
      position.set(x, y, z);
   }

   public final void setVelocity(int x, int y, int z) {
      velocity.set(x, y, z);
   }

   public final void setCourse(RangeCoder course) {
      this.course = course;
   }

   /**
    * Static, so it applies to every instance.
    */
   public static final void setGravity(int gravity) {
      LzDecoder.gravity = gravity;
   }

   RangeCoder course;
   public ProbTable position;
   public boolean onGround;
   int drag;
   int friction;
   public int heightAboveGround;
   int bounce;
   static int gravity;
   public ProbTable velocity;
   public ProbTable normal;
   public ProbTable wind;
   ProbTable frictionDirection;
   ProbTable tempB;
   ProbTable tempA;
   ProbTable force;
   ProbTable acceleration;
}
