/*
 * Shows one short-lived floating effect whose kind is set by state. State 1 is a number that
 * drifts right and up for a set number of ticks, state 2 plays one animation from the shared
 * SpriteSheet once, and state 0 is idle. tick advances the active effect and sets state back to 0
 * when it ends. paint draws it shifted by the caller's halfW and halfH.
 */
import javax.microedition.lcdui.Graphics;

public final class Tooltip {

    public byte state = 0;

    private String message;

    private int posX;

    private int posY;

    private int style;

    private byte timer;

    private byte lifetime;

    public short frameIndex;

    private short step;

    private SpriteSheet owner;

    private int sheetIndex;

    public int animState;

    private int frameLimit;

    public Tooltip(SpriteSheet owner, GameScreen screen) {
        this.owner = owner;
    }

    /**
     * duration is cast to a byte. With duration 10 the number moves on 10 ticks, 10 pixels right
     * and 20 up in all, and the 11th tick ends it.
     */
    public final void startMessage(int value, int x, int y, int style, int duration) {
        state = 1;
        message = new StringBuffer().append(value).toString();
        posX = x;
        posY = y;
        this.style = style;
        lifetime = (byte)duration;
        timer = lifetime;
    }

    public final void startAnimation(short pageId, int animId, int x, int y) {
        state = 2;
        sheetIndex = owner.indexOfPage(pageId);
        animState = owner.indexOfValue(sheetIndex, animId);
        // frameLimit is the frame span; the animation ends on reaching its last index.
        frameLimit = owner.getSpan(sheetIndex, animState);
        step = 0;
        frameIndex = 0;
        posX = x;
        posY = y;
    }

    public final void tick() {
        if (state == 1) {
            if (timer == 0) {
                state = 0;
                return;
            }

            posX++;
            posY -= 2;
            timer--;
            return;
        } else if (state == 2) {
            step++;
            frameIndex = owner.findSegment(sheetIndex, animState, step);
            if (frameIndex >= frameLimit - 1) {
                state = 0;
            }
            return;
        }
        // Any other state only counts the timer down and clears the state when it reaches zero.
        timer--;
        if (timer == 0)
            state = 0;
        return;
    }

    public final void paint(Graphics g, int halfW, int halfH) {
        if (state == 1) {
            switch (style) {
                // The number is drawn with the game's 8-pixel digits, its right edge at the
                // position.
                case 1:
                    g.setColor(0);
                    MidMain.instance.game.drawNumber(g, message, posX - halfW, posY - halfH, 8);
                    break;

                case 2:
                    // The clip starts 8 pixels per char of the message, plus 8 more, left of the
                    // position, so it holds the digits and one cell before them.
                    g.setClip(posX - halfW - 8 * message.length() - 8, posY - halfH, 8 * message.length() + 8, 12);
                    g.setColor(0);
                    MidMain.instance.game.drawNumber(g, message, posX - halfW, posY - halfH, 8);
                    break;
            }
        } else if (state == 2) {
            // An animation placed at (0, 0) is drawn at the origin without the half offsets.
            if (posX == 0 && posY == 0) {
                owner.draw(g, posX, posY, sheetIndex, animState, frameIndex);
                return;
            }

            owner.draw(g, posX - halfW, posY - halfH, sheetIndex, animState, frameIndex);
        }
    }
}
