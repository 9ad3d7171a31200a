import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

/**
 * Classic progress and the notices seen are kept in "col" over a restart (a new JVM, stores in files), and
 * "Reset progress" clears the progress for good.
 */
public class ProgressRestartTest {

	/**
	 * Run in a child JVM: "rising" starts Rising stage 1, "win" wins Puzzle stage 1, "reset" resets progress,
	 * "show" only starts; each prints the progress before and after and the notices seen.
	 */
	public static void main(String[] args) throws Exception {
		// The child always exits with status 0, even when play throws, so the parent gets whatever
		// lines were printed; exit also ends the JVM whatever threads the game still runs.
		try {
			play(args[0]);
		} finally {
			System.exit(0);
		}
	}

	private static void play(String what) throws Exception {
		Phone.toMainMenu();
		// This is read before any key, so KEPT is what the previous run left in the store.
		String kept = progress();
		StringBuffer notices = new StringBuffer();
		if (what.equals("reset")) {
			// Options, down to "Reset progress", then Yes to its question
			Phone.key(-2);
			Phone.key(-5);
			Phone.waitFor("the options", () -> Phone.page() == 1);
			for (int i = 0; i < 5; i++) {
				Phone.key(-2);
			}
			Phone.key(-5);
			Phone.waitFor("the question", () -> (Boolean) Phone.get("confirmShowing"));
			Phone.key(-6);
			Phone.frames(10);
		} else if (!what.equals("show")) {
			// Puzzle is variant 2, the index progress() reads; 0 starts Rising.
			Phone.toLevelStart(what.equals("win") ? 2 : 0);
			// through the level text and the notices, noting each notice once
			while (!(Phone.state() == 2002 && (Boolean) Phone.get("boardLive"))) {
				// A notice stays up over several passes of this loop, so an id equal to the last
				// one noted is not appended again.
				if (Phone.state() == 2080 && !notices.toString().endsWith(" " + Phone.get("unlockedId"))) {
					notices.append(" " + Phone.get("unlockedId"));
				}
				// Select only steps through texts and notices; on the board itself the loop just
				// waits for boardLive.
				if (Phone.state() != 2002) {
					Phone.key(-5);
				}
				Phone.frames(10);
			}
			if (what.equals("win")) {
				TallyTest.winPuzzleStage1();
			}
		}
		System.out.println("KEPT=" + kept);
		System.out.println("NOTICES=" + notices);
		System.out.println("NOW=" + progress());
	}

	/** Stages open in the Puzzle variant, its best score and the variants completed. */
	private static String progress() throws Exception {
		return ((int[]) Phone.get("stagesReached"))[2] + " " + ((int[]) Phone.get("bestScores"))[2] + " " + Phone.get("completedVariants");
	}

	private static Map<String, String> run(File home, String what) throws Exception {
		return Phone.runChild(ProgressRestartTest.class, home, what);
	}

	@Test
	public void progressAndNoticesAreKeptOverARestartAndResetClearsThem() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		// Each notice is appended with a leading space, so notices 0 and 1 read " 0 1".
		assertEquals("first game, first game of Rising", " 0 1", run(home, "rising").get("NOTICES"));
		Map<String, String> won = run(home, "win");
		// Playing Rising leaves Puzzle's stages, best score and completed variants at 0.
		assertEquals("a new game", "0 0 0", won.get("KEPT"));
		assertEquals("only first game of Puzzle", " 3", won.get("NOTICES"));
		assertEquals("stage 2 open", "1", won.get("NOW").split(" ")[0]);

		Map<String, String> reset = run(home, "reset");
		// The reset run reads before resetting, so it sees exactly what the win run saved.
		assertEquals("the progress kept", won.get("NOW"), reset.get("KEPT"));
		assertEquals("cleared after its question", "0 0 0", reset.get("NOW"));
		assertEquals("still cleared after a restart", "0 0 0", run(home, "show").get("KEPT"));
	}
}
