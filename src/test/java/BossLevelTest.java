import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quest boss 2 from its node on the map: its visitor drops gems into a column, the level is lost, and a retry starts it afresh. */
public class BossLevelTest {

	/** The gems on the board less the eight of every row pushed in so far, read while no row comes in. */
	static int gemsBesideRows() throws Exception {
		// A row pushed in adds 8 gems and lowers rowsRemaining by one, so the sum stays the same.
		// The count is taken again if a row came in while it ran.
		while (true) {
			int rows = (Integer) Phone.get("rowsRemaining");
			int n = 0;
			// 80 cells, 10 rows of 8; -1 is an empty cell.
			for (int i = 0; i < 80; i++) {
				if ((Integer) Phone.callInts("getCell", i) > -1) {
					n++;
				}
			}
			if (rows == (Integer) Phone.get("rowsRemaining")) {
				return n + 8 * rows;
			}
		}
	}

	@Test
	public void theVisitorDropsGemsIntoAColumnAndTheIdleLevelIsLost() throws Exception {
		Phone.toMainMenu();
		int coins = (Integer) Phone.get("coinBalance");
		BossDuelTest.toBossLevel(1, 3);
		assertEquals("boss 2", 2, Phone.get("stageIndex"));
		Phone.throughLevelTexts();
		// 83 * 15 = 1245.
		assertEquals("its level block", 83 * 15, Phone.get("levelParamBase"));
		assertEquals("on the 10-row board", 80, Phone.call("boardCellCount"));

		// the visitor comes to the lowest stack and drops its three to six gems there, one by one,
		// until they are out or the column is full (which ends the level)
		Phone.waitFor("the visitor on its way", () -> (Boolean) Phone.get("visitorActive"), 20000);
		int before = gemsBesideRows();
		Phone.waitFor("its first drop", () -> (Boolean) Phone.get("visitorArrived"), 20000);
		Phone.waitFor("its last drop", () -> (Integer) Phone.get("visitorDropsLeft") == 0 || (Boolean) Phone.get("roundOver"), 5000);
		int dropped = gemsBesideRows() - before;
		// At least one gem, and no more than the visitor carried, because a full column stops its
		// drops early.
		assertTrue("its gems are on the board: " + dropped, dropped > 0 && dropped <= (Integer) Phone.get("visitorDropTotal"));

		// nobody clears a group: the stack (or the visitor's column) reaches the top and the level is lost
		Phone.waitFor("the end", () -> Phone.state() == 2004 || Phone.state() == 2003, 60000);
		assertEquals("level lost", 2004, Phone.state());
		Phone.retry();
		// The retry resets the visitor's clock and sends it away.
		assertEquals("the visitor starts afresh", 0, Phone.get("visitorCycleTime"));
		assertFalse((Boolean) Phone.get("visitorActive"));
		assertEquals("a lost boss pays nothing", coins, Phone.get("coinBalance"));
		assertEquals("and opens nothing", 1, Phone.get("furthestRoom"));
	}
}
