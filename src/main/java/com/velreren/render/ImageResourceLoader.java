package com.velreren.render;

import com.velreren.engine.core.base.ImageSource;
import com.velreren.engine.core.base.LoaderBase;
import com.velreren.engine.core.base.PackedCoords;
import com.velreren.engine.core.base.ProgressListener;
import com.velreren.engine.core.base.RenderNode;
import com.velreren.engine.core.base.ResourceManager;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Asset loader whose kind selects what it builds:
 *	- 1: the tile images of a tile layer.
 *	- 3: the frame image of an animation.
 *	- 8: the glyph atlas of a font.
 */
public class ImageResourceLoader extends LoaderBase {

	/**
	 * Lets table setup run only once when both run and applyState are called.
	 */
	private boolean tableReady = false;
	private boolean fontReady = false;
	private ResourceManager resourceLoader = null;

	public ImageResourceLoader(byte kind, RenderNode parentNode, PackedCoords target) {
		super(kind, parentNode, target);
	}

	public final boolean run(ProgressListener progressBar) {
		if (super.run(progressBar)) {
			switch (this.kind) {
				case 1:
					return this.loadLayerImages(progressBar);
				case 3:
					return this.loadSingleImage(progressBar);
				case 8:
					// The kind-8 path always builds the vertical atlas instead of keeping the font
					// image.
					return this.buildGlyphs(progressBar, false);
				default:
					return true;
			}
		}
		return false;
	}

	/**
	 * Loads the font image and lays out the glyphs.
	 * keepImage true: keep the font image; false: build a single vertical atlas.
	 */
	protected final boolean buildGlyphs(ProgressListener progressBar, boolean keepImage) {

		TextRenderer renderer = (TextRenderer) this.target;

		// initFont also creates the word and line buffers that drawText needs, so it must run
		// before any text is drawn.
		if (!this.fontReady) {
			this.initFont(renderer);
		}

		int glyphCount = renderer.glyphs.length;
		short x, y;

		try {

			if (progressBar != null) {
				progressBar.begin(glyphCount);
			}

			// Load the font image.
			Image fontMaster = null;
			try {
				// On failure progressBar.begin has already been called, and it is not finished.
				fontMaster = this.resourceLoader.createImage(renderer.imageId);
			} catch (IOException error) {
				return false;
			}

			if (keepImage) {

				// Keep the font image and just compute coordinates.
				renderer.fontImage = fontMaster;
				x = renderer.startX;
				y = renderer.startY;

				for (int i = 0; i < glyphCount; i++) {
					renderer.glyphCoords[i][0] = x;
					renderer.glyphCoords[i][1] = y;
					if (renderer.horizontal) {
						x += renderer.charWidth;
					} else {
						y += renderer.lineHeight;
					}
					if (progressBar != null) {
						progressBar.advance(i);
					}
				}
			} else {

				// Build a new atlas.
				ImageComposer fontBuffer = new ImageComposer();
				// One column one glyph wide, with glyphs stacked downward in glyph order.
				fontBuffer.begin(renderer.charWidth, renderer.lineHeight * glyphCount);

				short updatePosY = 0;
				x = renderer.startX;
				y = renderer.startY;

				for (int i = 0; i < glyphCount; i++) {
					fontBuffer.drawTile(fontMaster, x, y, renderer.charWidth, renderer.lineHeight, 0, updatePosY, 0, (byte) 100);
					// Atlas coordinates are always x=0 with y a multiple of lineHeight, whatever
					// the layout of the source font.
					renderer.glyphCoords[i][0] = 0;
					renderer.glyphCoords[i][1] = updatePosY;
					updatePosY += renderer.lineHeight;
					if (renderer.horizontal) {
						x += renderer.charWidth;
					} else {
						y += renderer.lineHeight;
					}
					if (progressBar != null) {
						progressBar.advance(i);
					}
				}

				renderer.fontImage = (Image) fontBuffer.build();
			}
		} catch (OutOfMemoryError error) {
			return false;
		}

		return true;
	}

	private final void initFont(TextRenderer renderer) {
		renderer.glyphCoords = new short[renderer.glyphs.length][2];
		this.resourceLoader = ResourceManager.getInstance();
		renderer.wordBuffer = new StringBuffer();
		renderer.lineBuffer = new StringBuffer();
		this.fontReady = true;
	}

