/*
 * Draws a calendar-driven city scene and decides which screen comes next by writing numeric screen
 * codes into nextScreen. Time is the static lastTime count of game minutes, and drawClock splits
 * it into the minute, hour, day, month (cursorY) and year (cursorIndex) fields that
 * checkDailyEvent and updateTimeBand read later, so drawClock has to run first for those fields to
 * match the current time. drawScene computes the camera offset into canvas.unusedInt2 and
 * canvas.unusedInt, and drawOverlay reads it back, so the scene must be drawn before the overlay.
 * updateAll and updateSprites advance the player and the pointer sprites each tick. updateTimeBand
 * maps the calendar onto a task slot and tests that slot's goal against counters held by the
 * canvas.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most clock, task and animation fields are static, so every instance shares them and they keep
 * their values when a new instance is built; only the sprite, image and counter fields belong to
 * one instance.
 */
public final class BusinessScene {

    /**
     * Supplies the HUD drawing, the player's world position (cash, reputation), the gauge levels
     * and the counters that the task goals test.
     */
    private GameCanvas canvas;
    /**
     * nextScreen is the output of most methods here: a screen code they set when the time, a gauge
     * or a task calls for a switch.
     */
    public int screen;
    public int nextScreen;
    /**
     * Last code accepted by setAnimation; a repeat of the same code is ignored so the running
     * action does not restart every frame.
     */
    private int lastMenuCode;
    /**
     * iconX, iconY and rowHeight are scratch layout values that drawClock overwrites twice per
     * call, once for the icons and once for the gauges.
     */
    private static int iconX = 0;
    private static int iconY = 0;
    private static int rowHeight = 0;
    private static long lastTime = 0L;
    /**
     * minute, hour, day, cursorY (month) and cursorIndex (year, from 0) are recomputed from
     * lastTime only in drawClock; the other methods see the values from the last draw.
     */
    private static int minute = 0;
    private static int hour = 0;
    private static int day = 0;
    private static int cursorY = 0;
    private static int cursorIndex = 0;
    /**
     * Task slot currently in force; updateTimeBand compares it with the freshly computed flagByte
     * to detect a change of slot.
     */
    private static byte taskIndex;
    /**
     * Task slot computed from the calendar on each updateTimeBand call; it keeps its old value
     * when no case matches.
     */
    private static byte flagByte;
    private static boolean active = false;
    /**
     * Direction code stored by setAnimation: 4, 5, 6 or 7, each shared by one walking code (0 to
     * 3) and one action code (8 to 11).
     */
    private static int facing = -1;
    private static int offsetX;
    private static int colCount;
    private static int focusIndex = 2;
    private GameState state;
    public GameMap map;
    /**
     * Player sprite; setAnimation leaves everything unchanged while it is null.
     */
    private AnimatedSprite activeSprite;
    /**
     * Sprites updated one by one in updateSprites, each with its own action choice and movement,
     * by index.
     */
    private AnimatedSprite[] pointerSprite;
    private AnimatedSprite gaugeSprite;
    private AnimatedSprite markerSprite;
    /**
     * Bar drawn above the player while an action is pending; it is advanced only in that state.
     */
    private AnimatedSprite actionBar;
    private boolean hasCollect;
    private boolean hasSkip;
    private boolean hasAlert;
    public int coins;
    public int cursor2;
    public int count;
    private Image[] icons;
    private Image[] backImages;
    private Image[] iconImages;
    private Image backgroundImage;
    /**
     * Cleared by updateTimeBand before the goal checks run; while it is false, an already unlocked
     * slot sends the game to screen 79.
     */
    private boolean finished;
    private Image cachedImage = null;
    private String message;
    private String msgText;
    private int itemCount2;
    private String[] buyNames;
    private int[][] counts;
    private boolean[] flags;
    private int scrollOffset = 0;
    private boolean active2;
    /**
     * Game-minute mark that checkTrialEnd measures whole elapsed days from.
     */
    private static long startTime;
    private int frameCounter = 0;
    /**
     * Kind of pending action; drawOverlay picks the pointer state from it and hides the action bar
     * for 21, 27, 28 and values above 43.
     */
    private int actionState = 0;
    private boolean actionPending = false;
    /**
     * dailyCheckDone and curEvent are not set in this file; checkDailyEvent only clears the flag
     * once the day moves past curEvent.
     */
    private static boolean dailyCheckDone = false;
    private static byte curEvent;
    /**
     * Reset to -1 on every updateAll tick that has no pending action.
     */
    private int focusedItem = -1;
    /**
     * While it is nonzero, drawClock skips the low-gauge switch to screen 77.
     */
    private static byte alertLevel;
    private static int direction;
    /**
     * Only the first activeCount entries of activeIndices are used; they index map.objects for the
     * per-frame paint and update in drawScene.
     */
    private int activeCount;
    private int[] activeIndices;

