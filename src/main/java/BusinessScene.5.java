/*
 * Runs a building screen: a shop where an item can be bought or its price bargained down, a
 * lottery where tickets of six numbers are picked, listed and later checked against a draw, a
 * holiday chooser, and several notice screens. Key handlers and draw methods share the static
 * phase counter as a state machine: handlers move phase and set nextScreen, and the matching draw
 * method renders whatever phase it finds. Menus share cursor, icons2 and menuLabels, which an init
 * method must fill before its handler or draw method runs. Lottery tickets live in
 * GameCanvas.bigTable, one row per ticket, and GameCanvas.statsFlag counts the tickets bought.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BusinessScene {

    /**
     * Static layout scratch values that are reset before each use; several methods also borrow
     * iconX as a temporary string index.
     */
    private static int iconX = 0, iconY = 0;
    private static int rowHeight = 0;
    private static int animTimer = 0;
    private static long lastTime = 0L;
    private static int tickCount = 0;
    /**
     * Copied into curEvent when the lottery result is accepted in handleExitKey.
     */
    private static int eventId = 0;
    private static boolean confirmed = false;
    private static int facing = -1;

    public int selectedIndex;
    private GameCanvas canvas;
    /**
     * Set by key handlers to request a screen change; the values 41 and 45 are the only ones
     * assigned here.
     */
    public int nextScreen; //下个页面

    private int actionState = 0;
    private static int maxItems = 5;
    private byte[] selection;
    private static int offsetX, colCount;
    /**
     * Sub-state of the current screen, shared by handlers and draw methods; computeResult and
     * handleExitKey also use it to carry the lottery winnings.
     */
    private static int phase = 0;
    private static int focusIndex = 2;
    /**
     * Stamina thresholds and a success percentage read by handleShopKey; values are not set in
     * this class.
     */
    private static int minStatForBargain;
    private static int bargainChance;
    private static int minStatForBuy;
    private static boolean bargainSucceeded;
    /**
     * The six drawn lottery numbers, filled by computeResult and drawn by drawResult.
     */
    private static byte[] eventBuf;
    private static boolean hasPending = false;
    private static boolean dailyCheckDone = false;
    private byte itemIndex = -1;

    /**
     * Highlighted slot of the current slide menu; it is static, so it persists across screens
     * until an init method reloads it from canvas.getSelection().
     */
    private static int cursor = 0;
    /**
     * In the lottery, the grid position 0..29 of the number cursor, which stands for number
     * cursorX + 1.
     */
    private byte cursorX = 0;
    /**
     * How many numbers of the current ticket are stored in bigTable[statsFlag] so far, from 0 to
     * 6.
     */
    private byte pickCount = 0;
    /**
     * Opening and closing hours shown by drawNotice.
     */
    private static byte menuPage;
    private static byte closeHour;
    private boolean animDone;
    private AnimatedSprite leftPanel;
    private AnimatedSprite extraSprite;
    private String message;
    private String priceLabel;
    private String cityName;
    private static byte curEvent;
    private static byte alertLevel;
    private Image cachedImage = null;
    private Image[] icons;
    private Image[] icons2;
    private String[] menuLabels;


    private AnimatedSprite activeSprite;
    private SpriteSheet animator;
    private Image background;
    public Level map;
    private AnimatedSprite bgSprite;
    private AnimatedSprite[] cursors;


    // 商店: 购买或讲价
    private final void handleShopKey(int key) {
        if (!animDone) {
            return;
        }
        switch (key) {
            case 2:     // UP
            case 12:
                if (phase == 0) {
                    if (canvas.slideReady) {
                        // Moves the cursor only when the canvas allows it; the panel is refreshed
                        // only when the cursor really changed, with menuPressCount remembering the
                        // last value seen.
                        cursor = canvas.stepIndex(cursor, true, icons2);
                    }
                    if (GameCanvas.menuPressCount != cursor) {
                        canvas.refreshPanel();
                        GameCanvas.menuPressCount = cursor;
                        return;
                    }
                }
                break;
            case 3:
                if (phase == 0) {
                    nextScreen = 41;
                }
                break;
            case 5: // Select
            case 7:
            case 15:
                if (phase == 0) {
                    if (cursor == 0) {//买
                        // A purchase needs both enough money and enough stamina; an item whose
                        // itemStates flag is 1 goes to phase 5 without charging anything.
                        if (canvas.money >= canvas.prices[itemIndex] && canvas.stamina >= minStatForBuy) {
                            if (canvas.itemStates[itemIndex][1] == 1) {
                                phase = 5;
                            } else {
                                canvas.recordPurchase((byte) 1, itemIndex, canvas.prices[itemIndex]);
                                if (itemIndex == ResourceIds.specialItemId) {
                                    hasPending = true;
                                }
                                // Deducts the price from stat 0 and adds one to stat 1 after
                                // recording the purchase, then phase 4 shows the result.
                                canvas.adjustStat(0, -canvas.prices[itemIndex]);
                                canvas.adjustStat(1, 1);
                                phase = 4;
                            }
                        } else {
                            // Both checks can be true; the stamina check runs last, so phase 2
                            // wins when money and stamina are both short.
                            if (canvas.money < canvas.prices[itemIndex]) {
                                phase = 1;
                            }
                            if (canvas.stamina < minStatForBuy) {
                                phase = 2;
                            }
                        }
                        canvas.refresh();
                        return;
                    }
                    if (cursor == 3) {//讲价, 每件每隔 14400 才能讲一次
                        if (canvas.itemStates[itemIndex][1] == 1) {
                            phase = 5;
                        } else if (canvas.stamina >= minStatForBargain) {
                            // A bargain is allowed only if more than 14400 units of lastTime have
                            // passed since the last attempt on this item; failed attempts also
                            // reset the timer.
                            if (lastTime - canvas.lastBargainTimes[itemIndex] > 14400L) {
                                if (GameCanvas.randomInt(100, true) <= bargainChance) {
                                    // Cuts the price by ten percent using integer division, for
                                    // example 95 - 95 * 10 / 100 = 95 - 9 = 86, so the price keeps
                                    // dropping with each successful bargain.
                                    canvas.prices[itemIndex] -= canvas.prices[itemIndex] * 10 / 100;
                                    bargainSucceeded = true;
                                } else {
                                    bargainSucceeded = false;
                                }
                                canvas.lastBargainTimes[itemIndex] = lastTime;
                                phase = 3;
                            } else {
                                phase = 6;
                            }
                        } else {
                            phase = 2;
                        }
                        canvas.refresh();
                        return;
                    }
                    break;
                }
                phase = 0;
                return;
            case 8:     // DOWN
            case 18:
                if (phase == 0) {
                    if (canvas.slideReady) {
                        cursor = canvas.stepIndex(cursor, false, icons2);
                    }
                    if (GameCanvas.menuPressCount != cursor) {
                        canvas.refreshPanel();
                        GameCanvas.menuPressCount = cursor;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    //无营业时间
    private final void drawNotice() {
        // Shows the business hours, for example menuPage 9 and closeHour 18 give "9:00 - 18:00".
        canvas.showTextAt("现在是非营业时间/n/n营业时间/n" + menuPage + ":00 - "
                + closeHour + ":00", 155, 50);
    }

    /**
     * Shows the description chosen by actionState, then the welcome line with the city name, and
     * loads the portrait.
     */
    private final void updateStatusText() {
        cachedImage = null;
        if (actionState == 27) {
            canvas.showTextAt(GameStrings.buildingDescriptions[0], 155, 50);
        } else if (actionState == 28) {
            canvas.showTextAt(GameStrings.buildingDescriptions[5], 155, 50);
        } else if (actionState >= 43 && actionState <= 50) {
            // Maps actionState 43..50 onto descriptions 6..13, for example 45 gives index 8; other
            // values show no description.
            canvas.showTextAt(GameStrings.buildingDescriptions[6 + actionState - 43], 155, 50);
        }
        message = null;
        // Borrows phase as the index of the X marker so the city name can be spliced in, then
        // resets phase to 0 before the screen is used.
        phase = "欢迎来 X".indexOf("X");
        message = new StringBuffer(String.valueOf("欢迎来 X".substring(0, phase))).append(cityName).append("欢迎来 X".substring(phase + 1)).toString();
        canvas.showText(message);
        phase = 0;
        iconY = Screen.height - 15;
        loadPortrait(ResourceIds.portraitId);
    }

    private final void showDaysText() {
        message = null;
        iconX = "你在医院呆了 X 天".indexOf("X");
        // Replaces the X marker with the penalty value padded by spaces, using iconX as the marker
        // index.
        message = new StringBuffer(String.valueOf("你在医院呆了 X 天".substring(0, iconX))).append(" ").append(canvas.penalty).append(" ").append("你在医院呆了 X 天".substring(iconX + 1)).toString();
        canvas.showTextAt(message, 155, 40);
    }

    private final void showStatusWarning() {
        canvas.showTextAt("你的状态变红了，要注意哦", 185, 50);
        setHeroState();
    }

    /**
     * In phase 0 the background sits 15 pixels above the bottom edge, leaving room for the frame
     * drawn there; in other phases it is flush with the bottom and a panel is drawn instead.
     */
    private final void drawPhases(Graphics graphics) {
        clearScreen(graphics);
        if (phase == 0) {
            iconY = Screen.height - 15;
            canvas.drawFrame(graphics);
            canvas.drawFrameAt(graphics, 1, 1);
        } else {
            iconY = Screen.height;
            canvas.drawPanel(graphics, 50, 0, true);
        }
        // Resets the clip to the full screen so the background is not cut off by clipping left by
        // the frame or panel calls.
        graphics.setClip(0, 0, Screen.width, Screen.height);
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so iconY is the bottom edge of the image.
        graphics.drawImage(background, 0, iconY, 36);
    }

    private final void drawBaseLayer(Graphics graphics) {
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
        canvas.drawPanel(graphics, 50, 0, true);
    }

    /**
     * Ignores keys until the canvas reports clipReady; any select key then returns to screen 41.
     */
    private final void handleSelectKey(int key) {
        if (!canvas.clipReady) {
            return;
        }
        switch (key) {
            case 5:
            case 7:
            case 15:
                nextScreen = 41;
                break;
            default:
                break;
        }
    }

    /**
     * Accepts the lottery result: phase still holds the winnings from computeResult and is
     * credited to stat 0; statsFlag = 0 then discards all tickets.
     */
    private final void handleExitKey(int key) {
        switch (key) {
            case 5:
            case 7:
            case 15:
                canvas.adjustStat(0, phase);
                GameCanvas.statsFlag = 0;
                dailyCheckDone = true;
                curEvent = (byte) eventId;
                // Goes to screen 45 when canvas.hasSaved is set, otherwise to screen 41.
                if (canvas.hasSaved) {
                    nextScreen = 45;
                } else {
                    nextScreen = 41;
                }
                break;
            default:
                break;
        }
    }

    private final void handleStartKey(int key) {
        switch (key) {
            case 5:
            case 7:
            case 15:
                alertLevel = 1;
                if (canvas.hasSaved) {
                    nextScreen = 45;
                } else {
                    nextScreen = 41;
                }
                break;
            default:
                break;
        }
    }

    private final void handleBackKey(int key) {
        switch (key) {
            case 5:
            case 7:
            case 15:
                confirmed = false;
                nextScreen = 41;
                break;
            default:
                break;
        }
    }

    private final void drawBackdrop(Graphics graphics) {
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
        canvas.drawPanel(graphics, 50, 2, true);
    }

    private final void releaseImage() {
        cachedImage = null;
        background = null;
    }

    private final void releaseAssets() {
        icons2 = null;
        menuLabels = null;
        background = null;
    }

    /**
     * Prepares the holiday menu, with slot 0 for five days and slot 3 for ten days. The menu
     * starts 8 pixels past the right edge so it can slide in.
     */
    private final void initDateScreen() {
        phase = 0;
        animTimer = 0;
        animDone = false;
        iconX = Screen.width + 8;
        icons2 = null;
        icons2 = new Image[4];
        icons2[0] = icons[ResourceIds.iconTrip5];
        icons2[3] = icons[ResourceIds.iconTrip10];
        menuLabels = null;
        menuLabels = new String[4];
        if (menuLabels[0] == null) {
            menuLabels[0] = "旅游5天";
        }
        if (menuLabels[3] == null) {
            menuLabels[3] = "旅游10天";
        }
        selection = null;
        selection = new byte[1];
        selection[0] = 0;
        cursor = canvas.getSelection();
        leftPanel = AnimatedSprite.create(leftPanel, (short) 35);
        extraSprite = AnimatedSprite.create(extraSprite, (short) 36);
        message = null;
        canvas.showText("选择假期时间");
        canvas.showTextAt(GameStrings.restTips[5], 185, 50);
        loadPortrait(ResourceIds.portraitId);
    }

    /**
     * Draws six numbers and scores every bought ticket against them. The drawn numbers are the
     * first six values of GameCanvas.shuffle(30), each plus one.
     */
    private final void computeResult() {
        setHeroState();
        eventBuf = null;
        eventBuf = new byte[6];
        int[] ai = GameCanvas.shuffle(30);
        int j = 0;
        for (; j < 6; j++) {
            eventBuf[j] = (byte) (ai[j] + 1);
        }

        phase = 0;
        if (GameCanvas.statsFlag > 0) {
            for (int l = 0; l < GameCanvas.statsFlag; l++) {
                int i = 0;
                int j1 = 0;
                // Counts how many of a ticket's six numbers appear among the drawn six. For
                // example, ticket {3,7,12,18,25,30} against draw {7,12,30,1,2,3} matches 3, 7, 12
                // and 30, so it counts 4 and adds 4000.
                for (; i < 6; i++) {
                    for (int k1 = 0; k1 < 6; k1++) {
                        if (GameCanvas.bigTable[l][i] == eventBuf[k1]) {
                            j1++;
                        }
                    }
                }

                // Only 4, 5 or 6 matches pay, adding 4000, 10000 or 100000; the winnings add up in
                // phase across all tickets.
                switch (j1) {
                    case 4:
                        phase += 4000;
                        break;
                    case 5:
                        phase += 10000;
                        break;
                    case 6:
                        phase += 100000;
                        break;
                    default:
                        break;
                }
            }

            // Splices the total into the # marker of the win message; the message is built and the
            // dialog sized only when at least one ticket exists.
            if (phase > 0) {
                message = "恭喜你!!/n获得 $#";
                int j2 = message.indexOf("#");
                message = new StringBuffer(String.valueOf(message.substring(0, j2))).append(phase).append(message.substring(j2 + 1)).toString();
            } else {
                message = "抱歉!祝你下次好运！";
            }
            GameCanvas.dialogBox.setSize(Screen.width, Screen.height);
            GameCanvas.dialogBox.setText(message);
        }
    }

    /**
     * In phase 0, select moves to the message phase. In phase 1, each select shows the next
     * message until the last one, then leaves to screen 41.
     */
    private final void handleConfirmKey(int key) {
        switch (key) {
            case 5:
            case 7:
            case 15:
                if (phase == 0) {
                    phase = 1;
                } else if (phase == 1) {
                    if (GameCanvas.dialogSelected < GameCanvas.messageBox.count() - 1) {
                        GameCanvas.dialogSelected = GameCanvas.messageBox.pick(false, GameCanvas.dialogSelected);
                        canvas.refresh();
                    } else {
                        nextScreen = 41;
                    }
                }
                break;
            case 3:
                if (phase == 0) {
                    nextScreen = 41;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lays the six drawn numbers out in one row at x = 6 + i * 28 and y = 40, then puts the result
     * dialog one row lower, at y = 68.
     */
    private final void drawResult(Graphics graphics) {
        canvas.drawFrameFull(graphics, 0, 0, true);
        iconY = 20;
        iconX = 6;
        int j = iconY + 20;
        rowHeight = 28;
        // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the caption is centred on
        // Screen.centerX.
        GameCanvas.drawCaption(graphics, 0, "中奖号码", Screen.centerX, iconY, 17, false, 0, false);

        for (int i = 0; i < 6; i++) {
            canvas.drawCell(graphics, iconX + i * rowHeight, j, new StringBuffer(String.valueOf(eventBuf[i])).toString(), 0);
        }
        if (message != null) {
            GameCanvas.dialogBox.draw(graphics, 0, j + rowHeight, 0, 0, false);
        }
        canvas.drawSoftKey(graphics, "Select", 1);
    }

    //移动选框
    private final void handleDigitKey(int key) {
        if (!animDone) {
            return;
        }
        switch (key) {
            case 12:    // '\f'
            case 2:     // UP
                if (phase == 0) {
                    if (canvas.slideReady) {
                        cursor = canvas.stepIndex(cursor, true, icons2);
                    }
                    if (GameCanvas.menuPressCount != cursor) {
                        canvas.refreshPanel();
                        GameCanvas.menuPressCount = cursor;
                    }
                } else if (phase == 1 && cursorX / 6 > 0) {
                    cursorX -= 6;
                }
                return;

            case 8:     // DOWN
            case 18:    // DOWN
                if (phase == 0) {
                    if (canvas.slideReady) {
                        cursor = canvas.stepIndex(cursor, false, icons2);
                    }
                    if (GameCanvas.menuPressCount != cursor) {
                        canvas.refreshPanel();
                        GameCanvas.menuPressCount = cursor;
                    }
                } else if (phase == 1 && cursorX / 6 < 4) {
                    cursorX += 6;
                }
                return;

            case 3:
                if (phase == 0) {
                    nextScreen = 41;
                    return;
                } else if (phase == 1) {
                    // Back removes the last pick by lowering pickCount; the stored value is left
                    // in bigTable but is no longer drawn or checked. Backing out with no picks
                    // clears slot 0 and returns to the menu.
                    pickCount--;
                    if (pickCount < 0) {
                        pickCount = 0;
                        GameCanvas.bigTable[GameCanvas.statsFlag][pickCount] = 0;
                        break;
                    }
                    return;
                } else if (phase == 2) {
                    break;
                } else if (phase == 3) {//确认买彩票
                    phase = 1;
                    pickCount = 0;
                    cursorX = 0;
                    return;
                }
                return;

            case 5: // Select
            case 7:
            case 15:
                if (phase == 0) {
                    if (cursor == 0) {//买
                        // At most ten tickets can be held, since statsFlag is also the row index
                        // in bigTable for the next ticket.
                        if (GameCanvas.statsFlag == 10) {
                            GameCanvas.showMessage("已到购买上限,无法再买");
                            phase = 4;
                            return;
                        }
                        // A ticket costs 10; the money check happens before picking, and the
                        // charge is taken only on confirmation in phase 3.
                        if (canvas.money >= 10) {
                            phase = 1;
                        } else {
                            GameCanvas.messageBox.show("你的金钱不够");
                            phase = 7;
                        }
                    } else if (cursor == 3) {//怎么买
                        GameCanvas.messageBox.show("购买方法：从30个号码中选6个不重复号码，6个号码全中可获得一百万，中5个号码可获十万，中4个号码可获一千元。14天内有效");
                        GameCanvas.messageBox.setPosition(Screen.width - 20, Screen.height - 15);
                        phase = 2;
                    } else if (cursor == 2) {//查看彩票
                        // The ticket list opens only when at least one ticket has been bought.
                        if (GameCanvas.statsFlag > 0) {
                            phase = 5;
                        }
                    }
                    return;
                } else if (phase == 1) {
                    if (pickCount < 7) {
                        // Rejects a number that is already among the current picks, so a ticket
                        // never holds duplicates; on the sixth pick the confirm prompt opens.
                        for (int j1 = 0; j1 < pickCount; j1++) {
                            if (cursorX + 1 != GameCanvas.bigTable[GameCanvas.statsFlag][j1]) {//当前选择的号码cursorX+1是否跟已选中的号码一样
                                continue;
                            }
                            return;
                        }
                        GameCanvas.bigTable[GameCanvas.statsFlag][pickCount] = (byte) (cursorX + 1);
                        pickCount++;
                        if (pickCount == 6) {
                            GameCanvas.showMessage("确认购买");
                            phase = 3;
                        }
                    }
                    return;
                } else if (phase == 3) {
                    // Charges the ticket, records the play time when this is the first ticket
                    // held, then advances statsFlag so the next ticket uses a fresh row.
                    canvas.adjustStat(0, -10);
                    if (GameCanvas.statsFlag == 0) {
                        GameCanvas.saveTime = GameCanvas.playTime;
                    }
                    GameCanvas.statsFlag++;
                    pickCount = 0;
                    cursorX = 0;
                    break;
                } else if ((phase == 4 || phase == 5) || (phase == 6 || phase == 7)) {
                    break;
                }
                return;

            // Right moves the grid cursor up to 29. In the ticket list with more than five tickets
            // it turns to the second page, and left turns back.
            case 6: // '\006'
            case 16: // '\020'
                if (phase == 1) {
                    if (cursorX < 29) {
                        cursorX++;
                    }
                } else if (phase == 5 && GameCanvas.statsFlag > 5) {
                    phase = 6;
                }
                return;

            case 4: // '\004'
            case 14: // '\016'
                if (phase == 1) {
                    if (cursorX > 0) {
                        cursorX--;
                    }
                } else if (phase == 6 && GameCanvas.statsFlag > 5) {
                    phase = 5;
                }
                return;

            default:
                return;
        }
        phase = 0;
    }

    /**
     * Prepares the lottery menu with slots 0, 2 and 3 filled and slot 1 left null, resets the
     * picking state, and shows the ticket price of 10.
     */
    private final void initPickMenu() {
        icons2 = null;
        icons2 = new Image[4];
        icons2[0] = icons[ResourceIds.iconBuy];
        icons2[3] = icons[ResourceIds.iconIntro];
        icons2[2] = icons[ResourceIds.iconTickets];
        menuLabels = null;
        menuLabels = new String[4];
        menuLabels[0] = "购买";
        menuLabels[3] = "介绍";
        menuLabels[2] = "查看彩票";
        cursor = canvas.getSelection();
        phase = 0;
        cursorX = 0;
        pickCount = 0;
        canvas.showTextAt((String) null, 185, 50);
        canvas.showText(new StringBuffer(String.valueOf(priceLabel)).append(10).toString());
        iconX = Screen.width + 8;
        animDone = false;
        loadPortrait(ResourceIds.portraitId);
    }

    /**
     * Draws the lottery screen for the current phase; each branch returns, so only one phase is
     * drawn per call.
     */
    private final void drawLotteryScreen(Graphics graphics) {
        clearScreen(graphics);
        canvas.drawStatusBar(graphics);
        if (phase == 0) {
            graphics.drawImage(background, 0, Screen.height - 15, 36);
            // 菜单从右侧滑入
            if (!animDone) {
                // Slides the menu left 16 pixels per frame and snaps it once it is within 9 pixels
                // of its rest position. With a width of 240 it starts at 248, reaches 168 after
                // five frames, which is at or below 177, and snaps to 186.
                iconX -= 16;
                if (iconX <= Screen.width - 54 - 9) {
                    iconX = Screen.width - 54;
                    animDone = true;
                }
            } else {
                iconX = Screen.width - 54;
            }
            canvas.drawSlideMenu(graphics, iconX, 48, icons2, menuLabels, cursor, animDone);
            // Slot 0 draws the frame; any other slot sets slideReady, which the key handlers need
            // before they move the cursor.
            if (cursor == 0) {
                canvas.drawFrame(graphics);
            } else {
                canvas.slideReady = true;
            }
            canvas.drawFrameAt(graphics, 1, 1);
            return;
        }
        if (phase == 1) {
            canvas.drawFrameFull(graphics, 0, 0, true);
            GameCanvas.drawCaption(graphics, 0, "选择您的幸运号码", Screen.centerX, 3, 17, false, 0, false);
            iconX = 6;
            iconY = 25;
            rowHeight = 27;
            int number = 1;
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 6; col++) {
                    // Draws the 30 numbers as a 5 by 6 grid of 27-pixel cells starting at (6, 25);
                    // the cursor cell uses style 1, and picked numbers are drawn again over it in
                    // style 2.
                    if (row * 6 + col == cursorX) {
                        canvas.drawCell(graphics, iconX + col * rowHeight, iconY + row * rowHeight, new StringBuffer(String.valueOf(number)).toString(), 1);
                    } else {
                        canvas.drawCell(graphics, iconX + col * rowHeight, iconY + row * rowHeight, new StringBuffer(String.valueOf(number)).toString(), 0);
                    }
                    for (int k = 0; k < pickCount; k++) {
                        if (GameCanvas.bigTable[GameCanvas.statsFlag][k] == row * 6 + col + 1) {
                            canvas.drawCell(graphics, iconX + col * rowHeight, iconY + row * rowHeight, new StringBuffer(String.valueOf(number)).toString(), 2);
                        }
                    }
                    number++;
                }
            }
            canvas.drawBox(graphics, 1434550981, 4, Screen.height - 40, Screen.width - 8, 36, 6);
            // Shows the numbers picked so far in a strip along the bottom, one cell per pick.
            for (int k = 0; k < pickCount; k++) {
                if (GameCanvas.bigTable[GameCanvas.statsFlag][k] != 0) {
                    canvas.drawCell(graphics, iconX + k * rowHeight, Screen.height - rowHeight - 5,
                            new StringBuffer(String.valueOf(GameCanvas.bigTable[GameCanvas.statsFlag][k])).toString(), 1);
                }
            }
            return;
        }
        if (phase == 2) {
            canvas.drawFrameFull(graphics, 0, 0, true);
            canvas.drawBox(graphics, 16777215, 10, 10, Screen.width - 20, 180, 0);
            GameCanvas.messageBox.draw(graphics, 10, 13, 0, 0, false);
            canvas.drawFrameAt(graphics, 0, 1);
            return;
        }
        if (phase == 3) {
            canvas.drawPanel(graphics, 50, 0, false);
            canvas.drawFrameAt(graphics, 1, 1);
            return;
        }
        if (phase == 4) {
            canvas.drawPanel(graphics, 50, 0, false);
            canvas.drawFrameAt(graphics, 1, 0);
            return;
        }
        if (phase == 5) {
            iconX = 6;
            iconY = 25;
            rowHeight = 27;
            // The first page lists at most five tickets, one row each, taking the smaller of
            // statsFlag and 5.
            for (int row = 0; row < (GameCanvas.statsFlag < 6 ? GameCanvas.statsFlag : (byte) 5); row++) {
                for (int col = 0; col < 6; col++) {
                    canvas.drawCell(graphics, iconX + col * rowHeight, iconY + row * rowHeight,
                            new StringBuffer(String.valueOf(GameCanvas.bigTable[row][col])).toString(), 0);
                }
            }
            if (GameCanvas.statsFlag > 5) {
                canvas.drawScrollArrows(graphics, Screen.centerX, Screen.height - 32, 20, true, false);
            }
            canvas.drawSoftKey(graphics, "Select", 1);
            return;
        }
        if (phase == 6) {
            iconX = 6;
            iconY = 25;
            rowHeight = 27;
            // The second page lists tickets 5 up to statsFlag - 1, moved up to the top row; phase
            // 6 is reached only with more than five tickets.
            if (GameCanvas.statsFlag >= 5 && GameCanvas.statsFlag <= 10) {
                for (int row = 5; row < GameCanvas.statsFlag; row++) {
                    for (int col = 0; col < 6; col++) {
                        canvas.drawCell(graphics, iconX + col * rowHeight, iconY + (row - 5) * rowHeight,
                                new StringBuffer(String.valueOf(GameCanvas.bigTable[row][col])).toString(), 0);
                    }
                }
            }
            canvas.drawScrollArrows(graphics, Screen.centerX, Screen.height - 32, 20, true, false);
            canvas.drawSoftKey(graphics, "Select", 1);
            return;
        }
        if (phase == 7) {
            canvas.drawPanel(graphics, 50, 0, false);
            canvas.drawFrameAt(graphics, 1, 0);
        }
    }


    private final void drawScreenBase(Graphics graphics) {
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
        canvas.drawPanel(graphics, 50, 0, true);
    }

    /**
     * Drops the menu arrays and background so they can be garbage-collected; the init methods
     * rebuild the menu arrays before use.
     */
    private final void releaseImages() {
        icons2 = null;
        menuLabels = null;
        background = null;
    }

}
