import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A classic level of the Rising variant, played with the phone's keys to a win, then the next one to a loss and retried. */
public class ClassicGameTest {

	@Test
	public void aLevelIsWonByClearingGroupsAndTheNextLostByWaiting() throws Exception {
		Phone.toMainMenu();
		Phone.toClassicLevel();
		assertEquals("variant 0, level 1", 0, Phone.get("difficulty"));
		// cellParam counts levels from 0: 0 for level 1 here, 1 for level 2 below.
		assertEquals(0, Phone.get("cellParam"));

		Phone.playLargestGroups();
		assertEquals("level cleared", 2003, Phone.state());
		assertTrue("groups were cleared for points", (Integer) Phone.get("currentScore") > 0);

		// OK shows the tally, the second OK starts level 2
		Phone.frames(10);
		Phone.key(-5);
		Phone.frames(10);
		Phone.key(-5);
		Phone.waitFor("level 2", () -> Phone.state() == 2001);
		assertEquals(1, Phone.get("cellParam"));
		Phone.throughLevelTexts();
		// Without picks the stack rises until it reaches the top, which may take over a minute.
		Phone.waitFor("the stack reaching the top", () -> Phone.state() == 2004, 90000);
		Phone.retry();
		assertEquals("the question is gone with its screen", -1, ((int[]) Phone.get("messagePanel"))[9]);
	}
}
