/*
 * Runs a six by six tile puzzle in which the player picks a row or column and shifts it one cell
 * at a time with wraparound. Any connected group of at least five same-coloured idle tiles is
 * scored and cleared, and the tiles above then fall and the board refills, which can cascade. All
 * state is static: each board cell is a short array holding colour, state, flag bits and timers,
 * and a phase byte selects what update does. Timers in update and its helpers fall by 100 per
 * call, so each call stands for 100 ms. A session goes initGame, then the player slots through
 * createPlayer or createPlayerWithStats, then startStage (which calls setMode and through it
 * layoutBoard), after which handleKey, update and paint drive play. Cards between players fly as
 * depth-sorted sprites, banners age in update and draw in drawMessages, and showResultScreen
 * records stats and unlocks and persists them through saveState, which loadState reads back in the
 * same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

// this class wires together the whole board game - grid, rules, scoring, sprites, pausing, ui
public final class GameCore {

	// pixel offsets where the board is drawn, derived from tile sizes during layoutBoard
	private static int boardOriginX;
	private static int boardOriginY;
	/**
	 * Six tile widths of image 60, set by layoutBoard, as boardHeight is six tile heights; both
	 * stay 0 until layoutBoard finds the image loaded, and banner positions and card arcs are
	 * computed from them.
	 */
	public static int boardWidth;
	public static int boardHeight;
	/**
	 * Screen point at the middle of the board, used by updateSprites as the centre of each card's
	 * flight arc.
	 */
	public static int centerX;
	public static int centerY;
	/**
	 * Top-left of the skill bar drawn by drawSkillBar: a 76 pixel wide strip centred horizontally,
	 * its top 19 pixels above the screen bottom.
	 */
	private static int menuX;
	private static int menuY;
	/**
	 * Result form built by showResultScreen when it is not pushed at once; update pushes it in
	 * phase 5 once every banner has finished.
	 */
	private static MenuForm currentScreen;
	/**
	 * Colours for a preset board in row-major order, index x + y * 6. fillBoard uses them instead
	 * of random colours and drops the array once cell (0,0) is filled, which is the last cell its
	 * scan reaches.
	 */
	private static byte[] tileLayout;
	// the main grid: rows, columns and each cell info block
	private static short[][][] board;
	// current top level phase
	private static byte phase;
	// cursor position in the grid
	private static byte cursorX;
	/**
	 * Cursor coordinates are column and row, kept in 0..5 by wrapping in moveCursor and in the
	 * shift step of update.
	 */
	private static byte cursorY;
	/**
	 * Current game mode, 0 to 8; getBaseMode reports modes 7 and 8 as 2.
	 */
	private static byte mode;
	/**
	 * True in modes 1 and 7, set by setMode: it stops trigger countdowns and impact effects, swaps
	 * in the plain spawn and clear images, hides the selected skill icon and turns on goal
	 * tracking in resolveMatches.
	 */
	private static boolean quietMode;
	/**
	 * Difficulty 1 to 3, from the stage or setting 9; it scales opponent health, opponent charge
	 * rates and challenge values, and indexes the per-difficulty stats.
	 */
	private static byte difficulty;
	// clock in ms
	private static int timeLeft;
	// theme id for border and cell art
	private static byte theme;
	// the human player - always slot zero
	public static Player currentPlayer;
	// all four player slots, some may be null
	public static Player[] players;
	/**
	 * Keyed by card sprite; this class only removes entries from it, in the type 6 collision of
	 * updateSprites.
	 */
	public static Hashtable spriteMap;
	/**
	 * Sprites kept in descending order of depth in slot 4 (see addSprite), so drawSprites walks
	 * from the end to paint lower depths first; slot 0 is the type, 1 for effects and 2 to 6 for
	 * cards.
	 */
	private static short[][] sprites;
	private static int spriteCount;
	// on board banners
	private static short[][] messageData;
	/**
	 * Wrapped lines of each banner, parallel to messageData, whose short array per banner holds
	 * type [0], frame index [1], remaining ms [2], age in ticks [3], done flag [4], board-relative
	 * x and y [5] and [6], and width in characters or frames [7].
	 */
	private static String[][] messageTexts;
	private static int messageCount;
	/**
	 * Groups resolved by cascade calls, resolveMatches(true), since handleKey zeroed it; it picks
	 * the combo multiplier and the combo banner.
	 */
	private static byte comboCount;
	/**
	 * Up to seven groups from findMatches(true); seven always suffices because each group takes at
	 * least five of the 36 cells. Each entry is int[10]: colour [0], size [1], straight flags [2]
	 * (16 full row, 1 full column), seed cell x and y [3] and [4], and bounding box top, left,
	 * right, bottom in [6] to [9], filled in resolveMatches.
	 */
	private static int[][] matchGroups;
	private static int pendingDirection; // -1 none, 0..3 up right down left
	/**
	 * Directions the player may shift, one bit per direction number: 1 up, 2 right, 4 down, 8
	 * left, 15 all. After a first shift with setting 8 at 0 it narrows to that axis: 5 << (e & 1)
	 * gives 5 for up or down and 10 for left or right.
	 */
	private static byte moveMask;
	/**
	 * Ticks into the current one-cell shift; update moves the line when it reaches 2, and
	 * drawBoard offsets the line by half a cell per tick.
	 */
	private static byte moveProgress;
	/**
	 * HG.elapsedTime of the last cursor step, which limits cursor movement in phase 0 to one cell
	 * per 200 ms.
	 */
	private static int lastTick;
	/**
	 * Set when the shift direction is pressed again during a shift, so update leaves the line
	 * marked and repeats the shift instead of stopping.
	 */
	private static boolean keepPending;
	/**
	 * Direction bits blocked by an effect: 0, 5 (up and down) or 10 (left and right). moveCursor
	 * refuses blocked directions and drawBoard marks the open axis with pulsing arrows.
	 */
	private static byte blinkMask;
	/**
	 * Top-left cell of the 2x2 bonus square, -1 until placeBonus sets it; the square covers
	 * markerX..markerX+1 and markerY..markerY+1.
	 */
	private static byte markerX;
	private static byte markerY;
	/**
	 * Milliseconds the bonus square stays active; update counts it down and zeroes it when the
	 * square is formed.
	 */
	private static short bonusTimer;
	/**
	 * Milliseconds until update triggers a random idle cell in phase 0, reset to 60000 each time
	 * it fires; modes 1, 5 and 7 skip it.
	 */
	private static int hintTimer;
	/**
	 * Skill slot 0..3 whose four-bit level nibble in currentPlayer.upgradeBits is non-zero; drawn
	 * highlighted in the skill bar.
	 */
	public static byte selectedSlot;
	/**
	 * Opponent slot 1..3 under the focus marker; focusTarget is where the marker slides from, and
	 * focusTimer counts the three tickFocus calls of that slide.
	 */
	public static byte focusPlayer;
	private static byte focusTarget;
	private static int focusTimer;
	/**
	 * Index into LevelData.levels for a campaign level, or -1 for free play; it switches stat
	 * slots, result actions and unlock handling.
	 */
	public static byte levelIndex;
	/**
	 * Next campaign level to play, saved with the unlocks; it wraps to 0 after the last level.
	 */
	public static byte stageIndex;
	// unlock bit masks
	private static byte flagsA;
	/**
	 * flagsA marks unlocked modes and flagsB unlocked characters, one bit per entry; flagsC holds
	 * skill unlocks as three bits in each of four nibbles and is copied to upgradeBits in free
	 * play.
	 */
	private static byte flagsB;
	private static short flagsC;
	/**
	 * Achievement bits raised by unlockAchievement and not yet taken by clearPendingUnlock; each
	 * bit shows its popup only the first time it is set.
	 */
	private static int pendingFlags;
	/**
	 * Sixty saved counters: best scores, totals per difficulty at a base index plus difficulty
	 * 1..3, and counts of groups, straight lines and clean boards.
	 */
	public static int[] stats;

	static {
		byte[] defaults = { 3, 3, 3, 3, 3, 3, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0, 1, 1, 1,
				2, 2, 2 };
		matchGroups = new int[7][];
		levelIndex = 0;
		stageIndex = 0;
		// Only bit 0 of the mode and character masks starts unlocked; isProgressed tests flagsB
		// against this 1.
		flagsA = 1;
		flagsB = 1;
		flagsC = 0;
		pendingFlags = 0;
		stats = new int[60];
	}

	/**
	 * Resets the round state and creates an empty four-slot roster, so it must run before
	 * createPlayer, createPlayerWithStats and startStage. levelIndex returns to -1 (free play),
	 * and phase 1 makes update start by filling the board.
	 */
	public static void initGame() {
		clearBoard();
		spriteMap = new Hashtable();
		sprites = new short[8][];
		spriteCount = 0;
		messageData = new short[4][];
		messageTexts = new String[4][];
		messageCount = 0;
		players = new Player[4];
		cursorX = 0;
		cursorY = 0;
		keepPending = false;
		moveProgress = 0;
		pendingDirection = -1;
		moveMask = 15;
		blinkMask = 0;
		phase = 1;
		hintTimer = 60000;
		bonusTimer = 0;
		markerX = -1;
		markerY = -1;
		levelIndex = -1;
		// Picks one of three theme image bases from GameRandom.randomBit; startStage and the draw
		// methods switch on that value.
		switch (GameRandom.randomBit(1)) {
			case 1: theme = 27; return;
			case 2: theme = 36; return;
			default: theme = 18; return;
		}
	}

	// creates the human player - always slot zero
	public static void createPlayer(int type) {
		players[0] = currentPlayer = new Player(type);
	}

	/**
	 * Places an opponent: requests 0, 1 and 2 map to slots 2, 1 and 3, so the first opponent sits
	 * in slot 2; any other value is used unchanged.
	 */
	public static Player createPlayerWithStats(int slot, int[] stats) {
		switch (slot) { case 0: slot = 2; break; case 1: slot = 1; break; case 2: slot = 3; break; default: break; }
		players[slot] = new Player(stats); return players[slot];
	}

	// builds the layout for a stage and scales the settings
	public static void startStage(int mode, short[] stage) {
		// Every player starts at baseHealth and opponents get it scaled by difficulty below;
		// useStats false keeps the skill unlocks in flagsC off the roster in modes 0, 1 and 5.
		int baseHealth = 100;
		boolean useStats = true;
		// A stage array supplies difficulty in [1] and its time or challenge count in [2]; null
		// means free play from settings 9, 10 and 11.
		difficulty = (byte) (stage != null ? stage[1] : (short) HG.readSetting(9));
		// setMode runs first: it may clear the board and tileLayout and builds the mode 5 layout,
		// so anything set here after it is kept.
		setMode(mode);
		switch (mode) {
		case 0:
			Cache.loadGroup(7);
			useStats = false;
			tileLayout = new byte[] {
				2, 1, 2, 1, 2, 1,
				1, 3, 1, 1, 0, 0,
				3, 2, 3, 0, 2, 1,
				3, 3, 1, 0, 1, 0,
				3, 1, 2, 1, 0, 1,
				1, 2, 1, 2, 1, 2
			};
			// Seconds become ms plus 999, so the clock shows the full starting value for its first
			// second: a two minute limit gives 120999, shown as 2:00 until it drops below 120000.
			timeLeft = (stage != null ? (int) stage[2] :
					60 * LevelData.timeLimits[HG.readSetting(10)]) * 1000 + 999;
			createPlayer(-1);
			break;
		case 1: {
			Cache.loadGroup(6);
			useStats = false;
			final short challenges = stage != null ? stage[2] : (short) HG.readSetting(11);
			// Each challenge gets a value between base and spread; bonus is the extra total to
			// hand out and ratio sets transforms per ten challenges.
			int base = 1,
				spread = 10,
				bonus = 0,
				ratio = 1;
			LevelHint.levelData = new byte[challenges];
			switch (difficulty) {
			case 1:
				base = 1;
				spread = 5;
				bonus = challenges << 1;
				ratio = 30;
				break;
			case 2:
				base = 3;
				spread = 7;
				bonus = challenges << 1;
				ratio = 25;
				break;
			case 3:
				base = 6;
				spread = 10;
				bonus = challenges;
				ratio = 20;
				break;
			default:
				break;
			}
			// For example, 5 challenges at mode 2 give rows = total = 5 * 25 / 10 = 12 transforms.
			LevelHint.rows = LevelHint.total = challenges * ratio / 10;
			int i = challenges;
			while (--i >= 0)
				LevelHint.levelData[i] = (byte) base;
			// One random challenge gets the top value, and its rise above base is taken from the
			// bonus. With difficulty 2 and 5 challenges, all start at 3, one becomes 7, bonus is
			// 10 - 4 = 6, and the loop then adds 7 more points because it runs until bonus is -1.
			LevelHint.levelData[GameRandom.nextInt(challenges)] = (byte) spread;
			bonus -= spread - base;
			// spread the remaining points randomly over the challenges
			do {
				final int b = GameRandom.nextInt(challenges);
				// A random pick that lands on a challenge already at spread is skipped without
				// spending bonus.
				if (LevelHint.levelData[b] < spread) {
					LevelHint.levelData[b]++;
					bonus--;
				}
			} while (bonus >= 0);
			LevelHint.levelIndex = -1;
			// The human is type 8 here, and baseHealth 0 gives every player in mode 1 zero health.
			createPlayer(8);
			baseHealth = 0;
			break;
		}
		case 2:
			Cache.loadGroup(7);
			Cache.loadGroup(8);
			timeLeft = (stage != null ? (int) stage[2] :
					60 * LevelData.timeLimits[HG.readSetting(10)]) * 1000 + 999;
			baseHealth = 50;
			break;
		case 3:
			Cache.loadGroup(4);
			baseHealth = 150;
			break;
		case 4:
			Cache.loadGroup(5);
			baseHealth = 75;
			break;
		case 5:
			Cache.loadGroup(6);
			useStats = false;
			timeLeft = 0;
			createPlayer(-1);
			break;
		default:
			break;
		}
		// Loads the image group for the theme chosen in initGame.
		switch (theme) {
		case 18:
			Draw.loadImages(8, true);
			break;
		case 27:
			Draw.loadImages(16, true);
			break;
		case 36:
			Draw.loadImages(32, true);
			break;
		case 45:
			Draw.loadImages(64, true);
			break;
		default:
			break;
		}
		// Opponent health scales with difficulty: a base of 150 at difficulty 1 gives 150 * 75 /
		// 100 = 112.
		int aiHealth = baseHealth;
		switch (difficulty) {
			case 1: aiHealth = aiHealth * 75 / 100; break;
			case 2: aiHealth = aiHealth * 100 / 100; break;
			case 3: aiHealth = aiHealth * 125 / 100; break;
			default: break;
		}
		// initialize every roster slot
		for (int i = 0; i < players.length; i++) {
			Player pl;
			if ((pl = players[i]) != null) {
				// side records the slot index and health starts full; in free play with stats each
				// player takes the unlocked skill levels.
				pl.side = (byte) i;
				pl.health = pl.maxHealth = pl.isAi() ? aiHealth : baseHealth;
				if (stage == null && useStats) pl.upgradeBits = flagsC;
			}
		}
		// Focus starts on the first opponent found from slot 1 upward; focusNext and focusPrev
		// also cycle only over slots 1 to 3.
		for (byte k = 1; k < players.length; k++) {
			if (players[k] != null) {
				focusPlayer = k;
				focusTarget = k;
				focusTimer = 0;
				break;
			}
		}
		// Selects the first skill slot with a non-zero level nibble: with upgradeBits 0x0300,
		// slots 0 and 1 read 0 and slot 2 reads 3, so selectedSlot ends at 2. currentPlayer must
		// exist here, so modes other than 0, 1 and 5 need the human created before startStage.
		selectedSlot = 0;
		if (currentPlayer.upgradeBits != 0) {
			while ((currentPlayer.upgradeBits & 15 << (selectedSlot << 2)) == 0) selectedSlot++;
		}
	}

	// discards the grid for a fresh round
	public static void clearBoard() {
		// board[y][x] is row then column and a null cell is empty, so after this fillBoard spawns
		// all 36 tiles; dropping tileLayout also cancels any preset.
		board = new short[6][6][];
		tileLayout = null;
	}

	// fills empty cells with new tiles; unless instantly is set, stops after the first new tile
	private static boolean fillBoard(boolean instantly) {
		// Scans from the bottom-right cell to the top-left. Each new cell is 14 shorts: colour
		// [0], state [1] set to 1 (spawning, animated for three ticks by update), flags [2], with
		// timers and animation data in later slots. Returns true only when no cell was empty.
		boolean full = true;
		for (int y = board.length; --y >= 0;) {
			final short[][] row = board[y];
			for (int x = row.length; --x >= 0;) {
				if (row[x] == null) {
					short[] cell = new short[14];
					Draw.setAnim(cell, 9, -1);
					cell[0] = (short) GameRandom.nextInt(4);
					cell[1] = 1;
					row[x] = cell;
					// a preset layout overrides the random colours
					if (tileLayout != null) {
						cell[0] = (short) tileLayout[x + y * 6];
						// (0,0) is the last cell of the scan, so the layout is dropped only when
						// every other cell is already filled.
						if (x == 0 && y == 0) tileLayout = null;
					}
					// With instantly false only one tile is added per call, so phase 1 fills the
					// board one tile per update.
					if (!instantly) return false;
					full = false;
				}
			}
		}
		return full;
	}

	public static void saveState() {
		try {
			// Record 1 holds, in order, stageIndex, flagsA and flagsB as bytes, flagsC as a short,
			// pendingFlags as an int and the 60 stats ints; loadState reads the same order, so the
			// two must change together. Any exception is swallowed.
			DataOutputStream dos = GameRandom.openOutput(1);
			dos.writeByte(stageIndex);
			dos.writeByte(flagsA);
			dos.writeByte(flagsB);
			dos.writeShort(flagsC);
			dos.writeInt(pendingFlags);
			for (int i = 0; i < stats.length; i++) dos.writeInt(stats[i]);
			GameRandom.closeOutput();
			HG.saveSettings();
		} catch (Throwable t) { }
	}

	public static void loadState() {
		DataInputStream dis = null;
		try {
			// Without a record the current values stay; a failed read keeps whatever fields were
			// read before it.
			if (GameRandom.recordExists(1)) {
				dis = GameRandom.openInput(1);
				stageIndex = dis.readByte();
				flagsA = dis.readByte();
				flagsB = dis.readByte();
				flagsC = dis.readShort();
				pendingFlags = dis.readInt();
				for (int i = 0; i < stats.length; i++) stats[i] = dis.readInt();
			}
		} catch (Throwable t) {
		} finally {
			try { dis.close(); } catch (Throwable t) {}
		}
	}

	// unlocks everything
	public static void resetUnlocks() {
		// Sets the seven low mode bits, all eight character bits, and 30583, which is 0x7777: the
		// three skill bits in each of the four nibbles that showResultScreen tests.
		flagsA = 127;
		flagsB = -1;
		flagsC = 30583;
	}

	public static void unlockAchievement(int e) {
		// Each achievement bit shows its popup, string e + 263, only once; later calls with the
		// same bit do nothing until clearPendingUnlock zeroes the bits. Java masks the shift
		// count, so e should stay below 32.
		if ((pendingFlags & (1 << e)) == 0) {
			pendingFlags |= (1 << e);
			buildTextForm(e + 263, -1);
		}
	}

	/**
	 * Formats string stringId with key label fields action, ability and help, plus challenges and
	 * transforms in mode 1, and pushes it at once as a non-cancelable form; imageId -1 gives a
	 * text-only form, otherwise an item with that image.
	 */
	private static MenuForm buildTextForm(final int stringId, final int imageId) {
		String t = Strings.get(stringId);
		Hashtable values = new Hashtable();
		values.put("action", Commands.getKeyLabel(6, -1));
		values.put("ability", Commands.getKeyLabel(7, -1));
		values.put("help", Commands.getKeyLabel(5, -1));
		switch (mode) {
		case 1:
			values.put("challenges", Integer.toString(LevelHint.levelData.length));
			values.put("transforms", Integer.toString(LevelHint.rows));
			break;
		default:
			break;
		}
		MenuForm textForm;
		(textForm = new MenuForm()).action = 4101;
		textForm.focus = 0;
		textForm.type = 10;
		textForm.cancelable = false;
		if (imageId == -1)
			textForm.addText(Strings.add(Strings.format(t, values)), 4);
		else
			textForm.addItem(105, imageId, 0, Strings.add(Strings.format(t, values)));
		HG.pushScreen(textForm);
		return textForm;
	}

	public static boolean hasPendingUnlock() {
		if (pendingFlags != 0) return true;
		return false;
	}

	public static void clearPendingUnlock() { pendingFlags = 0; }

	/**
	 * Deferred result: the form waits behind a banner until phase 5 ends.
	 */
	public static void showResult(boolean b) { showResultScreen(b, false); }

	// builds the result screen, records stats and unlocks
	public static void showResultScreen(boolean won, boolean result) {
		// result true pushes the form at once; false stores it, shows the headline banner and
		// enters phase 5 so update pushes it later. result also steers the tie rules below.
		MenuForm textForm = new MenuForm();
		int text = won ? 113 : 111;
		// Action 12 in free play, 7 in a campaign level; the unlock block below may change it.
		textForm.action = levelIndex == -1 ? 12 : 7;
		textForm.focus = 0;
		textForm.backScreen = 11;
		textForm.columns = 1;
		textForm.type = 4;
		int count = 0;
		for (int j = players.length; --j >= 0;)
			if (players[j] != null)
				count++;
		// ranked copies the non-null slots in slot order before sorting.
		Player[] ranked = new Player[count];
		int k = 0;
		for (int j = 0; j < players.length; j++)
			if (players[j] != null)
				ranked[k++] = players[j];
		// rank by score
		for (int j = 0; j < count; j++) {
			// Bubble sort over count passes. A pair swaps when the later player has more points,
			// or on equal points when the earlier is dead and the later alive, or when result is
			// true, the round was lost and the earlier is the human. With 300 against 300, the
			// human first and a lost result, the opponent moves ahead.
			for (int l = count; --l > 0;) {
				final Player
					pl0 = ranked[l - 1],
					pl1 = ranked[l];
				if (pl0.score >= pl1.score && (pl0.score != pl1.score || !pl0.isDead() || pl1.isDead())
						&& (pl0.score != pl1.score || !pl0.isHuman() || !result || won)) {
					continue;
				}
				ranked[l - 1] = pl1;
				ranked[l] = pl0;
			}
		}
		switch (mode) {
		case 0:
			if (!result) {
				text = 112;
				textForm.addText(112, 17);
				textForm.addElement(107, 20);
			}
			textForm.addText(Strings.add(new StringBuffer()
				.append(Strings.get(122))
				.append(' ')
				.append(ranked[0].score)
				.toString()), 20);
			textForm.addElement(107, 20);
			break;
		case 1:
			textForm.addText(won ? 113 : 111, 17);
			textForm.addElement(107, 20);
			textForm.addText(Strings.add(new StringBuffer()
				.append(Strings.get(59))
				.append(' ').append(Math.max(0, LevelHint.getLevelNumber() - (won ? 0 : 1)))
				.append('/').append(LevelHint.getDataLength())
				.append('\n').append('\n')
				.append(Strings.get(128))
				.append(' ').append(LevelHint.getTotal())
				.append('/').append(LevelHint.getRows())
				.toString()), 20);
			textForm.addElement(107, 20);
			break;
		case 2:
		case 7:
			// A top tie needs at least two ranked players. Every player is reset, the tied top
			// scorers get full health and the rest get 0; if a non-AI player is among them and
			// result is false, the round goes to tie-break mode 8 and returns before any form,
			// stats or save.
			if (ranked[0].score == ranked[1].score) {
				boolean extend = false;
				final int targetScore = ranked[0].score;
				for (int j = ranked.length; --j >= 0;) {
					final Player pl_ = ranked[j];
					pl_.reset();
					if (pl_.score == targetScore) {
						pl_.health = pl_.maxHealth;
						if (!pl_.isAi())
							extend = true;
						continue;
					}
					pl_.health = 0;
				}
				// a tie involving the human player goes to a tie-break round
				if (extend && !result) {
					setMode(8);
					return;
				}
			}
			// fall through
		case 8:
			// Here the winner is whoever ranks first, whatever the caller passed, unless result is
			// true.
			if (!result)
				won = ranked[0] == players[0];
			// fall through
		case 3:
		case 4:
			textForm.addText(text = won ? 113 : 111, 17);
			textForm.addElement(107, 20);
			// One item per ranked player: placement string j + 118 and character name 15 + type;
			// item style is 2 for the first, 1 for the last and 0 between, and a lone player gets
			// 2.
			for (int j = 0; j < count; j++) {
				Player pl = ranked[j];
				StringBuffer sb = new StringBuffer()
					.append(Strings.get(j + 118))
					.append('\n').append(Strings.get(15 + pl.type));
				switch (mode) {
				case 2:
				case 7:
				case 8:
					sb = sb.append('\n').append(Strings.get(110)).append(' ').append(pl.score);
					break;
				// In mode 4 score is survival time in ms, so a dead player shows it as minutes and
				// seconds, 83500 giving 1:23; a living one gets string 125.
				case 4: {
					StringBuffer line = sb.append('\n');
					if (pl.isDead()) {
						final int min = pl.score / 60000;
						final int sec = pl.score / 1000 % 60;
						StringBuffer time = line.append(Strings.get(127)).append(' ').append(min).append(':');
						if (sec < 10)
							time = time.append('0');
						sb = time.append(sec);
						break;
					}
					sb = line.append(Strings.get(125));
					break;
				}
				default:
					break;
				}
				textForm.addItem(pl.isAi() ? 105 : 106, pl.image, j == 0 ? 2 : j == count - 1 ? 1 : 0,
						Strings.add(sb.toString()));
				textForm.addElement(107, 20);
			}
			break;
		case 5: {
			StringBuffer sb = new StringBuffer();
			// timeLeft counts up in mode 5, so this is the solve time: 75300 ms gives 1:15.
			final int seconds = timeLeft / 1000;
			final int
				min = seconds / 60,
				sec = seconds % 60;
			StringBuffer line = sb.append(Strings.get(126)).append('\n').append(min).append(':');
			if (sec < 10)
				line = line.append('0');
			textForm.addText(Strings.add(line.append(sec).append('\n').append('\n').toString()), 4);
			break;
		}
		default:
			break;
		}
		// records and statistics
		switch (mode) {
		case 0: {
			// Best score per time-limit setting 10, or slot 0 for campaign levels; a new record
			// adds a notice line.
			byte index = levelIndex != -1 ? (byte) 0 : HG.readSetting(10);
			if (stats[index] < currentPlayer.score) {
				stats[index] = currentPlayer.score;
				textForm.addElement(101, 116);
				textForm.addElement(107, 20);
			}
			break;
		}
		case 1:
			// Challenge results add to the totals at 9 + difficulty and 12 + difficulty, counting
			// reached levels minus the failed one.
			if (LevelHint.getTotal() != LevelHint.getRows()) {
				final int lvl = LevelHint.getLevelNumber() - (won ? 0 : 1);
				stats[9 + difficulty] += LevelHint.getDataLength();
				stats[12 + difficulty] += Math.max(lvl, 0);
			}
			break;
		case 8:
			if (won)
				stats[27]++;
			// fall through
		case 2:
		case 7: {
			// Seconds played: the full starting time, built as startStage builds it, minus what is
			// left. A two minute limit with 30999 ms left gives 120999 - 30999 = 90000, so 90
			// seconds.
			int limit = levelIndex != -1 ? (int) LevelData.levels[levelIndex][2] : 60 * LevelData.timeLimits[HG.readSetting(10)];
			int total = limit * 1000;
			total += 999;
			final int time = total - timeLeft;
			stats[19 + difficulty] += time / 1000;
			break;
		}
		case 3:
			// Games played and won per difficulty for modes 3 and 4.
			stats[29 + difficulty]++;
			if (won)
				stats[32 + difficulty]++;
			break;
		case 4:
			stats[39 + difficulty]++;
			if (won)
				stats[42 + difficulty]++;
			break;
		case 5:
			// Lowest solve time per difficulty in seconds; 0 means none recorded yet.
			if (won && (stats[45 + difficulty] > timeLeft / 1000 || stats[45 + difficulty] == 0)) {
				stats[45 + difficulty] = timeLeft / 1000;
				textForm.addElement(101, 116);
				textForm.addElement(107, 20);
			}
			break;
		default:
			break;
		}
		if (levelIndex != -1) {
			if (won) {
				// unlocks granted by the level
				final short[] stage = LevelData.levels[levelIndex];
				// Only bits the player lacks count as new; they are merged into the masks and
				// listed under headings.
				final int newModes = stage[11] & ~flagsA;
				final int newCharacters = stage[12] & ~flagsB;
				final int newSkills = stage[13] & ~flagsC;
				flagsA |= newModes;
				flagsB |= newCharacters;
				flagsC |= newSkills;
				if (newModes != 0) {
					textForm.addElement(101, 108);
					// Each new mode bit j lists strings j + 200 and j + 208 with frame j of image
					// 9.
					for (int j = 0; j < 8; j++) {
						if ((newModes & (1 << j)) != 0) {
							textForm.addItem(105, 9, j, Strings.add(new StringBuffer()
								.append(Strings.get(j + 200))
								.append('\n').append('\n')
								.append(Strings.get(j + 208))
								.toString()));
						}
					}
					textForm.addElement(107, 20);
				}
				if (newCharacters != 0) {
					textForm.addElement(101, 98);
					for (int j = 0; j < 8; j++) {
						if ((newCharacters & (1 << j)) != 0) {
							textForm.addItem(105, (j << 1) + 124, 0, Strings.add(new StringBuffer()
								.append(Strings.get(j + 15))
								.append('\n').append('\n')
								.append(Strings.get(j + 23))
								.toString()));
						}
					}
					textForm.addElement(107, 20);
				}
				if (newSkills != 0) {
					textForm.addElement(101, 55);
					for (int j = 0; j < 4; j++) {
						for (int m = 0; m < 3; m++) {
							// Skill bit m of nibble j shows image m + 149 + j * 3: for j = 1 and m
							// = 2 that is bit 0x40, image 154 and strings 36 and 48.
							if ((newSkills & 1 << m << (j << 2)) != 0) {
								textForm.addItem(105, m + 149 + j * 3, 0,
										Strings.add(new StringBuffer()
										.append(Strings.get(m + 31 + j * 3))
										.append('\n').append('\n')
										.append(Strings.get(m + 43 + j * 3))
										.toString()));
							}
						}
					}
					textForm.addElement(107, 20);
				}
				// Winning moves to the next level; past the last one stageIndex wraps to 0 and the
				// form gets action 8 with no back screen.
				if (++stageIndex < LevelData.levels.length)
					textForm.action = 7;
				else {
					stageIndex = 0;
					textForm.action = 8;
					textForm.backScreen = -1;
				}
			}
			// A lost level with an immediate result gets action 11 and no back screen.
			if (!won && result) {
				textForm.action = 11;
				textForm.backScreen = -1;
			}
		}
		if (result)
			HG.pushScreen(textForm);
		else {
			currentScreen = textForm;
			// The headline banner is type 6, which lasts until drawMessages sees it off screen or
			// its long timeout ends, so phase 5 waits for it.
			addMessage(6, Strings.get(text), 0, boardWidth / 2, boardHeight / 2);
			phase = 5;
		}
		// Every result saves unlocks and stats, then stops the music and plays a win or loss
		// sound.
		saveState();
		Cache.stopSound();
		Cache.playMusic(-1);
		Cache.playSound(won ? 15 : 16);
	}

	/**
	 * Reacts only in phases 0 and 3. Keys 2, 3, 4 and 5 move or shift up, left, right and down.
	 * Key 6 on press, with no shift running, resolves matches if any exist, spending a transform
	 * in mode 1; on release it switches cursor phase 0 to shift phase 3, or back when no shift
	 * runs. Returns true when key 6 was consumed.
	 */
	public static boolean handleKey(final int key, final boolean down) {
		boolean handled = false;
		switch (phase) {
		case 0:
		case 3:
			switch (key) {
			case 2: moveCursor(0); break;
			case 3: moveCursor(3); break;
			case 4: moveCursor(1); break;
			case 5: moveCursor(2); break;
			case 6:
				if (down) {
					if (!isMoving()) {
						switch (phase) {
						case 0:
						case 3:
							// findMatches(true) fills matchGroups; any group starts resolution in
							// phase 2 with the cascade counter cleared.
							if (findMatches(true) > 0) {
								phase = 2;
								switch (mode) {
								case 1:
									LevelHint.total--;
									break;
								default:
									break;
								}
								comboCount = 0;
								resolveMatches(false);
							}
							break;
						default:
							break;
						}
						handled = true;
					}
					break;
				}
				switch (phase) {
				case 0:
					// Entering shift mode re-enables every direction.
					unlockAchievement(8);
					phase = 3;
					moveMask = 15;
					handled = true;
					break;
				case 3:
					if (!isMoving()) {
						phase = 0;
						handled = true;
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return handled;
	}

	/**
	 * In phase 3 a direction key calls moveCursor(-1). 1 << -1 is bit 31, which no mask value here
	 * has, so with no shift running this leaves shift mode, and during a shift it clears
	 * keepPending. Always returns false.
	 */
	public static boolean handleNavigation(final int key) {
		switch (phase) {
		case 3:
			switch (key) {
			case 2:
			case 3:
			case 4:
			case 5:
				moveCursor(-1); return false;
			default:
				return false;
			}
		default:
			break;
		}
		return false;
	}

	// moves the cursor, or starts shifting a row or column in the given direction
	private static void moveCursor(int e) {
		switch (phase) {
		case 0:
			// Cursor steps are throttled to one per 200 ms and wrap at the edges, so moving right
			// from column 5 lands on column 0.
			if (lastTick <= HG.elapsedTime - 200) {
				lastTick = HG.elapsedTime;
				cursorX += columnDelta(e);
				cursorY += rowDelta(e);
				if (cursorX >= 6) cursorX = 0;
				if (cursorY >= 6) cursorY = 0;
				if (cursorX < 0) cursorX = 5;
				if (cursorY < 0) {
					cursorY = 5;
					return;
				}
			}
			break;
		case 3:
			if (pendingDirection == -1) {
				// A blocked or disallowed direction cancels shift mode and restores all directions
				// instead of shifting.
				if ((moveMask & ~blinkMask & 1 << e) == 0) {
					moveMask = 15;
					phase = 0;
					return;
				}
				pendingDirection = e;
				keepPending = false;
				moveProgress = 0;
				// Even directions (up, down) mark column cursorX as moving, state 2; odd ones mark
				// row cursorY. Cells in state 2 join no group, so the line cannot match mid-shift.
				if ((e & 1) == 0) {
					int k = 6;
					while (--k >= 0) board[k][cursorX][1] = 2;
				} else {
					int k = 6;
					while (--k >= 0) board[cursorY][k][1] = 2;
				}
				if (HG.readSetting(8) == 0) {
					moveMask = (byte) (5 << (e & 1));
				}
				// Re-marks matches now that the moving line is left out.
				findMatches(false);
				return;
			}
			// A press during a shift only decides whether it repeats: the same direction keeps it
			// going, any other stops it after this step.
			keepPending = pendingDirection == e;
			break;
		default:
			break;
		}
	}

	/**
	 * Direction numbers run 0 up, 1 right, 2 down, 3 left, and others give 0; columnDelta gives
	 * the x step and rowDelta the y step, with y growing downward.
	 */
	public static final int columnDelta(int e) {
		switch (e) {
		case 0: return 0;
		case 1: return 1;
		case 2: return 0;
		case 3: return -1;
		default: return 0;
		}
	}

	public static final int rowDelta(int e) {
		switch (e) {
		case 0: return -1;
		case 1: return 0;
		case 2: return 1;
		case 3: return 0;
		default: return 0;
		}
	}

	private static boolean inBounds(int e, int j) { if (e >= 0 && j >= 0 && e < 6 && j < 6) return true; else return false; }

	/**
	 * Packs x into the high byte and y into the low byte: (2, 3) gives 0x0203, which is 515.
	 */
	public static short packCell(final int x, final int y) { return (short) ((x << 8) | (y & 0xff)); }

	public static final int getMode() { return mode; }

	public static final int getBaseMode() {
		switch (mode) { case 7: case 8: return 2; default: return mode; }
	}

	/**
	 * Switches mode, resets the board for it, returns to phase 1 so update refills, and lays the
	 * board out again; entering 7 or 8 counts in stats 28 or 26.
	 */
	public static final void setMode(int mode) {
		quietMode = false;
		switch (GameCore.mode = (byte) mode) {
		case 7: stats[28]++; break;
		case 8: stats[26]++; break;
		default: break;
		}
		switch (GameCore.mode) {
		case 1:
		// Modes 1 and 7 start quiet with cleared hint state and highlighted true, so the first
		// full board in update sets up the first goal.
		case 7:
			clearBoard();
			LevelHint.hintType = -1;
			LevelHint.highlighted = true;
			LevelHint.hintText = "";
			LevelHint.levelData = null;
			LevelHint.textLayout = null;
			quietMode = true;
			break;
		case 8: {
			// Tie-break mode turns every card in flight (types 2 to 6) into a plain effect with an
			// ending animation, so updateSprites removes it when that ends; then it shares mode
			// 2's board clear.
			for (int j = spriteCount; --j >= 0;) {
				short[] sp;
				switch ((sp = sprites[j])[0]) {
				case 2:
				case 3:
				case 5:
					sp[0] = 1;
					Draw.setAnim(sp, 5, 7);
					continue;
				case 4:
				case 6:
					sp[0] = 1;
					Draw.setAnim(sp, 5, 6);
					continue;
				default:
					continue;
				}
			}
			Cache.playMusic(8);
		}
			// fall through
		case 2:
			clearBoard();
			break;
		case 5: {
			// Builds a solved board of six blocks, two columns by three rows, each one colour, so
			// every block is a group of six. Colours are drawn without repeat from a random set of
			// numColors and the set is refilled when used up; with 2 colours each appears in three
			// blocks.
			tileLayout = new byte[36];
			int m = 0;
			int assigned = 0;
			int numColors = 2;
			switch (HG.readSetting(9)) {
			case 1: numColors = 2; break;
			case 2: numColors = 4; break;
			case 3: numColors = 6; break;
			default: break;
			}
			int q = numColors;
			// choose the set of colours for this board
			while (--q >= 0) {
				// randomBit gets the candidate colours (low four for up to four colours, low eight
				// otherwise) minus those already in m, and its result is used as a bit index.
				m |= 1 << GameRandom.randomBit((numColors <= 4 ? 15 : 255) & ~m);
			}
			for (int i = 0; i < 6; i += 2) {
				for (int j = 0; j < 6; j += 3) {
					if (assigned == 0) {
						assigned = m;
					}
					final byte cell = (byte) GameRandom.randomBit(assigned);
					assigned &= ~(1 << cell);
					tileLayout[i + j * 6] = cell;
					tileLayout[i + (j + 1) * 6] = cell;
					tileLayout[i + (j + 2) * 6] = cell;
					tileLayout[i + 1 + j * 6] = cell;
					tileLayout[i + 1 + (j + 1) * 6] = cell;
					tileLayout[i + 1 + (j + 2) * 6] = cell;
				}
			}
			// scramble by rotating random rows and columns
			int i = 100;
			while (--i >= 0) {
				switch (GameRandom.nextInt(2)) {
				case 0: {
					// Rotates row x right by one, y times, the last cell wrapping to column 0.
					// These are the same wraparound moves the player makes, so the scramble can be
					// shifted back.
					final int x = GameRandom.range(1, 5);
					int y = GameRandom.range(1, 5);
					while (--y >= 0) {
						final byte last = tileLayout[x * 6 + 6 - 1];
						int j = 6;
						while (--j > 0)
							tileLayout[x * 6 + j] = tileLayout[x * 6 + j - 1];
						tileLayout[x * 6] = last;
					}
					continue;
				}
				case 1: {
					// Rotates column x down by one, y times; the bottom cell, index x + 30, wraps
					// to the top.
					final int x = GameRandom.range(1, 5);
					int y = GameRandom.range(1, 5);
					while (--y >= 0) {
						final byte last = tileLayout[x + 30];
						int j = 6;
						while (--j > 0)
							tileLayout[j * 6 + x] = tileLayout[j * 6 + x - 6];
						tileLayout[x] = last;
					}
					continue;
				}
				default:
					continue;
				}
			}
			break;
		}
		default:
			break;
		}
		phase = 1;
		layoutBoard();
	}

	public static final byte getDifficulty() { return difficulty; }

	public static final boolean hasFlagA(int e) { if ((flagsA & (1 << e)) != 0) return true; else return false; }

	public static final boolean hasFlagB(int e) { if ((flagsB & (1 << e)) != 0) return true; else return false; }

	/**
	 * True once flagsB differs from its starting value 1.
	 */
	public static final boolean isProgressed() { if (flagsB != 1) return true; else return false; }

	/**
	 * Takes x then y but indexes board[y][x].
	 */
	public static final short[] getCell(int x, int y) { return board[y][x]; }

	private static boolean isMoving() { if (pendingDirection != -1) return true; return false; }

	/**
	 * Bit 2 of flags [2] marks a cell that findMatches put in a group of five or more.
	 */
	private static final boolean isMatched(final short[] cell) { if ((cell[2] & 2) != 0) return true; else return false; }

	// clears the given flag bits on every cell of the board
	private static final void clearCellFlags(final int mask, final boolean value) {
		for (int j = 0; j < 6; j++) {
			final short[][] cells = board[j];
			for (int row = 0; row < 6; row++) {
				short[] cell;
				if ((cell = cells[row]) != null)
					cell[2] &= ~mask;
			}
		}
	}

	// sets or clears the flag bits over the connected group of same coloured cells
	private static final void markConnected(final int x, final int y, final int mask, final boolean set) {
		final short[] cell;
		// Only idle cells (state 0) take part. Recursion only enters a same-coloured neighbour
		// whose bit differs from the target value, so each cell changes once and the fill ends.
		// board[y][x] must be non-null.
		if ((cell = board[y][x])[1] != 0) return;
		if (set) cell[2] |= mask; else cell[2] &= ~mask;
		int k = 4;
		while (--k >= 0) {
			int x_ = x + columnDelta(k);
			int y_ = y + rowDelta(k);
			if (inBounds(x_, y_) && board[y_][x_] != null
					&& ((board[y_][x_][2] & mask) != 0) != set
					&& board[y_][x_][0] == cell[0])
				markConnected(x_, y_, mask, set);
		}
	}

	// finds groups of at least five connected tiles; stores them in matchGroups when asked
	private static int findMatches(boolean store) {
		// Bit 8 serves as a visited mark for this scan and is cleared again at the end so
		// countConnected can reuse it.
		clearCellFlags(2, false);
		clearCellFlags(8, false);
		int length = 0;
		if (store) {
			for (int i = matchGroups.length; --i >= 0;)
				matchGroups[i] = null;
		}
		for (int y = 0; y < 6; y++) {
			for (int x = 0; x < 6; x++) {
				// Row-major scan: each unvisited cell starts a count that marks its whole
				// connected group visited, so each group is counted once, from its first cell in
				// scan order.
				if (board[y][x] != null && (board[y][x][2] & 8) == 0) {
					final short cell = board[y][x][0];
					int group;
					if ((group = countConnected(x, y, cell, null, 0)) >= 5) {
						markConnected(x, y, 2, true);
						if (store) {
							final int[] entry = matchGroups[length] = new int[10];
							boolean fullRow = true, fullColumn = true;
							// whole row of this colour and nothing of it above or below
							for (int i = 0; i < 6; i++) {
								if (board[y][i] == null || board[y][i][0] != cell
								|| inBounds(i, y - 1) && board[y - 1][i] != null && board[y - 1][i][0] == cell
								|| inBounds(i, y + 1) && board[y + 1][i] != null && board[y + 1][i][0] == cell) {
									fullRow = false; break;
								}
							}
							// whole column of this colour and nothing of it beside
							for (int i = 0; i < 6; i++) {
								if (board[i][x] == null || board[i][x][0] != cell
								|| inBounds(x - 1, i) && board[i][x - 1] != null && board[i][x - 1][0] == cell
								|| inBounds(x + 1, i) && board[i][x + 1] != null && board[i][x + 1][0] == cell) {
									fullColumn = false; break;
								}
							}
							// For a row of six of one colour with no same colour in the rows above
							// and below, fullRow holds and entry[2] is 16; such a full column
							// gives 1.
							entry[3] = x;
							entry[4] = y;
							entry[0] = board[y][x][0];
							entry[2] = (fullRow ? 16 : 0) | (fullColumn ? 1 : 0);
							entry[1] = group;
						}
						length++;
					}
				}
			}
		}
		clearCellFlags(8, false);
		switch (mode) {
		case 5: {
			// only counts when every cell is part of a match
			boolean allMatched = true;
			for (int i = 6; --i >= 0;) {
				final short[][] r = board[i];
				for (int j = 6; --j >= 0;) {
					short[] c;
					if ((c = r[j]) == null || !isMatched(c)) {
						allMatched = false; break;
					}
				}
			}
			// Otherwise the board reports no groups and clears their marks, so mode 5 resolves
			// only a fully solved board.
			if (!allMatched) {
				clearCellFlags(2, false);
				for (int i = matchGroups.length; --i >= 0;)
					matchGroups[i] = null;
				length = 0;
			}
			break;
		}
		default:
			break;
		}
		return length;
	}

	/**
	 * Recursive four-way flood fill over idle cells of colour cell. mark 0 sets visited bit 8 and
	 * counts every cell; mark 1 sets bit 8 and counts only cells with a running trigger timer [8];
	 * mark 2 counts nothing but puts each cell into clearing state 4 and sets [9] to 1 on
	 * triggered ones. State 4 stops revisits in mark 2, as bit 8 does in the others. A non-null
	 * bbox has slots 6 to 9 widened to top, left, right and bottom.
	 */
	private static int countConnected(int x, int y, int cell, int[] bbox, int mark) {
		if (!inBounds(x, y)) return 0;
		final short[] p;
		if ((p = board[y][x]) == null) return 0;
		if (p[0] != cell) return 0;
		if (p[1] != 0) return 0;
		// cell is already accounted
		if ((p[2] & 8) != 0) return 0;

		int count = 0;
		switch (mark) {
		case 0:
			p[2] |= 8;
			count++;
			break;
		case 1:
			p[2] |= 8;
			if (p[8] != 0) count++;
			break;
		case 2:
			p[1] = 4;
			p[5] = 0;
			if (p[8] != 0) p[9] = 1;
			break;
		default:
			break;
		}
		if (bbox != null) {
			if (y < bbox[6]) bbox[6] = y;
			if (x < bbox[7]) bbox[7] = x;
			if (x > bbox[8]) bbox[8] = x;
			if (y > bbox[9]) bbox[9] = y;
		}
		return count
			+ countConnected(x + 1, y, cell, bbox, mark)
			+ countConnected(x, y + 1, cell, bbox, mark)
			+ countConnected(x - 1, y, cell, bbox, mark)
			+ countConnected(x, y - 1, cell, bbox, mark);
	}

	// scores the matched groups, clears them and updates the level goals
	private static boolean resolveMatches(final boolean player) {
		// findMatches(true) refreshes matchGroups. player true is the cascade call from update:
		// its group count adds to comboCount and combo stays 0. false is the first resolution from
		// handleKey, where combo is the group count.
		findMatches(true);
		final int
			width = Draw.frameWidth(60),
			height = Draw.frameHeight(60);
		int score = 0;
		int combo = 0;
		int count = 0;
		for (int i = 0; i < matchGroups.length; i++) {
			if (matchGroups[i] != null) {
				score += matchGroups[i][1];
				count++;
			}
		}
		if (player)
			comboCount += count;
		else
			combo = count;
		// score is the number of grouped cells, so 36 means the whole board cleared at once.
		final boolean clean = score == 36;
		boolean triggered = false;
		boolean straight = false;
		final Player pl = currentPlayer;
		// A first resolution with groups uses up one effect stack.
		if (combo > 0 && pl.effectStacks > 0)
			pl.effectStacks--;
		int
			minx = -1, miny = -1,
			maxx = -1, maxy = -1;
		for (int j = 0; j < matchGroups.length && matchGroups[j] != null; j++) {
			final int[] g = matchGroups[j];
			// length counts the group's cells with a running trigger timer; this leaves bit 8 set
			// on the group.
			final int length = countConnected(g[3], g[4], g[0], null, 1);
			final int size = g[1];
			final byte mlt = comboCount;
			// Each multiplier table is indexed by size, combo or comboCount and capped at its last
			// entry.
			final int s = size < LevelData.sizeMultipliers.length
					? LevelData.sizeMultipliers[size]
					: LevelData.sizeMultipliers[LevelData.sizeMultipliers.length - 1];
			final int c = combo < LevelData.cascadeMultipliers.length
					? LevelData.cascadeMultipliers[combo]
					: LevelData.cascadeMultipliers[LevelData.cascadeMultipliers.length - 1];
			int m = mlt < LevelData.comboMultipliers.length
					? LevelData.comboMultipliers[mlt]
					: LevelData.comboMultipliers[LevelData.comboMultipliers.length - 1];
			final int cleanFactor = clean ? 3000 : 1000;
			final int lineFactor = g[2] != 0 ? 1650 : 1000;
			triggered |= length > 0;
			straight |= g[2] != 0;
			switch (currentPlayer.type) {
			case 3:
				// Character type 3 gets 9 percent more combo multiplier whenever comboCount is
				// non-zero.
				if (mlt != 0)
					m = m * 109 / 100;
				break;
			default:
				break;
			}
			// Every factor is per mille and each division truncates. A group of 6 with no
			// triggered cells and all factors at 1000 gives 480. A clean board triples cleanFactor, and a
			// straight line adds 65 percent through lineFactor.
			final int charge = (size * 80 + length * 1620) * (s * c / 1000 * m / 1000 * cleanFactor / 1000 * lineFactor / 1000)
					/ 1000;
			// With all factors at 1000, one triggered cell lifts a group of 6 from 480 to (480 +
			// 1620) * 1000 / 1000 = 2100. The group's colour picks which of the player's charges
			// grows.
			currentPlayer.addCharge(g[0], charge);
			// bounding box of the group is collected while clearing it
			g[7] = g[8] = g[3];
			g[6] = g[9] = g[4];
			// Bit 8 left by the mark 1 count must go first, or the mark 2 pass would stop at once;
			// that pass clears the group and fills g[6..9].
			clearCellFlags(8, false);
			countConnected(g[3], g[4], g[0], g, 2);
			final int top = g[6];
			final int left = g[7];
			final int right = g[8];
			final int bottom = g[9];
			// Straight groups get their own sliding banner at their centre, type 1 for a column
			// and 2 for a row. Centre x is (left + right + 1) * width / 2, so columns 1 to 3 with
			// 16 pixel tiles give 40.
			if (g[2] != 0) {
				addMessage(g[2] == 1 ? 1 : 2, Strings.get(114), 0,
					(left * width + right * width + width) / 2,
					(top * height + bottom * height + height) / 2);
			} else {
				// Other groups widen one shared box for a single banner.
				if (top < miny || miny == -1)
					miny = top;
				if (left < minx || minx == -1)
					minx = left;
				if (right > maxx || maxx == -1)
					maxx = right;
				if (bottom > maxy || maxy == -1)
					maxy = bottom;
			}
			// stats 52 counts straight groups, 51 cascade groups and 50 first-resolution groups.
			if (g[2] != 0)
				stats[52]++;
			if (player)
				stats[51]++;
			else
				stats[50]++;
		}
		if (miny != -1) {
			int frame = 0;
			int text;
			String str;
			// Banner priority: a clean board (type 5), then cascades (type 4, frame comboCount -
			// 1), then a plain match (type 3, frame combo - 1).
			if (clean) {
				text = 5;
				str = Strings.get(56);
			} else if (comboCount > 0) {
				text = 4;
				str = Strings.get(comboCount > 1 ? 58 : 57);
				frame = comboCount - 1;
			} else {
				text = 3;
				str = Strings.get(99);
				frame = combo - 1;
			}
			addMessage(text, str, frame,
				(minx * width + maxx * width + width) / 2,
				(miny * height + maxy * height + height) / 2);
		}
		if (score != 0) {
			// Sound priority: triggered cells, then straight lines, then cascades, then a plain
			// match.
			if (triggered)
				Cache.playSound(22);
			else if (straight)
				Cache.playSound(18);
			else if (comboCount > 0)
				Cache.playSound(19);
			else
				Cache.playSound(17);
		}
		// Clean boards count in stats 53 except in mode 5, where a solve clears all 36 cells.
		if (clean && mode != 5) stats[53]++;

		// Goal tracking for the hint goals of modes 1 and 7; variant is the goal's parameter and
		// count its counter.
		if (quietMode && score != 0) {
			final short[][][] b = board;
			final int[][] m = matchGroups;
			final byte c = comboCount;
			final int d = combo;
			// value restored when a goal is reached
			final int p = LevelHint.count;
			switch (LevelHint.hintType) {
			// Type 0 counts down one per straight group.
			case 0:
				for (int i = m.length; --i >= 0;) {
					if (m[i] != null && m[i][2] != 0)
						LevelHint.count--;
				}
				break;
			// Type 1 counts groups only during cascades; type 2 subtracts the first-resolution
			// group count.
			case 1:
				if (c != 0) {
					for (int j = m.length; --j >= 0;)
						if (m[j] != null) LevelHint.count--;
				}
				break;
			case 2:
				if (d > 0)
					LevelHint.count -= d;
				break;
			// Types 3 and 4 are met at once: at least variant groups on the first resolution, or
			// exactly variant cascade groups so far.
			case 3:
				if (d >= LevelHint.variant)
					LevelHint.highlighted = true;
				break;
			case 4:
				if (c == LevelHint.variant)
					LevelHint.highlighted = true;
				break;
			// Type 5 counts first resolutions of at least variant groups; a smaller first
			// resolution resets the counter to 2.
			case 5:
				if (c == 0) {
					if (d >= LevelHint.variant) {
						LevelHint.count--;
						break;
					}
					LevelHint.count = 2;
				}
				break;
			// Type 6 keeps three bits: the first straight group clears bit 4, other groups clear
			// bit 1, and any cascade clears bit 2; the goal is met when all are gone.
			case 6:
				for (int i = m.length; --i >= 0;) {
					if (m[i] != null) {
						if (m[i][2] != 0 && (LevelHint.count & 4) != 0) {
							LevelHint.count &= ~4;
							continue;
						}
						LevelHint.count &= ~1;
					}
				}
				if (c > 0)
					LevelHint.count &= ~2;
				break;
			// Type 7 counts first resolutions whose colour set equals the variant mask exactly;
			// type 8 subtracts the cells of groups in colour variant.
			case 7: {
				int colours = 0;
				for (int i = m.length; --i >= 0;)
					if (m[i] != null) colours |= 1 << m[i][0];
				if (LevelHint.variant == colours && d != 0)
					LevelHint.count--;
				break;
			}
			case 8:
				for (int i = m.length; --i >= 0;)
					if (m[i] != null && m[i][0] == LevelHint.variant)
						LevelHint.count -= m[i][1];
				break;
			// Type 9 is met when no idle cell of colour variant is left; cells just set to
			// clearing no longer count.
			case 9:
				LevelHint.highlighted = true;
				for (int i = 6; --i >= 0;) {
					final short[][] line = b[i];
					for (int j = 6; --j >= 0;) {
						short[] cell;
						if ((cell = line[j]) != null && cell[0] == LevelHint.variant && cell[1] == 0) {
							LevelHint.highlighted = false;
							break;
						}
					}
				}
				break;
			// Type 10 is met when no idle cell has a running trigger timer.
			case 10:
				LevelHint.highlighted = true;
				for (int i = 6; --i >= 0;) {
					final short[][] line = b[i];
					for (int j = 6; --j >= 0;) {
						short[] cell;
						if ((cell = line[j]) != null && cell[8] != 0 && cell[1] == 0) {
							LevelHint.highlighted = false;
							break;
						}
					}
				}
				break;
			// Type 11 needs groups of only colour variant, exactly count of them, on the first
			// resolution; type 12 needs exactly count grouped cells.
			case 11: {
				int colours = 0;
				for (int i = m.length; --i >= 0;)
					if (m[i] != null) colours |= 1 << m[i][0];
				if (1 << LevelHint.variant == colours && d == LevelHint.count)
					LevelHint.highlighted = true;
				break;
			}
			case 12: {
				int amount = 0;
				for (int i = m.length; --i >= 0;)
					if (m[i] != null) amount += m[i][1];
				if (LevelHint.count == amount)
					LevelHint.highlighted = true;
				break;
			}
			default:
				break;
			}
			switch (LevelHint.hintType) {
			case 0:
			case 1:
			case 2:
			case 5:
			case 6:
			case 7:
			case 8:
				if (LevelHint.count <= 0) {
					LevelHint.count = p;
					LevelHint.highlighted = true;
				}
				break;
			default:
				break;
			}
			LevelHint.buildHint();
			if (LevelHint.highlighted)
				currentPlayer.setEffect(2, 1000);
		}
		return count > 0;
	}

	/**
	 * Places the bonus square at a random top-left cell for 15 seconds, 30 for character type 0;
	 * update checks it after each shift step.
	 */
	public static void placeBonus() {
		final int duration = 15000;
		markerX = (byte) GameRandom.nextInt(5);
		markerY = (byte) GameRandom.nextInt(5);
		bonusTimer = duration;
		switch (currentPlayer.type) {
		case 0:
			bonusTimer += duration;
			break;
		default:
			break;
		}
	}

	/**
	 * The first call blocks one random axis, 5 for up and down or 10 for left and right; later
	 * calls swap it, since ~5 & 0xf is 10. A pending shift whose allowed directions are now all
	 * blocked drops to phase 0.
	 */
	public static void toggleBlink() {
		if (blinkMask == 0) {
			blinkMask = (byte) (GameRandom.nextInt(2) == 0 ? 5 : 10);
		} else {
			blinkMask = (byte) (~blinkMask & 0xf);
		}
		if (pendingDirection != -1 && (moveMask & ~blinkMask) == 0) {
			phase = 0;
		}
	}

	public static void clearBlink() { blinkMask = 0; }

	/**
	 * Starts a trigger countdown of 15000 ms, 30000 if the human is type 0, which still fits a
	 * short; update counts it down and sets [9] to 1 when it runs out.
	 */
	public static void triggerCell(final short[] cell) {
		Draw.setAnim(cell, 9, 2);
		cell[8] = 15000;
		if (players[0].type == 0)
			cell[8] += 15000;
		Cache.playSound(21);
		unlockAchievement(20);
	}

	// advances the game by one tick
	public static void update() {
		// The first pass runs cell animations: spawning cells (state 1) go idle after three ticks
		// and clearing cells (state 4) are removed after four. spawnNext stays true only when no
		// cell is animating, which gates filling, falling and resolving.
		boolean spawnNext = true;
		for (int j = 6; --j >= 0;) {
			final short[][] row = board[j];
			for (int x = 6; --x >= 0;) {
				short[] cell;
				if ((cell = row[x]) == null) continue;
				if (cell[9] != -1) {
					Draw.stepAnim(cell, 9);
					// Trigger timers count down only outside quiet mode.
					if (!quietMode && cell[8] != 0 && (cell[8] -= 100) <= 0) {
						cell[9] = 1;
						Cache.playSound(20);
					}
				}
				switch (cell[1]) {
				case 1:
					if (++cell[5] >= 3) {
						cell[5] = 0;
						cell[1] = 0;
					}
					spawnNext = false;
					continue;
				case 4:
					if (++cell[5] >= 4) {
						row[x] = null;
					}
					spawnNext = false;
					continue;
				default:
					continue;
				}
			}
		}

		// With the board still, match marks are refreshed every tick.
		if (spawnNext)
			findMatches(false);
		// Phases: 0 cursor, 1 filling, 2 falling and resolving, 3 shifting, 4 only timers and
		// players, 5 waiting for banners before the result form.
		switch (phase) {
		case 0:
			switch (mode) {
			case 1:
			case 5:
			case 7:
				break;
			default:
				// Every 60 seconds of phase 0 outside modes 1, 5 and 7, a random idle cell without
				// a timer is triggered; the loop retries random cells until it finds one.
				if ((hintTimer -= 100) <= 0) {
					hintTimer = 60000;
					int i, j;
					do {
						i = GameRandom.nextInt(6);
						j = GameRandom.nextInt(6);
					} while (board[j][i] == null || board[j][i][1] != 0 || board[j][i][8] != 0);
					triggerCell(board[j][i]);
				}
				break;
			}
			tickStageTimer();
			tickPlayers();
			updateSprites();
			break;
		case 1:
			// The single & runs fillBoard even when spawnNext is false, so one tile is added per
			// tick; the start-of-round work runs once the board is full and no cell is animating.
			if (spawnNext & fillBoard(false)) {
				switch (mode) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					addMessage(6, Strings.get(200 + mode), 0, boardWidth / 2, boardHeight / 2);
					unlockAchievement(7);
					if (levelIndex != -1) {
						short[] state;
						// Level entries after index 13 are tutorial popups: the high byte picks
						// string box + 1 and the low byte an image, 255 meaning none.
						int i = (state = LevelData.levels[levelIndex]).length;
						// the level's tutorial entries follow its fixed fields
						while (--i > 13) {
							final short entry = state[i];
							final int box = entry >> 8 & 0xff;
							final int image = entry & 0xff;
							buildTextForm(box + 1, image == 255 ? -1 : image);
						}
					}
					unlockAchievement(1 + mode);
					break;
				case 7:
					unlockAchievement(19);
					addMessage(6, Strings.get(102), 0, boardWidth / 2, boardWidth / 2);
					break;
				case 8:
					unlockAchievement(22);
					addMessage(6, Strings.get(123), 0, boardWidth / 2, boardWidth / 2);
					break;
				default:
					break;
				}
				phase = 0;
				switch (mode) {
				// A met goal moves mode 1 to its next challenge; mode 7 sets up a random one in
				// the same ranges startStage uses for mode 1 challenges.
				case 1:
					if (LevelHint.highlighted)
						LevelHint.nextLevel();
					break;
				case 7:
					if (LevelHint.highlighted) {
						byte b = difficulty;
						int j = 1, k = 10;
						switch (b) {
						case 1: j = 1; k = 5; break;
						case 2: j = 3; k = 7; break;
						case 3: j = 6; k = 10; break;
						default: break;
						}
						LevelHint.setupLevel(GameRandom.range(j, k));
					}
					break;
				default:
					break;
				}
			}
			updateSprites();
			break;
		case 2:	// fall
			if (spawnNext) {
				// Gravity, bottom row first: a cell over an empty or still-falling cell speeds up
				// by one in [6] and adds its speed to offset [5], and each 5 of offset is one row
				// down. From rest it moves 1, then 3, then 6, crossing a row on the third tick
				// with 1 left over.
				for (int j = 6; --j >= 0;) {
					final short[][] cells = board[j];
					for (int x = 6; --x >= 0;) {
						short[] cell;
						if ((cell = cells[x]) != null
								&& inBounds(x, j + 1) && (board[j + 1][x] == null || board[j + 1][x][6] > 0)) {
							cell[5] += ++cell[6];
							cell[1] = 3;
							int row = j;
							spawnNext = false;
							while (cell[5] > 5) {
								cell[5] -= 5;
								board[row + 1][x] = cell;
								board[row][x] = null;
								row++;
								if (inBounds(x, row + 1) && (board[row + 1][x] == null || board[row + 1][x][6] != 0)) {
									continue;
								}
								// landed
								cell[5] = 0;
								cell[6] = 0;
								cell[1] = 0;
							}
						}
					}
				}
				findMatches(false);
			}
			// When nothing fell, cascades resolve; the turn ends only when resolveMatches finds no
			// group.
			if (spawnNext && !resolveMatches(true)) {
				unlockAchievement(10);
				switch (mode) {
				case 1:
				case 7:
					// Puzzle modes refill instantly and check goals: in mode 1 a met goal
					// advances, a false nextLevel means the run is won, and running out of
					// transforms loses; in mode 7 a met goal switches to mode 2 with charges
					// reset.
					fillBoard(true);
					phase = 0;
					switch (mode) {
					case 1:
						if (LevelHint.highlighted) {
							if (!LevelHint.nextLevel()) {
								showResultScreen(true, false);
								break;
							}
							if (LevelHint.total <= 0) {
								currentPlayer.setEffect(1, 500);
								showResultScreen(false, false);
							}
							break;
						}
						if (LevelHint.total <= 0) {
							currentPlayer.setEffect(1, 500);
							showResultScreen(false, false);
						}
						break;
					case 7:
						if (LevelHint.highlighted) {
							setMode(2);
							currentPlayer.resetCharges();
						}
						break;
					default:
						break;
					}
					break;
				case 5:
					// A mode 5 resolution happens only on a fully solved board, so it is a win.
					showResultScreen(true, false);
					break;
				default:
					fillBoard(true);
					phase = 0;
					break;
				}
			}
			tickStageTimer();
			tickPlayers();
			updateSprites();
			break;
		case 3:	// shifting a row or column
			// The line moves one cell every second tick, wrapping: shifting up sends the cell in
			// row 0 to row 5.
			if (pendingDirection != -1 && ++moveProgress >= 2) {
				byte y = cursorY, x = cursorX;
				final int dir = pendingDirection;
				switch (dir) {
				case 0: {
					final short[] cell = board[0][x];
					for (int j = 0; j < 5; j++)
						board[j][x] = board[j + 1][x];
					board[5][x] = cell;
					break;
				}
				case 1: {
					final short[] cell = board[y][5];
					for (int i = 6; --i >= 1;)
						board[y][i] = board[y][i - 1];
					board[y][0] = cell;
					break;
				}
				case 2: {
					final short[] cell = board[5][x];
					for (int j = 6; --j >= 1;)
						board[j][x] = board[j - 1][x];
					board[0][x] = cell;
					break;
				}
				case 3: {
					final short[] cell = board[y][0];
					for (int j = 0; j < 5; j++)
						board[y][j] = board[y][j + 1];
					board[y][5] = cell;
					break;
				}
				default:
					break;
				}
				// When not repeating, the line cells go idle and matches are checked at once.
				if (!keepPending) {
					for (int j = 6; --j >= 0;) {
						final short[][] cells = board[j];
						for (int x_ = 6; --x_ >= 0;) {
							short[] cell;
							if ((cell = cells[x_]) != null && cell[1] == 2)
								cell[1] = 0;
						}
					}
					if (findMatches(false) != 0)
						unlockAchievement(9);
				}
				// The cursor follows the moved tile and wraps around the board.
				x += columnDelta(dir);
				y += rowDelta(dir);
				// wrap around the board
				if (x < 0) x = 5;
				if (x >= 6) x = 0;
				if (y < 0) y = 5;
				if (y >= 6) y = 0;
				cursorX = x;
				cursorY = y;
				// After a step, if the four cells at the marker are idle and share one colour, the
				// first of them without a timer is triggered and the bonus ends.
				if (bonusTimer > 0) {
					final byte mx = markerX, my = markerY;
					short[] corner;
					if ((corner = board[my][mx]) != null) {
						final short cell = corner[0];
						// a 2x2 square of one colour at the marker
						boolean aligned = true;
						for (int j = 2; --j >= 0;) {
							for (int x_ = 2; --x_ >= 0;) {
								short[] c;
								if ((c = board[markerY + j][markerX + x_]) == null || c[1] != 0 || c[0] != cell) {
									aligned = false;
									break;
								}
							}
						}
						if (aligned) {
							found:
							for (int j = 0; j < 2; j++) {
								for (int x_ = 0; x_ < 2; x_++) {
									short[] c;
									if ((c = board[markerY + j][markerX + x_])[8] == 0) {
										triggerCell(c);
										break found;
									}
								}
							}
							bonusTimer = 0;
						}
					}
				}
				moveProgress = 0;
				if (!keepPending) pendingDirection = -1;
			}
			tickStageTimer();
			tickPlayers();
			updateSprites();
			break;
		case 4:
			tickStageTimer();
			tickPlayers();
			updateSprites();
			break;
		case 5:
			// Phase 5 lasts until every banner has been removed, then shows the stored result
			// form.
			if (messageCount == 0) {
				HG.pushScreen(currentScreen);
				currentScreen = null;
			}
			updateSprites();
			break;
		default:
			break;
		}
		if (bonusTimer > 0)
			bonusTimer -= 100;
		// age the banners and drop the finished ones
		for (int i = messageCount; --i >= 0;) {
			short[] m;
			// A banner lives while its done flag is 0 and its time stays positive, aging one tick
			// per call. Backward iteration keeps indices valid when arraycopy closes the gap.
			// Types given Short.MAX_VALUE last about 327 ticks unless drawMessages marks them done
			// first.
			if ((m = messageData[i])[4] == 0 && (m[2] -= 100) > 0) {
				m[3]++;
				continue;
			}
			if (i < messageCount - 1) {
				System.arraycopy(messageData, i + 1, messageData, i, messageCount - i - 1);
				System.arraycopy(messageTexts, i + 1, messageTexts, i, messageCount - i - 1);
			}
			messageCount--;
		}
	}

	/**
	 * Per-tick clock rules: modes 0, 2 and 7 count down and end the round at 0; mode 4 adds 100 ms
	 * of survival to each living player's score; mode 5 counts the solve time up; mode 8 uses
	 * timeLeft as a one-second accumulator.
	 */
	private static void tickStageTimer() {
		switch (mode) {
		case 0:
			if ((timeLeft -= 100) <= 0) {
				timeLeft = 0;
				// Time-out is the normal end in mode 0, so it is reported as a win; in modes 2 and
				// 7 showResultScreen picks the winner by ranking.
				showResultScreen(true, false);
				return;
			}
			break;
		case 2:
		case 7:
			if ((timeLeft -= 100) <= 0) {
				timeLeft = 0;
				showResultScreen(false, false);
				return;
			}
			break;
		case 4: {
			for (int i = players.length; --i >= 0;) {
				final Player pl_;
				if ((pl_ = players[i]) != null && !pl_.isDead())
					pl_.score += 100;
			}
			return;
		}
		case 5:
			timeLeft += 100;
			break;
		case 8:
			// Once per second each living player loses one health, but not below a tenth of its
			// maximum: with maxHealth 75 the floor is 7.
			if ((timeLeft += 100) >= 1000) {
				timeLeft = 0;
				for (int i = players.length; --i >= 0;) {
					final Player pl;
					if ((pl = players[i]) != null && !pl.isDead()) {
						pl.health--;
						if (pl.health < pl.maxHealth / 10)
							pl.health = pl.maxHealth / 10;
					}
				}
				return;
			}
			break;
		default:
			break;
		}
	}

	// adds a sprite and keeps the list sorted by depth
	public static void addSprite(short[] s) {
		// A full array grows by four slots.
		if (spriteCount >= sprites.length) {
			short[][] grown = new short[sprites.length + 4][];
			System.arraycopy(sprites, 0, grown, 0, spriteCount);
			sprites = grown;
		}
		sprites[spriteCount++] = s;
		// Bubble passes move the new last sprite toward the front until a pass swaps nothing,
		// keeping depth [4] in descending order.
		int i = 0;
		boolean sorted;
		do {
			sorted = true;
			for (int j = spriteCount; --j > i;) {
				final short[] x = sprites[j - 1];
				final short[] y = sprites[j];
				if (x[4] < y[4]) {
					sprites[j - 1] = y;
					sprites[j] = x;
					sorted = false;
				}
			}
			i++;
		} while (!sorted);
	}

	/**
	 * A one-shot effect: type 1 at depth 500 playing animation i in slot 5; updateSprites removes
	 * it when that slot reads -1.
	 */
	private static void spawnEffect(int x, int y, int i) {
		short[] s;
		(s = new short[10])[0] = 1;
		s[2] = (short) x;
		s[3] = (short) y;
		s[4] = 500;
		Draw.setAnim(s, 5, i);
		addSprite(s);
	}

	/**
	 * Removes the first match by identity, searching from the end; a sprite not in the list
	 * changes nothing.
	 */
	public static void removeSprite(short[] s) {
		for (int i = spriteCount; --i >= 0;) {
			if (sprites[i] == s) {
				removeSpriteAt(i);
				break;
			}
		}
	}

	private static void removeSpriteAt(int i) {
		if (i < spriteCount - 1)
			System.arraycopy(sprites, i + 1, sprites, i, spriteCount - i - 1);
		spriteCount--;
	}

	public static int getSpriteCount() { return spriteCount; }

	public static short[] getSprite(int i) { return sprites[i]; }

	// updates effects and cards in flight
	private static void updateSprites() {
		// Backward iteration, so removing index i skips no sprite. Card slots: [15] source slot,
		// [16] target slot, [17] ticks left, [18] total ticks, [1] flags.
		for (int i = spriteCount; --i >= 0;) {
			short[] s;
			switch ((s = sprites[i])[0]) {
			case 1:
				Draw.stepAnim(s, 5);
				if (s[5] == -1)
					removeSpriteAt(i);
				continue;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6: {
				// On arrival a type 6 card just vanishes, a 0x1000 card only gives its source
				// effect 1, and in phase 5 cards are dropped; otherwise the target's playCard
				// decides, and a played card is removed with an impact effect, 6 for type 4 and 7
				// for others.
				if (--s[17] <= 0) {
					// arrived
					if (s[0] == 6) {
						removeSpriteAt(i);
						continue;
					}
					if ((s[1] & 0x1000) != 0) {
						removeSpriteAt(i);
						if (!quietMode)
							spawnEffect(s[2], s[3], 5);
						players[s[15]].setEffect(1, 300);
						continue;
					}
					if (phase == 5) {
						removeSpriteAt(i);
						continue;
					}
					if (players[s[16]].playCard(s)) {
						// A kill removes the target's other cards in flight, which can shift s.
						removeSprite(s);
						if (!quietMode) {
							switch (s[0]) {
							case 4:
								spawnEffect(s[2], s[3], 6);
								continue;
							default:
								spawnEffect(s[2], s[3], 7);
								continue;
							}
						}
					}
					continue;
				}
				Draw.stepAnim(s, 10);
				final Player src = players[s[15]];
				final Player dst = players[s[16]];
				final short total = s[18];
				final short time = s[17];
				// Angles use 512 units per turn, and each player's side index times 128 gives its
				// quarter.
				int deg0 = src.opponentIndex() << 7;
				int deg1 = dst.opponentIndex() << 7;
				int x = centerX;
				int y = centerY;
				int rx = boardWidth / 2;
				int ry = boardHeight / 2;
				// Ordinary cards circle the board centre. Moving an end at 0 to 512 shortens the
				// path: 0 against 384 becomes a quarter turn instead of three. rx shrinks to two
				// thirds when both side indices are even, ry when both are odd.
				if ((s[1] & 0x1000) == 0) {
					if (deg0 == 0 && deg1 == 384) deg0 = 512;
					if (deg0 == 0 && deg1 == 256) deg0 = 512;
					if (deg1 == 0 && deg0 == 384) deg1 = 512;
					if (deg1 == 0 && deg0 == 256) deg1 = 512;
					if ((src.opponentIndex() & 1) == 0 && (dst.opponentIndex() & 1) == 0)
						rx = (rx << 1) / 3;
					if ((src.opponentIndex() & 1) == 1 && (dst.opponentIndex() & 1) == 1)
						ry = (ry << 1) / 3;
				} else {
					// A 0x1000 card loops around its source player, with the start angle raised by
					// 128, the end by 512, and a radius of half the player frame.
					x = src.screenX();
					y = src.screenY();
					deg0 += 128;
					deg1 += 512;
					rx = ry = ((src.opponentIndex() & 1) == 0
							? Draw.frameHeight(148)
							: Draw.frameWidth(148)) / 2;
				}
				// a runs from a0 when time equals total to a1 when time reaches 0, each end pulled
				// 32 units inside the players' angles: from 0 to 128, dt0 is 1, a0 is 32, a1 is
				// 96, and half way a is 64. ga is the heading, a quarter turn ahead in the
				// direction of travel, kept in 0..511.
				final int dt0 = deg0 <= deg1 ? 1 : -1;
				final int a0 = deg0 + (dt0 << 5);
				final int a1 = deg1 + 32 * -dt0;
				final int a = (a0 - a1) * time / total + a1;
				final int ga = (a + 512 + (dt0 << 7)) % 512;
				if (s[19] != 0) {
					// Split cards drift outward as [20] counts down: drift 1 with [20] at 4 adds 6
					// pixels to both radii.
					final int drift = s[19] * 10 * (10 - s[20]) / 10;
					rx += drift;
					ry += drift;
				}
				final int rotX = FixedMath.toFixed(rx);
				final int rotY = FixedMath.toFixed(ry);
				final int ox = FixedMath.toInt(FixedMath.mul(FixedMath.cos(a), rotX));
				// Sine is negated because screen y grows downward.
				final int oy = FixedMath.toInt(FixedMath.mul(-FixedMath.sin(a), rotY));
				// dx and dy blend each player's offset from the board edge midpoint on its side,
				// so the arc starts at the source and ends at the target.
				final int dx0 = src.screenX() - centerX - boardWidth / 2 * columnDelta(src.opponentIndex());
				final int dy0 = src.screenY() - centerY - boardHeight / 2 * rowDelta(src.opponentIndex());
				final int dx1 = dst.screenX() - centerX - boardWidth / 2 * columnDelta(dst.opponentIndex());
				final int dy1 = dst.screenY() - centerY - boardHeight / 2 * rowDelta(dst.opponentIndex());
				final int dx = (dx0 - dx1) * time / total + dx1;
				final int dy = (dy0 - dy1) * time / total + dy1;
				s[2] = (short) (x + ox + dx);
				s[3] = (short) (y + oy + dy);

				// trail points behind the card
				final int tailLength = Draw.frameInfo(94, 2);
				// Points sit every 4 shorts from slot 28, x then y, each 6 angle units further
				// behind the card.
				int tailPointer = 28;
				for (int j = 0; j < tailLength + 1; j++) {
					final int ta = a + (j + 1) * 6 * -dt0;
					s[tailPointer] = (short) (x + dx + FixedMath.toInt(FixedMath.mul(FixedMath.cos(ta), rotX)));
					s[tailPointer + 1] = (short) (y + dy + FixedMath.toInt(FixedMath.mul(-FixedMath.sin(ta), rotY)));
					tailPointer += 4;
				}
				// card frame follows the flight angle
				final int columns = Draw.frameInfo(s[21], 2);
				final int frames = columns * Draw.frameInfo(s[21], 3);
				// Each frame covers 512 / frames angle units. Adding half of that centres
				// frame 0 on heading 0: with 8 frames, headings 480 to 511 and 0 to 31 both give
				// frame 0.
				final int frame = (ga + 256 / frames) % 512 * frames / 512;
				s[22] = Draw.packFrame(frame % columns, frame / columns);

				// Flag 0x4000 clears after 30 ticks of flight.
				if ((s[1] & 0x4000) != 0 && s[18] - s[17] > 30)
					s[1] &= ~0x4000;
				switch (s[0]) {
				case 3:
					// splits into two more cards
					if (time <= total / 3 && (s[1] & 0x1000) == 0) {
						s[0] = 4;
						s[21] = 91;
						short[] s2 = new short[64];
						short[] s3 = new short[64];
						System.arraycopy(s, 0, s2, 0, 64);
						System.arraycopy(s, 0, s3, 0, 64);
						s2[19] = 1;
						s2[20] = 10;
						s3[19] = -1;
						s3[20] = 10;
						s2[17] = (short) (time * 110 / 100);
						s2[18] = (short) (total * 110 / 100);
						s3[17] = (short) (time * 105 / 100);
						s3[18] = (short) (total * 105 / 100);
						s[4]++;
						addSprite(s2);
						addSprite(s3);
						dst.addCard(s2);
						dst.addCard(s3);
					}
					break;
				case 4:
					if (s[20] >= 0)
						s[20]--;
					break;
				case 6: {
					// collides with cards flying the opposite way
					for (int j = spriteCount; --j >= 0;) {
						short[] other;
						switch ((other = sprites[j])[0]) {
						case 2:
						case 3:
						case 4:
						case 5:
							// A hit needs a card going the other way between the same two players,
							// in the same drift lane, within half a card frame on both axes. Flags
							// 0x100 and then 0x400 each absorb one hit; otherwise the other card
							// is destroyed, and i steps back if its index was lower. The type 6
							// card goes in every case.
							if (other[15] == s[16] && other[16] == s[15] && other[19] == s[19]
									&& Math.abs(s[2] - other[2]) < Draw.frameWidth(93) / 2
									&& Math.abs(s[3] - other[3]) < Draw.frameHeight(93) / 2) {
								if ((other[1] & 0x100) != 0) {
									other[1] &= ~0x100;
									players[s[15]].setEffect(1, 400);
								} else if ((other[1] & 0x400) != 0) {
									other[1] &= ~0x400;
									players[s[15]].setEffect(1, 400);
								} else {
									if (j < i) i--;
									removeSprite(other);
									if (!quietMode) {
										switch (other[0]) {
										case 4:
											spawnEffect(other[2], other[3], 6);
											break;
										default:
											spawnEffect(other[2], other[3], 7);
											break;
										}
									}
									other[0] = 0;
									players[s[15]].setEffect(2, 700);
									players[s[16]].setEffect(1, 500);
								}
								spriteMap.remove(s);
								removeSprite(s);
								if (!quietMode)
									spawnEffect(s[2], s[3], 6);
								Cache.playSound(31);
								// s is gone, so it meets no further card.
								j = 0;
							}
							continue;
						default:
							continue;
						}
					}
					break;
				}
				default:
					break;
				}
				Draw.stepAnim(s, 5);
				continue;
			}
			default:
				continue;
			}
		}
	}

	// pushes a new text banner
	private static void addMessage(int type, String text, int index, int x, int y) {
		short[] s;
		(s = new short[8])[0] = (short) type;
		s[1] = (short) index;
		s[5] = (short) x;
		s[6] = (short) y;
		// Default life is 750 ms. Types 1, 2 and 6 last until drawn off screen, up to the
		// Short.MAX_VALUE timeout; 3 and 4 keep the text as a second line with width 2 + its
		// length, two image frames then the characters; 5 spans the frames of images 85 and 86 and
		// lives 200 ms more per frame.
		s[2] = 750;
		// Lines wrap to three quarters of the board width.
		String[] a = Strings.wrapLines(text, Draw.getFont(0), boardWidth * 3 / 4);
		switch (type) {
		case 1:
		case 2:
			s[2] = Short.MAX_VALUE;
			break;
		case 3:
		case 4:
			a = new String[] { "", text };
			s[7] = (short) (2 + text.length());
			break;
		case 5:
			s[7] = (short) (Draw.frameInfo(85, 2) + Draw.frameInfo(86, 2));
			s[2] = (short) (750 + s[7] * 200);
			break;
		case 6:
			s[2] = Short.MAX_VALUE;
			for (int i = a.length; --i >= 0;) {
				short l = (short) a[i].length();
				if (s[7] < l)
					s[7] = l;
			}
			break;
		default:
			break;
		}
		// Both arrays grow when full.
		if (messageCount >= messageData.length) {
			short[][] b = new short[messageData.length + 4][];
			System.arraycopy(messageData, 0, b, 0, messageCount);
			messageData = b;
			String[][] c = new String[b.length + 4][];
			System.arraycopy(messageTexts, 0, c, 0, messageCount);
			messageTexts = c;
		}
		messageData[messageCount] = s;
		messageTexts[messageCount] = a;
		messageCount++;
	}

	/**
	 * Draws each banner by type at the board origin plus its stored position; most types reveal
	 * one element per tick from age [3], and types 1, 2 and 6 set the done flag [4] once all their
	 * pieces are off screen.
	 */
	private static void drawMessages(final Graphics g) {
		for (int i = messageCount; --i >= 0;) {
			final short[] s = messageData[i];
			final short index = s[1];
			final short ttl = s[2];
			final short time = s[3];
			final int
				x = s[5] + boardOriginX,
				y = s[6] + boardOriginY;
			final String[] text = messageTexts[i];
			switch (s[0]) {
			case 1:
			case 2: {
				int speed = -10;
				int shift = 0;
				boolean offscreen = true;
				final int
					n = Draw.frameInfo(82, 2),
					w = Draw.frameWidth(82) - 2,
					h = Draw.frameHeight(82);
				// Types 1 and 2 slide the frames of image 82: frames enter one tick apart and then
				// accelerate away, type 1 downward and type 2 to the left; speed starts at -10 and
				// moves nothing until it is positive.
				int step = time - (n - 1);
				int j = n;
				while (--j >= 0) {
					if (step >= 0) {
						int frame = j;
						int ox = x;
						int oy = y;
						while (--step >= 0) {
							if (++speed > 0)
								shift -= speed << 1;
						}
						switch (s[0]) {
						case 1:
							frame = n - j - 1;
							oy += (-shift << 1) - (n - 1) * h / 2 + frame * h;
							offscreen &= oy > Draw.screenHeight;
							break;
						case 2:
							ox += (shift << 1) - (n - 1) * w / 2 + j * w;
							offscreen &= ox < 0;
							break;
						default:
							break;
						}
						Draw.drawFrame(g, ox, oy, 82, frame);
					} else
						offscreen = false;
					step++;
				}
				if (offscreen)
					s[4] = 1;
				continue;
			}
			case 3:
			case 4: {
				final short length = s[7];
				int iw = Draw.getFont(0).charWidth('w');
				int ih = Draw.fontHeight(0);
				int matchImage = 0;
				int countImage = 0;
				int countFrame = -1;
				switch (s[0]) {
				case 3:
					countImage = 83;
					matchImage = 87;
					iw = 12;
					ih = 18;
					break;
				case 4:
					countImage = 84;
					matchImage = 88;
					countFrame = index == 0 ? 16384 : 16385;
					break;
				default:
					break;
				}
				// Elements appear one per tick from the left, element j once age exceeds j.
				// Elements 0 and 1 are image frames (index and frame 7) side by side; later ones
				// are the count characters below, drawn from image frames when countImage is
				// loaded or as outlined text, while type 4 draws one count frame at element 2
				// instead.
				int step = time - length;
				int j = length;
				while (--j >= 0) {
					draw: {
						if (step >= 0) {
							int sx;
							int sy;
							switch (j) {
							case 0:
							case 1:
								sx = x - Draw.frameWidth(matchImage) / 2 + Draw.frameWidth(matchImage) * j;
								sy = y - Draw.frameHeight(matchImage) / 2;
								break;
							default:
								sx = x - iw * (length - 3) / 2 + iw * (j - 2);
								sy = y + ih / 2;
								break;
							}
							switch (j) {
							case 0:
								Draw.drawFrame(g, sx, sy, matchImage, index);
								break draw;
							case 1:
								Draw.drawFrame(g, sx, sy, matchImage, 7);
								break draw;
							case 2:
								if (countFrame != -1) {
									Draw.drawFrame(g, x, sy, countImage, countFrame);
									break draw;
								}
								break;
							default:
								break;
							}
							if (countFrame == -1) {
								if (Draw.hasImage(countImage)) {
									Draw.drawFrame(g, sx, sy, countImage, j - 2);
								} else {
									Draw.setFont(g, 0);
									drawOutlinedChar(g, text[1].charAt(j - 2), sx, sy - ih / 2, 16777215);
								}
							}
						}
					}
					step++;
				}
				continue;
			}
			case 5: {
				final short length_ = s[7];
				int remaining = length_;
				final int lines = text.length;
				int row = 1;
				int step;
				// Type 5 reveals frames two ticks apart over two rows; once all are in it skips
				// drawing on odd ticks while enough time remains, which makes it flash, and frames
				// drop out one at a time as its time runs low.
				if ((step = time - (length_ << 1)) >= 0 && ttl / 100 - (length_ << 1) >= -6 && (step & 1) != 0) {
					continue;
				}
				do {
					final int kind = row + 85;
					final int iw = Draw.frameWidth(kind);
					final int ih = Draw.frameHeight(kind);
					final int count = Draw.frameInfo(kind, 2);
					int l = count;
					while (--l >= 0) {
						if (step >= 0 && ttl / 100 - length_ + --remaining > 0) {
							Draw.drawFrame(g, x - (count - 1) * iw / 2 + l * iw,
									y - (lines - 1) * ih / 2 + row * ih, kind, l);
						}
						step += 2;
					}
				} while (--row >= 0);
				continue;
			}
			case 6: {
				// Type 6 text drops in from above the board top: dy starts at minus the banner's
				// y, falls with gravity, bounces twice with speed -5 and then falls away. Each
				// column starts two ticks after the previous one, and each line is centred within
				// the widest.
				int speed = 0;
				int dy = -s[6];
				int stage = 0;
				final short length_ = s[7];
				final int iw = Draw.getFont(0).charWidth('w');
				final int ih = Draw.fontHeight(0);
				boolean offscreen = true;
				int step = time - (length_ << 1);
				int j = length_;
				while (--j >= 0) {
					if (step >= 0) {
						// bounce the text into place
						while (--step >= 0) {
							switch (stage) {
							case 0:
							case 1:
								speed++;
								if ((dy += speed) >= 0) {
									dy = 0;
									speed = -5;
									stage++;
								}
								continue;
							case 2:
								speed++;
								dy += speed;
								continue;
							default:
								continue;
							}
						}
						int l = text.length;
						while (--l >= 0) {
							final String el = text[l];
							int c;
							if ((c = j - (length_ - el.length()) / 2) >= 0 && c < el.length()) {
								final int sx = x - (length_ - 1) * iw / 2 + j * iw;
								final int sy = y - (text.length - 1) * ih / 2 + l * ih + dy;
								Draw.setFont(g, 0);
								drawOutlinedChar(g, el.charAt(c), sx, sy, 16777215);
								offscreen &= sy > Draw.screenHeight;
							}
						}
					} else
						offscreen = false;
					step += 2;
				}
				if (offscreen)
					s[4] = 1;
				continue;
			}
			default:
				continue;
			}
		}
	}

	// draws a character with a black outline
	private static void drawOutlinedChar(Graphics g, char ch, int x, int y, int color) {
		g.setColor(0);
		// Anchor 17 is Graphics.TOP | Graphics.HCENTER, so x is the character's centre.
		g.drawChar(ch, x - 1, y - 1, 17);
		g.drawChar(ch, x, y - 1, 17);
		g.drawChar(ch, x + 1, y - 1, 17);
		g.drawChar(ch, x - 1, y, 17);
		g.drawChar(ch, x + 1, y, 17);
		g.drawChar(ch, x - 1, y + 1, 17);
		g.drawChar(ch, x, y + 1, 17);
		g.drawChar(ch, x + 1, y + 1, 17);
		g.setColor(color);
		g.drawChar(ch, x, y, 17);
	}

	/**
	 * Cycles to the next slot with a non-zero level nibble, prevSelected the other way; at least
	 * one of the four low nibbles of upgradeBits must be set or the loop does not end.
	 */
	public static void nextSelected() { do { if (++selectedSlot > 3) selectedSlot = 0; } while ((currentPlayer.upgradeBits & 15 << (selectedSlot << 2)) == 0); }

	public static void prevSelected() { do { if (--selectedSlot < 0) selectedSlot = 3; } while ((currentPlayer.upgradeBits & 15 << (selectedSlot << 2)) == 0); }

	/**
	 * Starts a three-tick slide of the focus marker from slot 0 to focusPlayer.
	 */
	public static void startFocus() { focusTimer = 3; focusTarget = 0; }

	/**
	 * Ignored while a slide runs; otherwise picks the next living opponent in slots 1 to 3,
	 * wrapping, and slides from the old one. At least one living opponent must exist or the loop
	 * does not end.
	 */
	public static void focusNext() {
		if (focusTimer == 0) {
			focusTimer = 3;
			do { if (++focusPlayer >= players.length) focusPlayer = 1; } while (players[focusPlayer] == null || players[focusPlayer].isDead());
		}
	}

	public static void focusPrev() {
		if (focusTimer == 0) {
			focusTimer = 3;
			do { if (--focusPlayer < 1) focusPlayer = 3; } while (players[focusPlayer] == null || players[focusPlayer].isDead());
		}
	}

	/**
	 * Ends a slide after three calls and makes the focused player the next slide's start point.
	 */
	public static void tickFocus() { if (focusTimer != 0 && --focusTimer == 0) { focusTimer = 0; focusTarget = focusPlayer; } }

	// updates player timers and runs the computer opponents
	private static void tickPlayers() {
		for (int i = players.length; --i >= 0;) {
			final Player pl_;
			if ((pl_ = players[i]) == null) continue;
			// Steps the five animation slots at 0, 5, 10, 15 and 20 of the player's sprite data.
			for (int j_ = 5; --j_ >= 0;) Draw.stepAnim(pl_.sprites, j_ * 5);
			// The front card in hand sets the pose: 11 while it flies, 12 in its last 15 ticks,
			// none when it has flag 0x4000. A spent card (no ticks left or type 0) is dropped, one
			// per tick; without cards, or while stunned, the pose is cleared.
			if (pl_.hand.size() != 0 && pl_.stunTimerA == 0) {
				final short[] t;
				final short j;
				if ((j = (t = (short[]) pl_.hand.firstElement())[17]) > 0 && t[0] != 0) {
					int pose = 11;
					if (j <= 15) pose = 12;
					if ((t[1] & 0x4000) != 0) pose = -1;
					if (pl_.sprites[0] != pose)
						Draw.setAnim(pl_.sprites, 0, pose);
				} else
					pl_.hand.removeElementAt(0);
			} else
				Draw.setAnim(pl_.sprites, 0, -1);
			if (pl_.shieldTimer != 0 && (pl_.shieldTimer -= 100) <= 0) {
				pl_.shieldTimer = 0;
				pl_.sprites[5] = 14;
			}
			if (pl_.freezeTimer != 0 && ((pl_.freezeTimer -= 100) <= 0 || pl_.freezeCount == 0)) {
				pl_.freezeTimer = 0;
				pl_.freezeCount = 0;
				pl_.sprites[15] = 18;
			}
			if (pl_.stunTimerA != 0 && (pl_.stunTimerA -= 100) <= 0)
				pl_.stunTimerA = 0;
			if (pl_.stunTimerB != 0) {
				if ((pl_.stunTimerB -= 100) > 0 && pl_.effectStacks != 0) {
					// True only on the tick the timer crosses 20000 ms, such as 20050 to 19950,
					// which swaps the human's blocked axis once.
					if (pl_.stunTimerB < 20000 && pl_.stunTimerB + 100 >= 20000 && !pl_.isAi())
						toggleBlink();
				} else {
					// When the timer ends or the stacks run out, both are cleared along with the
					// human's blocked axis.
					pl_.stunTimerB = 0;
					pl_.effectStacks = 0;
					if (!pl_.isAi()) blinkMask = 0;
				}
			}
			if (pl_.reviveTimer != 0 && (pl_.reviveTimer -= 100) <= 0) {
				pl_.reviveTimer = 0;
				pl_.reviveCount = 0;
				pl_.sprites[20] = 21;
			}
			if (pl_.effect != 0 && (pl_.effectArg -= 100) <= 0) {
				pl_.effect = 0;
			}

			if (i == 0) continue;
			// computer opponents only
			if ((pl_.chargeDelay -= 100) <= 0) {
				// Each charge round adds, while coin flips succeed and at most eight times, a
				// random amount from config[4..5] to a random skill, raised 10, 25 or 40 percent
				// by difficulty and weighted by config[6 + skill] percent: 200 at difficulty 2
				// becomes 250, and a weight of 80 gives 200. The next round waits config[2..3] ms,
				// doubled under effect stacks.
				for (int j = 1; j < 9 && GameRandom.nextInt(2) == 1; j++) {
					final int skill = GameRandom.nextInt(4);
					int n = GameRandom.range(pl_.config[4], pl_.config[5]);
					switch (difficulty) {
					case 1: n = n * 110 / 100; break;
					case 2: n = n * 125 / 100; break;
					case 3: n = n * 140 / 100; break;
					default: break;
					}
					pl_.addCharge(skill, n * pl_.config[skill + 6] / 100);
				}
				pl_.chargeDelay = GameRandom.range(pl_.config[2], pl_.config[3]);
				if (pl_.effectStacks > 0) {
					pl_.effectStacks--;
					pl_.chargeDelay <<= 1;
				}
			}
			// respawnTimer paces decisions. Dead opponents in modes 2 and 7 get charges reset and
			// retry in 2 seconds; in other modes they only wait.
			if ((pl_.respawnTimer -= 100) <= 0) {
				pl_.respawnTimer = GameRandom.range(pl_.config[10], pl_.config[11]);
				if (pl_.isDead()) {
					switch (mode) {
					case 2:
					case 7:
						pl_.resetCharges();
						pl_.respawnTimer = 2000;
						continue;
					default:
						continue;
					}
				}
				if (pl_.hand.size() > 0) {
					final short[] sp;
					boolean answering;
					// Each incoming card is judged once, flag 0x2000 recording a yes: the chance
					// is config[12] per mille, or config[13] when stunned or the card has flag
					// 0x4000.
					if (!(answering = ((sp = (short[]) pl_.hand.firstElement())[1] & 0x2000) != 0)
							&& GameRandom.nextInt(1000) < (pl_.stunTimerA <= 0 && (sp[1] & 0x4000) == 0
									? pl_.config[12] : pl_.config[13])) {
						sp[1] |= 0x2000;
						answering = true;
					}
					// defend against the incoming card
					if (answering && sp[17] * 100 > pl_.shieldTimer && sp[17] <= sp[18] * 3 / 4) {
						boolean discard = false;
						switch (pl_.getUpgradeLevel(1)) {
						case 1:
							if (pl_.canUseSkill(1))
								pl_.useSkill(1, -1);
							discard = true;
							break;
						case 2:
							pl_.useSkill(1, -1);
							discard = true;
							break;
						case 3:
							if (sp[17] <= 5)
								pl_.useSkill(1, -1);
							discard = true;
							break;
						default:
							break;
						}
						if (!discard) {
							switch (pl_.getUpgradeLevel(0)) {
							case 3:
								if (pl_.hand.size() >= 3)
									pl_.useSkill(0, -1);
								break;
							default:
								break;
							}
						}
					}
				}
				// Skill 0 at level 1 fires whenever charge 3 or charge 1 is below 3000.
				if (pl_.getUpgradeLevel(0) == 1 && (pl_.charges[3] < 3000 || pl_.charges[1] < 3000)) {
					pl_.useSkill(0, -1);
					continue;
				}
				// flags 0 means no attack level chosen: e counts the low consecutive set bits of
				// nibble 2 OR nibble 3 of upgradeBits, so 0b0011 gives 2, and flags becomes 1 plus
				// randomWeighted(e).
				if (pl_.flags == 0) {
					final int attackBits = (pl_.upgradeBits >> 12 | pl_.upgradeBits >> 8) & 0xf;
					int e;
					for (e = 0; (attackBits & 1 << e) != 0; e++) {}
					if (e != 0)
						pl_.flags = (byte) (1 + GameRandom.randomWeighted(e));
					continue;
				}
				// An attack is ready once skill 2 or skill 3 reaches the chosen level.
				if (Math.max(pl_.getUpgradeLevel(2), pl_.getUpgradeLevel(3)) >= pl_.flags) {
					// pick the opponent to attack
					int max = Integer.MIN_VALUE, best = 0;
					for (int j_ = 4; --j_ >= 0;) {
						final Player target = players[j_];
						if (j_ != pl_.side && target != null && !target.isDead()) {
							// Rating is resistance times config[14] percent, plus the health gap
							// as a percent of own maximum weighted by config[15] for weaker
							// targets or config[16] for stronger, plus noise up to config[18]
							// percent of 100. Target 40 against own 60 of 100 gives diff -20,
							// adding 20 * config[15] / 100.
							final int f = pl_.resistance[j_] * pl_.config[14] / 100;
							final int diff;
							int rating;
							if ((diff = (target.health - pl_.health) * 100 / pl_.maxHealth) < 0)
								rating = f + -diff * pl_.config[15] / 100;
							else
								rating = f + diff * pl_.config[16] / 100;
							final int total;
							if ((total = rating + GameRandom.nextInt(100) * pl_.config[18] / 100) > max) {
								max = total;
								best = j_;
							}
						}
					}
					if (best != -1) {
						// Skill 2 is used when its charge exceeds skill 3's and its level is above
						// 1. Otherwise, unless skill 2 is level 1 or 3: skill 0 at level 2 boosts
						// when no boost runs and retries next tick, higher skill 0 levels wait,
						// and lower ones attack with skill 3 holding both timers at least 2
						// seconds. With skill 2 at level 1 or 3 it attacks with skill 2 and
						// retries next tick.
						if (pl_.charges[2] > pl_.charges[3] && pl_.getUpgradeLevel(2) > 1) {
							pl_.useSkill(2, best);
							pl_.flags = 0;
							continue;
						}
						if (pl_.getUpgradeLevel(2) != 1 && pl_.getUpgradeLevel(2) != 3) {
							if (pl_.getUpgradeLevel(0) >= 2) {
								switch (pl_.getUpgradeLevel(0)) {
								case 2:
									if (pl_.boostCount == 0) {
										pl_.useSkill(0, -1);
										pl_.respawnTimer = 100;
									}
									continue;
								default:
									continue;
								}
							}
							pl_.useSkill(3, best);
							pl_.flags = 0;
							pl_.chargeDelay = Math.max(pl_.chargeDelay, 2000);
							pl_.respawnTimer = Math.max(pl_.respawnTimer, 2000);
							continue;
						}
						pl_.useSkill(2, best);
						pl_.respawnTimer = 100;
					}
				}
			}
		}
	}

	// computes board size and position from the tile image
	public static void layoutBoard() {
		try {
			// Needs HG.initialized and tile image 60; otherwise, or on any exception, the previous
			// layout stays. The board is centred horizontally and in the space above the bar of
			// image 120: 16 pixel tiles on a 176 by 208 screen with a 20 pixel bar give origin
			// (40, 46).
			if (!HG.initialized || !Draw.isLoaded(60)) {
				return;
			}
			final int width = Draw.frameWidth(60);
			final int height = Draw.frameHeight(60);
			boardWidth = width * 6;
			boardHeight = height * 6;
			menuY = Draw.screenHeight - 19;
			menuX = (Draw.screenWidth - 76) / 2;
			final int barHeight = Draw.frameHeight(120);
			boardOriginX = (Draw.screenWidth - boardWidth) / 2;
			boardOriginY = (Draw.screenHeight - boardHeight - barHeight) / 2;
			centerX = boardOriginX + boardWidth / 2;
			centerY = boardOriginY + boardHeight / 2;
		} catch (Throwable t) {
		}
	}

	/**
	 * tileImage is the theme base, and images base + 5 to + 8 are the top, bottom, left and right
	 * border pieces. The screen is filled in two colour halves, then side tiles repeat outward
	 * from the left and right pieces to the screen edges.
	 */
	private static void drawBackground(Graphics g, int tileImage) {
		final int top = tileImage + 5;
		final int bottom = tileImage + 6;
		final int left = tileImage + 7;
		final int right = tileImage + 8;
		int topColor = 0;
		int bottomColor = 0;
		switch (tileImage) {
		case 18:
			topColor = Draw.color(21);
			bottomColor = Draw.color(22);
			break;
		case 27:
			topColor = Draw.color(23);
			bottomColor = Draw.color(24);
			break;
		case 36:
			topColor = Draw.color(25);
			bottomColor = Draw.color(26);
			break;
		case 45:
			topColor = Draw.color(27);
			bottomColor = Draw.color(28);
			break;
		default:
			break;
		}
		g.setColor(topColor);
		g.fillRect(0, 0, Draw.screenWidth, Draw.screenHeight / 2);
		g.setColor(bottomColor);
		g.fillRect(0, Draw.screenHeight / 2, Draw.screenWidth, Draw.screenHeight / 2);
		final int w = Draw.frameWidth(tileImage);
		final int ty = boardOriginY + (boardHeight - Draw.frameHeight(tileImage)) / 2;
		for (int tx = boardOriginX - Draw.frameWidth(left) + Draw.frameInfo(left, 5); tx > 0; tx -= w) {
			Draw.drawImage(g, tx - w, ty, tileImage);
		}
		for (int tx = boardOriginX + boardWidth + Draw.frameInfo(right, 5); tx < Draw.screenWidth; tx += w) {
			Draw.drawImage(g, tx, ty, tileImage);
		}
		Draw.drawImage(g, boardOriginX + boardWidth / 2, boardOriginY, top);
		Draw.drawImage(g, boardOriginX + boardWidth / 2, boardOriginY + boardHeight, bottom);
		Draw.drawImage(g, boardOriginX, boardOriginY + boardHeight / 2, left);
		Draw.drawImage(g, boardOriginX + boardWidth, boardOriginY + boardHeight / 2, right);
	}

	/**
	 * Fills the screen with the theme's upper background colour.
	 */
	public static void clearScreen(Graphics g) {
		int color = 0;
		switch (theme) {
		case 18:
			color = Draw.color(21);
			break;
		case 27:
			color = Draw.color(23);
			break;
		case 36:
			color = Draw.color(25);
			break;
		case 45:
			color = Draw.color(27);
			break;
		default:
			break;
		}
		g.setColor(color);
		Draw.fillRect(g, 0, 0, Draw.screenWidth, Draw.screenHeight);
	}

	/**
	 * Layers per mode: background, sprites with depth below 0, the board (tile image 62 in modes 1
	 * and 7, else 60), players, sprites from 0 to 1000, banners and HUD, then extras such as the
	 * clock or the transform counter.
	 */
	public static void paint(Graphics g) {
		switch (mode) {
		case 0: {
			drawBackground(g, theme);
			drawSprites(g, -1000, 0);
			drawBoard(g, 60);
			drawSprites(g, 0, 1000);
			drawMessages(g);
			drawHud(g);
			drawTimer(g);
			// score panel
			final int w = Draw.frameWidth(108);
			final int lineHeight = Draw.fontHeight(1);
			final int pw = w * 7;
			final int ph = lineHeight * 3 / 2;
			final int px = (Draw.screenWidth - pw) / 2;
			Draw.drawFrame(g, px, Draw.screenHeight - ph, pw, ph, 11, 28, -1);
			Draw.drawNumber(g, px + pw, Draw.screenHeight - ph / 2 - Draw.frameHeight(11) / 3, currentPlayer.score, 10, 108);
			return;
		}
		case 1:
			drawBackground(g, theme);
			drawSprites(g, -1000, 0);
			drawBoard(g, 62);
			drawPlayer(g);
			drawSprites(g, 0, 1000);
			drawMessages(g);
			drawHud(g);
			Draw.drawImage(g, Draw.screenWidth, 0, 107);
			// Mode 1 shows remaining transforms over the total, LevelHint.total and
			// LevelHint.rows.
			Draw.drawNumber(g, -17 + Draw.screenWidth, 1, LevelHint.total, 24, 108);
			Draw.drawFrame(g, -17 + Draw.screenWidth, 1, 108, 11);
			Draw.drawNumber(g, -2 + Draw.screenWidth, 1, LevelHint.rows, 24, 108);
			LevelHint.drawHint(g);
			return;
		case 2:
			drawBackground(g, theme);
			drawSprites(g, -1000, 0);
			drawBoard(g, 60);
			drawPlayers(g);
			drawSprites(g, 0, 1000);
			drawMessages(g);
			drawSkillBar(g);
			drawHud(g);
			drawTimer(g);
			return;
		case 3:
		case 4:
		case 8:
			drawBackground(g, theme);
			drawSprites(g, -1000, 0);
			drawBoard(g, 60);
			drawPlayers(g);
			drawSprites(g, 0, 1000);
			drawMessages(g);
			drawHud(g);
			drawSkillBar(g);
			return;
		case 5:
			drawBackground(g, theme);
			drawSprites(g, -1000, 0);
			drawBoard(g, 60);
			drawSprites(g, 0, 1000);
			drawMessages(g);
			drawHud(g);
			break;
		case 7:
			drawBackground(g, theme);
			drawSprites(g, -1000, 0);
			drawBoard(g, 62);
			drawPlayer(g);
			drawSprites(g, 0, 1000);
			drawMessages(g);
			drawHud(g);
			drawTimer(g);
			LevelHint.drawHint(g);
			return;
		default:
			break;
		}
	}

	/**
	 * Draws the board inside a clip: matched cells use the next image, kinds 4 and above use base
	 * + 2, and the frame is kind & 3.
	 */
	private static void drawBoard(Graphics g, int tileImage) {
		final int cw = Draw.frameWidth(tileImage);
		final int ch = Draw.frameHeight(tileImage);
		g.setColor(7631988);
		g.fillRect(-3 + boardOriginX, -3 + boardOriginY, 114, 114);
		int k = 4;
		// Three rings drawn 3, 2 and 1 pixels outside the board, their colour blended by k.
		while (--k != 0) {
			g.setColor(Draw.blendColor(8487297, 0, k, 3));
			g.drawRect(boardOriginX - k, boardOriginY - k, boardWidth + (k << 1) - 1, boardHeight + (k << 1) - 1);
		}
		g.setClip(boardOriginX, boardOriginY, boardWidth, boardHeight);
		if (board != null) {
			int rowY = boardOriginY;
			for (int r = 0; r < 6; r++) {
				int colX = boardOriginX;
				final short[][] row = board[r];
				for (int c = 0; c < 6; c++) {
					short[] cell;
					if ((cell = row[c]) != null) {
						final short kind = cell[0];
						int image = (isMatched(cell) ? tileImage + 1 : tileImage) + (kind >= 4 ? 2 : 0);
						int frame = kind & 3;
						int px = colX;
						int py = rowY;
						boolean visible = true;
						switch (cell[1]) {
						// Spawning cells play the spawn image over three ticks and hop: the offset
						// sums v from -1, giving -1 at ticks 1 and 2.
						case 1: {
							final short t = cell[5];
							int v = -2;
							image = (!quietMode && kind < 4 ? 69 : 65) + (kind & 3);
							frame = t * Draw.frameInfo(image, 2) / 3;
							int n = t;
							while (--n >= 0) {
								v++;
								py += v;
							}
							break;
						}
						case 2:
						case 3:
							// Falling and shifting cells: [5] at 5 is a full cell down, and the
							// moving line slides half a cell per moveProgress tick.
							py += ch * cell[5] / 5;
							if (pendingDirection != -1) {
								if ((pendingDirection & 1) == 0 && cursorX == c) {
									py += ch * moveProgress / 2 * rowDelta(pendingDirection);
								}
								if ((pendingDirection & 1) == 1 && cursorY == r) {
									px += cw * moveProgress / 2 * columnDelta(pendingDirection);
								}
							}
							break;
						case 4:
							visible = false;
							break;
						default:
							break;
						}
						if (visible) {
							Draw.drawFrame(g, px, py, image, frame);
							if (cell[9] != -1) {
								Draw.drawFrame(g, px + cw / 2, py + ch / 2, 64, cell[13]);
							}
							// draw the part that wraps around while shifting
							if (pendingDirection != -1) {
								boolean wrap = true;
								if (px < boardOriginX) {
									px += boardWidth;
								} else if (px > boardOriginX + boardWidth - cw) {
									px -= boardWidth;
								} else if (py < boardOriginY) {
									py += boardHeight;
								} else if (py > boardOriginY + boardHeight - ch) {
									py -= boardHeight;
								} else {
									wrap = false;
								}
								if (wrap) {
									Draw.drawFrame(g, px, py, image, frame);
									if (cell[9] != -1) {
										Draw.drawFrame(g, px + cw / 2, py + ch / 2, 64, cell[13]);
									}
								}
							}
						}
					}
					colX += cw;
				}
				rowY += ch;
			}
			// clearing cells are drawn on top
			rowY = boardOriginY;
			for (int r = 0; r < 6; r++) {
				int colX = boardOriginX;
				final short[][] row = board[r];
				for (int c = 0; c < 6; c++) {
					short[] cell;
					if ((cell = row[c]) != null) {
						final short kind = cell[0];
						switch (cell[1]) {
						case 4: {
							final short t = cell[5];
							// Clearing cells play the tile frames backward, from three quarters of
							// the image's frames at t 0, and a burst image forward over four
							// ticks.
							Draw.drawFrame(g, colX, rowY, (!quietMode && kind < 4 ? 69 : 65) + (kind & 3),
									(4 - t - 1) * Draw.frameInfo(69, 2) / 4);
							Draw.drawFrame(g, colX + cw / 2, rowY + ch / 2, (!quietMode && kind < 4 ? 77 : 73) + (kind & 3),
									t * Draw.frameInfo(77, 2) / 4);
							break;
						}
						default:
							break;
						}
					}
					colX += cw;
				}
				rowY += ch;
			}
		}
		if (bonusTimer > 0) {
			Draw.drawImage(g, boardOriginX + markerX * cw, boardOriginY + markerY * ch, 81);
		}
		// Cursor and arrows are skipped while another screen is active, unless in phase 4 or with
		// an axis blocked.
		if (HG.getScreenId() != 0 && phase != 4 && blinkMask == 0) {
			Draw.resetClip(g);
			return;
		}
		int cx = 0;
		int cy = 0;
		switch (phase) {
		case 0:
			g.setColor(16711680);
			cx = boardOriginX + cursorX * cw + cw / 2;
			cy = boardOriginY + cursorY * ch + ch / 2;
			Draw.drawImage(g, cx, cy, 54);
			break;
		case 3:
		case 4:
			// In shift mode, arrows mark the row while right is allowed and the column while up is
			// allowed, hiding the other axis during a shift; the cursor moves with the line.
			if ((pendingDirection == -1 || (pendingDirection & 1) == 1) && (moveMask & ~blinkMask & 2) != 0) {
				final int top = boardOriginY + cursorY * ch;
				final int bottom = top + ch;
				int n = 6;
				int ax = boardOriginX + cw / 2;
				while (--n >= 0) {
					Draw.drawImage(g, ax, top, 55);
					Draw.drawImage(g, ax, bottom, 55);
					ax += cw;
				}
			}
			if ((pendingDirection == -1 || (pendingDirection & 1) == 0) && (moveMask & ~blinkMask & 1) != 0) {
				final int left = boardOriginX + cursorX * cw;
				final int right = left + cw;
				int n = 6;
				int ay = boardOriginY + ch / 2;
				while (--n >= 0) {
					Draw.drawImage(g, left, ay, 56);
					Draw.drawImage(g, right, ay, 56);
					ay += ch;
				}
			}
			cx = boardOriginX + cursorX * cw + cw / 2 + cw * moveProgress / 2 * columnDelta(pendingDirection);
			cy = boardOriginY + cursorY * ch + ch / 2 + ch * moveProgress / 2 * rowDelta(pendingDirection);
			Draw.drawImage(g, cx, cy, 54);
			break;
		default:
			break;
		}
		Draw.resetClip(g);
		switch (phase) {
		case 0:
		case 3:
		case 4:
			if (blinkMask != 0) {
				// With an axis blocked, arrows pulse outward once per second on the open axis, and
				// the effect stack count is drawn beside the cursor.
				final int pulse = Draw.frameHeight(57) * (HG.elapsedTime % 1000) / 1000;
				if ((blinkMask & 0xa) == 0) {
					final int half = Draw.frameWidth(59) / 2;
					Draw.drawFrame(g, cx - half - pulse, cy, 57, 3);
					Draw.drawFrame(g, cx + half + pulse, cy, 57, 1);
				}
				if ((blinkMask & 5) == 0) {
					final int half = Draw.frameHeight(59) / 2;
					Draw.drawFrame(g, cx, cy - half - pulse, 57, 0);
					Draw.drawFrame(g, cx, cy + half + pulse, 57, 2);
				}
				final int bx = cx + cw * 3 / 4;
				final int by = cy + ch * 3 / 4;
				Draw.drawImage(g, bx, by, 59);
				Draw.drawNumber(g, bx + Draw.frameInfo(59, 0), by, currentPlayer.effectStacks, 3, 58);
			}
			break;
		default:
			break;
		}
	}

	// draws the sprites whose depth lies in the given range
	private static void drawSprites(Graphics g, int from, int to) {
		int j = spriteCount;
		short[] s = null;
		// Skips from the end past sprites below from, then draws toward the front while depth
		// stays below to.
		while (--j >= 0 && (s = sprites[j])[4] < from) {}
		if (j < 0) {
			return;
		}
		do {
			switch (s[0]) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				// Card sprites are not drawn in mode 7.
				if (mode != 7) {
					final int tailLength = Draw.frameInfo(94, 2);
					// Trail points are read from the farthest toward the card; start and end
					// choose how many, type 3 reading one extra slot and type 4 one fewer, and a
					// zero coordinate (a point not yet written) ends the trail.
					int end = 24 + 4 * (tailLength + 1);
					int start = 1;
					switch (s[0]) {
					case 3:
						end += 4;
						break;
					case 4:
						start = 2;
						break;
					case 5:
						start = 0;
						break;
					default:
						break;
					}
					int ptr = end - (start << 2);
					int frame = tailLength - 1;
					for (; start < tailLength; start++) {
						final short tx = s[ptr];
						final short ty = s[ptr + 1];
						if (tx == 0 || ty == 0) {
							break;
						}
						g.setColor(16711680);
						Draw.drawFrame(g, tx, ty, 94, frame);
						ptr -= 4;
						frame--;
					}
					if ((s[1] & 0x100) != 0) {
						Draw.drawFrame(g, s[2], s[3], s[8], s[9]);
					}
					Draw.drawFrame(g, s[2], s[3], s[21], s[22]);
					if (s[10] != -1) {
						Draw.drawFrame(g, s[2], s[3], s[13], s[14]);
					}
				}
				break;
			default:
				Draw.drawFrame(g, s[2], s[3], s[8], s[9]);
				break;
			}
		} while (--j >= 0 && (s = sprites[j])[4] < to);
	}

	private static void drawPlayer(Graphics g) {
		currentPlayer.draw(g, currentPlayer.screenX(), currentPlayer.screenY());
	}

	/**
	 * In mode 2 each player's score is drawn beside it: to the right for even side indices, below
	 * for odd ones.
	 */
	private static void drawPlayers(Graphics g) {
		for (int i = 0; i < players.length; i++) {
			Player pl;
			if ((pl = players[i]) != null) {
				final int px = pl.screenX();
				int py = pl.screenY();
				pl.draw(g, px, py);
				switch (mode) {
				case 2: {
					final int w = Draw.frameInfo(105, 0);
					int lx;
					if ((pl.opponentIndex() & 1) == 0) {
						lx = px + (Draw.frameWidth(124) / 2 + 5);
					} else {
						py = py + Draw.frameHeight(143) / 2 + Draw.frameInfo(143, 6);
						lx = px - (w + Draw.frameInfo(58, 0)) / 2;
					}
					Draw.drawImage(g, lx, py, 105);
					Draw.drawNumber(g, lx + w, py, pl.score, 20, 58);
					break;
				}
				default:
					break;
				}
			}
		}
	}

	/**
	 * Screen 3 draws the focus marker, sliding from focusTarget to focusPlayer as focusTimer falls
	 * from 3 to 0; screens other than 1 and 2 show the selected skill icon outside quiet mode.
	 */
	private static void drawHud(Graphics g) {
		switch (HG.getScreenId()) {
		case 1:
		case 2:
			break;
		case 3: {
			int px = players[focusPlayer].screenX();
			int py = players[focusPlayer].screenY();
			if (focusTimer != 0) {
				final int tx = players[focusTarget].screenX();
				final int ty = players[focusTarget].screenY();
				px += (tx - px) * focusTimer / 3;
				py += (ty - py) * focusTimer / 3;
			}
			Draw.drawImage(g, px, py, 104);
			break;
		}
		default:
			if (currentPlayer.upgradeBits != 0 && !quietMode) {
				Draw.drawFrame(g, 1, Draw.screenHeight, 118, selectedSlot);
			}
			break;
		}
		Draw.drawFrame(g, Draw.screenWidth - 1 - Draw.frameWidth(8), Draw.screenHeight, 8, 2);
	}

	private static void drawTimer(Graphics g) {
		Draw.drawImage(g, Draw.screenWidth, 0, 107);
		// blinks during the last ten seconds
		if (timeLeft > 10000 || (timeLeft / 250 & 1) == 0) {
			final int min = timeLeft / 60000;
			final int sec = timeLeft / 1000 % 60;
			Draw.drawNumber(g, -17 + Draw.screenWidth, 1, min, 24, 108);
			Draw.drawFrame(g, -17 + Draw.screenWidth, 1, 108, 10);
			Draw.drawNumber(g, -2 + Draw.screenWidth, 1, sec, 24, 108);
			// A leading zero is drawn for seconds below 10.
			if (sec < 10) {
				Draw.drawFrame(g, -2 + Draw.screenWidth - (Draw.frameWidth(108) << 1), 1, 108, 0);
			}
		}
	}

	/**
	 * Four slots 19 pixels apart; level is the slot's nibble of upgradeBits, and an empty nibble
	 * leaves the slot blank.
	 */
	public static void drawSkillBar(Graphics g) {
		final int bits = currentPlayer.upgradeBits;
		g.setClip(0, -g.getTranslateY(), Draw.screenWidth, Draw.screenHeight);
		Draw.drawImage(g, menuX - 3, menuY - 3, 120);
		int slot = 0;
		int sx = menuX;
		final int sy = menuY;
		while (slot < 4) {
			final int charge = currentPlayer.charges[slot];
			final int level = bits >> (slot << 2);
			final int image;
			final int w = Draw.frameWidth(image = slot + 113);
			final int h = Draw.frameHeight(image);
			final int px = sx;
			int py = sy;
			draw: {
				if ((level & 0xf) != 0) {
					// The selected slot gets a frame on screens 1 and 2 and blinks every 100 ms on
					// screen 1.
					if (slot == selectedSlot) {
						switch (HG.getScreenId()) {
						case 1:
						case 2:
							g.setClip(0, -g.getTranslateY(), Draw.screenWidth, Draw.screenHeight);
							Draw.drawImage(g, sx + (19 - Draw.frameWidth(121)) / 2, sy + 19 - Draw.frameHeight(121), 121);
							py--;
							if (!HG.hasPointer()) {
								Draw.drawFrame(g, sx + 19, sy + 19, 119, 0);
							}
							break;
						default:
							break;
						}
						if (HG.getScreenId() == 1 && (HG.elapsedTime / 100 & 1) == 0) {
							break draw;
						}
					}
					if (slot == 3 && currentPlayer.boostCount != 0) {
						Draw.drawFrame(g, px + 9, py + 9, 95, HG.elapsedTime / 100 % 4);
					}
					Draw.drawImage(g, px, py, slot + 109);
					// fill level of the charge
					if (charge > 0) {
						// 6000 is a full charge: 3000 on a 16 pixel icon clips the filled image to
						// its bottom 8 pixels.
						final int fill = h * charge / 6000;
						g.setClip(px + Draw.frameInfo(image, 5), py + Draw.frameInfo(image, 6) + h - fill, w, fill);
						Draw.drawImage(g, px, py, image);
						Draw.resetClip(g);
					}
					int x1 = 0;
					int x2 = 0;
					int x3 = 0;
					int y1 = 0;
					int y2 = 0;
					int y3 = 0;
					switch (slot) {
					case 0:
						x1 = 7;
						y1 = 12;
						x2 = 11;
						y2 = 8;
						x3 = 15;
						y3 = 2;
						break;
					case 1:
						x1 = 9;
						y1 = 12;
						x2 = 9;
						y2 = 8;
						x3 = 9;
						y3 = 2;
						break;
					case 2:
						x1 = 10;
						y1 = 12;
						x2 = 8;
						y2 = 8;
						x3 = 6;
						y3 = 2;
						break;
					case 3:
						x1 = 9;
						y1 = 12;
						x2 = 9;
						y2 = 8;
						x3 = 9;
						y3 = 2;
						break;
					default:
						break;
					}
					// Pip k shows when bit k - 1 of the nibble is set, and lit is charge / 2000.
					// Pips up to lit are lit and pip lit sparkles when there is no pointer: 4500
					// gives lit 2, so pip 2 sparkles, pip 1 is lit and pip 3 is dark.
					final int lit = charge / 2000;
					int pip = 4;
					while (--pip != 0) {
						if ((level & 1 << pip >> 1) != 0) {
							int dx = px;
							int dy = py;
							short frame = 0;
							switch (pip) {
							case 1:
								dx += x1;
								dy += y1;
								break;
							case 2:
								dx += x2;
								dy += y2;
								break;
							case 3:
								dx += x3;
								dy += y3;
								break;
							default:
								break;
							}
							if (lit == pip && !HG.hasPointer()) {
								final short[] frames;
								final int n = (frames = Draw.getSparkleFrames()).length - 2;
								frame = frames[(HG.elapsedTime / 100 + slot) % n + 2];
							} else if (pip <= lit) {
								frame = 1;
							}
							Draw.drawFrame(g, dx, dy, 117, frame);
						}
					}
				}
			}
			slot++;
			sx += 19;
		}
	}
}