    /**
     * Paints the whole HUD each frame: district name, frame, three status icons with gauges below
     * them, the date and time, and the Menu label. As a side effect it refreshes the static clock
     * fields that the other methods read.
     */
    private void drawClock(Graphics graphics) {
        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        // lastTime counts game minutes: 60 per hour, 24 hours per day, 30 days per month, 12 months per year
        minute = (int) (lastTime % 60);
        hour = (int) (lastTime / 60 % 24);
        day = (int) (lastTime / 1440 % 30);
        cursorY = (int) (lastTime / 43200 % 12);
        cursorIndex = (int) (lastTime / 518400);
        canvas.drawHud(graphics);
        // The anchor arguments 24 and 40 equal the MIDP Graphics values RIGHT|TOP and
        // RIGHT|BOTTOM, so the text is placed by its right edge.
        GameCanvas.drawText(graphics, 16777215, GameStrings.districtNames[canvas.cycle], ScreenConfig.screenWidth - 2, 2, 24, false, 0, false);
        canvas.drawFrame(graphics);
        // The icons sit 44 px apart at x 18, 62 and 106, 22 px above the bottom edge.
        iconX = 18;
        iconY = ScreenConfig.screenHeight - 22;
        rowHeight = 44;
        graphics.drawImage(icons[GameData.statusStreng], iconX, iconY, 0);
        graphics.drawImage(icons[GameData.statusHungre], iconX + rowHeight, iconY, 0);
        graphics.drawImage(icons[GameData.statusHealth], iconX + 2 * rowHeight, iconY, 0);
        // The gauges sit 16 px to the right of their icons (x 34, 78, 122) and 3 px higher.
        iconX = 34;
        iconY = ScreenConfig.screenHeight - 25;
        rowHeight = 44;
        drawGauge(graphics, iconX, iconY, canvas.energyLevel);
        drawGauge(graphics, iconX + rowHeight, iconY, canvas.healthLevel);
        drawGauge(graphics, iconX + 2 * rowHeight, iconY, canvas.charmLevel);
        // Any one of the three levels at 30 or below triggers the switch, and it keeps firing
        // every frame until alertLevel is nonzero or all three levels rise above 30.
        if (((alertLevel == 0) ? true : false) && (canvas.energyLevel <= 30 || canvas.healthLevel <= 30 || canvas.charmLevel <= 30)) {
            nextScreen = 77;
        }
        int barY = ScreenConfig.screenHeight - 4;
        message = null;
        // Month and day are shown 1-based and zero-padded to two digits; the year is shown as 10
        // plus the elapsed years.
        message = new StringBuffer(String.valueOf(cursorY < 9 ? "0" : "")).append(1 + cursorY).append("/").append(day < 9 ? "0" : "").append(1 + day).append("/").append(10 + cursorIndex < 10 ? "0" : "").append(10 + cursorIndex).toString();
        GameCanvas.drawText(graphics, 0, message, ScreenConfig.screenWidth - 3 - 5, barY, 40, false, 0, true);
        message = null;
        // Only the minutes are zero-padded; the hour prints as-is, so 7:05 rather than 07:05.
        message = new StringBuffer(String.valueOf(hour)).append(":").append(minute < 10 ? "0" : "").append(minute).toString();
        GameCanvas.drawText(graphics, 0, message, ScreenConfig.screenWidth - 12 - 5, barY - 10, 40, false, 0, true);
        canvas.drawLabel(graphics, "Menu", 1);
        message = null;
    }

