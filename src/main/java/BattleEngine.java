import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BattleEngine {

	private static short[] scriptCodes;
	private static short[] scriptOffsets;
	public static int nextScript = -1;
	public static Mover scriptMover = null;
	public static int scriptBase = 0;
	public static int scriptCount = 0;
	public static int scriptStep = 0;

	public static byte[] flags = new byte[27];

	private static short[] unitStats;

	public static boolean showGrid = true;
	public static boolean autoPlay = false;
	private static byte[] terrain; // Per-tile board map built by buildTerrainMap()
	public static int tileWidth = 30;
	public static int tileHeight = 32;
	public static boolean needsSelect = false;
	private static byte[] markers = null;
	public static int projectile = -1;
	public static Actor[] units;

	public static int activeUnit;
	public static byte[] kindTerrain;

	/**
	 * Example: action 12 with source 3 in state 3 packs as 12<<8 | 3<<4 | 3 = 3123. (phase & 0xf)
	 * gives back 3, (phase >> 4) & 0xF gives 3, and phase >> 8 gives 12.
	 */
	public static int phase = 0; // Low 4 bits = state, next 4 bits = source,
									// upper bits = item id
	public static int phaseStart;

	public static boolean moveLocked = false;
	public static long turnStartTime = 0;

	// Scan the Scripts file into an array
	public static void loadScripts() {
		try {
			DataInputStream ins = GameUtil.openResource("q");
			// The file holds a count and then that many shorts, twice. The first block is the
			// offset table indexed by script id. The second is the code stream those offsets point
			// into. Any read error leaves both arrays unset.
			scriptOffsets = GameUtil.readShorts(ins, ins.readShort());
			scriptCodes = GameUtil.readShorts(ins, ins.readShort());
			ins.close();
		} catch (Exception e) {
		}
	}

	// Perform all scripted actions
	public static final void runScript() {
		// Determine code queue index
		if (scriptCount != 0) {
			// A list script queues its entries at scriptBase+2 onward. Each call takes the next
			// queued entry, and the queue clears once scriptStep reaches scriptCount.
			nextScript = GameUtil.resolveIndex(scriptCodes[scriptBase + 2 + scriptStep]);
			if (++scriptStep >= scriptCount) {
				scriptBase = 0;
				scriptCount = 0;
				scriptStep = 0;
			}
		}
		if (nextScript == -1) { return; }

		if (GameUtil.uiState != -4) {
			GameUtil.gameState = -4;
		}

		// Load proper command string into buffer
		short pos = scriptOffsets[GameUtil.resolveIndex(nextScript)];
		nextScript = -1;
		// Code 13 is a list: pos+1 holds the entry count and pos+2 onward the script ids. The
		// first entry runs now, and scriptStep starts at 1 so later calls continue from the
		// second.
		if ((pos != -1) && (scriptCodes[pos] == 13)) {
			scriptBase = pos;
			scriptCount = scriptCodes[pos + 1];
			pos = scriptOffsets[GameUtil.resolveIndex(scriptCodes[scriptBase + 2])];
			scriptStep = 1;
		}

		if (pos == -1) { return; }

		// Perform the appropriate actions as prescribed by the
		// buffer
		int moverId = scriptMover.questId;
		switch (scriptCodes[pos]) {
		case 2:
			int moverKind = scriptMover.unitKind;
			// Prepare the map tiles data
			markers = new byte[3 * (1 + GameUtil.randomInt(2))];
			for (int i = 0; i < markers.length / 3; i++) {
				markers[i * 3] = (byte) (1 + GameUtil.randomInt(4));
				markers[i * 3 + 1] = (byte) (1 + GameUtil.randomInt(4));
				markers[i * 3 + 2] = (byte) (GameUtil.mixBits(GameUtil.randomBits()) != 1 ? 1 + GameUtil.randomInt(1) : 0);
			}

			// Map out the unit kinds that share the terrain of the mover's kind
			byte moverTerrain = kindTerrain[moverKind];
			// Collects every unit kind whose terrain matches the mover's kind's terrain. There
			// are 20 slots, so the matches must never exceed 20 before the trim.
			byte[] sameTerrain = new byte[20];
			int count = 0;
			for (byte i = 0; i < kindTerrain.length; i++) {
				if (kindTerrain[i] == moverTerrain) {
					sameTerrain[count++] = i;
				}
			}
			sameTerrain = GameUtil.resize(sameTerrain, count);

			// Set up some variables
			int teamSize = GameWorld.getStat(0);
			int total = 0;
			for (int i = 0; i < teamSize; i++) {
				total += GameWorld.getSlotCount(0, i) * getHitPoints(GameWorld.getSlotItem(0, i));
			}
			int units_num = 3 + GameUtil.randomInt(3);
			int cap = GameWorld.getStackCap() * 6;

			// Determine total attack units
			total = (GameWorld.difficulty - 1) * (total / 5) + (2 * total) / 3 + GameUtil.randomInt(cap - total) / 2 - GameUtil.randomInt(cap - total) / 4;
			if (total < GameWorld.getStackCap()) {
				total = GameWorld.getStackCap();
			}

			// Determine random sub units which correspond to this type
			int[] kinds = new int[units_num];
			kinds[0] = moverKind;
			count = 1;
			for (int i = 1; i < kinds.length; i++) {
				// Slot 0 is always the mover's own kind. The count tracks how many slots share
				// that kind, so the two groups can split the strength below.
				kinds[i] = sameTerrain[GameUtil.randomInt(sameTerrain.length - 1)];
				if (kinds[i] == moverKind) {
					count++;
				}
			}

			// Determine the amount of each unit to deploy
			int[] counts = new int[units_num];
			for (int i = 0; i < counts.length; i++) {
				// Slots of the mover's kind share the strength among themselves, and the other
				// slots share it among the rest. Each group gets total/2.
				int share = (kinds[i] != moverKind ? counts.length - count : count);
				int perUnit = getHitPoints(kinds[i]);
				// This is ceiling division by the unit's hit points. Example: total 600, share 2
				// and 7 hit points gives (150 + 6) / 7 = 22 units.
				counts[i] = (total / 2 / share + perUnit - 1) / perUnit;
			}

			// Place the units into colums
			units = new Actor[teamSize + kinds.length];
			int maxInitiative = 0;
			int index = 0;
			for (int i = 0; i < teamSize; i++) {
				int[] stats = new int[6];
				stats[0] = GameWorld.getTotalAttack();
				stats[1] = GameWorld.getTotalDefense();
				stats[2] = GameWorld.getTotalAttack();
				stats[3] = GameWorld.getTotalDefense();
				// Player units are built first, so indices 0..teamSize−1 map one-to-one to
				// inventory slot 0..teamSize−1. The last argument records that slot.
				units[i] = new Actor(GameWorld.getSlotItem(0, i), GameWorld.getSlotCount(0, i), 0, 0, i + 1, stats, true, i);
				if (maxInitiative < units[i].initiative) {
					maxInitiative = units[i].initiative;
					index = i;
				}
			}
			for (int i = 0; i < counts.length; i++) {
				int[] stats = new int[6];
				stats[0] = (GameWorld.getTotalAttack() / 2) + GameUtil.randomInt(GameWorld.getTotalAttack() / 2);
				stats[1] = (GameWorld.getTotalDefense() / 2) + GameUtil.randomInt(GameWorld.getTotalDefense() / 2);
				stats[2] = (GameWorld.getTotalAttack() / 2) + GameUtil.randomInt(GameWorld.getTotalAttack() / 2);
				stats[3] = (GameWorld.getTotalDefense() / 2) + GameUtil.randomInt(GameWorld.getTotalDefense() / 2);
				units[teamSize + i] = new Actor(kinds[i], counts[i], 1, 6, i + 1, stats, true, -1);
				// The unit with the highest initiative across both sides takes the first turn. On a
				// tie, the earlier index wins.
				if (maxInitiative < units[teamSize + i].initiative) {
					maxInitiative = units[teamSize + i].initiative;
					index = teamSize + i;
				}
			}

			// Mark the first unit's turn
			units[index].hasTurn = true;
			activeUnit = index;

			// Go into magic/menu move next if possible
			phase = (GameWorld.getTotalMagic() != 0 || GameWorld.getStat(2) > 0 ? 1 : 0);

			// Go straight to battle selections
			GameUtil.gameState = -5;
			if (!autoPlay) {
				SoundPlayer.setResumeTrack(1);
			}
			return;

		case 3:
			GameWorld.updateQuest((scriptCodes[pos + 2] != -1 ? scriptCodes[pos + 2] : moverId), -1, -1, -1, scriptCodes[pos + 1]);
			for (int i = 0; i < GameWorld.units.length; i++) {
				if (GameWorld.units[i].questId == (scriptCodes[pos + 2] != -1 ? scriptCodes[pos + 2] : moverId)) {
					GameWorld.units[i].script = scriptCodes[pos + 1];
				}
			}
			break;

		case 4:
			int val;
			// Values −1..−19 select the fixed actions below. Any other value is added to gold as a
			// plain amount.
			if (scriptCodes[pos + 1] < 0 && scriptCodes[pos + 1] > -20) {
				int id = -scriptCodes[pos + 1];
				switch (id) {

				case 1:
					int kind = scriptMover.unitKind;
					int perUnit = getHitPoints(kind);
					// Buys as many units as 1000 covers at this price. If addItem reports a
					// remainder, that remainder is refunded from gold, with a matching
					// subtraction.
					int amt = 1000 / perUnit;
					int left = GameWorld.addItem(0, kind, amt, perUnit);
					if (left != 0) {
						GameWorld.gold -= left * perUnit;
						GameWorld.removeUnit(scriptMover);
					} else {
						if (scriptMover.hasTurn) {
							GameWorld.turnEndedId = GameWorld.units[GameWorld.activeIndex].questId;
						}
						GameUtil.showMessage(517, 79, false, -4);
					}
					return;
				case 2:
					nextScript = (GameWorld.gold < 2000 ? 11 : 6);
					return;
				case 3:
					flags[23] = 1;
					GameWorld.addItem(0, 8, 36, 0);
					return;
				case 4:
					nextScript = (flags[23] == 1 ? 25 : 24);
					return;
				case 5:
					flags[24] = 1;
					return;
				case 6:
					flags[24] = 2;
					return;
				case 7:
					if (flags[24] == 1) {
						nextScript = (flags[17] == 0 ? 140 : 271);
					} else {
						nextScript = 152;
					}
					return;
				case 8:
					nextScript = (flags[24] == 1 ? 180 : 181);
					return;
				case 9:
					nextScript = (flags[24] == 1 ? 188 : 205);
					return;
				case 10:
					// Only the fourth time (flag value 4 or more) branches to a script. Earlier
					// hits only count.
					flags[25]++;
					if (flags[25] >= 4) {
						nextScript = (flags[24] == 1 ? 204 : 231);
						return;
					}
					break;
				case 11:
					nextScript = (flags[24] == 1 ? 194 : 210);
					return;
				case 12:
					nextScript = (flags[24] == 1 ? 197 : 212);
					return;
				case 13:
					nextScript = (flags[24] == 1 ? 200 : 214);
					return;

				case 14:
					GameWorld.active = false;
					GameUtil.showMessage(379, 79, true, 0);
					return;
				case 15:
					GameWorld.active = false;
					GameUtil.showMessage(392, 79, true, 0);
					return;
				case 16:
					GameWorld.addItem(0, 13, 10, 0);
					return;
				case 17:
					nextScript = (flags[26] < 5 ? 302 : 303);
					return;
				case 18:
					flags[26]++;
					break;

				default:
					return;
				}
				return;
			}
			val = scriptCodes[pos + 1];
			GameWorld.gold += val;
			GameUtil.needsRedraw = true;
			return;

		case 5:
			int questID = scriptCodes[pos + 1];
			short questGroup = scriptCodes[pos + 2];
			short questX = scriptCodes[pos + 3];
			short questY = scriptCodes[pos + 4];
			questID = (questID != -1 ? questID : moverId);
			if (GameWorld.getQuestGroup(questID) == GameWorld.group) {
				GameWorld.removeUnitById(questID);
			}
			GameWorld.updateQuest(questID, questX, questY, questGroup, -1);
			if (questID == 0) {
				GameWorld.pendingGroup = questGroup;
				return;
			}
			break;

		case 6:
			// Center the map on the active unit and show a message sequence
			GameUtil.cameraX = GameUtil.max(0, (GameWorld.units[GameWorld.activeIndex].tileX - GameUtil.viewCols / 2) * GameUtil.tileWidth);
			GameUtil.cameraY = GameUtil.max(0, (GameWorld.units[GameWorld.activeIndex].tileY - 4) * GameUtil.tileHeight);
			GameUtil.refreshMap(true);
			short imgType = scriptCodes[pos + 1];
			short imgTop = scriptCodes[pos + 2];
			short msgNum = scriptCodes[pos + 3];
			GameUtil.effectQueue = new short[4 + 2 * msgNum];
			GameUtil.effectQueue[1] = imgType;
			GameUtil.effectQueue[2] = imgTop;
			GameUtil.effectQueue[3] = msgNum;
			for (int i = 0; i < msgNum; i++) {
				GameUtil.effectQueue[4 + 2 * i] = scriptCodes[pos + 4 + 2 * i];
				GameUtil.effectQueue[4 + 2 * i + 1] = scriptCodes[pos + 4 + 2 * i + 1];
			}
			GameUtil.gameState = 11;
			return;
			
		case 7:
			// Offer the player a reward of a category
			int item = scriptCodes[pos + 1] & 0x03;
			GameUtil.effectQueue = new short[] {(short)item, (short)GameWorld.getHeroLevel()};
			GameUtil.gameState = 14;
			return;

		case 8:
			// Give player an item
			int cat = scriptCodes[pos + 1] & 0x03;
			// The operand packs the category into its low 2 bits and the id into the rest.
			// Example: 45 gives category 1 and id 11.
			int id = scriptCodes[pos + 1] >> 2;
			GameWorld.addItem(cat, id, 1, 0);
			return;

		case 9:
			GameWorld.removeUnitById((scriptCodes[pos + 1] != -1 ? scriptCodes[pos + 1] : moverId));
			GameUtil.gameState = -4;
			return;

		case 10:
			// This is a run-once guard. When the flag is already set, the script ends here without
			// touching the flag.
			if (flags[scriptCodes[pos + 1]] == 0) {
				flags[scriptCodes[pos + 1]] = 1;
			} else {
				return;
			}
			break;

		case 11:
			flags[scriptCodes[pos + 1]] = 2;
			GameWorld.experience += 100;
			return;

		case 12:
			val = scriptCodes[pos + 1];
			// Display messages starting here
			GameUtil.showMessage(GameUtil.resolveIndex(val), 79, false, (GameUtil.uiState != -8 ? -4 : -8));
			return;

		case 14:
			val = scriptCodes[pos + 1];
			for (int i = 0; i < GameWorld.getStat(3); i++) {
				if (GameWorld.getSlotItem(3, i) == val) {
					GameWorld.removeItem(3, i);
					return;
				}
			}
			break;

		default:
			return;
		}
	}

	// Handle moving to an enemy or terrain
	private static boolean planMove(int col, int row) {
		// Take action
		int cell = terrainCost(col, row);
		int index = GameWorld.findEntity(units, col, row);
		int reach = units[activeUnit].reach;

		// Determine if the player is trying to attack
		if (cell <= 1 || index == -1 || reach <= 1 || !hasOnlyAllies(units[activeUnit])) {
			// Not close enough yet, so find a route
			int pace = units[activeUnit].pace;
			int moves = units[activeUnit].moves;
			GameUtil.route = GameUtil.findRoute(units[activeUnit].tileX, units[activeUnit].tileY, col, row, pace, 1);
			// Routes are column/row byte pairs. Cutting to 2*moves bytes limits the path to the
			// unit's moves in tiles.
			if (GameUtil.route != null && (GameUtil.route.length / 2) > moves) {
				GameUtil.route = GameUtil.resize(GameUtil.route, 2 * moves);
			}

			// Trim the end of the route for pace 1 and 2 units
			if ((pace == 1 || pace == 2) && GameUtil.route != null) {
				// For pace 1 and 2 movers, the destination step is removed when the final tile is
				// empty. When the final tile is occupied, the last two steps are removed instead,
				// but only while more than two steps remain.
				if (GameWorld.findEntity(units, GameUtil.route[GameUtil.route.length - 2], GameUtil.route[GameUtil.route.length - 1]) == -1) {
					GameUtil.route = GameUtil.removeBytes(GameUtil.route, GameUtil.route.length - 2, 2);
				} else if (GameUtil.route.length > 4) {
					GameUtil.route = GameUtil.removeBytes(GameUtil.route, GameUtil.route.length - 4, 4);
				}
			}

			if (GameUtil.route != null) {
				units[activeUnit].setState(1, (pace == 2 ? GameUtil.tickCount : -1));
				units[activeUnit].moving = true;
			}
		} else {
			Actor unit = units[activeUnit];
			Actor foe = units[index];
			unit.shooting = true;
			unit.setState(2, GameUtil.tickCount);
			unit.target = foe;
			unit.stepIndex = 0;

			// Wait for projectile, if necessary
			projectile = unitStats[units[activeUnit].kind * 13 + 12];
		}

		if (units[activeUnit].moving || units[activeUnit].shooting) {
			return true;
		}
		return false;
	}

	public static final boolean chooseTarget(short[] excluded) {
		// Select the active actor to count reach
		Actor unit = units[activeUnit];
		int moves = unit.moves;
		int reach = unit.reach;
		boolean onlyAllies = hasOnlyAllies(unit);

		// Determine the farther away highest damage amount
		int index = -1;
		int best = 0;
		for (int i = 0; i < units.length; i++) {
			// Skips excluded indices, units with effect 1, disabled units and same-side units.
			if ((excluded != null && GameUtil.findIndex(i, excluded) != -1) || units[i].findEffect(1) != -1 || !units[i].enabled || units[i].active == unit.active) {
				continue;
			}
			int total = 0;
			// When a ranged unit has no adjacent foe, the ranged damage types are used, with bit 1
			// set when the target is beyond reach. Otherwise melee damage is used.
			if (reach > 1 && onlyAllies) {
				int type = 2;
				if (terrainCost(units[i].tileX, units[i].tileY) > reach) {
					type |= 1;
				}
				total = computeDamage(unit, units[i], type, 1);
			} else {
				int type = 0;
				total = computeDamage(unit, units[i], type, 1);
				if (terrainCost(units[i].tileX, units[i].tileY) <= moves) {
					// The 1000 bonus ensures that any foe within move distance outranks every foe
					// out of reach.
					total += 1000;
				}
			}
			if (total > best) {
				index = i;
				best = total;
			}
		}

		// Try to resolve the outcome given this point, else try again
		if (index != -1) {
			// The assignment is part of the condition: moveLocked takes the planMove result before
			// it is tested.
			if (moveLocked = planMove(units[index].tileX, units[index].tileY)) {
				return true;
			}
			// On failure the target is added to the exclusion list and the search retries. Each
			// retry excludes one more unit, so recursion ends once every candidate fails.
			return chooseTarget(excluded == null ? new short[] { (short) index } : GameUtil.spliceShorts(excluded, new short[] { (short) index }, excluded.length, 0, 1));
		}
		return false;
	}

	public static final void loadUnits(DataInputStream ins) {
		short count;
		try {
			count = ins.readShort();
			// Each unit kind takes 13 shorts. All the accessors below index with id * 13 + field.
			unitStats = new short[count * 13];
			for (int i = 0; i < unitStats.length; i++) {
				unitStats[i] = ins.readShort();
			}
		} catch (Exception ioe) {
		}
	}

	public static final int getStateFrame(int id, int state) {
		// The low 13 bits of the field. getStateFrameMode returns the top three bits; because this is
		// an arithmetic shift of a short, they come back signed (−4..3).
		return unitStats[id * 13 + state] & 0x1FFF;
	}

	public static final int getStateFrameMode(int id, int state) {
		return unitStats[id * 13 + state] >> 13;
	}

	public static final int getNameText(int id) {
		return unitStats[id * 13 + 4];
	}

	public static final int getHitPoints(int id) {
		// The high byte of field 5. Example: 0x1234 gives 0x12 = 18. The low nibble is the moves
		// and the next nibble is the affinity.
		return (unitStats[id * 13 + 5] >> 8) & 0xFF;
	}

	public static final short getInitiative(int id) {
		return (short) (unitStats[id * 13 + 6] >> 8);
	}

	public static final int getMoves(int id) {
		return unitStats[id * 13 + 5] & 0x0F;
	}

	public static final int getAffinity(int id) {
		return (unitStats[id * 13 + 5] >> 4) & 0x0F;
	}

	public static final int getPace(int id) {
		int mask = unitStats[id * 13 + 10] << 16 | unitStats[id * 13 + 11] & 0xFFFF;
		int val = 0;
		// Bit 17 is tested after bit 16, so a unit with both bits set reports 2.
		if ((mask & 0x10000) > 0) {
			val = 1;
		}
		if ((mask & 0x20000) > 0) {
			val = 2;
		}
		return val;
	}

	public static final int getReach(int id) {
		return (unitStats[id * 13 + 8] & 0xF0) >> 4;
	}

	public static final short[] getBaseStats(int id) {
		return new short[] { (short) (unitStats[id * 13 + 6] & 0x00FF), (short) (unitStats[id * 13 + 7] & 0x00FF), (short) (unitStats[id * 13 + 7] >> 8), (short) (unitStats[id * 13 + 8] >> 8), (short) (unitStats[id * 13 + 9] >> 7), (short) ((unitStats[id * 13 + 9] & 0x00FF) << 1) };
	}

	public static final byte[] getAbilities(int id) {
		// Both halves are masked to 16 bits so a negative short cannot spill into the upper half.
		// Bit i set means the unit has ability i. Returns null when no bits are set.
		int val = (unitStats[id * 13 + 10] & 0xFFFF) << 16 | unitStats[id * 13 + 11] & 0xFFFF;
		byte[] abilities = new byte[32];
		int num = 0;
		for (int i = 0; i < 32; i++) {
			if (((val >> i) & 0x00000001) == 1) {
				abilities[num++] = (byte) i;
			}
		}
		if (num == 0) { return null; }
		return GameUtil.resize(abilities, num);
	}

	public static final int getExpFactor(int id) {
		return unitStats[id * 13 + 8] & 0xF;
	}

	public static final int getUnitCount() {
		return unitStats.length / 13;
	}

	// This is where everything happens, one frame at a time
	public static final void update(boolean skip) {
		// Do not render extraneous frames if in auto mode
		if (autoPlay && skip) {
			// In auto mode a skipped frame runs whole update steps while the game state stays −1.
			// It returns early if a redraw is pending.
			if (GameUtil.needsRedraw) { return; }
			while (GameUtil.gameState == -1) {
				update(false);
			}
			return;
		}

		// Apply a selected item once it is ready
		if ((phase & 0xf) == 3) {
			int action = phase >> 8;
			if (GameUtil.isAnimDone(GameWorld.getItemIcon(action), phaseStart) || autoPlay || GameWorld.getLevelTier(action) == 6) {
				int source = ((phase >> 4) & 0x0F);
				// Source nibble 0 scales by the total magic, and any other source uses a fixed 5.
				int power = (source <= 0 ? GameWorld.getTotalMagic() : 5);
				if (action == 7) {
					int col = 0;
					int row = 0;
					// Re-rolls until it finds an empty board tile. If all tiles are occupied, this
					// loop never exits.
					do {
						col = GameUtil.randomInt(6);
						row = GameUtil.randomInt(6);
					} while (GameWorld.findEntity(units, col, row) != -1);
					// Ceiling of power*100 divided by kind 20's hit points. Example: power 5 with
					// 30 hit points gives (500 + 29) / 30 = 17.
					power = (power * 100 + getHitPoints(20) - 1) / getHitPoints(20);
					int[] stats = new int[6];
					stats[0] = GameWorld.getTotalAttack();
					stats[1] = GameWorld.getTotalDefense();
					stats[2] = GameWorld.getTotalAttack();
					stats[3] = GameWorld.getTotalDefense();
					Actor summoned = new Actor(20, power, 0, col, row, stats, false, -1);
					Actor[] temp = new Actor[units.length + 1];
					System.arraycopy(units, 0, temp, 0, units.length);
					temp[units.length] = summoned;
					units = temp;
				} else if (action == 24) {
					GameWorld.applyStatBonus();
				} else {
					// Apply the effects in correct sequence
					int hit = -1;
					int type;
					for (int i = 0; i < (GameUtil.route.length / 2); i++) {
						if ((hit = GameWorld.findEntity(units, GameUtil.route[i * 2], GameUtil.route[i * 2 + 1])) == -1) {
							continue;
						}
						type = GameWorld.getItemTarget(action);
						// Types 5 and 6 never touch units on the caster's own side.
						if ((type == 5 || type == 6) && units[hit].active == units[activeUnit].active) {
							continue;
						}
						int favor = GameWorld.getItemFavor(action);
						int attack = GameWorld.getItemAttack(action);
						int defence = GameWorld.getItemDefence(action);
						int speed = GameWorld.getItemSpeed(action);
						int duration = GameWorld.getItemDuration(action);
						int poison = GameWorld.getItemPoison(action);
						int damage = GameWorld.getItemDamage(action);

						byte sign = (byte) (units[hit].active == units[activeUnit].active ? 1 : -1);
						if (attack != 0) {
							// A positive favor multiplies the magnitude by power/favor, and a
							// negative favor multiplies the duration by power/−favor. Example:
							// favor 2 with power 6 triples the amount. The sign makes the change
							// positive for allies and negative for foes.
							units[hit].addModifier(3, duration * (favor >= 0 ? 1 : (power / -favor)), attack * (favor <= 0 ? 1 : (power / favor)) * sign);
						}
						if (defence != 0) {
							units[hit].addModifier(4, duration * (favor >= 0 ? 1 : (power / -favor)), defence * (favor <= 0 ? 1 : (power / favor)) * sign);
						}
						if (speed != 0) {
							units[hit].addModifier(5, duration * (favor >= 0 ? 1 : (power / -favor)), speed * (favor <= 0 ? 1 : (power / favor)) * sign);
						}
						if (poison >= 0 && GameUtil.randomInt(1) == 0) {
							units[hit].addEffect(0, 2);
						}

						if (damage > 0 && action != 6) {
							damage = damage * (favor <= 0 ? 1 : (power / favor));
							if (units[hit].active != units[activeUnit].active) {
								if ((action == 2 || action == 8) && units[hit].hasAbility(13)) {
									damage += damage / 2;
								} else if ((action == 9 || action == 11 || action == 17) && units[hit].hasAbility(12)) {
									damage = 0;
								} else if (action == 19 && units[hit].hasAbility(11)) {
									damage = 0;
								}
								units[hit].setState(3, GameUtil.tickCount);
								int n = units[hit].applyDelta(-damage);
								// Floating numbers show the change actually applied by applyDelta,
								// not the requested amount.
								addEffect(units[hit].pixelX, units[hit].pixelY, (units[hit].active ? 1 : 0), -n);
							} else {
								// Simply heal for the damage value
								int n = units[hit].applyDelta(damage);
								addEffect(units[hit].pixelX, units[hit].pixelY, (units[hit].active ? 1 : 0), n);
							}
						}

						if (action == 3 || action == 12 || action == 21 || action == 23) {
							units[hit].clearEffects();
							if (action == 23 && units[hit].kind == 20) {
								units[hit].setState(3, GameUtil.tickCount);
								int n = units[hit].applyDelta(power * -20);
								addEffect(units[hit].pixelX, units[hit].pixelY, (units[hit].active ? 1 : 0), -n);
							}
						} else if (action == 1) {
							units[hit].addModifier(6, duration, units[hit].maxDamage - units[hit].minDamage);
						} else if (action == 13) {
							units[hit].addModifier(8, duration * power / -favor, damage);
						} else if (action == 10) {
							units[hit].addModifier(9, duration, -5 * power / favor);
						} else if (action == 20) {
							units[hit].addModifier(7, duration, 0);
						} else if (action == 6) {
							int perUnit = getHitPoints(units[hit].kind);
							// Adds to the hit points, limited to a full stack of startCount. The count
							// is then recomputed by ceiling division, so a partial unit still counts.
							units[hit].hitPoints = GameUtil.min(units[hit].hitPoints + (damage * power / favor), (perUnit * units[hit].startCount));
							units[hit].count = (units[hit].hitPoints + perUnit - 1) / perUnit;
						} else if (action == 22) {
							units[hit].addModifier(10, duration, 0);
						}
					}
				}

				// Show updates to the board
				drawBoard();
				GameUtil.needsRedraw = true;
				moveLocked = false;

				// Handle tracking for single use items
				// Source 0 deducts the magic spent. Source 1 consumes one of the matching
				// category-2 inventory items and removes the slot when the last one is used.
				if (source == 0) {
					GameWorld.addStats(0, 0, 0, 0, -GameWorld.getItemCost(action), 0);
				} else if (source == 1) {
					for (int i = 0; i < GameWorld.getStat(2); i++) {
						if (GameWorld.getSlotItem(2, i) == action) {
							int amt = GameWorld.getSlotCount(2, i);
							if (amt > 1) {
								GameWorld.setSlotCount(2, i, amt - 1);
							} else {
								GameWorld.removeItem(2, i);
							}
						}
					}
				}

				// Go read to next user choice
				phase = ((source < 3) ? 0 : 1);
			}
		}

		// New unit
		if (needsSelect) {
			needsSelect = false;
			selectNextActive();
		}

		// Perform the movement and/or action
		for (int i = 0; i < units.length; i++) {
			// Process the movement events
			Actor unit = units[i];
			if (unit.moving) {
				int nextX = 0;
				int nextY = 0;
				// Only looks up the next waypoint while steps remain. Past the end, nextX/nextY
				// stay 0.
				if ((GameUtil.route.length / 2) > unit.stepIndex) {
					// Set move path
					nextX = tileX(GameUtil.route[unit.stepIndex * 2], GameUtil.route[unit.stepIndex * 2 + 1]);
					nextY = tileY(GameUtil.route[unit.stepIndex * 2 + 1]);
					if (unit.pixelX > nextX) {
						unit.reversed = true;
					} else if (unit.pixelX < nextX) {
						unit.reversed = false;
					}
				}

				// Stepping past the last waypoint ends the move and requests the next unit.
				// Standing on the last waypoint with another unit on it turns the move into a
				// melee attack.
				if (unit.stepIndex >= ((GameUtil.route.length / 2) - 1)) {
					if (unit.stepIndex != ((GameUtil.route.length / 2) - 1)) {
						unit.setState(0, -1);
						needsSelect = true;
						unit.moving = false;
						unit.stepIndex = 0;
						continue; // Next unit
					}

					int hitIndex = GameWorld.findEntity(units, GameUtil.route[unit.stepIndex * 2], GameUtil.route[unit.stepIndex * 2 + 1]);
					// Attack whatever occupies the last tile
					if (hitIndex != -1 && hitIndex != activeUnit) {
						resolveAttack(unit, units[hitIndex], 0);
						unit.moving = false;
						unit.stepIndex = 0;
						continue; // Next unit
					}
				}

				// Pace 2 units jump from tile to tile
				if (unit.pace == 2) {
					// Jumping units wait for their frame timer and then teleport. The following
					// call advances stepIndex once they are in place.
					if (GameUtil.isAnimDone(unit.frame, unit.animStart) || autoPlay) {
						if (unit.pixelX == nextX && unit.pixelY == nextY) {
							// Move ahead on short route
							unit.stepIndex++;
						} else {
							unit.pixelX = nextX;
							unit.pixelY = nextY;
							// Resort if row is different
							if (unit.pixelY != unit.tileY) {
								GameWorld.sortEntities(units);
							}
							unit.animStart = GameUtil.tickCount;
							unit.tileX = GameUtil.route[unit.stepIndex * 2];
							unit.tileY = GameUtil.route[unit.stepIndex * 2 + 1];
						}
					}
				} else { // Ground move
					// Ground speed in pixels per frame: stepSize 0 gives 4, stepSize 1 gives 8.
					int pace = 1 << (2 + GameWorld.stepSize);
					unit.pixelX = GameUtil.approach(unit.pixelX, nextX, pace);
					unit.pixelY = GameUtil.approach(unit.pixelY, nextY, pace);
					if (unit.pixelX == nextX && unit.pixelY == nextY) {
						if (unit.pixelY != unit.tileY) {
							// Resort if target row is different
							GameWorld.sortEntities(units);
						}
						unit.tileX = GameUtil.route[unit.stepIndex * 2];
						unit.tileY = GameUtil.route[unit.stepIndex * 2 + 1];
						unit.stepIndex++;
					}
				}
			} else if (unit.state == 0) {
				// Idle units face by side
				unit.reversed = !(unit.active);
			}

			// Process the shooting actor event
			if (unit.shooting) {
				int xA = unit.pixelX;
				int yA = unit.pixelY;
				int xB = unit.target.pixelX;
				int yB = unit.target.pixelY;
				if (xA > xB) {
					unit.reversed = true;
				} else if (xA < xB) {
					unit.reversed = false;
				}
				// Approach length in frames is the larger axis distance divided by 8, limited
				// against 8.
				int dist = GameUtil.min(8, GameUtil.max(GameUtil.abs(xB - xA), GameUtil.abs(yB - yA)) / 8);
				if (unit.stepIndex < dist && projectile != -1) { // Show that
																	// the unit
																	// is
																	// attacking
					unit.stepIndex++;
				} else { // Resolve the attack
					int enemyDist = terrainCost(unit.target.tileX, unit.target.tileY);
					// The ranged attack type is 2 within reach and 3 beyond it. Type 3 is
					// halved in computeDamage.
					int kind = (enemyDist <= unit.reach ? 2 : 3);
					resolveAttack(unit, unit.target, kind);
					unit.shooting = false;
					unit.target = null;
					unit.stepIndex = 0;
				}
			}

			// Process the attack event
			if ((unit.state != 1 && unit.animStart != -1) && (GameUtil.isAnimDone(unit.frame, unit.animStart) || autoPlay)) {
				if (unit.state == 3 && !unit.enabled) {
					unit.setState(4, GameUtil.tickCount);
				} else {
					unit.setState(0, -1);
				}
				if (!unit.shooting && unit.target != null) {	//Attack
					resolveAttack(unit, unit.target, 1);
					unit.target = null;
				}
			} else if (unit.hasTurn && (units[activeUnit].equals(unit)) && !moveLocked) {	//Choose
				// Perform action otherwise
				boolean actFinished = false;
				if (units[activeUnit].hasAbility(2)) {
					int uses = units[activeUnit].abilityUses;
					// Bits 0–1 count how many times the ability has been used, and bit 2 marks use
					// this turn. The ability fires at most twice per battle and once per turn.
					if ((uses & 0x03) < 2 && (uses >> 2) != 1) {
						int action = -1;
						switch (units[activeUnit].kind) {
						case 7: action = 15; break;
						case 16: action = 12; break;
						case 18: action = 18; break;
						default:
							action = 1;
							break;
						}
						// Select a random spot to use the action on
						byte[] targets = new byte[units.length];
						int num = 0;
						for (int k = 0; k < units.length; k++) {
							if (!units[k].enabled || (units[k].active != units[activeUnit].active)) { continue; }
							targets[num++] = (byte)k;
						}
						// Picks a random enabled ally tile as the cursor. The active unit is
						// itself an ally, so num is at least 1.
						byte ally = targets[GameUtil.randomInt(num - 1)];
						GameUtil.cursorCol = units[ally].tileX;
						GameUtil.cursorRow = units[ally].tileY;
						phase = action << 8 | (phase != 0 ? 3 : 2) << 4 | 3;
						GameUtil.route = computeTargets(action);
						phaseStart = GameUtil.tickCount;
						moveLocked = true;
						actFinished = true;
						units[activeUnit].abilityUses = ((uses & 0x03) + 1) | 4;
					}
				}
				// Enemies, and every unit in auto mode, act by AI. Outside auto mode they wait 800
				// ms after the turn starts so the player can see the change.
				if (!actFinished && (!unit.active || autoPlay) && (autoPlay || System.currentTimeMillis() - turnStartTime > 800L)) {
					needsSelect = !chooseTarget(null);
				}
			}
		}

		// Process player input events
		if (!units[activeUnit].moving && !autoPlay) {
			if (!moveLocked) {
				// Move in desired direction
				boolean needsUpdate = false;
				// Cursor moves repeat at most every 500 ms. The cursor stays inside the 7×7 board.
				if (GameUtil.pendingDir != 0 && System.currentTimeMillis() - GameUtil.messageTime >= 500L) {
					if (GameUtil.holdArmed) {
						GameUtil.messageTime = System.currentTimeMillis();
						GameUtil.holdArmed = false;
					}
					if (GameUtil.pendingDir == Canvas.LEFT && GameUtil.cursorCol > 0) {
						needsUpdate = true;
						GameUtil.cursorCol--;
					} else if (GameUtil.pendingDir == Canvas.RIGHT && GameUtil.cursorCol < 6) {
						needsUpdate = true;
						GameUtil.cursorCol++;
					} else if (GameUtil.pendingDir == Canvas.UP && GameUtil.cursorRow > 0) {
						needsUpdate = true;
						GameUtil.cursorRow--;
					} else if (GameUtil.pendingDir == Canvas.DOWN && GameUtil.cursorRow < 6) {
						needsUpdate = true;
						GameUtil.cursorRow++;
					}
				}

				if (needsUpdate || GameUtil.needsRedraw) {
					// Show current unit information
					int index = GameWorld.findEntity(units, GameUtil.cursorCol, GameUtil.cursorRow);
					if (index != -1) {
						Actor unit = units[index];
						Actor active = units[activeUnit];
						String message = "";
						if (unit.active != active.active) { // Show both
															// attacking and
															// defending
															// damage
							int reach = active.reach;
							int moves = active.moves;
							int dist = terrainCost(GameUtil.cursorCol, GameUtil.cursorRow);
							// −1 means no attack preview. Ranged units switch to type 2, or to
							// type 3 when the target is beyond reach.
							byte type = (byte) (moves < dist ? -1 : 0); // Assume
																		// no
																		// attack
							if (reach > 1 && hasOnlyAllies(active)) {
								type = (byte) (reach < dist ? 3 : 2);
							}
							if (type != -1) {
								int expected = computeDamage(active, unit, type, 0);
								int max = computeDamage(active, unit, type, 1);
								message = " " + expected + " - " + max;
							}
						}
						if (message.equals("")) {
							message = "(" + unit.attack + "," + unit.defence + "),(" + unit.rangedAttack + "," + unit.rangedDefence + ")";
						}
						// Display the result
						GameUtil.textCodes = GameUtil.toTextCodes(message);
						GameUtil.messageTime = System.currentTimeMillis();
					}

					// Configure cursor to suit distance available to target
					int dist = terrainCost(GameUtil.cursorCol, GameUtil.cursorRow);
					int val = GameWorld.findEntity(units, GameUtil.cursorCol, GameUtil.cursorRow);
					byte icon = 1;
					if (dist > 0) { // Must be reachable
						int reach = units[activeUnit].reach;
						if (reach > 1) {
							boolean onlyAllies = hasOnlyAllies(units[activeUnit]);
							// Cursor icon codes: 4 means ranged in reach, 6 ranged out of reach, 2
							// melee target, 0 walkable and 1 unavailable. Code 5 is used while
							// choosing an item target.
							icon = (byte) ((onlyAllies && val != -1 ? (dist <= reach ? 4 : 6) : 1));
						}
						if (icon == 1 && dist <= units[activeUnit].moves) {
							icon = (byte) (val == -1 ? 0 : 2);
						}
					}
					// Slot 0 of effectQueue is reserved for the cursor icon. paint() draws sprite
					// 10 + this value, and floating numbers start at index 1.
					GameUtil.effectQueue[0] = (short) ((phase & 0xf) != 2 ? icon : 5);

					// Show the new route
					if ((phase & 2) == 2) {
						GameUtil.route = computeTargets(phase >> 8);
					}
				}
			}
		} else {
			GameUtil.pendingDir = 0;
		}

		// Find out if combat must end
		boolean playerWin = true;
		boolean playerLose = true;
		for (int i = 0; i < units.length; i++) {
			// A disabled unit still counts while it is in a non-idle state, so the battle only
			// ends after death animations finish.
			if (units[i].enabled || units[i].state != 0) {
				if (units[i].active) {
					playerLose = false;
				} else {
					playerWin = false;
				}
			}
		}

		// Check to see if one side has no units left
		if (playerLose || playerWin) {
			moveLocked = true;
			// Award player xp and detail enemy units
			int reward = settleDeaths(false);
			if (playerWin && reward > 0) {
				GameUtil.textCodes = GameUtil.spliceShorts(GameUtil.textCodes = GameUtil.appendCode(GameUtil.textCodes, 515, (byte) -1), GameUtil.toTextCodes("" + reward), GameUtil.textCodes.length, 1, 0);
			}
			if (playerLose) {
				GameWorld.active = false;
				GameUtil.gameState = 16;
			} else {
				// Decide whether to award an item
				if (GameUtil.randomInt(100) < 15 + (GameWorld.isFlagSet(4) ? 20 : 0)) {
					byte tier;
					int test = GameUtil.randomInt(100);
					if (test <= 50) {
						tier = (byte) (test <= 15 ? 3 : 2);
					} else {
						tier = 1;
					}
					// Choose between unit and Item
					if (GameUtil.randomInt(3) < 2) {
						// Retries until an entry of the chosen tier appears. The loop only ends if
						// such an entry exists in range.
						do {
							int index = GameWorld.prefixCount + GameUtil.randomInt(GameWorld.getEquipCount() - 1);
							if (GameWorld.getEquipRank(index) == tier) {
								GameWorld.queuedItem = (short) index;
								// The high byte holds the rolled prefix minus 1. Item rewards set
								// bit 14 instead so the two kinds can be told apart.
								GameWorld.queuedItem |= ((GameWorld.rollPrefix(GameWorld.queuedItem) - 1) & 0xFF) << 8;
								break;
							}
						} while (true);
					} else {
						do {
							int index = GameUtil.randomInt(GameWorld.getItemCount() - 1);
							if (GameWorld.getItemRarity(index) == tier) {
								GameWorld.queuedItem = (short) index;
								GameWorld.queuedItem |= 0x4000;
								break;
							}
						} while (true);
					}
				}

				if (scriptMover.questId >= 35 || scriptMover.questId <= -100) {
					GameWorld.removeUnit(scriptMover);
				}
	
				// Gain the total experience
				GameWorld.experience += reward * 6 / 5 + (GameWorld.isFlagSet(18) ? (reward / 5) : 0);
				// Example: reward 150 at difficulty 1 with no flags gives 150 − 10 = 140 gold and 180
				// experience.
				GameWorld.gold += reward + (GameWorld.isFlagSet(3) ? reward / 10 : 0) - GameWorld.difficulty * (reward / 15);
				GameUtil.gameState = 15;
			}
			GameUtil.messageTime = 0;
			GameUtil.route = null;
			units = null;
			SoundPlayer.pause();
		}
	}

	// Permanently remove any characters if no stacks remaining, and
	// return the reward for the defeated enemies. If "giveup", then
	// surviving units keep only half of their stacks
	public static int settleDeaths(boolean giveup) {
		int reward = 0;
		byte[] player = new byte[2 * units.length];
		byte[] enemy = new byte[2 * units.length];
		int playerNum = 0;
		int enemyNum = 0;
		// Sort the units by their slot index
		int[] slots = new int[units.length];
		for (int i = 0; i < units.length; i++) {
			slots[i] = units[i].slot;
		}
		// Units are sorted by inventory slot, then walked from the highest slot down. This way
		// removing a slot and shifting higher levels never disturbs a slot that has not yet been
		// handled.
		GameUtil.sortByKeys(units, slots);

		// Starting from backwards
		for (int i = units.length - 1; i >= 0; i--) {
			if (units[i].counted && ((units[i].startCount - units[i].count) > 0 || giveup)) {
				if (units[i].active && units[i].slot >= 0) {
					int val = (units[i].count <= 0 ? 0 : giveup ? units[i].count / 2 : units[i].count);
					// Delete units that have no remaining health
					if (val <= 0 && (!GameWorld.isFlagSet(0) || (units[i].startCount - val) / 5 <= 0)) {
						int slot = units[i].slot;
						GameWorld.removeItem(0, slot);
						for (int k = 0; k < units.length; k++) {
							if (units[k].slot > slot) {
								units[k].slot--;
							}
						}
					} else {
						val += (GameWorld.isFlagSet(0) ? (units[i].startCount - val) / 5 : 0);
						GameWorld.setSlotCount(0, units[i].slot, val);
					}

					player[playerNum * 2] = (byte) units[i].kind;
					player[playerNum * 2 + 1] = (byte) (units[i].startCount - val);
					playerNum++;
				} else {
					enemy[enemyNum * 2] = (byte) units[i].kind;
					enemy[enemyNum * 2 + 1] = (byte) (units[i].startCount - units[i].count);
					enemyNum++;
					// Accumulate total experience
					reward += units[i].startCount * getHitPoints(units[i].kind) * getExpFactor(units[i].kind) / 6;
				}

			}
		}

		// Condense entries
		byte[] temp = new byte[player.length];
		byte[] set = new byte[enemy.length];
		int index = 0;
		// Merges entries of the same kind into the first occurrence and zeroes the rest. Pairs
		// with a zero count are dropped. Counts are bytes, so totals above 127 wrap.
		for (int i = 0; i < player.length / 2 - 1; i++) {
			for (int k = i + 1; k < player.length / 2; k++) {
				if (player[i * 2] == player[k * 2]) {
					player[i * 2 + 1] += player[k * 2 + 1];
					player[k * 2 + 1] = 0;
				}
			}
			if (player[i * 2 + 1] != 0) {
				temp[index * 2] = player[i * 2];
				temp[index * 2 + 1] = player[i * 2 + 1];
				index++;
			}
		}
		int index2 = 0;
		for (int i = 0; i < enemy.length / 2 - 1; i++) {
			for (int k = i + 1; k < enemy.length / 2; k++) {
				if (enemy[i * 2] == enemy[k * 2]) {
					enemy[i * 2 + 1] += enemy[k * 2 + 1];
					enemy[k * 2 + 1] = 0;
				}
			}
			if (enemy[i * 2 + 1] != 0) {
				set[index2 * 2] = enemy[i * 2];
				set[index2 * 2 + 1] = enemy[i * 2 + 1];
				index2++;
			}
		}
		player = temp;
		enemy = set;
		if (index > 0) {
			player = GameUtil.resize(player, 2 * index);
		} else {
			player = null;
		}
		if (index2 > 0) {
			enemy = GameUtil.resize(enemy, 2 * index2);
		} else {
			enemy = null;
		}

		// Cache the results
		GameUtil.textCodes = GameUtil.startText(513);
		if (player != null) {
			GameUtil.textCodes = GameUtil.appendCode(GameUtil.textCodes, -1, (byte) -2);
			for (int i = 0; i < player.length / 2; i++) {
				byte kind = player[2 * i];
				byte num = player[2 * i + 1];
				GameUtil.textCodes = GameUtil.appendCode(GameUtil.textCodes, getNameText(kind), (byte) -1);
				GameUtil.textCodes = GameUtil.appendCode(GameUtil.textCodes, 497, (byte) -1);
				GameUtil.textCodes = GameUtil.spliceShorts(GameUtil.textCodes, GameUtil.toTextCodes(num + ""), GameUtil.textCodes.length, 1, 0);
				GameUtil.textCodes = GameUtil.appendCode(GameUtil.textCodes, -1, (byte) -2);
			}
		} else {
			GameUtil.textCodes = GameUtil.appendCode(GameUtil.textCodes, 71, (byte) -2);
		}
		if (enemy != null) {
			GameUtil.textCodes = GameUtil.appendCode(GameUtil.textCodes, 514, (byte) -2);
			for (int i = 0; i < enemy.length / 2; i++) {
				byte kind = enemy[2 * i];
				byte num = enemy[2 * i + 1];
				GameUtil.textCodes = GameUtil.appendCode(GameUtil.textCodes, getNameText(kind), (byte) -1);
				GameUtil.textCodes = GameUtil.appendCode(GameUtil.textCodes, 497, (byte) -1);
				GameUtil.textCodes = GameUtil.spliceShorts(GameUtil.textCodes, GameUtil.toTextCodes(num + ""), GameUtil.textCodes.length, 1, 0);
				if (i < enemy.length / 2 - 1) {
					GameUtil.textCodes = GameUtil.appendCode(GameUtil.textCodes, -1, (byte) -2);
				}
			}
		}
		return reward;
	}

	// Returns false if any unit on a neighboring tile belongs to the
	// other side
	private static boolean hasOnlyAllies(Actor unit) {
		int col = unit.tileX;
		int row = unit.tileY;

		// Collect the units on the neighboring tiles
		byte[] temp = new byte[20];
		int num = 0;
		// The neighbor offsets depend on the row, because odd rows are shifted half a tile.
		byte[] deltas = GameUtil.neighborOffsets(row, 1);
		for (int i = 0; i < deltas.length / 2; i++) {
			int val;
			if ((val = GameWorld.findEntity(units, col + deltas[2 * i], row + deltas[2 * i + 1])) != -1) {
				temp[num] = (byte) val;
				num++;
			}
		}

		// Collate results and trim array
		byte[] nums = (num > 0 ? GameUtil.resize(temp, num) : null);

		// Look through and see if they are all on the same side
		if (nums != null) {
			for (int i = 0; i < nums.length; i++) {
				if (unit.active != units[nums[i]].active) { return false; }
			}
			return true;
		}
		return true;
	}

	public static final void addEffect(int x, int y, int side, int value) {
		if (GameUtil.effectQueue == null) {
			GameUtil.effectQueue = new short[1];
		}
		// Each floating number takes 5 shorts: x centred on the tile, y, a frame countdown of 15,
		// a colour side, and the value.
		short[] entry = { (short) (x + tileWidth / 2), (short) y, 15, (short) side, (short) value };
		GameUtil.effectQueue = GameUtil.spliceShorts(GameUtil.effectQueue, entry, GameUtil.effectQueue.length, 0, 1);
	}

	// Render the battle screen
	public static final void paint(Graphics show) {
		// Paint during auto mode
		if (autoPlay) {
			GameUtil.drawAutoBattle(show);
			GameUtil.needsRedraw = false;
			return;
		}

		// Render the background
		GameUtil.drawBackground(show, GameUtil.mapClip);

		// Show all player and enemy units
		if (units != null) {
			// Paint the characters
			for (int i = 0; i < units.length; i++) {
				if (units[i].enabled || units[i].state != 0) {
					units[i].draw(show, GameUtil.boardOffsetX + tileWidth / 2, GameUtil.boardOffsetY + 2 * tileHeight / 3, GameUtil.mapClip);
				}
			}

			// Select highlighted square
			if (!units[activeUnit].moving && units[activeUnit].active) {
				drawTile(show, tileX(GameUtil.cursorCol, GameUtil.cursorRow) + GameUtil.boardOffsetX, tileY(GameUtil.cursorRow) + GameUtil.boardOffsetY, 1, GameUtil.mapClip);
				GameUtil.drawFrame(show, 10 + GameUtil.effectQueue[0], tileX(GameUtil.cursorCol, GameUtil.cursorRow) + GameUtil.boardOffsetX + tileWidth / 2, tileY(GameUtil.cursorRow) + GameUtil.boardOffsetY + tileHeight / 2, Graphics.HCENTER | Graphics.VCENTER, GameUtil.mapClip, false);
			}
		}

		// Draw the selection, even if not on screen
		int type = phase & 0xf;
		if (type > 1) {
			int item = phase >> 8;
			boolean outline = (type != 2);
			if (GameUtil.route != null && GameUtil.route.length >= 1) {
				int action = GameWorld.getItemTarget(item);
				short iconNum = GameWorld.getItemIcon(item);
				for (int i = 0; i < (GameUtil.route.length / 2); i++) {
					byte col = GameUtil.route[i * 2];
					byte row = GameUtil.route[i * 2 + 1];
					// Don't bother if only one square
					if ((GameUtil.route.length / 2) > 1) {
						drawTile(show, tileX(col, row) + GameUtil.boardOffsetX, tileY(row) + GameUtil.boardOffsetY, 3, GameUtil.mapClip);
					}
					if (outline) {
						if (action < 5 || (action == 5 && GameWorld.findEntity(units, col, row) != -1) || (action == 6 && i == ((GameUtil.route.length / 2) - 1))) {
							GameUtil.drawAnimated(show, iconNum, tileX(col, row) + GameUtil.boardOffsetX + tileWidth / 2, tileY(row) + GameUtil.boardOffsetY + tileHeight, phaseStart, false, GameUtil.mapClip);
						}
					}
				}
				if (outline && action > 6) {
					GameUtil.drawAnimated(show, iconNum, 120, 160, phaseStart, false, GameUtil.mapClip);
				}
			}
		}

		// Display floating text
		if (GameUtil.textCodes != null) {
			// Text shows for 1.5 s and is only cleared while the battle is in its normal state.
			if ((System.currentTimeMillis() - GameUtil.messageTime) < 1500L) {
				GameUtil.drawMessage(show, GameUtil.textCodes, GameUtil.layoutTable, 1, GameUtil.mapClip, 0);
			} else if (GameUtil.gameState == -1) {
				GameUtil.textCodes = null;
			}
		}

		// Render floating text
		if (GameUtil.effectQueue != null && GameUtil.gameState == -1) {
			for (int i = 0; i < GameUtil.effectQueue.length / 5; i++) {
				// Actual values
				short x = GameUtil.effectQueue[1 + i * 5];
				short y = GameUtil.effectQueue[1 + i * 5 + 1];
				short countdown = GameUtil.effectQueue[1 + i * 5 + 2];
				short side = GameUtil.effectQueue[1 + i * 5 + 3];
				short value = GameUtil.effectQueue[1 + i * 5 + 4];

				// Display the value in the colour of its side
				GameUtil.drawText(show, GameUtil.toTextCodes("" + value), x, y - 2 * (15 - countdown), 5, GameUtil.mapClip, side);
				countdown--;
				if (countdown == 0) {
					GameUtil.effectQueue = GameUtil.spliceShorts(GameUtil.effectQueue, new short[0], 1 + i * 5, 1, 5);
					i--;
				} else {
					GameUtil.effectQueue[1 + i * 5 + 2] = countdown;
				}
			}
		}

		// Add the HUD and the soft-key labels
		if (GameUtil.needsRedraw) {
			GameUtil.drawFrame(show, 326, 0, 0, false, GameUtil.fullClip);
			GameUtil.drawCaption(show, 528, -1, -1);
			GameUtil.needsRedraw = false;
		} else {
			GameUtil.drawFrame(show, 326, 0, 0, false, GameUtil.mapClip);
		}
		GameUtil.drawHud(show, (phase != 0 ? 24 : -1), 23);
	}

	// Find the x offset relative to the level
	public static int tileX(int col, int row) {
		// Upper left starts at column zero
		return col * tileWidth + (row % 2 == 0 ? 0 : tileWidth / 2);
	}

	// Find the relative y offset on drawing
	public static int tileY(int row) {
		// Rows are spaced at three quarters of the tile height. Example: with tileHeight 32, row 0
		// starts at 50 + 24 = 74.
		return 50 + (row + 1) * (tileHeight / 2 + tileHeight / 4);
	}

	// Draw a board tile overlay
	private static void drawTile(Graphics show, int x, int y, int num, int[] clip) {
		GameUtil.drawFrame(show, num + 26, x, y, 0, clip, false);
	}

	public static final void checkPendingAction() {
		int result = (phase & 0xf);
		if (result == 2) {
			result = GameWorld.getItemTarget(phase >> 8);
			int index = GameWorld.findEntity(units, GameUtil.cursorCol, GameUtil.cursorRow);
			// Avoid bad selections
			if (index == -1 && result < 2) {
				return;
			} else if (result == 0 && units[index].active != units[activeUnit].active) {
				return;
			} else if (result == 1 && units[index].active == units[activeUnit].active) {
				return;
			}
			// Setting bit 0 turns state 2 (choosing) into 3 (apply). update() then fires once the
			// animation at phaseStart finishes.
			phase |= 1;
			phaseStart = GameUtil.tickCount;
			moveLocked = true;
		} else if (!moveLocked) { // Move ground units where possible
			// Icon 1 marks an unreachable tile, so no move is planned for it.
			if (GameUtil.effectQueue[0] != 1 && units[activeUnit].active) {
				moveLocked = planMove(GameUtil.cursorCol, GameUtil.cursorRow);
			}
		}
	}

	// Determines the damage inflicted and displays any visuals
	public static final void resolveAttack(Actor unit, Actor foe, int type) {
		int low = computeDamage(unit, foe, type, 0);
		int high = computeDamage(unit, foe, type, 1);
		// The damage is drawn between the expected and the maximum values.
		int val = low + GameUtil.randomInt(high - low);
		foe.applyDelta(-val);

		if (!autoPlay) {
			addEffect(foe.pixelX, foe.pixelY, (foe.active ? 1 : 0), -val);
		}

		// Play the attack and hit animations
		if (type < 2) {
			unit.setState(2, GameUtil.tickCount);
		}
		foe.setState(3, GameUtil.tickCount);

		// Cure any disabled units
		int index = foe.findEffect(1);
		if (index != -1) {
			foe.removeEffect(index);
		}

		// Apply any auto-effects
		boolean poison = (unit.hasAbility(4) || unit.hasAbility(23)) && GameUtil.randomInt(1) == 1 && !foe.hasAbility(10);
		boolean silence = unit.hasAbility(6) && GameUtil.randomInt(2) == 1;
		boolean disable = unit.hasAbility(5) && GameUtil.randomInt(2) == 1;
		if (disable) {
			foe.addEffect(2, 2);
		}

		if (poison || silence) {
			if (poison) {
				foe.addEffect(0, 1);
			}
			if (silence) {
				foe.addEffect(1, 2);
			}
		} else {
			// Force immediate retaliation if allowed
			if (type == 0 && foe.enabled && foe.canRetaliate) {
				if (foe.findEffect(0) == -1) {
					foe.target = unit;
					foe.canRetaliate = false;
				}
			}
		}

		if (foe.target == null) {
			needsSelect = true;
		}

		// Face the units towards each other
		if (unit.pixelX > foe.pixelX) {
			unit.reversed = true;
			foe.reversed = false;
		} else if (unit.pixelX < foe.pixelX) {
			unit.reversed = false;
			foe.reversed = true;
		}
	}

	private static int computeDamage(Actor source, Actor target, int type, int highest) {
		int count = source.count;
		int damage = (highest != 0 ? source.maxDamage : source.minDamage);
		int value = count * damage;
		int attack = (type <= 1 ? source.attack : source.rangedAttack);
		if (source.findEffect(2) != -1) {
			// Halving keeps the larger half. Example: 7 becomes 4.
			attack = attack - attack / 2;
		}
		int defence = (type <= 1 ? target.defence : target.rangedDefence);
		if (target.findEffect(2) != -1) {
			defence = defence - defence / 2;
		}

		// Calculate category modifications
		// 100 is no modifier, less/more is percent
		int percent = 100 + (GameUtil.abs(attack - defence) * 5);
		percent = GameUtil.min(300, GameUtil.max(10, percent));
		if (attack > defence) {
			value = (value * percent / 100);
		} else {
			value = (value * 100 / percent);
		}
		// Half damage for types 1 and 3
		if (type == 1 || type == 3) {
			// The result is never reduced below 1 here, but later immunity rules can still set it
			// to 0.
			value = GameUtil.max(1, value / 2);
		}
		// Apply unconditional affinities
		switch (source.affinity) {
		case 0:
			if (target.hasAbility(19)) {
				value = GameUtil.max(1, value / 2);
			}
			break;

		case 1:
			if (target.hasAbility(16)) {
				value += value / 2;
			}
			if (target.hasAbility(8)) {
				value = GameUtil.max(1, value / 2);
			}
			break;

		case 2:
			if (target.hasAbility(12)) {
				value = 0;
			}
			break;

		case 3:
			if (target.hasAbility(13)) {
				value += value / 2;
			}
			break;
		case 4:
			if (target.hasAbility(11)) {
				value = 0;
			}
			break;
		}
		if (source.active) {
			// Apply any other special enchancements
			if (type < 2 && GameWorld.isFlagSet(6)) {
				value += value / 5;
			}
			if (type >= 2 && GameWorld.isFlagSet(7)) {
				value += value / 5;
			}
		}
		// Remove effects
		if ((target.findEffect(7) != -1) && type >= 2) {
			value = 0;
		}
		int n = target.findEffect(11);
		if (n != -1 && type >= 2) {
			// Reduce by 5 percent per effect level
			value -= (value * (target.getEffectValue(n) * 5) / 100);
		}
		return value;
	}

	// Determine the next active unit
	private static void selectNextActive() {
		int best = -100;
		int[] tied = new int[0];
		for (int i = 0; i < units.length; i++) {
			// Candidates are units that have not acted this round, are enabled, are not the
			// current unit, and lack effects 0 and 1. The highest initiative wins, and ties are
			// collected.
			if (units[i].canAct && units[i].enabled && i != activeUnit && units[i].findEffect(0) == -1 && units[i].findEffect(1) == -1) {
				if (units[i].initiative > best) {
					tied = new int[] { i };
					best = units[i].initiative;
				} else if (units[i].initiative == best) {
					tied = GameUtil.resize(tied, tied.length + 1);
					tied[tied.length - 1] = i;
				}
			}
		}

		// Start a new round if no unit is left
		if (best == -100) {
			// A new round refreshes every unit. activeUnit is set to −1 first so the recursive
			// call does not clear a previous unit.
			for (int i = 0; i < units.length; i++) {
				units[i].tick();
				units[i].canAct = true;
				units[i].canRetaliate = true;
				units[i].hasTurn = false;
			}
			activeUnit = -1;
			selectNextActive();
			phase = (GameWorld.getTotalMagic() != 0 || GameWorld.getStat(2) > 0 ? 1 : 0);
			return;
		}

		// Select a random unit that can move
		if (activeUnit != -1) {
			units[activeUnit].hasTurn = false;
			units[activeUnit].canAct = false;
		}
		// Chooses randomly among the tied candidates.
		activeUnit = tied[GameUtil.randomInt(tied.length - 1)];
		units[activeUnit].hasTurn = true;
		units[activeUnit].moving = false;
		// Clears the used-this-turn bit but keeps the battle-wide use count.
		units[activeUnit].abilityUses = (units[activeUnit].abilityUses & 0x3);
		drawBoard();
		moveLocked = false;
		turnStartTime = System.currentTimeMillis();
	}

	// Show where the cursor and/or character can(not) move to
	public static final void drawBoard() {
		GameUtil.refreshMap(false); // Draw the back board
		for (int i = 0; i < (markers.length / 3); i++) {
			int x = tileX(markers[i * 3], markers[i * 3 + 1]) + tileWidth / 2;
			int y = tileY(markers[i * 3 + 1]) + tileHeight;
			GameUtil.drawFrame(GameUtil.bufferGraphics, 66 + markers[i * 3 + 2], x, y, Graphics.BOTTOM | Graphics.HCENTER, GameUtil.boardClip, false);
		}

		terrain = buildTerrainMap();

		GameUtil.cursorCol = units[activeUnit].tileX;
		GameUtil.cursorRow = units[activeUnit].tileY;
		// Fills the 7×7 terrain map outward from the active unit's tile.
		GameUtil.fillGrid(terrain, 7, -1, -1, GameUtil.cursorCol, GameUtil.cursorRow, 0, 1);

		if (units[activeUnit].active) {
			int moves = units[activeUnit].moves;
			int reach = units[activeUnit].reach;
			Graphics g = GameUtil.bufferGraphics;
			boolean onlyAllies = hasOnlyAllies(units[activeUnit]);
			for (int y = 0; y < 7; y++) {
				for (int x = 0; x < 7; x++) {
					byte val = -1;
					int spaces = 0;
					// A tile is walkable when its cost is 1..moves. Otherwise it is an attack tile
					// when it lies within reach and no foe is adjacent.
					if ((spaces = (GameUtil.abs(terrain[(x + y * 7)])) - 1) <= 0 || spaces > moves) {
						val = (byte) (spaces > 0 && spaces <= reach && onlyAllies ? 3 : -1);
					} else {
						val = 2;
					}

					if (showGrid) {
						drawTile(g, tileX(x, y), tileY(y), 0, GameUtil.fullClip);
					}
					if (val != -1) {
						drawTile(g, tileX(x, y) + 2, tileY(y) + 2, val, GameUtil.fullClip);
					}
				}
			}
		}
	}

	// Build the occupancy map: markers and allies 0, enemies -100, free 100
	public static byte[] buildTerrainMap() {
		byte[] res = new byte[49];
		for (int i = 0; i < res.length; i++) {
			int x = i % 7;
			int y = i / 7;
			int val = 0;
			// Assign the tiles
			for (int k = 0; k < markers.length / 3; k++) {
				if ((markers[k * 3] == x) && (markers[k * 3 + 1] == y)) {
					val = 0;
					x = -1;
					break;
				}
			}

			// Keep looking for units
			if (x != -1) {
				for (int k = 0; k < units.length; k++) {
					if (units[k].enabled && units[k].tileX == x && units[k].tileY == y) {
						val = (units[k].active != units[activeUnit].active ? -100 : 0);
						x = -1;
						break;
					}
				}
			}
			if (x != -1) {
				val = 100;
			}
			res[i] = (byte) val;
		}

		return res;
	}

	// Distance in steps from the active unit's tile, as drawBoard filled the board
	public static int terrainCost(int col, int row) {
		// The board is 7 columns wide, with tiles stored row by row.
		return GameUtil.abs(terrain[col + row * 7]) - 1;
	}

	// Build the stat rows for a unit kind and prepare its description text
	public static final short[] buildUnitStats(int kind, int count, int[] bonus, int slot) {
		return buildUnitStatsFull(kind, count, bonus, slot, null);
	}

	public static final short[] buildUnitStatsFull(int kind, int count, int[] bonus, int slot, byte[] abilities) {
		if (bonus == null) {
			bonus = new int[4];
		}
		int n = getStateFrame(kind, 0);
		short[] base = getBaseStats(kind);
		short[] rows = new short[22];
		rows[0] = (short) (((getStateFrameMode(kind, 0) != 2 ? n : GameUtil.baseFrame(n))) | 0x2000);
		rows[1] = (short) getNameText(kind);
		rows[2] = (short) count;
		rows[3] = -1;
		// Each row packs the base value in the low 7 bits and the base plus bonus above them.
		// Example: base 5 with bonus 3 gives 5 | 8<<7 = 1029.
		rows[4] = (short) (base[0] | (base[0] + bonus[0]) << 7);
		rows[5] = (short) (base[1] | (base[1] + bonus[1]) << 7);
		rows[6] = -1;
		rows[7] = -1;
		// A bonus only applies when the base value is positive.
		rows[8] = (short) (base[2] | (base[2] + (base[2] <= 0 ? 0 : bonus[2])) << 7);
		rows[9] = (short) ((base[3] | (base[3] + bonus[3]) << 7));
		rows[10] = (short) getReach(kind);
		rows[11] = -1;
		rows[12] = -1;
		rows[13] = base[4];
		rows[14] = base[5];
		rows[15] = (short) getAffinity(kind);
		rows[16] = -1;
		rows[17] = (short) getHitPoints(kind);
		rows[18] = (short) getExpFactor(kind);
		rows[19] = (short) getMoves(kind);
		rows[20] = getInitiative(kind);
		rows[21] = (short) GameUtil.uiState;

		// Format the ability names
		GameUtil.textCodes = GameUtil.startText(531);
		byte[] abilityIds = (abilities != null ? abilities : getAbilities(kind));
		if (abilityIds != null) {
			GameUtil.textCodes = GameUtil.appendCode(GameUtil.textCodes, 532, (byte) -2);
			for (int i = 0; i < abilityIds.length; i++) {
				int v = 22 + abilityIds[i];
				GameUtil.textCodes = GameUtil.appendCode(GameUtil.textCodes, v, (byte) -2);
			}
		}

		GameUtil.textLines = GameUtil.measureText(GameUtil.textCodes, GameUtil.readWidth(GameUtil.layoutTable, slot));
		GameUtil.nameLines = new short[] { (short) GameUtil.textCodes.length };
		GameUtil.textCodes = GameUtil.appendCode(GameUtil.textCodes, getNameText(kind), (byte) -1);
		GameUtil.nameLines = GameUtil.wrapLines(GameUtil.textCodes, GameUtil.nameLines[0], GameUtil.textCodes.length, GameUtil.readWidth(GameUtil.layoutTable, 2));
		return rows;
	}

	// Draw the description text followed by the stat rows
	public static final void drawUnitStats(Graphics show, short[] rows, int slot, int scroll) {
		int[] clip = GameUtil.rectAt(GameUtil.layoutTable, slot);
		int x = clip[2];
		int y = clip[1];
		int colH = (clip[3] - y) / GameUtil.lineHeight();
		GameUtil.scrollPos = GameUtil.drawTextBlock(show, GameUtil.textCodes, GameUtil.textLines, GameUtil.scrollPos, clip, 0, scroll, 0);
		if (GameUtil.scrollPos < (rows.length - 3)) {
			for (int i = 0; i < colH; i++) {
				if ((3 + i + GameUtil.scrollPos) >= rows.length - 1) { break; }
				short num = rows[3 + i + GameUtil.scrollPos];
				// Entry 15 draws a glyph offset from 585 instead of a packed value. Negative
				// entries are skipped.
				if (3 + i + GameUtil.scrollPos == 15) {
					GameUtil.drawGlyph(show, num + 585, x, y + (i) * GameUtil.lineHeight(), 2, clip, 1);
				} else if (num >= 0) {
					GameUtil.drawGlyph(show, GameUtil.statGlyph(num & 0x7F, num >> 7), x, y + i * GameUtil.lineHeight(), 2, clip, 1);
				}
			}
		}
	}

	// Compute all possible targets for the selected action
	private static byte[] computeTargets(int action) {
		int col = GameUtil.cursorCol;
		int row = GameUtil.cursorRow;
		int type = GameWorld.getItemTarget(action);
		int target = -1;

		// First scan for specific target selection
		if ((target = GameWorld.findEntity(units, col, row)) != -1 && ((type == 0 && units[target].active == units[activeUnit].active) || (type == 1 && units[target].active != units[activeUnit].active))) {
			return new byte[] { (byte) col, (byte) row };
		}

		// Iterate through and collect a list of possible target spaces for
		// these damaging effects
		byte[] targets = new byte[100];
		int num = 0;
		if (type != 5 && type != 6) {
			if (type > 1 && type < 5 || type > 6) {
				for (int i = 0; i < units.length; i++) {
					// Types 2 and 7 select allies, type 3 foes, and types 4 and 8 every enabled
					// unit.
					if (units[i].enabled && ((type == 2 || type == 7) && units[i].active == units[activeUnit].active || type == 3 && units[i].active != units[activeUnit].active || type == 4 || type == 8)) {
						targets[num * 2] = (byte) units[i].tileX;
						targets[num * 2 + 1] = (byte) units[i].tileY;
						num++;
					}
				}
				return GameUtil.resize(targets, num * 2);
			}
			return new byte[0];
		}
		// Area around the cursor
		byte[] deltas = GameUtil.neighborOffsets(GameUtil.cursorRow, 1);
		for (int i = 0; i < deltas.length / 2; i++) {
			int ex = col + deltas[i * 2];
			int ey = row + deltas[i * 2 + 1];
			
			// Cached allowed squares
			if (GameUtil.inBounds(ex, ey, 7, 7)) {
				targets[num * 2] = (byte) ex;
				targets[num * 2 + 1] = (byte) ey;
				num++;
			}
		}
		targets[num * 2] = (byte) col;
		targets[num * 2 + 1] = (byte) row;
		return GameUtil.resize(targets, num * 2 + 2);
	}

	// Prepare the description text for an equipment item's stat bonuses
	public static short[] buildEquipStats(int base, int prefix, int slot) {
		short[] deltas = GameWorld.addEquipDeltas(base, prefix);
		GameUtil.textCodes = new short[0];

		// List every stat that the item changes
		int i;
		for (i = 0; i < deltas.length; i++) {
			if (deltas[i] != 0) {
				GameUtil.textCodes = GameUtil.appendCode(GameUtil.textCodes, 567 + i, (byte) -2);
			}
		}

		if ((i = GameWorld.getEquipAbility(prefix)) != -1) {
			GameUtil.textCodes = GameUtil.appendCode(GameUtil.textCodes, 532, (byte) -2);
			GameUtil.textCodes = GameUtil.appendCode(GameUtil.textCodes, (22 + i), (byte) -2);
		}
		if (base == 26) {
			GameUtil.textCodes = GameUtil.appendCode(GameUtil.textCodes, 575, (byte) -2);
		}

		// Break into lines of the slot's width
		GameUtil.textLines = GameUtil.measureText(GameUtil.textCodes, GameUtil.readWidth(GameUtil.layoutTable, slot));
		return deltas;
	}

	public static void drawEquipStats(Graphics show, short[] deltas, int slot, int scroll) {
		GameUtil.scrollPos = GameUtil.drawTextBlock(show, GameUtil.textCodes, GameUtil.textLines, GameUtil.scrollPos, GameUtil.rectAt(GameUtil.layoutTable, slot), 0, scroll, 0);
		// Draw the non-zero value rows
		int xOffset = GameUtil.readX(GameUtil.layoutTable, slot) + GameUtil.readWidth(GameUtil.layoutTable, slot);
		int yOffset = GameUtil.layoutTable[(slot << 2) + 1];
		int n = 1;
		for (int i = 0; i < deltas.length; i++) {
			short value = deltas[i];
			if (value == 0 || n < GameUtil.scrollPos) {
				continue;
			}
			short[] t = (value <= 0 ? new short[0] : GameUtil.startText(496));
			String text = "" + value;
			t = GameUtil.appendCodes(t, GameUtil.toTextCodes(text), (byte) -1);
			// True for i equal to 2 or 3.
			if ((i & (0xFE)) == 2) {
				t = GameUtil.appendCode(t, 498, (byte) -1);
			}
			// Draw the values to the screen
			GameUtil.drawText(show, t, xOffset, yOffset + (n - GameUtil.scrollPos) * GameUtil.lineHeight(), 2, GameUtil.rectAt(GameUtil.layoutTable, slot), 1);
			n++;
		}
	}
}
