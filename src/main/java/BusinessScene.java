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
 * releaseAll frees. GameCanvas supplies the shared timing, buffers and flags such as musicOn.
 */
public final class BusinessScene {
  private GameCanvas canvas;
  public GameScreen menu;
  /**
   * Screen code whose render, key and tick handlers are active. update assigns it only after the
   * entry method for nextScreen has run.
   */
  public int currentScreen;
  /**
   * Requested screen code. It starts at 40, so the first update runs enterMenu and loading begins.
   * While it is 99, every update also calls menu.leaveState and menu.update.
   */
  public int nextScreen;
  /**
   * The last loading step sets this to 40. renderIntro plays its fade only while it holds 40.
   */
  private int lastState;
  private int lastMenuCode;
  private int[] actionStates;
  /**
   * Number of sprite ids that loadItems writes at step 0. enterMenu sets it to 1, 2, 4 or 5 to
   * match the ids that step writes, so the two places must change together.
   */
  private static int phase = 0;
  /**
   * Progress bar width in pixels; enterMenu sets it to 129. iconY is reused for both the bar row
   * and the label row.
   */
  private static int iconX = 0;
  private static int iconY = 0;
  private static int rowHeight = 0;
  private static int animTimer = 0;
  private static long lastTime = 0L;
  private static int tickCount = 0;
  private static int stepCount = 0;
  private static int roundCount = 0;
  private static int cursorY = 0;
  private static int cursorIndex = 0;
  private static byte taskIndex;
  private static byte flagByte;
  /**
   * Last key handled by onAction. onActionRelease ignores the release of any other key, so
   * releasing an older key cannot reset the current animation.
   */
  private static int lastKeyCode = -1;
  private static boolean active = false;
  /**
   * When true, the next updateTick switches to screen 76 instead of advancing time.
   */
  private static boolean confirmed = false;
  private static int facing = -1;
  /**
   * Multiplier that the constructor uses, together with a division by 1000, to derive offsetX and
   * colCount.
   */
  private static int maxItems = 5;
  private static int offsetX;
  private static int colCount;
  private static int focusIndex = 2;
  public boolean inDialog;
  private SpriteSheet animator;
  public Level map;
  private AnimatedSprite activeSprite;
  private AnimatedSprite[] cursors;
  private AnimatedSprite bgSprite;
  private AnimatedSprite iconSprite;
  private AnimatedSprite leftPanel;
  private AnimatedSprite extraSprite;
  private AnimatedSprite actionBar;
  private AnimatedSprite headerSprite;
  private AnimatedSprite[] listSprites;
  private int[] choiceArr;
  private byte[] choiceFlags;
  private int[][] grid;
  private boolean hasCollect;
  private boolean hasSkip;
  private boolean hasAlert;
  /**
   * Zeroed at loading step 0 and passed as the bound to GameCanvas.randomInt in initChoices.
   */
  private static int entryIndex = 0;
  public int coins;
  public int cursor2;
  public int count;
  private int delta;
  private boolean blinking;
  private byte friendDelta;
  private int menuPosX;
  private int menuPosY;
  private Image[] icons;
  private Image[] backImages;
  private Image[] iconImages;
  private Image background;
  private boolean finished;
  private Image cachedImage = null;
  private String message;
  private String cityName;
  private String msgText;
  private int itemCount2;
  private String[] buyNames;
  private String[] itemCounts;
  private int[][] counts;
  private boolean[] enabledFlags;
  private boolean[] blockedFlags;
  private boolean[] flags;
  private int counterA = 0;
  private int counterB = 0;
  private int delayTicks = 0;
  private int[] baseBonus;
  private boolean active2;
  private byte[] selection;
  private byte[] cursorBytes;
  private byte lastAction = 0;
  private int itemCount = 0;
  private byte choiceIndex = -1;
  private static long startTime;
  private int posX = 0;
  private int menuState = 0;
  private int actionState = 0;
  private int cityIndex = 0;
  private boolean actionPending = false;
  private static byte menuPage;
  private static byte closeHour;
  private byte lastButton = -1;
  private static boolean inited = false;
  public static boolean isLoading = false;
  private static boolean sixHourFlag = false;
  private static boolean hasPending = false;
  private static int costAmount;
  private static int gridH;
  private static int mapW;
  private static int healthDelta;
  private static int tileSize;
  private static byte itemIndex;
  private static int baseX;
  private static int baseY;
  private static int cellSize;
  private static int rowCount;
  private static int colCount2;
  private int listOffset = 0;
  private int[] colorBuf = null;
  private boolean dirty;
  private static boolean lastDraw;
  private static boolean dailyCheckDone = false;
  private static byte curEvent;
  private static byte[] eventBuf;
  private static int bonusLevel;
  public static byte difficulty;
  private int focusedItem = -1;
  private boolean isBuying;
  private boolean fromGame = false;
  private boolean animDone;
  private static byte alertLevel;
  private static int cursor = 0;
  private Image[] icons2;
  private String[] menuLabels;
  private static boolean autoPlay;
  private String backgroundName;
  private Image[] frames;
  private Image newsImage;
  private static int direction;
  private int baseX2;
  private int baseY2;
  private byte cursorX = 0;
  private byte pickCount = 0;
  private boolean busy;
  private int clipX;
  private int clipY;
  private int clipW;
  private int clipH;
  private int renderCount = 0;
  private int activeCount;
  /**
   * Created at the attach step of loadItems with one slot per special entry of the loaded map.
   * Step 0 clears it, so each load sizes it again.
   */
  private int[] activeIndices;

