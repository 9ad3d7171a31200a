import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The duel against the phone (quest boss 5), from its node on the quest map to its end, and what it counts on the map. */
public class BossDuelTest {

	/** Saved progress of a player who stands on a boss node with its room open; then Quest, and select on the node. */
	static void toBossLevel(int room, int col) throws Exception {
		// The room must count as reached, with the node open, before select on the map starts the
		// level.
		Phone.set("furthestRoom", room);
		((int[]) Phone.get("roomOpenNodes"))[room] = col + 1;
		Phone.set("currentRoom", room);
		Phone.set("currentNode", col);
		QuestTest.toMap();
		Phone.key(-5);
		Phone.waitFor("the boss level", () -> Phone.state() == 2001);
	}

	/**
	 * The player may pick only while it is not the phone's turn, the board is live and the round
	 * goes on.
	 */
	static boolean playersTurn() throws Exception {
		return !(Boolean) Phone.get("bossTurn") && (Boolean) Phone.get("boardLive") && !(Boolean) Phone.get("roundOver");
	}

	static boolean popupUp(int label) throws Exception {
		TextPopup[] popups = (TextPopup[]) Phone.get("popupSlots");
		// Only the first popupCount slots are in use.
		for (int i = 0; i < (Integer) Phone.get("popupCount"); i++) {
			if (popups[i].textIndex == label) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void thePhonesTurnsTakeTheLargestGroupAndTheTugEndsTheDuel() throws Exception {
		Phone.toMainMenu();
		int coins = (Integer) Phone.get("coinBalance");
		toBossLevel(4, 2);
		assertEquals("the duel", 5, Phone.get("stageIndex"));
		assertEquals("played in turns", 1, Phone.get("difficulty"));
		Phone.throughLevelTexts();
		assertEquals("on the 8x8 board", 64, Phone.call("boardCellCount"));

		// the player's three moves pull the tug the player's way (the phone may begin pulling back at once after the
		// third, so the furthest pull is kept); then the phone's turn is announced
		int pulled = 0;
		while (playersTurn()) {
			// Each pick waits for clears to end and a few more frames, so it reads a settled
			// board.
			Phone.waitFor("the board at rest", () -> !(Boolean) Phone.get("clearActive"));
			Phone.frames(5);
			Phone.pick(Phone.largest(Phone.board()));
			pulled = Math.max(pulled, (Integer) Phone.get("duelScore"));
			Phone.frames(10);
		}
		Phone.waitFor("the phone's turn", () -> (Boolean) Phone.get("bossTurn"));
		assertTrue("its popup", popupUp(192));
		assertTrue("the player's points pulled the tug", pulled > 0);

		// the third move of a phone's turn goes for the largest group (checked on a board at rest as it picks)
		boolean seen = false;
		// A third move may come while the board still moves, so up to six phone turns are watched.
		for (int turn = 0; turn < 6 && !seen; turn++) {
			int[] before = Phone.board();
			while ((Boolean) Phone.get("bossTurn")) {
				int[] now = Phone.board();
				// acceptedMoves % 3 == 2 marks the third move of a turn and cpuMoveStep 1 the pick
				// itself. The board must match the previous poll, so the check sees the board the
				// phone picked from.
				if ((Integer) Phone.get("acceptedMoves") % 3 == 2 && (Integer) Phone.get("cpuMoveStep") == 1) {
					if (Arrays.equals(before, now) && !(Boolean) Phone.get("clearActive")) {
						int target = (Integer) Phone.get("phoneTargetCell");
						assertEquals("the phone's pick is a largest group", Phone.group(now, Phone.largest(now)), Phone.group(now, target));
						seen = true;
					}
					Phone.waitFor("the player's turn", () -> !(Boolean) Phone.get("bossTurn"), 30000);
					break;
				}
				before = now;
				Thread.sleep(5);
			}
			if (turn == 0) {
				assertTrue("its popup", popupUp(193));
				assertTrue("the phone's points pulled the tug back", (Integer) Phone.get("duelScore") < pulled);
			}
			Phone.waitFor("the player's turn", BossDuelTest::playersTurn, 30000);
			while (!seen && playersTurn()) {
				Phone.pick(Phone.largest(Phone.board()));
				Phone.frames(10);
			}
		}
		assertTrue("a third move picked on a board at rest", seen);

		// a full duel takes hundreds of moves: the tug is set near the player's end, and the next move ends it
		Phone.set("duelScore", 4990);
		Phone.pick(Phone.largest(Phone.board()));
		Phone.waitFor("the end of the duel", () -> Phone.state() == 2003, 20000);
		assertEquals("the tug stops at its end", 5000, Phone.get("duelScore"));
		long end = System.currentTimeMillis() + 20000;
		// Select is repeated until the result screens give way, for at most 20 s.
		while (Phone.state() == 2003 && System.currentTimeMillis() < end) {
			Phone.frames(10);
			Phone.key(-5);
		}
		Phone.waitFor("the map again", () -> Phone.state() == 2101);
		assertEquals("the duel pays 5 + 5 * 5 coins", coins + 30, Phone.get("coinBalance"));
		assertEquals("the room behind it is open", 5, Phone.get("furthestRoom"));
	}
}
