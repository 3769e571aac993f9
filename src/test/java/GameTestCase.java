/*
 * Sets up MicroEmulator once per JVM with a window-less display, an in-memory record store and a
 * J2SE device, then lets tests run GameMidlet one frame at a time. start() waits for any earlier
 * game thread to end, starts the MIDlet, stops its loop and joins it, so that afterwards only the
 * test thread calls update and paint. key() sends a press and a release through the canvas with a
 * frame after each. The record helpers write and read one UTF string per store, the form in which
 * the game's records are read back.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the game in MicroEmulator inside the test's JVM, without a window. start() creates
 * GameMidlet as the host does, then takes over the game loop so that each test steps the frames
 * itself: update, then paint, as GameState.run does.
 */
public abstract class GameTestCase {

	/**
	 * These are the host codes that KeyInput maps: -5 is fire (2), -7 is the right soft key (1),
	 * and -3, -4, -1 and -2 are left, right, up and down.
	 */
	protected static final int FIRE = -5, BACK = -7, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2;

	/**
	 * update is private in GameState, so it is fetched once by reflection and made accessible.
	 */
	private static Method update;

	protected GameMidlet midlet;
	protected GameState game;
	protected Board board;
	/**
	 * An off-screen 176 × 208 image serves as the screen for paint. What gets drawn on it is never
	 * checked.
	 */
	private Graphics screen = Image.createImage(176, 208).getGraphics();

