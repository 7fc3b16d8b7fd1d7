/*
 * Models a tree of drawable nodes: each sprite has a parent link, a singly linked child list and a
 * fixed-point position, scale, anchor and alpha. updateTransform walks the tree composing
 * positions and scales, and recomputes pixel bounds through computeBounds only when the state hash
 * changes. render then walks it again, drawing an image tile, a vertical gradient or a blended
 * fill clipped to each child's bounds. Children are attached at the tail (appendChild,
 * appendBelow, placeRightAligned) or by descending z-order (insertByZOrder), and removal
 * invalidates before unlinking. A zero-width sprite has no bounds of its own and acts through its
 * children.
 */
package app.terrain;

public class Sprite extends MathUtil {
    public Sprite firstChild;
    public Sprite parent;
    public Sprite nextSibling;
    public int colour;
    public int keyCode;
    /**
     * -1 means no image frame; render then fills with colour or a gradient instead of drawing a
     * tile.
     */
    public int frame = -1;
    public boolean snapToGrid;
    /**
     * Non-zero makes render fade vertically from colour to this colour.
     */
    int gradient;
    /**
     * Last state hash seen by updateTransform; invalidate bumps it so the next pass recomputes
     * bounds.
     */
    int cachedState;
    ImageSource source;

    // Scales, positions and alpha are fixed point with 15 fractional bits (32768 == 1.0).
    int scale = 32768;
    /**
     * Scale after the minScale..maxScale clamp, handed to drawTile.
     */
    int zoomLevel;
    public int minScale = 1;
    int maxScale = 0x7fffffff;

    public boolean flipped;
    /**
     * Pixel bounds from computeBounds; right and bottom are exclusive in render clipping and hit
     * tests.
     */
    public int boundLeft;
    public int boundTop;
    public int boundRight;
    public int boundBottom;

    /**
     * Anchor-adjusted fixed-point position handed to drawTile.
     */
    int rawX;
    int rawY;
    public int posX;
    public int posY;
    public int posZ;
    int zOrder;

    public int width;
    public int height;
    public int anchorX;
    public int anchorY;

    public int alpha = 32768;

    public int tintRed;
    public int tintGreen;
    public int tintBlue;
    public int extraFlags;

    /**
     * Horizontal inset that appendBelow applies for every sprite, since it is static.
     */
    public static int baseX;

    public Sprite() {
    }

    public Sprite(int x, int y, int width, int height, int colour) {
        setPositionPx(x, y);
        setSize(width, height);
        setColour(colour);
    }

    public Sprite(Sprite parent, ImageSource resource, int frame, int x, int y) {
        setImage(resource, frame);
        setPositionPx(x, y);
        parent.insertByZOrder(this);
    }

    public final void insertByZOrder(Sprite pSprite) {
        // A sprite that already has a parent is left where it is.
        if (pSprite.parent != null) {
            return;
        }

        // Children are kept ordered by descending z-order.
        int zOrder = pSprite.zOrder;
        Sprite prev = null;
        Sprite iter = firstChild;
        // Ties go after existing equal values, keeping insertion order: among z 5, 0, 0, a new 0
        // lands after both zeros.
        while (iter != null && zOrder <= iter.zOrder) {
            prev = iter;
            iter = iter.nextSibling;
        }

        pSprite.nextSibling = iter;
        if (prev == null) {
            firstChild = pSprite;
        } else {
            prev.nextSibling = pSprite;
        }

        pSprite.parent = this;
    }

    public final TextBlock appendText(String text) {
        TextBlock textBlock = new TextBlock(text);
        appendBelow(textBlock);
        return textBlock;
    }

    public final TextBlock appendTextWithCapacity(String text, int capacity) {
        TextBlock textBlock = new TextBlock(text);
        textBlock.setCapacity(capacity);
        appendBelow(textBlock);
        return textBlock;
    }

    public final void appendBelow(Sprite pSprite) {
        appendChild(pSprite);
        // The parent widens to the child plus baseX on each side, and the child goes at the
        // current bottom. With baseX 4, a 50 by 10 child in an empty parent gives width 58, the
        // child at (4, 0) and height 10.
        int width = pSprite.getWidth() + (baseX << 1);
        if (width > this.width) {
            this.width = width;
        }
        pSprite.setPositionPx(baseX, this.height);
        this.height += pSprite.getHeight();
    }

    public final void centerChild(Sprite pSprite) {
        appendChild(pSprite);
        // Centres on the parent's current size, so the parent needs its size set first.
        pSprite.setPositionPx(this.width - pSprite.getWidth() >> 1, this.height - pSprite.getHeight() >> 1);
    }

