package com.velreren.render;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Composes a picture in a transparent ARGB buffer from regions of other pictures (begin, drawTile,
 * build), and paints regions straight onto a Graphics (setGraphics, paintTile).
 */
public class ImageComposer {

	private int[] buffer;
	private int width, height;
	private Graphics graphics;

	/** Starts a transparent w x h buffer. */
	public void begin(int w, int h) {
		this.width = w;
		this.height = h;
		// New ints are 0, which is fully transparent ARGB.
		this.buffer = new int[w * h];
	}

	/**
	 * Copies the region of src, turned by the MIDP transform, into the buffer with its top-left
	 * at dx,dy; alpha is the opacity in percent.
	 */
	public void drawTile(Image src, int sx, int sy, int w, int h, int dx, int dy, int transform, byte alpha) {
		int[] pixels = new int[w * h];
		src.getRGB(pixels, 0, w, sx, sy, w, h);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = pixels[y * w + x];
				if (alpha < 100) {
					// Scales only the alpha byte: with alpha 50, 0xFF becomes 0x7F.
					p = (((p >>> 24) * alpha / 100) << 24) | (p & 0xFFFFFF);
				}
				// Transforms 0-3 keep the axes (bit 2 mirrors x, bit 1 mirrors y); 4-7 swap them.
				int tx, ty;
				if (transform < 4) {
					tx = (transform & 2) != 0 ? w - 1 - x : x;
					ty = (transform & 1) != 0 ? h - 1 - y : y;
				} else {
					tx = (transform & 1) != 0 ? h - 1 - y : y;
					ty = (transform & 2) != 0 ? w - 1 - x : x;
				}
				tx += dx;
				ty += dy;
				// Pixels that land outside the buffer are dropped.
				if (tx >= 0 && tx < this.width && ty >= 0 && ty < this.height) {
					// Overwrites what is there, with no blending.
					this.buffer[ty * this.width + tx] = p;
				}
			}
		}
	}

	/** The buffer as an Image with its transparency. */
	public Object build() {
		// Needs begin first.
		return Image.createRGBImage(this.buffer, this.width, this.height, true);
	}

	public void release() {
		this.buffer = null;
		this.graphics = null;
	}

	public void setGraphics(Graphics g) {
		this.graphics = g;
	}

	public void paintTile(Image src, int sx, int sy, int w, int h, int dx, int dy, int transform) {
		// Needs setGraphics first; release clears the Graphics.
		this.graphics.drawRegion(src, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
	}
}
