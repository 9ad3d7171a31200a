import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The quest map's picture dialog (2149, code 1): up the first time the map opens, with its own label, then never again. */
public class QuestDialogTest {

	@Test
	public void theFirstEntryShowsTheMapDialogAndALaterEntryGoesStraightToTheMap() throws Exception {
		Phone.toMainMenu();
		Phone.toRow(1);
		Phone.key(-5);
		Phone.waitFor("the map's dialog", () -> Phone.state() == 2149);
		assertEquals("code 1", 1, Phone.get("confirmCode"));
		// Select is sent only once the dialog's page is ready (phaseStep 2).
		Phone.waitFor("its page ready", () -> (Integer) Phone.get("phaseStep") == 2);
		Phone.key(-5);
		String[] labels = (String[]) Phone.get("labels");
		// The laid-out text has one character before the label, so substring(1) is compared.
		assertEquals("its own label", labels[164], ((String) Phone.get("laidOutText")).substring(1));
		Phone.key(-5);
		Phone.waitFor("the map", () -> Phone.state() == 2101);
		assertEquals("the map's soft keys: OK", 22, Phone.get("leftSoftKey"));
		assertEquals("and Back", 5, Phone.get("rightSoftKey"));
		short[] table = (short[]) Phone.get("itemTable");
		// itemTable[1386 + group] is the frameImages slot of a frame group, here group 3. It stays
		// null until decoded.
		Phone.waitFor("the map's nodes drawn", () -> ((Object[]) Phone.get("frameImages"))[table[1386 + 3]] != null);

		// Back, Quit, Yes: the main menu; Quest again opens the map at once
		Phone.key(-7);
		Phone.toRow(9);
		Phone.key(-5);
		Phone.waitFor("the question", () -> (Boolean) Phone.get("confirmShowing"));
		Phone.key(-6);
		Phone.waitFor("the main menu", () -> Phone.state() == 1000 && Phone.page() == 0);
		Phone.toRow(1);
		Phone.key(-5);
		Phone.waitFor("the map", () -> Phone.state() == 2101);
		// Thirty frames give a dialog time to appear before the state is checked again.
		Phone.frames(30);
		assertEquals("no dialog the second time", 2101, Phone.state());
	}
}
