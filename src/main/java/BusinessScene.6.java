/*
 * Runs two screens of a scene: a trip menu and a trade screen. Both keep their progress in the
 * static phase field. On the trip menu, paintTripMenu draws by phase and handleKeyAction3 moves
 * phase from 0 (pick a duration) to 1 or 2 (pick a destination), and then to 3 or 4 (paid
 * animation) or to 5 (not enough canvas.money). On the trade screen, initTrade rolls the city's
 * prices into counts and builds the row texts. onNavigate then steps phase through 0 (pick a row),
 * 1 (quantity in listOffset) and 2 (confirm), and applies the trade, while paintTradeScreen draws
 * from the same fields. initTrade must run before the other trade methods, because it allocates
 * selection and colorBuf; clearStage and releaseData drop those references again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game scene handler with travel and trade screens.
 */
public final class BusinessScene {
    /**
     * Every drawing helper, flag, stat change and canvas.money check in this class goes through
     * this canvas.
     */
    private GameCanvas canvas;


    public int panelY;

    /**
     * Screen to switch to next.
     */
    public int nextScreen;

    /**
     * Static, so the trip menu and the trade screen share one step value: the trip menu uses 0 to
     * 5 and the trade screen uses 0 to 2, and each resets it on entry.
     */
    private static int phase = 0;

    /**
     * On the trip menu this is the x of the option list as it slides in from the right;
     * paintTradeScreen resets it to 0 and uses it as the list's left offset.
     */
    private static int iconX = 0;
    private static int iconY = 0;
    /**
     * Copied from GameCanvas.lineHeight at the end of initTrade.
     */
    private static int rowHeight = 0;

    /**
     * Frame counter of the travel animation.
     */
    private static int frameCounter = 0;
    /**
     * Receives GameCanvas.playTime right after a phase 1 trip is paid for; phase 2 trips don't
     * update it.
     */
    private static long lastTime = 0;

    private static int tickCount = 0;
    private static int tickLimit = 0;
    private static int tickMode = 0;

    private static int cursorY = 0;
    private static int focusIndex = 2;


    private AnimatedSprite iconSprite;
    /**
     * Animation played during trip phase 3, started by setAction(0, true) on confirm and released
     * by clearStage.
     */
    private AnimatedSprite leftPanel;
    /**
     * Same role as leftPanel, but for trip phase 4.
     */
    private AnimatedSprite extraSprite;

    private AnimatedSprite actionBar;
    public int cursor2;
    /**
     * Source images indexed by GameData status constants; icons2 slots are filled from it.
     */
    private Image[] icons;


    /**
     * Drawn along the bottom edge of the trip menu during phases 0 to 2; clearStage drops it.
     */
    private Image background;
    /**
     * Set once the stage reward has been granted.
     */
    private boolean finished;

    /**
     * Text message displayed to the player.
     */
    private String message;
    /**
     * Prefix of the phase 1 and 2 message; the offer amount for the highlighted option is appended
     * to it.
     */
    private String cityName;
    /**
     * Parallel to itemCounts, with one row per list entry. On page 0 each row is a goods name; on
     * page 1 it is the name followed by " x" and the held count.
     */
    private String[] buyNames;
    /**
     * Second column of the list: the local price from counts on page 0, or the shopItemIds value
     * on page 1.
     */
    private String[] itemCounts;
    /**
     * Per-city price rows, indexed [cityIndex][i] in step with GameData.regionIds[cityIndex][i].
     * initTrade overwrites the row with fresh prices unless the city is blocked.
     */
    private int[][] counts;
    /**
     * When true for a city, initTrade clears it, sets flags for that city and unblocks it, so that
     * visit rolls new prices.
     */
    private boolean[] enabledFlags;
    /**
     * Set when the player backs out of phase 0; while it stays set, initTrade keeps the old counts
     * row instead of rolling new prices.
     */
    private boolean[] blockedFlags;
    private boolean[] flags;
    /**
     * Payout of a page 1 sale: unit price times quantity, added through stat 0 on the final
     * confirm.
     */
    private int counterA = 0;
    /**
     * Profit of a page 1 sale, (unit price − shopItemIds value) × quantity; only a positive value
     * is added to GameCanvas.tradeProfit.
     */
    private int counterB = 0;

    /**
     * On page 1 this holds the unit price a held item sells for in this city. It is shown on the
     * confirm panel and used to compute counterA and counterB.
     */
    private int delayTicks = 0;

