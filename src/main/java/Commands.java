// Keys: turns key codes into the game's events, repeats held keys, keeps the soft keys of the top form.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class Commands {
	// the events of keys 0-9 besides their digit event 13-22: 2 4 6 8 directions, 5 fire, 1 3 7 9 skills
	private static final byte[] DIGITS = {0, 9, 2, 10, 3, 6, 4, 11, 5, 12};
	// the event of each game action: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, GAME_A-D 9-12
	private static final byte[] ACTIONS = {0, 2, 3, 0, 0, 4, 5, 0, 6, 9, 10, 11, 12};
	// the first key of events 1-12, a game action for 2-6; digit events 13-22 are key 35 + event
	private static final int[] KEYS = {0, Canvas.KEY_STAR, Canvas.UP, Canvas.LEFT, Canvas.RIGHT, Canvas.DOWN, Canvas.FIRE, -6, -7,
		Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9};

	private static int held, heldFrames, ticks;

	private static Canvas canvas() {
		return (Canvas) Display.getDisplay(HG.instance).getCurrent();
	}

	// bit e set for each event e of the key
	private static int events(int keyCode) {
		if (keyCode == -6)
			return 1 << 7;
		if (keyCode == -7)
			return 1 << 8;
		if (keyCode == Canvas.KEY_STAR)
			return 1 << 1;
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
			return 1 << keyCode - 35 | 1 << DIGITS[keyCode - Canvas.KEY_NUM0];
		return 1 << ACTIONS[canvas().getGameAction(keyCode)];
	}

	public static void keyEvent(int keyCode, boolean pressed) {
		final int m = events(keyCode);
		if (pressed) {
			held = keyCode;
			heldFrames = 0;
			HG.handleEvent(0, false, false);
			for (int e = 1; e < 23; e++)
				if ((m >> e & 1) != 0)
					HG.handleEvent(e, false, false);
		} else {
			held = 0;
			for (int e = 2; e < 6; e++)
				if ((m >> e & 1) != 0)
					HG.handleKeyEvent(e);
		}
	}

	// every frame: repeats a held key's directions and fire, runs the top form's delayed action
	public static void tick() {
		if (held != 0 && ++heldFrames >= 3) {
			final int m = events(held);
			for (int e = 2; e < 7; e++)
				if ((m >> e & 1) != 0)
					HG.handleEvent(e, true, true);
		}
		final MenuForm f = HG.currentScreen();
		if (f != null && f.delayedAction != -1 && ++ticks % 10 == 0 && --f.delay <= 0) {
			final int a = f.delayedAction;
			f.delayedAction = -1;
			HG.handleCommand(a, 0);
		}
	}

	public static void refresh() {
		held = 0;
		final MenuForm f = HG.currentScreen();
		if (f != null)
			f.softKeys();
	}

	public static String getKeyLabel(int event, int keyCode) {
		final Canvas c = canvas();
		if (keyCode == -1)
			keyCode = event > 12 ? event + 35 : event > 1 && event < 7 ? c.getKeyCode(KEYS[event]) : KEYS[event];
		return c.getKeyName(keyCode);
	}
}
