/*
 * Plays one animation from a SpriteSheet at a position. attach or setSpriteId resolve the sprite's
 * page index, setAction chooses the animation state for an action id and its frame span, and
 * advance or advanceToEnd step a tick counter that the sheet maps to a frame index, which paint
 * and getHitBox read. status controls playback: negative hides and freezes it, 1 marks it
 * finished, 0 means playing. setAction and getHitBox dereference data, so attach must run before
 * them; create builds a sprite with its own one-page sheet.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite {

    public SpriteSheet data;
    public int x, y;
    public byte status;
    private int animIndex;
    private int animState;
    public int savedStep;
    public short frameTick;
    public int frameCount;
    /**
     * Reused by every getHitBox call, so a returned array is overwritten by the next call.
     */
    private int[] bounds;
    public short frameIndex;
    public int actionId;
    public short spriteId;
    public boolean paused, looping;
    public int savedX, savedY, savedAction;
    public byte entryId, spotType, spotIndex, startAction;
    public byte targetDistrict, targetEntryId, flag;
    public byte savedStatus;
    public int savedFrame;
    /**
     * Stays -1 until restoreState; restoreState(1) lets advance clear savedStatus for actions 1
     * and 17.
     */
    private byte mode;
    public int sortY;

    public AnimatedSprite(short type) {
        paused = false;
        looping = false;
        // -1 means nothing has been saved yet.
        savedX = savedY = savedAction = -1;
        x = y = -1;
        flag = 0;
        savedStatus = -1;
        savedFrame = 0;
        mode = -1;
        sortY = 0;
        spriteId = type;
        frameIndex = 0;
        status = 0;
        bounds = new int[4];
    }

    /**
     * After this, paint, advance, setAction and getHitBox dereference null until a new sheet is
     * attached.
     */
    public final void release() {
        data = null;
        bounds = null;
    }

    public final void attach(SpriteSheet owner) {
        data = owner;
        // The page index comes first, because indexOfValue and getSpan are both keyed by it.
        animIndex = owner.indexOfPage(spriteId);
        animState = owner.indexOfValue(animIndex, actionId);
        frameCount = owner.getSpan(animIndex, animState);
    }

    /**
     * Before attach only the id changes; attach resolves the indices later.
     */
    public final void setSpriteId(short newId) {
        spriteId = newId;
        if (data != null) {
            animIndex = data.indexOfPage(newId);
            animState = data.indexOfValue(animIndex, actionId);
            frameCount = data.getSpan(animIndex, animState);
        }
    }

    /**
     * setAction runs first with savedAction and resets status to 0, so for flag 0 the saved status
     * is copied back afterwards. Any other flag keeps the current position and copies savedFrame
     * into savedStep.
     */
    public final void restoreState(byte flag) {
        looping = true;
        mode = flag;
        setAction(savedAction, looping);
        if (flag == 0) {
            x = savedX;
            y = savedY;
            actionId = savedAction;
            status = savedStatus;
        } else {
            savedStep = savedFrame;
        }
    }

    /**
     * Restarts the chosen animation at frame 0. States 0, 1, 4 and 5 set paused, 2, 3, 6 and 7
     * clear it, and any other state leaves it unchanged.
     */
    public final void setAction(int actionId, boolean loop) {
        this.actionId = actionId;
        looping = loop;
        status = 0;
        frameTick = 0;
        frameIndex = 0;
        animState = data.indexOfValue(animIndex, this.actionId);
        frameCount = data.getSpan(animIndex, animState);
        switch (animState) {
            case 0:
            case 4:
                paused = true;
                break;

            case 1:
            case 5:
                paused = true;
                break;

            case 2:
            case 6:
                paused = false;
                break;

            case 3:
            case 7:
                paused = false;
                break;
        }
    }

    /**
     * Same as setAction, but state 8 also sets paused and state 9 clears it.
     */
    public final void setActionChecked(int actionId, boolean loop) {
        this.actionId = actionId;
        looping = loop;
        status = 0;
        frameTick = 0;
        frameIndex = 0;
        animState = data.indexOfValue(animIndex, this.actionId);
        frameCount = data.getSpan(animIndex, animState);
        switch (animState) {
            case 0:
            case 4:
                paused = true;
                break;

            case 1:
            case 5:
            case 8:
                paused = true;
                break;

            case 2:
            case 6:
                paused = false;
                break;

            case 3:
            case 7:
            case 9:
                paused = false;
                break;
        }
    }

    /**
     * Returns sub-rectangle k of the current frame as {x, y, width, height}, offset by the sprite
     * position, or null when the frame has none.
     */
    public final int[] getHitBox(int k) {
        int l = data.indexOfSub(animIndex, animState, frameIndex, k);
        if (l == -1)
            return null;
        bounds[0] = x + data.getAnchorX(animIndex, animState, frameIndex, l);
        bounds[1] = y + data.getAnchorY(animIndex, animState, frameIndex, l);
        bounds[2] = data.getWidthAt(animIndex, animState, frameIndex, l);
        bounds[3] = data.getHeightAt(animIndex, animState, frameIndex, l);
        // When either size is zero, the corner moves back by half of each size. With width 0 and
        // height 10, y drops by 5 and x is unchanged.
        if (bounds[2] == 0 || bounds[3] == 0) {
            bounds[0] -= bounds[2] >> 1;
            bounds[1] -= bounds[3] >> 1;
        }
        return bounds;
    }

    public final void paint(Graphics g, int x, int y) {
        if (status < 0) {
            return;
        }

        data.draw(g, this.x + x, this.y + y, animIndex, animState, frameIndex);
    }

    /**
     * Hidden or finished sprites do not move. When the index reaches frameCount - 1 it resets to 0
     * in the same call. For a sheet with 4 frames, reaching index 3 sends it back to 0, and a
     * non-looping sprite also gets status 1, so later calls return early.
     */
    public final void advance() {
        if (status < 0 || status == 1) {
            return;
        }

        frameTick++;
        frameIndex = data.findSegment(animIndex, animState, frameTick);
        if (frameIndex >= frameCount - 1) {
            if (spriteId != GameData.effectKaoya && mode == 1 && (actionId == 1 || actionId == 17)) {
                savedStatus = 0;
            }
            // Marks the animation finished unless it loops
            if (!looping) {
                status = 1;
            }
            frameTick = 0;
            frameIndex = 0;
        }
    }

    /**
     * Unlike advance, this holds the last frame. With 4 frames, tick and index both stay at 3 and
     * status becomes 1.
     */
    public final void advanceToEnd() {
        if (status < 0 || status == 1) {
            return;
        }
        frameTick++;
        frameIndex = data.findSegment(animIndex, animState, frameTick);
        if (frameIndex >= frameCount - 1) {
            status = 1;
            frameTick = (short) (frameCount - 1);
            frameIndex = (short) (frameCount - 1);
        }
    }

    /**
     * Releases the previous sprite, then loads a fresh one-page sheet holding only this type and
     * attaches it.
     */
    public static AnimatedSprite create(AnimatedSprite previous, short type) {
        if (previous != null) {
            previous.release();
        }

        AnimatedSprite s = new AnimatedSprite(type);
        SpriteSheet sheet = new SpriteSheet();
        short[] pageIds = new short[1];
        pageIds[0] = type;
        sheet.load(1, pageIds, (byte)0);
        sheet.hasImage(0);
        s.attach(sheet);
        return s;
    }
}
