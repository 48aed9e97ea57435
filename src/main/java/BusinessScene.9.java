/**
 * Runs the map-side business logic of a scene on top of shared GameCanvas state, driven by a
 * static game clock in lastTime from which hours and weekdays are derived. findInteractableObject
 * locates the player's cell and records the nearest marker's spot type, spot index, location and
 * opening hours. startInteraction, which must run after it, turns that record into a screen id in
 * nextScreen plus per-venue price and effect parameters, checking isWithinActiveHours.
 * checkNearbyTeleport requests a map change from nearby teleport triggers, grantMilestoneRewards
 * and updateCycleBonuses update canvas lists and rates over time and request their own screens,
 * and checkSpecialZone matches the current location against GameCanvas.saveSlots. Many fields are
 * static, so the clock, opening hours and venue parameters are shared by every instance.
 */
public final class BusinessScene {
    private GameCanvas canvas;
    /**
     * Screen id the caller should switch to; the methods here only write it, e.g. 40 for a
     * teleport or the home spot, 53 or 49 for an open or closed venue, 66 for a milestone and 78
     * for a market change.
     */
    public int nextScreen;
    // game clock in minutes
    private static long lastTime = 0L;
    /**
     * currentHour, progressStep and cursorY are only read here, by checkSpecialZone, where they
     * are compared with columns 1 to 4 of each saveSlots row.
     */
    private static int currentHour = 0;
    private static int progressStep = 0;
    private static int cursorY = 0;
    /**
     * Current level; its triggers, markers and the cell-size fields startX/startY and endX/endY
     * feed the two proximity searches.
     */
    public Level map;
    public int cursor2;
    public int count;
    /**
     * Sum of holder * step / 100 over all shop entries in the latest weekly market update; it is
     * reset to 0 at the start of each update, and a nonzero total requests screen 78.
     */
    private int delta;
    /**
     * Expense label of the venue being entered, or null after the reset in startInteraction for
     * spot types that set none.
     */
    private String cityName;
    /**
     * Location name taken from GameStrings.locationNames for the marker last found.
     */
    private String msgText;
    /**
     * Location index chosen by findInteractableObject; it selects msgText and is matched against
     * column 0 of GameCanvas.saveSlots.
     */
    private int itemCount2;
    private String[] buyNames;
    private String[] itemCounts;
    private int[][] counts;
    /**
     * enabledFlags and flags are walked with the same index, so flags must be at least as long as
     * enabledFlags; updateCycleBonuses sets an enabledFlags entry on six-hour boundaries unless
     * the matching flags entry is set.
     */
    private boolean[] enabledFlags;
    private boolean[] flags;
    /**
     * Index into canvas.monthlyCosts and canvas.monthlyRates for the venue picked by
     * startInteraction; it holds -1 until a venue sets it.
     */
    private byte choiceIndex = -1;
    /**
     * posX and menuState are the player's cell column and row; both proximity searches accept a
     * trigger or marker whose cell lies within one cell of them on each axis.
     */
    private int posX = 0;
    private int menuState = 0;
    /**
     * actionState holds the matched marker's spotType and cityIndex its spotIndex, which tells
     * apart venues that share a spot type.
     */
    private int actionState = 0;
    private int cityIndex = 0;
    /**
     * True only after findInteractableObject matched a marker; startInteraction does nothing while
     * it is false, and only the home spot (type 10) clears it again.
     */
    private boolean actionPending = false;
    /**
     * menuPage and closeHour are the open and close hour (0 to 24) of the current venue, read by
     * isWithinActiveHours; 0 with 24 means open all day.
     */
    private static byte menuPage;
    private static byte closeHour;
    /**
     * Index 0 to 5 of the most recent milestone granted; it is also the value appended to
     * canvas.ownedCounts.
     */
    private byte lastButton = -1;
    private static boolean inited = false;
    public static boolean isLoading = false;
    private static boolean sixHourFlag = false;
    private static boolean hasPending = false;
    /**
     * costAmount, gridH, mapW, healthDelta, tileSize, itemIndex, baseX, baseY and cellSize are
     * per-venue parameters that startInteraction zeroes (itemIndex to -1) before filling in those
     * the venue uses; colCount2 is only set by spot type 18 and is not reset.
     */
    private static int costAmount;
    private static int gridH;
    private static int mapW;
    private static int healthDelta;
    private static int tileSize;
    private static byte itemIndex;
    private static int baseX;
    /**
     * Starting rate for the venue, copied into canvas.monthlyRates[choiceIndex] while monthlyCosts
     * for that item is not positive.
     */
    private static int baseY;
    private static int cellSize;
    private static int colCount2;
    /**
     * Latch for the weekly market update: set once the update runs on weekday 6 and cleared on
     * weekday 0, so the update runs once per week.
     */
    private boolean dirty;
    /**
     * Set to 0 to 3 by spot types 22 to 25 before screen 73 is requested.
     */
    public static byte difficulty;
    /**
     * Character name from GameData.girlNames shown for the current venue or matched save slot.
     */
    private String backgroundName;
    /**
     * Copy of nextScreen made whenever a milestone or a market change requests a screen.
     */
    private static int direction;
    /**
     * Result of checkSpecialZone's hour window check; false unless a matching slot's window covers
     * currentHour.
     */
    private boolean busy;

