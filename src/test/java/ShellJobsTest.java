/*
 * Tests run in name order on one running MIDlet, and each starts from the screen the one before
 * left: main menu, name entry, in game, then back to the main menu, where the a9 test ends the
 * game loop. The menu tests move the cursor with choose and reach the pause menu with
 * openPauseMenu, so a test run alone or out of order starts on the wrong screen. The b1 test, last
 * by name, only lays out text and needs no particular screen.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1-9: the shell, played in order on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellJobsTest extends GameDriver{

	@Test
	public void a1Job1StartReachesMainMenuWithSoundOn(){
		toMainMenu(true);
		assertTrue(GameCanvas.soundOn);
		assertEquals(5,GameCanvas.volume);
		assertEquals(GameData.trackTitle,game.soundManager.soundIndex);
		assertEquals((byte)1,game.musicState);
	}

	@Test
	public void a1bJob2NameEntryNewKeyStartsAtItsFirstLetter(){
		choose(0);
		waitScene(12);
		// 2 twice pends its second letter; 3 then types its own first letter, d.
		press('2');
		press('2');
		press('3');
		frames(15);
		String name=(String)field(game,"playerName");
		assertEquals('d',Character.toLowerCase(name.charAt(name.length()-1)));
		// Key -8 deletes one letter per press, so the name entry is left empty when the next test
		// enters its name.
		while(!"".equals(field(game,"playerName"))){
			press(-8);
		}
	}

	@Test
	public void a2Job2NewGameStartsAtHome(){
		startNewGame(2,1);
		passHomeTutorial();
		assertEquals("A",field(game,"playerName"));
		assertEquals((byte)2,field(game,"heroType"));
		assertEquals(1,GameCanvas.gameYear);
		assertEquals(10000,game.money);
		assertTrue(game.atHome);
		assertTrue(GameCanvas.playTime>=420&&GameCanvas.playTime<480);
	}

	@Test
	public void a3Job3SaveAndLoadFromThePauseMenu() throws Exception{
		openPauseMenu();
		assertTrue(GameCanvas.inGame);
		choose(1);
		waitScreen(45);
		assertTrue(recordCount()>=22);
		long savedTime=GameCanvas.playTime;
		// Changing money and reputation after the save lets the load be seen: the wait ends only
		// when money is back to its saved 10000, and reputation must return to 0.
		game.money=1;
		game.reputation=33;
		openPauseMenu();
		choose(2);
		waitUntil("loaded",()->game.money==10000);
		assertEquals(0,game.reputation);
		// Play time keeps running, so the loaded time may differ from the saved one by up to 60.
		assertEquals(savedTime,GameCanvas.playTime,60);
		waitScreen(45);
		// Saving over an existing record asks first; 3 goes back to the pause menu.
		openPauseMenu();
		choose(1);
		press(SOFT_RIGHT);
		waitScene(5);
		choose(0);
		waitScreen(45);
	}

	@Test
	public void a4Job7PauseAndResume(){
		// The MIDlet is hidden and shown again, as when the platform interrupts and resumes it.
		game.hideNotify();
		frames(3);
		game.showNotify();
		waitScene(-2);
		press(SOFT_LEFT);
		waitScene(6);
		waitScreen(45);
		openPauseMenu();
		choose(0);
		waitScreen(45);
	}

	@Test
	public void a5Job8BackToMainMenuFromThePauseMenu(){
		openPauseMenu();
		choose(4);
		waitScene(13);
		// FIRE alone on this prompt keeps the game running; the UP then FIRE below leaves it and
		// drops the scene.
		press(FIRE);
		waitScene(5);
		assertTrue(GameCanvas.inGame);
		choose(4);
		waitScene(13);
		press(UP);
		press(FIRE);
		waitScene(5);
		assertFalse(GameCanvas.inGame);
		assertNull(game.gameScene);
	}

	@Test
	public void a6Job3ContinueLoadsTheSave(){
		choose(1);
		// A loaded game shows the current stage's task hint again.
		waitScreen(69);
		waitUntil("task hint shown",()->game.clipReady);
		press(FIRE);
		waitScreen(45);
		assertEquals(10000,game.money);
		openPauseMenu();
		choose(4);
		waitScene(13);
		press(UP);
		press(FIRE);
		waitScene(5);
	}

	@Test
	public void a7Job4HighScoreTables(){
		choose(2);
		waitScene(7);
		press(RIGHT);
		assertEquals(1,GameCanvas.pageIndex);
		// Two more presses still give page 2, so paging right stops there and does not wrap.
		press(RIGHT,2);
		assertEquals(2,GameCanvas.pageIndex);
		press(LEFT);
		assertEquals(1,GameCanvas.pageIndex);
		press(SOFT_RIGHT);
		waitScene(5);
	}

	@Test
	public void a8Job5HelpAndAbout(){
		choose(3);
		waitScene(9);
		int pages=GameCanvas.dialogBox.getPageCount();
		press(RIGHT);
		// With a single help page the index stays 0; otherwise it moves to 1.
		assertEquals(Math.min(1,pages-1),GameCanvas.pageIndex);
		press(LEFT);
		assertEquals(0,GameCanvas.pageIndex);
		press(SOFT_RIGHT);
		waitScene(5);
		choose(4);
		waitScene(10);
		press(SOFT_RIGHT);
		waitScene(5);
	}

	@Test
	public void a9Job9ExitAsksFirst(){
		choose(5);
		waitScene(11);
		press(FIRE);
		waitScene(5);
		choose(5);
		waitScene(11);
		press(UP);
		press(FIRE);
		waitUntil("game loop stopped",()->!(Boolean)field(game,"running"));
		frames(10);
	}

	@Test
	public void b1Job5TextPagesMoveAWordThatFillsALineToTheNext(){
		// A width of w+4 fits "wwww" but not "a wwww", so the word must start the second line; in
		// "a wwww" that word is the segment 2..5, end inclusive.
		int w=GameCanvas.smallFont.stringWidth("wwww");
		TextPaginator pages=new TextPaginator(game,w+4,200);
		pages.setText("a wwww");
		int[] bounds=(int[])field(pages,"segmentBounds");
		assertEquals(2,pages.lineStarts[pages.getPageCount()]);
		assertEquals("wwww",pages.text.substring(bounds[2],bounds[3]+1));
	}

	/** In the game: the menu bar's last entry (系统) opens the pause menu. */
	static void openPauseMenu(){
		waitUntil("play",()->GameCanvas.fadeDone);
		press(SOFT_LEFT);
		waitScreen(43);
		waitUntil("menu bar shown",()->(Boolean)field(game.gameScene,"animDone"));
		press(RIGHT,5);
		press(FIRE);
		waitScene(5);
	}

	/** Moves the menu cursor to an item and confirms it. */
	static void choose(int item){
		// Fails after 8 steps down if the cursor never reaches the item.
		for(int i=0;game.selectedIndex!=item;i++){
			assertTrue("menu item "+item,i<8);
			press(DOWN);
		}
		press(FIRE);
	}
}
