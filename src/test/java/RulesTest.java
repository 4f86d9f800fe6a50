import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Rules of records, scores, progress, name entry, keys, text, maps and animations, called on the loaded game (state 61).
public class RulesTest {

	private Phone phone = new Phone();

	@Before
	public void setUp() {
		Phone.waitFor(() -> (Byte) phone.get("state") == 61, 20000);
	}

	@After
	public void tearDown() {
		phone.destroy();
	}

	// Waits until the loop has run one more tick (update sets elapsedTicks, never -1).
	private static void tick(Phone phone) {
		// -1 is a marker that update never writes, so any other value means a tick has run.
		phone.set("elapsedTicks", -1);
		Phone.waitFor(() -> (Integer) phone.get("elapsedTicks") != -1, 2000);
	}

	// Stops the loop in its long pause: waits until no tick has run for 200 ms.
	static void freeze(Phone phone) {
		phone.call("setTickRate", 600000);
		// A tick can land inside the 200 ms window, so the check repeats until one whole window
		// stays quiet, for up to 2 s.
		Phone.waitFor(() -> {
			phone.set("elapsedTicks", -1);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			return (Integer) phone.get("elapsedTicks") == -1;
		}, 2000);
	}

	/**
	 * Reads private fields of objects that phone.get does not reach, such as the tile map.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private String record(int rec) {
		byte[] d = (byte[]) phone.call("loadRecord", rec);
		// null means the record is absent. Otherwise the bytes are decoded with the platform
		// default charset.
		return d == null ? null : new String(d);
	}

	// Absent records leave the fields as they are; saveScoresAndSettings/saveProgress read back field for field.
	@Test
	public void recordsReadBack() {
		// A fresh phone has neither record, so the two loads below must leave the preset 7 and 3
		// untouched.
		assertNull(record(0));
		assertNull(record(1));
		((int[]) phone.get("highScoreValues"))[0] = 7;
		phone.set("campaignLevel", (byte) 3);
		phone.call("loadScoresAndSettings");
		phone.call("loadProgress");
		assertEquals(7, ((int[]) phone.get("highScoreValues"))[0]);
		assertEquals((byte) 3, phone.get("campaignLevel"));

		((boolean[]) phone.get("flagData"))[2] = true;
		((String[]) phone.get("highScoreNames"))[1] = "ZED";
		((int[]) phone.get("highScoreValues"))[4] = 99;
		phone.set("playerName", new StringBuffer("BOB"));
		phone.set("soundVolume", (byte) 55);
		phone.call("saveScoresAndSettings");
		((boolean[]) phone.get("flagData"))[2] = false;
		((String[]) phone.get("highScoreNames"))[1] = "X";
		((int[]) phone.get("highScoreValues"))[4] = 0;
		phone.set("playerName", new StringBuffer("X"));
		phone.set("soundVolume", (byte) 0);
		phone.call("loadScoresAndSettings");
		assertTrue(((boolean[]) phone.get("flagData"))[2]);
		assertEquals("ZED", ((String[]) phone.get("highScoreNames"))[1]);
		assertEquals(99, ((int[]) phone.get("highScoreValues"))[4]);
		assertEquals("BOB", phone.get("playerName").toString());
		assertEquals((byte) 55, phone.get("soundVolume"));

		Object[][] progress = { { "campaignLevel", (byte) 4 }, { "worldReached", (byte) 2 }, { "worldScore", 1234 },
				{ "campaignStarted", true }, { "lastGalleryPage", (byte) 3 }, { "totalScore", 777 }, { "freePlayWorlds", (byte) 1 },
				{ "alertLevel", (byte) 2 } };
		// The zeros keep the boxed type of each progress entry (Byte, Integer, Boolean).
		// assertEquals on a boxed value fails when the types differ.
		Object[] zero = { (byte) 0, (byte) 0, 0, false, (byte) 0, 0, (byte) 0, (byte) 0 };
		for (Object[] p : progress) {
			phone.set((String) p[0], p[1]);
		}
		// With arguments 0, 0 nothing advances, so each field reads back exactly as set.
		phone.call("saveProgress", 0, 0);
		for (int i = 0; i < zero.length; i++) {
			phone.set((String) progress[i][0], zero[i]);
		}
		phone.call("loadProgress");
		for (Object[] p : progress) {
			assertEquals((String) p[0], p[1], phone.get((String) p[0]));
		}
	}

	// A tie ranks below the old entry and the last entry drops off; too low (a tie with the last)
	// makes no entry and no save.
	@Test
	public void highScoreInsert() {
		phone.set("totalScore", 10000);
		// 10000 only ties the last entry, so no entry is made and record 0 stays unwritten.
		assertFalse((Boolean) phone.call("addHighScore"));
		assertNull(record(0));
		phone.set("totalScore", 30000);
		phone.set("playerName", new StringBuffer("NEW"));
		// 30000 ties JAMES and goes below him; the fifth entry drops off.
		assertTrue((Boolean) phone.call("addHighScore"));
		assertArrayEquals(new int[] { 50000, 40000, 30000, 30000, 20000 }, (int[]) phone.get("highScoreValues"));
		assertArrayEquals(new String[] { "SEAN", "JANINE", "JAMES", "NEW", "JIM" }, (String[]) phone.get("highScoreNames"));
		assertNotNull(record(0));
	}

	// Tier, campaignStarted, lastGalleryPage and freePlayWorlds advance by the rules of saveProgress(…, 1);
	// alertLevel 1 is saved (and kept) as 0; loadProgress clamps freePlayWorlds to 5.
	@Test
	public void progressRules() {
		phone.set("campaignLevel", (byte) 2);
		phone.set("worldReached", (byte) 3);
		phone.set("worldScore", 5);
		phone.set("campaignStarted", true);
		phone.set("lastGalleryPage", (byte) 3);
		phone.set("totalScore", 9);
		phone.set("freePlayWorlds", (byte) 3);
		phone.set("alertLevel", (byte) 1);
		phone.call("saveProgress", 1, 1);
		// The record lists the eight progress fields in order, each followed by '^'. With 1, 1:
		// campaignLevel 2 is written as 3, worldReached 3 as 4, lastGalleryPage 3 as 4,
		// freePlayWorlds 3 as 4 and alertLevel 1 as 0.
		assertEquals("3^4^5^true^4^9^4^0^", record(1));
		// The record is written from advanced values, but only alertLevel changes in the fields;
		// campaignLevel is still 2 in the next record.
		assertEquals((byte) 0, phone.get("alertLevel"));

		phone.set("worldReached", (byte) 4);
		phone.set("lastGalleryPage", (byte) 4);
		phone.set("freePlayWorlds", (byte) 1);
		phone.set("alertLevel", (byte) 2);
		phone.call("saveProgress", 0, 1);
		// With 0, 1: worldReached 4, lastGalleryPage 4 and freePlayWorlds 1 are written unchanged,
		// and campaignStarted is written as false.
		assertEquals("2^4^5^false^4^9^1^2^", record(1));

		phone.set("freePlayWorlds", (byte) 7);
		phone.call("saveProgress", 0, 0);
		// With 0, 0: campaignStarted is written as true and freePlayWorlds 7 is written unclamped.
		// Only loadProgress clamps it to 5.
		assertEquals("2^4^5^true^4^9^7^2^", record(1));
		phone.call("loadProgress");
		assertEquals((byte) 5, phone.get("freePlayWorlds"));
	}

	private void key(int code, String name, int cursor) {
		phone.press(code);
		// Presses are handled on the loop thread, so the wait ends only when both name and cursor
		// match.
		Phone.waitFor(() -> phone.get("playerName").toString().equals(name) && (Byte) phone.get("nameCursor") == cursor, 2000);
	}

	// Name entry (state 60): the cursor wraps both ways over 0..nameLength; letters cycle A..Z and
	// blank both ways; blanking the first letter blanks the name, a letter there gives length 5 back.
	@Test
	public void nameEntryCycling() {
		phone.call("setTickRate", 2);
		phone.set("playerName", new StringBuffer("ZLAYEA"));
		phone.set("state", (byte) 60);
		// The wait ends once the name screen has run and set left soft label 12.
		Phone.waitFor(() -> (Short) phone.get("leftSoftLabel") == 12, 2000);
		// Six letters give nameLength 5, the last cursor position.
		assertEquals((byte) 5, phone.get("nameLength"));
		key(-3, "ZLAYEA", 5);
		// -1 steps back (A, blank, Z, Y) and -2 steps forward.
		key(-1, "ZLAYE ", 5);
		key(-1, "ZLAYEZ", 5);
		key(-1, "ZLAYEY", 5);
		key(-2, "ZLAYEZ", 5);
		key(-2, "ZLAYE ", 5);
		key(-2, "ZLAYEA", 5);
		// From 5, -4 wraps the cursor to 0.
		key(-4, "ZLAYEA", 0);
		// Z stepped forward is blank; a blank first letter blanks the whole name and nameLength
		// becomes 0.
		key(-2, "      ", 0);
		assertEquals((byte) 0, phone.get("nameLength"));
		// With nameLength 0 the cursor range is 0..0, so -4 stays at 0.
		key(-4, "      ", 0);
		key(-2, "A     ", 0);
		assertEquals((byte) 5, phone.get("nameLength"));
		key(-1, "      ", 0);
		assertEquals((byte) 0, phone.get("nameLength"));
	}

	// A press released at once is seen by one tick: on help (3), which never flushes, one down
	// press scrolls one line of seven, shown one at a time. Reading does not consume a latch;
	// clearKeys clears it.
	@Test
	public void keyLatchAndFlush() {
		phone.call("setTickRate", 2);
		phone.set("state", (byte) 3);
		// previousState 3 shows the help screen has run at least one tick.
		Phone.waitFor(() -> (Byte) phone.get("previousState") == 3, 2000);
		phone.set("visibleLines", (byte) 1);
		phone.press(-2);
		Phone.waitFor(() -> (Integer) phone.get("scrollOffset") > 0, 2000);
		// Two more ticks with the offset still 1 prove the single press was seen once.
		tick(phone);
		tick(phone);
		assertEquals(1, phone.get("scrollOffset"));

		// The loop is held so it neither reads nor flushes the latch.
		freeze(phone);
		phone.press(-5);
		// Key -5 reads as bit 8, the same index that isKeyDown takes.
		assertEquals(1 << 8, phone.call("readKey"));
		assertTrue((Boolean) phone.call("isKeyDown", (byte) 8));
		assertTrue((Boolean) phone.call("isKeyDown", (byte) 8));
		phone.call("clearKeys");
		assertFalse((Boolean) phone.call("isKeyDown", (byte) 8));
		assertEquals(0, phone.call("readKey"));
	}

	// drawWrappedText: '^' breaks the line, '~' draws its line in the highlight font (red glyphs),
	// a leading '`' is dropped (the line stays centred); the scroll is clamped to 0..lines-shown.
	@Test
	public void textMarksAndScroll() {
		freeze(phone);
		String[] s = ((String[]) phone.get("strings")).clone();
		s[0] = "AA^~BB^`CC";
		phone.set("strings", s);
		phone.call("useFont", phone.get("bodyFont"));
		Image img = Image.createImage(240, 320);
		Graphics g = img.getGraphics();
		phone.set("scrollOffset", -3);
		// The fourth argument is the number of lines shown. With 3 lines and 5 shown, the offset
		// is clamped to 0.
		phone.call("drawWrappedText", g, 0, 0, 5, 20);
		assertEquals(0, phone.get("scrollOffset"));
		// "AA", "BB", "CC" are 16 px wide, centred on 126: they start at x 118. Body glyphs are grey,
		// highlight glyphs red.
		int[] colours = { 0x141414, 0xc81e1e, 0x141414 };
		for (int i = 0; i < 3; i++) {
			assertEquals(colours[i], pixel(img, 118, 20 + 15 * i));
			assertEquals(0xffffff, pixel(img, 117, 20 + 15 * i));
		}
		// Lines are 15 px apart from y 20, so y 65 would be a fourth line and must stay white.
		assertEquals(0xffffff, pixel(img, 118, 65));

		img = Image.createImage(240, 320);
		phone.set("scrollOffset", 9);
		phone.call("drawWrappedText", img.getGraphics(), 0, 0, 2, 20);
		// 3 lines with 2 shown allow offsets 0..1, so 9 becomes 1.
		assertEquals(1, phone.get("scrollOffset"));
		// At offset 1 the first line shown is "~BB", drawn red.
		assertEquals(0xc81e1e, pixel(img, 118, 20));
	}

	private static int pixel(Image img, int x, int y) {
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		// The mask drops alpha so the comparison uses RGB only.
		return p[0] & 0xffffff;
	}

	// Map 24577 through loadFirstMap: setSpriteParams and createTileMap size the background,
	// setMapTile fills its tiles, placeMapObject places the objects (x > 240 shifted back by 240).
	@Test
	public void mapLoaderCallbacks() throws Exception {
		phone.call("loadFirstMap");
		assertEquals(4096, phone.get("tilesetImageId"));
		Object bg = phone.get("tileMap");
		assertEquals(4, field(bg, "mapWidth"));
		assertEquals(4, field(bg, "mapHeight"));
		assertEquals(120, field(bg, "cellWidth"));
		assertEquals(80, field(bg, "cellHeight"));
		short[] tiles = new short[16];
		Arrays.fill(tiles, (short) 1);
		assertArrayEquals(tiles, (short[]) field(bg, "tiles"));
		short[][] hit = (short[][]) phone.get("stationInfo");
		short[][] expected = { { 150, 96 }, { 224, 56 }, { 16, 96 }, { 8, 16 } };
		for (int i = 0; i < 4; i++) {
			assertArrayEquals(expected[i], new short[] { hit[i][0], hit[i][1] });
		}
		short[] frames = (short[]) phone.get("playerInfo");
		// The player starts at station 0, 150 by 96.
		assertEquals(150, frames[0]);
		assertEquals(96, frames[1]);
		assertEquals((short) 150, phone.get("cookX"));
		assertEquals((short) 40, phone.get("cookY"));
		assertEquals((short) 40, phone.get("dishCounterX"));
		assertEquals((short) 84, phone.get("dishCounterY"));
		assertArrayEquals(new short[][] { { 60, 130, -1, 0 }, { 60, 190, -1, 0 }, { 60, 250, -1, 0 },
				{ 180, 130, -1, 2 }, { 180, 190, -1, 2 }, { 180, 250, -1, 2 } }, (short[][]) phone.get("queueSlots"));
		assertArrayEquals(new short[][] { { 56, 144 }, { 184, 144 }, { 64, 200 }, { 176, 200 }, { 56, 256 },
				{ 184, 256 } }, (short[][]) phone.get("tablePositions"));
		assertEquals((byte) 6, phone.get("tableCount"));
		short[][] objects = (short[][]) phone.get("queueProps");
		assertArrayEquals(new short[][] { { 16, 40, 0, 1 }, { 160, 40, 2, 1 }, { 16, 290, 0, 0 }, { 160, 290, 2, 0 } },
				new short[][] { objects[2], objects[3], objects[4], objects[5] });
	}

	// Frame set 2050 animation 52 plays once over 30 ticks: advanceAnim is true while it plays,
	// false once it has ended and after; startAnim restarts it.
	@Test
	public void animationEnds() {
		phone.call("loadFrameSet", 2050);
		phone.call("startAnim", 0, 2050, 52);
		// Twenty-nine ticks leave the animation playing; the thirtieth ends it.
		assertTrue((Boolean) phone.call("advanceAnim", 0, 29));
		assertFalse((Boolean) phone.call("advanceAnim", 0, 1));
		assertFalse((Boolean) phone.call("advanceAnim", 0, 1));
		phone.call("startAnim", 0, 2050, 52);
		assertTrue((Boolean) phone.call("advanceAnim", 0, 1));
	}
}
