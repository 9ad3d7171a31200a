import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * The cards screen (Awards, 2144): the "Board clear" card is dark, is earned in a
 * level, and shows lit once the game is started again (the way back to the main menu is a new start; a won level
 * keeps the progress in "col"). Each part runs in its own JVM with the record stores in files.
 */
public class ExtrasCardTest {

	/**
	 * Both the card's index and its bit in earnedBonusBits.
	 */
	private static final int BOARD_CLEAR = 3;

	/** From the main menu to Awards (item 24), the carousel turned to the card: the text the card shows. */
	private static String cardText(int card) throws Exception {
		Phone.toRow(24);
		Phone.key(-5);
		Phone.waitFor("the cards", () -> Phone.state() == 2144);
		// a held key repeats, so each step waits for the carousel to rest
		while ((Integer) Phone.get("levelFocus") != card) {
			Phone.key(-4);
			Phone.frames(15);
		}
		Phone.waitFor("the card's text", () -> (Integer) Phone.get("levelSelection") == card);
		String text = (String) Phone.get("laidOutText");
		Phone.key(-7);
		Phone.waitFor("the main menu", () -> Phone.state() == 1000 && Phone.page() == 0);
		return text;
	}

	/** Run in a child JVM: "earn" shows the card, then earns it in a level and wins the level; "show" shows it. */
	public static void main(String[] args) throws Exception {
		Phone.toMainMenu();
		String[] labels = (String[]) Phone.get("labels");
		String text = cardText(BOARD_CLEAR);
		// Label 104 + card is the lit text and 114 + card the dark one. Any other text is printed
		// as it stands, so a failure shows it.
		System.out.println("CARD=" + (text.equals(labels[104 + BOARD_CLEAR]) ? "lit" : text.equals(labels[114 + BOARD_CLEAR]) ? "dark" : text));
		if (args[0].equals("earn")) {
			// in a level, held by the pause menu: the board down to one group of three, in the cursor's column
			Phone.toRow(13);
			Phone.toClassicLevel();
			Phone.key(-7);
			Phone.waitFor("the pause menu", () -> Phone.page() == 2);
			int[] board = (int[]) Phone.get("baseTiles");
			// The cap of 5 keeps the group, columns column to column + 2 of row 9, inside that row
			// while it still holds the cursor's column.
			int column = Math.min((Integer) Phone.get("boardCursorCol"), 5);
			// With every other cell empty, clearing the group clears the board.
			Arrays.fill(board, -1);
			Arrays.fill(board, 9 * 8 + column, 9 * 8 + column + 3, 0);
			Phone.key(-5);
			Phone.waitFor("play", () -> (Boolean) Phone.get("inGame"));
			while ((Integer) Phone.get("boardCursorRow") < 9) {
				Phone.key(-2);
			}
			Phone.key(-5);
			Phone.waitFor("the board at rest", () -> !(Boolean) Phone.get("clearActive"));
			System.out.println("EARNED=" + ((Integer) Phone.get("earnedBonusBits") >> BOARD_CLEAR & 1));
			// on to a won level, as the classic game test plays it
			Phone.playLargestGroups();
			Phone.waitFor("the level won, which saves the progress", () -> Phone.state() == 2003);
		}
		// The child ends here at once, so runChild's read of its output returns.
		System.exit(0);
	}

	@Test
	public void aCardIsDarkUntilItsBonusIsEarnedInPlay() throws Exception {
		// A new home for each test, shared by both runs, so the second run sees only what the
		// first one saved.
		File home = Files.createTempDirectory("phone").toFile();
		Map<String, String> earn = Phone.runChild(ExtrasCardTest.class, home, "earn");
		assertEquals("dark", earn.get("CARD"));
		assertEquals("earned in the level", "1", earn.get("EARNED"));
		assertEquals("lit", Phone.runChild(ExtrasCardTest.class, home, "show").get("CARD"));
	}
}
