package com.velreren.engine.core.base;

/**
 * Sorted short-keyed table: each key carries a list of short values (with reverse lookup by value)
 * and/or one object. Keys are kept ascending in parallel arrays, entries 0..count-1. A value array
 * handed out is never changed afterwards: appends and removeValue build new arrays. The constructor flags
 * have no effect; every table holds both kinds of value. Part of the project's own engine.
 */
public class TileGraph {

	/**
	 * Entries in use; from count on, items and entries are null.
	 */
	public int count;
	/** Keys, ascending. */
	public short[] order;
	/** Object of each key, or null. */
	public Object[] items;
	/** Short values of each key (exact length), or null. */
	public short[][] entries;

	/**
	 * Slots added each time the arrays are full; must be at least 1.
	 */
	private int growth;

	public TileGraph() {
		this(8, 8, true, true);
	}

	public TileGraph(boolean multi, boolean objects) {
		this(8, 8, multi, objects);
	}

	public TileGraph(int capacity, int growth, boolean multi, boolean objects) {
		this.order = new short[capacity];
		this.items = new Object[capacity];
		this.entries = new short[capacity][];
		this.growth = growth;
	}

	/** The key's values, or null. */
	public short[] getChildren(short k) {
		int i = this.index(k);
		return i < 0 ? null : this.entries[i];
	}

	/** The keys whose values contain v, ascending, or null. */
	public short[] keysWithValue(short v) {
		short[] found = null;
		int n = 0;
		for (int i = 0; i < this.count; i++) {
			short[] values = this.entries[i];
			for (int j = 0; values != null && j < values.length; j++) {
				if (values[j] == v) {
					if (found == null) {
						// Sized for every key matching; the break adds each key at most once, and
						// the copy below trims to n.
						found = new short[this.count];
					}
					found[n++] = this.order[i];
					break;
				}
			}
		}
		if (found == null) {
			return null;
		}
		short[] keys = new short[n];
		System.arraycopy(found, 0, keys, 0, n);
		return keys;
	}

	public Object get(short k) {
		int i = this.index(k);
		return i < 0 ? null : this.items[i];
	}

	/** Appends v to the key's values. */
	public void put(short k, short v) {
		// Goes through putShorts, so the key's existing array is replaced, never written in place.
		this.putShorts(k, new short[] { v });
	}

	public void put(short k, Object o) {
		// slot may grow the arrays, so it runs before the array is read.
		int i = this.slot(k);
		this.items[i] = o;
	}

	/** Replaces the key's values with {v}. */
	public void set(short k, short v) {
		int i = this.slot(k);
		// A fresh array, so arrays handed out earlier keep their old values.
		this.entries[i] = new short[] { v };
	}

	/** Appends a copy of vs to the key's values. */
	public void putShorts(short k, short[] vs) {
		int i = this.slot(k);
		short[] old = this.entries[i];
		int n = old == null ? 0 : old.length;
		short[] values = new short[n + vs.length];
		if (old != null) {
			System.arraycopy(old, 0, values, 0, n);
		}
		// Duplicates are kept: old {3,7} plus vs {7} gives {3,7,7}.
		System.arraycopy(vs, 0, values, n, vs.length);
		this.entries[i] = values;
	}

	public void add(PackedCoords o) {
		this.put(o.getId(), o);
	}

	/** Drops the key with its object and values. */
	public void remove(short k) {
		int i = this.index(k);
		if (i >= 0) {
			// Shift the tail left over i; with count 5 and i = 1, three entries move.
			this.count--;
			System.arraycopy(this.order, i + 1, this.order, i, this.count - i);
			System.arraycopy(this.items, i + 1, this.items, i, this.count - i);
			System.arraycopy(this.entries, i + 1, this.entries, i, this.count - i);
			// Drop the references in the freed last slot so that items and entries stay null from
			// count on.
			this.items[this.count] = null;
			this.entries[this.count] = null;
		}
	}

	public boolean contains(short k) {
		return this.index(k) >= 0;
	}

	/** Removes one v from the key's values; the key goes when no value remains. */
	public void removeValue(short k, short v) {
		int i = this.index(k);
		short[] old = i < 0 ? null : this.entries[i];
		int j = 0;
		// Only the first equal value goes: {4,9,4} less 4 gives {9,4}.
		while (old != null && j < old.length && old[j] != v) {
			j++;
		}
		if (old == null || j == old.length) {
			return;
		}
		// Removing the last value drops the whole key, its object included.
		if (old.length == 1) {
			this.remove(k);
			return;
		}
		short[] values = new short[old.length - 1];
		System.arraycopy(old, 0, values, 0, j);
		System.arraycopy(old, j + 1, values, j, values.length - j);
		this.entries[i] = values;
	}

	public void clear() {
		// Capacity is kept; only the references are dropped.
		for (int i = 0; i < this.count; i++) {
			this.items[i] = null;
			this.entries[i] = null;
		}
		this.count = 0;
	}

	/** Position of k, or -(insertion point + 1). */
	private int index(short k) {
		int lo = 0;
		int hi = this.count - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (this.order[mid] < k) {
				lo = mid + 1;
			} else if (this.order[mid] > k) {
				hi = mid - 1;
			} else {
				return mid;
			}
		}
		// Still negative for insertion point 0 (-1), so a missing key never reads as position 0.
		return -(lo + 1);
	}

	/** Position of k, inserting an empty entry if needed. */
	private int slot(short k) {
		int i = this.index(k);
		if (i >= 0) {
			return i;
		}
		i = -(i + 1);
		// Grow before shifting, because the shift needs one free slot past count.
		if (this.count == this.order.length) {
			int size = this.count + this.growth;
			short[] order = new short[size];
			Object[] items = new Object[size];
			short[][] entries = new short[size][];
			System.arraycopy(this.order, 0, order, 0, this.count);
			System.arraycopy(this.items, 0, items, 0, this.count);
			System.arraycopy(this.entries, 0, entries, 0, this.count);
			this.order = order;
			this.items = items;
			this.entries = entries;
		}
		// Open slot i by moving i..count-1 up one, which keeps the keys ascending.
		System.arraycopy(this.order, i, this.order, i + 1, this.count - i);
		System.arraycopy(this.items, i, this.items, i + 1, this.count - i);
		System.arraycopy(this.entries, i, this.entries, i + 1, this.count - i);
		this.order[i] = k;
		// The opened slot still holds the references that were shifted up to i+1.
		this.items[i] = null;
		this.entries[i] = null;
		this.count++;
		return i;
	}
}
