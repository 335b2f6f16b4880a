/*
 * Each case drives the running MIDlet through Driver as a player would, pressing keys through the
 * menus to reach a mode. It then forces boards, timers, goals or charges through reflection so
 * that a situation arises within a few frames, and checks forms, settings and stats. Every case
 * calls home() or start() early, which drop forms and the pause. The MIDlet and GameCore's stats
 * live on across cases in one JVM, so stats are compared with values read beforehand or are
 * cleared first.
 */
import org.junit.Test;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Jobs 4-16 of JOBS.md: the free modes, the quest and what a player does during a game.
public class GameJobsTest extends Driver
{
	/**
	 * Same as PLAIN except that row 2 holds colour 0 in cells 0 to 4.
	 */
	static final String[] GROUP = {"012301", "230123", "000001", "230123", "012301", "230123"};

	/**
	 * The field's own array comes back rather than a copy, so writes through it change the live
	 * game; cells are indexed [y][x], and slot 0 of a cell is its colour.
	 */
	static short[][][] board()
	{
		return (short[][][]) get(GameCore.class, "board");
	}

	/**
	 * Used as an offset into stats, which keeps one counter per difficulty, e.g. stats[29 + d()]
	 * and stats[32 + d()].
	 */
	static int d()
	{
		return GameCore.getDifficulty();
	}

	@Test
	public void job04TimeAttack() throws Exception
	{
		home();
		// Setting 10 starts at 0 so that the single RIGHT in the key path below moves it to
		// exactly 1.
		on(() -> HG.writeSetting(10, 0));
		presses(FIRE, DOWN, FIRE, DOWN, RIGHT);
		assertEquals("time picked", 1, HG.readSetting(10));
		presses(DOWN, FIRE);
		// the board fills a tile a frame on the frame loop
		until("game", () -> idle() && !HG.hasScreen() && HG.getScreenId() == 0 && phase() == 0);
		final int t = num(GameCore.class, "timeLeft");
		// timeLeft counts milliseconds: two minutes is 120000, and the range allows for time spent
		// before this read.
		assertTrue("two minutes", t > 110000 && t <= 120999);

		// the cursor wraps, fire enters shift mode, a held right shifts the row around
		press(LEFT);
		// Pressing LEFT from column 0 wraps to 5, and the later cursor check starts from that 5.
		until("cursor wrapped", () -> num(GameCore.class, "cursorX") == 5);
		press(FIRE);
		assertEquals("shift mode", 3, phase());
		final int y = num(GameCore.class, "cursorY");
		// clone copies only the row, so it holds the same cell arrays, and == then follows each
		// cell to wherever the shift moved it.
		final short[][] row = board()[y].clone();
		hold(RIGHT, true);
		frames(4);
		hold(RIGHT, false);
		until("shift ends", () -> num(GameCore.class, "pendingDirection") == -1);
		int k = 0;
		// k is where the old first cell ended up; since the shift only rotates, the cell is always
		// somewhere in the row.
		while (board()[y][k] != row[0])
		{
			k++;
		}
		assertTrue("shifted", k > 0);
		for (int i = 0; i < 6; i++)
		{
			// With k = 2, for example, the cell from column 0 is now at 2 and the one from column
			// 5 is at 1.
			assertTrue("wrapped around", board()[y][(i + k) % 6] == row[i]);
		}
		// The cursor moves with the row: from column 5 it shifts by k, so with k = 2 it lands on
		// column 1.
		assertEquals("cursor follows", (5 + k) % 6, num(GameCore.class, "cursorX"));
		press(FIRE);
		assertEquals("shift mode left", 0, phase());

		// a held fire clears a group of 5; the clock ends the game with a record
		board(GROUP);
		// The stored record is zeroed so that any positive score counts as a new record (string
		// 116).
		GameCore.stats[1] = 0;
		clear();
		final int score = GameCore.currentPlayer.score;
		assertTrue("scored", score > 0);
		// At 100 ms a frame, 300 ms lets the clock run out within about three frames.
		on(() -> set(GameCore.class, "timeLeft", 300));
		result(false);
		assertTrue("time up, score", shows(112) && text().indexOf(Strings.get(122) + " " + score) >= 0);
		assertTrue("new record", shows(116));
		assertEquals("record kept", score, GameCore.stats[1]);
	}

