import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 10, 15, 16, 17: life at home, played in order on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeJobsTest extends GameDriver{

	/** Passes drawing on to the real graphics and records strings, and images with their positions. */
	static class Recorder extends Graphics{
		final Graphics g;
		final List<String> strings=new ArrayList<String>();
		final List<Object[]> images=new ArrayList<Object[]>();

		Recorder(Graphics real){
			g=real;
		}

		public synchronized void drawString(String text,int x,int y,int anchor){
			strings.add(text);
			g.drawString(text,x,y,anchor);
		}

		public synchronized void drawImage(Image image,int x,int y,int anchor){
			images.add(new Object[]{image,x,y});
			g.drawImage(image,x,y,anchor);
		}

		public void clipRect(int x,int y,int w,int h){g.clipRect(x,y,w,h);}
		public void setClip(int x,int y,int w,int h){g.setClip(x,y,w,h);}
		public int getClipX(){return g.getClipX();}
		public int getClipY(){return g.getClipY();}
		public int getClipWidth(){return g.getClipWidth();}
		public int getClipHeight(){return g.getClipHeight();}
		public void translate(int x,int y){g.translate(x,y);}
		public int getTranslateX(){return g.getTranslateX();}
		public int getTranslateY(){return g.getTranslateY();}
		public void setColor(int rgb){g.setColor(rgb);}
		public void setColor(int r,int gr,int b){g.setColor(r,gr,b);}
		public int getColor(){return g.getColor();}
		public int getRedComponent(){return g.getRedComponent();}
		public int getGreenComponent(){return g.getGreenComponent();}
		public int getBlueComponent(){return g.getBlueComponent();}
		public int getDisplayColor(int rgb){return g.getDisplayColor(rgb);}
		public void setFont(javax.microedition.lcdui.Font font){g.setFont(font);}
		public javax.microedition.lcdui.Font getFont(){return g.getFont();}
		public void setStrokeStyle(int style){g.setStrokeStyle(style);}
		public int getStrokeStyle(){return g.getStrokeStyle();}
		public void drawLine(int a,int b,int c,int d){g.drawLine(a,b,c,d);}
		public void drawRect(int a,int b,int c,int d){g.drawRect(a,b,c,d);}
		public void fillRect(int a,int b,int c,int d){g.fillRect(a,b,c,d);}
		public void drawRoundRect(int a,int b,int c,int d,int e,int f){g.drawRoundRect(a,b,c,d,e,f);}
		public void fillRoundRect(int a,int b,int c,int d,int e,int f){g.fillRoundRect(a,b,c,d,e,f);}
		public void drawArc(int a,int b,int c,int d,int e,int f){g.drawArc(a,b,c,d,e,f);}
		public void fillArc(int a,int b,int c,int d,int e,int f){g.fillArc(a,b,c,d,e,f);}
		public void fillTriangle(int a,int b,int c,int d,int e,int f){g.fillTriangle(a,b,c,d,e,f);}
		public void drawChars(char[] c,int o,int l,int x,int y,int a){strings.add(new String(c,o,l));g.drawChars(c,o,l,x,y,a);}
		public void drawSubstring(String s,int o,int l,int x,int y,int a){strings.add(s.substring(o,o+l));g.drawSubstring(s,o,l,x,y,a);}
		public void drawRegion(Image i,int a,int b,int c,int d,int e,int f,int h,int k){g.drawRegion(i,a,b,c,d,e,f,h,k);}
		public void drawRGB(int[] d,int o,int l,int x,int y,int w,int h,boolean a){g.drawRGB(d,o,l,x,y,w,h,a);}
		public void copyArea(int a,int b,int c,int d,int e,int f,int h){g.copyArea(a,b,c,d,e,f,h);}

		/** Number of distinct rows the image was drawn in at column x. */
		synchronized int rows(Image image,int x){
			java.util.Set<Integer> ys=new java.util.HashSet<Integer>();
			for(Object[] i:images){
				if(i[0]==image&&((Integer)i[1]).intValue()==x){
					ys.add((Integer)i[2]);
				}
			}
			return ys.size();
		}

		/** Lines drawn in the bitmap font, read back glyph by glyph (a missing glyph reads as a space). */
		synchronized List<String> bitmapLines(){
			Image[] glyphs=(Image[])field(GameCanvas.textRenderer,"frames");
			Map<Integer,TreeMap<Integer,Character>> lines=new TreeMap<Integer,TreeMap<Integer,Character>>();
			for(Object[] i:images){
				for(int g=0;g<glyphs.length;g++){
					if(glyphs[g]==i[0]){
						char c=g<26?(char)('A'+g):g<36?(char)('0'+g-26):BitmapFont.symbolChars[g-36];
						Integer y=(Integer)i[2];
						if(!lines.containsKey(y)){
							lines.put(y,new TreeMap<Integer,Character>());
						}
						lines.get(y).put((Integer)i[1],Character.valueOf(c));
					}
				}
			}
			List<String> result=new ArrayList<String>();
			int w=GameCanvas.textRenderer.charWidth;
			for(TreeMap<Integer,Character> line:lines.values()){
				StringBuilder b=new StringBuilder();
				int x=line.firstKey().intValue();
				for(Map.Entry<Integer,Character> e:line.entrySet()){
					for(;x<e.getKey().intValue();x+=w){
						b.append(' ');
					}
					b.append(e.getValue().charValue());
					x+=w;
				}
				result.add(b.toString());
			}
			return result;
		}
	}

	/** Lets the game draw a few of its own frames into a recorder in place of its back buffer. */
	static Recorder recordFrames(){
		Graphics buffer=game.bufferGraphics;
		Recorder recorder=new Recorder(buffer);
		game.bufferGraphics=recorder;
		frames(3);
		game.bufferGraphics=buffer;
		frames(1);
		return recorder;
	}

	/** Steps the hero diagonally, one short key press at a time, until he stands in the cell. */
	static void walkTo(int cellX,int cellY){
		for(int i=0;i<300;i++){
			int x=game.heroX>>4;
			int y=game.heroY>>4;
			if(x==cellX&&y==cellY){
				return;
			}
			int key;
			if(x<cellX){
				key=y>cellY?UP:y<cellY?RIGHT:i%2==0?UP:RIGHT;
			}else if(x>cellX){
				key=y>cellY?LEFT:y<cellY?DOWN:i%2==0?LEFT:DOWN;
			}else{
				key=y>cellY?(i%2==0?UP:LEFT):(i%2==0?RIGHT:DOWN);
			}
			game.keyPressed(key);
			frames(1);
			game.keyReleased(key);
			frames(1);
		}
		fail("hero did not reach cell "+cellX+","+cellY);
	}

	/** Back home, as a saved game at home is loaded: atHome, then the loading screen. */
	static void backHome(){
		if(game.gameScene.currentScreen!=45){
			game.atHome=true;
			game.gameScene.nextScreen=40;
		}
		waitScreen(45);
		waitUntil("fade done",()->GameCanvas.fadeDone);
	}

	/** Puts the hero on a hot-spot cell and presses 5; the screen it opens is awaited. */
	static void useSpot(int x,int y,int screen){
		game.heroX=x;
		game.heroY=y;
		frames(3);
		press(FIRE);
		waitScreen(screen);
	}

	/** Confirms the first-visit tip once its dialog has opened. */
	static void confirmTip(){
		waitUntil("dialog open",()->game.clipReady);
		press(FIRE);
	}

	@Test
	public void job10LiveAtHome(){
		toMainMenu(false);
		startNewGame(0,0);
		// First visit: five tutorial pages; the hero does not move meanwhile.
		assertEquals(0,phase());
		for(int i=0;i<60&&game.introSeen[1]==0;i++){
			waitUntil("page open",()->game.clipReady);
			press(FIRE);
		}
		assertEquals(1,game.introSeen[1]);
		// The first play tick shows the first task hint; confirm goes back home.
		waitScreen(69);
		confirmTip();
		waitScreen(45);
		assertEquals(5,phase());
		assertEquals(80,game.heroX);
		assertEquals(96,game.heroY);
		// Furniture: from the start, up-right runs into the hard-coded blocked cell (5,5).
		press(UP);
		frames(2);
		assertEquals(80,game.heroX);
		assertEquals(96,game.heroY);
		// Walking: each key is one diagonal, twice as far across as down; release stops.
		int[][] moves={{RIGHT,1,1},{UP,1,-1},{DOWN,-1,1},{LEFT,-1,-1}};
		for(int[] m:moves){
			int x=game.heroX,y=game.heroY;
			game.keyPressed(m[0]);
			frames(4);
			game.keyReleased(m[0]);
			frames(2);
			int dx=game.heroX-x,dy=game.heroY-y;
			assertTrue("key "+m[0]+" moved "+dx+","+dy,dx*m[1]>0&&dy*m[2]>0&&Math.abs(dx)==2*Math.abs(dy));
			x=game.heroX;
			y=game.heroY;
			frames(4);
			assertEquals(x,game.heroX);
			assertEquals(y,game.heroY);
		}
		// The clock: one minute a tick; on the hour hunger falls by 2 and stamina by 1.
		long hour=GameCanvas.playTime/60+2;
		GameCanvas.playTime=hour*60-5;
		int hunger=game.hungerLevel,stamina=game.staminaLevel;
		waitUntil("the hour passes",()->GameCanvas.playTime>=hour*60+3);
		frames(2);
		assertEquals(hunger-2,game.hungerLevel);
		assertEquals(stamina-1,game.staminaLevel);
		// The HUD shows the district, date, time and the three gauges (17 steps when full).
		Recorder hud=recordFrames();
		assertTrue(hud.strings.contains("家"));
		List<String> lines=hud.bitmapLines();
		assertTrue(lines.toString(),lines.contains("01/01/10"));
		assertTrue(lines.toString(),lines.stream().anyMatch(l->l.matches(hour%24+":0[0-9]")));
		Image[] icons=(Image[])field(game.gameScene,"icons");
		Image green=icons[GameData.statusGreenDegree];
		assertEquals(game.staminaLevel*17/100,hud.rows(green,35));
		assertEquals(game.hungerLevel*17/100,hud.rows(green,79));
		assertEquals(game.healthLevel*17/100,hud.rows(green,123));
		// The door cell (10,6) leads out to the first district.
		walkTo(10,6);
		waitScreen(41);
		assertEquals(0,game.districtIndex);
		assertFalse(game.atHome);
		assertEquals(1,GameCanvas.leftHome);
	}

	@Test
	public void job15RestAtHome(){
		backHome();
		GameCanvas.playTime=GameCanvas.playTime/60*60+65;
		game.staminaLevel=50;
		game.healthLevel=50;
		long time=GameCanvas.playTime;
		useSpot(96,88,50);
		confirmTip();
		assertEquals(1,game.introSeen[2]);
		press(FIRE);
		waitScreen(45);
		assertEquals(70,game.staminaLevel);
		assertEquals(60,game.healthLevel);
		assertTrue(GameCanvas.playTime-time>=480);
		// 否 goes straight back, nothing changes.
		time=GameCanvas.playTime;
		useSpot(96,88,50);
		press(DOWN);
		press(FIRE);
		waitScreen(45);
		assertEquals(70,game.staminaLevel);
		assertEquals(60,game.healthLevel);
		assertTrue(GameCanvas.playTime-time<60);
	}

	@Test
	public void job16CookAndEat(){
		backHome();
		GameCanvas.playTime=GameCanvas.playTime/60*60+65;
		game.hungerLevel=50;
		long time=GameCanvas.playTime;
		useSpot(232,152,51);
		confirmTip();
		assertEquals(1,game.introSeen[3]);
		press(FIRE);
		waitScreen(45);
		assertEquals(70,game.hungerLevel);
		assertTrue(GameCanvas.playTime-time>=90);
	}

	@Test
	public void job17UpgradeTheWarehouse(){
		backHome();
		assertEquals(100,((Integer)field(game.gameScene,"warehouseCapacity")).intValue());
		// Refused without enough money.
		game.money=4999;
		useSpot(56,88,72);
		confirmTip();
		assertEquals(1,game.introSeen[4]);
		press(FIRE);
		frames(3);
		assertEquals(0,GameCanvas.warehouseLevel);
		assertEquals(4999,game.money);
		press(FIRE);
		waitScreen(45);
		// Paid with enough money: capacity grows to 120, and stays so in the city.
		game.money=6000;
		useSpot(56,88,72);
		press(FIRE);
		waitScreen(45);
		assertEquals(1,GameCanvas.warehouseLevel);
		assertEquals(1000,game.money);
		assertEquals(120,((Integer)field(game.gameScene,"warehouseCapacity")).intValue());
		game.gameScene.nextScreen=40;
		waitScreen(41);
		assertEquals(120,((Integer)field(game.gameScene,"warehouseCapacity")).intValue());
	}
}
