import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Faults that were mended: each test fails on the old line.
public class RegressionTest {

	private Phone phone = new Phone();

	@Before
	public void setUp() {
		// Every test runs against the loaded game, so setup waits up to 20 s for state 61 before
		// touching any field.
		Phone.waitFor(() -> (Byte) phone.get("state") == 61, 20000);
	}

	@After
	public void tearDown() {
		phone.destroy();
	}

	// With the ring wrapped (bufferWrapped) and bufferHead 1, the two slots before it are 0 and 14;
	// a key stored there twice in a row is not stored again.
	@Test
	public void repeatBeforeWrappedHead() {
		// The loop is held so it cannot poll input or move the ring while the test writes the
		// slots by hand.
		RulesTest.freeze(phone);
		int[] ring = (int[]) phone.get("inputBuffer");
		// Slots 0 and 14 hold the same key bit; with the ring wrapped and head 1, these are the
		// two entries just before the head.
		ring[0] = 1 << 3;
		ring[14] = 1 << 3;
		phone.set("bufferWrapped", true);
		phone.set("bufferHead", (byte) 1);
		phone.set("bufferTail", (byte) 5);
		phone.press(42);
		// pollInput is called directly because the held loop will not call it. Head still 1 and
		// slot 1 still 0 show the press was dropped as a repeat.
		phone.call("pollInput");
		assertEquals((byte) 1, phone.get("bufferHead"));
		assertEquals(0, ring[1]);
	}

	// After 8 queued tables are read, the next read ends the queue and the queue works again.
	@Test
	public void dequeueAfterEightTables() {
		for (int i = 1; i <= 8; i++) {
			phone.call("enqueue", i);
		}
		for (int i = 1; i <= 8; i++) {
			assertEquals((byte) i, phone.call("dequeue"));
		}
		// -1 means the queue is empty. The enqueue after it checks that running empty leaves the
		// queue usable.
		assertEquals((byte) -1, phone.call("dequeue"));
		phone.call("enqueue", 5);
		assertEquals((byte) 5, phone.call("dequeue"));
	}

	// Slots 1 and 2 queued for removal in one tick remove customers 1 and 2.
	@Test
	public void twoRemovalsInOneTick() {
		byte[] units = (byte[]) phone.get("activeCustomers");
		for (byte i = 0; i < units.length; i++) {
			// Slots 0 to 3 hold customers 0 to 3 and -1 marks every other slot empty.
			units[i] = i < 4 ? i : -1;
		}
		phone.set("activeCount", (byte) 4);
		phone.call("queueRemoval", (byte) 1, (byte) 0);
		phone.call("queueRemoval", (byte) 2, (byte) 0);
		phone.call("processRemovals");
		assertEquals((byte) 2, phone.get("activeCount"));
		// The two survivors move down in order, so slots 0 and 1 read 0 and 3.
		assertArrayEquals(new byte[] { 0, 3 }, new byte[] { units[0], units[1] });
	}

	// Dishes dropped (action 2) from both hands for waiting customers go back with their hand
	// links cleared, so when those customers leave, what the hands hold later stays.
	@Test
	public void droppedDishUnlinked() {
		phone.call("loadFrameSet", 2050);
		short[] hands = (short[]) phone.get("playerInfo");
		short[][] orders = (short[][]) phone.get("orderInfo");
		short[][] customers = (short[][]) phone.get("customerInfo");
		// Each hand holds dish 2 and is linked both ways: hand slot 10+i points to order i, and
		// order field 2 points back to hand slot 8+i.
		hands[6] = 2;
		for (int i = 0; i < 2; i++) {
			hands[8 + i] = 2;
			hands[10 + i] = (short) i;
			orders[i][1] = (short) i;
			orders[i][2] = (short) (8 + i);
			customers[i][2] = 8;
			customers[i][18] = (short) i;
		}
		phone.call("performAction", true);
		// The drop empties both hands and moves dish 2 into field 0 of each order.
		assertArrayEquals(new short[] { 0, 0, 2, 2 }, new short[] { hands[8], hands[9], orders[0][0], orders[1][0] });
		// New contents must outlast clearOrder on both orders, which proves the drop removed the
		// hand links.
		hands[8] = 3;
		hands[9] = 4;
		phone.call("clearOrder", (short) 0);
		phone.call("clearOrder", (short) 1);
		assertArrayEquals(new short[] { 3, 4 }, new short[] { hands[8], hands[9] });
	}

	// Level 2 marks grid cell [2][1]; a level 0 loaded after it has the cell free again.
	@Test
	public void lowerLevelAfterLevelTwoHasAFreeGrid() {
		RulesTest.freeze(phone);
		phone.set("campaignLevel", (byte) 2);
		phone.call("initLevel");
		assertEquals((byte) 2, ((byte[][]) phone.get("pathGrid"))[2][1]);
		phone.set("campaignLevel", (byte) 0);
		phone.call("initLevel");
		// -1 is a free cell, so initLevel must reset cells that level 2 marked.
		assertEquals((byte) -1, ((byte[][]) phone.get("pathGrid"))[2][1]);
	}

	// With sound off (soundOff 1) playMusic creates no player (the loop is held, since
	// state 61 stops the music on every frame).
	@Test
	public void noMusicWithSoundOff() {
		RulesTest.freeze(phone);
		phone.set("soundOff", (byte) 1);
		phone.call("playMusic", 0);
		assertNull(phone.get("midiPlayer"));
	}
}
