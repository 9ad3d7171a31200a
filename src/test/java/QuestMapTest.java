import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/** The map's rules: links, a shut gate, a switch, a chest that pays once, and the progress kept over a restart. */
public class QuestMapTest {

	/** The opened nodes of room 0 (blockRects[0]) set as a won first level and won boss would leave them. */
	private static void openRoom0(int nodes) throws Exception {
		((int[]) Phone.get("blockRects"))[0] = nodes;
	}

	private static void walk(int key) throws Exception {
		Phone.key(key);
		Phone.frames(5);
		Phone.waitFor("the walker at rest", () -> (Integer) Phone.get("flashA") == 0 && (Integer) Phone.get("flashB") == 0
				&& !(Boolean) Phone.get("isMoving"));
		Phone.frames(40);
	}

	@Test
	public void theWalkerFollowsTheLinksAShutGateRefusesUntilItsRoomIsWonAndASwitchIsThrown() throws Exception {
		Phone.toMainMenu();
		QuestTest.toMap();
		openRoom0(5);
		walk(-4);
		assertEquals("right from node 0 to node 1", 1, Phone.get("currentCol"));
		walk(-2);
		assertEquals("no link down", 1, Phone.get("currentCol"));
		walk(-4);
		assertEquals("on to the boss node", 3, Phone.get("currentCol"));
		Phone.key(-4);
		assertEquals("the gate is shut", 3, Phone.get("currentCol"));
		assertTrue("its prompt is up", ((int[]) Phone.get("blockColors2"))[9] > -1);
		Phone.key(-5);
		assertEquals("OK closes it", -1, ((int[]) Phone.get("blockColors2"))[9]);
		Phone.set("cursorX2", 1);
		walk(-4);
		assertEquals("the gate of a won room lets the walker through", 4, Phone.get("currentCol"));
		walk(-2);
		assertEquals("down into room 1", 1, Phone.get("currentRoom"));
		assertEquals(0, Phone.get("currentCol"));

		// room 1's switch, over its second level, opens the classic variant 5
		((int[]) Phone.get("blockRects"))[1] = 3;
		walk(-3);
		walk(-1);
		assertEquals("the switch is on", 1, Phone.get("hasFlagA"));
		assertTrue("its message is up", ((int[]) Phone.get("blockColors2"))[9] > -1);
	}

	/** Run in a child JVM: "chest" opens the chest of room 0 on the map; both print what the map keeps. */
	public static void main(String[] args) throws Exception {
		Phone.toMainMenu();
		QuestTest.toMap();
		if (args[0].equals("chest")) {
			openRoom0(3);
			walk(-4);
			walk(-1);
		} else {
			walk(-1);
		}
		Phone.frames(60);
		System.out.println("MAP=" + Phone.get("coinBalance") + " " + ((int[]) Phone.get("blockPoints"))[0] + " "
				+ ((int[]) Phone.get("blockRects"))[0] + " " + Phone.get("currentCol"));
		System.exit(0);
	}

	private static String run(File home, String what) throws Exception {
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Duser.home=" + home, "-Dphone.rms=file",
				"-cp", System.getProperty("java.class.path"), "QuestMapTest", what).redirectErrorStream(true).start();
		String line;
		String value = null;
		try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			while ((line = out.readLine()) != null) {
				if (line.startsWith("MAP=")) {
					value = line.substring(4);
				}
			}
		}
		p.waitFor();
		return value;
	}

	@Test
	public void aChestPaysOnceAndTheMapIsKeptOverARestart() throws Exception {
		File home = Files.createTempDirectory("phone").toFile();
		assertEquals("25 coins, chest 0 open, 3 nodes open, on node 1", "25 1 3 1", run(home, "chest"));
		assertEquals("the same after a restart, and the chest pays no more", "25 1 3 1", run(home, "again"));
	}
}
