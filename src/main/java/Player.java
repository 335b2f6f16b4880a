/*
 * Holds one seat's state: side, character type, health, per-upgrade charge and unlock bits, a hand
 * of short[] cards aimed at it, and effect timers. addCharge fills charges, getUpgradeLevel reads
 * them against upgradeBits, and canUseSkill and useSkill spend them through LevelData.skillCosts.
 * The level 3 offensive skill builds a card, puts it in the target's hand and adds it as a
 * GameCore sprite. playCard later resolves that card, and takeDamage handles death, scoring and
 * results. Players read one another through GameCore.players and share GameCore.spriteMap.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Player
{
	/**
	 * 0 marks the human and any positive value an AI; it also serves as this player's index into
	 * GameCore.players.
	 */
	public byte side;
	public int type;
	public int image;
	int effect;
	int effectArg;
	/**
	 * Four 4-bit groups, one per upgrade at bit 4*upgrade; bit n of a group unlocks level n+1.
	 */
	public int upgradeBits;
	public int health;
	public int maxHealth;
	/**
	 * Charge per upgrade; every 2000 is one level.
	 */
	public int[] charges;
	public int score;
	/**
	 * Cards aimed at this player, removed by playCard when they arrive.
	 */
	public Vector hand;
	int shieldTimer;
	int boostCount;
	int freezeTimer;
	int freezeCount;
	int reviveTimer;
	int reviveCount;
	int stunTimerA;
	int stunTimerB;
	int effectStacks;
	/**
	 * Five effect slots of five shorts each, with slot i starting at 5*i; -1 at a slot's start
	 * marks it idle, and draw takes the frame from the slot's last two shorts.
	 */
	short[] sprites;
	int chargeDelay;
	int respawnTimer;
	/**
	 * Indexed by attacker side, and it climbs toward 100 with each hit.
	 */
	short[] resistance;
	/**
	 * The stats row given to the array constructor, otherwise null.
	 */
	int[] config;

	byte flags;

	public Player(int id) {
		side = 0;
		type = 0;
		image = 0;
		effect = 0;
		effectArg = 0;
		upgradeBits = 0;
		health = 0;
		maxHealth = 0;
		charges = new int[4];
		score = 0;
		hand = new Vector();
		shieldTimer = 0;
		boostCount = 0;
		freezeTimer = 0;
		freezeCount = 0;
		reviveTimer = 0;
		reviveCount = 0;
		stunTimerA = 0;
		stunTimerB = 0;
		effectStacks = 0;
		sprites = new short[25];
		chargeDelay = 1000;
		respawnTimer = 1000;
		resistance = new short[4];
		config = null;
		setType(id);

		// reset effect sprites
		int i = 5;
		while(--i >= 0)
			Draw.setAnim(sprites, i * 5, -1);
	}

	public Player(int[] stats) {
		this(stats[0]);
		config = stats;
	}

	public final void setType(int id) {
		type = id;
		// The character image, 124 + 2 * type: type 3 gives 130.
		image = 124 + (id << 1);
	}

	public final void reset() {
		shieldTimer = 0;
		boostCount = 0;
		freezeTimer = 0;
		freezeCount = 0;
		reviveTimer = 0;
		reviveCount = 0;
		stunTimerA = 0;
		stunTimerB = 0;
		effectStacks = 0;

		// reset effect sprites
		int i = 5;
		while(--i >= 0)
			Draw.setAnim(sprites, i * 5, -1);

		if(!isAi())
			GameCore.clearBlink();

		// reset hand
		hand.removeAllElements();
	}

	public final void setEffect(int effect, int arg) {
		this.effect = effect;
		effectArg = arg;
		if(isHuman() && effect == 3 && HG.readSetting(6) != 0)
			Display.getDisplay(HG.instance).vibrate(arg);
	}

	public final boolean isHuman() {
		return (side == 0);
	}

	public final boolean isAi() {
		return (side > 0);
	}

	public final void addCharge(int upgrade, int amount) {
		// Mode 0 turns charge into score (amount 400 adds 10), modes 1 and 5 drop it, and mode 7
		// drops it for the human only.
		switch(GameCore.getMode()) {
		default:
			break;

		case 0:
			score += amount / 40;
			return;

		case 1:
		case 5:
			return;

		case 7:
			if(!isHuman())
				break;
			return;
		}

		// validate upgrade level cap
		int charge = upgradeBits;
		// Finds the highest i from 3 down to 1 whose bit i-1 is set (0 if none) and caps the
		// charge at 2000*i; group 0b0011 gives a cap of 4000.
		charge >>= (upgrade << 2);
		charge &= 0xf;
		int i;
		for(i = 3; i > 0; i--)
			if((charge & (1 << i) >> 1) != 0)
				break;

		i = i * 6000 / 3;
		int newUpgrade = 0;
		int oldUpgrade = charges[upgrade] / 2000;
		charges[upgrade] += amount;
		if(charges[upgrade] > i)
			charges[upgrade] = i;

		newUpgrade = charges[upgrade] / 2000;
		if(isHuman()) {
			if(oldUpgrade != newUpgrade) {
				Cache.playSound(23);

				if(upgrade == 3 && newUpgrade != 0)
					GameCore.unlockAchievement(11);
			}
		}
	}

	// highest unlocked level that the current charge covers
	public final int getUpgradeLevel(int upgrade) {
		int bits = upgradeBits;
		bits >>= (upgrade << 2);
		bits &= 0xf;
		// Walks down from the level the charge reaches; with charge 4500 and group 0b0001, lvl 1
		// fails and lvl 0 returns 1.
		for(int lvl = charges[upgrade] / 2000; --lvl >= 0; ) {
			if((bits & (1 << lvl)) != 0)
				return lvl + 1;
		}

		return 0;
	}

	public final boolean canUseSkill(int upgrade) {
		int lvl = getUpgradeLevel(upgrade);
		if(isDead())
			return false;
		if(lvl > 0)
			switch(upgrade) {
			case 1:
				switch(lvl) {
				case 1:
					// sortHand also drops kind-0 cards. A card counts 1, plus one for each of
					// flags 0x100 and 0x400, minus each spriteMap entry that maps to it; any card
					// with count left makes the skill usable.
					sortHand();
					Vector hand = this.hand;
					int j = 0;
					while(j < hand.size()) {
						short card[] = (short[])hand.elementAt(j);
						int cardCount = 1;
						if((card[1] & 0x100) != 0)
							cardCount++;
						if((card[1] & 0x400) != 0)
							cardCount++;
						Enumeration read = GameCore.spriteMap.keys();
						while(read.hasMoreElements()) {
							Object key = read.nextElement();
							if(GameCore.spriteMap.get(key) == card)
								cardCount--;
						}
						if(cardCount > 0)
							return true;
						j++;
					}
					return false;

				case 3:
				default:
					return true;
				}
			case 2:
			case 3: // fall through
				// Offensive skills need some other player who is alive.
				Player enemyPlayers[] = GameCore.players;
				boolean validEnemy = false;
				Player p;
				for(int j1 = enemyPlayers.length; --j1 >= 0;)
					if ((p = enemyPlayers[j1]) != null) {
					if ((p != this) && (!p.isDead()))
						validEnemy = true;
				}
				return validEnemy;

			case 0:
			default:
				return true;
			}
		else
			return false;
	}

	public final void useSkill(int upgrade, int target) {
		// Returns without spending when the target is its own side, when it is dead, or when it
		// has no usable level.
		if (this.side == target) {
			return;
		}
		if (isDead()) {
			return;
		}
		Player targetPlayer = target != -1 ? GameCore.players[target] : null;
		boolean consume = true;

		int lvl = 0;

		if((lvl = getUpgradeLevel(upgrade)) <= 0) {
			return;
		}
		switch(upgrade) {
		case 0:
			switch(lvl) {
			case 1:
				if(isAi()) {
					// An AI gets 1700 charge on a random upgrade in place of a bonus.
					addCharge(GameRandom.nextInt(4), 1700);
					break;
				}
				GameCore.placeBonus();
				GameCore.unlockAchievement(21);
				break;

			case 2:
				// Marks up to two of this side's unreflected cards of kinds 2 to 5 as boosted;
				// whatever is left in boostCount boosts cards that upgrade 3 builds later.
				boostCount += 2;
				int index = GameCore.getSpriteCount();
				while(--index >= 0) {
					short sprite[] = GameCore.getSprite(index);
					if(sprite != null) {
						switch(sprite[0]) {
						case 2:
						case 3:
						case 4:
						case 5:
							if(sprite[15] == side && (sprite[1] & 0x800) == 0) {
								sprite[1] |= 0x100;
								Draw.setAnim(sprite, 5, 3);
								boostCount--;
							}
							break;
						}
						if(boostCount == 0)
							break;
					}
				}
				break;

			case 3:
				Draw.setAnim(sprites, 15, 19);
				// freezeCount is spent both to halve incoming damage in takeDamage and to grow
				// cards this player builds.
				freezeTimer = 30000;
				freezeCount = 4;
				break;
			}
			if(!isAi())
				Cache.playSound(24);
			break;

		case 1:
			switch(lvl) {
			case 1:
				sortHand();
				// Charge is spent only if a copy is made; the kind-6 copy is linked to its card in
				// spriteMap, which uses up one of that card's counts.
				consume = false;
				Vector hand = this.hand;
				int j = 0;
				do {
					if(j >= hand.size())
						break;
					short card[] = (short[])hand.elementAt(j);
					int cardCount = 1;
					if((card[1] & 0x100) != 0)
						cardCount++;
					if((card[1] & 0x400) != 0)
						cardCount++;
					Enumeration read = GameCore.spriteMap.keys();
					while(read.hasMoreElements()) {
						Object key = read.nextElement();
						if(GameCore.spriteMap.get(key) == card)
							cardCount--;
					}
					if(cardCount > 0) {
						short copy[] = new short[64];
						copy[0] = 6;
						copy[21] = 93;
						copy[15] = (short)side;
						copy[16] = card[15];
						copy[19] = card[19];
						copy[17] = 20;
						copy[18] = 20;
						Draw.setAnim(copy, 10, -1);
						GameCore.spriteMap.put(copy, card);
						GameCore.addSprite(copy);
						Cache.playSound(30);
						consume = true;
						break;
					}
					j++;
				} while(true);
				break;

			case 2:
				j = this.hand.size();
				do {
					if(--j < 0)
						break;
					short card[] = (short[])this.hand.elementAt(j);
					if((card[1] & 0x200) != 0) {
						// Undoes growth before flags 0x100 and 0x200 are cleared, then scales to
						// 260%: a grown 99 goes back to 90 and then to 234.
						card[17] = (short)(card[17] * 100 / 110);
						card[18] = (short)(card[18] * 100 / 110);
					}
					card[1] &= 0xfffffeff;
					card[1] &= 0xfffffdff;
					card[17] = (short)(card[17] * 260 / 100);
					card[18] = (short)(card[18] * 260 / 100);
					Draw.setAnim(card, 10, 4);
				} while(true);
				Cache.playSound(25);
				break;

			case 3:
				Draw.setAnim(sprites, 5, 15);
				// While shieldTimer is nonzero, playCard sends arriving cards back.
				shieldTimer = 1500;
				break;
			}
			break;

		case 2:
			switch(lvl) {
			case 1:
				targetPlayer.stunTimerA = 20000;
				if(!targetPlayer.isAi())
					GameCore.unlockAchievement(16);
				break;

			case 2:
				targetPlayer.stunTimerB = 40000;
				// Adds 3 stacks but never goes above 4.
				targetPlayer.effectStacks =
					Math.min(3 + targetPlayer.effectStacks, 4);
				if(!targetPlayer.isAi()) {
					GameCore.unlockAchievement(17);
					GameCore.toggleBlink();
				}
				break;

			case 3:
				Draw.setAnim(targetPlayer.sprites, 20, 22);
				targetPlayer.reviveTimer = 15000;
				targetPlayer.reviveCount = 2;
				if(!targetPlayer.isAi())
					GameCore.unlockAchievement(18);
				break;
			}
			Cache.playSound(26);
			break;

		case 3:
			short copy[] = new short[64];
			// Roll threshold for flag 0x200; level 1 raises it to 20.
			int growChance = 10;
			copy[15] = (short)side;
			copy[16] = (short)target;
			Draw.setAnim(copy, 10, -1);
			switch(lvl) {
			case 1:
				growChance = 20;
				copy[0] = 2;
				copy[21] = 89;
				copy[17] = 80;
				copy[18] = 80;
				copy[23] = 20;
				break;

			case 2:
				copy[0] = 3;
				copy[21] = 90;
				copy[17] = 90;
				copy[18] = 90;
				copy[23] = 13;
				break;

			case 3:
				copy[0] = 5;
				copy[1] |= 0x400;
				copy[21] = 92;
				copy[17] = 100;
				copy[18] = 100;
				copy[23] = 50;
				switch (type) {
				default:
					break;

				case 7:
					copy[17] = (short)(copy[17] * 80 / 100);
					copy[18] = (short)(copy[18] * 80 / 100);
					break;
				}
				break;
			}
			if(GameRandom.nextInt(100) <= growChance)
				copy[1] |= 0x200;
			if(boostCount > 0) {
				boostCount--;
				copy[1] |= 0x100;
				Draw.setAnim(copy, 5, 3);
			}
			if(freezeCount > 0 && (copy[1] & 0x200) == 0) {
				freezeCount--;
				copy[1] |= 0x200;
			}
			// Flag 0x200 scales size and damage by 110%, so damage 13 becomes 14.
			if((copy[1] & 0x200) != 0) {
				copy[17] = (short)(copy[17] * 110 / 100);
				copy[18] = (short)(copy[18] * 110 / 100);
				copy[23] = (short)(copy[23] * 110 / 100);
			}
			// While revive is active, the card is aimed back at this side with flag 0x1000 and
			// size 20, and it goes into no hand. Levels 2 and 3 spend two revives and level 1
			// spends one; running out, or a timer under 2000, ends revive with the timer at 2000.
			if(reviveCount > 0) {
				copy[16] = (short)side;
				copy[1] |= 0x1000;
				copy[18] = 20;
				copy[17] = 20;
				switch(lvl) {
				default:
					break;

				case 2:
				case 3:
					reviveCount--; // fall through
				case 1:
					reviveCount--;
					break;
				}
				if(reviveCount <= 0 || reviveTimer < 2000) {
					reviveCount = 0;
					reviveTimer = 2000;
				}
			} else
			{
				GameCore.players[target].addCard(copy);
			}

			// This runs after addCard, but the hand holds the same array, so type 2's +60% at a
			// quarter health or less still takes effect: damage 50 becomes 80.
			switch (type) {
			default:
				break;

			case 2:
				if(health <= maxHealth / 4)
					copy[23] += copy[23] * 60 / 100;
				break;

			case 4:
				copy[1] |= 0x4000;
				break;
			}

			Cache.playSound(27);
			GameCore.addSprite(copy);
			break;
		}

		if(consume) {
			// The cost index is upgrade*3+lvl-1, so upgrade 3 at level 2 reads entry 10.
			charges[upgrade] -= LevelData.skillCosts[(upgrade * 3 + lvl) - 1];
		}
	}

	private void sortHand() {
		// Drops kind-0 cards, then bubble-sorts ascending by card[17]. Each pass settles the
		// smallest remaining card at index i, and sorting stops after a pass with no swaps.
		int j = hand.size();
		do {
			if(--j < 0)
				break;
			if(((short[])hand.elementAt(j))[0] == 0)
				hand.removeElementAt(j);
		} while(true);
		j = hand.size();
		int i = 0;
		boolean sorted;
		do {
			sorted = true;
			for(int k = j; --k > i;) {
				short a[] = (short[])hand.elementAt(k - 1);
				short b[] = (short[])hand.elementAt(k);
				if(a[17] > b[17]) {
					hand.setElementAt(b, k - 1);
					hand.setElementAt(a, k);
					sorted = false;
				}
			}

			i++;
		} while(!sorted);
	}

	public final void addCard(short card[]) {
		hand.addElement(card);
		if(!isAi())
			switch(getUpgradeLevel(1)) {
			case 1:
				GameCore.unlockAchievement(14);
				break;

			case 3:
				GameCore.unlockAchievement(15);
				break;
			}
	}

	public final boolean playCard(short card[]) {
		int j = hand.size();
		do {
			if(--j < 0)
				break;
			if(hand.elementAt(j) == card) {
				hand.removeElementAt(j);
				break;
			}
		} while(true);
		// A shield reflects the card: it sets 0x800, clears 0x2000, swaps owner and target, sets
		// both sizes to 3/4 of card[18] and puts the card back into the sender's hand. Type 5 also
		// grows it once.
		if(shieldTimer != 0) {
			card[1] |= 0x800;
			card[1] &= 0xffffdfff;
			card[16] = card[15];
			card[15] = (short)side;
			card[18] = (short)(card[18] * 3 / 4);
			card[17] = card[18];
			GameCore.players[card[16]].hand.addElement(card);
			Draw.setAnim(sprites, 10, 16);
			Cache.playSound(29);
			switch (type) {
			default:
				break;

			case 5:
				if ((card[1] & 0x200) == 0) {
					card[1] |= 0x200;
					card[17] = (short)(card[17] * 110 / 100);
					card[18] = (short)(card[18] * 110 / 100);
				}
				break;
			}
			setEffect(2, 500);
			return false;
		}
		// A card that reaches a dead player is consumed with no effect.
		if(isDead())
			return true;
		boolean shielded = (card[1] & 0x200) != 0;
		short damage = card[23];
		takeDamage(damage, card[15]);
		Player other = GameCore.players[card[15]];

		// Attacker bonuses: type 6 heals 10% of the damage up to maxHealth (40 heals 4); type 1
		// gains 500 per upgrade on a kill, 150 if the card carried 0x200, and otherwise nothing.
		switch (other.type) {
		default:
			break;

		case 6:
			if(!other.isDead()) {
				other.health += damage * 10 / 100;
				if(other.health > other.maxHealth)
					other.health = other.maxHealth;
			}
			break;

		case 1:
			int gain = 0;
			if(isDead())
				gain = 500;
			else
			if(shielded)
				gain = 150;

			System.out.println("folly roger bonus: " + gain);
			j = 4;
			do {
				if(--j < 0)
					break;
				other.addCharge(j, gain);
			} while(true);
			break;
		}
		Cache.playSound(28);
		return true;
	}

	/**
	 * The parameter side is the attacker's index and shadows the field.
	 */
	public final void takeDamage(int dmg, int side) {
		if(!isDead()) {
			if(freezeCount > 0) {
				freezeCount--;
				dmg /= 2;
			}
			health -= dmg;
			if(health <= 0) {
				health = 0;
				// In modes 2 and 7, a dead AI waits a random 10000 to 30000 before it respawns,
				// while the human's death switches to mode 7 and removes its incoming card
				// sprites. In modes 3 and 4, a dead AI gets the largest int as its timer.
				switch(GameCore.getMode()) {
				case 2:
				case 7: // fall through
					if(isAi())
						respawnTimer = GameRandom.range(10000, 30000);
					else
					{
						GameCore.setMode(7);
						HG.changeScreen(0);
						int j = hand.size();
						do {
							if(--j < 0)
								break;
							short card[] = (short[])hand.elementAt(j);
							GameCore.removeSprite(card);
						} while(true);
					}
					break;

				case 3:
				case 4: // fall through
					if(isAi())
						respawnTimer = Integer.MAX_VALUE;
					break;
				}
				// After the switch, so the human's cards in flight are still in hand to remove.
				reset();
				Player winner = GameCore.players[side];
				boolean win = false;
				switch(GameCore.getMode()) {
				default:
					break;

				case 2:
				case 7: // fall through
					winner.score++;
					break;

				case 8:
					winner.score++; // fall through
				case 3:
				case 4: // fall through
					// When an AI dies, the result is shown only once at most one player is left
					// alive, and it counts as a win if the killer is human; when the human dies, a
					// loss is shown at once.
					if(isAi()) {
						int aiCount = 0;
						Player players[] = GameCore.players;
						for(int j = players.length; --j >= 0;) {
							Player p;
							if ((p = players[j]) != null) {
							if(!p.isDead())
								aiCount++;
							}
						}

						if(aiCount > 1)
							break;
						win = !winner.isAi();
					}
					GameCore.showResult(win);
					break;
				}
				if(!winner.isAi()) {
					switch(GameCore.getMode()) {
					case 2:
					case 7: // fall through
					case 8: // fall through
						GameCore.stats[22 + GameCore.getDifficulty()]++;
						break;

					case 0:
					case 1:
					case 3:
					case 4:
					case 5:
					case 6:
					default:
						break;
					}
					GameCore.stats[54]++;
				}
			}

			// Resistance closes the gap to 100 by dmg percent of that gap: starting at 0, a hit of
			// 20 gives 20 and a second hit of 20 gives 36.
			resistance[side] += (100 - resistance[side]) * dmg / 100;
			setEffect(3, 2000);
			GameCore.players[side].setEffect(4, 1000);
		}
	}

	public final void resetCharges() {
		health = maxHealth;
		int j = 4;
		int k;
		do {
			if(--j < 0)
				break;
			// k is the highest set bit among the nibble's low three bits. The charge is two thirds
			// of that level's cap, so k 2 gives 4000, k 0 gives 1333 and no bit (k -1) gives 0.
			for(k = 2; k >= 0 && (upgradeBits & 1 << k + (j << 2)) == 0; k--) { /* nothing */ }
			charges[j] = (6000 * (k + 1) << 1) / 9;
		} while(true);
		setEffect(2, 1000);
		Cache.playSound(32);
	}

	public final boolean isDead() {
		return health == 0;
	}

	public final int opponentIndex() {
		// Seat across the table: 0 and 2 map to each other, as do 1 and 3.
		return side + 2 & 3;
	}

	public final int screenX() {
		// Offsets from the board centre along the opposite seat's column direction by half of
		// board width plus image width minus 6.
		return GameCore.centerX + (GameCore.columnDelta(opponentIndex()) * ((Draw.frameWidth(image) - 6) + GameCore.boardWidth)) / 2;
	}

	public final int screenY() {
		return GameCore.centerY + (GameCore.rowDelta(opponentIndex()) * ((Draw.frameHeight(image) - 6) + GameCore.boardHeight)) / 2 - 7;
	}

	public final void draw(Graphics g, int x, int y) {
		int fx = effect;
		int sx = x;
		int sy = y;
		// Effect 3 jitters by up to one pixel and effect 4 bobs one pixel every 200 of
		// elapsedTime, both skipped while HG.hasScreen() is true; fx picks the matching frame.
		switch(effect) {
		default:
			break;

		case 3:
			fx = 1;
			if(!HG.hasScreen()) {
				sx += GameRandom.range(-1, 1);
				sy += GameRandom.range(-1, 1);
			}
			break;

		case 4:
			fx = 2;
			if(!HG.hasScreen())
				sy += HG.elapsedTime / 200 & 1;
			break;
		}
		if(isDead()) {
			Draw.drawFrame(g, sx, sy, 140, fx, 3);
			if(isAi())
				return;
		} else
		{
			for(int i = 5; --i >= 0;) {
				int z = i * 5;
				int dx = x;
				int dy = y;
				if(sprites[z] != -1) {
					switch(i) {
					// Slot 4 is shifted toward the opposite seat by half a frame of image 148.
					case 4:
						int opponent = opponentIndex();
						dx += (GameCore.columnDelta(opponent) * Draw.frameWidth(148)) / 2;
						dy += (GameCore.rowDelta(opponent) * Draw.frameHeight(148)) / 2;
						break;
					}
					Draw.drawFrame(g, dx, dy, sprites[z + 3], sprites[z + 4]);
				}
			}

			Draw.drawFrame(g, x, y, 143, !isAi() ? 1 : 0);
			if(health > 0) {
				// Clips the bar to 16*health/maxHealth pixels, so 50 of 100 shows 8.
				g.setClip(x - 8, y + 7, (16 * health) / maxHealth, 5);
				Draw.drawFrame(g, x, y, 143, 2 + ((Draw.frameInfo(143, 2) - 3) * health) / maxHealth);
				Draw.resetClip(g);
			}
			Draw.drawFrame(g, sx, sy, image, fx, 3);
			// Icons blink every 100 during the first 500 after the timers are set to 20000 and
			// 40000.
			if(stunTimerA != 0 && (stunTimerA < 19500 || (stunTimerA / 100 & 1) == 0))
				Draw.drawImage(g, x, y, 141);
			if(effectStacks != 0 && (stunTimerB < 39500 || (stunTimerB / 100 & 1) == 0))
				Draw.drawImage(g, x, y, 142);
		}
	}

}
