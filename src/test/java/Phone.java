import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet on a headless MicroEmulator (record stores in memory) and drives GameScreen through
 * its own key and pointer methods; reads what the game shows or keeps through its fields.
 */
final class Phone {

	/**
	 * The emulator starts once per JVM, and later tests go on with the same running game.
	 */
	private static boolean started;

	/** Record stores in memory, or kept in files under user.home with -Dphone.rms=file. */
	static synchronized void start() throws Exception {
		if (!started) {
			started = true;
			// --rms chooses memory or file record stores; phone.rms defaults to memory.
			Headless.main(new String[] {"--usesystemclassloader", "--device", "phone/device.xml", "--rms",
					System.getProperty("phone.rms", "memory"), "GameMidlet"});
		}
		waitFor("the game screen", () -> get("instance") != null);
	}

	/** Starts the game, says no to sound and leaves the splash: the main menu is up. */
	static void toMainMenu() throws Exception {
		start();
		waitFor("the sound question", () -> (Boolean) get("confirmShowing"));
		// the game clears its key queue right after it puts the question up
		frames(10);
		key(-7);
		waitFor("the splash", () -> !(Boolean) get("confirmShowing"));
		frames(10);
		key(-5);
		waitFor("the main menu", () -> state() == 1000 && page() == 0);
	}

	/** From the main menu: Play, the first variant of the map, and on through the level texts and notices to play. */
	static void toClassicLevel() throws Exception {
		toClassicLevel(0);
	}

	/** The same for another variant, 0..6 in the variant map's order. */
	static void toClassicLevel(int variant) throws Exception {
		toLevelStart(variant);
		throughLevelTexts();
	}

	/** From the main menu to the start (2001) of the variant's first open stage. */
	static void toLevelStart(int variant) throws Exception {
		key(-5);
		waitFor("the variant map", () -> state() == 2096);
		frames(10);
		// There is no bound: the variant must be one the map reaches with -4.
		while ((Integer) get("difficulty") != variant) {
			key(-4);
		}
		key(-5);
		waitFor("the level start", () -> state() == 2001);
	}

