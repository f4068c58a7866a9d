package com.dratalin;

import com.gamekit.core.ui.base.Backdrop;
import com.gamekit.core.ui.base.BaseCanvas;
import com.gamekit.core.ui.base.BaseTextRenderer;
import com.gamekit.core.ui.base.Display;
import com.gamekit.core.ui.base.ImageSource;
import com.gamekit.core.ui.base.ProgressListener;
import com.gamekit.core.ui.base.ResourceManager;
import com.gamekit.core.ui.base.Sprite;
import com.gamekit.core.ui.base.TileGraph;
import com.gamekit.core.ui.base.TileMap;
import com.gamekit.core.ui.base.Unit;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Canvas that acts as its own Runnable and ProgressListener; the constructor loads renderers and
 * sprites and starts in state 1, sub-state 1, with animation on.
 */
public class ConquerCanvas extends BaseCanvas implements Runnable, ProgressListener {
    private ResourceManager resourceManager = null;
    private Graphics graphics = null;
    private BaseTextRenderer primaryRenderer = null;
    private BaseTextRenderer secondaryRenderer = null;
    private BaseTextRenderer tertiaryRenderer = null;
    private Backdrop backdrop = null;
    private TileMap camera = null;
    private TileMap background = null;
    private TileMap overlayMap = null;
    private Unit activeUnit = null;
    private int selectionIndex = 0;
    private short[] unitPath = new short[3];
    short[] targetPath = new short[3];
    Sprite[] unitSprites = null;
    Sprite[] iconSprites = null;
    TileGraph hudGraph = null;
    private short[][] tileData = (short[][]) null;
    private int scrollX = 0;
    private int scrollY = 0;
    private int cursorX = 0;
    private int cursorY = 0;
    private int cursorFrame = 0;
    private int[] touchPoint = new int[2];
    private Sprite frameSprite = null;
    short panelWidth = 0;
    short panelHeight = 0;
    short lineSpacing = 0;
    short lineHeight = 0;
    Sprite[] buttonSprites = new Sprite[3];
    private Sprite arrowSprite = null;
    private Sprite[] flagSprites;
    private Sprite[] effectSprites;
    private int redrawCount = 0;
    private CAMidlet midlet = null;
    private Display display = null;
    private int state = 0;
    private int subState = 0;
    private int nextState = 0;
    private int previousState = 0;
    private int menuIndex = 0;
    private int menuOffset = 0;
    private int menuCount = 0;
    private int tick = 0;
    private boolean animating = false;
    private long splashEndTime = 0L;
    private long lastFrameTime = 0L;
    private StringBuffer textBuffer = new StringBuffer();
    private StringBuffer[] textLines = null;
    private StringBuffer[][] textPages = (StringBuffer[][]) null;
    private Vector messageQueue = null;
    private Vector pendingMessages = null;
    private TileGraph messageGraph = null;
    private int messageIndex = 0;
    private int mode = 1;
    private int difficulty = 0;
    private int gameSpeed = 1;
    private int turnCount = 0;
    int playerCount = 1;
    private TileGraph titleGraph = null;
    private TileGraph levelGraph = null;
    private TileGraph infoGraph = null;
    private TileGraph animationGraph = null;
    private TileGraph statusGraph = null;
    private TileGraph selectionGraph = null;
    private TileGraph attackGraph = null;
    private TileGraph moveGraph = null;
    private TileGraph rangeGraph = new TileGraph();
    private TileGraph pathGraph = null;
    private Vector unitList = null;
    private Vector cityList = null;
    private Vector enemyList = null;
    private Vector allyList = null;
    private short selectedX = -1;
    private short selectedY = -1;
    private Unit targetUnit = null;
    private Random random = new Random(System.currentTimeMillis());
    private Vector eventList = null;
    private TileGraph battleGraph = null;
    private TileGraph damageGraph = null;
    private TileGraph terrainGraph = null;
    private TileGraph borderGraph = null;
    private TileGraph regionGraph = null;
    private TileGraph ownerGraph = null;
    private TileGraph visibilityGraph = null;
    private TileGraph highlightGraph = null;
    private TileGraph routeGraph = null;
    private TileGraph supplyGraph = null;
    private TileGraph productionGraph = null;
    private TileGraph researchGraph = null;
    private TileGraph diplomacyGraph = null;
    private boolean[][] visitedTiles = (boolean[][]) null;
    private short mapWidth = 0;
    private short mapHeight = 0;
    private Vector pendingMoves = new Vector();
    private Vector pendingAttacks = new Vector();
    private TileGraph openGraph = new TileGraph();
    private TileGraph closedGraph = new TileGraph();
    private TileGraph searchGraph = new TileGraph(64, 16, true, false);
    private TileGraph resultGraph = new TileGraph();
    byte[] saveData = null;
    byte[] loadData = null;
    short volume = 128;
    short bufferOffset = 0;
    short bufferLength = 0;
    private ImageSource imageSource = null;
    private int loadingStep = 0;
    private long loadingStartTime = 0L;
    private short loadingProgress = 0;
    private int loadingTotal = 0;
    private short[] unitStats = null;
    private int[][] playerScores = (int[][]) null;
    private int[][] playerResources = (int[][]) null;
    private short[][] cityData = (short[][]) null;
    private short[][] unitData = (short[][]) null;
    private short[][] buildQueue = (short[][]) null;
    private TileGraph buildGraph = null;
    private short[][] unitCounts = (short[][]) null;
    private short[][] unitHealth = (short[][]) null;
    private TileGraph armyGraph = null;
    private TileGraph fleetGraph = null;
    private short[][] battleLog = (short[][]) null;
    private long[][] timers = (long[][]) null;
    private Vector actionList = null;
    private Vector effectList = null;
    private Vector animationList = null;
    private int hoverIndex = -1;
    private int focusIndex = -1;
    private short offsetX = 0;
    private short offsetY = 0;
    private short scrollStep = 0;
    private short targetX = 0;
    private short targetY = 0;
    private boolean paused = false;
    private short[][] moveCosts = (short[][]) null;
    private short currentPlayer = 0;
    private short winner = 0;
    private short[] selectedPath = null;
    private short[] previewPath = null;
    private short animationFrame = 0;
    private long lastInputTime = 0L;
    Player musicPlayer = null;