	@Test
	public void job05Puzzle() throws Exception
	{
		home();
		on(() -> {
			GameCore.resetUnlocks();
			HG.writeSetting(9, 1);
			HG.writeSetting(11, 5);
		});
		presses(FIRE, DOWN, FIRE, RIGHT, DOWN, RIGHT, DOWN, RIGHT, DOWN, FIRE);
		ready();
		assertEquals("challenges", 10, LevelHint.getDataLength());
		assertEquals("transforms at Normal", 25, LevelHint.getRows());
		assertEquals("first goal", 0, LevelHint.levelIndex);
		assertTrue("goal shown", LevelHint.hintText.startsWith("1/10: ") && LevelHint.hintText.length() > 6);

		// a goal met (clear one group) advances the challenge and spends a transform
		on(() -> {
			// The goal is forced to type 2 with a count of 1, so one clear of GROUP is enough to
			// meet it.
			LevelHint.hintType = 2;
			LevelHint.count = 1;
		});
		board(GROUP);
		clear();
		assertEquals("next goal", 1, LevelHint.levelIndex);
		assertEquals("transform spent", 24, LevelHint.getTotal());

		// the last transform spent without the goal: a loss
		on(() -> {
			LevelHint.hintType = 2;
			LevelHint.count = 5;
			// A count of 5 cannot be met by one clear, and a total of 1 leaves just one transform,
			// so this clear spends it with the goal unmet.
			LevelHint.total = 1;
		});
		board(GROUP);
		clear();
		result(true);
		assertTrue("lost", shows(111));
		// The summary shows one challenge met out of 10, and no transforms left out of 25.
		assertTrue("challenges and transforms", text().indexOf(Strings.get(59) + " 1/10\n\n" + Strings.get(128) + " 0/25") >= 0);
	}

	@Test
	public void job06Battle() throws Exception
	{
		home();
		on(() -> {
			GameCore.resetUnlocks();
			HG.writeSetting(12, 1);
		});
		presses(FIRE, DOWN, FIRE, RIGHT, RIGHT, UP, UP, RIGHT);
		assertEquals("opponents picked", 2, HG.readSetting(12));
		presses(DOWN, FIRE);
		until("character", () -> id() == 17);
		press(FIRE);
		ready();
		int n = 0;
		for (int i = 1; i < 4; i++)
		{
			n += GameCore.players[i] != null ? 1 : 0;
		}
		assertEquals("two opponents", 2, n);

		// a knockout scores for the human; the human's death starts sudden death
		final Player ai = ai();
		// The damage is credited to side 0, so the human scores the knockout.
		on(() -> ai.takeDamage(1000, 0));
		assertEquals("knockout", 1, GameCore.currentPlayer.score);
		on(() -> {
			GameCore.currentPlayer.upgradeBits = 1;
			// upgradeBits = 1 fixes which skills count as unlocked for the charge check at the
			// end; the death is credited to the opponent's side.
			GameCore.currentPlayer.takeDamage(1000, ai.side);
		});
		assertEquals("sudden death", 7, GameCore.getMode());
		// ready() runs again, waiting until the sudden-death board takes keys.
		ready();
		on(() -> {
			// Meeting this one-group goal wins sudden death and returns to battle.
			LevelHint.hintType = 2;
			LevelHint.count = 1;
		});
		board(GROUP);
		clear();
		assertEquals("back to battle", 2, GameCore.getMode());
		assertEquals("revived", GameCore.currentPlayer.maxHealth, GameCore.currentPlayer.health);
		// only skill 0 level 1 unlocked: two thirds of its cap, none for the others
		assertArrayEquals("charges", new int[] {1333, 0, 0, 0}, GameCore.currentPlayer.charges);
	}

