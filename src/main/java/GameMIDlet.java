import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	private GameScreen screen;

	// The first call creates and starts the game; later calls resume it.
	protected void startApp() {
		if (screen == null) {
			screen = new GameScreen(this);
			Display.getDisplay(this).setCurrent(screen);
			screen.start();
		} else {
			// Resume is sent as event 2, the same event showNotify sends.
			screen.handleEvent(2);
		}
	}

	protected void pauseApp() {
		screen.handleEvent(1);
	}

	// Saves, then notifyDestroyed (BaseCanvas.handleEvent(3)).
	protected void destroyApp(boolean unconditional) {
		screen.handleEvent(3);
	}
}