  /**
   * Resets the static fields, because they keep values from earlier instances. Sizes counts with
   * one row per item table, for the four tables. Replaces GameCanvas.recordTable with an empty 10
   * by 6 table. offsetX and colCount scale a metric by maxItems / 1000: with maxItems 5 and a
   * metric of 2000, the result is 10. The visible row count subtracts one line height and 22
   * pixels: a height of 320 and a line height of 20 give 278 / 20 = 13 rows.
   */
  public BusinessScene(GameCanvas canvas) {
    this.canvas = canvas;
    this.currentScreen = 0;
    this.nextScreen = 40;
    this.focusedItem = -1;
    direction = -1;
    taskIndex = -1;
    this.coins = 0;
    this.counterB = 0;
    offsetX = maxItems * ScreenConfig.metrics[4] / 1000;
    colCount = maxItems * ScreenConfig.metrics[2] / 1000;
    this.finished = true;
    this.counts = new int[4][];
    for (int i = 0; i < 4; i++) {
      this.counts[i] = new int[GameData.itemTable[i].length];
    }
    this.enabledFlags = new boolean[4];
    this.blockedFlags = new boolean[4];
    this.flags = new boolean[4];
    lastTime = GameCanvas.playTime;
    tickCount = 0;
    stepCount = 0;
    roundCount = 0;
    cursorY = 0;
    cursorIndex = 0;
    GameCanvas.recordTable = null;
    GameCanvas.recordTable = new byte[10][6];
    startTime = 0L;
    isLoading = false;
    hasPending = false;
    inited = false;
    sixHourFlag = false;
    // Number of text lines that fit on the screen
    GameData.visibleRows = (byte)((ScreenConfig.screenHeight - GameCanvas.lineHeight - 22) / GameCanvas.lineHeight);
  }

