package com.dratalin;

import com.game.engine.core.lib.AnimatedSprite;
import com.game.engine.core.lib.AnimationListener;
import com.game.engine.core.lib.BaseCanvas;
import com.game.engine.core.lib.BitmapFont;
import com.game.engine.core.lib.MapObject;
import com.game.engine.core.lib.Registry;
import com.game.engine.core.lib.ResourceManager;
import com.game.engine.core.lib.Screen;
import com.game.engine.core.lib.SpriteObject;
import com.game.engine.core.lib.TileMap;
import com.game.engine.core.lib.Unit;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Main game canvas.
 */
public class ConquerCanvas extends BaseCanvas 
	implements Runnable, AnimationListener {

	private ResourceManager textRenderer = null;
	private Graphics graphics = null;

	private BitmapFont font = null; // active text display font
	private BitmapFont statRenderer = null;
	private TileMap camera = null; // view to the world
	private TileMap map = null; // map object
	private TileMap allyMap = null;
	private Unit hero = null;
	private int lastSelectedId = 0;
	private short[] cursorPos = new short[3];
	private short[][] levelMap = null;

	private int bottomLimit = 0;
	private int activeSide = 0;

	private int[] origin = new int[2];
	// current sprite we've selected for display
	private AnimatedSprite currentSprite = null;
	private AnimatedSprite sprites[];
	private CAMidlet midlet = null;
	private Screen display = null;

	private int state = 0;
	private int subState = 0;
	private int nextState = 0;
	private int nextSubState = 0;
	private int endTileX = 0;
	private int endTileY = 0;
	private boolean animating = false;
	private long lastFrameTime = 0;
	private long deadlineTime = 0;

	private StringBuffer textBuffer = new StringBuffer();
	private StringBuffer lines[] = null;
	private java.util.Vector menuLabels = null;
	private java.util.Vector menuValues = null;

	private int frameCount = 0;
	private int pendingCount = 0;
	// active player units
	private Registry playerUnits = null;
	private Registry enemyUnits = null;
	private Registry neutralUnits = null;
	private Registry activeList = null;
	private Registry pieceSelector = null;
	private Registry effects = null;
	private Registry cache = null;
	private Registry effectList = new Registry();
	private Registry deadList = null;
	private Vector events = null;

	private Vector secondQueue = null;
	private Vector queuedIds = null;
	private Vector currentQueue = null;

	private short currentStage = -1;

	private short firstUnitId = -1;

	private Random random = new Random(System.currentTimeMillis());

	private Registry actionTypes = null;
	private Registry actionModes = null;
	private Registry actionStates = null;
	private Registry actionTargets = null;
	private Registry actionSources = null;
	private Registry actionValues = null;

	private Registry battlePlan = null;

	byte[] buffer = null;

	short damage = 0;

	private int pendingDelta = 0;

	private long deadline = 0;

	private short lastCasterId = 0;

	private short[][] cells = null;

	private Vector effects2 = null;

	private Vector deadUnits = null;

	private int currentIndex = -1;

	private short anchorX = 0;

	private short anchorY = 0;

	private boolean abilityTriggered = false;

	Player player = null;

	private final void animateMove(short[] root, short[] curling) {
		// step direction on each axis
		int[] pos = new int[] {
			root[0] - curling[0] > 0 ? -1 : 1,
				root[1] - curling[1] > 0 ? -1 : 1 };

		int[] current = new int[] {
			root[0], root[1], };

		int rpts = Math.max(
				Math.abs(root[0] - curling[0]),
				Math.abs(root[1] - curling[1]));

		// Takes max(|dx|, |dy|) single-tile steps, moving both axes until each reaches the goal;
		// e.g. from (2,5) to (6,3) it scrolls (3,4), (4,3), (5,3), (6,3), flushing the display
		// after each step.
		for (int fts = 0; fts < rpts; ++fts) {
			if (current[0] != curling[0])
				current[0] += pos[0];
			if (current[1] != curling[1])
				current[1] += pos[1];
			camera.scrollTo(current[0], current[1], 0, 0,
	          display.getWidth(), display.getHeight());
			display.flush();
		}
	}

	private final void updateSelection() {
		if (abilityTriggered) return;
		if (hero.stats[0] == 0) {
			setState(nextState, nextSubState, false);
			return;
		}
		levelMap = computeReachable(hero, cursorPos, 2);
		setState(endTileX, endTileY, false);
	}

	private final void killUnit(Unit unit) {
		// A unit is removed only at 0 or less of stats[16]; any higher value makes this call do
		// nothing.
		if (unit.stats[16] <= 0) {
			// blink the unit before it is removed
			lastFrameTime = System.currentTimeMillis();
			for (int frames = 0; frames < 6; ++frames) { 
				// Busy-waits 200 ms between blink frames, so six frames hold this thread for about
				// 1.2 s with no other work.
				while (lastFrameTime + 200 > System.currentTimeMillis()) {}
				if (unit.shown == true) {
					map.removeObject(unit);
				}
				else
					try {
						map.addObject(unit, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				unit.shown = !unit.shown;
				display.flush();
				lastFrameTime = System.currentTimeMillis();
			}

			// The unit id and its piece id are read before detachUnit, because detachUnit removes
			// the pieceSelector entry they come from.
			short unitId = unit.getId();
			short pieceId = pieceSelector.getValues(unit.getId())[0];
			MapObject scanResult = ((SpriteObject) effects.
					get(unitId));
			allyMap.removeById(scanResult.getId());
			effects.removeItem(unitId);

			cache.add(unit);
			
			detachUnit(unit);
			
			AnimatedSprite deathSprite = (AnimatedSprite) this.textRenderer.
					getResource((short) 193, false);
			deathSprite.setListener((AnimationListener) null);

			MapObject effect = new SpriteObject(deathSprite, 0, 0, true);
			effect.position[0] = unit.position[0];
			effect.position[1] = unit.position[1];
			try {
				map.addObject(effect, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The death sprite is keyed to the dead unit so the unit can be found again from the
			// effect.
			effectList.put(effect.getId(), unit);

			// Triggered skills of kind 2 run only when listCodeOf for the piece isn't 1; kind 1
			// always runs after them.
			if (listCodeOf(pieceId) != 1) {
				deadList.put(effect.getId(), effect);
				applyTriggeredSkills(unit, 2);
			}
			applyTriggeredSkills(unit, 1);
		}
	}
	
	private final void detachUnit(Unit unit) {
		Vector roster = null;
		Registry selector = null;

		// The roster and registry come from classifyAt on the unit's position; any value other
		// than 1, 2 or 4 leaves both null, and the removal calls below then fail.
		switch (classifyAt((byte) unit.position[0], (byte) 
			unit.position[1])) {
		case 1:
			roster = events;
			selector = playerUnits;
			break;
		case 2:
			roster = secondQueue;
			selector = enemyUnits;
			break;
		case 4:
			roster = queuedIds;
			selector = neutralUnits;
			break;
		default:
			break;
		}

		// When a unit with stats[11] of 1 is detached, every unit in activeList with stats[11] of
		// 2 is detached too.
		if (unit.stats[11] == 1) {
			Unit pickedUnit = null;
			
			for (short x = 0; x < activeList.count; ++x) {
				pickedUnit = (Unit) 
					activeList.items[x];
				if (pickedUnit.stats[11] == 2) {
					detachUnit(pickedUnit);
				}
			}
		}
		
		// Effects this piece casts and effects aimed at it are reverted before they are removed,
		// so their stat changes are undone first.
		short[] trix = actionSources.keysWithValue(
				pieceSelector.getValues(unit.getId())[0]);
		if (trix != null) {
			for (int x = 0; x < trix.length; ++x) {
				revertEffect(trix[x]);
				removeEffect(trix[x]);
			}
		}
		trix = actionTargets.keysWithValue(
				pieceSelector.getValues(unit.getId())[0]);
		if (trix != null) {
			for (int x = 0; x < trix.length; ++x) {
				revertEffect(trix[x]);
				removeEffect(trix[x]);
			}
		}

		// pieceSelector is cleared last, because every earlier step looks up the piece id through
		// it.
		map.removeObject(unit);
		selector.removeKey(pieceSelector.getValues(unit.getId())[0]);
		if (roster.contains(new Short(pieceSelector.getValues(unit.getId())[0]))){
			roster.removeElement(new Short(pieceSelector.getValues(unit.getId())[0]));
		}
		pieceSelector.removeKey(unit.getId());
	}

	private final void drawSidebar() {
		centerOn(currentSprite.getWidth(),	currentSprite.getHeight());
		currentSprite.draw(graphics, origin[0], origin[1], (byte) 0);
	}

	private final void drawBanner(short messageCode, int align) {
		textBuffer = new StringBuffer(messageCode);
		bottomLimit = display.getWidth();
		activeSide = font.height + 3;

		graphics.setColor(0xFFCC66);

		if (align == 1) {
			graphics.drawLine(0, activeSide, bottomLimit, activeSide);
			graphics.drawLine(0, activeSide + 1, bottomLimit, activeSide + 1);
			activeSide = 0;
		} else {
			// For a bottom banner the two gold lines go just above the strip; for a top banner
			// they go just below it, and the strip starts at 0.
			activeSide = display.getHeight() - activeSide;
			graphics.drawLine(0, activeSide - 1, bottomLimit, activeSide - 1);
			graphics.drawLine(0, activeSide - 2, bottomLimit, activeSide - 2);
		}
		graphics.setColor(0x333366);
		graphics.fillRect(0, activeSide, bottomLimit, font.height + 3);

		// text blinks: shown for the first half of each 1.5 s period
		if (deadlineTime < System.currentTimeMillis())
			deadlineTime = System.currentTimeMillis() + 1500;
		// Within each 1500 ms period the text shows only while more than 750 ms remain, so it is
		// visible for the first half.
		if (deadlineTime - 750 > System.currentTimeMillis()) {
			textRenderer.getText(messageCode, true, textBuffer);
			centerOn(font.charWidth * textBuffer.length(), font.height);
			font.drawText(graphics, textBuffer, origin[0],
					activeSide + 1, font.charWidth * textBuffer.length(),
					font.height, 0, textBuffer.length(), false, 0);
		}
	}

	private final void drawSelectedInfo() {
		if (hero != null) {
			if (lastSelectedId != hero.getId()) {
				if (currentSprite != null)
					currentSprite.release();
				currentSprite = (AnimatedSprite) textRenderer.getResource((short)
						GameTables.unitImageIds[hero.stats[11]], false);
				currentSprite.setListener((AnimationListener) null);
				lastSelectedId = hero.getId();
			}
			
			bottomLimit = currentSprite.getWidth();
			activeSide = display.getHeight() -
					currentSprite.getHeight() + 1;
			currentSprite.draw(graphics, 0, activeSide, (byte) 0);
		}
	}

	private final void drawBar(int x, int y, int wid, int ht, int stat,
			int quotient, int fg, boolean cells) {
		int barEnd = 0;
		graphics.setColor(fg);

		if (cells) {
			if (quotient > 0)
			    barEnd = wid / quotient++;
			--barEnd; // add spacing

			for (int i = 0; i < stat; ++i) {
				graphics.fillRect(x, y, barEnd, ht);
				x += barEnd + 1;
			}
		} else {
			// With quotient 0 the fill width stays 0, so only the outline is drawn.
			if (quotient > 0)
				if (stat == quotient)
					barEnd = wid;
				else
					barEnd = wid * 100 / quotient * stat / 100;
			graphics.drawRect(x, y, wid, ht);
			graphics.fillRect(x, y, barEnd, ht);

		}
	}

	private final void onUnitHover(Unit hub) {
	}

	private final void onUnitRelease(Unit pressed) {
	}

	private final void onTurnEnd() {
	}

	private final void drawDamageFloat() {
		int text = pendingDelta;
		if (System.currentTimeMillis() < deadline) {
			textBuffer = new StringBuffer((new Integer
					(text)).toString());
			if (text > 0)
				textBuffer.insert(0, "+");
			Unit lastSource = getUnitById(lastCasterId);
			if (lastSource == null)
				return;
			short[] focus = lastSource.position;
			int[] nucleus = camera.toScreen(focus[0], focus[1],
					(short) camera.viewOrigin[0], (short) camera.viewOrigin[1]);

			int[] core = new int[2];
			core[0] = nucleus[0];
			core[1] = nucleus[1];
			// center the text horizontally and lift it above the unit
			core[0] -= (textBuffer.length() * statRenderer.charWidth) >> 1;
			core[1] -= 30 + statRenderer.height;

			camera.focusOn(focus[0], focus[1]);
			int[] nocusrohh = new int[2];
			nocusrohh[0] = nucleus[0];
			nocusrohh[1] = nucleus[1];

			int[] map = lastSource.screenPos;

			// Shifts by the unit's own screenPos compared with the position computed before
			// focusOn, so the float follows where the unit is actually drawn.
			core[0] += map[0] - nocusrohh[0];
			core[1] += map[1] - nocusrohh[1];
			statRenderer.drawText(graphics, textBuffer, core[0], core[1],
					textBuffer.length() * statRenderer.charWidth,
							statRenderer.height, 0, textBuffer.length(), false, 0);

		} else {
			// Once the deadline has passed, the shown delta resets to 0.
			pendingDelta = 0;
		}
	}

	private final void drawHealthBar(short unitId) {
		// m is a quarter of the tile height; the bar spans the tile height less two margins of m,
		// starting m pixels in.
		int m = map.tileHeight >> 2;

		MapObject unit = getUnitById(unitId);
		short[] gpx = unit.position;
		int[] gps = camera.toScreen(gpx[0], gpx[1],
				(short) camera.viewOrigin[0], (short) camera.viewOrigin[1]);

		gps[0] -= map.tileWidth;
		gps[1] -= map.tileHeight;

		short hp = getUnitById(unitId).stats[16];
		short hpm = getUnitById(unitId).stats[24];

		int mpBarSize = map.tileHeight - (m << 1);
		// e.g. a 24-pixel bar with hpm 40 and hp 10: 24*100/40 = 60, then 60*10/100 = 6 pixels; an
		// hpm of 0 throws ArithmeticException.
		int barEnd = mpBarSize * 100 / hpm * hp / 100;

		gps[0] += m;

		// units under effect type 4 or 24 get a different bar color
		short[] targets = actionSources.keysWithValue(unitId);
		boolean isYellow = false;

		if (targets != null) {
			for (int tx = targets.length; --tx >= 0;) {
				if (actionTypes.getValues(targets[tx])[0] == 4) {
					isYellow = true;
				}
				if (actionTypes.getValues(targets[tx])[0] == 24) {
					isYellow = true;
				}
			}
		}
		if (isYellow)
			graphics.setColor(0x00CC00);
		else
			graphics.setColor(0xCC0000);

		graphics.drawLine(gps[0], gps[1], gps[0] + barEnd, gps[1]);

		// draw outline to make healthbar clearer
		graphics.setColor(0);
		graphics.drawRect(gps[0] - 1, gps[1] - 1, mpBarSize + 1,2);

	}

	// draws the health bars of the other living units on the same tile
	private void drawNearbyHealthBars(Unit unit) {
		if (unit == null)
			return;
		short[] grid = null;
		for (int k = 0; k < pieceSelector.count; ++k) {
			Unit hub = getUnitById(
					pieceSelector.entries[k][0]);
			if (hub == null) continue;
			if (hub.getId() == unit.getId())
				continue;
			grid = hub.position;
			if (samePosition(unit.position, grid)) {
				// Only units with stats[16] above zero get a bar drawn.
				if (hub.stats[16] > 0)
					drawHealthBar(pieceSelector.entries[k][0]);
			}
		}
	}

	private void addBlankMessage() {
		StringBuffer accumulator = new StringBuffer();
		textRenderer.getText((short) 6, false, accumulator);
		menuLabels.addElement(accumulator);
		menuValues.addElement(new Integer(-3));
		// lines is rebuilt from menuLabels so it matches the menu after the blank entry with value
		// -3 is appended.
		lines = new StringBuffer[menuLabels.size()];
		for (int i = menuLabels.size(); --i >=
			0;)
			lines[i] =  (StringBuffer) 
				menuLabels.elementAt(i);
	}

	private final void resetTurnQueues() {
		int xsize = 0;

		if (deadList.count > 0) {
			xsize = deadList.count;

			SpriteObject deadUnit;
			// Walks backward because removeItem shortens deadList while the loop runs.
			while (--xsize >= 0) {
				deadUnit = (SpriteObject) deadList.items[xsize];
				map.removeObject(deadUnit);
				deadList.removeItem(deadUnit.getId());
				deadUnit.dispose();
			}
		}

		xsize = playerUnits.count;

		for (int k = 0; k < xsize; ++k) {
			prepareUnit((Unit) 
				playerUnits.items[k]);
		}

		xsize = enemyUnits.count;

		for (int k = 0; k < xsize; ++k) {
			prepareUnit((Unit) 
				enemyUnits.items[k]);
		}

		xsize = neutralUnits.count;

		for (int k = 0; k < xsize; ++k) {
			prepareUnit((Unit) 
				neutralUnits.items[k]);
		}

		short[] enemies = enemyUnits.keys;
		short[] neutrals = neutralUnits.keys;
		Vector eset = new Vector();
		Vector nset = new Vector();
		int k = 0;
		for (k = 0; k < enemyUnits.count; ++k) {

			eset.addElement(new Short(enemies[k]));
		}
		for (k = 0; k < neutralUnits.count; ++k) {
			nset.addElement(new Short(neutrals[k]));
		}

		k = 0;

		events = null;
		events = new Vector();

		for (k = 0; k < playerUnits.count; ++k) {
			events.addElement(new Short(playerUnits.keys[k]));
		}

		if (events.size() > 0) {
			// firstUnitId keeps the first player unit queued for this turn; it is left unchanged
			// when there are no player units.
			firstUnitId = ((Short) events.elementAt(0)).shortValue();
		}

		currentStage = -1;


		// the other two sides act in random order
		secondQueue = new Vector();
		queuedIds = new Vector();
		while (eset.size() > 0) {
			// Picks and removes one random element at a time, so each queue is a random order of
			// its whole set; Math.abs keeps the negative remainders of nextInt in range.
			k = Math.abs(random.nextInt() % eset.size());
			secondQueue.addElement(eset.elementAt(k));
			eset.removeElementAt(k);
		}

		while (nset.size() > 0) {
			k = Math.abs(random.nextInt() % nset.size());
			queuedIds.addElement(nset.elementAt(k));
			nset.removeElementAt(k);
		}

		currentQueue = null;
		activeList = null;
		state = 14;
		subState = 1;
	}

	private final void prepareUnit(Unit unit) {
		// Each turn stats[0] is set back to stats[23]; after that, stats[17] heals and stats[22]
		// restores stamina when they are positive.
		unit.stats[0] = unit.stats[23];

		if (unit.stats[17] > 0)
			applyHeal(unit, unit.stats[17]);
		if (unit.stats[22] > 0) {
			restoreStamina(unit, unit.stats[22]);
		}
	}

	private final boolean hasNoPendingUnits() {
		return (events.isEmpty() && secondQueue.isEmpty() &&
			queuedIds.isEmpty()) ?
				true : false;
	}

	private final void resetPhase() {
		state = 14;
		subState = 0;
	}

	private final void applyAbility(short ofSkill) {
		int newHp = -1;

		switch (actionTypes.getValues(ofSkill)[0]) {
		case 3: {
			Vector deleted;
			Registry of;
			short[] newpos = null;
			short[] oldpos = null;
			short targetId = actionTargets.getValues(ofSkill)[0];
			MapObject target = (Unit) activeList.get(targetId);
			newpos = new short[2];
			oldpos = new short[2];
			oldpos[0] = target.position[0];
			oldpos[1] = target.position[1];
			targetId = actionSources.getValues(ofSkill)[0];
			MapObject source = (Unit) activeList.get(targetId);
			newpos[0] = source.position[0];
			newpos[1] = source.position[1];
			// If the source isn't on the target's tile, the effect's state becomes 1 and the
			// source leaves the map, playerUnits and the player event queue.
			if (!samePosition(newpos, oldpos)) {
				actionStates.removeKey(ofSkill);
				actionStates.putValue(ofSkill, (short) 1);
				deleted = events;
				of = playerUnits;
				map.removeObject(source);
				of.removeKey(pieceSelector.
					getValues(source.getId())[0]);
				if (deleted.contains(new Short(pieceSelector.
					getValues(source.getId())[0]))) {
					deleted.removeElement(new Short(pieceSelector.
							getValues(source.getId())[0]));
				}
			}
			break;
		}
		case 4: {
			int dm = 0;
			short targetId = actionSources.getValues(ofSkill)[0];
			selectListFor(targetId);
			Unit hub = (Unit) 
				activeList.get(targetId);
			if (actionValues.getValues(ofSkill) != null)  {
				damage = actionValues.getValues(
					ofSkill)[0];
			}
			else 
				damage = 0;
			// Mode 2 halves the stored value and mode 1 uses it as is; any other mode deals 0.
			if (actionModes.getValues(ofSkill)[0] == 2){
				dm = damage/2;
			}
			else if (actionModes.getValues(ofSkill)[0] == 1){
				dm = damage;
			}

			if (hub != null) {
				applyDamage(getUnitById(actionTargets.
					getValues(ofSkill)[0]), hub,
					dm);
			}
			break;
		}
		case 8: {
			short damage = GameTables.skillParams[8][7];
			short targetId = actionSources.getValues(ofSkill)[0];
			selectListFor(targetId);
			if (activeList != null) {
				Unit hub = getUnitById(targetId);
				applyDamage(getUnitById(actionTargets.
					getValues(ofSkill)[0]), hub, damage);
			}
			break;
		}
		case 11: {
			short damage = GameTables.skillParams[11][7];
			short targetId = actionSources.getValues(ofSkill)[0];
			short stageId = actionSources.getValues(ofSkill)[0];
			selectListFor(stageId);
			Unit hub = getUnitById(stageId);
			short[] values = actionValues.getValues(ofSkill);
			// Scales each stored value up by a percentage, e.g. 20 with a table value of 50
			// becomes 20 + 50*20/100 = 30; revertEffect case 11 restores the stored values.
			newHp = values[0] + damage * values[0] / 100;
			hub.stats[8] = (short) newHp;
			newHp = values[1] + damage * values[1] / 100;
			hub.stats[7] = (short) newHp;
			break;
		}
		case 14: {
			Unit caster = getUnitById
				(actionSources.getValues(ofSkill)[0]);
			int delta = caster.stats[24] *
				GameTables.skillParams[14][7] / 100;
			applyHeal(caster, delta);
			break;
		}
		case 21: {
			Unit hub = getUnitById
				(actionSources.getValues(ofSkill)[0]);
			short damage = GameTables.skillParams[21][7];
			hub.stats[26] += damage;
			break;
		}
		case 24: {
			int dm = 0;
			short targetId = actionSources.getValues(ofSkill)[0];
			selectListFor(targetId);
			Unit hub = getUnitById(targetId);
			if (actionValues.getValues(ofSkill) != null) {
				damage = actionValues.getValues(ofSkill)[0];
			}
			else 
				damage = 0;
			if (actionModes.
				getValues(ofSkill)[0] == 2){
					dm = damage/2;
				}
			else if (actionModes.
				getValues(ofSkill)[0] == 1){
					dm = damage;
				}

			if (hub != null) {
				applyDamage(getUnitById(actionTargets.getValues(ofSkill)[0]),
				hub, dm);
			}
			break;
		}
		case 26: {
			short damage = GameTables.skillParams[26][7];
			applyDamage(null, hero, damage);
			break;
		}
		case 27: {
			short delta2 = GameTables.skillParams[27][7];
			applyHeal(hero, delta2);
			// Once the hero is off terrain code 4, this effect is replaced by a type 26 effect on
			// the hero's piece.
			if (map.terrain[((MapObject) hero).position[1]][((MapObject) hero).position[0]] !=
				4) {
				removeEffect(ofSkill);
				addEffect(26, (short) -1,
					pieceSelector.getValues(hero.getId())
					[0], null);
			}
			break;
		}
		default:
			break;
		}
	}

	private final void processUnitEffects(Unit unit) {
		short pid = pieceSelector.
			getValues(unit.getId())[0];
		short[] trix = actionSources.keysWithValue(pid);

		if (trix != null) {
			for (int x = trix.length; --x >= 0;) {
				short tid = trix[x];
				// Stops once this unit has lost its piece entry, since applying an effect can
				// detach it.
				if (pieceSelector.getValues(unit.
					getId()) == null)
					break;
				// If the mode value is still above the state value, the mode is lowered to that
				// difference and the effect applies again; otherwise the effect is reverted and
				// removed.
				int turnsLeft =  actionModes.
					getValues(tid)[0] - actionStates.
					getValues(tid)[0] ;
				if (turnsLeft > 0) {
					actionModes.removeKey(tid);
					actionModes.putValue(tid, (short)
						turnsLeft);
					applyAbility((short) tid);
				}
				else {
					revertEffect(tid);
					removeEffect(tid);
				}
			}
		}

	}

	// undoes the stat changes of an effect that has ended
	private final void revertEffect(short active) {
		switch (actionTypes.getValues(active)[0]) {
		case 1: {
			Unit hub = getUnitById(
				actionSources.getValues(active)[0]);
			hub.stats[26] -=
				GameTables.skillParams[1][7];
			hub.stats[5] -=
				GameTables.skillParams[1][7];
			break;
		}
		case 11: {
			Unit hub = getUnitById(
				actionSources.getValues(active)[0]);
			short[] items = actionValues.getValues(active);
			hub.stats[8] = items[0];
			hub.stats[7] = items[1];
			break;
		}
		case 13: {
			Unit hub = getUnitById
				(actionSources.getValues(active)[0]);
			// Sets stats[23] back to the stored value and restores that much stamina.
			hub.stats[23] =
				actionValues.getValues(active)[0];
			restoreStamina(hub, actionValues.
				getValues(active)[0]);
			break;
		}
		case 18: {
			Unit hub = getUnitById
				(actionSources.getValues(active)[0]);
			short mod;
			if (actionValues.getValues(active) != null)
				mod = actionValues.getValues(active)[0];
			else
				mod = 0;
			hub.stats[26] -= mod;
			break;
		}
		case 19:
			// Case 19 sets stats[26] to the table value instead of subtracting from it.
			getUnitById(actionSources.getValues(active)[0]).stats[26] =
				GameTables.skillParams[19][7];
			break;
		case 21:
			getUnitById(actionSources.getValues(active)[0]).stats[26] -=
				GameTables.skillParams[21][7];
			break;
		case 25: {
			Unit hub = getUnitById
				(actionSources.getValues(active)[0]);
			short mod;
			if (actionValues.getValues(active) != null)
				mod = actionValues.getValues(active)[0];
			else
				mod = 0;
			hub.stats[26] -= mod;
			break;
		}
		default:
			break;
		}
	}

}
