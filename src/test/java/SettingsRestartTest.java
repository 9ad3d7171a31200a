import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** A setting changed in the options is there again when the game is started anew (a new JVM, stores in files). */
public class SettingsRestartTest {

	/** Run in a child JVM: "flip" flips the "Follow rows" option in the options menu; "show" prints it. */
	public static void main(String[] args) throws Exception {
		Phone.toMainMenu();
		// Fetched before the keys: the option writes into this same array, so settings[3] shows
		// the new Follow rows value.
		byte[] settings = (byte[]) Phone.get("saveData");
		if (args[0].equals("flip")) {
			// Down and Select open the options; two Downs reach Follow rows, and Select flips it.
			Phone.key(-2);
			Phone.key(-5);
			Phone.key(-2);
			Phone.key(-2);
			Phone.key(-5);
		}
		System.out.println("FOLLOW_ROWS=" + settings[3]);
		System.exit(0);
	}

	private static String run(File home, String what) throws Exception {
		return Phone.runChild(SettingsRestartTest.class, home, what).get("FOLLOW_ROWS");
	}

	@Test
	public void aChangedSettingIsKeptOverARestart() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		String before = run(home, "show");
		String flipped = run(home, "flip");
		// The value is 0 or 1, so 1 - before is the flipped one.
		assertEquals(String.valueOf(1 - Integer.parseInt(before)), flipped);
		assertEquals(flipped, run(home, "show"));
	}
}
