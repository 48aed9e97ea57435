/*
 * Runs three screens of a business area. The first is a region map where a marker sprite steps
 * between locations. The second is an option menu for consuming, investing or negotiating at a
 * venue, and the third is a negotiate/invest menu drawn over a background. Each screen has an init
 * method that builds its image and label arrays, a paint method called every frame that also
 * advances the menu slide-in and shows the message for the current phase, and a key handler that
 * changes selection, phase, player stats through the canvas, and nextScreen. Much of the state
 * (phase, iconX, iconY, cursor) is static and reused by every screen, so each init must run before
 * its screen's paint or key handling.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BusinessScene {
    private GameCanvas canvas;

    /**
     * Set by the key handlers to ask for a screen change; 41 and 45 are the only values assigned
     * in this class.
     */
    public int nextScreen;

    private int[] values;

    /**
     * Dialog state of the menu on show: 0 means the options are active, and every other value
     * selects a message. initInvest and initNegotiate both reset it, and the two paint methods
     * number their messages differently.
     */
    private static int phase = 0;
    /**
     * iconX and iconY are reused for different things: the region map's draw offset on the map
     * screen, the sliding x of the option column, and the message y in the menus.
     */
    private static int iconX = 0;
    private static int iconY = 0;
    private static int rowHeight = 0;
    /**
     * Play time recorded after the last successful consume; the negotiation cooldown measures from
     * this value.
     */
    private static long lastTime = 0L;

    private static int invSpriteX = 0;
    private static int invSpriteY = 0;

    private static byte taskIndex;
    private static byte flagByte;
    private static int lastKeyCode = -1;
    private static boolean active = false;
    private static int focusIndex = 2;

    private AnimatedSprite[] cursors;
    private AnimatedSprite activeSprite;

    public int cursorY;

    private Image[] icons;
    private Image[] mapIcons;

    private Image background;
    private Image cachedImage = null;
    private String message;
    private String cityName;
    private String[] invSpots;
    private String[] weekTasks;

    private int[][] valueTable;
    /**
     * On the map screen, [0] is the region (0..4) and [1] is the location within it, and both
     * index BUSINESS_MAP_SPRITE_XY and locationNames.
     */
    private byte[] selection;
    private byte[] finalTaskIndex;
    private byte lastAction = 0;
    /**
     * Indexes canvas.monthlyRates, skillUsed and monthlyCosts, so it must hold a valid index
     * before the invest or negotiate menus draw tips or take actions.
     */
    private byte choiceIndex = -1;
    private static boolean inited = false;

    /**
     * Parameters of the current venue's consume option: cost, the stat deltas passed to
     * adjustStat, a time cost and an optional item.
     */
    private static int costAmount;
    private static int gridH;
    private static int mapW;
    private static int healthDelta;
    /**
     * Multiplied by 60 and added to GameCanvas.playTime on each consume.
     */
    private static int tileSize;
    /**
     * An item to grant on consume; a negative value means no item.
     */
    private static byte itemIndex;
    private static int baseX;
    /**
     * Mood needed before the negotiate option is offered in the invest menu.
     */
    private static int requiredMood;
    /**
     * Percent threshold for a successful negotiation roll: 60 (invest menu) or 70 (negotiate menu)
     * plus the mood surplus, capped at 100. For example, with moodLevel 25 and requiredMood 10 in
     * the negotiate menu, the threshold is 70 + 15 = 85.
     */
    private static int rowCount;

    /**
     * Outcome of the last negotiation roll, read by the paint methods to choose the result text.
     */
    private static boolean lastDraw;
    /**
     * Becomes true once the option column has finished sliding in; until then handleKeyAction
     * ignores every key.
     */
    private boolean animDone;
    private static int cursor = 0;
    private Image[] icons2;
    private String[] menuLabels;
    /**
     * Set when a consume happens while isWithinActiveHours returns false; after that, the next
     * consume attempt goes straight to phase 8 instead of charging again.
     */
    private static boolean autoPlay;
    private String backgroundName;
    private Image[] frames;

    /**
     * baseX2 and baseY2 are the origin of the marker sprite, whose position is always this origin
     * plus the BUSINESS_MAP_SPRITE_XY offset of the current selection.
     */
    private int baseX2;
    private int baseY2;

    /**
     * Drops the references held by the menus so the images and strings can be reclaimed; each
     * frames slot is cleared before the array itself is dropped.
     */
    private void releaseResources() {
        selection = null;
        finalTaskIndex = null;
        cachedImage = null;
        message = null;
        invSpots = null;
        weekTasks = null;
        if (frames != null) {
            for (int i = 0; i < frames.length; i++)
                frames[i] = null;
        }
        frames = null;
    }

    /**
     * Prepares the map screen. selection must exist and mapIcons must be loaded before
     * setWorldMapImage runs, because that method reads both.
     */
    private void initLayout() {
        selection = null;
        selection = new byte[2];
        selection[0] = 0;
        selection[1] = 0;

        // Centres a 176 px wide layout. For example, with a 240 px screen, (240 - 176) >> 1 gives
        // 32. setWorldMapImage then overwrites iconX and iconY with region 0's offsets, 38 and 58.
        iconX = (((ScreenConfig.screenWidth - 176) >> 1));
        iconY = 50;
        cachedImage = null;
        message = null;
        activeSprite.frame = 0;
        canvas.resetState();

        // Only missing images are loaded, so images that survive from an earlier visit are kept
        // and not loaded again.
        if (mapIcons == null)
            mapIcons = new Image[GameData.mapNames.length];
        for (int i = 0; i < mapIcons.length; i++) {
            if (mapIcons[i] == null)
                mapIcons[i] = GameCanvas.imageLoader.loadImage(GameData.mapNames[i]);
        }

        setWorldMapImage(selection[0]);
        baseX2 = (((ScreenConfig.screenWidth - 176) >> 1));
        // The sprite origin sits a little below the middle of the upper half. For example, centerY
        // 160 gives 80 + 46 = 126.
        baseY2 = ScreenConfig.centerY / 2 + 50 - 4;
        activeSprite.x = baseX2
                + GameData.BUSINESS_MAP_SPRITE_XY[selection[0]][selection[1]][0];
        activeSprite.y = baseY2
                + GameData.BUSINESS_MAP_SPRITE_XY[selection[0]][selection[1]][1];
    }

    /**
     * Draws one map frame: background buttons, the region tab, the small map, the region map, the
     * marker sprite, the location name and the Back soft key.
     */
    private void paintMain(Graphics graphics) {
        canvas.prepareFrame();
        final int DRAW_OFFSET_X = 10;
        final int HEADER_H = 14;
        canvas.drawButton(graphics, canvas.bgOffsetX1, canvas.bgOffsetY1, true);
        canvas.drawButton(graphics, canvas.bgOffsetX2, canvas.bgOffsetY2, false);
        canvas.drawButton(graphics, canvas.bgOffsetX3, canvas.bgOffsetY3, true);
        canvas.drawButton(graphics, canvas.bgOffsetX4, canvas.bgOffsetY4, false);
        // Clips to a 36x14 window centred at the top. The tab strip is shifted left by 36 px per
        // region, so only the current region's tab shows through. For example, a 240 px screen
        // gives a window at x 102, and region 2 draws the strip at 102 - 72 = 30.
        graphics.setClip(
                (((ScreenConfig.screenWidth - 36) >> 1)),
                DRAW_OFFSET_X, 36, HEADER_H);
        // the tab strip holds one 36px wide tab per region
        graphics.drawImage(mapIcons[GameData.mapTabsImg],
                (((ScreenConfig.screenWidth - 36) >> 1))
                        - selection[0] * 36,
                DRAW_OFFSET_X, Graphics.TOP | Graphics.LEFT);
        // The strip width is divided by 5 because it holds one tab for each of the five regions.
        canvas.drawHeader(graphics, ScreenConfig.centerX,
                DRAW_OFFSET_X,
                mapIcons[GameData.mapTabsImg].getWidth() / 5 / 2
                        + DRAW_OFFSET_X,
                true, true);
        // The clip is reset after the tab, because the later drawing would otherwise be confined
        // to the tab window.
        graphics.setClip(0, 0, ScreenConfig.screenWidth,
                ScreenConfig.screenHeight);
        graphics.drawImage(mapIcons[GameData.mapSmallMap], ScreenConfig.centerX,
                ScreenConfig.centerY / 2 + iconY - 8,
                Graphics.HCENTER | Graphics.TOP);
        int s = (((ScreenConfig.screenWidth - 176) >> 1));
        // The region map is placed with the per-region offset from setWorldMapImage plus the same
        // centring offset used for the sprite.
        graphics.drawImage(cachedImage, iconX + s,
                iconY + ScreenConfig.centerY / 2, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, ScreenConfig.screenWidth,
                ScreenConfig.screenHeight);
        // The sprite is advanced one frame per paint, so its animation speed follows the repaint
        // rate.
        activeSprite.advance();
        activeSprite.paint(graphics, 0, 0);
        graphics.setClip(0, 0, ScreenConfig.screenWidth,
                ScreenConfig.screenHeight);

        // The label is read again on every frame from selection, so it follows navigation without
        // any extra bookkeeping.
        message = GameStrings.locationNames[selection[0]][selection[1]];

        GameCanvas.drawTextBlock(graphics, 0, message, ScreenConfig.centerX,
                ScreenConfig.screenHeight - 40 + 2,
                Graphics.TOP | Graphics.HCENTER, false, 0, false);

        canvas.drawSoftKey(graphics, "Back", 2);
    }

    /**
     * Moves the marker between locations (keys 2/12 and 8/18) or regions (keys 4/14 and 6/16),
     * wrapping at both ends, and key 3 leaves the map. After each move the sprite is placed again
     * from the table.
     */
    private void handleNavigation(int key) {
        switch (key) {
            case 2:
            case 12:
                // Steps back one location and wraps to the last one. For example, in a region with
                // 3 locations, index 0 goes to -1 and then to 2.
                selection[1]--;
                if (selection[1] < 0)
                    selection[1] = (byte) (GameData.BUSINESS_MAP_SPRITE_XY[selection[0]].length - 1);

                activeSprite.x = baseX2
                        + GameData.BUSINESS_MAP_SPRITE_XY[selection[0]][selection[1]][0];
                activeSprite.y = baseY2
                        + GameData.BUSINESS_MAP_SPRITE_XY[selection[0]][selection[1]][1];
                break;
            case 3:
                // Key 3 leads to screen 45 when the canvas has a save, and to 41 otherwise.
                if (canvas.hasSaved)
                    nextScreen = 45;
                else
                    nextScreen = 41;
                break;
            case 8:
            case 18:
                selection[1]++;
                if (selection[1] > GameData.BUSINESS_MAP_SPRITE_XY[selection[0]].length - 1) {
                    selection[1] = 0;
                }
                activeSprite.x = baseX2
                        + GameData.BUSINESS_MAP_SPRITE_XY[selection[0]][selection[1]][0];
                activeSprite.y = baseY2
                        + GameData.BUSINESS_MAP_SPRITE_XY[selection[0]][selection[1]][1];
                break;
            case 4:
            case 14:
                selection[0]--;
                // The location is reset before the region changes, because the new region may have
                // fewer locations than the old one.
                selection[1] = 0;

                // The region count of five is fixed here and in setWorldMapImage, so it must match
                // the first dimension of BUSINESS_MAP_SPRITE_XY.
                if (selection[0] < 0)
                    selection[0] = 4;

                // Swaps cachedImage and the map offsets for the new region before the sprite is
                // placed again.
                setWorldMapImage(selection[0]);
                activeSprite.x = baseX2
                        + GameData.BUSINESS_MAP_SPRITE_XY[selection[0]][selection[1]][0];
                activeSprite.y = baseY2
                        + GameData.BUSINESS_MAP_SPRITE_XY[selection[0]][selection[1]][1];
                break;
            case 6:
            case 16:
                selection[0]++;
                selection[1] = 0;

                if (selection[0] > 4)
                    selection[0] = 0;

                setWorldMapImage(selection[0]);
                activeSprite.x = baseX2
                        + GameData.BUSINESS_MAP_SPRITE_XY[selection[0]][selection[1]][0];
                activeSprite.y = baseY2
                        + GameData.BUSINESS_MAP_SPRITE_XY[selection[0]][selection[1]][1];
                break;
        }
    }

    /**
     * Frees the map screen's images; initLayout reloads them on the next visit because mapIcons
     * becomes null.
     */
    private void releaseImages3() {
        cachedImage = null;
        if (mapIcons != null) {
            for (int i = 0; i < mapIcons.length; i++) {
                if (mapIcons[i] != null)
                    mapIcons[i] = null;
            }
        }
        mapIcons = null;
    }

    // picks the region map and its drawing offset
    private void setWorldMapImage(byte i) {
        // Any value outside 0..4 leaves cachedImage and the offsets as they were.
        switch (i) {
            case 0:
                cachedImage = mapIcons[GameData.map1Img];
                iconX = 38;
                iconY = 58;
                break;
            case 1:
                cachedImage = mapIcons[GameData.map2Img];
                iconX = 26;
                iconY = 60;
                break;
            case 2:
                cachedImage = mapIcons[GameData.map3Img];
                iconX = 44;
                iconY = 61;
                break;
            case 3:
                cachedImage = mapIcons[GameData.map4Img];
                iconX = 35;
                iconY = 53;
                break;
            case 4:
                cachedImage = mapIcons[GameData.map5Img];
                iconX = 36;
                iconY = 57;
                break;
        }
    }

    /**
     * Builds the consume/invest/negotiate menu. It starts the option column off the right edge,
     * sets lastAction, and chooses the negotiation threshold from mood.
     */
    private void initInvest() {
        autoPlay = false;

        selection = null;

        selection = new byte[2];
        lastAction = 5;

        iconX = ScreenConfig.screenWidth + 8;

        iconY = 0;

        rowHeight = 20;

        animDone = false;
        phase = 0;

        // Picks the starting option from the canvas rather than always starting at slot 0.
        this.cursor = this.canvas.nextIndex();
        icons2 = null;
        // Slot 1 is never filled here, and slot 2 (negotiate) is filled only when moodLevel
        // reaches requiredMood, so the menu shows two or three options.
        icons2 = new Image[4];

        icons2[0] = icons[GameData.statusConsume];
        icons2[3] = icons[GameData.statusInvest];

        menuLabels = null;
        menuLabels = new String[4];
        menuLabels[0] = "消费";
        menuLabels[3] = "投资";

        message = null;

        // For example, with moodLevel 30 and requiredMood 10 the threshold is 60 + 20 = 80, and a
        // surplus above 40 is capped at 100.
        if (this.canvas.moodLevel >= requiredMood) {
            icons2[2] = icons[GameData.statusTransact];
            menuLabels[2] = "商谈";
            this.rowCount = 60 + this.canvas.moodLevel - requiredMood;
            if (this.rowCount > 100) {
                this.rowCount = 100;
            }
        }

        this.lastDraw = false;

        canvas.openPanel((String) null, 155, 40);
        canvas.setTitle((String) null);
        // In this menu cachedImage holds the venue backdrop loaded by name, not a region map.
        cachedImage = GameCanvas.imageLoader
                .loadImage(backgroundName);
    }

    /**
     * Draws the invest menu each frame: the HUD, a tip for the highlighted option, the backdrop,
     * the option column, and then the slide-in or the message for the current phase.
     */
    private void paintInvest(Graphics graphics) {
        clearScreen(graphics);
        canvas.drawHud(graphics);

        int GRAPHIC_HEIGHT = 42;

        // The tip follows the highlighted slot: slot 0 shows cityName with the consume cost, slot
        // 3 shows a label with this venue's monthly rate, and slot 2 shows a fixed label.
        if (this.cursor == 0) {
            if (this.cityName != null) {
                GameCanvas.tipBox.show(this.cityName + this.costAmount);
            }
        } else if (this.cursor == 3) {
            GameCanvas.tipBox.show(GameStrings.expenseLabels[8]
                    + this.canvas.monthlyRates[choiceIndex]);
        } else if (this.cursor == 2) {
            GameCanvas.tipBox
                    .show(GameStrings.expenseLabels[9]);
        }

        graphics.setClip(0, 0, ScreenConfig.screenWidth,
                ScreenConfig.screenHeight);

        canvas.drawFooter(graphics);

        if (cachedImage != null)
            graphics.drawImage(cachedImage,
                    0, ScreenConfig.screenHeight - 15, Graphics.BOTTOM | Graphics.LEFT);

        int DIALOG_TOP = 48;

        canvas.drawOptions(graphics, iconX, DIALOG_TOP, icons2, menuLabels,
                this.cursor, animDone);

        switch (phase) {
            case 0:
                // slide the option menu in from the right edge
                if (!animDone) {
                    // Moves the column 16 px per frame and snaps to the resting x once it passes 9
                    // px beyond it. For example, on a 240 px screen it starts at 248 and goes 232,
                    // 216, 200, 184, 168; the last value is at or below 177, so the column snaps
                    // to 186 and input is enabled.
                    iconX -= 16;
                    if (iconX <= ScreenConfig.screenWidth - 54 - 9) {
                        iconX = ScreenConfig.screenWidth - 54;
                        animDone = true;
                    }
                } else {
                    iconX = ScreenConfig.screenWidth - 54;
                }
                canvas.drawNavHint(graphics, 1, 1);
                break;
            case 1:
                iconY = GRAPHIC_HEIGHT - 2;

                canvas.drawMessage(graphics, iconY, 0, false);
                canvas.drawNavHint(graphics, 1, 0);
                break;
            case 2: {
                iconY = GRAPHIC_HEIGHT - 2;
                GameCanvas.messageBox.show("恭禧,你已成功投资此项目");
                canvas.drawMessage(graphics, iconY, 0, false);
                canvas.drawNavHint(graphics, 1, 0);
                break;
            }
            case 3:
                iconY = GRAPHIC_HEIGHT - 2;

                // A successful roll lowers the rate by a tenth with integer division. For example,
                // 255 becomes 255 - 255 * 10 / 100 = 230.
                if (lastDraw) {
                    canvas.monthlyRates[choiceIndex] = canvas.monthlyRates[choiceIndex]
                            - canvas.monthlyRates[choiceIndex] * 10 / 100;
                    GameCanvas.messageBox
                            .show(GameStrings.negotiationResults[0]);
                } else {
                    GameCanvas.messageBox
                            .show(GameStrings.negotiationResults[1]);
                }

                canvas.drawMessage(graphics, iconY, 0, false);
                canvas.drawNavHint(graphics, 1, 0);
                break;
            case 4:
                iconY = GRAPHIC_HEIGHT - 2;
                GameCanvas.messageBox.show("你的金钱不够");
                canvas.drawMessage(graphics, iconY, 0, false);
                canvas.drawNavHint(graphics, 1, 0);
                break;
            case 5:
                iconY = GRAPHIC_HEIGHT - 2;
                GameCanvas.messageBox.show("你的声望还未到投资标准。");
                canvas.drawMessage(graphics, iconY, 0, false);
                canvas.drawNavHint(graphics, 1, 0);
                break;
            case 6: {
                iconY = GRAPHIC_HEIGHT - 2;
                GameCanvas.messageBox.show("10天之内不能再谈判");
                canvas.drawMessage(graphics, iconY, 0, false);
                canvas.drawNavHint(graphics, 1, 0);
                break;
            }
            case 7:
                iconY = GRAPHIC_HEIGHT - 2;
                GameCanvas.messageBox.show("抱歉，你已投资过该企业");
                canvas.drawMessage(graphics, iconY, 0, false);
                canvas.drawNavHint(graphics, 1, 0);
                break;
            case 8:
                iconY = GRAPHIC_HEIGHT - 2;
                GameCanvas.messageBox.show("抱歉,现在我店已经打烊");
                canvas.drawMessage(graphics, iconY, 0, false);
                canvas.drawNavHint(graphics, 1, 0);
                break;
        }
    }

    /**
     * Handles input for the invest menu. The up/down keys cycle options in phase 0, keys 5/7/15
     * confirm or dismiss, and key 3 leaves.
     */
    private void handleKeyAction(int key) {
        // keys are ignored until the option menu has slid in
        if (!animDone)
            return;

        switch (key) {
            case 2:
            case 12:
                if (phase == 0) {
                    if (canvas.slideReady) {
                        this.cursor = this.canvas.cycleOption(this.cursor,
                                true, this.icons2);
                    }
                    // When the highlighted option changed, the key press only clears the canvas
                    // selection and records the new cursor in pressCnt, and nothing else happens
                    // on that press.
                    if (GameCanvas.pressCnt != cursor) {
                        canvas.clearSelection();
                        GameCanvas.pressCnt = cursor;
                        return;
                    }
                }
                break;
            case 5:
            case 7:
            case 15:
                // In any message phase from 1 to 7, a confirm key returns to the options; phase 8
                // leaves to screen 41 instead.
                if (phase >= 1 && phase < 8) {
                    phase = 0;
                    return;
                } else if (phase == 8) {
                    nextScreen = 41;
                    return;
                }
                if (phase == 0) {
                    if (cursor == 0) {
                        if (autoPlay) {
                            phase = 8;
                        } else {
                            // Consume: when money covers the cost, it charges the cost, advances
                            // play time, applies the deltas and builds a summary message;
                            // otherwise it goes to phase 4.
                            if (canvas.money >= costAmount) {
                                // For example, tileSize 2 adds 120 to playTime, and lastTime
                                // records the new total for the negotiation cooldown.
                                GameCanvas.playTime += (long) (tileSize * 60);
                                lastTime = GameCanvas.playTime;

                                // Stat index 0 receives the negative cost, and indexes 4, 5, 6 and
                                // 2 receive gridH, mapW, healthDelta and baseX.
                                canvas.adjustStat(0, -costAmount);
                                canvas.adjustStat(4, gridH);
                                canvas.adjustStat(5, mapW);
                                canvas.adjustStat(6, healthDelta);
                                canvas.adjustStat(2, baseX);

                                if (itemIndex >= 0) {
                                    canvas.addItem(itemIndex, 1);
                                }
                                if (choiceIndex == GameData.itemGift) {
                                    inited = true;
                                }

                                if (!isWithinActiveHours())
                                    autoPlay = true;

                                // Each non-zero delta adds its label. Positive values get "  +"
                                // and negative values keep their own minus sign, so -3 shows as "
                                // -3". The length check tells whether earlier text exists, so that
                                // a double separator follows the item line and a single separator
                                // goes between stat lines.
                                message = "";
                                if (itemIndex >= 0) {
                                    message = message + "获得 " + GameStrings.giftCategories[itemIndex];
                                }
                                if (gridH != 0) {
                                    if (message.length() > 1)
                                        message = message + "/n" + "/n";
                                    if (gridH > 0) {
                                        message = message + "饥饿值" + "  +" + gridH;
                                    } else {
                                        message = message + "饥饿值" + " " + gridH;
                                    }
                                }
                                if (healthDelta != 0) {
                                    if (message.length() > 1) {
                                        if (gridH != 0) {
                                            message = message + "/n";
                                        } else {
                                            message = message + "/n" + "/n";
                                        }
                                    }

                                    if (healthDelta > 0) {
                                        message = message + "健康值" + "  +" + healthDelta;
                                    } else {
                                        message = message + "健康值" + " " + healthDelta;
                                    }
                                }
                                if (mapW != 0) {
                                    if (message.length() > 1) {
                                        if (healthDelta != 0 || gridH != 0) {
                                            message = message + "/n";
                                        } else {
                                            message = message + "/n" + "/n";
                                        }
                                    }

                                    if (mapW > 0) {
                                        message = message + "体力值" + "  +" + mapW;
                                    } else {
                                        message = message + "体力值" + " " + mapW;
                                    }
                                }
                                if (baseX != 0) {
                                    if (message.length() > 1) {
                                        if (gridH != 0 || healthDelta != 0 || mapW != 0) {
                                            message = message + "/n";
                                        } else {
                                            message = message + "/n" + "/n";
                                        }

                                    }

                                    if (baseX > 0) {
                                        message = message + "情感值" + "  +" + baseX;
                                    } else {
                                        message = message + "情感值" + " " + baseX;
                                    }
                                }
                                GameCanvas.messageBox.show(message);

                                phase = 1;
                            } else {
                                phase = 4;
                            }
                        }
                        // The canvas is committed after every consume attempt, including the phase
                        // 8 and phase 4 outcomes.
                        canvas.commit();
                        return;
                    } else if (cursor == 3) {
                        // Invest: when money covers this venue's monthly rate, an earlier
                        // investment (skillUsed flag 1) gives phase 7. Otherwise it records the
                        // cost, deducts it, adds 1 to stat 1 and shows success.
                        if (canvas.money >= canvas.monthlyRates[choiceIndex]) {
                            if (canvas.skillUsed[choiceIndex][1] == 1) {
                                phase = 7;
                            } else {
                                canvas.applyCost((byte) 0, choiceIndex, canvas.monthlyRates[choiceIndex]);

                                canvas.adjustStat(0, -canvas.monthlyRates[choiceIndex]);
                                canvas.adjustStat(1, 1);

                                phase = 2;
                            }
                        } else if (canvas.money < canvas.monthlyRates[choiceIndex]) {
                            phase = 4;
                        }
                        canvas.commit();
                        return;
                    } else if (cursor == 2) {
                        // Negotiate: a venue already invested in blocks it. Otherwise the gap
                        // between lastTime and the venue's last negotiation time decides between a
                        // roll (phase 3) and the cooldown message (phase 6).
                        if (canvas.skillUsed[choiceIndex][1] == 1) {
                            phase = 7;
                        } else if (lastTime - canvas.monthlyCosts[choiceIndex] > 14400L) {
                            // at most one negotiation every ten days
                            int random2 = GameCanvas.randomInt(100, true);
                            // The roll succeeds when it falls below rowCount, so rowCount works as
                            // a success percentage.
                            if (random2 < rowCount) {
                                lastDraw = true;
                            } else {
                                lastDraw = false;
                            }
                            // The roll time is stored per venue, so the cooldown counts from this
                            // attempt whether it succeeded or not.
                            canvas.monthlyCosts[choiceIndex] = lastTime;
                            phase = 3;
                        } else {
                            phase = 6;
                        }
                        canvas.commit();
                        return;
                    }
                    // Any other cursor value leaves the phase unchanged.
                    return;
                }
                break;
            case 8:
            case 18:
                if (phase == 0) {
                    if (canvas.slideReady) {
                        this.cursor = this.canvas.cycleOption(this.cursor,
                                false, this.icons2);
                    }
                    if (GameCanvas.pressCnt != cursor) {
                        canvas.clearSelection();
                        GameCanvas.pressCnt = cursor;
                        return;
                    }
                }
                break;
            case 3:
                // Key 3 leaves to screen 41 only from the option list; while a message shows, it
                // is ignored.
                if (phase == 0) {
                    nextScreen = 41;
                } else {
                    return;
                }
                break;
        }
    }

    /**
     * Drops the invest menu's arrays and backdrop; the static state stays as it is.
     */
    private void clearMenu() {
        selection = null;
        icons2 = null;
        menuLabels = null;
        cachedImage = null;
    }

    /**
     * Builds the negotiate menu with invest in slot 0 and negotiate in slot 3. The threshold is 70
     * plus the mood surplus, capped at 100, and the column starts off the right edge as in the
     * invest menu.
     */
    private void initNegotiate() {
        phase = 0;
        icons2 = null;
        icons2 = new Image[4];
        icons2[0] = icons[GameData.statusInvest];
        icons2[3] = icons[GameData.statusTransact];

        menuLabels = null;
        menuLabels = new String[4];
        menuLabels[0] = "投资";
        menuLabels[3] = "商谈";
        this.cursor = this.canvas.nextIndex();
        this.rowCount = 70 + this.canvas.moodLevel - requiredMood;
        if (this.rowCount > 100)
            this.rowCount = 100;

        this.lastDraw = false;
        canvas.openPanel((String) null, 185, 50);
        canvas.setTitle((String) null);
        // Unlike initInvest, this menu commits the canvas at init time.
        canvas.commit();
        animDone = false;
        iconX = ScreenConfig.screenWidth + 8;

        loadPortrait(GameData.portraitIndex);
    }

    /**
     * Draws the negotiate menu each frame. The phase numbers here differ from paintInvest: 1 is
     * not enough money, 2 is reputation too low, 3 is the negotiation result, 4 is investment
     * success, 5 is already invested, and 6 is the cooldown.
     */
    private void paintNegotiate(Graphics graphics) {
        clearScreen(graphics);
        canvas.drawHud(graphics);
        graphics.drawImage(background, 0, ScreenConfig.screenHeight - 15, Graphics.BOTTOM | Graphics.LEFT);
        canvas.drawNavHint(graphics, 1, 1);

        // The message y is fixed near the bottom. For example, a 320 px screen gives 320 - 32 - 15
        // + 5 = 278, but phases 3 to 6 move it to 30.
        final int DRAW_OFFSET_Y = ScreenConfig.screenHeight - 32 - 15 + 5;
        iconY = DRAW_OFFSET_Y;
        rowHeight = GameCanvas.lineHeight;

        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);

        canvas.drawOptions(graphics, iconX, 65, icons2, menuLabels, cursor,
                animDone);

        // With slot 0 highlighted, the tip joins cityName and this venue's monthly rate. Slot 3
        // shows the fixed negotiation label.
        if (this.cursor == 0) {
            if (this.cityName != null) {
                String gameDateStr = new StringBuffer(String.valueOf(this.cityName)).append(
                        this.canvas.monthlyRates[choiceIndex]).toString();

                GameCanvas.tipBox.show(gameDateStr);
            }
        } else if (this.cursor == 3) {
            GameCanvas.tipBox
                    .show(GameStrings.expenseLabels[9]);
        }

        canvas.drawFooter(graphics);

        switch (phase) {
            // The column slides in the same way as in paintInvest, 16 px per frame, but once it
            // has settled the method returns early each frame.
            case 0:
                if (animDone) {
                    iconX = ScreenConfig.screenWidth - 54;
                    return;
                }
                iconX -= 16;
                if (iconX <= ScreenConfig.screenWidth - 54 - 9) {
                    iconX = ScreenConfig.screenWidth - 54;
                    animDone = true;
                    return;
                }
                break;
            case 1:
                GameCanvas.messageBox.show("你的金钱不够");
                canvas.drawMessage(graphics, 50, 0, false);
                canvas.drawNavHint(graphics, 1, 0);
                break;
            case 2:
                GameCanvas.messageBox.show("你的声望还未到投资标准。");
                canvas.drawMessage(graphics, 50, 0, false);
                canvas.drawNavHint(graphics, 1, 0);
                break;
            case 3:
                iconY = 30;

                if (lastDraw) {
                    GameCanvas.messageBox
                            .show(GameStrings.negotiationResults[0]);
                } else {
                    GameCanvas.messageBox
                            .show(GameStrings.negotiationResults[1]);
                }

                canvas.drawMessage(graphics, iconY, 4, false);
                canvas.drawNavHint(graphics, 1, 0);
                break;
            case 4:
                iconY = 30;

                GameCanvas.messageBox.show("恭禧,你已成功投资此项目");

                canvas.drawMessage(graphics, iconY, 4, false);

                canvas.drawNavHint(graphics, 1, 0);
                break;
            case 5:
                iconY = 30;

                GameCanvas.messageBox.show("抱歉，你已投资过该企业");

                canvas.drawMessage(graphics, iconY, 4, false);

                canvas.drawNavHint(graphics, 1, 0);
                break;
            case 6:
                iconY = 30;

                GameCanvas.messageBox.show("10天之内不能再谈判");

                canvas.drawMessage(graphics, iconY, 0, false);

                canvas.drawNavHint(graphics, 1, 0);
                break;
        }
    }

}
