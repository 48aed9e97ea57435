/*
 * Runs a numbered-screen state machine for one gameplay area. The codes in currentScreen and
 * nextScreen choose which entry, render, key, tick and exit method runs. A caller requests a
 * screen by setting nextScreen. update runs the matching entry method and only then copies
 * nextScreen into currentScreen, so entry methods can still read the previous screen, and
 * exitState must run first to release the old one. Screen 40 fades in, then loads sprites, the map
 * and images one step per call while drawing a progress bar, and hands off to screen 41 or 45.
 * Many fields are static, so their values outlive an instance until the constructor resets them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds per-screen state plus the sprite, image and map resources that loading allocates and
 * releaseAll frees. GameCanvas supplies the shared timing, buffers and flags such as fadeDone.
 */
public final class BusinessScene {

    /**
     * Supplies the HUD drawing, the player's world position (heroX, heroY), the gauge levels
     * and the counters that the task goals test.
     */
    private GameCanvas canvas;
  public GameScreen miniGame;
  /**
   * Screen code whose render, key and tick handlers are active. update assigns it only after the
   * entry method for nextScreen has run.
   */
  public int currentScreen;
    /**
     * Screen id the caller should switch to, e.g. 40 for a teleport or the home spot, 53 or 49
     * for an open or closed venue, 66 for a milestone and 78 for a market change.
     * Requested screen code. It starts at 40, so the first update runs enterLoading and loading begins.
     * While it is 99, every update also calls miniGame.leaveState and miniGame.update.
     * 下个页面
     * Screen to switch to next.
     */
    public int nextScreen;
  /**
   * The last loading step sets this to 40. drawCity plays its fade only while it holds 40.
   */
  private int lastState;
    /**
     * Last code accepted by setAnimation; a repeat of the same code is ignored so the running
     * action does not restart every frame.
     */
    private int lastAnimCode;
    /**
     * Last action given to each NPC; setNpcAction compares against it so a repeated action does
     * not restart the animation.
     */
    private int[] npcActions;
    /**
     * Shared step value whose meaning depends on the screen: the bar's y position for the menu
     * bar, the intro page index for the map (5 means normal play), the chosen news item for news,
     * and 0 list, 1 confirm, 2 result for the shop.
     * Number of sprite ids that loadStep writes at step 0. enterLoading sets it to 1, 2, 4 or 5 to
     * match the ids that step writes, so the two places must change together.
     * Dialog state of the menu on show: 0 means the options are active, and every other value
     * selects a message. initInvest and initNegotiate both reset it, and the two paint methods
     * number their messages differently.
     * Sub-state of the current screen, shared by handlers and draw methods; computeResult and
     * handleLotteryResultKey also use it to carry the lottery winnings.
     * Static, so the trip menu and the trade screen share one step value: the trip menu uses 0 to
     * 5 and the trade screen uses 0 to 2, and each resets it on entry.
     * Sub-step of whichever sub-scene is active, shared by all of them and reset by each show
     * method. Usually 0 means the prompt or tip and 1 means the follow-up step, but showMiniGameScreen
     * briefly uses it as a string index.
     */
    private static int phase = 0;
    /**
     * iconX and iconY are reused for different things: the region map's draw offset on the map
     * screen, the sliding x of the option column, and the message y in the menus.
     * Progress bar width in pixels; enterLoading sets it to 129. iconY is reused for both the bar row
     * and the label row.
     * Static layout scratch values that are reset before each use; several methods also borrow
     * iconX as a temporary string index.
     * On the trip menu this is the x of the option list as it slides in from the right;
     * paintTradeScreen resets it to 0 and uses it as the list's left offset.
     * iconX, iconY and rowHeight are scratch layout values that drawClock overwrites twice per
     * call, once for the icons and once for the gauges.
     */
    private static int iconX = 0;
  private static int iconY = 0;
    /**
     * Copied from GameCanvas.lineHeight at the end of initTrade.
     */
    private static int rowHeight = 0;
  /**
   * Static state selector. The tab screen draws and accepts moves only while it is 0. The friend
   * screen uses it as the state number listed above paintFriends, and it becomes -1 after backing
   * out of the friend list.
   * On the map this counts ticks and wraps to 1 above 60000; on the news screen it holds the
   * banner's x position.
   */
  private static int animTimer = 0;
  /**
   * Time stamp compared with the per-friend times in canvas.topicTimes and lastDateTimes and used as
   * the base for date scheduling; being static, every instance reads the same value.
   * Copy of GameCanvas.playTime taken on every map tick; the news screen copies it into
   * startTime when it closes.
   * Receives GameCanvas.playTime right after a phase 1 trip is paid for; phase 2 trips don't
   * update it.
   * game clock in minutes
   */
  private static long lastTime = 0L;
  private static int tickCount = 0;
  private static int stepCount = 0;
  private static int roundCount = 0;
    private static int month = 0;
  private static int year = 0;
    /**
     * Index of the current stage's goal in GameStrings.achievementGoals[gameYear]. When it is
     * above 0, the previous goal's unlock flag is checked.
     * Task slot currently in force; updateTimeBand compares it with the freshly computed scheduledTaskIndex
     * to detect a change of slot.
     */
    private static byte taskIndex;
    /**
     * Task slot computed from the calendar on each updateTimeBand call; it keeps its old value
     * when no case matches.
     */
    private static byte scheduledTaskIndex;
  /**
   * Last key handled by onAction. onActionRelease ignores the release of any other key, so
   * releasing an older key cannot reset the current animation.
   */
  private static int lastKeyCode = -1;
  private static boolean active = false;
  /**
   * When true, the next updateTick switches to screen 76 instead of advancing time.
   */
  private static boolean hospitalized = false;
    /**
     * Direction code stored by setAnimation: 4, 5, 6 or 7, each shared by one walking code (0 to
     * 3) and one action code (8 to 11).
     * Hero direction code; only 4 to 7 match a case in the movement code, so -1 leaves the step
     * unchanged.
     */
    private static int facing = -1;
  /**
   * Multiplier that the constructor uses, together with a division by 1000, to derive heroStepX and
   * heroStepY.
   */
  private static int heroSpeed = 5;
    /**
     * Pixels per step on each axis; applyHeroMove never moves the hero further than these, even
     * when moveX or moveY is larger.
     */
    private static int heroStepX;
  private static int heroStepY;
  private static int focusIndex = 2;
  public boolean fromMiniGame;
  private SpriteSheet animator;
    /**
     * Current level; its triggers, markers and the cell-size fields tileSizeX/tileSizeY and tileShiftX/tileShiftY
     * feed the two proximity searches.
     */
    public Level map;
    /**
     * Player sprite; setAnimation leaves everything unchanged while it is null.
     */
    private AnimatedSprite heroSprite;
    /**
     * Sprites updated one by one in updateSprites, each with its own action choice and movement,
     * by index.
     * NPC sprites
     */
    private AnimatedSprite[] npcSprites;
  private AnimatedSprite hospitalSprite;
  private AnimatedSprite dateSprite;
    /**
     * Animation played during trip phase 3, started by setAction(0, true) on confirm and released
     * by clearStage.
     */
    private AnimatedSprite shortTripSprite;
    /**
     * Same role as shortTripSprite, but for trip phase 4.
     */
    private AnimatedSprite longTripSprite;
    /**
     * Bar drawn above the player while an action is pending; it is advanced only in that state.
     */
    private AnimatedSprite actionBar;
  private AnimatedSprite mapMarker;
  private AnimatedSprite[] listSprites;
    /**
     * Index into waypoints for each NPC; a negative value hides that NPC in collectVisibleSprites.
     */
  private int[] npcWaypoint;
  private byte[] npcFacing;
    /**
     * Pairs of pixel x and y, one per free tile, first set to tile centres; NPC movement later
     * rewrites the entries in place.
     */
  private int[][] waypoints;
  private boolean nearBed;
  private boolean nearKitchen;
  private boolean nearWarehouse;
    /**
     * Static count of free interior tiles, added to by every initWaypoints call and used to size
     * waypoints when it is first created.
     * Zeroed at loading step 0 and passed as the bound to GameCanvas.randomInt in initCity.
     */
  private static int waypointCount = 0;
  public int smashPrize;
  public int gridPrize;
  public int duckPrize;
    /**
     * Sum of holder * step / 100 over all shop entries in the latest weekly market update; it is
     * reset to 0 at the start of each update, and a nonzero total requests screen 78.
     * Money change shown by paintMoneyChange and applied once by handleMoneyKey. Its sign chooses
     * the message.
     */
    private int delta;
  /**
   * True while a chat, gift or date result is being shown; while set, the key handler blocks
   * selection moves in those states.
   */
  private boolean resultShown;
  /**
   * Friendship change from the last chat or gift, kept for display; in the gift state its sign
   * picks the arrow direction.
   */
  private byte friendDelta;
    /**
     * Hero position to restore when initWaypoints runs while fromMiniGame is set.
     */
    private int savedHeroX;
  private int savedHeroY;
    /**
     * Source images indexed by GameData status constants; wheelIcons slots are filled from it.
     */
    private Image[] icons;
  private Image[] menuIcons;
  private Image[] iconImages;


    /**
     * Drawn along the bottom edge of the trip menu during phases 0 to 2; clearStage drops it.
     */
    private Image portraitImage;
    /**
     * Cleared by updateTimeBand before the goal checks run; while it is false, an already goalsMet
     * slot sends the game to screen 79.
     * Set once the stage reward has been granted.
     */
    private boolean finished;
  private Image cachedImage = null;

    /**
     * Text message displayed to the player.
     */
    private String message;
    /**
     * Expense label of the venue being entered, or null after the reset in startInteraction for
     * spot types that set none.
     * Prefix of the phase 1 and 2 message; the offer amount for the highlighted option is appended
     * to it.
     */
    private String costLabel;
    /**
     * Location name taken from GameStrings.locationNames for the marker last found.
     */
    private String locationName;
    /**
     * Location index chosen by findInteractableObject; it selects locationName and is matched against
     * column 0 of GameCanvas.dateSlots.
     */
    private int locationIndex;
    /**
     * Parallel to itemCounts, with one row per list entry. On page 0 each row is a goods name; on
     * page 1 it is the name followed by " x" and the held count.
     * Display strings for the current list: shop or gift names on the tab screen, friend names on
     * the friend screen.
     */
    private String[] buyNames;
    /**
     * Second column of the list: the local price from cityPrices on page 0, or the shopItemPrices value
     * on page 1.
     */
    private String[] itemCounts;
    /**
     * Per-city price rows, indexed [spotIndex][i] in step with GameData.marketGoods[spotIndex][i].
     * initTrade overwrites the row with fresh prices unless the city is blocked.
     */
    private int[][] cityPrices;
    /**
     * refreshDue and refreshConsumed are walked with the same index, so refreshConsumed must be at least as long as
     * refreshDue; updateCycleBonuses sets an refreshDue entry on six-hour boundaries unless
     * the matching refreshConsumed entry is set.
     * When true for a city, initTrade clears it, sets refreshConsumed for that city and unblocks it, so that
     * visit rolls new prices.
     */
    private boolean[] refreshDue;
    /**
     * Set when the player backs out of phase 0; while it stays set, initTrade keeps the old cityPrices
     * row instead of rolling new prices.
     */
    private boolean[] blockedFlags;
  private boolean[] refreshConsumed;
    /**
     * Payout of a page 1 sale: unit price times quantity, added through stat 0 on the final
     * confirm.
     */
    private int saleIncome = 0;
    /**
     * Profit of a page 1 sale, (unit price − shopItemPrices value) × quantity; only a positive value
     * is added to GameCanvas.tradeProfit.
     */
    private int saleProfit = 0;

    /**
     * On page 1 this holds the unit price a held item sells for in this city. It is shown on the
     * confirm panel and used to compute saleIncome and saleProfit.
     */
    private int sellPrice = 0;
    /**
     * Price change per news item, indexed by the news index chosen in enterNews; the switch there
     * covers indexes 0 to 15.
     * Per goods kind, an amount added to every rolled price of that kind.
     */
    private int[] baseBonus;
  private boolean currentTaskDone;
  /**
   * Two selection indexes. On the tab screen there is one per tab, indexed by GameCanvas.pageIndex.
   * On the friend screen slot 0 is the chosen friend and slot 1 is the row in the current submenu.
   * For news this holds one byte, the banner stage 0 to 4; for the shop it holds two bytes, the
   * selected row of each tab, indexed by GameCanvas.pageIndex.
   * On the map screen, [0] is the region (0..4) and [1] is the location within it, and both
   * index GameData.spotCoords and GameStrings.regionLocations.
   * One byte per page holding the selected row. The trip menu also writes 0 or 1 to slot 0 to
   * pick the row of GameData.tripCosts and tripBonuses.
   * One-byte holder for the highlighted yes/no row. Each prompt recreates it, so a new prompt
   * starts on row 0.
   * Selected row for each list id; drawScrollList scrolls its window toward this row.
   */
  private byte[] selection;
    /**
     * First visible row for each list id; drawScrollList moves it by at most one row per call.
     */
    private byte[] scrollOffsets;
  private byte lastAction = 0;
    /**
     * Number of rows on the current page; it keeps selection inside 0..itemCount−1 when moving
     * down.
     */
    private int itemCount = 0;
    /**
     * Indexes canvas.venuePrices, investedFlags and lastNegotiationTimes, so it must hold a valid index
     * before the invest or negotiate menus draw tips or take actions.
     * Index into canvas.lastNegotiationTimes and canvas.venuePrices for the venue picked by
     * startInteraction; it holds -1 until a venue sets it.
     */
    private byte venueId = -1;
    /**
     * Game-minute mark that checkNewsDue measures whole elapsed days from.
     */
    private static long startTime;
    /**
     * heroCellX and heroCellY are the player's cell column and row; both proximity searches accept a
     * trigger or marker whose cell lies within one cell of them on each axis.
     */
    private int heroCellX = 0;
  private int heroCellY = 0;
    /**
     * Kind of pending action; drawOverlay picks the pointer state from it and hides the action bar
     * for 21, 27, 28 and values above 43.
     * spotType holds the matched marker's spotType and spotIndex its spotIndex, which tells
     * apart venues that share a spot type.
     */
    private int spotType = 0;
    /**
     * Row into GameData.marketGoods, cityPrices and the three per-city flag arrays.
     */
    private int spotIndex = 0;
    /**
     * True only after findInteractableObject matched a marker; startInteraction does nothing while
     * it is false. findInteractableObject clears it before each search and enterLoading on loading;
     * in startInteraction only the home spot (type 10) clears it.
     */
    private boolean actionPending = false;
    /**
     * openHour and closeHour are the open and close hour (0 to 24) of the current venue, read by
     * isWithinActiveHours; 0 with 24 means open all day.
     * Opening and closing hours shown by showClosedNotice.
     */
    private static byte openHour;
  private static byte closeHour;
    /**
     * Index 0 to 5 of the most recent milestone granted; it is also the value appended to
     * canvas.friendIds.
     * NPC index used by initNewFriend and paintNewFriend. At -1, paintNewFriend draws nothing.
     */
    private byte newFriendIndex = -1;
  private static boolean sanlitunVisited = false;
  public static boolean duckGamePlayed = false;
    /**
     * Set only when a phase 2 trip is bought with cursor 0.
     */
    private static boolean egyptTripTaken = false;
  private static boolean nanjingRoadAcquired = false;
    /**
     * costAmount, hungerDelta, staminaDelta, healthDelta, consumeHours, giftIndex, affectionDelta, investPrice and negotiateMinReputation are
     * per-venue parameters that startInteraction zeroes (giftIndex to -1) before filling in those
     * the venue uses; investMinReputation is only set by spot type 18 and is not reset.
     * Parameters of the current venue's consume option: cost, the stat deltas passed to
     * changeStat, a time cost and an optional item.
     */
    private static int costAmount;
  private static int hungerDelta;
  private static int staminaDelta;
  private static int healthDelta;
    /**
     * Multiplied by 60 and added to GameCanvas.playTime on each consume.
     */
    private static int consumeHours;
    /**
     * An item to grant on consume; a negative value means no item.
     */
    private static byte giftIndex;
    /**
     * Amount applied through changeStat(2, ...) on every bought trip.
     */
    private static int affectionDelta;
    /**
     * Starting rate for the venue, copied into canvas.venuePrices[venueId] while lastNegotiationTimes
     * for that item is not positive.
     */
    private static int investPrice;
    /**
     * Mood needed before the negotiate option is offered in the invest menu; startInteraction sets
     * it per venue. handleNegotiateKey also requires it before a bargain.
     */
    private static int negotiateMinReputation;
    /**
     * Percent threshold for a successful negotiation roll: 60 (invest menu) or 70 (negotiate menu)
     * plus the reputation surplus, capped at 100. For example, with reputation 25 and negotiateMinReputation 10 in
     * the negotiate menu, the threshold is 70 + 15 = 85.
     */
    private static int negotiateChance;
  /**
   * Mood needed to buy at screen 67; startInteraction sets it for spot type 18 only.
   */
  private static int investMinReputation;

    /**
     * Quantity chosen in trade phase 1, kept between 0 and the maximum the confirm step allowed.
     */
    private int tradeQuantity = 0;
    /**
     * buyLimit[0] holds the maximum buy quantity worked out on the phase 0 confirm.
     */
    private int[] buyLimit = null;
    /**
     * Latch for the weekly market update: set once the update runs on weekday 6 and cleared on
     * weekday 0, so the update runs once per week.
     */
    private boolean weeklyUpdateDone;

    /**
     * Outcome of the last negotiation roll, read by the paint methods to choose the result text.
     */
    private static boolean lastDraw;
    /**
     * handleLotteryResultKey sets dailyCheckDone and stores the draw's day in drawDay; checkLotteryDraw
     * clears the flag once the day moves past drawDay.
     */
    private static boolean dailyCheckDone = false;
  private static byte drawDay;
    /**
     * The six drawn lottery numbers, filled by computeResult and drawn by drawResult.
     */
    private static byte[] drawnNumbers;
    /**
     * Capacity limit shown as goodsHeld/warehouseCapacity; a buy can't push GameCanvas.goodsHeld beyond
     * it.
     */
    private static int warehouseCapacity;
    /**
     * Set to 0 to 3 by spot types 22 to 25 before screen 73 is requested.
     */
    public static byte miniGameId;
    /**
     * Reset to -1 on every updateAll tick that has no pending action.
     */
    private int focusedItem = -1;
    /**
     * Mirrors the page: paintTradeScreen sets it true on page 0 and false on page 1, and the tab
     * header reads it.
     */
    private boolean isBuying;
  private boolean fromHome = false;
    /**
     * Becomes true when the option list finishes sliding in; handleTripMenuKey ignores keys until
     * then, once the intro is dismissed.
     * Becomes true once the option column has finished sliding in; until then handleInvestKey
     * ignores every key.
     */
    private boolean animDone;
    /**
     * While it is nonzero, drawClock skips the low-gauge switch to screen 77.
     */
    private static byte lowStatusWarned;

    /**
     * Highlighted slot of the current slide menu; it is static, so it persists across screens
     * until an init method reloads it from canvas.resetWheel().
     * Highlighted trip option. It is an index into wheelIcons and menuLabels, and the column of the
     * offer tables.
     */
    private static int cursor = 0;

    /**
     * Four option slots passed to canvas.paintWheel; a slot left null is just not filled here.
     */
    private Image[] wheelIcons;
    /**
     * Labels matching wheelIcons slot for slot.
     */
    private String[] menuLabels;
    /**
     * Set when a consume happens while isWithinActiveHours returns false; after that, the next
     * consume attempt goes straight to phase 8 instead of charging again.
     */
    private static boolean venueClosed;
    /**
     * Character name from GameData.girlNames shown for the current venue or matched save slot.
     */
    private String npcImageName;
  private Image[] friendPortraits;
  private Image newsImage;
    /**
     * Screen id that the task-hint handler jumps to after its last page. At -1 it falls back to 41
     * or 45. Static, so the money and NPC handlers reset it for later scenes.
     * Copy of nextScreen made whenever a milestone or a market change requests a screen.
     */
    private static int resumeScreen;

    /**
     * markerOriginX and markerOriginY are the origin of the marker sprite, whose position is always this origin
     * plus the GameData.spotCoords offset of the current selection.
     */
    private int markerOriginX;
  private int markerOriginY;
    /**
     * In the lottery, the grid position 0..29 of the number cursor, which stands for number
     * numberCursor + 1.
     */
    private byte numberCursor = 0;
    /**
     * How many numbers of the current ticket are stored in lotteryTickets[ticketCount] so far, from 0 to
     * 6.
     */
    private byte pickCount = 0;
    /**
     * Chooses the date outcome: true picks action and response 0 and lets handleDateKey add the
     * tile weight once before clearing it.
     * Result of checkDateDue's hour window check; false unless a matching slot's window covers
     * currentHour.
     */
    private boolean dateOnTime;
  private int clipX;
  private int clipY;
  private int clipW;
  private int clipH;
  private int renderCount = 0;
    /**
     * Only the first activeCount entries of activeIndices are used; they index map.objects for the
     * per-frame paint and update in drawScene.
     */
    private int activeCount;
  /**
   * Created at the attach step of loadStep with one slot per special entry of the loaded map.
   * Step 0 clears it, so each load sizes it again.
   * Level sprite indices with spriteId 41 that are near the view; these are kept out of the
   * sorted display list.
   */
  private int[] activeIndices;
    private boolean taskCompleted;
  /**
   * Layout scratch values shared by all paints and reassigned at the start of each one, so their
   * values between paints carry no meaning.
   */
  private static int layoutX = 0;
  private static int layoutY = 0;
  private static int layoutRowHeight = 0;
  /**
   * Counts paints while a chat, gift or date result is on screen; the key handler resets it to 0
   * when a result starts.
   */
  private static int resultTimer = 0;
  private static int delayCount = 0;
  /**
   * Second column of the shop tab (item ids as text), or the gift list with counts on the friend
   * screen.
   */
  private String[] buyItems;
  private int selectionMark = 0;
  private boolean isShop;

    private int[] values;

    private static int invSpriteX = 0;
    private static int invSpriteY = 0;
    private Image[] mapIcons;
    private String[] invSpots;
    private String[] weekTasks;

    private int[][] valueTable;
    private byte[] finalTaskIndex;
    private static int eventId = 0;


    public int panelY;

    /**
     * Frame counter of the travel animation.
     */
    private static int frameCounter = 0;
    private static int tickLimit = 0;
    private static int tickMode = 0;
    /**
     * nextScreen is the output of most methods here: a screen code they set when the time, a gauge
     * or a task calls for a switch.
     */
    public int screen;
    /**
     * minute, hour, day, month (month) and year (year, from 0) are recomputed from
     * lastTime only in drawClock; the other methods see the values from the last draw.
     */
    private static int minute = 0;
    private static int hour = 0;
    private static int day = 0;

    // ── Instance state ───────────────────────────────────────────────────────
    public int state;
    private AnimatedSprite gaugeSprite;
    private AnimatedSprite markerSprite;
    private Image backgroundImage;
    /**
     * drawClock copies hour into currentHour and day into currentDay; checkDateDue compares
     * them and month (month) with columns 1 to 4 of each dateSlots row.
     */
    private static int currentHour = 0;
    private static int currentDay = 0;
    /**
     * Not read: the hospital respawn at the marker whose spotType is 21 reads hospitalized instead.
     */
    private static boolean spawnAtMarker = false;
    /**
     * Pixels an NPC moves on both x and y in each moveNpc call, so every NPC step is diagonal.
     */
    private static int npcSpeed          =  2;
    private SpriteSheet spriteSheet;
    public int subState;
    private boolean[] primaryFlags;
    private boolean[] secondaryFlags;
    private int stepCounter = 0;
    private int waitCounter = 0;
    private byte visibleRows = 0;
    private int heroTileX = 0;
    private int heroTileY = 0;
    private int pointerState = -1;
    /**
     * Distance the hero may move this step on x, set by moveCharacter and capped by heroStepX in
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

  /**
   * Resets the static fields, because they keep values from earlier instances. Sizes cityPrices with
   * one row per item table, for the four tables. Replaces GameCanvas.lotteryTickets with an empty 10
   * by 6 table. heroStepX and heroStepY scale a metric by heroSpeed / 1000: with heroSpeed 5 and a
   * metric of 2000, the result is 10. The visible row count subtracts one line height and 22
   * pixels: a height of 320 and a line height of 20 give 278 / 20 = 13 rows.
   */
  public BusinessScene(GameCanvas canvas) {
    this.canvas = canvas;
    this.currentScreen = 0;
    this.nextScreen = 40;
    this.focusedItem = -1;
    resumeScreen = -1;
    taskIndex = -1;
    this.smashPrize = 0;
    this.saleProfit = 0;
    heroStepX = heroSpeed * ScreenConfig.sinTable[4] / 1000;
    heroStepY = heroSpeed * ScreenConfig.sinTable[2] / 1000;
    this.finished = true;
    this.cityPrices = new int[4][];
    for (int i = 0; i < 4; i++) {
      this.cityPrices[i] = new int[GameData.marketGoods[i].length];
    }
    this.refreshDue = new boolean[4];
    this.blockedFlags = new boolean[4];
    this.refreshConsumed = new boolean[4];
    lastTime = GameCanvas.playTime;
    tickCount = 0;
    stepCount = 0;
    roundCount = 0;
    month = 0;
    year = 0;
    GameCanvas.lotteryTickets = null;
    GameCanvas.lotteryTickets = new byte[10][6];
    startTime = 0L;
    duckGamePlayed = false;
    nanjingRoadAcquired = false;
    sanlitunVisited = false;
    egyptTripTaken = false;
    // Number of text lines that fit on the screen
    GameData.maxListRows = (byte)((ScreenConfig.screenHeight - GameCanvas.lineHeight - 22) / GameCanvas.lineHeight);
  }

  public final void update() {
    // While the menu screen is requested, the menu is left and updated on every call, even when no
    // switch is pending.
    if (this.nextScreen == 99 && this.miniGame != null) {
      this.miniGame.leaveState();
      this.miniGame.update();
    }
    // With no switch pending, nothing below runs, so each entry method runs once per switch rather
    // than every frame.
    if (this.nextScreen == this.currentScreen) {
      return;
    }
    // Entry methods run here while currentScreen still holds the old code. enterLoading and
    // initCity branch on that old value.
    switch (this.nextScreen) {
    case 40:
      enterLoading();
      break;
    case 41:
      initCity();
      break;
    case 42:
      showScore();
      break;
    case 43:
      initMenuBar();
      break;
    case 44:
      initSceneAnimation();
      break;
    case 45:
      initHome();
      break;
    case 32:
      initTaskInfo();
      break;
    case 33:
      enterShop();
      break;
    case 34:
      initGoods();
      break;
    case 35:
      initFriends();
      break;
    case 36:
      initWorldMap();
      break;
    case 48:
      enterNews();
      break;
    case 49:
      showClosedNotice();
      break;
    case 50:
      showRestPrompt();
      break;
    case 51:
      showMealPrompt();
      break;
    case 53:
      initInvest();
      break;
    case 62:
      initPickMenu();
      break;
    case 63:
      initTripMenu();
      break;
    case 64:
      initTrade();
      break;
    case 66:
      initNewFriend();
      break;
    case 67:
      initNegotiate();
      break;
    case 68:
      computeResult();
      break;
    case 69:
      showTaskHint();
      break;
    case 72:
      showUpgradePrompt();
      break;
    case 73:
      showMiniGameScreen();
      break;
    case 74:
      showBuildingInfo();
      break;
    case 75:
      loadDate();
      break;
    case 76:
      showDaysText();
      break;
    case 77:
      showStatusWarning();
      break;
    case 78:
      showMoneyChange();
      break;
    case 79:
      showCompletion();
      break;
    case 99:
      showMenu();
    }
    // Assigned last so the entry method above could read the previous screen. exitState compares
    // against this value and skips its work once the two are equal.
    this.currentScreen = this.nextScreen;
  }

  /**
   * Draws only the current screen, so a newly requested screen is not drawn until update has
   * switched to it. Screen 99 draws through miniGame, which must be non-null by then.
   */
  public final void render(Graphics g) {
    switch (this.currentScreen) {
    case 40:
      renderLoading(g);
      break;
    case 41:
      drawCity(g);
      break;
    case 42:
      paintScore(g);
      break;
    case 43:
      drawMenuBar(g);
      break;
    case 44:
      drawSceneAnimation(g);
      break;
    case 45:
      drawHome(g);
      break;
    case 32:
      drawStatus(g);
      break;
    case 33:
      drawShop(g);
      break;
    case 34:
      paintItemTabs(g);
      break;
    case 35:
      paintFriends(g);
      break;
    case 36:
      paintWorldMap(g);
      break;
    case 48:
      drawNews(g);
      break;
    case 49:
      drawBaseLayer(g);
      break;
    case 50:
      paintRestMenu(g);
      break;
    case 51:
      paintMealMenu(g);
      break;
    case 53:
      paintInvest(g);
      break;
    case 62:
      drawLotteryScreen(g);
      break;
    case 63:
      paintTripMenu(g);
      break;
    case 64:
      paintTradeScreen(g);
      break;
    case 66:
      paintNewFriend(g);
      break;
    case 67:
      paintNegotiate(g);
      break;
    case 68:
      drawResult(g);
      break;
    case 69:
      paintTask(g);
      break;
    case 72:
      paintUpgradePrompt(g);
      break;
    case 73:
      paintMiniGameScreen(g);
      break;
    case 74:
      drawPhases(g);
      break;
    case 75:
      paintDate(g);
      break;
    case 76:
      drawBackdrop(g);
      break;
    case 77:
      drawScreenBase(g);
      break;
    case 78:
      paintMoneyChange(g);
      break;
    case 79:
      paintCompletion(g);
      break;
    case 99:
      this.miniGame.paint(g);
    }
  }

  /**
   * Routes key presses by current screen. Screen 40 and any unlisted code ignore keys, so input is
   * dropped during loading.
   */
  public final void onKeyDown(int keyCode) {
    switch (this.currentScreen) {
    case 40:
      break;
    case 41:
      onAction(keyCode);
      break;
    case 42:
      handleScoreKey(keyCode);
      break;
    case 43:
      handleMenuBarKey(keyCode);
      break;
    case 45:
      handleHomeKey(keyCode);
      break;
    case 32:
      handleStatusKey(keyCode);
      break;
    case 33:
      handleShopKey(keyCode);
      break;
    case 34:
      handleGoodsKey(keyCode);
      break;
    case 35:
      handleFriendKey(keyCode);
      break;
    case 36:
      handleWorldMapKey(keyCode);
      break;
    case 48:
      handleNewsKey(keyCode);
      break;
    case 49:
      handleSelectKey(keyCode);
      break;
    case 50:
      handleRestMenuKey(keyCode);
      break;
    case 51:
      handleMealMenuKey(keyCode);
      break;
    case 53:
      handleInvestKey(keyCode);
      break;
    case 62:
      handleLotteryKey(keyCode);
      break;
    case 63:
      handleTripMenuKey(keyCode);
      break;
    case 64:
      handleTradeKey(keyCode);
      break;
    case 66:
      handleNewFriendKey(keyCode);
      break;
    case 67:
      handleNegotiateKey(keyCode);
      break;
    case 68:
      handleLotteryResultKey(keyCode);
      break;
    case 69:
      handleTaskHintKey(keyCode);
      break;
    case 72:
      handleUpgradeKey(keyCode);
      break;
    case 73:
      handleMiniGameKey(keyCode);
      break;
    case 74:
      handleConfirmKey(keyCode);
      break;
    case 75:
      handleDateKey(keyCode);
      break;
    case 76:
      handleHospitalKey(keyCode);
      break;
    case 77:
      handleWarningKey(keyCode);
      break;
    case 78:
      handleMoneyKey(keyCode);
      break;
    case 79:
      onConfirm(keyCode);
      break;
    case 99:
      this.miniGame.handleKey(keyCode);
    }
  }

  /**
   * Only screens 41 and 45 handle key releases; every other screen ignores them.
   */
  public final void onKeyUp(int keyCode) {
    switch (this.currentScreen) {
    case 32:
      break;
    case 41:
      onActionRelease(keyCode);
      break;
    case 45:
      handleHomeKeyRelease(keyCode);
      break;
    }
  }

  /**
   * Runs one logic step for the current screen. On screen 40 each call advances loading by one
   * step, and on screen 41 each call advances play time by one tick. The rate of these calls
   * therefore sets both the loading speed and the game speed.
   */
  public final void tickLogic() {
    switch (this.currentScreen) {
    case 32:
      break;
    case 40:
      loadStep();
      break;
    case 41:
      updateTick();
      break;
    case 43:
      updateMenuBar();
      break;
    case 44:
      updateSceneAnimation();
      break;
    case 45:
      updateHome();
      break;
    case 50:
      updateRest();
      break;
    case 51:
      updateMeal();
      break;
    case 99:
      this.miniGame.tickLogic();
    }
  }

  /**
   * Releases the resources of the screen being left. It must run while currentScreen still names
   * that screen, before update overwrites it; otherwise the early return skips the cleanup.
   */
  public final void exitState() {
    if (this.nextScreen == this.currentScreen) {
      return;
    }
    switch (this.currentScreen) {
    case 32:
      break;
    case 33:
      clearBuffers();
      break;
    case 34:
      clearSelections();
      break;
    case 35:
      releaseResources();
      break;
    case 36:
      releaseWorldMap();
      break;
    case 40:
      break;
    case 41:
      // Leaving screen 41 frees the loaded area only when the target is menu screen 99. Other
      // targets keep the sprites, map and images loaded.
      if (this.nextScreen != 99) {
        break;
      }
      releaseAll();
      break;
    case 43:
      break;
    case 44:
      releaseSceneAnimation();
      break;
    case 45:
      break;
    case 48:
      break;
    case 49:
      break;
    case 50:
      endRest();
      break;
    case 51:
      endMeal();
      break;
    case 53:
      clearMenu();
      break;
    case 62:
      releaseAssets();
      break;
    case 63:
      clearStage();
      break;
    case 64:
      releaseData();
      break;
    case 66:
      break;
    case 67:
      releaseNegotiate();
      break;
    case 68:
      break;
    case 69:
      break;
    case 72:
      break;
    case 73:
      releaseMiniGameScreen();
      break;
    case 74:
      releaseImage();
      break;
    case 75:
      disposeDate();
      break;
    case 99:
      this.miniGame.leaveState();
    }
  }

  /**
   * Shuffles trackBg1 and, only when arriving from screen 40, makes two random picks. It sets
   * curtainStep to -12 to start the fade in drawCity, and clears fadeDone so updateTick and
   * onAction wait until that fade ends.
   */
  private final void initCity() {
    GameCanvas.wasLoaded = true;
    this.canvas.playTrack(GameData.trackBg1);
    if (this.currentScreen == 40) {
      this.canvas.curtainStep = -12;
      GameCanvas.fadeDone = false;
      this.npcWaypoint[0] = GameCanvas.randomInt(waypointCount, true);
      this.npcWaypoint[1] = GameCanvas.randomInt(waypointCount, true);
      // A second pick equal to the first is drawn again once.
      if (this.npcWaypoint[1] == this.npcWaypoint[0]) {
        this.npcWaypoint[1] = GameCanvas.randomInt(waypointCount, true);
      }
      animTimer = 0;
      this.locationName = null;
    }
  }

