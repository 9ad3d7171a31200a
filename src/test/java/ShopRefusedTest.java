import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The quest shop refuses an item with no free slot or too few coins, and takes nothing for it. */
public class ShopRefusedTest {

	@Test
	public void aPurchaseIsRefusedWithTooFewCoinsOrNoFreeSlot() throws Exception {
		ShopTest.toItems(100);
		int price = ((int[]) Phone.get("itemPrices"))[0];
		// Four buys at one price each fill the four slots there are without the upgrade.
		for (int i = 0; i < 4; i++) {
			ShopTest.select();
		}
		assertArrayEquals("four slots filled", new int[] {1, 1, 1, 1, 0, 0, 0, 0}, ShopTest.slots());
		ShopTest.select();
		// A refused buy takes nothing, so the balance stays at 100 - 4 × price.
		assertEquals("no fifth slot without the upgrade", 100 - 4 * price, ShopTest.coins());
		assertEquals(0, ShopTest.slots()[4]);

		// with the upgrade of eight slots there is room, but too few coins now
		((int[]) Phone.get("ownedUpgrades"))[0] = 1;
		// One coin short of the price.
		Phone.set("coinBalance", price - 1);
		ShopTest.select();
		assertEquals("too few coins", price - 1, ShopTest.coins());
		assertEquals(0, ShopTest.slots()[4]);
		// Exactly the price is enough.
		Phone.set("coinBalance", price);
		ShopTest.select();
		assertEquals("a fifth slot", 1, ShopTest.slots()[4]);
	}
}
