package com.velreren.render;

import com.velreren.engine.core.base.ImageSource;
import com.velreren.engine.core.base.LoaderBase;
import com.velreren.engine.core.base.PackedCoords;
import com.velreren.engine.core.base.ProgressListener;
import com.velreren.engine.core.base.RenderNode;
import com.velreren.engine.core.base.ResourceManager;

import java.io.IOException;

import javax.microedition.lcdui.Image;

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

	public ImageResourceLoader(byte subtype, RenderNode parentNode, PackedCoords target) {
		super(subtype, parentNode, target);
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
	 * recordMode true: keep the font image; false: build a single vertical atlas.
	 */
	protected final boolean buildGlyphs(ProgressListener progressBar, boolean recordMode) {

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

			if (recordMode) {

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
					renderer.glyphCoords[i][1] = (short) updatePosY;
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
		AnimationData renderer = (AnimationData) this.target;
		try {
			renderer.image = ResourceManager.getInstance().createImage(renderer.imageId);
			if (renderer.image != null) {
				loaded = this.composeFrames(renderer, progressBar);
			}
		} catch (IOException error) {
			loaded = false;
		}
		return loaded;
	}

	private final boolean composeFrames(AnimationData renderer, ProgressListener progressBar) {

		try {

			int[] borders = renderer.frameSize();
			ImageComposer frameBuffer = new ImageComposer();
			frameBuffer.begin(borders[0], borders[1]);

			// Four slots are allocated, but only frames[0] is ever filled here.
			renderer.frames = new Image[4];
			int frameCount = renderer.frameIdx.length;
			short idx, flip;

			if (progressBar != null) {
				progressBar.begin(frameCount);
			}

			for (int i = 0; i < frameCount; i++) {
				idx = renderer.frameIdx[i];
				flip = renderer.flips[i];
				frameBuffer.drawTile(renderer.image, renderer.srcX[idx], renderer.srcY[idx], renderer.srcW[idx], renderer.srcH[idx], renderer.dstX[i], renderer.dstY[i], flip, (byte) 100);
				if (progressBar != null) {
					progressBar.advance(i);
				}
			}

			// Store the composed image as the first frame.
			renderer.frames[0] = (Image) frameBuffer.build();
			frameBuffer.release();
			// The source image is dropped only after a successful build, so after an
			// OutOfMemoryError it stays referenced.
			renderer.image = null;
		} catch (OutOfMemoryError error) {
			return false;
		}

		return true;
	}

	private final void initTables(TileLayer renderer) {
		int rowCount = renderer.cells.length;
		// The four columns are indexed by the mirror variant 0 to 3.
		renderer.tileImages = new Image[rowCount][4];
		renderer.overlayImages = new Image[rowCount][4];
		renderer.coords = new short[rowCount][][][];
		for (int z = 0; z < rowCount; z++) {
			int colCount = renderer.cells[z].length;
			renderer.coords[z] = new short[colCount][][];
			for (int x = 0; x < colCount; x++) {
				int cellCount = renderer.countAt(z, x);
				renderer.coords[z][x] = new short[cellCount][2];
			}
		}
		renderer.resources = ResourceManager.getInstance();
		this.tableReady = true;
	}

	protected final boolean loadLayerImages(ProgressListener progressBar) {
		boolean loaded = true;
		TileLayer renderer = (TileLayer) this.target;
		System.gc();

		try {
			if (!this.tableReady) {
				this.initTables(renderer);
			}
			// No other layers are passed, so only reuse within this layer can happen here.
			this.buildAllImages(null, 0, renderer, progressBar);

		} catch (OutOfMemoryError error) {
			loaded = false;
		} catch (IOException error) {
			loaded = false;
		}

		System.gc();
		return loaded;
	}

	/**
	 * Applies the base state, then rebuilds the images of the row at offset.
	 */
	protected final boolean applyState(ImageSource[] instances, int fileSize, short offset, boolean offf, boolean flag0, boolean mode, ProgressListener progressBar) {

		super.applyState(instances, fileSize, offset, offf, flag0, mode, progressBar);
		TileLayer renderer = (TileLayer) this.target;

		try {

			// Build the tables and resource connection once.
			if (!this.tableReady) {
				this.initTables(renderer);
			}

			// A full rebuild ignores both flags; buildRow does not read them in any case.
			if (mode) {
				// With mode set, both flags are cleared.
				offf = flag0 = false;
			}
			this.buildRow(instances, fileSize, renderer, offset, offf, flag0, mode, progressBar);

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
	private final void buildAllImages(ImageSource[] instances, int fileSize, TileLayer renderer, ProgressListener progressBar) throws OutOfMemoryError, IOException {

		int rowCount = renderer.cells.length;

		if (progressBar != null) {
			progressBar.begin(rowCount);
		}

		for (int z = 0; z < rowCount; z++) {
			// No progress listener is passed per row, so progress is reported once per row.
			this.buildRow(instances, fileSize, renderer, z, false, false, true, null);
			if (progressBar != null) {
				progressBar.advance(z);
			}
		}
	}

	/**
	 * Builds the tile images and cell coordinates of one row. An image already
	 * built for the same tile ID, in this layer or another, is reused.
	 */
	private final void buildRow(ImageSource[] instances, int fileSize, TileLayer renderer, int rowIndex, boolean offFlag, boolean flagOff, boolean em, ProgressListener progressBar) throws OutOfMemoryError, IOException {

		// Holds the unpacked start coordinates of a run.
		short[] buffAt = new short[2];

		short alignW, alignH, alignX, alignY;
		int colCount = renderer.cells[rowIndex].length;
		byte mirror;

		for (int cellIdx = 0; cellIdx < colCount; cellIdx++) {

			mirror = renderer.variants[rowIndex][cellIdx];
			int ext;
			Image tile;

			// Build the variant image (or reuse a shared copy).
			if ((tile = renderer.tileImages[rowIndex][(int) mirror]) == null) {

				boolean tileFound = false;
				short searchId = renderer.tileIds[rowIndex];
				int i = 0;

				// Step 1: reuse an image built for an earlier row with the same tile ID.
				while (i < rowIndex && !tileFound) {

					if (renderer.tileIds[i] == searchId) {
						if (renderer.tileImages[i][(int) mirror] != null) {
							renderer.tileImages[rowIndex][(int) mirror] = renderer.tileImages[i][(int) mirror];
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
				if (!tileFound || renderer.tileImages[rowIndex][(int) mirror] == null) {

					if (instances != null) {
						TileLayer gRenderer;
						if (instances.length > 0) {
							// Loops up to fileSize, not instances.length; setting i to fileSize
							// ends the outer loop after the first match.
							for (i = 0; i < fileSize; i++) {

								// Skip layers with this layer's id or without images.
								if ((gRenderer = (TileLayer) instances[i]).layerId() != renderer.layerId() && gRenderer.tileImages != null) {
									for (int j = 0; j < gRenderer.cells.length && !tileFound; j++) {
										if (gRenderer.tileIds[j] == searchId) {
											if (gRenderer.tileImages[j][(int) mirror] != null) {
												renderer.tileImages[rowIndex][(int) mirror] = gRenderer.tileImages[j][(int) mirror];
												tileFound = true;
												i = fileSize;
											}
										}
									}
								}
							}
						}
					}
				}

				// Step 3: load the image and create the variant.
				if (!tileFound || renderer.tileImages[rowIndex][(int) mirror] == null) {

					Object rawData = null;
					// The unmirrored image is reused as a base if it already exists, which avoids
					// reading the stream again.
					Image baseImage = renderer.tileImages[rowIndex][0] != null ? renderer.tileImages[rowIndex][0] : renderer.resources.createImage(searchId);

					if (mirror != 0) {
						int hBias = 0;
						switch (mirror) {
							case 1:
								// Mirror 1 passes transform 3 (both axes), mirror 2 passes 2 (x only)
								// and mirror 3 passes 1 (y only). These are the transform arguments of
								// the MIDP Image.createImage call.
								hBias = 3;
								break;
							case 2:
								hBias = 2;
								break;
							case 3:
								hBias = 1;
								break;
						}
						// Create the variant from the already-loaded source image.
						baseImage = Image.createImage(baseImage, 0, 0, baseImage.getWidth(), baseImage.getHeight(), hBias);
					}

					Image inRecord = baseImage;
					renderer.tileImages[rowIndex][(int) mirror] = inRecord;
				}
			}

			// Lay out the run of cells (axis 0 = horizontal, otherwise vertical).
			byte axis = renderer.axes[rowIndex][cellIdx];
			// The run starts at the unpacked origin and moves by stepX or stepY for each cell
			// along the axis.
			ext = renderer.countAt(rowIndex, cellIdx);

			// Extract the start coordinates from the packed int.
			PackedCoords.unpack(renderer.packedCoords[rowIndex][cellIdx], buffAt, 0);
			alignX = buffAt[0];
			alignY = buffAt[1];
			alignW = renderer.stepX[rowIndex][cellIdx];
			alignH = renderer.stepY[rowIndex][cellIdx];

			// Cache coordinates into the buffer table.
			for (int z = 0; z < ext; z++) {
				renderer.coords[rowIndex][cellIdx][z][0] = alignX;
				renderer.coords[rowIndex][cellIdx][z][1] = alignY;
				if (axis == 0) {
					alignX += alignW;
				} else {
					alignY += alignH;
				}
			}

			// Mirror the coordinates for flipped variants.
			int width = renderer.tileImages[rowIndex][(int) mirror].getWidth();
			int height = renderer.tileImages[rowIndex][(int) mirror].getHeight();
			for (int z = 0; z < ext; z++) {
				switch (mirror) {
					case 1:
						// Mirror 1 reflects both axes around the tile size. For example, width 32,
						// x 4 and step 8 give 32-4-8=20.
						renderer.coords[rowIndex][cellIdx][z][1] = (short) (height - renderer.coords[rowIndex][cellIdx][z][1] - alignH);
						renderer.coords[rowIndex][cellIdx][z][0] = (short) (width - renderer.coords[rowIndex][cellIdx][z][0] - alignW);
						break;
					case 2:
						renderer.coords[rowIndex][cellIdx][z][0] = (short) (width - renderer.coords[rowIndex][cellIdx][z][0] - alignW);
						break;
					case 3:
						renderer.coords[rowIndex][cellIdx][z][1] = (short) (height - renderer.coords[rowIndex][cellIdx][z][1] - alignH);
						break;
				}
			}
		}

		// Mark which variants the segments of this row use.
		boolean[] handleList = new boolean[4];
		int len = renderer.cells[rowIndex].length;
		for (int i = 0; i < len; i++) {
			int j = renderer.segments[rowIndex][i].length;
			for (int z = 0; z < j; z++) {
				short[] junc = renderer.segments[rowIndex][i][z];
				if (junc != null) {
					int neoLen = junc.length / 7;
					short brand;
					for (int n = 0; n < neoLen; n++) {
						// Reads [6] of record n; the value must be 0 to 3 or the handleList index
						// throws.
						brand = junc[n * 7 + 6];
						handleList[(int) brand] = true;
					}
				}
			}
		}

		// Build the overlay variants in use, reusing shared copies where possible.
		Image tile2;
		short buff2 = 0;
		for (mirror = 0; mirror < 4; mirror++) {
			if (handleList[(int) mirror]) {
				if ((tile2 = renderer.overlayImages[rowIndex][(int) mirror]) == null) {
					if (renderer.overlayIds != null && renderer.overlayIds.length > rowIndex) {
						// Overlay ID 0 means the row has no overlay.
						if ((buff2 = renderer.overlayIds[rowIndex]) != 0) {

							boolean tileFound2 = false;
							int j = 0;
							while (j < rowIndex && !tileFound2) {
								// Reuse within this layer, like reuse across layers below, matches
								// overlay IDs against overlayIds.
								if (renderer.overlayIds[j] == buff2) {
									if (renderer.overlayImages[j][(int) mirror] != null) {
										renderer.overlayImages[rowIndex][(int) mirror] = renderer.overlayImages[j][(int) mirror];
										tileFound2 = true;
										j = 0;
									}
								}
								if (j == 0 || !tileFound2) {
									++j;
								}
							}

							if (!tileFound2 || renderer.overlayImages[rowIndex][(int) mirror] == null) {
								if (instances != null) {
									TileLayer gRenderer;
									if (instances.length > 0) {
										for (int i = 0; i < fileSize; i++) {
											if ((gRenderer = (TileLayer) instances[i]).layerId() != renderer.layerId() && gRenderer.overlayImages != null) {
												for (j = 0; j < gRenderer.cells.length && !tileFound2; j++) {
													if (gRenderer.overlayIds != null && gRenderer.overlayIds[j] == buff2 && gRenderer.overlayImages[j][(int) mirror] != null) {
														renderer.overlayImages[rowIndex][(int) mirror] = gRenderer.overlayImages[j][(int) mirror];
														tileFound2 = true;
														i = fileSize;
													}
												}
											}
										}
									}
								}
							}

							if (!tileFound2 || renderer.overlayImages[rowIndex][(int) mirror] == null) {
								Object rawData = null;
								Image baseImage2 = renderer.overlayImages[rowIndex][0] != null ? renderer.overlayImages[rowIndex][0] : renderer.resources.createImage(buff2);

								if (mirror != 0) {
									int hBias = 0;
									switch ((byte) mirror) {
										case 1:
											hBias = 3;
											break;
										case 2:
											hBias = 2;
											break;
										case 3:
											hBias = 1;
											break;
									}
									// Create the variant from the already-loaded overlay image.
									baseImage2 = Image.createImage(baseImage2, 0, 0, baseImage2.getWidth(), baseImage2.getHeight(), hBias);
								}

								renderer.overlayImages[rowIndex][(int) mirror] = baseImage2;
							}
						}
					}
				}
			}
		}
	}

}
