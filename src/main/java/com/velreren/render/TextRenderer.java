package com.velreren.render;

import com.velreren.engine.core.base.BaseTextRenderer;
import com.velreren.engine.core.base.RenderNode;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer extends BaseTextRenderer {

	protected Image fontImage = null;
	protected short[][] glyphCoords = null;

	protected StringBuffer wordBuffer = null;
	protected StringBuffer lineBuffer = null;

	private ImageComposer composer = new ImageComposer();

	/**
	 * The returned root is the glyph-atlas loader (kind 8), with a kind-9 loader as its parent.
	 */
	public RenderNode createNodes() {
		ImageResourceLoader baseNode = new ImageResourceLoader((byte) 9, null, this);
		this.rootNode = new ImageResourceLoader((byte) 8, baseNode, this);
		return this.rootNode;
	}

	public void reset() {
		super.reset();
		this.glyphCoords = null;
		this.fontImage = null;
		// composer is released and replaced, so drawText works again once the font is rebuilt.
		this.composer.release();
		this.composer = new ImageComposer();
	}

	/**
	 * Draws text either word-wrapped and centred within xLimit, or, when xLimit
	 * is 0, on a single line in the given colour.
	 */
	public void drawText(Object target, StringBuffer text, int x, int y, int xLimit, int yLimit, int startIndex, int length, boolean showMarks, int rgbColor) {

		Graphics g = (Graphics) target;
		this.composer.setGraphics(g);

		if (xLimit != 0) {

			byte lh = this.lineHeight;
			byte cw = this.charWidth;
			int updatePosX = x;
			int updatePosY = y;

			char c;
			byte glyph;
			boolean inWord;

			this.wordBuffer.delete(0, this.wordBuffer.length());
			this.lineBuffer.delete(0, this.lineBuffer.length());

			// length is counted from startIndex; it is not an end index.
			for (int i = startIndex; i < startIndex + length; i++) {

				// Gathers one word; the loop stops on a space, which sets inWord to false, or
				// at the end of the range.
				do {
					c = text.charAt(i++);
					if (inWord = (c != ' ')) {
						this.wordBuffer.append(c);
					}
				} while (inWord && i < startIndex + length);

				int wordLength;
				if ((wordLength = this.wordBuffer.length()) > 0) {

					// Wraps before a word that would pass the right edge; a single word wider than
					// xLimit is still drawn on its own overflowing line.
					if (updatePosX + wordLength * cw > x + xLimit) {

						// Minus one drops the trailing space added after the last word; an empty
						// line gives -1 and draws nothing.
						int lineLength = this.lineBuffer.length() - 1;

						// Horizontal text alignment.
						updatePosX = x + (xLimit / 2) - ((lineLength * cw) / 2);

						// Draw the line without its trailing space.
						for (int z = 0; z < lineLength; z++) {
							char ch = this.lineBuffer.charAt(z);
							glyph = this.glyphIndex(ch);
							if (ch != ' ' && glyph != -1) {
								this.composer.paintTile(this.fontImage, this.glyphCoords[glyph][0], this.glyphCoords[glyph][1], this.charWidth, this.lineHeight, updatePosX, updatePosY, 0);
							}
							if (showMarks) {
								g.drawLine(updatePosX, updatePosY + lh + 0, updatePosX + cw, updatePosY + lh + 0);
							}
							updatePosX += cw;
						}
						// Break the line.
						updatePosY += lh;
						updatePosX = x;
						this.lineBuffer.delete(0, this.lineBuffer.length());
					}

					// Add the word to the line.
					this.lineBuffer.append((Object) this.wordBuffer);
					updatePosX += wordLength * cw;
				}
				if (!inWord) {
					updatePosX += cw;
					this.lineBuffer.append(' ');
					// The do-while already advanced i past the space.
					--i; // Undone by the loop increment.
				}

				this.wordBuffer.delete(0, this.wordBuffer.length());
			}

			// Write out the final line.
			int lastLength = this.lineBuffer.length();

			// Horizontal text alignment.
			updatePosX = x + (xLimit / 2) - ((lastLength * cw) / 2);

			for (int z = 0; z < lastLength; z++) {
				char ch = this.lineBuffer.charAt(z);
				glyph = this.glyphIndex(ch);
				if (ch != ' ' && glyph != -1) {
					this.composer.paintTile(this.fontImage, this.glyphCoords[glyph][0], this.glyphCoords[glyph][1], this.charWidth, this.lineHeight, updatePosX, updatePosY, 0);
				}
				if (showMarks) {
					g.drawLine(updatePosX, updatePosY + lh + 0, updatePosX + cw, updatePosY + lh + 0);
				}
				updatePosX += cw;
			}
		} else {

			g.setColor(rgbColor);

			// Turns the length into an exclusive end index for this branch.
			length += startIndex;
			for (int i = startIndex; i < length; ) {

				char ch = text.charAt(i++);
				byte glyph = this.glyphIndex(ch);

				// Spaces and characters with no glyph take up a cell but draw nothing.
				if (ch != ' ' && glyph != -1) {
					this.composer.paintTile(this.fontImage, this.glyphCoords[glyph][0], this.glyphCoords[glyph][1], this.charWidth, this.lineHeight, x, y, 0);
				}
				if (showMarks) {
					int markY = y + this.lineHeight + 0;
					g.drawLine(x, markY, x + this.charWidth, markY);
				}
				x += this.charWidth;
			}
		}
	}

}
