/*
 * Runs several screens of a business game, each as a set of init, draw, key and update methods: a
 * sliding menu bar, a status page, a scene animation, the map, a market news banner and a property
 * shop. The screens share the static fields phase and animTimer for their progress, and the
 * selection bytes for cursor and stage state. None of them switches screen directly; each writes a
 * screen code into nextScreen. Drawing goes through the canvas's buffer image and helpers, and
 * statistics change only through canvas.adjustStat. Static fields keep their values from one
 * screen to the next, so each init method resets the ones its screen reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BusinessScene {
    private GameCanvas canvas;
    public int panelY;
    public int nextScreen;
    private int[] actionStates;
    /**
     * Shared step value whose meaning depends on the screen: the bar's y position for the menu
     * bar, the intro page index for the map (5 means normal play), the chosen news item for news,
     * and 0 list, 1 confirm, 2 result for the shop.
     */
    private static int phase = 0;
    private static int iconX = 0;
    private static int iconY = 0;
    private static int rowHeight = 0;
    /**
     * On the map this counts ticks and wraps to 1 above 60000; on the news screen it holds the
     * banner's x position.
     */
    private static int animTimer = 0;
    /**
     * Copy of GameCanvas.playTime taken on every map tick; the news screen copies it into
     * startTime when it closes.
     */
    private static long lastTime = 0;
    private static byte taskIndex;
    private static boolean confirmed = false;
    private static int offsetX;
    private static int colCount;
    private static int focusIndex = 2;
    public boolean inDialog;
    public Level map;
    private AnimatedSprite activeSprite;
    private AnimatedSprite[] cursors;
    private AnimatedSprite bgSprite;
    private AnimatedSprite slideSprite;
    private AnimatedSprite[] listSprites;
    private boolean hasCollect;
    private boolean hasSkip;
    private boolean hasAlert;
    public int cursor2;
    public int count;
    private boolean blinking;
    private Image[] icons;
    private Image[] backImages;
    private Image[] iconImages;
    private Image background;
    private Image cachedImage = null;
    private String message;
    private String msgText;
    private String[] buyNames;
    private String[] itemCounts;
    private boolean[] flags;
    private int counterA = 0;
    private int counterB = 0;
    /**
     * Price change per news item, indexed by the news index chosen in enterNews; the switch there
     * covers indexes 0 to 15.
     */
    private int[] baseBonus;
    private boolean taskCompleted;
    /**
     * For news this holds one byte, the banner stage 0 to 4; for the shop it holds two bytes, the
     * selected row of each tab, indexed by GameCanvas.highScorePage.
     */
    private byte[] selection;
    private byte[] cursorBytes;
    private int itemCount = 0;
    private static long startTime;
    private int posX = 0;
    private int menuState = 0;
    private byte lastButton = -1;
    public static boolean isLoading = false;
    private static int costAmount;
    public static byte difficulty;
    private boolean isBuying;
    private boolean animDone;
    private Image newsImage;
    private static int direction;
    private int renderCount = 0;

    /**
     * Starts the bar at y = screenHeight, just below the bottom edge, with the first entry
     * selected; animDone stays false until updateMenuBar finishes the slide, and that blocks both
     * keys and the hint text.
     */
    private final void initScreen() {
        phase = ScreenConfig.screenHeight;
        canvas.selectedIndex = 0;
        animDone = false;
    }

    /**
     * Draws the 40-pixel bar at y = phase over the buffered frame; entries are 40 px apart, so
     * entry i's icon is at x = 4 + 40i and its cursor at 2 + 40i, e.g. entry 2 at x 84 with its
     * cursor at 82.
     */
    private final void drawMenuBar(Graphics graphics) {
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        canvas.drawPanel(graphics, 5613055, 0, phase, ScreenConfig.screenWidth, 40, 0);
        rowHeight = 40;
        for (int index = 0; index < GameData.menuEntries.length; index++) {
            graphics.drawImage(backImages[index], 4 + rowHeight * index, phase + 6, 0);
            if (index == canvas.selectedIndex) {
                canvas.drawCursor(graphics, 2 + index * rowHeight, phase + 5);
            }
        }
        if (animDone) {
            // The hint sits at screenHeight - 57, just above the bar, and is drawn only after the
            // slide ends.
            GameCanvas.drawText(graphics, 16777215, GameStrings.menuHints[canvas.selectedIndex], ScreenConfig.centerX,
                    ScreenConfig.screenHeight - 40 - 20 + 3, 17, false, 0, false);
        }
    }

    /**
     * Key codes 4/14 and 6/16 move the selection with wraparound across GameData.menuEntries,
     * codes 5, 7 and 15 open the selected entry, and code 3 leaves with screen 45 or 41 depending
     * on canvas.hasSaved.
     */
    private final void handleMenuBarKey(int key) {
        if (!animDone) {
            return;
        }
        switch (key) {
            case 3:
                if (canvas.hasSaved) {
                    nextScreen = 45;
                    return;
                }
                nextScreen = 41;
                break;
            case 4:
            case 14:
                // Stepping back from index 0 wraps to the last entry; the forward case below wraps
                // the last entry to 0.
                canvas.selectedIndex--;
                if (canvas.selectedIndex < 0) {
                    canvas.selectedIndex = GameData.menuEntries.length - 1;
                    return;
                }
                break;
            case 5:
            case 7:
            case 15:
                switch (canvas.selectedIndex) {
                    // Entries 0 to 4 map to screens 32 to 36 in order.
                    case 0:
                        nextScreen = 32;
                        return;
                    case 1:
                        nextScreen = 33;
                        return;
                    case 2:
                        nextScreen = 34;
                        return;
                    case 3:
                        nextScreen = 35;
                        return;
                    case 4:
                        nextScreen = 36;
                        return;
                    case 5:
                        // Entry 5 leaves nextScreen unchanged and only records canvas.pendingMenu.
                        canvas.pendingMenu = 5;
                        break;
                    default:
                        break;
                }
                return;
            case 6:
            case 16:
                canvas.selectedIndex++;
                if (canvas.selectedIndex > GameData.menuEntries.length - 1) {
                    canvas.selectedIndex = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Slides the menu bar up from the bottom edge until it is fully shown.
    private final void updateMenuBar() {
        // The bar rises 6 px per call; with a screen height of 208 it goes 208, 202, ..., 172,
        // 166.
        if (phase > ScreenConfig.screenHeight - 40) {
            phase -= 6;
            return;
        }
        // Snapping to the final position corrects the overshoot of the last 6 px step, e.g. 166
        // becomes 168 on a 208-pixel screen.
        phase = ScreenConfig.screenHeight - 40;
        animDone = true;
    }

    /**
     * Sizes the shared message box 36 px narrower and 30 px shorter than the screen, then sets its
     * text to the current chapter's task name with a suffix added when taskCompleted is set.
     */
    private final void initTaskInfo() {
        GameCanvas.messageBox.setSize(ScreenConfig.screenWidth - 36, ScreenConfig.screenHeight - 30);
        // A negative taskIndex is clamped to 0 so that the taskNames lookup below stays in range.
        if (taskIndex < 0) {
            taskIndex = 0;
        }
        String suffix = "";
        if (taskCompleted) {
            suffix = "(\u5b8c\u6210)";
        }
        GameCanvas.messageBox.setText(new StringBuffer("\u5f53\u524d\u4efb\u52a1:")
                .append(GameStrings.taskNames[GameCanvas.chapter][taskIndex]).append(suffix).toString());
    }

    /**
     * Lays out the statistic rows 20 px apart, starting at (22, 24) once the panel insets are
     * applied. Rows 0, 1, 2 and 4 are used and row 3 stays empty. The message panel starts at row
     * 6 minus 10, i.e. y 134, with the text at y 138.
     */
    private final void drawStatus(Graphics graphics) {
        canvas.drawBackground(graphics, 0, 0, true);
        iconX = 10;
        iconY = 20;
        rowHeight = 20;
        canvas.drawPanel(graphics, 16777215, iconX, iconY, ScreenConfig.screenWidth - iconX * 2,
                ScreenConfig.screenHeight - 15 - iconY, 0);
        iconX += 12;
        iconY += 4;
        GameCanvas.drawText(graphics, 0, new StringBuffer("\u8d22\u5bcc  : ").append(canvas.wealth).toString(), iconX,
                iconY, 0, false, 0, false);
        GameCanvas.drawText(graphics, 0, new StringBuffer("\u58f0\u671b  : ").append(canvas.reputation).toString(),
                iconX, iconY + rowHeight, 0, false, 0, false);
        GameCanvas.drawText(graphics, 0, new StringBuffer("\u60c5\u611f  : ").append(canvas.affection).toString(),
                iconX, iconY + rowHeight * 2, 0, false, 0, false);
        GameCanvas.drawText(graphics, 0,
                new StringBuffer("\u6210\u529f\u6307\u6570  : ").append(canvas.successIndex).toString(), iconX,
                iconY + rowHeight * 4, 0, false, 0, false);
        canvas.drawPanel(graphics, 1434550981, iconX - 2, iconY + rowHeight * 6 - 10,
                ScreenConfig.screenWidth - (iconX - 2) * 2, 68, 6);
        GameCanvas.messageBox.draw(graphics, iconX, iconY + rowHeight * 6 - 6, 0, 0);
        canvas.drawSoftKeys(graphics, 0, 1);
    }

    /**
     * Only key code 3 has an effect; it exits to 45 or 41 in the same way as the menu bar.
     */
    private final void handleStatusKey(int key) {
        switch (key) {
            case 3:
                if (canvas.hasSaved) {
                    nextScreen = 45;
                    return;
                }
                nextScreen = 41;
                break;
            default:
                break;
        }
    }

    /**
     * Resets both animation timers, loads sprite 33 into bgSprite and starts the scene track;
     * updateSceneAnimation then runs the sprite until its state reaches 1.
     */
    private final void initSceneAnimation() {
        animTimer = 0;
        setHeroState();
        bgSprite = AnimatedSprite.load(bgSprite, (short) 33);
        canvas.sceneTimer = 0;
        canvas.playTrack(GameData.sceneTrack);
    }

    private final void drawSceneAnimation(Graphics graphics) {
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
        if (bgSprite != null) {
            bgSprite.draw(graphics, ScreenConfig.centerX, 80);
        }
        // Clears hasSaved while the animation shows, so the handlers that branch on it see false
        // afterward unless it is set again.
        if (canvas.hasSaved) {
            canvas.hasSaved = false;
        }
    }

    /**
     * Each tick advances the canvas state and the sprite; once the sprite reports state 1, the
     * scene's results are applied in a single step.
     */
    private final void updateSceneAnimation() {
        canvas.updateState((byte) 3);
        if (bgSprite != null) {
            bgSprite.advance();
        }
        if (bgSprite.state == 1) {
            // Stats 6, 4 and 5 each rise by 100, and play time advances by (dayCount - 1) * 1440,
            // e.g. 2880 for dayCount 3, before moving to screen 40.
            canvas.adjustStat(6, 100);
            canvas.adjustStat(4, 100);
            canvas.adjustStat(5, 100);
            GameCanvas.playTime += (long) ((canvas.dayCount - 1) * 1440);
            confirmed = true;
            canvas.endState = 3;
            nextScreen = 40;
        }
    }

    /**
     * Disposes the sprite and drops the reference, so the next initSceneAnimation loads it again.
     */
    private void releaseSceneAnimation() {
        if (bgSprite != null) {
            bgSprite.dispose();
        }
        bgSprite = null;
    }

    /**
     * Prepares the map screen: it either starts the intro pages or goes straight to play phase 5,
     * then starts the map track.
     */
    private void initMap() {
        GameCanvas.mapActive = true;
        // With panelY at 40, a fade starts: optionValue -12 and musicOn false. drawScene counts
        // optionValue up to 0, which gives 11 wipe frames before musicOn is set again, and
        // updateMap does no world updates while musicOn is false.
        if (panelY == 40) {
            canvas.optionValue = -12;
            GameCanvas.musicOn = false;
        }
        // The introduction pages are shown only until they have been read once.
        if (canvas.flags[1] == 0) {
            // Page 0 of the attribute descriptions is loaded into the message box at width 185, y
            // 60.
            phase = 0;
            canvas.setMessage(GameStrings.attributeDescriptions[phase], 185, 60);
            prepareTutorial(GameData.tutorialId);
        } else {
            phase = 5;
        }
        canvas.playTrack(GameData.mapTrack);
    }

    /**
     * Builds the whole map frame in the canvas buffer, clearing it to black first, and copies it
     * to the screen at the end.
     */
    private void drawScene(Graphics graphics) {
        if (phase == 5) {
            collectVisibleSprites();
        }
        canvas.bufferGraphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        canvas.bufferGraphics.setColor(0);
        canvas.bufferGraphics.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        drawMapLayer(canvas.bufferGraphics, 0);
        if (phase == 5) {
            canvas.bufferGraphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            // Markers for flags 2, 4 and 3 are drawn at fixed map points offset by
            // canvas.unusedInt2 and canvas.unusedInt; animTimer % 3 bobs them by 0 to 2 px, and
            // anchor 33 is HCENTER | BOTTOM.
            if (canvas.flags[2] == 0) {
                canvas.bufferGraphics.drawImage(icons[GameData.statusPlaint], 96 - canvas.unusedInt2, 48 - canvas.unusedInt + animTimer % 3, 33);
            }
            if (canvas.flags[4] == 0) {
                canvas.bufferGraphics.drawImage(icons[GameData.statusPlaint], 48 - canvas.unusedInt2, 80 - canvas.unusedInt + animTimer % 3, 33);
            }
            if (canvas.flags[3] == 0) {
                canvas.bufferGraphics.drawImage(icons[GameData.statusPlaint], 240 - canvas.unusedInt2, 112 - canvas.unusedInt + animTimer % 3, 33);
            }
            // drawOverlay runs once for each collected sprite of kind 1 to 4, so two such sprites
            // draw it twice.
            for (int index = 0; index < renderCount; index++) {
                if (listSprites[index].kind == 1 || listSprites[index].kind == 2 || listSprites[index].kind == 3 || listSprites[index].kind == 4) {
                    drawOverlay(canvas.bufferGraphics);
                }
            }
        }
        drawClock(canvas.bufferGraphics);
        // Fade countdown: each frame moves optionValue one step toward 0 and wipes with it; on the
        // frame it reaches 0, musicOn turns on and the method returns before the buffer is copied
        // out.
        if (canvas.optionValue < 0) {
            canvas.optionValue++;
            if (canvas.optionValue == 0) {
                GameCanvas.musicOn = true;
                return;
            }
            GameCanvas.clipWipe(canvas.bufferGraphics, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight, canvas.optionValue);
        }
        if (GameCanvas.musicOn) {
            canvas.bufferGraphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            // During the intro pages (phase below 5) the slide sprite's state is reset and the
            // description text is drawn at y 60.
            if (phase < 5) {
                slideSprite.state = 0;
                canvas.bufferGraphics.setColor(0);
                canvas.drawMessage(canvas.bufferGraphics, 60, 0, true);
                canvas.bufferGraphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                graphics.drawImage(background, 0, ScreenConfig.screenHeight - 32, 36);
                slideSprite.nextFrame();
            }
            // A marker appears only on pages 1, 2 and 3, at x 26, 70 and 114 (44 px apart); pages
            // 0 and 4 show none.
            if (phase == 1) {
                slideSprite.draw(canvas.bufferGraphics, 26, ScreenConfig.screenHeight - 30);
            } else if (phase == 2) {
                slideSprite.draw(canvas.bufferGraphics, 70, ScreenConfig.screenHeight - 30);
            } else if (phase == 3) {
                slideSprite.draw(canvas.bufferGraphics, 114, ScreenConfig.screenHeight - 30);
            }
        }
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
    }

    /**
     * Intro keys count only when canvas.clipReady is set. Keys 5, 7 and 15 first page through the
     * current description using dialogSelected, and only then move to the next description. In
     * play phase every key goes to onAction.
     */
    private void handleKey(int key) {
        if (phase < 5) {
            if (canvas.clipReady) {
                switch (key) {
                    case 5:
                    case 7:
                    case 15:
                        if (GameCanvas.dialogSelected < GameCanvas.messageBox.getPageCount() - 1) {
                            GameCanvas.dialogSelected++;
                            return;
                        }
                        // Reaching phase 5 ends the intro: the background is released and flags[1]
                        // is set, so initMap skips the intro from then on.
                        phase++;
                        if (phase == 5) {
                            background = null;
                            canvas.flags[1] = 1;
                            return;
                        }
                        // The next description is loaded and its scroll and page index are reset,
                        // so paging starts again from its first page.
                        GameCanvas.messageBox.setText(GameStrings.attributeDescriptions[phase]);
                        canvas.resetScroll();
                        GameCanvas.dialogSelected = 0;
                        break;
                    default:
                        break;
                }
                return;
            }
        } else if (phase == 5) {
            onAction(key);
        }
    }

    /**
     * Key releases are forwarded only in play phase; the intro pages react to presses only.
     */
    private void handleAction(int key) {
        if (phase == 5) {
            onActionRelease(key);
        }
    }

    /**
     * Runs one map tick, but only in play phase once musicOn is on. The helper calls run in a
     * fixed order: the trial, time band, bonus and special-day checks, then the move target, then
     * the world update, and the position clamp last, after the world has moved.
     */
    private void updateMap() {
        canvas.updateState((byte) 1);
        if (phase == 5) {
            if (!GameCanvas.musicOn) {
                return;
            }
            activeSprite.nextFrame();
            checkTrialEnd();
            updateTimeBand();
            updateCycleBonuses();
            checkSpecialDay();
            computeMoveTarget();
            canvas.updateWorld();
            clampPosition();
            animTimer++;
            if (animTimer > 60000) {
                animTimer = 1;
            }
            GameCanvas.playTime += 1L;
            lastTime = GameCanvas.playTime;
            // The test is true when playTime leaves a remainder of 1 mod 60, e.g. 61 or 121, so
            // stat 4 drops by 2 and stat 5 by 1 once every 60 ticks.
            if (lastTime % 60L - 1L == 0L) {
                canvas.adjustStat(4, -2);
                canvas.adjustStat(5, -1);
            }
            // Standing at posX 10 while menuState is 6 ends the map with screen 40, and sets
            // stateFlag to 1 first if it was 0.
            if (posX == 10 && menuState == 6) {
                if (GameCanvas.stateFlag == 0) {
                    GameCanvas.stateFlag = 1;
                }
                nextScreen = 40;
            }
            // hasCollect, hasSkip and hasAlert are recomputed every tick from posX and menuState,
            // e.g. posX 5 with menuState 5 sets only hasCollect; the flags are not latched.
            if (posX >= 4 && posX <= 8 && menuState == 5) {
                hasCollect = true;
            } else {
                hasCollect = false;
            }
            if (posX >= 13 && posX <= 16 && menuState == 9) {
                hasSkip = true;
            } else {
                hasSkip = false;
            }
            // The alert covers posX 3 with menuState 5 or 6; the early return only skips the reset
            // below.
            if (posX == 3 && menuState >= 5 && menuState <= 6) {
                hasAlert = true;
                return;
            }
            hasAlert = false;
        }
    }

    // Picks a random market news item and the price change it brings.
    private final void enterNews() {
        setHeroState();
        // The banner starts at screenWidth + 28, off the right edge, at stage 0 of slideNews.
        animTimer = ScreenConfig.screenWidth + 28;
        selection = null;
        selection = new byte[1];
        selection[0] = 0;
        int slot = 0;
        // The chosen index selects both the message and the price entry. Indexes 0–7 use 50–69
        // percent when randomInt(20, true) returns 0–19; 8–11 use 30–49; 12–15 use 20–39 on the
        // same basis. Even indexes up to 10, plus 13 and 14, raise the price; the rest lower it.
        phase = GameCanvas.randomInt(16, true);
        message = null;
        switch (phase) {
            case 0:
            case 2:
            case 4:
            case 6: {
                int value = 50 + GameCanvas.randomInt(20, true);
                // Integer division truncates, e.g. a priceTable entry of 200 at 60 percent gives
                // 120, and a lowering index gives -120.
                baseBonus[phase] = GameData.priceTable[phase] * value / 100;
                break;
            }
            case 1:
            case 3:
            case 5:
            case 7: {
                int value = 50 + GameCanvas.randomInt(20, true);
                baseBonus[phase] = -GameData.priceTable[phase] * value / 100;
                break;
            }
            case 8:
            case 10: {
                int value = 30 + GameCanvas.randomInt(20, true);
                baseBonus[phase] = GameData.priceTable[phase] * value / 100;
                break;
            }
            case 9:
            case 11: {
                int value = 30 + GameCanvas.randomInt(20, true);
                baseBonus[phase] = -GameData.priceTable[phase] * value / 100;
                break;
            }
            case 12:
            case 15: {
                int value = 20 + GameCanvas.randomInt(20, true);
                baseBonus[phase] = -GameData.priceTable[phase] * value / 100;
                break;
            }
            case 13:
            case 14: {
                int value = 20 + GameCanvas.randomInt(20, true);
                baseBonus[phase] = GameData.priceTable[phase] * value / 100;
                break;
            }
        }
        message = GameStrings.marketNews[phase];
        canvas.setMessage(message, 185, GameData.layoutOffsetE + 30);
        newsImage = GameCanvas.imageLoader.loadImage("NEWS");
    }

    /**
     * Redraws the frozen buffer, moves the banner one step, and dims the screen and draws the
     * banner while its x is -28 or more.
     */
    private final void drawNews(Graphics graphics) {
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
        animTimer = slideNews(animTimer, GameData.newsPath, 15);
        if (animTimer >= -28) {
            GameCanvas.dimScreen(graphics);
            graphics.drawImage(newsImage, animTimer, GameData.layoutOffsetE, 17);
            // The news text is drawn only on frames where the banner's x equals centerX exactly.
            if (animTimer == ScreenConfig.centerX) {
                graphics.setColor(0);
                canvas.drawMessage(graphics, GameData.layoutOffsetE + 30, 0, true);
            }
        }
        // At stage 4 the banner has left the screen; the start time is recorded from lastTime and
        // the screen exits to 45 or 41.
        if (selection[0] == 4) {
            startTime = lastTime;
            if (canvas.hasSaved) {
                nextScreen = 45;
            } else {
                nextScreen = 41;
            }
            newsImage = null;
        }
    }

    // Moves the news banner along its waypoints; selection[0] holds the current stage.
    private int slideNews(int x, int[] path, int speed) {
        // Stage 0 moves left until at or past path[1]; stage 1 moves right until path[2]; stage 2
        // moves left and then holds at path[3] until a key is pressed; stage 3 moves left by speed
        // + 3 (18 when speed is 15) until x drops below path[4], then stage 4 stops all movement.
        // path[0] is not read.
        if (selection[0] != 4) {
            switch (selection[0]) {
                case 0:
                    if ((x -= speed) <= path[1]) {
                        selection[0] = 1;
                    }
                    break;
                case 1:
                    if ((x += speed) >= path[2]) {
                        selection[0] = 2;
                    }
                    break;
                case 2:
                    // Stage 2 can undershoot and snap back, e.g. from x 100 with path[3] at 96 and
                    // speed 15 it steps to 85, then is set to 96 on the next call.
                    if (x <= path[3]) {
                        x = path[3];
                        break;
                    }
                    x -= speed;
                    break;
                case 3:
                    if (x >= path[4]) {
                        x -= speed + 3;
                        break;
                    }
                    selection[0] = 4;
                    break;
                default:
                    break;
            }
        }
        return x;
    }

    /**
     * Confirm keys are accepted only while the banner is holding at stage 2; they start the exit
     * slide of stage 3.
     */
    private final void handleNewsKey(int key) {
        switch (key) {
            case 5:
            case 7:
            case 15:
                if (selection[0] == 2) {
                    selection[0] = 3;
                    direction = -1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets up a two-tab shop selected by GameCanvas.highScorePage: tab 0 lists canvas.shopCounts
     * and tab 1 lists canvas.shopCosts, each translated into place names. Both tabs start at row 0
     * and phase 0.
     */
    private final void enterShop() {
        GameCanvas.dialogBox.setSize(ScreenConfig.screenWidth - 20, ScreenConfig.screenHeight - 30);
        selection = null;
        selection = new byte[2];
        cursorBytes = null;
        cursorBytes = new byte[2];
        phase = 0;
        GameCanvas.highScorePage = 0;
        isBuying = true;
        canvas.setMessage((String) null, 185, 29);
        itemCount = 0;
        buyNames = null;
        itemCounts = null;
        if (canvas.shopCounts != null) {
            itemCount = canvas.shopCounts.length;
            buyNames = new String[itemCount];
            for (int index = 0; index < itemCount; index++) {
                buyNames[index] = GameStrings.placeNames[canvas.shopCounts[index]];
            }
        }
        if (canvas.shopCosts != null) {
            itemCount = canvas.shopCosts.length;
            itemCounts = new String[itemCount];
            for (int index = 0; index < itemCount; index++) {
                itemCounts[index] = GameStrings.placeNames[canvas.shopCosts[index]];
            }
        }
        // The tab was reset to 0 above, so itemCount always ends as the length of tab 0's list, or
        // 0 if that list is null.
        if (GameCanvas.highScorePage == 0) {
            if (canvas.shopCounts != null) {
                itemCount = canvas.shopCounts.length;
                return;
            }
            itemCount = 0;
            return;
        }
        if (canvas.shopCosts != null) {
            itemCount = canvas.shopCosts.length;
            return;
        }
        itemCount = 0;
    }

    /**
     * Phase 0 draws the current tab's list, with the soft-key variant depending on whether that
     * list exists. Phase 1 shows the purchase price from the holder array and the current rate
     * from monthlyRates, indexed by the item's place id. Phase 2 shows the sale result.
     */
    private final void drawShop(Graphics graphics) {
        canvas.drawBackground(graphics, 0, 0, true);
        iconX = 0;
        iconY = 29;
        rowHeight = 22;
        canvas.drawTabs(graphics, 0, 0, isBuying, "\u5546\u5e97", "\u4f01\u4e1a", false, null, null);
        if (phase == 0) {
            iconX = ScreenConfig.centerX;
            rowHeight = 20;
            if (GameCanvas.highScorePage == 0) {
                isBuying = true;
                drawList(graphics, buyNames, iconX, iconY, rowHeight, 17, GameCanvas.highScorePage, true, true, (byte) (GameData.defaultCount - 1));
                if (canvas.shopCounts != null) {
                    canvas.drawSoftKeys(graphics, 1, 1);
                    return;
                }
                canvas.drawSoftKeys(graphics, 0, 1);
                return;
            }
            if (GameCanvas.highScorePage == 1) {
                isBuying = false;
                drawList(graphics, itemCounts, iconX, iconY, rowHeight, 17, GameCanvas.highScorePage, true, true, (byte) (GameData.defaultCount - 1));
                if (canvas.shopCosts != null) {
                    canvas.drawSoftKeys(graphics, 1, 1);
                    return;
                }
                canvas.drawSoftKeys(graphics, 0, 1);
                return;
            }
        } else {
            if (phase == 1) {
                iconX = 20;
                rowHeight = 20;
                graphics.setColor(0);
                GameCanvas.messageBox.setText("\u76ee\u524d\u7ecf\u8425\u72b6\u51b5");
                canvas.drawMessage(graphics, iconY, 16, false);
                if (GameCanvas.highScorePage == 0) {
                    if (canvas.shopCountsHolder != null) {
                        GameCanvas.drawText(graphics, 0,
                                new StringBuffer("\u8d2d\u5165\u4ef7\u683c $").append(canvas.shopCountsHolder[selection[GameCanvas.highScorePage]]).toString(), ScreenConfig.centerX,
                                iconY + 8 + rowHeight, 17, false, 0, false);
                        GameCanvas.drawText(graphics, 0,
                                new StringBuffer("\u629b\u552e\u4ef7\u683c $").append(canvas.monthlyRates[canvas.shopCounts[selection[GameCanvas.highScorePage]]])
                                .toString(), ScreenConfig.centerX, iconY + 8 + rowHeight * 2, 17, false, 0, false);
                    }
                } else if (GameCanvas.highScorePage == 1 && canvas.shopCostsHolder != null) {
                    GameCanvas.drawText(graphics, 0, new StringBuffer("\u8d2d\u5165\u4ef7\u683c $").append(canvas.shopCostsHolder[selection[GameCanvas.highScorePage]]).toString(),
                            ScreenConfig.centerX, iconY + 8 + rowHeight, 17, false, 0, false);
                    GameCanvas.drawText(graphics, 0,
                            new StringBuffer("\u629b\u552e\u4ef7\u683c $").append(canvas.monthlyRates[canvas.shopCosts[selection[GameCanvas.highScorePage]]]).toString(),
                            ScreenConfig.centerX, iconY + 8 + rowHeight * 2, 17, false, 0, false);
                }
                // The confirmation question sits at y 109, below the two price lines at y 57 and
                // 77.
                GameCanvas.drawText(graphics, 0, "\u662f\u5426\u629b\u552e?", ScreenConfig.centerX, iconY + 100 - 20, 17, false, 0, false);
                canvas.drawSoftKeys(graphics, 1, 1);
                return;
            }
            if (phase == 2) {
                if (GameCanvas.highScorePage == 0) {
                    int diff;
                    // diff is the current rate minus the purchase price: a positive diff uses
                    // sellResults[0] followed by diff, a negative one uses sellResults[1] followed
                    // by -diff (a rate of 500 against a price of 650 shows 150), and zero uses
                    // sellResults[2].
                    if ((diff = canvas.monthlyRates[canvas.shopCounts[selection[GameCanvas.highScorePage]]] - canvas.shopCountsHolder[selection[GameCanvas.highScorePage]]) > 0) {
                        GameCanvas.messageBox.setText(new StringBuffer(String.valueOf(GameStrings.sellResults[0])).append(diff).toString());
                    } else if (diff < 0) {
                        GameCanvas.messageBox.setText(new StringBuffer(String.valueOf(GameStrings.sellResults[1])).append(-diff).toString());
                    } else {
                        GameCanvas.messageBox.setText(GameStrings.sellResults[2]);
                    }
                } else {
                    int diff;
                    if ((diff = canvas.monthlyRates[canvas.shopCosts[selection[GameCanvas.highScorePage]]] - canvas.shopCostsHolder[selection[GameCanvas.highScorePage]]) > 0) {
                        GameCanvas.messageBox.setText(new StringBuffer(String.valueOf(GameStrings.sellResults[0])).append(diff).toString());
                    } else if (diff < 0) {
                        GameCanvas.messageBox.setText(new StringBuffer(String.valueOf(GameStrings.sellResults[1])).append(-diff).toString());
                    } else {
                        GameCanvas.messageBox.setText(GameStrings.sellResults[2]);
                    }
                }
                canvas.drawMessage(graphics, iconY, 0, true);
            }
        }
    }

    /**
     * Keys 2/12 and 8/18 move the row within the current tab, bounded to 0 and length - 1 without
     * wrapping. Keys 4/14 and 6/16 switch between tabs 0 and 1, clamped, and recompute itemCount.
     * Confirm keys step the phase 0 → 1 → 2 → sale. Key 3 returns to the list, or leaves the shop
     * from the list.
     */
    private final void handleShopKey(int key) {
        switch (key) {
            case 2:
            case 12:
                // Each tab keeps its own row in selection, so switching tabs keeps both cursor
                // positions.
                if (phase == 0 && selection[GameCanvas.highScorePage] > 0) {
                    selection[GameCanvas.highScorePage]--;
                    return;
                }
                break;
            case 3:
                if (phase == 0) {
                    if (canvas.hasSaved) {
                        nextScreen = 45;
                        return;
                    }
                    nextScreen = 41;
                    return;
                }
                phase = 0;
                return;
            case 4:
            case 14:
                if (phase == 0) {
                    if (GameCanvas.highScorePage > 0) {
                        GameCanvas.highScorePage--;
                    }
                    if (GameCanvas.highScorePage == 0) {
                        if (canvas.shopCounts != null) {
                            itemCount = canvas.shopCounts.length;
                            return;
                        }
                        itemCount = 0;
                        return;
                    }
                    if (canvas.shopCosts != null) {
                        itemCount = canvas.shopCosts.length;
                        return;
                    }
                    itemCount = 0;
                    return;
                }
                break;
            case 5:
            case 7:
            case 15:
                // The confirm step starts only when the current tab has a list, so the later
                // phases can index it.
                if (phase == 0) {
                    if (GameCanvas.highScorePage == 0) {
                        if (canvas.shopCounts != null) {
                            canvas.resetScroll();
                            phase = 1;
                            return;
                        }
                        break;
                    }
                    if (GameCanvas.highScorePage == 1 && canvas.shopCosts != null) {
                        canvas.resetScroll();
                        phase = 1;
                        return;
                    }
                    break;
                }
                if (phase == 1) {
                    canvas.resetScroll();
                    phase = 2;
                    return;
                }
                if (phase == 2) {
                    if (GameCanvas.highScorePage == 0) {
                        // The sale changes stat 0 by rate minus purchase price (the same diff that
                        // phase 2 displayed) before sellProperty runs, while the indexes still
                        // refer to the sold item.
                        canvas.adjustStat(0, canvas.monthlyRates[canvas.shopCounts[selection[GameCanvas.highScorePage]]] - canvas.shopCountsHolder[selection[GameCanvas.highScorePage]]);
                        canvas.sellProperty((byte) 0, canvas.shopCounts[selection[GameCanvas.highScorePage]]);
                        // The names are rebuilt from the canvas array after sellProperty, so they
                        // match whatever it now holds.
                        buyNames = null;
                        if (canvas.shopCounts != null) {
                            itemCount = canvas.shopCounts.length;
                            buyNames = new String[itemCount];
                            for (int index = 0; index < itemCount; index++) {
                                buyNames[index] = GameStrings.placeNames[canvas.shopCounts[index]];
                            }
                        }
                    } else {
                        canvas.adjustStat(0, canvas.monthlyRates[canvas.shopCosts[selection[GameCanvas.highScorePage]]] - canvas.shopCostsHolder[selection[GameCanvas.highScorePage]]);
                        canvas.sellProperty((byte) 1, canvas.shopCosts[selection[GameCanvas.highScorePage]]);
                        itemCounts = null;
                        if (canvas.shopCosts != null) {
                            itemCount = canvas.shopCosts.length;
                            itemCounts = new String[itemCount];
                            for (int index = 0; index < itemCount; index++) {
                                itemCounts[index] = GameStrings.placeNames[canvas.shopCosts[index]];
                            }
                        }
                    }
                    // The row goes back to 0 so that it stays in range of the rebuilt list.
                    selection[GameCanvas.highScorePage] = 0;
                    phase = 0;
                }
                break;
            case 6:
            case 16:
                if (phase == 0) {
                    if (GameCanvas.highScorePage < 1) {
                        GameCanvas.highScorePage++;
                    }
                    if (GameCanvas.highScorePage == 0) {
                        if (canvas.shopCounts != null) {
                            itemCount = canvas.shopCounts.length;
                            return;
                        }
                        itemCount = 0;
                        return;
                    }
                    if (canvas.shopCosts != null) {
                        itemCount = canvas.shopCosts.length;
                        return;
                    }
                    itemCount = 0;
                    return;
                }
                break;
            case 8:
            case 18:
                if (phase == 0) {
                    if (GameCanvas.highScorePage == 0) {
                        if (canvas.shopCounts != null && selection[GameCanvas.highScorePage] < canvas.shopCounts.length - 1) {
                            selection[GameCanvas.highScorePage]++;
                            return;
                        }
                        break;
                    }
                    if (GameCanvas.highScorePage == 1 && canvas.shopCosts != null && selection[GameCanvas.highScorePage] < canvas.shopCosts.length - 1) {
                        selection[GameCanvas.highScorePage]++;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drops the per-screen byte arrays; enterNews or enterShop must run again before their draw or
     * key methods read selection.
     */
    private final void clearBuffers() {
        cursorBytes = null;
        selection = null;
    }
}
