import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The map's rules: links, a shut gate, a switch, a chest that pays once, and the progress kept over a restart. */
public class QuestMapTest {

	/** The opened nodes of room 0 (blockRects[0]) set as a won first level and won boss would leave them. */
	private static void openRoom0(int nodes) throws Exception {
		((int[]) Phone.get("roomOpenNodes"))[0] = nodes;
	}

	/** One step of the walker: the key, then the walker at rest on its node. */
	static void walk(int key) throws Exception {
		Phone.key(key);
		// Five frames let the step begin first. Before the step starts, both offsets are still 0
		// and the wait would pass at once.
		Phone.frames(5);
		Phone.waitFor("the walker at rest", () -> (Integer) Phone.get("walkerOffsetX") == 0 && (Integer) Phone.get("walkerOffsetY") == 0
				&& !(Boolean) Phone.get("pickupsSpawning"));
		// More frames before the next key, so messages and pickups started on arrival can settle.
		Phone.frames(40);
	}

	@Test
	public void theWalkerFollowsTheLinksAShutGateRefusesUntilItsRoomIsWonAndASwitchIsThrown() throws Exception {
		Phone.toMainMenu();
		QuestTest.toMap();
		openRoom0(5);
		walk(-4);
		assertEquals("right from node 0 to node 1", 1, Phone.get("currentNode"));
		walk(-2);
		assertEquals("no link down", 1, Phone.get("currentNode"));
		walk(-4);
		assertEquals("on to the boss node", 3, Phone.get("currentNode"));
		// This is a bare key and not walk(), so the refusal is checked at once, with the prompt
		// still up.
		Phone.key(-4);
		assertEquals("the gate is shut", 3, Phone.get("currentNode"));
		// messagePanel[9] is -1 with no message, so any value above -1 means one is up.
		assertTrue("its prompt is up", ((int[]) Phone.get("messagePanel"))[9] > -1);
		Phone.key(-5);
		assertEquals("OK closes it", -1, ((int[]) Phone.get("messagePanel"))[9]);
		// A furthestRoom of 1 counts room 0 as won, which opens its gate.
		Phone.set("furthestRoom", 1);
		walk(-4);
		assertEquals("the gate of a won room lets the walker through", 4, Phone.get("currentNode"));
		walk(-2);
		assertEquals("down into room 1", 1, Phone.get("currentRoom"));
		assertEquals(0, Phone.get("currentNode"));

		// room 1's switch, over its second level, opens the classic variant 5
		((int[]) Phone.get("roomOpenNodes"))[1] = 3;
		// Left, then Up, onto the switch over room 1's second level.
		walk(-3);
		walk(-1);
		assertEquals("the switch is on", 1, Phone.get("room1Switch"));
		assertTrue("its message is up", ((int[]) Phone.get("messagePanel"))[9] > -1);
	}

	/**
	 * Run in a child JVM: "chest" opens the first chest, room 2's (node 12, above its second level), with rooms
	 * 0..2 open as won rooms leave them and the walker on room 2's first node; both print what the map keeps.
	 */
	public static void main(String[] args) throws Exception {
		Phone.toMainMenu();
		QuestTest.toMap();
		if (args[0].equals("chest")) {
			// Rooms 0 and 1 are won and room 2 is open, with the walker in room 2.
			Phone.set("furthestRoom", 2);
			((int[]) Phone.get("roomOpenNodes"))[1] = 5;
			((int[]) Phone.get("roomOpenNodes"))[2] = 3;
			Phone.set("currentRoom", 2);
			walk(-4);
		}
		// Both runs press Up from where the walker stands; in "again" that is the kept place, so
		// the same chest is tried a second time.
		walk(-1);
		Phone.waitFor("the chest paid out", () -> !(Boolean) Phone.get("pickupsSpawning"));
		// Sixty frames let the coin count settle before printing.
		Phone.frames(60);
		// Order: coins, chests opened in room 2, nodes open in room 2, room, node.
		System.out.println("MAP=" + Phone.get("coinBalance") + " " + ((int[]) Phone.get("roomChestsOpened"))[2] + " "
				+ ((int[]) Phone.get("roomOpenNodes"))[2] + " " + Phone.get("currentRoom") + " " + Phone.get("currentNode"));
		System.exit(0);
	}

	@Test
	public void aChestPaysOnceAndTheMapIsKeptOverARestart() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		assertEquals("50 coins, chest 2 open, 3 nodes open, in room 2 on node 11", "50 1 3 2 1", Phone.runChild(QuestMapTest.class, home, "chest").get("MAP"));
		// An identical line after the restart means the chest paid nothing more: coins stay at 50.
		assertEquals("the same after a restart, and the chest pays no more", "50 1 3 2 1", Phone.runChild(QuestMapTest.class, home, "again").get("MAP"));
	}
}