    public ConquerCanvas(CAMidlet midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        this.state = 1;
        this.subState = 1;
        this.tick = 0;
        this.animating = true;
        // The resource manager is opened and loaded before anything else because every renderer
        // and sprite below is fetched from it by numeric id.
        this.resourceManager = ResourceManager.open("testRecordStore1");
        // A failed load is only printed, not rethrown, so construction goes on and the getResource
        // calls below run against whatever the manager holds.
        try {
            this.resourceManager.load();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        this.primaryRenderer = (BaseTextRenderer) this.resourceManager.getResource((short) 46, false);
        // Each renderer and sprite has its listener cleared right after it is fetched, so none of
        // them report progress to a listener while the canvas is built.
        this.primaryRenderer.setListener((ProgressListener) null);
        this.primaryRenderer.initialize();
        this.secondaryRenderer = (BaseTextRenderer) this.resourceManager.getResource((short) 45, false);
        this.secondaryRenderer.setListener((ProgressListener) null);
        this.secondaryRenderer.initialize();
        this.tertiaryRenderer = (BaseTextRenderer) this.resourceManager.getResource((short) 47, false);
        this.tertiaryRenderer.setListener((ProgressListener) null);
        this.tertiaryRenderer.initialize();
        // Line spacing is the secondary font height plus half of it, rounded down by the shift; a
        // height of 10 gives 15.
        this.lineSpacing = (short) (this.secondaryRenderer.height + (this.secondaryRenderer.height >> 1));
        // Line height adds three pixels of padding to the primary font height; a height of 12
        // gives 15.
        this.lineHeight = (short) (this.primaryRenderer.height + 3);
        this.frameSprite = (Sprite) this.resourceManager.getResource((short) 187, false);
        this.frameSprite.setListener((ProgressListener) null);
        // Panel width is seven eighths of the frame sprite width, with the eighth rounded down
        // first; a width of 100 gives 12 * 7 = 84.
        this.panelWidth = (short) ((this.frameSprite.getWidth() >> 3) * 7);
        // Panel height is three quarters of the frame sprite height, with the quarter rounded down
        // first; a height of 50 gives 12 * 3 = 36.
        this.panelHeight = (short) ((this.frameSprite.getHeight() >> 2) * 3);
        this.arrowSprite = (Sprite) this.resourceManager.getResource((short) 56, false);
        this.arrowSprite.setListener((ProgressListener) null);
        // The icon slots keep the order of these assignments, not the order of the resource ids,
        // so code that indexes iconSprites depends on this order.
        this.iconSprites = new Sprite[7];
        this.iconSprites[0] = (Sprite) this.resourceManager.getResource((short) 189, false);
        this.iconSprites[1] = (Sprite) this.resourceManager.getResource((short) 190, false);
        this.iconSprites[2] = (Sprite) this.resourceManager.getResource((short) 141, false);
        this.iconSprites[3] = (Sprite) this.resourceManager.getResource((short) 142, false);
        this.iconSprites[4] = (Sprite) this.resourceManager.getResource((short) 140, false);
        this.iconSprites[5] = (Sprite) this.resourceManager.getResource((short) 143, false);
        this.iconSprites[6] = (Sprite) this.resourceManager.getResource((short) 188, false);
        // Walks the icon array from its last slot down to slot 0; every slot must already be
        // filled or the setListener call throws.
        int length = this.iconSprites.length;
        while (--length >= 0) {
            this.iconSprites[length].setListener((ProgressListener) null);
        }
        // Title, level, info and animation graphs share the (false, true) flags, while the
        // selection graph uses the opposite pair.
        this.titleGraph = new TileGraph(false, true);
        this.levelGraph = new TileGraph(false, true);
        this.infoGraph = new TileGraph(false, true);
        this.animationGraph = new TileGraph(false, true);
        this.selectionGraph = new TileGraph(true, false);
        this.scrollStep = 0;
        this.hudGraph = new TileGraph();
        // The splash deadline is set 1.5 seconds from now, measured from the system clock at
        // construction.
        this.splashEndTime = System.currentTimeMillis() + 1500L;
        // Loading progress is started only after the renderers and sprites above are in place,
        // since the constructor fetches them first.
        this.loadProgress();
        // Music only plays in mode 0
        if (this.mode == 0) {
            this.loadMusic("/sound.mid", "audio/midi");
        }
    }
}
