import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 11-14: the city and the hub's read-only pages, played in order on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CityJobsTest extends GameDriver{

	static int[] npcAt(int npc){
		int[][] grid=(int[][])field(scene(),"waypoints");
		int[] choice=(int[])field(scene(),"npcWaypoint");
		return grid[choice[npc]].clone();
	}

	/** Holds a key until the given screen is requested (or a bounded number of frames). */
	static void walkUntilScreen(int key,int screen){
		game.keyPressed(key);
		for(int i=0;i<60&&scene().nextScreen!=screen;i++){
			frames(1);
		}
		game.keyReleased(key);
		waitScreen(screen);
	}

	static void arrived(int cycle){
		waitScreen(41);
		waitUntil("fade done",()->GameCanvas.fadeDone);
		assertEquals(cycle,game.districtIndex);
		assertEquals(176,game.heroX);
		assertEquals(176,game.heroY);
	}

	/** Opens the hub with key 7 and picks an entry; the hub bar must have slid in first. */
	static void hub(int entry,int screen){
		waitUntil("fade done",()->GameCanvas.fadeDone);
		press(SOFT_LEFT);
		waitScreen(43);
		waitUntil("bar in",()->((Boolean)field(scene(),"animDone")).booleanValue());
		press(RIGHT,entry);
		assertEquals(entry,game.selectedIndex);
		press(FIRE);
		waitScreen(screen);
	}

	@Test
	public void job11WalkTheCity(){
		toMainMenu(false);
		startNewGame(0,0);
		// As in a saved game whose player has read the home tutorial (job 10).
		game.introSeen[1]=1;
		// Loading from home leads to the first district, arriving at its type-30 point.
		scene().nextScreen=40;
		arrived(0);
		assertFalse(game.atHome);
		// The first play tick shows the first task hint; confirm goes back to the street.
		waitScreen(69);
		waitUntil("dialog open",()->game.clipReady);
		press(FIRE);
		waitScreen(41);
		// Two NPCs wander.
		int[] a=npcAt(0),b=npcAt(1);
		frames(10);
		assertFalse(java.util.Arrays.equals(a,npcAt(0)));
		assertFalse(java.util.Arrays.equals(b,npcAt(1)));
		// Walking is diagonal; releasing the key stops.
		game.keyPressed(DOWN);
		frames(4);
		game.keyReleased(DOWN);
		frames(2);
		assertTrue(game.heroX<176&&game.heroY>176&&176-game.heroX==2*(game.heroY-176));
		int x=game.heroX;
		frames(3);
		assertEquals(x,game.heroX);
		// Beside the restaurant marker its name shows with the pointer; at 22:00 it is closed.
		GameCanvas.playTime=10*60;
		game.heroX=288;
		game.heroY=176;
		waitUntil("venue name",()->GameStrings.locationNames[GameData.locationFastFood].equals(field(scene(),"locationName"))&&((Boolean)field(scene(),"actionPending")).booleanValue());
		waitUntil("pointer open",()->((Integer)field(scene(),"pointerState")).intValue()==0);
		GameCanvas.playTime=22*60;
		waitUntil("pointer closed",()->((Integer)field(scene(),"pointerState")).intValue()==1);
		// Walking onto the teleport at (48,48) loads district 1, and its own teleport leads back.
		game.heroX=100;
		game.heroY=74;
		frames(2);
		walkUntilScreen(LEFT,40);
		arrived(1);
		game.heroX=100;
		game.heroY=74;
		frames(2);
		walkUntilScreen(LEFT,40);
		arrived(0);
		// The home door marker leads home.
		game.heroX=176;
		game.heroY=64;
		frames(3);
		press(FIRE);
		waitScreen(45);
		assertEquals(5,game.districtIndex);
		assertTrue(game.atHome);
		assertEquals(80,game.heroX);
		assertEquals(96,game.heroY);
	}

	/** The texts the current screen draws, painted once into a scratch image. */
	static java.util.List<String> screenTexts(){
		HomeJobsTest.Recorder recorder=new HomeJobsTest.Recorder(javax.microedition.lcdui.Image.createImage(240,320).getGraphics());
		scene().render(recorder);
		return recorder.strings;
	}

	@Test
	public void job12PersonalStatus(){
		game.money=23456;
		game.reputation=12;
		game.affection=34;
		game.score=5;
		hub(0,32);
		java.util.List<String> texts=screenTexts();
		assertTrue(texts.toString(),texts.contains("财富  : 23456")&&texts.contains("声望  : 12")&&texts.contains("情感  : 34")&&texts.contains("成功指数  : 5"));
		String task="当前任务:"+GameStrings.achievementGoals[GameCanvas.gameYear][0];
		assertEquals(task,GameCanvas.messageBox.text);
		press(SOFT_RIGHT);
		waitScreen(45);
		// A goal met is rewarded (job 41), and from then on shows as done.
		GameCanvas.goalsMet[0]=true;
		waitScreen(79);
		waitUntil("dialog open",()->game.clipReady);
		press(FIRE);
		waitScreen(45);
		hub(0,32);
		assertEquals(task+"(完成)",GameCanvas.messageBox.text);
		press(SOFT_RIGHT);
		waitScreen(45);
	}

	@Test
	public void job13CityMap(){
		long time=GameCanvas.playTime;
		AnimatedSprite hero=(AnimatedSprite)field(scene(),"heroSprite");
		int heroX=hero.x,heroY=hero.y;
		hub(4,36);
		frames(2);
		assertEquals(GameStrings.regionLocations[0][0],field(scene(),"message"));
		press(LEFT);
		press(UP);
		frames(2);
		// Regions and locations wrap both ways.
		assertEquals(GameStrings.regionLocations[4][GameStrings.regionLocations[4].length-1],field(scene(),"message"));
		press(RIGHT,2);
		press(DOWN,2);
		frames(2);
		assertEquals(GameStrings.regionLocations[1][2],field(scene(),"message"));
		// The map-hint marker stands on that location.
		AnimatedSprite marker=(AnimatedSprite)field(scene(),"mapMarker");
		assertEquals(((Integer)field(scene(),"markerOriginX")).intValue()+GameData.spotCoords[1][2][0],marker.x);
		assertEquals(((Integer)field(scene(),"markerOriginY")).intValue()+GameData.spotCoords[1][2][1],marker.y);
		press(SOFT_RIGHT);
		waitScreen(45);
		// Read only: nowhere to travel, the clock stood still, the hero is drawn where he stands.
		assertEquals(5,game.districtIndex);
		assertEquals(heroX,hero.x);
		assertEquals(heroY,hero.y);
		assertEquals(time,GameCanvas.playTime,20);
	}

	@Test
	public void job14Inventory(){
		game.shopItemKinds=new byte[]{3,5};
		game.shopItemCounts=new int[]{4,7};
		game.shopItemPrices=new int[]{200,300};
		game.giftKinds=new byte[]{2};
		game.giftCounts=new int[]{6};
		hub(2,34);
		String[] goods=(String[])field(scene(),"buyNames");
		assertArrayEquals(new String[]{GameStrings.goodsCategories[3]+" x4",GameStrings.goodsCategories[5]+" x7"},goods);
		assertArrayEquals(new String[]{"200","300"},(String[])field(scene(),"buyItems"));
		press(DOWN,3);
		assertEquals(1,((byte[])field(scene(),"selection"))[0]);
		press(RIGHT);
		assertEquals(1,GameCanvas.pageIndex);
		assertArrayEquals(new String[]{GameStrings.giftCategories[2]+" x6"},(String[])field(scene(),"buyNames"));
		press(SOFT_RIGHT);
		waitScreen(45);
		assertArrayEquals(new int[]{4,7},game.shopItemCounts);
		assertArrayEquals(new int[]{6},game.giftCounts);
	}
}