    /**
     * Checks six one-time milestones; flipping scoreCounters[i] from 0 to 1 makes each fire at
     * most once. Each one that fires appends one entry to each of four canvas lists (ownedCounts
     * gets the milestone index, ownedIds gets 10, ownedTimes a row sized to
     * GameStrings.hobbies.length, ownedValues -10080) and requests screen 66. Several can fire in
     * one call; each appends its own record, but lastButton ends as the highest index that fired.
     */
    private void grantMilestoneRewards() {
        // Milestone 0 needs GameCanvas.stateFlag equal to 1.
        if (canvas.scoreCounters[0] == 0 && GameCanvas.stateFlag == 1) {
            lastButton = 0;
            canvas.scoreCounters[0] = 1;
            nextScreen = 66;
            // The four lists grow by one entry each, so entry i of each belongs to the same
            // record; checkSpecialZone later reads these ownedCounts values 0 to 5 to pick a name.
            canvas.ownedCounts = GameCanvas.appendValue(canvas.ownedCounts, lastButton);
            direction = this.nextScreen;
            canvas.ownedIds = GameCanvas.appendValue(canvas.ownedIds, 10);
            canvas.ownedTimes = GameCanvas.appendRow(canvas.ownedTimes, -7200L, GameStrings.hobbies.length);
            canvas.ownedValues = GameCanvas.appendLong(canvas.ownedValues, -10080L);
        }
        // Milestone 1 needs money strictly above 50000, so exactly 50000 does not count, plus the
        // static inited flag.
        if (canvas.scoreCounters[1] == 0 && canvas.money > 50000 && inited) {
            lastButton = 1;
            canvas.scoreCounters[1] = 1;
            nextScreen = 66;
            direction = this.nextScreen;
            canvas.ownedCounts = GameCanvas.appendValue(canvas.ownedCounts, lastButton);
            canvas.ownedIds = GameCanvas.appendValue(canvas.ownedIds, 10);
            canvas.ownedTimes = GameCanvas.appendRow(canvas.ownedTimes, -7200L, GameStrings.hobbies.length);
            canvas.ownedValues = GameCanvas.appendLong(canvas.ownedValues, -10080L);
        }
        // Milestone 2 needs isLoading and a count of at least 1500.
        if (canvas.scoreCounters[2] == 0 && isLoading && count >= 1500) {
            lastButton = 2;
            canvas.scoreCounters[2] = 1;
            nextScreen = 66;
            direction = this.nextScreen;
            canvas.ownedCounts = GameCanvas.appendValue(canvas.ownedCounts, lastButton);
            canvas.ownedIds = GameCanvas.appendValue(canvas.ownedIds, 10);
            canvas.ownedTimes = GameCanvas.appendRow(canvas.ownedTimes, -7200L, GameStrings.hobbies.length);
            canvas.ownedValues = GameCanvas.appendLong(canvas.ownedValues, -10080L);
        }
        // playTime / 1440 is integer division, so milestone 3 needs playTime of at least 75 * 1440
        // = 108000; 107999 gives 74 and fails.
        if (canvas.scoreCounters[3] == 0 && GameCanvas.playTime / 1440 >= 75) {
            lastButton = 3;
            canvas.scoreCounters[3] = 1;
            nextScreen = 66;
            direction = this.nextScreen;
            canvas.ownedCounts = GameCanvas.appendValue(canvas.ownedCounts, lastButton);
            canvas.ownedIds = GameCanvas.appendValue(canvas.ownedIds, 10);
            canvas.ownedTimes = GameCanvas.appendRow(canvas.ownedTimes, -7200L, GameStrings.hobbies.length);
            canvas.ownedValues = GameCanvas.appendLong(canvas.ownedValues, -10080L);
        }
        // Milestone 4 needs strictly more than 90 whole units of 1440, i.e. playTime of at least
        // 131040, plus sixHourFlag.
        if (canvas.scoreCounters[4] == 0 && GameCanvas.playTime / 1440 > 90 && sixHourFlag) {
            lastButton = 4;
            canvas.scoreCounters[4] = 1;
            nextScreen = 66;
            direction = this.nextScreen;
            canvas.ownedCounts = GameCanvas.appendValue(canvas.ownedCounts, lastButton);
            canvas.ownedIds = GameCanvas.appendValue(canvas.ownedIds, 10);
            canvas.ownedTimes = GameCanvas.appendRow(canvas.ownedTimes, -7200L, GameStrings.hobbies.length);
            canvas.ownedValues = GameCanvas.appendLong(canvas.ownedValues, -10080L);
        }
        // Milestone 5 depends only on hasPending.
        if (canvas.scoreCounters[5] == 0 && hasPending) {
            lastButton = 5;
            canvas.scoreCounters[5] = 1;
            nextScreen = 66;
            direction = this.nextScreen;
            canvas.ownedCounts = GameCanvas.appendValue(canvas.ownedCounts, lastButton);
            canvas.ownedIds = GameCanvas.appendValue(canvas.ownedIds, 10);
            canvas.ownedTimes = GameCanvas.appendRow(canvas.ownedTimes, -7200L, GameStrings.hobbies.length);
            canvas.ownedValues = GameCanvas.appendLong(canvas.ownedValues, -10080L);
        }
    }

