import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/** A setting changed in the options is there again when the game is started anew (a new JVM, stores in files). */
public class SettingsRestartTest {

	/** Run in a child JVM: "flip" flips the "Follow rows" option in the options menu; "show" prints it. */
	public static void main(String[] args) throws Exception {
		Phone.toMainMenu();
		byte[] settings = (byte[]) Phone.get("saveData");
		if (args[0].equals("flip")) {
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
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Duser.home=" + home, "-Dphone.rms=file",
				"-cp", System.getProperty("java.class.path"), "SettingsRestartTest", what).redirectErrorStream(true).start();
		String line;
		String value = null;
		try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			while ((line = out.readLine()) != null) {
				if (line.startsWith("FOLLOW_ROWS=")) {
					value = line.substring(12);
				}
			}
		}
		p.waitFor();
		return value;
	}

	@Test
	public void aChangedSettingIsKeptOverARestart() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		String before = run(home, "show");
		String flipped = run(home, "flip");
		assertEquals(String.valueOf(1 - Integer.parseInt(before)), flipped);
		assertEquals(flipped, run(home, "show"));
	}
}
