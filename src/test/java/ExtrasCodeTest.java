/*
 * Opens the extras page from the main menu and runs enterCode twice, each time selecting option 0,
 * typing on the emulated keypad, pressing the OK soft button and waiting for the message screen
 * 2161. After each code it checks the shown message, byte 8 of the save data and item 25's table
 * entry, then goes back with -6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** The extras page (2160): a code typed into the phone's own text box, wrong and then right, on option 0. */
public class ExtrasCodeTest {

	/** Select on the option opens the phone's text box; the code is typed on the phone's keys and OK pressed. */
	private static void enterCode(String code) throws Exception {
		Phone.key(-5);
		Phone.waitFor("the text box", () -> GameMidlet.display.getCurrent() instanceof TextBox);
		// Each character goes through the button named "1" with the character itself, and the loop
		// keeps the last button of that name.
		J2SEInputMethod keys = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		J2SEButton key = null;
		for (Object button : DeviceFactory.getDevice().getButtons()) {
			if (((J2SEButton) button).getName().equals("1")) {
				key = (J2SEButton) button;
			}
		}
		for (char c : code.toCharArray()) {
			keys.buttonPressed(key, c);
			keys.buttonReleased(key, c);
		}
		assertEquals(code, ((TextBox) GameMidlet.display.getCurrent()).getString());
		for (Object soft : DeviceFactory.getDevice().getSoftButtons()) {
			Command command = ((SoftButton) soft).getCommand();
			// Only a soft button that carries an OK command is pressed, and buttons with no
			// command are skipped.
			if (command != null && command.getCommandType() == Command.OK) {
				keys.buttonPressed((J2SEButton) soft, '\0');
				keys.buttonReleased((J2SEButton) soft, '\0');
			}
		}
		Phone.waitFor("the code's message", () -> Phone.state() == 2161);
	}

	private static boolean item25Shown() throws Exception {
		// Entries of four shorts start at 2596, so item 25's third short is at 2596 + 100 + 2 =
		// 2698, and 0 there counts as shown.
		return ((short[]) Phone.get("itemTable"))[2596 + 4 * 25 + 2] == 0;
	}

	@Test
	public void aWrongCodeChangesNothingAndTheRightOneOpensItem25() throws Exception {
		Phone.toMainMenu();
		String[] labels = (String[]) Phone.get("labels");
		// This is the game's own array, not a copy, so byte 8 can be read again after each code
		// without fetching it anew.
		byte[] settings = (byte[]) Phone.get("saveData");
		Phone.toRow(26);
		Phone.key(-5);
		Phone.waitFor("the extras", () -> Phone.state() == 2160);

		enterCode("PLAIN");
		// The laid-out text has one leading character before the label's text, and it is dropped
		// here.
		assertEquals(labels[90], ((String) Phone.get("laidOutText")).substring(1));
		assertEquals(0, settings[8]);
		assertFalse(item25Shown());
		Phone.key(-6);
		Phone.waitFor("the extras again", () -> Phone.state() == 2160);

		// The right code is label 86 in lower case.
		enterCode(labels[86].toLowerCase());
		assertEquals(labels[88], ((String) Phone.get("laidOutText")).substring(1));
		assertEquals(1, settings[8]);
		assertTrue(item25Shown());
		Phone.key(-6);
		Phone.waitFor("the extras again", () -> Phone.state() == 2160);

		// back on the main menu, Options has item 25
		Phone.key(-7);
		Phone.waitFor("the main menu", () -> Phone.state() == 1000 && Phone.page() == 0);
		Phone.toRow(16);
		Phone.key(-5);
		Phone.waitFor("the options", () -> Phone.page() == 1);
		assertTrue(Arrays.toString(Phone.rows()), Arrays.stream(Phone.rows()).anyMatch(item -> item == 25));
	}
}