  /**
   * Composes the frame in the canvas back buffer in a fixed order: scene, listed sprites in list
   * order, HUD, then an optional fade. Finally it copies the buffer to the screen.
   */
  private void drawCity(Graphics g) {
    collectVisibleSprites();
    drawScene(this.canvas.bufferGraphics, 0);
    for (int i = 0; i < this.renderCount; i++) {
      // Any entry with id 1 to 4 triggers drawOverlay at that point in the list, so player
      // drawing is layered among the other sprites.
      if ((this.listSprites[i].spriteId == 1) || (this.listSprites[i].spriteId == 2) || (this.listSprites[i].spriteId == 3) || (this.listSprites[i].spriteId == 4)) {
        drawOverlay(this.canvas.bufferGraphics);
      }
      else if ((this.listSprites[i].spriteId == 7) || (this.listSprites[i].spriteId == 9)) {
        // Ids 7 and 9 are drawn at their saved coordinates shifted by the canvas offsets. Other
        // sprites carry their own position and get only the negated offset.
        this.listSprites[i].paint(this.canvas.bufferGraphics, this.listSprites[i].savedX - this.canvas.cameraX, this.listSprites[i].savedY - this.canvas.cameraY);
      } else {
        this.listSprites[i].paint(this.canvas.bufferGraphics, -this.canvas.cameraX, -this.canvas.cameraY);
        if ((this.listSprites[i].spriteId == 12) || (this.listSprites[i].spriteId == 13)) {
          // After painting, ids 12 and 13 have their action set to their startAction value.
          this.listSprites[i].setAction(this.listSprites[i].startAction, false);
        }
      }
    }
    drawClock(this.canvas.bufferGraphics);
    // curtainStep climbs from -12 by one per frame, and frames at -11 to -1 draw a wipe. When it
    // reaches 0, fadeDone is set and the method returns before copying the buffer, so that one
    // frame leaves the screen unchanged.
    if ((this.lastState == 40) && (this.canvas.curtainStep < 0)) {
      this.canvas.curtainStep += 1;
      if (this.canvas.curtainStep == 0) {
        GameCanvas.fadeDone = true;
        return;
      }
      GameCanvas.drawCurtain(this.canvas.bufferGraphics, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight, this.canvas.curtainStep);
    }
    g.drawImage(this.canvas.bufferImage, 0, 0, 0);
    // The message is drawn in white (16777215) only when input is enabled, an action is pending
    // and text exists.
    if ((GameCanvas.fadeDone) && (this.actionPending) && (this.locationName != null)) {
      GameCanvas.drawText(g, 16777215, this.locationName, ScreenConfig.centerX, ScreenConfig.screenHeight - 40 - 20 + 3, 17, false, 0, false);
    }
  }

  /**
   * Advances game time by one tick, then runs the per-tick rules in a fixed order. It does nothing
   * until the fade sets fadeDone, and the hospitalized flag diverts to screen 76 before time moves.
   */
  private void updateTick() {
    if (!GameCanvas.fadeDone) {
      return;
    }
    if (hospitalized) {
      this.nextScreen = 76;
      return;
    }
    this.canvas.setMusicMode((byte)1);
    GameCanvas.tickCounter += 1;
    // The counter wraps from 60001 back to 1, so after the first tick it never returns to 0.
    if (GameCanvas.tickCounter > 60000) {
      GameCanvas.tickCounter = 1;
    }
    GameCanvas.playTime += 1L;
    lastTime = GameCanvas.playTime;
    // Stats 4 and 5 drop by 2 and 1 when playTime has remainder 1 modulo 60, for example at 61 and
    // 121, which is once per 60 ticks.
    if (lastTime % 60L - 1L == 0L) {
      this.canvas.changeStat(4, -2);
      this.canvas.changeStat(5, -1);
    }
    updateAll();
    checkNewsDue();
    updateTimeBand();
    grantMilestoneRewards();
    updateCycleBonuses();
    checkLotteryDraw();
    updateSprites();
  }

  /**
   * Maps paired key codes to movement animations: 2/12 to 11, 4/14 to 8, 6/16 to 10, and 8/18 to
   * 9. onActionRelease maps the same keys to 0, 2, 3 and 1. All keys are ignored until fadeDone is
   * set.
   */
  private final void onAction(int action) {
    if (!GameCanvas.fadeDone) {
      return;
    }
    lastKeyCode = action;
    switch (action) {
    case 2:
    case 12:
      setAnimation(11);
      break;
    case 4:
    case 14:
      setAnimation(8);
      break;
    case 6:
    case 16:
      setAnimation(10);
      break;
    case 5:
    case 15:
      setHeroState();
      // With atHome, the three flags are checked in order and each later match overwrites
      // nextScreen. Screen 72 therefore wins over 51, and 51 over 50. Screen 72 also requires a
      // level after the current one in warehouseUpgradeCosts.
      if (this.canvas.atHome) {
        if (this.nearBed) {
          this.nextScreen = 50;
        }
        if (this.nearKitchen) {
          this.nextScreen = 51;
        }
        if ((this.nearWarehouse) && (GameCanvas.warehouseLevel + 1 < GameData.warehouseUpgradeCosts.length)) {
          this.nextScreen = 72;
        }

      }
      else if (this.actionPending && checkDateDue()) {
        this.nextScreen = 75;
      } else {
        startInteraction();
      }
      break;
    case 7:
      setHeroState();
      // Key 7 opens screen 43 after setHeroState.
      this.nextScreen = 43;
      break;
    case 8:
    case 18:
      setAnimation(9);
      break;
    case 3:
    case 9:
    case 10:
    case 11:
    case 13:
    case 17:
    default:
      // Keys not listed above only call setHeroState.
      setHeroState();
    }
  }

  /**
   * Ends the animation that onAction started, but only for the key recorded in lastKeyCode. Keys
   * 5, 7, 15 and 17 have nothing to end.
   */
  private final void onActionRelease(int action) {
    if (lastKeyCode != action) {
      return;
    }
    switch (action) {
    case 2:
    case 12:
      setAnimation(0);
      break;
    case 4:
    case 14:
      setAnimation(2);
      break;
    case 6:
    case 16:
      setAnimation(3);
    // Case 6/16 falls through into this shared break.
    case 5:
    case 7:
    case 15:
    case 17: break;
    case 8:
    case 18:
      setAnimation(1);
    }
  }

  /**
   * Prepares screen 40. It records the screen it was entered from, creates any missing sprites,
   * the map and the animator, and sets phase to the number of sprite ids loadStep will load. It
   * then starts a 12-level fade with fadeDone cleared, so loading waits for the fade.
   */
  private final void enterLoading() {
    this.fromMiniGame = false;
    this.fromHome = false;
    this.actionPending = false;
    // Coming from screen 45 clears atHome and districtIndex and sets fromHome, which later makes loading
    // set a 385 by 288 dialog size. Coming from screen 99 sets fromMiniGame.
    if (this.currentScreen == 45) {
      this.canvas.atHome = false;
      this.canvas.districtIndex = 0;
      this.fromHome = true;
    } else if (this.currentScreen == 99) {
      this.fromMiniGame = true;
    }
    iconX = 129;
    if (this.npcSprites == null) {
      this.npcSprites = new AnimatedSprite[2];
    }
    if (this.baseBonus == null) {
      this.baseBonus = new int[24];
    }
    if (drawnNumbers == null) {
      drawnNumbers = new byte[6];
    }
    warehouseCapacity = GameData.warehouseCapacities[GameCanvas.warehouseLevel];
    if (this.map == null) {
      this.map = new Level();
    }
    if (this.animator == null) {
      this.animator = new SpriteSheet();
    }
    // An existing canvas character is reused. Otherwise a sprite with id heroType + 1 is
    // created, and loadStep then loads that id too.
    if (this.canvas.characters != null) {
      if (this.heroSprite == null) {
        this.heroSprite = this.canvas.characters[this.canvas.heroType];
      }
    } else if (this.heroSprite == null) {
      this.heroSprite = new AnimatedSprite((short)(this.canvas.heroType + 1));
    }
    if (this.mapMarker == null) {
      this.mapMarker = new AnimatedSprite((short)40);
    }
    iconY = ScreenConfig.centerY - 10;
    this.canvas.sequenceIndex = 0;
    if (this.miniGame != null) {
      this.miniGame = null;
    }
    // With atHome, the cursor and action bar sprites are released, and phase becomes 1 or 2 to
    // match the one or two ids loadStep writes. Otherwise phase 4 or 5 covers ids 7, 9, 37 and
    // 40, plus the track sprite when it is loaded here.
    if (this.canvas.atHome) {
      if (this.npcSprites != null) {
        for (int i = 0; i < this.npcSprites.length; i++) {
          if (this.npcSprites[i] != null) {
            this.npcSprites[i].release();
          }
        }

      }
      this.npcSprites = null;

      if (this.actionBar != null) {
        this.actionBar.release();
      }
      this.actionBar = null;
      if (this.canvas.characters == null)
        phase = 2;
      else
        phase = 1;
    }
    else {
      if (this.npcSprites != null) {
        for (int i = 0; i < this.npcSprites.length; i++) {
          if (this.npcSprites[i] != null) {
            this.npcSprites[i].release();
          }
          // Cursor ids are 7 + i * 2, giving 7 and 9, the same ids written at loading step 0.
          this.npcSprites[i] = new AnimatedSprite((short)(7 + i * 2));
        }
      }
      if (this.actionBar == null) {
        this.actionBar = new AnimatedSprite((short)37);
      }
      if (this.canvas.characters != null) {
        phase = 4;
      }
      else {
        phase = 5;
      }
    }
    // renderLoading lowers this by one every second frame, so the fade lasts 24 frames.
    this.canvas.curtainStep = 12;
    this.canvas.resetBackground();
    GameCanvas.fadeDone = false;
  }

  /**
   * Plays the fade while curtainStep is positive, then draws a loading bar whose clip width
   * follows sequenceIndex. When the fade reaches 0, it resets sequenceIndex and sets fadeDone, so
   * loadStep begins at step 0.
   */
  private final void renderLoading(Graphics g) {
    if (this.canvas.curtainStep > 0) {
      g.drawImage(this.canvas.bufferImage, 0, 0, 0);
      this.canvas.sequenceIndex += 1;
      GameCanvas.drawCurtain(g, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight, this.canvas.curtainStep);
      if (this.canvas.sequenceIndex % 2 == 0) {
        this.canvas.curtainStep -= 1;
      }
      if (this.canvas.curtainStep == 0) {
        this.canvas.sequenceIndex = 0;
        GameCanvas.fadeDone = true;
      }
    } else {
      this.canvas.drawCheckerboard(g, this.canvas.bgOffsetX1, this.canvas.bgOffsetY1, true);
      iconY = ScreenConfig.centerY - 10;
      g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
      g.setColor(0);
      g.drawRoundRect(ScreenConfig.centerX - iconX / 2, iconY, iconX, 10, 10, 40);

      // Progress bar: clip width grows with the loading step
      g.setClip(ScreenConfig.centerX - iconX / 2, iconY, this.canvas.sequenceIndex * iconX / (this.canvas.sequenceLength + GameData.mapNames.length + 4 + GameData.statusNames.length + GameData.menuNames.length), 40);
      // The bar's clip is sequenceIndex over a total that equals loadStep' final step. With 18
      // steps and an index of 9, the clip is 9 * 129 / 18 = 64 pixels wide, with integer division
      // rounding down.
      g.setColor(9476920);
      g.fillRoundRect(ScreenConfig.centerX - iconX / 2, iconY, iconX, 10, 10, 40);

      g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
      // iconY moves near the bottom for the label; the top of this branch resets it every frame.
      iconY = ScreenConfig.screenHeight - 30;
      GameCanvas.drawText(g, 0, "加载...", ScreenConfig.centerX, iconY - 20, 33, false, ScreenConfig.screenWidth, false);
    }
  }

  // Loads resources one step per frame; sequenceIndex selects the step
  private final void loadStep()
  {
    // canvas.setMusicMode runs on every call, including during the fade while fadeDone is still false.
    this.canvas.setMusicMode((byte)2);
    if (!GameCanvas.fadeDone) {
      return;
    }

    int step;

    // Let L = sequenceLength, and M, S, N the lengths of mapNames, statusNames and menuNames. Step
    // 0 loads sprites. Steps 1 to L check images, and L+1 to L+M do nothing here. L+M+1 loads the
    // map and L+M+2 attaches sprites. The next S steps load icons and the next N load menuIcons.
    // Then waypoints are set up, and the hand-off happens at L+M+4+S+N.
    if ((step = this.canvas.sequenceIndex) == 0) {
      // Sized by phase, which enterLoading set to the exact count of ids written below.
      short[] spriteIds = new short[phase];
      waypointCount = 0;
      this.waypoints = null;
      if (!this.canvas.atHome) {
        spriteIds[0] = 7;
        spriteIds[1] = 9;
        spriteIds[2] = 37;
        spriteIds[3] = 40;
        if (this.canvas.characters == null)
        {
          spriteIds[4] = (short)(this.canvas.heroType + 1);
        }
        if (this.npcWaypoint == null) {
          this.npcWaypoint = new int[2];
        }
        if (this.npcFacing == null) {
          this.npcFacing = new byte[2];
        }
        if (this.npcActions == null) {
          this.npcActions = new int[2];
        }
        for (int i = 0; i < this.npcActions.length; i++) {
          this.npcActions[i] = 0;
          this.npcFacing[i] = -1;
        }
      } else {
        spriteIds[0] = 40;
        if (this.canvas.characters == null)
        {
          spriteIds[1] = (short)(this.canvas.heroType + 1);
        }
        // districtIndex 5 selects which levelNames entry is loaded at step L+M+1.
        this.canvas.districtIndex = 5;
      }

      this.animator.load(phase, spriteIds, (byte)0);
      this.activeIndices = null;
      // From here on, every step boundary depends on this loaded sprite count.
      this.canvas.sequenceLength = this.animator.count;
    }
    else if (step <= this.canvas.sequenceLength) {
      // These per-image steps do work only without atHome; with atHome they just advance the
      // counter.
      if (!this.canvas.atHome)
        this.animator.hasImage(step - 1);
    }
    else if (step >= this.canvas.sequenceLength + GameData.mapNames.length + 1) {
      if (step == this.canvas.sequenceLength + GameData.mapNames.length + 1) {
        this.map.load(GameData.levelNames[this.canvas.districtIndex]);
        this.map.setLayerCache(0, false);
        if (this.icons == null) {
          this.icons = new Image[GameData.statusNames.length];
        }
      } else if (step == this.canvas.sequenceLength + GameData.mapNames.length + 2) {
        if (this.activeIndices == null) {
          this.activeIndices = new int[this.map.passageCount];
        }
        if (this.mapMarker != null)
          this.mapMarker.attach(this.animator);
        if ((this.canvas.characters == null) && (this.heroSprite != null))
        {
          this.heroSprite.attach(this.animator);
        }if (!this.canvas.atHome) {
          for (int i = 0; i < this.npcSprites.length; i++) {
            if (this.npcSprites[i] != null)
              this.npcSprites[i].attach(this.animator);
          }
          if (this.actionBar != null) {
            this.actionBar.attach(this.animator);
          }
        }
      } else if (step < this.canvas.sequenceLength + GameData.mapNames.length + 3 + GameData.statusNames.length) {
        // Loads icons counting down. With L=5, M=3 and S=4, index is 14, so steps 11 to 14 load
        // icons[3] through icons[0].
        int index = this.canvas.sequenceLength + GameData.mapNames.length + 2 + GameData.statusNames.length;
        if (this.icons[(index - step)] == null)
          this.icons[(index - step)] = GameCanvas.imageLoader.loadImage(GameData.statusNames[(index - step)]);
      } else if (step < this.canvas.sequenceLength + GameData.mapNames.length + 3 + GameData.statusNames.length + GameData.menuNames.length) {
        if (this.menuIcons == null) {
          this.menuIcons = new Image[GameData.menuNames.length];
        }

        // Also counts down. With N=2, index is 16, so steps 15 and 16 load menuIcons[1] and
        // menuIcons[0]. Only slot 0 appends heroType to its name.
        int index = this.canvas.sequenceLength + GameData.mapNames.length + 2 + GameData.statusNames.length + GameData.menuNames.length;
        if (this.menuIcons[(index - step)] == null)
          if (index - step == 0) {
            this.menuIcons[(index - step)] = GameCanvas.imageLoader.loadImage(GameData.menuNames[(index - step)] + this.canvas.heroType);
          } else
            this.menuIcons[(index - step)] = GameCanvas.imageLoader.loadImage(GameData.menuNames[(index - step)]);
      }
      else if (step == this.canvas.sequenceLength + GameData.mapNames.length + 3 + GameData.statusNames.length + GameData.menuNames.length) {
        // Relies on the map loaded at step L+M+1: the list gets 10 slots plus the map's sprites
        // that are not special.
        initWaypoints();
        this.listSprites = null;
        this.listSprites = new AnimatedSprite[10 + this.map.spriteCount - this.map.passageCount];

        if (this.fromHome) {
          this.canvas.dialogWidth = 385;
          this.canvas.dialogHeight = 288;
        }

      }
      else if (step == this.canvas.sequenceLength + GameData.mapNames.length + 4 + GameData.statusNames.length + GameData.menuNames.length) {
        // This final step equals the progress bar's total, so the bar is full when the screen
        // switches. lastState 40 enables the fade in drawCity. Saved games go to screen 45 and
        // others to 41.
        setHeroState();
        this.lastState = 40;
        if (this.canvas.atHome)
          this.nextScreen = 45;
        else
          this.nextScreen = 41;
      }
    }
    // Advanced on every call once fadeDone is set, including the steps that do no work.
    this.canvas.sequenceIndex += 1;
  }

  /**
   * Releases sprites, the animator and the map, and drops image arrays and tables, so the next
   * visit to screen 40 rebuilds them; heroSprite and mapMarker stay. exitState calls this
   * when screen 41 is left for screen 99.
   */
  public final void releaseAll() {
    if (this.map != null) this.map.release();
    this.map = null;
    if (this.npcSprites != null) {
      for (int i = 0; i < this.npcSprites.length; i++) {
        if (this.npcSprites[i] != null)
          this.npcSprites[i].release();
      }
    }
    this.npcSprites = null;

    if (this.actionBar != null) this.actionBar.release();
    this.actionBar = null;
    if (this.hospitalSprite != null) this.hospitalSprite.release();
    this.hospitalSprite = null;

    this.npcActions = null;
    this.buyNames = null;
    this.itemCounts = null;
    if (this.animator != null) this.animator.release();
    this.animator = null;
    if (this.icons != null) {
      for (int i = 0; i < this.icons.length; i++) {
        if (this.icons[i] != null)
          this.icons[i] = null;
      }
    }
    this.icons = null;
    if (this.menuIcons != null) {
      for (int i = 0; i < this.menuIcons.length; i++) {
        if (this.menuIcons[i] != null)
          this.menuIcons[i] = null;
      }
    }
    this.menuIcons = null;
    this.scrollOffsets = null;
    this.buyLimit = null;
    this.waypoints = null;

    if (this.wheelIcons != null) {
      for (int i = 0; i < this.wheelIcons.length; i++) {
        if (this.wheelIcons[i] != null)
          this.wheelIcons[i] = null;
      }
    }
    this.wheelIcons = null;

    this.npcWaypoint = null;
    this.npcFacing = null;
    this.activeIndices = null;
    if (this.menuLabels != null) {
      for (int i = 0; i < this.menuLabels.length; i++) {
        this.menuLabels[i] = null;
      }
    }
    this.menuLabels = null;
    this.cityPrices = null;
    this.refreshDue = null;
    this.baseBonus = null;
    this.selection = null;
    // drawnNumbers is static, so clearing it affects every instance.
    drawnNumbers = null;
    this.listSprites = null;
  }

/*
 * Runs several screens of a business game, each as a set of init, draw, key and update methods: a
 * sliding menu bar, a status page, a scene animation, the map, a market news banner and a property
 * shop. The screens share the static fields phase and animTimer for their progress, and the
 * selection bytes for cursor and stage state. None of them switches screen directly; each writes a
 * screen code into nextScreen. Drawing goes through the canvas's buffer image and helpers, and
 * statistics change only through canvas.changeStat. Static fields keep their values from one
 * screen to the next, so each init method resets the ones its screen reads.
 */

    /**
     * Starts the bar at y = screenHeight, just below the bottom edge, with the first entry
     * selected; animDone stays false until updateMenuBar finishes the slide, and that blocks both
     * keys and the hint text.
     */
    private final void initMenuBar() {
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
        for (int index = 0; index < GameData.menuNames.length; index++) {
            graphics.drawImage(menuIcons[index], 4 + rowHeight * index, phase + 6, 0);
            if (index == canvas.selectedIndex) {
                canvas.drawHighlight(graphics, 2 + index * rowHeight, phase + 5);
            }
        }
        if (animDone) {
            // The hint sits at screenHeight - 57, just above the bar, and is drawn only after the
            // slide ends.
            GameCanvas.drawText(graphics, 16777215, GameStrings.tabNames[canvas.selectedIndex], ScreenConfig.centerX,
                    ScreenConfig.screenHeight - 40 - 20 + 3, 17, false, 0, false);
        }
    }