    /**
     * Runs both the six-hour slot refresh and the weekly market update from the static clock.
     * Repeated calls within the same boundary hour or day do not repeat the work, because the
     * flags array and the dirty latch record what was already done.
     */
    private void updateCycleBonuses() {
        for (int index = 0; index < this.enabledFlags.length; index++) {
            // lastTime / 60 % 6 is 0 for total hours 0, 6, 12 and so on (lastTime 360 to 419 is
            // hour 6), so slots are enabled throughout that hour unless flags blocks them; every
            // other hour clears flags so the next boundary can enable again.
            if (lastTime / 60 % 6L == 0L) {
                if (!this.flags[index]) {
                    this.enabledFlags[index] = true;
                }
            } else {
                this.flags[index] = false;
            }
        }
        // The weekly update runs if either shop list exists; each list is handled separately below
        // and may be null.
        if (canvas.shopCounts != null || canvas.shopCosts != null) {
            // For example, lastTime 8640 is day 6 and updates; day 7 (lastTime 10080) clears the
            // latch, and the next update comes on day 13.
            if (this.dirty && lastTime / 1440 % 7L == 0L) {
                this.dirty = false;
            }
            // The subtraction is only a test for weekday 6.
            if (!this.dirty && lastTime / 1440 % 7L - 6L == 0L) {
                // Each step array stays null when its shop list is null, which skips that list's
                // loop.
                int[] deltas = (int[]) null;
                this.delta = 0;
                if (canvas.shopCounts != null) {
                    deltas = new int[canvas.shopCounts.length];
                }
                if (deltas != null) {
                    for (int index = 0; index < deltas.length; index++) {
                        // Each shop entry gets an independent random step. Only its sign moves the
                        // rate, by a fixed 5 percent with integer truncation: 1000 becomes 1050 or
                        // 950, while rates below 20 never move because rate * 5 / 100 is 0.
                        deltas[index] = GameCanvas.randomInt(8, true) - 3;
                        if (deltas[index] > 0) {
                            canvas.monthlyRates[canvas.shopCounts[index]] += canvas.monthlyRates[canvas.shopCounts[index]] * 5 / 100;
                        } else if (deltas[index] < 0) {
                            canvas.monthlyRates[canvas.shopCounts[index]] -= canvas.monthlyRates[canvas.shopCounts[index]] * 5 / 100;
                        }
                        // The step's size does count toward delta: a holder value of 2000 with
                        // step 3 adds 60, while 20 with step -3 adds -60 / 100, which truncates to
                        // 0. shopCountsHolder must be at least as long as shopCounts.
                        this.delta += canvas.shopCountsHolder[index] * deltas[index] / 100;
                    }
                }
                int[] deltas1 = (int[]) null;
                if (canvas.shopCosts != null) {
                    deltas1 = new int[canvas.shopCosts.length];
                }
                if (deltas1 != null) {
                    for (int index = 0; index < canvas.shopCosts.length; index++) {
                        // Cost entries use a different random range but the same 5 percent rule;
                        // shopCostsHolder is read with the same index as shopCosts.
                        deltas1[index] = GameCanvas.randomInt(19, true) - 8;
                        if (deltas1[index] > 0) {
                            canvas.monthlyRates[canvas.shopCosts[index]] += canvas.monthlyRates[canvas.shopCosts[index]] * 5 / 100;
                        } else if (deltas1[index] < 0) {
                            canvas.monthlyRates[canvas.shopCosts[index]] -= canvas.monthlyRates[canvas.shopCosts[index]] * 5 / 100;
                        }
                        this.delta += canvas.shopCostsHolder[index] * deltas1[index] / 100;
                    }
                }
                // Set even when delta ends at 0, so the update still counts as done for this week.
                this.dirty = true;
                // Screen 78 is requested only when the weighted changes do not cancel out or
                // truncate to zero.
                if (this.delta != 0) {
                    nextScreen = 78;
                    direction = this.nextScreen;
                }
            }
        }
    }

