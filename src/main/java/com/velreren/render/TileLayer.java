package com.velreren.render;

import com.velreren.engine.core.base.ImageSource;
import com.velreren.engine.core.base.ResourceManager;

import javax.microedition.lcdui.Image;

/**
 * The tables of a layer of image tiles that ImageResourceLoader fills on its kind-1 path and in
 * applyState: per row a tile id and runs of cells (cells[row][run] cells each). Nothing in the game builds it yet.
 */
public class TileLayer extends ImageSource {

	/**
	 * cells[row][run] is the cell count of each run of a row.
	 */
	public short[][] cells;
	public Image[][] tileImages, overlayImages;
	public short[][][][] coords;
	public ResourceManager resources;
	public short[] tileIds, overlayIds;
	public byte[][] variants, axes;
	public int[][] packedCoords;
	public short[][] stepX, stepY;
	/** Records of 7 shorts; [6] is the variant 0..3. */
	public short[][][][] segments;

	/** Cell count of a run. */
	public int countAt(int row, int run) {
		// Returns the stored short as an int.
		return this.cells[row][run];
	}

	public int layerId() {
		return this.getId();
	}
}
