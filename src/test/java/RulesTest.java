/*
 * Tests the board rules by writing cells straight into the level's tile array and then calling the
 * game's own methods by name through Phone. The level is entered once and left at the pause menu,
 * and every test begins from an all-empty board. Rows are counted from the bottom: row r from the
 * bottom is stored as row 9 - r of ten rows of eight, so a cell's index is (9 - r) * 8 + column.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The board rules of a classic level, run on boards set up in a level held by the pause menu. */
public class RulesTest {

	/**
	 * Fetched once in the class setup; the tests write cells through this array and read them back
	 * through getCell.
	 */
	private static int[] board;

	@BeforeClass
	public static void pausedInALevel() throws Exception {
		Phone.toMainMenu();
		Phone.toClassicLevel();
		Phone.key(-7);
		Phone.waitFor("the pause menu", () -> Phone.page() == 2);
		board = (int[]) Phone.get("baseTiles");
	}

	@Before
	public void emptyBoard() {
		// -1 is an empty cell, so each test sees only the gems it sets itself.
		Arrays.fill(board, -1);
	}

	/** Sets cells from the bottom row up: each string is a row of 8, '.' empty, digits the gem colour. */
	private static void rows(String... bottomUp) {
		for (int r = 0; r < bottomUp.length; r++) {
			for (int c = 0; c < 8; c++) {
				char ch = bottomUp[r].charAt(c);
				// For example, the first string fills indices 72 to 79, with '.' giving -1 and '3'
				// giving 3.
				board[(9 - r) * 8 + c] = ch == '.' ? -1 : ch - '0';
			}
		}
	}

	private static int cell(int rowFromBottom, int column) throws Exception {
		return (Integer) Phone.callInts("getCell", (9 - rowFromBottom) * 8 + column);
	}

	private static int group(int rowFromBottom, int column) throws Exception {
		// Zeroed first so that the count read back holds only this fill.
		Phone.set("groupSize", 0);
		int index = (9 - rowFromBottom) * 8 + column;
		Phone.call("floodFill", index, cell(rowFromBottom, column), true);
		return (Integer) Phone.get("groupSize");
	}

	@Test
	public void aGroupJoinsSideBySideAndAboveButNotDiagonallyNorOverAnotherColour() throws Exception {
		rows("11122303",
			 "1..1....");
		assertEquals(4, group(0, 0));
		// Index 67 is row 1, column 3: a 1 that touches the group only at a corner.
		assertFalse("the diagonal gem", (Boolean) Phone.callInts("isMarked", 8 * 8 + 3));
		assertEquals("a pair", 2, group(0, 3));
		assertEquals("a single gem", 1, group(0, 7));
	}

	@Test
	public void clearedGemsLeaveTheBoardTheGemsAboveFallAndTheSidesCloseIn() throws Exception {
		rows("4..1....",
			 "...3....",
			 "...2....");
		// Marks the bottom 1 at index 75; gravity then drops the 3 and the 2 down by one.
		Phone.callInts("setMarked", 9 * 8 + 3);
		Phone.call("applyGravity");
		assertEquals(3, cell(0, 3));
		assertEquals(2, cell(1, 3));
		assertEquals(-1, cell(2, 3));
		assertEquals("one column nearer the middle", 4, cell(0, 1));
		assertEquals(-1, cell(0, 0));
	}

	@Test
	public void aRowComesInFromBelowUntilTheStackReachesTheTop() throws Exception {
		rows("12341234");
		int[] next = (int[]) Phone.get("nextBottomRow");
		Arrays.fill(next, 5);
		assertTrue((Boolean) Phone.call("pushRow", true));
		assertEquals("the old bottom row moved up", 1, cell(1, 0));
		assertEquals("the new row", 5, cell(0, 0));
		// Column 3 is filled to the top, so one more row would push a gem off the board.
		for (int row = 0; row < 10; row++) {
			board[row * 8 + 3] = 2;
		}
		assertFalse("a full column would be pushed off the top", (Boolean) Phone.call("pushRow", true));
	}

	@Test
	public void pointsGrowWithTheSizeOfTheGroup() throws Exception {
		Phone.set("pendingPoints", 0);
		Phone.callInts("addPointsFor", 3);
		int three = (Integer) Phone.get("pendingPoints");
		Phone.set("pendingPoints", 0);
		Phone.callInts("addPointsFor", 4);
		assertTrue("four gems score more than three", (Integer) Phone.get("pendingPoints") > three);
		int[] table = (int[]) Phone.get("pointsTable");
		Phone.set("pendingPoints", 0);
		Phone.callInts("addPointsFor", 53);
		assertEquals("past the table each gem adds 1000", table[49] + 2000, Phone.get("pendingPoints"));
	}

	@Test
	public void progressIsSavedAndLoaded() throws Exception {
		int[] best = (int[]) Phone.get("bestScores");
		int[] open = (int[]) Phone.get("stagesReached");
		best[2] = 12345;
		open[2] = 7;
		Phone.call("saveState");
		// Zeroed before the load, so the asserts pass only if loadState brings the saved values
		// back.
		best[2] = 0;
		open[2] = 0;
		Phone.call("loadState");
		assertEquals(12345, ((int[]) Phone.get("bestScores"))[2]);
		assertEquals(7, ((int[]) Phone.get("stagesReached"))[2]);
	}
}
