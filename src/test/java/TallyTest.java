import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The result of a won level counts its numbers up on the panel's clock with no key pressed; OK then moves on. */
public class TallyTest {

	private static int clock() throws Exception {
		return ((int[]) Phone.get("messagePanel"))[12];
	}

	/** Puzzle stage 1, begun: greens first, then the reds that closed up; two moves win it. */
	static void winPuzzleStage1() throws Exception {
		// Five Down reach the bottom row, where the first Select takes the greens.
		for (int i = 0; i < 5; i++) {
			Phone.key(-2);
		}
		for (int i = 1; i <= 2; i++) {
			Phone.key(-5);
			// This is an effectively final copy of i for the lambda.
			int moves = i;
			Phone.waitFor("move " + i, () -> (Integer) Phone.get("acceptedMoves") == moves);
			// Each move must be accepted and the board at rest before the next Select, or the key
			// lands mid-animation.
			Phone.waitFor("the board at rest", () -> !(Boolean) Phone.get("clearActive") && !(Boolean) Phone.get("activationWaiting")
					&& (Integer) Phone.get("bounceOffset") == 0 && (Integer) Phone.get("lowerBounceOffset") == 0);
		}
		// The win may take a while to show, so this wait allows up to 30 seconds.
		Phone.waitFor("the result", () -> Phone.state() == 2003, 30000);
	}

	@Test
	public void theTallyCountsUpByItselfAndOkThenGoesOn() throws Exception {
		Phone.toMainMenu();
		Phone.toClassicLevel(2);
		winPuzzleStage1();
		int end = (Integer) Phone.get("tallyDuration");
		// Right after the win, the panel's clock is still short of tallyDuration.
		assertTrue("the tally starts counting", clock() < end);
		// 4096 means whole. The score's span on the clock is (200, 1800) and the moves' is (2000,
		// 500).
		assertTrue("the score is not shown whole yet", (Integer) Phone.callInts("fractionOfSpan", 200, 1800) < 4096);

		Phone.waitFor("the tally at its end", () -> clock() >= end, 10000);
		assertEquals("the score shown whole", 4096, Phone.callInts("fractionOfSpan", 200, 1800));
		assertEquals("the moves shown whole", 4096, Phone.callInts("fractionOfSpan", 2000, 500));
		assertEquals("still the result", 2003, Phone.state());

		Phone.key(-5);
		Phone.waitFor("stage 2", () -> Phone.state() == 2001);
	}
}