    /**
     * Looks for type-29 triggers near the player and, for one close enough, stores its target map
     * and spot in canvas.cycle and canvas.tempByte and requests screen 40. The loop has no early
     * exit, so when several match the last one in trigger order wins.
     */
    private void checkNearbyTeleport() {
        for (int index = 0; index < this.map.triggerCount; index++) {
            short type;
            // Coarse pixel test first: the trigger must lie strictly inside a 96 by 96 box centred
            // on canvas.cash and canvas.reputation, so an offset of exactly 48 fails.
            if ((type = this.map.triggers[index].type) == 29 && this.map.triggers[index].x > canvas.cash - 48 && this.map.triggers[index].x < canvas.cash + 48 && this.map.triggers[index].y > canvas.reputation - 48 && this.map.triggers[index].y < canvas.reputation + 48) {
                // Trigger pixels become cells by dividing by map.startX and map.startY, which must
                // therefore be nonzero; the player must be in that cell or a neighbour, e.g.
                // trigger cell 5 accepts posX 4, 5 or 6.
                int cellX = this.map.triggers[index].x / this.map.startX;
                int cellY = this.map.triggers[index].y / this.map.startY;
                if (posX >= cellX - 1 && posX <= cellX + 1 && this.menuState >= cellY - 1 && this.menuState <= cellY + 1) {
                    canvas.cycle = this.map.triggers[index].targetMap;
                    canvas.tempByte = this.map.triggers[index].targetSpot;
                    nextScreen = 40;
                }
            }
        }
    }