	private final boolean loadSingleImage(ProgressListener progressBar) {
		boolean loaded = true;
		AnimationData animation = (AnimationData) this.target;
		try {
			animation.image = ResourceManager.getInstance().createImage(animation.imageId);
			if (animation.image != null) {
				loaded = this.composeFrames(animation, progressBar);
			}
		} catch (IOException error) {
			loaded = false;
		}
		return loaded;
	}

	private final boolean composeFrames(AnimationData animation, ProgressListener progressBar) {

		try {

			int[] size = animation.frameSize();
			ImageComposer frameBuffer = new ImageComposer();
			frameBuffer.begin(size[0], size[1]);

			// Four slots are allocated, but only frames[0] is ever filled here.
			animation.frames = new Image[4];
			int frameCount = animation.frameIdx.length;
			short idx, flip;

			if (progressBar != null) {
				progressBar.begin(frameCount);
			}

			for (int i = 0; i < frameCount; i++) {
				idx = animation.frameIdx[i];
				flip = animation.flips[i];
				frameBuffer.drawTile(animation.image, animation.srcX[idx], animation.srcY[idx], animation.srcW[idx], animation.srcH[idx], animation.dstX[i], animation.dstY[i], flip, (byte) 100);
				if (progressBar != null) {
					progressBar.advance(i);
				}
			}

			// Store the composed image as the first frame.
			animation.frames[0] = (Image) frameBuffer.build();
			frameBuffer.release();
			// The source image is dropped only after a successful build, so after an
			// OutOfMemoryError it stays referenced.
			animation.image = null;
		} catch (OutOfMemoryError error) {
			return false;
		}

		return true;
	}

	private final void initTables(TileLayer layer) {
		int rowCount = layer.cells.length;
		// The four columns are indexed by the mirror variant 0 to 3.
		layer.tileImages = new Image[rowCount][4];
		layer.overlayImages = new Image[rowCount][4];
		layer.coords = new short[rowCount][][][];
		for (int z = 0; z < rowCount; z++) {
			int colCount = layer.cells[z].length;
			layer.coords[z] = new short[colCount][][];
			for (int x = 0; x < colCount; x++) {
				int cellCount = layer.countAt(z, x);
				layer.coords[z][x] = new short[cellCount][2];
			}
		}
		layer.resources = ResourceManager.getInstance();
		this.tableReady = true;
	}

	protected final boolean loadLayerImages(ProgressListener progressBar) {
		boolean loaded = true;
		TileLayer layer = (TileLayer) this.target;
		System.gc();

		try {
			if (!this.tableReady) {
				this.initTables(layer);
			}
			// No other layers are passed, so only reuse within this layer can happen here.
			this.buildAllImages(null, 0, layer, progressBar);

		} catch (OutOfMemoryError error) {
			loaded = false;
		} catch (IOException error) {
			loaded = false;
		}

		System.gc();
		return loaded;
	}

	/**
	 * Applies the base state, then rebuilds the images of the row at rowIndex.
	 */
	protected final boolean applyState(ImageSource[] instances, int instanceCount, short rowIndex, boolean offf, boolean flag0, boolean full, ProgressListener progressBar) {

		super.applyState(instances, instanceCount, rowIndex, offf, flag0, full, progressBar);
		TileLayer layer = (TileLayer) this.target;

		try {

			// Build the tables and resource connection once.
			if (!this.tableReady) {
				this.initTables(layer);
			}

			// A full rebuild ignores both flags; buildRow does not read them in any case.
			if (full) {
				// With full set, both flags are cleared.
				offf = flag0 = false;
			}
			this.buildRow(instances, instanceCount, layer, rowIndex, offf, flag0, full, progressBar);

		} catch (OutOfMemoryError error) {
			return false;
		} catch (IOException error) {
			return false;
		}

		return true;
	}

	/**
	 * Builds the images of every row.
	 */
	private final void buildAllImages(ImageSource[] instances, int instanceCount, TileLayer layer, ProgressListener progressBar) throws OutOfMemoryError, IOException {

		int rowCount = layer.cells.length;

		if (progressBar != null) {
			progressBar.begin(rowCount);
		}

		for (int z = 0; z < rowCount; z++) {
			// No progress listener is passed per row, so progress is reported once per row.
			this.buildRow(instances, instanceCount, layer, z, false, false, true, null);
			if (progressBar != null) {
				progressBar.advance(z);
			}
		}
	}

