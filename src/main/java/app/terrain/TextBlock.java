/*
 * A sprite that lays out and draws multi-line text in a bitmap font, followed by a small byte
 * buffer for numbers or short strings. Setting the text or the buffer re-measures width and height
 * and a character sum that feeds the state hash. render then draws the glyphs in 15-bit fixed
 * point, clipped to the given rectangle. The font and indent are copied from the static defaults
 * when a block is created, so those defaults must be set first.
 */
package app.terrain;

import java.io.IOException;
import java.io.InputStream;

public class TextBlock extends Sprite {

   public static final Font getDefaultFont() {
      return defaultFont;
   }

   /**
    * Width is the widest line plus 2, with each line starting at 2. Height is lineHeight per line,
    * and the buffer extends the last line. With 5-pixel glyphs, "ab\nc" gives lines of 12 and 7,
    * so width 14 and height two lines. With no font, only charSum is reset.
    */
   private void measure() {
      charSum = 0;
      if (font == null) return;
      int maxWidth = 0;
      int lineWidth = 2;
      int lineHeight = font.lineHeight;
      int totalHeight = lineHeight;
      String s = text;
      if (s != null) {
         int n = s.length();
         for (int i = 0; i < n; i++) {
            char ch = s.charAt(i);
            charSum += ch;
            if (ch == '\n') {
               totalHeight += lineHeight;
               if (lineWidth > maxWidth) maxWidth = lineWidth;
               lineWidth = 2;
               continue;
            }
            if (ch == '\t') {
               lineWidth += font.tabWidth(lineWidth);
               continue;
            }
            lineWidth += font.charWidth(ch);
         }
      }
      // The buffer is stored last character first, so it is read from the top index down.
      for (int i = charCount - 1; i >= 0; i--) {
         char ch = (char)chars[i];
         charSum += ch;
         lineWidth += font.charWidth(ch);
      }
      if (lineWidth > maxWidth) maxWidth = lineWidth;
      super.width = maxWidth + 2;
      super.height = totalHeight;
   }

   public TextBlock(String str) {
      setText(str);
   }

   public final void setText(String str) {
      text = str;
      measure();
   }

   /**
    * Keeps at most capacity characters from the end of sb, stored reversed: "abcdef" with capacity
    * 4 holds f,e,d,c and shows "cdef". chars must already exist from setCapacity.
    */
   public final void setTextBuffer(StringBuffer sb) {
      charCount = 0;
      if (sb == null) return;
      for (int i = sb.length() - 1; i >= 0; i--) {
         chars[charCount++] = (byte)sb.charAt(i);
         if (charCount == capacity) break;
      }
      measure();
   }

   /**
    * Greedy wrap against the current width. Each space records its index and the running width.
    * When a line passes the width, that space becomes a newline and the width up to it is carried
    * off. A run with no space breaks at the first space after it.
    */
   public final void wrapText(StringBuffer sb) {
      if (font == null) font = defaultFont;
      int n = 2;
      int lastCommaSum = 0;
      int lastComma = -1;
      int maxN = super.width;
      int len = sb.length();
      for (int i = 0; i < len; i++) {
         char ch = sb.charAt(i);
         if (ch == '\n') {
            n = 2;
            continue;
         }
         n += font.charWidth(ch);
         if (ch == ' ') {
            lastComma = i;
            lastCommaSum = n;
         }
         if (n > maxN) {
            n -= lastCommaSum;
            if (lastComma != -1) sb.setCharAt(lastComma, '\n');
            lastComma = -1;
            lastCommaSum = 0;
         }
      }
      setText(sb.toString());
   }

   /**
    * Needs font set. A later measure recomputes width from the content.
    */
   public final void setCapacity(int capacity) {
      this.capacity = capacity;
      chars = new byte[capacity];
      super.width += capacity * font.charWidth('0');
   }

