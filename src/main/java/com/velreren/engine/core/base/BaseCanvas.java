package com.velreren.engine.core.base;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas base of the game: paint goes to drawFrame, and key events become keypad
 * ints (0..9; UP 2, DOWN 8, LEFT 4, RIGHT 6, FIRE 5; left soft key 5, right soft key 0). Part of
 * the project's own engine.
 */
public abstract class BaseCanvas extends Canvas {

	public BaseCanvas() {
		// Full-screen mode gives the whole display to drawFrame and passes the soft keys on as key
		// codes.
		this.setFullScreenMode(true);
	}

	protected void paint(Graphics g) {
		this.drawFrame(g);
	}

	public abstract void drawFrame(Object g);

	public abstract void handleKey(int key);

	/** Stores the key held (0 when released). */
	public abstract void setHeldKey(int key);

	/** handleKey clears the held key, so setHeldKey comes after it. */
	public void keyPressed(int code) {
		int k = this.keypad(code);
		if (k >= 0) {
			this.handleKey(k);
			this.setHeldKey(k);
		}
	}

	public void keyRepeated(int code) {
		int k = this.keypad(code);
		if (k >= 0) {
			this.setHeldKey(k);
		}
	}

	public void keyReleased(int code) {
		// Any release clears the held key, even the release of a key the game ignores.
		this.setHeldKey(0);
	}

	/** The keypad int of a key code, or -1 for keys the game does not use. */
	private int keypad(int code) {
		// Digit keys are checked first, so 2, 4, 6 and 8 map by digit and not through game
		// actions.
		if (code >= KEY_NUM0 && code <= KEY_NUM9) {
			return code - KEY_NUM0;
		}
		// Soft keys are checked before getGameAction, which may reject their codes.
		if (code == -6) {
			return 5;
		}
		if (code == -7) {
			return 0;
		}
		switch (this.getGameAction(code)) {
			case UP:
				return 2;
			case DOWN:
				return 8;
			case LEFT:
				return 4;
			case RIGHT:
				return 6;
			case FIRE:
				return 5;
			default:
				return -1;
		}
	}
}
