import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Test;

public class PlayTest {

	// MIDP codes of the table keys 1 3 4 6 7 9 (tables 0-5).
	private static final int[] TABLE_KEYS = { 49, 51, 52, 54, 55, 57 };

	private Phone phone = new Phone();

	// Customer states (customerInfo[c][2]) and tutorial messages (tutorialMessage) seen while playing.
	private Set<Integer> customerStates = new TreeSet<>();

	private List<Byte> messages = new ArrayList<>();

	@After
	public void tearDown() {
		phone.destroy();
	}

	// A world map fire on a new game starts level 0 (world 0 x 5); fire runs the intro chain, 41 is answered no.
	@Test
	public void worldMapStartsTheLevelThroughItsIntroChain() {
		newGame();
		// -7 answers no at the tutorial question (41).
		assertArrayEquals(new byte[] { 1, 45, 33, 31, 35, 42, 41 }, toPlay(-7));
		assertEquals((byte) 0, phone.get("campaignLevel"));
		assertEquals(false, phone.get("tutorialActive"));
		assertEquals((byte) 3, phone.get("groupsInLevel"));
	}

	// Level 0 played by keys: every group is seated, orders, is served, eats and pays; results show a score.
	@Test
	public void levelIsPlayedToTheResults() {
		newGame();
		toPlay(-7);
		play();
		assertEquals(46, state());
		assertEquals((byte) 3, phone.get("servedCount"));
		assertEquals((byte) 10, phone.get("ratingHalfStars"));
		assertTrue((Integer) phone.get("score") > 0);
		for (int s : new int[] { 1, 5, 8, 10, 13 }) {
			assertTrue("customer state " + s, customerStates.contains(s));
		}
	}

	// Results: pass -> next level, fail -> 32 retry / quit, critic level passed -> 40 -> 38 -> world map,
	// last critic level -> game complete (34) with a high-score entry -> 5.
	@Test
	public void resultsLeadOn() {
		newGame();
		toPlay(-7);
		endLevel();
		// A score of 300 passes level 0, so fire leads to the next level's intro.
		phone.set("score", 300);
		press(-5, 45);
		assertEquals((byte) 1, phone.get("campaignLevel"));
		// Score below the goal: failed (32); left soft retries, right soft quits (no high score -> 0).
		toPlay(-7);
		endLevel();
		press(-5, 32);
		assertEquals((byte) 87, phone.get("messageCode"));
		// Left soft retries the same level from its intro (45).
		press(-6, 45);
		toPlay(-7);
		endLevel();
		press(-5, 32);
		press(-7, 0);
		// Play continues the saved campaign (36 -> 45); its critic level 4 passed completes world 1.
		press(-5, 36);
		press(-5, 45);
		toPlay(-7);
		endLevel();
		phone.set("campaignLevel", (byte) 4);
		phone.set("score", 500);
		press(-5, 40);
		assertEquals((byte) 1, phone.get("worldReached"));
		assertEquals((byte) 1, phone.get("freePlayWorlds"));
		press(-5, 38);
		press(-5, 1);
		press(-5, 33);
		press(-5, 45);
		assertEquals((byte) 5, phone.get("campaignLevel"));
		// The last critic level (24) passed completes the game and enters the high scores.
		toPlay(-7);
		endLevel();
		phone.set("campaignLevel", (byte) 24);
		phone.set("worldReached", (byte) 4);
		phone.set("totalScore", 99999);
		phone.set("score", 2000);
		press(-5, 40);
		press(-5, 38);
		press(-5, 34);
		press(-5, 5);
		assertEquals(99999, ((int[]) phone.get("highScoreValues"))[0]);
		assertEquals(phone.get("playerName").toString(), ((String[]) phone.get("highScoreNames"))[0]);
		assertEquals((byte) 0, phone.get("worldReached"));
	}

	// Tutorial (41 yes): the scripted messages follow the play and it ends after message 77 on results.
	@Test
	public void tutorialRunsItsMessages() {
		newGame();
		toPlay(-6);
		assertEquals(true, phone.get("tutorialActive"));
		play();
		assertEquals(46, state());
		// Stage 1 (one group) in script order; stage 2 (two groups) varies with the seating speed, then 76, 77.
		assertEquals("[50, 51, 52, 53, 54, 55, 56, 78, 57, 58, 59, 60, 61, 62, 63, 64, 66, 67]",
				messages.subList(0, 18).toString());
		assertEquals("[76, 77]", messages.subList(messages.size() - 2, messages.size()).toString());
	}

	private byte state() {
		return (Byte) phone.get("state");
	}

	// Presses a key and waits until the loop has entered state `to` and finished that tick.
	private void press(int key, int to) {
		phone.press(key);
		Phone.waitFor(() -> state() == to && (Byte) phone.get("previousState") == to, 5000);
	}

