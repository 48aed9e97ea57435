/*
 * Runs a family of small modal scenes layered over the main game view: an NPC greeting, a stage
 * task hint, the final score, rest and meal prompts, a warehouse upgrade purchase, a mini-game end
 * screen, a skill interaction and a money-change notice. Each scene has a show or load method that
 * sets up text, images and the shared static phase, a paint method that usually redraws
 * canvas.bufferImage first, and a key handler. Rest and meal also have an update method and a
 * closing method. Most scenes leave by writing a screen id into nextScreen, which the caller
 * reads; the score screen sets canvas.nextScene instead. Because phase, direction, iconY and
 * rowHeight are static, each show method must reset them before its paint and key handlers run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BusinessScene {
    private GameCanvas canvas;
    public GameScreen menu;
    public int panelY;
    /**
     * Screen id requested by the active sub-scene, such as 41, 45 or 99. Handlers only write it
     * and never read it back.
     */
    public int nextScreen;
    /**
     * Sub-step of whichever sub-scene is active, shared by all of them and reset by each show
     * method. Usually 0 means the prompt or tip and 1 means the follow-up step, but showEndScreen
     * briefly uses it as a string index.
     */
    private static int phase = 0;
    private static int iconX = 0;
    private static int iconY = 0;
    private static int rowHeight = 0;
    private static int animTimer = 0;
    private static long lastTime = 0L;
    private static int cursorY = 0;
    private static int cursorIndex = 0;
    /**
     * Index of the current stage's goal in GameStrings.achievementGoals[gameYear]. When it is
     * above 0, the previous goal's unlock flag is checked.
     */
    private static byte taskIndex;
    private static byte flagByte;
    private static int lastKeyCode = -1;
    private static boolean active = false;
    private static boolean confirmed = false;
    private static int facing = -1;
    private static int maxItems = 5;
    private static int offsetX;
    private static int colCount;
    private static int focusIndex = 2;
    public boolean inDialog;
    public Level map;
    private AnimatedSprite animator;
    private AnimatedSprite[] cursors;
    private AnimatedSprite iconSprite;
    private AnimatedSprite actionBar;
    private AnimatedSprite[] listSprites;
    private int[] choiceArr;
    private byte[] choiceFlags;
    private int[][] grid;
    private boolean hasCollect;
    private boolean hasSkip;
    private boolean hasAlert;
    private static int entryIndex = 0;
    public int cursor2;
    /**
     * Money change shown by paintMoneyChange and applied once by handleMoneyKey. Its sign chooses
     * the message.
     */
    private int delta;
    private boolean blinking;
    private byte friendDelta;
    private int menuPosX;
    private int menuPosY;
    private Image[] icons;
    private Image[] backImages;
    private Image background;
    private Image cachedImage = null;
    private String message;
    private String msgText;
    private int itemCount2;
    private String[] buyNames;
    /**
     * One-byte holder for the highlighted yes/no row. Each prompt recreates it, so a new prompt
     * starts on row 0.
     */
    private byte[] selection;
    /**
     * NPC index used by initDialogScene and paintPanel. At -1, paintPanel draws nothing.
     */
    private byte lastButton = -1;
    private static int bonusLevel;
    public static byte difficulty;
    private Image[] icons2;
    private String[] menuLabels;
    private String backgroundName;
    /**
     * Screen id that the task-hint handler jumps to after its last page. At -1 it falls back to 41
     * or 45. Static, so the money and NPC handlers reset it for later scenes.
     */
    private static int direction;
    /**
     * Chooses the skill outcome: true picks action and response 0 and lets handleSkillKey add the
     * tile weight once before clearing it.
     */
    private boolean busy;

    /**
     * Sets up the NPC greeting. lastButton must already index GameStrings.npcGreetings, because it
     * is used before the switch. Values outside 0–5 keep the default Nancy portrait.
     */
    private final void initDialogScene() {
        cachedImage = null;
        setHeroState();
        // Greeting text goes into the message box, which phase 1 of paintPanel draws. The
        // social-list tip below is shown in phase 0.
        canvas.setText(GameStrings.npcGreetings[lastButton]);
        phase = 0;
        canvas.showTip("你能够在社交清单中和她互动", 185, 50);
        canvas.setScreen(GameData.screenFriend);
        byte portrait = GameData.npcNancy;
        switch (lastButton) {
            case 0: // '\0'
                portrait = GameData.npcNancy;
                break;

            case 1: // '\001'
                portrait = GameData.npcJennifer;
                break;

            case 2: // '\002'
                portrait = GameData.npcOzawa;
                break;

            case 3: // '\003'
                portrait = GameData.npcJolie;
                break;

            case 4: // '\004'
                portrait = GameData.npcLily;
                break;

            case 5: // '\005'
                portrait = GameData.npcNikki;
                break;
        }
        loadPortrait(portrait);
    }

    private final void paintPanel(Graphics graphics) {
        if (lastButton < 0) {
            return;
        }
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
        graphics.setColor(0);
        // The clip is reset to the full screen so later drawing is not cut by a clip left over
        // from earlier painting.
        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        if (phase == 0) {
            if (background != null) {
                graphics.drawImage(background, 0, ScreenConfig.screenHeight - 32, 36);
            }
            canvas.drawTip(graphics);
            return;
        }
        if (phase == 1) {
            canvas.drawMessage(graphics, 50, 0, true);
        }
    }

    /**
     * Codes 2/12 and 8/18 scroll the tip in opposite directions, but only in phase 0 once
     * canvas.slideReady is set. Confirm codes 5/7/15 first move phase 0 to 1, and a second confirm
     * leaves the scene.
     */
    private final void handleNavKey(int value) {
        switch (value) {
            case 2: // '\002'
            case 12: // '\f'
                if (phase == 0 && canvas.slideReady) {
                    GameCanvas.tipScroll = GameCanvas.tipBox.scroll(true, GameCanvas.tipScroll);
                    return;
                }
                break;

            case 8: // '\b'
            case 18: // '\022'
                if (phase == 0 && canvas.slideReady) {
                    GameCanvas.tipScroll = GameCanvas.tipBox.scroll(false, GameCanvas.tipScroll);
                    return;
                }
                break;

            case 7: // '\007'
            case 15: // '\017'
            case 5: // '\005'
                if (phase == 0) {
                    phase = 1;
                    return;
                }
                if (phase == 1) {
                    // Dropping the background keeps paintPanel from drawing it if phase ever
                    // returns to 0. Clearing direction keeps a stale task-hint target from being
                    // used later.
                    background = null;
                    if (canvas.hasSaved)
                        nextScreen = 45;
                    else
                        nextScreen = 41;
                    direction = -1;
                }
                break;
        }
    }

    /**
     * Sets phase to 1 only when taskIndex > 0 and the previous goal is not unlocked. With
     * taskIndex 0, or a met goal, the current goal's hint is shown straight away.
     */
    private final void showTaskHint() {
        phase = 0;
        // A missed goal in the previous stage costs reputation
        if (taskIndex > 0)
            if (!GameCanvas.unlocked[taskIndex - 1])
                phase = 1;
            else
                phase = 0;
        if (phase == 1)
            canvas.showTip("上阶段的任务未能按时完成,扣5点声望", 185, 50);
        else
        if (phase == 0)
            canvas.showTip((new StringBuffer()).append("-|-任务提示/n").append(GameStrings.achievementGoals[GameCanvas.gameYear][taskIndex]).toString(), 185, 50);
        canvas.setScreen(GameData.screenMission);
    }

    /**
     * Mode 3 is set on every frame before the message is drawn, so the task screen keeps that
     * canvas mode even if something else changes it between frames.
     */
    private final void paintTask(Graphics graphics) {
        canvas.setMode((byte) 3);
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
        graphics.setColor(0xff0000);
        canvas.drawMessage(graphics, 60, 0, true);
    }

    /**
     * In phase 1 a confirm applies the 5-point reputation loss with addStat(1, -5) and swaps in
     * the goal tip. In phase 0, once clipReady, each confirm moves dialogSelected one page
     * forward. After the last page (index pageCount()-1) it goes to direction if set, otherwise to
     * 45 when hasSaved or 41 when not.
     */
    private final void handleMenuKey(int value) {
        switch (value) {
            case 7: // '\007'
            case 15: // '\017'
            case 5: // '\005'
                if (phase == 1) {
                    phase = 0;
                    canvas.addStat(1, -5);
                    canvas.showTip((new StringBuffer()).append("-|-任务提示/n").append(GameStrings.achievementGoals[GameCanvas.gameYear][taskIndex]).toString(), 185, ScreenConfig.screenHeight >> 3);
                    return;
                }
                if (canvas.clipReady) {
                    // Example: with 3 pages, dialogSelected steps 0→1→2, and the confirm after
                    // that leaves the screen.
                    if (GameCanvas.dialogSelected < GameCanvas.messageBox.pageCount() - 1) {
                        GameCanvas.dialogSelected++;
                        return;
                    }
                    if (direction != -1) {
                        nextScreen = direction;
                        return;
                    }
                    if (!canvas.hasSaved)
                        nextScreen = 41;
                    else
                        nextScreen = 45;
                }
                break;
        }
    }

    /**
     * Builds the ending screen with integer division. For example, money 25000, moodLevel 12 and
     * skillLevel 35 give 2 + 2 + 3 = 7.
     */
    private final void showScore() {
        phase = 0;
        message = null;
        canvas.score = canvas.money / 10000 + canvas.moodLevel / 5 + canvas.skillLevel / 10;
        message = (new StringBuffer()).append("成功指数:").append(canvas.score).append("/n").append(GameStrings.endingMessages[0]).toString();
        cachedImage = null;
        cachedImage = GameCanvas.imageLoader.load("bg_beijing");
        canvas.resetView();
        GameCanvas.tickCounter = 0;
        canvas.setScreen(GameData.screenWin);
        iconX = 10;
        iconY = 10;
        // The message box gets a 10-pixel margin on every side. On a 240-wide screen that makes it
        // 220 wide. rowHeight is reused as the y offset where the text is drawn.
        GameCanvas.messageBox.setSize(ScreenConfig.screenWidth - iconX * 2, ScreenConfig.screenHeight - iconY * 2);
        GameCanvas.messageBox.setText(message);
        rowHeight = iconY;
        canvas.resetScroll();
        // The page index restarts at 0 so the text is shown from its first page.
        GameCanvas.dialogSelected = 0;
        loadPortrait(GameData.npcBarWaiter);
    }

    /**
     * tickCounter counts painted frames from the 0 set in showScore. The panel and text appear
     * from the 12th frame, once the counter passes 10, and the text only when clipReady.
     */
    private final void paintScore(Graphics graphics) {
        canvas.setMode((byte) 1);
        if (cachedImage != null)
            graphics.drawImage(cachedImage, 0, 0, 0);
        canvas.drawFrame(graphics);
        if (GameCanvas.tickCounter > 10) {
            graphics.setColor(0xff0000);
            canvas.drawPanel(graphics, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            if (canvas.clipReady)
                GameCanvas.messageBox.paint(graphics, iconX, rowHeight, 0, false);
        }
        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        // Drawn with BOTTOM|LEFT at the screen's bottom edge after the clip is reset, so it covers
        // the whole width.
        graphics.drawImage(background, 0, ScreenConfig.screenHeight, 36);
        GameCanvas.tickCounter++;
    }

    /**
     * A confirm ends the session: it submits the score computed in showScore, clears the canvas
     * visibility and loaded flags, releases this scene's resources and hands control to scene 5
     * through canvas.nextScene.
     */
    private final void handleResultKey(int value) {
        switch (value) {
            case 7: // '\007'
            case 15: // '\017'
            case 5: // '\005'
                canvas.submitScore(canvas.score);
                GameCanvas.visible = false;
                GameCanvas.wasLoaded = false;
                background = null;
                releaseAll();
                cachedImage = null;
                canvas.nextScene = 5;
                break;
        }
    }

    /**
     * Resets the rest timer and builds a new selection, so row 0 is highlighted. The question goes
     * into tipBox.state, which paintRestMenu draws as the title.
     */
    private final void showRestPrompt() {
        phase = 0;
        animTimer = 0;
        selection = null;
        selection = new byte[1];
        GameCanvas.tipBox.setText("要休息吗?");
        canvas.showTip(GameStrings.restTips[0], 185, 50);
    }

    /**
     * flags[2] at 0 shows the intro message instead of the menu. Phase 0 draws the title at y 35
     * and the two options at 55 and 75, each centred with anchor 17 (TOP|HCENTER). Phase 1 draws
     * the resting animation with clock and overlay.
     */
    private final void paintRestMenu(Graphics graphics) {
        if (canvas.flags[2] == (byte) 0) {
            graphics.setColor(0);
            graphics.drawImage(canvas.bufferImage, 0, 0, 0);
            canvas.drawMessage(graphics, 30, 0, true);
            return;
        }
        if (phase == 0) {
            graphics.drawImage(canvas.bufferImage, 0, 0, 0);
            canvas.fillBox(graphics, 0xff, 30, 30, ScreenConfig.screenWidth - 60, 70, 0);
            iconY = 35;
            rowHeight = 20;
            int listY = iconY + rowHeight;
            GameCanvas.drawOption(graphics, 0, GameCanvas.tipBox.state, ScreenConfig.centerX, iconY, 17, false, ScreenConfig.screenWidth, false);
            int unusedIndex = 0;
            for (int row = 0; row < GameStrings.yesNoOptions.length; row++) {
                boolean selected;
                if (row == selection[0])
                    selected = true;
                else
                    selected = false;
                GameCanvas.drawOption(graphics, 0, GameStrings.yesNoOptions[row], ScreenConfig.centerX, listY + row * rowHeight, 17, selected, ScreenConfig.screenWidth - 66, false);
            }

            return;
        }
        if (phase == 1) {
            drawScene(graphics, 0);
            drawClock(graphics);
            drawOverlay(graphics);
        }
    }

    /**
     * Input is ignored while phase 1 plays the rest animation. The first confirm after the intro
     * sets flags[2] to 1 once clipReady, so the menu shows on this and later visits while the flag
     * stays set. Choosing row 0 starts resting at 110,90 with animation 14. Any other row leaves
     * to 45.
     */
    private final void handleRestMenuKey(int value) {
        if (phase == 1)
            return;
        switch (value) {
            case 7: // '\007'
            case 15: // '\017'
            case 5: // '\005'
                if (canvas.flags[2] == 0) {
                    if (canvas.clipReady) {
                        canvas.flags[2] = 1;
                        phase = 0;
                        return;
                    }
                    break;
                }
                if (selection[0] == 0) {
                    phase = 1;
                    setAnimation(14);
                    canvas.playerX = 110;
                    canvas.playerY = 90;
                    return;
                } else {
                    nextScreen = 45;
                    break;
                }

            case 2: // '\002'
            case 8: // '\b'
            case 12: // '\f'
            case 18: // '\022'
                // Every code in this group steps the same way. With two options, 1→0 and 0→-1→1,
                // so each press toggles the row.
                if (canvas.flags[2] == 1) {
                    selection[0]--;
                    if (selection[0] < 0) {
                        selection[0] = 1;
                        return;
                    }
                }
                break;
        }
    }

    /**
     * Each tick in phase 1 adds 8 to animTimer and to playTime. After 60 ticks animTimer reaches
     * 480, adds 20 to stat 5 and 10 to stat 6, and leaves to 45. lastTime mirrors the clock each
     * tick.
     */
    private final void updateRest() {
        if (phase == 0)
            return;
        animator.advance();
        animTimer += 8;
        GameCanvas.playTime += 8L;
        lastTime = GameCanvas.playTime;
        if (animTimer >= 480) {
            canvas.addStat(5, 20);
            canvas.addStat(6, 10);
            nextScreen = 45;
        }
    }

    /**
     * The selection array is dropped. Only when resting had started (phase not 0) is the animator
     * returned to animation 3 at 120,110.
     */
    private final void startRest() {
        selection = null;
        if (phase != 0) {
            setAnimation(3);
            canvas.playerX = 120;
            canvas.playerY = 110;
        }
    }

    /**
     * Same pattern as the rest prompt, except the question is stored in dialogBox and tickCounter
     * is cleared for the cooking timer.
     */
    private final void showMealPrompt() {
        phase = 0;
        GameCanvas.dialogBox.setText("烹饪就餐吗?");
        animTimer = 0;
        selection = null;
        selection = new byte[1];
        GameCanvas.tickCounter = 0;
        canvas.showTip(GameStrings.restTips[1], 185, 50);
    }

    /**
     * Same layout as paintRestMenu but gated by flags[3]. Its phase 1 view is also the shared
     * scene, clock and overlay drawing.
     */
    private final void paintMealMenu(Graphics graphics) {
        if (canvas.flags[3] == (byte) 0) {
            graphics.drawImage(canvas.bufferImage, 0, 0, 0);
            graphics.setColor(0);
            canvas.drawMessage(graphics, 50, 0, true);
            return;
        }
        if (phase == 0) {
            graphics.drawImage(canvas.bufferImage, 0, 0, 0);
            canvas.fillBox(graphics, 0xff, 30, 30, ScreenConfig.screenWidth - 60, 70, 0);
            iconY = 35;
            rowHeight = 20;
            int listY = iconY + rowHeight;
            GameCanvas.drawOption(graphics, 0, GameCanvas.dialogBox.state, ScreenConfig.centerX, iconY, 17, false, ScreenConfig.screenWidth, false);
            int unusedIndex = 0;
            for (int row = 0; row < GameStrings.yesNoOptions.length; row++) {
                boolean selected;
                if (row == selection[0])
                    selected = true;
                else
                    selected = false;
                GameCanvas.drawOption(graphics, 0, GameStrings.yesNoOptions[row], ScreenConfig.centerX, listY + row * rowHeight, 17, selected, ScreenConfig.screenWidth - 66, false);
            }

            return;
        }
        if (phase == 1) {
            drawScene(graphics, 0);
            drawClock(graphics);
            drawOverlay(graphics);
        }
    }

    /**
     * When flags[3] is 1, row 0 starts cooking: it resets both timers, plays animation 15 at
     * 239,159 and sets phase 1. Any other row leaves to 45. While flags[3] is 0, a confirm only
     * sets the flag, and only once clipReady.
     */
    private final void handleMealMenuKey(int value) {
        if (phase == 1)
            return;
        switch (value) {
            case 7: // '\007'
            case 15: // '\017'
            case 5: // '\005'
                if (canvas.flags[3] == 1) {
                    if (selection[0] == 0) {
                        phase = 1;
                        animTimer = 0;
                        setAnimation(15);
                        GameCanvas.tickCounter = 0;
                        canvas.playerX = 239;
                        canvas.playerY = 159;
                        return;
                    }
                    nextScreen = 45;
                    return;
                }
                if (canvas.clipReady)
                    canvas.flags[3] = 1;
                break;

            case 2: // '\002'
            case 8: // '\b'
            case 12: // '\f'
            case 18: // '\022'
                if (canvas.flags[3] == 1) {
                    selection[0]--;
                    if (selection[0] < 0) {
                        selection[0] = 1;
                        return;
                    }
                }
                break;
        }
    }

    /**
     * In phase 1, the first 50 ticks only run the cooking animation. From tick 51 the eating
     * animation 16 at 210,168 is set on every tick and animTimer and playTime grow by 2. animTimer
     * reaches 90 on tick 95, which adds 20 to stat 4 and leaves to 45. In phase 0 animTimer just
     * counts up and is reset when cooking starts.
     */
    private final void updateMeal() {
        if (phase == 1) {
            animator.advance();
            GameCanvas.tickCounter++;
            if (GameCanvas.tickCounter > 50) {
                setAnimation(16);
                canvas.playerX = 210;
                canvas.playerY = 168;
                animTimer += 2;
                GameCanvas.playTime += 2L;
                lastTime = GameCanvas.playTime;
                if (animTimer >= 90) {
                    canvas.addStat(4, 20);
                    nextScreen = 45;
                    return;
                }
            }
        } else {
            animTimer++;
        }
    }

    /**
     * Drops the selection and, if cooking had begun, puts the animator back on animation 3 without
     * moving the player.
     */
    private final void endMeal() {
        selection = null;
        if (phase == 1)
            setAnimation(3);
    }

    /**
     * Fills the prompt from the entry after the current level. The jackpotValues entry is the cost
     * and the baseWages entry is the capacity, the same values handleShopKey uses. At the last
     * level the message stays null and that null goes to both the tip and tipBox.
     */
    private final void showUpgradePrompt() {
        int pos = 0;
        phase = 0;
        selection = null;
        selection = new byte[1];
        message = null;
        if (GameCanvas.levelIndex + 1 < GameData.jackpotValues.length) {
            // Fill in the cost (#) and the new capacity (X)
            message = "花费 $# 将仓库扩大到 X?";
            pos = message.indexOf("#");
            // Each placeholder character is cut out and replaced. With a cost of 5000, the "$#"
            // part becomes "$5000".
            message = (new StringBuffer()).append(message.substring(0, pos)).append(GameData.jackpotValues[GameCanvas.levelIndex + 1]).append(message.substring(pos + 1)).toString();
            pos = message.indexOf("X");
            message = (new StringBuffer()).append(message.substring(0, pos)).append(GameData.baseWages[GameCanvas.levelIndex + 1]).append(message.substring(pos + 1)).toString();
        }
        canvas.showTip(message, 185, 50);
        GameCanvas.tipBox.setSize(ScreenConfig.screenWidth - 60, 80);
        GameCanvas.tipBox.setText(message);
    }

    /**
     * Phase 0 draws a box at y 30, the prompt lines just above it, and the yes/no rows at 90 and
     * 110, three row heights down. Any other phase shows the not-enough-money text.
     */
    private final void paintShopMenu(Graphics graphics) {
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
        if (canvas.flags[4] == (byte) 0) {
            graphics.setColor(0);
            GameCanvas.messageBox.setText(GameStrings.restTips[2]);
            canvas.drawMessage(graphics, 55, 0, true);
            return;
        }
        if (phase == 0) {
            iconY = 30;
            canvas.fillBox(graphics, 0xff, 30, iconY, ScreenConfig.screenWidth - 60, 100, 0);
            GameCanvas.tipBox.paintLines(graphics, 30, iconY - 5, 0, 0, false);
            rowHeight = 20;
            int listY = iconY + rowHeight * 3;
            int unusedIndex = 0;
            for (int row = 0; row < GameStrings.yesNoOptions.length; row++) {
                boolean selected;
                if (row == selection[0])
                    selected = true;
                else
                    selected = false;
                GameCanvas.drawOption(graphics, 0, GameStrings.yesNoOptions[row], ScreenConfig.centerX, listY + row * rowHeight, 17, selected, ScreenConfig.screenWidth - 66, false);
            }

            return;
        } else {
            GameCanvas.messageBox.setText("你的金钱不够");
            canvas.drawMessage(graphics, 55, 0, true);
            return;
        }
    }

    /**
     * Codes 2/8/12/18 toggle the highlighted row. Code 3 leaves, but only once the intro flag
     * flags[4] is set. The first confirm sets flags[4] once clipReady.
     */
    private final void handleShopKey(int value) {
        switch (value) {
            case 2: // '\002'
            case 8: // '\b'
            case 12: // '\f'
            case 18: // '\022'
                selection[0]--;
                if (selection[0] < 0) {
                    selection[0] = 1;
                    return;
                }
                break;

            case 3: // '\003'
                if (canvas.flags[4] == 1)
                    nextScreen = 45;
                break;

            case 7: // '\007'
            case 15: // '\017'
            case 5: // '\005'
                if (canvas.flags[4] == 0) {
                    if (canvas.clipReady) {
                        canvas.flags[4] = 1;
                        return;
                    }
                    break;
                }
                if (phase == 0) {
                    if (selection[0] == 0) {
                        // levelIndex is raised before the cost is charged, so
                        // jackpotValues[levelIndex] is the same price that was just checked.
                        // bonusLevel becomes the capacity named in the prompt.
                        if (GameCanvas.levelIndex + 1 < GameData.jackpotValues.length) {
                            if (canvas.money >= GameData.jackpotValues[GameCanvas.levelIndex + 1]) {
                                GameCanvas.levelIndex++;
                                canvas.addStat(0, -GameData.jackpotValues[GameCanvas.levelIndex]);
                                bonusLevel = GameData.baseWages[GameCanvas.levelIndex];
                                nextScreen = 45;
                                return;
                            }
                            // The warning is written to tipBox, but phase 1 of paintShopMenu shows
                            // its own message; the next confirm in phase 1 leaves.
                            GameCanvas.tipBox.setText("你的金钱不够");
                            phase = 1;
                            return;
                        }
                        break;
                    }
                    nextScreen = 45;
                    return;
                }
                if (phase == 1) {
                    nextScreen = 45;
                    return;
                }
                break;
        }
    }

    /**
     * An existing GameScreen is reused: state 100 is set and nextState is pointed back at its
     * lastState. Otherwise a new one is built with this scene as its owner.
     */
    private final void showMenu() {
        if (menu != null) {
            menu.state = 100;
            menu.nextState = menu.lastState;
        } else {
            menu = new GameScreen(canvas, this);
        }
    }

    /**
     * The player position is saved in menuPosX/Y. Without inDialog it greets with the "欢迎来 X"
     * template, cutting at the X and appending msgText. With inDialog it shows the prize score in
     * the tip and a play-again question.
     */
    private final void showEndScreen() {
        phase = 0;
        menuPosX = canvas.playerX;
        menuPosY = canvas.playerY;
        canvas.showTip(GameStrings.miniGameTips[difficulty], 185, 50);
        message = null;
        if (!inDialog)
        {
            String welcome = "欢迎来 X";
            // phase holds the position of "X" only for the substring. It is set back to 0 below,
            // so this temporary value never reaches paint or key handling.
            phase = welcome.indexOf("X");
            message = (new StringBuffer()).append(welcome.substring(0, phase)).append(msgText).toString();
        } else {
            message = "再接再厉,再玩一次?";
            canvas.showTip((new StringBuffer()).append("游戏获得奖金/n$").append(GameScreen.score).toString(), 185, 50);
        }
        canvas.setText(message);
        phase = 0;
        canvas.resetScroll();
        cachedImage = GameCanvas.imageLoader.load(backgroundName);
    }

    /**
     * In phase 0, the message is drawn only when inDialog is set, without its final flag, and the
     * tip is drawn over it. Phase 1 draws the message alone. The background image sits 15 pixels
     * above the bottom with anchor 36.
     */
    private final void paintEndScreen(Graphics graphics) {
        clearScreen(graphics);
        canvas.drawStatus(graphics);
        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        if (phase == 0) {
            if (inDialog)
                canvas.drawMessage(graphics, 60, 0, false);
            canvas.drawTip(graphics);
        } else {
            canvas.drawMessage(graphics, 60, 0, true);
        }
        if (cachedImage != null)
            graphics.drawImage(cachedImage, 0, ScreenConfig.screenHeight - 15, 36);
        canvas.drawSoftKeys(graphics, 1, 1);
    }

    /**
     * Codes 5/15 in phase 0 wait for slideReady, clear inDialog and move to phase 1. They also
     * request screen 99 at once if clipReady is already set. In phase 1 they page through the
     * message and then request 99. Code 3 releases the GameScreen left by a dialog and goes to 41;
     * in phase 1 it first waits for clipReady.
     */
    private final void handleEndKey(int value) {
        switch (value) {
            case 5: // '\005'
            case 15: // '\017'
                if (phase == 0) {
                    if (canvas.slideReady) {
                        if (inDialog) {
                            inDialog = false;
                            if (canvas.clipReady)
                                nextScreen = 99;
                        }
                        phase = 1;
                        return;
                    }
                    break;
                }
                if (phase == 1 && canvas.clipReady) {
                    if (GameCanvas.dialogSelected < GameCanvas.messageBox.pageCount() - 1) {
                        GameCanvas.dialogSelected = GameCanvas.messageBox.scroll(false, GameCanvas.dialogSelected);
                        return;
                    }
                    nextScreen = 99;
                }
                break;

            case 7: // '\007'
                if (canvas.clipReady) {
                    nextScreen = 99;
                    return;
                } else if (phase == 0) {
                    nextScreen = 99;
                    return;
                }
                break;

            case 3: // '\003'
                if (phase == 1 && !canvas.clipReady)
                    return;
                if (inDialog) {
                    menu.release();
                    menu = null;
                    inDialog = false;
                }
                nextScreen = 41;
                break;
        }
    }

    /**
     * Only drops references so the images and labels can be garbage collected.
     */
    private final void releaseImages2() {
        icons2 = null;
        menuLabels = null;
        cachedImage = null;
    }

    /**
     * The existing sprite is passed to create together with id 34. busy picks both the sprite
     * action and the response text, index 0 when busy and 1 otherwise.
     */
    private final void loadSkill() {
        iconSprite = AnimatedSprite.create(iconSprite, (short)34);
        if (busy) {
            iconSprite.setAction(0, false);
            canvas.setText(GameStrings.responses[0]);
        } else {
            iconSprite.setAction(1, false);
            canvas.setText(GameStrings.responses[1]);
        }
        cachedImage = GameCanvas.imageLoader.load(backgroundName);
    }

    /**
     * The sprite is painted and then advanced, so it moves one step per painted frame. The
     * background and tip are drawn after the clip reset.
     */
    private final void paintSkillPanel(Graphics graphics) {
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
        if (iconSprite != null) {
            iconSprite.paint(graphics, ScreenConfig.centerX, 50);
            iconSprite.animate();
        }
        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        if (cachedImage != null)
            graphics.drawImage(cachedImage, 0, ScreenConfig.screenHeight - 32, 36);
        canvas.drawTip(graphics);
    }

    /**
     * Acts only when the sprite's status is 1. It looks for the saveSlots row whose column 0
     * equals itemCount2, and if several match, the last one wins. Column 6 gives the owned index
     * and column 5 the weight column.
     */
    private final void handleSkillKey(int value) {
        switch (value) {
            case 5: // '\005'
            case 7: // '\007'
            case 15: // '\017'
                if (iconSprite.status == 1) {
                    byte ownedIndex = -1;
                    byte weightCol = -1;
                    int slotIndex = -1;
                    for (int slot = 0; slot < GameCanvas.saveSlots.length; slot++)
                        if (GameCanvas.saveSlots[slot][0] == itemCount2) {
                            ownedIndex = GameCanvas.saveSlots[slot][6];
                            weightCol = GameCanvas.saveSlots[slot][5];
                            slotIndex = slot;
                        }

                    if (ownedIndex > -1 && weightCol > -1 && slotIndex > -1) {
                        if (busy) {
                            // The gain comes from tileWeights, indexed by the owned count and the
                            // weight column. Because busy is cleared right after, it is added once
                            // per outcome.
                            canvas.ownedIds[ownedIndex] += GameData.tileWeights[canvas.ownedCounts[ownedIndex]][weightCol];
                            busy = false;
                        }
                        GameCanvas.achievements[canvas.ownedCounts[ownedIndex]] = 1;
                        // Capped at 100. For example, 90 plus a weight of 25 gives 115, which is
                        // stored as 100.
                        if (canvas.ownedIds[ownedIndex] > 100)
                            canvas.ownedIds[ownedIndex] = 100;
                        // The matched row is blanked to -1 in every column, so it no longer
                        // matches itemCount2 on a later press.
                        for (int slot = 0; slot < GameCanvas.saveSlots[slotIndex].length; slot++)
                            GameCanvas.saveSlots[slotIndex][slot] = -1;

                        canvas.ownedValues[slotIndex] = -10080L;
                    }
                    startInteraction();
                }
                break;
        }
    }

    /**
     * Releases the sprite only if one exists, then clears both references so a later loadSkill
     * starts from null.
     */
    private final void disposeSkill() {
        if (iconSprite != null)
            iconSprite.release();
        iconSprite = null;
        cachedImage = null;
    }

    private final void showBlankPrompt() {
        setHeroState();
        canvas.showTip((String)null, 185, 50);
    }

    /**
     * The message is rebuilt every frame from delta, and both branches print a non-negative
     * number. A delta of -300 uses sellResults[1] followed by 300, and a delta of 0 also takes the
     * second branch.
     */
    private final void paintMoneyChange(Graphics graphics) {
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
        if (delta > 0)
            GameCanvas.messageBox.setText((new StringBuffer()).append(GameStrings.sellResults[0]).append(delta).toString());
        else
            GameCanvas.messageBox.setText((new StringBuffer()).append(GameStrings.sellResults[1]).append(-delta).toString());
        graphics.setColor(0);
        canvas.drawMessage(graphics, 50, 0, true);
    }

    /**
     * Keys are ignored until clipReady. A confirm adds delta to stat 0 and leaves to 45 when
     * hasSaved or to 41 otherwise. It also clears the static direction so the task-hint handler
     * does not jump to an old target.
     */
    private final void handleMoneyKey(int value) {
        if (!canvas.clipReady)
            return;
        switch (value) {
            case 5: // '\005'
            case 7: // '\007'
            case 15: // '\017'
                canvas.addStat(0, delta);
                direction = -1;
                if (canvas.hasSaved)
                    nextScreen = 45;
                else
                    nextScreen = 41;
                break;
        }
    }
}
