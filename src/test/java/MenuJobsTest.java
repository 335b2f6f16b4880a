/*
 * Drives the game's menus with key presses on the running emulator and checks where each press
 * lands by screen id, stored settings and private fields read through reflection. Every test after
 * job01Start begins with home(), so each walks its own path from the main menu, while job01Start
 * boots the program and answers the sound prompt. Blocks passed to on() change game state
 * directly. Some tests set HG.settings to null so the values must come back from storage, as they
 * would after a restart.
 */
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Jobs 1-3 and 17-23 of JOBS.md: start, menus, tips, options, statistics, help, about, saved state.
public class MenuJobsTest extends Driver
{
	/**
	 * Reads the private static flag through reflection; job03 and job22 treat it turning false as
	 * the sign that the program quit.
	 */
	static boolean running()
	{
		return (Boolean) get(HG.class, "running");
	}

	@Test
	public void job01Start() throws Exception
	{
		// If the first boot reports failure, command 0x1004 is sent and boot is tried once more;
		// the result of the second try is ignored and the asserts below decide.
		if (!boot())
		{
			cmd(0x1004, 0);
			boot();
		}
		assertTrue("splash", sawSplash);
		assertTrue("loading bar", sawLoading);
		assertEquals("Enable sound?", 20, id());
		press(FIRE);
		until("main menu", () -> id() == 0 && idle());
	}

	@Test
	public void job02Sound() throws Exception
	{
		home();
		// Popping the top screen and sending 0x1801 brings back the "Enable sound?" screen, id 20
		// as job23 asserts, so both answers can be tried in one test.
		on(() -> {
			HG.popScreen();
			HG.handleCommand(0x1801, 0);
		});
		// DOWN then FIRE answers No, which leaves slot 0 at 1 and slot 1 at 0; answering Yes below
		// gives the opposite pair.
		presses(DOWN, FIRE);
		until("main menu", () -> id() == 0 && idle());
		assertTrue("No: sound and music off", HG.readSetting(0) == 1 && HG.readSetting(1) == 0);
		on(() -> {
			HG.popScreen();
			HG.handleCommand(0x1801, 0);
		});
		press(FIRE);
		until("main menu", () -> id() == 0 && idle());
		assertTrue("Yes: sound and music on", HG.readSetting(0) == 0 && HG.readSetting(1) == 1);
	}

	@Test
	public void job03MainMenu() throws Exception
	{
		// Screen ids of the first five main menu entries in order; entry i is reached with i DOWN
		// presses, so home() must leave the cursor on the first entry.
		final int[] screens = {8, 21, 22, 23, 40};
		for (int i = 0; i < screens.length; i++)
		{
			home();
			for (int j = 0; j < i; j++)
			{
				press(DOWN);
			}
			press(FIRE);
			assertEquals("entry " + i, screens[i], id());
		}
		home();
		// Going up wraps: two UP presses reach the more games entry, and one reaches exit, which
		// is entered with hold(FIRE, true) instead of a plain press.
		presses(UP, UP, FIRE);
		assertTrue("more games prompt", Ui.isActive());
		press(SOFT_R);
		assertFalse("prompt closed", Ui.isActive());
		home();
		press(UP);
		hold(FIRE, true);
		assertFalse("exit", running());
	}

	@Test
	public void job17Tips() throws Exception
	{
		home();
		// At stage 0 the play entry opens a screen titled with string 10; asking for all tips
		// again makes the first game show its tips even if an earlier test cleared them.
		GameCore.stageIndex = 0;
		press(FIRE);
		assertEquals("play title with tips shown", Strings.get(10), HG.currentScreen().getTitle());
		presses(UP, FIRE);
		assertEquals("show all tips again?", 9, id());
		press(FIRE);
		until("tips cleared", () -> !GameCore.hasPendingUnlock() && id() == 8);
		// This path starts the first game, where ready() waits for play and two tip boxes must
		// have appeared.
		presses(UP, FIRE, UP, FIRE);
		ready();
		assertEquals("first game tips", 2, boxes);
		press(FIRE);
		until("shift mode tip", () -> idle() && id() == -1);
		// After the shift mode tip is dismissed and play goes on, no screen may be open one frame
		// later, so that tip does not come back.
		presses(SOFT_L, FIRE, FIRE);
		frames(1);
		assertFalse("shown once", HG.hasScreen());
	}

	@Test
	public void job18Options() throws Exception
	{
		home();
		// Music in slot 1 and slot 6 both start at 1, so each toggle below has a known result.
		on(() -> {
			HG.writeSetting(1, 1);
			HG.writeSetting(6, 1);
		});
		presses(DOWN, FIRE);
		assertEquals("options", 21, id());
		// FIRE flips music at once, before anything is saved; SOFT_R cancels, and the old value
		// must return.
		press(FIRE);
		assertEquals("music toggled", 0, HG.readSetting(1));
		press(SOFT_R);
		until("main menu", () -> id() == 0 && idle());
		assertEquals("cancel puts it back", 1, HG.readSetting(1));
		// FIRE reopens options because the main menu cursor is still on that entry; DOWN moves to
		// the option kept in slot 6, FIRE flips it to 0 and SOFT_L saves and returns to screen 0.
		presses(FIRE, DOWN, FIRE, SOFT_L);
		assertTrue("saved", HG.readSetting(6) == 0 && id() == 0);
		// a restart reads the settings again from record 0
		on(() -> set(HG.class, "settings", null));
		assertTrue("kept", HG.readSetting(6) == 0 && HG.readSetting(1) == 1);
	}

