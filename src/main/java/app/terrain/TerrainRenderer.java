/*
 * Renders a heightmap terrain view by marching a ray down each screen column, then draws sprites
 * over it. render either redraws the back buffer when the view is dirty and lets Renderer copy it,
 * or draws columns straight into the target. updateTransform hashes the camera state to decide
 * whether to mark the view dirty and reproject every sprite, and projectSprite maps a sprite's
 * world position to screen bounds and depth. buildLookup must run before drawing, because drawRows
 * reads the background rows and rowLimits it allocates; heightMap and tileSet must also be set.
 */
package app.terrain;

public class TerrainRenderer extends Renderer {

	public RangeCoder heightMap;
	int angle;
	/**
	 * Fixed point with 32768 as one, so the default matches angle 0.
	 */
	public int cosAngle = 32768;
	public int sinAngle;
	public int pitch;
	public Tileset tileSet;
	boolean dirty;
	/**
	 * Background colour for each screen row, filled by buildLookup.
	 */
	int[] lookup;
	/**
	 * For each column, the row where terrain drawing stopped during the last draw that started at
	 * row 0.
	 */
	short[] rowLimits;

	final void render(int[] pixels, int width, int height, int left, int top, int right,
			int bottom) {
		if (backBuffer != null) {
			if (dirty) {
				// dirty clears only when the region reaches the view's full width and height; a
				// partial redraw leaves it set.
				dirty = !(right == viewWidth && bottom == viewHeight);
				drawRows(backBuffer, width, height, left, top, right, bottom);
			}
			super.render(pixels, width, height, left, top, right, bottom);
		} else
			drawRows(pixels, width, height, left, top, right, bottom);
		drawSprites(pixels, width, height, left, top, right, bottom);
	}

	private void drawSprites(int[] targetPixels, int targetWidth,
			int targetHeight, int left, int top, int right, int bottom) {
		for (Sprite sprite = firstChild; sprite != null; sprite = sprite.nextSibling) {
			Tileset source = sprite.source;
			if (source != null) {
				int zoom = sprite.zoomLevel;
				int drawLeft = sprite.boundLeft;
				int drawTop = sprite.boundTop;
				int drawRight = sprite.boundRight;
				int drawBottom = sprite.boundBottom;
				int flipOffset = 0;
				if (sprite.flipped) {
					// Flipped sprites draw their main part shifted right by half their height,
					// then a slice starting flipOffset rows above the bottom, shifted left by
					// flipOffset, at depth+1 with alpha 128. Example: top 10, bottom 50 gives an
					// offset of 20 and a slice from row 30.
					flipOffset = drawBottom - drawTop >> 1;
					drawLeft += flipOffset;
				}
				if (drawLeft < left)
					drawLeft = left;
				if (drawTop < top)
					drawTop = top;
				if (drawRight > right)
					drawRight = right;
				if (drawBottom > bottom)
					drawBottom = bottom;
				// Cleared first so a clipped-away sprite reports 0.
				sprite.extraFlags = 0;
				if (drawTop < drawBottom) {
					int frame = sprite.frame;
					int spriteX = sprite.rawX;
					int spriteY = sprite.rawY;
					int depth = sprite.zOrder >> 15;
					if (drawLeft < drawRight)
						sprite.extraFlags = source.drawTile(frame,
								targetPixels, targetWidth, targetHeight,
								drawLeft, drawTop, drawRight, drawBottom,
								spriteX, spriteY, zoom, depth, sprite.alpha);
					if (flipOffset != 0) {
						int sliceLeft = sprite.boundLeft;
						int sliceTop = sprite.boundBottom - flipOffset;
						if (sliceLeft < left)
							sliceLeft = left;
						if (sliceLeft < drawRight) {
							int sliceX = spriteX - (flipOffset << 15);
							int sliceY = sliceTop << 15;
							if (sliceTop < top)
								sliceTop = top;
							if (sliceTop < drawBottom) {
								Tile tile = source.getTile(frame);
								if (tile != null)
									tile.drawSlice(targetPixels, targetWidth,
											targetHeight, sliceLeft, sliceTop,
											drawRight, drawBottom, sliceX,
											sliceY, zoom, depth + 1,
											128);
							}
						}
					}
				}
			}
		}
	}

