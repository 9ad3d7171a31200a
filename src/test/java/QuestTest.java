import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The quest from the main menu: onto the map, its first level won, and back on the map with coins and the next node open. */
public class QuestTest {

	/** From the main menu: Quest (item 1); the map's picture dialog, up the first time, is closed with OK. */
	static void toMap() throws Exception {
		Phone.toRow(1);
		Phone.key(-5);
		Phone.waitFor("the quest map or its dialog", () -> Phone.state() == 2101 || Phone.state() == 2149);
		// The page needs time before OK takes effect, so OK is pressed every 30 frames until the
		// dialog is gone.
		while (Phone.state() == 2149) {
			Phone.frames(30);
			Phone.key(-5);
		}
		// State 2101 alone is not enough; the map's rooms must be shown too.
		Phone.waitFor("the quest map", () -> Phone.state() == 2101 && (Integer) Phone.get("mapRoomsShown") >= 0);
		Phone.frames(30);
	}

	@Test
	public void aWonQuestLevelPaysCoinsAndOpensTheNextNode() throws Exception {
		Phone.toMainMenu();
		toMap();
		assertEquals(2, Phone.get("gameMode"));
		assertFalse("node 1 is shut", (Boolean) Phone.callInts("isNodeOpen", 1));
		Phone.key(-4);
		Phone.frames(20);
		// A Right toward shut node 1 leaves the walker on node 0.
		assertEquals("the walker cannot go on to a shut node", 0, Phone.get("currentNode"));

		Phone.key(-5);
		Phone.waitFor("the level start", () -> Phone.state() == 2001);
		Phone.throughLevelTexts();
		Phone.playLargestGroups();
		assertEquals("level won", 2003, Phone.state());
		// The loop is bounded at 20 seconds. If the result screen never leaves, the waitFor below
		// fails with its own message.
		long end = System.currentTimeMillis() + 20000;
		while (Phone.state() == 2003 && System.currentTimeMillis() < end) {
			Phone.frames(10);
			Phone.key(-5);
		}
		Phone.waitFor("the map again", () -> Phone.state() == 2101);
		// The balance starts at 0, so 5 is exactly one level node's pay.
		assertEquals("a level node pays 5 coins", 5, Phone.get("coinBalance"));
		assertTrue("node 1 is open", (Boolean) Phone.callInts("isNodeOpen", 1));
		// The banner counts up over frames, so 20 frames pass before its value is compared.
		Phone.frames(20);
		assertEquals("the map's coin banner counts up to the balance", 5, Phone.get("displayedCoins"));
		Phone.key(-4);
		Phone.waitFor("the walker on node 1", () -> (Integer) Phone.get("currentNode") == 1);
	}
}
