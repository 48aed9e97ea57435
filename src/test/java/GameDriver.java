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

	/** Confirms the first visit's home tutorial pages and the task hint (screen 69) after them. */
	static void passHomeTutorial(){
		long end=System.currentTimeMillis()+30000;
		int quiet=0;
		while(quiet<10){
			if(System.currentTimeMillis()>end){
				throw new AssertionError("home tutorial never ended");
			}
			int screen=scene().nextScreen;
			int phase=(Integer)field(scene(),"phase");
			if(screen==45&&scene().currentScreen==45&&game.introSeen[1]!=0&&phase==5){
				quiet++;
				frames(2);
			}else if(game.clipReady||(screen==69&&phase==1)){
				quiet=0;
				press(FIRE);
			}else{
				quiet=0;
				frames(2);
			}
		}
	}

	static BusinessScene scene(){
		return game.gameScene;
	}

	/** Loads district `cycle` (as a teleport does) and waits for the city screen. */
	static void toDistrict(int cycle){
		if(game.gameScene==null||game.nextScene!=6){
			toMainMenu(false);
			startNewGame(0,1);
			passHomeTutorial();
		}
		if(scene().currentScreen==45){
			// Leaving home always arrives in the first district.
			scene().nextScreen=40;
			waitScreen(41);
			settle();
		}
		if((cycle<0||game.districtIndex==cycle)&&scene().currentScreen==41){
			return;
		}
		game.districtIndex=(byte)cycle;
		scene().nextScreen=40;
		waitScreen(41);
		settle();
	}

	/** Lets the city run a few ticks and reads away a task notice (screen 69) that may come up. */
	static void settle(){
		waitUntil("city running",()->GameCanvas.fadeDone);
		frames(6);
		for(int i=0;i<10&&scene().nextScreen==69;i++){
			waitUntil("notice shown",()->game.clipReady||(Integer)field(scene(),"phase")==1);
			press(FIRE);
		}
		waitScreen(41);
		waitUntil("city running",()->GameCanvas.fadeDone);
	}

	/** Confirms the given notice screens the city puts up by itself until it runs calmly on 41. */
	static void settleCity(int... notices){
		long end=System.currentTimeMillis()+20000;
		for(int calm=0;calm<4;){
			if(System.currentTimeMillis()>end){
				throw new AssertionError("city never settled, screen "+scene().currentScreen);
			}
			frames(3);
			int s=scene().currentScreen;
			calm=s==41&&scene().nextScreen==41&&GameCanvas.fadeDone?calm+1:0;
			for(int notice:notices){
				if(s==notice){
					press(FIRE);
				}
			}
		}
	}

	/** Puts the hero beside the marker at (x,y) and waits until the marker is in reach. */
	static void standBy(int x,int y){
		game.heroX=x-16;
		game.heroY=y;
		waitUntil("marker in reach",()->(Integer)field(scene(),"heroCellX")==game.heroX>>4&&(Integer)field(scene(),"heroCellY")==game.heroY>>4&&(Boolean)field(scene(),"actionPending"));
		frames(2);
	}

	static void setHour(int hour){
		GameCanvas.playTime=(GameCanvas.playTime/1440)*1440+hour*60+10;
		frames(3);
	}

	static int phase(){
		return (Integer)field(scene(),"phase");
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

	/** Dice that always roll the same raw value, to pick one branch of a random rule. */
	static class FixedRandom extends java.util.Random{
		final int value;

		FixedRandom(int value){
			this.value=value;
		}

		@Override
		public int nextInt(){
			return value;
		}
	}

	/** Puts dice in place of the program's random source and returns the one it replaces. */
	static java.util.Random setDice(java.util.Random dice){
		java.util.Random old=(java.util.Random)field(game,"random");
		setField(game,"random",dice);
		return old;
	}

	/** Sets a field of the program that is not visible from the tests. */
	static void setField(Object target,String name,Object value){
		try{
			java.lang.reflect.Field f=target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(target,value);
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