    /**
     * Draws one vertical gauge: the frame image, then one 1-px step image per filled row, stacked
     * upward from y+17. Nothing at all is drawn when the frame image is missing.
     */
    private void drawGauge(Graphics graphics, int x, int y, int level) {
        // The level is clamped to 0..100 so the step count level*17/100 stays within 0..17; for
        // example, level 50 gives 8 steps.
        if (level > 100) {
            level = 100;
        }
        if (level < 0) {
            level = 0;
        }
        if (icons[GameData.statusStateFrame] != null) {
            graphics.drawImage(icons[GameData.statusStateFrame], x, y, 0);
            for (int step = 0; step < level * 17 / 100; step++) {
                // Colour is chosen per level: above 60 green, 31 to 60 yellow, 30 or below red.
                if (level > 60) {
                    graphics.drawImage(icons[GameData.statusGreenDegree], x + 1, y + 19 - 2 - step, 0);
                } else if (!((level > 60) ? true : false) && level > 30) {
                    graphics.drawImage(icons[GameData.statusYellowDegree], x + 1, y + 19 - 2 - step, 0);
                } else if (lastTime / 2 % 2 == 0) {
                    // low levels blink
                    graphics.drawImage(icons[GameData.statusRedDegree], x + 1, y + 19 - 2 - step, 0);
                }
            }
            return;
        }
    }

    /**
     * Paints the map scrolled to follow the player, then paints, updates and advances every active
     * map object. index is only range-checked against -1..map.maxLevel; any value in that range
     * draws the same way.
     */
    private void drawScene(Graphics graphics, int index) {
        if (index < -1 || index > map.maxLevel) {
            return;
        }
        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        // center the camera on the player, clamped to the map
        canvas.unusedInt2 = canvas.cash - ScreenConfig.centerX;
        canvas.unusedInt = canvas.reputation - ScreenConfig.centerY;
        if (canvas.unusedInt2 < 0) {
            canvas.unusedInt2 = 0;
        }
        if (canvas.unusedInt < 0) {
            canvas.unusedInt = 0;
        }
        if (canvas.unusedInt2 > map.baseX - ScreenConfig.screenWidth) {
            canvas.unusedInt2 = map.baseX - ScreenConfig.screenWidth;
        }
        // The vertical limit lets the view scroll 32 px past the map's bottom edge, matching the
        // 32-px band drawOverlay keeps the player above.
        if (canvas.unusedInt > map.baseY - ScreenConfig.screenHeight + 32) {
            canvas.unusedInt = map.baseY - ScreenConfig.screenHeight + 32;
        }
        map.draw(graphics, 0, canvas.unusedInt2, canvas.unusedInt);
        for (int i = 0; i < activeCount; i++) {
            // Objects are painted into canvas.bufferGraphics rather than the passed Graphics,
            // offset by the negated camera position.
            map.objects[activeIndices[i]].paint(canvas.bufferGraphics, -canvas.unusedInt2, -canvas.unusedInt);
            // Each object's status is reset to 0 and setItemState is called with its hitH before
            // the object advances one step.
            map.objects[activeIndices[i]].status = 0;
            setItemState(activeIndices[i], map.objects[activeIndices[i]].hitH);
            map.objects[activeIndices[i]].advance();
        }
    }

    /**
     * Draws the player sprite at its screen position and, while an action is pending, the action
     * bar above it. It relies on the camera offset that drawScene left in canvas.unusedInt2 and
     * canvas.unusedInt for the same frame.
     */
    private void drawOverlay(Graphics graphics) {
        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        // World position minus camera gives the screen position, which is then clamped to
        // 0..screenWidth and 0..screenHeight-32.
        int viewX = canvas.cash - canvas.unusedInt2;
        int viewY = canvas.reputation - canvas.unusedInt;
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        if (viewX > ScreenConfig.screenWidth) {
            viewX = ScreenConfig.screenWidth;
        }
        if (viewY > ScreenConfig.screenHeight - 32) {
            viewY = ScreenConfig.screenHeight - 32;
        }
        if (activeSprite != null) {
            activeSprite.paint(graphics, viewX, viewY);
        }
        if (actionPending) {
            graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            if (actionState != 21 && actionState != 28 && actionState != 27 && actionState <= 43) {
                // Outside active hours the pointer state is always 1. Inside them, actions 11 and
                // 18 use state 3, actions 22 to 25 use state 2, and all others use state 0.
                if (isWithinActiveHours()) {
                    if (((actionState == 18 || actionState == 11) ? true : false)) {
                        setPointerState(3);
                    } else if ((actionState == 22 || actionState == 25 || actionState == 23 || actionState == 24)) {
                        setPointerState(2);
                    } else {
                        setPointerState(0);
                    }
                } else {
                    setPointerState(1);
                }
                // The bar is anchored 12 px right of and 52 px above the player's screen position.
                actionBar.paint(graphics, viewX + 12, viewY - 52);
            }
        }
    }

