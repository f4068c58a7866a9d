package com.velreren.engine.core.base;

/**
 * Receives loading progress: begin(total) once, then advance(i) after each step i = 0..total-1.
 * Part of the project's own engine; the game canvas implements it to
 * move its loading bar.
 */
public interface ProgressListener {

	/**
	 * Called once before any advance; total can be 0.
	 */
	void begin(int total);

	void advance(int index);
}