	// Language, sound off, title, main menu Play, name entry -> world map (1).
	private void newGame() {
		Phone.waitFor(() -> state() == 61, 20000);
		phone.call("setTickRate", 2);
		press(-5, -3);
		press(-7, -2);
		press(-5, 0);
		press(-5, 60);
		press(-5, 1);
	}

	// Fire through the screens until play (50), the tutorial question answered with the given soft key;
	// returns the states passed.
	private byte[] toPlay(int answer) {
		List<Byte> seen = new ArrayList<>();
		while (state() != 50) {
			byte s = state();
			seen.add(s);
			phone.press(s == 41 ? answer : -5);
			// Waits for both a new state and that state's setup (previousState caught up) before
			// pressing again.
			Phone.waitFor(() -> state() != s && (Byte) phone.get("previousState") == state(), 5000);
		}
		// a play tick after the one that ran initLevel
		int t = (Integer) phone.get("frameCount");
		Phone.waitFor(() -> (Integer) phone.get("frameCount") != t, 5000);
		byte[] b = new byte[seen.size()];
		for (int i = 0; i < b.length; i++) {
			b[i] = seen.get(i);
		}
		return b;
	}

	// No more groups, and the one already in the queue runs out of patience: the level ends on the results (46).
	private void endLevel() {
		phone.set("groupsInLevel", (byte) 0);
		for (short[] g : (short[][]) phone.get("customerInfo")) {
			g[12] = 0;
			g[17] = 0;
		}
		Phone.waitFor(() -> state() == 46, 5000);
	}

	// Plays by keys until the level leaves 50, one waiter job at a time.
	private void play() {
		long end = System.currentTimeMillis() + 40000;
		// Stops after 40 s even if the level is still in play; the caller checks the state.
		while (state() == 50 && System.currentTimeMillis() < end) {
			step();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		}
	}

	private void step() {
		short[][] groups = (short[][]) phone.get("customerInfo");
		short[][] tables = (short[][]) phone.get("tableInfo");
		short[][] orders = (short[][]) phone.get("orderInfo");
		short[] hands = (short[]) phone.get("playerInfo");
		byte[] units = (byte[]) phone.get("activeCustomers");
		byte mode = (Byte) phone.get("mode");
		byte message = (Byte) phone.get("tutorialMessage");
		// Consecutive repeats of the same message are recorded once.
		if (message != -1 && (messages.isEmpty() || messages.get(messages.size() - 1) != message)) {
			messages.add(message);
		}
		for (int u = 0; u < (Byte) phone.get("activeCount"); u++) {
			customerStates.add((int) groups[units[u]][2]);
		}
		if (mode == 1) {
			// Mode 1 is left by fire alone.
			phone.press(-5);
			return;
		}
		if (mode == 2) {
			for (int t = 0; t < 6; t++) {
				// In mode 2 the key goes to the first table whose fields 2 and 3 are 1 and 4; with
				// no such table, '0' (48) is pressed.
				if (tables[t][2] == 1 && tables[t][3] == 4) {
					phone.press(TABLE_KEYS[t]);
					return;
				}
			}
			phone.press(48);
			return;
		}
		// Acts only when field 2 of playerInfo is 0 and the buffer is empty, so one key press is
		// taken before the next is decided.
		if (hands[2] != 0 || !(Boolean) phone.get("bufferEmpty")) {
			return;
		}
		// The selected queue group goes to the first free table big enough.
		int g = units[(Byte) phone.get("queueCursor")];
		if ((Byte) phone.get("groupsInQueue") > 0 && g >= 0 && groups[g][2] > 0 && groups[g][2] < 3) {
			for (int t = 0; t < 6; t++) {
				if (tables[t][2] == 1 && tables[t][5] >= groups[g][3]) {
					phone.press(-5);
					return;
				}
			}
		}
		// A dish in hand goes to its table; tickets go to the kitchen ('2').
		for (int h = 0; h < 2; h++) {
			if (hands[8 + h] == 2) {
				// The dish's order leads to its group, and field 18 of that group gives the table
				// whose key is pressed.
				phone.press(TABLE_KEYS[groups[orders[hands[10 + h]][1]][18]]);
				return;
			}
		}
		if (hands[8] == 1 || hands[9] == 1) {
			// '2' (code 50) delivers the tickets in hand.
			phone.press(50);
			return;
		}
		// A ready dish is picked up with its table key; a table that waits to order or pay is served.
		for (int t = 0; t < 6; t++) {
			short s = tables[t][2] == 2 ? groups[tables[t][4]][2] : 0;
			// Group states 5-7 and 13-15 are the ones this test answers with the table key, as is
			// an order in state 3.
			if (orders[t][0] == 3 || s >= 5 && s <= 7 || s >= 13 && s <= 15) {
				phone.press(TABLE_KEYS[t]);
				return;
			}
		}
	}
}
