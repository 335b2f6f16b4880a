final class LoadTask extends Thread
{

	protected int mode;
	protected int param;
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
				Texts.load();
				Loader.begin();
				Images.loadArchive("/gt");
				Images.loadArchive("/c");
				Images.loadArchive("/f");
				HG.soundEnabled = true;
				Sound.load();
				Sound.prepare();
				Screens.init();
				break;
			}
			int ad = -1;
			switch(mode) {
			case 0:
				Images.loadGroup(1, true);
				Images.loadGroup(256, true);
				break;

			case 1:
				Screens.load();
				break;

			case 2:
				Images.loadGroup(2, false);
				Images.loadGroup(4, true);
				Sound.unload(10);
				Sound.unload(9);

				Game.unload();

				int stat = param;
				int stats2[] = null;
				short stage[] = null;

				Game.reset();

				Game.configure(HG.readSetting(14));

				switch(stat) {
				case 2:
				case 4: // fall through
					int usedTypes = 1 << Game.currentPlayer.type;
					int aiCount = HG.readSetting(12);
					for(int key = aiCount; --key >= 0;) {
						int t;
						do {
							t = Rand.next(Data.playerStats.length);
							stats2 = Data.playerStats[t];
						} while(((usedTypes & 1 << stats2[0]) != 0) | ((stats2[1] & 1 << stat) == 0));
						Game.createPlayerWithStats(key, stats2);
						usedTypes |= 1 << stats2[0];
					}

					break;

				case 3:
					byte playerType = HG.readSetting(13);
					int key = Data.playerStats.length;
					do {
						if(--key < 0)
							break;
						stats2 = Data.playerStats[key];
						// Slot 0 gets the last matching entry for setting 13 allowed in mode 3.
						// With no match, no player is created.
						if(stats2[0] == playerType && (stats2[1] & 1 << stat) != 0) {
							Game.createPlayerWithStats(0, stats2);
							break;
						}
					} while(true);

					break;

				case 6:
					Game.levelIndex = Game.stageIndex;
					stage = Data.stages[Game.levelIndex];
					// In mode 6 the stage's first short replaces the mode passed to startStage.
					// Pairs from index 5 give each opponent's type and upgrade bits, and -1 leaves
					// that slot empty.
					stat = stage[0];
					Game.currentPlayer.upgradeBits = stage[4];
					int deckCounts = 0;
					for(int k = 0; k < 3; k++)
						if(stage[5 + (k << 1)] != -1)
							deckCounts++;

					for(int k = 0; k < 3; k++) {
						short deckType = stage[5 + (k << 1)];
						short upgradeBits = stage[5 + (k << 1) + 1];
						if(deckType != -1) {
							Player p = Game.createPlayerWithStats(k, Data.playerStats[deckType]);
							p.upgradeBits = upgradeBits;
							// An opponent sharing the player's type becomes type 0 unless it is
							// the only opponent.
							if(p.type == Game.currentPlayer.type && deckCounts != 1)
								p.setType(0);
						}
					}

					break;
				}

				Game.startStage(stat, stage);
				// Only mode 2 replaces result. Other modes keep the constructor's value, and any
				// Throwable sets -1.
				ad = 12288;
				break;
			}
			if(ad != -1)
				result = ad;
			Images.finishLoading(true);
			Sound.refresh();
			Cache.clear();
			Loader.end();
			progress = 100;
			HG.sleep(200L);
			int m = mode;
			Sound.select(-1);
			switch (m) {
			default:
				break;
			case 2:
				switch(Game.getMode()) {
				case 0:
				case 2: // fall through
					Sound.setFlag(7, !Sound.getFlag(6));
					Sound.play(6);
					break;

				case 1:
				case 5: // fall through
					Sound.setFlag(6, !Sound.getFlag(5));
					Sound.play(5);
					break;

				case 3:
					Sound.setFlag(4, !Sound.getFlag(3));
					Sound.play(3);
					break;

				case 4:
					Sound.setFlag(5, !Sound.getFlag(4));
					Sound.play(4);
					break;
				}
				Sound.play(2);
				break;
			}
			System.gc();
		}
		catch(Throwable error) {
			result = -1;
			error.getMessage();
		}
	}
}
