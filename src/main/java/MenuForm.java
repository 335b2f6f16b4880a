// A form: one menu of /menus (or items added by code) at a time, its history, layout, painting and keys.
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Holds either one menu loaded from /menus by id or items added by code (id stays -1); Commands
 * polls its delay, and HG drives it through onEvent and drawContent.
 */
public final class MenuForm {
	public int type;
	public boolean opaque = true;
	public int x, y, width, height;
	/**
	 * action and actionArg are what fire runs when no button has focus; backScreen, when not -1,
	 * replaces 0x1005 as the right soft key's command.
	 */
	public int action = -1, actionArg, backScreen = -1;
	public boolean cancelable = true;
	/**
	 * lastId carries the selection or parameter the menu was opened with; delay counts down once
	 * every 10 Commands.tick calls, and at zero delayedAction is handed to HG.handleCommand.
	 */
	public int focus, lastId, columns = 1, delayedAction = -1, delay;
	public int leftCommand = -1, rightCommand = -1, leftIcon, rightIcon = 1;
	public boolean showPrevArrow, showNextArrow;

	// /menus by id: element 0 the menu line's numbers, then the item records
	private static Hashtable menus;

	/**
	 * The /menus id now shown, or -1 for a form built by code, which cannot be reloaded.
	 */
	private int id = -1;
	private final Vector items = new Vector();
	// {id, focus} of the menus this form came from
	private final Vector history = new Vector();
	private int titleKind = -1, titleValue;
	private String[][] lines;
	private int[] heights;
	/**
	 * arrowTime starts at -300 so getArrowFrame gives 0 until the first left or right key.
	 */
	private int total, scroll, arrowTime = -300;

	public MenuForm() {
	}

	public MenuForm(int id) {
		init(id, -1);
	}

	public void init(int id, int param) {
		lastId = param;
		load(id);
	}

	/**
	 * With push set, the current menu and focus are saved so goBack can return to them; without
	 * it, the menu simply replaces the current one.
	 */
	public void queueEvent(int id, int selection, boolean push) {
		// a form built by code can't be loaded again, so the menu opens above it instead
		if (push && this.id == -1) {
			final MenuForm form = new MenuForm();
			form.init(id, selection);
			HG.pushScreen(form);
			return;
		}
		if (push)
			history.addElement(new int[] {this.id, focus});
		lastId = selection;
		load(id);
		setVisible(true);
	}

	public void goBack() {
		// An empty history means this form is the bottom of its own stack, so the whole screen is
		// popped instead.
		final int n = history.size() - 1;
		if (n < 0) {
			HG.popScreen();
			return;
		}
		final int[] h = (int[]) history.elementAt(n);
		history.removeElementAt(n);
		load(h[0]);
		// load resets focus to 0, so the saved focus is restored only after it.
		focus = h[1];
		setVisible(true);
	}

	public void refresh(boolean keepFocus) {
		// Only a /menus form can be rebuilt; a code-built form just gets a new layout.
		if (id != -1) {
			final int f = focus;
			load(id);
			if (keepFocus)
				focus = f;
		}
		setVisible(true);
	}

	// lays the form out for the screen: below the logo, above the soft keys, around the
	// carousel strip or over the board by type
	public void setVisible(boolean visible) {
		final int w = Draw.screenWidth, h = Draw.screenHeight;
		final int bh = Draw.frameHeight(11), soft = Draw.frameHeight(4), logo = Draw.frameHeight(0);
		x = type == 6 || type == 7 ? w / 2 - 60 : Draw.frameWidth(11) + 4;
		width = w - 2 * x;
		// Scanning downwards and keeping every hit leaves focus on the lowest focusable index:
		// items text, button, button give focus 1; with none focusable, focus stays as it was.
		if (!focusable(focus)) {
			int i = items.size();
			while (--i >= 0)
				if (focusable(i))
					focus = i;
		}
		// Measuring comes before placing because types 3 and 10 size or position the form by the
		// content's total height.
		measure();
		switch (type) {
		case 3:
			// A type 3 dialog fits its content plus 4 pixels of padding, capped to leave room for
			// the soft keys and border top and bottom, and is centred vertically.
			height = Math.min(total + 4, h - 2 * (soft + bh));
			y = (h - height) / 2;
			break;
		case 4:
			y = logo + bh;
			break;
		case 6:
		case 7:
			// room for HG's icon strip, drawn at y - bh - 19
			y = logo + bh + 22;
			break;
		case 9:
			y = h / 2 + 4;
			break;
		case 10:
			// Type 10 sits on the soft keys, but never rises above the frame of image 1 plus the
			// border.
			y = Math.max(h - soft - total - 4, Draw.frameHeight(1) + bh);
			break;
		default:
			y = logo;
		}
		if (type != 3)
			height = h - soft - y;
		// Clears any held key and recomputes the soft keys for the new focus.
		Commands.refresh();
	}

