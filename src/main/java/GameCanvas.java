/*
 * Runs the whole MIDlet on one Canvas. The constructor starts a thread whose fixed-rate loop
 * drains keys queued by keyPressed and keyReleased, calls the leave handler of the old scene and
 * the init of the one in nextScene, updates it and repaints, while paint draws the current scene.
 * Scenes are integers handled here, except scene 6, which hands keys, logic and drawing to a
 * BusinessScene. The object also holds the player's state, saves it to numbered SaveStore records
 * and loads it back, and offers drawing and list helpers to the game scene. Handlers talk through
 * shared fields such as nextScene, selectedIndex, tickCounter and timer.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the constructor can run the game loop on a thread of its own. Key events
 * arrive separately and meet the loop only in the synchronized key queue.
 */
public final class GameCanvas extends Canvas implements Runnable{
	private boolean running;//線程執行旗標
	private volatile boolean paused;//暫停旗標
	/**
	 * Minimum milliseconds per frame. run keeps yielding until this much time has passed since the
	 * frame began.
	 */
	public int frameDelay=60;//禎速率设定
	public SoundPlayer soundManager;//声音管理器
	public static boolean soundOn;//声音开关
	/**
	 * On the volume screen this runs from 0 to 10, and reaching 0 there turns soundOn off.
	 */
	public static byte volume=5;//声音
	private static long frameStartTime;//禎開始時間(毫秒)
	/**
	 * currentScene is the scene being run and drawn. Handlers only set nextScene, and the loop
	 * applies the change at the start of the next frame through exitScene and enterScene.
	 */
	private int currentScene;//当前画面索引常数
	public int nextScene;//下個場景
	/**
	 * Each row is one key event: [0] is 1 for a press or 2 for a release, and [1] is the index
	 * from ScreenConfig.keyToIndex. With five rows at most five events wait per frame, and
	 * keyPressed and keyReleased drop any more until processKeys empties the queue.
	 */
	private int keyQueue[][];//按鍵佇列
	private int keyQueueSize=0;//佇列大小
	private int keyQueueIndex=0;//佇列索引
	/**
	 * Shared frame counter. enterScene resets it to 0 on every scene change, tick and several
	 * scene handlers advance it, and it drives blinking, animation steps and the save screen's
	 * phases.
	 */
	public static int tickCounter=0;//滴答计数器
	private static Random random;//隨機數產生器
	public int selectedIndex=0;//選擇索引
	private int menuItemCount=0;//菜单項目數
	/**
	 * scrollOffset is the first menu row shown and visibleItems how many rows fit. menuKey keeps
	 * the selection inside that window.
	 */
	private int scrollOffset;//卷軸位移
	private int visibleItems;//可视項目數
	/**
	 * hidden is set while the canvas is off screen and until the pause scene is left.
	 * sceneBeforeHide is where pauseKey returns.
	 */
	private boolean hidden;//隱藏的旗標
	private int sceneBeforeHide;//隱藏前場景
	public byte heroType=0;
	private static SaveStore recordStore;//儲存商店
	public static boolean fadeDone =false;//淡入淡出完成
	public int curtainStep;//幕布步进
	/**
	 * One row of five scores per game period, indexed by gameYear 0 to 2. submitScore keeps each
	 * row sorted high to low, and the same row of highScoreNames moves in step with it.
	 */
	private static int highScores[][]={new int[5],new int[5],new int[5]};//高分數
	private static String highScoreNames[][]={{"???","???","???","???","???"},{"???","???","???","???","???"},{"???","???","???","???","???"}};
	/**
	 * dialogBox serves the prompts and the help, about and high score screens, messageBox the
	 * rounded dialog set up by openDialog, and tipBox the sliding tips.
	 */
	public static TextPaginator dialogBox;//文本容器
	public static TextPaginator messageBox;//消息文本容器
	public static TextPaginator tipBox;//提示文本容器
	public static BitmapFont textRenderer;//文字渲染器
	/**
	 * pageIndex is the page shown by dialogBox screens and by tipBox. dialogPage is the page of
	 * messageBox.
	 */
	public static int pageIndex=0;//页索引
	public static int dialogPage=0;//对话页
	public static ImageLoader imageLoader;//图片读取器
	private Image titleImage;//標題圖
	private Image backgroundImage;//背景圖
	private Image fontImage=null;//字體圖
	private Image buttonImages[]=null;//按鈕圖
	/**
	 * The menu and intro draw into bufferImage through bufferGraphics and then copy it to the
	 * screen in one drawImage call.
	 */
	public Graphics bufferGraphics;//緩衝圖形物件
	public Image bufferImage;//緩衝圖
	/**
	 * Reused with different meanings: splash frame count, left edge of the volume bar, side margin
	 * of the about box, and the 1-based caret position on the name screen.
	 */
	private int menuCursor;//菜单光标
	/**
	 * Also reused. It is a y position on several screens, and on the name screen the offset of the
	 * pending letter within its key's letter range.
	 */
	private int menuY;//菜单坐标y
	/**
	 * Reused per scene: logo frame count, prompt line spacing, loading bar width, volume icon
	 * spacing, high score row height, and the last multi-tap key on the name screen.
	 */
	private int timer;//计时器
	private static String introText;//簡介文本
	public BusinessScene gameScene;//遊戲场景
	/**
	 * True while a game is running, including while the menu is open over it. Menu setup, game
	 * entry and releaseGameScene branch on it.
	 */
	public static boolean inGame;
	public static boolean wasLoaded;
	/**
	 * sequenceIndex counts the steps of a staged sequence (loading, startup bar, name screen
	 * animation), and sequenceLength is the step count it runs to.
	 */
	public int sequenceIndex=0;//物件索引
	public int sequenceLength;//動畫長度
	public static long playTime;//遊戲時間
	public static byte gameYear=1;//遊戲年
	public byte entrySpot;//传送目标入口
	public AnimatedSprite characters[];//所有精灵
	private SpriteSheet spriteSheet;//精灵组
	public static byte leftHome=0;
	public static int arrowBlinkTick=0;
	public int heroX;
	public int heroY;
	public int cameraX;
	public int cameraY;
	public int money;
	public int reputation;
	public int affection;
	public int hungerLevel;
	public int staminaLevel;
	public int unusedStat;
	public int healthLevel;
	public int score;
	public static byte warehouseLevel;//仓库等级
	public static int goodsHeld;//持有货物数量
	public static byte[][] lotteryTickets;//彩票
	public static byte ticketCount;//彩票数量
	public static long firstTicketTime;//第一张彩票时间
	public static boolean[] goalsMet;//目标达成
	public static byte[] datedFriends;//已约会
	public static byte[][] dateSlots;//约会安排
	public byte districtIndex;
	public boolean atHome;//在家旗標
	public byte[] introSeen=new byte[6];//说明已读旗標
	public byte[] shopItemKinds;//商店品项种类索引
	public int[] shopItemPrices;//商店品项列种类购物价格
	public int[] shopItemCounts;//商店品项列种类购物数量
	public byte[] investedShops;
	public byte[] investedFirms;
	public int[] investedShopPrices;
	public int[] investedFirmPrices;
	public byte[] giftKinds;
	public int[] giftCounts;
	public byte[] friendsMet;
	public int[] friendship;
	public int[] friendIds;
	public long[][] topicTimes;
	public long[] lastDateTimes;
	public byte[][] investedFlags;
	public int[] venuePrices;
	public long[] lastNegotiationTimes;
	private int animTick=0;
	/**
	 * The last value seen below 20. Starting at 100 means the first drop below 20 costs health.
	 */
	private int lowHunger=100;
	private int lowStamina=100;
	/**
	 * One flag per stat type of changeStat, 0 to 6. updateScore recomputes score when any flag is
	 * set and clears it.
	 */
	private boolean[] dirtyFlags;
	public int hospitalDays;
	private int animState=0;
	/**
	 * For each of the four wheel items: frameIndex is the step along its current path, frameOrder
	 * is which of the four paths it is on, and pathDone is whether its current move has ended.
	 */
	private byte[] frameIndex;
	private byte[] frameOrder;
	private int idleTicks;
	public boolean[] pathDone;
	private boolean animReverse=false;
	public static int lastWheelCursor;
	/**
	 * Set by loadGame: loaded becomes true, and savedX and savedY get the loaded hero position.
	 */
	public static boolean loaded;
	public static int savedX;
	public static int savedY;
	public static Font smallFont;
	public int dialogWidth;
	public int dialogHeight;
	public int dialogY;
	public static int lineHeight;
	public static int lineBaseline;
	public static int textPadding;
	/**
	 * 0 after the constructor, 2 when a track is loaded or stopped, 1 while playing. setMusicMode
	 * reads it so a playing track is not restarted and a stopped one not stopped again.
	 */
	public byte musicState;
	private int listY;
	private int listHeight;
	private static String[] listItems;
	public static int tradeProfit;
	/**
	 * Track to reload when sound is turned back on from volume 0.
	 */
	private byte musicSave;
	private MidMain midlet;
	/**
	 * Set before a platform request. paint then draws nothing.
	 */
	private boolean exiting;
	private int[] splashX;
	private int[] splashY;
	private Image[] splashImages;
	/**
	 * Top-left corners of four checkerboard copies that scroll together diagonally. bgTileHeight
	 * is the screen height rounded up to whole 16-pixel squares.
	 */
	public int bgOffsetX1;
	public int bgOffsetX2;
	public int bgOffsetX3;
	public int bgOffsetX4;
	public int bgOffsetY1;
	public int bgOffsetY2;
	public int bgOffsetY3;
	public int bgOffsetY4;
	private int bgTileHeight;
	private int columnX;
	private int maxLabelWidth;
	private int columnGap;
	/**
	 * Letter waiting to be committed on the name screen. A space means none is pending.
	 */
	private char typedChar;
	private static String playerName="a";
	private Image digitImages[];
	/**
	 * Comma-separated text built by saveGame and consumed by loadGame. The fields hold it only
	 * between those steps.
	 */
	private String nameList;
	private String scoreList;
	private String topicTimeList;
	private String dateTimeList;
	private String goodsPriceList;
	private String goodsCountList;
	private String giftCountList;
	private String shopPriceList;
	private String firmPriceList;
	private String venuePriceList;
	private String negotiationTimeList;
	/**
	 * slideOffset is the width of the tip's reveal clip. slideReady becomes true once it covers
	 * the screen.
	 */
	private int slideOffset=0;
	public boolean slideReady=false;
	private Image frameImage=null;
	/**
	 * Starts at -1 so the first drawFrame call always picks an image. Calls with the same type
	 * reuse frameImage.
	 */
	private int frameType=-1;
	/**
	 * clipX and clipY are the margins of the dialog's growing clip. clipReady becomes true once
	 * both have reached 0.
	 */
	private int clipX=ScreenConfig.centerX;
	private int clipY=ScreenConfig.centerY;
	public boolean clipReady=false;
	/**
	 * lastSlot is the rank the last submitted score reached, and prevSlot is the one before it.
	 * Both go into the save.
	 */
	private byte lastSlot;
	private byte prevSlot;//上一栏位
	/**
	 * Indexed [layer][particle]. Each entry holds x and y in hundredths of a pixel and an RGB
	 * colour.
	 */
	private int sparkleData[][][]=null;
	private int sparkleSpeed=30;
	/**
	 * Extra downward speed for every layer, in hundredths of a pixel. 100 is one pixel per paint.
	 */
	private int sparkleSpread=10*10;
	/**
	 * Paths the wheel rotates to next, chosen by rotateWheel.
	 */
	private int forwardTarget=0;
	private int backwardTarget=0;
	
