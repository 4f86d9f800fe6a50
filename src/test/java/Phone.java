import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game on MicroEmulator's headless phone: a 240x320 display, the built jar installed with
 * its manifest (MIDlet-1, MIDlet-Version), and a memory record store that is empty for each new Phone.
 * Key codes are MIDP's: '0'..'9' 48..57, '*' 42, '#' 35, soft keys -6/-7, up -1, down -2,
 * left -3, right -4, fire -5 (getGameAction gives UP, DOWN, LEFT, RIGHT, FIRE for these).
 */
public class Phone {

	public MIDlet midlet;

	public Canvas canvas;

	private Common common;

	// Starts the MIDlet as the phone does: created from the jar's MIDlet-1, then startApp.
	public Phone() {
		// A 240x320 device is portrait, so getDisplayMode gives 1 and the loop starts without
		// waiting.
		Headless.main(new String[] { "--resizableDevice", "240", "320", "target/restaurant.jar" });
		common = (Common) MIDletBridge.getMicroEmulator();
		found();
	}

	private void found() {
		midlet = MIDletBridge.getCurrentMIDlet();
		// startApp sets the canvas as the current Displayable; the wait allows up to 5 s for this.
		waitFor(() -> Display.getDisplay(midlet).getCurrent() instanceof Canvas, 5000);
		canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
	}

	// Exits the MIDlet (destroyApp) and starts it again on the same record store.
	public void restart() {
		destroy();
		common.initMIDlet(true);
		found();
	}

	// Presses and releases a key; returns once the canvas has had both events.
	public void press(int keyCode) {
		DisplayAccess da = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		da.keyPressed(keyCode);
		// The release follows the press at once. Both usually land in the same tick, and the latch
		// holds the key until that tick ends.
		da.keyReleased(keyCode);
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs on the event thread after the queued key events, so the latch opens
		// only once both have been delivered.
		Display.getDisplay(midlet).callSerially(done::countDown);
		try {
			if (!done.await(5, TimeUnit.SECONDS)) {
				throw new AssertionError("key " + keyCode + " not delivered");
			}
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	// A field of the canvas (GameScreen or BaseCanvas), private or not.
	public Object get(String name) {
		try {
			return field(name).get(canvas);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	// The value's type must be the field's, e.g. (byte) 50 for a byte.
	public void set(String name, Object value) {
		try {
			field(name).set(canvas, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	// Calls a method of the canvas (GameScreen or BaseCanvas) by name and argument count.
	public Object call(String name, Object... args) {
		for (Class<?> c = canvas.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						return m.invoke(canvas, args);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new IllegalArgumentException(name);
	}

	private Field field(String name) {
		for (Class<?> c = canvas.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new IllegalArgumentException(name);
	}

	// A byte field of the canvas, e.g. state.
	public byte getByte(String field) {
		return (Byte) get(field);
	}

	// Waits until state s is set up (its initStage has run).
	public void at(int s) {
		waitFor(() -> getByte("state") == s && getByte("previousState") == s, 5000);
	}

	// Presses a key and waits until the game has taken it (no latch is left).
	public void key(int code) {
		press(code);
		boolean[] keys = (boolean[]) get("keys");
		// Only "true" contains a 't' ("false" has none), so this waits until every latch is
		// cleared.
		waitFor(() -> !Arrays.toString(keys).contains("t"), 2000);
	}

	public void go(int code, int s) {
		key(code);
		at(s);
	}

	// Moves the menu cursor down to row r.
	public void row(int r) {
		while ((Short) get("menuCursor") != r) {
			key(-2);
		}
	}

	// English and fast ticks, up to the sound question (-3).
	public void toSound() {
		waitFor(() -> get("random") != null, 5000);
		// A 2 ms tick speeds the tests up; waits are measured in milliseconds, not ticks.
		call("setTickRate", 2);
		at(61);
		go(-5, -3);
	}

	// Sound on, the title, then the main menu (0).
	public void toMenu() {
		toSound();
		go(-6, -2);
		go(-5, 0);
	}

	// Waits until the condition holds; fails after ms milliseconds.
	public static void waitFor(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + ms + " ms");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	// Exits the MIDlet as the phone does (destroyApp), unless it has exited itself.
	public void destroy() {
		MIDletContext c = MIDletBridge.getMIDletContext(midlet);
		// The context is null once the MIDlet has exited by itself, for example through quit.
		if (c != null) {
			try {
				c.getMIDletAccess().destroyApp(true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