	private final void drawRows(int[] pixels, int width, int height, int x1,
			int y1, int x2, int y2) {
		int bW = width;
		int stride = width;
		int sinA = sinAngle;
		int cosA = cosAngle;
		int drawStep = 2;
		int invPitch = -drawStep * (y2 - pitch);
		int drawBottom = y2 * bW;
		int drawIdx = y1 * bW;
		RangeCoder hm = heightMap;
		Tileset ts = tileSet;
		int[] lk = lookup;
		int[] cLookup = hm.tileLookup;
		// Forces a tile lookup for the first sample of each draw.
		hm.cachedRow = -1;
		int[] tilePixels = null;
		int tileIdx = 0;
		for (int x = x1; x < x2; x++) {
			int bh = y2;
			int pIdx = drawBottom + x;
			int topLimit = rowLimits[x];
			if (topLimit < y1)
				topLimit = y1;
			// Columns whose terrain last stopped at least 2 rows below the region skip the march
			// and only get background.
			if (topLimit - 2 < y2) {
				int offsetX = (x - (bW >> 1)) * drawStep;
				int sx = (offsetX * cosA >> 15) - (-sinA >> 4);
				int sz = (-cosA >> 4) + (offsetX * sinA >> 15);
				int sy = invPitch;
				int px = posX;
				int py = posY;
				int pz = posZ;
				int dist = 0;
				int step = drawStep;
				boolean prevFar = true;
				int detail = 1;
				// Marching starts 112 steps out and ends at step 8176.
				px += sx * 112;
				py += sy * 112;
				pz += sz * 112;
				dist += step * 112;
				for (int t = 112; t < 8176; t += detail) {
					px += sx;
					py += sy;
					pz += sz;
					int terr = hm.heightAt(px, pz);
					int diff = terr - py;
					if (diff > 0) {
						prevFar = false;
						// A hit at coarse detail that lands deeper than dist backs up one step and
						// halves the step; otherwise it is drawn.
						if (detail <= 1 || diff <= dist) {
							int ttx = px >> 11;
							if (hm.cachedRow != pz >> 15
									|| hm.cacheLeft > ttx
									|| ttx >= hm.cacheRight) {
								// Samples outside the 0..16777216 square use tile 3.
								if (px >= 0 && px < 16777216 && pz >= 0
										&& pz < 16777216)
									tileIdx = cLookup[hm
											.tileIndexAt(px, pz)];
								else
									tileIdx = 3;
								tilePixels = ts.getTile(tileIdx).pixels;
							}
							// Tiles are 64 by 64 texels of 8192 units each, so px = (1<<19) +
							// 3*8192 gives tx = 3.
							int tx = (px >> 13) & 63;
							int ty = (pz >> 13) & 63;
							int rowOffset = ty << 6;
							int refColour = tilePixels[rowOffset + tx];
							// blend the four neighbouring texels for near samples
							if (sz < 16384 && tileIdx != 4
									&& tileIdx != 2) {
								int xStep = tx + 1 & 63;
								int nextRowOffset = (ty + 1 & 63) << 6;
								int tc1 = tilePixels[rowOffset + xStep];
								int tc2 = tilePixels[nextRowOffset + tx];
								int tc3 = tilePixels[nextRowOffset + xStep];
								int fracX = (px & 8191) << 2;
								int fracZ = (pz & 8191) << 2;
								tc1 = MathUtil.interpolateColor(refColour, tc1, fracX);
								tc3 = MathUtil.interpolateColor(tc2, tc3, fracX);
								refColour = MathUtil.interpolateColor(tc1, tc3,
										fracZ);
							}
							int tdx = px + 32768;
							int tdz = pz + 32768;
							// Shades by the height difference to a sample 32768 units further in x
							// and z.
							int tempAlpha = terr - hm.heightAt(tdx, tdz);
							tempAlpha >>= 1;
							int colour;
							if (tempAlpha == 0) {
								// Flat ground loses about a quarter: 0x808080 becomes 0x606060.
								colour = refColour - ((refColour >> 2) & 4144959);
							} else {
								// Example: a halved difference of 4 gives 24580, so a channel of
								// 128 becomes 128*24580>>15 = 96; values folded to 16384 or below
								// give half brightness.
								tempAlpha += 24576;
								if (tempAlpha >= 32768)
									tempAlpha = 65535 - tempAlpha;
								if (tempAlpha <= 16384)
									colour = (refColour >> 1) & 8355711;
								else {
									int red = (refColour >> 16) & 255;
									int green = (refColour >> 8) & 255;
									int blue = refColour & 255;
									red = (red * tempAlpha) >> 15;
									green = (green * tempAlpha) >> 15;
									blue = (blue * tempAlpha) >> 15;
									colour = red << 16 | green << 8
											| blue;
								}
							}
							// Step count shifted down by 5 goes into the top byte with the colour.
							int alpha = ((t >> 5) << 24) | (colour & 16777215);
							// Each pixel climbed raises the ray's height by dist, so one sample
							// fills every row where terrain stays above the ray; reaching the
							// region's top row ends the column.
							while (terr > py) {
								pIdx -= stride;
								if (pIdx < drawIdx) {
									t = 8176;
									break;
								}
								pixels[pIdx] = alpha;
								sy += step;
								py += dist;
								bh--;
							}
							dist += step;
						} else {
							px -= sx;
							py -= sy;
							pz -= sz;
							t -= detail;
							detail >>= 1;
							step >>= 1;
							sx >>= 1;
							sy >>= 1;
							sz >>= 1;
						}
					} else if (prevFar == true && detail < 32) {
						dist += step;
						detail <<= 1;
						step <<= 1;
						sx <<= 1;
						sy <<= 1;
						sz <<= 1;
					} else {
						prevFar = true;
						dist += step;
					}
				}
				// Only draws starting at row 0 record limits, since partial draws stop early.
				if (y1 == 0)
					rowLimits[x] = (short) bh;
			}
			// Without a back buffer the target keeps no earlier background, so every row down to
			// y1 is repainted.
			if (backBuffer == null)
				topLimit = y1;
			// Remaining rows above the terrain take the background colour.
			while (--bh >= topLimit) {
				pIdx -= stride;
				pixels[pIdx] = lk[bh];
			}
		}
	}

