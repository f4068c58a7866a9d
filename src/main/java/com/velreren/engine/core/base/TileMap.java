package com.velreren.engine.core.base;

/**
 * One isometric map layer: cell codes (tiles) and tile graphics (tileIds) per [row][col], the
 * objects on the layer with per-cell occupants, and the projection and view it shares with the
 * other layers of its backdrop. A tile's world position is {(col-row)*tileWidth,
 * (col+row)*tileHeight}; its screen centre is viewOrigin plus that. Part of the project's own
 * engine.
 */
public class TileMap extends ImageSource {

	/** Cell codes [row][col]. */
	public byte[][] tiles;
	/** Tileset frame per cell [row][col]; below 0 means none. */
	public byte[][] tileIds;
	/** The objects on the layer, keyed by object id. */
	public TileGraph objects = new TileGraph();
	/** Half the diamond's width and height in px. */
	public short tileWidth, tileHeight;
	/** Screen px of the centre of tile (0,0), shared by the layers of a backdrop. */
	public int[] viewOrigin;
	/** [i] = i*tileHeight/tileWidth, for i = 0..tileWidth. */
	public short[] rowOffsets;

	/** Viewport {x,y,w,h} last given to scrollTo or scroll, shared like viewOrigin. */
	int[] view;
	/** {slot0, slot1} per [row][col], made on first use. */
	private Object[][][] cells;
	/** Last engine-wide map-object id given out. */
	private static int lastId;

	TileMap(int cols, int rows, short tileWidth, short tileHeight, int[] viewOrigin, int[] view) {
		this.tiles = new byte[rows][cols];
		this.tileIds = new byte[rows][cols];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				// -1 marks no frame, because 0 is a valid frame.
				this.tileIds[r][c] = -1;
			}
		}
		this.cells = new Object[rows][cols][];
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.viewOrigin = viewOrigin;
		this.view = view;
		this.rowOffsets = new short[tileWidth + 1];
		for (int i = 0; i <= tileWidth; i++) {
			// With tileWidth 16 and tileHeight 8 this gives 0,0,1,1,2,... up to 8, because the
			// division rounds down.
			this.rowOffsets[i] = (short) (i * tileHeight / tileWidth);
		}
	}

	/** Screen centre of the cell for the origin ox,oy. */
	public int[] toScreen(int col, int row, int ox, int oy) {
		// Cell (3,1) with half sizes 16x8 lies 32 px right of and 32 px below the origin.
		return new int[] { ox + (col - row) * this.tileWidth, oy + (col + row) * this.tileHeight };
	}

	/** Centres the cell in the viewport and remembers the viewport. */
	public void scrollTo(int col, int row, int x, int y, int w, int h) {
		// Moves the origin so that the cell's centre falls on the viewport centre; w>>1 rounds
		// down.
		this.viewOrigin[0] = x + (w >> 1) - (col - row) * this.tileWidth;
		this.viewOrigin[1] = y + (h >> 1) - (col + row) * this.tileHeight;
		// view and viewOrigin are shared arrays, so every layer of the backdrop scrolls with this
		// one.
		this.view[0] = x;
		this.view[1] = y;
		this.view[2] = w;
		this.view[3] = h;
	}

	public void focusOn(int col, int row) {
		// Reuses the last viewport, or the one given at construction.
		this.scrollTo(col, row, this.view[0], this.view[1], this.view[2], this.view[3]);
	}

	/** The live {slot0, slot1} of the cell (slot 1 the Unit, slot 0 another object), or null outside the map. */
	public Object[] cellAt(int col, int row) {
		if (row < 0 || row >= this.cells.length || col < 0 || col >= this.cells[row].length) {
			return null;
		}
		if (this.cells[row][col] == null) {
			// Slot arrays are made on first use, so asking for an empty cell allocates one.
			this.cells[row][col] = new Object[2];
		}
		return this.cells[row][col];
	}

	/** Puts o in the cell at o.pos and in objects; returns its id. */
	public int addObject(PackedCoords o, boolean newId) {
		// Checked before any id is given, so a rejected object keeps its id and onMap.
		if (this.cellAt(o.pos[0], o.pos[1]) == null) {
			throw new IllegalArgumentException("cell " + o.pos[0] + "," + o.pos[1] + " is outside the map");
		}
		// An object already on a map keeps its id unless newId is set.
		if (newId || !o.onMap) {
			o.id = (short) ++lastId;
			o.onMap = true;
		}
		this.file(o);
		this.objects.put(o.id, o);
		return o.id;
	}

	public void removeObject(PackedCoords o) {
		// Only the object filed under its id is removed, so a different object with the same id is
		// left alone.
		if (this.objects.get(o.id) == o) {
			this.unfile(o);
			this.objects.remove(o.id);
		}
	}

	public void removeById(short id) {
		PackedCoords o = (PackedCoords) this.objects.get(id);
		if (o != null) {
			this.removeObject(o);
		}
	}

	/** Re-files o to the cell and updates o.pos; a walking Unit keeps its drawPos. */
	public void moveTo(PackedCoords o, int col, int row) {
		// The cell is found from pos, so unfile must run before pos changes.
		this.unfile(o);
		o.pos[0] = (short) col;
		o.pos[1] = (short) row;
		this.file(o);
	}

	/** Puts o in its cell's slot; an idle Unit is drawn at its tile. */
	private void file(PackedCoords o) {
		Object[] cell = this.cellAt(o.pos[0], o.pos[1]);
		if (o instanceof Unit) {
			// A cell has one Unit slot and one slot for anything else; a later arrival takes the
			// slot.
			cell[1] = o;
			Unit u = (Unit) o;
			// A moving Unit (facing != 0) keeps its drawPos, so its walk is not snapped to the
			// tile.
			if (u.facing == 0) {
				u.drawPos[0] = (o.pos[0] - o.pos[1]) * this.tileWidth;
				u.drawPos[1] = (o.pos[0] + o.pos[1]) * this.tileHeight;
			}
		} else {
			cell[0] = o;
		}
	}

	/** Clears o's slot if it still holds o. */
	private void unfile(PackedCoords o) {
		Object[] cell = this.cellAt(o.pos[0], o.pos[1]);
		int slot = o instanceof Unit ? 1 : 0;
		// The slot may hold another object by now, and only o itself is cleared. Outside the map,
		// cell is null.
		if (cell != null && cell[slot] == o) {
			cell[slot] = null;
		}
	}
}
