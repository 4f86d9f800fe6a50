import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Game loop, key latches, animation slots, bitmap text and resource loading.
 *
 * Resources are read from "/" + id + ".png" (images) or "/" + id + ".txt" (UTF-8, everything else).
 * In sprite-set, frame-set and map files blank lines and lines starting with '#' are skipped;
 * numbers are decimal, separated by single spaces.
 * - Sprite set: first line = image id; then one frame per line, in index order:
 *   "originX originY sourceX sourceY width height [glyphChar auxB auxC auxD]" (Sprite.readFrame order).
 *   In fonts, glyphChar is the Unicode value of the glyph's character.
 * - Frame set: one animation per line, in index order: "L" (loops) or "O" (plays once, then holds
 *   its last step), then steps "frame,ticks" or "frame,ticks,dx,dy".
 * - Map: "S x y imageId cellW cellH flags extra", "C w h" (cells), "T row t0 t1 ...",
 *   "O id x y" (pixels), "K cmd value"; the callbacks are made in file order.
 * - Text table: line n is entry n.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

	protected MIDlet midlet;

	private boolean running = true;

	// Milliseconds per tick.
	private int tickRate = 70;

	// Ticks counted by the loop and not yet taken by takeTicks.
	private int ticks;

	// Offscreen image that render draws into and paint shows.
	private Image screen;

	private Graphics screenGraphics;

	// Latched keys by code (see keyPressed).
	private final boolean[] keys = new boolean[32];

	// Keys released since the tick began, by code; their latches are cleared at the end of the
	// tick. Key events wait for a running tick to end, so every press is seen by an update.
	private final boolean[] released = new boolean[32];

	// Loaded frame sets by id: per animation {loop flag, then frame, ticks, dx, dy per step}.
	private Hashtable frameSets = new Hashtable();

	// Per slot: the bound animation, its current step and the ticks spent in that step.
	private int[][] slotAnims = new int[94][];

	private int[] slotSteps = new int[94];

	private int[] slotTimes = new int[94];

	// Current bitmap font; null draws with the native font.
	private Sprite[] font;

	private String[] strings;

	public BaseCanvas(MIDlet m) {
		midlet = m;
		setFullScreenMode(true);
		screen = Image.createImage(getWidth(), getHeight());
		screenGraphics = screen.getGraphics();
	}

	// Starts the loop thread; the MIDlet calls it once.
	public void start() {
		new Thread(this).start();
	}

	public void run() {
		// The loop polls once per tick until the canvas is not landscape, and only then sends the
		// start event (0), so the game never starts sideways.
		while (getDisplayMode() == 0) {
			pause(tickRate);
		}
		handleEvent(0);
		while (running) {
			long t = System.currentTimeMillis();
			// Counted before update, so a takeTicks made during this tick's update returns at
			// least 1.
			ticks++;
			// Key events lock the same monitor, so the latches cannot change while update and
			// render run.
			synchronized (keys) {
				update();
				screenGraphics.setClip(0, 0, screen.getWidth(), screen.getHeight());
				render(screenGraphics);
				for (int i = 0; i < keys.length; i++) {
					// A key pressed and released within one tick stays latched for that whole tick
					// and is cleared only here, so update always sees it once.
					keys[i] &= !released[i];
					released[i] = false;
				}
			}
			repaint();
			// Sleeps for the rest of the tick but never less than 1 ms. With tickRate 70, 30 ms of
			// work sleeps 40 ms; 90 ms of work sleeps 1 ms.
			pause(Math.max(1, tickRate - (System.currentTimeMillis() - t)));
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	protected void paint(Graphics g) {
		g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void hideNotify() {
		handleEvent(1);
	}

	protected void showNotify() {
		handleEvent(2);
	}

	public abstract void update();

	public abstract void render(Graphics g);

	// 0 start, 1 interruption, 2 resume, 3 exit.
	public void handleEvent(int e) {
		if (e == 3) {
			running = false;
			midlet.notifyDestroyed();
		}
	}

	public void handleCommand(int cmd) {
	}

	// Map callbacks (see loadMap).
	public void setSpriteParams(int x, int y, int imageId, int cellW, int cellH, int flags, int extra) {
	}

	public void createTileMap(int w, int h) {
	}

	public void setMapTile(int col, int row, int tile) {
	}

	public void placeMapObject(int id, int x, int y) {
	}

	public void onCommand(int cmd, int value) {
	}

	// 0 when the canvas is in an unsupported orientation (landscape).
	public int getDisplayMode() {
		// A square canvas counts as mode 1.
		return getWidth() > getHeight() ? 0 : 1;
	}

	public void setTickRate(int ms) {
		tickRate = ms;
	}

	public static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static void drawImage(Graphics g, Image i, int x, int y, int anchor) {
		g.drawImage(i, x, y, anchor);
	}

	public static void drawImageRegion(Image src, int sx, int sy, int w, int h, Graphics g, int dx, int dy) {
		// Regions with a zero or negative width or height are not passed to drawRegion.
		if (w > 0 && h > 0) {
			g.drawRegion(src, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawFrameRect(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	// Key codes: 1 up, 6 down, 2 left, 5 right, 8 fire, 16+n digit n, 3 '*', 10 '#', 27/29 left/right soft.
	protected void keyPressed(int k) {
		int c = code(k);
		if (c > 0) {
			synchronized (keys) {
				keys[c] = true;
				// A new press cancels a release still pending in this tick, so the key stays
				// latched past the tick's end.
				released[c] = false;
			}
		}
	}

	protected void keyReleased(int k) {
		synchronized (keys) {
			// Only marks the release; the latch is cleared at the end of the tick. An unmapped key
			// marks code 0, which keyPressed never latches.
			released[code(k)] = true;
		}
	}

	private int code(int k) {
		int c = 0;
		if (k >= KEY_NUM0 && k <= KEY_NUM9) {
			// KEY_NUM0 to KEY_NUM9 are consecutive, so '7' gives 16 + 7 = 23; the highest code,
			// 29, still fits the 32-entry arrays.
			c = 16 + k - KEY_NUM0;
		} else if (k == KEY_STAR) {
			c = 3;
		} else if (k == KEY_POUND) {
			c = 10;
		} else if (k == -6) {
			c = 27;
		} else if (k == -7) {
			c = 29;
		} else {
			switch (getGameAction(k)) {
			case UP:
				c = 1;
				break;
			case DOWN:
				c = 6;
				break;
			case LEFT:
				c = 2;
				break;
			case RIGHT:
				c = 5;
				break;
			case FIRE:
				c = 8;
				break;
			}
		}
		return c;
	}

	protected void keyRepeated(int k) {
		// A repeat latches the key again, just like a new press.
		keyPressed(k);
	}

	public boolean isKeyDown(byte c) {
		return keys[c];
	}

	public boolean isAnyKeyDown() {
		return readKey() != 0;
	}

	// Latched keys as bits 1 << code.
	public int readKey() {
		int m = 0;
		for (int i = 0; i < keys.length; i++) {
			if (keys[i]) {
				// Every code is below 32, so each one has its own bit; code 29 gives 1 << 29.
				m |= 1 << i;
			}
		}
		return m;
	}

	// Clears all key latches.
	public void clearKeys() {
		for (int i = 0; i < keys.length; i++) {
			keys[i] = false;
		}
	}

	public Sprite[] loadSprites(int id) {
		String[] l = readLines(id, true);
		// The first kept line is the image id, so frame i comes from line i + 1, and all frames
		// share one Image.
		Image image = loadImage(Integer.parseInt(l[0]));
		Sprite[] s = new Sprite[l.length - 1];
		for (int i = 0; i < s.length; i++) {
			int[] v = ints(l[i + 1], ' ');
			// Lines with only the six required numbers leave the four glyph fields 0.
			short[] d = new short[10];
			for (int j = 0; j < v.length; j++) {
				d[j] = (short) v[j];
			}
			s[i] = new Sprite(image);
			s[i].readFrame(d);
		}
		return s;
	}

	public void loadFrameSet(int id) {
		String[] l = readLines(id, true);
		int[][] anims = new int[l.length][];
		for (int i = 0; i < l.length; i++) {
			// substring(2) drops the 'L' or 'O' and the space after it.
			String[] steps = split(l[i].substring(2), ' ');
			// Each step takes 4 ints, and "frame,ticks" steps leave dx and dy at 0. For example,
			// "L 0,3 1,3" gives {1, 0,3,0,0, 1,3,0,0}.
			int[] a = new int[1 + 4 * steps.length];
			a[0] = l[i].charAt(0) == 'L' ? 1 : 0;
			for (int j = 0; j < steps.length; j++) {
				int[] v = ints(steps[j], ',');
				System.arraycopy(v, 0, a, 1 + 4 * j, v.length);
			}
			anims[i] = a;
		}
		frameSets.put(new Integer(id), anims);
	}

	// Binds the slot to an animation of a loaded frame set and restarts it.
	public void startAnim(int slot, int setId, int anim) {
		slotAnims[slot] = ((int[][]) frameSets.get(new Integer(setId)))[anim];
		slotSteps[slot] = 0;
		slotTimes[slot] = 0;
	}

	// Advances the slot; false once a non-looping animation has ended, or if the slot is unbound.
	public boolean advanceAnim(int slot, int ticks) {
		int[] a = slotAnims[slot];
		if (a == null) {
			return false;
		}
		// The index of the last step. A length of 9 (one flag plus 2 steps) gives 1.
		int last = (a.length - 1) / 4 - 1;
		slotTimes[slot] += ticks;
		// A large ticks value can pass several steps in one call. A non-looping animation stops on
		// its last step without reducing its time, so later calls keep returning false and that
		// frame stays drawn.
		while (slotTimes[slot] >= a[2 + 4 * slotSteps[slot]]) {
			if (slotSteps[slot] == last && a[0] == 0) {
				return false;
			}
			// Leftover ticks carry into the next step. For example, 5 ticks spent on a 4-tick step
			// leave 1.
			slotTimes[slot] -= a[2 + 4 * slotSteps[slot]];
			slotSteps[slot] = slotSteps[slot] == last ? 0 : slotSteps[slot] + 1;
		}
		return true;
	}

	// Draws the slot's current frame plus its offset; transform 2 mirrors it horizontally.
	public void drawSpriteFrame(Graphics g, Sprite[] frames, int slot, int x, int y, int transform) {
		int[] a = slotAnims[slot];
		if (frames == null || a == null) {
			return;
		}
		int b = 1 + 4 * slotSteps[slot];
		// When mirrored, the frame's x offset is applied in the other direction.
		frames[a[b]].drawFrame(g, transform == 2 ? x - a[b + 2] : x + a[b + 2], y + a[b + 3], transform);
	}

	// Ticks elapsed since the last call.
	public int takeTicks() {
		int t = ticks;
		// Reset to 0, so each counted tick is returned by one call only.
		ticks = 0;
		return t;
	}

	public void loadLanguage(int id) {
		strings = readLines(id, false);
	}

	public String getString(int i) {
		return strings[i];
	}

	public void useFont(Sprite[] f) {
		font = f;
	}

	// Mode 0 draws with the native font in the Graphics colour until the next useFont.
	public void setTextMode(int m) {
		if (m == 0) {
			font = null;
		}
	}

	// There is no per-string text state.
	public void resetTextState() {
	}

	// Anchor: RIGHT, else HCENTER, else left; y is the top.
	public void drawText(Graphics g, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= measureText(s);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= measureText(s) / 2;
		}
		if (font == null) {
			g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		for (int i = 0; i < s.length(); i++) {
			Sprite glyph = glyph(s.charAt(i));
			if (glyph != null) {
				glyph.drawFrame(g, x, y, 0);
			}
			// The pen advances even past a character without a glyph, so a missing character
			// leaves a 4-pixel gap.
			x += charWidth(s.charAt(i));
		}
	}

	public void drawChar(Graphics g, char c, int x, int y, int anchor) {
		drawText(g, String.valueOf(c), x, y, anchor);
	}

	public int measureText(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			w += charWidth(s.charAt(i));
		}
		return w;
	}

	// Glyph width + 1; 4 for a character without a glyph.
	public int charWidth(char c) {
		if (font == null) {
			return Font.getDefaultFont().charWidth(c);
		}
		Sprite glyph = glyph(c);
		// The + 1 leaves one pixel between glyphs. This width is also what measureText adds up for
		// alignment.
		return glyph == null ? 4 : glyph.width + 1;
	}

	private Sprite glyph(char c) {
		// A linear search; when two frames share a glyphChar, the first one is used.
		for (int i = 0; i < font.length; i++) {
			if (font[i].glyphChar == c) {
				return font[i];
			}
		}
		return null;
	}

	public int getCanvasWidth() {
		return getWidth();
	}

	public int getCanvasHeight() {
		return getHeight();
	}

	public Image loadImage(int id) {
		try {
			return Image.createImage("/" + id + ".png");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void loadMap(int id) {
		String[] l = readLines(id, true);
		for (int i = 0; i < l.length; i++) {
			// substring(2) drops the tag and its space. Every field must be an integer, or
			// parseInt throws and the rest of the map is not read.
			int[] v = ints(l[i].substring(2), ' ');
			switch (l[i].charAt(0)) {
			case 'S':
				setSpriteParams(v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
				break;
			case 'C':
				createTileMap(v[0], v[1]);
				break;
			case 'T':
				for (int col = 1; col < v.length; col++) {
					// v[0] is the row; the tile at index col belongs to column col - 1.
					setMapTile(col - 1, v[0], v[col]);
				}
				break;
			case 'O':
				placeMapObject(v[0], v[1], v[2]);
				break;
			case 'K':
				onCommand(v[0], v[1]);
				break;
			}
		}
	}

	// Record rec is RMS record rec + 1 of the store "data".
	public boolean saveRecord(int rec, byte[] data) {
		try {
			RecordStore rs = RecordStore.openRecordStore("data", true);
			// Pads the store with empty records until it holds at least rec + 1. For example,
			// saving rec 1 into an empty store adds ids 1 and 2 first.
			while (rs.getNumRecords() <= rec) {
				rs.addRecord(null, 0, 0);
			}
			rs.setRecord(rec + 1, data, 0, data.length);
			rs.closeRecordStore();
			return true;
		} catch (RecordStoreException e) {
			e.printStackTrace();
			return false;
		}
	}

	// Null when the store or the record is absent; getRecord gives null for an empty record.
	public byte[] loadRecord(int rec) {
		try {
			RecordStore rs = RecordStore.openRecordStore("data", false);
			byte[] d = rs.getRecord(rec + 1);
			rs.closeRecordStore();
			return d;
		} catch (RecordStoreException e) {
			return null;
		}
	}

	// Sound effects service; GameScreen queues none.
	public void processQueue() {
	}

	// Lines of "/" + id + ".txt" without '\r'; data files also drop blank and '#' lines.
	private String[] readLines(int id, boolean data) {
		Vector v = new Vector();
		try {
			InputStream in = getClass().getResourceAsStream("/" + id + ".txt");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Dropping '\r' lets CRLF files split the same way as LF files.
			for (int b; (b = in.read()) >= 0;) {
				if (b != '\r') {
					out.write(b);
				}
			}
			in.close();
			// Removing byte 13 cannot break a character, since multi-byte UTF-8 sequences use only
			// bytes of 0x80 and above.
			String[] l = split(new String(out.toByteArray(), "UTF-8"), '\n');
			for (int i = 0; i < l.length; i++) {
				// Text tables keep blank lines so that line n stays entry n. A trailing newline
				// adds one last empty entry.
				if (!data || l[i].length() > 0 && l[i].charAt(0) != '#') {
					v.addElement(l[i]);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Lines are added only after the whole file is read, so a read error returns an empty
		// array.
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	private static String[] split(String s, char c) {
		Vector v = new Vector();
		int p = 0;
		// Empty fields are kept: "1,,2" gives three fields.
		for (int e; (e = s.indexOf(c, p)) >= 0; p = e + 1) {
			v.addElement(s.substring(p, e));
		}
		v.addElement(s.substring(p));
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	private static int[] ints(String s, char c) {
		String[] t = split(s, c);
		int[] v = new int[t.length];
		for (int i = 0; i < t.length; i++) {
			v[i] = Integer.parseInt(t[i]);
		}
		return v;
	}
}
