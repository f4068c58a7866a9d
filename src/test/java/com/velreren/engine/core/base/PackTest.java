package com.velreren.engine.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velreren.render.TextRenderer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The resource pack, a font built through the render loaders, and the map tileset built by TileSetBuilder. */
public class PackTest {

	private ResourceManager pack;

	@Before
	public void loadPack() throws Exception {
		this.pack = Phone.pack();
	}

	@Test
	public void getsFontSpriteAndTextById() {
		BaseTextRenderer font = (BaseTextRenderer) this.pack.load((short) 46, false);
		assertTrue(font instanceof TextRenderer);
		assertEquals(6, font.charWidth);
		assertEquals(7, font.lineHeight);
		// Each load builds a new object; nothing is cached between calls.
		assertNotSame(font, this.pack.load((short) 46, false));
		Sprite sprite = (Sprite) this.pack.load((short) 187, false);
		assertEquals(128, sprite.getWidth());
		assertEquals(187, sprite.getId());
		StringBuffer text = new StringBuffer("old");
		this.pack.loadText((short) 217, false, text);
		assertEquals("\u00a1Pulsa 5!", text.toString());
		// An unknown text id replaces the buffer with "#" and the id. An unknown load throws
		// instead.
		this.pack.loadText((short) 999, false, text);
		assertEquals("#999", text.toString());
		try {
			this.pack.load((short) 999, false);
			fail("unknown id loaded");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().indexOf("999") >= 0);
		}
	}

	@Test
	public void fontWrapsSentenceIntoLines() {
		BaseTextRenderer font = (BaseTextRenderer) this.pack.load((short) 45, false);
		font.setListener(null);
		font.initialize();
		Image screen = blank(60, 40);
		// 6 px glyphs in 48 px: "uno dos" fills the first line, "tres" wraps to the second.
		StringBuffer s = new StringBuffer("uno dos tres");
		font.drawText(screen.getGraphics(), s, 0, 0, 48, 0, 0, s.length(), false, 0);
		assertTrue(inked(screen, 0, 10));
		assertTrue(inked(screen, 10, 10));
		assertFalse(inked(screen, 20, 20));
		screen = blank(60, 40);
		// A width of 0 means no wrapping, so the whole sentence stays on the first line.
		font.drawText(screen.getGraphics(), s, 0, 0, 0, 0, 0, s.length(), false, 0);
		assertTrue(inked(screen, 0, 10));
		assertFalse(inked(screen, 10, 30));
	}

	@Test
	public void backdropDrawsFromTileSetBuilderAtlas() {
		Backdrop map = (Backdrop) this.pack.load((short) 230, false);
		final int[] progress = new int[2];
		map.prepare();
		map.controller.setListener(new ProgressListener() {
			public void begin(int total) {
				progress[0] = total;
			}

			public void advance(int index) {
				progress[1]++;
			}
		});
		map.start();
		// The tileset and the six placed units.
		assertEquals(7, progress[0]);
		assertEquals(7, progress[1]);
		// Frames 0, 2, 3, 4 and 6 are used (1 and 5 are not): five 32x16 atlas rows.
		assertEquals(32, map.tileset.image.getWidth());
		assertEquals(80, map.tileset.image.getHeight());
		// atlasRows maps a frame to its atlas row; -1 marks a frame that is not used.
		assertEquals(-1, map.atlasRows[1]);
		assertEquals(1, map.atlasRows[2]);
		assertEquals(3, map.atlasRows[4]);
		assertEquals(4, map.atlasRows[6]);
		Image screen = blank(64, 64);
		map.mainLayer.scrollTo(5, 3, 0, 0, 64, 64);
		// Map cell (5,3) is scrolled to the screen centre, so it lands at pixel (32,32).
		map.paint(screen.getGraphics());
		// Water cell (5,3) centred; the other water frame at (6,4) is one column and one row on, straight below.
		assertEquals(0x2A56B8, rgb(screen, 32, 32));
		assertEquals(0x3A70D8, rgb(screen, 32, 48));
	}

	/**
	 * A black fill lets inked and rgb treat any non-black pixel as drawn.
	 */
	private static Image blank(int w, int h) {
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		return image;
	}

	private static int rgb(Image image, int x, int y) {
		int[] p = new int[1];
		image.getRGB(p, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte so colours compare as plain RGB.
		return p[0] & 0xFFFFFF;
	}

	/** True if a row y..y+h-1 has a non-black pixel. */
	private static boolean inked(Image image, int y, int h) {
		int w = image.getWidth();
		int[] p = new int[w * h];
		image.getRGB(p, 0, w, 0, y, w, h);
		for (int i = 0; i < p.length; i++) {
			if ((p[i] & 0xFFFFFF) != 0) {
				return true;
			}
		}
		return false;
	}
}
