package com.dratalin;

import com.mobile.game.engine.core.BaseTextRenderer;
import com.mobile.game.engine.core.Camera;
import com.mobile.game.engine.core.GameCanvasBase;
import com.mobile.game.engine.core.GameObject;
import com.mobile.game.engine.core.ProgressListener;
import com.mobile.game.engine.core.ResourceManager;
import com.mobile.game.engine.core.ScreenInfo;
import com.mobile.game.engine.core.SpriteImage;
import com.mobile.game.engine.core.TileGraph;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public class ConquerCanvas extends GameCanvasBase implements Runnable, ProgressListener {
	private ResourceManager textRenderer = null;
	private Graphics graphics = null;
	private BaseTextRenderer font = null;
	private Camera camera = null;
	private GameObject hero = null;
	short[] baseColor = new short[3];
	private short[][] levelMap = null;
	private int bottomLimit = 0;
	private int activeSide = 0;
	short baseOffset = 0;
	private ScreenInfo display = null;
	private long lastFrameTime = 0L;
	private StringBuffer textBuffer = new StringBuffer();
	private int frameCount = 0;
	private int mode = 0;
	private TileGraph enemyUnits = null;
	private TileGraph animations = null;
	private Vector events = null;
	private short firstUnitId = -1;
	private TileGraph ballVelocities = null;
	private TileGraph bottomBalls = null;
	private TileGraph bottomStates = null;
	private TileGraph battlePlan = null;
	private TileGraph flagLayer = null;
	private TileGraph countLayer = null;
	private short[][] cells = null;
	private Vector deadUnits = null;
	Player music = null;

	// Advances each running animation to its next frame once the current frame's delay has passed.
	private void updateAnimations() {
		int index = animations.count;

		// Counts down from the last entry, so an empty list does nothing.
		while (--index >= 0) {
			GameObject animObject = (GameObject) animations.items[index];
			long millis = System.currentTimeMillis();
			// A frame advances only once its per-action, per-direction delay has elapsed since the
			// last change.
			if (animObject.frameTime + animObject.animation.frameDelays[animObject.action][animObject.direction] <= millis) {
				animObject.frameTime = millis;
				// After the last frame of the current action and direction the index wraps to
				// zero, so animations loop.
				if (animObject.frameIndex < animObject.animation.frameCounts[animObject.action][animObject.direction] - 1) {
					animObject.frameIndex++;
				} else {
					animObject.frameIndex = 0;
				}
			}
		}
	}

	private final void drawStats(Graphics g2) {
		drawSelectedInfo();
		// The stats panel top sits 24 pixels plus one text line and one pixel above the bottom of
		// the screen.
		this.activeSide = this.display.getHeight() - 24 - this.font.charHeight - 1;
		g2.setColor(3355494);
		g2.fillRect(this.bottomLimit, this.activeSide, this.display.getWidth(),
				this.display.getHeight());
		g2.setColor(16764006);
		g2.drawLine(this.bottomLimit, this.activeSide, this.display.getWidth(),
				this.activeSide);
		// The pre-increment draws a second border line one pixel below the first, giving a
		// two-pixel rule.
		g2.drawLine(this.bottomLimit, ++this.activeSide, this.display.getWidth(),
				this.activeSide);
		this.activeSide += 1;
		this.bottomLimit += 2;
		this.textBuffer = new StringBuffer();
		this.textRenderer.appendText(this.hero.stats[27], true, this.textBuffer);
		this.font.drawText(g2, this.textBuffer, this.bottomLimit, this.activeSide,
				this.font.charWidth * this.textBuffer.length(), this.font.charHeight, 0,
				this.textBuffer.length(), false, 0);
		// Bars stack upward from the bottom, each 5 pixels tall with a 2-pixel gap.
		this.activeSide = (this.display.getHeight() - 5 - 2);
		// This bar is drawn only when its maximum is positive.
		if (this.hero.stats[25] > 0) {
			drawBar(this.bottomLimit, this.activeSide, this.display.getWidth()
					- this.bottomLimit - 2, 5, this.hero.stats[21],
					this.hero.stats[25], 39372, false);
			this.textBuffer = new StringBuffer(String
					.valueOf(this.hero.stats[21]));
			g2.setColor(52224);
			// The value text is right-aligned so it ends two pixels before the right screen edge.
			this.font.drawText(g2, this.textBuffer, this.bottomLimit
					+ this.display.getWidth() - this.bottomLimit - 2
					- this.font.charWidth * this.textBuffer.length(),
					this.activeSide, this.font.charWidth * this.textBuffer.length(),
					this.font.charHeight, 0, this.textBuffer.length(), false, 0);
		}
		this.activeSide = (this.activeSide - 5 - 2);
		drawBar(this.bottomLimit, this.activeSide, this.display.getWidth()
				- this.bottomLimit - 2, 5, this.hero.stats[16],
				this.hero.stats[24], 13369344, false);
		this.textBuffer = new StringBuffer(String.valueOf(this.hero.stats[16]));
		g2.setColor(52224);
		this.font.drawText(g2, this.textBuffer, this.bottomLimit + this.display.getWidth()
				- this.bottomLimit - 2 - this.font.charWidth
				* this.textBuffer.length(), this.activeSide,
				this.font.charWidth * this.textBuffer.length(), this.font.charHeight, 0,
				this.textBuffer.length(), false, 0);

		this.activeSide = (this.activeSide - 5 - 2);
		// This bar's maximum is fixed at 24 rather than taken from the hero's stats.
		drawBar(this.bottomLimit, this.activeSide, this.display.getWidth()
				- this.bottomLimit - 2, 5, this.hero.stats[0], 24,
				52224, true);
		this.textBuffer = new StringBuffer(String.valueOf(this.hero.stats[0]));
		g2.setColor(52224);
		this.font.drawText(g2, this.textBuffer, this.bottomLimit + this.display.getWidth()
				- this.bottomLimit - 2 - this.font.charWidth
				* this.textBuffer.length(), this.activeSide,
				this.font.charWidth * this.textBuffer.length(), this.font.charHeight, 0,
				this.textBuffer.length(), false, 0);
	}

	// Outlines each level cell as a diamond; cells out of the hero's reach are drawn at half brightness.
	private final void drawMarkers() {
		if (this.levelMap != null) {
			// Distances are computed once per call and indexed in the same order as levelMap.
			short[] levelData = computeDistances(this.levelMap, this.hero);
			short tileHalfWidth = this.camera.tileHalfWidth;
			short tileHalfHeight = this.camera.tileHalfHeight;
			short originX = (short) this.camera.origin[0];
			short originY = (short) this.camera.origin[1];
			short heroRange = this.hero.stats[0];
			short red = this.baseColor[0];
			short green = this.baseColor[1];
			short blue = this.baseColor[2];
			int cellCount = this.levelMap.length;
			// Only cells from the hero's pathStart onward are drawn, walking backward from the
			// last cell.
			for (int index = cellCount; --index >= this.hero.pathStart;) {
				if (levelData[index] <= heroRange) {
					this.graphics.setColor(red, green, blue);
				} else {
					// Cells beyond the hero's range are also filled at half of each color channel,
					// shifted right by one.
					drawCell(this.graphics, this.levelMap[index][0],
							this.levelMap[index][1],
							(short) (this.baseColor[0] >> 1),
							(short) (this.baseColor[1] >> 1),
							(short) (this.baseColor[2] >> 1));
					this.graphics.setColor(red >> 1, green >> 1, blue >> 1);
				}
				int[] screenPos = this.camera.toScreen(this.levelMap[index][0],
						this.levelMap[index][1], originX, originY);
				int x = screenPos[0];
				int y = screenPos[1];
				// The four lines join the tile's top, right, bottom and left points into a diamond
				// around the cell center.
				this.graphics.drawLine(x, y - tileHalfHeight, x + tileHalfWidth, y);
				this.graphics.drawLine(x + tileHalfWidth, y, x, y + tileHalfHeight);
				this.graphics.drawLine(x, y + tileHalfHeight, x - tileHalfWidth, y);
				this.graphics.drawLine(x - tileHalfWidth, y, x, y - tileHalfHeight);
			}
		}
	}

	private final void clearSelection() {
		drawBanner((short) 219, 1);
	}

	// Slides the side icons in (state 1) or out (state 2) and marks them settled (state 3) on arrival.
	private final void layoutBalls() {
		short margin = 2;
		int top = this.baseOffset + margin + margin;
		int hiddenX = -getCachedUnit(1).getWidth();
		// Each icon starts hiddenX, its own width left of the screen edge, so a fully hidden icon
		// leaves no visible column.
		int shownX = margin;
		short[] keys = this.flagLayer.keys;
		int count = this.flagLayer.count;

		while (--count >= 0) {
			short key = keys[count];
			SpriteImage cell = getCachedUnit(key);
			this.activeSide = this.battlePlan.getValues(key)[0];
			short position = this.flagLayer.getValues(key)[0];
			short speed = this.battlePlan.getValues(key)[0];
			short state = this.countLayer.getValues(key)[0];
			// State 1 moves right by speed each frame until it reaches shownX, then clamps there;
			// overshoot is cut back, so a speed of 5 from -12 stops at 2, not 3.
			if (state == 1) {
				if (position - shownX < 0) {
					position += speed;
				}
				if (position - shownX >= 0) {
					position = (short) shownX;
					state = 3;
				}
			} else if (state == 2) {
				if (position - hiddenX > 0) {
					position -= speed;
				}
				if (position - hiddenX <= 0) {
					position = (short) hiddenX;
					state = 3;
				}
			}
			// Vertical slot comes from the loop index, so each icon sits one icon height plus two
			// pixels below the previous one.
			getCachedUnit(key).draw(this.graphics, position, count
					* (cell.getHeight() + 2) + top, (byte) 0);
			// The position and state are re-stored after removing the old entry, so each key keeps
			// a single value per layer.
			this.flagLayer.remove(key);
			this.flagLayer.add(key, position);
			this.countLayer.remove(key);
			this.countLayer.add(key, state);
		}
		// The right column rests its icon width plus margin in from the right edge and hides one
		// icon width beyond it.
		int shownRightX = this.display.getWidth()
				- getCachedUnit(1).getWidth() - shownX;
		int hiddenRightX = this.display.getWidth() + getCachedUnit(1).getWidth();
		short[] rightKeys = this.bottomBalls.keys;
		int rightCount = this.bottomBalls.count;

		while (--rightCount >= 0) {
			short key = rightKeys[rightCount];
			SpriteImage cell = getCachedUnit(key);
			// Right-side velocities are stored with the opposite sign and negated here, so a
			// positive stored speed moves the icon left while sliding in.
			this.activeSide = (-this.ballVelocities.getValues(key)[0]);
			short position = this.bottomBalls.getValues(key)[0];
			short speed = (short) (-this.ballVelocities.getValues(key)[0]);
			short state = this.bottomStates.getValues(key)[0];
			if (state == 1) {
				// State 1 on the right moves toward shownRightX from a larger x and clamps once it
				// reaches or passes it.
				if (position - shownRightX > 0) {
					position += speed;
				}
				if (position - shownRightX <= 0) {
					position = (short) shownRightX;
					state = 3;
				}
			} else if (state == 2) {
				// State 2 on the right subtracts the negated speed, moving right until it clamps
				// at hiddenRightX.
				if (position - hiddenRightX < 0) {
					position -= speed;
				}
				if (position - hiddenRightX >= 0) {
					position = (short) hiddenRightX;
					state = 3;
				}
			}
			getCachedUnit(key).draw(this.graphics, position, rightCount
					* (cell.getHeight() + 2) + top, (byte) 0);
			this.bottomBalls.remove(key);
			this.bottomBalls.add(key, position);
			this.bottomStates.remove(key);
			this.bottomStates.add(key, state);
		}
	}

	public void setMode2(int i2) {
		this.mode = i2;
	}

}
