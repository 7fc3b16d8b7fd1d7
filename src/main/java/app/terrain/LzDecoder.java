package app.terrain;

public class LzDecoder extends MathUtil {

   public LzDecoder() {
      decoderState = new ProbTable();
      encodedState = new ProbTable();
      matchState = new ProbTable();
      window = new ProbTable();
      rangeEncoder = new ProbTable();
      repDist = new ProbTable();
      tempOut = new ProbTable();
      tempB = new ProbTable();
      outputWindow = new ProbTable();
      mode = 1;
   }

   /**
    * Builds decoderState from rangeEncoder: its negation scaled by (magnitude >> 15) squared times
    * mode, then offset by minMatch on the second component. repDist is subtracted first only when
    * remaining exceeds 32768. With mode 0 only the offset remains.
    */
   public final void decodeSymbol() {
      if (mode != 0) {
         encodedState.set(rangeEncoder);
         if (remaining > 32768) encodedState.subtract(repDist);
         encodedState.negate();
         int n = rangeEncoder.magnitude() >> 15;
         n = n * n * mode;
         encodedState.scale(n);
         encodedState.translate(0, minMatch, 0);
      } else encodedState.set(0, minMatch, 0);
      // After a match, the part along outputWindow is removed and matchState is added, weighted by
      // lenState.
      if (matchFound) {
         tempOut.set(encodedState);
         tempOut.negate();
         int n = tempOut.dot(outputWindow);
         tempOut.set(outputWindow);
         tempOut.scale(n);
         n = multiplyFixed(lenState, tempOut.length());
         tempOut.addScaled(matchState, n);
         encodedState.add(tempOut);
      }
      decoderState.set(encodedState);
   }

   /**
    * When window.y is below the rangeCoder height at (x, z), clamps it there and loads lenState,
    * dist and both directions for that cell. remaining is the height above it, or 0 on a match.
    */
   private boolean findNextMatch() {
      int pos = window.x;
      int bound = window.z;
      int base = rangeCoder.heightAt(pos, bound);
      remaining = window.y - base;
      if (remaining < 0) {
         remaining = 0;
         window.y = base;
         int j = rangeCoder.cellAt(pos, bound);
         lenState = rangeCoder.lenTable[j];
         dist = rangeCoder.distTable[j];
         tempOut.set(32768, rangeCoder.heightAt(pos + 32768, bound) - base, 0);
         tempB.set(0, rangeCoder.heightAt(pos, bound - 32768) - base, -32768);
         outputWindow.cross(tempOut, tempB);
         outputWindow.normalize();
         matchState.cross(outputWindow, rangeEncoder);
         matchState.cross(matchState, outputWindow);
         matchState.negate();
         matchState.normalize();
         return true;
      }
      return false;
   }

   // Advances in steps of at most 512 units.
   public final void decode(int n) {
      while (n != 0) {
         int m = n;
         if (m > 512) m = 512;
         n -= m;
         decodeSymbol();
         rangeEncoder.addScaled(decoderState, m);
         window.addScaled(rangeEncoder, m);
         matchFound = findNextMatch();
         if (matchFound) {
            // lenState 32768 with dist 0 zeroes rangeEncoder instead.
            if ((lenState != 32768) || (dist != 0)) {
               int d = rangeEncoder.dot(outputWindow);
               // Acts only when rangeEncoder points against outputWindow.
               if (d < 0) {
                  int k = -multiplyFixed(32768 + dist, d);
                  tempOut.set(outputWindow);
                  tempOut.scale(k);
                  rangeEncoder.add(tempOut);
                  m = rangeEncoder.dot(matchState);
                  if (m != 0) {
                     tempB.set(matchState);
                     // Below nine eighths of minMatch, the whole component along matchState is
                     // used.
                     if (m < minMatch + (minMatch >> 3)) k = -m >> 0;
                     tempB.scale(multiplyFixed(lenState, k));
                     rangeEncoder.add(tempB);
                  }
               }
            }
            else rangeEncoder.set(0, 0, 0);
         }
      }
   }

   public final ProbTable getWindow() {
      return window;
   }

   public final void setWindowState(int i, int j, int k) {
      window.set(i, j, k);
   }

   public final void setRangeState(int i, int j, int k) {
      rangeEncoder.set(i, j, k);
   }

   public final void setCoder(RangeCoder rangeCoder) {
      this.rangeCoder = rangeCoder;
   }

   /**
    * Static, so it applies to every instance.
    */
   public static final void setMinMatch(int minMatch) {
      LzDecoder.minMatch = minMatch;
   }

   RangeCoder rangeCoder;
   public ProbTable window;
   public boolean matchFound;
   int mode;
   int lenState;
   public int remaining;
   int dist;
   static int minMatch;
   public ProbTable rangeEncoder;
   public ProbTable outputWindow;
   public ProbTable repDist;
   ProbTable matchState;
   ProbTable tempB;
   ProbTable tempOut;
   ProbTable encodedState;
   ProbTable decoderState;
}