    /**
     * Finds the first marker near the player and records its spot type, spot index, location index
     * and opening hours in fields that startInteraction and isWithinActiveHours read, so it must
     * run before them. actionPending is cleared up front, so it stays false when no marker
     * matches.
     */
    private void findInteractableObject() {
        this.actionPending = false;
        for (int index = 0; index < this.map.markerCount; index++) {
            // Same nearness test as for teleports but with a 64 by 64 pixel box, strictly within
            // 32 each way.
            if (this.map.markers[index].x > canvas.cash - 32 && this.map.markers[index].x < canvas.cash + 32 && this.map.markers[index].y > canvas.reputation - 32 && this.map.markers[index].y < canvas.reputation + 32) {
                // Here cells come from right shifts by map.endX and map.endY, so cell sizes are
                // powers of two: a shift of 5 maps x = 100 to cell 3.
                int cellX = this.map.markers[index].x >> this.map.endX;
                int cellY = this.map.markers[index].y >> this.map.endY;
                this.actionPending = false;
                if (posX >= cellX - 1 && posX <= cellX + 1 && this.menuState >= cellY - 1 && this.menuState <= cellY + 1) {
                    this.actionState = this.map.markers[index].spotType;
                    this.cityIndex = this.map.markers[index].spotIndex;
                    // Each spot type picks a location index plus an open hour (menuPage) and close
                    // hour (closeHour). Cases 21, 27 and 28, and inner switches whose spot index
                    // has no case, leave earlier values in place; menuPage and closeHour are
                    // static and shared by all instances.
                    switch (this.actionState) {
                        case 10:
                            menuPage = 0;
                            closeHour = 24;
                            this.itemCount2 = GameData.spotHome;
                            break;
                        case 11:
                            menuPage = 0;
                            closeHour = 24;
                            this.itemCount2 = GameData.spotTrade;
                            break;
                        case 12:
                            switch (this.cityIndex) {
                                case 0:
                                    this.itemCount2 = GameData.spotEating;
                                    menuPage = 9;
                                    closeHour = 21;
                                    break;
                                case 2:
                                    this.itemCount2 = GameData.spotCarnie;
                                    // Open 10 to 2 wraps past midnight, so isWithinActiveHours
                                    // accepts hours 10 to 23 and 0 to 1.
                                    menuPage = 10;
                                    closeHour = 2;
                                    break;
                                case 3:
                                    this.itemCount2 = GameData.spotMall;
                                    menuPage = 10;
                                    closeHour = 22;
                                    break;
                                case 4:
                                    this.itemCount2 = GameData.spotCinema;
                                    menuPage = 10;
                                    closeHour = 24;
                                    break;
                                case 5:
                                    this.itemCount2 = GameData.spotSpa;
                                    menuPage = 10;
                                    closeHour = 22;
                            }
                            break;
                        case 13:
                            switch (this.cityIndex) {
                                case 0:
                                    this.itemCount2 = GameData.spotBar;
                                    menuPage = 8;
                                    closeHour = 20;
                                    break;
                                case 1:
                                    this.itemCount2 = GameData.spotHospital;
                                    menuPage = 10;
                                    closeHour = 22;
                                    break;
                                case 2:
                                    this.itemCount2 = GameData.spotAirport;
                                    menuPage = 10;
                                    closeHour = 22;
                                    break;
                                case 3:
                                    this.itemCount2 = GameData.spotQuanjude;
                                    menuPage = 10;
                                    closeHour = 22;
                                    break;
                                case 4:
                                    this.itemCount2 = GameData.spotBetting;
                                    menuPage = 10;
                                    closeHour = 22;
                                    break;
                                case 5:
                                    this.itemCount2 = GameData.spotInvest;
                                    menuPage = 8;
                                    closeHour = 20;
                            }
                            break;
                        case 14:
                            this.itemCount2 = GameData.spotNiaochao;
                            menuPage = 8;
                            closeHour = 6;
                            break;
                        case 15:
                            this.itemCount2 = GameData.spotCapital;
                            menuPage = 10;
                            closeHour = 24;
                            break;
                        case 16:
                            switch (this.cityIndex) {
                                case 0:
                                    this.itemCount2 = GameData.spotJingwumen;
                                    menuPage = 10;
                                    closeHour = 2;
                                    break;
                                case 1:
                                    this.itemCount2 = GameData.spotYiheyuan;
                                    menuPage = 10;
                                    closeHour = 6;
                            }
                            break;
                        case 17:
                            switch (this.cityIndex) {
                                case 0:
                                    this.itemCount2 = GameData.spotTiantan;
                                    // These three venues open in the evening and close the next
                                    // morning; 19 to 6 covers hours 19 to 23 and 0 to 5.
                                    menuPage = 19;
                                    closeHour = 6;
                                    break;
                                case 1:
                                    this.itemCount2 = GameData.spotExit;
                                    menuPage = 20;
                                    closeHour = 8;
                                    break;
                                case 2:
                                    this.itemCount2 = GameData.spotEnter;
                                    menuPage = 18;
                                    closeHour = 8;
                            }
                            break;
                        case 18:
                            menuPage = 0;
                            closeHour = 24;
                            switch (this.cityIndex) {
                                case 0:
                                    this.itemCount2 = GameData.spotAmbulance;
                                    break;
                                case 1:
                                    this.itemCount2 = GameData.spotAppoint;
                                    break;
                                case 2:
                                    this.itemCount2 = GameData.spotTravel7;
                                    break;
                                case 3:
                                    this.itemCount2 = GameData.spotTravel10;
                            }
                            break;
                        case 19:
                            menuPage = 0;
                            closeHour = 24;
                            this.itemCount2 = GameData.spotTishi;
                            break;
                        case 20:
                            menuPage = 0;
                            closeHour = 24;
                            this.itemCount2 = GameData.spotLightLeft;
                            break;
                        case 21:
                            this.itemCount2 = GameData.spotLightRight;
                            break;
                        case 22:
                            menuPage = 0;
                            closeHour = 24;
                            this.itemCount2 = GameData.spotMapTishi;
                            break;
                        case 23:
                            menuPage = 0;
                            closeHour = 24;
                            this.itemCount2 = GameData.spotPassage;
                            break;
                        case 24:
                            menuPage = 0;
                            closeHour = 24;
                            this.itemCount2 = GameData.spotRb;
                            break;
                        case 25:
                            menuPage = 0;
                            closeHour = 24;
                            this.itemCount2 = GameData.spotAlq;
                            break;
                        case 27:
                            this.itemCount2 = GameData.spotTeq;
                            break;
                        case 28:
                            this.itemCount2 = GameData.spotFl;
                            break;
                        case 43:
                        case 44:
                        case 45:
                        case 46:
                        case 47:
                        case 48:
                        case 49:
                        case 50:
                            menuPage = 0;
                            closeHour = 24;
                            // Spot types 43 to 50 map to consecutive location indices starting at
                            // GameData.spotFg, e.g. type 45 gives spotFg + 2.
                            this.itemCount2 = GameData.spotFg + (this.actionState - 43);
                            break;
                        default:
                            menuPage = 0;
                            closeHour = 24;
                    }
                    // Only the first matching marker is used; the return ends the scan once
                    // msgText and actionPending are set.
                    this.msgText = GameStrings.locationNames[this.itemCount2];
                    this.actionPending = true;
                    return;
                }
            }
        }
    }

