package com.dratalin;

import com.game.engine.core.ui.BaseCanvas;
import com.game.engine.core.ui.MapLayer;
import com.game.engine.core.ui.PackedCoords;
import com.game.engine.core.ui.ProgressListener;
import com.game.engine.core.ui.ResourceManager;
import com.game.engine.core.ui.Screen;
import com.game.engine.core.ui.TileGraph;
import com.game.engine.core.ui.Tile;
import com.game.engine.core.ui.Unit;
import com.game.engine.core.ui.ImageSource;
import java.util.Vector;
import javax.microedition.media.Player;

public class ConquerCanvas extends BaseCanvas implements Runnable, ProgressListener {
	private ResourceManager textRenderer = null;

	private MapLayer map = null;

	private MapLayer allyMap = null;

	private Unit hero = null;

	private short cursorPos[] = new short[3]; // where the cursor
												// is currently positioned

	private Screen display = null;

	private long lastFrameTime = 0L;

	private Vector menuLabels = null; // labels of the menu items

	private Vector menuValues = null; // item ids of the menu items

	private TileGraph itemData = null; // item ranges, keyed by the item id

	private int frameCount = 0;

	private int focusIndex = 1;

	private int pendingCount = 0;

	private TileGraph pieceSelector = null;

	private short currentStage = -1;

	private TileGraph actionTypes = null;

	private TileGraph actionModes = null;

	private TileGraph actionTargets = null;

	private TileGraph ballVelocities = null;

	private TileGraph bottomBalls = null;

	private TileGraph bottomStates = null;

	private TileGraph battlePlan = null;

	private TileGraph flagLayer = null;

	private TileGraph countLayer = null;

	byte[] buffer = null;

	private ImageSource gameState = null;

	private short[][] cells = null;

	private Vector deadUnits = null;

	Player music = null;

	/**
	 * Key 1 selects the battlePlan, flagLayer and countLayer graphs and key 2 the ballVelocities,
	 * bottomBalls and bottomStates graphs; each id already in the middle graph of the chosen set
	 * gets the value and the draw index.
	 */
	private void updateTiles(short key, short value) {
		TileGraph ballMap = null;
		TileGraph diffMap = null;
		TileGraph divMap = null;
		// -Switches over key

		// -Cases 1-2
		switch (key) {
		case 1:
			ballMap = this.battlePlan;
			diffMap = this.flagLayer;
			divMap = this.countLayer;
			break;
		// -End cases
		case 2:
			ballMap = this.ballVelocities;
			diffMap = this.bottomBalls;
			divMap = this.bottomStates;
			break;
		}
		// -End switch

		// -Save shorthand to our TileGraph
		TileGraph ballType = diffMap;

		// -Ensure we have IDs
		if (ballType.size > 0) {
			// The draw index is a quarter of the cached unit's size, so a size of 32 gives 8.
			short drawIndex = (short) (this.getCachedUnit(1).getSize() >> 2);

			// -Exhaust all IDs
			short ballTypeIndex[] = ballType.keys;
			// Only ids already present in the middle graph are touched, and each is removed before
			// being put so it ends up with exactly the new value instead of gaining a second one.
			for (int j = ballType.size; --j >= 0;) {
				// -Resets and updates this TileGraph at our ID index
				divMap.remove(ballTypeIndex[j]);
				divMap.put(ballTypeIndex[j], value);

				// -Resets and updates the other TileGraph with the draw index
				ballMap.remove(ballTypeIndex[j]);
				ballMap.put(ballTypeIndex[j], drawIndex);
			}
			// -End loop
		}
	}

	/**
	 * Stores an offset, the draw index and a flag of 1 for one id in the set of graphs chosen by
	 * stateVal, using the same two sets as updateTiles.
	 */
	private void applyTileState(short id, short stateVal) {
		// -Shorthand to our back buffers
		TileGraph collisionMap = null;
		TileGraph refreshMap = null;
		TileGraph boundMap = null;

		int padding = this.getCachedUnit(1).getSize();

		// -Gets the safe draw value
		short drawIndex = (short) (padding >> 2);

		// -Switches over the state value
		switch ((stateVal)) {
		case 1:
			collisionMap = this.battlePlan;
			refreshMap = this.flagLayer;
			boundMap = this.countLayer;
			// State 1 stores the size negated, so a size of 32 stores -32.
			padding *= -1;
			break;

		case 2:
			collisionMap = this.ballVelocities;
			refreshMap = this.bottomBalls;
			boundMap = this.bottomStates;
			// State 2 stores the size shifted by the display offset, so a size of 32 with an
			// offset of 10 stores 42.
			padding += display.getOffset();
			break;
		}
		// -End switch

		// -Updates this TileGraph at our id index
		refreshMap.put(id, (short) padding);

		// -Updates this TileGraph at our id index with the draw index
		collisionMap.put(id, drawIndex);

		// -Updates this TileGraph at our id index
		boundMap.put(id, (short) 1);
		// -End of function

	}

