package com.velreren.engine.core.base;

/**
 * Root class of the project's engine objects (fonts, sprites, animated pictures, maps, units and
 * map effects): a tile or pixel position, an id and a progress listener. The static helpers pack
 * two bytes into a short key and unpack an int into two shorts. Part of the project's own engine.
 */
public class PackedCoords {

	/** Tile {col,row} of a map object, or pixel {x,y} of a picture placed on screen. */
	public short[] pos = new short[2];

	/** Resource id; a map replaces it with an engine-wide map-object id. */
	short id;
	/** True once a map has given this object a map-object id. */
	boolean onMap;
	/** Listener used when the object builds its pictures. */
	ProgressListener listener;

	public short getId() {
		return this.id;
	}

	public void setListener(ProgressListener l) {
		this.listener = l;
	}

	public static short pack(byte hi, byte lo) {
		// lo is masked so that a negative low byte does not sign-extend over hi. For example,
		// pack(1, -1) gives 0x01FF, which is 511.
		return (short) ((hi << 8) | (lo & 0xFF));
	}

	public static short pack(byte[] b, int off) {
		return pack(b[off], b[off + 1]);
	}

	public static void unpack(int p, short[] out, int off) {
		// The high 16 bits go to out[off] and the low 16 bits to out[off+1]. For example,
		// 0x00030005 gives 3 and 5.
		out[off] = (short) (p >> 16);
		out[off + 1] = (short) p;
	}
}
