package com.velreren.engine.core.base;

/**
 * A game piece built from an ImageSource template: its stats and its own animation and walk
 * state, which the game drives. The backdrop draws it at drawPos. Part of the project's own
 * engine.
 */
public class Unit extends PackedCoords {

	/** Stat table; null for placed animation objects. */
	public short[] stats;
	/** The template: animation tables and params. */
	public ImageSource sprite;
	/** 0 when idle; 2/4/6/8 (up/right/down/left) while walking or attacking. */
	public int facing;
	/** Index of the next entry of the current route. */
	public int waypoint;
	public int animGroup, animDir, frame;
	public long lastTick;
	/** Walk sub-step bookkeeping. */
	public short stepPixels, stepCount;
	public int stepIndex;
	public short[] moveOffset = new short[2], target = new short[2], startPos = new short[2];
	/** World px of the drawing anchor, and the end of the current step. */
	public int[] drawPos = new int[2], nextDraw = new int[2];
	/** Screen px where the unit was last drawn. */
	public int[] screenPos = new int[2];
	/** Blink flag; only the game changes it. */
	public boolean shown = true;

	/**
	 * Keeps src as its template; stats stays null until set.
	 */
	public Unit(ImageSource src) {
		this.sprite = src;
		// pos is a copy, so moving the unit leaves the template's pos unchanged.
		this.pos = new short[] { src.pos[0], src.pos[1] };
	}
}