    /**
     * Per goods kind, an amount added to every rolled price of that kind.
     */
    private int[] baseBonus;
    /**
     * One byte per page holding the selected row. The trip menu also writes 0 or 1 to slot 0 to
     * pick the row of GameData.offerAmounts and offerChances.
     */
    private byte[] selection;
    private byte[] cursorBytes;
    /**
     * Number of rows on the current page; it keeps selection inside 0..itemCount−1 when moving
     * down.
     */
    private int itemCount = 0;
    /**
     * Row into GameData.regionIds, counts and the three per-city flag arrays.
     */
    private int cityIndex = 0;
    /**
     * Set only when a phase 2 trip is bought with cursor 0.
     */
    private static boolean sixHourFlag = false;
    /**
     * Amount applied through changeStat(2, ...) on every bought trip.
     */
    private static int baseX;

    /**
     * Quantity chosen in trade phase 1, kept between 0 and the maximum the confirm step allowed.
     */
    private int listOffset = 0;
    /**
     * colorBuf[0] holds the maximum buy quantity worked out on the phase 0 confirm.
     */
    private int[] colorBuf = null;
    /**
     * Capacity limit shown as shopCount/bonusLevel; a buy can't push GameCanvas.shopCount beyond
     * it.
     */
    private static int bonusLevel;
    /**
     * Mirrors the page: paintTradeScreen sets it true on page 0 and false on page 1, and the tab
     * header reads it.
     */
    private boolean isBuying;
    /**
     * Becomes true when the option list finishes sliding in; handleKeyAction3 ignores keys until
     * then, once the intro is dismissed.
     */
    private boolean animDone;
    /**
     * Highlighted trip option. It is an index into icons2 and menuLabels, and the column of the
     * offer tables.
     */
    private static int cursor = 0;

    /**
     * Four option slots passed to drawOptionList; a slot left null is just not filled here.
     */
    private Image[] icons2;
    /**
     * Labels matching icons2 slot for slot.
     */
    private String[] menuLabels;

    /*
     * Paints the trip menu screen (four options with plates and
     * scrollable list).
     */
    private final void paintTripMenu(Graphics g) {

        // flags[5] stays 0 until the intro plate has been dismissed
        if (canvas.flags[5] == 0) {

            // Until the intro is dismissed, only the buffered frame and intro plate 0 are drawn.
            g.drawImage(canvas.bufferImage, 0, 0, 0);

            canvas.drawPlate(g, 54 - 4, 0, true);
        } else {
            // After the intro, each paint first clears the screen and redraws the overlay, then
            // draws the content for the current phase.
            clearScreen(g);
            canvas.drawOverlay(g);
            // Phase 0 fills only slots 0 and 3; handleKeyAction3 maps cursor 0 to phase 1 and
            // cursor 3 to phase 2.
            if (phase == 0) {
                if (icons2 != null) {
                    icons2 = null;
                    icons2 = new Image[4];
                    if (icons2[0] == null)
                        icons2[0] = icons[GameData.statusRoundTravel5];
                    if (icons2[3] == null)
                        icons2[3] = icons[GameData.statusRoundTravel10];
                }
                if (menuLabels != null) {
                    menuLabels = null;
                    menuLabels = new String[4];
                    if (menuLabels[0] == null)
                        menuLabels[0] = "旅游5天";
                    if (menuLabels[3] == null)
                        menuLabels[3] = "旅游10天";
                }
                message = "选择假期时间";

                canvas.drawPanel(g, 1, 1);
            } else {

                // Phases 1 and 2 rebuild all four slots on every paint with the same travel icon;
                // only the label set depends on the phase.
                if ((phase == 1) || (phase == 2)) {
                    icons2 = null;
                    icons2 = new Image[4];
                    if (icons2[0] == null)
                        icons2[0] = icons[GameData.statusTravel];
                    if (icons2[2] == null)
                        icons2[2] = icons[GameData.statusTravel];
                    if (icons2[1] == null)
                        icons2[1] = icons[GameData.statusTravel];
                    if (icons2[3] == null)
                        icons2[3] = icons[GameData.statusTravel];
                    menuLabels = null;
                    menuLabels = new String[4];

                    if (phase == 1) {
                        if (menuLabels[0] == null)
                            menuLabels[0] = "香港";
                        if (menuLabels[3] == null)
                            menuLabels[3] = "上海";
                        if (menuLabels[1] == null)
                            menuLabels[1] = "西藏";
                        if (menuLabels[2] == null)
                            menuLabels[2] = "海南";
                    } else {
                        if (menuLabels[0] == null)
                            menuLabels[0] = "埃及";
                        if (menuLabels[3] == null)
                            menuLabels[3] = "马尔代夫";
                        if (menuLabels[1] == null)
                            menuLabels[1] = "法国";
                        if (menuLabels[2] == null)
                            menuLabels[2] = "夏威夷";
                    }
                    // For example, cursor 3 in phase 2 (selection[0] = 1) shows cityName followed
                    // by GameData.offerAmounts[1][3].
                    if (cityName != null) {
                        message = new StringBuffer(String.valueOf(cityName)).append(GameData.offerAmounts[selection[0]][cursor]).toString();
                    }
                    canvas.drawPanel(g, 1, 1);
                } else if (phase == 3) {
                    // Each paint draws and advances the sprite once. frameCounter starts at 0 on
                    // confirm, so on the 26th paint it reaches 26 > 25 and nextScreen becomes 41.
                    if (leftPanel != null) {
                        frameCounter++;
                        leftPanel.paint(g, SR.centerX, 60);

                        leftPanel.advance();
                        if (frameCounter > 25) {
                            nextScreen = 41;

                        }
                    }
                } else if (phase == 4) {

                    if (extraSprite != null) {
                        frameCounter++;
                        extraSprite.paint(g, SR.centerX, 60);
                        extraSprite.advance();
                        if (frameCounter > 25) {
                            nextScreen = 41;
                        }
                    }
                } else if (phase == 5) {

                    // Phase 5 shows the not-enough-money box; the next confirm key returns to
                    // phase 0.
                    GameCanvas.messageBox.show("你的金钱不够");

                    canvas.drawPlate(g, 54 - 4, 2, true);
                    canvas.drawPanel(g, 1, 0);
                    canvas.drawPanel(g, 1, 0);
                }
            }
            // The animation and error phases draw neither the hint nor the option list.
            if ((phase == 3) || (phase == 4) || (phase == 5)) {

            } else {
                g.drawImage(background, 0, SR.screenHeight - 15, Graphics.BOTTOM | Graphics.LEFT);
                if (message != null) {
                    GameCanvas.tipBox.show(message);
                    canvas.drawHint(g);
                }
                // While sliding, iconX drops 16 per paint until it reaches screenWidth−54−9 or
                // less, then snaps to screenWidth−54. For example, with width 176 and a start at
                // 176: 160, 144, 128, 112; 112 ≤ 113, so it snaps to 122 and animDone is set.
                if (animDone) {

                    iconX = SR.screenWidth - 54;
                } else {
                    iconX -= 16;
                    if (iconX <= SR.screenWidth - 54 - 9) {
                        iconX = SR.screenWidth - 54;
                        animDone = true;
                    }
                }
                canvas.drawOptionList(g, iconX, 54 - 6, icons2, menuLabels, cursor, animDone);

            }

        }

    }