	@Test
	public void job07Duel() throws Exception
	{
		home();
		on(() -> {
			GameCore.resetUnlocks();
			HG.writeSetting(13, 0);
		});
		presses(FIRE, DOWN, FIRE, RIGHT, RIGHT, RIGHT, UP, UP, RIGHT, DOWN, FIRE);
		until("character", () -> id() == 17);
		press(FIRE);
		ready();
		final Player ai = ai();
		assertEquals("opponent of setting 13", 1, ai.type);
		// At most one of the slots 1 and 3 may hold a player, so the duel has a single opponent.
		assertTrue("one opponent", GameCore.players[1] == null || GameCore.players[3] == null);
		final int played = GameCore.stats[29 + d()], won = GameCore.stats[32 + d()];
		on(() -> ai.takeDamage(1000, 0));
		result(true);
		assertTrue("won", shows(113));
		assertEquals("duels played", played + 1, GameCore.stats[29 + d()]);
		assertEquals("duels won", won + 1, GameCore.stats[32 + d()]);
	}

	@Test
	public void job08Survival() throws Exception
	{
		start(4);
		frames(3);
		// After three frames of 100 ms, the score must reach at least 300.
		assertTrue("time alive scores", GameCore.currentPlayer.score >= 300);
		final int won = GameCore.stats[42 + d()];
		on(() -> {
			for (int i = 1; i < 4; i++)
			{
				if (GameCore.players[i] != null)
				{
					GameCore.players[i].takeDamage(1000, 0);
				}
			}
		});
		result(true);
		assertTrue("won", shows(113));
		assertTrue("survived and lasted", text().indexOf(Strings.get(125)) >= 0 && text().indexOf(Strings.get(127) + " 0:0") >= 0);
		assertEquals("games won", won + 1, GameCore.stats[42 + d()]);
	}

	@Test
	public void job09CleanBoard() throws Exception
	{
		start(5);
		// a group of 5 alone does not clear: the whole board must match
		board(GROUP);
		hold(FIRE, true);
		// Fire held for five frames leaves phase 3 rather than 2, so no clear started.
		frames(5);
		hold(FIRE, false);
		assertEquals("nothing cleared", 3, phase());
		// This press leaves shift mode before the board is replaced.
		press(FIRE);
		// Every row is a single colour, so each cell has a like neighbour.
		board("000000", "111111", "222222", "333333", "000000", "111111");
		// With 5000 in timeLeft, the expected best time of 5 follows from reading it in whole
		// seconds.
		on(() -> set(GameCore.class, "timeLeft", 5000));
		// Zeroing the stored best lets the result count as a new best (string 116).
		GameCore.stats[45 + d()] = 0;
		clear();
		result(true);
		assertTrue("new best time", shows(116));
		assertEquals("best time", 5, GameCore.stats[45 + d()]);
	}