    public final TextBlock appendRightAlignedText(String text) {
        TextBlock textBlock = new TextBlock(text);
        placeRightAligned(textBlock);
        return textBlock;
    }

    public final TextBlock appendRightAlignedTextWithCapacity(String text, int capacity) {
        TextBlock textBlock = new TextBlock(text);
        textBlock.setCapacity(capacity);
        placeRightAligned(textBlock);
        return textBlock;
    }

    public final void placeRightAligned(Sprite pSprite) {
        appendBelow(pSprite);
        // Shifting by 14 rather than 15 gives half the spare width in fixed point: width 100 and
        // child 40 put x at 30 px. The y set by appendBelow is kept.
        pSprite.setPositionRaw((this.width - pSprite.getWidth()) << 14, pSprite.getPosY());
    }

    public final void appendChild(Sprite pSprite) {
        // Walks to the tail and appends there regardless of z-order.
        Sprite iter = firstChild;
        if (iter != null) {
            while (true) {
                Sprite next = iter.nextSibling;
                if (next == null) {
                    break;
                }
                iter = next;
            }
        }

        if (iter == null) {
            firstChild = pSprite;
        } else {
            iter.nextSibling = pSprite;
        }

        pSprite.parent = this;
    }

    public final void move(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    public final void centerWithin(int left, int top, int right, int bottom) {
        // Size is scaled by this sprite's own scale only. Horizontally it is centred without
        // clamping. Vertically it is pulled to 0 if it would start above, else to end at bottom,
        // so a 100-pixel height in 0..80 gets y 0.
        int w = multiplyFixed(width, scale);
        int h = multiplyFixed(height, scale);
        int targetX = left + (right - left - w >> 1);
        int targetY = top + (bottom - top - h >> 1);
        if (targetY < 0) {
            targetY = 0;
        } else if (targetY + h > bottom) {
            targetY = bottom - h;
        }

        setPositionPx(targetX, targetY);
    }

    protected int computeStateHash(int posX, int posY, int scale) {
        // Folds position, scale, size, frame, colour and alpha into one int; subclasses may fold
        // in more by overriding.
        return posX + (posY << 10) + scale + width + (height << 10) + frame + colour + alpha;
    }

    void render(int[] buffer, int stride, int origin, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        if (frame != -1) {
            source.drawTile(
                frame,
                buffer,
                stride,
                origin,
                clipLeft,
                clipTop,
                clipRight,
                clipBottom,
                rawX,
                rawY,
                zoomLevel,
                zOrder >> 15,
                alpha
            );
        } else if (gradient != 0) {
            // Each row's fraction grows by 32768/height from boundTop, so with height 64 the row
            // 32 below the top is halfway between the two colours.
            int step = 32768 / height;

            for (int y = clipTop; y < clipBottom; ++y) {
                int fraction = (y - boundTop) * step;
                int blended = interpolateColor(colour, gradient, fraction);
                fillBlended(buffer, stride, origin, clipLeft, y, clipRight, y + 1, blended);
            }
        } else {
            fillBlended(buffer, stride, origin, clipLeft, clipTop, clipRight, clipBottom, colour);
        }

        for (Sprite child = firstChild; child != null; child = child.nextSibling) {
            // Zero-width children have no bounds and get this clip unchanged; others get the
            // intersection and are skipped when it is empty.
            if (child.width == 0) {
                child.render(buffer, stride, origin, clipLeft, clipTop, clipRight, clipBottom);
            } else {
                int left = child.boundLeft;
                int top = child.boundTop;
                int right = child.boundRight;
                int bottom = child.boundBottom;
                if (left < clipLeft) {
                    left = clipLeft;
                }
                if (top < clipTop) {
                    top = clipTop;
                }
                if (right > clipRight) {
                    right = clipRight;
                }
                if (bottom > clipBottom) {
                    bottom = clipBottom;
                }
                if (left < right && top < bottom) {
                    child.render(buffer, stride, origin, left, top, right, bottom);
                }
            }
        }
    }

    final void fillBlended(int[] buffer, int stride, int ignored, int left, int top, int right, int bottom, int color) {
        // The top byte of color is its alpha. 0 draws nothing, and 255 fills the first row and
        // copies it down with System.arraycopy. 128 averages by halving both colours with a mask
        // that stops bits spilling into the next channel.
        int alpha = shiftRightUnsigned(color, 24);
        if (alpha == 0) {
            return;
        }

        int start = top * stride + left;
        int width = right - left;
        if (alpha == 255) {
            for (int i = 0; i < width; ++i) {
                buffer[start + i] = color;
            }

            int current = start;
            for (int row = top + 1; row < bottom; ++row) {
                current += stride;
                System.arraycopy(buffer, start, buffer, current, width);
            }
            return;
        }

        if (alpha == 128) {
            int blended = color >> 1 & 0x7f7f7f;
            for (int row = top; row < bottom; ++row) {
                for (int i = 0; i < width; ++i) {
                    int idx = start + i;
                    buffer[idx] = (buffer[idx] >> 1 & 0x7f7f7f) + blended;
                }
                start += stride;
            }
        } else {
            // Each channel is weighted by alpha and the background by 255-alpha, with bits 8..15
            // taken as division by 256. Red 200 at alpha 64 gives 50, an old red of 100 gives 74,
            // for a total of 124.
            int red = (color >> 16 & 0xff) * alpha;
            int green = (color >> 8 & 0xff) * alpha;
            int blue = (color & 0xff) * alpha;
            int blended = (red & 0xff00) << 8 | green & 0xff00 | (blue & 0xff00) >> 8;

            int inverseAlpha = 255 - alpha;

            for (int row = top; row < bottom; ++row) {
                for (int i = 0; i < width; ++i) {
                    int idx = start + i;
                    int oldColor = buffer[idx];

                    int newRed = (oldColor >> 16 & 0xff) * inverseAlpha;
                    int newGreen = (oldColor >> 8 & 0xff) * inverseAlpha;
                    int newBlue = (oldColor & 0xff) * inverseAlpha;
                    // Pixels written here and in the 128 path have a zero top byte.
                    buffer[idx] = blended + ((newRed & 0xff00) << 8 | newGreen & 0xff00 | (newBlue & 0xff00) >> 8);
                }

                start += stride;
            }
        }
    }

    public final void invalidate() {
        // Reports the old bounds and changes cachedState so the next updateTransform recomputes
        // bounds for the whole subtree.
        refreshBounds();
        ++cachedState;
        for (Sprite child = firstChild; child != null; child = child.nextSibling) {
            child.invalidate();
        }
    }

    public final int getAlpha() {
        return alpha;
    }

    public final int getHeight() {
        return height;
    }

    public final int getKeyCode() {
        return keyCode;
    }

    public final int getScale() {
        return scale;
    }

    public final int getWidth() {
        return width;
    }

    public final int getTintRed() {
        return tintRed;
    }

    public final int getTintGreen() {
        return tintGreen;
    }

    public final int getTintBlue() {
        return tintBlue;
    }

    public final int getPosX() {
        return posX;
    }

    public final int getPosY() {
        return posY;
    }

    public final boolean isAttached() {
        if (parent != null) {
            return true;
        }

        return false;
    }

    public final void removeSelf() {
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    public final boolean hitTest(int x, int y) {
        return hitTestWithMargin(x, y, 0);
    }

    public final boolean hitTestWithMargin(int x, int y, int margin) {
        int left = boundLeft;
        if (flipped) {
            // A flipped sprite's hit area starts half its height right of boundLeft, cancelling
            // the leftward shift computeBounds applies.
            left += boundBottom - boundTop >> 1;
        }

        // With zero width the sprite is hit when any child is, each tested with the same margin.
        if (width != 0) {
            if (left - margin <= x
                && x < boundRight + margin
                && boundTop - margin <= y
                && y < boundBottom + margin) {
                return true;
            }

            return false;
        }

        for (Sprite child = firstChild; child != null; child = child.nextSibling) {
            if (child.hitTestWithMargin(x, y, margin)) {
                return true;
            }
        }

        return false;
    }

    public final void refreshBounds() {
        expandParentBounds(boundLeft, boundTop, boundRight, boundBottom);
    }

    void expandParentBounds(int left, int top, int right, int bottom) {
        // Forwards the rectangle up the parent chain while it is non-empty.
        if (parent != null && right > left) {
            parent.expandParentBounds(left, top, right, bottom);
        }
    }

    public final void removeChild(Sprite pSprite) {
        if (pSprite == null || !pSprite.isAttached()) {
            return;
        }

        // Invalidated before unlinking so its old area still reaches the parent chain.
        pSprite.invalidate();
        Sprite prev = null;
        Sprite current = firstChild;
        while (current != null) {
            Sprite next = current.nextSibling;
            if (current == pSprite) {
                if (prev == null) {
                    firstChild = next;
                } else {
                    prev.nextSibling = next;
                }

                pSprite.parent = null;
                pSprite.nextSibling = null;
                return;
            }

            prev = current;
            current = next;
        }
    }

    public final void removeAll() {
        while (firstChild != null) {
            removeChild(firstChild);
        }
    }

    public final void removeAllRecursive() {
        while (true) {
            Sprite child = firstChild;
            if (child == null) {
                return;
            }

            removeChild(child);
            // Each child is detached first and then emptied, depth first.
            child.removeAllRecursive();
        }
    }

    void updateTransform(int originX, int originY, int fixedScale) {
        int currentX;
        int currentY;
        int mixedScale;
        // At scale 1.0 the position is added without a multiply. Otherwise, position and scale
        // compose with the incoming scale and pass down to the children.
        if (fixedScale == 32768) {
            currentX = originX + posX;
            currentY = originY + posY;
            mixedScale = scale;
        } else {
            currentX = originX + multiplyFixed(posX, fixedScale);
            currentY = originY + multiplyFixed(posY, fixedScale);
            mixedScale = multiplyFixed(fixedScale, scale);
        }

        if (width != 0) {
            int currentState = computeStateHash(currentX, currentY, mixedScale);
            if (currentState != cachedState) {
                cachedState = currentState;
                // Called before and after computeBounds so both the old and the new rectangle
                // reach the parent chain.
                refreshBounds();
                computeBounds(currentX, currentY, mixedScale);
                refreshBounds();
            }
        }

        for (Sprite child = firstChild; child != null; child = child.nextSibling) {
            child.updateTransform(currentX, currentY, mixedScale);
        }
    }

    public final void computeBounds(
        int posX,
        int posY,
        int scale
    ) {
        int translatedX = posX;
        int translatedY = posY;
        if (snapToGrid) {
            // Clearing the 15 fraction bits snaps to a whole pixel.
            translatedX &= ~(0x7fff);
            translatedY &= ~(0x7fff);
        }

        if (scale < minScale) {
            scale = minScale;
        }

        if (scale > maxScale) {
            scale = maxScale;
        }

        // Scale times a pixel size is already fixed point, so no shift is needed.
        int fixedWidth = scale * width;
        zoomLevel = scale;

        int scaledAnchorX = scale * anchorX;
        int scaledAnchorY = scale * anchorY;
        int scaledHeight = scale * height;

        int adjustedX = translatedX - scaledAnchorX;
        int adjustedY = translatedY - scaledAnchorY;

        rawX = adjustedX;
        rawY = adjustedY;

        // Adding 32767 before the shift rounds up to the next pixel: x 1.5 px (49152) with width
        // 10 at scale 1.0 gives bounds 2 to 12.
        int fixedX = 32767 + adjustedX;
        int fixedY = 32767 + adjustedY;

        boundLeft = fixedX >> 15;
        boundTop = fixedY >> 15;
        boundRight = fixedX + fixedWidth >> 15;
        boundBottom = fixedY + scaledHeight >> 15;

        if (flipped) {
            // Flipped sprites extend left by half their scaled height in pixels.
            boundLeft -= scaledHeight >> 16;
        }
    }

    public final void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public final void setColour(int pColour) {
        this.colour = pColour;
    }

    public final void setGradient(int gradient) {
        this.gradient = gradient;
    }

    public final void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public final void setFrame(int frame) {
        // Keeps the current source and only changes the frame.
        setImage(source, frame);
    }

    public final void setScale(int scale) {
        this.scale = scale;
    }

    public final void setMinScale(int minScale) {
        this.minScale = minScale;
    }

    public final void setZOrder(int zOrder) {
        this.zOrder = zOrder;
    }

    public final void setImage(ImageSource resource, int frame) {
        // The source is stored even when getTile finds nothing, but frame, size and anchor change
        // only when it finds a tile; a null source just sets the frame.
        if (resource == source && frame == this.frame) {
            return;
        }

        source = resource;
        if (resource != null) {
            FrameInfo frameInfo = source.getTile(frame);
            if (frameInfo != null) {
                this.frame = frame;
                setSize(frameInfo.width, frameInfo.height);
                anchorX = frameInfo.anchorX;
                anchorY = frameInfo.anchorY;
            }
        } else {
            this.frame = frame;
        }
    }

    public final void setTint(int tintRed, int tintGreen, int tintBlue) {
        this.tintRed = tintRed;
        this.tintGreen = tintGreen;
        this.tintBlue = tintBlue;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void setPositionPx(int px, int py) {
        // Pixels become fixed point, so values need a magnitude of at most 65535 to fit an int.
        this.posX = px << 15;
        this.posY = py << 15;
    }

    public final void setPositionRaw(int fxPosX, int fxPosY) {
        this.posX = fxPosX;
        this.posY = fxPosY;
    }

    @SuppressWarnings("all")
    public String toString() {
        return new StringBuffer().append("Sprite image ").append(frame).toString();
    }
}