	private final void collectHits(short[] object, int flags, int currentSkill) {
		// -Selection on menuLabels
		if (this.hero.stats[flags] >= 0) {
			short itemId = this.hero.stats[flags];
			StringBuffer label = new StringBuffer();

			if (itemId > 0) {
				// Comparing against this count later shows whether any case below appended an
				// entry.
				int beforeSize = this.menuValues.size();

				this.textRenderer.appendText(ItemDefs.table[itemId][1], // -Name ID
							false,
							label);

				// -Switch skill type
				switch (currentSkill) {
				case 1:
					if (((PackedCoords) this.hero).coords[0] == object[0]
							&& ((PackedCoords) this.hero).coords[1] == object[1]
							&& ItemDefs.table[itemId][0] == 3) {
						// -Only offered on the tile the unit stands on
						this.menuLabels.addElement(label);
						this.menuValues.addElement(new Integer(itemId));
					}

					// -If there was an item there, add its name to our menuLabels and
					// -its value to our menuValues
					if (ItemDefs.table[itemId][0] == 1) {
						// -Adds the item name to our menuLabels
						this.menuLabels.addElement(label);

						// -Adds the item ID to our menuValues
						this.menuValues.addElement(new Integer(itemId));
					}
					// -End name check
					if ((((PackedCoords) this.hero).coords[0] == object[0]
							&& ((PackedCoords) this.hero).coords[1] == object[1])
							|| (ItemDefs.table[itemId][0] != 5)) {
						// A type 5 item is offered only when the object is off the hero's tile.
						break;
					}

					this.menuLabels.addElement(label);
					this.menuValues.addElement(new Integer(itemId));
					break;
				// -End comparison to our position

				case 2:
					if (ItemDefs.table[itemId][0] == 2) {
						this.menuLabels.addElement(label);
						this.menuValues.addElement(new Integer(itemId));
					}
					break;

				case 4:
					if (ItemDefs.table[itemId][0] == 2) {
						this.menuLabels.addElement(label);
						this.menuValues.addElement(new Integer(itemId));
					}
					break;

				case 8:
					switch ((short) ((Tile) this.map.getTilesAt((byte) (object)[0], (byte) (object)[1])[0]).type) {
					case 193:
						if (this.hero.stats[11] == 7) {
							itemId = this.hero.stats[31];
							if (itemId > 0) {
								label = new StringBuffer();
								// Here the id goes in before its label, but both vectors still
								// grow by one entry together.
								this.menuValues.addElement(new Integer(itemId));

								this.textRenderer.appendText(ItemDefs.table[itemId][1], // -Name ID
										false,
										label);

								this.menuLabels.addElement(label);

								this.addBlankMessage();
								this.setState(20,
										1,
										true);
							}
						}
						break;
					}
					// -End special type check
					break;
				// -End specific skill

				}
				// -End skill type switch

				// -If the sizes of our menuValues vectors differ then we
				// -assume a brand new entry was added
				if (beforeSize < this.menuValues.size()) {
					// -Stores our new item data
					short itemRanges[] = new short[3];

					short state = this.pieceSelector
							.get(this.hero
									.getId())[0];
					short markerRanges[] = this.actionTargets.getList(state);
					if (markerRanges != null) {
						// The loop runs from the last index down, so when several targets match,
						// the lowest index sets the range.
						for (int id = markerRanges.length; --id >= 0;) {
							state = markerRanges
									[id];

							if ((this.actionTypes.get(state))[0] == itemId
									&& (this.actionModes.get(state))[0] > 0) {
								itemRanges[0] = this.actionModes
										.get(state)[0];
							}
						}
					}

					// -Our two discovered ranges
					itemRanges[1] = (short) ((this.hero.stats[0]) - ItemDefs.table[itemId][4]);
					if (itemRanges[1] >= 0) {
						itemRanges[1] = ItemDefs.table[itemId][4];

					}
					itemRanges[2] = (short) ((this.hero.stats[21]) - ItemDefs.table[itemId][5]);
					if (itemRanges[2] >= 0) {
						itemRanges[2] = ItemDefs.table[itemId][5];
					}

					// -Stores our item ranges
					this.itemData.putValues((short) itemId,
							itemRanges);
				}
				// -End new entry
			}
			// -End item id check
		}
	}

	/**
	 * The hover resets only on a real change of stage; setting the same stage again keeps it.
	 */
	private final void updateStage(short newStage) {
		// -A change of stage moves the hover back onto the hero
		if (this.currentStage != newStage) {
			onUnitHover(this.hero);
		}
		// -End check against stage

		this.currentStage = newStage;
	}

	private final void handleTap(short[] object) {
		try {
			// The game state is taken off the ally map before its coordinates change and added
			// back afterwards, so the map files it under its new tile.
			this.allyMap.removeObject(this.gameState.getId());
			this.cursorPos[0] = object[0];
			this.cursorPos[1] = object[1];

			((PackedCoords) this.gameState).coords[0] = object[0];
			((PackedCoords) this.gameState).coords[1] = object[1];

			this.allyMap.addObject(this.gameState, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		short id = this.getUnitIdAt(
				(byte) this.cursorPos[0],
				(byte) this.cursorPos[1]);
		if (id >= 0) {
			// Tapping the hero's own selected piece, or empty ground, refreshes the second set of
			// graphs; any other unit resets the phase lists.
			if (id == this.pieceSelector
					.get(this.hero
							.getId())[0]) {
				this.updateTiles((short) 2, (short) 2);

			} else {
				this.resetPhaseLists((short) 2);

			}
		} else {
			this.updateTiles((short) 2, (short) 2);
		}
		// -End user hit test
	}

	/**
	 * Ids 1, 2 and 3 map to modes 1, 0 and 2; any other id keeps the mode but still restarts the
	 * animation and the timer.
	 */
	private final void setMode(int id) {
		// -Switches over id
		switch (id) {
		case 1:
			this.gameState.mode = 1;
			break;

		case 2:
			this.gameState.mode = 0;
			break;

		case 3:
			this.gameState.mode = 2;
			break;
		}
		// -End switch

		this.gameState.frame = 0;

		// -Remembers when the mode was set
		this.gameState.modeStartTime = System.currentTimeMillis();
	}
}
