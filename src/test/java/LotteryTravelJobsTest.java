import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 27-30: lottery, travel and sightseeing, played in order on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LotteryTravelJobsTest extends GameDriver{

	static int cursor(){
		return ((Number)field(scene(),"cursor")).intValue();
	}


	/** Loads district map `cycle` and stands the hero at (x,y), as a saved game would hold it. */
	static void goTo(int cycle,int x,int y){
		settleCity(69,48,77);
		game.districtIndex=(byte)cycle;
		scene().nextScreen=40;
		waitScreen(41);
		settleCity(69,48,77);
		game.heroX=x;
		game.heroY=y;
		frames(4);
	}

	/** Presses FIRE next to a venue and waits for its screen. */
	static void enter(int screen){
		press(FIRE);
		waitScreen(screen);
	}

	/** Turns a wheel menu (lottery, travel) with UP until `target` is highlighted. */
	static void wheelTo(int target){
		for(int i=0;i<8&&cursor()!=target;i++){
			wheelStill();
			press(UP);
		}
		assertEquals(target,cursor());
		wheelStill();
	}

	/** Waits until a wheel menu has slid in and stopped turning, so it takes keys. */
	static void wheelStill(){
		waitUntil("wheel still",()->(Boolean)field(scene(),"animDone")&&((Number)field(game,"animState")).intValue()==0&&game.slideReady);
	}

	@Test
	public void job27aBuyTicketRefusesDuplicateAndUndoes(){
		toMainMenu(false);
		startNewGame(0,1);
		scene().nextScreen=40;
		goTo(4,64,176);
		enter(62);
		int money=game.money;
		wheelStill();
		press(FIRE);
		assertEquals("buy opens the number grid",1,phase());
		press(FIRE);
		press(FIRE);
		assertEquals("a number already picked is refused",1,((Number)field(scene(),"pickCount")).intValue());
		press(SOFT_RIGHT);
		assertEquals("back undoes the last pick",0,((Number)field(scene(),"pickCount")).intValue());
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		press(RIGHT);
		press(FIRE);
		press(UP);
		press(FIRE);
		press(DOWN,2);
		press(FIRE);
		assertEquals("six picks ask to confirm",3,phase());
		press(FIRE);
		assertEquals(money-10,game.money);
		assertEquals(1,GameCanvas.ticketCount);
		assertArrayEquals(new byte[]{1,2,8,9,3,15},GameCanvas.lotteryTickets[0]);
		assertEquals(GameCanvas.playTime,GameCanvas.firstTicketTime);
		assertEquals(0,phase());
	}

	@Test
	public void job27bRefusalsViewAndRules(){
		int money=game.money;
		game.money=5;
		press(FIRE);
		assertEquals("no ticket without 10 in hand",7,phase());
		press(FIRE);
		assertEquals(0,phase());
		game.money=money;
		GameCanvas.ticketCount=10;
		press(FIRE);
		assertEquals("an eleventh ticket is refused",4,phase());
		assertEquals(money,game.money);
		press(FIRE);
		wheelTo(3);
		press(FIRE);
		assertEquals(2,phase());
		assertTrue(GameCanvas.messageBox.text.startsWith("购买方法"));
		press(SOFT_RIGHT);
		wheelTo(2);
		press(FIRE);
		assertEquals("view shows the first page of tickets",5,phase());
		press(RIGHT);
		assertEquals("and turns to the second",6,phase());
		press(LEFT);
		assertEquals(5,phase());
		press(FIRE);
		assertEquals(0,phase());
		press(SOFT_RIGHT);
		waitScreen(41);
	}

	@Test
	public void job28DrawPaysFourFiveAndSixMatches()throws Exception{
		// Every draw becomes the same known one, so the tickets can be made to match it.
		java.util.Random saved=setDice(new FixedRandom(0));
		try{
			int[] order=GameCanvas.shuffledIndices(30);
			byte[] draw=new byte[6];
			for(int i=0;i<6;i++){
				draw[i]=(byte)(order[i]+1);
			}
			byte[] others=new byte[3];
			for(int i=0;i<3;i++){
				others[i]=(byte)(order[6+i]+1);
			}
			for(int t=0;t<4;t++){
				for(int i=0;i<6;i++){
					// Ticket t keeps 6-t drawn numbers: 6, 5, 4 and 3 matches.
					GameCanvas.lotteryTickets[t][i]=i<6-t?draw[i]:others[i-(6-t)];
				}
			}
			GameCanvas.ticketCount=4;
			GameCanvas.firstTicketTime=GameCanvas.playTime;
			// Weekday 5, a couple of minutes before 20:00.
			GameCanvas.playTime=5*1440+20*60-3;
			waitScreen(68);
		}finally{
			setDice(saved);
		}
		int money=game.money;
		press(FIRE);
		waitScreen(41);
		assertEquals(money+100000+10000+4000,game.money);
		assertEquals(0,GameCanvas.ticketCount);
		// A ticket bought at 20:10, after the draw, waits for next week's draw.
		GameCanvas.playTime=5*1440+20*60+10;
		GameCanvas.ticketCount=1;
		GameCanvas.firstTicketTime=GameCanvas.playTime;
		frames(10);
		assertEquals(41,scene().nextScreen);
		GameCanvas.ticketCount=0;
	}

	@Test
	public void job29aTravelFiveDays(){
		goTo(4,288,176);
		game.staminaLevel=50;
		game.money=10000;
		enter(63);
		press(FIRE);
		assertEquals("the first visit shows the intro, confirm dismisses it",1,game.introSeen[5]);
		wheelStill();
		press(FIRE);
		assertEquals(1,phase());
		long time=GameCanvas.playTime;
		wheelStill();
		press(FIRE);
		assertEquals(10000-5200,game.money);
		assertEquals(70,game.staminaLevel);
		assertEquals(time+7200,GameCanvas.playTime);
		// The animation plays, then the city; five days later a new task hint may come first.
		waitUntil("trip over",()->scene().currentScreen!=63);
		settleCity(69,48,77);
	}

	@Test
	public void job29bTravelRefusedWithoutMoney(){
		settleCity(69,48,77);
		game.money=1000;
		game.heroX=288;
		game.heroY=176;
		frames(4);
		enter(63);
		wheelStill();
		wheelTo(3);
		press(FIRE);
		assertEquals("ten days lists its destinations",2,phase());
		long time=GameCanvas.playTime;
		wheelStill();
		press(FIRE);
		assertEquals(5,phase());
		assertEquals(1000,game.money);
		assertEquals(time,GameCanvas.playTime);
		press(FIRE);
		assertEquals(0,phase());
		press(SOFT_RIGHT);
		waitScreen(41);
	}

	@Test
	public void job30SightseeingWelcomeAndDescription(){
		goTo(0,112,256);
		int money=game.money;
		enter(74);
		assertEquals("欢迎来 "+GameStrings.locationNames[GameData.locationChinaPavilion],GameCanvas.tipBox.text);
		frames(3);
		press(FIRE);
		assertEquals(1,phase());
		assertEquals(GameStrings.buildingDescriptions[0],GameCanvas.messageBox.text);
		for(int i=0;i<20&&scene().nextScreen==74;i++){
			frames(5);
			press(FIRE);
		}
		waitScreen(41);
		assertEquals(money,game.money);
	}
}
