import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 18-21: leisure venues, gift shops, trade centre and market news, on one running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VenueJobsTest extends GameDriver{

	/** Waits for the venue options to slide in. */
	static void waitOptions(){
		waitUntil("options slid in",()->(Boolean)field(scene(),"animDone"));
		frames(2);
	}

	@Test
	public void job18ConsumeAtRestaurantAndClosedNotice(){
		toDistrict(0);
		setHour(7);
		standBy(304,176);
		press(FIRE);
		waitScreen(49);
		waitUntil("notice shown",()->game.clipReady);
		press(FIRE);
		waitScreen(41);

		setHour(12);
		game.hungerLevel=40;
		game.money=10000;
		long t=GameCanvas.playTime;
		press(FIRE);
		waitScreen(53);
		waitOptions();
		press(FIRE);
		assertEquals(1,phase());
		assertEquals(9750,game.money);
		assertEquals(70,game.hungerLevel);
		assertTrue(GameCanvas.playTime>=t+60);
		press(FIRE);
		assertEquals(0,phase());

		game.money=100;
		press(FIRE);
		assertEquals(4,phase());
		assertEquals(100,game.money);
		press(FIRE);
		press(SOFT_RIGHT);
		waitScreen(41);
	}

	@Test
	public void job18bConsumeEndingAfterClosingRefusesTheNext(){
		toDistrict(0);
		setHour(20);
		game.money=10000;
		standBy(304,176);
		press(FIRE);
		waitScreen(53);
		waitOptions();
		press(FIRE);
		assertEquals(1,phase());
		press(FIRE);
		press(FIRE);
		assertEquals(8,phase());
		assertEquals(9750,game.money);
		press(FIRE);
		waitScreen(41);
	}

	@Test
	public void job19GiftShopPutsGiftIntoStack(){
		toDistrict(0);
		setHour(10);
		game.money=10000;
		game.staminaLevel=50;
		standBy(176,304);
		press(FIRE);
		waitScreen(53);
		waitOptions();
		press(FIRE);
		assertEquals(1,phase());
		assertEquals(9900,game.money);
		assertEquals(48,game.staminaLevel);
		assertNotNull(game.giftKinds);
		int held=-1;
		for(int i=0;i<game.giftKinds.length;i++){
			if(game.giftKinds[i]==0){
				held=game.giftCounts[i];
			}
		}
		assertEquals(1,held);
		press(FIRE);
		press(SOFT_RIGHT);
		waitScreen(41);
	}

	static int[][] prices(){
		return (int[][])field(scene(),"cityPrices");
	}

	static int listOffset(){
		return (Integer)field(scene(),"tradeQuantity");
	}

	@Test
	public void job20TradeBuyWithinCapacityFrozenPricesThenSell(){
		toDistrict(0);
		setHour(10);
		GameCanvas.goodsHeld=90;
		game.money=1000000;
		int profit=GameCanvas.tradeProfit;
		standBy(48,176);
		press(FIRE);
		waitScreen(64);
		frames(5);
		int p=prices()[0][0];
		byte kind=GameData.marketGoods[0][0];
		press(FIRE);
		assertEquals(1,phase());
		assertEquals(10,listOffset());
		press(UP);
		assertEquals(10,listOffset());
		press(DOWN);
		press(FIRE);
		assertEquals(2,phase());
		press(FIRE);
		assertEquals(0,phase());
		assertEquals(99,GameCanvas.goodsHeld);
		assertEquals(1000000-9*p,game.money);
		assertEquals(kind,game.shopItemKinds[game.shopItemKinds.length-1]);
		assertEquals(9,game.shopItemCounts[game.shopItemKinds.length-1]);
		press(SOFT_RIGHT);
		waitScreen(41);

		// Leaving froze this city's prices: a second visit in the same hours sees the same row.
		press(FIRE);
		waitScreen(64);
		frames(5);
		assertEquals(p,prices()[0][0]);
		press(SOFT_RIGHT);
		waitScreen(41);

		// After the next six-hour boundary the prices are rolled again; sell all at the new price.
		setHour(12);
		frames(5);
		press(FIRE);
		waitScreen(64);
		frames(5);
		int p2=prices()[0][0];
		int base=GameData.priceTable[kind];
		assertTrue(p2>base/2&&p2<base*3/2);
		int money=game.money;
		// Held goods outnumber the city's list: the sold row lies past the city's price rows.
		int listed=GameData.marketGoods[0].length;
		byte[] kinds=new byte[listed+1];
		int[] ids=new int[listed+1];
		int[] held=new int[listed+1];
		for(int i=0;i<listed;i++){
			kinds[i]=(byte)((kind+1+i)%16);
			ids[i]=1;
			held[i]=1;
		}
		kinds[listed]=kind;
		ids[listed]=p;
		held[listed]=9;
		game.shopItemKinds=kinds;
		game.shopItemPrices=ids;
		game.shopItemCounts=held;
		press(RIGHT);
		press(DOWN,game.shopItemKinds.length);
		press(FIRE);
		assertEquals(1,phase());
		assertEquals(9,listOffset());
		press(FIRE);
		press(FIRE);
		assertEquals(0,phase());
		assertEquals(90,GameCanvas.goodsHeld);
		assertEquals(money+9*p2,game.money);
		assertEquals(profit+Math.max(0,9*(p2-p)),GameCanvas.tradeProfit);
		press(SOFT_RIGHT);
		waitScreen(41);

		// With the news bonus and the random roll at their worst a price stays at 1, and buying works.
		int[] bonus=(int[])field(scene(),"baseBonus");
		for(int i=0;i<16;i++){
			bonus[i]=-GameData.priceTable[i]*69/100;
		}
		setHour(17);
		setHour(18);
		// -599 leaves remainder -(N-1) for every N the roll uses.
		java.util.Random saved=setDice(new FixedRandom(-599));
		try{
			press(FIRE);
			waitScreen(64);
			frames(5);
		}finally{
			setDice(saved);
		}
		assertEquals(1,prices()[0][0]);
		money=game.money;
		press(FIRE);
		int n=listOffset();
		press(FIRE);
		press(FIRE);
		assertEquals(0,phase());
		assertEquals(money-n,game.money);
		press(SOFT_RIGHT);
		waitScreen(41);
	}

	@Test
	public void job21MarketNewsAfterSixDaysChangesAPriceTrend(){
		toDistrict(-1);
		int[] before=((int[])field(scene(),"baseBonus")).clone();
		// A jump past day 6, as a trip, a hospital stay or a loaded game makes, still brings the news.
		GameCanvas.playTime=(Long)field(scene(),"startTime")+8*1440+600;
		waitScreen(48);
		waitUntil("banner stopped",()->((byte[])field(scene(),"selection"))[0]==2);
		press(FIRE);
		waitScreen(41);
		int[] after=(int[])field(scene(),"baseBonus");
		int changed=0;
		for(int i=0;i<16;i++){
			if(after[i]!=before[i]){
				changed++;
				int pct=Math.abs(after[i])*100/GameData.priceTable[i];
				assertTrue(pct>=19&&pct<70);
			}
		}
		assertEquals(1,changed);
		assertTrue(GameCanvas.playTime-(Long)field(scene(),"startTime")<60);
	}
}
