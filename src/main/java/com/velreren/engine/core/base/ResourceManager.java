package com.velreren.engine.core.base;

import com.velreren.render.TextRenderer;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Singleton over the resource pack: objects by id (load), texts by id (loadText) and raw PNG
 * streams (openStream). Part of the project's own engine.
 * <p>
 * The pack is the UTF-8 text file /res/&lt;name&gt;.txt on the classpath, one entry per line; blank
 * lines and lines starting with # are skipped. Each section starts with
 * "section &lt;type&gt; &lt;packId&gt; &lt;count&gt;", holds count entries and ends with "end". load() reads
 * the sections 21, 10, 12, 16, 18, 20 in that order. Entries by type:
 * <ul>
 * <li>21 text: "&lt;id&gt; &lt;text&gt;", the rest of the line; * is a line break for the game.</li>
 * <li>10 raw image: "&lt;id&gt; &lt;classpath path&gt;", for example "1 /res/img/font46.png".</li>
 * <li>12 font: "&lt;id&gt; &lt;imageId&gt; &lt;charWidth&gt; &lt;lineHeight&gt; &lt;startX&gt; &lt;startY&gt; &lt;h|v&gt;
 * &lt;glyphs&gt;", the glyphs written without spaces.</li>
 * <li>16 sprite: "&lt;id&gt; &lt;imageId&gt;"; the whole PNG is the picture.</li>
 * <li>18 animated object or unit template: "&lt;id&gt; &lt;imageId&gt; &lt;frameW&gt; &lt;frameH&gt; &lt;groups&gt;
 * &lt;dirs&gt; counts &lt;g*d ints&gt; delays &lt;g*d ints&gt; totals &lt;g*d ints&gt; [params &lt;n ints&gt;]";
 * tables row by row [group][dir]; in the sheet, column = frame and row = group*dirs+dir.</li>
 * <li>20 backdrop: "&lt;id&gt; &lt;map path&gt;". The map file is text with the same comment rules,
 * lines in this order: "tileset &lt;imageId&gt; &lt;tileWidth&gt; &lt;tileHeight&gt;" (half-diamond px;
 * frames 2w x 2h, row-major in the PNG), "size &lt;cols&gt; &lt;rows&gt;", then any of
 * "grid &lt;main|0|1&gt; &lt;tiles|tileIds&gt;" followed by rows lines of cols ints (tileIds: tileset
 * frame, -1 none, the default; tiles: cell codes, default 0), and
 * "object &lt;layer 0|1&gt; &lt;templateId&gt; &lt;col&gt; &lt;row&gt; &lt;unitId&gt;" (unitId -1: no stats, an
 * animation; otherwise stats = copy of the template params with stats[18] = unitId). Words after
 * the expected values of a line are ignored.</li>
 * </ul>
 */
public class ResourceManager {

	private static final byte[] SECTIONS = { 21, 10, 12, 16, 18, 20 };

	private static ResourceManager instance;

	private String name;
	private boolean ready;
	private short packId = -1;
	/** text id -> String; raw id -> path; object id -> TextRenderer, Short (sprite image), ImageSource or String (map path); raw id -> Image. */
	private TileGraph texts, raws, objects, images;

	/** The current line and the read position in it. */
	private String line;
	private int at;
	private byte[] buffer = new byte[256];

	public static ResourceManager open(String name) {
		// Each open replaces the singleton, so getInstance returns the newest manager. Its tables
		// start empty until load.
		instance = new ResourceManager();
		instance.name = name;
		instance.beginLoad();
		return instance;
	}

	public static ResourceManager getInstance() {
		return instance;
	}

	/** Reads the pack /res/&lt;name&gt;.txt. */
	public void load() throws IOException {
		InputStream in = this.getClass().getResourceAsStream("/res/" + this.name + ".txt");
		if (in == null) {
			throw new IOException("pack /res/" + this.name + ".txt not found");
		}
		try {
			// Clears the old tables and pack id, so a reload never mixes with earlier entries.
			this.beginLoad();
			for (int i = 0; i < SECTIONS.length; i++) {
				// The sections must come in exactly the SECTIONS order; any other type at that
				// point fails the load.
				if (this.loadSection(SECTIONS[i], in, null) < 0) {
					throw new IOException("bad section " + SECTIONS[i] + " in pack " + this.name);
				}
			}
		} finally {
			in.close();
		}
		// The pack counts as ready only after every section has been read.
		this.setReady(true);
	}