	/** From the start of a level (2001) through its texts and the notices to play. */
	static void throughLevelTexts() throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// the level texts and, on a first play, the notices come up one after another: each takes a select
		while (!(state() == 2002 && (Boolean) get("boardLive"))) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the level did not start, screen " + state());
			}
			if (state() != 2002) {
				key(-5);
			}
			frames(10);
		}
	}

	static Object get(String name) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		// Static fields only.
		return f.get(null);
	}

	static void set(String name, Object value) throws Exception {
		Field f = GameScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static Object call(String name, Object... args) throws Exception {
		for (Method m : GameScreen.class.getDeclaredMethods()) {
			// The first method with that name and argument count is used. Instance methods run on
			// the "instance" field.
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : get("instance"), args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The static method name(int...) of GameScreen. */
	static Object callInts(String name, int... args) throws Exception {
		Object[] boxed = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			// The arguments are boxed to Integer so invoke unboxes them into int parameters.
			boxed[i] = args[i];
		}
		return call(name, boxed);
	}

	static int state() throws Exception {
		return (Integer) call("getCurrentState");
	}

	/** The menu page on top of the page stack, -1 when none. */
	static int page() throws Exception {
		int depth = (Integer) get("pageDepth");
		return depth < 0 ? -1 : ((int[]) get("pageStack"))[depth];
	}

	/** The item ids of the rows of the open menu page. */
	static int[] rows() throws Exception {
		int[] items = new int[(Integer) get("pageItemCount")];
		System.arraycopy((int[]) get("pageItems"), 0, items, 0, items.length);
		return items;
	}

	/** A key pressed and let go at once, so that no key repeat comes between, however slow the phone runs. */
	static void key(int code) throws Exception {
		call("keyPressed", code);
		call("keyReleased", code);
		// 6 frames, about 240 ms, give the game time to handle the key.
		frames(6);
	}

	/** From a lost level's result (2004): OK, then Retry to its question; the level starts again (2001). */
	static void retry() throws Exception {
		frames(10);
		key(-5);
		waitFor("retry or quit", () -> state() == 2005);
		frames(10);
		key(-5);
		waitFor("the level again", () -> state() == 2001);
	}

	/** Lets the game thread run a few frames. */
	static void frames(int n) throws Exception {
		// This assumes about 40 ms a frame; nothing counts the frames.
		Thread.sleep(40L * n);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	static void waitFor(String what, Check check) throws Exception {
		waitFor(what, check, 15000);
	}

	static void waitFor(String what, Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
		// the game thread's pass that made it hold (a screen's entry comes after its state) ends before the test reads on;
		// a pass blocked on the phone's own text box is not waited out
		int pass = (Integer) get("frameNumber");
		end = System.currentTimeMillis() + 500;
		while ((Integer) get("frameNumber") == pass && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
	}

	/** On the open menu page, the cursor moved to the row of the item. */
	static void toRow(int item) throws Exception {
		// The item must be on the page. If it appears twice, its last row is used.
		int row = -1;
		int[] rows = rows();
		for (int i = 0; i < rows.length; i++) {
			if (rows[i] == item) {
				row = i;
			}
		}
		while ((Integer) get("selectedRow") != row) {
			// -2 moves down a row, -1 moves up.
			key((Integer) get("selectedRow") < row ? -2 : -1);
		}
	}

	static int[] board() throws Exception {
		int[] cells = new int[(Integer) call("boardCellCount")];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = (Integer) callInts("getCell", i);
		}
		return cells;
	}

	/** The size of the group of one colour that holds cell c. */
	static int group(int[] cells, int c) {
		boolean[] seen = new boolean[cells.length];
		int[] todo = new int[cells.length];
		int n = 0;
		todo[n++] = c;
		seen[c] = true;
		for (int k = 0; k < n; k++) {
			int x = todo[k];
			// Left and right are -1 at the row's edges, so a group never wraps to the next row.
			// Out-of-range up and down cells are dropped below.
			int[] next = {x - 8, x + 8, x % 8 > 0 ? x - 1 : -1, x % 8 < 7 ? x + 1 : -1};
			for (int y : next) {
				if (y >= 0 && y < cells.length && !seen[y] && cells[y] == cells[c]) {
					seen[y] = true;
					todo[n++] = y;
				}
			}
		}
		return n;
	}

	/** The first cell of the largest group of three or more, -1 when there is none. */
	static int largest(int[] cells) {
		int best = -1;
		for (int c = 0; c < cells.length; c++) {
			// The strict > keeps the lowest cell among equally large groups.
			if (cells[c] > -1 && group(cells, c) >= 3 && (best < 0 || group(cells, c) > group(cells, best))) {
				best = c;
			}
		}
		return best;
	}

	/** Walks the cursor to cell c with the arrows and selects it, while the level is in play. */
	static void pick(int c) throws Exception {
		// At most 20 steps, column first (-4 right, -3 left), then row. It stops if the level
		// leaves play.
		for (int k = 0; k < 20 && state() == 2002; k++) {
			int col = (Integer) get("boardCursorCol");
			int row = (Integer) get("boardCursorRow");
			if (col == c % 8 && row == c / 8) {
				break;
			}
			key(col < c % 8 ? -4 : col > c % 8 ? -3 : row < c / 8 ? -2 : -1);
		}
		if (state() == 2002) {
			key(-5);
		}
	}

	/** In play: picks the largest group, again and again, until the level is won or lost. */
	static void playLargestGroups() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (state() == 2002 && System.currentTimeMillis() < end) {
			int c = largest(board());
			// With no group of three yet, it waits for the board to change.
			if (c < 0) {
				frames(5);
			} else {
				pick(c);
			}
		}
		// If the 60 s ran out in play, this fails after its own 15 s.
		waitFor("the result", () -> state() == 2003 || state() == 2004);
	}

	/**
	 * A restart of the game: the class's main run in a child JVM, on a new phone whose record stores are kept in files
	 * under home; the KEY=value lines it printed, by key.
	 */
	static Map<String, String> runChild(Class<?> main, File home, String arg) throws Exception {
		// The child uses the same java and class path. user.home points the file record stores at
		// home, and stderr is merged so one reader drains all output before waitFor.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Duser.home=" + home, "-Dphone.rms=file",
				"-cp", System.getProperty("java.class.path"), main.getName(), arg).redirectErrorStream(true).start();
		Map<String, String> printed = new HashMap<>();
		String line;
		try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			while ((line = out.readLine()) != null) {
				// Only KEY=value lines with an upper-case key count; a repeated key keeps its last
				// value.
				if (line.matches("[A-Z_]+=.*")) {
					printed.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
				}
			}
		}
		p.waitFor();
		return printed;
	}
}
