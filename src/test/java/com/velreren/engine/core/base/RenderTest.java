/*
 * Drives the render loaders against the test pack: a hand-built one-cell TileLayer run through
 * ImageResourceLoader, TileSetBuilder in modes 3 and 4 with a small set of used ids, and a
 * TextRenderer taken through initialize, reset and initialize again. Results are compared with the
 * pack's own images pixel by pixel, or checked for any non-black ink.
 */
package com.velreren.engine.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velreren.render.ImageResourceLoader;
import com.velreren.render.TextRenderer;
import com.velreren.render.TileLayer;
import com.velreren.render.TileSetBuilder;
import com.velreren.render.TileSetInfo;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The render loaders: mirror variant 3 of a tile layer, tileset modes 3 and 4, and a font after reset. */
public class RenderTest {

	private ResourceManager pack;

	@Before
	public void loadPack() throws Exception {
		this.pack = Phone.pack();
	}

	@Test
	public void variant3FlipsTileAndOverlayTopToBottom() {
		TileLayer layer = new TileLayer();
		layer.cells = new short[][] { { 1 } };
		layer.variants = new byte[][] { { 3 } };
		layer.axes = new byte[][] { { 0 } };
		layer.packedCoords = new int[][] { { 0 } };
		layer.stepX = layer.stepY = new short[][] { { 8 } };
		layer.tileIds = new short[] { 21 };
		layer.overlayIds = new short[] { 14 };
		// Two segment records, of variants 0 and 3.
		layer.segments = new short[][][][] { { { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3 } } } };
		assertTrue(new ImageResourceLoader((byte) 1, null, layer).run(null));
		// Slot 3 of the first row holds the variant 3 image, which must be image 21 turned top to
		// bottom.
		assertFlippedY(this.pack.image((short) 21), layer.tileImages[0][3]);
		assertFlippedY(this.pack.image((short) 14), layer.overlayImages[0][3]);
	}

	@Test
	public void tileSetBuildsModes3And4() {
		for (byte mode = 3; mode <= 4; mode++) {
			TileSetInfo info = new TileSetInfo();
			info.imageId = 21;
			info.tileWidth = 32;
			info.tileHeight = 16;
			TileSetBuilder b = new TileSetBuilder(null, info);
			// Frame 0 as it is and frame 2 only mirrored (id 2*4+1).
			b.used = new TileGraph();
			b.used.set((short) 0, (short) 0);
			b.used.set((short) 9, (short) 9);
			b.mode = mode;
			assertTrue(b.run(null));
			// The map is indexed by id, so its length is the highest used id, 9, plus one.
			assertEquals(10, info.tileMap.length);
			// Each id's atlas row, drawn with its transform, shows its frame (mirrored for id 9).
			int[] a = new int[32], s = new int[32];
			for (int id = 0; id < 10; id += 9) {
				int row = info.tileMap[id][0], t = info.tileMap[id][1];
				for (int y = 0; y < 16; y++) {
					info.image.getRGB(a, 0, 32, 0, row * 16 + y, 32, 1);
					// The source frame starts id >> 2 frames of 32 px in: id 0 reads from x 0, id
					// 9 from x 64.
					this.pack.image((short) 21).getRGB(s, 0, 32, (id >> 2) * 32, y, 32, 1);
					for (int x = 0; x < 32; x++) {
						// Id 9 expects its frame mirrored, and a transform of 2 reads the atlas
						// row mirrored, so a mirrored copy or a plain copy with transform 2 both
						// pass.
						assertEquals(s[id == 9 ? 31 - x : x], a[t == 2 ? 31 - x : x]);
					}
				}
			}
		}
	}

	@Test
	public void fontDrawsAfterReset() {
		TextRenderer font = (TextRenderer) this.pack.load((short) 45, false);
		font.initialize();
		font.reset();
		font.initialize();
		Image screen = Image.createImage(20, 8);
		// A new Graphics draws in black, so the screen starts all black and any set RGB bit counts
		// as ink.
		screen.getGraphics().fillRect(0, 0, 20, 8);
		font.drawText(screen.getGraphics(), new StringBuffer("uno"), 0, 0, 0, 0, 0, 3, false, 0);
		int[] p = new int[160];
		screen.getRGB(p, 0, 20, 0, 0, 20, 8);
		int ink = 0;
		for (int i = 0; i < p.length; i++) {
			ink |= p[i] & 0xFFFFFF;
		}
		assertTrue(ink != 0);
		// Resetting an already reset font must not throw.
		font.reset();
		font.reset();
	}

	/** img is src turned top to bottom. */
	private static void assertFlippedY(Image src, Image img) {
		int w = src.getWidth(), h = src.getHeight();
		int[] a = new int[w * h], b = new int[w * h];
		src.getRGB(a, 0, w, 0, 0, w, h);
		img.getRGB(b, 0, w, 0, 0, w, h);
		for (int i = 0; i < a.length; i++) {
			// Worked: with w 4 and h 2, b[1] is row 0, column 1 and must equal a[5], row 1, column
			// 1.
			assertEquals(a[(h - 1 - i / w) * w + i % w], b[i]);
		}
	}
}
