/*
 * Checks TileGraph as a map from short keys, kept in ascending order, to lists of short values
 * with an optional object per key, including reverse lookup by value. The last test pins how
 * PackedCoords packs two signed bytes into a short and splits an int into two shorts.
 */
package com.velreren.engine.core.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Rules of TileGraph and PackedCoords that the game and TileSetBuilder rely on. */
public class EngineTest {

	/**
	 * Returning short makes put and set pick their short overloads instead of boxing the int into
	 * the Object one.
	 */
	private static short s(int v) {
		return (short) v;
	}

	@Test
	public void keysStaySorted() {
		TileGraph t = new TileGraph(2, 1, true, false);
		short[] keys = { 5, -3, 9, 0, 7 };
		for (int i = 0; i < keys.length; i++) {
			// The object put adds the key, growing the arrays.
			t.put(keys[i], (Object) "o");
			t.put(keys[i], s(1));
		}
		assertEquals(5, t.count);
		assertEquals("o", t.get((short) 9));
		short[] sorted = { -3, 0, 5, 7, 9 };
		for (int i = 0; i < sorted.length; i++) {
			assertEquals(sorted[i], t.order[i]);
		}
	}

	@Test
	public void putAppendsSetReplacesRemoveDrops() {
		TileGraph t = new TileGraph();
		t.put(s(4), s(1));
		t.put(s(4), s(2));
		assertArrayEquals(new short[] { 1, 2 }, t.getChildren(s(4)));
		t.set(s(4), s(9));
		assertArrayEquals(new short[] { 9 }, t.getChildren(s(4)));
		// putShorts appends every element after the value set above, duplicates included.
		t.putShorts(s(4), new short[] { 3, 3 });
		assertArrayEquals(new short[] { 9, 3, 3 }, t.getChildren(s(4)));
		t.remove(s(4));
		assertFalse(t.contains(s(4)));
		assertNull(t.getChildren(s(4)));
		assertEquals(0, t.count);
	}

	@Test
	public void forwardAndReverseLookup() {
		TileGraph t = new TileGraph();
		t.put(s(2), s(7));
		t.put(s(1), s(7));
		t.put(s(2), s(8));
		assertArrayEquals(new short[] { 7, 8 }, t.getChildren(s(2)));
		// Reverse lookup lists the keys ascending, 1 before 2, though key 2 gained value 7 first.
		assertArrayEquals(new short[] { 1, 2 }, t.keysWithValue(s(7)));
		assertArrayEquals(new short[] { 2 }, t.keysWithValue(s(8)));
		assertNull(t.keysWithValue(s(5)));
		assertNull(t.getChildren(s(3)));
	}

	@Test
	public void objectsBesideShortValues() {
		TileGraph t = new TileGraph(false, true);
		Object unit = new Object();
		t.put(s(3), s(5));
		t.put(s(3), unit);
		t.put(s(4), unit);
		assertSame(unit, t.get(s(3)));
		// The object stored for key 3 is not among its short values, and key 4, holding only an
		// object, has none.
		assertArrayEquals(new short[] { 5 }, t.getChildren(s(3)));
		assertNull(t.getChildren(s(4)));
		assertNull(t.get(s(5)));
	}

	@Test
	public void removeValueDropsKeyWithItsLastValue() {
		TileGraph t = new TileGraph(true, false);
		t.put(s(6), s(1));
		t.put(s(6), s(2));
		short[] handedOut = t.getChildren(s(6));
		t.removeValue(s(6), s(1));
		assertArrayEquals(new short[] { 2 }, t.getChildren(s(6)));
		// The array handed out before the removal still reads 1, 2.
		assertArrayEquals(new short[] { 1, 2 }, handedOut);
		t.removeValue(s(6), s(2));
		assertFalse(t.contains(s(6)));
		assertEquals(0, t.count);
	}

	@Test
	public void packAndUnpack() {
		// Worked: x 3 fills the high byte and y -2 the low byte as 0xFE; the array form reads the
		// bytes at index 1 and 2.
		assertEquals(s(0x03FE), PackedCoords.pack((byte) 3, (byte) -2));
		assertEquals(s(0x0204), PackedCoords.pack(new byte[] { 9, 2, 4 }, 1));
		short[] out = new short[3];
		// The high 16 bits go to out[1] and the low 16, read as a signed short, to out[2], so
		// 0xFFF9 becomes -7.
		PackedCoords.unpack((5 << 16) | 0xFFF9, out, 1);
		assertEquals(5, out[1]);
		assertEquals(-7, out[2]);
	}
}