	/** A new object per call; pictures are shared through the image cache. The flag is ignored. */
	public Object load(short id, boolean flag) {
		Object entry = this.objects.get(id);
		if (entry instanceof TextRenderer) {
			TextRenderer p = (TextRenderer) entry;
			// The copy shares the prototype's glyph array.
			TextRenderer font = new TextRenderer();
			((PackedCoords) font).id = id;
			font.imageId = p.imageId;
			font.charWidth = p.charWidth;
			font.lineHeight = p.lineHeight;
			font.startX = p.startX;
			font.startY = p.startY;
			font.horizontal = p.horizontal;
			font.glyphs = p.glyphs;
			return font;
		}
		if (entry instanceof Short) {
			// Each call gives a new Sprite, but its Image comes from the shared cache.
			return new Sprite(id, this.image(((Short) entry).shortValue()));
		}
		if (entry instanceof ImageSource) {
			ImageSource p = (ImageSource) entry;
			ImageSource s = new ImageSource();
			s.id = id;
			s.imageId = p.imageId;
			s.frameW = p.frameW;
			s.frameH = p.frameH;
			s.groups = p.groups;
			s.dirs = p.dirs;
			// The animation tables are shared with the template. params is copied, so changing one
			// object's stats leaves the template alone.
			s.frameCounts = p.frameCounts;
			s.frameDelays = p.frameDelays;
			s.pixelTotals = p.pixelTotals;
			s.params = copy(p.params);
			return s;
		}
		if (entry instanceof String) {
			try {
				return this.loadMap(id, (String) entry);
			} catch (IOException e) {
				// Wrapped because load declares no checked exception.
				throw new RuntimeException("map " + entry + " of backdrop " + id + ": " + e.getMessage());
			}
		}
		throw new IllegalArgumentException("unknown resource id " + id);
	}

	/** Replaces the content of out with the text, or #id for an unknown id. */
	public void loadText(short id, boolean flag, StringBuffer out) {
		Object text = this.texts.get(id);
		out.setLength(0);
		if (text != null) {
			out.append((String) text);
		} else {
			// For example, a missing id 57 gives "#57".
			out.append('#').append(id);
		}
	}

	public InputStream openStream(short id, boolean flag) throws IOException {
		Object path = this.raws.get(id);
		// A missing path and a missing file both end in the same IOException.
		InputStream in = path == null ? null : this.getClass().getResourceAsStream((String) path);
		if (in == null) {
			throw new IOException("raw image " + id + " not found" + (path == null ? "" : " at " + path));
		}
		return in;
	}

	/** True when the pack is ready and the last section read belongs to pack packId. */
	public boolean isLoaded(short packId) {
		// packId comes from the last section read and is not compared across sections.
		return this.ready && this.packId == packId;
	}