    /**
     * Turns the marker recorded by findInteractableObject into a requested screen and, for venue
     * spots, into price and effect parameters. Venues of types 12 to 17 ask for screen 53 when
     * open and 49 when closed, using the hours stored during the marker search.
     */
    private void startInteraction() {
        if (!this.actionPending) {
            return;
        }
        // The parameters listed here are reset first so values from the previously visited venue
        // do not carry over into one that leaves them unset; itemIndex uses -1 as its empty value.
        this.cityName = null;
        itemIndex = -1;
        gridH = 0;
        mapW = 0;
        healthDelta = 0;
        baseX = 0;
        tileSize = 0;
        costAmount = 0;
        baseY = 0;
        cellSize = 0;
        switch (this.actionState) {
            case 10:
                this.nextScreen = 40;
                // Only the home spot clears actionPending; the other types leave it set, so
                // calling this again without a new marker search repeats the same interaction.
                canvas.homeVisited = true;
                this.actionPending = false;
                return;
            case 11:
                this.nextScreen = 64;
                return;
            case 12:
                // Venue types 12 to 17 all use the bar-waiter name with a per-type expense label;
                // the inner switch then fixes the item and its numbers.
                this.backgroundName = GameData.girlNames[GameData.npcBarWaiter];
                this.cityName = GameStrings.expenseLabels[0];
                switch (this.cityIndex) {
                    case 0:
                        this.choiceIndex = GameData.itemFood;
                        tileSize = 1;
                        gridH = 30;
                        costAmount = 250;
                        baseY = 20000;
                        cellSize = 30;
                        // With the food venue's hours 9 to 21, lastTime 1260 (hour 21) already
                        // counts as closed.
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 2:
                        this.choiceIndex = GameData.itemCar;
                        tileSize = 1;
                        gridH = 50;
                        costAmount = 500;
                        baseY = 48000;
                        cellSize = 35;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 3:
                        this.choiceIndex = GameData.itemDrink;
                        tileSize = 1;
                        gridH = 40;
                        costAmount = 350;
                        baseY = 50000;
                        cellSize = 35;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 4:
                        this.choiceIndex = GameData.itemCloth;
                        tileSize = 1;
                        gridH = 40;
                        costAmount = 350;
                        baseY = 42000;
                        cellSize = 35;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 5:
                        this.choiceIndex = GameData.itemPhone;
                        tileSize = 1;
                        gridH = 30;
                        costAmount = 250;
                        baseY = 20000;
                        cellSize = 30;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                }
                // A venue's rate is seeded from baseY only while monthlyCosts for its item is not
                // positive, so a rate already in use is not overwritten; the seed is written
                // whether the venue is open or closed.
                if (canvas.monthlyCosts[this.choiceIndex] <= 0L) {
                    canvas.monthlyRates[this.choiceIndex] = baseY;
                    return;
                }
                break;
            case 13:
                this.backgroundName = GameData.girlNames[GameData.npcBarWaiter];
                this.cityName = GameStrings.expenseLabels[1];
                switch (this.cityIndex) {
                    case 0:
                        // Type-13 venues also set itemIndex (0 to 5) and mapW -2, which type-12
                        // venues leave at their reset values.
                        this.choiceIndex = GameData.itemRing;
                        tileSize = 1;
                        mapW = -2;
                        costAmount = 100;
                        itemIndex = 0;
                        baseY = 20000;
                        cellSize = 30;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 1:
                        this.choiceIndex = GameData.itemShoe;
                        tileSize = 1;
                        mapW = -2;
                        costAmount = 1200;
                        itemIndex = 4;
                        baseY = 120000;
                        cellSize = 40;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 2:
                        this.choiceIndex = GameData.itemHat;
                        tileSize = 1;
                        mapW = -2;
                        costAmount = 700;
                        itemIndex = 3;
                        baseY = 70000;
                        cellSize = 40;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 3:
                        this.choiceIndex = GameData.itemBook;
                        tileSize = 1;
                        mapW = -2;
                        costAmount = 2000;
                        itemIndex = 5;
                        baseY = 180000;
                        cellSize = 40;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 4:
                        this.choiceIndex = GameData.itemBag;
                        tileSize = 1;
                        mapW = -2;
                        costAmount = 500;
                        itemIndex = 2;
                        baseY = 55000;
                        cellSize = 40;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 5:
                        this.choiceIndex = GameData.itemWatch;
                        tileSize = 1;
                        mapW = -2;
                        costAmount = 150;
                        itemIndex = 1;
                        baseY = 28000;
                        cellSize = 30;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                }
                if (canvas.monthlyCosts[this.choiceIndex] <= 0L) {
                    canvas.monthlyRates[this.choiceIndex] = baseY;
                    return;
                }
                break;
            case 14:
                this.backgroundName = GameData.girlNames[GameData.npcBarWaiter];
                this.choiceIndex = GameData.itemPen;
                this.cityName = GameStrings.expenseLabels[4];
                baseX = 2;
                tileSize = 2;
                costAmount = 300;
                baseY = 200000;
                cellSize = 45;
                // Types 14 and 15 seed the rate only when open; a closed visit goes to screen 49
                // without touching monthlyRates.
                if (isWithinActiveHours()) {
                    if (canvas.monthlyCosts[this.choiceIndex] <= 0L) {
                        canvas.monthlyRates[this.choiceIndex] = baseY;
                    }
                    this.nextScreen = 53;
                    return;
                }
                this.nextScreen = 49;
                return;

            case 15:
                this.backgroundName = GameData.girlNames[GameData.npcBarWaiter];
                this.choiceIndex = GameData.itemCup;
                this.cityName = GameStrings.expenseLabels[5];
                tileSize = 2;
                mapW = -4;
                healthDelta = 2;
                costAmount = 800;
                baseY = 300000;
                cellSize = 50;
                if (isWithinActiveHours()) {
                    if (canvas.monthlyCosts[this.choiceIndex] <= 0L) {
                        canvas.monthlyRates[this.choiceIndex] = baseY;
                    }
                    this.nextScreen = 53;
                    return;
                }
                this.nextScreen = 49;
                return;
            case 16:
                this.backgroundName = GameData.girlNames[GameData.npcBarWaiter];
                this.cityName = GameStrings.expenseLabels[2];
                switch (this.cityIndex) {
                    case 0:
                        this.choiceIndex = GameData.itemBall;
                        tileSize = 1;
                        mapW = 10;
                        costAmount = 1500;
                        baseY = 220000;
                        cellSize = 55;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 1:
                        this.choiceIndex = GameData.itemCard;
                        tileSize = 1;
                        mapW = 10;
                        costAmount = 2000;
                        baseY = 280000;
                        cellSize = 55;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                }
                if (canvas.monthlyCosts[this.choiceIndex] <= 0L) {
                    canvas.monthlyRates[this.choiceIndex] = baseY;
                    return;
                }
                break;
            case 17:
                this.backgroundName = GameData.girlNames[GameData.npcBarWaiter];
                this.cityName = GameStrings.expenseLabels[3];
                switch (this.cityIndex) {
                    case 0:
                        this.choiceIndex = GameData.itemBox;
                        tileSize = 1;
                        gridH = 6;
                        healthDelta = -10;
                        costAmount = 800;
                        baseY = 150000;
                        cellSize = 40;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 1:
                        tileSize = 1;
                        gridH = 6;
                        healthDelta = -10;
                        costAmount = 1200;
                        baseY = 220000;
                        cellSize = 45;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 2:
                        this.choiceIndex = GameData.itemGift;
                        tileSize = 1;
                        gridH = 6;
                        healthDelta = -10;
                        costAmount = 1800;
                        baseY = 250000;
                        cellSize = 55;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                }
                if (canvas.monthlyCosts[this.choiceIndex] <= 0L) {
                    canvas.monthlyRates[this.choiceIndex] = baseY;
                    return;
                }
                break;
            case 18:
                // Spot type 18 ignores opening hours and always goes to screen 67, and fills
                // colCount2 instead of the grid fields.
                this.cityName = GameStrings.expenseLabels[8];
                switch (this.cityIndex) {
                    case 0:
                        this.choiceIndex = GameData.itemKey;
                        baseY = 360000;
                        colCount2 = 40;
                        cellSize = 40;
                        break;
                    case 1:
                        this.choiceIndex = GameData.itemCoin;
                        baseY = 410000;
                        colCount2 = 45;
                        cellSize = 55;
                        break;
                    case 2:
                        this.choiceIndex = GameData.itemGem;
                        baseY = 500000;
                        colCount2 = 55;
                        cellSize = 65;
                        break;
                    case 3:
                        this.choiceIndex = GameData.itemTrophy;
                        baseY = 320000;
                        colCount2 = 35;
                        cellSize = 45;
                }
                if (canvas.monthlyCosts[this.choiceIndex] <= 0L) {
                    canvas.monthlyRates[this.choiceIndex] = baseY;
                }
                this.nextScreen = 67;
                return;
            case 19:
                this.cityName = GameStrings.expenseLabels[6];
                this.nextScreen = 62;
                return;
            case 20:
                this.cityName = GameStrings.expenseLabels[7];
                this.nextScreen = 63;
                return;
            // Type 21 changes nothing beyond the reset parameters and leaves nextScreen as it was.
            case 21:
                return;
            case 22:
                // Spot types 22 to 25 differ only in difficulty 0 to 3; all request screen 73.
                difficulty = 0;
                this.backgroundName = GameData.girlNames[GameData.npcBarWaiter];
                this.nextScreen = 73;
                return;
            case 23:
                difficulty = 1;
                this.backgroundName = GameData.girlNames[GameData.npcBarWaiter];
                this.nextScreen = 73;
                return;
            case 24:
                difficulty = 2;
                this.backgroundName = GameData.girlNames[GameData.npcBarWaiter];
                this.nextScreen = 73;
                return;
            case 25:
                difficulty = 3;
                this.backgroundName = GameData.girlNames[GameData.npcBarWaiter];
                this.nextScreen = 73;
                return;
            case 27:
            case 28:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
                // Types 27, 28 and 43 to 50 share screen 74; spot types with no case here change
                // only the reset parameters.
                this.nextScreen = 74;
        }
    }

