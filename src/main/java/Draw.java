// Images, frames, animations, text and colours: everything that paints goes through here.
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Draw {

	public static int screenWidth;
	public static int screenHeight;

	// per image id from the archive indexes: [0] group bits, [1] frame width, [2] frame height,
	// [3] columns, [4] rows, [5] default anchor, [6] x offset, [7] y offset
	private static final int[][] info = new int[161][];
	private static final Image[] images = new Image[161];
	private static final boolean[] wanted = new boolean[161];

	private static final Font[] fonts = {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE),
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)
	};

	// 0-3 splash backgrounds, 9 menu background, 10/11 title text and outline,
	// 21-28 theme top/bottom colours, 28 also the window fill
	private static final int[] colors = {
		0xffffff, 0x000000, 0x1b2a49, 0x000000, 0xffffff, 0x000000, 0xffdd00, 0x808080,
		0x3a5a8c, 0x1b2a49, 0xffffff, 0x202040, 0xffdd00, 0xc0c0c0, 0x6989af, 0x406080,
		0xff8040, 0x40c040, 0xe04040, 0x8080ff, 0x000000, 0x4a78b0, 0x24466e, 0x7a5a9a,
		0x4a2a6a, 0x3a8a5a, 0x1a5a3a, 0x9a6a3a, 0x24324a
	};

	// animation definitions by id: {image, next id (-1 end, own id loops), frames...};
	// 8 is the pip sparkle of getSparkleFrames
	private static final short[][] anims = {
		null,
		{64, -1, 4, 5, 4, 5},
		{64, 2, 0, 1, 2, 3},
		{95, 3, 0, 1, 2, 3},
		{148, -1, 13, 14, 13},
		{148, -1, 7, 8, 7},
		{148, -1, 13, 14, 15},
		{148, -1, 15, 14},
		{117, 8, 1, 2, 3, 2},
		null,
		null,
		{148, 11, 0, 1},
		{148, 12, 2, 3},
		null,
		{148, -1, 6, 5, 4},
		{148, 15, 4, 5, 6, 5},
		{148, -1, 7, 8, 7, 8},
		null,
		{148, -1, 10, 9},
		{148, 19, 9, 10},
		null,
		{148, -1, 12, 11},
		{148, 22, 11, 12}
	};

	// reads an index: nine numbers per image, "id group width height columns rows anchor dx dy"
	public static void loadArchive(String name) throws IOException {
		final InputStream in = Draw.class.getResourceAsStream(name);
		final int[] r = new int[9];
		int n = 0, v = 0, sign = 1, c;
		boolean digit = false;
		do {
			c = in.read();
			if (c >= '0' && c <= '9') {
				v = v * 10 + c - '0';
				digit = true;
			} else if (c == '-') {
				sign = -1;
			} else if (digit) {
				r[n++] = v * sign;
				v = 0;
				sign = 1;
				digit = false;
				if (n == 9) {
					n = 0;
					final int[] d = new int[8];
					System.arraycopy(r, 1, d, 0, 8);
					info[r[0]] = d;
				}
			}
		} while (c != -1);
		in.close();
	}

	public static void loadImages(int groupMask, boolean load) {
		for (int i = info.length; --i >= 0;) {
			if (info[i] != null && (info[i][0] & groupMask) != 0)
				wanted[i] = load;
		}
	}

	// loads the marked images and drops the others
	public static void finishLoading(boolean progress) throws IOException {
		for (int i = 0; i < info.length; i++) {
			if (!wanted[i])
				images[i] = null;
			else if (images[i] == null)
				images[i] = Image.createImage("/i" + i + ".png");
			if (progress)
				HG.setLoadProgress(i * 100 / info.length);
		}
	}

	public static boolean isLoaded(int id) {
		return images[id] != null;
	}

	public static boolean hasImage(int id) {
		return isLoaded(id);
	}

	public static int frameInfo(int id, int k) {
		return info[id][k + 1];
	}

	public static int frameWidth(int id) {
		return info[id][1];
	}

	public static int frameHeight(int id) {
		return info[id][2];
	}

	public static short packFrame(int col, int row) {
		return (short) (row << 8 | col);
	}

	public static void drawImage(Graphics g, int x, int y, int id) {
		drawFrame(g, x, y, id, 0);
	}

	public static void drawFrame(Graphics g, int x, int y, int id, int frame) {
		drawFrame(g, x, y, id, frame, info[id][5]);
	}

	public static void drawFrame(Graphics g, int x, int y, int id, int frame, int anchor) {
		final Image im = images[id];
		if (im != null) {
			final int[] d = info[id];
			// the row is the packed frame's bits 8-13; higher bits are flags (image 84 gets
			// frames 0x4000 and 0x4001)
			frame = (frame & 0xff) + (frame >> 8 & 0x3f) * d[3];
			g.drawRegion(im, frame % d[3] * d[1], frame / d[3] * d[2], d[1], d[2], 0, x + d[6], y + d[7], anchor);
		}
	}

	// a window: the fill inside x, y, w, h and the border image's frames (3x3: corners, edges)
	// around it on the outside
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int border, int fill, int caption) {
		g.setColor(colors[fill]);
		g.fillRect(x, y, w, h);
		final int bw = frameWidth(border);
		final int bh = frameHeight(border);
		for (int i = 0; i < w; i += bw) {
			drawFrame(g, x + i, y - bh, border, 1, 20);
			drawFrame(g, x + i, y + h, border, 7, 20);
		}
		for (int i = 0; i < h; i += bh) {
			drawFrame(g, x - bw, y + i, border, 3, 20);
			drawFrame(g, x + w, y + i, border, 5, 20);
		}
		drawFrame(g, x - bw, y - bh, border, 0, 20);
		drawFrame(g, x + w, y - bh, border, 2, 20);
		drawFrame(g, x - bw, y + h, border, 6, 20);
		drawFrame(g, x + w, y + h, border, 8, 20);
		if (caption != -1)
			drawString(g, x + w / 2, y, Strings.get(caption), 0, 17, 1, colors[10], colors[11]);
	}

	// digit frames 0-9; the anchor places the whole number
	public static void drawNumber(Graphics g, int x, int y, int value, int anchor, int digits) {
		final String s = String.valueOf(value);
		final int w = frameWidth(digits);
		final int n = s.length();
		if ((anchor & Graphics.HCENTER) != 0)
			x -= n * w / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= n * w;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= frameHeight(digits) / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= frameHeight(digits);
		for (int i = 0; i < n; i++)
			drawFrame(g, x + i * w, y, digits, s.charAt(i) - '0', 20);
	}

	public static void fillScreen(Graphics g, int rgb) {
		g.setColor(rgb);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public static void resetClip(Graphics g) {
		g.setClip(-g.getTranslateX(), -g.getTranslateY(), screenWidth, screenHeight);
	}

	public static Font getFont(int i) {
		return fonts[i];
	}

	public static void setFont(Graphics g, int i) {
		g.setFont(fonts[i]);
	}

	public static int fontHeight(int i) {
		return fonts[i].getHeight();
	}

	// outline 0: none, else the text is first drawn one pixel around in outlineColor
	public static void drawString(Graphics g, int x, int y, String text, int font, int anchor, int outline, int color, int outlineColor) {
		g.setFont(fonts[font]);
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= fontHeight(font) / 2;
			anchor ^= Graphics.VCENTER | Graphics.TOP;
		}
		if (outline != 0) {
			g.setColor(outlineColor);
			for (int i = 0; i < 9; i++) {
				if (i != 4)
					g.drawString(text, x + i % 3 - 1, y + i / 3 - 1, anchor);
			}
		}
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	// layout record: [0..3] box x, y, w, h, [4] anchor, [5] outline, [10] colour, [11] outline colour
	public static int[] layoutText(int[] reuse, String text, int font, int x, int y, int w, int h, int anchor, int outline, int color, int outlineColor) {
		final int[] l = reuse != null ? reuse : new int[12];
		l[0] = x;
		l[1] = y;
		l[2] = w;
		l[3] = h;
		l[4] = anchor;
		l[5] = outline;
		l[10] = color;
		l[11] = outlineColor;
		return l;
	}

	// draws the text wrapped to the layout's box, clipped to it, placed by its anchor
	public static void drawText(Graphics g, int[] l, String text, int font) {
		final String[] lines = Strings.wrapLines(text, fonts[font], l[2]);
		final int fh = fontHeight(font);
		final int a = l[4];
		int x = l[0];
		int y = l[1];
		if ((a & Graphics.HCENTER) != 0)
			x += l[2] / 2;
		else if ((a & Graphics.RIGHT) != 0)
			x += l[2];
		if ((a & Graphics.VCENTER) != 0)
			y += (l[3] - lines.length * fh) / 2;
		else if ((a & Graphics.BOTTOM) != 0)
			y += l[3] - lines.length * fh;
		g.setClip(l[0], l[1], l[2], l[3]);
		for (int i = 0; i < lines.length; i++)
			drawString(g, x, y + i * fh, lines[i], font, a & 13 | Graphics.TOP, l[5], l[10], l[11]);
	}

	public static int color(int i) {
		return colors[i];
	}

	// mixes a towards b by num/den, per channel
	public static int blendColor(int a, int b, int num, int den) {
		int c = 0;
		for (int s = 0; s < 24; s += 8) {
			final int p = a >> s & 0xff;
			c |= p + ((b >> s & 0xff) - p) * num / den << s;
		}
		return c;
	}

	// a slot is five shorts at off: [0] animation id (-1 none), [1] step, [2] the id the step
	// belongs to, [3] image, [4] frame
	public static void setAnim(short[] s, int off, int id) {
		s[off] = s[off + 2] = (short) id;
		s[off + 1] = 0;
		if (id != -1) {
			s[off + 3] = anims[id][0];
			s[off + 4] = anims[id][2];
		}
	}

	// one step; an id written straight into [0] starts from its first frame; a slot left at 0
	// (a new card's) has none
	public static void stepAnim(short[] s, int off) {
		int id = s[off];
		if (id <= 0)
			return;
		short[] d = anims[id];
		int step = s[off + 2] == id ? s[off + 1] + 1 : 0;
		if (step >= d.length - 2) {
			if ((id = d[1]) == -1) {
				s[off] = s[off + 2] = -1;
				return;
			}
			d = anims[id];
			step = 0;
		}
		s[off] = s[off + 2] = (short) id;
		s[off + 1] = (short) step;
		s[off + 3] = d[0];
		s[off + 4] = d[step + 2];
	}

	public static short[] getSparkleFrames() {
		return anims[8];
	}
}
