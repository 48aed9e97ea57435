import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

/**
 * Loads every image, sprite page (.anj), map (.sce) and tune the program loads, through the
 * program's own loaders, so a missing or malformed resource file fails here. The MIDlet stays at
 * the sound question, so the game thread loads nothing meanwhile.
 */
public class ResourcesTest extends GameDriver {
	/** Image names the code loads as literals (GameCanvas, BusinessScene, GameScreen). */
	static final String[] LITERAL_IMAGES={"Logo1","Logo2","Logo3","biaoti","biaoti3","bg_beijing","barWaiter","volume1",
			"volume2","word0","last","NEWS","xuecao","mg_GameOver","kaoya_bg","kaoya_hand","kaoya_num","kaoya_ok",
			"kaoya_round","bg_toulan3","bg_toulan4","bg_long","pai","sprite_xingxing","kuang","miaozhun","xuli","xuli2",
			"word2","zhuantou","zhuantou2","zhuantou3"};
	/**
	 * Module-0 sprite ids the code builds: characters 1..4 (GameCanvas), cursors 7 and 9, action
	 * bar 37, header 40, and 33..36 (BusinessScene, through AnimatedSprite.create).
	 */
	static final short[] SPRITE_IDS={1,2,3,4,7,9,37,40,33,34,35,36};
	/**
	 * Every spot (type*10+index) startInteraction serves, by the region of GameStrings.regionLocations
	 * that lists its GameStrings.locationNames entry; region r is the map lv(r+1).
	 */
	static final int[][] SPOTS={{100,110,120,130,181,250,270,480},{111,132,134,171,183,190,200,230,430,490},
			{122,124,133,160,170,182,240,440,460},{112,125,131,135,140,180,220,470,500},{113,123,150,161,172,210,280,450}};

	static Image image(String name){
		Image img=GameCanvas.imageLoader.loadImage(name);
		assertNotNull("image "+name,img);
		assertTrue("image "+name+" has a size",img.getWidth()>0&&img.getHeight()>0);
		return img;
	}

	/** Every page of the sheet was read to its ranges and every image it names loads. */
	static void checkSheet(String what,SpriteSheet sheet){
		Object[] pages=(Object[])field(sheet,"pageData");
		for(Object page:pages){
			assertNotNull(what+" page read",page);
			SpriteData data=(SpriteData)page;
			int frames=SpriteData.getFrameSubCounts(data).length;
			assertTrue(what+" page has actions",SpriteData.getRangeCount(data)>0);
			// draw shows frame frameIndexMap[action][index], falling back to index 0.
			for(short[] action:SpriteData.getFrameIndexMap(data)){
				assertTrue(what+" action read with a frame",action!=null&&action.length>0);
				for(short frame:action){
					assertTrue(what+" action frame exists",frame>=0&&frame<frames);
				}
			}
		}
		for(int i=0;i<sheet.count;i++){
			assertTrue(what+" image "+((String[])field(sheet,"names"))[i],sheet.hasImage(i));
		}
	}

	@Test
	public void images(){
		String[][] lists={GameData.uiElementNames,GameData.girlNames,GameData.mapNames,GameData.statusNames,
				GameData.menuNames,LITERAL_IMAGES};
		for(String[] list:lists){
			for(int i=0;i<list.length;i++){
				// menuNames[0] is loaded with the character type 0..3 appended.
				if(list==GameData.menuNames&&i==0){
					for(int type=0;type<4;type++){
						image(list[0]+type);
					}
				}else{
					image(list[i]);
				}
			}
		}
		Image digits=image("moneyNum");
		assertTrue("digit strip holds ten 8x12 digits",digits.getWidth()>=80&&digits.getHeight()>=12);
	}

	@Test
	public void spritePages(){
		for(short id:SPRITE_IDS){
			SpriteSheet sheet=new SpriteSheet();
			sheet.load(1,new short[]{id},(byte)0);
			checkSheet("sprite "+id,sheet);
		}
		for(byte id:GameData.effectIds){
			SpriteSheet sheet=new SpriteSheet();
			sheet.load(1,new short[]{id},(byte)1);
			checkSheet("effect "+GameData.effectNames[id],sheet);
		}
	}

	@Test
	public void maps(){
		for(String name:GameData.levelNames){
			Level level=new Level();
			level.load(name);
			assertTrue("map "+name+" has tiles",level.data.tileW>0&&level.data.tileH>0);
			for(Image img:(Image[])field(level.data,"imgList")){
				assertNotNull("map "+name+" tile image",img);
			}
			checkSheet("map "+name+" objects",(SpriteSheet)field(level,"sheet"));
			int[] spots=name.startsWith("lv")?SPOTS[name.charAt(2)-'1']:new int[0];
			assertEquals("map "+name+" markers",spots.length,level.markerCount);
			for(int spot:spots){
				boolean found=false;
				for(int i=0;i<level.markerCount;i++){
					found|=level.markers[i].spotType*10+level.markers[i].spotIndex==spot;
				}
				assertTrue("map "+name+" has spot "+spot/10+"."+spot%10,found);
			}
		}
	}

	@Test
	public void tunes() throws Exception{
		for(int i=0;i<GameData.trackNames.length;i++){
			SoundPlayer player=new SoundPlayer();
			player.loadSound(i);
			assertNotNull("tune "+GameData.trackNames[i]+" player",field(player,"player"));
			// MicroEmulator's player never reads the stream, so the file SoundPlayer opened is parsed here.
			String path="/sound/"+GameData.trackNames[i]+"."+field(player,"extension");
			InputStream in=SoundPlayer.class.getResourceAsStream(path);
			assertNotNull(path,in);
			assertTrue(path+" has a track",MidiSystem.getSequence(in).getTracks().length>0);
		}
	}
}