	public void clear() {
		items.removeAllElements();
		history.removeAllElements();
		titleKind = -1;
		action = -1;
	}

	public int getDepth() {
		return items.size();
	}

	public int[] getItem(int i) {
		return (int[]) items.elementAt(i);
	}

	public void setItem(int[] item, int i) {
		items.setElementAt(item, i);
	}

	public void addItem(int kind, int a, int b, int c) {
		items.addElement(new int[] {kind, a, b, c});
	}

	public void addText(int stringId, int anchor) {
		items.addElement(new int[] {102, 0, 0, stringId, anchor});
	}

	public void addElement(int kind, int value) {
		items.addElement(new int[] {kind, value});
	}

	/**
	 * Removes the last n items; asking for more than there are throws.
	 */
	public void pop(int n) {
		while (--n >= 0)
			items.removeElementAt(items.size() - 1);
	}

	public String[] getLines(int i) {
		return lines[i];
	}

	public void setTitle(int kind, int value) {
		titleKind = kind;
		titleValue = value;
	}

	public String getTitle() {
		return titleKind != -1 ? Strings.get(titleValue) : null;
	}

	public void drawTitle(Graphics g, int left, int barWidth, int y, int color, int outlineColor) {
		Draw.drawString(g, left + barWidth / 2, y, getTitle(), 0, Graphics.BASELINE | Graphics.HCENTER, 1, color, outlineColor);
	}

	public int getArrowFrame() {
		// Gives frame 1 for 300 ms after a left or right key, else 0.
		return HG.elapsedTime - arrowTime < 300 ? 1 : 0;
	}

	public static void onSettingsChanged() {
		Cache.flush();
	}

	public void drawContent(Graphics g) {
		final int n = items.size(), cx = x + 3, cw = width - 6, view = height - 4, fh = Draw.fontHeight(1);
		int t = 0, i;
		// t becomes the top of the focused item relative to the content start.
		for (i = 0; i < focus && i < n; i++)
			t += heights[i];
		if (focusable(focus))
			scroll = Math.min(Math.max(scroll, t + heights[focus] - view), t);
		scroll = Math.max(0, Math.min(scroll, total - view));
		showPrevArrow = scroll > 0;
		showNextArrow = scroll < total - view;
		g.setClip(x, y, width, height);
		// The lines and heights from measure must match the items, so items added after the last
		// setVisible are not drawn safely until it runs again.
		t = y + 2 - scroll;
		for (i = 0; i < n; i++) {
			final int[] it = getItem(i);
			final int k = it[0];
			final boolean lit = i == focus && focusable(i);
			final int color = lit ? 0xffdd00 : 0xffffff;
			final String[] l = lines[i];
			// Kind 106 always gets the highlight bar, focused or not.
			if (lit || k == 106) {
				g.setColor(0x3a5a8c);
				g.fillRect(x, t, width, heights[i]);
			}
			switch (k) {
			case 101:
				drawLines(g, l, 0, cx + cw / 2, t, Graphics.TOP | Graphics.HCENTER, 0xffdd00);
				break;
			case 102:
				final boolean centred = (it[4] & Graphics.HCENTER) != 0;
				drawLines(g, l, 1, centred ? cx + cw / 2 : cx, t, centred ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT, color);
				break;
			case 105:
			case 106:
				Draw.drawFrame(g, cx, t + 1, it[1], it[2], Graphics.TOP | Graphics.LEFT);
				drawLines(g, l, 1, cx + Draw.frameWidth(it[1]) + 4, t + 1, Graphics.TOP | Graphics.LEFT, color);
				break;
			case 107:
				break;
			case 201:
			case 206:
				Draw.drawString(g, cx + cw / 2, t + 1, Strings.get(it[1]), 0, Graphics.TOP | Graphics.HCENTER, 0, color, 0);
				break;
			case 203:
				Draw.drawString(g, cx, t, Strings.get(it[1]), 1, Graphics.TOP | Graphics.LEFT, 0, color, 0);
				// A 203 label shows its wrapped description only while focused.
				if (i == focus)
					drawLines(g, l, 1, cx, t + fh, Graphics.TOP | Graphics.LEFT, 0xffffff);
				break;
			default:
				// check box or stepper: the label left, the state right
				Draw.drawString(g, cx, t + 1, Strings.get(it[1]), 1, Graphics.TOP | Graphics.LEFT, 0, color, 0);
				// For a check box (204) the state is it[7]; for steppers 207-211 it is it[5], read
				// by load from the setting numbered it[6].
				final int v = it[5];
				if (k == 204) {
					final int s = fh - 4, bx = cx + cw - s - 1;
					g.setColor(color);
					g.drawRect(bx, t + 3, s, s);
					if (it[7] != 0)
						g.fillRect(bx + 2, t + 5, s - 3, s - 3);
				} else {
					Draw.drawString(g, cx + cw, t + 1, "< " + (k == 207 ? Strings.get(104 + v) : k == 208 ? LevelData.statNames[v] + " : 00" : k == 209 ? String.valueOf(v) : Strings.get(15 + v)) + " >", 1, Graphics.TOP | Graphics.RIGHT, 0, color, 0);
				}
			}
			t += heights[i];
		}
		Draw.resetClip(g);
	}

