package com.velreren.engine.core.base;

/**
 * Bitmap font: glyph cell size, glyph set and where the glyphs sit in the font picture.
 * initialize() builds the glyph atlas by running the loader chain of createNodes(); afterwards
 * drawText works. Part of the project's own engine.
 */
public abstract class BaseTextRenderer extends PackedCoords {

	/** Glyph cell size in px. */
	public byte lineHeight, charWidth;
	/** The glyph characters in atlas order. */
	public char[] glyphs;
	/** Raw image id of the font picture. */
	public short imageId;
	/** Position of the first glyph in the picture; glyphs run in a row (horizontal) or a column. */
	public short startX, startY;
	public boolean horizontal;
	/** Set by createNodes(). */
	public RenderNode rootNode;

	public abstract RenderNode createNodes();

	public abstract void drawText(Object g, StringBuffer s, int x, int y, int xLimit, int yLimit, int start, int length, boolean marks, int rgb);

	public void reset() {
		// After a reset, initialize builds a fresh chain through createNodes.
		this.rootNode = null;
	}

	public void initialize() {
		// A font whose chain fails throws here, so no font is left without an atlas.
		if (!RenderNode.runChain(this.createNodes(), this.listener)) {
			throw new RuntimeException("font " + this.id + " could not be built");
		}
	}

	/** Index of c in glyphs, or -1. */
	public byte glyphIndex(char c) {
		// If a character appears twice, the first index is returned.
		for (int i = 0; i < this.glyphs.length; i++) {
			if (this.glyphs[i] == c) {
				return (byte) i;
			}
		}
		return -1;
	}
}
