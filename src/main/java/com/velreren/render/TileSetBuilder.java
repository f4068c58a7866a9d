package com.velreren.render;

import com.velreren.engine.core.base.RenderNode;
import com.velreren.engine.core.base.ResourceManager;
import com.velreren.engine.core.base.TileGraph;
import com.velreren.engine.core.base.TileLoaderBase;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class TileSetBuilder extends TileLoaderBase {

	public TileSetBuilder(RenderNode node, TileSetInfo info) {
		super(node, info);
	}

	protected void buildTiles(TileGraph graph, byte mode, byte direction) throws IOException {

		// Any mode outside 1 to 4 is handled as mode 2.
		if (mode < 1 || mode > 4) {
			mode = 2;
		}

		// Load the source image; it is cut into a grid of equal-sized tiles.
		TileSetInfo tileset = this.info;
		// The image is replaced by the composed atlas further down, so this reference only lives
		// until composeImage returns.
		tileset.image = ResourceManager.getInstance().createImage(tileset.imageId);

		int imgWidth = tileset.image.getWidth();
		int imgHeight = tileset.image.getHeight();
		// The product is cast to byte, so more than 127 tiles wraps to a negative or wrong count
		// and the whole build is skipped when it is not positive.
		byte tileCount = (byte) ((imgWidth / tileset.tileWidth) * (imgHeight / tileset.tileHeight));

		if (tileCount > 0) {
			// Assumes graph.order is sorted so its last entry is the largest tile ID; an empty
			// graph makes this index -1 and throws.
			short maxTileId = graph.order[graph.count - 1];

			tileset.origins = this.computeOrigins(imgWidth, imgHeight);

			short[][] rotations = null;

			switch (mode) {
				case 1:
					// Sized at four rows per tile plus one, which leaves room for every flip of
					// every tile.
					tileset.tileMap = new byte[tileCount * 4 + 1][2];
					this.buildSingle(graph, tileCount);
					break;

				case 2:
					// One map row per graph entry.
					tileset.tileMap = new byte[graph.count][2];
					this.buildGrouped(graph, tileCount);
					break;

				case 3:
				case 4:
					// One map row per tile ID, all unset at first.
					tileset.tileMap = new byte[maxTileId + 1][2];
					for (int i = 0; i < tileset.tileMap.length; i++) {
						tileset.tileMap[i][0] = -1;
						tileset.tileMap[i][1] = -1;
					}

					int pairs = this.countRuns(graph, tileCount);
					// Mode 4 never builds rotation pairs, and neither does mode 3 when no runs
					// were found, so both take the grouped path.
					if (mode != 4 && pairs > 0) {
						rotations = this.buildExtra(graph, tileCount, direction, pairs);
					} else {
						// Otherwise fall back to the grouped layout and continue as mode 4.
						this.buildGrouped(graph, tileCount);
						mode = 4;
					}
					break;
			}

			// Re-draw the tiles into a new atlas.
			tileset.image = this.composeImage(tileset.tileMap, mode, rotations);
			System.gc();

			this.applyPalette(tileset.palette);
			System.gc();
		}
	}

	private Image composeImage(byte[][] tileMap, byte mode, short[][] rotations) throws IOException {
		Image atlas = null;
		TileSetInfo tileset = this.info;

		switch (mode) {
			case 1:
				atlas = tileset.image;
				break;

			case 2:
			case 3:
			case 4:

				// Count unflipped tiles and group the flipped ones by source tile.
				TileGraph flippedBySource = new TileGraph(true, false);
				int singleCount = 0;
				int groupCount = 0;
				int flippedCount = 0;
				boolean hasUnflipped = false;

				// A tileMap row holds {source tile, flip}; -1 in column 0 marks an unused entry.
				for (short y = 0; y < tileMap.length; y++) {
					if (tileMap[y][1] == 0 && tileMap[y][0] != -1) {
						++singleCount;
					} else if (tileMap[y][0] != -1) {
						++flippedCount;
						// A flipped entry whose source also appears unflipped is already covered
						// by that unflipped row, so it is not grouped.
						for (int search = 0; search < tileMap.length; search++) {
							if (tileMap[search][0] == tileMap[y][0] && tileMap[search][1] == 0) {
								hasUnflipped = true;
								break;
							}
						}
						if (!hasUnflipped) {
							if (!flippedBySource.contains(tileMap[y][0])) {
								++groupCount;
							}
							flippedBySource.put(tileMap[y][0], y);
						}
						// Reset per entry because the flag is declared outside the loop.
						hasUnflipped = false;
					}
				}

				// Height of the stacked atlas.
				int atlasHeight = 0;

				switch (mode) {
					case 2:
						atlasHeight = tileset.tileHeight * (singleCount + flippedCount);
						break;
					case 3:
						short[] order = flippedBySource.order;
						for (int i = 0; i < flippedBySource.count; i++) {
							short[] rows = flippedBySource.getChildren(order[i]);
							for (int w = 0; w < rows.length; w++) {
								for (int z = 0; z < rotations.length; z++) {
									if (rotations[z][0] == rows[w] && rotations[z][1] == tileMap[order[i]][1]) {
										flippedBySource.removeValue(order[i], rows[w]);
										if (!flippedBySource.contains(order[i])) {
											--groupCount;
										}
									}
								}
							}
						}
						// Each row is one tile high. For example, 5 unflipped tiles, 2 groups and
						// 3 rotations with 8-pixel tiles give a 80-pixel atlas.
						atlasHeight = tileset.tileHeight * (singleCount + groupCount + rotations.length);
						break;
					case 4:
						atlasHeight = tileset.tileHeight * (singleCount + groupCount);
						break;
				}

				// Build atlas layout.
				ImageComposer composer = new ImageComposer();
				composer.begin(tileset.tileWidth, atlasHeight);

				int updatePosY = 0;
				byte atlasRow = 0;
				byte source;
				byte flip;

				// Write unflipped tiles first.
				for (int i = 0; i < tileMap.length; i++) {
					source = tileMap[i][0];
					flip = tileMap[i][1];

					if (flip == 0 && source != -1) {
						// Point the map entries of this tile at its new atlas row; in mode 2
						// only unflipped entries are changed.
						if (atlasRow != source) {
							for (int j = 0; j < tileMap.length; j++) {
								// Mode 2 keeps flipped entries pointing at the source tile because
								// the next pass still reads their origins.
								if (tileMap[j][0] == source && (mode != 2 || tileMap[j][1] == 0)) {
									tileMap[j][0] = atlasRow;
								}
							}
						}
						composer.drawTile(tileset.image, tileset.origins[source][0], tileset.origins[source][1], tileset.tileWidth, tileset.tileHeight, 0, updatePosY, flip, (byte) 100);
						updatePosY += tileset.tileHeight;
						++atlasRow;
					}
				}

				// Write the remaining tiles.
				switch (mode) {
					case 2:
						// Each flipped entry gets its own atlas row.
						for (short y = 0; y < tileMap.length; y++) {
							if (tileMap[y][1] != 0 && tileMap[y][0] != -1) {
								source = tileMap[y][0];
								flip = tileMap[y][1];
								composer.drawTile(tileset.image, tileset.origins[source][0], tileset.origins[source][1], tileset.tileWidth, tileset.tileHeight, 0, updatePosY, flip, (byte) 100);
								// The flip is baked into the atlas row, so the entry is cleared to
								// 0 afterwards.
								tileMap[y][0] = atlasRow;
								tileMap[y][1] = 0;
								updatePosY += tileset.tileHeight;
								++atlasRow;
							}
						}
						break;

					case 3:
					case 4:
						// One atlas row per grouped source tile, shared by all its entries.
						for (int i = 0; i < flippedBySource.count; i++) {
							source = (byte) flippedBySource.order[i];
							composer.drawTile(tileset.image, tileset.origins[source][0], tileset.origins[source][1], tileset.tileWidth, tileset.tileHeight, 0, updatePosY, 0, (byte) 100);
							short[] affected = flippedBySource.getChildren(source);
							for (int j = 0; j < affected.length; j++) {
								tileMap[affected[j]][0] = atlasRow;
							}
							updatePosY += tileset.tileHeight;
							++atlasRow;
						}
						System.gc();
						if (mode == 3) {
							// Rotation rows come after the grouped rows, which matches the height
							// counted for mode 3.
							for (int i = 0; i < rotations.length; i++) {
								int id = rotations[i][0];
								source = (byte) rotations[i][1];
								flip = tileMap[id][1];
								composer.drawTile(tileset.image, tileset.origins[source][0], tileset.origins[source][1], tileset.tileWidth, tileset.tileHeight, 0, updatePosY, flip, (byte) 100);
								tileMap[id][0] = atlasRow;
								tileMap[id][1] = 0;
								updatePosY += tileset.tileHeight;
								++atlasRow;
							}
						}
						break;
				}

				System.gc();
				flippedBySource.clear();

				// Drop the source image before building the atlas.
				tileset.image = null;
				System.gc();
				atlas = (Image) composer.build();
				composer.release();
				break;

			// Not reached: buildTiles only passes modes 1 to 4, and each has its own case.
			default:
				return atlas;
		}

		System.gc();
		return atlas;
	}

}
