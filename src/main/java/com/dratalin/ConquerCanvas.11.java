package com.dratalin;

import com.mobile.game.engine.core.BaseTextRenderer;
import com.mobile.game.engine.core.Effect;
import com.mobile.game.engine.core.GameScreen;
import com.mobile.game.engine.core.ImageSource;
import com.mobile.game.engine.core.PackedCoords;
import com.mobile.game.engine.core.ProgressListener;
import com.mobile.game.engine.core.ResourceManager;
import com.mobile.game.engine.core.Sprite;
import com.mobile.game.engine.core.TileGraph;
import com.mobile.game.engine.core.TileMap;
import com.mobile.game.engine.core.Unit;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class ConquerCanvas extends GameScreen
		implements Runnable, ProgressListener {

	private ResourceManager textRenderer = null;
	private Graphics graphics = null;
	private BaseTextRenderer font2 = null;
	private TileMap camera = null;
	private TileMap map = null;
	private TileMap allyMap = null;
	private Unit hero = null;
	private int lastSelectedId = 0;

	private short[] cursorPos = new short[3];
	Sprite[] sprites2 = null;
	Sprite[] icons = null;
	private short[][] levelMap = (short[][]) null;
	private int activeSide = 0;

	private int[] origin = new int[2];

	short lineHeight = 0;

	private Sprite[] menuSprites;

	private int state = 0;
	private int subState = 0;
	private boolean animating = false;

	private StringBuffer[][] labelPairs = (StringBuffer[][]) null;
	private int frameCount = 0;
	private TileGraph playerUnits = null;

	private TileGraph enemyUnits = null;
	private TileGraph neutralUnits = null;

	private TileGraph activeList = null;

	private TileGraph pieceSelector = null;

	private TileGraph effects = null;

	private Vector events = null;

	private Unit selectedItem = null;
	private TileGraph actionTypes = null;
	private TileGraph actionStates = null;
	private TileGraph actionSources = null;
	private TileGraph ballVelocities = null;
	private TileGraph bottomBalls = null;
	private TileGraph bottomStates = null;
	private TileGraph battlePlan = null;
	private TileGraph flagLayer = null;
	private TileGraph countLayer = null;

	byte[] buffer = null;

	private int currentLine = 0;

	private short[][] cells = (short[][]) null;

	private Vector pending = null;

	private Vector deadUnits = null;

	private short actionCode = 0;

	private short conditionIndex = 0;

	private short gameMode = 0;

	Player music = null;

	private final short[] collectTargets(Unit unit, short kind) {
		Object unitRef = null;
		short[] found = null;
		Object unitRef2 = null;
		Object unitRef3 = null;
		int spare = 0;
		short count = 0;
		int spare2 = 0;
		int spare3 = 0;
		int spare4 = 0;
		short listCode = listCodeOf(
				pieceSelector.getCoords(unit.getId())[0]);
		// Sized for every unit in all three lists, so the fill below can never run past the end
		// even when every unit matches.
		short[] buf = new short[neutralUnits.count + playerUnits.count + enemyUnits.count];
		// Which lists are scanned depends on the unit's own list and on kind: a player unit (code
		// 1) gets players for kind 1 and enemies and neutrals for kind 2; an enemy gets enemies
		// for kind 1 and the rest for kind 2; a neutral gets neutrals for kind 1 and players and
		// enemies for kind 2.
		if (((listCode == 1 && kind == 1)
				|| (listCode == 2 && kind == 2)
				|| (listCode == 4 && kind == 2)) && playerUnits.count > 0) {
			Object[] items = playerUnits.items;
			short idx = (short) playerUnits.count;
			while (true) {
				idx--;
				if (idx < 0) {
					break;
				}
				Unit other = (Unit) items[idx];
				// Player units that isHidden reports are skipped; enemy and neutral units are
				// never checked for it.
				if (other != unit && inSameArea(unit.pos, other.pos)
						&& !isHidden(other)) {
					short slot = count;
					count++;
					buf[slot] = pieceSelector
							.getCoords(other.getId())[0];
				}
			}
		}
		if (((listCode == 1 && kind == 2)
				|| (listCode == 2 && kind == 1)
				|| (listCode == 4 && kind == 2))
				&& enemyUnits.count > 0) {
			Object[] items = enemyUnits.items;
			short idx = (short) enemyUnits.count;
			while (true) {
				idx--;
				if (idx < 0) {
					break;
				}
				PackedCoords other = (Unit) items[idx];
				if (other != unit && inSameArea(unit.pos, other.pos)) {
					short slot = count;
					count++;
					buf[slot] = pieceSelector
							.getCoords(other.getId())[0];
				}
			}
		}
		if (((listCode == 1 && kind == 2)
				|| (listCode == 2 && kind == 2)
				|| (listCode == 4 && kind == 1))
				&& neutralUnits.count > 0) {
			Object[] items = neutralUnits.items;
			short idx = (short) neutralUnits.count;
			while (true) {
				idx--;
				if (idx < 0) {
					break;
				}
				PackedCoords other = (Unit) items[idx];
				if (other != unit && inSameArea(unit.pos, other.pos)) {
					short slot = count;
					count++;
					buf[slot] = pieceSelector
							.getCoords(other.getId())[0];
				}
			}
		}
		// Returns null, not an empty array, when nothing matched; callers must check for null.
		if (buf != null && count > 0) {
			found = new short[count];
			short idx = (short) found.length;
			while (true) {
				idx--;
				if (idx < 0) {
					return found;
				}
				found[idx] = buf[idx];
			}
		}
		return found;
	}

	private static final short toFrameIndex(int i) {
		int index = 0;
		switch (i) {
			case -3:
				index = 212;
				break;
			case -2:
				index = 220;
				break;
			case -1:
				index = 211;
				break;
			case 0:
				index = 211;
				break;
		}
		return (short) index;
	}

	private final void selectListFor(short id) {
		if (playerUnits.get(id) != null) {
			activeList = playerUnits;
		} else if (enemyUnits.get(id) != null) {
			activeList = enemyUnits;
		} else if (neutralUnits.get(id) != null) {
			activeList = neutralUnits;
		}
	}

	// 1 = player list, 2 = enemy list, 4 = neutral list, 0 = none
	private final short listCodeOf(short id) {
		int code = 0;
		if (playerUnits.get(id) != null) {
			code = 1;
		} else if (enemyUnits.get(id) != null) {
			code = 2;
		} else if (neutralUnits.get(id) != null) {
			code = 4;
		}
		return (short) code;
	}

	public static final int evaluateStatus(Unit unit) {
		if (unit.stats[0] >= unit.stats[5]
				&& unit.stats[21] >= unit.stats[6])
			return 1;
		else
			return -3;
	}

	public static final boolean isSkillActive(Unit unit, int skill) {
		boolean active = false;
		switch (skill) {
			case 29:
				active = unit.stats[29] > 0;
				break;
			case 30:
				active = unit.stats[30] > 0;
				break;
			case 31:
				active = unit.stats[31] > 0;
				break;
		}
		return active;
	}

	// Crossing 75, 150 and 300 experience unlocks the three skill slots.
	public final short advanceExperience(Unit unit, int amount,
			boolean silent) {
		short level = unit.stats[11];
		short result = (short) -1;
		short oldXp = unit.stats[33];
		// silent treats the amount as the whole experience total starting from zero, so every
		// threshold up to the amount fires again and no action is queued.
		int newXp = (int) oldXp + amount;
		if (silent) {
			oldXp = (short) 0;
			newXp = amount;
		}
		// Each threshold fires only when crossed in this call; a gain from 70 to 310 fires all
		// three in order, and result ends as the last skill granted.
		if (oldXp < 75 && newXp >= 75) {
			if (GameData.skillIds[level][0] > 0) {
				result = GameData.skillIds[level][0];
				unit.stats[29] = result;
				if (!silent) {
					enqueueAction(8, unit, new Short(result));
				}
				applyLevelBonus(unit, result);
			}
			// stats[19] records how many thresholds are passed, even when the level's skill slot
			// is empty.
			unit.stats[19] = 1;
		}
		if (oldXp < 150 && newXp >= 150) {
			if (GameData.skillIds[level][1] > 0) {
				result = GameData.skillIds[level][1];
				unit.stats[30] = result;
				if (!silent) {
					enqueueAction(8, unit, new Short(result));
				}
				applyLevelBonus(unit, result);
			}
			unit.stats[19] = 2;
		}
		if (oldXp < 300 && newXp >= 300) {
			if (GameData.skillIds[level][2] > 0) {
				result = GameData.skillIds[level][2];
				unit.stats[31] = result;
				if (!silent) {
					enqueueAction(8, unit, new Short(result));
				}
				applyLevelBonus(unit, result);
			}
			unit.stats[19] = 3;
		}
		unit.stats[33] = (short) newXp;
		// computeMinStat runs only when a skill was granted or on a silent rebuild.
		if (result >= 0 || silent) {
			computeMinStat(unit);
		}
		return result;
	}

	private final void applyLevelBonus(Unit unit, short skill) {
		switch (skill) {
			case 1:
				unit.stats[9] = (short) skill;
				break;
			case 4:
				unit.stats[9] = (short) skill;
				break;
			case 24:
				unit.stats[9] = (short) skill;
				break;
			case 28:
				// Skill 28 doubles stats[22] each time it is applied.
				unit.stats[22] += unit.stats[22];
				break;
		}
	}

	public final Unit findTarget(short x, short y) {
		Unit target = (Unit) null;
		Object unitRef = null;
		if (x == 2) {
			target = findBestUnit(target, neutralUnits, y);
		} else if (x == 4) {
			target = findBestUnit(target, enemyUnits, y);
		}
		// The player list is always searched last, so a player unit can replace a neutral or enemy
		// found before it.
		return findBestUnit(target, playerUnits, y);
	}

	public final Unit findBestUnit(Unit best, TileGraph group,
			short mode) {
		int i = 0;
		int i1 = 0;
		int i2 = 0;
		int i3 = 0;
		Object unitRef = null;
		// Visits units from the last index down; on equal midpoints the earlier-seen candidate
		// stays.
		int k = (short) group.count;
		while (--k >= 0) {
			Unit candidate = (Unit) group.items[k];
			if (inSameArea(hero.pos, candidate.pos)
					&& candidate.stats[16] > 0) {
				if (best == null) {
					best = candidate;
					continue;
				}
				// The midpoint is (stats[7] + stats[8]) / 2, since + binds tighter than >>; with
				// 10 and 15 it is 12. Mode 0 keeps the lowest midpoint, any other mode the
				// highest.
				int candMid = candidate.stats[8] + candidate.stats[7]
						>> 1;
				int bestMid = best.stats[8] + best.stats[7] >> 1;
				if (mode == 0) {
					if (bestMid > candMid) {
						best = candidate;
					}
					continue;
				}
				if (bestMid < candMid) {
					best = candidate;
				}
			}
		}
		return best;
	}

	public final Unit findWeakestUnit() {
		Unit weakest = null;
		int k = enemyUnits.count;
		while (--k >= 0) {
			Unit candidate = (Unit) enemyUnits.items[k];
			if (inSameArea(hero.pos, candidate.pos)
					&& candidate.stats[24] - candidate.stats[16] > 0) {
				if (weakest == null) {
					weakest = candidate;
					continue;
				}
				if (candidate.stats[16] < weakest.stats[16]) {
					weakest = candidate;
				}
			}
		}
		return weakest;
	}

	public final boolean tryUseSkill(Unit unit, Unit target,
			short kind, short skillTarget) {
		int i = 0;
		short statIndex = 0;
		for (short slot = 0; slot < 3; slot++) {
			switch (slot) {
				case 0:
					statIndex = unit.stats[29];
					break;
				case 1:
					statIndex = unit.stats[30];
					break;
				case 2:
					statIndex = unit.stats[31];
					break;
			}
			// Slots are tried in order 0, 1, 2 and the first usable one is taken, which sets the
			// cursor on the target and enters state 21.
			if (isSkillActive(unit, statIndex)
					&& GameData.skillIds[kind][slot] > 0
					&& GameData.skillDefs[GameData.skillIds[kind][slot]][11] == skillTarget
					&& canUseSkill(unit, unit.stats[statIndex]) == 1) {
				cursorPos[0] = target.pos[0];
				cursorPos[1] = target.pos[1];
				setState(21, GameData.skillIds[kind][slot], true);
				return true;
			}
		}
		return false;
	}

	public final void moveTowards(Unit unit, Unit target) {
		levelMap = planRoute(unit, target.pos, 2);
		handleTap(target.pos);
		this.selectedItem = target;
		state = 18;
		subState = 3;
	}

	/**
	 * Moves away from the anchor by stats[28] along both axes, on the diagonal opposite the
	 * anchor's quadrant; findFreeTile then adjusts the point. Returns null when there is no
	 * anchor.
	 */
	public final short[] computeRetreatPoint(Unit unit) {
		short[] result = null;
		Object unitRef = null;
		int quadrant = 0;
		PackedCoords anchor = findTarget((short) 2, (short) 1);
		if (anchor != null) {
			if (anchor.pos[0] <= unit.pos[0]
					&& anchor.pos[1] <= unit.pos[1]) {
				quadrant = 1;
			} else if (anchor.pos[0] > unit.pos[0]
					&& anchor.pos[1] <= unit.pos[1]) {
				quadrant = 2;
			} else if (anchor.pos[0] > unit.pos[0]
					&& anchor.pos[1] > unit.pos[1]) {
				quadrant = 3;
			} else if (anchor.pos[0] <= unit.pos[0]
					&& anchor.pos[1] > unit.pos[1]) {
				quadrant = 4;
			}
			short[] point = new short[2];
			switch (quadrant) {
				case 1:
					point[0] = (short) (unit.pos[0] + unit.stats[28]);
					point[1] = (short) (unit.pos[1] - unit.stats[28]);
					break;
				case 2:
					point[0] = (short) (unit.pos[0] + unit.stats[28]);
					point[1] = (short) (unit.pos[1] + unit.stats[28]);
					break;
				case 3:
					point[0] = (short) (unit.pos[0] - unit.stats[28]);
					point[1] = (short) (unit.pos[1] + unit.stats[28]);
					break;
				case 4:
					point[0] = (short) (unit.pos[0] - unit.stats[28]);
					point[1] = (short) (unit.pos[1] - unit.stats[28]);
					break;
			}
			result = findFreeTile(point);
		}
		return result;
	}

	public final boolean isAdjacent(short[] first,
			short[] second) {
		// Manhattan distance of at most 1, so a tile counts as adjacent to itself but diagonals do
		// not.
		return Math.abs(first[0] - second[0])
				+ Math.abs(first[1] - second[1]) <= 1;
	}

	public final void engageEnemy(Unit unit, short kind,
			short power) {
		int i = 0;
		Object unitRef = null;
		Unit enemy = findNearestEnemy(unit);
		if (enemy != null) {
			// Integer math: with stats[24] of 55 the threshold is 16, so stats[16] of 15 counts as
			// below 30 percent.
			int threshold = unit.stats[24] * 30 / 100;
			if (unit.stats[16] < threshold && power > 0) {
				if (!tryUseSkill(unit, enemy, kind, (short) 1)) {
					moveTowards(unit, enemy);
				}
			} else {
				moveTowards(unit, enemy);
			}
		} else {
			subState = 7;
		}
	}

	public final void planTurn(Unit unit, short kind,
			short power, short extra) {
		boolean acted = false;
		boolean actedWeakest = false;
		int i = 0;
		// heroHp is read just before the comparison, so this branch only runs if stats[16] drops
		// between the two reads.
		short heroHp = hero.stats[16];
		if (kind == 3 && hero.stats[16] < heroHp) {
			short[] pair = new short[2];
			Object unitRef = null;
			Object unitRef2 = null;
			short[] freeSpots = collectTargets(hero,
					(short) 2);
			if (freeSpots != null && freeSpots.length > 0) {
				short[] anchorPos = computeRetreatPoint(hero);
				// computeRetreatPoint can return null, which would throw here.
				cursorPos[0] = anchorPos[0];
				cursorPos[1] = anchorPos[1];
				levelMap = planRoute(hero, anchorPos, 1);
				setState(19, 1, true);
			} else {
				short[] targets = collectTargets(hero,
						(short) 1);
				if (targets != null && targets.length > 0) {
					int spare = 0;
					PackedCoords firstTarget = getUnitById(targets[0]);
					pair[0] = firstTarget.pos[0];
					pair[1] = firstTarget.pos[1];
					cursorPos[0] = pair[0];
					cursorPos[1] = pair[1];
					if (isAdjacent(hero.pos, firstTarget.pos)) {
						subState = 7;
					} else {
						short[] steps = findFreeTile(pair);
						levelMap = planRoute(hero, steps, 1);
						setState(19, 1, true);
					}
				} else {
					subState = 7;
				}
			}
		} else {
			int threshold = hero.stats[24] * 30 / 100;
			if (hero.stats[16] < threshold) {
				Unit retreatUnit = findNearestEnemy(unit);
				acted = tryUseSkill(hero, retreatUnit, power,
						(short) 2);
			}
			if (!acted) {
				Unit weakest = findWeakestUnit();
				if (weakest != null) {
					actedWeakest = tryUseSkill(hero, weakest,
							power, (short) 0);
				}
				if (!actedWeakest) {
					Unit nearest = findNearestEnemy(unit);
					if (nearest != null) {
						if (!tryUseSkill(hero, nearest, power,
								(short) 1)) {
							moveTowards(hero, nearest);
						}
					} else {
						subState = 7;
					}
				}
			}
		}
	}

	private boolean isWalkable(int x, int y) {
		if (!inBounds(x, y)) {
			return false;
		}
		// A tile is walkable only when it is in bounds, not marked blocked, holds no unit in slot
		// 1, and any effect in slot 0 is solid.
		if (camera.blocked[y][x] == 1) {
			return false;
		}
		Object[] occupant = map.tileAt((byte) x, (byte) y);
		if (occupant[1] != null) {
			return false;
		}
		if (occupant[0] != null
				&& !((Effect) occupant[0]).solid) {
			return false;
		}
		return true;
	}

	private boolean inBounds(int x, int y) {
		// Rows come from map.tiles and columns from its first row, so all rows are taken to be as
		// long as row 0.
		if (y < 0 || y - map.tiles.length >= 0) {
			return false;
		}
		if (x < 0 || x - map.tiles[0].length >= 0) {
			return false;
		}
		return true;
	}

	private void resetPhaseLists(short phase) {
		short itemId = 0;
		switch (phase) {
			case 1:
				flagLayer = new TileGraph();
				battlePlan = new TileGraph();
				countLayer = new TileGraph();
				itemId = pieceSelector.getCoords(hero.getId())[0];
				break;
			case 2:
				bottomBalls = new TileGraph();
				ballVelocities = new TileGraph();
				bottomStates = new TileGraph();
				itemId = itemIdAt((byte) cursorPos[0], (byte) cursorPos[1]);
				break;
		}
		// hero's coordinates or the cursor's item id select which action sources get the phase.
		if (itemId >= 0) {
			int i = 0;
			short[] ids = actionSources.idsAt(itemId);
			if (ids != null) {
				for (int k = 0; k < ids.length; k++) {
					setItemPhase(actionTypes.getCoords(ids[k])[0], phase);
				}
			}
		}
	}

	private void spawnEffect(Unit unit, short kind) {
		if (kind != 3) {
			short id = unit.getId();
			Object unitRef = null;
			// Any earlier effect for this unit is detached and released before the new one is
			// stored, so each unit has at most one effect.
			if (effects.getCoords(id) != null) {
				Effect old = (Effect) effects.get(id);
				allyMap.detach(old);
				effects.remove(id);
				old.release();
			}
			Effect created = new Effect(menuSprites[kind],
					unit.pos[0], unit.pos[1], true);
			effects.put(id, created);
			try {
				allyMap.schedule(created, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void moveEffect(Unit unit) {
		short id = unit.getId();
		Object unitRef = null;
		if (effects.get(id) != null) {
			PackedCoords eff = (Effect) effects.get(id);
			allyMap.removeById(eff.getId());
			eff.pos[0] = unit.pos[0];
			eff.pos[1] = unit.pos[1];
			try {
				allyMap.schedule(eff, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void removeEffect(Unit unit) {
		short id = unit.getId();
		Object unitRef = null;
		if (effects.get(id) != null) {
			PackedCoords eff = (Effect) effects.get(id);
			allyMap.removeById(eff.getId());
		}
	}

	private void drawTextMenu(int[] xs, int[] ys,
			int selected) {
		int spare = 0;
		boolean wrap = false;
		if (labelPairs.length - 1 > 0) {
			wrap = true;
		}
		drawPanel(xs, ys, false, wrap, wrap, false);
		if (wrap) {
			drawCounterText(currentLine, labelPairs.length, xs, ys);
		}
		int rows;
		// Trailing null rows are trimmed so the box is sized to the last label shown; a page with
		// every row null would run the index down to -1 and throw.
		for (rows = labelPairs[currentLine].length; labelPairs[currentLine][rows
				- 1] == null; rows--) {
		}
		int bottom = lineHeight * rows;
		for (int row = 0; row < rows; row++) {
			if (labelPairs[currentLine][row] != null) {
				centerBox(xs, ys,
						font2.charWidth * labelPairs[currentLine][row].length(),
						bottom);
				font2.drawText(
						graphics, labelPairs[currentLine][row], origin[0],
						origin[1] + row * lineHeight,
						font2.charWidth * labelPairs[currentLine][row].length(),
						font2.height, 0,
						labelPairs[currentLine][row].length(), false, 0);
				if (selected == row) {
					Sprite arrow = icons[1];
					int offsetY = (font2.height >> 1)
							- (icons[1].height() >> 1);
					arrow.draw(
							graphics, origin[0] - 8,
							origin[1] + row * lineHeight + offsetY, (byte) 0);
					arrow.draw(graphics,
							origin[0] + font2.charWidth
									* labelPairs[currentLine][row].length() + 8,
							origin[1] + row * lineHeight + offsetY, (byte) 0);
				}
			}
		}
	}

	private static final void copyStats(Unit source,
			Unit target) {
		int length = source.stats.length;
		// A new array is made each time, so the target never shares the stats array with the
		// source.
		target.stats = new short[length];
		int i = length;
		while (--i >= 0) {
			target.stats[i] = source.stats[i];
		}
	}

	private static final void initStats(ImageSource source,
			Unit unit) {
		int length = source.baseStats.length;
		unit.stats = new short[length];
		int i = length;
		while (--i >= 0) {
			unit.stats[i] = source.baseStats[i];
		}
	}

	// Record: entry count, action code, then level and experience of each player unit.
	private void saveGame() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytes);
		RecordStore store = (RecordStore) null;
		Object unitRef = null;
		int i = 0;
		int i1 = 0;
		Object unitRef2 = null;
		int i2 = -1;
		int i3 = 0;
		int i4 = 0;
		short[] ids = (short[]) null;
		StringBuffer name = (StringBuffer) null;
		switch (gameMode) {
			// gameMode picks the store name; any value other than 1 or 2 leaves name null, and the
			// first name.toString() call throws into the catch below, so nothing is saved.
			case 1:
				name = new StringBuffer("rs1");
				break;
			case 2:
				name = new StringBuffer("rsx");
				break;
		}
		try {
			String[] storeNames = RecordStore.listRecordStores();
			int length = storeNames.length;
			// Any existing store of this name is deleted first, so the new store holds exactly one
			// record, the one added below.
			while (--length >= 0) {
				if (storeNames[length].equals(name.toString())) {
					RecordStore.deleteRecordStore(name.toString());
				}
			}
			if (playerUnits != null && playerUnits.count > 0) {
				i = playerUnits.count;
				ids = playerUnits.ids;
			}
			// The first value is the number of UTF entries that follow it, including the action
			// code: two per player unit plus two, so 3 units give 8.
			dataOut.writeUTF(String.valueOf((short) (i * 2 + 2)));
			dataOut.writeUTF(String.valueOf(actionCode));
			if (playerUnits != null && playerUnits.count > 0) {
				for (int k = 0; k < i; k++) {
					// Only level (stats[18]) and experience (stats[33]) are stored per unit, in
					// playerUnits.ids order, so a loader must read units back in that same order.
					Unit unit = (Unit) playerUnits.get(ids[k]);
					short levelA = unit.stats[18];
					short xpB = unit.stats[33];
					dataOut.writeUTF(String.valueOf(levelA));
					dataOut.writeUTF(String.valueOf(xpB));
				}
			}
			byte[] data = bytes.toByteArray();
			store = RecordStore.openRecordStore(name.toString(), true);
			store.addRecord(data, 0, data.length);
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			try {
				// If openRecordStore was never reached, store is still null here and the close
				// throws into the inner catch, which only prints it.
				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
