/*
 * Drives the menu by key codes: down and select open Options, two more downs and select flip its
 * third row, then back and down to Help, which must be a laid-out text page.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

	@Test
	public void opensOptionsChangesAToggleAndReadsHelp() throws Exception {
		Phone.toMainMenu();
		Phone.key(-2);
		Phone.key(-5);
		assertEquals("options page", 1, Phone.page());
		// Two downs from the top row land on the third row, item 3, the toggle flipped below.
		assertArrayEquals(new int[] {2, 6, 3, 4, 15, 23}, Phone.rows());
		byte[] settings = (byte[]) Phone.get("saveData");
		// This is the game's live array, so the same byte read after select shows the flip.
		byte followRows = settings[3];
		Phone.key(-2);
		Phone.key(-2);
		Phone.key(-5);
		assertEquals("Follow rows flipped", 1 - followRows, settings[3]);

		Phone.key(-7);
		assertEquals("back on the main menu", 0, Phone.page());
		Phone.key(-2);
		Phone.key(-5);
		assertEquals("help page", 3, Phone.page());
		assertEquals("a text page", 1, Phone.get("pageLayout"));
		assertTrue("the help text is laid out", (Boolean) Phone.get("layoutReady"));
	}
}