	public final int getAngle() {
		return angle;
	}

	public final void setAngleTo(int x, int z) {
		// Heading toward (x, z) from the camera position.
		angle = atan2Fixed(x - posX, posZ - z);
		cosAngle = MathUtil.cosFixed(angle);
		sinAngle = MathUtil.sinFixed(angle);
	}

	public final void moveForward(int speed) {
		// Moves along the heading in x and z and keeps the height.
		setPosition(posX + MathUtil.multiplyFixed(speed, sinAngle), posY, posZ
				- MathUtil.multiplyFixed(speed, cosAngle));
	}

	final void updateTransform(int x, int y, int z) {
		int state = (((((posX * 31 + posY) * 31 + posZ) * 31 + angle) * 31 + pitch) * 31
				+ viewWidth) * 31 + viewHeight;
		// The hash serves as a change key; unlike a plain sum, a step along x and back along z
		// changes it. When it differs, the view is dirty and every sprite is reprojected;
		// otherwise only sprites whose own key changed are reprojected.
		if (state != cachedState) {
			// Dirty makes render and flush redraw the back buffer.
			cachedState = state;
			dirty = true;
			computeBounds(x, y, z);
			expandParentBounds(boundLeft, boundTop, boundRight, boundBottom);
			Sprite sprite = firstChild;
			while (sprite != null) {
				sprite.cachedState = spriteKey(sprite);
				projectSprite(sprite);
				sprite = sprite.nextSibling;
			}
		} else {
			Sprite sprite = firstChild;
			while (sprite != null) {
				int ss = spriteKey(sprite);
				if (ss != sprite.cachedState) {
					sprite.cachedState = ss;
					sprite.refreshBounds();
					projectSprite(sprite);
					sprite.refreshBounds();
				}
				sprite = sprite.nextSibling;
			}
		}
	}