	@Test
	public void job19Statistics() throws Exception
	{
		home();
		// Statistic slots shown on pages 1 to 7; each slot gets the distinct value 9100 + i to
		// find in its page's text.
		final int[] stat = {0, 13, 23, 33, 43, 46, 50};
		for (int i = 0; i < stat.length; i++)
		{
			GameCore.stats[stat[i]] = 9100 + i;
		}
		// Slot 46 is shown as a time: 3725 seconds is 62 minutes and 5 seconds, so page 6 must
		// show 62:05 instead of 9105.
		GameCore.stats[46] = 3725;
		presses(DOWN, DOWN, FIRE);
		assertEquals("statistics", 22, id());
		for (int i = 0; i < stat.length; i++)
		{
			press(FIRE);
			assertEquals("page", i + 1, id());
			assertTrue("page " + (i + 1), text().indexOf(i == 5 ? "62:05" : "" + (9100 + i)) >= 0);
			// SOFT_R goes back to the list and DOWN selects the next entry, so the next FIRE opens
			// page i + 2.
			presses(SOFT_R, DOWN);
		}
	}

	@Test
	public void job20Help() throws Exception
	{
		home();
		presses(DOWN, DOWN, DOWN, FIRE);
		assertEquals("help", 23, id());
		// A closed help topic takes one line of font 1 and an open one takes one line more than
		// its text; with two topics, DOWN opens the second and closes the first.
		final int fh = Draw.fontHeight(1);
		for (int i = 0; i < 2; i++)
		{
			final MenuForm f = HG.currentScreen();
			final int[] h = (int[]) get(f, "heights");
			assertEquals("topic " + i + " opened", fh * (1 + f.getLines(i).length), h[i]);
			assertEquals("others closed", fh, h[1 - i]);
			press(DOWN);
		}
	}

	@Test
	public void job21About() throws Exception
	{
		home();
		presses(UP, UP, UP, FIRE);
		assertEquals("about", 40, id());
		final MenuForm f = HG.currentScreen();
		// Field 3 of an item holds the id of the string it shows.
		assertEquals("year of the build", "(c) 2009", Strings.get(f.getItem(0)[3]));
		assertEquals("MIDlet-Version", "1.0.0", Strings.get(f.getItem(3)[3]));
	}

	@Test
	public void job22MoreGames() throws Exception
	{
		home();
		final String[] asked = new String[1];
		// The emulator behind MIDletBridge is swapped for a proxy that records the URL of any
		// platformRequest and passes every call on to the real one; the finally block puts the
		// original back for later tests.
		final Object host = get(MIDletBridge.class, "emulator");
		set(MIDletBridge.class, "emulator", Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {MicroEmulator.class}, (o, m, a) -> {
			if (m.getName().equals("platformRequest"))
			{
				asked[0] = (String) a[0];
			}
			return m.invoke(host, a);
		}));
		try
		{
			presses(UP, UP, FIRE);
			// pendingState 10 marks the prompt waiting for an answer; FIRE accepts it, which must
			// request the URL and end the program.
			until("prompt", () -> num(HG.class, "pendingState") == 10);
			press(FIRE);
			until("program ended", () -> !running());
			assertEquals("url opened", "http://localhost/", asked[0]);
		}
		finally
		{
			set(MIDletBridge.class, "emulator", host);
		}
	}

	@Test
	public void job23SavedState() throws Exception
	{
		home();
		on(() -> {
			// Progress, a statistic and slot 8 are set and saved, then replaced with the values a
			// restart starts from and HG.settings is cleared, so the checks pass only if
			// everything is read back from storage.
			GameCore.stageIndex = 3;
			set(GameCore.class, "flagsA", 9);
			set(GameCore.class, "flagsC", 0x0012);
			GameCore.stats[5] = 77;
			HG.writeSetting(8, 0);
			GameCore.saveState();
			// what a restart forgets
			GameCore.stageIndex = 0;
			set(GameCore.class, "flagsA", 1);
			set(GameCore.class, "flagsC", 0);
			GameCore.stats[5] = 0;
			set(HG.class, "settings", null);
			HG.popScreen();
			HG.handleCommand(0x1801, 0);
		});
		assertEquals("Enable sound?", 20, id());
		assertTrue("progress", GameCore.stageIndex == 3 && num(GameCore.class, "flagsA") == 9 && num(GameCore.class, "flagsC") == 0x12);
		assertEquals("stats", 77, GameCore.stats[5]);
		assertEquals("settings", 0, HG.readSetting(8));
	}
}
