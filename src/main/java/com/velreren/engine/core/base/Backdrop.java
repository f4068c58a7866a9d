package com.velreren.engine.core.base;

import com.velreren.render.TileSetBuilder;
import com.velreren.render.TileSetInfo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A level scene: the terrain layer (mainLayer), the overlay layer (layers[0]: cursor, markers) and
 * the unit layer (layers[1]). Its picture is the map tileset, which start() builds into an atlas
 * through com.velreren.render.TileSetBuilder; paint draws the layers' tiles from that atlas and
 * then their objects, back to front. Part of the project's own engine.
 */
public class Backdrop extends ImageSource {

	public TileMap mainLayer;
	public TileMap[] layers;

	/** The tileset TileSetBuilder builds: an atlas of one frame per row. */
	TileSetInfo tileset;
	/** The used tile ids, frame*4 (no transform). */
	TileGraph used;
	/** Atlas row of each tileset frame, -1 when the map does not use it. */
	byte[] atlasRows;

	/** Objects of layers 0 and 1 in drawing order, and their depth keys. */
	private PackedCoords[] drawList = new PackedCoords[16];
	private int[] drawKeys = new int[16];

	/** Moves the view by -(dx,dy) and remembers the viewport; mode is unused. */
	public void scroll(int dx, int dy, byte mode, int x, int y, int w, int h) {
		int[] view = this.mainLayer.view;
		// All three layers share the viewOrigin and view arrays (see loadMap), so this one change
		// moves every layer.
		this.mainLayer.viewOrigin[0] -= dx;
		this.mainLayer.viewOrigin[1] -= dy;
		view[0] = x;
		view[1] = y;
		view[2] = w;
		view[3] = h;
	}

	/** Chains a TileSetBuilder over the tileset (mode 2: one atlas row per used id) before the picture loader. */
	public void prepare() {
		TileSetInfo info = new TileSetInfo();
		info.imageId = this.imageId;
		// The map's tile sizes are half-diamond sizes, so each tileset frame is twice as wide and
		// twice as high.
		info.tileWidth = this.mainLayer.tileWidth * 2;
		info.tileHeight = this.mainLayer.tileHeight * 2;
		this.used = new TileGraph(true, false);
		this.addUsed(this.mainLayer);
		this.addUsed(this.layers[0]);
		this.addUsed(this.layers[1]);
		TileSetBuilder builder = new TileSetBuilder(null, info);
		builder.used = this.used;
		builder.mode = 2;
		this.tileset = info;
		// The builder is the loader's parent, so it runs first and fills tileset.tileMap, which
		// decode reads.
		this.controller = new Loader(this, builder);
		this.controller.setListener(this.listener);
	}

	/** Runs after the builder: reads the atlas rows, then decodes the objects' pictures. */
	boolean decode(ProgressListener l) {
		// In mode 2 the builder rewrites tileMap[i] to {atlas row, 0} for the i-th used id.
		this.atlasRows = new byte[128];
		// Tile ids are bytes, so frames 0..127 cover every id a grid can hold.
		for (int i = 0; i < 128; i++) {
			this.atlasRows[i] = -1;
		}
		for (int i = 0; i < this.used.count; i++) {
			// used.order keeps ids as frame*4; shifting by 2 gives the frame back, for example id
			// 12 is frame 3.
			this.atlasRows[this.used.order[i] >> 2] = this.tileset.tileMap[i][0];
		}
		TileGraph a = this.layers[0].objects;
		TileGraph b = this.layers[1].objects;
		if (l != null) {
			// One step for the atlas rows, then one step per object of layers 0 and 1.
			l.begin(1 + a.count + b.count);
			l.advance(0);
		}
		for (int i = 0; i < a.count + b.count; i++) {
			Object o = i < a.count ? a.items[i] : b.items[i - a.count];
			if (o instanceof Unit) {
				((Unit) o).sprite.picture();
			} else if (o instanceof ImageSource) {
				((ImageSource) o).picture();
			}
			if (l != null) {
				l.advance(i + 1);
			}
		}
		return true;
	}