	// A sprite's change key, a hash of its position and frame: a step along x and back along z
	// changes it.
	static int spriteKey(Sprite sprite) {
		return ((sprite.posX * 31 + sprite.posY) * 31 + sprite.posZ) * 31 + sprite.frame;
	}

	public final void flush() {
		// A full-view draw also refreshes rowLimits, because it starts at row 0.
		if (dirty && backBuffer != null) {
			dirty = false;
			drawRows(backBuffer, viewWidth, viewHeight, 0, 0, viewWidth,
					viewHeight);
		}
	}

	public final int deltaX(int dx, int dz) {
		// Rotates a world offset into view space, as projectSprite does for rx.
		return (MathUtil.multiplyFixed(dx, cosAngle) - MathUtil.multiplyFixed(dz,
				sinAngle));
	}

	public final int deltaY(int dx, int dz) {
		return (MathUtil.multiplyFixed(dz, cosAngle) + MathUtil.multiplyFixed(dx,
				sinAngle));
	}

	public final void setAngle(int value) {
		// Keeps angles in 0..32767, so 32773 becomes 5; trig values are recomputed only on change.
		value &= 32767;
		if (value != angle) {
			angle = value;
			cosAngle = MathUtil.cosFixed(angle);
			sinAngle = MathUtil.sinFixed(angle);
		}
	}

	public final void adjustHeight(int offset) {
		if (heightMap != null)
			setPosition(posX, heightMap.heightAt(posX, posZ) + offset, posZ);
	}

	public final void setPitch(int value) {
		pitch = value;
	}

	public final void projectSprite(Sprite sprite) {
		int dx = 0;
		dx += sprite.posX - posX;
		int dz = posZ - sprite.posZ;
		int rz = MathUtil.multiplyFixed(dz, cosAngle) + MathUtil.multiplyFixed(dx, sinAngle);
		// Sprites outside this depth range get empty bounds.
		if (rz > 262144 && rz < 267911168) {
			int rx = MathUtil.multiplyFixed(dx, cosAngle) - MathUtil.multiplyFixed(dz, sinAngle);
			int y = sprite.posY - posY;
			int size = sprite.scale;
			// Perspective divide: rz = 1<<20 gives scale 1<<20, so rx = 32768 becomes 1<<20.
			long scale = (1024L << 30) / rz;
			rx = (int) (scale * rx >> 15);
			y = (int) (scale * y >> 15);
			size = (int) (scale * size >> 15);
			// Adds half the view width in 1/32768 pixel units to centre horizontally, and y is
			// measured down from the pitch row.
			rx += viewWidth << 14;
			y = (pitch << 15) - y;
			sprite.computeBounds(rx, y, size);
			sprite.setZOrder((rz >> 1) - 32768);
		} else {
			sprite.boundLeft = 0;
			sprite.boundRight = 0;
			sprite.boundTop = 0;
			sprite.boundBottom = 0;
		}
	}

	public final void buildLookup(int horizonColour, int bottomColour) {
		lookup = new int[viewHeight];
		// The gradient covers pitch+10 rows, at most viewHeight. Example: pitch 90 gives 100 rows
		// and rScale 327, so row 50 blends at 16350, about halfway.
		int r1 = pitch + 10;
		if (r1 > viewHeight)
			r1 = viewHeight;
		int rScale = 32768 / r1;
		for (int y = 0; y < r1; y++)
			lookup[y] = MathUtil.interpolateColor(horizonColour, bottomColour,
					y * rScale);
		for (int y = r1; y < viewHeight; y++)
			lookup[y] = bottomColour;
		rowLimits = allocateShorts(viewWidth);
	}

	public TerrainRenderer(int width, int height, boolean doublebuffer) {
		setSize(width, height);
		// Without double buffering, an existing back buffer goes back to the allocation budget and is
		// dropped, so render draws terrain straight into its target.
		if (!doublebuffer && backBuffer != null) {
			accountInts(backBuffer);
			backBuffer = null;
		}
	}
}