	/**
	 * Builds the tile images and cell coordinates of one row. An image already
	 * built for the same tile ID, in this layer or another, is reused.
	 */
	private final void buildRow(ImageSource[] instances, int instanceCount, TileLayer layer, int rowIndex, boolean offFlag, boolean flagOff, boolean full, ProgressListener progressBar) throws OutOfMemoryError, IOException {

		// Holds the unpacked start coordinates of a run.
		short[] start = new short[2];

		short stepX, stepY, cellX, cellY;
		int runCount = layer.cells[rowIndex].length;
		byte mirror;

		for (int runIndex = 0; runIndex < runCount; runIndex++) {

			mirror = layer.variants[rowIndex][runIndex];
			int cellCount;
			Image tile;

			// Build the variant image (or reuse a shared copy).
			if ((tile = layer.tileImages[rowIndex][mirror]) == null) {

				boolean tileFound = false;
				short searchId = layer.tileIds[rowIndex];
				int i = 0;

				// Step 1: reuse an image built for an earlier row with the same tile ID.
				while (i < rowIndex && !tileFound) {

					if (layer.tileIds[i] == searchId) {
						if (layer.tileImages[i][mirror] != null) {
							layer.tileImages[rowIndex][mirror] = layer.tileImages[i][mirror];
							tileFound = true;
							// Setting i to 0 after a match, followed by the ++ below, leaves i at
							// 1, and tileFound then ends the loop.
							i = 0;
						}
					}
					if (i == 0 || !tileFound) {
						++i;
					}
				}

				// Step 2: reuse an image built by another layer.
				if (!tileFound || layer.tileImages[rowIndex][mirror] == null) {

					if (instances != null) {
						TileLayer otherLayer;
						if (instances.length > 0) {
							// Loops up to instanceCount, not instances.length; setting i to
							// instanceCount ends the outer loop after the first match.
							for (i = 0; i < instanceCount; i++) {

								// Skip layers with this layer's id or without images.
								if ((otherLayer = (TileLayer) instances[i]).layerId() != layer.layerId() && otherLayer.tileImages != null) {
									for (int j = 0; j < otherLayer.cells.length && !tileFound; j++) {
										if (otherLayer.tileIds[j] == searchId) {
											if (otherLayer.tileImages[j][mirror] != null) {
												layer.tileImages[rowIndex][mirror] = otherLayer.tileImages[j][mirror];
												tileFound = true;
												i = instanceCount;
											}
										}
									}
								}
							}
						}
					}
				}

				// Step 3: load the image and create the variant.
				if (!tileFound || layer.tileImages[rowIndex][mirror] == null) {

					// The unmirrored image is reused as a base if it already exists, which avoids
					// reading the stream again.
					Image baseImage = layer.tileImages[rowIndex][0] != null ? layer.tileImages[rowIndex][0] : layer.resources.createImage(searchId);

					if (mirror != 0) {
						int transform = 0;
						switch (mirror) {
							case 1:
								// Mirror 1 passes TRANS_ROT180 (both axes), mirror 2 TRANS_MIRROR
								// (x only) and mirror 3 TRANS_MIRROR_ROT180 (y only), as the
								// transform argument of the MIDP Image.createImage call.
								transform = Sprite.TRANS_ROT180;
								break;
							case 2:
								transform = Sprite.TRANS_MIRROR;
								break;
							case 3:
								transform = Sprite.TRANS_MIRROR_ROT180;
								break;
						}
						// Create the variant from the already-loaded source image.
						baseImage = Image.createImage(baseImage, 0, 0, baseImage.getWidth(), baseImage.getHeight(), transform);
					}

					layer.tileImages[rowIndex][mirror] = baseImage;
				}
			}

			// Lay out the run of cells (axis 0 = horizontal, otherwise vertical).
			byte axis = layer.axes[rowIndex][runIndex];
			// The run starts at the unpacked origin and moves by stepX or stepY for each cell
			// along the axis.
			cellCount = layer.countAt(rowIndex, runIndex);

			// Extract the start coordinates from the packed int.
			PackedCoords.unpack(layer.packedCoords[rowIndex][runIndex], start, 0);
			cellX = start[0];
			cellY = start[1];
			stepX = layer.stepX[rowIndex][runIndex];
			stepY = layer.stepY[rowIndex][runIndex];

			// Cache coordinates into the buffer table.
			for (int z = 0; z < cellCount; z++) {
				layer.coords[rowIndex][runIndex][z][0] = cellX;
				layer.coords[rowIndex][runIndex][z][1] = cellY;
				if (axis == 0) {
					cellX += stepX;
				} else {
					cellY += stepY;
				}
			}

			// Mirror the coordinates for flipped variants.
			int width = layer.tileImages[rowIndex][mirror].getWidth();
			int height = layer.tileImages[rowIndex][mirror].getHeight();
			for (int z = 0; z < cellCount; z++) {
				switch (mirror) {
					case 1:
						// Mirror 1 reflects both axes around the tile size. For example, width 32,
						// x 4 and step 8 give 32-4-8=20.
						layer.coords[rowIndex][runIndex][z][1] = (short) (height - layer.coords[rowIndex][runIndex][z][1] - stepY);
						layer.coords[rowIndex][runIndex][z][0] = (short) (width - layer.coords[rowIndex][runIndex][z][0] - stepX);
						break;
					case 2:
						layer.coords[rowIndex][runIndex][z][0] = (short) (width - layer.coords[rowIndex][runIndex][z][0] - stepX);
						break;
					case 3:
						layer.coords[rowIndex][runIndex][z][1] = (short) (height - layer.coords[rowIndex][runIndex][z][1] - stepY);
						break;
				}
			}
		}

		// Mark which variants the segments of this row use.
		boolean[] variantUsed = new boolean[4];
		int len = layer.cells[rowIndex].length;
		for (int i = 0; i < len; i++) {
			int j = layer.segments[rowIndex][i].length;
			for (int z = 0; z < j; z++) {
				short[] records = layer.segments[rowIndex][i][z];
				if (records != null) {
					int recordCount = records.length / 7;
					short variant;
					for (int n = 0; n < recordCount; n++) {
						// Reads [6] of record n; the value must be 0 to 3 or the variantUsed index
						// throws.
						variant = records[n * 7 + 6];
						variantUsed[variant] = true;
					}
				}
			}
		}

		// Build the overlay variants in use, reusing shared copies where possible.
		Image tile2;
		short overlayId = 0;
		for (mirror = 0; mirror < 4; mirror++) {
			if (variantUsed[mirror]) {
				if ((tile2 = layer.overlayImages[rowIndex][mirror]) == null) {
					if (layer.overlayIds != null && layer.overlayIds.length > rowIndex) {
						// Overlay ID 0 means the row has no overlay.
						if ((overlayId = layer.overlayIds[rowIndex]) != 0) {

							boolean overlayFound = false;
							int j = 0;
							while (j < rowIndex && !overlayFound) {
								// Reuse within this layer, like reuse across layers below, matches
								// overlay IDs against overlayIds.
								if (layer.overlayIds[j] == overlayId) {
									if (layer.overlayImages[j][mirror] != null) {
										layer.overlayImages[rowIndex][mirror] = layer.overlayImages[j][mirror];
										overlayFound = true;
										j = 0;
									}
								}
								if (j == 0 || !overlayFound) {
									++j;
								}
							}

							if (!overlayFound || layer.overlayImages[rowIndex][mirror] == null) {
								if (instances != null) {
									TileLayer otherLayer;
									if (instances.length > 0) {
										for (int i = 0; i < instanceCount; i++) {
											if ((otherLayer = (TileLayer) instances[i]).layerId() != layer.layerId() && otherLayer.overlayImages != null) {
												for (j = 0; j < otherLayer.cells.length && !overlayFound; j++) {
													if (otherLayer.overlayIds != null && otherLayer.overlayIds[j] == overlayId && otherLayer.overlayImages[j][mirror] != null) {
														layer.overlayImages[rowIndex][mirror] = otherLayer.overlayImages[j][mirror];
														overlayFound = true;
														i = instanceCount;
													}
												}
											}
										}
									}
								}
							}

							if (!overlayFound || layer.overlayImages[rowIndex][mirror] == null) {
								Image baseImage2 = layer.overlayImages[rowIndex][0] != null ? layer.overlayImages[rowIndex][0] : layer.resources.createImage(overlayId);

								if (mirror != 0) {
									int transform = 0;
									switch (mirror) {
										case 1:
											transform = Sprite.TRANS_ROT180;
											break;
										case 2:
											transform = Sprite.TRANS_MIRROR;
											break;
										case 3:
											transform = Sprite.TRANS_MIRROR_ROT180;
											break;
									}
									// Create the variant from the already-loaded overlay image.
									baseImage2 = Image.createImage(baseImage2, 0, 0, baseImage2.getWidth(), baseImage2.getHeight(), transform);
								}

								layer.overlayImages[rowIndex][mirror] = baseImage2;
							}
						}
					}
				}
			}
		}
	}

}
