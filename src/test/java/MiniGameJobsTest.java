import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 36-40: the four mini-game venues, each in its own district, on one running MIDlet. The
 * frame delay is lowered while a round runs so the time bars end within the class budget.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameJobsTest extends GameDriver{
	/** District (map cycle) and hero position one tile below/beside the markers of spot types 22..25. */
	static final int[][] SPOTS={{1,112,256},{4,176,64},{2,288,176},{0,240,128}};
	static final String[] VENUES={"城隍庙","八万人体育馆","上海歌剧院","精武门"};
	static final int[] GAME_STATES={104,105,106,108};
	/** Frame delay for this class: a sixth of the program's 60 ms, to keep the class short. */
	static final int BASE_DELAY=10;

	static int intField(Object o,String name){
		return ((Number)field(o,name)).intValue();
	}

	/** Starts a new game once and walks (through the map loader) into the district of map cycle `cycle`. */
	static void toVenueDistrict(int cycle){
		if(game.gameScene!=null&&game.districtIndex==cycle){
			return;
		}
		if(game.gameScene==null){
			game.frameDelay=BASE_DELAY;
			toMainMenu(false);
			startNewGame(0,1);
			scene().nextScreen=40;
			waitScreen(41);
		}
		toCity();
		game.districtIndex=(byte)cycle;
		scene().nextScreen=40;
		waitScreen(41);
	}

	/**
	 * Confirms any pending message (task hints, news) until the city screen 41 runs and stays for
	 * a few frames after its fade (the first tick may still ask for the task hint).
	 */
	static void toCity(){
		BusinessScene s=scene();
		for(int i=0;i<60;i++){
			if(s.currentScreen==41&&s.nextScreen==41&&GameCanvas.fadeDone){
				frames(10);
				if(s.currentScreen==41&&s.nextScreen==41){
					return;
				}
			}else if(s.currentScreen!=41&&s.currentScreen!=40){
				press(FIRE);
			}
			frames(2);
		}
		fail("city screen 41 not reached");
	}

	/** Stands next to the venue marker of miniGameId d and presses FIRE: screen 73. */
	static void enterVenue(int d){
		toVenueDistrict(SPOTS[d][0]);
		toCity();
		BusinessScene s=scene();
		game.heroX=SPOTS[d][1];
		game.heroY=SPOTS[d][2];
		waitUntil("near venue "+d,()->Boolean.TRUE.equals(field(s,"actionPending"))&&intField(s,"spotType")==22+d);
		press(FIRE);
		waitScreen(73);
	}

	/** On screen 73: confirms through tip and welcome, then waits for the loaded game. */
	static GameScreen startRound(int d){
		BusinessScene s=scene();
		for(int i=0;i<20&&s.nextScreen==73;i++){
			press(FIRE);
			frames(3);
		}
		waitScreen(99);
		waitUntil("game state "+GAME_STATES[d],()->s.miniGame!=null&&s.miniGame.state==GAME_STATES[d]);
		return s.miniGame;
	}

	/** Lets the round run at a short frame delay until the prize screen 73 shows. */
	static void runOut(){
		game.frameDelay=5;
		try{
			waitUntil("prize screen",()->scene().currentScreen==73&&scene().fromMiniGame);
		}finally{
			game.frameDelay=BASE_DELAY;
		}
	}

	static int[] values(GameScreen g){
		return (int[])field(g,"values");
	}

	@Test
	public void job36VenueTipWelcomeMenuPrizeReplayAndLeave(){
		enterVenue(1);
		BusinessScene s=scene();
		assertEquals(1,BusinessScene.miniGameId);
		assertEquals(GameStrings.miniGameTips[1],GameCanvas.messageBox.text);
		assertEquals("欢迎来 "+VENUES[1],GameCanvas.tipBox.text);
		GameScreen g=startRound(1);
		assertEquals("bg_toulan3",g.imageNames[0]);
		frames(5);
		// The in-game menu: help shows the tip text, back closes it.
		press(SOFT_LEFT);
		waitUntil("menu",()->g.state==110);
		int timeLeft=values(g)[2];
		press(DOWN,2);
		press(FIRE);
		assertEquals(1,intField(g,"menuMode"));
		assertEquals(GameStrings.miniGameTips[1],GameCanvas.messageBox.text);
		press(SOFT_RIGHT);
		assertEquals(0,intField(g,"menuMode"));
		// 退出 asks to exit the application; 否 (the default) returns into the menu.
		press(DOWN);
		press(FIRE);
		waitScene(11);
		press(FIRE);
		waitScene(6);
		waitScreen(99);
		assertEquals(110,g.state);
		// 返回 resumes the round where it was.
		press(UP,3);
		press(FIRE);
		waitUntil("resumed",()->g.state==105);
		assertTrue(values(g)[2]<=timeLeft);
		// 退出小游戏 leaves to the reloaded district.
		press(SOFT_LEFT);
		waitUntil("menu",()->g.state==110);
		press(DOWN);
		press(FIRE);
		waitScreen(41);
		// The next visit starts a fresh round (not the old menu).
		enterVenue(1);
		GameScreen g2=startRound(1);
		assertNotSame(g,g2);
		int money=game.money;
		runOut();
		assertEquals("游戏获得奖金/n$"+GameScreen.score,GameCanvas.messageBox.text);
		assertEquals("再接再厉,再玩一次?",GameCanvas.tipBox.text);
		assertEquals(money+GameScreen.score,game.money);
		// Confirm plays again: the same GameScreen restarts its game scene with a full bar.
		startRound(1);
		assertSame(g2,s.miniGame);
		assertTrue(values(g2)[2]>900);
		runOut();
		press(SOFT_RIGHT);
		waitScreen(41);
		assertNull(s.miniGame);
	}

	@Test
	public void job37RoastDuckFlipTakeOutScoreByStage(){
		enterVenue(0);
		GameScreen g=startRound(0);
		int[][] cells=(int[][])field(g,"cellState");
		int[] v=values(g);
		assertEquals(3,v[13]);
		// Flip mode (the default): digit 2 turns duck 2 to its other side.
		press('2');
		assertEquals(1,cells[1][0]);
		// Take-out mode: duck 1 taken at roast stage 4 scores 60.
		press('9');
		assertEquals(1,v[15]);
		waitUntil("duck 1 at stage 4",()->cells[0][1]==4);
		press('1');
		assertEquals(60,v[5]);
		assertEquals(1,v[14]);
		// duck 3 taken at stage 6 scores 30.
		waitUntil("duck 1 back",()->cells[0][5]==0);
		waitUntil("duck 3 at stage 6",()->cells[2][1]==6);
		press('3');
		assertEquals(90,v[5]);
		press('7');
		assertEquals(0,v[15]);
		int money=game.money;
		runOut();
		assertEquals(90,GameScreen.score);
		assertEquals(900,scene().duckPrize);
		assertEquals(money+90,game.money);
		press(SOFT_RIGHT);
		waitScreen(41);
	}

	@Test
	public void job38BasketballHitsScoreAddTimeAndSpeedUp(){
		enterVenue(1);
		GameScreen g=startRound(1);
		int[] v=values(g);
		AnimatedSprite[] sp=g.sprites;
		int step=sp[0].savedStep;
		// One throw shows how many board steps a throw takes to reach the board.
		nextFrame(g);
		int x0=v[0],d0=v[4],n=0;
		game.keyPressed(FIRE);
		game.keyReleased(FIRE);
		do{
			nextFrame(g);
			n++;
		}while(v[10]==-1||v[10]==1||v[10]==6);
		assertEquals(boardAfter(x0,d0,step,n),v[0]);
		// Then each throw is timed so the board is under the ball when it comes down.
		while(g.state==105&&v[14]<6){
			nextFrame(g);
			int at=boardAfter(v[0],v[4],sp[0].savedStep,n);
			if(sp[3].savedStatus==-1&&v[10]!=1&&at>=v[8]-4&&at<=v[8]+4){
				int hits=v[14],score=v[3],before;
				game.keyPressed(FIRE);
				game.keyReleased(FIRE);
				waitUntil("thrown",()->v[10]==1);
				do{
					before=v[2];
					nextFrame(g);
				}while(v[10]==1||v[10]==6);
				// A hit: score +120, and time +27 on that tick (less the usual 2).
				assertEquals(5,v[10]);
				assertEquals(hits+1,v[14]);
				assertEquals(score+120,v[3]);
				assertEquals(25,v[2]-before);
			}
		}
		// Six hits speed the board up.
		assertEquals(6,v[14]);
		assertEquals(step+1,sp[0].savedStep);
		runOut();
		press(SOFT_RIGHT);
		waitScreen(41);
	}

	/** Waits until the GameScreen has painted one more frame. */
	static void nextFrame(GameScreen g){
		int t=intField(g,"tick");
		long end=System.currentTimeMillis()+5000;
		while(intField(g,"tick")==t){
			assertTrue("no frame painted",System.currentTimeMillis()<end);
			Thread.yield();
		}
	}

	/** Where the basketball board is after n more ticks (the bounce rule of moveBoard). */
	static int boardAfter(int x,int dir,int step,int n){
		for(int i=0;i<n;i++){
			if(dir==0){
				if(x>=ScreenConfig.screenWidth-36){
					dir=1;
				}else{
					x+=step;
				}
			}else{
				if(x<=36){
					dir=0;
				}else{
					x-=step;
				}
			}
		}
		return x;
	}

	@Test
	public void job39FaceMasksPairsScoreAndClearedBoardNextStage(){
		enterVenue(2);
		GameScreen g=startRound(2);
		int[] v=values(g);
		assertEquals(1,g.stage);
		for(int pair=0;pair<8;pair++){
			short[][] grid=(short[][])field(g,"grid");
			int a=-1,b=-1;
			for(int i=0;i<16&&b<0;i++){
				if(grid[i/4][i%4]/10!=0){
					continue;
				}
				for(int j=i+1;j<16;j++){
					if(grid[j/4][j%4]/10==0&&grid[j/4][j%4]%10==grid[i/4][i%4]%10){
						a=i;
						b=j;
						break;
					}
				}
			}
			int score=v[2];
			reveal(g,a);
			reveal(g,b);
			// The pair is matched on one tick: +40 score and +27 time per mask (time is capped at
			// 1000), while each tick drains 3.
			int before,ticks;
			do{
				ticks=GameCanvas.tickCounter;
				before=v[3];
				nextTick();
			}while(v[2]==score);
			ticks=GameCanvas.tickCounter-ticks;
			if(pair==0){
				// Each matched mask pops up its bonus, 15, in the game's digits.
				assertEquals(2,digitsDrawn(g));
			}
			assertEquals(score+80,v[2]);
			if(before+54<=1000){
				assertEquals(before+54-3*ticks,v[3]);
			}
		}
		// The cleared board turns back and the next stage deals a new hidden board.
		waitUntil("stage 2",()->g.stage==2);
		short[][] grid=(short[][])field(g,"grid");
		for(int i=0;i<16;i++){
			assertEquals(0,grid[i/4][i%4]/10);
		}
		assertEquals(1,v[0]);
		int money=game.money;
		runOut();
		assertEquals(640,GameScreen.score);
		assertEquals(640,scene().gridPrize);
		assertEquals(money+640,game.money);
		press(SOFT_RIGHT);
		waitScreen(41);
	}

	/** Paints the first number pop-up on a recorder and counts the images it draws (0 without one). */
	static int digitsDrawn(GameScreen g){
		int[] images={0};
		javax.microedition.lcdui.Graphics recorder=new javax.microedition.lcdui.Graphics(){
			@Override
			public void drawImage(javax.microedition.lcdui.Image img,int x,int y,int anchor){
				images[0]++;
			}

			@Override
			public void setClip(int x,int y,int width,int height){
			}

			@Override
			public void setColor(int rgb){
			}
		};
		for(Tooltip t:g.effects){
			if(t.state==1){
				t.paint(recorder,0,0);
				return images[0];
			}
		}
		return 0;
	}

	/** Waits for one more tick of the face-mask game (it counts GameCanvas.tickCounter). */
	static void nextTick(){
		int t=GameCanvas.tickCounter;
		long end=System.currentTimeMillis()+5000;
		while(GameCanvas.tickCounter==t){
			assertTrue("no tick",System.currentTimeMillis()<end);
			Thread.yield();
		}
	}

	/** Presses and releases a key within one frame (the key queue keeps the order). */
	static void tap(int key){
		game.keyPressed(key);
		game.keyReleased(key);
		frames(1);
	}

	/** Moves the grid cursor to cell c (row c/4, column c%4) and reveals it with FIRE. */
	static void reveal(GameScreen g,int c){
		int[] v=values(g);
		while(v[4]<c%4){
			tap(RIGHT);
		}
		while(v[4]>c%4){
			tap(LEFT);
		}
		while(v[5]<c/4){
			tap(DOWN);
		}
		while(v[5]>c/4){
			tap(UP);
		}
		tap(FIRE);
	}

	@Test
	public void job40TileBreakingCountdownAimPowerScore(){
		enterVenue(3);
		GameScreen g=startRound(3);
		int[] v=values(g);
		assertEquals(0,v[1]);
		waitUntil("countdown over",()->v[1]==1);
		// The first press fixes the aim point, the second the power.
		press(FIRE);
		assertEquals(1,v[2]);
		frames(10);
		press(FIRE);
		assertEquals(2,v[2]);
		// Tiles = (aim table + power table + charge + marker) * 5 + level * 10.
		int[] aim={1,1,3,5,7,10,7,5,3,1,1};
		int[] power={1,3,5,7,10,7,5,3,1};
		assertEquals((aim[v[4]/14]+power[v[5]/8]+v[12]+v[14])*5+v[8]*10,v[19]);
		int tiles=v[19];
		int money=game.money;
		runOut();
		assertEquals(tiles*5,GameScreen.score);
		assertEquals(tiles*5,scene().smashPrize);
		assertEquals(money+tiles*5,game.money);
		press(SOFT_RIGHT);
		waitScreen(41);
	}

	@Test
	public void job40bTileBreakingTimerRunOutBreaksRandomTiles(){
		enterVenue(3);
		GameScreen g=startRound(3);
		int[] v=values(g);
		int money=game.money;
		// No key pressed: the visible countdown runs out and 5 to 14 tiles break.
		runOut();
		assertTrue(v[19]>=5&&v[19]<=14);
		assertEquals(v[19]*5,scene().smashPrize);
		assertEquals(money+v[19]*5,game.money);
		press(SOFT_RIGHT);
		waitScreen(41);
	}
}
