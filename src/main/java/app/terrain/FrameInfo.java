package app.terrain;

/**
 * Size of an image frame and the point of it that sits on the sprite's position.
 */
public class FrameInfo {
    public int width;
    public int height;
    public int anchorX;
    public int anchorY;
}
