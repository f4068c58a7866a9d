package com.velreren.engine.core.base;

import javax.microedition.lcdui.Canvas;

/**
 * The game's screen: the canvas size and a synchronous repaint. Part of the project's own engine;
 * the MIDlet gives it the canvas.
 */
public class ScreenInfo {

	/**
	 * Null until setCanvas is called; every other method needs the canvas set first.
	 */
	private Canvas canvas;

	public void setCanvas(Canvas c) {
		this.canvas = c;
	}

	public int getWidth() {
		return this.canvas.getWidth();
	}

	public int getHeight() {
		return this.canvas.getHeight();
	}

	/** Paints now: returns once the canvas has been repainted. */
	public void flush() {
		this.canvas.repaint();
		// repaint only queues the request; serviceRepaints waits until it has been painted.
		this.canvas.serviceRepaints();
	}
}
