import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;

/**
 * Starts MidMain in MicroEmulator's headless host, as the program is started, and drives it with
 * MIDP key codes. Surefire forks one JVM per test class, so each class gets one running MIDlet.
 */
public abstract class GameDriver {
	static final int UP=-1,DOWN=-2,LEFT=-3,RIGHT=-4,FIRE=-5,SOFT_LEFT=-6,SOFT_RIGHT=-7;
	static GameCanvas game;

	@BeforeClass
	public static void startMidlet() throws Exception{
		org.microemu.app.Headless.main(new String[]{"--rms","memory","--appclassloader","system","MidMain"});
		waitUntil("MIDlet built",()->MidMain.instance!=null&&MidMain.instance.canvas!=null);
		game=MidMain.instance.game;
	}

	/** Answers GameCanvas2's sound question: yes is the first option, no the second. */
	static void answerSound(boolean yes){
		if(!yes){
			MidMain.instance.canvas.keyPressed(DOWN);
		}
		MidMain.instance.canvas.keyPressed(FIRE);
	}

	/** Answers the sound question and waits through logo, splash and startup for the title. */
	static void toMainMenu(boolean sound){
		answerSound(sound);
		waitScene(3);
		press(FIRE);
		waitScene(5);
	}

	/**
	 * From the main menu: new game, name "A" typed on key 2, the given character type and game
	 * length, then the intro pages, until the game runs at home (screen 45).
	 */
	static void startNewGame(int type,int length){
		while(game.selectedIndex!=0){
			press(UP);
		}
		press(FIRE);
		waitScene(12);
		press('2');
		frames(25);
		press(DOWN);
		press(RIGHT,type);
		press(DOWN);
		press(LEFT,2);
		press(RIGHT,length);
		press(FIRE);
		waitScene(14);
		while(game.nextScene==14){
			press(FIRE);
		}
		waitScreen(45);
	}

	/**
	 * Pages through the first visit's home tutorial with confirm, then confirms the first stage's
	 * task hint (screen 69) that follows it.
	 */
	static void passHomeTutorial(){
		for(int i=0;game.flags[1]==0;i++){
			if(i>40){
				throw new AssertionError("home tutorial did not end");
			}
			waitUntil("tutorial page shown",()->game.clipReady);
			press(FIRE);
		}
		waitScreen(69);
		for(int i=0;game.gameScene.nextScreen==69;i++){
			if(i>10){
				throw new AssertionError("task hint did not close");
			}
			waitUntil("task hint shown",()->game.clipReady);
			press(FIRE);
		}
		waitScreen(45);
	}

	/** Presses and releases one key, a few frames apart. */
	static void press(int keyCode){
		game.keyPressed(keyCode);
		frames(2);
		game.keyReleased(keyCode);
		frames(2);
	}

	static void press(int keyCode,int times){
		for(int i=0;i<times;i++){
			press(keyCode);
		}
	}

	static void frames(int n){
		try{
			Thread.sleep(n*(game.frameDelay+15L));
		}catch(InterruptedException e){
			throw new RuntimeException(e);
		}
	}

	static void waitScene(int scene){
		waitUntil("scene "+scene,()->game.nextScene==scene);
		frames(2);
	}

	static void waitScreen(int screen){
		waitUntil("screen "+screen,()->game.gameScene!=null&&game.gameScene.currentScreen==screen&&game.gameScene.nextScreen==screen);
	}

	static void waitUntil(String what,java.util.function.BooleanSupplier condition){
		long end=System.currentTimeMillis()+20000;
		while(!condition.getAsBoolean()){
			if(System.currentTimeMillis()>end){
				throw new AssertionError("timed out waiting for "+what+" at scene "+game.nextScene
						+(game.gameScene==null?"":", screen "+game.gameScene.currentScreen+"/"+game.gameScene.nextScreen));
			}
			try{
				Thread.sleep(20);
			}catch(InterruptedException e){
				throw new RuntimeException(e);
			}
		}
	}

	/** Reads a field of the program that is not visible from the tests. */
	static Object field(Object target,String name){
		try{
			java.lang.reflect.Field f=target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		}catch(ReflectiveOperationException e){
			throw new AssertionError(e);
		}
	}

	static int recordCount() throws Exception{
		RecordStore store=RecordStore.openRecordStore("dream",true);
		try{
			return store.getNumRecords();
		}finally{
			store.closeRecordStore();
		}
	}
}
