package com.velreren.engine.core.base;

import com.velreren.render.TileSetInfo;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Base of the tileset builder: a chain node over a TileSetInfo with the layout helpers the builder
 * uses. A used tile id is source*4 + v, where v = 0..3 selects the MIDP transform {none, mirror,
 * mirror+rot180, rot180}; a tileMap row holds {source tile, transform}, or {-1,-1} when unused.
 * Part of the project's own engine.
 */
public abstract class TileLoaderBase extends RenderNode {

	/** The MIDP transform of each v (the engine's own Sprite shadows the simple name here). */
	private static final byte[] TRANSFORMS = { javax.microedition.lcdui.game.Sprite.TRANS_NONE,
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
			javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
			javax.microedition.lcdui.game.Sprite.TRANS_ROT180 };

	protected TileSetInfo info;
	protected TileGraph used;
	/**
	 * Passed to buildTiles unchanged by run.
	 */
	protected byte mode, direction;

	public TileLoaderBase(RenderNode parent, TileSetInfo info) {
		super(parent);
		this.info = info;
	}

	public boolean run(ProgressListener l) {
		// An IOException from buildTiles is returned as false rather than thrown.
		try {
			this.buildTiles(this.used, this.mode, this.direction);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	protected abstract void buildTiles(TileGraph used, byte mode, byte direction) throws IOException;

	/** {x,y} of every tileWidth x tileHeight cell of the image, row by row. */
	protected short[][] computeOrigins(int imgW, int imgH) {
		// The integer division drops part tiles at the right and bottom: a 100x50 image with 32x16
		// tiles gives 3 x 3 = 9 origins, and the 5th is {32,16}.
		int cols = imgW / this.info.tileWidth;
		short[][] origins = new short[cols * (imgH / this.info.tileHeight)][2];
		for (int i = 0; i < origins.length; i++) {
			origins[i][0] = (short) (i % cols * this.info.tileWidth);
			origins[i][1] = (short) (i / cols * this.info.tileHeight);
		}
		return origins;
	}

	protected void buildSingle(TileGraph used, byte tileCount) {
		this.fill(used, tileCount, false);
	}

	/** As buildSingle; a map with one row per used id (mode 2) is indexed by the id's position. */
	protected void buildGrouped(TileGraph used, byte tileCount) {
		this.fill(used, tileCount, this.info.tileMap.length == used.count);
	}

	/** Counts the source tiles used only with a transform. */
	protected int countRuns(TileGraph used, byte tileCount) {
		int runs = 0;
		for (short s = 0; s < tileCount; s++) {
			// Ids s*4..s*4+3 are the four transforms of source s, and s*4 is the untransformed
			// one.
			short id = (short) (s * 4);
			if (!used.contains(id) && (used.contains((short) (id + 1)) || used.contains((short) (id + 2)) || used.contains((short) (id + 3)))) {
				runs++;
			}
		}
		return runs;
	}

	/** Fills tileMap as buildGrouped does and returns {id, source} of the used ids with a transform. */
	protected short[][] buildExtra(TileGraph used, byte tileCount, byte direction, int runs) {
		this.buildGrouped(used, tileCount);
		short[][] rows = new short[used.count][];
		int n = 0;
		for (int i = 0; i < used.count; i++) {
			short id = used.order[i];
			// Skips v = 0 ids and ids whose source is at or past tileCount.
			if ((id & 3) != 0 && (id >> 2) < tileCount) {
				rows[n++] = new short[] { id, (short) (id >> 2) };
			}
		}
		short[][] extra = new short[n][];
		System.arraycopy(rows, 0, extra, 0, n);
		return extra;
	}

	/** Replaces colours of info.image: the palette holds pairs (from ARGB, to ARGB). */
	protected void applyPalette(int[] palette) {
		if (palette == null) {
			return;
		}
		Image image = this.info.image;
		int w = image.getWidth();
		int h = image.getHeight();
		// Holds the whole picture as w*h ints at once.
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			// The first matching pair wins, and a pixel stops at its first match, so swaps never
			// chain. An odd last entry is ignored.
			for (int j = 0; j + 1 < palette.length; j += 2) {
				if (pixels[i] == palette[j]) {
					pixels[i] = palette[j + 1];
					break;
				}
			}
		}
		// createRGBImage makes a new image with alpha, and info.image now points to it.
		this.info.image = Image.createRGBImage(pixels, w, h, true);
	}

	/** Sets the row of each used id ({-1,-1} for the others), by id or by position in used. */
	private void fill(TileGraph used, byte tileCount, boolean byPosition) {
		byte[][] map = this.info.tileMap;
		// Rows that no used id reaches stay {-1,-1}.
		for (int i = 0; i < map.length; i++) {
			map[i][0] = -1;
			map[i][1] = -1;
		}
		for (int i = 0; i < used.count; i++) {
			int id = used.order[i];
			int row = byPosition ? i : id;
			// Ids past tileCount and rows past the map are skipped, not rejected. For example, id
			// 13 by id fills row 13 with {3, TRANS_MIRROR}.
			if ((id >> 2) < tileCount && row < map.length) {
				map[row][0] = (byte) (id >> 2);
				map[row][1] = TRANSFORMS[id & 3];
			}
		}
	}
}
