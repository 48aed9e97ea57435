import static org.junit.Assert.*;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 22-26: investments in venues and enterprises, negotiation, selling and weekly returns. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InvestmentJobsTest extends GameDriver{

	/** Waits for the option column, then turns it until the given slot is highlighted. */
	static void chooseOption(int slot){
		waitUntil("options slid in",()->(Boolean)field(scene(),"animDone"));
		for(int i=0;i<12&&(Integer)field(scene(),"cursor")!=slot;i++){
			press(UP);
			frames(3);
		}
		assertEquals(slot,field(scene(),"cursor"));
	}

	static boolean holds(byte[] ids,byte id){
		if(ids!=null){
			for(byte b:ids){
				if(b==id){
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void job22InvestInVenue(){
		toDistrict(0);
		setHour(12);
		game.money=100;
		game.reputation=0;
		standBy(304,176);
		press(FIRE);
		waitScreen(53);
		chooseOption(3);
		byte id=GameData.venueFastFood;
		assertEquals(20000,game.venuePrices[id]);
		press(FIRE);
		assertEquals(4,phase());
		assertEquals(100,game.money);
		press(FIRE);
		game.money=30000;
		press(FIRE);
		assertEquals(2,phase());
		assertEquals(10000,game.money);
		assertEquals(1,game.reputation);
		assertTrue(holds(game.investedShops,id));
		assertEquals(1,game.investedFlags[id][1]);
		press(FIRE);
		game.money=30000;
		press(FIRE);
		assertEquals(7,phase());
		assertEquals(30000,game.money);
		press(FIRE);
		press(SOFT_RIGHT);
		waitScreen(41);

		// 新天地 (bar street 17.1) invests under its own id and leaves 茂名路's alone.
		toDistrict(4);
		setHour(21);
		game.money=250000;
		standBy(304,112);
		press(FIRE);
		waitScreen(53);
		chooseOption(3);
		press(FIRE);
		assertEquals(2,phase());
		assertEquals(30000,game.money);
		assertTrue(holds(game.investedShops,GameData.venueHouhai));
		assertEquals(0,game.investedFlags[GameData.venueSanlitun][1]);
		press(FIRE);
		press(SOFT_RIGHT);
		waitScreen(41);
	}

	@Test
	public void job23InvestInEnterpriseNeedsReputation(){
		toDistrict(1);
		game.money=400000;
		game.reputation=39;
		standBy(304,176);
		press(FIRE);
		waitScreen(67);
		chooseOption(0);
		byte id=GameData.venueFilm;
		press(FIRE);
		assertEquals(2,phase());
		assertEquals(400000,game.money);
		press(FIRE);
		game.reputation=40;
		press(FIRE);
		assertEquals(4,phase());
		assertEquals(40000,game.money);
		assertEquals(41,game.reputation);
		assertTrue(holds(game.investedFirms,id));
		press(FIRE);
		game.money=400000;
		press(FIRE);
		assertEquals(5,phase());
		assertEquals(400000,game.money);
		press(FIRE);
		press(SOFT_RIGHT);
		waitScreen(41);
	}

	@Test
	public void job24NegotiateOnceInTenDays(){
		toDistrict(1);
		setHour(10);
		Random dice=(Random)field(game,"random");
		try{
			// Cinema: threshold 45, so at reputation 45 the success chance is 60 %.
			game.reputation=45;
			byte id=GameData.venueCinema;
			standBy(176,48);
			press(FIRE);
			waitScreen(53);
			chooseOption(2);
			setDice(new FixedRandom(99));
			press(FIRE);
			assertEquals(3,phase());
			assertFalse((Boolean)field(scene(),"lastDraw"));
			frames(5);
			assertEquals(200000,game.venuePrices[id]);
			press(FIRE);
			setDice(new FixedRandom(0));
			press(FIRE);
			assertEquals(6,phase());
			press(FIRE);

			press(SOFT_RIGHT);
			waitScreen(41);

			// Ten days later (the market news comes first) the next talk succeeds and cuts the price by a tenth.
			GameCanvas.playTime+=14400;
			settleCity(69,48);
			game.reputation=45;
			press(FIRE);
			waitScreen(53);
			chooseOption(2);
			press(FIRE);
			assertEquals(3,phase());
			frames(5);
			assertEquals(180000,game.venuePrices[id]);
			press(FIRE);
			press(SOFT_RIGHT);
			waitScreen(41);
		}finally{
			setDice(dice);
		}
	}

	@Test
	public void job25SellVenueFromInvestmentReview(){
		toDistrict(-1);
		byte id=GameData.venueFastFood;
		game.venuePrices[id]=25000;
		game.money=10000;
		press(SOFT_LEFT);
		waitScreen(43);
		waitUntil("menu bar up",()->(Boolean)field(scene(),"animDone"));
		for(int i=0;i<10&&game.selectedIndex!=1;i++){
			press(RIGHT);
		}
		press(FIRE);
		waitScreen(33);
		// Each investment is listed under its own name.
		assertArrayEquals(new String[]{"快餐店","后海"},(String[])field(scene(),"buyNames"));
		assertArrayEquals(new String[]{"影视"},(String[])field(scene(),"itemCounts"));
		press(FIRE);
		assertEquals(1,phase());
		press(FIRE);
		assertEquals(2,phase());
		press(FIRE);
		assertEquals(0,phase());
		assertEquals(15000,game.money);
		assertFalse(holds(game.investedShops,id));
		assertEquals(0,game.investedFlags[id][1]);
		// The bar street is sold too, so only the enterprise earns the weekly return below.
		press(FIRE,3);
		assertNull(game.investedShops);
		press(SOFT_RIGHT);
		waitScreen(41);
	}

	@Test
	public void job26WeeklyReturnOnInvestments(){
		toDistrict(-1);
		byte id=GameData.venueFilm;
		int rate=game.venuePrices[id];
		int money=game.money;
		Random dice=(Random)field(game,"random");
		try{
			// Enterprise step = 10 % 19 - 8 = +2: the value rises 5 %, the return is 2 % of the price.
			setDice(new FixedRandom(10));
			GameCanvas.playTime=13*1440+600;
			waitScreen(78);
		}finally{
			setDice(dice);
		}
		assertEquals(rate+rate*5/100,game.venuePrices[id]);
		frames(10);
		press(FIRE);
		waitScreen(41);
		assertEquals(money+360000*2/100,game.money);
	}
}
