import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the one GameScreen and runs its game thread.
 */
public final class GameMidlet extends MIDlet {

	static Display display;

	private GameScreen screen;

	protected void startApp() {
		display = Display.getDisplay(this);
		// startApp runs again after a pause, so the screen is made and its thread started only the
		// first time; a Thread can start only once.
		if (screen == null) {
			screen = new GameScreen(this);
			display.setCurrent(screen);
			GameScreen.gameThread.start();
		} else {
			display.setCurrent(screen);
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		GameScreen.shutdown();
		notifyDestroyed();
	}
}