	/**
	 * Order matters here. ScreenConfig.initScreen must run before the buffer image and text boxes
	 * are sized from it, imageLoader must exist before initFonts and the button images load, and
	 * the button images must be loaded before loadDigits cuts digits out of one of them. startLoop
	 * sets running before the thread starts, so run does not fall straight through.
	 */
	public GameCanvas(MidMain instance){
		setFullScreenMode(true);
		this.midlet=instance;
		ScreenConfig.initScreen();
		friendsMet=new byte[GameStrings.npcGreetings.length];
		textPadding=10;
		// Six slot rows of seven bytes each, filled with -1 by resetGameState. saveGame packs them
		// at offsets 97 to 138 of the 150-byte record.
		dateSlots=new byte[6][7];
		openStore();
		tradeProfit=0;
		goalsMet=new boolean[20];
		sparkleData=new int[3][30][3];
		lotteryTickets=new byte[10][6];
		datedFriends=new byte[6];
		investedFlags=new byte[GameData.venueCount][2];
		venuePrices=new int[GameData.venueCount];
		lastNegotiationTimes=new long[GameData.venueCount];
		for(int i=0;i<GameData.venueCount;i++){
			lastNegotiationTimes[i]=-14400L;
		}
		keyQueue=new int[5][2];
		soundManager=new SoundPlayer();
		musicState=0;
		// The title track is loaded now and remembered in musicSave, so the volume screen can
		// reload it after sound is turned off and on again.
		soundManager.loadSound(GameData.trackTitle);
		musicSave=GameData.trackTitle;
		// Scene 0 matches no scene, and nextScene -1 makes the first frame enter the logo scene.
		currentScene=0;
		nextScene=-1;
		bufferImage=Image.createImage(ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		bufferGraphics=bufferImage.getGraphics();
		random=new Random();
		imageLoader=new ImageLoader();
		textRenderer=new BitmapFont();
		initFonts();
		dialogBox=new TextPaginator(this,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		messageBox=new TextPaginator(this,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		tipBox=new TextPaginator(this,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		buttonImages=new Image[GameData.uiElementNames.length];
		for(int i=0;i<buttonImages.length;i++){
			buttonImages[i]=imageLoader.loadImage(GameData.uiElementNames[i]);
		}
		if(dirtyFlags==null){
			dirtyFlags=new boolean[7];
		}
		loadDigits();
		inGame=false;
		startLoop();
		// From here the loop thread runs alongside the platform's calls to paint and the key
		// methods.
		new Thread(this).start();
		exiting=false;
	}

	/**
	 * Starting values for a new game. Owned, gift, shop and record lists are nulled so the append
	 * helpers rebuild them from empty, the date slots and goal flags are cleared, and money starts
	 * at 10000.
	 */
	private void resetGameState(){
		playTime=420L;
		hungerLevel=100;
		staminaLevel=100;
		healthLevel=100;
		heroX=327;
		heroY=242;
		districtIndex=0;
		ticketCount=0;
		reputation=0;
		affection=0;
		goalsMet=new boolean[20];
		for(int i=0;i<dateSlots.length;i++){
			for(int j=0;j<dateSlots[i].length;j++){
				dateSlots[i][j]=-1;
			}
		}
		giftKinds=null;
		giftCounts=null;
		friendIds=null;
		topicTimes=null;
		lastDateTimes=null;
		friendship=null;
		investedShops=null;
		investedShopPrices=null;
		investedFirms=null;
		investedFirmPrices=null;
		shopItemKinds=null;
		shopItemCounts=null;
		shopItemPrices=null;
		goodsHeld=0;
		warehouseLevel=0;
		investedFlags=new byte[GameData.venueCount][2];
		// The same index goes into datedFriends, so this relies on friendsMet being no longer
		// than datedFriends, which has length 6.
		for(int i=0;i<friendsMet.length;i++){
			friendsMet[i]=0;
			datedFriends[i]=0;
		}
		for(int i=0;i<introSeen.length;i++){
			introSeen[i]=0;
		}
		firstTicketTime=0L;
		leftHome=0;
		tradeProfit=0;
		money=10000;
	}

	private void startLoop(){
		running=true;
		paused=false;
	}

	/**
	 * Clearing running ends the while loop in run after the current frame, and run then destroys
	 * the app.
	 */
	private void stopLoop(){
		running=false;
	}

	/**
	 * If hideNotify ran first, the pause scene is requested, so play resumes only after a key
	 * press. paused is cleared so frames run again to show that scene.
	 */
	public final void showNotify(){
		paused=false;
		if(hidden){
			nextScene=-2;
		}
	}

	/**
	 * Remembers the scene to return to, halts frame processing and stops the music. The hidden
	 * check keeps a second call from overwriting sceneBeforeHide before pauseKey has cleared
	 * hidden.
	 */
	public final void hideNotify(){
		if(!hidden){
			sceneBeforeHide=currentScene;
			hidden=true;
			paused=true;
			setMusicMode((byte)2);
		}
	}

	/**
	 * Applies a pending scene change. Scene 6 also runs gameScene's own exit and entry here on
	 * every frame, including frames with no change; its logic step follows in updateScene.
	 */
	private void enterScene(){
		if(nextScene==6&&gameScene!=null){
			gameScene.exitState();
			gameScene.update();
		}
		// Beyond that, nothing happens while the scene is unchanged. On a change tickCounter
		// restarts, so each scene counts its own frames.
		if(nextScene==currentScene){
			return;
		}
		tickCounter=0;
		// Each id runs its init method. -3 has none: once it is current, updateScene calls
		// quitGame.
		switch(nextScene){
		case -5:
			initEnding();
			break;
		case -4:
			initSave();
			break;
		case -2:
			initPause();
			break;
		case -1:
			initLogo();
			break;
		case 1:
			initSoundPrompt();
			break;
		case 2:
			initSplash();
			break;
		case 3:
			initTitle();
			break;
		case 4:
			initLoading();
			break;
		case 5:
			initMenu();
			break;
		case 6:
			initGame();
			break;
		case 7:
			initHighScores();
			break;
		case 8:
			initVolume();
			break;
		case 9:
			initHelp();
			break;
		case 10:
			initAbout();
			break;
		case 11:
			initExitConfirm();
			break;
		case 12:
			initNewGame();
			break;
		case 13:
			initReturnConfirm();
			break;
		case 14:
			initIntro();
			break;
		case 15:
			initStartup();
			break;
		default:
			break;
		}
		// currentScene changes only after the init has run, so init methods still see the old
		// scene in it.
		currentScene=nextScene;
	}

	/**
	 * Scenes -2, 1, 11 and 13 share paintPrompt. Nothing is drawn once exiting is set.
	 */
	public final void paint(Graphics graphics){
		if(exiting){
			return;
		}
		// Earlier drawing leaves narrowed clips (tiles, strips, slides), so the full-screen clip
		// is restored first.
		graphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		switch(currentScene){
		case -5:
			paintEnding(graphics);
			break;
		case -4:
			paintSave(graphics);
			return;
		case -2:
		case 1:
		case 11:
		case 13:
			paintPrompt(graphics);
			return;
		case -1:
			paintLogo(graphics);
			return;
		case 2:
			paintSplash(graphics);
			return;
		case 3:
			paintTitle(graphics);
			return;
		case 4:
			paintLoading(graphics);
			return;
		case 5:
			paintMenu(graphics);
			return;
		case 6:
			gameScene.render(graphics);
			return;
		case 7:
			paintHighScores(graphics);
			return;
		case 8:
			paintVolume(graphics);
			return;
		case 9:
			paintHelp(graphics);
			return;
		case 10:
			paintAbout(graphics);
			return;
		case 12:
			paintNewGame(graphics);
			return;
		case 14:
			paintIntro(graphics);
			return;
		case 15:
			paintStartup(graphics);
			return;
		default:
			break;
		}
	}

	/**
	 * Routes the events queued since the last frame to the current scene's key handler. Only scene
	 * 6 receives releases, and other scenes skip them. Scenes without a case drop their keys. A
	 * handler may set nextScene, but later events of the same batch still reach the same handler,
	 * because currentScene changes only in enterScene. Being synchronized with keyPressed and
	 * keyReleased, the queue cannot grow while it is walked and emptied.
	 */
	private synchronized void processKeys(){
		keyQueueIndex=0;
		switch(currentScene){
		case -5:
			while(keyQueueIndex<keyQueueSize){
				if(keyQueue[keyQueueIndex][0]==1){
					endingKey(keyQueue[keyQueueIndex++][1]);
					continue;
				}
				keyQueueIndex++;
			}
			break;
		case -4:
			while(keyQueueIndex<keyQueueSize){
				if(keyQueue[keyQueueIndex][0]==1){
					saveKey(keyQueue[keyQueueIndex++][1]);
					continue;
				}
				keyQueueIndex++;
			}
			break;
		case -2:
			while(keyQueueIndex<keyQueueSize){
				if(keyQueue[keyQueueIndex][0]==1){
					pauseKey(keyQueue[keyQueueIndex++][1]);
					continue;
				}
				keyQueueIndex++;
			}
			break;
		case 1:
			while(keyQueueIndex<keyQueueSize){
				if(keyQueue[keyQueueIndex][0]==1){
					soundPromptKey(keyQueue[keyQueueIndex++][1]);
					continue;
				}
				keyQueueIndex++;
			}
			break;
		case 3:
			while(keyQueueIndex<keyQueueSize){
				if(keyQueue[keyQueueIndex][0]==1){
					// Any press on the title screen opens the menu, whatever the key.
					keyQueueIndex++;
					titleKey();
					continue;
				}
				keyQueueIndex++;
			}
			break;
		case 5:
			while(keyQueueIndex<keyQueueSize){
				if(keyQueue[keyQueueIndex][0]==1){
					menuKey(keyQueue[keyQueueIndex++][1]);
					continue;
				}
				keyQueueIndex++;
			}
			break;
		case 6:
			while(keyQueueIndex<keyQueueSize){
				if(keyQueue[keyQueueIndex][0]==1){
					gameScene.onKeyDown(keyQueue[keyQueueIndex++][1]);
					continue;
				}
				gameScene.onKeyUp(keyQueue[keyQueueIndex++][1]);
			}
			break;
		case 7:
		case 9:
		case 10:
			while(keyQueueIndex<keyQueueSize){
				if(keyQueue[keyQueueIndex][0]==1){
					pageKey(keyQueue[keyQueueIndex++][1]);
					continue;
				}
				keyQueueIndex++;
			}
			break;
		case 8:
			while(keyQueueIndex<keyQueueSize){
				if(keyQueue[keyQueueIndex][0]==1){
					volumeKey(keyQueue[keyQueueIndex++][1]);
					continue;
				}
				keyQueueIndex++;
			}
			break;
		case 11:
			while(keyQueueIndex<keyQueueSize){
				if(keyQueue[keyQueueIndex][0]==1){
					exitConfirmKey(keyQueue[keyQueueIndex++][1]);
					continue;
				}
				keyQueueIndex++;
			}
			break;
		case 12:
			while(keyQueueIndex<keyQueueSize){
				if(keyQueue[keyQueueIndex][0]==1){
					newGameKey(keyQueue[keyQueueIndex++][1]);
					continue;
				}
				keyQueueIndex++;
			}
			break;
		case 13:
			while(keyQueueIndex<keyQueueSize){
				if(keyQueue[keyQueueIndex][0]==1){
					returnConfirmKey(keyQueue[keyQueueIndex++][1]);
					continue;
				}
				keyQueueIndex++;
			}
			break;
		case 14:
			while(keyQueueIndex<keyQueueSize){
				if(keyQueue[keyQueueIndex][0]==1){
					introKey(keyQueue[keyQueueIndex++][1]);
					continue;
				}
				keyQueueIndex++;
			}
			break;
		default:
			break;
		}
		keyQueueSize=0;
	}

	/**
	 * Per-frame logic of the current scene. Scenes 1, 3 and 11 only advance tickCounter, which the
	 * title uses for blinking. Scene -3 ends the program through quitGame.
	 */
	private void updateScene(){
		switch(currentScene){
		case -4:
			updateSave();
			return;
		case -3:
			quitGame();
			return;
		case -1:
			updateLogo();
			return;
		case 1:
		case 3:
		case 11:
			tick();
			return;
		case 2:
			updateSplash();
			return;
		case 4:
			updateLoading();
			return;
		case 5:
			updateMenu();
			return;
		case 6:
			gameScene.tickLogic();
			return;
		case 12:
			updateNewGame();
			return;
		case 15:
			updateStartup();
			break;
		default:
			break;
		}
	}

	/**
	 * Stores a press with the key code mapped by ScreenConfig.keyToIndex. When five events are
	 * already waiting, the new one is dropped.
	 */
	public final synchronized void keyPressed(int keyCode){
		if(keyQueueSize<5){
			keyQueue[keyQueueSize][0]=1;
			keyQueue[keyQueueSize++][1]=ScreenConfig.keyToIndex(keyCode);
		}
	}

	public final synchronized void keyReleased(int keyCode){
		if(keyQueueSize<5){
			keyQueue[keyQueueSize][0]=2;
			keyQueue[keyQueueSize++][1]=ScreenConfig.keyToIndex(keyCode);
		}
	}

	/**
	 * Runs the leave handler of the scene being left, before enterScene replaces currentScene.
	 * Most of them null out images; scenes with no case keep theirs.
	 */
	private void exitScene(){
		if(nextScene==currentScene){
			return;
		}
		switch(currentScene){
		case 3:
			exitTitle();
			return;
		case 4:
			exitLoading();
			return;
		case 5:
			exitMenu();
			return;
		case 7:
			exitHighScores();
			break;
		case 8:
			exitVolume();
			return;
		case 14:
			exitIntro();
			return;
		default:
			break;
		}
	}

	/**
	 * Frees the game scene only when no game is running. It is called on the quitting paths.
	 */
	private void releaseGameScene(){
		if(!inGame&&gameScene!=null){
			gameScene.releaseAll();
			gameScene=null;
		}
	}

	/**
	 * Main loop. It waits until GameCanvas2.loading clears, then each unpaused frame runs keys,
	 * scene exit, scene entry, scene update and repaint in that order, and spins until frameDelay
	 * milliseconds have passed since the frame began. With the default 60 that is at most about 16
	 * frames per second.
	 */
	public final void run(){
		while(GameCanvas2.loading){
			try{
				Thread.sleep(10L);
			}catch(Exception e){}
		}
		if(midlet.canvas!=null){
			midlet.canvas=null;
		}
		while(running){
			if(!paused){
				frameStartTime=System.currentTimeMillis();
				processKeys();
				exitScene();
				enterScene();
				updateScene();
				repaint();
				// serviceRepaints waits until the requested paint is done, so drawing finishes
				// inside the frame. It is skipped once quitting or exiting has been requested.
				if(nextScene!=-3&&!exiting){
					serviceRepaints();
				}
				// The loop yields rather than sleeps until frameDelay has passed since
				// frameStartTime. A frame that takes longer starts the next one at once.
				while(System.currentTimeMillis()-frameStartTime<frameDelay){
					Thread.yield();
				}
			}
		}
		// Reached after stopLoop clears running.
		MidMain.instance.destroyApp(true);
	}

	private final void initLogo(){
		titleImage=null;
		timer=0;
	}

	private final void paintLogo(Graphics graphics){
		graphics.setColor(16777215);
		graphics.fillRect(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		if(titleImage!=null){
			graphics.drawImage(titleImage,ScreenConfig.centerX,ScreenConfig.centerY,3);
		}
	}

	/**
	 * Shows three logo images in turn, loaded at timer 0, 10 and 20, and moves to scene 2 once
	 * timer passes 30, about 31 frames. A failed load leaves titleImage null, since exceptions are
	 * ignored, and that also moves on at once.
	 */
	private final void updateLogo(){
		try{
			if(timer==0){
				titleImage=imageLoader.loadImage("Logo1");
			}else if(timer==10){
				titleImage=null;
				titleImage=imageLoader.loadImage("Logo2");
			}else if(timer==20){
				titleImage=null;
				titleImage=imageLoader.loadImage("Logo3");
			}
		}catch(Exception e){}
		if(titleImage==null||timer>30){
			if(titleImage!=null){
				titleImage=null;
			}
			nextScene=2;
		}
		timer++;
	}

	private final void quitGame(){
		stopLoop();
		releaseGameScene();
		MidMain.instance.destroyApp(false);
	}

	private final void initSoundPrompt(){
		selectedIndex=0;
		// dialogBox is shared by every prompt and text screen, so each init sets its size and text
		// again.
		dialogBox.setSize(ScreenConfig.screenWidth-20,ScreenConfig.screenHeight-30);
		dialogBox.setText("\u662f\u5426\u6253\u5f00\u58f0\u97f3?");
	}

	/**
	 * The two choices come from GameStrings.yesNoOptions and sit 20 and 40 pixels below the screen
	 * centre, with selectedIndex highlighted. In the pause scene hidden is still set, so only the
	 * text is drawn. Music is stopped on every paint.
	 */
	private final void paintPrompt(Graphics graphics){
		setMusicMode((byte)2);
		int textY=ScreenConfig.centerY-30;
		menuY=ScreenConfig.centerY;
		timer=20;
		graphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		drawText(graphics,16777215,dialogBox.text,ScreenConfig.centerX,textY,17,false,ScreenConfig.screenWidth,false);
		if(!hidden){
			for(int i=0;i<GameStrings.yesNoOptions.length;i++){
				boolean selected;
				if(i==selectedIndex){
					selected=true;
				}else{
					selected=false;
				}
				drawText(graphics,16777215,GameStrings.yesNoOptions[i],ScreenConfig.centerX,menuY+(i+1)*timer,17,selected,ScreenConfig.screenWidth,false);
			}
		}
	}

	/**
	 * Key indices 2, 8, 12 and 18 toggle between the two choices, and 5, 7 and 15 confirm. Choice
	 * 0 turns sound on; choice 1 turns it off and sets volume 0. Either way the title comes next.
	 */
	private final void soundPromptKey(int key){
		switch(key){
		case 2:
		case 8:
		case 12:
		case 18:
			selectedIndex++;
			if(selectedIndex>1){
				selectedIndex=0;
				return;
			}
			break;
		case 5:
		case 7:
		case 15:
			if(selectedIndex==0){
				soundOn=true;
			}else{
				soundOn=false;
				volume=0;
			}
			nextScene=3;
			break;
		default:
			break;
		}
	}

	/**
	 * Wraps back to 0 after 60000.
	 */
	private static void tick(){
		tickCounter++;
		if(tickCounter>60000){
			tickCounter=0;
		}
	}

	/**
	 * The hero state is set only for a running game that was loaded from a save.
	 */
	private final void initPause(){
		dialogBox.setSize(ScreenConfig.screenWidth-20,ScreenConfig.screenHeight-30);
		dialogBox.setText("\u6309\u5de6\u952e\u8fd4\u56de");
		if(inGame&&wasLoaded&&gameScene!=null){
			gameScene.setHeroState();
		}
	}

	/**
	 * Only key index 7 leaves the pause screen, back to the scene that was current when the canvas
	 * was hidden.
	 */
	private final void pauseKey(int key){
		if(key==7){
			nextScene=sceneBeforeHide;
			hidden=false;
		}
	}

	private final void initSplash(){
		titleImage=null;
		menuCursor=0;
	}

	/**
	 * Counts frames while an image is shown and leaves after width/6 frames, for example 21 frames
	 * for a 120-pixel image. initSplash clears titleImage, so paintSplash moves straight on to
	 * scene 15.
	 */
	private final void updateSplash(){
		if(titleImage!=null){
			menuCursor++;
			if(menuCursor>titleImage.getWidth()/6){
				nextScene=15;
			}
		}
	}

	private final void paintSplash(Graphics graphics){
		graphics.setColor(16777215);
		graphics.fillRect(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		if(titleImage!=null){
			// Centres the image by hand with anchor 20 (TOP|LEFT). >> binds looser than -, so each
			// offset is (screen size - image size) / 2.
			graphics.drawImage(titleImage,ScreenConfig.screenWidth-titleImage.getWidth()>>1,ScreenConfig.screenHeight-titleImage.getHeight()>>1,20);
			return;
		}
		nextScene=15;
	}

	/**
	 * Loads the title image and three copies of one small image, which paintTitle scrolls across
	 * the top from the start positions set below.
	 */
	private final void initTitle(){
		titleImage=imageLoader.loadImage("biaoti");
		splashImages=null;
		splashImages=new Image[3];
		for(int i=0;i<3;i++){
			splashImages[i]=imageLoader.loadImage("biaoti3");
		}
		splashX=new int[3];
		splashY=new int[3];
		splashX[0]=10;
		splashY[0]=20;
		splashX[1]=50;
		splashY[1]=25;
		splashX[2]=ScreenConfig.screenWidth-20;
		splashY[2]=10;
	}

	/**
	 * Each paint moves the three small images 3 pixels left and puts one back at the right edge
	 * once it is wholly past the left side. The prompt blinks on bit 3 of tickCounter, 8 frames
	 * shown and 8 hidden. Mode 1 starts the music if it is not already playing.
	 */
	private final void paintTitle(Graphics graphics){
		setMusicMode((byte)1);
		if(titleImage!=null){
			graphics.drawImage(titleImage,ScreenConfig.centerX,ScreenConfig.centerY,3);
		}
		if(splashImages!=null){
			for(int i=0;i<3;i++){
				splashX[i]-=3;
				if(splashX[i]<-splashImages[i].getWidth()){
					splashX[i]=ScreenConfig.screenWidth;
				}
				graphics.drawImage(splashImages[i],splashX[i],splashY[i],0);
			}
		}
		if((tickCounter&8)!=0){
			drawText(graphics,16772352,"\u6309\u4efb\u610f\u952e\u7ee7\u7eed",ScreenConfig.centerX,ScreenConfig.screenHeight-4,33,false,ScreenConfig.screenWidth,false);
		}
	}

	private final void titleKey(){
		nextScene=5;
	}

	private void exitTitle(){
		if(titleImage!=null){
			titleImage=null;
		}
		if(splashImages!=null){
			for(int i=0;i<splashImages.length;i++){
				splashImages[i]=null;
			}
		}
		splashImages=null;
	}

	/**
	 * Creates the four selectable characters with ids 1 to 4 and the shared sprite sheet. timer
	 * 129 is the loading bar's width in pixels, and the checkerboard is reset for scrolling.
	 */
	private final void initLoading(){
		sequenceIndex=0;
		characters=new AnimatedSprite[4];
		for(int i=0;i<4;i++){
			if(characters[i]==null){
				characters[i]=new AnimatedSprite((short)(i+1));
			}
		}
		if(spriteSheet==null){
			spriteSheet=new SpriteSheet();
		}
		timer=129;
		resetBackground();
	}

	/**
	 * The fill is a full rounded bar clipped to sequenceIndex * 129 / (sequenceLength + 2) pixels.
	 * With 10 images, at sequenceIndex 6 that is 6*129/12 = 64 pixels. It reaches full width at
	 * sequenceLength + 2, the step that moves on.
	 */
	private final void paintLoading(Graphics graphics){
		scrollBackground();
		drawCheckerboard(graphics,bgOffsetX1,bgOffsetY1,true);
		drawCheckerboard(graphics,bgOffsetX2,bgOffsetY2,false);
		drawCheckerboard(graphics,bgOffsetX3,bgOffsetY3,true);
		drawCheckerboard(graphics,bgOffsetX4,bgOffsetY4,false);
		menuY=ScreenConfig.centerY-10;
		graphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		graphics.setColor(0);
		graphics.drawRoundRect(ScreenConfig.centerX-timer/2,menuY,timer-1,10,10,40);
		graphics.setClip(ScreenConfig.centerX-timer/2,menuY,sequenceIndex*timer/(sequenceLength+2),40);
		graphics.setColor(9476920);
		graphics.fillRoundRect(ScreenConfig.centerX-timer/2,menuY,timer,10,10,40);
		graphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		menuY=ScreenConfig.screenHeight-30;
		drawText(graphics,0,"\u52a0\u8f7d...",ScreenConfig.centerX,menuY-20,33,false,ScreenConfig.screenWidth,false);
	}

	/**
	 * Spreads loading over frames so the bar can move. Step 0 starts the four-character sheet and
	 * reads its image count. Steps 1 to count call hasImage for one image each. The next step
	 * attaches the sheet to every character, and the one after switches to the new-game screen.
	 */
	private final void updateLoading(){
		setMusicMode((byte)2);
		short[] ids=new short[4];
		if(sequenceIndex==0){
			ids[0]=1;
			ids[1]=2;
			ids[2]=3;
			ids[3]=4;
			spriteSheet.load(4,ids,(byte)0);
			sequenceLength=spriteSheet.count;
		}else if(sequenceIndex<=sequenceLength){
			spriteSheet.hasImage(sequenceIndex-1);
		}else if(sequenceIndex==sequenceLength+1){
			for(int i=0;i<4;i++){
				characters[i].attach(spriteSheet);
			}
		}else if(sequenceIndex==sequenceLength+2){
			nextScene=12;
		}
		sequenceIndex++;
	}

	private final void exitLoading(){
		titleImage=null;
		backgroundImage=null;
	}

	/**
	 * When the game is running (inGame), the pause menu is shown and gameScene is kept. Otherwise
	 * the game scene is disposed and the main menu is shown, with item 1 preselected when a save
	 * exists.
	 */
	private final void initMenu(){
		selectedIndex=0;
		menuItemCount=0;
		tickCounter=0;
		listItems=null;
		if(inGame){
			listItems=GameStrings.pauseMenuItems;
		}else{
			if(gameScene!=null){
				gameScene.releaseAll();
			}
			gameScene=null;
			titleImage=imageLoader.loadImage("biaoti");
			listItems=GameStrings.mainMenuItems;
			if(recordStore.loadBytes(1)!=null){
				selectedIndex=1;
			}
			playTrack(GameData.trackTitle);
		}
		menuItemCount=listItems.length;
		scrollOffset=0;
		// Rows that fit between the top and the 15-pixel soft-key bar, less 4 pixels and three
		// paddings. With height 320, padding 10 and lineHeight 20 that is (320-15-4-30)/20 = 13
		// rows, capped by the item count. The frame is then centred in the space above the bar.
		visibleItems=(ScreenConfig.screenHeight-15-4-textPadding*3)/lineHeight;
		visibleItems=Math.min(visibleItems,menuItemCount);
		listHeight=visibleItems*lineHeight+textPadding*3;
		listY=ScreenConfig.screenHeight-15-listHeight>>1;
	}

	/**
	 * Draws into bufferImage and copies it to the screen at the end. Only rows scrollOffset to
	 * scrollOffset+visibleItems-1 are drawn, lineHeight apart, and the selected row gets
	 * drawText's highlight bar, 48 pixels narrower than the screen.
	 */
	private final void paintMenu(Graphics graphics){
		bufferGraphics.setColor(0);
		bufferGraphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		if(inGame){
			bufferGraphics.drawImage(bufferImage,0,0,0);
		}else if(titleImage!=null){
			bufferGraphics.drawImage(titleImage,0,0,0);
		}
		drawFrame(bufferGraphics,20,listY,ScreenConfig.screenWidth-40,listHeight,7);
		for(int row=scrollOffset;row<Math.min(scrollOffset+visibleItems,menuItemCount);row++){
			boolean selected;
			if(row==selectedIndex){
				selected=true;
			}else{
				selected=false;
			}
			if(row==-1&&!inGame){
				drawText(bufferGraphics,16711680,listItems[row],ScreenConfig.centerX,listY+lineBaseline+textPadding+(row-scrollOffset)*lineHeight+lineBaseline,17,selected,ScreenConfig.screenWidth-48,false);
			}else{
				drawText(bufferGraphics,0,listItems[row],ScreenConfig.centerX,listY+lineBaseline+textPadding+(row-scrollOffset)*lineHeight+lineBaseline,17,selected,ScreenConfig.screenWidth-48,false);
			}
		}
		drawSoftKeys(bufferGraphics,1,0);
		graphics.drawImage(bufferImage,0,0,0);
	}

	/**
	 * Key indices 2 and 12 move up and 8 and 18 move down, both wrapping; 5, 7 and 15 choose.
	 * Moving up shifts the window when the selection lands on its top row: offset 3 and selection
	 * 4 to 3 gives offset 2, so one row stays visible above. Moving down shifts it when the
	 * selection reaches the bottom visible row and items remain below.
	 */
	private final void menuKey(int key){
		switch(key){
		case 2:
		case 12:
			selectedIndex--;
			if(selectedIndex<0){
				selectedIndex=menuItemCount-1;
				scrollOffset=menuItemCount-visibleItems;
				return;
			}
			if(scrollOffset>0&&selectedIndex==scrollOffset){
				scrollOffset--;
				return;
			}
			break;
		case 5:
		case 7:
		case 15:
			if(inGame){
				// In-game order: resume, save (scene -4), load, help, return question (13), exit
				// question (11).
				switch(selectedIndex){
				case 0:
					nextScene=6;
					// Resuming enters the game scene at state 45, 99 or 41, depending on atHome
					// and on the scene's mode.
					if(atHome){
						gameScene.nextScreen=45;
						return;
					}
					if(gameScene.currentScreen==99){
						gameScene.nextScreen=99;
						return;
					}
					gameScene.nextScreen=41;
					return;
				case 1:
					nextScene=-4;
					return;
				case 2:
					// Loading here keeps inGame set, so initGame leaves the scene alone and state
					// 40 is entered directly.
					if(recordStore.loadBytes(1)!=null){
						loadGame();
						nextScene=6;
						gameScene.nextScreen=40;
						return;
					}
					return;
				case 3:
					nextScene=9;
					return;
				case 4:
					nextScene=13;
					return;
				case 5:
					nextScene=11;
					break;
				default:
					break;
				}
				return;
			}
			// Main menu order: new game through loading (4), continue, high scores, help, about,
			// exit question.
			switch(selectedIndex){
			case -1:
				exiting=true;
				try{
					midlet.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
				}catch(Exception e){}
				stopLoop();
				releaseGameScene();
				return;
			case 0:
				nextScene=4;
				return;
			case 1:
				if(recordStore.loadBytes(1)!=null){
					loadGame();
					nextScene=6;
					return;
				}
				// Without a save, continue starts a new game instead.
				nextScene=4;
				return;
			case 2:
				nextScene=7;
				return;
			case 3:
				nextScene=9;
				return;
			case 4:
				nextScene=10;
				return;
			case 5:
				nextScene=11;
				return;
			default:
				return;
			}
		case 8:
		case 18:
			selectedIndex++;
			if(selectedIndex>menuItemCount-1){
				selectedIndex=0;
				scrollOffset=0;
				return;
			}
			if(scrollOffset+visibleItems<menuItemCount&&selectedIndex==scrollOffset+visibleItems-1){
				scrollOffset++;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the music on the menu's second frame, and only outside a running game.
	 */
	private final void updateMenu(){
		tickCounter++;
		if(tickCounter==2&&!inGame){
			setMusicMode((byte)1);
		}
	}

	private final void exitMenu(){
		titleImage=null;
		backgroundImage=null;
	}

	/**
	 * Resuming a running game keeps gameScene and the screen the caller chose. Otherwise a
	 * BusinessScene is created when none exists, and an existing one restarts at screen 0 with
	 * state 40 next.
	 */
	private final void initGame(){
		if(inGame){
			return;
		}
		inGame=true;
		if(gameScene==null){
			gameScene=new BusinessScene(this);
			return;
		}
		gameScene.currentScreen=0;
		gameScene.nextScreen=40;
	}

	private final void initIntro(){
		selectedIndex=0;
		backgroundImage=null;
		backgroundImage=imageLoader.loadImage("bg_beijing");
		titleImage=null;
		titleImage=imageLoader.loadImage("barWaiter");
		introText=null;
		String text="\u4e0a\u6d77\u6b22\u8fce\u60a8\uff0c\u4e16\u535a\u6b22\u8fce\u60a8\uff01/nX!\u8fd9\u662f\u4e00\u4e2a\u5145\u6ee1\u68a6\u60f3\u548c\u673a\u4f1a\u7684\u57ce\u5e02.\u5728\u8fd9\u91cc\u4f60\u5c06\u5ea6\u8fc7\u4e00\u6bb5\u7cbe\u5f69\u7684\u65f6\u5149./n\u6210\u529f\u6307\u6570\u662f\u8861\u91cf\u4f60\u8fd9\u6bb5\u5386\u7a0b\u6240\u53d6\u5f97\u7684\u6210\u7ee9\u7684\u552f\u4e00\u6807\u51c6.\u5b83\u7531\u8d22\u5bcc,\u58f0\u671b\u548c\u60c5\u611f\u4e09\u65b9\u9762\u7ec4\u6210./n\u8d22\u5bcc\u662f\u4f60\u8d5a\u53d6\u91d1\u94b1\u7684\u591a\u5c11,\u6295\u8d44\u548c\u5b8c\u6210\u4efb\u52a1\u90fd\u4f1a\u589e\u52a0\u58f0\u671b,\u60c5\u611f\u6307\u6570\u5219\u53d6\u51b3\u4e8e\u5973\u5b69\u5bf9\u4f60\u7684\u597d\u611f\u5ea6./n\u6bcf\u4e2a\u9636\u6bb5,\u4f60\u90fd\u4f1a\u6709\u4e00\u4e2a\u76ee\u6807,\u8fbe\u6210\u76ee\u6807\u4f60\u80fd\u83b7\u5f97\u4e30\u539a\u7684\u5956\u52b1./n\u597d\u4e86,\u5f00\u59cb\u4f60\u7684\u68a6\u60f3\u4e4b\u65c5\u5427.\u795d\u4f60\u597d\u8fd0!";
		// "X" marks where the player's name goes
		int indexOf=text.indexOf("X");
		// The name replaces the marker with a space on each side. For example, a name of AB puts "
		// AB " in its place.
		introText=text.substring(0,indexOf)+" "+playerName+" "+text.substring(indexOf+1);
		// Opens messageBox with the full text in a dialog whose top is at y 60.
		openDialog(introText,185,60);
	}

	private final void paintIntro(Graphics graphics){
		if(backgroundImage!=null){
			bufferGraphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
			bufferGraphics.drawImage(backgroundImage,0,0,0);
		}
		bufferGraphics.setColor(0);
		paintDialog(bufferGraphics,40,0,true);
		bufferGraphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		// Anchor 36 is BOTTOM|LEFT, so the picture sits in the bottom-left corner, drawn after the
		// dialog and over it.
		bufferGraphics.drawImage(titleImage,0,ScreenConfig.screenHeight,36);
		graphics.drawImage(bufferImage,0,0,0);
	}

	/**
	 * Select pages through the intro. After the last page the game starts fresh: any old game
	 * scene is disposed, and atHome is set.
	 */
	private final void introKey(int key){
		switch(key){
		case 5:
		case 7:
		case 15:
			if(dialogPage<messageBox.getPageCount()-1){
				// resetZoom makes each new page open with the growing-clip animation again.
				resetZoom();
				dialogPage=messageBox.turnPage(false,dialogPage);
				return;
			}
			atHome=true;
			if(gameScene!=null){
				gameScene.releaseAll();
			}
			gameScene=null;
			nextScene=6;
			break;
		default:
			break;
		}
	}

	private final void exitIntro(){
		introText=null;
		titleImage=null;
	}

	private static void initHelp(){
		dialogBox.setSize(ScreenConfig.screenWidth-20,ScreenConfig.screenHeight-30);
		dialogBox.setText("-|-\u5e2e\u52a9\u4fe1\u606f/n\u8fd9\u662f\u4e00\u6b3e\u4f53\u9a8c\u4e0a\u6d77\u4e16\u535a\u751f\u6d3b\u7684\u6e38\u620f\uff0c\u5728\u8fd9\u671f\u95f4\u73a9\u5bb6\u53ef\u4ee5\u81ea\u7531\u7684\u8fdb\u884c\u5404\u79cd\u6d3b\u52a8\uff0c\u53c2\u89c2\u4e00\u4e9b\u4e16\u535a\u573a\u9986\u548c\u4e0a\u6d77\u7684\u6807\u5fd7\u6027\u5efa\u7b51\u3002\u8fd8\u80fd\u8fdb\u884c\u8d38\u6613\uff0c\u6295\u8d44\uff0c\u4ea4\u53cb\u7b49\u6d3b\u52a8\uff0c\u53e6\u5916\u7cfb\u7edf\u8fd8\u4f1a\u7ed9\u51fa\u5404\u79cd\u4efb\u52a1\u7b49\u5f85\u73a9\u5bb6\u53bb\u6267\u884c\u3002\u73a9\u5bb6\u7684\u6210\u529f\u6307\u6570\u5c06\u51b3\u5b9a\u73a9\u5bb6\u7684\u6700\u7ec8\u6210\u5c31\u3002\u73a9\u5bb6\u5fc5\u987b\u5b8c\u6210\u6bcf\u4e2a\u9636\u6bb5\u7684\u76ee\u6807\u4efb\u52a1\uff0c\u624d\u80fd\u7ee7\u7eed\u6e38\u620f\uff0c\u5426\u5219\u5c31\u4f1aGameOver\u30022/4/6/8\u952e\u63a7\u5236\u4eba\u7269\u79fb\u52a8\u30025\u952e\u89e6\u53d1\u4e8b\u4ef6\u3002");
		// pageIndex is shared with the about, high score and tip screens, so each text screen
		// starts it at 0.
		pageIndex=0;
	}

	/**
	 * The panel fills all but the 15-pixel soft-key bar. With more than one page, the arrows and a
	 * page/total count sit just above the bar.
	 */
	private final void paintHelp(Graphics graphics){
		setMusicMode((byte)1);
		drawPanel(graphics,16777215,0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight-15,0);
		if(dialogBox.getPageCount()>1){
			drawArrows(graphics,ScreenConfig.centerX,ScreenConfig.screenHeight-15-12-3,10,true,false);
			graphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
			drawText(graphics,0,(pageIndex+1)+"/"+dialogBox.getPageCount(),ScreenConfig.centerX,ScreenConfig.screenHeight-15-12-3,17,false,0,true);
		}
		graphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		dialogBox.paintPage(graphics,10,3,0,pageIndex,false);
		drawSoftKeys(graphics,0,1);
	}

	private final void initVolume(){
		dialogBox.setSize(ScreenConfig.screenWidth-20,ScreenConfig.screenHeight-30);
		dialogBox.setText("\u58f0\u97f3\u8bbe\u5b9a");
		timer=15;
		// Ten icons start 15 pixels apart, and this left edge centres them. On a 240-pixel screen
		// it is (240-135-7)/2 = 49.
		menuCursor=(ScreenConfig.screenWidth-9*timer-7)/2;
		titleImage=imageLoader.loadImage("volume1");
		backgroundImage=imageLoader.loadImage("volume2");
		resetBackground();
	}

	private final void paintVolume(Graphics graphics){
		setMusicMode((byte)1);
		drawCheckerboard(graphics,0,0,true);
		drawSoftKeys(graphics,0,1);
		graphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		drawText(graphics,0,dialogBox.text,ScreenConfig.centerX,5,17,false,0,false);
		// The first volume icons use the second image and the rest the first, so volume 3 shows
		// three of the second and seven of the first.
		for(int i=0;i<10;i++){
			if(i<volume&&volume!=0){
				graphics.drawImage(backgroundImage,menuCursor+i*timer,ScreenConfig.centerY-20,0);
			}else{
				graphics.drawImage(titleImage,menuCursor+i*timer,ScreenConfig.centerY-20,0);
			}
		}
	}

	/**
	 * Key 3 leaves the volume screen. If a mini-game (gameScene.miniGame) is open it returns into the
	 * game at its state 110, otherwise to the menu.
	 */
	private final void volumeKey(int key){
		switch(key){
		case 3:
			// Leaving sets soundOn from the final volume.
			if(volume>0){
				soundOn=true;
			}else{
				soundOn=false;
			}
			if(gameScene!=null&&gameScene.miniGame!=null){
				nextScene=6;
				gameScene.nextScreen=99;
				gameScene.miniGame.nextState=110;
				return;
			}
			nextScene=5;
			break;
		case 4:
		case 14:
			if(volume>0){
				volume--;
			}
			// Reaching 0 turns sound off and remembers the current track, so raising the volume
			// again can reload it.
			if(volume==0){
				soundOn=false;
				musicSave=(byte)soundManager.soundIndex;
			}
			if(soundOn){
				soundManager.setVolume(volume);
				return;
			}
			soundManager.stop();
			return;
		case 6:
		case 16:
			if(volume<10){
				if(volume==0){
					soundOn=true;
					// soundIndex is set to -1 so that playTrack sees a change and reloads the
					// saved track.
					soundManager.soundIndex=-1;
					volume=1;
					playTrack(musicSave);
				}else{
					volume++;
				}
			}
			if(soundOn){
				soundManager.setVolume(volume);
				return;
			}
			break;
		default:
			break;
		}
	}

	private final void exitVolume(){
		titleImage=null;
		backgroundImage=null;
	}

	private final void initHighScores(){
		dialogBox.setSize(ScreenConfig.screenWidth-20,ScreenConfig.screenHeight-30);
		dialogBox.setText("\u9ad8\u5206\u699c");
		pageIndex=0;
		introText=null;
		maxLabelWidth=0;
		for(int i=0;i<GameStrings.rankingColumns.length;i++){
			maxLabelWidth=Math.max(maxLabelWidth,smallFont.stringWidth(GameStrings.rankingColumns[i]));
		}
		// Three label-width columns with equal gaps inside a 10-pixel margin, and columnX the
		// centre of the first one. Width 240 and labels 40 wide give a gap of (240-20-120)/2 = 50,
		// with centres at 30, 120 and 210.
		columnGap=ScreenConfig.screenWidth-20-3*maxLabelWidth>>1;
		columnX=10+(maxLabelWidth>>1);
	}

	/**
	 * Pages 0, 1 and 2 show the tables for gameYear 0, 1 and 2. Rows are lineHeight apart: the
	 * title, the period, the column headings, then five ranked rows. tickCounter is advanced here
	 * because updateScene has no case for this scene.
	 */
	private final void paintHighScores(Graphics graphics){
		tickCounter++;
		drawCheckerboard(graphics,0,0,true);
		drawPanel(graphics,16777215,2,3,ScreenConfig.screenWidth-4,ScreenConfig.screenHeight-15-3,0);
		menuY=10;
		drawText(graphics,0,dialogBox.text,ScreenConfig.centerX,menuY,17,false,0,false);
		int pageY=menuY+lineHeight;
		timer=lineHeight;
		switch(pageIndex){
		case 0:
			introText="\u534a\u5e74";
			break;
		case 1:
		case 2:
			introText=pageIndex+" "+"\u5e74";
			break;
		default:
			break;
		}
		drawText(graphics,0,introText,ScreenConfig.centerX,pageY,17,false,0,false);
		drawArrows(graphics,ScreenConfig.centerX,pageY,15,true,true);
		graphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		int tableY=pageY+timer;
		drawText(graphics,255,GameStrings.rankingColumns[0],columnX,tableY+timer,17,false,0,false);
		drawText(graphics,255,GameStrings.rankingColumns[1],columnX+maxLabelWidth+columnGap,tableY+timer,17,false,0,false);
		drawText(graphics,255,GameStrings.rankingColumns[2],columnX+(maxLabelWidth+columnGap<<1),tableY+timer,17,false,0,false);
		for(int i=0;i<highScores[pageIndex].length;i++){
			drawText(graphics,0,String.valueOf(i+1),columnX,tableY+(i+2)*timer,17,false,0,false);
			drawText(graphics,0,highScoreNames[pageIndex][i],columnX+maxLabelWidth+columnGap,tableY+(i+2)*timer,17,false,0,false);
			drawText(graphics,0,String.valueOf(highScores[pageIndex][i]),columnX+(maxLabelWidth+columnGap<<1),tableY+(i+2)*timer,17,false,0,false);
		}
		drawSoftKeys(graphics,0,1);
	}

	private static void exitHighScores(){
		introText=null;
	}

	private final void initAbout(){
		menuCursor=5;
		menuY=2;
		// menuCursor is the side margin and menuY the top margin. The text box leaves room for the
		// soft-key bar and a 12-pixel page line.
		dialogBox.setSize(ScreenConfig.screenWidth-menuCursor*2,ScreenConfig.screenHeight-15-menuY-12);
		dialogBox.setText("\u5173\u4e8e\u6211\u4eec/n\u5ba2\u670d\u7535\u8bdd\uff1a4000000000/n\u90ae\u7bb1\u5730\u5740\uff1asupport@studio.example/n\u6e38\u620f\u5f00\u53d1\uff1a\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4/nwww.studio.example");
		pageIndex=0;
	}

	private final void paintAbout(Graphics graphics){
		drawCheckerboard(graphics,0,0,true);
		drawPanel(graphics,16777215,menuCursor,menuY,ScreenConfig.screenWidth-menuCursor*2,ScreenConfig.screenHeight-15-menuY,0);
		dialogBox.paintPage(graphics,menuCursor,menuY+2,0,pageIndex,false);
		if(dialogBox.getPageCount()>1){
			drawArrows(graphics,ScreenConfig.centerX,ScreenConfig.screenHeight-15-12-3,10,true,false);
			drawText(graphics,0,(pageIndex+1)+"/"+dialogBox.getPageCount(),ScreenConfig.centerX,ScreenConfig.screenHeight-15-12-3,17,false,0,true);
		}
		drawSoftKeys(graphics,0,1);
	}

	/**
	 * Shared by the high score, help and about screens. Key 3 returns to the menu. Indices 4/14
	 * and 6/16 step between the three high score periods, clamped to 0..2, or turn dialogBox pages
	 * elsewhere. nextScene still equals the current scene here, so the check for 7 picks out the
	 * high score screen.
	 */
	private final void pageKey(int key){
		switch(key){
		case 3:
			nextScene=5;
			return;
		case 4:
		case 14:
			if(nextScene==7){
				pageIndex--;
				if(pageIndex<0){
					pageIndex=0;
					return;
				}
				break;
			}
			pageIndex=dialogBox.turnPage(true,pageIndex);
			return;
		case 6:
		case 16:
			if(nextScene==7){
				pageIndex++;
				if(pageIndex>2){
					pageIndex=2;
					return;
				}
				break;
			}
			pageIndex=dialogBox.turnPage(false,pageIndex);
			break;
		default:
			break;
		}
	}

	private final void initExitConfirm(){
		// The second choice starts selected.
		selectedIndex=1;
		dialogBox.setSize(ScreenConfig.screenWidth-20,ScreenConfig.screenHeight-30);
		dialogBox.setText("\u9000\u51fa\u6e38\u620f?");
	}

	/**
	 * Confirming choice 1 returns, into an open mini-game at its state 110 if there is one,
	 * otherwise to the menu. Choice 0 sets scene -3, which ends the program on the next update.
	 */
	private final void exitConfirmKey(int key){
		switch(key){
		case 2:
		case 8:
		case 12:
		case 18:
			selectedIndex++;
			if(selectedIndex>1){
				selectedIndex=0;
				return;
			}
			break;
		case 5:
		case 7:
		case 15:
			if(selectedIndex==1){
				if(gameScene!=null&&gameScene.miniGame!=null){
					nextScene=6;
					gameScene.nextScreen=99;
					gameScene.miniGame.nextState=110;
					return;
				}
				nextScene=5;
				return;
			}
			nextScene=-3;
			break;
		default:
			break;
		}
	}

	private final void initReturnConfirm(){
		selectedIndex=1;
		dialogBox.setSize(ScreenConfig.screenWidth-20,ScreenConfig.screenHeight-30);
		dialogBox.setText("\u8fd4\u56de\u4e3b\u83dc\u5355?");
	}

	/**
	 * Choice 0 ends the running game by clearing inGame, so initMenu disposes gameScene and builds
	 * the main menu. Choice 1 reopens the in-game menu.
	 */
	private final void returnConfirmKey(int key){
		switch(key){
		case 2:
		case 8:
		case 12:
		case 18:
			selectedIndex++;
			if(selectedIndex>1){
				selectedIndex=0;
				return;
			}
			break;
		case 5:
		case 7:
		case 15:
			if(selectedIndex==0){
				inGame=false;
			}
			nextScene=5;
			break;
		default:
			break;
		}
	}

	/**
	 * Name entry starts empty, with the caret at position 1 (1-based) and no pending letter. timer
	 * 0 means no multi-tap key has been pressed yet.
	 */
	private final void initNewGame(){
		menuCursor=1;
		menuY=0;
		timer=0;
		typedChar=' ';
		playerName="";
		tickCounter=0;
		selectedIndex=0;
		heroType=0;
		resetBackground();
		sequenceIndex=0;
	}

	/**
	 * Three rows (name, character, period) are framed at y 5, 58 and 158, the selected one with
	 * frame type 1. Bouncing arrows point toward the neighbouring rows, their offset taken from
	 * bounceOffsets and changing every second paint over 8 steps. On the name row the caret
	 * blinks, or the pending letter is drawn at the caret, 7 pixels per character.
	 */
	private final void paintNewGame(Graphics graphics){
		int nameX=ScreenConfig.centerX-25;
		int labelX=ScreenConfig.centerX-GameData.menuFrameWidth/2+4;
		scrollBackground();
		drawCheckerboard(graphics,bgOffsetX1,bgOffsetY1,true);
		drawCheckerboard(graphics,bgOffsetX2,bgOffsetY2,false);
		drawCheckerboard(graphics,bgOffsetX3,bgOffsetY3,true);
		drawCheckerboard(graphics,bgOffsetX4,bgOffsetY4,false);
		if(selectedIndex==0){
			drawFrame(graphics,ScreenConfig.centerX-GameData.menuFrameWidth/2,5,GameData.menuFrameWidth,30,1);
		}else{
			drawFrame(graphics,ScreenConfig.centerX-GameData.menuFrameWidth/2,5,GameData.menuFrameWidth,30,2);
		}
		if(selectedIndex==1){
			drawFrame(graphics,ScreenConfig.centerX-GameData.menuFrameWidth/2,58,GameData.menuFrameWidth,78,1);
		}else{
			drawFrame(graphics,ScreenConfig.centerX-GameData.menuFrameWidth/2,58,GameData.menuFrameWidth,78,2);
		}
		if(selectedIndex==2){
			drawFrame(graphics,ScreenConfig.centerX-GameData.menuFrameWidth/2,158,GameData.menuFrameWidth,30,1);
		}else{
			drawFrame(graphics,ScreenConfig.centerX-GameData.menuFrameWidth/2,158,GameData.menuFrameWidth,30,2);
		}
		sequenceIndex++;
		if(sequenceIndex>6000){
			sequenceIndex=1;
		}
		int frame=sequenceIndex/2%8;
		byte bounce=GameData.bounceOffsets[frame];
		if(selectedIndex==0){
			drawArrow(graphics,ScreenConfig.centerX-6,41+bounce,1);
		}else if(selectedIndex==1){
			drawArrow(graphics,ScreenConfig.centerX-6,41+bounce,0);
			graphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
			drawArrow(graphics,ScreenConfig.centerX-6,141+bounce,1);
		}else{
			drawArrow(graphics,ScreenConfig.centerX-6,141+bounce,0);
		}
		graphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		drawText(graphics,0,"\u59d3\u540d",labelX,13,20,false,0,false);
		drawText(graphics,0,"\u7c7b\u578b",labelX,66,20,false,0,false);
		drawText(graphics,0,"\u6e38\u620f\u65f6\u95f4",labelX,166,20,false,0,false);
		if(selectedIndex==0){
			// A caret above 7 means the name is full, and no caret is drawn.
			if(menuCursor<=7){
				graphics.setClip(0,18,ScreenConfig.screenWidth,lineHeight);
				if(typedChar==' '){
					if(tickCounter/2%2==0){
						graphics.setColor(0);
						graphics.drawLine(nameX+(menuCursor-1)*7,18,nameX+(menuCursor-1)*7,28);
					}
				}else{
					drawLetters(graphics,String.valueOf(typedChar),nameX+(menuCursor-1)*7,19);
				}
			}
		}else if(selectedIndex==1){
			drawArrows(graphics,ScreenConfig.centerX,98,40,true,true);
		}else if(selectedIndex==2){
			drawArrows(graphics,ScreenConfig.centerX+32,169,18,true,true);
		}
		characters[heroType].paint(graphics,ScreenConfig.centerX,128);
		drawLetters(graphics,playerName,nameX,19);
		// gameYear 0 has its own label, while 1 and 2 show the number.
		if(gameYear==0){
			drawText(graphics,0,"\u534a\u5e74",ScreenConfig.centerX+32,166,17,false,0,false);
		}else{
			drawText(graphics,0,gameYear+" "+"\u5e74",ScreenConfig.centerX+32,166,17,false,0,false);
		}
		drawSoftKeys(graphics,1,1);
	}

	/**
	 * Indices 2 and 8 move between the three rows, clamped to 0..2, and 3 goes back to the menu.
	 * Indices 4 and 6 move the caret, cycle the four characters with wrap, or change gameYear
	 * within 0..2. Indices 5 and 7 start the game once a name exists, 10 to 19 type letters and 38
	 * deletes.
	 */
	private final void newGameKey(int key){
		switch(key){
		case 2:
			selectedIndex--;
			if(selectedIndex==1){
				// Entering row 1 restarts the character animation from its first action.
				tickCounter=0;
			}
			if(selectedIndex<0){
				selectedIndex=0;
				return;
			}
			break;
		case 3:
			nextScene=5;
			break;
		case 4:
			if(selectedIndex==0){
				if(menuCursor>1){
					menuCursor--;
					return;
				}
				break;
			}
			if(selectedIndex==1){
				heroType--;
				tickCounter=0;
				if(heroType<0){
					heroType=3;
					return;
				}
				break;
			}
			if(selectedIndex==2&&gameYear>0){
				gameYear--;
				return;
			}
			break;
		case 5:
		case 7:
			if(!playerName.equals("")){
				// Every character except characters[heroType] is released before the game starts.
				for(int i=0;i<characters.length;i++){
					if(i!=heroType){
						if(characters[i]!=null){
							characters[i].release();
						}
						characters[i]=null;
					}
				}
				playerName=playerName.toUpperCase();
				resetGameState();
				nextScene=14;
				return;
			}
			break;
		case 6:
			if(selectedIndex==0){
				// The caret may move right over existing letters and one place past the end, and
				// not while a letter is pending.
				if(menuCursor>playerName.length()){
					return;
				}
				if(typedChar==' '){
					menuCursor++;
					return;
				}
				break;
			}
			if(selectedIndex==1){
				heroType++;
				tickCounter=0;
				if(heroType>3){
					heroType=0;
					return;
				}
				break;
			}
			if(selectedIndex==2&&gameYear<2){
				gameYear++;
				return;
			}
			break;
		case 8:
			selectedIndex++;
			if(selectedIndex==1){
				tickCounter=0;
			}
			if(selectedIndex>2){
				selectedIndex=2;
				return;
			}
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		// The name is at most 7 characters. A different key inserts its first letter at the
		// cursor; tickCounter 20 makes this an insert. The same key again before commit replaces
		// the pending letter with the next one in its range, wrapping after
		// segmentTable[key-10][1].
		case 19:
			// multi-tap text entry: repeated presses of the same key cycle its letters
			if(playerName.length()<7&&selectedIndex==0){
				if(timer!=key){
					timer=key;
					menuY=0;
					tickCounter=20;
				}else{
					if(menuY<GameData.segmentTable[key-10][1]){
						menuY++;
					}else{
						menuY=0;
					}
					tickCounter=0;
				}
				typedChar=GameData.charTable[GameData.segmentTable[key-10][0]+menuY];
				if(menuCursor<=playerName.length()){
					if(tickCounter>10){
						playerName=playerName.substring(0,menuCursor-1)+typedChar+playerName.substring(menuCursor-1,playerName.length());
						return;
					}
					playerName=playerName.substring(0,menuCursor-1)+typedChar+playerName.substring(menuCursor,playerName.length());
					return;
				}
				break;
			}
			return;
		case 38:
			// Deletes the letter just before the caret: "ABC" with the caret at 3 becomes "AC"
			// with the caret at 2. When the caret is past the end, the last letter goes and any
			// pending letter is dropped.
			if(selectedIndex==0&&menuCursor>1){
				menuCursor--;
				if(menuCursor<=playerName.length()){
					playerName=playerName.substring(0,menuCursor-1)+playerName.substring(menuCursor,playerName.length());
				}else{
					typedChar=' ';
					playerName=playerName.substring(0,playerName.length()-1);
				}
				menuY=0;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Commits a pending letter once tickCounter passes 10, about 11 frames or 660 ms at the
	 * default delay. A repeat press of the same key resets the count. The caret then moves right,
	 * and the letter is appended if the caret was past the end. While row 1 is selected, the
	 * character switches through actions 5, 6, 7 and 4 every ten frames.
	 */
	private final void updateNewGame(){
		setMusicMode((byte)1);
		tickCounter++;
		if(tickCounter>10&&typedChar!=' '&&menuCursor<=7){
			menuCursor++;
			if(menuCursor>playerName.length()){
				playerName=playerName+typedChar;
			}
			typedChar=' ';
		}
		if(selectedIndex==1){
			if(tickCounter==1){
				characters[heroType].setAction(5,true);
			}else if(tickCounter==10){
				characters[heroType].setAction(6,true);
			}else if(tickCounter==20){
				characters[heroType].setAction(7,true);
			}else if(tickCounter==30){
				characters[heroType].setAction(4,true);
			}else if(tickCounter==40){
				tickCounter=0;
			}
			characters[heroType].advance();
			return;
		}
		characters[heroType].setAction(1,false);
	}

	/**
	 * With a save present, the overwrite question comes first (tickCounter 0). Without one, the
	 * count starts at 10, straight into saving. Passing null text makes the dialog as tall as its
	 * space allows.
	 */
	private final void initSave(){
		if(recordStore.loadBytes(1)!=null){
			tickCounter=0;
		}else{
			tickCounter=10;
		}
		openDialog(null,185,60);
	}

	/**
	 * Save screen phases by tickCounter. Below 10 the overwrite question is shown. From 10 to 40
	 * "saving" is shown with one to three dots that change every 3 ticks, and the save is written
	 * at 15. After 40 "saved" is shown. updateSave leaves once the count passes 50.
	 */
	private final void paintSave(Graphics graphics){
		drawCheckerboard(graphics,0,0,true);
		graphics.setColor(0);
		if(recordStore.loadBytes(1)!=null&&tickCounter<10){
			messageBox.setText("\u662f\u5426\u8986\u76d6\u539f\u6765\u7684\u8bb0\u5f55?");
			paintDialog(graphics,30,0,false);
			drawSoftKeys(graphics,1,1);
		}
		if(tickCounter>=10&&tickCounter<=40){
			if(tickCounter==15){
				saveGame();
			}
			String dots="\u4fdd\u5b58\u4e2d";
			if(tickCounter/3%3==0){
				dots=".";
			}else if(tickCounter/3%3==1){
				dots="..";
			}else if(tickCounter/3%3==2){
				dots="...";
			}
			messageBox.setText("\u4fdd\u5b58\u4e2d"+dots);
			paintDialog(graphics,30,0,false);
			return;
		}
		if(tickCounter>40){
			messageBox.setText("\u4fdd\u5b58\u5b8c\u6bd5");
			paintDialog(graphics,30,0,false);
		}
	}

	/**
	 * Keys count only in the question phase: 3 returns to the menu, and 5 or 7 start saving.
	 */
	private final void saveKey(int key){
		if(tickCounter>10){
			return;
		}
		switch(key){
		case 3:
			nextScene=5;
			break;
		case 5:
		case 7:
			tickCounter=10;
			saveGame();
			return;
		default:
			break;
		}
	}

	/**
	 * tickCounter advances only from 10 on, so the question waits for a key. After it passes 50,
	 * about 41 frames, the game resumes at state 45 at home or 41 elsewhere.
	 */
	private final void updateSave(){
		if(tickCounter>50){
			nextScene=6;
			if(atHome){
				gameScene.nextScreen=45;
				return;
			}
			gameScene.nextScreen=41;
			return;
		}
		if(tickCounter>=10){
			tickCounter++;
		}
	}

	/**
	 * Java's % keeps the sign of the dividend, so the raw result lies in -(bound-1)..bound-1. With
	 * positive set, the absolute value is taken: nextInt() = -7 with bound 5 gives -2, then 2.
	 * Returns 0 for bound 0 or before the constructor has created the generator.
	 */
	public static int randomInt(int bound,boolean positive){
		if(bound!=0&&random!=null){
			if(positive){
				return Math.abs(random.nextInt()%bound);
			}
			return random.nextInt()%bound;
		}
		return 0;
	}

	/**
	 * Fills 0..count-1 and then swaps from the back. The partner of position count-step-1 is drawn
	 * from 0..count-step-1, so every order is possible.
	 */
	public static int[] shuffledIndices(int count){
		// count must be at least 1, because both do-while loops run their body once before
		// testing.
		int[] indices=new int[count];
		int i=0;
		do{
			indices[i]=i;
		}while(++i<count);
		int step=0;
		do{
			int swapIndex=randomInt(count-step,true);
			int temp=indices[count-step-1];
			indices[count-step-1]=indices[swapIndex];
			indices[swapIndex]=temp;
			step++;
		}while(step<count-1);
		return indices;
	}

	/**
	 * Draws black curtain bars inside the given clip, in screen eighths and 64ths. With width 128,
	 * step 5 fills -64..64 and bars at 66..78, 84..92 and 102..106, so the solid part ends in
	 * thinning bars. Step 1 covers everything and larger steps move it left. Step 0 fills the
	 * screen. With step -5, bars at 48..50, 62..68 and 76..86 widen into solid from 90 on.
	 */
	public static void drawCurtain(Graphics graphics,int x,int y,int width,int height,int step){
		graphics.setClip(x,y,width,height);
		graphics.setColor(0);
		if(step>0){
			graphics.fillRect((11-step)*(ScreenConfig.screenWidth>>3)+(ScreenConfig.screenWidth*3>>6),0,ScreenConfig.screenWidth*2>>6,ScreenConfig.screenHeight);
			graphics.fillRect((10-step)*(ScreenConfig.screenWidth>>3)+(ScreenConfig.screenWidth*2>>6),0,ScreenConfig.screenWidth*4>>6,ScreenConfig.screenHeight);
			graphics.fillRect((9-step)*(ScreenConfig.screenWidth>>3)+(ScreenConfig.screenWidth>>6),0,ScreenConfig.screenWidth*6>>6,ScreenConfig.screenHeight);
			graphics.fillRect((9-step)*(ScreenConfig.screenWidth>>3)-ScreenConfig.screenWidth,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
			return;
		}
		if(step==0){
			graphics.fillRect(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
			return;
		}
		if(step<0){
			graphics.fillRect((step+8)*(ScreenConfig.screenWidth>>3),0,ScreenConfig.screenWidth>>6,ScreenConfig.screenHeight);
			graphics.fillRect((step+9)*(ScreenConfig.screenWidth>>3)-(ScreenConfig.screenWidth>>6),0,ScreenConfig.screenWidth*3>>6,ScreenConfig.screenHeight);
			graphics.fillRect((step+10)*(ScreenConfig.screenWidth>>3)-(ScreenConfig.screenWidth*2>>6),0,ScreenConfig.screenWidth*5>>6,ScreenConfig.screenHeight);
			graphics.fillRect((step+11)*(ScreenConfig.screenWidth>>3)-(ScreenConfig.screenWidth*3>>6),0,ScreenConfig.screenWidth+(ScreenConfig.screenWidth*3>>6),ScreenConfig.screenHeight);
		}
	}

	/**
	 * Font.getFont(0, 0, 8) is the system face, plain style, small size. lineHeight is the font
	 * height plus 2, but at least 20, and lineBaseline is half the spare space: height 12 gives 20
	 * and 4. gapX is the width of the first yes/no choice plus 2 and feeds the dialog and tip
	 * sizes.
	 */
	private void initFonts(){
		smallFont=Font.getFont(0,0,8);
		ScreenConfig.gapX=smallFont.stringWidth(GameStrings.yesNoOptions[0])+2;
		ScreenConfig.fontHeight=smallFont.getHeight();
		fontImage=imageLoader.loadImage("word0");
		textRenderer.loadFrames(fontImage,7);
		lineHeight=Math.max(20,smallFont.getHeight()+2);
		lineBaseline=lineHeight-smallFont.getHeight()>>1;
	}

	/**
	 * Returns the width reported by whichever renderer drew the text. The highlight is always
	 * centred on the screen, highlightWidth wide and lineHeight tall, starting lineBaseline above
	 * y, whatever x is.
	 */
	public static int drawText(Graphics graphics,int color,String text,int x,int y,int anchor,boolean highlighted,int highlightWidth,boolean bitmap){
		graphics.setFont(smallFont);
		if(highlighted){
			graphics.setColor(16760388);
			graphics.fillRect(ScreenConfig.centerX-highlightWidth/2,y-lineBaseline,highlightWidth,lineHeight);
		}
		if(bitmap){
			return textRenderer.drawText(graphics,text,x,y,anchor);
		}
		graphics.setColor(color);
		graphics.drawString(text,x,y,anchor);
		return smallFont.stringWidth(text);
	}

	/**
	 * Cuts ten 8 by 12 images, digits 0 to 9 side by side, out of the uiMoneyNum button image. A
	 * failure is swallowed and leaves the array partly filled.
	 */
	private void loadDigits(){
		digitImages=null;
		try{
			digitImages=new Image[10];
			for(int i=0;i<10;i++){
				digitImages[i]=Image.createImage(buttonImages[GameData.uiMoneyNum],i*8,0,8,12,0);
			}
			return;
		}catch(Exception e){
			return;
		}
	}

	/**
	 * Characters map to images by subtracting '0', so only digits are accepted. Anchor 8 (RIGHT)
	 * draws from the last digit leftwards with x as the right edge: "305" at x 100 puts 5 at
	 * 92..100, 0 at 84..92 and 3 at 76..84. Any other anchor draws left to right from x.
	 */
	public final void drawNumber(Graphics graphics,String digits,int x,int y,int anchor){
		int length=digits.length();
		if(anchor==8){
			for(int i=length-1;i>=0;i--){
				graphics.drawImage(digitImages[digits.charAt(i)-48],x-(length-1-i)*8,y,24);
			}
			return;
		}
		for(int i=0;i<length;i++){
			graphics.drawImage(digitImages[digits.charAt(i)-48],x+i*8,y,0);
		}
	}

	/**
	 * Each glyph is a 7 by 10 cell of fontImage: letters in either case use cells 0 to 25, and
	 * digits start at cell 26, which is 182 pixels in. The image is shifted so the cell lands
	 * under the clip; 'C' at position 1 draws the image at x-7, which puts cell 2 at x+7. Other
	 * characters leave their cell empty.
	 */
	private void drawLetters(Graphics graphics,String text,int x,int y){
		for(int i=0;i<text.length();i++){
			graphics.setClip(x+i*7,y,7,10);
			if(text.charAt(i)>='a'&&text.charAt(i)<='z'){
				graphics.drawImage(fontImage,x-(text.charAt(i)-97)*7+i*7,y,0);
			}else if(text.charAt(i)>='A'&&text.charAt(i)<='Z'){
				graphics.drawImage(fontImage,x-(text.charAt(i)-65)*7+i*7,y,0);
			}else if(text.charAt(i)>='0'&&text.charAt(i)<='9'){
				graphics.drawImage(fontImage,x-(text.charAt(i)-48)*7+i*7-182,y,0);
			}
		}
		graphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
	}

	private void openStore(){
		// Every record read or written by saveGame and loadGame lives in this one store.
		recordStore=new SaveStore("dream");
		districtIndex=0;
		atHome=true;
	}

	/**
	 * Records: 1 play time as text, 2 a 150-byte packed state, 3 to 5 position and money as 4-byte
	 * ints, 6 to 18 item, gift, topic, date, investment, venue and negotiation lists, 19 and 20
	 * the high score tables, 21 the name, 22 trade profit. Record 1 doubles as the save-exists
	 * test. Number lists are decimal text with a comma after each value: prices 120 and 45 become
	 * "120,45,".
	 */
	private void saveGame(){
		recordStore.saveRecord(1,new String(Long.toString(playTime)).getBytes());
		// Offsets: 1 heroType, 2 to 7 the stats, 9 district, 12 gameYear, 13 warehouse level, 14
		// atHome, 15 to 20 introSeen, 22 leftHome, 23 on friendsMet, 29 the friend count with ids
		// from 30, 36 the friendship count with values from 37, 43 the goal count, 64 on
		// investedFlags, 88 to 93 datedFriends, 95 and 96 the score slots. Each value is cast to
		// byte, so only -128..127 survives.
		byte[] data=new byte[150];
		data[1]=heroType;
		data[2]=(byte)reputation;
		data[3]=(byte)affection;
		data[4]=(byte)hungerLevel;
		data[5]=(byte)staminaLevel;
		data[6]=(byte)unusedStat;
		data[7]=(byte)healthLevel;
		data[9]=districtIndex;
		data[12]=gameYear;
		data[13]=warehouseLevel;
		if(atHome){
			data[14]=1;
		}else{
			data[14]=0;
		}
		if(introSeen!=null){
			for(int i=0;i<introSeen.length;i++){
				data[15+i]=introSeen[i];
			}
		}
		data[22]=leftHome;
		for(int i=0;i<friendsMet.length;i++){
			data[23+i]=friendsMet[i];
		}
		if(friendIds!=null){
			data[29]=(byte)friendIds.length;
			for(int i=0;i<friendIds.length;i++){
				data[30+i]=(byte)friendIds[i];
			}
		}
		if(friendship!=null){
			data[36]=(byte)friendship.length;
			for(int i=0;i<friendship.length;i++){
				data[37+i]=(byte)friendship[i];
			}
		}
		if(goalsMet!=null){
			// The goalsMet flags take offsets 44 onward, one byte each. With the usual 20 flags
			// that is offsets 44 to 63, which ends just before investedFlags begins at 64.
			data[43]=(byte)goalsMet.length;
			for(int i=0;i<data[43];i++){
				if(goalsMet[i]){
					data[44+i]=1;
				}else{
					data[44+i]=0;
				}
			}
		}
		if(investedFlags!=null){
			// Only column 1 of investedFlags is saved, one byte per venue.
			for(int i=0;i<investedFlags.length;i++){
				data[64+i]=investedFlags[i][1];
			}
		}
		for(int i=0;i<6;i++){
			data[88+i]=datedFriends[i];
		}
		data[95]=lastSlot;
		data[96]=prevSlot;
		if(dateSlots!=null){
			for(int i=0;i<dateSlots.length;i++){
				for(int j=0;j<dateSlots[i].length;j++){
					data[97+dateSlots[i].length*i+j]=dateSlots[i][j];
				}
			}
		}
		recordStore.saveRecord(2,data);
		recordStore.saveRecord(3,intToBytes(heroX));
		recordStore.saveRecord(4,intToBytes(heroY));
		recordStore.saveRecord(5,intToBytes(money));
		// Both lists are built in step, so entry i of each belongs to shopItemKinds[i], which is
		// stored as raw bytes.
		goodsPriceList="";
		goodsCountList="";
		if(shopItemKinds!=null){
			recordStore.saveRecord(6,shopItemKinds);
			for(int i=0;i<shopItemKinds.length;i++){
				goodsPriceList=goodsPriceList+Integer.toString(shopItemPrices[i]);
				goodsPriceList=goodsPriceList+",";
				goodsCountList=goodsCountList+Integer.toString(shopItemCounts[i]);
				goodsCountList=goodsCountList+",";
			}
		}else{
			// An empty record stands for an empty list.
			recordStore.saveRecord(6,new String("").getBytes());
		}
		recordStore.saveRecord(7,new String(goodsPriceList).getBytes());
		recordStore.saveRecord(8,new String(goodsCountList).getBytes());
		giftCountList="";
		if(giftKinds!=null){
			recordStore.saveRecord(9,giftKinds);
			for(int i=0;i<giftKinds.length;i++){
				giftCountList=giftCountList+Integer.toString(giftCounts[i]);
				giftCountList=giftCountList+",";
			}
		}else{
			recordStore.saveRecord(9,new String("").getBytes());
		}
		recordStore.saveRecord(10,new String(giftCountList).getBytes());
		topicTimeList="";
		if(topicTimes!=null){
			for(int i=0;i<topicTimes.length;i++){
				// Each friend row writes one value per chat topic, row after row. loadGame
				// rebuilds the rows using the same row length.
				for(int j=0;j<GameStrings.chatTopics.length;j++){
					topicTimeList=topicTimeList+Long.toString(topicTimes[i][j]);
					topicTimeList=topicTimeList+",";
				}
			}
		}
		recordStore.saveRecord(11,new String(topicTimeList).getBytes());
		dateTimeList="";
		if(lastDateTimes!=null){
			for(int i=0;i<lastDateTimes.length;i++){
				dateTimeList=dateTimeList+Long.toString(lastDateTimes[i]);
				dateTimeList=dateTimeList+",";
			}
		}
		recordStore.saveRecord(12,new String(dateTimeList).getBytes());
		nameList="";
		scoreList="";
		// All three periods of five entries are written, 15 names and 15 scores.
		for(int i=0;i<3;i++){
			for(int j=0;j<5;j++){
				nameList=nameList+highScoreNames[i][j];
				nameList=nameList+",";
				scoreList=scoreList+Integer.toString(highScores[i][j]);
				scoreList=scoreList+",";
			}
		}
		shopPriceList="";
		if(investedShops!=null){
			recordStore.saveRecord(13,investedShops);
			for(int i=0;i<investedShops.length;i++){
				shopPriceList=shopPriceList+investedShopPrices[i];
				shopPriceList=shopPriceList+",";
			}
		}else{
			recordStore.saveRecord(13,new String("").getBytes());
		}
		recordStore.saveRecord(14,new String(shopPriceList).getBytes());
		firmPriceList="";
		if(investedFirms!=null){
			recordStore.saveRecord(15,investedFirms);
			for(int i=0;i<investedFirms.length;i++){
				firmPriceList=firmPriceList+investedFirmPrices[i];
				firmPriceList=firmPriceList+",";
			}
		}else{
			recordStore.saveRecord(15,new String("").getBytes());
		}
		recordStore.saveRecord(16,new String(firmPriceList).getBytes());
		venuePriceList="";
		for(int i=0;i<venuePrices.length;i++){
			venuePriceList=venuePriceList+venuePrices[i];
			venuePriceList=venuePriceList+",";
		}
		recordStore.saveRecord(17,new String(venuePriceList).getBytes());
		negotiationTimeList="";
		for(int i=0;i<lastNegotiationTimes.length;i++){
			negotiationTimeList=negotiationTimeList+lastNegotiationTimes[i];
			negotiationTimeList=negotiationTimeList+",";
		}
		recordStore.saveRecord(18,new String(negotiationTimeList).getBytes());
		recordStore.saveRecord(19,new String(nameList).getBytes());
		recordStore.saveRecord(20,new String(scoreList).getBytes());
		recordStore.saveRecord(21,new String(playerName).getBytes());
		recordStore.saveRecord(22,intToBytes(tradeProfit));
	}

	/**
	 * Restores what saveGame wrote. friendIds is cleared first so a save with a zero count
	 * leaves no friend list. Each comma list is consumed front to back, one indexOf per value.
	 */
	private void loadGame(){
		friendIds=null;
		// Record 1 must hold a number. The callers check that it exists before loading.
		playTime=Long.parseLong(recordStore.loadString(1));
		byte[] data=recordStore.loadBytes(2);
		if(data!=null){
			// Bytes come back signed, matching the casts in saveGame.
			heroType=data[1];
			reputation=data[2];
			affection=data[3];
			hungerLevel=data[4];
			staminaLevel=data[5];
			unusedStat=data[6];
			healthLevel=data[7];
			districtIndex=data[9];
			gameYear=data[12];
			warehouseLevel=data[13];
			if(data[14]==0){
				atHome=false;
			}else{
				atHome=true;
			}
			for(int i=0;i<introSeen.length;i++){
				introSeen[i]=data[15+i];
			}
			leftHome=data[22];
			for(int i=0;i<friendsMet.length;i++){
				friendsMet[i]=data[23+i];
			}
			if(data[29]>0){
				friendIds=new int[data[29]];
				for(int i=0;i<friendIds.length;i++){
					friendIds[i]=data[30+i];
				}
			}
			if(data[36]>0){
				friendship=new int[data[36]];
				for(int i=0;i<friendship.length;i++){
					friendship[i]=data[37+i];
				}
			}
			if(data[43]>0){
				goalsMet=new boolean[data[43]];
				for(int i=0;i<data[43];i++){
					if(data[44+i]==0){
						goalsMet[i]=false;
					}else{
						goalsMet[i]=true;
					}
				}
			}
			for(int i=0;i<investedFlags.length;i++){
				investedFlags[i][1]=data[64+i];
			}
			for(int i=0;i<datedFriends.length;i++){
				datedFriends[i]=data[88+i];
			}
			lastSlot=data[95];
			prevSlot=data[96];
			if(dateSlots!=null){
				for(int i=0;i<dateSlots.length;i++){
					for(int j=0;j<dateSlots[i].length;j++){
						dateSlots[i][j]=data[97+dateSlots[i].length*i+j];
					}
				}
			}
		}
		heroX=bytesToInt(recordStore.loadBytes(3));
		heroY=bytesToInt(recordStore.loadBytes(4));
		// goodsHeld is recomputed as the sum of all held shop item counts, not loaded from the
		// save.
		goodsHeld=0;
		money=bytesToInt(recordStore.loadBytes(5));
		if(recordStore.loadBytes(6)!=null){
			shopItemKinds=recordStore.loadBytes(6);
		}
		if(shopItemKinds!=null&&shopItemKinds.length>0){
			shopItemPrices=new int[shopItemKinds.length];
			shopItemCounts=new int[shopItemKinds.length];
			goodsPriceList=recordStore.loadString(7);
			goodsCountList=recordStore.loadString(8);
			for(int i=0;i<shopItemKinds.length;i++){
				// Each value is cut at the next comma and the rest is kept, so "120,45," yields
				// 120 and then 45.
				int indexOf=goodsPriceList.indexOf(",");
				shopItemPrices[i]=Integer.parseInt(goodsPriceList.substring(0,indexOf));
				goodsPriceList=goodsPriceList.substring(indexOf+1);
				int indexOf1=goodsCountList.indexOf(",");
				shopItemCounts[i]=Integer.parseInt(goodsCountList.substring(0,indexOf1));
				goodsCountList=goodsCountList.substring(indexOf1+1);
				goodsHeld+=shopItemCounts[i];
			}
		}
		if(recordStore.loadBytes(9)!=null){
			giftKinds=recordStore.loadBytes(9);
		}
		if(giftKinds!=null&&giftKinds.length>0){
			giftCounts=new int[giftKinds.length];
			if(recordStore.loadString(10)!=null){
				giftCountList=recordStore.loadString(10);
			}
			if(giftCountList!=null&&giftKinds!=null){
				for(int i=0;i<giftKinds.length;i++){
					int indexOf=giftCountList.indexOf(",");
					giftCounts[i]=Integer.parseInt(giftCountList.substring(0,indexOf));
					giftCountList=giftCountList.substring(indexOf+1);
				}
			}
		}
		if(recordStore.loadString(11)!=null){
			topicTimeList=recordStore.loadString(11);
		}
		if(recordStore.loadString(12)!=null){
			dateTimeList=recordStore.loadString(12);
		}
		// topicTimes and lastDateTimes are sized from friendIds, so these lists are only read back
		// when a friend count was saved.
		if(friendIds!=null){
			topicTimes=null;
			topicTimes=new long[friendIds.length][GameStrings.chatTopics.length];
			for(int i=0;i<topicTimes.length;i++){
				for(int j=0;j<GameStrings.chatTopics.length;j++){
					int indexOf=topicTimeList.indexOf(",");
					topicTimes[i][j]=Long.parseLong(topicTimeList.substring(0,indexOf));
					topicTimeList=topicTimeList.substring(indexOf+1);
				}
			}
			lastDateTimes=null;
			lastDateTimes=new long[friendIds.length];
			for(int i=0;i<lastDateTimes.length;i++){
				int indexOf=dateTimeList.indexOf(",");
				lastDateTimes[i]=Long.parseLong(dateTimeList.substring(0,indexOf));
				dateTimeList=dateTimeList.substring(indexOf+1);
			}
		}
		investedShops=null;
		// investedShops is cleared first, so a save without shop investments leaves none.
		if(recordStore.loadString(13)!=null){
			investedShops=recordStore.loadBytes(13);
		}
		if(investedShops!=null&&investedShops.length>0){
			investedShopPrices=new int[investedShops.length];
			shopPriceList=recordStore.loadString(14);
			for(int i=0;i<investedShops.length;i++){
				int indexOf=shopPriceList.indexOf(",");
				investedShopPrices[i]=Integer.parseInt(shopPriceList.substring(0,indexOf));
				shopPriceList=shopPriceList.substring(indexOf+1);
			}
		}
		investedFirms=null;
		if(recordStore.loadString(15)!=null){
			investedFirms=recordStore.loadBytes(15);
		}
		if(investedFirms!=null&&investedFirms.length>0){
			investedFirmPrices=new int[investedFirms.length];
			firmPriceList=recordStore.loadString(16);
			for(int i=0;i<investedFirms.length;i++){
				int indexOf=firmPriceList.indexOf(",");
				investedFirmPrices[i]=Integer.parseInt(firmPriceList.substring(0,indexOf));
				firmPriceList=firmPriceList.substring(indexOf+1);
			}
		}
		venuePriceList=recordStore.loadString(17);
		for(int i=0;i<venuePrices.length;i++){
			int indexOf=venuePriceList.indexOf(",");
			venuePrices[i]=Integer.parseInt(venuePriceList.substring(0,indexOf));
			venuePriceList=venuePriceList.substring(indexOf+1);
		}
		negotiationTimeList=recordStore.loadString(18);
		for(int i=0;i<lastNegotiationTimes.length;i++){
			int indexOf=negotiationTimeList.indexOf(",");
			lastNegotiationTimes[i]=Long.parseLong(negotiationTimeList.substring(0,indexOf));
			negotiationTimeList=negotiationTimeList.substring(indexOf+1);
		}
		if(recordStore.loadString(19)!=null){
			nameList=recordStore.loadString(19);
		}
		if(recordStore.loadString(20)!=null){
			scoreList=recordStore.loadString(20);
		}
		// The tables go back to placeholders and are refilled only when both lists have content.
		highScoreNames=null;
		highScores=null;
		highScoreNames=new String[][]{{"???","???","???","???","???"},{"???","???","???","???","???"},{"???","???","???","???","???"}};
		highScores=new int[][]{new int[5],new int[5],new int[5]};
		if(nameList!=null&&nameList.length()>0&&scoreList!=null&&scoreList.length()>0){
			for(byte row=0;row<3;row++){
				for(byte col=0;col<5;col++){
					int indexOf=nameList.indexOf(",");
					highScoreNames[row][col]=nameList.substring(0,indexOf);
					nameList=nameList.substring(indexOf+1);
					int indexOf1=scoreList.indexOf(",");
					highScores[row][col]=Integer.parseInt(scoreList.substring(0,indexOf1));
					scoreList=scoreList.substring(indexOf1+1);
				}
			}
		}
		if(recordStore.loadString(21)!=null){
			playerName=recordStore.loadString(21);
		}
		// savedX and savedY record the loaded heroX and heroY.
		loaded=true;
		savedX=heroX;
		savedY=heroY;
		tradeProfit=bytesToInt(recordStore.loadBytes(22));
	}

	/**
	 * Big-endian: 10000 is 0x00002710 and becomes {0, 0, 0x27, 0x10}.
	 */
	private static byte[] intToBytes(int value){
		byte[] bytes=new byte[4];
		for(int i=0;i<4;i++){
			bytes[i]=(byte)(value>>8*(3-i)&0xff);
		}
		return bytes;
	}

	/**
	 * Reverses intToBytes. The sign comes back because the top byte shifts into bit 31, so four
	 * 0xff bytes give -1.
	 */
	private static int bytesToInt(byte[] bytes){
		int value=0;
		for(int i=0;i<bytes.length;i++){
			value+=(bytes[i]&0xff)<<8*(3-i);
		}
		return value;
	}

	/**
	 * Clips to one frame of a horizontal strip and shifts the image left by frame*frameWidth.
	 * Frame 3 of 12-pixel frames is drawn at x-36, so image columns 36 to 47 show. The clip is
	 * left narrowed.
	 */
	public static void drawStripFrame(Graphics graphics,Image image,int frame,int frameWidth,int height,int x,int y,int clipWidth){
		graphics.setClip(x,y,clipWidth,height);
		graphics.drawImage(image,x-frame*frameWidth,y,0);
	}

	/**
	 * Tiles are numbered row by row. In a 24 by 24 image of 12-pixel tiles there are 2 columns, so
	 * frame 3 is column 1, row 1, drawn at (x-12, y-12). Unlike drawStripFrame, the caller's clip
	 * is restored afterwards.
	 */
	private static void drawTile(Graphics graphics,Image image,int frame,int tileWidth,int tileHeight,int x,int y){
		if(image==null){
			return;
		}
		int columns=image.getWidth()/tileWidth;
		if(frame>columns*(image.getHeight()/tileHeight)){
			return;
		}
		int clipX=graphics.getClipX();
		int clipY=graphics.getClipY();
		int clipWidth=graphics.getClipWidth();
		int clipHeight=graphics.getClipHeight();
		graphics.setClip(x,y,tileWidth,tileHeight);
		graphics.drawImage(image,x-frame%columns*tileWidth,y-frame/columns*tileHeight,0);
		graphics.setClip(clipX,clipY,clipWidth,clipHeight);
	}

	/**
	 * Directions 0 to 3 pick frames 3 to 6 of the 12-pixel uiArrow strip, and other values draw
	 * nothing. drawArrows uses 0 and 1 above and below, 2 and 3 left and right.
	 */
	public final void drawArrow(Graphics graphics,int x,int y,int direction){
		switch(direction){
		case 0:
			drawStripFrame(graphics,buttonImages[GameData.uiArrow],3,12,12,x,y,12);
			return;
		case 1:
			drawStripFrame(graphics,buttonImages[GameData.uiArrow],4,12,12,x,y,12);
			return;
		case 2:
			drawStripFrame(graphics,buttonImages[GameData.uiArrow],5,12,12,x,y,12);
			return;
		case 3:
			drawStripFrame(graphics,buttonImages[GameData.uiArrow],6,12,12,x,y,12);
			break;
		default:
			break;
		}
	}

	public final void drawMarker(Graphics graphics,int x,int y){
		drawStripFrame(graphics,buttonImages[GameData.uiArrow],7,12,12,x,y,12);
	}

	/**
	 * If ScreenConfig.flagFromState gives 1 for this key, frame 2 is drawn at the right corner.
	 * Otherwise the label "Menu" draws frame 0 and any other label frame 1, both at the left
	 * corner.
	 */
	public final void drawSoftKey(Graphics graphics,String label,int key){
		int y=ScreenConfig.screenHeight-2-12;
		if(ScreenConfig.flagFromState(key)==1){
			int x=ScreenConfig.screenWidth-5-12;
			drawStripFrame(graphics,buttonImages[GameData.uiArrow],2,12,12,x,y,12);
			return;
		}
		if(label.compareTo("Menu")==0){
			drawStripFrame(graphics,buttonImages[GameData.uiArrow],0,12,12,4,y,12);
			return;
		}
		drawStripFrame(graphics,buttonImages[GameData.uiArrow],1,12,12,4,y,12);
	}

	/**
	 * The soft-key bar image is anchored BOTTOM|LEFT (36) at the screen's bottom edge, and the key
	 * icons are drawn over it.
	 */
	public final void drawSoftKeys(Graphics graphics,int select,int back){
		graphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		graphics.drawImage(buttonImages[GameData.uiCommandFrame],0,ScreenConfig.screenHeight,36);
		if(back==1){
			drawSoftKey(graphics,"Back",2);
		}
		if(select==1){
			drawSoftKey(graphics,"Select",1);
		}
	}

	public final void drawBottomBar(Graphics graphics){
		graphics.drawImage(buttonImages[GameData.uiKuang4],0,ScreenConfig.screenHeight,36);
	}

	public final void resetSlide(){
		slideOffset=0;
		slideReady=false;
	}

	/**
	 * Grows the reveal clip 18 pixels from the left on each paint and caps it at the screen width.
	 * On a 176-pixel screen it reaches 180 on the tenth paint, and slideReady is set.
	 */
	private void clipSlide(Graphics graphics){
		if(slideOffset<ScreenConfig.screenWidth){
			slideOffset+=18;
		}else{
			slideOffset=ScreenConfig.screenWidth;
		}
		if(slideOffset>=ScreenConfig.screenWidth){
			slideReady=true;
		}
		graphics.setClip(0,0,slideOffset,ScreenConfig.screenHeight);
	}

	/**
	 * Passing null keeps the previous tip text and only restarts the slide. It also resets the
	 * shared page index pageIndex.
	 */
	public final void showTip(String text){
		resetSlide();
		// The tip text area is 160 minus gapX wide and at least 48 pixels, or two lines, tall.
		tipBox.setSize(160-ScreenConfig.gapX,Math.max(48,lineHeight<<1));
		if(text!=null){
			tipBox.setText(text);
		}
		pageIndex=0;
	}

	/**
	 * The tip image is anchored BOTTOM|RIGHT (40), 3 pixels in from the right and 32 up. Once the
	 * slide has finished and there are more pages, a direction-1 arrow shows while later pages
	 * remain and a direction-0 arrow on the last page.
	 */
	public final void paintTip(Graphics graphics){
		if(buttonImages[GameData.tipImage]!=null){
			clipSlide(graphics);
			graphics.drawImage(buttonImages[GameData.tipImage],ScreenConfig.screenWidth-3,ScreenConfig.screenHeight-32,40);
			tipBox.paintPageLines(graphics,ScreenConfig.screenWidth-160+4,ScreenConfig.screenHeight-32-64+10,0,pageIndex);
			if(tipBox.getPageCount()>1&&slideReady){
				if(pageIndex<tipBox.getPageCount()-1){
					drawArrow(graphics,ScreenConfig.screenWidth-5-12,ScreenConfig.screenHeight-32-12,1);
				}else{
					drawArrow(graphics,ScreenConfig.screenWidth-5-12,ScreenConfig.screenHeight-32-12,0);
				}
			}
			graphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		}
	}

	/**
	 * A 30-pixel band with a 20-pixel inner band in drawText's highlight colour, placed relative
	 * to the screen centre.
	 */
	public static void drawBanner(Graphics graphics){
		graphics.setColor(16711680);
		graphics.fillRect(0,ScreenConfig.centerY-30-15-38,ScreenConfig.screenWidth,30);
		graphics.setColor(16760388);
		graphics.fillRect(0,ScreenConfig.centerY-30-10-38,ScreenConfig.screenWidth,20);
	}

	/**
	 * Height comes from estimated lines: the text width divided by the inner width, at least 8,
	 * times the font height. With gapX 20, 1500 pixels of text over an inner width of 185-48 = 137
	 * gives 10 lines, or 120 at height 12. A 320 screen with top 60 caps this at 185; half a line
	 * comes off, leaving 114.
	 */
	public final void openDialog(String text,int width,int top){
		int maxHeight=ScreenConfig.screenHeight-(top<<1)-15;
		dialogWidth=185;
		if(text!=null){
			dialogHeight=Math.max(8,smallFont.stringWidth(text)/(dialogWidth-(ScreenConfig.gapX+4)*2))*ScreenConfig.fontHeight;
		}else{
			dialogHeight=maxHeight;
		}
		dialogHeight=Math.min(dialogHeight,maxHeight)-ScreenConfig.fontHeight/2;
		setDialogText(text);
		this.dialogY=top;
	}

	/**
	 * messageBox.text is nulled first, so a null argument leaves the dialog without text, since
	 * setMessageText ignores null. The zoom restarts and the page returns to 0.
	 */
	private void setDialogText(String text){
		messageBox.text=null;
		messageBox.setSize(dialogWidth,dialogHeight);
		setMessageText(text);
		arrowBlinkTick=0;
		resetZoom();
		dialogPage=0;
	}

	public static void setMessageText(String text){
		if(text!=null){
			messageBox.setText(text);
		}
	}

	/**
	 * The box is dialogHeight plus two font heights tall and 4 wider than dialogWidth, with its
	 * outline one pixel outside the fill. Text and the blinking page arrow appear only after
	 * clipZoom has opened fully. Mode 16 passes true to paintPageText; every other mode passes
	 * false.
	 */
	public final void paintDialog(Graphics graphics,int x,int mode,boolean showArrow){
		int top=this.dialogY;
		clipZoom(graphics,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		int boxHeight=dialogHeight+ScreenConfig.fontHeight*2;
		graphics.setColor(0);
		graphics.drawRoundRect((ScreenConfig.screenWidth-(dialogWidth+4)>>1)-1,top-1,dialogWidth+4+1,boxHeight+1,10,10);
		graphics.setColor(3642857);
		graphics.fillRoundRect(ScreenConfig.screenWidth-(dialogWidth+4)>>1,top,dialogWidth+4,boxHeight,10,10);
		graphics.setColor(0);
		if(showArrow&&clipReady){
			arrowBlinkTick++;
			if(arrowBlinkTick>60000){
				arrowBlinkTick=1;
			}
			// arrowBlinkTick/3%2 switches the arrow frame every 3 paints.
			drawPageArrow(graphics,arrowBlinkTick/3%2,ScreenConfig.centerX+(dialogWidth>>1)-14-3,top+boxHeight-8-5);
		}
		if(clipReady&&messageBox.text!=null){
			graphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
			switch(mode){
			case 2:
				messageBox.paintPageText(graphics,ScreenConfig.centerX-dialogWidth/2,top+12,dialogPage,false);
				return;
			case 16:
				messageBox.paintPageText(graphics,ScreenConfig.centerX-dialogWidth/2,top+12,dialogPage,true);
				return;
			default:
				messageBox.paintPageText(graphics,ScreenConfig.centerX-dialogWidth/2,top+12,dialogPage,false);
				break;
			}
		}
	}

	/**
	 * Style 6 is a plain rounded rectangle. Other styles fill a rectangle inset by 2 pixels, then
	 * put the four quarters of the 2 by 2 uiKuang6 image on the corners: frames 0 top-left, 1
	 * top-right, 2 bottom-left, 3 bottom-right.
	 */
	public final void drawPanel(Graphics graphics,int color,int x,int y,int width,int height,int style){
		graphics.setColor(color);
		if(style==6){
			graphics.fillRoundRect(x,y,width,height,10,10);
			return;
		}
		graphics.fillRect(x+2,y+2,width-4,height-4);
		Image corner=buttonImages[GameData.uiKuang6];
		int cornerWidth=corner.getWidth()/2;
		int cornerHeight=corner.getHeight()/2;
		int bottom=y+height-cornerHeight;
		int right=x+width-cornerWidth;
		drawTile(graphics,corner,0,cornerWidth,cornerHeight,x,y);
		drawTile(graphics,corner,2,cornerWidth,cornerHeight,x,bottom);
		drawTile(graphics,corner,3,cornerWidth,cornerHeight,right,bottom);
		drawTile(graphics,corner,1,cornerWidth,cornerHeight,right,y);
	}

	/**
	 * Nine-slice frame from a 3 by 3 tile image, tiles 0 to 8 row by row: corners 0, 2, 6 and 8,
	 * edges 1, 3, 5 and 7, centre 4. Edge and centre counts round up, so width 100 with 12-pixel
	 * tiles gives ceil(76/12) = 7 columns. Corners are drawn last, over any edge tile that runs
	 * into them. An unknown type keeps the previous image.
	 */
	public final void drawFrame(Graphics graphics,int x,int y,int width,int height,int type){
		if(this.frameType!=type){
			switch(type){
			case 1:
				frameImage=buttonImages[GameData.uiKuang2];
				break;
			case 2:
				frameImage=buttonImages[GameData.uiKuang3];
				break;
			case 7:
				frameImage=buttonImages[GameData.uiKuang8];
				break;
			default:
				break;
			}
			this.frameType=type;
		}
		if(frameImage!=null){
			int tileWidth=frameImage.getWidth()/3;
			int tileHeight=frameImage.getHeight()/3;
			int bottom=y+height-tileHeight;
			int right=x+width-tileWidth;
			int columns;
			if((width-2*tileWidth)%tileWidth!=0){
				columns=(width-2*tileWidth)/tileWidth+1;
			}else{
				columns=(width-2*tileWidth)/tileWidth;
			}
			int rows;
			if((height-2*tileHeight)%tileHeight!=0){
				rows=(height-2*tileHeight)/tileHeight+1;
			}else{
				rows=(height-2*tileHeight)/tileHeight;
			}
			graphics.setClip(x+tileWidth,y+tileHeight,x+width-tileWidth,y+height-tileHeight);
			for(int row=0;row<rows;row++){
				for(int col=0;col<columns;col++){
					drawTile(graphics,frameImage,4,tileWidth,tileHeight,x+tileWidth*(col+1),y+tileHeight*(row+1));
				}
			}
			for(int col=0;col<columns;col++){
				drawTile(graphics,frameImage,1,tileWidth,tileHeight,x+(col+1)*tileWidth,y);
				drawTile(graphics,frameImage,7,tileWidth,tileHeight,x+(col+1)*tileWidth,bottom);
			}
			for(int row=0;row<rows;row++){
				drawTile(graphics,frameImage,3,tileWidth,tileHeight,x,y+(row+1)*tileHeight);
				drawTile(graphics,frameImage,5,tileWidth,tileHeight,right,y+(row+1)*tileHeight);
			}
			graphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
			drawTile(graphics,frameImage,0,tileWidth,tileHeight,x,y);
			drawTile(graphics,frameImage,6,tileWidth,tileHeight,x,bottom);
			drawTile(graphics,frameImage,8,tileWidth,tileHeight,right,bottom);
			drawTile(graphics,frameImage,2,tileWidth,tileHeight,right,y);
			return;
		}
	}

	/**
	 * Adds count units of a kind to the held goods. An existing kind keeps the integer average
	 * price: 10 units at 100 plus 5 at 130 gives (1000 + 650) / 15 = 110. A new kind is appended.
	 * Counts below 1 are ignored.
	 */
	public final void addShopItem(byte kind,int price,int count){
		if(count<1){
			return;
		}
		if(shopItemKinds!=null&&shopItemPrices!=null&&shopItemCounts!=null){
			int length=shopItemKinds.length;
			byte[] kinds=new byte[length];
			int[] prices=new int[length];
			int[] counts=new int[length];
			boolean isNew=true;
			for(int i=0;i<length;i++){
				if(shopItemKinds[i]==kind){
					// keeps the average price over all units held
					shopItemPrices[i]=shopItemPrices[i]*shopItemCounts[i]+price*count;
					shopItemCounts[i]+=count;
					shopItemPrices[i]/=shopItemCounts[i];
					isNew=false;
				}
				kinds[i]=shopItemKinds[i];
				prices[i]=shopItemPrices[i];
				counts[i]=shopItemCounts[i];
			}
			shopItemKinds=null;
			shopItemPrices=null;
			shopItemCounts=null;
			if(isNew){
				shopItemKinds=new byte[length+1];
				shopItemPrices=new int[length+1];
				shopItemCounts=new int[length+1];
				for(int i=0;i<length+1;i++){
					if(i==length){
						shopItemKinds[i]=kind;
						shopItemPrices[i]=price;
						shopItemCounts[i]=count;
					}else{
						shopItemKinds[i]=kinds[i];
						shopItemPrices[i]=prices[i];
						shopItemCounts[i]=counts[i];
					}
				}
				return;
			}
			shopItemKinds=new byte[length];
			shopItemPrices=new int[length];
			shopItemCounts=new int[length];
			for(int i=0;i<length;i++){
				shopItemKinds[i]=kinds[i];
				shopItemPrices[i]=prices[i];
				shopItemCounts[i]=counts[i];
			}
			return;
		}
		shopItemKinds=new byte[1];
		shopItemPrices=new int[1];
		shopItemCounts=new int[1];
		shopItemKinds[0]=kind;
		shopItemPrices[0]=price;
		shopItemCounts[0]=count;
	}

	/**
	 * Removing exactly the held count drops the entry. Removing fewer subtracts. Removing more
	 * than held changes nothing.
	 */
	public final void removeShopItem(int kind,int count){
		if(count<1){
			return;
		}
		if(shopItemKinds!=null&&shopItemPrices!=null&&shopItemCounts!=null){
			int length=shopItemKinds.length;
			byte[] kinds=new byte[length];
			int[] prices=new int[length];
			int[] counts=new int[length];
			boolean removeAll=false;
			for(int i=0;i<length;i++){
				kinds[i]=shopItemKinds[i];
				prices[i]=shopItemPrices[i];
				counts[i]=shopItemCounts[i];
			}
			for(int i=0;i<length;i++){
				if(shopItemKinds[i]==kind){
					if(count==shopItemCounts[i]){
						removeAll=true;
						break;
					}
					if(count<shopItemCounts[i]){
						shopItemCounts[i]-=count;
					}
				}
			}
			if(removeAll){
				shopItemKinds=null;
				shopItemPrices=null;
				shopItemCounts=null;
				int kept=0;
				// Compacts in place: each entry is copied to slot kept, and kept advances only for
				// other kinds, so the removed entry's slot is taken by the next one.
				for(int i=0;i<length;i++){
					kinds[kept]=kinds[i];
					prices[kept]=prices[i];
					counts[kept]=counts[i];
					if(kinds[i]!=kind){
						kept++;
					}
				}
				if(kept>0){
					shopItemKinds=new byte[kept];
					shopItemPrices=new int[kept];
					shopItemCounts=new int[kept];
					for(int i=0;i<kept;i++){
						shopItemKinds[i]=kinds[i];
						shopItemPrices[i]=prices[i];
						shopItemCounts[i]=counts[i];
					}
					return;
				}
				shopItemKinds=null;
				shopItemPrices=null;
				shopItemCounts=null;
				return;
			}
			return;
		}
	}

	/**
	 * Adds to the count of an existing gift kind or appends a new kind. Counts below 1 are
	 * ignored.
	 */
	public final void addGift(byte kind,int count){
		if(count<1){
			return;
		}
		if(giftKinds!=null&&giftCounts!=null){
			int length=giftKinds.length;
			byte[] kinds=new byte[length];
			int[] counts=new int[length];
			boolean isNew=true;
			for(int i=0;i<length;i++){
				if(giftKinds[i]==kind){
					giftCounts[i]+=count;
					isNew=false;
				}
				kinds[i]=giftKinds[i];
				counts[i]=giftCounts[i];
			}
			giftKinds=null;
			giftCounts=null;
			if(isNew){
				giftKinds=new byte[length+1];
				giftCounts=new int[length+1];
				for(int i=0;i<length+1;i++){
					if(i==length){
						giftKinds[i]=kind;
						giftCounts[i]=count;
					}else{
						giftKinds[i]=kinds[i];
						giftCounts[i]=counts[i];
					}
				}
				return;
			}
			giftKinds=new byte[length];
			giftCounts=new int[length];
			for(int i=0;i<length;i++){
				giftKinds[i]=kinds[i];
				giftCounts[i]=counts[i];
			}
			return;
		}
		giftKinds=new byte[1];
		giftCounts=new int[1];
		giftKinds[0]=kind;
		giftCounts[0]=count;
	}

	/**
	 * An exact count removes the entry, and a smaller count is subtracted.
	 */
	public final void removeGift(int kind,int count){
		if(count<1){
			return;
		}
		if(giftKinds!=null&&giftCounts!=null){
			int length=giftKinds.length;
			byte[] kinds=new byte[length];
			int[] counts=new int[length];
			boolean removeAll=false;
			for(int i=0;i<length;i++){
				kinds[i]=giftKinds[i];
				counts[i]=giftCounts[i];
			}
			for(int i=0;i<length;i++){
				if(giftKinds[i]==kind){
					if(count==giftCounts[i]){
						removeAll=true;
						break;
					}
					giftCounts[i]-=count;
				}
			}
			if(removeAll){
				giftKinds=null;
				giftCounts=null;
				int kept=0;
				// Same compaction as removeShopItem: entries of other kinds slide down over the
				// removed one.
				for(int i=0;i<length;i++){
					kinds[kept]=kinds[i];
					counts[kept]=counts[i];
					if(kinds[i]!=kind){
						kept++;
					}
				}
				if(kept>0){
					giftKinds=new byte[kept];
					giftCounts=new int[kept];
					for(int i=0;i<kept;i++){
						giftKinds[i]=kinds[i];
						giftCounts[i]=counts[i];
					}
					return;
				}
				giftKinds=null;
				giftCounts=null;
				return;
			}
			return;
		}
	}

	/**
	 * Records are id/value pairs in list 0 or 1. A repeated id stores the average of the old and
	 * new value. Example: 100 then 51 gives 75. It also marks investedFlags[id][1]. A negative id is
	 * ignored.
	 */
	public final void addInvestment(byte list,byte id,int value){
		if(id<0){
			return;
		}
		byte[] ids=null;
		int[] values=null;
		switch(list){
		case 0:
			ids=investedShops;
			values=investedShopPrices;
			break;
		case 1:
			ids=investedFirms;
			values=investedFirmPrices;
			break;
		default:
			break;
		}
		byte[] newIds;
		int[] newValues;
		if(ids!=null){
			int length=ids.length;
			byte[] idsCopy=new byte[length];
			int[] valuesCopy=new int[length];
			boolean isNew=true;
			for(int i=0;i<length;i++){
				if(ids[i]==id){
					values[i]=(values[i]+value)/2;
					isNew=false;
				}
				idsCopy[i]=ids[i];
				valuesCopy[i]=values[i];
			}
			if(isNew){
				newIds=new byte[length+1];
				newValues=new int[length+1];
				for(int i=0;i<length+1;i++){
					if(i==length){
						newIds[i]=id;
						newValues[i]=value;
					}else{
						newIds[i]=idsCopy[i];
						newValues[i]=valuesCopy[i];
					}
				}
			}else{
				newIds=new byte[length];
				newValues=new int[length];
				for(int i=0;i<length;i++){
					newIds[i]=idsCopy[i];
					newValues[i]=valuesCopy[i];
				}
			}
		}else{
			newIds=new byte[1];
			newValues=new int[1];
			newIds[0]=id;
			newValues[0]=value;
		}
		switch(list){
		case 0:
			investedShops=newIds;
			investedShopPrices=newValues;
			break;
		case 1:
			investedFirms=newIds;
			investedFirmPrices=newValues;
			break;
		default:
			break;
		}
		investedFlags[id][1]=1;
	}

	/**
	 * Drops every entry with this id and nulls the list when none remain. investedFlags[id][1] is
	 * cleared even when the id was not present.
	 */
	public final void removeInvestment(byte list,byte id){
		byte[] ids=null;
		int[] values=null;
		switch(list){
		case 0:
			ids=investedShops;
			values=investedShopPrices;
			break;
		case 1:
			ids=investedFirms;
			values=investedFirmPrices;
			break;
		default:
			break;
		}
		if(ids!=null){
			int length=ids.length;
			byte[] idsCopy=new byte[length];
			int[] valuesCopy=new int[length];
			for(int i=0;i<length;i++){
				idsCopy[i]=ids[i];
				valuesCopy[i]=values[i];
			}
			// Compacts the copies, dropping every entry with this id, and the list becomes null
			// when nothing is left.
			int kept=0;
			for(int i=0;i<length;i++){
				idsCopy[kept]=idsCopy[i];
				valuesCopy[kept]=valuesCopy[i];
				if(idsCopy[i]!=id){
					kept++;
				}
			}
			if(kept>0){
				ids=new byte[kept];
				values=new int[kept];
				for(int i=0;i<kept;i++){
					ids[i]=idsCopy[i];
					values[i]=valuesCopy[i];
				}
			}else{
				ids=null;
				values=null;
			}
		}
		investedFlags[id][1]=0;
		switch(list){
		case 0:
			investedShops=ids;
			investedShopPrices=values;
			return;
		case 1:
			investedFirms=ids;
			investedFirmPrices=values;
			break;
		default:
			break;
		}
	}

	/**
	 * Returns a new array one longer with value at the end, or a one-element array for null. The
	 * argument array is not changed.
	 */
	public static int[] appendInt(int[] values,int value){
		int[] result;
		if(values!=null){
			int[] copy=new int[values.length];
			for(int i=0;i<values.length;i++){
				copy[i]=values[i];
			}
			result=new int[values.length+1];
			for(int i=0;i<result.length;i++){
				if(i==result.length-1){
					result[i]=value;
				}else{
					result[i]=copy[i];
				}
			}
			return result;
		}
		result=new int[1];
		result[0]=value;
		return result;
	}

	/**
	 * Appends a row filled with value, all rows width long. Existing rows must have at least width
	 * entries.
	 */
	public static long[][] appendRow(long[][] rows,long value,int width){
		long[][] result;
		if(rows==null){
			result=new long[1][width];
			for(int i=0;i<width;i++){
				result[0][i]=value;
			}
			return result;
		}
		long[][] copy=new long[rows.length][width];
		for(int i=0;i<rows.length;i++){
			for(int j=0;j<width;j++){
				copy[i][j]=rows[i][j];
			}
		}
		result=new long[rows.length+1][width];
		for(int i=0;i<result.length;i++){
			for(int j=0;j<width;j++){
				if(i==result.length-1){
					result[i][j]=value;
				}else{
					result[i][j]=copy[i][j];
				}
			}
		}
		return result;
	}

	/**
	 * Same as appendInt for long values.
	 */
	public static long[] appendLong(long[] values,long value){
		long[] result;
		if(values!=null){
			long[] copy=new long[values.length];
			for(int i=0;i<values.length;i++){
				copy[i]=values[i];
			}
			result=new long[values.length+1];
			for(int i=0;i<result.length;i++){
				if(i==result.length-1){
					result[i]=value;
				}else{
					result[i]=copy[i];
				}
			}
			return result;
		}
		result=new long[1];
		result[0]=value;
		return result;
	}

	/**
	 * Draws an arrow on each side of (x, y), gap pixels away. When animate is set, both move
	 * toward the centre by a bounceOffsets value that changes every second call over 8 steps;
	 * otherwise the counter is reset.
	 */
	public final void drawArrows(Graphics graphics,int x,int y,int gap,boolean horizontal,boolean animate){
		graphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		byte bounce;
		if(animate){
			animTick++;
			if(animTick>6000){
				animTick=1;
			}
			int frame=animTick/2%8;
			bounce=GameData.bounceOffsets[frame];
		}else{
			animTick=0;
			bounce=0;
		}
		if(horizontal){
			drawArrow(graphics,x-gap-12+bounce,y,2);
			drawArrow(graphics,x+gap-bounce,y,3);
			return;
		}
		drawArrow(graphics,x,y-gap-12+bounce,0);
		drawArrow(graphics,x,y+gap-bounce,1);
	}

	/**
	 * Draws one half of the two-frame uiPress strip. paintDialog alternates the frames to blink.
	 */
	private void drawPageArrow(Graphics graphics,int frame,int x,int y){
		if(buttonImages[GameData.uiPress]!=null){
			drawStripFrame(graphics,buttonImages[GameData.uiPress],frame,buttonImages[GameData.uiPress].getWidth()/2,buttonImages[GameData.uiPress].getHeight(),x,y,buttonImages[GameData.uiPress].getWidth()/2);
		}
	}

	public final void resetZoom(){
		clipX=ScreenConfig.centerX;
		clipY=ScreenConfig.centerY;
		clipReady=false;
	}

	/**
	 * Each paint shrinks the margins by 14 pixels from the screen centre until both reach 0. With
	 * centre (120, 160), clipX passes 0 after 9 paints and clipY after 12, so clipReady is set on
	 * the twelfth paint.
	 */
	public final void clipZoom(Graphics graphics,int width,int height){
		if(clipX>0){
			clipX-=14;
		}else{
			clipX=0;
		}
		if(clipY>0){
			clipY-=14;
		}else{
			clipY=0;
		}
		if(clipX<=0&&clipY<=0){
			clipReady=true;
		}
		graphics.setClip(clipX,clipY,width-clipX*2,height-clipY*2);
	}

	/**
	 * Rounds the height up to whole 16-pixel squares, 180 becoming 192, and lays the four copies
	 * out two by two, covering the screen and the area above it.
	 */
	public final void resetBackground(){
		bgTileHeight=ScreenConfig.screenHeight;
		if(ScreenConfig.screenHeight%16!=0){
			bgTileHeight=(ScreenConfig.screenHeight/16+1)*16;
		}
		bgOffsetX1=0;
		bgOffsetY1=0;
		bgOffsetX2=ScreenConfig.screenWidth;
		bgOffsetY2=0;
		bgOffsetX3=0;
		bgOffsetY3=-bgTileHeight;
		bgOffsetX4=ScreenConfig.screenWidth;
		bgOffsetY4=-bgTileHeight;
	}

	/**
	 * Every copy moves one pixel left and one down per call. Once copy 1 or copy 4 has moved a
	 * full screen width or tile height, the layout is reset, so the copies keep covering the
	 * screen.
	 */
	public final void scrollBackground(){
		bgOffsetX1--;
		bgOffsetY1++;
		bgOffsetX2--;
		bgOffsetY2++;
		bgOffsetX3--;
		bgOffsetY3++;
		bgOffsetX4--;
		bgOffsetY4++;
		if(bgOffsetX1<=-ScreenConfig.screenWidth||bgOffsetY1>=bgTileHeight){
			bgOffsetX1=ScreenConfig.screenWidth;
			bgOffsetY1=-bgTileHeight;
			bgOffsetX2=ScreenConfig.screenWidth;
			bgOffsetY2=0;
			bgOffsetX3=0;
			bgOffsetY3=-bgTileHeight;
			bgOffsetX4=0;
			bgOffsetY4=0;
		}
		if(bgOffsetX4<=-ScreenConfig.screenWidth||bgOffsetY4>=bgTileHeight){
			bgOffsetX1=0;
			bgOffsetY1=0;
			bgOffsetX4=ScreenConfig.screenWidth;
			bgOffsetY4=-bgTileHeight;
			bgOffsetX2=ScreenConfig.screenWidth;
			bgOffsetY2=0;
			bgOffsetX3=0;
			bgOffsetY3=-bgTileHeight;
		}
	}

	/**
	 * Fills screenWidth/16 by bgTileHeight/16 squares of 16 pixels from (x, y). The colour follows
	 * the parity of the square's running index row*columns+col, and evenFirst swaps the two
	 * colours.
	 */
	public final void drawCheckerboard(Graphics graphics,int x,int y,boolean evenFirst){
		for(int col=0;col<ScreenConfig.screenWidth/16;col++){
			for(int row=0;row<bgTileHeight/16;row++){
				if(evenFirst){
					if((ScreenConfig.screenWidth/16*row+col)%2==0){
						graphics.setColor(15986552);
					}else{
						graphics.setColor(15906715);
					}
				}else if((ScreenConfig.screenWidth/16*row+col)%2==1){
					graphics.setColor(15986552);
				}else{
					graphics.setColor(15906715);
				}
				graphics.fillRect(x+col*16,y+row*16,16,16);
			}
		}
	}

	private void drawBarPart(Graphics graphics,int x,int y,boolean filled,int percent){
		int frame;
		if(filled){
			frame=1;
		}else{
			frame=0;
		}
		int tenths=percent/10;
		drawStripFrame(graphics,buttonImages[GameData.uiHeart],frame,10,10,x,y,10*tenths/10);
	}

	/**
	 * The empty heart frame is drawn first at full width, then the filled frame over it with a
	 * clip width derived from percent.
	 */
	public final void drawBar(Graphics graphics,int x,int y,int percent){
		drawBarPart(graphics,x,y,false,100);
		drawBarPart(graphics,x,y,true,percent);
	}

	/**
	 * Looks in the period's table for the first score that is lower than the new one, remembers
	 * that place in lastSlot, puts the new score in the last row and re-sorts the table
	 * descending, which moves it up to that place.
	 */
	public final void submitScore(int newScore){
		int slot=-1;
		prevSlot=lastSlot;
		for(int i=0;i<highScores[gameYear].length;i++){
			if(highScores[gameYear][i]<newScore){
				slot=i;
				lastSlot=(byte)slot;
				break;
			}
		}
		if(slot>=0){
			// The new score replaces the last entry, and sorting moves it up. With 900, 700, 500,
			// 300, 100 and a new 600, slot 2 is found and the result is 900, 700, 600, 500, 300.
			highScores[gameYear][4]=newScore;
			highScoreNames[gameYear][4]=playerName;
			sortScores(highScores[gameYear],highScoreNames[gameYear],5);
		}
	}

	/**
	 * Insertion sort from high to low. The strict > keeps equal scores in their existing order, so
	 * an earlier entry stays above a new tie.
	 */
	private void sortScores(int[] scores,String[] names,int count){
		for(int i=1;i<count;i++){
			for(int j=i;j>0&&scores[j]>scores[j-1];j--){
				swapScores(scores,names,j,j-1);
			}
		}
	}

	private static void swapScores(int[] scores,String[] names,int first,int second){
		int score=scores[first];
		String name=names[first];
		scores[first]=scores[second];
		names[first]=names[second];
		scores[second]=score;
		names[second]=name;
	}

	/**
	 * Gives each of 30 particles per layer a random position in hundredths of a pixel and a random
	 * colour, and picks a leftward speed from 0 to 199.
	 */
	public final void initSparkles(){
		for(int i=0;i<sparkleData.length;i++){
			for(int j=0;j<sparkleData[i].length;j++){
				sparkleData[i][j][0]=randomInt(ScreenConfig.screenWidth*100,true);
				sparkleData[i][j][1]=randomInt(ScreenConfig.screenHeight*100,true);
				sparkleData[i][j][2]=randomInt(16777215,true);
			}
		}
		sparkleSpeed=randomInt(200,true);
	}

	/**
	 * Each paint moves a particle left by sparkleSpeed and down by (layer+1)*30 + sparkleSpread
	 * hundredths: layer 0 moves 1.3 pixels down and layer 2 moves 1.9. Below the bottom it
	 * respawns at x in 0..2 widths, above the top if x is on screen, or at a random height further
	 * right. Deeper layers are drawn larger.
	 */
	public final void paintSparkles(Graphics graphics){
		graphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		graphics.setColor(16777215);
		for(int layer=0;layer<3;layer++){
			for(int i=0;i<sparkleData[layer].length;i++){
				if(sparkleData[layer][i][1]>=ScreenConfig.screenHeight*100){
					sparkleData[layer][i][0]=randomInt((ScreenConfig.screenWidth+ScreenConfig.screenWidth)*100,true);
					if(sparkleData[layer][i][0]<ScreenConfig.screenWidth*100){
						sparkleData[layer][i][1]=-randomInt(ScreenConfig.screenHeight*100,true);
					}else{
						sparkleData[layer][i][1]=randomInt(ScreenConfig.screenHeight*100,true);
					}
					sparkleData[layer][i][2]=randomInt(16777215,true);
				}else{
					sparkleData[layer][i][0]-=sparkleSpeed;
					sparkleData[layer][i][1]+=(layer+1)*30+sparkleSpread;
					int x=sparkleData[layer][i][0];
					int y=sparkleData[layer][i][1];
					graphics.setColor(sparkleData[layer][i][2]);
					graphics.fillArc(x/100,y/100,2+layer,4+layer,0,360);
				}
			}
		}
	}

	/**
	 * Types 0 to 2 and 4 to 6 change money, reputation, affection, hunger, stamina or health.
	 * Money is clamped to 0..999999999 and the rest to 0..100. Type 3 changes nothing but still
	 * marks its flag dirty.
	 */
	public final void changeStat(int type,int delta){
		switch(type){
		case 0:
			money+=delta;
			if(money<0){
				money=0;
			}
			if(money>999999999){
				money=999999999;
			}
			break;
		case 1:
			reputation+=delta;
			if(reputation<=0){
				reputation=0;
			}
			if(reputation>100){
				reputation=100;
			}
			break;
		case 2:
			affection+=delta;
			if(affection<=0){
				affection=0;
			}
			if(affection>=100){
				affection=100;
			}
			break;
		case 4:
			hungerLevel+=delta;
			if(hungerLevel<=0){
				hungerLevel=0;
			}
			if(hungerLevel>=100){
				hungerLevel=100;
			}
			break;
		case 5:
			staminaLevel+=delta;
			if(staminaLevel<=0){
				staminaLevel=0;
			}
			if(staminaLevel>100){
				staminaLevel=100;
			}
			break;
		case 6:
			healthLevel+=delta;
			if(healthLevel<=0){
				healthLevel=0;
			}
			if(healthLevel>100){
				healthLevel=100;
			}
			break;
		default:
			break;
		}
		// Reaching zero stamina, zero hunger or zero health sets hospitalDays (5, 10 or 20) and game
		// scene state 44. Dropping below 20 costs 20 health once; lowStamina and lowHunger rearm
		// that cost only after the value climbs back to 20 or more.
		if(staminaLevel<=0){
			hospitalDays=5;
			gameScene.nextScreen=44;
		}else if(staminaLevel<20){
			if(lowStamina>=20){
				lowStamina=staminaLevel;
				healthLevel-=20;
			}
		}else if(lowStamina<=20){
			lowStamina=staminaLevel;
		}
		if(hungerLevel<=0){
			hospitalDays=10;
			gameScene.nextScreen=44;
		}else if(hungerLevel<20){
			if(lowHunger>=20){
				lowHunger=hungerLevel;
				healthLevel-=20;
			}
		}else if(lowHunger<=20){
			lowHunger=hungerLevel;
		}
		if(healthLevel<=0){
			hospitalDays=20;
			gameScene.nextScreen=44;
		}
		dirtyFlags[type]=true;
	}

	public final void updateScore(){
		for(int i=0;i<dirtyFlags.length;i++){
			if(dirtyFlags[i]){
				// The score is recalculated the same way for any dirty stat. Example: money 50000,
				// reputation 40 and affection 30 give 5 + 8 + 3 = 16.
				score=money/10000+reputation/5+affection/10;
				dirtyFlags[i]=false;
			}
		}
	}

	/**
	 * Tabs are 102 by 22 frames: a left tab uses frame 0, or 2 when active, and a right tab 1, or
	 * 3. The label is centred 39 pixels in (59 on the right tab) and vertically in the 22-pixel
	 * height.
	 */
	private void drawTab(Graphics graphics,String label,int x,int y,boolean left,boolean active){
		if(buttonImages[GameData.uiMaterialKuang]!=null){
			int frame;
			if(left){
				if(active){
					frame=2;
				}else{
					frame=0;
				}
			}else if(active){
				frame=3;
			}else{
				frame=1;
			}
			drawStripFrame(graphics,buttonImages[GameData.uiMaterialKuang],frame,102,22,x,y,102);
		}
		if(label!=null){
			if(left){
				drawText(graphics,0,label,x+39,y+(22-lineHeight>>1)+lineBaseline,17,false,0,false);
				return;
			}
			drawText(graphics,0,label,x+20+39,y+(22-lineHeight>>1)+lineBaseline,17,false,0,false);
		}
	}

	/**
	 * The inactive tab is drawn first, so the active one overlaps it. With showFields set, a
	 * rounded field strip one line high holds the two texts, anchored top-left at 20 and 40 pixels
	 * into their tabs.
	 */
	public final void drawTabPanel(Graphics graphics,int x,int y,boolean leftActive,String leftLabel,String rightLabel,boolean showFields,String leftText,String rightText){
		int leftX=x+4;
		int rightX=x+67;
		int tabY=y+3;
		int panelY=y+22+4;
		if(leftActive){
			drawTab(graphics,rightLabel,rightX,tabY,false,false);
			drawTab(graphics,leftLabel,leftX,tabY,true,true);
		}else{
			drawTab(graphics,leftLabel,leftX,tabY,true,false);
			drawTab(graphics,rightLabel,rightX,tabY,false,true);
		}
		graphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		drawPanel(graphics,16777215,ScreenConfig.centerX-GameData.tabPanelWidth/2,panelY,GameData.tabPanelWidth,GameData.tabPanelHeight,0);
		if(showFields){
			drawPanel(graphics,1434550981,ScreenConfig.centerX-GameData.fieldPanelWidth/2,panelY+4,GameData.fieldPanelWidth,lineHeight,6);
			if(leftText!=null){
				drawText(graphics,0,leftText,leftX+20,panelY+4+lineBaseline,0,false,0,false);
			}
			if(rightText!=null){
				drawText(graphics,0,rightText,rightX+40,panelY+4+lineBaseline,0,false,0,false);
			}
		}
	}

	/**
	 * The digits are centred vertically against the icon: a 20-pixel icon puts the 12-pixel digits
	 * at y 3+4 = 7. Anchor 4 (LEFT) takes drawNumber's left-to-right path.
	 */
	public final void drawMoney(Graphics graphics){
		graphics.drawImage(buttonImages[GameData.uiMoney],3,3,0);
		drawNumber(graphics,String.valueOf(money),16,3+(buttonImages[GameData.uiMoney].getHeight()-12)/2,4);
	}

	/**
	 * Frame from the 23 by 24 uiBetRound strip, with the label centred on it in the bitmap font
	 * (anchor 3, HCENTER|VCENTER).
	 */
	public final void drawRoundButton(Graphics graphics,int x,int y,String label,int frame){
		drawStripFrame(graphics,buttonImages[GameData.uiBetRound],frame,23,24,x,y,23);
		drawText(graphics,0,label,x+12,y+12,3,false,0,true);
	}

	/**
	 * Puts item i on path i at its first step, with no move running. Returns 0, the selection to
	 * start from.
	 */
	public final int resetWheel(){
		lastWheelCursor=0;
		animState=0;
		frameIndex=new byte[4];
		frameOrder=new byte[4];
		pathDone=new boolean[4];
		for(int i=0;i<4;i++){
			frameIndex[i]=0;
			frameOrder[i]=(byte)i;
			pathDone[i]=false;
		}
		animReverse=false;
		idleTicks=0;
		forwardTarget=3;
		backwardTarget=0;
		return 0;
	}

	/**
	 * Paths are x,y pairs, so a path has length/2 steps. In state 1 each item advances along
	 * wheelPaths and at the end moves to the next path, wrapping 3 to 0; state 2 uses
	 * wheelPathsReverse and moves back. Once all four finish, the state returns to 0. When idle,
	 * idleTicks slides the label box along wheelLabelPath, and the label text shows only at its
	 * last step.
	 */
	public final void paintWheel(Graphics graphics,int x,int y,Image[] images,String[] labels,int selected,boolean showLabel){
		if(animState==1){
			animReverse=false;
			idleTicks=0;
			if(!pathDone[0]){
				frameIndex[0]++;
				if(frameIndex[0]>GameData.wheelPaths[frameOrder[0]].length/2-1){
					frameOrder[0]++;
					frameIndex[0]=0;
					if(frameOrder[0]>3){
						frameOrder[0]=0;
					}
					pathDone[0]=true;
				}
			}
			if(!pathDone[1]){
				frameIndex[1]++;
				if(frameIndex[1]>GameData.wheelPaths[frameOrder[1]].length/2-1){
					frameOrder[1]++;
					frameIndex[1]=0;
					if(frameOrder[1]>3){
						frameOrder[1]=0;
					}
					pathDone[1]=true;
				}
			}
			if(!pathDone[2]){
				frameIndex[2]++;
				if(frameIndex[2]>GameData.wheelPaths[frameOrder[2]].length/2-1){
					frameOrder[2]++;
					frameIndex[2]=0;
					if(frameOrder[2]>3){
						frameOrder[2]=0;
					}
					pathDone[2]=true;
				}
			}
			if(!pathDone[3]){
				frameIndex[3]++;
				if(frameIndex[3]>GameData.wheelPaths[frameOrder[3]].length/2-1){
					frameOrder[3]++;
					frameIndex[3]=0;
					if(frameOrder[3]>3){
						frameOrder[3]=0;
					}
					pathDone[3]=true;
				}
			}
			if(pathDone[0]&&pathDone[1]&&pathDone[2]&&pathDone[3]){
				animState=0;
				for(int i=0;i<4;i++){
					pathDone[i]=false;
				}
			}
		}else if(animState==2){
			animReverse=true;
			idleTicks=0;
			if(!pathDone[0]){
				frameIndex[0]++;
				if(frameIndex[0]>GameData.wheelPathsReverse[frameOrder[0]].length/2-1){
					frameOrder[0]--;
					frameIndex[0]=0;
					if(frameOrder[0]<0){
						frameOrder[0]=3;
					}
					pathDone[0]=true;
				}
			}
			if(!pathDone[1]){
				frameIndex[1]++;
				if(frameIndex[1]>GameData.wheelPathsReverse[frameOrder[1]].length/2-1){
					frameOrder[1]--;
					frameIndex[1]=0;
					if(frameOrder[1]<0){
						frameOrder[1]=3;
					}
					pathDone[1]=true;
				}
			}
			if(!pathDone[2]){
				frameIndex[2]++;
				if(frameIndex[2]>GameData.wheelPathsReverse[frameOrder[2]].length/2-1){
					frameOrder[2]--;
					frameIndex[2]=0;
					if(frameOrder[2]<0){
						frameOrder[2]=3;
					}
					pathDone[2]=true;
				}
			}
			if(!pathDone[3]){
				frameIndex[3]++;
				if(frameIndex[3]>GameData.wheelPathsReverse[frameOrder[3]].length/2-1){
					frameOrder[3]--;
					frameIndex[3]=0;
					if(frameOrder[3]<0){
						frameOrder[3]=3;
					}
					pathDone[3]=true;
				}
			}
			if(pathDone[0]&&pathDone[1]&&pathDone[2]&&pathDone[3]){
				animState=0;
				for(int i=0;i<4;i++){
					pathDone[i]=false;
				}
			}
		}
		if(!pathDone[0]&&!pathDone[1]&&!pathDone[2]&&!pathDone[3]){
			idleTicks++;
			if(idleTicks>GameData.wheelLabelPath.length/2-1){
				idleTicks=GameData.wheelLabelPath.length/2-1;
			}
		}
		if(showLabel){
			graphics.drawImage(buttonImages[GameData.uiExplain],x+GameData.wheelLabelPath[2*idleTicks],y+GameData.wheelLabelPath[2*idleTicks+1],0);
			if(labels[selected]!=null&&idleTicks==GameData.wheelLabelPath.length/2-1){
				drawText(graphics,0,labels[selected],x+GameData.wheelLabelPath[2*idleTicks]+12+45,y+GameData.wheelLabelPath[2*idleTicks+1]+8,17,false,0,false);
			}
		}
		if(buttonImages[GameData.uiWheel]!=null){
			graphics.drawImage(buttonImages[GameData.uiWheel],x,y,0);
		}
		if(animReverse){
			for(int i=0;i<frameIndex.length;i++){
				if(images[i]!=null){
					graphics.drawImage(images[i],x+GameData.wheelPathsReverse[frameOrder[i]][frameIndex[i]*2],y+GameData.wheelPathsReverse[frameOrder[i]][frameIndex[i]*2+1],0);
				}else{
					graphics.drawImage(buttonImages[GameData.uiBlankRound],x+GameData.wheelPathsReverse[frameOrder[i]][frameIndex[i]*2],y+GameData.wheelPathsReverse[frameOrder[i]][frameIndex[i]*2+1],0);
				}
				if(selected==i){
					graphics.drawImage(buttonImages[GameData.uiRound],x+GameData.wheelPathsReverse[frameOrder[i]][frameIndex[i]*2],y+GameData.wheelPathsReverse[frameOrder[i]][frameIndex[i]*2+1]-1,0);
				}
			}
			return;
		}
		for(int i=0;i<frameIndex.length;i++){
			if(images[i]!=null){
				graphics.drawImage(images[i],x+GameData.wheelPaths[frameOrder[i]][frameIndex[i]*2],y+GameData.wheelPaths[frameOrder[i]][frameIndex[i]*2+1],0);
			}else{
				graphics.drawImage(buttonImages[GameData.uiBlankRound],x+GameData.wheelPaths[frameOrder[i]][frameIndex[i]*2],y+GameData.wheelPaths[frameOrder[i]][frameIndex[i]*2+1],0);
			}
			if(selected==i){
				graphics.drawImage(buttonImages[GameData.uiRound],x+GameData.wheelPaths[frameOrder[i]][frameIndex[i]*2],y+GameData.wheelPaths[frameOrder[i]][frameIndex[i]*2+1]-1,0);
			}
		}
	}

	/**
	 * Forward goes 0 to 3 to 2 to 1 to 0, backward 0 to 1 to 2 to 3 to 0. While a move is running,
	 * or when the target has no image, current is returned unchanged. Otherwise the move starts
	 * and the target is returned.
	 */
	public final int rotateWheel(int current,boolean forward,Image[] images){
		if(animState!=0){
			return current;
		}
		int target;
		if(forward){
			if(current==0){
				forwardTarget=3;
			}else if(current==3){
				forwardTarget=2;
			}else if(current==2){
				forwardTarget=1;
			}else{
				forwardTarget=0;
			}
			if(images[forwardTarget]==null){
				return current;
			}
			target=forwardTarget;
			animState=1;
		}else{
			if(current==0){
				backwardTarget=1;
			}else if(current==1){
				backwardTarget=2;
			}else if(current==2){
				backwardTarget=3;
			}else{
				backwardTarget=0;
			}
			if(images[backwardTarget]==null){
				return current;
			}
			target=backwardTarget;
			animState=2;
		}
		return target;
	}

	public final void drawHighlight(Graphics graphics,int x,int y){
		if(buttonImages[GameData.uiRound]!=null){
			graphics.drawImage(buttonImages[GameData.uiRound],x,y,0);
		}
	}

	/**
	 * Does nothing with sound off. When the track differs from soundManager.soundIndex, the old
	 * sound is released and the new one loaded and remembered in musicSave. musicState 2 marks it
	 * as not playing, so the next setMusicMode(1) starts it.
	 */
	public final void playTrack(byte track){
		if(!soundOn){
			return;
		}
		if(soundManager.soundIndex!=track&&soundManager!=null){
			soundManager.release();
		}
		if(soundManager.soundIndex!=track){
			this.musicSave=track;
			soundManager.loadSound(track);
			musicState=2;
		}
	}

	/**
	 * Mode 2 stops a playing track. Mode 1 calls play(-1) and mode 3 calls play(1), each at the
	 * current volume and only when nothing is marked playing. With sound off, nothing happens.
	 */
	public final void setMusicMode(byte mode){
		if(!soundOn){
			return;
		}
		if(mode==2){
			if(musicState==1){
				soundManager.stop();
				musicState=2;
				return;
			}
		}else if(mode==1){
			if(musicState!=1){
				soundManager.setVolume(volume);
				soundManager.play(-1);
				musicState=1;
				return;
			}
		}else if(mode==3&&musicState!=1){
			soundManager.setVolume(volume);
			soundManager.play(1);
			musicState=1;
		}
	}

	/**
	 * Sound follows GameCanvas2.soundEnabled, with volume 5 when on and 0 when off. The bar runs
	 * 16 steps.
	 */
	private void initStartup(){
		sequenceIndex=0;
		sequenceLength=16;
		soundOn=GameCanvas2.soundEnabled;
		if(soundOn){
			volume=5;
			return;
		}
		volume=0;
	}

	/**
	 * Fills (width-20) * sequenceIndex / 19 - 1 one-pixel columns inside the outline. Their grey
	 * level 64 + |32 - (i & 63)| * 4 runs from 192 at column 0 down to 64 at column 32 and back,
	 * repeating every 64 columns.
	 */
	private void paintStartup(Graphics graphics){
		graphics.setColor(0);
		graphics.fillRect(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		graphics.setColor(16777215);
		graphics.drawRect(10,ScreenConfig.centerY+2,ScreenConfig.screenWidth-20,8);
		for(int i=0;i<(ScreenConfig.screenWidth-20)*sequenceIndex/(sequenceLength+3)-1;i++){
			int shade=64+(Math.abs(32-(i&0x3f))<<2);
			graphics.setColor(shade,shade,shade);
			graphics.fillRect(i+11,ScreenConfig.centerY+4,1,5);
		}
	}

	/**
	 * The title follows once sequenceIndex exceeds 16, on the seventeenth update.
	 */
	private void updateStartup(){
		sequenceIndex++;
		if(sequenceIndex>sequenceLength){
			nextScene=3;
		}
	}

	private void initEnding(){
		titleImage=imageLoader.loadImage("last");
	}

	private void paintEnding(Graphics graphics){
		graphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		graphics.drawImage(titleImage,0,0,20);
	}

	/**
	 * Key 3 requests scene -3, which quits on the next update. Key 7 sets exiting so paint stops
	 * drawing, asks the platform to open a fixed page, then frees the game scene and stops the
	 * loop.
	 */
	private void endingKey(int key){
		switch(key){
		case 3:
			nextScene=-3;
			break;
		case 7:
			exiting=true;
			try{
				midlet.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
			}catch(Exception e){}
			releaseGameScene();
			stopLoop();
			return;
		default:
			break;
		}
	}
}
