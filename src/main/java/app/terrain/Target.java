package app.terrain;

/**
 * What ShapeDecoder draws into. Edges are in 1/32768 pixel from the area's corner; fillLeft and
 * fillRight are the colours, from mapColour, on either side of the edge, 0 for none.
 */
public interface Target {

    void setArea(int x, int y, int width, int height);

    int getWidth();

    int getHeight();

    int mapColour(int colour);

    void addEdge(int x0, int y0, int x1, int y1, int fillLeft, int fillRight);

    void finish();
}
