import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * First screen: asks whether to turn the sound on, with the wording and options of GameCanvas's
 * own sound prompt. The answer goes into soundEnabled, which GameCanvas reads at its startup
 * scene 15. Then the game canvas is shown and loading is cleared, which lets GameCanvas's loop
 * start (it waits while loading is true).
 */
public final class GameCanvas2 extends Canvas{
	public static volatile boolean loading=true;
	public static boolean soundEnabled;
	private MidMain midlet;
	private GameCanvas game;
	private int selectedIndex=0;

	public GameCanvas2(MidMain midlet,GameCanvas game){
		setFullScreenMode(true);
		this.midlet=midlet;
		this.game=game;
	}

	protected void paint(Graphics graphics){
		graphics.setClip(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0,0,ScreenConfig.screenWidth,ScreenConfig.screenHeight);
		GameCanvas.drawText(graphics,16777215,"\u662f\u5426\u6253\u5f00\u58f0\u97f3?",ScreenConfig.centerX,ScreenConfig.centerY-30,17,false,ScreenConfig.screenWidth,false);
		for(int i=0;i<GameStrings.yesNoOptions.length;i++){
			GameCanvas.drawText(graphics,16777215,GameStrings.yesNoOptions[i],ScreenConfig.centerX,ScreenConfig.centerY+(i+1)*20,17,i==selectedIndex,ScreenConfig.screenWidth,false);
		}
	}

	/**
	 * Up and down toggle between the two options; fire or the left soft key selects.
	 */
	protected void keyPressed(int keyCode){
		switch(ScreenConfig.keyToIndex(keyCode)){
		case 2:
		case 8:
		case 12:
		case 18:
			selectedIndex=1-selectedIndex;
			repaint();
			break;
		case 5:
		case 7:
		case 15:
			soundEnabled=selectedIndex==0;
			Display.getDisplay(midlet).setCurrent(game);
			loading=false;
			break;
		default:
			break;
		}
	}
}
