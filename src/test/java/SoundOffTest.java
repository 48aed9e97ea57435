import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 1 and 6: answering no to the sound question still reaches the menu, silent. */
public class SoundOffTest extends GameDriver{

	@Test
	public void noSoundReachesMainMenuWithoutMusic(){
		toMainMenu(false);
		assertFalse(GameCanvas.soundOn);
		assertEquals(0,GameCanvas.volume);
		assertNotEquals((byte)1,game.musicState);
	}
}
