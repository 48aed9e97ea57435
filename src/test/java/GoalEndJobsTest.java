import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 41-42: stage goals (hint, penalty, reward) and the end of the game, on one running MIDlet.
 * The clock and the stats are put where a saved game could hold them; the screens are then played
 * through with key presses.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GoalEndJobsTest extends GameDriver{
	static final int DAY=1440,MONTH=43200;

	/** Holds the game loop between frames, so the year and the clock change together. */
	static void holdFrames(boolean hold){
		setField(game,"paused",hold);
		frames(2);
	}

	/**
	 * Sets the clock (minutes since the start) until the game thread has taken it; the market news
	 * counts as just read, so it does not come between the goal screens.
	 */
	static void setClock(long minutes){
		setField(scene(),"startTime",minutes);
		do{
			GameCanvas.playTime=minutes;
			frames(1);
		}while(GameCanvas.playTime<minutes);
	}

	/** Confirms the message on the given screen (all its pages) until another screen is asked for. */
	static void confirm(int screen){
		BusinessScene s=scene();
		waitUntil("confirmed "+screen,()->{
			if(s.nextScreen!=screen){
				return true;
			}
			if(game.clipReady){
				game.keyPressed(FIRE);
				game.keyReleased(FIRE);
			}
			frames(2);
			return false;
		});
	}

	/** Confirms screen 69 or 79 until the city screen 41 runs again. */
	static void confirmTo41(){
		BusinessScene s=scene();
		waitUntil("message done",()->{
			if(s.currentScreen==41&&s.nextScreen==41){
				return true;
			}
			if(s.currentScreen==s.nextScreen&&game.clipReady){
				game.keyPressed(FIRE);
				game.keyReleased(FIRE);
			}
			frames(2);
			return false;
		});
	}

	static void waitMessage(int screen,String text){
		waitScreen(screen);
		assertEquals(text,GameCanvas.messageBox.text);
	}

	static String hint(int slot){
		return "-|-任务提示/n"+GameStrings.achievementGoals[GameCanvas.gameYear][slot];
	}

	static final String REWARD="恭喜,你已完成本阶段任务/n金钱+10000,声望+5";

	@Test
	public void job41aStageHintRewardAndPenalty(){
		// A third of the program's 60 ms frame delay keeps the class short.
		game.frameDelay=20;
		toMainMenu(false);
		startNewGame(0,0);
		assertEquals(0,GameCanvas.gameYear);
		// Entering the city shows the task of stage 0.
		scene().nextScreen=40;
		waitMessage(69,hint(0));
		confirmTo41();
		// Goal 0 met: the reward screen pays money +10000 and reputation +5, once.
		int money=game.money,rep=game.reputation;
		GameCanvas.tradeProfit=5000;
		waitMessage(79,REWARD);
		confirmTo41();
		assertEquals(money+10000,game.money);
		assertEquals(rep+5,game.reputation);
		frames(20);
		assertEquals(41,scene().nextScreen);
		assertEquals(money+10000,game.money);
		// Day 10 starts stage 1: only its task is shown, as stage 0 was met.
		setClock(10*DAY+720);
		waitMessage(69,hint(1));
		confirmTo41();
		assertEquals(rep+5,game.reputation);
		// Day 20 starts stage 2 with stage 1 missed: reputation -5, then the new task.
		setClock(20*DAY+720);
		waitMessage(69,"上阶段的任务未能按时完成,扣5点声望");
		waitUntil("clip",()->game.clipReady);
		press(FIRE);
		assertEquals(rep,game.reputation);
		assertTrue(GameCanvas.messageBox.text.endsWith(GameStrings.achievementGoals[0][2]));
		confirmTo41();
		assertEquals(rep,game.reputation);
	}

	/** Noon of a day in task slot s of a 2-year game, kept off weekday 6 (weekly returns). */
	static long slotStart(int s){
		int[] days={0,10,20,30,45,60,75,90,120,150,180,210,240,270,300,360,420,480,540,630};
		int d=days[s];
		if(d%7==6){
			d++;
		}
		return d*(long)DAY+720;
	}

	/** Friends 0..n-1 as the milestones would have added them. */
	static void friends(int n){
		game.friendIds=new int[n];
		game.friendship=new int[n];
		game.topicTimes=new long[n][GameStrings.chatTopics.length];
		game.lastDateTimes=new long[n];
		for(int i=0;i<n;i++){
			game.friendIds[i]=i;
			game.friendship[i]=10;
			game.lastDateTimes[i]=-10080;
		}
	}

	static byte[] ids(int n,byte value){
		byte[] b=new byte[n];
		for(int i=0;i<n;i++){
			b[i]=(byte)(value+i);
		}
		return b;
	}

	/** Puts the stats so that goal slot s of the current game length is met. */
	static void meetGoal(int s){
		switch(s){
		case 0: GameCanvas.tradeProfit=5000; break;
		case 1:
			if(GameCanvas.gameYear==0){
				scene().smashPrize=1500;
			}else if(GameCanvas.gameYear==1){
				scene().gridPrize=2001;
			}else{
				scene().duckPrize=2000;
			}
			break;
		case 2: game.giftKinds=ids(5,(byte)0); game.giftCounts=new int[]{1,1,1,1,1}; break;
		case 3: friends(1); GameCanvas.datedFriends[0]=1; break;
		case 4: game.changeStat(0,50000-game.money); break;
		case 5: game.investedShops=ids(3,(byte)0); game.investedShopPrices=new int[3]; break;
		case 6: friends(3); break;
		case 7:
			game.investedFirms=new byte[]{GameCanvas.gameYear==0?GameData.venueFilm:GameData.venueHiTechPark};
			game.investedFirmPrices=new int[1];
			break;
		case 8: game.changeStat(1,40-game.reputation); break;
		case 9: game.changeStat(0,500000-game.money); game.changeStat(1,40-game.reputation); game.changeStat(2,10-game.affection); break;
		case 10: game.changeStat(2,60-game.affection); break;
		case 11: friends(4); break;
		case 12: game.changeStat(0,500000-game.money); break;
		case 13: game.changeStat(1,60-game.reputation); break;
		case 14: game.changeStat(0,500000-game.money); game.changeStat(1,60-game.reputation); game.changeStat(2,100-game.affection); break;
		case 15: game.investedShops=ids(6,(byte)0); game.investedShopPrices=new int[6]; break;
		case 16: game.investedFirms=ids(3,(byte)0); game.investedFirmPrices=new int[3]; break;
		case 17: friends(6); break;
		case 18: game.changeStat(1,70-game.reputation); break;
		case 19: game.changeStat(0,800000-game.money); game.changeStat(1,70-game.reputation); game.changeStat(2,100-game.affection); break;
		}
	}

	@Test
	public void job41bEveryGoalKindIsRewardedInItsStage(){
		// Milestones already fired (as in a saved game), so none interrupts with a new friend.
		for(int i=0;i<game.friendsMet.length;i++){
			game.friendsMet[i]=1;
		}
		// Without friends the slot 3 goal of years 0 and 2 is simply not met.
		for(int year:new int[]{0,2}){
			holdFrames(true);
			GameCanvas.gameYear=(byte)year;
			game.friendIds=null;
			java.util.Arrays.fill(GameCanvas.goalsMet,false);
			GameCanvas.goalsMet[2]=true;
			setField(scene(),"taskIndex",(byte)2);
			setClock(slotStart(3));
			holdFrames(false);
			waitMessage(69,hint(3));
			confirmTo41();
			frames(10);
			assertEquals(41,scene().nextScreen);
			assertFalse(GameCanvas.goalsMet[3]);
		}
		int[][] cases={{2,0},{2,1},{2,2},{2,3},{2,4},{2,5},{2,6},{2,7},{2,8},{2,9},{2,10},{2,11},{2,12},{2,13},{2,14},{2,15},{2,16},{2,17},{2,18},{2,19},
				{0,1},{0,7},{1,1},{1,7}};
		for(int[] c:cases){
			holdFrames(true);
			GameCanvas.gameYear=(byte)c[0];
			int s=c[1];
			// Only the previous stage met (so no penalty comes first); the goal of slot s is met.
			java.util.Arrays.fill(GameCanvas.goalsMet,false);
			GameCanvas.goalsMet[Math.max(0,s-1)]=s>0;
			meetGoal(s);
			setClock(slotStart(s));
			holdFrames(false);
			waitMessage(69,hint(s));
			int money=game.money;
			confirm(69);
			waitMessage(79,REWARD);
			assertTrue("year "+c[0]+" goal "+s,GameCanvas.goalsMet[s]);
			confirmTo41();
			assertEquals(money+10000,game.money);
		}
	}

	@Test
	public void job42EndShowsSuccessIndexAndEntersHighScore(){
		// A half-year game is over at month 6; its table already holds five scores.
		GameCanvas.gameYear=0;
		int[][] scores=(int[][])field(game,"highScores");
		String[][] names=(String[][])field(game,"highScoreNames");
		scores[0]=new int[]{100,50,30,20,10};
		names[0]=new String[]{"P","Q","R","S","T"};
		game.changeStat(0,250000-game.money);
		game.changeStat(1,30-game.reputation);
		game.changeStat(2,45-game.affection);
		setClock(6*MONTH+720);
		waitScreen(42);
		assertEquals(25+6+4,game.score);
		assertEquals("成功指数:35/n"+GameStrings.endingMessages[0],GameCanvas.messageBox.text);
		press(FIRE);
		waitScene(5);
		// 35 takes third place; the top two stay and the last drops out.
		assertArrayEquals(new int[]{100,50,35,30,20},scores[0]);
		assertArrayEquals(new String[]{"P","Q","A","R","S"},names[0]);
		assertEquals(0,scores[1][0]);
	}

	@Test
	public void job42bOneYearGameEndsAtMonth12Only(){
		// The last game earned reputation, affection, gifts, goals and trade profit; it also held a booked date.
		GameCanvas.dateSlots[0]=new byte[]{2,18,20,0,1,1,0};
		assertTrue(game.reputation>0&&game.affection>0&&game.giftKinds!=null&&GameCanvas.goalsMet[7]&&GameCanvas.tradeProfit>=5000);
		startNewGame(1,1);
		assertEquals(1,GameCanvas.gameYear);
		// The second new game of the session starts without any of them.
		assertEquals(0,GameCanvas.tradeProfit);
		assertEquals(0,game.reputation);
		assertEquals(0,game.affection);
		assertNull(game.giftKinds);
		for(byte[] slot:GameCanvas.dateSlots){
			assertArrayEquals(new byte[]{-1,-1,-1,-1,-1,-1,-1},slot);
		}
		assertArrayEquals(new boolean[20],GameCanvas.goalsMet);
		for(int i=0;i<game.friendsMet.length;i++){
			game.friendsMet[i]=1;
		}
		scene().nextScreen=40;
		waitMessage(69,hint(0));
		confirmTo41();
		// Its first goal is not paid before it is met.
		int money=game.money;
		frames(20);
		assertEquals(41,scene().nextScreen);
		assertEquals(money,game.money);
		// The last day of the year is still played...
		setClock(11*MONTH+29*DAY+720);
		frames(10);
		assertEquals(41,scene().nextScreen);
		// ...and the end comes when the year is over.
		setClock(12*MONTH+720);
		waitScreen(42);
		int score=game.money/10000+game.reputation/5+game.affection/10;
		assertEquals(score,game.score);
		press(FIRE);
		waitScene(5);
		int[][] scores=(int[][])field(game,"highScores");
		assertEquals(score,scores[1][0]);
	}
}
