package com.dratalin;
import com.engine.mobile.game.core.Backdrop;
import com.engine.mobile.game.core.Board;
import com.engine.mobile.game.core.GameScreen;
import com.engine.mobile.game.core.ImageSource;
import com.engine.mobile.game.core.Piece;
import com.engine.mobile.game.core.ProgressListener;
import com.engine.mobile.game.core.ResourceManager;
import com.engine.mobile.game.core.Sprite;
import com.engine.mobile.game.core.TileGraph;
import com.engine.mobile.game.core.Unit;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.media.Player;

public class ConquerCanvas extends GameScreen 
implements Runnable, ProgressListener {

	
	private ResourceManager textRenderer = null;

	
	private Backdrop backdrop = null;
	
	private Board map = null;

	
	private Board allyMap = null;

	
	private Unit hero = null;
	
	private short[] cursorPos = new short[3];
	
	Sprite[] sprites2 = null; 

	
	private short[][] levelMap = null; 
	private Sprite currentSprite = null;
	
	private Sprite[] sprites;
	private int baseX = 0;
		

	private int nextState = 0;
	private int nextSubState = 0;
	private boolean animating = false;

	private TileGraph itemData = null;

	private int frameCount = 0;
	private int pendingCount = 0;
	
	private TileGraph playerUnits = null;
	private TileGraph enemyUnits = null;
	private TileGraph neutralUnits = null;
	
	private TileGraph pieceSelector = null;
	private TileGraph effects = null;

	private Vector events = null;

	private Vector queuedIds = null;
	private Random random = new Random(System.currentTimeMillis());

	private Vector effectIds = null;
	private TileGraph actionTypes = null;
	private TileGraph actionModes = null;
	private TileGraph actionStates = null;

	private TileGraph actionTargets = null;
	private TileGraph actionSources = null;
	private TileGraph buildMap = null;
	private TileGraph actionValues = null;

	private short tempValue = 0; 

	byte[] buffer = null;
	short activeSlot = 0; 

	private short[][] spawnTable = null; 
	private short[][] levelData = null; 
	private TileGraph triggerTable = null; 
	private short[][] cells = null; 
	private short[][] actions = null; 
	private TileGraph eventTable = null; 
	private TileGraph objectFactory = null; 
	private short[][] attackPairs = null; 
	private long[][] spawnTimes = null; 
	
	private Vector effects2 = null;
	private Vector pending = null;
	
	private Vector deadUnits = null;

	private int currentIndex = -1;

	private short anchorX = 0; 
	private short endTurn = 0; 

	private short actionCode = 0; 
	private short conditionIndex = 0; 
	private boolean abilityTriggered = false; 
	private short cursor = 0; 
	private short[] rolls = null;
	private short[] deployIds = null; 
	
	private short gameMode = 0;
	
	Player music = null;
	
	
	// Runs the script action at conditionIndex, then moves on to the next script step.
	private boolean executeCurrentAction() {
		
		short[] act = actions[conditionIndex];

		Unit unit_1 = null;
		Unit unit_2 = null;
		Sprite sprite = null;
		short id = 0;
		switch (act[2]) {
		case 0: 
			unit_1 = findObjectById(act[3]);
			if (unit_1 != null) {
				// The unit's effect piece is released and unmapped before the unit is detached, so
				// no effect entry outlives its unit.
				Piece tile = (Piece)effects.get(unit_1.getId());
				TileGraph.release(tile.getId());
				effects.remove(unit_1.getId());
				detachUnit(unit_1);
				handleTap(cursorPos);
			}
			break;
		case 1: 
			unit_2 = findObjectById(act[4]);
			if (unit_2 != null) {
				Unit obj = (Unit)objectFactory.get(act[3]);
				ImageSource pos = obj.source;
				pos.coords = findFreeTile(unit_2.position);
				id = spawnUnitCopy(obj, playerUnits, (byte)1, pos.attributes[1], false);
				obj = null; 
				pos = null; 
				unit_2 = null; 

				events.addElement(new Short(id));
				// Clearing levelMap makes continueScript take the no-steps-left branch at the next
				// step.
				levelMap = null;
			}
			break;
		case 2:          
			short targetTileId = act[4];
			unit_1 = (Unit)objectFactory.get(act[3]);
			ImageSource pos = unit_1.source;            
			pos.coords = positionOfTile(map, targetTileId);
			pos.attributes[18] = unit_1.stats[18];            
			id = spawnUnitCopy(unit_1, neutralUnits, (byte)4, pos.attributes[1], false);
			queuedIds.addElement(new Short(id));
			break;
		case 3:
			short t = act[4]; 
			TileGraph processedItems = map.pieceTable;
			int j = processedItems.count;
			while (--j >= 0) {
				Piece tile = (Piece)processedItems.items[j];
				if (tile != null) {
					short k = map.regions[tile.position[1]][tile.position[0]];                
					if (k == t) map.removePiece(tile);
				}
			}
			break;
		case 4: 
			abilityTriggered = true;
			boolean overflow = false;
			switch (gameMode) {
			case 1:
				actionCode = act[3];
				break;
			case 2:
				// In mode 2 each such action takes the next roll; when no rolls are left, state 29
				// is entered instead of saving.
				if (cursor < rolls.length - 1) {
					cursor++;
					actionCode = rolls[cursor];
				} else overflow = true;
				break;
			}
			if (overflow) { 
				setState(29, 0, false);
			}
			else { 
				saveGame();
				setState(24, 3, false);
			}
			// Cases 4 and 6 return here and skip continueScript, since they have already changed
			// state.
			return true;
		case 5: 
			unit_2 = findObjectById(act[4]);
			if (unit_2 != null) {
				Unit obj = (Unit)objectFactory.get(act[3]);
				pos = obj.source;
				pos.coords = findFreeTile(unit_2.position);
				pos.attributes[18] = obj.stats[18];
				id = spawnUnitCopy(obj, neutralUnits, (byte)4, pos.attributes[1], false);
				obj = null; 
				pos = null; 
				unit_2 = null; 

				// Inserted at the front, so this unit is handled before those queued earlier.
				queuedIds.insertElementAt(new Short(id), 0);
				levelMap = null;
			}
			break;
		case 6: 
			abilityTriggered = true;
			actionCode = act[3];
			setState(29, 0, false);
			return true;
		case 7: 
			unit_1 = findObjectById(act[4]);
			if (unit_1 != null) {
				// Experience is granted only up to the target level in act[3]; a unit already at
				// or above it gains nothing.
				int missionIndex = act[3] - unit_1.stats[33];
				if (missionIndex > 0) {
					advanceExperience(unit_1, missionIndex, false);
				}
			}
			break;
		case 8: 
			short addedTo = act[3]; 
			int n = 0;
			if (playerUnits.count > 0) {
				Object[] v = playerUnits.items;
				n = playerUnits.count;
				while (--n >= 0) {
					Unit u = (Unit)v[n];
					short piece = pieceSelector.getValues(u.getId())[0];
					addEffect(addedTo, (short)-1, piece, null);
				}
			}
			if (neutralUnits.count > 0) {
				Object[] v = neutralUnits.items;
				n = neutralUnits.count;
				while (--n >= 0) {
					Unit u = (Unit)v[n];
					short piece = pieceSelector.getValues(u.getId())[0];
					addEffect(addedTo, (short)-1, piece, null);
				}
			}
			break;
		case 9: 
			addedTo = act[3]; 
			unit_1 = findObjectById(act[4]);
			// No null check: the script must name a unit that exists, or getId() throws.
			short piece = pieceSelector.getValues(unit_1.getId())[0];
			addEffect(addedTo, (short)-1, piece, null);
			break;
		case 10: 
			addEffect(act[3], (short)-1, 
					pieceSelector.getValues(hero.getId())[0], null);
			break;
		}
		return continueScript(act[0], act[1]);
	}
	
	// Searches player, enemy and neutral units for the one whose stats[18] equals id.
	private final Unit findObjectById(int id) {
		Object[] v = null;
		Unit u = null;
		int n = 0;
		v = playerUnits.items;
		n = v.length;
		while (--n >= 0) {
			u = (Unit)v[n];
			if (u != null && id == u.stats[18]) return u;
		}
		v = enemyUnits.items;
		n = v.length;
		while (--n >= 0) {
			u = (Unit)v[n];
			if (u != null && id == u.stats[18]) return u;
		}
		v = neutralUnits.items;
		n = v.length;
		while (--n >= 0) {
			u = (Unit)v[n];
			if (u != null && id == u.stats[18]) return u;
		}
		return null;
	}
	
	/**
	 * A trigger record holds [next kind, next index, test kind, test arg]; when the test passes,
	 * the next step runs as in continueScript.
	 */
	private boolean evaluateTrigger(Unit unit, short triggerIndex) {

		boolean triggered = false;

		switch (cells[triggerIndex][2]) {
		case 0: 
			if (hero.stats[11] == cells[triggerIndex][3]) triggered = true;
			break;
		case 1:             
			int pid = pieceSelector.getValues(hero.getId())[0];
			if (listCodeOf((short)pid) == cells[triggerIndex][3]) triggered = true;
			break;
		case 2:
			if (neutralUnits.count == 0) triggered = true;
			break;
		case 3:
			Unit obj = findObjectById(cells[triggerIndex][3]);            
			if (obj != null) {                
				short pieceId = pieceSelector.getValues(obj.getId())[0];
				if (listCodeOf(pieceId) == 4) triggered = true;
			}            
			break;
		}

		if (triggered) {
			switch (cells[triggerIndex][0]) {
			case 2: 
				conditionIndex = cells[triggerIndex][1];
				abilityTriggered = true;
				setState(26, 0, false); 
				break;
			case 3: 
				conditionIndex = cells[triggerIndex][1];
				return executeCurrentAction();
			case 7: 
				// Kind 7 chains to another trigger; a chain that loops back on itself recurses
				// without end.
				return evaluateTrigger(unit, cells[triggerIndex][1]); 
			}
			return true;
		}
		return false;
	}

	// Reads a level file: header, attack pairs, then the tables for the current game mode.
	private void loadLevel(String fileName) {

		short version = 0;
		InputStream fileInput = this.getClass().getResourceAsStream(fileName);
		DataInputStream dataInput = new DataInputStream(fileInput);
		short count = 0;
		int i = 0;

		if (dataInput != null) {
			try {
				// Each field is read only while bytes remain, so a short file leaves the rest of
				// the fields at their defaults instead of throwing, except where a read is
				// unguarded.
				if (dataInput.available() > 0) dataInput.readShort();
				if (dataInput.available() > 0) version = dataInput.readShort();
				// The header grows by version: version 1 adds a backdrop id, 2 adds a coloring id,
				// 3 adds anchorX and endTurn, and each version carries all earlier fields.
				if (version > 0) {
					short backgroundId = dataInput.readShort();
					backdrop = (Backdrop)textRenderer.load(backgroundId, false);
				}                
				if (version > 1) {                    
					short coloringId = dataInput.readShort();
				}
				if (version > 2) {                    
					if (dataInput.available() > 0) anchorX = dataInput.readShort();
					if (dataInput.available() > 0) endTurn = dataInput.readShort();
				} 

				if (dataInput.available() > 0) dataInput.readShort();
				if (dataInput.available() > 0) {
					count = dataInput.readShort();
					attackPairs = new short[count][];
					spawnTimes = new long[count][];
					for (i = 0; i < count; i++) {
						attackPairs[i] = new short[5];
						spawnTimes[i] = new long[2];
						if (dataInput.available() > 0) attackPairs[i][0] = dataInput.readShort();
						if (dataInput.available() > 0) attackPairs[i][1] = dataInput.readShort();
						if (dataInput.available() > 0) attackPairs[i][2] = dataInput.readShort();
						if (dataInput.available() > 0) attackPairs[i][3] = dataInput.readShort();
						// Only the first four attack-pair slots and the first spawn time are
						// filled from the file; attackPairs[i][4] and spawnTimes[i][1] start at
						// zero.
						if (dataInput.available() > 0) spawnTimes[i][0] = dataInput.readShort();
					}
				}                

				if (gameMode == 1) {                    
					if (dataInput.available() > 0) {                        
						short init = dataInput.readShort();
						// The file stores this index one-based, so subtracting 1 gives a
						// zero-based value; a stored 0 becomes -1.
						short spawnX = (short)(dataInput.readShort() - 1);
						if (init > 0) {
							addStartEffect(init, new Short(spawnX), null);
						}
					}
					if (dataInput.available() > 0) {                        
						short dataId = dataInput.readShort();
					}

					short[][] box = null;
					if (dataInput.available() > 0) {                        
						box = new short[dataInput.readShort()][];
						spawnTable = new short[box.length][2];
					}
					// When the level data ends before the spawn count, box stays null and this
					// loop throws on box.length; the count must be present in mode 1.
					for (i = 0; i < box.length; i++) {
						if (dataInput.available() > 0) spawnTable[i][0] = dataInput.readShort();
						if (dataInput.available() > 0) spawnTable[i][1] = dataInput.readShort();
					}

					if (dataInput.available() > 0) {                        
						short nameId = dataInput.readShort();
					}
					if (dataInput.available() > 0) {                        
						count = dataInput.readShort();
						triggerTable = new TileGraph(true, false);
						short id = 0;
						for (i = 0; i < count; i++) {
							if (dataInput.available() > 0) {                                
								id = dataInput.readShort();
								short[] rec = new short[3];
								if (dataInput.available() > 0) rec[0] = dataInput.readShort();
								if (dataInput.available() > 0) rec[1] = dataInput.readShort();
								// Stored one-based like the other link fields, so a stored 0
								// becomes -1.
								if (dataInput.available() > 0) rec[2] = (short)(dataInput.readShort() - 1);
								triggerTable.putArray(id, rec);
							}
						}
					}

					if (dataInput.available() > 0) {                        
						short borderId = dataInput.readShort();
					}
					if (dataInput.available() > 0) {                        
						levelData = new short[dataInput.readShort()][];
						for (i = 0; i < levelData.length; i++) {
							levelData[i] = new short[5];
							if (dataInput.available() > 0) levelData[i][0] = dataInput.readShort();
							if (dataInput.available() > 0) levelData[i][1] = (short)(dataInput.readShort() - 1);
							if (dataInput.available() > 0) levelData[i][2] = dataInput.readShort();
							if (dataInput.available() > 0) levelData[i][3] = dataInput.readShort();
							if (dataInput.available() > 0) levelData[i][4] = dataInput.readShort();
						}
					}

					if (dataInput.available() > 0) {                        
						short bodyId = dataInput.readShort();
					}
					if (dataInput.available() > 0) {
						cells = new short[dataInput.readShort()][];
						for (i = 0; i < cells.length; i++) {
							cells[i] = new short[4];
							if (dataInput.available() > 0) cells[i][0] = dataInput.readShort();
							if (dataInput.available() > 0) cells[i][1] = (short)(dataInput.readShort() - 1);
							if (dataInput.available() > 0) cells[i][2] = dataInput.readShort();
							if (dataInput.available() > 0) cells[i][3] = dataInput.readShort();
						}
					}

					if (dataInput.available() > 0) {                        
						short drawFuncID = dataInput.readShort();
					}
					if (dataInput.available() > 0) {
						actions = new short[dataInput.readShort()][];
						for (i = 0; i < actions.length; i++) {
							actions[i] = new short[5];
							if (dataInput.available() > 0) actions[i][0] = dataInput.readShort();
							if (dataInput.available() > 0) actions[i][1] = (short)(dataInput.readShort() - 1);
							if (dataInput.available() > 0) actions[i][2] = dataInput.readShort();
							if (dataInput.available() > 0) actions[i][3] = dataInput.readShort();
							if (dataInput.available() > 0) actions[i][4] = dataInput.readShort();
						}
					}

					if (dataInput.available() > 0) {                        
						short finishFuncID = dataInput.readShort();
					}
					if (dataInput.available() > 0) {                        
						count = dataInput.readShort();
						eventTable = new TileGraph(true, false);
						short id = 0;
						for (i = 0; i < count; i++) {
							if (dataInput.available() > 0) {                                
								id = dataInput.readShort();
								short[] rec = new short[4];
								// These four reads run on the strength of the one available()
								// check above, so a record cut short throws EOFException and ends
								// the whole load at the catch.
								rec[0] = dataInput.readShort();
								rec[1] = (short)(dataInput.readShort() - 1);
								rec[2] = dataInput.readShort();
								rec[3] = dataInput.readShort();
								eventTable.putArray(id, rec);
							}
						}
					}

					if (dataInput.available() > 0) {                        
						short logicFuncID = dataInput.readShort();
					}
					if (dataInput.available() > 0) {                        
						count = dataInput.readShort();
						objectFactory = new TileGraph(false, true);
						short id = 0;
						for (i = 0; i < count; i++) {
							if (dataInput.available() > 0) {
								id = dataInput.readShort();
								objectFactory.add(id, new Integer(0));
							}
						}
					}
				}
				else if (gameMode == 2) {
					// Mode 2 reads no tables from the file and builds the spawn table from
					// deployIds, so deployIds must be set before loading in this mode.
					spawnTable = new short[deployIds.length][2];
					i = deployIds.length;
					while (--i >= 0) {
						spawnTable[i][0] = deployIds[i];
						// Math.abs of the remainder keeps the index in 0..spawnTypes.length-1;
						// nextInt() % n lies strictly between -n and n, so abs cannot reach n.
						spawnTable[i][1] = (short)Math.abs(random.nextInt() % GameData.spawnTypes.length);
					}
				}

				// The stream is closed only on the success path; an IOException skips this close.
				dataInput.close();

			}
			catch (IOException exception) {
				exception.printStackTrace();
			}

		}

	}

	/**
	 * t selects how the script goes on: 2 hands off to state 26, 3 runs actions[index] at once, 7
	 * tests trigger cells[index]; any other value falls through to the default state change below.
	 */
	private boolean continueScript(short t, short index) {

		boolean processed = false;

		switch (t) {
		case 2: 
			conditionIndex = index;
			abilityTriggered = true;
			processed = true;
			setState(26, 0, false); 
			break;
		case 3: 
			conditionIndex = index;
			processed = true;
			return executeCurrentAction();
		case 7: 
			processed = evaluateTrigger(null, index); 
			break;
		}
		
		if (!processed) {
			if (hero != null) {
				// A hero whose stats[0] is zero sends play to the queued nextState and
				// nextSubState instead of the next map step.
				if (hero.stats[0] == (short)0) 
					setState(nextState, nextSubState, false);
				else {
					// While the hero still has steps left in levelMap, its sprite is reloaded and
					// the follow-up state depends on baseX; once the steps run out, state 15/10
					// follows.
					if (levelMap != null && hero.step < levelMap.length) {
						// The previous sprite is disposed before it is replaced, so only one is
						// held at a time.
						if (currentSprite != null) 
							currentSprite.dispose();
						currentSprite = (Sprite)textRenderer.load(
								(short)GameData.unitSpriteIds[hero.stats[11]], false);
						currentSprite.setListener((ProgressListener) null); 
						switch (baseX) {
						default:
							setState(15, 2, false);
							break;
						case 16: 
							setState(16, 3, false);
							break;
						case 18: 
							setState(15, 6, false);
							break;
						}
					}
					else {
						setState(15, 10, false); 
					}
				}
			}
			else setState(15, 0, false); 
		}
		// Always returns true, whether or not a script step was processed.
		return true;
	}

	// Refreshes an existing effect of this type on sourceId, or registers a new one.
	private final short addEffect(int action, short targetId, 
			short sourceId, Short size) {
		
		short[] ids = actionTypes.find((short)action);
		int sz = 0;
		if (ids != null) sz = ids.length;
		boolean matchFound = false;
		int i = 0;
		for (i = 0; i < sz; i++) {
			if (actionSources.getValues(ids[i])[0] == sourceId) {                
				actionValues.delete(ids[i]);
				if (size != null) 
					actionValues.putObject(ids[i], size);                
				actionModes.delete(ids[i]);
				actionModes.put(ids[i], GameData.effectData[action][8]);
				matchFound = true;
			}
		}
		
		short[] v = pieceSelector.find(sourceId);
		if (v != null && !matchFound) {
			
			
			// Slot ids come from a short counter that only grows, so after 32767 new effects it
			// wraps to negative ids.
			activeSlot++;
			effectIds.addElement(new Short(activeSlot));
			
			actionTypes.put(activeSlot, (short)action);
			actionModes.put(activeSlot, GameData.effectData[action][8]);
			actionStates.put(activeSlot, GameData.effectData[action][9]);
			buildMap.put(activeSlot, GameData.effectData[action][7]);
			actionTargets.put(activeSlot, targetId);
			actionSources.put(activeSlot, sourceId);        
			if (size != null) 
				actionValues.putObject(activeSlot, size);
		}
		
		ids = null;
		Unit unit = null;        

		switch (action) {
		case 1: 
			// The stat bonus is added only when the effect is new, so refreshing it does not stack
			// the bonus.
			if (!matchFound) {
				unit = getUnitById(sourceId);
				if (unit != null) {
					unit.stats[26] += GameData.effectData[1][7];
					unit.stats[5] += GameData.effectData[1][7];
				}
			}
			break;
		// Types 26 and 27 exclude each other: adding one removes the other from the same source.
		case 26: 
			sz = 0;
			ids = actionTypes.find((short)27); 
			if (ids != null) sz = ids.length;
			i = sz;
			// Walks backward because removeEffect changes the effect tables while the loop runs.
			while (--i >= 0) {
				if (actionSources.getValues(ids[i])[0] == sourceId) 
					removeEffect(ids[i]);
			}
			break;
		case 27: 
			sz = 0;
			ids = actionTypes.find((short)26); 
			if (ids != null) sz = ids.length;
			i = sz;
			while (--i >= 0) {
				if (actionSources.getValues(ids[i])[0] == sourceId) 
					removeEffect(ids[i]);
			}
			break;
		default:
			break;
		}

		if (hero != null && sourceId == pieceSelector.getValues(
				hero.getId())[0])
			applyTileState((short)action, (short)1); 
		else {
			if (sourceId == getUnitIdAt((byte)cursorPos[0], (byte)cursorPos[1])) 
				applyTileState((short)action, (short)2); 
			else 
				applyTileState((short)action, (short)2);
		}
		return activeSlot;
	}

	/**
	 * Removes the slot from every effect table and from effectIds, so no table keeps a stale
	 * entry.
	 */
	private final void removeEffect(short actionId) {        
		actionTypes.delete(actionId);
		actionModes.delete(actionId);
		actionStates.delete(actionId);
		buildMap.delete(actionId);
		actionTargets.delete(actionId);
		actionSources.delete(actionId);
		for (int i = 0; i < effectIds.size(); i++) {
			if (actionId == ((Short)effectIds.elementAt(i)).shortValue()) {                
				// Stops after the first match; ids are unique, so only one entry is ever removed.
				effectIds.removeElement(effectIds.elementAt(i));
				break;
			}
		}
		actionValues.delete(actionId);        
	}

}
