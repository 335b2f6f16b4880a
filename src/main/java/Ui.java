// The link prompt: asks before visiting the game's web page, which ends the program.
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Runs the link prompt as a three-state machine held in static fields. onAction ignores its
 * arguments, reads the info URL from the application properties and opens the prompt, and draw
 * fills in {url} in string 286, wraps it to the screen width less 10 and centres the lines.
 * handleKey confirms on events 6 or 7 and closes on 8. The URL is opened only later, by update,
 * and isActive reports whether the prompt is open or confirmed.
 */
public final class Ui {
	private static String url;
	// 0 closed, 1 asking, 2 confirmed
	private static int state;

	// command 0x6000 | c; c = 0, the only one, asks to visit MIDlet-Info-URL
	public static void onAction(int command, int param) {
		url = HG.instance.getAppProperty("MIDlet-Info-URL");
		state = 1;
	}

	public static boolean isActive() {
		return state != 0;
	}

	public static void draw(Graphics g) {
		final int w = Draw.screenWidth, h = Draw.screenHeight, fh = Draw.fontHeight(1);
		final Hashtable values = new Hashtable();
		values.put("url", url);
		final String[] lines = Strings.wrapLines(Strings.format(Strings.get(286), values), Draw.getFont(1), w - 10);
		Draw.fillScreen(g, Draw.color(9));
		for (int i = 0; i < lines.length; i++)
			Draw.drawString(g, w / 2, (h - lines.length * fh) / 2 + i * fh, lines[i], 1, Graphics.TOP | Graphics.HCENTER, 0, 0xffffff, 0);
		Draw.drawFrame(g, 0, h, 4, 0, Graphics.BOTTOM | Graphics.LEFT);
		Draw.drawFrame(g, 1, h, 8, 0);
		Draw.drawFrame(g, w, h, 4, 1, Graphics.BOTTOM | Graphics.RIGHT);
		Draw.drawFrame(g, w - Draw.frameWidth(8) - 1, h, 8, 1);
	}

	public static boolean handleKey(int event, boolean longPress) {
		switch (event) {
		case 6:
		case 7:
			state = 2;
			return true;
		case 8:
			state = 0;
			return true;
		}
		// Any other event leaves the state unchanged and returns false.
		return false;
	}

	public static void update() {
		if (state == 2) {
			// The state is cleared before openUrl, so a later update cannot open the URL a second
			// time.
			state = 0;
			UrlOpener.openUrl(url);
		}
	}

	public static void reset(MenuForm menu) {
		state = 0;
	}
}
