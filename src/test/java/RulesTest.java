/*
 * Checks the board and battle rules by calling GameCore, Player and LevelHint directly through
 * on() instead of through menus. game() builds a fresh match, board() and setBoard() lay out rows
 * of colour digits, and core() calls private GameCore methods such as findMatches and
 * resolveMatches by name. The tests read private fields with get() and num() and compare cell
 * arrays by identity to follow where a cell moved. settle() runs GameCore.update until phase is
 * back at 0, which the tests treat as a still board.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The rules the jobs rest on, driven on the event thread while a form on top keeps the frame
// loop from advancing the board.
public class RulesTest extends Driver
{
	/** An L of 5 cells of colour 1, a full row of colour 2 and a square of 4 cells of colour 0. */
	static final String[] GROUPS = {"003111", "003130", "310103", "131310", "313031", "222222"};

	/** A new game of mode m with n opponents and a plain board, under an empty form. */
	static void game(int m, int n) throws Exception
	{
		// Opponent i takes LevelData.playerStats[i + 1]; startStage gets no level data, and
		// setBoard(PLAIN) replaces whatever board was dealt so results do not depend on it.
		reset(() -> {
			HG.pushScreen(new MenuForm());
			GameCore.initGame();
			GameCore.createPlayer(0);
			for (int i = 0; i < n; i++)
			{
				GameCore.createPlayerWithStats(i, LevelData.playerStats[i + 1]);
			}
			GameCore.startStage(m, null);
			setBoard(PLAIN);
		});
	}

	/**
	 * Rows come first: cells()[y][x] is the cell at row y, column x, and the tests compare these
	 * arrays by identity to see cells move.
	 */
	static short[][][] cells()
	{
		return (short[][][]) get(GameCore.class, "board");
	}

	/** Runs GameCore.update until the board settles. */
	static void settle() throws Exception
	{
		on(() -> {
			// The cap of 200 updates keeps a board that never settles from hanging the test; the
			// assert below then fails instead.
			for (int i = 0; i < 200 && phase() != 0; i++)
			{
				GameCore.update();
			}
		});
		assertEquals("settled", 0, phase());
	}

	@Test
	public void groupsOfFiveClearAndFall() throws Exception
	{
		game(0, 0);
		board(GROUPS);
		// Kept by reference so the fall can be checked by identity after the clear.
		final short[] top = cells()[0][0];
		on(() -> {
			// Only the L and the row are found, because the square of colour 0 has four cells,
			// fewer than five. Each matchGroups entry starts with colour, size and a third value
			// that is 16 for the straight row and 0 for the L.
			assertEquals("two groups", 2, core("findMatches", true));
			final int[][] g = (int[][]) get(GameCore.class, "matchGroups");
			assertArrayEquals("the L", new int[] {1, 5, 0}, new int[] {g[0][0], g[0][1], g[0][2]});
			assertArrayEquals("the row, a line", new int[] {2, 6, 16}, new int[] {g[1][0], g[1][1], g[1][2]});
			// Statistic 52 counts lines and must rise by one for the bottom row.
			final int lines = GameCore.stats[52];
			core("resolveMatches", false);
			assertEquals("line counted", lines + 1, GameCore.stats[52]);
			set(GameCore.class, "phase", 2);
		});
		// Field 1 of a cell is 4 while it clears, as the L corner at row 0, column 3 and the first
		// cell of the bottom row show; the colour 0 cell at the top left keeps 0.
		assertTrue("clearing", cells()[0][3][1] == 4 && cells()[5][0][1] == 4 && cells()[0][0][1] == 0);
		assertTrue("scored", GameCore.currentPlayer.score > 0);
		settle();
		// Only the bottom cell of column 0 cleared, so its top cell dropped exactly one row.
		assertTrue("fell a row", cells()[1][0] == top);

		// clearing a column lets its top cell complete a row below: a cascade
		board("103030", "230303", "203030", "230303", "203030", "211113");
		// Column 0 holds five 2s in rows 1 to 5; once they clear, the 1 from row 0 falls to row 5
		// beside the four 1s there and makes a row of five, counted in statistic 51.
		final int cascades = GameCore.stats[51];
		on(() -> {
			core("findMatches", true);
			core("resolveMatches", false);
			set(GameCore.class, "phase", 2);
		});
		settle();
		assertEquals("cascade", cascades + 1, GameCore.stats[51]);
	}

	@Test
	public void shiftsWrapAround() throws Exception
	{
		game(0, 0);
		// Slot 8 at 1 allows shifts on either axis; the checks after the loop turn it off.
		on(() -> HG.writeSetting(8, 1));
		// up, right, down, left from the corner: each line turns by one, the cursor wraps
		final int[] keys = {2, 4, 5, 3};
		final int[][] cursor = {{0, 5}, {1, 5}, {1, 0}, {0, 0}};
		for (int i = 0; i < 4; i++)
		{
			// Keys 2 and 3 move the line towards index 0, so new cell j is old cell j + 1; keys 4
			// and 5 move it the other way, d = 5 being -1 modulo 6. Keys 3 and 4 shift the
			// cursor's row, keys 2 and 5 its column.
			final int k = keys[i], d = k == 2 || k == 3 ? 1 : 5;
			final boolean row = k == 3 || k == 4;
			final short[][][] b = cells();
			final int x = num(GameCore.class, "cursorX"), y = num(GameCore.class, "cursorY");
			// References to the line's cells before the shift, compared by identity after it.
			final short[][] line = new short[6][];
			for (int j = 0; j < 6; j++)
			{
				line[j] = row ? b[y][j] : b[j][x];
			}
			on(() -> {
				set(GameCore.class, "phase", 3);
				// Each shift starts from phase 3 and gets two updates to finish before the line is
				// compared.
				GameCore.handleKey(k, false);
				GameCore.update();
				GameCore.update();
			});
			for (int j = 0; j < 6; j++)
			{
				assertTrue("key " + k, (row ? b[y][j] : b[j][x]) == line[(j + d) % 6]);
			}
			// The cursor moves with its cell: from {0, 0} going up wraps y to 5, and going down
			// wraps it back to 0.
			assertArrayEquals("cursor", cursor[i], new int[] {num(GameCore.class, "cursorX"), num(GameCore.class, "cursorY")});
		}
		// without free shifting a shift keeps its axis; a blocked axis leaves shift mode
		on(() -> {
			HG.writeSetting(8, 0);
			GameCore.handleKey(2, false);
			GameCore.update();
			GameCore.update();
			GameCore.handleKey(4, false);
		});
		// A shift up followed by the right key, with free shifting off, must leave phase 0.
		assertEquals("other axis refused", 0, phase());
		on(() -> {
			HG.writeSetting(8, 1);
			set(GameCore.class, "phase", 3);
			set(GameCore.class, "moveMask", 15);
			set(GameCore.class, "blinkMask", 10);
			GameCore.handleKey(3, false);
			set(GameCore.class, "blinkMask", 0);
		});
		assertEquals("blocked axis", 0, phase());
	}

	@Test
	public void scoringAndChargeCaps() throws Exception
	{
		game(2, 1);
		final Player p = GameCore.currentPlayer;
		on(() -> {
			// Read as four bits per skill, one per level held: 0x3 gives skill 0 levels 1 and 2,
			// 0x5 gives skill 1 levels 1 and 3, and skills 2 and 3 get none. Charge is capped at
			// 2000 per highest level held, so 5000 becomes 4000, 6000 stays and 500 becomes 0.
			p.upgradeBits = 0x0053;
			p.charges = new int[4];
			p.addCharge(0, 5000);
			p.addCharge(1, 6000);
			p.addCharge(3, 500);
		});
		assertArrayEquals("capped by the levels held", new int[] {4000, 6000, 0, 0}, p.charges);
		assertEquals("level 2", 2, p.getUpgradeLevel(0));
		assertEquals("level 3", 3, p.getUpgradeLevel(1));
		// 4500 would be enough for level 2, which skill 1 lacks, so the level falls back to 1, the
		// highest held level below it.
		on(() -> p.charges[1] = 4500);
		assertEquals("level 2 not held", 1, p.getUpgradeLevel(1));

		// time attack turns charge into score, 40 a point; the puzzle ignores it
		game(0, 0);
		// 400 charge at 40 a point gives a score of 10 and leaves the charge at 0.
		on(() -> GameCore.currentPlayer.addCharge(2, 400));
		assertTrue("score", GameCore.currentPlayer.score == 10 && GameCore.currentPlayer.charges[2] == 0);

		// a full row scores 65 percent more than an L of the same size
		final int[] score = new int[2];
		for (int i = 0; i < 2; i++)
		{
			game(0, 0);
			// Both boards clear six 1s: a full bottom row, or four in row 4 with two more below in
			// row 5 forming an L.
			board(i == 0 ? new String[] {"023023", "302302", "023023", "302302", "023023", "111111"}
				: new String[] {"023023", "302302", "023023", "302302", "111102", "230113"});
			on(() -> core("resolveMatches", false));
			score[i] = GameCore.currentPlayer.score;
		}
		// A delta of 1 allows for integer rounding in score[1] * 165 / 100.
		assertEquals("line bonus", score[1] * 165 / 100, score[0], 1);
	}

	@Test
	public void skillsAndCosts() throws Exception
	{
		game(2, 1);
		final Player p = GameCore.currentPlayer, ai = Driver.ai();
		final int t = ai.side;
		on(() -> {
			// 0x7777 gives every skill all three levels on both sides, so a charge of 2000 * l
			// selects level l.
			p.upgradeBits = ai.upgradeBits = 0x7777;
			for (int s = 0; s < 4; s++)
			{
				for (int l = 1; l <= 3; l++)
				{
					p.charges[s] = 2000 * l;
					assertEquals("level", l, p.getUpgradeLevel(s));
					// Before the first copy there is nothing to copy, so the opponent first uses
					// skill 3 at level 1 on side 0 to give skill 1 something to copy.
					if (s == 1 && l == 1)
					{
						assertFalse("nothing to copy", p.canUseSkill(1));
						ai.charges[3] = 2000;
						ai.useSkill(3, 0);
					}
					// Skills 2 and 3 take the opponent's side as their target; skills 0 and 1 get
					// -1.
					p.useSkill(s, s >= 2 ? t : -1);
					// The cost table holds three entries per skill, so skill s at level l costs
					// skillCosts[s * 3 + l - 1]; for s = 1 and l = 2 that is entry 4.
					assertEquals("cost " + s + l, 2000 * l - LevelData.skillCosts[s * 3 + l - 1], p.charges[s]);
				}
			}
		});
		// The checks below read the effects left by all twelve uses together, made in skill order.
		assertTrue("bonus square", num(GameCore.class, "bonusTimer") > 0);
		assertTrue("freeze", p.freezeTimer == 30000);
		final short[] card = (short[]) p.hand.elementAt(0);
		assertTrue("copy thrown back", GameCore.spriteMap.get(GameCore.getSprite(1)) == card);
		assertEquals("card slowed", 208, card[18]);
		assertEquals("shield", 1500, p.shieldTimer);
		assertTrue("stun, blink, revive", ai.stunTimerA == 20000 && ai.stunTimerB == 40000 && ai.effectStacks == 3 && ai.reviveCount == 2);
		// the three cards, frozen (+10 %) and the first two boosted
		final int[] kind = {2, 3, 5}, damage = {22, 14, 55};
		for (int i = 0; i < 3; i++)
		{
			final short[] c = (short[]) ai.hand.elementAt(i);
			// Each card is checked for its kind in field 0, its damage in field 23 and field 15 at
			// 0, and bit 0x100 of field 1 must be set for the first two cards only.
			assertTrue("card of level " + (i + 1), c[0] == kind[i] && c[23] == damage[i] && c[15] == 0 && (c[1] & 0x100) != 0 == i < 2);
		}
		on(() -> p.charges[3] = 2000);
		assertTrue("a living target", p.canUseSkill(3));
		// With the only opponent at 0 health, skill 3 has no target and is refused even though the
		// charge is there.
		on(() -> ai.health = 0);
		assertFalse("no living target", p.canUseSkill(3));
	}

	@Test
	public void cardsShieldsAndFreeze() throws Exception
	{
		game(2, 1);
		final Player p = GameCore.currentPlayer, ai = Driver.ai();
		on(() -> {
			p.upgradeBits = 0x7777;
			// A charge of 4000 with all levels held uses skill 3 at level 2, throwing a card at
			// the shielded opponent.
			p.charges[3] = 4000;
			ai.shieldTimer = 1500;
			p.useSkill(3, ai.side);
		});
		final short[] card = GameCore.getSprite(0);
		// total is read before any update so that the reflected card can be checked against three
		// quarters of it below.
		final int total = card[18];
		// a level 2 card splits in three a third of the way
		on(() -> {
			card[17] = (short) (total / 3 + 1);
			core("updateSprites");
		});
		assertEquals("split", 3, GameCore.getSpriteCount());
		assertEquals("all in the target's hand", 3, ai.hand.size());

		// a shield sends the card back to its sender, smaller
		on(() -> {
			// Field 17 at 1 lets a single updateSprites call bring the card to its target.
			card[17] = 1;
			core("updateSprites");
		});
		// The shielded side keeps full health, the card lands in the sender's hand with field 15
		// set to the shield owner's side, and field 18 drops to total * 3 / 4 in integer division.
		assertTrue("reflected", ai.health == ai.maxHealth && p.hand.contains(card) && card[16] == 0 && card[15] == ai.side
			&& (card[1] & 0x800) != 0 && card[18] == total * 3 / 4);

		// freeze halves a hit
		on(() -> {
			// Damage of 35 under freeze becomes 35 / 2 = 17 in integer division, and one of the
			// two freeze counts is used up.
			p.freezeCount = 2;
			card[23] = 35;
			card[17] = 1;
			core("updateSprites");
		});
		assertEquals("halved", p.maxHealth - 17, p.health);
		assertEquals("freeze spent", 1, p.freezeCount);
	}

	@Test
	public void puzzleGoals() throws Exception
	{
		game(1, 0);
		on(() -> {
			for (int v = 1; v <= 10; v++)
			{
				// Searches levelCodes from the end for difficulty v; i ends at -1 when it is
				// absent.
				int i = LevelData.levelCodes.length;
				while (--i >= 0 && LevelData.levelCodes[i] != v)
				{
				}
				assertTrue("a goal of difficulty " + v, i >= 0);
				for (short[][] row : cells())
				{
					for (short[] c : row)
					{
						c[8] = 0;
					}
				}
				// setupLevel must pick a goal type whose block of five codes in levelCodes
				// contains v, with text longer than six characters and no unfilled brace
				// placeholder.
				LevelHint.setupLevel(v);
				boolean found = false;
				for (int k = 0; k < 5; k++)
				{
					found |= LevelData.levelCodes[LevelHint.hintType * 5 + k] == v;
				}
				assertTrue("goal " + v, found && LevelHint.hintText.length() > 6 && LevelHint.hintText.indexOf('{') < 0);
			}
			// every goal fits the panel of LevelHint.drawHint on one line, with the widest prefix and count
			final int width = Draw.screenWidth - 2 * (Draw.frameWidth(11) + Draw.frameWidth(8) + 1);
			for (int id = 60; id <= 97; id++)
			{
				// Each of ids 60 to 97, filled and wrapped in font 1 at that width, must give
				// exactly one line.
				assertEquals("goal text " + id, 1, Strings.wrapLines("10/10: " + Strings.get(id).replace("{count}", "88"), Draw.getFont(1), width).length);
			}
		});
		// goals checked on the confirmed move over GROUPS: {type, variant, count, met}
		final int[][] goals = {{0, 0, 1, 1}, {0, 0, 2, 0}, {2, 0, 2, 1}, {2, 0, 3, 0}, {3, 2, 0, 1}, {3, 3, 0, 0},
			{7, 6, 1, 1}, {7, 3, 1, 0}, {8, 1, 5, 1}, {8, 1, 6, 0}, {12, 0, 11, 1}, {12, 0, 10, 0}};
		for (int[] g : goals)
		{
			on(() -> {
				// Each goal starts from the same GROUPS board with highlighted cleared, so one
				// resolveMatches decides it; each pair differs only in count or variant, showing
				// where the goal flips, such as goal 12 met at 11, the cells of both groups
				// together, but not at 10.
				setBoard(GROUPS);
				LevelHint.hintType = g[0];
				LevelHint.variant = g[1];
				LevelHint.count = g[2];
				LevelHint.highlighted = false;
				core("resolveMatches", false);
			});
			assertEquals("goal " + g[0] + " " + g[1] + " " + g[2], g[3] == 1, LevelHint.highlighted);
		}
	}

	@Test
	public void resultsAndUnlocks() throws Exception
	{
		game(0, 0);
		on(() -> {
			set(GameCore.class, "flagsA", 1);
			set(GameCore.class, "flagsB", 1);
			set(GameCore.class, "flagsC", 0);
			// Every level is won starting from the flags the previous level left, so unlocks build
			// up across the whole list.
			for (int i = 0; i < LevelData.levels.length; i++)
			{
				final short[] s = LevelData.levels[i];
				final int a = num(GameCore.class, "flagsA"), b = num(GameCore.class, "flagsB") & 0xff, c = num(GameCore.class, "flagsC");
				GameCore.initGame();
				GameCore.createPlayer(0);
				GameCore.createPlayerWithStats(0, LevelData.playerStats[1]);
				GameCore.startStage(s[0], s);
				// Both indexes are set to i so that showResultScreen treats this as level i of the
				// quest.
				GameCore.levelIndex = GameCore.stageIndex = (byte) i;
				GameCore.showResultScreen(true, true);
				assertEquals("modes", a | s[11], num(GameCore.class, "flagsA"));
				assertEquals("characters", b | s[12], num(GameCore.class, "flagsB") & 0xff);
				assertEquals("skill levels", c | s[13], num(GameCore.class, "flagsC"));
				// Strings 108, 98 and 55 must appear on the result screen exactly when the level
				// opens a mode, character or skill level that was not already open.
				assertTrue("listed " + i, shows(108) == ((s[11] & ~a) != 0) && shows(98) == ((s[12] & ~b) != 0) && shows(55) == ((s[13] & ~c) != 0));
				// Every level but the last leads on with action 7; the last gives 8.
				assertEquals("next", i + 1 < LevelData.levels.length ? 7 : 8, HG.currentScreen().action);
			}
		});
		// After the last level all six mode bits (63) and every skill level (0x7777) are open, and
		// stageIndex has gone back to 0.
		assertTrue("all open", num(GameCore.class, "flagsA") == 63 && num(GameCore.class, "flagsB") == -1 && num(GameCore.class, "flagsC") == 0x7777);
		assertEquals("quest over", 0, GameCore.stageIndex);

		// a tie on time with the human goes to the tie-break; without the human it does not
		for (int i = 0; i < 2; i++)
		{
			// With both opponents at 2, a current score of 2 makes a three-way tie, while 3 puts
			// the current player ahead so that only the opponents tie.
			final int ai = i == 0 ? 2 : 3;
			game(2, 2);
			on(() -> {
				GameCore.players[1].score = GameCore.players[2].score = 2;
				GameCore.currentPlayer.score = ai;
				GameCore.showResultScreen(false, false);
			});
			assertEquals("tie-break " + i, i == 0 ? 8 : 2, GameCore.getMode());
		}
	}

	@Test
	public void recordsRoundTrip() throws Exception
	{
		game(0, 0);
		on(() -> {
			try
			{
				// Deleting the store makes the reads below start from nothing; a failure to delete
				// fails the test.
				RecordStore.deleteRecordStore("HG");
			}
			catch (Exception e)
			{
				throw new AssertionError(e);
			}
			set(HG.class, "settings", null);
			// Setting settings to null makes readSetting load them again from the emptied store,
			// which gives the defaults for slots 9 to 12 and 8.
			assertArrayEquals("defaults", new int[] {1, 1, 10, 3, 1}, new int[] {HG.readSetting(9), HG.readSetting(10), HG.readSetting(11), HG.readSetting(12), HG.readSetting(8)});
			HG.writeSetting(13, 5);
			// saveSettings stores slot 13 before settings is cleared again, so the 5 can only come
			// back from the record.
			HG.saveSettings();
			set(HG.class, "settings", null);
			assertEquals("setting kept", 5, HG.readSetting(13));

			final int[] stats = new int[60];
			for (int i = 0; i < 60; i++)
			{
				// i * 1001 gives every statistic a different value, up to 59059 for the last one.
				stats[i] = GameCore.stats[i] = i * 1001;
			}
			GameCore.stageIndex = 5;
			set(GameCore.class, "flagsB", 0x55);
			set(GameCore.class, "flagsC", 0x4321);
			set(GameCore.class, "pendingFlags", 0x123456);
			// Progress is saved, overwritten with other values and loaded again; the setting
			// stored earlier must come through loadState unchanged.
			GameCore.saveState();
			GameCore.stageIndex = 0;
			set(GameCore.class, "flagsB", 1);
			set(GameCore.class, "flagsC", 0);
			set(GameCore.class, "pendingFlags", 0);
			java.util.Arrays.fill(GameCore.stats, 0);
			GameCore.loadState();
			assertArrayEquals("stats", stats, GameCore.stats);
			assertArrayEquals("progress", new int[] {5, 0x55, 0x4321, 0x123456},
				new int[] {GameCore.stageIndex, num(GameCore.class, "flagsB"), num(GameCore.class, "flagsC"), num(GameCore.class, "pendingFlags")});
			assertEquals("settings apart", 5, HG.readSetting(13));
		});
	}
}
