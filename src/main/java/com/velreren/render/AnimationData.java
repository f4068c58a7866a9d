package com.velreren.render;

import com.velreren.engine.core.base.PackedCoords;

import javax.microedition.lcdui.Image;

/**
 * A picture composed from parts of a sheet (kind-3 path of ImageResourceLoader): part i of the
 * frame is source rectangle frameIdx[i] drawn with flips[i] at dstX[i],dstY[i]. Nothing in the game builds it yet.
 */
public class AnimationData extends PackedCoords {

	public Image image;
	public short imageId;
	public Image[] frames;
	public short[] frameIdx, flips, srcX, srcY, srcW, srcH, dstX, dstY;

	/** {w,h} that holds every part. */
	public int[] frameSize() {
		int[] size = new int[2];
		for (int i = 0; i < this.frameIdx.length; i++) {
			// frameIdx picks the source rectangle; the dst arrays are indexed by part.
			int s = this.frameIdx[i];
			// Sizes are measured from 0,0. Parts at x 0, width 10 and at x 8, width 6 give width
			// 14.
			size[0] = Math.max(size[0], this.dstX[i] + this.srcW[s]);
			size[1] = Math.max(size[1], this.dstY[i] + this.srcH[s]);
		}
		return size;
	}
}
