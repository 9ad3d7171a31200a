import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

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
		try {
			play(args[0]);
		} finally {
			System.exit(0);
		}
	}

	private static void play(String what) throws Exception {
		Phone.toMainMenu();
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
			Phone.waitFor("the question", () -> (Boolean) Phone.get("hasGameOver"));
			Phone.key(-6);
			Phone.frames(10);
		} else if (!what.equals("show")) {
			TallyTest.toVariant(what.equals("win") ? 2 : 0);
			// through the level text and the notices, noting each notice once
			while (!(Phone.state() == 2002 && (Boolean) Phone.get("bridgeOpen"))) {
				if (Phone.state() == 2080 && !notices.toString().endsWith(" " + Phone.get("difficulty2"))) {
					notices.append(" " + Phone.get("difficulty2"));
				}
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
		return ((int[]) Phone.get("cursorPath"))[2] + " " + ((int[]) Phone.get("bestScores"))[2] + " " + Phone.get("scoreBonus");
	}

	/** The KEPT, NOTICES and NOW lines of one run. */
	private static String[] run(File home, String what) throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Duser.home=" + home, "-Dphone.rms=file",
				"-cp", System.getProperty("java.class.path"), "ProgressRestartTest", what).redirectErrorStream(true).start();
		String[] out = new String[3];
		String line;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			while ((line = in.readLine()) != null) {
				if (line.startsWith("KEPT=")) {
					out[0] = line.substring(5);
				} else if (line.startsWith("NOTICES=")) {
					out[1] = line.substring(8);
				} else if (line.startsWith("NOW=")) {
					out[2] = line.substring(4);
				}
			}
		}
		p.waitFor();
		return out;
	}

	@Test
	public void progressAndNoticesAreKeptOverARestartAndResetClearsThem() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		assertEquals("first game, first game of Rising", " 0 1", run(home, "rising")[1]);
		String[] won = run(home, "win");
		assertEquals("a new game", "0 0 0", won[0]);
		assertEquals("only first game of Puzzle", " 3", won[1]);
		assertEquals("stage 2 open", "1", won[2].split(" ")[0]);

		String[] reset = run(home, "reset");
		assertEquals("the progress kept", won[2], reset[0]);
		assertEquals("cleared after its question", "0 0 0", reset[2]);
		assertEquals("still cleared after a restart", "0 0 0", run(home, "show")[0]);
	}
}
