// The game's tables: quest stages, time limits, puzzle goal codes, score multipliers,
// computer players and skill costs.
public final class LevelData
{
	/**
	 * Quest stages: [0] mode, [1] difficulty, [2] seconds (modes 0, 2) or challenges (mode 1),
	 * [3] 0, [4] the player's upgrade bits, [5..10] opponents as (playerStats row, upgrade bits),
	 * -1 for none, [11..13] the modes, characters and skill levels it unlocks, [14..] tutorial
	 * boxes (stringId - 1) << 8 | imageId, 255 for no image.
	 */
	public static final short[][] levels =
	{
		{ 0, 1, 60, 0, 0, -1, 0, -1, 0, -1, 0, 2, 0, 0,
			(short) (159 << 8 | 54), (short) (160 << 8 | 60), (short) (161 << 8 | 107) },
		{ 1, 1, 3, 0, 0, -1, 0, -1, 0, -1, 0, 32, 2, 0x0001,
			(short) (162 << 8 | 255), (short) (163 << 8 | 255) },
		{ 5, 1, 0, 0, 0, -1, 0, -1, 0, -1, 0, 0, 4, 0x0010,
			(short) (169 << 8 | 60) },
		{ 2, 1, 90, 0, 0x1111, 1, 0x1111, 2, 0x1111, -1, 0, 4, 8, 0x1100,
			(short) (164 << 8 | 89), (short) (165 << 8 | 120), (short) (166 << 8 | 255), (short) (171 << 8 | 104) },
		{ 3, 2, 0, 0, 0x3333, 4, 0x3333, -1, 0, -1, 0, 8, 16, 0x2222,
			(short) (167 << 8 | 255), (short) (170 << 8 | 148) },
		{ 4, 2, 0, 0, 0x3333, 5, 0x3333, 6, 0x3333, 7, 0x3333, 16, 32, 0,
			(short) (168 << 8 | 140) },
		{ 1, 2, 5, 0, 0, -1, 0, -1, 0, -1, 0, 0, 64, 0,
			(short) (172 << 8 | 255), (short) (173 << 8 | 82) },
		{ 2, 3, 120, 0, 0x7777, 5, 0x7777, 6, 0x7777, 7, 0x7777, 0, 128, 0x4444,
			(short) (174 << 8 | 255) },
	};
	
	/** Minutes for setting 10, and the same as text. */
	public static final int[] timeLimits = { 1, 2, 3, 5 };
	public static final String[] statNames = { "1", "2", "3", "5" };
	
	/** Difficulty 1-10 of each puzzle goal, index = hintType * 5 + (modifier - 1). */
	public static final byte[] levelCodes =
	{
		4, 6, 8, 9, 10,
		3, 5, 7, 8, 9,
		1, 2, 3, 4, 5,
		1, 4, 7, 9, 10,
		3, 5, 7, 9, 10,
		2, 5, 8, 10, 10,
		6, 6, 6, 6, 6,
		7, 8, 9, 4, 4,
		1, 2, 3, 4, 5,
		7, 7, 7, 7, 7,
		2, 3, 4, 5, 6,
		3, 6, 8, 9, 10,
		2, 4, 5, 6, 7,
	};
	
	/** Per mille, by group size, cascade count and combo count; the last entry serves beyond. */
	public static final int[] sizeMultipliers = { 1000, 1000, 1000, 1000, 1000, 1000, 1100, 1200, 1300, 1400, 1500 };
	public static final int[] cascadeMultipliers = { 1000, 1000, 1500, 2000, 2500 };
	public static final int[] comboMultipliers = { 1000, 1500, 2000, 2500, 3000 };
	
	/**
	 * One row per computer character: [0] type, [1] modes bits, [2..3] charge delay ms,
	 * [4..5] gain, [6..9] weight per skill, [10..11] think delay ms, [12] per-mille answer chance,
	 * [13] the same while stunned, [14] resistance weight, [15..16] weaker/stronger target weight,
	 * [17] 0, [18] random share percent.
	 */
	public static final int[][] playerStats =
	{
		{ 0, 28, 1500, 3000, 400, 800, 120, 80, 80, 120, 1000, 3000, 400, 100, 50, 100, 30, 0, 30 },
		{ 1, 28, 1500, 3000, 400, 700, 80, 100, 80, 140, 1000, 2500, 300, 100, 40, 120, 20, 0, 30 },
		{ 2, 28, 2000, 3500, 500, 800, 60, 80, 100, 160, 1500, 3000, 300, 150, 60, 80, 40, 0, 20 },
		{ 3, 28, 1500, 2500, 300, 700, 100, 100, 100, 100, 1000, 3000, 500, 100, 50, 100, 30, 0, 40 },
		{ 4, 28, 1500, 3000, 400, 800, 80, 80, 120, 120, 1200, 2500, 350, 100, 30, 60, 60, 0, 30 },
		{ 5, 28, 2000, 3000, 400, 900, 60, 160, 80, 100, 1000, 3000, 600, 200, 50, 100, 30, 0, 30 },
		{ 6, 28, 1500, 3000, 400, 800, 100, 120, 60, 120, 1000, 2000, 400, 100, 70, 50, 50, 0, 30 },
		{ 7, 28, 1000, 2500, 300, 700, 100, 80, 100, 140, 800, 2500, 450, 150, 50, 100, 30, 0, 50 },
	};
	
	/** Charge spent by each skill level, three per skill. */
	public static final int[] skillCosts = { 2000, 3000, 4000, 1000, 2000, 4000, 2000, 4000, 6000, 2000, 4000, 6000 };
}
