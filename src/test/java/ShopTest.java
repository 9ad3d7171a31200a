import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The quest shop (2064): items bought with coins into the slots, refused as the code refuses, used in a level. */
public class ShopTest {

	static int[] slots() throws Exception {
		return (int[]) Phone.get("heldItems");
	}

	/** Select pressed and let go soon (a key held on a shop row repeats its action). */
	static void select() throws Exception {
		Phone.key(-5);
		// The key is let go after four frames, before a held key would repeat the purchase.
		Phone.frames(4);
	}

	static int coins() throws Exception {
		return (Integer) Phone.get("coinBalance");
	}

	/**
	 * Onto the quest map with the given coins, as after its first level won (node 2 open), the walker up to
	 * the shop node 2, and Select: the shop, past its first-visit notice, on its items page.
	 */
	static void toItems(int coins) throws Exception {
		Phone.toMainMenu();
		QuestTest.toMap();
		// Three open nodes in room 0 match a won first level, with node 2 open.
		Phone.set("coinBalance", coins);
		((int[]) Phone.get("roomOpenNodes"))[0] = 3;
		walk(-4, 1);
		walk(-1, 2);
		Phone.key(-5);
		Phone.waitFor("the first-visit notice", () -> Phone.state() == 2080);
		Phone.frames(10);
		Phone.key(-5);
		Phone.waitFor("the shop", () -> Phone.state() == 2064);
		Phone.frames(10);
		// Select on the hub's first row opens the items page (activeMenu 1).
		select();
		Phone.waitFor("the items page", () -> (Integer) Phone.get("activeMenu") == 1);
	}

	/** One step of the walker on the map, which ends on the node of that column. */
	private static void walk(int key, int column) throws Exception {
		QuestMapTest.walk(key);
		assertEquals("the walker's node", column, Phone.get("currentNode"));
	}

	@Test
	public void anItemBoughtWithCoinsIsUsedInALevel() throws Exception {
		toItems(50);
		int price = ((int[]) Phone.get("itemPrices"))[0];
		assertTrue("item 0 has a price", price > 0);
		select();
		assertEquals("the price is taken", 50 - price, coins());
		assertEquals("item 0 in the first slot", 1, slots()[0]);

		// Back to the hub, Back to the map, down to node 1 and into its level
		Phone.key(-7);
		Phone.key(-7);
		Phone.waitFor("the map", () -> Phone.state() == 2101);
		// Down from shop node 2 leads to node 1.
		walk(-2, 1);
		Phone.key(-5);
		Phone.waitFor("the level start", () -> Phone.state() == 2001);
		Phone.throughLevelTexts();
		// A left soft key of 66 is the items key, shown only once the level has started.
		Phone.waitFor("the items soft key", () -> (Integer) Phone.get("leftSoftKey") == 66);

		// the left soft key opens the item grid; the item of slot 0 sits above its centre
		Phone.key(-6);
		assertTrue("the item grid", (Boolean) Phone.get("choiceGridOpen"));
		// Up from the grid's centre reaches slot 0's item.
		Phone.key(-1);
		Phone.key(-5);
		assertFalse("the grid is closed", (Boolean) Phone.get("choiceGridOpen"));
		assertEquals("the slot is empty", 0, slots()[0]);
		assertEquals(0, Phone.get("heldItemCount"));
		// The item clears every red gem (colour 0), given up to 5 seconds.
		Phone.waitFor("no red gem left on the board", () -> Arrays.stream(Phone.board()).noneMatch(cell -> cell == 0), 5000);
	}
}