	public boolean onEvent(int event, boolean down, boolean longPress) {
		final int n = items.size();
		int[] f = focus >= 0 && focus < n ? getItem(focus) : null;
		switch (event) {
		case 2:
		case 5:
			// Events 2 and 5 step focus up or down with wrap-around, trying at most n items: with
			// 4 items and focus 3, down goes to 0.
			final int d = event == 2 ? -1 : 1;
			int i = focus, j = n;
			do
				i = (i + d + n) % n;
			while (!focusable(i) && --j > 0);
			if (focusable(i)) {
				focus = i;
				measure();
				softKeys();
			} else {
				// nothing to focus: the keys scroll the text
				scroll += d * Draw.fontHeight(1);
			}
			return true;
		case 3:
		case 4:
			// Stamps the time getArrowFrame uses to flash the arrows.
			arrowTime = HG.elapsedTime;
			if (f != null && ScreenRouter.handleInput(this, f[0], f, event))
				return true;
			// When the focused item ignores left or right, a 206 in first place still receives
			// them.
			f = getItem(0);
			return f[0] == 206 && ScreenRouter.handleInput(this, 206, f, event);
		case 6:
			// a held fire does not repeat in menus
			if (longPress)
				return false;
			// A check box toggles in place, stores its value through ScreenRouter, and Cache.flush
			// reapplies the sound settings.
			if (f != null && f[0] == 204) {
				f[7] ^= 1;
				ScreenRouter.applyValue(204, f);
				onSettingsChanged();
				return true;
			}
			// fall through: fire runs the focused button, else the action
		case 7:
			// Fire always runs a focused button's command with its argument; the left soft key
			// runs it only when the form has no action of its own, matching softKeys.
			if (f != null && f[0] == 201 && (event == 6 || action == -1))
				HG.handleCommand(f[2], f[3]);
			else
				HG.handleCommand(action, actionArg);
			return true;
		case 8:
			HG.handleCommand(rightCommand, 0);
			return true;
		}
		return false;
	}

	// the soft keys, as Commands.refresh keeps them
	void softKeys() {
		final int[] f = focus >= 0 && focus < items.size() ? getItem(focus) : null;
		leftCommand = action != -1 ? action : f != null && f[0] == 201 ? f[2] : -1;
		// The right key is -1 when the form can't be cancelled, else backScreen or 0x1005.
		rightCommand = cancelable ? backScreen != -1 ? backScreen : 0x1005 : -1;
	}

	private boolean focusable(int i) {
		if (i < 0 || i >= items.size())
			return false;
		final int k = getItem(i)[0];
		// Buttons 201 and 206, labels 203, check boxes 204 and steppers 207-211 take focus; text,
		// images and spacers are skipped.
		return k == 201 || k == 203 || k == 204 || k >= 206 && k <= 211;
	}

