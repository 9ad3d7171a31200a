import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Puzzle stage 1 (a preset board, bottom row red red red green green green red red, two moves allowed): greens
 * first lets the reds close up into one group and wins; reds first leaves two reds and loses.
 */
public class PuzzleTest {

	private static void keys(int code, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			Phone.key(code);
		}
	}

	private static void select() throws Exception {
		Phone.key(-5);
		// Ten more frames after the clear ends, so the next key lands on a settled board.
		Phone.waitFor("the board at rest", () -> !(Boolean) Phone.get("clearActive"));
		Phone.frames(10);
	}

	@Test
	public void theWrongOrderLosesAndTheRightOneWins() throws Exception {
		Phone.toMainMenu();
		Phone.toClassicLevel(2);
		assertEquals(2, Phone.get("difficulty"));
		int reached = ((int[]) Phone.get("stagesReached"))[2];
		// Five Down reach the bottom row on a green, and three Left reach the left reds.
		keys(-2, 5);
		keys(-3, 3);
		select();
		// Three Right lead back to the greens. With both moves used, the two right reds stay.
		keys(-4, 3);
		select();
		Phone.waitFor("the result", () -> Phone.state() == 2003 || Phone.state() == 2004);
		assertEquals("two reds left and no move", 2004, Phone.state());
		// A lost stage leaves the open count as it was before the stage.
		assertEquals("a lost stage opens no next one", reached, ((int[]) Phone.get("stagesReached"))[2]);

		Phone.retry();
		Phone.throughLevelTexts();
		keys(-2, 5);
		// The same cell is selected twice: first the greens, then the reds that closed up under
		// the cursor.
		select();
		select();
		Phone.waitFor("the result", () -> Phone.state() == 2003 || Phone.state() == 2004);
		assertEquals("cleared in two moves", 2003, Phone.state());
		assertEquals("a won stage opens the next", (Integer) Phone.get("cellParam") + 1, ((int[]) Phone.get("stagesReached"))[2]);
	}
}