    /*
     * Key handling while the trip menu is visible.
     */
    private final void handleKeyAction3(int k) {

        // With the intro dismissed (flags[5] == 1), no key acts until the slide-in has finished;
        // while the intro is up, keys pass through.
        if ((animDone) || (!(canvas.flags[5] == 1))) {
            switch (k) {
                // Both move keys are ignored in phases 3 to 5. When slideReady is set, pickIndex
                // moves the cursor; if the result differs from GameCanvas.menuPressCount,
                // resetCursor runs and the new index is recorded.
                case 2:
                case 12:
                    if ((canvas.flags[5] == 1)) {
                        if ((phase == 3) || (phase == 4) || (phase == 5))
                            break;
                        if (canvas.slideReady) {
                            cursor = canvas.pickIndex(cursor, true, icons2);
                        }

                        if (GameCanvas.menuPressCount != cursor) {
                            canvas.resetCursor();
                            GameCanvas.menuPressCount = cursor;

                            break;
                        }

                        break;
                    }
                    break;
                case 3:

                    // Back from phase 0 leaves phase at −1 and requests screen 41. Back from phase
                    // 1 or 2 passes through phase − 1 but always ends at phase 0 with the default
                    // cursor; for example, phase 2 becomes 1 and then 0.
                    if (canvas.flags[5] == 1) {

                        if ((phase == 3) || (phase == 4) || (phase == 5))
                            break;
                        cursor = 0;
                        phase -= 1;

                        if (phase < 0) {

                            nextScreen = 41;

                            break;
                        }

                        cursor = canvas.defaultIndex();
                        phase = 0;
                    }
                    break;
                case 5:
                case 7:
                case 15:
                    // The first confirm only dismisses the intro and starts phase 0; it returns so
                    // that the same key press doesn't also pick an option.
                    if (canvas.flags[5] == 0) {
                        canvas.flags[5] = 1;
                        phase = 0;
                        return;
                    }

                    // A cursor other than 0 or 3 leaves phase at 0 but still resets the cursor to
                    // defaultIndex.
                    if (phase == 0) {
                        if (cursor == 0) {
                            phase = 1;

                            selection[0] = 0;
                        } else if (cursor == 3) {
                            phase = 2;
                            selection[0] = 1;
                        }
                        cursor = canvas.defaultIndex();
                        return;
                    }

                    if (phase == 1) {
                        // Affordable when canvas.money is at least the cost. Then it starts
                        // leftPanel, applies the chance to stat 5 and baseX to stat 2, subtracts
                        // the cost through stat 0, adds 7200 to playTime and restarts frameCounter
                        // for the 26-paint animation.
                        if (canvas.money >= GameData.offerAmounts[selection[0]][cursor]) {
                            phase = 3;
                            leftPanel.setAction(0, true);

                            canvas.changeStat(5, GameData.offerChances[selection[0]][cursor]);
                            canvas.changeStat(2, baseX);
                            canvas.changeStat(0, -GameData.offerAmounts[selection[0]][cursor]);

                            GameCanvas.playTime += 7200;
                            lastTime = GameCanvas.playTime;
                            frameCounter = 0;
                        } else {

                            GameCanvas.tipBox.show("你的金钱不够");
                            phase = 5;
                            break;
                        }
                    } else if (phase == 2) {
                        // Same checks and charges as phase 1, but it plays extraSprite, adds 14400
                        // to playTime, leaves lastTime unchanged and sets sixHourFlag for cursor
                        // 0.
                        if (canvas.money >= GameData.offerAmounts[selection[0]][cursor]) {
                            phase = 4;
                            extraSprite.setAction(0, true);

                            canvas.changeStat(5, GameData.offerChances[selection[0]][cursor]);
                            canvas.changeStat(2, baseX);
                            canvas.changeStat(0, -GameData.offerAmounts[selection[0]][cursor]);

                            GameCanvas.playTime += 14400;
                            frameCounter = 0;
                            if (cursor == 0)
                                sixHourFlag = true;
                        } else {

                            GameCanvas.tipBox.show("你的金钱不够");
                            phase = 5;
                            break;
                        }
                    } else if (phase == 5) {
                        // Confirm on the error box returns to the duration choice with cursor 0.
                        phase = 0;
                        cursor = 0;
                    }
                    break;
                case 8:
                case 18:
                    // Same as the other move key, but pickIndex is called with false.
                    if ((canvas.flags[5] == 1)) {
                        if ((phase == 3) || (phase == 4) || (phase == 5))
                            break;
                        if (canvas.slideReady) {
                            cursor = canvas.pickIndex(cursor, false, icons2);
                        }

                        if (GameCanvas.menuPressCount != cursor) {
                            canvas.resetCursor();
                            GameCanvas.menuPressCount = cursor;

                            break;
                        }

                        break;
                    }
                    break;
            }

        }

    }

