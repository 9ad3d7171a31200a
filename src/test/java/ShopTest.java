import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The quest shop (2064): items bought with coins into the slots, refused as the code refuses, used in a level. */
public class ShopTest {

	static int[] slots() throws Exception {
		return (int[]) Phone.get("cursorHistoryX");
	}

	static int coins() throws Exception {
		return (Integer) Phone.get("coinBalance");
	}

	/** Into the shop with the given coins, past its first-visit notice, on the items page. */
	static void toItems(int coins) throws Exception {
		Phone.toMainMenu();
		Phone.key(-5);
		Phone.waitFor("the variant map", () -> Phone.state() == 2096);
		Phone.frames(10);
		Phone.set("gameMode", 2);
		Phone.set("coinBalance", coins);
		Phone.callInts("setState", 2064);
		Phone.frames(10);
		Phone.key(-5);
		Phone.waitFor("the shop", () -> Phone.state() == 2064);
		Phone.key(-5);
		assertEquals("the items page", 1, Phone.get("activeMenu"));
	}

	@Test
	public void anItemBoughtWithCoinsIsUsedInALevel() throws Exception {
		toItems(50);
		int price = ((int[]) Phone.get("iconTable"))[0];
		Phone.key(-5);
		assertEquals("the price is taken", 50 - price, coins());
		assertEquals("item 0 in the first slot", 1, slots()[0]);

		// Back to the hub, Back to the map, then a level of the quest
		Phone.set("actionDelay", 0);
		Phone.key(-7);
		Phone.key(-7);
		Phone.waitFor("the map", () -> Phone.state() == 2101);
		Phone.set("cellParam", 0);
		Phone.set("stageIndex", 0);
		Phone.callInts("setState", 2001);
		Phone.throughLevelTexts();
		Phone.waitFor("the items soft key", () -> (Integer) Phone.get("dialogLength") == 66);

		// the left soft key opens the item grid; the item of slot 0 sits above its centre
		Phone.key(-6);
		assertTrue("the item grid", (Boolean) Phone.get("autoPlayed"));
		Phone.key(-1);
		Phone.key(-5);
		assertFalse("the grid is closed", (Boolean) Phone.get("autoPlayed"));
		assertEquals("the slot is empty", 0, slots()[0]);
		assertEquals(0, Phone.get("activeCount"));
		Phone.frames(20);
		for (int i = 0; i < (Integer) Phone.call("boardCellCount"); i++) {
			assertTrue("no red gem is left", (Integer) Phone.callInts("getCell", i) != 0);
		}
	}
}
