import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsThroughTheSoundQuestionAndSplashToTheMainMenu() throws Exception {
		Phone.toMainMenu();
		assertEquals(1000, Phone.state());
		assertArrayEquals(new int[] {13, 16, 17, 1, 24, 26, 5}, Phone.rows());

		// Play opens the variant map with the frame groups it loads (2, 4, 5, 6, 24) decoded
		Phone.key(-5);
		Phone.waitFor("the variant map", () -> Phone.state() == 2096);
		Phone.waitFor("the frame groups of the map", () -> {
			Object[] frames = (Object[]) Phone.get("frameImages");
			short[] table = (short[]) Phone.get("itemTable");
			for (int group : new int[] {2, 4, 5, 6, 24}) {
				// itemTable[1386 + group] is the frameImages slot of a group, and it is null until
				// decoded.
				if (frames[table[1386 + group]] == null) {
					return false;
				}
			}
			return true;
		});
		assertEquals(0, chosen());
		int cameraAtFirst = camera();

		// Right steps to the next variant and the camera goes after it, Left back; Left from the first wraps to the last
		Phone.key(-4);
		Phone.key(-4);
		Phone.waitFor("variant 2", () -> chosen() == 2);
		Phone.waitFor("the camera over variant 2", () -> camera() != cameraAtFirst);
		Phone.key(-3);
		Phone.key(-3);
		Phone.waitFor("variant 0", () -> chosen() == 0);
		Phone.waitFor("the camera back over variant 0", () -> camera() == cameraAtFirst);
		// Left from variant 0 wraps to 6, the last of the seven.
		Phone.key(-3);
		Phone.waitFor("variant 6", () -> chosen() == 6);
		assertTrue("the last variant's place lies below the first", camera() < cameraAtFirst);

		// Back leaves the map for the main menu
		Phone.key(-7);
		Phone.waitFor("the main menu again", () -> Phone.state() == 1000 && Phone.page() == 0);
	}

	/** The variant the map has chosen: the marked place, when it is also the variant Select would play (else -1). */
	private static int chosen() throws Exception {
		int place = (Integer) Phone.get("currentMenuIndex");
		// While the mark and the variant to play differ, -1 keeps the waits on chosen() from
		// passing early.
		return place == (Integer) Phone.get("difficulty") ? place : -1;
	}

	/** The settled camera's vertical position on the map, in pixels. */
	private static int camera() throws Exception {
		Phone.frames(20);
		// cameraY has 12 fraction bits, so 8192 >> 12 is pixel 2. The 20 frames before let the
		// camera settle.
		return (Integer) Phone.get("cameraY") >> 12;
	}
}