    /**
     * Releases the trip menu's sprites, images and strings.
     */
    private final void clearStage() {
        // The sprites are released before their references are dropped; selection is nulled too,
        // so it must be allocated again before either screen reads it.
        icons2 = null;
        menuLabels = null;

        if (leftPanel != null) {
            leftPanel.release();
        }
        leftPanel = null;
        if (extraSprite != null) {
            extraSprite.release();
        }
        extraSprite = null;
        selection = null;
        canvas.frameDelay = 70;
        background = null;

    }

    /**
     * Shows the stage-complete prompt; onConfirm applies the reward it announces.
     */
    private final void showCompletion() {
        canvas.showPrompt("恭喜,你已完成本阶段任务/n金钱+10000,声望+5", 37 + 148, 60);
    }

    /**
     * Draws the buffered frame and intro plate 3.
     */
    private final void paintIntro(Graphics g) {
        g.drawImage(canvas.bufferImage, 0, 0, 0);
        canvas.drawPlate(g, 54 - 4, 3, true);
    }

    /**
     * A confirm key goes to screen 45 when canvas.hasSaved is set, otherwise to 41. It also adds
     * 10000 to stat 0 and 5 to stat 1 and sets finished; other keys do nothing.
     */
    private final void onConfirm(int k) {
        switch (k) {
            case 5:
            case 7:
            case 15:
                if (canvas.hasSaved)
                    nextScreen = 45;
                else
                    nextScreen = 41;

                canvas.changeStat(0, 10000);
                canvas.changeStat(1, 5);
                finished = true;
                break;
            default:
                break;
        }
    }