    /**
     * Key codes 4/14 and 6/16 move the selection with wraparound across GameData.menuNames,
     * codes 5, 7 and 15 open the selected entry, and code 3 leaves with screen 45 or 41 depending
     * on canvas.atHome.
     */
    private final void handleMenuBarKey(int key) {
        if (!animDone) {
            return;
        }
        switch (key) {
            case 3:
                if (canvas.atHome) {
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
                    canvas.selectedIndex = GameData.menuNames.length - 1;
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
                        // Entry 5 leaves nextScreen unchanged and only records canvas.nextScene.
                        canvas.nextScene = 5;
                        break;
                    default:
                        break;
                }
                return;
            case 6:
            case 16:
                canvas.selectedIndex++;
                if (canvas.selectedIndex > GameData.menuNames.length - 1) {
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
     * text to the current chapter's task name with a suffix added when currentTaskDone is set.
     */
    private final void initTaskInfo() {
        GameCanvas.messageBox.setSize(ScreenConfig.screenWidth - 36, ScreenConfig.screenHeight - 30);
        // A negative taskIndex is clamped to 0 so that the achievementGoals lookup below stays in range.
        if (taskIndex < 0) {
            taskIndex = 0;
        }
        String suffix = "";
        if (currentTaskDone) {
            suffix = "(\u5b8c\u6210)";
        }
        GameCanvas.messageBox.setText(new StringBuffer("\u5f53\u524d\u4efb\u52a1:")
                .append(GameStrings.achievementGoals[GameCanvas.gameYear][taskIndex]).append(suffix).toString());
    }

    /**
     * Lays out the statistic rows 20 px apart, starting at (22, 24) once the panel insets are
     * applied. Rows 0, 1, 2 and 4 are used and row 3 stays empty. The message panel starts at row
     * 6 minus 10, i.e. y 134, with the text at y 138.
     */
    private final void drawStatus(Graphics graphics) {
        canvas.drawCheckerboard(graphics, 0, 0, true);
        iconX = 10;
        iconY = 20;
        rowHeight = 20;
        canvas.drawPanel(graphics, 16777215, iconX, iconY, ScreenConfig.screenWidth - iconX * 2,
                ScreenConfig.screenHeight - 15 - iconY, 0);
        iconX += 12;
        iconY += 4;
        GameCanvas.drawText(graphics, 0, new StringBuffer("\u8d22\u5bcc  : ").append(canvas.money).toString(), iconX,
                iconY, 0, false, 0, false);
        GameCanvas.drawText(graphics, 0, new StringBuffer("\u58f0\u671b  : ").append(canvas.reputation).toString(),
                iconX, iconY + rowHeight, 0, false, 0, false);
        GameCanvas.drawText(graphics, 0, new StringBuffer("\u60c5\u611f  : ").append(canvas.affection).toString(),
                iconX, iconY + rowHeight * 2, 0, false, 0, false);
        GameCanvas.drawText(graphics, 0,
                new StringBuffer("\u6210\u529f\u6307\u6570  : ").append(canvas.score).toString(), iconX,
                iconY + rowHeight * 4, 0, false, 0, false);
        canvas.drawPanel(graphics, 1434550981, iconX - 2, iconY + rowHeight * 6 - 10,
                ScreenConfig.screenWidth - (iconX - 2) * 2, 68, 6);
        GameCanvas.messageBox.paintPageLines(graphics, iconX, iconY + rowHeight * 6 - 6, 0, 0);
        canvas.drawSoftKeys(graphics, 0, 1);
    }

    /**
     * Only key code 3 has an effect; it exits to 45 or 41 in the same way as the menu bar.
     */
    private final void handleStatusKey(int key) {
        switch (key) {
            case 3:
                if (canvas.atHome) {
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
     * Resets both animation timers, loads sprite 33 into hospitalSprite and starts the scene track;
     * updateSceneAnimation then runs the sprite until its state reaches 1.
     */
    private final void initSceneAnimation() {
        animTimer = 0;
        setHeroState();
        hospitalSprite = AnimatedSprite.create(hospitalSprite, (short) 33);
        GameCanvas.tickCounter = 0;
        canvas.playTrack(GameData.trackMessage);
    }

    private final void drawSceneAnimation(Graphics graphics) {
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
        if (hospitalSprite != null) {
            hospitalSprite.paint(graphics, ScreenConfig.centerX, 80);
        }
        // Clears atHome while the animation shows, so the handlers that branch on it see false
        // afterward unless it is set again.
        if (canvas.atHome) {
            canvas.atHome = false;
        }
    }

    /**
     * Each tick advances the canvas state and the sprite; once the sprite reports state 1, the
     * scene's results are applied in a single step.
     */
    private final void updateSceneAnimation() {
        canvas.setMusicMode((byte) 3);
        if (hospitalSprite != null) {
            hospitalSprite.advance();
        }
        if (hospitalSprite.status == 1) {
            // Stats 6, 4 and 5 each rise by 100, and play time advances by (hospitalDays - 1) * 1440,
            // e.g. 2880 for hospitalDays 3, before moving to screen 40.
            canvas.changeStat(6, 100);
            canvas.changeStat(4, 100);
            canvas.changeStat(5, 100);
            GameCanvas.playTime += (canvas.hospitalDays - 1) * 1440;
            hospitalized = true;
            canvas.districtIndex = 3;
            nextScreen = 40;
        }
    }

    /**
     * Disposes the sprite and drops the reference, so the next initSceneAnimation loads it again.
     */
    private void releaseSceneAnimation() {
        if (hospitalSprite != null) {
            hospitalSprite.release();
        }
        hospitalSprite = null;
    }

    /**
     * Prepares the map screen: it either starts the intro pages or goes straight to play phase 5,
     * then starts the map track.
     */
    private void initHome() {
        GameCanvas.wasLoaded = true;
        // With currentScreen at 40, a fade starts: curtainStep -12 and fadeDone false. drawHome counts
        // curtainStep up to 0, which gives 11 wipe frames before fadeDone is set again, and
        // updateHome does no world updates while fadeDone is false.
        if (currentScreen == 40) {
            canvas.curtainStep = -12;
            GameCanvas.fadeDone = false;
        }
        // The introduction pages are shown only until they have been read once.
        if (canvas.introSeen[1] == 0) {
            // Page 0 of the attribute descriptions is loaded into the message box at width 185, y
            // 60.
            phase = 0;
            canvas.openDialog(GameStrings.attributeDescriptions[phase], 185, 60);
            loadPortrait(GameData.npcBarWaiter);
        } else {
            phase = 5;
        }
        canvas.playTrack(GameData.trackHome);
    }

    /**
     * Builds the whole map frame in the canvas buffer, clearing it to black first, and copies it
     * to the screen at the end.
     */
    private void drawHome(Graphics graphics) {
        if (phase == 5) {
            collectVisibleSprites();
        }
        canvas.bufferGraphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        canvas.bufferGraphics.setColor(0);
        canvas.bufferGraphics.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        drawScene(canvas.bufferGraphics, 0);
        if (phase == 5) {
            canvas.bufferGraphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            // Markers for introSeen 2, 4 and 3 are drawn at fixed map points offset by
            // canvas.cameraX and canvas.cameraY; animTimer % 3 bobs them by 0 to 2 px, and
            // anchor 33 is HCENTER | BOTTOM.
            if (canvas.introSeen[2] == 0) {
                canvas.bufferGraphics.drawImage(icons[GameData.statusPlaint], 96 - canvas.cameraX, 48 - canvas.cameraY + animTimer % 3, 33);
            }
            if (canvas.introSeen[4] == 0) {
                canvas.bufferGraphics.drawImage(icons[GameData.statusPlaint], 48 - canvas.cameraX, 80 - canvas.cameraY + animTimer % 3, 33);
            }
            if (canvas.introSeen[3] == 0) {
                canvas.bufferGraphics.drawImage(icons[GameData.statusPlaint], 240 - canvas.cameraX, 112 - canvas.cameraY + animTimer % 3, 33);
            }
            // drawOverlay runs once for each collected sprite of kind 1 to 4, so two such sprites
            // draw it twice.
            for (int index = 0; index < renderCount; index++) {
                if (listSprites[index].spriteId == 1 || listSprites[index].spriteId == 2 || listSprites[index].spriteId == 3 || listSprites[index].spriteId == 4) {
                    drawOverlay(canvas.bufferGraphics);
                }
            }
        }
        drawClock(canvas.bufferGraphics);
        // Fade countdown: each frame moves curtainStep one step toward 0 and wipes with it; on the
        // frame it reaches 0, fadeDone turns on and the method returns before the buffer is copied
        // out.
        if (canvas.curtainStep < 0) {
            canvas.curtainStep++;
            if (canvas.curtainStep == 0) {
                GameCanvas.fadeDone = true;
                return;
            }
            GameCanvas.drawCurtain(canvas.bufferGraphics, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight, canvas.curtainStep);
        }
        if (GameCanvas.fadeDone) {
            canvas.bufferGraphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            // During the intro pages (phase below 5) the slide sprite's state is reset and the
            // description text is drawn at y 60.
            if (phase < 5) {
                mapMarker.status = 0;
                canvas.bufferGraphics.setColor(0);
                canvas.paintDialog(canvas.bufferGraphics, 60, 0, true);
                canvas.bufferGraphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                canvas.bufferGraphics.drawImage(portraitImage, 0, ScreenConfig.screenHeight - 32, 36);
                mapMarker.advance();
            }
            // A marker appears only on pages 1, 2 and 3, at x 26, 70 and 114 (44 px apart); pages
            // 0 and 4 show none.
            if (phase == 1) {
                mapMarker.paint(canvas.bufferGraphics, 26, ScreenConfig.screenHeight - 30);
            } else if (phase == 2) {
                mapMarker.paint(canvas.bufferGraphics, 70, ScreenConfig.screenHeight - 30);
            } else if (phase == 3) {
                mapMarker.paint(canvas.bufferGraphics, 114, ScreenConfig.screenHeight - 30);
            }
        }
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
    }

    /**
     * Intro keys count only when canvas.clipReady is set. Keys 5, 7 and 15 first page through the
     * current description using dialogPage, and only then move to the next description. In
     * play phase every key goes to onAction.
     */
    private void handleHomeKey(int key) {
        if (phase < 5) {
            if (canvas.clipReady) {
                switch (key) {
                    case 5:
                    case 7:
                    case 15:
                        if (GameCanvas.dialogPage < GameCanvas.messageBox.getPageCount() - 1) {
                            GameCanvas.dialogPage++;
                            return;
                        }
                        // Reaching phase 5 ends the intro: the background is released and introSeen[1]
                        // is set, so initHome skips the intro from then on.
                        phase++;
                        if (phase == 5) {
                            portraitImage = null;
                            canvas.introSeen[1] = 1;
                            return;
                        }
                        // The next description is loaded and its scroll and page index are reset,
                        // so paging starts again from its first page.
                        GameCanvas.messageBox.setText(GameStrings.attributeDescriptions[phase]);
                        canvas.resetZoom();
                        GameCanvas.dialogPage = 0;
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
    private void handleHomeKeyRelease(int key) {
        if (phase == 5) {
            onActionRelease(key);
        }
    }

    /**
     * Runs one map tick, but only in play phase once fadeDone is on. The helper calls run in a
     * fixed order: the trial, time band, bonus and special-day checks, then the move target, then
     * the world update, and the position clamp last, after the world has moved.
     */
    private void updateHome() {
        canvas.setMusicMode((byte) 1);
        if (phase == 5) {
            if (!GameCanvas.fadeDone) {
                return;
            }
            heroSprite.advance();
            checkNewsDue();
            updateTimeBand();
            updateCycleBonuses();
            checkLotteryDraw();
            moveCharacter();
            canvas.updateScore();
            applyHeroMove();
            animTimer++;
            if (animTimer > 60000) {
                animTimer = 1;
            }
            GameCanvas.playTime += 1L;
            lastTime = GameCanvas.playTime;
            // The test is true when playTime leaves a remainder of 1 mod 60, e.g. 61 or 121, so
            // stat 4 drops by 2 and stat 5 by 1 once every 60 ticks.
            if (lastTime % 60L - 1L == 0L) {
                canvas.changeStat(4, -2);
                canvas.changeStat(5, -1);
            }
            // Standing at heroCellX 10 while heroCellY is 6 ends the map with screen 40, and sets
            // leftHome to 1 first if it was 0.
            if (heroCellX == 10 && heroCellY == 6) {
                if (GameCanvas.leftHome == 0) {
                    GameCanvas.leftHome = 1;
                }
                nextScreen = 40;
            }
            // nearBed, nearKitchen and nearWarehouse are recomputed every tick from heroCellX and heroCellY,
            // e.g. heroCellX 5 with heroCellY 5 sets only nearBed; the flags are not latched.
            if (heroCellX >= 4 && heroCellX <= 8 && heroCellY == 5) {
                nearBed = true;
            } else {
                nearBed = false;
            }
            if (heroCellX >= 13 && heroCellX <= 16 && heroCellY == 9) {
                nearKitchen = true;
            } else {
                nearKitchen = false;
            }
            // The alert covers heroCellX 3 with heroCellY 5 or 6; the early return only skips the reset
            // below.
            if (heroCellX == 3 && heroCellY >= 5 && heroCellY <= 6) {
                nearWarehouse = true;
                return;
            }
            nearWarehouse = false;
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
        canvas.openDialog(message, 185, GameData.newsBannerY + 30);
        newsImage = GameCanvas.imageLoader.loadImage("NEWS");
    }

    /**
     * Redraws the frozen buffer, moves the banner one step, and dims the screen and draws the
     * banner while its x is -28 or more.
     */
    private final void drawNews(Graphics graphics) {
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
        animTimer = slideNews(animTimer, GameData.newsSlidePath, 15);
        if (animTimer >= -28) {
            GameCanvas.drawBanner(graphics);
            graphics.drawImage(newsImage, animTimer, GameData.newsBannerY, 17);
            // The news text is drawn only on frames where the banner's x equals centerX exactly.
            if (animTimer == ScreenConfig.centerX) {
                graphics.setColor(0);
                canvas.paintDialog(graphics, GameData.newsBannerY + 30, 0, true);
            }
        }
        // At stage 4 the banner has left the screen; the start time is recorded from lastTime and
        // the screen exits to 45 or 41.
        if (selection[0] == 4) {
            startTime = lastTime;
            if (canvas.atHome) {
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
                    resumeScreen = -1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets up a two-tab shop selected by GameCanvas.pageIndex: tab 0 lists canvas.investedShops
     * and tab 1 lists canvas.investedFirms, each translated into place names. Both tabs start at row 0
     * and phase 0.
     */
    private final void enterShop() {
        GameCanvas.dialogBox.setSize(ScreenConfig.screenWidth - 20, ScreenConfig.screenHeight - 30);
        selection = null;
        selection = new byte[2];
        scrollOffsets = null;
        scrollOffsets = new byte[2];
        phase = 0;
        GameCanvas.pageIndex = 0;
        isBuying = true;
        canvas.openDialog(null, 185, 29);
        itemCount = 0;
        buyNames = null;
        itemCounts = null;
        if (canvas.investedShops != null) {
            itemCount = canvas.investedShops.length;
            buyNames = new String[itemCount];
            for (int index = 0; index < itemCount; index++) {
                buyNames[index] = GameStrings.venueNames[canvas.investedShops[index]];
            }
        }
        if (canvas.investedFirms != null) {
            itemCount = canvas.investedFirms.length;
            itemCounts = new String[itemCount];
            for (int index = 0; index < itemCount; index++) {
                itemCounts[index] = GameStrings.venueNames[canvas.investedFirms[index]];
            }
        }
        // The tab was reset to 0 above, so itemCount always ends as the length of tab 0's list, or
        // 0 if that list is null.
        if (GameCanvas.pageIndex == 0) {
            if (canvas.investedShops != null) {
                itemCount = canvas.investedShops.length;
                return;
            }
            itemCount = 0;
            return;
        }
        if (canvas.investedFirms != null) {
            itemCount = canvas.investedFirms.length;
            return;
        }
        itemCount = 0;
    }

    /**
     * Phase 0 draws the current tab's list, with the soft-key variant depending on whether that
     * list exists. Phase 1 shows the purchase price from the holder array and the current rate
     * from venuePrices, indexed by the item's place id. Phase 2 shows the sale result.
     */
    private final void drawShop(Graphics graphics) {
        canvas.drawCheckerboard(graphics, 0, 0, true);
        iconX = 0;
        iconY = 29;
        rowHeight = 22;
        canvas.drawTabPanel(graphics, 0, 0, isBuying, "\u5546\u5e97", "\u4f01\u4e1a", false, null, null);
        if (phase == 0) {
            iconX = ScreenConfig.centerX;
            rowHeight = 20;
            if (GameCanvas.pageIndex == 0) {
                isBuying = true;
                drawScrollList(graphics, buyNames, iconX, iconY, rowHeight, 17, GameCanvas.pageIndex, true, true, (byte) (GameData.maxListRows - 1));
                if (canvas.investedShops != null) {
                    canvas.drawSoftKeys(graphics, 1, 1);
                    return;
                }
                canvas.drawSoftKeys(graphics, 0, 1);
                return;
            }
            if (GameCanvas.pageIndex == 1) {
                isBuying = false;
                drawScrollList(graphics, itemCounts, iconX, iconY, rowHeight, 17, GameCanvas.pageIndex, true, true, (byte) (GameData.maxListRows - 1));
                if (canvas.investedFirms != null) {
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
                canvas.paintDialog(graphics, iconY, 16, false);
                if (GameCanvas.pageIndex == 0) {
                    if (canvas.investedShopPrices != null) {
                        GameCanvas.drawText(graphics, 0,
                                new StringBuffer("\u8d2d\u5165\u4ef7\u683c $").append(canvas.investedShopPrices[selection[GameCanvas.pageIndex]]).toString(), ScreenConfig.centerX,
                                iconY + 8 + rowHeight, 17, false, 0, false);
                        GameCanvas.drawText(graphics, 0,
                                new StringBuffer("\u629b\u552e\u4ef7\u683c $").append(canvas.venuePrices[canvas.investedShops[selection[GameCanvas.pageIndex]]])
                                .toString(), ScreenConfig.centerX, iconY + 8 + rowHeight * 2, 17, false, 0, false);
                    }
                } else if (GameCanvas.pageIndex == 1 && canvas.investedFirmPrices != null) {
                    GameCanvas.drawText(graphics, 0, new StringBuffer("\u8d2d\u5165\u4ef7\u683c $").append(canvas.investedFirmPrices[selection[GameCanvas.pageIndex]]).toString(),
                            ScreenConfig.centerX, iconY + 8 + rowHeight, 17, false, 0, false);
                    GameCanvas.drawText(graphics, 0,
                            new StringBuffer("\u629b\u552e\u4ef7\u683c $").append(canvas.venuePrices[canvas.investedFirms[selection[GameCanvas.pageIndex]]]).toString(),
                            ScreenConfig.centerX, iconY + 8 + rowHeight * 2, 17, false, 0, false);
                }
                // The confirmation question sits at y 109, below the two price lines at y 57 and
                // 77.
                GameCanvas.drawText(graphics, 0, "\u662f\u5426\u629b\u552e?", ScreenConfig.centerX, iconY + 100 - 20, 17, false, 0, false);
                canvas.drawSoftKeys(graphics, 1, 1);
                return;
            }
            if (phase == 2) {
                if (GameCanvas.pageIndex == 0) {
                    int diff;
                    // diff is the current rate minus the purchase price: a positive diff uses
                    // sellResults[0] followed by diff, a negative one uses sellResults[1] followed
                    // by -diff (a rate of 500 against a price of 650 shows 150), and zero uses
                    // sellResults[2].
                    if ((diff = canvas.venuePrices[canvas.investedShops[selection[GameCanvas.pageIndex]]] - canvas.investedShopPrices[selection[GameCanvas.pageIndex]]) > 0) {
                        GameCanvas.messageBox.setText(new StringBuffer(String.valueOf(GameStrings.sellResults[0])).append(diff).toString());
                    } else if (diff < 0) {
                        GameCanvas.messageBox.setText(new StringBuffer(String.valueOf(GameStrings.sellResults[1])).append(-diff).toString());
                    } else {
                        GameCanvas.messageBox.setText(GameStrings.sellResults[2]);
                    }
                } else {
                    int diff;
                    if ((diff = canvas.venuePrices[canvas.investedFirms[selection[GameCanvas.pageIndex]]] - canvas.investedFirmPrices[selection[GameCanvas.pageIndex]]) > 0) {
                        GameCanvas.messageBox.setText(new StringBuffer(String.valueOf(GameStrings.sellResults[0])).append(diff).toString());
                    } else if (diff < 0) {
                        GameCanvas.messageBox.setText(new StringBuffer(String.valueOf(GameStrings.sellResults[1])).append(-diff).toString());
                    } else {
                        GameCanvas.messageBox.setText(GameStrings.sellResults[2]);
                    }
                }
                canvas.paintDialog(graphics, iconY, 0, true);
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
                if (phase == 0 && selection[GameCanvas.pageIndex] > 0) {
                    selection[GameCanvas.pageIndex]--;
                    return;
                }
                break;
            case 3:
                if (phase == 0) {
                    if (canvas.atHome) {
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
                    if (GameCanvas.pageIndex > 0) {
                        GameCanvas.pageIndex--;
                    }
                    if (GameCanvas.pageIndex == 0) {
                        if (canvas.investedShops != null) {
                            itemCount = canvas.investedShops.length;
                            return;
                        }
                        itemCount = 0;
                        return;
                    }
                    if (canvas.investedFirms != null) {
                        itemCount = canvas.investedFirms.length;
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
                    if (GameCanvas.pageIndex == 0) {
                        if (canvas.investedShops != null) {
                            canvas.resetZoom();
                            phase = 1;
                            return;
                        }
                        break;
                    }
                    if (GameCanvas.pageIndex == 1 && canvas.investedFirms != null) {
                        canvas.resetZoom();
                        phase = 1;
                        return;
                    }
                    break;
                }
                if (phase == 1) {
                    canvas.resetZoom();
                    phase = 2;
                    return;
                }
                if (phase == 2) {
                    if (GameCanvas.pageIndex == 0) {
                        // The sale changes stat 0 by rate minus purchase price (the same diff that
                        // phase 2 displayed) before canvas.removeInvestment runs, while the indexes still
                        // refer to the sold item.
                        canvas.changeStat(0, canvas.venuePrices[canvas.investedShops[selection[GameCanvas.pageIndex]]] - canvas.investedShopPrices[selection[GameCanvas.pageIndex]]);
                        canvas.removeInvestment((byte) 0, canvas.investedShops[selection[GameCanvas.pageIndex]]);
                        // The names are rebuilt from the canvas array after canvas.removeInvestment, so they
                        // match whatever it now holds.
                        buyNames = null;
                        if (canvas.investedShops != null) {
                            itemCount = canvas.investedShops.length;
                            buyNames = new String[itemCount];
                            for (int index = 0; index < itemCount; index++) {
                                buyNames[index] = GameStrings.venueNames[canvas.investedShops[index]];
                            }
                        }
                    } else {
                        canvas.changeStat(0, canvas.venuePrices[canvas.investedFirms[selection[GameCanvas.pageIndex]]] - canvas.investedFirmPrices[selection[GameCanvas.pageIndex]]);
                        canvas.removeInvestment((byte) 1, canvas.investedFirms[selection[GameCanvas.pageIndex]]);
                        itemCounts = null;
                        if (canvas.investedFirms != null) {
                            itemCount = canvas.investedFirms.length;
                            itemCounts = new String[itemCount];
                            for (int index = 0; index < itemCount; index++) {
                                itemCounts[index] = GameStrings.venueNames[canvas.investedFirms[index]];
                            }
                        }
                    }
                    // The row goes back to 0 so that it stays in range of the rebuilt list.
                    selection[GameCanvas.pageIndex] = 0;
                    phase = 0;
                }
                break;
            case 6:
            case 16:
                if (phase == 0) {
                    if (GameCanvas.pageIndex < 1) {
                        GameCanvas.pageIndex++;
                    }
                    if (GameCanvas.pageIndex == 0) {
                        if (canvas.investedShops != null) {
                            itemCount = canvas.investedShops.length;
                            return;
                        }
                        itemCount = 0;
                        return;
                    }
                    if (canvas.investedFirms != null) {
                        itemCount = canvas.investedFirms.length;
                        return;
                    }
                    itemCount = 0;
                    return;
                }
                break;
            case 8:
            case 18:
                if (phase == 0) {
                    if (GameCanvas.pageIndex == 0) {
                        if (canvas.investedShops != null && selection[GameCanvas.pageIndex] < canvas.investedShops.length - 1) {
                            selection[GameCanvas.pageIndex]++;
                            return;
                        }
                        break;
                    }
                    if (GameCanvas.pageIndex == 1 && canvas.investedFirms != null && selection[GameCanvas.pageIndex] < canvas.investedFirms.length - 1) {
                        selection[GameCanvas.pageIndex]++;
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
        scrollOffsets = null;
        selection = null;
    }

/*
 * Drives two menu screens on a GameCanvas: a two-tab list of supply items and gifts, and a friend
 * screen where the player views a profile, chats, gives gifts and asks for dates. initGoods or
 * initFriends must run first, because they allocate the selection array that the
 * paint and key methods index; clearSelections drops it again. Paint methods read the canvas lists
 * and the state held in animTimer. Key methods change selections, canvas stats and save slots, and
 * signal leaving by writing nextScreen. animTimer, resultTimer and lastTime are static, so every
 * instance shares them.
 */

  /**
   * Puts the tab screen on its first tab with both selections at 0. It builds the shop columns
   * from the canvas's parallel arrays shopItemKinds, shopItemCounts and shopItemPrices, which must be
   * the same length. With no shop kinds, both columns stay null and itemCount stays 0.
   */
  private final void initGoods()
  {
    this.selection = null;
    this.selection = new byte[2];
    this.scrollOffsets = null;
    this.scrollOffsets = new byte[2];
    animTimer = 0;
    GameCanvas.pageIndex = 0;
    isShop = true;
    this.itemCount = 0;
    this.buyNames = null;
    this.buyItems = null;
    if (this.canvas.shopItemKinds != null)
    {
      this.itemCount = this.canvas.shopItemKinds.length;
      this.buyNames = new String[this.itemCount];
      this.buyItems = new String[this.itemCount];
      for (int i = 0; i < this.itemCount; i++)
      {
        // For example, a kind of 3 with a count of 5 becomes the name at GameStrings.goodsCategories[3]
        // followed by " x5".
        this.buyNames[i] = new StringBuffer().append(GameStrings.goodsCategories[this.canvas.shopItemKinds[i]]).append(" x").append(this.canvas.shopItemCounts[i]).toString();
        this.buyItems[i] = new StringBuffer().append(this.canvas.shopItemPrices[i]).toString();
      }
    }
  }

  /**
   * Draws the tab screen only while animTimer is 0. GameCanvas.pageIndex picks the tab and also
   * resets isShop on every frame, so canvas.drawTabPanel highlights the tab actually shown.
   */
  private final void paintItemTabs(Graphics graphics)
  {
    this.canvas.drawCheckerboard(graphics, 0, 0, true);
    layoutX = 0;
    layoutY = 29;
    layoutRowHeight = 22;
    if (animTimer == 0)
    {
      layoutX = 24;
      layoutRowHeight = 20;
      boolean firstTab;
      if (GameCanvas.pageIndex == 0)
      {
        firstTab = true;
        this.isShop = true;
      }
      else
      {
        firstTab = false;
        this.isShop = false;
      }

      this.canvas.drawTabPanel(graphics, 0, 0, this.isShop, "物资", "礼物", firstTab, "商品", GameStrings.priceTypes[0]);
      if (GameCanvas.pageIndex == 0)
      {
        // The shop tab draws names and ids as two columns 100 pixels apart with identical row
        // arguments so their rows line up, showing one row fewer than maxListRows.
        drawScrollList(graphics, this.buyNames, layoutX, layoutY + 22 + 3, layoutRowHeight, 0, GameCanvas.pageIndex, true, true, (byte)(GameData.maxListRows - 1));
        drawScrollList(graphics, this.buyItems, layoutX + 100, layoutY + 22 + 3, layoutRowHeight, 0, GameCanvas.pageIndex, false, true, (byte)(GameData.maxListRows - 1));
        if (this.canvas.shopItemKinds != null)
        {
          // The first drawSoftKeys argument is 1 only when the tab has a list to act on.
          this.canvas.drawSoftKeys(graphics, 1, 1);
          return;
        }
        this.canvas.drawSoftKeys(graphics, 0, 1);
        return;
      }
      if (GameCanvas.pageIndex == 1)
      {
        // The gift tab reuses buyNames, which handleGoodsKey refills with gift names when switching
        // to this tab.
        drawScrollList(graphics, this.buyNames, ScreenConfig.centerX, layoutY, layoutRowHeight, 0, GameCanvas.pageIndex, true, false, GameData.maxListRows);
        if (this.canvas.giftKinds != null)
        {
          this.canvas.drawSoftKeys(graphics, 1, 1);
          return;
        }
        this.canvas.drawSoftKeys(graphics, 0, 1);
      }
    }
  }

  /**
   * Key handler for the tab screen. Left and right move GameCanvas.pageIndex between tabs 0 and 1
   * and rebuild the list for the tab reached. Up and down move that tab's entry in selection, and
   * key 3 leaves the screen.
   */
  private final void handleGoodsKey(int key)
  {
    switch (key)
    {
    case 2:
    case 12:
      // Stops at the first entry; the selection never wraps.
      if ((animTimer == 0) && (this.selection[GameCanvas.pageIndex] > 0))
        this.selection[GameCanvas.pageIndex] -= 1;
      break;
    case 3:
      // The back key exits only with animTimer at 0; for any other value it first returns
      // animTimer to 0.
      if (animTimer == 0)
      {
        if (this.canvas.atHome)
        {
          this.nextScreen = 45;
          return;
        }
        this.nextScreen = 41;
        return;
      }
      animTimer = 0;
      break;
    case 14:
    case 4:
      if (animTimer == 0)
      {
        // Clamped at tab 0, yet pressing left on tab 0 still rebuilds the shop list.
        if (GameCanvas.pageIndex > 0)
          GameCanvas.pageIndex -= 1;
        if (GameCanvas.pageIndex == 0)
        {
          // Same rebuild as in initGoods, so counts that changed since then show up.
          this.buyNames = null;
          this.buyItems = null;
          if (this.canvas.shopItemKinds != null)
          {
            this.itemCount = this.canvas.shopItemKinds.length;
            this.buyNames = new String[this.itemCount];
            this.buyItems = new String[this.itemCount];
            for (int i = 0; i < this.itemCount; i++)
            {
              this.buyNames[i] = new StringBuffer().append(GameStrings.goodsCategories[this.canvas.shopItemKinds[i]]).append(" x").append(this.canvas.shopItemCounts[i]).toString();
              this.buyItems[i] = new StringBuffer().append(this.canvas.shopItemPrices[i]).toString();
            }
          }
        }
      }
      break;
    case 16:
    case 6:
      if (animTimer == 0)
      {
        if (GameCanvas.pageIndex < 1)
          GameCanvas.pageIndex += 1;
        if (GameCanvas.pageIndex == 1)
        {
          // Only buyNames is replaced; buyItems keeps the shop ids, which the gift tab never
          // draws.
          this.buyNames = null;
          if (this.canvas.giftKinds != null)
          {
            this.itemCount = this.canvas.giftKinds.length;
            this.buyNames = new String[this.itemCount];
            for (int i = 0; i < this.itemCount; i++)
              this.buyNames[i] = new StringBuffer().append(GameStrings.giftCategories[this.canvas.giftKinds[i]]).append(" x").append(this.canvas.giftCounts[i]).toString();
          }
        }
      }
      break;
    case 18:
    case 8:
      if (animTimer == 0)
      {
        if (GameCanvas.pageIndex == 0)
        {
          if (this.canvas.shopItemKinds != null)
          {
            // Bounded by the last index of the tab's list: with 4 shop kinds, the selection stops
            // at 3.
            if (this.selection[GameCanvas.pageIndex] < this.canvas.shopItemKinds.length - 1)
            {
              byte[] cursors = this.selection;
              int i = GameCanvas.pageIndex;
              cursors[i] = (byte)(cursors[i] + 1);
            }
          }
        }
        else if ((GameCanvas.pageIndex == 1) && (this.canvas.giftKinds != null) && (this.selection[GameCanvas.pageIndex] < this.canvas.giftKinds.length - 1))
        {
          byte[] cursors = this.selection;
          int i = GameCanvas.pageIndex;
          cursors[i] = (byte)(cursors[i] + 1);
        }
      }
      break;
    }
  }

  /**
   * Afterwards selection is null, so key handling and the profile paint fail until initGoods or
   * initFriends runs again.
   */
  private final void clearSelections()
  {
    this.selection = null;
    this.scrollOffsets = null;
    this.buyNames = null;
    this.buyItems = null;
  }

  /**
   * Prepares the friend screen: state 0, both selections at 0, and header and subtitle cleared.
   * Friend names come from column 0 of the GameStrings.npcProfiles row picked by each entry of
   * canvas.friendIds, and the gift list with counts comes from canvas.giftKinds. Six frames load
   * from consecutive GameData.girlNames entries starting at npcJennifer.
   */
  private final void initFriends()
  {
    animTimer = 0;
    this.selection = null;
    this.selection = new byte[2];
    this.scrollOffsets = null;
    this.scrollOffsets = new byte[2];
    GameCanvas.pageIndex = 0;
    this.message = null;
    this.cachedImage = null;
    this.canvas.openDialog(null, 185, 40);
    this.canvas.showTip(null);
    this.itemCount = 0;
    this.buyNames = null;
    this.buyItems = null;
    if (this.canvas.friendIds != null)
    {
      this.itemCount = this.canvas.friendIds.length;
      this.buyNames = new String[this.itemCount];
      for (int i = 0; i < this.itemCount; i++)
        this.buyNames[i] = GameStrings.npcProfiles[this.canvas.friendIds[i]][0];
    }
    if (this.canvas.giftKinds != null)
    {
      this.buyItems = new String[this.canvas.giftKinds.length];
      for (int i = 0; i < this.canvas.giftKinds.length; i++)
        this.buyItems[i] = new StringBuffer().append(GameStrings.giftCategories[this.canvas.giftKinds[i]]).append("   x ").append(this.canvas.giftCounts[i]).toString();
    }
    int i = GameData.npcJennifer;
    this.friendPortraits = new Image[6];
    // With npcJennifer at 1, this loads girlNames[1] through girlNames[6].
    for (int k = 0; k < 6; k++)
      this.friendPortraits[k] = GameCanvas.imageLoader.loadImage(GameData.girlNames[(k + i)]);
  }

  // States: 0 friend list, 1 friend menu, 2 profile, 4 chat, 5 gift, 6 date, 7 and 8 notices.
  private final void paintFriends(Graphics graphics)
  {
    // Every state redraws the frame first and then its own panel. The shared layoutX, layoutY and
    // layoutRowHeight are reassigned per state before use.
    this.canvas.drawCheckerboard(graphics, 0, 0, true);
    layoutX = 25;
    layoutY = 15;
    layoutRowHeight = 20;
    if (animTimer == 0)
    {
      layoutX = 25;
      layoutY = 15;
      layoutRowHeight = 20;
      this.canvas.drawFrame(graphics, layoutX, layoutY, ScreenConfig.screenWidth - 2 * layoutX, GameData.tabPanelHeight, 7);
      this.canvas.drawPanel(graphics, 1434550981, layoutX + 3, layoutY + 9, ScreenConfig.screenWidth - 2 * (layoutX + 3), 20, 6);
      GameCanvas.drawText(graphics, 0, "好友列表", ScreenConfig.centerX, layoutY + 10, 17, false, 0, false);
      // itemCount follows the live friend count, while the names drawn come from buyNames as built
      // in initFriends.
      if (this.canvas.friendIds != null)
        this.itemCount = this.canvas.friendIds.length;
      drawScrollList(graphics, this.buyNames, ScreenConfig.centerX, layoutY + layoutRowHeight + 10, layoutRowHeight, 17, animTimer, true, true, GameData.maxListRows);
    }
    else if (animTimer == 1)
    {
      layoutX = 25;
      layoutY = 25;
      layoutRowHeight = GameCanvas.lineHeight;
      this.canvas.drawFrame(graphics, layoutX, layoutY, ScreenConfig.screenWidth - 2 * layoutX, ScreenConfig.screenHeight - layoutY * 2, 7);
      drawScrollList(graphics, GameStrings.friendMenuItems, layoutX + 20, layoutY + 15, 20, 0, animTimer, true, true, GameData.maxListRows);
      this.canvas.drawSoftKeys(graphics, 0, 1);
    }
    else if (animTimer == 2)
    {
      layoutX = 7;
      layoutY = 6;
      layoutRowHeight = GameCanvas.lineHeight;
      this.canvas.drawPanel(graphics, 16777215, layoutX, layoutY, ScreenConfig.screenWidth - layoutX * 2, 180, 0);
      if (this.cachedImage != null)
      {
        layoutX += 4;
        layoutY += 4;
        this.canvas.drawPanel(graphics, 1434550981, layoutX, layoutY, this.cachedImage.getWidth() + 4, this.cachedImage.getHeight() + 4, 6);
        graphics.drawImage(this.cachedImage, layoutX + 4, layoutY + 4, 0);
      }

      // Each label is paired with the same column of the chosen friend's GameStrings.npcProfiles row. All
      // labels but the last go right of the photo at row i; the last goes below it at row i + 2.
      for (int i = 0; i < GameStrings.profileFields.length; i++)
      {
        if (i == GameStrings.profileFields.length - 1)
        {
          GameCanvas.drawText(graphics, 0, new StringBuffer().append(GameStrings.profileFields[i]).append(":   ").append(GameStrings.npcProfiles[this.canvas.friendIds[this.selection[0]]][i]).toString(), layoutX + 5, layoutY + (i + 2) * layoutRowHeight, 0, false, 0, false);
          continue;
        }

        GameCanvas.drawText(graphics, 0, new StringBuffer().append(GameStrings.profileFields[i]).append(":   ").append(GameStrings.npcProfiles[this.canvas.friendIds[this.selection[0]]][i]).toString(), layoutX + this.cachedImage.getWidth() + 5, layoutY + i * layoutRowHeight, 0, false, 0, false);
      }
      // Two rows of five bars, each bar holding ten points of the friendship value.
      int[] friendBars = new int[5];
      int[] closeBars = new int[5];
      // i is the number of full first-row bars, and j counts full second-row bars, which only fill
      // above 50. With value 73 the first row is 100,100,100,100,100 and the second
      // 100,100,30,0,0. With value 34 the first row is 100,100,100,40,0, j is -1, and the second
      // row stays empty.
      int i = this.canvas.friendship[this.selection[0]] / 10;
      int j = (this.canvas.friendship[this.selection[0]] - 50) / 10;
      for (int k = 0; k < 5; k++)
      {
        if (k < i)
          friendBars[k] = 100;
        else if (k == i)
          friendBars[k] = (this.canvas.friendship[this.selection[0]] % 10 * 10);
        else
          friendBars[k] = 0;
        if (j >= 0)
        {
          if (k < j)
            closeBars[k] = 100;
          else if (k == j)
            closeBars[k] = ((this.canvas.friendship[this.selection[0]] - 50) % 10 * 10);
          else
            closeBars[k] = 0;
        }
        else
          closeBars[k] = 0;
        this.canvas.drawBar(graphics, layoutX + 4 + this.cachedImage.getWidth() + k * 12, layoutY + 2 * layoutRowHeight, friendBars[k]);
        // The second row sits one line lower and two bar widths (24 pixels) further right than the
        // first.
        this.canvas.drawBar(graphics, layoutX + 4 + this.cachedImage.getWidth() + (k + 2) * 12, layoutY + 3 * layoutRowHeight, closeBars[k]);
      }
      graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
      this.canvas.drawPanel(graphics, 1434550981, layoutX, layoutY + (GameStrings.profileFields.length + 2) * layoutRowHeight, ScreenConfig.screenWidth - layoutX * 2, 68, 6);
      // Column 0 of the friend's save slot holds a place index, or -1 when no date is booked.
      // Columns 3 and 4 are stored zero-based and shown plus one as month-day; columns 1 and 2 are
      // whole hours.
      if (GameCanvas.dateSlots[this.selection[0]][0] >= 0)
      {
        GameCanvas.drawText(graphics, 0, new StringBuffer().append(1 + GameCanvas.dateSlots[this.selection[0]][3]).append("-").append(1 + GameCanvas.dateSlots[this.selection[0]][4]).toString(), layoutX, layoutY + (GameStrings.profileFields.length + 2) * layoutRowHeight + 4, 0, false, 0, false);
        GameCanvas.drawText(graphics, 0, new StringBuffer().append(GameCanvas.dateSlots[this.selection[0]][1]).append(":00 - ").append(GameCanvas.dateSlots[this.selection[0]][2]).append(":00").toString(), layoutX, layoutY + (GameStrings.profileFields.length + 3) * layoutRowHeight + 4, 0, false, 0, false);
        GameCanvas.drawText(graphics, 0, GameStrings.locationNames[GameCanvas.dateSlots[this.selection[0]][0]], layoutX, layoutY + (GameStrings.profileFields.length + 4) * layoutRowHeight + 4, 0, false, 0, false);
      }
      else
      {
        GameCanvas.drawText(graphics, 0, "暂时没有约会邀请", layoutX, layoutY + (GameStrings.profileFields.length + 2) * layoutRowHeight + 4, 0, false, 0, false);
      }
      this.canvas.drawSoftKeys(graphics, 0, 1);
    }
    else if (animTimer == 4)
    {
      layoutX = 25;
      layoutY = (ScreenConfig.screenHeight - 15 - GameData.tabPanelHeight) / 2;
      layoutRowHeight = GameCanvas.lineHeight;
      this.canvas.drawFrame(graphics, layoutX, layoutY, ScreenConfig.screenWidth - 2 * layoutX, GameData.tabPanelHeight, 7);
      GameCanvas.drawText(graphics, 0, "选择聊天话题", ScreenConfig.centerX, layoutY + 9, 17, false, 0, false);
      drawScrollList(graphics, GameStrings.chatTopics, ScreenConfig.centerX, layoutY + 6 + layoutRowHeight, layoutRowHeight, 17, 1, true, false, GameData.maxListRows);
      // A zero change draws nothing but still advances the timer. The result stays up for 14
      // paints: resultTimer runs from 0 to 13, and the paint that sees 13 clears resultShown.
      if (this.resultShown)
      {
        if (this.friendDelta != 0)
        {
          // The marker sits on the chosen topic's row, one below the title row, at selection[1] +
          // 1.
          this.canvas.drawBar(graphics, ScreenConfig.centerX + 20, layoutY + 6 + layoutRowHeight * (this.selection[1] + 1), 100);
          graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
          String str = null;
          // Positive changes get an explicit plus sign; negative numbers already carry their
          // minus.
          if (this.friendDelta > 0)
            str = new StringBuffer().append("+").append(this.friendDelta).toString();
          else
            str = new StringBuffer().append(this.friendDelta).toString();
          GameCanvas.drawText(graphics, 0, str, ScreenConfig.centerX + 20 + 10, layoutY + 6 + layoutRowHeight * (this.selection[1] + 1), 0, false, 0, false);
        }
        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        if (resultTimer > 12)
          this.resultShown = false;
        resultTimer += 1;
      }
    }
    else if (animTimer == 5)
    {
      layoutX = 25;
      layoutY = (ScreenConfig.screenHeight - 15 - GameData.tabPanelHeight) / 2;
      layoutRowHeight = 20;
      this.canvas.drawFrame(graphics, layoutX, layoutY, ScreenConfig.screenWidth - 2 * layoutX, GameData.tabPanelHeight, 7);
      GameCanvas.drawText(graphics, 0, "选择赠送礼物", ScreenConfig.centerX, layoutY + 9, 17, false, 0, false);
      if (this.canvas.giftKinds != null)
        this.itemCount = this.canvas.giftKinds.length;
      drawScrollList(graphics, this.buyItems, ScreenConfig.centerX, layoutY + 6 + layoutRowHeight, layoutRowHeight, 17, 1, true, false, GameData.maxListRows);
      if (this.resultShown)
      {
        if (this.friendDelta > 0)
        {
          // The arrow bobs by resultTimer % 3 pixels, up for a gain and down for a loss. The text
          // shows only the magnitude, so a change of -4 reads as 4 under a down arrow.
          this.canvas.drawArrow(graphics, ScreenConfig.centerX + 40, ScreenConfig.screenHeight - 20 - resultTimer % 3, 0);
        }
        else if (this.friendDelta < 0)
        {
          this.canvas.drawArrow(graphics, ScreenConfig.centerX + 40, ScreenConfig.screenHeight - 20 + resultTimer % 3, 1);
        }

        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        GameCanvas.drawText(graphics, 0, new StringBuffer().append("友好度  ").append(this.friendDelta >= 0 ? this.friendDelta : 0 - this.friendDelta).toString(), ScreenConfig.centerX, ScreenConfig.screenHeight - 20, 17, false, 0, false);
        if (resultTimer > 12)
          this.resultShown = false;
        resultTimer += 1;
      }
    }
    else if (animTimer == 6)
    {
      layoutX = 25;
      layoutY = (ScreenConfig.screenHeight - 35 - GameData.tabPanelHeight) / 2;
      layoutRowHeight = GameCanvas.lineHeight;
      this.canvas.drawFrame(graphics, layoutX, layoutY, ScreenConfig.screenWidth - 2 * layoutX, GameData.tabPanelHeight + 20, 7);
      GameCanvas.drawText(graphics, 0, "选择约会内容", ScreenConfig.centerX, layoutY + 9, 17, false, 0, false);
      drawScrollList(graphics, GameStrings.leisureActivities, ScreenConfig.centerX, layoutY + 6 + layoutRowHeight, layoutRowHeight, 17, 1, true, false, GameData.maxListRows);
      if (this.resultShown)
      {
        if (this.cachedImage != null)
        {
          graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
          graphics.drawImage(this.cachedImage, 5, ScreenConfig.screenHeight - 15, 36);
        }
        // The reply is rebuilt on every paint from the save slot the select key just wrote. A
        // booked slot gives an acceptance naming month-day, hours and place; -1 gives the refusal
        // text.
        this.message = null;
        if (GameCanvas.dateSlots[this.selection[0]][0] >= 0)
          this.message = new StringBuffer().append("好的").append(1 + GameCanvas.dateSlots[this.selection[0]][3]).append("-").append(1 + GameCanvas.dateSlots[this.selection[0]][4]).append("  ").append(GameCanvas.dateSlots[this.selection[0]][1]).append(":00 - ").append(GameCanvas.dateSlots[this.selection[0]][2]).append(":00 ").append(GameStrings.locationNames[GameCanvas.dateSlots[this.selection[0]][0]]).append("见").toString();
        else
          this.message = "抱歉，我现在没有时间.";
        GameCanvas.tipBox.setText(this.message);
        this.canvas.paintTip(graphics);
        this.canvas.drawSoftKeys(graphics, 0, 1);
      }
    }
    else if (animTimer == 7)
    {
      // State 7 follows a request blocked by the seven-day limit. State 8 follows a duplicate
      // date, whose notice the key handler already showed.
      GameCanvas.messageBox.setText("7天之内不能再约会");
      graphics.setColor(0);
      this.canvas.paintDialog(graphics, 50, 0, true);
      this.canvas.drawSoftKeys(graphics, 1, 0);
    }
    else if (animTimer == 8)
    {
      graphics.setColor(0);
      this.canvas.paintDialog(graphics, 50, 0, true);
    }
    // States 2, 6, 7 and 8 handle their own cursor, and this cursor is hidden while a result is
    // showing.
    if ((!this.resultShown) && (animTimer != 2) && (animTimer != 6) && (animTimer != 7) && (animTimer != 8))
      this.canvas.drawSoftKeys(graphics, 1, 1);
  }

  /**
   * Key handler for the friend screen, driving the states drawn by paintFriends. Up and down move a
   * selection, keys 5, 7 and 15 confirm, and key 3 goes back.
   */
  private final void handleFriendKey(int key)
  {
    switch (key)
    {
    case 2:
    case 12:
      // Only states 0 and 1 index selection by animTimer, because the array has two slots. Submenus
      // 4 to 6 share slot 1 and ignore moves while a result shows.
      if ((animTimer != 0) && (animTimer != 1))
      {
        if ((animTimer != 4) && (animTimer != 5) && (animTimer != 6))
          break;
        if (this.resultShown)
          return;
        if (this.selection[1] > 0)
        {
          this.selection[1] -= 1;
          return;
        }
        break;
      }
      if (this.selection[animTimer] > 0)
      {
        this.selection[animTimer] -= 1;
        return;
      }
      break;
    case 3:
      // States 2 to 7 return to the friend menu. Other states step back by one, so back from the
      // menu reaches the list, and back from the list reaches -1, which leaves the screen.
      if ((animTimer > 1) && (animTimer < 8))
      {
        if ((animTimer == 6) || (animTimer == 7))
          this.resultShown = false;
        animTimer = 1;
      }
      else
      {
        animTimer -= 1;
      }
      // Reaching the menu always starts at its first row.
      if (animTimer == 1)
        this.selection[1] = 0;
      if (animTimer < 0)
      {
        if (this.canvas.atHome)
        {
          this.nextScreen = 45;
          return;
        }
        this.nextScreen = 41;
      }
      break;
    case 15:
    case 7:
    case 5:
      // Without a friend list, no confirm key does anything.
      if (this.canvas.friendIds == null)
        return;
      if (animTimer == 0)
      {
        selectFriendPortrait();
        animTimer = 1;
        return;
      }
      if (animTimer == 1)
      {
        // Menu rows 0 to 3 open profile, chat, gift and date; no row leads to state 3.
        switch (this.selection[1])
        {
        case 0:
          animTimer = 2;
          break;
        case 1:
          animTimer = 4;
          break;
        case 2:
          animTimer = 5;
          break;
        case 3:
          animTimer = 6;
        }
        this.selection[1] = 0;
        return;
      }
      if (animTimer == 4)
      {
        // A topic gives its full effect only once every 5760 time units.
        if (lastTime - this.canvas.topicTimes[this.selection[0]][this.selection[1]] > 5760L)
        {
          this.friendDelta = GameData.topicEffects[this.canvas.friendIds[this.selection[0]]][this.selection[1]];
          this.canvas.topicTimes[this.selection[0]][this.selection[1]] = lastTime;
        }
        else if (GameData.topicEffects[this.canvas.friendIds[this.selection[0]]][this.selection[1]] > 0)
        {
          // Repeating a positive topic at the same time stamp gives half the effect once, then
          // pushes the stored time 10 ahead. The next repeat then sees a negative gap and gets 0.
          // For an effect of 6: first use 6, second 3, third 0.
          if (lastTime - this.canvas.topicTimes[this.selection[0]][this.selection[1]] == 0L)
          {
            this.friendDelta = (byte)(GameData.topicEffects[this.canvas.friendIds[this.selection[0]]][this.selection[1]] / 2);
            this.canvas.topicTimes[this.selection[0]][this.selection[1]] += 10L;
          }
          else
          {
            this.friendDelta = 0;
          }

        }
        else
        {
          // Negative topics always apply in full, however recently they were used.
          this.friendDelta = GameData.topicEffects[this.canvas.friendIds[this.selection[0]]][this.selection[1]];
        }

        // Friendship is capped at 100 after adding; no lower bound is applied here.
        this.canvas.friendship[this.selection[0]] += this.friendDelta;
        this.canvas.changeStat(2, this.friendDelta);
        if (this.canvas.friendship[this.selection[0]] > 100)
          this.canvas.friendship[this.selection[0]] = 100;
        this.resultShown = true;
        resultTimer = 0;
        return;
      }
      if (animTimer == 5)
      {
        if (this.canvas.giftKinds != null)
        {
          // The chosen gift's kind is read before one of it is removed. The effect comes from
          // GameData.giftEffects, indexed by the friend (canvas.friendIds) and the gift's kind.
          byte kind = this.canvas.giftKinds[this.selection[1]];
          this.canvas.removeGift(kind, 1);
          this.friendDelta = GameData.giftEffects[this.canvas.friendIds[this.selection[0]]][kind];
          this.canvas.friendship[this.selection[0]] += this.friendDelta;
          this.canvas.changeStat(2, this.friendDelta);
          if (this.canvas.friendship[this.selection[0]] > 100)
            this.canvas.friendship[this.selection[0]] = 100;
          this.selection[1] = 0;
          this.resultShown = true;
          resultTimer = 0;
          // The gift list is rebuilt from canvas.giftKinds after the removal, and the selection
          // goes back to the top.
          this.buyItems = null;
          if (this.canvas.giftKinds != null)
          {
            this.buyItems = new String[this.canvas.giftKinds.length];
            for (int i = 0; i < this.canvas.giftKinds.length; i++)
              this.buyItems[i] = new StringBuffer().append(GameStrings.giftCategories[this.canvas.giftKinds[i]]).append("   x ").append(this.canvas.giftCounts[i]).toString();
            return;
          }
        }
        break;
      }
      if (animTimer == 6)
      {
        if (this.resultShown)
          return;
        // A save slot already holding this date option, for any friend, blocks the request and
        // moves to state 8.
        for (int i = 0; i < GameCanvas.dateSlots.length; i++)
        {
          if (GameCanvas.dateSlots[i][5] != this.selection[1])
            continue;
          GameCanvas.messageBox.setText("已经有这项约会了");
          animTimer = 8;
          return;
        }

        // A new date can be asked for only once every 10080 time units.
        if (lastTime - this.canvas.lastDateTimes[this.selection[0]] >= 10080L)
        {
          // Friendship must reach this friend's threshold for the chosen option; after that, a
          // randomInt(100, true) result of 60 or less accepts.
          if (this.canvas.friendship[this.selection[0]] >= GameData.dateThresholds[this.canvas.friendIds[this.selection[0]]][this.selection[1]])
          {
            int i = GameCanvas.randomInt(100, true);
            if (i <= 60)
            {
              GameCanvas.dateSlots[this.selection[0]][5] = this.selection[1];
              GameCanvas.dateSlots[this.selection[0]][6] = this.selection[0];
              // Acceptance fills the friend's slot with the option, the friend, a random place
              // from the option's list, the start and end hours, and a date k days ahead.
              int j = GameCanvas.randomInt(GameData.datePlaces[this.selection[1]].length, true);
              GameCanvas.dateSlots[this.selection[0]][0] = (byte)GameData.datePlaces[this.selection[1]][j];
              GameCanvas.dateSlots[this.selection[0]][1] = GameData.dateHours[this.selection[1]][0];
              GameCanvas.dateSlots[this.selection[0]][2] = GameData.dateHours[this.selection[1]][1];
              int k = GameCanvas.randomInt(6, true) + 2;
              // The code treats 1440 units as a day and 30 days as a month. With lastTime at 50000
              // and k at 3, the total is 54320. 54320 / 43200 = 1 gives month slot 1, and 54320 /
              // 1440 = 37 with 37 % 30 = 7 gives day slot 7, shown as 2-8.
              GameCanvas.dateSlots[this.selection[0]][3] = (byte)((1440 * k + lastTime) / 43200L % 12L);
              GameCanvas.dateSlots[this.selection[0]][4] = (byte)((1440 * k + lastTime) / 1440L % 30L);
              // Only an accepted date restarts the seven-day wait, so after a refusal the friend
              // can be asked again at once.
              this.canvas.lastDateTimes[this.selection[0]] = lastTime;
              this.canvas.playTrack(GameData.trackWin);
            }
            else
            {
              GameCanvas.dateSlots[this.selection[0]][0] = -1;
              GameCanvas.dateSlots[this.selection[0]][5] = -1;
              this.canvas.playTrack(GameData.trackLose);
            }

          }
          else
          {
            GameCanvas.dateSlots[this.selection[0]][0] = -1;
            GameCanvas.dateSlots[this.selection[0]][5] = -1;
            this.canvas.playTrack(GameData.trackLose);
          }

          // With resultShown set, state 6 shows the reply built from the slot just written.
          this.canvas.resetSlide();
          this.resultShown = true;
          resultTimer = 0;
          return;
        }
        // Too soon since the last accepted date: canvas.resetZoom runs and the seven-day notice
        // state follows.
        this.canvas.resetZoom();
        animTimer = 7;
        return;
      }
      if ((animTimer != 7) && (animTimer != 8))
        break;
      // Confirming either notice returns to the friend menu at its first row.
      this.selection[1] = 0;
      animTimer = 1;
      return;
    case 18:
    case 8:
      if (animTimer == 0)
      {
        // Down stops at the last friend, and nothing moves when there are no friends.
        if ((this.canvas.friendIds == null) || (this.selection[animTimer] >= this.canvas.friendIds.length - 1))
          return;
        byte[] cursors = this.selection;
        int i = animTimer;
        cursors[i] = (byte)(cursors[i] + 1);
      }
      else
      {
        if (animTimer == 1)
        {
          // Each state's bound comes from the list it shows: GameStrings.friendMenuItems, GameStrings.chatTopics,
          // the gift stack or GameStrings.leisureActivities.
          if (this.selection[animTimer] >= GameStrings.friendMenuItems.length - 1)
            return;
          byte[] cursors = this.selection;
          int i = animTimer;
          cursors[i] = (byte)(cursors[i] + 1);
          return;
        }
        if (animTimer == 4)
        {
          if (this.resultShown)
            return;
          if (this.selection[1] >= GameStrings.chatTopics.length - 1)
            return;
          byte[] cursors = this.selection;
          cursors[1] = (byte)(cursors[1] + 1);
          return;
        }
        if (animTimer == 5)
        {
          if (this.resultShown)
            return;
          if ((this.canvas.giftKinds == null) || (this.selection[1] >= this.canvas.giftKinds.length - 1))
            return;
          byte[] cursors = this.selection;
          cursors[1] = (byte)(cursors[1] + 1);
          return;
        }
        if (animTimer == 6)
        {
          if (this.resultShown)
            return;
          if (this.selection[1] >= GameStrings.leisureActivities.length - 1)
            return;
          byte[] cursors = this.selection;
          cursors[1] = (byte)(cursors[1] + 1);
          return;
        }
      }
      break;
    }
  }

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

    /**
     * Drops the references held by the menus so the images and strings can be reclaimed; each
     * friendPortraits slot is cleared before the array itself is dropped.
     */
    private void releaseResources() {
        selection = null;
        finalTaskIndex = null;
        cachedImage = null;
        message = null;
        invSpots = null;
        weekTasks = null;
        if (friendPortraits != null) {
            for (int i = 0; i < friendPortraits.length; i++)
                friendPortraits[i] = null;
        }
        friendPortraits = null;
    }

    /**
     * Prepares the map screen. selection must exist and mapIcons must be loaded before
     * setWorldMapImage runs, because that method reads both.
     */
    private void initWorldMap() {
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
        mapMarker.frameIndex = 0;
        canvas.resetBackground();

        // Only missing images are loaded, so images that survive from an earlier visit are kept
        // and not loaded again.
        if (mapIcons == null)
            mapIcons = new Image[GameData.mapNames.length];
        for (int i = 0; i < mapIcons.length; i++) {
            if (mapIcons[i] == null)
                mapIcons[i] = GameCanvas.imageLoader.loadImage(GameData.mapNames[i]);
        }

        setWorldMapImage(selection[0]);
        markerOriginX = (((ScreenConfig.screenWidth - 176) >> 1));
        // The sprite origin sits a little below the middle of the upper half. For example, centerY
        // 160 gives 80 + 46 = 126.
        markerOriginY = ScreenConfig.centerY / 2 + 50 - 4;
        mapMarker.x = markerOriginX
                + GameData.spotCoords[selection[0]][selection[1]][0];
        mapMarker.y = markerOriginY
                + GameData.spotCoords[selection[0]][selection[1]][1];
    }

    /**
     * Draws one map frame: background buttons, the region tab, the small map, the region map, the
     * marker sprite, the location name and the Back soft key.
     */
    private void paintWorldMap(Graphics graphics) {
        canvas.scrollBackground();
        final int DRAW_OFFSET_X = 10;
        final int HEADER_H = 14;
        canvas.drawCheckerboard(graphics, canvas.bgOffsetX1, canvas.bgOffsetY1, true);
        canvas.drawCheckerboard(graphics, canvas.bgOffsetX2, canvas.bgOffsetY2, false);
        canvas.drawCheckerboard(graphics, canvas.bgOffsetX3, canvas.bgOffsetY3, true);
        canvas.drawCheckerboard(graphics, canvas.bgOffsetX4, canvas.bgOffsetY4, false);
        // Clips to a 36x14 window centred at the top. The tab strip is shifted left by 36 px per
        // region, so only the current region's tab shows through. For example, a 240 px screen
        // gives a window at x 102, and region 2 draws the strip at 102 - 72 = 30.
        graphics.setClip(
                (((ScreenConfig.screenWidth - 36) >> 1)),
                DRAW_OFFSET_X, 36, HEADER_H);
        // the tab strip holds one 36px wide tab per region
        graphics.drawImage(mapIcons[GameData.mapTitleImg],
                (((ScreenConfig.screenWidth - 36) >> 1))
                        - selection[0] * 36,
                DRAW_OFFSET_X, Graphics.TOP | Graphics.LEFT);
        // The strip width is divided by 5 because it holds one tab for each of the five regions.
        canvas.drawArrows(graphics, ScreenConfig.centerX,
                DRAW_OFFSET_X,
                mapIcons[GameData.mapTitleImg].getWidth() / 5 / 2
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
        mapMarker.advance();
        mapMarker.paint(graphics, 0, 0);
        graphics.setClip(0, 0, ScreenConfig.screenWidth,
                ScreenConfig.screenHeight);

        // The label is read again on every frame from selection, so it follows navigation without
        // any extra bookkeeping.
        message = GameStrings.regionLocations[selection[0]][selection[1]];

        GameCanvas.drawText(graphics, 0, message, ScreenConfig.centerX,
                ScreenConfig.screenHeight - 40 + 2,
                Graphics.TOP | Graphics.HCENTER, false, 0, false);

        canvas.drawSoftKey(graphics, "Back", 2);
    }

    /**
     * Moves the marker between locations (keys 2/12 and 8/18) or regions (keys 4/14 and 6/16),
     * wrapping at both ends, and key 3 leaves the map. After each move the sprite is placed again
     * from the table.
     */
    private void handleWorldMapKey(int key) {
        switch (key) {
            case 2:
            case 12:
                // Steps back one location and wraps to the last one. For example, in a region with
                // 3 locations, index 0 goes to -1 and then to 2.
                selection[1]--;
                if (selection[1] < 0)
                    selection[1] = (byte) (GameData.spotCoords[selection[0]].length - 1);

                mapMarker.x = markerOriginX
                        + GameData.spotCoords[selection[0]][selection[1]][0];
                mapMarker.y = markerOriginY
                        + GameData.spotCoords[selection[0]][selection[1]][1];
                break;
            case 3:
                // Key 3 leads to screen 45 when the canvas has a save, and to 41 otherwise.
                if (canvas.atHome)
                    nextScreen = 45;
                else
                    nextScreen = 41;
                break;
            case 8:
            case 18:
                selection[1]++;
                if (selection[1] > GameData.spotCoords[selection[0]].length - 1) {
                    selection[1] = 0;
                }
                mapMarker.x = markerOriginX
                        + GameData.spotCoords[selection[0]][selection[1]][0];
                mapMarker.y = markerOriginY
                        + GameData.spotCoords[selection[0]][selection[1]][1];
                break;
            case 4:
            case 14:
                selection[0]--;
                // The location is reset before the region changes, because the new region may have
                // fewer locations than the old one.
                selection[1] = 0;

                // The region count of five is fixed here and in setWorldMapImage, so it must match
                // the first dimension of spotCoords.
                if (selection[0] < 0)
                    selection[0] = 4;

                // Swaps cachedImage and the map offsets for the new region before the sprite is
                // placed again.
                setWorldMapImage(selection[0]);
                mapMarker.x = markerOriginX
                        + GameData.spotCoords[selection[0]][selection[1]][0];
                mapMarker.y = markerOriginY
                        + GameData.spotCoords[selection[0]][selection[1]][1];
                break;
            case 6:
            case 16:
                selection[0]++;
                selection[1] = 0;

                if (selection[0] > 4)
                    selection[0] = 0;

                setWorldMapImage(selection[0]);
                mapMarker.x = markerOriginX
                        + GameData.spotCoords[selection[0]][selection[1]][0];
                mapMarker.y = markerOriginY
                        + GameData.spotCoords[selection[0]][selection[1]][1];
                break;
        }
    }

    /**
     * Frees the map screen's images; initWorldMap reloads them on the next visit because mapIcons
     * becomes null.
     */
    private void releaseWorldMap() {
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
    private void setWorldMapImage(byte region) {
        // Any value outside 0..4 leaves cachedImage and the offsets as they were.
        switch (region) {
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
     * sets lastAction, and chooses the negotiation threshold from reputation.
     */
    private void initInvest() {
        venueClosed = false;

        selection = null;

        selection = new byte[2];
        lastAction = 5;

        iconX = ScreenConfig.screenWidth + 8;

        iconY = 0;

        rowHeight = 20;

        animDone = false;
        phase = 0;

        // Picks the starting option from the canvas rather than always starting at slot 0.
        this.cursor = this.canvas.resetWheel();
        wheelIcons = null;
        // Slot 1 is never filled here, and slot 2 (negotiate) is filled only when reputation
        // reaches negotiateMinReputation, so the menu shows two or three options.
        wheelIcons = new Image[4];

        wheelIcons[0] = icons[GameData.statusConsume];
        wheelIcons[3] = icons[GameData.statusInvest];

        menuLabels = null;
        menuLabels = new String[4];
        menuLabels[0] = "消费";
        menuLabels[3] = "投资";

        message = null;

        // For example, with reputation 30 and negotiateMinReputation 10 the threshold is 60 + 20 = 80, and a
        // surplus above 40 is capped at 100.
        if (this.canvas.reputation >= negotiateMinReputation) {
            wheelIcons[2] = icons[GameData.statusTransact];
            menuLabels[2] = "商谈";
            this.negotiateChance = 60 + this.canvas.reputation - negotiateMinReputation;
            if (this.negotiateChance > 100) {
                this.negotiateChance = 100;
            }
        }

        this.lastDraw = false;

        canvas.openDialog(null, 155, 40);
        canvas.showTip(null);
        // In this menu cachedImage holds the venue backdrop loaded by name, not a region map.
        cachedImage = GameCanvas.imageLoader
                .loadImage(npcImageName);
    }

    /**
     * Draws the invest menu each frame: the HUD, a tip for the highlighted option, the backdrop,
     * the option column, and then the slide-in or the message for the current phase.
     */
    private void paintInvest(Graphics graphics) {
        fillOverlay(graphics);
        canvas.drawMoney(graphics);

        int GRAPHIC_HEIGHT = 42;

        // The tip follows the highlighted slot: slot 0 shows costLabel with the consume cost, slot
        // 3 shows a label with this venue's monthly rate, and slot 2 shows a fixed label.
        if (this.cursor == 0) {
            if (this.costLabel != null) {
                GameCanvas.tipBox.setText(this.costLabel + this.costAmount);
            }
        } else if (this.cursor == 3) {
            GameCanvas.tipBox.setText(GameStrings.expenseLabels[8]
                    + this.canvas.venuePrices[venueId]);
        } else if (this.cursor == 2) {
            GameCanvas.tipBox
                    .setText(GameStrings.expenseLabels[9]);
        }

        graphics.setClip(0, 0, ScreenConfig.screenWidth,
                ScreenConfig.screenHeight);

        canvas.paintTip(graphics);

        if (cachedImage != null)
            graphics.drawImage(cachedImage,
                    0, ScreenConfig.screenHeight - 15, Graphics.BOTTOM | Graphics.LEFT);

        int DIALOG_TOP = 48;

        canvas.paintWheel(graphics, iconX, DIALOG_TOP, wheelIcons, menuLabels,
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
                canvas.drawSoftKeys(graphics, 1, 1);
                break;
            case 1:
                iconY = GRAPHIC_HEIGHT - 2;

                canvas.paintDialog(graphics, iconY, 0, false);
                canvas.drawSoftKeys(graphics, 1, 0);
                break;
            case 2: {
                iconY = GRAPHIC_HEIGHT - 2;
                GameCanvas.messageBox.setText("恭禧,你已成功投资此项目");
                canvas.paintDialog(graphics, iconY, 0, false);
                canvas.drawSoftKeys(graphics, 1, 0);
                break;
            }
            case 3:
                iconY = GRAPHIC_HEIGHT - 2;

                if (lastDraw) {
                    GameCanvas.messageBox
                            .setText(GameStrings.negotiationResults[0]);
                } else {
                    GameCanvas.messageBox
                            .setText(GameStrings.negotiationResults[1]);
                }

                canvas.paintDialog(graphics, iconY, 0, false);
                canvas.drawSoftKeys(graphics, 1, 0);
                break;
            case 4:
                iconY = GRAPHIC_HEIGHT - 2;
                GameCanvas.messageBox.setText("你的金钱不够");
                canvas.paintDialog(graphics, iconY, 0, false);
                canvas.drawSoftKeys(graphics, 1, 0);
                break;
            case 5:
                iconY = GRAPHIC_HEIGHT - 2;
                GameCanvas.messageBox.setText("你的声望还未到投资标准。");
                canvas.paintDialog(graphics, iconY, 0, false);
                canvas.drawSoftKeys(graphics, 1, 0);
                break;
            case 6: {
                iconY = GRAPHIC_HEIGHT - 2;
                GameCanvas.messageBox.setText("10天之内不能再谈判");
                canvas.paintDialog(graphics, iconY, 0, false);
                canvas.drawSoftKeys(graphics, 1, 0);
                break;
            }
            case 7:
                iconY = GRAPHIC_HEIGHT - 2;
                GameCanvas.messageBox.setText("抱歉，你已投资过该企业");
                canvas.paintDialog(graphics, iconY, 0, false);
                canvas.drawSoftKeys(graphics, 1, 0);
                break;
            case 8:
                iconY = GRAPHIC_HEIGHT - 2;
                GameCanvas.messageBox.setText("抱歉,现在我店已经打烊");
                canvas.paintDialog(graphics, iconY, 0, false);
                canvas.drawSoftKeys(graphics, 1, 0);
                break;
        }
    }

    /**
     * Handles input for the invest menu. The up/down keys cycle options in phase 0, keys 5/7/15
     * confirm or dismiss, and key 3 leaves.
     */
    private void handleInvestKey(int key) {
        // keys are ignored until the option menu has slid in
        if (!animDone)
            return;

        switch (key) {
            case 2:
            case 12:
                if (phase == 0) {
                    if (canvas.slideReady) {
                        this.cursor = this.canvas.rotateWheel(this.cursor,
                                true, this.wheelIcons);
                    }
                    // When the highlighted option changed, the key press only clears the canvas
                    // selection and records the new cursor in lastWheelCursor, and nothing else happens
                    // on that press.
                    if (GameCanvas.lastWheelCursor != cursor) {
                        canvas.resetSlide();
                        GameCanvas.lastWheelCursor = cursor;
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
                        if (venueClosed) {
                            phase = 8;
                        } else {
                            // Consume: when money covers the cost, it charges the cost, advances
                            // play time, applies the deltas and builds a summary message;
                            // otherwise it goes to phase 4.
                            if (canvas.money >= costAmount) {
                                // For example, consumeHours 2 adds 120 to playTime, and lastTime
                                // records the new total for the negotiation cooldown.
                                GameCanvas.playTime += consumeHours * 60;
                                lastTime = GameCanvas.playTime;

                                // Stat index 0 receives the negative cost, and indexes 4, 5, 6 and
                                // 2 receive hungerDelta, staminaDelta, healthDelta and affectionDelta.
                                canvas.changeStat(0, -costAmount);
                                canvas.changeStat(4, hungerDelta);
                                canvas.changeStat(5, staminaDelta);
                                canvas.changeStat(6, healthDelta);
                                canvas.changeStat(2, affectionDelta);

                                if (giftIndex >= 0) {
                                    canvas.addGift(giftIndex, 1);
                                }
                                if (venueId == GameData.venueSanlitun) {
                                    sanlitunVisited = true;
                                }

                                if (!isWithinActiveHours())
                                    venueClosed = true;

                                // Each non-zero delta adds its label. Positive values get "  +"
                                // and negative values keep their own minus sign, so -3 shows as "
                                // -3". The length check tells whether earlier text exists, so that
                                // a double separator follows the item line and a single separator
                                // goes between stat lines.
                                message = "";
                                if (giftIndex >= 0) {
                                    message = message + "获得 " + GameStrings.giftCategories[giftIndex];
                                }
                                if (hungerDelta != 0) {
                                    if (message.length() > 1)
                                        message = message + "/n" + "/n";
                                    if (hungerDelta > 0) {
                                        message = message + "饥饿值" + "  +" + hungerDelta;
                                    } else {
                                        message = message + "饥饿值" + " " + hungerDelta;
                                    }
                                }
                                if (healthDelta != 0) {
                                    if (message.length() > 1) {
                                        if (hungerDelta != 0) {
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
                                if (staminaDelta != 0) {
                                    if (message.length() > 1) {
                                        if (healthDelta != 0 || hungerDelta != 0) {
                                            message = message + "/n";
                                        } else {
                                            message = message + "/n" + "/n";
                                        }
                                    }

                                    if (staminaDelta > 0) {
                                        message = message + "体力值" + "  +" + staminaDelta;
                                    } else {
                                        message = message + "体力值" + " " + staminaDelta;
                                    }
                                }
                                if (affectionDelta != 0) {
                                    if (message.length() > 1) {
                                        if (hungerDelta != 0 || healthDelta != 0 || staminaDelta != 0) {
                                            message = message + "/n";
                                        } else {
                                            message = message + "/n" + "/n";
                                        }

                                    }

                                    if (affectionDelta > 0) {
                                        message = message + "情感值" + "  +" + affectionDelta;
                                    } else {
                                        message = message + "情感值" + " " + affectionDelta;
                                    }
                                }
                                GameCanvas.messageBox.setText(message);

                                phase = 1;
                            } else {
                                phase = 4;
                            }
                        }
                        // The canvas is committed after every consume attempt, including the phase
                        // 8 and phase 4 outcomes.
                        canvas.resetZoom();
                        return;
                    } else if (cursor == 3) {
                        // Invest: when money covers this venue's monthly rate, an earlier
                        // investment (investedFlags flag 1) gives phase 7. Otherwise it records the
                        // cost, deducts it, adds 1 to stat 1 and shows success.
                        if (canvas.money >= canvas.venuePrices[venueId]) {
                            if (canvas.investedFlags[venueId][1] == 1) {
                                phase = 7;
                            } else {
                                canvas.addInvestment((byte) 0, venueId, canvas.venuePrices[venueId]);

                                canvas.changeStat(0, -canvas.venuePrices[venueId]);
                                canvas.changeStat(1, 1);

                                phase = 2;
                            }
                        } else if (canvas.money < canvas.venuePrices[venueId]) {
                            phase = 4;
                        }
                        canvas.resetZoom();
                        return;
                    } else if (cursor == 2) {
                        // Negotiate: a venue already invested in blocks it. Otherwise the gap
                        // between lastTime and the venue's last negotiation time decides between a
                        // roll (phase 3) and the cooldown message (phase 6).
                        if (canvas.investedFlags[venueId][1] == 1) {
                            phase = 7;
                        } else if (lastTime - canvas.lastNegotiationTimes[venueId] > 14400L) {
                            // at most one negotiation every ten days
                            int random2 = GameCanvas.randomInt(100, true);
                            // The roll succeeds when it falls below negotiateChance, so negotiateChance works as
                            // a success percentage.
                            if (random2 < negotiateChance) {
                                lastDraw = true;
                                // A successful roll lowers the rate by a tenth with integer
                                // division. For example, 255 becomes 255 - 255 * 10 / 100 = 230.
                                canvas.venuePrices[venueId] = canvas.venuePrices[venueId]
                                        - canvas.venuePrices[venueId] * 10 / 100;
                            } else {
                                lastDraw = false;
                            }
                            // The roll time is stored per venue, so the cooldown counts from this
                            // attempt whether it succeeded or not.
                            canvas.lastNegotiationTimes[venueId] = lastTime;
                            phase = 3;
                        } else {
                            phase = 6;
                        }
                        canvas.resetZoom();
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
                        this.cursor = this.canvas.rotateWheel(this.cursor,
                                false, this.wheelIcons);
                    }
                    if (GameCanvas.lastWheelCursor != cursor) {
                        canvas.resetSlide();
                        GameCanvas.lastWheelCursor = cursor;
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
        wheelIcons = null;
        menuLabels = null;
        cachedImage = null;
    }

    /**
     * Builds the negotiate menu with invest in slot 0 and negotiate in slot 3. The threshold is 70
     * plus the reputation surplus, capped at 100, and the column starts off the right edge as in the
     * invest menu.
     */
    private void initNegotiate() {
        phase = 0;
        wheelIcons = null;
        wheelIcons = new Image[4];
        wheelIcons[0] = icons[GameData.statusInvest];
        wheelIcons[3] = icons[GameData.statusTransact];

        menuLabels = null;
        menuLabels = new String[4];
        menuLabels[0] = "投资";
        menuLabels[3] = "商谈";
        this.cursor = this.canvas.resetWheel();
        this.negotiateChance = 70 + this.canvas.reputation - negotiateMinReputation;
        if (this.negotiateChance > 100)
            this.negotiateChance = 100;

        this.lastDraw = false;
        canvas.openDialog(null, 185, 50);
        canvas.showTip(null);
        // Unlike initInvest, this menu commits the canvas at init time.
        canvas.resetZoom();
        animDone = false;
        iconX = ScreenConfig.screenWidth + 8;

        loadPortrait(GameData.npcBarWaiter);
    }

    /**
     * Draws the negotiate menu each frame. The phase numbers here differ from paintInvest: 1 is
     * not enough money, 2 is reputation too low, 3 is the negotiation result, 4 is investment
     * success, 5 is already invested, and 6 is the cooldown.
     */
    private void paintNegotiate(Graphics graphics) {
        fillOverlay(graphics);
        canvas.drawMoney(graphics);
        graphics.drawImage(portraitImage, 0, ScreenConfig.screenHeight - 15, Graphics.BOTTOM | Graphics.LEFT);
        canvas.drawSoftKeys(graphics, 1, 1);

        // The message y is fixed near the bottom. For example, a 320 px screen gives 320 - 32 - 15
        // + 5 = 278, but phases 3 to 6 move it to 30.
        final int DRAW_OFFSET_Y = ScreenConfig.screenHeight - 32 - 15 + 5;
        iconY = DRAW_OFFSET_Y;
        rowHeight = GameCanvas.lineHeight;

        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);

        canvas.paintWheel(graphics, iconX, 65, wheelIcons, menuLabels, cursor,
                animDone);

        // With slot 0 highlighted, the tip joins costLabel and this venue's monthly rate. Slot 3
        // shows the fixed negotiation label.
        if (this.cursor == 0) {
            if (this.costLabel != null) {
                String gameDateStr = new StringBuffer(String.valueOf(this.costLabel)).append(
                        this.canvas.venuePrices[venueId]).toString();

                GameCanvas.tipBox.setText(gameDateStr);
            }
        } else if (this.cursor == 3) {
            GameCanvas.tipBox
                    .setText(GameStrings.expenseLabels[9]);
        }

        canvas.paintTip(graphics);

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
                GameCanvas.messageBox.setText("你的金钱不够");
                canvas.paintDialog(graphics, 50, 0, false);
                canvas.drawSoftKeys(graphics, 1, 0);
                break;
            case 2:
                GameCanvas.messageBox.setText("你的声望还未到投资标准。");
                canvas.paintDialog(graphics, 50, 0, false);
                canvas.drawSoftKeys(graphics, 1, 0);
                break;
            case 3:
                iconY = 30;

                if (lastDraw) {
                    GameCanvas.messageBox
                            .setText(GameStrings.negotiationResults[0]);
                } else {
                    GameCanvas.messageBox
                            .setText(GameStrings.negotiationResults[1]);
                }

                canvas.paintDialog(graphics, iconY, 4, false);
                canvas.drawSoftKeys(graphics, 1, 0);
                break;
            case 4:
                iconY = 30;

                GameCanvas.messageBox.setText("恭禧,你已成功投资此项目");

                canvas.paintDialog(graphics, iconY, 4, false);

                canvas.drawSoftKeys(graphics, 1, 0);
                break;
            case 5:
                iconY = 30;

                GameCanvas.messageBox.setText("抱歉，你已投资过该企业");

                canvas.paintDialog(graphics, iconY, 4, false);

                canvas.drawSoftKeys(graphics, 1, 0);
                break;
            case 6:
                iconY = 30;

                GameCanvas.messageBox.setText("10天之内不能再谈判");

                canvas.paintDialog(graphics, iconY, 0, false);

                canvas.drawSoftKeys(graphics, 1, 0);
                break;
        }
    }

/*
 * Runs a building screen: a shop where an item can be bought or its price bargained down, a
 * lottery where tickets of six numbers are picked, listed and later checked against a draw, a
 * holiday chooser, and several notice screens. Key handlers and draw methods share the static
 * phase counter as a state machine: handlers move phase and set nextScreen, and the matching draw
 * method renders whatever phase it finds. Menus share cursor, wheelIcons and menuLabels, which an init
 * method must fill before its handler or draw method runs. Lottery tickets live in
 * GameCanvas.lotteryTickets, one row per ticket, and GameCanvas.ticketCount counts the tickets bought.
 */


    // 商店: 购买或讲价
    private final void handleNegotiateKey(int key) {
        if (!animDone) {
            return;
        }
        switch (key) {
            case 2:     // UP
            case 12:
                if (phase == 0) {
                    if (canvas.slideReady) {
                        // Moves the cursor only when the canvas allows it; the panel is refreshed
                        // only when the cursor really changed, with lastWheelCursor remembering the
                        // last value seen.
                        cursor = canvas.rotateWheel(cursor, true, wheelIcons);
                    }
                    if (GameCanvas.lastWheelCursor != cursor) {
                        canvas.resetSlide();
                        GameCanvas.lastWheelCursor = cursor;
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
                        // A purchase needs both enough money and enough reputation (reputation); an item whose
                        // investedFlags flag is 1 goes to phase 5 without charging anything.
                        if (canvas.money >= canvas.venuePrices[venueId] && canvas.reputation >= investMinReputation) {
                            if (canvas.investedFlags[venueId][1] == 1) {
                                phase = 5;
                            } else {
                                canvas.addInvestment((byte) 1, venueId, canvas.venuePrices[venueId]);
                                if (venueId == GameData.venueNanjingRoad) {
                                    nanjingRoadAcquired = true;
                                }
                                // Deducts the price from stat 0 and adds one to stat 1 after
                                // recording the purchase, then phase 4 shows the result.
                                canvas.changeStat(0, -canvas.venuePrices[venueId]);
                                canvas.changeStat(1, 1);
                                phase = 4;
                            }
                        } else {
                            // Both checks can be true; the reputation check runs last, so phase 2
                            // wins when money and reputation are both short.
                            if (canvas.money < canvas.venuePrices[venueId]) {
                                phase = 1;
                            }
                            if (canvas.reputation < investMinReputation) {
                                phase = 2;
                            }
                        }
                        canvas.resetZoom();
                        return;
                    }
                    if (cursor == 3) {//讲价, 每件每隔 14400 才能讲一次
                        if (canvas.investedFlags[venueId][1] == 1) {
                            phase = 5;
                        } else if (canvas.reputation >= negotiateMinReputation) {
                            // A bargain is allowed only if more than 14400 units of lastTime have
                            // passed since the last attempt on this item; failed attempts also
                            // reset the timer.
                            if (lastTime - canvas.lastNegotiationTimes[venueId] > 14400L) {
                                if (GameCanvas.randomInt(100, true) <= negotiateChance) {
                                    // Cuts the price by ten percent using integer division, for
                                    // example 95 - 95 * 10 / 100 = 95 - 9 = 86, so the price keeps
                                    // dropping with each successful bargain.
                                    canvas.venuePrices[venueId] -= canvas.venuePrices[venueId] * 10 / 100;
                                    lastDraw = true;
                                } else {
                                    lastDraw = false;
                                }
                                canvas.lastNegotiationTimes[venueId] = lastTime;
                                phase = 3;
                            } else {
                                phase = 6;
                            }
                        } else {
                            phase = 2;
                        }
                        canvas.resetZoom();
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
                        cursor = canvas.rotateWheel(cursor, false, wheelIcons);
                    }
                    if (GameCanvas.lastWheelCursor != cursor) {
                        canvas.resetSlide();
                        GameCanvas.lastWheelCursor = cursor;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    //无营业时间
    private final void showClosedNotice() {
        // Shows the business hours, for example openHour 9 and closeHour 18 give "9:00 - 18:00".
        canvas.openDialog("现在是非营业时间/n/n营业时间/n" + openHour + ":00 - "
                + closeHour + ":00", 155, 50);
    }

    /**
     * Shows the description chosen by spotType, then the welcome line with the location name, and
     * loads the portrait.
     */
    private final void showBuildingInfo() {
        cachedImage = null;
        if (spotType == 27) {
            canvas.openDialog(GameStrings.buildingDescriptions[0], 155, 50);
        } else if (spotType == 28) {
            canvas.openDialog(GameStrings.buildingDescriptions[5], 155, 50);
        } else if (spotType >= 43 && spotType <= 50) {
            // Maps spotType 43..50 onto descriptions 6..13, for example 45 gives index 8; other
            // values show no description.
            canvas.openDialog(GameStrings.buildingDescriptions[6 + spotType - 43], 155, 50);
        }
        message = null;
        // Borrows phase as the index of the X marker so the location name can be spliced in, then
        // resets phase to 0 before the screen is used.
        phase = "欢迎来 X".indexOf("X");
        message = new StringBuffer(String.valueOf("欢迎来 X".substring(0, phase))).append(locationName).append("欢迎来 X".substring(phase + 1)).toString();
        canvas.showTip(message);
        phase = 0;
        iconY = ScreenConfig.screenHeight - 15;
        loadPortrait(GameData.npcBarWaiter);
    }

    private final void showDaysText() {
        message = null;
        iconX = "你在医院呆了 X 天".indexOf("X");
        // Replaces the X marker with the hospitalDays value padded by spaces, using iconX as the marker
        // index.
        message = new StringBuffer(String.valueOf("你在医院呆了 X 天".substring(0, iconX))).append(" ").append(canvas.hospitalDays).append(" ").append("你在医院呆了 X 天".substring(iconX + 1)).toString();
        canvas.openDialog(message, 155, 40);
    }

    private final void showStatusWarning() {
        canvas.openDialog("你的状态变红了，要注意哦", 185, 50);
        setHeroState();
    }

    /**
     * In phase 0 the background sits 15 pixels above the bottom edge, leaving room for the frame
     * drawn there; in other phases it is flush with the bottom and a panel is drawn instead.
     */
    private final void drawPhases(Graphics graphics) {
        fillOverlay(graphics);
        if (phase == 0) {
            iconY = ScreenConfig.screenHeight - 15;
            canvas.paintTip(graphics);
            canvas.drawSoftKeys(graphics, 1, 1);
        } else {
            iconY = ScreenConfig.screenHeight;
            canvas.paintDialog(graphics, 50, 0, true);
        }
        // Resets the clip to the full screen so the background is not cut off by clipping left by
        // the frame or panel calls.
        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so iconY is the bottom edge of the image.
        graphics.drawImage(portraitImage, 0, iconY, 36);
    }

    private final void drawBaseLayer(Graphics graphics) {
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
        canvas.paintDialog(graphics, 50, 0, true);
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
     * credited to stat 0; ticketCount = 0 then discards all tickets.
     */
    private final void handleLotteryResultKey(int key) {
        switch (key) {
            case 5:
            case 7:
            case 15:
                canvas.changeStat(0, phase);
                GameCanvas.ticketCount = 0;
                dailyCheckDone = true;
                drawDay = (byte) day;
                // Goes to screen 45 when canvas.atHome is set, otherwise to screen 41.
                if (canvas.atHome) {
                    nextScreen = 45;
                } else {
                    nextScreen = 41;
                }
                break;
            default:
                break;
        }
    }

    private final void handleWarningKey(int key) {
        switch (key) {
            case 5:
            case 7:
            case 15:
                lowStatusWarned = 1;
                if (canvas.atHome) {
                    nextScreen = 45;
                } else {
                    nextScreen = 41;
                }
                break;
            default:
                break;
        }
    }

    private final void handleHospitalKey(int key) {
        switch (key) {
            case 5:
            case 7:
            case 15:
                hospitalized = false;
                nextScreen = 41;
                break;
            default:
                break;
        }
    }

    private final void drawBackdrop(Graphics graphics) {
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
        canvas.paintDialog(graphics, 50, 2, true);
    }

    private final void releaseImage() {
        cachedImage = null;
        portraitImage = null;
    }

    private final void releaseAssets() {
        wheelIcons = null;
        menuLabels = null;
        portraitImage = null;
    }

    /**
     * Prepares the holiday menu, with slot 0 for five days and slot 3 for ten days. The menu
     * starts 8 pixels past the right edge so it can slide in.
     */
    private final void initTripMenu() {
        phase = 0;
        animTimer = 0;
        animDone = false;
        iconX = ScreenConfig.screenWidth + 8;
        wheelIcons = null;
        wheelIcons = new Image[4];
        wheelIcons[0] = icons[GameData.statusRoundTravel5];
        wheelIcons[3] = icons[GameData.statusRoundTravel10];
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
        cursor = canvas.resetWheel();
        shortTripSprite = AnimatedSprite.create(shortTripSprite, (short) 35);
        longTripSprite = AnimatedSprite.create(longTripSprite, (short) 36);
        message = null;
        canvas.showTip("选择假期时间");
        canvas.openDialog(GameStrings.restTips[5], 185, 50);
        loadPortrait(GameData.npcBarWaiter);
    }

    /**
     * Draws six numbers and scores every bought ticket against them. The drawn numbers are the
     * first six values of GameCanvas.shuffledIndices(30), each plus one.
     */
    private final void computeResult() {
        setHeroState();
        drawnNumbers = null;
        drawnNumbers = new byte[6];
        int[] order = GameCanvas.shuffledIndices(30);
        int j = 0;
        for (; j < 6; j++) {
            drawnNumbers[j] = (byte) (order[j] + 1);
        }

        phase = 0;
        if (GameCanvas.ticketCount > 0) {
            for (int l = 0; l < GameCanvas.ticketCount; l++) {
                int i = 0;
                int matches = 0;
                // Counts how many of a ticket's six numbers appear among the drawn six. For
                // example, ticket {3,7,12,18,25,30} against draw {7,12,30,1,2,3} matches 3, 7, 12
                // and 30, so it counts 4 and adds 4000.
                for (; i < 6; i++) {
                    for (int drawn = 0; drawn < 6; drawn++) {
                        if (GameCanvas.lotteryTickets[l][i] == drawnNumbers[drawn]) {
                            matches++;
                        }
                    }
                }

                // Only 4, 5 or 6 matches pay, adding 4000, 10000 or 100000; the winnings add up in
                // phase across all tickets.
                switch (matches) {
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
                int mark = message.indexOf("#");
                message = new StringBuffer(String.valueOf(message.substring(0, mark))).append(phase).append(message.substring(mark + 1)).toString();
            } else {
                message = "抱歉!祝你下次好运！";
            }
            GameCanvas.dialogBox.setSize(ScreenConfig.screenWidth, ScreenConfig.screenHeight);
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
                    if (GameCanvas.dialogPage < GameCanvas.messageBox.getPageCount() - 1) {
                        GameCanvas.dialogPage = GameCanvas.messageBox.turnPage(false, GameCanvas.dialogPage);
                        canvas.resetZoom();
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
        canvas.drawCheckerboard(graphics, 0, 0, true);
        iconY = 20;
        iconX = 6;
        int j = iconY + 20;
        rowHeight = 28;
        // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the caption is centred on
        // ScreenConfig.centerX.
        GameCanvas.drawText(graphics, 0, "中奖号码", ScreenConfig.centerX, iconY, 17, false, 0, false);

        for (int i = 0; i < 6; i++) {
            canvas.drawRoundButton(graphics, iconX + i * rowHeight, j, new StringBuffer(String.valueOf(drawnNumbers[i])).toString(), 0);
        }
        if (message != null) {
            GameCanvas.dialogBox.paintPage(graphics, 0, j + rowHeight, 0, 0, false);
        }
        canvas.drawSoftKey(graphics, "Select", 1);
    }

    //移动选框
    private final void handleLotteryKey(int key) {
        if (!animDone) {
            return;
        }
        switch (key) {
            case 12:
            case 2:     // UP
                if (phase == 0) {
                    if (canvas.slideReady) {
                        cursor = canvas.rotateWheel(cursor, true, wheelIcons);
                    }
                    if (GameCanvas.lastWheelCursor != cursor) {
                        canvas.resetSlide();
                        GameCanvas.lastWheelCursor = cursor;
                    }
                } else if (phase == 1 && numberCursor / 6 > 0) {
                    numberCursor -= 6;
                }
                return;

            case 8:     // DOWN
            case 18:    // DOWN
                if (phase == 0) {
                    if (canvas.slideReady) {
                        cursor = canvas.rotateWheel(cursor, false, wheelIcons);
                    }
                    if (GameCanvas.lastWheelCursor != cursor) {
                        canvas.resetSlide();
                        GameCanvas.lastWheelCursor = cursor;
                    }
                } else if (phase == 1 && numberCursor / 6 < 4) {
                    numberCursor += 6;
                }
                return;

            case 3:
                if (phase == 0) {
                    nextScreen = 41;
                    return;
                } else if (phase == 1) {
                    // Back removes the last pick by lowering pickCount; the stored value is left
                    // in lotteryTickets but is no longer drawn or checked. Backing out with no picks
                    // clears slot 0 and returns to the menu.
                    pickCount--;
                    if (pickCount < 0) {
                        pickCount = 0;
                        GameCanvas.lotteryTickets[GameCanvas.ticketCount][pickCount] = 0;
                        break;
                    }
                    return;
                } else if (phase == 2) {
                    break;
                } else if (phase == 3) {//确认买彩票
                    phase = 1;
                    pickCount = 0;
                    numberCursor = 0;
                    return;
                }
                return;

            case 5: // Select
            case 7:
            case 15:
                if (phase == 0) {
                    if (cursor == 0) {//买
                        // At most ten tickets can be held, since ticketCount is also the row index
                        // in lotteryTickets for the next ticket.
                        if (GameCanvas.ticketCount == 10) {
                            GameCanvas.setMessageText("已到购买上限,无法再买");
                            phase = 4;
                            return;
                        }
                        // A ticket costs 10; the money check happens before picking, and the
                        // charge is taken only on confirmation in phase 3.
                        if (canvas.money >= 10) {
                            phase = 1;
                        } else {
                            GameCanvas.messageBox.setText("你的金钱不够");
                            phase = 7;
                        }
                    } else if (cursor == 3) {//怎么买
                        GameCanvas.messageBox.setText("购买方法：从30个号码中选6个不重复号码，6个号码全中可获得一百万，中5个号码可获十万，中4个号码可获一千元。14天内有效");
                        GameCanvas.messageBox.setSize(ScreenConfig.screenWidth - 20, ScreenConfig.screenHeight - 15);
                        phase = 2;
                    } else if (cursor == 2) {//查看彩票
                        // The ticket list opens only when at least one ticket has been bought.
                        if (GameCanvas.ticketCount > 0) {
                            phase = 5;
                        }
                    }
                    return;
                } else if (phase == 1) {
                    if (pickCount < 7) {
                        // Rejects a number that is already among the current picks, so a ticket
                        // never holds duplicates; on the sixth pick the confirm prompt opens.
                        for (int pick = 0; pick < pickCount; pick++) {
                            if (numberCursor + 1 != GameCanvas.lotteryTickets[GameCanvas.ticketCount][pick]) {//当前选择的号码cursorX+1是否跟已选中的号码一样
                                continue;
                            }
                            return;
                        }
                        GameCanvas.lotteryTickets[GameCanvas.ticketCount][pickCount] = (byte) (numberCursor + 1);
                        pickCount++;
                        if (pickCount == 6) {
                            GameCanvas.setMessageText("确认购买");
                            phase = 3;
                        }
                    }
                    return;
                } else if (phase == 3) {
                    // Charges the ticket, records the play time when this is the first ticket
                    // held, then advances ticketCount so the next ticket uses a fresh row.
                    canvas.changeStat(0, -10);
                    if (GameCanvas.ticketCount == 0) {
                        GameCanvas.firstTicketTime = GameCanvas.playTime;
                    }
                    GameCanvas.ticketCount++;
                    pickCount = 0;
                    numberCursor = 0;
                    break;
                } else if ((phase == 4 || phase == 5) || (phase == 6 || phase == 7)) {
                    break;
                }
                return;

            // Right moves the grid cursor up to 29. In the ticket list with more than five tickets
            // it turns to the second page, and left turns back.
            case 6:
            case 16:
                if (phase == 1) {
                    if (numberCursor < 29) {
                        numberCursor++;
                    }
                } else if (phase == 5 && GameCanvas.ticketCount > 5) {
                    phase = 6;
                }
                return;

            case 4:
            case 14:
                if (phase == 1) {
                    if (numberCursor > 0) {
                        numberCursor--;
                    }
                } else if (phase == 6 && GameCanvas.ticketCount > 5) {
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
        wheelIcons = null;
        wheelIcons = new Image[4];
        wheelIcons[0] = icons[GameData.statusConsume];
        wheelIcons[3] = icons[GameData.statusIntroduce];
        wheelIcons[2] = icons[GameData.statusBetLook];
        menuLabels = null;
        menuLabels = new String[4];
        menuLabels[0] = "购买";
        menuLabels[3] = "介绍";
        menuLabels[2] = "查看彩票";
        cursor = canvas.resetWheel();
        phase = 0;
        numberCursor = 0;
        pickCount = 0;
        canvas.openDialog(null, 185, 50);
        canvas.showTip(new StringBuffer(String.valueOf(costLabel)).append(10).toString());
        iconX = ScreenConfig.screenWidth + 8;
        animDone = false;
        loadPortrait(GameData.npcBarWaiter);
    }

    /**
     * Draws the lottery screen for the current phase; each branch returns, so only one phase is
     * drawn per call.
     */
    private final void drawLotteryScreen(Graphics graphics) {
        fillOverlay(graphics);
        canvas.drawMoney(graphics);
        if (phase == 0) {
            graphics.drawImage(portraitImage, 0, ScreenConfig.screenHeight - 15, 36);
            // 菜单从右侧滑入
            if (!animDone) {
                // Slides the menu left 16 pixels per frame and snaps it once it is within 9 pixels
                // of its rest position. With a width of 240 it starts at 248, reaches 168 after
                // five frames, which is at or below 177, and snaps to 186.
                iconX -= 16;
                if (iconX <= ScreenConfig.screenWidth - 54 - 9) {
                    iconX = ScreenConfig.screenWidth - 54;
                    animDone = true;
                }
            } else {
                iconX = ScreenConfig.screenWidth - 54;
            }
            canvas.paintWheel(graphics, iconX, 48, wheelIcons, menuLabels, cursor, animDone);
            // Slot 0 draws the frame; any other slot sets slideReady, which the key handlers need
            // before they move the cursor.
            if (cursor == 0) {
                canvas.paintTip(graphics);
            } else {
                canvas.slideReady = true;
            }
            canvas.drawSoftKeys(graphics, 1, 1);
            return;
        }
        if (phase == 1) {
            canvas.drawCheckerboard(graphics, 0, 0, true);
            GameCanvas.drawText(graphics, 0, "选择您的幸运号码", ScreenConfig.centerX, 3, 17, false, 0, false);
            iconX = 6;
            iconY = 25;
            rowHeight = 27;
            int number = 1;
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 6; col++) {
                    // Draws the 30 numbers as a 5 by 6 grid of 27-pixel cells starting at (6, 25);
                    // the cursor cell uses style 1, and picked numbers are drawn again over it in
                    // style 2.
                    if (row * 6 + col == numberCursor) {
                        canvas.drawRoundButton(graphics, iconX + col * rowHeight, iconY + row * rowHeight, new StringBuffer(String.valueOf(number)).toString(), 1);
                    } else {
                        canvas.drawRoundButton(graphics, iconX + col * rowHeight, iconY + row * rowHeight, new StringBuffer(String.valueOf(number)).toString(), 0);
                    }
                    for (int k = 0; k < pickCount; k++) {
                        if (GameCanvas.lotteryTickets[GameCanvas.ticketCount][k] == row * 6 + col + 1) {
                            canvas.drawRoundButton(graphics, iconX + col * rowHeight, iconY + row * rowHeight, new StringBuffer(String.valueOf(number)).toString(), 2);
                        }
                    }
                    number++;
                }
            }
            canvas.drawPanel(graphics, 1434550981, 4, ScreenConfig.screenHeight - 40, ScreenConfig.screenWidth - 8, 36, 6);
            // Shows the numbers picked so far in a strip along the bottom, one cell per pick.
            for (int k = 0; k < pickCount; k++) {
                if (GameCanvas.lotteryTickets[GameCanvas.ticketCount][k] != 0) {
                    canvas.drawRoundButton(graphics, iconX + k * rowHeight, ScreenConfig.screenHeight - rowHeight - 5,
                            new StringBuffer(String.valueOf(GameCanvas.lotteryTickets[GameCanvas.ticketCount][k])).toString(), 1);
                }
            }
            return;
        }
        if (phase == 2) {
            canvas.drawCheckerboard(graphics, 0, 0, true);
            canvas.drawPanel(graphics, 16777215, 10, 10, ScreenConfig.screenWidth - 20, 180, 0);
            GameCanvas.messageBox.paintPage(graphics, 10, 13, 0, 0, false);
            canvas.drawSoftKeys(graphics, 0, 1);
            return;
        }
        if (phase == 3) {
            canvas.paintDialog(graphics, 50, 0, false);
            canvas.drawSoftKeys(graphics, 1, 1);
            return;
        }
        if (phase == 4) {
            canvas.paintDialog(graphics, 50, 0, false);
            canvas.drawSoftKeys(graphics, 1, 0);
            return;
        }
        if (phase == 5) {
            iconX = 6;
            iconY = 25;
            rowHeight = 27;
            // The first page lists at most five tickets, one row each, taking the smaller of
            // ticketCount and 5.
            for (int row = 0; row < (GameCanvas.ticketCount < 6 ? GameCanvas.ticketCount : 5); row++) {
                for (int col = 0; col < 6; col++) {
                    canvas.drawRoundButton(graphics, iconX + col * rowHeight, iconY + row * rowHeight,
                            new StringBuffer(String.valueOf(GameCanvas.lotteryTickets[row][col])).toString(), 0);
                }
            }
            if (GameCanvas.ticketCount > 5) {
                canvas.drawArrows(graphics, ScreenConfig.centerX, ScreenConfig.screenHeight - 32, 20, true, false);
            }
            canvas.drawSoftKey(graphics, "Select", 1);
            return;
        }
        if (phase == 6) {
            iconX = 6;
            iconY = 25;
            rowHeight = 27;
            // The second page lists tickets 5 up to ticketCount - 1, moved up to the top row; phase
            // 6 is reached only with more than five tickets.
            if (GameCanvas.ticketCount >= 5 && GameCanvas.ticketCount <= 10) {
                for (int row = 5; row < GameCanvas.ticketCount; row++) {
                    for (int col = 0; col < 6; col++) {
                        canvas.drawRoundButton(graphics, iconX + col * rowHeight, iconY + (row - 5) * rowHeight,
                                new StringBuffer(String.valueOf(GameCanvas.lotteryTickets[row][col])).toString(), 0);
                    }
                }
            }
            canvas.drawArrows(graphics, ScreenConfig.centerX, ScreenConfig.screenHeight - 32, 20, true, false);
            canvas.drawSoftKey(graphics, "Select", 1);
            return;
        }
        if (phase == 7) {
            canvas.paintDialog(graphics, 50, 0, false);
            canvas.drawSoftKeys(graphics, 1, 0);
        }
    }


    private final void drawScreenBase(Graphics graphics) {
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
        canvas.paintDialog(graphics, 50, 0, true);
    }

    /**
     * Drops the menu arrays and background so they can be garbage-collected; the init methods
     * rebuild the menu arrays before use.
     */
    private final void releaseNegotiate() {
        wheelIcons = null;
        menuLabels = null;
        portraitImage = null;
    }

/*
 * Runs two screens of a scene: a trip menu and a trade screen. Both keep their progress in the
 * static phase field. On the trip menu, paintTripMenu draws by phase and handleTripMenuKey moves
 * phase from 0 (pick a duration) to 1 or 2 (pick a destination), and then to 3 or 4 (paid
 * animation) or to 5 (not enough canvas.money). On the trade screen, initTrade rolls the city's
 * prices into cityPrices and builds the row texts. handleTradeKey then steps phase through 0 (pick a row),
 * 1 (quantity in tradeQuantity) and 2 (confirm), and applies the trade, while paintTradeScreen draws
 * from the same fields. initTrade must run before the other trade methods, because it allocates
 * selection and buyLimit; clearStage and releaseData drop those references again.
 */

/*
 * Game scene handler with travel and trade screens.
 */

    /*
     * Paints the trip menu screen (four options with plates and
     * scrollable list).
     */
    private final void paintTripMenu(Graphics g) {

        // introSeen[5] stays 0 until the intro plate has been dismissed
        if (canvas.introSeen[5] == 0) {

            // Until the intro is dismissed, only the buffered frame and intro plate 0 are drawn.
            g.drawImage(canvas.bufferImage, 0, 0, 0);

            canvas.paintDialog(g, 54 - 4, 0, true);
        } else {
            // After the intro, each paint first clears the screen and redraws the overlay, then
            // draws the content for the current phase.
            fillOverlay(g);
            canvas.drawMoney(g);
            // Phase 0 fills only slots 0 and 3; handleTripMenuKey maps cursor 0 to phase 1 and
            // cursor 3 to phase 2. The arrays are rebuilt when missing or when phase 1 or 2 filled
            // slot 1.
            if (phase == 0) {
                if (wheelIcons == null || wheelIcons[1] != null) {
                    wheelIcons = null;
                    wheelIcons = new Image[4];
                    if (wheelIcons[0] == null)
                        wheelIcons[0] = icons[GameData.statusRoundTravel5];
                    if (wheelIcons[3] == null)
                        wheelIcons[3] = icons[GameData.statusRoundTravel10];
                }
                if (menuLabels == null || menuLabels[1] != null) {
                    menuLabels = null;
                    menuLabels = new String[4];
                    if (menuLabels[0] == null)
                        menuLabels[0] = "旅游5天";
                    if (menuLabels[3] == null)
                        menuLabels[3] = "旅游10天";
                }
                message = "选择假期时间";

                canvas.drawSoftKeys(g, 1, 1);
            } else {

                // Phases 1 and 2 rebuild all four slots on every paint with the same travel icon;
                // only the label set depends on the phase.
                if ((phase == 1) || (phase == 2)) {
                    wheelIcons = null;
                    wheelIcons = new Image[4];
                    if (wheelIcons[0] == null)
                        wheelIcons[0] = icons[GameData.statusTravel];
                    if (wheelIcons[2] == null)
                        wheelIcons[2] = icons[GameData.statusTravel];
                    if (wheelIcons[1] == null)
                        wheelIcons[1] = icons[GameData.statusTravel];
                    if (wheelIcons[3] == null)
                        wheelIcons[3] = icons[GameData.statusTravel];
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
                    // For example, cursor 3 in phase 2 (selection[0] = 1) shows costLabel followed
                    // by GameData.tripCosts[1][3].
                    if (costLabel != null) {
                        message = new StringBuffer(String.valueOf(costLabel)).append(GameData.tripCosts[selection[0]][cursor]).toString();
                    }
                    canvas.drawSoftKeys(g, 1, 1);
                } else if (phase == 3) {
                    // Each paint draws and advances the sprite once. frameCounter starts at 0 on
                    // confirm, so on the 26th paint it reaches 26 > 25 and nextScreen becomes 41.
                    if (shortTripSprite != null) {
                        frameCounter++;
                        shortTripSprite.paint(g, ScreenConfig.centerX, 60);

                        shortTripSprite.advance();
                        if (frameCounter > 25) {
                            nextScreen = 41;

                        }
                    }
                } else if (phase == 4) {

                    if (longTripSprite != null) {
                        frameCounter++;
                        longTripSprite.paint(g, ScreenConfig.centerX, 60);
                        longTripSprite.advance();
                        if (frameCounter > 25) {
                            nextScreen = 41;
                        }
                    }
                } else if (phase == 5) {

                    // Phase 5 shows the not-enough-money box; the next confirm key returns to
                    // phase 0.
                    GameCanvas.messageBox.setText("你的金钱不够");

                    canvas.paintDialog(g, 54 - 4, 2, true);
                    canvas.drawSoftKeys(g, 1, 0);
                    canvas.drawSoftKeys(g, 1, 0);
                }
            }
            // The animation and error phases draw neither the hint nor the option list.
            if ((phase == 3) || (phase == 4) || (phase == 5)) {

            } else {
                g.drawImage(portraitImage, 0, ScreenConfig.screenHeight - 15, Graphics.BOTTOM | Graphics.LEFT);
                if (message != null) {
                    GameCanvas.tipBox.setText(message);
                    canvas.paintTip(g);
                }
                // While sliding, iconX drops 16 per paint until it reaches screenWidth−54−9 or
                // less, then snaps to screenWidth−54. For example, with width 176 and a start at
                // 176: 160, 144, 128, 112; 112 ≤ 113, so it snaps to 122 and animDone is set.
                if (animDone) {

                    iconX = ScreenConfig.screenWidth - 54;
                } else {
                    iconX -= 16;
                    if (iconX <= ScreenConfig.screenWidth - 54 - 9) {
                        iconX = ScreenConfig.screenWidth - 54;
                        animDone = true;
                    }
                }
                canvas.paintWheel(g, iconX, 54 - 6, wheelIcons, menuLabels, cursor, animDone);

            }

        }

    }

    /*
     * Key handling while the trip menu is visible.
     */
    private final void handleTripMenuKey(int k) {

        // With the intro dismissed (introSeen[5] == 1), no key acts until the slide-in has finished;
        // while the intro is up, keys pass through.
        if ((animDone) || (!(canvas.introSeen[5] == 1))) {
            switch (k) {
                // Both move keys are ignored in phases 3 to 5. When slideReady is set, canvas.rotateWheel
                // moves the cursor; if the result differs from GameCanvas.lastWheelCursor,
                // canvas.resetSlide runs and the new index is recorded.
                case 2:
                case 12:
                    if ((canvas.introSeen[5] == 1)) {
                        if ((phase == 3) || (phase == 4) || (phase == 5))
                            break;
                        if (canvas.slideReady) {
                            cursor = canvas.rotateWheel(cursor, true, wheelIcons);
                        }

                        if (GameCanvas.lastWheelCursor != cursor) {
                            canvas.resetSlide();
                            GameCanvas.lastWheelCursor = cursor;

                            break;
                        }

                        break;
                    }
                    break;
                case 3:

                    // Back from phase 0 leaves phase at −1 and requests screen 41. Back from phase
                    // 1 or 2 passes through phase − 1 but always ends at phase 0 with the default
                    // cursor; for example, phase 2 becomes 1 and then 0.
                    if (canvas.introSeen[5] == 1) {

                        if ((phase == 3) || (phase == 4) || (phase == 5))
                            break;
                        cursor = 0;
                        phase -= 1;

                        if (phase < 0) {

                            nextScreen = 41;

                            break;
                        }

                        cursor = canvas.resetWheel();
                        phase = 0;
                    }
                    break;
                case 5:
                case 7:
                case 15:
                    // The first confirm only dismisses the intro and starts phase 0; it returns so
                    // that the same key press doesn't also pick an option.
                    if (canvas.introSeen[5] == 0) {
                        canvas.introSeen[5] = 1;
                        phase = 0;
                        return;
                    }

                    // A cursor other than 0 or 3 leaves phase at 0 but still resets the cursor to
                    // canvas.resetWheel().
                    if (phase == 0) {
                        if (cursor == 0) {
                            phase = 1;

                            selection[0] = 0;
                        } else if (cursor == 3) {
                            phase = 2;
                            selection[0] = 1;
                        }
                        cursor = canvas.resetWheel();
                        return;
                    }

                    if (phase == 1) {
                        // Affordable when canvas.money is at least the cost. Then it starts
                        // shortTripSprite, applies the chance to stat 5 and affectionDelta to stat 2, subtracts
                        // the cost through stat 0, adds 7200 to playTime and restarts frameCounter
                        // for the 26-paint animation.
                        if (canvas.money >= GameData.tripCosts[selection[0]][cursor]) {
                            phase = 3;
                            shortTripSprite.setAction(0, true);

                            canvas.changeStat(5, GameData.tripBonuses[selection[0]][cursor]);
                            canvas.changeStat(2, affectionDelta);
                            canvas.changeStat(0, -GameData.tripCosts[selection[0]][cursor]);

                            GameCanvas.playTime += 7200;
                            lastTime = GameCanvas.playTime;
                            frameCounter = 0;
                        } else {

                            GameCanvas.tipBox.setText("你的金钱不够");
                            phase = 5;
                            break;
                        }
                    } else if (phase == 2) {
                        // Same checks and charges as phase 1, but it plays longTripSprite, adds 14400
                        // to playTime, leaves lastTime unchanged and sets egyptTripTaken for cursor
                        // 0.
                        if (canvas.money >= GameData.tripCosts[selection[0]][cursor]) {
                            phase = 4;
                            longTripSprite.setAction(0, true);

                            canvas.changeStat(5, GameData.tripBonuses[selection[0]][cursor]);
                            canvas.changeStat(2, affectionDelta);
                            canvas.changeStat(0, -GameData.tripCosts[selection[0]][cursor]);

                            GameCanvas.playTime += 14400;
                            frameCounter = 0;
                            if (cursor == 0)
                                egyptTripTaken = true;
                        } else {

                            GameCanvas.tipBox.setText("你的金钱不够");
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
                    // Same as the other move key, but canvas.rotateWheel is called with false.
                    if ((canvas.introSeen[5] == 1)) {
                        if ((phase == 3) || (phase == 4) || (phase == 5))
                            break;
                        if (canvas.slideReady) {
                            cursor = canvas.rotateWheel(cursor, false, wheelIcons);
                        }

                        if (GameCanvas.lastWheelCursor != cursor) {
                            canvas.resetSlide();
                            GameCanvas.lastWheelCursor = cursor;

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
        wheelIcons = null;
        menuLabels = null;

        if (shortTripSprite != null) {
            shortTripSprite.release();
        }
        shortTripSprite = null;
        if (longTripSprite != null) {
            longTripSprite.release();
        }
        longTripSprite = null;
        selection = null;
        canvas.frameDelay = 70;
        portraitImage = null;

    }

    /**
     * Shows the stage-complete prompt; onConfirm applies the reward it announces.
     */
    private final void showCompletion() {
        canvas.openDialog("恭喜,你已完成本阶段任务/n金钱+10000,声望+5", 37 + 148, 60);
    }

    /**
     * Draws the buffered frame and intro plate 3.
     */
    private final void paintCompletion(Graphics g) {
        g.drawImage(canvas.bufferImage, 0, 0, 0);
        canvas.paintDialog(g, 54 - 4, 3, true);
    }

    /**
     * A confirm key goes to screen 45 when canvas.atHome is set, otherwise to 41. It also adds
     * 10000 to stat 0 and 5 to stat 1 and sets finished; other keys do nothing.
     */
    private final void onConfirm(int k) {
        switch (k) {
            case 5:
            case 7:
            case 15:
                if (canvas.atHome)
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
    private void handleTradeKey(int k) {
        // Each key acts according to phase and page (GameCanvas.pageIndex): phase 0 moves the
        // row or the page, phase 1 changes the quantity, and confirm moves 0 → 1 → 2 → 0, applying
        // the trade at the last step.
        switch (k) {
            case 2:
            case 12:
                // In phase 0 this key moves the selected row up, stopping at row 0.
                if (phase == 0) {
                    if (selection[GameCanvas.pageIndex] > 0)
                        selection[GameCanvas.pageIndex] = (byte) (selection[GameCanvas.pageIndex] - 1);
                    break;
                }
                // In phase 1 it raises the quantity by one, capped at buyLimit[0] on page 0 or at
                // the held count shopItemCounts[row] on page 1; for example, with 4 held, a press
                // at 4 stays 4.
                if (phase == 1) {
                    tradeQuantity += 1;
                    if (GameCanvas.pageIndex == 0) {
                        if (tradeQuantity > buyLimit[GameCanvas.pageIndex])
                            tradeQuantity = buyLimit[GameCanvas.pageIndex];
                    } else if (tradeQuantity > canvas.shopItemCounts[selection[GameCanvas.pageIndex]]) {
                        tradeQuantity = canvas.shopItemCounts[selection[GameCanvas.pageIndex]];
                    }
                }
                break;
            case 3:
                // Backing out of phase 0 blocks the city, so the next initTrade keeps these
                // prices, and requests screen 41; from any other phase the key steps back one
                // phase.
                if (phase == 0) {
                    blockedFlags[spotIndex] = true;
                    nextScreen = 41;

                    break;
                }
                phase--;
                break;
            case 4:
            case 14:
                // Moving to page 0 rebuilds the list from marketGoods and cityPrices; the row saved in
                // selection[0] is kept.
                if (phase == 0) {
                    if (GameCanvas.pageIndex > 0)
                        (GameCanvas.pageIndex)--;
                    if (GameCanvas.pageIndex == 0) {
                        itemCount = GameData.marketGoods[spotIndex].length;
                        buyNames = null;
                        itemCounts = null;
                        buyNames = new String[itemCount];
                        itemCounts = new String[itemCount];
                        for (int i = 0; i < itemCount; i++) {
                            buyNames[i] = GameStrings.goodsCategories[GameData.marketGoods[spotIndex][i]];
                            itemCounts[i] = new StringBuffer(String.valueOf(cityPrices[spotIndex][i])).toString();
                        }
                    }
                }
                break;
            case 5:
            case 7:
            case 15:
                if (phase == 0) {
                    // Maximum buy quantity is canvas.money divided by the unit price, capped at
                    // the free capacity, or 0 when goodsHeld already exceeds warehouseCapacity. For
                    // example, money 1000 at price 30 gives 33; with warehouseCapacity 100 and goodsHeld
                    // 90 the cap is 10.
                    buyLimit[0] = (canvas.money / cityPrices[spotIndex][selection[0]]);
                    if (warehouseCapacity - GameCanvas.goodsHeld >= 0) {
                        if (buyLimit[0] > warehouseCapacity - GameCanvas.goodsHeld) {
                            buyLimit[0] = warehouseCapacity - GameCanvas.goodsHeld;
                        }
                    } else {
                        buyLimit[0] = 0;
                    }
                    // Page 0 starts the quantity at that maximum and page 1 at the held count; if
                    // shopItemCounts is null on page 1, phase stays 0.
                    if (GameCanvas.pageIndex == 0) {
                        tradeQuantity = buyLimit[0];
                        phase = 1;
                        canvas.resetZoom();
                    } else if (canvas.shopItemCounts != null) {
                        tradeQuantity = canvas.shopItemCounts[selection[GameCanvas.pageIndex]];
                        phase = 1;
                        canvas.resetZoom();
                    }
                    // A negative start is clamped to 0, which then blocks the next confirm until
                    // the quantity is raised.
                    if (tradeQuantity < 0) {
                        tradeQuantity = 0;
                        break;
                    }
                } else if (phase == 1) {
                    // Confirm from phase 1 needs a quantity of at least 1; with 0 the key does
                    // nothing.
                    if (tradeQuantity > 0) {
                        if (GameCanvas.pageIndex == 1) {
                            int found = 0;
                            int foundIndex = 0;
                            // Looks up the local price of the held kind. If this city doesn't list
                            // that kind, the unit price falls back to shopItemPrices[row], which
                            // makes the profit 0.
                            for (int i = 0; i < GameData.marketGoods[spotIndex].length; i++) {
                                if (GameData.marketGoods[spotIndex][i] == canvas.shopItemKinds[selection[GameCanvas.pageIndex]]) {
                                    found = 1;
                                    foundIndex = i;
                                    break;
                                }

                            }
                            if (found != 0) {
                                sellPrice = cityPrices[spotIndex][foundIndex];
                            } else {
                                sellPrice = canvas.shopItemPrices[selection[GameCanvas.pageIndex]];
                            }
                            // For example, a local price of 50, a shopItemPrices value of 40 and
                            // quantity 3 give saleIncome 150 and saleProfit 30.
                            saleIncome = sellPrice * tradeQuantity;
                            saleProfit = (sellPrice - canvas.shopItemPrices[selection[GameCanvas.pageIndex]]) * tradeQuantity;
                        }

                        phase = 2;
                        break;
                    }
                } else if (phase == 2) {
                    phase = 0;
                    if (GameCanvas.pageIndex == 0) {
                        // A buy adds the quantity to goodsHeld, charges quantity × price through
                        // stat 0 and records the sale with the kind, price and quantity; for
                        // example, 10 at 30 charges 300.
                        GameCanvas.goodsHeld += tradeQuantity;
                        canvas.changeStat(0, -tradeQuantity * cityPrices[spotIndex][selection[GameCanvas.pageIndex]]);

                        canvas.addShopItem(GameData.marketGoods[spotIndex][selection[GameCanvas.pageIndex]], cityPrices[spotIndex][selection[GameCanvas.pageIndex]], tradeQuantity);
                    } else {
                        // A sell subtracts the quantity from goodsHeld, adds only a positive
                        // profit to tradeProfit and pays saleIncome through stat 0.
                        GameCanvas.goodsHeld -= tradeQuantity;
                        if (saleProfit > 0)
                            GameCanvas.tradeProfit += saleProfit;
                        System.out.println(new StringBuffer("FrameWork.iHarvestTrade").append(GameCanvas.tradeProfit).toString());
                        canvas.changeStat(0, saleIncome);

                        canvas.removeShopItem(canvas.shopItemKinds[selection[GameCanvas.pageIndex]], tradeQuantity);
                        // After canvas.removeShopItem, the page 1 rows are rebuilt from the canvas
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

                            itemCounts[i] = new StringBuffer(String.valueOf(canvas.shopItemPrices[i])).toString();
                        }
                        if (selection[GameCanvas.pageIndex] > 0)
                            selection[GameCanvas.pageIndex] = (byte) (selection[GameCanvas.pageIndex] - 1);
                    }
                }
                break;
            case 6:
            case 16:
                // Moving to page 1 builds the rows from shopItemKinds, shopItemCounts and
                // shopItemPrices; when shopItemKinds is null the list is empty.
                if (phase == 0) {
                    if (GameCanvas.pageIndex < 1)
                        (GameCanvas.pageIndex)++;
                    if (GameCanvas.pageIndex == 1) {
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

                            itemCounts[i] = new StringBuffer(String.valueOf(canvas.shopItemPrices[i])).toString();
                        }
                    }
                }
                break;
            case 8:
            case 18:
                if (phase == 0) {
                    // In phase 0 this key moves the selected row down, stopping at itemCount − 1.
                    if (selection[GameCanvas.pageIndex] < itemCount - 1)
                        selection[GameCanvas.pageIndex] = (byte) (selection[GameCanvas.pageIndex] + 1);
                    break;
                }
                if (phase == 1) {
                    // In phase 1 it lowers the quantity by one, never below 0.
                    tradeQuantity -= 1;
                    if (tradeQuantity < 1)
                        tradeQuantity = 0;
                }
                break;
        }
    }


    /*
     * Resets the trade state and rolls the local prices for the current
     * city before the player chooses the quantity to buy/sell.
     */
    private final void initTrade() {
        // Every trade visit starts on page 0 with fresh per-page arrays; handleTradeKey and
        // paintTradeScreen index selection and buyLimit, so this must run first.
        GameCanvas.pageIndex = 0;
        selection = null;
        selection = new byte[2];
        scrollOffsets = null;
        scrollOffsets = new byte[2];
        buyLimit = null;
        buyLimit = new int[2];
        itemCount = 0;
        saleProfit = 0;
        int[] prices = new int[GameData.marketGoods[spotIndex].length];

        // refreshDue is consumed once: it marks refreshConsumed for the city and clears the block, so new
        // prices are rolled below.
        if (refreshDue[spotIndex]) {
            refreshDue[spotIndex] = false;
            refreshConsumed[spotIndex] = true;
            blockedFlags[spotIndex] = false;
        }
        // An unblocked city gets, for each kind, priceTable[kind] + priceTable[kind] × r / 100 +
        // baseBonus[kind], with r = randomInt(N, false) and N = 50, 40, 30 or 20 for kinds 0–3,
        // 4–7, 8–11 and 12–15. For example, base 200, r 25 and bonus 10 give 50 + 200 + 10 = 260.
        for (int i = 0; i < prices.length; i++) {
            if (!(blockedFlags[spotIndex])) {
                byte kind = GameData.marketGoods[spotIndex][i];
                switch (kind) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        prices[i] = GameData.priceTable[GameData.marketGoods[spotIndex][i]] * GameCanvas.randomInt(50, false) / 100;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        prices[i] = GameData.priceTable[GameData.marketGoods[spotIndex][i]] * GameCanvas.randomInt(40, false) / 100;
                        break;


                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        prices[i] = GameData.priceTable[GameData.marketGoods[spotIndex][i]] * GameCanvas.randomInt(30, false) / 100;
                        break;
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        prices[i] = GameData.priceTable[GameData.marketGoods[spotIndex][i]] * GameCanvas.randomInt(20, false) / 100;
                        break;

                }
                // A kind above 15 gets no random part, so its price is just the base plus the
                // bonus.
                prices[i] += GameData.priceTable[GameData.marketGoods[spotIndex][i]]
                        + baseBonus[GameData.marketGoods[spotIndex][i]];
                // A price never drops below 1, so buying never divides by zero.
                prices[i] = Math.max(prices[i], 1);
            } else {
                // A blocked city keeps the previous price row unchanged.
                prices[i] = cityPrices[spotIndex][i];
            }
            // Writing back to cityPrices is what makes the rolled price the one shown, charged and
            // compared against when selling.
            cityPrices[spotIndex][i] = prices[i];
        }
        phase = 0;
        canvas.openDialog(null, 148 + 37, 50);
        isBuying = true;
        sellPrice = 0;
        buyNames = null;
        itemCounts = null;
        // The page 0 rows start from the row texts built here, before the first paint.
        itemCount = GameData.marketGoods[spotIndex].length;
        buyNames = new String[itemCount];
        itemCounts = new String[itemCount];
        for (int i = 0; i < itemCount; i++) {
            buyNames[i] = GameStrings.goodsCategories[GameData.marketGoods[spotIndex][i]];
            itemCounts[i] = new StringBuffer(String.valueOf(cityPrices[spotIndex][i])).toString();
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
        canvas.drawCheckerboard(g, 0, 0, true);
        canvas.drawTabPanel(g, 0, 0, isBuying, "本地物资", "我的物资", true, "商品",
                GameStrings.priceTypes[GameCanvas.pageIndex]);

        canvas.drawSoftKeys(g, 1, 1);

        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);

        // Bottom strip: capacity as goodsHeld/warehouseCapacity on the left and canvas.money on the
        // right.
        canvas.drawPanel(g, 1434550981, ScreenConfig.centerX - GameData.fieldPanelWidth / 2, ScreenConfig.screenHeight - 15 - 10 - GameCanvas.lineHeight,
                GameData.fieldPanelWidth, GameCanvas.lineHeight, 6);

        GameCanvas.drawText(g, 0, new StringBuffer(String.valueOf(GameCanvas.goodsHeld)).append("/")
                .append(warehouseCapacity).toString(), iconX + 10, ScreenConfig.screenHeight - 15 - 10 - GameCanvas.lineHeight + GameCanvas.lineBaseline, 20, false, 0, false);

        GameCanvas.drawText(g, 0, new StringBuffer("$ ").append(canvas.money).toString(), ScreenConfig.screenWidth - 10, ScreenConfig.screenHeight - 15 - 10 - GameCanvas.lineHeight + GameCanvas.lineBaseline, 24, false, 0, false);
        // Two columns per page: names, then prices. Page 1 draws nothing when shopItemKinds is
        // null.
        if (GameCanvas.pageIndex == 0) {
            isBuying = true;
            drawScrollList(g, buyNames, iconX + 6 + 20, iconY + 22 + 4 + 22 + 3, GameCanvas.lineHeight, 0, GameCanvas.pageIndex, true, true, GameData.maxListRows);
            drawScrollList(g, itemCounts, iconX + 6 + 67 + 40, iconY + 22 + 4 + 22 + 3, GameCanvas.lineHeight, 0, GameCanvas.pageIndex, false, true, GameData.maxListRows);
        } else {
            isBuying = false;
            if (canvas.shopItemKinds != null) {
                drawScrollList(g, buyNames, iconX + 25, iconY + 22 + 4 + 22 + 3, GameCanvas.lineHeight, 0, GameCanvas.pageIndex, true, true, GameData.maxListRows);
                drawScrollList(g, itemCounts, iconX + 6 + 67 + 50, iconY + 22 + 4 + 22 + 3, GameCanvas.lineHeight, 0, GameCanvas.pageIndex, false, true, GameData.maxListRows);
            }
        }
        if (phase != 0)
            if (phase == 1) {
                // Phase 1 shows the quantity prompt for this page and the current tradeQuantity.
                int y = iconY + 22 + 4 + 22;

                GameCanvas.messageBox.setText(GameStrings.quantityLabels[GameCanvas.pageIndex]);
                canvas.paintDialog(g, y, 16, false);
                canvas.drawSoftKeys(g, 1, 1);

                canvas.drawArrows(g, ScreenConfig.centerX - 6, y + 30 + 22 + GameCanvas.lineHeight / 2, GameCanvas.lineHeight, false, false);

                g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);

                GameCanvas.drawText(g, 0, new StringBuffer(String.valueOf(tradeQuantity)).toString(), ScreenConfig.centerX, y + 30 + 22, 17, false, 0, false);

            } else if (phase == 2) {
                // Phase 2 shows the confirm panel, titled with the action for this page and the
                // selected goods kind.
                int y = iconY + 22 + 4 + 22;
                byte kind = 0;

                if (GameCanvas.pageIndex == 0) {
                    kind = GameData.marketGoods[spotIndex][selection[GameCanvas.pageIndex]];
                } else {
                    kind = canvas.shopItemKinds[selection[GameCanvas.pageIndex]];
                }
                GameCanvas.messageBox.setText(new StringBuffer(String.valueOf(GameStrings.tradeActions[GameCanvas.pageIndex])).append(" ").append(GameStrings.goodsCategories[kind]).toString());
                canvas.paintDialog(g, y, 16, false);
                canvas.drawSoftKeys(g, 1, 1);
                g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                // Moves down one and a half lines: lineHeight × 2 − lineHeight / 2, for example 32
                // − 8 = 24 for a 16-pixel line.
                y += GameCanvas.lineHeight * 2 - (GameCanvas.lineHeight >> 1);
                // Page 0 shows the local unit price; page 1 shows the city's sale price
                // (sellPrice) and the shopItemPrices value.
                if (GameCanvas.pageIndex == 0) {
                    GameCanvas.drawText(g, 0,
                            new StringBuffer(String.valueOf(GameStrings.priceTypes[GameCanvas.pageIndex])).append(": ").append(cityPrices[spotIndex][selection[GameCanvas.pageIndex]])
                                    .toString(), ScreenConfig.centerX, y, 17, false, 0, false);
                } else if (canvas.shopItemPrices != null) {
                    GameCanvas.drawText(g, 0, new StringBuffer(String.valueOf(GameStrings.priceTypes[0])).append(": ").append(sellPrice).toString(), ScreenConfig.centerX, y, 17, false, 0, false);
                    y += GameCanvas.lineHeight;
                    GameCanvas.drawText(g, 0, new StringBuffer(String.valueOf(GameStrings.priceTypes[1])).append(": ")
                            .append(canvas.shopItemPrices[selection[GameCanvas.pageIndex]]).toString(), ScreenConfig.centerX, y, 17, false, 0, false);
                }

                y += GameCanvas.lineHeight;
                GameCanvas.drawText(g, 0, new StringBuffer("数量: ").append(tradeQuantity).toString(), ScreenConfig.centerX, y, 17, false, 0, false);

                y += GameCanvas.lineHeight;
                // The last line before the question is the total cost (quantity × price) on page
                // 0, or saleProfit as the profit on page 1.
                if (GameCanvas.pageIndex == 0) {
                    GameCanvas.drawText(g, 16711680, new StringBuffer("总价: ").append(tradeQuantity * cityPrices[spotIndex][selection[GameCanvas.pageIndex]]).toString(), ScreenConfig.centerX, y, 17, false, 0, false);
                } else {
                    GameCanvas.drawText(g, 16711680, new StringBuffer("获利: ").append(saleProfit).toString(), ScreenConfig.centerX, y, 17, false, 0, false);

                }
                y += GameCanvas.lineHeight;
                GameCanvas.drawText(g, 0, "你确定吗", ScreenConfig.centerX, y, 17, false, 0, false);
            }
    }

    /**
     * Releases the trade screen's arrays.
     */
    private final void releaseData() {
        // After this, initTrade must run again before the trade screen is painted or driven by
        // keys.
        selection = null;
        scrollOffsets = null;
        buyLimit = null;
        buyNames = null;
        itemCounts = null;

    }

/*
 * Runs a family of small modal scenes layered over the main game view: an NPC greeting, a stage
 * task hint, the final score, rest and meal prompts, a warehouse upgrade purchase, a mini-game end
 * screen, a date with a friend and a money-change notice. Each scene has a show or load method that
 * sets up text, images and the shared static phase, a paint method that usually redraws
 * canvas.bufferImage first, and a key handler. Rest and meal also have an update method and a
 * closing method. Most scenes leave by writing a screen id into nextScreen, which the caller
 * reads; the score screen sets canvas.nextScene instead. Because phase, resumeScreen, iconY and
 * rowHeight are static, each show method must reset them before its paint and key handlers run.
 */

    /**
     * Sets up the NPC greeting. newFriendIndex must already index GameStrings.npcGreetings, because it
     * is used before the switch. Values outside 0–5 keep the default Nancy portrait.
     */
    private final void initNewFriend() {
        cachedImage = null;
        setHeroState();
        // Greeting text goes into the message box, which phase 1 of paintNewFriend draws. The
        // social-list tip below is shown in phase 0.
        canvas.showTip(GameStrings.npcGreetings[newFriendIndex]);
        phase = 0;
        canvas.openDialog("你能够在社交清单中和她互动", 185, 50);
        canvas.playTrack(GameData.trackFriend);
        byte portrait = GameData.npcNancy;
        switch (newFriendIndex) {
            case 0:
                portrait = GameData.npcNancy;
                break;

            case 1:
                portrait = GameData.npcJennifer;
                break;

            case 2:
                portrait = GameData.npcOzawa;
                break;

            case 3:
                portrait = GameData.npcJolie;
                break;

            case 4:
                portrait = GameData.npcLily;
                break;

            case 5:
                portrait = GameData.npcNikki;
                break;
        }
        loadPortrait(portrait);
    }

    private final void paintNewFriend(Graphics graphics) {
        if (newFriendIndex < 0) {
            return;
        }
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
        graphics.setColor(0);
        // The clip is reset to the full screen so later drawing is not cut by a clip left over
        // from earlier painting.
        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        if (phase == 0) {
            if (portraitImage != null) {
                graphics.drawImage(portraitImage, 0, ScreenConfig.screenHeight - 32, 36);
            }
            canvas.paintTip(graphics);
            return;
        }
        if (phase == 1) {
            canvas.paintDialog(graphics, 50, 0, true);
        }
    }

    /**
     * Codes 2/12 and 8/18 scroll the tip in opposite directions, but only in phase 0 once
     * canvas.slideReady is set. Confirm codes 5/7/15 first move phase 0 to 1, and a second confirm
     * leaves the scene.
     */
    private final void handleNewFriendKey(int value) {
        switch (value) {
            case 2:
            case 12:
                if (phase == 0 && canvas.slideReady) {
                    GameCanvas.pageIndex = GameCanvas.tipBox.turnPage(true, GameCanvas.pageIndex);
                    return;
                }
                break;

            case 8:
            case 18:
                if (phase == 0 && canvas.slideReady) {
                    GameCanvas.pageIndex = GameCanvas.tipBox.turnPage(false, GameCanvas.pageIndex);
                    return;
                }
                break;

            case 7:
            case 15:
            case 5:
                if (phase == 0) {
                    phase = 1;
                    return;
                }
                if (phase == 1) {
                    // Dropping the portrait keeps paintNewFriend from drawing it if phase ever
                    // returns to 0. Clearing resumeScreen keeps a stale task-hint target from being
                    // used later.
                    portraitImage = null;
                    if (canvas.atHome)
                        nextScreen = 45;
                    else
                        nextScreen = 41;
                    resumeScreen = -1;
                }
                break;
        }
    }

    /**
     * Sets phase to 1 only when taskIndex > 0 and the previous goal is not goalsMet. With
     * taskIndex 0, or a met goal, the current goal's hint is shown straight away.
     */
    private final void showTaskHint() {
        phase = 0;
        // A missed goal in the previous stage costs reputation
        if (taskIndex > 0)
            if (!GameCanvas.goalsMet[taskIndex - 1])
                phase = 1;
            else
                phase = 0;
        if (phase == 1)
            canvas.openDialog("上阶段的任务未能按时完成,扣5点声望", 185, 50);
        else
        if (phase == 0)
            canvas.openDialog((new StringBuffer()).append("-|-任务提示/n").append(GameStrings.achievementGoals[GameCanvas.gameYear][taskIndex]).toString(), 185, 50);
        canvas.playTrack(GameData.trackMission);
    }

    /**
     * Mode 3 is set on every frame before the message is drawn, so the task screen keeps that
     * canvas mode even if something else changes it between frames.
     */
    private final void paintTask(Graphics graphics) {
        canvas.setMusicMode((byte) 3);
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
        graphics.setColor(0xff0000);
        canvas.paintDialog(graphics, 60, 0, true);
    }

    /**
     * In phase 1 a confirm applies the 5-point reputation loss with changeStat(1, -5) and swaps in
     * the goal tip. In phase 0, once clipReady, each confirm moves dialogPage one page
     * forward. After the last page (index pageCount()-1) it goes to resumeScreen if set, otherwise to
     * 45 when atHome or 41 when not.
     */
    private final void handleTaskHintKey(int value) {
        switch (value) {
            case 7:
            case 15:
            case 5:
                if (phase == 1) {
                    phase = 0;
                    canvas.changeStat(1, -5);
                    canvas.openDialog((new StringBuffer()).append("-|-任务提示/n").append(GameStrings.achievementGoals[GameCanvas.gameYear][taskIndex]).toString(), 185, ScreenConfig.screenHeight >> 3);
                    return;
                }
                if (canvas.clipReady) {
                    // Example: with 3 pages, dialogPage steps 0→1→2, and the confirm after
                    // that leaves the screen.
                    if (GameCanvas.dialogPage < GameCanvas.messageBox.getPageCount() - 1) {
                        GameCanvas.dialogPage++;
                        return;
                    }
                    if (resumeScreen != -1) {
                        nextScreen = resumeScreen;
                        return;
                    }
                    if (!canvas.atHome)
                        nextScreen = 41;
                    else
                        nextScreen = 45;
                }
                break;
        }
    }

    /**
     * Builds the ending screen with integer division. For example, money 25000, reputation 12 and
     * affection 35 give 2 + 2 + 3 = 7.
     */
    private final void showScore() {
        phase = 0;
        message = null;
        canvas.score = canvas.money / 10000 + canvas.reputation / 5 + canvas.affection / 10;
        message = (new StringBuffer()).append("成功指数:").append(canvas.score).append("/n").append(GameStrings.endingMessages[0]).toString();
        cachedImage = null;
        cachedImage = GameCanvas.imageLoader.loadImage("bg_beijing");
        canvas.initSparkles();
        GameCanvas.tickCounter = 0;
        canvas.playTrack(GameData.trackWin);
        iconX = 10;
        iconY = 10;
        // The message box gets a 10-pixel margin on every side. On a 240-wide screen that makes it
        // 220 wide. rowHeight is reused as the y offset where the text is drawn.
        GameCanvas.messageBox.setSize(ScreenConfig.screenWidth - iconX * 2, ScreenConfig.screenHeight - iconY * 2);
        GameCanvas.messageBox.setText(message);
        rowHeight = iconY;
        canvas.resetZoom();
        // The page index restarts at 0 so the text is shown from its first page.
        GameCanvas.dialogPage = 0;
        loadPortrait(GameData.npcBarWaiter);
    }

    /**
     * tickCounter counts painted frames from the 0 set in showScore. The panel and text appear
     * from the 12th frame, once the counter passes 10, and the text only when clipReady.
     */
    private final void paintScore(Graphics graphics) {
        canvas.setMusicMode((byte) 1);
        if (cachedImage != null)
            graphics.drawImage(cachedImage, 0, 0, 0);
        canvas.paintSparkles(graphics);
        if (GameCanvas.tickCounter > 10) {
            graphics.setColor(0xff0000);
            canvas.clipZoom(graphics, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            if (canvas.clipReady)
                GameCanvas.messageBox.paintPageText(graphics, iconX, rowHeight, 0, false);
        }
        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        // Drawn with BOTTOM|LEFT at the screen's bottom edge after the clip is reset, so it covers
        // the whole width.
        graphics.drawImage(portraitImage, 0, ScreenConfig.screenHeight, 36);
        GameCanvas.tickCounter++;
    }

    /**
     * A confirm ends the session: it submits the score computed in showScore, clears the canvas
     * visibility and loaded flags, releases this scene's resources and hands control to scene 5
     * through canvas.nextScene.
     */
    private final void handleScoreKey(int value) {
        switch (value) {
            case 7:
            case 15:
            case 5:
                canvas.submitScore(canvas.score);
                GameCanvas.inGame = false;
                GameCanvas.wasLoaded = false;
                portraitImage = null;
                releaseAll();
                cachedImage = null;
                canvas.nextScene = 5;
                break;
        }
    }

    /**
     * Resets the rest timer and builds a new selection, so row 0 is highlighted. The question goes
     * into tipBox.text, which paintRestMenu draws as the title.
     */
    private final void showRestPrompt() {
        phase = 0;
        animTimer = 0;
        selection = null;
        selection = new byte[1];
        GameCanvas.tipBox.setText("要休息吗?");
        canvas.openDialog(GameStrings.restTips[0], 185, 50);
    }

    /**
     * introSeen[2] at 0 shows the intro message instead of the menu. Phase 0 draws the title at y 35
     * and the two options at 55 and 75, each centred with anchor 17 (TOP|HCENTER). Phase 1 draws
     * the resting animation with clock and overlay.
     */
    private final void paintRestMenu(Graphics graphics) {
        if (canvas.introSeen[2] == 0) {
            graphics.setColor(0);
            graphics.drawImage(canvas.bufferImage, 0, 0, 0);
            canvas.paintDialog(graphics, 30, 0, true);
            return;
        }
        if (phase == 0) {
            graphics.drawImage(canvas.bufferImage, 0, 0, 0);
            canvas.drawPanel(graphics, 0xff, 30, 30, ScreenConfig.screenWidth - 60, 70, 0);
            iconY = 35;
            rowHeight = 20;
            int listY = iconY + rowHeight;
            GameCanvas.drawText(graphics, 0, GameCanvas.tipBox.text, ScreenConfig.centerX, iconY, 17, false, ScreenConfig.screenWidth, false);
            for (int row = 0; row < GameStrings.yesNoOptions.length; row++) {
                boolean selected;
                if (row == selection[0])
                    selected = true;
                else
                    selected = false;
                GameCanvas.drawText(graphics, 0, GameStrings.yesNoOptions[row], ScreenConfig.centerX, listY + row * rowHeight, 17, selected, ScreenConfig.screenWidth - 66, false);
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
     * sets introSeen[2] to 1 once clipReady, so the menu shows on this and later visits while the flag
     * stays set. Choosing row 0 starts resting at 110,90 with animation 14. Any other row leaves
     * to 45.
     */
    private final void handleRestMenuKey(int value) {
        if (phase == 1)
            return;
        switch (value) {
            case 7:
            case 15:
            case 5:
                if (canvas.introSeen[2] == 0) {
                    if (canvas.clipReady) {
                        canvas.introSeen[2] = 1;
                        phase = 0;
                        return;
                    }
                    break;
                }
                if (selection[0] == 0) {
                    phase = 1;
                    setAnimation(14);
                    canvas.heroX = 110;
                    canvas.heroY = 90;
                    return;
                } else {
                    nextScreen = 45;
                    break;
                }

            case 2:
            case 8:
            case 12:
            case 18:
                // Every code in this group steps the same way. With two options, 1→0 and 0→-1→1,
                // so each press toggles the row.
                if (canvas.introSeen[2] == 1) {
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
        heroSprite.advance();
        animTimer += 8;
        GameCanvas.playTime += 8L;
        lastTime = GameCanvas.playTime;
        if (animTimer >= 480) {
            canvas.changeStat(5, 20);
            canvas.changeStat(6, 10);
            nextScreen = 45;
        }
    }

    /**
     * The selection array is dropped. Only when resting had started (phase not 0) is the animator
     * returned to animation 3 at 120,110.
     */
    private final void endRest() {
        selection = null;
        if (phase != 0) {
            setAnimation(3);
            canvas.heroX = 120;
            canvas.heroY = 110;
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
        canvas.openDialog(GameStrings.restTips[1], 185, 50);
    }

    /**
     * Same layout as paintRestMenu but gated by introSeen[3]. Its phase 1 view is also the shared
     * scene, clock and overlay drawing.
     */
    private final void paintMealMenu(Graphics graphics) {
        if (canvas.introSeen[3] == 0) {
            graphics.drawImage(canvas.bufferImage, 0, 0, 0);
            graphics.setColor(0);
            canvas.paintDialog(graphics, 50, 0, true);
            return;
        }
        if (phase == 0) {
            graphics.drawImage(canvas.bufferImage, 0, 0, 0);
            canvas.drawPanel(graphics, 0xff, 30, 30, ScreenConfig.screenWidth - 60, 70, 0);
            iconY = 35;
            rowHeight = 20;
            int listY = iconY + rowHeight;
            GameCanvas.drawText(graphics, 0, GameCanvas.dialogBox.text, ScreenConfig.centerX, iconY, 17, false, ScreenConfig.screenWidth, false);
            for (int row = 0; row < GameStrings.yesNoOptions.length; row++) {
                boolean selected;
                if (row == selection[0])
                    selected = true;
                else
                    selected = false;
                GameCanvas.drawText(graphics, 0, GameStrings.yesNoOptions[row], ScreenConfig.centerX, listY + row * rowHeight, 17, selected, ScreenConfig.screenWidth - 66, false);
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
     * When introSeen[3] is 1, row 0 starts cooking: it resets both timers, plays animation 15 at
     * 239,159 and sets phase 1. Any other row leaves to 45. While introSeen[3] is 0, a confirm only
     * sets the flag, and only once clipReady.
     */
    private final void handleMealMenuKey(int value) {
        if (phase == 1)
            return;
        switch (value) {
            case 7:
            case 15:
            case 5:
                if (canvas.introSeen[3] == 1) {
                    if (selection[0] == 0) {
                        phase = 1;
                        animTimer = 0;
                        setAnimation(15);
                        GameCanvas.tickCounter = 0;
                        canvas.heroX = 239;
                        canvas.heroY = 159;
                        return;
                    }
                    nextScreen = 45;
                    return;
                }
                if (canvas.clipReady)
                    canvas.introSeen[3] = 1;
                break;

            case 2:
            case 8:
            case 12:
            case 18:
                if (canvas.introSeen[3] == 1) {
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
            heroSprite.advance();
            GameCanvas.tickCounter++;
            if (GameCanvas.tickCounter > 50) {
                setAnimation(16);
                canvas.heroX = 210;
                canvas.heroY = 168;
                animTimer += 2;
                GameCanvas.playTime += 2L;
                lastTime = GameCanvas.playTime;
                if (animTimer >= 90) {
                    canvas.changeStat(4, 20);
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
     * Fills the prompt from the entry after the current level. The warehouseUpgradeCosts entry is the cost
     * and the warehouseCapacities entry is the capacity, the same values handleUpgradeKey uses. At the last
     * level the message stays null and that null goes to both the tip and tipBox.
     */
    private final void showUpgradePrompt() {
        int pos = 0;
        phase = 0;
        selection = null;
        selection = new byte[1];
        message = null;
        if (GameCanvas.warehouseLevel + 1 < GameData.warehouseUpgradeCosts.length) {
            // Fill in the cost (#) and the new capacity (X)
            message = "花费 $# 将仓库扩大到 X?";
            pos = message.indexOf("#");
            // Each placeholder character is cut out and replaced. With a cost of 5000, the "$#"
            // part becomes "$5000".
            message = (new StringBuffer()).append(message.substring(0, pos)).append(GameData.warehouseUpgradeCosts[GameCanvas.warehouseLevel + 1]).append(message.substring(pos + 1)).toString();
            pos = message.indexOf("X");
            message = (new StringBuffer()).append(message.substring(0, pos)).append(GameData.warehouseCapacities[GameCanvas.warehouseLevel + 1]).append(message.substring(pos + 1)).toString();
        }
        canvas.openDialog(message, 185, 50);
        GameCanvas.tipBox.setSize(ScreenConfig.screenWidth - 60, 80);
        GameCanvas.tipBox.setText(message);
    }

    /**
     * Phase 0 draws a box at y 30, the prompt lines just above it, and the yes/no rows at 90 and
     * 110, three row heights down. Any other phase shows the not-enough-money text.
     */
    private final void paintUpgradePrompt(Graphics graphics) {
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
        if (canvas.introSeen[4] == 0) {
            graphics.setColor(0);
            GameCanvas.messageBox.setText(GameStrings.restTips[2]);
            canvas.paintDialog(graphics, 55, 0, true);
            return;
        }
        if (phase == 0) {
            iconY = 30;
            canvas.drawPanel(graphics, 0xff, 30, iconY, ScreenConfig.screenWidth - 60, 100, 0);
            GameCanvas.tipBox.paintPage(graphics, 30, iconY - 5, 0, 0, false);
            rowHeight = 20;
            int listY = iconY + rowHeight * 3;
            for (int row = 0; row < GameStrings.yesNoOptions.length; row++) {
                boolean selected;
                if (row == selection[0])
                    selected = true;
                else
                    selected = false;
                GameCanvas.drawText(graphics, 0, GameStrings.yesNoOptions[row], ScreenConfig.centerX, listY + row * rowHeight, 17, selected, ScreenConfig.screenWidth - 66, false);
            }

            return;
        } else {
            GameCanvas.messageBox.setText("你的金钱不够");
            canvas.paintDialog(graphics, 55, 0, true);
            return;
        }
    }

    /**
     * Codes 2/8/12/18 toggle the highlighted row. Code 3 leaves, but only once the intro flag
     * introSeen[4] is set. The first confirm sets introSeen[4] once clipReady.
     */
    private final void handleUpgradeKey(int value) {
        switch (value) {
            case 2:
            case 8:
            case 12:
            case 18:
                selection[0]--;
                if (selection[0] < 0) {
                    selection[0] = 1;
                    return;
                }
                break;

            case 3:
                if (canvas.introSeen[4] == 1)
                    nextScreen = 45;
                break;

            case 7:
            case 15:
            case 5:
                if (canvas.introSeen[4] == 0) {
                    if (canvas.clipReady) {
                        canvas.introSeen[4] = 1;
                        return;
                    }
                    break;
                }
                if (phase == 0) {
                    if (selection[0] == 0) {
                        // warehouseLevel is raised before the cost is charged, so
                        // warehouseUpgradeCosts[warehouseLevel] is the same price that was just checked.
                        // warehouseCapacity becomes the capacity named in the prompt.
                        if (GameCanvas.warehouseLevel + 1 < GameData.warehouseUpgradeCosts.length) {
                            if (canvas.money >= GameData.warehouseUpgradeCosts[GameCanvas.warehouseLevel + 1]) {
                                GameCanvas.warehouseLevel++;
                                canvas.changeStat(0, -GameData.warehouseUpgradeCosts[GameCanvas.warehouseLevel]);
                                warehouseCapacity = GameData.warehouseCapacities[GameCanvas.warehouseLevel];
                                nextScreen = 45;
                                return;
                            }
                            // The warning is written to tipBox, but phase 1 of paintUpgradePrompt shows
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
        if (miniGame != null) {
            miniGame.state = 100;
            miniGame.nextState = miniGame.lastState;
        } else {
            miniGame = new GameScreen(canvas, this);
        }
    }

    /**
     * The player position is saved in savedHeroX/Y. Without fromMiniGame it greets with the "欢迎来 X"
     * template, cutting at the X and appending locationName. With fromMiniGame it shows the prize score in
     * the tip and a play-again question.
     */
    private final void showMiniGameScreen() {
        phase = 0;
        savedHeroX = canvas.heroX;
        savedHeroY = canvas.heroY;
        canvas.openDialog(GameStrings.miniGameTips[miniGameId], 185, 50);
        message = null;
        if (!fromMiniGame)
        {
            String welcome = "欢迎来 X";
            // phase holds the position of "X" only for the substring. It is set back to 0 below,
            // so this temporary value never reaches paint or key handling.
            phase = welcome.indexOf("X");
            message = (new StringBuffer()).append(welcome.substring(0, phase)).append(locationName).toString();
        } else {
            message = "再接再厉,再玩一次?";
            canvas.openDialog((new StringBuffer()).append("游戏获得奖金/n$").append(GameScreen.score).toString(), 185, 50);
        }
        canvas.showTip(message);
        phase = 0;
        canvas.resetZoom();
        cachedImage = GameCanvas.imageLoader.loadImage(npcImageName);
    }

    /**
     * In phase 0, the message is drawn only when fromMiniGame is set, without its final flag, and the
     * tip is drawn over it. Phase 1 draws the message alone. The background image sits 15 pixels
     * above the bottom with anchor 36.
     */
    private final void paintMiniGameScreen(Graphics graphics) {
        fillOverlay(graphics);
        canvas.drawMoney(graphics);
        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        if (phase == 0) {
            if (fromMiniGame)
                canvas.paintDialog(graphics, 60, 0, false);
            canvas.paintTip(graphics);
        } else {
            canvas.paintDialog(graphics, 60, 0, true);
        }
        if (cachedImage != null)
            graphics.drawImage(cachedImage, 0, ScreenConfig.screenHeight - 15, 36);
        canvas.drawSoftKeys(graphics, 1, 1);
    }

    /**
     * Codes 5/15 in phase 0 wait for slideReady, clear fromMiniGame and move to phase 1. They also
     * request screen 99 at once if clipReady is already set. In phase 1 they page through the
     * message and then request 99. Code 3 releases the GameScreen left by a dialog and goes to 41;
     * in phase 1 it first waits for clipReady.
     */
    private final void handleMiniGameKey(int value) {
        switch (value) {
            case 5:
            case 15:
                if (phase == 0) {
                    if (canvas.slideReady) {
                        if (fromMiniGame) {
                            fromMiniGame = false;
                            if (canvas.clipReady)
                                nextScreen = 99;
                        }
                        phase = 1;
                        return;
                    }
                    break;
                }
                if (phase == 1 && canvas.clipReady) {
                    if (GameCanvas.dialogPage < GameCanvas.messageBox.getPageCount() - 1) {
                        GameCanvas.dialogPage = GameCanvas.messageBox.turnPage(false, GameCanvas.dialogPage);
                        return;
                    }
                    nextScreen = 99;
                }
                break;

            case 7:
                if (canvas.clipReady) {
                    nextScreen = 99;
                    return;
                } else if (phase == 0) {
                    nextScreen = 99;
                    return;
                }
                break;

            case 3:
                if (phase == 1 && !canvas.clipReady)
                    return;
                if (fromMiniGame) {
                    miniGame.release();
                    miniGame = null;
                    fromMiniGame = false;
                }
                nextScreen = 41;
                break;
        }
    }

    /**
     * Only drops references so the images and labels can be garbage collected.
     */
    private final void releaseMiniGameScreen() {
        wheelIcons = null;
        menuLabels = null;
        cachedImage = null;
    }

    /**
     * The existing sprite is passed to create together with id 34. dateOnTime picks both the sprite
     * action and the response text, index 0 when dateOnTime and 1 otherwise.
     */
    private final void loadDate() {
        dateSprite = AnimatedSprite.create(dateSprite, (short)34);
        if (dateOnTime) {
            dateSprite.setAction(0, false);
            canvas.showTip(GameStrings.responses[0]);
        } else {
            dateSprite.setAction(1, false);
            canvas.showTip(GameStrings.responses[1]);
        }
        cachedImage = GameCanvas.imageLoader.loadImage(npcImageName);
    }

    /**
     * The sprite is painted and then advanced, so it moves one step per painted frame. The
     * background and tip are drawn after the clip reset.
     */
    private final void paintDate(Graphics graphics) {
        graphics.drawImage(canvas.bufferImage, 0, 0, 0);
        if (dateSprite != null) {
            dateSprite.paint(graphics, ScreenConfig.centerX, 50);
            dateSprite.advanceToEnd();
        }
        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        if (cachedImage != null)
            graphics.drawImage(cachedImage, 0, ScreenConfig.screenHeight - 32, 36);
        canvas.paintTip(graphics);
    }

    /**
     * Acts only when the sprite's status is 1. It looks for the dateSlots row whose column 0
     * equals locationIndex, and if several match, the last one wins. Column 6 gives the friend index
     * and column 5 the weight column.
     */
    private final void handleDateKey(int value) {
        switch (value) {
            case 5:
            case 7:
            case 15:
                if (dateSprite.status == 1) {
                    byte ownedIndex = -1;
                    byte weightCol = -1;
                    int slotIndex = -1;
                    for (int slot = 0; slot < GameCanvas.dateSlots.length; slot++)
                        if (GameCanvas.dateSlots[slot][0] == locationIndex) {
                            ownedIndex = GameCanvas.dateSlots[slot][6];
                            weightCol = GameCanvas.dateSlots[slot][5];
                            slotIndex = slot;
                        }

                    if (ownedIndex > -1 && weightCol > -1 && slotIndex > -1) {
                        if (dateOnTime) {
                            // The gain comes from dateGains, indexed by the friend and the
                            // weight column. Because dateOnTime is cleared right after, it is added once
                            // per outcome.
                            canvas.friendship[ownedIndex] += GameData.dateGains[canvas.friendIds[ownedIndex]][weightCol];
                            dateOnTime = false;
                            GameCanvas.datedFriends[canvas.friendIds[ownedIndex]] = 1;
                        }
                        // Capped at 100. For example, 90 plus a weight of 25 gives 115, which is
                        // stored as 100.
                        if (canvas.friendship[ownedIndex] > 100)
                            canvas.friendship[ownedIndex] = 100;
                        // The matched row is blanked to -1 in every column, so it no longer
                        // matches locationIndex on a later press.
                        for (int slot = 0; slot < GameCanvas.dateSlots[slotIndex].length; slot++)
                            GameCanvas.dateSlots[slotIndex][slot] = -1;

                        canvas.lastDateTimes[slotIndex] = -10080L;
                    }
                    startInteraction();
                }
                break;
        }
    }

    /**
     * Releases the sprite only if one exists, then clears both references so a later loadDate
     * starts from null.
     */
    private final void disposeDate() {
        if (dateSprite != null)
            dateSprite.release();
        dateSprite = null;
        cachedImage = null;
    }

    private final void showMoneyChange() {
        setHeroState();
        canvas.openDialog(null, 185, 50);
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
        canvas.paintDialog(graphics, 50, 0, true);
    }

    /**
     * Keys are ignored until clipReady. A confirm adds delta to stat 0 and leaves to 45 when
     * atHome or to 41 otherwise. It also clears the static resumeScreen so the task-hint handler
     * does not jump to an old target.
     */
    private final void handleMoneyKey(int value) {
        if (!canvas.clipReady)
            return;
        switch (value) {
            case 5:
            case 7:
            case 15:
                canvas.changeStat(0, delta);
                resumeScreen = -1;
                if (canvas.atHome)
                    nextScreen = 45;
                else
                    nextScreen = 41;
                break;
        }
    }

/*
 * Draws a calendar-driven city scene and decides which screen comes next by writing numeric screen
 * codes into nextScreen. Time is the static lastTime count of game minutes, and drawClock splits
 * it into the minute, hour, day, month (month) and year (year) fields that
 * checkLotteryDraw and updateTimeBand read later, so drawClock has to run first for those fields to
 * match the current time. drawScene computes the camera offset into canvas.cameraX and
 * canvas.cameraY, and drawOverlay reads it back, so the scene must be drawn before the overlay.
 * updateAll and updateSprites advance the player and the pointer sprites each tick. updateTimeBand
 * maps the calendar onto a task slot and tests that slot's goal against counters held by the
 * canvas.
 */

/*
 * Most clock, task and animation fields are static, so every instance shares them and they keep
 * their values when a new instance is built; only the sprite, image and counter fields belong to
 * one instance.
 */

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
        month = (int) (lastTime / 43200 % 12);
        // checkDateDue reads the hour and day under these names.
        currentHour = hour;
        currentDay = day;
        year = (int) (lastTime / 518400);
        canvas.drawMoney(graphics);
        // The anchor arguments 24 and 40 equal the MIDP Graphics values RIGHT|TOP and
        // RIGHT|BOTTOM, so the text is placed by its right edge.
        GameCanvas.drawText(graphics, 16777215, GameStrings.districtNames[canvas.districtIndex], ScreenConfig.screenWidth - 2, 2, 24, false, 0, false);
        canvas.drawBottomBar(graphics);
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
        drawGauge(graphics, iconX, iconY, canvas.staminaLevel);
        drawGauge(graphics, iconX + rowHeight, iconY, canvas.hungerLevel);
        drawGauge(graphics, iconX + 2 * rowHeight, iconY, canvas.healthLevel);
        // Any one of the three levels at 30 or below triggers the switch, and it keeps firing
        // every frame until lowStatusWarned is nonzero or all three levels rise above 30.
        if (((lowStatusWarned == 0) ? true : false) && (canvas.staminaLevel <= 30 || canvas.hungerLevel <= 30 || canvas.healthLevel <= 30)) {
            nextScreen = 77;
        }
        int barY = ScreenConfig.screenHeight - 4;
        message = null;
        // Month and day are shown 1-based and zero-padded to two digits; the year is shown as 10
        // plus the elapsed years.
        message = new StringBuffer(String.valueOf(month < 9 ? "0" : "")).append(1 + month).append("/").append(day < 9 ? "0" : "").append(1 + day).append("/").append(10 + year < 10 ? "0" : "").append(10 + year).toString();
        GameCanvas.drawText(graphics, 0, message, ScreenConfig.screenWidth - 3 - 5, barY, 40, false, 0, true);
        message = null;
        // Only the minutes are zero-padded; the hour prints as-is, so 7:05 rather than 07:05.
        message = new StringBuffer(String.valueOf(hour)).append(":").append(minute < 10 ? "0" : "").append(minute).toString();
        GameCanvas.drawText(graphics, 0, message, ScreenConfig.screenWidth - 12 - 5, barY - 10, 40, false, 0, true);
        canvas.drawSoftKey(graphics, "Menu", 1);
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
     * map object. index is only range-checked against -1..map.layerCount; any value in that range
     * draws the same way.
     */
    private void drawScene(Graphics graphics, int index) {
        if (index < -1 || index > map.layerCount) {
            return;
        }
        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        // center the camera on the player, clamped to the map
        canvas.cameraX = canvas.heroX - ScreenConfig.centerX;
        canvas.cameraY = canvas.heroY - ScreenConfig.centerY;
        if (canvas.cameraX < 0) {
            canvas.cameraX = 0;
        }
        if (canvas.cameraY < 0) {
            canvas.cameraY = 0;
        }
        if (canvas.cameraX > map.mapWidth - ScreenConfig.screenWidth) {
            canvas.cameraX = map.mapWidth - ScreenConfig.screenWidth;
        }
        // The vertical limit lets the view scroll 32 px past the map's bottom edge, matching the
        // 32-px band drawOverlay keeps the player above.
        if (canvas.cameraY > map.mapHeight - ScreenConfig.screenHeight + 32) {
            canvas.cameraY = map.mapHeight - ScreenConfig.screenHeight + 32;
        }
        map.draw(graphics, 0, canvas.cameraX, canvas.cameraY);
        for (int i = 0; i < activeCount; i++) {
            // Objects are painted into canvas.bufferGraphics rather than the passed Graphics,
            // offset by the negated camera position.
            map.objects[activeIndices[i]].paint(canvas.bufferGraphics, -canvas.cameraX, -canvas.cameraY);
            // Each object's status is reset to 0 and setItemState is called with its startAction before
            // the object advances one step.
            map.objects[activeIndices[i]].status = 0;
            setItemState(activeIndices[i], map.objects[activeIndices[i]].startAction);
            map.objects[activeIndices[i]].advance();
        }
    }

    /**
     * Draws the player sprite at its screen position and, while an action is pending, the action
     * bar above it. It relies on the camera offset that drawScene left in canvas.cameraX and
     * canvas.cameraY for the same frame.
     */
    private void drawOverlay(Graphics graphics) {
        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        // World position minus camera gives the screen position, which is then clamped to
        // 0..screenWidth and 0..screenHeight-32.
        int viewX = canvas.heroX - canvas.cameraX;
        int viewY = canvas.heroY - canvas.cameraY;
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
        if (heroSprite != null) {
            heroSprite.paint(graphics, viewX, viewY);
        }
        if (actionPending) {
            graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            if (spotType != 21 && spotType != 28 && spotType != 27 && spotType <= 43) {
                // Outside active hours the pointer state is always 1. Inside them, actions 11 and
                // 18 use state 3, actions 22 to 25 use state 2, and all others use state 0.
                if (isWithinActiveHours()) {
                    if (((spotType == 18 || spotType == 11) ? true : false)) {
                        setPointerState(3);
                    } else if ((spotType == 22 || spotType == 25 || spotType == 23 || spotType == 24)) {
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
     * GameCanvas.ticketCount is positive.
     */
    private void checkLotteryDraw() {
        if (GameCanvas.ticketCount <= 0) {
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
            } else if ((lastTime - GameCanvas.firstTicketTime) / 1440 >= 6 && (lastTime - GameCanvas.firstTicketTime) / 1440 <= 14) {
                nextScreen = 68;
                return;
            }
        } else if (day != drawDay) {
            dailyCheckDone = false;
        }
    }

    /**
     * Runs one player tick in a fixed order: the move target is computed before the sprite
     * advances, and the position is clamped before the teleport and interaction lookups and the
     * HUD tick.
     */
    private void updateAll() {
        moveCharacter();
        heroSprite.advance();
        applyHeroMove();
        checkNearbyTeleport();
        findInteractableObject();
        canvas.updateScore();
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
        if (npcSprites != null) {
            for (int i = 0; i < npcSprites.length; i++) {
                npcSprites[i].advance();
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
        if (heroSprite == null || lastAnimCode == code) {
            return;
        }
        switch (code) {
            case 0:
                // For codes 0 and 1 the paused state of the sprite picks between two actions: 0 or
                // 3 for code 0, and 1 or 2 for code 1.
                if (heroSprite.paused) {
                    heroSprite.setAction(0, false);
                } else {
                    heroSprite.setAction(3, false);
                }
                facing = 7;
                active = false;
                break;
            case 1:
                if (heroSprite.paused) {
                    heroSprite.setAction(1, false);
                } else {
                    heroSprite.setAction(2, false);
                }
                facing = 6;
                active = false;
                break;
            case 2:
                heroSprite.setAction(1, false);
                facing = 4;
                active = false;
                break;
            case 3:
                heroSprite.setAction(2, false);
                facing = 5;
                active = false;
                break;
            case 8:
                heroSprite.setAction(4, true);
                facing = 4;
                active = true;
                break;
            case 9:
                facing = 5;
                heroSprite.setAction(5, true);
                active = true;
                break;
            case 10:
                facing = 6;
                heroSprite.setAction(6, true);
                active = true;
                break;
            case 11:
                facing = 7;
                heroSprite.setAction(7, true);
                active = true;
                break;
            case 14:
                heroSprite.setAction(10, true);
                break;
            case 15:
                heroSprite.setAction(11, true);
                break;
            case 16:
                heroSprite.setAction(12, true);
                break;
            // Unknown codes change nothing, but they are still stored in lastAnimCode, so a
            // following repeat of the same code is skipped too.
            default:
                break;
        }
        lastAnimCode = code;
    }

    /**
     * Switches to screen 48 and copies that code into resumeScreen once six or more whole days
     * have passed since startTime, that is from lastTime - startTime = 8640 on, so a jump of the
     * clock past day 6 still brings the news.
     */
    private void checkNewsDue() {
        if ((lastTime - startTime) / 1440 >= 6) {
            nextScreen = 48;
            resumeScreen = nextScreen;
        }
    }

    /**
     * Maps the calendar onto a task slot (scheduledTaskIndex), then either switches screens on a change of
     * slot or tests the current slot's goal. It uses year from drawClock, so drawClock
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
                                scheduledTaskIndex = 0;
                                break;
                            case 1:
                                scheduledTaskIndex = 1;
                                break;
                            case 2:
                                scheduledTaskIndex = 2;
                                break;
                        }
                        break;
                    case 1:
                        switch ((int) (lastTime / 1440 % 30) / 15) {
                            case 0:
                                scheduledTaskIndex = 3;
                                break;
                            case 1:
                                scheduledTaskIndex = 4;
                                break;
                        }
                        break;
                    case 2:
                        switch ((int) (lastTime / 1440 % 30) / 15) {
                            case 0:
                                scheduledTaskIndex = 5;
                                break;
                            case 1:
                                scheduledTaskIndex = 6;
                                break;
                        }
                        break;
                    case 3:
                        scheduledTaskIndex = 7;
                        break;
                    case 4:
                        scheduledTaskIndex = 8;
                        break;
                    case 5:
                        scheduledTaskIndex = 9;
                        break;
                }
            }
        } else {
            // Otherwise the run lasts gameYear years: once the year from drawClock reaches
            // gameYear, the game goes to screen 42.
            if (year >= GameCanvas.gameYear) {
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
                                    scheduledTaskIndex = 0;
                                    break;
                                case 1:
                                    scheduledTaskIndex = 1;
                                    break;
                                case 2:
                                    scheduledTaskIndex = 2;
                                    break;
                            }
                            break;
                        case 1:
                            switch ((int) (lastTime / 1440 % 30) / 15) {
                                case 0:
                                    scheduledTaskIndex = 3;
                                    break;
                                case 1:
                                    scheduledTaskIndex = 4;
                                    break;
                            }
                            break;
                        case 2:
                            switch ((int) (lastTime / 1440 % 30) / 15) {
                                case 0:
                                    scheduledTaskIndex = 5;
                                    break;
                                case 1:
                                    scheduledTaskIndex = 6;
                                    break;
                            }
                            break;
                        case 3:
                            scheduledTaskIndex = 7;
                            break;
                        case 4:
                            scheduledTaskIndex = 8;
                            break;
                        case 5:
                            scheduledTaskIndex = 9;
                            break;
                        case 6:
                            scheduledTaskIndex = 10;
                            break;
                        case 7:
                            scheduledTaskIndex = 11;
                            break;
                        case 8:
                            scheduledTaskIndex = 12;
                            break;
                        case 9:
                            scheduledTaskIndex = 13;
                            break;
                        case 10:
                            scheduledTaskIndex = 14;
                            break;
                    }
                } else {
                    // For longer runs, later months are grouped: pairs for slots 14 to 17 and
                    // triples for 18 and 19. Example: band 19 gives slot 18.
                    switch (band) {
                        case 0:
                            switch ((int) (lastTime / 1440 % 30) / 10) {
                                case 0:
                                    scheduledTaskIndex = 0;
                                    break;
                                case 1:
                                    scheduledTaskIndex = 1;
                                    break;
                                case 2:
                                    scheduledTaskIndex = 2;
                                    break;
                            }
                            break;
                        case 1:
                            switch ((int) (lastTime / 1440 % 30) / 15) {
                                case 0:
                                    scheduledTaskIndex = 3;
                                    break;
                                case 1:
                                    scheduledTaskIndex = 4;
                                    break;
                            }
                            break;
                        case 2:
                            switch ((int) (lastTime / 1440 % 30) / 15) {
                                case 0:
                                    scheduledTaskIndex = 5;
                                    break;
                                case 1:
                                    scheduledTaskIndex = 6;
                                    break;
                            }
                            break;
                        case 3:
                            scheduledTaskIndex = 7;
                            break;
                        case 4:
                            scheduledTaskIndex = 8;
                            break;
                        case 5:
                            scheduledTaskIndex = 9;
                            break;
                        case 6:
                            scheduledTaskIndex = 10;
                            break;
                        case 7:
                            scheduledTaskIndex = 11;
                            break;
                        case 8:
                            scheduledTaskIndex = 12;
                            break;
                        case 9:
                            scheduledTaskIndex = 13;
                            break;
                        case 10:
                        case 11:
                            scheduledTaskIndex = 14;
                            break;
                        case 12:
                        case 13:
                            scheduledTaskIndex = 15;
                            break;
                        case 14:
                        case 15:
                            scheduledTaskIndex = 16;
                            break;
                        case 16:
                        case 17:
                            scheduledTaskIndex = 17;
                            break;
                        case 18:
                        case 19:
                        case 20:
                            scheduledTaskIndex = 18;
                            break;
                        case 21:
                        case 22:
                        case 23:
                            scheduledTaskIndex = 19;
                            break;
                    }
                }
            }
        }
        // A change of slot that is not yet goalsMet goes to screen 69 and returns before any goal
        // test. currentTaskDone is cleared except when the new slot is 0.
        if (scheduledTaskIndex != taskIndex) {
            taskIndex = scheduledTaskIndex;
            if (!GameCanvas.goalsMet[taskIndex]) {
                if (taskIndex != 0) {
                    currentTaskDone = false;
                }
                nextScreen = 69;
                return;
            }
        }
        // An goalsMet slot sets currentTaskDone and goes to screen 79 while finished is false; goals are
        // tested only for a locked slot that did not just change.
        if (GameCanvas.goalsMet[taskIndex]) {
            currentTaskDone = true;
            if (!finished) {
                nextScreen = 79;
            }
            return;
        }
        // Each goal that is met sets GameCanvas.goalsMet for the slot; the next call then takes
        // the goalsMet branch above. gameYear values other than 0, 1 and 2 test no goals.
        finished = false;
        switch (GameCanvas.gameYear) {
            case 0:
                switch (taskIndex) {
                    case 0:
                        if (GameCanvas.tradeProfit >= 5000) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 1:
                        // In year 0 slot 1 needs smashPrize of 1500 or more, in year 1 gridPrize must
                        // exceed 2000 (strictly), and in year 2 duckPrize must reach 2000.
                        if (smashPrize >= 1500) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 2:
                        if (canvas.giftKinds != null && canvas.giftKinds.length >= 5) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 3:
                        // The slot 3 goal is met when any of the first friendIds.length entries
                        // of GameCanvas.datedFriends equals 1.
                        for (int i = 0; canvas.friendIds != null && i < canvas.friendIds.length; i++) {
                            if (GameCanvas.datedFriends[i] == 1) {
                                GameCanvas.goalsMet[taskIndex] = true;
                            }
                        }
                        break;
                    case 4:
                        if (canvas.money >= 50000) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 5:
                        if (canvas.investedShops != null && canvas.investedShops.length >= 3) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 6:
                        if (canvas.friendIds != null && canvas.friendIds.length >= 3) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 7:
                        if (canvas.investedFirms != null) {
                            for (int i = 0; i < canvas.investedFirms.length; i++) {
                                // The slot 7 goal is met when any investedFirms entry equals
                                // GameData.venueFilm; years 1 and 2 compare against
                                // GameData.venueHiTechPark instead.
                                if (canvas.investedFirms[i] == GameData.venueFilm) {
                                    GameCanvas.goalsMet[taskIndex] = true;
                                }
                            }
                        }
                        break;
                    case 8:
                        if (canvas.reputation >= 40) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 9:
                        if (canvas.score >= 50) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                }
                break;
            case 1:
                switch (taskIndex) {
                    case 0:
                        if (GameCanvas.tradeProfit >= 5000) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 1:
                        if (gridPrize > 2000) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 2:
                        if (canvas.giftKinds != null && canvas.giftKinds.length >= 5) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 3:
                        // Only in year 1 does the slot 3 test also require GameCanvas.dateSlots to
                        // be non-null.
                        if (GameCanvas.dateSlots != null) {
                            for (int i = 0; canvas.friendIds != null && i < canvas.friendIds.length; i++) {
                                if (GameCanvas.datedFriends[i] == 1) {
                                    GameCanvas.goalsMet[taskIndex] = true;
                                }
                            }
                        }
                        break;
                    case 4:
                        if (canvas.money >= 50000) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 5:
                        if (canvas.investedShops != null && canvas.investedShops.length >= 3) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 6:
                        if (canvas.friendIds != null && canvas.friendIds.length >= 3) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 7:
                        if (canvas.investedFirms != null) {
                            for (int i = 0; i < canvas.investedFirms.length; i++) {
                                if (canvas.investedFirms[i] == GameData.venueHiTechPark) {
                                    GameCanvas.goalsMet[taskIndex] = true;
                                }
                            }
                        }
                        break;
                    case 8:
                        if (canvas.reputation >= 40) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 9:
                        if (canvas.score >= 50) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 10:
                        // Slots 10 to 14 exist only for gameYear 1 and 2: affection 60, four
                        // friends, money 500000, reputation 60 and score 70.
                        if (canvas.affection >= 60) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 11:
                        if (canvas.friendIds != null && canvas.friendIds.length >= 4) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 12:
                        if (canvas.money >= 500000) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 13:
                        if (canvas.reputation >= 60) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 14:
                        if (canvas.score >= 70) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                }
                break;
            case 2:
                switch (taskIndex) {
                    case 0:
                        if (GameCanvas.tradeProfit >= 5000) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 1:
                        if (duckPrize >= 2000) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 2:
                        if (canvas.giftKinds != null && canvas.giftKinds.length >= 5) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 3:
                        for (int i = 0; canvas.friendIds != null && i < canvas.friendIds.length; i++) {
                            if (GameCanvas.datedFriends[i] == 1) {
                                GameCanvas.goalsMet[taskIndex] = true;
                            }
                        }
                        break;
                    case 4:
                        if (canvas.money >= 50000) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 5:
                        if (canvas.investedShops != null && canvas.investedShops.length >= 3) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 6:
                        if (canvas.friendIds != null && canvas.friendIds.length >= 3) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 7:
                        if (canvas.investedFirms != null) {
                            for (int i = 0; i < canvas.investedFirms.length; i++) {
                                if (canvas.investedFirms[i] == GameData.venueHiTechPark) {
                                    GameCanvas.goalsMet[taskIndex] = true;
                                }
                            }
                        }
                        break;
                    case 8:
                        if (canvas.reputation >= 40) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 9:
                        if (canvas.score >= 50) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 10:
                        if (canvas.affection >= 60) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 11:
                        if (canvas.friendIds != null && canvas.friendIds.length >= 4) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 12:
                        if (canvas.money >= 500000) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 13:
                        if (canvas.reputation >= 60) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 14:
                        if (canvas.score >= 70) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 15:
                        // Slots 15 to 19 apply only to gameYear 2. Their goals are six invested
                        // shops, three invested firms, six friends, reputation 70 and score 85.
                        if (canvas.investedShops != null && canvas.investedShops.length >= 6) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 16:
                        if (canvas.investedFirms != null && canvas.investedFirms.length >= 3) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 17:
                        if (canvas.friendIds != null && canvas.friendIds.length >= 6) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 18:
                        if (canvas.reputation >= 70) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                    case 19:
                        if (canvas.score >= 85) {
                            GameCanvas.goalsMet[taskIndex] = true;
                        }
                        break;
                }
                break;
        }
    }

/*
 * Runs the map-side business logic of a scene on top of shared GameCanvas state, driven by a
 * static game clock in lastTime from which hours and weekdays are derived. moveCharacter sets the
 * player's cell (heroCellX, heroCellY); findInteractableObject records the first marker near it: spot
 * type, spot index, location and opening hours. startInteraction, which must run after it,
 * turns that record into a screen id in
 * nextScreen plus per-venue price and effect parameters, checking isWithinActiveHours.
 * checkNearbyTeleport requests a map change from nearby teleport triggers, grantMilestoneRewards
 * and updateCycleBonuses update canvas lists and rates over time and request their own screens,
 * and checkDateDue matches the current location against GameCanvas.dateSlots. Many fields are
 * static, so the clock, opening hours and venue parameters are shared by every instance.
 */

    /**
     * Checks six one-time milestones; flipping friendsMet[i] from 0 to 1 makes each fire at
     * most once. Each one that fires appends one entry to each of four canvas lists (friendIds
     * gets the milestone index, friendship gets 10, topicTimes a row sized to
     * GameStrings.chatTopics.length, lastDateTimes -10080) and requests screen 66. Several can fire in
     * one call; each appends its own record, but newFriendIndex ends as the highest index that fired.
     */
    private void grantMilestoneRewards() {
        // Milestone 0 needs GameCanvas.leftHome equal to 1.
        if (canvas.friendsMet[0] == 0 && GameCanvas.leftHome == 1) {
            newFriendIndex = 0;
            canvas.friendsMet[0] = 1;
            nextScreen = 66;
            // The four lists grow by one entry each, so entry i of each belongs to the same
            // record; checkDateDue later reads these friendIds values 0 to 5 to pick a name.
            canvas.friendIds = GameCanvas.appendInt(canvas.friendIds, newFriendIndex);
            resumeScreen = this.nextScreen;
            canvas.friendship = GameCanvas.appendInt(canvas.friendship, 10);
            canvas.topicTimes = GameCanvas.appendRow(canvas.topicTimes, -7200L, GameStrings.chatTopics.length);
            canvas.lastDateTimes = GameCanvas.appendLong(canvas.lastDateTimes, -10080L);
        }
        // Milestone 1 needs money strictly above 50000, so exactly 50000 does not count, plus the
        // static sanlitunVisited flag.
        if (canvas.friendsMet[1] == 0 && canvas.money > 50000 && sanlitunVisited) {
            newFriendIndex = 1;
            canvas.friendsMet[1] = 1;
            nextScreen = 66;
            resumeScreen = this.nextScreen;
            canvas.friendIds = GameCanvas.appendInt(canvas.friendIds, newFriendIndex);
            canvas.friendship = GameCanvas.appendInt(canvas.friendship, 10);
            canvas.topicTimes = GameCanvas.appendRow(canvas.topicTimes, -7200L, GameStrings.chatTopics.length);
            canvas.lastDateTimes = GameCanvas.appendLong(canvas.lastDateTimes, -10080L);
        }
        // Milestone 2 needs duckGamePlayed and a duckPrize of at least 1500.
        if (canvas.friendsMet[2] == 0 && duckGamePlayed && duckPrize >= 1500) {
            newFriendIndex = 2;
            canvas.friendsMet[2] = 1;
            nextScreen = 66;
            resumeScreen = this.nextScreen;
            canvas.friendIds = GameCanvas.appendInt(canvas.friendIds, newFriendIndex);
            canvas.friendship = GameCanvas.appendInt(canvas.friendship, 10);
            canvas.topicTimes = GameCanvas.appendRow(canvas.topicTimes, -7200L, GameStrings.chatTopics.length);
            canvas.lastDateTimes = GameCanvas.appendLong(canvas.lastDateTimes, -10080L);
        }
        // playTime / 1440 is integer division, so milestone 3 needs playTime of at least 75 * 1440
        // = 108000; 107999 gives 74 and fails.
        if (canvas.friendsMet[3] == 0 && GameCanvas.playTime / 1440 >= 75) {
            newFriendIndex = 3;
            canvas.friendsMet[3] = 1;
            nextScreen = 66;
            resumeScreen = this.nextScreen;
            canvas.friendIds = GameCanvas.appendInt(canvas.friendIds, newFriendIndex);
            canvas.friendship = GameCanvas.appendInt(canvas.friendship, 10);
            canvas.topicTimes = GameCanvas.appendRow(canvas.topicTimes, -7200L, GameStrings.chatTopics.length);
            canvas.lastDateTimes = GameCanvas.appendLong(canvas.lastDateTimes, -10080L);
        }
        // Milestone 4 needs strictly more than 90 whole units of 1440, i.e. playTime of at least
        // 131040, plus egyptTripTaken.
        if (canvas.friendsMet[4] == 0 && GameCanvas.playTime / 1440 > 90 && egyptTripTaken) {
            newFriendIndex = 4;
            canvas.friendsMet[4] = 1;
            nextScreen = 66;
            resumeScreen = this.nextScreen;
            canvas.friendIds = GameCanvas.appendInt(canvas.friendIds, newFriendIndex);
            canvas.friendship = GameCanvas.appendInt(canvas.friendship, 10);
            canvas.topicTimes = GameCanvas.appendRow(canvas.topicTimes, -7200L, GameStrings.chatTopics.length);
            canvas.lastDateTimes = GameCanvas.appendLong(canvas.lastDateTimes, -10080L);
        }
        // Milestone 5 depends only on nanjingRoadAcquired.
        if (canvas.friendsMet[5] == 0 && nanjingRoadAcquired) {
            newFriendIndex = 5;
            canvas.friendsMet[5] = 1;
            nextScreen = 66;
            resumeScreen = this.nextScreen;
            canvas.friendIds = GameCanvas.appendInt(canvas.friendIds, newFriendIndex);
            canvas.friendship = GameCanvas.appendInt(canvas.friendship, 10);
            canvas.topicTimes = GameCanvas.appendRow(canvas.topicTimes, -7200L, GameStrings.chatTopics.length);
            canvas.lastDateTimes = GameCanvas.appendLong(canvas.lastDateTimes, -10080L);
        }
    }

    /**
     * Runs both the six-hour slot refresh and the weekly market update from the static clock.
     * Repeated calls within the same boundary hour or day do not repeat the work, because the
     * refreshConsumed array and the weeklyUpdateDone latch record what was already done.
     */
    private void updateCycleBonuses() {
        for (int index = 0; index < this.refreshDue.length; index++) {
            // lastTime / 60 % 6 is 0 for total hours 0, 6, 12 and so on (lastTime 360 to 419 is
            // hour 6), so slots are enabled throughout that hour unless refreshConsumed blocks them; every
            // other hour clears refreshConsumed so the next boundary can enable again.
            if (lastTime / 60 % 6L == 0L) {
                if (!this.refreshConsumed[index]) {
                    this.refreshDue[index] = true;
                }
            } else {
                this.refreshConsumed[index] = false;
            }
        }
        // The weekly update runs if either shop list exists; each list is handled separately below
        // and may be null.
        if (canvas.investedShops != null || canvas.investedFirms != null) {
            // For example, lastTime 8640 is day 6 and updates; day 7 (lastTime 10080) clears the
            // latch, and the next update comes on day 13.
            if (this.weeklyUpdateDone && lastTime / 1440 % 7L == 0L) {
                this.weeklyUpdateDone = false;
            }
            // The subtraction is only a test for weekday 6.
            if (!this.weeklyUpdateDone && lastTime / 1440 % 7L - 6L == 0L) {
                // Each step array stays null when its shop list is null, which skips that list's
                // loop.
                int[] deltas = null;
                this.delta = 0;
                if (canvas.investedShops != null) {
                    deltas = new int[canvas.investedShops.length];
                }
                if (deltas != null) {
                    for (int index = 0; index < deltas.length; index++) {
                        // Each shop entry gets an independent random step. Only its sign moves the
                        // rate, by a fixed 5 percent with integer truncation: 1000 becomes 1050 or
                        // 950, while rates below 20 never move because rate * 5 / 100 is 0.
                        deltas[index] = GameCanvas.randomInt(8, true) - 3;
                        if (deltas[index] > 0) {
                            canvas.venuePrices[canvas.investedShops[index]] += canvas.venuePrices[canvas.investedShops[index]] * 5 / 100;
                        } else if (deltas[index] < 0) {
                            canvas.venuePrices[canvas.investedShops[index]] -= canvas.venuePrices[canvas.investedShops[index]] * 5 / 100;
                        }
                        // The step's size does count toward delta: a holder value of 2000 with
                        // step 3 adds 60, while 20 with step -3 adds -60 / 100, which truncates to
                        // 0. investedShopPrices must be at least as long as investedShops.
                        this.delta += canvas.investedShopPrices[index] * deltas[index] / 100;
                    }
                }
                int[] deltas1 = null;
                if (canvas.investedFirms != null) {
                    deltas1 = new int[canvas.investedFirms.length];
                }
                if (deltas1 != null) {
                    for (int index = 0; index < canvas.investedFirms.length; index++) {
                        // Cost entries use a different random range but the same 5 percent rule;
                        // investedFirmPrices is read with the same index as investedFirms.
                        deltas1[index] = GameCanvas.randomInt(19, true) - 8;
                        if (deltas1[index] > 0) {
                            canvas.venuePrices[canvas.investedFirms[index]] += canvas.venuePrices[canvas.investedFirms[index]] * 5 / 100;
                        } else if (deltas1[index] < 0) {
                            canvas.venuePrices[canvas.investedFirms[index]] -= canvas.venuePrices[canvas.investedFirms[index]] * 5 / 100;
                        }
                        this.delta += canvas.investedFirmPrices[index] * deltas1[index] / 100;
                    }
                }
                // Set even when delta ends at 0, so the update still counts as done for this week.
                this.weeklyUpdateDone = true;
                // Screen 78 is requested only when the weighted changes do not cancel out or
                // truncate to zero.
                if (this.delta != 0) {
                    nextScreen = 78;
                    resumeScreen = this.nextScreen;
                }
            }
        }
    }

    /**
     * Looks for type-29 triggers near the player and, for one close enough, stores its target map
     * and spot in canvas.districtIndex and canvas.entrySpot and requests screen 40. The loop has no early
     * exit, so when several match the last one in trigger order wins.
     */
    private void checkNearbyTeleport() {
        for (int index = 0; index < this.map.triggerCount; index++) {
            short type;
            // Coarse pixel test first: the trigger must lie strictly inside a 96 by 96 box centred
            // on canvas.cash and canvas.reputation, so an offset of exactly 48 fails.
            if ((type = this.map.triggers[index].spriteId) == 29 && this.map.triggers[index].savedX > canvas.heroX - 48 && this.map.triggers[index].savedX < canvas.heroX + 48 && this.map.triggers[index].savedY > canvas.heroY - 48 && this.map.triggers[index].savedY < canvas.heroY + 48) {
                // Trigger pixels become cells by dividing by map.tileSizeX and map.tileSizeY, which must
                // therefore be nonzero; the player must be in that cell or a neighbour, e.g.
                // trigger cell 5 accepts heroCellX 4, 5 or 6.
                int cellX = this.map.triggers[index].savedX / this.map.tileSizeX;
                int cellY = this.map.triggers[index].savedY / this.map.tileSizeY;
                if (heroCellX >= cellX - 1 && heroCellX <= cellX + 1 && this.heroCellY >= cellY - 1 && this.heroCellY <= cellY + 1) {
                    canvas.districtIndex = this.map.triggers[index].targetDistrict;
                    canvas.entrySpot = this.map.triggers[index].targetEntryId;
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
            if (this.map.markers[index].savedX > canvas.heroX - 32 && this.map.markers[index].savedX < canvas.heroX + 32 && this.map.markers[index].savedY > canvas.heroY - 32 && this.map.markers[index].savedY < canvas.heroY + 32) {
                // Here cells come from right shifts by map.tileShiftX and map.tileShiftY, so cell sizes are
                // powers of two: a shift of 5 maps x = 100 to cell 3.
                int cellX = this.map.markers[index].savedX >> this.map.tileShiftX;
                int cellY = this.map.markers[index].savedY >> this.map.tileShiftY;
                this.actionPending = false;
                if (heroCellX >= cellX - 1 && heroCellX <= cellX + 1 && this.heroCellY >= cellY - 1 && this.heroCellY <= cellY + 1) {
                    this.spotType = this.map.markers[index].spotType;
                    this.spotIndex = this.map.markers[index].spotIndex;
                    // Each spot type picks a location index plus an open hour (openHour) and close
                    // hour (closeHour). Cases 21, 27 and 28, and inner switches whose spot index
                    // has no case, leave earlier values in place; openHour and closeHour are
                    // static and shared by all instances.
                    switch (this.spotType) {
                        case 10:
                            openHour = 0;
                            closeHour = 24;
                            this.locationIndex = GameData.locationHome;
                            break;
                        case 11:
                            openHour = 0;
                            closeHour = 24;
                            this.locationIndex = GameData.locationTradeCentre;
                            break;
                        case 12:
                            switch (this.spotIndex) {
                                case 0:
                                    this.locationIndex = GameData.locationFastFood;
                                    openHour = 9;
                                    closeHour = 21;
                                    break;
                                case 2:
                                    this.locationIndex = GameData.locationSeafood;
                                    // Open 10 to 2 wraps past midnight, so isWithinActiveHours
                                    // accepts hours 10 to 23 and 0 to 1.
                                    openHour = 10;
                                    closeHour = 2;
                                    break;
                                case 3:
                                    this.locationIndex = GameData.locationChineseRestaurant;
                                    openHour = 10;
                                    closeHour = 22;
                                    break;
                                case 4:
                                    this.locationIndex = GameData.locationWesternRestaurant;
                                    openHour = 10;
                                    closeHour = 24;
                                    break;
                                case 5:
                                    this.locationIndex = GameData.locationTeahouse;
                                    openHour = 10;
                                    closeHour = 22;
                            }
                            break;
                        case 13:
                            switch (this.spotIndex) {
                                case 0:
                                    this.locationIndex = GameData.locationFlowerShop;
                                    openHour = 8;
                                    closeHour = 20;
                                    break;
                                case 1:
                                    this.locationIndex = GameData.locationWatchShop;
                                    openHour = 10;
                                    closeHour = 22;
                                    break;
                                case 2:
                                    this.locationIndex = GameData.locationClothingShop;
                                    openHour = 10;
                                    closeHour = 22;
                                    break;
                                case 3:
                                    this.locationIndex = GameData.locationJewelryShop;
                                    openHour = 10;
                                    closeHour = 22;
                                    break;
                                case 4:
                                    this.locationIndex = GameData.locationPerfumeShop;
                                    openHour = 10;
                                    closeHour = 22;
                                    break;
                                case 5:
                                    this.locationIndex = GameData.locationToyShop;
                                    openHour = 8;
                                    closeHour = 20;
                            }
                            break;
                        case 14:
                            this.locationIndex = GameData.locationCinema;
                            openHour = 8;
                            closeHour = 6;
                            break;
                        case 15:
                            this.locationIndex = GameData.locationAmusementPark;
                            openHour = 10;
                            closeHour = 24;
                            break;
                        case 16:
                            switch (this.spotIndex) {
                                case 0:
                                    this.locationIndex = GameData.locationMSpa;
                                    openHour = 10;
                                    closeHour = 2;
                                    break;
                                case 1:
                                    this.locationIndex = GameData.locationESpa;
                                    openHour = 10;
                                    closeHour = 6;
                            }
                            break;
                        case 17:
                            switch (this.spotIndex) {
                                case 0:
                                    this.locationIndex = GameData.locationBar;
                                    // These three venues open in the evening and close the next
                                    // morning; 19 to 6 covers hours 19 to 23 and 0 to 5.
                                    openHour = 19;
                                    closeHour = 6;
                                    break;
                                case 1:
                                    this.locationIndex = GameData.locationXintiandi;
                                    openHour = 20;
                                    closeHour = 8;
                                    break;
                                case 2:
                                    this.locationIndex = GameData.locationMaomingRoad;
                                    openHour = 18;
                                    closeHour = 8;
                            }
                            break;
                        case 18:
                            openHour = 0;
                            closeHour = 24;
                            switch (this.spotIndex) {
                                case 0:
                                    this.locationIndex = GameData.locationFilm;
                                    break;
                                case 1:
                                    this.locationIndex = GameData.locationHiTechPark;
                                    break;
                                case 2:
                                    this.locationIndex = GameData.locationNanjingRoad;
                                    break;
                                case 3:
                                    this.locationIndex = GameData.locationRealEstate;
                            }
                            break;
                        case 19:
                            openHour = 0;
                            closeHour = 24;
                            this.locationIndex = GameData.locationBetting;
                            break;
                        case 20:
                            openHour = 0;
                            closeHour = 24;
                            this.locationIndex = GameData.locationAirport;
                            break;
                        case 21:
                            this.locationIndex = GameData.locationHospital;
                            break;
                        case 22:
                            openHour = 0;
                            closeHour = 24;
                            this.locationIndex = GameData.locationCityGodTemple;
                            break;
                        case 23:
                            openHour = 0;
                            closeHour = 24;
                            this.locationIndex = GameData.locationStadium;
                            break;
                        case 24:
                            openHour = 0;
                            closeHour = 24;
                            this.locationIndex = GameData.locationOperaHouse;
                            break;
                        case 25:
                            openHour = 0;
                            closeHour = 24;
                            this.locationIndex = GameData.locationJingwumen;
                            break;
                        case 27:
                            this.locationIndex = GameData.locationChinaPavilion;
                            break;
                        case 28:
                            this.locationIndex = GameData.locationPearlTower;
                            break;
                        case 43:
                        case 44:
                        case 45:
                        case 46:
                        case 47:
                        case 48:
                        case 49:
                        case 50:
                            openHour = 0;
                            closeHour = 24;
                            // Spot types 43 to 50 map to consecutive location indices starting at
                            // GameData.locationJapanPavilion, e.g. type 45 gives locationJapanPavilion + 2.
                            this.locationIndex = GameData.locationJapanPavilion + (this.spotType - 43);
                            break;
                        default:
                            openHour = 0;
                            closeHour = 24;
                    }
                    // Only the first matching marker is used; the return ends the scan once
                    // locationName and actionPending are set.
                    this.locationName = GameStrings.locationNames[this.locationIndex];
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
        // do not carry over into one that leaves them unset; giftIndex uses -1 as its empty value.
        this.costLabel = null;
        giftIndex = -1;
        hungerDelta = 0;
        staminaDelta = 0;
        healthDelta = 0;
        affectionDelta = 0;
        consumeHours = 0;
        costAmount = 0;
        investPrice = 0;
        negotiateMinReputation = 0;
        switch (this.spotType) {
            case 10:
                this.nextScreen = 40;
                // Only the home spot clears actionPending; the other types leave it set, so
                // calling this again without a new marker search repeats the same interaction.
                canvas.atHome = true;
                this.actionPending = false;
                return;
            case 11:
                this.nextScreen = 64;
                return;
            case 12:
                // Venue types 12 to 17 all use the bar-waiter name with a per-type expense label;
                // the inner switch then fixes the item and its numbers.
                this.npcImageName = GameData.girlNames[GameData.npcBarWaiter];
                this.costLabel = GameStrings.expenseLabels[0];
                switch (this.spotIndex) {
                    case 0:
                        this.venueId = GameData.venueFastFood;
                        consumeHours = 1;
                        hungerDelta = 30;
                        costAmount = 250;
                        investPrice = 20000;
                        negotiateMinReputation = 30;
                        // With the food venue's hours 9 to 21, lastTime 1260 (hour 21) already
                        // counts as closed.
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 2:
                        this.venueId = GameData.venueSeafood;
                        consumeHours = 1;
                        hungerDelta = 50;
                        costAmount = 500;
                        investPrice = 48000;
                        negotiateMinReputation = 35;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 3:
                        this.venueId = GameData.venueChineseRestaurant;
                        consumeHours = 1;
                        hungerDelta = 40;
                        costAmount = 350;
                        investPrice = 50000;
                        negotiateMinReputation = 35;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 4:
                        this.venueId = GameData.venueWesternRestaurant;
                        consumeHours = 1;
                        hungerDelta = 40;
                        costAmount = 350;
                        investPrice = 42000;
                        negotiateMinReputation = 35;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 5:
                        this.venueId = GameData.venueTeahouse;
                        consumeHours = 1;
                        hungerDelta = 30;
                        costAmount = 250;
                        investPrice = 20000;
                        negotiateMinReputation = 30;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                }
                // A venue's rate is seeded from investPrice only while lastNegotiationTimes for its item is not
                // positive, so a rate already in use is not overwritten; the seed is written
                // whether the venue is open or closed.
                if (canvas.lastNegotiationTimes[this.venueId] <= 0L) {
                    canvas.venuePrices[this.venueId] = investPrice;
                    return;
                }
                break;
            case 13:
                this.npcImageName = GameData.girlNames[GameData.npcBarWaiter];
                this.costLabel = GameStrings.expenseLabels[1];
                switch (this.spotIndex) {
                    case 0:
                        // Type-13 venues also set giftIndex (0 to 5) and staminaDelta -2, which type-12
                        // venues leave at their reset values.
                        this.venueId = GameData.venueFlowerShop;
                        consumeHours = 1;
                        staminaDelta = -2;
                        costAmount = 100;
                        giftIndex = 0;
                        investPrice = 20000;
                        negotiateMinReputation = 30;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 1:
                        this.venueId = GameData.venueWatchShop;
                        consumeHours = 1;
                        staminaDelta = -2;
                        costAmount = 1200;
                        giftIndex = 4;
                        investPrice = 120000;
                        negotiateMinReputation = 40;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 2:
                        this.venueId = GameData.venueClothingShop;
                        consumeHours = 1;
                        staminaDelta = -2;
                        costAmount = 700;
                        giftIndex = 3;
                        investPrice = 70000;
                        negotiateMinReputation = 40;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 3:
                        this.venueId = GameData.venueJewelryShop;
                        consumeHours = 1;
                        staminaDelta = -2;
                        costAmount = 2000;
                        giftIndex = 5;
                        investPrice = 180000;
                        negotiateMinReputation = 40;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 4:
                        this.venueId = GameData.venuePerfumeShop;
                        consumeHours = 1;
                        staminaDelta = -2;
                        costAmount = 500;
                        giftIndex = 2;
                        investPrice = 55000;
                        negotiateMinReputation = 40;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 5:
                        this.venueId = GameData.venueGiftShop;
                        consumeHours = 1;
                        staminaDelta = -2;
                        costAmount = 150;
                        giftIndex = 1;
                        investPrice = 28000;
                        negotiateMinReputation = 30;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                }
                if (canvas.lastNegotiationTimes[this.venueId] <= 0L) {
                    canvas.venuePrices[this.venueId] = investPrice;
                    return;
                }
                break;
            case 14:
                this.npcImageName = GameData.girlNames[GameData.npcBarWaiter];
                this.venueId = GameData.venueCinema;
                this.costLabel = GameStrings.expenseLabels[4];
                affectionDelta = 2;
                consumeHours = 2;
                costAmount = 300;
                investPrice = 200000;
                negotiateMinReputation = 45;
                // Types 14 and 15 seed the rate only when open; a closed visit goes to screen 49
                // without touching venuePrices.
                if (isWithinActiveHours()) {
                    if (canvas.lastNegotiationTimes[this.venueId] <= 0L) {
                        canvas.venuePrices[this.venueId] = investPrice;
                    }
                    this.nextScreen = 53;
                    return;
                }
                this.nextScreen = 49;
                return;

            case 15:
                this.npcImageName = GameData.girlNames[GameData.npcBarWaiter];
                this.venueId = GameData.venueAmusementPark;
                this.costLabel = GameStrings.expenseLabels[5];
                consumeHours = 2;
                staminaDelta = -4;
                healthDelta = 2;
                costAmount = 800;
                investPrice = 300000;
                negotiateMinReputation = 50;
                if (isWithinActiveHours()) {
                    if (canvas.lastNegotiationTimes[this.venueId] <= 0L) {
                        canvas.venuePrices[this.venueId] = investPrice;
                    }
                    this.nextScreen = 53;
                    return;
                }
                this.nextScreen = 49;
                return;
            case 16:
                this.npcImageName = GameData.girlNames[GameData.npcBarWaiter];
                this.costLabel = GameStrings.expenseLabels[2];
                switch (this.spotIndex) {
                    case 0:
                        this.venueId = GameData.venueMSpa;
                        consumeHours = 1;
                        staminaDelta = 10;
                        costAmount = 1500;
                        investPrice = 220000;
                        negotiateMinReputation = 55;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 1:
                        this.venueId = GameData.venueESpa;
                        consumeHours = 1;
                        staminaDelta = 10;
                        costAmount = 2000;
                        investPrice = 280000;
                        negotiateMinReputation = 55;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                }
                if (canvas.lastNegotiationTimes[this.venueId] <= 0L) {
                    canvas.venuePrices[this.venueId] = investPrice;
                    return;
                }
                break;
            case 17:
                this.npcImageName = GameData.girlNames[GameData.npcBarWaiter];
                this.costLabel = GameStrings.expenseLabels[3];
                switch (this.spotIndex) {
                    case 0:
                        this.venueId = GameData.venueBar;
                        consumeHours = 1;
                        hungerDelta = 6;
                        healthDelta = -10;
                        costAmount = 800;
                        investPrice = 150000;
                        negotiateMinReputation = 40;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 1:
                        this.venueId = GameData.venueHouhai;
                        consumeHours = 1;
                        hungerDelta = 6;
                        healthDelta = -10;
                        costAmount = 1200;
                        investPrice = 220000;
                        negotiateMinReputation = 45;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                        break;
                    case 2:
                        this.venueId = GameData.venueSanlitun;
                        consumeHours = 1;
                        hungerDelta = 6;
                        healthDelta = -10;
                        costAmount = 1800;
                        investPrice = 250000;
                        negotiateMinReputation = 55;
                        if (isWithinActiveHours()) {
                            this.nextScreen = 53;
                            break;
                        }
                        this.nextScreen = 49;
                }
                if (canvas.lastNegotiationTimes[this.venueId] <= 0L) {
                    canvas.venuePrices[this.venueId] = investPrice;
                    return;
                }
                break;
            case 18:
                // Spot type 18 ignores opening hours and always goes to screen 67, and fills
                // investMinReputation instead of the stat deltas.
                this.costLabel = GameStrings.expenseLabels[8];
                switch (this.spotIndex) {
                    case 0:
                        this.venueId = GameData.venueFilm;
                        investPrice = 360000;
                        investMinReputation = 40;
                        negotiateMinReputation = 40;
                        break;
                    case 1:
                        this.venueId = GameData.venueHiTechPark;
                        investPrice = 410000;
                        investMinReputation = 45;
                        negotiateMinReputation = 55;
                        break;
                    case 2:
                        this.venueId = GameData.venueNanjingRoad;
                        investPrice = 500000;
                        investMinReputation = 55;
                        negotiateMinReputation = 65;
                        break;
                    case 3:
                        this.venueId = GameData.venueRealEstate;
                        investPrice = 320000;
                        investMinReputation = 35;
                        negotiateMinReputation = 45;
                }
                if (canvas.lastNegotiationTimes[this.venueId] <= 0L) {
                    canvas.venuePrices[this.venueId] = investPrice;
                }
                this.nextScreen = 67;
                return;
            case 19:
                this.costLabel = GameStrings.expenseLabels[6];
                this.nextScreen = 62;
                return;
            case 20:
                this.costLabel = GameStrings.expenseLabels[7];
                this.nextScreen = 63;
                return;
            // Type 21 changes nothing beyond the reset parameters and leaves nextScreen as it was.
            case 21:
                return;
            case 22:
                // Spot types 22 to 25 differ only in miniGameId 0 to 3; all request screen 73.
                miniGameId = 0;
                this.npcImageName = GameData.girlNames[GameData.npcBarWaiter];
                this.nextScreen = 73;
                return;
            case 23:
                miniGameId = 1;
                this.npcImageName = GameData.girlNames[GameData.npcBarWaiter];
                this.nextScreen = 73;
                return;
            case 24:
                miniGameId = 2;
                this.npcImageName = GameData.girlNames[GameData.npcBarWaiter];
                this.nextScreen = 73;
                return;
            case 25:
                miniGameId = 3;
                this.npcImageName = GameData.girlNames[GameData.npcBarWaiter];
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
        // Opening hours are the half-open range from openHour up to closeHour. When openHour >
        // closeHour the range wraps: with 20 and 2, hours 23 and 1 are open while 2 and 15 are
        // closed. Otherwise 0 to 24 is open all day, and equal values such as 8 and 8 are never
        // open.
        int hour = (int) (lastTime / 60 % 24);
        if (openHour > closeHour) {
            if (hour >= openHour && hour < 24) {
                return true;
            } else if (hour >= 0 && hour < closeHour) {
                return true;
            } else {
                return false;
            }
        } else if (hour >= openHour && hour < closeHour) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Scans GameCanvas.dateSlots for rows whose column 0 equals the current location index, picks
     * a name from the friendIds entry that column 6 points to, and returns whether the row's
     * progress and hour conditions hold, with dateOnTime telling whether currentHour lies in the row's
     * window. Returns false when dateSlots is null. Each row that passes the progress check
     * overwrites found and dateOnTime, so with several rows for one location the last such row decides.
     */
    private boolean checkDateDue() {
        boolean found = false;
        this.dateOnTime = false;
        if (GameCanvas.dateSlots != null) {
            for (int index = 0; index < GameCanvas.dateSlots.length; index++) {
                if (this.locationIndex == GameCanvas.dateSlots[index][0]) {
                    // friendIds values 0 to 5 are the milestone indices appended by
                    // grantMilestoneRewards; 1, 2 and 3 pick the same name, and any other value
                    // keeps the previous npcImageName.
                    switch (canvas.friendIds[GameCanvas.dateSlots[index][6]]) {
                        case 0:
                            this.npcImageName = GameData.girlNames[GameData.npcNancy];
                            break;
                        case 1:
                            this.npcImageName = GameData.girlNames[GameData.npcJolie];
                            break;
                        case 2:
                            this.npcImageName = GameData.girlNames[GameData.npcJolie];
                            break;
                        case 3:
                            this.npcImageName = GameData.girlNames[GameData.npcJolie];
                            break;
                        case 4:
                            this.npcImageName = GameData.girlNames[GameData.npcLily];
                            break;
                        case 5:
                            this.npcImageName = GameData.girlNames[GameData.npcNikki];
                    }
                    // month and currentDay must both have reached the row's columns 3 and 4;
                    // being strictly past either counts as found with dateOnTime false, with no hour
                    // check.
                    if (month >= GameCanvas.dateSlots[index][3] && currentDay >= GameCanvas.dateSlots[index][4]) {
                        found = true;
                        if (month == GameCanvas.dateSlots[index][3] && currentDay == GameCanvas.dateSlots[index][4]) {
                            // When both match exactly, columns 1 and 2 are a start and end hour
                            // for currentHour, wrapping past midnight like isWithinActiveHours:
                            // with 20 and 2, hour 23 sets dateOnTime. In the wrapping case an hour
                            // outside the window only clears dateOnTime, while in the plain case, e.g. 9
                            // to 17 at hour 18, it clears found instead.
                            if (GameCanvas.dateSlots[index][1] > GameCanvas.dateSlots[index][2]) {
                                if (currentHour >= GameCanvas.dateSlots[index][1] && currentHour < 24) {
                                    this.dateOnTime = true;
                                } else if (currentHour >= 0 && currentHour < GameCanvas.dateSlots[index][2]) {
                                    this.dateOnTime = true;
                                } else {
                                    this.dateOnTime = false;
                                }
                            } else if (currentHour >= GameCanvas.dateSlots[index][1] && currentHour < GameCanvas.dateSlots[index][2]) {
                                this.dateOnTime = true;
                            } else {
                                found = false;
                            }
                        } else {
                            this.dateOnTime = false;
                        }
                    }
                }
            }
            return found;
        }
        return found;
    }

/*
 * Moves the hero and up to two NPCs across a map of 16-pixel tiles and gathers the visible sprites
 * in Y order; it also draws scrolling text lists and picks pointer, item and portrait animations.
 * The hero's position is kept in canvas.cash and canvas.reputation. The view offset is
 * canvas.cameraX and canvas.cameraY. moveCharacter stores moveX and moveY for the tile the
 * next step lands in, and applyHeroMove then uses them, so the two must run in that order. Each
 * NPC's position is the waypoint entry it indexes; moveNpc edits that entry in place and
 * collectVisibleSprites reads it back.
 */


    /**
     * Sets the hero's start position, then builds one waypoint at the centre of each free tile,
     * skipping a two-tile border around the map.
     */
    private void initWaypoints() {
        if (!canvas.atHome) {
            // With several matching markers or triggers, the last one in the array wins, because
            // each match overwrites the previous position.
            if (canvas.districtIndex == 3 && hospitalized) {

                for (int i = 0; i < map.markerCount; ++i) {

                    if (map.markers[i].spotType == 21) {
                        canvas.heroX       = map.markers[i].savedX;        // marker -> player position
                        canvas.heroY = map.markers[i].savedY;
                    }

                }

            } else if (!fromMiniGame) {

                for (int i = 0; i < map.triggerCount; ++i) {

                    // Only a trigger with spriteId 30 whose entryId equals canvas.entrySpot sets the
                    // start position; if none matches, the position stays as it was.
                    if (map.triggers[i].spriteId == 30 && map.triggers[i].entryId == canvas.entrySpot) {
                        canvas.heroX = map.triggers[i].savedX; // trigger -> player position
                        canvas.heroY = map.triggers[i].savedY;
                    }

                }

            } else {

                canvas.heroX = savedHeroX;      // restore player position
                canvas.heroY = savedHeroY;

                // Cleared so the saved return position is used once; the next call goes back to
                // trigger placement.
                fromMiniGame = false;
            }
        } else {

            canvas.heroX = 80;
            canvas.heroY = 96;
        }
        // A loaded save-point position overrides every case above, and the flag is cleared so it
        // applies only once.
        if (GameCanvas.loaded) {
            canvas.heroX = GameCanvas.savedX;           // load player position
            canvas.heroY = GameCanvas.savedY;
            GameCanvas.loaded = false;
        }
        // map.mapWidth / 16 is the width in tiles; a tile counts as free when lookupIndex returns
        // 0.
        for (int x = 2; x < map.mapWidth / 16 - 2; ++x) {
            for (int y = 2; y < map.mapHeight / 16 - 2; ++y) {
                if (map.lookupIndex(x, y) == 0) {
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
        for (int x = 2; x < map.mapWidth / 16 - 2; ++x) {
            for (int y = 2; y < map.mapHeight / 16 - 2; ++y) {
                if (map.lookupIndex(x, y) == 0) {
                    waypoints[index][0] = x * 16 + 8;
                    waypoints[index][1] = y * 16 + 8;
                    ++index;
                }
            }
        }

    }

    /**
     * Finds the tile the hero would enter after one step in facing, then sets moveX and
     * moveY from that tile's lookup value and from the map and stage limits.
     */
    private void moveCharacter() {
        heroCellX = canvas.heroX >> 4;
        heroCellY = canvas.heroY >> 4;
        switch (facing) {

            // Direction 4 subtracts the step on both axes. Example: heroX 100 and heroStepX 2 give tile
            // x (98 >> 4) = 6 and tileOffsetX 98 - 96 = 2.
            case 4: {
                heroTileX = (canvas.heroX - heroStepX) >> 4;              // player next tile
                heroTileY = (canvas.heroY - heroStepY) >> 4;

                tileOffsetX = canvas.heroX - heroStepX - heroTileX * 16;       // calculate player offset
                tileOffsetY = canvas.heroY - heroStepY - heroTileY * 16;
                break;

            }
            case 5: {
                heroTileX = (canvas.heroX - heroStepX) >> 4;               // player next tile
                heroTileY = (canvas.heroY + heroStepY) >> 4;

                tileOffsetX = canvas.heroX - heroStepX - heroTileX * 16;        // calculate player offset
                tileOffsetY = canvas.heroY + heroStepY - heroTileY * 16;
                break;

            }
            case 6: {
                heroTileX = (canvas.heroX + heroStepX) >> 4;               // player next tile
                heroTileY = (canvas.heroY + heroStepY) >> 4;

                tileOffsetX = canvas.heroX + heroStepX - heroTileX * 16;        // calculate player offset
                tileOffsetY = canvas.heroY + heroStepY - heroTileY * 16;
                break;

            }
            case 7: {
                heroTileX = (canvas.heroX + heroStepX) >> 4;              // player next tile
                heroTileY = (canvas.heroY - heroStepY) >> 4;

                tileOffsetX = canvas.heroX + heroStepX - heroTileX * 16;       // calculate player offset
                tileOffsetY = canvas.heroY - heroStepY - heroTileY * 16;
                break;

            }
        }
        int mapId = map.lookupIndex(heroTileX, heroTileY);


        // The sprite's hit box at index 2 and 3, scaled by 3/2 in integer math, gives the margin
        // kept from the map edges. Example: width 10 gives 15.
        int hitWidth = heroSprite.getHitBox(50)[2] * 3 / 2;    // player collision width
        int hitHeight = heroSprite.getHitBox(50)[3] * 3 / 2;   // player collision height

        // Tile value 0 allows the full step. The other values allow the full step in most
        // directions, block one direction entirely, or, for one direction, use a distance computed
        // from the tile offsets and ScreenConfig.tanTable scaled by 1000.
        switch (mapId) {
            case 0: {
                moveX = heroStepX;
                moveY = heroStepY;

                break;
            }

            case 1: {
                if (facing == 6) {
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

                moveX = heroStepX;
                moveY = heroStepY;
                break;
            }
            case 2: {
                if (facing == 5) {
                    moveX = 0;
                    moveY = 0;
                    break;
                }
                moveX = heroStepX;
                moveY = heroStepY;
                break;
            }
            case 3: {
                if (facing == 5) {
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

                moveX = heroStepX;
                moveY = heroStepY;
                break;
            }
            case 4: {
                if (facing == 7) {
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

                moveX = heroStepX;
                moveY = heroStepY;

                break;
            }
            case 5: {
                if (facing == 7) {
                    moveX = 0;
                    moveY = 0;
                    break;
                }
                moveX = heroStepX;
                moveY = heroStepY;
                break;
            }
            case 6: {
                if (facing == 4) {
                    moveX = 0;
                    moveY = 0;
                    break;
                }
                moveX = heroStepX;
                moveY = heroStepY;
                break;
            }
            case 7: {
                if (facing == 4) {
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
                moveX = heroStepX;
                moveY = heroStepY;
                break;
            }
            case 8: {
                if (facing == 6) {
                    moveX = 0;
                    moveY = 0;
                    break;
                }
                moveX = heroStepX;
                moveY = heroStepY;
                break;
            }
        }


        // Each edge check stops only directions that head toward that edge, so the hero can still
        // walk away from it. Example: with heroX 10 and a margin of 15, directions 4 and 5 are
        // stopped but 6 and 7 are not.
        if (canvas.heroX < hitWidth && (facing == 4 || facing == 5)) {
            moveX = 0;
            moveY = 0;
        }
        if (canvas.heroX > map.mapWidth - hitWidth && (facing == 7 || facing == 6)) {
            moveX = 0;
            moveY = 0;
        }
        if (canvas.heroY < hitHeight && (facing == 7 || facing == 4)) {
            moveX = 0;
            moveY = 0;
        }
        if (canvas.heroY > map.mapHeight - hitHeight && (facing == 6 || facing == 5)) {
            moveX = 0;
            moveY = 0;
        }


        // In stage 5 the hero cannot pass these tiles in the given directions
        if (canvas.districtIndex == 5) {
            if ((heroTileX == GameData.sizeSmallTile[0] && heroTileY == GameData.sizeSmallTile[1] || heroTileX == GameData.sizeTallTile[0] && heroTileY == GameData.sizeTallTile[1] || heroTileX == GameData.sizeWideTile[0] && heroTileY == GameData.sizeWideTile[1] || heroTileX == GameData.sizeBigTile[0] && heroTileY == GameData.sizeBigTile[1] || heroTileX == GameData.sizeMidTile[0] && heroTileY == GameData.sizeMidTile[1] || heroTileX == GameData.sizeLongTile[0] && heroTileY == GameData.sizeLongTile[1]) && facing == 4) {

                moveX = 0;
                moveY = 0;
            }

            if ((heroTileX == GameData.sizeTinyTile[0] && heroTileY == GameData.sizeTinyTile[1] || heroTileX == GameData.sizeLongTile[0] && heroTileY == GameData.sizeLongTile[1] || heroTileX == GameData.sizeBoxA[0] && heroTileY == GameData.sizeBoxA[1]) && facing == 7) {

                moveX = 0;
                moveY = 0;
            }

            if (heroTileX == GameData.sizeBoxB[0] && heroTileY == GameData.sizeBoxB[1] && (facing == 6 || facing == 7)) {

                moveX = 0;
                moveY = 0;
            }


            // The tall block covers its own tile and the tile above it, for every direction except
            // 6.
            if (heroTileX == GameData.sizeBoxC[0] && (heroTileY == GameData.sizeBoxC[1] || heroTileY == GameData.sizeBoxC[1] - 1) && (facing == 5 || facing == 4 || facing == 7)) {

                moveX = 0;
                moveY = 0;
            }

        }

    }

    /**
     * Applies the move prepared by moveCharacter, and only while active is set. Math.min keeps
     * each axis within one step, and the final clamps keep the position inside 0..map.mapWidth and
     * 0..map.mapHeight.
     */
    private void applyHeroMove() {
        if (!active) {
            return;
        }
        switch (facing) {
            case 4: {
                canvas.heroX -= Math.min(moveX, heroStepX);
                canvas.heroY -= Math.min(moveY, heroStepY);
                break;

            }
            case 5: {
                canvas.heroX -= Math.min(moveX, heroStepX);
                canvas.heroY += Math.min(moveY, heroStepY);
                break;
            }
            case 6: {
                canvas.heroX += Math.min(moveX, heroStepX);
                canvas.heroY += Math.min(moveY, heroStepY);
                break;
            }
            case 7: {
                canvas.heroX += Math.min(moveX, heroStepX);
                canvas.heroY -= Math.min(moveY, heroStepY);
                break;
            }
        }
        if (canvas.heroX < 0) {
            canvas.heroX = 0;
        }
        if (canvas.heroX > map.mapWidth) {
            canvas.heroX = map.mapWidth;
        }
        if (canvas.heroY < 0) {
            canvas.heroY = 0;
        }
        if (canvas.heroY > map.mapHeight) {
            canvas.heroY = map.mapHeight;
        }
    }

    /**
     * Leaves actions 14, 15 and 16 alone; otherwise picks action 2 when the hero sprite is paused
     * and 3 when it is running.
     */
    public final void setHeroState() {
        if (heroSprite != null) {

            if (lastAnimCode == 15 || lastAnimCode == 14 || lastAnimCode == 16) {

                return;
            }

            if (heroSprite.paused) {
                setAnimation(2);
            } else {
                setAnimation(3);
            }
        }
    }


    /**
     * Rebuilds listSprites from the sprites near the view, the NPCs and then the hero, and sorts
     * it by savedY. renderCount and activeCount restart at zero on every call.
     */
    private void collectVisibleSprites() {
        renderCount = 0;
        activeCount = 0;


        for (int i = 0; i < map.spriteCount; ++i) {
            // A map sprite is kept when it lies within one unit beyond the left, right and top
            // of the screen, and within one unit below a bottom edge raised by 32 pixels.
            if (map.objects[i].savedX - canvas.cameraX >= -ScreenConfig.unitWidth && map.objects[i].savedX - canvas.cameraX <= ScreenConfig.screenWidth + ScreenConfig.unitWidth && map.objects[i].savedY - canvas.cameraY >= -ScreenConfig.unitHeight && map.objects[i].savedY - canvas.cameraY <= ScreenConfig.screenHeight - 32 + ScreenConfig.unitHeight) {

                if (map.objects[i].spriteId == 41) {
                    activeIndices[activeCount++] = i;
                    continue;
                }

                if (map.objects[i].spriteId == 38 || map.objects[i].spriteId == 39) {
                    listSprites[renderCount] = map.objects[i];
                    // For spriteId 38 and 39 the sprite's own savedY is overwritten with its
                    // sortY, so it sorts by that value from then on.
                    listSprites[renderCount].savedY = map.objects[i].sortY;
                    ++renderCount;
                    continue;
                }

                listSprites[renderCount++] = map.objects[i];
            }
        }


        // NPCs are added only when canvas.atHome is false, and only when their waypoint lies
        // inside the screen, with no extra margin.
        if (!canvas.atHome) {
            if (npcSprites != null) {
                for (int i = 0; i < npcSprites.length; ++i) {

                    if (npcWaypoint[i] < 0) {
                        continue;
                    }

                    final int x = waypoints[npcWaypoint[i]][0];
                    final int y = waypoints[npcWaypoint[i]][1];
                    if (x - canvas.cameraX >= 0 && x - canvas.cameraX <= ScreenConfig.screenWidth && y - canvas.cameraY >= 0 && y - canvas.cameraY <= ScreenConfig.screenHeight) {
                        listSprites[renderCount] = npcSprites[i];
                        listSprites[renderCount].savedX = x;
                        listSprites[renderCount].savedY = y;
                        ++renderCount;
                    }
                }
            }
        }

        // The hero goes in last with its current position. Because the sort is stable, it stays
        // after any sprite with the same savedY.
        listSprites[renderCount] = heroSprite;        // add player last
        listSprites[renderCount].savedX = canvas.heroX;
        listSprites[renderCount].savedY = canvas.heroY;
        ++renderCount;

        sortByY(listSprites, renderCount);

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
     * Draws up to visibleRows lines starting at scrollOffsets[listId], with an optional cursor
     * beside the row equal to selection[listId]. Anchor values are MIDP Graphics flags.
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
        if (selection[listId] >= scrollOffsets[listId] + maxRows - 1) {
            // Scrolls down by one row when the selection reaches the last visible row and more
            // lines remain below. Example: 10 lines, maxRows 4, offset 0 and selection 3 give
            // offset 1, showing rows 1 to 4.
            if (scrollOffsets[listId] < lines.length - maxRows) {
                ++scrollOffsets[listId];
            }
        } else if (selection[listId] < scrollOffsets[listId] && scrollOffsets[listId] > 0) {
            --scrollOffsets[listId];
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
            GameCanvas.drawText(graphics, 0, lines[scrollOffsets[listId] + j], x, y + j * lineHeight, anchor, false, 0, false);
            if (showCursor && scrollOffsets[listId] + j == selection[listId]) {
                canvas.drawMarker(graphics, cursorX, y + j * lineHeight + 1);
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

        final int lookupIndex = map.lookupIndex((waypoints[npcWaypoint[npc]][0]) / 16, (waypoints[npcWaypoint[npc]][1]) / 16);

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
                rolls[npc] = GameCanvas.randomInt(100, true);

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
                rolls[npc] = GameCanvas.randomInt(100, true);

                if (rolls[npc] > 50) {
                    setNpcAction(npc, 9);
                } else {
                    setNpcAction(npc, 8);
                }

                break;
            }
            case 4: {
                rolls[npc] = GameCanvas.randomInt(100, true);

                if (rolls[npc] > 50) {
                    setNpcAction(npc, 8);
                } else {
                    setNpcAction(npc, 9);
                }

                break;
            }
            case 5: {
                rolls[npc] = GameCanvas.randomInt(100, true);

                if (rolls[npc] > 50) {
                    setNpcAction(npc, 8);
                } else {
                    setNpcAction(npc, 9);
                }

                break;
            }
            case 3: {
                rolls[npc] = GameCanvas.randomInt(100, true);

                if (rolls[npc] > 50) {
                    setNpcAction(npc, 11);
                } else {
                    setNpcAction(npc, 10);
                }

                break;
            }
            case 2: {
                rolls[npc] = GameCanvas.randomInt(100, true);

                if (rolls[npc] > 50) {
                    setNpcAction(npc, 11);
                } else {
                    setNpcAction(npc, 10);
                }
                break;

            }
            case 6: {
                rolls[npc] = GameCanvas.randomInt(100, true);

                if (rolls[npc] > 50) {
                    setNpcAction(npc, 11);
                } else {
                    setNpcAction(npc, 10);
                }

                break;
            }
            case 7: {
                rolls[npc] = GameCanvas.randomInt(100, true);
                if (rolls[npc] > 50) {
                    setNpcAction(npc, 11);
                } else {
                    setNpcAction(npc, 10);
                }

                break;
            }
        }


        // turn back at the map edges
        if (waypoints[npcWaypoint[npc]][0] <= 0) {
            setNpcAction(npc, 11);
        }
        if (waypoints[npcWaypoint[npc]][0] >= map.mapWidth) {
            setNpcAction(npc, 8);
        }
        if (waypoints[npcWaypoint[npc]][1] <= 0) {
            setNpcAction(npc, 9);
        }
        if (waypoints[npcWaypoint[npc]][1] >= map.mapHeight) {
            setNpcAction(npc, 11);
        }

    }

    /**
     * Moves the NPC by npcSpeed on both axes in its stored direction, writing into its waypoint
     * entry. Direction -1 matches no case, so the NPC stays put.
     */
    private void moveNpc(final int npc) {

        // The tile is read before the move, so it describes where the NPC was, not where it lands.
        final int lookupIndex = map.lookupIndex(waypoints[npcWaypoint[npc]][0] / 16, waypoints[npcWaypoint[npc]][1] / 16); // last tile position

        // move npc on screen by direction
        switch (npcFacing[npc]) {

            case 4: {
                waypoints[npcWaypoint[npc]][0] -= npcSpeed;
                waypoints[npcWaypoint[npc]][1] -= npcSpeed;
                break;
            }
            case 5: {
                waypoints[npcWaypoint[npc]][0] -= npcSpeed;
                waypoints[npcWaypoint[npc]][1] += npcSpeed;
                break;
            }
            case 6: {
                waypoints[npcWaypoint[npc]][0] += npcSpeed;
                waypoints[npcWaypoint[npc]][1] += npcSpeed;
                break;
            }
            case 7: {
                waypoints[npcWaypoint[npc]][0] += npcSpeed;
                waypoints[npcWaypoint[npc]][1] -= npcSpeed;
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
                npcFacing[npc] = -1;
                break;
            }
            case 1: {
                if (animatedSprite.paused) {
                    animatedSprite.setActionChecked(1, false);
                } else {
                    animatedSprite.setActionChecked(2, false);
                }
                npcFacing[npc] = -1;
                break;
            }
            case 2: {
                animatedSprite.setActionChecked(1, false);
                npcFacing[npc] = -1;
                break;
            }
            case 3: {
                animatedSprite.setActionChecked(2, false);
                npcFacing[npc] = -1;
                break;
            }
            case 8: {
                animatedSprite.setActionChecked(4, true);
                npcFacing[npc] = 4;
                break;

            }
            case 9: {
                animatedSprite.setActionChecked(5, true);
                npcFacing[npc] = 5;
                break;

            }
            case 10: {
                animatedSprite.setActionChecked(6, true);
                npcFacing[npc] = 6;
                break;

            }
            case 11: {
                animatedSprite.setActionChecked(7, true);
                npcFacing[npc] = 7;
                break;

            }
        }

        // Recorded for every action, including ones no case handles, so a later repeat of that
        // action is skipped.
        npcActions[npc] = action;
    }

    /**
     * States 0 to 3 start the animation with the same number on actionBar. pointerState is
     * stored even for other values, which change no animation.
     */
    private void setPointerState(final int state) {

        // switch the pointer animation only when the state changes
        if (this.pointerState == state) {
            return;
        }

        switch (state) {
            case 0: {
                actionBar.setAction(0, true);
                break;
            }
            case 1: {
                actionBar.setAction(1, true);
                break;
            }
            case 2: {
                actionBar.setAction(2, true);
                break;
            }
            case 3: {
                actionBar.setAction(3, true);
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
        if (action == map.objects[index].actionId) {
            return;
        }

        map.objects[index].setAction(action, true);    // animation start
    }

    /**
     * The image is loaded only while portraitImage is null, so later calls with another mapId keep the
     * first image.
     */
    private void loadPortrait(int npcId) {

        if (portraitImage == null) {

            portraitImage = GameCanvas.imageLoader.loadImage(GameData.girlNames[npcId]);
        }

    }

    /**
     * Chooses a portrait from friendPortraits using canvas.friendIds at the first list's selected
     * row, for values 0 to 5. The slot is a GameData constant minus the base constant used for
     * value 1. The image is set only while cachedImage is null, and other values change nothing.
     */
    private void selectFriendPortrait() {

        switch (canvas.friendIds[selection[0]]) {

            case 0: {
                if (cachedImage == null) {

                    cachedImage = friendPortraits[GameData.npcNancy - GameData.npcJennifer];
                }
                break;

            }
            case 1: {
                if (cachedImage == null) {

                    cachedImage = friendPortraits[GameData.npcJennifer - GameData.npcJennifer];
                }
                break;

            }
            case 2: {
                if (cachedImage == null) {

                    cachedImage = friendPortraits[GameData.npcOzawa - GameData.npcJennifer];
                }
                break;
            }
            case 3: {
                if (cachedImage == null) {

                    cachedImage = friendPortraits[GameData.npcJolie - GameData.npcJennifer];
                }
                break;

            }
            case 4: {
                if (cachedImage == null) {

                    cachedImage = friendPortraits[GameData.npcLily - GameData.npcJennifer];

                }
                break;
            }
            case 5: {
                if (cachedImage == null) {

                    cachedImage = friendPortraits[GameData.npcNikki - GameData.npcJennifer];
                }
                break;

            }
        }
    }

}
