import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

// Boots the MIDlet once per JVM in the headless emulator and drives it as a player does:
// keys and commands run on the emulator's event thread, between two frames of the game.
class Driver
{
	static final int STAR = 42, SOFT_L = -6, SOFT_R = -7;
	static int UP, DOWN, LEFT, RIGHT, FIRE;

	/** Whether the last boot showed the splash picture and the loading bar. */
	static boolean sawSplash, sawLoading;

	/** Tip and tutorial boxes closed by the last ready(). */
	static int boxes;

	private static String jad;

	/** Starts the MIDlet when none runs and waits for "Enable sound?" (menu 20); true if it did. */
	static synchronized boolean boot() throws Exception
	{
		if (HG.instance != null && (Boolean) get(HG.class, "running"))
		{
			return false;
		}
		System.setProperty("java.awt.headless", "true");
		if (jad == null)
		{
			// no jar manifest in-process: the emulator reads the same attributes from a jad
			final File f = File.createTempFile("hg-test", ".jad");
			f.deleteOnExit();
			final FileWriter w = new FileWriter(f);
			w.write("MIDlet-Version: 1.0.0\nMIDlet-Info-URL: http://localhost/\n");
			w.close();
			jad = f.getPath();
		}
		final HG old = HG.instance;
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "HG", "--propertiesjad", jad});
		assertTrue("MIDlet started", HG.instance != old);
		sawSplash = sawLoading = false;
		until("menu 20", () -> {
			sawSplash |= HG.getSplashImage() != null && num(HG.class, "pendingState") == 8;
			sawLoading |= num(HG.class, "pendingState") == 5;
			return id() == 20 && get(HG.class, "loadingThread") == null;
		});
		final Canvas c = (Canvas) Display.getDisplay(HG.instance).getCurrent();
		UP = c.getKeyCode(Canvas.UP);
		DOWN = c.getKeyCode(Canvas.DOWN);
		LEFT = c.getKeyCode(Canvas.LEFT);
		RIGHT = c.getKeyCode(Canvas.RIGHT);
		FIRE = c.getKeyCode(Canvas.FIRE);
		return true;
	}

	/** Runs r on the event thread, between frames, and waits for it. */
	static void on(Runnable r) throws Exception
	{
		boot();
		final Throwable[] error = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(HG.instance).callSerially(() -> {
			try
			{
				r.run();
			}
			catch (Throwable e)
			{
				error[0] = e;
			}
			done.countDown();
		});
		assertTrue("event thread", done.await(10, TimeUnit.SECONDS));
		if (error[0] instanceof Error)
		{
			throw (Error) error[0];
		}
		if (error[0] != null)
		{
			throw new AssertionError(error[0].toString(), error[0]);
		}
	}

	static void press(int key) throws Exception
	{
		on(() -> {
			Commands.keyEvent(key, true);
			Commands.keyEvent(key, false);
		});
	}

	static void presses(int... keys) throws Exception
	{
		for (int k : keys)
		{
			press(k);
		}
	}

	static void hold(int key, boolean down) throws Exception
	{
		on(() -> Commands.keyEvent(key, down));
	}

	/** Types digits as keys 0-9, all between two frames. */
	static void type(String digits) throws Exception
	{
		on(() -> {
			for (int i = 0; i < digits.length(); i++)
			{
				Commands.keyEvent(digits.charAt(i), true);
				Commands.keyEvent(digits.charAt(i), false);
			}
		});
	}

	static void cmd(int cmd, int param) throws Exception
	{
		on(() -> HG.handleCommand(cmd, param));
	}

	interface Cond
	{
		boolean ok() throws Exception;
	}

	static void until(String what, Cond c) throws Exception
	{
		final long end = System.currentTimeMillis() + 15000;
		while (!c.ok())
		{
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}

	/** Waits n frames of the game loop. */
	static void frames(int n) throws Exception
	{
		final int t = HG.elapsedTime + n * 100;
		until(n + " frames", () -> HG.elapsedTime >= t);
	}

	// reflection on private state: a Class for static fields, else the object
	static Field field(Object o, String name)
	{
		Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
		try
		{
			final Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		}
		catch (NoSuchFieldException e)
		{
			throw new AssertionError(e);
		}
	}

	static Object get(Object o, String name)
	{
		try
		{
			return field(o, name).get(o instanceof Class ? null : o);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	static int num(Object o, String name)
	{
		return ((Number) get(o, name)).intValue();
	}

	static void set(Object o, String name, Object v)
	{
		final Field f = field(o, name);
		final Class<?> t = f.getType();
		if (v instanceof Integer && t != int.class)
		{
			final int i = (Integer) v;
			v = t == byte.class ? (Object) (byte) i : t == short.class ? (Object) (short) i : v;
		}
		try
		{
			f.set(o instanceof Class ? null : o, v);
		}
		catch (IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Calls a private static method of GameCore by name. */
	static Object core(String name, Object... args)
	{
		for (Method m : GameCore.class.getDeclaredMethods())
		{
			if (m.getName().equals(name))
			{
				try
				{
					m.setAccessible(true);
					return m.invoke(null, args);
				}
				catch (InvocationTargetException e)
				{
					throw new AssertionError(name + ": " + e.getCause(), e.getCause());
				}
				catch (IllegalAccessException e)
				{
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError(name);
	}

	/** The id of the menu the top form shows, -1 for a form built by code, -2 with none. */
	static int id()
	{
		final MenuForm f = HG.currentScreen();
		return f == null ? -2 : num(f, "id");
	}

	/** Whether a frame has chosen a state that takes keys since the last change (no loading). */
	static boolean idle()
	{
		final int s = num(HG.class, "pendingState");
		return get(HG.class, "loadingThread") == null && s != -1 && s != 5;
	}

	/** Whether the top form holds a heading or text of string id s. */
	static boolean shows(int s)
	{
		return item(101, s) || item(102, 0, 0, s);
	}

	/** Whether the top form holds an item that starts with these ints. */
	static boolean item(int... v)
	{
		final MenuForm f = HG.currentScreen();
		next:
		for (int i = f == null ? 0 : f.getDepth(); --i >= 0;)
		{
			final int[] it = f.getItem(i);
			for (int j = 0; j < v.length; j++)
			{
				if (j >= it.length || it[j] != v[j])
				{
					continue next;
				}
			}
			return true;
		}
		return false;
	}

	/** The whole text of the top form. */
	static String text()
	{
		final StringBuffer sb = new StringBuffer();
		final MenuForm f = HG.currentScreen();
		for (int i = 0; i < f.getDepth(); i++)
		{
			final int[] it = f.getItem(i);
			if (it[0] == 102 || it[0] == 105 || it[0] == 106)
			{
				sb.append(Strings.get(it[3])).append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * After any loading, drops every form and the pause and marks every tip as seen (tests of
	 * tips clear them), then runs r, all on the event thread.
	 */
	static void reset(Runnable r) throws Exception
	{
		until("loading done", () -> get(HG.class, "loadingThread") == null);
		on(() -> {
			reset();
			r.run();
		});
	}

	private static void reset()
	{
		while (HG.hasScreen())
		{
			HG.popScreen();
		}
		set(HG.class, "paused", false);
		set(HG.class, "moveDirection", 0);
		set(HG.class, "splashTimer", 0);
		Ui.reset(null);
		set(GameCore.class, "pendingFlags", -1);
	}

	/** Back to the main menu as after a game; menu 0 reloads the menu pictures. */
	static void home() throws Exception
	{
		reset(() -> HG.pushScreen(new MenuForm(0)));
		until("main menu", () -> id() == 0 && idle());
	}

	/** From the main menu: Play > Free play > mode m > Start (> character), then waits for the board. */
	static void start(int m) throws Exception
	{
		home();
		on(GameCore::resetUnlocks);
		presses(FIRE, DOWN, FIRE);
		for (int i = 0; i < m; i++)
		{
			press(RIGHT);
		}
		assertTrue("mode menu", id() == 11 + m);
		presses(UP, FIRE);
		if (m >= 2 && m <= 4)
		{
			until("character", () -> id() == 17);
			press(FIRE);
		}
		ready();
		assertTrue("mode", GameCore.getMode() == m);
	}

	/**
	 * Waits until the board is full and takes keys, closing tip and tutorial boxes on the way.
	 * The board fills a tile a frame; to save time the game's own update runs between frames.
	 */
	static void ready() throws Exception
	{
		boxes = 0;
		until("game", () -> {
			if (!idle())
			{
				return false;
			}
			if (id() == -1 && HG.currentScreen().type == 10)
			{
				press(SOFT_L);
				boxes++;
			}
			on(() -> {
				for (int i = 0; i < 50 && phase() == 1 && !HG.hasScreen() && HG.getScreenId() == 0; i++)
				{
					GameCore.update();
				}
			});
			return !HG.hasScreen() && HG.getScreenId() == 0 && phase() == 0;
		});
	}

	static int phase()
	{
		return num(GameCore.class, "phase");
	}

	/** Sets the colours of the board, one string of six digits a row, every cell idle. */
	static void board(String... rows) throws Exception
	{
		on(() -> setBoard(rows));
	}

	/** board() on the event thread. */
	static void setBoard(String... rows)
	{
		final short[][][] b = (short[][][]) get(GameCore.class, "board");
		for (int y = 0; y < 6; y++)
		{
			for (int x = 0; x < 6; x++)
			{
				if (b[y][x] == null)
				{
					b[y][x] = new short[14];
					b[y][x][9] = -1;
				}
				b[y][x][0] = (short) (rows[y].charAt(x) - '0');
				b[y][x][1] = b[y][x][2] = b[y][x][8] = 0;
			}
		}
	}

	/** A board with no two neighbours alike. */
	static final String[] PLAIN = {"012301", "230123", "012301", "230123", "012301", "230123"};

	/** Holds fire until the matches clear, then waits for the board to settle. */
	static void clear() throws Exception
	{
		hold(FIRE, true);
		until("clearing", () -> phase() == 2);
		hold(FIRE, false);
		until("settled", () -> phase() != 2);
	}

	/** Waits for the result form; fast skips the end banner's flight off the board. */
	static void result(boolean fast) throws Exception
	{
		until("result", () -> {
			if (fast)
			{
				on(() -> {
					final short[][] m = (short[][]) get(GameCore.class, "messageData");
					for (int i = num(GameCore.class, "messageCount"); --i >= 0;)
					{
						m[i][4] = 1;
					}
				});
			}
			return idle() && id() == -1 && HG.currentScreen().type == 4;
		});
	}

	/** The first computer opponent. */
	static Player ai()
	{
		for (int i = 1; i < 4; i++)
		{
			if (GameCore.players[i] != null)
			{
				return GameCore.players[i];
			}
		}
		return null;
	}
}