    /**
     * Sends the game to screen 68 on a weekly or a save-interval condition, but only while
     * GameCanvas.statsFlag is positive.
     */
    private void checkDailyEvent() {
        if (GameCanvas.statsFlag <= 0) {
            return;
        }
        if (!dailyCheckDone) {
            // lastTime/1440 % 7 is the weekday counted from day 0. Example: lastTime 8400 is day 5
            // at hour 20 and fires. hour comes from the last drawClock call.
            if (lastTime / 1440 % 7 - 5 == 0) {
                if (hour == 20) {
                    nextScreen = 68;
                    return;
                }
            } else if ((lastTime - GameCanvas.saveTime) / 1440 >= 6 && (lastTime - GameCanvas.saveTime) / 1440 <= 14) {
                nextScreen = 68;
                return;
            }
        } else if (day != curEvent) {
            dailyCheckDone = false;
        }
    }

    /**
     * Runs one player tick in a fixed order: the move target is computed before the sprite
     * advances, and the position is clamped before the teleport and interaction lookups and the
     * HUD tick.
     */
    private void updateAll() {
        computeMoveTarget();
        activeSprite.advance();
        clampPosition();
        checkNearbyTeleport();
        findInteractableObject();
        canvas.tickHud();
        // With an action pending, only the action bar advances and focusedItem keeps its value;
        // otherwise focusedItem is cleared.
        if (actionPending) {
            actionBar.advance();
            return;
        }
        focusedItem = -1;
    }

    /**
     * For each pointer sprite, advances its animation and then calls chooseNpcAction and moveNpc
     * with its index, so the action choice sees the advanced frame. A null array does nothing.
     */
    private void updateSprites() {
        if (pointerSprite != null) {
            for (int i = 0; i < pointerSprite.length; i++) {
                pointerSprite[i].advance();
                chooseNpcAction(i);
                moveNpc(i);
            }
            return;
        }
    }

    /**
     * Maps a movement or action code onto a sprite action and a facing. Codes 0 to 3 walk or stand
     * with active cleared, 8 to 11 play looped actions 4 to 7 with active set, and 14 to 16 play
     * actions 10 to 12 without changing facing or active.
     */
    private void setAnimation(int code) {
        if (activeSprite == null || lastMenuCode == code) {
            return;
        }
        switch (code) {
            case 0:
                // For codes 0 and 1 the paused state of the sprite picks between two actions: 0 or
                // 3 for code 0, and 1 or 2 for code 1.
                if (activeSprite.paused) {
                    activeSprite.setAction(0, false);
                } else {
                    activeSprite.setAction(3, false);
                }
                facing = 7;
                active = false;
                break;
            case 1:
                if (activeSprite.paused) {
                    activeSprite.setAction(1, false);
                } else {
                    activeSprite.setAction(2, false);
                }
                facing = 6;
                active = false;
                break;
            case 2:
                activeSprite.setAction(1, false);
                facing = 4;
                active = false;
                break;
            case 3:
                activeSprite.setAction(2, false);
                facing = 5;
                active = false;
                break;
            case 8:
                activeSprite.setAction(4, true);
                facing = 4;
                active = true;
                break;
            case 9:
                facing = 5;
                activeSprite.setAction(5, true);
                active = true;
                break;
            case 10:
                facing = 6;
                activeSprite.setAction(6, true);
                active = true;
                break;
            case 11:
                facing = 7;
                activeSprite.setAction(7, true);
                active = true;
                break;
            case 14:
                activeSprite.setAction(10, true);
                break;
            case 15:
                activeSprite.setAction(11, true);
                break;
            case 16:
                activeSprite.setAction(12, true);
                break;
            // Unknown codes change nothing, but they are still stored in lastMenuCode, so a
            // following repeat of the same code is skipped too.
            default:
                break;
        }
        lastMenuCode = code;
    }

