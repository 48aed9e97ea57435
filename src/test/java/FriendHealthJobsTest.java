import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 31-35: new friends, chatting, gifts, dates and health, played in order on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FriendHealthJobsTest extends GameDriver{

	static int state(){
		return ((Number)field(scene(),"animTimer")).intValue();
	}


	/** Waits until a chat or gift result has been shown. */
	static void resultShown(){
		waitUntil("result shown",()->!(Boolean)field(scene(),"resultShown"));
	}

	/** Opens the social list from the city through the hub (key 7, entry 3). */
	static void openFriends(){
		settleCity(69,48);
		press(SOFT_LEFT);
		waitScreen(43);
		waitUntil("menu bar up",()->(Boolean)field(scene(),"animDone"));
		press(RIGHT,3);
		press(FIRE);
		waitScreen(35);
	}

	@Test
	public void job31LeavingHomeMeetsNancy(){
		toMainMenu(false);
		startNewGame(0,1);
		// The tutorial pages first.
		for(int i=0;i<40&&((Number)field(scene(),"phase")).intValue()<5;i++){
			frames(3);
			press(FIRE);
		}
		// The door cell (10,6) of the home map.
		game.heroX=10*16+8;
		game.heroY=6*16+8;
		waitScreen(66);
		assertArrayEquals(new int[]{0},game.friendIds);
		assertArrayEquals(new int[]{10},game.friendship);
		assertArrayEquals(new long[]{-10080L},game.lastDateTimes);
		assertEquals(-7200L,game.topicTimes[0][5]);
		press(FIRE);
		assertEquals(1,((Number)field(scene(),"phase")).intValue());
		press(FIRE);
		waitScreen(41);
		assertEquals(0,game.districtIndex);
	}

	@Test
	public void job32aProfileAndChat(){
		openFriends();
		press(FIRE);
		assertEquals("the friend's menu",1,state());
		press(FIRE);
		assertEquals("profile",2,state());
		press(SOFT_RIGHT);
		press(DOWN);
		press(FIRE);
		assertEquals("chat topics",4,state());
		int affection=game.affection;
		// Nancy likes music (+2): in full, then half once, then nothing.
		press(FIRE);
		assertEquals(12,game.friendship[0]);
		press(FIRE);
		assertEquals(13,game.friendship[0]);
		press(FIRE);
		assertEquals(13,game.friendship[0]);
		assertEquals(affection+3,game.affection);
		// Business talk (-2) always counts in full.
		resultShown();
		press(DOWN,5);
		press(FIRE);
		resultShown();
		press(FIRE);
		assertEquals(9,game.friendship[0]);
		press(SOFT_RIGHT);
		assertEquals(1,state());
	}

	@Test
	public void job32bGiftTakesOneFromTheStack(){
		// 玩具 (kind 1) in the first row, 鲜花 (kind 0) in the second: each gives its own kind's effect.
		game.giftKinds=new byte[]{1,0};
		game.giftCounts=new int[]{3,1};
		press(SOFT_RIGHT,2);
		waitScreen(41);
		// A gem bought: friend 5 joins, second in the list.
		setField(scene(),"nanjingRoadAcquired",true);
		waitScreen(66);
		press(FIRE);
		press(FIRE);
		waitScreen(41);
		assertArrayEquals(new int[]{0,5},game.friendIds);
		openFriends();
		press(FIRE);
		press(DOWN,2);
		press(FIRE);
		assertEquals("gift list",5,state());
		int friendship=game.friendship[0];
		int affection=game.affection;
		press(FIRE);
		assertEquals(2,game.giftCounts[0]);
		assertEquals(friendship+GameData.giftEffects[0][1],game.friendship[0]);
		assertEquals(affection+GameData.giftEffects[0][1],game.affection);
		resultShown();
		press(DOWN);
		press(FIRE);
		assertArrayEquals(new byte[]{1},game.giftKinds);
		assertEquals(friendship+GameData.giftEffects[0][1]+GameData.giftEffects[0][0],game.friendship[0]);
		resultShown();
		// The second friend's gift takes her own row of effects.
		game.giftKinds=new byte[]{3};
		game.giftCounts=new int[]{1};
		press(SOFT_RIGHT,2);
		press(DOWN);
		press(FIRE);
		press(DOWN,2);
		press(FIRE);
		press(FIRE);
		assertEquals(10+GameData.giftEffects[5][3],game.friendship[1]);
		resultShown();
		press(SOFT_RIGHT,2);
		press(UP);
		press(FIRE);
	}

	@Test
	public void job33DateRefusalsAndBooking()throws Exception{
		press(DOWN,3);
		press(FIRE);
		assertEquals("date options",6,state());
		// An earlier 用餐 (a meal, option 0) with Nancy was never kept and still holds her slot. A
		// request for option 1 (threshold 50) is refused and leaves no option booked.
		GameCanvas.dateSlots[0]=new byte[]{(byte)GameData.locationFastFood,17,20,0,15,0,0};
		game.friendship[0]=20;
		press(DOWN);
		press(FIRE);
		assertEquals("refused below the threshold",-1,GameCanvas.dateSlots[0][0]);
		assertEquals(-1,GameCanvas.dateSlots[0][5]);
		press(SOFT_RIGHT);
		press(DOWN,3);
		press(FIRE);
		game.friendship[0]=40;
		long now=(long)field(scene(),"lastTime");
		// With every roll 0 she accepts, at the first of the option's places, two days ahead.
		java.util.Random old=setDice(new FixedRandom(0));
		try{
			press(FIRE);
		}finally{
			setDice(old);
		}
		long when=now+2*1440;
		assertArrayEquals(new byte[]{(byte)GameData.locationFastFood,17,20,(byte)(when/43200%12),(byte)(when/1440%30),0,0},GameCanvas.dateSlots[0]);
		assertEquals(now,game.lastDateTimes[0]);
		frames(2);
		assertTrue("the reply names the place",GameCanvas.tipBox.text.endsWith(" "+GameStrings.locationNames[GameData.locationFastFood]+"见"));
		// The same option again: already booked.
		press(SOFT_RIGHT);
		press(DOWN,3);
		press(FIRE);
		press(FIRE);
		assertEquals(8,state());
		press(FIRE);
		assertEquals(1,state());
		// Another option within seven days of the accepted date.
		press(DOWN,3);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		assertEquals(7,state());
		press(FIRE);
		// The second friend asks her own threshold for option 2 (65), not the list's second row's.
		press(SOFT_RIGHT);
		press(DOWN);
		press(FIRE);
		old=setDice(new FixedRandom(0));
		try{
			for(int friendship=64;friendship<=65;friendship++){
				press(DOWN,3);
				press(FIRE);
				press(DOWN,2);
				game.friendship[1]=friendship;
				press(FIRE);
				assertEquals("asked at "+friendship,friendship==64?-1:2,GameCanvas.dateSlots[1][5]);
				press(SOFT_RIGHT);
			}
		}finally{
			setDice(old);
		}
		java.util.Arrays.fill(GameCanvas.dateSlots[1],(byte)-1);
		press(SOFT_RIGHT,2);
		waitScreen(41);
	}

	@Test
	public void job34KeepDateAtTheBookedPlace(){
		byte[] slot=GameCanvas.dateSlots[0].clone();
		settleCity(69,48);
		// The booked day at 18:00, standing next to the restaurant marker where the date was booked.
		GameCanvas.playTime=slot[3]*43200L+slot[4]*1440L+18*60;
		settleCity(69,48);
		game.heroX=288;
		game.heroY=176;
		frames(4);
		// Walked on to where no marker is in reach, FIRE opens no date.
		game.heroX=176;
		waitUntil("no marker in reach",()->!(Boolean)field(scene(),"actionPending"));
		press(FIRE);
		frames(5);
		assertEquals(41,scene().nextScreen);
		game.heroX=288;
		frames(4);
		int friendship=game.friendship[0];
		press(FIRE);
		waitScreen(75);
		waitUntil("the date's animation",()->((AnimatedSprite)field(scene(),"dateSprite")).status==1);
		assertEquals(GameStrings.responses[0],GameCanvas.tipBox.text);
		press(FIRE);
		assertEquals(friendship+GameData.dateGains[0][0],game.friendship[0]);
		assertEquals(1,GameCanvas.datedFriends[0]);
		assertEquals(-1,GameCanvas.dateSlots[0][0]);
		assertEquals(-10080L,game.lastDateTimes[0]);
		// Then the restaurant itself opens.
		leaveRestaurant();
		// A date whose day has passed: no gain, and it is no successful date.
		GameCanvas.datedFriends[0]=0;
		slot[4]--;
		GameCanvas.dateSlots[0]=slot;
		friendship=game.friendship[0];
		press(FIRE);
		waitScreen(75);
		waitUntil("the date's animation",()->((AnimatedSprite)field(scene(),"dateSprite")).status==1);
		assertEquals(GameStrings.responses[1],GameCanvas.tipBox.text);
		press(FIRE);
		assertEquals(friendship,game.friendship[0]);
		assertEquals(0,GameCanvas.datedFriends[0]);
		assertEquals(-1,GameCanvas.dateSlots[0][0]);
		leaveRestaurant();
	}

	static void leaveRestaurant(){
		waitScreen(53);
		for(int i=0;i<20&&scene().currentScreen==53;i++){
			frames(3);
			press(SOFT_RIGHT);
		}
		waitScreen(41);
	}

	@Test
	public void job35aWarningWhenAGaugeIsLow(){
		game.healthLevel=25;
		waitScreen(77);
		press(FIRE);
		waitScreen(41);
		game.healthLevel=100;
		frames(10);
		game.healthLevel=25;
		frames(10);
		assertEquals("shown only once",41,scene().currentScreen);
		game.healthLevel=100;
	}

	@Test
	public void job35bHospitalWhenStaminaRunsOut(){
		game.staminaLevel=1;
		long time=GameCanvas.playTime;
		// The ambulance (44) takes the hero to the city, where the stay is told (76).
		waitUntil("hospital stay told",()->scene().currentScreen==76);
		assertEquals(5,game.hospitalDays);
		assertEquals(3,game.districtIndex);
		assertEquals(240,game.heroX);
		assertEquals(240,game.heroY);
		assertEquals(100,game.staminaLevel);
		assertEquals(100,game.hungerLevel);
		assertTrue(GameCanvas.playTime>=time+4*1440);
		press(FIRE);
		settleCity(69,48);
	}
}