    // opening hours may wrap past midnight
    private static boolean isWithinActiveHours() {
        // Opening hours are the half-open range from menuPage up to closeHour. When menuPage >
        // closeHour the range wraps: with 20 and 2, hours 23 and 1 are open while 2 and 15 are
        // closed. Otherwise 0 to 24 is open all day, and equal values such as 8 and 8 are never
        // open.
        int hour = (int) (lastTime / 60 % 24);
        if (menuPage > closeHour) {
            if (hour >= menuPage && hour < 24) {
                return true;
            } else if (hour >= 0 && hour < closeHour) {
                return true;
            } else {
                return false;
            }
        } else if (hour >= menuPage && hour < closeHour) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans GameCanvas.saveSlots for rows whose column 0 equals the current location index, picks
     * a name from the ownedCounts entry that column 6 points to, and returns whether the row's
     * progress and hour conditions hold, with busy telling whether currentHour lies in the row's
     * window. Returns false when saveSlots is null. Each row that passes the progress check
     * overwrites found and busy, so with several rows for one location the last such row decides.
     */
    private boolean checkSpecialZone() {
        boolean found = false;
        this.busy = false;
        if (GameCanvas.saveSlots != null) {
            for (int index = 0; index < GameCanvas.saveSlots.length; index++) {
                if (this.itemCount2 == GameCanvas.saveSlots[index][0]) {
                    // ownedCounts values 0 to 5 are the milestone indices appended by
                    // grantMilestoneRewards; 1, 2 and 3 pick the same name, and any other value
                    // keeps the previous backgroundName.
                    switch (canvas.ownedCounts[GameCanvas.saveSlots[index][6]]) {
                        case 0:
                            this.backgroundName = GameData.girlNames[GameData.npcNancy];
                            break;
                        case 1:
                            this.backgroundName = GameData.girlNames[GameData.npcJolie];
                            break;
                        case 2:
                            this.backgroundName = GameData.girlNames[GameData.npcJolie];
                            break;
                        case 3:
                            this.backgroundName = GameData.girlNames[GameData.npcJolie];
                            break;
                        case 4:
                            this.backgroundName = GameData.girlNames[GameData.npcLily];
                            break;
                        case 5:
                            this.backgroundName = GameData.girlNames[GameData.npcNikki];
                    }
                    // cursorY and progressStep must both have reached the row's columns 3 and 4;
                    // being strictly past either counts as found with busy false, with no hour
                    // check.
                    if (cursorY >= GameCanvas.saveSlots[index][3] && progressStep >= GameCanvas.saveSlots[index][4]) {
                        found = true;
                        if (cursorY == GameCanvas.saveSlots[index][3] && progressStep == GameCanvas.saveSlots[index][4]) {
                            // When both match exactly, columns 1 and 2 are a start and end hour
                            // for currentHour, wrapping past midnight like isWithinActiveHours:
                            // with 20 and 2, hour 23 sets busy. In the wrapping case an hour
                            // outside the window only clears busy, while in the plain case, e.g. 9
                            // to 17 at hour 18, it clears found instead.
                            if (GameCanvas.saveSlots[index][1] > GameCanvas.saveSlots[index][2]) {
                                if (currentHour >= GameCanvas.saveSlots[index][1] && currentHour < 24) {
                                    this.busy = true;
                                } else if (currentHour >= 0 && currentHour < GameCanvas.saveSlots[index][2]) {
                                    this.busy = true;
                                } else {
                                    this.busy = false;
                                }
                            } else if (currentHour >= GameCanvas.saveSlots[index][1] && currentHour < GameCanvas.saveSlots[index][2]) {
                                this.busy = true;
                            } else {
                                found = false;
                            }
                        } else {
                            this.busy = false;
                        }
                    }
                }
            }
            return found;
        }
        return found;
    }
}