    /*
     * Key handling on the trade screen (list scroll, page switching,
     * quantity and confirmation).
     */
    private void onNavigate(int k) {
        // Each key acts according to phase and page (GameCanvas.highScorePage): phase 0 moves the
        // row or the page, phase 1 changes the quantity, and confirm moves 0 → 1 → 2 → 0, applying
        // the trade at the last step.
        switch (k) {
            case 2:
            case 12:
                // In phase 0 this key moves the selected row up, stopping at row 0.
                if (phase == 0) {
                    if (selection[GameCanvas.highScorePage] > 0)
                        selection[GameCanvas.highScorePage] = (byte) (selection[GameCanvas.highScorePage] - 1);
                    break;
                }
                // In phase 1 it raises the quantity by one, capped at colorBuf[0] on page 0 or at
                // the held count shopItemCounts[row] on page 1; for example, with 4 held, a press
                // at 4 stays 4.
                if (phase == 1) {
                    listOffset += 1;
                    if (GameCanvas.highScorePage == 0) {
                        if (listOffset > colorBuf[GameCanvas.highScorePage])
                            listOffset = colorBuf[GameCanvas.highScorePage];
                    } else if (listOffset > canvas.shopItemCounts[selection[GameCanvas.highScorePage]]) {
                        listOffset = canvas.shopItemCounts[selection[GameCanvas.highScorePage]];
                    }
                }
                break;
            case 3:
                // Backing out of phase 0 blocks the city, so the next initTrade keeps these
                // prices, and requests screen 41; from any other phase the key steps back one
                // phase.
                if (phase == 0) {
                    blockedFlags[cityIndex] = true;
                    nextScreen = 41;

                    break;
                }
                phase--;
                break;
            case 4:
            case 14:
                // Moving to page 0 rebuilds the list from regionIds and counts; the row saved in
                // selection[0] is kept.
                if (phase == 0) {
                    if (GameCanvas.highScorePage > 0)
                        (GameCanvas.highScorePage)--;
                    if (GameCanvas.highScorePage == 0) {
                        itemCount = GameData.regionIds[cityIndex].length;
                        buyNames = null;
                        itemCounts = null;
                        buyNames = new String[itemCount];
                        itemCounts = new String[itemCount];
                        for (int i = 0; i < itemCount; i++) {
                            buyNames[i] = GameStrings.goodsCategories[GameData.regionIds[cityIndex][i]];
                            itemCounts[i] = new StringBuffer(String.valueOf(counts[cityIndex][i])).toString();
                        }
                    }
                }
                break;
            case 5:
            case 7:
            case 15:
                if (phase == 0) {
                    // Maximum buy quantity is canvas.money divided by the unit price, capped at
                    // the free capacity, or 0 when shopCount already exceeds bonusLevel. For
                    // example, money 1000 at price 30 gives 33; with bonusLevel 100 and shopCount
                    // 90 the cap is 10.
                    colorBuf[0] = (canvas.money / counts[cityIndex][selection[GameCanvas.highScorePage]]);
                    if (bonusLevel - GameCanvas.shopCount >= 0) {
                        if (colorBuf[0] > bonusLevel - GameCanvas.shopCount) {
                            colorBuf[0] = bonusLevel - GameCanvas.shopCount;
                        }
                    } else {
                        colorBuf[0] = 0;
                    }
                    // Page 0 starts the quantity at that maximum and page 1 at the held count; if
                    // shopItemCounts is null on page 1, phase stays 0.
                    if (GameCanvas.highScorePage == 0) {
                        listOffset = colorBuf[0];
                        phase = 1;
                        canvas.resetTimer();
                    } else if (canvas.shopItemCounts != null) {
                        listOffset = canvas.shopItemCounts[selection[GameCanvas.highScorePage]];
                        phase = 1;
                        canvas.resetTimer();
                    }
                    // A negative start is clamped to 0, which then blocks the next confirm until
                    // the quantity is raised.
                    if (listOffset < 0) {
                        listOffset = 0;
                        break;
                    }
                } else if (phase == 1) {
                    // Confirm from phase 1 needs a quantity of at least 1; with 0 the key does
                    // nothing.
                    if (listOffset > 0) {
                        if (GameCanvas.highScorePage == 1) {
                            int found = 0;
                            int foundIndex = 0;
                            // Looks up the local price of the held kind. If this city doesn't list
                            // that kind, the unit price falls back to shopItemIds[row], which
                            // makes the profit 0.
                            for (int i = 0; i < GameData.regionIds[cityIndex].length; i++) {
                                if (GameData.regionIds[cityIndex][i] == canvas.shopItemKinds[selection[GameCanvas.highScorePage]]) {
                                    found = 1;
                                    foundIndex = i;
                                    break;
                                }

                            }
                            if (found != 0) {
                                delayTicks = counts[cityIndex][foundIndex];
                            } else {
                                delayTicks = canvas.shopItemIds[selection[GameCanvas.highScorePage]];
                            }
                            // For example, a local price of 50, a shopItemIds value of 40 and
                            // quantity 3 give counterA 150 and counterB 30.
                            counterA = delayTicks * listOffset;
                            counterB = (delayTicks - canvas.shopItemIds[selection[GameCanvas.highScorePage]]) * listOffset;
                        }

                        phase = 2;
                        break;
                    }
                } else if (phase == 2) {
                    phase = 0;
                    if (GameCanvas.highScorePage == 0) {
                        // A buy adds the quantity to shopCount, charges quantity × price through
                        // stat 0 and records the sale with the kind, price and quantity; for
                        // example, 10 at 30 charges 300.
                        GameCanvas.shopCount += listOffset;
                        canvas.changeStat(0, -listOffset * counts[cityIndex][selection[GameCanvas.highScorePage]]);

                        canvas.recordSale(GameData.regionIds[cityIndex][selection[GameCanvas.highScorePage]], counts[cityIndex][selection[GameCanvas.highScorePage]], listOffset);
                    } else {
                        // A sell subtracts the quantity from shopCount, adds only a positive
                        // profit to tradeProfit and pays counterA through stat 0.
                        GameCanvas.shopCount -= listOffset;
                        if (counterB > 0)
                            GameCanvas.tradeProfit += counterB;
                        System.out.println(new StringBuffer("FrameWork.iHarvestTrade").append(GameCanvas.tradeProfit).toString());
                        canvas.changeStat(0, counterA);

                        canvas.recordPurchase((int) canvas.shopItemKinds[selection[GameCanvas.highScorePage]], listOffset);
                        // After recordPurchase, the page 1 rows are rebuilt from the canvas
                        // arrays, and the selection moves up one row (not below 0).
                        if (canvas.shopItemKinds != null)
                            itemCount = canvas.shopItemKinds.length;
                        else {
                            itemCount = 0;
                        }
                        buyNames = null;
                        itemCounts = null;
                        buyNames = new String[itemCount];
                        itemCounts = new String[itemCount];
                        for (int i = 0; i < itemCount; i++) {
                            buyNames[i] = new StringBuffer(String.valueOf(GameStrings.goodsCategories[canvas.shopItemKinds[i]])).append(" x")
                                    .append(canvas.shopItemCounts[i]).toString();

                            itemCounts[i] = new StringBuffer(String.valueOf(canvas.shopItemIds[i])).toString();
                        }
                        if (selection[GameCanvas.highScorePage] > 0)
                            selection[GameCanvas.highScorePage] = (byte) (selection[GameCanvas.highScorePage] - 1);
                    }
                }
                break;
            case 6:
            case 16:
                // Moving to page 1 builds the rows from shopItemKinds, shopItemCounts and
                // shopItemIds; when shopItemKinds is null the list is empty.
                if (phase == 0) {
                    if (GameCanvas.highScorePage < 1)
                        (GameCanvas.highScorePage)++;
                    if (GameCanvas.highScorePage == 1) {
                        if (canvas.shopItemKinds != null)
                            itemCount = canvas.shopItemKinds.length;
                        else {
                            itemCount = 0;
                        }
                        buyNames = null;
                        itemCounts = null;
                        buyNames = new String[itemCount];
                        itemCounts = new String[itemCount];
                        for (int i = 0; i < itemCount; i++) {
                            buyNames[i] = new StringBuffer(String.valueOf(GameStrings.goodsCategories[canvas.shopItemKinds[i]])).append(" x")
                                    .append(canvas.shopItemCounts[i]).toString();

                            itemCounts[i] = new StringBuffer(String.valueOf(canvas.shopItemIds[i])).toString();
                        }
                    }
                }
                break;
            case 8:
            case 18:
                if (phase == 0) {
                    // In phase 0 this key moves the selected row down, stopping at itemCount − 1.
                    if (selection[GameCanvas.highScorePage] < itemCount - 1)
                        selection[GameCanvas.highScorePage] = (byte) (selection[GameCanvas.highScorePage] + 1);
                    break;
                }
                if (phase == 1) {
                    // In phase 1 it lowers the quantity by one, never below 0.
                    listOffset -= 1;
                    if (listOffset < 1)
                        listOffset = 0;
                }
                break;
        }
    }