  public final void update() {
    // While the menu screen is requested, the menu is left and updated on every call, even when no
    // switch is pending.
    if (this.nextScreen == 99 && this.menu != null) {
      this.menu.leaveState();
      this.menu.update();
    }
    // With no switch pending, nothing below runs, so each entry method runs once per switch rather
    // than every frame.
    if (this.nextScreen == this.currentScreen) {
      return;
    }
    // Entry methods run here while currentScreen still holds the old code. enterMenu and
    // initChoices branch on that old value.
    switch (this.nextScreen) {
    case 40:
      enterMenu();
      break;
    case 41:
      initChoices();
      break;
    case 42:
      showScore();
      break;
    case 43:
      initScreen();
      break;
    case 44:
      beginEvent();
      break;
    case 45:
      enterStage();
      break;
    case 32:
      drawTaskText();
      break;
    case 33:
      enterShop();
      break;
    case 34:
      initGiftLists();
      break;
    case 35:
      resetAndLoadImages();
      break;
    case 36:
      initLayout();
      break;
    case 48:
      enterNews();
      break;
    case 49:
      drawNotice();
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
      initDateScreen();
      break;
    case 64:
      initTrade();
      break;
    case 66:
      initPanel();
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
      showEndScreen();
      break;
    case 74:
      updateStatusText();
      break;
    case 75:
      loadSkill();
      break;
    case 76:
      showDaysText();
      break;
    case 77:
      showStatusWarning();
      break;
    case 78:
      showBlankPrompt();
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
   * switched to it. Screen 99 draws through menu, which must be non-null by then.
   */
  public final void render(Graphics g) {
    switch (this.currentScreen) {
    case 40:
      renderLoading(g);
      break;
    case 41:
      renderIntro(g);
      break;
    case 42:
      drawScoreScreen(g);
      break;
    case 43:
      paintItemTabs(g);
      break;
    case 44:
      drawNews(g);
      break;
    case 45:
      drawStage(g);
      break;
    case 32:
      drawStats(g);
      break;
    case 33:
      drawTabs(g);
      break;
    case 34:
      drawEvent(g);
      break;
    case 35:
      paintResources(g);
      break;
    case 36:
      drawShop(g);
      break;
    case 48:
      drawBackdrop(g);
      break;
    case 49:
      paintScreen(g);
      break;
    case 50:
      paintRestMenu(g);
      break;
    case 51:
      paintMealMenu(g);
      break;
    case 53:
      paintMain(g);
      break;
    case 62:
      drawSlideIn(g);
      break;
    case 63:
      paintInvest(g);
      break;
    case 64:
      drawScreenBase(g);
      break;
    case 66:
      paintPanel(g);
      break;
    case 67:
      paintNegotiate(g);
      break;
    case 68:
      drawBaseLayer(g);
      break;
    case 69:
      paintTask(g);
      break;
    case 72:
      drawOverlay(g);
      break;
    case 73:
      drawClock(g);
      break;
    case 74:
      drawPhases(g);
      break;
    case 75:
      drawTitle(g);
      break;
    case 76:
      paintTradeScreen(g);
      break;
    case 77:
      paintIntro(g);
      break;
    case 78:
      paintTripMenu(g);
      break;
    case 79:
      paintScore(g);
      break;
    case 99:
      this.menu.render(g);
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
      handleResultKey(keyCode);
      break;
    case 43:
      handleTabKey(keyCode);
      break;
    case 45:
      handleKey(keyCode);
      break;
    case 32:
      handleSoftKey(keyCode);
      break;
    case 33:
      handleShopKey2(keyCode);
      break;
    case 34:
      moveSelection(keyCode);
      break;
    case 35:
      handleKey2(keyCode);
      break;
    case 36:
      handleNavigation(keyCode);
      break;
    case 48:
      handleAction(keyCode);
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
      handleKeyAction(keyCode);
      break;
    case 62:
      handleDigitKey(keyCode);
      break;
    case 63:
      handleKeyAction3(keyCode);
      break;
    case 64:
      onNavigate(keyCode);
      break;
    case 66:
      handleNavKey(keyCode);
      break;
    case 67:
      handleKeyAction2(keyCode);
      break;
    case 68:
      handleConfirmKey(keyCode);
      break;
    case 69:
      handleMenuKey(keyCode);
      break;
    case 72:
      handleShopKey(keyCode);
      break;
    case 73:
      handleEndKey(keyCode);
      break;
    case 74:
      handleStatusKey(keyCode);
      break;
    case 75:
      handleSkillKey(keyCode);
      break;
    case 76:
      handleBackKey(keyCode);
      break;
    case 77:
      handleStartKey(keyCode);
      break;
    case 78:
      handleMoneyKey(keyCode);
      break;
    case 79:
      onConfirm(keyCode);
      break;
    case 99:
      this.menu.handleKey(keyCode);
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
      handleStageRelease(keyCode);
      break;
    }
  }

  /**
   * Runs one logic step for the current screen. On screen 40 each call advances loading by one
   * step, and on screen 41 each call advances play time by one tick. The rate of these calls
   * therefore sets both the loading speed and the game speed.
   */
  public final void onPointerUp() {
    switch (this.currentScreen) {
    case 32:
      break;
    case 40:
      loadItems();
      break;
    case 41:
      updateTick();
      break;
    case 43:
      slideUp();
      break;
    case 44:
      completeEvent();
      break;
    case 45:
      update2();
      break;
    case 50:
      updateRest();
      break;
    case 51:
      updateMeal();
      break;
    case 99:
      this.menu.tickLogic();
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
      leaveShop();
      break;
    case 34:
      clearSelections();
      break;
    case 35:
      releaseResources();
      break;
    case 36:
      releaseAssets2();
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
      endEvent();
      break;
    case 45:
      break;
    case 48:
      break;
    case 49:
      break;
    case 50:
      startRest();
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
      leaveDateScreen();
      break;
    case 64:
      releaseData();
      break;
    case 66:
      break;
    case 67:
      releaseImages();
      break;
    case 68:
      break;
    case 69:
      break;
    case 72:
      break;
    case 73:
      releaseImages2();
      break;
    case 74:
      releaseStatusImages();
      break;
    case 75:
      disposeSkill();
      break;
    case 99:
      this.menu.leaveState();
    }
  }

  /**
   * Shuffles screenBg1 and, only when arriving from screen 40, makes two random picks. It sets
   * optionValue to -12 to start the fade in renderIntro, and clears musicOn so updateTick and
   * onAction wait until that fade ends.
   */
  private final void initChoices() {
    GameCanvas.wasLoaded = true;
    this.canvas.shuffle(GameData.screenBg1);
    if (this.currentScreen == 40) {
      this.canvas.optionValue = -12;
      GameCanvas.musicOn = false;
      this.choiceArr[0] = GameCanvas.randomInt(entryIndex, true);
      this.choiceArr[1] = GameCanvas.randomInt(entryIndex, true);
      // A second pick equal to the first is drawn again once.
      if (this.choiceArr[1] == this.choiceArr[0]) {
        this.choiceArr[1] = GameCanvas.randomInt(entryIndex, true);
      }
      animTimer = 0;
      this.msgText = null;
    }
  }

  /**
   * Composes the frame in the canvas back buffer in a fixed order: scene, listed sprites in list
   * order, HUD, then an optional fade. Finally it copies the buffer to the screen.
   */
  private void renderIntro(Graphics g) {
    updateAll2();
    drawScene(this.canvas.bufferGraphics, 0);
    for (int i = 0; i < this.renderCount; i++) {
      // Any entry with id 1 to 4 triggers drawPlayerSprites at that point in the list, so player
      // drawing is layered among the other sprites.
      if ((this.listSprites[i].spriteId == 1) || (this.listSprites[i].spriteId == 2) || (this.listSprites[i].spriteId == 3) || (this.listSprites[i].spriteId == 4)) {
        drawPlayerSprites(this.canvas.bufferGraphics);
      }
      else if ((this.listSprites[i].spriteId == 7) || (this.listSprites[i].spriteId == 9)) {
        // Ids 7 and 9 are drawn at their saved coordinates shifted by the canvas offsets. Other
        // sprites carry their own position and get only the negated offset.
        this.listSprites[i].paint(this.canvas.bufferGraphics, this.listSprites[i].savedX - this.canvas.unusedInt2, this.listSprites[i].savedY - this.canvas.unusedInt);
      } else {
        this.listSprites[i].paint(this.canvas.bufferGraphics, -this.canvas.unusedInt2, -this.canvas.unusedInt);
        if ((this.listSprites[i].spriteId == 12) || (this.listSprites[i].spriteId == 13)) {
          // After painting, ids 12 and 13 have their action set to their hitH value.
          this.listSprites[i].setAction(this.listSprites[i].hitH, false);
        }
      }
    }
    drawHud(this.canvas.bufferGraphics);
    // optionValue climbs from -12 by one per frame, and frames at -11 to -1 draw a wipe. When it
    // reaches 0, musicOn is set and the method returns before copying the buffer, so that one
    // frame leaves the screen unchanged.
    if ((this.lastState == 40) && (this.canvas.optionValue < 0)) {
      this.canvas.optionValue += 1;
      if (this.canvas.optionValue == 0) {
        GameCanvas.musicOn = true;
        return;
      }
      GameCanvas.clipWipe(this.canvas.bufferGraphics, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight, this.canvas.optionValue);
    }
    g.drawImage(this.canvas.bufferImage, 0, 0, 0);
    // The message is drawn in white (16777215) only when input is enabled, an action is pending
    // and text exists.
    if ((GameCanvas.musicOn) && (this.actionPending) && (this.msgText != null)) {
      GameCanvas.drawText(g, 16777215, this.msgText, ScreenConfig.centerX, ScreenConfig.screenHeight - 40 - 20 + 3, 17, false, 0, false);
    }
  }

  /**
   * Advances game time by one tick, then runs the per-tick rules in a fixed order. It does nothing
   * until the fade sets musicOn, and the confirmed flag diverts to screen 76 before time moves.
   */
  private void updateTick() {
    if (!GameCanvas.musicOn) {
      return;
    }
    if (confirmed) {
      this.nextScreen = 76;
      return;
    }
    this.canvas.frameUpdate((byte)1);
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
    checkTrialEnd();
    updateTimeBand();
    grantMilestoneRewards();
    updateCycleBonuses();
    checkSpecialDay();
    updateSprites();
  }

  /**
   * Maps paired key codes to movement animations: 2/12 to 11, 4/14 to 8, 6/16 to 10, and 8/18 to
   * 9. onActionRelease maps the same keys to 0, 2, 3 and 1. All keys are ignored until musicOn is
   * set.
   */
  private final void onAction(int action) {
    if (!GameCanvas.musicOn) {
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
      // With hasSaved, the three flags are checked in order and each later match overwrites
      // nextScreen. Screen 72 therefore wins over 51, and 51 over 50. Screen 72 also requires a
      // level after the current one in jackpotValues.
      if (this.canvas.hasSaved) {
        if (this.hasCollect) {
          this.nextScreen = 50;
        }
        if (this.hasSkip) {
          this.nextScreen = 51;
        }
        if ((this.hasAlert) && (GameCanvas.levelIndex + 1 < GameData.jackpotValues.length)) {
          this.nextScreen = 72;
        }

      }
      else if (checkSpecialZone()) {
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
   * the map and the animator, and sets phase to the number of sprite ids loadItems will load. It
   * then starts a 12-level fade with musicOn cleared, so loading waits for the fade.
   */
  private final void enterMenu() {
    this.inDialog = false;
    this.fromGame = false;
    this.actionPending = false;
    // Coming from screen 45 clears hasSaved and cycle and sets fromGame, which later makes loading
    // set a 385 by 288 dialog size. Coming from screen 99 sets inDialog.
    if (this.currentScreen == 45) {
      this.canvas.hasSaved = false;
      this.canvas.cycle = 0;
      this.fromGame = true;
    } else if (this.currentScreen == 99) {
      this.inDialog = true;
    }
    iconX = 129;
    if (this.cursors == null) {
      this.cursors = new AnimatedSprite[2];
    }
    if (this.baseBonus == null) {
      this.baseBonus = new int[24];
    }
    if (eventBuf != null) {
      eventBuf = new byte[6];
    }
    bonusLevel = GameData.jackpotValues[GameCanvas.levelIndex];
    if (this.map == null) {
      this.map = new Level();
    }
    if (this.animator == null) {
      this.animator = new SpriteSheet();
    }
    // An existing canvas character is reused. Otherwise a sprite with id selectedTrack + 1 is
    // created, and loadItems then loads that id too.
    if (this.canvas.characters != null) {
      if (this.activeSprite == null) {
        this.activeSprite = this.canvas.characters[this.canvas.selectedTrack];
      }
    } else if (this.activeSprite == null) {
      this.activeSprite = new AnimatedSprite((short)(this.canvas.selectedTrack + 1));
    }
    if (this.headerSprite == null) {
      this.headerSprite = new AnimatedSprite((short)40);
    }
    iconY = ScreenConfig.centerY - 10;
    this.canvas.sequenceIndex = 0;
    if (this.menu != null) {
      this.menu = null;
    }
    // With hasSaved, the cursor and action bar sprites are released, and phase becomes 1 or 2 to
    // match the one or two ids loadItems writes. Otherwise phase 4 or 5 covers ids 7, 9, 37 and
    // 40, plus the track sprite when it is loaded here.
    if (this.canvas.hasSaved) {
      if (this.cursors != null) {
        for (int i = 0; i < this.cursors.length; i++) {
          if (this.cursors[i] != null) {
            this.cursors[i].release();
          }
        }

      }
      this.cursors = null;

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
      if (this.cursors != null) {
        for (int i = 0; i < this.cursors.length; i++) {
          if (this.cursors[i] != null) {
            this.cursors[i].release();
          }
          // Cursor ids are 7 + i * 2, giving 7 and 9, the same ids written at loading step 0.
          this.cursors[i] = new AnimatedSprite((short)(7 + i * 2));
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
    this.canvas.optionValue = 12;
    this.canvas.prepareTransition();
    GameCanvas.musicOn = false;
  }

  /**
   * Plays the fade while optionValue is positive, then draws a loading bar whose clip width
   * follows sequenceIndex. When the fade reaches 0, it resets sequenceIndex and sets musicOn, so
   * loadItems begins at step 0.
   */
  private final void renderLoading(Graphics g) {
    if (this.canvas.optionValue > 0) {
      g.drawImage(this.canvas.bufferImage, 0, 0, 0);
      this.canvas.sequenceIndex += 1;
      GameCanvas.clipWipe(g, 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight, this.canvas.optionValue);
      if (this.canvas.sequenceIndex % 2 == 0) {
        this.canvas.optionValue -= 1;
      }
      if (this.canvas.optionValue == 0) {
        this.canvas.sequenceIndex = 0;
        GameCanvas.musicOn = true;
      }
    } else {
      this.canvas.drawBackground(g, this.canvas.bgOffsetX1, this.canvas.bgOffsetY1, true);
      iconY = ScreenConfig.centerY - 10;
      g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
      g.setColor(0);
      g.drawRoundRect(ScreenConfig.centerX - iconX / 2, iconY, iconX, 10, 10, 40);

      // Progress bar: clip width grows with the loading step
      g.setClip(ScreenConfig.centerX - iconX / 2, iconY, this.canvas.sequenceIndex * iconX / (this.canvas.sequenceLength + GameData.mapNames.length + 4 + GameData.statusNames.length + GameData.menuNames.length), 40);
      // The bar's clip is sequenceIndex over a total that equals loadItems' final step. With 18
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
  private final void loadItems()
  {
    // frameUpdate runs on every call, including during the fade while musicOn is still false.
    this.canvas.frameUpdate((byte)2);
    if (!GameCanvas.musicOn) {
      return;
    }

    int step;

    // Let L = sequenceLength, and M, S, N the lengths of mapNames, statusNames and menuNames. Step
    // 0 loads sprites. Steps 1 to L check images, and L+1 to L+M do nothing here. L+M+1 loads the
    // map and L+M+2 attaches sprites. The next S steps load icons and the next N load backImages.
    // Then waypoints are set up, and the hand-off happens at L+M+4+S+N.
    if ((step = this.canvas.sequenceIndex) == 0) {
      // Sized by phase, which enterMenu set to the exact count of ids written below.
      short[] bmaNames = new short[phase];
      entryIndex = 0;
      this.grid = null;
      if (!this.canvas.hasSaved) {
        bmaNames[0] = 7;
        bmaNames[1] = 9;
        bmaNames[2] = 37;
        bmaNames[3] = 40;
        if (this.canvas.characters == null)
        {
          bmaNames[4] = (short)(this.canvas.selectedTrack + 1);
        }
        if (this.choiceArr == null) {
          this.choiceArr = new int[2];
        }
        if (this.choiceFlags == null) {
          this.choiceFlags = new byte[2];
        }
        if (this.actionStates == null) {
          this.actionStates = new int[2];
        }
        for (int i = 0; i < this.actionStates.length; i++) {
          this.actionStates[i] = 0;
          this.choiceFlags[i] = -1;
        }
      } else {
        bmaNames[0] = 40;
        if (this.canvas.characters == null)
        {
          bmaNames[1] = (short)(this.canvas.selectedTrack + 1);
        }
        // cycle 5 selects which levelNames entry is loaded at step L+M+1.
        this.canvas.cycle = 5;
      }

      this.animator.load(phase, bmaNames, (byte)0);
      this.activeIndices = null;
      // From here on, every step boundary depends on this loaded sprite count.
      this.canvas.sequenceLength = this.animator.count;
    }
    else if (step <= this.canvas.sequenceLength) {
      // These per-image steps do work only without hasSaved; with hasSaved they just advance the
      // counter.
      if (!this.canvas.hasSaved)
        this.animator.hasImage(step - 1);
    }
    else if (step >= this.canvas.sequenceLength + GameData.mapNames.length + 1) {
      if (step == this.canvas.sequenceLength + GameData.mapNames.length + 1) {
        this.map.load(GameData.levelNames[this.canvas.cycle]);
        this.map.setFlag(0, false);
        if (this.icons == null) {
          this.icons = new Image[GameData.statusNames.length];
        }
      } else if (step == this.canvas.sequenceLength + GameData.mapNames.length + 2) {
        if (this.activeIndices == null) {
          this.activeIndices = new int[this.map.specialCount];
        }
        if (this.headerSprite != null)
          this.headerSprite.attach(this.animator);
        if ((this.canvas.characters == null) && (this.activeSprite != null))
        {
          this.activeSprite.attach(this.animator);
        }if (!this.canvas.hasSaved) {
          for (int i = 0; i < this.cursors.length; i++) {
            if (this.cursors[i] != null)
              this.cursors[i].attach(this.animator);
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
        if (this.backImages == null) {
          this.backImages = new Image[GameData.menuNames.length];
        }

        // Also counts down. With N=2, index is 16, so steps 15 and 16 load backImages[1] and
        // backImages[0]. Only slot 0 appends selectedTrack to its name.
        int index = this.canvas.sequenceLength + GameData.mapNames.length + 2 + GameData.statusNames.length + GameData.menuNames.length;
        if (this.backImages[(index - step)] == null)
          if (index - step == 0) {
            this.backImages[(index - step)] = GameCanvas.imageLoader.loadImage(GameData.menuNames[(index - step)] + this.canvas.selectedTrack);
          } else
            this.backImages[(index - step)] = GameCanvas.imageLoader.loadImage(GameData.menuNames[(index - step)]);
      }
      else if (step == this.canvas.sequenceLength + GameData.mapNames.length + 3 + GameData.statusNames.length + GameData.menuNames.length) {
        // Relies on the map loaded at step L+M+1: the list gets 10 slots plus the map's sprites
        // that are not special.
        initWaypoints();
        this.listSprites = null;
        this.listSprites = new AnimatedSprite[10 + this.map.spriteCount - this.map.specialCount];

        if (this.fromGame) {
          this.canvas.dialogWidth = 385;
          this.canvas.dialogHeight = 288;
        }

      }
      else if (step == this.canvas.sequenceLength + GameData.mapNames.length + 4 + GameData.statusNames.length + GameData.menuNames.length) {
        // This final step equals the progress bar's total, so the bar is full when the screen
        // switches. lastState 40 enables the fade in renderIntro. Saved games go to screen 45 and
        // others to 41.
        setHeroState();
        this.lastState = 40;
        if (this.canvas.hasSaved)
          this.nextScreen = 45;
        else
          this.nextScreen = 41;
      }
    }
    // Advanced on every call once musicOn is set, including the steps that do no work.
    this.canvas.sequenceIndex += 1;
  }

  /**
   * Releases sprites, the animator and the map, and drops image arrays and tables, so the next
   * visit to screen 40 rebuilds them; activeSprite and headerSprite stay. exitState calls this
   * when screen 41 is left for screen 99.
   */
  public final void releaseAll() {
    if (this.map != null) this.map.release();
    this.map = null;
    if (this.cursors != null) {
      for (int i = 0; i < this.cursors.length; i++) {
        if (this.cursors[i] != null)
          this.cursors[i].release();
      }
    }
    this.cursors = null;

    if (this.actionBar != null) this.actionBar.release();
    this.actionBar = null;
    if (this.bgSprite != null) this.bgSprite.release();
    this.bgSprite = null;

    this.actionStates = null;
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
    if (this.backImages != null) {
      for (int i = 0; i < this.backImages.length; i++) {
        if (this.backImages[i] != null)
          this.backImages[i] = null;
      }
    }
    this.backImages = null;
    this.cursorBytes = null;
    this.colorBuf = null;
    this.grid = null;

    if (this.icons2 != null) {
      for (int i = 0; i < this.icons2.length; i++) {
        if (this.icons2[i] != null)
          this.icons2[i] = null;
      }
    }
    this.icons2 = null;

    this.choiceArr = null;
    this.choiceFlags = null;
    this.activeIndices = null;
    if (this.menuLabels != null) {
      for (int i = 0; i < this.menuLabels.length; i++) {
        this.menuLabels[i] = null;
      }
    }
    this.menuLabels = null;
    this.counts = null;
    this.enabledFlags = null;
    this.baseBonus = null;
    this.selection = null;
    // eventBuf is static, so clearing it affects every instance.
    eventBuf = null;
    this.listSprites = null;
  }

}