	@BeforeClass
	public static void startHost() throws Exception {
		// The static guard builds the host only once, even though each test class triggers this
		// method.
		if (update != null) {
			return;
		}
		final NoUiDisplayComponent dc = new NoUiDisplayComponent();
		EmulatorContext context = new EmulatorContext() {
			InputMethod im = new J2SEInputMethod();
			DeviceDisplay dd = new J2SEDeviceDisplay(this);
			FontManager fm = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return dc; }
			public InputMethod getDeviceInputMethod() { return im; }
			public DeviceDisplay getDeviceDisplay() { return dd; }
			public FontManager getDeviceFontManager() { return fm; }
			public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		Common common = new Common(context);
		// Record stores live in memory, so they vanish with the JVM. deleteStores still empties
		// them before every test.
		common.setRecordStoreManager(new MemoryRecordStoreManager());
		common.setDevice(DeviceImpl.create(context, GameTestCase.class.getClassLoader(),
				DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
		update = GameState.class.getDeclaredMethod("update");
		update.setAccessible(true);
	}

	@Before
	public void deleteStores() {
		MathUtil.deleteSavedGame("RBIdiom");
		MathUtil.deleteSavedGame("RBGame");
		MathUtil.deleteSavedGame("RBHighscores");
	}

	@After
	public void stopGame() {
		if (midlet != null) {
			// For a game started through startRunning, this ends its thread. After start() no
			// thread is left, and this only clears isRunning.
			midlet.destroyApp(true);
		}
	}

	/** Starts GameMidlet as the host does; its game thread runs. */
	protected GameState startRunning() {
		midlet = new GameMidlet();
		MIDletBridge.setCurrentMIDlet(midlet);
		midlet.startApp();
		game = midlet.game;
		board = game.view.board;
		return game;
	}

	/** Starts GameMidlet and stops its game thread, so that step() runs the frames. */
	protected GameState start() throws Exception {
		// Waiting for an earlier test's game thread to end keeps gameThread() from returning that
		// stale thread.
		while (gameThread() != null) {
			Thread.sleep(10);
		}
		startRunning();
		Thread loop = gameThread();
		while (loop == null) {
			Thread.sleep(10);
			loop = gameThread();
		}
		// Without its MIDlet the loop ends without notifying the host, which keeps the canvas.
		loop.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
			}
		});
		game.midlet = null;
		game.isRunning = false;
		loop.join();
		// Both fields are restored after the join, so later frames run with the MIDlet set and the
		// game marked as running.
		game.midlet = midlet;
		game.isRunning = true;
		// Waiting for the canvas to be shown means paint and the key methods act on a visible
		// canvas.
		while (!game.view.isShown()) {
			Thread.sleep(10);
		}
		return game;
	}

	/** The thread in GameState.run, or null. */
	private static Thread gameThread() {
		// The thread is found by scanning every thread's stack for GameState.run, and the first
		// match is returned.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement e : t.getStackTrace()) {
				if (e.getClassName().equals("GameState") && e.getMethodName().equals("run")) {
					return t;
				}
			}
		}
		return null;
	}

	/** Runs frames of the game loop. */
	protected void step(int frames) throws Exception {
		for (int i = 0; i < frames; i++) {
			// frameTime is set from the clock before each update, as GameState.run does before
			// updating.
			game.frameTime = System.currentTimeMillis();
			update.invoke(game);
			game.view.paint(screen);
		}
	}

	/** Runs frames until the screen is the one given, at most 2000. */
	protected void stepTo(int state) throws Exception {
		// After 2000 frames the assertion fails instead of hanging when the state never comes.
		for (int i = 0; i < 2000 && game.state != state; i++) {
			step(1);
		}
		org.junit.Assert.assertEquals(state, game.state);
	}

	/** Presses and releases a key through the canvas, a frame after each. */
	protected void key(int keyCode) throws Exception {
		game.view.keyPressed(keyCode);
		// A frame between press and release lets update take the key-down and key-up as separate
		// events.
		step(1);
		game.view.keyReleased(keyCode);
		step(1);
	}

	/** Starts the game with English stored as the language, at the main menu with sound off. */
	protected GameState startAtMenu() throws Exception {
		writeRecord("RBIdiom", "ENGLISH##");
		start();
		stepTo(5);
		// BACK on the sound question answers no, so the menu starts with the sound off.
		key(BACK);
		stepTo(6);
		return game;
	}

	/** Starts a new game at level 1 from the main menu. */
	protected GameState startPlay() throws Exception {
		startAtMenu();
		key(FIRE);
		stepTo(21);
		key(FIRE);
		stepTo(11);
		// BACK and then FIRE on the intro screen lead to play, state 0.
		key(BACK);
		key(FIRE);
		stepTo(0);
		// These 20 frames let level 1 load before the test goes on.
		step(20);
		return game;
	}

	/** Calls a private method of GameState. */
	protected Object call(String name, Object... args) throws Exception {
		// The first declared method with the given name is used, so overloads are not told apart.
		for (Method m : GameState.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(game, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	protected static void writeRecord(String name, String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// writeUTF puts a two-byte length first, and readRecord's readUTF reads it back.
		new DataOutputStream(bytes).writeUTF(text);
		MathUtil.writeRecord(name, bytes);
	}

	protected static String readRecord(String name) throws Exception {
		return MathUtil.readRecord(name).readUTF();
	}

	/** Sets every cell from rows of digits; rows not given are emptied. */
	protected void setCells(String[] rows) {
		for (int r = 0; r < 11; r++) {
			for (int c = 0; c < 8; c++) {
				// Digit characters become ball types, so '3' becomes 3. Each row string needs at
				// least 8 characters.
				board.cells[r][c] = (byte) (r < rows.length ? rows[r].charAt(c) - '0' : 0);
			}
		}
	}

	protected byte[] cellBytes() {
		byte[] bytes = new byte[88];
		for (int i = 0; i < 88; i++) {
			// Cells are laid out row by row: cell i is row i / 8, column i % 8, the same order as
			// the level files.
			bytes[i] = board.cells[i / 8][i % 8];
		}
		return bytes;
	}

	static byte[] levelFile(int n) throws Exception {
		// Level files are named nivelN.txt and sit at the jar root.
		InputStream in = GameTestCase.class.getResourceAsStream("/nivel" + n + ".txt");
		return ResourceLoader.readAll(in);
	}
}
