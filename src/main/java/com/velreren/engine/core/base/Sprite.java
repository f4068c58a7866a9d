package com.velreren.engine.core.base;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A still picture from the pack, drawn at x,y plus its offset with a MIDP transform. Part of the
 * project's own engine.
 */
public class Sprite extends PackedCoords {

	/** [0] is the sprite's own transform, used when paint is given 0. */
	public int[] transform = new int[1];
	/** Draw offset {dx,dy}. */
	public int[] offset = new int[2];

	/** The picture; null after release(). The manager's image cache keeps it. */
	private Image image;
	/**
	 * Kept from the image so the size still answers after release().
	 */
	private int width, height;

	Sprite(short id, Image image) {
		this.id = id;
		this.image = image;
		this.width = image.getWidth();
		this.height = image.getHeight();
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public void paint(Graphics g, int x, int y, byte t) {
		if (this.image != null) {
			// A t of 0 (TRANS_NONE) falls back to transform[0], so plain drawing cannot be asked
			// for while transform[0] is set; the offset moves the top-left corner.
			g.drawRegion(this.image, 0, 0, this.width, this.height, t != 0 ? t : this.transform[0], x + this.offset[0], y + this.offset[1], Graphics.TOP | Graphics.LEFT);
		}
	}

	public void release() {
		this.image = null;
	}
}