	/** Drops all tables and cached images. */
	public void releaseAll() {
		this.texts = new TileGraph();
		this.raws = new TileGraph();
		this.objects = new TileGraph();
		this.images = new TileGraph();
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	/** Clears the pack id and starts an empty set. */
	public void beginLoad() {
		this.packId = -1;
		this.releaseAll();
	}

	/**
	 * Reads one section of the given type from in, line by line with no read-ahead past its "end".
	 * Returns the entry count, or -1 on a type mismatch or bad data.
	 */
	public long loadSection(byte type, InputStream in, ProgressListener l) throws IOException {
		if (!this.nextLine(in)) {
			return -1;
		}
		int n = 0;
		try {
			// On a type mismatch, only the header line has been consumed.
			if (!"section".equals(this.word()) || this.number() != type) {
				return -1;
			}
			this.packId = (short) this.number();
			int count = this.number();
			if (l != null) {
				l.begin(count);
			}
			while (true) {
				if (!this.nextLine(in)) {
					return -1;
				}
				// A line whose trimmed text is "end" closes the section; no entry can have that
				// text.
				if ("end".equals(this.line.trim())) {
					break;
				}
				this.entry(type, (short) this.number());
				if (l != null) {
					l.advance(n);
				}
				n++;
			}
			// The section fails unless the number of entries equals the count given in the header.
			return n == count ? n : -1;
		} catch (RuntimeException e) {
			// A number that does not parse or a value missing from a line.
			return -1;
		}
	}

	/** The cached picture of a raw image, decoded on first use. */
	Image image(short raw) {
		Image image = (Image) this.images.get(raw);
		if (image == null) {
			try {
				// A failed decode throws unchecked and caches nothing, so the next call tries
				// again.
				image = this.createImage(raw);
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
			this.images.put(raw, image);
		}
		return image;
	}

	/** A new picture of a raw image, decoded from its stream, which is then closed. */
	public Image createImage(short raw) throws IOException {
		InputStream in = this.openStream(raw, false);
		try {
			return Image.createImage(in);
		} finally {
			in.close();
		}
	}

	/** Stores one entry of a section; the id is already read. */
	private void entry(byte type, short id) {
		switch (type) {
			case 21:
				// A text keeps its inner spaces and any trailing ones.
				this.texts.put(id, this.rest());
				break;
			case 10:
				this.raws.put(id, this.word());
				break;
			case 12:
				TextRenderer font = new TextRenderer();
				font.imageId = (short) this.number();
				font.charWidth = (byte) this.number();
				font.lineHeight = (byte) this.number();
				font.startX = (short) this.number();
				font.startY = (short) this.number();
				// Any word other than "h" makes the glyphs run in a column.
				font.horizontal = "h".equals(this.word());
				// word() stops at spaces, so a space can never be a glyph.
				font.glyphs = this.word().toCharArray();
				this.objects.put(id, font);
				break;
			case 16:
				// A sprite stores only its image id; load() tells it from other entries by the
				// Short type.
				this.objects.put(id, new Short((short) this.number()));
				break;
			case 18:
				ImageSource s = new ImageSource();
				s.imageId = (short) this.number();
				s.frameW = this.number();
				s.frameH = this.number();
				s.groups = this.number();
				s.dirs = this.number();
				s.frameCounts = this.table("counts", s.groups, s.dirs);
				s.frameDelays = this.table("delays", s.groups, s.dirs);
				s.pixelTotals = this.table("totals", s.groups, s.dirs);
				this.skip();
				// params is optional: nothing after the tables means params stays null.
				if (this.at < this.line.length() && "params".equals(this.word())) {
					// Each number takes at least one character, so the line length bounds the
					// count.
					short[] params = new short[this.line.length()];
					int n = 0;
					for (this.skip(); this.at < this.line.length(); this.skip()) {
						params[n++] = (short) this.number();
					}
					s.params = new short[n];
					System.arraycopy(params, 0, s.params, 0, n);
				}
				this.objects.put(id, s);
				break;
			case 20:
				this.objects.put(id, this.word());
				break;
		}
	}

	/** Reads a keyword and groups*dirs ints into [group][dir]. */
	private int[][] table(String keyword, int groups, int dirs) {
		if (!keyword.equals(this.word())) {
			throw new IllegalArgumentException(keyword + " expected in: " + this.line);
		}
		int[][] t = new int[groups][dirs];
		for (int g = 0; g < groups; g++) {
			for (int d = 0; d < dirs; d++) {
				t[g][d] = this.number();
			}
		}
		return t;
	}

	/** Parses a map file into a Backdrop with three layers and its placed objects. */
	private Backdrop loadMap(short id, String path) throws IOException {
		InputStream in = this.getClass().getResourceAsStream(path);
		if (in == null) {
			throw new IOException("not found");
		}
		Backdrop b = new Backdrop();
		b.id = id;
		short tileWidth = 0, tileHeight = 0;
		int rows = 0, cols = 0;
		try {
			while (this.nextLine(in)) {
				String key = this.word();
				if ("tileset".equals(key)) {
					b.imageId = (short) this.number();
					tileWidth = (short) this.number();
					tileHeight = (short) this.number();
				} else if ("size".equals(key)) {
					cols = this.number();
					rows = this.number();
					int[] origin = new int[2];
					int[] view = new int[4];
					// Tile sizes are read when the size line is parsed, so "tileset" must come
					// before "size", or they stay 0. The layers share origin and view, so one
					// scroll moves all three.
					b.mainLayer = new TileMap(cols, rows, tileWidth, tileHeight, origin, view);
					b.layers = new TileMap[] { new TileMap(cols, rows, tileWidth, tileHeight, origin, view), new TileMap(cols, rows, tileWidth, tileHeight, origin, view) };
					b.mainLayer.imageId = b.layers[0].imageId = b.layers[1].imageId = b.imageId;
				} else if ("grid".equals(key)) {
					String layer = this.word();
					// Needs a "size" line before it, or the layers do not exist yet.
					TileMap m = "main".equals(layer) ? b.mainLayer : b.layers[Integer.parseInt(layer)];
					// Any word other than "tiles" selects tileIds.
					byte[][] grid = "tiles".equals(this.word()) ? m.tiles : m.tileIds;
					// Exactly rows lines follow. Missing lines throw; extra numbers on a line are
					// ignored.
					for (int r = 0; r < rows; r++) {
						if (!this.nextLine(in)) {
							throw new IOException("grid row " + r + " missing");
						}
						for (int c = 0; c < cols; c++) {
							// Values are cast to byte, so they must lie within -128..127.
							grid[r][c] = (byte) this.number();
						}
					}
				} else if ("object".equals(key)) {
					TileMap m = b.layers[this.number()];
					// load returns a fresh copy, so setting pos here does not touch other objects.
					ImageSource template = (ImageSource) this.load((short) this.number(), false);
					template.pos = new short[] { (short) this.number(), (short) this.number() };
					int unitId = this.number();
					Unit u = new Unit(template);
					if (unitId != -1) {
						u.stats = copy(template.params);
						// The template's params must have at least 19 entries.
						u.stats[18] = (short) unitId;
					}
					m.addObject(u, true);
				} else {
					// Any other keyword aborts the whole map.
					throw new IOException("unknown line: " + this.line);
				}
			}
		} finally {
			in.close();
		}
		return b;
	}

	private static short[] copy(short[] a) {
		if (a == null) {
			return null;
		}
		short[] c = new short[a.length];
		System.arraycopy(a, 0, c, 0, a.length);
		return c;
	}

	/**
	 * Reads the next line that is neither blank nor a # comment, byte by byte so that nothing past
	 * it is consumed. Returns false at the end of the stream.
	 */
	private boolean nextLine(InputStream in) throws IOException {
		while (true) {
			int n = 0;
			int b;
			while ((b = in.read()) >= 0 && b != '\n') {
				if (n == this.buffer.length) {
					// The buffer doubles when full and is kept for later lines.
					byte[] bigger = new byte[n * 2];
					System.arraycopy(this.buffer, 0, bigger, 0, n);
					this.buffer = bigger;
				}
				this.buffer[n++] = (byte) b;
			}
			// A last line with no newline is still returned.
			if (b < 0 && n == 0) {
				return false;
			}
			// Drops the '\r' of CRLF line endings.
			if (n > 0 && this.buffer[n - 1] == '\r') {
				n--;
			}
			// Splitting on the byte '\n' before decoding works because no byte of a multi-byte
			// UTF-8 character equals '\n'.
			this.line = new String(this.buffer, 0, n, "UTF-8");
			this.at = 0;
			String t = this.line.trim();
			// A # after leading spaces still marks a comment line.
			if (t.length() > 0 && t.charAt(0) != '#') {
				return true;
			}
		}
	}

	/** Moves the read position past spaces. */
	private void skip() {
		// Any character up to ' ' counts as a space, tabs included.
		while (this.at < this.line.length() && this.line.charAt(this.at) <= ' ') {
			this.at++;
		}
	}

	/** The rest of the line after the spaces at the read position. */
	private String rest() {
		this.skip();
		return this.line.substring(this.at);
	}

	/** The next space-separated word of the line. */
	private String word() {
		this.skip();
		int start = this.at;
		while (this.at < this.line.length() && this.line.charAt(this.at) > ' ') {
			this.at++;
		}
		if (this.at == start) {
			// An empty read throws; loadSection catches this as a failed section.
			throw new IllegalArgumentException("value missing in: " + this.line);
		}
		return this.line.substring(start, this.at);
	}

	private int number() {
		// A bad number throws NumberFormatException, which is unchecked and also caught by
		// loadSection.
		return Integer.parseInt(this.word());
	}
}