	@Test
	public void job10Carousel() throws Exception
	{
		home();
		// flagsA = 1 leaves mode 1 locked here, and the open-mode check below follows
		// resetUnlocks.
		on(() -> set(GameCore.class, "flagsA", 1));
		presses(FIRE, DOWN, FIRE, RIGHT);
		assertEquals("mode 1", 12, id());
		// The locked mode's form holds just two items, one of them string 214.
		assertTrue("locked", shows(214) && HG.currentScreen().getDepth() == 2);
		presses(FIRE, SOFT_L);
		assertTrue("cannot start", get(HG.class, "loadingThread") == null && id() == 12);
		// Five RIGHT presses from form 12 reach form 16, the last of the carousel.
		presses(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
		assertEquals("last mode", 16, id());
		press(LEFT);
		assertEquals("back", 15, id());
		on(GameCore::resetUnlocks);
		press(LEFT);
		final MenuForm f = HG.currentScreen();
		// The last item of an open mode's form carries command 0x4011.
		assertTrue("open mode starts", id() == 14 && !shows(214) && f.getItem(f.getDepth() - 1)[2] == 0x4011);
	}

	@Test
	public void job11Character() throws Exception
	{
		home();
		on(() -> {
			GameCore.resetUnlocks();
			set(GameCore.class, "flagsB", 5);
			HG.writeSetting(14, 0);
		});
		presses(FIRE, DOWN, FIRE, RIGHT, RIGHT, UP, FIRE);
		assertEquals("character select", 17, id());
		presses(RIGHT, RIGHT, LEFT);
		assertEquals("setting 14", 1, HG.readSetting(14));
		assertTrue("locked", shows(193));
		presses(FIRE, SOFT_L);
		assertTrue("cannot start", get(HG.class, "loadingThread") == null && id() == 17);
		// The next character to the right is open (string 25), and the game then plays it as type
		// 2.
		press(RIGHT);
		assertTrue("open", shows(25));
		press(FIRE);
		ready();
		assertEquals("plays the character", 2, GameCore.currentPlayer.type);
	}

	@Test
	public void job12Skills() throws Exception
	{
		on(() -> HG.writeSetting(12, 1));
		start(2);
		final Player p = GameCore.currentPlayer, ai = ai();
		// the opponent holds no skill and stays out of the way
		on(() -> ai.upgradeBits = 0);
		// Row 2 holds five cells of colour 2, so clearing them charges skill 2.
		board("012301", "230123", "222221", "230123", "012301", "230123");
		clear();
		assertTrue("a match charges its colour", p.charges[2] > 0);
		on(() -> p.charges = new int[] {6000, 6000, 6000, 6000});

		// upgrade screen, the skill panel that closes by itself, fire uses the skill
		press(SOFT_L);
		assertEquals("upgrade screen", 2, HG.getScreenId());
		press(DOWN);
		until("skill panel", () -> id() == 18 && HG.currentScreen().getTitle().equals(Strings.get(33)));
		until("panel closed", () -> !HG.hasScreen());
		press(FIRE);
		// Freeze at level 3 costs 4000: charges[0] drops from 6000 to 2000.
		assertEquals("level 3 freeze", 4, p.freezeCount);
		assertEquals("cost", 2000, p.charges[0]);
		assertEquals("back to the board", 0, HG.getScreenId());

		// hot keys: 1 bonus square, 3 shield, 7 and 9 choose a target then fire
		press('1');
		// Key 1 spends the remaining 2000 of charges[0].
		assertTrue("bonus", num(GameCore.class, "bonusTimer") > 0 && p.charges[0] == 0);
		press('3');
		// Key 3 takes charges[1] from 6000 to 2000.
		assertTrue("shield", p.shieldTimer > 1000 && p.charges[1] == 2000);
		press('7');
		assertEquals("target choice", 3, HG.getScreenId());
		press(FIRE);
		// Key 7 spends all 6000 of charges[2] on the chosen target.
		assertTrue("revive", ai.reviveTimer > 14000 && p.charges[2] == 0);
		press('9');
		press(FIRE);
		// Key 9 spends all 6000 of charges[3]; the card in the opponent's hand is of kind 5.
		assertTrue("card thrown", ai.hand.size() == 1 && ((short[]) ai.hand.elementAt(0))[0] == 5 && p.charges[3] == 0);
	}

	@Test
	public void job13Opponents() throws Exception
	{
		on(() -> HG.writeSetting(12, 1));
		start(2);
		final Player p = GameCore.currentPlayer, ai = ai();
		// it charges, then throws a card of skill 3 level 1 at the human
		on(() -> {
			ai.charges = new int[4];
			ai.upgradeBits = 0x1000;
		});
		until("charged", () -> {
			// chargeDelay is zeroed on every poll so the opponent charges without waiting.
			on(() -> ai.chargeDelay = 0);
			return ai.charges[3] > 0;
		});
		on(() -> ai.charges[3] = 2000);
		until("card", () -> {
			on(() -> ai.respawnTimer = 0);
			return GameCore.getSpriteCount() > 0;
		});
		final short[] card = GameCore.getSprite(0);
		// The sprite and the entry in the human's hand are the same array, so contains() matches
		// by identity.
		assertTrue("aimed at the human", card[0] == 2 && card[16] == 0 && p.hand.contains(card));

		// with the human's card in the air too, both fly around the board
		on(() -> {
			p.charges[3] = 2000;
			p.useSkill(3, ai.side);
			// The opponent now has skill 1 level 2 and enough charge for the defence below.
			ai.upgradeBits = 0x0020;
			ai.charges[1] = 4000;
		});
		final short[] mine = GameCore.getSprite(1);
		// Slots 2 and 3 of a sprite hold its position, recorded here to see both cards move.
		final int cx = card[2], cy = card[3], mx = mine[2], my = mine[3];
		frames(2);
		assertTrue("both fly", (card[2] != cx || card[3] != cy) && (mine[2] != mx || mine[3] != my));
		on(() -> card[17] = 1);
		// The first card has hit once only one sprite is left.
		until("hit", () -> GameCore.getSpriteCount() == 1);
		assertTrue("damage", p.health < p.maxHealth);

		// defence: skill 1 level 2 slows the card flying at it
		on(() -> mine[17] = (short) (mine[18] / 2));
		final int total = mine[18];
		until("defence", () -> {
			on(() -> ai.respawnTimer = 0);
			return mine[18] > total;
		});

		// knocked out, back after the respawn delay
		on(() -> ai.takeDamage(1000, 0));
		assertTrue("dead", ai.isDead());
		on(() -> ai.respawnTimer = 0);
		// After respawning, the opponent comes back at full health.
		until("respawn", () -> ai.health == ai.maxHealth);
	}

	@Test
	public void job14Quest() throws Exception
	{
		home();
		on(() -> {
			// Stage 0 with these flags starts a new quest, which opens with a tutorial.
			GameCore.stageIndex = 0;
			set(GameCore.class, "flagsA", 1);
			set(GameCore.class, "flagsB", 1);
			set(GameCore.class, "flagsC", 0);
		});
		presses(FIRE, FIRE);
		until("tutorial", () -> idle() && id() == -1 && HG.currentScreen().getItem(0)[0] == 105);
		ready();
		// The tutorial shows three boxes, all closed by ready().
		assertEquals("tutorial boxes", 3, boxes);
		assertEquals("stage 0", 0, GameCore.levelIndex);
		// At 100 ms left, the stage ends within a frame.
		on(() -> set(GameCore.class, "timeLeft", 100));
		result(true);
		assertTrue("new modes listed with icons", shows(108) && item(105, 9, 1) && Draw.hasImage(9));
		assertEquals("mode 1 open", true, GameCore.hasFlagA(1));
		press(SOFT_L);
		ready();
		assertTrue("next stage", GameCore.levelIndex == 1 && GameCore.getMode() == 1);

		// the last stage: continue, character, win, quest complete, main menu
		home();
		on(() -> {
			GameCore.resetUnlocks();
			// With a quest saved at stage 7, Play offers to continue (menu 10) instead of starting
			// afresh.
			GameCore.stageIndex = 7;
		});
		presses(FIRE, FIRE);
		assertEquals("continue?", 10, id());
		press(FIRE);
		until("character", () -> id() == 17);
		press(FIRE);
		ready();
		assertEquals("stage 7", 7, GameCore.levelIndex);
		on(() -> {
			// A score of 9 when the clock runs out is enough to win the last stage.
			GameCore.currentPlayer.score = 9;
			set(GameCore.class, "timeLeft", 100);
		});
		result(true);
		// Finishing stage 7 resets the saved stage to 0.
		assertEquals("quest over", 0, GameCore.stageIndex);
		press(SOFT_L);
		assertEquals("quest complete", 41, id());
		press(SOFT_L);
		until("main menu", () -> id() == 0 && idle());

		// restart the quest from the play menu
		on(() -> GameCore.stageIndex = 3);
		presses(FIRE, DOWN, DOWN, FIRE);
		ready();
		assertEquals("stage 0 again", 0, GameCore.levelIndex);
	}

	@Test
	public void job15GameMenu() throws Exception
	{
		start(3);
		// A restart builds a new board array, so identity tells the two boards apart.
		final Object first = board();
		press(SOFT_R);
		assertEquals("game menu", 19, id());
		press(FIRE);
		assertFalse("continue", HG.hasScreen());
		presses(SOFT_R, DOWN, DOWN, FIRE);
		assertEquals("help", 23, id());
		presses(SOFT_R, DOWN, FIRE);
		assertEquals("options", 21, id());
		presses(SOFT_R, UP, UP, FIRE);
		assertEquals("restart?", 42, id());
		press(FIRE);
		ready();
		assertTrue("restarted", board() != first && GameCore.getMode() == 3);

		// Quitting counts the duel as played but not won.
		final int played = GameCore.stats[29 + d()], won = GameCore.stats[32 + d()];
		presses(SOFT_R, UP, FIRE);
		assertEquals("quit?", 24, id());
		press(FIRE);
		until("lost", () -> idle() && id() == -1 && shows(111));
		assertEquals("counted", played + 1, GameCore.stats[29 + d()]);
		assertEquals("not won", won, GameCore.stats[32 + d()]);
	}

	/** Pauses afresh and types a code; the checks run while the game stays paused. */
	static void code(String digits) throws Exception
	{
		// Unpausing first makes every code start from a fresh pause.
		if ((Boolean) get(HG.class, "paused"))
		{
			press(STAR);
			until("resumed", () -> num(HG.class, "pendingState") != 2 && idle());
		}
		press(STAR);
		until("paused", () -> num(HG.class, "pendingState") == 2);
		type(digits);
	}

	@Test
	public void job16Pause() throws Exception
	{
		// Three opponents, so the card code below must throw three cards.
		on(() -> HG.writeSetting(12, 3));
		start(2);
		press(STAR);
		until("paused", () -> num(HG.class, "pendingState") == 2);
		final int t = num(GameCore.class, "timeLeft");
		// 300 ms is about three frames, during which a paused clock must not move.
		Thread.sleep(300);
		assertEquals("frozen", t, num(GameCore.class, "timeLeft"));
		press(STAR);
		frames(2);
		assertTrue("running", num(GameCore.class, "timeLeft") < t);

		// losing the screen pauses too
		final Display display = Display.getDisplay(HG.instance);
		final Displayable canvas = display.getCurrent();
		// Showing an empty Form in place of the canvas takes the screen away; finally puts the
		// canvas back even when the wait fails, so later cases still get keys.
		on(() -> display.setCurrent(new Form("")));
		try
		{
			until("hidden", () -> (Boolean) get(HG.class, "paused"));
		}
		finally
		{
			on(() -> display.setCurrent(canvas));
		}

		final Player p = GameCore.currentPlayer;
		code("46221");
		assertTrue("charges", p.charges[0] == 2000 && p.charges[3] == 2000);
		code("7246759");
		int n = 0;
		for (int i = GameCore.getSpriteCount(); --i >= 0;)
		{
			final short[] c = GameCore.getSprite(i);
			// A card counts only if slot 15 is set, slot 16 is 0 and slots 17 and 18 are equal.
			n += c[15] != 0 && c[16] == 0 && c[17] == c[18] ? 1 : 0;
		}
		assertEquals("opponents' cards", 3, n);
		code("68536");
		assertTrue("opponents hit", ai().isDead());
		on(() -> p.health = 1);
		code("4325759");
		assertEquals("full health", p.maxHealth, p.health);
		on(() -> set(GameCore.class, "flagsA", 1));
		code("92742637");
		assertTrue("unlocked", GameCore.hasFlagA(5));
		code("782724453");
		n = 0;
		for (short[][] row : board())
		{
			for (short[] c : row)
			{
				n += c[8] != 0 ? 1 : 0;
			}
		}
		assertTrue("cells triggered", n > 0);
		code("4686");
		// This code opens a form with one item for each entry in LevelData.levels.
		assertEquals("stage list", LevelData.levels.length, HG.currentScreen().getDepth());
		code("332763");
		assertTrue("instant win", id() == -1 && shows(113));
	}
}