	/** Fills the viewport black, draws the tiles of the three layers, then the objects of layers 0 and 1. */
	public void paint(Graphics g) {
		int[] view = this.mainLayer.view;
		int vx = view[0], vy = view[1], vw = view[2], vh = view[3];
		// A zero width means scroll has not set the viewport yet.
		if (vw == 0) {
			// No viewport given yet: use the clip.
			vx = g.getClipX();
			vy = g.getClipY();
			vw = g.getClipWidth();
			vh = g.getClipHeight();
		}
		g.setColor(0);
		g.fillRect(vx, vy, vw, vh);
		this.paintTiles(g, this.mainLayer, vx, vy, vw, vh);
		this.paintTiles(g, this.layers[0], vx, vy, vw, vh);
		this.paintTiles(g, this.layers[1], vx, vy, vw, vh);

		// Depth is col+row; at equal depth layer 0 comes first (insertion sort keeps that order).
		int n = 0;
		for (int k = 0; k < 2; k++) {
			TileGraph objects = this.layers[k].objects;
			for (int i = 0; i < objects.count; i++) {
				// The list doubles when full and is kept for later frames.
				if (n == this.drawList.length) {
					PackedCoords[] list = new PackedCoords[n * 2];
					int[] keys = new int[n * 2];
					System.arraycopy(this.drawList, 0, list, 0, n);
					System.arraycopy(this.drawKeys, 0, keys, 0, n);
					this.drawList = list;
					this.drawKeys = keys;
				}
				PackedCoords o = (PackedCoords) objects.items[i];
				// Each depth gets two keys, one per layer. Objects at (3,2) give 10 on layer 0 and
				// 11 on layer 1, and (2,2) on layer 1 gives 9, which is drawn before both.
				int key = (o.pos[0] + o.pos[1]) * 2 + k;
				int j = n++;
				// The comparison is strict, so equal keys keep the order they were added in.
				while (j > 0 && this.drawKeys[j - 1] > key) {
					this.drawKeys[j] = this.drawKeys[j - 1];
					this.drawList[j] = this.drawList[j - 1];
					j--;
				}
				this.drawKeys[j] = key;
				this.drawList[j] = o;
			}
		}
		for (int i = 0; i < n; i++) {
			this.paintObject(g, this.drawList[i]);
			// Cleared so the list holds no objects between frames.
			this.drawList[i] = null;
		}
	}

	private void addUsed(TileMap layer) {
		for (int r = 0; r < layer.tileIds.length; r++) {
			for (int c = 0; c < layer.tileIds[r].length; c++) {
				if (layer.tileIds[r][c] >= 0) {
					// Stored as frame*4 to match the builder's id form, with no transform. Frame
					// 127 gives 508, which fits in a short.
					short id = (short) (layer.tileIds[r][c] * 4);
					this.used.set(id, id);
				}
			}
		}
	}

	/** Draws each cell's atlas frame centred on the cell, skipping cells outside the viewport. */
	private void paintTiles(Graphics g, TileMap layer, int vx, int vy, int vw, int vh) {
		Image atlas = this.tileset.image;
		int tw = layer.tileWidth, th = layer.tileHeight;
		for (int r = 0; r < layer.tileIds.length; r++) {
			for (int c = 0; c < layer.tileIds[r].length; c++) {
				int frame = layer.tileIds[r][c];
				// Frames with no atlas row are skipped.
				if (frame < 0 || this.atlasRows[frame] < 0) {
					continue;
				}
				// Isometric placement: x,y is the frame's top left, one tile width and one tile
				// height above and left of the cell centre. With tw 16, th 8, column 2, row 1 and
				// origin 0 this gives x 0, y 16.
				int x = layer.viewOrigin[0] + (c - r) * tw - tw;
				int y = layer.viewOrigin[1] + (c + r) * th - th;
				// Draws only frames that overlap the viewport.
				if (x < vx + vw && x + 2 * tw > vx && y < vy + vh && y + 2 * th > vy) {
					// The atlas has one frame per row, so the source x is 0 and the source y is
					// the row times the frame height.
					g.drawRegion(atlas, 0, this.atlasRows[frame] * 2 * th, 2 * tw, 2 * th, 0, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * A Unit is drawn at viewOrigin+drawPos, an ImageSource at its cell, both with their frame's
	 * bottom centre on the cell's bottom corner; an Effect's sprite is centred on its cell.
	 */
	private void paintObject(Graphics g, PackedCoords o) {
		TileMap m = this.mainLayer;
		// x,y is the cell's centre; y + tileHeight is the cell's bottom corner.
		int x = m.viewOrigin[0] + (o.pos[0] - o.pos[1]) * m.tileWidth;
		int y = m.viewOrigin[1] + (o.pos[0] + o.pos[1]) * m.tileHeight;
		if (o instanceof Unit) {
			Unit u = (Unit) o;
			// Units use their pixel drawPos, which can fall between cells during a walk. The
			// result is also stored in screenPos.
			u.screenPos[0] = m.viewOrigin[0] + u.drawPos[0];
			u.screenPos[1] = m.viewOrigin[1] + u.drawPos[1];
			u.sprite.drawFrame(g, u.animGroup, u.animDir, u.frame, u.screenPos[0], u.screenPos[1] + m.tileHeight);
		} else if (o instanceof Effect) {
			Sprite s = ((Effect) o).sprite;
			if (s != null) {
				s.paint(g, x - (s.getWidth() >> 1), y - (s.getHeight() >> 1), (byte) 0);
			}
		} else if (o instanceof ImageSource) {
			ImageSource s = (ImageSource) o;
			s.drawFrame(g, s.mode, s.dir, s.frame, x, y + m.tileHeight);
		}
	}
}
