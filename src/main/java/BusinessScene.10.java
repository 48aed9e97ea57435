/*
 * Moves the hero and up to two NPCs across a map of 16-pixel tiles and gathers the visible sprites
 * in Y order; it also draws scrolling text lists and picks pointer, item and portrait animations.
 * The hero's position is kept in canvas.cash and canvas.reputation. The view offset is
 * canvas.unusedInt2 and canvas.unusedInt. moveCharacter stores moveX and moveY for the tile the
 * next step lands in, and applyHeroMove then uses them, so the two must run in that order. Each
 * NPC's position is the waypoint entry it indexes; moveNpc edits that entry in place and
 * collectVisibleSprites reads it back.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BusinessScene {

    // ── Dependencies ──────────────────────────────────────────────────────────
    private GameCanvas canvas;

    // ── Static shared state ──────────────────────────────────────────────────
    private static boolean heroMoving    = false;
    /**
     * When set in stage 3, the hero spawns at the marker whose hitY is 21 instead of at a trigger.
     */
    private static boolean spawnAtMarker = false;
    /**
     * Hero direction code; only 4 to 7 match a case in the movement code, so -1 leaves the step
     * unchanged.
     */
    private static int heroDirection     = -1;
    /**
     * Pixels per step on each axis; applyHeroMove never moves the hero further than these, even
     * when moveX or moveY is larger.
     */
    private static int stepX;
    private static int stepY;
    /**
     * Pixels an NPC moves on both x and y in each moveNpc call, so every NPC step is diagonal.
     */
    private static int npcSpeed          =  2;
    /**
     * Static count of free interior tiles, added to by every initWaypoints call and used to size
     * waypoints when it is first created.
     */
    private static int waypointCount     =  0;

    // ── Instance state ───────────────────────────────────────────────────────
    public int state;
    private int heroAction;
    /**
     * Last action given to each NPC; setNpcAction compares against it so a repeated action does
     * not restart the animation.
     */
    private int[] npcActions;
    public boolean inShopPanel;
    private SpriteSheet spriteSheet;
    public Level level;
    private AnimatedSprite heroSprite;
    private AnimatedSprite npcSprites[];       // NPC sprites
    private AnimatedSprite currentMapSprite;
    private AnimatedSprite displayList[];
    /**
     * Index into waypoints for each NPC; a negative value hides that NPC in collectVisibleSprites.
     */
    private int npcWaypointIndex[];
    private byte npcDirections[];
    /**
     * Pairs of pixel x and y, one per free tile, first set to tile centres; NPC movement later
     * rewrites the entries in place.
     */
    private int waypoints[][];
    public int subState;
    /**
     * Hero position to restore when initWaypoints runs while inShopPanel is set.
     */
    private int returnX;
    private int returnY;
    private Image girlImage;
    private Image imgCache = null;
    private boolean[] primaryFlags;
    private boolean[] secondaryFlags;
    private int frameCounter = 0;
    private int stepCounter = 0;
    private int waitCounter = 0;
    /**
     * Selected row for each list id; drawScrollList scrolls its window toward this row.
     */
    private byte[] selectedIndex;
    /**
     * First visible row for each list id; drawScrollList moves it by at most one row per call.
     */
    private byte[] scrollOffset;
    private byte visibleRows = 0;
    private int heroTileX = 0;
    private int heroTileY = 0;
    private int pointerState = -1;
    private Image[] portraitImages;
    /**
     * Distance the hero may move this step on x, set by moveCharacter and capped by stepX in
     * applyHeroMove.
     */
    private int moveX;
    private int moveY;
    /**
     * Hero offset in pixels inside the tile the next step lands in; for non-negative positions
     * this is 0 to 15.
     */
    private int tileOffsetX;
    private int tileOffsetY;
    private int displayCount = 0;
    private int specialCount;
    /**
     * Level sprite indices with spriteId 41 that are near the view; these are kept out of the
     * sorted display list.
     */
    private int[] specialSpriteIndices;


    /**
     * Sets the hero's start position, then builds one waypoint at the centre of each free tile,
     * skipping a two-tile border around the map.
     */
    private void initWaypoints() {
        if (!canvas.hasSaved) {
            // With several matching markers or triggers, the last one in the array wins, because
            // each match overwrites the previous position.
            if (canvas.stage == 3 && spawnAtMarker) {

                for (int i = 0; i < level.markerCount; ++i) {

                    if (level.markers[i].hitY == 21) {
                        canvas.cash       = level.markers[i].savedX;        // marker -> player position
                        canvas.reputation = level.markers[i].savedY;
                    }

                }

            } else if (!inShopPanel) {

                for (int i = 0; i < level.triggerCount; ++i) {

                    // Only a trigger with spriteId 30 whose hitX equals canvas.tempByte sets the
                    // start position; if none matches, the position stays as it was.
                    if (level.triggers[i].spriteId == 30 && level.triggers[i].hitX == canvas.tempByte) {
                        canvas.cash = level.triggers[i].savedX; // trigger -> player position
                        canvas.reputation = level.triggers[i].savedY;
                    }

                }

            } else {

                canvas.cash = returnX;      // restore player position
                canvas.reputation = returnY;

                // Cleared so the saved return position is used once; the next call goes back to
                // trigger placement.
                inShopPanel = false;
            }
        } else {

            canvas.cash = 80;
            canvas.reputation = 96;
        }
        // A loaded save-point position overrides every case above, and the flag is cleared so it
        // applies only once.
        if (GameCanvas.savePointWaypointLoaded) {
            canvas.cash = GameCanvas.savedPlayerX;           // load player position
            canvas.reputation = GameCanvas.savedPlayerY;
            GameCanvas.savePointWaypointLoaded = false;
        }
        // level.width / 16 is the width in tiles; a tile counts as free when lookupIndex returns
        // 0.
        for (int x = 2; x < level.width / 16 - 2; ++x) {
            for (int y = 2; y < level.height / 16 - 2; ++y) {
                if (level.lookupIndex(x, y) == 0) {
                    ++waypointCount;
                }
            }
        }

        if (waypoints == null) {
            waypoints = new int[waypointCount][2];
        }

        // waypoints are the centres of free tiles
        int index = 0;
        // This loop scans the same range in the same order as the counting loop, so the entries
        // fill in column order. Example: free tile (3,4) gets the centre (3*16+8, 4*16+8) =
        // (56,72).
        for (int x = 2; x < level.width / 16 - 2; ++x) {
            for (int y = 2; y < level.height / 16 - 2; ++y) {
                if (level.lookupIndex(x, y) == 0) {
                    waypoints[index][0] = x * 16 + 8;
                    waypoints[index][1] = y * 16 + 8;
                    ++index;
                }
            }
        }

    }

    /**
     * Finds the tile the hero would enter after one step in heroDirection, then sets moveX and
     * moveY from that tile's lookup value and from the map and stage limits.
     */
    private void moveCharacter() {
        switch (heroDirection) {

            // Direction 4 subtracts the step on both axes. Example: cash 100 and stepX 2 give tile
            // x (98 >> 4) = 6 and tileOffsetX 98 - 96 = 2.
            case 4: {
                heroTileX = (canvas.cash - stepX) >> 4;              // player next tile
                heroTileY = (canvas.reputation - stepY) >> 4;

                tileOffsetX = canvas.cash - stepX - heroTileX * 16;       // calculate player offset
                tileOffsetY = canvas.reputation - stepY - heroTileY * 16;
                break;

            }
            case 5: {
                heroTileX = (canvas.cash - stepX) >> 4;               // player next tile
                heroTileY = (canvas.reputation + stepY) >> 4;

                tileOffsetX = canvas.cash - stepX - heroTileX * 16;        // calculate player offset
                tileOffsetY = canvas.reputation + stepY - heroTileY * 16;
                break;

            }
            case 6: {
                heroTileX = (canvas.cash + stepX) >> 4;               // player next tile
                heroTileY = (canvas.reputation + stepY) >> 4;

                tileOffsetX = canvas.cash + stepX - heroTileX * 16;        // calculate player offset
                tileOffsetY = canvas.reputation + stepY - heroTileY * 16;
                break;

            }
            case 7: {
                heroTileX = (canvas.cash + stepX) >> 4;              // player next tile
                heroTileY = (canvas.reputation - stepY) >> 4;

                tileOffsetX = canvas.cash + stepX - heroTileX * 16;       // calculate player offset
                tileOffsetY = canvas.reputation - stepY - heroTileY * 16;
                break;

            }
        }
        int mapId = level.lookupIndex(heroTileX, heroTileY);


        // The sprite's hit box at index 2 and 3, scaled by 3/2 in integer math, gives the margin
        // kept from the map edges. Example: width 10 gives 15.
        int hitWidth = heroSprite.getHitBox(50)[2] * 3 / 2;    // player collision width
        int hitHeight = heroSprite.getHitBox(50)[3] * 3 / 2;   // player collision height

        // Tile value 0 allows the full step. The other values allow the full step in most
        // directions, block one direction entirely, or, for one direction, use a distance computed
        // from the tile offsets and ScreenConfig.tanTable scaled by 1000.
        switch (mapId) {
            case 0: {
                moveX = stepX;
                moveY = stepY;

                break;
            }

            case 1: {
                if (heroDirection == 6) {
                    // The computed distances are clamped at 0, so a negative result stops the hero
                    // instead of moving it backwards.
                    moveX = 16 - tileOffsetX - tileOffsetY * 1000 / ScreenConfig.tanTable[1];
                    moveY = (16 - tileOffsetX) * ScreenConfig.tanTable[1] / 1000 - tileOffsetY;
                    if (moveX < 0) {
                        moveX = 0;
                    }
                    if (moveY < 0) {
                        moveY = 0;
                    }
                    break;
                }

                moveX = stepX;
                moveY = stepY;
                break;
            }
            case 2: {
                if (heroDirection == 5) {
                    moveX = 0;
                    moveY = 0;
                    break;
                }
                moveX = stepX;
                moveY = stepY;
                break;
            }
            case 3: {
                if (heroDirection == 5) {
                    moveX = tileOffsetX - tileOffsetY * 1000 / ScreenConfig.tanTable[1];
                    moveY = tileOffsetX * ScreenConfig.tanTable[1] / 1000 - tileOffsetY;
                    if (moveX < 0) {
                        moveX = 0;
                    }
                    if (moveY < 0) {
                        moveY = 0;
                    }
                    break;
                }

                moveX = stepX;
                moveY = stepY;
                break;
            }
            case 4: {
                if (heroDirection == 7) {
                    moveX = 16 - tileOffsetX - (16 - tileOffsetY) * 1000 / ScreenConfig.tanTable[2];
                    moveY = (16 - tileOffsetX) * ScreenConfig.tanTable[2] / 1000 - (16 - tileOffsetY);
                    if (moveX < 0) {
                        moveX = 0;
                    }
                    if (moveY < 0) {
                        moveY = 0;
                    }
                    break;
                }

                moveX = stepX;
                moveY = stepY;

                break;
            }
            case 5: {
                if (heroDirection == 7) {
                    moveX = 0;
                    moveY = 0;
                    break;
                }
                moveX = stepX;
                moveY = stepY;
                break;
            }
            case 6: {
                if (heroDirection == 4) {
                    moveX = 0;
                    moveY = 0;
                    break;
                }
                moveX = stepX;
                moveY = stepY;
                break;
            }
            case 7: {
                if (heroDirection == 4) {
                    moveX = tileOffsetX - (16 - tileOffsetY) * 1000 / ScreenConfig.tanTable[1];
                    moveY = tileOffsetX * ScreenConfig.tanTable[1] / 1000 - (16 - tileOffsetY);
                    if (moveX < 0) {
                        moveX = 0;
                    }
                    if (moveY < 0) {
                        moveY = 0;
                    }
                    break;
                }
                moveX = stepX;
                moveY = stepY;
                break;
            }
            case 8: {
                if (heroDirection == 6) {
                    moveX = 0;
                    moveY = 0;
                    break;
                }
                moveX = stepX;
                moveY = stepY;
                break;
            }
        }


        // Each edge check stops only directions that head toward that edge, so the hero can still
        // walk away from it. Example: with cash 10 and a margin of 15, directions 4 and 5 are
        // stopped but 6 and 7 are not.
        if (canvas.cash < hitWidth && (heroDirection == 4 || heroDirection == 5)) {
            moveX = 0;
            moveY = 0;
        }
        if (canvas.cash > level.width - hitWidth && (heroDirection == 7 || heroDirection == 6)) {
            moveX = 0;
            moveY = 0;
        }
        if (canvas.reputation < hitHeight && (heroDirection == 7 || heroDirection == 4)) {
            moveX = 0;
            moveY = 0;
        }
        if (canvas.reputation > level.height - hitHeight && (heroDirection == 6 || heroDirection == 5)) {
            moveX = 0;
            moveY = 0;
        }


        // In stage 5 the hero cannot pass these tiles in the given directions
        if (canvas.stage == 5) {
            if ((heroTileX == GameData.firstUpLeftBlock[0] && heroTileY == GameData.firstUpLeftBlock[1] || heroTileX == GameData.secondUpLeftBlock[0] && heroTileY == GameData.secondUpLeftBlock[1] || heroTileX == GameData.thirdUpLeftBlock[0] && heroTileY == GameData.thirdUpLeftBlock[1] || heroTileX == GameData.fourthUpLeftBlock[0] && heroTileY == GameData.fourthUpLeftBlock[1] || heroTileX == GameData.fifthUpLeftBlock[0] && heroTileY == GameData.fifthUpLeftBlock[1] || heroTileX == GameData.cornerBlock[0] && heroTileY == GameData.cornerBlock[1]) && heroDirection == 4) {

                moveX = 0;
                moveY = 0;
            }

            if ((heroTileX == GameData.firstUpRightBlock[0] && heroTileY == GameData.firstUpRightBlock[1] || heroTileX == GameData.cornerBlock[0] && heroTileY == GameData.cornerBlock[1] || heroTileX == GameData.secondUpRightBlock[0] && heroTileY == GameData.secondUpRightBlock[1]) && heroDirection == 7) {

                moveX = 0;
                moveY = 0;
            }

            if (heroTileX == GameData.rightBlock[0] && heroTileY == GameData.rightBlock[1] && (heroDirection == 6 || heroDirection == 7)) {

                moveX = 0;
                moveY = 0;
            }


            // The tall block covers its own tile and the tile above it, for every direction except
            // 6.
            if (heroTileX == GameData.tallBlock[0] && (heroTileY == GameData.tallBlock[1] || heroTileY == GameData.tallBlock[1] - 1) && (heroDirection == 5 || heroDirection == 4 || heroDirection == 7)) {

                moveX = 0;
                moveY = 0;
            }

        }

    }

    /**
     * Applies the move prepared by moveCharacter, and only while heroMoving is set. Math.min keeps
     * each axis within one step, and the final clamps keep the position inside 0..level.width and
     * 0..level.height.
     */
    private void applyHeroMove() {
        if (!heroMoving) {
            return;
        }
        switch (heroDirection) {
            case 4: {
                canvas.cash -= Math.min(moveX, stepX);
                canvas.reputation -= Math.min(moveY, stepY);
                break;

            }
            case 5: {
                canvas.cash -= Math.min(moveX, stepX);
                canvas.reputation += Math.min(moveY, stepY);
                break;
            }
            case 6: {
                canvas.cash += Math.min(moveX, stepX);
                canvas.reputation += Math.min(moveY, stepY);
                break;
            }
            case 7: {
                canvas.cash += Math.min(moveX, stepX);
                canvas.reputation -= Math.min(moveY, stepY);
                break;
            }
        }
        if (canvas.cash < 0) {
            canvas.cash = 0;
        }
        if (canvas.cash > level.width) {
            canvas.cash = level.width;
        }
        if (canvas.reputation < 0) {
            canvas.reputation = 0;
        }
        if (canvas.reputation > level.height) {
            canvas.reputation = level.height;
        }
    }

    /**
     * Leaves actions 14, 15 and 16 alone; otherwise picks action 2 when the hero sprite is paused
     * and 3 when it is running.
     */
    public final void setHeroState() {
        if (heroSprite != null) {

            if (heroAction == 15 || heroAction == 14 || heroAction == 16) {

                return;
            }

            if (heroSprite.paused) {
                setHeroAction(2);
            } else {
                setHeroAction(3);
            }
        }
    }


    /**
     * Rebuilds displayList from the sprites near the view, the NPCs and then the hero, and sorts
     * it by savedY. displayCount and specialCount restart at zero on every call.
     */
    private void collectVisibleSprites() {
        displayCount = 0;
        specialCount = 0;


        for (int i = 0; i < level.spriteCount; ++i) {
            // A level sprite is kept when it lies within one unit beyond the left, right and top
            // of the screen, and within one unit below a bottom edge raised by 32 pixels.
            if (level.sprites[i].savedX - canvas.unusedInt2 >= -ScreenConfig.unitWidth && level.sprites[i].savedX - canvas.unusedInt2 <= ScreenConfig.screenWidth + ScreenConfig.unitWidth && level.sprites[i].savedY - canvas.unusedInt >= -ScreenConfig.unitHeight && level.sprites[i].savedY - canvas.unusedInt <= ScreenConfig.screenHeight - 32 + ScreenConfig.unitHeight) {

                if (level.sprites[i].spriteId == 41) {
                    specialSpriteIndices[specialCount++] = i;
                    continue;
                }

                if (level.sprites[i].spriteId == 38 || level.sprites[i].spriteId == 39) {
                    displayList[displayCount] = level.sprites[i];
                    // For spriteId 38 and 39 the sprite's own savedY is overwritten with its
                    // delay, so it sorts by that value from then on.
                    displayList[displayCount].savedY = level.sprites[i].delay;
                    ++displayCount;
                    continue;
                }

                displayList[displayCount++] = level.sprites[i];
            }
        }


        // NPCs are added only when canvas.hasSaved is false, and only when their waypoint lies
        // inside the screen, with no extra margin.
        if (!canvas.hasSaved) {
            if (npcSprites != null) {
                for (int i = 0; i < npcSprites.length; ++i) {

                    if (npcWaypointIndex[i] < 0) {
                        continue;
                    }

                    final int x = waypoints[npcWaypointIndex[i]][0];
                    final int y = waypoints[npcWaypointIndex[i]][1];
                    if (x - canvas.unusedInt2 >= 0 && x - canvas.unusedInt2 <= ScreenConfig.screenWidth && y - canvas.unusedInt >= 0 && y - canvas.unusedInt <= ScreenConfig.screenHeight) {
                        displayList[displayCount] = npcSprites[i];
                        displayList[displayCount].savedX = x;
                        displayList[displayCount].savedY = y;
                        ++displayCount;
                    }
                }
            }
        }

        // The hero goes in last with its current position. Because the sort is stable, it stays
        // after any sprite with the same savedY.
        displayList[displayCount] = heroSprite;        // add player last
        displayList[displayCount].savedX = canvas.cash;
        displayList[displayCount].savedY = canvas.reputation;
        ++displayCount;

        sortByY(displayList, displayCount);

    }

    /**
     * Insertion sort by ascending savedY over the first count entries. Elements move left only
     * past strictly larger values, so equal values keep their order.
     */
    private static void sortByY(final AnimatedSprite[] sprites, final int count) {
        if (count > 1) {
            for (int i = 1; i < count; ++i) {
                final int savedY = sprites[i].savedY;
                final AnimatedSprite sprite = sprites[i];
                int j = i;
                while (j > 0 && savedY < sprites[j - 1].savedY) {
                    sprites[j] = sprites[j - 1];
                    --j;
                }
                sprites[j] = sprite;
            }
            return;
        }
    }


    /**
     * Draws up to visibleRows lines starting at scrollOffset[listId], with an optional cursor
     * beside the row equal to selectedIndex[listId]. Anchor values are MIDP Graphics flags.
     */
    private void drawScrollList(final Graphics graphics, final String[] lines, final int x, final int y, final int lineHeight, final int anchor, final int listId, final boolean showCursor, final boolean limitRows, final byte maxRows) {
        if (lines == null) {
            return;
        }
        int maxWidth = 0;
        // visibleRows is the smaller of lines.length and maxRows when limitRows is set; otherwise
        // it is every line.
        if (limitRows) {
            if (lines.length < maxRows) {
                visibleRows = (byte) lines.length;
            } else {
                visibleRows = maxRows;
            }
        } else {
            visibleRows = (byte) lines.length;
        }

        // keep the selected row inside the visible window
        if (selectedIndex[listId] >= scrollOffset[listId] + maxRows - 1) {
            // Scrolls down by one row when the selection reaches the last visible row and more
            // lines remain below. Example: 10 lines, maxRows 4, offset 0 and selection 3 give
            // offset 1, showing rows 1 to 4.
            if (scrollOffset[listId] < lines.length - maxRows) {
                ++scrollOffset[listId];
            }
        } else if (selectedIndex[listId] < scrollOffset[listId] && scrollOffset[listId] > 0) {
            --scrollOffset[listId];
        }


        // maxWidth is the widest line in smallFont; only the right and centre anchors use it to
        // place the cursor.
        if (lines.length > 1) {
            for (int length = lines.length, i = 0; i < length; ++i) {

                if (GameCanvas.smallFont.stringWidth(lines[i]) > maxWidth) {

                    maxWidth = GameCanvas.smallFont.stringWidth(lines[i]);
                }
            }
        } else {
            maxWidth = GameCanvas.smallFont.stringWidth(lines[0]);
        }

        int cursorX;
        // 20 is TOP|LEFT and 24 is TOP|RIGHT, so the cursor goes 14 pixels left of the text start.
        // For 17, TOP|HCENTER, the cursor goes half the widest line plus 12 pixels left of centre.
        if (anchor == 20 || anchor == 0) {
            cursorX = x - 14;
        } else if (anchor == 24) {
            cursorX = x - maxWidth - 14;
        } else if (anchor == 17) {
            cursorX = x - maxWidth / 2 - 12;
        } else {
            cursorX = x - 14;
        }

        for (int j = 0; j < visibleRows; ++j) {
            // The clip is reset to the full screen before each row, so clipping left by earlier
            // drawing cannot cut the text.
            graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            GameCanvas.drawAlignedText(graphics, 0, lines[scrollOffset[listId] + j], x, y + j * lineHeight, anchor, false, 0, false);
            if (showCursor && scrollOffset[listId] + j == selectedIndex[listId]) {
                canvas.drawCursor(graphics, cursorX, y + j * lineHeight + 1);
            }
        }

    }

    /**
     * Covers the whole screen with one fixed colour.
     */
    private static void fillOverlay(final Graphics graphics) {

        graphics.setColor(0x558182C5);
        graphics.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    }

    /**
     * Only NPC 0 and 1 are handled. The tile under the NPC's waypoint decides the next walking
     * action, either mapped from the current action or chosen by a roll bounded by 100.
     */
    private void chooseNpcAction(final int npc) {
        if (npc > 1 || npc < 0) {
            return;
        }

        final int lookupIndex = level.lookupIndex((waypoints[npcWaypointIndex[npc]][0]) / 16, (waypoints[npcWaypointIndex[npc]][1]) / 16);

        final int[] rolls = new int[2];
        switch (lookupIndex) {
            // On a free tile the action depends on the current one: 0 gives 9, 1 and 2 give 11,
            // and 3 gives 8. Any other current action leaves it unchanged.
            case 0: {
                switch (npcActions[npc]) {
                    case 0: {
                        setNpcAction(npc, 9);
                        break;
                    }
                    case 1: {
                        setNpcAction(npc, 11);
                        break;
                    }
                    case 2: {
                        setNpcAction(npc, 11);
                        break;
                    }
                    case 3: {
                        setNpcAction(npc, 8);
                        break;
                    }
                }
                break;
            }
            case 1: {
                rolls[npc] = GameCanvas.nextLongIntBounded(100, true);

                // A roll above 50 picks the first action, so the two choices are not split exactly
                // in half.
                if (rolls[npc] > 50) {
                    setNpcAction(npc, 9);
                } else {
                    setNpcAction(npc, 8);
                }

                break;
            }
            case 8: {
                rolls[npc] = GameCanvas.nextLongIntBounded(100, true);

                if (rolls[npc] > 50) {
                    setNpcAction(npc, 9);
                } else {
                    setNpcAction(npc, 8);
                }

                break;
            }
            case 4: {
                rolls[npc] = GameCanvas.nextLongIntBounded(100, true);

                if (rolls[npc] > 50) {
                    setNpcAction(npc, 8);
                } else {
                    setNpcAction(npc, 9);
                }

                break;
            }
            case 5: {
                rolls[npc] = GameCanvas.nextLongIntBounded(100, true);

                if (rolls[npc] > 50) {
                    setNpcAction(npc, 8);
                } else {
                    setNpcAction(npc, 9);
                }

                break;
            }
            case 3: {
                rolls[npc] = GameCanvas.nextLongIntBounded(100, true);

                if (rolls[npc] > 50) {
                    setNpcAction(npc, 11);
                } else {
                    setNpcAction(npc, 10);
                }

                break;
            }
            case 2: {
                rolls[npc] = GameCanvas.nextLongIntBounded(100, true);

                if (rolls[npc] > 50) {
                    setNpcAction(npc, 11);
                } else {
                    setNpcAction(npc, 10);
                }
                break;

            }
            case 6: {
                rolls[npc] = GameCanvas.nextLongIntBounded(100, true);

                if (rolls[npc] > 50) {
                    setNpcAction(npc, 11);
                } else {
                    setNpcAction(npc, 10);
                }

                break;
            }
            case 7: {
                rolls[npc] = GameCanvas.nextLongIntBounded(100, true);
                if (rolls[npc] > 50) {
                    setNpcAction(npc, 11);
                } else {
                    setNpcAction(npc, 10);
                }

                break;
            }
        }


        // turn back at the level edges
        if (waypoints[npcWaypointIndex[npc]][0] <= 0) {
            setNpcAction(npc, 11);
        }
        if (waypoints[npcWaypointIndex[npc]][0] >= level.width) {
            setNpcAction(npc, 8);
        }
        if (waypoints[npcWaypointIndex[npc]][1] <= 0) {
            setNpcAction(npc, 9);
        }
        if (waypoints[npcWaypointIndex[npc]][1] >= level.height) {
            setNpcAction(npc, 11);
        }

    }

    /**
     * Moves the NPC by npcSpeed on both axes in its stored direction, writing into its waypoint
     * entry. Direction -1 matches no case, so the NPC stays put.
     */
    private void moveNpc(final int npc) {

        // The tile is read before the move, so it describes where the NPC was, not where it lands.
        final int lookupIndex = level.lookupIndex(waypoints[npcWaypointIndex[npc]][0] / 16, waypoints[npcWaypointIndex[npc]][1] / 16); // last tile position

        // move npc on screen by direction
        switch (npcDirections[npc]) {

            case 4: {
                waypoints[npcWaypointIndex[npc]][0] -= npcSpeed;
                waypoints[npcWaypointIndex[npc]][1] -= npcSpeed;
                break;
            }
            case 5: {
                waypoints[npcWaypointIndex[npc]][0] -= npcSpeed;
                waypoints[npcWaypointIndex[npc]][1] += npcSpeed;
                break;
            }
            case 6: {
                waypoints[npcWaypointIndex[npc]][0] += npcSpeed;
                waypoints[npcWaypointIndex[npc]][1] += npcSpeed;
                break;
            }
            case 7: {
                waypoints[npcWaypointIndex[npc]][0] += npcSpeed;
                waypoints[npcWaypointIndex[npc]][1] -= npcSpeed;
                break;
            }
        }

        if (lookupIndex != 0) {
            return;
        }
    }

    /**
     * Ignores NPC ids other than 0 and 1 and repeats of the current action. Actions 8 to 11 start
     * looping animations 4 to 7 and set the direction to action minus 4; actions 0 to 3 clear the
     * direction to -1.
     */
    private void setNpcAction(final int npc, final int action) {

        if (npc > 1 || npc < 0) {
            return;
        }

        // action id dedup
        if (npcActions[npc] == action) {
            return;
        }

        final AnimatedSprite animatedSprite = npcSprites[npc];

        // set animation against new direction
        switch (action) {

            case 0: {
                // Actions 0 and 1 pick their animation from whether the sprite is paused; actions
                // 2 and 3 always use animations 1 and 2.
                if (animatedSprite.paused) {
                    animatedSprite.setActionChecked(0, false);
                } else {
                    animatedSprite.setActionChecked(3, false);
                }
                npcDirections[npc] = -1;
                break;
            }
            case 1: {
                if (animatedSprite.paused) {
                    animatedSprite.setActionChecked(1, false);
                } else {
                    animatedSprite.setActionChecked(2, false);
                }
                npcDirections[npc] = -1;
                break;
            }
            case 2: {
                animatedSprite.setActionChecked(1, false);
                npcDirections[npc] = -1;
                break;
            }
            case 3: {
                animatedSprite.setActionChecked(2, false);
                npcDirections[npc] = -1;
                break;
            }
            case 8: {
                animatedSprite.setActionChecked(4, true);
                npcDirections[npc] = 4;
                break;

            }
            case 9: {
                animatedSprite.setActionChecked(5, true);
                npcDirections[npc] = 5;
                break;

            }
            case 10: {
                animatedSprite.setActionChecked(6, true);
                npcDirections[npc] = 6;
                break;

            }
            case 11: {
                animatedSprite.setActionChecked(7, true);
                npcDirections[npc] = 7;
                break;

            }
        }

        // Recorded for every action, including ones no case handles, so a later repeat of that
        // action is skipped.
        npcActions[npc] = action;
    }

    /**
     * States 0 to 3 start the animation with the same number on currentMapSprite. pointerState is
     * stored even for other values, which change no animation.
     */
    private void setPointerState(final int state) {

        // switch the pointer animation only when the state changes
        if (this.pointerState == state) {
            return;
        }

        switch (state) {
            case 0: {
                currentMapSprite.setAction(0, true);
                break;
            }
            case 1: {
                currentMapSprite.setAction(1, true);
                break;
            }
            case 2: {
                currentMapSprite.setAction(2, true);
                break;
            }
            case 3: {
                currentMapSprite.setAction(3, true);
                break;
            }
        }

        pointerState = state;
    }

    /**
     * Negative indices are ignored. Skipping an action the sprite already has keeps its animation
     * from restarting each frame.
     */
    private void setItemState(final int index, final int action) {
        if (index < 0) {
            return;
        }

        // action id dedup
        if (action == level.sprites[index].actionId) {
            return;
        }

        level.sprites[index].setAction(action, true);    // animation start
    }

    /**
     * The image is loaded only while girlImage is null, so later calls with another mapId keep the
     * first image.
     */
    private void loadPortrait(int mapId) {

        if (girlImage == null) {

            girlImage = GameCanvas.imageLoader.loadImage(GameData.girlNames[mapId]);
        }

    }

    /**
     * Chooses a portrait from portraitImages using canvas.ownedCounts at the first list's selected
     * row, for values 0 to 5. The slot is a GameData constant minus the base constant used for
     * value 1. The image is set only while imgCache is null, and other values change nothing.
     */
    private void selectFrameByDirection() {

        switch (canvas.ownedCounts[selectedIndex[0]]) {

            case 0: {
                if (imgCache == null) {

                    imgCache = portraitImages[GameData.npcNancy - GameData.npcJennifer];
                }
                break;

            }
            case 1: {
                if (imgCache == null) {

                    imgCache = portraitImages[GameData.npcJennifer - GameData.npcJennifer];
                }
                break;

            }
            case 2: {
                if (imgCache == null) {

                    imgCache = portraitImages[GameData.npcOzawa - GameData.npcJennifer];
                }
                break;
            }
            case 3: {
                if (imgCache == null) {

                    imgCache = portraitImages[GameData.npcJolie - GameData.npcJennifer];
                }
                break;

            }
            case 4: {
                if (imgCache == null) {

                    imgCache = portraitImages[GameData.npcLily - GameData.npcJennifer];

                }
                break;
            }
            case 5: {
                if (imgCache == null) {

                    imgCache = portraitImages[GameData.npcNikki - GameData.npcJennifer];
                }
                break;

            }
        }
    }
}
