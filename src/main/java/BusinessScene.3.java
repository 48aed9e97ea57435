/*
 * Drives two menu screens on a GameCanvas: a two-tab list of supply items and gifts, and a friend
 * screen where the player views a profile, chats, gives gifts and asks for dates. initShop or
 * resetAndLoadImages must run first, because they allocate the hasImage selection array that the
 * paint and key methods index; clearSelections drops it again. Paint methods read the canvas lists
 * and the state held in animTimer. Key methods change selections, canvas stats and save slots, and
 * signal leaving by writing nextScreen. animTimer, blinkTimer and lastTime are static, so every
 * instance shares them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BusinessScene
{
  private GameCanvas canvas;
  /**
   * Only the back key writes this, when it leaves either screen: 45 if canvas.hasSaved is set,
   * otherwise 41. Nothing here clears it.
   */
  public int nextScreen;
  /**
   * Static state selector. The tab screen draws and accepts moves only while it is 0. The friend
   * screen uses it as the state number listed above paintScreen, and it becomes -1 after backing
   * out of the friend list.
   */
  private static int animTimer = 0;
  /**
   * Layout scratch values shared by all paints and reassigned at the start of each one, so their
   * values between paints carry no meaning.
   */
  private static int xL = 0;
  private static int yL = 0;
  private static int fontHeightL = 0;
  /**
   * Counts paints while a chat, gift or date result is on screen; the key handler resets it to 0
   * when a result starts.
   */
  private static int blinkTimer = 0;
  /**
   * Time stamp compared with the per-friend times in canvas.ownedTimes and ownedValues and used as
   * the base for date scheduling; being static, every instance reads the same value.
   */
  private static long lastTime = 0L;
  private static int tickCount = 0;
  private static int stepCount = 0;
  private static int delayCount = 0;
  public int cursor2;
  /**
   * True while a chat, gift or date result is being shown; while set, the key handler blocks
   * selection moves in those states.
   */
  private boolean blinking;
  /**
   * Friendship change from the last chat or gift, kept for display; in the gift state its sign
   * picks the arrow direction.
   */
  private byte friendDelta;
  private Image cachedImage = null;
  private String message;
  /**
   * Display strings for the current list: shop or gift names on the tab screen, friend names on
   * the friend screen.
   */
  private String[] buyNames;
  /**
   * Second column of the shop tab (item ids as text), or the gift list with counts on the friend
   * screen.
   */
  private String[] buyItems;
  private int selectionMark = 0;
  /**
   * Two selection indexes. On the tab screen there is one per tab, indexed by GameCanvas.cursor1.
   * On the friend screen slot 0 is the chosen friend and slot 1 is the row in the current submenu.
   */
  private byte[] hasImage;
  private byte[] qtyForImage;
  private int itemCount = 0;
  public static byte difficulty;
  private boolean isShop;
  private Image[] frames;

  /**
   * Puts the tab screen on its first tab with both selections at 0. It builds the shop columns
   * from the canvas's parallel arrays shopItemKinds, shopItemCounts and shopItemIds, which must be
   * the same length. With no shop kinds, both columns stay null and itemCount stays 0.
   */
  private final void initShop()
  {
    // The pointer starts near the bottom-right corner, 20 pixels in from the right edge and 30 up
    // from the bottom.
    GameCanvas.pointer.moveTo(ScreenConfig.screenWidth - 20, ScreenConfig.screenHeight - 30);
    this.hasImage = null;
    this.hasImage = new byte[2];
    this.qtyForImage = null;
    this.qtyForImage = new byte[2];
    animTimer = 0;
    GameCanvas.cursor1 = 0;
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
        // For example, a kind of 3 with a count of 5 becomes the name at Texts.itemNames[3]
        // followed by " x5".
        this.buyNames[i] = new StringBuffer().append(Texts.itemNames[this.canvas.shopItemKinds[i]]).append(" x").append(this.canvas.shopItemCounts[i]).toString();
        this.buyItems[i] = new StringBuffer().append(this.canvas.shopItemIds[i]).toString();
      }
    }
  }

  /**
   * Draws the tab screen only while animTimer is 0. GameCanvas.cursor1 picks the tab and also
   * resets isShop on every frame, so drawTabs highlights the tab actually shown.
   */
  private final void paintItemTabs(Graphics graphics)
  {
    this.canvas.drawFrame(graphics, 0, 0, true);
    xL = 0;
    yL = 29;
    fontHeightL = 22;
    if (animTimer == 0)
    {
      xL = 24;
      fontHeightL = 20;
      boolean firstTab;
      if (GameCanvas.cursor1 == 0)
      {
        firstTab = true;
        this.isShop = true;
      }
      else
      {
        firstTab = false;
        this.isShop = false;
      }

      this.canvas.drawTabs(graphics, 0, 0, this.isShop, "物资", "礼物", firstTab, "商品", Texts.shopTitles[0]);
      if (GameCanvas.cursor1 == 0)
      {
        // The shop tab draws names and ids as two columns 100 pixels apart with identical row
        // arguments so their rows line up, showing one row fewer than visibleRows.
        drawScrollList(graphics, this.buyNames, xL, yL + 22 + 3, fontHeightL, 0, GameCanvas.cursor1, true, true, (byte)(GameData.visibleRows - 1));
        drawScrollList(graphics, this.buyItems, xL + 100, yL + 22 + 3, fontHeightL, 0, GameCanvas.cursor1, false, true, (byte)(GameData.visibleRows - 1));
        if (this.canvas.shopItemKinds != null)
        {
          // The first drawCursor argument is 1 only when the tab has a list to act on.
          this.canvas.drawCursor(graphics, 1, 1);
          return;
        }
        this.canvas.drawCursor(graphics, 0, 1);
        return;
      }
      if (GameCanvas.cursor1 == 1)
      {
        // The gift tab reuses buyNames, which moveSelection refills with gift names when switching
        // to this tab.
        drawScrollList(graphics, this.buyNames, ScreenConfig.centerX, yL, fontHeightL, 0, GameCanvas.cursor1, true, false, GameData.visibleRows);
        if (this.canvas.itemStack != null)
        {
          this.canvas.drawCursor(graphics, 1, 1);
          return;
        }
        this.canvas.drawCursor(graphics, 0, 1);
      }
    }
  }

  /**
   * Key handler for the tab screen. Left and right move GameCanvas.cursor1 between tabs 0 and 1
   * and rebuild the list for the tab reached. Up and down move that tab's entry in hasImage, and
   * key 3 leaves the screen.
   */
  private final void moveSelection(int key)
  {
    switch (key)
    {
    case 2:
    case 12:
      // Stops at the first entry; the selection never wraps.
      if ((animTimer == 0) && (this.hasImage[GameCanvas.cursor1] > 0))
        this.hasImage[GameCanvas.cursor1] -= 1;
      break;
    case 3:
      // The back key exits only with animTimer at 0; for any other value it first returns
      // animTimer to 0.
      if (animTimer == 0)
      {
        if (this.canvas.hasSaved)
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
        if (GameCanvas.cursor1 > 0)
          GameCanvas.cursor1 -= 1;
        if (GameCanvas.cursor1 == 0)
        {
          // Same rebuild as in initShop, so counts that changed since then show up.
          this.buyNames = null;
          this.buyItems = null;
          if (this.canvas.shopItemKinds != null)
          {
            this.itemCount = this.canvas.shopItemKinds.length;
            this.buyNames = new String[this.itemCount];
            this.buyItems = new String[this.itemCount];
            for (int i = 0; i < this.itemCount; i++)
            {
              this.buyNames[i] = new StringBuffer().append(Texts.itemNames[this.canvas.shopItemKinds[i]]).append(" x").append(this.canvas.shopItemCounts[i]).toString();
              this.buyItems[i] = new StringBuffer().append(this.canvas.shopItemIds[i]).toString();
            }
          }
        }
      }
      break;
    case 16:
    case 6:
      if (animTimer == 0)
      {
        if (GameCanvas.cursor1 < 1)
          GameCanvas.cursor1 += 1;
        if (GameCanvas.cursor1 == 1)
        {
          // Only buyNames is replaced; buyItems keeps the shop ids, which the gift tab never
          // draws.
          this.buyNames = null;
          if (this.canvas.itemStack != null)
          {
            this.itemCount = this.canvas.itemStack.length;
            this.buyNames = new String[this.itemCount];
            for (int i = 0; i < this.itemCount; i++)
              this.buyNames[i] = new StringBuffer().append(Texts.giftNames[this.canvas.itemStack[i]]).append(" x").append(this.canvas.itemStackCounts[i]).toString();
          }
        }
      }
      break;
    case 18:
    case 8:
      if (animTimer == 0)
      {
        if (GameCanvas.cursor1 == 0)
        {
          if (this.canvas.shopItemKinds != null)
          {
            // Bounded by the last index of the tab's list: with 4 shop kinds, the selection stops
            // at 3.
            if (this.hasImage[GameCanvas.cursor1] < this.canvas.shopItemKinds.length - 1)
            {
              byte[] cursors = this.hasImage;
              int i = GameCanvas.cursor1;
              cursors[i] = (byte)(cursors[i] + 1);
            }
          }
        }
        else if ((GameCanvas.cursor1 == 1) && (this.canvas.itemStack != null) && (this.hasImage[GameCanvas.cursor1] < this.canvas.itemStack.length - 1))
        {
          byte[] cursors = this.hasImage;
          int i = GameCanvas.cursor1;
          cursors[i] = (byte)(cursors[i] + 1);
        }
      }
      break;
    }
  }

  /**
   * Afterwards hasImage is null, so key handling and the profile paint fail until initShop or
   * resetAndLoadImages runs again.
   */
  private final void clearSelections()
  {
    this.hasImage = null;
    this.qtyForImage = null;
    this.buyNames = null;
    this.buyItems = null;
  }

  /**
   * Prepares the friend screen: state 0, both selections at 0, and header and subtitle cleared.
   * Friend names come from column 0 of the Texts.friendInfo row picked by each entry of
   * canvas.ownedCounts, and the gift list with counts comes from canvas.itemStack. Six frames load
   * from consecutive GameData.imageIds entries starting at friendImageBase.
   */
  private final void resetAndLoadImages()
  {
    animTimer = 0;
    this.hasImage = null;
    this.hasImage = new byte[2];
    this.qtyForImage = null;
    this.qtyForImage = new byte[2];
    GameCanvas.cursor1 = 0;
    this.message = null;
    this.cachedImage = null;
    this.canvas.setHeader(null, 185, 40);
    this.canvas.setSubtitle(null);
    this.itemCount = 0;
    this.buyNames = null;
    this.buyItems = null;
    if (this.canvas.ownedCounts != null)
    {
      this.itemCount = this.canvas.ownedCounts.length;
      this.buyNames = new String[this.itemCount];
      for (int i = 0; i < this.itemCount; i++)
        this.buyNames[i] = Texts.friendInfo[this.canvas.ownedCounts[i]][0];
    }
    if (this.canvas.itemStack != null)
    {
      this.buyItems = new String[this.canvas.itemStack.length];
      for (int i = 0; i < this.canvas.itemStack.length; i++)
        this.buyItems[i] = new StringBuffer().append(Texts.giftNames[this.canvas.itemStack[i]]).append("   x ").append(this.canvas.itemStackCounts[i]).toString();
    }
    int i = GameData.friendImageBase;
    this.frames = new Image[6];
    // With friendImageBase at 10, this loads imageIds[10] through imageIds[15].
    for (int k = 0; k < 6; k++)
      this.frames[k] = GameCanvas.imageLoader.loadImage(GameData.imageIds[(k + i)]);
  }

  // States: 0 friend list, 1 friend menu, 2 profile, 4 chat, 5 gift, 6 date, 7 and 8 notices.
  private final void paintScreen(Graphics graphics)
  {
    // Every state redraws the frame first and then its own panel. The shared xL, yL and
    // fontHeightL are reassigned per state before use.
    this.canvas.drawFrame(graphics, 0, 0, true);
    xL = 25;
    yL = 15;
    fontHeightL = 20;
    if (animTimer == 0)
    {
      xL = 25;
      yL = 15;
      fontHeightL = 20;
      this.canvas.drawPanel(graphics, xL, yL, ScreenConfig.screenWidth - 2 * xL, GameData.layoutOffsetC, 7);
      this.canvas.fillPanel(graphics, 1434550981, xL + 3, yL + 9, ScreenConfig.screenWidth - 2 * (xL + 3), 20, 6);
      GameCanvas.drawText(graphics, 0, "好友列表", ScreenConfig.centerX, yL + 10, 17, false, 0, false);
      // itemCount follows the live friend count, while the names drawn come from buyNames as built
      // in resetAndLoadImages.
      if (this.canvas.ownedCounts != null)
        this.itemCount = this.canvas.ownedCounts.length;
      drawScrollList(graphics, this.buyNames, ScreenConfig.centerX, yL + fontHeightL + 10, fontHeightL, 17, animTimer, true, true, GameData.visibleRows);
    }
    else if (animTimer == 1)
    {
      xL = 25;
      yL = 25;
      fontHeightL = GameCanvas.lineHeight;
      this.canvas.drawPanel(graphics, xL, yL, ScreenConfig.screenWidth - 2 * xL, ScreenConfig.screenHeight - yL * 2, 7);
      drawScrollList(graphics, Texts.friendMenu, xL + 20, yL + 15, 20, 0, animTimer, true, true, GameData.visibleRows);
      this.canvas.drawCursor(graphics, 0, 1);
    }
    else if (animTimer == 2)
    {
      xL = 7;
      yL = 6;
      fontHeightL = GameCanvas.lineHeight;
      this.canvas.fillPanel(graphics, 16777215, xL, yL, ScreenConfig.screenWidth - xL * 2, 180, 0);
      if (this.cachedImage != null)
      {
        xL += 4;
        yL += 4;
        this.canvas.fillPanel(graphics, 1434550981, xL, yL, this.cachedImage.getWidth() + 4, this.cachedImage.getHeight() + 4, 6);
        graphics.drawImage(this.cachedImage, xL + 4, yL + 4, 0);
      }

      // Each label is paired with the same column of the chosen friend's Texts.friendInfo row. All
      // labels but the last go right of the photo at row i; the last goes below it at row i + 2.
      for (int i = 0; i < Texts.infoLabels.length; i++)
      {
        if (i == Texts.infoLabels.length - 1)
        {
          GameCanvas.drawText(graphics, 0, new StringBuffer().append(Texts.infoLabels[i]).append(":   ").append(Texts.friendInfo[this.canvas.ownedCounts[this.hasImage[0]]][i]).toString(), xL + 5, yL + (i + 2) * fontHeightL, 0, false, 0, false);
          continue;
        }

        GameCanvas.drawText(graphics, 0, new StringBuffer().append(Texts.infoLabels[i]).append(":   ").append(Texts.friendInfo[this.canvas.ownedCounts[this.hasImage[0]]][i]).toString(), xL + this.cachedImage.getWidth() + 5, yL + i * fontHeightL, 0, false, 0, false);
      }
      // Two rows of five bars, each bar holding ten points of the friendship value.
      int[] friendBars = new int[5];
      int[] closeBars = new int[5];
      // i is the number of full first-row bars, and j counts full second-row bars, which only fill
      // above 50. With value 73 the first row is 100,100,100,100,100 and the second
      // 100,100,30,0,0. With value 34 the first row is 100,100,100,40,0, j is -1, and the second
      // row stays empty.
      int i = this.canvas.ownedIds[this.hasImage[0]] / 10;
      int j = (this.canvas.ownedIds[this.hasImage[0]] - 50) / 10;
      for (int k = 0; k < 5; k++)
      {
        if (k < i)
          friendBars[k] = 100;
        else if (k == i)
          friendBars[k] = (this.canvas.ownedIds[this.hasImage[0]] % 10 * 10);
        else
          friendBars[k] = 0;
        if (j >= 0)
        {
          if (k < j)
            closeBars[k] = 100;
          else if (k == j)
            closeBars[k] = ((this.canvas.ownedIds[this.hasImage[0]] - 50) % 10 * 10);
          else
            closeBars[k] = 0;
        }
        else
          closeBars[k] = 0;
        this.canvas.drawBar(graphics, xL + 4 + this.cachedImage.getWidth() + k * 12, yL + 2 * fontHeightL, friendBars[k]);
        // The second row sits one line lower and two bar widths (24 pixels) further right than the
        // first.
        this.canvas.drawBar(graphics, xL + 4 + this.cachedImage.getWidth() + (k + 2) * 12, yL + 3 * fontHeightL, closeBars[k]);
      }
      graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
      this.canvas.fillPanel(graphics, 1434550981, xL, yL + (Texts.infoLabels.length + 2) * fontHeightL, ScreenConfig.screenWidth - xL * 2, 68, 6);
      // Column 0 of the friend's save slot holds a place index, or -1 when no date is booked.
      // Columns 3 and 4 are stored zero-based and shown plus one as month-day; columns 1 and 2 are
      // whole hours.
      if (GameCanvas.saveSlots[this.hasImage[0]][0] >= 0)
      {
        GameCanvas.drawText(graphics, 0, new StringBuffer().append(1 + GameCanvas.saveSlots[this.hasImage[0]][3]).append("-").append(1 + GameCanvas.saveSlots[this.hasImage[0]][4]).toString(), xL, yL + (Texts.infoLabels.length + 2) * fontHeightL + 4, 0, false, 0, false);
        GameCanvas.drawText(graphics, 0, new StringBuffer().append(GameCanvas.saveSlots[this.hasImage[0]][1]).append(":00 - ").append(GameCanvas.saveSlots[this.hasImage[0]][2]).append(":00").toString(), xL, yL + (Texts.infoLabels.length + 3) * fontHeightL + 4, 0, false, 0, false);
        GameCanvas.drawText(graphics, 0, Texts.placeNames[GameCanvas.saveSlots[this.hasImage[0]][0]], xL, yL + (Texts.infoLabels.length + 4) * fontHeightL + 4, 0, false, 0, false);
      }
      else
      {
        GameCanvas.drawText(graphics, 0, "暂时没有约会邀请", xL, yL + (Texts.infoLabels.length + 2) * fontHeightL + 4, 0, false, 0, false);
      }
      this.canvas.drawCursor(graphics, 0, 1);
    }
    else if (animTimer == 4)
    {
      xL = 25;
      yL = (ScreenConfig.screenHeight - 15 - GameData.layoutOffsetC) / 2;
      fontHeightL = GameCanvas.lineHeight;
      this.canvas.drawPanel(graphics, xL, yL, ScreenConfig.screenWidth - 2 * xL, GameData.layoutOffsetC, 7);
      GameCanvas.drawText(graphics, 0, "选择聊天话题", ScreenConfig.centerX, yL + 9, 17, false, 0, false);
      drawScrollList(graphics, Texts.chatTopics, ScreenConfig.centerX, yL + 6 + fontHeightL, fontHeightL, 17, 1, true, false, GameData.visibleRows);
      // A zero change draws nothing but still advances the timer. The result stays up for 14
      // paints: blinkTimer runs from 0 to 13, and the paint that sees 13 clears blinking.
      if (this.blinking)
      {
        if (this.friendDelta != 0)
        {
          // The marker sits on the chosen topic's row, one below the title row, at hasImage[1] +
          // 1.
          this.canvas.drawBar(graphics, ScreenConfig.centerX + 20, yL + 6 + fontHeightL * (this.hasImage[1] + 1), 100);
          graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
          String str = null;
          // Positive changes get an explicit plus sign; negative numbers already carry their
          // minus.
          if (this.friendDelta > 0)
            str = new StringBuffer().append("+").append(this.friendDelta).toString();
          else
            str = new StringBuffer().append(this.friendDelta).toString();
          GameCanvas.drawText(graphics, 0, str, ScreenConfig.centerX + 20 + 10, yL + 6 + fontHeightL * (this.hasImage[1] + 1), 0, false, 0, false);
        }
        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        if (blinkTimer > 12)
          this.blinking = false;
        blinkTimer += 1;
      }
    }
    else if (animTimer == 5)
    {
      xL = 25;
      yL = (ScreenConfig.screenHeight - 15 - GameData.layoutOffsetC) / 2;
      fontHeightL = 20;
      this.canvas.drawPanel(graphics, xL, yL, ScreenConfig.screenWidth - 2 * xL, GameData.layoutOffsetC, 7);
      GameCanvas.drawText(graphics, 0, "选择赠送礼物", ScreenConfig.centerX, yL + 9, 17, false, 0, false);
      if (this.canvas.itemStack != null)
        this.itemCount = this.canvas.itemStack.length;
      drawScrollList(graphics, this.buyItems, ScreenConfig.centerX, yL + 6 + fontHeightL, fontHeightL, 17, 1, true, false, GameData.visibleRows);
      if (this.blinking)
      {
        if (this.friendDelta > 0)
        {
          // The arrow bobs by blinkTimer % 3 pixels, up for a gain and down for a loss. The text
          // shows only the magnitude, so a change of -4 reads as 4 under a down arrow.
          this.canvas.drawArrow(graphics, ScreenConfig.centerX + 40, ScreenConfig.screenHeight - 20 - blinkTimer % 3, 0);
        }
        else if (this.friendDelta < 0)
        {
          this.canvas.drawArrow(graphics, ScreenConfig.centerX + 40, ScreenConfig.screenHeight - 20 + blinkTimer % 3, 1);
        }

        graphics.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        GameCanvas.drawText(graphics, 0, new StringBuffer().append("友好度  ").append(this.friendDelta >= 0 ? this.friendDelta : 0 - this.friendDelta).toString(), ScreenConfig.centerX, ScreenConfig.screenHeight - 20, 17, false, 0, false);
        if (blinkTimer > 12)
          this.blinking = false;
        blinkTimer += 1;
      }
    }
    else if (animTimer == 6)
    {
      xL = 25;
      yL = (ScreenConfig.screenHeight - 35 - GameData.layoutOffsetC) / 2;
      fontHeightL = GameCanvas.lineHeight;
      this.canvas.drawPanel(graphics, xL, yL, ScreenConfig.screenWidth - 2 * xL, GameData.layoutOffsetC + 20, 7);
      GameCanvas.drawText(graphics, 0, "选择约会内容", ScreenConfig.centerX, yL + 9, 17, false, 0, false);
      drawScrollList(graphics, Texts.dateOptions, ScreenConfig.centerX, yL + 6 + fontHeightL, fontHeightL, 17, 1, true, false, GameData.visibleRows);
      if (this.blinking)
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
        if (GameCanvas.saveSlots[this.hasImage[0]][0] >= 0)
          this.message = new StringBuffer().append("好的").append(1 + GameCanvas.saveSlots[this.hasImage[0]][3]).append("-").append(1 + GameCanvas.saveSlots[this.hasImage[0]][4]).append("  ").append(GameCanvas.saveSlots[this.hasImage[0]][1]).append(":00 - ").append(GameCanvas.saveSlots[this.hasImage[0]][2]).append(":00 ").append(Texts.placeNames[GameCanvas.saveSlots[this.hasImage[0]][0]]).append("见").toString();
        else
          this.message = "抱歉，我现在没有时间.";
        GameCanvas.tipBox.show(this.message);
        this.canvas.drawTipBox(graphics);
        this.canvas.drawCursor(graphics, 0, 1);
      }
    }
    else if (animTimer == 7)
    {
      // State 7 follows a request blocked by the seven-day limit. State 8 follows a duplicate
      // date, whose notice the key handler already showed.
      GameCanvas.messageBox.show("7天之内不能再约会");
      graphics.setColor(0);
      this.canvas.dimScreen(graphics, 50, 0, true);
      this.canvas.drawCursor(graphics, 1, 0);
    }
    else if (animTimer == 8)
    {
      graphics.setColor(0);
      this.canvas.dimScreen(graphics, 50, 0, true);
    }
    // States 2, 6, 7 and 8 handle their own cursor, and this cursor is hidden while a result is
    // showing.
    if ((!this.blinking) && (animTimer != 2) && (animTimer != 6) && (animTimer != 7) && (animTimer != 8))
      this.canvas.drawCursor(graphics, 1, 1);
  }

  /**
   * Key handler for the friend screen, driving the states drawn by paintScreen. Up and down move a
   * selection, keys 5, 7 and 15 confirm, and key 3 goes back.
   */
  private final void handleKey2(int key)
  {
    switch (key)
    {
    case 2:
    case 12:
      // Only states 0 and 1 index hasImage by animTimer, because the array has two slots. Submenus
      // 4 to 6 share slot 1 and ignore moves while a result shows.
      if ((animTimer != 0) && (animTimer != 1))
      {
        if ((animTimer != 4) && (animTimer != 5) && (animTimer != 6))
          break;
        if (this.blinking)
          return;
        if (this.hasImage[1] > 0)
        {
          this.hasImage[1] -= 1;
          return;
        }
        break;
      }
      if (this.hasImage[animTimer] > 0)
      {
        this.hasImage[animTimer] -= 1;
        return;
      }
      break;
    case 3:
      // States 2 to 7 return to the friend menu. Other states step back by one, so back from the
      // menu reaches the list, and back from the list reaches -1, which leaves the screen.
      if ((animTimer > 1) && (animTimer < 8))
      {
        if ((animTimer == 6) || (animTimer == 7))
          this.blinking = false;
        animTimer = 1;
      }
      else
      {
        animTimer -= 1;
      }
      // Reaching the menu always starts at its first row.
      if (animTimer == 1)
        this.hasImage[1] = 0;
      if (animTimer < 0)
      {
        if (this.canvas.hasSaved)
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
      if (this.canvas.ownedCounts == null)
        return;
      if (animTimer == 0)
      {
        selectFrameByDirection();
        animTimer = 1;
        return;
      }
      if (animTimer == 1)
      {
        // Menu rows 0 to 3 open profile, chat, gift and date; no row leads to state 3.
        switch (this.hasImage[1])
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
        this.hasImage[1] = 0;
        return;
      }
      if (animTimer == 4)
      {
        // A topic gives its full effect only once every 5760 time units.
        if (lastTime - this.canvas.ownedTimes[this.hasImage[0]][this.hasImage[1]] > 5760L)
        {
          this.friendDelta = GameData.chatEffects[this.canvas.ownedCounts[this.hasImage[0]]][this.hasImage[1]];
          this.canvas.ownedTimes[this.hasImage[0]][this.hasImage[1]] = lastTime;
        }
        else if (GameData.chatEffects[this.canvas.ownedCounts[this.hasImage[0]]][this.hasImage[1]] > 0)
        {
          // Repeating a positive topic at the same time stamp gives half the effect once, then
          // pushes the stored time 10 ahead. The next repeat then sees a negative gap and gets 0.
          // For an effect of 6: first use 6, second 3, third 0.
          if (lastTime - this.canvas.ownedTimes[this.hasImage[0]][this.hasImage[1]] == 0L)
          {
            this.friendDelta = (byte)(GameData.chatEffects[this.canvas.ownedCounts[this.hasImage[0]]][this.hasImage[1]] / 2);
            this.canvas.ownedTimes[this.hasImage[0]][this.hasImage[1]] += 10L;
          }
          else
          {
            this.friendDelta = 0;
          }

        }
        else
        {
          // Negative topics always apply in full, however recently they were used.
          this.friendDelta = GameData.chatEffects[this.canvas.ownedCounts[this.hasImage[0]]][this.hasImage[1]];
        }

        // Friendship is capped at 100 after adding; no lower bound is applied here.
        this.canvas.ownedIds[this.hasImage[0]] += this.friendDelta;
        this.canvas.addStat(2, this.friendDelta);
        if (this.canvas.ownedIds[this.hasImage[0]] > 100)
          this.canvas.ownedIds[this.hasImage[0]] = 100;
        this.blinking = true;
        blinkTimer = 0;
        return;
      }
      if (animTimer == 5)
      {
        if (this.canvas.itemStack != null)
        {
          // One of the chosen gift is removed before its effect is read. The effect comes from
          // GameData.giftEffects, indexed by friend and by the gift's row in the list.
          this.canvas.removeItem(this.canvas.itemStack[this.hasImage[1]], 1);
          this.friendDelta = GameData.giftEffects[this.hasImage[0]][this.hasImage[1]];
          this.canvas.ownedIds[this.hasImage[0]] += GameData.giftEffects[this.hasImage[0]][this.hasImage[1]];
          this.canvas.addStat(2, GameData.giftEffects[this.hasImage[0]][this.hasImage[1]]);
          if (this.canvas.ownedIds[this.hasImage[0]] > 100)
            this.canvas.ownedIds[this.hasImage[0]] = 100;
          this.hasImage[1] = 0;
          this.blinking = true;
          blinkTimer = 0;
          // The gift list is rebuilt from canvas.itemStack after the removal, and the selection
          // goes back to the top.
          this.buyItems = null;
          if (this.canvas.itemStack != null)
          {
            this.buyItems = new String[this.canvas.itemStack.length];
            for (int i = 0; i < this.canvas.itemStack.length; i++)
              this.buyItems[i] = new StringBuffer().append(Texts.giftNames[this.canvas.itemStack[i]]).append("   x ").append(this.canvas.itemStackCounts[i]).toString();
            return;
          }
        }
        break;
      }
      if (animTimer == 6)
      {
        if (this.blinking)
          return;
        // A save slot already holding this date option, for any friend, blocks the request and
        // moves to state 8.
        for (int i = 0; i < GameCanvas.saveSlots.length; i++)
        {
          if (GameCanvas.saveSlots[i][5] != this.hasImage[1])
            continue;
          GameCanvas.messageBox.show("已经有这项约会了");
          animTimer = 8;
          return;
        }

        // A new date can be asked for only once every 10080 time units.
        if (lastTime - this.canvas.ownedValues[this.hasImage[0]] >= 10080L)
        {
          // Friendship must reach this friend's threshold for the chosen option; after that, a
          // randomInt(100, true) result of 60 or less accepts.
          if (this.canvas.ownedIds[this.hasImage[0]] >= GameData.dateThresholds[this.hasImage[0]][this.hasImage[1]])
          {
            int i = GameCanvas.randomInt(100, true);
            if (i <= 60)
            {
              GameCanvas.saveSlots[this.hasImage[0]][5] = this.hasImage[1];
              GameCanvas.saveSlots[this.hasImage[0]][6] = this.hasImage[0];
              // Acceptance fills the friend's slot with the option, the friend, a random place
              // from the option's list, the start and end hours, and a date k days ahead.
              int j = GameCanvas.randomInt(GameData.datePlaces[this.hasImage[1]].length, true);
              GameCanvas.saveSlots[this.hasImage[0]][0] = (byte)GameData.datePlaces[this.hasImage[1]][j];
              GameCanvas.saveSlots[this.hasImage[0]][1] = GameData.dateHours[this.hasImage[1]][0];
              GameCanvas.saveSlots[this.hasImage[0]][2] = GameData.dateHours[this.hasImage[1]][1];
              int k = GameCanvas.randomInt(6, true) + 2;
              // The code treats 1440 units as a day and 30 days as a month. With lastTime at 50000
              // and k at 3, the total is 54320. 54320 / 43200 = 1 gives month slot 1, and 54320 /
              // 1440 = 37 with 37 % 30 = 7 gives day slot 7, shown as 2-8.
              GameCanvas.saveSlots[this.hasImage[0]][3] = (byte)(int)((1440 * k + lastTime) / 43200L % 12L);
              GameCanvas.saveSlots[this.hasImage[0]][4] = (byte)(int)((1440 * k + lastTime) / 1440L % 30L);
              // Only an accepted date restarts the seven-day wait, so after a refusal the friend
              // can be asked again at once.
              this.canvas.ownedValues[this.hasImage[0]] = lastTime;
              this.canvas.showResult(GameData.dateAccepted);
            }
            else
            {
              GameCanvas.saveSlots[this.hasImage[0]][0] = -1;
              this.canvas.showResult(GameData.dateRefused);
            }

          }
          else
          {
            GameCanvas.saveSlots[this.hasImage[0]][0] = -1;
            this.canvas.showResult(GameData.dateRefused);
          }

          // With blinking set, state 6 shows the reply built from the slot just written.
          this.canvas.refresh();
          this.blinking = true;
          blinkTimer = 0;
          return;
        }
        // Too soon since the last accepted date: canvas.clearTime runs and the seven-day notice
        // state follows.
        this.canvas.clearTime();
        animTimer = 7;
        return;
      }
      if ((animTimer != 7) && (animTimer != 8))
        break;
      // Confirming either notice returns to the friend menu at its first row.
      this.hasImage[1] = 0;
      animTimer = 1;
      return;
    case 18:
    case 8:
      if (animTimer == 0)
      {
        // Down stops at the last friend, and nothing moves when there are no friends.
        if ((this.canvas.ownedCounts == null) || (this.hasImage[animTimer] >= this.canvas.ownedCounts.length - 1))
          return;
        byte[] cursors = this.hasImage;
        int i = animTimer;
        cursors[i] = (byte)(cursors[i] + 1);
      }
      else
      {
        if (animTimer == 1)
        {
          // Each state's bound comes from the list it shows: Texts.friendMenu, Texts.chatTopics,
          // the gift stack or Texts.dateOptions.
          if (this.hasImage[animTimer] >= Texts.friendMenu.length - 1)
            return;
          byte[] cursors = this.hasImage;
          int i = animTimer;
          cursors[i] = (byte)(cursors[i] + 1);
          return;
        }
        if (animTimer == 4)
        {
          if (this.blinking)
            return;
          if (this.hasImage[1] >= Texts.chatTopics.length - 1)
            return;
          byte[] cursors = this.hasImage;
          cursors[1] = (byte)(cursors[1] + 1);
          return;
        }
        if (animTimer == 5)
        {
          if (this.blinking)
            return;
          if ((this.canvas.itemStack == null) || (this.hasImage[1] >= this.canvas.itemStack.length - 1))
            return;
          byte[] cursors = this.hasImage;
          cursors[1] = (byte)(cursors[1] + 1);
          return;
        }
        if (animTimer == 6)
        {
          if (this.blinking)
            return;
          if (this.hasImage[1] >= Texts.dateOptions.length - 1)
            return;
          byte[] cursors = this.hasImage;
          cursors[1] = (byte)(cursors[1] + 1);
          return;
        }
      }
      break;
    }
  }
}
