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

    public int width;

    /**
     * set true if the frame is drawn animated
     */
    public boolean mirrored;

    /**
     * sprite frame
     */
    public int frame;

    /**
     * animation cycle timer
     */
    public int animTimer;

    /**
     * true if sprite is active
     */
    public boolean active;

    /**
     * set true to reverse sprite
     */
    public boolean reversed;

    public boolean visible;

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
        visible = false;
        enabled = false;
        moving = false;
        animTimer = 0;

        stepIndex = 0;
    }

    /**
     * init sprite
     *
     * @param x Starting X coord
     * @param y Starting Y coord
     * @param frame_flip Sprite frame and flip flag
     */
    public Sprite(int x, int y, int frame_flip) {
        tileX = x;
        tileY = y;
        // The low 13 bits hold the frame number; 8191 is the largest value that fits.
        frame = (frame_flip & 8191);
        // Bits above 13 mark the frame as animated only when they equal exactly 2, so values like
        // 1 or 3 leave it static.
        mirrored = ((frame_flip >> 13) == 2);

        // Tiles are 16 pixels square, so tile 3 starts at pixel 48.
        pixelX = tileX << 4;
        pixelY = tileY << 4;

        // A random start phase keeps sprites sharing a frame from animating in lockstep.
        animTimer = GameUtil.randomInt(5);

        enabled = true;
    }

    /**
     * Draw sprite to the specific canvas
     *
     * @param graphics Graphics object to work on
     * @param x Shift X coord for display (camera shift)
     * @param y Shift Y coord for display (camera shift)
     * @param pal_Array Palette array
     */
    public void draw(Graphics graphics, int x, int y, int[] pal_Array) {
        // Reversed frames are drawn 16 pixels further right, which keeps a reversed sprite inside
        // the same tile.
        int ofs_X = x + (reversed ? 16 : 0);

        if (mirrored) {
            GameUtil.drawAnimated(graphics, frame, ofs_X, y, animTimer, reversed, pal_Array);
        } else {
            GameUtil.drawFrame(graphics, frame, ofs_X, y, reversed, pal_Array);
        }
    }
}
