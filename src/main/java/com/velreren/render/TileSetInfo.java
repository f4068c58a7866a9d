package com.velreren.render;

import javax.microedition.lcdui.Image;

/**
 * A tileset that TileSetBuilder builds: the source picture (raw image id) cut into
 * tileWidth x tileHeight frames, the frame origins, and the tile map, whose rows the builder points
 * at the rows of the atlas it puts in image.
 */
public class TileSetInfo {

	public Image image;
	public short imageId;
	public int tileWidth, tileHeight;
	public short[][] origins;
	/**
	 * Rows hold {source tile, transform}, or {-1,-1} when unused; the builder resets every row
	 * before filling.
	 */
	public byte[][] tileMap;
	public int[] palette;
}
