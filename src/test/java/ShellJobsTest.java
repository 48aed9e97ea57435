import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1-9: the shell, played in order on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellJobsTest extends GameDriver{

	@Test
	public void job01StartReachesMainMenuWithSoundOn(){
		toMainMenu(true);
		assertTrue(GameCanvas.soundOn);
		assertEquals(5,GameCanvas.volume);
	}

	@Test
	public void job02NewGameStartsAtHome(){
		startNewGame(2,1);
		assertEquals("A",field(game,"playerName"));
		assertEquals((byte)2,field(game,"selectedTrack"));
		assertEquals(1,GameCanvas.gameYear);
		assertEquals(10000,game.money);
		assertTrue(game.hasSaved);
		assertTrue(GameCanvas.playTime>=420&&GameCanvas.playTime<480);
	}
}
