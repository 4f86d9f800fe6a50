import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class SystemTest {

	private Phone phone = new Phone();

	@After
	public void tearDown() {
		phone.destroy();
	}

	// From the main menu: a new game, then fire through the intros (no tutorial) into play (50).
	private void play() {
		phone.go(-5, 60);
		phone.go(-5, 1);
		// The number of presses is bounded so a wrong route fails the assert instead of hanging.
		// State 41 is answered with -7 so the tutorial is skipped.
		for (int i = 0; i < 20 && phone.getByte("state") != 50; i++) {
			phone.key(phone.getByte("state") == 41 ? -7 : -5);
		}
		assertEquals(50, phone.getByte("state"));
	}

	private Player music() {
		return (Player) phone.get("midiPlayer");
	}

	// Pause menu (51): resume (50), help (52), options (53), each back with right soft; quit (54)
	// confirmed with left soft goes to the main menu and marks progress for saving (saveOnExit).
	@Test
	public void pauseMenuRows() {
		phone.toMenu();
		play();
		phone.go(-7, 51);
		phone.key(-5);
		assertEquals(50, phone.getByte("state"));
		phone.key(-7);
		assertEquals(51, phone.getByte("state"));
		int[] screens = { 52, 53, 54 };
		for (int i = 0; i < 3; i++) {
			// Rows 27 to 29 pick help, options and quit in turn.
			phone.row(27 + i);
			phone.go(-5, screens[i]);
			if (i < 2) {
				phone.go(-7, 51);
			}
		}
		phone.go(-6, 0);
		assertTrue((Boolean) phone.get("saveOnExit"));
	}

	// Options (6): the sound row toggles sound off and on; reset scores (10) confirmed with left soft
	// restores the table a new phone starts with, saves it (read back) and shows the scores (5).
	@Test
	public void optionsToggleSoundAndResetScores() {
		phone.toMenu();
		// The starting table is copied because the live arrays are changed below.
		String[] names = ((String[]) phone.get("highScoreNames")).clone();
		int[] values = ((int[]) phone.get("highScoreValues")).clone();
		((int[]) phone.get("highScoreValues"))[0] = 99999;
		phone.row(19);
		phone.go(-5, 6);
		phone.key(-5);
		assertEquals(1, phone.getByte("soundOff"));
		phone.key(-5);
		assertEquals(0, phone.getByte("soundOff"));
		phone.row(24);
		phone.go(-5, 10);
		phone.go(-6, 5);
		assertArrayEquals(names, (String[]) phone.get("highScoreNames"));
		assertArrayEquals(values, (int[]) phone.get("highScoreValues"));
		// The arrays are zeroed so that only the saved record can bring the reset table back.
		phone.set("highScoreValues", new int[5]);
		phone.call("loadScoresAndSettings");
		assertArrayEquals(values, (int[]) phone.get("highScoreValues"));
	}

	// An interruption (pauseApp) stops the title music, and in play opens the pause menu (51).
	@Test
	public void interruptionStopsMusicAndPausesPlay() throws Exception {
		phone.toSound();
		// Left soft at the sound question turns sound on and leads to the title (-2).
		phone.go(-6, -2);
		assertEquals(Player.STARTED, music().getState());
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		assertNull(music());
		MIDletBridge.getMIDletAccess(phone.midlet).startApp();
		phone.go(-5, 0);
		play();
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		phone.at(51);
	}

	// Quit (9) with left soft saves record 0 always and record 1 when progress is marked (saveOnExit),
	// and destroys the MIDlet; the next start reads both back.
	@Test
	public void exitSavesBothRecords() {
		phone.toMenu();
		((int[]) phone.get("highScoreValues"))[0] = 123456;
		phone.set("playerName", new StringBuffer("TESTER"));
		phone.set("saveOnExit", true);
		phone.set("worldReached", (byte) 3);
		phone.row(22);
		phone.go(-5, 9);
		// press, not go, because the MIDlet is destroyed and reaches no next state.
		phone.press(-6);
		Phone.waitFor(() -> MIDletBridge.getMIDletContext(phone.midlet) == null, 2000);
		phone.restart();
		// The restarted MIDlet has finished loading once random is set.
		Phone.waitFor(() -> phone.get("random") != null, 5000);
		assertEquals(123456, ((int[]) phone.get("highScoreValues"))[0]);
		assertEquals("TESTER", phone.get("playerName").toString());
		assertEquals(3, phone.getByte("worldReached"));
	}

	// With sound off at the sound question, neither the title nor play has music; sound on in the
	// pause options (53) starts the level track (1 on level 0) when play resumes.
	@Test
	public void musicFollowsTheSoundSetting() {
		phone.toSound();
		phone.go(-7, -2);
		assertNull(music());
		phone.go(-5, 0);
		play();
		assertNull(music());
		phone.go(-7, 51);
		phone.row(28);
		phone.go(-5, 53);
		// The sound row toggles soundOff from 1 to 0.
		phone.key(-5);
		assertEquals(0, phone.getByte("soundOff"));
		phone.go(-7, 51);
		// Fire on the first pause row resumes play, and the level track starts then.
		phone.key(-5);
		Phone.waitFor(() -> music() != null && music().getState() == Player.STARTED, 2000);
		assertEquals(1, phone.getByte("musicTrack"));
	}
}
