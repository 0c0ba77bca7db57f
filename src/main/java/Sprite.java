import javax.microedition.lcdui.Graphics;

/**
 * Animated and moving sprite
 *
 */
public class Sprite {

    /**
     * x tile coord
     */
    public int tileX;

    /**
     * y tile coord
     */
    public int tileY;

    /**
     * x pixel coord
     */
    public int pixelX;

    /**
     * y pixel coord
     */
    public int pixelY;

    /**
     * moves: per turn for a battle unit, left this turn for a mover
     */
    public int moves;

    /**
     * set true if the frame is drawn animated
     */
    public boolean animated;

    /**
     * sprite frame
     */
    public int frame;

    /**
     * tick the animation started at
     */
    public int animStart;

    /**
     * true for the hero's mover and for the player's battle units
     */
    public boolean active;

    /**
     * set true to reverse sprite
     */
    public boolean reversed;

    /**
     * true while it is this sprite's turn
     */
    public boolean hasTurn;

    /**
     * set false to disable sprite
     */
    public boolean enabled;

    /**
     * set true to activate movement
     */
    public boolean moving;

    /**
     * step-related data
     */
    public int stepIndex;

    public Sprite() {
        active = false;
        hasTurn = false;
        enabled = false;
        moving = false;
        animStart = 0;

        stepIndex = 0;
    }

    /**
     * init sprite
     *
     * @param x Starting X coord
     * @param y Starting Y coord
     * @param packedFrame Sprite frame and animated flag
     */
    public Sprite(int x, int y, int packedFrame) {
        tileX = x;
        tileY = y;
        // The low 13 bits hold the frame number; 8191 is the largest value that fits.
        frame = (packedFrame & 8191);
        // Bits above 13 mark the frame as animated only when they equal exactly 2, so values like
        // 1 or 3 leave it static.
        animated = ((packedFrame >> 13) == 2);

        // Tiles are 16 pixels square, so tile 3 starts at pixel 48.
        pixelX = tileX << 4;
        pixelY = tileY << 4;

        // A random start phase keeps sprites sharing a frame from animating in lockstep.
        animStart = GameUtil.randomInt(5);

        enabled = true;
    }

    /**
     * Draw sprite to the specific canvas
     *
     * @param graphics Graphics object to work on
     * @param x Shift X coord for display (camera shift)
     * @param y Shift Y coord for display (camera shift)
     * @param clip Clip rectangle {left, top, right, bottom}
     */
    public void draw(Graphics graphics, int x, int y, int[] clip) {
        // Reversed frames are drawn 16 pixels further right, which keeps a reversed sprite inside
        // the same tile.
        int draw_x = x + (reversed ? 16 : 0);

        if (animated) {
            GameUtil.drawAnimated(graphics, frame, draw_x, y, animStart, reversed, clip);
        } else {
            GameUtil.drawFrame(graphics, frame, draw_x, y, reversed, clip);
        }
    }
}
