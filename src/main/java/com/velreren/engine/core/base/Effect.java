package com.velreren.engine.core.base;

/**
 * A sprite placed on a tile: a side marker under a unit or a death effect. It occupies slot 0 of
 * its cell, and the backdrop draws it centred on the cell. Part of the project's own engine.
 */
public class Effect extends PackedCoords {

	public Sprite sprite;
	/** When false the cell counts as not walkable; the engine never changes it. */
	public boolean alive;
	/** Resource id of the sprite. */
	public int type;

	public Effect(Sprite s, int col, int row, boolean alive) {
		// Each effect gets its own position array.
		this.pos = new short[] { (short) col, (short) row };
		this.sprite = s;
		// type records the sprite's resource id when the effect is made.
		this.type = s.getId();
		this.alive = alive;
	}

	/** Drops the sprite without releasing it: markers share one Sprite per side. */
	public void release() {
		this.sprite = null;
	}
}