    /**
     * Switches to screen 48 and copies that code into direction whenever exactly six whole days
     * have passed since startTime, which holds for the whole span lastTime - startTime =
     * 8640..10079.
     */
    private void checkTrialEnd() {
        if ((lastTime - startTime) / 1440 == 6) {
            nextScreen = 48;
            direction = nextScreen;
        }
    }

    /**
     * Maps the calendar onto a task slot (flagByte), then either switches screens on a change of
     * slot or tests the current slot's goal. It uses cursorIndex from drawClock, so drawClock
     * should run before it.
     */
    private void updateTimeBand() {
        if (GameCanvas.gameYear == 0) {
            int band;
            // With gameYear 0 there is a six-month limit: months 6 to 11 send the game to screen
            // 42, and months 0 to 5 map to slots 0 to 9.
            if ((band = (int) (lastTime / 43200 % 12)) >= 6) {
                nextScreen = 42;
            } else {
                switch (band) {
                    case 0:
                        // Month 0 is split into thirds of its 30 days (slots 0, 1, 2), and months
                        // 1 and 2 are split at day 15. Example: lastTime 72000 is month 1, day 20,
                        // so 20/15 = 1 gives slot 4.
                        switch ((int) (lastTime / 1440 % 30) / 10) {
                            case 0:
                                flagByte = 0;
                                break;
                            case 1:
                                flagByte = 1;
                                break;
                            case 2:
                                flagByte = 2;
                                break;
                        }
                        break;
                    case 1:
                        switch ((int) (lastTime / 1440 % 30) / 15) {
                            case 0:
                                flagByte = 3;
                                break;
                            case 1:
                                flagByte = 4;
                                break;
                        }
                        break;
                    case 2:
                        switch ((int) (lastTime / 1440 % 30) / 15) {
                            case 0:
                                flagByte = 5;
                                break;
                            case 1:
                                flagByte = 6;
                                break;
                        }
                        break;
                    case 3:
                        flagByte = 7;
                        break;
                    case 4:
                        flagByte = 8;
                        break;
                    case 5:
                        flagByte = 9;
                        break;
                }
            }
        } else {
            // Otherwise the run lasts gameYear years: once the year from drawClock reaches
            // gameYear, the game goes to screen 42.
            if (cursorIndex >= GameCanvas.gameYear) {
                nextScreen = 42;
            } else {
                // Here band counts all months elapsed without wrapping at 12, so months of a
                // second year continue as 12 to 23.
                int band = (int) (lastTime / 43200);
                // With gameYear 1, months 0 to 10 map to slots 0 to 14, following the same early
                // splits as year 0.
                if (GameCanvas.gameYear == 1) {
                    switch (band) {
                        case 0:
                            switch ((int) (lastTime / 1440 % 30) / 10) {
                                case 0:
                                    flagByte = 0;
                                    break;
                                case 1:
                                    flagByte = 1;
                                    break;
                                case 2:
                                    flagByte = 2;
                                    break;
                            }
                            break;
                        case 1:
                            switch ((int) (lastTime / 1440 % 30) / 15) {
                                case 0:
                                    flagByte = 3;
                                    break;
                                case 1:
                                    flagByte = 4;
                                    break;
                            }
                            break;
                        case 2:
                            switch ((int) (lastTime / 1440 % 30) / 15) {
                                case 0:
                                    flagByte = 5;
                                    break;
                                case 1:
                                    flagByte = 6;
                                    break;
                            }
                            break;
                        case 3:
                            flagByte = 7;
                            break;
                        case 4:
                            flagByte = 8;
                            break;
                        case 5:
                            flagByte = 9;
                            break;
                        case 6:
                            flagByte = 10;
                            break;
                        case 7:
                            flagByte = 11;
                            break;
                        case 8:
                            flagByte = 12;
                            break;
                        case 9:
                            flagByte = 13;
                            break;
                        case 10:
                            flagByte = 14;
                            break;
                    }
                } else {
                    // For longer runs, later months are grouped: pairs for slots 14 to 17 and
                    // triples for 18 and 19. Example: band 19 gives slot 18.
                    switch (band) {
                        case 0:
                            switch ((int) (lastTime / 1440 % 30) / 10) {
                                case 0:
                                    flagByte = 0;
                                    break;
                                case 1:
                                    flagByte = 1;
                                    break;
                                case 2:
                                    flagByte = 2;
                                    break;
                            }
                            break;
                        case 1:
                            switch ((int) (lastTime / 1440 % 30) / 15) {
                                case 0:
                                    flagByte = 3;
                                    break;
                                case 1:
                                    flagByte = 4;
                                    break;
                            }
                            break;
                        case 2:
                            switch ((int) (lastTime / 1440 % 30) / 15) {
                                case 0:
                                    flagByte = 5;
                                    break;
                                case 1:
                                    flagByte = 6;
                                    break;
                            }
                            break;
                        case 3:
                            flagByte = 7;
                            break;
                        case 4:
                            flagByte = 8;
                            break;
                        case 5:
                            flagByte = 9;
                            break;
                        case 6:
                            flagByte = 10;
                            break;
                        case 7:
                            flagByte = 11;
                            break;
                        case 8:
                            flagByte = 12;
                            break;
                        case 9:
                            flagByte = 13;
                            break;
                        case 10:
                        case 11:
                            flagByte = 14;
                            break;
                        case 12:
                        case 13:
                            flagByte = 15;
                            break;
                        case 14:
                        case 15:
                            flagByte = 16;
                            break;
                        case 16:
                        case 17:
                            flagByte = 17;
                            break;
                        case 18:
                        case 19:
                        case 20:
                            flagByte = 18;
                            break;
                        case 21:
                        case 22:
                        case 23:
                            flagByte = 19;
                            break;
                    }
                }
            }
        }
        // A change of slot that is not yet unlocked goes to screen 69 and returns before any goal
        // test. active2 is cleared except when the new slot is 0.
        if (flagByte != taskIndex) {
            taskIndex = flagByte;
            if (!GameCanvas.unlocked[taskIndex]) {
                if (taskIndex != 0) {
                    active2 = false;
                }
                nextScreen = 69;
                return;
            }
        }
        // An unlocked slot sets active2 and goes to screen 79 while finished is false; goals are
        // tested only for a locked slot that did not just change.
        if (GameCanvas.unlocked[taskIndex]) {
            active2 = true;
            if (!finished) {
                nextScreen = 79;
            }
            return;
        }
        // Each goal that is met sets GameCanvas.unlocked for the slot; the next call then takes
        // the unlocked branch above. gameYear values other than 0, 1 and 2 test no goals.
        finished = false;
        switch (GameCanvas.gameYear) {
            case 0:
                switch (taskIndex) {
                    case 0:
                        if (GameCanvas.bgOffsetX2 >= 5000) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 1:
                        // In year 0 slot 1 needs coins of 1500 or more, in year 1 cursor2 must
                        // exceed 2000 (strictly), and in year 2 count must reach 2000.
                        if (coins >= 1500) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 2:
                        if (canvas.itemStack != null && canvas.itemStack.length >= 5) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 3:
                        // The slot 3 goal is met when any of the first ownedCounts.length entries
                        // of GameCanvas.achievements equals 1.
                        for (int i = 0; i < canvas.ownedCounts.length; i++) {
                            if (GameCanvas.achievements[i] == 1) {
                                GameCanvas.unlocked[taskIndex] = true;
                            }
                        }
                        break;
                    case 4:
                        if (canvas.money >= 50000) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 5:
                        if (canvas.shopCounts != null && canvas.shopCounts.length >= 3) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 6:
                        if (canvas.ownedCounts != null && canvas.ownedCounts.length >= 3) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 7:
                        if (canvas.shopCosts != null) {
                            for (int i = 0; i < canvas.shopCosts.length; i++) {
                                // The slot 7 goal is met when any shopCosts entry equals
                                // GameData.itemKey; years 1 and 2 compare against
                                // GameData.itemCoin instead.
                                if (canvas.shopCosts[i] == GameData.itemKey) {
                                    GameCanvas.unlocked[taskIndex] = true;
                                }
                            }
                        }
                        break;
                    case 8:
                        if (canvas.moodLevel >= 40) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 9:
                        if (canvas.score >= 50) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                }
                break;
            case 1:
                switch (taskIndex) {
                    case 0:
                        if (GameCanvas.bgOffsetX2 >= 5000) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 1:
                        if (cursor2 > 2000) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 2:
                        if (canvas.itemStack != null && canvas.itemStack.length >= 5) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 3:
                        // Only in year 1 does the slot 3 test also require GameCanvas.saveSlots to
                        // be non-null.
                        if (GameCanvas.saveSlots != null) {
                            for (int i = 0; i < canvas.ownedCounts.length; i++) {
                                if (GameCanvas.achievements[i] == 1) {
                                    GameCanvas.unlocked[taskIndex] = true;
                                }
                            }
                        }
                        break;
                    case 4:
                        if (canvas.money >= 50000) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 5:
                        if (canvas.shopCounts != null && canvas.shopCounts.length >= 3) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 6:
                        if (canvas.ownedCounts != null && canvas.ownedCounts.length >= 3) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 7:
                        if (canvas.shopCosts != null) {
                            for (int i = 0; i < canvas.shopCosts.length; i++) {
                                if (canvas.shopCosts[i] == GameData.itemCoin) {
                                    GameCanvas.unlocked[taskIndex] = true;
                                }
                            }
                        }
                        break;
                    case 8:
                        if (canvas.moodLevel >= 40) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 9:
                        if (canvas.score >= 50) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 10:
                        // Slots 10 to 14 exist only for gameYear 1 and 2: skill 60, four owned
                        // entries, money 500000, mood 60 and score 70.
                        if (canvas.skillLevel >= 60) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 11:
                        if (canvas.ownedCounts != null && canvas.ownedCounts.length >= 4) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 12:
                        if (canvas.money >= 500000) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 13:
                        if (canvas.moodLevel >= 60) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 14:
                        if (canvas.score >= 70) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                }
                break;
            case 2:
                switch (taskIndex) {
                    case 0:
                        if (GameCanvas.bgOffsetX2 >= 5000) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 1:
                        if (count >= 2000) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 2:
                        if (canvas.itemStack != null && canvas.itemStack.length >= 5) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 3:
                        for (int i = 0; i < canvas.ownedCounts.length; i++) {
                            if (GameCanvas.achievements[i] == 1) {
                                GameCanvas.unlocked[taskIndex] = true;
                            }
                        }
                        break;
                    case 4:
                        if (canvas.money >= 50000) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 5:
                        if (canvas.shopCounts != null && canvas.shopCounts.length >= 3) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 6:
                        if (canvas.ownedCounts != null && canvas.ownedCounts.length >= 3) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 7:
                        if (canvas.shopCosts != null) {
                            for (int i = 0; i < canvas.shopCosts.length; i++) {
                                if (canvas.shopCosts[i] == GameData.itemCoin) {
                                    GameCanvas.unlocked[taskIndex] = true;
                                }
                            }
                        }
                        break;
                    case 8:
                        if (canvas.moodLevel >= 40) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 9:
                        if (canvas.score >= 50) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 10:
                        if (canvas.skillLevel >= 60) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 11:
                        if (canvas.ownedCounts != null && canvas.ownedCounts.length >= 4) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 12:
                        if (canvas.money >= 500000) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 13:
                        if (canvas.moodLevel >= 60) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 14:
                        if (canvas.score >= 70) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 15:
                        // Slots 15 to 19 apply only to gameYear 2. Their goals are six shop
                        // counts, three shop costs, six owned entries, mood 70 and score 85.
                        if (canvas.shopCounts != null && canvas.shopCounts.length >= 6) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 16:
                        if (canvas.shopCosts != null && canvas.shopCosts.length >= 3) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 17:
                        if (canvas.ownedCounts != null && canvas.ownedCounts.length >= 6) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 18:
                        if (canvas.moodLevel >= 70) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                    case 19:
                        if (canvas.score >= 85) {
                            GameCanvas.unlocked[taskIndex] = true;
                        }
                        break;
                }
                break;
        }
    }

}