    /*
     * Resets the trade state and rolls the local prices for the current
     * city before the player chooses the quantity to buy/sell.
     */
    private final void initTrade() {
        // Every trade visit starts on page 0 with fresh per-page arrays; onNavigate and
        // paintTradeScreen index selection and colorBuf, so this must run first.
        GameCanvas.highScorePage = 0;
        selection = null;
        selection = new byte[2];
        cursorBytes = null;
        cursorBytes = new byte[2];
        colorBuf = null;
        colorBuf = new int[2];
        itemCount = 0;
        counterB = 0;
        int[] prices = new int[GameData.regionIds[cityIndex].length];

        // enabledFlags is consumed once: it marks flags for the city and clears the block, so new
        // prices are rolled below.
        if (enabledFlags[cityIndex]) {
            enabledFlags[cityIndex] = false;
            flags[cityIndex] = true;
            blockedFlags[cityIndex] = false;
        }
        // An unblocked city gets, for each kind, priceTable[kind] + priceTable[kind] × r / 100 +
        // baseBonus[kind], with r = randomInt(N, false) and N = 50, 40, 30 or 20 for kinds 0–3,
        // 4–7, 8–11 and 12–15. For example, base 200, r 25 and bonus 10 give 50 + 200 + 10 = 260.
        for (int i = 0; i < prices.length; i++) {
            if (!(blockedFlags[cityIndex])) {
                byte kind = GameData.regionIds[cityIndex][i];
                switch (kind) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        prices[i] = GameData.priceTable[GameData.regionIds[cityIndex][i]] * GameCanvas.randomInt(50, false) / 100;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        prices[i] = GameData.priceTable[GameData.regionIds[cityIndex][i]] * GameCanvas.randomInt(40, false) / 100;
                        break;


                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        prices[i] = GameData.priceTable[GameData.regionIds[cityIndex][i]] * GameCanvas.randomInt(30, false) / 100;
                        break;
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        prices[i] = GameData.priceTable[GameData.regionIds[cityIndex][i]] * GameCanvas.randomInt(20, false) / 100;
                        break;

                }
                // A kind above 15 gets no random part, so its price is just the base plus the
                // bonus.
                prices[i] += GameData.priceTable[GameData.regionIds[cityIndex][i]]
                        + baseBonus[GameData.regionIds[cityIndex][i]];
            } else {
                // A blocked city keeps the previous price row unchanged.
                prices[i] = counts[cityIndex][i];
            }
            // Writing back to counts is what makes the rolled price the one shown, charged and
            // compared against when selling.
            counts[cityIndex][i] = prices[i];
        }
        phase = 0;
        canvas.showPrompt((String) null, 148 + 37, 50);
        isBuying = true;
        delayTicks = 0;
        buyNames = null;
        itemCounts = null;
        // The page 0 rows start from the row texts built here, before the first paint.
        itemCount = GameData.regionIds[cityIndex].length;
        buyNames = new String[itemCount];
        itemCounts = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            buyNames[i] = GameStrings.goodsCategories[GameData.regionIds[cityIndex][i]];
            itemCounts[i] = new StringBuffer(String.valueOf(counts[cityIndex][i])).toString();
        }

        rowHeight = GameCanvas.lineHeight;
    }

    /*
     * Main trade screen: lists local/my goods, shows quantity counter,
     * total price, and profit for selling.
     */
    private final void paintTradeScreen(Graphics g) {
        // Static and shared with the trip menu, so each paint resets these offsets to 0 before
        // using them.
        iconX = 0;
        iconY = 0;
        canvas.drawFrame(g, 0, 0, true);
        canvas.drawTabHeader(g, 0, 0, isBuying, "本地物资", "我的物资", true, "商品",
                GameStrings.priceTypes[GameCanvas.highScorePage]);

        canvas.drawPanel(g, 1, 1);

        g.setClip(0, 0, SR.screenWidth, SR.screenHeight);

        // Bottom strip: capacity as shopCount/bonusLevel on the left and canvas.money on the
        // right.
        canvas.fillArea(g, 1434550981, SR.centerX - GameData.layoutOffsetD / 2, SR.screenHeight - 15 - 10 - GameCanvas.lineHeight,
                GameData.layoutOffsetD, GameCanvas.lineHeight, 6);

        GameCanvas.drawLabel(g, 0, new StringBuffer(String.valueOf(GameCanvas.shopCount)).append("/")
                .append(bonusLevel).toString(), iconX + 10, SR.screenHeight - 15 - 10 - GameCanvas.lineHeight + GameCanvas.lineBaseline, 20, false, 0, false);

        GameCanvas.drawLabel(g, 0, new StringBuffer("$ ").append(canvas.money).toString(), SR.screenWidth - 10, SR.screenHeight - 15 - 10 - GameCanvas.lineHeight + GameCanvas.lineBaseline, 24, false, 0, false);
        // Two columns per page: names, then prices. Page 1 draws nothing when shopItemKinds is
        // null.
        if (GameCanvas.highScorePage == 0) {
            isBuying = true;
            drawScrollList(g, buyNames, iconX + 6 + 20, iconY + 22 + 4 + 22 + 3, GameCanvas.lineHeight, 0, GameCanvas.highScorePage, true, true, GameData.defaultCount);
            drawScrollList(g, itemCounts, iconX + 6 + 67 + 40, iconY + 22 + 4 + 22 + 3, GameCanvas.lineHeight, 0, GameCanvas.highScorePage, false, true, GameData.defaultCount);
        } else {
            isBuying = false;
            if (canvas.shopItemKinds != null) {
                drawScrollList(g, buyNames, iconX + 25, iconY + 22 + 4 + 22 + 3, GameCanvas.lineHeight, 0, GameCanvas.highScorePage, true, true, GameData.defaultCount);
                drawScrollList(g, itemCounts, iconX + 6 + 67 + 50, iconY + 22 + 4 + 22 + 3, GameCanvas.lineHeight, 0, GameCanvas.highScorePage, false, true, GameData.defaultCount);
            }
        }
        if (phase != 0)
            if (phase == 1) {
                // Phase 1 shows the quantity prompt for this page and the current listOffset.
                int y = iconY + 22 + 4 + 22;

                GameCanvas.messageBox.show(GameStrings.quantityLabels[GameCanvas.highScorePage]);
                canvas.drawPlate(g, y, 16, false);
                canvas.drawPanel(g, 1, 1);

                canvas.drawBar(g, SR.centerX - 6, y + 30 + 22 + GameCanvas.lineHeight / 2, GameCanvas.lineHeight, false, false);

                g.setClip(0, 0, SR.screenWidth, SR.screenHeight);

                GameCanvas.drawLabel(g, 0, new StringBuffer(String.valueOf(listOffset)).toString(), SR.centerX, y + 30 + 22, 17, false, 0, false);

            } else if (phase == 2) {
                // Phase 2 shows the confirm panel, titled with the action for this page and the
                // selected goods kind.
                int y = iconY + 22 + 4 + 22;
                byte kind = 0;

                if (GameCanvas.highScorePage == 0) {
                    kind = GameData.regionIds[cityIndex][selection[GameCanvas.highScorePage]];
                } else {
                    kind = canvas.shopItemKinds[selection[GameCanvas.highScorePage]];
                }
                GameCanvas.messageBox.show(new StringBuffer(String.valueOf(GameStrings.tradeActions[GameCanvas.highScorePage])).append(" ").append(GameStrings.goodsCategories[kind]).toString());
                canvas.drawPlate(g, y, 16, false);
                canvas.drawPanel(g, 1, 1);
                g.setClip(0, 0, SR.screenWidth, SR.screenHeight);
                // Moves down one and a half lines: lineHeight × 2 − lineHeight / 2, for example 32
                // − 8 = 24 for a 16-pixel line.
                y += GameCanvas.lineHeight * 2 - (GameCanvas.lineHeight >> 1);
                // Page 0 shows the local unit price; page 1 shows the city's sale price
                // (delayTicks) and the shopItemIds value.
                if (GameCanvas.highScorePage == 0) {
                    GameCanvas.drawLabel(g, 0,
                            new StringBuffer(String.valueOf(GameStrings.priceTypes[GameCanvas.highScorePage])).append(": ").append(counts[cityIndex][selection[GameCanvas.highScorePage]])
                                    .toString(), SR.centerX, y, 17, false, 0, false);
                } else if (canvas.shopItemIds != null) {
                    GameCanvas.drawLabel(g, 0, new StringBuffer(String.valueOf(GameStrings.priceTypes[0])).append(": ").append(delayTicks).toString(), SR.centerX, y, 17, false, 0, false);
                    y += GameCanvas.lineHeight;
                    GameCanvas.drawLabel(g, 0, new StringBuffer(String.valueOf(GameStrings.priceTypes[1])).append(": ")
                            .append(canvas.shopItemIds[selection[GameCanvas.highScorePage]]).toString(), SR.centerX, y, 17, false, 0, false);
                }

                y += GameCanvas.lineHeight;
                GameCanvas.drawLabel(g, 0, new StringBuffer("数量: ").append(listOffset).toString(), SR.centerX, y, 17, false, 0, false);

                y += GameCanvas.lineHeight;
                // The last line before the question is the total cost (quantity × price) on page
                // 0, or counterB as the profit on page 1.
                if (GameCanvas.highScorePage == 0) {
                    GameCanvas.drawLabel(g, 16711680, new StringBuffer("总价: ").append(listOffset * counts[cityIndex][selection[GameCanvas.highScorePage]]).toString(), SR.centerX, y, 17, false, 0, false);
                } else {
                    GameCanvas.drawLabel(g, 16711680, new StringBuffer("获利: ").append(counterB).toString(), SR.centerX, y, 17, false, 0, false);

                }
                y += GameCanvas.lineHeight;
                GameCanvas.drawLabel(g, 0, "你确定吗", SR.centerX, y, 17, false, 0, false);
            }
    }

    /**
     * Releases the trade screen's arrays.
     */
    private final void releaseData() {
        // After this, initTrade must run again before the trade screen is painted or driven by
        // keys.
        selection = null;
        cursorBytes = null;
        colorBuf = null;
        buyNames = null;
        itemCounts = null;

    }
}
