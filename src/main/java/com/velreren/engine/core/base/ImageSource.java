package com.velreren.engine.core.base;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A loadable, animated picture: a sheet of frames (column = frame, row = group*dirs + dir) with
 * per [group][dir] animation tables, its own playback state, base stats, and the loader lifecycle
 * prepare() -> controller -> start(). Used for the map cursor, for unit templates, and as the base
 * of map layers and backdrops (their picture is the tileset). Part of the project's own engine.
 */
public class ImageSource extends PackedCoords {

	/** Base stats; null when the pack gives none. */
	public short[] params;
	/** Per [group][dir]: ms per frame, frame count, px a walk travels. */
	public int[][] frameDelays, frameCounts, pixelTotals;
	/** Playback state, used when the object itself sits on a layer. */
	public int mode, dir, frame, frameTick;
	public long lastTick;
	/** Null until prepare(). */
	public RenderNode controller;

	/** Raw image id of the sheet, frame size, and the table sizes. */
	short imageId;
	int frameW, frameH, groups, dirs;
	/** The sheet, decoded by start() or on first draw. */
	private Image image;

	public void setAction(int a) {
		this.mode = a;
	}

	public void prepare() {
		// The loader has no parent, so the chain is this loader alone.
		this.controller = new Loader(this, null);
		this.controller.setListener(this.listener);
	}

	public void start() {
		// This uses the listener copied into the controller at prepare time; a setListener on this
		// object after prepare does not reach it.
		if (!RenderNode.runChain(this.controller, this.controller.listener)) {
			throw new RuntimeException("pictures of " + this.id + " could not be built");
		}
	}

	/** Decodes this object's pictures, reporting one step. */
	boolean decode(ProgressListener l) {
		if (l != null) {
			l.begin(1);
		}
		this.picture();
		if (l != null) {
			l.advance(0);
		}
		return true;
	}

	Image picture() {
		if (this.image == null) {
			// The manager caches sheets per raw id, so every copy of a template draws from one
			// Image.
			this.image = ResourceManager.getInstance().image(this.imageId);
		}
		return this.image;
	}

	/** Draws frame f of row group*dirs+dir with its bottom centre at x,y, clamped to the data. */
	void drawFrame(Graphics g, int group, int d, int f, int x, int y) {
		Image sheet = this.picture();
		// Row is group*dirs+dir, clamped to the rows the sheet has. With 2 groups and 4 dirs,
		// group 1 dir 3 gives row 7.
		int row = clamp(clamp(group, this.groups - 1) * this.dirs + clamp(d, this.dirs - 1), sheet.getHeight() / this.frameH - 1);
		int col = clamp(f, sheet.getWidth() / this.frameW - 1);
		// The anchor is the bottom centre, so x,y is where the frame's feet stand.
		g.drawRegion(sheet, col * this.frameW, row * this.frameH, this.frameW, this.frameH, 0, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	private static int clamp(int v, int max) {
		// When max is below 0, as with zero groups, clamp returns 0.
		return v < 0 ? 0 : v > max ? max : v;
	}

	/**
	 * The node prepare() hands out: its run decodes the owner's pictures.
	 */
	static class Loader extends RenderNode {

		private ImageSource source;

		Loader(ImageSource source, RenderNode parent) {
			super(parent);
			this.source = source;
		}

		public boolean run(ProgressListener l) {
			return this.source.decode(l);
		}
	}
}
