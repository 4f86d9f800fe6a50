import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

public class MenuTest {

	private Phone phone = new Phone();

	@After
	public void tearDown() {
		phone.destroy();
	}

	private short page() {
		// The menu fields are shorts, so the values come back boxed as Short.
		return (Short) phone.get("bodyTextId");
	}

	private short cursor() {
		return (Short) phone.get("menuCursor");
	}

	private String record(int rec) {
		return new String((byte[]) phone.call("loadRecord", rec));
	}

	// From now on the body font is native, so each string drawn in it reaches the Graphics whole:
	// the list collects them.
	private List<String> drawn() {
		List<String> s = new Vector<>();
		phone.set("bodyFont", null);
		// Replaces the loop's drawing target, so later ticks render into this object. Only
		// drawString records anything.
		phone.set("screenGraphics", new Graphics() {
			public void drawString(String t, int x, int y, int a) {
				s.add(t);
			}

			public void setClip(int x, int y, int w, int h) {
			}

			public void drawImage(Image i, int x, int y, int a) {
			}

			public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) {
			}

			public void setColor(int c) {
			}

			public void drawLine(int x1, int y1, int x2, int y2) {
			}
		});
		return s;
	}

	// Loading (-4) loads the fonts and English, then opens the language menu (61) on its first row.
	@Test
	public void loadingLeadsToLanguageMenu() {
		assertEquals(-4, phone.getByte("state"));
		phone.at(61);
		assertEquals(169, cursor());
		assertNotNull(phone.get("bodyFont"));
		assertEquals("PLAY", phone.call("getString", 14));
	}

	// The second language row loads German and names it, then the sound question (-3) opens.
	@Test
	public void languageChoiceLoadsItsTable() {
		phone.at(61);
		String english = (String) phone.call("getString", 14);
		// Down moves the cursor one row, from 169 to 170.
		phone.key(-2);
		assertEquals(170, cursor());
		phone.go(-5, -3);
		assertEquals("GERMAN", phone.get("language"));
		assertNotEquals(english, phone.call("getString", 14));
	}

	// Left soft at the sound question keeps sound on; fire on the title opens the main menu (0).
	@Test
	public void soundQuestionAndTitleLeadToMainMenu() {
		phone.toMenu();
		assertEquals(0, phone.getByte("soundOff"));
		assertEquals(14, cursor());
	}

	// Rows 14-22 open new game, free play (locked), help, gallery, scores, options, info, about and
	// quit; right soft returns from each.
	@Test
	public void mainMenuRowsReachTheirScreens() {
		phone.toMenu();
		// screens[i] is the screen that row 14 + i opens.
		int[] screens = { 60, 15, 3, 4, 5, 6, 7, 8, 9 };
		for (int i = 0; i < screens.length; i++) {
			phone.row(14 + i);
			phone.go(-5, screens[i]);
			phone.go(-7, 0);
		}
	}

	// Name entry: left/right move the cursor with wrap, up/down step the letter; fire saves the name
	// in record 0 and reset progress in record 1, then opens the world map (1).
	@Test
	public void newGameSavesNameAndResetProgress() {
		phone.toMenu();
		phone.go(-5, 60);
		phone.set("worldReached", (byte) 3);
		phone.set("worldScore", 999);
		// Left from the first letter wraps to the last, index 5, so the name has 6 letters.
		phone.key(-3);
		assertEquals(5, phone.getByte("nameCursor"));
		phone.key(-2);
		phone.key(-4);
		assertEquals(0, phone.getByte("nameCursor"));
		phone.key(-1);
		assertEquals("RHILPB", phone.get("playerName").toString());
		phone.go(-5, 1);
		assertTrue(record(0).contains("^RHILPB^"));
		assertTrue(record(1).startsWith("0^0^0^false^"));
	}

	// With a campaign saved, Play asks continue or new (36): continue reads record 1 and opens its
	// world's level intro (45); after a restart, new confirms (37), saves reset progress, name entry.
	@Test
	public void continueOrNewOverASave() {
		phone.toMenu();
		phone.set("campaignStarted", true);
		phone.set("worldReached", (byte) 2);
		// Record 1 is written with worldReached 2, then the field is cleared, so reaching world 2
		// proves that continue read the record.
		phone.call("saveProgress", 0, 0);
		phone.set("worldReached", (byte) 0);
		phone.go(-5, 36);
		phone.go(-5, 45);
		assertEquals(2, phone.getByte("currentWorld"));
		// The record store survives the restart, so Play still finds the saved campaign.
		phone.restart();
		phone.toMenu();
		phone.go(-5, 36);
		phone.key(-2);
		phone.go(-5, 37);
		phone.go(-6, 60);
		assertTrue(record(1).startsWith("0^0^0^false^"));
	}

	// Free play is locked (15) while no world is unlocked; with two (freePlayWorlds), up/down pick the
	// world within them, left/right the level, and fire opens its intro (45).
	@Test
	public void freePlayNeedsAnUnlockedWorld() {
		phone.toMenu();
		phone.row(15);
		phone.go(-5, 15);
		phone.go(-7, 0);
		phone.set("freePlayWorlds", (byte) 2);
		phone.row(15);
		phone.go(-5, 2);
		phone.key(-2);
		phone.key(-2);
		assertEquals(1, phone.getByte("menuIndex"));
		phone.key(-4);
		phone.go(-5, 45);
		assertEquals(6, phone.getByte("freePlayLevel"));
		assertEquals(1, phone.getByte("freePlayMode"));
	}

	// The scores screen (5) draws the 5 names and values of the table.
	@Test
	public void highScoresShowTheTable() {
		phone.toMenu();
		String[] names = (String[]) phone.get("highScoreNames");
		int[] values = (int[]) phone.get("highScoreValues");
		names[2] = "TESTER";
		values[2] = 35000;
		List<String> table = new Vector<>();
		for (int i = 0; i < 5; i++) {
			table.add(names[i]);
			table.add("" + values[i]);
		}
		phone.row(18);
		phone.go(-5, 5);
		List<String> s = drawn();
		// indexOfSubList needs each name directly followed by its value, in table order.
		Phone.waitFor(() -> Collections.indexOfSubList(s, table) >= 0, 2000);
	}

	// The gallery (4) pages left/right through pages 111..111+lastGalleryPage and stops at both ends.
	@Test
	public void galleryPagesStayWithinTheUnlocked() {
		phone.toMenu();
		phone.set("lastGalleryPage", (byte) 1);
		phone.row(17);
		phone.go(-5, 4);
		assertEquals(111, page());
		phone.key(-4);
		assertEquals(112, page());
		phone.key(-4);
		// A second right press on the last unlocked page leaves it unchanged.
		assertEquals(112, page());
		phone.key(-3);
		phone.key(-3);
		assertEquals(111, page());
	}

	// Help (3) scrolls with down/up within 0..(lines - visible lines); about (7) shows its version
	// line with MIDlet-Version in place of the '#'.
	@Test
	public void helpScrollsAndAboutShowsVersion() {
		phone.toMenu();
		phone.row(16);
		phone.go(-5, 3);
		// The English help has 7 lines; with 6 of them shown it scrolls by 1.
		phone.set("visibleLines", (byte) 6);
		phone.key(-2);
		Phone.waitFor(() -> (Integer) phone.get("scrollOffset") == 1, 2000);
		phone.key(-2);
		// A second down press at the maximum offset (7 - 6 = 1) keeps the offset at 1.
		Phone.waitFor(() -> (Integer) phone.get("scrollOffset") == 1, 2000);
		phone.key(-1);
		phone.key(-1);
		Phone.waitFor(() -> (Integer) phone.get("scrollOffset") == 0, 2000);
		phone.go(-7, 0);
		phone.row(20);
		phone.go(-5, 7);
		List<String> s = drawn();
		Phone.waitFor(() -> s.contains("V1.0.0"), 2000);
	}
}
