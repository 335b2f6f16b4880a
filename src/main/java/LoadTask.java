/**
 * Runs one loading job on its own thread, chosen by mode: mode 0 loads strings, archives, the
 * cache and image sets 2, 1 and 256; mode 1 loads image set 2; mode 2 builds a match, creating
 * opponents according to param and starting the stage. Unless a step throws, every mode then
 * finishes loading, flushes the cache, sets progress to 100, sleeps 200 and starts music. Mode 2
 * also plays an opening sound picked by game mode.
 */
final class LoadTask extends Thread
{

	protected int mode;
	protected int param;
	/**
	 * Starts as the constructor's value; mode 2 replaces it with 12288 after the stage starts, and
	 * any Throwable replaces it with -1.
	 */
	protected int result;
	protected int progress;

	protected LoadTask(int mode, int param, int result) {
		progress = 0;
		this.mode = mode;
		this.param = param;
		this.result = result;
	}

	public final void run() {
		try {
			switch (mode) {
			default:
				break;

			case 0:
				Strings.load();
				HG.setLoadProgress(0);
				Draw.loadArchive("/gt");
				Draw.loadArchive("/c");
				Draw.loadArchive("/f");
				HG.isSoundPlayable = true;
				Cache.load(0);
				Cache.prepare();
				Draw.loadImages(2, true);
				break;
			}
			int command = -1;
			switch(mode) {
			case 0:
				Draw.loadImages(1, true);
				Draw.loadImages(256, true);
				break;

			case 1:
				Draw.loadImages(2, true);
				break;

			case 2:
				Draw.loadImages(2, false);
				Draw.loadImages(4, true);
				Cache.unload(10);
				Cache.unload(9);

				GameCore.clearBoard();

				// Case 6 overwrites stat with the stage's first entry, so startStage receives that
				// value rather than param.
				int stat = param;
				int stats[] = null;
				short stage[] = null;

				GameCore.initGame();

				GameCore.createPlayer(HG.readSetting(14));

				switch(stat) {
				case 2:
				case 4: // fall through
					// Bitmask of character types in play, seeded with the human's. Each AI keeps
					// drawing random rows until one has an unused type (stats[0]) and allows this
					// mode through bit stat of stats[1]; stat 4 needs mask 16.
					int usedTypes = 1 << GameCore.currentPlayer.type;
					int aiCount = HG.readSetting(12);
					for(int key = aiCount; --key >= 0;) {
						int t;
						do {
							t = GameRandom.nextInt(LevelData.playerStats.length);
							stats = LevelData.playerStats[t];
						} while(((usedTypes & 1 << stats[0]) != 0) | ((stats[1] & 1 << stat) == 0));
						GameCore.createPlayerWithStats(key, stats);
						usedTypes |= 1 << stats[0];
					}

					break;

				case 3:
					byte playerType = HG.readSetting(13);
					// Scans rows from the last one down and puts the first row matching setting
					// 13's type and the mode bit in slot 0; if none matches, no opponent is made.
					int key = LevelData.playerStats.length;
					do {
						if(--key < 0)
							break;
						stats = LevelData.playerStats[key];
						if(stats[0] == playerType && (stats[1] & 1 << stat) != 0) {
							GameCore.createPlayerWithStats(0, stats);
							break;
						}
					} while(true);

					break;

				case 6:
					GameCore.levelIndex = GameCore.stageIndex;
					stage = LevelData.levels[GameCore.levelIndex];
					stat = stage[0];
					GameCore.currentPlayer.upgradeBits = stage[4];
					// Entries 5 to 10 hold three pairs of stats row and upgrade bits, and row -1
					// leaves that seat empty.
					int opponentCount = 0;
					for(int k = 0; k < 3; k++)
						if(stage[5 + (k << 1)] != -1)
							opponentCount++;

					for(int k = 0; k < 3; k++) {
						short statsRow = stage[5 + (k << 1)];
						short upgradeBits = stage[5 + (k << 1) + 1];
						if(statsRow != -1) {
							Player p = GameCore.createPlayerWithStats(k, LevelData.playerStats[statsRow]);
							p.upgradeBits = upgradeBits;
							if(p.type == GameCore.currentPlayer.type && opponentCount != 1)
								p.setType(0);
						}
					}

					break;
				}

				GameCore.startStage(stat, stage);
				command = 12288;
				break;
			}
			if(command != -1)
				result = command;
			Draw.finishLoading(true);
			Cache.flush();
			Cache.stopSound();
			HG.setLoadProgress(100);
			progress = 100;
			HG.sleep(200L);
			Cache.playMusic(-1);
			switch (mode) {
			default:
				break;
			case 2:
				switch(GameCore.getMode()) {
				case 0:
				case 2: // fall through
					Cache.setFlag(7, !Cache.getFlag(6));
					Cache.playSound(6);
					break;

				case 1:
				case 5: // fall through
					Cache.setFlag(6, !Cache.getFlag(5));
					Cache.playSound(5);
					break;

				case 3:
					Cache.setFlag(4, !Cache.getFlag(3));
					Cache.playSound(3);
					break;

				case 4:
					Cache.setFlag(5, !Cache.getFlag(4));
					Cache.playSound(4);
					break;
				}
				Cache.playSound(2);
				break;
			}
			System.gc();
		}
		catch(Throwable error) {
			// A failure skips the remaining steps, so progress stays below 100.
			result = -1;
		}
	}
}