   /**
    * Reads "/" + filename one byte per char. A missing resource leaves the text unchanged, and a
    * read error wraps what was read so far.
    */
   public final void loadText(Platform dc, String filename) {
      StringBuffer sb = new StringBuffer("/");
      sb.append(filename);
      InputStream s = dc.openResource(sb.toString());
      if (s == null) return;
      sb = new StringBuffer();
      try {
         for (;;) {
            int b = s.read();
            if (b == -1) break;
            sb.append((char)b);
         }
         s.close();
      }
      catch (IOException ioe) {}
      wrapText(sb);
   }

   public final String toString() {
      return text;
   }

   public static final void setDefaultIndent(int defaultIndent) {
      TextBlock.defaultIndent = defaultIndent;
   }

   public static final void setDefaultFont(Font defaultFont) {
      TextBlock.defaultFont = defaultFont;
   }

   public final void setIndent(int indent) {
      this.indent = indent;
   }

   /**
    * Digits are stored least significant first, so 407 becomes '7','0','4' and shows "407". Zero
    * still stores one digit.
    */
   public final void setNumber(int n) {
      charCount = 0;
      do {
         chars[charCount++] = (byte)('0' + (n % 10));
         n /= 10;
      } while ((n != 0) && (charCount < capacity));
      measure();
   }

   public TextBlock() {}

   /**
    * The charSum term makes content changes alter the hash, but texts with equal sums, such as
    * "ab" and "ba", contribute equally.
    */
   protected final int computeStateHash(int cameraX, int cameraY, int clipW) {
      return super.computeStateHash(cameraX, cameraY, clipW) + (charSum << 3);
   }

   // Pen positions are fixed point with 15 fractional bits.
   protected final void render(int[] pixels, int offset, int stride, int left, int top, int right, int bottom) {
      fillBlended(pixels, offset, stride, left, top, right, bottom, colour);
      int n = (text == null) ? 0 : text.length();
      // 65536 is 2 pixels in 15-bit fixed point, the same margin measure uses.
      int startX = super.rawX + 65536;
      int penX = startX;
      int penY = super.rawY;
      int lineStep = font.lineHeight << 15;
      // A glyph is drawn only when penY is less than one line above top, so lines wholly above the
      // clip are skipped.
      int topLimit = (top << 15) - lineStep;
      for (int i = 0; i < n; i++) {
         char ch = text.charAt(i);
         if (ch == '\n') {
            penY += lineStep;
            penX = startX;
            if ((penY >> 15) > bottom) break;
            continue;
         }
         if (ch == '\t') {
            penX += font.tabWidth((penX - super.rawX) >> 15) << 15;
            continue;
         }
         if (ch == 1) {
            // step the pen back by the width of the word that follows
            n = text.length();
            for (int j = i + 1; j < n; j++) {
               char c2 = text.charAt(j);
               if (c2 <= ' ') break;
               penX -= font.charWidth(c2) << 15;
            }
            if (penX < 0) penX = 0;
            continue;
         }
         int w = font.charWidth(ch);
         if (w != 0) {
            // Spaces advance without drawing. Other glyphs draw only if their span overlaps
            // left..right.
            if (ch != ' ') {
               int dx = penX >> 15;
               int ex = dx + w;
               if (dx < left) dx = left;
               if (ex > right) ex = right;
               if ((dx < ex) && (penY > topLimit)) font.drawChar(ch, pixels, offset, stride, left, top, right, bottom, penX, penY, indent, super.alpha);
            }
            penX += w << 15;
         }
      }
      for (int i = charCount - 1; i >= 0; i--) {
         char ch = (char)chars[i];
         n = font.charWidth(ch) << 15;
         if ((n != 0) && (ch != ' ')) font.drawChar(ch, pixels, offset, stride, left, top, right, bottom, penX, penY, indent, super.alpha);
         penX += n;
      }
   }

   Font font = defaultFont;
   String text;
   byte[] chars;
   public static int defaultIndent;
   int indent = defaultIndent;
   int capacity;
   int charCount;
   int charSum;
   static Font defaultFont;
}