	// copies the menu's definition into the form, then lets ScreenRouter fill it
	private void load(int id) {
		// /menus is parsed once into a table shared by all forms; any exception ends the parse,
		// keeping the menus read so far.
		if (menus == null) {
			menus = new Hashtable();
			try {
				final InputStream in = MenuForm.class.getResourceAsStream("/menus");
				final StringBuffer sb = new StringBuffer();
				int c;
				// Each byte becomes one char, so the file is read as single-byte text.
				while ((c = in.read()) != -1)
					sb.append((char) c);
				in.close();
				final String s = sb.toString();
				Vector menu = null;
				int p = 0;
				while (p < s.length()) {
					int e = s.indexOf('\n', p);
					if (e < 0)
						e = s.length();
					// lines other than "menu ..." and "item ..." are comments
					final String line = s.substring(p, e).trim();
					p = e + 1;
					final boolean isMenu = line.startsWith("menu ");
					if (isMenu || line.startsWith("item ")) {
						final int[] v = numbers(line.substring(5));
						if (isMenu)
							menus.put(new Integer(v[0]), menu = new Vector());
						menu.addElement(v);
					}
				}
			} catch (Exception e) {
			}
		}
		final Vector menu = (Vector) menus.get(new Integer(id));
		final int[] m = (int[]) menu.elementAt(0);
		this.id = id;
		// The menu line is id, type, opaque flag, title string (-1 none), action, action argument,
		// back screen and cancelable flag.
		type = m[1];
		opaque = m[2] != 0;
		setTitle(m[3] == -1 ? -1 : 101, m[3]);
		action = m[4];
		actionArg = m[5];
		backScreen = m[6];
		cancelable = m[7] != 0;
		columns = 1;
		delayedAction = -1;
		focus = 0;
		scroll = 0;
		items.removeAllElements();
		for (int i = 1; i < menu.size(); i++) {
			final int[] src = (int[]) menu.elementAt(i);
			// Each item is copied so that toggling or stepping it never alters the shared
			// definition.
			final int[] it = new int[src.length];
			System.arraycopy(src, 0, it, 0, it.length);
			if (it[0] == 204)
				it[7] = HG.readSetting(it[5]);
			else if (it[0] >= 207 && it[0] <= 211)
				it[5] = HG.readSetting(it[6]);
			items.addElement(it);
		}
		// Runs after the defaults so ScreenRouter can add or change items for this menu.
		ScreenRouter.handleCommand(this, id);
	}

	// the numbers of a /menus line, decimal or 0x hex, separated by spaces
	private static int[] numbers(String s) {
		final int[] v = new int[16];
		int n = 0, p = 0;
		// The appended space ends the last word; runs of spaces give empty words, which are
		// skipped, so "3 0x10  -1" yields 3, 16, -1; more than 16 numbers overflow the buffer and
		// throw.
		s = s.trim() + ' ';
		while (p < s.length()) {
			final int e = s.indexOf(' ', p);
			if (e > p) {
				final String w = s.substring(p, e);
				v[n++] = w.startsWith("0x") ? Integer.parseInt(w.substring(2), 16) : Integer.parseInt(w);
			}
			p = e + 1;
		}
		final int[] r = new int[n];
		System.arraycopy(v, 0, r, 0, n);
		return r;
	}

	// the wrapped lines and height of every item, sized by ScreenRouter.updateItem
	private void measure() {
		final int n = items.size(), cw = width - 6, fh = Draw.fontHeight(1), fh0 = Draw.fontHeight(0);
		lines = new String[n][];
		heights = new int[n];
		total = 0;
		for (int i = 0; i < n; i++) {
			final int[] it = getItem(i);
			// Each item starts at the content width and one small-font line plus 2 pixels;
			// ScreenRouter.updateItem may change either before the height is recorded.
			final int[] size = {cw, fh + 2};
			switch (it[0]) {
			case 101:
				lines[i] = Strings.wrapLines(Strings.get(it[1]), Draw.getFont(0), cw);
				size[1] = lines[i].length * fh0 + 2;
				break;
			case 102:
				lines[i] = Strings.wrapLines(Strings.get(it[3]), Draw.getFont(1), cw);
				size[1] = lines[i].length * fh;
				break;
			case 105:
			case 106:
				// Text beside an image wraps in the width left after the frame and a 4-pixel gap,
				// and the item is as tall as the taller of the two.
				lines[i] = Strings.wrapLines(Strings.get(it[3]), Draw.getFont(1), cw - Draw.frameWidth(it[1]) - 4);
				size[1] = Math.max(Draw.frameHeight(it[1]), lines[i].length * fh) + 2;
				break;
			case 107:
				// A spacer's height is its own first value.
				size[1] = it[1];
				break;
			case 201:
			case 206:
				size[1] = fh0 + 2;
				break;
			case 203:
				lines[i] = Strings.wrapLines(Strings.get(it[2]), Draw.getFont(1), cw);
			}
			ScreenRouter.updateItem(this, i, it[0], size, i == focus);
			total += heights[i] = size[1];
		}
	}

	private static void drawLines(Graphics g, String[] l, int font, int x, int y, int anchor, int color) {
		final int fh = Draw.fontHeight(font);
		for (int i = 0; i < l.length; i++)
			Draw.drawString(g, x, y + i * fh, l[i], font, anchor, 0, color, 0);
	}
}
